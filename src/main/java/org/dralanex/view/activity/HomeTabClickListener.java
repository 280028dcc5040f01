/*
 * Closes the navigation drawer when it is open, then has the activity reload its fragment with
 * index 0.
 */
package org.dralanex.view.activity;

import android.view.View;
import android.view.View.OnClickListener;

final class HomeTabClickListener implements OnClickListener
{
    final MainActivity activity;
    
    HomeTabClickListener(final MainActivity mainActivity)
    {
        this.activity = mainActivity;
    }
    
    @Override
    public final void onClick(final View v)
    {
        // When the drawer is already closed, only the reload runs.
        if (this.activity.drawerLayout.isDrawerOpen(this.activity.drawerMenuLayout))
            this.activity.drawerLayout.closeDrawer(this.activity.drawerMenuLayout);
        
        this.activity.reloadFragment(0);
    }
}
