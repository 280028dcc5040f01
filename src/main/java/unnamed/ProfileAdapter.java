/*
 * Shows channel profile panels in a RecyclerView, each row built from a ChannelInfoItem in the
 * public items list with an optional title, image and description. onCreateViewHolder inflates the
 * panel layout into a PanelViewHolder, which finds the three views and installs a click handler
 * that opens the item's link through a view intent. onBindViewHolder fills those views, hides any
 * whose text or URL is empty, loads the image with Glide under a time-based cache key so it is
 * refetched over time, and recolors text for the dark or AMOLED theme.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

/**
 * The adapter used to display channel profile panels.
 */
public final class ProfileAdapter extends RecyclerView.Adapter {

    /**
     * The items objects.
     */
    public final List<ChannelInfoFragment.ChannelInfoItem> items = new ArrayList<>();

    /**
     * Context.
     */
    final Context context;

    /**
     * Holds one row's three views; the view lookups and click listener are set up once per
     * inflated view and reused each time the row is rebound.
     */
    public final class PanelViewHolder extends RecyclerView.ViewHolder {

        /**
         * The image view.
         */
        final ImageView image;

        /**
         * The title view.
         */
        final TextView title;

        /**
         * The description view.
         */
        final TextView description;

        /**
         * Create a new instance.
         *
         * @param parent the parent view.
         */
        PanelViewHolder(final View parent) {
            super(parent);
            image = (ImageView) parent.findViewById(R.id.image);
            title = (TextView) parent.findViewById(R.id.title);
            description = (TextView) parent.findViewById(R.id.description);

            // Looks up the item by its adapter position at click time, so a holder reused for
            // another row opens that row's link. A holder with no position (-1) opens nothing.
            parent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View parent) {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION)
                        return;
                    final ChannelInfoFragment.ChannelInfoItem item = getItem(getAdapterPosition());
                    if (item != null) {
                        String link = item.link;

                        if (link != null && !link.contains("http"))
                            link = "http://" + link;

                        // Any exception from parsing or starting the activity, such as no app able
                        // to open the link, is swallowed so a tap does not crash the list.
                        try {
                            final Intent intent = new Intent( Intent.ACTION_VIEW,
                                                              Uri.parse(link));
                            context.startActivity(intent);
                        }
                        catch (Exception ignored) {
                        }
                    }
                }
            });
        }

    }

    @SuppressLint("RecyclerView")
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final PanelViewHolder panelViewHolder = (PanelViewHolder) holder;
        // Each view is shown or hidden on every bind, because a recycled holder may still carry
        // the previous row's visibility and text.
        final ChannelInfoFragment.ChannelInfoItem item = getItem(position);
        
        if (!TextUtils.isEmpty(item.title)) {
            panelViewHolder.title.setVisibility(View.VISIBLE);
            panelViewHolder.title.setText(item.title);
        }
        else
            panelViewHolder.title.setVisibility(View.GONE);

        // Derives 30 or 60 from the current minute: minute 15 gives 60/15 = 4, above 2, so 30;
        // minute 45 gives 1, so 60; minutes 21 to 59 give 2 or 1, so 60.
        Calendar now = Calendar.getInstance();
        int interval;
        try {
            interval = 60 / now.get(Calendar.MINUTE);
            if (interval > 2)
                interval = 30;
            else
                interval = 60;
        } catch (Exception ignored) {
            // Minute 0 divides by zero and lands here with 60, so overall minutes 1 to 20 yield 30
            // and all other minutes 60.
            interval = 60;
        }

        // The key is the three numbers joined as text: on a Tuesday at 14:10 it is "3" + "14" +
        // "30" = "31430", so the key, and with it the fetch, changes at minute 21, at the next
        // hour and at minute 1.
        if (!TextUtils.isEmpty(item.imageUrl)) {
            panelViewHolder.image.setVisibility(View.VISIBLE);

            // Glide decodes the image to fit a 320 dp square, and RGB_565 stores 2 bytes per pixel
            // instead of 4, dropping any alpha.
            int px = DisplayUtils.dpToPx(context, 320);

            // The cache signature changes with the day, the hour and the interval so the image is reloaded periodically.
            Glide.with(context).load(item.imageUrl)
                    .apply(RequestOptions.noAnimation())
                    .apply(new RequestOptions().override(px, px).dontAnimate().format(DecodeFormat.PREFER_RGB_565)
                            .signature(new ObjectKey("" + Calendar.getInstance().get(Calendar.DAY_OF_WEEK)
                                    + Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + interval)))
                    .into(panelViewHolder.image);
        }
        else
            panelViewHolder.image.setVisibility(View.GONE);
        
        if (!TextUtils.isEmpty(item.description)) {
            panelViewHolder.description.setVisibility(View.VISIBLE);
            panelViewHolder.description.setText(item.description);
        }
        else
            panelViewHolder.description.setVisibility(View.GONE);

        // The dark theme takes precedence over AMOLED and recolors title and description but not
        // link text, while AMOLED also whitens links; with neither, the colors stay as the layout
        // or an earlier bind left them.
        if(AppSettings.getInstance(context).isDarkTheme()) {
            panelViewHolder.title.setTextColor(context.getResources().getColor(R.color.dark_theme_text_color)); //Dark
            panelViewHolder.description.setTextColor(context.getResources().getColor(R.color.dark_theme_text_color)); //Dark
        }
        else if(MainActivity.amoledTheme) {
            panelViewHolder.title.setTextColor(context.getResources().getColor(R.color.white));
            panelViewHolder.description.setTextColor(context.getResources().getColor(R.color.white));
            panelViewHolder.description.setLinkTextColor(context.getResources().getColor(R.color.white));
        }
    }

    /**
     * Create a new adapter associated with the given context.
     *
     * @param context the context.
     */
    public ProfileAdapter(final Context context) {
        // The context serves Glide loads, resource lookups, the settings check and starting link
        // activities.
        this.context = context;
    }

    @Override
    public int getItemCount() {
        // RecyclerView sees changes to items only after the caller sends a matching notify call.
        return items.size();
    }

    /**
     * Get the item associated with the given position.
     *
     * @param position the position of the item.
     * @return the item.
     */
    final ChannelInfoFragment.ChannelInfoItem getItem(final int position) {
        // Throws IndexOutOfBoundsException for a position outside items; the click handler guards
        // only against NO_POSITION.
        return items.get(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // attachToRoot is false because RecyclerView adds the row view to its parent itself.
        final View parentView =
            LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.twitch_profile_panel, parent, false);

        return new PanelViewHolder(parentView);
    }

}
