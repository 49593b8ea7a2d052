/*
 * Loading dialog from the iosdialog library whose back press, after the base handling, also
 * finishes the Activity it was created with.
 */
package pl.solrora.yoodafeedback.utils;

import android.app.Activity;
import android.content.Context;

import com.zf.iosdialog.widget.LoadingDialog;
import com.zf.iosdialog.widget.TimeOutListener;

/**
 *
 * LoadingOverlay
 *
 *
 */

public class LoadingOverlay extends LoadingDialog {

    Context mContext;

    public LoadingOverlay(Context context, TimeOutListener listener) {
        super(context, listener);
        this.mContext = context;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Any other context gets only the base handling.
        if (mContext instanceof Activity) {
            ((Activity) mContext).finish();
        }
    }
}
