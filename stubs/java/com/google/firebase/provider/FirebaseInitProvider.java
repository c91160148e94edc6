// Stand-in for Firebase's com.google.firebase.provider.FirebaseInitProvider (not on Maven Central):
// declared in the manifest, it runs when the app starts and records the application context that
// FirebaseInstanceId and FirebaseMessaging use. It serves no data.
package com.google.firebase.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class FirebaseInitProvider extends ContentProvider {

    private static volatile Context sAppContext;

    /** The application context recorded when the app started. */
    public static Context getAppContext() {
        if (sAppContext == null) {
            throw new IllegalStateException(
                    "FirebaseInitProvider has not run: declare it in the app's manifest");
        }
        return sAppContext;
    }

    @Override
    public boolean onCreate() {
        sAppContext = getContext().getApplicationContext();
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
