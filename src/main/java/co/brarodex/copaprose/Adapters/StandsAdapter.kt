/*
 * Shows a list of stands in a RecyclerView and narrows it by a text query. The constructor points
 * stands and filteredStands at the same list. Row count and binding read filteredStands, while the
 * filter searches stands and publishes its matches back into filteredStands. clear and addAll
 * change stands in place and point filteredStands back at it, which drops any active query. Each
 * row shows name, brief, company, a scanned mark and a Picasso-loaded logo, and carries the stand
 * id as its tag for one shared click listener.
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
import co.brarodex.copaprose.Models.StandModel
import co.brarodex.copaprose.R
import co.brarodex.copaprose.Services.Constants
import co.brarodex.copaprose.Utils.NewCircleTransform

import com.squareup.picasso.Picasso

class StandsAdapter() : RecyclerView.Adapter<RecyclerView.ViewHolder>(), Filterable {

    var constants: Constants = Constants.instance
    var filteredStands: ArrayList<StandModel?>? = null
    var stands: ArrayList<StandModel?>? = null
    var context: Context? = null
    var onClickAction: View.OnClickListener? = null

    constructor(stands: ArrayList<StandModel?>, context: Context, onClickAction: View.OnClickListener) : this() {
        this.stands = stands
        // Both fields hold one list object until a filter publishes a new one, so while no query
        // is active, changes to stands show at once.
        this.filteredStands = stands
        this.context = context
        this.onClickAction = onClickAction
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvName: TextView? = null
        var ivIcon: ImageView? = null
        var tvDescription: TextView? = null
        var tvCompany: TextView? = null
        var ivDone: ImageView? = null


        /**
         * If one lookup fails, the catch leaves that view and every later one null; the bind code
         * guards some of these.
         */
        init {
            try {
                tvName = itemView.findViewById(R.id.tv_name) as TextView
                ivIcon = itemView.findViewById(R.id.iv_icon) as ImageView
                tvDescription = itemView.findViewById(R.id.tv_description) as TextView
                tvCompany = itemView.findViewById(R.id.tv_company) as TextView
                ivDone = itemView.findViewById(R.id.iv_done) as ImageView
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.li_stand, parent, false)

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ViewHolder) {

            // position indexes filteredStands, the same list getItemCount counts.
            val stand = filteredStands!![position]

            // A null name, brief or company shows as empty text. Any other failure stops binding
            // this row at that point, so the remaining views keep what a recycled holder showed.
            try {
                if (holder.tvName != null) {
                    holder.tvName!!.text = stand!!.stand_name
                }
                val color = AppConfigurator.getMainColor(context!!)
                holder.tvName!!.setTextColor(color)
                if (holder.tvDescription != null) {
                    holder.tvDescription!!.text = stand!!.stand_brief
                }
                if (holder.tvCompany != null) {
                    holder.tvCompany!!.text = stand!!.company?.name
                }
                // Only a false value hides the mark; any other value shows it.
                if (stand!!.scanned == false) {
                    holder.ivDone?.setVisibility(View.GONE)
                } else {
                    holder.ivDone?.setVisibility(View.VISIBLE)
                }
                // A null, empty or literal "null" logo counts as no logo and gets the bundled
                // stand drawable through NewCircleTransform. A real logo loads with that drawable
                // only as its error image.
                if (stand.logo == null
                        || stand.logo!!.isEmpty()
                        || stand.logo == "null") {
                    Picasso.with(this.context)
                            .load(R.drawable.stand)
                            .transform(NewCircleTransform(context!!))
                            .into(holder.ivIcon)
                } else {
                    Picasso.with(this.context).load(stand.logo).error(R.drawable.stand).into(holder.ivIcon)

                }

                // The stand id on the row view lets the one shared listener, which gets the
                // clicked view, tell rows apart.
                holder.itemView.tag = stand.id
                holder.itemView.setOnClickListener(onClickAction)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

    }

    /**
     * The count follows the last published query, not the full list.
     */
    override fun getItemCount(): Int = this.filteredStands!!.size

    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(charSequence: CharSequence): FilterResults {

                val charString = charSequence.toString()
                // Runs on the filter's worker thread, so the result is only returned here.
                val result: ArrayList<StandModel?>?
                if (charString.length == 0) {
                    // An empty query returns the full list object itself, not a copy.
                    result = stands
                } else {
                    val filteredList = ArrayList<StandModel?>()

                    // case-insensitive match on stand name, brief or company name
                    for (stand in stands!!) {
                        // The || checks stop at the first match, so later null fields only matter
                        // when earlier fields miss. For name "Cafe" with a null brief, the query
                        // "caf" keeps the stand, while "tea" throws on the brief and the catch
                        // leaves the stand out.
                        try {
                            if (stand!!.stand_name!!.toLowerCase()
                                            .contains(charString.toLowerCase())
                                    || stand.stand_brief!!.toLowerCase()
                                            .contains(charString.toLowerCase())
                                    || stand.company!!.name!!.toLowerCase()
                                            .contains(charString.toLowerCase())) {
                                filteredList.add(stand)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                    }

                    result = filteredList
                }

                val filterResults = FilterResults()
                filterResults.values = result
                return filterResults
            }

            override fun publishResults(charSequence: CharSequence, filterResults: FilterResults) {
                // The Filter runs this on the main thread after performFiltering, so swapping the
                // list and redrawing here is in step with binding.
                filteredStands = filterResults.values as ArrayList<StandModel?>
                notifyDataSetChanged()
            }
        }
    }

    /**
     * Empties stands in place, which also empties filteredStands when they share one object, then
     * drops any query.
     */
    fun clear() {
        this.stands!!.clear()
        this.filteredStands = this.stands
        notifyDataSetChanged()
    }


    /**
     * Appends to the full list and drops any active query, so all stands show even if a query was
     * typed.
     */
    fun addAll(list: ArrayList<StandModel>) {
        this.stands!!.addAll(list)
        this.filteredStands = this.stands
        notifyDataSetChanged()
    }
}
