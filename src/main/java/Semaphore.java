/**
 * Semaphore class for synchronisation in
 * inter-thread-communication.
 */
public class Semaphore
{
    public Semaphore() { this(0); }
    public Semaphore(int counter)
    {
        if (counter >= 0) this.counter = counter;
        else throw new IllegalArgumentException(
                              new StringBuffer().append(counter)
                                      .append(" < 0").toString());
    }

    public synchronized void release()
    {
        // Wecke einen eventuell schlafenden Watcher auf
        notify();
        counter++;
    }

    public synchronized void acquire() throws InterruptedException
    {
        while (counter == 0) wait();
        counter--;
    }

    // Feld zum Zählen der Verbräuche
    private int counter;
}
