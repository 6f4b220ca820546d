/* Stand-in for the Kingdee Cosmic platform interface kd.bos.threads.ThreadPool: a named pool of worker threads. */
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public interface ThreadPool {

    String getName();

    Future<?> submit(Runnable task);

    <T> Future<T> submit(Callable<T> task);

    void close();
}
