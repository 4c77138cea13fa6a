package co.brarodex.copaprose

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.support.v4.view.ViewPager
import android.widget.Button
import android.widget.EditText
import co.brarodex.copaprose.Activities.InfoEventActivity
import co.brarodex.copaprose.Activities.LoginActivity
import co.brarodex.copaprose.Activities.MainActivity
import co.brarodex.copaprose.Activities.MultiEvents
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Drives the app as a user does, for the job tests: from the launcher activity through the event
 * picker and the event page to the login, against the backend replacement.
 */
object AppFlow {

    /** Runs the main looper, with short pauses for the server, until [done] holds (at most 10 s). */
    @JvmStatic
    fun waitUntil(what: String, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done()) return
            assertTrue("waited 10 s for $what", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
        }
    }

    /** The activity [from] starts next, created and resumed; waits for it to be started. */
    @JvmStatic
    fun <T : Activity> next(from: Activity, type: Class<T>): T {
        var intent: Intent? = null
        waitUntil("${type.simpleName} to start") {
            intent = shadowOf(from).peekNextStartedActivity()
            intent != null
        }
        intent = shadowOf(from).nextStartedActivity
        assertTrue("started ${intent!!.component}", intent!!.component!!.className == type.name)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** The launcher activity, as Android starts it, and the screen it routes to. */
    @JvmStatic
    fun <T : Activity> launch(type: Class<T>): T {
        val app = RuntimeEnvironment.getApplication()
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val splash = Robolectric.buildActivity(Class.forName(launcher.component!!.className) as Class<Activity>, launcher)
                .setup().get()
        return next(splash, type)
    }

    /** The event picker filled from the server, with the card of event [index] shown. */
    @JvmStatic
    fun pickEvent(index: Int = 0): InfoEventActivity {
        val picker = launch(MultiEvents::class.java)
        val pager = picker.findViewById<ViewPager>(R.id.viewpager)
        waitUntil("the events") { pager.adapter != null && pager.adapter!!.count > index }
        pager.setCurrentItem(index, false)
        waitUntil("the event card") { visibleMoreInfo(picker) != null }
        visibleMoreInfo(picker)!!.performClick()
        return next(picker, InfoEventActivity::class.java)
    }

    /** The "more info" button of the card the pager shows. */
    private fun visibleMoreInfo(picker: Activity): Button? {
        val pager = picker.findViewById<ViewPager>(R.id.viewpager)
        for (i in 0 until pager.childCount) {
            val button = pager.getChildAt(i).findViewById<Button>(R.id.button_more_info)
            if (button != null && button.isShown && pager.getChildAt(i).left == pager.scrollX) return button
        }
        return null
    }

    /** The login screen of event [index], reached from its event page. */
    @JvmStatic
    fun loginScreen(index: Int = 0): LoginActivity {
        val event = pickEvent(index)
        event.findViewById<Button>(R.id.registeredButton).performClick()
        return next(event, LoginActivity::class.java)
    }

    /** Logs in with [email] and [password] on event [index]: the main screen after the login. */
    @JvmStatic
    fun logIn(email: String = "ana@brarodex.co", password: String = "congreso2025", index: Int = 0): MainActivity {
        val login = loginScreen(index)
        val passwordField = login.findViewById<EditText>(R.id.passwordTextField)
        login.findViewById<EditText>(R.id.emailTextField).setText(email)
        login.findViewById<Button>(R.id.loginButton).performClick()
        waitUntil("the password field") { passwordField.isShown }
        passwordField.setText(password)
        login.findViewById<Button>(R.id.loginButton).performClick()
        return next(login, MainActivity::class.java)
    }
}
