/*
 * Shows stories in a swipeable pager on top of MNStoryDetailActivity: a CursorLoader runs the
 * query held in inherited fields, and each loaded cursor is handed to the pager adapter, which
 * makes one BDNStoryPageFragment per row. On the first load the pager jumps to the row whose sid
 * equals mSid. A story not yet stored is requested from the fetch service, with a local broadcast
 * receiver registered and a progress dialog shown while it is fetched; opening another story
 * starts a new instance of this activity. An admin can also queue a delete notification for a
 * story through a password dialog and a background HTTP request.
 */
package com.solrobex.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import com.solrobex.app.data.BDNStoriesContentProvider;
import com.solrobex.app.pull.BDNFetchStoriesService;
import com.talvatix.mnewsapp.MNStoryDetailActivity;
import com.talvatix.mnewsapp.utils.MNSettings;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class BDNStoryDetailActivity extends MNStoryDetailActivity
        implements LoaderManager.LoaderCallbacks {

    private static final String TAG = BDNStoryDetailActivity.class.getSimpleName();
    /**
     * True until the first load finishes, so later reloads keep the current page.
     */
    boolean moveToSelectedStory = true;

    protected void markStoryAsRead(String sid) {
        Log.d(TAG, "IMPLEMENT THIS!!!!!");
    }

    @Override
    protected int getSidColumnIndex(Cursor cur) {
        // Column holding the story id, used both to find mSid in onLoadFinished and to create each
        // page.
        return cur.getColumnIndex("stories_sid");
    }

    @Override
    public void showPushedStory(String sid) {
        showStoryAs(sid, getString(R.string.featured_story));
    }

    public void showStoryAs(String sid, String category) {
        // The extras carry the loader arguments: the selection limits the new activity's cursor to
        // this one sid, and the category becomes its title.
        Intent startIntent = new Intent(this, BDNStoryDetailActivity.class);
        startIntent.putExtra("story_id", sid);
        startIntent.putExtra("args_sort_order", (String) null);
        startIntent.putExtra("args_projection", (String) null);
        startIntent.putExtra("args_selection", String.format("%s=%s", "stories_sid", sid));
        startIntent.putExtra("args_selection_args", (String) null);
        startIntent.putExtra("args_loader_uri", BDNStoriesContentProvider.CONTENT_URI.toString());
        startIntent.putExtra("args_category_title", category);
        startActivity(startIntent);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mStoryFetchedMessageReceiver);
    }

    @Override
    public void getStoryFromServer(String sid) {
        // Registered before the service starts so the "fetched" broadcast is not missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(mStoryFetchedMessageReceiver, new IntentFilter("com.talvatix.fetchstores.fetched"));

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getString(R.string.linked_downloading));
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.show();

        // The sid is placed in the feed query to ask for that single post, and the service is
        // given the sid, the feed URL and the provider URI to store into.
        String url = String.format("http://news.example/?feed=rss2&p=%s&withoutcomments=1", sid);
        Intent fetchIntent = new Intent(this, BDNFetchStoriesService.class);
        fetchIntent.putExtra("pushedsid", sid);
        fetchIntent.putExtra("feedurl", url);
        fetchIntent.putExtra("checktimelapse", false);
        fetchIntent.putExtra("uriString", BDNStoriesContentProvider.CONTENT_URI.toString());
        startService(fetchIntent);
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // Builds the query from the URI, projection, selection, args and sort order held in
        // inherited fields.
        return new CursorLoader(this, mLoaderUri, mProjection, mSelection, mSelectionArgs, mSortOrder);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {

        // The adapter gets the cursor first, so its pages exist before setCurrentItem below.
        Cursor cur = (Cursor) data;
        mViewPagerAdapter.swapCursor(cur);

        // This is also required for handling the pushed story and coming back from
        // story list to story detail activity
        if(moveToSelectedStory) {
            int itemIndex;
            // A linear scan for the row with mSid; if none matches, itemIndex ends equal to the
            // row count, so 5 rows with no match give 5, which ViewPager clamps to the last page.
            for(itemIndex=0; itemIndex<cur.getCount(); itemIndex++) {
                cur.moveToPosition(itemIndex);
                if(cur.getString(getSidColumnIndex(cur)).equals(mSid)) {
                    break;
                }
            }
            mPager.setCurrentItem(itemIndex, false);
            moveToSelectedStory = false;
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // The cursor is dropped when the loader resets, so the adapter holds no old cursor.
        mViewPagerAdapter.swapCursor(null);
    }

    // =============================================== View Pager Adapter
    @Override
    protected MyViewPagerAdapter getPagerAdapter() {
        // Starts with no cursor; onLoadFinished swaps one in.
        return new BDNViewPagerAdapter(BDNStoryDetailActivity.this, getSupportFragmentManager(), null);
    }

    protected class BDNViewPagerAdapter extends MNStoryDetailActivity.MyViewPagerAdapter {

        public BDNViewPagerAdapter(Context context, FragmentManager fm, Cursor swapCursor) {
            super(context, fm, swapCursor);
        }

        @Override
        public Fragment getItem(Context context, Cursor cur) {
            // Reads the sid from the cursor's current row and passes the loader URI and category
            // title along to the page.
            return BDNStoryPageFragment.create(
                    cur.getString(getSidColumnIndex(cur)),
                    mLoaderUri.toString(), mCategoryTitle);
        }
    }

    @Override
    protected LoaderManager.LoaderCallbacks getLoderCallback() {
        // This activity is the loader callbacks object the parent uses.
        return this;
    }

    public void notifyPostDelete(final String sid) {
        // The request URL, with the sid and the stored user id, is built before the dialog shows;
        // only a matching password starts the background task, anything else just shows a toast.
        final MNSettings settings = new MNSettings(this);
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Password:");
        final String pageUrl = String.format("http://push.example/push/post_delete_story.php?sid=%s&userId=%s", sid, settings.getUserId());
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        alert.setView(input);

        final Context context = this;
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                String value = input.getText().toString();
                if (value.equals("ADMIN_PASSWORD_PLACEHOLDER")) {
                    NotifyPostDeleteTask postDeleteTask = new NotifyPostDeleteTask();
                    postDeleteTask.setContext(context);
                    postDeleteTask.execute(pageUrl);
                } else {
                    Toast.makeText(context, "Invalid password. The request is ignored!", Toast.LENGTH_LONG).show();
                }
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        alert.show();
    }

    /**
     * Fetches the given URL off the main thread, reads the whole body line by line, and reports
     * success only when the body starts with "OK".
     */
    class NotifyPostDeleteTask extends AsyncTask<String, Void, Boolean> {

        Context mContext;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Must be called before execute, since onPostExecute uses mContext for its toast.
         */
        public void setContext(Context context) {
            mContext = context;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            String result = "";
            HttpURLConnection conn = null;
            try{
                URL url = new URL(params[0]);
                conn = (HttpURLConnection) url.openConnection();
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null){
                    sb.append(line + "\n");
                }
                reader.close();
                result = sb.toString();
            }catch(Exception e){
                Log.e("Buffer Error", "Error convertings result " + e.toString());
            } finally {
                // The connection is closed in finally, whether the read succeeded or not.
                if (conn != null) conn.disconnect();
            }
            // A body of "OK queued" gives true; an empty body or an error gives false.
            return result.startsWith("OK");
        }

        @Override
        protected void onPostExecute(Boolean result) {
            String msg = result ? "Story queued for delete notification" :
                    "There was an error in queueing this story for deletion";
            Toast.makeText (mContext, msg, Toast.LENGTH_LONG).show();
        }

    }
}
