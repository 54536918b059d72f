/*
 * Walks the startup chain from PermissionActivity through AndroidLauncher to RadarActivity. The
 * camera permission gates the first step, showing a retry button after a refusal. The first start
 * turns the records in the "marcianitos" preferences into the game_data list and empties that
 * file; open_al then goes false, so later starts skip the launcher. startAndGetNext builds a
 * screen, runs the main looper, and returns the intent of the screen it moved on to.
 */
package com.talnevex.marcianitogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void refusedCameraShowsRetryAndGrantMovesOn() {
        ActivityController<PermissionActivity> controller = Robolectric.buildActivity(PermissionActivity.class).setup();
        PermissionActivity activity = controller.get();
        // The retry button is hidden until a refusal.
        assertEquals(View.GONE, activity.findViewById(R.id.request_again_button).getVisibility());

        activity.onRequestPermissionsResult(47, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(View.VISIBLE, activity.findViewById(R.id.request_again_button).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.request_failed_tv).getVisibility());

        activity.onRequestPermissionsResult(47, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // A grant finishes the screen and moves on to AndroidLauncher.
        assertTrue(activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AndroidLauncher.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void firstStartTransfersTheLibgdxMarcianitosOnce() {
        Application app = RuntimeEnvironment.getApplication();
        // Camera granted, so the permission screen moves on without asking.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Two records keyed by index, as the transfer reads them.
        app.getSharedPreferences("marcianitos", Context.MODE_PRIVATE).edit()
                .putInt("numMarcianos", 2)
                .putString("marciano0Name", "Zorg").putInt("marciano0Reality", 40)
                .putInt("marciano0Pc", 57).putInt("marciano0Type", 0)
                .putString("marciano1Name", "Mini").putInt("marciano1Reality", 12)
                .putInt("marciano1Pc", 9).putInt("marciano1Type", 2)
                .commit();

        Intent launcher = startAndGetNext(PermissionActivity.class, null);
        assertEquals(AndroidLauncher.class.getName(), launcher.getComponent().getClassName());
        // The launcher transfers the records, then starts the radar.
        Intent radar = startAndGetNext(AndroidLauncher.class, launcher);
        assertEquals(RadarActivity.class.getName(), radar.getComponent().getClassName());

        SharedPreferences gameData = app.getSharedPreferences("game_data", Context.MODE_PRIVATE);
        assertEquals(2, gameData.getInt("m_num", 0));
        // open_al set to false marks the transfer as done.
        assertFalse(gameData.getBoolean("open_al", true));
        List<MarcianoData> list = new Gson().fromJson(gameData.getString("m_data", ""),
                new TypeToken<List<MarcianoData>>(){}.getType());
        assertEquals("Zorg", list.get(0).name);
        // pc is not copied as stored: the stored 57 becomes 5, and 9 becomes 0.
        assertEquals(5, list.get(0).pc);
        assertEquals(40, list.get(0).real);
        assertEquals("Mini", list.get(1).name);
        // The stored type 2 becomes the record's id 2.
        assertEquals(2, list.get(1).id);
        assertEquals(0, list.get(1).pc);
        assertTrue(list.get(1).weight < 10 && list.get(1).height < 1.2f);
        // The old file is emptied, so the records are not transferred twice.
        assertTrue(app.getSharedPreferences("marcianitos", Context.MODE_PRIVATE).getAll().isEmpty());

        Intent second = startAndGetNext(PermissionActivity.class, null);
        // The second start goes straight to the radar.
        assertEquals(RadarActivity.class.getName(), second.getComponent().getClassName());
    }

    private Intent startAndGetNext(Class<? extends Activity> activityClass, Intent intent) {
        Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        // Idling lets any work the screen posts finish before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity();
    }
}
