/*
 * Shows the user's chats in a pull-to-refresh RecyclerView, loading the chats and the current user
 * id through AppSession callbacks and opening ChatActivity when an item is tapped. onCreateView
 * must run first, because it looks up the views and builds the shared click listener that every
 * ChatListAdapter receives. onResume fetches only while alreadyLoaded is false and the list has no
 * adapter. It also installs the swipe handler, which calls refreshChats once canPullToRefresh is
 * set. Both load paths switch to the UI thread before changing views, and each shows either the
 * empty-state layout or the list.
 */
package co.brarodex.copaprose.Fragments

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.constraint.ConstraintLayout
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import co.brarodex.copaprose.Activities.ChatActivity
import co.brarodex.copaprose.Activities.MainActivity
import co.brarodex.copaprose.Adapters.ChatListAdapter
import co.brarodex.copaprose.Models.ChatModel
import co.brarodex.copaprose.Models.UserModel
import co.brarodex.copaprose.R
import co.brarodex.copaprose.Services.APIServices
import co.brarodex.copaprose.Services.AppSession
import co.brarodex.copaprose.Services.Constants
import co.brarodex.copaprose.Services.ObjectServiceHandler

class ChatListFragment: Fragment(){
    val service = APIServices()
    /**
     * Filled asynchronously by getUserId and read only when an item is tapped.
     */
    var userId: Int? = null
    var chats: ArrayList<ChatModel>? = null
    var alreadyLoaded: Boolean = false
    /**
     * Stays false until the first load callback returns, so swipes before then are ignored.
     */
    var canPullToRefresh: Boolean = false
    var receiverId: Int? = null
    /**
     * Holds the adapter built on the first non-empty load, which refreshChats then reuses instead
     * of replacing.
     */
    var chatsAdapter: RecyclerView.Adapter<out RecyclerView.ViewHolder>? = null
    var appSession = AppSession.instance
    val constants = Constants.instance

    var refreshLayout: SwipeRefreshLayout? = null
    var rvChats: RecyclerView? = null
    var clNoChats:ConstraintLayout? = null
    var pbLoading: ProgressBar? = null
    var btnVisitorList: Button? = null
    var chatItemAction: View.OnClickListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The layout root is the SwipeRefreshLayout itself, and it is also the view this method
        // returns.
        refreshLayout = inflater.inflate(R.layout.fragment_chat_list, container, false) as SwipeRefreshLayout

        rvChats = refreshLayout!!.findViewById<View>(R.id.rv_chats) as RecyclerView
        clNoChats = refreshLayout!!.findViewById<View>(R.id.cl_no_chats) as ConstraintLayout
        pbLoading = refreshLayout!!.findViewById<View>(R.id.pb_loading) as ProgressBar
        btnVisitorList = refreshLayout!!.findViewById<View>(R.id.btn_visitor_list) as Button

        chatItemAction =  View.OnClickListener { view ->
            val chat = view.tag.toString()
            var chatTemp: ChatModel? = null

            // Linear scan over the loaded chats, so if several entries match, the last one wins.
            for (i in 0 until chats!!.size) if (chats!![i].chat == chat) chatTemp = chats!![i]

            // Chat ids have the form "<userId>to<userId>"; the receiver is the side that isn't the current user
            val firstUserId = chat.split("to")[0].toInt()

            // Example: with userId 7, "7to12" gives receiverId 12 and "12to7" takes the else
            // branch, giving 12 as well; with userId still null, the first id is always used.
            if (userId != null && firstUserId == userId) receiverId = chat.split("to")[1].toInt()
            else receiverId = chat.split("to")[0].toInt()

            val intent = Intent(activity!!, ChatActivity::class.java)
            intent.putExtra("userId", userId)
            intent.putExtra("chatId", chat)
            intent.putExtra("receiverId", receiverId!!)
            intent.putExtra("chatUserName", "${chatTemp!!.user_chat!!.first_name} ${chatTemp.user_chat!!.last_name}")
            intent.putExtra("chatUserImage", chatTemp.profile_image)
            startActivity(intent)

            // Ignore further taps on this item until shortly after the chat screen was opened
            view.setOnClickListener(null)

            // The Handler is created during the click on the main thread, so the same listener is
            // put back on that thread after 500 ms.
            Handler().postDelayed({
                view.setOnClickListener(chatItemAction)
            }, 500)
        }

        btnVisitorList!!.setOnClickListener {
            val mainAct = activity!! as MainActivity
            val currentFrag = mainAct.currentFragment
            // The visitor page is index 1 of the tab pager, and the switch is only made when the
            // tabs fragment is the one currently shown.
            if(currentFrag is ChatTabsFragment){
                currentFrag.chatPager!!.setCurrentItem(1, true)
            }
        }

        return  refreshLayout
    }

    override fun onResume() {
        super.onResume()
        if(!alreadyLoaded){
            chatsAdapter = rvChats!!.adapter

            // If the list already has an adapter, the fetch is skipped and only the swipe listener
            // is installed.
            if(chatsAdapter == null){

                // Both requests start together, and nothing waits for the user id before the chats
                // are shown.
                getUserId{
                    userId = it
                }

                getChats(true){
                    chatsObj ->

                    try {
                        canPullToRefresh = true

                        activity!!.runOnUiThread{
                            if (chatsObj != null) {
                                chats = ArrayList(chatsObj)

                                if(chats!!.size == 0){
                                    clNoChats!!.visibility = ConstraintLayout.VISIBLE
                                    rvChats!!.visibility = View.GONE
                                }
                                else {
                                    clNoChats!!.visibility = ConstraintLayout.GONE
                                    rvChats!!.visibility = View.VISIBLE
                                    rvChats!!.layoutManager = LinearLayoutManager(activity!!)
                                    rvChats!!.adapter = ChatListAdapter(chats!!, activity!!, chatItemAction!!)
                                    chatsAdapter = rvChats!!.adapter
                                }
                            }
                            else{
                                // On a failed load the empty state is shown, but the list's
                                // visibility is left unchanged.
                                clNoChats!!.visibility = ConstraintLayout.VISIBLE
                            }

                            pbLoading!!.visibility = View.GONE
                        }
                    } catch (e: Exception) {
                        // The UI block is covered by this catch only when the callback already
                        // runs on the UI thread, because runOnUiThread then executes it at once
                        // instead of posting it.
                        Log.e("FROM CRASLYTICS: ", "somn here is null")
                    }

                    // Set once the first callback arrives, whether or not the load succeeded, so
                    // later resumes do not fetch again.
                    alreadyLoaded = true
                }
            }

            refreshLayout!!.setOnRefreshListener {
                // Cancels the spinner at once until the first load has returned.
                if(!canPullToRefresh) refreshLayout!!.setRefreshing(false)
                else refreshChats()
            }

        }

    }

    /**
     * Always forces an API call; if an adapter exists, its contents are cleared and refilled with
     * the new list rather than rebuilt.
     */
    fun refreshChats(){
        getChats(true){

            chatsObj ->

            try {
                activity!!.runOnUiThread {
                    if (chatsObj != null) {
                        chats = ArrayList(chatsObj)

                        if (chats!!.size == 0) {
                            clNoChats!!.visibility = ConstraintLayout.VISIBLE
                            rvChats!!.visibility = View.GONE
                        }
                        else {
                            clNoChats!!.visibility = ConstraintLayout.GONE
                            rvChats!!.visibility = View.VISIBLE
                            if(chatsAdapter == null){
                                rvChats!!.layoutManager = LinearLayoutManager(activity!!)
                                rvChats!!.adapter = ChatListAdapter(chats!!, activity!!, chatItemAction!!)
                                chatsAdapter = rvChats!!.adapter
                            }
                            else {
                                (chatsAdapter as ChatListAdapter).clear()
                                (chatsAdapter as ChatListAdapter).addAll(chatsObj)
                            }
                            // Puts the list back at the first item after each successful non-empty
                            // refresh.
                            rvChats!!.scrollToPosition(0)
                        }
                    }

                    // Runs for success, failure and empty results alike, so the refresh spinner
                    // always stops.
                    refreshLayout!!.setRefreshing(false)
                }
            } catch (e: Exception) {
                Log.e("FROM CRASLYTICS: ", "somn here is null")
            }
        }
    }

    fun getChats(forceApiCall: Boolean, callback:(ArrayList<ChatModel>?) -> Unit){
        appSession.getChats(activity, forceApiCall, object: ObjectServiceHandler {
            override fun processFinish(output: Any?, error: String?, success: Boolean?) {
                // A null or blank error counts as success, and the output is then cast to a chat
                // list; any other error is passed on as null.
                callback(if(error.isNullOrBlank()) output as ArrayList<ChatModel> else null)
            }
        })
    }

    fun getUserId(callback:(Int?) -> Unit){
        appSession.getUserData(activity, false, object: ObjectServiceHandler {
            override fun processFinish(output: Any?, error: String?, success: Boolean?) {
                // Falls back to 0 on error, so this callback never receives null from here.
                var userIdTemp = 0

                if(error.isNullOrBlank()){
                    val user = output as UserModel
                    userIdTemp = user.user_id.toInt()
                }

                callback(userIdTemp)
            }
        })
    }
}
