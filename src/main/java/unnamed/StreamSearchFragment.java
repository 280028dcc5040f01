/*
 * Full-screen dialog for searching one of three categories (people, games or live streams), chosen
 * with three check boxes that behave like radio buttons, with results shown in one of three
 * recyclers. Submitting a query clears all three adapters and resets the paging counters. It then
 * sends the request for the current category with a callback object that parses the reply and
 * writes into this fragment's adapters, totals and views on the main thread. Scroll listeners on
 * the live and people lists request further pages as the user nears the end. onAttach must run
 * before onCreateView, since the adapters are built with the ChatListener it stores.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.dralanex.R;
import org.dralanex.utils.FixedGridLayoutManager;
import org.dralanex.view.activity.MainActivity;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public final class StreamSearchFragment extends DialogFragment {

    /**
     * Upper bound for liveTotal and peopleTotal; the callbacks clamp the server's reported total
     * to it.
     */
    final int					maxTotal				= 4000;

    final Gson				jsonParser				= new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    /**
     * The host activity cast to ChatListener in onAttach and handed to each adapter.
     */
    private ChatListener			callbacks;

    RelativeLayout					loadingPanel;
    ChannelProfileAdapter			liveAdapter;
    SearchPeopleAdapter				peopleAdapter;

    private FixedGridLayoutManager	channelLayoutManager;
    RecyclerView					peopleRecycler;

    /**
     * Current category, one of "people", "games" or "live", compared ignoring case whenever a
     * query or page is sent.
     */
    private String					category				= "people";
    /**
     * Last submitted query, reused by the scroll listeners for later pages.
     */
    private String					searchQuery				= "";
    private int						channelItemCount;
    private int						channelFirstVisible;
    private int						channelChildCount;
    /**
     * Live paging: livePage counts pages requested, liveLastItemCount holds the item count seen
     * when the last page arrived, and liveLoading is true while a page is awaited.
     */
    private int						livePage				= 0;
    private int						liveLastItemCount		= 0;
    /**
     * -1 until a response reports a total; raised by LiveLoadCallback and reset on each submit.
     */
    int								liveTotal				= -1;
    private boolean					liveLoading				= true;
    /**
     * How close, in items, the list may get to its end before the next page is requested.
     */
    private int						prefetchDistance		= 25;
    private int						peoplePage				= 0;
    private int						peopleLastItemCount		= 0;
    int								peopleTotal				= -1;
    private boolean					peopleLoading			= true;
    private int						peoplePrefetch			= 25;

    private int						liveItemCount;
    private int						liveFirstVisible;
    private int						liveChildCount;

    private FixedGridLayoutManager	liveLayoutManager;
    RecyclerView					liveRecycler;

    SearchGamesAdapter					gamesAdapter;
    RecyclerView					gamesRecycler;
    private View					rootView;
    /**
     * Main-looper handler that the callbacks post adapter and view changes to.
     */
    Handler							mainHandler				= new Handler(Looper.getMainLooper());

    private RelativeLayout			searchLayout;
    /**
     * Game name the games and live callbacks filter out when the IRL setting is off.
     */
    String							excludedGame			= "IRL";

    public StreamSearchFragment() {

    }

    public static StreamSearchFragment newInstance() {
        return new StreamSearchFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        // Any exception from the superclass call is swallowed, so creation continues past it.
        try {
            super.onActivityCreated(savedInstanceState);
        } catch (Exception e) {

        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host must implement ChatListener; otherwise attaching fails with a
            // ClassCastException whose message names the activity.
            callbacks = (ChatListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Picks the column counts below: one for the live and people lists on phones and two
        // otherwise; games use two or three.
        final boolean isPhone = getResources().getBoolean(R.bool.is_phone);
        // The view is inflated and wired only once per fragment instance. Later calls reuse
        // rootView, so listeners and adapters carry over; each submitted query resets the paging
        // state. Only the theme color below is reapplied each time.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.search_twitch_fragment, container, false);

            SearchView searchView = (SearchView) rootView.findViewById(R.id.search_view);
            searchView.setSubmitButtonEnabled(true);
            searchView.setIconifiedByDefault(false);

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // All three lists are emptied, not just the current category's, so rows from a
                    // previous search never remain in any list.
                    peopleAdapter.channels.clear();
                    peopleAdapter.notifyDataSetChanged();
                    gamesAdapter.games.clear();
                    gamesAdapter.notifyDataSetChanged();
                    liveAdapter.items.clear();
                    liveAdapter.notifyDataSetChanged();

                    peopleAdapter.notifyDataSetChanged();
                    gamesAdapter.notifyDataSetChanged();
                    liveAdapter.notifyDataSetChanged();
                    // Kept for the scroll listeners, which request further pages with this query
                    // from fresh paging state.
                    searchQuery = query;
                    // Page and last-count go to 0 and loading to true, so the scroll listeners
                    // wait for the first results before asking for page 1.
                    livePage = peoplePage = liveLastItemCount = peopleLastItemCount = 0;
                    liveLoading = peopleLoading = true;
                    // -1 marks both totals as unknown until the first response for this query.
                    liveTotal = peopleTotal = -1;
                    if (category.equalsIgnoreCase("people")) {

                        // The first page always uses offset 0; later pages are requested by the
                        // scroll listeners.
                        ChatApi.searchChannels(0, query, new PeopleLoadCallback(StreamSearchFragment.this),
                                getActivity());

                    } else if (category.equalsIgnoreCase("games")) {

                        ChatApi.searchGames(query, new GamesLoadCallback(StreamSearchFragment.this), getActivity());

                    } else if (category.equalsIgnoreCase("live")) {

                        ChatApi.searchStreams(0,
                                AppSettings.getInstance(getActivity()).getCountry(), query, new LiveLoadCallback(
                                        StreamSearchFragment.this), getActivity());
                    }

                    // Stays visible until a callback hides it; a callback that returns early, e.g.
                    // on a null result, leaves it shown.
                    loadingPanel.setVisibility(View.VISIBLE);
                    // Returning false lets the SearchView also carry out its default submit
                    // action.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    return false;
                }
            });

            ImageView magnify = (ImageView) searchView.findViewById(R.id.search_mag_icon);
            magnify.setColorFilter(Color.WHITE);
            ImageView goBtn = (ImageView) searchView.findViewById(R.id.search_go_btn);
            goBtn.setColorFilter(Color.WHITE);
            // Any of these views may be missing or of another type; a failed lookup or cast skips
            // the rest of this block and leaves those icons untinted.
            try {
                AppCompatTextView badge = (AppCompatTextView) searchView
                        .findViewById(R.id.search_badge);
                badge.setBackgroundColor(Color.WHITE);
                ImageView searchGo = (ImageView) searchView.findViewById(R.id.search_button);
                searchGo.setColorFilter(Color.WHITE);
                ImageView searchVoice = (ImageView) searchView.findViewById(R.id.search_voice_btn);
                searchVoice.setColorFilter(Color.WHITE);

            } catch (Exception e) {
            }

            ImageView searchCloseIcon = (ImageView) searchView.findViewById(R.id.search_close_btn);
            searchCloseIcon.setColorFilter(Color.WHITE);

            TextView searchText = (TextView) searchView.findViewById(R.id.search_src_text);
            searchText.setTextColor(Color.WHITE);
            searchText.requestFocus();
            EditText searchEdit = ((EditText) searchView.findViewById(R.id.search_src_text));
            try {
                // Falls back to the text color for the cursor
                Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
                f.setAccessible(true);
                f.set(searchEdit, 0);
            } catch (Exception e) {
            }

            searchLayout = (RelativeLayout) rootView.findViewById(R.id.search_layout);

            loadingPanel = (RelativeLayout) rootView.findViewById(R.id.loading_panel);
            final CheckBox channel = (CheckBox) rootView.findViewById(R.id.channel);
            final CheckBox games = (CheckBox) rootView.findViewById(R.id.games);
            final CheckBox live = (CheckBox) rootView.findViewById(R.id.live);

            // People is checked at start, matching the initial value of category.
            channel.setChecked(true);

            channel.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Checking a box sets category and unchecks the other two, whose listeners
                    // then see isChecked false and do nothing; unchecking the current box leaves
                    // category unchanged.
                    if (buttonView.isChecked()) {
                        category = "people";
                        live.setChecked(false);
                        games.setChecked(false);
                    }
                }
            });

            games.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (buttonView.isChecked()) {
                        category = "games";
                        channel.setChecked(false);
                        live.setChecked(false);
                    }
                }
            });

            live.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (buttonView.isChecked()) {
                        category = "live";
                        channel.setChecked(false);
                        games.setChecked(false);
                    }
                }
            });

            liveRecycler = (RecyclerView) rootView.findViewById(R.id.recycler_streams);
            if (isPhone) {
                // One column on phones, two on larger screens.
                liveLayoutManager = new FixedGridLayoutManager(getActivity(), 1);
            } else {
                liveLayoutManager = new FixedGridLayoutManager(getActivity(), 2);
            }

            liveRecycler.setLayoutManager(liveLayoutManager);

            liveAdapter = new ChannelProfileAdapter(getActivity(), this, callbacks);

            liveRecycler.setAdapter(new WrapperAdapter(liveAdapter));

            // Paging starts as if a page were loading, so no page request goes out until the item
            // count first rises above 0.
            livePage = 0;
            liveLastItemCount = 0;
            liveLoading = true;
            prefetchDistance = 25;
            liveTotal = -1;

            liveRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    liveChildCount = recyclerView.getChildCount();
                    liveItemCount = liveAdapter.getItemCount();
                    liveFirstVisible = liveLayoutManager.findFirstVisibleItemPosition();

                    // A count above the last recorded one means the awaited page arrived, so
                    // loading clears and the new count is stored.
                    if (liveLoading) {
                        if (liveItemCount > liveLastItemCount) {
                            liveLoading = false;
                            liveLastItemCount = liveItemCount;
                        }
                    }

                    // Requests the next page once the off-screen items number no more than the
                    // first visible position plus prefetchDistance: with 25 items, 6 on screen and
                    // first visible 0, 19 ≤ 25 triggers page 1 at offset 25.
                    if (!liveLoading && (liveItemCount - liveChildCount) <= (liveFirstVisible + prefetchDistance)) {

                        // This listener advances livePage whatever the category, so the offset
                        // depends on how many pages this list has requested.
                        livePage++;

                        if (searchQuery != null) {

                            if (category.equalsIgnoreCase("people")) {

                                ChatApi.searchChannels(livePage * 25, searchQuery, new PeopleLoadCallback(StreamSearchFragment.this),
                                        getActivity());

                            } else if (category.equalsIgnoreCase("games")) {

                                ChatApi.searchGames(searchQuery, new GamesLoadCallback(StreamSearchFragment.this), getActivity());

                            } else if (category.equalsIgnoreCase("live")) {

                                ChatApi.searchStreams(livePage * 25,
                                        AppSettings.getInstance(getActivity()).getCountry(), searchQuery, new LiveLoadCallback(
                                                StreamSearchFragment.this), getActivity());
                            }

                        }

                        // Set right after sending, so later scroll events send nothing more until
                        // the item count grows again.
                        liveLoading = true;
                    }

                }

            });

            peopleRecycler = (RecyclerView) rootView.findViewById(R.id.recycler_view_channels);
            if (isPhone) {
                channelLayoutManager = new FixedGridLayoutManager(getActivity(), 1);
            } else {
                channelLayoutManager = new FixedGridLayoutManager(getActivity(), 2);
            }
            peopleRecycler.setLayoutManager(channelLayoutManager);

            peopleAdapter = new SearchPeopleAdapter(getActivity(), this, callbacks);

            peopleRecycler.setAdapter(new WrapperAdapter(peopleAdapter));

            peoplePage = 0;
            peopleLastItemCount = 0;
            peopleLoading = true;
            peoplePrefetch = 25;
            peopleTotal = -1;

            // Same paging rule as the live list, but using peoplePage, peopleLastItemCount,
            // peopleLoading and peoplePrefetch.
            peopleRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    channelChildCount = recyclerView.getChildCount();
                    channelItemCount = peopleAdapter.getItemCount();
                    channelFirstVisible = channelLayoutManager.findFirstVisibleItemPosition();

                    if (peopleLoading) {
                        if (channelItemCount > peopleLastItemCount) {
                            peopleLoading = false;
                            peopleLastItemCount = channelItemCount;
                        }
                    }

                    // With 50 channels, 8 on screen and first visible 20, 42 ≤ 45 sends peoplePage
                    // 2 at offset 50.
                    if (!peopleLoading
                            && (channelItemCount - channelChildCount) <= (channelFirstVisible + peoplePrefetch)) {

                        peoplePage++;

                        if (searchQuery != null) {

                            if (category.equalsIgnoreCase("people")) {

                                ChatApi.searchChannels(peoplePage * 25, searchQuery, new PeopleLoadCallback(StreamSearchFragment.this),
                                        getActivity());

                            } else if (category.equalsIgnoreCase("games")) {

                                ChatApi.searchGames(searchQuery, new GamesLoadCallback(StreamSearchFragment.this), getActivity());

                            } else if (category.equalsIgnoreCase("live")) {

                                ChatApi.searchStreams(peoplePage * 25,
                                        AppSettings.getInstance(getActivity()).getCountry(), searchQuery, new LiveLoadCallback(
                                                StreamSearchFragment.this), getActivity());
                            }

                        }

                        peopleLoading = true;
                    }

                }

            });

            gamesRecycler = (RecyclerView) rootView.findViewById(R.id.recycler_view_games);

            FixedGridLayoutManager lm;

            if (isPhone) {
                // Games use two columns on phones and three otherwise.
                lm = new FixedGridLayoutManager(getActivity(), 2);
            } else {
                lm = new FixedGridLayoutManager(getActivity(), 3);
            }
            gamesRecycler.setLayoutManager(lm);

            gamesAdapter = new SearchGamesAdapter(getActivity(), this, callbacks);

            gamesRecycler.setAdapter(new WrapperAdapter(gamesAdapter));

        }
        // Applied on every call, including when the cached view is reused, so a changed theme
        // color shows on reopening.
        searchLayout.setBackgroundColor(AppSettings.getInstance(getActivity()).getThemeColor());
        return rootView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The adapters exist only after onCreateView, so a configuration change before then
        // refreshes nothing.
        if (gamesAdapter != null && peopleAdapter != null && liveAdapter != null) {
            gamesAdapter.notifyDataSetChanged();
            peopleAdapter.notifyDataSetChanged();
            liveAdapter.notifyDataSetChanged();
        }

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog d = super.onCreateDialog(savedInstanceState);

        // Removes the title bar while the dialog has no content yet, when requestFeature is still
        // allowed.
        d.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return d;
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // Stretches the dialog window to full screen; getDialog() can be null and
            // requestFeature throws once content is set, and the catch ignores both.
            getDialog().getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        } catch (Exception e) {

        }

        // The AMOLED black wins when MainActivity.amoledTheme is set; otherwise the dark theme
        // gives the dark background and any other theme gives white.
        int color = R.color.white;
        if (AppSettings.getInstance(getActivity()).isDarkTheme()) {
            color = R.color.background_dark;
        }

        if (MainActivity.amoledTheme) {
            // rootView comes from onCreateView, which the fragment runs before onStart.
            rootView.setBackgroundColor(getActivity().getResources().getColor(R.color.tchat_black_amoled));
        } else {
            rootView.setBackgroundColor(getActivity().getResources().getColor(color));
        }

    }
}
