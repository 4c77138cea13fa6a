/*
 * Robolectric tests of the notifications module: a first page of ten, a loading row while the next
 * page is fetched, the detail dialog, multi-select delete through an action mode, a next page that
 * fails, pull-to-refresh after opening offline, and the conversion of times to the device's zone.
 * The backend is restarted before the class and in finally after each test that stops it. Some
 * tests log in with other accounts. The delete test checks both the server's first page and the
 * JSON cache in the default shared preferences. The zone test changes the JVM's default time zone
 * and restores it in finally.
 */
package co.brarodex.copaprose

import android.os.Looper
import android.preference.PreferenceManager
import android.support.v7.widget.RecyclerView
import android.widget.ImageButton
import android.widget.TextView
import co.brarodex.copaprose.Activities.MainActivity
import co.brarodex.copaprose.Adapters.NotificationsAdapter
import co.brarodex.copaprose.AppFlow.waitUntil
import co.brarodex.copaprose.Fragments.NotificationsFragment
import co.brarodex.copaprose.ModuleScreens.connected
import co.brarodex.copaprose.Services.APIServices
import co.brarodex.copaprose.Services.AppSession
import co.brarodex.copaprose.Services.waitForService
import co.brarodex.copaprose.WallAndChatSteps.pullToRefresh
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/** J31 the paged notifications and their detail, J32 multi-select delete. */
@RunWith(RobolectricTestRunner::class)
class NotificationsTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() = BackendServer.restart()
    }

    /**
     * Waits until the adapter is set and at least one row is laid out, so callers can read rows at
     * once.
     */
    private fun openNotifications(main: MainActivity): NotificationsFragment {
        val fragment = ModuleScreens.open(main, R.id.mi_notifications, NotificationsFragment::class.java)
        waitUntil("the first page") { fragment.rvNotifications!!.adapter != null && fragment.rvNotifications!!.childCount > 0 }
        return fragment
    }

    /**
     * Only laid-out rows are read, not the whole adapter.
     */
    private fun titles(list: RecyclerView): List<String> =
            (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.tv_title).text.toString() }

    /**
     * The !! fails when the row at that adapter position is not laid out.
     */
    private fun row(list: RecyclerView, position: Int) = list.findViewHolderForAdapterPosition(position)!!.itemView

    @Test
    fun showsTheNewestPageLoadsTheNextAtTheEndAndOpensADetail() {
        val fragment = openNotifications(AppFlow.logIn())
        val list = fragment.rvNotifications!!
        assertEquals(10, list.adapter!!.itemCount)
        assertEquals(listOf("Mañana", "Encuesta", "Votación"), titles(list).take(3))

        // Scrolling far past the end reaches the last row, which fetches the next page; that page
        // adds two items, and the loading flag is cleared afterwards.
        list.scrollBy(0, 100_000)
        waitUntil("the second page") { list.adapter!!.itemCount == 12 && !fragment.isLoadingMore }
        list.scrollBy(0, 100_000)
        // Idling lets the new rows be laid out before the last two titles are read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("Registro abierto", "Bienvenida"), titles(list).takeLast(2))

        list.scrollBy(0, -100_000)
        // After scrolling back, the test waits until the top row has a view holder again.
        waitUntil("the top row") { list.findViewHolderForAdapterPosition(0) != null }
        row(list, 0).performClick()
        val detail = ShadowDialog.getLatestDialog()
        assertTrue(detail.isShowing)
        assertEquals("Mañana", detail.findViewById<TextView>(R.id.tv_notification_title).text.toString())
        assertEquals("La clausura es a las 17:00.", detail.findViewById<TextView>(R.id.tv_notification_body).text.toString())
        // The close button dismisses the detail dialog.
        detail.findViewById<ImageButton>(R.id.ib_close).performClick()
        assertFalse(detail.isShowing)
    }

    @Test
    fun deletesTheSelectedNotificationsOnTheServerAndInTheCache() {
        val main = AppFlow.logIn("bruno@brarodex.co")
        val fragment = openNotifications(main)
        val list = fragment.rvNotifications!!

        // A long click starts delete mode with that row selected; the mode's title is the number
        // of rows selected.
        assertTrue(row(list, 0).performLongClick())
        assertEquals("1", fragment.deleteMode!!.title)
        row(list, 1).performClick()
        row(list, 2).performClick()
        row(list, 1).performClick()   // a second tap leaves a row out again
        // After the second tap on row 1, only rows 0 and 2 are still selected.
        assertEquals("2", fragment.deleteMode!!.title)

        // The delete runs through the action mode's menu; idling lets it finish and end the mode.
        fragment.deleteMode!!.menu.performIdentifierAction(R.id.action_delete, 0)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(fragment.deleteMode)
        assertEquals(listOf("Encuesta", "Panel en vivo"), titles(list).take(2))
        // Once the mode has ended, a tap opens the detail again instead of toggling the selection.
        row(list, 0).performClick()
        assertEquals("Encuesta", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_notification_title).text.toString())

        // The cache is a JSON array of objects with an id, kept under KEY_NOTIFICATIONS in the
        // default shared preferences.
        val cached = PreferenceManager.getDefaultSharedPreferences(main).getString(AppSession.instance.constants.KEY_NOTIFICATIONS, null)!!
        val cachedIds = JSONArray(cached).let { a -> (0 until a.length()).map { a.getJSONObject(it).getInt("id") } }
        // Two of the first page's ten were deleted, so eight ids stay cached, and the server's
        // first page now reaches down to ids 2 and 1.
        assertEquals(listOf(11, 9, 8, 7, 6, 5, 4, 3), cachedIds)
        // The server's first page is fetched again on each check until the deletion shows there.
        waitUntil("the server to delete them") {
            val page = waitForService { APIServices().getNotifications(1, main, it) }
            JSONArray(page.data as String).let { a -> (0 until a.length()).map { a.getJSONObject(it).getInt("id") } } ==
                    listOf(11, 9, 8, 7, 6, 5, 4, 3, 2, 1)
        }
    }

    @Test
    fun aNextPageThatFailsLeavesTheListAsItWas() {
        val fragment = openNotifications(AppFlow.logIn("diego@brarodex.co"))
        val list = fragment.rvNotifications!!
        // The server is stopped only after the first page has loaded, so only the next page fails.
        BackendServer.stop()
        try {
            list.scrollBy(0, 100_000)
            // The loading row makes eleven items; on failure it is removed again, the loading flag
            // is cleared, and pull to refresh is allowed again.
            waitUntil("the loading row") { list.adapter!!.itemCount == 11 }
            waitUntil("the failed page") { list.adapter!!.itemCount == 10 && !fragment.isLoadingMore }
            assertTrue(fragment.canPullToRefresh)
            list.scrollBy(0, 100_000)
            // A second scroll to the end, followed by three seconds of idling, adds nothing while
            // the server is down.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3))
            assertEquals(10, list.adapter!!.itemCount)
            assertEquals("Café", titles(list).last())
        } finally {
            BackendServer.restart()
        }
    }

    /** Opened without a network, the list comes with a pull; at its end the next page loads, after each pull; opened again it starts at its first page. */
    @Test
    fun aListThatCameWithAPullPagesAtTheEndAndOpensAgainAtItsFirstPage() {
        val main = AppFlow.logIn()
        // The network goes off before the module opens, so the first load fails and the empty view
        // shows.
        connected(false)
        val fragment = ModuleScreens.open(main, R.id.mi_notifications, NotificationsFragment::class.java)
        waitUntil("the failed first load") { fragment.clNoNotifications!!.isShown }
        connected(true)
        val list = fragment.rvNotifications!!
        // This runs twice, so paging at the end has to work after each pull, not only the first
        // one.
        repeat(2) {
            list.scrollBy(0, -100_000)   // a pull starts at the top
            pullToRefresh(fragment.refreshLayout!!)
            waitUntil("the first page") { !fragment.refreshLayout!!.isRefreshing && list.adapter?.itemCount == 10 && list.childCount > 0 }
            list.scrollBy(0, 100_000)
            waitUntil("the loading row") { list.adapter!!.itemCount == 11 }
            waitUntil("the second page") { list.adapter!!.itemCount == 12 && !fragment.isLoadingMore }
        }
        main.onBackPressed()
        // Opened again, the list holds only its first page of ten.
        assertEquals(10, openNotifications(main).rvNotifications!!.adapter!!.itemCount)
    }

    @Test
    fun theDeleteButtonStartsAnEmptySelection() {
        val main = AppFlow.logIn("diego@brarodex.co")
        val fragment = openNotifications(main)
        // The toolbar's delete item starts the mode with nothing selected; a tap then selects a
        // row instead of opening a dialog.
        shadowOf(main).clickMenuItem(R.id.action_delete)
        assertEquals("0", fragment.deleteMode!!.title)
        row(fragment.rvNotifications!!, 1).performClick()
        assertEquals("1", fragment.deleteMode!!.title)
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing })
    }

    /** The server's times (UTC) are shown in the device's zone, in the list and in the detail. */
    @Test
    fun theTimesAreShownInTheDevicesZone() {
        val zone = TimeZone.getDefault()
        // The JVM's default zone is changed and then restored in finally, so the tests that follow
        // keep their zone.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Mexico_City"))
        try {
            val list = openNotifications(AppFlow.logIn()).rvNotifications!!
            // The row's raw time is parsed as UTC in the ISO form with a Z and formatted in the
            // device's zone; the shown text must start with that HH:mm and a space.
            val created = (list.adapter as NotificationsAdapter).filteredNotifications!![1].created
            val utc = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault()).apply { timeZone = TimeZone.getTimeZone("UTC") }
            var shown = row(list, 1).findViewById<TextView>(R.id.tv_date).text.toString()
            assertTrue(shown, shown.startsWith(SimpleDateFormat("HH:mm ", Locale.getDefault()).format(utc.parse(created))))

            row(list, 0).performClick()
            // The detail's date uses another pattern, with milliseconds and no Z, still in UTC; it
            // must be shown as HH:mm in the device's zone followed by a space.
            val utcSchedule = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
            val scheduled = utcSchedule.parse(AppSession.instance.notifications!![0].schedule_date)
            shown = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_notification_date).text.toString()
            assertTrue(shown, shown.startsWith(SimpleDateFormat("HH:mm", Locale.US).format(scheduled) + " "))
        } finally {
            TimeZone.setDefault(zone)
        }
    }
}
