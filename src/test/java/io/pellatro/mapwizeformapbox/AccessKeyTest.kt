/*
 * Checks the map plugin's access keys and its refresh against the local backend. A venue stays
 * unknown (404) until its key is granted. Once granted, it can be fetched, centered and entered
 * with its floors and places. Stopping the server then shows what the plugin can still answer
 * without it.
 */
package io.pellatro.mapwizeformapbox

import co.brarodex.copaprose.BackendServer
import io.pellatro.mapwizeformapbox.MapTests.answer
import io.pellatro.mapwizeformapbox.MapTests.openVenue
import io.pellatro.mapwizeformapbox.MapTests.waitUntil
import io.pellatro.mapwizeformapbox.api.Api
import io.pellatro.mapwizeformapbox.api.Place
import io.pellatro.mapwizeformapbox.api.Venue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J47 grant an access key: the venue it opens is loaded and can be entered. */
@RunWith(RobolectricTestRunner::class)
class AccessKeyTest {

    /**
     * The server restarts before every test because these tests stop it.
     */
    @Before
    fun startServer() = BackendServer.restart()

    @Test
    fun anAccessKeyOpensItsVenue() {
        val host = openVenue()
        val plugin = host.plugin!!
        // Before the key is granted, the annex venue is answered with a 404 error.
        assertTrue(answer<Venue> { Api.getVenue("venue-anexo", it) }.error.toString().contains("404"))

        val granted = answer<Boolean> { plugin.grantAccess("llave-anexo", it) }
        assertEquals(true, granted.result)
        val anexo = answer<Venue> { Api.getVenue("venue-anexo", it) }.result!!
        // Centering on the venue loads it, and the wait holds until the plugin has switched to it
        // and its floors are known.
        plugin.centerOnVenue(anexo)
        waitUntil("the annex") { plugin.venue?.id == "venue-anexo" && plugin.floors.isNotEmpty() }
        assertEquals(setOf("place-anexo-sala"), MapTests.featureIds(host, "place-symbol-source"))
        // The annex does not authorize caching, so none of its places was stored on the device.
        BackendServer.stop()
        // With the server down, this place can only come from device storage, so the fetch must
        // fail.
        assertTrue(answer<Place> { Api.getPlace("place-anexo-sala", it) }.error != null)
    }

    @Test
    fun anUnknownAccessKeyFails() {
        val host = openVenue()
        val granted = answer<Boolean> { host.plugin!!.grantAccess("llave-falsa", it) }
        // A key the server does not know fails with a 404 error.
        assertTrue(granted.error.toString().contains("404"))
    }

    @Test
    fun aRefreshThatCannotReachTheServerStillAnswers() {
        val host = openVenue()
        BackendServer.stop()
        var answered = false
        // With the server down, `refresh` must still call its callback rather than never
        // answering.
        host.plugin!!.refresh(false) { answered = true }
        waitUntil("the refresh to answer") { answered }
    }
}
