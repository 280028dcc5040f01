/*
 * Keeps the chat pages shown in a ViewPager, one PageEntry per channel, each owning a RecyclerView
 * bound to its own ChatAdapter. addPage and removePage edit the pages list and call
 * notifyDataSetChanged. The pager then asks getItemPosition, which finds each page by comparing
 * RecyclerViews by identity, so pages that shift keep their views and removed ones are dropped.
 * The RecyclerView itself is the key object handed to the pager. Pages are looked up by index,
 * where out of range gives null, or by the info key, matched ignoring case.
 */
package unnamed;

import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.LinkedList;

import org.dralanex.utils.FixedLinearLayoutManager;
import org.dralanex.view.activity.MainActivity;

public final class ChannelChatPagerAdapter extends PagerAdapter
{

    private final ChatFragment session;
    private MainActivity activity;
    /**
     * Public and reassignable; getPages recreates it when it has been set to null.
     */
    public LinkedList<PageEntry> pages;

    public ChannelChatPagerAdapter(ChatFragment chatfragment, MainActivity mainActivity)
    {
        activity = mainActivity;
        session = chatfragment;
        pages = new LinkedList<PageEntry>();
    }

    @Override
    public final int getItemPosition(Object obj)
    {
        // The page's index now; -2 (POSITION_NONE) makes the pager drop a page that is gone.
        for(int i = 0; i < pages.size(); i++)
        {
            // Reference comparison: the pager's object is the page's own RecyclerView, so only
            // that instance matches.
            if(pages.get(i).recyclerView == obj)
            {
                return i;
            }
        }

        return POSITION_NONE;
    }

    @Override
    public final int getCount()
    {
        return pages.size();
    }

    @Override
    public final Object instantiateItem(ViewGroup viewgroup, int i)
    {
        // The same RecyclerView is reused each time the page is instantiated, so its adapter and
        // content survive the pager destroying and re-creating the page; destroyItem detaches it
        // first.
        RecyclerView recyclerview = pages.get(i).recyclerView;
        viewgroup.addView(recyclerview);
        return recyclerview;
    }

    @Override
    public final void destroyItem(ViewGroup viewgroup, int i, Object obj)
    {
        viewgroup.removeView((View)obj);
    }

    @Override
    public final boolean isViewFromObject(View view, Object obj)
    {
        return view == obj;
    }


    public final void addPage(EmojiManager channel)
    {
        if(getPages() != null)
        {
            getPages().add(new PageEntry(channel));
            notifyDataSetChanged();
        }
    }

    public final void removePage(int i)
    {
        pages.remove(i);
        notifyDataSetChanged();
    }

    public final EmojiManager getPageInfo(int i)
    {
        PageEntry pageentry = getPageEntry(i);
        if(pageentry != null)
        {
            return pageentry.info;
        } else
        {
            return null;
        }
    }

    public final ChatAdapter getPageAdapter(int i)
    {
        PageEntry pageentry = getPageEntry(i);
        if(pageentry != null)
        {
            return pageentry.adapter;
        } else
        {
            return null;
        }
    }

    public final int findPageIndex(String s)
    {
        for(int i = 0; i < pages.size(); i++)
        {
            // Case-insensitive match on the info's key; when two pages share a key the first wins.
            // Example: "Chan" finds a page keyed "chan".
            if(pages.get(i).info.key.equalsIgnoreCase(s))
            {
                return i;
            }
        }

        return -1;
    }

    /**
     * An unknown name gives -1 from findPageIndex, which getPageEntry rejects, so the result is
     * null.
     */
    public final ChatAdapter getPageAdapterByName(String s)
    {
        return getPageAdapter(findPageIndex(s));
    }

    public final EmojiManager getPageInfoClamped(int i)
    {
        // With no pages a placeholder EmojiManager is returned instead of null, built with an
        // empty key and two nulls.
        if(pages.size() == 0)
        {
            return new EmojiManager("", null, null);
        }
        // An index past the end falls back to the last page: with 3 pages, i = 5 returns page 2's
        // info.
        if(i < pages.size())
        {
            return pages.get(i).info;
        } else
        {
            return pages.get(pages.size() - 1).info;
        }
    }

    public final LinkedList<PageEntry> getPages()
    {
        if(pages == null)
        {
            pages = new LinkedList<PageEntry>();
        }
        return pages;
    }

    public final PageEntry getPageEntry(int i)
    {
        if(i >= 0 && i < pages.size())
        {
            return pages.get(i);
        } else
        {
            return null;
        }
    }

    @Override
    public final CharSequence getPageTitle(int i)
    {
        EmojiManager info = getPageInfo(i);
        if(info != null)
        {
            return HashtagUtils.stripHashtag(info.key);
        } else
        {
            return "";
        }
    }

    /**
     * Builds one chat page: its RecyclerView, the layout manager and the ChatAdapter adapter bound to
     * them.
     */
    public final class PageEntry
    {

        public EmojiManager info;
        public ChatAdapter adapter;
        RecyclerView recyclerView;

        PageEntry(EmojiManager channel)
        {
            recyclerView = new RecyclerView(activity);
            recyclerView.setVerticalFadingEdgeEnabled(false);
            recyclerView.setItemAnimator(null);
            // 5dp in pixels, used as left, right and bottom padding, with none on top.
            int i = DisplayUtils.dpToPx(activity,5);
            recyclerView.setPadding(i, 0, i, i);
            recyclerView.setBackgroundColor(activity.getResources().getColor(android.R.color.transparent));
            info = channel;
            FixedLinearLayoutManager manager = new FixedLinearLayoutManager(activity);
            // The ChatAdapter receives the layout manager before it is configured and attached
            // below.
            adapter = new ChatAdapter(info, recyclerView, session, manager, activity);
            manager.extraLayoutSpace = 800;
            manager.setOrientation(RecyclerView.VERTICAL);
            recyclerView.setLayoutManager(manager);
            // Tells RecyclerView that adapter changes do not change its own size, so item changes
            // do not relayout the view itself.
            recyclerView.setHasFixedSize(true);
            recyclerView.setAdapter(adapter);
        }
    }

}
