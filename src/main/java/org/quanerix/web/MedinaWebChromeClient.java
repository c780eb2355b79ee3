package org.quanerix.web;

import android.annotation.TargetApi;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

import org.quanerix.R;
import org.quanerix.web.utils.WebConstants;
import org.quanerix.web.utils.WebViewImageLoader;

/**
 * Handles fullscreen video, the file chooser and page permission requests for the WebView hosted
 * in mActivity.
 */
public class MedinaWebChromeClient extends WebChromeClient {

    @NonNull private final WebViewImageLoader mImageLoader;
    @NonNull private final AppCompatActivity mActivity;
    private int mOriginalOrientation;
    private int mOriginalSystemUiVisibility;
    private View mFullScreenView;
    private CustomViewCallback mFullscreenViewCallback;

    public MedinaWebChromeClient(@NonNull final AppCompatActivity activity) {
        mImageLoader = new WebViewImageLoader(activity);
        mActivity = activity;
    }

    @Override
    public void onShowCustomView(final View view, final CustomViewCallback callback) {
        final Window window = mActivity.getWindow();
        // A second show request while fullscreen exits fullscreen. The new view is not added and
        // its callback is not invoked.
        if (mFullScreenView != null) {
            // Already in fullscreen: leave it instead of showing another view.
            onHideCustomView();
            return;
        }
        // State is saved before the UI is changed, so onHideCustomView can restore exactly what
        // was there.
        mFullScreenView = view;
        // Save the current system visibility so it can be restored later.
        mOriginalSystemUiVisibility = window.getDecorView().getSystemUiVisibility();
        // Save the current activity orientation so it can be restored later.
        mOriginalOrientation = mActivity.getRequestedOrientation();
        // Save the callback so onHideCustomView can invoke it.
        mFullscreenViewCallback = callback;
        final FrameLayout decor = (FrameLayout) window.getDecorView();
        decor.addView(mFullScreenView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                                    ViewGroup.LayoutParams.MATCH_PARENT));
        window.getDecorView().setSystemUiVisibility(
                // Lay out the content as if the status bar were hidden.
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                // Lay out the content as if the navigation bar were hidden.
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                // Keep the content layout stable while the system bars show and hide.
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                // Hide the navigation bar.
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                // Hide the status bar.
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                // Keep the system bars hidden while the user interacts with the view.
                View.SYSTEM_UI_FLAG_IMMERSIVE);
        // Fullscreen video is forced to landscape. The saved orientation is restored on hide.
        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    @Override
    public void onHideCustomView() {
        final Window window = mActivity.getWindow();
        // Remove the custom view.
        ((FrameLayout)window.getDecorView()).removeView(mFullScreenView);
        mFullScreenView = null;
        // Restore the system visibility that was in effect before we entered fullscreen.
        window.getDecorView().setSystemUiVisibility(mOriginalSystemUiVisibility);
        // Restore the device orientation that was in effect before we entered fullscreen.
        mActivity.setRequestedOrientation(mOriginalOrientation);
        mFullscreenViewCallback.onCustomViewHidden();
        mFullscreenViewCallback = null;
    }

    /**
     * Returning true means this client owns filePathCallback. The callback is stored before the
     * permission check so that loadResult can answer it later. When permission is missing, the
     * chooser is not opened on this call.
     */
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        mImageLoader.setUploadMessageAboveL(filePathCallback);
        if (mImageLoader.checkPermission()) {
            mImageLoader.openImageChooserActivity();
        }

        return true;
    }

    @NonNull
    public WebViewImageLoader getImageLoader() {
        return mImageLoader;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onPermissionRequest(PermissionRequest request) {
        // Grants every requested resource, such as camera or microphone, only to pages served from
        // the app's own site. All other origins are denied.
        if (isAppOrigin(request.getOrigin())) {
            request.grant(request.getResources());
        } else {
            request.deny();
        }
    }

    /**
     * Matches the exact host or any subdomain. "webinar.app-host.example" passes.
     * "otherapp-host.example" fails because of the leading dot.
     */
    private static boolean isAppOrigin(Uri origin) {
        if (origin == null || origin.getHost() == null) {
            return false;
        }
        // Locale.ROOT keeps lowercasing independent of the device language.
        final String host = origin.getHost().toLowerCase(Locale.ROOT);
        return host.equals(WebConstants.WEB_ADDRESS_SITE) || host.endsWith("." + WebConstants.WEB_ADDRESS_SITE);
    }

    @Override
    public Bitmap getDefaultVideoPoster() {
        // Null lets the WebView fall back to its own poster when not in fullscreen.
        if (mFullScreenView == null) {
            return null;
        }

        return BitmapFactory.decodeResource(mActivity.getApplicationContext().getResources(), R.attr.buttonBarPositiveButtonStyle);
    }
}
