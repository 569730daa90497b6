/*
 * Binds Section2 routes as cards with name, image, description, directions, stop count, duration
 * and an optional coloured label. The adapter uses one view type and one layout. Taps on each
 * card's clickable area pass the whole Section2 to OnRouteClickListener. Glide loads the image
 * from a source that ImageCachePaths resolves from the section's id, route id and image URL.
 */
package app.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.util.ImageCachePaths;
import app.util.SolleDorUtils;

import com.bumptech.glide.Glide;

import java.util.List;

import me.solledor.android.R;
import me.solledor.android.model.Section2;

public class RouteListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private List<Section2> routes;
	private Context context;
	private OnRouteClickListener listener;

	public interface OnRouteClickListener{
		void onRouteClick(Section2 route);
	}

	public RouteListAdapter(Context context, List<Section2> routes, OnRouteClickListener listener) {
		this.context = context;
		this.routes = routes;
		this.listener = listener;
	}

	public static class RouteRowHolder extends RecyclerView.ViewHolder {
		AppCompatTextView nameText;
		AppCompatTextView locationCountText;
		AppCompatImageView imageView;
		AppCompatTextView descriptionText;
		AppCompatTextView directionsText;
		AppCompatTextView durationText;
		AppCompatTextView labelText;
        CardView labelCard;
        /**
         * Text colours captured from the layout when the holder is created. They are restored when
         * a route has no colour code, so a recycled card does not keep the previous route's
         * colour.
         */
        ColorStateList labelDefaultColors;
        View clickTarget;
		View rootLayout;

		public RouteRowHolder(View itemView) {
			super(itemView);
			rootLayout = itemView.findViewById(R.id.route_row_layout);
			nameText = (AppCompatTextView) itemView.findViewById(R.id.route_name);
			locationCountText = (AppCompatTextView) itemView.findViewById(R.id.route_location_count);
			imageView = (AppCompatImageView) itemView.findViewById(R.id.route_image);
			descriptionText = (AppCompatTextView) itemView.findViewById(R.id.route_description);
			directionsText = (AppCompatTextView) itemView.findViewById(R.id.route_directions);
			durationText = (AppCompatTextView) itemView.findViewById(R.id.route_duration);
            clickTarget = itemView.findViewById(R.id.clickable);
            labelText = (AppCompatTextView) itemView.findViewById(R.id.route_label);
            labelCard = itemView.findViewById(R.id.route_label_card);
            // This must be read here, before any bind calls setTextColor on labelText; otherwise
            // it would capture a route's colour instead of the layout default.
            labelDefaultColors = labelText.getTextColors();
		}
	}

	@Override
	public int getItemCount() {
		return routes.size();
	}

	@Override
	public int getItemViewType(int position) {
		// There is only one view type, so onCreateViewHolder always inflates route_row_item.
		return 0;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		if (holder instanceof RouteRowHolder) {
			final Section2 section = routes.get(position);
			// A null entry returns before any view or listener is touched.
			if (section == null) return;
			RouteRowHolder routeHolder = (RouteRowHolder) holder;
			// The listener goes on the clickTarget view, not on the whole item, so taps elsewhere
			// on the card do nothing.
			routeHolder.clickTarget.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onRouteClick(section);
				}
			});
			routeHolder.nameText.setText(section.getName());
			// Glide shows placeholder_image until the resolved source loads.
			Glide.with(routeHolder.imageView)
					.load(
							ImageCachePaths.resolveCachedImagePath(
									context,
									section.getId(),
									section.getRouteId(),
									section.getImageUrl()))
					.placeholder(R.drawable.placeholder_image)
					.into(routeHolder.imageView);
			routeHolder.descriptionText.setText(section.getDescription());
			routeHolder.directionsText.setText(section.getDirections());
			routeHolder.locationCountText.setText(section.getLocationCount()+"");
			// getDuration must be non-null here and at the label below, because doubleValue is
			// called on it directly.
			routeHolder.durationText.setText(SolleDorUtils.formatMinutesColonSeconds(section.getDuration().doubleValue()));
			String labelText = section.getLabelText();
            String labelCode = section.getLabelColourCode();
            // The label appears only with non-empty text, followed by the duration in
            // formatMinutesOrSeconds form. Otherwise the card is set INVISIBLE, which keeps its
            // space in the layout, unlike GONE.
            if(!TextUtils.isEmpty(labelText)) {
                routeHolder.labelText.setText(labelText + ": " +
												SolleDorUtils.formatMinutesOrSeconds(section.getDuration().doubleValue()));
                routeHolder.labelCard.setVisibility(View.VISIBLE);
            }else{
                routeHolder.labelCard.setVisibility(View.INVISIBLE);
            }
            // The colour is applied even when the label card is hidden.
            if(!TextUtils.isEmpty(labelCode)){
                // The code is stored without the leading '#', so "FF8800" becomes "#FF8800".
                // Color.parseColor throws IllegalArgumentException on a code it cannot parse.
                routeHolder.labelText.setTextColor(Color.parseColor("#"+labelCode));
            }else{
                routeHolder.labelText.setTextColor(routeHolder.labelDefaultColors);
            }
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View routeRowView;
		RecyclerView.ViewHolder holder;

		routeRowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.route_row_item, parent, false);
		holder = new RouteRowHolder(routeRowView);

		return holder;
	}

}
