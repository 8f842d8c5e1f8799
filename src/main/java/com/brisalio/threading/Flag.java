/*
 * Thread-safe boolean that wakes an optional Notifier on every set, even when the value does not
 * change.
 */
package com.brisalio.threading;

public class Flag
{
	private Notifier notifier;
	private Object mutex;
	private boolean value;
	
	public Flag(Notifier n)
	{
		notifier = n;
		mutex = new Object();
		value = false;
	}

	/**
	 * notifier stays null here, so set never wakes anyone.
	 */
	public Flag(){
		mutex = new Object();
	}
	
	public void set(boolean value)
	{
		synchronized(mutex)
		{
			this.value = value;
		}
		if( notifier != null ){
			notifier.wakeUp();
		}
	}
	
	public boolean get()
	{
		synchronized(mutex){
			return value;
		}
	}
}
