import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Keeps the settings and the saved game in record stores, one record each. The settings live in
 * the store "settings", so deleting a saved game keeps them. Every call opens and closes its
 * store, and no error reaches the caller; it is printed instead.
 */
public final class Storage
{

	/**
	 * Reads the sound and vibration settings, if they were ever saved.
	 */
	void loadSettings()
	{
		if(!exists("settings"))
		{
			return;
		}
		try
		{
			// Fields read before a short or broken record ends keep their new values; the rest
			// keep their old ones.
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(read("settings")));
			Sound.vibrationOn = in.readBoolean();
			Sound.musicOn = in.readBoolean();
			Sound.musicVolume = in.readInt();
			Sound.effectsOn = in.readBoolean();
			Sound.effectsVolume = in.readInt();
		}
		catch(Exception ex)
		{
			System.out.println("load settings: " + ex);
		}
	}

	/**
	 * True when a record store of that name exists.
	 */
	static boolean exists(String name)
	{
		try
		{
			String[] names = RecordStore.listRecordStores();
			// listRecordStores returns null when the MIDlet has no stores yet.
			for(int i = 0; names != null && i < names.length; i++)
			{
				if(names[i].equals(name))
				{
					return true;
				}
			}
		}
		catch(Exception ex)
		{
			System.out.println("exists: " + ex);
		}
		return false;
	}

	static void saveSettings()
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeBoolean(Sound.vibrationOn);
			out.writeBoolean(Sound.musicOn);
			out.writeInt(Sound.musicVolume);
			out.writeBoolean(Sound.effectsOn);
			out.writeInt(Sound.effectsVolume);
			write("settings", bytes.toByteArray());
		}
		catch(Exception ex)
		{
			System.out.println("saveSettings: " + ex);
		}
	}

	/**
	 * Saves the run in the named store: level, stage, money and score, the weapons owned,
	 * the checkpoint, the award tallies, the hero's facing and the upgrade levels.
	 */
	void saveGame(String name)
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(GameCanvas.currentLevel);
			// Written as one byte and read back signed, so stage values outside -128 to 127 do not
			// survive.
			out.writeByte(GameCanvas.stage);
			out.writeInt(GameCanvas.money);
			out.writeInt(GameCanvas.score);
			// Arrays are written at their current lengths with no length prefix; changing the
			// length of owned, weaponOwned or levelsBought makes older saves read misaligned.
			for(int i = 0; i < GameCanvas.owned.length; i++)
			{
				out.writeInt(GameCanvas.owned[i]);
			}
			for(int i = 0; i < GameCanvas.weaponOwned.length; i++)
			{
				out.writeBoolean(GameCanvas.weaponOwned[i]);
			}
			out.writeInt(GameCanvas.savedX);
			out.writeInt(GameCanvas.savedY);
			out.writeInt(GameCanvas.savedCamX);
			out.writeInt(GameCanvas.savedCamY);
			out.writeInt(GameCanvas.savedMapWidth);
			out.writeInt(GameCanvas.savedMapHeight);
			out.writeInt(GameCanvas.hitCount);
			out.writeInt(GameCanvas.shotCount);
			out.writeBoolean(GameCanvas.mineManiac);
			out.writeBoolean(GameCanvas.grenadeer);
			out.writeBoolean(GameCanvas.untouchedRound);
			out.writeBoolean(GameCanvas.unaidedRound);
			out.writeBoolean(GameCanvas.classic);
			out.writeBoolean(GameCanvas.flawlessRound);
			out.writeInt(GameCanvas.untouchedCount);
			out.writeInt(GameCanvas.unaidedCount);
			out.writeInt(GameCanvas.classicCount);
			out.writeInt(GameCanvas.flawlessCount);
			out.writeInt(LevelLoader.heroFacing);
			for(int i = 0; i < WeaponSystem.levelsBought.length; i++)
			{
				for(int j = 0; j < WeaponSystem.levelsBought[i].length; j++)
				{
					out.writeInt(WeaponSystem.levelsBought[i][j]);
				}
			}
			write(name, bytes.toByteArray());
		}
		catch(Exception ex)
		{
			System.out.println("saveGame: " + ex);
		}
	}

	/**
	 * Restores what saveGame wrote, in the same order, into the same arrays. Loading twice gives
	 * the same state.
	 */
	void loadGame(String name)
	{
		try
		{
			// A missing store leaves every field unchanged; a failure part-way leaves the earlier
			// fields loaded.
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(read(name)));
			GameCanvas.currentLevel = in.readInt();
			GameCanvas.stage = in.readByte();
			GameCanvas.money = in.readInt();
			GameCanvas.score = in.readInt();
			for(int i = 0; i < GameCanvas.owned.length; i++)
			{
				GameCanvas.owned[i] = in.readInt();
			}
			for(int i = 0; i < GameCanvas.weaponOwned.length; i++)
			{
				GameCanvas.weaponOwned[i] = in.readBoolean();
			}
			GameCanvas.savedX = in.readInt();
			GameCanvas.savedY = in.readInt();
			GameCanvas.savedCamX = in.readInt();
			GameCanvas.savedCamY = in.readInt();
			GameCanvas.savedMapWidth = in.readInt();
			GameCanvas.savedMapHeight = in.readInt();
			GameCanvas.hitCount = in.readInt();
			GameCanvas.shotCount = in.readInt();
			GameCanvas.mineManiac = in.readBoolean();
			GameCanvas.grenadeer = in.readBoolean();
			GameCanvas.untouchedRound = in.readBoolean();
			GameCanvas.unaidedRound = in.readBoolean();
			GameCanvas.classic = in.readBoolean();
			GameCanvas.flawlessRound = in.readBoolean();
			GameCanvas.untouchedCount = in.readInt();
			GameCanvas.unaidedCount = in.readInt();
			GameCanvas.classicCount = in.readInt();
			GameCanvas.flawlessCount = in.readInt();
			LevelLoader.heroFacing = in.readInt();
			for(int i = 0; i < WeaponSystem.levelsBought.length; i++)
			{
				for(int j = 0; j < WeaponSystem.levelsBought[i].length; j++)
				{
					WeaponSystem.levelsBought[i][j] = in.readInt();
				}
			}
		}
		catch(Exception ex)
		{
			System.out.println("loadGame: " + ex);
		}
	}

	/**
	 * Puts the data into the store's one record, making the store and the record if needed.
	 */
	private static void write(String name, byte[] data) throws Exception
	{
		RecordStore store = RecordStore.openRecordStore(name, true);
		// The first record added to a new store gets id 1, the id setRecord and read use.
		if(store.getNumRecords() == 0)
		{
			store.addRecord(data, 0, data.length);
		}
		else
		{
			store.setRecord(1, data, 0, data.length);
		}
		store.closeRecordStore();
	}

	/**
	 * The data of the store's one record.
	 */
	private static byte[] read(String name) throws Exception
	{
		// Without createIfNecessary a missing store throws, which the callers catch.
		RecordStore store = RecordStore.openRecordStore(name, false);
		byte[] data = store.getRecord(1);
		store.closeRecordStore();
		return data;
	}

	/**
	 * Deletes the named store if there is one.
	 */
	static void deleteStore(String name)
	{
		// A missing store returns quietly rather than printing an error.
		if(!exists(name))
		{
			return;
		}
		try
		{
			RecordStore.deleteRecordStore(name);
		}
		catch(Exception ex)
		{
			System.out.println("deleteStore: " + ex);
		}
	}

	/**
	 * Called as a main-menu row is chosen. Every call here closes its store before returning, so
	 * nothing is left to write out and this does nothing.
	 */
	void flush()
	{
	}

	/**
	 * Called on the hero's death ("RS_LOADSAVE") and on each victory-screen tick ("B"). No flow
	 * after those calls depends on a result, and the stores are read only through exists and
	 * loadGame, so this does nothing.
	 */
	static void show(String name)
	{
	}
}
