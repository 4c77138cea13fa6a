/*
 * Describes a user as embedded in MessageModel's sender and receiver fields, with a numeric id,
 * names and a profile image reference from JSON.
 */
package co.brarodex.copaprose.Models

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
class PostingUser{
    @JsonProperty("company")
    var company: String? = null
    @JsonProperty("email")
    var email: String? = null
    @JsonProperty("first_name")
    var first_name: String? = null
    /**
     * Here id is an Int, whereas ProfileModel reads its id as a String.
     */
    @JsonProperty("id")
    var id: Int? = null
    @JsonProperty("last_name")
    var last_name: String? = null
    @JsonProperty("profile_image")
    var profile_image: String? = null
    @JsonProperty("username")
    var username: String? = null


}
