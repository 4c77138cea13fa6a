/*
 * Shows the user's notifications as a paged, pull-to-refresh list and lets them select and delete
 * entries through a contextual action mode. Every fetch goes through getNotifications, whose
 * callback feeds one of three paths: onResume for the first load, refreshNotifications to reload
 * page one, and loadMore to append the next page. Each path switches to the UI thread before it
 * touches views. The fields notifications, page, isLoadingMore and canPullToRefresh are shared by
 * these paths, and while a page is loading, pull-to-refresh is ignored. Deletion runs from the
 * action mode into deleteNotifications, which sends one request per selected id and then removes
 * the rows locally.
 */
package co.brarodex.copaprose.Fragments

import android.os.Bundle
import android.os.Handler
import android.support.constraint.ConstraintLayout
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.ActionMode
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import co.brarodex.copaprose.Activities.MainActivity
import co.brarodex.copaprose.Adapters.NotificationsAdapter
import co.brarodex.copaprose.Models.NotificationModel
import co.brarodex.copaprose.R
import co.brarodex.copaprose.Services.APIServices
import co.brarodex.copaprose.Services.AppSession
import co.brarodex.copaprose.Services.Constants
import co.brarodex.copaprose.Services.ObjectServiceHandler
import co.brarodex.copaprose.Services.ServicesHandler
import co.brarodex.copaprose.Utils.SelectedCountInterface

/**
 * onSelectedCountChange is how a selection count reaches the action mode title; the fragment is
 * handed to the adapter for that purpose.
 */
class NotificationsFragment : BrarodexFragment(), SelectedCountInterface {

    /**
     * Null until the first response arrives. Elements are nullable because loadMore appends a null
     * placeholder row while the next page loads.
     */
    var notifications:ArrayList<NotificationModel?>? =null

    var rvNotifications:RecyclerView?=null
    var clNoNotifications:ConstraintLayout?=null
    var refreshLayout: SwipeRefreshLayout?=null
    /**
     * Always read back from the RecyclerView and cast to NotificationsAdapter where used; null
     * means no list has been built yet.
     */
    var notificationsAdapter:RecyclerView.Adapter<*>?=null

    var isMultiSelectOn=false
    /**
     * The running delete action mode, or null when none is open; a new one is started only while
     * this is null.
     */
    var deleteMode: ActionMode?=null

    var pbLoading: ProgressBar?=null

    val service=APIServices()

    var appSession= AppSession.instance
    val constants= Constants.instance

    /**
     * False until the first fetch returns and again while loadMore is fetching; the refresh
     * listener ignores pulls while it is false.
     */
    var canPullToRefresh=false

    /**
     * Page number sent to appSession.getNotifications. onCreateView and refreshNotifications reset
     * it to 1; loadMore sets it to one past the page appSession reports, so a stored page of 2
     * requests page 3.
     */
    var page=1
    /**
     * Keeps the scroll listener from scheduling a second loadMore until the current one's callback
     * clears it.
     */
    var isLoadingMore=false
    var scrollDownToLoadMoreListener:ScrollDownToLoadMoreListener?=null

    inner class DeleteModeCallback() : ActionMode.Callback{
        /**
         * True means closing the mode discards the selection. The delete path sets it to false for
         * one close, and onDestroyActionMode sets it back to true afterwards.
         */
        var shouldResetRecyclerView=true
        override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean {
            return when (item?.itemId) {
                R.id.action_delete -> {
                    // Set before finish(), because finish() runs onDestroyActionMode, which must
                    // then leave the adapter's selection handling to the delete that just ran.
                    shouldResetRecyclerView=false
                    deleteNotifications()
                    deleteMode?.title=""
                    deleteMode?.finish()
                    true
                }
                else -> false
            }
        }

        override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
            val menuInflater= mode?.menuInflater
            // The menu is cleared first so only the delete menu's items remain.
            menu!!.clear()
            menuInflater?.inflate(R.menu.appbar_on_delete_action_menu,menu)
            return true
        }

        override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
            if(menu!=null){
                val item=menu.findItem(R.id.action_delete)
                // Keeps the delete action visible in the bar instead of the overflow menu.
                item?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            }
            return true
        }

        override fun onDestroyActionMode(mode: ActionMode?) {
            if(shouldResetRecyclerView) {
                (notificationsAdapter as NotificationsAdapter).selectedItems.clear()
                (notificationsAdapter as NotificationsAdapter).notifyDataSetChanged()
            }
            // Clearing deleteMode lets the next onSelectedCountChange start a fresh action mode.
            isMultiSelectOn=false
            deleteMode=null
            shouldResetRecyclerView=true
        }

    }

    inner class ScrollDownToLoadMoreListener : RecyclerView.OnScrollListener(){
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)

        }

        /**
         * Triggers paging when the last row of notifications is fully visible; with 20 items, that
         * is position 19. loadMore is posted with a 1000 ms delay, and the flags are set at once
         * so later scroll events within that delay schedule nothing more.
         */
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            val layoutManager=recyclerView.layoutManager as LinearLayoutManager?

            if(!isLoadingMore && layoutManager!=null){
                val lastPosition=layoutManager.findLastCompletelyVisibleItemPosition()
                if(lastPosition == notifications!!.size - 1){
                    val handler= Handler()
                    handler.postDelayed({
                        loadMore()
                    },1000)
                    isLoadingMore=true
                    canPullToRefresh=false
                }

            }
        }
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The layout's root is the SwipeRefreshLayout itself, and it is returned as this
        // fragment's view.
        refreshLayout=inflater.inflate(R.layout.fragment_notifications, container, false) as SwipeRefreshLayout
        rvNotifications= refreshLayout!!.findViewById<View>(R.id.rv_notifications) as RecyclerView

        clNoNotifications= refreshLayout!!.findViewById<View>(R.id.cl_no_notifications) as ConstraintLayout

        pbLoading= refreshLayout!!.findViewById<View>(R.id.pb_loading) as ProgressBar

        // A new view (the module opened again after going back) loads the first page again.
        alreadyLoaded=false
        page=1
        return refreshLayout
    }

    var alreadyLoaded=false
    override fun onResume() {
        super.onResume()
        // The fetch runs only once per view. alreadyLoaded is set inside the callback, so it stays
        // false until a response arrives. If the RecyclerView already holds an adapter, no fetch is
        // made.
        if(!alreadyLoaded){
            notificationsAdapter=rvNotifications!!.adapter
            // A fresh fetch happens only when the RecyclerView has no adapter yet.
            if(notificationsAdapter==null) {
                getNotifications(true) {
                    try
                        {canPullToRefresh=true
                            activity!!.runOnUiThread {
                                if (it != null) {
                                    notifications = ArrayList(it)
                                    // An empty page shows the empty-state view and leaves the
                                    // RecyclerView without an adapter; refreshNotifications builds
                                    // the adapter later in that case.
                                    if (notifications!!.size == 0) {
                                        clNoNotifications!!.visibility=View.VISIBLE
                                    } else {
                                        clNoNotifications!!.visibility=View.GONE
                                        rvNotifications!!.layoutManager = LinearLayoutManager(activity!!)
                                        rvNotifications!!.adapter = NotificationsAdapter(
                                            notifications!! as ArrayList<NotificationModel>,
                                            activity!!,
                                            this,
                                            this

                                        )
                                        notificationsAdapter = rvNotifications!!.adapter
                                        scrollDownToLoadMoreListener = ScrollDownToLoadMoreListener()
                                        rvNotifications!!.addOnScrollListener(scrollDownToLoadMoreListener!!)
                                    }
                                } else {
                                    clNoNotifications!!.visibility=View.VISIBLE
                                }
                        // The progress bar is hidden for every outcome.
                        pbLoading!!.visibility=View.GONE
                            }
                        }
                     catch (e: Exception) {
                        // runOnUiThread runs the block immediately only when the callback is
                        // already on the UI thread. Otherwise this catch covers just the
                        // scheduling, not the view updates.
                        Log.e("FROM CRASLYTICS: ", "somn here is null")
                    }
                    alreadyLoaded = true
                }
            }
            // Pulls made before the first response, or during paging, just stop the spinner.
            refreshLayout!!.setOnRefreshListener {
                if(!canPullToRefresh){
                    refreshLayout!!.isRefreshing=false
                }else{
                    refreshNotifications()
                }

            }
        }
    }

    /**
     * Reloads page 1. If the adapter already exists, its contents are replaced in place; otherwise
     * the adapter and scroll listener are built as onResume does. A null result leaves the list
     * unchanged.
     */
    fun refreshNotifications() {
        page=1
        getNotifications(true){
            try
            {
                activity!!.runOnUiThread {
                    if (it != null) {
                        notifications = ArrayList(it)
                        if (notifications!!.size == 0) {
                            clNoNotifications!!.visibility=View.VISIBLE
                        } else {
                            clNoNotifications!!.visibility=View.GONE
                            // This is null when the first load returned an empty list or failed.
                            if(notificationsAdapter==null){
                                rvNotifications!!.layoutManager = LinearLayoutManager(activity!!)

                                rvNotifications!!.adapter = NotificationsAdapter(
                                    notifications!! as ArrayList<NotificationModel>,
                                    activity!!,
                                    this,
                                    this)
                                notificationsAdapter = rvNotifications!!.adapter
                                scrollDownToLoadMoreListener = ScrollDownToLoadMoreListener()
                                rvNotifications!!.addOnScrollListener(scrollDownToLoadMoreListener!!)
                            }else{
                                (notificationsAdapter as NotificationsAdapter).clear()
                                (notificationsAdapter as NotificationsAdapter).addAll(it as ArrayList<NotificationModel>)
                                // Paging adds to and measures the list the adapter shows.
                                notifications = (notificationsAdapter as NotificationsAdapter).notifications as ArrayList<NotificationModel?>
                            }
                        }

                    }
                    // The spinner is stopped whatever the result.
                    refreshLayout!!.isRefreshing=false
                    }

                }
             catch (e: Exception) {
                Log.e("FROM CRASLYTICS: ", "somn here is null")
            }
        }
    }

    /**
     * Casts the host to MainActivity to set the title, and enables the options menu so
     * onCreateOptionsMenu runs.
     */
    override fun configureAppbar() {
        (activity as MainActivity).setAppbarTitle(resources.getString(R.string.notifications))
        setHasOptionsMenu(true)
    }


    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.clear()
        inflater.inflate(R.menu.appbar_w_delete_menu,menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * The delete option deletes nothing itself. It opens the action mode with a count of 0 when
     * the adapter has at least one filtered notification. Exceptions, such as the cast failing
     * before any adapter exists, are swallowed, so the tap then does nothing.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_delete -> {
                try{
                    val notifications=(notificationsAdapter as NotificationsAdapter).filteredNotifications!!
                    if(notifications.size>0) {
                        onSelectedCountChange(0)
                }
                }catch (e: Exception){

                }

                return true
            }
            else -> {
                return super.onOptionsItemSelected(item)
            }
        }
    }

    /**
     * A null or blank errorMessage means the result is cast to the list and passed on. Any error
     * passes null and detaches the paging listener, so scrolling no longer requests pages. Callers
     * switch to the UI thread themselves before touching views.
     */
    fun getNotifications(forceApiCall:Boolean,callback: (ArrayList<NotificationModel?>?) -> Unit){
            appSession.getNotifications(page, activity, forceApiCall, object : ObjectServiceHandler {
                override fun processFinish(result: Any?, errorMessage: String?, success: Boolean?) {
                    var allNotifications: ArrayList<NotificationModel?>? = arrayListOf<NotificationModel?>()
                    if (errorMessage == null || errorMessage.isBlank())

                        allNotifications = result as ArrayList<NotificationModel?>
                    else {
                        allNotifications=null
                        try {
                            // Wrapped in try because the view or the listener may still be null,
                            // for example when the first load fails.
                            rvNotifications!!.removeOnScrollListener(scrollDownToLoadMoreListener!!)
                        }catch (e: Exception){

                        }
                    }
                    callback(allNotifications)
                }
            })

    }

    /**
     * The action mode is started only once; later calls just retitle it, so a third selection
     * shows "3".
     */
    override fun onSelectedCountChange(size: Int) {
        isMultiSelectOn=true
        if(deleteMode==null) {
            deleteMode = activity!!.startActionMode(DeleteModeCallback())
        }
        deleteMode?.title = size.toString()

    }



    /**
     * The deleteNotification responses are ignored, and the loop does not wait for them. The
     * selected rows are removed from the adapter, the remaining list is stored through
     * appSession.updateNotifications, and the empty-state view is shown if nothing is left.
     */
    fun deleteNotifications() {

        for (selectedId in (notificationsAdapter as NotificationsAdapter).selectedItems) {
            // The selected id is normalised to plain integer text before it is sent.
            val notificationId=selectedId.toInt().toString()
            service.deleteNotification(
                notificationId,
                activity!!,
                object : ServicesHandler {
                    override fun processFinish(result: String?, errorMessage: String?, success: Boolean?) {
                        if(errorMessage==null || errorMessage.isBlank()){

                        }else{
                        }
                    }
                }
            )
        }
        (notificationsAdapter as NotificationsAdapter).deleteSelectedItems()

        // After deleteSelectedItems, filteredNotifications holds only the rows that were not
        // selected.
        val unselectedNotifications = (notificationsAdapter as NotificationsAdapter).filteredNotifications as ArrayList<NotificationModel>
        appSession.updateNotifications(unselectedNotifications,activity!!)
        if((notificationsAdapter as NotificationsAdapter).filteredNotifications!!.size==0){
            // Show no notifications
            clNoNotifications!!.visibility=View.VISIBLE
        }

    }

    internal fun loadMore(){
        try{
            // The next page is derived from the page stored in appSession, not from this
            // fragment's page field.
            page=appSession.getNotificationPage(activity!!)
            page++
            // placeholder entry while the next page is loading
            notifications!!.add(null)

            activity!!.runOnUiThread {
                (notificationsAdapter as NotificationsAdapter).updateList()
            }


            Handler().postDelayed({
                getNotifications(true){
                    try {
                        // Removes the last element, which is assumed to still be the null
                        // placeholder added above, before the new page is appended.
                        notifications!!.removeAt(notifications!!.size - 1)
                        activity!!.runOnUiThread {
                            (notificationsAdapter as NotificationsAdapter).updateList()
                            if(it!=null)
                                (notificationsAdapter as NotificationsAdapter).addAll(it as ArrayList<NotificationModel>)
                        }
                        // The flags are cleared even when the result is null; getNotifications has
                        // already removed the scroll listener in that case, so no further paging
                        // is triggered.
                        isLoadingMore = false
                        canPullToRefresh=true
                    }catch (e: Exception){
                        Log.e("FROM CRASLYTICS: ", "somn here is null")
                    }
                }
            },500)

        }catch (e: Exception){
            // Covers failures such as activity being null when the fragment is detached before the
            // delayed call runs.
            Log.e("FROM CRASLYTICS: ", "somn here is null")
        }
    }
}
