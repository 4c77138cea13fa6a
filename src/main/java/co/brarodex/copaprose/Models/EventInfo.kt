/*
 * Maps basic event details from JSON. Unlike most sibling models, it starts with non-null
 * defaults.
 */
package co.brarodex.copaprose.Models

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
class EventInfo {
    /**
     * This field is a non-null Int that defaults to 0, so a missing id cannot be told apart from
     * an id of zero.
     */
    @JsonProperty("id")
    var id: Int = 0

    /**
     * The string fields start as empty strings rather than null, so NON_NULL still writes them out
     * unless they are set to null.
     */
    @JsonProperty("name")
    var name: String? = ""

    @JsonProperty("slogan")
    var slogan: String? = ""

    @JsonProperty("description")
    var description: String? = ""

    @JsonProperty("image")
    var image: String? = ""

    @JsonProperty("start_date")
    var start_date: String? = ""

    @JsonProperty("end_date")
    var end_date: String? = ""

    /**
     * Defaults to true when the key is absent.
     */
    @JsonProperty("user_register_app")
    var user_register_app: Boolean? = true
}
