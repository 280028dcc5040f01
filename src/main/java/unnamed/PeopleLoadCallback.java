/*
 * Feeds people search results into the fragment's people list. onResponse parses the body and
 * raises fragment.peopleTotal to the capped reported total. It then posts to the main thread to
 * append the channels to peopleAdapter and show only the people list. Unlike the games and live
 * handlers, it filters nothing by the excluded name. Parse errors and network failures both post a
 * failure toast and hide the loading panel and all lists.
 */
package unnamed;

import android.view.View;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.dralanex.R;
import okhttp3.Response;

final class PeopleLoadCallback implements ResponseCallback {

    /**
     * Fragment supplying the parser, handler, adapter and views, and receiving peopleTotal.
     */
    final StreamSearchFragment fragment;
    PeopleLoadCallback(StreamSearchFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResponse(Response response) {
        try {
            InputStream inputStream = response.body().byteStream();
            // Decoding happens inside the try, so an unreadable or missing body ends in the
            // catch's error UI instead of propagating.
            final PeopleResponse r = fragment.jsonParser.fromJson(new InputStreamReader(inputStream, "UTF-8"), PeopleResponse.class);
            if (r != null) {
                // Caps at maxTotal and then casts: a reported 150 stays 150 and 9000 becomes 4000;
                // the stored total never decreases until a new query resets it to -1.
                int peopleTotal = (int) Math.min(fragment.maxTotal, r.total);
                if (fragment.peopleTotal < peopleTotal) {
                    fragment.peopleTotal = peopleTotal;
                }
                // The adapter and views are touched only while the fragment is added and attached;
                // otherwise the parsed result is discarded.
                if (fragment.isAdded() && fragment.getActivity() != null) {
                    fragment.mainHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            // If channels is null nothing happens here, which also leaves the
                            // loading panel visible.
                            if (r.channels != null) {

                                fragment.peopleAdapter.channels
                                        .addAll(r.channels);

                                fragment.loadingPanel.setVisibility(View.GONE);
                                fragment.peopleRecycler.setVisibility(View.VISIBLE);
                                fragment.gamesRecycler.setVisibility(View.GONE);
                                fragment.liveRecycler.setVisibility(View.GONE);
                                if (r.channels.size() > 0) {
                                    // The insert range begins where the new batch starts, at the
                                    // count after the append minus the batch size; with 20 old and
                                    // 20 new rows that is 40 − 20 = 20.
                                    fragment.peopleAdapter.notifyItemRangeInserted(fragment.peopleAdapter
                                            .getItemCount()
                                            - r.channels.size(), r.channels.size());
                                } else {
                                    fragment.peopleAdapter.notifyDataSetChanged();
                                }
                                // Uses the total across all loaded pages, so the empty toast shows
                                // only when no channels have arrived for this query.
                                if (fragment.peopleAdapter.getItemCount() == 0) {
                                    if (fragment.getActivity() != null && !fragment.getActivity().isFinishing()) {
                                        ToastUtils.show(fragment.getActivity(), fragment
                                                .getActivity().getResources()
                                                .getString(R.string.nothing_here),
                                                Toast.LENGTH_SHORT, ToastUtils.INFO);
                                    }
                                }

                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            if (fragment.getActivity() != null) {
                fragment.mainHandler
                        .post(new Runnable() {

                            @Override
                            public void run() {

                                if (fragment.getActivity() != null && !fragment.getActivity().isFinishing()) {
                                    ToastUtils.show(fragment
                                            .getActivity(), fragment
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
        // Runs on success and after a caught exception alike, closing the response.
        response.close();
    }

    @Override
    public void onFailure(IOException e) {

        // Same error state as the catch above, reached when the request itself fails with an
        // IOException.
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
