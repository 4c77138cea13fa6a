/*
 * Checks plugin markers against the backend: markers on places, on a place list and on a plain
 * position, and which of them the map draws on each floor. The tests expect a marker's
 * mapboxMarker to be null while its floor is not shown. A position with a null floor is expected
 * to be drawn on every floor. setPlaceStyle is checked by waiting for the style to hold an image
 * under the icon's URL.
 */
package io.pellatro.mapwizeformapbox

import co.brarodex.copaprose.BackendServer
import io.pellatro.mapwizeformapbox.MapTests.answer
import io.pellatro.mapwizeformapbox.MapTests.openVenue
import io.pellatro.mapwizeformapbox.MapTests.waitUntil
import io.pellatro.mapwizeformapbox.api.Api
import io.pellatro.mapwizeformapbox.api.LatLngFloor
import io.pellatro.mapwizeformapbox.api.Place
import io.pellatro.mapwizeformapbox.api.PlaceList
import io.pellatro.mapwizeformapbox.api.Style
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J48 markers on a place, a place list and a position, each shown only on its floor. */
@RunWith(RobolectricTestRunner::class)
class MarkersTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() = BackendServer.restart()
    }

    @Test
    fun markersShowOnlyOnTheirFloor() {
        val host = openVenue()
        val plugin = host.plugin!!
        val map = host.map!!
        val cafe = answer<Place> { Api.getPlace("place-stand-1", it) }.result!!
        val books = answer<Place> { Api.getPlace("place-stand-3", it) }.result!!
        val onCafe = plugin.addMarker(cafe)
        val onBooks = plugin.addMarker(books)
        val everywhere = plugin.addMarker(LatLngFloor(19.4323, -99.1335, null))
        // place-stand-3 is on floor 1, so while the map shows floor 0 it has no map marker.
        assertNull(onBooks.mapboxMarker)
        assertEquals(setOf(cafe.marker, everywhere.mapboxMarker!!.position), map.markers.map { it.position }.toSet())

        // On floor 1 the map is expected to drop the cafe's marker and draw the books marker and
        // the floorless one, two in all.
        plugin.setFloor(1.0)
        waitUntil("floor 1") { onBooks.mapboxMarker != null }
        assertNull(onCafe.mapboxMarker)
        assertEquals(2, map.markers.size)

        plugin.removeMarkers()
        val stands = answer<PlaceList> { Api.getPlaceList("lista-stands", it) }.result!!
        val onStands = plugin.addMarkers(stands)
        // The list's four places give four markers, whatever floor each is on.
        assertEquals(listOf("place-stand-1", "place-stand-2", "place-stand-3", "place-stand-4").size, onStands.size)
        // Still on floor 1, only the list's two places on that floor are drawn.
        assertEquals(2, map.markers.size)
        // The third marker is expected to be one of the two drawn, so removing it leaves one.
        plugin.removeMarker(onStands[2])
        assertEquals(1, map.markers.size)
    }

    @Test
    fun aPlaceStyleBringsItsOwnMarkerIcon() {
        val host = openVenue()
        val cafe = answer<Place> { Api.getPlace("place-stand-1", it) }.result!!
        val icon = "http://127.0.0.1/media/stand-2.png"
        host.plugin!!.setPlaceStyle(cafe, Style.Builder().setMarkerUrl(icon).build())
        // The image is looked up by its URL, which the test expects to serve as its name in the
        // style.
        waitUntil("the style's icon") { host.map!!.style.getImage(icon) != null }
    }
}
