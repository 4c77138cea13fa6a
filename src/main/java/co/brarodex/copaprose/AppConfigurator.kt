package co.brarodex.copaprose

import android.content.Context
import android.graphics.Color
import android.support.v4.content.ContextCompat

/**
 * App-wide settings: the backend addresses, the indoor map's key and venue, the fonts, and the
 * theme of the chosen event. EventCardFragment writes each event setting into its own private
 * preferences file, named like its key.
 */
object AppConfigurator {

    // Backend addresses: the backend replacement in stubs/server on this machine.
    const val URLServices = "http://127.0.0.1/api/"
    const val URLSocketService = "ws://127.0.0.1/ws/"

    // Indoor map API: AccountManager takes scheme, host and path, and no port.
    const val pellaTroScheme = "http"
    const val pellaTroHost = "127.0.0.1"
    const val pellaTroApiPath = "v1/"
    const val pellaTroAPIKey = "brarodex-map-key"
    const val pellaTroVenueId = "venue-expo"

    @JvmField val boldFont = "fonts/bold.ttf"
    @JvmField val regularFont = "fonts/regular.ttf"

    /** Set while the no-internet banner is on screen, so only one shows at a time. */
    @JvmField var noInternetAlertInScreen = false

    const val key_event = "event"
    const val key_color = "main_color"
    const val key_secondary = "secondary_color"
    const val key_terms = "terms"
    const val key_app_icon = "app_icon"
    const val key_image_event = "image_event"
    const val key_map_image = "map_image"
    const val key_home_url = "home_url"

    private val eventKeys = listOf(key_event, key_color, key_secondary, key_terms, key_app_icon,
            key_image_event, key_map_image, key_home_url)

    private fun getSetting(context: Context?, key: String): String =
            context!!.getSharedPreferences(key, Context.MODE_PRIVATE).getString(key, "")!!

    /** The event's colour, or the app's own where the event gives none or an unreadable one. */
    private fun getColor(context: Context?, key: String, default: Int): Int =
            try {
                Color.parseColor(getSetting(context, key))
            } catch (exception: Exception) {
                ContextCompat.getColor(context!!, default)
            }

    @JvmStatic fun getMainColor(context: Context?): Int = getColor(context, key_color, R.color.colorPrimary)
    @JvmStatic fun getSecondaryColor(context: Context?): Int = getColor(context, key_secondary, R.color.colorAccent)
    @JvmStatic fun getEvent(context: Context?): String = getSetting(context, key_event)
    @JvmStatic fun getTerms(context: Context?): String = getSetting(context, key_terms)
    @JvmStatic fun getAppIcon(context: Context?): String = getSetting(context, key_app_icon)
    @JvmStatic fun getEventImage(context: Context?): String = getSetting(context, key_image_event)
    @JvmStatic fun getMapImage(context: Context?): String = getSetting(context, key_map_image)
    @JvmStatic fun getHomeUrl(context: Context?): String = getSetting(context, key_home_url)

    /** Forgets the chosen event, so the next event picked leaves nothing of this one behind. */
    @JvmStatic
    fun cleanEventInfo(context: Context) {
        for (key in eventKeys) {
            context.getSharedPreferences(key, Context.MODE_PRIVATE).edit().clear().apply()
        }
    }
}
