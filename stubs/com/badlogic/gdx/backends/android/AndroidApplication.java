// Stand-in for libGDX's Android backend (the engine needs a GL surface and native libraries, which
// can't run here): an Activity that starts the game without rendering anything.
package com.badlogic.gdx.backends.android;

import android.app.Activity;
import android.content.Context;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;

public class AndroidApplication extends Activity implements Application {

    /**
     * Makes this activity Gdx.app and calls the game's create(), as the engine does once it runs.
     */
    public void initialize(Game game, AndroidApplicationConfiguration config) {
        Gdx.app = this;
        game.create();
    }

    /**
     * On Android libGDX keeps each Preferences in the SharedPreferences file of the same name.
     */
    @Override
    public Preferences getPreferences(String name) {
        return new AndroidPreferences(getSharedPreferences(name, Context.MODE_PRIVATE));
    }
}
