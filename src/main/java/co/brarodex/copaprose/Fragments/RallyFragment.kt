/*
 * Shows the user's rally score and scanned-stand count, and lets them check in at stands by
 * scanning a QR code. On creation the view asks AppSession for the rally progress and fills the
 * labels when the callback runs. It also caches both values in SharedPreferences so onResume can
 * show them at once. Tapping the scan icon starts BarcodeCaptureActivity through MainActivity. The
 * scanned id is then passed to setResult, which sends a check-in, shows a popup for the returned
 * status and updates the score and cache. The scannerOpen flag, set on launch and cleared one
 * second after setResult, keeps a second scanner from opening.
 */
package co.brarodex.copaprose.Fragments

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import co.brarodex.copaprose.Activities.BarcodeCaptureActivity
import co.brarodex.copaprose.Activities.MainActivity
import co.brarodex.copaprose.Models.RallyProgressModel
import co.brarodex.copaprose.R
import co.brarodex.copaprose.Services.APIServices
import co.brarodex.copaprose.Services.AppSession
import co.brarodex.copaprose.Services.Constants
import co.brarodex.copaprose.Services.ObjectServiceHandler
import co.brarodex.copaprose.Services.ServicesHandler
import co.brarodex.copaprose.Utils.CustomAlert

import org.json.JSONObject

class RallyFragment:BrarodexFragment(){

    var fragmentView: View? = null
    var pbScore: ProgressBar? = null
    var tvScore: TextView? = null
    var pbScanning: ProgressBar? = null
    var ivScanQR: ImageView? = null
    /**
     * True from the moment the scanner is launched until one second after setResult runs; while it
     * is true, tryOpenScanner does nothing.
     */
    var scannerOpen: Boolean = false

    var tvScannedStands: TextView? = null

    val appSession = AppSession.instance
    val constants = Constants.instance
    val service = APIServices()

    /**
     * The last progress model from AppSession, or a default one built in setResult; it stays null
     * until a load succeeds or a check-in succeeds.
     */
    var rallyProgress: RallyProgressModel? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        fragmentView = inflater.inflate(R.layout.fragment_rally, container, false)

        tvScore = fragmentView!!.findViewById(R.id.tv_score)
        pbScore = fragmentView!!.findViewById(R.id.pb_score)

        ivScanQR = fragmentView!!.findViewById(R.id.iv_scan_qr)
        pbScanning = fragmentView!!.findViewById(R.id.pb_scanning)
        pbScanning!!.visibility = View.GONE
        tvScannedStands = fragmentView!!.findViewById(R.id.tv_scanned_stands)
        // Taps go through tryOpenScanner, so repeated taps are ignored while scannerOpen is true.
        ivScanQR!!.setOnClickListener({
            tryOpenScanner()
        })

        // Starts with forceApiCall set to true; the score label stays hidden behind pbScore until
        // the callback runs.
        getRallyProgress(true)

        return fragmentView
    }

    override fun onResume() {
        super.onResume()

        // Cached values from the last load or check-in. Null or empty leaves the label as it is,
        // and a getRallyProgress callback that arrives later overwrites what is shown here.
        val score = context!!.getSharedPreferences("rally_points", Context.MODE_PRIVATE).getString("rally_points", null)

        if (score != null && score != "") {
            this.tvScore!!.text = score
        }

        val scanned = context!!.getSharedPreferences("scanned_stands", Context.MODE_PRIVATE).getString("scanned_stands", null)

        if (scanned != null && scanned != "") {
            // The label is built as the scanned_stands string, a space, then the count, the same
            // format that getRallyProgress and setResult use.
            this.tvScannedStands!!.text = this.resources.getString(R.string.scanned_stands) + " " + scanned
        }
    }

    override fun configureAppbar() {
        (activity as MainActivity).setAppbarTitle(resources.getString(R.string.rally))
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.clear()
        inflater.inflate(R.menu.appbar_clean_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    fun getRallyProgress(forceApiCall: Boolean) {
        // The spinner takes the place of the score until processFinish switches them back, on
        // error as well as on success.
        tvScore!!.visibility = View.GONE
        pbScore!!.visibility = View.VISIBLE

        appSession.getRallyProgress(this.activity!!, forceApiCall, object : ObjectServiceHandler {

            override fun processFinish(servicesData: Any?, error: String?, success: Boolean?) {
                // Activity.runOnUiThread runs the block at once when already on the UI thread, so
                // exceptions in the block are caught only in that case. From another thread, only
                // a failure of activity!! itself lands in this catch.
                try {
                    activity!!.runOnUiThread {
                        pbScore!!.visibility = View.GONE
                        tvScore!!.visibility = View.VISIBLE

                        // Success means the error is null or blank. servicesData must then be a
                        // RallyProgressModel, or the cast throws.
                        if (error == null || error.isBlank()) {
                            rallyProgress = servicesData as RallyProgressModel
                            tvScore!!.text = rallyProgress!!.user_points!!.toString()
                            //                                        PREFERENCES
                            val rallyEditor = context!!.getSharedPreferences("rally_points", Context.MODE_PRIVATE).edit()
                            // Writes the points and stand count to their own preference files, the
                            // same keys onResume reads.
                            rallyEditor.putString("rally_points", rallyProgress!!.user_points!!.toString()).apply()
                            tvScannedStands!!.text = resources.getString(R.string.scanned_stands) + " " + rallyProgress!!.stands_scaned!!
                            val standEditor = context!!.getSharedPreferences("scanned_stands", Context.MODE_PRIVATE).edit()
                            standEditor.putString("scanned_stands", rallyProgress!!.stands_scaned!!).apply()
                        }
                    }
                }catch(e:Exception){
                    Log.e("FROM CRASLYTICS: ", "somn here is null")
                }


            }
        })
    }

    fun tryOpenScanner() {
        // A screen left with back is no longer attached: the menu brings it back without the
        // scanner.
        if (! scannerOpen && activity != null) {
            // The extras turn autofocus on and the flash off for the scan screen.
            val intent = Intent(this.activity!!, BarcodeCaptureActivity::class.java)
            intent.putExtra("AutoFocus", true)
            intent.putExtra("UseFlash", false)
            (activity!! as MainActivity).startActivityForResult(intent, constants.FROM_RALLY_SCAN)
            // Set only after the launch call; it is cleared again by the delayed runnable in
            // setResult.
            scannerOpen = true
        }
    }

    fun setResult(standId: String?) {
        // One dialog is made up front and handed to whichever popup the outcome picks. A null or
        // empty standId still creates it but shows nothing.
        val currentDialog = Dialog(activity!!)
        val customPopup = CustomAlert()

        if (standId != null && standId.isNotEmpty()) {
            // Dashes are removed before sending, so a scan of "AB-12-3" checks in with "AB123".
            val newBarcode = standId.replace("-", "")

            // The spinner shows and the icon dims to 0.3 alpha while the request runs; both are
            // restored at the end of the callback.
            pbScanning!!.visibility = View.VISIBLE
            ivScanQR!!.alpha = 0.3f

            service.checkInToStand(newBarcode, activity!!, object : ServicesHandler {

                override fun processFinish(servicesData: String?, error: String?, success: Boolean?) {
                    // An answer that comes after the user left the screen is not shown; the
                    // progress is loaded again when the rally opens.
                    if (activity == null) return
                    // A non-empty error from the service skips parsing and shows the incorrect-QR
                    // popup.
                    if (error.isNullOrEmpty()) {
                        var rally_status: Int
                        // Stays empty when stand_info or stand_name is missing, so STAND_NAME in
                        // the popup text is replaced by nothing.
                        var stand_name = ""
                        var jsonResult = JSONObject()
                        var jsonStand = JSONObject()
                        //                    PARSE JSON
                        try {
                            jsonResult = JSONObject(servicesData)
                            rally_status = jsonResult.getInt("rally_status")
                            try {
                                jsonStand = jsonResult.getJSONObject("stand_info")
                                stand_name = jsonStand.getString("stand_name")
                            }catch (ex:Exception){
                                Log.e("RALLY_FRAGMEnT", ex.message)
                            }

                        } catch (ex: Exception) {
                            // A body that is not JSON or has no rally_status is treated as status
                            // 3, the unavailable-rally popup.
                            rally_status = 3
                            Log.e("RALLY_FRAGMEnT", ex.message)
                        }


                        // Status 0 is a stand check-in. 1 means the stand was already scanned, 2
                        // an invalid code, 3 the rally is unavailable, 4 an activity check-in and
                        // 5 an activity already scanned. Any other value gets the unavailable
                        // message under the rally title.
                        if (rally_status == 0) {
                            // user_points is the new total, not an increment. For example, a reply
                            // of user_points 40 and stand_points 10 shows 40 as the score and 10
                            // in the award popup.
                            val userPoints = jsonResult.getInt("user_points")
                            val standPoints = jsonResult.getInt("stand_points")
                            val stands_scaned = jsonResult.getString("stands_scaned")
                            //                                    CHECK IN SUCCESS
                            customPopup.showPopup(this@RallyFragment.resources.getString(R.string.scanned), R.string.doneAlert, this@RallyFragment.resources.getString(R.string.scan_award).replace("STAND_NAME", stand_name).replace("{x}", standPoints.toString()), false, activity!!, currentDialog)
                            // Without the progress from getRallyProgress (its load failed), the
                            // count starts from the model's defaults.
                            if (rallyProgress == null) rallyProgress = RallyProgressModel()
                            // Adds one to the local check-in count. The points and stand count
                            // come straight from the reply.
                            rallyProgress!!.check_in_count = rallyProgress!!.check_in_count!! + 1
                            rallyProgress!!.user_points = userPoints
                            tvScore!!.text = rallyProgress!!.user_points!!.toString()

                            val rallyEditor = context!!.getSharedPreferences("rally_points", Context.MODE_PRIVATE).edit()
                            rallyEditor.putString("rally_points", rallyProgress!!.user_points!!.toString()).apply()

                            // Hands the updated model back to AppSession after the score and
                            // points cache are written.
                            appSession.updateRallyProgress(rallyProgress!!, activity!!)

                            tvScannedStands!!.text = resources.getString(R.string.scanned_stands) + " " + stands_scaned

                            val standEditor = context!!.getSharedPreferences("scanned_stands", Context.MODE_PRIVATE).edit()
                            standEditor.putString("scanned_stands", stands_scaned).apply()

                        } else if (rally_status == 1) {
                            //                                    ALREADY SCANNED STAND
                            customPopup.showPopup(this@RallyFragment.resources.getString(R.string.scanned), R.string.warningAlert, this@RallyFragment.resources.getString(R.string.error_already_scanned).replace("STAND_NAME", stand_name), false, activity!!, currentDialog)
                        } else if (rally_status == 2) {
                            //                                    INVALID BARCODE
                            customPopup.showPopup(this@RallyFragment.resources.getString(R.string.scanned), R.string.errorAlert, this@RallyFragment.resources.getString(R.string.error_incorrect_qr), false, activity!!, currentDialog)
                        } else if (rally_status == 3) {
                            //                                    UNAVAILABLE RALLY
                            customPopup.showPopup(this@RallyFragment.resources.getString(R.string.scanned), R.string.warningAlert, this@RallyFragment.resources.getString(R.string.error_unavailable_rally), false, activity!!, currentDialog)
                        }else if (rally_status == 4) {
                            //                                    ACTIVITY CHECK IN SUCCESS
                            customPopup.showPopup(this@RallyFragment.resources.getString(R.string.scanned), R.string.doneAlert, this@RallyFragment.resources.getString(R.string.scan_award_activity), false, activity!!, currentDialog)
                        }else if (rally_status == 5) {
                            //                                    ALREADY SCANNED ACTIVITY
                            customPopup.showPopup(this@RallyFragment.resources.getString(R.string.scanned), R.string.warningAlert, this@RallyFragment.resources.getString(R.string.error_already_scanned_activity), false, activity!!, currentDialog)
                        } else {
                            customPopup.showPopup(this@RallyFragment.resources.getString(R.string.rally), R.string.warningAlert, this@RallyFragment.resources.getString(R.string.error_unavailable_rally), false, activity!!, currentDialog)
                        }


                    } else {
                        // A service-level error gives the same popup as status 2.
                        customPopup.showPopup(this@RallyFragment.resources.getString(R.string.scanned), R.string.errorAlert, this@RallyFragment.resources.getString(R.string.error_incorrect_qr), false, activity!!, currentDialog)
                    }

                    // Runs after every parsed reply or error, but not when the early return for a
                    // detached fragment fires.
                    pbScanning!!.visibility = View.GONE
                    ivScanQR!!.alpha = 1.0f
                }
            })

        }
        // A Handler made without a looper uses the calling thread's looper. One second after any
        // setResult call, valid id or not, scannerOpen goes false and the scanner can be opened
        // again.
        val handler = Handler()
        val scannerOpenRunnable = Runnable { scannerOpen = false }
        handler.postDelayed(scannerOpenRunnable, 1000)
    }


}
