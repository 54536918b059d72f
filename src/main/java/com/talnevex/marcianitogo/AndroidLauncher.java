/*
 * Starts the libGDX game with this activity as its AndroidHandler. When the game hands back its
 * Preferences, the stored marciano entries become MarcianoData records. Each record gets a
 * randomly sampled weight and height, and the list is saved as JSON in the "game_data" shared
 * preferences. The libGDX preferences are then cleared and the app switches to RadarActivity.
 */
package com.talnevex.marcianitogo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.apache.commons.math3.distribution.NormalDistribution;

public class AndroidLauncher extends AndroidApplication implements AndroidHandler{
	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AndroidApplicationConfiguration config = new AndroidApplicationConfiguration();
		initialize(new MainGame(this), config);
	}

	@Override
	public void transferPreferences(final Preferences preferences) {
		// All of the transfer runs on the UI thread, which the Toast and the activity switch
		// require.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				SharedPreferences.Editor editor = getSharedPreferences("game_data", Context.MODE_PRIVATE).edit();

				// -1 marks that no count was stored; in that case no marcianos are written, and
				// only the flag and the clearing below happen.
				int numMarcianos = preferences.getInteger("numMarcianos", -1); //Obtener el número de marcianos
				if (numMarcianos != -1) {
					Toast.makeText(AndroidLauncher.this, "Transfiriendo marcianos...", Toast.LENGTH_SHORT).show();

					ArrayList<MarcianoData> marcianos = new ArrayList<>();
					for (int i = 0; i < numMarcianos; i++) {
						String name = preferences.getString("marciano" + i + "Name");
						int reality = preferences.getInteger("marciano" + i + "Reality");
						int pc = preferences.getInteger("marciano" + i + "Pc");
						int type = preferences.getInteger("marciano" + i + "Type");
						// Integer division: a pc of 47 gives level 4, and anything below 10 gives
						// level 0.
						int level = pc / 10;

						// Each marciano gets its own samples: weight has mean 35.5 and spread
						// 1.25, height has mean 1.6 and spread 0.025.
						NormalDistribution nd = new NormalDistribution(35.5, 1.25);
						NormalDistribution ndH = new NormalDistribution(1.6f, 0.025f);
						float weight = (float) nd.sample();
						float height = (float) ndH.sample();
						// MINI gets an eighth of the weight and half the height, so 35.5 becomes
						// about 4.44 and 1.6 becomes 0.8.
						if (type == Marcianito.ID.MINI) { //Pequeño
							weight /= 8;
							height /= 2;
						}

						// Math.random() is in [0, 1), so the last argument is true about three
						// times in four.
						marcianos.add(new MarcianoData(name, type, level, reality, weight, height, false, Math.random() >= 0.25));
					}

					// The whole list is stored as one JSON string, and m_num holds its size.
					editor.putString("m_data", new Gson().toJson(marcianos));
                    editor.putInt("m_num", marcianos.size());
				}

				editor.putBoolean("open_al", false);
				editor.apply();

				// After clearing and flushing, a later call finds no numMarcianos and skips the
				// conversion.
				preferences.clear();
				preferences.flush();

				Intent i = new Intent(AndroidLauncher.this, RadarActivity.class);
				// finish() removes the game from the back stack, so Back does not return to it
				// once RadarActivity is shown.
				finish();
				startActivity(i);
			}
		});
	}
}
