/*
 * Shows games as box-art cards in a RecyclerView, backed by the public games list. Each holder
 * sizes its art and styles its title once, when it is created. Binding picks an art URL by network
 * type, loads it through Glide and sets the game name. A tap passes the game's name to the
 * listener.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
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

public final class GamesAdapter extends RecyclerView.Adapter {

    final Context context;
    public final List<GameItem> games = new ArrayList<>();
    ChatListener listener;

    public GamesAdapter(final Context context, final ChatListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @SuppressLint("RecyclerView")
    @Override
    public final void onBindViewHolder(final RecyclerView.ViewHolder baseHolder, final int position) {

        final GameViewHolder holder = (GameViewHolder) baseHolder;
        // position indexes games directly, so any change to games must be followed by a notify
        // call.
        GameItem item = games.get(position);

        // Loading game thumbnail...
        String thumbnailUrl;
        // Only Wi-Fi loads the large box art. 4G and every other network type value fall back to
        // the medium art, so the last two branches give the same URL.
        if (NetworkUtils.getNetworkType(context, false).equalsIgnoreCase("WIFI")) {
            thumbnailUrl = item.game.box.large;
        } else if (NetworkUtils.getNetworkType(context, false).equalsIgnoreCase("4G")) {
            thumbnailUrl = item.game.box.medium;
        } else {
            thumbnailUrl = item.game.box.medium;
        }
        if ((thumbnailUrl != null) && (!thumbnailUrl.isEmpty())) {
            Glide.with(context)
                    .load(thumbnailUrl)
                    .apply(new RequestOptions().dontAnimate().format(DecodeFormat.PREFER_RGB_565).signature(new ObjectKey(Calendar.getInstance().get(Calendar.DAY_OF_WEEK))))
                    .into(holder.thumbnail);
        }

        holder.title.setText(item.game.name);
    }

    @Override
    public final int getItemCount() {
        return games.size();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {

        // Create a new view.
        View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.games_card, parent, false);
        return new GameViewHolder(rootView);
    }

    public final void clear() {
        games.clear();
        // Emptying the list without notifying would leave the RecyclerView bound to positions that
        // no longer exist.
        notifyDataSetChanged();
    }

    public final class GameViewHolder extends RecyclerView.ViewHolder {
        final ImageView thumbnail;
        final TextView title;
        final ConstraintLayout card;

        GameViewHolder(final View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.game_thumbnail);
            title = itemView.findViewById(R.id.game_title);
            card = itemView.findViewById(R.id.constraint_layout);
            float density = context.getResources().getDisplayMetrics().density;

            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            // Only the bottom two corners of the title background are rounded, 5 dp each, and the
            // top corners stay square.
            gradientDrawable.setCornerRadii(new float[]{0, 0, 0, 0, 5 * density, 5 * density, 5 * density, 5 * density});
            gradientDrawable.setColor(AppSettings.getInstance(context).getThemeColor());
            // The AMOLED theme overrides the theme colour with a white title background and dark
            // title text.
            if (MainActivity.amoledTheme) {
                gradientDrawable.setColor(context.getResources().getColor(R.color.white));
                title.setTextColor(context.getResources().getColor(R.color.tchat_black_amoled));
            }
            title.setBackground(gradientDrawable);

            int paddingLeftRight = DisplayUtils.dpToPx(context, 10);
            // If the window service is unavailable, the layout's own thumbnail size is kept.
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {

                Display display = wm.getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);

                int width;
                int height;
                // Phones fit the art at half the screen width less 10 dp, and other devices at a
                // third, with the height at width × 1.393. Example: 1080 px with 30 px of padding
                // gives width 510 and height (int)710.43 = 710, and the thumbnail is then set one
                // pixel shorter, at 709.
                if(context.getResources().getBoolean(R.bool.is_phone)){
                    width = size.x / 2 - paddingLeftRight;
                    height = (int)(width * 1.393);

                }else{
                    width = size.x / 3 - paddingLeftRight;
                    height = (int)(width * 1.393);
                }

                thumbnail.getLayoutParams().height = height - 1;
                thumbnail.getLayoutParams().width = width;
            }

            card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A tap while the list changes has no position and is ignored.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }
                    GameItem item = games.get(getAdapterPosition());

                    // The null test only matters if a null entry was put into games.
                    if (item != null) {
                        listener.openGame(item.game.name);
                    }
                }
            });
        }
    }
}
