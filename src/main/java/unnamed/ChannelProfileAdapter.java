/*
 * Shows live streams as cards in a RecyclerView. Each card has a 16:9 preview image, a title, a
 * line with the channel name and viewer count, and a game line. Callers fill the public items list
 * directly. onCreateViewHolder sizes and themes each card once, and onBindViewHolder loads the
 * preview through Glide and builds bold spans for the text. Tapping a card closes the given search
 * fragment, if any, and passes the lower-cased channel name to the chat listener.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.dralanex.R;
import org.dralanex.view.activity.MainActivity;
import android.graphics.drawable.Drawable;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.load.DataSource;

public final class ChannelProfileAdapter extends RecyclerView.Adapter {
    final Context context;
    /**
     * Public and filled by callers, never by the adapter itself, so whoever changes it must also
     * call the matching notify method.
     */
    public final List<StreamEntry> items;
    /**
     * Formats viewer counts with the grouping of the locale read at construction, so 12345 becomes
     * "12,345" under an English locale.
     */
    private final NumberFormat numberFormat;
    ChatListener chatListener;

    /**
     * The fragment may be null, because the tap handler checks it. The chat listener is not
     * checked, so it must be non-null before any card is tapped.
     */
    public ChannelProfileAdapter(final Context context, StreamSearchFragment streamSearchFragment, ChatListener chatListener) {
        this.fragment = streamSearchFragment;
        this.items = new ArrayList<>();
        this.numberFormat = NumberFormat.getNumberInstance(context.getResources().getConfiguration().locale);
        this.context = context;
        this.chatListener = chatListener;
    }

    /**
     * Closed with dismissAllowingStateLoss before the channel opens, so it does not stay over the
     * opened channel.
     */
    StreamSearchFragment fragment;

    @Override
    public final int getItemCount() {
        return this.items.size();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses the same card layout, and viewType is ignored.
        return new ChannelProfileViewHolder(LayoutInflater.from(this.context).inflate(R.layout.cardview_layout_channels_profiles, parent, false));
    }

    /**
     * Holds the card's views and does all the sizing, theming and click wiring once, so binding
     * only sets content.
     */
    public final class ChannelProfileViewHolder extends RecyclerView.ViewHolder {
        final CardView cardView;
        final RelativeLayout cardBackground;
        final ImageView thumbnail;
        final TextView titleView;
        final TextView infoView;
        final TextView gameView;
        final ProgressBar progressBar;


        ChannelProfileViewHolder(final View view) {
            super(view);
            this.thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
            this.titleView = (TextView) view.findViewById(R.id.title);
            this.infoView = (TextView) view.findViewById(R.id.info);
            this.gameView = (TextView) view.findViewById(R.id.infoGame);
            this.progressBar = (ProgressBar) view.findViewById(R.id.progress_bar_channels);
            this.cardView = (CardView) view.findViewById(R.id.cv);
            this.cardBackground = (RelativeLayout) view.findViewById(R.id.cvBackground);
            // The AMOLED theme gives the whole card a black fill and a 3px white border instead of
            // the theme color behind its content.
            if (MainActivity.amoledTheme) {
                GradientDrawable shape = new GradientDrawable();
                shape.setColor(Color.BLACK);
                shape.setStroke(3, Color.WHITE);

                int corner = 5;
                final float scale = ChannelProfileAdapter.this.context.getResources().getDisplayMetrics().density;
                // Converts the 5dp radius to whole pixels, rounding to the nearest. At density
                // 2.75, 5 × 2.75 + 0.5 = 14.25, which gives 14.
                int pixels = (int) (corner * scale + 0.5f);

                shape.setCornerRadius(pixels);

                this.cardView.setBackground(shape);
            } else {
                this.cardBackground.setBackgroundColor(AppSettings.getInstance(ChannelProfileAdapter.this.context).getThemeColor());
            }
            // This gap is subtracted from the screen width so the card does not touch the screen
            // edges.
            int padding = DisplayUtils.dpToPx(context, 10);
            WindowManager windowmanager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (windowmanager != null) {
                int height, width;
                Display display = windowmanager.getDefaultDisplay();
                // If the window manager or the display is missing, the thumbnail keeps the size
                // set in the layout.
                if (display != null) {
                    Point size = new Point();
                    display.getSize(size);
                    // Thumbnail keeps a 16:9 ratio; tablets show two columns
                    if (context.getResources().getBoolean(R.bool.is_phone)) {
                        width = size.x - padding;
                        height = (int) (width / 1.7777777777777777777777777777778);
                    } else {
                        // Example: a 1600px-wide tablet where 10dp is 30px gives 800 - 30 = 770
                        // wide and 770 / 1.777… ≈ 433 high.
                        width = (size.x / 2) - padding;
                        height = (int) (width / 1.7777777777777777777777777777778);
                    }
                    this.thumbnail.getLayoutParams().height = height;
                    this.thumbnail.getLayoutParams().width = width;
                }
            }
            this.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at tap time, so it follows inserts and removals made
                    // after binding. A holder with no position (-1) during a data change does nothing.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }
                    // A null entry is ignored. A non-null entry needs a channel with a non-null
                    // name, which is lower-cased before the channel opens.
                    StreamEntry stream = items.get(getAdapterPosition());
                    if (stream != null) {
                        if (fragment != null) {
                            fragment.dismissAllowingStateLoss();
                        }
                        chatListener.saveAndOpenChannel(stream.channel.name.toLowerCase());
                    }
                }
            });
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final ChannelProfileViewHolder viewHolder = (ChannelProfileViewHolder) holder;
        final StreamEntry stream = items.get(position);
        // The spinner is shown on each bind and hidden only when Glide reports a ready image, so a
        // failed load leaves it visible.
        viewHolder.progressBar.setVisibility(View.VISIBLE);

        // Without a medium preview URL, any earlier request on this recycled view is cleared so an
        // old preview does not show.
        if (stream.preview.medium != null && !stream.preview.medium.isEmpty()) {
            Calendar cal = Calendar.getInstance();
            int minuteOfTheHour = cal.get(Calendar.MINUTE);
            int cacheMinutes = 60;
            try {
                // Chooses the last part of the cache key. 60 / minute > 2 holds for minutes 1 to
                // 20, which gives 30. Minutes 21 to 59 give 60. At minute 0 the division throws
                // ArithmeticException, which is caught, so the value stays 60.
                if (cacheMinutes / minuteOfTheHour > 2) {
                    cacheMinutes = 30;
                }
            } catch (Exception e) {

            }
            String urlString = stream.preview.medium;

            // The cache signature changes with day, hour and part of the hour so previews get refreshed
            Glide.with(context).load(urlString).apply(RequestOptions.noAnimation()).apply(RequestOptions.noTransformation().signature(new ObjectKey("" + cal.get(Calendar.DAY_OF_WEEK) + cal.get(Calendar.HOUR_OF_DAY) + cacheMinutes))).listener(new RequestListener<Drawable>() {
                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    viewHolder.progressBar.setVisibility(View.GONE);
                    // Returning false lets Glide still put the drawable into the view itself.
                    return false;
                }

                @Override
                public boolean onLoadFailed(GlideException error, Object model, Target<Drawable> target, boolean isFirstResource) {
                    // Also returns false, so Glide handles the failure in its usual way while the
                    // progress bar stays visible.
                    return false;
                }
            }).into(viewHolder.thumbnail);
        } else {
            Glide.with(context).clear(viewHolder.thumbnail);
        }
        viewHolder.titleView.setText(stream.channel.title);

        final String viewerFormatted = this.numberFormat.format(stream.viewers);

        SpannableStringBuilder infoBuilder;

        // Shows the channel's display name when present and its login name otherwise. The span
        // code below makes the same choice.
        if (stream.channel.displayName != null )
        {
            infoBuilder = new SpannableStringBuilder(this.context.getString(R.string.viewers_format, stream.channel.displayName, viewerFormatted));
        } else {
            infoBuilder = new SpannableStringBuilder(this.context.getString(R.string.viewers_format, stream.channel.name, viewerFormatted));

        }
        final String gameformat = this.context.getString(R.string.game_format, stream.game);
        SpannableStringBuilder gameBuilder = new SpannableStringBuilder(gameformat);

        if (stream.channel.displayName != null) {
            // The line is formatted again to find where the viewer count starts. indexOf returns
            // the first match of the count text.
            int indexViewers = this.context.getString(R.string.viewers_format, stream.channel.displayName, viewerFormatted).indexOf(viewerFormatted);
            infoBuilder.setSpan(new StyleSpan(Typeface.BOLD), indexViewers, indexViewers + viewerFormatted.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // The same first-match search finds the name, so both the name and the count end up
            // bold.
            int indexDisplay = this.context.getString(R.string.viewers_format, stream.channel.displayName, viewerFormatted).indexOf(stream.channel.displayName);
            infoBuilder.setSpan(new StyleSpan(Typeface.BOLD), indexDisplay, indexDisplay + stream.channel.displayName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        } else {
            int indexViewers = this.context.getString(R.string.viewers_format, stream.channel.name, viewerFormatted).indexOf(viewerFormatted);
            infoBuilder.setSpan(new StyleSpan(Typeface.BOLD), indexViewers, indexViewers + viewerFormatted.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            int indexDisplay = this.context.getString(R.string.viewers_format, stream.channel.name, viewerFormatted).indexOf(stream.channel.name);
            infoBuilder.setSpan(new StyleSpan(Typeface.BOLD), indexDisplay, indexDisplay + stream.channel.name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // The bold runs from the start of the game name to the end of the line, so any text the
        // format puts after the name is bold too.
        int indexGame = gameformat.indexOf(stream.game);


        gameBuilder.setSpan(new StyleSpan(Typeface.BOLD), indexGame, gameBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Both lines are set only after all their spans are in place.
        viewHolder.infoView.setText(infoBuilder);
        viewHolder.gameView.setText(gameBuilder);
    }
}
