/*
 * Parses a chats JSON array into ChatModel objects on a new thread, stores them in session.chats
 * and passes them to the wrapped handler from that thread. Unlike the about, contact and news
 * handlers, it writes nothing to shared storage. When an error string arrives, parsing is bypassed
 * and the current chats are forwarded with it on the caller's thread.
 */
package co.brarodex.copaprose.Services

import co.brarodex.copaprose.Models.ChatModel
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import org.json.JSONArray

internal class ChatsHandler(private val session: AppSession,
                            private val servicesHandler: ObjectServiceHandler)
    : ServicesHandler {

    override fun processFinish(result: String?, error: String?, showProgress: Boolean?) {
        if (error.isNullOrBlank()) {
            val servicesThread = object : Thread() {
                override fun run() {
                    try {
                        val chatsJsonArray = APIServices.getJSONFromString(result!!) as JSONArray

                        session.chats = jacksonObjectMapper().readValue<ArrayList<ChatModel>>(chatsJsonArray.toString())
                        servicesHandler.processFinish(session.chats, null, showProgress)
                    } catch (exception: Exception) {
                        // A null result or a non-array payload lands here and reports the
                        // unchanged session.chats with the exception message.
                        servicesHandler.processFinish(session.chats, exception.message ?: exception.toString(), showProgress)
                    }
                }
            }

            servicesThread.start()

        } else {
            servicesHandler.processFinish(session.chats, error, showProgress)
        }
    }
}
