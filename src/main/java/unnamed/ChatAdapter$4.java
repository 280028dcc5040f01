package unnamed;

public final     class  ChatAdapter$4 implements Runnable {

    final    ChatAdapter adapter;

        public  ChatAdapter$4(ChatAdapter adapter){
            this.adapter = adapter;
        }

        /**
         * Leaves search mode. Lines held in history go onto the page as new lines do: oldest
         * first, blocked users' left out, and each taken from history so it is never added twice.
         */
        @Override
        public final void run() {
            adapter.filterActive = false;
            adapter.filtering = false;
            adapter.activity.chatFragment.onChannelUpdated(adapter.channelHolder.key, null);
            adapter.notifyDataSetChanged();
        }
}
