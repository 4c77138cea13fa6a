/*
 * Drives the stands list, its stand popup and the venue map screens against the local backend,
 * then checks that ratings reach both the server and `AppSession`'s cache. The helpers share one
 * path: a stand row or the map's information button opens a popup dialog, and a touch on its stars
 * opens a confirmation dialog. Confirming that dialog sends the rating, which `serverScore` then
 * polls from the API. A stand that has already been rated shows its stars read-only and opens no
 * new dialog.
 */
package co.brarodex.copaprose

import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.support.design.widget.TabLayout
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import co.brarodex.copaprose.Activities.MainActivity
import co.brarodex.copaprose.AppFlow.waitUntil
import co.brarodex.copaprose.Fragments.MapAndStandsFragment
import co.brarodex.copaprose.Fragments.OnlyStandsFragment
import co.brarodex.copaprose.Fragments.ScheduleFragment
import co.brarodex.copaprose.Fragments.StandsFragment
import co.brarodex.copaprose.Services.APIServices
import co.brarodex.copaprose.Services.AppSession
import co.brarodex.copaprose.Services.waitForService
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import io.pellatro.mapwizecomponents.ui.PellatroFragment
import io.pellatro.mapwizeformapbox.MapHostActivity
import io.pellatro.mapwizeformapbox.MapHostActivityViews
import io.pellatro.mapwizeformapbox.MapTests
import io.pellatro.mapwizeformapbox.api.Api
import io.pellatro.mapwizeformapbox.api.Place
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** J37 the stands, J38 the venue map screen, J42 the indoor map's information button (the app's half). */
@RunWith(RobolectricTestRunner::class)
class StandsTest {

    companion object {
        /**
         * The backend restarts once for the whole class, so ratings saved by one test remain on
         * the server for later tests.
         */
        @BeforeClass
        @JvmStatic
        fun startServer() = BackendServer.restart()
    }

    private fun openStands(main: MainActivity): OnlyStandsFragment {
        val screen = ModuleScreens.open(main, R.id.mi_stands, OnlyStandsFragment::class.java)
        // The elvis operator binds tighter than `>`, so a missing fragment or list counts as zero
        // rows and the wait goes on.
        waitUntil("the stands") { screen.standsFragment?.rvStands?.childCount ?: 0 > 0 }
        return screen
    }

    /**
     * This reads only the rows laid out as child views, not every adapter item.
     */
    private fun names(list: RecyclerView) = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.tv_name).text.toString() }

    private fun search(stands: StandsFragment, query: String, rows: Int) {
        stands.svSearch!!.setQuery(query, false)
        // The wait needs the adapter's filtered count and the laid-out rows to agree, so the
        // filter has run and the layout has caught up.
        waitUntil("$rows rows for \"$query\"") { stands.rvStands!!.childCount == rows && stands.rvStands!!.adapter!!.itemCount == rows }
    }

    /**
     * `getLatestDialog` is the dialog opened last. Idling the main looper runs the work the dialog
     * posted before its views are read.
     */
    private fun shownPopup(): Dialog {
        val popup = ShadowDialog.getLatestDialog()
        assertTrue(popup.isShowing)
        shadowOf(Looper.getMainLooper()).idle()
        return popup
    }

    private fun text(popup: Dialog, id: Int) = popup.findViewById<TextView>(id).text.toString()

    /** A finger on the bar at the given star. */
    private fun touchStars(bar: RatingBar, stars: Int) {
        assertTrue(bar.width > 0)
        // The x coordinate is the middle of the chosen star's slot inside the padding. For
        // example, width 200, padding 10 on each side and 5 stars with `stars` = 4 gives 10 + 180
        // × 3.5 / 5 = 136.
        val x = bar.paddingLeft + (bar.width - bar.paddingLeft - bar.paddingRight) * (stars - 0.5f) / bar.numStars
        val time = SystemClock.uptimeMillis()
        // A down event and an up event 50 ms later at the same point make one tap.
        bar.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, bar.height / 2f, 0))
        bar.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, bar.height / 2f, 0))
    }

    /** Rates the stand the popup shows and confirms; the server's record of the user's score. */
    private fun rateAndConfirm(main: MainActivity, popup: Dialog, stars: Int, standId: Int, question: String) {
        touchStars(popup.findViewById(R.id.rb_rate), stars)
        val confirm = shownPopup()
        assertEquals(question, text(confirm, R.id.tv_text))
        // `btn1` confirms the rating. The wait then polls the server until it returns the same
        // score.
        confirm.findViewById<Button>(R.id.btn1).performClick()
        waitUntil("the rating on the server") { serverScore(main, standId) == stars }
    }

    private fun serverScore(main: MainActivity, standId: Int): Int {
        // `waitForService` blocks until the callback answers. `first` throws if the server list
        // has no stand with that id.
        val stands = JSONObject(waitForService { APIServices().getStands(main, it) }.data as String).getJSONArray("stands")
        return (0 until stands.length()).map { stands.getJSONObject(it) }.first { it.getInt("id") == standId }.getInt("user_score")
    }

    /**
     * This reads the app's own cached copy of the stands, which the rating must update alongside
     * the server.
     */
    private fun cachedScore(standId: Int) = AppSession.instance.stands!!.first { it.id == standId }.user_score

    @Test
    fun searchesTheStandsOpensOneAndRatesItOnce() {
        val main = AppFlow.logIn()
        val stands = openStands(main).standsFragment!!
        val list = stands.rvStands!!
        // The adapter holds four stands, but only the first two rows are checked for order.
        assertEquals(4, list.adapter!!.itemCount)
        assertEquals(listOf("Stand 1 · Textiles del Norte", "Stand 2 · Logística Díaz"), names(list).take(2))
        // A query that matches nothing leaves no rows and shows the empty-results label.
        search(stands, "cooperativa", 0)
        assertTrue(stands.tvEmptyResults!!.isShown)
        search(stands, "agro", 1)
        assertEquals(listOf("Stand 3 · Agro Ruiz"), names(list))

        list.getChildAt(0).performClick()
        val popup = shownPopup()
        assertEquals("Agro Ruiz", text(popup, R.id.tv_company))
        assertEquals("Productos del campo con trazabilidad.", text(popup, R.id.tv_brief))
        // `performClick` returns false when no click listener is set, so this stand's Facebook
        // icon does nothing. The Twitter icon does open a link.
        assertFalse(popup.findViewById<ImageView>(R.id.iv_facebook).performClick())
        assertTrue(popup.findViewById<ImageView>(R.id.iv_twitter).performClick())
        val link = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://twitter.com/agroruiz", link.action to link.dataString)

        // Second thoughts: the confirmation is cancelled and the stars go back
        val bar = popup.findViewById<RatingBar>(R.id.rb_rate)
        touchStars(bar, 2)
        // `btn2` cancels the confirmation, and the bar must return to zero stars.
        shownPopup().findViewById<Button>(R.id.btn2).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0f, bar.rating, 0f)

        // The confirmation question names the stand and the star count. Stand id 3 is the "Agro
        // Ruiz" row.
        rateAndConfirm(main, popup, 4, 3, "¿Deseas calificar a Stand 3 · Agro Ruiz con 4 estrellas? Solo puedes calificar una vez.")
        assertEquals(4, cachedScore(3))
        popup.dismiss()
        list.getChildAt(0).performClick()
        val again = shownPopup()
        val rated = again.findViewById<RatingBar>(R.id.rb_rate)
        // The reopened popup shows the saved 4 stars, and `isIndicator` makes the bar read-only.
        assertEquals(4f, rated.rating, 0f)
        assertTrue(rated.isIndicator)
        assertTrue(again.findViewById<View>(R.id.tv_rate_label).isShown)
        touchStars(rated, 1)
        // A touch on a read-only bar opens no confirmation, so the latest dialog is still the
        // popup.
        assertSame(again, ShadowDialog.getLatestDialog())
    }

    @Test
    fun theVenueMapScreenShowsTheMapImageAndAStandFromThePlaceInformation() {
        val main = AppFlow.logIn()
        val venueMap = ModuleScreens.open(main, R.id.mi_map, MapAndStandsFragment::class.java)
        val tabs = venueMap.view!!.findViewById<TabLayout>(R.id.tl_map)
        // This venue-map screen has a single "Mapa" tab, and its first pager page is the map
        // image.
        assertEquals(listOf("Mapa"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        val image = venueMap.mapPager!!.getChildAt(0) as ImageView
        waitUntil("the map image") { image.drawable != null }
        assertEquals("http://127.0.0.1/media/congreso-mapa.png", AppConfigurator.getMapImage(main))

        // The stands must be loaded before the information button can find the stand that belongs
        // to a place.
        waitUntil("the stands") { venueMap.alreadyLoaded }
        val place = MapTests.answer<Place> { Api.getPlace("place-stand-2", it) }.result!!
        // This calls the host's handler directly with a place fetched from the map API, as a press
        // of the map's information button would.
        main.onInformationButtonClick(place)
        val popup = shownPopup()
        assertEquals("Stand 2 · Logística Díaz", text(popup, R.id.tv_name))
        rateAndConfirm(main, popup, 3, 2, "¿Deseas calificar a Stand 2 · Logística Díaz con 3 estrellas? Solo puedes calificar una vez.")
        assertEquals(3, cachedScore(2))
    }

    @Test
    fun theStandsScreenShowsTheIndoorMapWhoseInformationButtonOpensTheStand() {
        // This user's stands screen has a second "Mapa" tab, which holds the indoor map.
        val main = AppFlow.logIn("bruno@brarodex.co")
        val screen = openStands(main)
        val tabs = screen.view!!.findViewById<TabLayout>(R.id.tl_map)
        assertEquals(listOf("Stands", "Mapa"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        tabs.getTabAt(1)!!.select()
        // `single()` fails unless selecting the tab attached exactly one map fragment.
        val component = screen.childFragmentManager.fragments.filterIsInstance<PellatroFragment>().single()
        var map: MapboxMap? = null
        val mapView = MapHostActivity.find(component.view!!, MapView::class.java)!!
        mapView.getMapAsync { map = it }
        // The wait lasts until the place symbols are loaded and the map view is on screen, so the
        // projection and the touches below act on a drawn map.
        waitUntil("the venue's places") {
            map?.style?.getSourceAs<GeoJsonSource>("place-symbol-source")?.features?.isNotEmpty() == true && mapView.isShown
        }

        // The coordinate is turned into screen pixels, and a down and up there tap the place.
        val point = map!!.projection.toScreenLocation(LatLng(19.43245, -99.13375))
        val time = SystemClock.uptimeMillis()
        mapView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, point.x, point.y, 0))
        mapView.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, point.x, point.y, 0))
        shadowOf(Looper.getMainLooper()).idle()
        // The place card's "Información" text is clicked once it is shown. The stand popup for
        // Stand 1 must open.
        MapHostActivityViews.textViews(component.view!!).first { it.text == "Información" && it.isShown }.performClick()

        val popup = shownPopup()
        assertEquals("Stand 1 · Textiles del Norte", text(popup, R.id.tv_name))
        rateAndConfirm(main, popup, 5, 1, "¿Deseas calificar a Stand 1 · Textiles del Norte con 5 estrellas? Solo puedes calificar una vez.")
        assertEquals(5, cachedScore(1))
    }

    @Test
    fun theStandsScreenLeftWithinItsFirstSecondChoosesNoMap() {
        val main = AppFlow.logIn()
        ModuleScreens.open(main, R.id.mi_stands, OnlyStandsFragment::class.java)
        main.onBackPressed()
        // This runs the main-looper tasks due within two seconds after leaving. The screen must
        // still be the schedule afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        assertTrue(main.currentFragment is ScheduleFragment)
    }

    @Test
    fun aStandRatedBeforeShowsItsStarsAndTakesNoOtherRating() {
        val main = AppFlow.logIn("bruno@brarodex.co")
        val stands = openStands(main).standsFragment!!
        // The fourth row may be off screen, so the list scrolls and waits for its view holder
        // before clicking it.
        stands.rvStands!!.scrollToPosition(3)
        waitUntil("the last row") { stands.rvStands!!.findViewHolderForAdapterPosition(3) != null }
        stands.rvStands!!.findViewHolderForAdapterPosition(3)!!.itemView.performClick()
        val popup = shownPopup()
        assertEquals("Stand 4 · Mercado Verde", text(popup, R.id.tv_name))
        val bar = popup.findViewById<RatingBar>(R.id.rb_rate)
        // This user's earlier 5-star rating comes from the server, and a touch for 2 stars changes
        // neither the dialog nor the server's score.
        assertEquals(5f, bar.rating, 0f)
        touchStars(bar, 2)
        assertSame(popup, ShadowDialog.getLatestDialog())
        assertEquals(5, serverScore(main, 4))
        assertTrue(popup.findViewById<View>(R.id.tv_rate_label).isShown)
    }
}
