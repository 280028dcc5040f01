/*
 * Shows chat whispers as a list of rows, each with a title built from the sender's display name
 * and user name, and the message text below it. Tapping a row or its text hands a "/w <userName> "
 * prefix to the ChatListener so the user can reply. The list is filled once, in the constructor,
 * from the chat service's whispers, and afterwards it is only emptied, through clearMentions. When
 * the GIF setting is on, each message's image spans are hooked to a per-holder MultiCallback so
 * animated drawables redraw inside that row's TextView.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.style.ImageSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.dralanex.R;
import org.dralanex.view.activity.MainActivity;
import pl.droidsonroids.gif.MultiCallback;

public final class NotificationsMentionAdapter extends RecyclerView.Adapter {

    /**
     * Backs every position the adapter reports: getItemCount and onBindViewHolder index into it,
     * and the holders' click listeners read it by adapter position.
     */
    public final ArrayList<ChatMessage> mentions;
    public final MainActivity activity;
    ChatListener listener;
    /**
     * Last whisper prefix built by a tap; all holders share it and each tap overwrites it.
     */
    String whisperText;

    public NotificationsMentionAdapter(MainActivity activity, ChatListener listener) {

        this.listener = listener;

        this.mentions = new ArrayList<>();

        this.activity = activity;

        // Without a chat service the list starts empty, and nothing in this adapter adds to it
        // later.
        if (activity.getChatService() != null) {

            this.mentions.addAll(activity.getChatService().getWhispers());
        }

    }

    public void clearMentions() {
        this.mentions.clear();
        // Tells the RecyclerView that every row is gone; without this call the view would still
        // try to bind old positions against the now empty list.
        this.notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(this.activity).inflate(R.layout.notifications_mention_item, parent, false);
        return new MentionViewHolder(v);
    }

    @Override
    @SuppressLint("RecyclerView")
    public void onBindViewHolder(final RecyclerView.ViewHolder genericHolder, int position) {

        final MentionViewHolder holder = (MentionViewHolder) genericHolder;
        final ChatMessage message = this.mentions.get(position);

        // Each ImageSpan drawable gets the holder's MultiCallback, which forwards invalidations to
        // the row's TextView (registered in the holder constructor), so animated frames repaint in
        // the row now showing this message; a recycled holder registers again here for its new
        // message.
        if (AppSettings.getInstance(activity).isGif()) {

            ImageSpan[] spannables = message.text.getSpans(0, message.text.length(), ImageSpan.class);
            for (ImageSpan span : spannables) {

                final Drawable drawable = span.getDrawable();
                drawable.setCallback(holder.holderHelper);
            }
        }

        // The string resource is formatted with displayName as the first argument and userName as
        // the second.
        holder.titleView.setText(String.format(activity.getResources().getString(R.string.notification_wmessage), this.mentions.get(position).displayName, this.mentions.get(position).userName));
        holder.titleView.setTextSize(AppSettings.getInstance(activity).getFontSize());

        holder.textView.setText(message.text);
    }

    @Override
    public long getItemId(int position) {
        // Ids are the positions themselves, so an item's id changes when items before it are
        // removed.
        return position;
    }

    @Override
    public int getItemCount() {
        return (this.mentions != null) ? this.mentions.size() : 0;
    }

    public class MentionViewHolder extends RecyclerView.ViewHolder {

        final LinearLayout container;
        final TextView titleView;
        final View divider;
        final TextView textView;
        /**
         * One MultiCallback per holder, so GIF spans bound to this row invalidate only this row's
         * text view.
         */
        final MultiCallback holderHelper = new MultiCallback();

        MentionViewHolder(View view) {

            super(view);

            this.container = view.findViewById(R.id.message);
            this.titleView = view.findViewById(R.id.title);
            this.divider = view.findViewById(R.id.divider);

            this.titleView.setTextIsSelectable(false);
            this.textView = view.findViewById(R.id.text);
            this.holderHelper.addView(this.textView);
            this.textView.setAutoLinkMask(Linkify.WEB_URLS);
            this.textView.setLinksClickable(true);
            this.textView.setLinkTextColor(0xFF729FCF);
            this.textView.setTextIsSelectable(true);

            // The AMOLED flag is checked before the dark-theme setting, so it wins when both are
            // set; with neither set, the layout's own colours stay.
            if (MainActivity.amoledTheme) {

                this.textView.setTextColor(activity.getResources().getColor(R.color.white));
                this.titleView.setTextColor(activity.getResources().getColor(R.color.white));

                Drawable bg = divider.getBackground();
                // SRC_ATOP tints the divider's existing background with the colour while keeping
                // that background's alpha.
                bg.setColorFilter(activity.getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);

            } else if (AppSettings.getInstance(activity).isDarkTheme()) {

                this.textView.setTextColor(activity.getResources().getColor(R.color.dark_theme_text_color));
                this.titleView.setTextColor(activity.getResources().getColor(R.color.dark_theme_text_color));

                Drawable bg = divider.getBackground();
                bg.setColorFilter(activity.getResources().getColor(R.color.dark_theme_setting_summary), PorterDuff.Mode.SRC_ATOP);
            }

            this.container.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    // A row tapped while the list changes, before the next layout, has no position.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    whisperText = null;
                    // For a user named abc the status becomes "/w abc " with a trailing space,
                    // ready for the reply text.
                    whisperText = "/w " + mentions.get(MentionViewHolder.this.getAdapterPosition()).userName + " ";

                    listener.setStatus(whisperText);

                }
            });

            // The text view is clickable and selectable, so it takes taps itself; this repeats the
            // container's handler so that a tap on the message text also starts a whisper.
            this.textView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    whisperText = null;
                    whisperText = "/w " + mentions.get(MentionViewHolder.this.getAdapterPosition()).userName + " ";

                    listener.setStatus(whisperText);
                }
            });

            if (this.textView.getTextSize() != AppSettings.getInstance(activity).getFontSize()) {
                this.textView.setTextSize(AppSettings.getInstance(activity).getFontSize());
            }

            // Without GIFs the text stays selectable; with GIFs it is also made focusable in touch
            // mode and clickable so it still takes taps.
            if (!AppSettings.getInstance(activity).isGif()) {

                if (!this.textView.isTextSelectable()) {
                    this.textView.setTextIsSelectable(true);
                }

            } else {

                if (!this.textView.isFocusableInTouchMode()) {
                    this.textView.setFocusableInTouchMode(true);
                }

                if (!this.textView.isClickable()) {
                    this.textView.setClickable(true);
                }
            }
        }
    }
}
