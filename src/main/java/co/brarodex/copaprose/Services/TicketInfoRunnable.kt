/*
 * Runnable that parses a ticket response object, persists it under KEY_TICKET, stores it as the
 * session's ticketModel and reports it to the handler's servicesHandler.
 */
package co.brarodex.copaprose.Services

import co.brarodex.copaprose.Models.TicketModel

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue

import org.json.JSONObject

class TicketInfoRunnable: Runnable {

    private val handler: TicketInfoHandler

    private val result: String?
    private val noInternetAlert: Boolean?

    constructor(handler: TicketInfoHandler, result: String?, noInternetAlert: Boolean?) {

        this.handler = handler
        this.result = result
        this.noInternetAlert = noInternetAlert
    }

    override fun run() {

        try {

            val jsonObject: JSONObject = APIServices.getJSONFromString(result!!) as JSONObject

            // The object is saved before mapping, so it is persisted even if reading it into
            // TicketModel fails.
            this.handler.session.saveToShared(this.handler.session.constants.KEY_TICKET, jsonObject.toString(), this.handler.context)
            val mapper = jacksonObjectMapper()
            this.handler.session.ticketModel = mapper.readValue<TicketModel>(jsonObject.toString())

            this.handler.servicesHandler.processFinish(this.handler.session.ticketModel, null, this.noInternetAlert)

        } catch (error: Exception) {
            // A failure anywhere above, including a null result at the assertion, reports the
            // previous ticketModel with the exception message. If the exception has no message,
            // its toString is sent instead.
            this.handler.servicesHandler.processFinish(this.handler.session.ticketModel, error.message ?: error.toString(), this.noInternetAlert)
        }
    }
}
