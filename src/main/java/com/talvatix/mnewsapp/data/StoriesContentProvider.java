/*
 * Exposes a single SQLite stories table through the Android content-provider API, using a database
 * opened from a subclass-supplied helper. On creation it either runs a gated purge of old,
 * non-favourite stories or, when the helper dropped and rebuilt the table, records that old data
 * awaits migration. insert asks canInsert to compare the incoming row with any stored row of the
 * same sid, then skips, updates or adds it. call serves two extra operations: returning one story
 * as JSON, and copying rows from an older stories table into the current one before emptying it.
 * Writes notify the resolver so cursors from query can refresh.
 */
package com.talvatix.mnewsapp.data;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;

import com.google.gson.Gson;
import com.talvatix.mnewsapp.utils.MNSettings;
import com.talvatix.mnewsapp.utils.MNUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class StoriesContentProvider extends ContentProvider {
    private static final String TAG = "StoriesContentProvider";

    // URI match codes
    private static final int STORIES = 1;
    private static final int STORY_ID = 2;
    private static final int CAT_ID = 3;
    /**
     * 24*60*60 = 86400, passed to MNSettings.timeOkForActionWithKey in deleteOldStories as the
     * interval that gates the cleanup.
     */
    private static final int TIME_BETWEEN_DB_CLEANUP = 24 * 60 * 60;

    /**
     * Writable handle opened in onCreate and shared by every CRUD method and by call.
     */
    protected SQLiteDatabase database;

    // Content Provider name and the endpoint path
    public static String AUTHORITY = "com.selliyal.app.data.StoriesContentProvider";
    protected static final String BASE_PATH = "stories";
    /**
     * Built from AUTHORITY when the class is initialised, so it ends in /stories; query registers
     * every cursor it returns on this URI.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/"
            + BASE_PATH);

    public static final String CONTENT_ITEM_TYPE = "Stories";
    public static final String KEY_STORY = "story";

    /**
     * These are the method names that call() acts on; any other name makes call return null.
     */
    public static final String CALL_GET_STORY = "getStory";
    public static final String CALL_MIGRATE_DATA = "migrate";

    /**
     * Results of canInsert; insert returns the chosen code as the last segment of its result URI,
     * e.g. stories/2 after a new row.
     */
    public static final int INSERT_IGNORE = 0;
    public static final int INSERT_UPDATE = 1;
    public static final int INSERT_INSERT = 2;

    /**
     * Created in onCreate; holds the old-data flag, the cleanup timing key and the age limit for
     * cleanup.
     */
    protected MNSettings sp;

    /**
     * Subclass hook that derives a category flag value from a category name and a section id.
     */
    protected abstract int getCatFlag(String catName, int sectionId);

    // create UriMatcher
    private static final UriMatcher uriMatcher = new UriMatcher(
            UriMatcher.NO_MATCH);

    static {
        // '#' matches a numeric path segment, so these patterns are stories, stories/<number> and
        // stories/catid/<number>.
        uriMatcher.addURI(AUTHORITY, BASE_PATH, STORIES);
        uriMatcher.addURI(AUTHORITY, BASE_PATH + "/#", STORY_ID);
        uriMatcher.addURI(AUTHORITY, BASE_PATH + "/catid/#", CAT_ID);
    }


    @Override
    public boolean onCreate() {
        // sp must exist before deleteOldStories runs, because that method reads the cleanup gate
        // and the age limit from it.
        sp = new MNSettings(getContext());
        StoriesDbHelper dbHelper = getDbHelper();
        // Opening the writable database is what runs the helper's onCreate or onUpgrade, so
        // needsMigration is meaningful only after this line.
        database = dbHelper.getWritableDatabase();

        // After a drop-and-recreate upgrade the cleanup is skipped, and the flag lets the app run
        // CALL_MIGRATE_DATA later; otherwise a cleanup runs if its gate allows.
        if(dbHelper.needsMigration())
            sp.setOldDataPresent(true);
        else
            deleteOldStories();

        return true;
    }

    protected abstract StoriesDbHelper getDbHelper();

    public StoriesContentProvider() {}

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // The uri argument plays no part in the query; the caller's selection alone decides which
        // rows come back.
        Cursor cursor = database.query(StoriesDbHelper.DATABASE_TABLE, projection,
                selection, selectionArgs, null, null,
                sortOrder);
        // make sure that potential listeners are getting notified
        cursor.setNotificationUri(getContext().getContentResolver(), CONTENT_URI);

        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // A missing KEY_SERIALID becomes -1, which canInsert treats as no serial to compare;
        // catflags and sectionid are unboxed to int here.
        int res = canInsert(values.getAsString(StoriesDbHelper.KEY_SID),
                values.getAsString(StoriesDbHelper.KEY_MODDATE),
                values.getAsInteger(StoriesDbHelper.KEY_CATFLAGS),
                values.getAsInteger(StoriesDbHelper.KEY_SECTIONID),
                values.containsKey(StoriesDbHelper.KEY_SERIALID) ?
                        values.getAsInteger(StoriesDbHelper.KEY_SERIALID) : -1);

        // An existing row with changed data is overwritten in place, matched by sid through
        // update, which sends its own change notification.
        if(res == INSERT_UPDATE) {
            String whereClause = String.format("%s=?", StoriesDbHelper.KEY_SID);
            update(uri, values, whereClause,
                    new String[] { values.getAsString(StoriesDbHelper.KEY_SID) });
        } else if(res == INSERT_INSERT) {
            // Only the insert path notifies here; INSERT_IGNORE writes nothing and sends no
            // notification.
            database.insert(StoriesDbHelper.DATABASE_TABLE, null, values);
            getContext().getContentResolver().notifyChange(uri, null);
        }

        // A relative URI such as stories/0 for an ignored row, so callers can read the outcome
        // from its last segment.
        return Uri.parse(BASE_PATH + "/" + res);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int delCount = database.delete(StoriesDbHelper.DATABASE_TABLE,
               selection,
                selectionArgs);

        // Listeners are notified even when no row matched the selection.
        getContext().getContentResolver().notifyChange(uri, null);

        return delCount;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {

        // Returns the number of changed rows; the notification below is sent whatever that count
        // is.
        int updateCount = database.update(StoriesDbHelper.DATABASE_TABLE, values,
                selection,
                selectionArgs);

        getContext().getContentResolver().notifyChange(uri, null);

        return updateCount;
    }

    /**
     * Looks up the stored row by sid through query. Example: the stored row has moddate M,
     * catflags 4, section 2 and serial 1000. Incoming M, 4, 2 with serial -1 gives INSERT_IGNORE.
     * Incoming serial 999 or catflags 6 gives INSERT_UPDATE. No stored row gives INSERT_INSERT.
     */
    private int canInsert(String sid, String moddate, int catflags, int sectionId, int serialid) {
        String[] projection = new String[] {
                StoriesDbHelper.KEY_SID,
                StoriesDbHelper.KEY_MODDATE,
                StoriesDbHelper.KEY_CATFLAGS,
                StoriesDbHelper.KEY_SECTIONID,
                StoriesDbHelper.KEY_SERIALID
        };

        String where = String.format("%s=?", StoriesDbHelper.KEY_SID);
        Cursor c = query(CONTENT_URI, projection, where, new String[] { sid }, null);
        int res;
        String mdate;

        // Only the first row is compared; stories_sid is UNIQUE in the table, so at most one row
        // can match.
        if (c != null && c.moveToFirst() && c.getCount() > 0) {
            mdate = c.getString(c.getColumnIndex(StoriesDbHelper.KEY_MODDATE));
            // if mdate & moddate is same, operation can be ignored
            boolean moddateChanged = mdate != null && !mdate.equals(moddate);
            boolean catflagsChanged = catflags != c.getInt(c.getColumnIndex(StoriesDbHelper.KEY_CATFLAGS));
            boolean sectionChanged = sectionId != c.getInt(c.getColumnIndex(StoriesDbHelper.KEY_SECTIONID));

            // A negative serial id means none was given, so it is not compared.
            boolean serialChanged = serialid >= 0
                    && serialid != c.getInt(c.getColumnIndex(StoriesDbHelper.KEY_SERIALID));

            // Assume that if mdate is null it should not be cancelled.
            if(mdate != null && !moddateChanged && !catflagsChanged && !sectionChanged && !serialChanged) {
                res = INSERT_IGNORE;
            } else {
                // A null stored moddate always lands here, so such a row is rewritten on every
                // insert.
                res = INSERT_UPDATE;
            }

        } else {
            // insert
            res = INSERT_INSERT;
        }

        // The cursor is closed on every path before the result is returned.
        if (c != null)
            c.close();

        return res;
    }

    /**
     * Deletes stories whose pubdate is at or before now minus delStoriesOlderThanDays, but only
     * when sp.timeOkForActionWithKey allows it for the cleanup key.
     */
    private void deleteOldStories() {
        boolean doClean = sp.timeOkForActionWithKey("com.talvatix.mnewsapp.timefordbcleanup",
                TIME_BETWEEN_DB_CLEANUP, true);

        if(doClean) {
            int maxDays = sp.delStoriesOlderThanDays();
            // Locale.ENGLISH keeps the digits ASCII, so SQLite's datetime() can parse the
            // formatted string.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(System.currentTimeMillis());
            // E.g. with maxDays 30 the cutoff is the current local time minus thirty days; maxDays
            // 0 makes the cutoff now.
            c.add(Calendar.DATE,-maxDays);

            // The cutoff is written into the SQL text rather than bound as an argument;
            // isfavorite=0 keeps favourites whatever their age.
            String where = String.format("%s <= datetime('%s') and %s=0",
                    StoriesDbHelper.KEY_PUBDATE, df.format(c.getTime()),
                    StoriesDbHelper.KEY_ISFAVORITE);

            database.delete(StoriesDbHelper.DATABASE_TABLE, where, null);
        }
    }


    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // This code will run in the main content provider process, with the permissions
        // of that process!
        if(method.equals(CALL_GET_STORY)) {
            // The lookup key is the sid, unless arg starts with "http", in which case it is
            // matched against the web-URL column instead.
            String where = StoriesDbHelper.KEY_SID + "=?";
            if(arg.startsWith("http"))
                where = StoriesDbHelper.KEY_LINK + "=?";

            // All columns are fetched, and only the first matching row is read.
            Cursor c = database.query(StoriesDbHelper.DATABASE_TABLE, null, where, new String[] { arg },
                    null, null, null);
            // When nothing matches, the Story stays as constructed and is still serialised and
            // returned.
            Story story = new Story();

            if(c.moveToFirst()) {
                story.setSid(c.getString(c.getColumnIndex(StoriesDbHelper.KEY_SID)));
                // An integer flag becomes true only when it is exactly 1.
                story.setIsPhotoNews(1 == c.getInt(c.getColumnIndex(StoriesDbHelper.KEY_ISPHOTONEWS)));
                story.setIsFeatured(1 == c.getInt(c.getColumnIndex(StoriesDbHelper.KEY_ISFEATURED)));
                story.setFavourite(1 == c.getInt(c.getColumnIndex(StoriesDbHelper.KEY_ISFAVORITE)));
                story.setRead(1 == c.getInt(c.getColumnIndex(StoriesDbHelper.KEY_READ)));
                story.setSectionId(c.getInt(c.getColumnIndex(StoriesDbHelper.KEY_SECTIONID)));
                story.setCatflags(c.getInt(c.getColumnIndex(StoriesDbHelper.KEY_CATFLAGS)));
                story.setTitle(c.getString(c.getColumnIndex(StoriesDbHelper.KEY_TITLE)));
                story.setAuthor(c.getString(c.getColumnIndex(StoriesDbHelper.KEY_AUTHOR)));
                story.setContent(c.getString(c.getColumnIndex(StoriesDbHelper.KEY_CONTENT)));
                // The excerpt column fills Story's desc and the full-image URL fills its imageurl.
                story.setDesc(c.getString(c.getColumnIndex((StoriesDbHelper.KEY_EXCERPT))));
                story.setImageurl(c.getString(c.getColumnIndex(StoriesDbHelper.KEY_FULLIMGURL)));
                story.setLink(c.getString(c.getColumnIndex(StoriesDbHelper.KEY_LINK)));
                story.setPubdate(c.getString(c.getColumnIndex(StoriesDbHelper.KEY_PUBDATE)));
                story.setModdate(c.getString(c.getColumnIndex(StoriesDbHelper.KEY_MODDATE)));
                story.setTnurl(c.getString(c.getColumnIndex(StoriesDbHelper.KEY_TNURL)));
                story.setInsideTitle(c.getString(c.getColumnIndex(StoriesDbHelper.KEY_INSIDETITLE)));
                story.setInsideLeadText(c.getString(c.getColumnIndex(StoriesDbHelper.KEY_INSIDELEADTEXT)));
            }

            c.close();

            Bundle ret = new Bundle();

            // The story crosses the process boundary as a Gson JSON string under KEY_STORY.
            ret.putString(KEY_STORY, new Gson().toJson(story));

            return ret;
        } else if(method.equals(CALL_MIGRATE_DATA)) {
            // Reads from the older table named stories, which is a different table from
            // stories_table, the one DATABASE_TABLE names.
            String oldTable = "stories";
            String[] projection = new String[] {
                    "catflags",
                    "favourite",
                    "read",
                    "moddate",
                    "pubdate",
                    "author",
                    "content",
                    "desc",
                    "guid",
                    "imageurl",
                    "link",
                    "search_tags",
                    "sid",
                    "title",
                    "tnurl",
            };

            // Selection "1" is true for every row, so the whole old table is copied.
            Cursor c = database.query(oldTable, projection, "1",
                    null, null, null, null);

            c.moveToFirst();

            int catflags = c.getColumnIndex("catflags");
            int favourite = c.getColumnIndex("favourite");
            int read = c.getColumnIndex("read");
            int moddate = c.getColumnIndex("moddate");
            int pubdate = c.getColumnIndex("pubdate");
            int author = c.getColumnIndex("author");
            int content = c.getColumnIndex("content");
            int desc = c.getColumnIndex("desc");
            int guid = c.getColumnIndex("guid");
            int imageurl = c.getColumnIndex("imageurl");
            int link = c.getColumnIndex("link");
            int search_tags = c.getColumnIndex("search_tags");
            int sid = c.getColumnIndex("sid");
            int title = c.getColumnIndex("title");
            int tnurl = c.getColumnIndex("tnurl");

            // Walks from the first row until the cursor moves past the last one.
            while(!c.isAfterLast()) {
                int catflag_d = c.getInt(catflags);
                int favourite_d = c.getInt(favourite);
                int read_d = c.getInt(read);
                String moddate_d = c.getString(moddate);
                String pubdate_d = c.getString(pubdate);
                String author_d = c.getString(author);
                String content_d = c.getString(content);
                String desc_d = c.getString(desc);
                String guid_d = c.getString(guid);
                String imageurl_d = c.getString(imageurl);
                String link_d = c.getString(link);
                String search_tags_d = c.getString(search_tags);
                String sid_d = c.getString(sid);
                String title_d = c.getString(title);
                String tnurl_d = c.getString(tnurl);

                // Stories without the video flag keep the Tamil section and hasvideo 0.
                int sectionid = Constants.SECTION_ID_TAMIL;
                int hasvideo = 0;

                // Stories flagged 0x100 are video stories
                if((catflag_d & 0x100) == 0x100) {
                    // Check for Video
                    String vimeoUrl = "https?://(player.)*vimeo.com";
                    String youtubeUrl = "https?://(www.)*youtube.com";
                    Pattern rgxVimeo = Pattern.compile(vimeoUrl);
                    Pattern rgxYoutube = Pattern.compile(youtubeUrl);

                    // Both matchers scan the story content. A Vimeo match is checked first, so
                    // content with both kinds of link ends up with an empty image URL.
                    Matcher mv = rgxVimeo.matcher(content_d);
                    Matcher my = rgxYoutube.matcher(content_d);

                    // E.g. catflags 0x104 & 0x100 = 0x100, so that story moves to the English
                    // section with hasvideo 1; 0x004 stays Tamil.
                    sectionid = Constants.SECTION_ID_ENGLISH;
                    hasvideo = 1;

                    if (mv.find()) {
                        imageurl_d = "";
                    }
                    else if(my.find()) {
                        // The thumbnail URL is built from the video id that MNUtils extracts from
                        // the content.
                        imageurl_d = String.format("https://img.youtube.com/vi/%s/sddefault.jpg",
                                MNUtils.getYouTubeVideoIdFromContent(content_d));
                    }
                }

                // Old columns map onto new ones: favourite to isfavorite, desc to excerpt,
                // imageurl to fullimgurl. KEY_LINK ends up holding link, since ContentValues keeps
                // the last value put for a key.
                ContentValues values = new ContentValues();
                values.put(StoriesDbHelper.KEY_SECTIONID, sectionid);
                values.put(StoriesDbHelper.KEY_ISFAVORITE, favourite_d);
                values.put(StoriesDbHelper.KEY_CATFLAGS, catflag_d);
                values.put(StoriesDbHelper.KEY_READ, read_d);
                values.put(StoriesDbHelper.KEY_HASVIDEO, hasvideo);
                values.put(StoriesDbHelper.KEY_MODDATE, moddate_d);
                values.put(StoriesDbHelper.KEY_PUBDATE, pubdate_d);
                values.put(StoriesDbHelper.KEY_AUTHOR, author_d);
                values.put(StoriesDbHelper.KEY_CONTENT, content_d);
                values.put(StoriesDbHelper.KEY_EXCERPT, desc_d);
                values.put(StoriesDbHelper.KEY_LINK, guid_d);
                values.put(StoriesDbHelper.KEY_FULLIMGURL, imageurl_d);
                values.put(StoriesDbHelper.KEY_LINK, link_d);
                values.put(StoriesDbHelper.KEY_SEARCHTAGS, search_tags_d);
                values.put(StoriesDbHelper.KEY_SID, sid_d);
                values.put(StoriesDbHelper.KEY_TITLE, title_d);
                values.put(StoriesDbHelper.KEY_TNURL, tnurl_d);
                
                // KEY_TITLE_GLYPHS is the null-column hack for this insert. Because stories_sid is
                // UNIQUE, a duplicate sid makes this insert return -1 instead of adding a row.
                database.insert(StoriesDbHelper.DATABASE_TABLE, StoriesDbHelper.KEY_TITLE_GLYPHS, values);


                c.moveToNext();
            }
            c.close();

            // Delete all rows in stories
            sp.setOldDataPresent(false);
            // Empties the old table so that a later migrate call finds no rows to copy; the table
            // itself remains.
            database.execSQL("delete from stories");

        }

        // CALL_MIGRATE_DATA and unrecognised method names both return null.
        return null;
    }


}
