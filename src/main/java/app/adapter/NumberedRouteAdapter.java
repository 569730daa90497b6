/*
 * Shows a list of tour stops as numbered rows, followed by one footer row. getItemCount adds a
 * slot for the footer when the list is not empty, and getItemViewType gives the last position type
 * 1, which onCreateViewHolder uses to choose which layout to inflate. Rows read selectedPosition
 * and iconState when they are bound, so a setter call only shows on rows bound after it. Row taps,
 * taps on the selected marker and footer taps all go to the single RouteActionListener passed to
 * the constructor.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import me.solledor.android.R;
import me.solledor.android.model.TourLocation;

public class NumberedRouteAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private List<TourLocation> routes;
	private RouteActionListener callback;
	/**
	 * Index of the highlighted stop. It starts at 0, so the first stop is highlighted until a
	 * caller sets another index.
	 */
	private int selectedPosition = 0;
	private Context context;
	/**
	 * Status code that applyStatusIcon applies to every row. The default 0 matches neither branch,
	 * so the icon from the layout stays.
	 */
	private int iconState = 0;

	public interface RouteActionListener {
		void onRouteSelected(int index, TourLocation loc);

		void onAddClick();

		void onClearClick();
	}

	public NumberedRouteAdapter(Context context, List<TourLocation> routes, RouteActionListener callback) {
		this.context = context;
		this.routes = routes;
		this.callback = callback;
	}

	public static class NumberedRowHolder extends RecyclerView.ViewHolder {
		AppCompatTextView numberText;
		AppCompatTextView titleText;
		AppCompatImageView iconView;
		View selectedMarker;
		View container;

		public NumberedRowHolder(View itemView) {
			super(itemView);
			selectedMarker = itemView.findViewById(R.id.selected_location_image);
			container = itemView.findViewById(R.id.route_row_layout);
			numberText = (AppCompatTextView) itemView.findViewById(R.id.route_number);
			titleText = (AppCompatTextView) itemView.findViewById(R.id.route_stop_name);
			iconView = (AppCompatImageView) itemView.findViewById(R.id.counter_icon_view);
		}
	}

	public static class FooterHolder extends RecyclerView.ViewHolder {
		/**
		 * The footer has nothing to bind, so its click handler is wired here once, when the holder
		 * is created, rather than in onBindViewHolder.
		 */
		public FooterHolder(View itemView, RouteActionListener callback) {
			super(itemView);
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					callback.onAddClick();
				}
			});
		}
	}

	/**
	 * Any status other than 1, 2 or 4 returns without touching the view. A recycled row then keeps
	 * the icon from its previous binding.
	 */
	public void applyStatusIcon(ImageView iconView, int status){
		// status 2 or 4 shows the play icon, status 1 the pause icon
		try{
			if(status == 2 || status == 4){
				iconView.setImageResource(R.drawable.ic_play_route);
			}else if(status == 1){
				iconView.setImageResource(R.drawable.ic_pause_route);
			}
		}catch (Exception ex){

		}
	}

	public void setSelectedPosition(int selectedPosition) {
		this.selectedPosition = selectedPosition;
	}

	public void setIconState(int state){
		iconState=state;
	}

	@Override
	public int getItemCount() {
		// An empty list shows nothing, not even the footer. Otherwise one slot is added: 3 stops
		// give 4 items, with rows at positions 0 to 2 and the footer at 3.
		if(routes.isEmpty()) return 0;
		return routes.size() + 1;
	}

	@Override
	public int getItemViewType(int position) {
		// The last position is the footer. With 3 stops, position 3 returns 1 and positions 0 to 2
		// return 0.
		if (position == getItemCount() - 1) return 1;
		return 0;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// The instanceof check skips footer holders, so every index used below falls inside
		// routes.
		if (holder instanceof NumberedRowHolder) {
			final TourLocation location = routes.get(holder.getAdapterPosition());
			if (location == null) return;
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The position is read again when the tap happens, so it reflects the row's
					// current place. The location is the one captured at bind time.
					callback.onRouteSelected(holder.getAdapterPosition(), location);
				}
			});
			NumberedRowHolder h = (NumberedRowHolder) holder;
			// The number shown is 1-based, so position 0 displays "1".
			h.numberText.setText((holder.getAdapterPosition()+1)+"");
			h.titleText.setText(location.getTitle());
			// Both branches set every property they touch: marker, number visibility, colours,
			// number background, typeface and text size. Without that, a recycled view would keep
			// the other state's styling. The selected row hides its number and uses a bold 14sp
			// black title.
			if (selectedPosition == holder.getAdapterPosition()) {
				h.selectedMarker.setVisibility(View.VISIBLE);
				h.titleText.setTextColor(Color.BLACK);
				h.numberText.setTextColor(Color.BLACK);
                h.numberText.setBackgroundResource(R.drawable.round_view_black_medium);
                h.titleText.setTypeface(null, Typeface.BOLD);
                h.titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
                h.numberText.setVisibility(View.GONE);
			} else {
                h.numberText.setVisibility(View.VISIBLE);
                h.selectedMarker.setVisibility(View.GONE);
                h.titleText.setTextColor(h.titleText.getContext().getColor(R.color.very_light_gray));
                h.numberText.setTextColor(h.titleText.getContext().getColor(R.color.very_light_gray));
                h.numberText.setBackgroundResource(R.drawable.round_view_grey_medium);
				h.titleText.setTypeface(null, Typeface.NORMAL);
                h.titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP,13);
			}
			// The marker is visible only on the selected row, and tapping it reports onClearClick
			// instead of a selection.
			h.selectedMarker.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					callback.onClearClick();
				}
			});

			// Every stop row gets the same iconState, not a status of its own.
			applyStatusIcon(h.iconView,iconState);
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View routeRowView;
		RecyclerView.ViewHolder holder;
		// viewType 1 comes from getItemViewType for the last position.
		if (viewType == 1) {
			routeRowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.route_footer_item, parent, false);
			holder = new FooterHolder(routeRowView, callback);
		} else {
			routeRowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.numbered_route_row_item, parent, false);
			holder = new NumberedRowHolder(routeRowView);
		}

		return holder;
	}
}
