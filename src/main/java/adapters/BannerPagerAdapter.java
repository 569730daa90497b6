/*
 * Feeds promo banners into a looping view pager. inflateView builds each page from
 * item_discover_banner, and bindView fills it from the banner at that list position. setItems
 * swaps the whole list and forces a redraw. The learn-more row appears only when the banner says
 * it has one, and tapping it logs an analytics event and opens the banner's link in a custom tab.
 */
package adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;

import com.amplitude.api.Amplitude;
import com.asksira.loopingviewpager.LoopingPagerAdapter;
import com.bumptech.glide.Glide;

import java.util.List;

import me.solledor.android.R;
import me.solledor.android.model.PromoBanner;

import app.util.SolleDorUtils;

class BannerPagerAdapter extends LoopingPagerAdapter<PromoBanner> {

    /**
     * isInfinite is passed to LoopingPagerAdapter, which decides whether paging wraps around the
     * ends.
     */
    public BannerPagerAdapter(@NonNull List<? extends PromoBanner> itemList, boolean isInfinite) {
        super(itemList, isInfinite);
    }

    public void setItems(List<PromoBanner> list){
        setItemList(list);
        // Replacing the list does not redraw pages that were already built; the notify call makes
        // the pager bind them again.
        notifyDataSetChanged();
    }

    @Override
    protected void bindView(@NonNull View convertView, int listPosition, int viewType) {
        ImageView imageView = convertView.findViewById(R.id.image);
        AppCompatTextView title = convertView.findViewById(R.id.title);
        AppCompatTextView description = convertView.findViewById(R.id.description);
        AppCompatTextView linkText = convertView.findViewById(R.id.link_text);
        View learnMore = convertView.findViewById(R.id.learn_more);

        // listPosition indexes the real item list, not the looping page index, so it stays within
        // 0 to size-1.
        PromoBanner banner = getItemList().get(listPosition);

        // Glide shows the loader drawable while the image loads and the error drawable if loading
        // fails.
        Glide.with(convertView)
                .load(banner.getImageUrl())
                .placeholder(R.drawable.home_loader_card_image)
                .error(R.drawable.home_loader_card_error)
                .into(imageView);

        title.setText(banner.getTitle());
        description.setText(banner.getDescription());
        if (banner.isHasLearnMore()){
            linkText.setText(banner.getLinkText());
            learnMore.setVisibility(View.VISIBLE);
        }else{
            learnMore.setVisibility(View.GONE);
        }

        learnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is checked again when the view is tapped, so only banners with a
                // learn-more link log the event and open a URL.
                if (banner.isHasLearnMore()){
                    Amplitude.getInstance().logEvent("Select Explore Banner Link");
                    SolleDorUtils.openUrlInCustomTab(learnMore.getContext(), banner.getLinkUrl());
                }
            }
        });

    }

    @NonNull
    @Override
    protected View inflateView(int viewType, @NonNull ViewGroup container, int listPosition) {
        // The page is inflated with no parent, so the XML root's layout params are not resolved
        // against the container.
        return LayoutInflater.from(container.getContext()).inflate(R.layout.item_discover_banner, null, false);
    }
}
