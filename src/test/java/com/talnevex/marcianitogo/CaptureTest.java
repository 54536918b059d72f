/*
 * Runs CaptureActivity under Robolectric and plays its GameView by hand: frames() steps update and
 * drawStage every 30 ms of main-looper time, and swipe() sends an upward flick that throws a ball.
 * The tests read the ball count, mb_num in the game_data preferences (60 when unset), before and
 * after each throw. setUp hooks ShadowMediaPlayer so every decoded song lasts SONG_MS and every
 * created player is recorded. The songs and players lists keep creation order, so their last
 * entries belong to the newest screen.
 */
package com.talnevex.marcianitogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CaptureTest {
    /**
     * Ten minutes in milliseconds; the MINI test idles exactly this long to reach the song's end.
     */
    private static final int SONG_MS = 600000;
    private final List<DataSource> songs = new ArrayList<>();
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private SharedPreferences gameData;

    @Before
    public void setUp() {
        // The host decodes the songs: each lasts ten minutes.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            songs.add(source);
            return new ShadowMediaPlayer.MediaInfo(SONG_MS, 0);
        });
        // Each new player's shadow is kept so its volume and final state can be checked.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // The same preferences file the game writes, so the test can preset and read mb_num.
        gameData = RuntimeEnvironment.getApplication().getSharedPreferences("game_data", Context.MODE_PRIVATE);
    }

    @Test
    public void throwThatHitsEndsCaughtInDataOrWithANewBall() throws Exception {
        boolean caught = false;
        // Whether the marcianito stays in the ball is random: throw until one is caught.
        for (int attempt = 0; attempt < 30 && !caught; attempt++) {
            CaptureActivity activity = Robolectric.buildActivity(CaptureActivity.class).setup().get();
            GameView view = activity.findViewById(R.id.capture_view);
            Canvas canvas = surface(view);
            // A second of frames lets the view take its measures before any touch.
            frames(view, canvas, 1000);
            int balls = gameData.getInt("mb_num", 60);
            swipe(view);
            // A throw spends its ball at once, before the throw's outcome is known.
            assertEquals(balls - 1, gameData.getInt("mb_num", 60));

            // Up to 15 s in 500 ms steps; a finishing activity means the marcianito was caught.
            for (int ms = 0; ms < 15000 && !activity.isFinishing(); ms += 500) {
                frames(view, canvas, 500);
                // The first second after the throw is skipped, so a swipe is not sent while the
                // first ball is still in flight.
                if (!activity.isFinishing() && ms > 1000) {
                    swipe(view); // taken only once a new ball rests on the ground
                    // A second spent ball means the first throw ended without a catch and a new
                    // ball was thrown.
                    if (gameData.getInt("mb_num", 60) == balls - 2) break;
                }
            }
            if (activity.isFinishing()) {
                caught = true;
                Intent data = shadowOf(activity).getNextStartedActivity();
                assertEquals(DataActivity.class.getName(), data.getComponent().getClassName());
                // The started DataActivity carries the same marcianito id that the view chose.
                assertEquals(view.getMarcianoID(), data.getIntExtra("id", -1));
                // Both numbers passed to the data screen must fall within 1 to 200.
                assertTrue(data.getIntExtra("pc", 0) >= 1 && data.getIntExtra("pc", 0) <= 200);
                assertTrue(data.getIntExtra("real", 0) >= 1 && data.getIntExtra("real", 0) <= 200);
            } else {
                // When no catch happened, exactly two balls were spent: the first throw and the
                // test throw.
                assertEquals(balls - 2, gameData.getInt("mb_num", 60));
            }
        }
        assertTrue(caught);
    }

    @Test
    public void withoutBallsSwipesThrowNothing() throws Exception {
        // commit writes synchronously, so the activity starts with zero balls.
        gameData.edit().putInt("mb_num", 0).commit();
        CaptureActivity activity = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        GameView view = activity.findViewById(R.id.capture_view);
        Canvas canvas = surface(view);
        frames(view, canvas, 1000);
        // With no balls, the screen warns with the no_mbs toast as soon as it opens.
        assertEquals(activity.getString(R.string.no_mbs), ShadowToast.getTextOfLatestToast());

        swipe(view);
        frames(view, canvas, 3000);
        // The swipe spends nothing, starts no screen and leaves the activity open.
        assertEquals(0, gameData.getInt("mb_num", 60));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void miniPlaysTheNormalSongMutedAndClosesWithIt() {
        // Music is off, so the player that is created must run at volume 0.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("music", false).commit();
        ActivityController<CaptureActivity> controller = null;
        GameView view = null;
        // The type is random: open the screen until a MINI turns up.
        for (int attempt = 0; attempt < 300; attempt++) {
            // The previous screen is destroyed before the next one is built, so only the newest
            // player is live.
            if (controller != null) controller.destroy();
            controller = Robolectric.buildActivity(CaptureActivity.class).setup();
            view = controller.get().findViewById(R.id.capture_view);
            if (view.getMarcianoID() == Marcianito.ID.MINI) break;
        }
        assertEquals(Marcianito.ID.MINI, view.getMarcianoID());
        // The last decoded source is the song for this MINI screen.
        assertEquals(DataSource.toDataSource("android.resource://com.talnevex.marcianitogo/" + R.raw.nunca_me_faltes),
                songs.get(songs.size() - 1));
        ShadowMediaPlayer player = players.get(players.size() - 1);
        assertEquals(0f, player.getLeftVolume(), 0f);

        frames(view, surface(view), 100); // the first frame starts the song
        assertFalse(controller.get().isFinishing());
        // Idling the whole song length lets the completion fire, and the screen finishes with it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SONG_MS));
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, player.getState()); // released, though it had stopped playing
    }

    private static Canvas surface(GameView view) {
        // An off-screen canvas of the view's size stands in for the surface the frame thread draws
        // on.
        return new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
    }

    /** Plays the frame thread: an update step and a frame every 30 ms. */
    private static void frames(GameView view, Canvas canvas, int ms) {
        // Steps in 30 ms, so 1000 ms gives 34 steps (t = 0, 30, … 990).
        for (int t = 0; t < ms; t += 30) {
            // update runs only after the view has measured itself; drawStage runs on every step
            // regardless.
            if (view.measuresTaken) view.update(30);
            view.drawStage(canvas);
            // Advances the main looper by the same 30 ms, so posted work and timers keep pace with
            // the frames.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
        }
    }

    /**
     * Flicks from 20 px above the bottom to 320 px above it: 300 px upward over 40 ms of event
     * time.
     */
    private static void swipe(GameView view) throws InterruptedException {
        float x = view.getWidth() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, view.getHeight() - 20, 0));
        // The real sleep also puts 40 ms of wall-clock time between the down and up events.
        Thread.sleep(40);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_UP, x, view.getHeight() - 320, 0));
    }
}
