package com.solrobex.app;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solrobex.app.data.BDNStoriesContentProvider;
import com.solrobex.app.pull.BDNFetchStoriesService;
import com.google.gson.Gson;
import com.talvatix.mnewsapp.data.Story;
import com.talvatix.mnewsapp.utils.MNSettings;
import com.talvatix.mnewsapp.video.PlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.concurrent.Callable;

import backend.NewsBackend;
import host.AndroidHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StoryDetailTest {

    private static final String METRO = "https://newsportal.example/2026/city-opens-new-metro-line";
    private static final String BUDGET = "https://newsportal.example/2026/budget-passes-in-parliament";

    private NewsBackend mBackend;
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mBackend = NewsBackend.start();
        AndroidHost.startApp();
        mApp = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        mBackend.stop();
    }

    /** Stores the stories of a feed URL through the app's fetch service. */
    private void fetch(String url, String catName, int sectionId, String pushedSid) throws Exception {
        Intent i = new Intent(mApp, BDNFetchStoriesService.class);
        i.putExtra("catName", catName);
        i.putExtra("sectionid", sectionId);
        i.putExtra("feedurl", url);
        i.putExtra("pushedsid", pushedSid);
        i.putExtra("uriString", BDNStoriesContentProvider.CONTENT_URI.toString());
        mApp.startService(i);
        AndroidHost.runStartedServices();
    }

    private void feed(String name, String catName, int sectionId) throws Exception {
        fetch("http://newsportal.example/app/feeds/" + name + ".json", catName, sectionId, "");
    }

    private void story(String sid) throws Exception {
        fetch("http://news.example/?feed=rss2&p=" + sid + "&withoutcomments=1", "", 0, sid);
    }

    /** The intent BDNStoryDetailActivity.showStoryAs makes for a story. */
    private Intent detail(String sid) {
        return new Intent(mApp, BDNStoryDetailActivity.class).putExtra("story_id", sid)
                .putExtra("args_selection", "stories_sid=" + sid).putExtra("args_category_title", "Home")
                .putExtra("args_loader_uri", BDNStoriesContentProvider.CONTENT_URI.toString());
    }

    /** Starts the detail screen with the intent; returns its shown page once rendered. */
    private BDNStoryPageFragment open(Intent intent) throws Exception {
        final BDNStoryDetailActivity a = Robolectric.buildActivity(BDNStoryDetailActivity.class, intent).setup().get();
        final String sid = intent.getStringExtra("story_id");
        final BDNStoryPageFragment[] page = new BDNStoryPageFragment[1];
        assertTrue(AndroidHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Fragment f : a.getSupportFragmentManager().getFragments()) {
                    if (f instanceof BDNStoryPageFragment && f.getView() != null && f.getUserVisibleHint()
                            && sid.equals(f.getArguments().getString("arg_sid"))) {
                        page[0] = (BDNStoryPageFragment) f;
                        return true;
                    }
                }
                return false;
            }
        }));
        return page[0];
    }

    private static WebView web(BDNStoryPageFragment page) {
        return (WebView) page.getView().findViewById(R.id.story);
    }

    private static String html(BDNStoryPageFragment page) {
        return shadowOf(web(page)).getLastLoadDataWithBaseURL().data;
    }

    private static Menu menu(BDNStoryPageFragment page) {
        return ((Toolbar) page.getView().findViewById(R.id.toolbar)).getMenu();
    }

    private static void tap(BDNStoryPageFragment page, int itemId) {
        menu(page).performIdentifierAction(itemId, 0);
        AndroidHost.idle();
    }

    /** The card of the main screen's list showing that title, or null. */
    private static View card(BDNMainActivity main, String title) {
        RecyclerView list = (RecyclerView) main.findViewById(R.id.recyclerview);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            TextView t = (TextView) list.getChildAt(i).findViewById(R.id.story_title);
            if (t != null && title.equals(t.getText().toString())) {
                return list.getChildAt(i).findViewById(R.id.cv);
            }
        }
        return null;
    }

    private static boolean waitFor(Callable<Boolean> condition) throws Exception {
        return AndroidHost.waitFor(condition);
    }

    @Test
    public void tappedCardOpensItsStoryInTheListsOrderRenderedAndMarkedRead() throws Exception {
        final BDNMainActivity main = Robolectric.buildActivity(BDNMainActivity.class).setup().get();
        final String title = "River cleanup draws volunteers";
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RecyclerView list = (RecyclerView) main.findViewById(R.id.recyclerview);
                if (list != null) {
                    list.scrollToPosition(3);
                }
                return card(main, title) != null;
            }
        }));
        card(main, title).performClick();
        BDNStoryPageFragment page = open(shadowOf(main).getNextStartedActivity());
        ViewPager pager = (ViewPager) page.getActivity().findViewById(R.id.pager);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(2, pager.getCurrentItem());
        String html = html(page);
        assertTrue(html.contains("<h1 class=\"title\">" + title + "</h1>"));
        assertTrue(html.contains("<span class=\"author\">Staff Correspondent</span> <span class=\"date\">Dec 9, 26 8:00am BdST"));
        assertTrue(html.contains("src=\"http://newsportal.example/images/river.png\""));
        assertTrue(html.contains("<p class=\"lead\">Hundreds joined the weekend cleanup.</p>"));
        assertTrue(html.contains("<p>Hundreds of people cleared rubbish from the river banks.</p>"));
        assertTrue(html.contains("<h3>Related Stories</h3>"));
        assertTrue(html.contains("<a href=\"" + METRO + "\"><p>City opens new metro line<p></a>"));
        assertFalse(html.contains("<blockquote"));
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View card = card(main, title);
                return card != null
                        && ((TextView) card.findViewById(R.id.story_title)).getCurrentTextColor() == Color.GRAY;
            }
        }));
    }

    @Test
    public void toolbarSizesTextFavouritesAndSwitchesNightMode() throws Exception {
        feed("home", "Home", 1);
        BDNStoryPageFragment page = open(detail("1001"));
        assertFalse(menu(page).findItem(R.id.action_story_post_delete).isVisible());
        tap(page, R.id.action_text_size_up);
        assertEquals(110, web(page).getSettings().getTextZoom());
        tap(page, R.id.action_text_size_down);
        assertEquals(99, web(open(detail("1002"))).getSettings().getTextZoom());

        tap(page, R.id.action_story_mark_favorite);
        assertEquals("Added to favourites", ShadowToast.getTextOfLatestToast());
        assertFalse(menu(page).findItem(R.id.action_story_mark_favorite).isVisible());
        assertTrue(menu(page).findItem(R.id.action_story_remove_favorite).isVisible());
        new MNSettings(mApp).setLastSectionId(5);
        final BDNMainActivity main = Robolectric.buildActivity(BDNMainActivity.class).setup().get();
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return card(main, "Budget passes in parliament") != null;
            }
        }));
        tap(page, R.id.action_story_remove_favorite);
        assertEquals("Removed from favourites", ShadowToast.getTextOfLatestToast());

        tap(page, R.id.action_story_night_mode);
        assertTrue(html(page).contains("html/fmt_iphone_dark.css"));
        assertFalse(menu(page).findItem(R.id.action_story_night_mode).isVisible());
        assertTrue(menu(page).findItem(R.id.action_story_day_mode).isVisible());
        tap(page, R.id.action_story_day_mode);
        assertTrue(html(page).contains("html/fmt_iphone.css"));
        assertTrue(menu(page).findItem(R.id.action_story_night_mode).isVisible());
    }

    @Test
    public void shareOffersTheInstalledListedTargetsAndSendsTitleAndLink() throws Exception {
        // installed: a listed target, one the code doesn't list, and a listed one whose icon fails
        ShadowPackageManager packages = shadowOf(mApp.getPackageManager());
        for (String pkg : new String[]{"com.whatsapp", "com.example.notes", "org.telegram.messenger"}) {
            ComponentName c = new ComponentName(pkg, pkg + ".Share");
            packages.addActivityIfNotPresent(c);
            IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataType("text/plain");
            packages.addIntentFilterForActivity(c, filter);
            if (!pkg.startsWith("org")) {
                packages.setApplicationIcon(pkg, new ColorDrawable());
            }
        }
        feed("home", "Home", 1);
        BDNStoryPageFragment page = open(detail("1001"));
        tap(page, R.id.action_share);
        ListView list = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        Intent sent = shadowOf(mApp).getNextStartedActivity();
        assertEquals(new ComponentName("com.whatsapp", "com.whatsapp.Share"), sent.getComponent());
        assertEquals("Budget passes in parliament\n\n" + BUDGET, sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void storyLinksOpenStoredStoriesAndVideosAndIgnoreAttachments() throws Exception {
        feed("home", "Home", 1);
        feed("video", "Video", 4);
        BDNStoryPageFragment page = open(detail("1603"));
        WebViewClient client = shadowOf(web(page)).getWebViewClient();

        assertTrue(client.shouldOverrideUrlLoading(web(page), METRO));
        Intent linked = shadowOf(mApp).getNextStartedActivity();
        assertEquals("1002", linked.getStringExtra("story_id"));
        assertEquals("Linked Story", linked.getStringExtra("args_category_title"));

        assertTrue(client.shouldOverrideUrlLoading(web(page), "http://player.vimeo.com/video/123456789?autoplay=1"));
        Intent player = shadowOf(mApp).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class, player).setup().get();
        WebView playerView = (WebView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://player.vimeo.com/video/123456789?autoplay=1", shadowOf(playerView).getLastLoadedUrl());

        String youtube = "https://www.youtube.com/watch?v=aBcD3fGh1jK";
        assertTrue(client.shouldOverrideUrlLoading(web(page), youtube));
        Intent view = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(youtube), view.getData());

        assertTrue(client.shouldOverrideUrlLoading(web(page), "https://newsportal.example/wp-content/uploads/report.pdf"));
        assertNull(shadowOf(mApp).getNextStartedActivity());
    }

    @Test
    public void storyNotYetStoredIsFetchedByItsSidUnderAProgressDialog() throws Exception {
        Robolectric.buildActivity(BDNStoryDetailActivity.class, detail("2001")).setup();
        final Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !progress.isShowing();
            }
        }));
        Intent shown = shadowOf(mApp).getNextStartedActivity();
        assertEquals("2001", shown.getStringExtra("story_id"));
        assertTrue(html(open(shown)).contains("Storm warning for the coast"));
        assertTrue(mBackend.requests().contains("GET /?feed=rss2&p=2001&withoutcomments=1"));
    }

    @Test
    public void storyLinkHandedToTheAppOpensThatStory() throws Exception {
        feed("home", "Home", 1);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(BUDGET + "#comments"));
        assertEquals(BDNMainActivity.class.getName(),
                mApp.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        link.setClass(mApp, BDNMainActivity.class);
        BDNMainActivity main = Robolectric.buildActivity(BDNMainActivity.class, link).setup().get();
        assertEquals("1001", shadowOf(main).getNextStartedActivity().getStringExtra("story_id"));
    }

    @Test
    public void adminPostDeleteNeedsThePasswordAndQueuesTheSid() throws Exception {
        new MNSettings(mApp).setAdminUser(true);
        feed("home", "Home", 1);
        BDNStoryPageFragment page = open(detail("1001"));
        assertTrue(menu(page).findItem(R.id.action_story_post_delete).isVisible());
        for (String password : new String[]{"guess", "ADMIN_PASSWORD_PLACEHOLDER"}) {
            tap(page, R.id.action_story_post_delete);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) shadowOf(dialog).getView()).setText(password);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            AndroidHost.idle();
            if (password.equals("guess")) {
                assertEquals("Invalid password. The request is ignored!", ShadowToast.getTextOfLatestToast());
                assertTrue(mBackend.deleteQueue().isEmpty());
            }
        }
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Story queued for delete notification".equals(ShadowToast.getTextOfLatestToast());
            }
        }));
        assertEquals(Collections.singletonList("1001"), mBackend.deleteQueue());
    }

    @Test
    public void relatedStoriesAreStoredOnesAtMostFiveWithHttpUrlsOnly() throws Exception {
        story("2102");
        story("2101");
        String html = html(open(detail("2101")));
        assertEquals(5, html.split("<tr>", -1).length - 1);
        assertTrue(html.contains("<img src=\"\"></td><td><a href=\"https://newsportal.example/2026/ferry-returns\"><p>Ferry service returns"));
        assertFalse(html.contains("javascript:"));
        assertFalse(html.contains("a-removed-story"));
    }

    @Test
    public void pageDateIsTheModdateOnlyWhenAsLongAsThePubdateAndEmptyFieldsFallBack() throws Exception {
        story("2101");
        story("2102");
        assertTrue(html(open(detail("2101"))).contains("<span class=\"date\">Dec 12, 26 10:30am BdST</span>"));
        String html = html(open(detail("2102")));
        assertTrue(html.contains("<span class=\"date\">Dec 11, 26 9:15pm BdST</span>"));
        assertTrue(html.contains("<h1 class=\"title\">Ferry service returns</h1>"));
        assertTrue(html.contains("<span class=\"author\">newsportal\u2024example</span>"));
        assertTrue(html.contains("<p class=\"lead\">Boats run again from Monday.</p>"));
    }

    @Test
    public void videoBoxIsVimeoBeforeYouTubeWithTheIdsFound() throws Exception {
        feed("video", "Video", 4);
        String vimeo = html(open(detail("1603")));
        assertTrue(vimeo.contains("<a href=\"http://player.vimeo.com/video/123456789?autoplay=1\"><div class=\"videobox\">"
                + "<img src=\"http://newsportal.example/images/video_tea.png\""));
        assertFalse(vimeo.contains("<iframe"));
        assertTrue(vimeo.indexOf("videobox") < vimeo.indexOf("<p class=\"lead\">"));
        String youtube = html(open(detail("1601")));
        assertTrue(youtube.contains("<a href=\"https://www.youtube.com/watch?v=aBcD3fGh1jK\"><div class=\"videobox\">"
                + "<img src=\"https://img.youtube.com/vi/aBcD3fGh1jK/sddefault.jpg\""));
    }

    @Test
    public void providerGetsAStoryBySidOrLinkAndABlankOneOtherwise() throws Exception {
        feed("home", "Home", 1);
        assertEquals("City opens new metro line", getStory("1002").getTitle());
        assertEquals("1002", getStory(METRO).getSid());
        for (String unknown : new String[]{"9999", "https://newsportal.example/2026/none"}) {
            assertNull(getStory(unknown).getSid());
            assertNull(getStory(unknown).getTitle());
        }
    }

    private Story getStory(String arg) {
        Bundle b = mApp.getContentResolver().call(BDNStoriesContentProvider.CONTENT_URI, "getStory", arg, null);
        return new Gson().fromJson(b.getString("story"), Story.class);
    }
}
