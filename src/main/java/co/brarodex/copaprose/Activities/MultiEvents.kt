/*
 * Shows the brand's current events as swipeable cards with tab indicators. onCreate binds the tab
 * strip and pager, clears the stored event info through AppConfigurator, then asks APIServices for
 * the events. The callback parses the "current_events" array into CurrentEventsModel objects with
 * Jackson and passes them to setupViewPager, which builds one EventCardFragment per event and
 * links the tabs to the pager. On an error string or any parsing exception nothing is added, so
 * the pager stays empty.
 */
package co.brarodex.copaprose.Activities

import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import co.brarodex.copaprose.Adapters.MultiEventsCarouselAdapter
import co.brarodex.copaprose.AppConfigurator
import co.brarodex.copaprose.Fragments.EventCardFragment
import co.brarodex.copaprose.Models.CurrentEventsModel
import co.brarodex.copaprose.R
import co.brarodex.copaprose.Services.APIServices
import co.brarodex.copaprose.Services.AppSession
import co.brarodex.copaprose.Services.Constants
import co.brarodex.copaprose.Services.ServicesHandler
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import org.json.JSONObject

class MultiEvents : AppCompatActivity() {
    private lateinit var tabs: TabLayout
    private lateinit var viewpager: ViewPager
    var appSession = AppSession.instance

    var constants = Constants.instance
    val service = APIServices()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_multi_events)
        // Must run before the request, because setupViewPager reads both lateinit fields when the
        // callback arrives.
        initViews()

        AppConfigurator.cleanEventInfo(this)

        service.getEventsBrand(this, object : ServicesHandler {
            override fun processFinish(result: String?, error: String?, success: Boolean?) {
                try {
                    // Only a null or blank error counts as success; the success flag is not read.
                    if (error == null || error.isBlank()) {
                        val jObj = APIServices.getJSONFromString(result) as JSONObject
                        val events = jObj.getJSONArray("current_events")
                        val mapper = jacksonObjectMapper()
                        val list: Array<CurrentEventsModel> = mapper.readValue(events.toString(), object : TypeReference<Array<CurrentEventsModel>>() {})

                        setupViewPager(list)
                    }
                } catch (e: Exception) {
                    // Failures are only printed, with no message to the user.
                    print(e)
                }
            }
        })

    }

    private fun initViews() {
        tabs = findViewById<TabLayout>(R.id.tabs)
        viewpager = findViewById<ViewPager>(R.id.viewpager)
    }

    private fun setupViewPager(events: Array<CurrentEventsModel>) {
        var adapter = MultiEventsCarouselAdapter(supportFragmentManager)
        for (item in events) {
            // One card per event, in array order; the empty title leaves every tab without text.
            adapter.addFragment(EventCardFragment.newInstance(item), "")
        }
        viewpager!!.adapter = adapter
        tabs!!.setupWithViewPager(viewpager)
    }
}
