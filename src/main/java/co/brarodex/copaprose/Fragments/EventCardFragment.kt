/*
 * Shows one event as a card, built from a string arguments Bundle that newInstance fills from a
 * CurrentEventsModel. onCreateView reads those arguments back to fill the text views, format the
 * date range, tint the button and load the image with Picasso. Tapping the button copies the event
 * id and several event settings into SharedPreferences, where each value uses its AppConfigurator
 * constant as both file name and key, and then starts InfoEventActivity. newInstance must be used
 * so the arguments exist before the view is created.
 */
package co.brarodex.copaprose.Fragments

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import co.brarodex.copaprose.Activities.InfoEventActivity
import co.brarodex.copaprose.AppConfigurator
import co.brarodex.copaprose.Models.CurrentEventsModel
import co.brarodex.copaprose.R

import com.squareup.picasso.Picasso

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * One card per event; all of its state lives in the arguments Bundle, so the card can be rebuilt
 * from it alone.
 */
class EventCardFragment : Fragment() {

    /**
     * Only calls through to the base class; the card does all of its setup in onCreateView.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

    }

    /**
     * Inflates the card without attaching it to the container, fills it from the arguments, wires
     * the button, and always returns the inflated view, even if filling it failed part way.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_multievent_card, container, false)

        // Any exception in this block is printed and swallowed. Every step after the failing one
        // is then skipped, so a bad date or colour leaves the button without its click listener
        // and the image unloaded.
        try {
            // arguments!! throws when the fragment was not made through newInstance, which the try
            // turns into an empty card. A missing key returns null, and a TextView shows that as
            // no text.
            val eventName = arguments!!.getString("event_name")
            val startDate = arguments!!.getString("start_date")
            val endDate = arguments!!.getString("end_date")
            val eventDescription = arguments!!.getString("event_description")
            val image = arguments!!.getString("image")
            val eventId = arguments!!.getString("id")

            var textViewName = view.findViewById<View>(R.id.text_name) as TextView
            textViewName.text = eventName

            val textViewDate = view.findViewById<TextView>(R.id.text_date)
            // Throws on a null or malformed date, which skips the colour, listener and image steps
            // below.
            textViewDate.text = getFormattedDateRange(startDate, endDate)

            val textViewIndexInfo = view.findViewById<TextView>(R.id.text_description)
            textViewIndexInfo.text = eventDescription

            val eventImageView =
                    view.findViewById<View>(R.id.eventImageView) as ImageView
            var button = view.findViewById<View>(R.id.button_more_info) as Button

            // Tints only for a non-null, non-empty value. Color.parseColor throws
            // IllegalArgumentException on an unknown format, which also lands in the outer catch
            // before the listener is set.
            if (arguments!!.getString("main_color_hex") != null) {
                if (arguments!!.getString("main_color_hex") != "") {
                    val hex = arguments!!.getString("main_color_hex")

                    button.setBackgroundColor(Color.parseColor(hex))
                }
            }

            // Store the selected event's settings, then open its details screen
            button.setOnClickListener {


                // Runs at click time, not inside the surrounding try, so context!! needs the
                // fragment still attached when the button is tapped.
                context!!.getSharedPreferences(AppConfigurator.key_event, Context.MODE_PRIVATE)
                        .edit()
                        .putString(AppConfigurator.key_event, eventId)
                        .apply()

                // Each setting below follows one pattern: a non-empty value is stored, and a null
                // or empty one stores "". The blank write replaces whatever an earlier selected
                // event left in that file.
                if (arguments!!.getString("main_color_hex") != null) {
                    if (arguments!!.getString("main_color_hex") != "") {
                        val hex = arguments!!.getString("main_color_hex")

                        // Repeats the tint done at creation time and then saves the same hex
                        // string for later screens.
                        button.setBackgroundColor(Color.parseColor(hex))

                        context!!.getSharedPreferences(AppConfigurator.key_color, Context.MODE_PRIVATE)
                                .edit()
                                .putString(AppConfigurator.key_color, hex)
                                .apply()
                    } else {
                        context!!.getSharedPreferences(AppConfigurator.key_color, Context.MODE_PRIVATE)
                                .edit()
                                .putString(AppConfigurator.key_color, "")
                                .apply()
                    }
                } else {
                    context!!.getSharedPreferences(AppConfigurator.key_color, Context.MODE_PRIVATE)
                            .edit()
                            .putString(AppConfigurator.key_color, "")
                            .apply()
                }

                // The secondary colour is only stored, never applied to this card.
                if (arguments!!.getString("secondary_color_hex") != null) {
                    if (arguments!!.getString("secondary_color_hex") != "") {
                        val hex = arguments!!.getString("secondary_color_hex")

                        context!!.getSharedPreferences(AppConfigurator.key_secondary, Context.MODE_PRIVATE)
                                .edit()
                                .putString(AppConfigurator.key_secondary, hex)
                                .apply()
                    } else {
                        context!!.getSharedPreferences(AppConfigurator.key_secondary, Context.MODE_PRIVATE)
                                .edit()
                                .putString(AppConfigurator.key_secondary, "")
                                .apply()
                    }
                } else {
                    context!!.getSharedPreferences(AppConfigurator.key_secondary, Context.MODE_PRIVATE)
                            .edit()
                            .putString(AppConfigurator.key_secondary, "")
                            .apply()
                }

                // Terms text is stored as given, with no trimming or parsing.
                if (arguments!!.getString("terms_and_conditions") != null) {
                    if (arguments!!.getString("terms_and_conditions") != "") {
                        val terms = arguments!!.getString("terms_and_conditions")

                        context!!.getSharedPreferences(AppConfigurator.key_terms, Context.MODE_PRIVATE)
                                .edit()
                                .putString(AppConfigurator.key_terms, terms)
                                .apply()
                    } else {
                        context!!.getSharedPreferences(AppConfigurator.key_terms, Context.MODE_PRIVATE)
                                .edit()
                                .putString(AppConfigurator.key_terms, "")
                                .apply()
                    }
                } else {
                    context!!.getSharedPreferences(AppConfigurator.key_terms, Context.MODE_PRIVATE)
                            .edit()
                            .putString(AppConfigurator.key_terms, "")
                            .apply()
                }



                // App icon value is copied as given, with no check of its content.
                if (arguments!!.getString("app_icon") != null) {
                    if (arguments!!.getString("app_icon") != "") {
                        val appIcon = arguments!!.getString("app_icon")

                        context!!.getSharedPreferences(AppConfigurator.key_app_icon, Context.MODE_PRIVATE)
                                .edit()
                                .putString(AppConfigurator.key_app_icon, appIcon)
                                .apply()
                    } else {
                        context!!.getSharedPreferences(AppConfigurator.key_app_icon, Context.MODE_PRIVATE)
                                .edit()
                                .putString(AppConfigurator.key_app_icon, "")
                                .apply()
                    }
                } else {
                    context!!.getSharedPreferences(AppConfigurator.key_app_icon, Context.MODE_PRIVATE)
                            .edit()
                            .putString(AppConfigurator.key_app_icon, "")
                            .apply()
                }
                // Reuses the same "image" argument that the card itself displays.
                if (arguments!!.getString("image") != null) {
                    if (arguments!!.getString("image") != "") {
                        val imageUrl = arguments!!.getString("image")

                        context!!.getSharedPreferences(AppConfigurator.key_image_event, Context.MODE_PRIVATE)
                                .edit()
                                .putString(AppConfigurator.key_image_event, imageUrl)
                                .apply()
                    } else {
                        context!!.getSharedPreferences(AppConfigurator.key_image_event, Context.MODE_PRIVATE)
                                .edit()
                                .putString(AppConfigurator.key_image_event, "")
                                .apply()
                    }
                } else {
                    context!!.getSharedPreferences(AppConfigurator.key_image_event, Context.MODE_PRIVATE)
                            .edit()
                            .putString(AppConfigurator.key_image_event, "")
                            .apply()
                }
                // Stored only when newInstance found a map image on the event; otherwise this key
                // is absent and "" is written.
                if (arguments!!.getString("map_image") != null) {
                    if (arguments!!.getString("map_image") != "") {
                        val mapImage = arguments!!.getString("map_image")

                        context!!.getSharedPreferences(AppConfigurator.key_map_image, Context.MODE_PRIVATE)
                                .edit()
                                .putString(AppConfigurator.key_map_image, mapImage)
                                .apply()
                    } else {
                        context!!.getSharedPreferences(AppConfigurator.key_map_image, Context.MODE_PRIVATE)
                                .edit()
                                .putString(AppConfigurator.key_map_image, "")
                                .apply()
                    }
                } else {
                    context!!.getSharedPreferences(AppConfigurator.key_map_image, Context.MODE_PRIVATE)
                            .edit()
                            .putString(AppConfigurator.key_map_image, "")
                            .apply()
                }
                // Same pattern for the home URL taken from the event settings.
                if (arguments!!.getString("home_url") != null) {
                    if (arguments!!.getString("home_url") != "") {
                        val homeUrl = arguments!!.getString("home_url")

                        context!!.getSharedPreferences(AppConfigurator.key_home_url, Context.MODE_PRIVATE)
                                .edit()
                                .putString(AppConfigurator.key_home_url, homeUrl)
                                .apply()
                    } else {
                        context!!.getSharedPreferences(AppConfigurator.key_home_url, Context.MODE_PRIVATE)
                                .edit()
                                .putString(AppConfigurator.key_home_url, "")
                                .apply()
                    }
                } else {
                    context!!.getSharedPreferences(AppConfigurator.key_home_url, Context.MODE_PRIVATE)
                            .edit()
                            .putString(AppConfigurator.key_home_url, "")
                            .apply()
                }

                // Launched after every apply(). apply() updates the in-memory preferences at once
                // and writes to disk later, so reads through SharedPreferences in the new screen
                // already see these values.
                val intent = Intent(context, InfoEventActivity::class.java)
                startActivity(intent)
            }



            // Loads only a non-empty value; with none, the ImageView keeps whatever the layout
            // gives it.
            if (image != null) {
                if (image != "") {
                    try {
                        // fit() waits until the ImageView has been measured, and centerInside()
                        // scales the whole image to fit inside it without cropping.
                        Picasso
                                .with(context)
                                .load(image)
                                .fit()
                                .centerInside()
                                .into(eventImageView)
                        // Turns off outline clipping, so the image is not cut to the view's
                        // background outline.
                        eventImageView.setClipToOutline(false)
                    } catch (e: Exception) {
                        // Picasso or clipping errors are only printed; the rest of the card stays
                        // as already filled.
                        System.out.print(e)
                    }
                }
            }

        } catch (e: Exception) {
            // Output goes to standard out with no newline, and the view is still returned below.
            System.out.print(e)
        }
        return view
    }


    /**
     * Holds the factory, which is the only shown way to supply the arguments the card needs.
     */
    companion object {


        /**
         * event.event and event.settings must both be non-null. Otherwise !! throws here, and that
         * exception reaches the caller, because this factory has no try.
         */
        fun newInstance(event: CurrentEventsModel): EventCardFragment {
            val eventCardFragment = EventCardFragment()
            // The 1 is only the initial capacity; the Bundle grows to hold all keys put below.
            val args = Bundle(1)
            args.putString("event_name", event.event!!.name)
            args.putString("start_date", event.event!!.start_date)
            args.putString("end_date", event.event!!.end_date)
            args.putString("event_description", event.event!!.description)
            args.putString("image", event.event!!.image)
            args.putString("id", event.event!!.event.toString())
            // Optional values are put only when non-null. onCreateView and the click handler treat
            // an absent key the same as an empty one.
            if (event.event!!.map_image != null) {
                args.putString("map_image", event.event!!.map_image.toString())
            }
            if (event.settings!!.home_url != null) {
                args.putString("home_url", event.settings!!.home_url.toString())
            }

            if (event.settings!!.main_color_hex != null) {
                // Spaces are stripped so Color.parseColor accepts the value, e.g. "# FF0000"
                // becomes "#FF0000". Other formatting is left unchanged.
                args.putString("main_color_hex", event.settings!!.main_color_hex.toString().replace(" ", ""))
            }
            if (event.settings!!.secondary_color_hex != null) {
                args.putString("secondary_color_hex", event.settings!!.secondary_color_hex.toString().replace(" ", ""))
            }
            if (event.event!!.terms_and_conditions != null) {
                args.putString("terms_and_conditions", event.event!!.terms_and_conditions)
            }
            if (event.event!!.app_icon != null) {
                args.putString("app_icon", event.event!!.app_icon)
            }
            // Set before the fragment is returned, so onCreateView can read it.
            eventCardFragment.arguments = args

            return eventCardFragment
        }
    }

    /**
     * Both inputs must match yyyy-MM-dd'T'HH:mm:ss'Z'. The 'Z' is a literal, so the parser is set to
     * UTC, the zone it names, and the days are those of the device's zone. A mismatch throws
     * ParseException, and a null input throws before parsing. Month and year come only from the
     * end date. A start day of 28 and an end day of 02 therefore give "28-02 <end month>, <end
     * year>". Month names follow the default locale.
     */
    private fun getFormattedDateRange(start_date: String, end_date: String): CharSequence? {
        val input = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault())
        input.timeZone = TimeZone.getTimeZone("UTC")
        val startDate = input.parse(start_date)
        // The day is formatted in the device zone. With a device at UTC-5, 2019-03-01T02:00:00Z is
        // 21:00 on Feb 28, so startDay is "28".
        val startDay = SimpleDateFormat("dd", Locale.getDefault()).format(startDate)

        // The same parser is reused, so the end date gets the same format and UTC rule as the
        // start date.
        val endDate = input.parse(end_date)
        val endDay = SimpleDateFormat("dd", Locale.getDefault()).format(endDate)
        val month = SimpleDateFormat("MMMM", Locale.getDefault()).format(endDate)
        val year = SimpleDateFormat("yyyy", Locale.getDefault()).format(endDate)

        // Example on a UTC device with an English locale: start 2019-06-14T10:00:00Z and end
        // 2019-06-16T18:00:00Z give "14-16 June, 2019".
        return startDay + "-" + endDay + " " + month + ", " + year
    }
}
