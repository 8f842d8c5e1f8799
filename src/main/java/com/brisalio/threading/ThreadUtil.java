/*
 * Shared executors, plus a helper that delivers ListenableFuture results to a listener, by default
 * on the main thread.
 */
package com.brisalio.threading;

import android.os.Handler;
import android.os.Looper;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.Executor;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadUtil
{
	/**
	 * A SynchronousQueue holds nothing, so with five threads busy the default policy rejects
	 * further tasks with RejectedExecutionException; idle threads beyond one end after a second.
	 */
	public static final ThreadPoolExecutor threadpool = new ThreadPoolExecutor(1, 5, 1, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
	
	/**
	 * Starts a new thread for each command.
	 */
	public static final Executor threadExecutor = new Executor()
	{
		@Override
		public void execute(Runnable command)
		{
			new Thread(command).start();
		}
	};
	
	private static Executor uiThreadExecutor = null;
	
	public static Executor getUiThreadExecutor()
	{
		// Built on first use around a Handler for the main Looper.
		if (uiThreadExecutor == null)
		{
			final Handler handler = new Handler(Looper.getMainLooper());
			uiThreadExecutor = new Executor()
			{
				@Override
				public void execute(Runnable runnable)
				{
					handler.post(runnable);
				}
			};
		}
		
		return uiThreadExecutor;
	}
	
	public static interface IFutureListener<T>
	{
		public void onFutureComplete(T result);
		
		public void onFutureError(Exception ex);
	}
	
	public static <T> void addFutureListener(final ListenableFuture<T> future, final IFutureListener<T> listener)
	{
		addFutureListener(future, listener, getUiThreadExecutor());
	}
	
	public static <T> void addFutureListener(final ListenableFuture<T> future, final IFutureListener<T> listener, Executor executor)
	{
		future.addListener(new Runnable()
		{
			@Override
			public void run()
			{
				// A cancelled future calls neither callback; exceptions from get, such as
				// ExecutionException, go to onFutureError instead.
				if (!future.isCancelled())
				{
					T result;
					try
					{
						result = future.get();
					}
					catch (Exception ex)
					{
						listener.onFutureError(ex);
						return;
					}
					listener.onFutureComplete(result);
				}
			}
		}, executor);
	}
}
