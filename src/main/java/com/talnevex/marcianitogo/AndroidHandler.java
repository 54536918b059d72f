/*
 * Interface through which a libGDX Preferences object is handed to the Android host.
 */
package com.talnevex.marcianitogo;

import com.badlogic.gdx.Preferences;

public interface AndroidHandler {
    void transferPreferences(Preferences preferences);
}
