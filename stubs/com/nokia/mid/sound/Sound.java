package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia UI API's Sound: the phone's tone player, which these
 * machines lack. Tones are accepted and play silently.
 */
public class Sound {

	/**
	 * Takes a tone.
	 *
	 * @param data the tone in the phone's ringing tone format
	 * @param type the format of <code>data</code>
	 */
	public Sound(byte[] data, int type) {
	}

	/**
	 * Sets the volume; there is no speaker here.
	 *
	 * @param gain volume from 0 to 255
	 */
	public void setGain(int gain) {
	}

	/**
	 * Plays the tone; there is no speaker here.
	 *
	 * @param loop number of times to play it
	 */
	public void play(int loop) {
	}
}
