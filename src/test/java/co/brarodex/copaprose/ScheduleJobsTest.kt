package co.brarodex.copaprose

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.SystemClock
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import co.brarodex.copaprose.Activities.ActivitySearchActivity
import co.brarodex.copaprose.Activities.DayActivityDetailActivity
import co.brarodex.copaprose.Activities.MainActivity
import co.brarodex.copaprose.AppFlow.waitUntil
import co.brarodex.copaprose.Fragments.DayActivitiesFragment
import co.brarodex.copaprose.Fragments.LivePollingFragment
import co.brarodex.copaprose.Fragments.ScheduleFragment
import co.brarodex.copaprose.Fragments.SurveyFragment
import co.brarodex.copaprose.Models.ActivityModel
import co.brarodex.copaprose.Models.DayActivitiesModel
import co.brarodex.copaprose.ModuleScreens.frame
import co.brarodex.copaprose.ModuleScreens.texts
import co.brarodex.copaprose.ModuleScreens.waitForRow
import co.brarodex.copaprose.Services.APIServices
import co.brarodex.copaprose.Services.AppSession
import co.brarodex.copaprose.Services.Constants
import co.brarodex.copaprose.Services.logIn
import co.brarodex.copaprose.Services.waitForService
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** J12–J19: the schedule, its search, an activity's interest, rating, questions and speakers, the survey and live polling. */
@RunWith(RobolectricTestRunner::class)
class ScheduleJobsTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun startBackend() = BackendServer.restart()
    }

    private val constants = Constants.instance

    // --- helpers ------------------------------------------------------------------------------

    /** The schedule the main screen opens on, with its day pages built. */
    private fun schedule(main: MainActivity): ScheduleFragment {
        var fragment: ScheduleFragment? = null
        waitUntil("the schedule's days") {
            frame(main)
            fragment = main.supportFragmentManager.findFragmentByTag(ScheduleFragment::class.java.name) as ScheduleFragment?
            (fragment?.dayPager?.adapter?.count ?: 0) > 0
        }
        return fragment!!
    }

    /** The list of day [index], once filled. */
    private fun dayList(main: MainActivity, schedule: ScheduleFragment, index: Int): RecyclerView {
        var list: RecyclerView? = null
        waitUntil("the activities of day $index") {
            frame(main)
            list = schedule.fragments!![index].view?.findViewById(R.id.rv_activities)
            list?.adapter != null && list!!.childCount > 0
        }
        return list!!
    }

    private fun names(list: RecyclerView): List<String> = (0 until list.childCount)
            .mapNotNull { list.getChildAt(it).findViewById<TextView>(R.id.tv_activity_name)?.text?.toString() }

    /** Taps the row of activity [name] in today's list and returns the detail screen it opens. */
    private fun openActivity(main: MainActivity, name: String): DayActivityDetailActivity {
        val schedule = schedule(main)
        val list = dayList(main, schedule, 1)
        waitForRow(main, list, name).performClick()
        val detail = AppFlow.next(main, DayActivityDetailActivity::class.java)
        waitUntil("the activity $name") { detail.findViewById<TextView>(R.id.cab_tv_title).text.toString() == name }
        return detail
    }

    private fun latestDialog(): Dialog {
        waitUntil("a popup") { ShadowDialog.getLatestDialog()?.isShowing == true }
        return ShadowDialog.getLatestDialog()
    }

    /** The text of a Snackbar shown in [root], if any. */
    private fun waitForSnackbar(activity: Activity, root: View, text: String) =
            waitUntil("the message \"$text\"") { frame(activity); text in texts(root) }

    /** A call to the backend replacement as another client would make it: status and body. */
    private fun http(method: String, path: String, token: String? = null, json: String? = null): Pair<Int, String> {
        val connection = URL("http://127.0.0.1$path").openConnection() as HttpURLConnection
        connection.requestMethod = method
        token?.let { connection.setRequestProperty("Authorization", "Token $it") }
        if (json != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(json.toByteArray()) }
        }
        val stream = if (connection.responseCode < 400) connection.inputStream else connection.errorStream
        return connection.responseCode to stream.bufferedReader().readText()
    }

    private fun tokenOf(email: String): String =
            org.json.JSONObject(http("POST", "/api/1/login", json = """{"email":"$email","password":"congreso2025"}""").second)
                    .getString("token")

    /** A user's pull on [swipe]: down, a long drag down, up, with frames drawn meanwhile. */
    private fun pull(activity: Activity, swipe: SwipeRefreshLayout) {
        val x = swipe.width / 2f
        val start = SystemClock.uptimeMillis()
        var y = 20f
        swipe.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x, y, 0))
        for (step in 1..12) {
            y += 50f
            swipe.dispatchTouchEvent(MotionEvent.obtain(start, start + step * 16, MotionEvent.ACTION_MOVE, x, y, 0))
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(start, start + 220, MotionEvent.ACTION_UP, x, y, 0))
        assertTrue("the pull starts the spinner", swipe.isRefreshing)
        // Robolectric runs the spinner's animation to its end but not the View's end of it, which
        // Android's drawing calls and from which the layout calls its refresh listener: end it so.
        val spinner = (0 until swipe.childCount).map { swipe.getChildAt(it) }.first { it.javaClass.simpleName == "CircleImageView" }
        waitUntil("the spinner in place") { frame(activity); spinner.animation == null || spinner.animation.hasEnded() }
        View::class.java.getDeclaredMethod("onAnimationEnd").apply { isAccessible = true }.invoke(spinner)
    }

    // --- jobs ---------------------------------------------------------------------------------

    /** J12: one tab a day opening on today, rows by type in their colours, the activity on now marked, pull to refresh. */
    @Test
    fun scheduleShowsTodaysTabWithRowsByTypeMarksTheActivityOnNowAndRefreshesOnPull() {
        val main = AppFlow.logIn()
        val schedule = schedule(main)
        val tabs = main.findViewById<TabLayout>(R.id.tl_days)
        val pager = main.findViewById<ViewPager>(R.id.vp_days)
        assertEquals(3, tabs.tabCount)
        assertEquals(1, pager.currentItem)
        val today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
        assertTrue(tabs.getTabAt(1)!!.text.toString(), tabs.getTabAt(1)!!.text.toString().startsWith("$today "))

        val list = dayList(main, schedule, 1)
        val mainColor = Color.parseColor("#1565C0")
        fun timeBackground(row: View) = (row.findViewById<View>(R.id.ll_time).background as? ColorDrawable)?.color

        val conference = waitForRow(main, list, "Cadenas de suministro sostenibles")
        assertEquals("09:00", conference.findViewById<TextView>(R.id.tv_activity_time).text.toString())
        assertEquals("Salón A", conference.findViewById<TextView>(R.id.tv_hall).text.toString())
        assertEquals("Varios ponentes", conference.findViewById<TextView>(R.id.tv_speaker).text.toString())
        assertEquals(Color.parseColor("#1565C0"), timeBackground(conference))
        val lunch = waitForRow(main, list, "Comida")
        assertEquals(Color.parseColor("#8D6E63"), timeBackground(lunch))
        assertFalse(lunch.findViewById<View>(R.id.rb_score).isShown)
        val panel = waitForRow(main, list, "Panel: comercio justo")
        assertTrue(panel.findViewById<View>(R.id.iv_activity_highlight).isShown)
        assertEquals(Color.WHITE, panel.findViewById<TextView>(R.id.tv_activity_time).currentTextColor)
        // The workshop has no colour of its own: being on now gives it the event's colour.
        val workshop = waitForRow(main, list, "Taller de empaques reciclables")
        assertEquals(mainColor, timeBackground(workshop))
        assertEquals(Color.WHITE, workshop.findViewById<TextView>(R.id.tv_activity_time).currentTextColor)

        // Another attendee rates the first conference; a pull on today's list shows the new score.
        val bruno = tokenOf("bruno@brarodex.co")
        assertEquals(200, http("POST", "/api/1/activities/201/rating", bruno, """{"rating":5,"comments":""}""").first)
        list.scrollToPosition(0)
        frame(main)
        pull(main, schedule.fragments!![1].view!!.findViewById(R.id.swipeContainer))
        waitUntil("the new score after the pull") {
            frame(main)
            ModuleScreens.row(list, "Cadenas de suministro sostenibles")?.findViewById<RatingBar>(R.id.rb_score)?.rating == 5f
        }
        assertFalse(schedule.fragments!![1].view!!.findViewById<SwipeRefreshLayout>(R.id.swipeContainer).isRefreshing)

        // A tap on yesterday's tab shows its activities.
        tabs.getTabAt(0)!!.select()
        waitForRow(main, dayList(main, schedule, 0), "Inauguración")
    }

    /** A pull without a network stops its spinner and keeps the day's activities. */
    @Test
    fun aPullWithoutANetworkStopsItsSpinner() {
        val main = AppFlow.logIn()
        val schedule = schedule(main)
        val list = dayList(main, schedule, 1)
        ModuleScreens.connected(false)
        val swipe = schedule.fragments!![1].view!!.findViewById<SwipeRefreshLayout>(R.id.swipeContainer)
        pull(main, swipe)
        waitUntil("the spinner to stop") { !swipe.isRefreshing }
        assertTrue(list.childCount > 0)
    }

    /** J13: the search filters every day's activities by name and by first speaker. */
    @Test
    fun searchFiltersActivitiesByNameAndFirstSpeaker() {
        val main = AppFlow.logIn()
        schedule(main)
        shadowOf(main).clickMenuItem(R.id.action_search)
        val screen = Robolectric.buildActivity(ActivitySearchActivity::class.java, shadowOf(main).nextStartedActivity).create()
        val search = screen.get()
        val list = search.findViewById<RecyclerView>(R.id.rv_filtered_activities)
        val field = search.findViewById<SearchView>(R.id.sv_search)
        fun typed(text: String, expected: List<String>) {
            field.setQuery(text, false)
            waitUntil("the activities for \"$text\"") { frame(search); names(list).sorted() == expected.sorted() }
        }
        // Typed before the schedule is in: once in, the list comes filtered.
        field.setQuery("comida", false)
        screen.start().resume().visible()
        waitUntil("the activities for comida") { frame(search); names(list) == listOf("Comida") }
        field.setQuery("", false)
        waitUntil("every activity") { frame(search); list.adapter?.itemCount == 9 }

        // Marco speaks first at the panel and the last-mile talk, second at the supply chains talk.
        typed("MARCO", listOf("Panel: comercio justo", "Logística de última milla"))
        val row = ModuleScreens.row(list, "Logística de última milla")!!
        assertTrue(row.findViewById<TextView>(R.id.tv_day).text.isNotBlank())
        typed("comida", listOf("Comida"))
        typed("comidda", listOf())
        field.setQuery("", false)
        waitUntil("every activity again") { frame(search); list.adapter!!.itemCount == 9 }
    }

    /** J14: marking interest is stored by the server, the count comes back from it, the cached schedule follows. */
    @Test
    fun interestIsToggledOnTheServerAndTheCountComesBack() {
        val main = AppFlow.logIn()
        val detail = openActivity(main, "Cadenas de suministro sostenibles")
        val count = detail.findViewById<TextView>(R.id.tv_interested)
        val icon = detail.findViewById<ImageView>(R.id.iv_interested)
        assertEquals("2 interesados", count.text.toString())
        assertEquals(R.drawable.interested, shadowOf(icon.drawable).createdFromResId)
        val token = AppSession.instance.getSessionToken(main)
        fun onServer() = JSONArray(http("GET", "/api/1/activities/201/interested", token).second).length()
        fun cached() = AppSession.instance.schedule!!.flatMap { it.activities!! }.first { it.id == 201 }.user_check_in

        detail.findViewById<View>(R.id.cv_interested).performClick()
        waitUntil("the count from the server") { count.text.toString() == "1 interesado" }
        assertEquals(R.drawable.no_interested, shadowOf(icon.drawable).createdFromResId)
        assertEquals(1, onServer())
        assertEquals(false, cached())

        // Changed her mind: a second tap marks it again.
        detail.findViewById<View>(R.id.cv_interested).performClick()
        waitUntil("the count from the server") { count.text.toString() == "2 interesados" }
        assertEquals(2, onServer())
        assertEquals(true, cached())
    }

    /** J15: stars and a comment are stored, the bar locks, and the schedule refreshes with the score. */
    @Test
    fun ratingIsStoredLocksTheBarAndRefreshesTheSchedule() {
        val main = AppFlow.logIn()
        val detail = openActivity(main, "Mercados locales")
        val stars = detail.findViewById<RatingBar>(R.id.rb_my_score)
        assertFalse(stars.isIndicator)

        // A slip: three stars, then cancel. Nothing is sent and the bar goes back to empty.
        stars.rating = 3f
        latestDialog().findViewById<Button>(R.id.btn_cancel).performClick()
        assertEquals(0f, stars.rating)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)

        // Stars taken back to none in the popup: nothing is sent and the popup stays.
        stars.rating = 2f
        val none = latestDialog()
        none.findViewById<RatingBar>(R.id.rb_rate).rating = 0f
        none.findViewById<Button>(R.id.btn_send).performClick()
        assertEquals("Elige al menos una estrella", ShadowToast.getTextOfLatestToast())
        assertTrue(none.isShowing)
        none.findViewById<Button>(R.id.btn_cancel).performClick()

        stars.rating = 4f
        val popup = latestDialog()
        assertEquals(4f, popup.findViewById<RatingBar>(R.id.rb_rate).rating)
        popup.findViewById<EditText>(R.id.et_rate_comments).setText("Muy útil")
        popup.findViewById<Button>(R.id.btn_send).performClick()
        waitForSnackbar(detail, detail.findViewById(R.id.cl_main_layout), "Conferencia calificada")
        assertFalse(popup.isShowing)
        assertTrue(stars.isIndicator)
        assertEquals(4f, stars.rating)
        val token = AppSession.instance.getSessionToken(main)
        val onServer = JSONArray(http("GET", "/api/1/schedule", token).second).getJSONObject(1).getJSONArray("Activities")
                .let { days -> (0 until days.length()).map { days.getJSONObject(it) }.first { it.getInt("id") == 204 } }
        assertEquals(4, onServer.getInt("user_score"))

        detail.onBackPressed()
        assertTrue(shadowOf(detail).resultIntent.getBooleanExtra(constants.EXTRA_IS_ACTIVITY_RATED, false))
        shadowOf(main).receiveResult(detail.intent, shadowOf(detail).resultCode, shadowOf(detail).resultIntent)
        val list = dayList(main, schedule(main), 1)
        waitUntil("the refreshed score in the schedule") {
            frame(main)
            ModuleScreens.row(list, "Mercados locales")?.findViewById<RatingBar>(R.id.rb_score)?.rating == 4f
        }
    }

    /** J16: with several speakers a chooser comes first; a blank question is refused; the question is sent. */
    @Test
    fun askingASpeakerChoosesAmongSeveralAndSendsTheQuestion() {
        val main = AppFlow.logIn()
        val detail = openActivity(main, "Cadenas de suministro sostenibles")
        detail.findViewById<View>(R.id.ll_ask).performClick()
        val chooser = latestDialog()
        val speakers = chooser.findViewById<RecyclerView>(R.id.rv_speakers)
        waitUntil("the activity's speakers") { speakers.childCount == 2 }
        assertEquals(listOf("Dra. Laura Vega", "Ing. Marco Ibarra"), (0 until 2).map { texts(speakers.getChildAt(it)).single() })
        speakers.getChildAt(1).performClick()

        val ask = latestDialog()
        assertFalse(chooser.isShowing)
        assertEquals("Marco", ask.findViewById<TextView>(R.id.tv_name).text.toString())
        ask.findViewById<Button>(R.id.btn_send).performClick()
        assertEquals("Escribe tu pregunta", ShadowToast.getTextOfLatestToast())
        assertTrue(ask.isShowing)

        ask.findViewById<EditText>(R.id.et_question).setText("¿Qué indicador usan para medir emisiones?")
        ask.findViewById<Button>(R.id.btn_send).performClick()
        waitForSnackbar(detail, detail.findViewById(R.id.cl_main_layout), "Tu pregunta fue enviada")
        assertFalse(ask.isShowing)
    }

    /** J17: the speaker of a one-speaker activity opens straight in a popup with bio, company, position and links. */
    @Test
    fun speakerPopupShowsTheSpeakerAndItsLinks() {
        val main = AppFlow.logIn()
        val detail = openActivity(main, "Mercados locales")
        assertEquals("Sofía", detail.findViewById<TextView>(R.id.tv_speaker).text.toString())
        detail.findViewById<View>(R.id.ll_speaker).performClick()
        val popup = latestDialog()
        assertEquals("Lic. Sofía Ramos", popup.findViewById<TextView>(R.id.tv_name).text.toString())
        assertEquals("Mercado Verde - Fundadora", popup.findViewById<TextView>(R.id.tv_company).text.toString())
        assertEquals("Emprendedora en comercio justo y consumo local.", popup.findViewById<TextView>(R.id.tv_brief).text.toString())
        // Without a Facebook link its icon is dimmed and does nothing.
        assertEquals(0.5f, popup.findViewById<View>(R.id.iv_facebook).alpha)
        assertFalse(popup.findViewById<View>(R.id.iv_facebook).hasOnClickListeners())
        popup.findViewById<View>(R.id.iv_mail).performClick()
        val mail = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto:sofia@mercadoverde.mx", mail.dataString)
        popup.findViewById<View>(R.id.ib_close).performClick()
        assertFalse(popup.isShowing)
    }

    /** J18: the survey module loads the schedule's poll_url, a page the server serves. */
    @Test
    fun surveyLoadsThePollPage() {
        val main = AppFlow.logIn()
        val survey = ModuleScreens.open(main, R.id.mi_survey, SurveyFragment::class.java)
        assertEquals("Encuesta", main.findViewById<TextView>(R.id.cab_tv_title).text.toString())
        val web = survey.view!!.findViewById<WebView>(R.id.wv_survey)
        waitUntil("the survey page") { shadowOf(web).lastLoadedUrl != null }
        assertEquals("http://127.0.0.1/encuestas/congreso/dia-1", shadowOf(web).lastLoadedUrl)
        val page = URL(shadowOf(web).lastLoadedUrl).openConnection() as HttpURLConnection
        assertTrue(page.contentType.startsWith("text/html"))
        val html = page.inputStream.bufferedReader().readText()
        assertTrue(html, "<h1>Encuesta</h1>" in html && "Inauguración" in html)
    }

    /** J19: the live polling module loads the schedule's live_polling_url, a page the server serves. */
    @Test
    fun livePollingLoadsTheLivePollingPage() {
        val main = AppFlow.logIn()
        val polling = ModuleScreens.open(main, R.id.mi_live_polling, LivePollingFragment::class.java)
        assertEquals("Votación en vivo", main.findViewById<TextView>(R.id.cab_tv_title).text.toString())
        assertEquals("Cargando la votación en vivo…", polling.view!!.findViewById<TextView>(R.id.tv_title).text.toString())
        val web = polling.view!!.findViewById<WebView>(R.id.wv_survey)
        waitUntil("the live polling page") { shadowOf(web).lastLoadedUrl != null }
        assertEquals("http://127.0.0.1/votaciones/congreso/dia-1", shadowOf(web).lastLoadedUrl)
        val page = URL(shadowOf(web).lastLoadedUrl).openConnection() as HttpURLConnection
        assertTrue(page.contentType.startsWith("text/html"))
        assertTrue("<h1>Votación en vivo</h1>" in page.inputStream.bufferedReader().readText())
    }

    // --- rules and error paths ----------------------------------------------------------------

    /**
     * The activity on now is the one of today's day whose times (UTC, as the Z says) span the
     * clock; flags of earlier checks are cleared, other days are left alone.
     */
    @Test
    fun theActivityOnNowIsTodaysWhoseUtcTimesSpanTheClock() {
        val zone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("America/Mexico_City"))
        try {
            val stamp = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault()).apply { timeZone = TimeZone.getTimeZone("UTC") }
            val dayOf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            fun minutes(m: Int) = Date(System.currentTimeMillis() + m * 60_000L)
            fun activity(from: Int, to: Int, wasCurrent: Boolean) = ActivityModel().apply {
                start_date = stamp.format(minutes(from)); end_date = stamp.format(minutes(to)); isCurrent = wasCurrent
            }
            fun day(date: Date, vararg activities: ActivityModel) = DayActivitiesModel().apply {
                day = dayOf.format(date); this.activities = arrayListOf(*activities)
            }
            val onNow = activity(-10, 10, false)
            val ended = activity(-120, -60, true)
            val later = activity(60, 120, false)
            val yesterdays = activity(-10, 10, false)
            AppSession.instance.schedule = arrayListOf(day(minutes(-24 * 60), yesterdays), day(Date(), ended, onNow, later))

            AppSession.instance.checkForCurrentActivity()

            assertEquals(listOf(false, true, false), listOf(ended, onNow, later).map { it.isCurrent })
            assertEquals(false, yesterdays.isCurrent)
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    /** An activity rated before opens with its score and the bar locked. */
    @Test
    fun anActivityRatedBeforeOpensLocked() {
        val app = RuntimeEnvironment.getApplication()
        logIn(app, "bruno@brarodex.co", "congreso2025")
        val intent = Intent(app, DayActivityDetailActivity::class.java).putExtra(constants.EXTRA_ACTIVITY_ID, 101)
        val detail = Robolectric.buildActivity(DayActivityDetailActivity::class.java, intent).setup().get()
        waitUntil("the activity") { detail.findViewById<TextView>(R.id.cab_tv_title).text.toString() == "Inauguración" }
        val stars = detail.findViewById<RatingBar>(R.id.rb_my_score)
        assertEquals(4f, stars.rating)
        assertTrue(stars.isIndicator)
    }

    /** The server keeps to what it is sent: one rating a user, questions only to the activity's speakers. */
    @Test
    fun theServerRefusesASecondRatingAndAQuestionToAnotherSpeaker() {
        val app = RuntimeEnvironment.getApplication()
        logIn(app, "bruno@brarodex.co", "congreso2025")
        val service = APIServices()
        val again = waitForService { service.rateActivity(101, 5, "", app, it) }
        assertEquals("Ya calificaste esta actividad", again.error)
        val elsewhere = waitForService { service.askSpeaker("¿Hola?", "2", "1", "3", 201, app, it) }
        assertEquals("El ponente no participa en esta actividad", elsewhere.error)
    }

    /** Where the first day names no survey or live polling page, both modules say so instead of loading one. */
    @Test
    fun surveyAndLivePollingSayTheyAreUnavailableWithoutALink() {
        val app = RuntimeEnvironment.getApplication()
        logIn(app, "elena@brarodex.co", "foro2025", "2")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        schedule(main)
        for (fragment in listOf(SurveyFragment(), LivePollingFragment())) {
            main.goToFragment(fragment)
            waitUntil("the unavailable message") {
                frame(main)
                fragment.view?.findViewById<TextView>(R.id.tv_title)?.text?.toString() == "La encuesta no está disponible"
            }
            assertEquals("Intenta más tarde", fragment.view!!.findViewById<TextView>(R.id.tv_loading).text.toString())
            assertNull(shadowOf(fragment.view!!.findViewById<WebView>(R.id.wv_survey)).lastLoadedUrl)
        }
    }
}
