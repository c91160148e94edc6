/*
 * Shows a detail screen locked to portrait. onCreate reads the EXTRA_NAME and BKDROP_URL extras,
 * makes the layout's toolbar the action bar with an up arrow, titles the collapsing toolbar with
 * the name, and then calls loadBackdrop. loadBackdrop uses Glide to put a centre-cropped drawable
 * from Cheeses.getRandomCheeseDrawable into the backdrop view, so the picture can differ each time
 * the activity is created.
 */
package com.talvatix.mnewsapp;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

public class StoryDetailActivity extends MNAppCompatActivity {

    public static final String EXTRA_NAME = "cheese_name";
    public static final String BKDROP_URL = "image_url";

    /**
     * Holds the BKDROP_URL extra from the starting intent, or null if the intent has no such
     * extra.
     */
    protected String imageUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_detail);

        final Intent intent = getIntent();
        final String cheeseName = intent.getStringExtra(EXTRA_NAME);
        imageUrl = intent.getStringExtra(BKDROP_URL);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // getSupportActionBar returns non-null here only because setSupportActionBar ran on the
        // line above.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        CollapsingToolbarLayout collapsingToolbar =
                (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        collapsingToolbar.setTitle(cheeseName);
        loadBackdrop();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_actions, menu);
        return true;
    }

    protected void loadBackdrop() {
        final ImageView imageView = (ImageView) findViewById(R.id.backdrop);

        Glide.with(this).load(Cheeses.getRandomCheeseDrawable()).centerCrop().into(imageView);
    }

}
