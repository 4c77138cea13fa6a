/*
 * Tests the chat module against the backend replacement, restarted before each test because the
 * tests change rooms and attendees: the room list, the attendee directory with its search and
 * alphabetical scroller, and live messages. The helpers log in, open the chat module and choose
 * the attendee tab, and rows are read through WallAndChatSteps. ChatActivity's private webSocket
 * field is read by reflection to know when a room can send. The other user is played through raw
 * OkHttp calls, either a WebSocket on the same room or HTTP login and profile requests. The main
 * field must be set by openChat or logIn before roomAsked or AppFlow.next(main, …) read it.
 */
package co.brarodex.copaprose

import android.app.Activity
import android.os.SystemClock
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import co.brarodex.copaprose.Activities.ChatActivity
import co.brarodex.copaprose.Activities.MainActivity
import co.brarodex.copaprose.Fragments.ChatTabsFragment
import co.brarodex.copaprose.Fragments.VisitorListFragment
import co.brarodex.copaprose.ModuleScreens.connected
import co.brarodex.copaprose.Services.APIServices
import co.brarodex.copaprose.Services.Constants
import co.brarodex.copaprose.Services.waitForService
import co.brarodex.copaprose.WallAndChatSteps.pullToRefresh
import co.brarodex.copaprose.WallAndChatSteps.rowAt
import co.brarodex.copaprose.WallAndChatSteps.text
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** J28–J30: my chats, the attendee directory, and a room as two users. */
@RunWith(RobolectricTestRunner::class)
class ChatTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The current test's MainActivity, set by openChat or logIn; the chat screens are started from
     * it.
     */
    private lateinit var main: MainActivity

    /** Each test changes the rooms or the attendees, so each starts from the seed. */
    @Before
    fun freshBackend() = BackendServer.restart()

    /**
     * Logging in as Ana by default makes her the user looking at the lists in most tests.
     */
    private fun openChat(email: String = "ana@brarodex.co"): ChatTabsFragment {
        main = AppFlow.logIn(email)
        return ModuleScreens.open(main, R.id.mi_chat, ChatTabsFragment::class.java)
    }

    /** The attendee tab, chosen as a user does, with its list shown. */
    private fun openAttendees(tabs: ChatTabsFragment): VisitorListFragment {
        // Tab index 1 is the attendee list, and selecting it is what makes the fragment load it.
        tabs.chatTabs!!.getTabAt(1)!!.select()
        val attendees = tabs.visitorListFragment!!
        // The adapter and a shown data container together mean the first load finished with
        // attendees in it.
        AppFlow.waitUntil("the attendees") { attendees.rvVisitors!!.adapter != null && attendees.clData!!.isShown }
        return attendees
    }

    /**
     * Reads the tv_name text of each row by adapter position, in the order the list holds them.
     */
    private fun names(list: RecyclerView) = (0 until list.adapter!!.itemCount).map { text(rowAt(list, it), R.id.tv_name) }

    private fun messages(chat: ChatActivity): List<String> {
        val list = chat.findViewById<RecyclerView>(R.id.rv_messages)
        // Before the adapter is set the count is zero, so an empty list is returned instead of a
        // failure.
        return (0 until (list.adapter?.itemCount ?: 0)).map { text(rowAt(list, it), R.id.tv_content) }
    }

    /** Once its socket is made, a message typed and sent is on its way. */
    private fun waitForSocket(chat: ChatActivity) = AppFlow.waitUntil("the chat socket and the room") {
        // Both the socket and the room object must exist, because a message sent before either is
        // ready would not go out.
        ChatActivity::class.java.getDeclaredField("webSocket").apply { isAccessible = true }.get(chat) != null &&
                chat.chat != null
    }

    /** The chat screen the attendee list asks for, once the server gave the room. */
    private fun roomAsked(): ShadowActivity.IntentForResult {
        AppFlow.waitUntil("the room") {
            // Peeking leaves the started intent in place, so AppFlow.next can still take it
            // afterwards.
            shadowOf(main).peekNextStartedActivityForResult()?.intent?.component?.className == ChatActivity::class.java.name
        }
        return shadowOf(main).peekNextStartedActivityForResult()
    }

    private fun send(chat: ChatActivity, message: String) {
        chat.input.setText(message)
        // The send button takes whatever the input holds, so the tests control the text through
        // setText.
        chat.btnConnect.performClick()
    }

    @Test
    fun j28_myChatsListTheRoomsAndATapOpensTheRoomOnce() {
        val tabs = openChat()
        val rooms = tabs.chatListFragment!!.rvChats!!
        AppFlow.waitUntil("my chats") { rooms.adapter != null }
        assertEquals(listOf("Bruno Díaz"), names(rooms))

        val row = rowAt(rooms, 0)
        // The second click must not open a second room: after AppFlow.next takes the first start,
        // nothing else is queued.
        row.performClick()
        row.performClick()
        val chat = AppFlow.next(main, ChatActivity::class.java)
        assertNull(shadowOf(main).nextStartedActivity)

        assertEquals("Bruno Díaz", chat.findViewById<TextView>(R.id.cab_tv_title).text.toString())
        assertEquals("1to2", chat.chatId)
        // Receiver 2 is Bruno, the same number his socket later sends as sender.
        assertEquals(2, chat.receiverId)
        AppFlow.waitUntil("the room's history") { messages(chat).size == 2 }
        // The room's history comes from the seed in this order: Ana's question, then Bruno's
        // answer.
        assertEquals(listOf("Hola Bruno, ¿nos vemos en el stand 2?", "Claro, a las 12:00."), messages(chat))
    }

    @Test
    fun j29_theAttendeesShowingInChatAreSearchedAndATapOpensTheirRoom() {
        val attendees = openAttendees(openChat())
        val list = attendees.rvVisitors!!
        // Diego hides himself from the chat; Ana is the one looking.
        assertEquals(listOf("Bruno Díaz", "Carla Méndez"), names(list))

        // The query "CAR" in capitals still finds Carla, so the search ignores case.
        attendees.svSearch!!.setQuery("CAR", false)
        AppFlow.waitUntil("the search") { list.adapter!!.itemCount == 1 }
        val carla = rowAt(list, 0)
        assertEquals("Carla Méndez", text(carla, R.id.tv_name))
        assertEquals("Diseño Méndez", text(carla, R.id.tv_company))

        carla.performClick()
        carla.performClick()
        // The room is started for a result with FROM_CHAT_ACTIVITY as its request code; roomAsked
        // reads it without consuming the start.
        assertEquals(Constants.instance.FROM_CHAT_ACTIVITY, roomAsked().requestCode)
        val chat = AppFlow.next(main, ChatActivity::class.java)
        assertNull(shadowOf(main).nextStartedActivity)
        assertEquals("1to3", chat.chatId)
        assertEquals(3, chat.receiverId)
        assertEquals("Carla Méndez", chat.findViewById<TextView>(R.id.cab_tv_title).text.toString())
    }

    @Test
    fun j30_aRoomOpenAsTwoUsersShowsEachOnesMessagesAsTheyAreSent() {
        val tabs = openChat()
        val rooms = tabs.chatListFragment!!.rvChats!!
        AppFlow.waitUntil("my chats") { rooms.adapter != null }
        rowAt(rooms, 0).performClick()
        val ana = AppFlow.next(main, ChatActivity::class.java)
        AppFlow.waitUntil("the room's history") { messages(ana).size == 2 }
        // Sending is only tried once the socket exists, or the message would not leave the screen.
        waitForSocket(ana)

        // Bruno has the same room open: a WebSocket speaking the app's protocol.
        val toBruno = LinkedBlockingQueue<String>()
        // Bruno joins the same room path the app uses, so the server sends the room's traffic to
        // both sides.
        val bruno = OkHttpClient().newWebSocket(Request.Builder().url("ws://127.0.0.1/ws/1/chat/1to2/").build(),
                object : WebSocketListener() {
                    override fun onMessage(webSocket: WebSocket, text: String) { toBruno.add(text) }
                })

        // A message of blanks sends nothing: the input keeps its text and the list stays at two
        // messages.
        send(ana, "   ")
        assertEquals("   ", ana.input.text.toString())
        assertEquals(2, messages(ana).size)

        send(ana, "¿Sigue en pie?")
        // The sent message shows at the end at once, before the server confirms it.
        assertEquals("¿Sigue en pie?", messages(ana).last())
        // The server's answer replaces the list: three messages, the new one no longer loading.
        AppFlow.waitUntil("the server's list") { ana.chat!!.messages!!.size == 3 && ana.chat!!.messages!![2].loading == false }
        assertEquals("", ana.input.text.toString())
        // The server sends Bruno the room's whole message array, so the new message sits at index
        // 2, after the two of history.
        val toBrunoFirst = JSONObject(toBruno.poll(10, TimeUnit.SECONDS)!!).getJSONArray("message")
        assertEquals("¿Sigue en pie?", toBrunoFirst.getJSONObject(2).getString("text"))

        // Bruno's message uses the app's format, with his id 2 as sender and Ana's id 1 as
        // receiver.
        bruno.send(JSONObject(mapOf("message" to "Sí, en el stand 2.", "sender" to 2, "receiver" to 1)).toString())
        AppFlow.waitUntil("Bruno's message") { messages(ana).size == 4 }
        val list = ana.findViewById<RecyclerView>(R.id.rv_messages)
        assertEquals("Sí, en el stand 2.", text(rowAt(list, 3), R.id.tv_content))
        // The other one's messages are on the left, without the sending spinner.
        assertNull(rowAt(list, 3).findViewById<View>(R.id.pb_loading))
        bruno.close(1000, null)

        // The server keeps the room, so its stored messages at indexes 2 and 3 are the two sent in
        // this test.
        val chats = JSONArray(waitForService { APIServices().getChats(app, it) }.data as String)
        val kept = chats.getJSONObject(0).getJSONArray("messages")
        assertEquals(listOf("¿Sigue en pie?", "Sí, en el stand 2."), (2..3).map { kept.getJSONObject(it).getString("text") })
    }

    @Test
    fun aRoomClosesItsSocketWhenPausedAndOpensANewOneOnResume() {
        val rooms = openChat().chatListFragment!!.rvChats!!
        AppFlow.waitUntil("my chats") { rooms.adapter != null }
        rowAt(rooms, 0).performClick()
        AppFlow.waitUntil("the room to start") { shadowOf(main).peekNextStartedActivity() != null }
        // The activity is built through its controller, so the test can pause and resume it.
        val screen = Robolectric.buildActivity(ChatActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        val ana = screen.get()
        waitForSocket(ana)
        val first = ana.webSocket

        screen.pause().resume()
        AppFlow.waitUntil("a new socket") { ana.webSocket !== first }
        // OkHttp's close returns false for a socket already closing or closed, which shows the
        // pause closed the first one.
        assertFalse("the paused socket was closed", first.close(1000, null))
        send(ana, "¿Sigue en pie?")
        // A message still goes through the new socket and is confirmed by the server.
        AppFlow.waitUntil("the server's list") { ana.chat!!.messages!!.size == 3 && ana.chat!!.messages!![2].loading == false }
    }

    @Test
    fun theAlphabeticalScrollerJumpsToTheFirstNameOfALetterAccentsAside() {
        main = AppFlow.logIn()
        for ((i, name) in listOf("Álvaro", "Daniel", "Elisa", "Fabián", "Gloria", "Héctor", "Irene", "Julián").withIndex()) {
            // Eight attendees are registered whose names start with letters from A to J, one of
            // them with an accented Á.
            val answer = waitForService {
                APIServices().register("asistente$i@brarodex.co", "clave2025", name, "Prueba", "assitant", null, app, it)
            }
            // An empty error means the server accepted the registration.
            assertEquals("", answer.error)
        }
        val attendees = openAttendees(ModuleScreens.open(main, R.id.mi_chat, ChatTabsFragment::class.java))
        val list = attendees.rvVisitors!!
        val scroller = attendees.cvAlphabeticalScroller!!
        val firstShown = { (list.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition() }
        fun touch(letter: Char) {
            // The scroller is split into 26 equal bands and the touch lands in the middle of one.
            // With a height of 520 px, 'D' at index 3 gives y = 3.5 × 20 = 70.
            val y = ((letter - 'A') + 0.5f) * scroller.height / 26
            val now = SystemClock.uptimeMillis()
            scroller.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5f, y, 0))
            scroller.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5f, y, 0))
            // The jump is checked only after the list finished laying out the rows it moved to.
            AppFlow.waitUntil("the list laid out") { !list.isLayoutRequested }
        }
        AppFlow.waitUntil("the scroller laid out") { scroller.height > 0 && list.childCount > 0 }
        assertEquals(0, firstShown())

        touch('D')
        // Touching 'D' puts the first name starting with D at the top of the list.
        assertEquals("Daniel Prueba", text(list.getChildAt(0), R.id.tv_name))
        touch('A')
        // 'A' finds "Álvaro", so the accented letter counts as A.
        assertEquals("Álvaro Prueba", text(list.getChildAt(0), R.id.tv_name))
        touch('Z')
        // No name starts with Z, so the list stays on the row it showed before.
        assertEquals("Álvaro Prueba", text(list.getChildAt(0), R.id.tv_name))
        touch('B')
        // 'B' finds the seeded "Bruno Díaz", ahead of the registered names.
        assertEquals("Bruno Díaz", text(list.getChildAt(0), R.id.tv_name))
    }

    @Test
    fun anAttendeeWhoHidesFromChatMeanwhileOpensNoRoomAndTheListTakesTapsAgain() {
        val attendees = openAttendees(openChat())
        // Bruno hides himself from the chat after Ana's list was loaded.
        val http = OkHttpClient()
        val json = MediaType.parse("application/json")
        val login = http.newCall(Request.Builder().url("http://127.0.0.1/api/1/login/")
                .post(RequestBody.create(json, """{"email":"bruno@brarodex.co","password":"congreso2025"}""")).build()).execute()
        val token = JSONObject(login.body()!!.string()).getString("token")
        // With show_chat false Bruno no longer accepts rooms, but Ana's list loaded before the
        // change still shows him.
        http.newCall(Request.Builder().url("http://127.0.0.1/api/1/profile/chat-visibility/").header("Authorization", "Token $token")
                .post(RequestBody.create(json, """{"show_chat":false}""")).build()).execute().close()

        // Row 0 is Bruno, and the server refuses to open a room with him.
        rowAt(attendees.rvVisitors!!, 0).performClick()
        // After the refusal the list takes taps again and its spinner is gone, with no chat screen
        // started.
        AppFlow.waitUntil("the refused room") { attendees.isListClickable == true }
        assertEquals(View.GONE, attendees.pbLoading!!.visibility)
        assertNull(shadowOf(main).nextStartedActivity)

        rowAt(attendees.rvVisitors!!, 1).performClick()
        // Row 1, Carla, still opens her room, showing that the refusal left the list usable.
        assertEquals("1to3", AppFlow.next(main, ChatActivity::class.java).chatId)
    }

    /** Attendees that came with a pull, after a first load without a network, are searched. */
    @Test
    fun attendeesThatCameWithAPullAreSearched() {
        main = AppFlow.logIn()
        // The chat module opens offline, so the first attendee load fails and shows the empty
        // state.
        connected(false)
        val tabs = ModuleScreens.open(main, R.id.mi_chat, ChatTabsFragment::class.java)
        tabs.chatTabs!!.getTabAt(1)!!.select()
        val attendees = tabs.visitorListFragment!!
        AppFlow.waitUntil("the failed first load") { attendees.clNoVisitors?.isShown == true }
        connected(true)
        // A pull loads the attendees once the network is back, and the search must then work on
        // that data.
        pullToRefresh(attendees.refreshLayout!!)
        AppFlow.waitUntil("the attendees") { attendees.clData!!.isShown && !attendees.refreshLayout!!.isRefreshing }
        attendees.svSearch!!.setQuery("CAR", false)
        AppFlow.waitUntil("the search") { attendees.rvVisitors!!.adapter!!.itemCount == 1 }
    }

    @Test
    fun withoutChatsTheEmptyListLeadsToTheAttendees() {
        // Diego has no rooms, so the chat list shows its empty message and button.
        val tabs = openChat("diego@brarodex.co")
        val chats = tabs.chatListFragment!!
        AppFlow.waitUntil("my chats") { chats.clNoChats!!.isShown }
        assertEquals("Aún no tienes conversaciones.", text(chats.clNoChats!!, R.id.tv_no_chats))

        chats.btnVisitorList!!.performClick()
        // The button switches to the attendee tab, moving the tab bar and the pager together.
        AppFlow.waitUntil("the attendees tab") { tabs.chatTabs!!.selectedTabPosition == 1 }
        assertEquals(1, tabs.chatPager!!.currentItem)
    }

    @Test
    fun aFirstMessageToANewAttendeeStartsTheRoomWhichMyChatsThenList() {
        val tabs = openChat()
        val attendees = openAttendees(tabs)
        rowAt(attendees.rvVisitors!!, 1).performClick()
        // The request is kept so its result can be sent back to main later, as if the room had
        // closed.
        val asked = roomAsked()
        val carla = AppFlow.next(main, ChatActivity::class.java)
        waitForSocket(carla)

        send(carla, "Hola Carla")
        // Carla's room starts empty, so the first message is the whole list once the server
        // confirms it.
        AppFlow.waitUntil("the message") { messages(carla) == listOf("Hola Carla") && carla.chat!!.messages!![0].loading == false }
        assertEquals("", carla.input.text.toString())

        // Handing main a result for the room request makes the chat list reload from the server.
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_CANCELED, null)
        val rooms = tabs.chatListFragment!!.rvChats!!
        // After the reload, Ana's room list holds Bruno and the new room with Carla.
        AppFlow.waitUntil("my chats") { rooms.adapter!!.itemCount == 2 }
        assertTrue(names(rooms).contains("Carla Méndez"))
    }
}
