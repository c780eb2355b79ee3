/*
 * Shows a page in a WebView: the link passed in the launching intent's WEB_URL_KEY extra, or
 * WebConstants.BASE_URL when there is none. MedinaWebViewClient reports each load back through the
 * WebClientCallback methods, which switch between the page and the error text. The chrome client
 * is created once and kept, so activity results and permission results reach the image loader that
 * the page's file chooser used. All fields are set in onCreate, so every callback depends on
 * onCreate having run first.
 */
package org.quanerix;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import org.quanerix.fb.utils.ServiceConstants;
import org.quanerix.util.PermissionUtil;
import org.quanerix.web.MedinaWebChromeClient;
import org.quanerix.web.MedinaWebViewClient;
import org.quanerix.web.utils.InternetConnection;
import org.quanerix.web.utils.WebClientCallback;
import org.quanerix.web.utils.WebConstants;

/**
 * The launcher: shows the site, or the link that a push notification hands over, in a WebView.
 * A page that fails to load is replaced by an error text.
 */
public class MainActivity extends AppCompatActivity implements WebClientCallback {

    private WebView mWebView;
    private TextView mErrorText;
    /**
     * Kept so that onActivityResult and onRequestPermissionsResult reach the same image loader; a
     * new client here would lose the page's pending file request.
     */
    private MedinaWebChromeClient mChromeClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mWebView = findViewById(R.id.web_view);
        mErrorText = findViewById(R.id.error_text);
        final WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        // Puts WebConstants.USER_AGENT in front of the WebView's default agent string and keeps
        // the default after it; the tests check only the prefix.
        settings.setUserAgentString(WebConstants.USER_AGENT + settings.getUserAgentString());
        mChromeClient = new MedinaWebChromeClient(this);
        mWebView.setWebChromeClient(mChromeClient);
        // The activity is passed twice: as the Activity that shows permission prompts, and as the
        // callback that receives load outcomes.
        mWebView.setWebViewClient(new MedinaWebViewClient(this, this));
        final String link = getIntent().getStringExtra(ServiceConstants.WEB_URL_KEY);
        mWebView.loadUrl(link != null ? link : WebConstants.BASE_URL);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded whatever its request code, so any filtering by code happens in
        // loadResult.
        mChromeClient.getImageLoader().loadResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Once granted, the chooser opens for the page's pending file request.
        if (PermissionUtil.onRequestPermissionsResult(this, requestCode, permissions, grantResults)
                && requestCode == WebConstants.CHECK_PERMISSION_AVATAR_REQUEST_CODE) {
            mChromeClient.getImageLoader().openImageChooserActivity();
        }
    }

    @Override
    public void onError() {
        // The text is chosen by connectivity: online gives page_load_error, offline gives
        // no_internet_connection. The WebView is not hidden here; onPageFinishedWithError does
        // that when the load ends.
        mErrorText.setText(InternetConnection.isOnline(this) ? R.string.page_load_error : R.string.no_internet_connection);
        mErrorText.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageFinished() {
        // This is the only place that hides the error text, so it also clears an error left by an
        // earlier failed load.
        mErrorText.setVisibility(View.GONE);
        mWebView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageFinishedWithError() {
        // The WebView's own error page stays hidden behind the error text.
        mWebView.setVisibility(View.INVISIBLE);
    }
}
