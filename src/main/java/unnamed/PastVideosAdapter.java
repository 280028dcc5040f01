/*
 * Lists a channel's past videos as cards with a thumbnail, title, relative upload date and a line
 * of views and length. addVideos and clearVideos change only the backing list; neither notifies
 * the RecyclerView. Tapping a card runs two chained ChatApi requests. The first fetches a playback
 * token and signature for the video id. The second requests the playlist with them, and once it
 * answers, the listener gets the video, the channel name and the built stream URL on the main
 * thread. Failures along the way are caught and dropped, so the tap then has no visible effect.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.format.DateUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.dralanex.R;
import org.dralanex.view.activity.MainActivity;
import okhttp3.Response;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.load.DecodeFormat;

public final class PastVideosAdapter extends RecyclerView.Adapter {

    final List<VideoItem> videos;
    final Context context;
    /**
     * Main-looper handler used to get back onto the UI thread from the network callbacks.
     */
    Handler handler = new Handler(Looper.getMainLooper());

    private final NumberFormat numberFormat;

    /**
     * Construction time in milliseconds; every date label is worded relative to this moment, not
     * to the time of binding.
     */
    private final long creationTime;
    final String channelName;
    ChatListener listener;

    public PastVideosAdapter(Context context, String channelname, ChatListener listener) {

        this.listener = listener;

        this.videos = new ArrayList<>();
        this.creationTime = new Date().getTime();
        // Locale-aware grouping for view counts, e.g. 1234567 shown as 1,234,567 in an English
        // locale.
        this.numberFormat = NumberFormat.getNumberInstance(context.getResources().getConfiguration().locale);

        this.context = context;
        this.channelName = channelname;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.past_video_item, parent, false);
        return new PastVideosAdapter.PastVideoViewHolder(v);
    }

    @Override
    @SuppressLint({"RecyclerView", "SimpleDateFormat"})
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

        final PastVideosAdapter.PastVideoViewHolder viewHolder = (PastVideosAdapter.PastVideoViewHolder) holder;

        // Any exception while binding is swallowed, leaving the row with whatever the earlier
        // steps had already set.
        try {

            final VideoItem video = this.videos.get(position);

            // The thumbnail is decoded at a fixed 265x149 dp, cropped to fill that size, shown
            // without fade-in and in RGB_565 (two bytes per pixel); the corner transformation gets
            // a 5 dp radius and Position.TOP.
            final int width = DisplayUtils.dpToPx(context, 265);
            final int height = DisplayUtils.dpToPx(context, 149);
            final int cornerRadius = DisplayUtils.dpToPx(context, 5);

            // With no thumbnail nothing is loaded, so a recycled holder keeps its earlier image.
            if (video.thumbnail != null) {

                Glide.with(context).load(video.thumbnail.url)
                        .apply(new RequestOptions()
                                .override(width, height)
                                .centerCrop()
                                .dontAnimate()
                                .format(DecodeFormat.PREFER_RGB_565)
                                .transform(new CornerTransformation(cornerRadius, CornerTransformation.Position.TOP)))
                        .into(viewHolder.thumbnail);
            }

            try {

                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                // The trailing 'Z' marks the timestamp as UTC
                format.setTimeZone(TimeZone.getTimeZone("UTC"));

                // A createdAt that does not match the pattern throws ParseException, which is
                // caught below, and the date view keeps its earlier text.
                Date past = format.parse(video.createdAt);
                // A minResolution of 0 lets the wording go down to seconds; e.g. a video three
                // hours older than creationTime reads like "3 hours ago".
                viewHolder.dateView.setText(DateUtils.getRelativeTimeSpanString(past.getTime(), this.creationTime, 0));

            } catch (ParseException e) {}

            viewHolder.titleView.setText(video.title);

            String views = this.numberFormat.format(video.views);
            String viewsText = context.getString(R.string.views_format, views);
            long videoLength = video.length;

            // Splits the length in seconds into hours, leftover minutes and leftover seconds: 3725
            // s gives 1 h, 62 - 60 = 2 min and 3725 - 3720 = 5 s, shown as 01:02:05.
            String videoLengthText = String.format("%02d:%02d:%02d",

                    TimeUnit.SECONDS.toHours(videoLength),
                    TimeUnit.SECONDS.toMinutes(videoLength) - TimeUnit.HOURS.toMinutes(TimeUnit.SECONDS.toHours(videoLength)),
                    TimeUnit.SECONDS.toSeconds(videoLength) - TimeUnit.MINUTES.toSeconds(TimeUnit.SECONDS.toMinutes(videoLength)));

            String fullString = viewsText + " | " + videoLengthText;

            SpannableStringBuilder span = new SpannableStringBuilder(fullString);
            // indexOf takes the first match, so the bold span lands on the view count inside the
            // formatted string.
            int start = fullString.indexOf(views);
            int end = start + views.length();

            span.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // A second bold span covers the duration text after the separator.
            int lengthStart = fullString.indexOf(videoLengthText);
            int lengthEnd = lengthStart + videoLengthText.length();

            span.setSpan(new StyleSpan(Typeface.BOLD), lengthStart, lengthEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            viewHolder.infoView.setText(span);

        } catch (Exception e) {
        }
    }

    @Override
    public int getItemCount() {
        return this.videos.size();
    }

    public void addVideos(List<VideoItem> videos) {
        // Appends to the list without notifying the adapter's observers.
        this.videos.addAll(videos);
    }

    public void clearVideos() {
        this.videos.clear();
    }

    public class PastVideoViewHolder extends RecyclerView.ViewHolder {

        final ImageView thumbnail;
        final TextView titleView;
        final TextView infoView;
        final TextView dateView;
        final ConstraintLayout container;

        PastVideoViewHolder(View view) {

            super(view);

            this.thumbnail = view.findViewById(R.id.thumbnail);
            this.titleView = view.findViewById(R.id.title);
            this.infoView = view.findViewById(R.id.info);
            this.dateView = view.findViewById(R.id.date);
            this.container = view.findViewById(R.id.container);

            final int cornerRadius = DisplayUtils.dpToPx(context, 5);

            GradientDrawable tvDrawable = new GradientDrawable();
            tvDrawable.setShape(GradientDrawable.RECTANGLE);
            // Radii go in top-left, top-right, bottom-right, bottom-left pairs, so the title's top
            // corners stay square and its bottom corners are rounded by 5 dp.
            tvDrawable.setCornerRadii(new float[]{0, 0, 0, 0, cornerRadius, cornerRadius, cornerRadius, cornerRadius});
            tvDrawable.setColor(AppSettings.getInstance(context).getThemeColor());
            this.titleView.setBackground(tvDrawable);
            // The info and date lines lie on the page's background and take its text colour.
            if (AppSettings.getInstance(context).isDarkTheme()) {
                this.infoView.setTextColor(context.getResources().getColor(R.color.dark_theme_text_color));
                this.dateView.setTextColor(context.getResources().getColor(R.color.dark_theme_text_color));
            } else if (MainActivity.amoledTheme) {
                this.infoView.setTextColor(context.getResources().getColor(R.color.white));
                this.dateView.setTextColor(context.getResources().getColor(R.color.white));
            }


            this.container.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {

                        // The position is read at tap time; if it is NO_POSITION, get(-1) throws
                        // and the outer catch ends the tap silently.
                        final VideoItem video = videos.get(PastVideoViewHolder.this.getAdapterPosition());

                        // The video id is the last path segment of the video URL
                        ChatApi.requestVideoToken(video.url.replaceFirst(".*/([^/?]+).*", "$1"), new ChatApi.ResponseCallback() {
                            public void onResponse(Response result) {

                                String token = null;
                                String usherArgs = null;

                                try {

                                    // The token response must be JSON with "token" and "sig"; a
                                    // missing key throws, is caught below, and then no playlist
                                    // request is made.
                                    JSONObject infoObject = new JSONObject(result.body().string());
                                    token = infoObject.getString("token");
                                    usherArgs = infoObject.getString("sig");
                                    // The token is URL-encoded once here, and that encoded form is
                                    // used both in the stream URL and in the playlist request.
                                    token = URLEncoder.encode(token, "utf-8");

                                    final String videoId = video.url.replaceFirst(".*/([^/?]+).*", "$1");
                                    // The usher URL with the id, signature and encoded token goes
                                    // through AppSettings.getWebUrl, and its result is what the
                                    // listener later receives.
                                    final String streamUrl = AppSettings.getInstance(context).getWebUrl(String.format("https://usher.ttvnw.net/vod/%s?" +
                                            "nauthsig=%s&nauth=%s&allow_source=true&" +
                                            "player=twitchweb&allow_spectre=true&allow_audio_only=true", videoId, usherArgs, token));

                                    ChatApi.requestVideoPlaylist(videoId, token, usherArgs, new ChatApi.ResponseCallback() {
                                        public void onResponse(Response response) {
                                            try {

                                                // Only the playlist response's arrival matters here;
                                                // its body is closed without being read.
                                                response.close();

                                                // Posting runs the listener on the main thread,
                                                // whatever thread the callback came on.
                                                PastVideosAdapter.this.handler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (PastVideosAdapter.this.listener != null) {
                                                            PastVideosAdapter.this.listener.onUserMessage(video, channelName, streamUrl);
                                                        }
                                                    }
                                                });
                                            } catch (Exception e) {}

                                            response.close();
                                        }

                                        // A failed playlist request ends the tap without a
                                        // listener call.
                                        public void onFailure(IOException exception) {}

                                    }, context);

                                } catch (Exception e) {}

                                // Closes the token response once its body has been read or parsing
                                // has failed.
                                result.close();
                            }

                            public void onFailure(IOException exception) {}

                        }, context);

                    } catch (Exception e) {}
                }
            });
        }
    }
}
