/*
 * Drives BDNMainActivity under Robolectric against a NewsBackend started for each test, and checks
 * what the story lists show: the home feed and its refresh throttling, the tab sets that drawer
 * sections build and how they persist, favourites, and search filtering across recreation and
 * content changes. Each check reads the screen through assertSees. AndroidHost.waitFor calls it
 * repeatedly; on each call it rebuilds the tab or row titles and compares them with the expected
 * texts. shownFragment and shownList find the list of the current tab, so row checks follow
 * whichever tab or section is selected.
 */
package com.solrobex.app;

import android.content.ContentValues;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import backend.NewsBackend;
import host.AndroidHost;

import static com.solrobex.app.data.BDNStoriesContentProvider.CONTENT_URI;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The story lists of BDNMainActivity: category tabs, drawer sections, favourites and search. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class StoryListTest {

    /**
     * Expected rows of the home tab, in order: four stories with an ad card at index 1, which is
     * why the arrival toast counts 4 new stories.
     */
    private static final String[] HOME = {"Budget passes in parliament", "(ad)",
            "City opens new metro line", "River cleanup draws volunteers", "Winter fair opens downtown"};

    private NewsBackend mBackend;

    @Before
    public void setUp() throws Exception {
        // A new backend is started for each test, before the app, and stopped in tearDown.
        mBackend = NewsBackend.start();
        AndroidHost.startApp();
    }

    @After
    public void tearDown() {
        mBackend.stop();
    }

    @Test
    public void homeTabShowsItsFeedAndThrottlesAPull() throws Exception {
        BDNMainActivity activity = startAtHome();
        RecyclerView list = shownList(activity);
        // Row 0 is a story card with an excerpt, while row 2, the second story after the ad, has
        // none.
        assertNotNull(list.getChildAt(0).findViewById(R.id.story_excerpt));
        assertNull(list.getChildAt(2).findViewById(R.id.story_excerpt));
        TextView date = (TextView) list.getChildAt(2).findViewById(R.id.story_date);
        // The third row's date must be non-empty and must not begin with the literal prefix
        // checked here.
        assertTrue(date.getText().length() > 0 && !date.getText().toString().startsWith("2026-"));
        assertTrue(ShadowToast.showedToast("Home : 4 new stories"));

        // A pull right after the start-up load must not reach the backend again: after the
        // services it starts have run, the home feed has still been requested exactly once.
        shownFragment(activity).onRefresh();
        AndroidHost.runStartedServices();
        assertEquals(1, Collections.frequency(mBackend.requests(), "GET /app/feeds/home.json"));
    }

    @Test
    public void drawerSectionsRebuildTheTabsAndAreRemembered() throws Exception {
        BDNMainActivity activity = startAtHome();
        // Each drawer section replaces the whole tab set and the shown list: Bangla gives two
        // tabs, English three, Spotlight one.
        tap(activity, R.id.nav_bangla);
        assertTabs(activity, "প্রচ্ছদ", "রাজনীতি");
        assertShows(activity, "নতুন সেতু চালু", "(ad)", "বইমেলার প্রস্তুতি শুরু", "শীতের সবজি বাজারে");
        tap(activity, R.id.nav_english);
        assertTabs(activity, "Home", "Politics", "Sports");
        assertShows(activity, HOME);
        tap(activity, R.id.nav_spotlight);
        assertTabs(activity, "Spotlight");
        assertShows(activity, "Life on the last ferry", "(ad)", "The tea pickers of the hills");

        // A freshly built activity opens on the Spotlight tab alone, so the last chosen section
        // outlives the activity that picked it.
        assertTabs(Robolectric.buildActivity(BDNMainActivity.class).setup().get(), "Spotlight");
    }

    @Test
    public void favouritesListTheMarkedStories() throws Exception {
        BDNMainActivity activity = startAtHome();
        ContentValues values = new ContentValues();
        values.put("stories_isfavorite", true);
        // Marks story 1003 as a favourite directly through the content provider; the favourites
        // section then lists only that story, in a row without an excerpt.
        activity.getContentResolver().update(CONTENT_URI, values, "stories_sid = 1003", null);
        tap(activity, R.id.nav_news_favorites);
        assertTabs(activity, "Favourites");
        assertShows(activity, "River cleanup draws volunteers");
        assertNull(shownList(activity).getChildAt(0).findViewById(R.id.story_excerpt));
    }

    @Test
    public void searchFiltersAsOneTypesAndCollapsingRestores() throws Exception {
        // Story 1900 is inserted before the activity starts, yet the home rows stay exactly HOME,
        // so it shows up only through search.
        ContentValues values = new ContentValues();
        values.put("stories_sid", 1900);
        values.put("stories_title", "Farmers' market reopens");
        values.put("stories_search_tags", "harvest");
        values.put("stories_catflags", 2);
        values.put("stories_sectionid", 1);
        RuntimeEnvironment.getApplication().getContentResolver().insert(CONTENT_URI, values);
        ActivityController<BDNMainActivity> turned = Robolectric.buildActivity(BDNMainActivity.class).setup();
        assertShows(turned.get(), HOME);
        // The list must come back after recreation before search is tried on the new instance.
        BDNMainActivity activity = turned.recreate().get(); // as when the device is turned
        assertShows(activity, HOME);

        MenuItem item = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        item.expandActionView();
        SearchView search = (SearchView) item.getActionView();
        // No shown title contains this query, so the story is found by text outside its title;
        // likewise harvest finds story 1900 through its search tag.
        search.setQuery("Thursday", false);
        assertShows(activity, "Budget passes in parliament");
        search.setQuery("harvest", false);
        assertShows(activity, "Farmers' market reopens");
        // A content change during filtering must keep the filter applied instead of reloading the
        // full tab.
        activity.getContentResolver().notifyChange(CONTENT_URI, null);
        AndroidHost.idle();
        assertShows(activity, "Farmers' market reopens");
        // A lower-case partial title that contains an apostrophe still matches.
        search.setQuery("farmers' m", false);
        assertShows(activity, "Farmers' market reopens");
        item.collapseActionView();
        assertShows(activity, HOME);
    }

    private static BDNMainActivity startAtHome() throws Exception {
        BDNMainActivity activity = Robolectric.buildActivity(BDNMainActivity.class).setup().get();
        assertShows(activity, HOME);
        return activity;
    }

    /** Taps a drawer item. */
    private static void tap(BDNMainActivity activity, int id) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
    }

    /**
     * Several story-list fragments can be resumed at once, so the user-visible hint picks out the
     * current tab's fragment; returns null when none qualifies.
     */
    private static BDNStoryListFragment shownFragment(BDNMainActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof BDNStoryListFragment && fragment.isResumed() && fragment.getUserVisibleHint()) {
                return (BDNStoryListFragment) fragment;
            }
        }
        return null;
    }

    private static RecyclerView shownList(BDNMainActivity activity) {
        BDNStoryListFragment fragment = shownFragment(activity);
        // Null when there is no current fragment or its view is not created yet; assertSees counts
        // that as zero rows.
        return fragment == null || fragment.getView() == null ? null
                : (RecyclerView) fragment.getView().findViewById(R.id.recyclerview);
    }

    /** Waits until the shown tab lists these titles, "(ad)" standing for an ad card. */
    private static void assertShows(final BDNMainActivity activity, String... titles) throws Exception {
        assertSees(activity, false, titles);
    }

    private static void assertTabs(BDNMainActivity activity, String... titles) throws Exception {
        assertSees(activity, true, titles);
    }

    private static void assertSees(final BDNMainActivity activity, final boolean tabs, String... texts)
            throws Exception {
        final List<String> expected = Arrays.asList(texts);
        final List<String> seen = new ArrayList<String>();
        boolean ok = AndroidHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                seen.clear();
                TabLayout tabLayout = (TabLayout) activity.findViewById(R.id.tabs);
                RecyclerView list = shownList(activity);
                // Only the rows the RecyclerView has laid out are counted, so the tall screen in
                // the class configuration gives every expected row room to be on screen.
                int count = tabs ? tabLayout.getTabCount() : list == null ? 0 : list.getChildCount();
                for (int i = 0; i < count; i++) {
                    // A row without a story_title view is recorded as "(ad)", matching the
                    // placeholder in the expected lists.
                    TextView title = tabs ? null : (TextView) list.getChildAt(i).findViewById(R.id.story_title);
                    seen.add(tabs ? String.valueOf(tabLayout.getTabAt(i).getText())
                            : title == null ? "(ad)" : title.getText().toString());
                }
                return seen.equals(expected);
            }
        });
        assertTrue("seen: " + seen, ok);
    }
}
