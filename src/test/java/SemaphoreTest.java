/*
 * Checks the semaphore with real threads: acquire blocks until a release, two releases let two
 * blocked threads through, and a negative constructor argument is rejected. Each threaded test has
 * a timeout that ends a hang.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

public class SemaphoreTest
{
    @Test(timeout = 10000)
    public void acquireWaitsForRelease() throws Exception
    {
        Semaphore semaphore = new Semaphore();
        AtomicBoolean acquired = new AtomicBoolean();
        Thread waiter = new Thread(() -> {
            try {
                semaphore.acquire();
                acquired.set(true);
            } catch (InterruptedException e) {
                // the test fails below
            }
        });
        waiter.start();
        waiter.join(300);
        // After 300 ms the waiter must still be blocked, since nothing has been released.
        assertTrue(waiter.isAlive());
        semaphore.release();
        waiter.join();
        assertTrue(acquired.get());
    }

    @Test(timeout = 10000)
    public void twoReleasesWakeTwoWaiters() throws Exception
    {
        Semaphore semaphore = new Semaphore();
        Runnable acquire = () -> {
            try {
                semaphore.acquire();
            } catch (InterruptedException e) {
                // the test fails below
            }
        };
        Thread first = new Thread(acquire), second = new Thread(acquire);
        first.start();
        second.start();
        while (first.getState() != Thread.State.WAITING || second.getState() != Thread.State.WAITING) Thread.sleep(10);
        // Both releases happen before a woken waiter can take the monitor back.
        synchronized (semaphore) {
            semaphore.release();
            semaphore.release();
        }
        first.join(2000);
        second.join(2000);
        // This fails if the two releases let only one waiter through.
        assertFalse(first.isAlive() || second.isAlive());
    }

    @Test(expected = IllegalArgumentException.class)
    public void negativeCountThrows()
    {
        // A negative constructor argument must throw IllegalArgumentException.
        new Semaphore(-1);
    }
}
