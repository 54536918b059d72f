// Stand-in for libGDX's Gdx (the engine can't run here): only what the app calls.
package com.badlogic.gdx;

/**
 * Holds the running application, set when the backend initializes.
 */
public class Gdx {
    public static Application app;
}
