/*
 * Firebase messaging service that, on each new push token, runs the base handling and then calls
 * RegistrationDevice.createRegistrationModel with the application context and true.
 */
package org.quanerix.fb.service;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;

import org.quanerix.fb.registration.RegistrationDevice;

public class MedinaInstanceIdService extends FirebaseMessagingService {


    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
        RegistrationDevice.createRegistrationModel(getApplication().getApplicationContext(), true);
    }
}
