package com.nokia.mid.ui;

/**
 * Stand-in for the device's vendor UI class of the same name, which sets the display backlight.
 * The build's MIDP host has no such control, so setting the lights does nothing here.
 */
public class DeviceControl
{

	/**
	 * Sets light num (0 is the display backlight) to level 0 to 100; does nothing here.
	 */
	public static void setLights(int num, int level)
	{
	}
}
