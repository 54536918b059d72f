package com.talnevex.marcianitogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void refusedCameraShowsRetryAndGrantMovesOn() {
        ActivityController<PermissionActivity> controller = Robolectric.buildActivity(PermissionActivity.class).setup();
        PermissionActivity activity = controller.get();
        assertEquals(View.GONE, activity.findViewById(R.id.request_again_button).getVisibility());

        activity.onRequestPermissionsResult(47, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(View.VISIBLE, activity.findViewById(R.id.request_again_button).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.request_failed_tv).getVisibility());

        activity.onRequestPermissionsResult(47, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AndroidLauncher.class.getName(), next.getComponent().getClassName());
    }
}
