/*
 * Parses a rally progress response on the worker thread started by RallyProgressServicesHandler,
 * stores it as the session's rallyProgress and reports it to the ObjectServiceHandler.
 */
package co.brarodex.copaprose.Services

import co.brarodex.copaprose.Models.RallyProgressModel

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue

import org.json.JSONObject

class RallyProgressRunnable: Runnable {

    private val handler: RallyProgressServicesHandler

    private val result: String?
    private val noInternetAlert: Boolean?

    constructor(handler: RallyProgressServicesHandler, result: String?, noInternetAlert: Boolean?) {

        this.handler = handler
        this.result = result
        this.noInternetAlert = noInternetAlert
    }

    override fun run() {

        try {

            // A null result fails at the non-null assertion and a non-object result fails at the
            // cast, and both land in the catch.
            val jsonObject: JSONObject = APIServices.getJSONFromString(result!!) as JSONObject
            val mapper = jacksonObjectMapper()
            this.handler.session.rallyProgress = mapper.readValue<RallyProgressModel>(jsonObject.toString())

            this.handler.servicesHandler.processFinish(this.handler.session.rallyProgress, null, this.noInternetAlert)

        } catch (error: Exception) {
            // On failure the session keeps its previous rallyProgress, and that is what gets
            // reported. The error text falls back to toString when the exception has no message.
            this.handler.servicesHandler.processFinish(this.handler.session.rallyProgress, error.message ?: error.toString(), this.noInternetAlert)
        }
    }
}
