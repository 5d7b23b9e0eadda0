/*
 * Runs two fixed pools of effects held in parallel arrays: 150 particle slots, free when their x
 * is -1979, and 20 cloud popups kept as a ring. emit fills the first free particle slot, and
 * update moves, lands and expires particles each tick, turning expiring debris into popups.
 * drawParticles and drawPopups paint both pools shifted by a camera. Slots read as taken until the
 * clear methods have run.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class ParticleSystem
{

	private static int[] xs = new int[150];
	private static int[] ys = new int[150];
	private static int[] landingYs = new int[150];
	private static int[] velX = new int[150];
	private static int[] velY = new int[150];
	private static int[] accelX = new int[150];
	private static int[] accelY = new int[150];
	private static int[] colors = new int[150];
	private static int[] sizes = new int[150];
	private static int[] lifetimes = new int[150];
	private static int[] types = new int[150];
	private static Sprite[] sprites = new Sprite[150];
	private static int[] frames = new int[150];
	private static int[] transforms = new int[150];
	private static int curPopupXs[] = new int[20];
	private static int curPopupYs[] = new int[20];
	/**
	 * Index of the popup slot written last; update advances it before each write, so the first
	 * popup lands in slot 1.
	 */
	private static int curPopupIndex = 0;
	private static Sprite curPopupSprites[] = new Sprite[20];
	private static int curPopupFrames[] = new int[20];

	/**
	 * Marks every particle slot free (-1979).
	 */
	static final void clearParticles()
	{
		ArrayUtil.clear(xs);
	}

	static final void clearPopups()
	{
		ArrayUtil.clear(curPopupXs);
	}

	// a slot whose x is -1979 is free
	static final int emit(int cx, int startY, int landingY, int vx, int vy, int ax, int ay, int size, 
			int color, int type)
	{
		// Returns the slot index used, or -1 when every slot is taken or an exception is caught.
		try
		{
			for(int slot = 0; slot < xs.length; slot++)
			{
				if(xs[slot] != -1979)
				{
					continue;
				}
				xs[slot] = cx;
				ys[slot] = startY;
				landingYs[slot] = landingY;
				velX[slot] = vx;
				velY[slot] = vy;
				accelX[slot] = ax;
				accelY[slot] = ay;
				sizes[slot] = size;
				colors[slot] = color;
				// Lifetime counts update ticks: 13 by default, 10 for debris (type 1) and 40 for
				// type 3.
				lifetimes[slot] = 13;
				types[slot] = type;
				if(type == 0)
				{
					sprites[slot] = null;
					frames[slot] = 0;
					return slot;
				}
				if(type == 1)
				{
					sprites[slot] = Assets.sprites[Assets.debrisSpriteId];
					ys[slot] += RandomUtil.nextSigned(10);
					landingYs[slot] += RandomUtil.nextSigned(10);
					frames[slot] = RandomUtil.nextInt(6);
					transforms[slot] = 0;
					lifetimes[slot] = 10;
					return slot;
				}
				if(type == 2)
				{
					sprites[slot] = Assets.sprites[Assets.debrisSpriteId];
					frames[slot] = 0;
					return slot;
				}
				if(type == 3)
				{
					sprites[slot] = null;
					colors[slot] = 0x664411;
					lifetimes[slot] = 40;
				}
				return slot;
			}

			return -1;
		}
		catch(Exception exception)
		{
			System.out.println((new StringBuffer()).append("Particles error: ").append(exception).toString());
		}
		return -1;
	}

	static final void update()
	{
		for(int i = 0; i < xs.length; i++)
		{
			if(xs[i] == -1979)
			{
				continue;
			}
			// Expiry is tested before the decrement, so a lifetime of 13 gives 13 moving ticks and
			// the slot is freed on the 14th update.
			if(lifetimes[i] <= 0)
			{
				if(types[i] == 1)
				{
					// An expiring debris particle leaves three cloud popups where it lies.
					for(int j = 0; j < 3; j++)
					{
						curPopupIndex++;
						// Wraps after slot 19, so once all 20 are used the oldest popup is
						// overwritten.
						if(curPopupIndex > 19)
						{
							curPopupIndex = 0;
						}
						curPopupXs[curPopupIndex] = xs[i];
						curPopupYs[curPopupIndex] = ys[i];
						curPopupSprites[curPopupIndex] = Assets.sprites[Assets.cloudSpriteId];
						curPopupFrames[curPopupIndex] = RandomUtil.nextInt(3);
					}

				}
				xs[i] = -1979;
				continue;
			}
			lifetimes[i]--;
			// landingYs holds a landing y value: the particle moves until y reaches it, then stays
			// there until its life runs out.
			if(ys[i] < landingYs[i])
			{
				// Velocities are in tenths of a pixel per tick and integer division truncates:
				// velX 25 moves x by 2 and velX 9 by 0, while acceleration adds to the full value.
				xs[i] = xs[i] + velX[i] / 10;
				ys[i] = ys[i] + velY[i] / 10;
				velX[i] = velX[i] + accelX[i];
				velY[i] = velY[i] + accelY[i];
			} else
			{
				// The landing test runs before the move, so a step can pass landingY; the next
				// tick snaps y back to it.
				ys[i] = landingYs[i];
			}
		}

	}

	static final void drawParticles(Graphics g)
	{
		for(int i = 0; i < xs.length; i++)
		{
			if(xs[i] == -1979)
			{
				continue;
			}
			g.setColor(colors[i]);
			int half = sizes[i] / 2;
			int screenY = ys[i] - LevelLoader.cameraY;
			// Type 3 is a square whose green and blue parts are picked at random on every frame;
			// having no sprite and not being type 0, it is drawn only here.
			if(types[i] == 3)
			{
				int blue = RandomUtil.nextInt(11);
				g.setColor(66, RandomUtil.nextInt(44) + 44, 11 + blue);
				g.fillRect((xs[i] - half) - LevelLoader.cameraX, screenY - half, sizes[i], sizes[i]);
			}
			if(sprites[i] != null)
			{
				// Sprites are placed at x plus half the size, while squares are centred on x.
				sprites[i].setPosition((xs[i] + half) - LevelLoader.cameraX, screenY + half);
				sprites[i].setFrame(frames[i]);
				sprites[i].setTransform(transforms[i]);
				sprites[i].paint(g);
				continue;
			}
			if(types[i] == 0)
			{
				g.setColor(colors[i]);
				g.fillRect((xs[i] - half) - LevelLoader.cameraX, screenY - half, sizes[i], sizes[i]);
			}
		}

	}

	static final void drawPopups(Graphics g)
	{
		for(int j = 0; j < curPopupXs.length; j++)
		{
			// Popups are never freed by update, so each stays drawn until the ring reuses its slot
			// or clearPopups runs.
			if(curPopupXs[j] != -1979)
			{
				Sprite s = curPopupSprites[j];
				s.setFrame(curPopupFrames[j]);
				// Popups use the GameCanvas camera, while particles use the LevelLoader camera.
				s.setPosition(curPopupXs[j] - GameCanvas.cameraX, curPopupYs[j] - GameCanvas.cameraY);
				s.paint(g);
			}
		}

	}
}
