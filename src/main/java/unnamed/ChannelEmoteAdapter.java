/*
 * Shows the user's favorite emote names as a grid of images, sorted case-insensitively. For each
 * cell getView builds a new ImageView sized from the emote size setting, then looks the name up in
 * three places: channelEmotes, bttvAdapter and ffzAdapter. Every entry whose code equals the name
 * starts a Glide load into that view, and the no_emote drawable is used when nothing matched.
 * channelEmotes is a public field that callers fill in before the grid is drawn. reload() re-reads
 * the favorites and refreshes the grid.
 */
package unnamed;

import android.content.Context;
import android.support.v4.widget.CircularProgressDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.dralanex.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

public final class ChannelEmoteAdapter extends BaseAdapter {

    /**
     * Set from outside after construction; while it is null the channelEmotes lookup in getView is
     * skipped entirely.
     */
    public EmoticonsAdapter channelEmotes;
    /**
     * The adapter's items: favorite names read from AppSettings and kept sorted
     * case-insensitively. A name only shows an image if some source has an emote whose code
     * matches it exactly, case included.
     */
    private final List<String> emoteNames = new ArrayList<>();
    private final EmoteAdapter bttvAdapter;
    private final FfzEmoteAdapter ffzAdapter;
    private final Context context;

    /**
     * Reads the favorites through the context parameter, because the context field is assigned
     * only at the end of the constructor.
     */
    public ChannelEmoteAdapter(EmoteAdapter bttvAdapter, FfzEmoteAdapter ffzAdapter, Context context) {
        this.bttvAdapter = bttvAdapter;
        this.ffzAdapter = ffzAdapter;
        emoteNames.addAll(AppSettings.getInstance(context).getFavEmotes());
        Collections.sort(emoteNames, String.CASE_INSENSITIVE_ORDER);
        this.context = context;
    }

    @Override
    public final int getCount() {
        return emoteNames.size();
    }

    @Override
    public final Object getItem(int position) {
        // The item is the emote name String itself, not an emote object from any source.
        return emoteNames.get(position);
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        imageView = new ImageView(parent.getContext());
        int imagePadding = parent.getContext().getResources()
                .getDimensionPixelSize(R.dimen.emote_icon_border);

        int widthHeight;

        // Same size rule as FfzEmoteAdapter: 18 or less gives 45dp, larger sizes double the setting.
        if (AppSettings.getInstance(context).getEmoteSize() <= 18)
            widthHeight = (int) ((DisplayUtils
                    .dpToPx(parent.getContext(), 18)) * 2.5);
        else
            widthHeight = (DisplayUtils
                    .dpToPx(parent
                            .getContext(), AppSettings.getInstance(context).getEmoteSize()) * 2);

        AbsListView.LayoutParams params =
                new AbsListView.LayoutParams(widthHeight, widthHeight);

        imageView.setPadding(imagePadding, imagePadding, imagePadding, imagePadding);
        imageView.setLayoutParams(params);

        // One flag per source; only when all three stay false does the view fall back to the
        // no_emote image.
        boolean validTwitch = false;
        if (channelEmotes != null) {
            // The loop does not stop at the first match, so every entry with an equal code starts
            // its own load.
            for (int i = 0; i < channelEmotes.emotes.size(); i++) {
                String emote = null;
                if (channelEmotes.getEmote(i) != null) {
                    emote = channelEmotes.getEmote(i).code;
                }
                if (emote != null && emote.equals(emoteNames.get(position))) {


                    String emoteId = channelEmotes.getEmote(i).id;
                    CircularProgressDrawable placeholder;
                    placeholder = new CircularProgressDrawable(context);
                    placeholder.start();

                    Glide
                            .with(context)
                            .load(AppSettings.getInstance(context).getWebUrl("http://static-cdn.jtvnw.net/emoticons/v1/"
                                    + emoteId + "/3.0"))
                            .apply(RequestOptions.noAnimation().placeholder(placeholder))
                            .into(imageView);

                    validTwitch = true;
                }
            }
        }

        boolean validBttv = false;
        boolean validFfz = false;

        // Only the bttvAdapter and ffzAdapter lookups depend on a non-null context and the
        // isEmotes setting; the channelEmotes lookup above runs regardless.
        if (context != null && AppSettings.getInstance(context).isEmotes()) {

            if (bttvAdapter != null) {
                for (int i = 0; i < bttvAdapter.getCount(); i++) {
                    String emote = null;
                    if (bttvAdapter.getItem(i) != null) {
                        emote = ((ExtraEmote) bttvAdapter.getItem(i)).code;
                    }
                    if (emote != null && emote.equals(emoteNames.get(position))) {

                        String emoteId = ((ExtraEmote) bttvAdapter.getItem(i)).id;
                        CircularProgressDrawable placeholder;
                        placeholder = new CircularProgressDrawable(context);
                        placeholder.start();

                        // Glide replaces any earlier request on the same ImageView, so when
                        // several sources match, the one scanned last supplies the image:
                        // ffzAdapter, then bttvAdapter, then channelEmotes.
                        Glide
                                .with(parent.getContext())
                                .load(AppSettings.getInstance(context).getWebUrl("http://cdn.betterttv.net/emote/"
                                        + emoteId + "/3x"))
                                .apply(RequestOptions.noAnimation().placeholder(placeholder))
                                .into(imageView);

                        validBttv = true;
                    }
                }
            }


            if (ffzAdapter != null) {
                for (int i = 0; i < ffzAdapter.getCount(); i++) {
                    String emote = null;
                    if (ffzAdapter.getItem(i) != null) {
                        emote = ((ExtraEmote) ffzAdapter.getItem(i)).code;
                    }
                    if (emote != null && emote.equals(emoteNames.get(position))) {

                        String emoteId = ((ExtraEmote) ffzAdapter.getItem(i)).id;
                        String sizeUrl = "1";

                        // Unlike FfzEmoteAdapter, the largest available scale is used whatever the
                        // network type.
                        if (((ExtraEmote) ffzAdapter.getItem(i)).hasScale2)
                            sizeUrl = "2";
                        // hasScale4 is checked after hasScale2, so an emote with both flags gets
                        // "4", one with only hasScale2 gets "2", and one with neither stays "1".
                        if (((ExtraEmote) ffzAdapter.getItem(i)).hasScale4)
                            sizeUrl = "4";

                        CircularProgressDrawable placeholder;
                        placeholder = new CircularProgressDrawable(context);
                        placeholder.start();

                        Glide
                                .with(parent.getContext())
                                .load(AppSettings.getInstance(context).getWebUrl("https://cdn.frankerfacez.com/emoticon/" + emoteId
                                        + "/" + sizeUrl))
                                .apply(RequestOptions.noAnimation().placeholder(placeholder))
                                .into(imageView);

                        validFfz = true;

                    }
                }
            }
        }
        // Covers an empty channelEmotes, emotes turned off in the settings, and names that no
        // source currently contains.
        if (!(validTwitch || validBttv || validFfz)) {
            imageView.setImageResource(R.drawable.no_emote);
        }


        return imageView;
    }

    /**
     * Replaces the list with the current favorites, sorts it the same way as the constructor, and
     * notifies the grid so every cell is rebuilt.
     */
    public final void reload() {
        emoteNames.clear();
        emoteNames.addAll(AppSettings.getInstance(context).getFavEmotes());
        Collections.sort(emoteNames, String.CASE_INSENSITIVE_ORDER);
        notifyDataSetChanged();
    }
}
