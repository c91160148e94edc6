package com.talvatix.mnewsapp.video;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Plays the Vimeo video named by the "videoId" extra: its player page in a full-screen WebView.
 */
public class PlayerActivity extends AppCompatActivity {

    public static final String EXTRA_VIDEO_ID = "videoId";

    private WebView mWebView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mWebView = new WebView(this);
        // The Vimeo player is a JavaScript page.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebChromeClient(new WebChromeClient());
        setContentView(mWebView);

        String videoId = getIntent().getStringExtra(EXTRA_VIDEO_ID);
        mWebView.loadUrl("https://player.vimeo.com/video/" + videoId + "?autoplay=1");
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before super.onDestroy and is not used after this.
        mWebView.destroy();
        super.onDestroy();
    }
}
