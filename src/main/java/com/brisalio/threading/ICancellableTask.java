/*
 * Common contract for tasks that can be started, cancelled and report completion to registered
 * listeners.
 */
package com.brisalio.threading;

public interface ICancellableTask
{
	public static interface ICompletionListener
	{
		public void onTaskComplete(ICancellableTask task);
	}
	
	public void start();
	public void cancel();
	public void addCompletionListener(ICompletionListener listener);
	public void removeCompletionListener(ICompletionListener listener);
}
