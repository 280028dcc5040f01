/*
 * Backs a grid of emote images from the public emotes list, which callers fill. Each cell is a new
 * padded ImageView, sized from the emote size setting and loaded with Glide. The image scale
 * depends on the network type. ChannelEmoteAdapter also reads this list through getCount and
 * getItem, casting each item to ExtraEmote.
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
import java.util.List;

import org.dralanex.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

// ffz
public final class FfzEmoteAdapter extends BaseAdapter {

    /**
     * May be replaced or set to null by callers. getCount and getItem treat null as empty, but
     * getView reads entries directly.
     */
    public List<ExtraEmote> emotes = new ArrayList<>();
    private Context context;

    public FfzEmoteAdapter(Context context) {
        this.context = context;
    }

    @Override
    public final int getCount() {
        if (emotes != null)
            return emotes.size();
        else
            return 0;
    }

    @Override
    public final Object getItem(int position) {
        if (emotes != null)
            return emotes.get(position);
        else
            return null;
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // Each call creates a new view; convertView is not reused.
        ImageView imageView = new ImageView(context);

        int imagePadding = parent.getContext().getResources()
                .getDimensionPixelSize(R.dimen.emote_icon_border);

        int widthHeight;

        // For example, a setting of 18 or less gives dpToPx(18) × 2.5, the pixels of 45dp, while a
        // setting of 24 gives dpToPx(24) × 2, the pixels of 48dp.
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

        // Larger scales are only loaded on WIFI
        String sizeUrl = "1";
        // Any network type other than "WIFI" keeps scale "1". On WIFI hasScale4 is checked last,
        // so it wins when both flags are set.
        if (NetworkUtils.getNetworkType(context, false).equals("WIFI")) {
            if (emotes.get(position).hasScale2)
                sizeUrl = "2";
            if (emotes.get(position).hasScale4)
                sizeUrl = "4";
        }

        CircularProgressDrawable placeholder;
        placeholder = new CircularProgressDrawable(context);
        placeholder.start();

        String emoteId = emotes.get(position).id;

        Glide
                .with(context)
                .load(AppSettings.getInstance(context).getWebUrl("https://cdn.frankerfacez.com/emoticon/" + emoteId
                        + "/" + sizeUrl))
                .apply(RequestOptions.noAnimation().placeholder(placeholder))
                .into(imageView);


        return imageView;
    }
}
