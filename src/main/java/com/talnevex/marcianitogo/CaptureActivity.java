/*
 * Hosts the capture GameView and plays a song chosen by the marciano's type, closing the screen
 * when the song ends. It reads the sound and music switches from the default preferences and
 * passes the "game_data" preferences to the view. Playback is paused and resumed with the activity
 * lifecycle, and both the view and the player are released in onDestroy.
 */
package com.talnevex.marcianitogo;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

public class CaptureActivity extends AppCompatActivity {
    private MediaPlayer player;
    private GameView gameView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);

        // "game_data" holds the data written by AndroidLauncher. The default preferences hold the
        // user's sound and music switches, both true when unset.
        SharedPreferences gPrefs = getSharedPreferences("game_data", Context.MODE_PRIVATE);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

        gameView = findViewById(R.id.capture_view);
        boolean soundEnabled = sp.getBoolean("sound", true);
        boolean musicEnabled = sp.getBoolean("music", true);

        // The id must be one of the types handled in createMediaPlayerByID, because player is used
        // right after with no null check.
        createMediaPlayerByID(gameView.getMarcianoID());
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                // The capture screen lasts exactly as long as the song.
                finish();
            }
        });

        // Turning music off mutes the song rather than skipping it, so its completion still closes
        // the screen.
        if (!musicEnabled)
            player.setVolume(0f, 0f);

        gameView.setSound(soundEnabled);
        gameView.setBallData(gPrefs);
        // Placing the surface on top with a transparent format lets it draw over the layout while
        // its empty areas stay see-through.
        gameView.setZOrderOnTop(true);
        gameView.getHolder().setFormat(PixelFormat.TRANSPARENT);
        // Playback is not started here; onResume starts it only once gameView.measuresTaken is
        // true.
        gameView.setMediaPlayer(player);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The view is disposed first; the player is then stopped if playing and released, which
        // frees it for good.
        gameView.dispose();
        if (player != null) {
            if (player.isPlaying())
                player.stop();
            player.release();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Resuming before the view has taken its measures would start the song early.
        if (player != null && gameView.measuresTaken)
            player.start();
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (player != null)
            player.pause();
    }

    /**
     * Several types share a song. MediaPlayer.create returns an already prepared player, or null
     * if creation fails.
     */
    private void createMediaPlayerByID(int id) {
        switch(id){
            case Marcianito.ID.NORMAL:
            case Marcianito.ID.MINI:
                player = MediaPlayer.create(this, R.raw.nunca_me_faltes);
                break;
            case Marcianito.ID.GOLDEN:
                player = MediaPlayer.create(this, R.raw.eres_tu);
                break;
            case Marcianito.ID.SILVER:
            case Marcianito.ID.DELUXE:
                player = MediaPlayer.create(this, R.raw.aquella_tarde);
                break;
            case Marcianito.ID.RED:
            case Marcianito.ID.AQUA:
            case Marcianito.ID.GRASS:
                player = MediaPlayer.create(this, R.raw.nadie_sabe);
                break;
            case Marcianito.ID.SHADOW:
            case Marcianito.ID.POISON:
                player = MediaPlayer.create(this, R.raw.me_estoy_enamorando);
                break;
            case Marcianito.ID.GHOST:
            case Marcianito.ID.PINK:
                player = MediaPlayer.create(this, R.raw.nada_mas_que_amor);
                break;
            case Marcianito.ID.FROZEN:
                player = MediaPlayer.create(this, R.raw.marca_registrada);
                break;
            case Marcianito.ID.FAIRY:
            case Marcianito.ID.DIRT:
                player = MediaPlayer.create(this, R.raw.enamorado_de_ti);
                break;
            case Marcianito.ID.DIAMOND:
            case Marcianito.ID.NEGATIVE:
                player = MediaPlayer.create(this, R.raw.me_siento_morir);
                break;
        }
    }
}
