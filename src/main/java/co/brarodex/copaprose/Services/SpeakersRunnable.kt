/*
 * Parses a speakers response on the worker thread started by SpeakersServicesHandler, persists it
 * under KEY_SPEAKERS, replaces the session's speakers list and reports it to the
 * ObjectServiceHandler.
 */
package co.brarodex.copaprose.Services

import co.brarodex.copaprose.Models.SpeakerModel

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue

import org.json.JSONArray

class SpeakersRunnable: Runnable {

    private val handler: SpeakersServicesHandler

    private val result: String?
    private val noInternetAlert: Boolean?

    constructor(handler: SpeakersServicesHandler, result: String?, noInternetAlert: Boolean?) {

        this.handler = handler
        this.result = result
        this.noInternetAlert = noInternetAlert
    }

    override fun run() {

        try {

            val jsonArray: JSONArray = APIServices.getJSONFromString(result!!) as JSONArray
            // The array is persisted before mapping. A response that fails to map into
            // SpeakerModel is therefore still saved, while the session keeps its old list.
            this.handler.session.saveToShared(this.handler.session.constants.KEY_SPEAKERS, jsonArray.toString(), this.handler.context)
            val mapper = jacksonObjectMapper()
            this.handler.session.speakers = mapper.readValue<ArrayList<SpeakerModel>>(jsonArray.toString())

            this.handler.servicesHandler.processFinish(this.handler.session.speakers, null, this.noInternetAlert)

        } catch (error: Exception) {
            // On failure the previously stored speakers are reported together with the error.
            this.handler.servicesHandler.processFinish(this.handler.session.speakers, error.message ?: error.toString(), this.noInternetAlert)
        }
    }
}
