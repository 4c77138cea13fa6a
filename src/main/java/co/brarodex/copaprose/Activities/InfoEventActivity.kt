/*
 * Shows one event's details: the event's name, image, description, dates, venue address and a map
 * marker. onCreate binds the views and asks for the map asynchronously. getEventInfo then fetches
 * the event info and after it the venue through AppSession, and hands the result to a callback
 * that runs setupEventData. The map and the venue data can arrive in either order, so
 * setMapInPosition is reached from both onMapReady and setupEventData. The shared latitude,
 * longitude and mapStopLoading fields stop the marker being placed twice. Pull-to-refresh repeats
 * the same fetch with forceApiCall set to true.
 */
package co.brarodex.copaprose.Activities

import android.content.Intent
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import co.brarodex.copaprose.AppConfigurator
import co.brarodex.copaprose.CustomViews.ConvAppBar
import co.brarodex.copaprose.Models.EventInfo
import co.brarodex.copaprose.Models.EventVenue
import co.brarodex.copaprose.R
import co.brarodex.copaprose.Services.APIServices
import co.brarodex.copaprose.Services.AppSession
import co.brarodex.copaprose.Services.Constants
import co.brarodex.copaprose.Services.ObjectServiceHandler
import co.brarodex.copaprose.Utils.Tools

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.squareup.picasso.Picasso

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

class InfoEventActivity : AppCompatActivity(), OnMapReadyCallback {

    var tvDescription : TextView? = null
    var directionEvent : TextView? = null
    var subscribeButton : Button? = null
    var appbar : ConvAppBar? = null
    var rlEvent : SwipeRefreshLayout? = null

    var appSession = AppSession.instance
    val service = APIServices()
    var constants = Constants.instance

    var eventInfo : EventInfo? = null
    var eventVenue : EventVenue? = null
    var googleMap : GoogleMap? = null
    /**
     * Set once a marker has been placed, so a later onMapReady does not add a second one.
     */
    var mapStopLoading = false
    /**
     * Parsed from the venue in setupEventData and kept here so onMapReady can place the marker if
     * the map becomes ready only afterwards.
     */
    var latitude : Double? = null
    var longitude : Double? = null

    override fun onMapReady(googleMap: GoogleMap) {
        this.googleMap = googleMap
        try {
            // If the venue has not loaded yet, eventVenue!! throws and the empty catch swallows
            // it. The marker is then placed later by setupEventData.
            if (latitude != null && longitude != null && eventVenue!!.name != null && !mapStopLoading) {
                setMapInPosition(latitude!!, longitude!!, eventVenue!!.name!!)
            }
        } catch (error: Exception) { }
    }

    private fun setMapInPosition(lat: Double, lng: Double, marker: String) {
        val position = LatLng(lat, lng)
        googleMap?.addMarker(MarkerOptions().position(position).title(marker))
        val cameraUpdate = CameraUpdateFactory.newLatLngZoom(position, 16F)
        // When the map is not ready yet this throws and mapStopLoading stays false. The caller's
        // catch absorbs it, and onMapReady places the marker later from the stored coordinates.
        googleMap!!.moveCamera(cameraUpdate)
        mapStopLoading = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_info_event)

        appbar = findViewById(R.id.conv_appbar)
        appbar!!.setBackgroundColor(AppConfigurator.getMainColor(this))

        tvDescription = findViewById(R.id.descriptionTextView)
        rlEvent = findViewById(R.id.rl_event)

        val imageEvent = findViewById<ImageView>(R.id.eventImageView)
        // Clipping is on while the placeholder is shown; setupEventData turns it off once the real
        // image is loaded.
        imageEvent.setClipToOutline(true)
        directionEvent = findViewById(R.id.directionTextView)
        val dateTextView = findViewById<TextView>(R.id.DateTextView)
        val registerButton = findViewById<Button>(R.id.registeredButton)
        registerButton!!.setBackgroundColor(AppConfigurator.getSecondaryColor(this))

        subscribeButton = findViewById(R.id.subscribeButton)
        subscribeButton!!.setBackgroundColor(AppConfigurator.getMainColor(this))

        Tools.setBoldTextView(directionEvent, applicationContext)
        Tools.setBoldTextView(dateTextView, applicationContext)
        Tools.setBoldButton(registerButton, applicationContext)
        Tools.setBoldButton(subscribeButton, applicationContext)

        registerButton.setOnClickListener(View.OnClickListener {
            iamReady()
        })

        subscribeButton!!.setOnClickListener(View.OnClickListener {
            subscribe()
        })

        val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        mapFragment.getMapAsync(this)

        // Refresh is disabled until the first load's callback runs, so a swipe cannot start a
        // second fetch while the first is still running.
        rlEvent!!.isEnabled = false
        // Unlike the refresh path, this callback checks eventInfo for null, because the first load
        // may fail and leave it unset.
        getEventInfo(true) { _ ->
            try {
                rlEvent!!.isEnabled = true
                if (eventInfo != null) { setupEventData() }
            } catch (error: Exception) {
                Log.e("FROM CRASLYTICS: ", "somn here is null")
            }
        }
        rlEvent!!.setOnRefreshListener {
            getEventInfo(true) { _ ->
                try {
                    rlEvent!!.isRefreshing = false
                    setupEventData()
                } catch (error: Exception) {
                    Log.e("FROM CRASLYTICS: ", "somn here is null")
                }
            }
        }
    }

    fun setAppbarTitle(title : String) {
        val title_textview = findViewById<TextView>(R.id.cab_tv_title)
        title_textview.setText(title)
    }

    fun getEventInfo(forceApiCall: Boolean, callback : (response: EventInfo?) -> Unit) {
        appSession.getEventInfo(baseContext, forceApiCall, object: ObjectServiceHandler {
            override fun processFinish(output: Any?, error: String?, completed: Boolean?) {
                // On an info error the callback runs at once with the earlier eventInfo. The venue
                // is still fetched and the callback runs again, so callers can be called twice.
                if (error == null || error.isBlank()) { eventInfo = output as EventInfo }
                else { callback(eventInfo) }
                // The venue is requested only after the info response, whether that response
                // succeeded or failed.
                appSession.getEventVenue(baseContext, forceApiCall, object: ObjectServiceHandler {
                    override fun processFinish(output: Any?, error: String?, completed: Boolean?) {
                        if (error == null || error.isBlank()) {
                            // A failed venue request keeps the previous eventVenue, so a refresh
                            // that fails still shows the venue from the last successful load.
                            eventVenue = output as EventVenue
                        }
                        callback(eventInfo)
                    }
                })
            }
        })
    }

    override fun onBackPressed() {
        super.onBackPressed()
        AppConfigurator.cleanEventInfo(this)
    }

    fun setupEventData() {
        setAppbarTitle(eventInfo!!.name!!)
        Picasso.with(this).load(eventInfo!!.image).fit().centerInside().into(findViewById<ImageView>(R.id.eventImageView))
        findViewById<ImageView>(R.id.eventImageView).setClipToOutline(false)
        tvDescription!!.setText(eventInfo!!.slogan + " " + eventInfo!!.description)
        // The subscribe button is shown only when user_register_app is true; a null value throws
        // here.
        if (eventInfo!!.user_register_app!!) { subscribeButton!!.setVisibility(View.VISIBLE) }
        else { subscribeButton!!.setVisibility(View.GONE ) }
        if (eventVenue != null) {
            findViewById<TextView>(R.id.DateTextView).setText(getFormattedPlaceAndDate())
            directionEvent!!.setText(eventVenue!!.street + ", " + eventVenue!!.suburb)
            try {
                // coordinates is expected as "lat,lng". For example, "4.6,-74.08" gives 4.6 and
                // -74.08. A missing part or a non-numeric part throws, and the map is then left
                // where it is.
                latitude = eventVenue!!.coordinates!!.split(",")[0].toDouble()
                longitude = eventVenue!!.coordinates!!.split(",")[1].toDouble()
                setMapInPosition(latitude!!, longitude!!, eventVenue!!.name!!)
            } catch (error: Exception) {}
        }
    }

    private fun getFormattedPlaceAndDate(): CharSequence {
        // The 'Z' is matched as literal text, so the parser is set to UTC, the zone it names; the
        // days are those of the device's zone.
        val df: DateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault())
        df.timeZone = TimeZone.getTimeZone("UTC")
        val dateObjectStart = df.parse(eventInfo!!.start_date)
        // The day numbers come from both dates, but the month and year come only from the end
        // date. So 2019-05-30 to 2019-06-02 formats as "30-02 June, 2019, <venue>".
        val start_date = SimpleDateFormat("dd", Locale.getDefault()).format(dateObjectStart)
        val dateObjectEnd = df.parse(eventInfo!!.end_date)
        val end_date = SimpleDateFormat("dd", Locale.getDefault()).format(dateObjectEnd)
        val month = SimpleDateFormat("MMMM", Locale.getDefault()).format(dateObjectEnd)
        val year = SimpleDateFormat("yyyy", Locale.getDefault()).format(dateObjectEnd)
        val place = eventVenue!!.name
        val state = eventVenue!!.state

        // For example, a start of "2019-05-10T14:00:00Z" and an end of "2019-05-12T18:00:00Z" give
        // "10-12 May, 2019, <venue name>", with the month name in the device's locale.
        return "$start_date-$end_date $month, $year, $place"
    }

    fun subscribe() {
        // Both navigation methods start a new screen without finishing this one, so Back returns
        // here.
        val i = Intent(applicationContext, SubscribeActivity::class.java)
        startActivity(i)
    }

    fun iamReady() {
        val i = Intent(applicationContext, LoginActivity::class.java)
        startActivity(i)
    }
}
