/*
 * Binds a list of user type strings to RecyclerView rows built from the li_multiple_option layout.
 * The secondary constructor must be used before the adapter is attached, because getItemCount and
 * onBindViewHolder dereference the display list with !!.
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

/**
 * Lists user types as plain strings, using the same row pattern as the business list.
 */
class MultipleUserTypesAdapter() : RecyclerView.Adapter<MultipleUserTypesAdapter.ViewHolder>() {

    var constants = Constants.instance
    var userTypes: ArrayList<String>? = null
    var filtereduserTypes: ArrayList<String>? = null
    var context: Context? = null
    var userTypeAction: View.OnClickListener? = null

    constructor(userTypes: ArrayList<String>, context: Context, userTypeAction: View.OnClickListener) : this() {
        this.userTypes = userTypes
        // Starts as the same list object as userTypes, and display reads only this field.
        this.filtereduserTypes = userTypes
        this.context = context
        this.userTypeAction = userTypeAction
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        var view = LayoutInflater.from(context).inflate(R.layout.li_multiple_option, parent, false)
        view.setOnClickListener(userTypeAction)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        var userType = filtereduserTypes!![position]
        if (holder.tvName != null)
            holder.tvName!!.text = userType

        // Tagging the row with its position lets userTypeAction find which user type was tapped.
        holder.itemView.tag = position
        holder.itemView.setOnClickListener(userTypeAction)

        // Keeps RecyclerView from reusing this holder for another position.
        holder.setIsRecyclable(false)
    }

    override fun getItemCount(): Int {
        return filtereduserTypes!!.size
    }

    class ViewHolder : RecyclerView.ViewHolder {
        constructor(itemView: View) : super(itemView) {
            try {
                // If tv_name is missing, the cast throws, tvName stays null, and onBindViewHolder
                // skips setting text.
                tvName = itemView.findViewById(R.id.tv_name) as TextView
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        var tvName: TextView? = null
    }
}
