/*
 * Drives the settings, about and feedback screens of the main activity through their views and
 * checks what each choice stores: notification time and topic, old-story cleanup, subscription
 * state, admin mode, feed checks and feedback mail. open builds a fresh BDNMainActivity, waits for
 * its tabs, optionally runs a drawer item and selects a tab; page, tap and summary then work on
 * the preference fragments held by the view pager. Timed work is forced by rewinding stored time
 * stamps with resetTimeLapseForKey before startApp or open.
 */
package com.solrobex.app;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talvatix.mnewsapp.inapp.lib.IabHelper;
import com.talvatix.mnewsapp.inapp.lib.Purchase;
import com.talvatix.mnewsapp.preferences.PreferenceFragment;
import com.talvatix.mnewsapp.utils.MNSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.Callable;

import backend.NewsBackend;

import static com.solrobex.app.data.BDNStoriesContentProvider.CONTENT_URI;
import static host.AndroidHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Time-stamp keys of the daily story cleanup and of the subscription check; rewinding either
     * one lets the next start treat its interval as elapsed.
     */
    private static final String CLEANUP_KEY = "com.talvatix.mnewsapp.timefordbcleanup";
    private static final String CHECK_KEY = "com.solrobex.appCHECK_SUBSCRIPTION";
    private NewsBackend mBackend;
    private Context mApp;
    private MNSettings mSettings;
    private BDNMainActivity mA;

    @Before
    public void setUp() throws Exception {
        mBackend = NewsBackend.start();
        startApp();
        mApp = RuntimeEnvironment.getApplication();
        mSettings = new MNSettings(mApp);
    }

    @After
    public void tearDown() {
        // The owned purchase is set through a static call, so it is cleared here to keep it from
        // carrying into the next test.
        IabHelper.setOwnedPurchase(null);
        mBackend.stop();
    }

    /** A fresh main screen once its tabs are up, then the drawer item (0: none) and the tab. */
    private BDNMainActivity open(int navId, int tab) throws Exception {
        mA = Robolectric.buildActivity(BDNMainActivity.class).setup().get();
        final TabLayout tabs = (TabLayout) mA.findViewById(R.id.tabs);
        // Drawer actions and tab selection wait until tabs exist, because getTabAt returns null on
        // an empty TabLayout.
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return tabs.getTabCount() > 0;
            }
        }));
        // 0 keeps the news screen; any other id is run as if tapped in the navigation drawer.
        if (navId != 0) {
            ((NavigationView) mA.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(navId, 0);
        }
        tabs.getTabAt(tab).select();
        idle();
        return mA;
    }

    private PreferenceFragment page(int i) {
        // Reads the fragment of tab i from the pager's adapter; tap and summary then use its list
        // view and preferences.
        return (PreferenceFragment) ((FragmentPagerAdapter) ((ViewPager) mA.findViewById(R.id.viewpager))
                .getAdapter()).getItem(i);
    }

    /** Taps the screen's row; with entry >= 0, picks that entry in the list's dialog. */
    private void tap(PreferenceFragment f, int row, int entry) {
        ((ListView) f.getView().findViewById(android.R.id.list)).performItemClick(null, row, row);
        // A negative entry is for rows that toggle in place, such as the sound checkbox, and open
        // no dialog.
        if (entry >= 0) {
            AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
            d.getListView().performItemClick(null, entry, entry);
            // The list posts its dismiss to the dialog's window, which Robolectric never attaches.
            d.dismiss();
        }
        idle();
    }

    /**
     * Preference keys are the setting name prefixed with "pref_", the same keys the tests below
     * write into the default shared preferences.
     */
    private String summary(PreferenceFragment f, String key) {
        return String.valueOf(f.findPreference("pref_" + key).getSummary());
    }

    private void assertTopics(String... expected) {
        // Subscribed messaging topics are read as a string set from the Firebase messaging
        // preferences file and compared as a set, so their order doesn't matter.
        assertEquals(new HashSet<String>(Arrays.asList(expected)), mApp.getSharedPreferences(
                "com.google.firebase.messaging", 0).getStringSet("topics", null));
    }

    private String text(int id) {
        return ((TextView) mA.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        mA.findViewById(id).performClick();
    }

    @Test
    public void settingsTabsAndNotificationChoices() throws Exception {
        // Tab 1 is Notifications, whose list rows are 0 time, 1 topic and 2 custom sound.
        TabLayout tabs = (TabLayout) open(R.id.nav_app_prefs, 1).findViewById(R.id.tabs);
        assertEquals("Subscription Notifications General", tabs.getTabAt(0).getText() + " "
                + tabs.getTabAt(1).getText() + " " + tabs.getTabAt(2).getText());
        PreferenceFragment n = page(1);
        assertFalse(mSettings.playCustomNotificationSound());
        // Dialog entry 2 of the time list is "Never"; entry 1 of the topic list is "English only",
        // which leaves the English topic as the only subscription.
        tap(n, 0, 2);
        assertEquals("Never", summary(n, "notification_time"));
        tap(n, 1, 1);
        assertEquals("English only", summary(n, "notification_topic"));
        assertTopics("AllEnglishAndroid");
        tap(n, 2, -1);
        assertTrue(mSettings.playCustomNotificationSound());
    }

    @Test
    public void eachNotificationChoiceHasItsSummaryAndTopics() throws Exception {
        open(R.id.nav_app_prefs, 1);
        String[] times = {"Always", "From 8am to 8pm", "Never"};
        String[] names = {"English and Bangla", "English only", "Bangla only"};
        String[][] topics = {{"AllEnglishAndroid", "AllBanglaAndroid"}, {"AllEnglishAndroid"},
                {"AllBanglaAndroid"}};
        // Values go straight into shared preferences in the order 1, 2, 0, so each summary and
        // topic set must follow a change made outside the dialog; the stored string indexes the
        // times, names and topics arrays.
        for (int i : new int[]{1, 2, 0}) {
            PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                    .putString("pref_notification_time", "" + i)
                    .putString("pref_notification_topic", "" + i).commit();
            assertEquals(times[i], summary(page(1), "notification_time"));
            assertEquals(names[i], summary(page(1), "notification_topic"));
            assertTopics(topics[i]);
        }
    }

    private void story(String sid, int daysAgo, int favourite) {
        ContentValues v = new ContentValues();
        v.put("stories_sid", sid);
        v.put("stories_catflags", 1);
        v.put("stories_sectionid", 1);
        v.put("stories_isfavorite", favourite);
        // The publication date is now minus the given days, in the provider's date format; 20 days
        // back falls outside a 10-day window and 5 days back falls inside it.
        v.put("stories_pubdate", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                .format(System.currentTimeMillis() - daysAgo * 86400000L));
        mApp.getContentResolver().insert(CONTENT_URI, v);
    }

    private boolean has(String sid) {
        Cursor c = mApp.getContentResolver().query(CONTENT_URI, null, "stories_sid=" + sid, null, null);
        boolean found = c.moveToFirst();
        c.close();
        return found;
    }

    @Test
    public void oldStoriesChoiceCleansAtTheNextStart() throws Exception {
        open(R.id.nav_app_prefs, 2);
        // 30 days is the default, and dialog entry 0 is 10 days.
        assertEquals("30 days", summary(page(2), "oldstories"));
        tap(page(2), 0, 0);
        assertEquals("10 days", summary(page(2), "oldstories"));
        story("9001", 20, 0);
        story("9002", 20, 1);
        story("9003", 5, 0);
        // Rewinding the cleanup stamp by 86401 seconds, one more than a day, lets startApp run the
        // cleanup: 9001 is removed, while favourite 9002 and the 5-day-old 9003 stay.
        mSettings.resetTimeLapseForKey(CLEANUP_KEY, -86401);
        startApp();
        assertFalse(has("9001"));
        assertTrue(has("9002") && has("9003"));
    }

    @Test
    public void oldStoriesDaysAndAtMostOneCleanupADay() throws Exception {
        // Stored values 0, 1 and 2 map to 10, 30 and 60 days.
        for (int i = 0; i < 3; i++) {
            PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString("pref_oldstories", "" + i).commit();
            assertEquals(new int[]{10, 30, 60}[i], mSettings.delStoriesOlderThanDays());
        }
        story("9001", 100, 0);
        // The 100-day-old story survives this start because less than a day has passed since the
        // cleanup stamp; only after the stamp is rewound does the next start remove it.
        startApp();
        assertTrue(has("9001"));
        mSettings.resetTimeLapseForKey(CLEANUP_KEY, -86401);
        startApp();
        assertFalse(has("9001"));
    }

    @Test
    public void subscribeEndsUnpaidAndStaysUnsubscribed() throws Exception {
        open(R.id.nav_app_prefs, 0);
        assertEquals(mA.getString(R.string.subs_information), text(R.id.subs_info));
        assertEquals("Subscribe", text(R.id.subscribe_button));
        // No purchase is reported to the app, so the tap must leave the subscription flag off.
        click(R.id.subscribe_button);
        idle();
        assertFalse(mSettings.isSubscribed());
    }

    @Test
    public void reportedSubscriptionIsStoredRegisteredAndHidesAds() throws Exception {
        // A faked owned monthly subscription with payload "pay1" and auto-renewal; opening the
        // settings reads it, stores subscribed and autorenewing, and reports it to the backend.
        IabHelper.setOwnedPurchase(new Purchase("subs", "{\"productId\":\"solrobex_adfree_monthly\","
                + "\"orderId\":\"GPA.1\",\"developerPayload\":\"pay1\",\"autoRenewing\":true}", "sig"));
        open(R.id.nav_app_prefs, 0);
        assertTrue(mSettings.isSubscribed() && mSettings.isAutorenewing());
        // Opened a second time so the subscription tab is built from the flags just stored.
        open(R.id.nav_app_prefs, 0);
        assertEquals(mA.getString(R.string.subs_has_subscription) + "\n\n"
                + mA.getString(R.string.subs_with_autorenewal), text(R.id.subs_info));
        click(R.id.subscribe_button);
        // Once subscribed, the button opens the app's store page instead of starting a purchase.
        assertEquals("market://details?id=com.solrobex.app",
                shadowOf(mA).getNextStartedActivity().getDataString());
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The registration is sent asynchronously, so the recorded requests are polled for
                // the purchase script and the payload.
                String sent = mBackend.requests().toString();
                return sent.contains("common_register_purchase.php") && sent.contains("payload=pay1");
            }
        }));
        RecyclerView.Adapter list = ((RecyclerView) open(0, 0).findViewById(R.id.recyclerview)).getAdapter();
        // Items 1 and 2 share a view type, so no ad sits at position 1 while subscribed; in
        // StoriesProviderTest an unsubscribed list puts an ad there.
        assertEquals(list.getItemViewType(2), list.getItemViewType(1));
    }

    @Test
    public void subscriptionIsCheckedAtMostEverySixHours() throws Exception {
        mSettings.setSubscribed(true);
        // A stamp one hour old is inside the six-hour window, so no check runs and the stored flag
        // stays; at seven hours the check runs, finds no purchase and clears the flag.
        mSettings.resetTimeLapseForKey(CHECK_KEY, -3600);
        open(R.id.nav_app_prefs, 0);
        assertTrue(mSettings.isSubscribed());
        mSettings.resetTimeLapseForKey(CHECK_KEY, -7 * 3600);
        open(R.id.nav_app_prefs, 0);
        assertFalse(mSettings.isSubscribed());
    }

    private void taps(int title, int version) {
        // Clicks the title the given number of times, then the version label.
        for (int i = 0; i < title + version; i++) {
            click(i < title ? R.id.about_title : R.id.about_version);
        }
    }

    @Test
    public void aboutShowsVersionTellsFriendsAndTogglesAdmin() throws Exception {
        open(R.id.nav_about, 0);
        assertEquals("Version 1.0 (10)", text(R.id.about_version));
        click(R.id.about_button_tell_friends);
        // Sharing goes through a chooser, so the share intent is the EXTRA_INTENT of the intent
        // that was started.
        Intent share = shadowOf(mA).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Solrobex", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Read the news on Solrobex: https://play.google.com/store/apps/details?id=com.solrobex.app",
                share.getStringExtra(Intent.EXTRA_TEXT));
        // Three title taps and two version taps are not enough, but one more version tap turns
        // admin on and adds " - Admin"; three title and three version taps then turn it off again.
        taps(3, 2);
        assertFalse(mSettings.isAdminUser());
        taps(0, 1);
        assertEquals("Version 1.0 (10) - Admin", text(R.id.about_version));
        taps(3, 3);
        assertFalse(mSettings.isAdminUser());
        assertEquals("Version 1.0 (10)", text(R.id.about_version));
    }

    @Test
    public void adminChecksAFeedsRawText() throws Exception {
        mSettings.setAdminUser(true);
        TabLayout tabs = (TabLayout) open(R.id.nav_about, 2).findViewById(R.id.tabs);
        assertEquals("Check Feeds", tabs.getTabAt(2).getText());
        // The feed list's entry 1 is Politics; tapping it starts the raw-text screen, which is
        // built here from the started intent.
        ListView list = (ListView) mA.findViewById(R.id.rss_list);
        assertEquals("Politics", list.getAdapter().getItem(1));
        list.performItemClick(null, 1, 1);
        final TextView raw = (TextView) Robolectric.buildActivity(BDNRssDataViewActivity.class,
                shadowOf(mA).getNextStartedActivity()).setup().get().findViewById(R.id.rss_text);
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // (?s) lets .* cross line breaks; the text must open with a brace followed by
                // whitespace and the "items" key, and must contain article 1101.
                return raw.getText().toString().matches("(?s)\\{\\s+\"items\".*\"articleid\": \"1101\".*");
            }
        }));
    }

    @Test
    public void feedbackRefusesAnEmptyMessageAndSendsByEmail() throws Exception {
        open(R.id.nav_about, 1);
        click(R.id.feedback_send);
        // An empty message gets only a toast and starts no activity.
        assertEquals("Please write a message first", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(mA).getNextStartedActivity());
        ((EditText) mA.findViewById(R.id.feedback_message)).setText("Nice app");
        click(R.id.feedback_send);
        Intent email = shadowOf(mA).getNextStartedActivity();
        assertEquals("mailto:feedback@newsportal.example", email.getDataString());
        assertEquals("Nice app", email.getStringExtra(Intent.EXTRA_TEXT));
    }
}
