/*
 * Lists chat conversations in li_visitor rows, each showing the other user's full name and a
 * circular profile image. Every row carries its chat's chat value in the view tag and shares one
 * click listener, chatAction. clear and addAll change the backing list in place and then redraw
 * all rows with notifyDataSetChanged. Binding has no exception handling, so bad data fails during
 * layout.
 */
package co.brarodex.copaprose.Adapters

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import co.brarodex.copaprose.Models.ChatModel
import co.brarodex.copaprose.R
import co.brarodex.copaprose.Services.Constants
import co.brarodex.copaprose.Utils.NewCircleTransform

import com.squareup.picasso.Picasso

class ChatListAdapter : RecyclerView.Adapter<ChatListAdapter.ViewHolder> {

    var constants: Constants = Constants.instance
    var chats: ArrayList<ChatModel>? = null
    var context: Context? = null
    var chatAction: View.OnClickListener? = null

    constructor(chats: ArrayList<ChatModel>, context: Context, chatAction: View.OnClickListener) : super() {
        this.chats = chats
        this.context = context
        this.chatAction = chatAction
    }

    constructor() : super()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(this.context).inflate(R.layout.li_visitor, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ChatListAdapter.ViewHolder, position: Int) {
        // A null user_chat or a missing ivReceiver throws from here, since nothing catches it.
        val chat = chats!![position]
        if (holder.tvName != null) {
            // Example: first_name "Ana" and last_name "Ruiz" give "Ana Ruiz"; a null part shows as
            // the text null through string concatenation.
            holder.tvName!!.text = chat.user_chat!!.first_name + " " + chat.user_chat!!.last_name
        }

        val image = chat.profile_image
        if (image != null && image != "") {
            Picasso.with(holder.itemView.context).load(image)
                    .transform(NewCircleTransform(context!!))
                    .error(R.drawable.profile_picture)
                    .into(holder.ivReceiver!!)
        } else {
            Picasso.with(holder.itemView.context).load(R.drawable.profile_picture)
                    .transform(NewCircleTransform(context!!))
                    .error(R.drawable.ic_profile_small)
                    .into(holder.ivReceiver!!)
        }


        // The click listener reads the chat from this tag, as it is shared by all rows.
        holder.itemView.tag = chat.chat
        holder.itemView.setOnClickListener(chatAction)
        // Set on every bind, so RecyclerView keeps this holder out of the reuse pool and new rows
        // inflate fresh layouts.
        holder.setIsRecyclable(false)
    }

    override fun getItemCount(): Int {
        return chats!!.size
    }

    fun clear() {
        // Both methods need the list-taking constructor, and they modify the same list object the
        // caller passed in.
        chats!!.clear()
        notifyDataSetChanged()
    }

    fun addAll(list: ArrayList<ChatModel>) {
        chats!!.addAll(list)
        notifyDataSetChanged()
    }

    class ViewHolder : RecyclerView.ViewHolder{
        var tvName: TextView? = null
        var ivReceiver: ImageView? = null


        constructor(itemView: View) : super(itemView) {
            try {
                this.tvName = itemView.findViewById<View>(R.id.tv_name) as TextView
                this.ivReceiver = itemView.findViewById<View>(R.id.iv_visitor) as ImageView
            }
            catch (e: Exception)
            {
                e.printStackTrace()
            }
        }
    }
}
