/*
 * Checks that the main screen, started against a freshly started test backend, builds its category
 * tabs from the served configuration: three English tabs in a fixed order. setUp starts the
 * backend before the app so the app's startup requests reach it, and tearDown stops it after each
 * test.
 */
package com.solrobex.app;

import android.support.design.widget.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import backend.NewsBackend;
import host.AndroidHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private NewsBackend mBackend;

    @Before
    public void setUp() throws Exception {
        mBackend = NewsBackend.start();
        AndroidHost.startApp();
    }

    @After
    public void tearDown() {
        mBackend.stop();
    }

    @Test
    public void launcherOpensWithTheConfigsEnglishTabs() throws Exception {
        BDNMainActivity activity = Robolectric.buildActivity(BDNMainActivity.class).setup().get();
        final TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        // Tabs are filled asynchronously, so the test waits until at least one exists before
        // counting; waitFor must return true, or the tabs never arrived.
        assertTrue(AndroidHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return tabs.getTabCount() > 0;
            }
        }));
        assertEquals(3, tabs.getTabCount());
        assertEquals("Home", tabs.getTabAt(0).getText());
        assertEquals("Politics", tabs.getTabAt(1).getText());
        assertEquals("Sports", tabs.getTabAt(2).getText());
    }
}
