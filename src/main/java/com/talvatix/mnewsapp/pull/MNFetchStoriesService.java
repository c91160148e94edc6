/*
 * Base for background services that download one RSS feed, parse it with a subclass-supplied SAX
 * handler and hand the parsed stories to the subclass to save. Each intent carries the section,
 * category, feed URL and target URI. The counters are reset per intent so saveStories can set
 * them, and postNotification then broadcasts them locally under MSG_STORIES_FETCHED. Intents are
 * handled one at a time on the IntentService worker, so the instance fields belong to one request
 * at a time.
 */
package com.talvatix.mnewsapp.pull;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.talvatix.mnewsapp.data.Story;
import com.talvatix.mnewsapp.utils.MNSettings;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;


public abstract class MNFetchStoriesService extends IntentService {

	private static final String TAG = MNFetchStoriesService.class.getSimpleName();

	public static final String MSG_STORIES_FETCHED = "com.talvatix.fetchstores.fetched";

	public static final String EXTRA_CHECK_LAPSE = "checktimelapse"; // boolean; when true, the time since the last fetch is checked
	
	public static final String EXTRA_SECTION_ID = "sectionid";
	public static final String EXTRA_CAT_NAME = "catName";
    public static final String EXTRA_CAT_LABEL = "catLabel";
	public static final String EXTRA_FEED_URL = "feedurl";
	public static final String EXTRA_URI_STRING = "uriString";
	public static final String EXTRA_ITEMS_FETCHED= "itemsFetched";
	public static final String EXTRA_ITEMS_INSERTED= "insertCount";
	public static final String EXTRA_ITEMS_UPDATED= "updateCount";
    public static final String EXTRA_PUSHED_SID= "pushedsid";

    protected static final int MIN_TIME_BETWEEN_REFRESH = 10;

	protected int mSectionId;
	protected int mItemsFetched;
	protected int mInsertCount;
	protected int mUpdateCount;
    protected String mCatName;
    protected String mCatLabel;
    protected String mPushedSid;

	protected Uri mCurrentUri;
	
	public MNFetchStoriesService() {
		super(MNFetchStoriesService.class.getName());
		
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		boolean timeToFetch = true;

        mSectionId = intent.getIntExtra(EXTRA_SECTION_ID, 0);
        mCatName = intent.getStringExtra(EXTRA_CAT_NAME);
        mCatLabel = intent.getStringExtra(EXTRA_CAT_LABEL);
		String url = intent.getStringExtra(EXTRA_FEED_URL);
        mPushedSid = intent.getStringExtra(EXTRA_PUSHED_SID);
		
		// Reset per intent because the same service instance handles successive intents; only
		// saveStories is left to change them before the broadcast.
		mItemsFetched = 0;
		mInsertCount = 0;
		mUpdateCount = 0;

		String uriStr = intent.getStringExtra(EXTRA_URI_STRING);
		// Without a target URI the intent is dropped here, before any fetch and without the
		// completion broadcast.
		if (uriStr == null || uriStr.length() == 0)
			return;
		mCurrentUri = Uri.parse(uriStr);
		
		// Only check the time since the last fetch when asked to
		if (intent.getBooleanExtra(EXTRA_CHECK_LAPSE, false)) {
			MNSettings settings = new MNSettings(this);
			// The feed URL is the throttle key, so each feed is rate-limited separately rather
			// than the service as a whole.
			timeToFetch = settings.timeOkForActionWithKey(url, MIN_TIME_BETWEEN_REFRESH, true);
		} else {
			Log.d(TAG, "Lapsed time not checked");
		}
		if (timeToFetch) {
			try {
				SAXParserFactory parserFactory = SAXParserFactory.newInstance();
				SAXParser sp = parserFactory.newSAXParser();
				
				// Get XML parsing object for the parser
				XMLReader xr = sp.getXMLReader();
				// Do not resolve external entities from the remote feed
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				
				// Supply URL for the feed
				URL urlFeed = new URL(url);
				// Load handler
				MNRssHandler rssHandler = getRssHandler(mSectionId);
				
				xr.setContentHandler(rssHandler);
				
				// Parse the feed and save the stories
				InputStream feed = urlFeed.openStream();
				// The finally closes the stream even when parsing throws, and the exception still
				// reaches the catches below.
				try {
					xr.parse(new InputSource(feed));
				} finally {
					feed.close();
				}
				// Reached only after a complete parse; a network or parse error skips saving and
				// leaves the counters as reset above.
				saveStories(rssHandler.getStories());
				
				
			} catch (IOException e) {
				Log.e(TAG  + " RSS Handler IO", e.getMessage() + " >> " + e.toString());
			} catch (SAXException e) {
				Log.e(TAG  + " RSS Handler SAX", e.toString());
				
				e.printStackTrace();
			} catch (ParserConfigurationException e) {
				Log.e(TAG  + " RSS Handler Parser", e.toString());
			}
		} else {
			Log.d(TAG, String.format("Not time to fetch '%s' yet", url));
		}
		// Sent after a completed fetch, a skipped fetch and a failed fetch alike, so listeners
		// always hear back unless the URI check returned early.
		postNotification();
	}

	protected abstract void saveStories(List<Story> stories);
	
	protected abstract MNRssHandler getRssHandler(int sectionId);

	/**
	 * The extras repeat the request's section and category values, so a receiver can match each
	 * result to the request that caused it.
	 */
	protected void postNotification() {
		Intent intent = new Intent(MSG_STORIES_FETCHED);
        
		intent.putExtra(EXTRA_SECTION_ID, mSectionId) ;
        intent.putExtra(EXTRA_CAT_NAME, mCatName);
		intent.putExtra(EXTRA_CAT_LABEL, mCatLabel);
		intent.putExtra(EXTRA_ITEMS_FETCHED, mItemsFetched);
		intent.putExtra(EXTRA_ITEMS_INSERTED, mInsertCount);
		intent.putExtra(EXTRA_ITEMS_UPDATED, mUpdateCount);
        intent.putExtra(EXTRA_PUSHED_SID, mPushedSid);
		
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		
	}
}
