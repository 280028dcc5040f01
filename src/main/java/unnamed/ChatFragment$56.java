package unnamed;

final class ChatFragment$56 implements Runnable {
    final ChatFragment fragment;

    ChatFragment$56(final ChatFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        // 0 is View.VISIBLE. Chat and player are shown together.
        this.fragment.chatContainer.setVisibility(0);
        this.fragment.playerView.setVisibility(0);
    }
}
