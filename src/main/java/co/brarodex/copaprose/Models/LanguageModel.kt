/*
 * Describes the language attached to an EventModel, pairing a numeric id with its language string
 * taken from JSON.
 */
package co.brarodex.copaprose.Models

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
class LanguageModel{

    @JsonProperty("id")
    var id: Int? = null

    @JsonProperty("language")
    var language: String? = null
}
