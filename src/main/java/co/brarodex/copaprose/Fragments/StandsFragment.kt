/*
 * Shows a pull-to-refresh list of stands that the user can filter with a search box, open in a
 * detail popup and, if the stand is still unrated, give a score. Stand data comes from AppSession
 * through getStands, and each callback posts its view changes with runOnUiThread. The first load
 * runs only when the list has no adapter, and it turns on pull-to-refresh. Each refresh forces a
 * new fetch and then either builds the adapter or clears and refills it. openStandDetail sets
 * selectedStand and tvRateLabel, which onRatingChanged then reads, so a rating must come after a
 * detail popup has been opened.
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
import android.view.View
import android.view.ViewGroup
import android.widget.RatingBar
import android.widget.TextView
import co.brarodex.copaprose.AppConfigurator
import co.brarodex.copaprose.R
import co.brarodex.copaprose.Adapters.StandsAdapter
import co.brarodex.copaprose.Models.StandModel
import co.brarodex.copaprose.Services.APIServices
import co.brarodex.copaprose.Services.AppSession
import co.brarodex.copaprose.Services.Constants
import co.brarodex.copaprose.Services.ObjectServiceHandler
import co.brarodex.copaprose.Services.ServicesHandler
import co.brarodex.copaprose.Utils.CustomAlert
import java.util.ArrayList

/**
 * The fragment implements the rating listener so that openStandDetail can register it on the
 * popup's RatingBar.
 */
class StandsFragment : BrarodexFragment(), RatingBar.OnRatingBarChangeListener {
    var refreshLayout: SwipeRefreshLayout? = null
    var svSearch: SearchView? = null
    var rvStands: RecyclerView? = null
    var tvEmptyResults : TextView? = null
    val service = APIServices()
    var stands : ArrayList<StandModel>? = null
    var selectedStand : StandModel? = null
    var appSession = AppSession.instance
    var standsAdapter : RecyclerView.Adapter<*>? = null
    var tvRateLabel : TextView? = null
    /**
     * This stays false until the first fetch callback reaches the UI thread. A pull before then
     * only stops the spinner.
     */
    var canPullToRefresh = false
    val constants = Constants.instance

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The inflated root must itself be the SwipeRefreshLayout, or this cast throws.
        refreshLayout = inflater.inflate(R.layout.fragment_stands, container, false) as SwipeRefreshLayout
        rvStands = refreshLayout!!.findViewById(R.id.rv_stands)
        svSearch = refreshLayout!!.findViewById(R.id.sv_search)
        svSearch?.setBackgroundColor(AppConfigurator.getMainColor(context))
        tvEmptyResults = refreshLayout!!.findViewById(R.id.tv_empty_results)

        tvEmptyResults!!.visibility = View.GONE
        standsAdapter = rvStands!!.adapter

        // The first load runs only while the RecyclerView has no adapter.
        if(standsAdapter == null) {
            // Passing false lets AppSession decide how to answer. A refresh passes true instead.
            getStands(false) { fetchedData ->
                try {
                // If the fragment is detached, activity!! throws. The catch below only logs the
                // exception, so the result is dropped.
                activity!!.runOnUiThread {
                    canPullToRefresh = true
                    if (fetchedData != null) {
                        // The fragment keeps its own copy of the list. openStandDetail searches
                        // this copy by id.
                        stands = ArrayList(fetchedData)
                        if (stands!!.size > 0) {
                            rvStands!!.layoutManager = LinearLayoutManager(activity!!)
                            // The click listener passes the row view to openStandDetail, which
                            // reads the stand id from the view's tag.
                            rvStands!!.adapter = StandsAdapter(stands!! as ArrayList<StandModel?>, activity!!, View.OnClickListener { v -> openStandDetail(v) })
                            standsAdapter = rvStands!!.adapter
                            // The search listener is attached only when the first load returns
                            // rows. Returning false leaves the default SearchView handling in
                            // place.
                            svSearch?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                                override fun onQueryTextChange(newText: String): Boolean {
                                            (rvStands!!.adapter as StandsAdapter).filter.filter(newText)
                                    return false
                                }

                                override fun onQueryTextSubmit(query: String): Boolean {
                                    return false
                                }

                            })
                            tvEmptyResults!!.visibility = View.VISIBLE
                        }
                    }
                }
                } catch(e:Exception){
                    Log.e("FROM CRASLYTICS: ","somn here is null")
                }
            }
        }
        refreshLayout!!.setOnRefreshListener {
            // A refresh before the first load has finished is ignored, so two fetches cannot
            // overlap at startup.
            if (!canPullToRefresh) {
                refreshLayout!!.isRefreshing = false
            } else {
                getStands(true) { fetchedData ->
                    try {
                        activity!!.runOnUiThread {
                            if (fetchedData != null) {
                                stands = ArrayList(fetchedData)
                                if (stands!!.size == 0) {
                                    tvEmptyResults!!.visibility = View.GONE
                                    // The rows of the earlier list go too.
                                    (standsAdapter as StandsAdapter?)?.clear()
                                } else {
                                    // The adapter is still null if the first load failed or
                                    // returned no rows, so it is built here instead of refilled.
                                    if (standsAdapter == null) {
                                        rvStands!!.layoutManager = LinearLayoutManager(activity!!)
                                        rvStands!!.adapter = StandsAdapter(stands!! as ArrayList<StandModel?>, activity!!, View.OnClickListener { v -> openStandDetail(v) })
                                        standsAdapter = rvStands!!.adapter
                                    } else {
                                        (standsAdapter as StandsAdapter).clear()
                                        (standsAdapter as StandsAdapter).addAll(fetchedData)
                                    }
                                    tvEmptyResults!!.visibility = View.VISIBLE
                                }
                            }
                            // The spinner stops on every callback that reaches the UI thread,
                            // including one with null data.
                            refreshLayout!!.isRefreshing = false
                        }
                    } catch (e: Exception) {
                        Log.e("FROM CRASLYTICS: ", "somn here is null")
                    }
                }
            }
        }
        return refreshLayout
    }

    fun getStands(forceApiCall: Boolean, callback: (ArrayList<StandModel>?) -> Unit){
        appSession.getStands(activity, forceApiCall, object : ObjectServiceHandler{
            override fun processFinish(fetchedData: Any?, errorCode: String?, success: Boolean?) {
                // A null or blank errorCode means fetchedData is cast to the list. Any error code
                // yields null, and callers then keep the list they already have.
                var result : ArrayList<StandModel>? = ArrayList<StandModel>()
                if (errorCode.isNullOrBlank()){
                    result = fetchedData as ArrayList<StandModel>
                } else {
                    result = null
                }
                callback(result)
            }
        })
    }

    fun openStandDetail(child: View) {
        val dialog = Dialog(activity!!)
        // The tag must hold an integer id, or toInt throws. If no stand matches, stand stays null
        // and the selectedStand!! check below throws.
        val standId = child.tag.toString().toInt()
        var stand: StandModel? = null
        for (s in stands!!) {
            if(s.id == standId) {
                stand = s
                break
            }
        }

        val alert = CustomAlert()
        alert.showStandDetailPopup(stand, activity!!, dialog)
        selectedStand = stand
        // The label is kept so that the confirm handler can show it after a rating is confirmed.
        tvRateLabel = dialog.findViewById(R.id.tv_rate_label)
        val rbRate = dialog.findViewById<RatingBar>(R.id.rb_rate)
        // Only unrated stands can be rated
        if (selectedStand!!.user_score == null || selectedStand!!.user_score == 0) {
            rbRate.onRatingBarChangeListener = this
        }

    }

    override fun onRatingChanged(ratingBar: RatingBar?, rating: Float, fromUser: Boolean) {
        // The check on fromUser ignores changes made in code, such as the reset in the dismiss
        // listener below, which would otherwise open another confirm popup.
        if (fromUser) {
            val dialog = Dialog(activity!!)
            val alert = CustomAlert()
            val confirmMessageTemplate = resources.getString(R.string.confirm_stand_rate)
            // The rating is cut to an integer. For example, 3.5 becomes 3, which replaces {x}, and
            // the stand name replaces {y}.
            val confirmMessage = confirmMessageTemplate.replace("{x}", rating.toInt().toString()).replace("{y}", selectedStand!!.stand_name!!)
            val confirmButton = alert.showPopup(resources.getString(R.string.rate_stand), R.string.defaultAlert, confirmMessage, true, activity!!, dialog)
            confirmButton.setOnClickListener({
                dialog.dismiss()
                // The score is stored locally before the server answers, so the stand counts as
                // rated even if the request then fails.
                selectedStand!!.user_score = rating.toInt()
                tvRateLabel!!.visibility = View.VISIBLE
                service.rateStand(selectedStand!!.id!!, rating.toInt(), activity!!, object : ServicesHandler {
                    override fun processFinish(response: String?, errorCode: String?, success: Boolean?) {
                        try {
                            if (errorCode.isNullOrBlank()) {
                                // Only a reply with no error code passes the whole local list,
                                // including the new score, back to AppSession.
                                appSession.updateStands(stands, activity!!)
                            }
                        } catch (e:Exception){
                            Log.e("FROM CRASLYTICS: ","somn here is null")
                        }
                    }
                })
            })
            // Show the stored score again, or clear the bar if the rating was not confirmed
            dialog.setOnDismissListener {
                if (selectedStand!!.user_score != null) {
                    ratingBar!!.rating = selectedStand!!.user_score!!.toFloat()
                } else {
                    ratingBar!!.rating = 0f
                }
            }
        }
    }

    fun updateList() {
        // Only the stands field is replaced. The adapter and its visible rows stay as they were.
        getStands(false) { fetchedData ->
            if(fetchedData != null) {
                stands = ArrayList(fetchedData)
            }
        }
    }

    /**
     * This fragment does no app bar setup.
     */
    override fun configureAppbar() {

    }
}
