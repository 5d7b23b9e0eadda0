import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws numbers with a bitmap font: one row of the glyphs "0123456789 x", each
 * Assets.digitWidth by Assets.digitHeight.
 */
public final class BitmapText
{

	/**
	 * Draws s with its top left corner at x, y, one glyph every digitWidth + 1 pixels.
	 * Characters without a glyph leave a gap.
	 */
	static void draw(String s, Image font, int x, int y, Graphics g)
	{
		for(int i = 0; i < s.length(); i++)
		{
			// Glyph index in the row: '0' is 0, ' ' is 10, 'x' is 11, so 'x' is cut from pixel 55
			// with digitWidth 5.
			int glyph = "0123456789 x".indexOf(s.charAt(i));
			if(glyph >= 0)
			{
				g.drawRegion(font, glyph * Assets.digitWidth, 0, Assets.digitWidth, Assets.digitHeight, 0,
						x + i * (Assets.digitWidth + 1), y, Graphics.TOP | Graphics.LEFT);
			}
		}
	}
}
