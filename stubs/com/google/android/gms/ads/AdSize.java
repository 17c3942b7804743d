package com.google.android.gms.ads;

/** Plain stand-in for the ad service's banner sizes (in dp); no ads are served here. */
public final class AdSize
{
	public static final AdSize BANNER=new AdSize(320, 50);
	public static final AdSize FULL_BANNER=new AdSize(468, 60);

	final int width;
	final int height;

	private AdSize(int width, int height)
	{
		this.width=width;
		this.height=height;
	}
}
