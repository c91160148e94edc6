/*
 * Launches StoryDetailActivity under Robolectric with a name extra and checks two things: the
 * collapsing toolbar shows that name as its title, and the backdrop image ends up with a drawable.
 * The backdrop is polled through AndroidHost.waitFor, which keeps running started services and the
 * main looper for up to ten seconds, because the image may be set after setup returns.
 */
package com.talvatix.mnewsapp;

import android.content.Intent;
import android.support.design.widget.CollapsingToolbarLayout;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import host.AndroidHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StoryDetailActivityTest {

    @Test
    public void showsTheNameInTheCollapsingToolbarOverAPlaceholderBackdrop() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StoryDetailActivity.class)
                .putExtra(StoryDetailActivity.EXTRA_NAME, "Gouda");
        // setup() drives the activity through create, start and resume, so its views exist before
        // findViewById.
        StoryDetailActivity activity = Robolectric.buildActivity(StoryDetailActivity.class, intent).setup().get();
        assertEquals("Gouda", ((CollapsingToolbarLayout) activity.findViewById(R.id.collapsing_toolbar)).getTitle());
        final ImageView backdrop = (ImageView) activity.findViewById(R.id.backdrop);
        assertTrue(AndroidHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return backdrop.getDrawable() != null;
            }
        }));
    }
}
