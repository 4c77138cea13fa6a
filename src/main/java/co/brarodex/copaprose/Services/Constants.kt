/*
 * Gathers the app's storage keys, content type tags, section names, intent extra names and numeric
 * request and origin codes on one shared instance. Every property except FILE_PROVIDER_PATH is a
 * var, so a reassignment is seen by all code that reads through Constants.instance.
 */
package co.brarodex.copaprose.Services

class Constants {

    val FILE_PROVIDER_PATH = "co.brarodex.copaprose.fileprovider"

    var KEY_SESSION = "SESSION"
    var KEY_SESSION_TOKEN = "TOKEN"
    var KEY_DEVICE_TOKEN = "DEVICE_TOKEN"
    var KEY_DEVICE_TOKEN_REGISTERED = "DEVICE_TOKEN_REGISTERED"
    var KEY_USER_DATA = "USER_DATA"
    var KEY_EVENT_INFO = "EVENT_INFO"
    var KEY_EVENT_VENUE = "EVENT_VENUE"
    var KEY_SCHEDULE = "SCHEDULE"
    var KEY_TICKET = "TICKET"
    var KEY_SPEAKERS = "SPEAKERS"
    var KEY_NOTIFICATIONS = "NOTIFICATIONS"
    var KEY_NOTIFICATION_PAGE = "NOTIFICATION_PAGE"
    var KEY_ABOUT_DATA = "ABOUT_DATA"
    var KEY_STANDS = "STANDS"
    var KEY_CONTACT = "CONTACT"
    var KEY_APP_USER_REGISTER = "APP_USER_REGISTER"
    var KEY_RALLY_PROGRESS: String = "RALLY_PROGRESS"
    var KEY_MENU_OPTIONS: String = "MENU_OPTIONS"

    var TYPE_CONFERENCE = "conference"
    var TYPE_BREAK = "break"
    var TYPE_HIGHLIGHTED = "highligthed"
    var TYPE_TEXT = "text"
    var TYPE_MAP = "map"
    var TYPE_LEGAL = "legal"

    var SECCION_LOGIN = "LOGIN"
    /**
     * Same string as KEY_SCHEDULE, so the two cannot be told apart by value.
     */
    var SECCION_SCHEDULE = "SCHEDULE"
    var SECCION_SEARCH = "SEARCH"
    var SECCION_REGISTER = "REGISTER"

    var EXTRA_PREVIOUS_ACTIVITY = "EXTRA_PREVIOUS_ACTIVITY"
    var EXTRA_SCHEDULE_PAGE_INDEX = "SCHEDULE_PAGE_INDEX"
    var EXTRA_ACTIVITY_ID = "ACTIVITY_ID"
    var EXTRA_IS_ACTIVITY_RATED = "IS_ACTIVITY_RATED"
    var EXTRA_TITLE = "TITLE"
    var EXTRA_CONTENT = "CONTENT"

    /**
     * Request codes 1–3 and the FROM_ codes 10–60 do not overlap.
     */
    var REQUEST_GALLERY = 1
    var REQUEST_CAMERA = 2
    var REQUEST_FILE = 3

    var FROM_GALLERY = 10
    var FROM_CAMERA = 20
    var FROM_FILE = 30
    var FROM_ACTIVITY_RATED = 40
    var FROM_CHAT_ACTIVITY = 50
    var FROM_RALLY_SCAN = 60
    /**
     * Unlike the other FROM_ values, this one is a String.
     */
    var FROM_PUSH_TAP = "PUSH_TAP"

    var KEY_NEWS_DATA = "NEWS_DATA"

    companion object {

        /**
         * Created once with the companion, then shared by every caller.
         */
        val instance = Constants()
    }

}
