package com.talvatix.mnewsapp.push;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;
import com.talvatix.mnewsapp.R;
import com.talvatix.mnewsapp.utils.MNSettings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

/**
 *
 * This is an update for Firebase-based pushes.  It collects OS Versions, Devices info, and Density details
 * from the device and sends to the server.
 *
 * It stores the user ID when the server responds with the newly provisioned user id.
 *
 */

public class MNFirebaseUtilities extends MNSettings {
    /**
     * Sender ID, read from the app_id string resource.
     */

    public String SENDER_ID;

    /**
     * Tag used on log messages.
     */
    protected static final String TAG = MNFirebaseUtilities.class.getSimpleName();

    /**
     * Preference key declared here but never read or written in this class.
     */
    private static final String REG_TIME_LAPSE_KEY = "com.mnapps.regtimelapse";

    // One day, in seconds.
    private static final int REG_CHECK_INTERVAL = 1 * 24 * 60 * 60;


    //GooglePlay
    public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9009;




    protected Context mContext;
    protected String regId;

    /**
     * Reads the app_id string resource into SENDER_ID, which is both sent as appId and used to
     * choose whether an older user id is taken over.
     */
    public MNFirebaseUtilities(Context context) {
        super(context);
        mContext = context;
        SENDER_ID = context.getResources().getString(R.string.app_id);
    }

    /**
     * Does nothing when both a registration id and a user id are stored. Otherwise it deletes the
     * Firebase instance id on a background thread, clears the stored id and asks for a new token.
     */
    public void registerForNotificationsIfRequired() {
        String someRegistrationId = getRegistrationId();
        String someUserId = getUserId();


        if (someRegistrationId.length() > 0 && someUserId.length() > 0) {

            Log.d(TAG, "User ID and Reg ID are in place.  All good!");
        } else {

            // deleteInstanceId does blocking network work, so it runs on its own thread. Nothing
            // waits for it, so the getToken call below may run before the delete finishes.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        FirebaseInstanceId.getInstance().deleteInstanceId();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }).start();

            // Clearing the stored id means registerInBackground will see any later token as new
            // and send it to the backend.
            storeRegistrationId("");

            Log.d(TAG, "Getting new token");
            FirebaseInstanceId.getInstance().getToken();
        }
    }


    /**
     * Returns "" when no id is stored, or when the app build has changed since the id was saved.
     * Callers compare against "" and never get null.
     */
    public String getRegistrationId() {

        String registrationId = sp.getString("registration_id", "");
        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        if (appBuildChanged()) {
            Log.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }

    private boolean appBuildChanged() {
        // MIN_VALUE is a default no real versionCode will equal, so a missing build number always
        // counts as a change.
        int registeredVersion = sp.getInt("appVersion", Integer.MIN_VALUE);
        int currentVersion = getAppVersion();
        return registeredVersion != currentVersion;
    }


    /**
     * Returns the installed versionCode, which storeRegistrationId saves next to the id and
     * appBuildChanged compares against.
     */
    private int getAppVersion() {
        try {
            PackageInfo packageInfo = mContext
                    .getPackageManager()
                    .getPackageInfo(mContext.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }


    /**
     * Sends the token to the backend and stores it, unless it equals the stored id and the build
     * is unchanged. The network call runs on the AsyncTask worker thread.
     */
    public void registerInBackground(final String regToken) {
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {

                // Writes the shared regId field, which sendRegistrationIdToBackend reads as the
                // value to post.
                regId = regToken;

                boolean appBuildChanged = appBuildChanged();

                if (regId.equals(getRegistrationId()) && !appBuildChanged) {
                    Log.i(TAG, "Same .... no need to send to backend again");

                } else {

                    // The id is stored after the send even when every retry fails, so a failed
                    // send for the same token and build is not repeated on the next call.
                    sendRegistrationIdToBackend();

                    // Store the registration ID
                    storeRegistrationId(regId);
                }

                return "";
            }

            @Override
            protected void onPostExecute(String msg) {

                Log.i(TAG, msg + "\n");
            }
        }.execute(null, null, null);
    }


    /**
     * Saves the id together with the current versionCode, so getRegistrationId can reject it after
     * an app update. commit() writes synchronously.
     */
    private void storeRegistrationId(String regId) {
        int appVersion = getAppVersion();
        Log.i(TAG, "Saving regId on app version " + appVersion);

        spEditor.putString("registration_id", regId);
        spEditor.putInt("appVersion", appVersion);
        spEditor.commit();
    }


    /**
     * Writes through a new MNSettings on the given context because it is called from the static
     * post method.
     */
    private static void storeUserId(Context context, String userId) {
        MNSettings mnSettings = new MNSettings(context);
        mnSettings.setUserId(userId);
    }

    /**
     * Sends the registration ID together with app and device details to the server over HTTP.
     */
    private void sendRegistrationIdToBackend() {

        // Initial delay for the first retry, in milliseconds
        final int INITIAL_DELAY_MILLIS = 2000;

        // Maximum number of attempts
        final int MAX_RETRY_ATTEMPTS = 5;


        // Adds 0 to 999 ms of random jitter to the first retry delay.
        Random random = new Random();

        String serverUrl = mContext.getString(R.string.push_register_url);


        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("regId", regId);
        paramsMap.put("appId", SENDER_ID);

        PackageManager pm = mContext.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(mContext.getPackageName(), 0);
            // If the lookup throws, appBuild is never set and appVersion carries a placeholder
            // instead.
            paramsMap.put("appVersion", packageInfo.versionName);
            paramsMap.put("appBuild", "" + packageInfo.versionCode);

        } catch (Exception e) {
            Log.i(TAG, "Package Name not found!");
            paramsMap.put("appVersion", "NOT FOUND!!!");
        }


        paramsMap.put("devId", "");
        paramsMap.put("osType", "Android");
        paramsMap.put("osVer", android.os.Build.VERSION.RELEASE);
        paramsMap.put("buildManufacturer", android.os.Build.MANUFACTURER);
        paramsMap.put("buildProduct", android.os.Build.PRODUCT);
        paramsMap.put("buildModel", android.os.Build.MODEL);
        paramsMap.put("devLocale", java.util.Locale.getDefault().getLanguage());
        paramsMap.put("devicename", "Android");


        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);

        paramsMap.put("density", "" + metrics.density);
        paramsMap.put("scaledDensity", "" + metrics.scaledDensity);
        paramsMap.put("densityDpi", "" + metrics.densityDpi);
        paramsMap.put("heightPixels", "" + metrics.heightPixels);
        paramsMap.put("widthPixels", "" + metrics.widthPixels);


        //For these sender ids, take over the userId from the old system if it exists
        if (SENDER_ID.equals("220378200429") ||
            SENDER_ID.equals("812525758546")) {
            // For these two sender ids, a stored user id of "0" is replaced by one saved under the
            // older settings key when that key holds something other than "0".
            String storedUserId = getUserId();
            if (storedUserId.equals("0")) {

                //Check if old user id exits, if so set it
                String oldUserID = getOldUserId("com.bdn.settings.userid");
                Log.d(TAG, "old user id is: " + oldUserID);
                if (!oldUserID.equals("0")) {
                    Log.d(TAG, "Setting user id from old user id: " + oldUserID);
                    setUserId(oldUserID);
                }
            }
        }

        // Read after the takeover above, so the posted userId includes any id taken over from the
        // old key.
        paramsMap.put("userId", getUserId());

        paramsMap.put("usesFcm", mContext.getString(R.string.uses_fcm));



        // The server might be down, so retry a couple of times with exponential backoff.
        long backoff = INITIAL_DELAY_MILLIS + random.nextInt(1000);
        // Up to 5 attempts with doubling waits. With a 2000 ms base plus jitter j, the waits are
        // about 2000+j, 4000+2j, 8000+4j and 16000+8j ms. Once the last attempt fails, the method
        // returns without reporting the failure.
        for (int i = 1; i <= MAX_RETRY_ATTEMPTS; i++) {
            try {

                post(mContext, serverUrl, paramsMap);

                return;
            } catch (IOException e) {
                // Retry on any error.
                if (i == MAX_RETRY_ATTEMPTS) {
                    break;
                }
                try {
                    Thread.sleep(backoff);
                } catch (InterruptedException e1) {
                    // Abort remaining retries.
                    Thread.currentThread().interrupt();
                    // Restores the interrupt flag so the caller can still see it, then stops
                    // retrying.
                    return;
                }
                // increase backoff exponentially
                backoff *= 2;
            }
        }

    }


    /**
     * POSTs the params as form-encoded fields and stores the user id parsed from any response line
     * containing REGOK or DEV. Throws IOException when the status is not 200. A malformed endpoint
     * throws IllegalArgumentException instead.
     */
    public static void post(Context context, String endpoint, Map<String, String> params) throws IOException {
        URL url;
        try {
            url = new URL(endpoint);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("invalid url: " + endpoint);
        }

        StringBuilder bodyBuilder = new StringBuilder();
        Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();

        // constructs the POST body using the parameters
        while (iterator.hasNext()) {
            Map.Entry<String, String> param = iterator.next();
            // Only the values are URL-encoded, so keys must already be safe for a form body.
            bodyBuilder.append(param.getKey()).append('=')
                    .append(URLEncoder.encode(param.getValue(), "UTF-8"));
            if (iterator.hasNext()) {
                bodyBuilder.append('&');
            }
        }

        String body = bodyBuilder.toString();

        // getBytes() uses the platform default charset, while the header declares UTF-8. The fixed
        // length below is taken from these same bytes, so it matches what is written.
        byte[] bytes = body.getBytes();

        HttpURLConnection conn = null;
        try {

            conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setFixedLengthStreamingMode(bytes.length);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            // post the request
            OutputStream out = conn.getOutputStream();
            out.write(bytes);

            // handle the response
            int status = conn.getResponseCode();
            String respMessage = conn.getResponseMessage();

            Log.i(TAG, "Received response from server: " + respMessage);
            // The body is read only when the status is 200, whatever the reason phrase. Any other
            // status throws after the streams are closed.
            if (status == HttpURLConnection.HTTP_OK) {
                BufferedReader input = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                // log each line of the response
                String inputLine = "";
                while ((inputLine = input.readLine()) != null) {
                    Log.i(TAG, "Received text from server: " + inputLine);


                    // For a line like "REGOK:x-123", the id is the part after the first colon and
                    // then after the first dash, trimmed: "123". If either character is missing,
                    // indexOf gives -1 and the +1 keeps the whole string.
                    if (inputLine.contains("REGOK") || inputLine.contains("DEV")) {

                        // Get just the user id from the response, and store it for use with future requests like this

                        // Read until first colon... this will be followed by user id.
                        // jump to first character after the colon.
                        String remainder = inputLine.substring(inputLine.indexOf(':') + 1);

                        // Read until first dash... this will be followed by user id.
                        // jump to first character after the dash.

                        remainder = remainder.substring(remainder.indexOf('-') + 1);

                        // Saving this will help us send it over to the server in future API calls.
                        String user_id_string = remainder.trim();

                        Log.i(TAG, "   User Id is: '" + user_id_string + "'");

                        storeUserId(context, user_id_string);
                    }
                }

                input.close();
            }

            out.close();

            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("Post failed with error code " + status);
            }
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }


    /**
     * Returns true only when Play Services are available. For a user-resolvable error it also
     * shows Google's resolution dialog with request code 9009.
     */
    public static boolean checkPlayServices(AppCompatActivity activity) {
        int resultCode = GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(activity);

        if (resultCode != ConnectionResult.SUCCESS) {
            if (GoogleApiAvailability.getInstance().isUserResolvableError(resultCode)) {

                GoogleApiAvailability.getInstance().getErrorDialog(activity, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Log.d(TAG, "What should i do here?");
                    }
                })
                        .show();
            } else {
                Log.i(TAG,
                        "isGooglePlayServicesAvailable() returned false. This device is not supported for push.");
            }
            return false;
        }
        return true;
    }
}
