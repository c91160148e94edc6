/*
 * Shows one category's stories in a swipe-to-refresh RecyclerView backed by a CursorLoader on the
 * stories content provider, using the category flag as the loader id. onCreateLoader builds the
 * query from the search text, section and category flag, and onLoadFinished hands the cursor and
 * its query to BDNStoryListCursorAdapter. Swiping and every resume start BDNFetchStoriesService
 * for the category feed, whose local broadcast is received only while the fragment is resumed.
 * When the category is empty, a progress dialog appears and is closed by that broadcast, a
 * finished load, a reset or a pause. Typing in the search view restarts the loader, and collapsing
 * it clears the search.
 */
package com.solrobex.app;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.solrobex.app.data.BDNStoriesContentProvider;
import com.solrobex.app.data.BDNStoriesDbHelper;
import com.solrobex.app.pull.BDNFetchStoriesService;
import com.talvatix.mnewsapp.StoryListFragment;
import com.talvatix.mnewsapp.setup.SectionsAndCategories;
import com.talvatix.mnewsapp.utils.MNSettings;
import com.talvatix.mnewsapp.utils.MNTamilProgressDialog;
import com.talvatix.mnewsapp.utils.MNUtils;

import java.util.Locale;

/**
 * A fragment representing a list of Stories.
 */
public class BDNStoryListFragment extends StoryListFragment implements SearchView.OnQueryTextListener, SwipeRefreshLayout.OnRefreshListener, LoaderManager.LoaderCallbacks {

    private static final String TAG = BDNStoryListFragment.class.getSimpleName();

    private BDNStoryListCursorAdapter mAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private android.support.v7.widget.SearchView mSearchView;

    /**
     * Non-empty text makes onCreateLoader search every story instead of listing the category.
     */
    private String mSearchText = "";

    /**
     * Copied from the fragment arguments in both onCreateView and setUserVisibleHint. mCatFlag is
     * a bit mask matched against stories_catflags and also serves as the loader id.
     */
    private int mSectionid;
    private int mCatFlag;
    private String mCatName;
    private String mCatLabel;
    /**
     * Created by setUserVisibleHint only while this field is null; closeProgressAnimations
     * dismisses it but keeps the reference.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Night mode as it was when the list was last set up; onResume compares it with the current
     * setting.
     */
    private boolean mCurrentlyInNightMode;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        // Inflate the layout for this fragment
        mSwipeRefreshLayout = (SwipeRefreshLayout) inflater.inflate(R.layout.fragment_story_list, container, false);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setProgressBackgroundColorSchemeResource(R.color.color_accent);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.color_white, R.color.color_white, R.color.color_white);
        // The loader id and query need the arguments before any visibility change, as when the
        // activity is recreated.
        mSectionid = getArguments().getInt("sectionId");
        mCatFlag = getArguments().getInt("catFlag");
        mCatName = getArguments().getString("catName");
        mCatLabel = getArguments().getString("catLabel");
        RecyclerView recyclerView = (RecyclerView) mSwipeRefreshLayout.findViewById(R.id.recyclerview);
        setupRecyclerView(recyclerView);

        mSettings = new MNSettings(getActivity());
        mCurrentlyInNightMode = mSettings.inNightMode();
        if (mCurrentlyInNightMode) {
            recyclerView.setBackgroundColor(Color.BLACK);
        }

        return mSwipeRefreshLayout;
    }

    /**
     * Builds a new adapter with no cursor and attaches it; rows arrive later through the loader.
     * If a loader with this id already exists, LoaderManager reuses it and delivers its current
     * data to onLoadFinished, which is how onResume refills a rebuilt adapter.
     */
    protected void setupRecyclerView(RecyclerView recyclerView) {

        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        // Set the adapter
        recyclerView.setHasFixedSize(false);
        mAdapter = new BDNStoryListCursorAdapter(getActivity(), null);
        mAdapter.hasStableIds();
        mAdapter.setCategoryTitle(mCatLabel);
        // The video and favourites sections show every row in the normal layout, without a
        // featured first card.
        if (mSectionid == BDNStoriesDbHelper.SECTION_ID_FAVOURITES
                || mSectionid == BDNStoriesDbHelper.SECTION_ID_VIDEO) {
            mAdapter.setEqualThumbnails(true);
        }
        recyclerView.setAdapter(mAdapter);
        getLoaderManager().initLoader(mCatFlag, null, this);
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * A pager can call this before onCreateView, so the arguments are read again here. When the
     * fragment becomes visible, it counts the stored stories in its category and opens a progress
     * dialog only if there are none.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {

        mSectionid = getArguments().getInt("sectionId");
        mCatFlag = getArguments().getInt("catFlag");
        mCatName = getArguments().getString("catName");
        mCatLabel = getArguments().getString("catLabel");

        super.setUserVisibleHint(isVisibleToUser);

        if (!isVisibleToUser) {
            return;
        }

        Context context = getActivity();
        // getActivity is null while the fragment is detached, and without a category name there is
        // nothing to count.
        if (mCatName == null || context == null) {
            return;
        }

        String selection;
        // With catFlag 4 the filter is "(stories_catflags & 4) == 4", matching rows that carry
        // every bit of the mask. A flag of 0 or less counts all stories, and the section is not
        // filtered in this count.
        if (mCatFlag > 0) {
            selection = String.format(Locale.getDefault(), "(%s & %d) == %d", "stories_catflags", mCatFlag, mCatFlag);
        } else {
            selection = null;
        }
        String[] projection = new String[]{"count(*) AS count"};
        int count = 0;
        Cursor c = context.getContentResolver().query(BDNStoriesContentProvider.CONTENT_URI, projection, selection, null, null);
        // count(*) yields a single row, so column 0 after moveToFirst holds the total.
        if (c != null) {
            c.moveToFirst();
            count = c.getInt(0);
            c.close();
        }

        if (count == 0 && mProgressDialog == null) {
            // Display progress dialog
            if (MNUtils.useGlyphEncoding()) {
                mProgressDialog = new MNTamilProgressDialog(context);
            } else {
                mProgressDialog = new ProgressDialog(context);
            }
            mProgressDialog.setMessage(mCatLabel + " : " + getString(R.string.ui_fetching_stories));
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.show();
        }
    }

    /**
     * If night mode changed while paused, the background is repainted and a new adapter is built,
     * since cards choose their night layouts and colors when created. A fetch is then started and
     * the receiver registered; onPause unregisters it.
     */
    @Override
    public void onResume() {
        super.onResume();
        // redraw the fragment if night mode has changed
        if (mCurrentlyInNightMode != mSettings.inNightMode()) {
            mCurrentlyInNightMode = mSettings.inNightMode();
            RecyclerView rv = (RecyclerView) mSwipeRefreshLayout.findViewById(R.id.recyclerview);
            rv.setBackgroundColor(mCurrentlyInNightMode ? Color.BLACK : Color.WHITE);
            setupRecyclerView(rv);
        }
        onRefresh();

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mStorieUpdatedMessageReceiver,
                new IntentFilter("com.talvatix.fetchstores.fetched"));
    }

    @Override
    public void onPause() {
        super.onPause();

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mStorieUpdatedMessageReceiver);
        closeProgressAnimations();
    }

    /*
        Broadcast receiver to which notifications sent from the intent service is received, so
        that the UI can stop the progress animation and display a toast to notify the user
     */

    private BroadcastReceiver mStorieUpdatedMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Check if this message is for this instance?
            int sectionid = intent.getIntExtra("sectionid", 0);
            int itemfetched = intent.getIntExtra("itemsFetched", 0);
            int inserted = intent.getIntExtra("insertCount", 0);
            int updated = intent.getIntExtra("updateCount", 0);

            String catName = intent.getStringExtra("catName");
            String catlabel = intent.getStringExtra("catLabel");
            // A message is matched to this fragment only by category name, and it shows a toast
            // only when rows were inserted or updated. The progress indicators are closed for
            // every received fetch broadcast, whichever category it was for.
            boolean isThisMessageForMe = mCatName != null && mCatName.equals(catName);

            if (isThisMessageForMe && (inserted > 0 || updated > 0)) {
                try {
                    String message = MNUtils.formatNewItemsFetched(getActivity(), catlabel, inserted, updated);
                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Log.d(TAG, e.getMessage());
                }
            }

            closeProgressAnimations();
        }
    };

    /**
     * Collapsing the search item clears the search and reloads the category list; both listeners
     * return true so the item really expands and collapses.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.main_actions, menu);
        final MenuItem searchItem = menu.findItem(R.id.action_search);
        mSearchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        mSearchView.setOnQueryTextListener(this);
        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                closeSearch();
                return true; // Return true to collapse action view
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true; // Return true to expand action view
            }
        });

        // call the superclass last
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Each keystroke restarts the loader under the same id, so onCreateLoader runs again with the
     * new text; returning false leaves default handling to the SearchView.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        mSearchText = newText;
        getLoaderManager().restartLoader(mCatFlag, null, this);
        return false;
    }

    /**
     * Only clears focus from the search view; results already follow the text through
     * onQueryTextChange.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        mSearchView.clearFocus();
        return false;
    }

    /**
     * A failing restart is only logged, and the list keeps its previous results.
     */
    private void closeSearch() {

        mSearchText = "";
        try {
            getLoaderManager().restartLoader(mCatFlag, null, this);
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
        }
    }


    /**
     * The Favorites category starts no fetch. Other categories look up their feed URL in
     * SectionsAndCategories and pass it with the category and section to the fetch service. The
     * swipe indicator is stopped later by closeProgressAnimations, not here.
     */
    @Override
    public void onRefresh() {
        if (mCatName == null) {
            return;
        }
        // Pull down to refresh call here..
        if (!mCatName.equals("Favorites")) {

            String catFeed = SectionsAndCategories.getInstance().getCategoryInSection(mCatName, mSectionid).catFeed;
            Intent i = new Intent(getActivity(), BDNFetchStoriesService.class);
            i.putExtra("catName", mCatName);
            i.putExtra("catLabel", mCatLabel);
            i.putExtra("sectionid", mSectionid);
            i.putExtra("feedurl", catFeed);
            i.putExtra("checktimelapse", true);
            i.putExtra("pushedsid", "");
            i.putExtra("uriString", BDNStoriesContentProvider.CONTENT_URI.toString());

            getActivity().startService(i);
        }
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {

        String[] projection = new String[]{
                BaseColumns._ID,
                "stories_sid",
                "stories_serialid",
                "stories_tnurl",
                "stories_fullimgurl",
                "stories_title",
                "stories_pubdate",
                "stories_isfavorite",
                "stories_hasvideo",
                "stories_isphotonews",
                "stories_ispushed",
                "stories_read",
                "stories_catflags",
                "stories_sectionid",
                "stories_excerpt"
        };

        // Search wins over every other filter and ignores section and category, and favourites
        // ignore the category flag. In all other cases a row must carry every bit of mCatFlag and
        // belong to mSectionid.
        String selection = "";
        if (mSearchText.length() > 0) {
            // Quotes in the search text are doubled so they stay inside the SQL string literal
            String escapedSearchText = mSearchText.replace("'", "''");
            // Example: "it's" becomes "it''s", giving "stories_title LIKE ('%it''s%')"; each %% in
            // the format yields a literal % wildcard, so the text may appear anywhere in the
            // column.
            selection = String.format("%s LIKE ('%%%s%%') OR %s LIKE ('%%%s%%') OR %s LIKE ('%%%s%%')",
                    "stories_title", escapedSearchText,
                    "stories_excerpt", escapedSearchText,
                    "stories_search_tags", escapedSearchText);
        } else if (mSectionid == BDNStoriesDbHelper.SECTION_ID_FAVOURITES) {
            // Favorites
            selection = String.format("%s=1", "stories_isfavorite");
        } else {
            selection = String.format(Locale.getDefault(), "(%s & %d) == %d and %s=%d",
                    "stories_catflags", mCatFlag, mCatFlag,
                    "stories_sectionid", mSectionid);
        }

        // "Home" and the other category in this check are ordered by serial id first and then
        // newest first; all other categories are ordered newest first.
        String sortOrder = "stories_pubdate DESC";
        if (mCatName.equals("Home") || mCatName.equals("\u09aa\u09cd\u09b0\u099a\u09cd\u099b\u09a6")) {
            sortOrder = "stories_serialid ASC, stories_pubdate DESC";
        }

        // The limit is added to the end of the sort-order string, so the spotlight section lists
        // only its first two rows.
        if (mSectionid == BDNStoriesDbHelper.SECTION_ID_SPOTLIGHT) {
            sortOrder += " LIMIT 2";
        }

        Log.d(TAG, "Where clause for cat " + mCatName + " = '" + selection + "'");

        // Selection arguments are null because every value is written directly into the selection
        // string.
        return new CursorLoader(getActivity(), BDNStoriesContentProvider.CONTENT_URI, projection,
                selection, null, sortOrder);

    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {

        // Cache the loader parameters in the adapter to be passed on to the single story detail intent
        CursorLoader cLoader = (CursorLoader) loader;
        mAdapter.mLoaderUri = cLoader.getUri().toString();
        mAdapter.mProjection = cLoader.getProjection();
        mAdapter.mSelection = cLoader.getSelection();
        mAdapter.mSelectionArgs = cLoader.getSelectionArgs();
        mAdapter.mSortOrder = cLoader.getSortOrder();

        Cursor cursor = (Cursor) data;
        // With this notification URI, a change notified on CONTENT_URI makes the loader deliver a
        // fresh cursor.
        cursor.setNotificationUri(getActivity().getContentResolver(), BDNStoriesContentProvider.CONTENT_URI);
        mAdapter.swapCursor(cursor);

        closeProgressAnimations();
    }

    /**
     * Swaps in null so the adapter holds no cursor once the loader releases it.
     */
    @Override
    public void onLoaderReset(Loader loader) {
        mAdapter.swapCursor(null);
        closeProgressAnimations();
    }

    /**
     * Each part is null-checked because this runs from broadcasts, loader callbacks and onPause,
     * possibly before any dialog was created.
     */
    private void closeProgressAnimations() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }

        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(false);
            mSwipeRefreshLayout.destroyDrawingCache();
            mSwipeRefreshLayout.clearAnimation();
        }

    }

}
