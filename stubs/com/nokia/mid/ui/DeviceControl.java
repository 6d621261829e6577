package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's DeviceControl: the phone's backlight and
 * vibrator, which these machines lack. Both calls are accepted and do nothing.
 */
public class DeviceControl {

	/**
	 * Sets a light of the phone; there is none here.
	 *
	 * @param num the light, 0 for the backlight
	 * @param level brightness from 0 to 100
	 */
	public static void setLights(int num, int level) {
	}

	/**
	 * Runs the vibrator; there is none here.
	 *
	 * @param freq strength from 0 to 100
	 * @param duration time in milliseconds
	 */
	public static void startVibra(int freq, long duration) {
	}
}
