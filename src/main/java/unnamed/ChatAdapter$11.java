package unnamed;

/**
 * Full redraw, then a jump to the newest line when there are at least two.
 */
public final   class  ChatAdapter$11 implements Runnable {

    final    ChatAdapter adapter;

        public  ChatAdapter$11(ChatAdapter adapter){
            this.adapter = adapter;
        }

        @Override
        public final void run() {
            adapter.notifyDataSetChanged();
            if (adapter.recyclerView != null && adapter.messages.size() > 1) {
             adapter.recyclerView.scrollToPosition(adapter.messages.size() - 1);
            }
        }
    }
