/*
 * Callback a receiver uses to open a pushed story by its id.
 */
package com.talvatix.mnewsapp.push;

public interface MNPushedStoryReceiverActivity {

    public void showPushedStory(String sid);

}
