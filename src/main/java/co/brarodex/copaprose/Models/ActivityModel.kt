/*
 * Maps one scheduled activity from JSON, including its nested speakers, its scores and the current
 * user's check-in state. Dates stay as raw strings, and nothing here parses them.
 */
package co.brarodex.copaprose.Models

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
class ActivityModel
{
    @JsonProperty("activity_color")
    var activity_color: String? = null

    @JsonProperty("end_date")
    var end_date: String? = null

    @JsonProperty("hall")
    var hall: String? = null

    @JsonProperty("highlighted")
    var highlighted: Boolean? = null

    @JsonProperty("id")
    var id: Int? = null

    @JsonProperty("image")
    var image: String? = null

    // The element type is Any, so Jackson fills this list with generic maps, lists or primitives
    // rather than typed objects.
    @JsonProperty("interested")
    var interested: List<Any>? = null

    @JsonProperty("lounge")
    var lounge: String? = null

    @JsonProperty("name")
    var name: String? = null

    @JsonProperty("speakers")
    var speakers: List<SpeakerModel>? = null

    @JsonProperty("start_date")
    var start_date: String? = null

    @JsonProperty("synopsis")
    var synopsis: String? = null

    @JsonProperty("total_score")
    var total_score: Int? = null

    @JsonProperty("type")
    var type: String? = null

    @JsonProperty("user_check_in")
    var user_check_in: Boolean? = null

    @JsonProperty("user_score")
    var user_score: Int? = null

    // Has no explicit JSON name and starts as false rather than null, unlike every other field in
    // this class.
    var isCurrent: Boolean? = false
}
