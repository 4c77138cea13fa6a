/*
 * Jackson binds a stand JSON object, with its company nested as a CompanyModel, to nullable
 * fields; unknown keys are skipped and nulls are omitted on output.
 */
package co.brarodex.copaprose.Models

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
class StandModel {
    @JsonProperty("company")
    var company:CompanyModel? = null
    @JsonProperty("id")
    var id:Int? = null
    @JsonProperty("logo")
    var logo:String? = null
    /**
     * Null covers both an absent key and an explicit JSON null, which is distinct from false.
     */
    @JsonProperty("scanned")
    var scanned:Boolean? = null
    @JsonProperty("stand_brief")
    var stand_brief:String? = null
    @JsonProperty("stand_name")
    var stand_name:String? = null
    @JsonProperty("user_score")
    var user_score:Int? = null

}
