/*
 * Binds a list of Language2 entries into rows showing a name, a tours label and a flag image, and
 * marks one row, selectedPosition, with a check mark. Tapping a row moves selectedPosition to that
 * row and rebinds every row, so only that row shows the check. Owners read the choice back with
 * getSelectedPosition. The list is held by reference, so the caller and this adapter see the same
 * entries.
 */
package app.onboarding;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.List;

import me.solledor.android.R;
import me.solledor.android.model.Language2;

public class LanguageAdapter extends RecyclerView.Adapter<LanguageAdapter.LanguageViewHolder> {
    private Context context;
    private List<Language2> languages;
    /**
     * Index into languages of the checked row. It starts at 0, so the first row shows the check
     * until a caller or a tap moves it.
     */
    private int selectedPosition = 0;
    /**
     * Read only during binding, so a change shows on rows bound afterwards.
     */
    private boolean labelsVisible = true;

    /**
     * Handed to each view holder as it is created.
     */
    private LanguageSelectListener listener;


    public int getSelectedPosition() {
        return selectedPosition;
    }

    public LanguageAdapter(Context context, List<Language2> languages, LanguageSelectListener listener) {
        this.context = context;
        this.languages = languages;
        this.listener = listener;
    }

    @NonNull
    @Override
    public LanguageAdapter.LanguageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_layout, parent, false);
        return new LanguageViewHolder(itemView,listener);
    }

    /**
     * Rebinds all rows because both the old row and the new row must change their check mark.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        notifyDataSetChanged();
    }

    /**
     * Does not trigger a rebind; the value takes effect as rows are next bound.
     */
    public void setLabelsVisible(boolean visible) {
        this.labelsVisible = visible;
    }

    @Override
    public void onBindViewHolder(@NonNull LanguageAdapter.LanguageViewHolder holder, int position) {
        // Reads by the holder's adapter position rather than the position argument. A null entry
        // returns early and leaves the row's previous content in place.
        Language2 language = (Language2) languages.get(holder.getAdapterPosition());
        if (language == null) {
            return;
        }

        holder.nameText.setText(language.getName());
        holder.langText.setText(language.getLangToShow());


        // Glide shows the circle placeholder while the flag loads and also when the load fails.
        Glide.with(context).load(language.getImage())
                .placeholder(R.drawable.ic_user_placeholder_circle)
                .error(R.drawable.ic_user_placeholder_circle)
                .into(holder.flagImage);


        // Sets the check visibility in both branches because recycled views keep the state of the
        // row they last showed.
        if (holder.getAdapterPosition() != selectedPosition) {
            holder.checkImage.setVisibility(View.GONE);
        }else{
            holder.checkImage.setVisibility(View.VISIBLE);
        }

        if (labelsVisible) {
            holder.langText.setVisibility(View.VISIBLE);
        }
        else {
            // INVISIBLE rather than GONE, so the label keeps its space whether labels show or not.
            holder.langText.setVisibility(View.INVISIBLE);
        }


        // Set click listener on the holder
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the holder position at click time, so a row that has moved since binding
                // still selects its current index. The full rebind clears the check on the
                // previously selected row.
                selectedPosition = holder.getAdapterPosition();
                notifyDataSetChanged();

            }
        });



    }

    @Override
    public int getItemCount() {
        return languages.size();
    }

    /**
     * Caches the four child views of list_item_layout so that binding needs no view lookups.
     */
    public static class LanguageViewHolder extends RecyclerView.ViewHolder {
        TextView nameText;
        TextView langText;
        ImageView flagImage;
        ImageView checkImage;
        LanguageSelectListener listener;

        public LanguageViewHolder(@NonNull View itemView, LanguageSelectListener listener) {
            super(itemView);
            this.listener = listener;

            nameText     = itemView.findViewById(R.id.nameText);
            langText     = itemView.findViewById(R.id.langText);
            flagImage    = itemView.findViewById(R.id.flagImage);
            checkImage     = itemView.findViewById(R.id.checkImage);
        }
    }

}
