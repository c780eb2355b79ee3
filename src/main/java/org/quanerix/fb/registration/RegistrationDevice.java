package org.quanerix.fb.registration;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;
import org.quanerix.fb.utils.ServiceConstants;
import org.quanerix.web.utils.WebConstants;

/**
 * Registers this device's FCM token with the site, so that the site can send it push messages.
 */
public class RegistrationDevice {

    private static final String TAG = RegistrationDevice.class.getSimpleName();

    /**
     * The registration request runs here, off the main thread.
     */
    private static final Executor sExecutor = Executors.newSingleThreadExecutor();

    /**
     * Registers the current token. With rebuild false, a token that is already registered is not
     * sent again.
     */
    public static void createRegistrationModel(final Context context, final boolean rebuild) {
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(sExecutor,
                token -> registerDevice(context, token, rebuild, ServiceConstants.REGISTER_TOKEN_URL));
    }

    /**
     * POSTs {"token": token} to url. Only a 2xx answer makes the token remembered as registered.
     */
    static void registerDevice(Context context, String token, boolean rebuild, String url) {
        final SharedPreferences preferences =
            context.getSharedPreferences(WebConstants.APP_PREFERENCES_REGISTRATION, Context.MODE_PRIVATE);
        if (!rebuild && token.equals(preferences.getString(WebConstants.PUSH_TOKEN, null))) {
            return;
        }

        try {
            final byte[] model = new JSONObject().put(WebConstants.PUSH_TOKEN, token).toString()
                    .getBytes(StandardCharsets.UTF_8);
            final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(model);
            }
            final int code = connection.getResponseCode();
            connection.disconnect();
            if (code / 100 != 2) {
                Log.e(TAG, "Registration refused: HTTP " + code);
                return;
            }
            preferences.edit().putString(WebConstants.PUSH_TOKEN, token).apply();
        } catch (IOException | JSONException ex) {
            Log.e(TAG, "Registration failed", ex);
        }
    }
}
