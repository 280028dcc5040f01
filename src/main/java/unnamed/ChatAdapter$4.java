package unnamed;

public final     class  ChatAdapter$4 implements Runnable {

    final    ChatAdapter adapter;

        public  ChatAdapter$4(ChatAdapter adapter){
            this.adapter = adapter;
        }

        /**
         * Leaves search mode. Lines held in history (newest first) are appended oldest first, then
         * history is cleared so they are never added twice.
         */
        @Override
        public final void run() {
            java.util.Collections.reverse(adapter.channelHolder.history);
            adapter.messages.addAll(adapter.channelHolder.history);
            adapter.channelHolder.history.clear();
            adapter.filterActive = false;
            adapter.filtering = false;
            adapter.notifyDataSetChanged();
        }
}
