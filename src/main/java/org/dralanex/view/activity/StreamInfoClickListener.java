/*
 * Click handler that asks the activity to reload its fragment with argument 1. The meaning of that
 * value is set inside reloadFragment.
 */
package org.dralanex.view.activity;

import android.view.View;
import android.view.View.OnClickListener;

final class StreamInfoClickListener implements OnClickListener
{
    final MainActivity activity;
    
    StreamInfoClickListener(final MainActivity mainActivity)
    {
        this.activity = mainActivity;
    }
    
    @Override
    public final void onClick(final View view)
    {
        this.activity.reloadFragment(1);
    }
}
