/*
 * Wraps an event and its settings as two nested JSON objects, either of which is null when its key
 * is absent.
 */
package co.brarodex.copaprose.Models

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
class CurrentEventsModel {
    @JsonProperty("event")
    var event: EventModel?=null
    @JsonProperty("settings")
    var settings: SettingsModel? = null
}
