/*
 * Tests RestBridge, the HTTP layer, and how AppSession reports its failures, against a local
 * backend restarted once for the class. The get helper runs a GET on a new thread, joins it, and
 * returns the response body. One test checks that an unknown path answers "404" and that a missing
 * event reaches the handler as an error with no data. Another uploads a photo and reads it back by
 * the returned URL. The last checks that a direct post call sends its own URL and parameters
 * instead of those passed to setup.
 */
package co.brarodex.copaprose.Services

import android.content.Context
import co.brarodex.copaprose.AppConfigurator
import co.brarodex.copaprose.BackendServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class RestBridgeTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun startBackend() = BackendServer.restart()
    }

    private val context: Context = RuntimeEnvironment.getApplication()

    private fun get(url: String): String {
        var body = ""
        // The worker thread writes body, and join makes that write visible to the calling thread
        // before it is returned.
        val request = Thread { body = RestBridge().setup(Bridge.RequestMethod.GET, url, Bridge.PayloadType.JSONBody, null, null).invoke() }
        request.start()
        request.join()
        return body
    }

    @Test
    fun aPathNotFoundAnswers404AndReachesTheHandlerAsAnError() {
        // For an unknown path, the bridge returns the status code as the body text rather than
        // throwing.
        assertEquals("404", get(AppConfigurator.URLServices + "1/no-such-module/"))

        // An event that does not exist: AppSession reports the failure and keeps nothing.
        context.getSharedPreferences(AppConfigurator.key_event, Context.MODE_PRIVATE).edit()
                .putString(AppConfigurator.key_event, "99").commit()
        // Memory is cleared so the getter has to ask the backend about event 99, which does not
        // exist.
        AppSession.instance.eventInfo = null
        val answer = waitFor { AppSession.instance.getEventInfo(context, true, it) }
        // Nothing is kept or returned on this failure; only the error text reaches the handler.
        assertEquals(null, answer.data)
        assertEquals("Servicio no encontrado", answer.error)
    }

    @Test
    fun anUploadedPhotoIsServedBackByItsUrl() {
        // The upload needs a logged-in user, so a second seeded user logs in first.
        logIn(context, "bruno@brarodex.co", "congreso2025")
        // The content is plain text rather than an image; comparing text is enough to show the
        // bytes come back unchanged.
        val photo = File(context.cacheDir, "perfil.jpg").apply { writeText("foto de perfil de Bruno") }

        val answer = waitForService { AppSession.instance.service.uploadProfilePhoto(photo, context, it) }

        assertEquals("", answer.error)
        // The upload answer is a JSON object whose url field points at the stored file.
        val url = JSONObject(answer.data as String).getString("url")
        assertEquals("foto de perfil de Bruno", get(url))
    }

    /** post called on its own sends the parameters it is given, not those of an earlier setup. */
    @Test
    fun aDirectPostSendsTheParametersItIsGiven() {
        var body = ""
        val request = Thread {
            // setup is given an empty URL and null parameters, so the status read below can only
            // come from the URL and map passed to post.
            body = RestBridge().setup(Bridge.RequestMethod.POST, "", Bridge.PayloadType.JSONBody, null, null)
                    .post(AppConfigurator.URLServices + "1/users/check-email/", null, hashMapOf<String, Any>("email" to "carla@brarodex.co"))
        }
        request.start()
        request.join()
        assertEquals(2, JSONObject(body).getInt("status"))
    }
}
