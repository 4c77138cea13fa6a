/*
 * Shows the speakers list that AppSession provides, with search and pull-to-refresh, and opens a
 * detail popup when a row is tapped. onCreateView binds the views and clears the load state.
 * onResume then makes one request with forceApiCall false and registers the refresh listener,
 * which makes the same request with forceApiCall true. Both callbacks switch to the UI thread,
 * build or refill the SpeakerListAdapter, connect the SearchView to the adapter's filter, and mark
 * the list as loaded. canPullToRefresh stays false until the first request answers, so a swipe
 * made before then only stops the spinner.
 */
package co.brarodex.copaprose.Fragments

import android.app.Dialog
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import co.brarodex.copaprose.Activities.MainActivity
import co.brarodex.copaprose.Adapters.SpeakerListAdapter
import co.brarodex.copaprose.AppConfigurator
import co.brarodex.copaprose.Models.SpeakerModel
import co.brarodex.copaprose.R
import co.brarodex.copaprose.Services.AppSession
import co.brarodex.copaprose.Services.Constants
import co.brarodex.copaprose.Services.ObjectServiceHandler
import co.brarodex.copaprose.Utils.CustomAlert

import java.util.ArrayList

class SpeakersFragment : BrarodexFragment() {

    /**
     * Holds a copy of the last non-null result; openSpeakerDetailPopup searches it by id, and rows
     * exist only after it has been set.
     */
    var speakers : ArrayList<SpeakerModel>? = null
    var speakersAdapter : SpeakerListAdapter? = null
    var fragmentTitle = ""

    /**
     * Set true only after a non-empty list has been bound, so an empty or failed result lets the
     * next onResume request the list again.
     */
    var alreadyLoaded : Boolean = false
    /**
     * Becomes true in each callback, including failed ones, and stays false between onCreateView
     * and the first answer.
     */
    var canPullToRefresh : Boolean = false

    var fragmentView : SwipeRefreshLayout? = null
    var rvSpeakers : RecyclerView? = null
    var svSearch : SearchView? = null
    var tvEmptyResults : TextView? = null
    var pbLoading : ProgressBar? = null

    var appSession = AppSession.instance
    var constants = Constants.instance

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        fragmentView = inflater.inflate(R.layout.fragment_speakers, container, false) as SwipeRefreshLayout
        rvSpeakers = fragmentView!!.findViewById(R.id.rv_speakers)
        svSearch = fragmentView!!.findViewById(R.id.sv_search)
        svSearch?.setBackgroundColor(AppConfigurator.getMainColor(context))
        tvEmptyResults = fragmentView!!.findViewById(R.id.tv_empty_results)
        pbLoading = fragmentView!!.findViewById(R.id.pb_loading)
        tvEmptyResults!!.visibility = View.GONE
        // A new view (the module opened again after going back) loads its list again.
        alreadyLoaded = false
        speakersAdapter = null

        return fragmentView
    }

    override fun onResume() {
        super.onResume()

        // Both checks are reset in onCreateView, so the request and the listener setup run once
        // per created view and are skipped on later resumes of that view.
        if(!alreadyLoaded && speakersAdapter == null) {
            getSpeakers(false, { _speakers ->
                try{
                    // Views are touched only inside runOnUiThread. The try covers only reaching
                    // the activity and posting the block: if the fragment is detached, activity!!
                    // throws and the result is dropped after a log line.
                    activity!!.runOnUiThread(
                            {
                                if(_speakers != null) {
                                    speakers = ArrayList(_speakers)

                                    // An empty list binds nothing and leaves alreadyLoaded false.
                                    if(speakers!!.size > 0){
                                        rvSpeakers!!.layoutManager = LinearLayoutManager(activity!!)
                                        rvSpeakers!!.adapter = SpeakerListAdapter(speakers!!, activity!!, View.OnClickListener { view -> openSpeakerDetailPopup(view) } )
                                        speakersAdapter = rvSpeakers!!.adapter as SpeakerListAdapter

                                        svSearch?.setOnQueryTextListener(object: SearchView.OnQueryTextListener{
                                            override fun onQueryTextSubmit(query: String): Boolean {
                                                return false
                                            }

                                            override fun onQueryTextChange(newText: String): Boolean {
                                                val adapter = rvSpeakers!!.adapter as SpeakerListAdapter
                                                // Each keystroke filters the adapter; returning
                                                // false leaves the SearchView's default handling in
                                                // place.
                                                adapter.getFilter().filter(newText)
                                                return false
                                            }

                                        })

                                        tvEmptyResults!!.visibility = View.VISIBLE
                                        alreadyLoaded = true
                                    }
                                }

                                // Runs for null, empty and filled results alike, so a failed load
                                // still hides the spinner and allows a pull-to-refresh.
                                canPullToRefresh = true
                                pbLoading!!.visibility = View.GONE
                            }
                    )
                }catch (e: Exception){
                    Log.e("FROM CRASLYTICS: ", "somn here is null")
                }
            })

            // Registered only when the first-load condition above held, so a pull made before the
            // first answer just clears the spinner.
            fragmentView!!.setOnRefreshListener({
                if(!canPullToRefresh){
                    fragmentView!!.isRefreshing = false
                }else{
                    // Unlike the first load, this passes forceApiCall as true.
                    getSpeakers(true, { _speakers ->
                        try{
                            activity!!.runOnUiThread(
                                    {
                                        if(_speakers != null) {
                                            speakers = ArrayList(_speakers)

                                            if(speakers!!.size > 0){
                                                // Reaching here with no adapter means the earlier
                                                // load came back empty or failed, so the list and
                                                // search are set up as in onResume.
                                                if(speakersAdapter == null){
                                                    rvSpeakers!!.layoutManager = LinearLayoutManager(activity!!)
                                                    rvSpeakers!!.adapter = SpeakerListAdapter(speakers!!, activity!!, View.OnClickListener { view -> openSpeakerDetailPopup(view) } )

                                                    svSearch?.setOnQueryTextListener(object: SearchView.OnQueryTextListener{
                                                        override fun onQueryTextSubmit(query: String): Boolean {
                                                            return false
                                                        }

                                                        override fun onQueryTextChange(newText: String): Boolean {
                                                            val adapter = rvSpeakers!!.adapter as SpeakerListAdapter
                                                            adapter.getFilter().filter(newText)
                                                            return false
                                                        }

                                                    })
                                                } else {
                                                    // With an adapter already bound, its contents are
                                                    // replaced in place with the new result.
                                                    speakersAdapter!!.clear()
                                                    speakersAdapter!!.addAll(_speakers)
                                                }

                                                tvEmptyResults!!.visibility = View.VISIBLE
                                                alreadyLoaded = true
                                            }
                                        }

                                        // The refresh spinner is cleared whatever the result was.
                                        fragmentView!!.isRefreshing = false
                                        canPullToRefresh = true
                                    }
                            )
                        }catch (e: Exception){
                            Log.e("FROM CRASLYTICS: ", "somn here is null")
                        }
                    })
                }
            })
        }
    }

    override fun configureAppbar() {
        fragmentTitle = resources.getString(R.string.speakers)
        (activity as MainActivity).setAppbarTitle(fragmentTitle)
        // Needed so the framework calls onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clearing first drops items left by earlier screens before the plain appbar menu is
        // inflated.
        menu.clear()
        inflater.inflate(R.menu.appbar_clean_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    fun getSpeakers(forceApiCall: Boolean, callback: (ArrayList<SpeakerModel>?) -> Unit) {
        appSession.getSpeakers(activity, forceApiCall, object: ObjectServiceHandler{
            override fun processFinish(result: Any?, errMsg: String?, success: Boolean?) {
                var _speakers : ArrayList<SpeakerModel>? = arrayListOf()

                // Any non-blank error message makes the callback get null; success is not looked
                // at.
                if(errMsg == null || errMsg.isBlank()) {
                    // The result is cast without a check, so a non-ArrayList result throws here.
                    // For example, errMsg null, "" or "  " leads to the cast, while "timeout"
                    // makes the callback receive null.
                    _speakers = (result as ArrayList<SpeakerModel>)
                }else{
                    _speakers = null
                }

                callback(_speakers)
            }
        })
    }

    /*
        Looks up the speaker whose id matches the clicked view's tag and shows its detail popup.
     */
    fun openSpeakerDetailPopup(v: View){
        // The row's tag must be text that parses as an Int, otherwise toInt throws
        // NumberFormatException.
        val speakerId = v.tag.toString().toInt()
        var speakerModel : SpeakerModel? = null
        // A linear scan that stops at the first matching id; if nothing matches, speakerModel
        // stays null and is passed on as null.
        for(i in 0..speakers!!.count() -1){
            if(speakers!![i].id == speakerId){
                speakerModel = speakers!![i]
                break
            }
        }

        val customAlert = CustomAlert()
        // Each tap creates a new Dialog for the popup.
        customAlert.showSpeakerDetailPopup(speakerModel, activity!!, Dialog(activity!!))
    }
}
