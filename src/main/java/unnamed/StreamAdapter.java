/*
 * Lists live streams as cards in a RecyclerView. Each holder, when created, applies the theme and
 * sizes its thumbnail to 16:9 from the screen width. On a tap it dismisses the optional dialog and
 * passes the channel name to listener.saveAndOpenChannel. Binding loads the preview with Glide
 * under a cache signature that changes each half hour. It also builds an info line from the
 * viewers_format string, with the channel name and the locale-formatted viewer count both in bold.
 * Callers fill the public entries list.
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

public final class StreamAdapter extends RecyclerView.Adapter<StreamAdapter.StreamHolder>
{

    /**
     * Filled by callers; nothing here notifies on changes to it.
     */
    public final List<StreamEntry> entries;
    /**
     * May be null; dismissed on a card tap when set.
     */
    CommunitiesFragment dialog;
    /**
     * Built from the configuration's locale, so 1234 viewers shows with that locale's grouping,
     * e.g. "1,234" in English.
     */
    private final NumberFormat numberFormat;
    final Context context;
    ChatListener listener;


    public StreamAdapter(Context context, ChatListener listener, CommunitiesFragment dialog)
    {
        this.dialog = dialog;
        entries = new ArrayList<StreamEntry>();
        numberFormat = NumberFormat.getNumberInstance(context.getResources().getConfiguration().locale);
        this.context = context;
        this.listener = listener;
    }

    @Override
    public final int getItemCount()
    {
        return entries.size();
    }

    @Override
    public final StreamHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // Inflated against the parent for its layout params but not attached; RecyclerView
        // attaches the holder's view.
        return new StreamHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.cardview_layout_communities_listing, parent, false));
    }

    @Override
    public final void onBindViewHolder(final StreamHolder holder, int position)
    {
        StreamEntry entry = entries.get(position);
        // The bar is hidden when an image arrives; after a failed load it stays visible. With no
        // preview URL the card shows neither the bar nor an earlier entry's image.
        holder.progressBar.setVisibility(View.VISIBLE);
        // Minutes 0–29 give i1 = 30 and minutes 30–59 give 60.
        int minute = Calendar.getInstance().get(Calendar.MINUTE);
        int i1 = 60;
        int k;
        SpannableStringBuilder spannablestringbuilder;
        // the thumbnail cache key changes every half hour
        try
        {
            if (minute < 30)
            {
                i1 = 30;
            }
        }
        catch (Exception e)
        {
        }
        // The signature holds only the weekday, hour and half-hour, so the same key recurs a week
        // later.
        if ((entry.preview.url != null) && !entry.preview.url.isEmpty())
        {
            // The key joins the weekday, the hour and i1. Example: Tuesday 14:10 gives
            // "31430", and 14:30 gives "31460".
            Glide.with(context).load(entry.preview.url).apply(RequestOptions.noAnimation()).apply(RequestOptions.noTransformation().signature(new ObjectKey((new StringBuilder()).append(Calendar.getInstance().get(Calendar.DAY_OF_WEEK)).append(Calendar.getInstance().get(Calendar.HOUR_OF_DAY)).append(i1).toString()))).listener(new RequestListener<Drawable>()
            {

                @Override
                public final boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource)
                {
                    // Hides the spinner once the image is ready.
                    holder.progressBar.setVisibility(View.GONE);
                    // Returning false lets Glide still put the image into the view.
                    return false;
                }

                @Override
                public final boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource)
                {
                    // Returning false leaves failure handling to Glide, which has no error image
                    // set here.
                    return false;
                }
            }).into(holder.thumbnail);
        }
        else
        {
            // Clearing also cancels any load still running for this recycled view, so an earlier
            // entry's image cannot land afterwards.
            Glide.with(context).clear(holder.thumbnail);
            holder.progressBar.setVisibility(View.GONE);
        }
        holder.title.setText(entry.channel.status);
        String viewerCount = numberFormat.format(entry.viewers);
        // displayName is preferred; channel.name stands in when it is null, both here and when
        // locating the bold name below.
        if (entry.channel.displayName != null)
        {
            spannablestringbuilder = new SpannableStringBuilder(context.getString(R.string.viewers_format, new Object[] {
                    entry.channel.displayName, viewerCount
            }));
        }
        else
        {
            spannablestringbuilder = new SpannableStringBuilder(context.getString(R.string.viewers_format, new Object[] {
                    entry.channel.name, viewerCount
            }));
        }
        // The span starts at the first occurrence of the formatted count in the text.
        i1 = spannablestringbuilder.toString().indexOf(viewerCount);
        // j is the exclusive end. SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge out
        // of the bold. Example: "1,234" found at 10 is bold over 10 to 15.
        int j = i1 + viewerCount.length();
        spannablestringbuilder.setSpan(new StyleSpan(Typeface.BOLD), i1, j, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (entry.channel.displayName != null)
        {
            // The name's position is found in a fresh format of the same string, whose text
            // matches the builder; indexOf takes its first occurrence.
            i1 = context.getString(R.string.viewers_format, new Object[] {
                entry.channel.displayName, viewerCount
            }).indexOf(entry.channel.displayName);
            k = i1 + entry.channel.displayName.length();
            spannablestringbuilder.setSpan(new StyleSpan(Typeface.BOLD), i1, k, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        else
        {
            i1 = context.getString(R.string.viewers_format, new Object[] {
                entry.channel.name, viewerCount
            }).indexOf(entry.channel.name);
            k = i1 + entry.channel.name.length();
            spannablestringbuilder.setSpan(new StyleSpan(Typeface.BOLD), i1, k, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // The spanned builder is set directly, so the two bold ranges show.
        holder.info.setText(spannablestringbuilder);
    }

    public final class StreamHolder extends RecyclerView.ViewHolder
    {

        final ImageView thumbnail;
        final TextView title;
        final TextView info;
        final ProgressBar progressBar;
        final CardView card;
        final RelativeLayout cardBackground;

        StreamHolder(View view)
        {
            super(view);
            thumbnail = (ImageView)view.findViewById(R.id.thumbnail);
            title = (TextView)view.findViewById(R.id.title);
            info = (TextView)view.findViewById(R.id.info);
            progressBar = (ProgressBar)view.findViewById(R.id.progress_bar_communities);
            card = (CardView) view.findViewById(R.id.cv);
            cardBackground = (RelativeLayout) view.findViewById(R.id.cvBackground);
            // AMOLED puts a black fill with a 3 px white border and 5dp corners, rounded to the
            // nearest pixel, on the card itself; other themes color the inner RelativeLayout
            // instead.
            if (MainActivity.amoledTheme)
            {
                GradientDrawable gradientdrawable = new GradientDrawable();
                gradientdrawable.setColor(android.graphics.Color.BLACK);
                gradientdrawable.setStroke(3, android.graphics.Color.WHITE);
                float density = context.getResources().getDisplayMetrics().density;
                gradientdrawable.setCornerRadius((int)(0.5F + 5F * density));
                card.setBackground(gradientdrawable);
            } else {
                cardBackground.setBackgroundColor(AppSettings.getInstance(context).getThemeColor());
            }
            card.setOnClickListener(new android.view.View.OnClickListener()
            {
                @Override
                public final void onClick(View view)
                {
                    // A tap while the list changes has no position (-1) and is ignored.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION)
                    {
                        return;
                    }
                    StreamEntry streamentry = entries.get(getAdapterPosition());
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    // A null entry still dismisses the dialog but opens nothing.
                    if (streamentry != null)
                    {
                        listener.saveAndOpenChannel(streamentry.channel.name);
                    }
                }
            });
            // Here the 10dp padding is truncated to whole pixels before it is subtracted.
            float padding = DisplayUtils.dpToPx(context, 10);
            WindowManager windowmanager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            if (windowmanager != null)
            {
                Display display = windowmanager.getDefaultDisplay();
                Point point = new Point();
                display.getSize(point);
                int width;
                int height;
                // full width on phones, two columns on larger screens; 16:9 thumbnails
                if (context.getResources().getBoolean(R.bool.is_phone))
                {
                    width = point.x - (int)padding;
                    // 1.777… is 16/9. Example: 1080 px wide with 30 px padding gives 1050 × 590 on
                    // a phone and 510 × 286 on a larger screen (540 − 30; 510 / 1.778 = 286.9,
                    // truncated).
                    height = (int)(width / 1.777777777777778D);
                } else {
                    width = point.x / 2 - (int)padding;
                    height = (int)(width / 1.777777777777778D);
                }
                // Without a window manager the layout's own thumbnail size stays.
                thumbnail.getLayoutParams().height = height;
                thumbnail.getLayoutParams().width = width;
            }
        }
    }

}
