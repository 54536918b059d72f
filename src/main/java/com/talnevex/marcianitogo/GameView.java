package com.talnevex.marcianitogo;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.core.view.MotionEventCompat;

import java.util.TreeMap;

import org.apache.commons.math3.distribution.NormalDistribution;

/**
 * Surface view that runs the capture scene: draws it and handles ball throws.
 */
public class GameView extends SurfaceView
        implements SurfaceHolder.Callback {
    /**
     * The thread that actually draws the animation
     */
    private GameThread captureThread;
    private Marcianito marcianito;
    private InfoLabel infoLabel;
    private MarcianoBall marcianoBall;

    private Paint paint;

    private MediaPlayer player;

    private int screenWidth, screenHeight;
    private int belowMargin;
    //keep track of touch events
    private float firstX, firstY;
    private long touchTime;
    //set once the view proportions are known; updates only run after that
    public boolean measuresTaken = false;

    public void setSound(boolean b) {
        marcianoBall.setSound(b);
    }

    public void setMediaPlayer(MediaPlayer mediaPlayer) {
        player = mediaPlayer;
    }

    public void pauseMusic() {
        if (player != null) player.pause();
    }

    public void startMusic() {
        if (player != null) player.start();
    }

    public GameView(Context c, AttributeSet attrs, int defStyle) {
        super(c, attrs, defStyle);
        init(c);
    }

    public GameView(Context c, AttributeSet attrs) {
        super(c, attrs);
        init(c);
    }

    public GameView(Context c) {
        super(c);
        init(c);
    }

    private void init(Context c) {
        // register our interest in hearing about changes to our surface
        captureThread = new GameThread(this);
        SurfaceHolder holder = getHolder();
        holder.addCallback(this);

        belowMargin = Utils.dpToPx(12, c);
        int fontSize = Utils.spToPx(14, c);
        paint = new Paint();
        paint.setTextSize(fontSize);
        paint.setColor(Color.WHITE);

        // r and cp are |ceil(sample * 100)|. A sample of 0.3712 gives 38. A sample of -0.371 gives
        // ceil(-37.1) = -37, so 37.
        NormalDistribution normDistribution = new NormalDistribution(0, 0.4248927);
        int r = (int) Math.abs(Math.ceil(normDistribution.sample() * 100));
        int cp = (int) Math.abs(Math.ceil(normDistribution.sample() * 100));

        // Clamped to 1..200, so the label never shows 0.
        if (r == 0) r = 1;
        else if (r > 200) r = 200;

        if (cp == 0) cp = 1;
        else if (cp > 200) cp = 200;

        int id = getRandomType();
        marcianito = new Marcianito(c, id);
        infoLabel = new InfoLabel(c, r, cp);
        marcianoBall = new MarcianoBall(this, marcianito, infoLabel);
    }

    public int getMarcianoID(){
        return marcianito.getId();
    }

    /**
     * The first call only paints black and takes measurements. Actors are drawn from the next
     * frame, and updates only run after that.
     */
    protected void drawStage(Canvas canvas) {
        if (!measuresTaken) {
            canvas.drawColor(Color.BLACK);
            setMeasures(canvas);
            measuresTaken = true;
        } else {
            // CLEAR wipes the previous frame to transparent, not black.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            if (marcianito.isVisible()) marcianito.draw(canvas);
            if (marcianoBall.isVisible()) marcianoBall.draw(canvas);
            if (infoLabel.isVisible()) infoLabel.draw(canvas);
            canvas.drawText(String.valueOf(marcianoBall.getBallNum()), canvas.getWidth() * 0.5f, canvas.getHeight() - belowMargin, paint);
        }
    }

    public void setBallData(SharedPreferences gameData) {
        marcianoBall.setBallData(gameData);
    }

    public void update(long dt) {
        marcianito.update(dt);
        infoLabel.update(dt);
        marcianoBall.update(dt);
    }

    private void setMeasures(Canvas canvas) {

        screenWidth = canvas.getWidth();
        screenHeight = canvas.getHeight();

        // Height is 30% of the canvas and width 0.672 of that: a 1000 px canvas gives 300 × 201,
        // and MINI gets 150 × 100.
        int mH = (int) (canvas.getHeight() * 0.3f);
        int mW = (int) (mH * 0.672f);

        //Special size for MINI
        if (marcianito.getId() == Marcianito.ID.MINI) {
            mH /= 2;
            mW /= 2;
        }

        float cX = canvas.getWidth() * 0.5f;
        // The label's centre is placed so its bottom edge sits belowMargin above the marcianito's
        // top edge.
        float cY = (canvas.getHeight() - mH) * 0.5f - belowMargin - infoLabel.getHeight() * 0.5f;
        infoLabel.setPosition((int) (cX - infoLabel.getWidth() * 0.5f), (int) (cY - infoLabel.getHeight() * 0.5f));
        marcianito.setBounds((getWidth() - mW) / 2, (getHeight() - mH) / 2, mW, mH);
        marcianito.setDefaultSize(mW, mH);
        marcianito.setAnimating(true);

        // The ball is set up only after the screen size is known.
        marcianoBall.updateYVelLimit();
        marcianoBall.addBall();

        if (player != null) player.start();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = MotionEventCompat.getActionMasked(event);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                touchTime = System.currentTimeMillis();
                firstY = event.getY();
                firstX = event.getX();
                return true;
            case MotionEvent.ACTION_UP:
                // Velocity is in px per ms, scaled by 1.1 vertically and 0.9 horizontally; an
                // upward swipe gives a negative y. If up and down fall in the same millisecond,
                // the float division yields infinity or NaN, not an exception. throwBall takes y
                // first.
                float yVelocity = (event.getY() - firstY) / (System.currentTimeMillis() - touchTime) * 1.1f;
                float xVelocity = (event.getX() - firstX) / (System.currentTimeMillis() - touchTime) * 0.9f;
                marcianoBall.throwBall(yVelocity, xVelocity);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /* Callback invoked when the surface dimensions change. */
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
    }

    /*
     * Callback invoked when the Surface has been created and is ready to be
     * used.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        // start the thread here so that we don't busy-wait in run()
        // waiting for the surface to be created
        if (captureThread.getState() == Thread.State.TERMINATED) {
            // A Thread can be started only once, so a terminated one is replaced before
            // restarting.
            captureThread = new GameThread(this);
            captureThread.setRunning(true);
            captureThread.start();
        } else {
            captureThread.setRunning(true);
            captureThread.start();
        }
    }

    /*
     * Callback invoked when the Surface has been destroyed and must no longer
     * be touched. WARNING: after this method returns, the Surface/Canvas must
     * never be touched again!
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
        // we have to tell thread to shut down & wait for it to finish, or else
        // it might touch the Surface after we return and explode
        boolean retry = true;
        // The loop is stopped, then joined, retrying on interrupt, so no frame is drawn after this
        // returns.
        captureThread.setRunning(false);
        while (retry) {
            try {
                captureThread.join();
                retry = false;
            } catch (InterruptedException e) {
            }
        }
    }

    public void dispose() {
        marcianito.dispose();
        marcianoBall.dispose();
    }

    /**
     * Weighted pick over ids 0..16 using cumulative totals, which come to 2285. Draws 0..999 give
     * id 0 (about 43.8%), 1000..1004 give id 1, and 1005 gives id 2. A zero weight would overwrite
     * the previous id's key.
     */
    private int getRandomType() {
        int[] num = {1000, 5, 175, 8, 175, 25, 80, 80, 80, 80, 25, 175, 25, 175, 175, 1, 1};
        TreeMap<Integer, Integer> map = new TreeMap<>();
        int total = 0;
        for (int i = 0; i < num.length; i++) {
            total += num[i];
            map.put(total, i);
        }
        int randomNumber = (int) (Math.random() * total);
        return map.higherEntry(randomNumber).getValue();
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }
}
