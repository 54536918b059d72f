/*
 * A View that draws one still icon for an id, following the same id rules as Marcianito. NORMAL,
 * MINI and NEGATIVE use the base icon and other ids the variant icon; NEGATIVE is inverted, and
 * the same ids get the same multiply tints, with GHOST faded. setIconByID sets the bitmap and
 * paint, while onSizeChanged records the size and places the icon bottom-centred, at 75 percent
 * for MINI. setIconByID also redoes the placement once a size is known.
 */
package com.talnevex.marcianitogo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

public class MarcianoIcon extends View {

    /**
     * The last size from onSizeChanged; it is zero until the first layout, which setIconByID uses
     * to tell whether placement can be computed yet.
     */
    private int MAX_WIDTH, MAX_HEIGHT;
    private Bitmap sprite;
    private Paint paint;
    private RectF bounds;
    /**
     * Read in onSizeChanged as well as in setIconByID, so the MINI scale applies whichever runs
     * first.
     */
    private int id;

    public MarcianoIcon(Context context) {
        super(context);
        init();
    }

    public MarcianoIcon(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MarcianoIcon(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        paint = new Paint();

        // With filtering, dithering and anti-aliasing off, the scaled bitmap keeps hard pixel
        // edges instead of being smoothed.
        paint.setAntiAlias(false);
        paint.setDither(false);
        paint.setFilterBitmap(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // A null source rectangle draws the whole bitmap, stretched into bounds.
        if(sprite != null)
            canvas.drawBitmap(sprite, null, bounds, paint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        MAX_WIDTH = w;
        MAX_HEIGHT = h;

        int spriteWidth = MAX_WIDTH;
        int spriteHeight = MAX_HEIGHT;

        // The compound assignment truncates back to int, so a 100 by 80 view gives a 75 by 60 MINI
        // icon.
        if(id == Marcianito.ID.MINI) {
            spriteWidth *= 0.75f;
            spriteHeight *= 0.75f;
        }

        // Centred horizontally and resting on the bottom edge: in that MINI example, bounds run
        // from 12.5 to 87.5 across and from 20 to 80 down.
        bounds = new RectF((w - spriteWidth) * 0.5f, h - spriteHeight, (w + spriteWidth) * 0.5f, h);
    }

    public void setIconByID(int id) {
        this.id = id;
        // Alpha and colour filter are reset first because the paint outlives each call, and the
        // view can be reused for another id after GHOST or a tinted one.
        paint.setAlpha(255);

        Bitmap spriteSheet;
        if(id == Marcianito.ID.NORMAL || id == Marcianito.ID.MINI || id == Marcianito.ID.NEGATIVE)
            spriteSheet = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.m_ic);
        else
            spriteSheet = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.m_var_ic);

        if(id == Marcianito.ID.NEGATIVE)
            spriteSheet = Utils.invertBitmap(spriteSheet);

        sprite = spriteSheet;

        if(paint.getColorFilter() != null)
            paint.setColorFilter(null);

        // Before the first layout both sizes are zero, and onSizeChanged computes bounds later.
        // After layout a new id may not trigger onSizeChanged, so the placement is redone here.
        if(MAX_HEIGHT > 0 && MAX_WIDTH > 0) {
            int spriteWidth = MAX_WIDTH;
            int spriteHeight = MAX_HEIGHT;

            if (id == Marcianito.ID.MINI) {
                spriteWidth *= 0.75f;
                spriteHeight *= 0.75f;
            }
            bounds = new RectF((MAX_WIDTH - spriteWidth) * 0.5f, MAX_HEIGHT - spriteHeight, (MAX_WIDTH + spriteWidth) * 0.5f, MAX_HEIGHT);
        }

        switch(id) {

            case Marcianito.ID.NORMAL:
            case Marcianito.ID.MINI:
                break;

            case Marcianito.ID.GOLDEN:
                paint.setColorFilter(new PorterDuffColorFilter(Color.argb(255, 255, 255, 51), PorterDuff.Mode.MULTIPLY));
                break;

            case Marcianito.ID.SILVER:
                paint.setColorFilter(new PorterDuffColorFilter(Color.argb(255, 255, 255, 255), PorterDuff.Mode.MULTIPLY));
                break;

            case Marcianito.ID.SHADOW:
                paint.setColorFilter(new PorterDuffColorFilter(Color.argb(255, 63, 63, 63), PorterDuff.Mode.MULTIPLY));
                break;

            case Marcianito.ID.RED:
                paint.setColorFilter(new PorterDuffColorFilter(Color.argb(255, 255, 0, 0), PorterDuff.Mode.MULTIPLY));
                break;

            case Marcianito.ID.GHOST:
                paint.setColorFilter(new PorterDuffColorFilter(Color.argb(255, 255, 255, 255), PorterDuff.Mode.MULTIPLY));
                paint.setAlpha(70);
                break;

            case Marcianito.ID.FROZEN:
                paint.setColorFilter(new PorterDuffColorFilter(Color.argb(255, 196, 255, 255), PorterDuff.Mode.MULTIPLY));
                break;

            case Marcianito.ID.PINK:
                paint.setColorFilter(new PorterDuffColorFilter(Color.argb(255, 255, 51, 255), PorterDuff.Mode.MULTIPLY));
                break;

            case Marcianito.ID.POISON:
                paint.setColorFilter(new PorterDuffColorFilter(Color.argb(255, 153, 51, 255), PorterDuff.Mode.MULTIPLY));
                break;

            case Marcianito.ID.FAIRY:
                paint.setColorFilter(new PorterDuffColorFilter(Color.argb(255, 238, 130, 238), PorterDuff.Mode.MULTIPLY));
                break;

            case Marcianito.ID.AQUA:
                paint.setColorFilter(new PorterDuffColorFilter(Color.argb(255, 135, 206, 235), PorterDuff.Mode.MULTIPLY));
                break;

            case Marcianito.ID.DELUXE:
                paint.setColorFilter(new PorterDuffColorFilter(Color.argb(255, 65, 105, 225), PorterDuff.Mode.MULTIPLY));
                break;

            case Marcianito.ID.DIRT:
                paint.setColorFilter(new PorterDuffColorFilter(Color.argb(255, 179, 128, 51), PorterDuff.Mode.MULTIPLY));
                break;

            case Marcianito.ID.GRASS:
                paint.setColorFilter(new PorterDuffColorFilter(Color.argb(255, 50, 205, 50), PorterDuff.Mode.MULTIPLY));
                break;

            case Marcianito.ID.DIAMOND:
                paint.setColorFilter(new PorterDuffColorFilter(Color.argb(255, 0, 255, 255), PorterDuff.Mode.MULTIPLY));
                break;
        }

        // invalidate schedules onDraw so that the new bitmap and paint appear.
        invalidate();
    }
}
