/*
 * Exercises push handling under Robolectric. A payload built by message is delivered either as a
 * Firebase messaging event to BDNFirebaseMessagingService or as a GCM ordered broadcast. The tests
 * then inspect stored story rows, the notification posted under id 1, dialogs over a foreground
 * activity, MNSettings values and the requests logged by NewsBackend. setUp starts a fresh backend
 * and the app for each test and turns on per-activity contexts, which tearDown clears. The waiting
 * helpers poll through AndroidHost.waitFor until the expected notification or dialog appears.
 */
package com.solrobex.app.push;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;

import com.google.firebase.iid.FirebaseInstanceId;
import com.solrobex.app.BDNMainActivity;
import com.solrobex.app.BDNStoryDetailActivity;
import com.solrobex.app.R;
import com.solrobex.app.data.BDNStoriesContentProvider;
import com.talvatix.mnewsapp.push.MNFirebaseUtilities;
import com.talvatix.mnewsapp.utils.MNSettings;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.TreeSet;
import java.util.concurrent.Callable;

import backend.NewsBackend;
import host.AndroidHost;
import host.ShadowReceiverContext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowReceiverContext.class)
public class PushTest {

    /**
     * Titles of the two pushed stories; notifications and dialogs are matched by these texts.
     */
    private static final String STORM = "Storm warning for the coast";
    private static final String POWER = "Power restored after outage";

    private NewsBackend mBackend;
    private Application mApp;
    /**
     * Posted notifications are read back through its Robolectric shadow.
     */
    private NotificationManager mNotifications;

    @Before
    public void setUp() throws Exception {
        // As on Android: each activity has its own context, its receivers get the activity.
        System.setProperty("robolectric.createActivityContexts", "true");
        mBackend = NewsBackend.start();
        AndroidHost.startApp();
        mApp = RuntimeEnvironment.getApplication();
        mNotifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void tearDown() {
        // Cleared so that the per-activity context setting does not carry over to later tests in
        // the same JVM.
        System.clearProperty("robolectric.createActivityContexts");
        mBackend.stop();
    }

    private static JSONObject message(String sid, String title, String build, String deleteSid)
            throws Exception {
        // delete_sid names a stored story that the message removes, as the first test shows for
        // 1001; the URL embeds the sid.
        return new JSONObject().put("pushed_sid", sid).put("pushed_title", title)
                .put("pushed_tnail", "http://newsportal.example/images/x.png")
                .put("pushed_url", "http://news.example/?feed=rss2&p=" + sid + "&withoutcomments=1")
                .put("latest_build", build).put("delete_sid", deleteSid);
    }

    /** As Firebase delivers it: the messaging event, the data as extras. */
    private void deliver(JSONObject message) {
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("message", message.toString());
        // create and then startCommand run the service for one incoming event, with start id 1.
        Robolectric.buildService(BDNFirebaseMessagingService.class, event).create().startCommand(0, 1);
    }

    private void store(String sid) {
        ContentValues values = new ContentValues();
        // A bare row in section 1 with category flag 1, enough to check deletion and the pushed
        // flag.
        values.put("stories_sid", sid);
        values.put("stories_catflags", 1);
        values.put("stories_sectionid", 1);
        mApp.getContentResolver().insert(BDNStoriesContentProvider.CONTENT_URI, values);
    }

    /** stories_ispushed of the stored story, -1 when none. */
    private int pushedFlag(String sid) {
        Cursor c = mApp.getContentResolver().query(BDNStoriesContentProvider.CONTENT_URI,
                new String[]{"stories_ispushed"}, "stories_sid=?", new String[]{sid}, null);
        // An empty cursor means the row is absent or was deleted; it is reported as -1 so it
        // differs from an unpushed 0.
        int flag = c.moveToFirst() ? c.getInt(0) : -1;
        c.close();
        return flag;
    }

    private Notification waitForNotification(final String text) throws Exception {
        assertTrue(AndroidHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Every push uses notification id 1, so a later one replaces the earlier one and
                // is matched by its text.
                Notification n = shadowOf(mNotifications).getNotification(1);
                return n != null && text.equals(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            }
        }));
        return shadowOf(mNotifications).getNotification(1);
    }

    @Test
    public void firebaseMessageWhileAppClosedPostsNotificationThatOpensTheStory() throws Exception {
        store("1001");
        deliver(message("2001", STORM, "10", "1001"));
        Notification n = waitForNotification(STORM);
        // Story 1001 was deleted through the message's delete_sid, while 2001 is stored and marked
        // pushed.
        assertEquals(-1, pushedFlag("1001"));
        assertEquals(1, pushedFlag("2001"));
        assertEquals("Solrobex", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertNotNull(n.getLargeIcon());
        // With the custom sound on, the sound URI ends with the id of the pushnotify raw resource.
        assertTrue(n.sound.toString().endsWith("/" + R.raw.pushnotify));

        new MNSettings(mApp).setPlayCustomNotificationSound(false);
        deliver(message("2002", POWER, "10", "0"));
        n = waitForNotification(POWER);
        // The second push replaces the first under id 1 and counts it in the summary; with the
        // custom sound off, it falls back to the default sound flag.
        assertEquals("+1 more story", n.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
        assertTrue((n.defaults & Notification.DEFAULT_SOUND) != 0);

        // Tapping the notification opens the main activity, which passes the newest story id on to
        // the detail screen and resets the unread count to zero.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        BDNMainActivity main = Robolectric.buildActivity(BDNMainActivity.class, tap).setup().get();
        assertEquals("2002", shadowOf(main).getNextStartedActivity().getStringExtra("story_id"));
        assertEquals(0, new MNSettings(mApp).newMessageCount());
    }

    @Test
    public void firebaseMessageWhileAppInFrontShowsDialogInstead() throws Exception {
        ActivityController<BDNMainActivity> main = Robolectric.buildActivity(BDNMainActivity.class).setup();
        // With the main activity resumed, the push appears as a dialog, and its positive button
        // opens the story.
        deliver(message("2001", STORM, "10", "0"));
        AlertDialog dialog = waitForDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AndroidHost.idle();
        Intent opened = shadowOf(main.get()).getNextStartedActivity();
        assertEquals("2001", opened.getStringExtra("story_id"));

        // With main paused and the detail activity shown, the dialog still appears; its negative
        // button dismisses it, and no notification is posted.
        main.pause();
        Robolectric.buildActivity(BDNStoryDetailActivity.class, opened).setup();
        deliver(message("2002", POWER, "10", "0"));
        dialog = waitForDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AndroidHost.idle();
        assertFalse(dialog.isShowing());
        assertTrue(shadowOf(mNotifications).getAllNotifications().isEmpty());
    }

    private AlertDialog waitForDialog() throws Exception {
        assertTrue(AndroidHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                return d instanceof AlertDialog && d.isShowing();
            }
        }));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void gcmMessageIsHandedWakefullyToTheIntentService() throws Exception {
        // The app gets the sender permission before the ordered broadcast is sent to its package
        // category.
        shadowOf(mApp).grantPermissions("com.google.android.c2dm.permission.SEND");
        mApp.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory(mApp.getPackageName())
                .putExtra("message", message("2001", STORM, "10", "0").toString()), null);
        AndroidHost.idle();
        // The wake lock is held while the handed-off work runs and is released once the
        // notification is posted.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        waitForNotification(STORM);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void messageRulesAndTheNeverNotifySetting() throws Exception {
        JSONObject noUrl = message("2001", STORM, "11", "0");
        noUrl.remove("pushed_url");
        // A payload without pushed_url starts no service and records no upgrade, even with build
        // 11.
        deliver(noUrl);
        assertNull(shadowOf(mApp).getNextStartedService());
        assertFalse(new MNSettings(mApp).hasUpgrade());

        store("0");
        store("10%");
        // Build 10 records no upgrade and 11 does; neither stored row, sid 0 or 10%, is deleted or
        // marked pushed by these messages.
        deliver(message("2001", STORM, "10", "0"));
        assertFalse(new MNSettings(mApp).hasUpgrade());
        deliver(message("2001", STORM, "11", "10%"));
        assertTrue(new MNSettings(mApp).hasUpgrade());
        assertEquals(0, pushedFlag("0"));
        assertEquals(0, pushedFlag("10%"));

        // Notification time 2 (never): fetched, but not announced.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putString(mApp.getString(R.string.pref_notification_time_key), "2").commit();
        // Running the started services stores 2001 as pushed, yet with the never setting no
        // broadcast or notification is sent.
        AndroidHost.runStartedServices();
        AndroidHost.idle();
        assertEquals(1, pushedFlag("2001"));
        assertTrue(shadowOf(mApp).getBroadcastIntents().isEmpty());
        assertTrue(shadowOf(mNotifications).getAllNotifications().isEmpty());
        // Those pushes are done: a later fetch of the sid, now notifying always, announces nothing.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putString(mApp.getString(R.string.pref_notification_time_key), "0").commit();
        // Sent synchronously, so the check on the next line sees any broadcast it leads to.
        LocalBroadcastManager.getInstance(mApp).sendBroadcastSync(
                new Intent("com.talvatix.fetchstores.fetched").putExtra("pushedsid", "2001"));
        assertTrue(shadowOf(mApp).getBroadcastIntents().isEmpty());
    }

    @Test
    public void firstStartRegistersForPushAndTheNextStartPostsNothing() throws Exception {
        Robolectric.buildActivity(BDNMainActivity.class).setup();
        assertTrue(AndroidHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Registration is complete once the stored registration id equals the current
                // Firebase token.
                return new MNFirebaseUtilities(mApp).getRegistrationId()
                        .equals(FirebaseInstanceId.getInstance().getToken());
            }
        }));
        assertEquals("1001", new MNSettings(mApp).getUserId());
        // A TreeSet sorts the subscribed topic names so that the comparison does not depend on set
        // order.
        assertEquals("[AllBanglaAndroid, AllEnglishAndroid]", new TreeSet<String>(mApp
                .getSharedPreferences("com.google.firebase.messaging", 0).getStringSet("topics", null)).toString());
        String token = FirebaseInstanceId.getInstance().getToken();
        int posts = registerPosts();
        assertTrue(posts > 0);

        // A second start with the same token keeps the stored id and sends no new registration
        // post.
        Robolectric.buildActivity(BDNMainActivity.class).setup();
        AndroidHost.runStartedServices();
        assertEquals(token, new MNFirebaseUtilities(mApp).getRegistrationId());
        assertEquals(posts, registerPosts());
    }

    private int registerPosts() {
        // Counts matches by splitting the request log's string form: "[GET /a, POST
        // /push/register.php]" splits into two pieces, giving 1, and the closing bracket keeps the
        // last piece non-empty, so a trailing match still counts.
        return mBackend.requests().toString().split("POST /push/register.php").length - 1;
    }
}
