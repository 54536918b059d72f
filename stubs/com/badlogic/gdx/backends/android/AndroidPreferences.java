// Stand-in for libGDX's AndroidPreferences (the engine can't run here): Preferences over one
// SharedPreferences file.
package com.badlogic.gdx.backends.android;

import android.content.SharedPreferences;

import com.badlogic.gdx.Preferences;

public class AndroidPreferences implements Preferences {
    private final SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;

    public AndroidPreferences(SharedPreferences sharedPreferences) {
        this.sharedPreferences = sharedPreferences;
    }

    @Override
    public int getInteger(String key) {
        return getInteger(key, 0);
    }

    @Override
    public int getInteger(String key, int defValue) {
        return sharedPreferences.getInt(key, defValue);
    }

    @Override
    public String getString(String key) {
        return sharedPreferences.getString(key, "");
    }

    @Override
    public void clear() {
        if (editor == null) editor = sharedPreferences.edit();
        editor.clear();
    }

    @Override
    public void flush() {
        if (editor != null) {
            editor.apply();
            editor = null;
        }
    }
}
