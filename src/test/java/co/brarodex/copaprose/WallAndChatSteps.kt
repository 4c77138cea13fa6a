package co.brarodex.copaprose

import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView

/** Steps the social wall and chat tests share: list rows, pull to refresh. */
object WallAndChatSteps {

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
