/*
 * Shows a list of model objects in a RecyclerView, inflating one row layout per holder and filling
 * each row through ListItemContentFiller. On bind, the filler gets its activity from the listener,
 * else from the context, else null. A row click passes the item and holder to the listener. The
 * item list is held by reference, so a caller that changes it must call notifyObjectChanged or a
 * standard notify method to redraw the rows.
 */
package pl.solrora.yoodafeedback.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solmeno.data.HostDataEntity;

import java.util.List;

import pl.solrora.yoodafeedback.R;
import pl.solrora.yoodafeedback.utils.MyOnTouchListener;

/**
 * {@link RecyclerView.Adapter} that can display a {@link HostDataEntity} and makes a call to the
 * specified {@link RecyclerViewListItemClickListener}.
 * Ogólna klasa do wypełniania itemki listy
 */
public class ListRecyclerViewAdapter extends RecyclerView.Adapter<ListRecyclerViewAdapter.ViewHolder> {

    /**
     * The caller's own list object; its size is the item count.
     */
    protected final List<HostDataEntity> mItems;
    /**
     * Null when the shorter constructor is used.
     */
    protected final List<HostDataEntity> mSelectedItems;
    private final RecyclerViewListItemClickListener mListener;
    private final int mLayoutResourceId;
    protected Context mContext;



    /**
     * The raw List parameters accept lists of any model class; each element reaches the filler as
     * a plain Object.
     */
    public ListRecyclerViewAdapter(Context context, List items, RecyclerViewListItemClickListener listener, int layoutResourceId, List selectedItems) {
        mContext = context;
        mItems = items;
        mSelectedItems = selectedItems;
        mListener = listener;
        mLayoutResourceId = layoutResourceId;
    }

    public ListRecyclerViewAdapter(Context context, List items, RecyclerViewListItemClickListener listener, int layoutResourceId) {
        this(context, items, listener, layoutResourceId, null);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with the parent for its layout parameters but not attached, because
        // RecyclerView attaches holder views itself.
        View view = LayoutInflater.from(parent.getContext())
                    .inflate(mLayoutResourceId, parent, false);

        return new ViewHolder(view);

    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final Object item = getItem(position);

        // fill item content; a listener that is not an Activity fills it for the adapter's context
        if (mListener instanceof Activity) {
            ListItemContentFiller.fill(item, holder, (Activity) mListener);

        } else if (mListener != null) {
            // Such rows get the click and touch listeners below too.
            ListItemContentFiller.fill(item, holder, mContext instanceof Activity ? (Activity) mContext : null);
        } else {
            // With no listener the filler gets a null activity, and the device branch treats that
            // like the main screen by showing live state.
            ListItemContentFiller.fill(item, holder, null);
        }

        // set OnClickListener which calls the listener's onRecyclerViewListItemClick method
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rows get this listener even when mListener is null; this check makes their
                // clicks do nothing.
                if (null != mListener) {
                    // Notify the active callbacks interface (the activity, if the
                    // fragment is attached to one) that an item has been selected.
                    mListener.onRecyclerViewListItemClick(item, holder);
                }
            }
        });

        // Click and touch listeners are replaced on every bind, so a recycled holder reports the
        // item it now shows, not its earlier one.
        holder.mView.setOnTouchListener(new MyOnTouchListener());



    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Returns the element as an Object so the filler needs no cast; an out-of-range position
     * throws from the list.
     */
    public Object getItem(int position) {
        return mItems.get(position);
    }


    /**
     * Odswieza elementy listy tej samej klasy i rowne podanemu obiektowi.
     * @param obj obiekt do odswiezenia; null jest ignorowany
     */
    public void notifyObjectChanged(Object obj){

        if (obj == null)
            return;

        // Every index whose element has the same class and is equal gets redrawn, so duplicates
        // all refresh. For example, for a room, a device and an equal room, indexes 0 and 2 are
        // notified.
        for (int i = 0; i < mItems.size(); i++) {

            // An exact class comparison keeps a subclass or another model type from matching, even
            // when its equals would accept it.
            if (obj.getClass() == mItems.get(i).getClass()) {

                if (obj.equals(mItems.get(i))) {
                    super.notifyItemChanged(i);
                }
            }
        }
    }


    /**
     * Holds a row's views by fixed ids. item_image and item_name are used without checks, while
     * the three extra views may be absent from the layout and are null-checked.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements ListItemViewInterface {
        public final View mView;
        public final ImageView mImageView;
        private final TextView mNameView;
        private final View mExtraView;
        private final TextView mExtraTextView;
        private final ImageView mExtraImageView;


        public ViewHolder(View view) {
            super(view);
            mView = view;
            mImageView = (ImageView) view.findViewById(R.id.item_image);
            mNameView = (TextView) view.findViewById(R.id.item_name);
            mExtraView = view.findViewById(R.id.item_extra);
            mExtraTextView = (TextView) view.findViewById(R.id.item_extra_text);
            mExtraImageView = (ImageView) view.findViewById(R.id.item_extra_image);
        }

        public void setNameViewGravity(int gravity){
            mNameView.setGravity(gravity);
        }

        /**
         * Hides every extra view the layout has, so the row shows only the icon and name.
         */
        public void hideExtraViews(){
            if (mExtraView != null)
                mExtraView.setVisibility(View.GONE);
            if (mExtraTextView != null)
                mExtraTextView.setVisibility(View.GONE);
            if (mExtraImageView != null)
                mExtraImageView.setVisibility(View.GONE);
        }

        @Override
        public void setNameViewText(String name) {
            mNameView.setText(name);
        }

        @Override
        public void setImageViewResource(int resId) {
            mImageView.setImageResource(resId);
        }

        @Override
        public void setImageViewDrawable(Drawable drawable) {
            mImageView.setImageDrawable(drawable);
        }

        @Override
        public void setExtraText(String extraText) {
            // Text and image share the extra slot, so writing text hides the image view. If there
            // is no text view, the generic extra view takes the text only when it is a TextView.
            if (mExtraTextView != null){
                mExtraTextView.setText(extraText);
                if (mExtraImageView != null)
                    mExtraImageView.setVisibility(View.GONE);
            } else
                if (mExtraView instanceof TextView){
                    ((TextView)mExtraView).setText(extraText);
                }
        }

        @Override
        public void getExtraViewDrawable(int resId){
            mExtraImageView.getDrawable();
        }

        @Override
        public void setExtraViewImage(int resId){
            // The mirror of setExtraText: setting the image hides the text view, and the fallback
            // extra view takes the image only when it is an ImageView.
            if (mExtraImageView != null){
                mExtraImageView.setImageResource(resId);
                if (mExtraTextView != null)
                    mExtraTextView.setVisibility(View.GONE);
            } else {
                if (mExtraView instanceof ImageView){
                    ((ImageView)mExtraView).setImageResource(resId);
                }
            }
        }

        @Override
        public void setExtraViewOnClickListener(View.OnClickListener listener) {
            // The same listener goes on every extra view that is present, so a tap on any of them
            // reaches it.
            if (mExtraView != null)
                mExtraView.setOnClickListener(listener);
            if (mExtraTextView != null) {
                mExtraTextView.setOnClickListener(listener);
            }
            if (mExtraImageView != null) {
                mExtraImageView.setOnClickListener(listener);
            }
        }

        @Override
        public void setExtraViewOnTouchListener(View.OnTouchListener listener) {
            if (mExtraView != null)
                mExtraView.setOnTouchListener(listener);
            if (mExtraTextView != null)
                mExtraTextView.setOnTouchListener(listener);
            if (mExtraImageView != null)
                mExtraImageView.setOnTouchListener(listener);
        }

        @Override
        public String toString() {
            // Appends the shown name to the holder's default string.
            return super.toString() + " '" + mNameView.getText() + "'";
        }

    }
}
