/*
 * Shows one story as a page in a WebView, with a toolbar menu for sharing, text size, favourites,
 * day or night mode and an admin-only delete action. create packs the sid, provider URI and title
 * into the arguments. onCreate reads them and fetches the story from a content provider as JSON,
 * which Gson parses. onCreateView builds the view, calls the setCurrentStory hook to render, and
 * wires the menu. Each menu action writes to the provider or to MNSettings and then refreshes
 * which items are visible. When the page becomes visible, a timer marks the story read, and the
 * page re-renders if the night-mode setting no longer matches the rendered one.
 */
package com.talvatix.mnewsapp;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.talvatix.mnewsapp.data.Story;
import com.talvatix.mnewsapp.utils.MNSettings;
import com.talvatix.mnewsapp.utils.MNShareListAdapter;
import com.talvatix.mnewsapp.utils.MNUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class StoryPageFragment extends Fragment {

    protected static final String PREV_STORY_LINK = "prevlink";
    protected static final String NEXT_STORY_LINK = "nextlink";

    public static final String STORY_URL = "Story-URL";
    /**
     * Modes for sizeText: NEXT_SIZE_UP scales the zoom by 1.1, and any other value scales it by
     * 0.9.
     */
    public static final int NEXT_SIZE_UP = 1;
    public static final int NEXT_SIZE_DOWN = 2;

    /**
     * Argument keys written by create and read in onCreate. The provider URI uses the inline key
     * "args_loader_uri" instead of a constant.
     */
    public static final String ARG_SID = "arg_sid";
    public static final String ARG_TITLE = "arg_title";

    private static final String TAG = StoryPageFragment.class.getSimpleName();

    protected Story mStory;
    protected String mSid;
    /**
     * Both stay empty strings until setPrevSid or setNextSid is called.
     */
    protected String mPrevSid = "";
    protected String mNextSid = "";
    /**
     * After onCreate this is never null, because a missing title argument becomes "".
     */
    protected String pageTitle = "";

    protected Uri mUri;
    /**
     * True only when the user is neither an admin nor subscribed. For example, a subscribed
     * non-admin gets false.
     */
    protected boolean mShowAds;
    protected boolean mIsAdmin;

    protected Context appContext;
    protected MNSettings mSettings;

    /**
     * Starts false. setUserVisibleHint compares it with the current night-mode setting, and any
     * mismatch calls setCurrentStory to re-render.
     */
    protected boolean loadedInNightMode;
    protected WebView webView;

    /**
     * Holds the pending mark-read task. It is cancelled and replaced each time the page becomes
     * visible.
     */
    protected Timer mMarkReadTimer;

    protected Toolbar toolbar;
    protected Tracker tracker;
    protected String videoId;
    protected String htmlTemplate;

    protected ImageView backdrop;

    protected FirebaseAnalytics mFirebaseAnalytics;

    /**
     * setViewMode turns night mode on only for VIEW_MODE_NIGHT (0), so any other value counts as
     * day.
     */
    private static final int VIEW_MODE_DAY = 1;
    private static final int VIEW_MODE_NIGHT = 0;

    /**
     * Use this instead of the constructor, because onCreate reads the arguments without a null
     * check. The URI travels as a string and is parsed in onCreate.
     */
    public static StoryPageFragment create(String sid, String uri, String pageTitle) {
        StoryPageFragment fragment = new StoryPageFragment();
        Bundle args = new Bundle();
        args.putString(ARG_SID, sid);
        args.putString("args_loader_uri", uri);
        args.putString(ARG_TITLE, pageTitle);
        fragment.setArguments(args);

        return fragment;
    }

    public void setPrevSid(String sid) {
        mPrevSid = sid;
    }

    public void setNextSid(String sid) {
        mNextSid = sid;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mSid = getArguments().getString(ARG_SID);
        // mUri must be set before getStory runs, because getStory calls the provider at this URI.
        // mStory is null if the provider returns no bundle.
        mUri = Uri.parse(getArguments().getString("args_loader_uri"));
        mStory = getStory(mSid);
        mSettings = new MNSettings(getActivity());
        appContext = getActivity().getApplicationContext();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
        // A subclass may already have given its own tracker in onAttach.
        if (tracker == null)
            tracker = GoogleAnalytics.getInstance(appContext).newTracker(getString(R.string.app_property_id));

        pageTitle = getArguments().getString(ARG_TITLE);
        if (pageTitle == null)
            pageTitle = "";

        // Settings are read once here and are not refreshed for the rest of the fragment's life.
        mShowAds = !mSettings.isAdminUser() && !mSettings.isSubscribed();
        mIsAdmin = mSettings.isAdminUser();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView;
        // Picks the layout by API level. Both layouts must contain the story WebView and the
        // toolbar, while the title view and share button are null-checked as optional.
        if (MNUtils.isLollipopAndAbove())
            rootView = inflater.inflate(R.layout.activity_detail_test, container, false);
        else
            rootView = inflater.inflate(R.layout.activity_detail_test_kk, container, false);

        webView = (WebView) rootView.findViewById(R.id.story);
        // The dark background is set before any content loads, so the WebView does not paint its
        // default background in night mode.
        if (mSettings.inNightMode()){
            webView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.color_black));
        }
        webView.getSettings().setBuiltInZoomControls(false);
        // Restores the text zoom percentage saved by an earlier sizeText call.
        webView.getSettings().setTextZoom(mSettings.storyViewTextZoom());

        // setCurrentStory does nothing in this class, so a subclass must override it to put
        // content into the WebView.
        setCurrentStory();

        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        TextView toolbarTitleView = (TextView) rootView.findViewById(R.id.toolbar_title);
        if (toolbarTitleView != null)
            toolbarTitleView.setText(pageTitle);
        // The menu must be inflated before setVisibleMenus, which looks up items in it by id.
        setupToolbarMenu();
        setVisibleMenus();
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Tells the toolbar whether the click was handled. Only share and the two
                // favourite items report true.
                boolean consumed = true;
                switch (item.getItemId()) {
                    case R.id.action_share:
                        shareStory();
                        break;
                    case R.id.action_text_size_up:
                        sizeText(NEXT_SIZE_UP);
                        consumed = false;
                        break;
                    case R.id.action_text_size_down:
                        sizeText(NEXT_SIZE_DOWN);
                        consumed = false;
                        break;
                    case R.id.action_story_mark_favorite:
                        // The toast shows only when the update changed at least one row and
                        // MNUtils.useGlyphEncoding() is false.
                        if (markStoryAsFavourite(true) > 0 && !MNUtils.useGlyphEncoding()) {
                            Toast.makeText(getActivity(), getString(R.string.toast_marked_as_favourite), Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case R.id.action_story_remove_favorite:
                        if (markStoryAsFavourite(false) > 0 && !MNUtils.useGlyphEncoding()) {
                            Toast.makeText(getActivity(), getString(R.string.toast_removed_as_favourite), Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case R.id.action_story_night_mode:{
                        Bundle params = new Bundle();
                        params.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(R.id.action_story_night_mode));
                        params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Set Night Mode");
                        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);


                        consumed = false;
                        // setViewMode returns true only when the mode actually changed, so
                        // choosing night mode while already in night mode does not re-render.
                        if (setViewMode(VIEW_MODE_NIGHT))
                            setCurrentStory();
                    }
                        break;
                    case R.id.action_story_day_mode: {

                        Bundle params = new Bundle();
                        params.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(R.id.action_story_day_mode));
                        params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Set Day Mode");
                        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);

                        consumed = false;
                        if (setViewMode(VIEW_MODE_DAY))
                            setCurrentStory();
                    }
                        break;
                    case R.id.action_story_post_delete:
                        consumed = false;
                        // postDeleteStory is a no-op here, so any delete behaviour comes from an
                        // override.
                        postDeleteStory(mSid);
                        break;
                    default:
                        consumed = false;
                        break;
                }

                // Runs after every item. Because setVisibleMenus fetches the story from the
                // provider again, the favourite items reflect the value just written.
                setVisibleMenus();

                return consumed;
            }
        });

        //Set click listener for FAB - Share
        if (rootView.findViewById(R.id.fab_share) != null) {
            FloatingActionButton fabButton = (FloatingActionButton) rootView.findViewById(R.id.fab_share);
            fabButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareStory();
                }
            });
        }

        return rootView;
    }

    protected void setupToolbarMenu() {
        toolbar.inflateMenu(R.menu.toolbar_menu);
    }

    /**
     * Each time the page becomes visible, a new timer, in place of the last one, marks the story
     * read after 2000 ms.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Only the visible case starts a timer, and cancelling the previous timer keeps at most
        // one mark-read task pending.
        if (isVisibleToUser) {
            MarkStoryTimerTask task = new MarkStoryTimerTask();
            if (mMarkReadTimer != null)
                mMarkReadTimer.cancel();
            mMarkReadTimer = new Timer();
            mMarkReadTimer.schedule(task, 2000);
        }
        super.setUserVisibleHint(isVisibleToUser);

        boolean nightModeEnabled = false;
        // mSettings is null until onCreate runs. In that case night mode counts as off.
        if (mSettings != null && mSettings.inNightMode())
            nightModeEnabled = true;

        // Equivalent to nightModeEnabled != loadedInNightMode: it re-renders whenever the setting
        // and the rendered mode differ.
        if ((nightModeEnabled && !loadedInNightMode) ||
                (!nightModeEnabled && loadedInNightMode))
            setCurrentStory();
    }

    protected void setVisibleMenus() {
        // The story is fetched from the provider on every call, not taken from mStory, so the
        // favourite flag is current.
        Story story = getStory(mSid);
        if (story.isFavourite()) {
            toolbar.getMenu().findItem(R.id.action_story_mark_favorite).setVisible(false);
            toolbar.getMenu().findItem(R.id.action_story_remove_favorite).setVisible(true);
        } else {
            toolbar.getMenu().findItem(R.id.action_story_mark_favorite).setVisible(true);
            toolbar.getMenu().findItem(R.id.action_story_remove_favorite).setVisible(false);
        }

        if (mSettings.hasNightMode()){
            if (mSettings.inNightMode()){
                toolbar.getMenu().findItem(R.id.action_story_night_mode).setVisible(false);
                toolbar.getMenu().findItem(R.id.action_story_day_mode).setVisible(true);
            }else{
                toolbar.getMenu().findItem(R.id.action_story_night_mode).setVisible(true);
                toolbar.getMenu().findItem(R.id.action_story_day_mode).setVisible(false);
            }
        }else{
            toolbar.getMenu().findItem(R.id.action_story_night_mode).setVisible(false);
            toolbar.getMenu().findItem(R.id.action_story_day_mode).setVisible(false);
        }

        // Hides delete for non-admins. For admins the item keeps its visibility from the inflated
        // menu.
        if (!mSettings.isAdminUser())
            toolbar.getMenu().findItem(R.id.action_story_post_delete).setVisible(false);
    }

    protected Story getStory(String sid) {
        // Calls the provider's "getStory" method with the sid as its argument. The result bundle
        // is expected to carry the story as a JSON string under "story", and a null bundle yields
        // null.
        Bundle resultBundle = getActivity().getContentResolver().call(mUri, "getStory", sid, null);

        if (resultBundle != null) {
            String storyJson = resultBundle.getString("story");
            return new Gson().fromJson(storyJson, Story.class);
        } else return null;
    }

    /**
     * Returns the number of rows updated. It writes only when mStory is loaded and not yet read.
     * Otherwise it returns 0, logs, and may send the screen view.
     */
    protected int markStoryAsRead(boolean isRead) {
        if (mStory != null && !mStory.isRead()) {
            ContentValues values = new ContentValues();
            values.put("stories_read", isRead);

            // Selects the row whose stories_sid equals mSid, with the sid placed directly into the
            // clause text and no selection arguments.
            String where = "stories_sid = " + mSid;
            return appContext.getContentResolver().update(mUri, values, where, null);
        } else {
            if (mStory != null)
                Log.d(TAG, String.format("Story '%s' is already marked as read", mStory.getTitle()));
            // A screen view is sent here only when logScreenViewOnLoad() is false. For example, if
            // the story is already read and that setting is false, viewing the page sends one hit
            // named after the title.
            if (mStory != null && !mSettings.logScreenViewOnLoad()) {
                // Send a screen view for this story.
                Log.d(TAG, "Tracking story " + mStory.getGuid());
                tracker.setScreenName(mStory.getTitle());
                tracker.send(new HitBuilders.ScreenViewBuilder().build());
            }

            return 0;
        }
    }


    /**
     * Returns the provider's updated-row count, which the menu handler uses to decide whether to
     * show a toast.
     */
    private int markStoryAsFavourite(boolean isFavourite) {
        ContentValues values = new ContentValues();
        values.put("stories_isfavorite", isFavourite);

        String where = "stories_sid = " + mSid;
        return getActivity().getContentResolver().update(mUri, values, where, null);

    }

    /**
     * The new zoom is the saved zoom times the factor, truncated to int. For example, 100 up gives
     * 110, and 110 down gives 99 (from 99.0), so up then down does not return to 100.
     */
    private void sizeText(int mode) {
        float zoomFactor;
        if (mode == NEXT_SIZE_UP)
            zoomFactor = 1.1f;
        else
            zoomFactor = 0.9f;

        float textSize = mSettings.storyViewTextZoom() * zoomFactor;

        try {
            webView.getSettings().setTextZoom((int) textSize);
            // The setting is saved only if setTextZoom did not throw, because it comes second in
            // the same try.
            mSettings.setStoryViewTextZoom((int)textSize);
        } catch (Exception e) {
            Log.e(TAG, "setTextZoom not supported");
        }
    }

    protected void setLastTextZoom() {
        try {
            // Reapplies the saved zoom, with the same exception handling as sizeText.
            webView.getSettings().setTextZoom(mSettings.storyViewTextZoom());
        } catch (Exception e) {
            Log.e(TAG, "setTextZoom not supported");
        }
    }

    private boolean setViewMode(int mode){
        // For example, if the mode was night and DAY is passed, night mode is turned off and the
        // method returns true. Passing DAY again writes false again and returns false.
        boolean wasInNightMode = mSettings.inNightMode();

        mSettings.setNightmode((mode==VIEW_MODE_NIGHT));

        if ((wasInNightMode && mode==VIEW_MODE_DAY) ||
                (!wasInNightMode && mode==VIEW_MODE_NIGHT))
            return true;
        else
            return false;
    }

    /**
     * java.util.Timer runs this on its own background thread, so markStoryAsRead and its provider
     * update run off the main thread.
     */
    private class MarkStoryTimerTask extends TimerTask {

        @Override
        public void run() {
            markStoryAsRead(true);
        }
    }

    /**
     * Hooks that do nothing in this class, for subclasses to render the story and delete it.
     */
    protected void setCurrentStory(){}
    protected void postDeleteStory(String id){}

    /**
     * Builds a dialog listing installed ACTION_SEND text/plain targets whose package is in a fixed
     * list. Choosing one sends the story's title and link straight to that activity. mStory must
     * be loaded, because the click handler reads it.
     */
    public void shareStory() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Share This Story via");
        builder.setIcon(R.drawable.ic_launcher);

        final Intent intent = new Intent(Intent.ACTION_SEND, null);
        intent.setType("text/plain");

        final PackageManager pm = getActivity().getPackageManager();
        List<ResolveInfo> matches = pm.queryIntentActivities(intent,
                PackageManager.GET_SIGNATURES | PackageManager.MATCH_DEFAULT_ONLY);

        ArrayList<String> apps = new ArrayList<>();
        ArrayList<Drawable> appIcons = new ArrayList<>();
        final ArrayList<String> packageNames = new ArrayList<>();
        final ArrayList<String> classNames = new ArrayList<>();

        // The four lists stay index-aligned. The icon lookup comes first, so a package whose icon
        // or label lookup throws adds nothing to any list.
        for (final ResolveInfo info : matches) {
            boolean add = false;
            if (info.activityInfo.packageName.equals("com.htc.friendstream")
                    || info.activityInfo.packageName.equals("com.twitter.android")
                    || info.activityInfo.packageName
                    .equals("com.google.android.apps.plus")
                    || info.activityInfo.packageName
                    .equals("com.htc.android.mail")
                    || info.activityInfo.packageName
                    .equals("com.google.android.gm")
                    || info.activityInfo.packageName
                    .equals("com.facebook.orca")
                    || info.activityInfo.packageName
                    .equals("com.whatsapp")
                    || info.activityInfo.packageName
                    .equals("com.facebook.katana")
                    || info.activityInfo.packageName
                    .equals("com.android.mms")
                    || info.activityInfo.packageName
                    .equals("com.yahoo.mobile.client.android.mail")
                    || info.activityInfo.packageName
                    .equals("org.telegram.messenger")) {

                add = true;
            }
            if (add) {
                try {
                    Drawable icon = getActivity().getPackageManager().getApplicationIcon(info.activityInfo.packageName);
                    apps.add((String) pm.getApplicationLabel(info.activityInfo.applicationInfo));
                    appIcons.add(icon);
                    packageNames.add(info.activityInfo.packageName);
                    classNames.add(info.activityInfo.name);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // The adapter shows labels with icons, and the clicked position indexes the same parallel
        // lists to find the target class.
        builder.setAdapter(
                new MNShareListAdapter(getActivity().getApplicationContext(), apps.toArray(new String[apps.size()]), appIcons.toArray(new Drawable[appIcons.size()])),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        Intent share = new Intent(Intent.ACTION_SEND, null);
                        share.setType("text/plain");
                        String title = mStory.getTitle();
                        String msg = mStory.getTitle() + "\n\n" + mStory.getLink();
                        share.setClassName(packageNames.get(item), classNames.get(item));
                        // Matching is by the visible app label. Mail apps get a subject and a
                        // wrapped message, the label "SelliyalStoryPusher" gets the sid and tnurl
                        // as extras and no text, and all others get the title and link.
                        if (apps.get(item).equals("Mail") || apps.get(item).equals("Gmail") || apps.get(item).equals("Y! Mail")) {
                            share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_story_from));
                            String message = getString(R.string.read_this_story_in) + msg + getString(R.string.get_app_on_your_phone);
                            share.putExtra(Intent.EXTRA_TEXT, message);
                        } else if (apps.get(item).equals("SelliyalStoryPusher")) {
                            share.putExtra(Intent.EXTRA_SUBJECT, title);
                            share.putExtra(Intent.EXTRA_TITLE, mStory.getSid());
                            share.putExtra("stories_tnurl", mStory.getTnurl());
                        } else {
                            share.putExtra(Intent.EXTRA_TEXT, msg);
                        }

                        // The share is logged before the target activity starts.
                        trackStoryShare(apps.get(item));
                        startActivity(share);
                    }
                }
        );

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Nothing to do
            }
        });

        builder.create().show();
    }

    /**
     * Logs a Firebase SHARE event with the story title as the item id and the chosen app's label
     * as the item name.
     */
    protected void trackStoryShare(String appChoice) {

        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());

        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_ID, mStory.getTitle());
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, appChoice);
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "story");
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SHARE, params);
    }
}
