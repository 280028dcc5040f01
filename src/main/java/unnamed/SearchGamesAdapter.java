/*
 * Shows game search results as cards made of a cover image and a title. Each card is sized from
 * the screen width: half of it on phones and a third otherwise, less a margin. Covers come from a
 * Wi-Fi or a mobile URL, picked by network type, and are cached under a day-of-week key. Tapping a
 * card closes the search bottom sheet, if one was given, and then asks the listener to open that
 * game's streams.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.dralanex.R;
import org.dralanex.view.activity.MainActivity;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.bumptech.glide.load.DecodeFormat;

public final class SearchGamesAdapter extends RecyclerView.Adapter {

    final public List<GameEntry> games;
    final Context context;
    /**
     * Optional; when it is null, clicks skip the dismiss step.
     */
    StreamSearchFragment bottomSheet;
    ChatListener listener;
    /**
     * Screen width in pixels, captured by the first holder built and reused by later ones; a value
     * set from outside before any holder exists is kept.
     */
    public int screenWidth;
    Handler handler = new Handler(Looper.getMainLooper());

    public SearchGamesAdapter(Context context, StreamSearchFragment bottomSheet, ChatListener listener) {

        if (bottomSheet != null) {
            this.bottomSheet = bottomSheet;
        }

        this.games = new ArrayList<>();
        this.context = context;
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.games_card, parent, false);
        return new GameViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") int position) {

        final SearchGamesAdapter.GameViewHolder gameHolder = (SearchGamesAdapter.GameViewHolder) holder;
        final GameEntry game = this.games.get(position);
        String imageUrl = null;

        // Only a "WIFI" network type picks the Wi-Fi image; "4G" and every other type use the
        // mobile URL.
        if (NetworkUtils.getNetworkType(context, false).equalsIgnoreCase("WIFI")) {
            imageUrl = game.images.wifiUrl;
        } else if (NetworkUtils.getNetworkType(context, false).equalsIgnoreCase("4G")) {
            imageUrl = game.images.mobileUrl;
        } else {
            imageUrl = game.images.mobileUrl;
        }

        // A missing URL leaves the thumbnail untouched, so a recycled card keeps its last image.
        if (imageUrl != null && !imageUrl.isEmpty()) {

            // The day-of-week signature reuses the cached cover on the same weekday and forces a
            // fresh fetch once the day changes.
            Glide.with(context).load(imageUrl)
                    .apply(new RequestOptions()
                            .dontAnimate()
                            .format(DecodeFormat.PREFER_RGB_565)
                            .signature(new ObjectKey(Calendar.getInstance().get(Calendar.DAY_OF_WEEK))))
                    .into(gameHolder.thumbnail);
        }

        gameHolder.titleView.setText(game.title);
    }

    @Override
    public int getItemCount() {
        return this.games.size();
    }

    public class GameViewHolder extends RecyclerView.ViewHolder {

        final ImageView thumbnail;
        final TextView titleView;
        final ConstraintLayout container;

        GameViewHolder(View view) {

            super(view);

            this.thumbnail = view.findViewById(R.id.game_thumbnail);
            this.titleView = view.findViewById(R.id.game_title);
            this.container = view.findViewById(R.id.constraint_layout);

            final float scale = SearchGamesAdapter.this.context.getResources().getDisplayMetrics().density;

            // 5 dp in pixels, e.g. 15 px at density 3.
            final float cornerRadius = 5 * scale;
            final GradientDrawable tvDrawable = new GradientDrawable();
            tvDrawable.setShape(GradientDrawable.RECTANGLE);
            // Square top corners and rounded bottom ones, since the pairs run top-left, top-right,
            // bottom-right, bottom-left.
            tvDrawable.setCornerRadii(new float[]{0, 0, 0, 0, cornerRadius, cornerRadius, cornerRadius, cornerRadius});
            tvDrawable.setColor(AppSettings.getInstance(SearchGamesAdapter.this.context).getThemeColor());

            // The AMOLED theme replaces the theme colour with an 80% white strip and black title
            // text.
            if (MainActivity.amoledTheme) {

                tvDrawable.setColor(SearchGamesAdapter.this.context.getResources().getColor(R.color.white_80_percent));
                this.titleView.setTextColor(SearchGamesAdapter.this.context.getResources().getColor(R.color.tchat_black_amoled));
            }

            this.titleView.setBackground(tvDrawable);

            final int margins = DisplayUtils.dpToPx(SearchGamesAdapter.this.context, 10);
            WindowManager wm = (WindowManager) SearchGamesAdapter.this.context.getSystemService(Context.WINDOW_SERVICE);

            // Without a WindowManager the thumbnail keeps its layout size and no click listener is
            // attached.
            if (wm != null) {

                Display display = wm.getDefaultDisplay();
                Point screenSize = new Point();
                display.getSize(screenSize);

                if (SearchGamesAdapter.this.screenWidth == 0) {
                    SearchGamesAdapter.this.screenWidth = screenSize.x;
                }

                final int width;
                final double aspect = 1.393;
                final int height;

                // Width is a fraction of the screen minus a 10 dp margin, and height is 1.393
                // times the width: at 1080 px wide and density 3 a phone card is 1080 / 2 - 30 =
                // 510 px wide and (int)(510 * 1.393) = 710 px high, set below as 709.
                if (SearchGamesAdapter.this.context.getResources().getBoolean(R.bool.is_phone)) {

                    width = SearchGamesAdapter.this.screenWidth / 2 - margins;
                    height = (int)(width * aspect);

                } else {

                    width = SearchGamesAdapter.this.screenWidth / 3 - margins;
                    height = (int)(width * aspect);
                }

                this.thumbnail.getLayoutParams().height = height - 1;
                this.thumbnail.getLayoutParams().width = width;

                this.container.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        // A holder with no adapter position (-1), as during a data change, has no game.
                        if (GameViewHolder.this.getAdapterPosition() == RecyclerView.NO_POSITION) {
                            return;
                        }
                        final GameEntry game = SearchGamesAdapter.this.games.get(GameViewHolder.this.getAdapterPosition());

                        // A null entry in the list makes the tap do nothing.
                        if (game != null) {

                            if (SearchGamesAdapter.this.bottomSheet != null) {

                                // Dismissing with state loss allowed lets a click that comes after
                                // the state is saved still close the sheet without an exception.
                                SearchGamesAdapter.this.bottomSheet.dismissAllowingStateLoss();
                            }

                            // Posting runs openGameStreams on a later main-loop turn, after this click
                            // handler has returned.
                            SearchGamesAdapter.this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    SearchGamesAdapter.this.listener.openGameStreams(game.title);
                                }
                            });
                        }
                    }
                });
            }
        }
    }
}
