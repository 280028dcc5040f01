/*
 * Shows channel cards in a RecyclerView, one StreamEntry per card. addChannels appends new entries
 * whose names are not listed yet. Each view holder sizes its preview to 16:9 and styles its title
 * and info backgrounds once. onBindViewHolder then fills in the preview image and text: follower
 * count for offline channels, and bold name, viewer count and game for live ones. Tapping a card
 * looks the entry up by adapter position and passes its lower-cased name to the ChatListener.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.dralanex.R;
import org.dralanex.view.activity.MainActivity;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.bumptech.glide.load.DecodeFormat;

public final class FollowedChannelsAdapter extends RecyclerView.Adapter {

    /**
     * Public and appended to by addChannels; each position here is the position of the card bound
     * to it.
     */
    public final List<StreamEntry> channels = new ArrayList<>();
    /**
     * Formats viewer counts with the grouping rules of the device's configured locale.
     */
    private final NumberFormat numberFormat;
    final Context context;
    /**
     * Receives the lower-cased channel name when a card is tapped.
     */
    ChatListener listener;

    public FollowedChannelsAdapter(Context context, ChatListener listener) {
            this.numberFormat = NumberFormat
                    .getNumberInstance(context.getResources().getConfiguration().locale);
            this.context = context;
            this.listener = listener;
    }

    public final void clearChannels() {
        channels.clear();
        notifyDataSetChanged();
    }

    @Override
    public final int getItemCount() {
        return channels.size();
    }

    /**
     * Any failure, such as the -1 that getAdapterPosition returns for a detached holder, yields
     * null instead of throwing, and callers check for null.
     */
    final StreamEntry getChannel(int position) {
        try {
            return channels.get(position);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Duplicates are found only against entries already in channels, by exact name. Repeats within
     * newChannels itself are kept: with existing ["a"] and new ["b", "a", "b"], both "b" entries
     * are appended.
     */
    public final void addChannels(List<StreamEntry> newChannels) {
        Set<String> nameSet = new HashSet<>();
        for (StreamEntry stream : channels) {
            nameSet.add(stream.channel.name);
        }
        List<StreamEntry> deDuped = new ArrayList<>();
        for (StreamEntry stream : newChannels) {
            if (!(nameSet.contains(stream.channel.name))) {
                deDuped.add(stream);
            }
        }

        // Only the new batch is sorted. It uses case-sensitive String order, so "Zed" sorts before
        // "abc", and earlier entries keep their place ahead of it.
        Collections.sort(deDuped, new Comparator<StreamEntry>() {
            @Override
            public final int compare(StreamEntry o1, StreamEntry o2) {
                return ((o1.channel.name.compareTo(o2.channel.name)));
            }
        });

        // No change notification is sent here, so callers must notify the adapter after adding.
        channels.addAll(deDuped);
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater
                .from(viewGroup.getContext())
                .inflate(R.layout.followed_channels_card,
                        viewGroup, false);

        return new FollowedChannelViewHolder(itemView);
    }

    public final class FollowedChannelViewHolder extends RecyclerView.ViewHolder {

        final ConstraintLayout constraintLayout;
        final TextView streamTitle;
        final ImageView previewImage;
        final ImageView liveImage;
        final TextView streamInfo;

        /**
         * Views and their styling are set up once per holder, not per bind, so theme and size
         * changes apply only to newly created holders.
         */
        FollowedChannelViewHolder(View itemView) {
            super(itemView);

            this.constraintLayout = itemView
                    .findViewById(R.id.constraint_layout);

            this.streamTitle = itemView.findViewById(R.id.stream_title);
            this.previewImage = itemView.findViewById(R.id.main_stream_preview);
            this.liveImage = itemView.findViewById(R.id.live_image);
            this.streamInfo = itemView.findViewById(R.id.stream_info);

            GradientDrawable shape1 = new GradientDrawable();
            shape1.setShape(GradientDrawable.RECTANGLE);

            // Five density-independent pixels, for example 15px on a density-3 screen.
            float radius = context.getResources().
                    getDisplayMetrics().density * 5;

            // GradientDrawable reads the radii as x/y pairs clockwise from top-left, so this
            // rounds only the title's top corners; shape3 below rounds only the info's bottom
            // corners, making the two look like one card.
            shape1.setCornerRadii(new float[]{radius, radius, radius,
                    radius, 0, 0, 0, 0});

            shape1.setColor(AppSettings.getInstance(FollowedChannelsAdapter.this.context).getThemeColor());
            // The AMOLED theme overrides the theme color with a white bar and dark title text.
            if (MainActivity.amoledTheme) {
                shape1.setColor(FollowedChannelsAdapter.this.context.getResources().getColor(R.color.white));
                streamTitle.setTextColor(FollowedChannelsAdapter.this.context.getResources().getColor(R.color.tchat_black_amoled));
            }
            streamTitle.setBackground(shape1);


            GradientDrawable shape3 = new GradientDrawable();
            shape3.setShape(GradientDrawable.RECTANGLE);

            shape3.setCornerRadii(new float[]{0, 0, 0, 0, radius, radius, radius, radius});

            shape3.setColor(context.getResources().getColor(R.color.tchat_black_amoled));
            this.streamInfo.setBackground(shape3);

            // Subtracted from the preview width so the card does not reach the screen edges.
            int margins = DisplayUtils.dpToPx(context, 10);

            WindowManager wm = (WindowManager)
                    context.getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {

                Display display = wm.getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);

                int previewUrlHeight = 0;
                int previewUrlWidth = 0;

                // Preview keeps a 16:9 ratio; tablets show two cards per row
                if (context.getResources().getBoolean(R.bool.is_phone)) {
                    // For example, a 1080px-wide phone whose dpToPx(10) gives 30 gets width 1050
                    // and height 1050 / 1.777… = 590 after truncation; a non-phone screen uses
                    // half the width minus the margin.
                    previewUrlWidth = size.x - margins;
                    double base = previewUrlWidth;
                    double aspect = (double) 16 / 9;
                    double result = base / aspect;
                    previewUrlHeight = (int) result;
                } else {
                    previewUrlWidth = (size.x / 2) - margins;
                    double base = previewUrlWidth;
                    double aspect = (double) 16 / 9;
                    double result = base / aspect;
                    previewUrlHeight = (int) result;
                }

                // Changes the existing layout params in place; if the WindowManager is missing,
                // the layout's own size stays.
                previewImage.getLayoutParams().height = previewUrlHeight;
                previewImage.getLayoutParams().width = previewUrlWidth;
            }

            constraintLayout
                    .setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public final void onClick(View v) {
                                    // The position is read at click time, so the card opens the
                                    // entry that is bound at that moment.
                                    StreamEntry stream =
                                            getChannel(getAdapterPosition());

                                    if (stream != null) {
                                        // The name is lower-cased before it is handed to the
                                        // listener.
                                        String channelName = stream.channel.name.toLowerCase();
                                        listener.saveAndOpenChannel(channelName);
                                    }
                                }
                            });
        }
    }

    @SuppressLint({"RecyclerView", "SetTextI18n"})
    @Override
    public final void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int i) {

        FollowedChannelViewHolder channelViewHolder = (FollowedChannelViewHolder) viewHolder;
        // Any null entries in channels are skipped below, and the card keeps whatever it showed
        // before.
        StreamEntry channel = channels.get(i);

        if (channel != null) {
            String previewUrl;
            // Live channels use the large preview on WIFI and the medium one otherwise, both
            // branches included. Offline channels use their logo.
            try {
                if (!channel.offline) {
                    if (NetworkUtils.getNetworkType(context, false).equalsIgnoreCase("WIFI")) {
                        previewUrl = channel.preview.large;
                    } else if (NetworkUtils.getNetworkType(context, false).equalsIgnoreCase("4G")) {
                        previewUrl = channel.preview.medium;
                    } else {
                        previewUrl = channel.preview.medium;
                    }
                } else {
                    previewUrl = channel.channel.logo;
                }
            } catch (Exception e) {
                previewUrl = channel.channel.logo;
            }

            // Cache signature changes every half hour so previews refresh
            int minute = Calendar.getInstance().get(Calendar.MINUTE);
            // Traced: minute 0 divides by zero and lands in the catch as 60; minute 15 gives 4, so
            // 30; minute 20 gives 3, so 30; minute 21 gives 2, so 60. The value therefore switches
            // at minutes 1 and 21 of each hour.
            int minutes;
            try {
                int div = 60 / minute;
                if (div > 2) {
                    minutes = 30;
                } else {
                    minutes = 60;
                }
            } catch (Exception e) {
                minutes = 60;
            }
            if (previewUrl != null && !previewUrl.isEmpty()) {
                // The signature joins day of week, hour and the 30/60 value as text: Tuesday (3)
                // at 14:10 gives "31430". A new key makes Glide skip its cached copy and fetch
                // again.
                Glide
                        .with(context)
                        .load(previewUrl)
                        .apply(new RequestOptions()
                                .dontAnimate().format(DecodeFormat.PREFER_RGB_565)
                                .signature(new ObjectKey("" + Calendar.getInstance().get(Calendar.DAY_OF_WEEK)
                                        + Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + minutes)))
                        .into(channelViewHolder.previewImage);
            }
            // Offline cards show the display name, the follower count and no live badge.
            if (channel.offline) {
                channelViewHolder.streamTitle.setText(channel.channel.displayName);
                // The follower count is concatenated as-is, without the locale number format used
                // for viewers.
                channelViewHolder.streamInfo.setText(channels.get(i).channel.followers + " "
                        + context.getResources().getString(R.string.followers));
                channelViewHolder.liveImage.setVisibility(View.GONE);
            } else {
                channelViewHolder.streamTitle.setText(channel.channel.status);

                // Viewer counts are locale-formatted, so 1234 may read "1,234" or "1.234".
                String viewerCount = numberFormat.format(channel.viewers);
                String gameText = context.getString(R.string.game_format, channel.game);

                SpannableStringBuilder gameString = new SpannableStringBuilder("\n" + gameText);
                SpannableStringBuilder viewerString;

                // displayName is preferred, and name is the fallback when it is null. The same
                // choice is made again below for bolding.
                if (channel.channel.displayName != null) {
                    viewerString = new SpannableStringBuilder(context.getString(
                            R.string.viewers_format, channel.channel.displayName, viewerCount));
                } else {
                    viewerString = new SpannableStringBuilder(context.getString(
                            R.string.viewers_format, channel.channel.name, viewerCount));
                }

                int viewerCountIndex;
                int nameIndex;

                // The format string is rebuilt to find where the count and the name start, and
                // those ranges are bolded inside viewerString, whose text is identical.
                if (channel.channel.displayName != null) {
                    viewerCountIndex = context.getString(
                            R.string.viewers_format, channel.channel.displayName, viewerCount).indexOf(viewerCount);
                    nameIndex = context.getString(
                            R.string.viewers_format, channel.channel.displayName, viewerCount).indexOf(channel.channel.displayName);

                    viewerString.setSpan(
                            new StyleSpan(Typeface.BOLD), viewerCountIndex,
                            viewerCountIndex + viewerCount.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    viewerString.setSpan(
                            new StyleSpan(Typeface.BOLD), nameIndex,
                            nameIndex + channel.channel.displayName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    viewerCountIndex = context.getString(
                            R.string.viewers_format, channel.channel.name, viewerCount).indexOf(viewerCount);
                    nameIndex = context.getString(
                            R.string.viewers_format, channel.channel.name, viewerCount).indexOf(channel.channel.name);

                    viewerString.setSpan(
                            new StyleSpan(Typeface.BOLD), viewerCountIndex,
                            viewerCountIndex + viewerCount.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    viewerString.setSpan(
                            new StyleSpan(Typeface.BOLD), nameIndex,
                            nameIndex + channel.channel.name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                // The game is found in gameString itself, after its leading newline; a stream with
                // no game reads "null" there, and an empty game name leaves nothing to bold.
                String game = String.valueOf(channel.game);
                int index = gameString.toString().indexOf(game);

                if (!game.isEmpty()) {
                    gameString.setSpan(new StyleSpan(Typeface.BOLD),
                            index, index + game.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                // The viewer line comes first, then the game line with its leading newline, and
                // both keep their bold spans.
                SpannableString spannableString = new SpannableString(TextUtils.concat(
                        viewerString, gameString));

                channelViewHolder.streamInfo.setText(spannableString);

                // Set explicitly on every bind because a recycled holder may have hidden the badge
                // for an offline channel.
                channelViewHolder.liveImage.setVisibility(View.VISIBLE);
            }
        }
    }
}
