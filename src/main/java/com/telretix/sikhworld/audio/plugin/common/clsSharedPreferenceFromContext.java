/*
 * Wraps the Context's default SharedPreferences with typed get/set pairs for Date, boolean, String
 * and int values under keys the caller supplies. Every setter opens an editor, writes one key and
 * commits synchronously before returning. Getters read the same store, each with its own default
 * for a missing key.
 */
package com.telretix.sikhworld.audio.plugin.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Calendar;
import java.util.Date;

public class clsSharedPreferenceFromContext {



    private Context _context;

    public clsSharedPreferenceFromContext(Context Context) {
        _context = Context;
    }

    /**
     * Stores the date as epoch milliseconds via getTime(), so dt must not be null.
     */
    public void setDateSetting(Date dt, String key) {
        SharedPreferences.Editor mEdit = PreferenceManager.getDefaultSharedPreferences(_context).edit();
        mEdit.putLong(key, dt.getTime());
        mEdit.commit();
    }

    /**
     * For a key never set, this returns the moment 90 days before the call, computed anew each
     * time. For example, calling it with no stored value returns the current time minus 90 days,
     * not a fixed date.
     */
    public Date getDateSetting(String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_context);
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, -90);
        Date ninetyDaysAgo = calendar.getTime();

        long defaultValue = ninetyDaysAgo.getTime();
        long lastLong = prefs.getLong(key, defaultValue);

        return new Date(lastLong);
    }

    public void setBoolSetting(boolean value, String key) {
        SharedPreferences.Editor mEdit = PreferenceManager.getDefaultSharedPreferences(_context).edit();
        mEdit.putBoolean(key, value);
        mEdit.commit();
    }


    public boolean getBoolSetting(String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_context);
        // A missing key reads as false, so it cannot be told apart from a stored false.
        return prefs.getBoolean(key, false);
    }

    public void setStringSetting(String value, String key) {
        SharedPreferences.Editor mEdit = PreferenceManager.getDefaultSharedPreferences(_context).edit();
        mEdit.putString(key, value);
        mEdit.commit();
    }

    public String getStringSetting(String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_context);
        // A missing key returns an empty string rather than null.
        return prefs.getString(key, "");
    }

    public void setIntSetting(int value, String key) {
        SharedPreferences.Editor mEdit = PreferenceManager.getDefaultSharedPreferences(_context).edit();
        mEdit.putInt(key, value);
        mEdit.commit();
    }

    public int getIntSetting(String key, int defaultValue) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_context);
        // Unlike the other getters, the caller chooses the default for a missing key.
        return prefs.getInt(key, defaultValue);
    }
}
