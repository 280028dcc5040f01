package unnamed;

/**
 * Same as ChatAdapter$2: refreshes the row at the captured position.
 */
public final   class  ChatAdapter$3 implements Runnable {

    final    ChatAdapter adapter;
    final    int position;

        public  ChatAdapter$3(ChatAdapter adapter,int position){
            this.adapter = adapter;
            this.position = position;
        }

        @Override
        public final void run() {
        adapter.notifyItemChanged(position);
        }
    }
