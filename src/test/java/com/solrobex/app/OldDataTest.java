/*
 * Exercises the upgrade path from older databases. Each test writes a database by hand at an old
 * schema version, then starts the app and checks that the rows end up converted in the provider's
 * table and that the old-data flag is cleared. oldDatabase builds the version-4 "stories" table,
 * and row reads one converted row back through the content provider as
 * "sectionid,hasvideo,fullimgurl". setUp only starts the backend, because each test must create
 * its old database before AndroidHost.startApp runs.
 */
package com.solrobex.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.widget.RecyclerView;

import com.talvatix.mnewsapp.data.Constants;
import com.talvatix.mnewsapp.data.CursorRecyclerViewAdapter;
import com.talvatix.mnewsapp.data.StoriesDbHelper;
import com.talvatix.mnewsapp.utils.MNSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import backend.NewsBackend;
import host.AndroidHost;

import static com.solrobex.app.data.BDNStoriesContentProvider.CONTENT_URI;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class OldDataTest {

    /**
     * An embedded YouTube player tag whose video id, abc123, reappears in the thumbnail URL the
     * migration derives.
     */
    private static final String YOUTUBE = "<iframe src=\"https://www.youtube.com/embed/abc123?rel=0\">";
    private NewsBackend mBackend;
    private Context mApp;

    @Before
    public void setUp() {
        mBackend = NewsBackend.start();
        mApp = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        mBackend.stop();
    }

    /** The database an update finds: version 4, its rows (sid, catflags, content) in "stories". */
    private void oldDatabase(Object[][] rows) {
        // Written under the same name the checks later reopen, so the app meets this file as an
        // existing install.
        SQLiteDatabase db = mApp.openOrCreateDatabase("solrobex", 0, null);
        db.execSQL("CREATE TABLE stories(catflags INTEGER, favourite INTEGER, read INTEGER, moddate TEXT,"
                + " pubdate TEXT, author TEXT, content TEXT, desc TEXT, guid TEXT, imageurl TEXT,"
                + " link TEXT, search_tags TEXT, sid TEXT, title TEXT, tnurl TEXT)");
        for (Object[] row : rows) {
            ContentValues v = new ContentValues();
            v.put("sid", (String) row[0]);
            v.put("catflags", (Integer) row[1]);
            v.put("content", (String) row[2]);
            v.put("title", "Old " + row[0]);
            v.put("imageurl", "http://old.example/" + row[0] + ".jpg");
            db.insert("stories", null, v);
        }
        // Version 4 is the schema level the app must migrate from at its next start.
        db.setVersion(4);
        db.close();
    }

    private String row(String sid) {
        // The sid is concatenated into the selection, so callers pass digit-only sids.
        Cursor c = mApp.getContentResolver().query(CONTENT_URI, new String[]{"stories_sectionid",
                "stories_hasvideo", "stories_fullimgurl"}, "stories_sid=" + sid, null, null);
        c.moveToFirst();
        String text = c.getInt(0) + "," + c.getInt(1) + "," + c.getString(2);
        c.close();
        return text;
    }

    @Test
    public void oldStoriesAreMigratedAndListedAfterTheUpdate() throws Exception {
        oldDatabase(new Object[][]{{"501", 1, "<p>Old</p>"}, {"502", 2, "<p>Older</p>"}});
        AndroidHost.startApp();
        final BDNMainActivity a = Robolectric.buildActivity(BDNMainActivity.class).setup().get();
        // The update announces itself with a toast and must already be finished when setup()
        // returns: the flag is cleared and the old table emptied.
        assertTrue(ShadowToast.showedToast("Updating old data…"));
        assertFalse(new MNSettings(mApp).isOldDataPresent());
        Cursor old = mApp.openOrCreateDatabase("solrobex", 0, null).rawQuery("SELECT * FROM stories", null);
        assertEquals(0, old.getCount());
        old.close();
        // Listing is asynchronous, so the home list's cursor is polled for sid 501; the guards
        // cover a list not yet inflated and a cursor that is missing or was closed by a swap.
        assertTrue(AndroidHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                RecyclerView home = (RecyclerView) a.findViewById(R.id.recyclerview);
                Cursor c = home == null ? null : ((CursorRecyclerViewAdapter) home.getAdapter()).getCursor();
                for (int i = 0; c != null && !c.isClosed() && c.moveToPosition(i); i++) {
                    if (c.getString(c.getColumnIndex("stories_sid")).equals("501")) {
                        return true;
                    }
                }
                return false;
            }
        }));
    }

    @Test
    public void flaggedStoriesBecomeVideos() throws Exception {
        // Two rows carry catflags 0x101 and one carries plain 1. Traced through the asserts: 601
        // (0x101, YouTube) comes out English with hasvideo 1 and the YouTube thumbnail as its
        // image; 602 (0x101, Vimeo) comes out English with hasvideo 1 and an empty image; 603 (1,
        // YouTube) comes out Tamil with hasvideo 0 and keeps its old imageurl.
        oldDatabase(new Object[][]{{"601", 0x101, YOUTUBE},
                {"602", 0x101, "<iframe src=\"https://player.vimeo.com/video/42\">"}, {"603", 1, YOUTUBE}});
        AndroidHost.startApp();
        // Runs the migration directly through the provider's call method, so the rows can be read
        // without building the main screen.
        mApp.getContentResolver().call(CONTENT_URI, "migrate", null, null);
        assertEquals(Constants.SECTION_ID_ENGLISH + ",1,https://img.youtube.com/vi/abc123/sddefault.jpg",
                row("601"));
        assertEquals(Constants.SECTION_ID_ENGLISH + ",1,", row("602"));
        assertEquals(Constants.SECTION_ID_TAMIL + ",0,http://old.example/603.jpg", row("603"));
    }

    @Test
    public void versionFiveUpgradeKeepsRowsAndAddsColumns() throws Exception {
        // The current create statement is read by reflection, and the regex strips the
        // insidetitle, insideleadtext, byline, storytype and related columns, leaving a table
        // shaped like version 5.
        Field create = StoriesDbHelper.class.getDeclaredField("DATABASE_CREATE_LIST_TABLE");
        create.setAccessible(true);
        SQLiteDatabase db = mApp.openOrCreateDatabase("solrobex", 0, null);
        db.execSQL(((String) create.get(null))
                .replaceAll("stories_(insidetitle|insideleadtext|byline|storytype) TEXT, |, stories_related TEXT", ""));
        db.execSQL("INSERT INTO stories_table(stories_sid, stories_title) VALUES (701, 'Kept')");
        db.setVersion(5);
        db.close();
        AndroidHost.startApp();
        assertFalse(new MNSettings(mApp).isOldDataPresent());
        // Projecting the added columns makes SQLite reject the query unless the upgrade added
        // them; finding the kept row shows the upgrade altered the table instead of recreating it.
        Cursor c = mApp.getContentResolver().query(CONTENT_URI,
                new String[]{"stories_title", "stories_insidetitle", "stories_insideleadtext",
                        "stories_byline", "stories_storytype", "stories_related"}, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("Kept", c.getString(0));
        c.close();
    }
}
