import java.util.Random;

/**
 * Random numbers for the whole game, from one shared generator.
 */
public final class RandomUtil
{
	private static final Random random = new Random();

	/**
	 * Returns a value from 0 up to but not including n; a bound of 0 or less gives 0.
	 */
	static int nextInt(int n)
	{
		if(n <= 0)
		{
			return 0;
		}
		return random.nextInt(n);
	}

	/**
	 * Returns a value between -n and n, both excluded; a bound of 0 or less gives 0.
	 */
	static int nextSigned(int n)
	{
		if(n <= 0)
		{
			return 0;
		}
		// 2n - 1 values centred on 0: n = 3 gives -2 to 2.
		return random.nextInt(2 * n - 1) - (n - 1);
	}

	/**
	 * Returns a value from 0 to n inclusive, so randomByte(42) indexes a 43-entry table.
	 */
	static byte randomByte(int n)
	{
		// The cast wraps results above 127 to negatives, so the range holds only for n up to 127.
		return (byte)nextInt(n + 1);
	}
}
