/*
 * Jackson binds a rally progress JSON object to these fields, skipping unknown keys and omitting
 * nulls when writing.
 */
package co.brarodex.copaprose.Models

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty

@JsonIgnoreProperties(ignoreUnknown=true)
@JsonInclude(JsonInclude.Include.NON_NULL)
class RallyProgressModel {
    /**
     * Absent keys keep these defaults; an explicit JSON null overwrites them.
     */
    @JsonProperty("user_points")
    var user_points:Int? = 0

    @JsonProperty("check_in_count")
    var check_in_count:Int? = 0

    @JsonProperty("stands_scaned")
    var stands_scaned:String? = ""

}
