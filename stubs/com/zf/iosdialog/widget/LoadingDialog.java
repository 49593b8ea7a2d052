/*
 * Replacement for the loading-dialog library the app was built with (not served by any registry):
 * a Dialog with a spinner and a title that tells its TimeOutListener when it is still showing
 * after TIMEOUT_MILLIS. The view is built in code.
 */
package com.zf.iosdialog.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class LoadingDialog extends Dialog {

    /**
     * 30 s: longer than every wait the app times itself (10 s for a hub after the cloud data, 10 s
     * or 20 s in alt mode for a device's info plus the 2 s request spacing, the 20 s pairing
     * countdown), so the app's own handling comes first and this only catches a wait nobody
     * answers.
     */
    public static final long TIMEOUT_MILLIS = 30000;

    private final TimeOutListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TextView titleView;
    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            if (isShowing() && listener != null) {
                listener.timeOutConnectError();
            }
        }
    };

    public LoadingDialog(Context context, TimeOutListener listener) {
        super(context);
        this.listener = listener;
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                context.getResources().getDisplayMetrics());
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setPadding(pad, pad, pad, pad);

        ProgressBar spinner = new ProgressBar(context);
        spinner.setIndeterminate(true);
        root.addView(spinner);

        titleView = new TextView(context);
        titleView.setGravity(Gravity.CENTER);
        titleView.setPadding(0, pad / 2, 0, 0);
        root.addView(titleView);

        setContentView(root);
    }

    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    @Override
    public void setTitle(int titleId) {
        titleView.setText(titleId);
    }

    /** Each show starts the timeout again. */
    @Override
    public void show() {
        super.show();
        handler.removeCallbacks(timeout);
        handler.postDelayed(timeout, TIMEOUT_MILLIS);
    }

    @Override
    public void dismiss() {
        handler.removeCallbacks(timeout);
        super.dismiss();
    }
}
