/*
 * ExecutorService that starts a new RequestThread for each execute call, and that thread runs
 * requestWrapper.future. The Runnable passed to execute is not the work that thread runs. No
 * thread is kept or tracked, so the other methods return fixed values.
 */
package app.jalromex.core;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Starts a new RequestThread running the wrapped request on each execute call.
 *
 * The other ExecutorService operations do nothing.
 *
 */
public final class ThreadPerTaskExecutor implements ExecutorService {

    /**
     * The same request is given to every thread that execute starts.
     */
    public final HttpRequest requestWrapper;

    /**
     * Constructor
     *
     * @param requestWrapper the HttpRequest wrapper
     */
    public ThreadPerTaskExecutor(HttpRequest requestWrapper) {
        this.requestWrapper = requestWrapper;
    }


    @Override
    public final void execute(Runnable work) {
        // Calling execute twice starts two threads that both run the same future.
        RequestThread thread = new RequestThread(requestWrapper);
        thread.start();
    }

    @Override
    public final void shutdown() {

    }

    @Override
    public final List<Runnable> shutdownNow() {
        // Callers get no Futures or task lists back, so they cannot wait on or cancel work through
        // this executor.
        return null;
    }

    @Override
    public final boolean isShutdown() {
        return false;
    }

    @Override
    public final boolean isTerminated() {
        return false;
    }

    @Override
    public final boolean awaitTermination(long timeout, TimeUnit unit) {
        return false;
    }

    @Override
    public final <T> Future<T> submit(Callable<T> task) {
        return null;
    }

    @Override
    public final <T> Future<T> submit(Runnable task, T result) {
        return null;
    }

    @Override
    public final Future<?> submit(Runnable task) {
        return null;
    }

    @Override
    public final <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks) {
        return null;
    }

    @Override
    public final <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit) {
        return null;
    }

    @Override
    public final <T> T invokeAny(Collection<? extends Callable<T>> tasks) {
        return null;
    }

    @Override
    public final <T> T invokeAny(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit) {
        return null;
    }

}
