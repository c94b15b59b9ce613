// Stand-in for the Nokia UI API's Sound on the phone's speaker: the emulator has no speaker, so it
// keeps the state a real sound would have and plays nothing.
package com.nokia.mid.sound;

public class Sound
{
	public static final int SOUND_PLAYING = 0;
	public static final int SOUND_STOPPED = 1;

	private int state = SOUND_STOPPED;
	private int gain = 255;

	public Sound(byte[] data, int type)
	{
		init(data, type);
	}

	public void init(byte[] data, int type)
	{
		state = SOUND_STOPPED;
	}

	public void play(int loop)
	{
		state = SOUND_PLAYING;
	}

	public void stop()
	{
		state = SOUND_STOPPED;
	}

	public int getState()
	{
		return state;
	}

	public void setGain(int gain)
	{
		this.gain = gain;
	}
}
