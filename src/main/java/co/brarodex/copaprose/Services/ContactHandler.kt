/*
 * Reads the contact directory on a background thread and maps it to ContactModel objects. It
 * stores them in session.contact and in shared storage, then reports them to the wrapped handler.
 * An incoming error string skips all of this and forwards the current contact list immediately.
 */
package co.brarodex.copaprose.Services

import android.content.Context
import co.brarodex.copaprose.Models.ContactModel
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import org.json.JSONObject

internal class ContactHandler(private val session: AppSession,
                              private val context: Context,
                              private val servicesHandler: ObjectServiceHandler)
    : ServicesHandler {
    override fun processFinish(result: String?, error: String?, showProgress: Boolean?) {
        if (error.isNullOrBlank()) {
            val servicesThread = object : Thread() {
                override fun run() {
                    try {
                        // The payload must be an object whose "directory" key holds the array, and
                        // getJSONArray throws when that key is absent, which sends control to the
                        // catch.
                        val contactJSONArray = (APIServices.getJSONFromString(result!!) as JSONObject)
                                .getJSONArray("directory")

                        session.contact = jacksonObjectMapper().readValue<ArrayList<ContactModel>>(contactJSONArray.toString())
                        // The directory is persisted before the callback, so the stored JSON and
                        // session.contact match when listeners run.
                        session.saveToShared(session.constants.KEY_CONTACT, contactJSONArray.toString(), context)

                        servicesHandler.processFinish(session.contact, null, showProgress)
                    } catch (exception: Exception) {
                        servicesHandler.processFinish(session.contact, exception.message ?: exception.toString(), showProgress)
                    }
                }
            }

            servicesThread.start()

        } else {
            // This error path runs synchronously on the caller's thread, unlike the success path.
            servicesHandler.processFinish(session.contact, error, showProgress)
        }
    }
}
