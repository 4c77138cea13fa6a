/*
 * Checks directions served by the backend, their drawing by the map plugin, and navigation along
 * them. A direction holds one route per floor with its connector type. The plugin draws only the
 * current floor's line and its end marker, and switching floors swaps both. Navigation reports the
 * distance left for each location a hand-driven provider dispatches, and stops reporting once
 * navigation stops.
 */
package io.pellatro.mapwizeformapbox

import co.brarodex.copaprose.BackendServer
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import io.indoorlocation.core.IndoorLocation
import io.indoorlocation.core.IndoorLocationProvider
import io.pellatro.mapwizeformapbox.MapTests.answer
import io.pellatro.mapwizeformapbox.MapTests.openVenue
import io.pellatro.mapwizeformapbox.MapTests.waitUntil
import io.pellatro.mapwizeformapbox.api.Api
import io.pellatro.mapwizeformapbox.api.Direction
import io.pellatro.mapwizeformapbox.api.Place
import io.pellatro.mapwizeformapbox.map.DirectionOptions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J43 directions from the server, drawn floor by floor, and navigation along them. */
@RunWith(RobolectricTestRunner::class)
class DirectionsTest {

    /**
     * The backend runs once for the whole class, and no test here stops it.
     */
    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() = BackendServer.restart()
    }

    /** A provider the test drives by hand. */
    class TestProvider : IndoorLocationProvider() {
        private var started = false
        override fun start() { started = true }
        override fun stop() { started = false }
        override fun isStarted() = started
    }

    private fun place(id: String): Place = answer<Place> { Api.getPlace(id, it) }.result!!

    /**
     * Each drawn route segment is a feature of the plugin's direction source.
     */
    private fun lines(host: MapHostActivity) =
            host.map!!.style.getSourceAs<GeoJsonSource>("pellatro-direction-source").features

    @Test
    fun aServerDirectionIsDrawnFloorByFloor() {
        val host = openVenue()
        val direction = answer<Direction> { Api.getDirection(place("place-stand-1"), place("place-stand-3"), false, it) }.result!!
        // This route crosses from floor 0 to floor 1 by stairs, while the accessible request
        // (`true`) switches to an elevator.
        assertEquals(listOf(0.0, 1.0), direction.routes.map { it.floor })
        assertEquals("STAIRS", direction.routes[0].connectorTypeTo)
        val accessible = answer<Direction> { Api.getDirection(place("place-stand-1"), place("place-stand-3"), true, it) }.result!!
        assertEquals("ELEVATOR", accessible.routes[0].connectorTypeTo)

        val plugin = host.plugin!!
        plugin.setDirection(direction)
        // Only the current floor's route is drawn, and its marker sits at the route's last point,
        // where the stairs are.
        waitUntil("the route") { lines(host).size == 1 }
        val stairs = direction.routes[0].path.last()
        assertEquals(listOf(stairs), host.map!!.markers.map { it.position })

        plugin.setFloor(1.0)
        // After the floor switch, the floor-0 marker is gone and the floor-1 route ends in its own
        // marker.
        waitUntil("floor 1") { plugin.floor == 1.0 && host.map!!.markers.none { it.position == stairs } }
        assertEquals(1, lines(host).size)
        assertEquals(listOf(direction.routes[1].path.last()), host.map!!.markers.map { it.position })

        plugin.removeDirection()
        // Removal is checked without waiting, so the line and markers must be cleared before
        // `removeDirection` returns.
        assertTrue(lines(host).isEmpty() && host.map!!.markers.isEmpty())
    }

    @Test
    fun placesNoLongerStoredHereAreRoutedByTheServer() {
        val from = place("place-stand-2")
        val to = place("place-stand-4")
        // The places are fetched before signing out. The accessible direction between them must
        // still come back with the elevator route.
        answer<Boolean> { Api.signout(it) }
        val direction = answer<Direction> { Api.getDirection(from, to, true, it) }
        assertEquals("ELEVATOR", direction.result!!.routes[0].connectorTypeTo)
    }

    @Test
    fun navigationTellsTheDistanceLeftUntilItStops() {
        val host = openVenue()
        val plugin = host.plugin!!
        val provider = TestProvider()
        // The provider is set on the plugin before it starts and before navigation begins.
        plugin.setLocationProvider(provider)
        provider.start()
        val direction = answer<Direction> { Api.getDirection(place("place-stand-1"), place("place-stand-3"), false, it) }.result!!
        val distances = mutableListOf<Double>()
        plugin.startNavigation(direction, DirectionOptions.Builder().build()) { distances.add(it) }
        val start = direction.routes[0].path[0]
        // At the first route's start on floor 0, the distance left is the whole direction's
        // distance, within 0.5.
        provider.dispatchIndoorLocationChange(IndoorLocation("test", start.latitude, start.longitude, 0.0, 0))
        waitUntil("a navigation update") { distances.size == 1 }
        assertEquals(direction.distance, distances[0], 0.5)
        val upstairs = direction.routes[1].path[0]
        // At the start of the upstairs route, the distance left is that route's own distance. The
        // last constructor argument is the location's time.
        provider.dispatchIndoorLocationChange(IndoorLocation("test", upstairs.latitude, upstairs.longitude, 1.0, 1))
        waitUntil("a second update") { distances.size == 2 }
        assertEquals(direction.routes[1].distance, distances[1], 0.5)

        plugin.stopNavigation()
        provider.dispatchIndoorLocationChange(IndoorLocation("test", start.latitude, start.longitude, 0.0, 2))
        // The location with time 2 reaches the plugin, but it adds no distance and the route line
        // is gone.
        waitUntil("the location") { plugin.userPosition!!.time == 2L }
        assertEquals(2, distances.size)
        assertTrue(lines(host).isEmpty())
    }
}
