package com.brisalio.threading;

/**
 * A counting wake-up signal shared by producers and waiting workers. Each wakeUp releases one
 * blocked waiter, and a wakeUp that comes while nobody waits is kept for the next block().
 * An interrupted block() returns early with the thread's interrupt flag set.
 */
public class Notifier
{
	private int pending = 0;

	public synchronized void block()
	{
		while (pending == 0)
		{
			try {
				wait();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
		pending--;
	}

	public synchronized void wakeUp()
	{
		pending++;
		notify();
	}
}
