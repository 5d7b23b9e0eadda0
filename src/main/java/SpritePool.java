import javax.microedition.lcdui.Image;

public final class SpritePool
{
	static final int[] x = new int[55];
	static final int[] y = new int[55];
	static final int[] w = new int[55];
	static final int[] h = new int[55];
	private static int[] offsetX = new int[55];
	private static int[] offsetY = new int[55];
	private static int[] hw = new int[55];
	private static int[] hh = new int[55];
	static final boolean[] active = new boolean[55];
	static final Image[] images = new Image[55];

	// a slot whose x is -1979 is free
	static final int createObject2(int posX, int posY, int imageId)
	{
		for(int slot = x.length - 1; slot >= 0; slot--)
		{
			if(x[slot] == -1979)
			{
				x[slot] = posX;
				y[slot] = posY + GameCanvas.animState;
				// Images are loaded on first use from the resource path "/r/" followed by the id,
				// and then cached in Assets.images.
				if(Assets.images[imageId] == null)
				{
					Assets.images[imageId] = Assets.loadImage((new StringBuffer()).append("/r/").append(imageId).toString());
				}
				images[slot] = Assets.images[imageId];
				w[slot] = Assets.images[imageId].getWidth();
				h[slot] = Assets.images[imageId].getHeight();
				// The offsets and hit sizes shrink the collision box inside the image for certain
				// objects; all other images use the full image bounds.
				offsetX[slot] = imageId != Assets.wideObjectImage ? imageId != Assets.tallObjectImage ? imageId != Assets.wideObjectVariantImage ? imageId != Assets.narrowObjectImage ? imageId != Assets.narrowObjectVariantImage ? imageId != Assets.smallObjectImage ? 0 : 2 : 4 : 4 : 18 : 17 : 18;
				offsetY[slot] = imageId != Assets.narrowObjectImage ? imageId != Assets.wideObjectImage ? imageId != Assets.tallObjectImage ? imageId != Assets.wideObjectVariantImage ? imageId != Assets.lowBlockImage ? imageId != Assets.narrowObjectImage ? imageId != Assets.narrowObjectVariantImage ? imageId != Assets.smallObjectImage ? imageId != Assets.midBlockImage ? 0 : 20 : 8 : 10 : 10 : 28 : 28 : 32 : 28 : 10;
				hw[slot] = imageId != Assets.wideObjectImage ? imageId != Assets.tallObjectImage ? imageId != Assets.wideObjectVariantImage ? imageId != Assets.narrowObjectImage ? imageId != Assets.narrowObjectVariantImage ? imageId != Assets.smallObjectImage ? Assets.images[imageId].getWidth() : 10 : 9 : 9 : 29 : 25 : 29;
				hh[slot] = Assets.images[imageId].getHeight();
				return slot;
			}
		}

		System.out.println("createObject() - out [-1]");
		return -1;
	}

	/**
	 * Returns true for any used slot whose box overlaps the given box, edges included.
	 */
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
			int edge = x[slot] + offsetX[slot];
			if(edge > right)
			{
				continue;
			}
			edge = y[slot] + offsetY[slot];
			if(edge > bottom)
			{
				continue;
			}
			edge = x[slot] + hw[slot];
			if(edge < left)
			{
				continue;
			}
			edge = y[slot] + hh[slot];
			if(edge >= top)
			{
				return true;
			}
		}

		return false;
	}
}
