/*
 * Switches the main screen to the following fragment, passing true and false as its display flags.
 * It first notifies any open chat fragment, then rebuilds the options menu.
 */
package org.dralanex.view.activity;

import android.view.View;
import android.view.View.OnClickListener;

final class ShowFollowingListener implements OnClickListener
{
    final MainActivity activity;
    
    ShowFollowingListener(final MainActivity mainActivity)
    {
        this.activity = mainActivity;
    }
    
    @Override
    public final void onClick(final View view)
    {
        // The null check lets this run before any chat has been opened.
        if (this.activity.chatFragment != null)
            this.activity.chatFragment.onLeave();
        
        this.activity.showFragment(this.activity.followingFragment, true,
                false);
        
        this.activity.invalidateOptionsMenu();
    }
}
