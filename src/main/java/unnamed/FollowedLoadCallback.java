/*
 * Loads the user's followed channels as offline entries and merges them into the fragment's
 * followed list. onResponse looks up the user id for the current user name, then requests 100
 * follows at fragment.followedOffset; the nested callback wraps each follow in an offline
 * StreamEntry and posts it to followedAdapter.addChannels. While more follows remain, it advances
 * followedOffset by 100 and starts a new FollowedLoadCallback, which looks up the user id again
 * before the next block. Every failure path hides the followed panel and refresh spinner on the
 * main thread while the fragment is attached.
 */
package unnamed;

import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import okhttp3.Response;

final class FollowedLoadCallback implements ChatApi.ResponseCallback {
    /**
     * followedOffset, followedAdapter, jsonParser, mainHandler and the followed views are all read
     * or written through this fragment.
     */
    final FindChannelsFragment fragment;

    FollowedLoadCallback(FindChannelsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResponse(Response response) {
        try {
            InputStream in = response.body().byteStream();
            UserIdResponse userIdResponse = fragment.jsonParser.fromJson(new InputStreamReader(in, "UTF-8"), UserIdResponse.class);
            // Only the first user in the response is used; an empty list throws, which ends in the
            // outer catch and hides the panel.
            String id = userIdResponse.users.get(0).id;
            in.close();

            // A null id ends the chain with the panel and spinner hidden.
            if (id != null) {
                ChatApi.ResponseCallback callback = new ChatApi.ResponseCallback() {
                    @Override
                    public void onResponse(Response response) {
                        try {
                            InputStream in = response.body().byteStream();
                            FollowersResponse followedResponse = fragment.jsonParser.fromJson(new InputStreamReader(in, "UTF-8"), FollowersResponse.class);
                            // Wrapped as a FollowedResponse so addChannels gets the same entry
                            // type as the live list.
                            FollowedResponse followed = new FollowedResponse();
                            followed.items = new ArrayList<>();
                            for (FollowedItem followedItem : followedResponse.follows) {
                                // Each followed channel is listed as offline; addChannels skips
                                // the ones already listed live.
                                StreamEntry streamEntry = new StreamEntry();
                                streamEntry.channel = followedItem.channel;
                                streamEntry.offline = true;
                                followed.items.add(streamEntry);
                            }

                            // The shown list changes on the main thread only.
                            fragment.mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    fragment.followedAdapter.addChannels(followed.items);
                                }
                            });

                            // Show the list once the total is below 101 or the offset has reached it
                            if (followedResponse.total < 101 || fragment.followedOffset >= followedResponse.total) {
                                try {
                                    if (fragment.getActivity() != null) {
                                        fragment.mainHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                fragment.followedAdapter.notifyDataSetChanged();
                                                fragment.followedRefresh.setRefreshing(false);
                                                fragment.followedLoadingPanel.setVisibility(View.GONE);
                                            }
                                        });
                                    }
                                } catch (Exception e) {
                                }
                            }

                            // Example with total 250: the blocks at offsets 0, 100 and 200 each
                            // advance the offset and restart the chain; the block at 300 finds 300
                            // >= 250 above, shows the list and stops here. The show check runs
                            // first, so it sees the offset of the block just received.
                            if (followedResponse.total > 100 && followedResponse.total > fragment.followedOffset) {
                                fragment.followedOffset = fragment.followedOffset + 100;
                                ChatApi.ResponseCallback callback = new FollowedLoadCallback(fragment);
                                ChatApi.requestUser(AppSettings.getInstance(fragment.getActivity()).getUserName(), callback, fragment.mainActivity);
                            }

                            in.close();
                        } catch (Exception ex) {
                            onFailure(new IOException(ex));
                        }
                        response.close();
                    }

                    @Override
                    public void onFailure(IOException e) {
                        if (fragment.getActivity() != null && fragment.isAdded()) {
                            fragment.mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    fragment.followedLoadingPanel.setVisibility(View.GONE);
                                    fragment.followedRefresh.setRefreshing(false);
                                }
                            });
                        }
                    }
                };

                // followedOffset is read when this request is sent; a refresh in the fragment sets
                // it back to 0.
                ChatApi.requestFollows(id, 100, fragment.followedOffset, callback, fragment.mainActivity);
            } else {
                if (fragment.getActivity() != null && fragment.isAdded()) {
                    fragment.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            fragment.followedLoadingPanel.setVisibility(View.GONE);
                            fragment.followedRefresh.setRefreshing(false);
                        }
                    });
                }
            }
        } catch (Exception e) {
            if (fragment.getActivity() != null && fragment.isAdded()) {
                fragment.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        fragment.followedLoadingPanel.setVisibility(View.GONE);
                        fragment.followedRefresh.setRefreshing(false);
                    }
                });
            }
        }
        // Reached after both the success and the failure paths; the nested request closes its own
        // response.
        response.close();
    }

    @Override
    public void onFailure(IOException e) {
        if (fragment.getActivity() != null && fragment.isAdded()) {
            fragment.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    fragment.followedLoadingPanel.setVisibility(View.GONE);
                    fragment.followedRefresh.setRefreshing(false);
                }
            });
        }
    }
}
