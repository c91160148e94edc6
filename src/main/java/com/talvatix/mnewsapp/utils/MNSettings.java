/*
 * Wraps the app's default SharedPreferences with typed getters and setters for user options,
 * flags, counters, identifiers and timestamps. Keys come from two sources: fixed string constants
 * for internal state, and string resources read in the constructor for keys shared with preference
 * screens. Each setter writes through the one editor created in the constructor and commits at
 * once, so the value is on disk before the call returns. timeOkForActionWithKey and its two
 * helpers form a rate limit by storing a Unix time in seconds per key and comparing the elapsed
 * gap with a threshold.
 */
package com.talvatix.mnewsapp.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.util.Log;

import com.talvatix.mnewsapp.R;

import java.util.Date;

public class MNSettings {



    protected static final String  TAG = "MNSettings";
    /**
     * Version code of the installed package, read in the constructor; it stays 0 if the package
     * lookup throws.
     */
    public int appVersionCode;

    public static final String PROPERTY_REG_ID = "registration_id";
    public static final String PROPERTY_APP_VERSION = "appVersion";

    // All the private KEYs that is not preference based

    private static final String MN_USER_ID                  = "com.talvatix.mnewsapp.userid";
    private static final String MN_LASTPUSHEDSID            = "com.talvatix.mnewsapp.lastpushedsid";
    private static final String MN_NEWHIGHLIGHTSCOUNT       = "com.talvatix.mnewsapp.newmessagecount";
    private static final String MN_IN_NIGHTMODE             = "com.talvatix.mnewsapp.nightmode";
    private static final String MN_HAS_NIGHGT_MODE          = "com.talvatix.mnewsapp.hasnightmode";
    private static final String MN_SEND_PUSH                = "com.talvatix.mnewsapp.dopush";
    private static final String MN_ISADMINUSER              = "com.talvatix.mnewsapp.isadminuser";
    private static final String MN_SHOW_LOADING             = "com.talvatix.mnewsapp.showloading";
    private static final String MN_KEY_LASTVERSION_CODE     = "com.talvatix.mnewsapp.lastversioncode";
    private static final String MN_KEY_HASUPGRADE           = "com.talvatix.mnewsapp.hasupgrade";
    private static final String MN_KEY_HASOLDDATA           = "com.talvatix.mnewsapp.hasolddata";
    private static final String MN_KEY_LASTSECTION_id       = "com.talvatix.mnewsapp.last_section";
    private static final String MN_KEY_SUBSCRIBED           = "com.talvatix.mnewsapp.subscribed";
    private static final String MN_KEY_AUTORENEWING         = "com.talvatix.mnewsapp.autorenewing";
    private static final String MN_KEY_TEXTZOOM             = "com.talvatix.mnewsapp.textzoom";
    private static final String MN_KEY_SCRVIEWONLOAD        = "com.talvatix.mnewsapp.logscreenviewonload";
    private static final String MN_KEY_LASTSECCATSFILE      = "com.talvatix.mnewsapp.lastseccatsfile";
    private static final String MN_KEY_HIDE_ADS             = "com.talvatix.mnewsapp.hideads";
    private static final String MN_KEY_CONTENT_LANGUAGE     = "com.talvatix.mnewsapp.contentlanguage";
    private static final String MN_KEY_DIRECTMESSAGE        = "com.talvatix.mnewsapp.directmessage";
    private static final String MN_KEY_PHONENUMBER          = "com.talvatix.mnewsapp.phonenumber";
    private static final String MN_KEY_ONETIMEPASSWORD      = "com.talvatix.mnewsapp.onetimepassword";
    private static final String MN_KEY_GOOGLEPLAYURL        = "com.talvatix.mnewsapp.googleplayurl";
    private static final String MN_KEY_PERSONALITY          = "com.talvatix.mnewsapp.ispersonality";
    private static final String MN_KEY_REQUESTFLAG          = "com.talvatix.mnewsapp.requestflag";
    private static final String MN_KEY_SMSOTP               = "com.talvatix.mnewsapp.smsotp";
    private static final String MN_KEY_ASKFOR_NUMBER        = "com.talvatix.mnewsapp.askfornumber";
    public static final String MN_KEY_INTERSTITIAL          = "com.talvatix.mnewsapp.last_interstitial";

    /**
     * Resolved from string resources so they match the keys the preference screens write; list
     * preferences store their choices as strings, which is why the region getters parse them.
     */
    private String KEY_NEWS_REGION; // String because of lists
    private String KEY_PREFERRED_LOCALE;
    private String KEY_NOTIFICATION_SOUND;
    private String KEY_ROMANIZE_TAMIL;
    private String KEY_NOTIFICATION_REGION;
    private String KEY_NOTIFICATION_TIME;
    private String KEY_DELOLD_DAYS;

    /**
     * Values stored under MN_KEY_CONTENT_LANGUAGE; CONTENT_LANGUAGE_ALL is also the default when
     * nothing is saved.
     */
    public static int CONTENT_LANGUAGE_ALL = 0;
    public static int CONTENT_LANGUAGE_ENG = 1;
    public static int CONTENT_LANGUAGE_TAM = 2;
    public static int CONTENT_LANGUAGE_BM  = 3;

    protected SharedPreferences sp;
    /**
     * Shared by every setter; because each setter commits immediately, no edit is left pending
     * between calls.
     */
    protected SharedPreferences.Editor spEditor;

    public MNSettings(Context context){


        KEY_NEWS_REGION         = context.getString(R.string.pref_region_key);
        KEY_PREFERRED_LOCALE    = context.getString(R.string.pref_locale_key);
        KEY_NOTIFICATION_SOUND  = context.getString(R.string.pref_notification_sound_key);
        KEY_ROMANIZE_TAMIL      = context.getString(R.string.pref_romanize_key);
        KEY_NOTIFICATION_REGION = context.getString(R.string.pref_notification_region_key);
        KEY_NOTIFICATION_TIME   = context.getString(R.string.pref_notification_time_key);
        KEY_DELOLD_DAYS         = context.getString(R.string.pref_oldstories_key);

        sp = PreferenceManager.getDefaultSharedPreferences(context);
        spEditor = sp.edit();

        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersionCode = pInfo.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean playCustomNotificationSound(){
        // Defaults to true, so the custom sound plays until the user turns it off.
        return sp.getBoolean(KEY_NOTIFICATION_SOUND, true);
    }

    public void setPlayCustomNotificationSound(boolean toPlay){
        spEditor.putBoolean(KEY_NOTIFICATION_SOUND, toPlay).commit();
    }

    public boolean shouldRomanizeTamil(){
        return sp.getBoolean(KEY_ROMANIZE_TAMIL, false);// false =  don't
    }

    public int selectedNewsRegion(){
        // Stored as a string; the default "-1" yields -1 when no region was picked, and a stored
        // non-numeric string makes parseInt throw NumberFormatException.
        return Integer.parseInt(sp.getString(KEY_NEWS_REGION, "-1"));
    }
    /**
     * Written as a string so that lastRunVersionCode parses it the same way; if it was never
     * written, 0 is read back.
     */
    public void setLastRunVersionCode(int versionCode) {
        spEditor.putString(MN_KEY_LASTVERSION_CODE, ""+versionCode);
        spEditor.commit();
    }
    public int lastRunVersionCode(){
        return Integer.parseInt(sp.getString(MN_KEY_LASTVERSION_CODE, "0"));
    }

    public void setSelectedNewsRegion(int region){
        spEditor.putString(KEY_NEWS_REGION, ""+region);
        spEditor.commit();
    }

    public int selectedNotificationRegion(){
        // Same string-to-int parsing as the news region, but with 0 as the default.
        return Integer.parseInt(sp.getString(KEY_NOTIFICATION_REGION, "0"));
    }

    public int selectedNotificationTime(){
        return Integer.parseInt(sp.getString(KEY_NOTIFICATION_TIME, "0"));
    }

    public int lasSectionid(){
        // Section 1 is returned until a section id is saved.
        return sp.getInt(MN_KEY_LASTSECTION_id,1);
    }

    public void setLastSectionId(int secid){
        spEditor.putInt(MN_KEY_LASTSECTION_id,secid);
        spEditor.commit();
    }

    public boolean hasUpgrade(){
        return sp.getBoolean(MN_KEY_HASUPGRADE, false);
    }

    public void setHasUpgrade(boolean value){
        spEditor.putBoolean(MN_KEY_HASUPGRADE, value);
        spEditor.commit();
    }
    public boolean isOldDataPresent(){
        return sp.getBoolean(MN_KEY_HASOLDDATA, false);
    }

    public void setOldDataPresent(boolean value){
        spEditor.putBoolean(MN_KEY_HASOLDDATA, value);
        spEditor.commit();
    }
    public boolean isSubscribed(){
        return sp.getBoolean(MN_KEY_SUBSCRIBED, false);
    }

    public void setSubscribed(boolean value){
        spEditor.putBoolean(MN_KEY_SUBSCRIBED, value);
        spEditor.commit();
    }

    public boolean isAutorenewing(){
        return sp.getBoolean(MN_KEY_AUTORENEWING, false);
    }

    public void setAutorenewing(boolean value){
        spEditor.putBoolean(MN_KEY_AUTORENEWING, value);
        spEditor.commit();
    }

    public boolean sendPush(){
        return sp.getBoolean(MN_SEND_PUSH, true);
    }
    public void setSendPush(boolean value){
        spEditor.putBoolean(MN_SEND_PUSH, value);
        spEditor.commit();
    }

    public boolean isAdminUser(){
        return sp.getBoolean(MN_ISADMINUSER, false);
    }

    public void setAdminUser(boolean value){
        spEditor.putBoolean(MN_ISADMINUSER, value);
        spEditor.commit();
    }

    public boolean hasNightMode(){
        // Defaults to true, while inNightMode below defaults to false.
        return sp.getBoolean(MN_HAS_NIGHGT_MODE, true);
    }
    public void setHasNightMode(boolean value){
        spEditor.putBoolean(MN_HAS_NIGHGT_MODE, value);
        spEditor.commit();
    }



    public boolean inNightMode(){
        return sp.getBoolean(MN_IN_NIGHTMODE, false);
    }

    public void setNightmode(boolean value){
        spEditor.putBoolean(MN_IN_NIGHTMODE, value);
        spEditor.commit();
    }

    public int newMessageCount(){
        return sp.getInt(MN_NEWHIGHLIGHTSCOUNT, 0);
    }

    /**
     * Reads the current value, adds one and commits, so a count of 4 becomes 5;
     * clearNewHighlightsCount sets it back to 0.
     */
    public void addNewHighlightsCount(){
        int count = newMessageCount();
        count++;
        spEditor.putInt(MN_NEWHIGHLIGHTSCOUNT, count);
        spEditor.commit();
    }

    public void clearNewHighlightsCount(){
        spEditor.putInt(MN_NEWHIGHLIGHTSCOUNT, 0);
        spEditor.commit();
    }

    public String getlastPushedSid(){
        return sp.getString(MN_LASTPUSHEDSID,"");
    }

    public void setLastPushedSid(String sid){
        spEditor.putString(MN_LASTPUSHEDSID, sid).commit();
    }
    /**
     * Maps the stored list choice to days: "0" gives 10, "1" gives 30, "2" gives 60; the unset
     * default "" and any other string fall through to 30.
     */
    public int delStoriesOlderThanDays(){
        String mdays = sp.getString(KEY_DELOLD_DAYS, "");
        int delDays = 30;

        if (mdays.equals("0"))
            delDays = 10;
        else if (mdays.equals("1"))
            delDays = 30;
        else if (mdays.equals("2"))
            delDays = 60;

        return delDays;
    }


    public boolean showLoading(){
        return sp.getBoolean(MN_SHOW_LOADING, true);
    }
    public void setShowLoading(boolean value){
        spEditor.putBoolean(MN_SHOW_LOADING, value);
        spEditor.commit();
    }


    public String getUserId(){
        // "0" is returned until setUserId stores an id.
        return sp.getString(MN_USER_ID,"0");
    }

    public void setUserId(String ID){
        spEditor.putString(MN_USER_ID, ID).commit();
    }

    /**
     * Reads any key the caller supplies and returns "0" when it is absent, the same default as
     * getUserId.
     */
    public String getOldUserId(String key){
        return sp.getString(key,"0");
    }

    public int storyViewTextZoom(){
        // 100 is the zoom used until the user saves another value.
        return sp.getInt(MN_KEY_TEXTZOOM, 100);
    }

    public void setStoryViewTextZoom(int zoomValue){
        spEditor.putInt(MN_KEY_TEXTZOOM, zoomValue);
        spEditor.commit();
    }
    /**
     * True only when strictly more than secsBetweenAction seconds separate now from the time
     * stored under key; with resetTime it then stores now, starting the next wait. Example: stored
     * 1000, now 23000, threshold 21600 gives a gap of 22000, so true and 23000 is written. A key
     * never set reads as 0, so the gap equals the current Unix time and a threshold like 21600
     * passes on the first check.
     */
    public boolean timeOkForActionWithKey(String key, long secsBetweenAction, boolean resetTime){

        // first get the saved time lapse in seconds
        // check if it's greater than the secsBetweenAction
        long secsLapsed = secondsLapsedForKey(key);
        boolean timeOk = false;
        if (secsLapsed > secsBetweenAction){
            timeOk = true;
            if (resetTime)
                setSecondsLapsedForKey(key, 0); // reset
        }else{
            // The time is read again only for this log text; the decision above uses secsLapsed.
            String msg = "   Wait for " + (secsBetweenAction - secondsLapsedForKey(key)) + " more secs";
            Log.d(TAG, msg);
        }
        return timeOk;
    }

    /**
     * Stores now plus secsForAction, so the gap starts negative: with 3600 the key needs 3600
     * seconds plus the threshold before timeOkForActionWithKey passes. A value of 0 just marks
     * now.
     */
    public void resetTimeLapseForKey(String key, long secsForAction){
        setSecondsLapsedForKey(key, secsForAction);
    }

    private long secondsLapsedForKey(String key){
        long lapsedSeconds = 0;
        try {
            // getLong throws ClassCastException if the key holds a value of another type; the
            // catch then leaves the gap at 0, which never exceeds a positive threshold.
            long savedValue = sp.getLong(key, 0);
            Date currDate = new Date();
            // Milliseconds are divided by 1000 so that stored values and thresholds are both in
            // seconds.
            long nowTime = currDate.getTime() / 1000;
            lapsedSeconds = nowTime - savedValue;
        }catch (Exception e){
            e.printStackTrace();
        }
        return lapsedSeconds;
    }
    private void setSecondsLapsedForKey(String key, long secsToLapse){

        try {
            Date currDate = new Date();
            long nowTime = currDate.getTime() / 1000;
            long timeValue = nowTime + secsToLapse;

            spEditor.putLong(key, timeValue);
            spEditor.commit();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public boolean useSystemLanguage(){

        // Any other stored choice, for example "1", makes this return false.
        return sp.getString(KEY_PREFERRED_LOCALE, "0").equals("0");
    }

    public boolean logScreenViewOnLoad(){
        return sp.getBoolean(MN_KEY_SCRVIEWONLOAD, false);
    }

    public void setLogScreenViewOnLoad(boolean value){
        spEditor.putBoolean(MN_KEY_SCRVIEWONLOAD, value);
        spEditor.commit();
    }


    public String getLastSecCatsFile(){
        // The "none" default makes SetupSectionsAndCategories treat a first run as a change of
        // configuration URL.
        return sp.getString(MN_KEY_LASTSECCATSFILE, "none");
    }

    public void setLastSecCatsFile(String filename){
        spEditor.putString(MN_KEY_LASTSECCATSFILE, filename).commit();
    }

    public boolean hideAds(){
        return sp.getBoolean(MN_KEY_HIDE_ADS, false);
    }
    public void setHideAds(boolean value){
        spEditor.putBoolean(MN_KEY_HIDE_ADS, value);
        spEditor.commit();
    }

    public int contentLanguage(){
        // Stored as an int, unlike the list-based region keys, so no parsing is needed.
        return sp.getInt(MN_KEY_CONTENT_LANGUAGE, CONTENT_LANGUAGE_ALL);
    }

    public void setContentLanguage(int value){
        spEditor.putInt(MN_KEY_CONTENT_LANGUAGE, value);
        spEditor.commit();
    }

    public boolean isRegisteredForDirectMessage(){
        return sp.getBoolean(MN_KEY_DIRECTMESSAGE, false);
    }
    public void setRegisteredForDirectMessage(boolean value){
        spEditor.putBoolean(MN_KEY_DIRECTMESSAGE, value);
        spEditor.commit();
    }

    public String getPhoneNumber(){
        // "none" marks a missing number, while the OTP getters below use "" for a missing value.
        return sp.getString(MN_KEY_PHONENUMBER, "none");
    }
    public void setPhoneNumber(String phoneNumber){
        spEditor.putString(MN_KEY_PHONENUMBER, phoneNumber).commit();
    }

    public String getSavedRegId(){
        // Returns "" when no registration id is stored under PROPERTY_REG_ID.
        return sp.getString(PROPERTY_REG_ID, "");
    }

    public String getOTP(){
        return sp.getString(MN_KEY_ONETIMEPASSWORD, "");
    }
    public void saveOTP(String OTP){
        spEditor.putString(MN_KEY_ONETIMEPASSWORD, OTP).commit();
    }
    public String getSmsOtp(){
        return sp.getString(MN_KEY_SMSOTP, "");
    }
    public void saveSmsOtp(String OTP){
        spEditor.putString(MN_KEY_SMSOTP, OTP).commit();
    }


    public boolean isPersonality(){
        return sp.getBoolean(MN_KEY_PERSONALITY, false);
    }
    public void setPersonality(boolean value){
        spEditor.putBoolean(MN_KEY_PERSONALITY, value).commit();
    }

    public boolean isFlagForDirMessageRequestSet(){
        return sp.getBoolean(MN_KEY_REQUESTFLAG, false);
    }
    public void setFlagForDirMessageRequest(boolean value){
        spEditor.putBoolean(MN_KEY_REQUESTFLAG, value).commit();
    }

    public String getAskForNumber(){
        return sp.getString(MN_KEY_ASKFOR_NUMBER, "");
    }
    public void setAskForNumber(String message){
        spEditor.putString(MN_KEY_ASKFOR_NUMBER, message).commit();
    }
    public boolean turnOnGe14Results(){
        // Uses a literal key rather than a constant, so the setter below must keep the exact same
        // spelling.
        return sp.getBoolean("GE14TabOn",false);
    }
    public void setTurnOnGe14Results(boolean value){
        spEditor.putBoolean("GE14TabOn",value).commit();
    }

}
