/*
 * Wraps one entry of a profile's extra_fields list, keeping only its id as a string; other keys
 * are dropped.
 */
package co.brarodex.copaprose.Models

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
class ExtraFieldsModel{
    @JsonProperty("id")
    var id: String? = null
}
