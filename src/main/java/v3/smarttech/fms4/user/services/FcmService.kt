/*
 * Turns incoming Firebase Cloud Messaging pushes into a system notification and an in-app
 * broadcast. onMessageReceived logs the sender and any data payload. Only when the message carries
 * a notification part does it pass the title and body to sendNotification and then sendBroadcast,
 * with a null title or body replaced by an empty string. Tapping the notification opens
 * MainActivity. The broadcast uses action "FMS4.User" with "title" and "body" extras, which
 * LoginActivity's receiver listens for.
 */
package v3.smarttech.fms4.user.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import v3.smarttech.fms4.user.R
import v3.smarttech.fms4.user.view.MainActivity

class FcmService : FirebaseMessagingService(){
    private val TAG = "FMS.FcmService"

    override fun onMessageReceived(remoteMessage: RemoteMessage) {

        Log.d(TAG, "From: ${remoteMessage.from}")

        // Data-only messages are logged and nothing else; they produce no notification or
        // broadcast.
        if (remoteMessage.data.isNotEmpty()) {
            Log.d(TAG, "Message data payload: " + remoteMessage.data)
        }

        remoteMessage.notification?.let {
            Log.d(TAG, "Message Notification title: ${it.title}")
            Log.d(TAG, "Message Notification Body: ${it.body}")
            val title = it.title ?: ""
            val body = it.body ?: ""
            sendNotification(title, body)
            sendBroadcast(title, body)
        }

        super.onMessageReceived(remoteMessage)
    }

    private fun sendNotification(messageTitle: String, messageBody: String) {
        val intent = Intent(this, MainActivity::class.java)
        intent.addFlags(PendingIntent.FLAG_IMMUTABLE)
        val pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE)

        // The builder and the NotificationChannel below must use this same id, because from API 26
        // a notification posted to a channel that does not exist is not shown.
        val channelId = "fms4_user_fcm_default_channel"
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationBuilder = NotificationCompat.Builder(this, channelId)
            .setContentTitle(messageTitle)
            .setContentText(messageBody)
            .setSmallIcon(R.drawable.notification_icon)
            .setAutoCancel(true)
            .setSound(defaultSoundUri)
            .setContentIntent(pendingIntent)

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Channels exist only from API 26 (O). Creating a channel with an id that already exists
        // adds no second channel, so this can run on every message.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(channelId, "FMS 4 User Notification Channel", NotificationManager.IMPORTANCE_DEFAULT)
            notificationManager.createNotificationChannel(channel)
        }

        // Because the id is always 0, each new message replaces the previous notification instead
        // of stacking a new one.
        notificationManager.notify(0, notificationBuilder.build())
    }

    private fun sendBroadcast(messageTitle: String, messageBody: String) {
        // No package or component is set, so every receiver registered for the "FMS4.User" action
        // gets this intent.
        val intent = Intent("FMS4.User")
        intent.putExtra("title", messageTitle)
        intent.putExtra("body", messageBody)
        sendBroadcast(intent)
    }
}
