import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Utility helpers for timing, resources, audio, and simple device interactions.
 */
public final class GameUtil 
{
	/**
	 * A value of -1 marks a free slot. There are 10 slots, set in the static block.
	 */
	private static long[] timers; 
	private static Random rng = new Random();
	private static boolean soundOn = true;
	private static boolean vibrateOn = true;
	private static Player player = null;
	/**
	 * The two cache arrays are parallel. A slot is in use when its name is non-null.
	 */
	private static String[] cachedNames = new String[32];
	private static byte[][] cachedData = new byte[32][];
	
	static 
	{
		timers = new long[] { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
	}

	/** Opens a resource file as a data stream. */
	public static final DataInputStream openResource(String resourcePath) 
	{
		return new DataInputStream(AppControl.instance.getClass().getResourceAsStream("/" + resourcePath));
	}

	/** Allocates a free timer slot; returns -1 if none is free. */
	public static final int allocTimer() 
	{
		for (int idx = 0; idx < timers.length; idx++) 
		{
			if (timers[idx] == -1) 
			{ 
				// 0 claims the slot until startTimer stores a real time.
				timers[idx] = 0; 
				return idx;
			}
		}
		
		// Callers must check for -1 before indexing timers with it.
		return -1;
	}

    /** Frees a timer slot. */
    public static final void freeTimer(int timer) { timers[timer] = -1L;  }

	/** Starts or restarts the identified timer. */
	public static final void startTimer(int timer) { timers[timer] = System.currentTimeMillis();  }
	
	/** Returns elapsed milliseconds for the identified timer. */
	public static final long elapsedSince(int timer) { return System.currentTimeMillis() - timers[timer];  }

	/** Sleeps if the elapsed time is below the desired delay. */
	public static final void sleepRemaining(int timer, long delay) 
	{
		long remaining;
		// Tops up the frame to the given delay. If the frame already took longer, it returns at
		// once.
		if ((remaining = delay - elapsedSince(timer)) > 0) sleepMillis(remaining);
	}

	/** Pauses the current thread for the specified milliseconds. */
	public static final void sleepMillis(long millis) 
	{
		try { Thread.sleep(millis); } catch (Exception exception) { }
	}

	/** Returns a pseudo-random integer value. */
	public static final int nextRandom() { return rng.nextInt(); }

	/** Returns a pseudo-random integer between min and max inclusive. */
	public static final int randomInRange(int min, int max) 
	{
		// The remainder is below the span in size, so abs gives 0..span-1. For (-30, 30) the span
		// is 61, giving -30..30 inclusive.
		return Math.abs(nextRandom() % (max - min + 1)) + min;
	}

	/** Enables or mutes audio playback. */
	public static final void setSoundOn(boolean on) { soundOn = on; }

	/** Enables or disables vibration feedback. */
	public static final void setVibrateOn(boolean on) { vibrateOn = on; }

	/** Caches a resource for faster access. */
	public static final void cacheResource(String path) 
	{
		int index;
		// Caching is skipped entirely while sound is off.
		if (GameUtil.soundOn) 
		{
			index = -1;
			for (int a = 0; a < cachedNames.length; a++) 
				if (cachedNames[a] == null) { index = a; break; }
			
			// When all 32 slots are taken, the resource is silently not cached.
			if (index >= 0) 
			{
				try 
				{
					int b;
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					DataInputStream dis = openResource(path);
					while ((b = dis.read()) != -1) { baos.write(b);  }
					dis.close();
					// Empty or unreadable resources are never cached, so playMusic falls back to
					// reading the resource directly.
					if (baos.size() > 0) 
					{
						cachedData[index] = baos.toByteArray();
						cachedNames[index] = path;
					}
				} catch (Exception e) { }
			}
		}
	}
	
	/** Clears all cached resources. */
	public static final void clearCache()
	{ 
		for (int a = 0; a < cachedNames.length; a++) { cachedNames[a] = null; cachedData[a] = null; }
	}
	
	/** Plays an audio resource, optionally looping. */
	public static final void playMusic(String audioFile, boolean loop) 
	{
		if (soundOn) {
		// Only one player exists, so any current track is stopped before a new one is made.
		GameUtil.stopMusic();
		int index = -1;
		for (int a = 0; a < cachedNames.length; a++) { 
			if (audioFile.equals(cachedNames[a])) { index = a; break; } }
		if (index >= 0) { 
			GameUtil.playStream(audioFile, new ByteArrayInputStream(cachedData[index]), loop); 
		} 
		else { 
			GameUtil.playStream(audioFile, GameUtil.openResource(audioFile), loop); }
		} 
	}

	/** Creates a player for the provided stream and starts playback. */
	private static void playStream(String path, InputStream stream, boolean loop) 
	{
		try 
		{
			// Selecciona el tipo MIME según la extensión del archivo fuente: WAV o MIDI
			String mime = path.toLowerCase().endsWith(".wav") ? "audio/x-wav" : "audio/midi";
			player = Manager.createPlayer(stream, mime);
			// A loop count of -1 repeats playback without end.
			if (loop) player.setLoopCount(-1);
			player.realize();
			player.prefetch();
			try 
			{
				VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
				// The volume level uses the 0 to 100 scale of VolumeControl, so 50 is half.
				if (vc != null) vc.setLevel(50);
			} 
			catch (Exception ignore) { }
			player.start();
		} 
		catch (Exception e) { /* silenciar errores de audio */ }
	}

	/** Stops and closes the current audio player. */
	public static final void stopMusic() 
	{
		try 
		{
			// References are cleared even after a partial failure is avoided, so stopMusic can be
			// called repeatedly.
			if (player != null) { player.stop(); player.deallocate(); player.close(); player = null; }
		} 
		catch (Exception e) { /* silenciar */ }
	}

	/** Triggers a short vibration if enabled. */
	public static final void vibrate(int duration) 
	{
		if (vibrateOn) 
		{
			try 
			{
				Display.getDisplay(AppControl.instance).vibrate(duration);
			} 
			catch (Exception ignore) { }
		}
	}
}
