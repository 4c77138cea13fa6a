/*
 * Shows an event's schedule as swipeable day pages with day tabs, and replaces the app bar title
 * with the event slogan. Every resume asks the session for the schedule without forcing an API
 * call, then rebuilds the pager and tabs on the UI thread; event info is fetched only on the first
 * resume. The pager position kept in currentFragmentPosition restores the page after a rebuild and
 * picks the day that refreshSchedule reloads. onCreateView must run before any setup, since the
 * setup methods find their views through fragmentView.
 */
package co.brarodex.copaprose.Fragments

import android.content.Intent
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import co.brarodex.copaprose.Activities.ActivitySearchActivity
import co.brarodex.copaprose.Activities.MainActivity
import co.brarodex.copaprose.Adapters.FragmentAdapter
import co.brarodex.copaprose.AppConfigurator
import co.brarodex.copaprose.Models.ActivityModel
import co.brarodex.copaprose.Models.DayActivitiesModel
import co.brarodex.copaprose.Models.EventInfo
import co.brarodex.copaprose.R
import co.brarodex.copaprose.Services.AppSession
import co.brarodex.copaprose.Services.Constants
import co.brarodex.copaprose.Services.ObjectServiceHandler

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class ScheduleFragment : BrarodexFragment() {

    //Declarations
    var fragmentTitle: String = ""
    var appSession= AppSession.instance
    var constants = Constants.instance
    var eventInfo: EventInfo? = null
    var schedule: ArrayList<DayActivitiesModel>? = null
    var fragments : ArrayList<DayActivitiesFragment>? = null
    /**
     * Set from onPageScrolled, which reports the first visible page, so during a swipe back it
     * already holds the previous index.
     */
    var currentFragmentPosition : Int? = 0
    /**
     * Stays null until the first setupTabs call, and setupDayPager uses that null to tell a first
     * build from a rebuild.
     */
    var dayTabs: TabLayout? = null
    var dayPager: ViewPager? = null
    var pbLoading: ProgressBar? = null
    var fragmentView: View? = null

    companion object {
        fun newInstance(): Fragment = ScheduleFragment()
    }

    /**
     * Limits loadEventInfo to one call per fragment instance, while loadSchedule runs on every
     * resume.
     */
    var alreadyLoaded = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        fragmentView = inflater.inflate(R.layout.fragment_schedule, container, false)
        pbLoading = fragmentView!!.findViewById(R.id.pb_loading)
        return  fragmentView
    }

    public override fun onResume() {
        super.onResume()
        loadSchedule()
        if (!alreadyLoaded)
        {
            loadEventInfo()
            alreadyLoaded = true
        }
    }

    override fun configureAppbar() {
        fragmentTitle=resources.getString(R.string.schedule)
        (activity as MainActivity).setAppbarTitle(fragmentTitle)
        // Without this, onCreateOptionsMenu below is never called for this fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, menuInflater: MenuInflater) {
        // Clearing first drops items added by the activity or earlier fragments, so only the
        // search menu shows.
        menu.clear()
        menuInflater.inflate(R.menu.appbar_w_search_menu, menu)
        super.onCreateOptionsMenu(menu, menuInflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_search->{
                // The search item opens the search screen; any other item falls through to the
                // default handling.
                startActivity(Intent(activity, ActivitySearchActivity::class.java))
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    fun loadEventInfo()
    {
        appSession.getEventInfo(activity, forceApiCall = false, servicesHandler = object : ObjectServiceHandler{
            override fun processFinish(data: Any?, message: String?, success: Boolean?) {
                // A null or blank message means success. On failure, without a slogan, or once the
                // screen was left, the app bar keeps its title.
                if (message.isNullOrBlank())
                {
                    // The cast throws if a successful call delivers null or another type.
                    eventInfo = data as EventInfo
                    eventInfo!!.slogan?.let { (activity as? MainActivity)?.setAppbarTitle(it) }
                }
            }
        })
    }

    fun loadSchedule()
    {
        appSession.getSchedule(activity,forceApiCall = false,servicesHandler = object : ObjectServiceHandler{
            override fun processFinish(data: Any?, message: String?, success: Boolean?) {
                if (message.isNullOrBlank())
                {
                    try
                    {
                        // The callback may arrive off the main thread, so views change on the UI
                        // thread; activity!! throws once detached, which the catch below absorbs.
                        activity!!.runOnUiThread {
                            schedule= data as ArrayList<DayActivitiesModel>
                            // Tabs bind to the dayPager that setupDayPager assigns, so this order
                            // is needed.
                            setupDayPager()
                            setupTabs()
                        }
                    }
                    catch (ex: Exception)
                    {
                        // The fragment may no longer be attached to an activity
                    }

                }
            }
        })
    }

    fun setupDayPager()
    {
        // A fresh list and adapter on every call means a rebuild replaces the day fragments
        // instead of adding to them.
        fragments = ArrayList()
        val pagerAdapter = FragmentAdapter(childFragmentManager)
        var position = 0
        val locale = Locale.getDefault()

        val df = SimpleDateFormat("yyyy-MM-dd", locale)
        // Days match as text, so a day string must equal today's formatted value exactly to become
        // the start page; otherwise position stays 0, and if several match the last one wins.
        val currentDay= df.format(Date())

        for (i in 0 until schedule!!.size)
        {
            var title = ""
            try{
                if (currentDay == schedule!![i].day)
                {
                    position = i
                }
                val newDate = df.parse(schedule!![i].day)
                val cal = Calendar.getInstance()
                cal.time = newDate as Date
                // A day parsed to the 5th that falls on a Tuesday gets the title "5 Tuesday" in an
                // English locale.
                title = cal.get(Calendar.DAY_OF_MONTH).toString()
                val dfWeek = SimpleDateFormat("EEEE", Locale.getDefault())
                title +=" "+ dfWeek.format(newDate)
            }
            catch (ex: Exception){
                // Unparseable day: the tab keeps an empty title
            }
            val dayFragment = DayActivitiesFragment.newInstance(i)

            pagerAdapter.addFragment(dayFragment, title)
            fragments!!.add(dayFragment)
        }

        dayPager = fragmentView!!.findViewById(R.id.vp_days)
        dayPager!!.setBackgroundColor(AppConfigurator.getMainColor(context))

        dayPager!!.addOnPageChangeListener(object: ViewPager.OnPageChangeListener{
            override fun onPageScrollStateChanged(state: Int) { }
            override fun onPageScrolled(dayFragmentPosition: Int, positionOffset: Float, positionOffsetPixels: Int) { currentFragmentPosition = dayFragmentPosition }
            override fun onPageSelected(position: Int) { }
        })

        dayPager!!.adapter = pagerAdapter
        // The spinner hides only once the pager has its adapter.
        pbLoading!!.visibility = View.GONE

        // The first build opens today's page; later rebuilds keep the user's page, so with four
        // days and today at index 2, a user who swiped to index 3 stays there after the next
        // resume.
        if (dayTabs == null)
            dayPager!!.setCurrentItem(position, false)
        else
            dayPager!!.setCurrentItem(currentFragmentPosition!!, false)
    }

    fun setupTabs()
    {
        dayTabs = fragmentView!!.findViewById(R.id.tl_days)
        dayTabs!!.setBackgroundColor(AppConfigurator.getMainColor(context))
        dayTabs!!.setupWithViewPager(dayPager)
        // Four or more days make the tabs scroll; up to three share the width.
        if (dayTabs!!.tabCount>3)
        {
            dayTabs!!.tabMode = TabLayout.MODE_SCROLLABLE
        }
        else
        {
            dayTabs!!.tabMode = TabLayout.MODE_FIXED
        }
    }


    /**
     * Reloads only the visible day from the API and swaps its list contents; calling it before the
     * first pager build, or with a position past the list, throws and is caught below.
     */
    fun refreshSchedule()
    {
        try
        {
            val currentDayFragment = fragments!![currentFragmentPosition!!]
            // forceApiCall bypasses the cache for just the visible day.
            currentDayFragment.getSchedule(forceApiCall = true, scheduleDayIndex = currentFragmentPosition!!, callback = {
                activities: ArrayList<ActivityModel> ->
                try {
                    activity!!.runOnUiThread {

                        // Clearing and refilling in one UI-thread block keeps old and new
                        // activities from showing together.
                        currentDayFragment.adapter!!.clear()
                        currentDayFragment.adapter!!.addAll(activities)
                    }
                }
                catch (ex: Exception){
                    // The fragment may no longer be attached to an activity
                }
            })
        }
        catch (ex: Exception)
        {
            // No day fragment exists yet for the current position
        }
    }
}
