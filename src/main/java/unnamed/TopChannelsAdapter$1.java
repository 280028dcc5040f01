package unnamed;

import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONObject;
import okhttp3.Response;

/**
 * Callback for a user lookup. It takes the first user's "_id", fetches that channel, and prepends
 * its stream to the adapter if the response has one. Every failure is dropped silently.
 */
public final class TopChannelsAdapter$1 implements ChatApi.ResponseCallback {
    final TopChannelsAdapter adapter;

    public TopChannelsAdapter$1(TopChannelsAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onFailure(IOException e) {
    }

    @Override
    public void onResponse(Response response) {
        try {
            // An empty "users" array or a missing "_id" throws JSONException and ends in the
            // catch, so no second request is made.
            String userId = new JSONObject(response.body().string()).getJSONArray("users").getJSONObject(0).getString("_id");
            if (userId != null) {
                ChatApi.requestNormalized(userId, new ChatApi.ResponseCallback() {
                    @Override
                    public void onFailure(IOException e) {
                    }

                    @Override
                    public void onResponse(Response response) {
                        try {
                            final ChannelResponse response2 = adapter.gson.fromJson(new InputStreamReader(response.body().byteStream(), "UTF-8"), ChannelResponse.class);
                            // Parsing finishes here on the network thread. Only the parsed object
                            // is passed to the main thread, so closing the response afterwards
                            // does not affect it.
                            adapter.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (!(response2 == null || response2.stream == null)) {
                                        adapter.prependItem(response2.stream);
                                    }
                                }
                            });
                        } catch (Exception e) {
                        }
                        response.close();
                    }
                }, this.adapter.context);
            }
            response.close();
        } catch (Exception e2) {
        }
        response.close();
    }
}
