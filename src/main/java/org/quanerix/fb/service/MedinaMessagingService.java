package org.quanerix.fb.service;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Objects;

import org.quanerix.fb.CustomNotification;
import org.quanerix.fb.utils.ServiceConstants;

public class MedinaMessagingService extends MedinaInstanceIdService {

    /**
     * Only messages that carry a notification block can be shown. A data-only message is skipped.
     */
    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        if (remoteMessage.getNotification() == null) {
            return;
        }
        // The link comes from the data payload and is null when the sender omits the key.
        CustomNotification.showNotification(Objects.requireNonNull(remoteMessage.getNotification()),
                                            remoteMessage.getData().get(ServiceConstants.WEB_URL_KEY), getBaseContext());
    }
}
