/*
 * Backs an AbsListView of emotes, one square ImageView per entry in the public emotes list. Each
 * getView call builds a new ImageView, sizes it from the emote-size setting and starts a Glide
 * load of the emote image, shown with a spinning progress drawable until it arrives.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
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

public final class EmoteAdapter extends BaseAdapter
{

    public List<ExtraEmote> emotes;
    private final Context context;

    public EmoteAdapter(Context context)
    {
        emotes = new ArrayList<ExtraEmote>();
        this.context = context;
    }

    @Override
    public final int getCount()
    {
        return emotes.size();
    }

    @Override
    public final Object getItem(int i)
    {
        return emotes.get(i);
    }

    @Override
    public final long getItemId(int i)
    {
        // The position doubles as the item id.
        return i;
    }

    @Override
    public final View getView(int i, View view, ViewGroup viewgroup)
    {
        ImageView imageview = new ImageView(viewgroup.getContext());
        int border = viewgroup.getContext().getResources().getDimensionPixelSize(R.dimen.emote_icon_border);
        int cellSize;
        // Settings at or below 18 use 2.5 × 18dp; larger ones use twice the setting, so 24 gives
        // 48dp per side.
        if(AppSettings.getInstance(context).getEmoteSize() <= 18)
        {
            cellSize = (int)(DisplayUtils.dpToPx(viewgroup.getContext(), 18) * 2.5D);
        } else
        {
            cellSize = DisplayUtils.dpToPx(viewgroup.getContext(), AppSettings.getInstance(context).getEmoteSize()) * 2;
        }
        AbsListView.LayoutParams layoutparams = new AbsListView.LayoutParams(cellSize, cellSize);
        imageview.setPadding(border, border, border, border);
        imageview.setLayoutParams(layoutparams);
        if(emotes.get(i) != null)
        {
            // Loads only on API 17 or later, where isDestroyed exists, and only while the context
            // is a live Activity; otherwise, as for a null entry, the cell stays empty.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && context instanceof Activity && !((Activity)context).isDestroyed())
            {
                CircularProgressDrawable drawable = new CircularProgressDrawable(context);
                drawable.start();
                Glide.with(viewgroup.getContext()).load(AppSettings.getInstance(viewgroup.getContext()).getWebUrl((new StringBuilder("http://cdn.betterttv.net/emote/")).append(emotes.get(i).id).append("/3x").toString())).apply((new RequestOptions()).dontAnimate()).apply(RequestOptions.noAnimation().placeholder(drawable)).into(imageview);
            }
        }
        return imageview;
    }
}
