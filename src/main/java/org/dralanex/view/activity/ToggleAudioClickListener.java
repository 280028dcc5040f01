/*
 * Click handler that only forwards to the activity's toggle between audio-only and normal
 * Chromecast playback.
 */
package org.dralanex.view.activity;

import android.view.View;
import android.view.View.OnClickListener;

final class ToggleAudioClickListener implements OnClickListener
{
    final MainActivity activity;
    
    ToggleAudioClickListener(final MainActivity mainActivity)
    {
        this.activity = mainActivity;
    }
    
    @Override
    public final void onClick(final View view)
    {
        this.activity.toggleChromeCastAudioOnly();
    }
}
