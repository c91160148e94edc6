/*
 * Handles pushed GCM intents on a background worker. It takes the text from the "message" extra,
 * falling back to "payload", and passes it to processPushedMessage, which subclasses override.
 * Helper methods let subclasses flag a newer build and download a thumbnail before posting a
 * notification.
 */
package com.talvatix.mnewsapp.push;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.talvatix.mnewsapp.utils.MNSettings;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class GCMIntentService extends IntentService {

	public static final String PUSH_MESSAGE_RECEIVED_ACTION = "com.mnewsapp.push.RECEIVE_MESSAGE";
    public static final String HANDLED_MESSAGE = "com.mnewsapp.push.HANDLED_MESSAGE";

	public static final int NID_NEWMESSAGE = 1;
	public static final String EXTRA_RSS_URL = "com.selliyal.push.RSS_URL";
	public static final String EXTRA_TITLE = "com.selliyal.push.EXTRA_TITLE";
	public static final String EXTRA_CATFLAGS = "com.selliyal.push.EXTRA_CATEGORY";
	public static final String EXTRA_SID = "com.mnewsapp.push.EXTRA_SID";

	public static final String TAG = GCMIntentService.class.getSimpleName();
	public GCMIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();

		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);
		// Intents with no extras or a non-GCM message type skip processing but still reach
		// completeWakefulIntent below.
		if (!extras.isEmpty()) {
			if (GoogleCloudMessaging.MESSAGE_TYPE_GCM.equals(messageType)) {
				String msg = intent.getExtras().getString("message");
				if (msg == null) {
					msg = intent.getExtras().getString("payload");
				}
				processPushedMessage(getApplicationContext(), msg);
			}
		}
		// Called on every path, after processing, so each wakeful intent is completed once.
		GCMBroadcastReceiver.completeWakefulIntent(intent);
	}
	
	protected boolean processPushedMessage(Context c, String msg) {
		return true;
	}

	protected void checkBuildNumber(Context c, String buildNumber) {
		MNSettings ms;
		try {
			ms = new MNSettings(c);
			// Any failure, such as a null or non-numeric build string, is caught below. For
			// example, "42" against appVersionCode 40 sets the upgrade flag, while 40 or less
			// leaves it untouched.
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

	/**
	 *	Attempts to download image from URL
	 */
	public class ThumbnailFetcher extends AsyncTask<String, Void, Bitmap> {
		@Override
		protected Bitmap doInBackground(String... url) {
			try {
				Bitmap m;
				try {
					// Only the first URL is used; decodeStream returns null for undecodable data,
					// and any exception also yields null, so the callback may receive null.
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
			// Runs on the main thread; as an inner class, the task calls the enclosing service's
			// hook with the bitmap or null.
			postNotificationWithThumbnail(result);
		}
	}


}
