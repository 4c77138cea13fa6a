/*
 * A RecyclerView adapter that shows speaker rows and narrows them by a text query. The secondary
 * constructor keeps the full list and points the shown list at the same object. Rows are bound
 * from the shown list, and getFilter builds a new shown list on the filter's worker thread, then
 * swaps it in publishResults. clear and addAll change the full list and point the shown list back
 * at it, so any active query stops applying.
 */
package co.brarodex.copaprose.Adapters

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView

import co.brarodex.copaprose.AppConfigurator
import co.brarodex.copaprose.Models.SpeakerModel
import co.brarodex.copaprose.R
import co.brarodex.copaprose.Services.Constants
import co.brarodex.copaprose.Utils.NewCircleTransform

import com.squareup.picasso.Picasso

class SpeakerListAdapter() : RecyclerView.Adapter<SpeakerListAdapter.ViewHolder>(), Filterable {
    
    var constants: Constants = Constants.instance
    var speakers: ArrayList<SpeakerModel>? = null
    /**
     * The list that getItemCount and onBindViewHolder read; it is either the same object as
     * speakers or a list built by the filter.
     */
    var filteredSpeakers: ArrayList<SpeakerModel>? = null
    var context: Context? = null
    var speakerAction: View.OnClickListener? = null

    /**
     * The lists, context and listener are set only here; the no-argument constructor leaves them
     * null, and the !! reads elsewhere need them set.
     */
    constructor(speakers: ArrayList<SpeakerModel>, context: Context, speakerAction: View.OnClickListener) : this() {
        this.speakers = speakers
        this.filteredSpeakers = speakers
        this.context = context
        this.speakerAction = speakerAction
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(context)
                .inflate(R.layout.li_speaker, parent, false)
        return ViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {


        val model = filteredSpeakers!![position]
        holder.tvName?.text = "${model.name} ${model.last_name}"
        holder.tvName!!.setTextColor(AppConfigurator.getMainColor(context!!))
        // A non-empty degree replaces the text set above with a prefixed version, e.g. "Dr Ana
        // Ruiz".
        if(model.degree != null && model.degree != ""){
            holder.tvName?.text = "${model.degree} ${model.name} ${model.last_name}"
        }
        // Long texts are cut to 40 characters
        val speakerPosition = model.position
        if (speakerPosition != null) {
            // A 50-character position shows its first 40 characters plus "...", 43 in all, while
            // one of exactly 40 is shown unchanged.
            val shortPosition = if (speakerPosition.length > 40) speakerPosition.substring(0, 40) + "..." else speakerPosition
            holder.tvPosition?.text = shortPosition
        }
        val company = model.company
        if (company != null) {
            val shortCompany = if (company.length > 40) company.substring(0, 40) + "..." else company
            holder.tvCompany?.text = shortCompany
        }
        val image = model.image
            // A null or empty URL loads the bundled profile picture directly, and a URL that fails
            // to load falls back to that same picture.
            if (image != null && image != "") {
                Picasso.with(holder.itemView.context)
                        .load(image)
                        .error(R.drawable.profile_picture)
                        .transform(NewCircleTransform(context!!))
                        .into(holder.ivSpeaker!!)
            } else {
                Picasso.with(holder.itemView.context)
                        .load(R.drawable.profile_picture)
                        .transform(NewCircleTransform(context!!))
                        .error(R.drawable.ic_profile_small)
                        .into(holder.ivSpeaker!!)
            }

            // The shared click listener can read the speaker id from the clicked row's tag, since
            // one listener serves every row.
            holder.itemView.tag = model.id
            holder.itemView.setOnClickListener(speakerAction)

        // Marks the holder as not recyclable, so RecyclerView does not reuse it for other
        // positions.
        holder.setIsRecyclable(false)

    }

    override fun getItemCount(): Int {
        return filteredSpeakers!!.size
    }

    override fun getFilter(): Filter {

        return object : Filter() {
            override fun performFiltering(charSequence: CharSequence): Filter.FilterResults {

                val charString = charSequence.toString()
                // Runs on the filter's worker thread, so the result is only returned here.
                val result: ArrayList<SpeakerModel>?

                if (charString.length == 0) {
                    // An empty query shows the full list again.
                    result = speakers
                } else {
                    val filteredList = ArrayList<SpeakerModel>()
                    for (speaker in speakers!!) {
                        // Matching is a case-insensitive substring test. The fields are checked in
                        // order: name, last_name, company, position. A null field throws at its !!
                        // only if no earlier field matched. The exception is logged and that
                        // speaker is left out, e.g. a null company drops a speaker for "ceo" but
                        // not for a query matching the name.
                        try {
                            if (speaker.name!!.toLowerCase().contains(charString.toLowerCase())
                                    || speaker.last_name!!.toLowerCase().contains(charString.toLowerCase())
                                    || speaker.company!!.toLowerCase().contains(charString.toLowerCase())
                                    || speaker.position!!.toLowerCase().contains(charString.toLowerCase())) {

                                filteredList.add(speaker)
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
                // On the main thread: the list performFiltering returned is shown and redrawn.
                filteredSpeakers = filterResults.values as ArrayList<SpeakerModel>
                notifyDataSetChanged()
            }
        }
    }

    fun clear() {
        // This empties the list object passed to the constructor, so the caller's list is emptied
        // too.
        speakers!!.clear()
        filteredSpeakers = speakers
        notifyDataSetChanged()
    }

    fun addAll(list: ArrayList<SpeakerModel>) {
        speakers!!.addAll(list)
        // The new items are appended to the full list, and any active query is dropped.
        filteredSpeakers = speakers
        notifyDataSetChanged()
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvPosition: TextView? = null
        var tvName: TextView? = null
        var ivSpeaker: ImageView? = null
        var tvCompany: TextView? = null

        /**
         * If a lookup or cast fails, that field and the ones after it stay null, and the exception
         * is only printed.
         */
        init {
            try {
                tvPosition = itemView.findViewById<View>(R.id.tv_position) as TextView
                tvName = itemView.findViewById<View>(R.id.tv_name) as TextView
                ivSpeaker = itemView.findViewById<View>(R.id.iv_speaker) as ImageView
                tvCompany = itemView.findViewById<View>(R.id.tv_company) as TextView
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }
}
