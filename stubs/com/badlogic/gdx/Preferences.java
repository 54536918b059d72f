// Stand-in for libGDX's Preferences (the engine can't run here): only what the app calls.
package com.badlogic.gdx;

/**
 * A named store of values. Changes are kept until flush() writes them.
 */
public interface Preferences {
    int getInteger(String key);

    int getInteger(String key, int defValue);

    String getString(String key);

    void clear();

    void flush();
}
