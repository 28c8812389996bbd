/*
 * A binary lock over a one-permit semaphore; lock waits without reacting to interrupts, and unlock
 * may be called from any thread.
 */
package com.example.honzenproj;

import java.util.concurrent.Semaphore;

public class Mutex
{
	private final Semaphore m_sem = new Semaphore(1);

	public void lock()
	{
		m_sem.acquireUninterruptibly();
	}

	public void unlock()
	{
		m_sem.release();
	}
}
