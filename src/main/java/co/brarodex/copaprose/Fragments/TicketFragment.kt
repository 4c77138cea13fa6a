/*
 * Shows the user's inscription ticket: it fetches a TicketModel through AppSession, fills the text
 * views with the inscription type, user type, amount and PayPal transaction id, draws a CODE_128
 * barcode of the user id, and shares a screenshot on request. onCreateView binds the views and
 * keeps the swipe gesture off. onResume starts the first load once per view, with forceApiCall
 * false, and sets pull-to-refresh to reload with forceApiCall true. Both paths render inside
 * runOnUiThread. They read the ticketModel field that getTicketInfo writes and setBarcode reads.
 */
package co.brarodex.copaprose.Fragments

import android.content.Intent
import android.os.Bundle
import android.support.v4.content.FileProvider
import android.support.v4.widget.SwipeRefreshLayout
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import co.brarodex.copaprose.Activities.MainActivity
import co.brarodex.copaprose.Models.TicketModel
import co.brarodex.copaprose.R
import co.brarodex.copaprose.Services.AppSession
import co.brarodex.copaprose.Services.Constants
import co.brarodex.copaprose.Services.ObjectServiceHandler
import co.brarodex.copaprose.Utils.ImageUtility

import com.google.zxing.BarcodeFormat
import com.google.zxing.WriterException

import java.io.File
import java.text.NumberFormat
import java.util.Locale

class TicketFragment : BrarodexFragment() {

    /* Fragment views*/
    var fragmentView: SwipeRefreshLayout? = null
    /**
     * The views are null until onCreateView binds them and are then read with !!, so touching them
     * earlier throws.
     */
    var llTicket: LinearLayout? = null
    var ibShare: ImageButton? = null
    var btnFinish: Button? = null
    var tvGroupName: TextView? = null
    var tvName: TextView? = null
    var tvGroupDescription: TextView? = null
    var tvCourses: TextView? = null
    var tvAmount: TextView? = null
    var tvPaymentId: TextView? = null
    var tvEventData: TextView? = null
    var ivBarcode: ImageView? = null
    var pbLoading: ProgressBar? = null
    var tvFolio: TextView? = null

    /* Fragment data */
    var fragmentContext: TicketFragment? = null
    var fragmentTitle: String = ""
    /**
     * Holds the last successfully fetched ticket; a failed request leaves it unchanged, so the
     * screen keeps showing the earlier data.
     */
    var ticketModel: TicketModel? = null
    var constants: Constants = Constants.instance
    var appSession: AppSession = AppSession.instance
    var alreadyLoaded = false
    
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The layout's root must be a SwipeRefreshLayout, or this cast throws ClassCastException.
        fragmentView = inflater.inflate(R.layout.activity_amd_ticket, container, false) as SwipeRefreshLayout
        llTicket = fragmentView!!.findViewById(R.id.ll_ticket) as LinearLayout?
        ibShare = fragmentView!!.findViewById(R.id.ib_share) as ImageButton?
        btnFinish = fragmentView!!.findViewById(R.id.btn_finish) as Button?
        tvGroupName = fragmentView!!.findViewById(R.id.tv_group_name) as TextView?
        tvName = fragmentView!!.findViewById(R.id.tv_name) as TextView?
        tvGroupDescription = fragmentView!!.findViewById(R.id.tv_group_description) as TextView?
        tvCourses = fragmentView!!.findViewById(R.id.tv_courses) as TextView?
        tvAmount = fragmentView!!.findViewById(R.id.tv_amount) as TextView?
        tvPaymentId = fragmentView!!.findViewById(R.id.tv_payment_id) as TextView?
        tvEventData = fragmentView!!.findViewById(R.id.tv_event_data) as TextView?
        ivBarcode = fragmentView!!.findViewById(R.id.iv_barcode) as ImageView?
        pbLoading = fragmentView!!.findViewById(R.id.pb_loading) as ProgressBar?
        tvFolio = fragmentView!!.findViewById(R.id.tv_folio) as TextView?
        ibShare = fragmentView!!.findViewById(R.id.ib_share) as ImageButton?
        btnFinish = fragmentView!!.findViewById(R.id.btn_finish) as Button?
        fragmentContext = this
        // Keeps the swipe from starting a refresh before the first load finishes; the first-load
        // callback turns it back on.
        fragmentView!!.isEnabled = false
        // A new view (the module opened again after going back) loads the ticket again.
        alreadyLoaded = false

        return fragmentView
    }

    override fun onResume(){
        super.onResume()
        // onResume runs every time the fragment comes back, so the first load and the refresh
        // listener are set up only once per view. The flag is set as soon as the request is
        // issued, so a failed first load is not retried on resume and only a swipe refreshes.
        if(!alreadyLoaded){
            pbLoading!!.visibility = View.VISIBLE

            // The try turns a null activity, such as when the fragment is detached before the
            // response arrives, into a log line instead of a crash.
            getTicketInfo(false, { try{activity!!.runOnUiThread {
            pbLoading!!.visibility = View.GONE
            
            fragmentView!!.isEnabled = true

            if(ticketModel != null){
                // A null amount shows as zero. An amount of 1500 formats with the US currency
                // instance as "$1,500.00 MXN".
                val amount = if (ticketModel!!.paypal_amount != null) {
                    ticketModel!!.paypal_amount!!.toDouble()
                } else {
                    0.00
                }

                val amountString = "${NumberFormat.getCurrencyInstance(Locale.US).format(amount)} MXN"

                tvGroupName!!.setText(getString(R.string.group))
                tvGroupDescription!!.setText(ticketModel!!.inscription_type)
                tvName!!.setText(ticketModel!!.user_type)
                tvAmount!!.setText(amountString)
                tvPaymentId!!.setText(ticketModel!!.paypal_transaction_id)

                setBarcode()

                ibShare!!.setOnClickListener({shareTicket()})
            }
                // The finish button is hidden whether or not a ticket arrived.
                btnFinish!!.visibility = View.GONE}}catch(ex: Exception){Log.e("FROM CRASLYTICS: ","somn here is null")}
            })


            
            // Pull-to-refresh skips any cached result by passing true, then repeats the same
            // rendering as the first load.
            fragmentView!!.setOnRefreshListener({

                getTicketInfo(true, { try{activity!!.runOnUiThread {
            

                // Stops the refresh spinner before the views are filled.
                fragmentView!!.isRefreshing = false

                if(ticketModel != null){
                    val amount = if (ticketModel!!.paypal_amount != null) {
                        ticketModel!!.paypal_amount!!.toDouble()
                    } else {
                        0.00
                    }

                    val amountString = "${NumberFormat.getCurrencyInstance(Locale.US).format(amount)} MXN"

                    tvGroupName!!.setText(getString(R.string.group))
                    tvGroupDescription!!.setText(ticketModel!!.inscription_type)
                    tvName!!.setText(ticketModel!!.user_type)
                    tvAmount!!.setText(amountString)
                    tvPaymentId!!.setText(ticketModel!!.paypal_transaction_id)

                    setBarcode()

                    ibShare!!.setOnClickListener({shareTicket()})
                }
                    btnFinish!!.visibility = View.GONE}}catch(ex: Exception){Log.e("FROM CRASLYTICS: ","somn here is null")}
                })
            })
            alreadyLoaded = true
        }        
    }

    override fun configureAppbar() {
        // The cast requires the host activity to be MainActivity.
        fragmentTitle = resources.getString(R.string.ticket)
        (activity as MainActivity).setAppbarTitle(fragmentTitle)
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clearing first drops menu items left by other fragments, so only the clean appbar menu
        // shows.
        menu.clear()
        inflater.inflate(R.menu.appbar_clean_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * The callback always receives the ticketModel field, so after a failure it gets the previous
     * ticket, or null if none was ever loaded.
     */
    fun getTicketInfo(forceApiCall: Boolean, callback: (ticketModel: TicketModel?) -> Unit) {
        appSession.getTicketInfo(activity, forceApiCall, object : ObjectServiceHandler {
            override fun processFinish(responseObject: Any, errorMessage: String?, success: Boolean?) {
                // Only a null or blank errorMessage counts as success; the success flag is not
                // checked.
                if (errorMessage.isNullOrBlank()) {
                    ticketModel = responseObject as TicketModel
                }

                callback(ticketModel)
            }
        })
    }

    fun shareTicket() {
        val imageUtility = ImageUtility()
        // The snapshot is of the whole window's root view, so the shared image includes everything
        // on screen, not only the ticket.
        val view: View = activity!!.window.decorView.rootView
        val snapshot = imageUtility.getSnapshotBitmapFromView(view)

        // getSnapshotBitmapFromView returns a path string, which is wrapped in a File for the
        // FileProvider.
        val imageFile = File(snapshot)
        
        // The file must lie under a path configured for this FileProvider authority, or
        // getUriForFile throws IllegalArgumentException.
        val uri = FileProvider.getUriForFile(activity!!, constants.FILE_PROVIDER_PATH, imageFile)

        // The send intent starts directly, without a chooser wrapped around it.
        val sendIntent = Intent(Intent.ACTION_SEND)
        sendIntent.type = "image/*"
        sendIntent.putExtra(Intent.EXTRA_STREAM, uri)
        activity!!.startActivity(sendIntent)        
    }

    fun setBarcode(){
        // The folio and the barcode both encode user_id. ticketModel must be non-null here, which
        // both callers check first.
        tvFolio!!.setText("No. Folio: ${ticketModel!!.user_id.toString()}")
        val displayMetrics = DisplayMetrics()
        activity!!.windowManager.defaultDisplay.getMetrics(displayMetrics)

        // The barcode is as wide as the screen in pixels and 150 pixels tall.
        val width = displayMetrics.widthPixels

        try {
            val imageUtility = ImageUtility()
            val barcode = imageUtility.encodeAsBitmap(ticketModel!!.user_id.toString(), BarcodeFormat.CODE_128, width, 150)
            ivBarcode!!.setImageBitmap(barcode)
        } catch (e: WriterException) {
            e.printStackTrace()
        }        
    }
}
