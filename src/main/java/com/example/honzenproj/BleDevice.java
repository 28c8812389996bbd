/*
 * Holds the address and display name of one Bluetooth device.
 */
package com.example.honzenproj;

public class BleDevice
{
	public String m_str_addr;
	public String m_str_name;

	public BleDevice(String addr, String name)
	{
		m_str_addr = addr;
		m_str_name = name;
	}
}
