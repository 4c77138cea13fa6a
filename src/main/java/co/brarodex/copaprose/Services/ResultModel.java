/*
 * Holds one API response envelope that Jackson fills from JSON, mapping the body key into content;
 * errorCode and errorMessage carry no annotation and map by field name.
 */
package co.brarodex.copaprose.Services;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Class to map the tag hierarchy of the API response
 */
public class ResultModel
{

    @JsonProperty("api_version")
    public String api_version;

    @JsonProperty("env")
    public String env;

    @JsonProperty("generated")
    public String generated;

    @JsonProperty("body")
    public String content;

    @JsonProperty("success")
    public boolean success;

    public int errorCode;
    public String errorMessage;

    public String getContent()
    {
        return content;
    }
}
