/*
 * RecyclerView adapter that shows a list of CommentModel entries, one li_comment row each, with a
 * round author picture, the author's full name and the comment text. The secondary constructor
 * supplies the list and context; the no-arg constructor leaves both null, so counting or binding
 * needs them set first. ViewHolder looks up the row's views once, and onBindViewHolder fills them
 * per position.
 */
package co.brarodex.copaprose.Adapters

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import co.brarodex.copaprose.Models.CommentModel
import co.brarodex.copaprose.R
import co.brarodex.copaprose.Services.Constants
import co.brarodex.copaprose.Utils.NewCircleTransform

import com.squareup.picasso.Picasso

class CommentsAdapter() : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var comments: ArrayList<CommentModel>? = null
    var context: Context? = null
    var constants: Constants = Constants.instance

    constructor(comments: ArrayList<CommentModel>, context: Context) : this() {
        this.comments = comments
        this.context = context
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.li_comment, parent, false)

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ViewHolder) {

            val model = comments!![position]
            try {
                // A null or empty image URL loads the bundled ic_profile_small; a URL that fails
                // to load also ends on that drawable through error().
                if ((model.profile_image ?: "").isNullOrEmpty()) {
                    Picasso.with(this.context).load(R.drawable.ic_profile_small)
                            .transform(NewCircleTransform(context!!)).into(holder.ivAuthor)
                } else {
                    Picasso.with(this.context).load(model.profile_image).error(R.drawable.ic_profile_small)
                            .transform(NewCircleTransform(context!!)).into(holder.ivAuthor)
                }
                // First and last name joined with a space, e.g. "Ana" and "Ruiz" give "Ana Ruiz".
                // Any exception in this block is only printed, so fields not yet set keep the
                // recycled holder's earlier values.
                holder.tvAuthor!!.text = model.user!!.first_name + " " + model.user!!.last_name
                if (holder.tvContent != null) {
                    holder.tvContent!!.text = model.text!!
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }



        }
    }

    override fun getItemCount(): Int {
        return comments!!.size
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var ivAuthor: ImageView? = null
        var tvAuthor: TextView? = null
        var tvContent: TextView? = null

        init {
            try {
                // A missing view fails its cast, and the exception is printed; that field and the
                // ones after it stay null.
                ivAuthor = itemView.findViewById(R.id.iv_author) as ImageView
                tvAuthor = itemView.findViewById(R.id.tv_author) as TextView
                tvContent = itemView.findViewById(R.id.tv_content) as TextView
            } catch (e: Exception) {
                e.printStackTrace()
            }


        }
    }

}
