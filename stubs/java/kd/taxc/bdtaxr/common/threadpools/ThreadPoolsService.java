// Stand-in for the tax base library: the task pool; every task runs inline in the calling thread.
package kd.taxc.bdtaxr.common.threadpools;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

public class ThreadPoolsService {

    private static final ThreadPoolsService INSTANCE = new ThreadPoolsService();

    public static ThreadPoolsService getInstance() {
        return INSTANCE;
    }

    /** Runs every batch of the task; a failing batch does not stop the others. */
    public void submit(Task task) {
        submitReturnFuture(task);
    }

    /** Runs every batch of the task; one finished future per batch. */
    public List<Future<Object>> submitReturnFuture(Task task) {
        List<Future<Object>> futures = new ArrayList<>();
        for (Object batch : task.getValue()) {
            CompletableFuture<Object> future = new CompletableFuture<>();
            try {
                future.complete(task.executor(batch));
            } catch (RuntimeException e) {
                future.completeExceptionally(e);
            }
            futures.add(future);
        }
        return futures;
    }

    public <T> Future<T> submitFutrue(Callable<T> callable) {
        CompletableFuture<T> future = new CompletableFuture<>();
        try {
            future.complete(callable.call());
        } catch (Exception e) {
            future.completeExceptionally(e);
        }
        return future;
    }
}
