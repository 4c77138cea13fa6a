/*
 * Shows one news item's HTML content in a WebView. onCreate sets up the WebView, reads the
 * "newsClickedIndex" extra and hides the sponsor image. While no item is held, onResume asks
 * AppSession for the news list, without forcing an API call. It then picks the entry at that
 * index, sets up the toolbar with a shortened title and loads the page. Once newsModel is set,
 * later resumes skip the fetch, so the page is built only once per activity instance.
 */
package co.brarodex.copaprose.Activities

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.CardView
import android.support.v7.widget.Toolbar
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import co.brarodex.copaprose.Models.NewsModel
import co.brarodex.copaprose.Services.AppSession
import co.brarodex.copaprose.Services.Constants
import co.brarodex.copaprose.Services.ObjectServiceHandler

class NewsDetailActivity : AppCompatActivity() {

    private var appbar: Toolbar? = null
    private var wvContent: WebView? = null
    private var cvWVContent: CardView? = null
    var ivSponsor:ImageView? =null
    var newsClickedIndex: Int = 0
    var newsModel: NewsModel? = null
    var appSession = AppSession.instance
    var constants = Constants.instance

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(co.brarodex.copaprose.R.layout.activity_news_detail)

        appbar = findViewById<Toolbar>(co.brarodex.copaprose.R.id.appbar)
        wvContent = findViewById<WebView>(co.brarodex.copaprose.R.id.wv_content)
        cvWVContent = findViewById<CardView>(co.brarodex.copaprose.R.id.cv_wv_content)
        // JavaScript is enabled, while file and content URI access are turned off for whatever
        // page is loaded.
        wvContent!!.settings.pluginState = WebSettings.PluginState.ON
        wvContent!!.settings.javaScriptEnabled = true
        wvContent!!.settings.allowFileAccess = false
        wvContent!!.settings.allowContentAccess = false
        wvContent!!.webChromeClient = WebChromeClient()
        wvContent!!.settings.loadWithOverviewMode = true
        wvContent!!.settings.defaultTextEncodingName = "utf-8"

        // Without the extra the index is 0, so the first item in the list is shown.
        newsClickedIndex = intent.getIntExtra("newsClickedIndex", 0)

        //SPONSOR
        ivSponsor = findViewById<ImageView>(co.brarodex.copaprose.R.id.iv_sponsor)
        ivSponsor!!.visibility = View.GONE
    }

    override fun onResume() {
        super.onResume()
        // Guards against reloading on every return to the screen; only the first successful resume
        // fills newsModel.
        if (this.newsModel == null) {
            getNewsData(false, {
                // An index past the end of the list, or a null title, throws here; the catch only
                // logs, leaving the toolbar and page unset.
                try {
                    this.newsModel = it[this.newsClickedIndex]
                    setupAppbar()
                    setAppbarTitle(newsModel!!.title!!)
                    setupViewElements()
                } catch (e: Exception) {
                    Log.e("FROM CRASLYTICS: ", "somn here is null")
                }
            })
        }
    }

    /**
     * The default title is hidden because cab_tv_title shows it instead; the up arrow triggers
     * onSupportNavigateUp, which acts like back.
     */
    fun setupAppbar() {
        appbar = findViewById<View>(co.brarodex.copaprose.R.id.appbar) as Toolbar
        setSupportActionBar(appbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
    }
    /**
     * Titles longer than 65 characters are cut to their first 65 plus "...", so a 100-character
     * title shows as 68 characters.
     */
    fun setAppbarTitle(title:String){
        var title = title
            if(title.length > 65){
                title = title.substring(0, 65) + "..."
            }
        // The same TextView is looked up once for each property set.
        findViewById<TextView>(co.brarodex.copaprose.R.id.cab_tv_title).text = title
        findViewById<TextView>(co.brarodex.copaprose.R.id.cab_tv_title).setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        findViewById<TextView>(co.brarodex.copaprose.R.id.cab_tv_title).textAlignment = View.TEXT_ALIGNMENT_TEXT_START
        findViewById<TextView>(co.brarodex.copaprose.R.id.cab_tv_title).setPadding(0, 0, 20, 0)
    }
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Passes forceApiCall through to AppSession and always invokes the callback, with the
     * session's list on success.
     */
    fun getNewsData(forceApiCall: Boolean, callback: (payload: ArrayList<NewsModel>) -> Unit){
        appSession.getNewsData(this, forceApiCall, object : ObjectServiceHandler {
            override fun processFinish(payload: Any?, error: String?, success: Boolean?) {
                var newsList: ArrayList<NewsModel>? = ArrayList()
                if (error == null || error.isBlank()) { //success
                    // Unchecked cast: the payload is assumed to be an ArrayList of NewsModel
                    // whenever the error is null or blank.
                    newsList = payload as ArrayList<NewsModel>
                }
                // After an error newsList is still empty here, so onResume finds no entry.
                callback(newsList!!)
            }
        })
    }


    fun setupViewElements(){
        // The HTML is loaded as is, with a utf-8 charset matching defaultTextEncodingName set in
        // onCreate; '#' and '%' in it stay plain characters.
        wvContent!!.loadDataWithBaseURL(null, this.newsModel!!.html_content, "text/html", "utf-8", null)
    }

    fun openSponsorLink(){

    }


}
