/*
 * Checks where the splash screen sends the user on launch. It starts the real activity under
 * Robolectric and reads the intent it fires: with no saved session it goes to the events list,
 * after `AppSession` saves a login it goes to `MainActivity`, and a launch carrying a `chat_id`
 * extra also marks the push-tap origin.
 */
package co.brarodex.copaprose

import android.content.Intent
import co.brarodex.copaprose.Activities.MainActivity
import co.brarodex.copaprose.Activities.MultiEvents
import co.brarodex.copaprose.Activities.SplashscreenActivity
import co.brarodex.copaprose.Services.AppSession
import co.brarodex.copaprose.Services.Constants
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** J1: the splash screen routes by session and passes a notification tap on. */
@RunWith(RobolectricTestRunner::class)
class SplashscreenActivityTest {

    private val constants = Constants.instance

    /**
     * Robolectric's `setup()` runs the activity through create, start and resume. The splash must
     * finish itself by then, and the shadow reports the one activity it started.
     */
    private fun routeOf(intent: Intent): Intent {
        val splash = Robolectric.buildActivity(SplashscreenActivity::class.java, intent).setup().get()
        assert(splash.isFinishing)
        return shadowOf(splash).nextStartedActivity
    }

    @Test
    fun routesBySessionAndPassesAPushTapOn() {
        val app = RuntimeEnvironment.getApplication()
        val launch = Intent(app, SplashscreenActivity::class.java)

        // The session store starts empty here, so the launch goes to `MultiEvents` with no
        // previous-activity extra.
        val noSession = routeOf(launch)
        assertEquals(MultiEvents::class.java.name, noSession.component!!.className)
        assertNull(noSession.getStringExtra(constants.EXTRA_PREVIOUS_ACTIVITY))

        // Saving a token and user id makes the same unchanged launch intent route to
        // `MainActivity`.
        AppSession.instance.saveUserData(JSONObject("""{"token":"t1","user_id":1}"""), app)
        assertEquals(MainActivity::class.java.name, routeOf(launch).component!!.className)

        // `Intent(launch)` copies the launch intent so the `chat_id` extra never reaches `launch`
        // itself. With that extra present, `MainActivity` receives `FROM_PUSH_TAP` as its previous
        // activity.
        val tap = routeOf(Intent(launch).putExtra("chat_id", "1to2"))
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals(constants.FROM_PUSH_TAP, tap.getStringExtra(constants.EXTRA_PREVIOUS_ACTIVITY))
    }
}
