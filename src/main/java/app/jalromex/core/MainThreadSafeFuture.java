package app.jalromex.core;

import android.os.Looper;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A future whose blocking reads refuse the main thread and which can time out after 15 units.
 */
public final class MainThreadSafeFuture<T> extends CompletableFuture<T>
{
    /**
     * Task which is responsible for triggering timeout.
     */
    public ScheduledFuture timeoutTask;

    /**
     * Schedules completing this future with a {@link TimeoutException} after 15 units of the given time unit.
     */
    public final void scheduleTimeout(final TimeUnit timeUnit)
    {
        // Each call replaces timeoutTask, so complete cancels only the latest timeout.
        final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        timeoutTask = scheduler.schedule(() ->
        {
            completeExceptionally(new TimeoutException());
        }, 15L, timeUnit);
    }

    @Override
    public boolean complete(final T value)
    {
        // Stops a pending timeout after a normal result. completeExceptionally does not cancel it.
        if(timeoutTask != null && !timeoutTask.isDone() && !timeoutTask.isCancelled())
        {
            timeoutTask.cancel(false);
        }
        return super.complete(value);
    }

    @Override
    public T get() throws InterruptedException, ExecutionException
    {
        final boolean currentThread = Looper.getMainLooper().isCurrentThread();
        // The assertion fires only with assertions enabled. The check below throws in every case.
        assert !currentThread : "Do not perform IO operations on the UI thread";
        if(currentThread)
        {
            throw new ExecutionException(new Exception("Do not perform IO operations on the UI thread"));
        }
        return super.get();
    }

    @Override
    public T join()
    {
        // Any failure, including main-thread use, timeout or cancellation, is swallowed, and join
        // returns null, which is indistinguishable from a null result.
        try
        {
            final boolean currentThread = Looper.getMainLooper().isCurrentThread();
            assert !currentThread : "Do not perform IO operations on the UI thread";
            if(currentThread)
            {
                throw new ExecutionException(new Exception("Do not perform IO operations on the UI thread"));
            }
            return super.join();
        }
        catch(final Exception e)
        {
        }
        return null;
    }
}
