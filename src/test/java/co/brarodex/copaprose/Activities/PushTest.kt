/*
 * Tests the app's push handling under Robolectric, against the backend replacement restarted once
 * for the class. Each test builds a PushMessagingService the way its host creates it and feeds it
 * a token or a RemoteMessage. It then reads what the NotificationManager shadow recorded and opens
 * MainActivity with the notification's saved intent, as a tap would. Login state and token
 * registration live in the shared AppSession instance. AppFlow.waitUntil runs the main looper
 * while server requests finish.
 */
package co.brarodex.copaprose.Activities

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.net.ConnectivityManager
import android.widget.TextView
import co.brarodex.copaprose.AppFlow
import co.brarodex.copaprose.BackendServer
import co.brarodex.copaprose.Fragments.ChatTabsFragment
import co.brarodex.copaprose.Fragments.NotificationsFragment
import co.brarodex.copaprose.R
import co.brarodex.copaprose.Services.AppSession
import co.brarodex.copaprose.Services.Constants
import co.brarodex.copaprose.Services.PushMessagingService
import co.brarodex.copaprose.Services.waitForService
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** J11 push: the device token, the notification shown, its tap, and the refresh it brings. */
@RunWith(RobolectricTestRunner::class)
class PushTest {

    /**
     * BeforeClass runs once, so the three tests share one server state, and the seed returns only
     * when another class restarts it.
     */
    companion object {
        @BeforeClass
        @JvmStatic
        fun startBackend() = BackendServer.restart()
    }

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The shadow of this manager records each posted notification, so allNotifications shows what
     * the service put up.
     */
    private val notifications = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    /**
     * Registration state is read from this process-wide session, not from any activity.
     */
    private val session = AppSession.instance

    /** The messaging service as its host starts it. */
    private fun pushService() = Robolectric.buildService(PushMessagingService::class.java).create().get()

    /**
     * The data keys steer the tap: the tests show a "chat_id" key leading to the chats and a
     * "sponsor" key leading to the notifications list.
     */
    private fun message(data: Map<String, String>, title: String, body: String) =
            RemoteMessage("brarodex", data, RemoteMessage.Notification(title, body))

    /** The app as a tap on [shown] opens it. */
    private fun tapOn(shown: Notification): MainActivity =
            Robolectric.buildActivity(MainActivity::class.java, shadowOf(shown.contentIntent).savedIntent).setup().get()

    /**
     * The token arrives before any login, so the service can only hold it until a session exists
     * to send it with.
     */
    @Test
    fun aChatMessageIsShownAndItsTapOpensTheChats() {
        pushService().onNewToken("fcm-ana-1")
        val main = AppFlow.logIn()
        // Logging in is what lets the held token go to the server, so the wait runs after logIn
        // rather than after onNewToken.
        AppFlow.waitUntil("the token to be registered") { session.isDeviceTokenRegistered(main) }

        pushService().onMessageReceived(message(mapOf("chat_id" to "1to2"), "Bruno Díaz", "¿Nos vemos en el stand 2?"))

        // single() fails on zero or on several posted notifications, so the message must produce
        // exactly one.
        val shown = shadowOf(notifications).allNotifications.single()
        assertEquals("Default", shown.channelId)
        // The notification names the "Default" channel, and the service must have created that
        // channel for it.
        assertNotNull(notifications.getNotificationChannel("Default"))
        assertEquals("Bruno Díaz", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("¿Nos vemos en el stand 2?", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        val tapped = tapOn(shown)
        // MainActivity reads this extra to know it was started from a push tap rather than from
        // the launcher.
        assertEquals(Constants.instance.FROM_PUSH_TAP, tapped.intent.getStringExtra(Constants.instance.EXTRA_PREVIOUS_ACTIVITY))
        // The chat tabs appear only after MainActivity's own loading runs on the looper, hence the
        // wait.
        AppFlow.waitUntil("the chats") { tapped.currentFragment is ChatTabsFragment }
        assertEquals("Chat", tapped.findViewById<TextView>(R.id.cab_tv_title).text.toString())
    }

    @Test
    fun theTokenIsRegisteredOnlyOnceTheServerTakesIt() {
        val main = AppFlow.logIn()
        // AppSession gets fresh state between tests, so a new login has no registered token yet.
        assertFalse("no token yet", session.isDeviceTokenRegistered(main))

        pushService().onNewToken("fcm-ana-2")
        val connectivity = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        // The current network info is kept before it is cleared, so it can be put back once the
        // offline case is checked.
        val network = (app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
        connectivity.setActiveNetworkInfo(null)
        // Each MainActivity start is a chance to send the held token; with no active network the
        // send does not happen.
        val offline = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // A condition that is already true runs the looper once, so work queued by the offline
        // start finishes before the check.
        AppFlow.waitUntil("a while") { true }
        assertFalse("not sent", session.isDeviceTokenRegistered(offline))

        connectivity.setActiveNetworkInfo(network)
        val online = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        AppFlow.waitUntil("the token to be registered") { session.isDeviceTokenRegistered(online) }
    }

    @Test
    fun aPlainMessageOpensTheNotificationsAndEachMessageRefreshesThem() {
        AppFlow.logIn()
        pushService().onMessageReceived(message(mapOf("chat_id" to "1to2"), "Bruno Díaz", "Hola"))
        // Two messages leave one notification carrying the second title, so a new message takes
        // the place of the one before.
        pushService().onMessageReceived(message(mapOf("sponsor" to ""), "Rally", "Visita los stands"))
        val shown = shadowOf(notifications).allNotifications.single()
        assertEquals("Rally", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString())

        val tapped = tapOn(shown)
        AppFlow.waitUntil("the notifications") {
            (tapped.currentFragment as? NotificationsFragment)?.notifications?.isNotEmpty() == true
        }
        val list = tapped.currentFragment as NotificationsFragment
        val newest = list.notifications!!.first()!!.id!!

        // Deleted elsewhere; a message without a notification shows nothing but refreshes the list.
        assertEquals("", waitForService { session.service.deleteNotification(newest.toString(), tapped, it) }.error)
        // Empty data and a null notification post nothing, yet the open NotificationsFragment
        // reloads from the server.
        pushService().onMessageReceived(RemoteMessage("brarodex", mapOf(), null))
        assertEquals(1, shadowOf(notifications).allNotifications.size)
        // The refresh counts as done once the id deleted through the service is gone from the
        // fragment's list.
        AppFlow.waitUntil("the refreshed list") { list.notifications!!.none { it?.id == newest } }
    }
}
