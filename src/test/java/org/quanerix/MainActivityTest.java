/*
 * Launches MainActivity twice under Robolectric, once with no extras and once with a link extra,
 * and checks the last URL its WebView loaded and the settings that onCreate applies.
 */
package org.quanerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.quanerix.fb.utils.ServiceConstants;
import org.quanerix.web.MedinaWebChromeClient;
import org.quanerix.web.utils.WebConstants;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsTheSiteOrTheHandedLink() {
        // setup() runs the lifecycle through onCreate, so loadUrl has already been called by the
        // time the WebView is read.
        WebView webView = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.web_view);
        assertEquals(WebConstants.BASE_URL, shadowOf(webView).getLastLoadedUrl());
        assertTrue(shadowOf(webView).getWebChromeClient() instanceof MedinaWebChromeClient);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getUserAgentString().startsWith(WebConstants.USER_AGENT));

        // This launch carries WEB_URL_KEY, which onCreate prefers over BASE_URL.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(ServiceConstants.WEB_URL_KEY, "https://app-host.example/news/1");
        webView = Robolectric.buildActivity(MainActivity.class, intent).setup().get().findViewById(R.id.web_view);
        assertEquals("https://app-host.example/news/1", shadowOf(webView).getLastLoadedUrl());
    }
}
