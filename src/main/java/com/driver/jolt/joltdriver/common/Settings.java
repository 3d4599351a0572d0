/*
 * Reads and writes the driver's settings in the private preferences file jolt_settings, each under
 * the key held in its SettingKeyPair. The driver id, email and registration id are stored as
 * strings and availability as a boolean. getURL instead reads a string resource.
 */
package com.driver.jolt.joltdriver.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.driver.jolt.joltdriver.R;

public class Settings {
    private Context context;

    private SettingKeyPair settingsDriverID;
    private SettingKeyPair settingsEmail;
    private SettingKeyPair settingsAvailable;
    private SettingKeyPair settingsRegistrationId;



    public Settings(Context context) {
        this.context = context;
        // The driver id defaults to "0", which DriverUtil treats as logged out.
        this.settingsDriverID = new SettingKeyPair("DriverID", "1","0");
        this.settingsEmail = new SettingKeyPair("EmailAddress", "2","");
        this.settingsAvailable = new SettingKeyPair("Available","3","");
        this.settingsRegistrationId = new SettingKeyPair("RegistrationId","4","");

    }

    public String getURL() {
        return context.getResources().getString(R.string.default_business_SERVER);
    }

    public String getEmail() {
        SharedPreferences sharedPref = context.getSharedPreferences("jolt_settings", Context.MODE_PRIVATE);
        return sharedPref.getString(this.settingsEmail.Key, this.settingsEmail.Default);
    }

    public void setEmail(String value) {
        this.SaveSetting(this.settingsEmail.Key, value);
    }

    public String getRegistrationId() {
        SharedPreferences sharedPref = context.getSharedPreferences("jolt_settings", Context.MODE_PRIVATE);
        return sharedPref.getString(this.settingsRegistrationId.Key, this.settingsRegistrationId.Default);
    }

    public void setRegistrationId(String value) {
        this.SaveSetting(this.settingsRegistrationId.Key, value);
    }


    /**
     * The id is kept as text and parsed on each read. With nothing saved, the default "0" gives 0;
     * stored text that is not an integer throws NumberFormatException.
     */
    public int getDriverID() {
        SharedPreferences sharedPref = context.getSharedPreferences("jolt_settings", Context.MODE_PRIVATE);
        return Integer.parseInt(sharedPref.getString(this.settingsDriverID.Key, this.settingsDriverID.Default));
    }

    public void setDriver(int value) {
        this.SaveSetting(this.settingsDriverID.Key, String.valueOf(value));
    }

    public boolean getAvailable() {
        SharedPreferences sharedPref = context.getSharedPreferences("jolt_settings", Context.MODE_PRIVATE);
        // Falls back to false directly rather than to the pair's Default.
        return sharedPref.getBoolean(this.settingsAvailable.Key, false);
    }

    public void setAvailable(boolean value) {
        this.SaveSetting(this.settingsAvailable.Key, value);
    }

    /**
     * String values are written with apply, which returns before the disk write finishes.
     */
    public void SaveSetting(String key, String value) {
        SharedPreferences sharedPref = context.getSharedPreferences("jolt_settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Boolean values use commit, which writes synchronously before returning.
     */
    public void SaveSetting(String key, boolean value) {
        SharedPreferences sharedPref = context.getSharedPreferences("jolt_settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putBoolean(key, value);
        editor.commit();
    }

    /**
     * Pairs a preference key with the default that the getters pass to SharedPreferences when
     * nothing is stored.
     */
    public class SettingKeyPair {

        public String Key;
        public String Value;
        public String Default;

        public  SettingKeyPair(String key, String value, String defaultValue)  {
            this.Key = key;
            this.Value=value;
            this.Default=defaultValue;
        }

    }

}
