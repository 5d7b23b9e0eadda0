import javax.microedition.lcdui.Graphics;

/**
 * Part of the stand-in for the online top-score screen: the drawing and return callbacks
 * GameCanvas offers that screen (Zone).
 */
public interface Tickable
{

	/**
	 * Draws the screen background with the "SCORE" title frame.
	 */
	void drawScoreHeader(Graphics graphics);

	/**
	 * Draws the left soft-key box with its text.
	 */
	void drawTopBox(Graphics graphics, String text);

	/**
	 * Draws the right soft-key box with its text.
	 */
	void drawBottomBox(Graphics graphics, String text);

	/**
	 * Draws a row background and leaves the text colour set.
	 */
	void drawButton(Graphics graphics, int x, int y, int width, int height, boolean selected, boolean pressed);

	/**
	 * Returns the text of label index 0 to 12, null otherwise.
	 */
	String label(int index);

	/**
	 * Takes the display back to the game.
	 */
	void show();
}
