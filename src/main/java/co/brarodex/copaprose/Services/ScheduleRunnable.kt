/*
 * Parses a schedule response on the worker thread started by ScheduleServicesHandler, persists the
 * raw array, rebuilds the session's day list and reports it to the ObjectServiceHandler.
 */
package co.brarodex.copaprose.Services

import co.brarodex.copaprose.Models.DayActivitiesModel

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue

import org.json.JSONArray

class ScheduleRunnable: Runnable {

    private val handler: ScheduleServicesHandler

    private val result: String?
    private val noInternetAlert: Boolean?

    constructor(handler: ScheduleServicesHandler, result: String?, noInternetAlert: Boolean?) {

        this.handler = handler
        this.result = result
        this.noInternetAlert = noInternetAlert
    }

    override fun run() {

        try {

            val jsonArray: JSONArray = APIServices.getJSONFromString(result!!) as JSONArray
            // Saving happens before mapping, so the raw array is persisted even when Jackson then
            // fails to read it into DayActivitiesModel.
            this.handler.session.saveToShared(this.handler.session.constants.KEY_SCHEDULE, jsonArray.toString(), this.handler.context)
            val mapper = jacksonObjectMapper()
            this.handler.session.schedule = mapper.readValue<ArrayList<DayActivitiesModel>>(jsonArray.toString())

            // Runs only after the new schedule is assigned to the session, and before the callback
            // reports it.
            this.handler.session.checkForCurrentActivity()

            this.handler.servicesHandler.processFinish(this.handler.session.schedule, null, this.noInternetAlert)

        } catch (error: Exception) {
            this.handler.servicesHandler.processFinish(this.handler.session.schedule, error.message ?: error.toString(), this.noInternetAlert)
        }
    }
}
