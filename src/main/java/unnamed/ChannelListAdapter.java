/*
 * Backs a RecyclerView of channels that uses one row layout in two modes chosen by editMode. In
 * normal mode each row has a toggle that makes the channel live or leaves it, and a row missing
 * its display name, icon or code starts a ChatApi user lookup whose UserInfoCallback fills in the
 * channel and the row later. In edit mode the toggle is hidden and a delete icon sends clicks to
 * the activity's onSwiped, while UserLookupCallback fills in missing names. Lookup callbacks post
 * their UI work through handler, and the updating flag keeps programmatic toggle changes from
 * reaching the listener.
 */
package unnamed;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.support.constraint.ConstraintLayout;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;

import org.dralanex.R;
import org.dralanex.view.activity.MainActivity;

public final class ChannelListAdapter extends RecyclerView.Adapter {
    /**
     * Channels in display order; RecyclerView positions index straight into this list.
     */
    public ArrayList<EmojiEntry> channels = new ArrayList<>(10);
    /**
     * Read by getItemViewType, so rows switch mode only when they are rebound.
     */
    public boolean editMode;
    /**
     * True only while onBindViewHolder calls setChecked, so the toggle listener ignores that
     * change instead of joining or leaving the channel.
     */
    boolean updating;
    MainActivity activity;
    ChatListener listener;
    /**
     * Bound to the main looper so lookup callbacks can post view updates onto the UI thread.
     */
    final Handler handler = new Handler(Looper.getMainLooper());

    public ChannelListAdapter(MainActivity activity, ChatListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * Matches on name only, not code, ignoring case; entries with a null name are skipped, and an
     * empty list gives false.
     */
    public final boolean containsChannel(String name) {
        boolean result = false;

        for (int i = 0; i < channels.size(); i++) {
            if (channels.get(i).name != null && channels.get(i).name.equalsIgnoreCase(name)) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Every view type inflates the same row layout; the types differ only in how onBindViewHolder
     * sets the row up.
     */
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;

        switch (viewType) {
            case 0:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.drawer_channel_item, parent, false);

                return new ChannelViewHolder(v);
            case 1:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.drawer_channel_item, parent, false);

                return new ChannelViewHolder(v);
            default:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.drawer_channel_item, parent, false);

                return new ChannelViewHolder(v);
        }
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ChannelViewHolder viewHolder = (ChannelViewHolder) holder;
        final EmojiEntry channel = channels.get(position);

        switch (getItemViewType(position)) {
            case 0:
                // A channel that has already been looked up is shown from its cached description
                // and icon, with no new request.
                if (channel.description != null && channel.icon != null && channel.code != null) {
                    // Raised around setChecked so the listener set in ChannelViewHolder does not
                    // treat a rebind as a user toggle.
                    updating = true;
                    viewHolder.toggle.setChecked(channels.get(position).enabled);
                    updating = false;

                    viewHolder.nameView.setText(channel.description);
                    viewHolder.nameView.setOnClickListener(new ItemClickListener(this, channel));
                    viewHolder.nameView.setCompoundDrawables(channel.icon, null, null, null);
                } else {
                    updating = true;
                    viewHolder.toggle.setChecked(channels.get(position).enabled);
                    updating = false;

                    // Until the lookup answers, a row bound before to another channel shows and
                    // opens this one by its name.
                    viewHolder.nameView.setText(channel.name);
                    viewHolder.nameView.setOnClickListener(new ItemClickListener(this, channel));
                    viewHolder.nameView.setCompoundDrawables(null, null, null, null);

                    if (channel.name != null) {
                        // The lookup uses the name with every '#' removed, e.g. "#foo" becomes
                        // "foo".
                        ChatApi.requestUser(channel.name.replace("#", ""), new UserInfoCallback(this, channel, viewHolder), activity);
                    }
                }
                break;
            case 1:
                // In edit mode a row with a display name gets DeleteClickListener; a row without
                // one gets RemoveClickListener and a UserLookupCallback lookup.
                viewHolder.toggle.setVisibility(View.GONE);

                if (channel.description != null) {
                    viewHolder.nameView.setText(channel.description);
                    viewHolder.nameView.setOnClickListener(new DeleteClickListener(this, viewHolder, position));
                    // The delete icon gets explicit 32 dp bounds in pixels because
                    // setCompoundDrawables draws a drawable at its bounds.
                    int px = DisplayUtils.dpToPx(activity, 32);
                    Drawable d = activity.getResources().getDrawable(R.drawable.ic_delete_white_36dp);
                    d.setBounds(0, 0, px, px);
                    viewHolder.nameView.setCompoundDrawables(d, null, null, null);
                } else {
                    viewHolder.nameView.setText(channel.name);
                    if (channel.name != null) {
                        ChatApi.requestUser(channel.name.replace("#", ""), new UserLookupCallback(this, channel, viewHolder), activity);
                    }

                    int px = DisplayUtils.dpToPx(activity, 32);
                    Drawable d = activity.getResources().getDrawable(R.drawable.ic_delete_white_36dp);
                    d.setBounds(0, 0, px, px);
                    viewHolder.nameView.setCompoundDrawables(d, null, null, null);

                    viewHolder.nameView.setOnClickListener(new RemoveClickListener(this, viewHolder, position));
                }
                break;
        }
    }

    @Override
    public final int getItemViewType(int position) {
        // Type 0 is normal mode and type 1 is edit mode; all rows share whichever type is current.
        return !editMode ? 0 : 1;
    }

    @Override
    public final int getItemCount() {
        return channels.size();
    }

    /**
     * Row holder for the name text, the live toggle and the foreground layout, which is public and
     * painted black in the AMOLED theme.
     */
    public final class ChannelViewHolder extends RecyclerView.ViewHolder {
        final TextView nameView;
        final SwitchCompat toggle;
        public final ConstraintLayout foreground;

        private ChannelViewHolder(View itemView) {
            super(itemView);

            nameView = itemView.findViewById(R.id.channelName);
            toggle = itemView.findViewById(R.id.switchCompat);
            // In the AMOLED theme the thumb is tinted white and the track 30% white, whether the
            // toggle is checked or not.
            if (MainActivity.amoledTheme) {
                int[][] states = new int[][]{
                        new int[]{-android.R.attr.state_checked},
                        new int[]{android.R.attr.state_checked}
                };
                int[] colors = new int[]{
                        activity.getResources().getColor(R.color.white_30_percent),
                        activity.getResources().getColor(R.color.white_30_percent)
                };

                int[] thumbColors = new int[]{
                        Color.WHITE,
                        Color.WHITE
                };

                DrawableCompat.setTintList(DrawableCompat.wrap(toggle.getThumbDrawable()), new ColorStateList(states, thumbColors));
                DrawableCompat.setTintList(DrawableCompat.wrap(toggle.getTrackDrawable()), new ColorStateList(states, colors));
            }
            toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // getLayoutPosition indexes channels, so the toggle acts on the entry at the
                    // row's current layout position.
                    final EmojiEntry channel = ChannelListAdapter.this.channels.get(getLayoutPosition());

                    // Checking sets the channel live and unchecking leaves it. The shown
                    // text is used when code is missing.
                    if (channel != null && !updating) {
                        if (isChecked) {
                            if (channel.code != null) {
                                listener.setChannelLive(HashtagUtils.addHashtag(channel.code), true);
                            } else {
                                listener.setChannelLive(HashtagUtils.addHashtag(nameView.getText().toString()), true);
                            }
                        } else {
                            if (channel.code != null) {
                                listener.leaveChannel(HashtagUtils.addHashtag(channel.code));
                            } else {
                                listener.leaveChannel(HashtagUtils.addHashtag(nameView.getText().toString()));
                            }
                        }
                    }
                }
            });
            foreground = itemView.findViewById(R.id.view_foreground);
            if (MainActivity.amoledTheme) {
                foreground.setBackgroundColor(Color.BLACK);
            }
        }
    }
}
