/*
 * Groups the extra personal details nested under ProfileModel's profile_data key, each kept as an
 * optional string; unknown keys are dropped and nulls omitted on write.
 */
package co.brarodex.copaprose.Models

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
class ProfileDataModel{
    @JsonProperty("diet")
    var diet: String? = null

    @JsonProperty("phone")
    var phone: String? = null

    @JsonProperty("rfc")
    var rfc: String? = null

    @JsonProperty("special_requests")
    var special_requests: String? = null

}
