/*
 * Maps a contact entry from JSON, including phone and WhatsApp fields, with unknown keys ignored.
 */
package co.brarodex.copaprose.Models

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
class ContactModel {
    @JsonProperty("email")
    var email : String ?= null
    @JsonProperty("id")
    var id : Int ?= null
    @JsonProperty("name")
    var name : String ?= null
    @JsonProperty("phone")
    var phone : String ?= null
    /**
     * The Kotlin name differs from the JSON key, so code reads "position" while the wire format
     * uses "kindOfHelp".
     */
    @JsonProperty("kindOfHelp")
    var position : String?= null
    @JsonProperty("whatsapp")
    var whatsapp : String?= null
    /**
     * This Spanish business-hours text is kept when "businessHours" is absent, and is replaced by
     * null only if the JSON sends an explicit null.
     */
    @JsonProperty("businessHours")
    var availableHours : String?="En un horario de 9:00 a 18:00 hrs."
}
