/*
 * Keeps a LinearLayout square at the smaller of the two sizes it is offered, then measures its
 * children as usual with both sizes set EXACTLY. For example, 800 wide by 600 high becomes 600 by
 * 600, and 500 by 700 becomes 500 by 500. The modes of the incoming specs are ignored; only their
 * sizes count.
 */
package com.talnevex.marcianitogo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class SquareLayout extends LinearLayout {

    private final double mScale = 1d;

    public SquareLayout(Context context) {
        super(context);
    }

    public SquareLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);

        int pickedWidth = (int) ((h * mScale) + 0.5d);

        if (w < pickedWidth) {
            //if width is not enough, calculate height based on desired scale.
            h = (int) ((w / mScale) + 0.5d);

        }else w = pickedWidth;

        super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
    }

}
