package com.example.honzenproj;

/**
 * A byte ring buffer between the Bluetooth callbacks and the threads that read the stream. When
 * full, the oldest bytes are overwritten.
 */
public class DataBuf
{
	private byte[] m_Buf;
	private int m_Head = 0;
	private int m_Count = 0;

	public DataBuf(int size)
	{
		m_Buf = new byte[size];
	}

	public synchronized void write(byte[] data, int len)
	{
		for(int i = 0; i < len; i++)
		{
			m_Buf[(m_Head + m_Count) % m_Buf.length] = data[i];
			if(m_Count < m_Buf.length)
				m_Count++;
			else
				m_Head = (m_Head + 1) % m_Buf.length;
		}
	}

	/** Moves up to dst.length bytes into dst and returns how many. */
	public synchronized int read(byte[] dst)
	{
		int n = Math.min(dst.length, m_Count);
		for(int i = 0; i < n; i++)
		{
			dst[i] = m_Buf[m_Head];
			m_Head = (m_Head + 1) % m_Buf.length;
		}
		m_Count -= n;
		return n;
	}
}
