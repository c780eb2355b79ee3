/*
 * Calls registerDevice directly, bypassing the FCM token lookup and the executor. A local HTTP
 * server is started before each test and stopped after it. Each test checks both what the server
 * received, in server.tokens, and what the preferences remember.
 */
package org.quanerix.fb.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.quanerix.stubs.RegistrationServer;
import org.quanerix.web.utils.WebConstants;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RegistrationDeviceTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Uses the same preference file and PUSH_TOKEN key that registerDevice reads and writes.
     */
    private final SharedPreferences preferences =
        context.getSharedPreferences(WebConstants.APP_PREFERENCES_REGISTRATION, Context.MODE_PRIVATE);
    private RegistrationServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; url() reports the port actually bound.
        server = new RegistrationServer(0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void tokenIsSentAndRememberedOnceRegistered() {
        RegistrationDevice.registerDevice(context, "token-1", true, server.url());
        assertEquals(List.of("token-1"), server.tokens);
        assertEquals("token-1", preferences.getString(WebConstants.PUSH_TOKEN, null));

        // Without a rebuild, a token that is already registered is not sent again; with one, it is.
        RegistrationDevice.registerDevice(context, "token-1", false, server.url());
        assertEquals(1, server.tokens.size());
        RegistrationDevice.registerDevice(context, "token-1", true, server.url());
        assertEquals(2, server.tokens.size());
    }

    @Test
    public void refusedOrFailedRegistrationRemembersNothing() {
        // The server's pattern needs at least one character between the quotes, so an empty token
        // is answered with 400 and registerDevice returns before storing anything.
        RegistrationDevice.registerDevice(context, "", true, server.url());
        assertNull(preferences.getString(WebConstants.PUSH_TOKEN, null));

        String url = server.url();
        // With the server stopped, the connection fails with an IOException. registerDevice
        // catches and logs it, and stores nothing.
        server.stop();
        RegistrationDevice.registerDevice(context, "token-2", true, url);
        assertNull(preferences.getString(WebConstants.PUSH_TOKEN, null));
    }
}
