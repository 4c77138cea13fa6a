/*
 * Binds a list of business name strings to RecyclerView rows, with one text view per row. The
 * secondary constructor must be used, because getItemCount and onBindViewHolder dereference the
 * lists with !! and the primary constructor leaves them null.
 */
package co.brarodex.copaprose.Adapters

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import co.brarodex.copaprose.R
import co.brarodex.copaprose.Services.Constants

class MultipleBusinessAdapter() : RecyclerView.Adapter<MultipleBusinessAdapter.ViewHolder>() {

    var constants = Constants.instance
    var businesses: ArrayList<String>? = null
    var filteredbusinesses: ArrayList<String>? = null
    var context: Context? = null
    var businessAction: View.OnClickListener? = null

    constructor(businesses: ArrayList<String>, context: Context, businessAction: View.OnClickListener) : this() {
        this.businesses = businesses
        // Both fields start as the same list object. Only this one is read for display, so
        // assigning another list here changes which rows are shown and counted.
        this.filteredbusinesses = businesses
        this.context = context
        this.businessAction = businessAction
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        var view = LayoutInflater.from(context).inflate(R.layout.li_multiple_businesses, parent, false)
        view.setOnClickListener(businessAction)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        var business = filteredbusinesses!![position]

        if (holder.tvName != null)
            holder.tvName!!.text = business

        // The position stored as the tag lets the shared click listener tell which business was
        // tapped.
        holder.itemView.tag = position
        holder.itemView.setOnClickListener(businessAction)

        holder.setIsRecyclable(false)
    }

    override fun getItemCount(): Int {
        return filteredbusinesses!!.size
    }

    class ViewHolder : RecyclerView.ViewHolder {
        constructor(itemView: View) : super(itemView) {
            try {
                // If tv_name is missing, the cast throws and tvName stays null, which
                // onBindViewHolder checks before setting text.
                tvName = itemView.findViewById(R.id.tv_name) as TextView
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        var tvName: TextView? = null
    }
}
