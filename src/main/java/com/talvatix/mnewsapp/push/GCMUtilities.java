/*
 * Manages this device's push registration on top of the MNSettings store. registerInBackground
 * asks GCM for an id off the calling thread and compares it with getRegistrationId. When they
 * differ or the build changed, it posts device details to the server and then saves the id with
 * the current version code. The server's reply can carry a user id, which post stores and which
 * getRegistrationId requires, so the cached id can only be reused after a successful post.
 */
package com.talvatix.mnewsapp.push;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GoogleCloudMessaging;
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
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class GCMUtilities extends MNSettings {

    /**
     * 86400 seconds is 24 × 60 × 60, so the registration is re-sent once per day.
     */
    private static final int REG_CHECK_INTERVAL = 86400; // in seconds
    private static final String REG_TIME_LAPSE_KEY = "com.mnapps.regtimelapse";
    public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9009;
    private static final String TAG = GCMUtilities.class.getSimpleName();
    private static final String PROPERTY_APP_VERSION = "appVersion";
    GoogleCloudMessaging gcm;
    Context mContext;
    String regId;
    public static final String PROPERTY_REG_ID = "registration_id";
    /**
     * Read from the app_id string resource; it is used both as the sender for gcm.register and as
     * the appId sent to the server.
     */
    public String SENDER_ID;

    public GCMUtilities(Context c) {
        super(c);
        mContext = c;
        SENDER_ID = c.getResources().getString(R.string.app_id);
    }

    /**
     * Returns "" instead of the stored id whenever a resend is due: no stored id, an empty user id
     * or a user id of "0", a different app version code, or a day passed according to
     * timeOkForActionWithKey. Because registerInBackground compares against this value, any of
     * these forces a post.
     */
    public String getRegistrationId() {
        String registrationId = sp.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            return "";
        }
        if (getUserId().isEmpty() || getUserId().equals("0")) {
            Log.i(TAG, "User ID is empty");
            return "";
        }
        // A missing entry reads as Integer.MIN_VALUE, which a positive versionCode never equals,
        // so a first run counts as a version change.
        int registeredVersion = sp.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        if (registeredVersion != getAppVersion()) {
            Log.i(TAG, "App version changed.");
            return "";
        }
        if (timeOkForActionWithKey(REG_TIME_LAPSE_KEY, REG_CHECK_INTERVAL, true)) {
            Log.d(TAG, "Push registration done more than a day ago ... renewing");
            return "";
        }
        return registrationId;
    }

    private boolean appBuildChanged() {
        int registeredVersion = sp.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        return (registeredVersion != getAppVersion());
    }

    /**
     * Uses the versionCode of this app's own package; a failed lookup becomes an unchecked
     * exception rather than a fallback value.
     */
    private int getAppVersion() {
        try {
            PackageInfo packageInfo = mContext.getPackageManager()
                    .getPackageInfo(mContext.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    public void registerInBackground(GoogleCloudMessaging _gcm) {
        gcm = _gcm;
        // The network work runs off the calling thread; an empty result string means success and
        // is only logged.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(mContext);
                    }
                    regId = gcm.register(SENDER_ID);
                    boolean shouldUpdate = appBuildChanged();
                    if (regId.equals(getRegistrationId()) && !shouldUpdate) {
                        Log.i(TAG, "Same .... no need to send to backend again");
                    } else {
                        // sendRegistrationIdToBackend returns normally even when every attempt
                        // fails, so the id is saved either way; only an IOException from register
                        // skips both steps.
                        sendRegistrationIdToBackend();
                        storeRegistrationId(regId);
                    }

                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();

                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                Log.i(TAG, msg + "\n");

            }
        }.execute(null, null, null);
    }

    /**
     * Saves the id and the version code together in one commit; this is the pair getRegistrationId
     * checks on the next call.
     */
    private void storeRegistrationId(String _regId) {
        int appVersion = getAppVersion();
        Log.i(TAG, "Saving regId on app version " + appVersion);
        spEditor.putString(PROPERTY_REG_ID, _regId);
        spEditor.putInt(PROPERTY_APP_VERSION, appVersion);
        spEditor.commit();
    }

    /**
     * post is static and has only a Context, so it writes the user id through a new MNSettings
     * instance.
     */
    private static void storeUserId(Context c, String _userId) {
        MNSettings tmpSettings = new MNSettings(c);
        tmpSettings.setUserId(_userId);
    }

    /**
     * Sends the registration ID to the backend server
     */
    private void sendRegistrationIdToBackend() {
        Random random = new Random();
        String serverUrl = mContext.getString(R.string.push_register_url);

        Map<String, String> params = new HashMap<>();
        params.put("regId", regId);
        params.put("appId", SENDER_ID);
        PackageManager m = mContext.getPackageManager();

        try {
            PackageInfo p = m.getPackageInfo(mContext.getPackageName(), 0);
            params.put("appVersion", p.versionName);
            params.put("appBuild", "" + p.versionCode);
        } catch (Exception e) {
            // If the package lookup fails, appVersion carries a marker text and appBuild is left
            // out.
            Log.i(TAG, "Package Name not found!");
            params.put("appVersion", "NOT FOUND!!!");
        }

        params.put("devId", Settings.Secure.getString(mContext.getContentResolver(),
                Settings.Secure.ANDROID_ID));
        params.put("osType", "Android");
        params.put("osVer", Build.VERSION.RELEASE);
        params.put("buildManufacturer", Build.MANUFACTURER);
        params.put("buildProduct", Build.PRODUCT);
        params.put("buildModel", Build.MODEL);
        params.put("devLocale", Locale.getDefault().getLanguage());
        params.put("devicename", "Android");

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) (mContext.getSystemService(Context.WINDOW_SERVICE));
        windowManager.getDefaultDisplay().getMetrics(metrics);
        params.put("density", "" + metrics.density);
        params.put("scaledDensity", "" + metrics.scaledDensity);
        params.put("densityDpi", "" + metrics.densityDpi);
        params.put("heightPixels", "" + metrics.heightPixels);
        params.put("widthPixels", "" + metrics.widthPixels);
        params.put("userId", getUserId());


        // The server might be down, so the registration is retried a few
        // times with an increasing delay.
        long backoff = 2000 + random.nextInt(1000);
        // Five attempts, with sleeps only between them. The delay starts at 2000–2999 ms and
        // doubles each time; a start of 2500 gives waits of 2500, 5000, 10000 and 20000 ms, 37.5 s
        // in all before the last try.
        for (int i = 1; i <= 5; i++) {
            try {
                post(mContext, serverUrl, params);
                return;
            } catch (IOException e) {
                // Retries on any error
                if (i == 5) {
                    // There is no sleep after the fifth failure; the method then returns without
                    // reporting it.
                    break;
                }
            }
            try {
                Thread.sleep(backoff);
            } catch (InterruptedException e1) {
                // Restores the interrupt flag for the caller and stops retrying.
                Thread.currentThread().interrupt();
                break;

            }
            backoff *= 2;
        }
    }

    /**
     * Issue a POST request to the server.
     *
     * @param endpoint POST address.
     * @param params   request parameters.
     * @throws IOException propagated from POST.
     */
    public static void post(Context c, String endpoint, Map<String, String> params)
            throws IOException {
        URL url;
        try {
            url = new URL(endpoint);
        } catch (MalformedURLException e) {
            // Rethrown as an unchecked exception, so the retry loop, which catches only
            // IOException, does not retry a bad address.
            throw new IllegalArgumentException("invalid url: " + endpoint);
        }
        StringBuilder bodyBuilder = new StringBuilder();
        Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
        // constructs the POST body using the parameters
        while (iterator.hasNext()) {
            Map.Entry<String, String> param = iterator.next();
            // Keys are written as they are and values are URL-encoded, joined by '&'; HashMap
            // gives no fixed order, so the field order in the body can vary.
            bodyBuilder.append(param.getKey()).append('=')
                    .append(URLEncoder.encode(param.getValue(), "UTF-8"));
            if (iterator.hasNext()) {
                bodyBuilder.append('&');
            }
        }
        String body = bodyBuilder.toString();
        // getBytes uses the platform default charset, which is UTF-8 on Android and matches the
        // declared content type.
        byte[] bytes = body.getBytes();
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            // The declared length must equal the bytes written below, which is why the body is
            // fully built first.
            conn.setFixedLengthStreamingMode(bytes.length);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded;charset=UTF-8");
            // post the request
            OutputStream out = conn.getOutputStream();
            out.write(bytes);
            // handle the response
            int status = conn.getResponseCode();
            String serverMessage = conn.getResponseMessage();
            Log.i(TAG, "Received response from server: " + serverMessage);
            // The body is read only when the status is 200, whatever the reason phrase.
            if (status == HttpURLConnection.HTTP_OK) {
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(conn.getInputStream()));
                String lineStr = "";
                while ((lineStr = in.readLine()) != null) {
                    Log.i(TAG, "Received text from server: " + lineStr);
                    // A matching line such as "REGOK:abc-123" yields "123": the text after the
                    // first ':', then after the first '-'. If either character is missing, indexOf
                    // gives -1, so the whole remainder is kept.
                    if (lineStr.contains("REGOK") || lineStr.contains("DEV")) {
                        // The user id follows the ':' and then the '-' in the line
                        String devInfo = lineStr.substring(lineStr.indexOf(':') + 1);
                        String userId = devInfo.substring(devInfo.indexOf('-') + 1).trim();
                        Log.i(TAG, "   User Id is: '" + userId + "'");
                        // Each matching line overwrites the stored id, so the last one wins.
                        storeUserId(c, userId);
                    }
                }
                in.close();
            }
            out.close();
            // Any status other than 200, such as 201 or 500, becomes an IOException after the
            // output stream is closed, and the caller counts it as a failed attempt.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("Post failed with error code " + status);
            }
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }


    // Check if Google Play Services exists/working
    public static boolean checkPlayServices(AppCompatActivity ac ) {
        // Returns true only for SUCCESS. A user-fixable error shows the Play services dialog for
        // the activity, and both kinds of failure return false.
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(ac);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GoogleApiAvailability.getInstance().isUserResolvableError(resultCode)) {
                GoogleApiAvailability.getInstance().getErrorDialog(ac, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        Log.d(TAG, "What should i do here?");
                    }
                }).show();


            } else {
                Log.i(TAG, "isGooglePlayServicesAvailable() returned false. This device is not supported for push.");
            }
            return false;
        }
        return true;
    }
}
