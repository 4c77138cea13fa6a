/*
 * Shows one day's activities from the session schedule as a list with pull-to-refresh. newInstance
 * stores the day index in the fragment arguments, and onCreateView reads it back. onCreateView
 * then asks getSchedule for that day's activities and installs a DayActivitiesAdapter on the UI
 * thread. A swipe reloads through getSchedule, stops the spinner and asks MainActivity to refresh
 * its schedule, without using the reloaded list here. Loading failures stop the spinner through
 * stopRefreshSpinner instead of reaching the callback.
 */
package co.brarodex.copaprose.Fragments

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import co.brarodex.copaprose.Activities.MainActivity
import co.brarodex.copaprose.Adapters.DayActivitiesAdapter
import co.brarodex.copaprose.Models.ActivityModel
import co.brarodex.copaprose.Models.DayActivitiesModel
import co.brarodex.copaprose.R
import co.brarodex.copaprose.Services.AppSession
import co.brarodex.copaprose.Services.Constants
import co.brarodex.copaprose.Services.ObjectServiceHandler

class DayActivitiesFragment : Fragment() {
    /**
     * Assigned only after the first load's callback runs on the UI thread, so it stays null before
     * that or if loading fails.
     */
    var adapter : DayActivitiesAdapter? = null
    companion object {
        private val ARG_PARAM = "scheduleDayIndex"

        var appSession = AppSession.instance
        var constants = Constants.instance

        /**
         * The index stored here is required: without arguments, onCreateView loads nothing and
         * sets no refresh listener.
         */
        fun newInstance(scheduleDayIndex:Int): DayActivitiesFragment {
            val fragment = DayActivitiesFragment()
            val args = Bundle()
            args.putInt(ARG_PARAM, scheduleDayIndex)
            fragment.arguments = args
            return fragment
        }
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view : View = inflater.inflate(R.layout.fragment_day_activities, container, false)
        val swipeRefreshLayout : SwipeRefreshLayout = view.findViewById(R.id.swipeContainer)
        val recyclerView : RecyclerView = view.findViewById(R.id.rv_activities)
        var scheduleDayIndex = 0

        // Both the initial load and the refresh listener depend on this check, so a view created
        // without arguments gets neither.
        if(arguments != null && recyclerView.adapter == null ) {
            scheduleDayIndex = arguments!!.getInt(ARG_PARAM)

            getSchedule(false,scheduleDayIndex,
                    {activityList ->
                        try {
                            // View changes must happen on the UI thread. If the fragment has no
                            // activity by then, activity!! throws and the exception is only
                            // logged.
                            activity!!.runOnUiThread(
                                    {
                                        recyclerView.layoutManager = LinearLayoutManager(activity!!)
                                        recyclerView.adapter = DayActivitiesAdapter(activityList, activity!!, constants.SECCION_SCHEDULE)
                                        adapter = (recyclerView.adapter as DayActivitiesAdapter)
                                    })
                        } catch (e: Exception) {
                            Log.e("FROM CRASLYTICS: ", "somn here is null")
                        }
                    })

            swipeRefreshLayout.setOnRefreshListener(object: SwipeRefreshLayout.OnRefreshListener {
                override fun onRefresh() {
                    // Unlike the first load, this call passes true for forceApiCall.
                    getSchedule(true, scheduleDayIndex,
                            {activityList ->
                                try {
                                    activity!!.runOnUiThread(
                                            {
                                                // The fetched list is ignored here. The cast assumes
                                                // the host activity is a MainActivity, and a failed
                                                // cast is caught and logged like a null activity.
                                                swipeRefreshLayout.isRefreshing = false
                                                (activity as MainActivity).refreshSchedule()
                                            }
                                    )
                                } catch (e: Exception) {
                                    Log.e("FROM CRASLYTICS: ", "somn here is null")
                                }
                            })
                }
            })
        }


        return view
    }

    /**
     * Fetches the whole schedule through AppSession and hands the callback only the activities of
     * one day. For example, index 2 selects the third DayActivitiesModel. Null activities make !!
     * throw, which is handled like any other failure.
     */
    fun getSchedule(forceApiCall:Boolean, scheduleDayIndex: Int, callback:(ArrayList<ActivityModel>)->Unit){
        appSession.getSchedule(activity, forceApiCall, object: ObjectServiceHandler {
            override fun processFinish(result: Any?, error: String?, success: Boolean?) {
                try {
                    // On a non-blank error the callback is never invoked; the refresh spinner stops
                    // and the list shown stays.
                    if (error != null && !error.isBlank()) {
                        stopRefreshSpinner()
                    } else {
                        val resultArray = result as ArrayList<DayActivitiesModel>
                        // The index must be within the returned list. An out-of-range index
                        // throws, is logged, stops the refresh spinner and skips the callback.
                        val model = resultArray[scheduleDayIndex]
                        callback(model.activities!!)
                    }
                } catch (e: Exception) {
                    Log.e("FROM CRASLYTICS: ", "somn here is null")
                    stopRefreshSpinner()
                }
            }})
    }

    private fun stopRefreshSpinner() {
        // Finds the spinner through the fragment's current view, so nothing happens when the
        // fragment has no activity or view.
        activity?.runOnUiThread { view?.findViewById<SwipeRefreshLayout>(R.id.swipeContainer)?.isRefreshing = false }
    }
}
