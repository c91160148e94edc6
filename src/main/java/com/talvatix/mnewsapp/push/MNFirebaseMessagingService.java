/*
 * Receives Firebase data messages and passes the whole data map, then its "message" entry, to two
 * hooks that return true without acting, so subclasses override them. It also offers the same
 * helpers as GCMIntentService: a build-number check, and a thumbnail download whose result goes to
 * postNotificationWithThumbnail.
 */
package com.talvatix.mnewsapp.push;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.talvatix.mnewsapp.utils.MNSettings;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

public class MNFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * These action and extra strings are the same as GCMIntentService's, so receivers can treat
     * both push paths alike.
     */
    public static final String PUSH_MESSAGE_RECEIVED_ACTION = "com.mnewsapp.push.RECEIVE_MESSAGE";
    public static final String HANDLED_MESSAGE = "com.mnewsapp.push.HANDLED_MESSAGE";

    public static final int NID_NEWMESSAGE = 1;
    public static final String EXTRA_RSS_URL = "com.selliyal.push.RSS_URL";
    public static final String EXTRA_TITLE = "com.selliyal.push.EXTRA_TITLE";
    public static final String EXTRA_CATFLAGS = "com.selliyal.push.EXTRA_CATEGORY";
    public static final String EXTRA_SID = "com.mnewsapp.push.EXTRA_SID";

    public static final String TAG = MNFirebaseMessagingService.class.getSimpleName();


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();

        // Null when the payload has no "message" key; the hook still runs and receives null.
        String msg = data.get("message");

        Context c = getApplicationContext();
        processPushedData(c, data);
        // Both hooks always run, data first, and their return values are ignored.
        processPushedMessage(c, msg);
    }

    protected boolean processPushedData(Context c, Map<String, String> data) {
        return true;
    }

    protected boolean processPushedMessage(Context c, String msg) {
        return true;
    }

    protected void checkBuildNumber(Context c, String buildNumber) {
        MNSettings ms;
        try {
            ms = new MNSettings(c);
            // Any parse failure, including a null buildNumber, is caught below; only a strictly
            // higher build sets the flag, and this method never clears it.
            int latestBuild = Integer.parseInt(buildNumber);
            if (latestBuild > ms.appVersionCode) {
                ms.setHasUpgrade(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void postNotificationWithThumbnail(Bitmap thumbnail) {
    }

    //region THUMBNAIL LOADING CODE

    /**
     * Attempts to download image from URL
     */
    public class ThumbnailFetcher extends AsyncTask<String, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(String... url) {
            try {
                Bitmap m;
                try {
                    // Only url[0] is read; a malformed URL, an I/O error or undecodable data all
                    // end with null.
                    InputStream in = new URL(url[0]).openConnection().getInputStream();
                    try {
                        m = BitmapFactory.decodeStream(in);
                    } finally {
                        in.close();
                    }
                } catch (MalformedURLException e) {
                    m = null;
                    Log.e(TAG, e.getLocalizedMessage());
                }
                return m;
            } catch (Exception e) {
                Log.e(TAG, e.getLocalizedMessage());
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // Runs on the main thread and passes the bitmap, possibly null, to the enclosing
            // service's hook.
            postNotificationWithThumbnail(result);
        }
    }
    //endregion
}
