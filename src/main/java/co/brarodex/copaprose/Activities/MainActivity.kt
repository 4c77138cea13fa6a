/*
 * Runs the main event screen: a navigation drawer whose visible items come from a comma-separated
 * list of module keys, and one fragment container that startup, push taps and the drawer fill
 * through goToFragment. goToFragment keeps at most one back-stack entry per fragment class, tagged
 * with the class name, and shows an existing entry again instead of adding a second copy. A
 * back-stack listener keeps currentFragment up to date, reapplies its appbar and finishes the
 * activity once the container is empty. Gallery, camera, rating, chat and scanner results,
 * permission answers, map button taps and push broadcasts are all routed to whatever
 * currentFragment holds. onResume builds the menu, the first screen, the listener and the push
 * receiver, and onPause unregisters that receiver.
 */
package co.brarodex.copaprose.Activities

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.support.design.widget.CoordinatorLayout
import android.support.design.widget.NavigationView
import android.support.v4.app.Fragment
import android.support.v4.content.LocalBroadcastManager
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import co.brarodex.copaprose.AppConfigurator
import co.brarodex.copaprose.Fragments.AboutFragment
import co.brarodex.copaprose.Fragments.ChatTabsFragment
import co.brarodex.copaprose.Fragments.ContactFragment
import co.brarodex.copaprose.Fragments.BrarodexFragment
import co.brarodex.copaprose.Fragments.LivePollingFragment
import co.brarodex.copaprose.Fragments.MapAndStandsFragment
import co.brarodex.copaprose.Fragments.NewsFragment
import co.brarodex.copaprose.Fragments.NotificationsFragment
import co.brarodex.copaprose.Fragments.OnlyStandsFragment
import co.brarodex.copaprose.Fragments.ProfileFragment
import co.brarodex.copaprose.Fragments.RallyFragment
import co.brarodex.copaprose.Fragments.ScheduleFragment
import co.brarodex.copaprose.Fragments.SocialFragment
import co.brarodex.copaprose.Fragments.SpeakersFragment
import co.brarodex.copaprose.Fragments.SurveyFragment
import co.brarodex.copaprose.Fragments.TicketFragment
import co.brarodex.copaprose.Fragments.TicketPurchaseFragment
import co.brarodex.copaprose.R
import co.brarodex.copaprose.Services.APIServices
import co.brarodex.copaprose.Services.AppSession
import co.brarodex.copaprose.Services.ObjectServiceHandler
import co.brarodex.copaprose.Services.ServicesHandler
import co.brarodex.copaprose.Utils.CustomAlert
import co.brarodex.copaprose.Utils.ImageUtility
import co.brarodex.copaprose.Utils.Tools
import co.brarodex.copaprose.Models.UserModel

import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.vision.barcode.Barcode
import com.mapbox.mapboxsdk.maps.MapboxMap

import io.pellatro.mapwizecomponents.ui.PellatroFragment
import io.pellatro.mapwizeformapbox.api.Place
import io.pellatro.mapwizeformapbox.map.PellatroPlugin

import org.json.JSONObject

/**
 * Also receives the map component's callbacks, of which only the information button does any work.
 */
class MainActivity : SponsorActivity(), PellatroFragment.OnFragmentInteractionListener {
    
    // region Params
    val appSession = AppSession.instance
    /**
     * Supplies the intent extra keys, section names and request codes that this activity compares
     * against.
     */
    var constants = co.brarodex.copaprose.Services.Constants.instance
    val service = APIServices()
    
    /**
     * Goes by class, not by instance: goToFragment skips a request whose class matches this one,
     * and every result handler below uses an is-check on it.
     */
    var currentFragment: Fragment? = null
    
    private var appbar: Toolbar? = null
    private var pbLoading: ProgressBar? = null
    private var navDrawerToggle: ActionBarDrawerToggle? = null
    var navView: NavigationView? = null
    
    /**
     * Cached screens that the drawer reuses, each created on its first tap; the startup and push
     * paths in onResume assign new instances instead.
     */
    private var profileFragment: ProfileFragment? = null
    private var mapAndStandsFragment: MapAndStandsFragment? = null
    private var contactFragment: ContactFragment? = null
    private var notificationsFragment: NotificationsFragment? = null
    private var aboutFragment: AboutFragment? = null
    private var socialFragment: SocialFragment? = null
    private var speakersFragment: SpeakersFragment? = null
    private var chatFragment: ChatTabsFragment? = null
    private var surveyFragment: SurveyFragment? = null
    private var scheduleFragment: ScheduleFragment? = null
    private var onlyStandsFragment: OnlyStandsFragment? = null
    private var livePollingFragment: LivePollingFragment? = null
    private var rallyFragment: RallyFragment? = null
    private var newsFragment: NewsFragment? = null

    private var ticketFragment: TicketFragment? = null

    private var ticketPurchaseFragment: TicketPurchaseFragment? = null



    /**
     * Read once in onCreate; login or register triggers the welcome message, the push-tap value
     * opens a module, and showWelcomeMessage sets it back to null.
     */
    var previousActivity: String? = null
    var clMainLayout: CoordinatorLayout? = null

    /**
     * Starts at 0 and becomes the container id in onCreate; findFragmentById and every add in
     * goToFragment use it.
     */
    private var mainFragmentContainer: Int? = 0

    // endregion

    // region System Methods

    override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_main)
        super.onCreate(savedInstanceState)

        // UI setup
        clMainLayout = findViewById(R.id.cl_main_layout)

        this.appbar = findViewById(R.id.appbar)
        pbLoading = findViewById(R.id.pb_loading)
        this.mainFragmentContainer = R.id.main_fragment_container
        // The spinner stays hidden until doLogout shows it.
        pbLoading!!.visibility = View.GONE
        this.previousActivity = this.intent.getStringExtra(constants.EXTRA_PREVIOUS_ACTIVITY)

        this.setupAppbar()
        // Must run before onResume, because createDynamicMenu dereferences navView with !!.
        this.setupNavigationDrawer()
        this.checkPushNotificationSetup()

        val llLogout = findViewById<LinearLayout>(R.id.ll_logout)
        // The logout row takes the same configured main color as the appbar and drawer.
        llLogout.setBackgroundColor(AppConfigurator.getMainColor(this))
        llLogout.setOnClickListener { tryLogout() }
    }

    override fun onResume() {
        super.onResume()

        // Quick menu setup
        if (this.appSession.getMenuOptions(this) != "") {
            this.createDynamicMenu(this.appSession.getMenuOptions(this))
        }

        // Update quick menu
        if (!this.appSession.dynamic_menu) {
            service.getDynamicMenu(this, object : ServicesHandler {
                override fun processFinish(result: String?, message: String?, success: Boolean?) {
                    try {
                        // A non-blank message means the request failed, and the cached or layout
                        // menu stays as it is.
                        if (message.isNullOrBlank()) {
                            // Set quick menu options
                            val menu = APIServices.getJSONFromString(result!!) as JSONObject
                            // A missing key or a result that is not a JSONObject throws, and the
                            // catch below leaves the menu unchanged.
                            val enableOptions = menu.getString("enable_components")

                            // Fall back to the default quick menu when no options are enabled
                            if (enableOptions != null && enableOptions != "") {
                                val menuOptions = enableOptions.toString()
                                createDynamicMenu(menuOptions)
                                appSession.saveMenuOptions(menuOptions, this@MainActivity)
                                appSession.dynamic_menu = true
                            } else {
                                // Used only for this call and never saved; for example
                                // "schedule,polls" would show Schedule and Survey.
                                val defaultMenu = "schedule,profile,speakers,notifications,about,social,polls"
                                createDynamicMenu(defaultMenu)
                            }
                        }
                    } catch (ex: Exception) { print(ex) }
                }
            })
        }

        // Check previous activity
        if (this.previousActivity != null &&
                (this.previousActivity == constants.SECCION_LOGIN ||
                        this.previousActivity == constants.SECCION_REGISTER)) {
            // Repeats on every resume until showWelcomeMessage clears previousActivity after its
            // 800 ms delay.
            this.showWelcomeMessage()
        }

        // An empty back stack means nothing has been shown yet, so Schedule becomes the base
        // screen.
        if (this.supportFragmentManager.backStackEntryCount == 0) {
            this.scheduleFragment = ScheduleFragment()
            // With an empty back stack, goToFragment adds and commits at once, without the delayed
            // path.
            goToFragment(this.scheduleFragment!!)

            // Go to notification modules
            if (previousActivity != null) {
                // The module comes from the private preferences file "notification_type" under the
                // same key; "chat" opens the chat tabs, and any other value, including the ""
                // default, opens notifications.
                if (previousActivity == constants.FROM_PUSH_TAP) {
                    val sharedPreferences = this.baseContext.getSharedPreferences("notification_type", Context.MODE_PRIVATE)

                    // Go to private chat
                    val module = sharedPreferences.getString("notification_type", "")
                    
                    if (module != null) {
                        if (module == "chat") {
                            chatFragment = ChatTabsFragment()
                            goToFragment(chatFragment!!)
                        }
                        else {
                            notificationsFragment = NotificationsFragment()
                            goToFragment(notificationsFragment!!)
                        }
                    }
                }
            }
        }

        // On back stack changed callback
        this.supportFragmentManager.addOnBackStackChangedListener {
            try {
                // Whatever the container now reports becomes the fragment that results and pushes
                // are sent to.
                currentFragment = supportFragmentManager.findFragmentById(mainFragmentContainer!!)
                
                if(currentFragment != null){
                    // Configurar appbar cuando cambia el fragment
                    if (currentFragment is BrarodexFragment) {
                        (currentFragment as BrarodexFragment).configureAppbar()
                    }
                    
                    // Cambiar item de NavigationMenu de acuerdo al Fragment actual
                    if (currentFragment is ScheduleFragment) {
                        // Only Schedule is marked in the drawer here; other screens leave the
                        // previous check in place.
                        navView?.setCheckedItem(R.id.mi_shedule)
                    }
                }
                else {
                    // No fragment is left after the last entry was popped, so the activity closes
                    // rather than show an empty container.
                    this.finish()
                }
            } catch (ex: Exception) {
            }
        }

        // A new receiver is made on each resume and kept in onPushReceivedBroadcast, so onPause
        // unregisters exactly the instance registered here.
        this.onPushReceivedBroadcast  = PushReceived()
        var lbm = LocalBroadcastManager.getInstance(this);
// Lets register Receiver
        lbm.registerReceiver(this.onPushReceivedBroadcast!!, IntentFilter("push_recieved"))

    }

    override fun onPause() {
        super.onPause()
        var lbm = LocalBroadcastManager.getInstance(this);
// Unregister Receiver
        lbm.unregisterReceiver(this.onPushReceivedBroadcast!!)
    }

    override fun onBackPressed() {
        // Popping an entry fires the back-stack listener in onResume, which updates
        // currentFragment or finishes.
        super.onBackPressed()
    }

    // endregion

    // region Custom Methods

    fun setupAppbar() {
        this.appbar?.setBackgroundColor(AppConfigurator.getMainColor(this))
        setSupportActionBar(this.appbar)
        // The title goes in the custom cab_tv_title view set by setAppbarTitle, so the built-in
        // one is hidden.
        supportActionBar?.setDisplayShowTitleEnabled(false)
        // Enables the home button, which onOptionsItemSelected passes to the drawer toggle.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
    }

    fun setAppbarTitle(title: String) {
        var auxTitle = title
        // Example: a 45-character title becomes its first 40 characters plus "...", 43 in all;
        // exactly 40 characters stays unchanged.
        if (auxTitle.length > 40) auxTitle = title.substring(0, 40) + "..."
        findViewById<TextView>(R.id.cab_tv_title).text = auxTitle
    }

    fun createDynamicMenu(menu_options: String) {
        // Every item it controls is hidden first, so only keys present in menu_options end up
        // visible; mi_ticket is not touched and keeps its layout visibility.
        this.navView!!.menu.findItem(R.id.mi_shedule).isVisible = false
        this.navView!!.menu.findItem(R.id.mi_profile).isVisible = false
        this.navView!!.menu.findItem(R.id.mi_ticket_purchase).isVisible = false
        this.navView!!.menu.findItem(R.id.mi_speakers).isVisible = false
        this.navView!!.menu.findItem(R.id.mi_about).isVisible = false
        this.navView!!.menu.findItem(R.id.mi_notifications).isVisible = false
        this.navView!!.menu.findItem(R.id.mi_map).isVisible = false
        this.navView!!.menu.findItem(R.id.mi_stands).isVisible = false
        this.navView!!.menu.findItem(R.id.mi_contact).isVisible = false
        this.navView!!.menu.findItem(R.id.mi_chat).isVisible = false
        this.navView!!.menu.findItem(R.id.mi_social).isVisible = false
        this.navView!!.menu.findItem(R.id.mi_survey).isVisible = false
        this.navView!!.menu.findItem(R.id.mi_live_polling).isVisible = false
        this.navView!!.menu.findItem(R.id.mi_rally).isVisible = false
        this.navView!!.menu.findItem(R.id.mi_news).isVisible = false

        // Keys are matched exactly and not trimmed, so " profile" shows nothing; unknown keys are
        // ignored and duplicates just repeat the same assignment. Note that "register" maps to
        // ticket purchase and "polls" to survey.
        val enModules = menu_options.split(",")
        var i: Int = 0
        while (i < enModules.size) {
            if (enModules[i] == "schedule") this.navView!!.menu.findItem(R.id.mi_shedule).isVisible = true
            if (enModules[i] == "profile") this.navView!!.menu.findItem(R.id.mi_profile).isVisible = true
            if (enModules[i] == "register") this.navView!!.menu.findItem(R.id.mi_ticket_purchase).isVisible = true
            if (enModules[i] == "speakers") this.navView!!.menu.findItem(R.id.mi_speakers).isVisible = true
            if (enModules[i] == "notifications") this.navView!!.menu.findItem(R.id.mi_notifications).isVisible = true
            if (enModules[i] == "about") this.navView!!.menu.findItem(R.id.mi_about).isVisible = true
            if (enModules[i] == "map") this.navView!!.menu.findItem(R.id.mi_map).isVisible = true
            if (enModules[i] == "stands") this.navView!!.menu.findItem(R.id.mi_stands).isVisible = true
            if (enModules[i] == "contact") this.navView!!.menu.findItem(R.id.mi_contact).isVisible = true
            if (enModules[i] == "social") this.navView!!.menu.findItem(R.id.mi_social).isVisible = true
            if (enModules[i] == "chat") this.navView!!.menu.findItem(R.id.mi_chat).isVisible = true
            if (enModules[i] == "polls") this.navView!!.menu.findItem(R.id.mi_survey).isVisible = true
            if (enModules[i] == "live_polling") this.navView!!.menu.findItem(R.id.mi_live_polling).isVisible = true
            if (enModules[i] == "rally") this.navView!!.menu.findItem(R.id.mi_rally).isVisible = true
            if (enModules[i] == "news") this.navView!!.menu.findItem(R.id.mi_news).isVisible = true
            i++
        }
    }

    fun setupNavigationDrawer() {
        val navDrawer = findViewById<DrawerLayout>(R.id.activity_main)
        this.navView = findViewById(R.id.nv)
        this.navView?.setBackgroundColor(AppConfigurator.getMainColor(this))
        // The toggle listens to the drawer, and syncState sets the toolbar icon to match the
        // drawer's current open or closed state.
        this.navDrawerToggle = ActionBarDrawerToggle(this, navDrawer, R.string.Open, R.string.Close)
        navDrawer.addDrawerListener(this.navDrawerToggle!!)
        this.navDrawerToggle!!.syncState()

        // Each tap closes the drawer, then creates the screen on first use or reuses the cached
        // one; returning true marks the tapped item as selected.
        this.navView!!.setNavigationItemSelectedListener { menuItem ->
            navDrawer.closeDrawers()
            when (menuItem.itemId) {
                R.id.mi_shedule -> {
                    if (scheduleFragment == null) scheduleFragment = ScheduleFragment()
                    goToFragment(scheduleFragment!!)
                }
                R.id.mi_profile -> {
                    if (profileFragment == null) profileFragment = ProfileFragment()
                    goToFragment(profileFragment!!)
                }

                R.id.mi_ticket_purchase ->{
                    if (ticketPurchaseFragment == null) ticketPurchaseFragment = TicketPurchaseFragment()
                    goToFragment(ticketPurchaseFragment!!)
                }

                R.id.mi_map -> {
                    if (mapAndStandsFragment == null) mapAndStandsFragment = MapAndStandsFragment()
                    goToFragment(mapAndStandsFragment!!)
                }
                R.id.mi_news -> {
                    if (newsFragment == null) newsFragment = NewsFragment()
                    goToFragment(newsFragment!!)
                }
                R.id.mi_contact -> {
                    if (contactFragment == null) contactFragment = ContactFragment()
                    goToFragment(contactFragment!!)
                }
                R.id.mi_notifications -> {
                    if (notificationsFragment == null) notificationsFragment = NotificationsFragment()
                    goToFragment(notificationsFragment!!)
                }
                R.id.mi_about -> {
                    if (aboutFragment == null) aboutFragment = AboutFragment()
                    goToFragment(aboutFragment!!)
                }
                R.id.mi_social -> {
                    if (socialFragment == null) socialFragment = SocialFragment()
                    goToFragment(socialFragment!!)
                }
                R.id.mi_speakers -> {
                    if (speakersFragment == null) speakersFragment = SpeakersFragment()
                    goToFragment(speakersFragment!!)
                }
                R.id.mi_chat -> {
                    if (chatFragment == null) chatFragment = ChatTabsFragment()
                    goToFragment(chatFragment!!)
                }
                R.id.mi_survey -> {
                    if (surveyFragment == null) surveyFragment = SurveyFragment()
                    goToFragment(surveyFragment!!)
                }

                R.id.mi_stands -> {
                    if (onlyStandsFragment == null) onlyStandsFragment = OnlyStandsFragment()
                    goToFragment(onlyStandsFragment!!)
                }
                R.id.mi_ticket ->{
                    if(ticketFragment == null) ticketFragment = TicketFragment()
                    goToFragment(ticketFragment!!)
                }
                R.id.mi_live_polling -> {
                    if (livePollingFragment == null) livePollingFragment = LivePollingFragment()
                    goToFragment(livePollingFragment!!)
                }
                R.id.mi_rally -> {
                    // The first tap only creates the screen; later taps ask the existing one to
                    // open its scanner before navigating.
                    if (rallyFragment == null) rallyFragment = RallyFragment()
                    else rallyFragment!!.tryOpenScanner()
                    goToFragment(rallyFragment!!)
                }
            }
            true
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toggle takes the home button and opens or closes the drawer; anything else goes to
        // the default handling.
        return if (navDrawerToggle!!.onOptionsItemSelected(item)) true
        else super.onOptionsItemSelected(item)
    }

    fun goToChat() {
        // Started without a request code, so onActivityResult's FROM_CHAT_ACTIVITY branch is not
        // reached from this call.
        val intent = Intent(this, ChatActivity::class.java)
        startActivity(intent)
    }

    fun goToFragment(fragment: Fragment) {

        if(this.currentFragment != null)
        {
            // Asking for the screen already shown does nothing, even when a different instance of
            // the same class is passed.
            if(this.currentFragment!!.javaClass == fragment.javaClass) return
        }
        // The class name serves as both the fragment tag and the back-stack entry name, which the
        // lookup loop below depends on.
        val freshFragmentName = fragment.javaClass.name
        val supportFragmentManager = this.supportFragmentManager
            val transaction = supportFragmentManager.beginTransaction()
        // validate fragment exist
        if (supportFragmentManager.findFragmentByTag(freshFragmentName) != null) {
            // Walks the back stack from the top down, hiding each entry above the match and
            // showing the match. Example: with [Schedule, Profile, Speakers], choosing Schedule
            // hides Speakers and Profile, then shows Schedule. Nothing is popped, so the order of
            // the stack stays the same.
            for (i in supportFragmentManager.backStackEntryCount - 1 downTo 0) {
                val entry = supportFragmentManager.getBackStackEntryAt(i)
                val fragmentName = entry.name
                val inStackFrag = supportFragmentManager.findFragmentByTag(fragmentName)

                if (freshFragmentName == fragmentName) {

                    transaction.show(inStackFrag!!)
                    // Showing and hiding changes no back-stack entry, so the listener does not
                    // fire; currentFragment and the appbar are set here instead.
                    currentFragment = inStackFrag

                    if(currentFragment is BrarodexFragment){
                        (currentFragment as BrarodexFragment).configureAppbar()
                    }
                    break
                } else {
                    transaction!!.hide(inStackFrag!!)
                }
            }
            transaction.commit()
            return
        }

        
        // Add Fragment
        if (supportFragmentManager.backStackEntryCount == 0) {
            
            // The first entry is added and committed without delay, so the startup screen is in
            // place right away.
            transaction.add(this.mainFragmentContainer!!, fragment, freshFragmentName).addToBackStack(freshFragmentName).commit()
        } else {
            // Every entry after the first waits 250 ms before being committed. The transaction is
            // begun before the delay and committed inside it. A second tap within the delay finds
            // the fragment added and adds nothing; a screen saved or left meanwhile still takes it.
            Handler().postDelayed({
                // Skips the add if the fragment has already been added, so the same instance is
                // never added twice.
                if (fragment.isAdded) return@postDelayed

                transaction
                        .add(this.mainFragmentContainer!!, fragment, freshFragmentName)
                        .addToBackStack(freshFragmentName)
                        .commitAllowingStateLoss()
            }, 250)
        }
    }

    fun tryLogout() {
        val alert = Dialog(this)
        val customAlert = CustomAlert()
        // The view returned by showPopup is the confirm control; tapping it closes the dialog and
        // starts the logout.
        customAlert.showPopup(resources.getString(R.string.close_session), R.string.warningAlert, resources.getString(R.string.confirm_close_session), true, this.applicationContext, alert).setOnClickListener { alert.dismiss(); doLogout() }
    }

    fun doLogout() {
        // Nothing in this method hides the spinner again, since the activity is replaced once the
        // session is cleared.
        this.pbLoading!!.visibility = View.VISIBLE
        // The server logout result is not acted on; clearing the session below starts at once,
        // without waiting for it.
        service.logout(this, object : ServicesHandler {
            override fun processFinish(result: String?, message: String?, success: Boolean?) {
                if (!message.isNullOrBlank()) {

                }
            }
        })

        this.appSession.clearSession(this, object : ObjectServiceHandler {
            override fun processFinish(value: Any?, message: String?, success: Boolean?) {
                try {
                    val intent = Intent(this@MainActivity, MultiEvents::class.java)
                    // These flags open the event list as a new task that clears the activities
                    // above it, and finish() closes this screen.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                    finish()
                }
                catch(ex: Exception) {
                    Log.e("FROM CRASLYTICS: ", "somn here is null")
                }
            }
        })
    }

    fun showWelcomeMessage() {
        // Builds "name lastName" from the user data and shows the greeting 800 ms later; if the
        // fetch reports a message, previousActivity stays set and the next resume tries again.
        this.appSession.getUserData(this, false, object : ObjectServiceHandler {
            override fun processFinish(value: Any?, message: String?, success: Boolean?) {
                try {
                    if (message.isNullOrBlank()) {
                        val userData = value as UserModel
                        val userName = StringBuilder().append(userData.name).append(" ").append(userData.lastName).toString()
                        Handler().postDelayed({
                            val msg = getString(R.string.welcome) + "\n" + userName
                            Tools.notification(this@MainActivity.applicationContext, clMainLayout, msg)
                            // Cleared only after the greeting is shown, so later resumes do not
                            // repeat it.
                            previousActivity = null
                        }, 800)
                    }
                }
                catch(ex: Exception) {
                    Log.e("FROM CRASLYTICS: ", "somn here is null")
                }
            }
        })
    }

    /**
     * A push broadcast refreshes the notifications list in place if it is on screen; otherwise it
     * calls getNotifications (page 1, flag true) with an empty callback, so nothing on screen
     * changes.
     */
    inner class PushReceived: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A null intent throws at the !! here.
            if (intent!!.action == "push_recieved") {
                val frag = currentFragment
                if (frag != null && frag is NotificationsFragment){
                    frag.refreshNotifications()
                }
                else {

                    appSession.getNotifications(1, context, true, object: ObjectServiceHandler {
                        override fun processFinish(value: Any?, message: String?, success: Boolean?) {

                        }
                    });
                }

            }
        }

    }
    /**
     * Set in onResume before onPause dereferences it with !!.
     */
    var onPushReceivedBroadcast: PushReceived? = null

    fun checkPushNotificationSetup() {
        // Registration runs only while no registration is recorded and a non-empty token is
        // stored; the flag is saved only on a blank message, so a failed attempt is retried on the
        // next onCreate.
        if (!this.appSession.isDeviceTokenRegistered(this)) {
            val deviceToken = this.appSession.getDeviceToken(this)

            if (deviceToken != "") {
                service.registerDeviceToken(deviceToken, this, object : ServicesHandler {
                    override fun processFinish(result: String?, message: String?, success: Boolean?) {
                        try {
                            if (message.isNullOrBlank()) appSession.saveDeviceTokenRegistered(true, this@MainActivity)
                        }
                        catch(ex: Exception) {
                            Log.e("FROM CRASLYTICS: ", "somn here is null")
                        }
                    }
                })
            }
        }
    }

    /**
     * Does nothing unless Schedule is the current screen.
     */
    fun refreshSchedule() {
        val frag = currentFragment
        if (frag != null && frag is ScheduleFragment){
            frag.refreshSchedule()
        }
    }

    // endregion

    // region PellatroFragment Events

    override fun onFragmentReady(mapboxMap: MapboxMap, pellatroPlugin: PellatroPlugin) {}

    override fun onInformationButtonClick(place: Place?) {
        try {
            val data = place?.data
            // A null place or null data throws and is caught, so the button does nothing. A stand
            // opens from the map screen or the stands screen, and only when the place data
            // carries an integer "id".
            if (data!!.has("id")) {
                val standId = data.getInt("id")
                val frag = currentFragment
                if (frag is MapAndStandsFragment) {
                    frag.openStandDetail(standId)
                }
                if (frag is OnlyStandsFragment) frag.openStandDetail(standId)
            }
        }
        catch(ex: Exception) {
        }
    }

    /**
     * The map menu button has no action here.
     */
    override fun onMenuButtonClick() {}

    // endregion

    // region Events

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // The picked image's Uri is turned into a file path and passed to whichever of Profile or
        // Social is current; a null intent shows an error toast instead.
        if (requestCode == constants.FROM_GALLERY) {
            // Result from gallery
            if (data != null) {
                val imageUtility = ImageUtility()
                val selectedImage = data!!.data
                val tempFilePath = imageUtility.getRealPathFromURI(this@MainActivity, selectedImage!!)

                // Send file path to the respective fragment
                if (currentFragment is ProfileFragment) (currentFragment as ProfileFragment).setFileThumbnail(tempFilePath)
                if (currentFragment is SocialFragment) (currentFragment as SocialFragment).setFileThumbnail(tempFilePath)
            }
            else Toast.makeText(this, "Ocurrió un error al procesar la imagen", Toast.LENGTH_SHORT).show()
        }
        else if (requestCode == constants.FROM_CAMERA) {
            // Send null to the respective fragment
            if (currentFragment is ProfileFragment) (currentFragment as ProfileFragment).setFileThumbnail(null)
            if (currentFragment is SocialFragment) (currentFragment as SocialFragment).setFileThumbnail(null)
        }
        else if (requestCode == constants.FROM_ACTIVITY_RATED) {
            try {
                // A null intent throws here and is caught, so nothing refreshes; Schedule
                // refreshes only when the extra reports true.
                val isActivityRated = data!!.getBooleanExtra(constants.EXTRA_IS_ACTIVITY_RATED, false)
                if (currentFragment is ScheduleFragment && isActivityRated) {
                    (currentFragment as ScheduleFragment).refreshSchedule()
                }
            }
            catch(ex: Exception) {

            }
        }
        else if (requestCode == constants.FROM_CHAT_ACTIVITY) {
            // The chat list refreshes whenever this request code returns, whatever the result.
            if (currentFragment is ChatTabsFragment) (currentFragment as ChatTabsFragment).refreshChats()
        }
        else if (requestCode == constants.FROM_RALLY_SCAN) {
            if (currentFragment is RallyFragment) {
                // Stays null when the scan fails or returns no data, and setResult is still
                // called, so the rally screen always gets an answer.
                var barcodeStr: String? = null
                if (resultCode == CommonStatusCodes.SUCCESS) {
                    if (data != null) {
                        val barcode = data.getParcelableExtra<Barcode>("Barcode")!!
                        Log.d("Main Activity", "Barcode read: " + barcode.displayValue)
                        barcodeStr = barcode.displayValue
                    }
                }

                (currentFragment as RallyFragment).setResult(barcodeStr)
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Only the first grant result is checked; if granted, the camera or gallery action is run
        // again on the current Profile or Social screen, and a denial does nothing.
        if (requestCode == constants.REQUEST_CAMERA) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (currentFragment is ProfileFragment) (currentFragment as ProfileFragment).takePhotoFromCamera()
                if (currentFragment is SocialFragment) (currentFragment as SocialFragment).takePhotoFromCamera()
            }
        }
        else if (requestCode == constants.REQUEST_GALLERY) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)  {
                if (currentFragment is ProfileFragment) (currentFragment as ProfileFragment).choosePhotoFromGallery()
                if (currentFragment is SocialFragment) (currentFragment as SocialFragment).choosePhotoFromGallery()
            }
        }
    }

    // endregion
}
