/*
 * A fixed-size buffer for an outgoing frame and how many of its bytes to send.
 */
package com.example.honzenproj;

public class BleSendObj
{
	public byte[] m_Data;
	public int m_DataBytes;

	public BleSendObj(int size)
	{
		m_Data = new byte[size];
		m_DataBytes = 0;
	}
}
