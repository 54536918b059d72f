/*
 * Drives the capture ball as a state machine that update(delta) advances and draw(Canvas) paints.
 * A swipe passed to throwBall launches the ball from its resting spot, and update moves it along a
 * BallPhysics arc and checks whether its center lands inside the Marcianito. After a hit, update
 * runs the pull-in, fall and shake steps, posting ValueAnimators to the parent view for the visual
 * effects. The outcome either opens DataActivity with the label's values or releases the
 * Marcianito, and addBall then brings a fresh ball back to the ground. The steps share stateTimer,
 * the animation timers, ballReduction and the ball count kept in SharedPreferences. setBallData,
 * updateYVelLimit and one call to addBall must come before the first throw, because throwBall only
 * acts in the resting state that addBall sets up.
 */
package com.talnevex.marcianitogo;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

//Ball that holds the marcianito inside
public class MarcianoBall extends Actor {

    //Constants
    private static final int BS_FLYING_TO_MARCIANITO = 0,
            BS_FLYING_TO_PLAYER = 1, BS_CATCHING = 2, BS_FALLING = 3, BS_SHAKE_ANIM = 4,
            BS_SHAKING = 5, BS_SUCCESS = 7, BS_FAIL = 6, BS_JUMPING = -1, BS_NONE = -2,
            ANIM_1_INDEX = 1, ANIM_2_INDEX = 2, ANIM_NONE_INDEX = -1,
            ANIM_SPEED_1 = 40, ANIM_SPEED_2 = 45, BALL_ANIM_FRAMES = 4, BALL_CELL_SIZE = 3,
            ANIM_END_TIME = 750, INITIAL_YVEL = 750, MARCIANITO_DETECT_THRESHOLD = 150;


    //Members
    private GameView parent;
    private Marcianito marcianito; //Marcianito reference
    private InfoLabel infoLabel; //Reference to the informative label
    private ValueAnimator jumpAnimator; //Special animation on the ground
    /**
     * Milliseconds since the current ballState was entered; most state changes reset it to 0.
     */
    private long stateTimer, //Time for the current state
            timer1, timer2; //Animation timers (each animation is different)
    private BallPhysics ballPhysics; //Object to calculate position
    private int ballState = BS_NONE, //State of the ball (used to move accordingly)
            shakeCounter, //Number of shakes
            maxShakes, //Maximum number of shakes
            ballNum; //Number of Marciano balls
    /**
     * Rotation amounts in degrees, 5 to 9 of them, drawn again each time the rays are shown.
     */
    private int[] rayAngles; //Angles the rays forms
    private float ballReduction; //Keep track on how much the ball size must be reduced in the flight to marcianito
    private SharedPreferences gameData; //SharedPreferences instance to hold game data
    private Animation animation1, animation2; //Ball animation
    private Drawable shine1,shine2, shine3, lightRay;
    private SoundPool pool; //Sound pool for SFX's
    private int bounceSoundID, shakeSoundID, successSoundID, //Sound ID's
            ballOutSoundID, ballThrowID, ballTakeInID;
    private int defaultSize, shine2Size, shine1Size, jumpHeight, //Drawable sizes
            rayLength, rayThickness;
    private int currentAnimation = ANIM_1_INDEX; //Current animation
    private boolean sound; //Is sound enabled?
    /**
     * Negative value in px/ms, set by updateYVelLimit; 0 until that method runs.
     */
    private float yVelLimit; //Fastest upward speed a throw can have


    /**
     * Paints back to front: shine1, shine2 and shine3 when visible, then the light ray once per
     * entry in rayAngles, and last the ball frame. The ray rotations are wrapped in save and
     * restore so the ball is drawn unrotated. When currentAnimation is ANIM_NONE_INDEX, as during
     * a release, no ball frame is painted.
     */
    @Override
    public void draw(Canvas c) {
        //Draws the visible shine and ray effects below the ball
        if (shine1.isVisible()) shine1.draw(c);
        if (shine2.isVisible()) shine2.draw(c);
        if (shine3.isVisible()) shine3.draw(c);
        if (lightRay.isVisible()){
            //Draws the light ray once for each of the random angles around the ball center
            c.save();
            // Canvas rotations add up, so each ray sits at the running sum of the angles so far;
            // for example, angles 30 and 50 put rays at 30° and 80°.
            for (int i = 0; i < rayAngles.length; i++) {
                //Rotates around the ball center by the stored angle
                c.rotate(rayAngles[i], getCenterX(), getCenterY());
                lightRay.draw(c);
            }
            c.restore();
        }

        //Draws the ball with the current animation
        if(currentAnimation == ANIM_1_INDEX && animation1 != null) {
            // The target rectangle is rebuilt from the actor bounds on every draw, so a setBounds
            // call from update or an animator shows on the next frame; timer1 picks the frame of
            // the first sheet.
            animation1.drawCurrentFrame(c, timer1, new Rect(x, y, x + width, y + height), paint);
        }else if (currentAnimation == ANIM_2_INDEX && animation2 != null){
            // timer2 picks the shake-sheet frame and only advances in BS_SHAKE_ANIM, so between
            // shakes it stays at the 0 it was reset to.
            animation2.drawCurrentFrame(c, timer2, new Rect(x, y, x + width, y + height), paint);
        }
    }

    //Set the ball data
    public void setBallData(SharedPreferences sharedPreferences){
        // The preferences are kept so that throwBall can write the lowered count back under the
        // same "mb_num" key; when the key is absent the player starts with 60 balls.
        gameData = sharedPreferences;
        ballNum = gameData.getInt("mb_num", 60);
    }

    /**
     * Checked before each effect is played; the pool still loads every sound when this is false.
     */
    public void setSound(boolean enable){ sound = enable; }

    /**
     * Speeds and gravity are scaled per millisecond (INITIAL_YVEL is multiplied by 0.001), so
     * delta is taken in milliseconds. Each branch reads stateTimer and resets it on a state
     * change. BS_NONE and BS_SUCCESS fall to the default branch and do nothing here; the success
     * sequence is carried on by posted animators.
     */
    @Override
    public void update(long delta) {
        stateTimer += delta; //Increments state timer

        switch (ballState){
            // Flight is split by stateTimer. Before 750 ms the ball only climbs. From 750 to 899
            // ms its center is tested against the Marcianito's box. At 900 ms or later the throw
            // counts as a miss and addBall brings out a new ball.
            case BS_FLYING_TO_MARCIANITO:
                timer1 += delta; //Updates animation timer
                if(stateTimer >= ANIM_END_TIME + MARCIANITO_DETECT_THRESHOLD){
                    addBall(); //Adds a new ball to the player
                } else if (stateTimer >= ANIM_END_TIME && marcianito.x < getCenterX() && marcianito.x + marcianito.width > getCenterX()
                && marcianito.y < getCenterY() && marcianito.height + marcianito.y > getCenterY()){
                    //If marcianito is here, the ball is reseted and the flying to player stage starts
                    stateTimer = 0;
                    // On a hit the arc restarts from the current y with an upward bounce of 750
                    // dp/s converted to px/ms. At density 1 that is -0.75 px/ms, and with gravity
                    // 0.0036 px/ms² the ball rises for about 208 ms and about 78 px before the
                    // apex ends BS_FLYING_TO_PLAYER.
                    ballPhysics.setInitialYSpeed(-Utils.dpToPxFloat(INITIAL_YVEL, parent.getContext()) * 0.001f);
                    ballPhysics.setInitialY(y);
                    ballState = BS_FLYING_TO_PLAYER;
                } else { //Otherwise the ball simply keeps going upstairs
                    // The ball shrinks in a straight line with flight time so that it looks
                    // farther away: 0.04/64 is 0.000625 per ms, which gives 0.53 at 750 ms and
                    // 0.4375 at 900 ms. The last value is kept and reused for the bounce and fall
                    // sizes.
                    ballReduction = 1.0f - 0.04f/64.0f * stateTimer;
                    int y1 = ballPhysics.getCurrentYPosition(stateTimer);
                    float x1 = ballPhysics.getCurrentXPosition(stateTimer);
                    // The box is centered on the physics x: its left edge is x1 minus half the
                    // shrunken width, and its top is the arc y.
                    setBounds((int)(x1 - defaultSize * ballReduction * 0.5f), y1, (int)(defaultSize * ballReduction), (int)(defaultSize * ballReduction));
                }
                break;

            case BS_FLYING_TO_PLAYER:
                // -v0/g is the time at which the upward speed reaches zero, the apex of the
                // bounce; there the ball is frozen in the air for the capture.
                if(stateTimer >= (-ballPhysics.getInitialYSpeed()) / ballPhysics.getGravity()){
                    //If the ball has reached the top of its bounce
                    ballState = BS_CATCHING;
                    //The ball stops at its current height
                    ballPhysics.setInitialY(y);
                    // With both speeds at zero, getCurrentYPosition starts from this height at
                    // rest, so BS_FALLING later drops the ball from here after the 1000 ms catch
                    // wait.
                    ballPhysics.setInitialYSpeed(0.0f);
                    ballPhysics.setInitialXSpeed(0.0f);
                    timer1 = 0;
                    //The appropriate elements are shown, hidden and updated
                    infoLabel.setVisible(false);
                    shine1.setVisible(true, false);
                    shine2.setVisible(true, false);
                    // The effects are built in a posted Runnable so that ValueAnimator, which
                    // needs a Looper thread, is created and started on the view's thread.
                    parent.post(new Runnable() {
                        @Override
                        public void run() { //Pulls the marcianito into the ball
                            //Moves marcianito into the ball and reduces its size while showing some shiny stuff
                            PropertyValuesHolder posXHolder = PropertyValuesHolder.ofInt("posX", marcianito.getCenterX(), MarcianoBall.this.getCenterX());
                            // The Marcianito travels from its own center to the ball's center as
                            // read when this Runnable runs; the ball does not move during
                            // BS_CATCHING, so that target stays valid.
                            PropertyValuesHolder posYHolder = PropertyValuesHolder.ofInt("posY", marcianito.getCenterY(), MarcianoBall.this.getCenterY());
                            PropertyValuesHolder alphaHolder = PropertyValuesHolder.ofInt("alphaValue", 255, 10);
                            PropertyValuesHolder sizeHolder = PropertyValuesHolder.ofFloat("sizeValue", 1.0f, 0.1f);
                            // Over 500 ms the Marcianito follows the path while it shrinks to a
                            // tenth and fades to alpha 10.
                            ValueAnimator marcianitoAnimator = new ValueAnimator();
                            marcianitoAnimator.setValues(posXHolder, posYHolder, alphaHolder, sizeHolder);
                            marcianitoAnimator.setDuration(500);
                            marcianitoAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator animation) {
                                    int x = (int)animation.getAnimatedValue("posX");
                                    int y = (int)animation.getAnimatedValue("posY");
                                    int alpha = (int)animation.getAnimatedValue("alphaValue");
                                    float size = (float)animation.getAnimatedValue("sizeValue");
                                    marcianito.setAlpha(alpha);
                                    // The box is rebuilt around the animated center from the
                                    // default size; for example, a default width of 100 px at size
                                    // 0.5 and x 300 gives left 275 and width 50.
                                    marcianito.setBounds((int) (x - marcianito.getDefaultWidth() * size * 0.5f),
                                            (int) (y - marcianito.getDefaultHeight() * size * 0.5f),
                                            (int) (marcianito.getDefaultWidth() * size), (int) (marcianito.getDefaultHeight() * size));
                                }
                            });
                            // The Marcianito is hidden and the music paused only when the pull-in
                            // has finished.
                            marcianitoAnimator.addListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                    //When the animation ends, marcianito disappears
                                    marcianito.setVisible(false);
                                    //And pause the music cause the game is over
                                    parent.pauseMusic();
                                }
                            });

                            // shine2 grows from a tenth to its full size while fading in to alpha
                            // 225 over 500 ms, then hides itself.
                            PropertyValuesHolder shine2AlphaHolder = PropertyValuesHolder.ofInt("alpha", 0, 225);
                            PropertyValuesHolder shine2SizeHolder = PropertyValuesHolder.ofFloat("size", 0.1f, 1.0f);
                            ValueAnimator shine2Animator = new ValueAnimator();
                            shine2Animator.setValues(shine2AlphaHolder, shine2SizeHolder);
                            shine2Animator.setDuration(500);
                            shine2Animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator animation) {
                                    int alpha = (int)animation.getAnimatedValue("alpha");
                                    float size = (float)animation.getAnimatedValue("size");
                                    shine2.setAlpha(alpha);
                                    // Drawable bounds are left, top, right, bottom, so the square
                                    // is the center plus or minus half of shine2Size × size; for
                                    // example, 300 px at size 0.5 gives a 150 px square.
                                    shine2.setBounds((int)(MarcianoBall.this.getCenterX() - shine2Size * size * 0.5f),
                                            (int)(MarcianoBall.this.getCenterY() - shine2Size * size * 0.5f),
                                            (int)(MarcianoBall.this.getCenterX() + shine2Size * size * 0.5f),
                                            (int)(MarcianoBall.this.getCenterY() + shine2Size * size * 0.5f));
                                }
                            });
                            shine2Animator.addListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                    shine2.setVisible(false, false);
                                }
                            });

                            // shine1 runs the other way: it starts at full shine1Size and alpha
                            // 255 and shrinks to 0.1 and alpha 25 over 1000 ms.
                            PropertyValuesHolder shine1AlphaHolder = PropertyValuesHolder.ofInt("alpha", 255, 25);
                            PropertyValuesHolder shine1SizeHolder = PropertyValuesHolder.ofFloat("size", 1.0f, 0.1f);
                            // The ray is laid out pointing right from the ball center, rayLength
                            // long and rayThickness tall; draw rotates this single rectangle to
                            // each angle.
                            lightRay.setBounds(MarcianoBall.this.getCenterX(), (int)(MarcianoBall.this.getCenterY() - rayThickness * 0.5f),
                                    MarcianoBall.this.getCenterX() + rayLength,
                                    (int)(MarcianoBall.this.getCenterY() + rayThickness * 0.5f));
                            lightRay.setVisible(true, false);
                            lightRay.setAlpha(255);
                            // Math.random() × 5 truncates to 0 through 4, so there are 5 to 9
                            // rays, each with a whole-number angle below 360.
                            rayAngles = new int[(int)(Math.random() * 5) + 5];
                            for (int i = 0; i < rayAngles.length; i++) {
                                rayAngles[i] = (int)(Math.random() * 360);
                            }
                            ValueAnimator shine1Animator = new ValueAnimator();
                            shine1Animator.setValues(shine1AlphaHolder, shine1SizeHolder);
                            shine1Animator.setDuration(1000);
                            shine1Animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator animation) {
                                    int alpha = (int)animation.getAnimatedValue("alpha");
                                    float size = (float)animation.getAnimatedValue("size");
                                    shine1.setAlpha(alpha);
                                    shine1.setBounds((int)(MarcianoBall.this.getCenterX() - shine1Size * size * 0.5f),
                                            (int)(MarcianoBall.this.getCenterY() - shine1Size * size * 0.5f),
                                            (int)(MarcianoBall.this.getCenterX() + shine1Size * size * 0.5f),
                                            (int)(MarcianoBall.this.getCenterY() + shine1Size * size * 0.5f));
                                    // The ray alpha follows shine1's alpha, so the rays fade with
                                    // shine1 and hide when shine1Animator ends.
                                    lightRay.setAlpha(alpha);
                                }
                            });
                            shine1Animator.addListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                    shine1.setVisible(false, false);
                                    lightRay.setVisible(false, false);
                                }
                            });

                            // All three effects start together; the 1000 ms shine1 run matches the
                            // BS_CATCHING wait before the fall.
                            marcianitoAnimator.start();
                            shine2Animator.start();
                            shine1Animator.start();

                            if(sound){
                                pool.play(ballTakeInID, 1.0f, 1.0f, 1, 0, 1.0f);
                            }
                        }
                    });
                    // Resetting here times the 1000 ms catch wait from the apex rather than from
                    // the start of the bounce.
                    stateTimer = 0;
                } else {
                    // Until the apex the ball stays horizontally centered in the view at its
                    // shrunken size; only the y follows the bounce arc.
                    int startX = (int)((parent.getWidth() - defaultSize * ballReduction) * 0.5f);
                    int y1 = ballPhysics.getCurrentYPosition(stateTimer);
                    setBounds(startX, y1, (int)(defaultSize * ballReduction),(int)(defaultSize * ballReduction));
                }
                break;

            case BS_FALLING:
                // This is a free fall from rest, so y grows by g/2·t²; for example, 0.0018 × 200²
                // is 72 px after 200 ms at gravity 0.0036 px/ms².
                int y2 = ballPhysics.getCurrentYPosition(stateTimer);
                // The landing line is the view's vertical middle plus half the Marcianito's
                // default height, that is, the bottom of a Marcianito centered on screen; the
                // ball's bottom edge is tested against it.
                if(y2 + height >= (parent.getHeight() + marcianito.getDefaultHeight()) * 0.5f){
                    ballState = BS_SHAKING;
                    if(sound){
                        pool.play(bounceSoundID, 1.0f, 1.0f, 1, 0, 1.0f);
                    }
                    // Switching to the shake sheet enlarges the box by 1.869 around the same
                    // center, so a 40 px ball becomes 74 px.
                    int size = (int)(width * 1.869f);
                    setBounds((int)(getCenterX() - size * 0.5f),
                            (int) (getCenterY() - size * 0.5f),
                            size, size);
                    currentAnimation = ANIM_2_INDEX;
                    stateTimer = 0;
                    // The outcome is decided once, at landing: 3 means a catch, while 0 or 1 means
                    // the Marcianito escapes after that many shakes.
                    maxShakes = calculateShakes(marcianito.getId());
                } else {
                    float x = (parent.getWidth() - defaultSize * ballReduction) / 2.0f;
                    setBounds((int) x, y2, (int)(defaultSize * ballReduction), (int)(defaultSize * ballReduction));
                }
                break;

            case BS_CATCHING:
                // Waits 1000 ms for the pull-in and shine effects to finish before the ball drops.
                if(stateTimer >= 1000){
                    ballState = BS_FALLING;
                    stateTimer = 0;
                }
                break;

            case BS_SHAKE_ANIM:
                // Plays one full run of the shake sheet, then returns to BS_SHAKING with timer2
                // rewound so the next shake plays from the start.
                timer2 += delta;
                if(timer2 >= animation2.getAnimationDuration()){
                    stateTimer = 0;
                    timer2 = 0;
                    ballState = BS_SHAKING;
                }
                break;

            case BS_SHAKING:
                //After three shakes the marcianito is caught
                if(stateTimer >= 1250 && shakeCounter >= 3){
                    ballState = BS_SUCCESS;
                    stateTimer = 0;
                    shine3.setVisible(true, false);
                    parent.post(new Runnable() {
                        @Override
                        public void run() {
                            //Shows a final shine and then opens the data screen
                            PropertyValuesHolder shine3AlphaHolder = PropertyValuesHolder.ofInt("alpha", 100, 150);
                            PropertyValuesHolder shine3SizeHolder = PropertyValuesHolder.ofFloat("size", 0.1f, 1.5f);
                            ValueAnimator shine3Animator = new ValueAnimator();
                            shine3Animator.setValues(shine3AlphaHolder, shine3SizeHolder);
                            shine3Animator.setDuration(400);
                            shine3Animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator animation) {
                                    int alpha = (int)animation.getAnimatedValue("alpha");
                                    float size = (float)animation.getAnimatedValue("size");
                                    shine3.setAlpha(alpha);
                                    shine3.setBounds((int)(MarcianoBall.this.getCenterX() - shine1Size * size * 0.5f),
                                            (int)(MarcianoBall.this.getCenterY() - shine1Size * size * 0.5f),
                                            (int)(MarcianoBall.this.getCenterX() + shine1Size * size * 0.5f),
                                            (int)(MarcianoBall.this.getCenterY() + shine1Size * size * 0.5f));
                                }
                            });
                            shine3Animator.addListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                    shine3.setVisible(false, false);
                                    parent.postDelayed(new Runnable() { //Starts the data activity after a small delay
                                        @Override
                                        public void run() {
                                            // DataActivity receives both label values and the
                                            // Marcianito id. The parent's context is cast to
                                            // AppCompatActivity to finish this screen, so the view
                                            // must be hosted by one or the cast throws.
                                            Intent intent = new Intent(parent.getContext(), DataActivity.class);
                                            intent.putExtra("pc", infoLabel.getCp());
                                            intent.putExtra("real", infoLabel.getReal());
                                            intent.putExtra("id", marcianito.getId());
                                            parent.getContext().startActivity(intent);
                                            ((AppCompatActivity)parent.getContext()).finish();
                                            ((AppCompatActivity)parent.getContext()).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                                        }
                                    }, 1250);

                                }
                            });

                            shine3.setVisible(true, false);

                            shine3Animator.start();
                            if(sound){
                                pool.play(successSoundID, 1.0f, 1.0f, 1, 0, 1.0f);
                            }
                        }
                    });
                }else if(stateTimer >= 1250 && shakeCounter >= maxShakes){
                    // Escape happens once shakeCounter reaches maxShakes after a pause. With
                    // maxShakes 0 it comes at the end of the first 1250 ms wait, before any shake.
                    // The Marcianito, the label and the shines are shown again and the music
                    // restarts.
                    marcianito.setVisible(true);
                    infoLabel.setVisible(true);
                    shine1.setVisible(true, false);
                    shine2.setVisible(true, false);
                    // ANIM_NONE_INDEX stops draw from painting a ball frame while the Marcianito
                    // bursts out; BS_FAIL sets ANIM_1_INDEX again before addBall.
                    currentAnimation = ANIM_NONE_INDEX;
                    parent.startMusic();
                    parent.post(new Runnable() {
                        @Override
                        public void run() {
                            // This reverses the capture: over 750 ms the Marcianito moves from the
                            // ball center to the screen center and grows from 0.1 to full size.
                            PropertyValuesHolder posXHolder = PropertyValuesHolder.ofInt("posX", MarcianoBall.this.getCenterX(),
                                    (int)(parent.getScreenWidth() * 0.5f));
                            PropertyValuesHolder posYHolder = PropertyValuesHolder.ofInt("posY", MarcianoBall.this.getCenterY(),
                                    (int)(parent.getScreenHeight() * 0.5f));
                            // A GHOST Marcianito returns only to alpha 70 instead of fully opaque
                            // 255.
                            PropertyValuesHolder alphaHolder = PropertyValuesHolder.ofInt("alphaValue", 10,
                                    marcianito.getId() == Marcianito.ID.GHOST ? 70 : 255);
                            PropertyValuesHolder sizeHolder = PropertyValuesHolder.ofFloat("sizeValue", 0.1f, 1.0f);
                            ValueAnimator marcianitoAnimator = new ValueAnimator();
                            marcianitoAnimator.setValues(posXHolder, posYHolder, alphaHolder, sizeHolder);
                            marcianitoAnimator.setDuration(750);
                            marcianitoAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator animation) {
                                    int x = (int)animation.getAnimatedValue("posX");
                                    int y = (int)animation.getAnimatedValue("posY");
                                    int alpha = (int)animation.getAnimatedValue("alphaValue");
                                    float size = (float)animation.getAnimatedValue("sizeValue");
                                    marcianito.setAlpha(alpha);
                                    marcianito.setBounds((int) (x - marcianito.getDefaultWidth() * size * 0.5f),
                                            (int) (y - marcianito.getDefaultHeight() * size * 0.5f),
                                            (int) (marcianito.getDefaultWidth() * size), (int) (marcianito.getDefaultHeight() * size));
                                }
                            });
                            marcianitoAnimator.addListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                }
                            });

                            // The shine and ray burst is the same as in the capture, centered on
                            // the ball where it landed.
                            PropertyValuesHolder shine2AlphaHolder = PropertyValuesHolder.ofInt("alpha", 0, 225);
                            PropertyValuesHolder shine2SizeHolder = PropertyValuesHolder.ofFloat("size", 0.1f, 1.0f);
                            ValueAnimator shine2Animator = new ValueAnimator();
                            shine2Animator.setValues(shine2AlphaHolder, shine2SizeHolder);
                            shine2Animator.setDuration(500);
                            shine2Animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator animation) {
                                    int alpha = (int)animation.getAnimatedValue("alpha");
                                    float size = (float)animation.getAnimatedValue("size");
                                    shine2.setAlpha(alpha);
                                    shine2.setBounds((int)(MarcianoBall.this.getCenterX() - shine2Size * size * 0.5f),
                                            (int)(MarcianoBall.this.getCenterY() - shine2Size * size * 0.5f),
                                            (int)(MarcianoBall.this.getCenterX() + shine2Size * size * 0.5f),
                                            (int)(MarcianoBall.this.getCenterY() + shine2Size * size * 0.5f));
                                }
                            });
                            shine2Animator.addListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                    shine2.setVisible(false, false);
                                }
                            });

                            PropertyValuesHolder shine1AlphaHolder = PropertyValuesHolder.ofInt("alpha", 255, 25);
                            PropertyValuesHolder shine1SizeHolder = PropertyValuesHolder.ofFloat("size", 1.0f, 0.1f);
                            lightRay.setBounds(MarcianoBall.this.getCenterX(), (int)(MarcianoBall.this.getCenterY() - rayThickness * 0.5f),
                                    MarcianoBall.this.getCenterX() + rayLength,
                                    (int)(MarcianoBall.this.getCenterY() + rayThickness * 0.5f));
                            lightRay.setVisible(true, false);
                            lightRay.setAlpha(255);
                            rayAngles = new int[(int)(Math.random() * 5) + 5];
                            for (int i = 0; i < rayAngles.length; i++) {
                                rayAngles[i] = (int)(Math.random() * 360);
                            }
                            ValueAnimator shine1Animator = new ValueAnimator();
                            shine1Animator.setValues(shine1AlphaHolder, shine1SizeHolder);
                            shine1Animator.setDuration(1000);
                            shine1Animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator animation) {
                                    int alpha = (int)animation.getAnimatedValue("alpha");
                                    float size = (float)animation.getAnimatedValue("size");
                                    shine1.setAlpha(alpha);
                                    shine1.setBounds((int)(MarcianoBall.this.getCenterX() - shine1Size * size * 0.5f),
                                            (int)(MarcianoBall.this.getCenterY() - shine1Size * size * 0.5f),
                                            (int)(MarcianoBall.this.getCenterX() + shine1Size * size * 0.5f),
                                            (int)(MarcianoBall.this.getCenterY() + shine1Size * size * 0.5f));
                                    lightRay.setAlpha(alpha);
                                }
                            });
                            shine1Animator.addListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                    shine1.setVisible(false, false);
                                    lightRay.setVisible(false, false);
                                }
                            });

                            marcianitoAnimator.start();
                            shine2Animator.start();
                            shine1Animator.start();

                            if(sound){
                                pool.play(ballOutSoundID, 1.0f, 1.0f, 1, 0, 1.0f);
                            }
                        }
                    });
                    // These lines run at once, before the posted burst. BS_FAIL then waits 1000 ms
                    // and calls addBall, and shakeCounter is cleared for the next throw.
                    ballState = BS_FAIL;
                    shakeCounter = 0;
                    stateTimer = 0;
                }else if(stateTimer >= 1250){
                    // Any other finished 1250 ms pause ends in a shake: the sound plays,
                    // shakeCounter goes up and the sheet plays once. For example, with maxShakes 1
                    // the first pause shakes and the next pause escapes.
                    if(sound){
                        pool.play(shakeSoundID, 1.0f, 1.0f, 1, 0, 1.0f);
                    }
                    stateTimer = 0;
                    ballState = BS_SHAKE_ANIM;
                    shakeCounter++;
                }
                break;

            case BS_FAIL:
                // After the 1000 ms wait the first ball sheet is restored and a new ball comes
                // out; addBall sets BS_NONE, so this branch does not repeat.
                if(stateTimer >= 1000){
                    currentAnimation = ANIM_1_INDEX;
                    addBall();
                    stateTimer = 0;

                }
                break;

            // BS_JUMPING is the resting state in which throwBall accepts swipes; a hop is posted
            // once per duration of the first sheet.
            case BS_JUMPING:
                timer1 += delta; //Updates animation timer
                if(stateTimer >= animation1.getAnimationDuration()){
                    parent.post(new Runnable() {
                        @Override
                        public void run() { //Makes the ball jump once on the ground
                            // The offset goes from 0 up to jumpHeight and back to 0 in one run of
                            // animation1, so the hop and the sheet cycle line up. The reference is
                            // kept so that throwBall can cancel it.
                            jumpAnimator = ValueAnimator.ofInt(0, jumpHeight, 0);
                            jumpAnimator.setDuration(animation1.getAnimationDuration());
                            jumpAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator animation) {
                                    int jump = (int)animation.getAnimatedValue();
                                    // The top is the resting top minus the hop offset; for
                                    // example, a view height of 1000, padding 0, a 75 px ball and
                                    // an offset of 25 give y 900.
                                    setBounds((parent.getWidth() - defaultSize) / 2,
                                            parent.getHeight() - parent.getPaddingBottom() - defaultSize - jump,
                                            defaultSize, defaultSize);
                                }
                            });
                            jumpAnimator.start();
                        }
                    });
                    // Resetting schedules the next hop one sheet duration later.
                    stateTimer = 0;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Releases both animation sheets and the sound pool; call this only once the ball will no
     * longer be drawn or updated.
     */
    public void dispose(){
        animation1.dispose();
        animation2.dispose();
        pool.release();
    }

    /**
     * Sets BS_NONE, in which throws are refused, then brings out a new ball if any remain. When
     * ballNum is 0 or less only a toast is shown and the ball stays in BS_NONE, so no further
     * throw is possible. The ball count is spent in throwBall, not here.
     */
    public void addBall(){
        ballState = BS_NONE;
        timer1 = 0;

        if(ballNum <= 0){ //If there are not balls
            parent.post(new Runnable() {
                @Override
                public void run() { //Show the error message
                    Toast.makeText(parent.getContext(), R.string.no_mbs, Toast.LENGTH_SHORT).show();
                }
            });
        } else { //Otherwise the ball is placed back into the initial position
            // SRC_IN with opaque white turns the ball into a solid white silhouette for the
            // arrival flash.
            paint.setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN));
            // The ball starts at 1.5 times defaultSize, centered horizontally, with its bottom on
            // the line above the view's bottom padding.
            int startX = (int)((parent.getWidth() - defaultSize * 1.5f ) * 0.5f);
            float bottom = parent.getHeight() - parent.getPaddingBottom();
            setBounds(startX, (int)(bottom - defaultSize * 1.5f), (int)(defaultSize * 1.5f), (int)(defaultSize * 1.5f));
            lightRay.setBounds(getCenterX(), (int)(getCenterY() - rayThickness * 0.5f),
                    getCenterX() + rayLength,
                    (int)(getCenterY() + rayThickness * 0.5f));
            lightRay.setVisible(true, false);
            lightRay.setAlpha(255);
            rayAngles = new int[(int)(Math.random() * 5) + 5];
            for (int i = 0; i < rayAngles.length; i++) {
                rayAngles[i] = (int)(Math.random() * 360);
            }

            // After 250 ms the silhouette shrinks from 1.5 to 1.0 of its size while the white
            // overlay fades out over 500 ms.
            parent.postDelayed(new Runnable() { //Animates the transition to initial position with a small effect each time a ball comes
                @Override
                public void run() {
                    PropertyValuesHolder sizeHolder = PropertyValuesHolder.ofFloat("size", 1.5f, 1.0f);
                    PropertyValuesHolder colorLevelHolder = PropertyValuesHolder.ofInt("colorLevel", 255, 0);
                    ValueAnimator arrivalAnimator = new ValueAnimator();
                    arrivalAnimator.setValues(sizeHolder, colorLevelHolder);
                    arrivalAnimator.setDuration(500);
                    arrivalAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            float size = (float)animation.getAnimatedValue("size");
                            int colorChannelLevel = (int)animation.getAnimatedValue("colorLevel");
                            // SRC_ATOP lays white over the ball's own pixels with alpha
                            // colorChannelLevel, so at 0 the ball shows its normal colors; the ray
                            // follows the ball center and fades with the same level.
                            paint.setColorFilter(new PorterDuffColorFilter(Color.argb(colorChannelLevel, 255 , 255, 255), PorterDuff.Mode.SRC_ATOP));
                            setBounds((int)((parent.getWidth() - defaultSize * size) * 0.5f),
                                    (int)(parent.getHeight() - parent.getPaddingBottom() - defaultSize * size),
                                    (int)(defaultSize * size), (int)(defaultSize * size));
                            lightRay.setBounds(getCenterX(), (int)(getCenterY() - rayThickness * 0.5f),
                                    getCenterX() + rayLength,
                                    (int)(getCenterY() + rayThickness * 0.5f));
                            lightRay.setAlpha(colorChannelLevel);
                        }
                    });
                    arrivalAnimator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            // Only here does the ball become throwable. The filter is cleared and
                            // the bounds snap to the resting square that the jump animator and
                            // throwBall also use.
                            ballState = BS_JUMPING;
                            paint.setColorFilter(null);
                            lightRay.setVisible(false, false);
                            setBounds((int)((parent.getWidth() - defaultSize) * 0.5f),
                                    parent.getHeight() - parent.getPaddingBottom() - defaultSize,
                                    defaultSize, defaultSize);
                        }
                    });
                    arrivalAnimator.start();
                }
            }, 250);
        }
    }

    //Throws the ball if it is resting on the ground and the swipe goes upwards
    public void throwBall(float yVel, float xVel){
        // A negative yVel is an upward swipe, since screen y grows downward. Any other swipe, or a
        // swipe while the ball is not resting, is ignored and spends no ball.
        if (yVel < 0 && ballState == BS_JUMPING){
            ballNum--;
            // The count is saved at once with apply, so the ball is spent even if the throw
            // misses.
            gameData.edit().putInt("mb_num", ballNum).apply(); //Saves ball number in the shared preferences object
            parent.post(new Runnable() {
                @Override
                public void run() {
                    // jumpAnimator is cancelled on the view's thread, where it was started; it is
                    // null if no hop has been posted yet.
                    if (jumpAnimator != null) {
                        jumpAnimator.cancel();
                    }
                }
            });

            // yVelLimit is the most negative speed allowed, so a faster upward swipe is clamped to
            // it; with a limit of -2.7 px/ms, a yVel of -4 becomes -2.7 while -1 passes unchanged.
            ballPhysics.setInitialYSpeed(yVel <= yVelLimit ? yVelLimit : yVel);
            ballPhysics.setInitialXSpeed(xVel);
            // The arc starts from the resting top y and the view's horizontal middle, where
            // BS_JUMPING keeps the ball; x then moves in a straight line with xVel.
            ballPhysics.setInitialY(parent.getHeight() - parent.getPaddingBottom() - defaultSize);//Stores the initial y value before go upwards
            ballPhysics.setInitialX((int)(parent.getWidth() * 0.5f)); //Stores the initial x value before go upwards
            ballState = BS_FLYING_TO_MARCIANITO;
            stateTimer = 0;

            if(sound){
                pool.play(ballThrowID, 1.0f, 1.0f, 1, 0, 1.0f);
            }
        }
    }

    //Updates the velocity limit so the ball can't fly past the top of the screen
    public void updateYVelLimit(){
        // From v² = 2gh, the upward speed that just reaches the top is √(2g·h), where h is the
        // screen height minus the bottom padding minus the ball size. With g 0.0036 px/ms² and h
        // 1000 px this is about 2.68, so the limit is -2.68 px/ms. Call this after the parent has
        // its size and before any throw; until then the limit is 0 and every upward throw is
        // clamped to a zero start speed.
        yVelLimit = -(float)Math.sqrt(2 * ballPhysics.getGravity() * (parent.getScreenHeight() - parent.getPaddingBottom() - defaultSize));
    }

    /**
     * Stores one launch (start point, start speeds and gravity) and evaluates it at any elapsed
     * time, so update passes stateTimer instead of stepping the motion frame by frame. Positions
     * are in pixels, speeds in px/ms and gravity in px/ms².
     */
    private class BallPhysics{
        private int initialY,initialX; //Initial positions in x and y
        private float initialYSpeed, initialXSpeed; //Initial speeds in x and y
        private float gravity; //Gravity

        BallPhysics(float grav) { gravity = grav;}

        void setInitialY(int ys){
            initialY = ys;
        }

        void setInitialYSpeed(float ys){initialYSpeed = ys;}

        float getInitialYSpeed(){return initialYSpeed;}

        float getGravity(){return gravity;}

        //Gets the current y position according to the elapsed time
        int getCurrentYPosition(float deltaTime){
            // Motion under constant acceleration, y0 + v·t + ½g·t², truncated to int; for example,
            // y0 500, v -2, t 100 and g 0.0036 give 500 − 200 + 18 = 318.
            return (int) (initialY + initialYSpeed * deltaTime + gravity * 0.5f * deltaTime * deltaTime);
        }

        int getCurrentXPosition(float deltaTime){
            // There is no acceleration in x, so x changes linearly with time.
            return (int) (initialX + initialXSpeed * deltaTime);
        }

        public void setInitialX(int x) { initialX = x; }

        public void setInitialXSpeed(float xVel) { initialXSpeed = xVel; }
    }

    /**
     * Loads the six sounds, four effect drawables and both ball sheets, and converts the sizes
     * from dp for the device. Every effect starts hidden, and the ball has no bounds or state
     * until addBall runs.
     */
    public MarcianoBall(GameView gameView, Marcianito marcianito, InfoLabel ifl){
        parent = gameView;
        this.marcianito = marcianito;
        infoLabel = ifl;
        //Loads the sound effects
        pool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
        bounceSoundID = pool.load(gameView.getContext(), R.raw.bounce, 1);
        successSoundID = pool.load(gameView.getContext(), R.raw.success, 1);
        shakeSoundID = pool.load(gameView.getContext(), R.raw.ball_shake, 1);
        ballOutSoundID = pool.load(gameView.getContext(), R.raw.ball_out, 1);
        ballThrowID = pool.load(gameView.getContext(), R.raw.ball_throw, 1);
        ballTakeInID = pool.load(gameView.getContext(), R.raw.ball_take_in, 1);
        shine2 = gameView.getContext().getResources().getDrawable(R.drawable.shine_2);
        shine1 = gameView.getContext().getResources().getDrawable(R.drawable.shine_1);
        shine3 = gameView.getContext().getResources().getDrawable(R.drawable.shine_3);
        lightRay = gameView.getContext().getResources().getDrawable(R.drawable.light_ray);
        shine1.setVisible(false, false);
        shine2.setVisible(false, false);
        shine3.setVisible(false, false);
        lightRay.setVisible(false, false);
        // Converting the sizes from dp makes the layout scale with screen density.
        defaultSize = Utils.dpToPx(75, gameView.getContext());
        shine2Size = Utils.dpToPx(125, gameView.getContext());
        shine1Size = Utils.dpToPx(450, gameView.getContext());
        jumpHeight = Utils.dpToPx(25, gameView.getContext());
        rayLength = Utils.dpToPx(200, gameView.getContext());
        rayThickness = Utils.dpToPx(20, gameView.getContext());
        // Both sheets loop with the same frame count and cell size; they differ only in speed, 40
        // for the first and 45 for the shake sheet.
        animation1 = new Animation(BitmapFactory.decodeResource(gameView.getContext().getResources(), R.drawable.ball_animation_1), BALL_ANIM_FRAMES, BALL_CELL_SIZE, ANIM_SPEED_1);
        animation2 = new Animation(BitmapFactory.decodeResource(gameView.getContext().getResources(), R.drawable.ball_animation_2), BALL_ANIM_FRAMES, BALL_CELL_SIZE, ANIM_SPEED_2);
        animation1.setLoop(true);
        animation2.setLoop(true);
        // Gravity of 3600 dp/s² expressed in px/ms²; the 1e-6 factor turns seconds squared into
        // milliseconds squared, giving 0.0036 px/ms² at density 1.
        ballPhysics = new BallPhysics(Utils.dpToPxFloat(3600, gameView.getContext()) * 1e-6f);
    }

    /*
        Calculates after how many shakes the marcianito escapes;
        3 shakes means it is caught
     */
    private int calculateShakes(int id){
        //Uses the higher of the two levels
        float maxLevel = Math.max(infoLabel.getCp(), infoLabel.getReal());
        //The probability grows with the level and the marcianito's own weighing
        float probability = maxLevel * 0.005f + Marcianito.getProbabilityWeighingByID(id);
        // probability is the chance of escape. A draw at or above it returns 3, a catch; otherwise
        // the result is 0 or 1 shakes before the escape. For example, levels 80 and 100 with a
        // weighing of 0.1 give 0.6, a 40 % chance of a catch. A probability of 1 or more always
        // escapes, and 0 or less always catches.
        return Math.random() >= probability ? 3 : (int)(Math.random() * 2);
    }

    /**
     * Balls left, as loaded from preferences and lowered by one on each accepted throw.
     */
    public int getBallNum() { return ballNum;}

}
