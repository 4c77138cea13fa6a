package co.brarodex.copaprose.Models

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * The logged-in user, as the login answer gives it; AppSession keeps it in memory and prefs.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
class UserModel {
    @JsonProperty("token")
    var token: String? = null
    @JsonProperty("user_id")
    var user_id: String = ""
    @JsonProperty("name")
    var name: String? = null
    @JsonProperty("lastName")
    var lastName: String? = null
    @JsonProperty("email")
    var email: String? = null
    @JsonProperty("image")
    var image: String? = null
    @JsonProperty("show_chat")
    var show_chat: Boolean = false
}
