/*
 * Checks the order in which AppSession's getters look for data, and what they keep, against a
 * local backend under Robolectric. Before each test, the shared singleton session has its
 * in-memory lists cleared, and the same user logs in again. Each getter call goes through waitFor,
 * which idles the main looper until the handler answers. With forceApiCall false, the lookup order
 * is memory, then default shared preferences, then the network. A forced call stores its answer. A
 * failing call still hands back the cached value. Post pages are merged. An unreadable cached
 * event info is fetched again.
 */
package co.brarodex.copaprose.Services

import android.content.Context
import android.preference.PreferenceManager
import co.brarodex.copaprose.BackendServer
import co.brarodex.copaprose.Models.EventInfo
import co.brarodex.copaprose.Models.SocialPostModel
import co.brarodex.copaprose.Models.SpeakerModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppSessionTest {

    companion object {
        /**
         * Runs once for the whole class, so backend changes made by one test, such as a logout or
         * a block, stay in place for the tests after it.
         */
        @BeforeClass
        @JvmStatic
        fun startBackend() = BackendServer.restart()
    }

    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * The singleton outlives each test, which is why its cache fields are reset in logInAsAna
     * rather than relying on a fresh instance.
     */
    private val session = AppSession.instance

    @Before
    fun logInAsAna() {
        // With these left set, a getter called with forceApiCall false would return a list from an
        // earlier test and never reach preferences or the network.
        session.speakers = null
        session.stands = null
        session.posts = null
        // A new login each time gives a valid token again, which matters because one test logs
        // out.
        logIn(context, "ana@brarodex.co", "congreso2025")
    }

    /**
     * Casts the handler's data to a list of SpeakerModel and fails the test if it is anything
     * else.
     */
    private fun names(data: Any?) = (data as List<*>).map { (it as SpeakerModel).name }

    @Test
    fun withoutForceApiCallMemoryComesFirstThenPreferencesThenNetwork() {
        // Memory is empty here, so the answer comes from the backend's three seeded speakers.
        val fromNetwork = waitFor { session.getSpeakers(context, false, it) }
        assertEquals(listOf("Laura", "Marco", "Sofía"), names(fromNetwork.data))

        val inMemory = arrayListOf(SpeakerModel().apply { name = "En memoria" })
        session.speakers = inMemory
        // assertSame shows that the exact list object in memory is handed back, with no copy and
        // no network call.
        assertSame(inMemory, waitFor { session.getSpeakers(context, false, it) }.data)

        session.speakers = null
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(session.constants.KEY_SPEAKERS, """[{"id":9,"name":"En preferencias"}]""").commit()
        // Memory is cleared, so the JSON stored under KEY_SPEAKERS is parsed; the single name
        // proves that preferences win over the network.
        assertEquals(listOf("En preferencias"), names(waitFor { session.getSpeakers(context, false, it) }.data))
    }

    @Test
    fun forceApiCallSkipsMemoryAndPreferencesAndStoresTheAnswer() {
        session.speakers = arrayListOf(SpeakerModel().apply { name = "En memoria" })
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(session.constants.KEY_SPEAKERS, """[{"id":9,"name":"En preferencias"}]""").commit()

        // With forceApiCall true, the test expects both the memory list and the stored JSON to be
        // ignored.
        val answer = waitFor { session.getSpeakers(context, true, it) }

        assertEquals(listOf("Laura", "Marco", "Sofía"), names(answer.data))
        val stored = PreferenceManager.getDefaultSharedPreferences(context).getString(session.constants.KEY_SPEAKERS, null)!!
        // The network answer replaces the stored JSON, so the old preferences entry is gone.
        assertTrue(stored.contains("Laura") && !stored.contains("En preferencias"))
    }

    @Test
    fun aServerErrorReachesTheHandlerWithTheCachedValue() {
        // A forced call fills memory with the backend's four stands.
        val stands = waitFor { session.getStands(context, true, it) }.data
        assertEquals(4, (stands as List<*>).size)

        // After logout the token no longer opens anything.
        assertEquals("", waitForService { session.service.logout(context, it) }.error)
        // The token is now rejected, so this forced call fails.
        val answer = waitFor { session.getStands(context, true, it) }

        // On failure, the handler still gets the very list held in memory, together with the error
        // text.
        assertSame(stands, answer.data)
        assertEquals("Tu sesión terminó, inicia sesión de nuevo", answer.error)
    }

    @Test
    fun laterPagesAreAppendedPageOneStartsOverAndHiddenPostsAreDropped() {
        // Page size 10, newest first: page 2 holds posts 3, 2 and 1, and post 3 is inactive.
        fun postIds(page: Int) = (waitFor { session.getPosts(page, context, false, it) }.data as List<*>)
                .map { (it as SocialPostModel).id }

        // Page 1 holds the ten newest ids, 13 down to 4.
        assertEquals((13 downTo 4).toList(), postIds(1))
        // Page 2 is appended to page 1, and inactive post 3 is dropped, giving twelve ids.
        assertEquals((13 downTo 4).toList() + listOf(2, 1), postIds(2))
        // Asking for page 1 again replaces the merged list instead of appending to it.
        assertEquals((13 downTo 4).toList(), postIds(1))

        // Diego (user 4) wrote posts 11 and 7; once Ana blocks him they come back blocked.
        assertEquals("", waitForService { session.service.blockUser("4", context, it) }.error)
        // After the block, page 1 lacks the two posts by user 4, leaving eight ids.
        assertEquals((13 downTo 4).toList() - listOf(11, 7), postIds(1))
    }

    @Test
    fun cachedEventInfoThatCannotBeReadIsFetchedAgain() {
        session.eventInfo = null
        // The stored JSON is cut short, so it cannot be parsed.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(session.constants.KEY_EVENT_INFO, "{\"id\":").commit()

        val answer = waitFor { session.getEventInfo(context, false, it) }

        // The getter falls back to the network instead of failing on the corrupt cache.
        assertEquals("Congreso Brarodex", (answer.data as EventInfo).name)
    }
}
