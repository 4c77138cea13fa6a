/*
 * Shows the signed-in user's visitors in a searchable list with an alphabetical scroller, and
 * opens a chat when a row is tapped. onCreateView binds the views, builds the shared row click
 * listener and reads the current user id from the session. onResume loads the list once through
 * getVisitors and shows either the list or the empty state. Pull-to-refresh is cancelled until
 * that first load answers; after that, refreshVisitors forces an API call and reuses the adapter.
 * A tap locks the list, asks the server for the chat room and starts the chat screen, and the
 * reply unlocks the list.
 */
package co.brarodex.copaprose.Fragments

import android.content.Intent
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import co.brarodex.copaprose.Activities.ChatActivity
import co.brarodex.copaprose.AppConfigurator
import co.brarodex.copaprose.Adapters.VisitorsAdapter
import co.brarodex.copaprose.CustomViews.AlphabeticalScroller
import co.brarodex.copaprose.Models.PostingUser
import co.brarodex.copaprose.Models.UserModel
import co.brarodex.copaprose.R
import co.brarodex.copaprose.Services.APIServices
import co.brarodex.copaprose.Services.AppSession
import co.brarodex.copaprose.Services.Constants
import co.brarodex.copaprose.Services.ObjectServiceHandler
import co.brarodex.copaprose.Services.ServicesHandler

import org.json.JSONObject

class VisitorListFragment : Fragment() {

    // User
    var userId : Int = 0
    /**
     * Used here only for the chat-room check in tryGoToChatActivity.
     */
    val service = APIServices()
    var appSession : AppSession = AppSession.instance
    val constants = Constants.instance

    // Current screen list
    var visitors: ArrayList<PostingUser>? = null

    /**
     * Stays false until the first load's callback runs, so refresh gestures made before then are
     * cancelled at once.
     */
    var canPullToRefresh: Boolean = false
    /**
     * Set after the first load answers, so later onResume calls skip both loading and attaching
     * the refresh listener.
     */
    var alreadyLoaded: Boolean = false

    // Views
    var refreshLayout: SwipeRefreshLayout? = null
    var clNoVisitors: ConstraintLayout? = null
    var clData: ConstraintLayout? = null
    var pbLoading: ProgressBar? = null
    var svSearch: SearchView? = null
    var cvAlphabeticalScroller: AlphabeticalScroller? = null
    var rvVisitors: RecyclerView? = null
    /**
     * Null until a non-empty result creates the adapter; refreshVisitors uses this to choose
     * between building an adapter and refilling the existing one.
     */
    var visitorsAdapter: RecyclerView.Adapter<*>? = null

    // Control of touch events on the list
    var isListClickable: Boolean? = true
    /**
     * One listener is shared by every row. Taps are ignored while isListClickable is false, and it
     * becomes true again only inside the verifyChatRoom callback.
     */
    var visitorAction : View.OnClickListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val swipeLayout = inflater.inflate(R.layout.fragment_visitor_list, container, false) as SwipeRefreshLayout
        refreshLayout = swipeLayout

        // Views from swipe layout
        clData = swipeLayout.findViewById<View>(R.id.cl_data) as ConstraintLayout
        svSearch = swipeLayout.findViewById<View>(R.id.sv_search) as SearchView
        svSearch?.setBackgroundColor(AppConfigurator.getMainColor(context))
        cvAlphabeticalScroller = swipeLayout.findViewById<View>(R.id.alphabetical_scroller) as AlphabeticalScroller
        rvVisitors = swipeLayout.findViewById<View>(R.id.rv_visitors) as RecyclerView
        clNoVisitors = swipeLayout.findViewById<View>(R.id.cl_no_visitors) as ConstraintLayout
        pbLoading = swipeLayout.findViewById<View>(R.id.pb_loading) as ProgressBar


        // The data container stays hidden until a non-empty list arrives; the progress bar is
        // hidden only in the load callback.
        clData!!.visibility = View.GONE


        visitorAction = View.OnClickListener { v ->
            if (isListClickable!!) {
                // Control to don't touch more than once
                isListClickable = false
                tryGoToChatActivity(v)
            }
        }


        // userId stays 0 until this callback fills it, and only when the message is blank. A
        // failed cast or a null id is logged, and userId keeps its old value. It is later sent as
        // the sender in the chat-room check.
        appSession.getUserData(activity!!, false, object : ObjectServiceHandler {
            override fun processFinish(output: Any?, message: String?, success: Boolean?) {
                try {
                    if (message == null || message.isBlank()) {
                        val user = output as UserModel
                        userId = user.user_id!!.toInt()
                    }
                } catch (e: Exception) {
                    Log.e("FROM CRASLYTICS: ", "somn here is null")
                }
            }
        })


        return refreshLayout
    }

    override fun onResume() {
        super.onResume()


        if (!alreadyLoaded) {
            // An adapter already on the RecyclerView means the list was built before, so no load
            // is started.
            visitorsAdapter = rvVisitors!!.adapter
            if (visitorsAdapter == null) {
                getVisitors(false, { result ->
                    try {
                        canPullToRefresh = true
                        // View changes are run on the UI thread because the session callback may
                        // arrive on another thread.
                        activity!!.runOnUiThread {
                            if (result != null) {
                                // Copied into the fragment's own list, which tryGoToChatActivity
                                // searches to find the tapped user.
                                visitors = ArrayList(result)
                                if (visitors!!.size == 0) {
                                    clNoVisitors!!.visibility = View.VISIBLE
                                    clData!!.visibility = View.GONE
                                } else {
                                    clNoVisitors!!.visibility = View.GONE
                                    clData!!.visibility = View.VISIBLE
                                    // Setting the adapter
                                    rvVisitors!!.layoutManager = LinearLayoutManager(activity!!)
                                    rvVisitors!!.adapter =
                                            VisitorsAdapter(visitors!!, activity!!, visitorAction!!)
                                    visitorsAdapter = rvVisitors!!.adapter
                                    attachScrollerAndFilter()
                                }
                            } else {
                                // A null result comes from a non-blank error message; it shows the
                                // empty state while the data container stays hidden.
                                clNoVisitors!!.visibility = View.VISIBLE
                            }
                            pbLoading!!.visibility = View.GONE
                        }
                    } catch (e: Exception) {
                        Log.e("FROM CRASLYTICS: ", "somn here is null")
                    }
                    // Set even when the result was null or an exception was logged, so a failed
                    // first load is not retried on resume, only by pulling to refresh.
                    alreadyLoaded = true
                })
            }

            // Setting the refreshing event
            refreshLayout!!.setOnRefreshListener {
                // Ending the spinner here keeps an early pull from spinning with no request behind
                // it.
                if (!canPullToRefresh) {
                    refreshLayout!!.isRefreshing = false
                } else {
                    refreshVisitors()
                }
            }
        }
    }

    /** Ties the alphabetical scroller and the search field to the list's new adapter. */
    private fun attachScrollerAndFilter() {
        // Setting the scroller
        cvAlphabeticalScroller!!.setRecyclerView(rvVisitors!!)
        // Setting the filter
        svSearch?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Each keystroke re-filters the adapter; returning false leaves the SearchView's
            // default handling in place.
            override fun onQueryTextChange(newText: String): Boolean {
                (rvVisitors!!.adapter as VisitorsAdapter).filter.filter(newText)
                return false
            }

            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }

        })
    }

    /**
     * Forces an API call. On a null result the current list stays as it is and only the spinner
     * stops. The adapter is created if the first load was empty, and otherwise it is cleared and
     * refilled.
     */
    fun refreshVisitors() {
        getVisitors(true, { result ->
            try {
                activity!!.runOnUiThread {
                    if (result != null) {
                        visitors = ArrayList(result)
                        if (visitors!!.size == 0) {
                            clNoVisitors!!.visibility = View.VISIBLE
                            clData!!.visibility = View.GONE
                        } else {
                            clNoVisitors!!.visibility = View.GONE
                            clData!!.visibility = View.VISIBLE
                            if (visitorsAdapter == null) {
                                rvVisitors!!.layoutManager = LinearLayoutManager(activity!!)
                                rvVisitors!!.adapter =
                                        VisitorsAdapter(visitors!!, activity!!, visitorAction!!)
                                visitorsAdapter = rvVisitors!!.adapter
                                attachScrollerAndFilter()
                            } else {
                                (visitorsAdapter as VisitorsAdapter).clear()
                                (visitorsAdapter as VisitorsAdapter).addAll(result)
                            }
                            // Reapplies any search text so the refreshed rows pass through the
                            // same filter the user typed.
                            if (svSearch!!.query != "") {
                                val adapter = rvVisitors!!.adapter as VisitorsAdapter
                                adapter.filter.filter(svSearch!!.query)
                            }
                            // Returns to the top so the refreshed list starts at its first row.
                            rvVisitors!!.scrollToPosition(0)
                        }
                    }
                    // Runs for null results too, so the spinner stops whenever the callback
                    // reaches this block.
                    refreshLayout!!.isRefreshing = false
                }
            } catch (e: Exception) {
                Log.e("FROM CRASLYTICS: ", "somn here is null")
            }
        })
    }

    /**
     * Turns the session's untyped output into a visitor list, or into null when a non-blank
     * message reports an error; forceApiCall is passed straight to the session.
     */
    fun getVisitors(forceApiCall: Boolean, callback: (ArrayList<PostingUser>?) -> Unit) {
        appSession.getVisitors(activity, forceApiCall, object: ObjectServiceHandler {
            override fun processFinish(output: Any?, message: String?, success: Boolean?) {
                var data : ArrayList<PostingUser>? = null
                if (message == null || message.isBlank()) {
                    data = output as ArrayList<PostingUser>
                }

                callback(data)
            }
        })
    }

    fun tryGoToChatActivity(view: View) {
        // Each row's tag holds the receiver's id as text, for example "42" becomes 42; a
        // non-numeric tag throws here.
        val receiverId = view.tag.toString().toInt()

        // Getting target user object
        // If found then go to chat
        var targetUser : PostingUser? = null
        // Linear scan where the last matching id wins. If nothing matches, targetUser stays null
        // and the later !! throws inside the callback, where the exception is caught and logged.
        for (i in this.visitors!!.indices) {
            if (visitors?.get(i)?.id != null && receiverId == visitors?.get(i)?.id) {
                targetUser = visitors?.get(i)
            }
        }

        pbLoading!!.visibility = View.VISIBLE
        // The progress bar shown just above is hidden again in this callback, whatever the
        // outcome.
        service.verifyChatRoom(userId, receiverId, activity!!, object: ServicesHandler {
            override fun processFinish(output: String?, message: String?, success: Boolean?) {
                try {
                    pbLoading!!.visibility = View.GONE
                    // Unlocked before the JSON is parsed, so a parse failure or a missing user
                    // still re-enables taps.
                    isListClickable = true
                    if (message == null || message.isBlank()) {
                        val jsonOutput = JSONObject(output)
                        var chatId = jsonOutput["chat_id"]
                        // An empty chat_id is replaced by an id built from both users, for example
                        // userId 7 and receiverId 42 give "7to42".
                        if (chatId == "")
                            chatId = "${userId}to$receiverId"

                        val chatIntent = Intent(activity!!, ChatActivity::class.java)
                        chatIntent.putExtra("chatId", chatId.toString())
                        chatIntent.putExtra("userId", userId)
                        chatIntent.putExtra("receiverId", receiverId)
                        chatIntent.putExtra("chatUserName", "${targetUser!!.first_name} ${targetUser!!.last_name}")
                        chatIntent.putExtra("chatUserImage", targetUser!!.profile_image)
                        // Started from the host activity, so its onActivityResult receives the
                        // FROM_CHAT_ACTIVITY request code rather than this fragment.
                        activity!!.startActivityForResult(chatIntent, constants.FROM_CHAT_ACTIVITY)
                    }
                } catch (e: Exception) {
                    Log.e("FROM CRASLYTICS: ", "somn here is null")
                }
            }
        })


    }
}
