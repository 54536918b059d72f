package com.talnevex.marcianitogo;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Something GameView draws and updates: a box at x, y of width × height with its own paint. It is
 * visible until told otherwise.
 */
public abstract class Actor {
    protected Paint paint = new Paint();
    protected int x, y, width, height;
    private boolean visible = true;

    public abstract void draw(Canvas canvas);

    public abstract void update(long dt);

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * The size is set first, so a subclass that overrides setPosition sees the new size.
     */
    public void setBounds(int x, int y, int width, int height) {
        setSize(width, height);
        setPosition(x, y);
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public int getCenterX() { return x + width / 2; }
    public int getCenterY() { return y + height / 2; }

    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }

    public void setAlpha(int alpha) { paint.setAlpha(alpha); }
}
