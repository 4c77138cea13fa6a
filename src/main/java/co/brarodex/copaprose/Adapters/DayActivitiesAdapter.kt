/*
 * Shows a day's program in a RecyclerView, choosing one of three row layouts per activity
 * (conference, break or highlighted) and binding its start time, name, hall, score, speakers and,
 * in search, the day. Two lists are kept: activities is the full set and filteredActivities is
 * what the rows show. The filter replaces filteredActivities and redraws, while clear and addAll
 * change the full list and point the shown list back at it. onBindViewHolder formats the UTC
 * start_date through getActivityTime and getActivityDay, and conference rows open the detail
 * screen for a result.
 */
package co.brarodex.copaprose.Adapters

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView

import co.brarodex.copaprose.Activities.ActivitySearchActivity
import co.brarodex.copaprose.Activities.DayActivityDetailActivity
import co.brarodex.copaprose.Activities.MainActivity
import co.brarodex.copaprose.AppConfigurator
import co.brarodex.copaprose.Models.ActivityModel
import co.brarodex.copaprose.Models.SpeakerModel
import co.brarodex.copaprose.R
import co.brarodex.copaprose.Services.Constants
import co.brarodex.copaprose.Utils.NewCircleTransform

import com.squareup.picasso.Picasso

import java.io.Serializable
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * The no-argument primary constructor leaves the lists and context null, and getItemCount and
 * binding dereference them with !!, so the adapter has to be built through the secondary
 * constructor.
 */
class DayActivitiesAdapter() : RecyclerView.Adapter<DayActivitiesAdapter.ViewHolder>(), Filterable {

    var constants = Constants.instance
    var activities: ArrayList<ActivityModel>? = null
    /**
     * Starts as the same instance as activities, so changes made to activities in place show up
     * here until a filter assigns a different list.
     */
    var filteredActivities: ArrayList<ActivityModel>? = null
    var context: Context? = null
    var section: String? = null

    /**
     * Adapter-local view type codes returned by getItemViewType and matched in onCreateViewHolder;
     * they are separate from constants.TYPE_CONFERENCE, which is the model's type value.
     */
    var TYPE_CONFERENCE = 0
    var TYPE_BREAK = 1
    var TYPE_HIGHLIGHTED = 2

    constructor(activities: ArrayList<ActivityModel>, context: Context, section: String) : this() {

        this.activities = activities
        this.filteredActivities = activities
        this.context = context
        this.section = section

    }

    /**
     * Highlighting wins over type, so a highlighted conference gets the highlighted layout. Every
     * non-conference type, not only breaks, gets TYPE_BREAK, and a null highlighted counts as not
     * highlighted.
     */
    override fun getItemViewType(position: Int): Int {
        if (filteredActivities!![position].highlighted == true) {
            return TYPE_HIGHLIGHTED
        }

        return if (filteredActivities!![position].type == constants.TYPE_CONFERENCE) {
            TYPE_CONFERENCE
        } else TYPE_BREAK
    }


    /**
     * Any code other than 0 or 1 falls through to the highlighted layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DayActivitiesAdapter.ViewHolder {
        return if (viewType == TYPE_CONFERENCE) {
            //inflate your layout and pass it to view holder
            val v = LayoutInflater.from(context).inflate(R.layout.li_activity, parent, false)
            DayActivitiesAdapter.ViewHolder(v)
        } else if (viewType == TYPE_BREAK) {
            val v = LayoutInflater.from(context).inflate(R.layout.li_break, parent, false)
            DayActivitiesAdapter.ViewHolder(v)
        } else {
            val v = LayoutInflater.from(context).inflate(R.layout.li_activity_highligthed, parent, false)
            DayActivitiesAdapter.ViewHolder(v)
        }


    }

    override fun onBindViewHolder(holder: DayActivitiesAdapter.ViewHolder, position: Int) {
        val activity = filteredActivities!![position]


        // Parses start_date before the try block below, so a parse failure here is not caught by
        // it.
        val time = getActivityTime(activity)

        //Check if the current activity is happening now
        if (activity.isCurrent!! && activity.highlighted == false) {
            holder.llTime!!.setBackgroundColor(AppConfigurator.getMainColor(context!!))
            if (holder.tvActivityTime != null)
                holder.tvActivityTime!!.setTextColor(ContextCompat.getColor(context!!, R.color.white))
            if (holder.tvTimeMarker != null)
                holder.tvTimeMarker!!.setTextColor(ContextCompat.getColor(context!!, R.color.white))
        } else if (activity.highlighted != null && activity.highlighted == true) {

            if (holder.tvActivityTime != null)
                holder.tvActivityTime!!.setTextColor(ContextCompat.getColor(context!!, R.color.white))

            if (holder.tvTimeMarker != null)
                holder.tvTimeMarker!!.setTextColor(ContextCompat.getColor(context!!, R.color.white))
        } else {
            // Resets what a previous bind may have left on a recycled holder: no background, and
            // time texts back in the main color.
            holder.llTime!!.setBackgroundResource(0)
            holder.tvActivityTime!!.setTextColor(AppConfigurator.getMainColor(context))
            holder.tvTimeMarker!!.setTextColor(AppConfigurator.getMainColor(context))
        }

        // Runs after the branches above, so a custom color overrides the "current" background. The
        // value goes to Color.parseColor, which takes forms such as "#RRGGBB".
        if (activity.activity_color != null && !activity.activity_color!!.equals("") && activity.highlighted == false) {
            holder.llTime!!.setBackgroundColor(Color.parseColor(activity.activity_color!!))
            if (holder.tvActivityTime != null)
                holder.tvActivityTime!!.setTextColor(ContextCompat.getColor(context!!, R.color.white))

            if (holder.tvTimeMarker != null)
                holder.tvTimeMarker!!.setTextColor(ContextCompat.getColor(context!!, R.color.white))
        }

        // An exception from here on stops binding the remaining views of this row and is only
        // printed.
        try {
            // Only highlighted rows load the image, into iv_highlight, with a highlighted fallback
            // drawable if loading fails.
            if (activity.image != null) {
                if (activity.highlighted == true) {
                    Picasso.with(context)
                        .load(activity.image)
                        .error(R.drawable.app_activity_default_highlighted)
                        .into(holder.iv_highlight!!)
                }

            }

            if (holder.tvActivityTime != null) {
                // Keeps only the part before "_". For example, "14:30_PM" shows "14:30", and the
                // marker text is cleared, so the 24-hour time is shown without AM/PM.
                holder.tvActivityTime!!.text = time.split("_")[0]
            }

            if (holder.tvTimeMarker != null) {
                holder.tvTimeMarker!!.text = ""
            }


            var activityName = activity.name!!

            // A 100-character name becomes its first 80 characters plus "...", 83 in all.
            if (activityName.length > 80) {
                activityName = activityName.substring(0, 80) + "..."
            }

            if (holder.tvActivityName != null) {
                holder.tvActivityName!!.text = activityName
            }

            // Only conference rows get hall, score, a click listener and speakers.
            if (activity.type == constants.TYPE_CONFERENCE) {
                if (holder.tvHall != null) {
                    holder.tvHall!!.text = activity.hall
                }

                if (holder.rbScore != null) {
                    holder.rbScore!!.rating = activity.total_score!!.toFloat()
                }

                holder.itemView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        val activityDetailIntent = Intent(v.context, DayActivityDetailActivity::class.java)
                        activityDetailIntent.putExtra(constants.EXTRA_ACTIVITY_ID, activity.id as Serializable?)

                        try {
                            // The cast picks the host: MainActivity, otherwise
                            // ActivitySearchActivity, so the result with FROM_ACTIVITY_RATED
                            // returns to that screen. Any other host makes the cast throw, which
                            // is caught, and the click does nothing.
                            if (context as Activity is MainActivity)
                                (context as MainActivity).startActivityForResult(activityDetailIntent, constants.FROM_ACTIVITY_RATED)
                            else
                                (context as ActivitySearchActivity).startActivityForResult(activityDetailIntent, constants.FROM_ACTIVITY_RATED)
                        } catch (e: Exception) {
                        }

                    }
                })

                // Conference rows need a non-null speakers list and an ivSpeaker view here.
                setSpeakerImage(activity.speakers!!, holder.ivSpeaker!!, holder.tvSpeaker)
            } else {
                // A recycled highlighted holder may still hold a conference's listener.
                holder.itemView.setOnClickListener(null)
            }
            // The day label only appears in the search section. In other sections it is hidden.
            if (section == constants.SECCION_SEARCH) {
                if (holder.tvActivityDay != null) {
                    holder.tvActivityDay!!.text = getActivityDay(activity)
                }
            } else {
                holder.tvActivityDay!!.visibility = View.GONE
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * image is Any? because it holds either a URL String or a drawable resource Int. No speakers
     * hides the photo and leaves the name null. One speaker uses its name and image, or the small
     * profile drawable if the image is null or empty. Several use the multiple-speakers icon and
     * string.
     */
    private fun setSpeakerImage(speakers: List<SpeakerModel>, photoHolder: ImageView?, nameHolder: TextView?) {
        var image: Any?
        var name: String? = null

        if (speakers.isEmpty()) {
            image = R.drawable.ic_profile
            photoHolder!!.visibility = View.GONE
        } else {
            if (speakers.size == 1) {
                name = speakers[0].name
                image = speakers[0].image

                if (image == null || image == "") {
                    image = R.drawable.ic_profile_small
                }

            } else {
                image = R.drawable.ic_multiple_profile
                name = context!!.getString(R.string.multiple_speakers)
            }

            // The String and Int branches look alike but make Picasso use different load
            // overloads, chosen by the smart cast.
            if (image is String) {
                photoHolder!!.visibility = View.VISIBLE
                Picasso.with(context).load(image).error(R.drawable.ic_profile_small).transform(NewCircleTransform(context!!)).into(photoHolder)
            }

            if (image is Int) {
                photoHolder!!.visibility = View.VISIBLE
                Picasso.with(context).load(image).error(R.drawable.ic_profile_small).transform(NewCircleTransform(context!!)).into(photoHolder)
            }
        }

        // With no speakers, name is null, which clears any text left from a recycled row.
        nameHolder!!.text = name
    }


    /**
     * The fields are nullable because the three layouts do not all contain every view.
     * findViewById gives null for a missing id and the cast then throws. The catch stops at the
     * first missing view, so it and every later field stay null, which the binding code checks
     * for.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var llTime: LinearLayout? = null
        var tvActivityTime: TextView? = null
        var tvTimeMarker: TextView? = null
        var tvActivityName: TextView? = null
        var tvHall: TextView? = null
        var tvSpeaker: TextView? = null
        var ivSpeaker: ImageView? = null
        var rbScore: RatingBar? = null
        var tvActivityDay: TextView? = null
        var iv_highlight: ImageView? = null

        init {
            try {
                llTime = itemView.findViewById(R.id.ll_time) as LinearLayout
                tvActivityTime = itemView.findViewById(R.id.tv_activity_time) as TextView
                tvTimeMarker = itemView.findViewById(R.id.tv_time_marker) as TextView
                tvActivityName = itemView.findViewById(R.id.tv_activity_name) as TextView
                tvHall = itemView.findViewById(R.id.tv_hall) as TextView
                tvSpeaker = itemView.findViewById(R.id.tv_speaker) as TextView
                ivSpeaker = itemView.findViewById(R.id.iv_speaker) as ImageView
                rbScore = itemView.findViewById(R.id.rb_score) as RatingBar
                tvActivityDay = itemView.findViewById(R.id.tv_day) as TextView
                iv_highlight = itemView.findViewById(R.id.iv_activity_highlight) as ImageView


            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }


    @Throws(ParseException::class)
    private fun getActivityDay(activity: ActivityModel): String {
        // The timestamp is in UTC (the trailing 'Z') and the day is shown in the device's time
        // zone. The result is, for example, "Mon 05" in the default locale.
        val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault())
        formatter.timeZone = TimeZone.getTimeZone("UTC")
        val date = formatter.parse(activity.start_date)

        val dayName = SimpleDateFormat("EEE", Locale.getDefault()).format(date)
        val day = SimpleDateFormat("dd", Locale.getDefault()).format(date)

        return "$dayName $day"
    }

    // Returns the start time and the AM/PM marker joined by "_"
    private fun getActivityTime(activity: ActivityModel): String {
        // Parses the timestamp as UTC, then formats it in the device's time zone. For example,
        // "2019-05-06T19:30:00Z" on a UTC-5 device gives "14:30" and "PM".
        val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault())
        formatter.timeZone = TimeZone.getTimeZone("UTC")
        val date = formatter.parse(activity.start_date)

        val time = SimpleDateFormat("HH:mm", Locale.getDefault()).format(date)
        var meridiem = SimpleDateFormat("a", Locale.getDefault()).format(date)

        // Strips dots and spaces from the marker, so a locale's "p. m." becomes "pm".
        meridiem = meridiem.replace(".", "").replace(" ", "")

        return "${time}_$meridiem"
    }

    /**
     * Counts the shown list, so the row count follows the current filter.
     */
    override fun getItemCount(): Int {
        return filteredActivities!!.size
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(charSequence: CharSequence): Filter.FilterResults {
                var charString = charSequence.toString()
                // Runs on the filter's worker thread: the result is only returned, and
                // publishResults shows it on the main thread.
                val result: ArrayList<ActivityModel>?
                if (charString.isEmpty()) {
                    result = activities
                } else {
                    val filteredList = ArrayList<ActivityModel>()
                    for (row in activities!!) {

                        try {
                            // match on the activity name or the first speaker's name
                            if (row.name!!.toLowerCase().contains(charString.toLowerCase()) || row.speakers!![0].name!!.toLowerCase().contains(charString.toLowerCase())) {
                                filteredList.add(row)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                    }

                    result = filteredList
                }

                val filterResults = Filter.FilterResults()
                filterResults.values = result
                return filterResults
            }

            override fun publishResults(charSequence: CharSequence, filterResults: Filter.FilterResults) {
                // Replaces the shown list with the filter's result and redraws every row.
                filteredActivities = filterResults.values as ArrayList<ActivityModel>
                notifyDataSetChanged()
            }
        }
    }

    fun clear() {
        // Clears the full list in place, which also empties the list passed to the constructor
        // since it is the same instance. Pointing filteredActivities back at it drops any active
        // filter.
        activities!!.clear()
        filteredActivities = activities
        notifyDataSetChanged()
    }

    fun addAll(list: ArrayList<ActivityModel>) {
        // Appends to the full list and, as in clear, drops any active filter so all activities are
        // shown.
        activities!!.addAll(list)
        filteredActivities = activities
        notifyDataSetChanged()
    }


}
