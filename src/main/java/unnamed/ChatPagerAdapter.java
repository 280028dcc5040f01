/*
 * Serves two ready-made RecyclerView pages to a ViewPager. The first constructor argument is page
 * 0, titled with the mentions string, and the second is page 1, titled with the recent-whispers
 * string. A page's view is added to the container when it is instantiated and removed when it is
 * destroyed. The list keeps both views, so the same two views come back each time.
 */
package unnamed;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import org.dralanex.R;

public final class ChatPagerAdapter extends PagerAdapter {

    private final ArrayList<RecyclerView> pages = new ArrayList<>();
    private final Context context;

    public ChatPagerAdapter(final RecyclerView mentions, final RecyclerView history, final Context context) {
        this.pages.add(mentions);
        this.pages.add(history);
        this.context = context;
    }

    @Override
    public int getCount() {
        return this.pages.size();
    }

    @Override
    public final Object instantiateItem(final ViewGroup container, final int position) {
        RecyclerView v = this.pages.get(position);
        container.addView(v);
        return v;
    }

    @Override
    public final void destroyItem(final ViewGroup container, final int position, final Object view) {
        container.removeView((RecyclerView) view);
    }

    @Override
    public final boolean isViewFromObject(final View view, final Object object) {
        // Each page's key object is its view, so an identity comparison is enough.
        return object == view;
    }

    @Override
    public final CharSequence getPageTitle(final int position) {
        switch (position) {
            case 0:
                return context.getString(R.string.mentions);
            case 1:
                return context.getString(R.string.recent_whispers);
        }
        // Positions other than 0 and 1 have no title.
        return null;
    }
}
