/*
 * Robolectric tests that log in, open the speakers, news, about and contact modules through the
 * drawer, and check their lists, popups, detail screens and the intents their taps start. The
 * backend is restarted once before the class. Small helpers read a list or a text by id, wait for
 * the latest dialog to show, and pop the last started activity from the shadow. The error-path
 * tests either switch the shadow network off or stop the backend, and they restore it, in a
 * finally block where the server is stopped. Some tests call the contact adapter and the speaker
 * popup directly on bare views instead of going through a screen.
 */
package co.brarodex.copaprose

import android.app.Dialog
import android.content.Intent
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import co.brarodex.copaprose.Activities.AboutDetailActivity
import co.brarodex.copaprose.Activities.MainActivity
import co.brarodex.copaprose.Activities.NewsDetailActivity
import co.brarodex.copaprose.Adapters.ContactAdapter
import co.brarodex.copaprose.AppFlow.waitUntil
import co.brarodex.copaprose.Fragments.AboutFragment
import co.brarodex.copaprose.Fragments.ContactFragment
import co.brarodex.copaprose.Fragments.NewsFragment
import co.brarodex.copaprose.Fragments.ScheduleFragment
import co.brarodex.copaprose.Fragments.SpeakersFragment
import co.brarodex.copaprose.Models.SpeakerModel
import co.brarodex.copaprose.ModuleScreens.connected
import co.brarodex.copaprose.ModuleScreens.frame
import co.brarodex.copaprose.ModuleScreens.texts
import co.brarodex.copaprose.ModuleScreens.waitForRow
import co.brarodex.copaprose.Services.logIn
import co.brarodex.copaprose.Utils.CustomAlert
import co.brarodex.copaprose.WallAndChatSteps.pullToRefresh
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat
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

/** J20–J23: speakers, news, about pages and the contact directory. */
@RunWith(RobolectricTestRunner::class)
class InformationJobsTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun startBackend() = BackendServer.restart()
    }

    /**
     * The fragment's view is dereferenced with !!, so this fails on a fragment without a view; the
     * callers pass fragments that ModuleScreens.open has already waited to be shown.
     */
    private fun list(fragment: android.support.v4.app.Fragment, id: Int): RecyclerView = fragment.view!!.findViewById(id)

    /**
     * Reads the text by id; an id missing under root fails with a null pointer exception rather
     * than with an assertion message.
     */
    private fun text(root: View, id: Int) = root.findViewById<TextView>(id).text.toString()

    /**
     * Waits until ShadowDialog's latest dialog is showing and then returns it, so the second
     * lookup cannot be null.
     */
    private fun latestDialog(): Dialog {
        waitUntil("a popup") { ShadowDialog.getLatestDialog()?.isShowing == true }
        return ShadowDialog.getLatestDialog()
    }

    /** The activity [main] started last: its action and data. */
    private fun started(main: MainActivity): Pair<String?, String?> =
            shadowOf(main).nextStartedActivity.let { it.action to it.dataString }

    // --- jobs ---------------------------------------------------------------------------------

    /** J20: the speakers with company and position, the search, and a speaker's popup with its links. */
    @Test
    fun speakersAreListedSearchedAndShownInAPopup() {
        val main = AppFlow.logIn()
        val speakers = ModuleScreens.open(main, R.id.mi_speakers, SpeakersFragment::class.java)
        // The title lives in the activity's app bar, so it is read from the window's decor view
        // rather than from the fragment.
        assertEquals("Ponentes", text(main.window.decorView, R.id.cab_tv_title))
        val rows = list(speakers, R.id.rv_speakers)
        // waitForRow scrolls the list a row at a time until a laid-out row shows the name, and it
        // returns that row so its other fields can be read.
        val laura = waitForRow(main, rows, "Dra. Laura Vega")
        assertEquals("Instituto Tecnológico del Valle", text(laura, R.id.tv_company))
        assertEquals("Directora de Innovación", text(laura, R.id.tv_position))

        val search = speakers.view!!.findViewById<SearchView>(R.id.sv_search)
        // setQuery with submit false filters on the text change alone; the wait compares the names
        // of the laid-out rows in order, so an empty list means no rows at all.
        fun typed(query: String, names: List<String>) {
            search.setQuery(query, false)
            waitUntil("the speakers for \"$query\"") {
                frame(main)
                (0 until rows.childCount).map { text(rows.getChildAt(it), R.id.tv_name) } == names
            }
        }
        // This query matches a position rather than a name, the misspelled one matches nothing,
        // and the accented one matches a company.
        typed("directora", listOf("Dra. Laura Vega"))
        typed("logisticz", listOf())
        assertTrue(speakers.view!!.findViewById<View>(R.id.tv_empty_results).isShown)
        typed("logística", listOf("Ing. Marco Ibarra"))

        // After the last query only one row is left, at index 0, and a tap on it opens the popup.
        rows.getChildAt(0).performClick()
        val popup = latestDialog()
        assertEquals("Ing. Marco Ibarra", text(popup.window!!.decorView, R.id.tv_name))
        assertEquals("Logística Global - Jefe de Operaciones", text(popup.window!!.decorView, R.id.tv_company))
        assertEquals("Dirige la operación de centros de distribución en tres países.", text(popup.window!!.decorView, R.id.tv_brief))
        // The LinkedIn icon is expected at half alpha, while the next two icons start intents when
        // tapped.
        assertEquals(0.5f, popup.findViewById<View>(R.id.iv_linkedin).alpha)
        popup.findViewById<View>(R.id.iv_facebook).performClick()
        // Each call to started() consumes one started intent, so the mail check below sees only
        // the mail intent.
        assertEquals(Intent.ACTION_VIEW to "https://facebook.com/marcoibarra", started(main))
        popup.findViewById<View>(R.id.iv_mail).performClick()
        assertEquals(Intent.ACTION_SENDTO to "mailto:marco.ibarra@logisticaglobal.mx", started(main))
    }

    /** J21: the news list, and an article's HTML in its own screen. */
    @Test
    fun newsAreListedAndAnArticleShowsItsHtml() {
        val main = AppFlow.logIn()
        val news = ModuleScreens.open(main, R.id.mi_news, NewsFragment::class.java)
        val rows = list(news, R.id.rv_news)
        waitForRow(main, rows, "Abrimos el registro")
        // The first row is awaited before this one, so the list has loaded before the second
        // article is looked up.
        val panel = waitForRow(main, rows, "Nuevo panel de comercio justo")
        assertEquals("Se suma un panel en el auditorio.", text(panel, R.id.tv_news_description))
        // The empty view stays hidden while rows are shown.
        assertFalse(news.view!!.findViewById<View>(R.id.ll_empty).isShown)

        panel.performClick()
        val article = AppFlow.next(main, NewsDetailActivity::class.java)
        // The article's title appears only after it loads, so the test waits on the title before
        // reading the web view.
        waitUntil("the article") { text(article.window.decorView, R.id.cab_tv_title) == "Nuevo panel de comercio justo" }
        // Loaded as is, not as URL data, where a '#' or '%' would cut or garble it.
        val page = shadowOf(article.findViewById<WebView>(R.id.wv_content)).lastLoadDataWithBaseURL
        // The HTML is compared verbatim, with its mime type and encoding.
        assertEquals("<h1>Panel de comercio justo</h1><p>Marco Ibarra y Sofía Ramos conversan sobre <b>comercio justo</b>.</p>", page.data)
        assertEquals("text/html", page.mimeType)
        assertEquals("utf-8", page.encoding)
    }

    /** J22: the about pages with the local legal entry; a text page as HTML, a map page with its marker, the terms. */
    @Test
    fun aboutPagesShowHtmlAMapAndTheLegalTerms() {
        val main = AppFlow.logIn()
        val about = ModuleScreens.open(main, R.id.mi_about, AboutFragment::class.java)
        val rows = list(about, R.id.rv_about)
        waitForRow(main, rows, "Legales")
        // Each row must show exactly one visible text; only laid-out children are read, so this
        // holds while all three rows fit on screen.
        assertEquals(listOf("Acerca del congreso", "Cómo llegar", "Legales"), (0 until rows.childCount).map { texts(rows.getChildAt(it)).single() })

        // Taps the row, takes the detail activity it started, waits for its title, and runs one
        // more frame so the views' visibility has settled.
        fun open(title: String): AboutDetailActivity {
            waitForRow(main, rows, title).performClick()
            val page = AppFlow.next(main, AboutDetailActivity::class.java)
            waitUntil("the page $title") { text(page.window.decorView, R.id.cab_tv_title) == title }
            frame(page)
            return page
        }
        val text = open("Acerca del congreso")
        val html = shadowOf(text.findViewById<WebView>(R.id.wv_content)).lastLoadDataWithBaseURL
        assertEquals("<h2>Congreso Brarodex</h2><p>Tres días de conferencias, stands y encuentros de negocio.</p>", html.data)
        assertEquals("text/html", html.mimeType)
        // A text page shows only its web view; the scroll view and the map stay hidden.
        assertFalse(text.findViewById<View>(R.id.sv_content).isShown)
        assertFalse(text.findViewById<View>(R.id.map).isShown)

        val map = open("Cómo llegar")
        val fragment = map.supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        var googleMap: GoogleMap? = null
        // The map arrives in a callback, so it is kept in a local variable and the test waits
        // until the map has a marker.
        fragment.getMapAsync { googleMap = it }
        waitUntil("the map's marker") { googleMap?.markers?.isNotEmpty() == true }
        val marker = googleMap!!.markers.single()
        assertEquals("Cómo llegar", marker.title)
        // A tolerance of 1e-9 means the coordinates must match as given.
        assertEquals(19.4270, marker.position.latitude, 1e-9)
        assertEquals(-99.1677, marker.position.longitude, 1e-9)
        assertEquals(16f, googleMap!!.cameraZoom)
        assertFalse(map.findViewById<View>(R.id.wv_content).isShown)

        val legal = open("Legales")
        // The legal page shows exactly the terms from AppConfigurator, in a plain text view rather
        // than the web view.
        val terms = AppConfigurator.getTerms(legal)
        assertTrue(terms.contains("Congreso Brarodex"))
        assertEquals(terms, text(legal.window.decorView, R.id.tv_content))
        assertFalse(legal.findViewById<View>(R.id.wv_content).isShown)
    }

    /** J23: the contact cards with their numbers formatted; mail, WhatsApp and call open their apps; a missing one does nothing. */
    @Test
    fun contactCardsOpenMailWhatsAppAndTheDialer() {
        val main = AppFlow.logIn()
        val contact = ModuleScreens.open(main, R.id.mi_contact, ContactFragment::class.java)
        val rows = list(contact, R.id.rv_contact)
        val desk = waitForRow(main, rows, "Mesa de registro")
        assertEquals("Registro y gafetes", text(desk, R.id.tv_contact_position))
        assertEquals("En un horario de 9:00 a 18:00 hrs.", text(desk, R.id.tv_contact_hours))
        assertEquals("registro@congreso.brarodex.co", text(desk, R.id.tv_contact_email))
        // The WhatsApp text is trimmed because the formatted number may carry leading space; both
        // numbers are shown without the country code.
        assertEquals("55 1234 5678", text(desk, R.id.tv_contact_whatsapp).trim())
        assertEquals("55 1234 5678", text(desk, R.id.tv_contact_phone))

        desk.findViewById<View>(R.id.tv_contact_email).performClick()
        assertEquals(Intent.ACTION_SENDTO to "mailto:registro@congreso.brarodex.co", started(main))
        desk.findViewById<View>(R.id.tv_contact_whatsapp).performClick()
        // The WhatsApp link carries the number in international form, while the card shows it in
        // national form.
        assertEquals(Intent.ACTION_VIEW to "https://api.whatsapp.com/send?phone=+5215512345678", started(main))
        desk.findViewById<View>(R.id.tv_contact_phone).performClick()
        // The dialer receives the digits without spaces.
        assertEquals(Intent.ACTION_DIAL to "tel:5512345678", started(main))

        // First aid gives no mail or WhatsApp: the card says so, a tap on it opens nothing, the phone is shown.
        val firstAid = waitForRow(main, rows, "Primeros auxilios")
        // An empty field shows "No disponible", as
        // contactNumbersAreFormattedAsMexicanOrShownAsGiven checks on the adapter directly.
        assertEquals("No disponible", text(firstAid, R.id.tv_contact_email))
        assertEquals("No disponible", text(firstAid, R.id.tv_contact_whatsapp))
        assertEquals("55 1111 2222", text(firstAid, R.id.tv_contact_phone))
        firstAid.findViewById<View>(R.id.tv_contact_email).performClick()
        // The three earlier intents were already consumed, so null here means the tap on the empty
        // mail field started nothing.
        assertNull(shadowOf(main).nextStartedActivity)
    }

    /** Speakers, news, about and contact opened again after going back show their lists again. */
    @Test
    fun modulesOpenedAgainAfterGoingBackShowTheirLists() {
        val main = AppFlow.logIn()
        // Opens the module, waits for a known row, and goes back, twice, so the second opening
        // must rebuild the list on the same activity.
        fun <T : android.support.v4.app.Fragment> twice(item: Int, type: Class<T>, listId: Int, row: String) = repeat(2) {
            waitForRow(main, list(ModuleScreens.open(main, item, type), listId), row)
            main.onBackPressed()
        }
        twice(R.id.mi_speakers, SpeakersFragment::class.java, R.id.rv_speakers, "Dra. Laura Vega")
        twice(R.id.mi_news, NewsFragment::class.java, R.id.rv_news, "Abrimos el registro")
        twice(R.id.mi_about, AboutFragment::class.java, R.id.rv_about, "Legales")
        twice(R.id.mi_contact, ContactFragment::class.java, R.id.rv_contact, "Mesa de registro")
    }

    // --- rules and error paths ----------------------------------------------------------------

    /** A pull without a network keeps the pages shown; one answered after going back changes nothing. */
    @Test
    fun aPullWithoutANetworkKeepsTheListAndMayBeLeft() {
        val main = AppFlow.logIn()
        // Starts a pull, leaves the module while it runs, waits for the schedule to be in front
        // again, and only then restores the network.
        fun leftDuringPull(pulled: SwipeRefreshLayout) {
            pullToRefresh(pulled)
            main.onBackPressed()
            waitUntil("the schedule in front") { main.currentFragment is ScheduleFragment }
            connected(true)
        }
        val about = ModuleScreens.open(main, R.id.mi_about, AboutFragment::class.java)
        waitForRow(main, list(about, R.id.rv_about), "Legales")
        // With the network off, the pull's load fails; afterwards the rows already shown must
        // still be there.
        connected(false)
        pullToRefresh(about.fragmentView!!)
        // Waits for the failed pull to end before checking the rows.
        waitUntil("the pull's end") { !about.fragmentView!!.isRefreshing }
        waitForRow(main, list(about, R.id.rv_about), "Legales")
        // The network is still off here; leftDuringPull turns it on again after leaving.
        leftDuringPull(about.fragmentView!!)

        val news = ModuleScreens.open(main, R.id.mi_news, NewsFragment::class.java)
        waitForRow(main, list(news, R.id.rv_news), "Abrimos el registro")
        // The news pull is made offline too, after its rows are shown, and the module is left
        // while the pull is running.
        connected(false)
        leftDuringPull(news.fragmentView!!)
    }

    /** Numbers are read as Mexican, shown without the country code; what does not parse is shown as given; none is "No disponible". */
    @Test
    fun contactNumbersAreFormattedAsMexicanOrShownAsGiven() {
        val app = RuntimeEnvironment.getApplication()
        // The adapter is built on an empty list; only its formatting method is used.
        val adapter = ContactAdapter(arrayListOf(), app)
        // Each call formats into a fresh TextView with the given format and a no-op listener, so
        // the assertions can check whether the listener was kept.
        fun shown(data: String, format: PhoneNumberFormat?): TextView =
                TextView(app).also { adapter.setContactDataAndActions(data, it, format, View.OnClickListener { }) }

        // Ten digits without a prefix are read as a Mexican number; the INTERNATIONAL format still
        // comes out without the country code, and it is trimmed for leading space.
        assertEquals("33 1234 5678", shown("3312345678", PhoneNumberFormat.INTERNATIONAL).text.toString().trim())
        assertEquals("55 8765 4321", shown("+52 55 8765 4321", PhoneNumberFormat.NATIONAL).text.toString())
        // Text that does not parse as a number is shown unchanged.
        assertEquals("extensión de mesa", shown("extensión de mesa", PhoneNumberFormat.NATIONAL).text.toString())
        assertTrue(shown("3312345678", PhoneNumberFormat.NATIONAL).hasOnClickListeners())
        // An empty string shows "No disponible" in light gray, and no click listener is set, so a
        // tap does nothing.
        val none = shown("", PhoneNumberFormat.NATIONAL)
        assertEquals("No disponible", none.text.toString())
        assertEquals(ContextCompat.getColor(app, R.color.lightGray), none.currentTextColor)
        assertFalse(none.hasOnClickListeners())
    }

    /** The speaker popup's second line: "company - position", or whichever of the two there is. */
    @Test
    fun speakerPopupShowsCompanyAndPositionOrWhicheverThereIs() {
        // A bare activity, built with setup, serves as the context for the dialogs.
        val activity = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        // Builds a speaker with the given company and position, shows the popup in a new Dialog,
        // and reads its second line.
        fun secondLine(company: String?, position: String?): String {
            val dialog = Dialog(activity)
            CustomAlert().showSpeakerDetailPopup(SpeakerModel().apply {
                name = "Sofía"; last_name = "Ramos"; this.company = company; this.position = position
            }, activity, dialog)
            return text(dialog.window!!.decorView, R.id.tv_company)
        }
        assertEquals("Mercado Verde - Fundadora", secondLine("Mercado Verde", "Fundadora"))
        // An empty company leaves only the position, and a null position leaves only the company,
        // with no separator.
        assertEquals("Fundadora", secondLine("", "Fundadora"))
        assertEquals("Mercado Verde", secondLine("Mercado Verde", null))
    }

    /** Without the server, and nothing loaded before, an about page and an article open empty instead of failing. */
    @Test
    fun anAboutPageAndAnArticleWithoutTheServerOpenEmpty() {
        val app = RuntimeEnvironment.getApplication()
        // Logs in through the service layer rather than the UI, so a session exists before the
        // server goes down.
        logIn(app, "ana@brarodex.co", "congreso2025")
        // The server is restarted in finally, so the tests that follow find it running even if an
        // assertion fails.
        BackendServer.stop()
        try {
            // Each detail activity starts from an intent with no extras.
            val pages = listOf(AboutDetailActivity::class.java, NewsDetailActivity::class.java)
                    .map { Robolectric.buildActivity(it, Intent(app, it)).setup().get() }
            var idles = 0
            // There is nothing to wait on here; the counter lets waitUntil evaluate its condition
            // 20 times so that the failed loads can finish.
            waitUntil("the failed loads") { ++idles == 20 }
            for (page in pages) assertEquals("", text(page.window.decorView, R.id.cab_tv_title))
        } finally {
            BackendServer.restart()
        }
    }

    /** Without the server the news module shows its empty message instead of a list. */
    @Test
    fun newsWithoutTheServerShowTheEmptyMessage() {
        val main = AppFlow.logIn()
        BackendServer.stop()
        try {
            val news = ModuleScreens.open(main, R.id.mi_news, NewsFragment::class.java)
            // Frames run while waiting, so the visibility changes made after the failed load are
            // applied.
            waitUntil("the empty message") { frame(main); news.view!!.findViewById<View>(R.id.ll_empty).isShown }
            assertFalse(news.view!!.findViewById<View>(R.id.rv_news).isShown)
            assertFalse(news.view!!.findViewById<View>(R.id.pb_loading).isShown)
        } finally {
            BackendServer.restart()
        }
    }
}
