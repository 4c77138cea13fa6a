/*
 * Runs the app from the launcher activity named in its manifest and follows each activity it
 * starts, saving a picture and the visible text of each screen. The loop builds each activity from
 * the intent the last one started. settle then runs the looper until a new start or a timeout.
 * draw renders the decor view into a bitmap, and printText walks the view tree. Native graphics
 * and a fixed 360x640dp xhdpi configuration make each PNG a real rendering at one size.
 */
package co.brarodex.copaprose

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * Starts the program (README): the backend replacement, then the app as Android would, from the
 * launcher activity its manifest names, following each activity it starts. Each screen reached
 * is saved as target/screens/NN-Activity.png and its visible text printed. Not a test: run with
 * -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStart {

    @Test
    fun start() {
        // The backend runs first, because the launcher screens load data from it as soon as they
        // start.
        BackendServer.restart()
        val app = RuntimeEnvironment.getApplication()
        // Screens from an earlier run are removed, so the folder shows only this run's chain.
        val screens = File("target/screens").apply { deleteRecursively(); mkdirs() }
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var previous: ActivityController<Activity>? = null
        var count = 0
        // The cap of 8 screens ends the run even if screens keep starting one another.
        while (intent != null && count < 8) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            val controller = Robolectric.buildActivity(type, intent).setup()
            // The screen being left is paused and stopped once the new one is up, and destroyed
            // only if it called finish.
            previous?.let { if (it.get().isFinishing) it.pause().stop().destroy() else it.pause().stop() }
            previous = controller
            val activity = controller.get()
            // The intent that settle returns drives the next pass, and a null ends the run.
            intent = settle(activity)
            count++
            val png = File(screens, "%02d-%s.png".format(count, type.simpleName))
            png.outputStream().use { draw(activity.window.decorView).compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("== ${type.simpleName} (${png.path})")
            printText(activity.window.decorView)
        }
    }

    /** Runs the main looper until the activity starts another one or about 5 s have passed. */
    private fun settle(activity: Activity): Intent? {
        val deadline = System.currentTimeMillis() + 5_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // nextStartedActivity removes the intent it returns, so each start is followed once.
            shadowOf(activity).nextStartedActivity?.let { return it }
            Thread.sleep(50)
        }
        return null
    }

    /**
     * Measures and lays out the view at the exact display size, then draws it into a new bitmap.
     * At xhdpi the 360x640dp screen comes to 720x1280 pixels.
     */
    private fun draw(view: View): Bitmap {
        val metrics = view.resources.displayMetrics
        view.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, metrics.widthPixels, metrics.heightPixels)
        return Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888)
                .also { view.draw(Canvas(it)) }
    }

    /**
     * Walks the view tree depth first and skips hidden views with their children. A TextView at
     * least partly on screen prints its text, or its hint in brackets when the text is blank.
     */
    private fun printText(view: View) {
        if (!view.isShown) return
        if (view is TextView && view.getGlobalVisibleRect(Rect())) {
            val text = if (view.text.isNullOrBlank()) view.hint?.let { "[$it]" } else view.text
            if (!text.isNullOrBlank()) println("  $text")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) printText(view.getChildAt(i))
    }
}
