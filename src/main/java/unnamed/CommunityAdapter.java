/*
 * Shows communities as cards with a thumbnail and a title in a RecyclerView. Callers fill the
 * public communities list, and clearCommunities empties it and refreshes. Each holder, when
 * created, themes its title background, sizes its thumbnail from the screen width and wires a tap
 * to listener.showNotice with the community's name and id. Binding sets the title and loads the
 * thumbnail with Glide when a URL is present.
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

public final class CommunityAdapter extends
        RecyclerView.Adapter<CommunityAdapter.CommunityHolder>
{

    public final class CommunityHolder extends RecyclerView.ViewHolder
    {

        final ImageView thumbnail;
        final TextView title;
        final ConstraintLayout layout;

        CommunityHolder(View view)
        {
            super(view);
            thumbnail = (ImageView)view.findViewById(R.id.community_thumbnail);
            title = (TextView)view.findViewById(R.id.community_title);
            layout = (ConstraintLayout) view.findViewById(R.id.constraint_layout);
            // A tap without an adapter position (-1) makes getCommunity throw; the empty catch
            // turns that into a no-op.
            layout.setOnClickListener(new android.view.View.OnClickListener() {

                @Override
                public final void onClick(View view) {
                    try {
                        Community streamcommunity = getCommunity(getAdapterPosition());
                        if (streamcommunity != null)
                        {
                            listener.showNotice(streamcommunity.name, streamcommunity.id);
                        }
                    } catch(Exception e) {}
                }
            });
            float density = context.getResources().getDisplayMetrics().density;
            GradientDrawable gradientdrawable = new GradientDrawable();
            gradientdrawable.setShape(GradientDrawable.RECTANGLE);
            // Radii come as x,y pairs for top-left, top-right, bottom-right and bottom-left, so
            // only the two bottom corners are rounded, by 5dp.
            gradientdrawable.setCornerRadii(new float[]{
                    0.0F, 0.0F, 0.0F, 0.0F, density * 5F, density * 5F, density * 5F, density * 5F
            });
            gradientdrawable.setColor(AppSettings.getInstance(context).getThemeColor());
            // The AMOLED theme replaces the theme color set above with white and darkens the title
            // text.
            if (MainActivity.amoledTheme)
            {
                gradientdrawable.setColor(context.getResources().getColor(R.color.white));
                title.setTextColor(context.getResources().getColor(R.color.tchat_black_amoled));
            }
            title.setBackgroundDrawable(gradientdrawable);
            float padding = DisplayUtils.dpToPx(context, 10);
            WindowManager windowmanager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            // Without a window manager the thumbnail keeps the size from the inflated layout.
            if (windowmanager != null)
            {
                Display display = windowmanager.getDefaultDisplay();
                Point point = new Point();
                display.getSize(point);
                int width;
                int height;
                // two columns on phones, three on larger screens
                if (context.getResources().getBoolean(R.bool.is_phone))
                {
                    // The width is integer-divided first, then the 10dp padding is subtracted.
                    // Example: 1080 px wide with 30 px padding gives width 510 and height 710 (510
                    // × 1.393 = 710.4); on a larger screen 1080 gives 330 and 459.
                    width = (int)(point.x / 2 - padding);
                    height = (int)(width * 1.393D);
                } else
                {
                    width = (int)(point.x / 3 - padding);
                    height = (int)(width * 1.393D);
                }
                thumbnail.getLayoutParams().height = height;
                thumbnail.getLayoutParams().width = width;
            }
        }
    }

    /**
     * Within this class only clearCommunities notifies after changing the list.
     */
    public final List<Community> communities = new ArrayList<Community>();
    final Context context;
    ChatListener listener;


    public CommunityAdapter(Context context, ChatListener listener)
    {
        this.context = context;
        this.listener = listener;
    }

    public final void clearCommunities()
    {
        communities.clear();
        notifyDataSetChanged();
    }

    @Override
    public final int getItemCount()
    {
        return communities.size();
    }

    final Community getCommunity(int position)
    {
        return communities.get(position);
    }

    @Override
    public final CommunityHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // Inflated against the parent for its layout params but not attached; RecyclerView
        // attaches the holder's view.
        return new CommunityHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.communities_card, parent, false));
    }

    @Override
    @SuppressLint("RecyclerView")
    public final void onBindViewHolder(CommunityHolder holder, int position)
    {
        Community streamcommunity = getCommunity(position);
        // RGB_565 decoding below stores two bytes per pixel with no alpha, half of ARGB_8888, and
        // dontAnimate shows the image without a cross-fade.
        if(streamcommunity.thumbnailUrl != null && !streamcommunity.thumbnailUrl.isEmpty())
        {
            // The day of the week as the cache signature makes each thumbnail refetch once per
            // weekday.
            Glide.with(context).load(streamcommunity.thumbnailUrl).apply((new RequestOptions()).dontAnimate().format(DecodeFormat.PREFER_RGB_565).signature(new ObjectKey(Calendar.getInstance().get(Calendar.DAY_OF_WEEK)))).into(holder.thumbnail);
        }
        holder.title.setText(streamcommunity.title);
    }
}
