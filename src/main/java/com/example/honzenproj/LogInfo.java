/*
 * Holds whether the user is logged in to the connected device; MainActivity and BluetoothLeService
 * set the field directly.
 */
package com.example.honzenproj;

public class LogInfo
{
	public boolean m_isLogIn = false;

	public boolean isLogIn()
	{
		return m_isLogIn;
	}
}
