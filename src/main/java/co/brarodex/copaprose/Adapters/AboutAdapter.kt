/*
 * Binds a list of AboutModel entries to RecyclerView rows inflated from li_about, showing each
 * entry's title and an icon. The icon is first picked from the entry's type using the shared
 * Constants values, then replaced by a fixed icon for positions 0 through 7. Each row stores its
 * adapter position in its view tag before the shared click listener is attached. The data, context
 * and listener come from the three-argument constructor; the empty constructor leaves them null.
 */
package co.brarodex.copaprose.Adapters

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import co.brarodex.copaprose.Models.AboutModel
import co.brarodex.copaprose.R
import co.brarodex.copaprose.Services.Constants

class AboutAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder> {

    var constants: Constants = Constants.instance
    /**
     * Null until the three-argument constructor runs; getItemCount and onBindViewHolder
     * dereference it with !!, so an adapter built empty throws on first use.
     */
    var aboutData: ArrayList<AboutModel>? = null
    var context: Context? = null
    var onClickAction: View.OnClickListener? = null

    constructor(aboutData: ArrayList<AboutModel>, context: Context, onClickAction: View.OnClickListener) : super() {
        this.aboutData = aboutData
        this.context = context
        this.onClickAction = onClickAction
    }

    constructor() : super()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v = LayoutInflater.from(this.context).inflate(R.layout.li_about, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ViewHolder) {
            val item = aboutData!![position]
            try {
                // The position stored here is the index into aboutData at bind time, readable from
                // the clicked view by onClickAction.
                holder.itemView.tag = position

                if (holder.tvName != null) {
                    holder.tvName!!.text = item.title!!
                }

                // TYPE_TEXT and unrecognised types give ic_doc, TYPE_LEGAL gives ic_legal,
                // TYPE_MAP gives ic_location; a null type throws, which is caught below.
                var imageRes = when (item.type!!) {
                    constants.TYPE_TEXT -> R.drawable.ic_doc
                    constants.TYPE_LEGAL -> R.drawable.ic_legal
                    constants.TYPE_MAP -> R.drawable.ic_location
                    else -> R.drawable.ic_doc
                }

                // Fixed icons for the first entries replace the type-based icon
                imageRes = when (position) {
                    // Example: position 3 shows ic_blog whatever its type; only position 8 and
                    // later keep the type-based icon.
                    0 -> R.drawable.ic_doc
                    1 -> R.drawable.ic_job_postings
                    2 -> R.drawable.ic_job_exchange
                    3 -> R.drawable.ic_blog
                    4 -> R.drawable.ic_work_committe
                    5 -> R.drawable.ic_dialog
                    6 -> R.drawable.ic_magazine
                    7 -> R.drawable.ic_training
                    else -> imageRes
                }
                if (holder.ivIcon != null) {
                    holder.ivIcon!!.setImageDrawable(ContextCompat.getDrawable(this.context!!, imageRes))
                }

                holder.itemView.setOnClickListener(this.onClickAction)
            }
            catch (e: Exception)
            {
                // A null title or type lands here and skips the remaining steps, so the row can
                // keep the icon and listener from an earlier binding of this recycled holder.
                e.printStackTrace()
            }
        }
    }

    override fun getItemCount(): Int {
        return aboutData!!.size
    }

    class ViewHolder : RecyclerView.ViewHolder{
        var tvName: TextView? = null
        var ivIcon: ImageView? = null

        constructor(itemView: View) : super(itemView) {
            try {
                // A layout missing either id makes the cast fail; the exception is printed and the
                // remaining fields stay null, which onBindViewHolder checks.
                this.tvName = itemView.findViewById<View>(R.id.tv_about_name) as TextView
                this.ivIcon = itemView.findViewById<View>(R.id.iv_about_icon) as ImageView
            }
            catch (e: Exception)
            {
                e.printStackTrace()
            }

        }
    }
}
