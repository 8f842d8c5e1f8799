/*
 * Runs doInBackground on the given executor, then passes its result to doInForeground on the
 * handler's thread and tells completion listeners there. The foreground step, cancel and listener
 * changes all lock on the task, so a cancel cannot land halfway through delivery. A task cancelled
 * before its background work ends posts nothing, so its listeners are never called.
 */
package com.brisalio.threading;

import android.os.Handler;

import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

public abstract class BackgroundTask<In, Out> implements ICancellableTask
{
	/**
	 * Shared with ThreadUtil, so callers can pass either one as the executor.
	 */
	public static final ThreadPoolExecutor threadpool = ThreadUtil.threadpool;
	
	public static final Executor threadExecutor = ThreadUtil.threadExecutor;
	
	protected Handler handler;
	protected Executor executor;
	protected ArrayList<ICompletionListener> completionListeners;
	protected boolean cancelled;
	protected In param;
	
	public BackgroundTask(Handler handler, Executor executor, In param)
	{
		this.handler = handler;
		this.executor = executor;
		this.param = param;
		this.completionListeners = new ArrayList<ICompletionListener>(1);
		this.cancelled = false;
	}
	
	public void start()
	{
		executor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				Out result = null;
				try
				{
					// Any exception is printed and leaves result null, so doInForeground may
					// receive null.
					result = doInBackground(param);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				if (!cancelled)
				{
					final Out resultFinal = result;
					handler.post(new Runnable(){
						public void run(){
							synchronized(BackgroundTask.this){
								// Checked again because cancel may run after the background check
								// but before this posted runnable runs; listeners still fire in
								// that case.
								if(!cancelled){
									doInForeground(resultFinal);
								}
								
								for(ICompletionListener listener : completionListeners){
									listener.onTaskComplete(BackgroundTask.this);
								}
								// Cleared so a later delivery does not call these listeners again.
								completionListeners.clear();
							}
						}
					});
				}
			}
		});
	}
	
	public synchronized void cancel(){
		cancelled = true;
	}
	
	public synchronized void addCompletionListener(ICompletionListener listener){
		completionListeners.add(listener);
	}
	
	public synchronized void removeCompletionListener(ICompletionListener listener){
		int index = completionListeners.indexOf(listener);
		if( index >= 0 ){
			completionListeners.remove(index);
		}
	}
	
	public abstract Out doInBackground(In param);
	
	public abstract void doInForeground(Out output);
}
