/*
 * Handles a pushed message string for the intent-service path and turns it into a notification
 * through shared fields. processPushedMessage parses the JSON, may delete one stored story,
 * registers the fetch-done receiver, starts BDNFetchStoriesService for the pushed sid and logs an
 * analytics event. When a fetch-done broadcast for the same sid arrives, the receiver loads the
 * story from the content provider, checks the notification-time setting and sends an ordered
 * broadcast that an open screen may claim. An unclaimed message starts a ThumbnailFetcher, and
 * postNotificationWithThumbnail builds the notification with the given bitmap and posts it under
 * one fixed id.
 */
package com.solrobex.app.push;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.NotificationCompat;
import android.util.Log;

import com.solrobex.app.BDNMainActivity;
import com.solrobex.app.R;
import com.solrobex.app.data.BDNStoriesContentProvider;
import com.solrobex.app.pull.BDNFetchStoriesService;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.talvatix.mnewsapp.data.Story;
import com.talvatix.mnewsapp.push.GCMIntentService;
import com.talvatix.mnewsapp.utils.MNSettings;
import com.talvatix.mnewsapp.utils.MNTamilUtils;
import com.talvatix.mnewsapp.utils.MNUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class BDNIntentService extends GCMIntentService {
    /**
     * Values from the latest parsed push. The later receiver and the notification builder read
     * them, so a second push replaces the sid that an earlier pending fetch is matched against.
     */
    String mSid = "";
    String mTitle = "";
    String mTnUrl = "";
    String mRssUrl = "";
    String mBuild = "";
    String mDeleteSid = "";
    FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Context from processPushedMessage, kept for the receiver and the notification builder, which
     * run after this method returns.
     */
    Context mContext;
    /**
     * Story fetched for mSid. Its category flags go into the ordered broadcast, and its thumbnail
     * URL goes to the thumbnail fetch.
     */
    Story mPushedStory;
    int mCatFlags = 0;

    @Override
    protected boolean processPushedMessage(Context context, String message) {
        mContext = context;
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(message);

            mSid = jsonObject.getString("pushed_sid");
            mTitle = jsonObject.getString("pushed_title");
            mTnUrl = jsonObject.getString("pushed_tnail");
            mRssUrl = jsonObject.getString("pushed_url");
            mBuild = jsonObject.getString("latest_build");
            mDeleteSid = jsonObject.getString("delete_sid");

            // Any delete_sid other than "0" removes the stored row with that stories_sid. For
            // example, "880" deletes the row for story 880, while "0" skips the delete.
            if (null != mDeleteSid && !mDeleteSid.equals("0")) {
                context.getContentResolver().delete(BDNStoriesContentProvider.CONTENT_URI,
                        "stories_sid=?", new String[]{mDeleteSid});
            }

            checkBuildNumber(context, mBuild);

            // The receiver is registered before startService so that the fetch-done broadcast
            // always finds a listener.
            LocalBroadcastManager.getInstance(context).registerReceiver(
                    mStoryFetchedMessageReceiver, new IntentFilter("com.talvatix.fetchstores.fetched"));

            // Immediate fetch of the pushed sid from the pushed feed URL (checktimelapse false),
            // with the results stored through this app's stories provider URI.
            Intent i = new Intent(context, BDNFetchStoriesService.class);
            i.putExtra("pushedsid", mSid);
            i.putExtra("feedurl", mRssUrl);
            i.putExtra("checktimelapse", false);
            i.putExtra("uriString", BDNStoriesContentProvider.CONTENT_URI.toString());
            context.startService(i);

            // Obtain the FirebaseAnalytics instance.
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
            Bundle bundle = new Bundle();
            // Analytics item id is "pushedSid-" plus the sid; sid "77" becomes "pushedSid-77".
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID,
                    "pushedSid-" + mSid);
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, mTitle);
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "android");
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Listens for every fetch-done broadcast but acts only on the one for mSid. On that match it
     * unregisters itself whether it posts, filters or finds no story.
     */
    private BroadcastReceiver mStoryFetchedMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle storyBundle;
            String storySid;
            storySid = intent.getStringExtra("pushedsid");

            // Broadcasts for other sids are ignored; the receiver waits for this push's fetch.
            if (mSid.equals(storySid)) {
                // The provider's "getStory" call method returns a bundle whose "story" entry is
                // JSON that Gson turns into a Story.
                storyBundle = mContext.getContentResolver().call(
                        BDNStoriesContentProvider.CONTENT_URI,
                        "getStory",
                        mSid, //stories_sid of the story we're interested in
                        null);

                // With no bundle there is no story to announce, and the receiver leaves.
                if (storyBundle != null) {

                    String storyJson = storyBundle.getString("story");
                    mPushedStory = new Gson().fromJson(storyJson, Story.class);
                    mCatFlags = mPushedStory.getCatflags();
                } else {
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(mStoryFetchedMessageReceiver);
                    return;
                }

                MNSettings settings = new MNSettings(mContext);
                int notificationOption = settings.selectedNotificationTime();
                boolean notificationOk = true;

                // Settings of zero or below always allow notifications. A setting of 1 allows
                // hours 8 to 19 only, so a push at 20:15 (hour 20) is dropped and one at 08:00 is
                // shown. Any other positive value drops every push.
                if (notificationOption > 0) {
                    Calendar c = Calendar.getInstance();
                    c.setTime(new Date());
                    int hourInt = c.get(Calendar.HOUR_OF_DAY);
                    if (notificationOption == 1) {
                        notificationOk =
                                ((hourInt >= 8) && (hourInt < 20));
                        Log.d(TAG, "User does not want notifications before 8am and after 8pm!");
                    } else {
                        notificationOk = false;
                        Log.d(TAG, "User does not want notifications at all!");
                    }

                }

                // A filtered push is not retried; the receiver just unregisters.
                if (!notificationOk) {
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(mStoryFetchedMessageReceiver);
                    return;
                }

                Intent intentToBroadcast = new Intent("com.mnewsapp.push.RECEIVE_MESSAGE");
                intentToBroadcast.putExtra("com.mnewsapp.push.EXTRA_SID", mSid);
                intentToBroadcast.putExtra("com.selliyal.push.EXTRA_TITLE", mTitle);
                intentToBroadcast.putExtra("com.selliyal.push.EXTRA_CATEGORY",
                        mPushedStory.getCatflags());
                intentToBroadcast.putExtra("com.selliyal.push.RSS_URL", mRssUrl);

                // Ordered delivery lets an active screen set HANDLED_MESSAGE to 1 in the result
                // extras; the result receiver given here sees the extras after all other receivers
                // have run.
                mContext.sendOrderedBroadcast(intentToBroadcast, null, new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // With create set to true, an absent result bundle becomes empty, so
                        // getInt yields 0 and the notification is shown.
                        Bundle resultExtras = getResultExtras(true);
                        int result = resultExtras.getInt("com.mnewsapp.push.HANDLED_MESSAGE", 0);
                        if (result != 1) {
                            // since messages is not handled by UI, lets display the notifications
                            // then.
                            (new ThumbnailFetcher()).execute(mPushedStory.getTnurl(), "0");
                        } else {
                            Log.i(TAG, "Message handled by UI. Is there anything to do?");
                        }
                    }
                }, null, Activity.RESULT_OK, null, null);

                //Unregister the receiver
                LocalBroadcastManager.getInstance(context).unregisterReceiver(mStoryFetchedMessageReceiver);
            }
        }
    };

    @Override
    public void postNotificationWithThumbnail(Bitmap thumbnail) {
        Intent intent = new Intent(mContext, BDNMainActivity.class);
        intent.putExtra("com.mnewsapp.push.EXTRA_SID", mSid);

        // One PendingIntent (request code 0) is shared, and FLAG_UPDATE_CURRENT overwrites its sid
        // extra, so any shown notification opens the latest pushed sid.
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        MNSettings settings = new MNSettings(mContext);
        // The count is taken before this method's addNewHighlightsCount call at the end.
        int newPushedMessageCount = settings.newMessageCount();

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext);
        String title = mTitle;
        // The glyph-converted title feeds only the content text and the ticker; the inbox line
        // keeps mTitle unchanged.
        if (MNUtils.useGlyphEncoding()) {
            title = MNTamilUtils.unicodeTamilToLatin(mTitle);
        }
        mBuilder.setLargeIcon(thumbnail)
                .setSmallIcon(R.drawable.icon_small)
                .setColor(getResources().getColor(R.color.color_primary))
                .setContentTitle(mContext.getResources().getString(R.string.app_name))
                .setContentText(title)
                .setTicker(title)
                .setLights(Color.RED, 500, 500)
                .setContentIntent(contentIntent);

        android.support.v4.app.NotificationCompat.InboxStyle inboxStyle =
                new android.support.v4.app.NotificationCompat.InboxStyle();
        String header = mContext.getString(R.string.app_name);
        inboxStyle.setBigContentTitle(header);
        inboxStyle.addLine(mTitle);
        // A positive count adds a summary line. A count of 2 gives "+2 <more> <plural>", or
        // "<more> 2 <plural>" when the default language begins with "ta". A count of 1 switches to
        // the singular word.
        if (newPushedMessageCount > 0) {
            String moreText;
            String storiesText;
            if (newPushedMessageCount == 1) {
                storiesText = getResources().getString(R.string.ui_push_more_singular);
            } else {
                storiesText = getResources().getString(R.string.ui_push_more_plural);
            }

            moreText = getResources().getString(R.string.ui_push_more);
            String lang = Locale.getDefault().getLanguage().toLowerCase();
            if (lang.startsWith("ta")) {
                inboxStyle.setSummaryText(String.format(Locale.getDefault(), "%s %d %s", moreText,
                        newPushedMessageCount, storiesText));
            } else {
                inboxStyle.setSummaryText(String.format(Locale.getDefault(), "+%d %s %s",
                        newPushedMessageCount, moreText, storiesText));
            }

        }

        mBuilder.setStyle(inboxStyle);

        Notification notification = mBuilder.build();
        // The notification clears itself when tapped.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // With custom sound enabled, lights are always on. Vibrate mode adds vibration, normal
        // ringer mode plays the pushnotify raw resource, and silent mode stays at lights only.
        // Otherwise the default sound and lights are used.
        if (settings.playCustomNotificationSound()) {
            //check audio ringer priority
            AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            int ringerMode = audioManager.getRingerMode();
            notification.defaults = Notification.DEFAULT_LIGHTS;
            switch (ringerMode) {
                case AudioManager.RINGER_MODE_VIBRATE:
                    notification.defaults |= Notification.DEFAULT_VIBRATE;
                    break;
                case AudioManager.RINGER_MODE_NORMAL:
                    notification.sound = Uri.parse("android.resource://" + mContext.getPackageName()
                            + "/" + R.raw.pushnotify);
                    break;
            }
        } else {
            notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS;
        }

        // Get NotificationManager reference
        NotificationManager manager = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // Notify the user
        manager.notify(NID_NEWMESSAGE, notification);

        // These run only after notify, so the early returns in the receiver leave both the
        // highlight counter and the last pushed sid untouched.
        settings.addNewHighlightsCount();
        settings.setLastPushedSid(mSid);
    }

}
