package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/** Plain stand-in for the ad service's banner view: keeps the banner's space and shows no ad. */
public class AdView extends View
{
	public AdView(Context context)
	{
		super(context);
	}

	public void setAdUnitId(String adUnitId)
	{
	}

	public void setAdSize(AdSize size)
	{
		float density=getResources().getDisplayMetrics().density;
		setMinimumWidth((int)(size.width*density));
		setMinimumHeight((int)(size.height*density));
	}

	/**
	 * Empty here; the library's version requests and shows an ad.
	 */
	public void loadAd(AdRequest request)
	{
	}

	public void pause()
	{
	}

	public void resume()
	{
	}

	public void destroy()
	{
	}
}
