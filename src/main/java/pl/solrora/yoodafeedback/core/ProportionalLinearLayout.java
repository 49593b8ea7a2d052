/*
 * Measures a LinearLayout at its offered width and at the smaller of the offered height and 0.8 of
 * that width, both passed as EXACTLY specs whatever modes were offered.
 */
package pl.solrora.yoodafeedback.core;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A linear layout whose height is capped at 0.8 of its width.
 */

public class ProportionalLinearLayout extends LinearLayout {


    public ProportionalLinearLayout(Context context) {
        super(context);
    }

    public ProportionalLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProportionalLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        double maxProportionedHeight = width * 0.8;

        // E.g. width 500 gives a cap of 400: an offered height of 600 becomes 400, and 300 stays
        // 300.
        int measuredHeight = height > maxProportionedHeight ?
                (int) Math.floor(width * 0.8) : height;

        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
    }
}
