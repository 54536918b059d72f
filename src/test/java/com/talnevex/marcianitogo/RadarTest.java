/*
 * Drives RadarActivity: the radar button spends a line of the BarView, which a refill thread later
 * restores in real time. Each pulse of the RadarView grows waves that reveal points; tapping a
 * point either shows a loot dialog that adds balls to mb_num in game_data or starts
 * CaptureActivity. The tests also cover how settings turn the orientation-sensor listener on and
 * off, the confirmation shown on back, and the InfoActivity text with its icons. Random placement
 * is handled by repeating rounds until both outcomes are seen.
 */
package com.talnevex.marcianitogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.SwitchPreferenceCompat;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RadarTest {
    private static final int WAVE_END = RadarView.WAVE_DURATION + 50;

    @Test
    public void pulseSpendsALineThatRefills() throws Exception {
        RadarActivity activity = Robolectric.buildActivity(RadarActivity.class).setup().get();
        BarView bar = activity.findViewById(R.id.bar_view);
        View button = activity.findViewById(R.id.radar_button);
        // The bar starts full at 16 lines.
        assertEquals(16, bar.getNumOfLines());

        assertTrue(button.performClick());
        // The button stays disabled while a pulse runs and is enabled again after it.
        assertFalse(button.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(15, bar.getNumOfLines());
        assertTrue(button.isEnabled());

        // The bar's refill thread counts real milliseconds.
        Thread.sleep(5300);
        // The refill is posted to the main thread, so the looper must run for it to show.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(16, bar.getNumOfLines());

        // Sixteen pulses spend every line; at zero the button stays disabled.
        for (int i = 0; i < 16; i++) {
            button.performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        }
        assertEquals(0, bar.getNumOfLines());
        assertFalse(button.isEnabled());
    }

    @Test
    public void tappedPointsGiveBallsOrOpenTheCapture() {
        RadarActivity activity = Robolectric.buildActivity(RadarActivity.class).setup().get();
        RadarView radar = activity.findViewById(R.id.radar);
        SharedPreferences gameData = activity.getSharedPreferences("game_data", Context.MODE_PRIVATE);
        Canvas canvas = new Canvas(Bitmap.createBitmap(radar.getWidth(), radar.getHeight(), Bitmap.Config.ARGB_8888));
        // The scan covers a w × w square from the top left, with the radar centre at (w/2, w/2).
        float w = radar.getWidth(), center = w / 2;
        boolean boxSeen = false, captureSeen = false;

        // Points appear at random: pulse until the waves have shown both kinds.
        for (int round = 0; round < 30 && !(boxSeen && captureSeen); round++) {
            // Twenty pulses per round give more points a chance to appear.
            for (int pulse = 0; pulse < 20; pulse++) radar.emitWave();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(RadarView.WAVE_DURATION + 50));
            radar.draw(canvas); // the full-grown waves reveal every point
            // Counts taken before the taps, so only this round's dialogs and balls are compared.
            int dialogs = ShadowDialog.getShownDialogs().size();
            int before = gameData.getInt("mb_num", 60);
            // Taps 14 px apart reach every point, which lies 0.1 to 0.42 widths from the centre and
            // takes taps within 0.0375 widths.
            for (float x = 0; x < w; x += 14)
                for (float y = 0; y < w; y += 14) {
                    double distance = Math.hypot(x - center, y - center);
                    // Only taps in the ring 0.07 to 0.46 widths from the centre are sent.
                    if (distance < 0.07 * w || distance > 0.46 * w) continue;
                    radar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
                    radar.draw(canvas); // the next frame drops a tapped point
                }
            // A short idle lets the dialogs and the activity start that the taps posted go
            // through.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
            int gained = 0;
            List<Dialog> shown = ShadowDialog.getShownDialogs();
            for (Dialog dialog : shown.subList(dialogs, shown.size())) {
                boxSeen = true;
                assertTrue(dialog.isShowing());
                TextView loot = dialog.findViewById(R.id.loot_name);
                // Reads the count from the loot text, for example "Marciano Ball x3" gives 3.
                int amount = Integer.parseInt(loot.getText().toString().replace("Marciano Ball x", ""));
                assertTrue(amount >= 1 && amount <= 10);
                gained += amount;
                dialog.dismiss();
            }
            // mb_num grows by exactly the sum shown in this round's dialogs.
            assertEquals(before + gained, gameData.getInt("mb_num", 60));
            Intent next = shadowOf(activity).getNextStartedActivity();
            // A tapped capture point starts CaptureActivity.
            if (next != null) {
                captureSeen = true;
                assertEquals(CaptureActivity.class.getName(), next.getComponent().getClassName());
            }
        }
        assertTrue(boxSeen && captureSeen);
    }

    @Test
    public void settingsChangeIsReadOnReturn() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // An orientation sensor is added so the radar has one to listen to.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
        ActivityController<RadarActivity> radarController = Robolectric.buildActivity(RadarActivity.class).setup();
        RadarActivity radar = radarController.get();
        assertTrue(shadowOf(sensors).hasListener(radar));

        radar.findViewById(R.id.settings_button).performClick();
        Intent settingsIntent = shadowOf(radar).getNextStartedActivity();
        // Pausing the radar unregisters its listener while settings are open.
        radarController.pause();
        assertFalse(shadowOf(sensors).hasListener(radar));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();
        SettingsFragment fragment = (SettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.settings_fragment);
        SwitchPreferenceCompat gyroscope = fragment.findPreference("gyroscope_enabled");
        // The gyroscope switch is on by default; the click turns it off.
        assertTrue(gyroscope.isChecked());
        gyroscope.performClick();
        settings.finish();

        radarController.resume();
        // On resume the radar reads the new setting and does not listen again.
        assertFalse(shadowOf(sensors).hasListener(radar));
    }

    @Test
    public void backAsksBeforeLeaving() {
        RadarActivity activity = Robolectric.buildActivity(RadarActivity.class).setup().get();
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.leave_confirmation),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The negative answer keeps the radar open; the positive one finishes it.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void infoShowsTheLoreWithFourIcons() {
        RadarActivity radar = Robolectric.buildActivity(RadarActivity.class).setup().get();
        radar.findViewById(R.id.info_button).performClick();
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, shadowOf(radar).getNextStartedActivity()).setup().get();
        Spanned text = (Spanned) ((TextView) info.findViewById(R.id.instructions_tv)).getText();
        // The text opens with the first ten characters of lore_1 and ends with lore_5.
        assertTrue(text.toString().startsWith(info.getString(R.string.lore_1).substring(0, 10)));
        assertTrue(text.toString().endsWith(info.getString(R.string.lore_5)));
        // Four icons are set in the text as image spans.
        assertEquals(4, text.getSpans(0, text.length(), ImageSpan.class).length);
    }
}
