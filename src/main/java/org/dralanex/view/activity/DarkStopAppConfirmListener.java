/*
 * Confirm action of the dark-styled stop dialog. It reaches the activity through the outer click
 * listener, stops the IRC service, finishes the activity and then kills the current process.
 */
package org.dralanex.view.activity;

import android.content.Intent;
import android.os.Process;

import org.dralanex.irc.TwitchIRCService;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

final class DarkStopAppConfirmListener implements MaterialDialog.SingleButtonCallback
{
    final StopAppClickListener outer;
    
    DarkStopAppConfirmListener(final StopAppClickListener stopAppClickListener)
    {
        this.outer = stopAppClickListener;
    }
    
    @Override
    public final void onClick(final MaterialDialog dialog,
            final DialogAction which)
    {
        final Intent myService = new Intent(outer.activity, TwitchIRCService.class);
        outer.activity.stopService(myService);
        outer.activity.finish();
        // The process kill runs after stopService and finish, so both requests are made before the
        // process ends.
        Process.killProcess(Process.myPid());
    }
}
