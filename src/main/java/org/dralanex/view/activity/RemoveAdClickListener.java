/*
 * Click handler that only asks the activity to show its remove-ad dialog. Any logic beyond that
 * lives in showRemoveAdDialog.
 */
package org.dralanex.view.activity;

import android.view.View;
import android.view.View.OnClickListener;

final class RemoveAdClickListener implements OnClickListener
{
    final MainActivity activity;
    
    RemoveAdClickListener(final MainActivity mainActivity)
    {
        this.activity = mainActivity;
    }
    
    @Override
    public final void onClick(final View paramDir)
    {
        this.activity.showRemoveAdDialog();
    }
}
