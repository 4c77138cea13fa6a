/*
 * Shows one entry of the about list, chosen by an index passed in the launching Intent. `onResume`
 * fetches the list through `AppSession` once, while `aboutModel` is still null. It then picks the
 * entry, styles the toolbar and sets the title. Last, `setupViewElements` shows exactly one kind
 * of content for the entry's type: HTML in the WebView, the app terms, a map marker, or the plain
 * description. For maps, the title and coordinates are held in fields that both `onMapReady` and
 * `setMapInPosition` read, and `isMapReady` records whether the map has arrived.
 */
package co.brarodex.copaprose.Activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import co.brarodex.copaprose.AppConfigurator
import co.brarodex.copaprose.Models.AboutModel
import co.brarodex.copaprose.R
import co.brarodex.copaprose.Services.AppSession
import co.brarodex.copaprose.Services.Constants
import co.brarodex.copaprose.Services.ObjectServiceHandler
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import java.util.ArrayList

/**
 * Implementing `OnMapReadyCallback` lets `fragMap.getMapAsync(this)` deliver the map to
 * `onMapReady` on this activity.
 */
class AboutDetailActivity : AppCompatActivity(), OnMapReadyCallback {

    private var tvContent: TextView? = null
    private var wvContent: WebView? = null
    private var appbar: Toolbar? = null
    private var svContent: ScrollView? = null
    private var fragMap: SupportMapFragment? = null

    var ivSponsor: ImageView? = null
    /**
     * Read from the "aboutClickedIndex" Intent extra and used as a position in the list returned
     * by `getAboutData`.
     */
    var aboutClickedIndex: Int = 0
    private var mMap: GoogleMap? = null
    /**
     * These defaults are replaced by the entry's coordinates in the map branch of
     * `setupViewElements`, before the marker code reads them there.
     */
    var latitude: Double = -34.0
    var longitude: Double = 151.0
    var markerTitle: String = ""
    /**
     * Only `onMapReady` sets this to true.
     */
    var isMapReady: Boolean? = false
    val sponsorLink = "https://sponsor.example/"
    val sponsorDrawable = R.drawable.banner

    /**
     * Stays null until a fetched entry is picked, so the null check in `onResume` skips the fetch
     * on later resumes.
     */
    var aboutModel: AboutModel? = null

    var appSession: AppSession
    var constants: Constants

    /**
     * Runs at construction, before `onCreate`, so the shared singletons are in place for every
     * lifecycle method.
     */
    init {
        this.appSession = AppSession.instance
        this.constants = Constants.instance
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about_detail)

        appbar = findViewById(R.id.appbar) as Toolbar

        svContent = findViewById(R.id.sv_content) as ScrollView
        tvContent = findViewById(R.id.tv_content) as TextView
        wvContent = findViewById(R.id.wv_content) as WebView

        fragMap = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment

        // JavaScript is on for HTML descriptions, while file access, content access and file-URL
        // access are all switched off.
        wvContent!!.settings.pluginState = WebSettings.PluginState.ON
        wvContent!!.settings.javaScriptEnabled = true
        wvContent!!.settings.allowFileAccess = false
        wvContent!!.settings.allowContentAccess = false
        wvContent!!.settings.allowFileAccessFromFileURLs = false
        wvContent!!.settings.allowUniversalAccessFromFileURLs = false
        wvContent!!.webChromeClient = WebChromeClient()
        wvContent!!.settings.loadWithOverviewMode = true

        // With no extra, the default 0 selects the first entry.
        aboutClickedIndex = intent.getIntExtra("aboutClickedIndex", 0)

        ivSponsor = findViewById(R.id.iv_sponsor) as ImageView
        ivSponsor!!.setImageDrawable(ContextCompat.getDrawable(this, sponsorDrawable))
        ivSponsor!!.setBackgroundColor(ContextCompat.getColor(this, R.color.white))
        ivSponsor!!.setOnClickListener {
        }
        ivSponsor!!.visibility = View.GONE

    }

    override fun onResume() {
        super.onResume()

        if (aboutModel == null) {
            getAboutData(false) {
                try {
                    // An index outside the list, as after a failed load (an empty list), throws
                    // here, and the catch below only logs it, leaving the screen without toolbar
                    // or content.
                    aboutModel = it[aboutClickedIndex]
                    setupAppbar()
                    // A null title throws here and also ends in the catch below.
                    setAppbarTitle(aboutModel!!.title!!)

                    setupViewElements()
                } catch (e: Exception) {
                    Log.e("FROM CRASLYTICS: ", "somn here is null")
                }
            }
        }
    }

    fun setupAppbar() {
        appbar = findViewById(R.id.appbar) as Toolbar
        appbar?.setBackgroundColor(AppConfigurator.getMainColor(this))
        setSupportActionBar(appbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
    }

    fun setAppbarTitle(title: String) {
        var title = title
        // An 80-character title becomes its first 65 characters plus "...", 68 in all, while a
        // 65-character title is kept whole.
        if (title.length > 65) {
            title = title.substring(0, 65) + "..."
        }
        (findViewById(R.id.cab_tv_title) as TextView).text = title
        (findViewById(R.id.cab_tv_title) as TextView).setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        (findViewById(R.id.cab_tv_title) as TextView).textAlignment = View.TEXT_ALIGNMENT_TEXT_START
    }

    /**
     * The Up arrow enabled in `setupAppbar` acts as Back, and returning true marks the event as
     * handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    fun openSponsorLink() {
        val i = Intent(Intent.ACTION_VIEW)
        i.data = Uri.parse(sponsorLink)
        startActivity(i)
    }

    fun getAboutData(forceApiCall: Boolean, callback: (ArrayList<AboutModel>) -> Unit) {
        appSession.getAboutData(this, forceApiCall, object : ObjectServiceHandler {
            override fun processFinish(result: Any?, error: String?, success: Boolean?) {
                // A null or blank error counts as success and the result is cast to the list; any
                // other error yields an empty list, and the `success` flag is not read.
                callback(if (error == null || error.isBlank()) result as ArrayList<AboutModel> else ArrayList())
            }
        })
    }

    fun setupViewElements() {
        val type = aboutModel!!.type!!
        // Types are compared with the `Constants` values, and any type other than text, legal or
        // map falls through to the plain-description branch.
        if (type == constants.TYPE_TEXT) {
            svContent!!.visibility = View.GONE
            // The description is rendered as HTML with no base URL and no history URL.
            wvContent!!.loadDataWithBaseURL(null, aboutModel!!.description, "text/html", "UTF-8", null)

            hideMapFragment()

        } else if (type == constants.TYPE_LEGAL){
            // For legal entries the terms from `AppConfigurator` replace the description, and the
            // scroll view stays visible.
            tvContent!!.text = AppConfigurator.getTerms(applicationContext)
            wvContent!!.visibility = View.GONE

            hideMapFragment()

        } else if (type == constants.TYPE_MAP) {
            svContent!!.visibility = View.GONE
            wvContent!!.visibility = View.GONE

            // `onMapReady` builds the marker from the fields assigned just below.
            fragMap!!.getMapAsync(this)

            markerTitle = aboutModel!!.title!!
            // A null coordinate throws here, which ends in the catch of `onResume`.
            latitude = aboutModel!!.latitude!!.toDouble()
            longitude = aboutModel!!.longitude!!.toDouble()

            // setting map if it's already ready
            if (isMapReady!!) {
                setMapInPosition()
            }
        } else {
            tvContent!!.text = aboutModel!!.description
            wvContent!!.visibility = View.GONE

            hideMapFragment()
        }
    }

    /**
     * Centers on the stored position, zooms to 16 and only then marks the map as ready.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap

        val locationModel = LatLng(latitude, longitude)

        mMap!!.addMarker(MarkerOptions().position(locationModel).title(markerTitle))
        mMap!!.moveCamera(CameraUpdateFactory.newLatLng(locationModel))
        mMap!!.moveCamera(CameraUpdateFactory.zoomTo(16f))
        isMapReady = true
    }

    fun hideMapFragment() {
        // Non-map entries hide the map fragment through a committed fragment transaction.
        supportFragmentManager.beginTransaction().hide(fragMap!!).commit()
    }

    /**
     * Repeats the marker and camera steps of `onMapReady` for a map that is already available.
     */
    private fun setMapInPosition() {
        val locationModel = LatLng(latitude, longitude)

        mMap!!.addMarker(MarkerOptions().position(locationModel).title(markerTitle))
        mMap!!.moveCamera(CameraUpdateFactory.newLatLng(locationModel))
        mMap!!.moveCamera(CameraUpdateFactory.zoomTo(16f))
    }

}
