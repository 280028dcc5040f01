/*
 * Builds a four-page channel browser and keeps each page's list filled from ChatApi requests.
 * onCreateView inflates the pages once and caches them in rootView, attaches layout managers and
 * adapters, and resets the paging counters; onStart then calls refreshChannels, which clears the
 * lists and sends the first request for each. Scroll listeners on the top, games and communities
 * lists ask for the next block. Each response callback parses JSON with jsonParser, drops entries
 * in excludedCategory unless isIrlOn() is true, and posts the adapter change through mainHandler.
 * The followed list is filled by loadFollowed and then by the FollowedLoadCallback chain, which
 * shares followedOffset, followedAdapter and the followed views with this class.
 */
package unnamed;

import android.app.Activity;
import android.app.Fragment;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.dralanex.R;
import org.dralanex.utils.FixedGridLayoutManager;
import org.dralanex.view.activity.MainActivity;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import okhttp3.Response;
import android.support.v7.app.AppCompatActivity;

/**
 * Hosts four swipeable pages (top channels, games, followed, communities) in one ViewPager. Each
 * paged list keeps its own counters. The Loading flag blocks new requests until the adapter count
 * grows past MaxLoaded or the request fails. A request fires once the unseen tail is within
 * Threshold items of the first visible row. Between resets, the Total fields only grow, capped at
 * maxChannels.
 */
public final class FindChannelsFragment extends Fragment {
    /**
     * Host activity, cast in onCreateView; passed to most ChatApi requests and read for settings
     * inside the response callbacks.
     */
    MainActivity mainActivity;
    private ViewPager pager;
    /**
     * Rebuilt on every onCreateView call, while the page views it is given are created only once.
     */
    public TabPagerAdapter pagerAdapter;
    /**
     * Cached across onCreateView calls: once set, the pages, refresh layouts, recyclers and scroll
     * listeners are reused instead of being inflated and wired again.
     */
    private View rootView;
    private LinearLayout topChannelsPage;
    private LinearLayout gamesPageView;
    private LinearLayout communitiesPage;
    private LinearLayout followedPage;
    public FollowedChannelsAdapter followedAdapter;
    private RecyclerView topChannelsRecycler;
    private RecyclerView communitiesRecycler;
    private RecyclerView gamesRecycler;
    private RecyclerView followedRecycler;

    private RelativeLayout topLoadingPanel;
    private RelativeLayout communitiesLoadingPanel;
    private RelativeLayout gamesLoadingPanel;

    public RelativeLayout followedLoadingPanel;

    /**
     * Snapshots taken in the top list's scroll listener: adapter item count, first visible
     * position and number of attached child views.
     */
    private int topItemCount, topFirstVisible, topChildCount;
    /**
     * Block index for the top list; loadTopChannels asks for offset page * 30, so page 2 starts at
     * item 60.
     */
    private int topPage = 0;
    /**
     * Adapter size recorded when the loading flag was last released; the next release needs the
     * count to be larger than this.
     */
    private int topMaxLoaded = 0;
    private boolean topLoading = true;
    /**
     * Rows of slack before the end of the list that start the next request; every reset sets it to
     * 10.
     */
    private int topThreshold = 30;
    /**
     * Largest block size seen since the last reset, at most maxChannels; -1 means no block has
     * arrived yet.
     */
    private int topTotal = -1;
    private int communitiesItemCount, communitiesFirstVisible, communitiesChildCount;
    private int communitiesMaxLoaded = 0;
    private int communitiesTotal = -1;
    private boolean communitiesLoading = true;
    private int communitiesThreshold = 20;
    /**
     * Paging token for the communities list: "" asks for the first block, the value from each
     * response asks for the next, and null makes loadCommunities return without a request.
     */
    private String communitiesCursor;
    private int gamesItemCount, gamesFirstVisible, gamesChildCount;
    /**
     * Block index for the games list; loadGames asks for offset page * 20.
     */
    private int gamesPage = 0;
    private int gamesMaxLoaded = 0;
    private int gamesTotal = -1;
    private boolean gamesLoading = true;
    private int gamesThreshold = 20;
    /**
     * Offset of the next follows block; FollowedLoadCallback reads it and advances it by 100, and
     * refreshes set it back to 0.
     */
    public int followedOffset = 0;
    final Gson jsonParser = new GsonBuilder()
            .excludeFieldsWithoutExposeAnnotation()
            .create();
    /**
     * The response callbacks post their view and adapter changes through this handler so they run
     * on the main thread.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());
    private SwipeRefreshLayout topChannelsRefresh;
    private SwipeRefreshLayout communitiesRefresh;
    private SwipeRefreshLayout gamesRefresh;
    public SwipeRefreshLayout followedRefresh;
    private TopChannelsAdapter topChannelsAdapter;
    private CommunityAdapter communitiesAdapter;
    private GamesAdapter gamesAdapter;
    private FixedGridLayoutManager topLayoutManager;
    private FixedGridLayoutManager communitiesLayoutManager;
    private FixedGridLayoutManager gamesLayoutManager;
    private ChatListener listener;
    /**
     * Category removed from top, followed, games and communities results, compared
     * case-insensitively, whenever isIrlOn() is false.
     */
    private String excludedCategory = "IRL";
    /**
     * Upper bound for the topTotal, gamesTotal and communitiesTotal values.
     */
    private final int maxChannels = 4000;

    /**
     * The first call inflates the four pages and wires their listeners; later calls reuse them
     * through rootView. Each call attaches a layout manager and adapter only where a recycler has
     * none, then resets the top, games and communities counters and clears those lists without
     * requesting data, leaving the first requests to onStart.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mainActivity = (MainActivity) getActivity();
        if (getActivity() != null) {
            mainActivity.invalidateOptionsMenu();
        }

        // Sets the title on the action bar's custom view. Any failure, such as a host that is not
        // an AppCompatActivity or a view that is not a TextView, is ignored.
        try {
            ((TextView) ((AppCompatActivity) getActivity()).getDelegate().getSupportActionBar().getCustomView()).setText(R.string.find_channels);
        } catch (Exception e) {
        }

        // Picks the grid span counts below: 1 or 2 columns for the top and followed lists, 2 or 3
        // for games and communities.
        boolean isPhone = getResources().getBoolean(R.bool.is_phone);
        if (rootView == null) {
            rootView = inflater.inflate(
                    R.layout.find_channels_fragment, container, false);

            // Each page is inflated on its own and handed to TabPagerAdapter, not looked up inside
            // rootView.
            topChannelsPage = (LinearLayout) inflater.inflate(R.layout.top_channels_page, container, false);
            gamesPageView = (LinearLayout) inflater.inflate(R.layout.games_page, container, false);
            communitiesPage = (LinearLayout) inflater.inflate(R.layout.communities_page, container, false);
            followedPage = (LinearLayout) inflater.inflate(R.layout.followed_page, container, false);

            topChannelsRefresh = (SwipeRefreshLayout) topChannelsPage.findViewById(R.id.swipeRefreshLayout);
            gamesRefresh = (SwipeRefreshLayout) gamesPageView.findViewById(R.id.swipeRefreshLayout);
            communitiesRefresh = (SwipeRefreshLayout) communitiesPage.findViewById(R.id.swipeRefreshLayout);
            followedRefresh = (SwipeRefreshLayout) followedPage.findViewById(R.id.swipeRefreshLayout);

            pager = (ViewPager) rootView.findViewById(R.id.pager);

            //----------------------------------------------------------------------------------
            // Top channels page
            //----------------------------------------------------------------------------------

            topLoadingPanel = (RelativeLayout) topChannelsPage.findViewById(R.id.loading_panel);
            topChannelsRecycler = (RecyclerView) topChannelsPage.findViewById(R.id.recycler_view);

            // Runs on every scroll step; counts are read fresh each time, so items added by a
            // posted response are seen on the next scroll.
            topChannelsRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    topChildCount = recyclerView.getChildCount();
                    topItemCount = topChannelsAdapter.getItemCount();
                    topFirstVisible = topLayoutManager.findFirstVisibleItemPosition();

                    // The flag is released when the adapter has grown past the last recorded size,
                    // or by the callback of a page that failed. A page that adds no items keeps it
                    // latched, and no further page is requested.
                    if (topLoading) {
                        if (topItemCount > topMaxLoaded) {
                            topLoading = false;
                            topMaxLoaded = topItemCount;
                        }
                    }

                    // Example with threshold 10: 40 items, 10 children and first visible 20 gives
                    // 40 - 10 = 30 <= 20 + 10, so the next block is requested. Setting the flag
                    // after the call is enough, since the only code that clears it again, this
                    // listener and the posted failure handler, runs on the main thread.
                    if (!topLoading && (topItemCount - topChildCount) <= (topFirstVisible + topThreshold)) {
                        // The index moves before the call, so the request and its failure check
                        // both see the new page.
                        topPage++;
                        loadTopChannels(topPage);
                        topLoading = true;
                    }
                }
            });
            // Pull-to-refresh on any of the four pages reloads every list through refreshChannels,
            // not only that page's own list.
            topChannelsRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    refreshChannels();
                }
            });

            //----------------------------------------------------------------------------------
            // Games page
            //----------------------------------------------------------------------------------

            gamesRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    refreshChannels();
                }
            });

            //----------------------------------------------------------------------------------
            // Communities page
            //----------------------------------------------------------------------------------

            communitiesRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    refreshChannels();
                }
            });

            // The followed page gets a refresh listener but no scroll listener; its blocks are
            // chained by the response callbacks instead.
            followedRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    refreshChannels();
                }
            });

            communitiesLoadingPanel = (RelativeLayout) communitiesPage.findViewById(R.id.loading_panel);
            communitiesRecycler = (RecyclerView) communitiesPage.findViewById(R.id.recycler_view);

            // Same trigger as the top list, but with no page index: loadCommunities continues from
            // communitiesCursor.
            communitiesRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    communitiesChildCount = recyclerView.getChildCount();
                    communitiesItemCount = communitiesAdapter.getItemCount();
                    communitiesFirstVisible = communitiesLayoutManager.findFirstVisibleItemPosition();

                    if (communitiesLoading) {
                        if (communitiesItemCount > communitiesMaxLoaded) {
                            communitiesLoading = false;
                            communitiesMaxLoaded = communitiesItemCount;
                        }
                    }

                    if (!communitiesLoading && (communitiesItemCount - communitiesChildCount) <= (communitiesFirstVisible + communitiesThreshold)) {
                        loadCommunities();
                        communitiesLoading = true;
                    }
                }
            });

            //----------------------------------------------------------------------------------
            // Games page
            //----------------------------------------------------------------------------------

            gamesLoadingPanel = (RelativeLayout) gamesPageView.findViewById(R.id.loading_panel);
            gamesRecycler = (RecyclerView) gamesPageView.findViewById(R.id.recycler_view);

            // Same trigger as the top list; gamesPage counts blocks of 20.
            gamesRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    gamesChildCount = recyclerView.getChildCount();
                    gamesItemCount = gamesAdapter.getItemCount();
                    gamesFirstVisible = gamesLayoutManager.findFirstVisibleItemPosition();

                    if (gamesLoading) {
                        if (gamesItemCount > gamesMaxLoaded) {
                            gamesLoading = false;
                            gamesMaxLoaded = gamesItemCount;
                        }
                    }

                    if (!gamesLoading && (gamesItemCount - gamesChildCount) <= (gamesFirstVisible + gamesThreshold)) {
                        gamesPage++;
                        loadGames(gamesPage);
                        gamesLoading = true;
                    }
                }
            });

            followedLoadingPanel = (RelativeLayout) followedPage.findViewById(R.id.loading_panel);
            followedRecycler = (RecyclerView) followedPage.findViewById(R.id.recycler_view);
        }

        // Pages are handed over in the order top, games, followed, communities.
        pagerAdapter = new TabPagerAdapter(topChannelsPage, gamesPageView, followedPage, communitiesPage, getActivity());
        pager.setAdapter(pagerAdapter);

        // The limit is 3 for a user name containing "justinfan" and 4 otherwise; with four pages
        // either value keeps every page attached.
        if (AppSettings.getInstance(mainActivity).getUserName().contains("justinfan")) {
            pager.setOffscreenPageLimit(3);
        } else {
            pager.setOffscreenPageLimit(4);
        }
        //-------------------------------------------------------------------------------------
        // Top channels page
        //-------------------------------------------------------------------------------------

        if (topChannelsRecycler.getLayoutManager() == null) {
            if (isPhone) {
                topLayoutManager = new FixedGridLayoutManager(getActivity(), 1);
            } else {
                topLayoutManager = new FixedGridLayoutManager(getActivity(), 2);
            }
            topChannelsRecycler.setLayoutManager(topLayoutManager);
        }
        if (topChannelsRecycler.getAdapter() == null) {
            topChannelsAdapter = new TopChannelsAdapter(getActivity(), listener, topChannelsRecycler);
            // The adapter is wrapped; the scroll listener reads topChannelsAdapter's own count,
            // not the wrapper's.
            topChannelsRecycler.setAdapter(new WrapperAdapter(topChannelsAdapter));
            // The panel stays visible until the first block or a failure hides it.
            topLoadingPanel.setVisibility(View.VISIBLE);

            // reset vars
            topPage = 0;
            topMaxLoaded = 0;
            topLoading = true;
            topThreshold = 10;
            topTotal = -1;
        }

        //-------------------------------------------------------------------------------------
        // Communities page
        //-------------------------------------------------------------------------------------

        if (communitiesRecycler.getLayoutManager() == null) {
            if (isPhone) {
                communitiesLayoutManager = new FixedGridLayoutManager(getActivity(), 2);
            } else {
                communitiesLayoutManager = new FixedGridLayoutManager(getActivity(), 3);
            }
            communitiesRecycler.setLayoutManager(communitiesLayoutManager);
        }
        if (communitiesRecycler.getAdapter() == null) {
            communitiesAdapter = new CommunityAdapter(getActivity(), listener);
            communitiesRecycler.setAdapter(new WrapperAdapter(communitiesAdapter));
            // Hidden again by loadCommunities' success or failure handler.
            communitiesLoadingPanel.setVisibility(View.VISIBLE);

            // reset vars
            communitiesMaxLoaded = 0;
            communitiesLoading = true;
            communitiesThreshold = 20;
            communitiesTotal = -1;
            communitiesCursor = "";
        }

        //-------------------------------------------------------------------------------------
        // Games page
        //-------------------------------------------------------------------------------------

        if (gamesRecycler.getLayoutManager() == null) {
            if (isPhone) {
                gamesLayoutManager = new FixedGridLayoutManager(getActivity(), 2);
            } else {
                gamesLayoutManager = new FixedGridLayoutManager(getActivity(), 3);
            }
            gamesRecycler.setLayoutManager(gamesLayoutManager);
        }
        if (gamesRecycler.getAdapter() == null) {
            gamesAdapter = new GamesAdapter(getActivity(), listener);
            gamesRecycler.setAdapter(new WrapperAdapter(gamesAdapter));
            gamesLoadingPanel.setVisibility(View.VISIBLE);

            // reset vars
            gamesPage = 0;
            gamesMaxLoaded = 0;
            gamesLoading = true;
            gamesThreshold = 20;
            gamesTotal = -1;
        }

        //-------------------------------------------------------------------------------------
        // Followed page
        //-------------------------------------------------------------------------------------

        if (followedRecycler.getLayoutManager() == null) {
            FixedGridLayoutManager followedLayoutManager;
            if (isPhone) {
                followedLayoutManager = new FixedGridLayoutManager(getActivity(), 1);
            } else {
                followedLayoutManager = new FixedGridLayoutManager(getActivity(), 2);
            }
            followedRecycler.setLayoutManager(followedLayoutManager);
        }
        // Either way the followed list is emptied and its panel shown, except for a user name
        // containing "justinfan", where the panel is hidden and the list left as it is.
        if (followedRecycler.getAdapter() == null) {
            followedAdapter = new FollowedChannelsAdapter(getActivity(), listener);
            followedRecycler.setAdapter(new WrapperAdapter(followedAdapter));

            if (!AppSettings.getInstance(getActivity()).getUserName().contains("justinfan")) {
                followedLoadingPanel.setVisibility(View.VISIBLE);
                followedAdapter.clearChannels();
                followedOffset = 0;
            } else {
                followedLoadingPanel.setVisibility(View.GONE);
            }
        } else {
            if (!AppSettings.getInstance(getActivity()).getUserName().contains("justinfan")) {
                followedLoadingPanel.setVisibility(View.VISIBLE);
                followedAdapter.clearChannels();
                followedOffset = 0;
            } else {
                followedLoadingPanel.setVisibility(View.GONE);
            }
        }

        // These resets run on every call and send no request; onStart's refreshChannels sends the
        // first ones. With maxLoaded 0 and the flag latched, the scroll listener releases each
        // flag only after a block makes the count exceed 0.
        topChannelsRefresh.setRefreshing(true);
        topTotal = -1;
        topPage = 0;
        topMaxLoaded = 0;
        topLoading = true;
        topThreshold = 10;
        topChannelsAdapter.clearItems();

        gamesRefresh.setRefreshing(true);
        gamesTotal = -1;
        gamesPage = 0;
        gamesMaxLoaded = 0;
        gamesLoading = true;
        gamesThreshold = 10;
        gamesAdapter.clear();

        communitiesRefresh.setRefreshing(true);
        communitiesTotal = -1;
        communitiesMaxLoaded = 0;
        communitiesLoading = true;
        communitiesThreshold = 10;
        communitiesAdapter.clearCommunities();
        communitiesCursor = "";

        return rootView;
    }

    /**
     * Rebinds the lists so item views are redrawn for the new configuration; skipped until the
     * top, games and followed adapters exist.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (topChannelsAdapter != null && gamesAdapter != null && followedAdapter != null) {
            topChannelsAdapter.notifyDataSetChanged();
            gamesAdapter.notifyDataSetChanged();
            followedAdapter.notifyDataSetChanged();
            communitiesAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Requests one block of top streams starting at page * 30 and appends it to the top adapter.
     * Parsing and filtering happen in the callback; the list change is posted to the main thread
     * and applied only while the fragment is attached. On failure the page index is rolled back so
     * the same block is asked for again.
     */
    private void loadTopChannels(final int page) {
        ChatApi.ResponseCallback callback = new ChatApi.ResponseCallback() {
            @Override
            public void onResponse(Response response) {
                try {
                    InputStream in = response.body().byteStream();
                    final LiveResponse topChannels = jsonParser.fromJson(new InputStreamReader(in, "UTF-8"), LiveResponse.class);
                    int count = topChannels.streams.size();
                    // Example: a block of 30 streams gives max 30, raising topTotal from -1 to 30;
                    // a later block of 12 leaves it at 30.
                    int max = Math.min(maxChannels, count);
                    if (topTotal < max) {
                        topTotal = max;
                    }

                    // No filtering happens when mainActivity is null.
                    if (mainActivity != null) {
                        if (!AppSettings.getInstance(mainActivity).isIrlOn()) {
                            List<StreamEntry> filteredItems = new ArrayList<StreamEntry>();
                            if (topChannels.streams.size() > 0) {
                                for (StreamEntry t : topChannels.streams) {
                                    // Calling equalsIgnoreCase on the category constant means a
                                    // null game does not throw; such an entry is kept.
                                    if (!excludedCategory.equalsIgnoreCase(t.game)) {
                                        filteredItems.add(t);
                                    }
                                }
                            }

                            if (filteredItems.size() >= 0) {
                                // The filtered list replaces the response's list in place, so the
                                // posted runnable sees only the kept entries.
                                topChannels.streams.clear();
                                topChannels.streams.addAll(filteredItems);
                            }
                        }
                    }

                    // When the fragment is detached the parsed block is dropped, but the stream
                    // and response are still closed.
                    if (getActivity() != null && isAdded()) {
                        // Post stuff to UI thread
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                TopChannelsAdapter adapter = topChannelsAdapter;
                                // Appended straight to the adapter's list; the notify call below
                                // is what updates the RecyclerView.
                                adapter.items.addAll(topChannels.streams);
                                // While the list is still short, also look up two fixed channels
                                if (adapter.getItemCount() > 0 && adapter.context != null && adapter.getItemCount() <= 30) {
                                    ChatApi.requestUser("samplechannelone", new TopChannelsAdapter.FirstFixedChannelCallback(adapter), adapter.context);
                                    ChatApi.requestUser("samplechanneltwo", new TopChannelsAdapter.SecondFixedChannelCallback(adapter), adapter.context);
                                }
                                topLoadingPanel.setVisibility(View.GONE);
                                topChannelsRefresh.setRefreshing(false);
                                // The inserted range starts at the old size: if getItemCount() is
                                // 58 after 28 entries are added, the range is 28 items from
                                // position 30. An empty block, all filtered out, triggers a full
                                // rebind instead.
                                if (topChannels.streams.size() > 0) {
                                    topChannelsAdapter.notifyItemRangeInserted(topChannelsAdapter.getItemCount() - topChannels.streams.size(), topChannels.streams.size());
                                } else {
                                    topChannelsAdapter.notifyDataSetChanged();
                                }
                            }
                        });
                    }

                    // A parse or stream error ends as a failed request does. response.close() below
                    // runs either way.
                    in.close();
                } catch (Exception e) {
                    onFailure(new IOException(e));
                }
                response.close();
            }

            @Override
            public void onFailure(IOException e) {
                // Reached from ChatApi or from onResponse's catch. The UI reset is posted only
                // while the fragment is attached; if it is not, topLoading stays latched until the
                // next reset.
                if (getActivity() != null && isAdded()) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The toast is shown only when the activity is not finishing.
                            if (getActivity() != null) {
                                if (!getActivity().isFinishing()) {
                                    ToastUtils.show(getActivity(), getActivity().getResources().getString(R.string.loading_fail), Toast.LENGTH_SHORT, ToastUtils.ERROR);
                                }
                            }
                            topLoadingPanel.setVisibility(View.GONE);
                            topChannelsRefresh.setRefreshing(false);
                            // The page was not added: the next scroll asks for it again.
                            if (page == topPage) {
                                // Example: page 3 fails while topPage is 3, so topPage drops to 2
                                // and the next scroll raises it back to 3 and retries. If a
                                // refresh has already set topPage to 0, the late failure changes
                                // nothing.
                                topPage--;
                                topLoading = false;
                            }
                        }
                    });
                }
            }
        };

        // Page 0 asks from offset 0, page 1 from 30; the country comes from AppSettings when the
        // request is sent.
        ChatApi.requestTopStreams(page * 30, AppSettings.getInstance(getActivity()).getCountry(), callback, mainActivity);
    }

    /**
     * Requests the communities block after communitiesCursor and appends it to the communities
     * adapter. There is no page index: a retry after a failure reuses the stored cursor.
     */
    private void loadCommunities() {
        // A null cursor: the last page has come. Every reset stores "" to start from the first page.
        if (communitiesCursor == null) {
            return;
        }

        ChatApi.ResponseCallback callback = new ChatApi.ResponseCallback() {
            @Override
            public void onResponse(Response response) {
                try {
                    InputStream in = response.body().byteStream();
                    final CommunityResponse communityResponse = jsonParser.fromJson(new InputStreamReader(in, "UTF-8"), CommunityResponse.class);
                    // Stored before filtering and before the attached check, so a block dropped
                    // because the fragment detached still moves the cursor forward.
                    communitiesCursor = communityResponse.cursor;
                    int count = communityResponse.communities.size();
                    int max = Math.min(maxChannels, count);
                    if (communitiesTotal < max) {
                        communitiesTotal = max;
                    }

                    if (mainActivity != null) {
                        if (!AppSettings.getInstance(mainActivity).isIrlOn()) {
                            List<Community> filteredItems = new ArrayList<Community>();
                            if (communityResponse.communities.size() > 0) {
                                for (Community t : communityResponse.communities) {
                                    if (!t.name.equalsIgnoreCase(excludedCategory)) {
                                        filteredItems.add(t);
                                    }
                                }
                            }

                            if (filteredItems.size() >= 0) {
                                communityResponse.communities.clear();
                                communityResponse.communities.addAll(filteredItems);
                            }
                        }
                    }

                    if (getActivity() != null && isAdded()) {
                        // Post stuff to UI thread
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Same append-then-notify order as the top list, with the range
                                // starting at the old count.
                                communitiesAdapter.communities.addAll(communityResponse.communities);
                                communitiesLoadingPanel.setVisibility(View.GONE);
                                communitiesRefresh.setRefreshing(false);
                                if (communityResponse.communities.size() > 0) {
                                    communitiesAdapter.notifyItemRangeInserted(communitiesAdapter.getItemCount() - communityResponse.communities.size(), communityResponse.communities.size());
                                } else {
                                    communitiesAdapter.notifyDataSetChanged();
                                }
                            }
                        });
                    }

                    in.close();
                } catch (Exception e) {
                    onFailure(new IOException(e));
                }
                response.close();
            }

            @Override
            public void onFailure(IOException e) {
                // No page check here: every failure that reaches the post releases the flag,
                // including one from a request sent before the last reset.
                if (getActivity() != null && isAdded()) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() != null) {
                                if (!getActivity().isFinishing()) {
                                    ToastUtils.show(getActivity(), getActivity().getResources().getString(R.string.loading_fail), Toast.LENGTH_SHORT, ToastUtils.ERROR);
                                }
                            }
                            communitiesLoadingPanel.setVisibility(View.GONE);
                            communitiesRefresh.setRefreshing(false);
                            // The cursor was kept: the next scroll asks for the same block again.
                            communitiesLoading = false;
                        }
                    });
                }
            }
        };

        ChatApi.requestTopCommunities(communitiesCursor, callback, getActivity());
    }

    /**
     * Sets the title and refreshes the options menu only when the action bar's custom view has the
     * id action_bar_custom_title. Any exception, such as a host that is not an AppCompatActivity
     * or a missing action bar, leaves the title unchanged.
     */
    private void restoreTitle() {
        try {
            if (((AppCompatActivity) getActivity()).getDelegate().getSupportActionBar().getCustomView().getId() == R.id.action_bar_custom_title) {
                ((TextView) ((AppCompatActivity) getActivity()).getDelegate().getSupportActionBar().getCustomView()).setText(getActivity().getResources().getString(R.string.find_channels));
                getActivity().invalidateOptionsMenu();
            }
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Requests the games block at page * 20 and appends it to the games adapter. Works like
     * loadTopChannels, except that a failure shows no toast and no extra user lookups run.
     */
    private void loadGames(final int page) {

        ChatApi.ResponseCallback callback = new ChatApi.ResponseCallback() {
            @Override
            public void onResponse(Response response) {
                try {
                    InputStream in = response.body().byteStream();
                    final TopGamesResponse gamesResponse = jsonParser.fromJson(new InputStreamReader(in, "UTF-8"), TopGamesResponse.class);
                    int count = gamesResponse.games.size();
                    int max = Math.min(maxChannels, count);
                    if (gamesTotal < max) {
                        gamesTotal = max;
                    }

                    if (mainActivity != null) {
                        if (!AppSettings.getInstance(mainActivity).isIrlOn()) {
                            List<GameItem> filteredItems = new ArrayList<GameItem>();
                            if (gamesResponse.games.size() > 0) {
                                for (GameItem t : gamesResponse.games) {
                                    // Here the category is compared against the name of each
                                    // entry's game.
                                    if (!t.game.name.equalsIgnoreCase(excludedCategory)) {
                                        filteredItems.add(t);
                                    }
                                }
                            }

                            if (filteredItems.size() >= 0) {
                                gamesResponse.games.clear();
                                gamesResponse.games.addAll(filteredItems);
                            }
                        }
                    }

                    if (getActivity() != null && isAdded()) {
                        // Post stuff to UI thread
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Appended and announced as in the top list, the range starting at
                                // the old count.
                                gamesAdapter.games.addAll(gamesResponse.games);
                                gamesLoadingPanel.setVisibility(View.GONE);
                                gamesRefresh.setRefreshing(false);
                                if (gamesResponse.games.size() > 0) {
                                    gamesAdapter.notifyItemRangeInserted(gamesAdapter.getItemCount() - gamesResponse.games.size(), gamesResponse.games.size());
                                } else {
                                    gamesAdapter.notifyDataSetChanged();
                                }
                            }
                        });
                    }

                    in.close();
                } catch (Exception e) {
                    onFailure(new IOException(e));
                }
                response.close();
            }

            @Override
            public void onFailure(IOException e) {
                if (getActivity() != null && isAdded()) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            gamesLoadingPanel.setVisibility(View.GONE);
                            gamesRefresh.setRefreshing(false);
                            // The page was not added: the next scroll asks for it again.
                            if (page == gamesPage) {
                                // Rolled back only if no newer page or reset has changed
                                // gamesPage; the next scroll asks for the same block again.
                                gamesPage--;
                                gamesLoading = false;
                            }
                        }
                    });
                }
            }
        };

        // Page 0 asks from offset 0, page 2 from 40.
        ChatApi.requestTopGames(page * 20, callback, mainActivity);
    }

    /**
     * Fetches followed live streams from offset, puts them at the front of
     * followedAdapter.channels and re-sorts with ViewerCountComparator. It then asks for the next
     * block of 100 or, once past the total, starts the FollowedLoadCallback chain that adds
     * offline follows.
     */
    public void loadFollowed(final int offset) {
        ChatApi.ResponseCallback callback = new ChatApi.ResponseCallback() {
            @Override
            public void onResponse(Response response) {
                try {
                    InputStream in = response.body().byteStream();

                    // Unlike the other loaders, no attached check guards the posts below, and
                    // nothing here caps a total.
                    final FollowedResponse followed = jsonParser.fromJson(new InputStreamReader(in, "UTF-8"), FollowedResponse.class);

                    if (mainActivity != null) {
                        if (!AppSettings.getInstance(mainActivity).isIrlOn()) {
                            List<StreamEntry> filteredItems = new ArrayList<StreamEntry>();
                            if (followed.items.size() > 0) {
                                for (StreamEntry t : followed.items) {
                                    if (!excludedCategory.equalsIgnoreCase(t.game)) {
                                        filteredItems.add(t);
                                    }
                                }
                            }

                            if (filteredItems.size() >= 0) {
                                followed.items.clear();
                                followed.items.addAll(filteredItems);
                            }
                        }
                    }

                    // The shown list changes on the main thread only. New items go to the front, but
                    // the sort right after decides the final order.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            followedAdapter.channels.addAll(0, followed.items);
                            Collections.sort(followedAdapter.channels, new ViewerCountComparator(followedAdapter));
                        }
                    });

                    // Show the list once the total is below 101 or the offset has reached it
                    if (followed.total < 101 || offset >= followed.total) {
                        try {
                            if (getActivity() != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        followedAdapter.notifyDataSetChanged();
                                        followedRefresh.setRefreshing(false);
                                        followedLoadingPanel.setVisibility(View.GONE);
                                    }
                                });
                            }
                        } catch (Exception e) {
                        }
                    }

                    // Example with total 250: offsets 0, 100 and 200 each pass total >= offset and
                    // request the next block; at offset 300 the check fails, the list has already
                    // been shown by the condition above, and the offline chain starts. A total of
                    // 100 or less goes straight to the chain.
                    if (followed.total > 100) {
                        if (followed.total >= offset) {
                            loadFollowed(offset + 100);
                        } else {
                            ChatApi.ResponseCallback callback = new FollowedLoadCallback(FindChannelsFragment.this);

                            // The chain reads fragment.followedOffset, not this method's offset,
                            // so it begins wherever that field stands, 0 after a refresh.
                            ChatApi.requestUser(AppSettings.getInstance(getActivity()).getUserName(), callback, mainActivity);
                        }
                    } else {
                        ChatApi.ResponseCallback callback = new FollowedLoadCallback(FindChannelsFragment.this);

                        ChatApi.requestUser(AppSettings.getInstance(getActivity()).getUserName(), callback, mainActivity);
                    }

                    in.close();
                } catch (Exception ex) {
                    onFailure(new IOException(ex));
                }
                response.close();
            }

            @Override
            public void onFailure(IOException e) {
                // Only hides the panel and spinner; nothing is retried.
                if (getActivity() != null && isAdded()) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            followedLoadingPanel.setVisibility(View.GONE);
                            followedRefresh.setRefreshing(false);
                        }
                    });
                }
            }
        };

        // Token and user name are read from AppSettings when the request is sent.
        ChatApi.requestFollowedStreams(offset, AppSettings.getInstance(getActivity()).getToken(), AppSettings.getInstance(getActivity()).getUserName(), callback, mainActivity);
    }

    /**
     * The title is applied again on each resume as well as on start.
     */
    @Override
    public void onResume() {
        super.onResume();
        restoreTitle();
    }

    /**
     * Every start reloads all lists through refreshChannels, then colours the four pages.
     */
    @Override
    public void onStart() {
        super.onStart();
        restoreTitle();
        refreshChannels();
        int background;
        if (AppSettings.getInstance(getActivity()).isDarkTheme()) {
            background = R.color.background_dark;
        } else {
            background = R.color.white;
        }

        topChannelsPage.setBackgroundColor(getActivity().getResources().getColor(background));
        gamesPageView.setBackgroundColor(getActivity().getResources().getColor(background));
        communitiesPage.setBackgroundColor(getActivity().getResources().getColor(background));
        followedPage.setBackgroundColor(getActivity().getResources().getColor(background));

        // Applied after the theme colour, so the AMOLED colour overrides it on all four pages.
        if (MainActivity.amoledTheme) {
            topChannelsPage.setBackgroundColor(getActivity().getResources().getColor(R.color.tchat_black_amoled));
            gamesPageView.setBackgroundColor(getActivity().getResources().getColor(R.color.tchat_black_amoled));
            communitiesPage.setBackgroundColor(getActivity().getResources().getColor(R.color.tchat_black_amoled));
            followedPage.setBackgroundColor(getActivity().getResources().getColor(R.color.tchat_black_amoled));
        }
    }

    /**
     * Resets and reloads top, games and communities in that order; the followed list is left as it
     * is.
     */
    public void refreshAll() {
        // Update top channels
        topChannelsRefresh.setRefreshing(true);
        topTotal = -1;
        topPage = 0;
        topMaxLoaded = 0;
        topLoading = true;
        topThreshold = 10;
        topChannelsAdapter.clearItems();
        loadTopChannels(topPage);

        // Update games
        gamesRefresh.setRefreshing(true);
        gamesTotal = -1;
        gamesPage = 0;
        gamesMaxLoaded = 0;
        gamesLoading = true;
        gamesThreshold = 10;
        gamesAdapter.clear();
        loadGames(gamesPage);

        // Update communities
        communitiesRefresh.setRefreshing(true);
        communitiesTotal = -1;
        communitiesMaxLoaded = 0;
        communitiesLoading = true;
        communitiesThreshold = 10;
        communitiesAdapter.clearCommunities();
        communitiesCursor = "";
        loadCommunities();
    }

    /**
     * Clears and reloads the lists. Each loading flag is latched and maxLoaded set to 0 before the
     * request, so a scroll during the reset cannot start a second request, and the flag is
     * released once the first block arrives.
     */
    public void refreshChannels() {
        // A user name containing "justinfan" sends no followed request: the followed list is only
        // emptied and its spinner and panel hidden.
        if (AppSettings.getInstance(getActivity()).getUserName().contains("justinfan")) {
            // Update top channels
            topChannelsRefresh.setRefreshing(true);
            topTotal = -1;
            topPage = 0;
            topMaxLoaded = 0;
            topLoading = true;
            topThreshold = 10;
            topChannelsAdapter.clearItems();
            loadTopChannels(topPage);

            // Update games
            gamesRefresh.setRefreshing(true);
            gamesTotal = -1;
            gamesPage = 0;
            gamesMaxLoaded = 0;
            gamesLoading = true;
            gamesThreshold = 10;
            gamesAdapter.clear();
            loadGames(gamesPage);

            communitiesRefresh.setRefreshing(true);
            communitiesTotal = -1;
            communitiesMaxLoaded = 0;
            communitiesLoading = true;
            communitiesThreshold = 10;
            communitiesAdapter.clearCommunities();
            communitiesCursor = "";
            loadCommunities();

            followedOffset = 0;
            followedAdapter.clearChannels();
            followedRefresh.setRefreshing(false);
            followedLoadingPanel.setVisibility(View.GONE);
            return;
        }

        // Update followed channels
        followedRefresh.setRefreshing(true);
        followedAdapter.clearChannels();
        followedOffset = 0;
        loadFollowed(0);

        // Update top channels
        topChannelsRefresh.setRefreshing(true);
        topTotal = -1;
        topPage = 0;
        topMaxLoaded = 0;
        topLoading = true;
        topThreshold = 10;
        topChannelsAdapter.clearItems();
        loadTopChannels(topPage);

        // Update communities
        communitiesRefresh.setRefreshing(true);
        communitiesTotal = -1;
        communitiesMaxLoaded = 0;
        communitiesLoading = true;
        communitiesThreshold = 10;
        communitiesAdapter.clearCommunities();
        communitiesCursor = "";
        loadCommunities();

        // Update games
        gamesRefresh.setRefreshing(true);
        gamesTotal = -1;
        gamesPage = 0;
        gamesMaxLoaded = 0;
        gamesLoading = true;
        gamesThreshold = 10;
        gamesAdapter.clear();
        loadGames(gamesPage);
    }

    /**
     * Runs before onCreateView, which passes listener to all four adapters; a host that does not
     * implement ChatListener fails here with a ClassCastException.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (ChatListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }
}
