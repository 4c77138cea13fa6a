/*
 * Jackson binds a ticket JSON object to five nullable fields; unknown keys are ignored and null
 * fields are dropped when it is serialized.
 */
package co.brarodex.copaprose.Models

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
class TicketModel{
    @JsonProperty("inscription_type")
    var inscription_type:String? = null
    /**
     * Held as a String, not a number, so any arithmetic needs parsing first.
     */
    @JsonProperty("paypal_amount")
    var paypal_amount:String? = null
    @JsonProperty("paypal_transaction_id")
    var paypal_transaction_id:String? = null
    @JsonProperty("user_id")
    var user_id:Int? = null
    @JsonProperty("user_type")
    var user_type:String? = null
}
