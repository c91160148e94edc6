package com.talvatix.mnewsapp.setup;

import android.content.Context;
import android.util.Log;

import com.talvatix.mnewsapp.R;
import com.talvatix.mnewsapp.utils.MNSettings;
import com.talvatix.mnewsapp.utils.MNTamilUtils;
import com.talvatix.mnewsapp.utils.MNUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton that keeps the sections and categories of the selected region, loaded
 * from a JSON file in private storage.
 */
public class SectionsAndCategories extends MNSettings {

    public static final String PHOTONEWS_TAG = "Photo News";
    public static final String CAT_ROOT = "Root";
    public static final String FEATURED_TAG = "Featured";


    public class Category {
        public String catLabel = "", catName = "", catFeed = "";
        public int catId = 0, catFlag = 0;
    }

    public class Section {
        public String secLabel = "", secName = "", secNameNative = "";
        public ArrayList<Category> categories;
    }

    public class SectionCategoryID {
        public int sectionId = 0, catFlag = 0;

        public SectionCategoryID(int section, int flag) {
            sectionId = section;
            catFlag = flag;
        }
    }


    private static final String KEY_MN_REFRESH = "com.talvatix.mnewsapp.seccats.needs.refresh";
    // This is the name of the file stored in app's private space.
    public static final String SECATS_FILE = "Seccats.File.json";
    /**
     * Set once by getInstance(Context). The no-argument getInstance returns null until then.
     */
    private static SectionsAndCategories me = null;
    private ArrayList<Section> sections = new ArrayList<>();
    Context mContext = null;
    private boolean useGlyphEncoding;
    private boolean seccatsLoaded;
    private boolean isSelliyal;


    /**
     * The context passed on the first call is kept for the lifetime of the singleton. The check is
     * not synchronized.
     */
    public static SectionsAndCategories getInstance(Context context) {
        if (me == null)
            me = new SectionsAndCategories(context);
        return me;
    }

    public static SectionsAndCategories getInstance() {
        return me;
    }


    public boolean isSeccatsLoaded() {
        return seccatsLoaded;
    }


    private SectionsAndCategories(Context context) {
        super(context);
        mContext = context;
        seccatsLoaded = false;
        useGlyphEncoding = MNUtils.useGlyphEncoding();
        // Runs before isSelliyal is assigned below, so loading must not rely on that flag.
        reloadSectionsAndCategories(context);

        isSelliyal = mContext.getResources().getBoolean(R.bool.is_selliyal);

    }


    /**
     * Returns null when the index is past the end. A negative index would throw.
     */
    public Section getSection(int sectionId) {
        if (sectionId >= sections.size())
            return null;
        else
            return sections.get(sectionId);
    }


    /**
     * Tries to find the section, from the current set of sections, based on its name.
     *
     * @param key The name/internal ID of the required Section
     * @return Section object, if it finds one with matching name.  Otherwise, it returns the first section,
     * or null if there are no sections.
     */
    public Section getSection(String key) {
        if (sections == null || sections.size() == 0)
            return null;
        else {
            // An unknown key maps to index 0, so this falls back to the first section.
            int sectionId = getSectionId(key);
            return sections.get(sectionId);
        }
    }


    /**
     * Gets the index of a section by a key
     *
     * @param key The name of the section
     * @return Index of the section.  If no section matches this key, then it returns 0.
     */
    public int getSectionId(String key) {
        // Returns 0 when nothing matches or nothing is loaded, which cannot be told apart from a
        // real match at index 0.
        if ((sections == null) || (sections.size() == 0))
            return 0;

        for (int index = 0; index < sections.size(); index++) {
            Section section = sections.get(index);
            if (section.secName.equals(key))
                return index;
        }
        return 0;
    }


    public Category getCategoryInSection(String categoryKey, String sectionKey) {
        int sectionId = getSectionId(sectionKey);
        return getCategoryInSection(categoryKey, sectionId);
    }


    public Category getCategoryInSection(String categoryKey, int sectionId) {
        Section targetSection = null;

        if (sections != null && sectionId < sections.size()) {

            targetSection = sections.get(sectionId);


            if (targetSection == null)
                return null;


            Category matchedCategory = null;
            ArrayList<Category> categories = targetSection.categories;

            for (int index = 0; index < categories.size(); index++) {
                matchedCategory = categories.get(index);

                // The match ignores case. The first category that matches wins.
                if (matchedCategory.catName.toLowerCase().equals(categoryKey.toLowerCase())) {
                    return matchedCategory;
                }
            }
        }


        return null;
    }


    /**
     * Takes a stored category name, and finds that it matches to a section and a category
     *
     * @param storedCategory
     * @return An object which contains ids of a section and a category
     */
    public SectionCategoryID getSectionAndCategoryIdForCategory(String storedCategory, boolean isFeatured) {
        int sectionId = 0;
        Category matchingCategory = null;

        //If this is featured, strip the 'featured ' label
        if (isFeatured && storedCategory.startsWith(FEATURED_TAG + " ")) {
            // "Featured Sports" becomes "Sports": the tag and its space are stripped.
            storedCategory = storedCategory.substring(FEATURED_TAG.length() + 1);
        }
        //Only supported when the is_selliyal flag is set
        if (!isSelliyal) {
            return null;
        }


        // Look in section 1 first, then in section 2.
        sectionId = 1;
        matchingCategory = getCategoryInSection(storedCategory, sectionId);

        if (matchingCategory == null) {
            sectionId = 2;
            matchingCategory = getCategoryInSection(storedCategory, sectionId);
        }

        // If we have found a matching category, then get its section.
        if (matchingCategory != null) {
            return new SectionCategoryID(sectionId, matchingCategory.catFlag);
        }


        return null;
    }


    /**
     * Returns 0 when no category matches.
     */
    public int getCatFlagForCategoryInSection(String categoryKey, int sectionId, boolean isFeatured) {

        //If this is featured, strip the 'featured ' label
        if (isFeatured && categoryKey.startsWith(FEATURED_TAG + " ")) {
            categoryKey = categoryKey.substring(FEATURED_TAG.length() + 1);
        }

        Category category = getCategoryInSection(categoryKey, sectionId);
        if (category != null) {
            return category.catFlag;
        }
        return 0;
    }


    /**
     * Returns an empty list before the first load or when the index is out of range. Otherwise it
     * returns the live list.
     */
    public ArrayList<Category> getCategoriesInSection(int sectionId) {
        ArrayList<Category> categories;
        if (seccatsLoaded && sections.size() > sectionId)
            categories = sections.get(sectionId).categories;
        else
            categories = new ArrayList<Category>();
        return categories;
    }


    /**
     * Gets a flag to see if any categories are loaded.
     *
     * @return true if any news categories are loaded so far.
     */
    public boolean hasSectionsAndCategories() {
        return sections.size() > 0;
    }


    public boolean hasSectionsAndCategoriesData() {
        // Content of 10 characters or fewer, such as the empty file written after a parse error,
        // counts as no data.
        return getJsonString().length() > 10;
    }
    /**
     * Saves the latest section and categories to a file
     *
     * @param content The content json string.
     */
    public void saveSectionsAndCategories(String content) {
        try {
            FileOutputStream outputStream;
            outputStream = mContext.openFileOutput(SECATS_FILE, Context.MODE_PRIVATE);
            // Overwrites any previous file. Errors are only printed.
            try {
                outputStream.write(content.getBytes());
            } finally {
                outputStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns "" when the file is missing or cannot be read. Lines are rejoined with '\n'.
     */
    private String getJsonString() {

        File jsonFile = new File(mContext.getFilesDir(), SECATS_FILE);
        StringBuilder text = new StringBuilder();
        try {
            BufferedReader br = new BufferedReader(new FileReader(jsonFile));
            try {
                String line;
                while ((line = br.readLine()) != null) {
                    text.append(line);
                    text.append('\n');
                }
            } finally {
                br.close();
            }
        } catch (IOException e) {
            // the file does not exist until it is first saved, so no need to report
        }
        return text.toString();
    }


    /**
     * Reloads all sections and their categories into memory from the saved file.
     */
    public void reloadSectionsAndCategories(Context context) {
        loadSectionsAndCategories(getJsonString());
    }



    /**
     * Loads the sections and categories of the selected region from a JSON string into memory.
     */

    public void loadSectionsAndCategories(String content) {

        // Empty or one-character content leaves the current sections and the loaded flag
        // unchanged.
        if (content.length() <= 1) {
            return;
        }

        int regionIndex = selectedNewsRegion();

        try {
            // A negative stored region falls back to the first region. An index past the end loads
            // no sections.
            if (regionIndex < 0)
                regionIndex = 0;


            // The old list is replaced before parsing, so a parse error leaves a partial list.
            sections = new ArrayList<Section>();

            JSONArray jCircles = new JSONObject(content).getJSONArray("circles");

            int totalRegions = jCircles.length();

            for (int regionCounter = 0; regionCounter < totalRegions; regionCounter++) {

                if (regionCounter != regionIndex)
                    continue;

                JSONObject jCircle = jCircles.getJSONObject(regionCounter);
                JSONArray jSectionsArray = jCircle.getJSONArray("sections");
                int totalSections = jSectionsArray.length();

                for (int sectionCounter = 0; sectionCounter < totalSections; sectionCounter++) {

                    JSONObject jSection = jSectionsArray.getJSONObject(sectionCounter);

                    Section section = new Section();
                    section.secName = jSection.getString("name");
                    section.secNameNative = jSection.getString("name_native");

                    JSONArray jCategories = jSection.getJSONArray("categories");

                    int totalCategories = jCategories.length();

                    ArrayList<Category> categories = new ArrayList<>();
                    for (int i = 0; i < totalCategories; i++) {
                        JSONObject jCategory = jCategories.getJSONObject(i);

                        Category category = new Category();

                        category.catLabel = jCategory.getString("label");
                        category.catName = jCategory.getString("name");
                        category.catId = jCategory.getInt("id");
                        category.catFlag = jCategory.getInt("catflag");
                        category.catFeed = jCategory.getString("feedurl");


                        categories.add(category);

                        // Applied after the category is added, but it changes the same object, so
                        // the list sees the converted label.
                        if (useGlyphEncoding) {
                            category.catLabel = MNTamilUtils.convertFromUnicodeToGlyphEncoding(
                                    category.catLabel);
                        }
                    }

                    section.categories = categories;

                    sections.add(section);
                }
            }
            // We finished initializing the seccats.

        } catch (JSONException e) {
            // Discard the bad data.
            saveSectionsAndCategories("");
            Log.e(TAG, e.getMessage() + e.getStackTrace().toString());

        } finally {

            // Set even after a failure, so a true value means a load was tried, not that it
            // succeeded.
            seccatsLoaded = true;
        }
    }


    public boolean needsRefresh() {
        // Reports true until the flag has been explicitly set to false.
        return sp.getBoolean(KEY_MN_REFRESH, true);
    }

    public void setNeedsRefresh(boolean flag) {
        spEditor.putBoolean(KEY_MN_REFRESH, flag);
        spEditor.commit();
    }
}
