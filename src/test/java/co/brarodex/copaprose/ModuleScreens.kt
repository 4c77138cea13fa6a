package co.brarodex.copaprose

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.os.Looper
import android.support.design.widget.NavigationView
import android.support.v4.app.Fragment
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.view.menu.MenuView
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import co.brarodex.copaprose.Activities.MainActivity
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Drives the main screen's modules as a user does, for the module job tests: the drawer opened
 * with the app bar's button, a module tapped, and the rows and texts a screen shows.
 */
object ModuleScreens {

    /** One frame: the main looper runs 16 ms and the window is drawn (the drawer moves only so). */
    @JvmStatic
    fun frame(activity: Activity) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        val decor = activity.window.decorView
        if (decor.width > 0 && decor.height > 0) {
            decor.draw(Canvas(Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)))
        }
    }

    /** Opens the drawer, taps the module [itemId] and waits for its fragment [type] to show and the drawer to close. */
    @JvmStatic
    fun <T : Fragment> open(main: MainActivity, itemId: Int, type: Class<T>): T {
        val nav = main.findViewById<NavigationView>(R.id.nv)
        val drawer = main.findViewById<DrawerLayout>(R.id.activity_main)
        AppFlow.waitUntil("the module in the server's menu") { nav.menu.findItem(itemId).isVisible }
        shadowOf(main).clickMenuItem(android.R.id.home)
        var item: View? = null
        AppFlow.waitUntil("the drawer showing the module") {
            frame(main)
            if (drawer.isDrawerOpen(GravityCompat.START)) {
                item = menuItemView(nav, itemId)
                if (item == null) nav.findDescendant(RecyclerView::class.java)?.scrollBy(0, 200)
            }
            item != null
        }
        item!!.performClick()
        var fragment: T? = null
        AppFlow.waitUntil("${type.simpleName} on the main screen") {
            frame(main)
            fragment = type.cast(main.supportFragmentManager.findFragmentByTag(type.name))
            fragment?.isResumed == true && fragment!!.isVisible && fragment!!.view?.isShown == true &&
                    !drawer.isDrawerVisible(GravityCompat.START)
        }
        return fragment!!
    }

    private fun menuItemView(root: View, itemId: Int): View? {
        if (root is MenuView.ItemView && root.itemData?.itemId == itemId && root.isShown) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) menuItemView(root.getChildAt(i), itemId)?.let { return it }
        return null
    }

    private fun <T : View> View.findDescendant(type: Class<T>): T? {
        if (type.isInstance(this)) return type.cast(this)
        if (this is ViewGroup) for (i in 0 until childCount) getChildAt(i).findDescendant(type)?.let { return it }
        return null
    }

    /** The device's network goes down or comes back, as the app sees it. */
    @JvmStatic
    fun connected(on: Boolean) = shadowOf((RuntimeEnvironment.getApplication()
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo!!).setConnectionStatus(on)

    /** The texts shown under [root], in order. */
    @JvmStatic
    fun texts(root: View): List<String> {
        if (!root.isShown) return emptyList()
        if (root is TextView) return listOf(root.text.toString())
        if (root is ViewGroup) return (0 until root.childCount).flatMap { texts(root.getChildAt(it)) }
        return emptyList()
    }

    /** The row of [list] that shows [text], once the list has laid it out. */
    @JvmStatic
    fun row(list: RecyclerView, text: String): View? =
            (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { text in texts(it) }

    /** Runs frames, scrolling [list] a row at a time, until the row showing [text] is there. */
    @JvmStatic
    fun waitForRow(activity: Activity, list: RecyclerView, text: String): View {
        var found: View? = null
        var position = 0
        AppFlow.waitUntil("the row \"$text\"") {
            frame(activity)
            found = row(list, text)
            val count = list.adapter?.itemCount ?: 0
            if (found == null && count > 0) list.scrollToPosition(position++ % count)
            found != null
        }
        return found!!
    }
}
