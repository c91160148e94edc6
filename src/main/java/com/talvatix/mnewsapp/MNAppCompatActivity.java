package com.talvatix.mnewsapp;

import android.content.IntentFilter;
import android.support.v7.app.AppCompatActivity;

import com.talvatix.mnewsapp.push.MNFirebaseMessagingService;
import com.talvatix.mnewsapp.push.MNPushedStoryReceiver;
import com.talvatix.mnewsapp.push.MNPushedStoryReceiverActivity;

/**
 * Base activity of the library. While a screen that can open a pushed story is in front, it
 * listens for pushed stories, so the push services show the in-app dialog instead of a
 * notification.
 */
public class MNAppCompatActivity extends AppCompatActivity {

    private MNPushedStoryReceiver mPushedStoryReceiver;

    @Override
    protected void onResume() {
        super.onResume();
        // Only screens that can show a pushed story listen. Other screens leave the receiver null.
        if (this instanceof MNPushedStoryReceiverActivity) {
            mPushedStoryReceiver = new MNPushedStoryReceiver((MNPushedStoryReceiverActivity) this);
            registerReceiver(mPushedStoryReceiver,
                    new IntentFilter(MNFirebaseMessagingService.PUSH_MESSAGE_RECEIVED_ACTION));
        }
    }

    @Override
    protected void onPause() {
        // The field is null when this screen does not listen. It is cleared after unregistering
        // because a second unregisterReceiver would throw.
        if (mPushedStoryReceiver != null) {
            unregisterReceiver(mPushedStoryReceiver);
            mPushedStoryReceiver = null;
        }
        super.onPause();
    }
}
