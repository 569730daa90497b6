/*
 * Shows each route's name with its formatted duration in parentheses. Each row's width is set from
 * the route's stop count, so routes with more stops get wider rows. The Activity is used only to
 * convert dp to pixels.
 */
package app.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.util.SolleDorUtils;

import java.util.List;

import me.solledor.android.R;
import me.solledor.android.model.Section2;

public class RouteNameAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private List<Section2> routes;
	private Activity activity;

	public RouteNameAdapter(Activity activity, List<Section2> routes) {
		this.activity = activity;
		this.routes = routes;
	}

	public static class NameRowHolder extends RecyclerView.ViewHolder {
		TextView nameText;

		public NameRowHolder(View itemView) {
			super(itemView);
			nameText = (TextView) itemView.findViewById(R.id.route_name);
		}
	}

	@Override
	public int getItemCount() {
		return routes.size();
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		if (holder instanceof NameRowHolder) {
			final Section2 section = routes.get(position);
			// A null entry returns before the text or width is touched.
			if (section == null) return;
			NameRowHolder nameHolder = (NameRowHolder) holder;
			nameHolder.nameText.setText(section.getName() + " (" +
						SolleDorUtils.formatMinutesColonSeconds(section.getDuration().doubleValue()) + ")");
			// Width is 60dp for each stop plus one, plus 16dp for each stop plus two. Each term is
			// converted and truncated separately. For example, 3 stops give 60×4 + 16×5 = 240dp +
			// 80dp.
			int w = (int) (SolleDorUtils.dipToPx(activity, 60.0F) * (section.getLocationCount() + 1)) +
					(int) (SolleDorUtils.dipToPx(activity, 16.0F) * (section.getLocationCount() + 2));
			nameHolder.nameText.setWidth(w);
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View routeNameView;
		RecyclerView.ViewHolder nameRowHolder;
		routeNameView = LayoutInflater.from(parent.getContext()).inflate(R.layout.name_row_item, parent, false);
		nameRowHolder = new NameRowHolder(routeNameView);
		return nameRowHolder;
	}

}
