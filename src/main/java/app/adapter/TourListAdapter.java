/*
 * Shows a list of Tour objects as RecyclerView rows of several kinds: section headers, one follow
 * row, plain tour rows and card-style rows for featured, closest and best-at-home tours.
 * getItemViewType reads flags on each Tour to pick a type number. onCreateViewHolder inflates the
 * layout and holder for that number, and onBindViewHolder fills the holder from the tour and from
 * the session state held by the application singleton (localized prices, credits, download queue,
 * last location). Tours arrive through the constructor, setTours or setToursAndFollowing, and
 * addFollowItem may insert a placeholder follow tour at index 1. TourFilter narrows the rows by
 * language name, reading from the filteredTours snapshot and replacing tours with its result. Row
 * clicks go to an OnTourClickListener with the adapter position, and follow-button toggles go to
 * an OnWishListListener.
 */
package app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.util.ImageLoader2;
import app.util.TourRepository;
import app.util.SolleDorUtils;
import me.solledor.android.R;
import me.solledor.android.SolleDorApp;
import me.solledor.android.model.Destination;
import me.solledor.android.model.SessionState;
import me.solledor.android.model.Tour;
import me.solledor.android.widget.RatingBarVectorFix;

public class TourListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The list the rows are drawn from, kept by reference rather than copied. addFollowItem
     * inserts into it, so the caller's list also gains the follow row, and
     * TourFilter.publishResults replaces it with the filter's result list.
     */
    private List<Tour> tours = null;
    /**
     * Only the first entry is read, by addFollowItem, for its name and following state. It is set
     * only by setToursAndFollowing, so before that call addFollowItem adds nothing.
     */
    private List<Destination> followers = null;
    /**
     * Name shown in the follow row's title and passed as the second argument when the follow
     * button is toggled.
     */
    private String followingName;
    /**
     * Boxed flag that the follow row unboxes when bound and clicked, so it must not be null by
     * then. The constructor starts it at FALSE, and setFollowing or the follow button changes it.
     */
    private Boolean followChecked;
    /**
     * Snapshot of tours taken after the follow row is inserted, or built lazily by the filter.
     * TourFilter always filters from this list, so choosing one language and then another does not
     * narrow the rows twice. removeTour and setTourWishListed also read it and need it to be
     * non-null.
     */
    List<Tour> filteredTours;
    private Boolean featuredFlag = false;
    /**
     * Read only in the plain-row binding: a featured tour at position 1 gets white text there only
     * when this is 0.
     */
    private int featuredIndex = -1;
    private final Context context;
    private final TourFilter tourFilter = new TourFilter();
    /**
     * Passed to every tour-type holder created in onCreateViewHolder.
     */
    private final OnTourClickListener clickListener;
    /**
     * Receives follow-button toggles, so it must be set through setWishListListener before a
     * follow row can be tapped.
     */
    private OnWishListListener wishListListener;
    private final OnWishListListener unusedListener;

    /**
     * One of the conditions addFollowItem checks before inserting a follow row.
     */
    private boolean followEnabled;

    /**
     * followEnabled is assigned before addFollowItem runs because that method reads it. followers
     * is still null at this point, so no follow row is added during construction, and
     * filteredTours stays null until setTours, setToursAndFollowing or the first filter run.
     */
    public TourListAdapter(final Context context, final List<Tour> dataT, OnTourClickListener listener, final int featuredIndex, final boolean followEnabled) {
        followChecked = Boolean.FALSE;
        this.context = context;
        this.tours = dataT;
        this.followEnabled = followEnabled;
        addFollowItem();
        this.featuredIndex = featuredIndex;
        this.clickListener = listener;
        this.unusedListener = null;
    }

    /**
     * Inserts a blank Tour flagged as follow at index 1, just after the first row, and copies the
     * first follower's name and state into the adapter. This needs at least one tour, follow
     * support enabled and a non-empty followers list. With exactly one tour, the follow row ends
     * up last. The method does not look for an existing follow row, so each call that passes the
     * test inserts one more.
     */
    private void addFollowItem(){
        if(tours.size()>0 && followEnabled && followers!=null && followers.size() > 0){
            Tour followTour = new Tour();
            followTour.setFollow(true);
            tours.add(1, followTour);
            Destination destination = followers.get(0);
            setFollowing(destination.getName(), destination.getFollowing());
        }
    }

    /**
     * True only when the tour is neither purchased nor free and the session has either general
     * credits or credits for the tour's city. For example, 0 general credits and 2 credits for the
     * tour's city gives true, while 0 and 0 gives false. tour.getCity() must be non-null.
     */
    private boolean canBuy(Tour tour) {
        return ! tour.isPurchased() && ! tour.isFree() && (getCurrentSession().getSwfCredits() > 0 || getCurrentSession().getTotalCreditByCity(tour.getCity().getCityId()) > 0);
    }

    /**
     * In this class it is called only from the follow row: the first argument is the new follow
     * state and the second is followingName.
     */
    public interface OnWishListListener{
        void onWishListToggled(Boolean status, String specificationText);
    }

    /**
     * Fetched again on every call rather than cached, so each bind reads current prices, credits
     * and download state.
     */
    public SessionState getCurrentSession(){
        return SolleDorApp.getInstance().getAppState();
    }

    /**
     * The count includes header and follow rows, because they are entries in tours. A null list
     * yields an empty RecyclerView.
     */
    @Override
    public int getItemCount() {
        if(tours == null){
            return 0;
        }
        return tours.size();
    }

    /**
     * Deletes the tour's route files and saves it with the full flag cleared, then drops it from
     * tours by index and from filteredTours by object identity. No notify call is made here, so
     * the caller has to tell the RecyclerView about the removal. filteredTours must already exist.
     */
    public void removeTour(int position){

        Tour tour = tours.get(position);
        SolleDorUtils.deleteRouteFiles(context, tour.getId());
        TourRepository.saveRouteWithFullFlag(tour, false);
        tours.remove(position);
        filteredTours.remove(tour);

    }

    /**
     * Interface that defines click callback of any item in the list.
     */
    public interface OnTourClickListener{
        /**
         * The position comes from getAdapterPosition at click time, so the listener sees where the
         * row is now, and RecyclerView.NO_POSITION if the holder is no longer bound to a position.
         */
        void onItemClick(View view, int position);
    }

    /**
     * Holds the views of the row_header_tag layout. onBindViewHolder fills them and attaches the
     * follow button's click handler on each bind.
     */
    public static class FollowViewHolder extends  RecyclerView.ViewHolder {
        TextView title;
        AppCompatTextView followText;
        AppCompatImageView followIcon;
        LinearLayoutCompat followButton;
        public FollowViewHolder(final View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.followTitleTextView);
            followText = itemView.findViewById(R.id.followText);
            followIcon = itemView.findViewById(R.id.followIcon);
            followButton = itemView.findViewById(R.id.followButton);
        }
    }
    /**
     * View holder for header label in the list.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        /**
         * Filled with the header tour's title in onBindViewHolder.
         */
        TextView title;

        public HeaderViewHolder(final View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.titleTextView);
        }

    }/**
     * View holder for the empty screen.
     */
    public static class EmptyViewHolder extends RecyclerView.ViewHolder {

        /**
         * Holds the empty_screen layout. onBindViewHolder returns before touching the list when
         * the type is 2, so this holder is never filled.
         */
        public EmptyViewHolder(final View itemView) {
            super(itemView);
        }
    }

    /**
     * View holder for best at home tour group.
     */
    public static class BestAtHomeViewHolder extends TourViewHolder{

        /**
         * Set on every bind of type 3 (new-tour text at position 0, otherwise cleared) and, for
         * type 5, to the best-at-home text.
         */
        TextView badge;

        /**
         * Used for both type 3 (closest) and type 5 (best at home). Both inflate
         * item_featured_tour_v2.
         */
        public BestAtHomeViewHolder(final View itemView, OnTourClickListener listener) {
            super(itemView, listener);
            badge = itemView.findViewById(R.id.textView_badge);
        }

        /**
         * Forwards the same set of view ids as TourViewHolder, so the listener must tell actions
         * apart by the clicked view's id, for example the wish-list heart versus the card itself.
         */
        @Override
        public void onClick(View view) {
            switch (view.getId()){
                case R.id.imageView_thumbnail:
                case R.id.mapIconImageView:
                case R.id.textView_summary:
                case R.id.textView_duration:
                case R.id.textView_price:
                case R.id.transportIconImgView:
                case R.id.ratingBar:
                case R.id.ratingCountTextView:
                case R.id.titleTextView:
                case R.id.imageView_wishList:
                case R.id.container:
                    clickListener.onItemClick(view, getAdapterPosition());
                    break;
            }
        }
    }

    /**
     * View holder for featured tour group.
     */
    public static class FeaturedViewHolder extends TourViewHolder{

        /**
         * Set to the featured text in onBindViewHolder. Otherwise it keeps whatever the layout or
         * an earlier bind left.
         */
        TextView badge;

        public FeaturedViewHolder(final View itemView, OnTourClickListener listener) {
            super(itemView, listener);
            badge = itemView.findViewById(R.id.textView_badge);
        }

        /**
         * Unlike the other tour holders, this id list leaves out the wish-list icon, so tapping
         * the heart on a featured card reaches no listener.
         */
        @Override
        public void onClick(View view) {
            switch (view.getId()){
                case R.id.titleTextView:
                case R.id.imageView_thumbnail:
                case R.id.container:
                case R.id.mapIconImageView:
                case R.id.transportIconImgView:
                case R.id.textView_summary:
                case R.id.textView_duration:
                case R.id.textView_price:
                case R.id.ratingBar:
                case R.id.ratingCountTextView:
                    clickListener.onItemClick(view, getAdapterPosition());
                    break;
            }
        }
    }

    /**
     * Base view holder for all tour item group.
     */
    public static class TourViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        /**
         * Shared by all tour layouts. Subclasses add only a badge and their own click filtering.
         */
        ImageView thumbnail, languageIcon, wishListIcon, transportIcon;
        TextView titleText, summaryText, durationText, priceText, distanceText, languageText, transportText, ratingCountText;
        View container;
        RatingBarVectorFix ratingBar;
        OnTourClickListener clickListener;

        /**
         * Both item_tour_v2 and item_featured_tour_v2 must contain every id that gets a click
         * listener below, because findViewById returns null for a missing id and the
         * setOnClickListener call would then throw.
         */
        public TourViewHolder(final View itemView, OnTourClickListener listener) {
            super(itemView);
            this.clickListener = listener;
            container = itemView.findViewById(R.id.container);
            thumbnail = itemView.findViewById(R.id.imageView_thumbnail);
            titleText = itemView.findViewById(R.id.titleTextView);
            summaryText = itemView.findViewById(R.id.textView_summary);
            durationText = itemView.findViewById(R.id.textView_duration);
            priceText = itemView.findViewById(R.id.textView_price);
            languageIcon = itemView.findViewById(R.id.imageView_language);
            transportIcon = itemView.findViewById(R.id.transportIconImgView);
            ratingBar = itemView.findViewById(R.id.ratingBar);
            ratingCountText = itemView.findViewById(R.id.ratingCountTextView);
            languageText = itemView.findViewById(R.id.text_language);
            transportText = itemView.findViewById(R.id.text_transport);
            distanceText = itemView.findViewById(R.id.textView_distance);
            wishListIcon = itemView.findViewById(R.id.imageView_wishList);
            //set click listener
            thumbnail.setOnClickListener(this);
            titleText.setOnClickListener(this);
            container.setOnClickListener(this);
            summaryText.setOnClickListener(this);
            durationText.setOnClickListener(this);
            priceText.setOnClickListener(this);
            wishListIcon.setOnClickListener(this);
            transportIcon.setOnClickListener(this);
            ratingBar.setOnClickListener(this);
            ratingCountText.setOnClickListener(this);
            // The bar only displays the average. It is unfocusable and an indicator so taps cannot
            // change the rating, but its click is still forwarded as a row click.
            ratingBar.setFocusable(false);
            ratingBar.setIsIndicator(true);
        }

        /**
         * Get the item click of views in particular row
         * @param view clicked view
         */
        @Override
        public void onClick(View view) {
            // Only the listed ids reach the listener, and any other clicked view is ignored. The
            // position is read at click time, not captured at bind time.
            switch (view.getId()){
                case R.id.imageView_thumbnail:
                case R.id.mapIconImageView:
                case R.id.textView_summary:
                case R.id.textView_duration:
                case R.id.textView_price:
                case R.id.transportIconImgView:
                case R.id.ratingBar:
                case R.id.ratingCountTextView:
                case R.id.titleTextView:
                case R.id.imageView_wishList:
                case R.id.container:
                    clickListener.onItemClick(view, getAdapterPosition());
                    break;
            }
        }
    }

    /**
     * Returns the live list, including header and follow rows, so indexes match adapter positions.
     */
    public List<Tour> getTours() {
        return tours;
    }

    /**
     * Stores the values without redrawing. addFollowItem calls it, and an outside caller needs to
     * notify for a visible follow row to change.
     */
    public void setFollowing(String followingName, Boolean followChecked){
        this.followingName = followingName;
        this.followChecked = followChecked;
    }

    /**
     * The order matters: the list is replaced first, the follow row is inserted, and only then is
     * the snapshot copied, so filteredTours includes the follow row. After that the whole list is
     * redrawn.
     */
    @SuppressLint("NotifyDataSetChanged")
    public void setTours(List<Tour> tours) {
        this.tours = tours;
        addFollowItem();
        filteredTours = new ArrayList<>(tours);
        notifyDataSetChanged();
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setToursAndFollowing(List<Tour> tours, List<Destination> followers) {
        this.tours = tours;
        this.followers = followers;
        addFollowItem();
        filteredTours = new ArrayList<>(tours);
        notifyDataSetChanged();
    }

    public void setWishListListener(OnWishListListener listener) {
        wishListListener = listener;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Flags are checked in a fixed priority: follow 7, pinned header 1, featured 4, closest 3,
     * best at home 5, otherwise 0. For example, a tour that is both featured and best-at-home gets
     * 4 and is drawn as a featured card.
     */
    @Override
    public int getItemViewType(int position) {
        if(tours.get(position).isFollow()){
            return 7;
        }else if (tours.get(position).isPinnedSection()) {
            return 1;
        } else if (tours.get(position).isFeaturedTour()) {
            return 4;
        } else if(tours.get(position).isClosetTour()) {
            return 3;
        } else if(tours.get(position).isBestListeningAtHome()) {
            return 5;
        }else {
            return 0;
        }
    }

    /**
     * Each tour-type case fills every view it uses and clears the ones it has no data for, because
     * holders are recycled and would otherwise show the previous row's text or images. A null
     * entry in tours leaves the holder as it was.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        final int type = getItemViewType(position);
        if(type == 2) {
            return;
        }

        final Tour tour = tours.get(position);
        if(tour != null) {

            TourViewHolder holder;
            switch (type) {
                case 0:
                    holder = (TourViewHolder) viewHolder;
                    String notPurchasedLabelText = "";
                    // Uses the store-localized price for the tour's product id when the session
                    // has one. Otherwise it formats the tier price with a dollar sign and two
                    // decimals: 4.5 becomes "$4.50", though String.format uses the default locale,
                    // so the decimal mark can be a comma.
                    String productId = tour.getPriceTier().getProductId();
                    String price = getCurrentSession().getPriceLocalized(productId);
                    float itemPrice = tour.getPriceTier().getPrice();
                    if (price == null || price.isEmpty()) {
                        price = String.format("$%.2f", itemPrice);
                    }
                    ImageLoader2.loadImage(context, tour.getImageUrl(), holder.thumbnail);
                    holder.titleText.setText(tour.getTitle());
                    holder.summaryText.setText(tour.getSummary());
                    String durationString = context.getString(R.string.tour_custom_duration_minutes);
                    // The duration is divided by 60.0 and passed to the rounding helper, and the
                    // int cast drops any fraction left in its result.
                    int duration = (int) SolleDorUtils.roundToNearest5(tour.getDuration() / 60.0);
                    durationString = String.format(durationString, duration);
                    // Each space in the formatted duration becomes a line break, so the value and
                    // its words stack on separate lines in the narrow duration cell.
                    holder.durationText.setText(durationString.trim().replace(" ", "\n"));
                    holder.ratingBar.setRating(tour.getRatingAverage());
                    // distance
                    holder.distanceText.setText(tour.caculateDistance(getCurrentSession().getLastKnownLocation()) + "\n" + context.getString(R.string.abbrev_miles));

                    // language icon
                    if (tour.getLanguage() != null && tour.getLanguage().getName() != null) {
                        ImageLoader2.loadImage(context, tour.getLanguage().getImage(), holder.languageIcon);
                        try {
                            // Shows the first three characters of the language name, for example
                            // "English" becomes "Eng". A name shorter than three characters makes
                            // substring throw, and the catch then shows the whole name.
                            String headerTitle = tour.getLanguage().getName().substring(0, 3);
                            holder.languageText.setText(headerTitle);
                        } catch (Exception e) {
                            holder.languageText.setText(tour.getLanguage().getName());
                        }
                    } else {
                        holder.languageIcon.setImageDrawable(null);
                        holder.languageText.setText("");
                    }
                    // Without a transport name the label is cleared, so a recycled row does not
                    // keep the previous tour's transport text.
                    if (tour.getTransport() != null && tour.getTransport().getName() != null) {
                        holder.transportText.setText(SolleDorUtils.getRouteTypeLabelWithSubtitle(context, tour.getTransport().getName()));
                    } else {
                        holder.transportText.setText("");
                    }

                    // describeRatings strips the bold tags from the string resource, then the
                    // count is wrapped in parentheses and passed through Html.fromHtml, which also
                    // decodes any entities left in the resource text.
                    String ratingCountText = describeRatings(tour.getTotalNumberOfRatings());
                    holder.ratingCountText.setText(Html.fromHtml(String.format("(%s)", ratingCountText)));

                    // price text
                    if(tour.isDownloading(getCurrentSession().getDownloadRoute()) && ! (getCurrentSession().getDownloadType() == 1)) {
                        holder.priceText.setText(context.getString(R.string.download_screen_queued_status));
                    }
                    else if(tour.isDownloaded()) {
                        holder.priceText.setText(context.getString(R.string.open_btn_txt));
                    }
                    else if(tour.isFree()){
                        notPurchasedLabelText = context.getString(R.string.text_free);
                        holder.priceText.setText(notPurchasedLabelText);
                    }else if(tour.isPurchased()) {
                        notPurchasedLabelText = context.getString(R.string.purchased_btn_title);
                        holder.priceText.setText(notPurchasedLabelText);
                    }else if(canBuy(tour)) {
                        notPurchasedLabelText = context.getString(R.string.button_text_add_to_tourguides);
                        holder.priceText.setText(notPurchasedLabelText);
                    } else {
                        holder.priceText.setText(price);
                    }
                    // Checked after the chain so that coming soon overrides any label chosen
                    // above.
                    if (tour.isComingSoon()) {
                        holder.priceText.setText(String.format("%s", SolleDorApp.getAppContext().getString(R.string.button_text_coming_soon)));
                    }
                    // wish list icon
                    if (tour.isWishListed()) {
                        holder.wishListIcon.setImageResource(R.drawable.ic_heart);
                    } else {
                        holder.wishListIcon.setImageResource(R.drawable.ic_heart_outline);
                    }

                    // is featured and selected then change the text color
                    if (tour.isFeaturedTour() && position == 1 && featuredIndex == 0) {
                        holder.titleText.setTextColor(Color.parseColor("#ffffff"));
                        holder.summaryText.setTextColor(Color.parseColor("#ffffff"));
                        holder.ratingCountText.setTextColor(Color.parseColor("#ffffff"));
                        holder.transportIcon.setImageResource(SolleDorUtils.getRouteTypeMapIcon(tour.getTransport()));
                    } else {
                        holder.titleText.setTextColor(Color.parseColor("#5D5D5D"));
                        holder.summaryText.setTextColor(Color.parseColor("#5D5D5D"));
                        holder.ratingCountText.setTextColor(Color.parseColor("#5D5D5D"));
                        holder.transportIcon.setImageResource(SolleDorUtils.getRouteTypeMapIcon(tour.getTransport()));
                    }
                    break;
                // A pinned header row shows only the tour's title, and its other fields are
                // ignored.
                case 1:
                    ((HeaderViewHolder) viewHolder).title.setText(tour.getTitle());
                    break;
                // Closest tours use the same binding steps as plain rows, plus the badge. The
                // transport icon is set before the language step here.
                case 3:
                    BestAtHomeViewHolder bestHolder = ((BestAtHomeViewHolder) viewHolder);
                    String priceStr = getCurrentSession().getPriceLocalized(tour.getPriceTier().getProductId());
                    float priceFloat = tour.getPriceTier().getPrice();
                    if (priceStr == null || priceStr.isEmpty()) {
                        priceStr = String.format("$%.2f", priceFloat);
                    }

                    // image
                    ImageLoader2.loadImage(context, tour.getImageUrl(), bestHolder.thumbnail);
                    bestHolder.titleText.setText(tour.getTitle());
                    bestHolder.summaryText.setText(tour.getSummary());
                    String durationStringBAH = context.getString(R.string.tour_custom_duration_minutes);
                    int durationBAH = (int) SolleDorUtils.roundToNearest5(tour.getDuration() / 60.0);
                    durationStringBAH = String.format(durationStringBAH, durationBAH);
                    bestHolder.durationText.setText(durationStringBAH.trim().replace(" ", "\n"));
                    bestHolder.ratingBar.setRating(tour.getRatingAverage());
                    bestHolder.distanceText.setText(tour.caculateDistance(getCurrentSession().getLastKnownLocation()) + "\n" + context.getString(R.string.abbrev_miles));
                    bestHolder.transportIcon.setImageResource(SolleDorUtils.getRouteTypeMapIcon(tour.getTransport()));
                    // language icon
                    if (tour.getLanguage() != null && tour.getLanguage().getName() !=  null) {
                        ImageLoader2.loadImage(context, tour.getLanguage().getImage(), bestHolder.languageIcon);
                        try {
                            String headerTitle = tour.getLanguage().getName().substring(0, 3);
                            bestHolder.languageText.setText(headerTitle);
                        } catch (Exception e) {
                            bestHolder.languageText.setText(tour.getLanguage().getName());
                        }
                    } else {
                        bestHolder.languageIcon.setImageDrawable(null);
                        bestHolder.languageText.setText("");
                    }
                    if (tour.getTransport() != null && tour.getTransport().getName() != null) {
                        bestHolder.transportText.setText(SolleDorUtils.getRouteTypeLabelWithSubtitle(context, tour.getTransport().getName()));

                    } else {
                        bestHolder.transportText.setText("");
                    }

                    String ratingCountTextBAH = describeRatings(tour.getTotalNumberOfRatings());
                    bestHolder.ratingCountText.setText(Html.fromHtml(String.format("(%s)", ratingCountTextBAH)));

                    // price text
                    String label = "";
                    if(tour.isDownloading(getCurrentSession().getDownloadRoute()) && ! (getCurrentSession().getDownloadType() == 1)) {
                        bestHolder.priceText.setText(context.getString(R.string.download_screen_queued_status));
                    }
                    else if(tour.isDownloaded()) {
                        bestHolder.priceText.setText(context.getString(R.string.open_btn_txt));
                    }
                    else if(tour.isFree()) {
                        label = context.getString(R.string.text_free);
                        bestHolder.priceText.setText(label);
                    }else if(tour.isPurchased()) {
                        label = context.getString(R.string.purchased_btn_title);
                        bestHolder.priceText.setText(label);
                    } else if(canBuy(tour)) {
                        label = context.getString(R.string.button_text_add_to_tourguides);
                        bestHolder.priceText.setText(label);
                    }else{
                        bestHolder.priceText.setText(priceStr);
                    }
                    if (tour.isComingSoon()) {
                        bestHolder.priceText.setText(String.format("%s", SolleDorApp.getAppContext().getString(R.string.button_text_coming_soon)));
                    }

                    // Only the row at position 0 gets the new-tour badge. Every other position
                    // clears it, so recycled cards do not keep it.
                    if (position == 0)
                        bestHolder.badge.setText(context.getString(R.string.new_tour));
                    else
                        bestHolder.badge.setText("");
                    break;
                // Featured cards repeat the plain-row binding except for the text colours and the
                // transport icon, which this case does not set.
                case 4:
                    FeaturedViewHolder featuredViewHolder = (FeaturedViewHolder) viewHolder;
                    String priceStr2 = getCurrentSession().getPriceLocalized(tour.getPriceTier().getProductId());
                    float priceFloat2 = tour.getPriceTier().getPrice();
                    if (priceStr2 == null || priceStr2.isEmpty()) {
                        priceStr2 = String.format("$%.2f", priceFloat2);
                    }

                    // image
                    ImageLoader2.loadImage(context, tour.getImageUrl(), featuredViewHolder.thumbnail);
                    featuredViewHolder.titleText.setText(tour.getTitle());
                    featuredViewHolder.summaryText.setText(tour.getSummary());
                    String durationString2 = context.getString(R.string.tour_custom_duration_minutes);
                    int duration2 = (int) SolleDorUtils.roundToNearest5(tour.getDuration() / 60.0);
                    durationString2 = String.format(durationString2, duration2);
                    featuredViewHolder.durationText.setText(durationString2.trim().replace(" ", "\n"));
                    featuredViewHolder.ratingBar.setRating(tour.getRatingAverage());
                    featuredViewHolder.distanceText.setText(tour.caculateDistance(getCurrentSession().getLastKnownLocation()) + "\n" + context.getString(R.string.abbrev_miles));

                    // language icon
                    if (tour.getLanguage() != null && tour.getLanguage().getName() != null) {
                        ImageLoader2.loadImage(context, tour.getLanguage().getImage(), featuredViewHolder.languageIcon);
                        try {
                            String headerTitle = tour.getLanguage().getName().substring(0, 3);
                            featuredViewHolder.languageText.setText(headerTitle);
                        } catch (Exception e) {
                            featuredViewHolder.languageText.setText(tour.getLanguage().getName());
                        }
                    } else {
                        featuredViewHolder.languageIcon.setImageDrawable(null);
                        featuredViewHolder.languageText.setText("");
                    }
                    if (tour.getTransport() != null && tour.getTransport().getName() != null) {
                        featuredViewHolder.transportText.setText(SolleDorUtils.getRouteTypeLabelWithSubtitle(context, tour.getTransport().getName()));
                    } else {
                        featuredViewHolder.transportText.setText("");
                    }

                    String ratingCountText2 = describeRatings(tour.getTotalNumberOfRatings());
                    featuredViewHolder.ratingCountText.setText(Html.fromHtml(String.format("(%s)", ratingCountText2)));

                    // price text
                    String label2 = "";
                    if(tour.isDownloading(getCurrentSession().getDownloadRoute()) && ! (getCurrentSession().getDownloadType() == 1)) {
                        featuredViewHolder.priceText.setText(context.getString(R.string.download_screen_queued_status));
                    }
                    else if(tour.isDownloaded()) {
                        featuredViewHolder.priceText.setText(context.getString(R.string.open_btn_txt));
                    }else if(tour.isFree()) {
                        label2 = context.getString(R.string.text_free);
                        featuredViewHolder.priceText.setText(label2);
                    }else if(tour.isPurchased()) {
                        label2 = context.getString(R.string.purchased_btn_title);
                        featuredViewHolder.priceText.setText(label2);
                    } else if(canBuy(tour)) {
                        label2 = context.getString(R.string.button_text_add_to_tourguides);
                        featuredViewHolder.priceText.setText(label2);
                    } else {
                        featuredViewHolder.priceText.setText(priceStr2);
                    }
                    if (tour.isComingSoon()) {
                        featuredViewHolder.priceText.setText(String.format("%s", SolleDorApp.getAppContext().getString(R.string.button_text_coming_soon)));
                    }

                    // Rows reach type 4 only when isFeaturedTour is true, so this branch is taken
                    // for every featured card.
                    if (tour.isFeaturedTour()) {
                        featuredViewHolder.badge.setText(context.getString(R.string.featured));
                    }
                    break;
                // Same binding as type 3, except the transport label is set before the language.
                // The badge test at the end passes for every row of this type, because type 5 is
                // returned only for best-at-home tours.
                case 5:
                    BestAtHomeViewHolder bahViewHolder = (BestAtHomeViewHolder) viewHolder;
                    String priceStr5 = getCurrentSession().getPriceLocalized(tour.getPriceTier().getProductId());
                    float priceFloat5 = tour.getPriceTier().getPrice();

                    if (priceStr5 == null || priceStr5.isEmpty()) {
                        priceStr5 = String.format("$%.2f", priceFloat5);
                    }

                    // image
                    ImageLoader2.loadImage(context, tour.getImageUrl(), bahViewHolder.thumbnail);
                    bahViewHolder.titleText.setText(tour.getTitle());
                    bahViewHolder.summaryText.setText(tour.getSummary());
                    String durationString5 = context.getString(R.string.tour_custom_duration_minutes);
                    int duration5 = (int) SolleDorUtils.roundToNearest5(tour.getDuration() / 60.0);
                    durationString5 = String.format(durationString5, duration5);
                    bahViewHolder.durationText.setText(durationString5.trim().replace(" ", "\n"));
                    bahViewHolder.ratingBar.setRating(tour.getRatingAverage());
                    bahViewHolder.distanceText.setText(tour.caculateDistance(getCurrentSession().getLastKnownLocation()) + "\n" + context.getString(R.string.abbrev_miles));
                    bahViewHolder.transportIcon.setImageResource(SolleDorUtils.getRouteTypeMapIcon(tour.getTransport()));

                    if(tour.getTransport()!= null && tour.getTransport().getName() != null){
                        bahViewHolder.transportText.setText(SolleDorUtils.getRouteTypeLabelWithSubtitle(context, tour.getTransport().getName()));
                    } else {
                        bahViewHolder.transportText.setText("");
                    }

                    // language icon
                    if (tour.getLanguage() != null && tour.getLanguage().getName() != null) {
                        ImageLoader2.loadImage(context, tour.getLanguage().getImage(), bahViewHolder.languageIcon);
                        try {
                            String headerTitle = tour.getLanguage().getName().substring(0, 3);
                            bahViewHolder.languageText.setText(headerTitle);
                        } catch (Exception e) {
                            bahViewHolder.languageText.setText(tour.getLanguage().getName());
                        }
                    } else {
                        bahViewHolder.languageIcon.setImageDrawable(null);
                        bahViewHolder.languageText.setText("");
                    }

                    String ratingCountText5 = describeRatings(tour.getTotalNumberOfRatings());
                    bahViewHolder.ratingCountText.setText(Html.fromHtml(String.format("(%s)", ratingCountText5)));

                    // price text
                    String label5 = "";
                    if(tour.isDownloading(getCurrentSession().getDownloadRoute()) && ! (getCurrentSession().getDownloadType() == 1)) {
                        bahViewHolder.priceText.setText(context.getString(R.string.download_screen_queued_status));
                    }
                    else if(tour.isDownloaded()) {
                        bahViewHolder.priceText.setText(context.getString(R.string.open_btn_txt));
                    }else if(tour.isFree()) {
                        label5 = context.getString(R.string.text_free);
                        bahViewHolder.priceText.setText(label5);
                    }else if(tour.isPurchased()) {
                        label5 = context.getString(R.string.purchased_btn_title);
                        bahViewHolder.priceText.setText(label5);
                    } else if(canBuy(tour)) {
                        label5 = context.getString(R.string.button_text_add_to_tourguides);
                        bahViewHolder.priceText.setText(label5);
                    } else{
                        bahViewHolder.priceText.setText(priceStr5);
                    }

                    if (tour.isComingSoon()) {
                        bahViewHolder.priceText.setText(String.format("%s", SolleDorApp.getAppContext().getString(R.string.button_text_coming_soon)));
                    }

                    if (tour.isBestListeningAtHome()) {
                        bahViewHolder.badge.setText(R.string.best_at_home);
                    }
                    break;
                // The follow row's title is formatted from a string resource with followingName,
                // and its icon and text reflect followChecked.
                case 7:
                    FollowViewHolder holder1 = (FollowViewHolder) viewHolder;
                    holder1.title.setText(String.format(context.getString(R.string.users_tags_following_title), followingName));

                    if (followChecked) {
                        holder1.followIcon.setImageResource(R.drawable.ic_followed);
                        holder1.followText.setText(R.string.text_following);
                    } else {
                        holder1.followIcon.setImageResource(R.drawable.ic_follow);
                        holder1.followText.setText(R.string.user_not_followed);
                    }
                    // A new listener replaces the old one on each bind. It flips the adapter-wide
                    // followChecked, redraws only this holder's icon and text without notifying
                    // the adapter, and then reports the new state with followingName.
                    // wishListListener must be set before this runs.
                    holder1.followButton.setOnClickListener(v -> {
                        followChecked = !followChecked;
                        if (followChecked) {
                            holder1.followIcon.setImageResource(R.drawable.ic_followed);
                            holder1.followText.setText(R.string.text_following);
                        } else {
                            holder1.followIcon.setImageResource(R.drawable.ic_follow);
                            holder1.followText.setText(R.string.user_not_followed);
                        }
                        // notify change
                        wishListListener.onWishListToggled(followChecked, followingName);
                    });
                    break;
            }
        }
    }

    /**
     * Picks the zero, singular or plural string resource by count, and any count other than 0 or 1
     * (including negatives) uses plural. For example, 1 gives the singular resource formatted with
     * 1, and 12 the plural with 12. The literal b tags are removed before formatting, and since
     * the patterns contain no regex metacharacters, replaceAll acts as a plain replace.
     */
    private String describeRatings(int number) {
        if (0 == number) {
            return context.getString(R.string.user_ratings_zero);
        }
        if (1 == number) {
            String one_rating = context.getString(R.string.other_ratings_singular);
            String replaced = one_rating.replaceAll("<b>", "");
            replaced = replaced.replaceAll("</b>", "");
            return String.format(replaced, number);
        }
        String other_ratings = context.getString(R.string.other_ratings_plural);
        String replaced = other_ratings.replaceAll("<b>", "");
        replaced = replaced.replaceAll("</b>", "");
        return String.format(replaced, number);
    }

    /**
     * Maps each type number to a layout and holder: 1 header, 2 empty screen, 7 follow row, 3 and
     * 5 BestAtHomeViewHolder on the card layout, 4 FeaturedViewHolder on the same card layout, and
     * anything else a TourViewHolder on item_tour_v2.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_tour_v2, parent, false);

        if(viewType== 1) {   // pinned section
            View v1 = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_category_title, parent, false);
            return new HeaderViewHolder(v1);
        } else
        if(viewType==2) {   // empty
            View v2 = LayoutInflater.from(parent.getContext()).inflate(R.layout.empty_screen, parent, false);
            return new EmptyViewHolder(v2);
        } else
        if(viewType==7) {   // follow
            View v2 = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_header_tag, parent, false);
            return new FollowViewHolder(v2);
        } else
        if(viewType==3) {   // closest tour
            View v3 = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_featured_tour_v2, parent, false);
            return new BestAtHomeViewHolder(v3, this.clickListener);
        } else if(viewType == 5) { // best at home
            View v3 = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_featured_tour_v2, parent, false);
            return new BestAtHomeViewHolder(v3, this.clickListener);
        } else if(viewType == 4) { // featured tour
            View v3 = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_featured_tour_v2, parent, false);
            return new FeaturedViewHolder(v3, this.clickListener);
        } else {
            return new TourViewHolder(v, this.clickListener);
        }
    }

    public void setFeaturedFlag(Boolean featuredFlag) {
        this.featuredFlag = featuredFlag;
    }

    /**
     * Stops at the first tour with a matching id; rows without an id, such as the follow row, are
     * skipped. Only that row is redrawn.
     */
    public void setTourWishListed(String tourId, boolean isWishListed) {
        // filteredTours holds the same Tour objects as tours, so setting the flag here also
        // changes what the row shows. The index found in filteredTours is the one passed to
        // notifyItemChanged.
        for(int i=0;i<filteredTours.size();i++){
            if(filteredTours.get(i).getId() != null && filteredTours.get(i).getId().equals(tourId)){
                filteredTours.get(i).setWishListed(isWishListed);
                notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * Android's Filter runs performFiltering on a worker thread and publishResults on the main
     * thread, so tours is replaced only on the main thread.
     */
    private class TourFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence arg0) {

            FilterResults filterResults = new FilterResults();
            ArrayList<Tour> tempListC = new ArrayList<>();
            // Builds the snapshot on first use if no setTours call has made one, so filtering
            // always has a full list to read from.
            if (filteredTours == null) {
                filteredTours = new ArrayList<>(tours);
            }
            // A null or empty query, or the String "All", returns the snapshot object itself
            // rather than a copy, so tours and filteredTours become the same list. Only a String
            // equals "All", so the same text passed as another CharSequence type is filtered as a
            // language instead.
            if (arg0 == null || arg0.length() == 0 || arg0.equals("All")) {
                filterResults.count = filteredTours.size();
                filterResults.values = filteredTours;
            } else {
                String fid = arg0.toString();
                for (Tour temp : filteredTours) {
                    // Header rows are dropped when filtering. Every other row, follow rows
                    // included, must have a language with a non-null name, and the comparison
                    // ignores case, so "english" matches "English".
                    if (!temp.isPinnedSection()) {
                        if (temp.getLanguage().getName().equalsIgnoreCase(fid)) {
                            tempListC.add(temp);
                        }
                    }
                }
                filterResults.values = tempListC;
                filterResults.count = tempListC.size();
            }
            return filterResults;
        }

        @Override
        @SuppressLint("NotifyDataSetChanged")
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // The filter result becomes the row list, and then a follow row is inserted at index 1
            // if the follow conditions hold. The null guard runs after that, and a full redraw
            // follows because the row count and positions may all have changed.
            tours = (ArrayList<Tour>) filterResults.values;
            addFollowItem();

            if (tours == null) {
                tours = new ArrayList<>();
            }
            notifyDataSetChanged();
        }
    }
}
