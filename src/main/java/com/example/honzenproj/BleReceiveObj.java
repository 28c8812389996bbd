/*
 * A fixed-size byte array plus the count of its bytes that are valid.
 */
package com.example.honzenproj;

public class BleReceiveObj
{
	public byte[] m_Data;
	public int m_DataBytes;

	public BleReceiveObj(int size)
	{
		m_Data = new byte[size];
		m_DataBytes = 0;
	}
}
