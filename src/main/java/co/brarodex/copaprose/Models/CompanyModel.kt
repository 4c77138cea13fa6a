/*
 * Maps a company profile from JSON: its name, brief, logo, phone, website and social URLs as
 * nullable strings, plus an integer id. Absent keys leave fields null, and unknown keys are
 * ignored.
 */
package co.brarodex.copaprose.Models

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
class CompanyModel {
    @JsonProperty("brief")
    var brief: String? = null

    @JsonProperty("facebook_url")
    var facebook_url: String?= null

    @JsonProperty("id")
    var id: Int?= null

    @JsonProperty("linked_in_url")
    var linked_in_url:String?= null

    @JsonProperty("logo")
    var logo:String?= null

    @JsonProperty("name")
    var name:String?= null

    @JsonProperty("phone")
    var phone:String?= null

    @JsonProperty("twitter_url")
    var twitter_url: String?= null

    @JsonProperty("website_url")
    var website_url:String?= null
}
