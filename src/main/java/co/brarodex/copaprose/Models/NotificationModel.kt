/*
 * Holds a notification read from JSON; created and schedule_date stay raw strings.
 */
package co.brarodex.copaprose.Models

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
class NotificationModel{

     @JsonProperty("body")
    var body: String? = null

    @JsonProperty("created")
    var created: String? = null

    @JsonProperty("id")
    var id: Int? = null

    @JsonProperty("schedule_date")
    var schedule_date: String? = null

    /**
     * Unlike the snake_case keys elsewhere, this JSON key is camelCase and must match exactly for
     * the image reference to be read.
     */
    @JsonProperty("sponsorImage")
    var sponsorImage: String? = null

    @JsonProperty("title")
    var title: String? = null

}
