/*
 * Groups one day's activities with that day's label and polling URLs, all nullable and read from
 * JSON.
 */
package co.brarodex.copaprose.Models

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty

import java.util.ArrayList

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
class DayActivitiesModel {
    /**
     * The JSON key is capitalized, so it must match "Activities" exactly for the list to be
     * filled.
     */
    @JsonProperty("Activities")
    var activities: ArrayList<ActivityModel>?=null

    @JsonProperty("day")
    var day: String?=null

    @JsonProperty("live_polling_url")
    var live_polling_url: String?=null

    @JsonProperty("poll_url")
    var poll_url: String?=null
}
