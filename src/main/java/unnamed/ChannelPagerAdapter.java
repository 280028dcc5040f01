/*
 * Serves a fixed set of views to a ViewPager; the constructor copies them into a private list, so
 * later edits to the caller's list do not change the pages. Each view is its own page key.
 */
package unnamed;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public final class ChannelPagerAdapter extends PagerAdapter
{

    private final ArrayList<View> views = new ArrayList<View>();

    public ChannelPagerAdapter(ArrayList<View> arraylist)
    {
        views.addAll(arraylist);
    }

    @Override
    public final int getCount()
    {
        return views.size();
    }

    @Override
    public final Object instantiateItem(ViewGroup viewgroup, int i)
    {
        View view = views.get(i);
        viewgroup.addView(view);
        return view;
    }

    @Override
    public final void destroyItem(ViewGroup viewgroup, int i, Object obj)
    {
        viewgroup.removeView((View)obj);
    }

    @Override
    public final int getItemPosition(Object obj)
    {
        // -2 is POSITION_NONE, so every page is rebuilt on each notifyDataSetChanged.
        return -2;
    }

    @Override
    public final boolean isViewFromObject(View view, Object obj)
    {
        return obj == view;
    }
}
