/* Stand-in for the Kingdee Cosmic platform class kd.bos.threads.ThreadPools: named thread pools on
   java.util.concurrent. The submitting thread's RequestContext is copied into the task's thread. */
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;

public final class ThreadPools {

    private static final ExecutorService ONCE = Executors.newCachedThreadPool(daemonFactory("once"));

    private ThreadPools() {
    }

    public static ThreadPool newFixedThreadPool(String name, int size) {
        return new SimpleThreadPool(name, Executors.newFixedThreadPool(Math.max(1, size), daemonFactory(name)));
    }

    public static ThreadPool newFixedThreadPool(String name, int size, String group) {
        return newFixedThreadPool(name, size);
    }

    /** Runs the task once on a pool thread, fire and forget. */
    public static Future<?> executeOnce(String name, Runnable task) {
        return ONCE.submit(withContext(task));
    }

    static Runnable withContext(Runnable task) {
        RequestContext ctx = RequestContext.copy(RequestContext.get());
        return () -> {
            RequestContext before = RequestContext.get();
            RequestContext.set(ctx == null ? null : ctx.copy());
            try {
                task.run();
            } finally {
                RequestContext.set(before);
            }
        };
    }

    static <T> Callable<T> withContext(Callable<T> task) {
        RequestContext ctx = RequestContext.copy(RequestContext.get());
        return () -> {
            RequestContext before = RequestContext.get();
            RequestContext.set(ctx == null ? null : ctx.copy());
            try {
                return task.call();
            } finally {
                RequestContext.set(before);
            }
        };
    }

    private static ThreadFactory daemonFactory(String name) {
        AtomicInteger seq = new AtomicInteger();
        return r -> {
            Thread t = new Thread(r, name + "-" + seq.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
    }

    private static final class SimpleThreadPool implements ThreadPool {

        private final String name;

        private final ExecutorService executor;

        SimpleThreadPool(String name, ExecutorService executor) {
            this.name = name;
            this.executor = executor;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Future<?> submit(Runnable task) {
            return executor.submit(withContext(task));
        }

        @Override
        public <T> Future<T> submit(Callable<T> task) {
            return executor.submit(withContext(task));
        }

        @Override
        public void close() {
            executor.shutdown();
        }
    }
}
