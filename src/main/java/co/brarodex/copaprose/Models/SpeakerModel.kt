/*
 * Jackson binds a speaker JSON object to thirteen nullable fields, all starting null, so any key
 * missing from the payload leaves its field null.
 */
package co.brarodex.copaprose.Models

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Unknown keys are ignored on read, and NON_NULL omits null fields when the object is serialized
 * again.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
class SpeakerModel {
    @JsonProperty("brief")
    var brief: String? = null
    @JsonProperty("company")
    var company: String? = null
    @JsonProperty("degree")
    var degree: String? = null
    @JsonProperty("email")
    var email: String? = null
    @JsonProperty("facebook_url")
    var facebook_url: String? = null
    @JsonProperty("id")
    var id: Int? = null
    @JsonProperty("image")
    var image: String? = null
    @JsonProperty("last_name")
    var last_name: String? = null
    @JsonProperty("linked_in_url")
    var linked_in_url: String? = null
    @JsonProperty("name")
    var name: String? = null
    @JsonProperty("position")
    var position: String? = null
    @JsonProperty("twitter_id")
    var twitter_id: String? = null
    @JsonProperty("website_url")
    var website_url: String? = null

}
