/*
 * Shows the same model rows in an AdapterView through BaseAdapter, building a new ItemView for
 * each position. Only when the listener is an Activity is the row filled by ListItemContentFiller
 * and given click and touch handlers. A click passes the item and its ItemView to the listener.
 * ItemView mirrors the recycler holder: it inflates the row layout into itself and maps
 * ListItemViewInterface calls onto views found by fixed ids.
 */
package pl.solrora.yoodafeedback.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solmeno.data.HostDataEntity;

import java.util.List;

import pl.solrora.yoodafeedback.R;
import pl.solrora.yoodafeedback.utils.MyOnTouchListener;

public class ListViewAdapter extends BaseAdapter {

    /**
     * The caller's own list object; its size is the row count.
     */
    protected final List<HostDataEntity> mItems;
    private final ListFragmentInteractionListener mListener;
    private final int mLayoutResourceId;
    protected Context mContext;



    public ListViewAdapter(Context context, List items, ListFragmentInteractionListener listener, int layoutResourceId, List selectedItems) {
        mContext = context;
        mItems = items;
        mListener = listener;
        mLayoutResourceId = layoutResourceId;
    }

    public ListViewAdapter(Context context, List items, ListFragmentInteractionListener listener, int layoutResourceId) {
        this(context, items, listener, layoutResourceId, null);
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the row id, so ids stay stable only while the list order does.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Each call builds a new ItemView that carries this position, whatever view the list
        // passes in.
        final Object item = getItem(position);
        final ItemView itemView = new ItemView(position);

        // fill item content and handle the listener's onListItemClick function
        if (mListener instanceof Activity) {
            // With a null or non-Activity listener nothing is filled, so the row stays as inflated
            // and has no handlers.
            ListItemContentFiller.fill(item, itemView, (Activity) mListener);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != mListener) {
                        // Notify the active callbacks interface (the activity, if the
                        // fragment is attached to one) that an item has been selected.
                        mListener.onListItemClick(item, itemView);
                    }
                }
            });

            itemView.setOnTouchListener(new MyOnTouchListener());
        }
        return itemView;
    }


    /**
     * A LinearLayout that is itself the row: the adapter's layout is inflated into it, then looked
     * up by the same ids as the recycler ViewHolder.
     */
    public class ItemView extends LinearLayout implements ListItemViewInterface {
        public final ImageView mImageView;
        private final TextView mNameView;
        private final View mExtraView;
        private final TextView mExtraTextView;
        private final ImageView mExtraImageView;
        private int position;

        /**
         * inflate attaches the layout as children of this view, so the lookups below find them.
         * The context comes from the enclosing adapter, so an ItemView needs an adapter instance.
         */
        public ItemView(int pos){
            super(ListViewAdapter.this.mContext);
            position = pos;
            inflate(mContext, mLayoutResourceId, this);
            mImageView = (ImageView) this.findViewById(R.id.item_image);
            mNameView = (TextView) this.findViewById(R.id.item_name);
            mExtraView = this.findViewById(R.id.item_extra);
            mExtraTextView = (TextView) this.findViewById(R.id.item_extra_text);
            mExtraImageView = (ImageView) this.findViewById(R.id.item_extra_image);
        }

        /**
         * Returns the position fixed at construction, under the same name as RecyclerView's holder
         * method.
         */
        public int getAdapterPosition(){return position;}

        public void setNameViewGravity(int gravity){
            mNameView.setGravity(gravity);
        }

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
            // Showing text hides the image view; with no text view, an extra view that is a
            // TextView takes the text.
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
            // Showing an image hides the text view; with no image view, an extra view that is an
            // ImageView takes the image.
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
            // Every extra view that is present shares the one click listener.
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
            // Every extra view that is present shares the one touch listener.
            if (mExtraView != null)
                mExtraView.setOnTouchListener(listener);
            if (mExtraTextView != null)
                mExtraTextView.setOnTouchListener(listener);
            if (mExtraImageView != null)
                mExtraImageView.setOnTouchListener(listener);
        }

        @Override
        public String toString() {
            // Appends the shown name to the view's default string.
            return super.toString() + " '" + mNameView.getText() + "'";
        }

    }

}
