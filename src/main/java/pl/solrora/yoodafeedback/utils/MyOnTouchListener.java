/*
 * Gives press feedback by tinting a drawable on touch down and clearing the tint on up or cancel.
 * FilterReceiver picks the drawable: the view background, an ImageButton's drawable or an
 * ImageView's drawable. FilterMode picks a light white overlay or a multiply darkening. The
 * no-argument constructor uses BACKGROUND with LIGHTEN.
 */
package pl.solrora.yoodafeedback.utils;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

/**
 *
 * 自定义触摸监听器
 *
 *
 */

public class MyOnTouchListener implements View.OnTouchListener {
    private FilterReceiver filterReceiver = FilterReceiver.BACKGROUND;
    private FilterMode filterMode = FilterMode.LIGHTEN;

    public enum FilterReceiver {
        BACKGROUND,
        IMAGEBUTTON_DRAWABLE,
        IMAGEVIEW
    }

    public enum FilterMode {
        LIGHTEN,
        DARKEN
    }


    public MyOnTouchListener() {

    }

    public MyOnTouchListener(FilterReceiver receiver, FilterMode mode) {
        filterReceiver = receiver;
        filterMode = mode;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {

        int action = event.getAction();

        switch (action) {

            case MotionEvent.ACTION_DOWN:

                onPress(view);



                break;

            case MotionEvent.ACTION_CANCEL:

            case MotionEvent.ACTION_UP:

                onRelease(view);

                break;
        }

        // Returning false leaves the event to the view's own onTouchEvent, so clicks still work.
        // The view must consume ACTION_DOWN itself, for example by being clickable, or no UP or
        // CANCEL follows and the tint stays.
        return false;
    }

    /**
     * Static twin of the private onPress that takes receiver and mode as arguments instead of the
     * listener's fields.
     */
    public static void onPress(View view, FilterReceiver receiver, FilterMode mode) {

        Drawable drawable = null;

        switch (receiver) {
            case BACKGROUND:
                drawable = view.getBackground();
                break;

            case IMAGEBUTTON_DRAWABLE:
                // IMAGEBUTTON_DRAWABLE needs an ImageButton or the cast fails; IMAGEVIEW also
                // accepts an ImageButton, which is an ImageView.
                drawable = ((ImageButton) view).getDrawable();
                break;

            case IMAGEVIEW:
                drawable = ((ImageView) view).getDrawable();
                break;
        }

        if (drawable != null) {

            if (mode == FilterMode.LIGHTEN) {
                // White at alpha 25 of 255, combined by LIGHTEN, which takes the lighter of filter
                // and pixel, so the pressed drawable looks lighter.
                drawable.setColorFilter(Color.argb(25, 255, 255, 255), android.graphics.PorterDuff.Mode.LIGHTEN);
            } else if (mode == FilterMode.DARKEN) {
                // MULTIPLY scales each color channel of the drawable by the fixed color, darkening
                // it.
                drawable.setColorFilter(Color.parseColor("#8B9489"), android.graphics.PorterDuff.Mode.MULTIPLY);
            }
        }

    }

    /**
     * Applies the same tint as the static onPress, using this listener's receiver and mode.
     */
    private void onPress(View view) {

        Drawable drawable = null;

        switch (filterReceiver) {
            case BACKGROUND:
                drawable = view.getBackground();
                break;

            case IMAGEBUTTON_DRAWABLE:
                drawable = ((ImageButton) view).getDrawable();
                break;

            case IMAGEVIEW:
                drawable = ((ImageView) view).getDrawable();
                break;
        }

        if (drawable != null) {

            if (filterMode == FilterMode.LIGHTEN) {
                drawable.setColorFilter(Color.argb(25, 255, 255, 255), android.graphics.PorterDuff.Mode.LIGHTEN);
            } else if (filterMode == FilterMode.DARKEN) {
                drawable.setColorFilter(Color.parseColor("#8B9489"), android.graphics.PorterDuff.Mode.MULTIPLY);
            }
        }

    }

    /**
     * Removes the whole color filter from the same drawable that onPress tinted, including any
     * filter set there by other code.
     */
    private void onRelease(View view) {

        Drawable drawable = null;

        switch (filterReceiver) {
            case BACKGROUND:
                drawable = view.getBackground();
                break;

            case IMAGEBUTTON_DRAWABLE:
                drawable = ((ImageButton) view).getDrawable();
                break;

            case IMAGEVIEW:
                drawable = ((ImageView) view).getDrawable();
                break;
        }

        if (drawable != null) {
            drawable.clearColorFilter();
        }
    }
}
