/*
 * Shows a pull-to-refresh list of about entries, loaded through the app session the first time
 * each view resumes and again on every swipe. onCreateView inflates the layout and clears the
 * loaded flag. onResume starts the first load, sets the adapter on the UI thread, then installs
 * the refresh listener. getAboutData turns the session's handler result into a list or null, and a
 * tapped row opens the detail activity with that row's index.
 */
package co.brarodex.copaprose.Fragments

import android.content.Intent
import android.os.Bundle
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

import co.brarodex.copaprose.Activities.AboutDetailActivity
import co.brarodex.copaprose.Activities.MainActivity
import co.brarodex.copaprose.Adapters.AboutAdapter
import co.brarodex.copaprose.Models.AboutModel
import co.brarodex.copaprose.R
import co.brarodex.copaprose.Services.AppSession
import co.brarodex.copaprose.Services.Constants
import co.brarodex.copaprose.Services.ObjectServiceHandler

class AboutFragment : BrarodexFragment() {

    var appSession: AppSession = AppSession.instance
    var constants: Constants = Constants.instance
    var rvAbout: RecyclerView? = null
    var pbLoading: ProgressBar? = null
    var fragmentView: SwipeRefreshLayout? = null
    /**
     * Stays false until the first load's callback runs, so swipes made before then only stop the
     * spinner.
     */
    var canPullToRefresh: Boolean = false
    var aboutData: ArrayList<AboutModel>? = null
    var aboutAdapter: RecyclerView.Adapter<*>? = null
    var alreadyLoaded: Boolean = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // The layout's root must be a SwipeRefreshLayout, or this cast throws.
        fragmentView = inflater.inflate(R.layout.fragment_about, container, false) as SwipeRefreshLayout
        rvAbout = fragmentView!!.findViewById(R.id.rv_about) as RecyclerView
        pbLoading = fragmentView!!.findViewById(R.id.pb_loading) as ProgressBar
        fragmentView!!.isEnabled = true
        // A new view (the module opened again after going back) loads its list again.
        alreadyLoaded = false

        return fragmentView
    }

    override fun onResume() {
        super.onResume()

        if(!alreadyLoaded){
            // A view that already has an adapter skips the first load but still gets the refresh
            // listener below.
            aboutAdapter = rvAbout!!.adapter
            if(aboutAdapter == null) {
                // The first load passes false for forceApiCall, while a swipe passes true.
                getAboutData(false,  { aboutDataCallback ->
                    try {
                        canPullToRefresh = true
                        // A failed first load shows an empty list.
                        aboutData = aboutDataCallback ?: ArrayList()
                        // View changes are posted to the UI thread, since the session callback is
                        // not required to run there.
                        activity!!.runOnUiThread {
                            rvAbout!!.layoutManager = LinearLayoutManager(activity)
                            // Each row's tag must hold a number in text form; otherwise toInt
                            // throws when the row is tapped.
                            rvAbout!!.adapter = AboutAdapter(aboutData!!, activity!!, View.OnClickListener { itemClicked ->
                                openAboutDetail(itemClicked.tag.toString().toInt())
                            })
                            aboutAdapter = rvAbout!!.adapter
                            pbLoading!!.visibility = View.GONE
                        }
                    }catch (e: Exception){
                        // somn here is null
                        Log.e("FROM CRASLYTICS: ", "somn here is null")
                    }
                })
                // This is set as soon as the request starts, not when data arrives, so a second
                // resume of the same view never starts another load.
                alreadyLoaded = true
            }

            // Setting the listener again on a later resume replaces the earlier one rather than
            // adding a second.
            fragmentView!!.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
                override fun onRefresh() {
                    if(!canPullToRefresh){
                        // can't pull to refresh at the moment, sorry!
                        fragmentView!!.isRefreshing = false
                    }else{
                        getAboutData(true,  { aboutDataCallback ->
                            aboutData = aboutDataCallback
                            // A refresh answered after the user left the screen is dropped.
                            activity?.runOnUiThread {
                                fragmentView!!.isRefreshing = false
                                // A failed refresh leaves the current adapter and rows on screen
                                // and only stops the spinner.
                                if(aboutData != null){
                                    rvAbout!!.layoutManager = LinearLayoutManager(activity)
                                    rvAbout!!.adapter = AboutAdapter(aboutData!!, activity!!, View.OnClickListener { itemClicked ->
                                        openAboutDetail(itemClicked.tag.toString().toInt())
                                    })
                                }
                            }
                        })
                    }
                }
            })
        }
    }

    override fun configureAppbar() {
        (activity as MainActivity).setAppbarTitle(resources.getString(R.string.about))
        // Without this flag, onCreateOptionsMenu below is never called for this fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clearing first removes items left by the previous screen, so only the clean menu's items
        // remain.
        menu.clear()
        inflater.inflate(R.menu.appbar_clean_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    fun getAboutData(forceApiCall: Boolean, callback: (ArrayList<AboutModel>?) -> Unit){
        appSession.getAboutData(activity, forceApiCall, object : ObjectServiceHandler {
            override fun processFinish(data: Any?, errorMessage: String?, success: Boolean?) {
                var responseArray: ArrayList<AboutModel>? = null
                // A null or blank error message means success and the data is taken as the list;
                // any other message hands the callback null instead.
                if(errorMessage == null || errorMessage.isBlank()){
                    // On success, data must be an ArrayList; only that outer type is checked, so
                    // elements of another type fail later, where they are used.
                    responseArray = data as ArrayList<AboutModel>
                }
                callback(responseArray)
            }
        })
    }

    fun openAboutDetail(aboutClickedIndex: Int) {
        val intent = Intent(activity!!, AboutDetailActivity::class.java)
        // The detail activity receives the tapped index under the key aboutClickedIndex.
        intent.putExtra("aboutClickedIndex", aboutClickedIndex)
        activity!!.startActivity(intent)
    }
}
