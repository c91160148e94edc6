/*
 * The launcher's setup runs in a fixed order: settings and the last section are read, the
 * section-update receiver is registered, the subclass sets up sections, and old data is migrated
 * if present. Push registration runs next, and then any story named by the start intent is opened.
 * The drawer toggle waits for onPostCreate because the subclass installs the toolbar later. Each
 * resume clears the new-highlights count and lets the subclass refresh. When sections change, the
 * receiver rebuilds the pager, and Adapter ids keep each section's fragments apart.
 */
package com.talvatix.mnewsapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.talvatix.mnewsapp.data.Story;
import com.talvatix.mnewsapp.push.MNFirebaseMessagingService;
import com.talvatix.mnewsapp.push.MNFirebaseUtilities;
import com.talvatix.mnewsapp.push.MNPushedStoryReceiverActivity;
import com.talvatix.mnewsapp.setup.SectionsAndCategories;
import com.talvatix.mnewsapp.setup.SetupSectionsAndCategories;
import com.talvatix.mnewsapp.utils.MNSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher screen: tabs of the chosen section in a pager, and a drawer to choose the section.
 * Subclasses fill the pager and handle the drawer.
 */
public abstract class MNMainActivity extends MNAppCompatActivity implements MNPushedStoryReceiverActivity {

    private static final String TAG = MNMainActivity.class.getSimpleName();

    protected MNSettings mSettings;
    protected SectionsAndCategories mSeccats;
    protected int mLastSectionId;
    protected ViewPager mViewPager;
    private TabLayout mTabs;
    private DrawerLayout mDrawer;

    /**
     * Rebuilds the pager and re-links the tabs whenever sections and categories are updated, so
     * setupViewPager must work when called more than once.
     */
    private BroadcastReceiver mSeccatsUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setupViewPager(mViewPager);
            mTabs.setupWithViewPager(mViewPager);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A subclass may set its own settings before calling here.
        if (mSettings == null) {
            mSettings = new MNSettings(this);
        }
        mSeccats = SectionsAndCategories.getInstance(this);
        // Read before any Adapter is built, since each Adapter copies this id when it is created.
        mLastSectionId = mSettings.lasSectionid();

        setContentView(R.layout.mn_activity_main);
        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        mTabs = (TabLayout) findViewById(R.id.tabs);
        mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                handleDrawerItem(item);
                mDrawer.closeDrawer(GravityCompat.START);
                return true;
            }
        });

        // Registered before setupSectionAndCategories so an update broadcast sent during that
        // setup still reaches the pager; onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(mSeccatsUpdatedReceiver,
                new IntentFilter(SetupSectionsAndCategories.MSG_SECCATS_UPDATED));
        setupSectionAndCategories();

        if (mSettings.isOldDataPresent()) {
            migrateData();
        }

        if (MNFirebaseUtilities.checkPlayServices(this)) {
            new MNFirebaseUtilities(this).registerForNotificationsIfRequired();
        }
        // Recorded after the subclass has read the last run's version code.
        mSettings.setLastRunVersionCode(mSettings.appVersionCode);

        showStoryOfIntent(getIntent());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The toolbar is installed by the subclass after onCreate's super call.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, mDrawer,
                (Toolbar) findViewById(R.id.toolbar), R.string.app_name, R.string.app_name);
        mDrawer.addDrawerListener(toggle);
        // syncState makes the drawer indicator match whether the drawer is open, including after a
        // restore.
        toggle.syncState();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent() returning the newest intent; without it a later getIntent() would
        // still give the one the activity was started with.
        setIntent(intent);
        showStoryOfIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mSettings.clearNewHighlightsCount();
        updateContent();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mSeccatsUpdatedReceiver);
        super.onDestroy();
    }

    /**
     * Opens the story of a tapped notification, or of a story link the app was started with.
     */
    private void showStoryOfIntent(Intent intent) {
        // The pushed story id comes first; only when it is null or empty is a VIEW link with data
        // turned into an id by the subclass.
        String sid = intent.getStringExtra(MNFirebaseMessagingService.EXTRA_SID);
        if ((sid == null || sid.length() == 0) && Intent.ACTION_VIEW.equals(intent.getAction())
                && intent.getData() != null) {
            sid = getStoryIdFromLink(intent.getData().toString());
        }
        // A null or empty id, as from a plain launcher start, opens nothing.
        if (sid != null && sid.length() > 0) {
            showPushedStory(sid);
        }
    }

    protected abstract void setupViewPager(ViewPager viewPager);

    protected abstract void setupSectionAndCategories();

    protected abstract void updateContent();

    protected abstract void handleDrawerItem(MenuItem item);

    public abstract Story getStory(String sid);

    /**
     * Receives the VIEW intent's data URI as a string; returning null or an empty string leaves
     * the screen as it is.
     */
    protected abstract String getStoryIdFromLink(String link);

    protected abstract void migrateData();

    /**
     * The tabs of one section. Fragments are kept by section and title, so a new adapter on the
     * same pager shows its own fragments, not those another section left at the same position.
     */
    public class Adapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragments = new ArrayList<>();
        private final List<String> mFragmentTitles = new ArrayList<>();
        /**
         * Copied when the adapter is made; later changes to mLastSectionId do not touch an
         * existing adapter.
         */
        private final int mSectionId = mLastSectionId;

        public Adapter(FragmentManager fm) {
            super(fm);
        }

        public void addFragment(Fragment fragment, String title) {
            mFragments.add(fragment);
            mFragmentTitles.add(title);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The mask turns the int hash into a non-negative long: a hash of -2 becomes
            // 4294967294 instead of -2. Titles must be unique within one section, or two tabs
            // share an id, and FragmentPagerAdapter, which tags its fragments by this id, reuses
            // one fragment for both.
            return (mSectionId + ":" + mFragmentTitles.get(position)).hashCode() & 0xffffffffL;
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitles.get(position);
        }
    }
}
