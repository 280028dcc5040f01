/*
 * Switches the main screen to the find-channels fragment. It first tells any open chat fragment it
 * is being left, then rebuilds the options menu.
 */
package org.dralanex.view.activity;

import android.view.View;
import android.view.View.OnClickListener;

final class FindChannelsClickListener implements OnClickListener
{
    final MainActivity activity;
    
    FindChannelsClickListener(final MainActivity mainActivity)
    {
        this.activity = mainActivity;
    }
    
    @Override
    public final void onClick(final View view)
    {
        // When no chat fragment exists, this step is skipped and the switch still happens.
        if (this.activity.chatFragment != null)
            this.activity.chatFragment.onLeave();
        this.activity.showFragment(this.activity.findChannelsFragment, false,
                true);
        this.activity.invalidateOptionsMenu();
    }
}
