package unnamed;

final class ChatFragment$67 implements Runnable {
    final ChatFragment fragment;

    ChatFragment$67(final ChatFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        // Skipped without an activity. The current page still scrolls to the bottom when its
        // adapter exists.
        if (this.fragment.activity != null) {
            this.fragment.applyConfiguration(this.fragment.activity.getResources().getConfiguration());
        }
        final ChatAdapter adapter = this.fragment.pagerAdapter.getPageAdapter(this.fragment.pager.getCurrentItem());
        if (adapter != null) {
            adapter.scrollToBottom();
        }
    }
}
