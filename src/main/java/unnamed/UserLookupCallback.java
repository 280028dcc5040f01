/*
 * Handles an edit-mode user lookup. On a readable reply it stores the user's name as the channel's
 * code and posts ShowNameRunnable with the display name; on an unreadable reply it posts
 * ShowFallbackRunnable, and when the request fails it posts ShowFailureRunnable.
 */
package unnamed;

import java.io.IOException;

import org.json.JSONObject;

import unnamed.ChannelListAdapter.ChannelViewHolder;
import okhttp3.Response;

final class UserLookupCallback implements ChatApi.ResponseCallback {
    final EmojiEntry channel;
    final ChannelListAdapter adapter;
    final ChannelViewHolder holder;

    UserLookupCallback(ChannelListAdapter adapter, EmojiEntry channel, ChannelViewHolder holder) {
        this.adapter = adapter;
        this.channel = channel;
        this.holder = holder;
    }

    @Override
    public final void onResponse(Response response) {
        try {
            String body = response.body().string();
            JSONObject json = new JSONObject(body);
            JSONObject user = json.getJSONArray("users").getJSONObject(0);

            // Both fields are required. display_name is read first, so if it is missing the code
            // stays unchanged and only the fallback runs.
            String displayName = user.getString("display_name");
            channel.code = user.getString("name");

            adapter.handler.post(new ShowNameRunnable(this, displayName));
        } catch (Exception e) {
            adapter.handler.post(new ShowFallbackRunnable(this));
        }

        response.close();
    }

    @Override
    public final void onFailure(IOException e) {
        adapter.handler.post(new ShowFailureRunnable(this));
    }
}
