/*
 * Serves four prebuilt LinearLayout pages to a ViewPager. Their number and order depend on whether
 * the stored user name contains "justinfan". With it, three pages are shown: top channels, games
 * and communities. Without it, the followed page comes first, making four. refreshPages rebuilds
 * the order after the user name changes. getItemPosition reports every page as gone, so the pager
 * recreates them in the new order, and getPageTitle must follow the same order.
 */
package unnamed;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;

import org.dralanex.R;

public final class TabPagerAdapter extends PagerAdapter {
    /**
     * All four layouts are kept, even the one not shown, so refreshPages can switch between the
     * two orders.
     */
    private LinearLayout topChannelsPage;
    private LinearLayout gamesPage;
    private LinearLayout followedPage;
    private LinearLayout communitiesPage;
    private final ArrayList<LinearLayout> pages = new ArrayList<>();
    private final Context context;

    public TabPagerAdapter(LinearLayout topChannelsPage,
                           LinearLayout gamesPage,
                           LinearLayout followedPage,
                           LinearLayout communitiesPage,
                           Context context) {
        this.topChannelsPage = topChannelsPage;
        this.gamesPage = gamesPage;
        this.followedPage = followedPage;
        this.communitiesPage = communitiesPage;

        // The stored user name decides whether the followed page is included.
        if (AppSettings.getInstance(context).getUserName().contains("justinfan")) {
            pages.add(topChannelsPage);
            pages.add(gamesPage);
            pages.add(communitiesPage);
        } else {
            pages.add(followedPage);
            pages.add(topChannelsPage);
            pages.add(gamesPage);
            pages.add(communitiesPage);
        }

        this.context = context;
    }

    /**
     * Both branches clear the list before refilling it, so calling this repeatedly never adds
     * duplicate pages.
     */
    public final void refreshPages() {
        if (AppSettings.getInstance(context).getUserName().contains("justinfan")) {
            pages.clear();
            pages.add(topChannelsPage);
            pages.add(gamesPage);
            pages.add(communitiesPage);
            notifyDataSetChanged();
        } else {
            pages.clear();
            pages.add(followedPage);
            pages.add(topChannelsPage);
            pages.add(gamesPage);
            pages.add(communitiesPage);
            notifyDataSetChanged();
        }
    }

    @Override
    public final int getCount() {
        return pages.size();
    }

    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
        // The layout itself serves as the page key, so isViewFromObject can compare by identity.
        container.addView(pages.get(position));
        return pages.get(position);
    }

    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((LinearLayout) object);
    }

    @Override
    public final boolean isViewFromObject(View view, Object object) {
        return object == view;
    }

    @Override
    public final int getItemPosition(Object object) {
        // Reporting POSITION_NONE for every page makes notifyDataSetChanged remove and re-add all
        // pages, which is how a new order or count takes effect.
        return POSITION_NONE;
    }

    @Override
    public final CharSequence getPageTitle(int position) {
        // The titles must match the order that refreshPages builds; the same user name test is
        // repeated here for that reason.
        if (AppSettings.getInstance(context).getUserName().contains("justinfan")) {
            switch (position) {
                case 0:
                    return context.getString(R.string.top_channels);
                case 1:
                    return context.getString(R.string.games);
                case 2:
                    return context.getString(R.string.communities);
            }
        } else {
            switch (position) {
                case 0:
                    return context.getString(R.string.app_menu_add_channel_followed);
                case 1:
                    return context.getString(R.string.top_channels);
                case 2:
                    return context.getString(R.string.games);
                case 3:
                    return context.getString(R.string.communities);
            }
        }
        // Positions outside the current page count have no title.
        return null;
    }
}
