/*
 * Callback that takes fetched remote file content as one string.
 */
package com.talvatix.mnewsapp.setup;

public interface RemoteFileContentReceipient {
    void contentReceived(String content);
}
