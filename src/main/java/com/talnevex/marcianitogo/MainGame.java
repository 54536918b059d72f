/*
 * A libGDX game whose create hands the "marcianitos" preferences store to the AndroidHandler given
 * at construction.
 */
package com.talnevex.marcianitogo;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;

public class MainGame extends Game {

	private AndroidHandler androidHandler;

	public MainGame(AndroidHandler androidHandler) {
		this.androidHandler = androidHandler;
	}

	@Override
	public void create () {
		androidHandler.transferPreferences(Gdx.app.getPreferences("marcianitos"));
	}
}
