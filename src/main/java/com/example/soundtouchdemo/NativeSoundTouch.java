/*
 * One shared instance carries the native calls; the setters change native state that every later
 * process call uses, so a setting made by one caller applies to all callers until it is changed.
 */
package com.example.soundtouchdemo;

/**
 * The Java side of the native library lib_pitchandroid_soundtouch_jni_gyp (loaded by MainActivity),
 * which keeps the tempo and pitch in force and changes sound with the SoundTouch library.
 */
public class NativeSoundTouch
{
	private static final NativeSoundTouch soundTouch=new NativeSoundTouch();

	public static NativeSoundTouch getSoundTouch()
	{
		return soundTouch;
	}

	/** Tempo change in percent: 100 plays in half the time, -50 in twice the time. */
	public native void setTempoChange(float percent);

	/**
	 * A value of -12 halves the frequency, e.g. a 440 Hz tone becomes 220 Hz.
	 */
	public native void setPitchSemiTones(float semitones);

	/** Returns 16-bit mono PCM changed by the tempo and pitch in force now. */
	public native byte[] process(byte[] pcm, int sampleRate);
}
