// Stand-in for libGDX's AndroidApplicationConfiguration (the engine can't run here): no settings
// are read.
package com.badlogic.gdx.backends.android;

public class AndroidApplicationConfiguration {
}
