package unnamed;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.IOException;

import org.json.JSONObject;
import okhttp3.Response;
import com.bumptech.glide.Glide;

/**
 * Looks up a user id the same way, then fetches a single subscriber image and stores it in badge
 * slot 6.
 */
public final class ChatFragment$18 implements ChatApi.ResponseCallback {
    final ChatFragment fragment;
    final int val$badgeSize;
    final EmojiManager val$emojiManager;

    public ChatFragment$18(final ChatFragment fragment, final int val$badgeSize, final EmojiManager val$emojiManager) {
        this.fragment = fragment;
        this.val$badgeSize = val$badgeSize;
        this.val$emojiManager = val$emojiManager;
    }

    @Override
    public final void onResponse(final Response response) {
        try {
            final String string = new JSONObject(response.body().string()).getJSONArray("users").getJSONObject(0).getString("_id");
            if (string != null) {
                ChatApi.requestSubscriberBadge(string, new ChatApi.ResponseCallback() {
                    @Override
                    public final void onResponse(final Response httpResponse) {
                        try {
                            // A missing "subscriber" or "image" throws. The catch drops the error,
                            // and the response is still closed below. The image wait happens on
                            // the callback's own thread, not on an AsyncTask.
                            final Bitmap bitmap = (Bitmap)Glide.with(fragment.activity).asBitmap().load(new JSONObject(httpResponse.body().string()).getJSONObject("subscriber").getString("image")).submit().get();
                            if (bitmap != null) {
                                final Drawable drawable = new BitmapDrawable(fragment.activity.getResources(), bitmap);
                                drawable.setBounds(0, 0, val$badgeSize, val$badgeSize);
                                val$emojiManager.setBadge6(drawable);
                            }
                        }
                        catch (Exception ex) {}
                        httpResponse.close();
                    }
                    
                    @Override
                    public final void onFailure(final IOException ex) {
                    }
                }, fragment.activity);
            }
        }
        catch (Exception ex) {}
        // Closed whether or not the nested request was started.
        response.close();
    }
    
    @Override
    public final void onFailure(final IOException ex) {
    }
}
