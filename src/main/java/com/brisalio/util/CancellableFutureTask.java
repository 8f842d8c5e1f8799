/*
 * Runs a Callable or Runnable like a FutureTask and fires listeners registered through addListener
 * from done(), which FutureTask calls once the task finishes. cancel records success in a flag
 * that isCancelled reports and done() consults. immediate and immediateFailure run their task
 * synchronously before returning, so the future is already complete when handed out.
 */
package com.brisalio.util;

import com.google.common.util.concurrent.ExecutionList;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;

/**
 * A ListenableFuture type that can be cancelled and allows subsequent invocation
 * of listeners. Can also be run synchronously, in which case listeners will
 * fire immediately.
 *
 * @param <T> The type of the future result
 */
public class CancellableFutureTask<T> extends FutureTask<T> implements ListenableFuture<T> {
	/**
	 * Guava list of listener and executor pairs; once execute() has run, each later add runs its
	 * listener straight away.
	 */
	private final ExecutionList executionList = new ExecutionList();
	private boolean cancelled = false;
	
	public CancellableFutureTask(final Runnable runnable, final T result) {
		super(runnable, result);
	}

	public CancellableFutureTask(final Callable<T> callable) {
		super(callable);
	}
	
	@Override
	public void addListener(final Runnable listener, final Executor exec) {
		executionList.add(listener, exec);
	}

	@Override
	public synchronized boolean cancel(final boolean mayInterruptIfRunning) {
		// The flag is set only when FutureTask accepted the cancellation; a task that has already
		// finished returns false and stays uncancelled.
		if (!super.cancel(mayInterruptIfRunning))
			return false;
		cancelled = true;
		return true;
	}

	@Override
	public synchronized boolean isCancelled() {
		return cancelled;
	}
	
	@Override
	protected synchronized void done() {
		if (!cancelled)
			executionList.execute();
	}

    /**
     * get() on the result returns value without blocking.
     */
    public static <T> ListenableFuture<T> immediate (final T value) {
        final Callable<T> callable = new Callable<T>() {
            @Override public T call() throws Exception { return value; }
        };
        
        final CancellableFutureTask<T> future = new CancellableFutureTask<T>(callable);
        future.run();
        return future;

    }
    
    /**
     * The task throws e when run, so get() on the result throws an ExecutionException whose cause
     * is e.
     */
    public static <T> ListenableFuture<T> immediateFailure (final Exception e) {
        final Callable<T> callable = new Callable<T>() {
            @Override public T call() throws Exception { throw e; }
        };
        
        final CancellableFutureTask<T> future = new CancellableFutureTask<T>(callable);
        future.run();
        return future;
    }
}
