/*
 * Records voice through a SoundTouchRecorder and lets the user change its speed and pitch with two
 * knobs before playing, sharing or setting it as a tone. Each knob position indexes the SPEED or
 * PITCH table, and the chosen value goes to the shared NativeSoundTouch instance when the knob is
 * released. The record toggle controls the other three buttons. They stay disabled until a
 * recording stops and are disabled again while recording. A banner ad sized by screen class is
 * placed in the ad layout, and lifecycle callbacks pause it and stop any recording or playback.
 */
package com.galtaza;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.example.soundtouchdemo.NativeSoundTouch;
import com.example.soundtouchdemo.SoundTouchRecorder;
import com.folus.lib_debuger.Debuger;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.lib_knobgrad.Knob;

import java.util.ArrayList;

public class MainActivity extends Activity 
{	
	ArrayList<byte[]> recBuf= new ArrayList<byte[]>();
	private AdView adView;
	SoundTouchRecorder recorder;
	static{		
		// Runs once when the class loads, so the native library is ready before onCreate builds
		// the recorder or any knob reaches NativeSoundTouch.
		System.loadLibrary("_pitchandroid_soundtouch_jni_gyp");
	};
	Knob KB_Speed;
	Knob KB_Pitch;
	ToggleButton tBTN_Record;
	ImageButton iBTN_Play;
	ImageButton iBTN_Share;
	ImageButton iBTN_Tone;
	/**
	 * Tempo values indexed by knob position 0 to 11. Index 6 holds 0, so the knob starts with no
	 * change.
	 */
	static final float[] SPEED={-60,-50,-40,-30,-20,-10,0,20,40,60,80,100};
	/**
	 * The last valid index into SPEED, used as the knob maximum so a knob value can never run past
	 * the array.
	 */
	static final int MAX_SPEED=11;
	/**
	 * Offsets for setPitchSemiTones, indexed like SPEED, with 0 at index 6.
	 */
	static final float[] PITCH={-12,-10,-8,-6,-4,-2,0,2,4,6,8,10};	
	static final int MAX_PITCH=11;
	Debuger debug;
	
	@Override
    public void onStart() {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		debug=new Debuger(getString(R.string.app_name));
		// Create an ad.
	    if(isTablet(this))
	    {
	    	// Large and extra-large screens get the wider FULL_BANNER, and smaller screens get
	    	// BANNER.
	    	adView = new AdView(this);
	    	adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		    adView.setAdSize(AdSize.FULL_BANNER);
	    }
	    else
	    {
	    	adView=new AdView(this);
	    	adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		    adView.setAdSize(AdSize.BANNER);
	    }
	    
	    // Find the Ad Container
	    LinearLayout adContainer = findViewById(R.id.adLayout);

	    // Add the AdView to it
	    adContainer.addView(adView);

	    // Initiate a generic request to load it with an ad
	    adView.loadAd(new AdRequest.Builder().build());
		recorder=new SoundTouchRecorder(this);
		KB_Speed=findViewById(R.id.KB_Speed);
		KB_Pitch=findViewById(R.id.KB_Pitch);
		tBTN_Record=findViewById(R.id.tBTN_Record);
		iBTN_Play=findViewById(R.id.iBTN_Play);
		iBTN_Share=findViewById(R.id.iBTN_Share);
		iBTN_Tone=findViewById(R.id.iBTN_Tone);
		DisplayMetrics dm=new DisplayMetrics();
	    this.getWindowManager().getDefaultDisplay().getMetrics(dm);
	    // Nothing has been recorded yet, so play, share and tone stay off until the first
	    // recording stops.
	    iBTN_Play.setEnabled(false);
	    iBTN_Share.setEnabled(false);
	    iBTN_Tone.setEnabled(false);
		// Each knob is a square half as wide as the screen's shorter side. For example, a
		// 1080x1920 portrait screen gives 540x540, and the same screen in landscape gives the same
		// size.
		if(dm.widthPixels>dm.heightPixels)
		{
			KB_Speed.setLayoutParams(new LinearLayout.LayoutParams(dm.heightPixels/2,dm.heightPixels/2));
			KB_Pitch.setLayoutParams(new LinearLayout.LayoutParams(dm.heightPixels/2,dm.heightPixels/2));
		}
		else
		{
			KB_Speed.setLayoutParams(new LinearLayout.LayoutParams(dm.widthPixels/2,dm.widthPixels/2));
			KB_Pitch.setLayoutParams(new LinearLayout.LayoutParams(dm.widthPixels/2,dm.widthPixels/2));
		}
		KB_Speed.setGraduation(4);
		KB_Pitch.setGraduation(4);
		KB_Speed.setKnob(3);
		KB_Pitch.setKnob(3);
		// Index 6 is the neutral (0) entry of SPEED and PITCH
		KB_Speed.setMax(MAX_SPEED);
		KB_Speed.setValue(6);
		KB_Pitch.setMax(MAX_PITCH);
		KB_Pitch.setValue(6);
		iBTN_Play.setOnClickListener(new ClickEvent());
		iBTN_Share.setOnClickListener(new ClickEvent());
		iBTN_Tone.setOnClickListener(new ClickEvent());
		tBTN_Record.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) 
			{
				// Checking the toggle starts a new recording and disables the other buttons.
				// Unchecking it stops the recording and enables them.
				if(isChecked)
				{
					iBTN_Play.setEnabled(false);
					iBTN_Share.setEnabled(false);
					iBTN_Tone.setEnabled(false);
					recorder.startRecord();
				}
				else
				{
					iBTN_Play.setEnabled(true);
					iBTN_Share.setEnabled(true);
					iBTN_Tone.setEnabled(true);
					recorder.stopRecorder();
				}
			}
		});
		KB_Speed.setKnobListener(new Knob.KnobListener(){

			@Override
			public void onKnobChanged(int value) {
				
			}

			@Override
			public void onKnobChangedComplete(int value) 
			{
				// The value is applied only when the drag completes, since onKnobChanged does
				// nothing. For example, knob position 8 sets a tempo change of 40.
				NativeSoundTouch.getSoundTouch().setTempoChange(SPEED[value]);
				debug.toLog("Speed=>"+String.valueOf(SPEED[value]));
			}
			
		});
		KB_Pitch.setKnobListener(new Knob.KnobListener(){

			@Override
			public void onKnobChanged(int value) {
				
			}

			@Override
			public void onKnobChangedComplete(int value) {
				// For example, knob position 3 sets PITCH[3], which is -6 semitones.
				NativeSoundTouch.getSoundTouch().setPitchSemiTones(PITCH[value]);
				debug.toLog("Pitch=>"+String.valueOf(PITCH[value]));
			}
			
		});
	}

	@Override
	protected void onPause() 
	{
		adView.pause(); // ads
		super.onPause();
		// Leaving the foreground stops any recording and playback, so no audio keeps running in
		// the background.
		recorder.stopRecorder();
		recorder.stopPlay();
	}

	@Override 
	public void onResume() 
	{
	  super.onResume();
	  adView.resume();
	}

	@Override
	protected void onDestroy() 
	{
		//ads
	    adView.destroy();

	    super.onDestroy();
	    // Ends the whole process after destruction, which discards the native library state and
	    // the shared NativeSoundTouch instance with it.
	    android.os.Process.killProcess(android.os.Process.myPid());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Returning true without inflating anything leaves the options menu with no items.
		return true;
	}
	
	public static boolean isTablet(Context context)
	{
        // Masks the screen-size bits of the configuration. Both LARGE and XLARGE meet the
        // threshold and count as a tablet.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
	
	class ClickEvent implements View.OnClickListener
	{
		@Override
		public void onClick(View v) 
		{
			// All three buttons use this listener, and the view identity picks the action.
			if(v==iBTN_Play)
			{
				recorder.startPlay();
			}
			else if(v==iBTN_Tone)
			{
				AlertDialog.Builder builder=new AlertDialog.Builder(v.getContext());
				builder
				.setTitle(getResources().getString(R.string.DLG_Title))
				.setMessage(getResources().getString(R.string.DLG_Content))
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton(getResources().getString(R.string.DLG_YES), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// The tone is set only when the user confirms. The negative button has a
						// null listener, so it just dismisses the dialog.
						recorder.toneSet(v.getContext());
					}
				})
				.setNegativeButton(getResources().getString(R.string.DLG_NO), null)
				.show();
				
			}
			else if(v==iBTN_Share)
			{
				recorder.share(v.getContext());
			}
		}
		
	}

}
