package org.dralanex.view.activity;

import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import unnamed.HashtagUtils;
import com.afollestad.materialdialogs.MaterialDialog;
import unnamed.AppSettings;

/**
 * Dialog action that adds the typed channel, lower-cased, when the input is not empty.
 */
final class AmoledAddChannelListener implements MaterialDialog.SingleButtonCallback
{
    final MainActivity activity;
    final EditText input;
    
    AmoledAddChannelListener(final MainActivity mainActivity, final EditText _input)
    {
        this.activity = mainActivity;
        this.input = _input;
    }
    
    @Override
    public final void onClick(final MaterialDialog dialog,
            final DialogAction which)
    {
        // Empty input makes the action do nothing.
        if (this.input.getText().toString().length() > 0)
        {
            this.activity.saveChannel(HashtagUtils.stripHashtag(this.input
                    .getText().toString().toLowerCase()));
            
            // The count is read after the addition; only six or more saved channels trigger a list
            // rebuild.
            if (AppSettings.getInstance(this.activity).getChannels().size() >= 6)
                this.activity.mainHandler.postDelayed(new Runnable()
                {
                    
                    @Override
                    public final void run()
                    {
                        AmoledAddChannelListener.this.activity.reinitializeList();
                    }
                }, 100L);
        }
    }
}
