/*
 * Callback through which a click on a recycler list item is forwarded with the clicked object and
 * its view holder.
 */
package pl.solrora.yoodafeedback.core;

public interface RecyclerViewListItemClickListener {
	public boolean onRecyclerViewListItemClick(Object object, ListRecyclerViewAdapter.ViewHolder itemViewHolder);
}
