/*
 * Static helpers for the news app: URI query merging, connectivity and platform-version checks,
 * numeric tests, building feed-update messages, and pulling YouTube or Vimeo video ids out of HTML
 * content. Vimeo thumbnails are found by reading a JSON document over the network through the
 * private reader at the end. No state is shared between calls.
 */
package com.talvatix.mnewsapp.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import com.talvatix.mnewsapp.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A container class for misc methods used.
 */
public class MNUtils {
    private static final String TAG = "MNUtils";

    /**
     * Returns a URI by adding given query to the supplied URI.
     */
    public static String appendQueryToUri(String input, String query)
            throws URISyntaxException {
        URI uri = new URI(input);
        String aQuery = uri.getQuery();
        if (aQuery != null)
            query = aQuery + "&" + query;
        return new URI(uri.getScheme(), uri.getAuthority(), uri.getPath(), query, uri.getFragment()).toString();
    }

    /**
     * Method used to detect if there is a active connection or no
     */
    public static boolean isNetworkAvailable(final Context context) {
        boolean isAvailable = false;
        try {
            ConnectivityManager cm =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            // if no network is available networkInfo will be null, otherwise check if we are connected
            if (networkInfo != null && networkInfo.isConnected()) {
                isAvailable = true;
            }
        } catch (Exception e) {
            // Any failure while asking the connectivity service is logged, and the method then
            // reports that no connection is available.
            Log.e("isNetworkAvailable", e.getMessage());
        }
        return isAvailable;
    }

    public static boolean isNumeric(String text) {
        boolean isNumeric = false;
        try {
            // Any text that Double.parseDouble accepts counts as numeric, so "1e3", " 4 " and
            // "NaN" all return true.
            Double.parseDouble(text);
            isNumeric = true;
        } catch (NumberFormatException e) {
        }

        return isNumeric;
    }

    /**
     * Example: feed "News" with 2 new items and 1 updated item gives "News : 2 " plus the plural
     * new text, then ", 1 " plus the singular updated text. When both counts are zero, only "News
     * : " is returned.
     */
    public static String formatNewItemsFetched(Context context, String feedTitle, int newItems, int updatedItems) {
        StringBuilder builder = new StringBuilder();

        String newItemsText = context.getString(newItems > 1 ?
                R.string.ui_new_plural : R.string.ui_new_singular);

        String updatedItemsText = context.getString(updatedItems > 1 ?
                R.string.ui_updated_plural : R.string.ui_updated_singular);

        builder.append(feedTitle);
        builder.append(" : ");
        if (newItems > 0) {
            builder.append(newItems);
            builder.append(" ");
            builder.append(newItemsText);
        }
        if (updatedItems > 0) {
            if (newItems > 0) {
                builder.append(", ");
            }
            builder.append(updatedItems);
            builder.append(" ");
            builder.append(updatedItemsText);
        }

        return builder.toString();
    }

    public static boolean useGlyphEncoding() {
        // Returns true on API level 15 and below.
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
    }

    /**
     * Only the final character is checked, and the method recurses on the input minus that
     * character. For 'a' in "abc" it tries "abc", then "ab", then "a", and returns 0. When nothing
     * matches down to one character, or the input is empty, it returns -1.
     */
    public static int lastIndexOf(char chr, String input) {
        if (input.length() > 0 && input.charAt(input.length() - 1) == chr) {
            return input.length() - 1;
        } else if (input.length() <= 1) {
            return -1;
        }
        return lastIndexOf(chr, input.substring(0, input.length() - 1));
    }

    public static String getYouTubeVideoIdFromContent(String content) {
        String vId = "";

        String pattern;
        String[] patterns = new String[] {
                "(www\\.)*youtube\\.com/watch\\?v=([^&?/]+)[&?/]",
                "(www\\.)*youtube\\.com/embed/([^&?/]+)[&?/]",
                "",
                "",
                "(www\\.)*youtube\\.com/verify_age\\?next_url=/watch%3Fv%3D([^&?/]+)[&?/]"
        };


        // Patterns are tried in array order and the first match wins. Group 2 is the id. The id
        // must be followed by &, ? or /, so an id at the very end of the content is not found. If
        // no pattern matches, an empty string is returned.
        for (int i = 0; i < patterns.length; i++) {
            pattern = patterns[i];
            // An empty pattern matches anything and has no group 2, so it is skipped.
            if (pattern.isEmpty())
                continue;
            Pattern compiledPattern = Pattern.compile(pattern);

            Matcher matcher = compiledPattern.matcher(content);
            if (matcher.find()) {
                vId = matcher.group(2);
                break;
            }
        }

        return vId;
    }

    public static String getVimeoVideoIdFromContent(String content) {
        int start = content.indexOf("player.vimeo.com/video/");
        // A vimeo.com link that is no player video has no id.
        if (start < 0)
            return "";
        String tempString = content.substring(start);
        tempString = tempString.substring("player.vimeo.com/video/".length());

        // The id runs from just after the player path up to the next double quote, as in an HTML
        // src attribute.
        int end = tempString.indexOf('\"');

        String videoId = tempString.substring(0, end);

        return videoId;
    }

    public static String getVimeoThumbnailUrlForVideoId(String videoId) {
        String thumbUrl = "";
        // The response is expected to be a JSON array, and "thumbnail_large" is read from its
        // first object. If parsing fails, the error is logged and an empty string is returned.
        String jsonStr = readJsonString(String.format("http://vimeo.com/api/v2/video/%s.json", videoId));
        if (jsonStr != null) {
            try {
                JSONArray jsonArray = new JSONArray(jsonStr);
                JSONObject object = jsonArray.getJSONObject(0);
                thumbUrl = object.getString("thumbnail_large");
            } catch (JSONException e) {
                Log.e(TAG, e.getLocalizedMessage());
                e.printStackTrace();
            }
        }

        return thumbUrl;
    }

    private static String readJsonString(String urlString) {
        StringBuilder builder = new StringBuilder();

        try {
            URL url = new URL(urlString);
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(url.openStream()));

            try {
                String inputLine;
                // Lines are joined without separators, which is harmless for JSON. If a network
                // error occurs, it is logged and whatever was read before the error is returned,
                // which may be an empty string.
                while ((inputLine = in.readLine()) != null)
                    builder.append(inputLine);
            } finally {
                in.close();
            }
        } catch (Exception e){
            Log.d("MNUtils", e.getLocalizedMessage());
        }

        return builder.toString();
    }

    public static boolean isLollipopAndAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
