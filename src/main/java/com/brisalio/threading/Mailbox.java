/*
 * Bounded FIFO message queue guarded by its own lock; each successful push wakes the optional
 * Notifier so a waiting thread can pop.
 */
package com.brisalio.threading;

import java.util.LinkedList;
import java.util.List;

public class Mailbox<T>
{
	private int limit;
	private Object mutex;
	private Notifier notifier;
	private List<T> queue;
	
	private void init(int message_limit, Notifier n)
	{
		// A negative limit makes the queue unbounded; the constructors without a limit use 10.
		limit = message_limit;
		notifier = n;
		mutex = new Object();
		queue = new LinkedList<T>();
	}
	
	public Mailbox()
	{
		init(10, null);
	}
	
	public Mailbox(int message_limit, Notifier n)
	{
		init(message_limit, n);
	}
	
	public Mailbox(Notifier n)
	{
		init(10, n);
	}
	
	private boolean push(boolean front, T item)
	{
		boolean success = false;
		
		synchronized(mutex){
			if( limit < 0 || queue.size() < limit ){
				if(front){
					queue.add(0, item);
				}
				else{
					queue.add( item );
				}
				success = true;
			}
		}
		
		// Woken outside the lock, and only when the item was stored; a full queue returns false
		// and wakes nobody.
		if(notifier != null && success ){
			notifier.wakeUp();
		}
		
		return success;
	}
	
	public boolean push(T item)
	{
		return push(false, item);
	}
	
	public boolean push_front(T item)
	{
		return push(true, item);
	}
	
	public T pop()
	{
		synchronized(mutex){
			T item;
			if(queue.size() > 0){
				item = queue.get(0);
				queue.remove(0);
			}
			else{
				// An empty queue yields null, so a null item cannot be told apart from no mail.
				item = null;
			}
			return item;
		}
	}
	
	public void setNotifier(Notifier n)
	{
		synchronized(mutex){
			notifier = n;
		}
	}
}
