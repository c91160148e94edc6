/*
 * Drives the main screen on top of MNMainActivity: the inherited field mLastSectionId decides
 * which tabs setupViewPager builds, either preference pages, about pages or one story-list tab per
 * category of a news section. Drawer picks in handleDrawerItem set that field, save it for news
 * sections, and rebuild the pager and tabs. Story lookups by id or by link go through the stories
 * content provider's "getStory" call, which returns the story as JSON that Gson turns into a
 * Story. Pushed stories open the detail activity with loader arguments that select a single row.
 */
package com.solrobex.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import com.solrobex.app.data.BDNStoriesContentProvider;
import com.solrobex.app.data.BDNStoriesDbHelper;
import com.solrobex.app.utils.BDNSettings;
import com.google.gson.Gson;
import com.talvatix.mnewsapp.MNFeedbackFragment;
import com.talvatix.mnewsapp.MNMainActivity;
import com.talvatix.mnewsapp.data.Story;
import com.talvatix.mnewsapp.preferences.MNPrefsGeneralFragment;
import com.talvatix.mnewsapp.setup.SectionsAndCategories;
import com.talvatix.mnewsapp.setup.SetupSectionsAndCategories;

import java.util.ArrayList;

public class BDNMainActivity extends MNMainActivity {

    private static final String TAG = BDNMainActivity.class.getSimpleName();
    /**
     * Bundle keys under which each story-list tab receives its category and section.
     */
    public static final String PARAM_SEC_ID = "sectionId";
    public static final String PARAM_CAT_NAME = "catName";
    public static final String PARAM_CAT_FLAG = "catFlag";
    public static final String PARAM_CAT_LABEL = "catLabel";

    /**
     * Section ids for the non-news screens; they share mLastSectionId with the news ids from
     * BDNStoriesDbHelper, so an equal value would be taken by the prefs or about branch below.
     */
    public static final int SECTION_SELECTED_PREFS = 200;
    public static final int SECTION_SELECTED_ABOUT = 201;
    public static final int SECTION_SELECTED_SUBS = 202;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Settings are prepared, and adjusted below, before super.onCreate runs, so inherited
        // start-up code already sees them.
        mSettings = new BDNSettings(BDNMainActivity.this);
        mSettings.setLogScreenViewOnLoad(true);

        // Our app preferences are changed for playing the default notification sound
        // from the 1st version ....
        if(mSettings.lastRunVersionCode() == 0) {
            mSettings.setPlayCustomNotificationSound(false);
        }
        super.onCreate(savedInstanceState);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    @Override
    protected void setupViewPager(ViewPager viewPager) {
        Log.d(TAG, "Setting up viewPager");
        Adapter adapter = new Adapter(getSupportFragmentManager());

        // Prefs give three fixed tabs; about gives two, plus a feed-check tab only when settings
        // mark the user as an admin.
        if(mLastSectionId == SECTION_SELECTED_PREFS) {

            adapter.addFragment(new BDNSubscriptionFragment(), getString(R.string.subs_tab_title));
            adapter.addFragment(new BDNPrefsNotificationsFragment(), getString(R.string.ui_screen_notifications_pref_title));
            adapter.addFragment(new MNPrefsGeneralFragment(), getString(R.string.ui_screen_general_pref_title));

        } else if (mLastSectionId == SECTION_SELECTED_ABOUT) {
            adapter.addFragment(new BDNAboutFragment(), getString(R.string.ui_screen_about_title));
            adapter.addFragment(new MNFeedbackFragment(), getString(R.string.ui_screen_feedback_title));

            if(mSettings.isAdminUser()) {
                adapter.addFragment(new BDNRssCheckFragment(), "Check Feeds");
            }

            // Debugging purpose ....
        } else {
            // The shared category holder is reloaded if empty, before asking it for this section's
            // categories.
            if(!mSeccats.hasSectionsAndCategories()) {
                mSeccats.reloadSectionsAndCategories(this);
            }

            // The favorites section skips its first category and shows only one tab
            int startIdx = 0;
            if(mLastSectionId == BDNStoriesDbHelper.SECTION_ID_FAVOURITES) {
                startIdx = 1;
            }
            ArrayList<SectionsAndCategories.Category> clist = mSeccats.getCategoriesInSection(mLastSectionId);

            for(int i=startIdx; i<clist.size(); i++) {
                String label = clist.get(i).catLabel;
                BDNStoryListFragment tabFragment = new BDNStoryListFragment();
                // Each tab carries its label, name, flag and section id as arguments under the
                // keys above.
                Bundle args = new Bundle();
                args.putString(PARAM_CAT_LABEL, label);
                args.putString(PARAM_CAT_NAME, clist.get(i).catName);
                args.putInt(PARAM_CAT_FLAG, clist.get(i).catFlag);
                args.putInt(PARAM_SEC_ID, mLastSectionId);
                tabFragment.setArguments(args);
                adapter.addFragment(tabFragment, label);

                if(mLastSectionId == BDNStoriesDbHelper.SECTION_ID_FAVOURITES) {
                    break;
                }
            }
        }
        viewPager.setAdapter(adapter);
    }

    @Override
    protected void setupSectionAndCategories() {
        SetupSectionsAndCategories secCat = new SetupSectionsAndCategories(BDNMainActivity.this);
        secCat.doSetup(getString(R.string.config_file_url));
    }

    @Override
    protected void updateContent() {
        Log.d(TAG, "Do I need to do anything here ....?");
    }

    @Override
    protected void handleDrawerItem(MenuItem item) {

        // When the layout has no tab view nothing happens, and mLastSectionId is left unchanged.
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);

        if(tabLayout != null) {
            tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);

            switch (item.getItemId()) {
                case R.id.nav_about:
                    // About and prefs are not saved with setLastSectionId; only the four news
                    // sections are. A menu id matching no case keeps the current section but still
                    // rebuilds the tabs.
                    mLastSectionId = SECTION_SELECTED_ABOUT;
                    break;

                case R.id.nav_app_prefs:
                    mLastSectionId = SECTION_SELECTED_PREFS;
                    break;

                case R.id.nav_english:
                    mLastSectionId = BDNStoriesDbHelper.SECTION_ID_ENGLISH;
                    mSettings.setLastSectionId(mLastSectionId);
                    break;

                case R.id.nav_bangla:
                    mLastSectionId = BDNStoriesDbHelper.SECTION_ID_BANGLA;
                    mSettings.setLastSectionId(mLastSectionId);
                    break;

                case R.id.nav_spotlight:
                    mLastSectionId = BDNStoriesDbHelper.SECTION_ID_SPOTLIGHT;
                    mSettings.setLastSectionId(mLastSectionId);
                    break;

                case R.id.nav_news_favorites:
                    mLastSectionId = BDNStoriesDbHelper.SECTION_ID_FAVOURITES;
                    mSettings.setLastSectionId(mLastSectionId);
                    break;
            }

            // Old tabs are cleared, the pager is rebuilt for the new mLastSectionId, and the tab
            // layout is linked again so its tabs come from the new adapter's titles.
            tabLayout.removeAllTabs();

            setupViewPager(mViewPager);
            tabLayout.setupWithViewPager(mViewPager);
        }
    }

    @Override
    public void showPushedStory(String sid) {
        // These extras match those of BDNStoryDetailActivity.showStoryAs: the selection names a
        // single story, so sid 42 gives stories_sid=42, with projection, order and selection args
        // left null.
        Intent startIntent = new Intent(this, BDNStoryDetailActivity.class);
        startIntent.putExtra("story_id", sid);
        startIntent.putExtra("args_sort_order", (String) null);
        startIntent.putExtra("args_projection", (String) null);
        startIntent.putExtra("args_selection", String.format("%s=%s", "stories_sid", sid));
        startIntent.putExtra("args_selection_args", (String) null);
        startIntent.putExtra("args_loader_uri", BDNStoriesContentProvider.CONTENT_URI.toString());
        startIntent.putExtra("args_category_title", getString(R.string.featured_story));
        startActivity(startIntent);
    }

    @Override
    public Story getStory(String sid) {
        // The provider answers with a Bundle whose "story" string is the story as JSON; a null
        // Bundle makes this return null.
        Bundle b = getContentResolver().call(BDNStoriesContentProvider.CONTENT_URI, "getStory", sid, null);
        if(b != null) {
            String json = b.getString("story");
            return new Gson().fromJson(json, Story.class);
        } else {
            return null;
        }
    }

    @Override
    protected String getStoryIdFromLink(String link) {
        // Anything from a '#' on is dropped when the '#' is past the first character, so "a/b#c"
        // becomes "a/b". The base link goes to the same "getStory" call, and an empty string comes
        // back when the provider returns nothing.
        String linkBase = link;
        if(link.indexOf('#') > 0) {
            linkBase = link.substring(0, link.indexOf('#'));
        }

        Bundle b = getContentResolver().call(BDNStoriesContentProvider.CONTENT_URI, "getStory", linkBase, null);
        String sid = "";
        if(b != null) {
            String json = b.getString("story");
            Story story = new Gson().fromJson(json, Story.class);
            sid = story.getSid();
        }

        return sid;
    }

    @Override
    protected void migrateData() {
        // The toast is shown first, then the provider's "migrate" call runs; a content resolver
        // call runs on the calling thread and returns when the provider finishes.
        Toast.makeText(this, getString(R.string.ui_updating_old_data), Toast.LENGTH_LONG).show();
        getContentResolver().call(BDNStoriesContentProvider.CONTENT_URI, "migrate", null, null);
    }

}
