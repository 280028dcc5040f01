/*
 * Shows a feed of stream cards, each with a 16:9 preview, a title, a channel-and-viewers line and
 * a game line. Items arrive through the public list, clearItems and prependItem. The two nested
 * callbacks feed prependItem by chaining a user lookup and a channel stream request, then post
 * back to the main thread through the adapter's handler before touching the list. prependItem
 * needs the RecyclerView given to the constructor to have a layout manager. Tapping a card passes
 * the channel name to the chat listener.
 */
package unnamed;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import okhttp3.Response;

import org.dralanex.R;
import org.dralanex.view.activity.MainActivity;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.bumptech.glide.load.DecodeFormat;

public final class TopChannelsAdapter extends RecyclerView.Adapter {
    public final Context context;
    final Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
    /**
     * Bound to the main looper, so network callbacks can change items and notify the view on the
     * UI thread.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    public final List<StreamEntry> items = new ArrayList();
    ChatListener chatListener;
    private RecyclerView recyclerView;
    private final NumberFormat numberFormat;

    public TopChannelsAdapter(final Context context, ChatListener chatListener, RecyclerView recyclerView) {
        this.numberFormat = NumberFormat.getNumberInstance(context.getResources().getConfiguration().locale);
        this.context = context;
        this.chatListener = chatListener;
        this.recyclerView = recyclerView;
    }

    /**
     * Empties the list and redraws every row at once.
     */
    public final void clearItems() {
        this.items.clear();
        notifyDataSetChanged();
    }

    @Override
    public final int getItemCount() {
        return this.items.size();
    }

    /**
     * Inserts at the top, animates only that row and scrolls so the new card is visible. It must
     * run on the main thread.
     */
    public final void prependItem(StreamEntry streamComplete) {
        this.items.add(0, streamComplete);
        notifyItemInserted(0);
        RecyclerView.LayoutManager layoutManager = this.recyclerView.getLayoutManager();
        layoutManager.scrollToPosition(0);
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with the parent's context, while other resources come from the adapter's
        // context.
        return new TopChannelViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.top_channels_card, parent, false));
    }

    public final class TopChannelViewHolder extends RecyclerView.ViewHolder {
        final ConstraintLayout constraintLayout;
        final TextView titleView;
        final ImageView previewImage;
        final TextView infoView;
        final TextView sponsoredView;


        TopChannelViewHolder(final View view) {
            super(view);
            this.constraintLayout = (ConstraintLayout) view.findViewById(R.id.constraint_layout);
            this.titleView = (TextView) view.findViewById(R.id.stream_title);
            this.previewImage = (ImageView) view.findViewById(R.id.main_stream_preview);
            this.infoView = (TextView) view.findViewById(R.id.stream_info);
            this.sponsoredView = (TextView) view.findViewById(R.id.sponsored);

            {
                GradientDrawable shape = new GradientDrawable();
                shape.setShape(GradientDrawable.RECTANGLE);
                final float scale = context.getResources().getDisplayMetrics().density;
                // Radii come in pairs for top-left, top-right, bottom-right and bottom-left, so
                // only the title's top corners are rounded by 5dp.
                shape.setCornerRadii(new float[]{5 * scale, 5 * scale, 5 * scale, 5 * scale, 0, 0, 0, 0});
                shape.setColor(AppSettings.getInstance(context).getThemeColor());
                // Under the AMOLED theme the title strip is white with dark text instead of the
                // theme color.
                if (MainActivity.amoledTheme) {
                    shape.setColor(context.getResources().getColor(R.color.white));
                    this.titleView.setTextColor(context.getResources().getColor(R.color.tchat_black_amoled));
                }
                this.titleView.setBackground(shape);
            }

            {
                GradientDrawable infoShape = new GradientDrawable();
                infoShape.setShape(GradientDrawable.RECTANGLE);
                final float scale = 5 * context.getResources().getDisplayMetrics().density;
                // Only the bottom corners are rounded here, so the title above and the info below
                // form one card with rounded ends.
                infoShape.setCornerRadii(new float[]{0, 0, 0, 0, scale, scale, scale, scale});
                infoShape.setColor(context.getResources().getColor(R.color.tchat_black_amoled));
                this.infoView.setBackground(infoShape);
            }
            int padding = DisplayUtils.dpToPx(context, 10);
            WindowManager windowmanager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (windowmanager != null) {
                int height, width;
                Display display = windowmanager.getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                // Preview keeps a 16:9 ratio; tablets show two columns
                if (context.getResources().getBoolean(R.bool.is_phone)) {
                    width = size.x - padding;
                    height = (int) (width / 1.7777777777777777777777777777778);
                } else {
                    width = (size.x / 2) - padding;
                    height = (int) (width / 1.7777777777777777777777777777778);
                }
                this.previewImage.getLayoutParams().height = height;
                this.previewImage.getLayoutParams().width = width;
            }

            this.constraintLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        StreamEntry stream = items.get(getAdapterPosition());
                        if (stream != null) {
                            // Unlike the search result cards, the channel name is passed as it is,
                            // without lower-casing.
                            chatListener.saveAndOpenChannel(stream.channel.name);
                        }
                    } catch (ArrayIndexOutOfBoundsException e) {

                    }

                }
            });
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final TopChannelViewHolder viewHolder = (TopChannelViewHolder) holder;
        StreamEntry ti = items.get(position);

        String url = "";
        // On Wi-Fi the large preview is used, and on every other network type the medium one.
        if (NetworkUtils.getNetworkType(context, false).equalsIgnoreCase("WIFI")) {
            url = ti.preview.large;
        } else {
            NetworkUtils.getNetworkType(context, false).equalsIgnoreCase("4G");
            url = ti.preview.medium;
        }
        Calendar cal = Calendar.getInstance();
        int minuteOfTheHour = cal.get(Calendar.MINUTE);
        int minuteBucket = 60;
        try {
            // Same rule as the channel search cards: minutes 1 to 20 give 30, other minutes give
            // 60, and minute 0 keeps 60 through the caught division error.
            if (minuteBucket / minuteOfTheHour > 2) {
                minuteBucket = 30;
            }
        } catch (Exception e) {
        }

        // A missing or empty URL skips loading, leaving whatever image the recycled view showed
        // last.
        if (url != null && !url.isEmpty()) {
            // The cache signature changes with day, hour and part of the hour so previews get refreshed
            RequestOptions options = new RequestOptions().dontAnimate().format(DecodeFormat.PREFER_RGB_565).signature(new ObjectKey("" + cal.get(Calendar.DAY_OF_WEEK) + cal.get(Calendar.HOUR_OF_DAY) + minuteBucket));
            // RGB_565 decoding uses two bytes per pixel instead of four, which halves preview
            // memory but drops transparency.
            Glide.with(context).load(url).apply(options).into(viewHolder.previewImage);
        }

        // A fixed channel name turns on the sponsored label. The else branch is needed because
        // recycled holders keep their last visibility.
        if (ti.channel.name.contains("examplestreamer")) {
            viewHolder.sponsoredView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.sponsoredView.setVisibility(View.GONE);
        }
        viewHolder.titleView.setText(ti.channel.title);

        String viewerFormatted = this.numberFormat.format(ti.viewers);

        // Uses the display name when present and the login name otherwise, matching the bold span
        // below.
        final String viewersText = this.context.getString(R.string.viewers_format, ti.channel.displayName != null ? ti.channel.displayName : ti.channel.name, viewerFormatted);
        final String gameText = this.context.getString(R.string.game_format, ti.game);
        SpannableStringBuilder viewerBuilder = new SpannableStringBuilder(viewersText);
        // The leading newline puts the game on its own line once both builders are joined.
        SpannableStringBuilder gameBuilder = new SpannableStringBuilder("\n" + gameText);


        int indexViewers = viewersText.indexOf(viewerFormatted);
        viewerBuilder.setSpan(new StyleSpan(Typeface.BOLD), indexViewers, indexViewers + viewerFormatted.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        int indexDisplay;
        if (ti.channel.displayName != null) {
            indexDisplay = viewersText.indexOf(ti.channel.displayName);
            viewerBuilder.setSpan(new StyleSpan(Typeface.BOLD), indexDisplay, indexDisplay + ti.channel.displayName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        } else {
            indexDisplay = viewersText.indexOf(ti.channel.name);
            viewerBuilder.setSpan(new StyleSpan(Typeface.BOLD), indexDisplay, indexDisplay + ti.channel.name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // The game is found in gameBuilder itself, after its leading newline; a stream with no game
        // reads "null" there, and an empty game name leaves nothing to bold.
        String game = String.valueOf(ti.game);
        int indexGame = gameBuilder.toString().indexOf(game);


        if (!game.isEmpty()) {
            gameBuilder.setSpan(new StyleSpan(Typeface.BOLD), indexGame, indexGame + game.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // concat keeps the spans of both parts in the joined text.
        SpannableString infoText = new SpannableString(TextUtils.concat(viewerBuilder, gameBuilder));
        viewHolder.infoView.setText(infoText);

    }

    /**
     * Starts from a user lookup response. It reads the first user's _id, requests that channel's
     * stream, and prepends the stream on the main thread if it is non-null. An empty users array
     * or any parse error is caught and adds nothing, and network failures are ignored.
     */
    public static final class FirstFixedChannelCallback implements ChatApi.ResponseCallback {
        final TopChannelsAdapter adapter;

        public FirstFixedChannelCallback(TopChannelsAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public void onFailure(IOException e) {
        }

        @Override
        public void onResponse(Response response) {
            try {
                // Example: a body of {"users":[{"_id":"42"}]} yields "42".
                String userId = new JSONObject(response.body().string()).getJSONArray("users").getJSONObject(0).getString("_id");
                if (userId != null) {
                    ChatApi.requestNormalized(userId, new ChatApi.ResponseCallback() {
                        @Override
                        public void onFailure(IOException e) {
                        }

                        @Override
                        public void onResponse(Response response) {
                            try {
                                // Parsing runs on the callback's thread, and only the list change
                                // is posted to the handler.
                                final ChannelResponse response2 = adapter.gson.fromJson(new InputStreamReader(response.body().byteStream(), "UTF-8"), ChannelResponse.class);
                                adapter.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A response without a stream adds no card.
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

    /**
     * Same flow as FirstFixedChannelCallback. It looks up the first user, fetches that channel's stream and
     * prepends it on the main thread. Failures add nothing.
     */
    public static final class SecondFixedChannelCallback implements ChatApi.ResponseCallback {
        final TopChannelsAdapter adapter;

        public SecondFixedChannelCallback(TopChannelsAdapter adapter){
            this.adapter = adapter;
        }

        @Override
        public void onFailure(IOException e) {
        }

        @Override
        public void onResponse(Response response) {
            try {
                // Same parse as the first callback, split into steps. getJSONObject(0) throws on
                // an empty array, and the catch ends the chain.
                JSONObject object = new JSONObject(response.body().string());
                JSONArray usersArray = object.getJSONArray("users");
                JSONObject userObject = usersArray.getJSONObject(0);
                String userId = userObject.getString("_id");
                if(userId != null) {
                    ChatApi.requestNormalized(userId, new ChatApi.ResponseCallback() {
                        @Override
                        public void onFailure(IOException e) {
                        }

                        @Override
                        public void onResponse(Response response) {
                            try {
                                InputStream streamDetails = response.body().byteStream();
                                // The body is read as UTF-8 into the parser that sees only @Expose
                                // fields.
                                final ChannelResponse streamDetailsObject = adapter.gson.fromJson(new InputStreamReader(streamDetails, "UTF-8"), ChannelResponse.class);
                                adapter.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Only a non-null stream reaches prependItem, which runs
                                        // here on the main thread.
                                        if (!(streamDetailsObject == null || streamDetailsObject.stream == null)) {
                                            adapter.prependItem(streamDetailsObject.stream);

                                        }
                                    }
                                });
                            } catch (Exception e) {

                            }
                            response.close();
                        }
                    }, adapter.context);
                }
                response.close();
            } catch (Exception e){

            }
            response.close();
        }
    }
}
