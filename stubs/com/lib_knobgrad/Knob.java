package com.lib_knobgrad;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Small working replacement for the knob library: a dial (grad_n) with a knob (knob_n) on it that
 * turns to its value. A finger dragged round it sets the value from its angle across the dial.
 */
public class Knob extends View
{
	/** The dial runs from SWEEP degrees left of the top to SWEEP degrees right of it. */
	static final float SWEEP=135;

	public interface KnobListener
	{
		void onKnobChanged(int value);
		void onKnobChangedComplete(int value);
	}

	private Drawable knob;
	private Drawable grad;
	private int max=100;
	private int value;
	private KnobListener listener;

	public Knob(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setKnob(int n)
	{
		knob=art("knob_"+n);
	}

	public void setGraduation(int n)
	{
		grad=art("grad_"+n);
	}

	private Drawable art(String name)
	{
		invalidate();
		return getContext().getDrawable(getResources().getIdentifier(name, "drawable", getContext().getPackageName()));
	}

	public void setMax(int max)
	{
		this.max=max;
		setValue(value);
	}

	public void setValue(int v)
	{
		value=Math.max(0, Math.min(max, v));
		invalidate();
	}

	public void setKnobListener(KnobListener listener)
	{
		this.listener=listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e)
	{
		double angle=Math.toDegrees(Math.atan2(e.getX()-getWidth()/2f, getHeight()/2f-e.getY()));
		int v=(int)Math.round((angle+SWEEP)/(2*SWEEP)*max);
		if(e.getAction()==MotionEvent.ACTION_MOVE && v!=value)
		{
			setValue(v);
			if(listener!=null) listener.onKnobChanged(value);
		}
		else if(e.getAction()==MotionEvent.ACTION_UP && listener!=null)
		{
			listener.onKnobChangedComplete(value);
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		if(grad!=null)
		{
			grad.setBounds(0, 0, getWidth(), getHeight());
			grad.draw(canvas);
		}
		if(knob!=null)
		{
			canvas.rotate(value*2*SWEEP/max-SWEEP, getWidth()/2f, getHeight()/2f);
			knob.setBounds(getWidth()/8, getHeight()/8, getWidth()*7/8, getHeight()*7/8);
			knob.draw(canvas);
		}
	}
}
