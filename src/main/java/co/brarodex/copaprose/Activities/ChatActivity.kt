/*
 * Shows one chat room as a scrolling message list and keeps it in step with a WebSocket for that
 * room. onCreate reads the chat and user ids from the intent, sets up the toolbar, builds the
 * sending user from session data and wires the send button. onResume opens the socket on a
 * background thread and, while alreadyLoaded is false, fetches the chat list and picks the entry
 * whose chat equals chatId. Outgoing text goes out as JSON and appears at once as a loading entry,
 * while each incoming text frame replaces the chat's message list and rebuilds the adapter. The
 * fields chat, me, profileImage and webSocket are shared by these callbacks, and most reads of
 * them sit inside try blocks that catch any Exception.
 */
package co.brarodex.copaprose.Activities

import android.content.Context
import android.graphics.Rect
import android.os.Bundle
import android.os.StrictMode
import android.support.constraint.ConstraintLayout
import android.support.design.widget.FloatingActionButton
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.CardView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.ViewTreeObserver
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView

import co.brarodex.copaprose.AppConfigurator
import co.brarodex.copaprose.R
import co.brarodex.copaprose.Adapters.ChatAdapter
import co.brarodex.copaprose.Models.ActivityModel
import co.brarodex.copaprose.Models.ChatModel
import co.brarodex.copaprose.Models.ConversationModel
import co.brarodex.copaprose.Models.MessageModel
import co.brarodex.copaprose.Models.PostingUser
import co.brarodex.copaprose.Models.UserModel
import co.brarodex.copaprose.Services.APIServices
import co.brarodex.copaprose.Services.AppSession
import co.brarodex.copaprose.Services.Constants
import co.brarodex.copaprose.Services.ObjectServiceHandler

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.google.gson.JsonParser

import java.util.concurrent.TimeUnit

import kotlin.concurrent.thread

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import okio.ByteString

import org.json.JSONObject

class ChatActivity : AppCompatActivity() {
    val service: APIServices = APIServices()
    private var appbar: Toolbar? = null
    private var activityDetail: ActivityModel? = null
    lateinit var btnConnect: FloatingActionButton
    private var ivActivity: ImageView? = null
    private var cvSpeaker: CardView? = null
    private var cvInterested: CardView? = null
    private var llAsk: LinearLayout? = null
    private var llSpeaker: LinearLayout? = null
    private var rbMyScore: RatingBar? = null
    private var tvInterested: TextView? = null
    private var tvActivityDescription: TextView? = null
    private var tvSpeaker: TextView? = null
    private var ivInterested: ImageView? = null
    private var ivSpeaker: ImageView? = null
    /**
     * Assigned on the background thread started by callWebSocket and replaced on each resume;
     * onPause checks isInitialized before closing it, and sendSocketMessage uses whichever socket
     * was assigned last.
     */
    lateinit var webSocket: WebSocket
    lateinit var input: EditText
    private var clMainLayout: ConstraintLayout? = null
    private var keyboardListenersAttached = false
    /**
     * Author of the messages this user sends, built in onCreate from userId and the session user's
     * image; it stays null if the session call reports an error.
     */
    var me: PostingUser? = null
    var conversation: ConversationModel? = null
    var pal: PostingUser? = null
    private var rvMessages: RecyclerView? = null
    /**
     * The ChatModel whose chat equals chatId, taken from the fetched chat list; its messages list
     * is what the adapter shows and what sendSocketMessage appends to.
     */
    var chat: ChatModel? = null
    var chatId: String? = null
    var userId: Int? = null
    var receiverId: Int? = null
    var chatUserName: String? = null
    var chatUserImage: String? = null
    var profileImage: String? = null
    var constants = Constants.instance
    var appSession = AppSession.instance
    var alreadyLoaded = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)
        chatId = intent.getStringExtra("chatId")
        // getIntExtra falls back to 0 when the extra is absent, so userId and receiverId are never
        // null from here on.
        userId = intent.getIntExtra("userId",0)
        receiverId = intent.getIntExtra("receiverId",0)
        chatUserName = intent.getStringExtra("chatUserName")
        chatUserImage = intent.getStringExtra("chatUserImage")
        clMainLayout = findViewById(R.id.cl_main_layout)
        rvMessages = findViewById(R.id.rv_messages)
        setupAppbar()
        // chatUserName must be present in the intent; the !! throws otherwise.
        setAppbarTitle(chatUserName!!)
        // Runs on every layout pass of the main layout, which includes the soft keyboard opening,
        // so the list can be moved to its newest message.
        clMainLayout!!.viewTreeObserver.addOnGlobalLayoutListener(object:ViewTreeObserver.OnGlobalLayoutListener{
            override fun onGlobalLayout() {
                try {
                    val r = Rect()
                    clMainLayout!!.getWindowVisibleDisplayFrame(r)
                    val screenHeight = clMainLayout!!.rootView.height
                    // r.bottom is the position above soft keypad or device button.
                    // if keypad is shown, the r.bottom is smaller than that before.
                    val keypadHeight = screenHeight - r.bottom


                    // Example: with a root height of 2000 px and r.bottom at 1200, keypadHeight is
                    // 800, above the 300 px threshold, so the list scrolls; a 100 px navigation
                    // bar alone gives 100 and does not.
                    if (keypadHeight > screenHeight * 0.15) {
                        // keyboard is opened
                        rvMessages!!.scrollToPosition(chat!!.messages!!.size - 1)
                    }
                } catch (e:Exception) {}

            }

        })

        // The handler fills me and profileImage; if errorMessage is non-blank both stay null, and
        // later adapters get a null profile image.
        appSession.getUserData(this,false, object: ObjectServiceHandler
        {
            override fun processFinish(output: Any?, errorMessage: String?,finished:Boolean?) {
                try {
                    if ((errorMessage == null) || errorMessage!!.isBlank()) {
                        val userData = output as UserModel
                        me = PostingUser()
                        me!!.id = userId
                        me!!.profile_image = userData!!.image
                        profileImage = userData!!.image
                    }
                }catch(e:Exception)
                {
                    Log.e("FROM CRASLYTICS: ","somn here is null")
                }
            }

        })
        btnConnect = findViewById(R.id.fab_send)
        input = findViewById(R.id.et_message)

        // Each tap sends whatever is in the input box; blank text is ignored inside
        // sendSocketMessage.
        btnConnect.setOnClickListener {
            sendSocketMessage()
        }
    }

    override fun onResume() {
        super.onResume()
        // A new socket is opened on every resume and closed in onPause. The chat list is fetched
        // only while alreadyLoaded is false.
        callWebSocket()
        if(!alreadyLoaded)
        {
            // From the server: the room may be new (verifyChatRoom) or have newer messages.
            getChats(true)
            {
                try {
                    // RecyclerView must be changed on the UI thread, so the adapter work is posted
                    // with runOnUiThread.
                    runOnUiThread {

                        // A null list means getChats got an error; the screen then stays empty
                        // until an incoming socket message triggers another fetch.
                        if (it != null) {
                            // Linear scan for the first chat whose id matches chatId; if none
                            // matches, chat keeps its value and no adapter is set.
                            for (i in 0 until it.size) {
                                if (it.get(i).chat == chatId) {
                                    chat = it.get(i)
                                    break
                                }
                            }
                            if (chat != null) {
                                rvMessages!!.layoutManager = LinearLayoutManager(this)
                                rvMessages!!.adapter =
                                    ChatAdapter(
                                        chat!!.messages,
                                        userId!!,
                                        profileImage,
                                        chatUserImage,
                                        this
                                    )
                                // Example: with 12 messages this scrolls to position 11, the last
                                // one.
                                rvMessages!!.scrollToPosition(chat!!.messages!!.size - 1)
                            }

                        }
                    }
                }catch (e:Exception)
                {
                    Log.e("FROM CRASLYTICS: ","somn here is null")
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // The socket of this resume ends here; the next resume opens a new one.
        if (this::webSocket.isInitialized) webSocket.close(1000, null)
    }

    /**
     * Installs the toolbar as the action bar in the app's main colour, hides the built-in title
     * because setAppbarTitle fills a custom TextView instead, and shows the up arrow.
     */
    fun setupAppbar() {
        appbar = findViewById<View>(R.id.appbar) as Toolbar
        if (appbar != null) {
            appbar!!.setBackgroundColor(AppConfigurator.getMainColor(this))
        }
        setSupportActionBar(appbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)


    }

    fun setAppbarTitle(title: String) {
        var appbarTitle = title
        // long titles are cut to 65 characters
        if (appbarTitle.length > 65) {
            // Example: a 70-character name becomes its first 65 characters plus "...", 68 in all;
            // names of 65 or fewer are shown unchanged.
            appbarTitle = appbarTitle.substring(0, 65) + "..."
        }
        (findViewById<View>(R.id.cab_tv_title) as TextView).text = appbarTitle
        (findViewById<View>(R.id.cab_tv_title) as TextView).setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        (findViewById<View>(R.id.cab_tv_title) as TextView).textAlignment = View.TEXT_ALIGNMENT_TEXT_START
        // 10dp converted to pixels
        val paddingEnd = (10 * resources.displayMetrics.density + 0.5f).toInt()
        (findViewById<View>(R.id.cab_tv_title) as TextView).setPadding(0, 0, paddingEnd, 0)
    }

    /**
     * The up arrow acts like the back key; returning true marks the navigation as handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * On a null or blank errorMessage it casts output to a chat list and passes it on, otherwise
     * it passes null; forceApiCall is handed to the session unchanged, and callers wrap their view
     * work in runOnUiThread themselves.
     */
    fun getChats(forceApiCall: Boolean,callback: (chats: ArrayList<ChatModel>?) -> Unit) {
        appSession.getChats(this,forceApiCall, object: ObjectServiceHandler
        {
            override fun processFinish(output: Any?, errorMessage: String?,finished:Boolean?) {
                run {
                    if ((errorMessage == null) || errorMessage.isBlank()) {
                        callback(output as ArrayList<ChatModel>)
                    } else {
                        callback(null)
                    }

                }
            }

        })
    }

    /**
     * Sends the text as JSON and shows it at once: the new MessageModel has loading set and me as
     * sender, and is appended before any reply, until a later incoming frame replaces the whole
     * list.
     */
    fun sendSocketMessage() {

        try{
            val message = input.text.toString()

            if (message.isNotBlank()) {


                // Example: text "hi" from user 5 to user 9 becomes an object with message "hi",
                // sender 5 and receiver 9.
                val jsonMessage = JSONObject(
                    mapOf(
                        "message" to message,
                        "sender" to userId,
                        "receiver" to receiverId
                    )
                )
                webSocket.send(jsonMessage.toString())
                val messageModel = MessageModel()
                messageModel.sender = me
                messageModel.text = message
                messageModel.loading = true
                // Appending needs chat to be loaded; if it is null the exception is caught and the
                // input keeps its text, although the frame has already gone out.
                chat!!.messages!!.add(messageModel)

                rvMessages!!.adapter!!.notifyDataSetChanged()
                rvMessages!!.scrollToPosition(chat!!.messages!!.size - 1)
                // The input is cleared only after the send and the list update have both
                // completed.
                input.setText("")
            }
        }catch (e:Exception){}

    }

    /**
     * Opens the room socket off the main thread; the URL is the socket service base, then the
     * event from AppConfigurator, then /chat/, chatId and a trailing slash.
     */
    fun callWebSocket() {

        thread {

            val thread = Thread.currentThread()
            println("$thread has run.")

            Log.v("WSS","init web socket")

            // setThreadPolicy affects only this worker thread, not the UI thread.
            val policy = StrictMode.ThreadPolicy.Builder().permitAll().build()
            StrictMode.setThreadPolicy(policy)

            // A read timeout of 0 disables OkHttp's read timeout, so an idle long-lived socket is
            // not dropped for silence.
            val client = OkHttpClient.Builder()
                .readTimeout(0, TimeUnit.MILLISECONDS)
                .build()
            val request = Request.Builder()
                .url(AppConfigurator.URLSocketService+AppConfigurator.getEvent(this)+"/chat/"+this.chatId+"/")
                .build()
            // The listener is an inner class, so its callbacks read and write this activity's
            // chat, rvMessages and input directly.
            val listener = EchoWebSocketListener(this)
            // newWebSocket returns at once and connects asynchronously; onOpen logs when the
            // handshake completes.
            webSocket = client.newWebSocket(request, listener)
        }


    }

    /**
     * Logs every socket event under the WSS tag; only text frames change the screen.
     */
    inner class EchoWebSocketListener(val context:Context) : WebSocketListener() {
        /**
         * 1000 is the WebSocket close code for a normal closure.
         */
        private val NORMAL_CLOSURE_STATUS = 1000
        /**
         * Holds the current frame's message member as JSON text, reset to empty at the start of
         * each frame.
         */
        var message:String? = null

        override fun onOpen(webSocket: WebSocket, response: Response) {
            output("Conectando al socket")
        }
        override fun onMessage(webSocket: WebSocket?, text: String?) {

            output("Receiving : " + text!!)
            try {
                message = ""
                // Frames are read as a JSON object whose message member holds the message list;
                // toString keeps that member as JSON text for Jackson to read into MessageModel
                // objects.
                val mainObject = JsonParser().parse(text)
                val chatObject = mainObject.asJsonObject
                message = chatObject.get("message").toString()
                runOnUiThread {
                    try {
                        // In this branch the frame's own messages are not used; only the refetched
                        // list fills the screen.
                        if (chat == null) {
                            // chat not loaded yet: fetch the chats and pick this one
                            getChats(true)
                            {
                                runOnUiThread {
                                    if (it != null) {
                                        for (i in 0 until it.size) {
                                            if (it.get(i).chat == chatId) {
                                                chat = it.get(i)
                                                break
                                            }
                                        }
                                        if (chat != null) {
                                            rvMessages!!.layoutManager = LinearLayoutManager(context)
                                            rvMessages!!.adapter =
                                                ChatAdapter(
                                                    chat!!.messages,
                                                    userId!!,
                                                    profileImage,
                                                    chatUserImage,
                                                    context
                                                )

                                        }

                                    }
                                }

                            }

                        } else {

                            // Replaces the whole list, including any loading entries added by
                            // sendSocketMessage, with the server's list.
                            chat!!.messages = jacksonObjectMapper().readValue<ArrayList<MessageModel>>(message as String)
                        }
                    }catch (e:Exception)
                    {
                        Log.e("Exception"," CHAT parse")
                    }
                    // Runs after either branch; in the fetch branch chat is still null here unless
                    // getChats called back synchronously, and the resulting exception is only
                    // logged.
                    try {

                        rvMessages!!.adapter =
                            ChatAdapter(chat!!.messages,userId!!,profileImage,chatUserImage,context)

                        rvMessages!!.scrollToPosition(chat!!.messages!!.size - 1)
                        // Clears the input when the newest message's sender id equals userId.
                        if (chat!!.messages!!.get(chat!!.messages!!.size - 1).sender!!.id == userId) {
                            input.setText("")
                        }
                    }catch (e:Exception){Log.e("Exception"," CHAT 2nd parse")}
                }
            }catch (e:Exception)
            {
                Log.e("FROM CRASLYTICS: ","somn here is null")
            }
        }
        /**
         * Binary frames are only logged as hex.
         */
        override fun onMessage(webSocket: WebSocket?, bytes: ByteString?) {
            output("Receiving bytes : " + bytes!!.hex())
        }
        override fun onClosing(webSocket: WebSocket?, code: Int, reason: String?) {
            // Answers the server's closing handshake with a normal closure of its own.
            webSocket!!.close(NORMAL_CLOSURE_STATUS, null)
            output("Closing : " + code + " / " + reason)
        }
        /**
         * Failures are only logged; no new socket is opened until the next onResume.
         */
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            output("Error : " + t.message)
            t.printStackTrace()
        }
        private fun output(txt:String) {
            Log.v("WSS",txt)
        }
    }
}
