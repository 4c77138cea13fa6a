/*
 * Shows a searchable list of the activities in the schedule. On the first resume, a worker thread
 * asks AppSession for the schedule. Its callback stores the days in schedule and calls
 * inflateList, which flattens them into activities. On the UI thread it then builds a
 * DayActivitiesAdapter and filters it by the current query. Each change typed into the SearchView
 * is forwarded to that adapter's filter. When the rating screen returns with its rated flag set,
 * the schedule is fetched again and the list is rebuilt the same way.
 */
package co.brarodex.copaprose.Activities

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.View
import android.widget.TextView

import co.brarodex.copaprose.Adapters.DayActivitiesAdapter
import co.brarodex.copaprose.AppConfigurator
import co.brarodex.copaprose.Models.ActivityModel
import co.brarodex.copaprose.Models.DayActivitiesModel
import co.brarodex.copaprose.R
import co.brarodex.copaprose.Services.AppSession
import co.brarodex.copaprose.Services.Constants
import co.brarodex.copaprose.Services.ObjectServiceHandler

class ActivitySearchActivity : SponsorActivity() {

    private var appbar: Toolbar? = null
    /**
     * Flat list of every activity across all days; the same instance is cleared and refilled by
     * inflateList and handed to each new adapter.
     */
    var activities:ArrayList<ActivityModel>? = null
    var svSearch: SearchView? = null
    var rvActivities: RecyclerView? = null
    private var filteredActivities = ArrayList<String>()
    var tvEmptyResults: TextView? = null
    /**
     * Set only at the end of inflateList, so an errored or failed load leaves it false and the
     * next onResume fetches again.
     */
    var alreadyLoaded:Boolean = false
    var appSession = AppSession()
    var constants: Constants = Constants.instance
    /**
     * Day-grouped schedule last delivered by AppSession; inflateList reads it.
     */
    var schedule:ArrayList<DayActivitiesModel>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_activity_search)
        super.onCreate(savedInstanceState)

        rvActivities = findViewById(R.id.rv_filtered_activities)

        svSearch = findViewById(R.id.sv_search)
        svSearch?.setBackgroundColor(AppConfigurator.getMainColor(this))
        tvEmptyResults = findViewById(R.id.tv_empty_results)

        setupAppbar()
        setAppbarTitle(resources.getString(R.string.search))
        tvEmptyResults!!.visibility = View.GONE

        activities = ArrayList<ActivityModel>()

        svSearch?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String): Boolean {
                // Before the schedule is in there is no adapter yet; inflateList applies the query.
                (rvActivities!!.adapter as DayActivitiesAdapter?)?.getFilter()?.filter(newText);
                // Returning false leaves the SearchView's default handling of the change in place.
                return false
            }

            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only results from the rating screen matter; other request codes are ignored.
        if(requestCode == constants.FROM_ACTIVITY_RATED) {
            try {
                // A missing data intent throws here and lands in the empty catch, so the list
                // stays as it was.
                val isRefreshed:Boolean = data!!.getBooleanExtra(constants.EXTRA_IS_ACTIVITY_RATED, false)
                if(isRefreshed) {
                    // Passes true where onResume passes false; the callback replaces schedule and
                    // rebuilds the whole list.
                    appSession.getSchedule(this, true, object : ObjectServiceHandler {
                        override fun processFinish(itemResult: Any?, error: String?, err: Boolean?) {
                            try {
                                // A non-blank error drops the result and keeps the list currently
                                // shown.
                                if (!error.isNullOrBlank()){
                                    return
                                }
                                schedule = itemResult as ArrayList<DayActivitiesModel>
                                inflateList()


                            } catch (e: Exception) {
                                Log.e("FROM CRASLYTICS: ", "somn here is null")
                            }
                        }
                    })
                }
            }catch(e:Exception) {

            }

        }
    }

    override fun onResume() {
        super.onResume()
        if(!alreadyLoaded) {
            // The fetch starts on a worker thread, which is why inflateList moves to the UI thread
            // before touching views.
            Thread(Runnable {
                appSession.getSchedule(this, false, object:ObjectServiceHandler {
                    override fun processFinish(itemResult: Any?, error: String?, err: Boolean?) {
                        try {
                            if (!error.isNullOrBlank()){
                                return
                            }
                            schedule = itemResult as ArrayList<DayActivitiesModel>
                            inflateList()


                        } catch (e: Exception) {
                            Log.e("FROM CRASLYTICS: ", "somn here is null")
                        }
                    }
                })
            }).start()
        }
    }

    fun inflateList() {
        // Rebuild the flat list from the current schedule
        activities!!.clear()
        // An empty schedule gives the range 0..-1, which runs no iterations and yields an empty
        // adapter; days holding 3 and 2 activities give 5 entries, kept in day order.
        for(i in 0..(schedule!!.size - 1)) {
            val day:DayActivitiesModel = schedule!![i]!!
            for (j in 0..(day.activities!!.size - 1)) {
                activities!!.add(day.activities!![j])
            }
        }
        // View work is posted to the UI thread because inflateList is called from service
        // callbacks that may run off it.
        runOnUiThread {
            tvEmptyResults!!.visibility = View.VISIBLE
            rvActivities!!.layoutManager = (LinearLayoutManager(this))
            // A fresh adapter is built on every call, so earlier filter state is lost until the
            // query is reapplied below.
            rvActivities!!.adapter = (DayActivitiesAdapter(activities!!, this, constants.SECCION_SEARCH))

            rvActivities!!.adapter!!.notifyDataSetChanged()
            // What was typed meanwhile filters the new list.
            (rvActivities!!.adapter as DayActivitiesAdapter).getFilter().filter(svSearch!!.query)
            // Expands the search field and gives it focus once the list is ready.
            svSearch!!.setIconifiedByDefault(true);
            svSearch!!.isFocusable = (true);
            svSearch!!.isIconified = (false);
            svSearch!!.requestFocusFromTouch();
        }

        alreadyLoaded = true
    }

    /**
     * Tints the toolbar with the configured main color, makes it the action bar with an up button,
     * and hides its built-in title because setAppbarTitle writes to a separate TextView.
     */
    fun setupAppbar() {
        appbar = findViewById<View>(R.id.appbar) as Toolbar

        appbar?.setBackgroundColor(AppConfigurator.getMainColor(this))
        setSupportActionBar(appbar)

        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
    }

    fun setAppbarTitle(title: String) {
        val tv_title: TextView = findViewById<View>(R.id.cab_tv_title) as TextView
        tv_title.text = title
    }

    /**
     * Up navigation does the same as the back button and reports the event as handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }


}
