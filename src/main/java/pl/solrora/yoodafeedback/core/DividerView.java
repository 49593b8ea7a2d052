package pl.solrora.yoodafeedback.core;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import pl.solrora.yoodafeedback.R;

/**
 * Helper view for easy adding divider to layout.
 *
 */

public class DividerView extends View {
    /**
     * With container as root, the divider layout is added to the container, not to this view.
     */
    public DividerView(Context context, ViewGroup container) {
        super(context);
        inflate(context, R.layout.divider, container);
    }
}
