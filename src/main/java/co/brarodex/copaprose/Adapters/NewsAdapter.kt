/*
 * Binds a list of news items to RecyclerView rows inflated from li_news, filling title,
 * description and an image loaded with Picasso. The adapter must be given its list, context and
 * listener before it is attached, because item count and binding dereference newsData with !!.
 * Each bound row's tag holds its position, and the shared click listener receives the row view, so
 * it can read that tag to find the clicked item.
 */
package co.brarodex.copaprose.Adapters

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import co.brarodex.copaprose.Models.NewsModel
import co.brarodex.copaprose.R
import co.brarodex.copaprose.Services.Constants

import com.squareup.picasso.Picasso

import java.util.ArrayList

class NewsAdapter() : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var constants: Constants = Constants.instance

    var newsData : ArrayList<NewsModel>? = null
    var context : Context? = null
    var onClickAction: View.OnClickListener? = null

    /**
     * The empty primary constructor leaves every field null; this one fills them for use.
     */
    constructor(newsData: ArrayList<NewsModel>, context: Context, onClickAction: View.OnClickListener) : this() {
        this.newsData = newsData
        this.context = context
        this.onClickAction = onClickAction
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView: View = LayoutInflater.from(context).inflate(R.layout.li_news, parent, false)
        return ViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        (holder as? ViewHolder)?.let { viewHolder ->

            val news = newsData!![position]

            // A null title or description throws here; the exception is printed, and the image and
            // click listener for that row are left unset.
            try {

                // Setup holder's referencing views
                viewHolder.itemView.tag = position

                viewHolder.tvTitle?.text = news.title!!

                viewHolder.tvDescription?.text = news.description!!

                // Load the news image, falling back to the default news icon
                if(news.image.isNullOrEmpty()) {
                    Picasso.with(context)
                            .load(R.drawable.ic_news)
                            .error(R.drawable.ic_news)
                            .into(viewHolder.ivIcon)
                } else {
                    Picasso.with(context)
                            .load(news.image!!)
                            .error(R.drawable.ic_news)
                            .into(viewHolder.ivIcon)
                }

                viewHolder.itemView.setOnClickListener(onClickAction)

            } catch (e : Exception) {
                e.printStackTrace()
            }

        }
    }

    override fun getItemCount(): Int {
        // Throws if newsData was never set.
        return newsData!!.size
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var tvTitle: TextView? = null
        var tvDescription: TextView?= null
        var ivIcon: ImageView? = null

        /**
         * Views are looked up once per holder; a missing view makes the cast throw, leaving that
         * field null so the bind's ?. calls skip it.
         */
        init {

            try {

                tvTitle = itemView.findViewById(R.id.tv_news_title) as TextView
                tvDescription = itemView.findViewById(R.id.tv_news_description) as TextView
                ivIcon = itemView.findViewById(R.id.iv_news_icon) as ImageView

            } catch (e : Exception) {
                e.printStackTrace()
            }
        }
    }

}
