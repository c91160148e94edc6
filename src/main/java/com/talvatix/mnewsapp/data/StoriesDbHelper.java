/*
 * Creates and upgrades the SQLite schema for stories: a single stories_table keyed by a unique
 * sid, plus five indexes. Subclasses choose the database name and version through the protected
 * constructor. onUpgrade either extends the schema with ALTER statements or drops and recreates
 * the table. In the drop case it raises a flag that the provider reads through needsMigration
 * after opening the database, so old rows can later be copied from a separate stories table.
 */
package com.talvatix.mnewsapp.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.talvatix.mnewsapp.setup.SectionsAndCategories;

public class StoriesDbHelper extends SQLiteOpenHelper {

    private static final String TAG = "StoriesDbHelper";
    private Context context;
    private SectionsAndCategories seccats;

    /**
     * Four ALTER statements joined by semicolons; splitting on ";" gives those four plus a blank
     * trailing piece, which onUpgrade skips.
     */
    private static final String DATABASE_ALTER_FROM_VER_5 = "ALTER TABLE stories_table ADD COLUMN stories_insidetitle TEXT; ALTER TABLE stories_table ADD COLUMN stories_insideleadtext TEXT; ALTER TABLE stories_table ADD COLUMN stories_byline TEXT; ALTER TABLE stories_table ADD COLUMN stories_storytype TEXT; ";
    /**
     * Adds the related-stories column; it runs for old versions 5 and 6.
     */
    private static final String DATABASE_ALTER_FROM_VER_6 = "ALTER TABLE stories_table ADD COLUMN stories_related TEXT; ";
    /**
     * stories_sid is NOT NULL UNIQUE, so the provider's canInsert looks up an existing sid and
     * updates that row instead of adding a duplicate. serialid defaults to 1000 when no value is
     * supplied.
     */
    private static final String DATABASE_CREATE_LIST_TABLE = "CREATE TABLE stories_table( "
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "stories_sid INTEGER NOT NULL UNIQUE, "
            + "stories_title TEXT, "
            + "stories_title_glyphs TEXT, "
            + "stories_has_tamil INTEGER DEFAULT 0, "
            + "stories_excerpt TEXT, "
            + "stories_content TEXT, "
            + "stories_author TEXT, "
            + "stories_pubdate DATETIME, "
            + "stories_moddate DATETIME, "
            + "stories_tnurl TEXT, "
            + "stories_read INTEGER DEFAULT 0, "
            + "stories_updated INTEGER DEFAULT 0, "
            + "stories_weburl TEXT, "
            + "stories_fullimgurl TEXT, "
            + "stories_isfavorite INTEGER DEFAULT 0, "
            + "stories_ispushed INTEGER DEFAULT 0, "
            + "stories_pushed_text TEXT, "
            + "stories_pushed_from TEXT, "
            + "stories_sectionid integer default 0, "               // section id
            + "stories_catflags integer default 0, "                // category flags
            + "stories_hasvideo integer default 0, "                // video
            + "stories_isfeatured integer default 0, "              // isfeatured story
            + "stories_isphotonews integer default 0, "             // isphotonews
            + "stories_search_tags TEXT, "
            + "stories_insidetitle TEXT, "
            + "stories_insideleadtext TEXT, "
            + "stories_byline TEXT, "
            + "stories_storytype TEXT, "
            + "stories_serialid INTEGER default 1000, "
            + "stories_related TEXT "
            + ")";

    // TABLE STORIES_TABLE FIELDS

    public static final String KEY_SID = "stories_sid";
    public static final String KEY_CATFLAGS = "stories_catflags";
    public static final String KEY_READ = "stories_read";
    public static final String KEY_HASVIDEO = "stories_hasvideo";
    public static final String KEY_MODDATE = "stories_moddate";
    public static final String KEY_PUBDATE = "stories_pubdate";
    public static final String KEY_AUTHOR = "stories_author";
    public static final String KEY_CONTENT = "stories_content";
    public static final String KEY_EXCERPT = "stories_excerpt";
    /**
     * KEY_LINK names the stories_weburl column, which the provider also uses to look stories up by
     * URL.
     */
    public static final String KEY_LINK = "stories_weburl";
    public static final String KEY_FULLIMGURL = "stories_fullimgurl";
    public static final String KEY_SEARCHTAGS = "stories_search_tags";
    public static final String KEY_TITLE = "stories_title";
    public static final String KEY_TITLE_GLYPHS = "stories_title_glyphs";
    public static final String KEY_TNURL = "stories_tnurl";
    public static final String KEY_CATNAME = "stories_cat_name";
    public static final String KEY_ISFAVORITE = "stories_isfavorite";
    public static final String KEY_ISPUSHED = "stories_ispushed";
    public static final String KEY_PUSHEDTEXT = "stories_pushed_text";
    public static final String KEY_PUSHEDFROM = "stories_pushed_from";
    public static final String KEY_HAS_TAMIL = "stories_has_tamil";
    public static final String KEY_SECTIONID = "stories_sectionid";
    public static final String KEY_ISFEATURED = "stories_isfeatured";
    public static final String KEY_ISPHOTONEWS = "stories_isphotonews";
    public static final String KEY_INSIDETITLE = "stories_insidetitle";
    public static final String KEY_INSIDELEADTEXT = "stories_insideleadtext";
    public static final String KEY_BYLINE = "stories_byline";
    public static final String KEY_STORYTYPE = "stories_storytype";
    public static final String KEY_SERIALID = "stories_serialid";
    public static final String KEY_RELATEDSTORIES = "stories_related";

    public static final String KEY_ROWID = "_id";
    public static final String KEY_UPDATED = "stories_updated";

    public static final String DATABASE_TABLE = "stories_table";
    /**
     * An opened database file whose version is older than the version passed to the constructor
     * triggers onUpgrade.
     */
    protected static final int DATABASE_VERSION = 6;


    /**
     * Set only by onUpgrade's drop branch and never reset; it belongs to this helper instance, and
     * the provider reads it right after getWritableDatabase.
     */
    private boolean mNeedsMigration = false;

    protected StoriesDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);

        seccats = SectionsAndCategories.getInstance(context);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // This also rebuilds the table after onUpgrade drops it, so it must create the full
        // current schema, including the columns the ALTER paths add.
        db.execSQL(DATABASE_CREATE_LIST_TABLE);
        // create indexes
        String index;
        index = "CREATE INDEX " + "sid_idx" + " ON " + DATABASE_TABLE + "(" + KEY_SID + ")";
        db.execSQL(index);
        index = "CREATE INDEX " + "mod_idx" + " ON " + DATABASE_TABLE + "(" + KEY_MODDATE + ")";
        db.execSQL(index);
        index = "CREATE INDEX " + "tit_idx" + " ON " + DATABASE_TABLE + "(" + KEY_TITLE + ")";
        db.execSQL(index);
        index = "CREATE INDEX " + "pub_idx" + " ON " + DATABASE_TABLE + "(" + KEY_PUBDATE + ")";
        db.execSQL(index);
        // Composite index on isfeatured, then pubdate, both descending, suited to listing featured
        // stories first and then the newest.
        index = "CREATE INDEX " + "fea_idx" + " ON " + DATABASE_TABLE + "(" + KEY_ISFEATURED + " DESC," + KEY_PUBDATE + " DESC)";
        db.execSQL(index);

    }

    /**
     * Version 5 gets the four columns added in that version and the related column; 6 gets the
     * related column. Any other old version drops the table, recreates it and flags migration.
     * Stories then survive only through the old "stories" table.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "Old DB Version = " + oldVersion + ", New DB Version = " + newVersion);
        if(oldVersion == 6)
            db.execSQL(DATABASE_ALTER_FROM_VER_6);
        else if(oldVersion == 5) {
            // execSQL runs only the first statement, so run them one by one
            for (String statement : DATABASE_ALTER_FROM_VER_5.split(";")) {
                // E.g. the version-5 string splits into four ALTERs and one whitespace-only piece;
                // the trim check drops that piece.
                if (!statement.trim().isEmpty())
                    db.execSQL(statement);
            }
            // Version 5 also lacks the version-6 column, so both steps run, in that order.
            db.execSQL(DATABASE_ALTER_FROM_VER_6);
        }
        else {
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
            // DROP TABLE also removes the table's indexes, so onCreate can recreate them under the
            // same names without a clash.
            onCreate(db);
            // The recreated table starts empty; through this flag the provider marks old data as
            // present and skips its cleanup.
            mNeedsMigration = true;
        }
    }

    /**
     * Meaningful only after the database has been opened, because onUpgrade runs during
     * getWritableDatabase or getReadableDatabase.
     */
    public boolean needsMigration() {
        return mNeedsMigration;
    }
}
