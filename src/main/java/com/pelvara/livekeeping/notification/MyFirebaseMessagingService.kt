/*
 * Turns incoming Firebase Cloud Messaging messages that carry a notification payload into system
 * notifications, and stores refreshed device tokens in the session store. onCreate must run first
 * because it fetches the NotificationManager that sendNotification later uses. For each
 * notification message, onMessageReceived downloads the payload's icon URL with getBitmapfromUrl.
 * sendNotification then builds the notification, registers the channel on Android O and later, and
 * posts it. CHANNEL_ID ties the builder to the channel, so both must use the same value.
 */
package com.pelvara.livekeeping.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat

import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.prefs.SessionManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import java.net.HttpURLConnection
import java.net.URL

class MyFirebaseMessagingService : FirebaseMessagingService() {

    lateinit var notificationManager: NotificationManager
    var CHANNEL_ID = "1"

    override fun onCreate() {
        super.onCreate()
        // Set here rather than at declaration because system services need the service's context,
        // which is attached only after construction. Any use before onCreate throws
        // UninitializedPropertyAccessException.
        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        Log.e("messgae received", "")
        // Data-only messages skip this branch and produce no notification. A missing icon becomes
        // the text "null", which URL rejects, so the picture comes back null.
        if (remoteMessage!!.notification != null) {
            sendNotification(
                remoteMessage,
                btimap = getBitmapfromUrl(remoteMessage.notification!!.icon.toString())
            )
        }
        remoteMessage.notification
        var type = remoteMessage.data["type"]
    }

    override fun onNewToken(s: String) {
        super.onNewToken(s)
        // The token is saved under "deviceToken".
        SessionManager.setSessionString("deviceToken", s!!)
    }

    fun sendNotification(remoteMessage: RemoteMessage, btimap: Bitmap?) {
        // Truncating the millisecond clock to Int gives each notification its own id, so a new
        // message is posted beside earlier ones instead of replacing them.
        val mid = System.currentTimeMillis().toInt()
        val title = resources?.getString(R.string.channel_name)
        val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        // Falls back from the alarm sound to the ringtone and then to the notification sound. The
        // chosen URI is used only for the channel on O and later.
        var alarmSound: Uri? = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
        if (alarmSound == null) {
            alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            if (alarmSound == null) {
                alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            }
        }
        var notificationBuilder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher))
            .setContentTitle(remoteMessage.notification!!.title)
            .setContentText(remoteMessage.notification!!.body)
            .setAutoCancel(true).setChannelId(CHANNEL_ID)
            .setStyle(
                NotificationCompat.BigTextStyle()
                    .setBigContentTitle(remoteMessage.notification!!.title)
            )
            .setStyle(
                NotificationCompat.BigTextStyle().bigText(remoteMessage.notification!!.body)
            )
            .setDefaults(Notification.DEFAULT_ALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
        if (btimap != null) {
            notificationBuilder.setStyle(
                NotificationCompat.BigPictureStyle()
                    .bigPicture(btimap)
                    .setSummaryText(remoteMessage.notification!!.body)
            )
        }
        if (Build.VERSION.SDK_INT >= 21) {
            notificationBuilder.setSmallIcon(R.mipmap.ic_launcher)
            notificationBuilder.color = resources.getColor(R.color.colorPrimaryDark)
            notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC)
        } else {
            notificationBuilder.setSmallIcon(R.mipmap.ic_launcher)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val audioAttributes = AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build()
            val notificationChannel: NotificationChannel = NotificationChannel(
                CHANNEL_ID,
                title,
                NotificationManager.IMPORTANCE_HIGH
            )
            notificationChannel.enableLights(true)
            notificationChannel.lightColor = Color.RED
            notificationChannel.enableVibration(true)
            notificationChannel.setSound(alarmSound, audioAttributes)
            notificationChannel.setShowBadge(true)
            notificationBuilder.setChannelId(CHANNEL_ID)
            notificationChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            // Creating a channel whose ID already exists does not change its sound, lights or
            // importance, so these settings take effect only on the first creation.
            notificationManager.createNotificationChannel(notificationChannel)
        }
        notificationManager.notify(mid, notificationBuilder.build())
    }

    fun getBitmapfromUrl(imageUrl: String): Bitmap? {
        try {
            val url = URL(imageUrl)
            val connection = url.openConnection() as HttpURLConnection
            try {
                connection.doInput = true
                connection.connect()
                // use closes the stream. decodeStream returns null for data it cannot decode, and
                // callers treat that like a failed download.
                return connection.inputStream.use { input -> BitmapFactory.decodeStream(input) }
            } finally {
                connection.disconnect()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }
}
