/*
 * Discards the offered spec modes and passes one chosen side as an EXACTLY spec for both width and
 * height, so children are laid out in a square.
 */
package pl.solrora.yoodafeedback.core;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A square relative layout; its side is its width when the height exceeds 0.8 of the width,
 * otherwise its height.
 */

public class SquareRelativeLayout extends RelativeLayout{


    public SquareRelativeLayout(Context context) {
        super(context);
    }

    public SquareRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        double maxProportionedHeight = width * 0.8;

        // E.g. width 500 gives a cap of 400: height 450 makes the side 500, while height 300 gives
        // a 300 square inside a 500-wide slot.
        if(height > maxProportionedHeight){
            height = width;
        }

        super.onMeasure(MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
}
