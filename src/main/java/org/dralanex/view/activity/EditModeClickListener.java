/*
 * Toggles the channel list's edit mode and swaps the button icon to match. It does nothing while
 * the activity has no channel adapter.
 */
package org.dralanex.view.activity;

import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

import org.dralanex.R;

final class EditModeClickListener implements OnClickListener
{
    final MainActivity activity;
    final ImageView icon;
    
    EditModeClickListener(final MainActivity mainActivity, final ImageView imageView)
    {
        this.activity = mainActivity;
        this.icon = imageView;
    }
    
    @Override
    public final void onClick(final View view)
    {
        // Without an adapter there is no flag to flip, so the click is ignored and the icon keeps
        // its current image.
        if (this.activity.channelAdapter != null)
            if (this.activity.channelAdapter.editMode)
            {
                // Leaving edit mode shows the remove icon again, the one that offers to enter edit
                // mode.
                this.icon
                        .setImageDrawable(this.activity.getResources().getDrawable(
                                R.drawable.ic_remove_circle_white_36dp));
                this.activity.channelAdapter.editMode = false;
                // This makes the list rebind its rows so they pick up the new editMode value.
                this.activity.channelAdapter.notifyDataSetChanged();
            } else
            {
                // Entering edit mode shows the cancel icon, offering the way back out.
                this.icon.setImageDrawable(this.activity.getResources()
                        .getDrawable(R.drawable.ic_cancel_white_36dp));
                this.activity.channelAdapter.editMode = true;
                this.activity.channelAdapter.notifyDataSetChanged();
            }
    }
}
