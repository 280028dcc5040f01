/*
 * Handles a click that adds the logged-in user's own channel. If a usable login name is stored, it
 * is saved and opened as the live channel. Otherwise an info toast asks the user to log in.
 */
package org.dralanex.view.activity;

import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Toast;

import org.dralanex.R;

import unnamed.HashtagUtils;
import unnamed.AppSettings;
import unnamed.ToastUtils;

final class AddChannelClickListener implements OnClickListener
{
    final MainActivity activity;
    
    AddChannelClickListener(final MainActivity mainActivity)
    {
        this.activity = mainActivity;
    }
    
    @Override
    public final void onClick(final View view)
    {
        // The "#" prefix turns an empty name into exactly "#", which the check below catches. A
        // name "abc" becomes "#abc".
        String user = "#" + AppSettings.getInstance(this.activity).getUserName();
        // no user name or an anonymous "justinfan" login: ask to log in first
        if (user.equalsIgnoreCase("#") || user.contains("justinfan"))
            try
            {
                // Any exception while loading the string or showing the toast is swallowed, so the
                // click then does nothing visible.
                ToastUtils.show(this.activity.getApplicationContext(),
                        this.activity.getApplicationContext().getResources()
                                .getString(R.string.please_login_before),
                        Toast.LENGTH_SHORT, ToastUtils.INFO);
            } catch (final Exception e)
            {}
        else
        {
            // The channel is saved without the hash but opened with it. The options menu is
            // rebuilt last so it reflects the change.
            this.activity.saveChannel(HashtagUtils.stripHashtag(user));
            this.activity.setChannelLive(HashtagUtils.addHashtag(user), false);
            this.activity.invalidateOptionsMenu();
        }
    }
}
