/*
 * Downloads a JSON story feed for one section and category, turns each item into a Story and
 * stores it through the content provider, counting inserts and updates. onHandleIntent first
 * copies the intent extras into inherited fields (section id, category name, pushed sid, target
 * URI) and works out mCatFlag, because parseResult and saveStories read those fields later. It
 * then may throttle by feed URL, runs downloadData, which calls convertInputStreamToString and
 * parseResult, and hands the list to saveStories. Home-category fetches also renumber older rows
 * with pushUpSerialIds before new serial ids are written.
 */
package com.solrobex.app.pull;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.solrobex.app.data.BDNStoriesContentProvider;
import com.google.gson.Gson;
import com.talvatix.mnewsapp.data.Story;
import com.talvatix.mnewsapp.pull.MNFetchStoriesService;
import com.talvatix.mnewsapp.pull.MNRssHandler;
import com.talvatix.mnewsapp.setup.SectionsAndCategories;
import com.talvatix.mnewsapp.utils.MNSettings;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BDNFetchStoriesService extends MNFetchStoriesService {

    private static final String TAG = BDNFetchStoriesService.class.getSimpleName();
    /**
     * Category bit flag for the current request, ORed into every parsed story's catflags; it is 0
     * for a pushed story.
     */
    private int mCatFlag;

    /**
     * Thrown by downloadData when the server answers with anything but HTTP 200; onHandleIntent
     * catches it, so nothing is saved for that request.
     */
    public class DownloadException extends Exception {
        public DownloadException(String message) {
            super(message);
        }

        public DownloadException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        Log.d(TAG, "Service Started!");

        //Read the extra info about the request to fetch stories
        mSectionId = intent.getIntExtra("sectionid", 0);
        mCatName = intent.getStringExtra("catName");
        mCatLabel = intent.getStringExtra("catLabel");

        // Check which type of feed to be fetched
        String url = intent.getStringExtra("feedurl");
        mPushedSid = intent.getStringExtra("pushedsid");

        // The counters are fields, so they are reset here to stop totals from an earlier intent on
        // the same service instance leaking into this one.
        mItemsFetched = 0;
        mInsertCount = 0;
        mUpdateCount = 0;

        if (mPushedSid != null && mPushedSid.length() > 0) {
            // Its a pushed story. Set CatFlag to 0
            mCatFlag = 0;
            // With an empty name isHomeCategory is false, so a pushed story gets no serial id and
            // older serial ids are left alone.
            mCatName = ""; // Clear catname for a pushed story
        } else {
            // So we are doing a normal fetch of a category.
            // Get the CatFlag for the current category and section
            mCatFlag = SectionsAndCategories.getInstance(getApplicationContext())
                        .getCatFlagForCategoryInSection(mCatName, mSectionId, false);
        }

        // Get the content provider URI from the intent
        // If the URI is not present, we can not commit and exit
        String uriString = intent.getStringExtra("uriString");
        if (uriString == null || uriString.length() == 0) {
            // Returning here skips both stopSelf and postNotification, so no completion broadcast
            // is sent for a request without a target URI.
            return;
        } else {
            mCurrentUri = Uri.parse(uriString);
        }

        boolean ok_to_fetch = true;

        // Check if it is time to fetch the data. Fetch only if we have not fetched previously
        // within the timelapse for this category
        boolean checktimlapse = intent.getBooleanExtra("checktimelapse", false);

        // When the throttle says no, nothing is downloaded and stopSelf is not called, but
        // postNotification below still runs.
        if (checktimlapse == true) {
            // Check if it is time to fetch this category
            // Do nothing and exit if it is too soon
            MNSettings settings = new MNSettings(this);
            // Uses the feed URL as the throttle key, so each feed waits its own
            // MIN_TIME_BETWEEN_REFRESH seconds.
            ok_to_fetch = settings.timeOkForActionWithKey(url, MIN_TIME_BETWEEN_REFRESH, true);
            if (ok_to_fetch == false) {
                Log.i(TAG, "==> It's not time yet!");
            }
        } else {
            Log.d(TAG, "Lapsed time not checked");
        }

        // If we are ok to fetch
        if (ok_to_fetch == true) {
            if (!TextUtils.isEmpty(url)) {
                try {
                    // Any exception from downloading, parsing or saving lands in the catch below
                    // and is only logged.
                    ArrayList<Story> stories = downloadData(url);
                    // An empty feed skips saveStories entirely, so existing home serial ids are
                    // not pushed up.
                    if (stories != null && stories.size() > 0)
                        saveStories(stories);
                } catch (Exception e) {
                    // Ignore for now
                    Log.d(TAG, "Error fetching stories: " + e.getLocalizedMessage());
                }
            }

            // Stop the service.
            stopSelf();
        }

        // Broadcast a notification that the service is complete.
        postNotification();
    }


    @Override
    protected MNRssHandler getRssHandler(int sectionId) {
        // Returns null for every section; stories here come from JSON parsed in parseResult.
        return null;
    }

    private ArrayList<Story> downloadData(String url) throws IOException, DownloadException {

        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        // Asks for JSON with a plain GET; no request body is sent.
        con.setRequestProperty("Content-Type", "application/json");
        con.setRequestProperty("Accept", "application/json");
        con.setRequestMethod("GET");

        int responseCode = con.getResponseCode();
        if (responseCode != HttpURLConnection.HTTP_OK) {
            // The connection is released before throwing, since the finally block below is not
            // reached on this path.
            con.disconnect();
            throw new DownloadException("Failed to fetch data!!");
        }
        String jsonContent;
        try {
            jsonContent = convertInputStreamToString(new BufferedInputStream(con.getInputStream()));
        } finally {
            con.disconnect();
        }
        return parseResult(jsonContent);
    }

    /**
     * Joins the lines with no separator, so line breaks are dropped; JSON treats them as
     * whitespace, so parsing is unaffected.
     */
    private String convertInputStreamToString(InputStream inputStream)
            throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(
                inputStream));
        String line = "";
        String result = "";
        while ((line = bufferedReader.readLine()) != null)
            result += line;

        inputStream.close();
        return result;
    }

    /**
     * Expects an object whose "items" array holds the posts. A JSONException on any post ends the
     * loop but keeps what was built: if post index 2 lacks "byline", posts 0 and 1 are returned.
     */
    private ArrayList<Story> parseResult(String result) {
        ArrayList<Story> stories = new ArrayList<>();
        try {

            JSONObject response = new JSONObject(result);
            JSONArray posts = response.optJSONArray("items");
            for (int i = 0; i < posts.length(); i++) {
                Story s = new Story();
                JSONObject post = posts.getJSONObject(i);

                // Every getString field here is required; a missing one throws JSONException and
                // stops parsing at this post.
                String sid = post.getString("articleid");
                String relatedString = "";

                if (post.has("relatedStories")) {
                    JSONArray relatedStories = post.getJSONArray("relatedStories");
                    // Related stories are kept as the array's JSON text with no indentation, or an
                    // empty string when the key is absent.
                    relatedString = relatedStories.toString(0);
                }

                s.setSid(sid);
                s.setTitle(post.getString("title"));
                s.setDesc(post.getString("description"));
                s.setInsideTitle(post.getString("insidetitle"));
                s.setInsideLeadText(post.getString("insideleadtext"));
                s.setByLine(post.getString("byline"));
                s.setStoryType(post.getString("articleType"));
                s.setContent(post.getString("articleBody"));
                // The single "image" value serves as both thumbnail and full image, and below
                // "byline" serves as both byline and author.
                s.setTnurl(post.getString("image"));
                s.setImageurl(post.getString("image"));
                s.setPubdate(post.getString("pubDate"));
                s.setModdate(post.getString("updateDate"));
                s.setAuthor(post.getString("byline"));
                s.setRelatedStories(relatedString);

                if (post.has("url")) {
                    s.setLink(post.getString("url"));
                }

                // A video id overrides link, thumbnail, image and content: the link becomes the
                // bare id, the images use the YouTube default thumbnail for that id, and the body
                // becomes a 500x281 embed iframe.
                if (post.has("youtube_videoid")) {
                    String videoid = post.getString("youtube_videoid");
                    s.setLink(videoid);
                    String thumbUrl = "https://img.youtube.com/vi/" + videoid + "/default.jpg";
                    s.setTnurl(thumbUrl);
                    s.setImageurl(thumbUrl);

                    String body = "<div class=\"embed\"><iframe " +
                            "width=\"500\" " +
                            "height=\"281\" " +
                            "src=\"https://www.youtube.com/embed/" +
                            videoid +
                            "?feature=oembed\" " +
                            "frameborder=\"0\" " +
                            "allowfullscreen></iframe>" +
                            "</div>";

                    s.setContent(body);
                }

                // Asks the provider for an already stored copy of this sid; a non-null bundle
                // carries it as JSON under "story", decoded with Gson below.
                Bundle result_bundle = getApplicationContext().getContentResolver().call(
                        BDNStoriesContentProvider.CONTENT_URI,
                        "getStory", sid, null);

                int catflags = 0;

                if (result_bundle != null) {
                    String storyJSON = result_bundle.getString("story");

                    Gson gson = new Gson();
                    Story story = gson.fromJson(storyJSON, Story.class);
                    catflags = story.getCatflags();
                    // Stored flags above 65536 are treated as 0, so the merged value is then just
                    // mCatFlag.
                    if (catflags > 65536) catflags = 0;
                }

                // ORing keeps categories from earlier fetches: stored 4 with mCatFlag 2 gives 6,
                // and a new story with no stored copy gets mCatFlag alone.
                catflags = mCatFlag | catflags;
                s.setCatflags(catflags);

                s.setSectionId(mSectionId);

                stories.add(s);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return stories;
    }


    protected void saveStories(List<Story> stories) {

        // We set the start serial ID to a larger number for other categories which will
        // never be used by the home category
        int serial_id = 1000;

        // Older home rows are shifted first so this feed can take serial ids from 1 upward without
        // clashing.
        if (isHomeCategory())  {
            serial_id = 1;
            pushUpSerialIds();
        }

        ContentResolver contentResolver = getContentResolver();

        if (stories != null && mCurrentUri != null) {
            // The try wraps the whole loop, so an exception on one story (for example a null
            // title) skips every story after it.
            try {

                for (Story s : stories) {

                    Uri result;

                    ContentValues values = new ContentValues();

                    // Insert values for each story into the Contentvalues
                    values.put("stories_sid", s.getSid());
                    values.put("stories_catflags", s.getCatflags());
                    values.put("stories_moddate", s.getModdate());
                    values.put("stories_pubdate", s.getPubdate());
                    values.put("stories_author", s.getAuthor());
                    values.put("stories_content", s.getContent());
                    values.put("stories_excerpt", s.getDesc());
                    values.put("stories_weburl", s.getLink());
                    values.put("stories_title", s.getTitle().replaceAll("\n", " "));
                    values.put("stories_tnurl", s.getTnurl());
                    values.put("stories_fullimgurl", s.getImageurl());
                    values.put("stories_hasvideo", s.hasVideo());
                    values.put("stories_isfeatured", s.isFeatured());
                    values.put("stories_search_tags", s.getSearchTags());
                    values.put("stories_sectionid", s.getSectionId());
                    values.put("stories_title_glyphs", s.getTitleGlyphs());
                    values.put("stories_isphotonews", s.isPhotoNews());

                    values.put("stories_insidetitle", s.getInsideTitle().replaceAll("\n", " "));
                    values.put("stories_insideleadtext", s.getInsideLeadText());
                    values.put("stories_byline", s.getByLine());
                    values.put("stories_storytype", s.getStoryType());

                    // Serial ids follow feed order: a home feed of three stories writes 1, 2 and
                    // 3.
                    if (isHomeCategory()) {
                        values.put("stories_serialid", serial_id);

                        // Increment the serial ID
                        serial_id = serial_id + 1;
                    }

                    // Only pushed stories set this column; for normal fetches it is not included
                    // in the values.
                    if (mPushedSid != null && mPushedSid.length() > 0) {
                        values.put("stories_ispushed", 1);
                    }

                    // Insert or replace the values into the local database store
                    result = contentResolver.insert(mCurrentUri, values);

                    // Counted before the status is parsed, so a story whose status is neither
                    // insert nor update still raises mItemsFetched.
                    mItemsFetched++;

                    int insertStatus = Integer.parseInt(result.getLastPathSegment());

                    // The insert/ replace can have 2 values.
                    // 2 : An insert happened
                    // 1 : A replace happened

                    if (insertStatus == BDNStoriesContentProvider.INSERT_INSERT)
                        mInsertCount++;
                    else if (insertStatus == BDNStoriesContentProvider.INSERT_UPDATE)
                        mUpdateCount++;
                }

                Log.i(TAG, String.format("Fetched: %d, Inserted: %d, Updated: %d",
                        mItemsFetched, mInsertCount, mUpdateCount));

            } catch (Exception e) {
                Log.e(TAG, "Error while saving fetched data");
                e.printStackTrace();
            }
        }
    }

    /**
     * Matches the home category only by exact name, in English or Bangla; a null name counts as
     * not home.
     */
    private boolean isHomeCategory() {
        if (mCatName != null) {
            return (mCatName.equals("Home") || mCatName.equals("প্রচ্ছদ"));
        }
        return false;
    }

    /**
     * Moves the rows currently in the home range (serial ids 1 to 999) further down: ids up to 100
     * gain 100 and larger ones go to 1000. For example 1 becomes 101, 100 becomes 200, and 101 or
     * 150 become 1000, so a story survives two home fetches before leaving the range.
     */
    private void pushUpSerialIds() {
        try {
            String[] projection = { "stories_sid", "stories_serialid" };

            String selectionClause  = "stories_serialid" + " > 0 and " +
                    "stories_serialid" + " < 1000";

            Cursor storiesCursor = getContentResolver().query(
                    BDNStoriesContentProvider.CONTENT_URI, projection, selectionClause, null,
                    "stories_serialid" + " DESC");

            while (storiesCursor.moveToNext()) {
                // The sid is read as an int and placed unquoted in the where clause below, so it
                // is compared as a number.
                int sid = storiesCursor.getInt(storiesCursor.getColumnIndex("stories_sid"));
                int old_serial_id = storiesCursor.getInt(storiesCursor.getColumnIndex("stories_serialid"));
                int new_serial_id;

                // Push up all items whose serial ID is up to 100 by 100.
                // All other items are set to 1000, outside the home category range
                if (old_serial_id > 100)
                    new_serial_id = 1000;
                else
                    new_serial_id = old_serial_id + 100;

                ContentValues values = new ContentValues();
                values.put("stories_serialid", new_serial_id);
                // Each row is updated by its own sid, one update per cursor row.
                String whereClause = "stories_sid" + " = " + sid;
                getContentResolver().update(BDNStoriesContentProvider.CONTENT_URI, values, whereClause, null);
            }
            storiesCursor.close();

        } catch (Exception e) {
            // Failures are logged and swallowed, so saveStories still goes on to write the new
            // serial ids.
            Log.e(TAG, e.getLocalizedMessage());
            e.printStackTrace();
        }
    }
}
