/*
 * Confirm action of the default-styled stop dialog. Through the outer listener's activity it stops
 * the IRC service, finishes the activity and finally kills the app's own process.
 */
package org.dralanex.view.activity;

import android.content.Intent;
import android.os.Process;

import org.dralanex.irc.TwitchIRCService;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

final class DefaultStopAppConfirmListener implements MaterialDialog.SingleButtonCallback
{
    final StopAppClickListener outer;
    
    DefaultStopAppConfirmListener(final StopAppClickListener stopAppClickListener)
    {
        this.outer = stopAppClickListener;
    }
    
    @Override
    public final void onClick(final MaterialDialog dialog,
            final DialogAction which)
    {
        final Intent myService = new Intent(this.outer.activity,
                TwitchIRCService.class);
        this.outer.activity.stopService(myService);
        this.outer.activity.finish();
        // This call must stay last. Any step placed after it would not run once the process is
        // gone.
        Process.killProcess(Process.myPid());
    }
}
