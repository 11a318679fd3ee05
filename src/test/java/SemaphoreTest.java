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
        assertTrue(waiter.isAlive());
        semaphore.release();
        waiter.join();
        assertTrue(acquired.get());
    }

    @Test(expected = IllegalArgumentException.class)
    public void negativeCountThrows()
    {
        new Semaphore(-1);
    }
}
