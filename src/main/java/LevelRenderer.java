import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

/**
 * Draws the level's tile map, one TiledLayer; tile 0 is an empty cell.
 */
public final class LevelRenderer
{
	// where the map's top left corner is drawn, in screen pixels
	int offsetX;
	int offsetY;
	// the map size in cells
	int mapWidth;
	int mapHeight;

	private TiledLayer layer;
	private Image sheet;
	private int tileWidth;
	private int tileHeight;
	private int viewWidth;
	private int viewHeight;
	private boolean enabled = true;

	/**
	 * Sets the tile image for the next setSize; only layer 0 exists.
	 */
	void setTileSet(int layerIndex, Image tiles, int tileW, int tileH)
	{
		// layerIndex is ignored; the values take effect only at the next setSize.
		sheet = tiles;
		tileWidth = tileW;
		tileHeight = tileH;
	}

	/**
	 * Creates an empty map of the given size in cells, with the tile set given last.
	 */
	void setSize(int cols, int rows)
	{
		// setTileSet must come first: a null sheet makes TiledLayer throw, and tile sizes must
		// divide the image. Every cell starts at 0, empty.
		layer = new TiledLayer(cols, rows, sheet, tileWidth, tileHeight);
		// A map built while disabled stays hidden.
		layer.setVisible(enabled);
		mapWidth = cols;
		mapHeight = rows;
	}

	/**
	 * Sets the size of the view the map is drawn into; z is always 0 and unused.
	 */
	void setCamera(int w, int h, int z)
	{
		viewWidth = w;
		viewHeight = h;
	}

	/**
	 * A disabled map is not drawn.
	 */
	void setEnabled(boolean on)
	{
		enabled = on;
		if(layer != null)
		{
			layer.setVisible(on);
		}
	}

	/**
	 * Sets a cell of layer 0 to a tile, 1 being the first tile of the set and 0 empty.
	 */
	void setCell(int layerIndex, int col, int row, int tile)
	{
		// Needs a map from setSize; after release this throws.
		layer.setCell(col, row, tile);
	}

	/**
	 * Draws the map into a view of the camera size at the top left of the current clip, with the
	 * map's corner at offsetX, offsetY from the view's corner; the clip is restored afterwards.
	 */
	void drawLevel(Graphics g)
	{
		if(layer == null)
		{
			return;
		}
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		// clipRect intersects with the existing clip, so the view never draws outside it.
		g.clipRect(clipX, clipY, viewWidth, viewHeight);
		// The layer position is absolute: with the clip at 0, 20 and offsetX -28, column 2 of
		// 14-pixel tiles starts at the view's left edge.
		layer.setPosition(clipX + offsetX, clipY + offsetY);
		layer.paint(g);
		g.setClip(clipX, clipY, clipW, clipH);
	}

	/**
	 * Drops the map; with all set the tile image goes too.
	 */
	void release(boolean all)
	{
		layer = null;
		if(all)
		{
			sheet = null;
		}
	}
}
