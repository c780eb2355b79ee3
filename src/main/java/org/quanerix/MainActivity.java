package org.quanerix;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import org.quanerix.fb.utils.ServiceConstants;
import org.quanerix.web.MedinaWebChromeClient;
import org.quanerix.web.utils.WebConstants;

/**
 * The launcher: shows the site, or the link that a push notification hands over, in a WebView.
 */
public class MainActivity extends AppCompatActivity {

    private WebView mWebView;
    private MedinaWebChromeClient mChromeClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mWebView = findViewById(R.id.web_view);
        final WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setUserAgentString(WebConstants.USER_AGENT + settings.getUserAgentString());
        mChromeClient = new MedinaWebChromeClient(this);
        mWebView.setWebChromeClient(mChromeClient);
        final String link = getIntent().getStringExtra(ServiceConstants.WEB_URL_KEY);
        mWebView.loadUrl(link != null ? link : WebConstants.BASE_URL);
    }
}
