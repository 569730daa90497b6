// Stands in for com.asksira.loopingviewpager.LoopingPagerAdapter (looping ViewPager library, not served
// by any registry): a PagerAdapter over a list that, when infinite and holding more than one item, adds a
// copy of the last item before the first and of the first after the last, so LoopingViewPager can wrap.
package com.asksira.loopingviewpager;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class LoopingPagerAdapter<T> extends PagerAdapter {

    private List<T> itemList;
    private final boolean isInfinite;

    @SuppressWarnings("unchecked")
    public LoopingPagerAdapter(@NonNull List<? extends T> itemList, boolean isInfinite) {
        this.itemList = itemList == null ? new ArrayList<T>() : (List<T>) itemList;
        this.isInfinite = isInfinite;
    }

    public List<T> getItemList() {
        return itemList;
    }

    public void setItemList(List<T> itemList) {
        this.itemList = itemList == null ? new ArrayList<T>() : itemList;
    }

    protected abstract View inflateView(int viewType, @NonNull ViewGroup container, int listPosition);

    protected abstract void bindView(@NonNull View convertView, int listPosition, int viewType);

    /** Number of real items, without the two wrap-around copies. */
    int getListCount() {
        return itemList.size();
    }

    /** True when the pages include the two wrap-around copies. */
    boolean isLooping() {
        return isInfinite && itemList.size() > 1;
    }

    /** Maps a page position to the position of its item in the list. */
    int toListPosition(int position) {
        if (!isLooping()) {
            return position;
        }
        if (position == 0) {
            return itemList.size() - 1;
        }
        if (position == itemList.size() + 1) {
            return 0;
        }
        return position - 1;
    }

    @Override
    public int getCount() {
        return isLooping() ? itemList.size() + 2 : itemList.size();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        int listPosition = toListPosition(position);
        View view = inflateView(0, container, listPosition);
        bindView(view, listPosition, 0);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // Pages are rebuilt on notifyDataSetChanged, so a swapped list shows at once.
        return POSITION_NONE;
    }
}
