package com.driver.jolt.joltdriver.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the AWS keys from the login answer in the app's "jolt_settings" preferences, beside the
 * values that common/Settings keeps there.
 */
public class SessionManager {
    private static final String KEY_AWS_KEY = "AwsKey";
    private static final String KEY_AWS_SECRET_KEY = "AwsSecretKey";

    private final SharedPreferences sharedPref;

    public SessionManager(Context context) {
        this.sharedPref = context.getSharedPreferences("jolt_settings", Context.MODE_PRIVATE);
    }

    public String getAwsKey() {
        return sharedPref.getString(KEY_AWS_KEY, "");
    }

    public void setAwsKey(String value) {
        sharedPref.edit().putString(KEY_AWS_KEY, value).apply();
    }

    public String getAwsSecretKey() {
        return sharedPref.getString(KEY_AWS_SECRET_KEY, "");
    }

    public void setAwsSecretKey(String value) {
        sharedPref.edit().putString(KEY_AWS_SECRET_KEY, value).apply();
    }
}
