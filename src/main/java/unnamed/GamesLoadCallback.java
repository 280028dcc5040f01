/*
 * Turns the body of a game search response into rows of the fragment's games grid, or into an
 * error state. onResponse parses the JSON with the fragment's parser and may drop entries whose
 * name matches the fragment's excluded game. It then posts to the main-thread handler to append
 * what is left to gamesAdapter and show only the games list. Any exception from reading or
 * parsing, and any network failure reported through onFailure, instead posts a failure toast and
 * hides the loading panel and all three lists. The object holds no state but the fragment it
 * writes into.
 */
package unnamed;

import android.view.View;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.dralanex.R;
import okhttp3.Response;

final class GamesLoadCallback implements ResponseCallback {

    /**
     * Owning fragment; the parser, adapters, recyclers, handler and excluded name this callback
     * uses all belong to it.
     */
    final StreamSearchFragment fragment;

    GamesLoadCallback(StreamSearchFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResponse(Response response) {
        try {
            // The body is read and parsed inside the try, so a missing body or malformed JSON
            // lands in the catch below and yields the failure toast instead of a crash.
            final InputStream inputStream = response.body().byteStream();
            final GamesResponse r = fragment.jsonParser.fromJson(new InputStreamReader(inputStream, "UTF-8"), GamesResponse.class);
            try {
                // getView() is null once the fragment's view is gone; the empty catch absorbs the
                // resulting exception so the parsed games are still delivered.
                fragment.gamesAdapter.screenWidth = fragment.getView().getWidth();
            } catch (Exception f) {

            }

            // Without an activity the result is dropped: the filter needs it for AppSettings and
            // the UI step needs it for resources.
            if (fragment.getActivity() != null) {

                // Filtering runs only when the IRL setting is off; with excludedGame "IRL",
                // entries named "irl" or "IRL" are removed because the match ignores case.
                if (r != null && r.games != null
                        && !AppSettings.getInstance(fragment.getActivity()).isIrlOn()) {
                    ArrayList<GameEntry> filtered = new ArrayList<GameEntry>();

                    if (r.games.size() > 0) {
                        for (GameEntry game : r.games) {
                            if (!game.name.equalsIgnoreCase(fragment.excludedGame)) {
                                filtered.add(game);
                            }
                        }
                    }
                    if (filtered.size() >= 0) {
                        // The list is rebuilt in place, so the posted Runnable, which captures r,
                        // sees only the kept games.
                        r.games.clear();
                        r.games.addAll(filtered);
                    }
                }

                if (fragment.isAdded() && fragment.getActivity() != null) {
                    // Adapter and view changes are posted to mainHandler so they run on the main
                    // looper, whichever thread delivered the response.
                    fragment.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (r != null && r.games != null && r.games.size() > 0) {

                                fragment.gamesAdapter
                                        .games.addAll(r.games);
                                // New rows are appended, not replaced; the insert range starts at
                                // the count after the append minus the batch size, e.g. 10 shown
                                // plus 25 new gives start 35 − 25 = 10 and count 25, provided the
                                // adapter's count tracks its games list.
                                fragment.gamesAdapter
                                        .notifyItemRangeInserted(fragment.gamesAdapter
                                                .getItemCount()
                                                - r.games.size(), r.games.size());
                            } else {
                                // An empty or missing batch adds nothing but still refreshes the
                                // adapter and switches to the games list.
                                fragment.gamesAdapter
                                        .notifyDataSetChanged();
                            }
                            fragment.gamesRecycler.setVisibility(View.VISIBLE);
                            fragment.liveRecycler.setVisibility(View.GONE);
                            fragment.peopleRecycler.setVisibility(View.GONE);

                            fragment.loadingPanel.setVisibility(View.GONE);

                            // Checks the whole adapter, so the toast appears only when no earlier
                            // result left rows either.
                            if (fragment.gamesAdapter.getItemCount() == 0) {
                                if (fragment.getActivity() != null && !fragment.getActivity().isFinishing()) {
                                    ToastUtils.show(fragment
                                            .getActivity(), fragment
                                            .getActivity()
                                            .getResources()
                                            .getString(
                                                    R.string.nothing_here),
                                            Toast.LENGTH_SHORT, ToastUtils.INFO);
                                }
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            if (fragment.getActivity() != null) {
                fragment.mainHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (fragment.getActivity() != null && !fragment.getActivity().isFinishing()) {
                            ToastUtils.show(fragment
                                    .getActivity(), fragment
                                    .getActivity()
                                    .getResources().getString(
                                            R.string.loading_fail),
                                    Toast.LENGTH_SHORT, ToastUtils.ERROR);
                        }
                        fragment.loadingPanel
                                .setVisibility(View.GONE);
                        fragment.gamesRecycler
                                .setVisibility(View.GONE);
                        fragment.liveRecycler
                                .setVisibility(View.GONE);
                        fragment.peopleRecycler
                                .setVisibility(View.GONE);

                    }
                });
            }
        }
        // Reached after both the success path and the caught-exception path, so the response is
        // closed once handling is done.
        response.close();
    }

    @Override
    public void onFailure(IOException e) {

        // onFailure gets no Response, so nothing is closed here; it shows the same error state as
        // a parse failure, and the toast is skipped if the activity is finishing.
        if (fragment.getActivity() != null) {
            fragment.mainHandler.post(new Runnable() {

                @Override
                public void run() {
                    if (fragment.getActivity() != null && !fragment.getActivity().isFinishing()) {

                        ToastUtils.show(fragment
                                .getActivity(), fragment
                                .getActivity()
                                .getResources().getString(
                                        R.string.loading_fail),
                                Toast.LENGTH_SHORT, ToastUtils.ERROR);
                    }
                    fragment.loadingPanel
                            .setVisibility(View.GONE);
                    fragment.gamesRecycler
                            .setVisibility(View.GONE);
                    fragment.liveRecycler
                            .setVisibility(View.GONE);
                    fragment.peopleRecycler
                            .setVisibility(View.GONE);

                }
            });
        }
    }

}
