/*
 * Checks server search over places and place lists, by name and by alias, with each query scoped
 * to the expo venue. It also checks that once the server is stopped, with nothing downloaded, the
 * search reports an error.
 */
package io.pellatro.mapwizeformapbox

import co.brarodex.copaprose.BackendServer
import io.pellatro.mapwizeformapbox.MapTests.answer
import io.pellatro.mapwizeformapbox.api.Api
import io.pellatro.mapwizeformapbox.api.PellatroObject
import io.pellatro.mapwizeformapbox.api.SearchParams
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J44 search places on the server, by name and by alias. */
@RunWith(RobolectricTestRunner::class)
class SearchTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() = BackendServer.restart()
    }

    /**
     * Each call blocks until the search callback has run and returns the Answer holding either the
     * result or the error.
     */
    private fun search(query: String) = answer<List<PellatroObject>> {
        Api.search(SearchParams.Builder().setQuery(query).setVenueId("venue-expo").setObjectClass(arrayOf("place", "placeList")).build(), it)
    }

    @Test
    fun placesAreFoundByNameAndAlias() {
        // Each query is expected to match exactly one object, so the order of results is not
        // exercised.
        assertEquals(listOf("place-stand-1"), search("cafe").result!!.map { it.id })
        assertEquals(listOf("place-auditorio"), search("conferencias").result!!.map { it.id })
        assertEquals(listOf("lista-stands"), search("stands").result!!.map { it.id })
        // Nothing is stored here, so without the server the search fails instead of finding nothing.
        BackendServer.stop()
        assertNotNull(search("cafe").error)
    }
}
