package unnamed;

import android.content.SharedPreferences;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;

final class ChatFragment$61 implements View.OnClickListener {
    final ChatFragment fragment;
    final SharedPreferences val$preferences;
    final MaterialDialog val$dialog;

    ChatFragment$61(final ChatFragment fragment, final SharedPreferences val$preferences, final MaterialDialog val$dialog) {
        this.fragment = fragment;
        this.val$preferences = val$preferences;
        this.val$dialog = val$dialog;
    }

    @Override
    public final void onClick(final View view) {
        // The pickers are ignored. Both fields are reset to 0 before the timer is cancelled and
        // the dialog closed.
        this.val$preferences.edit().putInt("sleepHour", 0).apply();
        this.val$preferences.edit().putInt("sleepMin", 0).apply();
        this.fragment.chatController.cancelSleepTimer();
        this.val$dialog.dismiss();
    }
}
