// Stand-in for libGDX's Game (the engine can't run here): only what the app calls.
package com.badlogic.gdx;

/**
 * The game the backend runs; create() is called once the application is initialized.
 */
public abstract class Game {
    public abstract void create();
}
