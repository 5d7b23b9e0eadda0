import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the online top-score screen: shows the last score it was handed, drawn through
 * the game's callbacks, and hands the display back on either soft key. It goes online nowhere.
 */
public class Zone extends Canvas
{
	// where the score row is drawn
	public int x;
	public int y;
	public int textColor;
	public int selectedColor;
	public int scrollStep;
	public int areaX;
	public int areaWidth;
	public int scrollBarWidth;
	public int scrollBarX;
	public int scrollBarHeight;
	public int backgroundColor;

	private Tickable tickable;
	private Font font;
	private int leftSoftKey;
	private int rightSoftKey;
	private int score;

	/**
	 * The list area starts at areaX, y and is areaWidth wide; areaHeight and the screen width
	 * and height are taken as given by the caller and not used here.
	 */
	public Zone(String title, Tickable tickable, Font font, int leftSoftKey, int rightSoftKey, int areaX,
			int scrollBarWidth, int y, int areaWidth, int areaHeight, int width, int height)
	{
		setTitle(title);
		setFullScreenMode(true);
		this.tickable = tickable;
		this.font = font;
		this.leftSoftKey = leftSoftKey;
		this.rightSoftKey = rightSoftKey;
		this.x = areaX;
		this.y = y;
		this.areaX = areaX;
		this.areaWidth = areaWidth;
		this.scrollBarWidth = scrollBarWidth;
	}

	public void setX(int x)
	{
		this.x = x;
	}

	public void setY(int y)
	{
		this.y = y;
	}

	/**
	 * Redraws the screen.
	 */
	public void show()
	{
		repaint();
	}

	/**
	 * Remembers the score to show.
	 */
	public void showAt(int score)
	{
		this.score = score;
	}

	protected void paint(Graphics g)
	{
		g.setColor(backgroundColor);
		g.fillRect(0, 0, getWidth(), getHeight());
		tickable.drawScoreHeader(g);
		tickable.drawButton(g, areaX, y, areaWidth, font.getHeight() + 4, false, false);
		g.setColor(textColor);
		g.setFont(font);
		g.drawString(String.valueOf(score), x, y + 2, Graphics.TOP | Graphics.LEFT);
		// label 2 is "Ok", label 10 BACK; both soft keys return
		tickable.drawTopBox(g, tickable.label(2));
		tickable.drawBottomBox(g, tickable.label(10));
	}

	/**
	 * Either soft key hands the display back to the game.
	 */
	protected void keyPressed(int keyCode)
	{
		if(keyCode == leftSoftKey || keyCode == rightSoftKey)
		{
			tickable.show();
		}
	}
}
