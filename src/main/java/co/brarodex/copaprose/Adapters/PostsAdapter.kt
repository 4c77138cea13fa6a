/*
 * Feeds a RecyclerView from a list of social posts in which a null entry is shown as a loading
 * row, a post without post_image uses the text layout and any other post uses the image layout.
 * The adapter keeps the full list in posts and shows filteredPosts. The list constructor, clear,
 * addAll and updateList all make filteredPosts the same object as posts, and only a non-empty
 * filter query swaps in a separate list. Binding fills each post row. The buttons get the row
 * position and the picture gets its URL as view tags, so the caller's shared click listeners can
 * tell which row or image was tapped.
 */
package co.brarodex.copaprose.Adapters

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import co.brarodex.copaprose.AppConfigurator
import co.brarodex.copaprose.Models.SocialPostModel
import co.brarodex.copaprose.R
import co.brarodex.copaprose.Services.Constants
import co.brarodex.copaprose.Utils.NewCircleTransform

import com.squareup.picasso.Picasso

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

class PostsAdapter() : RecyclerView.Adapter<RecyclerView.ViewHolder>(), Filterable {

    /**
     * These values only need to differ from each other: getItemViewType returns them and
     * onCreateViewHolder branches on them to pick a layout.
     */
    private val VIEW_TYPE_POST_TEXT = 1
    private val VIEW_TYPE_POST_IMAGE = 2
    private val VIEW_TYPE_LOADING = 3
    var posts: ArrayList<SocialPostModel?>? = null
    /**
     * This is the list the adapter counts and binds, so positions passed to RecyclerView and
     * stored in button tags index into it rather than into posts.
     */
    var filteredPosts: ArrayList<SocialPostModel?>? = null
    var context: Context? = null
    var commentAction: View.OnClickListener? = null
    var likeAction: View.OnClickListener? = null
    var shareAction: View.OnClickListener? = null
    var imageAction: View.OnClickListener? = null
    var constants: Constants = Constants.instance

    /**
     * Both lists start as the same object, so until a filter query runs, changes made to posts
     * show up directly in what is displayed.
     */
    constructor(posts: ArrayList<SocialPostModel?>, context: Context, commentAction: View.OnClickListener, likeAction: View.OnClickListener, shareAction: View.OnClickListener, imageAction: View.OnClickListener) : this() {
        this.posts = posts
        this.filteredPosts = posts
        this.context = context
        this.commentAction = commentAction
        this.likeAction = likeAction
        this.shareAction = shareAction
        this.imageAction = imageAction
    }

    /**
     * For a list of an image post, a text post and a null entry, this returns 2, 1 and 3 in turn.
     */
    override fun getItemViewType(position: Int): Int {
        return if (filteredPosts!!.get(position) == null) {
            VIEW_TYPE_LOADING
        } else if (filteredPosts!!.get(position)!!.post_image == null) {
            VIEW_TYPE_POST_TEXT
        } else {
            VIEW_TYPE_POST_IMAGE
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == VIEW_TYPE_LOADING) {
            // attachToRoot is false because RecyclerView attaches the row view itself.
            val loadingView = LayoutInflater.from(parent.context).inflate(R.layout.li_loading, parent, false)
            return LoadingViewHolder(loadingView)
        }
        else if(viewType==VIEW_TYPE_POST_TEXT){
            val postView = LayoutInflater.from(context).inflate(R.layout.li_post_w_text, parent, false)
            return ViewHolder(postView)
        }else {
            val postView = LayoutInflater.from(context).inflate(R.layout.li_post_w_image, parent, false)
            return ViewHolder(postView)
        }
    }

    /**
     * Only post rows are bound, and a loading row shows its layout as inflated. Every step sits in
     * one try, so a null field (user, created, message, user_like or comments) throws and stops
     * the binding there. Views set before that point show this post, and views after it keep
     * whatever the recycled row last held.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ViewHolder) {
            val iPost = filteredPosts!!.get(position)
            try {
                // A null or empty profile_image loads the bundled profile_picture. Otherwise the
                // URL is loaded with that drawable as its error fallback, and both paths go
                // through NewCircleTransform.
                if (iPost!!.user!!.profile_image.isNullOrEmpty()) {
                    Picasso.with(context)
                            .load(R.drawable.profile_picture)
                            .transform(NewCircleTransform(context!!))
                            .into(holder.ivAuthor)
                } else {
                    Picasso.with(context)
                            .load(iPost.user!!.profile_image)
                            .error(R.drawable.profile_picture)
                            .transform(NewCircleTransform(context!!))
                            .into(holder.ivAuthor)
                }


                holder.tvAuthor!!.text = iPost.user!!.first_name + " " + iPost.user!!.last_name
                holder.tvAuthor!!.setTextColor(AppConfigurator.getMainColor(context!!))
                holder.tvDate!!.text = getPostDate(iPost.created!!)
                holder.tvContent?.text = iPost.message!!
                holder.tvLikes?.text = iPost.likes.toString()
                // Both branches set the icon and the tint, because a recycled row may still show
                // the other state from an earlier post.
                if (iPost.user_like!!) {
                    holder.ivLikes!!.setImageDrawable(ContextCompat.getDrawable(context!!, R.drawable.ic_liked))
                    holder.ivLikes!!.setColorFilter(ContextCompat.getColor(context!!, android.R.color.holo_red_dark))
                } else {
                    holder.ivLikes!!.setImageDrawable(ContextCompat.getDrawable(context!!, R.drawable.ic_unliked))
                    holder.ivLikes!!.setColorFilter(ContextCompat.getColor(context!!, android.R.color.black))
                }
                holder.tvComments?.text = iPost.comments!!.size.toString()
                // The shared listeners receive only the clicked view, so the adapter position
                // stored here is what links a click back to an entry of filteredPosts.
                holder.btnComment!!.tag = position
                holder.btnLike!!.tag = position
                holder.btnShare!!.tag = position
                holder.btnComment!!.setOnClickListener(commentAction)
                holder.btnLike!!.setOnClickListener(likeAction)
                holder.btnShare!!.setOnClickListener(shareAction)
                // The image is scaled with fit and centerCrop to the view's bounds, and the URL is
                // also stored as the view's tag so imageAction can read which picture was tapped.
                Picasso.with(context)
                        .load(iPost.post_image)
                        .fit().centerCrop()
                        .into(holder.ivPost)
                holder.ivPost!!.tag = iPost.post_image
                holder.ivPost!!.setOnClickListener(imageAction)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    /**
     * Builds "HH:mm dd/MMM" with the device locale; for example, 14:07 on the 5th of March shows
     * as "14:07 05/Mar" in an English locale. Because onBindViewHolder passes created with !!, a
     * null never arrives from there, and the empty-string branch only serves other callers.
     */
    private fun getPostDate(postDate: String?): String {
        if (postDate != null) {
            // The time is read in UTC (the trailing 'Z') and shown in the device's default time
            // zone. A string that does not match the pattern throws ParseException, which the
            // caller's catch absorbs.
            val date = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault()).apply { timeZone = TimeZone.getTimeZone("UTC") }.parse(postDate)
            var postDay = SimpleDateFormat("dd", Locale.getDefault()).format(date)
            var postMonth = SimpleDateFormat("MMM", Locale.getDefault()).format(date)
            val postTime = SimpleDateFormat("HH:mm", Locale.getDefault()).format(date)
            return postTime + " " + postDay + "/" + postMonth
        } else {
            return ""
        }
    }

    /**
     * Loading placeholders count as items, since they are null entries in the same list.
     */
    override fun getItemCount(): Int = filteredPosts!!.size

    override fun getFilter(): Filter {
        return object : Filter() {
            /**
             * For an empty query the result is posts itself, so the shown list is again the same
             * object as the full list.
             */
            override fun performFiltering(charSequence: CharSequence): FilterResults {
                // Runs on the filter's worker thread, so the result is only returned and
                // publishResults shows it.
                val result: ArrayList<SocialPostModel?>?
                if (charSequence.toString().length == 0) {
                    result = posts
                } else {
                    val filteredPostsList: ArrayList<SocialPostModel?> = ArrayList()
                    // No matching criteria are applied, so a non-empty query yields an empty list
                    for (iPost in posts!!) {
                    }
                    result = filteredPostsList
                }
                val filterResults = FilterResults()
                filterResults.values = result
                return filterResults
            }

            override fun publishResults(charSequence: CharSequence, filterResults: FilterResults) {
                // The cast holds because performFiltering always returns an ArrayList here.
                filteredPosts = filterResults.values as ArrayList<SocialPostModel?>
                notifyDataSetChanged()
            }
        }
    }

    /**
     * Looks up its views once when the row is inflated, and both post layouts are read through the
     * same ids. If a lookup fails its cast, the try stops there and the remaining fields stay
     * null, which then meet the !! and ?. calls in onBindViewHolder.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var ivAuthor: ImageView? = null
        var tvAuthor: TextView? = null
        var tvContent: TextView? = null
        var tvLikes: TextView? = null
        var tvComments: TextView? = null
        var ivLikes: ImageView? = null
        var btnComment: LinearLayout? = null
        var btnLike: LinearLayout? = null
        var btnShare: ImageButton? = null
        var tvDate: TextView? = null
        var ivPost: ImageView? = null

        init {
            try {
                ivAuthor = itemView.findViewById<View>(R.id.iv_author) as ImageView
                tvAuthor = itemView.findViewById<View>(R.id.tv_author) as TextView
                tvContent = itemView.findViewById<View>(R.id.tv_content) as TextView
                tvLikes = itemView.findViewById<View>(R.id.tv_likes) as TextView
                tvComments = itemView.findViewById<View>(R.id.tv_comments) as TextView
                ivLikes = itemView.findViewById<View>(R.id.iv_likes) as ImageView
                btnComment = itemView.findViewById<LinearLayout>(R.id.btn_comment)
                btnLike = itemView.findViewById<LinearLayout>(R.id.btn_like)
                btnShare = itemView.findViewById<ImageButton>(R.id.btn_share)
                tvDate = itemView.findViewById<TextView>(R.id.tv_date)
                ivPost = itemView.findViewById<View>(R.id.iv_post) as ImageView
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Empties posts in place and shows it again, which also drops any filter result.
     */
    fun clear() {
        posts!!.clear()
        filteredPosts = posts
        notifyDataSetChanged()
    }

    /**
     * Appends to posts in place, so 10 shown posts plus a page of 10 give 20 rows; any filter
     * result is dropped.
     */
    fun addAll(list: ArrayList<SocialPostModel?>) {
        posts!!.addAll(list)
        filteredPosts = posts
        notifyDataSetChanged()
    }

    /**
     * Makes the full list visible again after posts has changed outside the adapter, for example
     * through the public posts property.
     */
    fun updateList() {
        filteredPosts = posts
        notifyDataSetChanged()
    }

    /**
     * onBindViewHolder never writes to these fields, so the loading row always shows whatever its
     * layout defines.
     */
    class LoadingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvTitle: TextView? = null
        var ivIcon: ImageView? = null
        var tvContent: TextView? = null

        init {
            try {
                tvTitle = itemView.findViewById<View>(R.id.tv_title) as TextView
                ivIcon = itemView.findViewById<View>(R.id.iv_icon) as ImageView
                tvContent = itemView.findViewById<View>(R.id.tv_content) as TextView
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

}
