/**
 * Keeps a level-wide grid of 14-pixel tiles and tests pixel boxes against it. resize must run
 * first to size the grid from the level's pixel size. setTile then fills cells, and hitsSolid and
 * hitsSpecial look for tile value 1 or 2. Cells outside the grid read as 1.
 */
public final class CollisionGrid
{

	private static int columns;
	private static int rows;
	private static byte tiles[][] = null;

	static final void resize(int width, int height)
	{
		LevelLoader.levelPixelWidth = width;
		LevelLoader.levelPixelHeight = height;
		// Adding 7 before dividing rounds to the nearest tile: a width of 100 gives 107 / 14 = 7
		// columns, and 105 gives 8.
		columns = (LevelLoader.levelPixelWidth + 7) / 14;
		rows = (LevelLoader.levelPixelHeight + 7) / 14;
		// Dropping the old array before the collection request lets its memory be reclaimed before
		// the new one is allocated.
		tiles = null;
		System.gc();
		tiles = new byte[columns][rows];
	}

	static final void setTile(int col, int row, byte value)
	{
		// Rows are shifted by the scroll offset in whole tiles, matching the offset that
		// addObject adds to y.
		row = row + (GameCanvas.topBarHeight / 14);
		if(col < 0)
		{
			return;
		}
		if(row < 0)
		{
			return;
		}
		if(col >= columns)
		{
			return;
		}
		if(row >= rows)
		{
			return;
		} else
		{
			tiles[col][row] = value;
			return;
		}
	}

	// cells outside the grid count as solid
	private static byte getTile(int col, int row)
	{
		if(col < 0)
		{
			return 1;
		}
		if(row < 0)
		{
			return 1;
		}
		if(col >= columns)
		{
			return 1;
		}
		if(row >= rows)
		{
			return 1;
		} else
		{
			return tiles[col][row];
		}
	}

	static final boolean hitsSolid(int x, int y, int w, int h)
	{
		// Only the four corner cells of the box are sampled: x = 20 with w = 10 gives columns 1
		// and 2.
		int x1 = x / 14;
		int x2 = (x + w) / 14;
		int y1 = y / 14;
		int y2 = (y + h) / 14;
		return getTile(x1, y1) == 1 || getTile(x1, y2) == 1 || getTile(x2, y1) == 1 || getTile(x2, y2) == 1;
	}

	static final boolean hitsSpecial(int x, int y, int w, int h)
	{
		int x1 = x / 14;
		int x2 = (x + w) / 14;
		int y1 = y / 14;
		int y2 = (y + h) / 14;
		return getTile(x1, y1) == 2 || getTile(x1, y2) == 2 || getTile(x2, y1) == 2 || getTile(x2, y2) == 2;
	}

}
