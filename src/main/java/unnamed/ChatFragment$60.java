package unnamed;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.NumberPicker;

import com.afollestad.materialdialogs.MaterialDialog;

final class ChatFragment$60 implements View.OnClickListener {
    final ChatFragment fragment;
    final NumberPicker val$hourPicker;
    final NumberPicker val$minutePicker;
    final SharedPreferences val$preferences;
    final MaterialDialog val$dialog;

    ChatFragment$60(final ChatFragment fragment, final NumberPicker val$hourPicker, final NumberPicker val$minutePicker, final SharedPreferences val$preferences, final MaterialDialog val$dialog) {
        this.fragment = fragment;
        this.val$hourPicker = val$hourPicker;
        this.val$minutePicker = val$minutePicker;
        this.val$preferences = val$preferences;
        this.val$dialog = val$dialog;
    }

    @Override
    public final void onClick(final View view) {
        // Both values are stored, each with its own apply(), before startSleepTimer runs. The
        // dialog closes only after the timer is started.
        final int value = this.val$hourPicker.getValue();
        final int value2 = this.val$minutePicker.getValue();
        this.val$preferences.edit().putInt("sleepHour", value).apply();
        this.val$preferences.edit().putInt("sleepMin", value2).apply();
        this.fragment.chatController.startSleepTimer();
        this.val$dialog.dismiss();
    }
}
