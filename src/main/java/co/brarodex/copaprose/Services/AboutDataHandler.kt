/*
 * Turns a raw about-list response into AboutModel objects on a background thread and appends a
 * legal-terms entry. The result is cached in session.aboutData and in shared storage, then
 * reported to the wrapped ObjectServiceHandler. When an error string arrives, parsing is skipped
 * and the current aboutData is forwarded with that error on the caller's thread.
 */
package co.brarodex.copaprose.Services

import android.content.Context
import co.brarodex.copaprose.AppConfigurator
import co.brarodex.copaprose.Models.AboutModel
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import org.json.JSONArray
import org.json.JSONObject

internal class AboutDataHandler(private val session: AppSession,
                                private val context: Context,
                                private val servicesHandler: ObjectServiceHandler)
    : ServicesHandler {

    override fun processFinish(result: String?, error: String?, showProgress: Boolean?) {
        if (error.isNullOrBlank()) {
            val servicesThread = object : Thread() {
                override fun run() {
                    try {
                        // A null result fails at the !! and a non-array payload fails at the cast,
                        // and both end up in the catch.
                        val aboutJSONArray = APIServices.getJSONFromString(result!!) as JSONArray

                        // The legal terms are shown as an extra about entry
                        val newlegalObject = JSONObject()
                        newlegalObject.put("title", "Legales")
                        newlegalObject.put("type", session.constants.TYPE_LEGAL)
                        newlegalObject.put("description", AppConfigurator.getTerms(context))
                        aboutJSONArray.put(newlegalObject)

                        session.aboutData = jacksonObjectMapper().readValue<ArrayList<AboutModel>>(aboutJSONArray.toString())
                        // The string is saved after the legal entry is appended, so the stored
                        // copy also contains that entry.
                        session.saveToShared(session.constants.KEY_ABOUT_DATA, aboutJSONArray.toString(), context)

                        servicesHandler.processFinish(session.aboutData, null, showProgress)
                    } catch (exception: Exception) {
                        // This reports whatever session.aboutData holds at this point, which is
                        // the earlier list unless parsing already succeeded.
                        servicesHandler.processFinish(session.aboutData, exception.message ?: exception.toString(), showProgress)
                    }
                }
            }

            servicesThread.start()

        } else {
            servicesHandler.processFinish(session.aboutData, error, showProgress)
        }
    }
}
