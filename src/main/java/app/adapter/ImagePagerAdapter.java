package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.asksira.loopingviewpager.LoopingPagerAdapter;
import com.bumptech.glide.Glide;

import java.util.List;

import me.solledor.android.R;

/**
 * The player's image pager: one page per image path (a downloaded file or a URL).
 */
public class ImagePagerAdapter extends LoopingPagerAdapter<String> {

    public ImagePagerAdapter(List<String> imagePaths, boolean isInfinite) {
        super(imagePaths, isInfinite);
    }

    /** Shows a new set of images from the first page. */
    public void setItems(List<String> imagePaths) {
        setItemList(imagePaths);
        notifyDataSetChanged();
    }

    @Override
    protected View inflateView(int viewType, @NonNull ViewGroup container, int listPosition) {
        return LayoutInflater.from(container.getContext()).inflate(R.layout.item_image_page, container, false);
    }

    @Override
    protected void bindView(@NonNull View convertView, int listPosition, int viewType) {
        ImageView image = convertView.findViewById(R.id.page_image);
        Glide.with(image.getContext()).load(getItemList().get(listPosition))
                .placeholder(R.drawable.img_place_holder).centerCrop().into(image);
    }
}
