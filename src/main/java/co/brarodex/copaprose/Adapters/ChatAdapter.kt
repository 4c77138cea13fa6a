/*
 * Renders a chat conversation, inflating a sender layout for messages whose sender id equals
 * userId and a receiver layout for all others. Both layouts share one ViewHolder holding the
 * message text, author image and loading spinner. When binding, own messages show profileImage and
 * a spinner while their loading flag is set, and other messages show chatUserImage. Images load
 * through Picasso with NewCircleTransform, falling back to bundled drawables when the URL is empty
 * or loading fails.
 */
package co.brarodex.copaprose.Adapters

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import co.brarodex.copaprose.Models.MessageModel
import co.brarodex.copaprose.R
import co.brarodex.copaprose.Services.Constants
import co.brarodex.copaprose.Utils.NewCircleTransform

import com.squareup.picasso.Picasso

class ChatAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder> {

    var constants: Constants = Constants.instance
    /**
     * These ids only need to differ; getItemViewType returns them and onCreateViewHolder maps them
     * back to layouts.
     */
    private val VIEW_TYPE_SENDER = 1
    private val VIEW_TYPE_RECEIVER = 2
    var messages: ArrayList<MessageModel>? = null
    var userId: Int? = null
    var chatUserImage: String? = null
    var profileImage: String? = null
    var context: Context? = null

    constructor(messages: ArrayList<MessageModel>?, userId: Int?, profileImage: String?,
                chatUserImage: String?, context: Context): super()
    {
        this.messages = messages
        this.userId = userId
        this.chatUserImage = chatUserImage
        this.profileImage = profileImage
        this.context = context
    }

    constructor() : super()

    override fun getItemViewType(position: Int): Int {
        // A message with a null sender throws here, outside any catch, so every message needs a
        // sender.
        val sender = (messages!![position]).sender
        if (sender!!.id == userId) {
            return VIEW_TYPE_SENDER
        }
        return VIEW_TYPE_RECEIVER
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v: View
        // The view type decides the layout only; the same ViewHolder class looks up identical ids
        // in both.
        if (viewType == VIEW_TYPE_SENDER) {
            v = LayoutInflater.from(context).inflate(R.layout.li_chat_sender, parent, false)
            return ViewHolder(v)
        } else {
            v = LayoutInflater.from(context).inflate(R.layout.li_chat_reciever, parent, false)
            return ViewHolder(v)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ViewHolder) {
            val item = messages!![position]
            try {
                holder.tvMessage!!.text = item.text
                var image = if (userId == item.sender!!.id) {
                    // The spinner is hidden first and shown only when loading is true, so a
                    // recycled holder does not keep a spinner from a previous message; a null
                    // loading flag throws after hiding it.
                    holder.pbLoading!!.visibility = View.GONE
                    if (item.loading!!) {
                        holder.pbLoading!!.visibility = View.VISIBLE
                    }
                    profileImage
                }
                else {
                    chatUserImage
                }
                // Example: a null or empty URL skips the network load and shows profile_picture,
                // with ic_profile_small only if that resource fails.
                if (image != null && image != "") {
                    Picasso.with(holder.itemView.context).load(image)
                            .transform(NewCircleTransform(context!!))
                            .error(R.drawable.profile_picture)
                            .into(holder.ivAuthor!!)
                } else {
                    Picasso.with(holder.itemView.context).load(R.drawable.profile_picture)
                            .transform(NewCircleTransform(context!!))
                            .error(R.drawable.ic_profile_small)
                            .into(holder.ivAuthor!!)
                }
            }
            catch (e: Exception)
            {
                // Failures are printed and leave whatever the holder showed before for the steps
                // not yet reached.
                e.printStackTrace()
            }
        }
    }

    override fun getItemCount(): Int {
        return messages!!.size
    }

    class ViewHolder : RecyclerView.ViewHolder{
        var tvMessage: TextView? = null
        var ivAuthor: ImageView? = null
        var pbLoading: ProgressBar? = null


        constructor(itemView: View) : super(itemView) {
            try {
                this.tvMessage = itemView.findViewById<View>(R.id.tv_content) as TextView
                this.ivAuthor = itemView.findViewById<View>(R.id.iv_author) as ImageView
                // Unlike the two lookups above, this one has no cast, so a layout without
                // pb_loading leaves the field null instead of throwing.
                this.pbLoading = itemView.findViewById<ProgressBar>(R.id.pb_loading)
            }
            catch (e: Exception)
            {
                e.printStackTrace()
            }
        }
    }
}
