/*
 * Shows a list of arbitrary model objects. newInstance puts the list layout, item layout, column
 * count, items and preselected items into the arguments Bundle. onCreate reads them back and sorts
 * the items by name. onCreateView inflates the list layout and builds the adapter that matches its
 * root, a ListView or a RecyclerView, with the host context as click listener. onAttach requires
 * that context to implement ListFragmentInteractionListener, and notifyObjectChanged forwards
 * change notices to whichever adapter was built.
 */
package pl.solrora.yoodafeedback.core;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.Serializable;
import java.util.List;

import pl.solrora.yoodafeedback.R;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the
 * interface.
 */
public class ListFragment extends Fragment {

    /**
     * Bundle keys are prefixed with the full class name, which keeps them apart from other keys in
     * the same Bundle.
     */
    private static final String ARG_COLUMN_COUNT = "pl.solrora.yoodafeedback.core.ListFragment.argumentColumnCount";
    private static final String ARG_ITEMS_LIST = "pl.solrora.yoodafeedback.core.ListFragment.itemsList";
    private static final String ARG_LIST_LAYOUT_RES_ID = "pl.solrora.yoodafeedback.core.ListFragment.listLayoutResId";
    private static final String ARG_LIST_ITEM_LAYOUT_RES_ID = "pl.solrora.yoodafeedback.core.ListFragment.itemLayoutResId";
    private static final String ARG_SELECTED_ITEMS_LIST = "pl.solrora.yoodafeedback.core.ListFragment.selectedItemsList";
    private int mColumnCount = 1;
    /**
     * Holds the host context untyped; it is cast to the listener type each adapter expects.
     */
    private Object mListener;
    private List mItems;
    private List mSelectedItems;
    private int mListLayoutResId;
    private int mItemLayoutResId;
    private View listView;
    /**
     * Holds a ListViewAdapter, a ListRecyclerViewAdapter, or null when the layout root is neither;
     * notifyObjectChanged dispatches on its runtime type.
     */
    private Object adapter;

    /**
     * Both lists are cast to Serializable, so a non-serializable list makes the cast throw. A list
     * layout id of 0 selects R.layout.fragment_list.
     */
    public static ListFragment newInstance(int columnCount, List itemsList, int listLayoutResId, int itemLayoutResId, List selectedItemsList) {
        ListFragment fragment = new ListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        args.putSerializable(ARG_ITEMS_LIST, (Serializable) itemsList);
        args.putSerializable(ARG_SELECTED_ITEMS_LIST, (Serializable) selectedItemsList);
        args.putInt(ARG_LIST_LAYOUT_RES_ID, (listLayoutResId == 0) ? R.layout.fragment_list : listLayoutResId);
        args.putInt(ARG_LIST_ITEM_LAYOUT_RES_ID, itemLayoutResId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Uses the default list layout and no preselected items.
     */
    public static ListFragment newInstance(int columnCount, List itemsList, int itemLayoutResId) {
        return newInstance(columnCount, itemsList, 0, itemLayoutResId, null);
    }

    public static ListFragment newInstance(int columnCount, List itemsList, int listLayoutResId, int itemLayoutResId) {
        return newInstance(columnCount, itemsList, listLayoutResId, itemLayoutResId, null);
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public ListFragment() {
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
            mSelectedItems = (List) getArguments().getSerializable(ARG_SELECTED_ITEMS_LIST);
            mItems = (List) getArguments().getSerializable(ARG_ITEMS_LIST);
            // The items list must not be null, because sortListByName reads its size first. Both
            // adapters display the items in this sorted order.
            Helpers.sortListByName(mItems);

            mListLayoutResId = getArguments().getInt(ARG_LIST_LAYOUT_RES_ID);
            mItemLayoutResId = getArguments().getInt(ARG_LIST_ITEM_LAYOUT_RES_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The adapter built depends only on the runtime class of the inflated root view; any other
        // root gets no adapter.
        View view = inflater.inflate(mListLayoutResId, container, false);

        if (view instanceof ListView) {
            // onAttach runs before onCreateView, so mListener is already set and known to
            // implement ListFragmentInteractionListener.
            adapter = new ListViewAdapter(view.getContext(), mItems, (ListFragmentInteractionListener) mListener, mItemLayoutResId, mSelectedItems);
            ((ListView) view).setAdapter((ListViewAdapter) adapter);
        }

        if (view instanceof RecyclerView) {
            Context context = view.getContext();
            RecyclerView recyclerView = (RecyclerView) view;
            // A column count of 1 or less gives a vertical list; a larger value gives a grid with
            // that many columns.
            if (mColumnCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
            }
            // For this path the host must also implement RecyclerViewListItemClickListener, which
            // onAttach does not check; otherwise this cast throws ClassCastException.
            adapter = new ListRecyclerViewAdapter(context, mItems, (RecyclerViewListItemClickListener) mListener, mItemLayoutResId, mSelectedItems);
            recyclerView.setAdapter((ListRecyclerViewAdapter) adapter);
            recyclerView.setFocusable(false);
        }

        listView = view;

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host without the listener is rejected at attach time, before any view is built.
        if (!(context instanceof ListFragmentInteractionListener)) {
            throw new RuntimeException(context.toString()
                    + " must implement ListFragmentInteractionListener");
        }

        mListener = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public View getListView() {
        return listView;
    }

    /**
     * The ListView adapter is refreshed as a whole, while the RecyclerView adapter is told only
     * about the single item.
     */
    public void notifyObjectChanged(Object item) {
        if (adapter instanceof ListViewAdapter) {
            ((ListViewAdapter) adapter).notifyDataSetChanged();
        } else if (adapter instanceof ListRecyclerViewAdapter) {
            ((ListRecyclerViewAdapter) adapter).notifyObjectChanged(item);
        }
    }
}
