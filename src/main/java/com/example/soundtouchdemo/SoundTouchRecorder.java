/*
 * Records the microphone on a background thread into one byte array. Playback, sharing and
 * ringtone setting each run that array through the native processor when they start, so the tempo
 * and pitch in force at that moment apply, not those set at recording time. Starting a recording
 * or a playback first stops and joins the earlier thread of the same kind, so at most one of each
 * runs. Saving writes a WAV file to a public folder and registers it in MediaStore, and the
 * returned URI is what gets shared or set as ringtone.
 */
package com.example.soundtouchdemo;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.galtaza.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Records the voice as 16-bit mono PCM, and plays, shares or sets as ringtone that voice changed by
 * NativeSoundTouch with the tempo and pitch in force at that moment.
 */
public class SoundTouchRecorder
{
	/**
	 * The same rate drives capture, playback, the native call and the WAV header, so the four stay
	 * consistent.
	 */
	static final int SAMPLE_RATE=22050;
	/**
	 * Starts as an empty array rather than null; the record thread replaces it whole when it
	 * finishes.
	 */
	private byte[] pcm=new byte[0];
	/**
	 * Volatile because the UI thread clears these flags while a worker thread polls them; without
	 * it the worker might never see the change and never stop.
	 */
	private volatile boolean recording;
	private volatile boolean playing;
	private Thread recordThread;
	private Thread playThread;

	public SoundTouchRecorder(Context context)
	{
	}

	public void startRecord()
	{
		stopRecorder();
		recording=true;
		recordThread=new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// The read buffer is the platform's minimum for this format, so each read delivers
				// at most that many bytes.
				int size=AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
				AudioRecord rec=new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
				ByteArrayOutputStream out=new ByteArrayOutputStream();
				byte[] buf=new byte[size];
				rec.startRecording();
				while(recording)
				{
					int n=rec.read(buf, 0, size);
					// Zero-length reads and negative error codes are skipped rather than written.
					if(n>0) out.write(buf, 0, n);
				}
				rec.stop();
				rec.release();
				// Assigned only after the loop ends, and stopRecorder joins this thread, so the
				// caller sees the complete new recording once stopRecorder returns.
				pcm=out.toByteArray();
			}
		});
		recordThread.start();
	}

	public void stopRecorder()
	{
		recording=false;
		// Blocks until the thread's current read returns and the recorder is released; startRecord
		// calls this first, so two threads never hold the microphone at once.
		join(recordThread);
	}

	public void startPlay()
	{
		stopPlay();
		playing=true;
		playThread=new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// Processing happens here, at the start of each playback, so a later knob change
				// only takes effect on the next play.
				byte[] voice=changedVoice();
				int size=AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
				AudioTrack track=new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
				track.play();
				// Writes chunks of the minimum buffer size and checks playing between them, so
				// stopPlay ends playback after at most one more chunk; e.g. with 10000 bytes and
				// size 4000, writes start at 0, 4000 and 8000, and the last write is 2000 bytes.
				for(int at=0; playing && at<voice.length; at+=size)
				{
					track.write(voice, at, Math.min(size, voice.length-at));
				}
				track.stop();
				track.release();
			}
		});
		playThread.start();
	}

	public void stopPlay()
	{
		playing=false;
		join(playThread);
	}

	private static void join(Thread thread)
	{
		try
		{
			if(thread!=null) thread.join();
		}
		catch(InterruptedException e)
		{
			// Stops waiting, but sets the interrupt flag again so the caller can still see it.
			Thread.currentThread().interrupt();
		}
	}

	private byte[] changedVoice()
	{
		// Each call processes the whole recording afresh, so share and toneSet each use the
		// settings current at their own moment.
		return NativeSoundTouch.getSoundTouch().process(pcm, SAMPLE_RATE);
	}

	public void share(Context context)
	{
		Intent send=new Intent(Intent.ACTION_SEND);
		send.setType("audio/wav");
		// Saved to the Music folder, not flagged as a ringtone; the read-grant flag lets the
		// receiving app open the MediaStore URI.
		send.putExtra(Intent.EXTRA_STREAM, save(context, Environment.DIRECTORY_MUSIC, false));
		send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		context.startActivity(Intent.createChooser(send, context.getString(R.string.DLG_Share)));
	}

	public void toneSet(Context context)
	{
		// The WAV file is written and entered in MediaStore before the URI is made the default
		// ringtone.
		RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, save(context, Environment.DIRECTORY_RINGTONES, true));
	}

	/** Writes the changed voice as a WAV file in a public folder and enters it in MediaStore. */
	private Uri save(Context context, String folder, boolean ringtone)
	{
		File dir=Environment.getExternalStoragePublicDirectory(folder);
		// Every save in a folder uses the same name, so it overwrites the previous file there.
		File file=new File(dir, "voice.wav");
		dir.mkdirs();
		try(FileOutputStream out=new FileOutputStream(file))
		{
			out.write(wav(changedVoice(), SAMPLE_RATE));
		}
		catch(IOException e)
		{
			// A write failure becomes an unchecked exception, so nothing is entered in MediaStore
			// and share or toneSet fails.
			throw new IllegalStateException(e);
		}
		ContentValues values=new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		values.put(MediaStore.MediaColumns.TITLE, "voice");
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/wav");
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, ringtone);
		ContentResolver resolver=context.getContentResolver();
		// Removes any earlier row for the same path first, so repeated saves of voice.wav do not
		// leave duplicate rows.
		resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA+"=?", new String[]{file.getAbsolutePath()});
		return resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
	}

	/** A RIFF WAVE file of 16-bit mono PCM. */
	static byte[] wav(byte[] pcm, int sampleRate)
	{
		// A 44-byte little-endian header precedes the data; the RIFF size field is 36 plus the
		// data length, which is the file length minus 8.
		ByteBuffer b=ByteBuffer.allocate(44+pcm.length).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes()).putInt(36+pcm.length).put("WAVEfmt ".getBytes());
		// fmt chunk: size 16, format 1 (PCM), 1 channel, the sample rate, a byte rate of rate*2
		// (22050 gives 44100 for 2-byte samples), block align 2 and 16 bits per sample.
		b.putInt(16).putShort((short)1).putShort((short)1).putInt(sampleRate).putInt(sampleRate*2).putShort((short)2).putShort((short)16);
		b.put("data".getBytes()).putInt(pcm.length).put(pcm);
		return b.array();
	}
}
