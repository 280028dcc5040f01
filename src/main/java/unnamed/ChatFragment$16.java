package unnamed;

public final class ChatFragment$16 implements Runnable {
    final ChatFragment fragment;

    public ChatFragment$16(final ChatFragment chatFragment) {
        this.fragment = chatFragment;
    }

    @Override
    public final void run() {
        this.fragment.loadStreamAt(this.fragment.getCurrentPageAdapter());
    }
}
