package co.brarodex.copaprose

import android.support.design.widget.NavigationView
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import co.brarodex.copaprose.Activities.MainActivity

/** Steps the social wall and chat tests share: the drawer, list rows, pull to refresh. */
object WallAndChatSteps {

    /** Picks drawer item [item] once the server's menu shows it; the module's fragment, shown. */
    fun <T : Fragment> openModule(main: MainActivity, item: Int, type: Class<T>): T {
        val drawer = main.findViewById<NavigationView>(R.id.nv)
        AppFlow.waitUntil("the drawer item") { drawer.menu.findItem(item).isVisible }
        drawer.menu.performIdentifierAction(item, 0)
        AppFlow.waitUntil("${type.simpleName} to show") {
            type.isInstance(main.currentFragment) && main.currentFragment!!.isResumed
        }
        return type.cast(main.currentFragment)!!
    }

    /** The row at [position] of [list], scrolled into view and laid out. */
    fun rowAt(list: RecyclerView, position: Int): View {
        list.scrollToPosition(position)
        AppFlow.waitUntil("row $position") { list.findViewHolderForAdapterPosition(position) != null }
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    fun text(view: View, id: Int): String = view.findViewById<TextView>(id).text.toString()

    /** What a pull on [layout] does once it is let go: the spinner and the screen's refresh. */
    fun pullToRefresh(layout: SwipeRefreshLayout) {
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
                .apply { isAccessible = true }.get(layout) as SwipeRefreshLayout.OnRefreshListener
        layout.isRefreshing = true
        listener.onRefresh()
    }
}
