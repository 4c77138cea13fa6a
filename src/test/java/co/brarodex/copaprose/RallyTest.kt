/*
 * Robolectric tests of the rally screen against the local backend replacement: loading progress,
 * scanning codes and the popup that follows each check-in. The scan helper drives one full round:
 * tap the scan button, build the BarcodeCaptureActivity from the intent the app started, feed it a
 * QR image or a back press, hand its result to the main screen, then read and close the popup.
 * Points belong to each user and the server is restarted only once per class, so tests that count
 * points use different users. A test that stops the server restarts it in a finally block.
 */
package co.brarodex.copaprose

import android.content.Context
import android.widget.Button
import android.widget.TextView
import co.brarodex.copaprose.Activities.BarcodeCaptureActivity
import co.brarodex.copaprose.Activities.MainActivity
import co.brarodex.copaprose.AppFlow.waitUntil
import co.brarodex.copaprose.Fragments.RallyFragment
import co.brarodex.copaprose.ModuleScreens.connected
import co.brarodex.copaprose.Services.APIServices
import co.brarodex.copaprose.Services.logIn
import co.brarodex.copaprose.Services.waitForService
import co.brarodex.copaprose.Utils.ImageUtility
import com.google.zxing.BarcodeFormat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** J39 the rally: progress, a scanned code, and the popup of each check-in outcome. */
@RunWith(RobolectricTestRunner::class)
class RallyTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() = BackendServer.restart()
    }

    /**
     * Score text paired with the scanned stands text, e.g. "20" and "Stands escaneados: 1/4" after
     * one 20-point stand.
     */
    private fun progressOf(rally: RallyFragment) =
            rally.tvScore!!.text.toString() to rally.view!!.findViewById<TextView>(R.id.tv_scanned_stands).text.toString()

    /**
     * Both the loaded progress and a visible score are needed before the screen's numbers can be
     * read.
     */
    private fun waitForProgress(rally: RallyFragment) = waitUntil("the progress") { rally.rallyProgress != null && rally.tvScore!!.isShown }

    /**
     * The scan button; the scanner's camera sees [code] (null: the user goes back), and its
     * answer reaches the main screen. The popup shown then, title and text, closed after; none
     * when the user [leaves] the rally at once.
     */
    private fun scan(main: MainActivity, rally: RallyFragment, code: String?, leaves: Boolean = false): Pair<String, String>? {
        // A tap while the scanner is still marked open would not start a new one.
        waitUntil("the scan button to be ready") { !rally.scannerOpen }
        rally.ivScanQR!!.performClick()
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(BarcodeCaptureActivity::class.java.name, started.intent.component!!.className)
        // Counted before the scan, so a new popup shows as a higher count.
        val shownBefore = ShadowDialog.getShownDialogs().size
        // setup() runs the scanner through create, start and resume, as a launch would.
        val scanner = Robolectric.buildActivity(BarcodeCaptureActivity::class.java, started.intent).setup().get()
        if (code == null) scanner.onBackPressed()
        else scanner.cameraSource!!.onPreviewFrame(ImageUtility().encodeAsBitmap(code, BarcodeFormat.QR_CODE, 300, 300)!!)
        // A back press and a read code must both finish the scanner.
        assertTrue(scanner.isFinishing)
        // The scanner's result code and intent are forwarded to the main screen as the system
        // would do.
        shadowOf(main).receiveResult(started.intent, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)
        if (leaves) main.onBackPressed()
        // No popup is expected here: after waiting for the scanner flag to clear, the dialog count
        // must still match the one taken before.
        if (code == null || leaves) return null.also {
            waitUntil("the scanner's second, time for any answer") { !rally.scannerOpen }
            assertEquals(shownBefore, ShadowDialog.getShownDialogs().size)
        }

        // A new dialog alone is not enough; the scanning spinner must also be hidden.
        waitUntil("the check-in's popup") { !rally.pbScanning!!.isShown && ShadowDialog.getShownDialogs().size > shownBefore }
        val popup = ShadowDialog.getLatestDialog()
        val shown = popup.findViewById<TextView>(R.id.tv_title_alert).text.toString() to popup.findViewById<TextView>(R.id.tv_text).text.toString()
        // btn1 closes the popup, so the next scan starts with no dialog open.
        popup.findViewById<Button>(R.id.btn1).performClick()
        assertFalse(popup.isShowing)
        return shown
    }

    @Test
    fun scansAStandCodeAndEarnsItsPointsOnce() {
        val main = AppFlow.logIn()
        val rally = ModuleScreens.open(main, R.id.mi_rally, RallyFragment::class.java)
        waitForProgress(rally)
        assertEquals("0" to "Stands escaneados: 0/4", progressOf(rally))

        assertEquals("Escaneo" to "¡Escaneaste el stand Stand 2 · Logística Díaz y ganaste 20 puntos!", scan(main, rally, "STAND-0002"))
        assertEquals("20" to "Stands escaneados: 1/4", progressOf(rally))

        // A second scan of the same stand gives a different message and leaves the score at 20.
        assertEquals("Escaneo" to "Ya habías escaneado el stand Stand 2 · Logística Díaz", scan(main, rally, "STAND-0002"))
        assertEquals("20" to "Stands escaneados: 1/4", progressOf(rally))
    }

    @Test
    fun eachOtherOutcomeHasItsPopup() {
        val main = AppFlow.logIn("bruno@brarodex.co")
        val rally = ModuleScreens.open(main, R.id.mi_rally, RallyFragment::class.java)
        waitForProgress(rally)
        // A cancelled scan shows no popup and returns null.
        assertEquals(null, scan(main, rally, null))
        assertEquals("Escaneo" to "El código QR no es válido", scan(main, rally, "STAND-0009"))
        assertEquals("Escaneo" to "¡Registraste tu asistencia a la actividad!", scan(main, rally, "ACT-203"))
        // The code without its hyphen counts as the activity already checked in, not as an invalid
        // code.
        assertEquals("Escaneo" to "Ya habías registrado tu asistencia a esta actividad", scan(main, rally, "ACT203"))
        // A forced reload shows 5 points from the activity check-in and no stands.
        rally.getRallyProgress(true)
        waitForProgress(rally)
        assertEquals("5" to "Stands escaneados: 0/4", progressOf(rally))
    }

    /** Check-ins count after a progress load without a network, and after the user left the rally. */
    @Test
    fun checkInsCountAfterAFailedProgressLoadAndAfterLeaving() {
        // A new attendee, whose points no other case looks at
        val app = RuntimeEnvironment.getApplication()
        // The event is written to preferences before register runs; commit writes at once, so the
        // call after sees it.
        app.getSharedPreferences(AppConfigurator.key_event, Context.MODE_PRIVATE).edit().putString(AppConfigurator.key_event, "1").commit()
        waitForService { APIServices().register("gael@brarodex.co", "rally2025", "Gael", "Ruiz", "assitant", null, app, it) }
        val main = AppFlow.logIn("gael@brarodex.co", "rally2025")
        // Offline before the screen opens, so the first progress load fails but the score view
        // still shows.
        connected(false)
        val rally = ModuleScreens.open(main, R.id.mi_rally, RallyFragment::class.java)
        waitUntil("the failed progress") { rally.tvScore!!.isShown }
        // The connection is back before the scan, so the check-in counts even though progress
        // never loaded: 30 points.
        connected(true)
        assertEquals("Escaneo" to "¡Escaneaste el stand Stand 3 · Agro Ruiz y ganaste 30 puntos!", scan(main, rally, "STAND-0003"))
        assertEquals("30", rally.tvScore!!.text.toString())

        // Leaving right after the scan shows no popup, yet the check-in counts: reopening shows
        // 70, which is 30 plus 40 from stand 4.
        assertEquals(null, scan(main, rally, "STAND-0004", leaves = true))
        assertEquals("70", ModuleScreens.open(main, R.id.mi_rally, RallyFragment::class.java).let { waitForProgress(it); it.tvScore!!.text.toString() })
    }

    @Test
    fun anEventWithoutARallySaysItIsUnavailable() {
        // Elena's session on event 2 is kept, so the app opens on the main screen
        logIn(RuntimeEnvironment.getApplication(), "elena@brarodex.co", "foro2025", "2")
        // The kept session makes the app open on the main screen.
        val main = AppFlow.launch(MainActivity::class.java)
        waitUntil("the event's menu, without the rally") { !main.navView!!.menu.findItem(R.id.mi_rally).isVisible }
        // Opened directly, because this event's menu has no rally entry.
        val rally = RallyFragment()
        main.goToFragment(rally)
        waitUntil("the rally screen") { main.currentFragment === rally && rally.isResumed }
        waitForProgress(rally)
        assertEquals("Escaneo" to "El rally no está disponible por el momento", scan(main, rally, "STAND-0001"))
    }

    @Test
    fun aScanThatCannotReachTheServerIsRefused() {
        val main = AppFlow.logIn("diego@brarodex.co")
        val rally = ModuleScreens.open(main, R.id.mi_rally, RallyFragment::class.java)
        waitForProgress(rally)
        // Stopped only after progress has loaded, so only the scan's call fails.
        BackendServer.stop()
        try {
            // An unreachable server gives the same message as an unknown code, and the score stays
            // at 0.
            assertEquals("Escaneo" to "El código QR no es válido", scan(main, rally, "STAND-0001"))
            assertEquals("0", rally.tvScore!!.text.toString())
        } finally {
            // Restarted in finally so later tests in the class have a server even if an assertion
            // fails.
            BackendServer.restart()
        }
    }
}
