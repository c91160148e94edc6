/*
 * Base class for fragments that show a list of stories. It declares search, swipe-refresh and
 * loader callbacks but leaves their methods to concrete subclasses, and supplies only a view
 * inflated from the story-list layout.
 */
package com.talvatix.mnewsapp;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talvatix.mnewsapp.utils.MNSettings;

public abstract class StoryListFragment extends Fragment implements SearchView.OnQueryTextListener,
        SwipeRefreshLayout.OnRefreshListener, LoaderManager.LoaderCallbacks {

    private static final String TAG = StoryListFragment.class.getSimpleName();
    protected MNSettings mSettings;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast requires the layout's root to be a RecyclerView. attachToRoot is false because
        // the fragment machinery adds the returned view to the container itself.
        RecyclerView recyclerView = (RecyclerView) inflater.inflate(R.layout.fragment_story_list, container, false);

        return recyclerView;

    }
}
