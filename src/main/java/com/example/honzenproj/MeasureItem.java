/*
 * One measured quantity with its unit and display range; fValue is overwritten by each state frame
 * the receive thread parses.
 */
package com.example.honzenproj;

public class MeasureItem
{
	public String strName;
	public String strUnit;
	public float fMin;
	public float fMax;
	public float fValue;

	public MeasureItem(String name, String unit, float min, float max)
	{
		strName = name;
		strUnit = unit;
		fMin = min;
		fMax = max;
		fValue = 0;
	}
}
