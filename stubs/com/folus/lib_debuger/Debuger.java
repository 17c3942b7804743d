package com.folus.lib_debuger;

import android.util.Log;

/** Small working replacement for the debug-log library: writes each line to the Android log under its tag. */
public class Debuger
{
	private final String tag;

	public Debuger(String tag)
	{
		this.tag=tag;
	}

	public void toLog(String msg)
	{
		Log.d(tag, msg);
	}
}
