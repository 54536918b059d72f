/*
 * Hosts the radar screen: it links the RadarView and BarView from the layout, feeds orientation
 * readings into the radar's rotation, and turns pulse button presses into sonar waves that each
 * spend a line from the bar. The game_data preferences supply the m_num count shown on the
 * marciano button and are handed to the radar, while the default preferences hold the gyroscope
 * and sound settings. Both settings are read again on every resume, so changes made in
 * SettingsActivity apply on return, and sensor registration in onResume is paired with
 * unregistration in onPause under the same flag.
 */
package com.talnevex.marcianitogo;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

public class RadarActivity extends AppCompatActivity implements SensorEventListener {

    private SensorManager mSensorManager;
    private RadarView radar;
    private BarView bar;
    private Button mButton;
    private SharedPreferences gameData, settings;
    /**
     * Cached in onResume; onPause relies on gyroscope_enabled to know whether a listener was
     * registered.
     */
    private boolean gyroscope_enabled, sound;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_radar);
        radar = findViewById(R.id.radar);
        bar = findViewById(R.id.bar_view);
        ImageButton radarButton = findViewById(R.id.radar_button);
        bar.setRadarButton(radarButton);
        mButton = findViewById(R.id.marciano_button);
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        gameData = getApplicationContext().getSharedPreferences("game_data", MODE_PRIVATE);
        settings = PreferenceManager.getDefaultSharedPreferences(this);
        mButton.setText(String.valueOf(gameData.getInt("m_num",0)));
        radar.setGameData(gameData);
    }


    @Override
    protected void onResume() {
        super.onResume();
        gyroscope_enabled = settings.getBoolean("gyroscope_enabled",true);
        sound = settings.getBoolean("sound",true);
        radar.setSound(sound);
        // The orientation sensor reports azimuth in degrees in values[0]; SENSOR_DELAY_UI gives a
        // rate suited to screen updates.
        if(mSensorManager!=null && gyroscope_enabled){
            mSensorManager.registerListener(this, mSensorManager
                    .getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_UI);
        }
        mButton.setText(String.valueOf(gameData.getInt("m_num",0))); //Update Marciano button
        bar.setPause(false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(mSensorManager != null && gyroscope_enabled){
            mSensorManager.unregisterListener(this);
        }
        bar.setPause(true);
    }

    @Override
    public void onBackPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyDialogStyle)
                .setMessage(R.string.leave_confirmation)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Runs the default back handling, which closes the activity, only after
                        // the user confirms.
                        RadarActivity.super.onBackPressed();
                    }
                })
                .setNegativeButton(android.R.string.no,null);
        builder.show();
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // The azimuth is rounded to whole degrees, so the radar turns in one-degree steps; every
        // event still starts a new rotation animation.
        float currentDegree = Math.round(sensorEvent.values[0]);
        if(radar != null) radar.updateRotation(currentDegree);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    //Called by button to emit wave
    public void sendPulse(final View view){
        // Each pulse spends one line; with 1 line left the count drops to 0, and the delayed check
        // below leaves the button disabled.
        bar.setNumOfLines(bar.getNumOfLines() - 1);
        radar.emitWave();
        view.setEnabled(false); //disable button until wave animation is done (2sec)
        // The button waits for the wave. It stays disabled once no lines remain.
        new Handler().postDelayed(new Runnable(){
            @Override
            public void run() {
                // Checked after the 2000 ms wave, so the button comes back only while at least one
                // line remains.
                if(bar.getNumOfLines()>=1)
                    view.setEnabled(true);
            }
        },RadarView.WAVE_DURATION);
    }

    //Opens Settings Activity
    public void openSettings(View view) {
        Intent settings = new Intent(this, SettingsActivity.class);
        startActivity(settings);
    }

    //Opens Info Activity
    public void openInfo(View view) {
        Intent info = new Intent(this, InfoActivity.class);
        startActivity(info);
    }

    //Opens List Activity
    public void openList(View view) {
        Intent list = new Intent(this, ListActivity.class);
        startActivity(list);
    }
}
