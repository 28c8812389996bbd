package com.example.honzenproj;

/**
 * An auto-reset event between threads: setEvent wakes one waiter, and a successful wait clears
 * the event again.
 */
public class Event
{
	private boolean m_isSet = false;

	public synchronized void setEvent()
	{
		m_isSet = true;
		notifyAll();
	}

	public synchronized void resetEvent()
	{
		m_isSet = false;
	}

	public synchronized void waitEvent()
	{
		while(!m_isSet)
		{
			try {
				wait();
			} catch (InterruptedException e) {
				return;
			}
		}
		m_isSet = false;
	}

	/** Returns true when the event was set within ms milliseconds. */
	public synchronized boolean waitEvent(int ms)
	{
		long end = System.currentTimeMillis() + ms;
		long left = ms;
		while(!m_isSet && left > 0)
		{
			try {
				wait(left);
			} catch (InterruptedException e) {
				break;
			}
			left = end - System.currentTimeMillis();
		}
		boolean res = m_isSet;
		m_isSet = false;
		return res;
	}
}
