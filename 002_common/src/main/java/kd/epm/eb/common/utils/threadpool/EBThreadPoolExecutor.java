/*
 * A ThreadPoolExecutor whose threads all come from one factory. The factory names each thread
 * eb-pool-N, taking N from a counter shared by every pool of this class, and marks it daemon. An
 * exception that reaches afterExecute is logged; tasks wrapped by submit keep their exception
 * inside the Future instead. A shared pool of four threads with an unbounded queue serves
 * executeOnce, which appends the task name to the worker's thread name for as long as the task
 * runs.
 */
package kd.epm.eb.common.utils.threadpool;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * EB 的线程池：守护线程，任务异常写日志
 */
public class EBThreadPoolExecutor extends ThreadPoolExecutor {

    private static final Log log = LogFactory.getLog(EBThreadPoolExecutor.class);

    private static final AtomicInteger SEQ = new AtomicInteger();

    /**
     * Daemon threads do not keep the JVM from exiting. The counter is static, so numbers are
     * unique across all instances, e.g. eb-pool-1, eb-pool-2, and so on.
     */
    private static final ThreadFactory FACTORY = r -> {
        Thread t = new Thread(r, "eb-pool-" + SEQ.incrementAndGet());
        t.setDaemon(true);
        return t;
    };

    /** 一次性任务用的共享线程池 */
    private static final EBThreadPoolExecutor ONCE_POOL = new EBThreadPoolExecutor(4, 4, 60L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>());

    static {
        // Allowing core threads to time out lets the four threads end after 60 seconds idle, so
        // the shared pool holds no threads while unused.
        ONCE_POOL.allowCoreThreadTimeOut(true);
    }

    public EBThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
            BlockingQueue<Runnable> workQueue) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, FACTORY);
    }

    public EBThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
            BlockingQueue<Runnable> workQueue, RejectedExecutionHandler handler) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, FACTORY, handler);
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        super.afterExecute(r, t);
        // The throwable is non-null only when the task itself threw; the task keeps running to
        // completion either way and the error is only logged here.
        if (t != null) {
            log.error("EBThreadPoolExecutor task error", t);
        }
    }

    /** 在共享线程池中执行一次任务 */
    public static void executeOnce(Runnable task, String name) {
        // Core and maximum size are both 4 and the queue has no set bound, so execute queues tasks
        // rather than rejecting them once all four threads are busy.
        ONCE_POOL.execute(() -> {
            String old = Thread.currentThread().getName();
            Thread.currentThread().setName(old + "-" + name);
            try {
                task.run();
            } finally {
                // Restored in finally, so a reused worker does not carry the last task's name even
                // when the task throws. For example, eb-pool-3 becomes eb-pool-3-sync during the
                // task and returns to eb-pool-3 after it.
                Thread.currentThread().setName(old);
            }
        });
    }
}
