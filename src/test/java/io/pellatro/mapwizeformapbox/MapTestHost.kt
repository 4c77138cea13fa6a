/*
 * Harness shared by the map tests: an activity that hosts the map fragment and keeps what it
 * reports, a callback that stores an API answer, and helpers that drive Robolectric's main looper.
 * openVenue builds the activity with MapOptions in its intent. waitUntil then idles the looper
 * until the fragment has handed over the plugin and the venue's floors are loaded. answer and tap
 * rely on the same looper pumping, so that asynchronous results and touch handling finish before a
 * test asserts.
 */
package io.pellatro.mapwizeformapbox

import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.support.v4.app.FragmentActivity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import io.pellatro.mapwizecomponents.ui.PellatroFragment
import io.pellatro.mapwizeformapbox.api.ApiCallback
import io.pellatro.mapwizeformapbox.api.Place
import io.pellatro.mapwizeformapbox.map.MapOptions
import io.pellatro.mapwizeformapbox.map.PellatroPlugin
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Hosts the map UI component the way the app's activity does, and records what it is told. */
class MapHostActivity : FragmentActivity(), PellatroFragment.OnFragmentInteractionListener {
    /**
     * Both stay null until onFragmentReady runs, so callers wait for them rather than reading them
     * right after setup.
     */
    var plugin: PellatroPlugin? = null
    var map: MapboxMap? = null
    val informationClicks = mutableListOf<Place?>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val frame = FrameLayout(this)
        frame.id = View.generateViewId()
        setContentView(frame)
        // openVenue always puts this extra; without it the non-null assertion throws before the
        // fragment is added.
        val options: MapOptions = intent.getParcelableExtra("options")!!
        // commitNow attaches the fragment synchronously, so it exists once setup returns, even
        // though it reports readiness later.
        supportFragmentManager.beginTransaction().add(frame.id, PellatroFragment.newInstance(options)).commitNow()
    }

    override fun onFragmentReady(mapboxMap: MapboxMap, pellatroPlugin: PellatroPlugin) {
        map = mapboxMap
        plugin = pellatroPlugin
    }

    override fun onInformationButtonClick(place: Place?) {
        informationClicks.add(place)
    }

    override fun onMenuButtonClick() {}

    /**
     * Searches the whole window with find and throws if no MapView is there.
     */
    val mapView: MapView get() = find(window.decorView, MapView::class.java)!!

    companion object {
        /**
         * Depth-first: returns the view itself if it matches, else the first match among its
         * descendants in child order, else null.
         */
        fun <T : View> find(view: View, type: Class<T>): T? {
            if (type.isInstance(view)) return type.cast(view)
            if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), type)?.let { return it }
            return null
        }
    }
}

/** An ApiCallback that keeps what it is given. */
class Answer<T> : ApiCallback<T> {
    /**
     * Volatile because the callback may run on a thread other than the one polling done. done is
     * written last, so a reader that sees it true also sees result or error.
     */
    @Volatile var result: T? = null
    @Volatile var error: Throwable? = null
    @Volatile var done = false

    override fun onSuccess(result: T?) {
        this.result = result
        done = true
    }

    override fun onFailure(t: Throwable?) {
        error = t
        done = true
    }
}

object MapTests {
    const val VENUE = "venue-expo"

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    fun waitUntil(what: String, condition: () -> Boolean) {
        // The deadline is wall-clock time, 10 000 ms ahead; once it passes, check throws
        // IllegalStateException naming what was awaited.
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "Timed out waiting for $what" }
            // Each round advances the main looper by 20 ms of simulated time, running posted and
            // delayed work, then sleeps 10 ms of real time so background threads can progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(10)
        }
    }

    /**
     * Returns after the first callback. The call must eventually reach onSuccess or onFailure, or
     * waitUntil times out after ten seconds.
     */
    fun <T> answer(call: (ApiCallback<T>) -> Unit): Answer<T> {
        val answer = Answer<T>()
        call(answer)
        waitUntil("an answer") { answer.done }
        return answer
    }

    /** Opens the map component and waits until it has entered the venue. */
    fun openVenue(options: MapOptions = MapOptions.Builder().centerOnVenue(VENUE).build()): MapHostActivity {
        val intent = android.content.Intent(RuntimeEnvironment.getApplication(), MapHostActivity::class.java).putExtra("options", options)
        val host = Robolectric.buildActivity(MapHostActivity::class.java, intent).setup().get()
        // Waits for the plugin, its venue and a non-empty floor list together, so callers can use
        // all three at once.
        waitUntil("the venue") { host.plugin?.venue != null && host.plugin!!.floors.isNotEmpty() }
        return host
    }

    /** A tap on the map view where the map shows that point. */
    fun tap(host: MapHostActivity, latLng: LatLng) {
        val point = host.map!!.projection.toScreenLocation(latLng)
        val time = SystemClock.uptimeMillis()
        // Down and up at the same screen point, 50 ms apart in event time, make a tap rather than
        // a drag.
        host.mapView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, point.x, point.y, 0))
        host.mapView.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, point.x, point.y, 0))
        // Idling runs the click handling posted on the main looper before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Ids of the features a GeoJSON source of the map's style holds. */
    fun featureIds(host: MapHostActivity, sourceId: String): Set<String> =
            host.map!!.style.getSourceAs<com.mapbox.mapboxsdk.style.sources.GeoJsonSource>(sourceId).features
                    .map { it.getStringProperty("id") }.toSet()
}
