/*
 * Carries one flight's details from JSON, with dates, times, cities and the type kept as plain
 * strings that nothing here parses or checks.
 */
package co.brarodex.copaprose.Models

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Unlisted keys are ignored on read and null fields are omitted on write, so a partial flight is
 * written back without null entries.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
class FlightModel {

    @JsonProperty("airline")
    var airline: String? = null

    @JsonProperty("arrival_city")
    var arrival_city: String? = null

    @JsonProperty("arrival_time")
    var arrival_time: String? = null

    @JsonProperty("departure_city")
    var departure_city: String? = null

    @JsonProperty("departure_date")
    var departure_date: String? = null

    @JsonProperty("departure_time")
    var departure_time: String? = null

    @JsonProperty("flight_number")
    var flight_number: String? = null

    @JsonProperty("type")
    var type: String? = null
}
