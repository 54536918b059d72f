/*
 * Runs a GameView's frame loop on its own thread until setRunning(false). Each pass calls update
 * with the elapsed milliseconds, once measuresTaken is set, then locks the holder's canvas and
 * draws under the holder's lock. It then posts the frame and sleeps 30 ms.
 */
package com.talnevex.marcianitogo;

import android.graphics.Canvas;

public class GameThread extends Thread {
    private GameView captureView;
    /**
     * Volatile, so a stop requested from another thread reaches the loop.
     */
    private volatile boolean running = false;

    /**
     * Zero until the first pass ends, so the first update gets a delta of 0.
     */
    private long lastTime;

    public GameThread(GameView gameView) {
        captureView = gameView;
    }

    public void setRunning(boolean b) {
        running = b;
    }

    @Override
    public void run() {
        while (running) {
            if (captureView.measuresTaken) {
                long deltaTime = 0;
                if (lastTime != 0) {
                    // Set after drawing and before the sleep, so the delta covers the 30 ms sleep
                    // plus update time, a little over 30 ms.
                    deltaTime = System.currentTimeMillis() - lastTime;
                }
                captureView.update(deltaTime);
            }
            Canvas c = captureView.getHolder().lockCanvas();
            // Null when no canvas is available; that frame's drawing is skipped.
            if (c != null) {
                synchronized (captureView.getHolder()) {
                    captureView.drawStage(c);
                }
                captureView.getHolder().unlockCanvasAndPost(c);
            }
            lastTime = System.currentTimeMillis();
            try {
                sleep(30, 0);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
