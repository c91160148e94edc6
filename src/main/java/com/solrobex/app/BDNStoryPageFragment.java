/*
 * Renders one stored story as an HTML page in the inherited WebView and decides where taps inside
 * that page go. setCurrentStory rewrites the story body in three passes: related-story blockquotes
 * become a table of stories fetched through the content provider, embedded Vimeo or YouTube
 * iframes become a tappable thumbnail, and the result fills an HTML asset template that is then
 * loaded. The WebViewClient sends video links to a player, opens site story links through the
 * hosting BDNStoryDetailActivity, and lets other pages load. The autoLoadComments and
 * fireJavaScripts flags link the visibility hint to onPageFinished, so the page's loadAPIWithDelay
 * script runs once the page is both visible and loaded.
 */
package com.solrobex.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solrobex.app.data.BDNStoriesContentProvider;
import com.solrobex.app.data.BDNStoriesDbHelper;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.talvatix.mnewsapp.StoryPageFragment;
import com.talvatix.mnewsapp.data.Story;
import com.talvatix.mnewsapp.utils.MNUtils;
import com.talvatix.mnewsapp.video.PlayerActivity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BDNStoryPageFragment extends StoryPageFragment {

    private static final String TAG = BDNStoryPageFragment.class.getSimpleName();

    public static final String kFmtCommentsUrl =
            "http://social.appvendor.example/social/fmt_fb_comments.php";
    /**
     * This is the only URL that shouldOverrideUrlLoading explicitly keeps inside the WebView
     * before it checks for any other pattern.
     */
    public static final String kFmtLoadingCommentsUrl =
            "http://social.appvendor.example/social/fmt_loading_comments.html";

    boolean showingComments = false;
    boolean autoLoadComments = false;
    /**
     * Set when the fragment becomes visible before its WebView exists, so that onPageFinished runs
     * the comments script later. Cleared when the fragment is hidden.
     */
    boolean fireJavaScripts = false;

    private InterstitialAd mInterstitialAd;

    String currentCommentsUrl;

    private WebView mWebviewPop;

    /**
     * Caps both the size of the related-story array and the number of stories collected. Once five
     * stories are found, the loop stops and any later blockquotes stay in the content unchanged.
     */
    private static final int MAX_RELATED_LINKS = 5;

    /**
     * Stores the story id, loader URI and page title in the fragment arguments, which the
     * framework keeps when it re-creates the fragment.
     */
    public static BDNStoryPageFragment create(String sid, String uri,
                                              String pageTitle) {
        BDNStoryPageFragment f = new BDNStoryPageFragment();
        Bundle args = new Bundle();
        args.putString("arg_sid", sid);
        args.putString("args_loader_uri", uri);
        args.putString("arg_title", pageTitle);
        f.setArguments(args);
        return f;
    }

    @Override
    protected void setupToolbarMenu() {
        toolbar.inflateMenu(R.menu.toolbar_menu);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (autoLoadComments) {
            if (isVisibleToUser) {
                fireJavaScripts = (webView == null);
            } else {
                fireJavaScripts = false;
            }

            if (isVisibleToUser && webView != null) {
                webView.loadUrl("javascript:loadAPIWithDelay()");
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        // The application must be a BDNApplication, or the cast throws. The tracker and the
        // analytics instance are inherited fields that this method fills.
        super.onAttach(context);
        BDNApplication application = (BDNApplication) getActivity().getApplication();
        tracker = application.getTracker();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
    }

    @Override
    protected void setCurrentStory() {
        if (webView == null) return;

        currentCommentsUrl = "";

        String sdt = "";
        try {
            // Uses the modification date only when its string is the same length as the
            // publication date, and otherwise uses the publication date. The output has an
            // unpadded day, a two-digit year and a lowercase marker, so 14:07 shows as 2:07pm. Any
            // parse failure or missing date leaves sdt empty.
            boolean useModDate = mStory.getPubdate().length() == mStory.getModdate().length();
            String date = useModDate ? mStory.getModdate() : mStory.getPubdate();
            SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            Date d = s.parse(date);
            sdt = new SimpleDateFormat("MMM d, yy h:mma", Locale.US).format(d).replace("AM", "am")
                    .replace("PM", "pm") + " BdST";
        } catch (Exception e) {
            Log.e(TAG, e.getStackTrace().toString());
        }

        String content = mStory.getContent();


        String templateFile = "html/solrobex_story_phone.html";

        if (mStory.getSectionId() == BDNStoriesDbHelper.SECTION_ID_VIDEO) {
            // Video
            templateFile = "html/solrobex_video_phone.html";
        }

        // Inline Related Stories
        // Looking for blockquote elements carrying a data-secret attribute.
        // The href inside is used to fetch the story from the content provider.
        // The first found story's blockquote is replaced by a placeholder for the
        // related stories table, the other blockquotes are removed.

        String rsContentPattern = "<blockquote data-secret=.+?href=\"(.+?)\".+?</blockquote>";
        Pattern pattern = Pattern.compile(rsContentPattern);
        Matcher matcher = pattern.matcher(content);

        // Holds only stories that were fetched and have a title, in content order; numRelated
        // counts them.
        Story relatedStories[] = new Story[MAX_RELATED_LINKS];
        int numRelated = 0;
        // replaceFirst rewrites the whole string and leaves the old matcher stale, so a fresh
        // matcher rescans from the start after each replacement. Because the handled blockquote is
        // gone, the next find reaches the following one.
        while (matcher.find() && numRelated < MAX_RELATED_LINKS) {
            String relatedLink = matcher.group(1);

            // Fetch the story based on the link and insert into relatedStories
            String replacement = "";
            // The provider's custom "getStory" method receives the link and returns the story as
            // JSON under "story". A missing result, a story with no title, or a parse failure all
            // leave the replacement empty, so that blockquote is simply removed.
            Bundle result = getActivity().getContentResolver().call(
                    BDNStoriesContentProvider.CONTENT_URI, "getStory", relatedLink, null);
            if (result != null) {
                try {
                    String storyJsonStr = result.getString("story");
                    Gson gson = new Gson();
                    Story story = gson.fromJson(storyJsonStr, Story.class);
                    if (story.getTitle() != null) {
                        relatedStories[numRelated++] = story;
                        // Only the first usable story keeps a placeholder, which fixes where the
                        // whole table appears.
                        if (numRelated == 1)
                            replacement = "{RELATED_STORIES}";
                    }
                } catch (Exception e) {
                    Log.d(TAG, e.getLocalizedMessage());
                }
            }
            content = matcher.replaceFirst(replacement);
            matcher = pattern.matcher(content);
        }

        // Builds one table row per collected story. URLs pass through htmlUrl and titles are
        // HTML-encoded before they go into the markup, and the table then takes the place of the
        // placeholder.
        if (numRelated > 0) {
            String relatedStyle = "style=\"width:100px\"";
            String relatedStoriesStr = "<div class=\"related\"><table style=\"width:100%; border-spacing: 10px;\"><caption><h3>Related Stories</h3></caption>";
            for (int i=0; i<numRelated; i++) {
                Story story = relatedStories[i];
                relatedStoriesStr += String.format("<tr><td %s><img src=\"%s\"></td><td><a href=\"%s\"><p>%s</p></a></td></tr>",
                        relatedStyle, htmlUrl(story.getImageurl()), htmlUrl(story.getLink()),
                        TextUtils.htmlEncode(story.getTitle()));
            }
            relatedStoriesStr += "</table></div>";
            content = content.replace("{RELATED_STORIES}", relatedStoriesStr);
        }



        String videoUrl = "";
        videoId = "";
        String videoImage = "";
        // Vimeo is checked first, so a body that mentions both sites is treated as Vimeo. videoId
        // is an inherited field that is reset here for every story.
        Pattern vimeoRegexObject = Pattern.compile("https?://(player.)*vimeo.com");
        Pattern yTRegexObject = Pattern.compile("https?://(www.)*youtube.com");
        Matcher vimeoMatcherObject = vimeoRegexObject.matcher(content);
        Matcher yTMatcherObject = yTRegexObject.matcher(content);
        if (vimeoMatcherObject.find()) {
            // Vimeo video found
            videoId = MNUtils.getVimeoVideoIdFromContent(content);
            videoUrl = String.format("http://player.vimeo.com/video/%s?autoplay=1", videoId);
            videoImage = mStory.getImageurl();
        } else if (yTMatcherObject.find()) {
            // YouTube video found
            videoId = MNUtils.getYouTubeVideoIdFromContent(content);
            videoUrl = String.format("https://www.youtube.com/watch?v=%s", videoId);
            // A YouTube thumbnail comes from the video id. A Vimeo thumbnail reuses the story's
            // own image.
            videoImage = String.format("https://img.youtube.com/vi/%s/sddefault.jpg", videoId);
        }

        // Replaces every iframe, including the backslash-escaped closing forms, with a thumbnail
        // that links to videoUrl, which shouldOverrideUrlLoading later intercepts. %% yields a
        // literal percent sign in the width. Stray closing tags are removed afterwards.
        if (videoId.length() > 0) {
            content = content.replaceAll("<iframe.+?src=\\\\?(\\S+).+?(><\\\\?/iframe>|\\\\?/>)",
                    String.format("&nbsp;<a href=\"%s\"><div class=\"videobox\">" +
                            "<img src=\"%s\" width=\"100%%\"></a><span></span></div>", videoUrl,
                            videoImage));
            content = content.replace("</iframe>", "");
        }

        try {
            String htmlTemplateEmbedded = "";
            InputStream inpS = getActivity().getAssets().open(templateFile);
            BufferedReader in =
                    new BufferedReader(new InputStreamReader(inpS));
            String str;
            // Lines are joined without newlines.
            while ((str = in.readLine()) != null) {
                htmlTemplateEmbedded += str;
            }
            in.close();

            // The inside title falls back to the list title, the author falls back to a fixed site
            // name, and the lead falls back to the description whenever the preferred value is
            // null or empty.
            String insideTitle = "";
            if (mStory.getInsideTitle() == null ||
                    mStory.getInsideTitle().equals("")) {
                insideTitle = mStory.getTitle();
            } else {
                insideTitle = mStory.getInsideTitle();
            }

            String insideAuthor = "";
            if (mStory.getAuthor() == null ||
                    mStory.getAuthor().equals("")) {
                insideAuthor = "newsportal\u2024example";
            } else {
                insideAuthor = mStory.getAuthor();
            }

            String lead = "";
            if (mStory.getInsideLeadText() == null ||
                    mStory.getInsideLeadText().equals("")) {
                lead = mStory.getDesc();
            } else {
                lead = mStory.getInsideLeadText();
            }

            // The template is used as a format string. Its %s slots receive, in order, the title,
            // author, date, image URL, lead and body, and any literal percent sign in the template
            // must be written %%. Three text tokens are then replaced. On any failure,
            // htmlTemplate keeps whatever value it had before.
            htmlTemplate = String.format(htmlTemplateEmbedded,
                    insideTitle, insideAuthor, sdt,
                    mStory.getImageurl(), lead,
                    content);
            htmlTemplate = htmlTemplate.replace("STORY_URL", mStory.getLink());
            htmlTemplate = htmlTemplate.replace("TITLE_HERE", insideTitle);
            htmlTemplate = htmlTemplate.replace("SID_HERE", mStory.getSid());

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Switches the stylesheet name and the color-scheme attribute to their dark forms, and
        // records which scheme the loaded HTML uses.
        loadedInNightMode = false;
        if (htmlTemplate != null && mSettings.inNightMode()) {
            htmlTemplate = htmlTemplate.replace("fmt_iphone", "fmt_iphone_dark");
            htmlTemplate = htmlTemplate.replace("data-colorscheme=\"light\"",
                    "data-colorscheme=\"dark\"");
            loadedInNightMode = true;
        }

        // JavaScript is required both by the template's scripts and by the loadAPIWithDelay call.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setSaveFormData(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        // setAcceptThirdPartyCookies exists only from Lollipop on, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // Forwards page console messages to logcat. The empty custom-view callbacks mean
        // fullscreen requests from the page produce nothing.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onConsoleMessage(String message, int lineNumber, String sourceID) {
                Log.d(TAG, message + " -- From line "
                        + lineNumber + " of "
                        + sourceID);
            }
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
            }
            @Override
            public void onHideCustomView() {
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @SuppressLint("SetJavaScriptEnabled")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d(TAG, "Checking url: "+url);
                // the comments loading page is shown inside the WebView
                if (url.equals(kFmtLoadingCommentsUrl)) {
                    return false;
                } else if (url.contains("youtube.com")) {
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                            Uri.parse(url));

                    intent.putExtra("force_fullscreen", true);
                    startActivity(intent);
                    return true;
                } else if (url.contains("vimeo.com")) { //The link ends in the video id, hand over to PlayerActivity
                    Intent vintent = new Intent(getActivity(), PlayerActivity.class);
                    vintent.putExtra("videoId", Uri.parse(url).getLastPathSegment());
                    startActivity(vintent);
                    return true;
                } else if (url.contains("/attachment/") || url.contains("/uploads/")) { //document
                    return true;
                } else if (url.startsWith("http://newsportal.example") ||
                        url.startsWith("http://local.newsportal.example") ||
                        url.startsWith("https://newsportal.example") ||
                        url.startsWith("https://local.newsportal.example")) { //story link, open the story
                    Story story = getStory(url);
                    if (story != null) {
                        String sid = story.getSid();
                        BDNStoryDetailActivity activity = (BDNStoryDetailActivity)getActivity();
                        activity.showStoryAs(sid, "Linked Story");
                        return true;
                    } else {
                        return false;
                    }
                }

                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Runs the script that setUserVisibleHint deferred. The flag is not cleared here,
                // so any later page load while the fragment is visible runs the script again.
                if (autoLoadComments && fireJavaScripts) {
                    webView.loadUrl("javascript:loadAPIWithDelay()");
                }
            }
        });

        // The site base URL lets relative links and resources in the template resolve against the
        // site origin.
        webView.loadDataWithBaseURL(
                "https://newsportal.example/", htmlTemplate,
                "text/html", "UTF-8", null);

        showingComments = false;
    }

    /**
     * Returns an empty string for null or for any scheme other than http or https, so
     * "javascript:x" gives "". Scheme-less relative URLs pass through unchanged. The result is
     * HTML-encoded for use in an attribute, so "a&b" becomes "a&amp;b".
     */
    private static String htmlUrl(String url) {
        if (url == null) return "";
        String scheme = Uri.parse(url).getScheme();
        if (scheme != null && !scheme.equalsIgnoreCase("http")
                && !scheme.equalsIgnoreCase("https")) {
            return "";
        }
        return TextUtils.htmlEncode(url);
    }

    private void requestNewInterstitial() {
        Log.d(TAG, "I need to request a new Interstitial ad");

    }

    @Override
    protected void postDeleteStory(String sid) {
        BDNStoryDetailActivity activity = (BDNStoryDetailActivity)getActivity();
        activity.notifyPostDelete(sid);
    }

}
