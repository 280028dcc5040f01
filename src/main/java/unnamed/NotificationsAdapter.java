/*
 * Shows chat messages as notification rows, filled once in the constructor with the messages the
 * activity's chat service holds at that moment. Each holder sets its text colours, size and
 * selection behaviour once, from AppSettings and the theme. Binding fills the author-and-channel
 * heading and the message text, and in GIF mode hooks the message's image spans to the holder's
 * MultiCallback. Tapping the row or its text opens the chat of the message's channel through the
 * listener.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.graphics.PorterDuff;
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

public final class NotificationsAdapter extends RecyclerView.Adapter {

    public final ArrayList<ChatMessage> notifications;
    public final MainActivity activity;
    ChatListener listener;

    public NotificationsAdapter(final MainActivity activity, final ChatListener listener) {
        this.listener = listener;
        this.notifications = new ArrayList<>();
        this.activity = activity;

        if (activity.getChatService() != null){
            // Without a chat service the list starts empty. Later messages appear only if the
            // caller adds them to notifications.
            this.notifications.addAll(activity.getChatService().getMessages());
        }
    }


    @SuppressLint("RecyclerView")
    @Override
    public final void onBindViewHolder(final RecyclerView.ViewHolder baseHolder, final int position) {
        MentionViewHolder holder = (MentionViewHolder) baseHolder;
        ChatMessage msg = notifications.get(position);

        if (AppSettings.getInstance(activity).isGif()) {

            // A drawable has a single callback. Pointing every image span at the holder's
            // MultiCallback lets animated GIFs redraw the text view registered with it.
            for (ImageSpan img : msg.message.getSpans(0, msg.message.length(), ImageSpan.class)) {
                img.getDrawable().setCallback(holder.linkHelper);
            }
        }

        // The heading fills the notification_message format with the author first and the channel
        // second.
        holder.title.setText(String.format(activity.getResources().getString(R.string.notification_message),
                notifications.get(position).author, notifications.get(position).channel));
        holder.text.setText(msg.message);
    }

    @Override
    public final int getItemCount() {
        if (notifications != null) {
            return notifications.size();
        } else {
            return 0;
        }
    }

    public final void clear() {
        notifications.clear();
        notifyDataSetChanged();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {

        final View rootView = LayoutInflater.from(this.activity).inflate(R.layout.notifications_mention_item, parent, false);

        return new MentionViewHolder(rootView);
    }

    @Override
    public final long getItemId(final int i) {
        // The id is the position itself, so it names a row slot rather than a message.
        return i;
    }

    public final class MentionViewHolder extends RecyclerView.ViewHolder {
        /**
         * Each holder has its own MultiCallback, tied to its own text view below. Spans bound to a
         * recycled holder therefore invalidate the view that now shows them.
         */
        private final MultiCallback linkHelper = new MultiCallback();
        private final LinearLayout message;
        private final TextView title;
        private final View divider;
        private final TextView text;


        MentionViewHolder(final View itemView) {
            super(itemView);
            message = itemView.findViewById(R.id.message);
            title = itemView.findViewById(R.id.title);
            divider = itemView.findViewById(R.id.divider);
            title.setTextIsSelectable(false);
            text = itemView.findViewById(R.id.text);
            linkHelper.addView(text);
            // Web URLs are turned into links each time the text is set.
            text.setAutoLinkMask(Linkify.WEB_URLS);
            text.setLinksClickable(true);
            text.setLinkTextColor(0xFF729FCF);
            text.setTextIsSelectable(true);
            title.setTextSize(AppSettings.getInstance(activity).getFontSize());


            // The AMOLED theme takes priority over the dark theme. With neither, the layout's own
            // colours stay.
            if (MainActivity.amoledTheme) {
                text.setTextColor(activity.getResources().getColor(R.color.white));
                title.setTextColor(activity.getResources().getColor(R.color.white));
                divider.getBackground().setColorFilter(activity.getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);


            } else if (AppSettings.getInstance(activity).isDarkTheme()) {
                text.setTextColor(activity.getResources().getColor(R.color.dark_theme_text_color));
                title.setTextColor(activity.getResources().getColor(R.color.dark_theme_text_color));
                divider.getBackground().setColorFilter(activity.getResources().getColor(R.color.dark_theme_setting_summary), PorterDuff.Mode.SRC_ATOP);

            }

            message.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // A row tapped while the list changes, before the next layout, has no position.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    // Both the row and the text open the chat of the message's channel. Only the
                    // text handler skips a null channel.
                    String mention = notifications.get(getAdapterPosition()).channel;
                    listener.openChat(mention);
                }
            });
            text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    final String mention = notifications.get(getAdapterPosition()).channel;
                    if (mention != null) {
                        listener.openChat(mention);
                    }
                }
            });
            // The AppSettings font size is applied with setTextSize's default unit, sp.
            if (this.text.getTextSize() != AppSettings.getInstance(activity).getFontSize()) {
                this.text.setTextSize(AppSettings.getInstance(activity).getFontSize());
            }

            // Without GIFs the text is made selectable. With GIFs it is instead made focusable in
            // touch mode and clickable, and each flag is set only if it is not already on.
            if (!AppSettings.getInstance(activity).isGif()) {
                if (!this.text.isTextSelectable()) {
                    this.text.setTextIsSelectable(true);
                }
            } else {
                if (!this.text.isFocusableInTouchMode()) {
                    this.text.setFocusableInTouchMode(true);
                }
                if (!this.text.isClickable()) {
                    this.text.setClickable(true);
                }
            }
        }
    }
}
