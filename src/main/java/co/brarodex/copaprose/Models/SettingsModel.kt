/*
 * Jackson binds a settings JSON object to five nullable strings, all starting null; unknown keys
 * are ignored and null fields are dropped on serialization.
 */
package co.brarodex.copaprose.Models

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty

@JsonIgnoreProperties(ignoreUnknown=true)
@JsonInclude(JsonInclude.Include.NON_NULL)
class SettingsModel {
    /**
     * Each explicit getter returns the backing field unchanged, so reads behave like a plain
     * property.
     */
    @JsonProperty("home_url")
    var home_url:String? = null
        get() = field
    @JsonProperty("main_color_hex")
    var main_color_hex:String? = null
        get() = field
    @JsonProperty("map_default_image")
    var map_default_image:String? = null
        get() = field
    @JsonProperty("map_venue_id")
    var map_venue_id:String? = null
        get() = field
    @JsonProperty("secondary_color_hex")
    var secondary_color_hex:String? = null
        get() = field


}
