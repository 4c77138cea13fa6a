/*
 * Shows notifications in a RecyclerView that can be searched and multi-selected, binding each
 * row's date, title, body and icon. The full list lives in notifications and the rows on screen
 * come from filteredNotifications. Both point to the same list object until the Filter publishes a
 * matching subset, and clear, addAll and updateList point them back together. A long tap turns on
 * the fragment's multi-select mode and toggles the row's id in selectedItems. After that, taps
 * toggle more ids instead of opening the detail popup, deleteSelectedItems drops the chosen rows,
 * and each toggle reports the new selection count through SelectedCountInterface.
 */
package co.brarodex.copaprose.Adapters

import android.app.Dialog
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView

import co.brarodex.copaprose.AppConfigurator
import co.brarodex.copaprose.Fragments.NotificationsFragment
import co.brarodex.copaprose.Models.NotificationModel
import co.brarodex.copaprose.R
import co.brarodex.copaprose.Services.Constants
import co.brarodex.copaprose.Utils.CustomAlert
import co.brarodex.copaprose.Utils.SelectedCountInterface

import com.squareup.picasso.Picasso

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

class NotificationsAdapter() : RecyclerView.Adapter<RecyclerView.ViewHolder>(), Filterable {

    /**
     * Full, unfiltered list; the constructor stores the caller's list object itself, so in-place
     * changes here also change the caller's list.
     */
    var notifications: ArrayList<NotificationModel>? = null
    /**
     * Rows currently shown; this is the same object as notifications unless a non-empty filter has
     * published its own result list.
     */
    var filteredNotifications: ArrayList<NotificationModel>? = null
    var context: Context? = null
    var fragment: Fragment? = null
    var selectedCountInterface: SelectedCountInterface? = null
    private val VIEW_TYPE_ITEM = 0
    private val VIEW_TYPE_LOADING = 1
    var constants: Constants = Constants.instance

    /**
     * Holds notification ids, not positions, so a selection still marks the right rows after
     * filtering changes their positions.
     */
    val selectedItems = ArrayList<Int>()

    constructor(
        notifications: ArrayList<NotificationModel>,
        context: Context,
        fragment: Fragment,
        selectedCountInterface: SelectedCountInterface
    ) : this() {
        this.notifications = notifications
        this.filteredNotifications = notifications
        this.context = context
        this.fragment = fragment
        this.selectedCountInterface = selectedCountInterface
    }

    /**
     * A null slot in the shown list gets the loading layout, and any model gets the normal item
     * layout.
     */
    override fun getItemViewType(position: Int): Int {
        // loading Type

        return if (filteredNotifications!![position] == null) {
            VIEW_TYPE_LOADING
        } else {
            VIEW_TYPE_ITEM
        }
    }

    /**
     * The item layout is inflated with the adapter's stored context, while the loading layout uses
     * the parent's context.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view: View
        val vh: RecyclerView.ViewHolder

        if (viewType == VIEW_TYPE_ITEM) {
            view = LayoutInflater.from(context).inflate(R.layout.li_notificaition, parent, false)
            vh = NotificationsAdapter.ViewHolder(
                view
            )
        } else {
            view = LayoutInflater.from(parent.context)
                .inflate(R.layout.li_loading, parent, false)
            vh = NotificationsAdapter.LoadingViewHolder(view)
        }

        return vh
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        if (holder is ViewHolder) {
            val notification = filteredNotifications!![position]
            try {

                // When a schedule date is set it replaces the created date, e.g. "D 13:45:10.123"
                // splits on the space into "D" and "13:45:10.123", loses the fraction and becomes
                // "DT13:45:10Z".
                var dateToFormat = notification.created
                try {
                    var schedule_date = notification.schedule_date

                    if (schedule_date != null) {

                        dateToFormat =
                            schedule_date.split(" ")[0]+"T"+schedule_date.split(" ")[1].split(".")[0]+"Z"

                    }
                } catch (ex: Exception) {
                    // keep the created date when the schedule date can't be reformatted
                }
                // A null date or a string not matching the pattern throws here, and the outer
                // catch leaves the rest of this row unbound.
                holder.tvDate?.text = getNotificationTimestamp(dateToFormat!!)
                holder.tvTitle?.text = notification.title!!
                holder.tvTitle!!.setTextColor(AppConfigurator.getMainColor(context!!))
                holder.tvContent?.text = notification.body!!
                val sponsorImage = notification.sponsorImage
                // Icon order: the sponsor image when present, else the configured app icon, else
                // the bundled default drawable.
                if (sponsorImage.isNullOrEmpty()) {
                    if (AppConfigurator.getAppIcon(context) != "")
                        try {
                            Picasso.with(context).load(AppConfigurator.getAppIcon(context))
                                .into(holder.ivIcon)
                        } catch (e: PackageManager.NameNotFoundException) {
                            e.printStackTrace()
                        }

                    else {
                        Picasso.with(context).load(R.drawable.app_icon_default_brarodex)
                            .into(holder.ivIcon)
                    }
                } else {
                    Picasso.with(context).load(sponsorImage).into(holder.ivIcon)
                }
                // Both branches set a background because recycled row views would otherwise keep
                // the highlight from a row bound earlier.
                val id: Int? = notification.id
                if (selectedItems.contains(id)) {
                    holder.itemView.background = ColorDrawable(
                        ContextCompat.getColor(
                            context!!,
                            R.color.lightGray
                        )
                    )
                } else {
                    holder.itemView.background = ColorDrawable(
                        ContextCompat.getColor(
                            context!!,
                            android.R.color.white
                        )
                    )
                }

                // The listeners capture this row's model rather than its position, and
                // onTap/onLongTap look the position up again when the tap happens.
                holder.itemView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        onTap(notification)
                    }
                })

                holder.itemView.setOnLongClickListener(object : View.OnLongClickListener {
                    override fun onLongClick(view: View): Boolean {
                        return onLongTap(notification)
                    }
                })
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

    }


    /**
     * Builds the row's date label from the time string plus day, short month and four-digit year
     * in the default locale, e.g. "14:05 PM - 3 May" followed by the year when the device zone is
     * UTC.
     */
    private fun getNotificationTimestamp(timestamp: String): String {
        val time = getNotificationTime(timestamp)
        // The timestamp is in UTC (the trailing 'Z') and is shown in the device's time zone.
        val date = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault()).apply { timeZone = TimeZone.getTimeZone("UTC") }.parse(timestamp)
        val day = SimpleDateFormat("d", Locale.getDefault()).format(date)
        val month = SimpleDateFormat("MMM", Locale.getDefault()).format(date)
        val year = SimpleDateFormat("yyyy", Locale.getDefault()).format(date)

        return "$time - ${day} ${month} ${year}"
    }

    /**
     * Uses 24-hour HH with the locale's am/pm marker appended, and strips dots and spaces from the
     * marker so "p. m." becomes "pm".
     */
    private fun getNotificationTime(timestamp: String): String {
        val date = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault()).apply { timeZone = TimeZone.getTimeZone("UTC") }.parse(timestamp)

        val time = SimpleDateFormat("HH:mm", Locale.getDefault()).format(date)
        val meridiem = SimpleDateFormat("a", Locale.getDefault()).format(date)
        return "$time ${meridiem.replace(".", "").replace(" ", "")}"
    }

    /**
     * Counts the shown rows, so an active filter changes the count.
     */
    override fun getItemCount(): Int {
        return filteredNotifications!!.size
    }

    /**
     * Finds the four row views once per holder, and a failed cast stops the remaining lookups and
     * leaves those fields null.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvTitle: TextView? = null
        var ivIcon: ImageView? = null
        var tvContent: TextView? = null
        var tvDate: TextView? = null


        init {
            try {
                tvTitle = itemView.findViewById(R.id.tv_title) as TextView
                ivIcon = itemView.findViewById(R.id.iv_icon) as ImageView
                tvContent = itemView.findViewById(R.id.tv_content) as TextView
                tvDate = itemView.findViewById(R.id.tv_date) as TextView
            } catch (e: Exception) {

                e.printStackTrace()
            }

        }
    }

    /**
     * Holder for loading rows; it runs the same lookups as ViewHolder against the loading layout,
     * and the catch absorbs any id that layout lacks.
     */
    class LoadingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvTitle: TextView? = null
        var ivIcon: ImageView? = null
        var tvContent: TextView? = null
        var tvDate: TextView? = null

        init {
            try {
                tvTitle = itemView.findViewById(R.id.tv_title) as TextView
                ivIcon = itemView.findViewById(R.id.iv_icon) as ImageView
                tvContent = itemView.findViewById(R.id.tv_content) as TextView
                tvDate = itemView.findViewById(R.id.tv_date) as TextView
            } catch (e: Exception) {

                e.printStackTrace()
            }
        }

    }


    /**
     * Builds a new Dialog on the adapter's context for each call and hands it with the model to
     * CustomAlert.
     */
    fun openNotificationDetail(notification: NotificationModel) {
        // open a popup with all details
        val alertUtils: CustomAlert = CustomAlert()
        alertUtils.showNotificationDetailPopup(
            notification,
            context,
            Dialog(context)
        )

    }


    //it will override some values from Filterable
    override fun getFilter(): Filter {


        // Matches case-insensitively on a substring of the title or the body.
        return object : Filter() {

            override fun performFiltering(charSequence: CharSequence): Filter.FilterResults {


                val charString = charSequence.toString()
                // This runs on a worker thread, so the result is only returned; publishResults
                // puts it in filteredNotifications.
                val result: ArrayList<NotificationModel>?


                //If there's nothing to filter on, return the original data for your list
                if (charString.isEmpty()) {

                    // Returns the same object as notifications, so after publishing, the two lists
                    // are identical again, which the identity check in deleteSelectedItems depends
                    // on.
                    result = notifications

                } else {


                    val items = ArrayList<NotificationModel>()

                    for (notification in notifications!!) {
                        // A null title, or a null body when the title didn't match, throws here
                        // and that notification is left out of the result.
                        try {
                            if (notification.title!!.toLowerCase()
                                    .contains(charString.toLowerCase())
                                || notification.body!!.toLowerCase()
                                    .contains(charString.toLowerCase())
                            )
                                items.add(notification)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                    }
                    result = items

                }


                val filterResults = Filter.FilterResults()

                filterResults.values = result


                return filterResults

            }


            override fun publishResults(
                charSequence: CharSequence,
                filterResults: Filter.FilterResults
            ) {

                // Replaces the shown list and redraws every row; selectedItems is kept because it
                // stores ids.
                filteredNotifications = filterResults.values as ArrayList<NotificationModel>
                notifyDataSetChanged()
            }
        }
    }

    /**
     * Empties the full list in place and drops any active filter.
     */
    fun clear() {
        notifications!!.clear()
        filteredNotifications = notifications
        notifyDataSetChanged()
    }

    /**
     * Appends to the full list and drops any active filter, so newly loaded pages show even during
     * a search.
     */
    fun addAll(list: ArrayList<NotificationModel>) {
        notifications!!.addAll(list)
        filteredNotifications = notifications

        notifyDataSetChanged()
    }


    /**
     * Returning true consumes the long press so the click listener doesn't also fire for the same
     * touch.
     */
    fun onLongTap(notification: Any): Boolean {
        val position = filteredNotifications!!.indexOf(notification as NotificationModel)
        if (fragment is NotificationsFragment) {
            if (!(fragment as NotificationsFragment).isMultiSelectOn)
                (fragment as NotificationsFragment).isMultiSelectOn = true
            addToSelectedItems(position)
        }

        return true
    }

    /**
     * Outside multi-select a tap opens the detail popup, and inside it the tap toggles the row's
     * selection instead.
     */
    fun onTap(notification: Any) {
        val position = filteredNotifications!!.indexOf(notification as NotificationModel)
        if (fragment is NotificationsFragment) {
            if ((fragment as NotificationsFragment).isMultiSelectOn)
                addToSelectedItems(position)
            else {
                openNotificationDetail(notification)
            }
        }

    }

    /**
     * Toggles the id of the row at this shown position, e.g. with selectedItems [7], tapping the
     * row with id 7 removes it, size falls to 0, multi-select turns off and the interface receives
     * 0.
     */
    fun addToSelectedItems(index: Int) {
        val notification = filteredNotifications!![index]
        val id = notification.id
        if (selectedItems.contains(id)) {
            // On a list of Int, Kotlin's remove takes the element, so this removes the id value
            // and not the entry at that index.
            selectedItems.remove(id!!)
        } else {
            selectedItems.add(id!!)
        }
        // Rebinding the row lets onBindViewHolder flip its background to match the new selection.
        notifyItemChanged(index)
        if (selectedItems.size < 1) {
            (fragment as NotificationsFragment).isMultiSelectOn = false
        }

        selectedCountInterface!!.onSelectedCountChange(selectedItems.size)
    }

    /**
     * For each selected id, scans the shown rows, removes matching ones from the shown list and,
     * when filtered, from the full list, then drops the id from the selection.
     */
    fun deleteSelectedItems() {
        if (selectedItems.size < 1) return
        val selectedIterator = selectedItems.listIterator()
        var selectedId: Int
        var modelID: Int?
        while (selectedIterator.hasNext()) {
            selectedId = selectedIterator.next()
            Log.e("MultiAdapter", "Deleting The ID is $selectedId")
            // Counts the rows scanned in this pass, and that count is the position passed to
            // notifyItemRemoved.
            var arrayPos = 0
            val notificationIterator = filteredNotifications!!.listIterator()
            while (notificationIterator.hasNext()) {
                val notification = notificationIterator.next()
                modelID = notification.id
                if (selectedId == modelID) {
                    notificationIterator.remove()
                    // With a filter on, the full list still holds the row.
                    if (filteredNotifications !== notifications) notifications!!.remove(notification)
                    // Removing through the iterator keeps the outer loop over selectedItems valid
                    // while it is still running.
                    selectedIterator.remove()
                    notifyItemRemoved(arrayPos)
                }
                ++arrayPos
            }
            (fragment as NotificationsFragment).isMultiSelectOn = false
        }
    }

    /**
     * Points the shown list back at the full list and redraws everything, which drops any active
     * filter.
     */
    fun updateList() {
        filteredNotifications = notifications
        notifyDataSetChanged()
    }
}
