/*
 * Checks offline venue data. Before each test the server is restarted, the venue is opened and its
 * default universe is downloaded through OfflineManager; after each test the download is removed
 * and the server restarted. With the server stopped, the tests expect the venue, its places and
 * its raster tiles to load from local files, and directions and search to be answered locally. A
 * server failure is expected to be passed on only when no local answer exists. One test stands up
 * its own slow socket server to show that a late failure does not overwrite an earlier local
 * answer.
 */
package io.pellatro.mapwizeformapbox

import co.brarodex.copaprose.BackendServer
import com.mapbox.mapboxsdk.style.sources.RasterSource
import io.pellatro.mapwizeformapbox.MapTests.answer
import io.pellatro.mapwizeformapbox.MapTests.featureIds
import io.pellatro.mapwizeformapbox.MapTests.openVenue
import io.pellatro.mapwizeformapbox.MapTests.waitUntil
import io.pellatro.mapwizeformapbox.api.Api
import io.pellatro.mapwizeformapbox.api.Direction
import io.pellatro.mapwizeformapbox.api.OfflineManager
import io.pellatro.mapwizeformapbox.api.PellatroObject
import io.pellatro.mapwizeformapbox.api.Place
import io.pellatro.mapwizeformapbox.api.SearchParams
import io.pellatro.mapwizeformapbox.api.Venue
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * J45 download a venue for offline use and read it back locally; with it, J43's directions from
 * the local graph and J44's local search, which answer when the server does not.
 */
@RunWith(RobolectricTestRunner::class)
class OfflineTest {

    private lateinit var offline: OfflineManager
    private lateinit var venue: Venue

    @Before
    fun downloadTheVenue() {
        // Restarting per test, not per class, undoes the stop that most tests here make.
        BackendServer.restart()
        val host = openVenue()
        venue = host.plugin!!.venue!!
        offline = OfflineManager(host, host.map!!)
        // The listener records "done" or the exception's text, so a failed download shows its
        // cause in the assertEquals message.
        var outcome: String? = null
        offline.downloadData(venue, venue.defaultUniverse, object : OfflineManager.DownloadTaskListener {
            override fun onSuccess() { outcome = "done" }
            override fun onProgress(progress: Int) {}
            override fun onFailure(exception: Exception) { outcome = exception.toString() }
        })
        waitUntil("the download") { outcome != null }
        assertEquals("done", outcome)
    }

    @After
    fun removeTheDownload() {
        // Runs after every test, including one that already removed the data itself, and restarts
        // the server for whatever runs next.
        offline.removeData(venue, venue.defaultUniverse)
        BackendServer.restart()
    }

    private fun place(id: String): Place = answer<Place> { Api.getPlace(id, it) }.result!!

    @Test
    fun aDownloadedVenueIsShownFromLocalData() {
        assertTrue(offline.isVenueUniverseOffline(venue, venue.defaultUniverse))
        // From here on, only the downloaded data can supply the venue.
        BackendServer.stop()
        val host = openVenue()
        assertEquals("venue-expo", host.plugin!!.venue!!.id)
        waitUntil("the places") { featureIds(host, "place-symbol-source").isNotEmpty() }
        assertEquals(setOf("place-stand-1", "place-banos-0", "place-stand-2", "place-entrada", "conector-elevador-0"),
                featureIds(host, "place-symbol-source"))
        val tiles = host.map!!.style.getSourceAs<RasterSource>("pellatro-source-layer-plano-0").tileSet.tiles[0]
        // The first tile URL of the ground-floor plan source is expected to point at local files.
        assertTrue(tiles, tiles.startsWith("file://"))
        val folder = tiles.removePrefix("file://").substringBefore("{z}")
        assertTrue(File(folder).walk().any { it.name.endsWith(".png") })
    }

    @Test
    fun theLocalGraphRoutesWhenTheServerIsGone() {
        // Both places are fetched while the server is still up; only the direction request runs
        // without it.
        val from = place("place-stand-1")
        val to = place("place-stand-3")
        BackendServer.stop()
        val direction = answer<Direction> { Api.getDirection(from, to, true, it) }
        // The expected route has one leg per floor, 0 then 1, and the first leg ends at an
        // elevator.
        assertEquals(listOf(0.0, 1.0), direction.result!!.routes.map { it.floor })
        assertEquals("ELEVATOR", direction.result!!.routes[0].connectorTypeTo)
    }

    @Test
    fun withoutALocalRouteTheServerFailureIsPassedOn() {
        val from = place("place-stand-1")
        // With the download gone and the server stopped nothing can answer, so the callback must
        // get only an error.
        offline.removeData(venue, venue.defaultUniverse)
        BackendServer.stop()
        val direction = answer<Direction> { Api.getDirection(from, from, false, it) }
        assertTrue(direction.result == null && direction.error != null)
    }

    @Test
    fun aServerFailureAfterTheLocalAnswerIsNotPassedOn() {
        BackendServer.stop()
        ServerSocket(80, 50, InetAddress.getByName("127.0.0.1")).use { slow ->
            // A server that answers an error a second late, after the local place was given.
            val failed = CountDownLatch(1)
            thread {
                runCatching {
                    // Each connection reads the request, waits a second, answers 503 and counts
                    // down the latch. The loop ends when closing the socket makes accept throw,
                    // which runCatching absorbs.
                    while (true) slow.accept().use {
                        it.getInputStream().read(ByteArray(4096))
                        Thread.sleep(1000)
                        it.getOutputStream().write("HTTP/1.1 503 Unavailable\r\nContent-Length: 0\r\n\r\n".toByteArray())
                        failed.countDown()
                    }
                }
            }
            val answer = answer<Place> { Api.getPlace("place-stand-1", it) }
            // Waits until the 503 has been sent, then allows a late failure 500 ms more to reach
            // the Answer.
            assertTrue(failed.await(5, TimeUnit.SECONDS))
            Thread.sleep(500)
            // answer returned on the first callback, the local place; a later onFailure would have
            // set error.
            assertTrue(answer.result != null && answer.error == null)
        }
    }

    @Test
    fun localSearchAnswersWhenTheServerIsGone() {
        BackendServer.stop()
        // The same query runs scoped to the venue and then to the organization, and each is
        // expected to find only place-banos-0 from local data.
        val params = SearchParams.Builder().setQuery("sanitarios").setVenueId("venue-expo").setObjectClass(arrayOf("place")).build()
        val hits = answer<List<PellatroObject>> { Api.search(params, it) }.result!!
        assertEquals(listOf("place-banos-0"), hits.map { it.id })
        val ofOrganization = SearchParams.Builder().setQuery("sanitarios").setOrganizationId("org-brarodex").setObjectClass(arrayOf("place")).build()
        assertEquals(listOf("place-banos-0"), answer<List<PellatroObject>> { Api.search(ofOrganization, it) }.result!!.map { it.id })
    }
}
