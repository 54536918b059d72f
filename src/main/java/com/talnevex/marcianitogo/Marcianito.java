/*
 * An animated actor drawn on an Android Canvas, whose look depends on one of the seventeen ids in
 * ID. setAppearanceByID picks one of two sprite sheets, inverts it for NEGATIVE, builds an
 * Animation from it and sets the inherited paint's tint and alpha. draw renders the frame for the
 * accumulated time into the x, y, width, height rectangle, and update only advances that time
 * while animating is set. getProbabilityWeighingByID maps each id to a fixed weight.
 */
package com.talnevex.marcianitogo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;

public class Marcianito extends Actor {

    /**
     * Set only through setDefaultSize and not used for drawing here; the drawn size comes from
     * width and height.
     */
    private int defaultWidth, defaultHeight;

    public static class ID {
        public static final int NORMAL = 0;
        public static final int GOLDEN = 1;
        public static final int MINI = 2;
        public static final int SILVER = 3;
        public static final int RED = 4;
        public static final int SHADOW = 5;
        public static final int GHOST = 6;
        public static final int FROZEN = 7;
        public static final int PINK = 8;
        public static final int POISON = 9;
        public static final int FAIRY = 10;
        public static final int AQUA = 11;
        public static final int DELUXE = 12;
        public static final int DIRT = 13;
        public static final int GRASS = 14;
        public static final int DIAMOND = 15;
        public static final int NEGATIVE = 16;
    }

    private Animation animation;
    private int id;

    /**
     * Sum of the time steps given to update while animating; the Animation picks its frame from
     * it.
     */
    private long elapsedTime = 0;
    private boolean animating;

    public Marcianito(Context context, int id) {

        // setAppearanceByID creates the Animation, so it must run before setLoop, which would
        // otherwise hit null.
        setAppearanceByID(context, id);
        animation.setLoop(true);
    }

    @Override
    public void draw(Canvas canvas) {
        // The Rect is rebuilt on each draw from the current x, y, width and height, so moves and
        // resizes take effect at once.
        if(animation != null)
            animation.drawCurrentFrame(canvas, elapsedTime, new Rect(x, y, x + width, y + height), paint);
    }

    @Override
    public void update(long elapsedTime) {
        if(animating)
            this.elapsedTime += elapsedTime;
    }

    public int getDefaultWidth() { return defaultWidth; }
    public int getDefaultHeight() { return  defaultHeight; }
    public void setDefaultSize(int width, int height) {
        defaultWidth = width;
        defaultHeight = height;
    }

    public void setAnimating(boolean animating) { this.animating = animating; }

    public int getId() { return id; }

    public void setAppearanceByID(Context context, int id) {
        this.id = id;
        // The paint is reused across calls, GHOST lowers the alpha and the tinted IDs set a filter,
        // so full opacity is restored and the previous tint cleared first.
        paint.setAlpha(255);
        paint.setColorFilter(null);

        Bitmap spriteSheet;
        // NORMAL, MINI and NEGATIVE use the base sheet; every other id uses the variant sheet,
        // which the switch below tints.
        if(id == ID.NORMAL || id == ID.MINI || id == ID.NEGATIVE)
            spriteSheet = BitmapFactory.decodeResource(context.getResources(), R.drawable.sprite_sheet);
        else
            spriteSheet = BitmapFactory.decodeResource(context.getResources(), R.drawable.sprite_sheet_variant);

        if(id == ID.NEGATIVE) {
            // NEGATIVE gets its colours from the inverted bitmap and has no case below, so it is
            // drawn without a tint.
            spriteSheet = Utils.invertBitmap(spriteSheet);
        }

        animation = new Animation(spriteSheet, 16, 8, 60);
        // Each tint multiplies every pixel channel by the given value over 255. GOLDEN keeps red
        // and green and scales blue by 51/255, about 0.2, while white, as for SILVER, leaves
        // pixels unchanged.
        switch(id) {
            case ID.NORMAL:
            case ID.MINI:
                break;

            case ID.GOLDEN:
                paint.setColorFilter(new PorterDuffColorFilter(Color.argb(255, 255, 255, 51), PorterDuff.Mode.MULTIPLY));
                break;

            case ID.SILVER:
                paint.setColorFilter(new PorterDuffColorFilter(Color.argb(255, 255, 255, 255), PorterDuff.Mode.MULTIPLY));
                break;

            case ID.SHADOW:
                paint.setColorFilter(new PorterDuffColorFilter(Color.argb(255, 63, 63, 63), PorterDuff.Mode.MULTIPLY));
                break;

            case ID.RED:
                paint.setColorFilter(new PorterDuffColorFilter(Color.argb(255, 255, 0, 0), PorterDuff.Mode.MULTIPLY));
                break;

            case ID.GHOST:
                paint.setColorFilter(new PorterDuffColorFilter(Color.argb(255, 255, 255, 255), PorterDuff.Mode.MULTIPLY));
                // An alpha of 70 out of 255 draws GHOST at about 27 percent opacity.
                paint.setAlpha(70);
                break;

            case ID.FROZEN:
                paint.setColorFilter(new PorterDuffColorFilter(Color.argb(255, 196, 255, 255), PorterDuff.Mode.MULTIPLY));
                break;

            case ID.PINK:
                paint.setColorFilter(new PorterDuffColorFilter(Color.argb(255, 255, 51, 255), PorterDuff.Mode.MULTIPLY));
                break;

            case ID.POISON:
                paint.setColorFilter(new PorterDuffColorFilter(Color.argb(255, 153, 51, 255), PorterDuff.Mode.MULTIPLY));
                break;

            case ID.FAIRY:
                paint.setColorFilter(new PorterDuffColorFilter(Color.argb(255, 238, 130, 238), PorterDuff.Mode.MULTIPLY));
                break;

            case ID.AQUA:
                paint.setColorFilter(new PorterDuffColorFilter(Color.argb(255, 135, 206, 235), PorterDuff.Mode.MULTIPLY));
                break;

            case ID.DELUXE:
                paint.setColorFilter(new PorterDuffColorFilter(Color.argb(255, 65, 105, 225), PorterDuff.Mode.MULTIPLY));
                break;

            case ID.DIRT:
                paint.setColorFilter(new PorterDuffColorFilter(Color.argb(255, 179, 128, 51), PorterDuff.Mode.MULTIPLY));
                break;

            case ID.GRASS:
                paint.setColorFilter(new PorterDuffColorFilter(Color.argb(255, 50, 205, 50), PorterDuff.Mode.MULTIPLY));
                break;

            case ID.DIAMOND:
                paint.setColorFilter(new PorterDuffColorFilter(Color.argb(255, 0, 255, 255), PorterDuff.Mode.MULTIPLY));
                break;
        }
    }

    public void dispose() {
        animation.dispose();
    }

    /**
     * Returns a fixed weight between 0.1 and 0.4 for each id from NORMAL to NEGATIVE, shared by
     * the ids grouped in one case, and 0 for any other value.
     */
    public static float getProbabilityWeighingByID(int id) {
        switch(id) {
            case ID.NORMAL:
                return 0.1f;
            case ID.GOLDEN:
                return 0.35f;
            case ID.MINI:
            case ID.RED:
            case ID.AQUA:
            case ID.DIRT:
            case ID.GRASS:
                return 0.15f;
            case ID.SILVER:
                return 0.3f;
            case ID.SHADOW:
            case ID.FROZEN:
            case ID.PINK:
            case ID.POISON:
                return 0.2f;
            case ID.GHOST:
            case ID.FAIRY:
            case ID.DELUXE:
                return 0.25f;
            case ID.DIAMOND:
            case ID.NEGATIVE:
                return 0.4f;
            default:
                return 0.0f;
        }
    }
}
