package com.solrobex.app.data;

import android.net.Uri;

import com.talvatix.mnewsapp.data.StoriesContentProvider;
import com.talvatix.mnewsapp.data.StoriesDbHelper;

/**
 * Provider for solrobex stories. Its URI is built from AUTHORITY and BASE_PATH, so both must match
 * the provider's manifest declaration.
 */
public class BDNStoriesContentProvider extends StoriesContentProvider {

    public static String AUTHORITY = "com.solrobex.app.data.BDNStoriesContentProvider";

    protected static final String BASE_PATH = "stories";
    public static final Uri CONTENT_URI = Uri.parse("content://"
            + AUTHORITY + "/" + BASE_PATH);


    protected StoriesDbHelper getDbHelper() {
        return new BDNStoriesDbHelper(getContext());
    }

    /**
     * Always returns 0, so this provider adds no category bit of its own.
     */
    protected int getCatFlag(String catName, int sectionId) {
        return 0;
    }

}
