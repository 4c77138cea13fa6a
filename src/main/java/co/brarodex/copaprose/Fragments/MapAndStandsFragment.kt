/*
 * Hosts the event map in a tabbed pager and lets the user view and rate stands. On each resume,
 * the pager is rebuilt around an OfflineMapFragment, and the stand list is loaded asynchronously
 * from AppSession into `stands`. openStandDetail searches that list and shows a popup, and this
 * fragment becomes the popup's rating listener. onRatingChanged then confirms the rating, sends it
 * through APIServices, and on success saves the list and refreshes `standsFragment`. `stands` must
 * be loaded before openStandDetail runs, or `stands!!` throws.
 */
package co.brarodex.copaprose.Fragments

import android.app.Dialog
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RatingBar

import co.brarodex.copaprose.Activities.MainActivity
import co.brarodex.copaprose.Adapters.FragmentAdapter
import co.brarodex.copaprose.Models.StandModel
import co.brarodex.copaprose.R
import co.brarodex.copaprose.Services.APIServices
import co.brarodex.copaprose.Services.AppSession
import co.brarodex.copaprose.Services.Constants
import co.brarodex.copaprose.Services.ObjectServiceHandler
import co.brarodex.copaprose.Services.ServicesHandler
import co.brarodex.copaprose.Utils.CustomAlert

import io.pellatro.mapwizeformapbox.map.MapOptions

class MapAndStandsFragment : BrarodexFragment(), RatingBar.OnRatingBarChangeListener {

    var fragmentView: View?                         = null
    var appSession: AppSession                      = AppSession.instance
    var constants: Constants                        = Constants.instance
    /**
     * Set to true once the stands callback runs, whether the list loaded, came back null or failed
     * to cast.
     */
    var alreadyLoaded: Boolean                      = false
    val service: APIServices                        = APIServices()
    var networkTestFinished: Boolean                = false
    var mapPager: ViewPager?                        = null
    var mapTabs: TabLayout?                         = null
    var stands: ArrayList<StandModel>?              = null
    /**
     * A new instance is created on every pager setup; after a successful rating only its
     * updateList is called.
     */
    var standsFragment: StandsFragment?             = null
    /**
     * Set by openStandDetail and read by the rating callbacks, so those callbacks act on the last
     * stand opened.
     */
    var selectedStand: StandModel?                  = null

    companion object {

        fun newInstance(opts: MapOptions): MapAndStandsFragment {
            return MapAndStandsFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        this.fragmentView = inflater.inflate(R.layout.fragment_map_and_stands, container, false)
        return this.fragmentView
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so a new adapter and map fragment replace the previous ones each
        // time.
        trySetupMapPager()
        // Null data becomes an empty list; a failed cast is caught and logged, and `stands` keeps
        // its previous value.
        appSession.getStands(activity, false, object : ObjectServiceHandler {
            override fun processFinish(data: Any?, error: String?, success: Boolean?) {
                try{
                    if(data == null){
                        this@MapAndStandsFragment.stands = ArrayList<StandModel>()
                    }
                    else{
                        this@MapAndStandsFragment.stands = data as ArrayList<StandModel>
                    }
                }
                catch (e: Exception){
                    Log.e("FROM CRASLYTICS: ", "somn here is null")
                }
                this@MapAndStandsFragment.alreadyLoaded = true
            }
        })

    }

    override fun configureAppbar() {
        (activity as MainActivity).setAppbarTitle(resources.getString(R.string.event_map))
        this.setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clearing first keeps items from other screens from piling up in the shared app bar.
        menu.clear()
        inflater.inflate(R.menu.appbar_clean_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    fun trySetupMapPager() {
        val mapFragment = OfflineMapFragment()
        this.setupMapPager(mapFragment)

    }

    fun setupMapPager(mapFragment: Fragment) {
        standsFragment = StandsFragment()

        val adapter = FragmentAdapter(childFragmentManager)

        adapter.addFragment(mapFragment, resources.getString(R.string.map))

        // Needs `fragmentView` from onCreateView, which has already run when this is called from
        // onResume.
        mapPager = fragmentView!!.findViewById(R.id.vp_map) as ViewPager
        mapPager!!.adapter = adapter
        this.setupTabs()
    }

    fun setupTabs() {
        mapTabs = this.fragmentView!!.findViewById(R.id.tl_map) as TabLayout
        mapTabs!!.setupWithViewPager(mapPager)
        // Only one tab is added in setupMapPager, so the count is 1 and the tabs stay in fixed
        // mode.
        if (mapTabs!!.tabCount > 3) {
            // More than three tabs: let them scroll
            mapTabs!!.tabMode = TabLayout.MODE_SCROLLABLE
        }
    }

    public fun openStandDetail(standId: Int){
        var dialog: Dialog = Dialog(activity!!)
        var standSelected: StandModel? = null
        // Linear search where the first stand with a matching non-null id wins; no match shows no
        // popup.
        for(stand: StandModel in stands!!){
            if(stand.id != null && stand.id!! == standId){
                standSelected = stands!![stands!!.indexOf(stand)]
                break
            }
        }
        if(standSelected != null) {
            val alert = CustomAlert()
            alert.showStandDetailPopup(
                    standSelected,
                    activity!!,
                    dialog
            )
            // The rating bar comes from the dialog layout that showStandDetailPopup has just
            // filled.
            val rate = dialog.findViewById(R.id.rb_rate) as RatingBar
            this.selectedStand = standSelected
            // The listener is attached only when the score is null or 0, so a stand already rated
            // cannot be rated again from this popup.
            if (selectedStand!!.user_score == null || selectedStand!!.user_score == 0) {
                rate.onRatingBarChangeListener = this
            }
        }
    }

    override fun onRatingChanged(ratingBar: RatingBar?, newRating: Float, fromUser: Boolean) {
        // Changes made in code, such as the reset in the dismiss listener, are ignored here.
        if(fromUser){
            var dialog = Dialog(activity!!)
            val alert = CustomAlert()
            var message: String = this.resources.getString(R.string.confirm_stand_rate)
            // The rating is truncated, so 3.5 stars fills {x} with "3".
            message = message.replace("{x}", newRating.toInt().toString())
            message = message.replace("{y}", this.selectedStand!!.stand_name!!)

            alert.showPopup(
                    this.resources.getString(R.string.rate_stand),
                    R.string.defaultAlert, message, true, activity!!, dialog).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    dialog.dismiss()
                    // The score is stored locally before the request and is kept even if the
                    // request fails.
                    selectedStand!!.user_score = newRating.toInt()
                    service.rateStand(selectedStand!!.id!!, newRating.toInt(), activity!!, object : ServicesHandler{
                        override fun processFinish(data: String?, error: String?, success: Boolean?) {
                            try{
                                // A null or blank error counts as success; only then are the
                                // session's stands saved and the list redrawn.
                                if(error == null || error.isBlank()){
                                    appSession.updateStands(stands, activity!!)
                                    standsFragment!!.updateList()
                                }
                            }
                            catch(e: Exception){
                                Log.e("FROM CRASLYTICS: ", "somn here is null")
                            }
                        }
                    })
                }
            })

            // When the dialog closes, the bar shows the stand's stored score, or 0 if it has none.
            dialog.setOnDismissListener{
                if(this.selectedStand!!.user_score != null){
                    ratingBar!!.rating = this.selectedStand!!.user_score!!.toFloat()
                }
                else{
                    ratingBar!!.rating = 0f
                }
            }


        }
    }
}
