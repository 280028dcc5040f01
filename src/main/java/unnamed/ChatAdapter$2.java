package unnamed;

/**
 * Refreshes one row. The position must still be valid when this runs.
 */
public final class ChatAdapter$2 implements Runnable {

    final ChatAdapter adapter;
    final int position;

        public ChatAdapter$2(ChatAdapter adapter, int position){
            this.adapter = adapter;
            this.position = position;
        }

        @Override
        public final void run() {
            adapter.notifyItemChanged(position);
        }
    }
