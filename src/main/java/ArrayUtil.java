import javax.microedition.lcdui.Font;

/**
 * Helpers for int arrays whose free slots hold -1979.
 */
public final class ArrayUtil
{

	/**
	 * Marks every slot free.
	 */
	static void clear(int[] values)
	{
		for(int i = 0; i < values.length; i++)
		{
			// -1979 marks a free slot, so a stored value of -1979 would be counted as free and be
			// overwritten by add.
			values[i] = -1979;
		}
	}

	/**
	 * Returns the number of used slots; add fills from the front, so this is the length of the
	 * filled part.
	 */
	static int count(int[] values)
	{
		int used = 0;
		for(int i = 0; i < values.length; i++)
		{
			if(values[i] != -1979)
			{
				used++;
			}
		}
		return used;
	}

	/**
	 * Puts the value into the first free slot; a full array is left unchanged.
	 */
	static void add(int[] values, int value)
	{
		for(int i = 0; i < values.length; i++)
		{
			if(values[i] == -1979)
			{
				values[i] = value;
				return;
			}
		}
	}

	/**
	 * Also usable with -1979 itself: contains(values, -1979) tells whether a free slot is left.
	 */
	static boolean contains(int[] values, int value)
	{
		for(int i = 0; i < values.length; i++)
		{
			if(values[i] == value)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the width of the widest string in the given font.
	 */
	static int maxWidth(String[] strings, Font font)
	{
		// An empty array gives 0.
		int widest = 0;
		for(int i = 0; i < strings.length; i++)
		{
			int width = font.stringWidth(strings[i]);
			if(width > widest)
			{
				widest = width;
			}
		}
		return widest;
	}
}
