/*
 * Checks the venue map end to end under Robolectric: entering the venue, drawing only the current
 * floor's places and layers, floor buttons, and taps that become place or map clicks. It also
 * covers venue lookups, parcelling of API objects, failing icon fetches, and a floor plan that
 * ends fully opaque after a second update arrives during its fade. Places, layers and their
 * removal arrive asynchronously, so tests poll the place source and the style layers with
 * waitUntil. MapHostActivityViews collects text views so tests can find the floor buttons and the
 * information button by their text.
 */
package io.pellatro.mapwizeformapbox

import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import android.widget.TextView
import co.brarodex.copaprose.BackendServer
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.style.layers.RasterLayer
import io.pellatro.mapwizeformapbox.MapTests.answer
import io.pellatro.mapwizeformapbox.MapTests.featureIds
import io.pellatro.mapwizeformapbox.MapTests.openVenue
import io.pellatro.mapwizeformapbox.MapTests.tap
import io.pellatro.mapwizeformapbox.MapTests.waitUntil
import io.pellatro.mapwizeformapbox.api.Api
import io.pellatro.mapwizeformapbox.api.IconImage
import io.pellatro.mapwizeformapbox.api.Place
import io.pellatro.mapwizeformapbox.api.PlaceList
import io.pellatro.mapwizeformapbox.api.Style
import io.pellatro.mapwizeformapbox.api.Venue
import io.pellatro.mapwizeformapbox.map.ClickEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

/** J40 show the venue, J41 change floor, J42 tap a place (library half). */
@RunWith(RobolectricTestRunner::class)
class VenueMapTest {

    /**
     * One restart per class is enough because no test here stops the server.
     */
    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() = BackendServer.restart()
    }

    @Test
    fun entersTheVenueInViewAndDrawsItsGroundFloor() {
        val host = openVenue()
        val plugin = host.plugin!!
        assertEquals("venue-expo", plugin.venue!!.id)
        assertEquals(0.0, plugin.floor!!, 0.0)
        // Places of every page of the server's paged list, on the ground floor only.
        waitUntil("the places") { featureIds(host, "place-symbol-source").isNotEmpty() }
        // Floor-1 places such as place-stand-3 are absent; they appear only after a floor change.
        assertEquals(setOf("place-stand-1", "place-banos-0", "place-stand-2", "place-entrada", "conector-elevador-0"),
                featureIds(host, "place-symbol-source"))
        val style = host.map!!.style
        // Raster plan and fill layers are named per floor, and only the floor-0 ones exist while
        // floor 0 is shown.
        assertNotNull(style.getLayer("pellatro-raster-layer-plano-0"))
        assertNotNull(style.getLayer("pellatro-fill-layer-planta-0"))
        assertNull(style.getLayer("pellatro-fill-layer-planta-1"))
        // Collects the texts of all text views under each child of the plugin's UI layout, in
        // child order.
        val floorButtons = (0 until plugin.uiLayout.childCount).flatMap { i ->
            (MapHostActivityViews.textViews(plugin.uiLayout.getChildAt(i))).map { it.text.toString() }
        }
        // The buttons are expected top floor first, 1 above 0.
        assertEquals(listOf("1", "0"), floorButtons)
    }

    @Test
    fun aFloorButtonShowsThatFloor() {
        val host = openVenue()
        val plugin = host.plugin!!
        val floors = mutableListOf<Double?>()
        plugin.addOnFloorChangeListener { floors.add(it) }
        // Floor buttons are found because a Button is a TextView; the first one with text 1 is
        // clicked.
        MapHostActivityViews.textViews(plugin.uiLayout).first { it.text == "1" }.performClick()
        waitUntil("floor 1") { featureIds(host, "place-symbol-source").contains("place-stand-3") }
        // Exactly one change is reported, to 1.0, since the listener was added after the venue was
        // entered.
        assertEquals(listOf<Double?>(1.0), floors)
        assertEquals(setOf("place-stand-3", "place-stand-4", "place-auditorio", "place-prensa", "conector-elevador-1"),
                featureIds(host, "place-symbol-source"))
        // The old floor's layers can outlive the switch, so their removal is waited for
        // separately.
        waitUntil("the ground floor layers to go") { host.map!!.style.getLayer("pellatro-raster-layer-plano-0") == null }
        assertNotNull(host.map!!.style.getLayer("pellatro-fill-layer-planta-1"))
        assertNull(host.map!!.style.getLayer("pellatro-fill-layer-planta-0"))
    }

    @Test
    fun aTappedPlaceReachesTheClickListenersAndTheInformationButton() {
        val host = openVenue()
        val events = mutableListOf<ClickEvent>()
        host.plugin!!.addOnClickListener { events.add(it) }
        waitUntil("the places") { featureIds(host, "place-symbol-source").isNotEmpty() }
        // A point the test expects to lie on place-stand-1's symbol; tap idles the looper, so the
        // event is in the list when it returns.
        tap(host, LatLng(19.43245, -99.13375))
        assertEquals(ClickEvent.PLACE_CLICK, events.single().eventType)
        assertEquals("place-stand-1", events.single().place!!.id)
        val button = MapHostActivityViews.textViews(host.window.decorView).first { it.text == "Información" }
        button.performClick()
        // The place passed to the activity is expected to carry a data bundle whose id is 1.
        assertEquals(1, host.informationClicks.single()!!.data!!.getInt("id"))
    }

    @Test
    fun aPlaceThatIsNotClickableIsNoPlaceClick() {
        val host = openVenue()
        val events = mutableListOf<ClickEvent>()
        host.plugin!!.addOnClickListener { events.add(it) }
        waitUntil("the places") { featureIds(host, "place-symbol-source").isNotEmpty() }
        // A point expected to be on a place that is not clickable, so the tap counts as a map
        // click.
        tap(host, LatLng(19.432025, -99.1335))
        assertEquals(ClickEvent.MAP_CLICK, events.single().eventType)
        assertNull(events.single().place)
        // The information button may exist, but it must not be visible.
        assertTrue(MapHostActivityViews.textViews(host.window.decorView).none { it.text == "Información" && it.isShown })
    }

    @Test
    fun venuesAreLookedUpByAnyNameOrWithoutFilter() {
        // Quotes in the name must reach the server intact, and an unknown name fails with the
        // server's message.
        assertEquals("Object not found", answer<Venue> { Api.getVenueWithName("Sala \"Norte\"", it) }.error!!.message)
        // A null filter is expected to list all venues, the expo venue among them.
        assertTrue(answer<List<Venue>> { Api.getVenues(null, it) }.result!!.any { it.id == "venue-expo" })
    }

    /**
     * Round-trips a value through a Parcel. It writes, rewinds to position 0 so the creator reads
     * from the start, and recycles the parcel once the copy exists.
     */
    private fun <T : Parcelable> parcelled(value: T, creator: Parcelable.Creator<T>): T {
        val parcel = Parcel.obtain()
        value.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        return creator.createFromParcel(parcel).also { parcel.recycle() }
    }

    @Test
    fun theVenueAPlaceAndAPlaceListSurviveAParcel() {
        val venue = parcelled(openVenue().plugin!!.venue!!, Venue.CREATOR)
        assertNotNull(venue.iconImage)
        val place = answer<Place> { Api.getPlace("place-stand-1", it) }.result!!
        place.setCustomStyle(Style.Builder().setFillColor("#00ff00").build())
        val copy = parcelled(place, Place.CREATOR)
        assertNotNull(copy.iconImage)
        // The custom fill color survives the parcel, and currentStyle still holds the 0.6 fill
        // opacity that the custom style did not set.
        assertEquals("#00ff00", copy.currentStyle.fillColor)
        assertEquals(0.6, copy.currentStyle.fillOpacity!!, 0.0)
        val list = parcelled(answer<PlaceList> { Api.getPlaceList("lista-stands", it) }.result!!, PlaceList.CREATOR)
        assertEquals("venue-expo", list.venueId)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun anIconThatIsNoImageOrCannotBeFetchedIsAFailure() {
        // The venue's icon address carries no api key, so the server answers its 401 page.
        val venue = answer<Venue> { Api.getVenue("venue-expo", it) }.result!!
        // NATIVE graphics mode lets bitmap decoding actually run, so a body that is no image
        // fails. A host that cannot be reached must also end in onFailure.
        assertNotNull(answer<IconImage> { Api.getImage(venue.icon, it) }.error)
        // The reserved .invalid domain never resolves.
        assertNotNull(answer<IconImage> { Api.getImage("http://sin-servidor.invalid/venue.png", it) }.error)
    }

    @Test
    fun anUpdateDuringTheFadeStillShowsTheFloorPlanInFull() {
        val host = openVenue()
        // Going to floor 1 and waiting for the ground-floor plan to be removed makes the next
        // update add it back.
        host.plugin!!.setFloor(1.0)
        waitUntil("the plan to go") { host.map!!.style.getLayer("pellatro-raster-layer-plano-0") == null }
        // Back on the ground floor, a second update comes while its plan is still fading in.
        host.plugin!!.setFloor(0.0)
        host.plugin!!.setFloor(0.0)
        waitUntil("the plan") { host.map!!.style.getLayer("pellatro-raster-layer-plano-0") != null }
        // One second of looper time lets the fade run to its end before the opacity is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val plan = host.map!!.style.getLayer("pellatro-raster-layer-plano-0") as RasterLayer
        // The plan must end at full opacity even though the second update came mid-fade.
        assertEquals(1f, plan.getProperty("raster-opacity").value)
    }
}

object MapHostActivityViews {
    /**
     * Depth-first in child order; Button, EditText and other TextView subclasses count as text
     * views.
     */
    fun textViews(view: android.view.View): List<TextView> = when (view) {
        is TextView -> listOf(view)
        is android.view.ViewGroup -> (0 until view.childCount).flatMap { textViews(view.getChildAt(it)) }
        else -> emptyList()
    }
}
