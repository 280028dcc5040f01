/*
 * Posted to the main thread by UserInfoCallback: points the row's name click at
 * BindNameClickListener and shows the looked-up display name.
 */
package unnamed;

final class BindNameRunnable implements Runnable {
    final UserInfoCallback callback;

    BindNameRunnable(UserInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void run() {
        callback.holder.nameView.setOnClickListener(new BindNameClickListener(this));
        // org.json reads a JSON null as the text "null", so that text is skipped as well.
        if (callback.channel.description != null && !callback.channel.description.equalsIgnoreCase("null")) {
            callback.holder.nameView.setText(callback.channel.description);
        }
    }
}
