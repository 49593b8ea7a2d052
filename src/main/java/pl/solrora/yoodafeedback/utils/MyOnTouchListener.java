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

        // Only the exact DOWN, UP and CANCEL values act; CANCEL clears the filter too, so an
        // interrupted gesture leaves no tint.
        switch (action) {

            case MotionEvent.ACTION_DOWN:

                onPress(view);



                break;

            case MotionEvent.ACTION_CANCEL:

            case MotionEvent.ACTION_UP:

                onRelease(view);

                break;
        }

        // Returns false so the view's own click and press handling still gets the events.
        return false;
    }

    /**
     * The caller's choice of receiver must match the view: IMAGEBUTTON_DRAWABLE needs an
     * ImageButton and IMAGEVIEW an ImageView, or the cast fails. A null drawable is skipped.
     */
    public static void onPress(View view, FilterReceiver receiver, FilterMode mode) {

        Drawable bg = null;

        switch (receiver) {
            case BACKGROUND:
                bg = view.getBackground();
                break;

            case IMAGEBUTTON_DRAWABLE:
                bg = ((ImageButton) view).getDrawable();
                break;

            case IMAGEVIEW:
                bg = ((ImageView) view).getDrawable();
                break;
        }

        if (bg != null) {

            if (mode == FilterMode.LIGHTEN) {
                // White at alpha 25 of 255, about 10%, lightens the pixels a little. DARKEN
                // multiplies by a fixed grey-green instead.
                bg.setColorFilter(Color.argb(25, 255, 255, 255), android.graphics.PorterDuff.Mode.LIGHTEN);
            } else if (mode == FilterMode.DARKEN) {
                bg.setColorFilter(Color.parseColor("#8B9489"), android.graphics.PorterDuff.Mode.MULTIPLY);
            }
        }

    }

    private void onPress(View view) {

        Drawable bg = null;

        switch (filterReceiver) {
            case BACKGROUND:
                bg = view.getBackground();
                break;

            case IMAGEBUTTON_DRAWABLE:
                bg = ((ImageButton) view).getDrawable();
                break;

            case IMAGEVIEW:
                bg = ((ImageView) view).getDrawable();
                break;
        }

        if (bg != null) {

            if (filterMode == FilterMode.LIGHTEN) {
                bg.setColorFilter(Color.argb(25, 255, 255, 255), android.graphics.PorterDuff.Mode.LIGHTEN);
            } else if (filterMode == FilterMode.DARKEN) {
                bg.setColorFilter(Color.parseColor("#8B9489"), android.graphics.PorterDuff.Mode.MULTIPLY);
            }
        }

    }

    /**
     * Reads the same drawable as onPress so the filter it set is the one cleared.
     */
    private void onRelease(View view) {

        Drawable bg = null;

        switch (filterReceiver) {
            case BACKGROUND:
                bg = view.getBackground();
                break;

            case IMAGEBUTTON_DRAWABLE:
                bg = ((ImageButton) view).getDrawable();
                break;

            case IMAGEVIEW:
                bg = ((ImageView) view).getDrawable();
                break;
        }

        if (bg != null) {
            bg.clearColorFilter();
        }
    }
}
