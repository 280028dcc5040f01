/*
 * Shows followed channels as cards in a RecyclerView, backed by the public channels list that
 * callers fill and that clear() empties. Each holder styles and sizes its card once, when it is
 * created. Binding then only loads the channel logo through Glide and sets the title. A tap looks
 * up the card's current position through getChannel, dismisses the hosting followers dialog and
 * asks the listener to open that channel's stream.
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

public final class FollowedItemAdapter extends RecyclerView.Adapter {

    final Context context;
    public final List<FollowedItem> channels = new ArrayList<>();
    ChatListener listener;
    FollowersFragment dialog;

    public FollowedItemAdapter(final Context context, final ChatListener listener, final FollowersFragment dialog) {
        this.context = context;
        this.listener = listener;
        this.dialog = dialog;
    }

    @Override
    @SuppressLint({"RecyclerView", "SetTextI18n"})
    public final void onBindViewHolder(final RecyclerView.ViewHolder baseHolder, int pos) {

        ChannelViewHolder holder = (ChannelViewHolder) baseHolder;
        FollowedItem item = channels.get(pos);

        // Loading preview image...
        String thumbnail = item.channel.logo;
        // Only a non-empty logo URL starts a load. RGB_565 decoding uses two bytes per pixel
        // instead of four.
        if ((thumbnail != null) && (!thumbnail.isEmpty())) {
            // The value given to `ObjectKey` is the day of week (1–7), so it changes daily.
            Glide.with(context)
                    .load(thumbnail)
                    .apply(new RequestOptions().dontAnimate().format(DecodeFormat.PREFER_RGB_565).signature(new ObjectKey(Calendar.getInstance().get(Calendar.DAY_OF_WEEK))))
                    .into(holder.preview);
        }

        // The display name wins. The plain name is used only when the display name is null, not
        // when it is empty.
        if (item.channel.displayName != null) holder.title.setText(item.channel.displayName);
        else holder.title.setText(item.channel.name);
        // The live badge is hidden on every followed-channel card.
        holder.liveImage.setVisibility(View.GONE);
    }

    @Override
    public final int getItemCount() {
        return channels.size();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {

        // Create a new view.
        View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.followed_channels_card, parent, false);
        return new ChannelViewHolder(rootView);
    }

    public final void clear() {
        channels.clear();
        // The notify call makes the RecyclerView drop all rows. Without it, the view would still
        // ask for positions that no longer exist in channels.
        notifyDataSetChanged();
    }

    public final class ChannelViewHolder extends RecyclerView.ViewHolder {

        final ConstraintLayout layout;
        final TextView title;
        final TextView info;
        final ImageView preview;
        final ImageView liveImage;

        ChannelViewHolder(final View itemView) {
            super(itemView);
            layout = itemView.findViewById(R.id.constraint_layout);
            title = itemView.findViewById(R.id.stream_title);
            preview = itemView.findViewById(R.id.main_stream_preview);
            liveImage = itemView.findViewById(R.id.live_image);
            info = itemView.findViewById(R.id.stream_info);

            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            float density = context.getResources().getDisplayMetrics().density;
            // Corner radii come as four x/y pairs for top-left, top-right, bottom-right and
            // bottom-left. So the title gets 5 dp rounding on its top corners only, and the info
            // strip below gets it on its bottom corners only.
            gradientDrawable.setCornerRadii(new float[]{5 * density, 5 * density, 5 * density, 5 * density, 0, 0, 0, 0});
            gradientDrawable.setColor(AppSettings.getInstance(context).getThemeColor());
            title.setBackground(gradientDrawable);

            GradientDrawable infoDrawable = new GradientDrawable();
            infoDrawable.setShape(GradientDrawable.RECTANGLE);
            infoDrawable.setCornerRadii(new float[]{0, 0, 0, 0, 5 * density, 5 * density, 5 * density, 5 * density});
            infoDrawable.setColor(context.getResources().getColor(R.color.tchat_black_amoled));
            info.setBackground(infoDrawable);

            // In the AMOLED theme the whole card gets a black fill with a 3 px white border. The 5
            // dp radius is rounded to the nearest pixel by adding 0.5 before truncating.
            if (MainActivity.amoledTheme) {
                GradientDrawable gd = new GradientDrawable();
                gd.setColor(0xFF000000);
                gd.setStroke(3, 0xFFFFFFFF);
                gd.setCornerRadius((int) (5 * context.getResources().getDisplayMetrics().density + 0.5f));
                layout.setBackground(gd);
            }

            int paddingLeftRight = DisplayUtils.dpToPx(context, 10);
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {

                Display display = wm.getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);

                int width;
                int height;
                // Phones give the preview the full screen width less 10 dp, and other devices give
                // it half the width, with the height kept at 16:9. Example: a 1080 px screen with
                // 30 px of padding gives width 1050 and height (int)(1050 / 1.777…) = 590.
                if (context.getResources().getBoolean(R.bool.is_phone)) {
                    width = size.x - paddingLeftRight;
                    height = (int) (width / (16.0 / 9.0));

                } else {
                    width = size.x / 2 - paddingLeftRight;
                    height = (int) (width / (16.0 / 9.0));
                }

                preview.getLayoutParams().height = height;
                preview.getLayoutParams().width = width;
            }

            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getChannel returns null for a position outside the list, such as NO_POSITION
                    // during a list change, so such a tap does nothing.
                    FollowedItem item = getChannel(getAdapterPosition());
                    if (item != null) {

                        dialog.dismiss();

                        listener.openStream(item.channel.name.toLowerCase());
                    }
                }
            });
        }
    }

    /**
     * Any exception from the lookup, such as an index of -1, becomes null instead of reaching the
     * click handler.
     */
    final FollowedItem getChannel(int pos) {
        try {
            return channels.get(pos);
        } catch (Exception e) {
            return null;
        }
    }
}
