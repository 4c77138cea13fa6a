/*
 * Holds one news item from JSON, including its HTML body as an unprocessed string.
 */
package co.brarodex.copaprose.Models

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
class NewsModel{
    @JsonProperty("description")
    var description: String? = null

    @JsonProperty("html_content")
    var html_content: String? = null

    @JsonProperty("id")
    var id: Int? = null

    @JsonProperty("image")
    var image: String? = null

    @JsonProperty("title")
    var title: String? = null

    /**
     * Defaults to true, so an item without this key counts as shown; only an explicit false or
     * null changes it.
     */
    @JsonProperty("show")
    var show: Boolean? = true

}
