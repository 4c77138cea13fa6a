/*
 * Builds the contact screen from a swipe-refresh layout, fetches contacts through the app session
 * and fills a recycler view or an empty-state panel. onCreateView must run before onResume,
 * because onResume uses the views it looks up and relies on it resetting alreadyLoaded. The first
 * load and every pull-to-refresh both go through getContact. The first load passes false for
 * forceApiCall and refreshes pass true. The first load's callback sets canPullToRefresh, which
 * gates the refresh listener, and all view changes are posted with runOnUiThread.
 */
package co.brarodex.copaprose.Fragments

import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import co.brarodex.copaprose.Activities.MainActivity
import co.brarodex.copaprose.Adapters.ContactAdapter
import co.brarodex.copaprose.Models.ContactModel
import co.brarodex.copaprose.R
import co.brarodex.copaprose.Services.APIServices
import co.brarodex.copaprose.Services.AppSession
import co.brarodex.copaprose.Services.Constants
import co.brarodex.copaprose.Services.ObjectServiceHandler

/**
 * Shows the contact list with an empty-state view, loads it once per view and refreshes it on
 * pull.
 */
class ContactFragment : BrarodexFragment() {

    val service = APIServices()
    var appSession = AppSession.instance
    val constants = Constants.instance
    /**
     * Holds the recycler view's current adapter; onResume starts the first load only while the
     * view has none.
     */
    var contactAdapter: RecyclerView.Adapter<*>? = null
    var refreshLayout: SwipeRefreshLayout?=null
    var rvContact: RecyclerView? = null
    var clNoContact: ConstraintLayout? = null
    var pbLoading: ProgressBar? = null
    /**
     * Copy of the last list received, replaced on each successful load or refresh.
     */
    var contact:ArrayList<ContactModel>? = null
    /**
     * Once true, onResume skips both the first load and registering the refresh listener again.
     */
    var alreadyLoaded = false
    /**
     * Set by the first load's callback, whether or not that load returned a list.
     */
    var canPullToRefresh = false

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        // The inflated root is the SwipeRefreshLayout itself, so the other views are looked up
        // inside it.
        refreshLayout=inflater.inflate(R.layout.fragment_contact, container, false) as SwipeRefreshLayout
        rvContact = refreshLayout!!.findViewById<View>(R.id.rv_contact) as RecyclerView
        clNoContact = refreshLayout!!.findViewById<View>(R.id.cl_no_contact) as ConstraintLayout
        pbLoading = refreshLayout!!.findViewById<View>(R.id.pb_loading) as ProgressBar
        refreshLayout!!.isEnabled = true
        // A new view (the module opened again after going back) loads its list again.
        alreadyLoaded = false
        return refreshLayout
    }

    override fun onResume() {
        super.onResume()
        if(!alreadyLoaded) {
            // If the view already has an adapter, no first load starts, but the refresh listener
            // below is still registered.
            contactAdapter = rvContact!!.adapter
            if(contactAdapter == null) {
                // Passing false lets the session decide whether to call the API; view changes are
                // posted to the UI thread.
                getContact(false){ it: ArrayList<ContactModel>? ->
                    try {
                        canPullToRefresh = true
                        activity!!.runOnUiThread {
                            if (it != null) {
                                // The adapter gets a copy of the received list rather than the
                                // received list itself.
                                contact = ArrayList(it)
                                // An empty list and a null result both show the empty-state panel;
                                // only a non-empty list builds a new adapter and layout manager.
                                if (contact!!.size == 0) {
                                    clNoContact!!.visibility = View.VISIBLE
                                } else {
                                    clNoContact!!.visibility = View.GONE
                                    rvContact!!.layoutManager = LinearLayoutManager(activity!!)
                                    rvContact!!.adapter = ContactAdapter(contact!!, activity!!)
                                    contactAdapter = rvContact!!.adapter
                                }
                            } else {
                                clNoContact!!.visibility = View.VISIBLE
                            }
                            // The loading spinner is hidden once the result is handled, whichever
                            // branch ran.
                            pbLoading!!.visibility = View.GONE
                        }
                    }
                    catch (e:Exception) {
                        Log.e("FROM CRASLYTICS: ", "somn here is null")
                    }
                    // Set right after the view update is posted, so it can be true before that
                    // update has run.
                    alreadyLoaded = true
                }
            }

            refreshLayout!!.setOnRefreshListener {
                // Ignore pull-to-refresh until the first load has finished
                if(!canPullToRefresh){
                    // Stops the spinner that the pull gesture started, since no request is made.
                    refreshLayout!!.isRefreshing = false
                    return@setOnRefreshListener
                }

                // Passing true asks the session for a fresh API call; the result is applied as in
                // the first load, but the refresh spinner is stopped first.
                getContact(true){ it: ArrayList<ContactModel>? ->
                    try {
                        activity!!.runOnUiThread {
                            refreshLayout!!.isRefreshing = false
                            if (it != null) {
                                contact = ArrayList(it)
                                if (contact!!.size == 0) {
                                    clNoContact!!.visibility = View.VISIBLE
                                } else {
                                    clNoContact!!.visibility = View.GONE
                                    rvContact!!.layoutManager = LinearLayoutManager(activity!!)
                                    rvContact!!.adapter = ContactAdapter(contact!!, activity!!)
                                    contactAdapter = rvContact!!.adapter
                                }
                            } else {
                                clNoContact!!.visibility = View.VISIBLE
                            }
                            pbLoading!!.visibility = View.GONE
                        }
                    }
                    catch (e:Exception) {
                        Log.e("FROM CRASLYTICS: ", "somn here is null")
                    }
                }
            }
        }
    }

    override fun configureAppbar() {
        (activity as MainActivity).setAppbarTitle(resources.getString(R.string.contact))
        // Makes the fragment take part in the options menu, so onCreateOptionsMenu below runs.
        this.setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Removes items left by other screens before inflating this screen's menu.
        menu.clear()
        inflater.inflate(R.menu.appbar_clean_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Wraps the session's handler-based call in a callback that receives either the list or null.
     */
    fun getContact(forceApiCall:Boolean, callback:(ArrayList<ContactModel>?)->Unit){
        appSession.getContact(activity, forceApiCall, object : ObjectServiceHandler {
            override fun processFinish(result: Any?, error: String?, success: Boolean?) {
                // A blank error means the result holds the contact list
                var contactList:ArrayList<ContactModel>? = null
                if(error.isNullOrBlank()){
                    contactList = (result as ArrayList<ContactModel>)
                }
                // The callback gets null whenever the error is non-blank; the success flag is not
                // checked.
                callback(contactList)
            }
        })
    }
}
