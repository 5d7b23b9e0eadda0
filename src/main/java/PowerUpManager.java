/*
 * Manages six power-up kinds, indexed 0 to 5 across parallel arrays: 0 to 2 are instant score,
 * health and money bonuses, and 3 to 5 are immortality, quad damage and speed effects that time
 * out. spawn places a kind on the ground, and update ages ground items, detects the hero touching
 * one and applies or times its effect. The draw methods paint ground items, pickup rings and HUD
 * icons. reset must run before drawing because it loads the shared icon sprite, and all timers
 * advance by GameCanvas.frameTime once per update.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class PowerUpManager
{

	/**
	 * Ground time per kind; the item vanishes once this reaches groundLifetimes, which spawn sets
	 * to 10000.
	 */
	private static int[] groundTimers = new int[6];
	/**
	 * Running time of a timed effect; a value of 0 means the next tick starts the effect, and
	 * 15000 ends it.
	 */
	private static int[] effectTimers = new int[6];
	private static int[] groundLifetimes = new int[6];
	/**
	 * Marks a kind whose pickup is being applied; for timed kinds it stays set on every tick while
	 * the effect runs.
	 */
	public static boolean[] collected = new boolean[6];
	public static boolean[] spawned = new boolean[6];
	/**
	 * True while the item lies on the ground and drawFloating draws it.
	 */
	private static boolean[] visible = new boolean[6];
	public static boolean[] hudVisible = new boolean[6];
	/**
	 * Snapshots taken at the moment of pickup; the bonus is added to them rather than to the live
	 * values.
	 */
	private static int savedHealth;
	private static int savedMoney;
	private static int savedScore;
	public static boolean immortal;
	/**
	 * Pulse state shared by drawIcons and drawFloating: the size steps by the direction and turns
	 * at 5 and at 0, so it cycles from 0 up to 5 and back.
	 */
	private static int[] pulseDirections = new int[6];
	private static int[] pulseSizes = new int[6];
	/**
	 * True while a timed effect runs; spawn refuses a kind that is active or still visible, so
	 * each kind exists once at a time.
	 */
	static boolean[] active = new boolean[6];
	private static boolean[] pickable = new boolean[6];
	private static boolean[] timedEffect = new boolean[6];
	public static int[] itemX = new int[6];
	public static int[] itemY = new int[6];
	/**
	 * Frame counts that drive the blink patterns of both draw methods.
	 */
	private static int[] blinkCounters = new int[6];
	/**
	 * Frame count of the expanding pickup rings; setting ringVisible starts a ring and drawRings
	 * clears it after frame 20.
	 */
	private static int[] ringFrames = new int[6];
	private static boolean[] ringVisible = new boolean[6];
	private static int itemWidth;
	private static int itemHeight;
	private static Sprite iconSprite;
	private static String[] labels = {
	        "Score +200", "Health +35", "Money +100", "Immortality", "Quad Damage", "Speed"
	    };

	public static void reset()
	{
		iconSprite = Assets.sprites[Assets.powerUpSpriteId];
		for(int i = 0; i < collected.length; i++)
		{
			collected[i] = false;
			active[i] = false;
			groundTimers[i] = 0;
			spawned[i] = false;
			visible[i] = false;
			effectTimers[i] = 0;
			pickable[i] = false;
		}

		immortal = false;
	}

	public static void spawn(int x, int y, int type, int extra)
	{
		// type must be 0 to 5, because it indexes the arrays before the switch.
		if(active[type] || visible[type])
		{
			return;
		}
		itemWidth = Assets.powerUpWidth;
		itemHeight = Assets.powerUpHeight;
		// Both groups set the same fields and differ only in timedEffect.
		switch(type)
		{
		case 0:
		case 1:
		case 2:
			itemX[type] = x;
			itemY[type] = y;
			spawned[type] = true;
			groundLifetimes[type] = 10000;
			pickable[type] = true;
			visible[type] = true;
			timedEffect[type] = false;
			hudVisible[type] = false;
			break;

		case 3:
		case 4:
		case 5:
			itemX[type] = x;
			itemY[type] = y;
			spawned[type] = true;
			groundLifetimes[type] = 10000;
			pickable[type] = true;
			visible[type] = true;
			timedEffect[type] = true;
			hudVisible[type] = false;
			break;

		default:
			break;
		}
	}

	static final void update()
	{
		for(int i = 0; i < 6; i++)
		{
			if(!spawned[i])
			{
				continue;
			}
			groundTimers[i] += GameCanvas.frameTime;
			// An unpicked item is removed after 10000 of frame time; a pickup clears spawned, so
			// the ground time stops then.
			if(groundTimers[i] >= groundLifetimes[i])
			{
				collected[i] = false;
				active[i] = false;
				groundTimers[i] = 0;
				spawned[i] = false;
				visible[i] = false;
				pickable[i] = false;
			}
		}

		// instant bonuses: score, health and money
		for(int i = 0; i < 6; i++)
		{
			if(pickable[i] && i < 3)
			{
				// Overlap test in hero sprite terms: with spriteWidth 16, halfWidth 8, spriteOffX
				// 0 and itemWidth 10, dx is itemX - worldX + 8 and a hit needs -10 < dx < 16, so
				// itemX can be from 17 left to 7 right of worldX.
				int dx = (itemX[i] - LevelLoader.hero.worldX) + LevelLoader.hero.spriteWidth - LevelLoader.hero.halfWidth + LevelLoader.hero.spriteOffX;
				int dy = (itemY[i] - LevelLoader.hero.worldY) + LevelLoader.hero.spriteHeight - LevelLoader.hero.halfHeight;
				if(dx < LevelLoader.hero.spriteWidth && dx > -itemWidth && dy < LevelLoader.hero.spriteHeight && dy > -itemHeight)
				{
					collected[i] = true;
					savedHealth = LevelLoader.hero.health;
					savedMoney = GameCanvas.money;
					savedScore = GameCanvas.score;
					GameCanvas.addFloatingText(itemX[i], itemY[i], labels[i]);
				}
			}
			if(collected[i])
			{
				switch(i)
				{
				case 0: // '\0'
					GameCanvas.unaidedRound = false;
					GameCanvas.score = savedScore + 200;
					break;

				case 1: // '\001'
					GameCanvas.untouchedRound = false;
					GameCanvas.unaidedRound = false;
					// Health below 65 gains 35, so 50 becomes 85; otherwise it is set to 100, so
					// the result never passes 100 (64 gives 99).
					if(LevelLoader.hero.health < 65)
					{
						LevelLoader.hero.health = savedHealth + 35;
					} else
					{
						LevelLoader.hero.health = savedHealth + (100 - savedHealth);
					}
					break;

				case 2: // '\002'
					GameCanvas.unaidedRound = false;
					GameCanvas.money = savedMoney + 100;
					break;

				default:
					// Timed kinds skip finishPickup here so that collected stays set for the
					// second loop.
					continue;
				}
				// Clearing collected here makes the bonus apply exactly once per pickup.
				finishPickup(i);
			}
		}

		// timed effects: immortality, quad damage and speed
		for(int i = 0; i < 6; i++)
		{
			// The first loop tests pickup for the instant kinds only, and a kind picked there is
			// already cleared by finishPickup, so each pickup adds its label once.
			if(pickable[i])
			{
				int dx = (itemX[i] - LevelLoader.hero.worldX) + LevelLoader.hero.spriteWidth - LevelLoader.hero.halfWidth + LevelLoader.hero.spriteOffX;
				int dy = (itemY[i] - LevelLoader.hero.worldY) + LevelLoader.hero.spriteHeight - LevelLoader.hero.halfHeight;
				if(dx < LevelLoader.hero.spriteWidth && dx > -itemWidth && dy < LevelLoader.hero.spriteHeight && dy > -itemHeight)
				{
					collected[i] = true;
					hudVisible[i] = true;
					GameCanvas.addFloatingText(itemX[i], itemY[i], labels[i]);
				}
			}
			if(collected[i])
			{
				switch(i)
				{
				default:
					break;

				case 3: // '\003'
					GameCanvas.unaidedRound = false;
					// On each running tick the ground flags are cleared again and frameTime is
					// added until the timer reaches 15000, when the flags and the timer reset.
					collected[3] = true;
					groundTimers[3] = 0;
					spawned[3] = false;
					visible[3] = false;
					pickable[3] = false;
					// A timer of 0 marks the first tick, which starts the ring and the effect.
					if(effectTimers[3] == 0)
					{
						ringVisible[i] = true;
						active[3] = true;
						immortal = true;
						pickable[3] = false;
					}
					if(effectTimers[3] > 0 && effectTimers[3] < 15000)
					{
						immortal = true;
					}
					// With a frameTime of 50 the timer reaches 15000 after 300 ticks, and the
					// 301st tick ends the effect.
					if(effectTimers[3] >= 15000)
					{
						active[3] = false;
						immortal = false;
						collected[3] = false;
						groundTimers[3] = 0;
						spawned[3] = false;
						visible[3] = false;
						pickable[3] = false;
						effectTimers[3] = 0;
						hudVisible[3] = false;
					} else
					{
						effectTimers[3] += GameCanvas.frameTime;
					}
					break;

				case 4: // '\004'
					GameCanvas.unaidedRound = false;
					collected[4] = true;
					groundTimers[4] = 0;
					spawned[4] = false;
					visible[4] = false;
					pickable[4] = false;
					if(effectTimers[4] == 0)
					{
						active[4] = true;
						ringVisible[i] = true;
						// Each shift multiplies by 4, so a damage of 5 becomes 20; it runs only
						// while the timer is still 0.
						WeaponSystem.beamDamage <<= 2;
						WeaponSystem.heavyBeamDamage <<= 2;
						WeaponSystem.spreadDamage <<= 2;
						WeaponSystem.tripleDamage <<= 2;
						WeaponSystem.rocketDamage <<= 2;
						WeaponSystem.pierceDamage <<= 2;
						WeaponSystem.grenadeDamage <<= 2;
						WeaponSystem.mineDamage <<= 2;
						pickable[4] = false;
					}
					if(effectTimers[4] >= 15000)
					{
						active[4] = false;
						// At the end of the effect damage returns to row 0 of currentStats, not to
						// the values held before pickup.
						GameCanvas.copyDamageStats();
						collected[4] = false;
						groundTimers[4] = 0;
						spawned[4] = false;
						visible[4] = false;
						pickable[4] = false;
						effectTimers[4] = 0;
						hudVisible[4] = false;
					} else
					{
						effectTimers[4] += GameCanvas.frameTime;
					}
					break;

				case 5: // '\005'
					GameCanvas.unaidedRound = false;
					collected[5] = true;
					groundTimers[5] = 0;
					spawned[5] = false;
					visible[5] = false;
					pickable[5] = false;
					if(effectTimers[5] == 0)
					{
						ringVisible[5] = true;
						active[5] = true;
						// Speed is set to 56 on pickup and to 42 when the effect ends; during play
						// the game tick sets it again from active[5] on every tick.
						Figure.heroSpeed = 56;
						pickable[5] = false;
					}
					if(effectTimers[5] >= 15000)
					{
						active[5] = false;
						Figure.heroSpeed = 42;
						immortal = false;
						collected[5] = false;
						groundTimers[5] = 0;
						spawned[5] = false;
						visible[5] = false;
						pickable[5] = false;
						effectTimers[5] = 0;
						hudVisible[5] = false;
					} else
					{
						effectTimers[5] += GameCanvas.frameTime;
					}
					break;
				}
			}
		}

	}

	private static void finishPickup(int i)
	{
		// Used only for instant kinds; timed kinds clear the same flags inline on each tick.
		ringVisible[i] = true;
		collected[i] = false;
		groundTimers[i] = 0;
		spawned[i] = false;
		visible[i] = false;
		pickable[i] = false;
	}

	static final void drawRings(Graphics g)
	{
		for(int i = 0; i < 6; i++)
		{
			if(!ringVisible[i])
			{
				continue;
			}
			// Rings grow 6 per frame: at frame 5 the first ellipse is 40 by 30 and is shifted 15
			// left and up, and a second ring trails it by 3 frames, drawn from frame 4 to 7.
			ringFrames[i]++;
			g.setColor(0xffbb);
			if(ringFrames[i] < 8)
			{
				g.drawArc((itemX[i] + 3) - LevelLoader.cameraX - ((ringFrames[i] * 6) >> 1), (itemY[i] + 3) - LevelLoader.cameraY - ((ringFrames[i] * 6) >> 1), 10 + (ringFrames[i] * 6), ringFrames[i] * 6, 0, 360);
			}
			if(ringFrames[i] < 8 && ringFrames[i] > 3)
			{
				g.drawArc((itemX[i] + 3) - LevelLoader.cameraX - (((ringFrames[i] - 3) * 6) >> 1), (itemY[i] + 3) - LevelLoader.cameraY - (((ringFrames[i] - 3) * 6) >> 1), 10 + ((ringFrames[i] - 3) * 6), (ringFrames[i] - 3) * 6, 0, 360);
			}
			// Rings are drawn up to frame 7, then nothing is drawn until frame 21 resets the ring.
			if(ringFrames[i] > 20)
			{
				ringVisible[i] = false;
				ringFrames[i] = 0;
			}
		}

	}

	static final void drawIcons(Graphics g)
	{
		for(int i = 0; i < 6; i++)
		{
			if(!hudVisible[i])
			{
				continue;
			}
			blinkCounters[i]++;
			// blink slowly, then faster, as the effect runs out
			if((effectTimers[i] > 8000 && effectTimers[i] < 12000 && blinkCounters[i] % 20 > 10) || (effectTimers[i] > 12000 && effectTimers[i] < 15000 && blinkCounters[i] % 10 > 5) || !active[i])
			{
				continue;
			}
			// Immortality also draws two pulsing ellipses around the hero, one widened and one
			// narrowed by the pulse size; facing 3 shifts both 3 pixels left.
			if(i == 3)
			{
				if(pulseSizes[i] > 4)
				{
					pulseDirections[i] = -1;
				}
				if(pulseSizes[i] <= 0)
				{
					pulseDirections[i] = 1;
				}
				pulseSizes[i] += pulseDirections[i];
				if(LevelLoader.hero.facing == 3)
				{
					g.setColor(0x88cc);
					g.drawArc((LevelLoader.hero.worldX - LevelLoader.cameraX - 3) - ((LevelLoader.hero.spriteWidth + (pulseSizes[i] + 1)) >> 1), (LevelLoader.hero.worldY - LevelLoader.hero.spriteHeight) - LevelLoader.cameraY - (pulseSizes[i] >> 1), LevelLoader.hero.spriteWidth + pulseSizes[i], LevelLoader.hero.spriteHeight + pulseSizes[i], 0, 360);
					g.setColor(0xcc00);
					g.drawArc((LevelLoader.hero.worldX - (LevelLoader.hero.spriteWidth >> 1) - LevelLoader.cameraX - 3) + ((pulseSizes[i] + 1) >> 1), (LevelLoader.hero.worldY - LevelLoader.hero.spriteHeight) - LevelLoader.cameraY + (pulseSizes[i] >> 1), LevelLoader.hero.spriteWidth - pulseSizes[i], LevelLoader.hero.spriteHeight - pulseSizes[i], 0, 360);
				} else
				{
					g.setColor(0x88cc);
					g.drawArc(LevelLoader.hero.worldX - LevelLoader.cameraX - ((LevelLoader.hero.spriteWidth + (pulseSizes[i] + 1)) >> 1), (LevelLoader.hero.worldY - LevelLoader.hero.spriteHeight) - LevelLoader.cameraY - (pulseSizes[i] >> 1), LevelLoader.hero.spriteWidth + pulseSizes[i], LevelLoader.hero.spriteHeight + pulseSizes[i], 0, 360);
					g.setColor(0xcc00);
					g.drawArc((LevelLoader.hero.worldX - (LevelLoader.hero.spriteWidth >> 1) - LevelLoader.cameraX) + ((pulseSizes[i] + 1) >> 1), (LevelLoader.hero.worldY - LevelLoader.hero.spriteHeight) - LevelLoader.cameraY + (pulseSizes[i] >> 1), LevelLoader.hero.spriteWidth - pulseSizes[i], LevelLoader.hero.spriteHeight - pulseSizes[i], 0, 360);
				}
			}
			iconSprite.setFrame(i);
			// Icons sit in a row whose top is 128 minus bottomMargin minus the icon height; kind 3
			// is at x 2, and each next kind sits one icon width plus 2 further right.
			iconSprite.setPosition(2 + (i - 3) * (Assets.powerUpWidth + 2), 128 - GameCanvas.bottomMargin - Assets.powerUpHeight);
			iconSprite.paint(g);
		}

	}

	static final void drawFloating(Graphics g)
	{
		for(int i = 0; i < 6; i++)
		{
			if(visible[i])
			{
				iconSprite.setFrame(i);
				if(pulseSizes[i] > 4)
				{
					pulseDirections[i] = -1;
				}
				if(pulseSizes[i] <= 0)
				{
					pulseDirections[i] = 1;
				}
				pulseSizes[i] += pulseDirections[i];
				blinkCounters[i]++;
				// Uses the same blink scheme as drawIcons, but on ground time: hidden on 9 of 20
				// frames from 6000 to 8000 and on 4 of 10 from 8000 to 10000, before update
				// removes the item.
				if((groundTimers[i] <= 6000 || groundTimers[i] >= 8000 || blinkCounters[i] % 20 <= 10) && (groundTimers[i] <= 8000 || groundTimers[i] >= 10000 || blinkCounters[i] % 10 <= 5))
				{
					switch(i)
					{
					default:
						break;

					case 0: // '\0'
						g.setColor(0x888888);
						break;

					case 1: // '\001'
						g.setColor(0xff0000);
						break;

					case 2: // '\002'
						g.setColor(0xffbb22);
						break;

					case 3: // '\003'
						g.setColor(0x88cc);
						break;

					case 4: // '\004'
						g.setColor(0xff00);
						break;

					case 5: // '\005'
						g.setColor(0xcccccc);
						break;
					}
					// A 7 by 3 ellipse under the icon grows with the pulse, while the icon rises
					// by the same amount.
					g.drawArc(itemX[i] - LevelLoader.cameraX - ((pulseSizes[i] + 1) >> 1), (itemY[i] + 3) - LevelLoader.cameraY - (pulseSizes[i] >> 1), 7 + pulseSizes[i], 3 + pulseSizes[i], 0, 360);
					iconSprite.setPosition(itemX[i] - LevelLoader.cameraX, itemY[i] - LevelLoader.cameraY - pulseSizes[i]);
					iconSprite.paint(g);
				}
			}
		}

	}
}
