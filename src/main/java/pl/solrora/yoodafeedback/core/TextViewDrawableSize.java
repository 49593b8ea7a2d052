/*
 * Reads optional maximum width and height for the compound drawables from styled attributes and
 * shrinks each drawable's bounds to fit, keeping its aspect ratio. All three constructors call
 * init after super, so sizing runs once on the drawables already set from XML. Drawables set after
 * construction are not resized by this class.
 */
package pl.solrora.yoodafeedback.core;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import pl.solrora.yoodafeedback.R;

/**
 * TextView with additional possibility to define
 * width and height of its drawableLeft/Right/Top/Bottom
 *
 */
public class TextViewDrawableSize extends AppCompatTextView {
    /**
     * -1 when the attribute is absent; only values above 0 act as limits.
     */
    private int mDrawableWidth;
    private int mDrawableHeight;

    public TextViewDrawableSize(Context context) {
        super(context);
        init(context, null, 0, 0);
    }

    public TextViewDrawableSize(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0, 0);
    }

    public TextViewDrawableSize(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle, 0);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes){
        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.TextViewDrawableSize, defStyleAttr, defStyleRes);

        try {
            mDrawableWidth = arr.getDimensionPixelSize(R.styleable.TextViewDrawableSize_compoundDrawableWidth, -1);
            mDrawableHeight = arr.getDimensionPixelSize(R.styleable.TextViewDrawableSize_compoundDrawableHeight, -1);
        } finally {
            arr.recycle();
        }

        // With neither limit set the drawables keep their own bounds.
        if(mDrawableWidth > 0 || mDrawableHeight > 0){
            initCompoundDrawableSize();
        }
    }

    private void initCompoundDrawableSize() {
        Drawable[] drawables = getCompoundDrawables();
        for (Drawable drawable : drawables) {
            if (drawable != null) {
                Rect bounds = drawable.getBounds();
                // Height over width, used to keep the shape when either side is clamped.
                float ratio = (float)bounds.height() / bounds.width();
                float newWidth = bounds.width();
                float newHeight = bounds.height();

                // Width is clamped first, then height, so the result meets both limits: bounds
                // 100x50 with width limit 40 become 40x20, and a height limit of 15 then gives
                // 30x15.
                if (mDrawableWidth > 0 && newWidth > mDrawableWidth) {
                    newWidth = mDrawableWidth;
                    newHeight = newWidth * ratio;
                }
                if (mDrawableHeight > 0 && newHeight > mDrawableHeight) {
                    newHeight = mDrawableHeight;
                    newWidth = newHeight / ratio;
                }

                // Left and top stay fixed; only right and bottom move, with rounding to whole
                // pixels.
                bounds.right = bounds.left + Math.round(newWidth);
                bounds.bottom = bounds.top + Math.round(newHeight);
                drawable.setBounds(bounds);
            }
        }
        // setCompoundDrawables applies the bounds as set on each drawable, so the new sizes take
        // effect.
        setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
    }
}
