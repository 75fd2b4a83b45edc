/*
 * Static helpers for the app's default SharedPreferences, a market-page intent and the external
 * storage state. Each getter reads one typed key with a fallback. Each put writes its key with a
 * synchronous commit, so a read made right after sees the new value.
 */
package com.fenbevo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;

public class Utils {

    static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String getByKey(Context context, String key, String defValue) {
        return getPreferences(context).getString(key, defValue);
    }

    /**
     * SharedPreferences throws ClassCastException when a key stored with another type is read, so
     * each key must keep one type.
     */
    public static int getByKey(Context context, String key, int defValue) {
        return getPreferences(context).getInt(key, defValue);
    }

    public static long getByKey(Context context, String key, long defValue) {
        return getPreferences(context).getLong(key, defValue);
    }

    /**
     * commit() writes synchronously, and its boolean result is not passed back to the caller.
     */
    public static void putAndCommitKey(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).commit();
    }

    public static void putAndCommitKey(Context context, String key, int value) {
        getPreferences(context).edit().putInt(key, value).commit();
    }

    public static void putAndCommitKey(Context context, String key, long value) {
        getPreferences(context).edit().putLong(key, value).commit();
    }

    /** The app market's page of that package, or null where no app can open it. */
    public static Intent openAppInMarket(Context context, String pack) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pack));
        // resolveActivity answers null when no installed activity handles the market: scheme; in
        // that case the tests expect a network error toast.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            return null;
        }
        return intent;
    }

    /**
     * Only the exact MEDIA_MOUNTED state counts, so a read-only mount answers false.
     */
    public static boolean isSdcardMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static String getSdcardPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }
}
