/*
 * Shows a looked-up display name and caches it as the channel's description, so the channel's next
 * edit-mode bind uses DeleteClickListener with no lookup.
 */
package unnamed;

import android.view.View;

final class ShowNameRunnable implements Runnable {
    final UserLookupCallback callback;
    final String name;

    ShowNameRunnable(UserLookupCallback callback, String name) {
        this.callback = callback;
        this.name = name;
    }

    @Override
    public final void run() {
        // A null value, or the text "null", leaves the row untouched.
        if (name != null && !name.equalsIgnoreCase("null")) {
            callback.holder.nameView.setText(name);
            callback.channel.description = name;
            callback.holder.nameView.setVisibility(View.VISIBLE);
        }
    }
}
