package co.brarodex.copaprose.Services

import android.content.Context
import android.os.Looper
import co.brarodex.copaprose.AppConfigurator
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.atomic.AtomicReference

/** What a handler was called back with. */
data class Answer(val data: Any?, val error: String?)

/**
 * Starts a call and idles the main looper (where APIServices answers) until its handler is
 * called, on whatever thread, for at most 15 s.
 */
fun waitFor(start: (ObjectServiceHandler) -> Unit): Answer {
    val answer = AtomicReference<Answer>()
    start(ObjectServiceHandler { data, error, _ -> answer.set(Answer(data, error)) })
    val deadline = System.currentTimeMillis() + 15_000
    while (answer.get() == null) {
        check(System.currentTimeMillis() < deadline) { "no answer from the backend replacement" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    return answer.get()
}

fun waitForService(start: (ServicesHandler) -> Unit): Answer =
        waitFor { handler -> start(ServicesHandler { result, error, success -> handler.processFinish(result, error, success) }) }

/** Chooses the event and logs in through the app's own classes, as LoginActivity does. */
fun logIn(context: Context, email: String, password: String, event: String = "1") {
    context.getSharedPreferences(AppConfigurator.key_event, Context.MODE_PRIVATE).edit()
            .putString(AppConfigurator.key_event, event).commit()
    val session = AppSession.instance
    session.sessionToken = null
    val answer = waitForService { session.service.login(email, password, null, context, it) }
    check(answer.error.isNullOrBlank()) { "login failed: ${answer.error}" }
    session.saveUserData(JSONObject(answer.data as String), context)
}
