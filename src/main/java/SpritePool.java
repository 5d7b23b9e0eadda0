/*
 * Holds up to 55 placed level objects in parallel arrays, each with a position, an image size and
 * a collision box, where an x of -1979 marks a free slot. addObject fills the highest free slot,
 * loading and caching the image on first use. collides tests a pixel box against the collision box
 * of every taken slot.
 */
import javax.microedition.lcdui.Image;

public final class SpritePool
{
	static final int[] x = new int[55];
	static final int[] y = new int[55];
	static final int[] w = new int[55];
	static final int[] h = new int[55];
	private static int[] hitLeft = new int[55];
	private static int[] hitTop = new int[55];
	private static int[] hitRight = new int[55];
	private static int[] hitBottom = new int[55];
	static final boolean[] offScreen = new boolean[55];
	static final Image[] images = new Image[55];

	// a slot whose x is -1979 is free
	static final int addObject(int posX, int posY, int imageId)
	{
		// Searching from the top down fills slot 54 first; returns -1 when all 55 slots are taken.
		for(int slot = x.length - 1; slot >= 0; slot--)
		{
			if(x[slot] == -1979)
			{
				x[slot] = posX;
				y[slot] = posY + GameCanvas.topBarHeight;
				if(Assets.images[imageId] == null)
				{
					// An image is loaded from the resource path /r/ plus its id the first time any
					// slot needs it, then shared through Assets.images.
					Assets.images[imageId] = Assets.loadImage((new StringBuffer()).append("/r/").append(imageId).toString());
				}
				images[slot] = Assets.images[imageId];
				w[slot] = Assets.images[imageId].getWidth();
				h[slot] = Assets.images[imageId].getHeight();
				// The hit edges, relative to x and y, shrink the collision box inside the image for
				// certain objects; all other images use the full image bounds.
				hitLeft[slot] = imageId != Assets.wideObjectImage ? imageId != Assets.tallObjectImage ? imageId != Assets.wideObjectVariantImage ? imageId != Assets.narrowObjectImage ? imageId != Assets.narrowObjectVariantImage ? imageId != Assets.smallObjectImage ? 0 : 2 : 4 : 4 : 18 : 17 : 18;
				hitTop[slot] = imageId != Assets.narrowObjectImage ? imageId != Assets.wideObjectImage ? imageId != Assets.tallObjectImage ? imageId != Assets.wideObjectVariantImage ? imageId != Assets.lowBlockImage ? imageId != Assets.narrowObjectImage ? imageId != Assets.narrowObjectVariantImage ? imageId != Assets.smallObjectImage ? imageId != Assets.midBlockImage ? 0 : 20 : 8 : 10 : 10 : 28 : 28 : 32 : 28 : 10;
				hitRight[slot] = imageId != Assets.wideObjectImage ? imageId != Assets.tallObjectImage ? imageId != Assets.wideObjectVariantImage ? imageId != Assets.narrowObjectImage ? imageId != Assets.narrowObjectVariantImage ? imageId != Assets.smallObjectImage ? Assets.images[imageId].getWidth() : 10 : 9 : 9 : 29 : 25 : 29;
				hitBottom[slot] = Assets.images[imageId].getHeight();
				return slot;
			}
		}

		System.out.println("createObject() - out [-1]");
		return -1;
	}

	static final boolean collides(int left, int top, int width, int height)
	{
		int right = left + width;
		int bottom = top + height;
		for(int slot = x.length - 1; slot >= 0; slot--)
		{
			if(x[slot] == -1979)
			{
				continue;
			}
			// Edges that meet count as contact, since a slot is rejected only when the box lies
			// strictly beyond one side: with x 100, hitLeft 18 and hitRight 29 the object spans
			// 118 to 129, so a box with left 125 and width 10 overlaps it in x.
			int edge = x[slot] + hitLeft[slot];
			if(edge > right)
			{
				continue;
			}
			edge = y[slot] + hitTop[slot];
			if(edge > bottom)
			{
				continue;
			}
			edge = x[slot] + hitRight[slot];
			if(edge < left)
			{
				continue;
			}
			edge = y[slot] + hitBottom[slot];
			// Returns at the first overlapping slot, checked from slot 54 down.
			if(edge >= top)
			{
				return true;
			}
		}

		return false;
	}
}
