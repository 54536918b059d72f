// Stand-in for libGDX's Application (the engine can't run here): only what the app calls.
package com.badlogic.gdx;

public interface Application {
    Preferences getPreferences(String name);
}
