/*
 * Binds a list of PostingUser records to RecyclerView rows showing name, company and a profile
 * picture, and filters them by name through Android's Filter. Two lists are kept: visitors holds
 * everything, and filteredVisitors is what getItemCount and onBindViewHolder read. The
 * constructor, clear, addAll and an empty query all point both fields at the same list object. A
 * non-empty query builds a new list on the filter thread, which publishResults swaps in before
 * refreshing the rows.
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

import co.brarodex.copaprose.Models.PostingUser
import co.brarodex.copaprose.R
import co.brarodex.copaprose.Services.Constants
import co.brarodex.copaprose.Utils.NewCircleTransform

import com.squareup.picasso.Picasso

class VisitorsAdapter : RecyclerView.Adapter<VisitorsAdapter.ViewHolder>, Filterable {
    var constants = Constants.instance
    var visitors: ArrayList<PostingUser>? = null
    /**
     * Stays the same object as visitors until a non-empty filter result replaces it.
     */
    var filteredVisitors: ArrayList<PostingUser>? = null
    var context: Context? = null
    var visitorAction: View.OnClickListener? = null

    /**
     * Leaves both lists null, so getItemCount throws until they are set.
     */
    constructor() {}

    constructor(visitors: ArrayList<PostingUser>, context: Context, visitorAction: View.OnClickListener) : this() {
        this.visitors = visitors
        this.filteredVisitors = visitors
        this.context = context
        this.visitorAction = visitorAction
    }

    /**
     * If a lookup fails, the exception is printed and that field and the ones after it stay null.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var tvName: TextView? = null
        var tvCompany: TextView? = null
        var ivVisitor: ImageView? = null

        init {
            try {
                tvName = itemView.findViewById(R.id.tv_name) as TextView
                tvCompany = itemView.findViewById(R.id.tv_company) as TextView
                ivVisitor = itemView.findViewById(R.id.iv_visitor) as ImageView
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.li_visitor, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val visitor = filteredVisitors!![position]
        holder.tvName?.text = visitor.first_name + " " + visitor.last_name

        // A null company, an empty one, or exactly " \r" all show as blank text.
        if (visitor.company != null && !visitor.company!!.isEmpty()) {
            if (visitor.company != " \r")
                holder.tvCompany?.text = visitor.company
            else
                holder.tvCompany?.text = ""
        } else
            holder.tvCompany?.text = ""
        val imageUrl = visitor.profile_image

        // With a URL, ic_profile is shown if loading fails. Without one, ic_profile itself is
        // loaded, with ic_profile_small as its fallback. Both pass through NewCircleTransform.
        if (imageUrl != null && imageUrl != "") {
            Picasso.with(holder.itemView.context)
                    .load(imageUrl)
                    .error(R.drawable.ic_profile)
                    .transform(NewCircleTransform(context!!))
                    .into(holder.ivVisitor!!)
        } else {
            Picasso.with(holder.itemView.context)
                    .load(R.drawable.ic_profile)
                    .transform(NewCircleTransform(context!!))
                    .error(R.drawable.ic_profile_small)
                    .into(holder.ivVisitor!!)
        }
        // Every row shares one click listener, so the visitor's id goes in the tag for the
        // listener to tell rows apart.
        holder.itemView.tag = visitor.id

        holder.itemView.setOnClickListener(visitorAction)
        // Keeps this holder out of the recycled pool, so scrolling inflates new rows instead of
        // reusing this one.
        holder.setIsRecyclable(false)
    }

    override fun getItemCount(): Int {
        return filteredVisitors!!.size
    }


    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(charSequence: CharSequence): Filter.FilterResults {
                val query = charSequence.toString()
                // Runs on the filter's worker thread, so the result is only returned here.
                val result: ArrayList<PostingUser>?
                if (query.length == 0) {
                    // Restores the full list object itself, not a copy.
                    result = this@VisitorsAdapter.visitors
                } else {
                    val visitorsFound = ArrayList<PostingUser>()
                    for (usr in this@VisitorsAdapter.visitors!!) {
                        try {
                            val words = query.toLowerCase().split(" ")// to get multiple key words and use contains function for each of them
                            var found = false
                            // A visitor matches if any word is found in the first or last name.
                            // For example, "ana lo" matches both "Ana Diaz" and "Luis Lopez".
                            // Empty words from repeated spaces are skipped.
                            for (word in words) {
                                if (!word.equals("")) {
                                    // A null first or last name throws here. The catch prints it
                                    // and leaves that visitor out.
                                    if (usr.first_name!!.toLowerCase().contains(word) || usr.last_name!!.toLowerCase().contains(word)) {
                                        found = true
                                    }
                                }
                            }
                            if (found) {
                                visitorsFound.add(usr)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    result = visitorsFound
                }

                val filterResults = Filter.FilterResults()
                filterResults.values = result
                return filterResults
            }

            override fun publishResults(constraint: CharSequence, results: Filter.FilterResults) {
                // The cast expects the list that performFiltering stored.
                this@VisitorsAdapter.filteredVisitors = results.values as ArrayList<PostingUser>
                notifyDataSetChanged()
            }
        }
    }

    /**
     * Empties the stored list in place, so the list passed to the constructor is emptied too. Any
     * active filter is dropped.
     */
    fun clear() {
        visitors!!.clear()
        filteredVisitors = visitors
        notifyDataSetChanged()
    }

    /**
     * Appends to the full list and drops any active filter, so every visitor is shown again.
     */
    fun addAll(list: ArrayList<PostingUser>) {
        visitors!!.addAll(list)
        filteredVisitors = visitors
        notifyDataSetChanged()
    }

}
