/*
 * Shows community streams in a full-screen dialog grid that loads more rows as the user scrolls.
 * Each page is fetched with ChatApi.requestCommunityStreams at an offset of 30 per page and parsed
 * with Gson. Unless the setting allows them, streams in the excluded category are dropped, and the
 * rest are appended to the adapter on the main thread. The scroll listener and the response
 * callbacks share page, loading and lastTotal. The listener starts a page and sets loading, and
 * growth in the row count clears it. A failed page rolls page back and clears loading, so the next
 * scroll asks for it again.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.dralanex.R;
import org.dralanex.utils.FixedGridLayoutManager;
import org.dralanex.view.activity.MainActivity;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import okhttp3.Response;

public final class CommunitiesFragment extends DialogFragment {
    /**
     * Cap applied to the total a response reports before that total is kept in maxSeen.
     */
    private final int maxTotal = 4000;
    /**
     * Kept across onCreateView calls, so a re-created view reuses the same tree, scroll listener
     * and rows.
     */
    private View rootView;
    private RecyclerView recyclerView;
    private RelativeLayout loadingPanel;
    private ChatListener listener;
    private FixedGridLayoutManager layoutManager;
    private StreamAdapter adapter;

    /**
     * These three are refreshed by the scroll listener on each scroll event, from the layout
     * manager, the attached child views and the adapter's row count.
     */
    private int firstVisibleItem;
    private int visibleCount;
    private int totalCount;
    /**
     * Zero-based page counter; page n asks for rows from offset n * 30. The scroll listener and a
     * fully filtered page raise it, and a failed page lowers it again.
     */
    private int page = 0;
    /**
     * Row count recorded when the last pending page was seen to arrive; the listener compares the
     * current count against it to clear loading.
     */
    private int lastTotal = 0;
    /**
     * Largest total seen so far, after the cap; it is -1 until a response arrives.
     */
    private int maxSeen = -1;
    /**
     * True while a page request is outstanding, which keeps the listener from starting another. It
     * starts true because onCreateView asks for page 0 itself.
     */
    private boolean loading = true;
    /**
     * How many rows before the end the next page is requested; onCreateView sets it to 10 whenever
     * it builds a new adapter.
     */
    private int prefetchThreshold = 30;

    private final Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
    /**
     * Bound to the main looper, so the runnables posted from the request callbacks touch views and
     * the adapter on the main thread, whatever thread the callback runs on.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Streams whose game matches this are dropped while the matching setting is off.
     */
    private String excludedCategory = "IRL";

    public static CommunitiesFragment newInstance() {
        return new CommunitiesFragment();
    }

    /**
     * Any exception from the superclass call is swallowed.
     */
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        try {
            super.onActivityCreated(savedInstanceState);
        } catch (Exception ignored) {

        }
    }

    /**
     * The activity has to implement ChatListener. The cast result is handed to the adapter built
     * in onCreateView, and any other activity is rejected with a ClassCastException.
     */
    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        try {
            listener = (ChatListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Picks the column count below: one on phones, two otherwise.
        final boolean isPhone = getResources().getBoolean(R.bool.is_phone);

        if (rootView == null) {
            rootView = inflater.inflate(R.layout.communities_listing_fragment, container, false);

            loadingPanel = (RelativeLayout) rootView.findViewById(R.id.loading_panel);

            recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);

            // Registered only when the view is first inflated, so a reused view keeps its single
            // listener. It reads adapter and layoutManager, which are set further down in this
            // method.
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView rv, int dx, int dy) {
                    super.onScrolled(rv, dx, dy);

                    visibleCount = rv.getChildCount();
                    totalCount = adapter.getItemCount();
                    firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

                    // A pending request counts as finished only once the item count grows past the
                    // count recorded before it. A page that fails is released by its callback, and
                    // one whose streams were all left out asks for the next; an empty page ends
                    // the paging.
                    if (loading) {
                        if (totalCount > lastTotal) {
                            loading = false;
                            lastTotal = totalCount;
                        }
                    }

                    // Worked case: 40 rows, 8 attached and the first visible row at 22 give 40 - 8
                    // = 32 and 22 + 10 = 32; since 32 <= 32, the next page is requested.
                    if (!loading && ((totalCount - visibleCount) <= (firstVisibleItem + prefetchThreshold))) {
                        page++;
                        loadPage(page);
                        loading = true;
                    }
                }
            });
        }

        // A reused view already has its layout manager and keeps it.
        if (recyclerView.getLayoutManager() == null) {
            if (isPhone) {
                layoutManager = new FixedGridLayoutManager(getActivity(), 1);
            } else {
                layoutManager = new FixedGridLayoutManager(getActivity(), 2);
            }
            recyclerView.setLayoutManager(layoutManager);
        }

        if (recyclerView.getAdapter() == null) {
            // The adapter gets the listener and this fragment. The RecyclerView holds it inside a
            // WrapperAdapter, while the paging code reads and fills the inner adapter directly.
            adapter = new StreamAdapter(getActivity(), listener, this);

            recyclerView.setAdapter(new WrapperAdapter(adapter));

            loadingPanel.setVisibility(View.VISIBLE);

            // The paging state is reset for the fresh adapter, so page 0 counts as pending and its
            // first rows clear loading.
            page = 0;
            lastTotal = 0;
            loading = true;
            prefetchThreshold = 10;
            maxSeen = -1;

            // A reused view keeps its rows, so only a new adapter asks for its first page.
            loadPage(page);
        }

        return rootView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Rebinds every row after a configuration change that the fragment handles itself.
        super.onConfigurationChanged(newConfig);
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * Requests one page of 30 from offset page * 30; for example, page 2 starts at 60. The
     * parameter shadows the field, so the callbacks below name CommunitiesFragment.this.page when
     * they change the counter.
     */
    private void loadPage(final int page) {
        AppSettings settings = AppSettings.getInstance(getActivity());
        final String lang = settings.getCountry();

        // The country setting is sent as is, except that "none" in any case becomes an empty
        // string while MainActivity.hostRequestTitle is set.
        ChatApi.requestCommunityStreams(page * 30,
                (MainActivity.hostRequestTitle != null && lang.equalsIgnoreCase("none")) ? "" : lang,
                MainActivity.hostRequestTitle,
                new ChatApi.ResponseCallback() {

            @Override
            public void onResponse(final Response response) {
                try {
                    final InputStream in = response.body().byteStream();
                    // The whole body is parsed in one go. A parse error, or any other exception
                    // before the post, ends in the catch below.
                    final LiveResponse communityList = gson.fromJson(new InputStreamReader(in, "UTF-8"), LiveResponse.class);

                    if (communityList != null) {
                        // Taken before filtering, so a page whose streams were all dropped can be
                        // told apart from a page that came back empty.
                        final boolean received = communityList.streams.size() > 0;
                        // Example: a reported total of 12000 is kept as 4000, and one of 900 as
                        // 900.
                        int newMax = (int) Math.min(maxTotal, communityList.total);

                        if (maxSeen < newMax) {
                            maxSeen = newMax;
                        }

                        // AppSettings needs an activity, so when none is attached the filter step is
                        // skipped.
                        if (getActivity() != null) {
                            AppSettings settings = AppSettings.getInstance(getActivity());

                            // Drop streams of the excluded category unless the setting allows them
                            if (!settings.isIrlOn()) {
                                // The page's list is replaced by the kept entries, so the rest of
                                // the callback sees only those.
                                ArrayList<StreamEntry> filteredList = new ArrayList<StreamEntry>();

                                if (communityList.streams.size() > 0) {
                                    for (StreamEntry entry : communityList.streams) {
                                        // The comparison ignores case, so "irl" is dropped as
                                        // well. A stream with no game is kept.
                                        if (!excludedCategory.equalsIgnoreCase(entry.game))
                                            filteredList.add(entry);
                                    }
                                }

                                if (filteredList.size() >=0) {
                                    communityList.streams.clear();
                                    communityList.streams.addAll(filteredList);
                                }
                            }

                        }

                        // Once the fragment is detached nothing is posted, and loading keeps its
                        // value.
                        if (isAdded() && getActivity() != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Rows are appended before the notify, so getItemCount minus
                                    // the page size is the first new position: 30 rows plus 25 new
                                    // give 55 - 25 = 30.
                                    adapter.entries.addAll(communityList.streams);

                                    loadingPanel.setVisibility(View.GONE);
                                    if (communityList.streams.size() > 0) {
                                        adapter.notifyItemRangeInserted(adapter.getItemCount() - communityList.streams.size(), communityList.streams.size());
                                    } else {
                                        adapter.notifyDataSetChanged();
                                        // Every stream of this page was left out: the next page is
                                        // asked for at once.
                                        if (received) {
                                            // The counter is raised here without the scroll
                                            // listener, and loading stays true until rows actually
                                            // arrive.
                                            loadPage(++CommunitiesFragment.this.page);
                                        }
                                    }
                                }
                            });
                        }
                    }
                } catch (Exception ignored) {
                    if (getActivity() != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() != null && !getActivity().isFinishing()) {
                                    ToastUtils.show(getActivity(), getActivity().getResources().getString(R.string.loading_fail), Toast.LENGTH_SHORT, ToastUtils.ERROR);
                                }
                                loadingPanel.setVisibility(View.GONE);
                                // The page was not added: the next scroll asks for it again.
                                CommunitiesFragment.this.page--;
                                // For example, after a failed page 3 the counter is back at 2, and
                                // with loading false the next scroll past the threshold asks for
                                // page 3 again.
                                loading = false;
                            }
                        });
                    }
                }

                // The response is closed after both the success path and the parse-failure path.
                response.close();
            }

            @Override
            public void onFailure(IOException e) {
                // A request that failed before any body is handled like a parse failure, and it is
                // posted only while an activity is attached.
                if (getActivity() != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() != null && !getActivity().isFinishing()) {
                                ToastUtils.show(getActivity(), getActivity().getResources().getString(R.string.loading_fail), Toast.LENGTH_SHORT, ToastUtils.ERROR);
                            }
                            loadingPanel.setVisibility(View.GONE);
                            // The page was not added: the next scroll asks for it again.
                            CommunitiesFragment.this.page--;
                            loading = false;
                        }
                    });
                }
            }
        }, getActivity());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The title bar is turned off while the dialog is being made, before any content is set.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // errors from the dialog window are ignored
        try {
            // Makes the dialog window fill the screen.
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        } catch (Exception ignored) {

        }

        // The background is the theme colour itself when it equals entry 10 of the theme_colors
        // array. Otherwise it is white, or the dark background under the dark theme.
        int backgroundResource = R.color.white;

        if (AppSettings.getInstance(getActivity()).isDarkTheme()) {
            backgroundResource = R.color.background_dark;
        }

        final int tchatThemeColor = AppSettings.getInstance(getActivity()).getThemeColor();
        if (tchatThemeColor == getResources().getIntArray(R.array.theme_colors)[10]) {
            rootView.setBackgroundColor(tchatThemeColor);
        } else {
            rootView.setBackgroundColor(getActivity().getResources().getColor(backgroundResource));
        }
    }
}
