/*
 * Shows, in a full-screen dialog grid that loads more as the user scrolls, the streams for the
 * category held in MainActivity.pendingSearchQuery. Each page of 30 is fetched with
 * ChatApi.requestGameStreams and parsed with Gson. Unless the setting allows them, streams in the
 * excluded category are dropped, and the rest are appended to the adapter on the main thread. The
 * scroll listener starts pages and sets loading, and growth in the row count clears it. A failed
 * page rolls page back and clears loading, so the next scroll asks for it again.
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

public final class GamesFragment extends DialogFragment {
  /**
   * Cap applied to the total a response reports before that total is kept in maxSeen.
   */
  private final int maxTotal = 4000;
  /**
   * Kept across onCreateView calls, so a re-created view reuses the same tree, scroll listener and
   * rows.
   */
  private View rootView;
  private RecyclerView recyclerView;
  private RelativeLayout loadingPanel;
  private ChatListener listener;
  private FixedGridLayoutManager layoutManager;
  private GamesListingAdapter adapter;

  private int firstVisibleItem;
  private int visibleCount;
  private int totalCount;
  /**
   * Zero-based page counter; page n asks from offset n * 30. The listener and a fully filtered
   * page raise it, and a failed page lowers it again.
   */
  private int page = 0;
  /**
   * Row count recorded when the last pending page arrived; a larger count clears loading.
   */
  private int lastTotal = 0;
  /**
   * Largest capped total seen so far; it is -1 until a response arrives.
   */
  private int maxSeen = -1;
  /**
   * True while a page request is outstanding. It starts true because onCreateView asks for page 0
   * itself.
   */
  private boolean loading = true;
  /**
   * How many rows before the end the next page is requested; it is set to 10 whenever a new
   * adapter is built.
   */
  private int prefetchThreshold = 30;
  /**
   * Sent with every request, scroll-driven ones included.
   */
  private String category = "";

  private final Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
  /**
   * Main-looper handler through which every callback changes the adapter and the views.
   */
  private Handler handler = new Handler(Looper.getMainLooper());

  /**
   * Streams whose game matches this are dropped while the matching setting is off.
   */
  private String excludedCategory = "IRL";

  public static GamesFragment newInstance() {
    return new GamesFragment();
  }

  @Override public void onActivityCreated(final Bundle savedInstanceState) {
    // Any exception from the superclass call is swallowed.
    try {
      super.onActivityCreated(savedInstanceState);
    } catch (Exception ignored) {
    }
  }

  @Override public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
      final Bundle savedInstanceState) {

    // Read before the view check, so even a reused view sends the current value with the pages it
    // loads next.
    category = MainActivity.pendingSearchQuery;

    final boolean isPhone = getResources().getBoolean(R.bool.is_phone);

    if (rootView == null) {
      rootView = inflater.inflate(R.layout.games_listing_fragment, container, false);

      loadingPanel = (RelativeLayout) rootView.findViewById(R.id.loading_panel);

      recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);

      // Registered only on first inflation. It reads adapter and layoutManager, which are set
      // further down in this method.
      recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
        @Override public void onScrolled(RecyclerView rv, int dx, int dy) {
          super.onScrolled(rv, dx, dy);

          visibleCount = rv.getChildCount();
          totalCount = adapter.getItemCount();
          firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

          // The pending request counts as done only when the row count grows. A page that fails
          // is released by its callback, and one whose streams were all left out asks for the
          // next; an empty page stops the paging.
          if (loading) {
            if (totalCount > lastTotal) {
              loading = false;
              lastTotal = totalCount;
            }
          }

          // Example: 60 rows, 6 attached and the first visible row at 44 give 54 <= 54, so the
          // next page starts.
          if (!loading && ((totalCount - visibleCount) <= (firstVisibleItem + prefetchThreshold))) {
            page++;
            loadPage(page);
            loading = true;
          }
        }
      });
    }

    // One column on phones, two otherwise; a reused view keeps its layout manager.
    if (recyclerView.getLayoutManager() == null) {
      if (isPhone) {
        layoutManager = new FixedGridLayoutManager(getActivity(), 1);
      } else {
        layoutManager = new FixedGridLayoutManager(getActivity(), 2);
      }
      recyclerView.setLayoutManager(layoutManager);
    }

    if (recyclerView.getAdapter() == null) {
      adapter = new GamesListingAdapter(getActivity(), listener, this);

      recyclerView.setAdapter(new WrapperAdapter(adapter));

      loadingPanel.setVisibility(View.VISIBLE);

      // The paging state is reset for the fresh adapter, so page 0 counts as pending.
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

  @Override public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Rebinds every row after a configuration change the fragment handles itself.
    if (adapter != null) adapter.notifyDataSetChanged();
  }

  private void loadPage(final int page) {
    // Page 1 asks from offset 30. The country setting is sent unchanged.
    ChatApi.requestGameStreams(page * 30, AppSettings.getInstance(getActivity()).getCountry(),
        category, new ChatApi.ResponseCallback() {

          @Override public void onResponse(final Response response) {
            try {
              final InputStream in = response.body().byteStream();
              final LiveResponse gameList =
                  gson.fromJson(new InputStreamReader(in, "UTF-8"), LiveResponse.class);

              if (gameList != null) {
                // Taken before filtering, so a fully filtered page can be told apart from an empty
                // one.
                final boolean received = gameList.streams.size() > 0;
                // Example: a total of 12000 is kept as 4000.
                int newMax = (int) Math.min(maxTotal, gameList.total);

                if (maxSeen < newMax) {
                  maxSeen = newMax;
                }

                if (getActivity() != null) {
                  AppSettings settings = AppSettings.getInstance(getActivity());

                  // Drop streams of the excluded category unless the setting allows them
                  if (!settings.isIrlOn()) {
                    ArrayList<StreamEntry> filteredList = new ArrayList<StreamEntry>();

                    if (gameList.streams.size() > 0) {
                      for (StreamEntry entry : gameList.streams) {
                        // The comparison ignores case, and a stream with no game is kept.
                        if (!excludedCategory.equalsIgnoreCase(entry.game)) filteredList.add(entry);
                      }
                    }

                    // The page's list is replaced by the kept entries.
                    if (filteredList.size() >= 0) {
                      gameList.streams.clear();
                      gameList.streams.addAll(filteredList);
                    }
                  }
                }

                if (isAdded() && getActivity() != null) {
                  handler.post(new Runnable() {
                    @Override public void run() {
                      // Rows are appended first, so 60 rows plus 30 new give 90 - 30 = 60 as the
                      // first new position.
                      adapter.items.addAll(gameList.streams);

                      loadingPanel.setVisibility(View.GONE);
                      if (gameList.streams.size() > 0) {
                        adapter.notifyItemRangeInserted(
                            adapter.getItemCount() - gameList.streams.size(), gameList.streams.size());
                      } else {
                        adapter.notifyDataSetChanged();
                        // Every stream of this page was left out: the next page is asked for at
                        // once.
                        if (received) {
                          // Raised without the scroll listener; loading stays true until rows
                          // arrive.
                          loadPage(++GamesFragment.this.page);
                        }
                      }
                    }
                  });
                }
              }
            } catch (Exception ignored) {
              if (getActivity() != null) {
                handler.post(new Runnable() {
                  @Override public void run() {
                    if (getActivity() != null && !getActivity().isFinishing()) {
                      ToastUtils.show(getActivity(),
                          getActivity().getResources().getString(R.string.loading_fail),
                          Toast.LENGTH_SHORT, ToastUtils.ERROR);
                    }
                    loadingPanel.setVisibility(View.GONE);
                    // The page was not added: the next scroll asks for it again.
                    GamesFragment.this.page--;
                    // With the counter rolled back, the next scroll past the threshold asks for
                    // the failed page again.
                    loading = false;
                  }
                });
              }
            }

            // Closed after both the success path and the parse-failure path.
            response.close();
          }

          @Override public void onFailure(IOException e) {
            // Handled like a parse failure, posted only while an activity is attached.
            if (getActivity() != null) {
              handler.post(new Runnable() {
                @Override public void run() {
                  if (getActivity() != null && !getActivity().isFinishing()) {
                    ToastUtils.show(getActivity(),
                        getActivity().getResources().getString(R.string.loading_fail),
                        Toast.LENGTH_SHORT, ToastUtils.ERROR);
                  }
                  loadingPanel.setVisibility(View.GONE);
                  // The page was not added: the next scroll asks for it again.
                  GamesFragment.this.page--;
                  loading = false;
                }
              });
            }
          }
        }, getActivity());
  }

  @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog dialog = super.onCreateDialog(savedInstanceState);
    // The title bar is turned off while the dialog is being made.
    dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    return dialog;
  }

  @Override public void onStart() {
    super.onStart();
    // errors from the dialog window are ignored
    try {
      getDialog().getWindow()
          .setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
      getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    } catch (Exception ignored) {
    }

    // The background is AMOLED black under MainActivity.amoledTheme. Otherwise it is white, or the
    // dark background under the dark theme.
    int backgroundResource = R.color.white;
    if (AppSettings.getInstance(getActivity()).isDarkTheme()) {
      backgroundResource = R.color.background_dark;
    }

    if (MainActivity.amoledTheme) {
      rootView.setBackgroundColor(
          getActivity().getResources().getColor(R.color.tchat_black_amoled));
    } else {
      rootView.setBackgroundColor(getActivity().getResources().getColor(backgroundResource));
    }
  }

  @Override public void onAttach(final Activity activity) {
    // The activity has to implement ChatListener, which the adapter receives; any other activity
    // is rejected with a ClassCastException.
    super.onAttach(activity);
    try {
      listener = (ChatListener) activity;
    } catch (ClassCastException e) {
      throw new ClassCastException(
          activity.toString() + " must implement OnFragmentInteractionListener");
    }
  }
}
