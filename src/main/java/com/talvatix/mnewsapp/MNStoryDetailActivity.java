/*
 * onCreate reads the query and the starting story from the intent and gives the pager the
 * subclass's adapter. It then asks the subclass to fetch the story when the content provider at
 * mLoaderUri lacks it, and finally starts loader 0 with the subclass's callbacks. Pages come from
 * whatever cursor swapCursor puts in the adapter, one page per row at its position.
 */
package com.talvatix.mnewsapp;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.talvatix.mnewsapp.data.Story;
import com.talvatix.mnewsapp.pull.MNFetchStoriesService;
import com.talvatix.mnewsapp.push.MNPushedStoryReceiverActivity;

/**
 * Pages through the stories of the query it is started with, beginning at the given story. A
 * story that is not stored yet is fetched from the server first; when that fetch ends, this screen
 * closes and the story, if it came, is shown on a new one.
 */
public abstract class MNStoryDetailActivity extends MNAppCompatActivity implements MNPushedStoryReceiverActivity {

    private static final String TAG = MNStoryDetailActivity.class.getSimpleName();

    protected ProgressDialog mProgressDialog;
    protected Uri mLoaderUri;
    protected String[] mProjection;
    protected String mSelection;
    protected String[] mSelectionArgs;
    protected String mSortOrder;
    protected String mSid;
    protected String mCategoryTitle;
    protected MyViewPagerAdapter mViewPagerAdapter;
    protected ViewPager mPager;

    /**
     * Acts only on the broadcast for this screen's story id and ignores broadcasts for other
     * fetches. It unregisters itself before finishing so it cannot fire again.
     */
    protected BroadcastReceiver mStoryFetchedMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mSid != null && mSid.equals(intent.getStringExtra(MNFetchStoriesService.EXTRA_PUSHED_SID))) {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
                // Asks the provider again: a fetch that ended without storing the story closes
                // this screen without opening another.
                if (isStoryStored()) {
                    showPushedStory(mSid);
                }
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mn_activity_story_detail);

        Intent intent = getIntent();
        mSid = intent.getStringExtra("story_id");
        mSortOrder = intent.getStringExtra("args_sort_order");
        mProjection = intent.getStringArrayExtra("args_projection");
        mSelection = intent.getStringExtra("args_selection");
        mSelectionArgs = intent.getStringArrayExtra("args_selection_args");
        // The start intent must carry args_loader_uri, because Uri.parse rejects null.
        mLoaderUri = Uri.parse(intent.getStringExtra("args_loader_uri"));
        mCategoryTitle = intent.getStringExtra("args_category_title");

        mPager = (ViewPager) findViewById(R.id.pager);
        mViewPagerAdapter = getPagerAdapter();
        mPager.setAdapter(mViewPagerAdapter);

        if (!isStoryStored()) {
            getStoryFromServer(mSid);
        }
        getSupportLoaderManager().initLoader(0, null, getLoderCallback());
    }

    private boolean isStoryStored() {
        Bundle result = getContentResolver().call(mLoaderUri, "getStory", mSid, null);
        // The provider's answer is JSON under the key story; a null bundle, or a parsed Story with
        // a null sid, counts as not stored.
        return result != null && new Gson().fromJson(result.getString("story"), Story.class).getSid() != null;
    }

    protected abstract int getSidColumnIndex(Cursor cur);

    public abstract void getStoryFromServer(String sid);

    /**
     * Returns the adapter that onCreate sets on the pager and keeps in mViewPagerAdapter.
     */
    protected abstract MyViewPagerAdapter getPagerAdapter();

    protected abstract LoaderManager.LoaderCallbacks getLoderCallback();

    /**
     * One page per row of the cursor, made by getItem(Context, Cursor) with the cursor on that row.
     */
    public abstract class MyViewPagerAdapter extends FragmentStatePagerAdapter {
        private final Context mContext;
        private Cursor mCursor;
        private Object mCurrentPage;

        public MyViewPagerAdapter(Context context, FragmentManager fm, Cursor cursor) {
            super(fm);
            mContext = context;
            mCursor = cursor;
        }

        public abstract Fragment getItem(Context context, Cursor cur);

        @Override
        public Fragment getItem(int position) {
            // getItem(Context, Cursor) must read its row during the call, since the cursor is
            // shared and moves again for the next page.
            mCursor.moveToPosition(position);
            return getItem(mContext, mCursor);
        }

        @Override
        public int getCount() {
            // With no cursor yet, the pager shows no pages.
            return mCursor == null ? 0 : mCursor.getCount();
        }

        /**
         * A page built before it comes into view takes the text size and menu set on another page.
         */
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            // setPrimaryItem is called on every pager layout, so comparing with mCurrentPage
            // applies the settings once per page change. A page whose view is not created yet is
            // skipped.
            if (object != mCurrentPage && object instanceof StoryPageFragment
                    && ((StoryPageFragment) object).getView() != null) {
                ((StoryPageFragment) object).setLastTextZoom();
                ((StoryPageFragment) object).setVisibleMenus();
            }
            mCurrentPage = object;
        }

        public void swapCursor(Cursor cursor) {
            // Passing the cursor already in use does nothing, and the old cursor is not closed
            // here.
            if (mCursor != cursor) {
                mCursor = cursor;
                notifyDataSetChanged();
            }
        }
    }
}
