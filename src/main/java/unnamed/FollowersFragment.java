/*
 * Shows the channels a user follows in a full-screen dialog grid with pull-to-refresh. Each load
 * first looks up the id for the user name in the settings with ChatApi.requestUser, then asks
 * ChatApi.requestFollowsPage for the follows from a given offset. Each response's rows are
 * appended on the main thread. While more follows remain, the next offset, 100 further on, is
 * requested from inside the callback. Only the last response notifies the adapter and hides the
 * loading panel and the refresh indicator. Every onCreateView and every refresh empties the
 * adapter and starts again from offset 0.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.dralanex.R;
import org.dralanex.utils.FixedGridLayoutManager;
import org.dralanex.view.activity.MainActivity;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import okhttp3.Response;

public final class FollowersFragment extends DialogFragment {
    /**
     * Kept across onCreateView calls; the child views below are looked up only when it is first
     * inflated.
     */
    private LinearLayout rootView;

    private final Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    /**
     * Main-looper handler through which every callback changes the adapter and the views.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private RecyclerView recyclerView;
    private FollowedItemAdapter adapter;
    private SwipeRefreshLayout swipeRefresh;

    private ChatListener listener;

    /**
     * Shown with a new adapter and hidden by the last page or by any failure.
     */
    private RelativeLayout loadingPanel;

    public static FollowersFragment newInstance() {
        return new FollowersFragment();
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        try {
            super.onActivityCreated(savedInstanceState);
        } catch (Exception ignored) {

        }
    }

    @Override
    public void onAttach(final Activity activity) {
        // The activity has to implement ChatListener, which is passed on to the adapter; any other
        // activity is rejected with a ClassCastException.
        super.onAttach(activity);
        try {
            listener = (ChatListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final boolean isPhone = getResources().getBoolean(R.bool.is_phone);

        if (rootView == null) {
            rootView = (LinearLayout) inflater.inflate(R.layout.followers_page, container, false);
            swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);

            loadingPanel = (RelativeLayout) rootView.findViewById(R.id.loading_panel);

            recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        }

        // Set on every onCreateView, replacing the previous listener. A pull empties the adapter
        // and reloads from offset 0; the last page or a failure turns the indicator off again.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeRefresh.setRefreshing(true);
                adapter.clear();
                loadPage(0);
            }
        });

        // A reused view keeps its layout manager: one column on phones, two otherwise.
        if (recyclerView.getLayoutManager() == null) {

            final FixedGridLayoutManager layoutManager;
            if (isPhone) {
                layoutManager = new FixedGridLayoutManager(getActivity(), 1);
            } else {
                layoutManager = new FixedGridLayoutManager(getActivity(), 2);
            }
            recyclerView.setLayoutManager(layoutManager);
        }

        // The panel is shown only with a new adapter; a reused view reloads without it.
        if (recyclerView.getAdapter() == null) {
            adapter = new FollowedItemAdapter(getActivity(), listener, this);

            recyclerView.setAdapter(new WrapperAdapter(adapter));

            loadingPanel.setVisibility(View.VISIBLE);
        }

        // The list is emptied and fetched again from offset 0 on every onCreateView, whether the
        // view is new or reused.
        adapter.clear();
        adapter.notifyDataSetChanged();

        loadPage(0);

        return rootView;
    }

    /**
     * page is an offset into the follows list and steps by 100, and every call repeats the user
     * lookup first. Trace for a total of 250: offsets 0, 100, 200 and 300 are requested. At 300,
     * 300 >= 250 lets that response notify the adapter, and 250 > 300 fails, so the chain ends.
     */
    private void loadPage(final int page) {
        ChatApi.requestUser(
                AppSettings.getInstance(getActivity()).getUserName(),
                new ChatApi.ResponseCallback() {

            @Override
            public void onResponse(final Response response) {
                try {
                    InputStream in = response.body().byteStream();

                    final UserIdResponse userIdResponse = gson.fromJson(new InputStreamReader(in, "UTF-8"), UserIdResponse.class);
                    // Only the first user in the response is used. An empty list throws here, and
                    // the catch below reports it as a failure.
                    final String userId = userIdResponse.users.get(0).id;

                    in.close();

                    // With a null id no follows request is made and nothing is posted, so the
                    // panel and the indicator keep their state.
                    if (userId != null) {
                        ChatApi.requestFollowsPage(
                                userId,
                                page,
                                new ChatApi.ResponseCallback() {

                            @Override
                            public void onResponse(final Response response) {
                                // An exception in this block ends as a failure: a message, and the
                                // panel and the refresh indicator stopped.
                                try {
                                    InputStream in = response.body().byteStream();

                                    final FollowersResponse followers = gson.fromJson(new InputStreamReader(in, "UTF-8"), FollowersResponse.class);

                                    // Rows are added on the main thread, ahead of the runnable
                                    // below. The adapter is notified only there, once the final
                                    // offset has arrived.
                                    final List<FollowedItem> follows = new ArrayList<>(followers.follows);
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            adapter.channels.addAll(follows);
                                        }
                                    });

                                    // refresh the list once the last page has arrived
                                    if ((followers.total < 101 || page >= followers.total) && getActivity() != null && isAdded()) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                adapter.notifyDataSetChanged();
                                                swipeRefresh.setRefreshing(false);
                                                loadingPanel.setVisibility(View.GONE);
                                            }
                                        });
                                    }

                                    // The next request is chained from inside this callback, so
                                    // the pages are requested one after another and their add
                                    // runnables are posted in that order, ahead of the final
                                    // notify.
                                    if (followers.total > 100 && followers.total > page) {
                                        loadPage(page + 100);
                                    }

                                    in.close();
                                } catch (Exception e) {
                                    onFailure(new IOException(e));
                                }

                                // The response is closed whether or not reading it failed.
                                response.close();
                            }

                            @Override
                            public void onFailure(IOException e) {
                                // Posted only while the fragment is attached; otherwise the
                                // failure leaves no trace.
                                if (getActivity() != null && isAdded()) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (getActivity() != null && !getActivity().isFinishing()) {
                                                ToastUtils.show(getActivity(), getActivity().getResources().getString(R.string.loading_fail), Toast.LENGTH_SHORT, ToastUtils.ERROR);
                                            }
                                            loadingPanel.setVisibility(View.GONE);
                                            swipeRefresh.setRefreshing(false);
                                        }
                                    });
                                }
                            }
                        }, getActivity());
                    }
                } catch (Exception ignored) {
                        // Reached when the user lookup cannot be read or holds no users.
                        if (getActivity() != null && isAdded()) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (getActivity() != null && !getActivity().isFinishing()) {
                                        ToastUtils.show(getActivity(), getActivity().getResources().getString(R.string.loading_fail), Toast.LENGTH_SHORT, ToastUtils.ERROR);
                                    }
                                    loadingPanel.setVisibility(View.GONE);
                                    swipeRefresh.setRefreshing(false);
                                }
                            });
                        }
                }

                response.close();
            }

            @Override
            public void onFailure(IOException e) {
                // Failure of the user lookup request itself, handled like the other failures.
                if (getActivity() != null && isAdded()) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() != null && !getActivity().isFinishing()) {
                                ToastUtils.show(getActivity(), getActivity().getResources().getString(R.string.loading_fail), Toast.LENGTH_SHORT, ToastUtils.ERROR);
                            }
                            loadingPanel.setVisibility(View.GONE);
                            swipeRefresh.setRefreshing(false);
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
        } catch (Exception ignored) {}

        // The background is AMOLED black when MainActivity.amoledTheme is set. Otherwise it is
        // white, or the dark background under the dark theme.
        int backgroundResource = R.color.white;

        if (AppSettings.getInstance(getActivity()).isDarkTheme()) {
            backgroundResource = R.color.background_dark;
        }

        if (MainActivity.amoledTheme) {
            rootView.setBackgroundColor(getActivity().getResources().getColor(R.color.tchat_black_amoled));
        } else {
            rootView.setBackgroundColor(getActivity().getResources().getColor(backgroundResource));
        }
    }
}
