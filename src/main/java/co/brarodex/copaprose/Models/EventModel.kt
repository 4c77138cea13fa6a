/*
 * Holds one event record that Jackson reads from or writes to JSON. Each property is bound to the
 * key of the same name and stays null until a payload supplies it. Dates, links and image
 * references stay raw strings with no parsing here, while language is a nested LanguageModel
 * object.
 */
package co.brarodex.copaprose.Models

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Unknown keys are skipped instead of failing the read, and null properties are left out when the
 * object is written back to JSON.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
class EventModel {


    @JsonProperty("app_icon")
    var app_icon: String? = null

    @JsonProperty("buttons")
    var buttons: Int? = null


    @JsonProperty("contact_info")
    var contact_info: String? = null


    @JsonProperty("description")
    var description: String? = null


    @JsonProperty("email")
    var email: String? = null


    @JsonProperty("end_date")
    var end_date: String? = null


    @JsonProperty("event")
    var event: Int? = null


    @JsonProperty("id")
    var id: Int? = null


    @JsonProperty("image")
    var image: String? = null


    /**
     * Filled from a nested JSON object; a missing key or a null leaves this field null rather than
     * holding an empty LanguageModel.
     */
    @JsonProperty("language")
    var language: LanguageModel? = null


    @JsonProperty("live_polling_url")
    var live_polling_url: String? = null


    @JsonProperty("logo")
    var logo: String? = null


    @JsonProperty("map_image")
    var map_image: String? = null


    @JsonProperty("name")
    var name: String? = null


    @JsonProperty("outstanding_image")
    var outstanding_image: String? = null


    @JsonProperty("phone")
    var phone: String? = null


    @JsonProperty("poll_url")
    var poll_url: String? = null


    @JsonProperty("slogan")
    var slogan: String? = null


    @JsonProperty("start_date")
    var start_date: String? = null


    @JsonProperty("terms_and_conditions")
    var terms_and_conditions: String? = null


    @JsonProperty("video_url")
    var video_url: String? = null


    @JsonProperty("whats_app_link")
    var whats_app_link: String? = null


}
