/*
 * Shows speakers in RecyclerView rows, each with a display name and a circular profile image
 * loaded through Picasso. The secondary constructor sets the lists, the context and the click
 * listener, which getItemCount and onBindViewHolder dereference with !!. onBindViewHolder reads
 * only filteredSpeakers, builds the name text, picks a remote or local image, and tags the row
 * with its position for the shared click listener.
 */
package co.brarodex.copaprose.Adapters

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import co.brarodex.copaprose.Models.SpeakerModel
import co.brarodex.copaprose.R
import co.brarodex.copaprose.Services.Constants
import co.brarodex.copaprose.Utils.NewCircleTransform

import com.squareup.picasso.Picasso

class MultipleSpeakersAdapter() : RecyclerView.Adapter<MultipleSpeakersAdapter.ViewHolder>() {

    var constants = Constants.instance
    var speakers: ArrayList<SpeakerModel>? = null
    var filteredSpeakers: ArrayList<SpeakerModel>? = null
    var context: Context? = null
    var speakerAction: View.OnClickListener? = null

    constructor(speakers: ArrayList<SpeakerModel>, context: Context, speakerAction: View.OnClickListener) : this() {
        this.speakers = speakers
        this.filteredSpeakers = speakers
        this.context = context
        this.speakerAction = speakerAction
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        var view = LayoutInflater.from(context).inflate(R.layout.li_multiple_speaker, parent, false)
        view.setOnClickListener(speakerAction)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        var speaker = filteredSpeakers!![position]

        if (holder.tvName != null)
            holder.tvName!!.text = speaker.name +" "+speaker.last_name

        // A non-empty degree replaces the plain name with a prefixed one. For example, degree
        // "PhD", name "A" and last_name "B" give "PhD A B" instead of "A B".
        if (speaker.degree != null && speaker.degree != "") {
            if (holder.tvName != null)
                holder.tvName!!.text = speaker.degree +" "+speaker.name+" "+speaker.last_name
        }
        // With no image URL, the local placeholder drawable is loaded. Otherwise the URL is
        // loaded, and the same drawable is shown if loading fails. Both paths crop the image to a
        // circle.
        if (speaker.image == null || speaker.image == ""){
            Picasso.with(holder.itemView.context)
                    .load(R.drawable.ic_profile_small)
                    .transform(NewCircleTransform(context!!))
                    .error(R.drawable.ic_profile_small)
                    .into(holder.ivSpeaker!!)
        }
        else {
            Picasso.with(holder.itemView.context)
                    .load(speaker.image)
                    .error(R.drawable.ic_profile_small)
                    .transform(NewCircleTransform(holder.itemView.context))
                    .into(holder.ivSpeaker!!)
        }
        holder.itemView.tag = position
        holder.itemView.setOnClickListener(speakerAction)

        // Keeps RecyclerView from reusing this holder for other positions.
        holder.setIsRecyclable(false)
    }

    override fun getItemCount(): Int {
        return filteredSpeakers!!.size
    }

    class ViewHolder : RecyclerView.ViewHolder {
        constructor(itemView: View) : super(itemView) {
            try {
                tvName = itemView.findViewById(R.id.tv_name) as TextView
                // If the tv_name lookup throws, this line is skipped and ivSpeaker stays null, so
                // the !! in onBindViewHolder would throw.
                ivSpeaker = itemView.findViewById(R.id.iv_speaker) as ImageView
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        var tvName: TextView? = null
        var ivSpeaker: ImageView? = null
    }
}
