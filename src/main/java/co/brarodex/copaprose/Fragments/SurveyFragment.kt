/*
 * Shows a survey page in a WebView, taking the page address from the first entry of the schedule
 * that AppSession returns. onCreateView inflates the shared WebView layout, hides the WebView,
 * disables pull-to-refresh and starts a frame animation as a spinner. It then requests the
 * schedule, and the callback either loads the poll URL or swaps the texts for an "unavailable, try
 * later" message. CustomWebViewClient makes the WebView visible once a page finishes loading.
 * configureAppbar sets the title and asks for an options menu, which onCreateOptionsMenu replaces
 * with a plain menu.
 */
package co.brarodex.copaprose.Fragments

import android.annotation.TargetApi
import android.graphics.drawable.AnimationDrawable
import android.os.Build
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.util.Log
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

import co.brarodex.copaprose.Activities.MainActivity
import co.brarodex.copaprose.Models.DayActivitiesModel
import co.brarodex.copaprose.R
import co.brarodex.copaprose.Services.AppSession
import co.brarodex.copaprose.Services.Constants
import co.brarodex.copaprose.Services.ObjectServiceHandler

class SurveyFragment : BrarodexFragment() {
    // Elementos JV
    var tvTitle: TextView? = null
    var tvLoading: TextView? = null

    var ivLoading: ImageView? = null
    var refreshLayout: SwipeRefreshLayout? = null
    /**
     * Stays GONE from creation until CustomWebViewClient.onPageFinished makes it visible.
     */
    var wvSurvey: WebView? = null

    // Instancias
    var appSession = AppSession.instance
    var constants = Constants.instance

    // Datos
    var surveyURL: String = "https://survey.example/"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The layout root is cast to SwipeRefreshLayout, so fragment_webview must have one as its
        // root or this cast throws.
        refreshLayout = inflater.inflate(R.layout.fragment_webview, container, false) as SwipeRefreshLayout

        //Elementos JV
        tvTitle = refreshLayout!!.findViewById<View>(R.id.tv_title) as TextView?
        tvLoading = refreshLayout!!.findViewById<View>(R.id.tv_loading) as TextView?
        ivLoading = refreshLayout!!.findViewById<View>(R.id.iv_loading) as ImageView?
        wvSurvey = refreshLayout!!.findViewById<View>(R.id.wv_survey) as WebView?
        wvSurvey!!.visibility = View.GONE
        // Pull-to-refresh is turned off, so the swipe gesture cannot start a reload of this
        // screen.
        refreshLayout!!.isEnabled = false

        // Lógica para spinner
        val loadingAnimation = ContextCompat.getDrawable(
            getActivity()!!,
            R.drawable.animation_survey
        ) as AnimationDrawable

        // The spinner is stopped only in the "unavailable" paths; when a page loads, the WebView
        // is shown but the animation is not stopped here.
        ivLoading!!.setImageDrawable(loadingAnimation)
        loadingAnimation.start()

        val webSettings: WebSettings = wvSurvey!!.settings
        webSettings.javaScriptEnabled = true
        // The client is attached before the schedule callback calls loadUrl, so onPageFinished is
        // in place for the survey page.
        wvSurvey!!.webViewClient = CustomWebViewClient()

        // The result arrives through processFinish; only a null or blank error is handled, and any
        // other error leaves the spinner and texts unchanged.
        appSession.getSchedule(getActivity(), true, object : ObjectServiceHandler {
            override fun processFinish(objectList: Any?, error: String?, success: Boolean?) {
                if (error == null || error.isBlank() || error.isBlank()) {
                    try {
                        // View updates are posted to the UI thread. A schedule answered after
                        // the screen was left is dropped.
                        activity?.runOnUiThread(Runnable {
                            // The result is cast to a list of DayActivitiesModel, and only the
                            // first day's poll_url is used.
                            val schedule: ArrayList<DayActivitiesModel> = objectList as ArrayList<DayActivitiesModel>
                            val pollUrl = schedule.get(0).poll_url
                            // A null or empty poll_url, for example "", takes the else branch and
                            // shows the unavailable message instead of loading anything.
                            if (pollUrl != null && pollUrl != "") {
                                surveyURL = pollUrl!!
                                wvSurvey!!.loadUrl(surveyURL)
                            } else{
                                loadingAnimation.stop()
                                tvTitle!!.setText(getString(R.string.survey_unavailable))
                                tvLoading!!.setText(getString(R.string.try_later))
                            }
                        })
                    } catch (er: Exception) {
                        loadingAnimation.stop()
                        Log.e("FROM CRASLYTICS: ", "somn here is null")
                        tvTitle!!.setText(getString(R.string.survey_unavailable))
                        tvLoading!!.setText(getString(R.string.try_later))
                    }
                }
            }
        })

        // Returned right away; the survey URL is loaded later, when the schedule callback runs.
        return refreshLayout

    }

    inner class CustomWebViewClient : WebViewClient() {
        /**
         * An empty body, so load errors reported through this overload are ignored.
         */
        override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
        }

        /**
         * On API 23 and above the newer callback forwards here, so both overloads end in the same
         * empty handler.
         */
        @TargetApi(Build.VERSION_CODES.M)
        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            // Redirect to deprecated method, so you can use it in all SDK versions
            onReceivedError(view, error.errorCode, error.description.toString(), request.url.toString())
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            wvSurvey!!.visibility = View.VISIBLE
        }
    }

    override fun onResume() {
        super.onResume()
    }

    override fun configureAppbar() {
        // The cast assumes the fragment is hosted by MainActivity.
        val mainActivity = getActivity() as MainActivity
        mainActivity.setAppbarTitle(resources.getString(R.string.survey))
        // Asking for an options menu is what makes onCreateOptionsMenu below get called.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clearing first removes any items already in the menu, so only appbar_clean_menu's items
        // remain.
        menu.clear();
        inflater.inflate(R.menu.appbar_clean_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

}
