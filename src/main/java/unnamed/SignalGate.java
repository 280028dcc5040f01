package unnamed;

/**
 * A thread signalling mechanism that allows threads to wait till a flag is
 * raised.
 */
public final class SignalGate {

    private volatile boolean signaled;
    
    public final synchronized void setOpen(boolean val) {
        if (val) {
            open();
        } else {
            close();
        }
    }

    /**
     * This wakes every waiting thread, and only when the flag goes from closed to open; a thread
     * that waits after that finds the flag raised and does not wait.
     */
    public final synchronized void open() {
        boolean wasSignaled = signaled;
        signaled = true;
        if (!wasSignaled) {
            // Only notify if the flag was not already raised
            notifyAll();
        }
    }

    public final synchronized void close() {
        signaled = false;
    }

    public final synchronized void await() throws InterruptedException {
        while (!signaled) {
            // Loop guards against spurious wakeups
            wait();
        }
    }
}
