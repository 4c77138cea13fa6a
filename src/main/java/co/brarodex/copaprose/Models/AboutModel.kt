/*
 * Holds one "about" entry read from JSON, with coordinates kept as strings; null fields are
 * skipped when written back out, and unknown keys are ignored.
 */
package co.brarodex.copaprose.Models

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
class AboutModel {
    @JsonProperty("description")
    var description : String?= null
    @JsonProperty("id")
    var id: Int?= null
    @JsonProperty("latitude")
    var latitude: String ?= null
    @JsonProperty("longitude")
    var longitude: String ?= null
    @JsonProperty("title")
    var title: String ?= null
    @JsonProperty("type")
    var type: String ?= null
    /**
     * Stays true when the JSON omits the key, and becomes null only if the JSON holds an explicit
     * null.
     */
    @JsonProperty("show")
    var show: Boolean ?= true
}
