/*
 * Shows a tabbed chat screen whose pager holds a chat list page and a visitor list page.
 * onCreateView inflates the layout, and the first onResume builds the pager and then binds the tab
 * strip to it. The tabs need the pager, so setupChatPager must run before setupTabs. setupTabs
 * sets alreadyLoaded, which makes later resumes skip the rebuild, and onDestroy clears it.
 */
package co.brarodex.copaprose.Fragments

import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup

import co.brarodex.copaprose.Activities.MainActivity
import co.brarodex.copaprose.Adapters.FragmentAdapter
import co.brarodex.copaprose.R
import co.brarodex.copaprose.Services.APIServices
import co.brarodex.copaprose.Services.AppSession
import co.brarodex.copaprose.Services.Constants

import io.pellatro.mapwizeformapbox.map.MapOptions

class ChatTabsFragment : BrarodexFragment() {
    var fragmentView: View? = null
    var chatPager: ViewPager? = null
    var chatTabs: TabLayout? = null
    var chatListFragment: ChatListFragment? = null
    var visitorListFragment: VisitorListFragment? = null

    var appSession: AppSession = AppSession.instance
    var constants: Constants = Constants.instance

    val service = APIServices()

    var alreadyLoaded = false

    companion object {
        /**
         * The options argument is ignored, and a new default instance is returned.
         */
        fun newInstance(opts: MapOptions): ChatTabsFragment {
            return ChatTabsFragment()
        }
    }

    /** When view is loaded, attach it to the fragment 'fragmentView' **/
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        fragmentView = inflater.inflate(R.layout.fragment_chat_tabs, container, false)
        return fragmentView
    }

    override fun onResume() {
        super.onResume()
        // Without this check every resume would replace the adapter and create new child
        // fragments.
        if (!alreadyLoaded) {
            setupChatPager()
            setupTabs()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing the flag lets a later resume of this same instance build the pager and tabs
        // again.
        alreadyLoaded = false
    }

    override fun configureAppbar() {
        // The cast throws ClassCastException if the host is not a MainActivity.
        val mainActivity = activity as MainActivity

        val title: String = this.getResources().getString(R.string.chat)
        mainActivity.setAppbarTitle(title)
        this.setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clearing first removes items added by the activity or earlier fragments, so only
        // appbar_clean_menu items show.
        menu.clear()
        inflater.inflate(R.menu.appbar_clean_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    fun setupChatPager() {
        // The pages are nested fragments, so they use childFragmentManager, and the order of
        // addFragment calls sets the tab order.
        val adapter = FragmentAdapter(childFragmentManager)
        chatListFragment = ChatListFragment()
        visitorListFragment = VisitorListFragment()

        val chatListTitle: String = this.getResources().getString(R.string.chat_list)
        adapter.addFragment(chatListFragment!!, chatListTitle)
        val visitorsTitle: String = this.getResources().getString(R.string.visitors)
        adapter.addFragment(visitorListFragment!!, visitorsTitle)

        chatPager = this.fragmentView!!.findViewById(R.id.vp_chat) as ViewPager
        chatPager!!.adapter = adapter
    }

    fun setupTabs() {
        chatTabs = this.fragmentView!!.findViewById(R.id.tl_chat) as TabLayout
        // The tabs take their titles from the adapter, so with two pages tabCount is 2 and the
        // scrollable branch below is not taken.
        chatTabs!!.setupWithViewPager(chatPager)
        // Too many tabs to fit side by side: let them scroll
        if (chatTabs!!.tabCount > 3) {
            chatTabs!!.tabMode = TabLayout.MODE_SCROLLABLE
        }
        alreadyLoaded = true
    }

    fun refreshChats() {
        // This throws NullPointerException if called before setupChatPager has created the page.
        chatListFragment!!.refreshChats()
    }
}
