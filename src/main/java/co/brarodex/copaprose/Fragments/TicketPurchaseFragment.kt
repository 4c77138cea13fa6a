/*
 * Shows a home page in a WebView, using the URL from AppConfigurator when it is non-empty and
 * homeURL's default otherwise. onCreateView inflates the same WebView layout as the survey screen,
 * sets the title to the loading text, disables pull-to-refresh and hides both the WebView and the
 * loading image. It then enables JavaScript and starts loading right away. CustomWebViewClient
 * reveals the WebView when a page finishes and shows a short toast with the error description on
 * load errors. The app bar gets the home title and a cleared, plain menu.
 */
package co.brarodex.copaprose.Fragments

import android.annotation.TargetApi
import android.os.Build
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import co.brarodex.copaprose.Activities.MainActivity
import co.brarodex.copaprose.AppConfigurator
import co.brarodex.copaprose.R
import co.brarodex.copaprose.Services.AppSession
import co.brarodex.copaprose.Services.Constants

/**
 * Loads the configured home URL in a WebView. If no home URL is configured, it falls back to the
 * default in homeURL.
 */
class TicketPurchaseFragment : BrarodexFragment() {
    // Elementos JV

    var tvTitle: TextView? = null

    var ivLoading: ImageView? = null
    var refreshLayout: SwipeRefreshLayout? = null
    /**
     * Uses the same wv_survey view id as the survey screen, and stays GONE until a page finishes
     * loading.
     */
    var wvSurvey: WebView? = null

    // Instancias
    var appSession = AppSession.instance
    var constants = Constants.instance

    // Datos
    var homeURL: String = "https://home.example"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        refreshLayout = inflater.inflate(R.layout.fragment_webview, container, false) as SwipeRefreshLayout

        //Elementos JV
        tvTitle = refreshLayout!!.findViewById(R.id.tv_title)
        ivLoading = refreshLayout!!.findViewById(R.id.iv_loading)
        wvSurvey = refreshLayout!!.findViewById(R.id.wv_survey)

        // Nothing in this file changes this title afterwards; only the WebView's visibility
        // changes once loading finishes.
        tvTitle!!.setText(getString(R.string.loading))
        refreshLayout!!.setEnabled(false)

        wvSurvey!!.visibility = View.GONE
        // No spinner animation is used here, so the loading image is simply hidden.
        ivLoading!!.visibility = View.GONE

        // An empty string from getHomeUrl means no home URL is set, so the default is kept.
        if(AppConfigurator.getHomeUrl(context) != ""){
            homeURL = AppConfigurator.getHomeUrl(context)
        }

        // JavaScript is enabled on this WebView before any page is loaded.
        val webSettings: WebSettings = wvSurvey!!.getSettings()
        webSettings.javaScriptEnabled = true
        wvSurvey!!.loadUrl(homeURL)
        wvSurvey!!.webViewClient = CustomWebViewClient()

        return refreshLayout

    }

    override fun onResume() {
        super.onResume()
    }

    override fun configureAppbar() {
        // The cast assumes the fragment is hosted by MainActivity.
        val mainActivity = getActivity() as MainActivity
        mainActivity.setAppbarTitle(resources.getString(R.string.home))
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clearing first leaves only the items from appbar_clean_menu in the app bar.
        menu.clear();
        inflater.inflate(R.menu.appbar_clean_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    inner class CustomWebViewClient : WebViewClient() {

        /**
         * On API 23 and above the error is forwarded to the older overload below, so all API
         * levels show the same toast.
         */
        @TargetApi(Build.VERSION_CODES.M)
        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            // Redirect to deprecated method, so you can use it in all SDK versions
            onReceivedError(view, error.errorCode, error.description.toString(), request.url.toString())
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            // Uses the fragment's field instead of the view parameter; both refer to the WebView
            // that this client was attached to.
            wvSurvey!!.visibility = View.VISIBLE
        }

        override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
            // Shows the WebView's error description briefly; the page itself is still revealed if
            // onPageFinished follows.
            Toast.makeText(getActivity(), description, Toast.LENGTH_SHORT).show()
        }

    }

}
