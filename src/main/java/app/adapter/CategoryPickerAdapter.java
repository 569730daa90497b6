/*
 * Shows language entries as a single-choice list in which one row displays a check mark. The
 * constructor marks the entry whose code equals the given code, or leaves the first entry marked
 * when none matches. Tapping a row stores its position as the selection, reports that position to
 * the listener, and rebinds all rows so the check moves to the tapped row. Each row's image is
 * loaded with Glide, and one drawable is used both while loading and on error.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.List;

import me.solledor.android.R;
import me.solledor.android.model.LanguageInfo;
import app.onboarding.LanguageSelectListener;

public class CategoryPickerAdapter extends RecyclerView.Adapter<CategoryPickerAdapter.CategoryViewHolder> {

    private List<LanguageInfo> countries;
    /**
     * Default of 0 means the first entry is checked when no code matches.
     */
    private int selectedIndex = 0;
    private boolean selectionMade = false;
    private LanguageSelectListener listener;
    private Context context;

    public CategoryPickerAdapter(Context context, List<LanguageInfo> countries, String code, LanguageSelectListener listener) {
        this.context = context;
        this.countries = countries;
        this.listener = listener;
        // Stops at the first match, so with duplicate codes the earliest entry is selected. Each
        // entry's getCode() is dereferenced, so it must not return null.
        for (int i = 0; i < countries.size(); i++) {
            LanguageInfo language = countries.get(i);
            if (language.getCode().equals(code)) {
                selectedIndex = i;
                break;
            }
        }
    }

    @Override
    public void onBindViewHolder(final CategoryViewHolder holder, final int position) {
        // Looks the entry up by the holder's current adapter position rather than the position
        // argument.
        LanguageInfo country = countries.get(holder.getAdapterPosition());
        if (country == null) {
            return;
        }

        holder.nameView.setText(country.getName());
        Glide.with(context).load(country.getImage()).placeholder(2131231269).error(2131231269).into(holder.imageView);

        if (holder.getAdapterPosition() == selectedIndex) {
            holder.checkView.setVisibility(View.VISIBLE);
        } else {
            holder.checkView.setVisibility(View.GONE);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Position is read at tap time, so it reflects any move since binding; the full
                // notify is what clears the check on the previously selected row.
                selectedIndex = holder.getAdapterPosition();
                listener.onLanguageSelected(selectedIndex);
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(2131558643, parent, false);
        return new CategoryViewHolder(v, listener);
    }

    @Override
    public int getItemCount() {
        return countries.size();
    }

    public static class CategoryViewHolder extends RecyclerView.ViewHolder {

        TextView nameView;
        TextView detailView;
        ImageView imageView;
        ImageView checkView;

        LanguageSelectListener listener;

        public CategoryViewHolder(View view, LanguageSelectListener onLanguageSelectListener) {
            super(view);
            this.listener = onLanguageSelectListener;
            nameView = (TextView) view.findViewById(R.id.txt_name);
            detailView = (TextView) view.findViewById(R.id.txt_detail);
            imageView = (ImageView) view.findViewById(R.id.img_country);
            checkView = (ImageView) view.findViewById(R.id.img_check);
        }
    }
}
