/*
 * Shows a two-tab pager with a stands list and a map, and lets the user rate a stand from its
 * detail popup. onResume builds the pager, picking the online venue map or an offline map after a
 * connectivity check, and loads the stands from the session into the stands field. openStandDetail
 * finds a stand by id in that list and, if it has no rating yet, listens to its rating bar.
 * onRatingChanged asks for confirmation, sends the rating, and on success saves the stands and
 * refreshes the list tab. openStandDetail reads stands with !!, so the load in onResume must
 * finish first, and onRatingChanged relies on selectedStand having been set by openStandDetail.
 */
package co.brarodex.copaprose.Fragments

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RatingBar

import co.brarodex.copaprose.Activities.MainActivity
import co.brarodex.copaprose.Adapters.FragmentAdapter
import co.brarodex.copaprose.AppConfigurator
import co.brarodex.copaprose.Models.StandModel
import co.brarodex.copaprose.R
import co.brarodex.copaprose.Services.APIServices
import co.brarodex.copaprose.Services.AppSession
import co.brarodex.copaprose.Services.Constants
import co.brarodex.copaprose.Services.ObjectServiceHandler
import co.brarodex.copaprose.Services.ServicesHandler
import co.brarodex.copaprose.Utils.CustomAlert

import io.pellatro.mapwizecomponents.ui.PellatroFragment
import io.pellatro.mapwizeformapbox.map.MapOptions

import android.support.v4.view.ViewPager

class OnlyStandsFragment : BrarodexFragment(), RatingBar.OnRatingBarChangeListener {

    var mapPager: ViewPager? = null
    var fragmentView: View? = null
    var mapTabs: TabLayout? = null
    var standsFragment: StandsFragment? = null
    var stands: ArrayList<StandModel>? = null
    var selectedStand: StandModel? = null
    /**
     * alreadyLoaded is set by the stands callback in onResume; networkTestFinished is set by the
     * contact request and read one second later. Nothing shown resets either back to false.
     */
    var alreadyLoaded = false
    var networkTestFinished = false
    companion object {
        fun newInstance(opts: MapOptions): OnlyStandsFragment {
            return OnlyStandsFragment()
        }
    }

    var appSession = AppSession.instance
    var constants = Constants.instance
    val service = APIServices()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        fragmentView = inflater.inflate(R.layout.fragment_map_and_stands, container, false)
        return fragmentView
    }

    override fun onResume() {
        super.onResume()
        trySetupMapPager()
        // A null result becomes an empty list, so a later lookup finds nothing instead of failing
        // on null. A failed cast is caught and logged, and stands keeps its previous value.
        appSession.getStands(this.activity, false, object : ObjectServiceHandler {
            override fun processFinish(data: Any?, error: String?, success: Boolean?) {
                try {
                    if (data == null) {
                        stands = arrayListOf()
                    } else {
                        stands = data as ArrayList<StandModel>
                    }
                } catch (e: Exception) {
                    Log.e("FROM CRASLYTICS: ", "somn here is null")
                }

                // Set even when the cast failed, because it sits outside the try.
                alreadyLoaded = true
            }
        })
    }

    override fun configureAppbar() {
        var mainActivity = activity as MainActivity
        mainActivity.setAppbarTitle(resources.getString(R.string.stands))
        setHasOptionsMenu(true)
    }


    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clearing first drops any items already in the menu, so only this fragment's menu is
        // shown.
        menu.clear()

        inflater.inflate(R.menu.appbar_clean_menu, menu)

        super.onCreateOptionsMenu(menu, inflater)

    }

    fun trySetupMapPager() {
        var mapFragment: Fragment? = null

        var context = this.activity!!
        // With no connection the offline map is used at once, and no contact request is made.
        if (!APIServices.isOnline(context)) {
            mapFragment = OfflineMapFragment()
            setupMapPager(mapFragment!!)
        } else {
            appSession.getContact(this.activity, true, object : ObjectServiceHandler {
                override fun processFinish(data: Any?, error: String?, success: Boolean?) {
                    // Only a response with no error marks the network as confirmed. Once true, it
                    // stays true for this fragment instance.
                    if (error == null) {
                        networkTestFinished = true
                    }
                }
            })

            // Give the contact request a second to confirm connectivity before choosing the map.
            // A screen left within that second chooses none.
            Handler().postDelayed({
                this.activity?.runOnUiThread() {
                    if (networkTestFinished) {
                        val mapOptions = MapOptions.Builder()
                            .centerOnVenue(AppConfigurator.pellaTroVenueId)
                            .build()
                        mapFragment = PellatroFragment.newInstance(mapOptions)
                        setupMapPager(mapFragment!!)
                    } else {
                        mapFragment = OfflineMapFragment()
                        setupMapPager(mapFragment!!)
                    }
                }
            }, 1000)

        }
    }

    fun setupMapPager(mapFragment: Fragment) {
        // Every call creates a new StandsFragment and adapter. The field keeps the newest one, and
        // the rating callback calls updateList on it.
        standsFragment = StandsFragment()

        var adapter = FragmentAdapter(getChildFragmentManager())
        adapter.addFragment(standsFragment!!, resources.getString(R.string.stands))
        // The order of addFragment sets the tab order: stands at index 0, map at index 1.
        adapter.addFragment(mapFragment, resources.getString(R.string.map))

        mapPager = fragmentView!!.findViewById(R.id.vp_map) as ViewPager;
        mapPager!!.adapter = adapter;
        setupTabs()
    }

    fun setupTabs() {
        mapTabs = fragmentView!!.findViewById(R.id.tl_map) as TabLayout
        mapTabs!!.setupWithViewPager(mapPager)

        // This pager gets two tabs, so the count is 2 and the default tab mode is kept; only more
        // than three tabs switch to scrolling.
        if (mapTabs!!.tabCount > 3) {
            mapTabs!!.tabMode = (TabLayout.MODE_SCROLLABLE)
        }
    }

    fun openStandDetail(standId: Int) {
        val context = this.activity!!
        var dialog = Dialog(context)
        var stand_model: StandModel? = null

        // The scan stops at the first matching id. For ids [4, 7, 9] and standId 7 it stops at
        // index 1. With no match, stand_model stays null and no popup opens.
        for (i in 0..stands!!.size - 1) {
            if (stands!![i]!!.id == standId) {
                stand_model = stands!![i]
                break
            }
        }

        if (stand_model != null) {
            val custom_alert = CustomAlert()
            custom_alert.showStandDetailPopup(stand_model, this.activity!!, dialog)

            // The rating bar is found inside the dialog after showStandDetailPopup has filled it.
            val ratingBar = dialog.findViewById(R.id.rb_rate) as RatingBar
            selectedStand = stand_model
            // The Elvis operator binds tighter than ==, so a null or zero score counts as unrated.
            // Only then is the listener attached, and an already rated stand never reaches the
            // confirmation step.
            if (selectedStand!!.user_score ?: 0 == 0) {
                ratingBar.setOnRatingBarChangeListener(this)
            }
        }


    }

    override fun onRatingChanged(ratingBar: RatingBar?, rating: Float, fromUser: Boolean) {

        // Only changes made by the user go on. This keeps the bar resets in the dismiss listener
        // below from starting a new confirmation.
        if (fromUser) {
            val context = this.activity!!
            var dialog = Dialog(context)

            val custom_alert = CustomAlert()

            // The rating is truncated, so a rating of 3.5 puts "3" in place of {x}.
            var question = resources.getString(R.string.confirm_stand_rate).replace("{x}", rating.toInt().toString())
                .replace("{y}", selectedStand!!.stand_name!!)
            val popup = custom_alert.showPopup(
                resources.getString(R.string.rate_stand),
                R.string.defaultAlert,
                question, true, this.activity!!, dialog
            )

            popup.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    dialog.dismiss()


                    // The score is stored locally before the request is sent, so the dismiss
                    // listener already sees it. It stays set even if the request fails.
                    selectedStand!!.user_score = rating.toInt()

                    service.rateStand(selectedStand!!.id!!, rating.toInt(), this@OnlyStandsFragment.activity!!, object : ServicesHandler {
                        override fun processFinish(response: String?, errorMessage: String?, success: Boolean?) {
                            try {
                                // The stands are saved and the list refreshed only when the
                                // request returns no error message.
                                if (errorMessage.isNullOrBlank()) {
                                    appSession.updateStands(stands, this@OnlyStandsFragment.activity!!)
                                    standsFragment!!.updateList()
                                }
                            } catch (e: Exception) {
                                Log.e("FROM CRASLYTICS: ", "somn here is null")
                            }
                        }
                    })
                }
            })



            // When the popup closes, the bar shows the stored score. If the user confirmed 3.5,
            // the bar settles at 3. If the user closed it without confirming, the score is still
            // null and the bar goes back to 0.
            dialog.setOnDismissListener(object : DialogInterface.OnDismissListener {
                override fun onDismiss(dialog: DialogInterface?) {
                    if (selectedStand!!.user_score != null) {
                        ratingBar!!.rating = selectedStand!!.user_score!!.toFloat()
                    } else {
                        ratingBar!!.rating = 0f
                    }
                }
            })
        }
    }
}
