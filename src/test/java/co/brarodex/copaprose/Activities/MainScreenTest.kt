/*
 * Runs Robolectric tests of the main screen after login: the drawer's menu as the server sets it,
 * module navigation, debounced taps and logout. AppFlow.logIn goes through the real login screens,
 * while the logIn service helper stores a session directly so an activity can be built under the
 * test's control. The visible menu titles are compared in menu order, and the current fragment and
 * the back stack show which module is open. The logout test checks that the local session is
 * cleared and then replays the old token to show that the server rejected it too. The backend is
 * restarted once per class and AppSession is a shared singleton, so session state persists between
 * tests unless a flow clears it.
 */
package co.brarodex.copaprose.Activities

import android.content.Context
import android.os.Bundle
import android.os.Looper
import android.graphics.Bitmap
import android.graphics.Canvas
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.view.View
import android.widget.Button
import android.widget.TextView
import co.brarodex.copaprose.Activities.AccountScreens.dialog
import co.brarodex.copaprose.Activities.AccountScreens.ok
import co.brarodex.copaprose.Activities.AccountScreens.popup
import co.brarodex.copaprose.Activities.AccountScreens.tap
import co.brarodex.copaprose.AppConfigurator
import co.brarodex.copaprose.AppFlow
import co.brarodex.copaprose.BackendServer
import co.brarodex.copaprose.Fragments.NewsFragment
import co.brarodex.copaprose.Fragments.ScheduleFragment
import co.brarodex.copaprose.Fragments.SpeakersFragment
import co.brarodex.copaprose.R
import co.brarodex.copaprose.Services.AppSession
import co.brarodex.copaprose.Services.logIn
import co.brarodex.copaprose.Services.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import java.time.Duration

/** J9 the main screen and its server-driven drawer, J10 log out. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    companion object {
        /**
         * All tests here share one server started before the first of them.
         */
        @BeforeClass
        @JvmStatic
        fun startBackend() = BackendServer.restart()
    }

    private val session = AppSession.instance

    /**
     * Keeps the menu's own order and skips hidden items, so the lists below also check ordering.
     */
    private fun visibleItems(main: MainActivity): List<String> {
        val menu = main.navView!!.menu
        return (0 until menu.size()).map { menu.getItem(it) }.filter { it.isVisible }.map { it.title.toString() }
    }

    private fun title(main: MainActivity) = main.findViewById<TextView>(R.id.cab_tv_title).text.toString()

    /** Opens the drawer with the toolbar's menu button, drawing frames as the screen does. */
    private fun openDrawer(main: MainActivity) {
        val drawer = main.findViewById<DrawerLayout>(R.id.activity_main)
        // Selecting the home item is what opens the drawer; the assertion fails if the screen does
        // not handle it.
        assertTrue(main.onOptionsItemSelected(RoboMenuItem(android.R.id.home)))
        // The bitmap is only a drawing target, so its small size does not matter.
        val frame = Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))
        AppFlow.waitUntil("the drawer to open") {
            // Drawing on every poll lets the drawer's animation move forward until it reports as
            // open.
            main.window.decorView.draw(frame)
            drawer.isDrawerOpen(GravityCompat.START)
        }
    }

    @Test
    fun theDrawerShowsTheServersModulesAndEachOpensFromItAndBackReturns() {
        val main = AppFlow.logIn()
        // The menu changes once the server's modules arrive, so visibleItems is read only after
        // that flag is set.
        AppFlow.waitUntil("the server's menu") { session.dynamic_menu }
        assertEquals(listOf("Agenda", "Perfil", "Mi boleto", "Inicio", "Ponentes", "Noticias", "Notificaciones", "Acerca de",
                "Mapa del evento", "Stands", "Contacto", "Muro social", "Chat", "Encuesta", "Votación en vivo", "Rally"),
                visibleItems(main))
        AppFlow.waitUntil("the welcome") {
            // The safe call turns a missing view into "null", which keeps the wait going instead
            // of throwing.
            main.findViewById<TextView>(R.id.messageNotification)?.text.toString() == "Bienvenido\nAna López"
        }
        assertEquals(View.GONE, main.findViewById<View>(R.id.iv_sponsor).visibility)
        AppFlow.waitUntil("the schedule") { main.currentFragment is ScheduleFragment }
        assertEquals("Agenda", title(main))

        // The module already shown is not opened a second time.
        openDrawer(main)
        main.navView!!.menu.performIdentifierAction(R.id.mi_shedule, 0)
        AppFlow.waitUntil("a while") { true }
        // A back stack count of one shows that tapping the open module added nothing.
        assertEquals(1, main.supportFragmentManager.backStackEntryCount)

        openDrawer(main)
        main.navView!!.menu.performIdentifierAction(R.id.mi_speakers, 0)
        AppFlow.waitUntil("the speakers") { main.currentFragment is SpeakersFragment }
        assertEquals("Ponentes", title(main))

        main.onBackPressed()
        // Back pops the speakers entry and shows the schedule again, with its title.
        AppFlow.waitUntil("the schedule again") { main.currentFragment is ScheduleFragment }
        assertEquals("Agenda", title(main))
    }

    /** A module tapped twice within its short delay is added once; one tapped just before leaving is there on return. */
    @Test
    fun aModuleTappedTwiceOrJustBeforeLeavingIsAddedOnce() {
        // Stores a session without the login screens, so the activity's lifecycle can be driven by
        // hand.
        logIn(RuntimeEnvironment.getApplication(), "ana@brarodex.co", "congreso2025")
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = screen.get()
        AppFlow.waitUntil("the schedule") { main.currentFragment is ScheduleFragment }
        val menu = main.navView!!.menu
        menu.performIdentifierAction(R.id.mi_speakers, 0)
        // The second tap comes only 100 ms after the first, inside the delay, and the 500 ms idle
        // then lets the delayed work run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        menu.performIdentifierAction(R.id.mi_speakers, 0)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertTrue(main.currentFragment is SpeakersFragment)
        // Two entries: the schedule plus speakers added once, not twice.
        assertEquals(2, main.supportFragmentManager.backStackEntryCount)

        menu.performIdentifierAction(R.id.mi_news, 0)
        // The screen is stopped and its state saved before the delay for news has run, so the add
        // fires while the screen is in the background.
        screen.pause().stop().saveInstanceState(Bundle())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        screen.restart().resume()
        // After restart, the news module added in the background is shown.
        AppFlow.waitUntil("the news") { main.currentFragment is NewsFragment }
    }

    @Test
    fun theStoredMenuShowsAtOnceAndEachComponentNamesItsOwnItem() {
        val context = RuntimeEnvironment.getApplication()
        logIn(context, "ana@brarodex.co", "congreso2025")
        session.saveMenuOptions("polls,register", context)
        // The stored options and the flag are set before the activity is built, so the first menu
        // comes from storage without waiting for the server.
        session.dynamic_menu = true
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // "Mi boleto" is not among the items the server decides on.
        assertEquals(listOf("Mi boleto", "Inicio", "Encuesta"), visibleItems(main))

        // The names are passed in a different order from the expected titles, so the visible items
        // follow the menu's order, not the string's.
        main.createDynamicMenu("live_polling,news,schedule,rally,tickets")
        assertEquals(listOf("Agenda", "Mi boleto", "Noticias", "Votación en vivo", "Rally"), visibleItems(main))
    }

    @Test
    fun logOutAsksFirstThenEndsTheSessionOnTheServerAndOpensTheEventPicker() {
        val main = AppFlow.logIn()
        AppFlow.waitUntil("the server's menu") { session.dynamic_menu }
        val token = session.getSessionToken(main)
        openDrawer(main)

        tap(main, R.id.ll_logout)
        assertEquals("Cerrar sesión" to "¿Deseas cerrar tu sesión?", popup())
        // The second button cancels; after that, no screen starts and the session stays.
        assertTrue(dialog().findViewById<Button>(R.id.btn2).performClick())
        AppFlow.waitUntil("a while") { true }
        assertNull(shadowOf(main).peekNextStartedActivity())
        assertTrue(session.getSession(main))

        tap(main, R.id.ll_logout)
        ok()
        val picker = AppFlow.next(main, MultiEvents::class.java)
        assertTrue(main.isFinishing)
        assertFalse(session.getSession(picker))
        // The token, the menu options and the chosen event are all cleared to empty strings.
        assertEquals("", session.getSessionToken(picker))
        assertEquals("", session.getMenuOptions(picker))
        assertEquals("", AppConfigurator.getEvent(picker))

        // The server no longer takes the old token.
        picker.getSharedPreferences(AppConfigurator.key_event, Context.MODE_PRIVATE).edit()
                .putString(AppConfigurator.key_event, "1").commit()
        session.sessionToken = token
        AppFlow.waitUntil("the server to end the session") {
            // Retried until the server rejects the old token, which shows that logout ended the
            // session on the server too.
            waitFor { session.getStands(picker, true, it) }.error == "Tu sesión terminó, inicia sesión de nuevo"
        }
    }
}
