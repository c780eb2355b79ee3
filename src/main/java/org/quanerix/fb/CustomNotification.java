package org.quanerix.fb;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;

import java.util.concurrent.atomic.AtomicInteger;

import org.quanerix.MainActivity;
import org.quanerix.R;
import org.quanerix.fb.utils.ServiceConstants;

public class CustomNotification {

    /**
     * Each message gets its own notification id and PendingIntent request code, so a later message
     * neither replaces an earlier notification nor changes the link that it opens.
     */
    private static final AtomicInteger sNextId = new AtomicInteger((int) System.currentTimeMillis());

    /**
     * Shows the message's title and body. A tap opens MainActivity with the link, or with no link
     * (the site's start page) when link is null.
     */
    public static void showNotification(RemoteMessage.Notification notification, String link, Context context) {
        final int id = sNextId.incrementAndGet();
        final Intent intent = new Intent(context, MainActivity.class);
        if (link != null) {
            intent.putExtra(ServiceConstants.WEB_URL_KEY, link);
        }
        final PendingIntent contentIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_IMMUTABLE);
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(notification.getTitle())
                .setContentText(notification.getBody())
                .setAutoCancel(true)
                .setContentIntent(contentIntent);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, builder.build());
    }
}
