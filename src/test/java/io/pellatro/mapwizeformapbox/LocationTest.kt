/*
 * Checks, under Robolectric and against a freshly restarted backend server, how the map plugin
 * shows and follows an indoor location fed by a test provider. Each test opens the venue through
 * MapTests, attaches and starts the provider, then dispatches locations. It then waits on the main
 * looper until the plugin's floor or the camera reflects them. The first test walks from not
 * following to modes 1 and 2; the second expects following to survive a pause and resume and to
 * keep the zoom it was given.
 */
package io.pellatro.mapwizeformapbox

import co.brarodex.copaprose.BackendServer
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapboxMap
import io.indoorlocation.core.IndoorLocation
import io.pellatro.mapwizeformapbox.MapTests.openVenue
import io.pellatro.mapwizeformapbox.MapTests.waitUntil
import io.pellatro.mapwizeformapbox.map.PellatroPlugin
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J46 follow the user's indoor location. */
@RunWith(RobolectricTestRunner::class)
class LocationTest {

    /**
     * Restarting once per class means the server is up before openVenue asks it for the venue.
     */
    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() = BackendServer.restart()
    }

    /** The venue on the map, its plugin given a started location provider. */
    private fun venueWithLocation(): Triple<PellatroPlugin, MapboxMap, DirectionsTest.TestProvider> {
        val host = openVenue()
        val provider = DirectionsTest.TestProvider()
        // The provider is attached before it is started, and both tests then dispatch their
        // locations through it.
        host.plugin!!.setLocationProvider(provider)
        provider.start()
        return Triple(host.plugin!!, host.map!!, provider)
    }

    @Test
    fun theUserIsShownAndFollowedOnTheirFloor() {
        val (plugin, map, provider) = venueWithLocation()
        val modes = mutableListOf<Int>()
        plugin.addOnFollowUserModeChangeListener { modes.add(it) }
        val camera = map.cameraPosition.target

        // Not following: the user shows on the map, which stays where it was.
        val upstairs = LatLng(19.4324, -99.1332)
        // The fourth argument is the floor, so this location is on floor 1 while the map still
        // shows floor 0.
        provider.dispatchIndoorLocationChange(IndoorLocation("test", upstairs.latitude, upstairs.longitude, 1.0, 1))
        waitUntil("the user") { plugin.userPosition != null }
        // Exactly one rendered feature of the location layer at the user's screen point shows that
        // the user is drawn.
        assertEquals(1, map.queryRenderedFeatures(map.projection.toScreenLocation(upstairs), "mapbox-location-layer").size)
        assertEquals(camera, map.cameraPosition.target)
        // Without following, the map's floor stays at 0 even though the user is on floor 1.
        assertEquals(0.0, plugin.floor!!, 0.0)

        // Following: the camera goes to the user and the map to the user's floor.
        plugin.setFollowUserMode(1)
        waitUntil("floor 1") { plugin.floor == 1.0 }
        assertEquals(upstairs, map.cameraPosition.target)
        val next = LatLng(19.4322, -99.1338)
        provider.dispatchIndoorLocationChange(IndoorLocation("test", next.latitude, next.longitude, 0.0, 2))
        waitUntil("floor 0") { plugin.floor == 0.0 }
        assertEquals(next, map.cameraPosition.target)

        // Following with the heading as well.
        plugin.setFollowUserMode(2)
        provider.dispatchIndoorLocationChange(IndoorLocation("test", upstairs.latitude, upstairs.longitude, 1.0, 3))
        waitUntil("floor 1 again") { plugin.floor == 1.0 }
        assertEquals(upstairs, map.cameraPosition.target)
        // The listener was added before any mode change, so it records only the two switches, in
        // order.
        assertEquals(listOf(1, 2), modes)
    }

    @Test
    fun followingKeepsACloserZoomAndGoesOnAfterAPause() {
        val (plugin, map, provider) = venueWithLocation()
        plugin.setFollowUserMode(1)
        // The zoom is changed after following starts, and the last assertion expects recentering
        // to keep 19.5 rather than reset it.
        map.moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.Builder().zoom(19.5).build()))

        // The map component pauses and resumes the plugin with its screen.
        plugin.onPause()
        plugin.onResume()
        val user = LatLng(19.4322, -99.1338)
        provider.dispatchIndoorLocationChange(IndoorLocation("test", user.latitude, user.longitude, 0.0, 1))
        // The camera reaching the user shows that following went on after the pause and resume.
        waitUntil("the camera on the user") { map.cameraPosition.target == user }
        assertEquals(19.5, map.cameraPosition.zoom, 0.0)
    }
}
