package org.quanerix.web;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.quanerix.util.PermissionUtil;
import org.quanerix.web.utils.WebClientCallback;
import org.quanerix.web.utils.WebConstants;

/**
 * Reports the outcome of each page load to its host, and asks for the webinar's permissions when a
 * webinar page starts loading.
 */
public class MedinaWebViewClient extends WebViewClient {

    private final Activity mActivity;
    private final WebClientCallback mCallback;
    private boolean mLoadFailed;

    public MedinaWebViewClient(Activity activity, WebClientCallback callback) {
        mActivity = activity;
        mCallback = callback;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        mLoadFailed = false;
        if (WebConstants.WEBINAR.equals(Uri.parse(url).getHost())) {
            PermissionUtil.initPermissions(mActivity, WebConstants.CHECK_PERMISSION_WEBINAR_REQUEST_CODE);
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Only the page itself counts; a failed image or script leaves the page shown.
        if (request.isForMainFrame()) {
            mLoadFailed = true;
            mCallback.onError();
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (mLoadFailed) {
            mCallback.onPageFinishedWithError();
        } else {
            mCallback.onPageFinished();
        }
    }
}
