/*
 * Runs MainActivity under Robolectric with a fake microphone that yields one second of a 440 Hz
 * tone, collects everything written to audio tracks, and puts a ContentProvider in place of
 * MediaStore. Tests then judge buttons, knobs, playback, sharing, ringtone setting and pausing by
 * measuring the audio that comes out. Knobs are turned by synthetic touches at given angles, and
 * pitch is measured by counting zero crossings. The real native processor is called, and because
 * its tempo and pitch persist in the shared instance, they are reset after every test.
 */
package com.galtaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.example.soundtouchdemo.NativeSoundTouch;
import com.google.android.gms.ads.AdView;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	/**
	 * Must equal the recorder's rate, since the frequency measure and the WAV header check both
	 * assume it.
	 */
	static final int RATE=22050;
	/** One second of a 440 Hz tone, 16-bit mono, for the microphone. */
	static final byte[] TONE=tone(440, RATE);

	/**
	 * Bytes handed out by the fake microphone so far; once it reaches TONE.length, reads return 0,
	 * so a recording holds exactly one copy of the tone.
	 */
	final AtomicInteger micRead=new AtomicInteger();
	/**
	 * Counts every read call, including empty ones, so the pause test can tell whether the record
	 * thread is still polling.
	 */
	final AtomicInteger micCalls=new AtomicInteger();
	/**
	 * Collects every byte written to any AudioTrack during the test.
	 */
	final ByteArrayOutputStream played=new ByteArrayOutputStream();
	/**
	 * Rows inserted through the fake MediaStore; each row's index is the last segment of the URI
	 * that insert returns.
	 */
	final List<ContentValues> mediaStore=new ArrayList<>();
	ActivityController<MainActivity> controller;
	MainActivity activity;

	/** The host's MediaStore: keeps what is entered and tells each entry's type. */
	public static class MediaStoreProvider extends ContentProvider
	{
		/**
		 * Static because Robolectric constructs the provider itself; start points it at the
		 * current test's list.
		 */
		static List<ContentValues> rows;
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		/**
		 * Parses the row index from the URI, so it works only for URIs this provider returned.
		 */
		@Override public String getType(Uri uri) { return rows.get(Integer.parseInt(uri.getLastPathSegment())).getAsString(MediaStore.MediaColumns.MIME_TYPE); }
		/**
		 * The returned URI ends with the new row's index, e.g. the first insert gives .../0.
		 */
		@Override public Uri insert(Uri uri, ContentValues values) { rows.add(values); return Uri.withAppendedPath(uri, String.valueOf(rows.size()-1)); }
		/**
		 * Deletes nothing, so the recorder's delete before insert has no effect here and every
		 * save adds a row.
		 */
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Before
	public void start()
	{
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource()
		{
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking)
			{
				micCalls.incrementAndGet();
				// Continues where the last read stopped and copies up to size bytes; after the
				// whole tone, n is 0, which the recorder skips.
				int at=micRead.get(), n=Math.min(size, TONE.length-at);
				System.arraycopy(TONE, at, data, offset, n);
				micRead.addAndGet(n);
				return n;
			}
		});
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.write(data, 0, data.length));
		MediaStoreProvider.rows=mediaStore;
		// Registers the fake under MediaStore's authority, so the recorder's insert and delete
		// reach it.
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		// setup takes the activity through create, start and resume, so each test begins with a
		// resumed activity.
		controller=Robolectric.buildActivity(MainActivity.class).setup();
		activity=controller.get();
	}

	@After
	public void resetSoundTouch()
	{
		// Without this reset, a tempo or pitch set in one test would change the audio measured in
		// the next.
		NativeSoundTouch.getSoundTouch().setTempoChange(0);
		NativeSoundTouch.getSoundTouch().setPitchSemiTones(0);
	}

	@Test
	public void startShowsKnobsAndDisabledButtons()
	{
		assertFalse(activity.iBTN_Play.isEnabled());
		assertFalse(activity.iBTN_Share.isEnabled());
		assertFalse(activity.iBTN_Tone.isEnabled());
		// Each knob should be square, half the shorter screen side, e.g. 240 on a 480x800 screen.
		int side=Math.min(activity.getResources().getDisplayMetrics().widthPixels, activity.getResources().getDisplayMetrics().heightPixels)/2;
		for(View knob : new View[]{activity.KB_Speed, activity.KB_Pitch})
		{
			assertEquals(side, knob.getWidth());
			assertEquals(side, knob.getHeight());
		}
		LinearLayout ads=activity.findViewById(R.id.adLayout);
		assertTrue(ads.getChildAt(0) instanceof AdView);
		controller.pause().stop().destroy();
		// Destroying the activity is expected to kill the app's own process.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void largeAndXlargeScreensAreTablets()
	{
		assertFalse(MainActivity.isTablet(activity));
		RuntimeEnvironment.setQualifiers("large");
		assertTrue(MainActivity.isTablet(RuntimeEnvironment.getApplication()));
		RuntimeEnvironment.setQualifiers("xlarge");
		assertTrue(MainActivity.isTablet(RuntimeEnvironment.getApplication()));
	}

	@Test
	public void recordTurnsButtonsOffThenOnAndKeepsTheVoice()
	{
		activity.tBTN_Record.setChecked(true);
		assertFalse(activity.iBTN_Play.isEnabled() || activity.iBTN_Share.isEnabled() || activity.iBTN_Tone.isEnabled());
		record();
		assertTrue(activity.iBTN_Play.isEnabled() && activity.iBTN_Share.isEnabled() && activity.iBTN_Tone.isEnabled());
		// With no tempo or pitch change, the played voice should stay at 440 Hz within 11 Hz.
		assertEquals(440, frequency(play()), 11);
	}

	@Test
	public void speedKnobSetsTempoWhenLetGo()
	{
		// Down does nothing in the knob. A move to 170 degrees lies past the dial's 135-degree
		// end, so the value is clamped to the knob's maximum.
		touch(activity.KB_Speed, MotionEvent.ACTION_DOWN, 0);
		touch(activity.KB_Speed, MotionEvent.ACTION_MOVE, 170);
		// Tempo must not change before the finger lifts: the processed tone keeps its length
		// within 2205 bytes.
		assertEquals(TONE.length, NativeSoundTouch.getSoundTouch().process(TONE, RATE).length, RATE/10);
		assertFalse(logged("Speed=>"));
		touch(activity.KB_Speed, MotionEvent.ACTION_UP, 170);
		assertTrue(logged("Speed=>100.0"));
		// A 100 percent tempo change should halve the length, e.g. 44100 bytes to about 22050.
		assertEquals(TONE.length/2, NativeSoundTouch.getSoundTouch().process(TONE, RATE).length, RATE/10);
	}

	@Test
	public void pitchKnobSetsSemitonesWhenLetGo()
	{
		// -135 degrees is the dial's left end, value 0; the activity is expected to map it to -12
		// semitones, which halves 440 Hz to 220 Hz.
		drag(activity.KB_Pitch, -135);
		assertTrue(logged("Pitch=>-12.0"));
		assertEquals(220, frequency(NativeSoundTouch.getSoundTouch().process(TONE, RATE)), 11);
	}

	@Test
	public void playUsesThePitchInForceNow()
	{
		activity.tBTN_Record.setChecked(true);
		record();
		// +135 degrees is the right end, expected to give 10 semitones up, about 784 Hz, even
		// though the voice was recorded before the change.
		drag(activity.KB_Pitch, 135);
		assertEquals(440*Math.pow(2, 10/12.0), frequency(play()), 10);
	}

	@Test
	public void shareOffersTheChangedVoiceAsWav() throws Exception
	{
		activity.tBTN_Record.setChecked(true);
		record();
		drag(activity.KB_Pitch, -135);
		activity.iBTN_Share.performClick();
		Intent chooser=shadowOf(activity).getNextStartedActivity();
		assertEquals(activity.getString(R.string.DLG_Share), chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent send=chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getType().startsWith("audio/"));
		Uri stream=send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The URI's last segment indexes the fake MediaStore row, whose DATA column is the file
		// path on disk.
		byte[] wav=Files.readAllBytes(Paths.get(mediaStore.get(Integer.parseInt(stream.getLastPathSegment())).getAsString(MediaStore.MediaColumns.DATA)));
		ByteBuffer header=ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals("RIFF", new String(wav, 0, 4));
		// Header fields are read at their WAV offsets: RIFF size at 4, format and channels at 20
		// and 22, rate at 24, bits per sample at 34, data size at 40.
		assertEquals(wav.length-8, header.getInt(4));
		assertEquals("WAVEfmt ", new String(wav, 8, 8));
		assertEquals(1, header.getShort(20));
		assertEquals(1, header.getShort(22));
		assertEquals(RATE, header.getInt(24));
		assertEquals(16, header.getShort(34));
		assertEquals("data", new String(wav, 36, 4));
		assertEquals(wav.length-44, header.getInt(40));
		// The data after the 44-byte header should be the pitched-down voice, at about 220 Hz.
		assertEquals(220, frequency(Arrays.copyOfRange(wav, 44, wav.length)), 11);
	}

	@Test
	public void toneAsksFirstThenSetsTheRingtone()
	{
		activity.tBTN_Record.setChecked(true);
		record();
		Uri before=RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE);
		// Answering no must leave the ringtone and the fake MediaStore unchanged, which shows
		// nothing is saved before the user agrees.
		answerToneDialog(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(before, RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
		assertTrue(mediaStore.isEmpty());
		answerToneDialog(DialogInterface.BUTTON_POSITIVE);
		Uri tone=RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE);
		ContentValues entry=mediaStore.get(Integer.parseInt(tone.getLastPathSegment()));
		assertTrue(entry.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
		assertTrue(entry.getAsString(MediaStore.MediaColumns.DATA).endsWith(".wav"));
	}

	@Test
	public void pauseStopsRecordingAndPlaying() throws Exception
	{
		activity.tBTN_Record.setChecked(true);
		// Once the record thread has read at least once, pausing must stop it: no further reads in
		// the next 50 ms.
		waitFor(() -> micCalls.get()>0);
		controller.pause();
		int calls=micCalls.get();
		Thread.sleep(50);
		assertEquals(calls, micCalls.get());
		controller.resume();
		// A second listener delays each write by 5 ms, so playback is still running when pause
		// arrives.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> sleep());
		activity.iBTN_Play.performClick();
		waitFor(() -> played.size()>0);
		controller.pause();
		int size=played.size();
		Thread.sleep(50);
		assertEquals(size, played.size());
		// A paused playback must have written fewer bytes than the whole processed tone.
		assertNotEquals(size, NativeSoundTouch.getSoundTouch().process(TONE, RATE).length);
	}

	private void record()
	{
		// Waits for the whole tone to be read before unchecking the button, so the recording holds
		// all of it.
		waitFor(() -> micRead.get()==TONE.length);
		activity.tBTN_Record.setChecked(false);
	}

	private byte[] play()
	{
		// The expected length is the tone processed with the current settings; the recording
		// equals TONE, so playback should write exactly this many bytes.
		int length=NativeSoundTouch.getSoundTouch().process(TONE, RATE).length;
		activity.iBTN_Play.performClick();
		waitFor(() -> played.size()==length);
		return played.toByteArray();
	}

	private void answerToneDialog(int button)
	{
		activity.iBTN_Tone.performClick();
		AlertDialog dialog=(AlertDialog)ShadowAlertDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.DLG_Content), shadowOf(dialog).getMessage());
		dialog.getButton(button).performClick();
		// Runs the work queued on the main looper, so the button's handler and anything it posts
		// finish before the assertions.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void drag(View knob, double degrees)
	{
		touch(knob, MotionEvent.ACTION_DOWN, 0);
		touch(knob, MotionEvent.ACTION_MOVE, degrees);
		touch(knob, MotionEvent.ACTION_UP, degrees);
	}

	/** A touch at the given angle from the top of the knob, clockwise. */
	private static void touch(View knob, int action, double degrees)
	{
		// The touch point lies on a circle of a third of the width around the centre; 0 degrees is
		// straight up and 90 degrees is to the right. y is subtracted because screen y grows
		// downward, which matches the knob's atan2 angle.
		float r=knob.getWidth()/3f, a=(float)Math.toRadians(degrees);
		knob.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, knob.getWidth()/2f+r*(float)Math.sin(a), knob.getHeight()/2f-r*(float)Math.cos(a), 0));
	}

	private static boolean logged(String line)
	{
		return ShadowLog.getLogs().stream().anyMatch(log -> log.msg.equals(line));
	}

	private static void waitFor(BooleanSupplier condition)
	{
		// Polls every 5 ms and fails after 10 seconds.
		for(long end=System.currentTimeMillis()+10000; !condition.getAsBoolean(); sleep())
			assertTrue("timed out", System.currentTimeMillis()<end);
	}

	private static void sleep()
	{
		try { Thread.sleep(5); } catch(InterruptedException e) { throw new AssertionError(e); }
	}

	private static byte[] tone(double hz, int samples)
	{
		ByteBuffer b=ByteBuffer.allocate(samples*2).order(ByteOrder.LITTLE_ENDIAN);
		// An amplitude of 10000 stays inside the 16-bit range; sample i has phase 2π·hz·i/RATE.
		for(int i=0; i<samples; i++) b.putShort((short)(10000*Math.sin(2*Math.PI*hz*i/RATE)));
		return b.array();
	}

	/** The frequency of 16-bit mono PCM at RATE, from its zero crossings. */
	private static double frequency(byte[] pcm)
	{
		ByteBuffer b=ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN);
		int crossings=0;
		// A sine changes sign twice per cycle, so hz is crossings/2 divided by the duration,
		// bytes/2/RATE seconds; e.g. the one-second 440 Hz tone gives about 880 crossings, which
		// yields 440.
		for(int i=2; i<pcm.length-1; i+=2) if((b.getShort(i-2)<0)!=(b.getShort(i)<0)) crossings++;
		return crossings/2.0/(pcm.length/2.0/RATE);
	}
}
