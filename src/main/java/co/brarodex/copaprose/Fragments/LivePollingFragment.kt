/*
 * Shows a live polling survey in a WebView whose address comes from the first day of the schedule
 * that AppSession loads. onCreateView inflates the layout, starts a loading animation, hides the
 * WebView and enables JavaScript, then asks for the schedule. Its callback either loads the survey
 * address on the UI thread or stops the animation and shows an unavailable message.
 * CustomWebViewClient makes the WebView visible once a page finishes, so the loading views stay in
 * front until then.
 */
package co.brarodex.copaprose.Fragments

import android.annotation.TargetApi
import android.graphics.drawable.AnimationDrawable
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

class LivePollingFragment: BrarodexFragment() {
    var appSession = AppSession.instance
    var constants = Constants.instance
    /**
     * Overwritten with the schedule's live_polling_url just before loadUrl, so this initial value
     * is never loaded by the code here.
     */
    var surveyURL = "https://default-survey.example/"
    var refreshLayout: SwipeRefreshLayout? = null
    var ivLoading: ImageView? = null
    var tvTitle: TextView? = null
    var tvLoading: TextView? = null

    var wvSurvey: WebView? = null


    override fun configureAppbar() {
        val activity = activity as MainActivity
        val option = resources.getString(R.string.live_polling)

        activity.setAppbarTitle(option)
        // Without this flag, onCreateOptionsMenu below would not be called for this fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clearing first drops items added by the activity or earlier fragments, leaving only
        // appbar_clean_menu.
        menu.clear()
        inflater.inflate(R.menu.appbar_clean_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        refreshLayout = inflater.inflate(R.layout.fragment_webview, container, false) as SwipeRefreshLayout
        tvTitle = refreshLayout!!.findViewById(R.id.tv_title) as TextView
        ivLoading = refreshLayout!!.findViewById(R.id.iv_loading) as ImageView
        wvSurvey = refreshLayout!!.findViewById(R.id.wv_survey) as WebView
        tvLoading = refreshLayout!!.findViewById(R.id.tv_loading) as TextView

        //Set refresh layout
        tvTitle!!.text = this.getString(R.string.loading_live_polling)
        // The SwipeRefreshLayout serves only as the root container; disabling it stops
        // pull-to-refresh gestures.
        refreshLayout!!.isEnabled = false

        // Stays hidden until CustomWebViewClient.onPageFinished shows it.
        wvSurvey!!.visibility = View.GONE



        //Loading Animation
        val loadingAnimation = ContextCompat.getDrawable(this.activity!!, R.drawable.animation_survey) as AnimationDrawable
        this.ivLoading!!.setImageDrawable(loadingAnimation)
        loadingAnimation.start()

        var webSettings = wvSurvey!!.settings
        webSettings.setJavaScriptEnabled(true)
        // Settings and client are set before the schedule request, so they are in place before any
        // loadUrl call from the callback.
        wvSurvey!!.webViewClient = CustomWebViewClient()

        this.appSession.getSchedule(this.activity,true, object : ObjectServiceHandler {
            override fun processFinish(data: Any?, error: String?, success: Boolean?) {
                // A non-blank error skips every branch, so the animation keeps running and the
                // loading text stays unchanged.
                if(error==null || error.isBlank()){
                    try {
                        // The views are updated inside runOnUiThread. The surrounding try covers a
                        // null activity, for example when the fragment is detached.
                        this@LivePollingFragment.activity!!.runOnUiThread {
                            var schedule = data as ArrayList<DayActivitiesModel>
                            // Only the first DayActivitiesModel is read. A null or empty URL shows
                            // the unavailable state.
                            if(schedule[0].live_polling_url!=null && schedule[0].live_polling_url!=""){
                                surveyURL = schedule[0].live_polling_url!!
                                wvSurvey!!.loadUrl(surveyURL)

                            }
                            else{
                                loadingAnimation.stop()
                                tvTitle!!.text = getString(R.string.survey_unavailable)
                                tvLoading!!.text = getString(R.string.try_later)

                            }


                        }

                    }catch (e: Exception){
                        loadingAnimation.stop()
                        Log.e("FROM CRASLYTICS: " , "somn here is null")
                        tvTitle!!.text = getString(R.string.survey_unavailable)
                        tvLoading!!.text = getString(R.string.try_later)

                    }


                }
            }

        })




        return refreshLayout
    }

    /**
     * Declared inner so it can reach the fragment's wvSurvey field.
     */
    inner class CustomWebViewClient: WebViewClient() {
        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            wvSurvey!!.visibility = View.VISIBLE
        }

        /**
         * Forwards the API 23+ callback to the older signature, so errors on every SDK level reach
         * the same handler.
         */
        @TargetApi(android.os.Build.VERSION_CODES.M)
        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            // Redirect to deprecated method, so you can use it in all SDK versions
            onReceivedError(view, error.errorCode, error.description.toString(), request.url.toString())
        }

        /**
         * Empty, so after a load error the WebView stays hidden and the loading views remain on
         * screen.
         */
        override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
        }

    }

    override fun onResume() {
        super.onResume()

    }
}
