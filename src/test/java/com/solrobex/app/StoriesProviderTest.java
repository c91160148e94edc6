/*
 * Checks the story provider's upsert and the fetch service against a local test backend serving
 * JSON feeds, and the ad slots of the story list adapter. setUp loads sections and categories from
 * the backend's data file and registers a local receiver that collects every "fetched" broadcast
 * for the tests to count and inspect. fetch starts the fetch service with the extras a tab pull
 * sends and runs it to completion, and rows reads the table back with one line per row.
 */
package com.solrobex.app;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.widget.FrameLayout;

import com.solrobex.app.pull.BDNFetchStoriesService;
import com.talvatix.mnewsapp.setup.SectionsAndCategories;
import com.talvatix.mnewsapp.utils.MNSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import backend.NewsBackend;
import host.AndroidHost;

import static com.solrobex.app.data.BDNStoriesContentProvider.CONTENT_URI;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The rules under the story lists: the provider's upsert, the feed fetch and the ad slots. */
@RunWith(RobolectricTestRunner.class)
public class StoriesProviderTest {

    /**
     * Feed base URL; a feed's full URL is also the key of its time-lapse stamp.
     */
    private static final String FEEDS = "http://newsportal.example/app/feeds/";

    private NewsBackend mBackend;
    private Application mApp;
    private ContentResolver mResolver;
    private final List<Intent> mBroadcasts = new ArrayList<Intent>();

    @Before
    public void setUp() throws Exception {
        mBackend = NewsBackend.start();
        AndroidHost.startApp();
        mApp = RuntimeEnvironment.getApplication();
        mResolver = mApp.getContentResolver();
        SectionsAndCategories.getInstance(mApp).loadSectionsAndCategories(
                new String(Files.readAllBytes(Paths.get("stubs/backend/data/seccats.json")), "UTF-8"));
        LocalBroadcastManager.getInstance(mApp).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mBroadcasts.add(intent);
            }
        }, new IntentFilter("com.talvatix.fetchstores.fetched"));
    }

    @After
    public void tearDown() {
        mBackend.stop();
    }

    @Test
    public void upsertInsertsIgnoresOrUpdatesAndTheUriTellsWhich() {
        ContentValues values = story(1800, "Story", "2026-12-11 10:00:00");
        // The last segment of the returned URI reports the outcome: 2 for a new row, 0 when the
        // same sid comes again with an unchanged moddate, and 1 when a later moddate replaces the
        // row.
        assertEquals("stories/2", mResolver.insert(CONTENT_URI, values).toString());
        assertEquals("stories/0", mResolver.insert(CONTENT_URI, values).toString());
        values.put("stories_moddate", "2026-12-11 11:00:00");
        values.put("stories_title", "Story, updated");
        assertEquals("stories/1", mResolver.insert(CONTENT_URI, values).toString());
        // A single row results, carrying the updated title and serialid 1000.
        assertEquals(Arrays.asList("1800 1 1000 Story, updated"), rows(null));
    }

    @Test
    public void fetchesKeepTheCategoryBitsAndHomeRenumbers() throws Exception {
        // Traced: Home stores 1001 to 1004 with catflags 1; Politics adds 1101 and 1102 with flag
        // 2 and turns 1001 into 3; the Politics feed fetched as Home sets bit 1 on its items and
        // renumbers them 1 to 3 in feed order, while 1002 to 1004 keep the 102 to 104 from the
        // first Home fetch.
        fetch("Home", "home.json", false);
        fetch("Politics", "politics.json", false);
        fetch("Home", "politics.json", false);
        assertEquals(Arrays.asList("1001 3 1 Budget passes in parliament", "1101 3 2 Election commission sets date",
                "1102 3 3 Opposition calls for talks", "1002 1 102 City opens new metro line",
                "1003 1 103 River cleanup draws volunteers", "1004 1 104 Winter fair opens downtown"),
                rows("stories_serialid"));
    }

    @Test
    public void aFeedIsFetchedAgainOnlyTenSecondsAfterItsLastFetch() throws Exception {
        fetch("Home", "home.json", true);
        fetch("Politics", "politics.json", true);
        fetch("Home", "home.json", true);
        // With checkTime set, the repeated Home fetch within ten seconds sends no request but
        // still broadcasts, giving two requests and three broadcasts.
        assertEquals(2, mBackend.requests().size());
        assertEquals(3, mBroadcasts.size());
        // Rewinding the feed's stamp by 11 seconds, past the ten-second limit, makes the next Home
        // fetch request the feed again.
        new MNSettings(mApp).resetTimeLapseForKey(FEEDS + "home.json", -11);
        fetch("Home", "home.json", true);
        assertEquals("GET /app/feeds/home.json", mBackend.requests().get(2));
    }

    @Test
    public void itemsBeforeOneMissingAFieldAreKept() throws Exception {
        // An item missing a field ends the import; the two complete items before it are stored
        // under Politics' flag 2, and the broadcast reports two inserts.
        fetch("Politics", "missing_field.json", false);
        assertEquals(Arrays.asList("1701 2 1000 First complete item", "1702 2 1000 Second complete item"),
                rows("stories_sid"));
        assertEquals(2, mBroadcasts.get(0).getIntExtra("insertCount", 0));
    }

    @Test
    public void aFailedFeedStoresNothingAndStillBroadcasts() throws Exception {
        // A feed the backend doesn't serve stores nothing, and the broadcast still names the
        // category.
        fetch("Sports", "gone.json", false);
        assertEquals(0, rows(null).size());
        assertEquals("Sports", mBroadcasts.get(0).getStringExtra("catName"));
    }

    @Test
    public void adSlotsSitAmongTheRowsAndTwelveOClockIsNoon() throws Exception {
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // Nine rows timed today from 12:39 down to 12:31, so descending order lists Row 0 first
        // and Row 8 (12:31) last.
        for (int i = 0; i < 9; i++) {
            mResolver.insert(CONTENT_URI, story(1810 + i, "Row " + i, today + " 12:3" + (9 - i) + ":00"));
        }
        Cursor cursor = mResolver.query(CONTENT_URI, null, null, null, "stories_pubdate DESC");
        BDNStoryListCursorAdapter adapter = new BDNStoryListCursorAdapter(mApp, cursor);
        List<String> shown = new ArrayList<String>();
        String date = null;
        for (int p = 0; p < adapter.getItemCount(); p++) {
            BDNStoryListCursorAdapter.ViewHolder holder =
                    adapter.createViewHolder(new FrameLayout(mApp), adapter.getItemViewType(p));
            adapter.bindViewHolder(holder, p);
            shown.add(holder.mTxtTitle == null ? "(ad)" : holder.mTxtTitle.getText().toString());
            date = holder.mTxtPubDate == null ? date : holder.mTxtPubDate.getText().toString();
        }
        // With nine stories the adapter gives 11 items, with ads at positions 1 and 8.
        assertEquals(Arrays.asList("Row 0", "(ad)", "Row 1", "Row 2", "Row 3", "Row 4", "Row 5", "Row 6",
                "(ad)", "Row 7", "Row 8"), shown);
        // The last date bound is Row 8's, 12:31, and it must read as a relative time from noon, so
        // a "12" hour parses as noon and not midnight; either of two nows is accepted in case the
        // minute turns during the test.
        long noon = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(today + " 12:31").getTime();
        long now = System.currentTimeMillis();
        assertTrue(date, date.equals(relative(noon, now)) || date.equals(relative(noon, now - 60000)));
        cursor.close();
    }

    private static String relative(long time, long now) {
        // Minute resolution and no flags, the form the adapter's date text is compared against.
        return DateUtils.getRelativeTimeSpanString(time, now, DateUtils.MINUTE_IN_MILLIS, 0).toString();
    }

    private static ContentValues story(int sid, String title, String date) {
        ContentValues values = new ContentValues();
        // Catflags 1 and section 1 place each story in the first category of section 1, the
        // section the fetch helper also uses.
        values.put("stories_sid", sid);
        values.put("stories_title", title);
        values.put("stories_pubdate", date);
        values.put("stories_moddate", date);
        values.put("stories_catflags", 1);
        values.put("stories_sectionid", 1);
        return values;
    }

    /** Runs the fetch of an English category as the tab's pull starts it. */
    private void fetch(String catName, String feed, boolean checkTime) throws Exception {
        Intent intent = new Intent(mApp, BDNFetchStoriesService.class);
        intent.putExtra("catName", catName);
        intent.putExtra("catLabel", catName);
        intent.putExtra("sectionid", 1);
        intent.putExtra("feedurl", FEEDS + feed);
        intent.putExtra("checktimelapse", checkTime);
        // An empty pushed sid makes this a category fetch and not a single-story fetch.
        intent.putExtra("pushedsid", "");
        intent.putExtra("uriString", CONTENT_URI.toString());
        mApp.startService(intent);
        // The started service runs only when the host runs it; idling afterwards delivers the
        // broadcast to the receiver.
        AndroidHost.runStartedServices();
        AndroidHost.idle();
    }

    /** "sid catflags serialid title" of every stored row. */
    private List<String> rows(String order) {
        Cursor c = mResolver.query(CONTENT_URI, new String[]{"stories_sid", "stories_catflags",
                "stories_serialid", "stories_title"}, null, null, order);
        List<String> rows = new ArrayList<String>();
        while (c.moveToNext()) {
            rows.add(c.getString(0) + " " + c.getInt(1) + " " + c.getInt(2) + " " + c.getString(3));
        }
        c.close();
        return rows;
    }
}
