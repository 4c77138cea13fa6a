/*
 * Loads one page of notifications on a background thread. It records the page number, parses the
 * array into NotificationModel objects published through the shared Ref, and merges them into
 * session.notifications. The merged list goes to session.updateNotifications, and only the new
 * page is reported to the wrapped handler. Pages above 1 append to an existing list, while page 1
 * or a missing list replaces it. Request errors are also reported from a new thread.
 */
package co.brarodex.copaprose.Services

import android.content.Context
import co.brarodex.copaprose.Models.NotificationModel
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import kotlin.jvm.internal.Ref
import org.json.JSONArray

internal class NotificationsHandler(private val session: AppSession,
                                    private val page: Int,
                                    private val context: Context,
                                    private val newNotifications: Ref.ObjectRef<ArrayList<NotificationModel>?>,
                                    private val servicesHandler: ObjectServiceHandler)
    : ServicesHandler {

    override fun processFinish(result: String?, error: String?, showProgress: Boolean?) {
        if (error.isNullOrBlank()) {
            val servicesThread = object : Thread() {
                override fun run() {
                    try {
                        // The page number is saved before parsing, so it is recorded even when
                        // this response then fails to parse.
                        session.saveToShared(session.constants.KEY_NOTIFICATION_PAGE, page, context)

                        val notificationsJsonArray = APIServices.getJSONFromString(result!!) as JSONArray
                        // The Ref lets the creator of this handler read the parsed page once the
                        // thread has set it.
                        newNotifications.element = jacksonObjectMapper().readValue<ArrayList<NotificationModel>>(notificationsJsonArray.toString())

                        // Later pages are appended to the notifications already loaded
                        if (page > 1 && session.notifications != null)
                            // For example, page 3 with 20 loaded and 10 new gives 30 entries, but
                            // if session.notifications is null, page 3 starts the list with just
                            // its 10.
                            session.notifications!!.addAll(newNotifications.element!!)
                        else
                            session.notifications = newNotifications.element

                        session.updateNotifications(session.notifications!!, context)

                        servicesHandler.processFinish(newNotifications.element, null, showProgress)
                    } catch (ec: Exception) {
                        // If the failure came after the parse, this carries the newly parsed page,
                        // otherwise whatever the Ref already held.
                        servicesHandler.processFinish(newNotifications.element, ec.message ?: ec.toString(), showProgress)
                    }
                }
            }

            servicesThread.start()

        } else {
            // Unlike the other handlers, the error path passes null data and forces showProgress
            // to false, and it does so from its own thread.
            object : Thread() {
                override fun run() {
                    servicesHandler.processFinish(null, error, false)
                }
            }.start()

        }
    }
}
