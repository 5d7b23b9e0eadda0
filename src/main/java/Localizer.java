import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * The UI text table, read from the resource "/text.txt": UTF-8 lines of KEY=VALUE.
 */
public final class Localizer
{
	private final Hashtable table = new Hashtable();

	Localizer()
	{
		try
		{
			// A missing file makes the reader throw, leaving the table empty, so every get returns
			// its key.
			InputStream in = getClass().getResourceAsStream("/text.txt");
			InputStreamReader reader = new InputStreamReader(in, "UTF-8");
			StringBuffer line = new StringBuffer();
			int c;
			do
			{
				c = reader.read();
				if(c == '\n' || c == -1)
				{
					// A line without '=' (an empty one, say) is skipped; a '\r' before the line
					// end is dropped.
					String entry = line.toString();
					if(entry.endsWith("\r"))
					{
						entry = entry.substring(0, entry.length() - 1);
					}
					int split = entry.indexOf('=');
					// split > 0 also skips lines that begin with '='; a later line with the same
					// key replaces the earlier one.
					if(split > 0)
					{
						table.put(entry.substring(0, split), entry.substring(split + 1));
					}
					line.setLength(0);
				}
				else
				{
					line.append((char)c);
				}
			}
			while(c != -1);
			reader.close();
		}
		catch(Exception ex)
		{
			System.out.println("text table: " + ex);
		}
	}

	/**
	 * Returns the text for the key, or the key itself when the table has no such entry.
	 */
	String get(String key)
	{
		String value = (String)table.get(key);
		if(value == null)
		{
			return key;
		}
		return value;
	}
}
