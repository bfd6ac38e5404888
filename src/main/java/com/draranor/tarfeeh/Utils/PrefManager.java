package com.draranor.tarfeeh.Utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stores the first-launch flag: cleared once the drawer opens, set again after a logout.
 */
public class PrefManager {

    private static final String PREF_NAME = "tarfeeh_launch";
    private static final String IS_FIRST_TIME_LAUNCH = "IsFirstTimeLaunch";

    private SharedPreferences pref;

    public PrefManager(Context context) {
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public void setFirstTimeLaunch(boolean isFirstTime) {
        pref.edit().putBoolean(IS_FIRST_TIME_LAUNCH, isFirstTime).apply();
    }
}
