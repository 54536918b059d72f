/*
 * Converts dp and sp sizes to pixels from the context's display metrics, and builds
 * colour-inverted copies of bitmaps; every helper is static and keeps no state.
 */
package com.talnevex.marcianitogo;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.TypedValue;

public class Utils {

    /**
     * 75 dp is 150 px at density 2.
     */
    public static int dpToPx(int dp, Context context) {
        // Rounds to the nearest whole pixel, so 3 dp at density 1.5 (4.5 px) gives 5.
        return Math.round(dpToPxFloat(dp, context));
    }

    public static float dpToPxFloat(int dp, Context context) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static int spToPx(int sp, Context context) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
                context.getResources().getDisplayMetrics()));
    }

    /**
     * A new bitmap with each colour channel inverted and the alpha kept.
     */
    public static Bitmap invertBitmap(Bitmap source) {
        int width = source.getWidth(), height = source.getHeight();
        int[] pixels = new int[width * height];
        // A stride equal to the width packs the rows one after another, so pixel (col, row) lands
        // at index row * width + col.
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        // Keeps the alpha byte and flips the 24 colour bits, so an opaque 0xFF102030 becomes
        // 0xFFEFDFCF.
        for (int i = 0; i < pixels.length; i++)
            pixels[i] = (pixels[i] & 0xFF000000) | (~pixels[i] & 0x00FFFFFF);
        // The copy is always ARGB_8888, whatever the source's config.
        Bitmap inverted = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        inverted.setPixels(pixels, 0, width, 0, 0, width, height);
        return inverted;
    }
}
