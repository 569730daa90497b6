/*
 * Shows a list of city credit entries, one row per entry with a value and a title. There is a
 * single view type, and each holder caches its two text views. getStats returns the list the
 * adapter binds from, not a copy, so changes made through it show after the caller notifies the
 * adapter.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import me.solledor.android.R;
import me.solledor.android.model.CityCredit;

public class StatisticsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<CityCredit> stats;
    private Context context;

    public StatisticsAdapter(Context context, List<CityCredit> stats) {
        this.context = context;
        this.stats = stats;
    }

    public List<CityCredit> getStats() {
        return stats;
    }

    @Override
    public int getItemCount() {
        return stats.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof StatisticViewHolder) {
            // A null entry returns early, so a recycled row keeps the text from whatever it showed
            // before.
            CityCredit stat = stats.get(holder.getAdapterPosition());
            if (stat == null) {
                return;
            }
            ((StatisticViewHolder) holder).valueView.setText(String.valueOf(stat.getValue()));
            ((StatisticViewHolder) holder).titleView.setText(stat.getTitle());
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // All rows inflate the same layout regardless of viewType.
        View v = LayoutInflater.from(parent.getContext()).inflate(2131558630, parent, false);
        return new StatisticViewHolder(v);
    }

    public static class StatisticViewHolder extends RecyclerView.ViewHolder {
        AppCompatTextView valueView;
        AppCompatTextView titleView;

        public StatisticViewHolder(View view) {
            super(view);
            valueView = (AppCompatTextView) view.findViewById(R.id.item_value);
            titleView = (AppCompatTextView) view.findViewById(R.id.item_text);
        }
    }

}
