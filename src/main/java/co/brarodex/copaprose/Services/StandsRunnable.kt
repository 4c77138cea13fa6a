/*
 * Reads the stands array out of a response object on the worker thread started by
 * StandsServicesHandler, stores it in the session, persists it and then reports it to the
 * ObjectServiceHandler.
 */
package co.brarodex.copaprose.Services

import co.brarodex.copaprose.Models.StandModel

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue

import org.json.JSONObject

class StandsRunnable: Runnable {

    private val handler: StandsServicesHandler

    private val result: String?
    private val noInternetAlert: Boolean?

    constructor(handler: StandsServicesHandler, result: String?, noInternetAlert: Boolean?) {

        this.handler = handler
        this.result = result
        this.noInternetAlert = noInternetAlert
    }

    override fun run() {

        try {

            val jsonObject: JSONObject = APIServices.getJSONFromString(result!!) as JSONObject
            // getJSONArray throws when the stands key is missing or does not hold an array, which
            // sends the old stands to the catch branch.
            val standsArray = jsonObject.getJSONArray("stands")
            val mapper = jacksonObjectMapper()
            this.handler.session.stands = mapper.readValue<ArrayList<StandModel>>(standsArray.toString())
            // Saving comes after mapping, so an array Jackson cannot read is never persisted.
            this.handler.session.saveToShared(this.handler.session.constants.KEY_STANDS, standsArray.toString(), this.handler.context)

            this.handler.servicesHandler.processFinish(this.handler.session.stands, null, this.noInternetAlert)

        } catch (error: Exception) {
            this.handler.servicesHandler.processFinish(this.handler.session.stands, error.message ?: error.toString(), this.noInternetAlert)
        }
    }
}
