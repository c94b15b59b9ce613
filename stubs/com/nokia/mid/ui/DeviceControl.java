// Stand-in for the Nokia UI API's control of the device's lights and vibra: the emulated phone
// has neither, so these do nothing.
package com.nokia.mid.ui;

public class DeviceControl
{
	public static void setLights(int num, int level)
	{
	}

	public static void stopVibra()
	{
	}
}
