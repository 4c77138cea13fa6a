/*
 * Binds a list of contact records to RecyclerView rows and filters them by name. The adapter holds
 * two lists: contact, the full list it was given, and filteredContact, the list on screen.
 * getItemCount and onBindViewHolder read only filteredContact. Binding fills each row's text and
 * sends email, WhatsApp and phone through setContactDataAndActions, which formats numbers and
 * attaches a click listener that starts a mail, browser or dial intent. The filter builds a subset
 * and swaps it into filteredContact, while clear, addAll and updateList point filteredContact back
 * at the full list.
 */
package co.brarodex.copaprose.Adapters

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import co.brarodex.copaprose.AppConfigurator
import co.brarodex.copaprose.Models.ContactModel
import co.brarodex.copaprose.R
import co.brarodex.copaprose.Services.Constants

import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.squareup.picasso.Picasso

import java.util.ArrayList

class ContactAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>, Filterable {

    var constants = Constants.instance
    /**
     * Same object the caller passed to the constructor, not a copy, so clear and addAll also
     * change the caller's list.
     */
    var contact: ArrayList<ContactModel>? = null
    /**
     * Either the same object as contact or a list built by the filter. It must be non-null before
     * the RecyclerView asks for a count or binds a row, so the no-argument constructor alone is
     * not enough.
     */
    var filteredContact: ArrayList<ContactModel>? = null
    var context: Context? = null

    /**
     * Leaves contact, filteredContact and context null; the two-argument constructor runs this
     * first and then fills them in.
     */
    constructor()

    constructor(contact: ArrayList<ContactModel>, context: Context) : this() {
        this.contact = contact
        this.filteredContact = contact
        this.context = context
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // attachToRoot is false because RecyclerView attaches the row to the parent itself.
        val view = LayoutInflater.from(context).inflate(R.layout.li_contact, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Holders of any other type are left untouched.
        if (holder is ViewHolder) {
            // position indexes the filtered list, so row 0 is the first match, not the first
            // contact.
            val contactModel = filteredContact!![position]
            // A null email, whatsapp or phone shows as not available. Any other failure below is
            // printed, and views not yet set keep what the recycled holder already had.
            try {
                holder.tvPosition?.text = contactModel.position
                // Every row gets the same bundled drawable; no per-contact photo is loaded.
                Picasso.with(this.context)
                        .load(R.drawable.ic_contact_detail)
                        .into(holder.ivPhoto)
                holder.tvName!!.text = contactModel.name
                holder.tvName!!.setTextColor(AppConfigurator.getMainColor(context!!))

                val availableHours = contactModel.availableHours

                // A null or empty value skips the assignment, so tvHours keeps whatever text the
                // layout or an earlier binding gave it.
                if(!availableHours.isNullOrEmpty()){
                    holder.tvHours?.text = availableHours
                }

                // No phone format is passed, so the email is shown exactly as stored.
                setContactDataAndActions(
                    contactModel.email,
                    holder.tvEmail!!,
                    null,
                    object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            try {
                                // The listener is attached only when email is non-empty, so the !!
                                // here holds for the binding that attached it.
                                context!!.startActivity(
                                    Intent(
                                        Intent.ACTION_SENDTO,
                                        Uri.parse("mailto:${contactModel.email!!}")
                                    )
                                )
                            } catch (e: Exception) {
                                // Any failure here, such as no app being able to handle the
                                // intent, shows a short toast instead of crashing.
                                Toast.makeText(
                                    context,
                                    R.string.error_incorrect_social_link,
                                    Toast.LENGTH_SHORT
                                )
                                    .show()
                            }
                        }
                    }
                )

                setContactDataAndActions(
                    contactModel.whatsapp,
                    holder.tvWhatsapp!!,
                    PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL,
                    object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            try {
                                // The raw whatsapp string, not the formatted display text, is
                                // appended to the fixed URL prefix.
                                val intent = Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse(
                                        String.format(
                                            "https://api.whatsapp.com/send?phone=+521%s",
                                            contactModel.whatsapp!!
                                        )
                                    )
                                )
                                context!!.startActivity(intent)
                            } catch (e: Exception) {
                                Toast.makeText(
                                    context,
                                    R.string.error_incorrect_social_link,
                                    Toast.LENGTH_SHORT
                                )
                                    .show()
                            }
                        }
                    }
                )

                // Uses the NATIONAL format, while WhatsApp above uses INTERNATIONAL, so the same
                // number can display differently in the two fields.
                setContactDataAndActions(
                    contactModel.phone,
                    holder.tvPhone!!,
                    PhoneNumberUtil.PhoneNumberFormat.NATIONAL,
                    object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            try {
                                // ACTION_DIAL opens the dialer with the raw phone string filled in
                                // and does not place the call.
                                context!!.startActivity(
                                        Intent(
                                                Intent.ACTION_DIAL,
                                                Uri.parse("tel:${contactModel.phone!!}")
                                        )
                                )
                            } catch (e: Exception) {
                                Toast.makeText(
                                        context,
                                        R.string.error_incorrect_social_link,
                                        Toast.LENGTH_SHORT
                                )
                                        .show()
                            }
                        }
                    }
                )

            } catch (e: Exception) {
                // Only the stack trace is printed; the row stays as far as binding got.
                e.printStackTrace()
            }
        }
    }

    /**
     * Sets a contact field's text and click action. Null or empty data shows not_available in light
     * gray with no listener attached. With a phoneFormat, data is parsed as a number for region "MX"
     * and reformatted. If parsing fails, the raw data is shown.
     */
    fun setContactDataAndActions(
        data: String?,
        textView: TextView,
        phoneFormat: PhoneNumberUtil.PhoneNumberFormat?,
        onClickAction: View.OnClickListener
    ){
        // Starts as the raw data, so a number that fails to parse is still shown unformatted.
        var fmtPhoneNumber = data ?: ""
        if(!data.isNullOrEmpty()){
            // The listener is attached before formatting, so the field stays clickable even when
            // parsing fails.
            textView.setOnClickListener(onClickAction)
            if(phoneFormat != null){
                try {
                    // "MX" is the default region used for numbers written without a leading plus
                    // sign.
                    val phoneNumber = PhoneNumberUtil.getInstance().parse(data, "MX")
                    fmtPhoneNumber = PhoneNumberUtil.getInstance().format(
                            phoneNumber,
                            phoneFormat
                    )
                    // Strip the Mexican country code / national prefix from the displayed number
                    if(phoneFormat == PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL){
                        // replace removes every occurrence, not just a leading one; if format
                        // returns "+52 55 1234 5678", the text becomes " 55 1234 5678", leading
                        // space included.
                        fmtPhoneNumber = fmtPhoneNumber.replace("+52", "")
                    }
                    if(phoneFormat == PhoneNumberUtil.PhoneNumberFormat.NATIONAL){
                        // removePrefix strips "01" only at the very start; a "01" later in the
                        // number stays.
                        fmtPhoneNumber = fmtPhoneNumber.removePrefix("01")
                    }
                } catch (e: Exception) {}
            }
        } else {
            fmtPhoneNumber = context!!.getString(R.string.not_available)
            // Clearing the listener stops a recycled row from keeping the action of the contact it
            // showed before.
            textView.setOnClickListener(null)
            // Gray is set only in this branch.
            textView.setTextColor(ContextCompat.getColor(context!!, R.color.lightGray))
        }

        textView.text = fmtPhoneNumber
    }

    override fun getItemCount(): Int {
        // Counts the filtered list, so a narrower filter means fewer rows.
        return this.filteredContact!!.size
    }

    /**
     * Holds the row's view references, looked up once when the row is inflated.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvPosition: TextView? = null
        var ivPhoto: ImageView? = null
        var tvName: TextView? = null
        var tvHours: TextView? = null
        var tvEmail: TextView? = null
        var tvWhatsapp: TextView? = null
        var tvPhone: TextView? = null

        init {
            // If a lookup fails because an id is missing or has the wrong type, the trace is
            // printed and that field and the ones after it stay null; the !! calls in
            // onBindViewHolder then throw into its own catch.
            try {
                tvPosition = itemView.findViewById(R.id.tv_contact_position) as TextView
                ivPhoto = itemView.findViewById(R.id.iv_contact_photo) as ImageView
                tvName = itemView.findViewById(R.id.tv_contact_name) as TextView
                tvHours = itemView.findViewById(R.id.tv_contact_hours) as TextView
                tvEmail = itemView.findViewById(R.id.tv_contact_email) as TextView
                tvWhatsapp = itemView.findViewById(R.id.tv_contact_whatsapp) as TextView
                tvPhone = itemView.findViewById(R.id.tv_contact_phone) as TextView
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun getFilter(): Filter {
        // A new Filter object is created on each call.
        return object : Filter() {
            /**
             * Case-insensitive substring match on name, e.g. "ana" matches "Mariana". An empty
             * query restores the full list. This runs on the filter's worker thread, so the result
             * is only returned; publishResults puts it on screen.
             */
            override fun performFiltering(constraint: CharSequence): FilterResults {
                val query = constraint.toString()
                val result: ArrayList<ContactModel>?

                if (query.isEmpty()) {
                    // Returns the full list object itself, so after publishing, filteredContact is
                    // again the same object as contact.
                    result = contact
                } else {
                    val filterAux = ArrayList<ContactModel>()
                    // Needs contact to be set, or the !! throws.
                    for (model in contact!!) {
                        try {
                            // A contact with a null name throws here; the catch prints it and
                            // leaves that contact out of the results.
                            if (model.name!!.toLowerCase().contains(query.toLowerCase())) {
                                filterAux.add(model)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                    }
                    result = filterAux
                }

                val filterResults = FilterResults()
                filterResults.values = result
                return filterResults
            }

            override fun publishResults(constraint: CharSequence, results: FilterResults) {
                // Replaces the displayed list reference; the cast relies on performFiltering
                // always storing an ArrayList.
                filteredContact = results.values as ArrayList<ContactModel>
                // Redraws every row rather than reporting item-level changes.
                notifyDataSetChanged()
            }
        }
    }

    fun clear() {
        // Empties the shared list in place, which also empties the list the caller passed in.
        contact!!.clear()
        // Drops any active filter so the screen shows the now-empty full list.
        filteredContact = contact
        notifyDataSetChanged()
    }

    fun addAll(list: ArrayList<ContactModel>) {
        // Appends to the full list with duplicates kept, and drops any active filter.
        contact!!.addAll(list)
        filteredContact = contact
        notifyDataSetChanged()
    }

    fun updateList(){
        // Covers a full list changed from outside through the shared reference: it resets the
        // filter and redraws.
        filteredContact = contact
        notifyDataSetChanged()
    }
}
