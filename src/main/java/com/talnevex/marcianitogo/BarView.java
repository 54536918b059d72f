/*
 * Draws a pill-shaped gauge holding up to 16 vertical bars. Changing the bar count fades the
 * affected bars in or out over 800 ms, then recolours the bars from green through yellow and
 * orange to dark red as the count falls. Bars are drawn into an offscreen bitmap and masked to the
 * rounded inner area with SRC_IN. While unpaused, a background thread posts checks to the UI
 * thread that add one bar back after 5 s without a decrease. setRadarButton must be called before
 * any count change finishes, because the end listener enables or disables that button.
 */
package com.talnevex.marcianitogo;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import androidx.annotation.Nullable;

public class BarView extends View{
    /**
     * Fixed number of bar slots; alphaArray has one entry per slot.
     */
    private final int MAX_LINES = 16;
    private int currentColorIndex = 0;
    /**
     * Index 0 is green and index 3 is dark red; onAnimationEnd picks currentColorIndex from the
     * bar count.
     */
    private int[] alphaArray = new int[MAX_LINES], colorArray = new int[]{Color.rgb(0x00, 0x80, 0x00), Color.rgb(0xCC, 0xCC, 0x00),
            Color.rgb(0xFF, 0x75, 0x1A), Color.rgb(0xB3, 0x24, 0x00)};
    private Bitmap barlinesBitmap;
    private ImageButton radarButton;
    private Paint barPaint, backgroundPaint, xferPaint;
    private RectF rectBackground, rectForeground;
    private boolean pause;
    private float barWidth;
    /**
     * edgeThickness comes from the edgeThickness XML attribute and is 0 when the attribute is
     * unset.
     */
    private int edgeThickness, barHeight;
    private int numOfLines;
    /**
     * Time of the last decrease or refill; a refill waits until 5000 ms have passed since then.
     */
    private long lastUse;

    public BarView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        // init() creates barPaint and xferPaint before onSizeChanged first builds the bitmap that
        // uses them.
        init();

        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.BarView,
                0, 0);

        try {
            edgeThickness = a.getDimensionPixelSize(R.styleable.BarView_edgeThickness, 0);
        } finally {
            a.recycle();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Crear elementos de dibujado
        rectBackground = new RectF(0, 0, w, h);
        rectForeground = new RectF(edgeThickness, edgeThickness, w - edgeThickness, h - edgeThickness);
        // The inner width, less one right padding, is split into 16 slots, and each slot gives up
        // a right-padding gap. For example, with w=340, edge 10 and paddingRight 4: 316/16 − 4 =
        // 15.75 px per bar. Bar 15 then ends at 19.75·15 + 15.75 = 312.
        barWidth = ((float) (w - edgeThickness * 2 - getPaddingRight())) / MAX_LINES - getPaddingRight();
        // barHeight equals the height of the bar bitmap, so each bar fills it top to bottom.
        barHeight = h - edgeThickness * 2 - getPaddingTop() - getPaddingBottom();

        // Configurar los Paint oportunos
        backgroundPaint = new Paint();
        // The vertical gradient runs from light grey at the top to dark grey at the bottom.
        Shader backgroundShader = new LinearGradient((float) w / 2, 0, (float) w / 2, h, Color.parseColor("#BFBFBF"),
                Color.parseColor("#4F4F4F"), Shader.TileMode.CLAMP);
        backgroundPaint.setShader(backgroundShader);

        // Iniciar el bitmap
        updateBarlinesBitmap();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // A corner radius of half the height turns the rectangle into a pill; the black inner pill
        // at 230 leaves an edgeThickness rim.
        canvas.drawRoundRect(rectBackground, (float) getHeight() / 2, (float) getHeight() / 2, backgroundPaint);
        barPaint.setColor(Color.BLACK);
        canvas.drawRoundRect(rectForeground, rectForeground.height() / 2, rectForeground.height() / 2, barPaint);
        // The bitmap is offset by padding plus edge, matching the area that updateBarlinesBitmap
        // sized it for.
        canvas.drawBitmap(barlinesBitmap, getPaddingLeft() + edgeThickness, getPaddingTop() + edgeThickness, null);
    }

    private void init() {
        // The gauge starts full, with all 16 bars opaque.
        numOfLines = MAX_LINES;

        barPaint = new Paint();
        barPaint.setColor(Color.parseColor("#02ca03"));

        xferPaint = new Paint();
        // SRC_IN keeps the source bars only where the destination (the red rounded rect) is
        // opaque. The red therefore only serves as a clip mask and never shows.
        xferPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        // Inicializar la tabla con 255 en todos los valores
        for (int i = 0; i < numOfLines; i++)
            alphaArray[i] = 255;
    }

    public void setPause(boolean pause) {
        this.pause = pause;

        if (!pause) {
            lastUse = System.currentTimeMillis();

            // Each call with pause=false starts a thread that polls every 250 ms until pause
            // becomes true.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    while (!BarView.this.pause) {
                        // The check is posted to the UI thread, so numOfLines, lastUse and the
                        // animation are only changed there.
                        post(new Runnable() {
                            @Override
                            public void run() {
                                // Bars refill one at a time. Dropping from 16 to 12 takes about 4
                                // × 5 s to refill, plus up to 250 ms of polling delay per bar.
                                if (numOfLines < MAX_LINES && System.currentTimeMillis() - lastUse > 5000) {
                                    setNumOfLines(numOfLines + 1);
                                    lastUse = System.currentTimeMillis();
                                }
                            }
                        });

                        try {
                            Thread.sleep(250);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();
        }
    }

    public void setNumOfLines(final int lines) {
        if (lines == numOfLines) return;

        ValueAnimator valueAnimator;

        // The alpha flashes twice: a decrease ends at 0, so the removed bars vanish, and an
        // increase ends at 255.
        if (lines < numOfLines)
            valueAnimator = ValueAnimator.ofInt(255, 0, 255, 0);
        else
            valueAnimator = ValueAnimator.ofInt(0, 255, 0, 255);

        // Calcular los límites (startIndex e endIndex)
        final int startIndex = lines < numOfLines ? lines : numOfLines;
        // Only the slots between the old and new counts animate. Going from 10 to 7 animates slots
        // 7 to 9.
        final int endIndex = lines < numOfLines ? numOfLines : lines;

        // On an increase the count rises at once, so the new bars are drawn while they fade in. On
        // a decrease the count stays until the end, so the fading bars are still drawn, and
        // lastUse is reset to delay refilling.
        if (lines > numOfLines)
            numOfLines = lines;
        else
            lastUse = System.currentTimeMillis();

        valueAnimator.setDuration(800);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                for (int i = startIndex; i < endIndex; i++)
                    alphaArray[i] = (Integer) animation.getAnimatedValue();

                updateBarlinesBitmap();
                invalidate();
            }
        });
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                // The final count is applied here for decreases. For increases it was already set
                // above.
                numOfLines = lines;

                if (numOfLines >= 1)
                    radarButton.setEnabled(true);
                else
                    radarButton.setEnabled(false);


                // Es preciso cambiar currentColorIndex
                if (numOfLines <= MAX_LINES / 4f)
                    currentColorIndex = 3;
                else if (numOfLines <= (float) MAX_LINES / 2)
                    currentColorIndex = 2;
                else if (numOfLines <= (float) 3 * MAX_LINES / 4)
                    currentColorIndex = 1;
                else
                    currentColorIndex = 0;

                updateBarlinesBitmap();
                invalidate();
            }
        });

        valueAnimator.start();
    }

    public int getNumOfLines() {
        return numOfLines;
    }

    private void updateBarlinesBitmap() {
        // Two new bitmaps are allocated on every call, including each animation frame. The view
        // must be larger than its padding plus both edges, or the bitmap size is not positive and
        // createBitmap throws.
        Bitmap backBarlinesBitmap = Bitmap.createBitmap(getWidth() - edgeThickness * 2 - getPaddingLeft() - getPaddingRight(), getHeight() - edgeThickness * 2 - getPaddingTop() - getPaddingBottom(), Bitmap.Config.ARGB_8888);
        barlinesBitmap = Bitmap.createBitmap(backBarlinesBitmap.getWidth(), backBarlinesBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvasBars = new Canvas(backBarlinesBitmap), canvasInfo = new Canvas(barlinesBitmap);

        // Dibujar las barras en el bitmap temporal
        barPaint.setColor(colorArray[currentColorIndex]);
        for (int i = 0; i < numOfLines; i++) {
            // The left edge is i·(barWidth + paddingRight), so paddingRight acts as the gap
            // between bars.
            float left = barWidth * i + (i * getPaddingRight());

            barPaint.setAlpha(alphaArray[i]);
            canvasBars.drawRect(left, 0, left + barWidth, barHeight, barPaint);
        }

        // Alpha is reset so the mask is fully opaque; otherwise the last bar's alpha would fade
        // every bar through SRC_IN.
        barPaint.setAlpha(255);
        barPaint.setColor(Color.RED);
        canvasInfo.drawRoundRect(new RectF(0, 0, barlinesBitmap.getWidth(), barlinesBitmap.getHeight()), (float) barlinesBitmap.getHeight() / 2, (float) barlinesBitmap.getHeight() / 2, barPaint);

        // Drawing the bars onto the red mask with SRC_IN clips them to the rounded shape.
        canvasInfo.drawBitmap(backBarlinesBitmap, 0, 0, xferPaint);
    }

    public void setRadarButton(ImageButton radarButton) {
        this.radarButton = radarButton;
    }
}
