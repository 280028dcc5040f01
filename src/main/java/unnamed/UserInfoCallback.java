/*
 * Handles a normal-mode user lookup: reads the first entry of the reply's users array and stores
 * its fields on the channel. It then posts BindNameRunnable and one of three icon loaders, chosen
 * by the logo field, to the main thread; a failed request posts ShowErrorRunnable.
 */
package unnamed;

import java.io.IOException;

import org.json.JSONObject;

import unnamed.ChannelListAdapter.ChannelViewHolder;
import okhttp3.Response;

final class UserInfoCallback implements ChatApi.ResponseCallback {
    final EmojiEntry channel;
    final ChannelListAdapter adapter;
    final ChannelViewHolder holder;

    UserInfoCallback(ChannelListAdapter adapter, EmojiEntry channel, ChannelViewHolder holder) {
        this.adapter = adapter;
        this.channel = channel;
        this.holder = holder;
    }

    @Override
    public final void onResponse(Response response) {
        try {
            String result = response.body().string();
            JSONObject object = new JSONObject(result);
            JSONObject user = object.getJSONArray("users").getJSONObject(0);

            // Each field is optional: a missing one leaves the channel's value as it was.
            try {
                channel.description = user.getString("display_name");
            } catch (Exception ignore) {}

            try {
                channel.code = user.getString("name");
            } catch (Exception ignore) {}

            String logo;

            // A missing logo throws and leads to LoadDefaultIconRunnable; a JSON null reads as the
            // text "null" and leads to LoadPlaceholderRunnable.
            try {
                logo = user.getString("logo");
            } catch (Exception e) {
                logo = null;
            }

            adapter.handler.post(new BindNameRunnable(this));

            final int px = DisplayUtils.dpToPx(adapter.activity, 32);
            if (logo != null) {
                if (logo.equalsIgnoreCase("null")) {
                    adapter.handler.post(new LoadPlaceholderRunnable(this, px));
                } else {
                    adapter.handler.post(new LoadLogoRunnable(this, logo, px));
                }
            } else {
                adapter.handler.post(new LoadDefaultIconRunnable(this, px));
            }
        } catch (Exception ignore) {}

        // Reached whether or not parsing threw, so the response is closed either way; bad JSON or
        // an empty users array skips every UI update and leaves the row showing the bare name.
        response.close();
    }

    @Override
    public final void onFailure(IOException e) {
        adapter.handler.post(new ShowErrorRunnable(this));
    }
}
