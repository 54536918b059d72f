package com.talnevex.marcianitogo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

/**
 * SurfaceView drawn by its own MarcianoThread. The thread runs only between surfaceCreated and
 * surfaceDestroyed.
 */
public class MarcianoView extends SurfaceView implements SurfaceHolder.Callback {

    private Marcianito marcianito; //Marcianito to draw
    private MarcianoThread marcianoThread; //Thread that loops
    private RoundedBitmapDrawable background; //Background drawable
    /**
     * Public so the thread can read it. setMarcianitoID resets it, and the next drawStage sets it
     * again once setMeasures succeeds.
     */
    public boolean measuresTaken = false; //Boolean that indicates if measures are taken


    //Constructors
    public MarcianoView(Context context){
        //Calls default constructor (for new keyword)
        super(context);
        init();
    }

    public MarcianoView(Context context, AttributeSet attrs){
        //Calls attrs constructor (for xml keyword)
        super(context, attrs);
        init();
    }

    public MarcianoView(Context context, AttributeSet attrs, int defStyleAttr) {
        //Calls attr and style constructor
        super(context, attrs, defStyleAttr);
        init();
    }



    //Init method
    private void init(){
        getHolder().addCallback(this); //Add current view to holder
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.space_background);
        background = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
        background.setCornerRadius(getResources().getDimensionPixelSize(R.dimen.corner_radius));
        // Created here but started only in surfaceCreated.
        marcianoThread = new MarcianoThread(this);

    }

    //Draw method
    protected void drawStage(Canvas canvas) {
        // Clears to transparent so the previous frame does not show through.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR); //Clears canvas
        if(!measuresTaken) { //If measures are not taken take them
            // A frame that takes measures draws nothing, so the sprite appears on the following
            // frame.
            measuresTaken = setMeasures(canvas);
        }
        else if(marcianito != null && marcianito.isVisible() ){ //Draw Marcianito if visible
                marcianito.draw(canvas);
        }
    }

    //Dispose resources
    public void dispose(){
        // Needs setMarcianitoID to have been called first.
        marcianito.dispose();
    }

    //Set Marciano sprite
    public void setMarcianitoID(int id){
        marcianito = new Marcianito(getContext(), id);
        measuresTaken = false;
    }

    //Update Marcianito according schematics
    public void update(long deltatime){
        // The thread calls this only after measuresTaken is true, which needs a non-null
        // marcianito.
        marcianito.update(deltatime);
    }

    //Define sizes and positions
    private boolean setMeasures(Canvas canvas) {
        //Marcianito is bigger than background, so downscale him
        if(marcianito == null) return false;
        // Sizes come from the canvas height. For example, a height of 1000 gives scale 672 and
        // height 1000, and MINI gives 336 and 500.
        int marcianitoScale = (int) (canvas.getHeight() * 0.672f); //Scale of Marcianito
        int marcianitoHeight = canvas.getHeight(); //Height of Marcianito to fit it in canvas
        if(marcianito.getId() == Marcianito.ID.MINI) { //Special case, halve the size for MINI
            marcianitoHeight = canvas.getHeight() / 2;
            marcianitoScale /= 2;
        }
        //Define size of background
        background.setBounds(0,0, canvas.getWidth(),canvas.getHeight());
        //Define Marcianito place, seen from bottom

        marcianito.setBounds((int)((canvas.getWidth() - marcianitoScale) * 0.5f),
                getHeight() - marcianitoHeight, marcianitoScale ,marcianitoHeight);
        // Animation starts only once bounds exist.
        marcianito.setAnimating(true);

        // Returning true stops drawStage from measuring again until the sprite changes.
        return true;
    }

    //On surface created set loop running true
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // A Thread cannot be started twice. After surfaceDestroyed has joined the old one it is
        // TERMINATED, so a new one is made.
        if(marcianoThread.getState() == Thread.State.TERMINATED){
            marcianoThread = new MarcianoThread(this);
            marcianoThread.setRunning(true);
            marcianoThread.start();
            return;
        }
        marcianoThread.setRunning(true);
        marcianoThread.start();
    }

    //On surface changed do nothing
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    //On surface destroy end loop
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Joins until it succeeds and ignores interrupts, so the loop has finished with the
        // surface before this returns.
        boolean retry = true;
        marcianoThread.setRunning(false);
        while(retry) {
            try {
                marcianoThread.join();
                retry = false;
            }catch(InterruptedException e){}
        }
    }
}
