/*
 * Handles Firebase Cloud Messaging callbacks: a refreshed device token is saved through
 * AppSession, and each incoming message triggers a local "push_recieved" broadcast. If the message
 * has a data payload, it is classified as "chat" or "normal" in the "notification_type" shared
 * preference, and any sponsor image URL is picked up. If it has a notification payload, a system
 * notification is posted that reopens MainActivity. The data block must run first, because it sets
 * imgUrl, which decides whether the notification gets a downloaded large icon.
 */
package co.brarodex.copaprose.Services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.support.v4.app.NotificationCompat
import android.support.v4.content.LocalBroadcastManager
import android.util.Log

import co.brarodex.copaprose.Activities.MainActivity
import co.brarodex.copaprose.R

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import java.net.URL

class PushMessagingService: FirebaseMessagingService() {

    val TAG = "PUSH"
    val onPushReceivedInterface = OnPushReceivedInterface.instance()
    var appSession = AppSession.instance
    var constants = Constants.instance


    /**
     * Save the refreshed device token
     */
    override fun onNewToken(token: String?) {
        // The !! makes a null token throw here, so a null token is never saved.
        Log.e(TAG, "Refreshed sessionToken: ${token!!}")
        appSession.saveDeviceToken(token, applicationContext)
    }


    override fun onMessageReceived(remoteMessage: RemoteMessage?) {
        var imgUrl : String? = null
        // Sent for every message before any payload check, even when remoteMessage is null.
        LocalBroadcastManager.getInstance(applicationContext)
                .sendBroadcast(Intent("push_recieved"))
        Log.d(TAG, "From: " + remoteMessage?.from)
        // Check if message contains a data payload.
        if (remoteMessage != null && remoteMessage.data != null) {

            //Store whether the notification is of type chat or other
            val preference = getBaseContext().getSharedPreferences("notification_type", Context.MODE_PRIVATE)
            // Resetting to "normal" on each data message keeps an earlier "chat" value from
            // persisting; the chat_id check below overwrites it only when chat_id is non-empty.
            preference.edit().putString("notification_type", "normal").apply()

            Log.d(TAG, "Message data payload: " + remoteMessage.data)
            // A missing or empty sponsor value leaves imgUrl null, which selects the builder
            // without a large icon below.
            if (remoteMessage.data.get("sponsor")!=null && remoteMessage.data.get("sponsor")!="") {
                imgUrl = remoteMessage.data.get("sponsor")
            }
            if (remoteMessage.data.get("chat_id")!=null && remoteMessage.data.get("chat_id")!="") {
                preference.edit().putString("notification_type", "chat").apply()
            }

            Log.d(TAG, "scheduleJob")
        }

        // Check if message contains a notification payload.
        if (remoteMessage != null && remoteMessage.notification != null) {

            Log.d(TAG, "Message Notification Body: " + remoteMessage.notification.body)
            val intent: Intent
            val builder: NotificationCompat.Builder

            //Click to re-open application
            intent = Intent(this, MainActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            // This extra lets MainActivity tell that it was opened by tapping a push notification.
            intent.putExtra(constants.EXTRA_PREVIOUS_ACTIVITY, constants.FROM_PUSH_TAP)
            // The request code is always 0 and FLAG_ONE_SHOT lets the PendingIntent fire only
            // once.
            val pending = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT)

            //Notification builder
            val mNotifyManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            // The two branches differ only in setLargeIcon; both register the same "Default"
            // channel id used by the builder.
            if(imgUrl != null) {
                // The download runs inline on this callback and yields null on any failure.
                val myBitmap = getBitmapfromUrl(imgUrl)

                builder = NotificationCompat.Builder(this, "Default")
                        .setSmallIcon(getNotificationIcon())
                        .setContentTitle(remoteMessage?.notification?.title)
                        .setContentText(remoteMessage?.notification?.body)
                        .setAutoCancel(true)
                        .setLargeIcon(myBitmap)
                        .setContentIntent(pending)


                // Since android Oreo notification channel is needed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Creating a channel whose id already exists does not change its importance,
                    // so calling this on every message re-registers the same channel.
                    mNotifyManager.createNotificationChannel(NotificationChannel("Default", "Default channel", NotificationManager.IMPORTANCE_HIGH))
                }
            }else {
                builder = NotificationCompat.Builder(this, "Default")
                        .setSmallIcon(getNotificationIcon())
                        .setContentTitle(remoteMessage?.notification?.title)
                        .setContentText(remoteMessage?.notification?.body)
                        .setAutoCancel(true)
                        .setContentIntent(pending)


                // Since android Oreo notification channel is needed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mNotifyManager.createNotificationChannel(NotificationChannel("Default", "Default channel", NotificationManager.IMPORTANCE_HIGH))
                }
            }

            //add as notification
            mNotifyManager.notify(0, builder.build())
        }
    }

    //return icon based on Android version
    private fun getNotificationIcon(): Int {

        // From Lollipop on, the dedicated notification drawable is used; older versions fall back
        // to the launcher icon.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            R.drawable.app_notifications_icon_default
        } else R.mipmap.ic_launcher

    }

    //get our bitmap from Url
    fun getBitmapfromUrl(imageUrl: String): Bitmap? {
        // Any exception, such as a malformed URL or an I/O error, is printed and turned into a
        // null result.
        return try {
            val url = URL(imageUrl)
            val connection = url.openConnection()
            connection.setDoInput(true)
            connection.connect()
            val input = connection.getInputStream()
            // decodeStream returns null when the bytes are not a decodable image.
            BitmapFactory.decodeStream(input)
        } catch (e: Exception) {
            e.printStackTrace()
            null

        }

    }

}
