/*
 * Opens the following fragment with the same flags as the other following listeners. It first
 * notifies any current chat fragment and then refreshes the options menu.
 */
package org.dralanex.view.activity;

import android.view.View;
import android.view.View.OnClickListener;

final class ShowFollowingSearchListener implements OnClickListener
{
    final MainActivity activity;
    
    ShowFollowingSearchListener(final MainActivity mainActivity)
    {
        this.activity = mainActivity;
    }
    
    @Override
    public final void onClick(final View view)
    {
        // Skipped when no chat fragment exists, so the switch never depends on a chat having been
        // opened.
        if (this.activity.chatFragment != null)
            this.activity.chatFragment.onLeave();
        this.activity.showFragment(this.activity.followingFragment, true,
                false);
        this.activity.invalidateOptionsMenu();
    }
}
