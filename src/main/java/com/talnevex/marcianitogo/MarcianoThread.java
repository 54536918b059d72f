/*
 * Runs a MarcianoView's draw loop on its own thread while the running flag is true. Each pass
 * calls update with the elapsed milliseconds once the view's measures are taken, locks the surface
 * canvas, has the view draw on it, posts it, then sleeps 60 ms. setRunning(true) must come before
 * start(), or run() exits at once.
 */
package com.talnevex.marcianitogo;

import android.graphics.Canvas;

public class MarcianoThread extends Thread {
    private volatile boolean running = false; //Is thread running?
    private MarcianoView marcianoView; //Instance of MarcianoView
    private long lastTime;

    public MarcianoThread(MarcianoView marcianoView){
        super();
        this.marcianoView = marcianoView;
    }

    //Set running variable
    public void setRunning(boolean run) {
        running = run;
    }

    @Override
    public void run() {
        while (running) {
            //game loop

            long deltaTime = 0;
            if(marcianoView.measuresTaken) {
                //Calculate delta time
                if (lastTime != 0) {
                    // lastTime is set after each draw, so this covers the 60 ms sleep plus update
                    // time; the first pass sends 0.
                    deltaTime = System.currentTimeMillis() - lastTime;
                }
                marcianoView.update(deltaTime);
            }
            Canvas canvas = marcianoView.getHolder().lockCanvas();
            if(canvas != null) {
                synchronized (marcianoView.getHolder()) {
                    marcianoView.drawStage(canvas);
                }
                marcianoView.getHolder().unlockCanvasAndPost(canvas);
            }
            lastTime = System.currentTimeMillis();
            //wait for the next game loop
            try {
                sleep(60);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }
    }

}
