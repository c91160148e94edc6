/*
 * Covers the story detail screen against a local test backend: opening from a card, pager order,
 * HTML rendering, toolbar actions, sharing, link handling, single-story fetch, admin delete,
 * related stories, dates, video boxes and the provider's getStory call. Stories are stored through
 * the fetch service (feed for a category, story for one pushed sid), then opened with detail's
 * intent; open waits until a fragment with a view shows that sid. Each activity built through
 * start is kept and torn down after the test. Rendered pages are checked through the HTML last
 * loaded into their WebView.
 */
package com.solrobex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.solrobex.app.data.BDNStoriesContentProvider;
import com.solrobex.app.pull.BDNFetchStoriesService;
import com.talvatix.mnewsapp.StoryPageFragment;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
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

    /**
     * Base of the story links in the served feeds; links under it are matched to stored stories.
     */
    private static final String URL = "https://newsportal.example/2026/";
    private static final String STORIES = BDNStoriesContentProvider.CONTENT_URI.toString();

    /**
     * Controllers of every activity built through start, in order, so tearDown can pause, stop and
     * destroy each one.
     */
    private final List<ActivityController<?>> mStarted = new ArrayList<>();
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
        for (ActivityController<?> started : mStarted) {
            started.pause().stop().destroy(); // no loader of theirs delivers into the next test
        }
        mBackend.stop();
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        mStarted.add(Robolectric.buildActivity(type, intent).setup());
        // The controller just added is the last one in the list; its activity is cast to the
        // requested type.
        return type.cast(mStarted.get(mStarted.size() - 1).get());
    }

    /** Stores the backend's stories through the fetch service, as the app does. */
    private void fetch(String url, int sectionId, String pushedSid) throws Exception {
        mApp.startService(new Intent(mApp, BDNFetchStoriesService.class).putExtra("feedurl", url)
                .putExtra("sectionid", sectionId).putExtra("pushedsid", pushedSid).putExtra("uriString", STORIES));
        AndroidHost.runStartedServices();
    }

    private void feed(String name, int sectionId) throws Exception {
        fetch("http://newsportal.example/app/feeds/" + name + ".json", sectionId, "");
    }

    private void story(String sid) throws Exception {
        // A single-story request names the sid both in the feed URL and as pushedsid, with section
        // 0.
        fetch("http://news.example/?feed=rss2&p=" + sid + "&withoutcomments=1", 0, sid);
    }

    /** The intent of BDNStoryDetailActivity.showStoryAs. */
    private Intent detail(String sid) {
        // The selection is built by concatenation and decides which stories the pager holds; tests
        // widen it with an IN list.
        return new Intent(mApp, BDNStoryDetailActivity.class).putExtra("story_id", sid)
                .putExtra("args_selection", "stories_sid=" + sid).putExtra("args_loader_uri", STORIES);
    }

    /** Starts the detail screen; returns its shown page once rendered. */
    private BDNStoryPageFragment open(Intent intent) throws Exception {
        final BDNStoryDetailActivity a = start(BDNStoryDetailActivity.class, intent);
        final String sid = intent.getStringExtra("story_id");
        final Fragment[] page = new Fragment[1];
        // Fragments arrive asynchronously; getFragments can be null before any is added and can
        // hold null slots, and page[0] carries the match out of the callable.
        assertTrue(AndroidHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                List<Fragment> pages = a.getSupportFragmentManager().getFragments();
                for (Fragment f : pages != null ? pages : Collections.<Fragment>emptyList()) {
                    page[0] = f;
                    if (f != null && f.getView() != null && sid.equals(f.getArguments().getString("arg_sid"))) {
                        return true;
                    }
                }
                return false;
            }
        }));
        return (BDNStoryPageFragment) page[0];
    }

    /** Waits until the main screen's list, scrolled down as needed, shows the card (grey if asked). */
    private static View card(final BDNMainActivity main, final String title, final boolean grey)
            throws Exception {
        final View[] card = new View[1];
        assertTrue(AndroidHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RecyclerView list = (RecyclerView) main.findViewById(R.id.recyclerview);
                // Each failed poll scrolls the list down 100 pixels, bringing cards below the
                // visible area into view until the title shows.
                for (int i = 0; list != null && i < list.getChildCount(); i++) {
                    card[0] = list.getChildAt(i);
                    TextView t = (TextView) card[0].findViewById(R.id.story_title);
                    if (t != null && title.contentEquals(t.getText())) {
                        // A grey title marks a read story; when grey is asked for, a card in any
                        // other colour keeps the wait going.
                        return !grey || t.getCurrentTextColor() == Color.GRAY;
                    }
                }
                if (list != null) {
                    list.scrollBy(0, 100);
                }
                return false;
            }
        }));
        return card[0];
    }

    private static WebView web(Fragment page) {
        return (WebView) page.getView().findViewById(R.id.story);
    }

    private static String html(Fragment page) {
        // Pages are rendered with loadDataWithBaseURL, so the last data loaded is the page's HTML.
        return shadowOf(web(page)).getLastLoadDataWithBaseURL().data;
    }

    private static void has(String text, String... parts) {
        for (String part : parts) {
            assertTrue(part, text.contains(part));
        }
    }

    private static Menu menu(Fragment page) {
        return ((Toolbar) page.getView().findViewById(R.id.toolbar)).getMenu();
    }

    private static boolean shown(Fragment page, int itemId) {
        return menu(page).findItem(itemId).isVisible();
    }

    private static void tap(Fragment page, int itemId) {
        // Runs the toolbar item as a tap and idles so its effects are applied before the asserts.
        menu(page).performIdentifierAction(itemId, 0);
        AndroidHost.idle();
    }

    private Intent next() {
        return shadowOf(mApp).getNextStartedActivity();
    }

    private Story getStory(String arg) {
        return new Gson().fromJson(mApp.getContentResolver().call(BDNStoriesContentProvider.CONTENT_URI,
                "getStory", arg, null).getString("story"), Story.class);
    }

    @Test
    public void tappedCardOpensItsStoryInTheListsOrderRenderedAndMarkedRead() throws Exception {
        BDNMainActivity main = start(BDNMainActivity.class, null);
        String title = "River cleanup draws volunteers";
        // The card tap starts the detail activity, whose intent next() takes from the application.
        card(main, title, false).performClick();
        BDNStoryPageFragment page = open(next());
        ViewPager pager = (ViewPager) page.getActivity().findViewById(R.id.pager);
        // The pager follows the list's order: four stories, with the tapped one at index 2.
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(2, pager.getCurrentItem());
        has(html(page), "<h1 class=\"title\">" + title + "</h1>",
                "\"author\">Staff Correspondent</span> <span class=\"date\">Dec 9, 26 8:00am BdST",
                "src=\"http://newsportal.example/images/river.png\"",
                "<p class=\"lead\">Hundreds joined the weekend cleanup.</p>",
                "river banks.</p><div class=\"related\">",
                "<a href=\"" + URL + "city-opens-new-metro-line\"><p>City opens new metro line</p></a></td></tr>");
        // Opening the story marks it read, so its card on the list turns grey.
        card(main, title, true);
    }

    @Test
    public void toolbarSizesTextFavouritesAndSwitchesNightModeOnTheAlreadyBuiltPageToo() throws Exception {
        feed("home", 1);
        // The selection is widened to two sids so the pager holds both; other is the page that
        // isn't shown, built before the text size changes.
        BDNStoryPageFragment page = open(detail("1001").putExtra("args_selection", "stories_sid IN (1001, 1002)"));
        ViewPager pager = (ViewPager) page.getActivity().findViewById(R.id.pager);
        int shown = pager.getCurrentItem();
        Fragment other = (Fragment) pager.getAdapter().instantiateItem(pager, 1 - shown);
        assertFalse(shown(page, R.id.action_story_post_delete));
        tap(page, R.id.action_text_size_up);
        // One step up and one step down end at 99, not 100, and that value reaches the page
        // already built and one opened afterwards.
        assertEquals(110, web(page).getSettings().getTextZoom());
        tap(page, R.id.action_text_size_down);
        pager.setCurrentItem(1 - shown);
        AndroidHost.idle();
        assertEquals(99, web(other).getSettings().getTextZoom());
        assertEquals(99, web(open(detail("1002"))).getSettings().getTextZoom());

        // Night mode swaps in the dark stylesheet and the day-mode menu item, on the tapped page
        // and on the other page once it is shown.
        tap(other, R.id.action_story_night_mode);
        has(html(other), "html/fmt_iphone_dark.css");
        assertTrue(shown(other, R.id.action_story_day_mode));
        pager.setCurrentItem(shown);
        AndroidHost.idle();
        has(html(page), "html/fmt_iphone_dark.css");
        assertTrue(shown(page, R.id.action_story_day_mode));
        tap(page, R.id.action_story_day_mode);
        has(html(page), "html/fmt_iphone.css");
        assertTrue(shown(page, R.id.action_story_night_mode));

        tap(page, R.id.action_story_mark_favorite);
        assertEquals("Added to favourites", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(page, R.id.action_story_remove_favorite));
        // With last section 5, a newly started main screen lists the story just favourited.
        new MNSettings(mApp).setLastSectionId(5);
        card(start(BDNMainActivity.class, null), "Budget passes in parliament", false);
        tap(page, R.id.action_story_remove_favorite);
        assertEquals("Removed from favourites", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(page, R.id.action_story_mark_favorite));
    }

    @Test
    public void shareOffersTheInstalledListedTargetsAndSendsTitleAndLink() throws Exception {
        // a listed target, one the code doesn't list, and a listed one whose icon can't be had
        ShadowPackageManager packages = shadowOf(mApp.getPackageManager());
        // Each package gets an activity taking ACTION_SEND of text/plain, and only packages not
        // starting with "org" get an icon.
        for (String pkg : new String[]{"com.whatsapp", "com.example.notes", "org.telegram.messenger"}) {
            ComponentName c = new ComponentName(pkg, pkg + ".Share");
            IntentFilter filter = new IntentFilter(Intent.ACTION_SEND, "text/plain");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            packages.addActivityIfNotPresent(c);
            packages.addIntentFilterForActivity(c, filter);
            if (!pkg.startsWith("org")) packages.setApplicationIcon(pkg, new ColorDrawable());
        }
        feed("home", 1);
        tap(open(detail("1001")), R.id.action_share);
        ListView list = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // One target remains: the one that is both listed and has an icon.
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        Intent sent = next();
        assertEquals("com.whatsapp.Share", sent.getComponent().getClassName());
        // The shared text is the title, a blank line, then the story link.
        assertEquals("Budget passes in parliament\n\n" + URL + "budget-passes-in-parliament",
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void storyLinksOpenStoredStoriesAndVideosAndIgnoreAttachments() throws Exception {
        feed("home", 1);
        feed("video", 4);
        WebView web = web(open(detail("1603")));
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A link to another stored story opens it in a new detail screen titled "Linked Story";
        // true means the WebView doesn't load the link itself.
        assertTrue(client.shouldOverrideUrlLoading(web, URL + "city-opens-new-metro-line"));
        Intent linked = next();
        assertEquals("1002", linked.getStringExtra("story_id"));
        assertEquals("Linked Story", linked.getStringExtra("args_category_title"));

        // A Vimeo player link starts PlayerActivity, which loads the https player URL with
        // autoplay even though the link was http.
        assertTrue(client.shouldOverrideUrlLoading(web, "http://player.vimeo.com/video/123456789?autoplay=1"));
        PlayerActivity player = start(PlayerActivity.class, next());
        WebView playerView = (WebView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://player.vimeo.com/video/123456789?autoplay=1", shadowOf(playerView).getLastLoadedUrl());

        String youtube = "https://www.youtube.com/watch?v=aBcD3fGh1jK";
        // A YouTube watch link is handed to whatever app handles ACTION_VIEW.
        assertTrue(client.shouldOverrideUrlLoading(web, youtube));
        Intent view = next();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(youtube), view.getData());

        // An attachment link under uploads is consumed without starting anything.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://newsportal.example/wp-content/uploads/a.pdf"));
        assertNull(next());
    }

    @Test
    public void storyNotYetStoredIsFetchedOnceUnderAProgressDialogAndItsFetchScreenCloses() throws Exception {
        // Sid 2001 isn't stored yet, so the screen shows a progress dialog and starts a fetch;
        // once the service runs, the dialog closes, the screen finishes and a new detail screen
        // opens on the stored story.
        Activity fetching = start(BDNStoryDetailActivity.class, detail("2001"));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        AndroidHost.runStartedServices();
        AndroidHost.idle();
        assertFalse(progress.isShowing());
        assertTrue(fetching.isFinishing());
        has(html(open(next())), "Storm warning");
        assertTrue(mBackend.requests().contains("GET /?feed=rss2&p=2001&withoutcomments=1"));

        // For a sid the backend lacks, the screen also finishes but starts nothing, and running
        // the services again sends no second request.
        fetching = start(BDNStoryDetailActivity.class, detail("5999")); // a sid the server lacks
        AndroidHost.runStartedServices();
        AndroidHost.idle();
        assertTrue(fetching.isFinishing());
        assertNull(next());
        AndroidHost.runStartedServices();
        assertEquals(1, Collections.frequency(mBackend.requests(), "GET /?feed=rss2&p=5999&withoutcomments=1"));
    }

    @Test
    public void storyLinkHandedToTheAppOpensThatStory() throws Exception {
        feed("home", 1);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(URL + "budget-passes-in-parliament#comments"));
        // The manifest routes story links to the main activity, which finds the story by link
        // despite the #comments fragment and opens it.
        assertEquals(BDNMainActivity.class.getName(),
                mApp.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        start(BDNMainActivity.class, link.setClass(mApp, BDNMainActivity.class));
        assertEquals("1001", next().getStringExtra("story_id"));
    }

    @Test
    public void adminPostDeleteNeedsThePasswordAndQueuesTheSid() throws Exception {
        new MNSettings(mApp).setAdminUser(true);
        feed("home", 1);
        BDNStoryPageFragment page = open(detail("1001"));
        // First a wrong password, which brings the invalid-password toast, then the one the app
        // accepts, which queues sid 1001 on the backend.
        for (String password : new String[]{"guess", "ADMIN_PASSWORD_PLACEHOLDER"}) {
            tap(page, R.id.action_story_post_delete);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) shadowOf(dialog).getView()).setText(password);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            AndroidHost.idle();
        }
        assertTrue(ShadowToast.showedToast("Invalid password. The request is ignored!"));
        // The queue request is asynchronous, so the test waits for its toast.
        assertTrue(AndroidHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Story queued for delete notification".equals(ShadowToast.getTextOfLatestToast());
            }
        }));
        assertEquals(Collections.singletonList("1001"), mBackend.deleteQueue());
    }

    @Test
    public void relatedStoriesAreStoredOnesAtMostFiveWithHttpUrlsOnly() throws Exception {
        // 2102 is stored before 2101 is fetched, so 2101's related stories can include it.
        story("2102");
        story("2101");
        String html = html(open(detail("2101")));
        // Splitting on "<tr>" gives one more piece than there are rows, so 6 means five related
        // rows, the most allowed.
        assertEquals(6, html.split("<tr>").length);
        // A related story without an image gets an empty src, and javascript: links and a removed
        // story are left out.
        has(html, "<img src=\"\"></td><td><a href=\"" + URL + "ferry-returns\"><p>Ferry service returns");
        assertFalse(html.contains("javascript:"));
        assertFalse(html.contains("a-removed-story"));
    }

    @Test
    public void pageDateIsTheModdateOnlyWhenAsLongAsThePubdateAndEmptyFieldsFallBack() throws Exception {
        story("2101");
        story("2102");
        // The page date is the moddate only when it is as long as the pubdate; for 2102 the
        // asserted date differs, and its empty title, author and lead are filled with the
        // fallbacks shown.
        has(html(open(detail("2101"))), "\"date\">Dec 12, 26 10:30am BdST<");
        has(html(open(detail("2102"))), "\"date\">Dec 11, 26 9:15pm BdST<", "\"title\">Ferry service returns<",
                "\"author\">newsportal\u2024example<", "\"lead\">Boats run again from Monday.<");
    }

    @Test
    public void videoBoxIsVimeoBeforeYouTubeWithTheIdsFound() throws Exception {
        feed("video", 4);
        // 1603's Vimeo embed becomes a linked videobox showing the story image, placed before the
        // lead, and no iframe remains.
        String vimeo = html(open(detail("1603")));
        has(vimeo, "<a href=\"http://player.vimeo.com/video/123456789?autoplay=1\"><div class=\"videobox\">"
                + "<img src=\"http://newsportal.example/images/video_tea.png\"");
        assertFalse(vimeo.contains("<iframe"));
        assertTrue(vimeo.indexOf("videobox") < vimeo.indexOf("\"lead\">"));
        // 1601's YouTube embed gives a watch link and a thumbnail built from the same id.
        has(html(open(detail("1601"))), "<a href=\"https://www.youtube.com/watch?v=aBcD3fGh1jK\"><div class="
                + "\"videobox\"><img src=\"https://img.youtube.com/vi/aBcD3fGh1jK/sddefault.jpg\"");
    }

    @Test
    public void linksToNoEmbeddedVideoGiveNoVideoBoxAndATappedVimeoLinkPlaysItsOwnVideo() throws Exception {
        feed("home", 1);
        BDNStoryPageFragment page = null;
        // Channel and plain vimeo.com links are not embeds, so the link is kept as written and no
        // videobox is added.
        for (String link : new String[]{"https://www.youtube.com/user/news", "https://vimeo.com/76543210"}) {
            ContentValues values = new ContentValues();
            values.put("stories_content", "<p><a href=\"" + link + "\">Our channel</a></p>");
            mApp.getContentResolver().update(BDNStoriesContentProvider.CONTENT_URI, values, "stories_sid=1001", null);
            page = open(detail("1001"));
            has(html(page), "<a href=\"" + link + "\">Our channel</a>");
            assertFalse(html(page).contains("videobox"));
        }
        // A tapped vimeo.com link still opens the player with its numeric id as the video id.
        assertTrue(shadowOf(web(page)).getWebViewClient().shouldOverrideUrlLoading(web(page), "https://vimeo.com/76543210"));
        assertEquals("76543210", next().getStringExtra(PlayerActivity.EXTRA_VIDEO_ID));
    }

    @Test
    public void libraryStoryPageLogsTheNightModeTapAndTracksAReadStory() throws Exception {
        feed("home", 1);
        ContentValues read = new ContentValues();
        read.put("stories_read", 1);
        mApp.getContentResolver().update(BDNStoriesContentProvider.CONTENT_URI, read, "stories_sid=1001", null);
        // 1001 is marked read first; the library page, added beside the open detail page, stores
        // its night-mode tap in settings and, once visible, writes a Tracker log naming the story.
        StoryPageFragment page = StoryPageFragment.create("1001", STORIES, "");
        open(detail("1002")).getFragmentManager().beginTransaction().add(page, "library").commitNow();
        tap(page, R.id.action_story_night_mode);
        assertTrue(new MNSettings(mApp).inNightMode());
        page.setUserVisibleHint(true);
        assertTrue(AndroidHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (ShadowLog.LogItem hit : ShadowLog.getLogsForTag("Tracker")) {
                    if (hit.msg.contains("Budget passes in parliament")) return true;
                }
                return false;
            }
        }));
    }

    @Test
    public void providerGetsAStoryBySidOrLinkAndABlankOneOtherwise() throws Exception {
        feed("home", 1);
        // getStory accepts a sid or the story's link; unknown keys return a Story whose sid and
        // title are null.
        assertEquals("City opens new metro line", getStory("1002").getTitle());
        assertEquals("1002", getStory(URL + "city-opens-new-metro-line").getSid());
        for (String unknown : new String[]{"9999", URL + "none"}) {
            assertNull(getStory(unknown).getSid());
            assertNull(getStory(unknown).getTitle());
        }
    }
}
