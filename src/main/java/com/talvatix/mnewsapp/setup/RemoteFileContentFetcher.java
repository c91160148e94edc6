/*
 * Each call to fetch starts a new background task for the stored URL. The task reads the body only
 * on HTTP 200, decodes it as UTF-8, and on success passes the text to contentReceived.
 */
package com.talvatix.mnewsapp.setup;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the text of a remote file off the main thread and hands it to the recipient on the main
 * thread. A failed fetch is only logged: the recipient hears nothing.
 */
public class RemoteFileContentFetcher {

    private static final String TAG = RemoteFileContentFetcher.class.getSimpleName();

    private String mUrl;
    private RemoteFileContentReceipient mRecipient;

    public RemoteFileContentFetcher(String url, RemoteFileContentReceipient recipient) {
        mUrl = url;
        mRecipient = recipient;
    }

    public void fetch() {
        new FetchTask().execute(mUrl);
    }

    private class FetchTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(params[0]).openConnection();
                // Any status but 200, such as 204 or 404, returns null without reading the body.
                int status = connection.getResponseCode();
                if (status != HttpURLConnection.HTTP_OK) {
                    Log.e(TAG, "Fetching " + params[0] + " failed with status " + status);
                    return null;
                }
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), "UTF-8"));
                StringBuilder content = new StringBuilder();
                // readLine drops line endings, so newlines are put back only between lines. A body
                // of a and b on two lines, ending in a newline, comes out as a, newline, b with no
                // trailing newline; an empty body gives an empty string.
                String line = reader.readLine();
                while (line != null) {
                    content.append(line);
                    line = reader.readLine();
                    if (line != null) {
                        content.append('\n');
                    }
                }
                reader.close();
                return content.toString();
            } catch (Exception e) {
                Log.e(TAG, "Fetching " + params[0] + " failed", e);
                return null;
            } finally {
                // Runs on success and failure alike, so the connection is released in every case.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        @Override
        protected void onPostExecute(String content) {
            // Runs on the main thread; only null means failure, so an empty file still reaches the
            // recipient as an empty string.
            if (content != null) {
                mRecipient.contentReceived(content);
            }
        }
    }
}
