/*
 * Holds a user's profile from JSON, combining top-level account fields with a nested
 * ProfileDataModel and a list of ExtraFieldsModel entries.
 */
package co.brarodex.copaprose.Models

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
class ProfileModel{

    @JsonProperty("date_joined")
    var date_joined: String? = null

    @JsonProperty("email")
    var email: String? = null

    /**
     * An empty JSON array gives an empty ArrayList, while a missing key leaves the field null, so
     * callers must handle both.
     */
    @JsonProperty("extra_fields")
    var extra_fields: ArrayList<ExtraFieldsModel>? = null

    @JsonProperty("first_name")
    var first_name: String? = null

    /**
     * Each entry is read as a plain string rather than as a FlightModel object.
     */
    @JsonProperty("flights")
    var flights: ArrayList<String>? = null

    @JsonProperty("id")
    var id: String? = null

    @JsonProperty("last_name")
    var last_name: String? = null

    @JsonProperty("profile_data")
    var profile_data: ProfileDataModel? = null

    @JsonProperty("profile_image")
    var profile_image: String? = null

    @JsonProperty("username")
    var username: String? = null

}
