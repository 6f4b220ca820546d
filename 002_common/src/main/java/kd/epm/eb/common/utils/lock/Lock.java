/*
 * Runs a piece of work while holding a distributed lock, and fails fast with a business exception
 * when the lock cannot be obtained in time.
 */
package kd.epm.eb.common.utils.lock;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;

/**
 * 分布式锁下执行一段逻辑
 */
public class Lock {

    private Lock() {
    }

    /**
     * 取得锁后执行，等待超过 waitMillis 仍未取得锁时报错
     */
    public static void lock(Runnable runnable, String key, long waitMillis) {
        // Lock names are prefixed with "eb_lock_", so the same key from any caller contends for
        // the same lock.
        DLock lock = DLock.create("eb_lock_" + key).fastMode();
        // Waits at most waitMillis for the lock, then reports the operation as busy instead of
        // running the work.
        if (!lock.tryLock(waitMillis)) {
            throw new KDBizException(ResManager.loadKDString("操作繁忙，请稍后再试。", "Lock_0", "epm-eb-common"));
        }
        try {
            runnable.run();
        } finally {
            // Released in finally, so an exception from the work does not leave the lock held.
            // This is reached only after the lock was acquired.
            lock.unlock();
        }
    }
}
