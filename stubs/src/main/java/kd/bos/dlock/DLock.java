/* Stand-in for the Kingdee Cosmic platform class kd.bos.dlock.DLock: a distributed lock by key. Here it is an
   in-process lock per key (a one-permit semaphore, so another thread may release it, as the callers do when the
   work moves to a pool thread). close() releases the lock when this handle holds it. */
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class DLock implements AutoCloseable {

    private static final Map<String, Semaphore> LOCKS = new ConcurrentHashMap<>();

    private final String key;

    private final Semaphore semaphore;

    private volatile boolean held;

    private boolean fastMode;

    private DLock(String key) {
        this.key = key;
        this.semaphore = LOCKS.computeIfAbsent(key, k -> new Semaphore(1));
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    /** Fast mode only changes how the real platform stores the lock; kept as a flag. */
    public DLock fastMode() {
        this.fastMode = true;
        return this;
    }

    public synchronized void lock() {
        if (held) {
            return;
        }
        semaphore.acquireUninterruptibly();
        held = true;
    }

    public synchronized boolean tryLock() {
        if (held) {
            return true;
        }
        held = semaphore.tryAcquire();
        return held;
    }

    public synchronized boolean tryLock(long waitMillis) {
        if (held) {
            return true;
        }
        try {
            held = semaphore.tryAcquire(Math.max(0L, waitMillis), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            held = false;
        }
        return held;
    }

    public synchronized void unlock() {
        if (held) {
            held = false;
            semaphore.release();
        }
    }

    @Override
    public void close() {
        unlock();
    }
}
