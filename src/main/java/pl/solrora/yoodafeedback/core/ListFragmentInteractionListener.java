package pl.solrora.yoodafeedback.core;

/**
 * This interface must be implemented by activities that contain this
 * fragment to allow an interaction in this fragment to be communicated
 * to the activity.
 */
public interface ListFragmentInteractionListener {
    /**
     * Host activities must implement this, because ListFragment.onAttach throws otherwise.
     */
    void onListItemClick(Object item, ListViewAdapter.ItemView itemView);
}
