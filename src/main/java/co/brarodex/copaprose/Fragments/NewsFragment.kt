/*
 * Shows a news list inside a pull-to-refresh layout, fetching items through AppSession.getNewsData
 * and opening NewsDetailActivity when a row is tapped. onCreateView inflates the layout and hides
 * both the list and the empty placeholder, leaving the progress bar on screen. onResume then
 * starts one fetch per created view through getNewsData(false) and installs a NewsAdapter on the
 * UI thread. A swipe calls getNewsData(true) and rebuilds the adapter, but only once the first
 * fetch has answered, as tracked by canPullToRefresh. Views live in nullable fields read with !!,
 * so the callbacks expect the view to still exist.
 */
package co.brarodex.copaprose.Fragments

import android.content.Intent
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar

import co.brarodex.copaprose.Activities.MainActivity
import co.brarodex.copaprose.Activities.NewsDetailActivity
import co.brarodex.copaprose.Adapters.NewsAdapter
import co.brarodex.copaprose.Models.NewsModel
import co.brarodex.copaprose.R
import co.brarodex.copaprose.Services.AppSession
import co.brarodex.copaprose.Services.Constants
import co.brarodex.copaprose.Services.ObjectServiceHandler

import java.util.ArrayList

class NewsFragment : BrarodexFragment() {

    var fragmentView: SwipeRefreshLayout? = null
    var rvNews: RecyclerView? = null
    var pbLoading: ProgressBar? = null
    /**
     * Guards onResume so the first fetch starts only once per created view; onCreateView sets it
     * back to false.
     */
    var alreadyLoaded = false
    var newsData: ArrayList<NewsModel>? = null
    var llEmpty: LinearLayout? = null
    /**
     * Holds the list's current adapter; if onResume finds one already on the RecyclerView, it
     * skips the first fetch.
     */
    var newsAdapter: RecyclerView.Adapter<*>? = null
    var appSession = AppSession.instance
    var constants = Constants.instance
    /**
     * Stays false until the first fetch answers; until then a swipe only stops the spinner.
     */
    var canPullToRefresh = false

    /**
     * The cast assumes the host is MainActivity, and setHasOptionsMenu makes the framework call
     * onCreateOptionsMenu.
     */
    override fun configureAppbar() {

        (activity as MainActivity).setAppbarTitle(resources.getString(R.string.News))
        this.setHasOptionsMenu(true)

    }
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Removes items already in the menu so the bar shows only the clean menu.
        menu.clear()
        inflater.inflate(R.menu.appbar_clean_menu, menu)
        // Inflate the menu; this adds items to the action bar if it is
        // present.
        super.onCreateOptionsMenu(menu, inflater)
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,

                              savedInstanceState: Bundle?): View? {

        fragmentView = inflater.inflate(R.layout.fragment_news, container, false) as SwipeRefreshLayout

        llEmpty = fragmentView!!.findViewById(R.id.ll_empty) as LinearLayout?
        rvNews = fragmentView!!.findViewById(R.id.rv_news) as RecyclerView
        pbLoading = fragmentView!!.findViewById(R.id.pb_loading) as ProgressBar

        // Enables the swipe gesture; its listener is attached in onResume.
        fragmentView!!.isEnabled = true

        llEmpty!!.visibility = View.GONE
        rvNews!!.visibility = View.GONE
        // A new view (the module opened again after going back) loads its list again.
        alreadyLoaded = false

        return fragmentView


    }

    override fun onResume() {
        super.onResume()

        if (!alreadyLoaded){

            newsAdapter = rvNews!!.adapter
            if (newsAdapter == null) {

                // View changes are posted with runOnUiThread because they touch views from the
                // callback.
                getNewsData(false) { news ->

                    try {
                        canPullToRefresh = true
                        newsData = news
                        activity!!.runOnUiThread {
                            if (newsData != null) {
                                if (newsData!!.size > 0) {
                                    llEmpty!!.visibility = View.GONE
                                    rvNews!!.visibility = View.VISIBLE
                                    rvNews!!.layoutManager = LinearLayoutManager(activity)
                                    // Each row's tag holds its position as text, which is parsed
                                    // back to an Int, so a tag of "3" opens the detail for index
                                    // 3.
                                    rvNews!!.adapter = NewsAdapter(newsData!!, activity!!, View.OnClickListener { openNewsDetail(it.tag.toString().toInt()) })
                                    newsAdapter = rvNews!!.adapter
                                } else {
                                    // An empty list, which is also what getNewsData passes on
                                    // error, shows the placeholder instead of the list.
                                    llEmpty!!.visibility = View.VISIBLE
                                    rvNews!!.visibility = View.GONE
                                }
                            } else {
                                llEmpty!!.visibility = View.VISIBLE
                                rvNews!!.visibility = View.GONE
                            }

                            // Hidden in every branch once the first answer arrives.
                            pbLoading!!.visibility = View.GONE

                        }

                    }
                    catch(e : Exception) {

                        // Any exception thrown directly in the callback, such as a null activity,
                        // is logged rather than rethrown.
                        Log.e("FROM CRASLYTICS: ", "somn here is null")
                    }

                }

                // Set as soon as the request starts, not when it answers, so resuming before the
                // answer does not start a second fetch.
                alreadyLoaded = true
            }


            // Set again on each resume that loads, replacing the previous listener.
            fragmentView!!.setOnRefreshListener {

                if (!canPullToRefresh) {

                    fragmentView!!.isRefreshing = false
                } else {

                    // Passes true where the first load passes false.
                    getNewsData(true) { news ->

                        newsData = news

                        // A refresh answered after the user left the screen is dropped.
                        activity?.runOnUiThread {

                            // The spinner stops first, whatever the result.
                            fragmentView!!.isRefreshing = false

                            if (newsData != null) {
                                if (newsData!!.size > 0) {
                                    llEmpty!!.visibility = View.GONE
                                    rvNews!!.visibility = View.VISIBLE
                                    rvNews!!.layoutManager = LinearLayoutManager(activity)
                                    rvNews!!.adapter = NewsAdapter(newsData!!, activity!!, View.OnClickListener { openNewsDetail(it.tag.toString().toInt()) })

                                } else {
                                    llEmpty!!.visibility = View.VISIBLE
                                    rvNews!!.visibility = View.GONE
                                }
                            }

                        }
                    }
                }
            }
        }




    }

    fun getNewsData(forceApiCall: Boolean, callback: (ArrayList<NewsModel>) -> Unit) {

        appSession.getNewsData(activity, forceApiCall, object : ObjectServiceHandler {
            override fun processFinish(output: Any?, error: String?, success: Boolean?) {
                // Starts as an empty list, so a failed request reaches the callback as an empty
                // list rather than null.
                var list: ArrayList<NewsModel>? = ArrayList()
                // A blank error message means the request returned the news list
                if (error.isNullOrBlank()) {
                    // The cast assumes that on success the output is an ArrayList<NewsModel>.
                    list = output as ArrayList<NewsModel>
                }
                callback(list!!)
            }
        })
    }

    fun openNewsDetail(newsClickedIndex: Int) {
        val intent = Intent(activity!!, NewsDetailActivity::class.java)
        // The tapped position is sent under the "newsClickedIndex" key.
        intent.putExtra("newsClickedIndex", newsClickedIndex)
        activity!!.startActivity(intent)
    }


}
