/*
 * Shows one social post taken from a page of posts held by the session, with its author, date,
 * text, image and comments, and lets the user add a comment, block the author or report the post.
 * onCreate binds the views, wires the buttons and reads the post's index, page, author id and post
 * id from the launching intent. onResume then fetches that page through AppSession.getPosts, picks
 * the post at the index and draws it on the UI thread through setupPostData. Block and report
 * first ask for confirmation in a CustomAlert popup, then call APIServices and leave the screen. A
 * new comment is appended to the selected post, the page is written back to appSession.posts, and
 * the comment list is created or refreshed.
 */
package co.brarodex.copaprose.Activities

import android.app.Dialog
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.util.Log
import android.util.TypedValue
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import co.brarodex.copaprose.Adapters.CommentsAdapter
import co.brarodex.copaprose.AppConfigurator
import co.brarodex.copaprose.Models.CommentModel
import co.brarodex.copaprose.Models.SocialPostModel
import co.brarodex.copaprose.R
import co.brarodex.copaprose.Services.APIServices
import co.brarodex.copaprose.Services.AppSession
import co.brarodex.copaprose.Services.Constants
import co.brarodex.copaprose.Services.ObjectServiceHandler
import co.brarodex.copaprose.Services.ServicesHandler
import co.brarodex.copaprose.Utils.CustomAlert
import co.brarodex.copaprose.Utils.NewCircleTransform

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.squareup.picasso.Picasso

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

import org.json.JSONObject

class PostDetailActivity : AppCompatActivity() {

    /**
     * One client instance serves the block, report and create-comment requests.
     */
    val service = APIServices()
    /**
     * Set to true the first time the post fetch in onResume calls back.
     */
    var canPullToRefresh: Boolean = false
    private var appbar: Toolbar? = null
    var appSession: AppSession
    /**
     * Position of the post within the fetched page, from the "postIndex" extra (default 0). An
     * index past the end of the page throws in onResume and is caught there, so nothing is drawn.
     */
    var selectedPostIndex: Int = 0
    /**
     * Holds the page element itself, not a copy, so comments added to it also change the matching
     * entry in posts.
     */
    var selectedPost: SocialPostModel? = null
    var selectedPostId: Int = 0
    /**
     * Page number passed to AppSession.getPosts, from the "postPage" extra (default 1).
     */
    var postPage: Int = 0
    /**
     * onResume fetches and draws the post only while this is false.
     */
    var alreadyLoaded: Boolean = false
    var posts: ArrayList<SocialPostModel>? = null
    var constants: Constants
    var ivAuthor: ImageView? = null
    var tvAuthor: TextView? = null
    var ivPost: ImageView? = null
    var tvContent: TextView? = null
    var llNoComments: LinearLayout? = null
    var rvComments: RecyclerView? = null
    var tvComments: TextView? = null
    var btnAddComment: Button? = null
    var tvDate: TextView? = null
    var button_block: Button? = null
    var button_report: Button? = null
    /**
     * Author id sent by doBlock. It is empty until onCreate reads the "user_id_post" extra.
     */
    var user_id: String = ""
    /**
     * Post id sent by doReport. It is empty until onCreate reads the "post_id" extra.
     */
    var post_id: String = ""



    /**
     * Runs at construction, before onCreate, so the session and constants singletons are ready for
     * every later callback.
     */
    init{
        constants = Constants.instance
        appSession = AppSession.instance
        user_id=""
        post_id=""
    }

    /**
     * Loading the post is left to onResume. The two string extras are assigned to non-null String
     * fields, so the launching intent must carry both.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_post_detal)

        ivAuthor = findViewById(co.brarodex.copaprose.R.id.iv_author)
        tvAuthor = findViewById(co.brarodex.copaprose.R.id.tv_author)
        tvContent = findViewById(co.brarodex.copaprose.R.id.tv_content)
        ivPost = findViewById(co.brarodex.copaprose.R.id.iv_post)
        llNoComments = findViewById(co.brarodex.copaprose.R.id.ll_no_comments)
        ivPost = findViewById(co.brarodex.copaprose.R.id.iv_post)
        rvComments = findViewById(co.brarodex.copaprose.R.id.rv_comments)
        tvComments = findViewById(co.brarodex.copaprose.R.id.tv_comments)
        btnAddComment = findViewById(co.brarodex.copaprose.R.id.btn_add_comment)
        tvDate = findViewById(co.brarodex.copaprose.R.id.tv_date)
        button_block = findViewById(co.brarodex.copaprose.R.id.button_block)
        button_report = findViewById(co.brarodex.copaprose.R.id.button_report)

        // The add-comment button opens the same popup as the toolbar menu item.
        btnAddComment!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                openCreateCommentPopup()
            }
        })
        button_block!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                blockuser()
            }
        })
        button_report!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                reportuser()
            }
        })
        selectedPostIndex = (intent.getIntExtra("postIndex", 0))
        postPage = (intent.getIntExtra("postPage", 1))
        user_id= (intent.getStringExtra("user_id_post"))
        post_id=(intent.getStringExtra("post_id"))
    }
    /**
     * The confirm handler goes on the view that showPopup returns. A click closes the dialog
     * before doBlock sends the request, so the popup is gone whatever the request does.
     */
    fun blockuser(){
        System.out.print("block")
        val dialog = Dialog(this)
        CustomAlert().showPopup(resources.getString(R.string.block_user),
            R.string.warningAlert,
            resources.getString(R.string.confirm_block),
            true,
            applicationContext,
            dialog
        )
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(buttonConfirm: View?) {
                    dialog.dismiss()
                    doBlock()
                }
            })
    }

    /**
     * Same confirm-then-act flow as blockuser, but it ends in doReport, which sends the post id
     * rather than the author id.
     */
    fun reportuser(){
        System.out.print("block")
        val dialog = Dialog(this)
        CustomAlert().showPopup(resources.getString(R.string.report_user),
            R.string.warningAlert,
            resources.getString(R.string.confirm_report),
            true,
            applicationContext,
            dialog
        )
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(buttonConfirm: View?) {
                    dialog.dismiss()
                    doReport()
                }
            })
    }

    /**
     * The screen closes when the error is null or blank, and also when anything in the handler
     * throws. With a non-blank error it stays open and shows nothing.
     */
    fun doReport() {
        this.service.reportUser(post_id, this, object : ServicesHandler {
            override fun processFinish(
                rawData: String?,
                error: String?,
                isJsonArray: Boolean?
            ) {
                try {
                    if (error == null || error.isBlank()) {
                        // If the parsed value is not a JSONObject, the cast throws
                        // ClassCastException. The catch below handles it and the screen still
                        // closes.
                        val jsonObject = APIServices.getJSONFromString(rawData!!) as JSONObject
                        onBackPressed()
                   }
                } catch (e: Exception) {
                    print(e);
                    onBackPressed()
                }
            }
        })
    }

    /**
     * Mirrors doReport but sends user_id to blockUser. The screen closes on success or on an
     * exception and stays open when the error is non-blank.
     */
    fun doBlock() {
        this.service.blockUser(user_id, this, object : ServicesHandler {
            override fun processFinish(
                rawData: String?,
                error: String?,
                isJsonArray: Boolean?
            ) {
                try {
                    if (error == null || error.isBlank()) {
                        val jsonObject = APIServices.getJSONFromString(rawData!!) as JSONObject
                        onBackPressed()
                    }
                } catch (e: Exception) {
                    print(e);
                    onBackPressed()
                }
            }
        })
    }

    /**
     * forceApiCall is true, so the session is asked to hit the API. Views are touched only inside
     * runOnUiThread, so the drawing runs on the main thread whichever thread delivers the
     * callback. A null page, which means an error, leaves the screen empty.
     */
    override fun onResume() {
        super.onResume()
        if (!alreadyLoaded) {
            getPosts(true) { posts ->
                try {
                    this.canPullToRefresh = true
                    if (posts != null) {
                        // This is a shallow copy: a new list that holds the same post objects as
                        // the session's list.
                        this.posts = ArrayList(posts)
                        this.selectedPost = this.posts!![selectedPostIndex]
                        runOnUiThread {
                            setupPostData()
                        }
                    }
                } catch (e: Exception) {
                    Log.e("FROM CRASLYTICS: ", "somn here is null")
                }

            }
        }
    }

    fun openImageDetailPopup(imageURL: String) {
        val dialog = Dialog(this)
        CustomAlert().showImageDetailPopup(this, imageURL, dialog)
    }

    /**
     * Adapts the session's ObjectServiceHandler to a lambda. A non-blank error becomes null;
     * otherwise the result is cast to ArrayList. The cast checks only the list type, not the
     * element type.
     */
    fun getPosts(forceApiCall: Boolean, callback: (posts: ArrayList<SocialPostModel>?) -> Unit) {
        this.appSession.getPosts(postPage, this, forceApiCall, object : ObjectServiceHandler {
            override fun processFinish(result: Any?, error: String?, isJsonArray: Boolean?) {
                var posts: ArrayList<SocialPostModel>? = ArrayList()
                if (error == null || error.isBlank()) {
                    posts = result as ArrayList<SocialPostModel>
                } else {
                    posts = null
                }
                callback(posts)
            }
        })
    }

    /**
     * Expects selectedPost and its id, user, created, message and comments to be non-null, because
     * each is read with !!. It also sets up the toolbar here, after the data has arrived, and not
     * in onCreate.
     */
    fun setupPostData() {
        this.selectedPostId = this.selectedPost!!.id!!
        this.setupAppbar()
        this.setAppbarTitle(getString(R.string.social))

        // An empty or missing profile URL loads the bundled placeholder. A URL that fails to load
        // falls back to the same placeholder through error(). Both are cropped to a circle.
        if (this.selectedPost!!.user!!.profile_image.isNullOrEmpty()) {
            Picasso.with(this)
                .load(R.drawable.ic_profile_small)
                .transform(NewCircleTransform(this))
                .into(this.ivAuthor)
        } else {
            Picasso.with(this)
                .load(this.selectedPost!!.user!!.profile_image)
                .error(R.drawable.ic_profile_small)
                .transform(NewCircleTransform(this))
                .into(this.ivAuthor)
        }

        this.tvAuthor!!.setText(this.selectedPost!!.user!!.first_name + " " + this.selectedPost!!.user!!.last_name)

        this.tvDate!!.text = this.getPostDate(this.selectedPost!!.created!!);

        if (this.tvContent != null) {
            this.tvContent!!.setText(this.selectedPost!!.message!!)
        }

        // With no post image, the view is removed from the layout. Otherwise the image is fitted
        // and center-cropped, and a tap opens it full size in a popup.
        if (this.selectedPost!!.post_image.isNullOrEmpty()) {
            this.ivPost!!.visibility = View.GONE
        } else {
            Picasso.with(this)
                .load(this.selectedPost!!.post_image)
                .fit()
                .centerCrop()
                .into(this.ivPost)

            this.ivPost!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    openImageDetailPopup(this@PostDetailActivity.selectedPost!!.post_image!!)
                }
            })
        }

        // With no comments, the list stays in its layout state and no adapter is set.
        // openCreateCommentPopup tests for that null adapter to decide whether its first comment
        // must build the list.
        if (!this.selectedPost!!.comments!!.isEmpty()) {
            this.llNoComments!!.visibility = View.GONE
            this.rvComments!!.visibility = View.VISIBLE
            this.tvComments!!.visibility = View.VISIBLE
            this.rvComments!!.layoutManager = LinearLayoutManager(this)
            this.rvComments!!.adapter = CommentsAdapter(this.selectedPost!!.comments!!, this)
        }
    }

    /**
     * Returns "" for null. Otherwise it gives 24-hour time, a two-digit day and the short month
     * name in the device locale, joined as "HH:mm dd/MMM". For example, 12:00 UTC on a device at
     * UTC+2 shows a time of 14:00.
     */
    private fun getPostDate(postDate: String?): String {
        var result = ""
        if (postDate != null) {
            // The 'Z' marks UTC, so the time is read in UTC and shown in the device's zone. A
            // string that does not fit the pattern makes parse throw ParseException.
            val input = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault())
            input.timeZone = TimeZone.getTimeZone("UTC")
            val date = input.parse(postDate)
            val hours = SimpleDateFormat("HH:mm", Locale.getDefault()).format(date)
            val day = SimpleDateFormat("dd", Locale.getDefault()).format(date)
            val month = SimpleDateFormat("MMM", Locale.getDefault()).format(date)
            result = hours + " " + day + "/" + month
        }
        return result
    }

    /**
     * Colors the toolbar with the app's main color and hides the action-bar title, because
     * setAppbarTitle writes into a separate TextView. Enabling home-as-up shows the back arrow,
     * which onSupportNavigateUp handles.
     */
    fun setupAppbar() {
        this.appbar = findViewById<View>(co.brarodex.copaprose.R.id.appbar) as Toolbar
        if (this.appbar != null) {
            this.appbar!!.setBackgroundColor(AppConfigurator.getMainColor(this))
        }
        setSupportActionBar(this.appbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
    }

    fun setAppbarTitle(pTitle: String) {
        var title = pTitle
        // Titles longer than 65 characters are cut to 65 and then get "...". For example, a
        // 70-character title becomes 68 characters.
        if (title.length > 65) title = title.substring(0, 65) + "..."
        findViewById<TextView>(co.brarodex.copaprose.R.id.cab_tv_title).text = title
        findViewById<TextView>(co.brarodex.copaprose.R.id.cab_tv_title).setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f)
        findViewById<TextView>(co.brarodex.copaprose.R.id.cab_tv_title).textAlignment = View.TEXT_ALIGNMENT_TEXT_START
        // Converts 10dp to pixels and rounds to the nearest pixel. At density 2.0 that is 20.5,
        // which becomes 20; at density 1.5 it is 15.5, which becomes 15.
        val px = (10 * resources.displayMetrics.density + 0.5f).toInt()
        findViewById<TextView>(co.brarodex.copaprose.R.id.cab_tv_title).setPadding(0, 0, px, 0)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Clearing first leaves the menu holding only the items from this resource.
        menu!!.clear()
        menuInflater.inflate(R.menu.appbar_w_create_comment, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Any exception from opening the popup is swallowed, and the item still counts as handled.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_create_comment -> {
                try {
                    openCreateCommentPopup()
                } catch (e: Exception) {
                }
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * The toolbar's up arrow acts the same as the system back action.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * The click listener is built before the popup exists. CustomAlert.showCreateCommentPopup
     * shows the popup in the given dialog and attaches the listener, which looks up the popup's
     * views on each click. A blank comment only shows a toast.
     */
    fun openCreateCommentPopup() {
        val dialog = Dialog(this)

        val createCommentClickListener = object : View.OnClickListener {
            override fun onClick(v: View?) {
                val etNewComment = dialog.findViewById<EditText>(co.brarodex.copaprose.R.id.et_new_comment)
                val btnSend = v as Button
                val progressBarSending = dialog.findViewById<ProgressBar>(R.id.pb_send)

                val comment = etNewComment.text.toString()
                if (!comment.isNullOrBlank()) {
                    // Hiding the label with a transparent color and showing the progress bar marks
                    // the request as in flight. On an error the label turns white again and the
                    // bar hides; on success the whole dialog closes.
                    btnSend.setTextColor(ContextCompat.getColor(this@PostDetailActivity, android.R.color.transparent))
                    progressBarSending.visibility = View.VISIBLE
                    service.createComment(
                        this@PostDetailActivity.selectedPost!!.id!!,
                        comment,
                        this@PostDetailActivity,
                        object : ServicesHandler {
                            override fun processFinish(
                                rawData: String?,
                                error: String?,
                                isJsonArray: Boolean?
                            ) {
                                try {
                                    if (error == null || error.isBlank()) {
                                        // The response body is read as a single comment with
                                        // Jackson and appended to the selected post.
                                        val objectMapper = jacksonObjectMapper()
                                        val comment: CommentModel = objectMapper.readValue(rawData!!)
                                        // selectedPost is the same object as the element in posts,
                                        // because the ArrayList copy is shallow. Appending here
                                        // also changes the list that is stored back in the
                                        // session.
                                        this@PostDetailActivity.selectedPost!!.comments!!.add(comment)
                                        dialog.dismiss()
                                        // Writes the page back to the session so other readers of
                                        // appSession.posts see the new comment. posts must already
                                        // be loaded by onResume, because it is read with !!.
                                        appSession.posts = posts!!
                                        // A null adapter means the post had no comments when
                                        // drawn, so the first comment swaps the empty-state view
                                        // for a new list. Otherwise the existing adapter is
                                        // refreshed.
                                        if (rvComments!!.adapter == null) {
                                            llNoComments!!.visibility = View.GONE
                                            rvComments!!.visibility = View.VISIBLE
                                            tvComments!!.visibility = View.VISIBLE
                                            rvComments!!.layoutManager = LinearLayoutManager(this@PostDetailActivity)
                                            rvComments!!.adapter = CommentsAdapter(
                                                this@PostDetailActivity.selectedPost!!.comments!!,
                                                this@PostDetailActivity
                                            )
                                        } else {
                                            rvComments!!.adapter!!.notifyDataSetChanged()
                                        }
                                    } else {
                                        btnSend.setTextColor(ContextCompat.getColor(this@PostDetailActivity, R.color.white))
                                        progressBarSending.visibility = View.GONE
                                    }
                                } catch (e: Exception) {
                                    // Any failure while parsing or updating the views is only
                                    // logged. The dialog then stays open with its progress state
                                    // unchanged.
                                    Log.e("FROM CRASLYTICS: ", "somn here is null")
                                }
                            }
                        })
                } else {
                    Toast.makeText(
                        this@PostDetailActivity,
                        getString(R.string.error_required_comment),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }


        }
        // The popup and its send button come from CustomAlert, while the posting behavior lives in
        // the listener above.
        CustomAlert().showCreateCommentPopup(this, dialog, createCommentClickListener)
    }
}
