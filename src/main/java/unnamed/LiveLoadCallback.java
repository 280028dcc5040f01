/*
 * Handles a live-stream search response for the fragment. It parses the body, records the reported
 * total capped at the fragment's maxTotal, and removes streams in the excluded game unless the IRL
 * setting is on. The remaining streams are then posted to the main thread, appended to liveAdapter
 * and shown in the live list while the other two lists are hidden. Reading or parsing errors and
 * network failures both end in a failure toast with the loading panel and every list hidden.
 * Outside the adapter, the only fragment state it changes is liveTotal.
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

final class LiveLoadCallback implements ResponseCallback {

    /**
     * Fragment this callback feeds; liveTotal, maxTotal, excludedGame and the views are read or
     * written on it.
     */
    final StreamSearchFragment fragment;

    LiveLoadCallback(StreamSearchFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResponse(Response response) {
        try {
            // Decoding happens inside the try, so a missing body or bad JSON ends in the catch's
            // error UI.
            InputStream inputStream = response.body().byteStream();
            final LiveResponse r = fragment.jsonParser.fromJson(new InputStreamReader(inputStream, "UTF-8"), LiveResponse.class);
            // A null result, which Gson returns for an empty body, skips all handling and leaves
            // the loading panel and lists as they were.
            if (r != null) {
                // r.total is clamped to maxTotal (4000) before the int cast, so a reported 12000
                // stores 4000; liveTotal only rises here and goes back to -1 only when a new query
                // is submitted.
                int liveTotal = (int) Math.min(fragment.maxTotal, r.total);
                if (fragment.liveTotal < liveTotal) {
                    fragment.liveTotal = liveTotal;
                }

                if (fragment.getActivity() != null) {

                    // Needs an activity for AppSettings; when the IRL setting is off, streams
                    // whose game equals excludedGame, ignoring case, are removed.
                    if (r.streams != null && !AppSettings.getInstance(fragment.getActivity()).isIrlOn()) {
                        ArrayList<StreamEntry> filtered = new ArrayList<StreamEntry>();

                        if (r.streams.size() > 0) {
                            for (StreamEntry stream : r.streams) {
                                if (!stream.game.equalsIgnoreCase(fragment.excludedGame)) {
                                    filtered.add(stream);
                                }
                            }
                        }
                        if (filtered.size() >= 0) {
                            // Rebuilt in place so the posted Runnable, which captures r, sees only
                            // the kept streams.
                            r.streams.clear();
                            r.streams.addAll(filtered);
                        }
                    }

                    if (fragment.isAdded() && fragment.getActivity() != null) {
                        // UI work runs on the main looper via mainHandler and is skipped entirely
                        // when the fragment is no longer added or has no activity.
                        fragment.mainHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                // A null stream list leaves the panel and list visibility
                                // untouched; an empty list still hides the panel and switches to
                                // the live list.
                                if (r.streams != null) {

                                    fragment.liveAdapter.items
                                            .addAll(r.streams);

                                    fragment.loadingPanel.setVisibility(View.GONE);
                                    fragment.liveRecycler
                                            .setVisibility(View.VISIBLE);
                                    fragment.gamesRecycler
                                            .setVisibility(View.GONE);
                                    fragment.peopleRecycler.setVisibility(View.GONE);

                                    if (r.streams.size() > 0) {
                                        // Appends after existing rows: with 25 already shown and
                                        // 25 new, the range starts at 50 − 25 = 25 and covers 25
                                        // items.
                                        fragment.liveAdapter
                                                .notifyItemRangeInserted(fragment.liveAdapter
                                                        .getItemCount()
                                                        - r.streams.size(), r.streams.size());
                                    } else {
                                        fragment.liveAdapter
                                                .notifyDataSetChanged();
                                    }
                                    // Counts every page loaded so far for this query, so the empty
                                    // toast fires only when the whole list is empty.
                                    if (fragment.liveAdapter.getItemCount() == 0) {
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
                            }
                        });
                    }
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
        // Runs after both the normal and the caught-exception path, releasing the response even
        // when parsing threw.
        response.close();
    }

    @Override
    public void onFailure(IOException e) {

        // The error UI is posted only while an activity exists, and its toast is again skipped if
        // that activity is finishing.
        if (fragment.getActivity() != null) {
            fragment.mainHandler.post(new Runnable() {

                @Override
                public void run() {
                    if (fragment.getActivity() != null && !fragment.getActivity().isFinishing()) {
                        ToastUtils.show(fragment.getActivity(), fragment
                                        .getActivity().getResources()
                                        .getString(R.string.loading_fail),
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
