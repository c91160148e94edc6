/*
 * Shows the raw content of one feed: it reads the URL from its start intent, hands it to
 * RemoteFileContentFetcher with itself as the recipient, and puts the text that arrives in
 * contentReceived into the text view.
 */
package com.solrobex.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.TextView;

import com.talvatix.mnewsapp.setup.RemoteFileContentFetcher;
import com.talvatix.mnewsapp.setup.RemoteFileContentReceipient;

public class BDNRssDataViewActivity extends AppCompatActivity
    implements RemoteFileContentReceipient {

    private static final String TAG = BDNRssDataViewActivity.class.getSimpleName();
    /**
     * Intent extra key for the feed URL, set by BDNRssCheckFragment.
     */
    public static final String ARG_RSS_URL = "rss_url";

    TextView titleView;
    TextView textView;

    private String rssUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fmt_fragment_rss_data);

        titleView = (TextView) findViewById(R.id.rss_title);
        textView = (TextView) findViewById(R.id.rss_text);

        Intent data = getIntent();
        rssUrl = data.getStringExtra(ARG_RSS_URL);

        // The fetch starts only after the views are found, since contentReceived writes to
        // textView.
        fetchRssData(rssUrl);
    }

    private void fetchRssData(String rssUrl) {
        RemoteFileContentFetcher rfcf = new RemoteFileContentFetcher(rssUrl, this);
        rfcf.fetch();
    }

    @Override
    public void contentReceived(String content) {
        Log.d(TAG, "Content Received:" + content);
        textView.setText(content);
    }
}
