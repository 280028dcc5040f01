/*
 * Click handler that asks the activity to reload its fragment with argument 2. What that value
 * selects is decided inside reloadFragment.
 */
package org.dralanex.view.activity;

import android.view.View;
import android.view.View.OnClickListener;

final class HostChannelClickListener implements OnClickListener
{
    final MainActivity activity;
    
    HostChannelClickListener(final MainActivity mainActivity)
    {
        this.activity = mainActivity;
    }
    
    @Override
    public final void onClick(final View v)
    {
        this.activity.reloadFragment(2);
    }
}
