/*
 * Drives the app's FCM service from a message to the page that a tap opens. receive finds the
 * service that the manifest declares for the messaging event, creates it with Robolectric and
 * hands it a RemoteMessage built from a Bundle. notifications reads back what was posted.
 * openedUrl launches MainActivity from a notification's content intent and returns the URL its
 * WebView loaded, so the checks cover CustomNotification's intent and MainActivity's choice of URL
 * together.
 */
package org.quanerix.fb.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.quanerix.MainActivity;
import org.quanerix.R;
import org.quanerix.fb.utils.ServiceConstants;
import org.quanerix.web.utils.WebConstants;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The test plays FCM's part: it resolves the app's messaging service and hands it messages.
 */
@RunWith(RobolectricTestRunner.class)
public class MedinaMessagingServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private void receive(String title, String body, String link) throws Exception {
        // setPackage limits resolution to this app's own services.
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        // The class name comes from the resolved manifest entry, so the test names no service
        // class itself.
        String name = app.getPackageManager().resolveService(event, 0).serviceInfo.name;
        Service service = Robolectric.setupService(Class.forName(name).asSubclass(Service.class));
        Bundle message = new Bundle();
        // Without a title the bundle gets no notification keys, and the message carries only its
        // link, if any.
        if (title != null) {
            message.putString("gcm.n.e", "1");
            message.putString("gcm.n.title", title);
            message.putString("gcm.n.body", body);
        }
        if (link != null) {
            // The link is sent as data under the same key that MainActivity reads from its intent.
            message.putString(ServiceConstants.WEB_URL_KEY, link);
        }
        ((FirebaseMessagingService) service).onMessageReceived(new RemoteMessage(message));
    }

    private String openedUrl(Notification notification) {
        // The saved intent is the one the PendingIntent wraps; it must target MainActivity.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // Launching with that intent runs MainActivity.onCreate, so the result is the message's
        // link, or BASE_URL when the intent has no extra.
        WebView webView = Robolectric.buildActivity(MainActivity.class, intent).setup().get().findViewById(R.id.web_view);
        return shadowOf(webView).getLastLoadedUrl();
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void messageShowsNotificationThatOpensItsLink() throws Exception {
        receive("Новости", "Вышла новая статья", "https://app-host.example/news/7");

        List<Notification> shown = notifications();
        assertEquals(1, shown.size());
        assertEquals("Новости", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Вышла новая статья", shown.get(0).extras.getString(Notification.EXTRA_TEXT));
        assertEquals("https://app-host.example/news/7", openedUrl(shown.get(0)));
    }

    @Test
    public void eachMessageKeepsItsOwnNotificationAndLink() throws Exception {
        receive("Первое", "1", "https://app-host.example/a");
        receive("Второе", "2", "https://app-host.example/b");
        // This message has a title but no link, so its notification is expected to open BASE_URL.
        receive("Третье", "3", null);
        // A data-only message is expected to post nothing, which is why four messages give three
        // notifications.
        receive(null, null, "https://app-host.example/data-only");

        List<Notification> shown = notifications();
        assertEquals(3, shown.size());
        for (Notification notification : shown) {
            String title = notification.extras.getString(Notification.EXTRA_TITLE);
            // The expected URL is picked by title: the first two open their own links, and the
            // rest fall back to BASE_URL.
            String expected = title.equals("Первое") ? "https://app-host.example/a"
                    : title.equals("Второе") ? "https://app-host.example/b" : WebConstants.BASE_URL;
            assertEquals(expected, openedUrl(notification));
            // Only the notification without a link may lack the extra, which shows that later
            // messages did not overwrite an earlier intent.
            assertEquals(!title.equals("Третье"),
                         shadowOf(notification.contentIntent).getSavedIntent().hasExtra(ServiceConstants.WEB_URL_KEY));
        }
    }
}
