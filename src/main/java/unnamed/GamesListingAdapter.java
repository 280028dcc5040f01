/*
 * Lists live streams as 16:9 thumbnail cards in a RecyclerView, backed by the public items list.
 * Binding loads the preview through Glide with a cache key that changes at least hourly, showing a
 * progress bar until the load ends. It then sets the stream status as the title and a localized
 * line with the channel name and viewer count in bold. A tap dismisses the hosting games dialog,
 * if there is one, and asks the listener to open that channel's stream.
 */
package unnamed;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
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

public final class GamesListingAdapter extends RecyclerView.Adapter {
    final Context context;
    public final List<StreamEntry> items;
    ChatListener listener;
    private final NumberFormat numberFormat;
    GamesFragment dialog;

    public GamesListingAdapter(final Context context, final ChatListener listener, GamesFragment dialog) {
        this.dialog = dialog;
        this.items = new ArrayList<>();
        // Viewer counts are grouped with the device locale's separators, so 12345 becomes "12,345"
        // in English.
        this.numberFormat = NumberFormat.getNumberInstance(context.getResources().getConfiguration().locale);
        this.context = context;
        this.listener = listener;
    }

    @Override
    public final void onBindViewHolder(final RecyclerView.ViewHolder baseHolder, final int position) {

        final GameListingViewHolder holder = (GameListingViewHolder) baseHolder;
        // position indexes items directly, so any change to items must be followed by a notify
        // call.
        final StreamEntry item = items.get(position);
        // duration feeds only the cache signature, and keeps 60 when there is no preview to load.
        int duration = 60;

        // Loading thumbnail

        if (item.preview.medium != null && !item.preview.medium.isEmpty()) {

            // The progress bar is shown here and hidden by the callbacks below once the load ends.
            holder.progressBar.setVisibility(View.VISIBLE);

            // The signature key joins day of week, hour and duration as text. Tuesday (3) at 14:10
            // gives "3" + "14" + "30" = "31430", and at 14:25 the key becomes "31460".
            Calendar cal = Calendar.getInstance();
            int minutes = cal.get(Calendar.MINUTE);
            try {
                // Minutes 1 to 20 give 60 / minutes of at least 3, so duration is 30. Minutes 21
                // to 59 give 2 or 1, so it is 60. At minute 0 the division throws
                // ArithmeticException, and the catch sets 60. Example: minute 15 gives 4, so 30;
                // minute 40 gives 1, so 60.
                if (60 / minutes > 2) {
                    duration = 30;
                }else{
                    duration = 60;
                }

            } catch (Exception e) {
                duration = 60;
            }

            // The signature changes with the day and hour so cached thumbnails get refreshed
            Glide.with(context)
                    .load(item.preview.medium)
                    .apply(RequestOptions.noAnimation())
                    .apply(RequestOptions.noTransformation().signature(new ObjectKey(
                            "" + cal.get(Calendar.DAY_OF_WEEK)
                                    + cal.get(Calendar.HOUR_OF_DAY)
                                    + (duration))))
                    .listener(new RequestListener<Drawable>() {
                        // Both callbacks hide the progress bar and return false, so Glide still
                        // delivers the image or the failure to the thumbnail target itself.
                        @Override
                        public boolean onResourceReady(final Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            holder.progressBar.setVisibility(View.GONE);
                            return false;
                        }

                        @Override
                        public boolean onLoadFailed(final GlideException error, Object model, Target<Drawable> target, boolean isFirstResource) {
                            holder.progressBar.setVisibility(View.GONE);
                            return false;
                        }
                    })
                    .into(holder.thumbnail);
        }

        holder.title.setText(item.channel.status);

        final String viewers = this.numberFormat.format(item.viewers);

        SpannableStringBuilder viewersText;


        // The bold ranges are found by searching the formatted string for the viewer count and for
        // the name, so the format resource decides where they fall. The display name is used when
        // present.
        if (item.channel.displayName != null) {
            viewersText = new SpannableStringBuilder(context.getString(R.string.viewers_format, item.channel.displayName, viewers));

            // starting position of bold Text & ending position
            int viewersStart = context.getString(R.string.viewers_format, item.channel.displayName, viewers).indexOf(viewers);
            // Each start is the first occurrence only.
            int nameStart = context.getString(R.string.viewers_format, item.channel.displayName, viewers).indexOf(item.channel.displayName);

            // make bold using starting and ending position
            viewersText.setSpan(new StyleSpan(Typeface.BOLD), viewersStart, viewersStart + viewers.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // SPAN_EXCLUSIVE_EXCLUSIVE keeps the bold from spreading to text inserted at either
            // edge of a range.
            viewersText.setSpan(new StyleSpan(Typeface.BOLD), nameStart, nameStart + item.channel.displayName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        } else {
            // Same bolding as above, using the channel's plain name.
            viewersText = new SpannableStringBuilder(context.getString(R.string.viewers_format, item.channel.name, viewers));

            // starting position of bold Text & ending position
            int viewersStart = context.getString(R.string.viewers_format, item.channel.name, viewers).indexOf(viewers);
            int nameStart = context.getString(R.string.viewers_format, item.channel.name, viewers).indexOf(item.channel.name);

            // make bold using starting and ending position
            viewersText.setSpan(new StyleSpan(Typeface.BOLD), viewersStart, viewersStart + viewers.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            viewersText.setSpan(new StyleSpan(Typeface.BOLD), nameStart, nameStart + item.channel.name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        holder.info.setText(viewersText);
    }

    @Override
    public final int getItemCount() {
        return items.size();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {

        // Create a new view.
        View rootView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.cardview_layout_games_listing, parent, false);

        return new GameListingViewHolder(rootView);
    }

    public final class GameListingViewHolder extends RecyclerView.ViewHolder {
        final ImageView thumbnail;
        final TextView title;
        final TextView info;
        final ProgressBar progressBar;
        final CardView card;
        final RelativeLayout cardBackground;

        GameListingViewHolder(final View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.thumbnail);
            title = itemView.findViewById(R.id.title);
            info = itemView.findViewById(R.id.info);
            progressBar = itemView.findViewById(R.id.progress_bar_games);
            card = itemView.findViewById(R.id.cv);
            cardBackground = itemView.findViewById(R.id.cvBackground);

            // AMOLED cards get a black fill, a 3 px white border and 5 dp rounded corners on the
            // card itself. Otherwise only the inner background takes the theme colour.
            if (MainActivity.amoledTheme) {
                GradientDrawable gd = new GradientDrawable();
                gd.setColor(0xFF000000);
                gd.setStroke(3, 0xFFFFFFFF);
                gd.setCornerRadius((int) (5 * context.getResources().getDisplayMetrics().density + 0.5f));
                card.setBackground(gd);
            } else {
                cardBackground.setBackgroundColor(AppSettings.getInstance(context).getThemeColor());
            }

            int paddingLeftRight = DisplayUtils.dpToPx(context, 10);
            // Without a window manager, the layout's own thumbnail size is kept.
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {

                Display display = wm.getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);

                int width;
                int height;
                // Full width less 10 dp on phones and half width on other devices, with the height
                // kept at 16:9. Example: a 1200 px wide tablet with 30 px of padding gets a 570 ×
                // 320 thumbnail.
                if (context.getResources().getBoolean(R.bool.is_phone)) {
                    width = size.x - paddingLeftRight;
                    height = (int) (width / (16.0 / 9.0));

                } else {
                    width = size.x / 2 - paddingLeftRight;
                    height = (int) (width / (16.0 / 9.0));
                }

                thumbnail.getLayoutParams().height = height;
                thumbnail.getLayoutParams().width = width;
            }

            card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A tap while the list changes has no position and is ignored.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }
                    StreamEntry item = items.get(getAdapterPosition());
                    // The constructor takes the dialog as given, so it may be null.
                    // dismissAllowingStateLoss does not throw if the fragment's state has already
                    // been saved.
                    if (dialog != null) {
                        dialog.dismissAllowingStateLoss();
                    }

                    if (item != null) {
                        // Unlike FollowedItemAdapter, the name is passed without
                        // lower-casing.
                        listener.openStream(item.channel.name);
                    }
                }
            });
        }
    }
}
