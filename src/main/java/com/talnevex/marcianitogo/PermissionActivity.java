/*
 * Gets the camera permission before the game opens. onCreate launches straight away when the
 * permission is already granted, otherwise asks for it; a granted answer launches too, and a
 * refusal shows a retry button whose handler asks again. launchGame reads the open_al flag from
 * the game_data preferences, true when unset, to choose AndroidLauncher or RadarActivity, and
 * finishes this activity so Back does not return here.
 */
package com.talnevex.marcianitogo;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Activity shown when user has not enabled permissions
 */
public class PermissionActivity extends AppCompatActivity {

    /**
     * Request code checked in onRequestPermissionsResult to tell this request's answer apart from
     * any other.
     */
    private final int MY_PERMISSIONS_REQUEST_CAMERA = 47;

    private Button requestAgainButton;
    private TextView requestFailedTV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission);

        requestAgainButton = findViewById(R.id.request_again_button);
        requestFailedTV = findViewById(R.id.request_failed_tv);
        if(ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            launchGame();
        }
        else{
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    MY_PERMISSIONS_REQUEST_CAMERA);
        }

    }

    //Check results
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Only this request code is handled; an empty grantResults array, as when the request is
        // interrupted, falls through to the refusal branch.
        if (requestCode == MY_PERMISSIONS_REQUEST_CAMERA) {
            //If permission is granted then launch game
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                launchGame();
            } else {
                //Show try again button
                requestAgainButton.setVisibility(View.VISIBLE);
                requestFailedTV.setVisibility(View.VISIBLE);
            }
        }
    }

    //Launch when request again pushed
    public void requestPermission(View view){
        // Uses the same request code as onCreate, so a retry's answer takes the same path through
        // onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.CAMERA},
                MY_PERMISSIONS_REQUEST_CAMERA);
    }

    //Launch either AndroidLauncher or RadarActivity
    private void launchGame(){
        SharedPreferences data = getSharedPreferences("game_data", MODE_PRIVATE);
        //AndroidLauncher is launched by default
        Class activityToLaunch = data.getBoolean("open_al", true) ?  AndroidLauncher.class
                : RadarActivity.class;
        Intent activity = new Intent(this, activityToLaunch);
        // The activity is finished before the next one starts; the new screen still opens, and
        // this one leaves the back stack.
        finish();
        startActivity(activity);
    }


}
