import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Sound effects, the menu music and the ending track as MIDI through MMAPI, and vibration
 * through the display. Effects are "/s1.mid" to "/s8.mid", the music "/music.mid" and the
 * ending "/ending.mid". On a device without audio every call stays quiet instead of failing.
 */
public final class Sound
{
	static boolean vibrationOn;
	static boolean musicOn;
	static boolean effectsOn;
	// volumes run from 0 to 100, the VolumeControl scale
	static int musicVolume;
	static int effectsVolume;

	// the menu music or the ending track, whichever was started last; null while none plays
	private static Player music;
	// effect players by id 1 to 8, created on first use and kept for replaying
	private final Player[] effects = new Player[9];

	/**
	 * Vibrates for the given milliseconds when vibration is switched on.
	 */
	static void vibrate(int ms)
	{
		if(vibrationOn)
		{
			try
			{
				Display.getDisplay(MainMidlet.instance).vibrate(ms);
			}
			catch(Throwable t)
			{
			}
		}
	}

	/**
	 * Stops and closes the music or ending track.
	 */
	static void stopMusic()
	{
		if(music != null)
		{
			try
			{
				// music is set to null even when close throws.
				music.close();
			}
			catch(Throwable t)
			{
			}
			music = null;
		}
	}

	/**
	 * Sets the volume of the music now playing; callers keep musicVolume themselves.
	 */
	static void setMusicVolume(int volume)
	{
		if(music != null)
		{
			try
			{
				((VolumeControl)music.getControl("VolumeControl")).setLevel(volume);
			}
			catch(Throwable t)
			{
			}
		}
	}

	/**
	 * True while no music or ending track is open.
	 */
	static boolean isIdle()
	{
		return music == null;
	}

	/**
	 * Plays effect id (1 to 8) from the start when effects are on. The callers always pass 0 as
	 * the first value and 1 as the last for explosions; neither changes the playback here.
	 */
	void play(int a, int id, int b)
	{
		if(!effectsOn)
		{
			return;
		}
		try
		{
			// A MIDI player closes itself at the end of its track, so a closed one is replaced.
			if(effects[id] == null || effects[id].getState() == Player.CLOSED)
			{
				InputStream in = getClass().getResourceAsStream("/s" + id + ".mid");
				effects[id] = Manager.createPlayer(in, "audio/midi");
				effects[id].realize();
				effects[id].prefetch();
			}
			// Stop and rewind so an effect still sounding restarts from the beginning.
			effects[id].stop();
			effects[id].setMediaTime(0);
			((VolumeControl)effects[id].getControl("VolumeControl")).setLevel(effectsVolume);
			effects[id].start();
		}
		catch(Throwable t)
		{
			// no audio on this device: stay quiet
		}
	}

	/**
	 * Starts the menu music, looping, when music is on; whatever music played before stops.
	 */
	void playMusic()
	{
		startMusic("/music.mid", -1);
	}

	/**
	 * Starts the ending track once when music is on; whatever music played before stops.
	 */
	void playEnding()
	{
		startMusic("/ending.mid", 1);
	}

	private void startMusic(String track, int loopCount)
	{
		// Stops before the musicOn check, so a call with music off still silences the old track.
		stopMusic();
		if(!musicOn)
		{
			return;
		}
		try
		{
			music = Manager.createPlayer(getClass().getResourceAsStream(track), "audio/midi");
			music.realize();
			music.prefetch();
			// Must precede start; MMAPI refuses a loop count on a started player.
			music.setLoopCount(loopCount);
			setMusicVolume(musicVolume);
			music.start();
		}
		catch(Throwable t)
		{
			// Closes a half-made player so isIdle is true again after a failure.
			stopMusic();
		}
	}

	/**
	 * Stops every effect that is sounding; the music goes on.
	 */
	void stopAll()
	{
		for(int id = 1; id < effects.length; id++)
		{
			try
			{
				if(effects[id] != null)
				{
					effects[id].stop();
				}
			}
			catch(Throwable t)
			{
			}
		}
	}

	/**
	 * Closes and drops every player, effects and music, to free their memory; they are created
	 * again when next played.
	 */
	void flush()
	{
		for(int id = 1; id < effects.length; id++)
		{
			try
			{
				if(effects[id] != null)
				{
					effects[id].close();
				}
			}
			catch(Throwable t)
			{
			}
			effects[id] = null;
		}
		stopMusic();
	}

	/**
	 * Called from the main menu while music is open: once the track has come to its end (the
	 * ending track plays only once), the menu music starts again.
	 */
	void tick()
	{
		try
		{
			// With no music open, music is null and the exception is swallowed, so nothing starts.
			if(music.getState() != Player.STARTED)
			{
				playMusic();
			}
		}
		catch(Throwable t)
		{
		}
	}

	/**
	 * Brings open players in line with the settings: the music stops when switched off and takes
	 * the music volume otherwise; effects are silenced when switched off.
	 */
	void applySettings()
	{
		if(!musicOn)
		{
			stopMusic();
		}
		// Does nothing when no music is open.
		setMusicVolume(musicVolume);
		if(!effectsOn)
		{
			stopAll();
		}
	}
}
