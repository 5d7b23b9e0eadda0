import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Breaks text into lines that fit a width and draws them.
 */
public final class TextWrapper
{
	// the text last wrapped
	String text;
	// the font lines are measured and drawn in
	Font font;
	// wrap appends here, so callers clear before each wrap
	private final Vector lines = new Vector();

	/**
	 * Drops the lines of earlier wraps.
	 */
	void clear()
	{
		lines.removeAllElements();
	}

	/**
	 * Appends the text as lines no wider than maxWidth, breaking at spaces, then two empty lines,
	 * and returns all lines held. A single word wider than maxWidth gets a line of its own. The
	 * callers count the two empty lines: a tutorial page box is size() - 2 + 1 rows, its text
	 * plus the prompt row, and a story page scrolls until size() - 4.
	 */
	Vector wrap(String s, int maxWidth)
	{
		text = s;
		String line = "";
		int from = 0;
		while(from < s.length())
		{
			// Repeated spaces yield empty words; mid-line each one adds a space to the line.
			int space = s.indexOf(' ', from);
			if(space < 0)
			{
				space = s.length();
			}
			String word = s.substring(from, space);
			String joined = line.length() == 0 ? word : line + " " + word;
			// font must be set before wrap. The length check keeps an over-wide first word whole
			// instead of breaking it.
			if(line.length() > 0 && font.stringWidth(joined) > maxWidth)
			{
				lines.addElement(line);
				line = word;
			}
			else
			{
				line = joined;
			}
			from = space + 1;
		}
		if(line.length() > 0)
		{
			lines.addElement(line);
		}
		// One wrapped line makes size() 3, so a tutorial box of 3 - 2 + 1 = 2 rows.
		lines.addElement("");
		lines.addElement("");
		return lines;
	}

	/**
	 * Draws the lines from firstLine on, left-aligned at x, one every font height + 4 pixels
	 * from y, clipped to the w by h box; the clip is restored afterwards. The caller sets the
	 * colour.
	 */
	void drawLines(Vector lines, int firstLine, int x, int y, int w, int h, Graphics g)
	{
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		g.clipRect(x, y, w, h);
		g.setFont(font);
		int lineY = y;
		// A line that starts inside the box is drawn even if it runs past the bottom; the clip
		// cuts it.
		for(int i = firstLine; i < lines.size() && lineY < y + h; i++)
		{
			g.drawString((String)lines.elementAt(i), x, lineY, Graphics.TOP | Graphics.LEFT);
			lineY += font.getHeight() + 4;
		}
		g.setClip(clipX, clipY, clipW, clipH);
	}
}
