/*
 * Each public method builds a path and, where the request has one, a parameter map, and hands them
 * to call, or a file to upload. Both pass send a factory that builds one RestBridge per request.
 * send checks the network, adds the session token header, runs the request on a new thread and
 * turns the answer into an error text with errorIn. It then posts body and error to the handler
 * through the main looper. onEvent prefixes most paths with the event id saved in preferences, so
 * the event card must have stored one before these calls reach the right event.
 */
package co.brarodex.copaprose.Services

import android.content.Context
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import android.view.View

import co.brarodex.copaprose.AppConfigurator

import java.io.File

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

/**
 * The app's calls to its backend (AppConfigurator.URLServices; the paths are listed in the
 * backend replacement's route table, stubs/server/server.js). Every call after the events list
 * is made on the chosen event, carries the session token, and runs through RestBridge on a thread
 * of its own. The handler is called back on the main thread with the answer's body and an error
 * that is blank on success: the server's message, or a text of the app's when the server cannot
 * be reached.
 */
class APIServices {

    companion object {
        /** The JSONObject or JSONArray the text holds; anything else throws. */
        @JvmStatic
        fun getJSONFromString(json: String?): Any {
            // nextValue reads only the first value in the text. A string, number, boolean or
            // JSONObject.NULL there reaches the throw below.
            val value = JSONTokener(json).nextValue()
            if (value is JSONObject || value is JSONArray) {
                return value
            }
            // The message carries the whole text, which can be a full server answer.
            throw JSONException("No JSON object or array: $json")
        }

        /**
         * Unlike getJSONFromString, this never throws. Callers must handle null.
         */
        @JvmStatic
        fun JSONArrayFromString(json: String?): JSONArray? =
                try {
                    // Text holding an object, such as {"a":1}, fails here and gives null, like
                    // malformed text does.
                    JSONArray(json)
                } catch (exception: Exception) {
                    null
                }

        @JvmStatic
        fun isOnline(context: Context): Boolean {
            val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // activeNetworkInfo is null when no network is active. The comparison with true turns
            // that null into false.
            return manager.activeNetworkInfo?.isConnected == true
        }
    }

    // Start and account

    fun getEventsBrand(context: Context, handler: ServicesHandler) =
            call(context, Bridge.RequestMethod.GET, "events/", null, handler)

    /**
     * With the saved event "12", the path becomes "12/info/". With no event saved, getEvent gives
     * "", so the path is "/info/" and the URL ends in "api//info/".
     */
    fun getEventInfo(context: Context, handler: ServicesHandler) =
            call(context, Bridge.RequestMethod.GET, onEvent(context, "info/"), null, handler)

    /**
     * The email is sent in the body, and the event is taken from preferences.
     */
    fun emailHasPassword(email: String, context: Context, handler: ServicesHandler) =
            call(context, Bridge.RequestMethod.POST, onEvent(context, "users/check-email/"),
                    hashMapOf("email" to email), handler)

    /**
     * userId is placed into the path as given, with no encoding.
     */
    fun setPassword(userId: String, password: String, context: Context, handler: ServicesHandler) =
            call(context, Bridge.RequestMethod.POST, onEvent(context, "users/$userId/password/"),
                    hashMapOf("password" to password), handler)

    /** view: the screen's layout; the screens show their own popup on an error. */
    fun login(email: String, password: String, view: View?, context: Context, handler: ServicesHandler) =
            call(context, Bridge.RequestMethod.POST, onEvent(context, "login/"),
                    hashMapOf("email" to email, "password" to password), handler)

    /**
     * userType goes out under the key "user_type", and the other fields keep their own names.
     */
    fun register(email: String, password: String, name: String, lastName: String, userType: String,
                 view: View?, context: Context, handler: ServicesHandler) =
            call(context, Bridge.RequestMethod.POST, onEvent(context, "register/"),
                    hashMapOf("email" to email, "password" to password, "name" to name,
                            "lastName" to lastName, "user_type" to userType), handler)

    fun recoverPassword(email: String, context: Context, handler: ServicesHandler) =
            call(context, Bridge.RequestMethod.POST, onEvent(context, "recover-password/"),
                    hashMapOf("email" to email), handler)

    /**
     * The body keys differ from the parameter names: mobile is sent as "phone" and allergies as
     * "special_requests". A null userId puts the text "null" into the path.
     */
    fun updateUserProfile(userId: String?, diet: String, mobile: String, rfc: String, allergies: String,
                          view: View?, context: Context, handler: ServicesHandler) =
            call(context, Bridge.RequestMethod.POST, onEvent(context, "users/$userId/profile/"),
                    hashMapOf("diet" to diet, "phone" to mobile, "rfc" to rfc, "special_requests" to allergies),
                    handler)

    // Main screen

    fun getDynamicMenu(context: Context, handler: ServicesHandler) =
            call(context, Bridge.RequestMethod.GET, onEvent(context, "menu/"), null, handler)

    /**
     * The push token is posted under "device_token" for the saved event.
     */
    fun registerDeviceToken(token: String, context: Context, handler: ServicesHandler) =
            call(context, Bridge.RequestMethod.POST, onEvent(context, "device-token/"),
                    hashMapOf("device_token" to token), handler)

    /**
     * The server is told to end the session. Clearing the local token is left to the caller.
     */
    fun logout(context: Context, handler: ServicesHandler) =
            call(context, Bridge.RequestMethod.POST, onEvent(context, "logout/"), null, handler)

    // Modules read through AppSession

    fun getSchedule(context: Context, handler: ServicesHandler) =
            call(context, Bridge.RequestMethod.GET, onEvent(context, "schedule/"), null, handler)

    fun getTicketInfo(context: Context, handler: ServicesHandler) =
            call(context, Bridge.RequestMethod.GET, onEvent(context, "ticket/"), null, handler)

    fun getSpeakers(context: Context, handler: ServicesHandler) =
            call(context, Bridge.RequestMethod.GET, onEvent(context, "speakers/"), null, handler)

    fun getNews(context: Context, handler: ServicesHandler) =
            call(context, Bridge.RequestMethod.GET, onEvent(context, "news/"), null, handler)

    fun getAbout(context: Context, handler: ServicesHandler) =
            call(context, Bridge.RequestMethod.GET, onEvent(context, "about/"), null, handler)

    /**
     * page is an Int in the map, which is why the parameter map is typed HashMap<String, Any>.
     */
    fun getNotifications(page: Int, context: Context, handler: ServicesHandler) =
            call(context, Bridge.RequestMethod.GET, onEvent(context, "notifications/"),
                    hashMapOf("page" to page), handler)

    fun getStands(context: Context, handler: ServicesHandler) =
            call(context, Bridge.RequestMethod.GET, onEvent(context, "stands/"), null, handler)

    fun getContact(context: Context, handler: ServicesHandler) =
            call(context, Bridge.RequestMethod.GET, onEvent(context, "contact/"), null, handler)

    fun getPosts(page: Int, context: Context, handler: ServicesHandler) =
            call(context, Bridge.RequestMethod.GET, onEvent(context, "posts/"), hashMapOf("page" to page), handler)

    fun getVisitors(context: Context, handler: ServicesHandler) =
            call(context, Bridge.RequestMethod.GET, onEvent(context, "visitors/"), null, handler)

    fun getChats(context: Context, handler: ServicesHandler) =
            call(context, Bridge.RequestMethod.GET, onEvent(context, "chats/"), null, handler)

    fun getRallyProgress(context: Context, handler: ServicesHandler) =
            call(context, Bridge.RequestMethod.GET, onEvent(context, "rally/"), null, handler)

    // Schedule

    fun toggleAsInterested(checkIn: Boolean, activityId: Int, context: Context, handler: ServicesHandler) =
            call(context, Bridge.RequestMethod.POST, onEvent(context, "activities/$activityId/interested/"),
                    hashMapOf("check_in" to checkIn), handler)

    /**
     * activityId is a String here and an Int in toggleAsInterested, yet both build the same path.
     */
    fun getInterested(activityId: String, context: Context, handler: ServicesHandler) =
            call(context, Bridge.RequestMethod.GET, onEvent(context, "activities/$activityId/interested/"),
                    null, handler)

    /** event: the event the question is asked at, sent in the path like every event's call. */
    fun askSpeaker(question: String, userId: String, event: String, speakerId: String, activityId: Int,
                   context: Context, handler: ServicesHandler) =
            call(context, Bridge.RequestMethod.POST, "$event/activities/$activityId/questions/",
                    hashMapOf("question" to question, "user_id" to userId, "speaker_id" to speakerId), handler)

    /**
     * rating and comments go in the JSON body next to the activity's path.
     */
    fun rateActivity(activityId: Int, rating: Int, comments: String, context: Context, handler: ServicesHandler) =
            call(context, Bridge.RequestMethod.POST, onEvent(context, "activities/$activityId/rating/"),
                    hashMapOf("rating" to rating, "comments" to comments), handler)

    // Social wall

    fun likePost(postId: Int, context: Context, handler: ServicesHandler) =
            call(context, Bridge.RequestMethod.POST, onEvent(context, "posts/$postId/like/"), null, handler)

    fun createPost(message: String, context: Context, handler: ServicesHandler) =
            call(context, Bridge.RequestMethod.POST, onEvent(context, "posts/"), hashMapOf("message" to message), handler)

    /**
     * The photo goes to a path under an existing post, so the post's id must come from an earlier
     * createPost answer.
     */
    fun uploadPostPhoto(postId: Int, file: File, context: Context, handler: ServicesHandler) =
            upload(context, onEvent(context, "posts/$postId/photo/"), file, handler)

    fun createComment(postId: Int, text: String, context: Context, handler: ServicesHandler) =
            call(context, Bridge.RequestMethod.POST, onEvent(context, "posts/$postId/comments/"),
                    hashMapOf("text" to text), handler)

    fun blockUser(userId: String, context: Context, handler: ServicesHandler) =
            call(context, Bridge.RequestMethod.POST, onEvent(context, "users/$userId/block/"), null, handler)

    /**
     * The parameter is a post's id. The path reports that post.
     */
    fun reportUser(postId: String, context: Context, handler: ServicesHandler) =
            call(context, Bridge.RequestMethod.POST, onEvent(context, "posts/$postId/report/"), null, handler)

    // Profile, notifications, stands, rally and chat

    fun uploadProfilePhoto(file: File, context: Context, handler: ServicesHandler) =
            upload(context, onEvent(context, "profile/photo/"), file, handler)

    /**
     * The flag is sent as "show_chat", the same name as the UserModel field.
     */
    fun toggleChatVisibility(visible: Boolean, context: Context, handler: ServicesHandler) =
            call(context, Bridge.RequestMethod.POST, onEvent(context, "profile/chat-visibility/"),
                    hashMapOf("show_chat" to visible), handler)

    /**
     * DELETE carries no parameters; the id is only in the path.
     */
    fun deleteNotification(notificationId: String, context: Context, handler: ServicesHandler) =
            call(context, Bridge.RequestMethod.DELETE, onEvent(context, "notifications/$notificationId/"),
                    null, handler)

    fun rateStand(standId: Int, rating: Int, context: Context, handler: ServicesHandler) =
            call(context, Bridge.RequestMethod.POST, onEvent(context, "stands/$standId/rating/"),
                    hashMapOf("rating" to rating), handler)

    /**
     * The code is sent as text under "code" for the saved event.
     */
    fun checkInToStand(code: String, context: Context, handler: ServicesHandler) =
            call(context, Bridge.RequestMethod.POST, onEvent(context, "rally/check-in/"), hashMapOf("code" to code), handler)

    /**
     * Both ids are sent as Ints in the body.
     */
    fun verifyChatRoom(userId: Int, receiverId: Int, context: Context, handler: ServicesHandler) =
            call(context, Bridge.RequestMethod.POST, onEvent(context, "chats/verify/"),
                    hashMapOf("user_id" to userId, "receiver_id" to receiverId), handler)

    // Requests

    private fun onEvent(context: Context, path: String): String = AppConfigurator.getEvent(context) + "/" + path

    private fun call(context: Context, method: Bridge.RequestMethod, path: String,
                     parameters: HashMap<String, Any>?, handler: ServicesHandler) {
        send(context, handler) { headers ->
            RestBridge().setup(method, AppConfigurator.URLServices + path, Bridge.PayloadType.JSONBody,
                    headers, parameters)
        }
    }

    /**
     * setupFile takes no request method or parameter map, only the URL, headers and file.
     */
    private fun upload(context: Context, path: String, file: File, handler: ServicesHandler) {
        send(context, handler) { headers -> RestBridge().setupFile(AppConfigurator.URLServices + path, headers, file) }
    }

    /**
     * The token is read here, on the caller's thread, so a call made just before the session is
     * cleared still goes out with it.
     */
    private fun send(context: Context, handler: ServicesHandler, request: (HashMap<String, String>) -> Bridge) {
        // A Handler on the main looper delivers both the offline answer and the thread's answer on
        // the main thread, even when send is called from another thread.
        val mainThread = Handler(Looper.getMainLooper())
        if (!isOnline(context)) {
            // Offline, no request is built and no thread starts. The handler gets an empty body
            // and the no-connection text.
            mainThread.post { handler.processFinish("", "Sin conexión a internet", false) }
            return
        }

        // The headers are filled before the thread starts and then handed to the factory.
        val headers = HashMap<String, String>()
        val token = AppSession.instance.getSessionToken(context)
        if (token != "") {
            // With no session token, getSessionToken gives "" and the request goes out without an
            // Authorization header.
            headers["Authorization"] = "Token $token"
        }

        // A new thread per request, with no pool and no cancellation. The handler is called
        // whenever the answer arrives.
        Thread {
            // answer stays "" when the request throws, so the handler gets an empty body with the
            // connection error.
            var answer = ""
            // The try is an expression: its value, errorIn's text or the catch's message, becomes
            // error.
            val error = try {
                // The factory builds the bridge with the headers, and invoke runs the request on
                // this thread and returns the body text.
                answer = request(headers).invoke()
                errorIn(answer)
            } catch (exception: Exception) {
                "No fue posible conectar con el servidor"
            }
            // The third argument is false in every callback this class posts.
            mainThread.post { handler.processFinish(answer, error, false) }
        }.start()
    }

    /**
     * RestBridge gives back the body whatever the status, "404" for a GET not found and
     * "ERROR 500" for a failed upload; the server's failures are objects with an "error" message.
     */
    private fun errorIn(answer: String): String =
            when (answer) {
                "404" -> "Servicio no encontrado"
                "ERROR 500" -> "Error en el servidor"
                else -> try {
                    (JSONTokener(answer).nextValue() as? JSONObject)?.optString("error") ?: ""
                } catch (exception: JSONException) {
                    ""
                }
            }
}
