/*
 * Turns a visitors response into a PostingUser list cached on the session. On success, a
 * background thread reads the "results" array with Jackson, stores it in session.visitors and
 * reports it; any failure reports the previously cached visitors with an error.
 */
package co.brarodex.copaprose.Services

import co.brarodex.copaprose.Models.PostingUser

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

import java.util.ArrayList

import org.json.JSONObject

class VisitorsHandler(val session: AppSession, val servicesHandler: ObjectServiceHandler): ServicesHandler {

    override fun processFinish(result: String?, error: String?, noInternetAlert: Boolean?) {
        if (error.isNullOrBlank()) {
            Thread(object: Runnable {
                override fun run() {
                    try {
                        // A null result throws here and is reported through the catch below.
                        val jsonObject = APIServices.getJSONFromString(result!!) as JSONObject
                        val mapper = jacksonObjectMapper()
                        val jsonArrayString = jsonObject.getJSONArray("results").toString()
                        val visitors: ArrayList<PostingUser> = mapper.readValue(jsonArrayString, VisitorsTypeReference())
                        session.visitors = visitors
                        servicesHandler.processFinish(session.visitors, null, noInternetAlert)
                    } catch (ex: Exception) {
                        // ex.toString() stands in when the message is null, so an error string is
                        // still sent.
                        servicesHandler.processFinish(session.visitors, ex.message ?: ex.toString(), noInternetAlert)
                    }
                }
            }).start()
        } else {
            servicesHandler.processFinish(session.visitors, error, noInternetAlert)
        }
    }

}
