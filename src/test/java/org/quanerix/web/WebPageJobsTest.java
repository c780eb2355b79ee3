/*
 * Calls the chrome client and the view client that MainActivity set on its WebView, in the order a
 * WebView would. The tests cover the image chooser with its permission prompts, the error display
 * after a load, the webinar permission prompt, fullscreen video, and page permission requests by
 * origin. start registers MediaProvider, launches the activity, takes both clients and mounts
 * external storage. Each test then works on those fields, and the dialog checks read the latest
 * dialog shown.
 */
package org.quanerix.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.quanerix.MainActivity;
import org.quanerix.R;
import org.quanerix.web.utils.WebConstants;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Plays the WebView's part: calls the clients that MainActivity set on its WebView, as it would.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPageJobsTest {

    /**
     * The permissions the avatar flow asks for; results are passed back with both granted or both
     * denied.
     */
    private static final String[] AVATAR = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private MainActivity activity;
    private WebView webView;
    private WebChromeClient chrome;
    private WebViewClient client;
    /**
     * The last value the page's file callback received; null means the pick was cancelled or could
     * not be offered.
     */
    private Uri[] received;

    /** Plays the device's media provider, which Android asks to scan the camera's output file. */
    public static class MediaProvider extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            // Answers every call with one content URI under EXTRA_STREAM. The other overrides
            // return empty values.
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return out;
        }
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void start() {
        // Registered before the activity starts, so the provider already exists when the camera
        // flow uses the media store.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.web_view);
        chrome = shadowOf(webView).getWebChromeClient();
        client = shadowOf(webView).getWebViewClient();
        // Mounted storage lets the camera's output file be prepared; the first test unmounts it at
        // the end to reach the failure path.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private String dialogMessage() {
        // Reads the message text of the most recent dialog, which here is a permission
        // explanation.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private ShadowActivity.IntentForResult chooseFile() {
        // The chooser params are null. The result is the next activity started for a result, or
        // null when none was started.
        chrome.onShowFileChooser(webView, (ValueCallback<Uri[]>) uris -> received = uris, null);
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void imageUploadAsksFirstThenHandsThePickToThePage() {
        // The permissions are not granted yet, so no chooser starts; an explanation dialog appears
        // instead.
        assertNull(chooseFile());
        assertEquals(activity.getString(R.string.avatar_permission_explain_in_app), dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the click, so the permission request has
        // been made before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(WebConstants.CHECK_PERMISSION_AVATAR_REQUEST_CODE, shadowOf(activity).getLastRequestedPermission().requestCode);

        // The grant is recorded in the shadow first, then the result is delivered as the system
        // would deliver it, and the chooser opens.
        shadowOf(activity.getApplication()).grantPermissions(AVATAR);
        activity.onRequestPermissionsResult(1, AVATAR, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(2888, chooser.requestCode);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // A result that carries data reaches the page as a one-element array holding that URI.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, received);

        // The permissions are already granted now, so chooseFile starts the chooser at once;
        // cancelling it hands null to the page.
        shadowOf(activity).receiveResult(chooseFile().intent, Activity.RESULT_CANCELED, null);
        assertNull(received);

        // The camera saves to the prepared file and returns an intent without data.
        shadowOf(activity).receiveResult(chooseFile().intent, Activity.RESULT_OK, new Intent());
        // A camera result without data is expected to hand the page a file URI, taken from the
        // file prepared before the chooser started.
        assertEquals("file", received[0].getScheme());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // Set to non-null first, so that the null asserted afterwards proves the callback was
        // answered with null.
        received = new Uri[0];
        chooseFile();
        assertNull(received);
    }

    @Test
    public void denialForGoodShowsTheDeniedExplanation() {
        // Both permissions are denied: the denied explanation is expected, and no chooser is
        // started.
        activity.onRequestPermissionsResult(1, AVATAR, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.avatar_permission_explain_denied), dialogMessage());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    /**
     * Replays the WebView's call order: start, an optional main-frame error, then finish.
     * onPageStarted resets the failure flag, so each load is judged on its own.
     */
    private void load(String url, boolean fails) {
        client.onPageStarted(webView, url, null);
        if (fails) {
            // isForMainFrame returns true, the only kind of error MedinaWebViewClient counts; the
            // error argument is passed as null because onReceivedError does not read it.
            client.onReceivedError(webView, new WebResourceRequest() {
                public Uri getUrl() { return Uri.parse(url); }
                public boolean isForMainFrame() { return true; }
                public boolean isRedirect() { return false; }
                public boolean hasGesture() { return false; }
                public String getMethod() { return "GET"; }
                public Map<String, String> getRequestHeaders() { return Map.of(); }
            }, null);
        }
        client.onPageFinished(webView, url);
    }

    @Test
    public void pageLoadShowsThePageOrTellsWhyItFailed() {
        TextView error = activity.findViewById(R.id.error_text);
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, the failure is expected to show no_internet_connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        load(WebConstants.BASE_URL, true);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(activity.getString(R.string.no_internet_connection), error.getText().toString());
        // onPageFinishedWithError hid the WebView, and the error text stays visible in its place.
        assertEquals(View.INVISIBLE, webView.getVisibility());

        // The network is restored and the same failure is replayed, so the text is expected to
        // switch to page_load_error.
        shadowOf(cm).setActiveNetworkInfo(network);
        load(WebConstants.BASE_URL, true);
        assertEquals(activity.getString(R.string.page_load_error), error.getText().toString());

        // A clean load hides the error text and shows the WebView again.
        load(WebConstants.BASE_URL, false);
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());
    }

    @Test
    public void webinarPageAsksForItsPermissions() {
        // The host equals WebConstants.WEBINAR, so onPageStarted asks for the webinar permissions,
        // and the explanation dialog appears first.
        client.onPageStarted(webView, "https://" + WebConstants.WEBINAR + "/room/5", null);
        assertEquals(activity.getString(R.string.webinar_permission_explain_in_app), dialogMessage());
    }

    @Test
    public void fullscreenVideoTurnsLandscapeAndRestores() {
        // The orientation and system UI flags are saved first, so their restoration can be checked
        // after the video closes.
        View decor = activity.getWindow().getDecorView();
        View video = new View(activity);
        boolean[] hidden = {false};
        int orientation = activity.getRequestedOrientation();
        int systemUi = decor.getSystemUiVisibility();

        // Showing the custom view is expected to attach the video to the decor view and turn the
        // screen to landscape.
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        assertSame(decor, video.getParent());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

        // Hiding it is expected to detach the video, restore the saved orientation and flags, and
        // call the callback handed over with the view.
        chrome.onHideCustomView();
        assertNull(video.getParent());
        assertEquals(orientation, activity.getRequestedOrientation());
        assertEquals(systemUi, decor.getSystemUiVisibility());
        assertTrue(hidden[0]);
    }

    @Test
    public void pagePermissionsOnlyForTheAppsOwnSite() {
        // The granted list includes the same host in mixed case, so origins are expected to match
        // regardless of case. otherapp-host.example ends with app-host.example but is expected to
        // be denied, so a bare suffix match would fail this test.
        String[] granted = {"https://app-host.example/", "https://webinar.app-host.example/", "https://WEBINAR.App-Host.example/"};
        String[] denied = {"https://otherapp-host.example/", "https://elsewhere.example/"};
        for (String[] origins : new String[][]{granted, denied}) {
            for (String origin : origins) {
                boolean[] answer = new boolean[2];
                chrome.onPermissionRequest(new PermissionRequest() {
                    public Uri getOrigin() { return Uri.parse(origin); }
                    public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE}; }
                    // A grant counts only when both requested resources are granted.
                    public void grant(String[] resources) { answer[0] = resources.length == 2; }
                    public void deny() { answer[1] = true; }
                });
                // The reference comparison tells which list the origin came from: origins from the
                // granted list must be granted and not denied, and the reverse for the denied
                // list.
                assertEquals(origin, origins == granted, answer[0]);
                assertEquals(origin, origins == denied, answer[1]);
            }
        }
    }
}
