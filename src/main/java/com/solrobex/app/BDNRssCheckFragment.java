/*
 * Admin debugging screen that lists the categories of the English section by label; tapping a row
 * opens BDNRssDataViewActivity with that category's feed URL. It builds two parallel arrays from
 * the shared SectionsAndCategories holder, labels for the list and feeds for clicks. Because both
 * come from the same category list in the same order, one row position indexes both arrays.
 */
package com.solrobex.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.solrobex.app.data.BDNStoriesDbHelper;
import com.talvatix.mnewsapp.setup.SectionsAndCategories;

import java.util.ArrayList;

/*
    This is for debugging purposes - lists the feeds under the About screen;
    tapping one shows the raw feed data.
 */
public class BDNRssCheckFragment extends Fragment {

    private static final String TAG = BDNRssCheckFragment.class.getSimpleName();
    private static final int ITEM_TYPE_LABEL = 0;
    private static final int ITEM_TYPE_FEED = 1;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fmt_fragment_rss_check, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getActivity().setTitle("Check Rss Feeds");
        ListView list = (ListView) getActivity().findViewById(R.id.rss_list);

        // Two passes over the same categories, so row i of the list maps to catFeeds[i].
        final String[] catLabels = getCategoryItems(ITEM_TYPE_LABEL);
        final String[] catFeeds = getCategoryItems(ITEM_TYPE_FEED);

        ArrayAdapter<String> aa = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, android.R.id.text1, catLabels);

        list.setAdapter(aa);
        final Context context = getActivity();
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent startIntent = new Intent(context, BDNRssDataViewActivity.class);
                startIntent.putExtra(BDNRssDataViewActivity.ARG_RSS_URL, catFeeds[position]);
                startActivity(startIntent);
            }
        });
    }

    private String[] getCategoryItems(int itemType) {
        // When the holder has no data, both arrays hold this same single message entry, so the
        // list shows one row.
        String[] items = { "Can't Load Data" };
        SectionsAndCategories sc = SectionsAndCategories.getInstance();
        if(sc.hasSectionsAndCategories()) {
            ArrayList<SectionsAndCategories.Category> clist =
                    sc.getCategoriesInSection(BDNStoriesDbHelper.SECTION_ID_ENGLISH);
            items = new String[clist.size()];
            for(int i=0; i<clist.size(); i++) {
                // Any itemType other than ITEM_TYPE_LABEL yields feed URLs.
                if(itemType == ITEM_TYPE_LABEL) {
                    items[i] = clist.get(i).catLabel;
                } else {
                    items[i] = clist.get(i).catFeed;
                }
            }
        }
        return items;
    }
}
