/*
 * Runs tasks that wait for messages: start asks the subclass for a Mailbox wired to one shared
 * Notifier and registers it with a single static ProcessingThread. That thread blocks on the
 * notifier, pops at most one mail from each registered mailbox per wake-up, and posts each to its
 * task's handler, where onMailReceived decides whether the task is done. Finished or cancelled
 * tasks are removed from the thread. The thread exits and clears itself once no tasks remain, so
 * the next start creates a new one.
 */
package com.brisalio.threading;

import android.os.Handler;
import android.util.Log;
import android.util.Pair;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class MailboxTask implements ICancellableTask
{
	private static final Notifier notifier = new Notifier();
	private static ProcessingThread thread = null;
	private static final Object threadLock = new Object();
	
	protected Handler handler;
	protected ArrayList<ICompletionListener> completionListeners;
	protected boolean cancelled;
	
	public MailboxTask(Handler handler)
	{
		this.handler = Preconditions.checkNotNull(handler);
		this.completionListeners = new ArrayList<ICompletionListener>();
		this.cancelled = false;
	}
	
	public void start()
	{
		Mailbox mailbox = setupEvent(notifier);
		
		if( mailbox != null ){
			synchronized( threadLock ){
				if( thread == null ){
					thread = new ProcessingThread();
					thread.start();
				}
				thread.addTask(this, mailbox);
			}
		}
		else{
			// No mailbox means nothing to wait for; a null mail is posted so the task still
			// completes and its listeners fire.
			mailReceived( null );
		}
	}
	
	protected void mailReceived(final Object mail){	
		handler.post(new Runnable(){
			public void run(){
				synchronized(MailboxTask.this){
					boolean done = true;
					// Cancelled tasks skip onMailReceived and count as done.
					if( !cancelled ){
						done = onMailReceived(mail);
					}
					
					if( done ){
						synchronized( threadLock ){
							if( thread != null ){
								thread.taskComplete(MailboxTask.this);
							}
						}
						
						for(ICompletionListener listener : completionListeners){
							listener.onTaskComplete(MailboxTask.this);
						}
						completionListeners.clear();
					}
				}
			}
		});
	}
	
	public synchronized void cancel(){
		if( !cancelled ){
			cancelled = true;
			// Completes the task now instead of waiting for its next mail.
			mailReceived( null );
		}
	}
	
	public synchronized void addCompletionListener(ICompletionListener listener){
		completionListeners.add(listener);
	}
	public synchronized void removeCompletionListener(ICompletionListener listener){
		completionListeners.remove(listener);
	}
	
	protected abstract Mailbox setupEvent(Notifier notifier);
	
	protected abstract boolean onMailReceived(Object mail);
	
	private static class ProcessingThread extends Thread
	{
		private ArrayList<Pair<MailboxTask, Mailbox>> tasks;
		
		public ProcessingThread(){
			tasks = new ArrayList<Pair<MailboxTask, Mailbox>>();
		}

		@Override
		public void run() 
		{
			Log.i("mailbox", "starting thread");
			
			while( true ){
				
				synchronized( threadLock ){
					if( tasks.size() == 0 ){
						Log.i("mailbox", "shutting down");
						// Cleared under threadLock, so start, which holds the same lock, either
						// adds to this thread before it checks the list or creates a new thread.
						thread = null;
						return;
					}
					Log.i("mailbox", "waiting on " + tasks.size() + " tasks");
				}
				
				// Blocks outside threadLock so addTask and taskComplete can take the lock
				// meanwhile.
				notifier.block();
				
				synchronized( threadLock ){
					for( Pair<MailboxTask, Mailbox> task_mailbox : tasks ){
						Object mail = task_mailbox.second.pop();
						if( mail != null ){
							Log.i("mailbox", "got mail: " + mail.toString());
							task_mailbox.first.mailReceived(mail);
						}
					}
				}
			}
		}
		
		public void addTask(MailboxTask task, Mailbox mailbox){
			Log.i("mailbox", "adding task: " + task);
			synchronized( threadLock ){
				tasks.add( new Pair<MailboxTask, Mailbox>(task, mailbox) );
			}
		}
		
		public void taskComplete(MailboxTask task){
			Log.i("mailbox", "task complete: " + task);
			synchronized( threadLock ){
				Iterator<Pair<MailboxTask, Mailbox>> it = tasks.iterator();
				
				while( it.hasNext() ){
					Pair<MailboxTask, Mailbox> p = it.next();
					if( p.first == task ){
						it.remove();
					}
				}
				// The wake-up makes run check the list again, letting the thread exit when this
				// was the last task.
				notifier.wakeUp();
			}
		}
	}
}
