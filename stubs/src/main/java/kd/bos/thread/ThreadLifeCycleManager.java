/* Stand-in for the Kingdee Cosmic platform class kd.bos.thread.ThreadLifeCycleManager: wraps an executor so that
   each task runs with the RequestContext of the thread that submitted it. */
package kd.bos.thread;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;

public final class ThreadLifeCycleManager {

    private ThreadLifeCycleManager() {
    }

    public static ExecutorService wrapExecutorService(ExecutorService executor) {
        return new ContextExecutorService(executor);
    }

    private static final class ContextExecutorService extends AbstractExecutorService {

        private final ExecutorService delegate;

        ContextExecutorService(ExecutorService delegate) {
            this.delegate = delegate;
        }

        @Override
        public void execute(Runnable command) {
            RequestContext ctx = RequestContext.copy(RequestContext.get());
            delegate.execute(() -> {
                RequestContext before = RequestContext.get();
                RequestContext.set(ctx);
                try {
                    command.run();
                } finally {
                    RequestContext.set(before);
                }
            });
        }

        @Override
        public void shutdown() {
            delegate.shutdown();
        }

        @Override
        public List<Runnable> shutdownNow() {
            return new ArrayList<>(delegate.shutdownNow());
        }

        @Override
        public boolean isShutdown() {
            return delegate.isShutdown();
        }

        @Override
        public boolean isTerminated() {
            return delegate.isTerminated();
        }

        @Override
        public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
            return delegate.awaitTermination(timeout, unit);
        }
    }
}
