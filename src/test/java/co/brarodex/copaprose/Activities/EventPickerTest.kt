/*
 * Runs Robolectric tests of choosing an event and viewing its page, against a backend server
 * restarted once for the whole class. The first test launches MultiEvents, waits for the two
 * seeded events in the pager and checks the second card. It then taps More info and reads back
 * what AppConfigurator stored. The second test opens the first event's page, checks its texts and
 * its single map marker, forces a refresh and checks that back clears the stored event. Expected
 * dates are computed from the current day, so the seed's relative days always match. The last test
 * switches the default time zone to show that days are rendered in the device's zone.
 */
package co.brarodex.copaprose.Activities

import android.graphics.Color
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.support.v4.widget.SwipeRefreshLayout
import android.view.View
import android.widget.Button
import android.widget.TextView
import co.brarodex.copaprose.AppConfigurator
import co.brarodex.copaprose.AppFlow
import co.brarodex.copaprose.BackendServer
import co.brarodex.copaprose.R
import com.google.android.gms.maps.GoogleMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** J2 pick an event and J3 its page, from the launcher against the backend replacement. */
@RunWith(RobolectricTestRunner::class)
class EventPickerTest {

    companion object {
        /**
         * Runs once before any test here, so all tests in the class share one server instance.
         */
        @BeforeClass
        @JvmStatic
        fun startBackend() = BackendServer.restart()

        /** "dd-dd month, yyyy" of the seed's days relative to today, as the screens write them. */
        fun dateRange(startDay: Int, endDay: Int): String {
            // Offsets are in whole days from now, in the current default zone and locale, so this
            // follows any TimeZone.setDefault made before the call.
            fun day(offset: Int) = Calendar.getInstance().apply { add(Calendar.DATE, offset) }.time
            fun format(pattern: String, offset: Int) = SimpleDateFormat(pattern, Locale.getDefault()).format(day(offset))
            // The month and year come from the end day only; for example, if today is the first of
            // a month, dateRange(-1, 1) gives the previous month's last day, a dash, 02 and this
            // month's name.
            return "${format("dd", startDay)}-${format("dd", endDay)} ${format("MMMM", endDay)}, ${format("yyyy", endDay)}"
        }
    }

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    @Test
    fun theCarouselShowsEachEventAndMoreInfoStoresTheChosenOne() {
        val picker = AppFlow.launch(MultiEvents::class.java)
        val pager = picker.findViewById<ViewPager>(R.id.viewpager)
        // The pager fills asynchronously once the server answers, so the test waits for both
        // seeded events before reading them.
        AppFlow.waitUntil("the events") { pager.adapter?.count == 2 }
        assertEquals(2, picker.findViewById<TabLayout>(R.id.tabs).tabCount)

        pager.currentItem = 1
        // The card's view is read through the adapter after moving to page 1; the !! fails the
        // test if that fragment has no view yet.
        val card = (pager.adapter as android.support.v4.app.FragmentPagerAdapter).getItem(1).view!!
        assertEquals("Foro Copaprose", text(card, R.id.text_name))
        // Start and end are both 30 days ahead, so this is a one-day event and both day numbers
        // are equal.
        assertEquals(dateRange(30, 30), text(card, R.id.text_date))
        assertEquals("Foro de un día sobre tecnología agrícola.", text(card, R.id.text_description))

        card.findViewById<Button>(R.id.button_more_info).performClick()
        // The second card's More info is expected to store that event, shown by the "2" read back
        // below.
        val page = AppFlow.next(picker, InfoEventActivity::class.java)

        assertEquals("2", AppConfigurator.getEvent(page))
        assertEquals(Color.parseColor("#2E7D32"), AppConfigurator.getMainColor(page))
        assertEquals(Color.parseColor("#F9A825"), AppConfigurator.getSecondaryColor(page))
        assertTrue(AppConfigurator.getTerms(page).contains("Términos del foro"))
        // Only the path's ending is compared, so the check does not depend on the server's host or
        // port.
        assertTrue(AppConfigurator.getAppIcon(page).endsWith("/media/foro-icono.png"))
    }

    @Test
    fun theEventPageShowsTheEventItsVenueOnTheMapAndBackForgetsIt() {
        val page = AppFlow.pickEvent(0)
        val title = page.findViewById<TextView>(R.id.cab_tv_title)
        // Both the server's answer and the map must be ready before the marker can be checked.
        AppFlow.waitUntil("the event") { title.text.isNotEmpty() && page.googleMap != null }

        assertEquals("Congreso Brarodex", title.text.toString())
        assertEquals("Tres días para conectar Congreso anual de la industria con conferencias, stands de empresas y un rally de visitas.",
                page.findViewById<TextView>(R.id.descriptionTextView).text.toString())
        // The first seeded event runs from yesterday to tomorrow, followed by its venue name.
        assertEquals(dateRange(-1, 1) + ", Centro de Convenciones del Valle",
                page.findViewById<TextView>(R.id.DateTextView).text.toString())
        assertEquals("Av. Reforma 250, Juárez", page.findViewById<TextView>(R.id.directionTextView).text.toString())
        // single() fails unless there is exactly one marker.
        val marker = (page.googleMap as GoogleMap).markers.single()
        assertEquals(19.4270, marker.position.latitude, 1e-9)
        assertEquals(-99.1677, marker.position.longitude, 1e-9)
        assertEquals("Centro de Convenciones del Valle", marker.title)
        assertEquals(View.VISIBLE, page.findViewById<Button>(R.id.subscribeButton).visibility)

        // Pulled down: the page asks the server again and stops refreshing.
        val refresh = page.findViewById<SwipeRefreshLayout>(R.id.rl_event)
        // Calling the listener directly does not set the spinner, so it is set by hand first; the
        // wait below then proves that the page clears it when the reload ends.
        refresh.isRefreshing = true
        // SwipeRefreshLayout offers no getter for its listener, so the private field is read by
        // reflection.
        ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(refresh, "mListener").onRefresh()
        AppFlow.waitUntil("the refresh") { !refresh.isRefreshing }
        assertEquals("Congreso Brarodex", title.text.toString())

        page.onBackPressed()
        // Back must also clear the chosen event, leaving an empty string.
        assertEquals("", AppConfigurator.getEvent(page))
    }

    /** The server's times are UTC: the event's days on its card and its page are the device's. */
    @Test
    fun theEventsDaysAreThoseOfTheDevicesZone() {
        // Saved so that the finally block can restore it for the other tests.
        val zone = TimeZone.getDefault()
        // Honolulu is a fixed UTC-10 zone with no daylight saving, so a shift across midnight is
        // predictable.
        val honolulu = TimeZone.getTimeZone("Pacific/Honolulu")
        // The seed's first event runs from yesterday 09:00 to tomorrow 19:00, the server's time.
        fun at(offset: Int, hour: Int) = Calendar.getInstance().apply { add(Calendar.DATE, offset); set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, 0) }.time
        // Formats in Honolulu no matter what the default zone is at that moment.
        fun format(pattern: String, date: Date) = SimpleDateFormat(pattern, Locale.getDefault()).apply { timeZone = honolulu }.format(date)
        val (start, end) = at(-1, 9) to at(1, 19)
        // If the default zone was UTC, yesterday 09:00 is 23:00 of the day before in Honolulu, so
        // the range starts one day earlier than dateRange(-1, 1), while tomorrow 19:00 stays
        // tomorrow (09:00).
        val expected = "${format("dd", start)}-${format("dd", end)} ${format("MMMM", end)}, ${format("yyyy", end)}"
        // Changed before launching, so the app formats the dates in Honolulu's zone.
        TimeZone.setDefault(honolulu)
        try {
            val picker = AppFlow.launch(MultiEvents::class.java)
            val pager = picker.findViewById<ViewPager>(R.id.viewpager)
            AppFlow.waitUntil("the events") { pager.adapter?.count == 2 }
            val card = (pager.adapter as android.support.v4.app.FragmentPagerAdapter).getItem(0).view!!
            assertEquals(expected, text(card, R.id.text_date))

            card.findViewById<Button>(R.id.button_more_info).performClick()
            val page = AppFlow.next(picker, InfoEventActivity::class.java)
            val date = page.findViewById<TextView>(R.id.DateTextView)
            AppFlow.waitUntil("the event") { date.text.isNotEmpty() }
            assertEquals("$expected, Centro de Convenciones del Valle", date.text.toString())
        } finally {
            // Restored even if an assertion fails.
            TimeZone.setDefault(zone)
        }
    }
}
