/*
 * Shows a confirmation dialog for stopping the app, styled to the current theme, and passes
 * confirmation to a matching listener. That listener stops the service, finishes the activity and
 * kills the process. The dark theme setting is checked before the static amoledTheme flag, so when
 * both hold, the dark dialog wins; when neither holds, a dialog with default colours is used. Each
 * confirm listener gets this instance and reaches the activity through its activity field.
 */
package org.dralanex.view.activity;

import android.view.View;
import android.view.View.OnClickListener;

import org.dralanex.R;

import com.afollestad.materialdialogs.MaterialDialog;
import unnamed.AppSettings;

final class StopAppClickListener implements OnClickListener
{
    /**
     * Read by all three confirm listeners through their outer reference, so it must point at a
     * live activity when the dialog is confirmed.
     */
    final MainActivity activity;
    
    StopAppClickListener(final MainActivity mainActivity)
    {
        this.activity = mainActivity;
    }
    
    @Override
    public final void onClick(final View view)
    {
        // Only the positive button gets a callback here. Cancel triggers no action in this code.
        // For example, with dark theme off and amoledTheme true, the dialog has a black
        // background, white text and the AMOLED confirm listener.
        if (AppSettings.getInstance(this.activity).isDarkTheme())
            new MaterialDialog.Builder(this.activity)
                    .title(R.string.stop_app)
                    .content(R.string.stop_app_desc)
                    .positiveText(R.string.dialog_ok)
                    .negativeText(android.R.string.cancel)
                    .backgroundColor(
                            this.activity.getResources().getColor(
                                    R.color.background_dark))
                    .titleColor(
                            this.activity.getResources().getColor(
                                    R.color.dark_theme_text_color))
                    .contentColor(
                            this.activity.getResources().getColor(
                                    R.color.dark_theme_text_color))
                    .positiveColor(
                            this.activity.getResources().getColor(
                                    R.color.dark_theme_text_color))
                    .negativeColor(
                            this.activity.getResources().getColor(
                                    R.color.dark_theme_setting_summary))
                    .onPositive(new DarkStopAppConfirmListener(this)).build().show();
        else if (MainActivity.amoledTheme)
            new MaterialDialog.Builder(this.activity)
                    .title(R.string.stop_app)
                    .content(R.string.stop_app_desc)
                    .positiveText(R.string.dialog_ok)
                    .negativeText(android.R.string.cancel)
                    .backgroundColor(
                            this.activity.getResources().getColor(
                                    R.color.tchat_black_amoled))
                    .titleColor(
                            this.activity.getResources().getColor(R.color.white))
                    .contentColor(
                            this.activity.getResources().getColor(R.color.white))
                    .positiveColor(
                            this.activity.getResources().getColor(R.color.white))
                    .negativeColor(
                            this.activity.getResources().getColor(R.color.white))
                    .onPositive(new AmoledStopAppConfirmListener(this)).build().show();
        else
            new MaterialDialog.Builder(this.activity)
                    .title(R.string.stop_app)
                    .content(R.string.stop_app_desc)
                    .positiveText(R.string.dialog_ok)
                    .negativeText(android.R.string.cancel)
                    .onPositive(new DefaultStopAppConfirmListener(this)).build().show();
        
    }
}
