/*
 * Adapts a FragmentStatePagerAdapter so page titles come from a list of strings and each page's
 * Fragment comes from subclasses through createFragment. Live fragments are kept by position in a
 * cache of weak references, so the cache never keeps a fragment alive. getItem answers from that
 * cache, which instantiateItem fills before calling the superclass. getItemPosition always returns
 * POSITION_NONE, so setTitles or any other notifyDataSetChanged rebuilds every page.
 */
package app.adapter;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public abstract class TitledFragmentPagerAdapter extends FragmentStatePagerAdapter {

    private SparseArray<WeakReference<Fragment>> fragmentCache = new SparseArray<>();

    private ArrayList<String> titles;

    public TitledFragmentPagerAdapter(FragmentManager fm, ArrayList<String> titles) {
        super(fm);
        this.titles = titles;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        // The entry is dropped so getCachedFragment returns null for pages that are no longer
        // attached.
        fragmentCache.remove(position);
    }

    @Override
    public Fragment getItem(int i) {
        // Only returns a fragment because instantiateItem caches one just before the superclass
        // asks for it. Calling getItem otherwise may give null.
        return getCachedFragment(i);
    }

    @Override
    public int getItemPosition(Object object){
        return POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int i) {
        return titles.get(i);
    }

    @Override
    public int getCount() {
        return titles.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The new fragment is cached first so the superclass's getItem call finds it. Then the
        // entry is overwritten with the fragment actually returned, which may be an existing one
        // rather than the new one.
        this.fragmentCache.put(position, new WeakReference<>(this.createFragment(position)));
        Object item = super.instantiateItem(container, position);
        this.fragmentCache.put(position, new WeakReference<>((Fragment) item));
        return item;
    }

    public abstract Fragment createFragment(int position);

    public Fragment getCachedFragment(int position) {
        Reference<Fragment> ref = this.fragmentCache.get(position);
        return ref != null ? ref.get() : null;
    }

    public void setTitles(ArrayList<String> titles) {
        this.titles = titles;
        notifyDataSetChanged();
    }
}
