/*
 * Binds story rows from a cursor into a RecyclerView list of cards. The list has a larger featured
 * first card and, for users who are neither admin nor subscribed, a native ad card at list
 * position 1 and every seventh position after it. getItemCount and getItemViewType map adapter
 * positions onto that layout, and onBindViewHolder turns an adapter position back into a cursor
 * row by subtracting the ad cards before it. The owning fragment writes the loader query into the
 * public fields after each load. A card click passes them with the story id to
 * BDNStoryDetailActivity so it can rebuild the same list.
 */
package com.solrobex.app;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;
import com.talvatix.mnewsapp.data.CursorRecyclerViewAdapter;
import com.talvatix.mnewsapp.utils.MNSettings;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BDNStoryListCursorAdapter extends CursorRecyclerViewAdapter<BDNStoryListCursorAdapter.ViewHolder> {

    private static final String TAG = BDNStoryListCursorAdapter.class.getSimpleName();
    /**
     * When true, position 0 uses the default layout instead of the featured one; it is changed
     * only through setEqualThumbnails.
     */
    private boolean mEqualThumbnails = false;
    /**
     * Sent to the detail screen on every card click; setCategoryTitle replaces it.
     */
    private String mCategoryTitle = "";

    /**
     * Ad cards sit where (position - 1) % 7 == 0, that is at 1, 8, 15 and so on. getItemCount,
     * getItemViewType and the cursor offset in onBindViewHolder all rely on this one value and
     * must stay in agreement.
     */
    private static final int AD_POSITION_INTERVAL = 7;
    MNSettings mSettings;
    boolean mShowAds;
    boolean mIsAdmin;

    Typeface boldFace;
    Typeface signsFace;
    int primaryColor;
    int accentColor;
    /**
     * Query of the loader that produced the current cursor, written by the fragment in
     * onLoadFinished and forwarded unchanged in the click intent; these stay null until the first
     * load finishes.
     */
    public String mLoaderUri;
    public String[] mProjection;
    public String mSelection;
    public String[] mSelectionArgs;
    public String mSortOrder;

    /**
     * Fonts and colors are loaded once here rather than on each bind. mShowAds is fixed at
     * construction, so a change of admin or subscription status shows only in a new adapter, while
     * night mode is read again on every create and bind.
     */
    public BDNStoryListCursorAdapter(Context context, Cursor cursor) {
        super(context, cursor);
        boldFace = Typeface.createFromAsset(context.getAssets(), context.getResources().getString(R.string.custom_bold_font_path));
        signsFace = Typeface.createFromAsset(context.getAssets(), context.getResources().getString(R.string.custom_signs_font_path));
        primaryColor = ContextCompat.getColor(context, R.color.color_primary_dark);
        accentColor =  ContextCompat.getColor(context, R.color.color_accent);
        mSettings = new MNSettings(context);
        mShowAds = (!mSettings.isAdminUser() && !mSettings.isSubscribed());
        mIsAdmin = mSettings.isAdminUser();
    }

    /**
     * Ad cards are inflated in their day or night variant and request their ad as soon as the
     * holder is created, not when bound. Because the featured flag is viewType >
     * ITEM_VIEW_TYPE_DEFAULT, ad-card holders are marked featured too; onBindViewHolder returns
     * before using them.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        LayoutInflater inflater   = LayoutInflater.from(parent.getContext());
        if (viewType == ITEM_VIEW_TYPE_DEFAULT) {
            view = inflater.inflate(R.layout.fmt_list_item, parent, false);
        } else if (viewType == ITEM_VIEW_TYPE_FEATURE) {
            view = inflater.inflate(R.layout.fmt_list_item_featured, parent, false);
        } else if (viewType == ITEM_VIEW_TYPE_ADCARD) {
            view = inflater.inflate(mSettings.inNightMode() ? R.layout.fmt_list_item_adview_night : R.layout.fmt_list_item_adview_day,
                    parent, false);
            NativeExpressAdView adView = (NativeExpressAdView) view.findViewById(R.id.nativeAdView);
            AdRequest request = new AdRequest.Builder().build();
            adView.loadAd(request);
        }
        if (null != view && mSettings.inNightMode()) {
            view.setBackgroundColor(Color.BLACK);
        }
        ViewHolder viewHolder = new ViewHolder(view);
        viewHolder.setFeatured(viewType > ITEM_VIEW_TYPE_DEFAULT);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, Cursor cursor, int position) {

        // Ad positions return before any cursor column is read, so an ad card keeps only what
        // onCreateViewHolder gave it.
        if (mShowAds) {
            // Check if this position is for native ad card, show it and return
            if (position > 0 && (position - 1) % AD_POSITION_INTERVAL == 0) {
                return;
            }
            // normalize the cursor position, by filtering the ad card
            if (position > 1) {
                // Example: position 2 gives offset (1 / 7) + 1 = 1 and cursor row 1; position 9
                // gives offset (8 / 7) + 1 = 2 and row 7, since the ads at 1 and 8 come before it.
                // Position 0 is left where the cursor already is.
                int offset = ((position - 1) / AD_POSITION_INTERVAL) + 1;
                int normalizedPosition = position - offset;
                cursor.moveToPosition(normalizedPosition);
            }
        } // else @position = the current cursor position

        // get the appropriate text to bind to the current card view element:
        final String fullImageURL = cursor.getString(cursor.getColumnIndex("stories_fullimgurl"));
        final String thumbnailURL = cursor.getString(cursor.getColumnIndex("stories_tnurl"));
        final String storyId = cursor.getString(cursor.getColumnIndex("stories_sid"));
        final String title = cursor.getString(cursor.getColumnIndex("stories_title"));
        final boolean pushed = (cursor.getInt(cursor.getColumnIndex("stories_ispushed")) == 1);
        final boolean favorite = (cursor.getInt(cursor.getColumnIndex("stories_isfavorite")) == 1);
        final boolean hasvideo = (cursor.getInt(cursor.getColumnIndex("stories_hasvideo")) == 1);
        final boolean isphotonews = (cursor.getInt(cursor.getColumnIndex("stories_isphotonews")) == 1);
        final boolean isread = (cursor.getInt(cursor.getColumnIndex("stories_read")) == 1);
        final int categoryflags = cursor.getInt(cursor.getColumnIndex("stories_catflags"));
        final int sectionId = cursor.getInt(cursor.getColumnIndex("stories_sectionid"));
        final int serialId = cursor.getInt(cursor.getColumnIndex("stories_serialid"));
        String pubDate = cursor.getString(cursor.getColumnIndex("stories_pubdate"));

        // A date stored as yyyy-MM-dd HH:mm:ss becomes a relative text such as "5 minutes ago" at
        // minute resolution; if parsing fails the raw string from the cursor is shown instead.
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            Date date = sdf.parse(pubDate);
            Date now = new Date();
            pubDate = (String) DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, 0);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }

        // Each glyph is prepended, so a story with video, photos and favourite shows video,
        // camera, star in that order; the text is drawn with the signs font.
        String icons = "";
        if (favorite) {
            icons = starGlyph + icons;
        }
        if (isphotonews) {
            icons = cameraGlyph + icons;
        }
        if (hasvideo)  {
            icons = videoGlyph + icons;
        }

        Log.d(TAG, "Setting title: " + title);
        Log.d(TAG, "Fullimage URL: " + fullImageURL);
        viewHolder.mTxtTitle.setText(title);
        viewHolder.mTxtPubDate.setText(pubDate);
        viewHolder.mTxtIcons.setText(icons);
        viewHolder.mTxtIcons.setTypeface(signsFace);
        if (mSettings.inNightMode()) {
            viewHolder.mView.setCardBackgroundColor(Color.BLACK);
        }

        // Featured cards keep the colors of their layout. Only normal cards switch between gray
        // for read stories and the theme colors for unread ones, and in night mode unread normal
        // cards are dimmed to 70% opacity.
        if (!viewHolder.featured) {
            // Switch the colors used based on READ/UNREAD state:
            if (isread) {
                viewHolder.mTxtTitle.setTextColor(Color.GRAY);
                viewHolder.mTxtPubDate.setTextColor(Color.GRAY);
                viewHolder.mTxtIcons.setTextColor(Color.GRAY);

            } else {
                viewHolder.mTxtTitle.setTextColor(primaryColor);
                viewHolder.mTxtPubDate.setTextColor(accentColor);
                viewHolder.mTxtIcons.setTextColor(accentColor);

                if (mSettings.inNightMode()) {
                    viewHolder.mImageView.setAlpha(0.7f);
                    viewHolder.mTxtIcons.setAlpha(0.7f);
                    viewHolder.mTxtPubDate.setAlpha(0.7f);
                }

            }

        }

        // Only layouts with a story_excerpt view show an excerpt. The read check runs after the
        // night-mode check, so read stories end up gray rather than light gray.
        if (null != viewHolder.mExcerpt) {
            final String txtExcerpt = cursor.getString(cursor.getColumnIndex("stories_excerpt"));
            viewHolder.mExcerpt.setText(txtExcerpt);
            if (mSettings.inNightMode()) {
                viewHolder.mExcerpt.setTextColor(Color.LTGRAY);
            }
            if (isread) {
                viewHolder.mExcerpt.setTextColor(Color.GRAY);

            }
        }

        // storyId is captured at bind time, but the query fields are read at click time, so the
        // intent carries the query of the most recent load.
        viewHolder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = v.getContext();
                Intent i = new Intent(context, BDNStoryDetailActivity.class);
                i.putExtra("story_id", storyId);
                i.putExtra("args_sort_order", mSortOrder);
                i.putExtra("args_projection", mProjection);
                i.putExtra("args_selection", mSelection);
                i.putExtra("args_selection_args", mSelectionArgs);
                i.putExtra("args_loader_uri", mLoaderUri);
                i.putExtra("args_category_title", mCategoryTitle);
                context.startActivity(i);
            }
        });

        // Featured cards load the full image and normal cards the thumbnail; Glide caches it on
        // disk and fits it inside the image view.
        String url = thumbnailURL;
        if (viewHolder.isFeatured()) {
            url = fullImageURL;
        }

        Glide.with(viewHolder.mImageView.getContext())
                .load(url)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .fitCenter()
                .crossFade()
                .into(viewHolder.mImageView);

    }

    /**
     * The rows plus the ad cards among them, so the last rows are not cut off by the ads.
     */
    @Override
    public int getItemCount() {
        int rows = super.getItemCount();
        // Example: 2 rows give 2 + 0 + 1 = 3 items (row, ad, row); 8 rows give 8 + 1 + 1 = 10,
        // with ads at positions 1 and 8. A single row is returned without any ad.
        if (mShowAds && rows > 1) {
            // One ad at position 1, then one after every further AD_POSITION_INTERVAL - 1 rows.
            return rows + (rows - 2) / (AD_POSITION_INTERVAL - 1) + 1;
        }
        return rows;
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is never an ad position, so it is either featured or, with equal thumbnails,
        // default; ad types are returned only while mShowAds is set.
        if (position == 0 && !mEqualThumbnails) {
            return ITEM_VIEW_TYPE_FEATURE;
        } else if (position > 0 && (position - 1) % AD_POSITION_INTERVAL == 0 && mShowAds) {
            return ITEM_VIEW_TYPE_ADCARD;
        } else {
            return ITEM_VIEW_TYPE_DEFAULT;
        }
    }

    /**
     * Finds the card views by id in the inflated layout; mExcerpt is null for layouts without a
     * story_excerpt view, which onBindViewHolder checks before use.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final CardView mView;
        public final ImageView mImageView;
        public final TextView mTxtTitle;
        public final TextView mTxtPubDate;
        public final TextView mTxtIcons;
        public final TextView mExcerpt;
        /**
         * Set once in onCreateViewHolder from the view type and read when choosing colors and the
         * image URL.
         */
        private boolean featured = false;

        public ViewHolder(View view) {
            super(view);
            mView = (CardView) view.findViewById(R.id.cv);
            mImageView = (ImageView) view.findViewById(R.id.thumbnail);
            mTxtTitle = (TextView) view.findViewById(R.id.story_title);
            mTxtPubDate = (TextView) view.findViewById(R.id.story_date);
            mTxtIcons = (TextView) view.findViewById(R.id.story_icons);
            mExcerpt = (TextView) view.findViewById(R.id.story_excerpt);
        }

        public void setFeatured(boolean featured) {
            this.featured = featured;
        }

        public boolean isFeatured() {
            return featured;
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mTxtTitle.getText();
        }
    }

    /**
     * Icon characters that only render correctly with the signs font set in onBindViewHolder.
     */
    private static final String starGlyph = "\uf0ab";
    private static final String cameraGlyph = "\uef61";
    private static final String videoGlyph = "\uef60";
    /**
     * onCreateViewHolder treats every type above ITEM_VIEW_TYPE_DEFAULT as featured, so the order
     * of these values matters.
     */
    private static final int ITEM_VIEW_TYPE_DEFAULT = 0;
    private static final int ITEM_VIEW_TYPE_FEATURE = 1;
    private static final int ITEM_VIEW_TYPE_ADCARD = 2;

    /**
     * Read by getItemViewType on each call; the fragment sets it before attaching the adapter to
     * the list.
     */
    public void setEqualThumbnails(boolean equalThumbnails) {
        mEqualThumbnails = equalThumbnails;
    }

    public void setCategoryTitle(String category) {
        mCategoryTitle = category;
    }
}
