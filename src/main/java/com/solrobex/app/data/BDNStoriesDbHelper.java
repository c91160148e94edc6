package com.solrobex.app.data;

import android.content.Context;

import com.talvatix.mnewsapp.data.StoriesDbHelper;

/**
 * Database helper for the "solrobex" store, with the section ids stories are tagged with.
 */
public class BDNStoriesDbHelper extends StoriesDbHelper {

    private static final String FMT_DB_NAME = "solrobex";

    public static final int SECTION_ID_ENGLISH = 1;
    public static final int SECTION_ID_BANGLA = 2;
    public static final int SECTION_ID_SPOTLIGHT = 3;
    public static final int SECTION_ID_VIDEO = 4;
    public static final int SECTION_ID_FAVOURITES = 5;

    public BDNStoriesDbHelper(Context context) {
        // Schema version 6. Raising it makes SQLiteOpenHelper run its upgrade path on existing
        // installs.
        super(context, FMT_DB_NAME, null, DATABASE_VERSION);
    }
}
