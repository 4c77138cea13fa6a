/*
 * Drives the social wall screens end to end under Robolectric against a backend restarted from its
 * seed before every test. Each test logs in through AppFlow, opens SocialFragment from the drawer,
 * and acts on list rows, dialogs and activity results. It then checks both what the screen shows
 * and what the server now holds, through serverPost. Replies arrive asynchronously, so every
 * change is awaited with AppFlow.waitUntil before asserting. The tests cover likes, sharing,
 * paging, new posts with or without a gallery or camera photo, comments, blocking, reporting, and
 * how post times are shown.
 */
package co.brarodex.copaprose

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import co.brarodex.copaprose.Activities.MainActivity
import co.brarodex.copaprose.Activities.PostDetailActivity
import co.brarodex.copaprose.Adapters.PostsAdapter
import co.brarodex.copaprose.Fragments.SocialFragment
import co.brarodex.copaprose.Services.APIServices
import co.brarodex.copaprose.Services.Constants
import co.brarodex.copaprose.Services.waitForService
import co.brarodex.copaprose.WallAndChatSteps.pullToRefresh
import co.brarodex.copaprose.WallAndChatSteps.rowAt
import co.brarodex.copaprose.WallAndChatSteps.text
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowInstrumentation
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.URL
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import javax.imageio.ImageIO

/** J24–J27: the social wall, a new post with its photo, comments, blocking and reporting. */
@RunWith(RobolectricTestRunner::class)
class SocialWallTest {

    /**
     * The Robolectric application, used for the clipboard, permissions, the package manager and
     * scratch files.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Set only by openWall, so every test must call openWall before helpers such as openPost that
     * read it.
     */
    private lateinit var main: MainActivity

    /** Each test changes the wall, so each starts from the seed. */
    @Before
    fun freshBackend() {
        // A restart per test undoes likes, new posts, blocks and reports, which keeps the seed ids
        // fixed; a new post therefore always gets id 14.
        BackendServer.restart()
    }

    /** Ana logs in and opens the wall from the drawer; the wall once its first page is shown. */
    private fun openWall(): SocialFragment {
        main = AppFlow.logIn()
        val wall = ModuleScreens.open(main, R.id.mi_social, SocialFragment::class.java)
        // The first page loads asynchronously, so the wall is returned only once its adapter holds
        // rows.
        AppFlow.waitUntil("the posts") { wall.rvPosts!!.adapter != null && wall.rvPosts!!.adapter!!.itemCount > 0 }
        return wall
    }

    /**
     * The list can end in null while the loading row is shown, which is why the ids are nullable.
     */
    private fun shownIds(wall: SocialFragment) = (wall.rvPosts!!.adapter as PostsAdapter).filteredPosts!!.map { it?.id }

    /** The post [id] as the server gives it to Ana now. */
    private fun serverPost(id: Int): JSONObject? {
        // Only page 1 is read, so posts beyond the first page come back as null.
        val answer = waitForService { APIServices().getPosts(1, app, it) }
        val page = JSONArray(answer.data as String)
        return (0 until page.length()).map { page.getJSONObject(it) }.firstOrNull { it.getInt("id") == id }
    }

    private fun click(row: View, id: Int) = row.findViewById<View>(id).performClick()

    /** The post detail the comment button of row [position] opens. */
    private fun openPost(wall: SocialFragment, position: Int): PostDetailActivity {
        // The comment button of a row opens PostDetailActivity for that post.
        click(rowAt(wall.rvPosts!!, position), R.id.btn_comment)
        val detail = AppFlow.next(main, PostDetailActivity::class.java)
        // The detail fills in asynchronously; a non-empty author field marks it as loaded.
        AppFlow.waitUntil("the post") { detail.tvAuthor!!.text.isNotEmpty() }
        return detail
    }

    /** A real picture file, as a camera or the gallery leaves it. */
    private fun writePicture(file: File): File {
        // A solid 64×48 JPEG; its width of 64 is checked again after the upload round trip.
        val bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.rgb(21, 101, 192))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return file
    }

    /** Waits for the wall's refresh after a post, then its first row. */
    private fun newestRow(wall: SocialFragment, message: String): View {
        // Waits until the refreshed list starts with id 14, the first id after the seed's 13.
        AppFlow.waitUntil("the new post") { shownIds(wall).firstOrNull() == 14 }
        val row = rowAt(wall.rvPosts!!, 0)
        assertEquals(message, text(row, R.id.tv_content))
        return row
    }

    @Test
    fun j24_theWallShowsTheNewestPostsALikeCountsAndAPostTextIsShared() {
        val wall = openWall()
        // Row 0 is post 13, the newest seeded post, which starts with no likes.
        val row = rowAt(wall.rvPosts!!, 0)
        assertEquals("Bruno Díaz", text(row, R.id.tv_author))
        assertEquals("Nos vemos en la clausura.", text(row, R.id.tv_content))
        assertEquals("0", text(row, R.id.tv_likes))

        click(row, R.id.btn_like)
        AppFlow.waitUntil("the like") { text(rowAt(wall.rvPosts!!, 0), R.id.tv_likes) == "1" }
        // The like is checked on the server too, not just in the row's counter.
        assertEquals(1, serverPost(13)!!.getInt("likes"))

        click(rowAt(wall.rvPosts!!, 0), R.id.btn_share)
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // A post without a picture is shared as its text on the clipboard, not through a share
        // intent.
        assertEquals("Nos vemos en la clausura.", clipboard.primaryClip!!.getItemAt(0).text.toString())

        // After a like the next page comes as it does without one.
        wall.rvPosts!!.scrollBy(0, 100_000)
        // More than ten ids with no load in progress means page 2 has been merged in.
        AppFlow.waitUntil("the second page") { shownIds(wall).size > 10 && !wall.isLoadingMore }
        assertEquals((13 downTo 4).toList() + listOf(2, 1), shownIds(wall))
    }

    @Test
    fun scrollingToTheEndAddsTheNextPageOnceWithoutTheHiddenPost() {
        val wall = openWall()
        val list = wall.rvPosts!!
        assertEquals((13 downTo 4).toList(), shownIds(wall))

        list.scrollBy(0, 100_000)
        // Twelve ids means the ten from page 1 plus posts 2 and 1.
        AppFlow.waitUntil("the second page") { shownIds(wall).size == 12 && !wall.isLoadingMore }
        // Page 2 holds posts 3, 2 and 1; post 3 was taken down.
        assertEquals((13 downTo 4).toList() + listOf(2, 1), shownIds(wall))

        // Past the last page the loading row comes and goes and the list stays as it was.
        list.scrollBy(0, 100_000)
        // Past the last page, a null placeholder row is appended while the empty page loads.
        AppFlow.waitUntil("the loading row") { shownIds(wall).lastOrNull() == null }
        AppFlow.waitUntil("the empty page") { !wall.isLoadingMore }
        // The placeholder is removed again and nothing is added.
        assertEquals((13 downTo 4).toList() + listOf(2, 1), shownIds(wall))
        // Row 11, the last one, is post 1.
        assertEquals("¡Llegando al congreso!", text(rowAt(list, 11), R.id.tv_content))
    }

    @Test
    fun afterAPostDetailTheWallShowsItsFirstPageAgain() {
        val wall = openWall()
        wall.rvPosts!!.scrollBy(0, 100_000)
        // The list holds twelve ids before the detail opens, so the return to ten below can only
        // come from a reload.
        AppFlow.waitUntil("the second page") { shownIds(wall).size == 12 && !wall.isLoadingMore }
        openPost(wall, 0)
        // The main screen goes under the post's screen and comes back
        ShadowInstrumentation.getInstrumentation().run { callActivityOnPause(main); callActivityOnResume(main) }
        // On resume, the wall reloads page 1 and drops page 2, going back from twelve ids to ten.
        AppFlow.waitUntil("the first page again") { shownIds(wall) == (13 downTo 4).toList() }
    }

    @Test
    fun unlikeAndLikeAgainMoveTheCountWhichTheServerKeepsAndAFailedLikeChangesNothing() {
        val wall = openWall()
        // Post 11 is liked by Ana, Bruno and Carla.
        val likes = { text(rowAt(wall.rvPosts!!, 2), R.id.tv_likes) }
        assertEquals("3", likes())

        // The user already likes post 11, so this first click removes the like.
        click(rowAt(wall.rvPosts!!, 2), R.id.btn_like)
        AppFlow.waitUntil("the unlike") { likes() == "2" }
        assertFalse(serverPost(11)!!.getBoolean("user_like"))

        click(rowAt(wall.rvPosts!!, 2), R.id.btn_like)
        AppFlow.waitUntil("the like") { likes() == "3" }
        assertEquals(3, serverPost(11)!!.getInt("likes"))

        // With the backend stopped, the next like request fails.
        BackendServer.stop()
        // The row is captured before the click so its ll_like view can be watched.
        val row = rowAt(wall.rvPosts!!, 2)
        click(row, R.id.btn_like)
        // Once ll_like is visible again, the count must still read 3, showing that the failed like
        // was not applied.
        AppFlow.waitUntil("the failed like") { row.findViewById<View>(R.id.ll_like).visibility == View.VISIBLE }
        assertEquals("3", likes())
    }

    @Test
    fun aPostWithAnImageIsSharedAsAFileThroughTheFileProvider() {
        val wall = openWall()
        // Post 9 has a picture.
        val image = rowAt(wall.rvPosts!!, 4).findViewById<ImageView>(R.id.iv_post)
        // The picture has to be loaded before sharing, since the share sends it as a file.
        AppFlow.waitUntil("the picture") { image.drawable != null }

        click(rowAt(wall.rvPosts!!, 4), R.id.btn_share)

        val share = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("image/*", share.type)
        val uri = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The stream URI must come from the app's FileProvider authority.
        assertEquals(Constants.instance.FILE_PROVIDER_PATH, uri.authority)
        // Decoding the shared stream with ImageIO proves that the file is a real image.
        val picture = app.contentResolver.openInputStream(uri)!!.use { ImageIO.read(it) }
        assertTrue(picture.width > 0)
    }

    @Test
    fun j25_aPostWithAPhotoFromTheGalleryIsPublishedAndShownWithItsImage() {
        val wall = openWall()
        // Storage permissions are granted up front, so picking from the gallery does not stop at a
        // permission request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        shadowOf(main).clickMenuItem(R.id.action_create)
        val popup = ShadowDialog.getLatestDialog()

        popup.findViewById<Button>(R.id.btn_send).performClick()
        // Sending with empty text is refused with a toast, and nothing is posted.
        assertEquals("Escribe el contenido de tu publicación", ShadowToast.getTextOfLatestToast())

        popup.findViewById<EditText>(R.id.et_new_post).setText("Foto del auditorio")
        popup.findViewById<ImageView>(R.id.iv_new_post).performClick()
        // Item 1 of the source chooser leads to the gallery, as the ACTION_PICK check below shows.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).clickOnItem(1)
        val pick = shadowOf(main).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        val picture = writePicture(File(app.cacheDir, "galeria.jpg"))
        // The picked file's URI is delivered as the pick result, which sets the fragment's
        // newPostImage.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        assertNotNull(wall.newPostImage)

        popup.findViewById<Button>(R.id.btn_send).performClick()
        newestRow(wall, "Foto del auditorio")

        val url = serverPost(14)!!.getString("post_image")
        assertTrue(url, url.startsWith("http://127.0.0.1/uploads/"))
        // The row's image view carries the image URL as its tag.
        assertEquals(url, rowAt(wall.rvPosts!!, 0).findViewById<ImageView>(R.id.iv_post).tag)
        // Reading the uploaded image back gives width 64, the same picture that was picked.
        assertEquals(64, ImageIO.read(URL(url)).width)
    }

    @Test
    fun theCameraIsUsedOnceItsPermissionsAreGrantedAndItsPhotoIsUploaded() {
        val wall = openWall()
        val camera = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camara"; name = "Camara" } }
        // A camera activity is registered so that the capture intent can be resolved.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera)
        shadowOf(main).clickMenuItem(R.id.action_create)
        val popup = ShadowDialog.getLatestDialog()
        popup.findViewById<EditText>(R.id.et_new_post).setText("Desde la cámara")
        popup.findViewById<ImageView>(R.id.iv_new_post).performClick()
        // Item 0 of the chooser is the camera.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).clickOnItem(0)

        // Without the permission the camera is not opened: the permission is asked for.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(main).nextStartedActivityForResult.intent.action)
        val asked = shadowOf(main).lastRequestedPermission
        // Only CAMERA is requested, even though WRITE_EXTERNAL_STORAGE is granted alongside it
        // below.
        assertEquals(listOf(Manifest.permission.CAMERA), asked.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Delivering the grant result is what makes the activity start the capture intent.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))

        val shot = shadowOf(main).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.action)
        // The camera is told to write into a FileProvider URI.
        val output = shot.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals(Constants.instance.FILE_PROVIDER_PATH, output.authority)
        // The test plays the camera's part by writing a picture at the file named by that URI,
        // inside the app's external pictures folder.
        writePicture(File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.lastPathSegment!!))
        // The result carries no data because the photo already sits at EXTRA_OUTPUT.
        shadowOf(main).receiveResult(shot.intent, Activity.RESULT_OK, null)

        popup.findViewById<Button>(R.id.btn_send).performClick()
        newestRow(wall, "Desde la cámara")
        assertTrue(serverPost(14)!!.getString("post_image").startsWith("http://127.0.0.1/uploads/"))
    }

    @Test
    fun aTextAloneIsPublishedWithoutAPhoto() {
        val wall = openWall()
        shadowOf(main).clickMenuItem(R.id.action_create)
        val popup = ShadowDialog.getLatestDialog()
        popup.findViewById<EditText>(R.id.et_new_post).setText("Sólo texto")
        popup.findViewById<Button>(R.id.btn_send).performClick()

        val row = newestRow(wall, "Sólo texto")
        // After a successful send, the new-post dialog is dismissed.
        assertFalse(popup.isShowing)
        assertEquals(View.GONE, row.findViewById<View>(R.id.iv_post).visibility)
        // A text-only post is stored with a null post_image.
        assertTrue(serverPost(14)!!.isNull("post_image"))
    }

    @Test
    fun j26_aPostShowsItsCommentsAndTakesANewOne() {
        val wall = openWall()
        // Post 8 has two comments.
        val detail = openPost(wall, 5)
        assertEquals("¿Alguien para comer en la terraza?", detail.tvContent!!.text.toString())
        val comments = detail.rvComments!!
        assertEquals(listOf("¡Yo!", "Voy para allá."), (0..1).map { text(rowAt(comments, it), R.id.tv_content) })

        detail.btnAddComment!!.performClick()
        val popup = ShadowDialog.getLatestDialog()
        // Text made only of spaces is treated as empty and refused with a toast.
        popup.findViewById<EditText>(R.id.et_new_comment).setText("   ")
        popup.findViewById<Button>(R.id.btn_send).performClick()
        assertEquals("Escribe un comentario", ShadowToast.getTextOfLatestToast())

        popup.findViewById<EditText>(R.id.et_new_comment).setText("Llevo el postre.")
        popup.findViewById<Button>(R.id.btn_send).performClick()
        AppFlow.waitUntil("the new comment") { comments.adapter!!.itemCount == 3 }
        assertEquals("Llevo el postre.", text(rowAt(comments, 2), R.id.tv_content))
        // The new comment is shown under the logged-in user's name.
        assertEquals("Ana López", text(rowAt(comments, 2), R.id.tv_author))
        assertFalse(popup.isShowing)
        // The server now holds three comments on post 8.
        assertEquals(3, serverPost(8)!!.getJSONArray("comments").length())
    }

    @Test
    fun theFirstCommentOfAPostShowsTheCommentList() {
        val wall = openWall()
        val detail = openPost(wall, 0)
        // Post 13 has no comments, so the placeholder shows in place of the list.
        assertEquals(View.VISIBLE, detail.llNoComments!!.visibility)

        detail.btnAddComment!!.performClick()
        val popup = ShadowDialog.getLatestDialog()
        popup.findViewById<EditText>(R.id.et_new_comment).setText("¡Ahí nos vemos!")
        popup.findViewById<Button>(R.id.btn_send).performClick()

        // The first comment hides the placeholder and shows the list.
        AppFlow.waitUntil("the comment list") { detail.rvComments!!.visibility == View.VISIBLE }
        assertEquals(View.GONE, detail.llNoComments!!.visibility)
        assertEquals("¡Ahí nos vemos!", text(rowAt(detail.rvComments!!, 0), R.id.tv_content))
    }

    @Test
    fun j27_aBlockedAuthorsPostsAndAReportedPostLeaveTheWall() {
        val wall = openWall()
        // Post 11 is Diego's; he also wrote post 7.
        var detail = openPost(wall, 2)
        detail.button_block!!.performClick()
        // btn2 of the confirmation dismisses it without blocking: the detail stays open and the
        // server keeps the post unblocked.
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btn2).performClick()
        assertFalse(detail.isFinishing)
        assertFalse(serverPost(11)!!.getBoolean("blocked"))

        detail.button_block!!.performClick()
        // btn1 confirms the block, and the detail then finishes.
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btn1).performClick()
        AppFlow.waitUntil("the block") { detail.isFinishing }
        // The wall reloads only after a pull to refresh; until then it keeps the old rows.
        pullToRefresh(wall.refreshLayout!!)
        AppFlow.waitUntil("the wall without Diego") { !wall.refreshLayout!!.isRefreshing }
        // Both of the blocked author's posts, 11 and 7, are gone.
        assertEquals((13 downTo 4).toList() - listOf(11, 7), shownIds(wall))

        detail = openPost(wall, 0)
        detail.button_report!!.performClick()
        // Confirming the report of post 13 closes the detail.
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btn1).performClick()
        AppFlow.waitUntil("the report") { detail.isFinishing }
        pullToRefresh(wall.refreshLayout!!)
        AppFlow.waitUntil("the wall without the report") { !wall.refreshLayout!!.isRefreshing }
        // Post 13 also leaves the list, so post 12 now comes first.
        assertEquals((12 downTo 4).toList() - listOf(11, 7), shownIds(wall))
        assertEquals("¡Qué buen ambiente!", text(rowAt(wall.rvPosts!!, 0), R.id.tv_content))
    }

    /** A post's time from the server (UTC, the trailing Z) is shown in the device's zone, on the wall and in the post. */
    @Test
    fun aPostsTimeIsShownInTheDevicesZone() {
        // The default zone is saved so that the finally block can restore it for later tests in
        // the same JVM.
        val zone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("America/Mexico_City"))
        try {
            val wall = openWall()
            val created = Date.from(Instant.parse(serverPost(13)!!.getString("created")))
            // The expected text is the server's UTC instant formatted in the default zone, which
            // is now Mexico City, with the same pattern the screens are expected to use.
            val shown = SimpleDateFormat("HH:mm dd/MMM", Locale.getDefault()).format(created)
            assertEquals(shown, text(rowAt(wall.rvPosts!!, 0), R.id.tv_date))
            assertEquals(shown, openPost(wall, 0).tvDate!!.text.toString())
        } finally {
            TimeZone.setDefault(zone)
        }
    }
}
