/*
 * Draws a translucent pill with the text "Marcianito <r>% real / PC<cp>". Its size is fixed in the
 * constructor from the text bounds plus padding. setPosition must be called before draw, because
 * draw uses the bounds rectangle that setPosition builds. update does nothing, so the label never
 * changes once placed.
 */
package com.talnevex.marcianitogo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

public class InfoLabel extends Actor {

    private int padding;

    private String textName;
    private Rect textBounds;
    /**
     * Null until setPosition is called.
     */
    private RectF bounds;

    private int real;
    private int cp;

    public InfoLabel(Context c, int r, int cp){
        paint.setTextSize(Utils.spToPx(15, c));
        padding = Utils.dpToPx(24, c);
        textBounds = new Rect();

        this.cp = cp;
        real = r;
        textName = "Marcianito " + real + "% real"+ "   /  PC" + cp;
        paint.getTextBounds(textName, 0, textName.length(), textBounds);
        // With text measuring 300 × 40 px and padding of 72 px (24 dp at 3x density), the label is
        // 444 × 184 px.
        setSize((int) (textBounds.width() + padding * 2f), (int) (textBounds.height() + padding * 2f));
    }

    @Override
    public void draw(Canvas canvas) {
        paint.setColor(Color.parseColor("#696b6e"));
        paint.setAlpha(60);
        // A corner radius of half the height gives fully rounded ends.
        canvas.drawRoundRect(bounds, height * 0.5f, height * 0.5f, paint);
        paint.setColor(Color.WHITE);
        paint.setAlpha(255);
        // Text bounds are measured from the baseline, so this baseline puts the text's middle at
        // the pill's vertical center.
        canvas.drawText(textName, x + padding, bounds.centerY() - textBounds.exactCenterY(), paint);
    }

    public int getCp(){
        return cp;
    }

    public int getReal(){
        return real;
    }

    @Override
    public void update(long dt) {

    }

    @Override
    public void setPosition(int x, int y) {
        super.setPosition(x, y);
        bounds = new RectF(x, y, x + width, y + height);
    }
}
