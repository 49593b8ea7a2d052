/*
 * Lets ListItemContentFiller fill a row without knowing its view class; the recycler ViewHolder
 * and the list ItemView both implement it over views found by fixed ids.
 */
package pl.solrora.yoodafeedback.core;

import android.graphics.drawable.Drawable;
import android.view.View;

public interface ListItemViewInterface {

    void setNameViewText(String name);
    void setImageViewResource(int resId);
    void setImageViewDrawable(Drawable drawable);
    void setExtraText(String extraText);
    void getExtraViewDrawable(int resId);
    void setExtraViewImage(int resId);
    void setExtraViewOnClickListener(View.OnClickListener listener);
    void setExtraViewOnTouchListener(View.OnTouchListener listener);
}
