/*
 * Decides whether the sections-and-categories configuration must be fetched from a remote URL. It
 * shows a blocking progress dialog only when no usable local copy exists, and hands itself to
 * RemoteFileContentFetcher as the receiver of the downloaded text. doSetup reads refresh timing
 * and the last stored URL from MNSettings. contentReceived saves the text through the
 * SectionsAndCategories singleton, loads it only when nothing matching was loaded before, then
 * records the URL. The skip path and the download path both end in notifyComplete, which
 * broadcasts MSG_SECCATS_UPDATED locally.
 */
package com.talvatix.mnewsapp.setup;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.talvatix.mnewsapp.R;
import com.talvatix.mnewsapp.utils.MNSettings;

public class SetupSectionsAndCategories implements RemoteFileContentReceipient{

    private static final String KEY_TO_CHECK_REFRESH = "SetupSectionsAndCategories";
    /**
     * Given in seconds because MNSettings compares it against Unix time in seconds, so this is
     * 21600.
     */
    private static final int TIME_BETWEEN_REFRESH = 6 * 60 * 60; // 6 hours
    private static final String TAG = "SetupSections";
    private Context mContext;
    public static final String MSG_SECCATS_UPDATED = "seccat_updated";
    private ProgressDialog dialog;
    /**
     * Kept by doSetup so that contentReceived compares and stores the same URL that was fetched.
     */
    private String configUrl;

    public SetupSectionsAndCategories(Context context){
        mContext  = context;
    }

    public void doSetup(String configUrl){

        MNSettings mnSettings = new MNSettings(mContext);
        this.configUrl = configUrl;

        SectionsAndCategories sectionsAndCategories = SectionsAndCategories.getInstance(mContext);
        // Runs before the data checks with resetTime true, so once the window has passed the
        // stored timestamp restarts, even when the download happens because data is missing.
        boolean timeToReload = mnSettings.timeOkForActionWithKey(KEY_TO_CHECK_REFRESH, TIME_BETWEEN_REFRESH, true);
        boolean hasAnyData = sectionsAndCategories.hasSectionsAndCategories();
        // Determine if there is a change in file location
        if (!sectionsAndCategories.hasSectionsAndCategoriesData()){
            hasAnyData = false;
        }
        // The stored URL defaults to "none", so a first run or any new configUrl counts as having
        // no data and takes the dialog path.
        if (!mnSettings.getLastSecCatsFile().equals(configUrl)){
            hasAnyData = false;
        }

        Log.d(TAG, "SetupSectionsAndCategories has data: " + hasAnyData);

        RemoteFileContentFetcher fetcher = new RemoteFileContentFetcher(configUrl, this);

        // With current data a refresh downloads quietly or is skipped outright; only missing or
        // mismatched data blocks the user with a dialog.
        if (hasAnyData){
            if (timeToReload){
                Log.d(TAG, "==> Time to update sections and categories!");
                fetcher.fetch();
            }else{
                Log.d(TAG, "==> It's not time to setup sections and categories yet!");
                notifyComplete();
            }
        }else{
            // No existing data. Connect to file on remote storage.
            dialog = ProgressDialog.show(mContext, mContext.getString(R.string.ui_do_seccat_title),
                    mContext.getString(R.string.ui_do_seccat_message), true);

            // The indeterminate dialog shown just above stays up until contentReceived dismisses
            // it; the quiet refresh path never sets dialog.
            fetcher.fetch();
        }
    }

    @Override
    public void contentReceived(String response) {

        if (dialog != null){
            // Dismiss failures are swallowed so that saving and the completion broadcast still
            // run.
            try{
                dialog.dismiss();
            }catch (Exception e){
            }
        }
        // Save it.
        SectionsAndCategories sectionsAndCategories = SectionsAndCategories.getInstance(mContext);

        // Read before saving: loading into memory happens only on first install or for a new
        // config URL, and a refresh saves without reloading the content in use now.
        boolean hasAnyData = sectionsAndCategories.hasSectionsAndCategoriesData()
                && new MNSettings(mContext).getLastSecCatsFile().equals(configUrl);
        sectionsAndCategories.saveSectionsAndCategories(response);

        if (!hasAnyData){
            // Load it for the first time, or in place of the old URL's content.
            sectionsAndCategories.loadSectionsAndCategories(response);
        }

        MNSettings mnSettings = new MNSettings(mContext);
        // Stored only after the comparison above, otherwise that check would always see the
        // current URL as already loaded.
        mnSettings.setLastSecCatsFile(configUrl);

        notifyComplete();
    }

    /**
     * Listeners registered with LocalBroadcastManager for this action hear about both an
     * up-to-date cache and a finished download; the extra carries the same string as the action.
     */
    private void notifyComplete(){
        Log.d(TAG, "Posting notify complete");
        Intent intent = new Intent(MSG_SECCATS_UPDATED);
        intent.putExtra("message", MSG_SECCATS_UPDATED);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }
}
