/*
 * Shows channel search results as cards with a profile image, the title or else the name, and a
 * follower count; the live and offline badges are hidden on every bind. While an image loads, a
 * spinner shows until it is ready. The cache key is built from the weekday, the hour and a 30 or
 * 60 minute value, so it changes several times a day. Cards follow the screen width at 16:9, full
 * width on phones and half width otherwise. Tapping a card closes the optional bottom sheet and
 * has the listener save and open the channel by its lower-cased name.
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

public final class SearchPeopleAdapter extends RecyclerView.Adapter {

    final Context context;
    /**
     * Null when there is no bottom sheet; the click handler then skips the dismiss step.
     */
    StreamSearchFragment bottomSheet;
    public final List<PeopleEntry> channels;
    ChatListener listener;

    public SearchPeopleAdapter(Context context, StreamSearchFragment bottomSheet, ChatListener listener) {

        if (bottomSheet != null) {
            this.bottomSheet = bottomSheet;
        }

        this.channels = new ArrayList<>();
        this.context = context;
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cardview_layout_search_people, parent, false);
        return new SearchPeopleViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

        final SearchPeopleViewHolder viewHolder = (SearchPeopleViewHolder) holder;
        final PeopleEntry channel = this.channels.get(position);

        if (channel.imageUrl != null && !channel.imageUrl.isEmpty()) {

            // The spinner is shown before the load, and only a successful load hides it, so after
            // a failure it stays visible.
            viewHolder.progressBar.setVisibility(View.VISIBLE);

            // Integer division: minutes 1 to 20 give a quotient of at least 3, so cacheMinutes
            // becomes 30; minutes 21 to 59 keep 60; at minute 0 the division throws
            // ArithmeticException, which is caught, and 60 stays.
            final int currentMinute = Calendar.getInstance().get(Calendar.MINUTE);
            // The key is built by string concatenation: a Tuesday (3) at 14:10 gives "3" + "14" +
            // "30" = "31430".
            int cacheMinutes = 60;
            try {

                if (60 / currentMinute > 2) {
                    cacheMinutes = 30;
                }
            } catch (Exception e) {}

            // The cache key changes with the day, the hour and part of the hour so the image gets reloaded
            Glide.with(context).load(channel.imageUrl)
                    .apply(RequestOptions.noAnimation())
                    .apply(RequestOptions.noTransformation().signature(new ObjectKey(Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + "" + Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + cacheMinutes)))
                    .listener(new RequestListener<Drawable>() {

                        // Returning false in both callbacks leaves Glide to apply the image, or
                        // handle the failure, on the target as usual.
                        @Override
                        public boolean onResourceReady(Drawable response, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {

                            viewHolder.progressBar.setVisibility(View.GONE);
                            return false;
                        }

                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            return false;
                        }
                    }).into(viewHolder.thumbnail);
        } else {
            // A recycled row shows no earlier channel's image or spinner.
            Glide.with(context).clear(viewHolder.thumbnail);
            viewHolder.progressBar.setVisibility(View.GONE);
        }

        if (channel.title != null && !channel.title.isEmpty()) {
            viewHolder.titleView.setText(channel.title);
        } else {
            viewHolder.titleView.setText(channel.name);
        }

        // The text starts with the count, so bolding the first followers.length() characters
        // covers exactly the number: 1500 gives "1500" in bold followed by the followers label.
        final String followers = String.valueOf(this.channels.get(position).followers);
        final SpannableStringBuilder span = new SpannableStringBuilder(this.channels.get(position).followers + " " + this.context.getResources().getString(R.string.followers));
        span.setSpan(new StyleSpan(Typeface.BOLD), 0, followers.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        viewHolder.infoView.setText(span);
        viewHolder.offlineBadge.setVisibility(View.GONE);
        viewHolder.liveBadge.setVisibility(View.GONE);
    }

    @Override
    public int getItemCount() {
        return this.channels.size();
    }

    public class SearchPeopleViewHolder extends RecyclerView.ViewHolder {

        final ImageView thumbnail;
        final TextView titleView;
        final TextView infoView;
        final ProgressBar progressBar;
        final ImageView liveBadge;
        final ImageView offlineBadge;
        final CardView card;
        final RelativeLayout cardBackground;

        SearchPeopleViewHolder(View view) {

            super(view);

            this.thumbnail = view.findViewById(R.id.thumbnail);
            this.titleView = view.findViewById(R.id.title);
            this.infoView = view.findViewById(R.id.info);
            this.progressBar = view.findViewById(R.id.progress_bar_search);
            this.liveBadge = view.findViewById(R.id.live);
            this.offlineBadge = view.findViewById(R.id.offline);
            this.card = view.findViewById(R.id.cv);
            this.cardBackground = view.findViewById(R.id.cvBackground);

            // AMOLED cards get a black fill, a 3 px white border and 5 dp corners, rounded to the
            // nearest pixel by the + 0.5f; other themes instead colour the inner background with
            // the theme colour.
            if (MainActivity.amoledTheme) {

                GradientDrawable drawable = new GradientDrawable();
                drawable.setColor(Color.BLACK);
                drawable.setStroke(3, Color.WHITE);
                final float scale = SearchPeopleAdapter.this.context.getResources().getDisplayMetrics().density;
                drawable.setCornerRadius((int)(5 * scale + 0.5f));
                this.card.setBackground(drawable);

            } else {

                this.cardBackground.setBackgroundColor(AppSettings.getInstance(SearchPeopleAdapter.this.context).getThemeColor());
            }

            final int margins = DisplayUtils.dpToPx(SearchPeopleAdapter.this.context, 10);
            WindowManager wm = (WindowManager) SearchPeopleAdapter.this.context.getSystemService(Context.WINDOW_SERVICE);

            if (wm != null) {

                final Display display = wm.getDefaultDisplay();
                final Point screenSize = new Point();
                display.getSize(screenSize);

                final int width;
                final double aspect = 1.777777777777778;
                final int height;

                // For 16:9 thumbnails the width is the screen width (phones) or half of it, minus
                // 10 dp, and the height is width / 1.7778; at 1080 px and density 3 a phone gets
                // 1050 x 590 px.
                if (SearchPeopleAdapter.this.context.getResources().getBoolean(R.bool.is_phone)) {

                    width = screenSize.x - margins;
                    height = (int)(width / aspect);

                } else {

                    width = screenSize.x / 2 - margins;
                    height = (int)(width / aspect);
                }

                this.thumbnail.getLayoutParams().height = height;
                this.thumbnail.getLayoutParams().width = width;
            }

            this.card.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    try {

                        // NO_POSITION (-1), or a position past the end, makes get throw
                        // IndexOutOfBoundsException, which the catch below swallows, so the tap
                        // does nothing.
                        final PeopleEntry channel = SearchPeopleAdapter.this.channels.get(SearchPeopleViewHolder.this.getAdapterPosition());

                        if (channel != null) {

                            if (SearchPeopleAdapter.this.bottomSheet != null) {

                                SearchPeopleAdapter.this.bottomSheet.dismissAllowingStateLoss();
                            }

                            // The name is lower-cased before it reaches the listener.
                            SearchPeopleAdapter.this.listener.saveAndOpenChannel(channel.name.toLowerCase());
                        }

                    } catch (IndexOutOfBoundsException e) {}
                }
            });
        }
    }
}
