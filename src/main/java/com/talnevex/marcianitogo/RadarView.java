/*
 * Draws a rotating radar whose sonar wave reveals random points, and turns a tap on a revealed
 * point into a sound and either a loot dialog or the capture screen. emitWave plays the sonar
 * sound, may add a normal point about half the time and a box about 5% of the time, and grows the
 * wave to 0.42 of the width over two seconds. onDraw detects each hidden point the wave reaches,
 * draws detected ones and drops those marked out of range. updateRotation turns the radar against
 * the heading, and onTouchEvent maps each tap back into the unrotated frame before hit-testing.
 * setGameData must be called before a box is tapped, since showLoot reads it.
 */
package com.talnevex.marcianitogo;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Iterator;

public class RadarView extends View {
    /**
     * Length of each wave animation in ms; RadarActivity also waits this long before re-enabling
     * its pulse button.
     */
    public final static int WAVE_DURATION = 2000;
    private Drawable background, point, wave, foreground;
    private ArrayList<RadarPoint> radarPoints;
    /**
     * currentDegree is the target angle of the last rotation request and animationDegree the angle
     * drawn now; while a wave animates, currentWaveRadius holds the animator's fraction of the
     * width, and point_radius is in pixels, set in onSizeChanged.
     */
    private float currentDegree = 0, animationDegree, currentWaveRadius = 0, point_radius;
    private SoundPool pool;
    /**
     * Sample ids returned by SoundPool.load and passed back to play.
     */
    private int sonarSoundID, grassSoundID, beepID;
    /**
     * isWaveActive decides whether onDraw draws the wave; sound decides whether any pool.play call
     * is made.
     */
    private boolean isWaveActive = false, sound;
    private SharedPreferences gameData;

    public RadarView(Context context) {
        super(context);
        init();
    }

    public RadarView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void setSound(boolean sound) {
        this.sound = sound;
    }

    public void setGameData(SharedPreferences gameData) {
        this.gameData = gameData;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        background.setBounds(0,0,w,h);
        foreground.setBounds(0,0,w,h);
        // Point size is 5% of half the width, e.g. 25 px for a 1000 px wide view; a point is drawn
        // point_radius wide and a tap hits within 1.5 times it.
        point_radius = w * 0.5f * 0.05f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        // Rotation about the centre applies up to restore, so background and points turn together
        // while foreground and wave, drawn after, stay fixed.
        canvas.rotate(animationDegree,getWidth() * 0.5f, getHeight() * 0.5f);
        background.draw(canvas);
        if(!radarPoints.isEmpty()) {
            //Remove out of bound radar points
            Iterator<RadarPoint> iter = radarPoints.iterator();
            // Removal goes through the iterator because removing inside the for-each below would
            // throw ConcurrentModificationException.
            while (iter.hasNext()) {
                if(iter.next().isOutOfRange()) iter.remove();
            }
            for (RadarPoint pnt : radarPoints) {
                if (pnt.isDetected()) {
                    point.setBounds ((int) (pnt.getX() - point_radius * 0.5f),
                            (int) (pnt.getY() - point_radius * 0.5f),
                            (int) (pnt.getX() + point_radius * 0.5f),
                            (int) (pnt.getY() + point_radius * 0.5f));
                    point.setAlpha(pnt.getCurrentAlpha());
                    // point is one shared drawable, so its filter is cleared for normal points;
                    // otherwise a box's yellow would carry over to the next point drawn.
                    if (pnt.isBox) point.setColorFilter(Color.YELLOW, PorterDuff.Mode.SRC_IN);
                    else {
                        point.setColorFilter(null);
                    }
                    point.draw(canvas);
                } else {
                    // A hidden point is detected once the wave reaches it: with width 1000 and
                    // wave radius 0.2, any point within 200 px of the centre.
                    double distance = Math.sqrt(Math.pow(pnt.getX() - (getWidth()/2f),2)
                                            + Math.pow(pnt.getY() - (getHeight()/2f),2));
                    if(distance <= (currentWaveRadius * getWidth())) pnt.detect();
                }
            }
        }
        canvas.restore();
        foreground.draw(canvas);
        if(isWaveActive) wave.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN is handled, and it always consumes the event, whether or not a point is
        // hit; other actions go to the default handling.
        final int action = event.getActionMasked();
        switch(action){
            case MotionEvent.ACTION_DOWN:
                if(!radarPoints.isEmpty()){
                    float screenX = event.getX();
                    float screenY = event.getY();
                    float circleX = getWidth() * 0.5f;
                    float circleY = getHeight() * 0.5f;
                    //Coordinates counting sign
                    float dx = screenX - circleX;
                    float dy = circleY - screenY;
                    // y is flipped so the angle grows counter-clockwise as on paper; atan2 returns
                    // -π..π and negatives are shifted into 0..2π.
                    float touchAngle  = (float) Math.atan2(dy,dx);
                    if(touchAngle < 0){
                        touchAngle = (float) (touchAngle + Math.PI*2);
                    }
                    // The canvas is turned clockwise by animationDegree, so adding it to the tap
                    // angle undoes the turn. E.g. at 90 degrees a tap straight above the centre
                    // (π/2) maps to π, left of centre, which the turn had moved to the top.
                    float angleInRadians = (float) Math.toRadians(animationDegree);
                    //New click coordinates based on main circle center
                    final float newX = (float) (circleX + (Math.sqrt(dx*dx + dy*dy) *
                            Math.cos(touchAngle + angleInRadians)));
                    final float newY = (float) (circleY - (Math.sqrt(dx*dx + dy*dy) *
                            Math.sin(touchAngle + angleInRadians)));
                    for (final RadarPoint pnt : radarPoints) {
                        if (pnt.isDetected()) {
                            double distance = Math.sqrt(Math.pow(pnt.getX() - newX, 2)
                                    + Math.pow(pnt.getY() - newY, 2));
                            // Every detected point within 1.5 point_radius of the mapped tap is
                            // taken, so overlapping points can all be taken by one tap.
                            if (distance < point_radius * 1.5f) {
                                if (sound) {
                                    if(pnt.isBox) pool.play(grassSoundID,1f,1f,1,0,1f);
                                    else pool.play(beepID,1f,1f,1,0,1f);
                                }
                                // Setting this flag makes the next onDraw remove the point from
                                // the list.
                                pnt.isOutOfRange = true;
                                // The dialog or capture screen opens 100 ms after the tap, posted
                                // to this view's message queue.
                                postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(pnt.isBox) showLoot();
                                        else showCaptureActivity();
                                    }
                                },100);
                            }
                        }
                    }
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    //Show loot dialog
    private void showLoot() {
        // Math.random() * 10 truncates to 0..9, plus 1 gives 1 to 10 balls, added to mb_num, which
        // counts as 60 when unset; apply writes in the background.
        int amount = (int)(Math.random() * 10) + 1;
        int balls = gameData.getInt("mb_num", 60);
        gameData.edit().putInt("mb_num", balls + amount).apply();
        AlertDialog.Builder alert = new AlertDialog.Builder(getContext(), R.style.MyDialogStyle);
        alert.setTitle(R.string.obtained_loot);
        // Casting the context means this view must sit directly in an AppCompatActivity, or a
        // ClassCastException is thrown.
        AppCompatActivity activity = (AppCompatActivity) getContext();
        LayoutInflater inflater = activity.getLayoutInflater();
        final View view = inflater.inflate(R.layout.loot_layout,null);
        alert.setView(view);
        TextView lootTV = view.findViewById(R.id.loot_name);
        lootTV.setText("Marciano Ball x" + amount);
        alert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alert.show();
    }

    public void updateRotation(float rotation){
        // Animates over 210 ms from the last target to the negated heading, so the radar turns
        // opposite the device; each call starts from the previous target, not from the angle
        // currently drawn.
        ValueAnimator rotationAnimator = ValueAnimator.ofFloat(currentDegree, -rotation);
        rotationAnimator.setDuration(210);
        rotationAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                animationDegree = (float)valueAnimator.getAnimatedValue();
                invalidate();
            }
        });
        rotationAnimator.start();
        currentDegree = -rotation;
    }

    //Shows capture activity
    private void showCaptureActivity() {
        System.out.println("SHOW CAPTURE ACTIVITY");
        Intent startCapture = new Intent(getContext(),CaptureActivity.class);
        getContext().startActivity(startCapture);
        // overridePendingTransition must follow startActivity to replace that launch's transition
        // with a fade.
        AppCompatActivity mainActivity = (AppCompatActivity) getContext();
        mainActivity.overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
    }

    //Emit sonar wave
    public void emitWave(){
        if (sound) pool.play(sonarSoundID,1f,1f,1,0,1f);
        //Property animation to grow and fade wave
        PropertyValuesHolder radius = PropertyValuesHolder.ofFloat("radius",0f,0.42f);
        PropertyValuesHolder alpha = PropertyValuesHolder.ofInt("alpha",255,40);
        ValueAnimator animation = new ValueAnimator();
        currentWaveRadius = getWidth() * 0.42f;
        animation.setValues(radius,alpha);
        animation.setDuration(WAVE_DURATION);
        animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                currentWaveRadius = (float)valueAnimator.getAnimatedValue("radius");
                // Bounds are centred on the view: radius 0.25 in a 1000 by 1000 view gives 250 to
                // 750 on both axes.
                wave.setBounds((int)(getWidth()*(0.5f-currentWaveRadius)),
                        (int)(getHeight() * (0.5f - currentWaveRadius)),
                        (int)(getWidth() * (currentWaveRadius + 0.5f)),
                        (int)(getHeight() * (currentWaveRadius + 0.5f)));
                wave.setAlpha((int)valueAnimator.getAnimatedValue("alpha"));
                invalidate();
            }
        });
        animation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                isWaveActive = false;
            }
        });
        // The two rolls are independent, so one wave can add nothing, a normal point, a box, or
        // both.
        if(Math.random() <= 0.5f) radarPoints.add(new RadarPoint(false));
        if(Math.random() <= 0.05f) radarPoints.add(new RadarPoint(true));
        isWaveActive = true;
        animation.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The view leaves its window when its screen is destroyed, and its sounds go with it.
        pool.release();
    }

    private void init(){
        radarPoints = new ArrayList<>();
        background = getResources().getDrawable(R.drawable.radar_background);
        foreground = getResources().getDrawable(R.drawable.radar_foreground);
        wave = getResources().getDrawable(R.drawable.radar_pulse);
        point = getResources().getDrawable(R.drawable.radar_point);
        // A pool of up to 5 simultaneous streams on the music stream; loads run in the background,
        // so a sound played before its load finishes may not be heard.
        pool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
        sonarSoundID = pool.load(getContext(),R.raw.sonar_wave,1);
        grassSoundID = pool.load(getContext(),R.raw.grass1,1);
        beepID = pool.load(getContext(),R.raw.beep,1);
    }

    /**
     * A radar blip at a fixed pixel position; it uses the outer view's size for placement and its
     * message queue for timing.
     */
    private class RadarPoint{

        public boolean detected = false, isOutOfRange = false, isBox;

        private float x, y;
        /**
         * Points start at alpha 225, so they are drawn slightly translucent until they fade.
         */
        private int currentAlpha = 225;

        private final int POINT_DURATION = 1500, LOOT_DURATION = 3000;

        public RadarPoint(boolean isBox){
            this.isBox = isBox;
            float x, y, distance;
            // Random positions in the view are drawn until one lands in the ring between 20% and
            // 84% of half the width from the centre, e.g. 100 to 420 px for width 1000.
            do{
                x = (float) ((Math.random()) * getWidth());
                y = (float) ((Math.random()) * getHeight());
                distance = (float) Math.sqrt((Math.pow(x - getWidth()/2f, 2))
                        + (Math.pow(y - getHeight()/2f, 2)));
            }while(distance > getWidth() * 0.5f * 0.84f //Max radius
                    || distance < getWidth() * 0.5f * 0.2f); //Min radius
            this.x = x;
            this.y = y;
        }

        /**
         * Marks the point detected at once; after 1.5 s, or 3 s for a box, fades its alpha from
         * 225 to 0 over 150 ms, then marks it out of range so onDraw removes it.
         */
        public void detect(){
            detected = true;
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    ValueAnimator aDeleter = ValueAnimator.ofInt(225,0);
                    aDeleter.setDuration(150);
                    aDeleter.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator valueAnimator) {
                            currentAlpha = (int) valueAnimator.getAnimatedValue();
                            invalidate();
                        }
                    });
                    aDeleter.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            isOutOfRange = true;
                        }
                    });
                    aDeleter.start();
                }
            },isBox ? LOOT_DURATION : POINT_DURATION);
        }

        public float getX() {
            return x;
        }

        public float getY() {
            return y;
        }

        public int getCurrentAlpha() {
            return currentAlpha;
        }

        public boolean isDetected() {
            return detected;
        }

        public boolean isOutOfRange() {
            return isOutOfRange;
        }
    }
}
