/*
 * Blocks two daemon threads in SignalGate.await, waits until both are parked, opens the gate once,
 * and expects each thread to end within 5 s.
 */
package unnamed;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** SignalGate: threads wait until the gate opens. */
public class SignalGateTest {
    @Test
    public void openingWakesEveryThreadWaiting() throws Exception {
        SignalGate gate = new SignalGate();
        Thread[] waiters = new Thread[2];
        for (int i = 0; i < waiters.length; i++) {
            waiters[i] = new Thread(() -> {
                try {
                    gate.await();
                } catch (InterruptedException e) {
                    // ends the thread
                }
            });
            // A thread left blocked after a failure won't keep the JVM running.
            waiters[i].setDaemon(true);
            waiters[i].start();
        }
        for (Thread waiter : waiters) {
            // Opening before both threads block would test a gate that is already open, not the
            // waking.
            while (waiter.getState() != Thread.State.WAITING) {
                Thread.sleep(10);
            }
        }

        gate.open();
        for (Thread waiter : waiters) {
            waiter.join(5000);
            assertFalse(waiter.isAlive());
        }
    }
}
