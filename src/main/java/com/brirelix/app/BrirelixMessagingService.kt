/*
 * Turns each incoming FCM message into a notification that reopens MainActivity with the message's
 * host and link as extras. A message without a host, or without a title in either the notification
 * or the data payload, is dropped without any notice.
 */
package com.brirelix.app

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Bundle
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Shows a notification for incoming FCM messages.
 * Contract: data = {host, link, title?, body?, tag?}. Tapping the
 * notification opens MainActivity with the host and link as extras.
 */
class BrirelixMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        val host = message.data["host"] ?: return
        val link = message.data["link"] ?: "/"
        val title = message.notification?.title ?: message.data["title"] ?: return
        val body = message.notification?.body ?: message.data["body"] ?: ""
        // Notification-payload fields take priority over data fields. With no tag anywhere, the
        // tag is the host plus the link's hash code, so repeated messages for one link replace
        // each other.
        val tag = message.notification?.tag ?: message.data["tag"] ?: "$host/${link.hashCode()}"
        BrirelixPush.ensureChannel(this)
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra(BrirelixPush.EXTRA_HOST, host)
            putExtra(BrirelixPush.EXTRA_LINK, link)
        }
        // The request code comes from the tag, so each tag keeps its own PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes the extras when a tag repeats.
        val pending = PendingIntent.getActivity(
            this, tag.hashCode(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(this, BrirelixPush.CHANNEL)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setContentIntent(pending)
            .addExtras(Bundle().apply { putString(BrirelixPush.EXTRA_HOST, host) })
            .build()
        // Posting with the same tag and id 0 replaces a visible notification instead of adding
        // another.
        getSystemService(NotificationManager::class.java).notify(tag, 0, notification)
    }
}
