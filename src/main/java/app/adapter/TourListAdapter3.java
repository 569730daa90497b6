/*
 * Shows a list of tours followed by one section header row. The header's icon, title and action
 * depend on the SectionType given to the constructor. Each tour row shows its title, image, city,
 * rating, a wishlist heart and a price label. The price label is chosen from the download and
 * purchase state in the app-wide SessionState. Taps on a row, a heart or the header go to one
 * TourListListener. updateWishListed refreshes only the row whose tour id matches.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.List;

import app.util.AppPrefs;
import me.solledor.android.R;
import me.solledor.android.SolleDorApp;
import me.solledor.android.model.Language2;
import me.solledor.android.model.SessionState;
import me.solledor.android.model.Tour;
import me.solledor.android.widget.RatingBarVectorFix;

/**
 * View type 0 is a tour row bound from tours, and type 1 is the trailing header row. For example,
 * 3 tours give 4 rows: tours at positions 0 to 2 and the header at 3.
 */
public class TourListAdapter3 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private List<Tour> tours;
    private TourListListener listener;
    private SectionType sectionType;

    public TourListAdapter3(Context context, List<Tour> tours, TourListListener listener, SectionType sectionType) {
        this.context = context;
        this.tours = tours;
        this.listener = listener;
        this.sectionType = sectionType;
    }

    /**
     * True only for a tour that is neither owned nor free while the user has credit. The credit
     * can be general credit, or credit for the tour's city looked up by city id.
     */
    private boolean canPurchase(Tour thisTour) {
        return !thisTour.isPurchased() && !thisTour.isFree() && (getUserSession().getSwfCredits() > 0 || getUserSession().getTotalCreditByCity(thisTour.getCity().getCityId()) > 0);
    }

    /**
     * Read fresh on every call from the application instance, so labels reflect the session state
     * at bind time.
     */
    public SessionState getUserSession() {
        return SolleDorApp.getInstance().getAppState();
    }

    public void setTours(List<Tour> tours) {
        this.tours = tours;
        notifyDataSetChanged();
    }

    /**
     * Only the first tour with a matching id is changed and redrawn. An unknown id changes
     * nothing.
     */
    public void updateWishListed(String tourId, boolean isWishListed) {
        for (int i = 0; i < tours.size(); i++) {
            if (tours.get(i).getId().equals(tourId)) {
                tours.get(i).setWishListed(isWishListed);
                notifyItemChanged(i);
                break;
            }
        }
    }

    @Override
    public int getItemCount() {
        // An empty list shows nothing at all, not even the header.
        if (tours.isEmpty()) {
            return 0;
        }
        // One extra row for the section header
        return tours.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // The last row is the section header, all others are tours
        if (position == getItemCount() - 1) {
            return 1;
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // The header row is fully set up when it is created, so binding only handles tour rows.
        if (holder instanceof TourViewHolder) {
            final Tour tour = tours.get(position);
            if (tour == null) {
                return;
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onTourClick(tour);
                }
            });

            TourViewHolder tourViewHolder = (TourViewHolder) holder;
            tourViewHolder.titleText.setText(tour.getTitle());
            Glide.with(tourViewHolder.imageView)
                    .load(tour.getImageUrl())
                    .placeholder(R.drawable.placeholder)
                    .error(R.drawable.placeholder)
                    .into(tourViewHolder.imageView);
            // The checks run in order and the first one that matches sets the label. For example,
            // a free tour that is already downloaded shows "download complete", not "download". A
            // tour in the download route counts as pending only when the session's download type
            // is not 1.
            if (tour.isDownloading(getUserSession().getDownloadRoute()) && getUserSession().getDownloadType() != 1){
                tourViewHolder.priceText.setText(this.context.getString(R.string.download_pending));
            } else if (tour.isDownloaded()) {
                tourViewHolder.priceText.setText(this.context.getString(R.string.download_complete));
            } else if (tour.isFree()) {
                tourViewHolder.priceText.setText(this.context.getString(R.string.download));
            } else if (tour.isPurchased()) {
                tourViewHolder.priceText.setText(this.context.getString(R.string.manage));
            } else if (canPurchase(tour)) {
                tourViewHolder.priceText.setText(this.context.getString(R.string.redeem));
            } else {
                // The store's localized price for the tier's product id is preferred. Without one,
                // the raw tier price is formatted in dollars, so 4.99 becomes "$4.99".
                String priceLocalizedApi = getUserSession().getPriceLocalized(tour.getPriceTier().getProductId());
                float priceFloat = tour.getPriceTier().getPrice();
                String priceText;
                if (priceLocalizedApi != null && !priceLocalizedApi.isEmpty()) {
                    priceText = priceLocalizedApi;
                } else {
                    priceText = String.format("$%.2f", priceFloat);
                }
                tourViewHolder.priceText.setText(priceText);
            }
            tourViewHolder.ratingBar.setRating(tour.getRatingAverage());

            if (tour.getCity() != null) {
                tourViewHolder.cityText.setText(tour.getCity().getName());
                tourViewHolder.cityText.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the row layout the same with or without a city.
                tourViewHolder.cityText.setVisibility(View.INVISIBLE);
            }

            if (tour.isWishListed()){
                tourViewHolder.wishlistButton.setImageResource(R.drawable.ic_heart_pink);
            } else {
                tourViewHolder.wishlistButton.setImageResource(R.drawable.ic_heart_empty_gray_2);
            }

            tourViewHolder.wishlistButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read at tap time, so it stays correct after rows are
                    // inserted or removed since binding.
                    listener.onWishlistClick(holder.getAdapterPosition(), tour);
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_tour_section_header, parent, false);

            return new SectionHeaderViewHolder(itemView, sectionType, listener, getUserSession());
        }

        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_tour_blurb_micro, parent, false);

        return new TourViewHolder(itemView);
    }

    public interface TourListListener {
        void onTourClick(Tour tour);
        void onWishlistClick(int position, Tour tour);
        void onSectionClick();
    }

    public static class TourViewHolder extends RecyclerView.ViewHolder {

        View container;
        AppCompatTextView titleText;
        AppCompatImageView imageView;
        TextView priceText;
        RatingBarVectorFix ratingBar;
        TextView cityText;
        ImageView wishlistButton;

        public TourViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.item_container);
            titleText = (AppCompatTextView) itemView.findViewById(R.id.text_name);
            imageView = (AppCompatImageView) itemView.findViewById(R.id.image_country);
            priceText = (TextView) itemView.findViewById(R.id.text_price);
            ratingBar = (RatingBarVectorFix) itemView.findViewById(R.id.rating_bar);
            cityText = (TextView) itemView.findViewById(R.id.text_city);
            wishlistButton = (ImageView) itemView.findViewById(R.id.button_wishlist);
        }
    }

    public static class SectionHeaderViewHolder extends RecyclerView.ViewHolder {

        AppCompatImageView iconImage;
        AppCompatTextView titleText;
        AppCompatTextView actionText;

        /**
         * All content is set once here from the section type and session. It is never rebound,
         * because onBindViewHolder skips this holder.
         */
        public SectionHeaderViewHolder(View itemView, SectionType sectionType, TourListListener listener, SessionState session) {
            super(itemView);
            iconImage = (AppCompatImageView) itemView.findViewById(R.id.icon);
            titleText = (AppCompatTextView) itemView.findViewById(R.id.text_name);
            actionText = (AppCompatTextView) itemView.findViewById(R.id.text_action);

            if (sectionType == SectionType.BEST_SELLER){
                iconImage.setImageResource(R.drawable.ic_stars_quinacridone_48px);
                titleText.setText(titleText.getContext().getString(R.string.section_title_best_seller));
            } else if (sectionType == SectionType.LISTEN_AT_HOME){
                iconImage.setImageResource(R.drawable.ic_home_live_man_yellow_48px);
                titleText.setText(R.string.section_title_listen_at_home);
            } else if (sectionType == SectionType.LOCAL){
                actionText.setText(R.string.view_all);
                List<Language2> languages = session.getLanguageList();
                for (int x = 0; x < languages.size() - 1; x++){
                    Language2 language = languages.get(x);
                    if (language.getCode().equals(AppPrefs.getUserLanguageCode())) {
                        Glide.with(iconImage.getContext())
                                .load(language.getImage())
                                .centerCrop()
                                .into(iconImage);
                        titleText.setText(AppPrefs.getUserLanguageName());
                        break;
                    }
                }
            }

            // The header reports only that it was tapped. The listener knows which section it
            // belongs to.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onSectionClick();
                }
            });
        }
    }

    public enum SectionType {
        BEST_SELLER,
        LISTEN_AT_HOME,
        LOCAL
    }
}
