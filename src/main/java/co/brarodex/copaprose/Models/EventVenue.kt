/*
 * Holds a venue's address fields from JSON, with every field starting as an empty string instead
 * of null.
 */
package co.brarodex.copaprose.Models

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * A key absent from the payload keeps the empty default, while an explicit JSON null sets null;
 * empty strings are still written out under NON_NULL.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
class EventVenue{

    @JsonProperty("name")
    var name: String? = ""

    @JsonProperty("street")
    var street: String? = ""

    @JsonProperty("suburb")
    var suburb: String? = ""

    @JsonProperty("cp")
    var cp: String? = ""

    @JsonProperty("city")
    var city: String? = ""

    @JsonProperty("state")
    var state: String? = ""

    @JsonProperty("coutry")
    var coutry: String? = ""

    @JsonProperty("coordinates")
    var coordinates: String? = ""


}
