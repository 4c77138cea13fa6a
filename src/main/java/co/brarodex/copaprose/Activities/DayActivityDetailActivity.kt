/*
 * Shows one scheduled activity, chosen by the id in the launching intent, and lets the user mark
 * interest, rate it, view its speakers and send a speaker a question. onCreate looks up the
 * schedule held by DayActivitiesFragment.appSession, finds the matching activity and stores it in
 * activityDetail. setActivityData then binds every view from that object, and all later handlers
 * read and change that same object. Server calls go through APIServices and report back through
 * processFinish callbacks; a successful interest toggle or rating also asks the session to update
 * its schedule. Leaving the screen returns whether a rating was saved during this visit.
 */
package co.brarodex.copaprose.Activities

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.design.widget.CoordinatorLayout
import android.support.design.widget.Snackbar
import android.support.v4.content.ContextCompat
import android.support.v7.widget.CardView
import android.support.v7.widget.Toolbar
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RatingBar
import android.widget.TextView
import android.widget.Toast

import co.brarodex.copaprose.AppConfigurator
import co.brarodex.copaprose.Fragments.DayActivitiesFragment
import co.brarodex.copaprose.Models.ActivityModel
import co.brarodex.copaprose.Models.DayActivitiesModel
import co.brarodex.copaprose.Models.EventInfo
import co.brarodex.copaprose.Models.SpeakerModel
import co.brarodex.copaprose.Models.UserModel
import co.brarodex.copaprose.R
import co.brarodex.copaprose.Services.APIServices
import co.brarodex.copaprose.Services.Constants
import co.brarodex.copaprose.Services.ObjectServiceHandler
import co.brarodex.copaprose.Services.ServicesHandler
import co.brarodex.copaprose.Utils.CustomAlert
import co.brarodex.copaprose.Utils.NewCircleTransform

import com.squareup.picasso.Picasso

import java.util.ArrayList

/**
 * The activity is its own OnRatingBarChangeListener, so changes on the rating bar come back here
 * as a request to open the rating popup.
 */
class DayActivityDetailActivity : SponsorActivity(), RatingBar.OnRatingBarChangeListener {

    /**
     * One APIServices instance serves the interest toggle, the interested count, the speaker
     * question and the rating request.
     */
    val service = APIServices()
    var clMainLayout: CoordinatorLayout? = null
    private var appbar: Toolbar? = null
    private var cvInterested: CardView? = null
    private var cvSpeaker: CardView? = null
    private var llAsk: LinearLayout? = null
    private var llSpeaker: LinearLayout? = null
    private var ivActivity: ImageView? = null
    private var ivInterested: ImageView? = null
    private var ivSpeaker: ImageView? = null
    private var tvInterested: TextView? = null
    private var tvSpeaker: TextView? = null
    private var tvActivityDescription: TextView? = null
    var rbMyScore: RatingBar? = null
    /**
     * Stays null until the schedule callback finds the matching id. Nearly every method below
     * dereferences it with !!, so they must run only after setActivityData has been called.
     */
    var activityDetail: ActivityModel? = null
    var constants = Constants.instance
    /**
     * Becomes true only after the server accepts a rating, and is handed back to the caller in
     * onBackPressed.
     */
    var isActivityRated: Boolean? = false

    override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_day_activity_detail)
        super.onCreate(savedInstanceState)

        clMainLayout = findViewById<CoordinatorLayout>(R.id.cl_main_layout)
        cvSpeaker = findViewById<CardView>(R.id.cv_speaker)

        // A missing extra gives 0, and the screen is only filled if some activity in the schedule
        // has that id.
        val activityId = intent.getIntExtra(constants.EXTRA_ACTIVITY_ID, 0)
        DayActivitiesFragment.appSession.getSchedule(this, false, object : ObjectServiceHandler {
            override fun processFinish(result: Any?, error: String?, success: Boolean?) {
                try {
                    // Binding is wrapped in runOnUiThread because setActivityData creates Picasso
                    // requests and changes views.
                    runOnUiThread {
                        if (error == null || error.isNullOrBlank()) {
                            val schedule = result as ArrayList<DayActivitiesModel>
                            for (day in schedule) {
                                // The loops do not stop at the first match, so setActivityData
                                // runs once for each activity carrying this id.
                                for (activity in day.activities!!) {
                                    if(activityId == activity.id) {
                                        activityDetail = activity
                                        setActivityData()
                                    }
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    Log.e("FROM CRASLYTICS: ", "somn here is null")
                }
            }
        })
    }

    internal fun setActivityData() {
        setupAppbar()
        setAppbarTitle(activityDetail!!.name!!)
        ivActivity = findViewById<ImageView>(R.id.iv_activity)

        // The image source is picked in order: the activity's own image, then the event image if
        // it is not empty, then the bundled default. The first two also fall back to the default
        // if loading fails.
        if (activityDetail!!.image != null) {
            val picasso = Picasso.with(this).load(activityDetail!!.image).error(R.drawable.activity_default_image)
            picasso.into(ivActivity!!)
        } else if (AppConfigurator.getEventImage(this) != "") {
            val picasso = Picasso.with(this).load(AppConfigurator.getEventImage(this)).error(R.drawable.activity_default_image)
            picasso.into(ivActivity!!)
        } else {
            val picasso = Picasso.with(this).load(R.drawable.activity_default_image)
            picasso.into(ivActivity!!)
        }
        tvInterested = findViewById<TextView>(R.id.tv_interested)
        // The count starts from the size of the interested list, which toggleAsInterested later
        // grows or shrinks by one placeholder.
        setInterestedNumber(activityDetail!!.interested!!.size)
        rbMyScore = findViewById(R.id.rb_my_score) as RatingBar
        // A null score or a score of 0 leaves the bar open for input. Any other score is shown and
        // locked; for example, a user_score of 4 shows four stars as read-only.
        if (activityDetail!!.user_score != null) {
            rbMyScore!!.rating = activityDetail!!.user_score!!.toFloat()
            if(activityDetail!!.user_score == 0) {
                rbMyScore!!.onRatingBarChangeListener = this
            } else {
                rbMyScore!!.setIsIndicator(true)
            }
        } else {
            rbMyScore!!.onRatingBarChangeListener = this
        }

        tvActivityDescription = findViewById<TextView>(R.id.tv_activity_description)
        tvActivityDescription!!.setText(activityDetail!!.name + "\n\n" + activityDetail!!.synopsis)

        cvInterested = findViewById<CardView>(R.id.cv_interested)
        ivInterested = findViewById<ImageView>(R.id.iv_interested)

        // Only an explicit true swaps in the filled icon; null or false keeps the layout's default
        // image.
        if (activityDetail!!.user_check_in != null && activityDetail!!.user_check_in!!) {
            ivInterested!!.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.interested))
        }

        cvInterested!!.setOnClickListener {
            toggleAsInterested()
        }

        // speakers must be non-null here. An empty list hides the speaker card, and the tap
        // handlers for the speaker and ask rows are not attached.
        if (activityDetail!!.speakers!!.size != 0) {
            ivSpeaker = findViewById<ImageView>(R.id.iv_speaker)
            tvSpeaker = findViewById<TextView>(R.id.tv_speaker)
            setSpeakerImage(activityDetail!!.speakers!!, ivSpeaker!!, tvSpeaker)

            llSpeaker = findViewById(R.id.ll_speaker) as LinearLayout
            llSpeaker!!.setOnClickListener {
                tryOpenSpeakerDetailPopup()
            }

            llAsk = findViewById(R.id.ll_ask) as LinearLayout
            llAsk!!.setOnClickListener {
                // With a single speaker the question popup opens at once. Otherwise a picker is
                // shown, and the tag of the tapped item is the index into speakers.
                if (activityDetail!!.speakers!!.size == 1) {
                    openAskSpeakerPopup(activityDetail!!.speakers!![0])
                } else {
                    val speakerDialog = Dialog(this)
                    CustomAlert().showMultipleSpeakersPopup(activityDetail!!.speakers as ArrayList<SpeakerModel>, applicationContext, speakerDialog, View.OnClickListener {
                        speakerDialog.dismiss()
                        val position = it.tag as Int
                        openAskSpeakerPopup(activityDetail!!.speakers!![position])
                    })
                }
            }
        } else {
            // INVISIBLE keeps the card's space in the layout, where GONE would remove it.
            cvSpeaker!!.visibility = View.INVISIBLE
        }
    }

    /**
     * Every change opens the popup, including changes made in code. That is why the code elsewhere
     * removes this listener before setting the rating itself.
     */
    override fun onRatingChanged(ratingBar: RatingBar?, rating: Float, fromUser: Boolean) {
        openRateActivityPopup(rating)
    }

    /**
     * The built-in title is turned off because setAppbarTitle writes into the custom text view
     * cab_tv_title.
     */
    fun setupAppbar() {
        appbar = findViewById(R.id.appbar) as Toolbar
        appbar?.setBackgroundColor(AppConfigurator.getMainColor(this))
        setSupportActionBar(appbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
    }

    fun setAppbarTitle(title: String) {
        val cab_tv_title = findViewById<TextView>(R.id.cab_tv_title)
        var realTitle = title
        // Titles longer than 65 characters keep their first 65 plus "...". For example, an
        // 80-character name is shown as 68 characters.
        if (title.length > 65) realTitle = realTitle.substring(0, 65) + "..."
        cab_tv_title.text = realTitle
        cab_tv_title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16F)
        cab_tv_title.textAlignment = View.TEXT_ALIGNMENT_TEXT_START
        // 10dp of right padding, converted to pixels
        cab_tv_title.setPadding(0, 0, (10 * resources.displayMetrics.density + 0.5F).toInt(), 0)
    }

    /**
     * The toolbar's up arrow goes through onBackPressed, so the rated flag is returned there too.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * The flag and icon change before the request is sent. The count text is not changed here; it
     * is refreshed only when updateInterested gets the server's list.
     */
    fun toggleAsInterested() {
        // A placeholder entry keeps the local interested count in step with the check-in state
        if (activityDetail!!.user_check_in != null && activityDetail!!.user_check_in!!) {
            activityDetail!!.user_check_in = false
            (activityDetail!!.interested!! as MutableList<Any>).remove("")
            ivInterested!!.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.no_interested))
        } else {
            activityDetail!!.user_check_in = true
            (activityDetail!!.interested!! as MutableList<Any>).add("")
            ivInterested!!.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.interested))
        }

        // The new state is sent to the server, not the old one. When there is no error, the
        // session schedule is updated and the count is fetched again.
        val userCheckIn = activityDetail!!.user_check_in!!
        val activityId = activityDetail!!.id!!
        service.toggleAsInterested(userCheckIn, activityId, baseContext, object : ServicesHandler {
            override fun processFinish(result: String?, error: String?, success: Boolean?) {
                try {
                    if (error == null || error.isNullOrBlank()) {
                        DayActivitiesFragment.appSession.updateSchedule(this@DayActivityDetailActivity)
                        updateInterested()
                    }
                } catch (e: Exception) {
                    Log.e("FROM CRASLYTICS: ", "somn here is null")
                }
            }
        })
    }

    fun setInterestedNumber(quantity: Int) {
        // The plural string is used for 0 and for any number above 1, so only exactly 1 gets the
        // singular. For example, 0, 1 and 2 give "0 <plural>", "1 <singular>" and "2 <plural>".
        if (quantity == 0 || quantity > 1) {
            tvInterested!!.setText("$quantity ${getString(R.string.interested_plural)}")
        } else {
            tvInterested!!.setText("$quantity ${getString(R.string.interested_singular)}")
        }
    }

    fun updateInterested() {
        val activityId = activityDetail!!.id.toString()
        service.getInterested(activityId, baseContext, object : ServicesHandler {
            override fun processFinish(result: String, error: String?, success: Boolean?) {
                try {
                    // The count is the length of the JSON array returned. A parse failure is
                    // caught silently and leaves the text as it was.
                    val interestedArray = APIServices.JSONArrayFromString(result)
                    setInterestedNumber(interestedArray!!.length())
                } catch (e: Exception) {
                }
            }
        })
    }

    fun tryOpenSpeakerDetailPopup() {
        // Does nothing when the activity has no speakers. With one speaker its details open at
        // once; with more, the picker's item tag chooses which.
        if (activityDetail!!.speakers != null && !activityDetail!!.speakers!!.isEmpty()) {
            if (activityDetail!!.speakers!!.size == 1) {
                openSpeakerDetailPopup(0)
            } else {
                val speakerDialog = Dialog(this)
                CustomAlert().showMultipleSpeakersPopup(activityDetail!!.speakers as ArrayList<SpeakerModel>, applicationContext, speakerDialog, View.OnClickListener {
                    speakerDialog.dismiss()
                    val position = it.tag as Int
                    openSpeakerDetailPopup(position)
                })
            }
        }
    }

    /**
     * index must be in range; callers pass 0 or a tag from the speaker picker.
     */
    fun openSpeakerDetailPopup(index: Int) {
        val dialog = Dialog(this)
        CustomAlert().showSpeakerDetailPopup(activityDetail!!.speakers!![index], applicationContext, dialog)
    }

    /**
     * A blank question only shows a toast. Otherwise three calls run in a chain: user data, then
     * event info, then askSpeaker, each inside the previous one's callback.
     */
    fun openAskSpeakerPopup(speakerData: SpeakerModel) {
        val dialog = Dialog(this)
        val askListener = View.OnClickListener { _view ->
            val etQuestion = dialog.findViewById(R.id.et_question) as EditText
            val question = etQuestion.text.toString()
            val view = _view as Button
            val pbSending = dialog.findViewById(R.id.pb_send) as ProgressBar
            if (question.isNotBlank()) {
                DayActivitiesFragment.appSession.getUserData(this, false, object : ObjectServiceHandler {
                    override fun processFinish(result: Any?, error: String?, success: Boolean?) {
                        try {
                            if (error == null || error.isNullOrBlank()) {
                                val user = result as UserModel
                                val userId = user.user_id.toString()

                                DayActivitiesFragment.appSession.getEventInfo(this@DayActivityDetailActivity, false, object : ObjectServiceHandler {
                                    override fun processFinish(result: Any?, error: String?, success: Boolean?) {
                                        if (error == null || error.isNullOrBlank()) {
                                            val eventInfo = result as EventInfo
                                            val event = AppConfigurator.getEvent(this@DayActivityDetailActivity)
                                            // While the request runs, the button text is made
                                            // transparent and the progress bar is shown. Both are
                                            // put back when askSpeaker answers, whether or not it
                                            // failed.
                                            view.setTextColor(ContextCompat.getColor(this@DayActivityDetailActivity, android.R.color.transparent))
                                            pbSending.visibility = View.VISIBLE
                                            val speakerId = speakerData.id!!.toString()
                                            val activityId = activityDetail!!.id!!
                                            service.askSpeaker(question, userId, event, speakerId, activityId, baseContext, object : ServicesHandler {
                                                override fun processFinish(result: String?, error: String?, success: Boolean?) {
                                                    view.setTextColor(ContextCompat.getColor(this@DayActivityDetailActivity, R.color.white))
                                                    pbSending.visibility = View.GONE
                                                    if (error == null || error.isNullOrBlank()) {
                                                        // The dialog closes at once, and the success
                                                        // snackbar on the main layout appears 500 ms later.
                                                        // After an error the dialog stays open with the
                                                        // question still in it.
                                                        val handler = Handler()
                                                        handler.postDelayed({
                                                            Snackbar.make(clMainLayout!!, getString(R.string.success_question_sent), Snackbar.LENGTH_LONG).show()
                                                        }, 500)
                                                        dialog.dismiss()
                                                    }
                                                }
                                            })
                                        }
                                    }
                                })

                            }
                        } catch (e: Exception) {
                            Log.e("FROM CRASLYTICS: ", "somn here is null")
                        }
                    }
                })
            } else {
                Toast.makeText(this, getString(R.string.error_required_question), Toast.LENGTH_SHORT).show()
            }
        }
        CustomAlert().showAskSpeakerPopup(speakerData, applicationContext, dialog, askListener)
    }

    /**
     * newRating, the value the user just tapped, is passed to the popup as its starting rating.
     */
    fun openRateActivityPopup(newRating: Float) {
        val dialog = Dialog(this)

        // This listener restores the bar to the stored score, or 0 when there is none. The
        // listener is removed during the reset so that setting the rating does not reopen this
        // popup.
        val rateListener = View.OnClickListener {
            dialog.dismiss()
            rbMyScore!!.onRatingBarChangeListener = null
            if(activityDetail!!.user_score != null) {
                rbMyScore!!.rating = activityDetail!!.user_score!!.toFloat()
            } else {
                rbMyScore!!.rating = 0F
            }
            rbMyScore!!.onRatingBarChangeListener = this@DayActivityDetailActivity
        }

        val saveListener = View.OnClickListener { _view ->
            val rbRate = dialog.findViewById(R.id.rb_rate) as RatingBar
            val etComments = dialog.findViewById(R.id.et_rate_comments) as EditText
            val view = _view as Button
            val pbSending = dialog.findViewById(R.id.pb_send) as ProgressBar

            // The stars are read from the popup's own bar and cut to an integer, so 3.5 becomes 3
            // and 0.5 becomes 0.
            val newRating = rbRate.rating.toInt()
            val comments = etComments.text.toString()

            // Without stars nothing is sent and the popup stays open.
            if (newRating == 0) {
                Toast.makeText(this, getString(R.string.error_required_rating), Toast.LENGTH_SHORT).show()
                return@OnClickListener
            }

            // The same loading display as in the question popup: transparent button text and a
            // visible progress bar until the server answers.
            view.setTextColor(ContextCompat.getColor(this, android.R.color.transparent))
            pbSending.visibility = View.VISIBLE
            var activityId = activityDetail!!.id!!

            service.rateActivity(activityId, newRating, comments, baseContext, object : ServicesHandler {
                override fun processFinish(result: String?, error: String?, success: Boolean?) {
                    try {
                        view.setTextColor(ContextCompat.getColor(this@DayActivityDetailActivity, R.color.white))
                        pbSending.visibility = View.GONE

                        // On success the bar shows the saved score and is locked, with the
                        // listener removed first so the popup does not reopen. activityDetail
                        // takes the new score, the schedule is updated and isActivityRated is set.
                        // On error the dialog stays open.
                        if (error == null || error.isNullOrBlank()) {
                            dialog.dismiss()
                            isActivityRated = true
                            rbMyScore!!.onRatingBarChangeListener = null
                            rbMyScore!!.rating = newRating.toFloat()
                            rbMyScore!!.setIsIndicator(true)
                            activityDetail!!.user_score = newRating
                            DayActivitiesFragment.appSession.updateSchedule(this@DayActivityDetailActivity)
                            Snackbar.make(clMainLayout!!, getString(R.string.conference_rated), Snackbar.LENGTH_LONG).show()
                        }
                    } catch (e: Exception) {
                        Log.e("FROM CRASLYTICS: ", "somn here is null")
                    }
                }
            })
        }
        CustomAlert().showRateActivityPopup(newRating, applicationContext, dialog, rateListener, saveListener)
    }

    /**
     * Speaker photos are passed through NewCircleTransform. nameHolder must not be null in any
     * branch. Called from setActivityData, the list is never empty, so only the one-speaker and
     * many-speaker branches run there.
     */
    private fun setSpeakerImage(speakers: List<SpeakerModel>, photoHolder: ImageView, nameHolder: TextView?) {
        if (speakers.isEmpty()) {
            val defaultPic = R.drawable.ic_speakers
            Picasso.with(this).load(defaultPic).error(R.drawable.ic_speakers).transform(NewCircleTransform(this)).into(photoHolder)
            nameHolder!!.text = null
        } else if (speakers.size == 1) {
            val picUrl = speakers[0].image
            val fullName = speakers[0].name
            nameHolder!!.text = fullName
            val defaultPic = R.drawable.ic_speakers
            // A null or empty image address uses the default speaker icon instead of starting a
            // request.
            if (picUrl != null && picUrl != "") {
                Picasso.with(this).load(picUrl).error(R.drawable.ic_speakers).transform(NewCircleTransform(this)).into(photoHolder)
            } else {
                Picasso.with(this).load(defaultPic).error(R.drawable.ic_speakers).transform(NewCircleTransform(this)).into(photoHolder)
            }
        } else {
            // Two or more speakers show a shared icon and a "multiple speakers" label rather than
            // any single speaker's name.
            val defaultPic = R.drawable.ic_multiple_profile
            Picasso.with(this).load(defaultPic).error(R.drawable.ic_speakers).transform(NewCircleTransform(this)).into(photoHolder)
            nameHolder!!.text = getString(R.string.multiple_speakers)
        }
    }

    /**
     * Always finishes with RESULT_OK and the rated flag, instead of calling the superclass back
     * handling, so the caller can tell whether a rating was saved.
     */
    override fun onBackPressed() {
        val intent = Intent()
        intent.putExtra(constants.EXTRA_IS_ACTIVITY_RATED, isActivityRated)
        setResult(RESULT_OK, intent)
        finish()
    }
}
