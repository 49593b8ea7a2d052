/*
 * Click listener that also receives the action type of custom toolbar actions.
 */
package pl.solrora.yoodafeedback.core;

import android.view.View;

import pl.solrora.yoodafeedback.utils.Toolbar;

public interface CustomToolbarActionListener extends View.OnClickListener {
    void onCustomToolbarActionClick(Toolbar.ActionType actionType);
}
