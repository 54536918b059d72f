package com.talnevex.marcianitogo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Plays frames from a sprite sheet in row order, left to right, each shown for frameDuration.
 */
public class Animation {
    // Sprite sheet containing all the frames
    private Bitmap spriteSheet;
    // Grid size of the sprite sheet and duration of each frame
    private int rows, columns, frameDuration;
    private boolean loop;
    // Individual frame width and height values
    private int sWidth, sHeight;

    public Animation(Bitmap spriteSheet, int columns, int rows, int frameDuration) {
        this.spriteSheet = spriteSheet;

        this.rows = rows;
        this.columns = columns;
        this.frameDuration = frameDuration;

        // Calculate the width of a single frame
        sWidth = spriteSheet.getWidth() / columns;
        // Calculate the height of a single frame
        sHeight = spriteSheet.getHeight() / rows;
    }

    /**
     * The recycled check lets dispose be called more than once.
     */
    public void dispose() {
        if (!spriteSheet.isRecycled()) spriteSheet.recycle();
    }

    public void drawCurrentFrame(Canvas canvas, long elapsedTime, Rect canvasRect, Paint p) {
        int index = getCurrentFrameIndex(elapsedTime);

        int x = index % columns;
        // With 4 columns, index 6 gives x 2 and y 1.
        int y = (index - x) / columns;

        Rect source = new Rect(sWidth * x, sHeight * y, sWidth * x + sWidth, sHeight * y + sHeight);

        canvas.drawBitmap(spriteSheet, source, canvasRect, p);
    }

    public int getCurrentFrameIndex(long elapsedTime) {
        // Once the full duration has passed, a non-looping animation holds the last frame and a
        // looping one wraps elapsed time modulo the duration.
        if (elapsedTime >= getAnimationDuration() && !loop) {
            return (columns * rows) - 1;
        } else if (elapsedTime >= getAnimationDuration() && loop) {
            return ((int) (elapsedTime % getAnimationDuration())) / frameDuration;
        }

        return ((int) elapsedTime) / frameDuration;
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    /**
     * A 4x2 sheet with 100 ms frames lasts 800 ms.
     */
    public int getAnimationDuration() {
        return (columns * rows * frameDuration);
    }
}
