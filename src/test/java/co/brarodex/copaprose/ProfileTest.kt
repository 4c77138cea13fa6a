/*
 * Robolectric tests that drive a logged-in user's profile screen against a local backend
 * replacement and check each result in two places: the app's session in AppSession.instance, and
 * the server's own answer fetched over OkHttp as another client. A photo flow runs in a fixed
 * order: tap the profile image, choose an item in the chooser dialog, grant each permission in the
 * order the app asks, then deliver the camera or gallery result. The upload only counts once the
 * session's image path points at the server's uploads. The server is restarted once per class, so
 * data one test changes is still there for the next.
 */
package co.brarodex.copaprose

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.MediaStore
import android.widget.EditText
import co.brarodex.copaprose.Activities.MainActivity
import co.brarodex.copaprose.AppFlow.waitUntil
import co.brarodex.copaprose.Fragments.ProfileFragment
import co.brarodex.copaprose.Services.AppSession
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

/** J33 the profile and its photo from the camera or the gallery, J34 the chat visibility switch. */
@RunWith(RobolectricTestRunner::class)
class ProfileTest {

    companion object {
        /**
         * Runs once before all tests of the class, not before each, so the chat switch test turns
         * the switch back on before it ends.
         */
        @BeforeClass
        @JvmStatic
        fun startServer() = BackendServer.restart()

        /**
         * One client serves every helper call; each response is closed by the use block that reads
         * it.
         */
        private val http = OkHttpClient()

        /** A call to the backend replacement as another client; the answer's body. */
        fun server(method: String, path: String, token: String? = null, json: String? = null): String {
            // The path is appended to the loopback host with no port, so it must begin with a
            // slash. A POST needs a non-null json, even "{}" as in the logout call, because OkHttp
            // rejects a POST built without a body.
            val request = Request.Builder().url("http://127.0.0.1$path")
                    .method(method, json?.let { RequestBody.create(MediaType.parse("application/json"), it) })
            // Sent only when a token is given, in the form "Token <value>".
            token?.let { request.header("Authorization", "Token $it") }
            // The status is not checked: an error answer's body comes back like a success, and a
            // caller learns of the failure only when a JSON field it reads is missing.
            return http.newCall(request.build()).execute().use { it.body()!!.bytes().toString(Charsets.UTF_8) }
        }

        /**
         * Raw bytes of an absolute URL, so an upload can be compared byte for byte with what the
         * app was handed.
         */
        fun bytesOf(url: String): ByteArray = http.newCall(Request.Builder().url(url).build()).execute().use { it.body()!!.bytes() }

        /** A real picture, as a camera or gallery app gives it. */
        fun photo(): ByteArray {
            val image = BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB)
            // The left half is one colour and the right half another, so the picture is not a
            // single flat colour.
            for (x in 0 until 640) for (y in 0 until 480) image.setRGB(x, y, if (x < 320) 0x1565C0 else 0xFF8F00)
            // These JPEG bytes are both what the camera or gallery hands the app and what is
            // compared after the upload, so the comparison passes only if the app sends them
            // unchanged.
            return ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
        }
    }

    /**
     * Waits for the image view to be shown so that the clicks that follow land on a laid-out
     * screen.
     */
    private fun openProfile(main: MainActivity): ProfileFragment {
        val profile = ModuleScreens.open(main, R.id.mi_profile, ProfileFragment::class.java)
        waitUntil("the profile") { profile.ivProfile!!.isShown }
        return profile
    }

    /**
     * Needs the fragment's view to exist, which openProfile ensures.
     */
    private fun text(profile: ProfileFragment, id: Int) = profile.view!!.findViewById<EditText>(id).text.toString()

    /** The user grants what the app asks for, one permission at a time, as the system dialog does. */
    private fun grantRequests(main: MainActivity, vararg expected: String) {
        // Reads the last request after the previous result has been delivered, so the app must ask
        // for the next permission only in answer to the one before. Listing the permissions in
        // another order fails the assertion.
        for (permission in expected) {
            val request = shadowOf(main).lastRequestedPermission
            assertEquals(listOf(permission), request.requestedPermissions.toList())
            // The grant makes the permission check pass; the result call then plays the system's
            // reply with the app's own request code.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission)
            main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        }
    }

    private fun uploadedImage(main: MainActivity): String {
        // The path contains the uploads segment only after the server has answered with the stored
        // file.
        waitUntil("the upload") { AppSession.instance.userModel!!.image!!.contains("/uploads/") }
        return AppSession.instance.userModel!!.image!!
    }

    @Test
    fun showsTheUserAndUploadsAPhotoFromTheCamera() {
        // With no arguments, AppFlow.logIn signs in the user whose fields are checked next.
        val main = AppFlow.logIn()
        val profile = openProfile(main)
        assertEquals("ana@brarodex.co", text(profile, R.id.et_email))
        assertEquals("Ana", text(profile, R.id.et_name))
        assertEquals("López", text(profile, R.id.et_lastname))

        // The device's camera app
        shadowOf(main.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.example.camera"; name = "Camera" } })
        // The click opens a chooser dialog; item 0 is the camera.
        profile.ivProfile!!.performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        grantRequests(main, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)

        // The app names, in EXTRA_OUTPUT, a file from its own FileProvider, and the test plays the
        // camera by writing the photo there.
        val capture = shadowOf(main).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.action)
        val output: Uri = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("co.brarodex.copaprose.fileprovider", output.authority)
        val taken = photo()
        main.contentResolver.openOutputStream(output)!!.use { it.write(taken) }
        // The result carries no data, so the app must read the file it handed to the camera.
        shadowOf(main).receiveResult(capture.intent, Activity.RESULT_OK, null)

        val url = uploadedImage(main)
        assertArrayEquals(taken, bytesOf(url))
        // A fresh login from outside the app returns the same image, which shows the server stored
        // it on the user.
        val login = JSONObject(server("POST", "/api/1/login", json = """{"email":"ana@brarodex.co","password":"congreso2025"}"""))
        assertEquals(url, login.getString("image"))
    }

    /** The user picks a photo in the gallery for the profile; the photo's bytes. */
    private fun pickFromGallery(main: MainActivity, profile: ProfileFragment): ByteArray {
        // Item 1 of the chooser is the gallery.
        profile.ivProfile!!.performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        grantRequests(main, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

        val pick = shadowOf(main).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        // The gallery's content provider answers with the picture's bytes
        val picked = Uri.parse("content://media/external/images/media/42")
        val chosen = photo()
        shadowOf(main.contentResolver).registerInputStream(picked, ByteArrayInputStream(chosen))
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(picked))
        return chosen
    }

    @Test
    fun uploadsAPhotoPickedFromTheGallery() {
        // Another user, so this upload does not depend on the camera test's.
        val main = AppFlow.logIn("bruno@brarodex.co")
        val chosen = pickFromGallery(main, openProfile(main))
        assertArrayEquals(chosen, bytesOf(uploadedImage(main)))
    }

    @Test
    fun theChatSwitchTakesTheUserOutOfTheDirectoryAndBackIn() {
        val main = AppFlow.logIn()
        val profile = openProfile(main)
        val switch = profile.swChatVisibility!!
        assertTrue(switch.isChecked)
        // Another user's token, to see the directory as other attendees see it.
        val brunosToken = JSONObject(server("POST", "/api/1/login", json = """{"email":"bruno@brarodex.co","password":"congreso2025"}""")).getString("token")
        // The visitors list as JSON text; presence is checked by substring on the user's email.
        fun directory() = JSONObject(server("GET", "/api/1/visitors", brunosToken)).getJSONArray("results").toString()

        // The switch flips at once, before the server answers.
        switch.performClick()
        assertFalse(switch.isChecked)
        waitUntil("Ana to leave the directory") { !directory().contains("ana@brarodex.co") }
        // A new photo reloads the profile from the stored user, which keeps the switch's choice.
        val before = AppSession.instance.userModel!!.image
        pickFromGallery(main, profile)
        waitUntil("the upload") { AppSession.instance.userModel!!.image != before }
        assertFalse(switch.isChecked)
        assertFalse(directory().contains("ana@brarodex.co"))
        // Turning it back on also leaves this user visible for later tests in the class.
        switch.performClick()
        waitUntil("Ana to join the directory") { directory().contains("ana@brarodex.co") }
        assertTrue(switch.isChecked)
    }

    @Test
    fun theProfileOpenedAgainAfterGoingBackShowsTheUser() {
        val main = AppFlow.logIn()
        openProfile(main)
        // Reopening after going back makes the fragment fill its fields again from the session.
        main.onBackPressed()
        assertEquals("Ana", text(openProfile(main), R.id.et_name))
    }

    @Test
    fun theChatSwitchRevertsWhenTheServerRefuses() {
        val main = AppFlow.logIn("bruno@brarodex.co")
        val profile = openProfile(main)
        val switch = profile.swChatVisibility!!
        // The session ends elsewhere (a logout from another device)
        server("POST", "/api/1/logout", AppSession.instance.getSessionToken(main), "{}")

        // The tap shows the new state at once; the refused call then turns the switch back.
        switch.performClick()
        assertFalse(switch.isChecked)
        waitUntil("the switch to revert") { switch.isChecked }
        // The server's stored choice is still on, so the refused change never reached it.
        val login = JSONObject(server("POST", "/api/1/login", json = """{"email":"bruno@brarodex.co","password":"congreso2025"}"""))
        assertTrue(login.getBoolean("show_chat"))
    }
}
