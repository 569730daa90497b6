/*
 * Lists Language2 names. A tap on the name text reports the tapped view and the adapter position
 * to an ItemClickListener, which the adapter hands to each holder when it is created. setItems
 * swaps the whole list and redraws every row.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import me.solledor.android.R;
import me.solledor.android.model.Language2;

public class SelectableListAdapter extends RecyclerView.Adapter<SelectableListAdapter.ItemRowHolder> {
	private List<Language2> items;
	private Context context;
	private ItemRowHolder.ItemClickListener listener;

	/**
	 * The holder is its own click listener, so each holder routes its taps without creating a new
	 * listener object per bind.
	 */
	public static class ItemRowHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		public interface ItemClickListener{
			void onItemClick(View v, int position);
		}
		TextView nameText;
		ItemClickListener clickListener;

		public ItemRowHolder(View itemView, ItemClickListener listener) {
			super(itemView);
			clickListener = listener;
			nameText = (TextView) itemView.findViewById(R.id.topic_name);
			// Only the name TextView is clickable, not the whole row, and onClick checks for that
			// view's id before reporting.
			nameText.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.topic_name) {
				// The position is read when the tap happens, so the listener must index into
				// whatever list the adapter holds at that moment.
				clickListener.onItemClick(v, getAdapterPosition());
			}
		}
	}

	public SelectableListAdapter(Context context, List<Language2> items, ItemRowHolder.ItemClickListener listener) {
		this.context = context;
		this.items = items;
		this.listener = listener;
	}

	@Override
	public void onBindViewHolder(ItemRowHolder holder, int position) {
		Language2 language = items.get(position);
		// A null entry leaves the row's text as it was.
		if(language == null) return;

		holder.nameText.setText(language.getName() );
	}

	@Override
	public ItemRowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.topic_row_item, parent, false);
		return new ItemRowHolder(view, listener);
	}

	/**
	 * This replaces the list reference, then calls notifyDataSetChanged so every visible row is
	 * bound again from the new list.
	 */
	public void setItems(List<Language2> items) {
		this.items = items;
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return items.size();
	}
}
