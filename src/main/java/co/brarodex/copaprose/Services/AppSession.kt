/*
 * Holds the app's login state and event data in one shared object, keeping most data sets in three
 * tiers: a nullable field in memory, a JSON string in the default shared preferences, and a
 * request made through APIServices. The get methods take a handler and answer from the first tier
 * that has data, skipping memory and preferences when forceApiCall is true. Several cached reads
 * parse on a new thread, so the handler can then run off the caller's thread. Network replies go
 * to handler classes that receive this session. The update methods write memory and preferences
 * together, and clearSession resets the login and much of the cache.
 */
package co.brarodex.copaprose.Services

import android.content.Context
import android.preference.PreferenceManager

import co.brarodex.copaprose.Models.AboutModel
import co.brarodex.copaprose.Models.ChatModel
import co.brarodex.copaprose.Models.ContactModel
import co.brarodex.copaprose.Models.DayActivitiesModel
import co.brarodex.copaprose.Models.EventInfo
import co.brarodex.copaprose.Models.EventVenue
import co.brarodex.copaprose.Models.NewsModel
import co.brarodex.copaprose.Models.NotificationModel
import co.brarodex.copaprose.Models.PostingUser
import co.brarodex.copaprose.Models.RallyProgressModel
import co.brarodex.copaprose.Models.SocialPostModel
import co.brarodex.copaprose.Models.SpeakerModel
import co.brarodex.copaprose.Models.StandModel
import co.brarodex.copaprose.Models.TicketModel
import co.brarodex.copaprose.Models.UserModel

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlin.jvm.internal.Ref

import org.json.JSONObject

class AppSession {
    companion object {
        /**
         * Created once, when the companion is initialised; screens share the cached data by going
         * through this instance, because the fields live on the object and not in the companion.
         */
        val instance = AppSession()
    }

    /**
     * Mirrors the stored session flag: saveUserData sets it, getSession refreshes it from
     * preferences and clearSession clears it, so after a restart call getSession instead of
     * reading this field.
     */
    var hasSession: Boolean = false
    /**
     * Lazy copy of the stored token; getSessionToken loads it from preferences only while it is
     * null or empty.
     */
    var sessionToken: String? = null
    var dynamic_menu: Boolean = false
    /**
     * Starts null, and in this class only clearSession assigns it; the persisted flag is read
     * through isDeviceTokenRegistered instead.
     */
    var deviceTokenRegistered: Boolean? = null

    /**
     * A single APIServices instance makes every network request issued from this class.
     */
    val service = APIServices()

    /**
     * Each nullable data field is the memory tier of its data set: null means not loaded yet, and
     * a non-null value is returned without any request unless forceApiCall is true.
     */
    var eventInfo: EventInfo? = null
    var eventVenue: EventVenue? = null
    var rallyProgress: RallyProgressModel? = null
    var schedule: ArrayList<DayActivitiesModel>? = null
    var speakers: ArrayList<SpeakerModel>? = null

    var userModel: UserModel? = null

    var notifications: ArrayList<NotificationModel>? = null
    /**
     * Page number used until getNotificationPage overwrites it from preferences; clearSession puts
     * it back to 1.
     */
    var notificationPage = 1
    var ticketModel: TicketModel? = null
    var aboutData: ArrayList<AboutModel>? = null
    var stands: ArrayList<StandModel>? = null
    var contact: ArrayList<ContactModel>? = null
    var newsData: ArrayList<NewsModel>? = null

    /**
     * These three lists have no preferences key here, so they exist only in memory and are lost on
     * restart.
     */
    var posts: ArrayList<SocialPostModel>? = null
    var visitors: ArrayList<PostingUser>? = null
    var chats: ArrayList<ChatModel>? = null

    var constants: Constants = Constants.instance

    fun saveDeviceToken(deviceToken: String, context: Context) {
        saveToShared(constants.KEY_DEVICE_TOKEN, deviceToken, context)
    }

    /**
     * The empty-string default means a caller gets an empty string, not null, when no token has
     * been saved.
     */
    fun getDeviceToken(context: Context): String {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        return sharedPref.getString(constants.KEY_DEVICE_TOKEN, "")!!
    }

    fun saveDeviceTokenRegistered(registered: Boolean, context: Context) {
        saveToShared(constants.KEY_DEVICE_TOKEN_REGISTERED, registered, context)
    }

    /**
     * Reads preferences on every call and does not touch deviceTokenRegistered; false when nothing
     * was saved.
     */
    fun isDeviceTokenRegistered(context: Context): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(constants.KEY_DEVICE_TOKEN_REGISTERED, false)
    }

    fun getSessionToken(context: Context): String {
        // The stored value is loaded only when the cached one is null or empty, so a token set by
        // saveUserData is returned without reading preferences; with nothing stored the result is
        // an empty string.
        if (sessionToken == null || sessionToken == "") {
            sessionToken = PreferenceManager.getDefaultSharedPreferences(context)
                    .getString(constants.KEY_SESSION_TOKEN, "")
        }
        return sessionToken!!
    }

    /**
     * Re-reads preferences every time and overwrites hasSession, so the field matches the stored
     * flag after this call; false when no session was saved.
     */
    fun getSession(context: Context): Boolean {
        hasSession = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(constants.KEY_SESSION, false)
        return hasSession
    }

    /**
     * Order matters: the token is read first, so a JSON object without one throws JSONException
     * before anything is stored. Then the token, the session flag and the whole object are saved,
     * and that same JSON is parsed into userModel; if Jackson fails on this last step, preferences
     * already hold the new login.
     */
    fun saveUserData(jsonObject: JSONObject, context: Context) {
        sessionToken = jsonObject.getString("token")
        saveToShared(constants.KEY_SESSION_TOKEN, sessionToken!!, context)

        hasSession = true
        saveToShared(constants.KEY_SESSION, hasSession, context)

        saveToShared(constants.KEY_USER_DATA, jsonObject.toString(), context)

        val mapper = jacksonObjectMapper()
        userModel = mapper.readValue(jsonObject.toString())
    }

    /**
     * Answers from memory first, then from the stored JSON. The handler is called only when one of
     * those holds user data; with neither, the method returns without calling it.
     */
    fun getUserData(context: Context?, forceApiCall: Boolean, servicesHandler: ObjectServiceHandler) {
        if (userModel != null) {
            servicesHandler.processFinish(userModel, null, false)
            return
        }

        val userData = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(constants.KEY_USER_DATA, null)
        if (userData != null) {
            userModel = jacksonObjectMapper().readValue(userData)
            servicesHandler.processFinish(userModel, null, false)
        }
    }

    /**
     * Writes the current userModel back as JSON, so a screen that edits the shared model in place
     * can persist it with this call; the object in memory stays the same.
     */
    fun updateUserData(context: Context) {
        val userData = jacksonObjectMapper().writeValueAsString(userModel)
        saveToShared(constants.KEY_USER_DATA, userData, context)
    }

    /**
     * Tiers in order: memory and the stored JSON, both skipped when forced, then the event
     * endpoint. The network callback ends in exactly one handler call on every branch and passes
     * the current eventInfo even on error, so the caller then gets the previous value, possibly
     * null, next to the message.
     */
    fun getEventInfo(context: Context?, forceApiCall: Boolean, servicesHandler: ObjectServiceHandler) {
        if (eventInfo != null && !forceApiCall) {
            servicesHandler.processFinish(eventInfo, null, false)
            return
        }

        val strEventInfo = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(constants.KEY_EVENT_INFO, null)
        if (strEventInfo != null && !forceApiCall) {
            try {
                eventInfo = jacksonObjectMapper().readValue(strEventInfo)

                // user_register_app arrives beside event_info in the response, not inside it, so
                // it is stored under its own key and has to be put back onto every model read from
                // the cache.
                val userRegisteredApp = PreferenceManager.getDefaultSharedPreferences(context)
                        .getBoolean(constants.KEY_APP_USER_REGISTER, false)
                eventInfo!!.user_register_app = userRegisteredApp
                servicesHandler.processFinish(eventInfo, null, false)
            } catch (exception: Exception) {
                // A cached value that cannot be read is replaced by a fresh one from the network.
                getEventInfo(context, true, servicesHandler)
            }
            return
        }

        //Getting info
        service.getEventInfo(context!!, object: ServicesHandler {
            override fun processFinish(output: String, error: String?, statusCode: Boolean) {
                if (error.isNullOrBlank()) {
                    try {
                        // Both parts of the response are saved before the model is built, so a
                        // later cached read finds the flag and the event JSON together.
                        val jsonObject = APIServices.getJSONFromString(output) as JSONObject
                        val appUserRegistered = jsonObject.getBoolean("user_register_app")
                        saveToShared(constants.KEY_APP_USER_REGISTER, appUserRegistered, context)

                        val eventInfoString =
                                jsonObject.getJSONObject("event_info").toString()
                        saveToShared(constants.KEY_EVENT_INFO, eventInfoString, context)

                        eventInfo = jacksonObjectMapper().readValue(eventInfoString)
                        eventInfo!!.user_register_app = appUserRegistered

                        // The service's statusCode is passed on unchanged, while the answers from
                        // memory and cache always report false.
                        servicesHandler.processFinish(eventInfo, null, statusCode)
                    } catch (exception: Exception) {
                        servicesHandler.processFinish(eventInfo, exception.message, statusCode)
                    }
                } else {
                    servicesHandler.processFinish(eventInfo, error, statusCode)
                }
            }
        })
    }

    /**
     * Calls the same event endpoint as getEventInfo but keeps only its venue object. Unlike
     * getEventInfo, the cached branch has no catch, so an exception from parsing the stored venue
     * reaches the caller.
     */
    fun getEventVenue(context: Context?, forceApiCall: Boolean, servicesHandler: ObjectServiceHandler) {
        if (eventVenue != null && !forceApiCall) {
            servicesHandler.processFinish(eventVenue, null, false)
            return
        }

        val strEventVenue = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(constants.KEY_EVENT_VENUE, null)
        if (strEventVenue != null && !forceApiCall) {
            eventVenue = jacksonObjectMapper().readValue(strEventVenue)
            servicesHandler.processFinish(eventVenue, null, false)
            return
        }

        // Getting info
        service.getEventInfo(context!!, object: ServicesHandler {
            override fun processFinish(output: String, error: String?, statusCode: Boolean) {
                if (error.isNullOrBlank()) {
                    try {
                        val jsonObject = APIServices.getJSONFromString(output) as JSONObject

                        // Only the venue part is stored on this path; the event_info and
                        // user_register_app parts of the same response are not saved here.
                        val venueString = jsonObject.getJSONObject("venue").toString()
                        saveToShared(constants.KEY_EVENT_VENUE, venueString, context)

                        eventVenue = jacksonObjectMapper().readValue(venueString)

                        servicesHandler.processFinish(eventVenue, null, statusCode)
                    } catch (exception: Exception) {
                        servicesHandler.processFinish(eventVenue, exception.message, statusCode)
                    }
                } else {
                    servicesHandler.processFinish(eventVenue, error, statusCode)
                }
            }
        })
    }

    /**
     * Same tiers as the other loaders. When the stored JSON is used, it is parsed on a new thread
     * and the handler runs on that thread; the network reply goes to RallyProgressServicesHandler,
     * which receives this session and the caller's handler.
     */
    fun getRallyProgress(context: Context?, forceApiCall: Boolean, servicesHandler: ObjectServiceHandler) {
        if (rallyProgress != null && !forceApiCall) {
            servicesHandler.processFinish(rallyProgress, null, false)
            return
        }

        val strRallyProgress =
                PreferenceManager.getDefaultSharedPreferences(context)
                        .getString(constants.KEY_RALLY_PROGRESS, null)

        if (strRallyProgress != null && !forceApiCall) {
            Thread {
                rallyProgress = jacksonObjectMapper().readValue(strRallyProgress)
                servicesHandler.processFinish(rallyProgress, null, false)
            }.start()
            return
        }

        // Getting info
        service.getRallyProgress(context!!,
                RallyProgressServicesHandler(this, servicesHandler))
    }

    /**
     * Storing and then parsing the written JSON gives rallyProgress its own copy, so later changes
     * to newRallyProgress do not reach the session until this is called again.
     */
    fun updateRallyProgress(newRallyProgress: RallyProgressModel, context: Context) {
        val rallyProgressString = jacksonObjectMapper().writeValueAsString(newRallyProgress)
        saveToShared(constants.KEY_RALLY_PROGRESS, rallyProgressString, context)

        rallyProgress = jacksonObjectMapper().readValue(rallyProgressString)
    }

    /**
     * Every answer from memory or the stored JSON passes through checkForCurrentActivity first, so
     * the isCurrent flags follow the clock at the time of the call, not the time the schedule was
     * loaded.
     */
    fun getSchedule(context: Context?, forceApiCall: Boolean, servicesHandler: ObjectServiceHandler) {
        if (schedule != null && !forceApiCall) {
            checkForCurrentActivity()
            servicesHandler.processFinish(schedule, null, false)
            return
        }

        val strSchedule =
                PreferenceManager.getDefaultSharedPreferences(context)
                        .getString(constants.KEY_SCHEDULE, null)
        if (strSchedule != null && !forceApiCall) {
            Thread {
                schedule = jacksonObjectMapper().readValue(strSchedule)
                checkForCurrentActivity()
                servicesHandler.processFinish(schedule, null, false)
            }.start()
            return
        }

        // Getting info
        service.getSchedule(context!!,
                ScheduleServicesHandler(this, context, servicesHandler))
    }

    /**
     * Persists the current in-memory schedule, for example after its flags change. The objects in
     * memory stay, so a screen holding one of its activities can change and persist it again.
     */
    fun updateSchedule(context: Context) {
        val scheduleString = jacksonObjectMapper().writeValueAsString(schedule)
        saveToShared(constants.KEY_SCHEDULE, scheduleString, context)
    }

    /**
     * Only the day whose day string equals today's date in the device's time zone is updated;
     * activities on other days keep their last isCurrent value. Any exception, such as a null
     * schedule or activity list or a date that will not parse, silently ends the whole pass and
     * leaves the remaining activities unchanged.
     */
    fun checkForCurrentActivity() {
        val date: String =
                SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())

        try {
            for (i in 0 until schedule!!.size) {
                if (date == schedule!![i].day) {
                    val now = Date()
                    for (activityObject in schedule!![i].activities!!) {
                        // The quoted 'Z' is matched as a literal character, so the parser is set
                        // to UTC, the zone the trailing Z names.
                        val dateFormat = SimpleDateFormat(
                                "yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault())
                        dateFormat.timeZone = TimeZone.getTimeZone("UTC")

                        val startDate = dateFormat.parse(activityObject.start_date)
                        val endDate = dateFormat.parse(activityObject.end_date)

                        // Both ends are inclusive: for an activity from 10:00:00Z to 11:00:00Z, a
                        // call at 11:00:00 UTC still marks it current, and a call one second later
                        // does not.
                        activityObject.isCurrent = now >= startDate && now <= endDate
                    }
                }
            }
        } catch (exception: Exception) {}
    }

    /**
     * Same three tiers as the other loaders; the cached branch parses on a new thread, and the
     * network branch gives this session, the context and the caller's handler to
     * TicketInfoHandler.
     */
    fun getTicketInfo(context: Context?, forceApiCall: Boolean,
                      servicesHandler: ObjectServiceHandler) {
        if (ticketModel != null && !forceApiCall) {
            servicesHandler.processFinish(ticketModel, null, false)
            return
        }

        val strTicket =
                PreferenceManager.getDefaultSharedPreferences(context)
                        .getString(constants.KEY_TICKET, null)
        if (strTicket != null && !forceApiCall) {
            Thread {
                ticketModel = jacksonObjectMapper().readValue(strTicket)
                servicesHandler.processFinish(ticketModel, null, false)
            }.start()

            return
        }

        // Getting info
        service.getTicketInfo(context!!,
                TicketInfoHandler(this, context, servicesHandler))
    }

    /**
     * Same pattern as getTicketInfo, using the speakers key and SpeakersServicesHandler.
     */
    fun getSpeakers(context: Context?, forceApiCall: Boolean,
                    servicesHandler: ObjectServiceHandler) {
        if (speakers != null && !forceApiCall) {
            servicesHandler.processFinish(speakers, null, false)
            return
        }

        val strSpeakersData: String? =
                PreferenceManager.getDefaultSharedPreferences(context)
                        .getString(constants.KEY_SPEAKERS, null)

        if (strSpeakersData != null && !forceApiCall) {
            Thread {
                speakers = jacksonObjectMapper().readValue(strSpeakersData)
                servicesHandler.processFinish(speakers, null, false)
            }.start()
            return
        }

        // Getting info
        service.getSpeakers(context!!,
                SpeakersServicesHandler(this, context, servicesHandler))
    }

    /**
     * Reads the stored page with 1 as the default and keeps it in notificationPage, so the field
     * and the return value always agree after the call.
     */
    fun getNotificationPage(context: Context): Int {
        notificationPage = PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(constants.KEY_NOTIFICATION_PAGE, 1)

        return notificationPage
    }

    /**
     * page matters only on the network branch; the memory and stored tiers return the whole saved
     * list whatever page is asked for.
     */
    fun getNotifications(page: Int, context: Context?, forceApiCall: Boolean,
                         servicesHandler: ObjectServiceHandler) {
        if (notifications != null && !forceApiCall) {
            servicesHandler.processFinish(notifications, null, false)
            return
        }

        val strNotificationsData =
                PreferenceManager.getDefaultSharedPreferences(context)
                        .getString(constants.KEY_NOTIFICATIONS, null)

        if (strNotificationsData != null && !forceApiCall) {
            Thread {
                notifications = jacksonObjectMapper().readValue(strNotificationsData)
                servicesHandler.processFinish(notifications, null, false)
            }.start()
            return
        }

        // Getting info
        val pageNotifications = Ref.ObjectRef<ArrayList<NotificationModel>?>().apply { element = arrayListOf() }
        // Ref.ObjectRef is a mutable box with a public element field; a new one, starting with an
        // empty list, is made for each request and passed to NotificationsHandler together with
        // the page.
        service.getNotifications(page, context!!,
                NotificationsHandler(this, page, context, pageNotifications, servicesHandler))
    }

    /**
     * Serialises the given list, stores it and replaces notifications with a parsed copy, so the
     * session shares no objects with the caller's list.
     */
    fun updateNotifications(updatedNotifications: ArrayList<NotificationModel>, context: Context) {
        val notificationsData = jacksonObjectMapper().writeValueAsString(
                updatedNotifications
        )

        saveToShared(constants.KEY_NOTIFICATIONS, notificationsData, context)
        notifications = jacksonObjectMapper().readValue(notificationsData)
    }

    /**
     * Same three-tier pattern, with the about key and AboutDataHandler.
     */
    fun getAboutData(context: Context?, forceApiCall: Boolean, servicesHandler: ObjectServiceHandler) {
        if (aboutData != null && !forceApiCall) {
            servicesHandler.processFinish(aboutData, null, false)
            return
        }

        val strAboutData =
                PreferenceManager.getDefaultSharedPreferences(context)
                        .getString(constants.KEY_ABOUT_DATA, null)
        if (strAboutData != null && !forceApiCall) {
            Thread {
                aboutData = jacksonObjectMapper().readValue(strAboutData)
                servicesHandler.processFinish(aboutData, null, false)
            }.start()
            return
        }

        // Getting info
        service.getAbout(context!!, AboutDataHandler(this, context, servicesHandler))
    }

    /**
     * Same three-tier pattern, with the stands key and StandsServicesHandler.
     */
    fun getStands(context: Context?, forceApiCall: Boolean, servicesHandler: ObjectServiceHandler) {
        if (stands != null && !forceApiCall) {
            servicesHandler.processFinish(stands, null, false)
            return
        }

        val strStandsData =
                PreferenceManager.getDefaultSharedPreferences(context)
                        .getString(constants.KEY_STANDS, null)
        if (strStandsData != null && !forceApiCall) {
            Thread {
                stands = jacksonObjectMapper().readValue(strStandsData)
                servicesHandler.processFinish(stands, null, false)
            }.start()
            return
        }

        // Getting info
        service.getStands(context!!,
                StandsServicesHandler(this, context, servicesHandler))
    }

    /**
     * newStands may be null: Jackson then writes the text null, and reading that back sets stands
     * to null. Otherwise, as with updateRallyProgress, the session keeps a parsed copy and not the
     * caller's list.
     */
    fun updateStands(newStands: ArrayList<StandModel>?, context: Context) {
        val standsData = jacksonObjectMapper().writeValueAsString(newStands)
        saveToShared(constants.KEY_STANDS, standsData, context)

        stands = jacksonObjectMapper().readValue(standsData)
    }

    /**
     * Same three-tier pattern, with the contact key and ContactHandler.
     */
    fun getContact(context: Context?, forceApiCall: Boolean, servicesHandler: ObjectServiceHandler) {
        if (contact != null && !forceApiCall) {
            servicesHandler.processFinish(contact, null, false)
            return
        }

        val strContactData =
                PreferenceManager.getDefaultSharedPreferences(context)
                        .getString(constants.KEY_CONTACT, null)
        if (strContactData != null && !forceApiCall) {
            Thread {
                contact = jacksonObjectMapper().readValue(strContactData)
                servicesHandler.processFinish(contact, null, false)
            }.start()
            return
        }

        // Getting info
        service.getContact(context!!, ContactHandler(this, context, servicesHandler))
    }

    /**
     * Has no cache tier: every call requests the given page, with a new empty box for that page's
     * posts, and passes this session, the box and the page to PostsServicesHandler.
     */
    fun getPosts(page: Int, context: Context?, forceApiCall: Boolean,
                 servicesHandler: ObjectServiceHandler) {
        val pagePosts = Ref.ObjectRef<ArrayList<SocialPostModel>>().apply { element = arrayListOf() }
        service.getPosts(page, context!!,
                PostsServicesHandler(this, servicesHandler, pagePosts, page))
    }

    /**
     * Requires posts to be non-null. Scans from the front; at the first post whose is_active is
     * false or whose blocked is true it removes that post and starts over by recursion, and it
     * returns the same list object once the last index passes with no removal. A null is_active or
     * blocked keeps the post. Example: [active, blocked, active] drops index 1, then the rerun
     * reaches index 1 of two and returns.
     */
    fun removeInactivePosts(): ArrayList<SocialPostModel> {
        if (posts!!.size == 0) {
            return posts!!
        }

        for (i in 0 until posts!!.size) {
            if (posts!![i].is_active == false || posts!![i].blocked == true) {
                posts!!.removeAt(i)
                return removeInactivePosts()
            } else if (i == posts!!.size - 1) {
                return posts!!
            }
        }

        return removeInactivePosts()
    }

    /**
     * Memory or network only; with no stored copy, the first call after a restart always makes a
     * request.
     */
    fun getVisitors(context: Context?, forceApiCall: Boolean,
                             servicesHandler: ObjectServiceHandler) {
        if (visitors != null && !forceApiCall) {
            servicesHandler.processFinish(visitors, null, false)
            return
        }

        service.getVisitors(context!!,
                VisitorsHandler(this, servicesHandler))
    }

    /**
     * Same two-tier pattern as getVisitors, with ChatsHandler.
     */
    fun getChats(context: Context?, forceApiCall: Boolean,
                        servicesHandler: ObjectServiceHandler) {
        if (chats != null && !forceApiCall) {
            servicesHandler.processFinish(chats, null, false)
            return
        }

        service.getChats(context!!,
                ChatsHandler(this, servicesHandler))
    }

    /**
     * Same three-tier pattern, with the news key and NewsDataHandler.
     */
    fun getNewsData(context: Context?, forceApiCall: Boolean, servicesHandler: ObjectServiceHandler) {
        if (newsData != null && !forceApiCall) {
            servicesHandler.processFinish(newsData, null, false)
            return
        }

        val strNewsData =
                PreferenceManager.getDefaultSharedPreferences(context)
                        .getString(constants.KEY_NEWS_DATA, null)
        if (strNewsData != null && !forceApiCall) {
            Thread {
                newsData = jacksonObjectMapper().readValue(strNewsData)
                servicesHandler.processFinish(newsData, null, false)
            }.start()
            return
        }

        // Getting info
        service.getNews(
                context!!, NewsDataHandler(this, context, servicesHandler))
    }

    /**
     * Auxiliar methods
     */

    fun saveToShared(key: String, objectToSave: Any, context: Context) {
        // Only String, Boolean and Int values are written; a value of any other type leaves the
        // edit empty, and apply still runs.
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        val myEdit = sharedPref.edit()

        if (objectToSave is String) {
            myEdit.putString(key, objectToSave)
        }

        if (objectToSave is Boolean) {
            myEdit.putBoolean(key, objectToSave)
        }

        if (objectToSave is Int) {
            myEdit.putInt(key, objectToSave)
        }

        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a read made right after this call already sees the new value.
        myEdit.apply()
    }

    fun deleteFromShared(key: String, context: Context) {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        val myEdit = sharedPref.edit()
        // Removing a key that is not stored changes nothing; each call makes and applies its own
        // edit.
        myEdit.remove(key)
        myEdit.apply()
    }

    fun clearSession(context: Context, servicesHandler: ObjectServiceHandler) {
        // Runs on a new thread and calls the handler from that thread with null, null and false
        // once every field and key below has been reset.
        Thread {
            /**
             * REGISTRO
             */
            hasSession = false
            sessionToken = null
            deviceTokenRegistered = false
            notificationPage = 1
            userModel = null
            schedule = null
            speakers = null
            notifications = null
            ticketModel = null
            aboutData = null
            stands = null
            posts = null
            visitors = null
            chats = null
            dynamic_menu = false

            /**
             * PREFS
             */
            deleteFromShared(constants.KEY_SESSION, context)
            deleteFromShared(constants.KEY_SESSION_TOKEN, context)
            deleteFromShared(constants.KEY_DEVICE_TOKEN_REGISTERED, context)
            deleteFromShared(constants.KEY_NOTIFICATION_PAGE, context)

            deleteFromShared(constants.KEY_USER_DATA, context)
            deleteFromShared(constants.KEY_SCHEDULE, context)
            deleteFromShared(constants.KEY_SPEAKERS, context)
            deleteFromShared(constants.KEY_NOTIFICATIONS, context)
            deleteFromShared(constants.KEY_TICKET, context)
            deleteFromShared(constants.KEY_STANDS, context)
            deleteFromShared(constants.KEY_ABOUT_DATA, context)
            deleteFromShared(constants.KEY_MENU_OPTIONS, context)

            servicesHandler.processFinish(null, null, false)
        }.start()
    }

    fun downloadAllData(context: Context) {
        // DownloadAllDataResponseHandler is used as a value without being constructed, so all six
        // requests report to that one handler.
        val responseHandler = DownloadAllDataResponseHandler

        Thread {
            // Each call passes forceApiCall as true, so memory and stored copies are skipped and
            // every call goes to the service; they are started one after another on this thread.
            // Event info, venue, rally progress, schedule and news are not part of this refresh.
            getTicketInfo(context, true, responseHandler)
            getSpeakers(context, true, responseHandler)
            getNotifications(1, context, true, responseHandler)
            getAboutData(context, true, responseHandler)
            getStands(context, true, responseHandler)
            getContact(context, true, responseHandler)
        }.start()
    }

    fun saveMenuOptions(menuOptions: String, context: Context) {
        saveToShared(constants.KEY_MENU_OPTIONS, menuOptions, context)
    }

    /**
     * Returns an empty string when no menu options are stored, which includes the state after
     * clearSession deletes them.
     */
    fun getMenuOptions(context: Context): String {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        return sharedPref.getString(constants.KEY_MENU_OPTIONS, "")!!
    }
}
