import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

final class Figure {
	/**
	 * Figure types
	 */
	private static final int HERO = 1, WALKER = 2, BRUTE = 3, BOSS = 4;
	/**
	 * Facing directions
	 */
	private static final int DOWN = 0, UP = 1, RIGHT = 2, LEFT = 3;
	/**
	 * Whether the figure is still in play; cleared when it is killed
	 */
	public boolean inPlay = false;
	/**
	 * The X of the position in fixed-point units (pixels << 4)
	 */
	private int fixedX;
	/**
	 * The Y of the position in fixed-point units (pixels << 4)
	 */
	private int fixedY;
	/**
	 * Movement animation tick
	 */
	private int animTick;
	/**
	 * Attacking animation tick
	 */
	private int attackTick;
	/**
	 * Movement animation frame
	 */
	private int frame;
	/**
	 * Attacking animation frame
	 */
	private int attackFrame;
	/**
	 * The direction saved for drawing sprite
	 */
	private int savedFacing;
	/**
	 * The type of the figure: HERO, WALKER, BRUTE or BOSS
	 */
	public int type;
	/**
	 * Lunge animation tick of the boss
	 */
	public int actionTick;
	/**
	 * Close-range attack animation tick of the boss
	 */
	private int closeAttackTick;
	/**
	 * Frame of the boss's lunge and close-attack sprites
	 */
	private int actionFrame;
	/**
	 * The facing direction of the character
	 */
	public int facing;
	/**
	 * When set, moves ignore map and sprite collisions
	 */
	private boolean ignoresCollisions;
	/**
	 * The figure's health
	 */
	public int health;
	/**
	 * The score value of the enemy
	 */
	private int scoreValue;
	/**
	 * The money the kill brings, passed to addScore together with the score value
	 */
	private int moneyValue;
	/**
	 * The time in ms before the figure may hit the hero again
	 */
	public int attackCooldown;
	/**
	 * The amount of damage subtracted from the hero's health
	 */
	private int damage;
	/**
	 * The distance within which the enemy stops to attack
	 */
	private int attackRange;
	/**
	 * Hero pose flag: set before the keys are read, cleared on every move of the hero
	 */
	public boolean standingStill;
	/**
	 * Whether the hero is using a weapon
	 */
	public boolean armed = false;
	/**
	 * Whether the walker or brute may attack
	 */
	public boolean canAttack = true;
	/**
	 * Set once the figure has hit the hero
	 */
	public boolean hasHit = false;
	public int hitTimer = 0;
	/**
	 * Whether the boss may strike
	 */
	public boolean canStrike = true;
	/**
	 * Set once the boss has struck
	 */
	public boolean hasStruck = false;
	public int strikeTimer = 0;
	/**
	 * Whether the walker or brute is attacking
	 */
	private boolean attacking = false;
	/**
	 * Whether the boss is lunging
	 */
	public boolean lunging = false;
	/**
	 * Whether the boss is attacking at close range
	 */
	private boolean closeAttacking = false;
	/**
	 * Horizontal distance pixels between the figure and its target
	 */
	private int deltaX;
	/**
	 * Vertical distance pixels between the figure and its target
	 */
	private int deltaY;
	/**
	 * The larger of the two distances to the target
	 */
	private int distance;
	/**
	 * Horizontal distance pixels between the two different figures
	 */
	private int otherDeltaX;
	/**
	 * Vertical distance pixels between the two different figures
	 */
	private int otherDeltaY;
	/**
	 * Whether an attack animation is running
	 */
	private boolean busy;
	/**
	 * Whether the walker's attack is ready to fire
	 */
	private boolean attackPending = false;
	/**
	 * Whether the boss's lunge is ready to strike
	 */
	private boolean releasing = false;
	/**
	 * Whether the enemy is special
	 */
	public boolean special = false;
	/**
	 * Whether the figure is alive
	 */
	public boolean alive = false;
	/**
	 * Whether the last move was blocked by a collision
	 */
	private boolean blocked;
	/**
	 * Whether the figure has reached its patrol bound
	 */
	public boolean reachedBound = false;
	/**
	 * Offset X
	 */
	private int offsetX = 0;
	/**
	 * Offset Y
	 */
	private int offsetY = 0;
	/**
	 * Draw Offset X
	 */
	private int drawOffX = 0;
	/**
	 * Draw Offset Y
	 */
	private int drawOffY = 0;
	/**
	 * Whether a new turn direction has to be rolled
	 */
	private boolean turnPending = false;
	/**
	 * The direction roll used to step around an obstacle
	 */
	private int turnRoll;
	/**
	 * The hero's step in fixed-point units
	 */
	public static int heroSpeed = 42;
	/**
	 * Brute initial health
	 */
	public static int hpBrute = 100;
	/**
	 * Walker initial health
	 */
	public static int hpWalker = 250;
	/**
	 * Boss initial health
	 */
	public static int bossHealth = 5000;
	/**
	 * Boss attack damage
	 */
	public static int attackDamage = 30;
	/**
	 * Boss time in ms before it may strike again
	 */
	private static int bossCooldown = 5000;
	/**
	 * Close-range attack range of the boss
	 */
	public static int closeRange = 11;
	/**
	 * Lunge range of the boss
	 */
	public static int lungeRange = 40;
	/**
	 * The X coordinate of the position
	 */
	public int worldX;
	/**
	 * The Y coordinate of the position
	 */
	public int worldY;
	/**
	 * The width of the collision rectangle of the figure
	 */
	public int colWidth;
	/**
	 * The height of the collision rectangle of the figure
	 */
	public int colHeight;
	/**
	 * Half the width of the collision rectangle
	 */
	public int halfWidth;
	/**
	 * Half the height of the collision rectangle
	 */
	public int halfHeight;
	/**
	 * The offset on the X axis of the main sprite from the worldX
	 */
	public int spriteOffX;
	/**
	 * The width of the main sprite
	 */
	public int spriteWidth;
	/**
	 * The offset on the Y axis of the main sprite from the worldY
	 */
	private int spriteOffY;
	/**
	 * The height of the main sprite
	 */
	public int spriteHeight;
	/**
	 * Base X for drawing the hero's weapon overlays
	 */
	private int baseX = worldX - LevelLoader.cameraX - halfWidth + spriteOffX;
	/**
	 * Base Y for drawing the hero's weapon overlays
	 */
	private int baseY = worldY - LevelLoader.cameraY - halfHeight + spriteOffY;
	/**
	 * The relative distance to the hero X
	 */
	public int relX;
	/**
	 * The relative distance to the hero Y
	 */
	public int relY;
	/**
	 * Set when the figure has been killed
	 */
	public boolean justKilled;
	/**
	 * The limit of the patrol on the X axis
	 */
	private int boundX;
	/**
	 * The limit of the patrol on the Y axis
	 */
	private int boundY;
	/**
	 * The position of the figure on the screen - X
	 */
	private int screenX;
	/**
	 * The position of the figure on the screen - Y
	 */
	private int screenY;
	/**
	 * The boss variant (0 to 3)
	 */
	public int variant;
	/**
	 * The main sprite to be drawn
	 */
	private Sprite mainSprite;
	/**
	 * The attack sprite for the walker and the brute
	 */
	private Sprite attackSprite;
	/**
	 * The swing sprite for the hero
	 */
	private Sprite swingSprite;
	/**
	 * The sprite to display while the hero is using a weapon
	 */
	private Sprite throwSprite;
	/**
	 * The sprite to display while the boss is lunging
	 */
	private Sprite lungeSprite;
	/**
	 * The sprite to display while the boss attacks at close range
	 */
	private Sprite closeAttackSprite;
	/**
	 * The sprite of the hero's weapon
	 */
	private Sprite weaponSprite;
	/**
	 * Overlay drawn while the hero faces sideways
	 */
	private Sprite shadowSprite;
	/**
	 * Overlay drawn while the hero faces down
	 */
	private Sprite effectSprite;
	/**
	 * Whether the enemy is active or not
	 */
	public boolean active;

	/**
	 * Creates a new hero, walker or brute figure
	 *
	 * @param direction the initial facing direction
	 * @param x the X position in pixels
	 * @param y the Y position in pixels
	 * @param sprFigure the main sprite of the figure
	 */
	Figure(int direction, int x, int y, Sprite sprFigure) {
		active = true;

		System.out.println("Figure.sprFigure = " + sprFigure);
		mainSprite = sprFigure;
		spriteWidth = mainSprite.getWidth();
		spriteHeight = mainSprite.getHeight();
		// The type is chosen by sprite identity against the shared Assets table, not by equality.
		// A sprite that matches none of these leaves type at 0 and never calls setSize.
		if (mainSprite == Assets.sprites[Assets.WALKER_MAIN]) {
			type = WALKER;
			special = true;
			alive = true;
			attackSprite = Assets.sprites[Assets.WALKER_ATTACK];
			ignoresCollisions = true;
			setSize(11, 4);
		} else if (mainSprite == Assets.sprites[Assets.BRUTE_MAIN]) {
			type = BRUTE;
			attackSprite = Assets.sprites[Assets.BRUTE_ATTACK];
			// Only level 2 lets the brute ignore collisions from the start; patrol later sets
			// ignoresCollisions itself.
			if (GameCanvas.currentLevel == 2) {
				ignoresCollisions = true;
			} else {
				ignoresCollisions = false;
			}
			setSize(11, 4);
		} else if (mainSprite == Assets.sprites[Assets.HERO_MAIN]) {
			swingSprite = Assets.sprites[Assets.HERO_SWING];
			throwSprite = Assets.sprites[Assets.HERO_THROW];
			shadowSprite = Assets.sprites[Assets.HERO_SHADOW];
			effectSprite = Assets.sprites[Assets.HERO_EFFECT];
			weaponSprite = Assets.sprites[Assets.HERO_WEAPON_A];
			alive = true;
			standingStill = true;
			armed = false;
			type = HERO;
			setSize(11, 3);
			ignoresCollisions = false;
		}
		// Placement goes through tryMove, so a figure without ignoresCollisions that is placed on
		// something solid keeps its default position of 0, 0.
		setWorldPos(direction, x, y);
	}

	/**
	 * Creates a new boss figure
	 *
	 * @param direction not used, the boss always starts facing down
	 * @param x the X position in pixels
	 * @param y the Y position in pixels
	 * @param sprFigure the main sprite of the figure
	 * @param lunge the lunge sprite
	 * @param closeAttack the close-range attack sprite
	 */
	Figure(int direction, int x, int y, Sprite sprFigure, Sprite lunge, Sprite closeAttack) {
		active = true;

		System.out.println("Figure.sprFigure = " + sprFigure);
		mainSprite = sprFigure;
		lungeSprite = lunge;
		closeAttackSprite = closeAttack;
		// Variant is found by sprite identity. A sprite outside the four kinds leaves variant at 0
		// and takes the variant-0 timings.
		if (mainSprite == Assets.sprites[Assets.ENEMY_KIND_0]) variant = 0;
		if (mainSprite == Assets.sprites[Assets.ENEMY_KIND_1]) variant = 1;
		if (mainSprite == Assets.sprites[Assets.ENEMY_KIND_2]) variant = 2;
		if (mainSprite == Assets.sprites[Assets.ENEMY_KIND_3]) variant = 3;
		spriteWidth = mainSprite.getWidth();
		spriteHeight = mainSprite.getHeight();
		type = BOSS;
		special = true;
		alive = true;
		ignoresCollisions = false;
		setSize(11, 4);
		setWorldPos(DOWN, x, y);
	}

	/**
	 * Sets the figure's size and other related properties; the collision
	 * width is always 5
	 * @param colWidth not used
	 * @param colHeight the collision height
	 */
	private void setSize(int colWidth, int colHeight) {
		// The collision width is fixed at 5 whatever is passed, so halfWidth is always 2.
		this.colWidth = 5;
		this.colHeight = colHeight;
		halfWidth = this.colWidth / 2;
		halfHeight = this.colHeight / 2;
		// Centres the sprite on the collision box. Integer division truncates towards zero, so a
		// 16-pixel sprite gives (5 - 16) / 2 = -5.
		spriteOffX = (this.colWidth - spriteWidth) / 2;
		// Aligns the sprite bottom with the collision box bottom. For example, collision height 4
		// and sprite height 24 give -20.
		spriteOffY = this.colHeight - spriteHeight;
	}

	/**
	 * Tries to move the figure to the requested location
	 * @param dir the facing direction
	 * @param x the new X position
	 * @param y the new Y position
	 * @return true if the figure successfully moved
	 */
	private boolean tryMove(int dir, int x, int y) {
		if (type != HERO) {
			relX = LevelLoader.hero.worldX - worldX;
			relY = LevelLoader.hero.worldY - worldY;
		}
		// facing is updated even when the move is rejected, so a failed step still turns the
		// figure.
		facing = dir;
		if (!ignoresCollisions) {
			// Fixed-point positions are shifted right by 4 to get pixels. With the collision width
			// of 5, the box starts 3 pixels left of the position. Figures with ignoresCollisions
			// set skip this check and the edge checks below, so they can pass through walls, other
			// sprites and off the top or left edge.
			if (CollisionGrid.hitsSolid((x >> 4) - colWidth / 2 - 1, (y >> 4) - colHeight / 2, colWidth, colHeight) || SpritePool.collides((x >> 4) - colWidth / 2 - 1, (y >> 4) - colHeight / 2, colWidth, colHeight)) {
				// Only a solid or sprite hit sets blocked; the edge rejections below return false
				// and leave blocked as it was. reactToTarget relies on blocked to start its detour
				// steps.
				blocked = true;
				return false;
			}
			if ((x >> 4) - colWidth / 2 - 1 < 0) {
				return false;
			}
			if ((y >> 4) - colHeight / 2 < 0) {
				return false;
			}
		}
		if (type == HERO) {
			// The hero alone is kept above the bottom margin of the level. Other figures have no
			// lower or right limit here.
			if (((y >> 4) - colHeight / 2) > (LevelLoader.levelPixelHeight - GameCanvas.bottomMargin)) {
				return false;
			}
			// Special tiles hurt the hero unless he is immortal
			if (!PowerUpManager.immortal && CollisionGrid.hitsSpecial((x >> 4) - colWidth / 2 - 1, (y >> 4) - colHeight / 2, colWidth, colHeight)) {
				// Health drops by one on every accepted move over a special tile. A hero standing
				// on one with zero-length moves keeps losing health.
				health--;
				Sound.vibrate(40);
			}
			blocked = false;
		} else {
			blocked = false;
		}
		// Position and tile coordinates change only after all checks pass. A rejected move leaves
		// the figure exactly where it was.
		fixedX = x;
		fixedY = y;
		worldX = (x >> 4);
		worldY = (y >> 4);
		if (type == HERO) {
			standingStill = false;
			// The hero walk tick runs from 0 to 7 and wraps. Below, the tick is halved to get 4
			// frames per direction.
			if (animTick < 7) {
				animTick++;
			} else {
				animTick = 0;
			}
		} else if (type == BRUTE) {
			// The brute walk tick runs from 0 to 15, while its attack tick advances only while
			// busy and ends busy when it wraps.
			if (!attacking) {
				if (animTick < 15) {
					animTick++;
				} else {
					animTick = 0;
				}
			} else {
				if (attacking && busy) {
					if (attackTick < 15) {
						attackTick++;
					} else {
						attackTick = 0;
						busy = false;
					}
				}
			}
		} else if (type == WALKER) {
			if (!attacking) {
				if (animTick < 7) {
					animTick++;
				} else {
					animTick = 0;
				}
			} else {
				if (attacking && busy) {
					// The walker attack tick counts to 15. Ticks 8 to 14 arm attackPending, which
					// reactToTarget uses to fire one shot. Tick 15 resets the whole attack state.
					if (attackTick < 15) {
						attackTick++;
					}
					if (attackTick > 7 && attackTick != 15) {
						attackPending = true;
						busy = true;
					} else if (attackTick >= 15) {
						attackTick = 0;
						attacking = false;
						busy = false;
						attackPending = false;
					}
				}
			}
		} else if (type == BOSS) {
			// Variants 0 and 2 share a lunge cycle of 24 ticks, with the strike window at ticks 11
			// to 22. The close-range tick wraps at 23.
			if (variant != 1 && variant != 3) {
				if (!lunging && !closeAttacking) {
					if (animTick < 15) {
						animTick++;
					} else {
						animTick = 0;
					}
				}
				if (lunging && busy) {
					if (actionTick < 23) {
						actionTick++;
					}
					if (actionTick > 10 && actionTick != 23) {
						releasing = true;
						busy = true;
					} else if (actionTick >= 23) {
						actionTick = 0;
						lunging = false;
						busy = false;
						releasing = false;
					}
				} else if (closeAttacking) {
					if (closeAttackTick < 23) {
						closeAttackTick++;
					} else {
						closeAttackTick = 0;
					}
				}
			} else if (variant == 1) {
				if (!lunging && !closeAttacking) {
					if (animTick < 15) {
						animTick++;
					} else {
						animTick = 0;
					}
				}
				if (lunging && busy) {
					if (actionTick < 15) {
						actionTick++;
					}
					if (actionTick > 7 && actionTick != 15) {
						releasing = true;
						busy = true;
					} else if (actionTick >= 15) {
						actionTick = 0;
						lunging = false;
						busy = false;
						releasing = false;
					}
				} else if (closeAttacking) {
					if (closeAttackTick < 15) {
						closeAttackTick++;
					} else {
						closeAttackTick = 0;
					}
				}
			} else if (variant == 3) {
				if (!lunging && !closeAttacking) {
					if (animTick < 15) {
						animTick++;
					} else {
						animTick = 0;
					}
				}
				if (lunging && busy) {
					if (actionTick < 16) {
						actionTick++;
					}
					// For variant 3, tick 15 both meets this test and the reset below in the same
					// call, so releasing survives a call only at tick 14.
					if (actionTick > 13 && actionTick < 16) {
						releasing = true;
						busy = true;
					}
					if (actionTick >= 15) {
						actionTick = 0;
						lunging = false;
						busy = false;
						releasing = false;
					}
				} else if (closeAttacking) {
					if (closeAttackTick < 15) {
						closeAttackTick++;
					} else {
						closeAttackTick = 0;
					}
				}
			}
		}
		if (type == HERO) {
			if (!armed && !standingStill) {
				// Update the main sprite
				frame = (dir << 2) + (animTick >> 1);
			}
		} else if (type == BRUTE) {
			// The brute has four frames for one direction (4 x 4 = 16 total)
			if (!attacking) {
				// The brute tick is 0 to 15, so dividing by 4 gives 4 frames per direction.
				frame = (dir << 2) + (animTick >> 2);
			} else {// The brute is attacking
				// Two attack frames per direction: ticks 0 to 7 give frame 0 and ticks 8 to 15
				// give frame 1. For example, RIGHT (2) at tick 9 gives 4 + 1 = 5.
				attackFrame = (dir << 1) + (attackTick >> 3);
				busy = true;
				if (attackTick > (15 - 1)) {
					attacking = false;
				}
			}
		} else if (type == WALKER) {
			// The walker has four frames for one direction (4 x 4 = 16 total)
			if (!attacking) {
				frame = (dir << 2) + (animTick >> 1);
			} else {// The walker is attacking
				attackFrame = (dir << 1) + (attackTick >> 3);
				busy = true;
				if (attackTick > (15 - 1)) {
					attacking = false;
				}
			}
		} else if (type == BOSS) {
			if (variant != 1 && variant != 3) {
				if (!lunging && !closeAttacking) {
					// Four frames for one direction
					frame = (dir << 2) + (animTick >> 2);
				}
				if (lunging && !closeAttacking) {
					// Two lunge frames per direction: ticks 0 to 15 give frame 0 and ticks 16 to
					// 23 give frame 1.
					actionFrame = (dir << 1) + (actionTick >> 4);
					busy = true;
					if (actionTick > 22) {
						lunging = false;
					}
				}
			} else if (variant == 1) {
				if (!lunging && !closeAttacking) {
					// Four frames for one direction
					frame = (dir << 2) + (animTick >> 2);
				}
				if (lunging && !closeAttacking) {
					// Four lunge frames per direction for variant 1: ticks 0 to 15 divided by 4.
					actionFrame = (dir << 2) + (actionTick >> 2);
					busy = true;
					if (actionTick > 14) {
						lunging = false;
					}
				}
			} else if (variant == 3) {
				if (!lunging && !closeAttacking) {
					frame = (dir << 2) + (animTick >> 2);
				}
				if (lunging && !closeAttacking) {
					// Three lunge frames per direction for variant 3: ticks 0 to 14 divided by 5
					// give 0 to 2. For example, UP (1) at tick 12 gives 3 + 2 = 5.
					actionFrame = dir * 3 + actionTick / 5;
					busy = true;
					if (actionTick > 15) {
						lunging = false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Sets the position of the figure (in pixels)
	 * @param dir the facing direction
	 * @param x the new X
	 * @param y the new Y
	 */
	final void setWorldPos(int dir, int x, int y) {
		// Converts pixels to fixed point, 16 units per pixel. For example, x = 10 becomes 160.
		tryMove(dir, x << 4, y << 4);
	}

	/**
	 * Tries to move the figure dx and dy fixed-point units away from its current position
	 * @param dir the facing direction
	 * @param dx the x addition
	 * @param dy the y addition
	 * @return true if the figure moved successfully (it didn't hit anything)
	 */
	final boolean tryMoveRelative(int dir, int dx, int dy) {
		// dx and dy are in fixed-point units, so 16 moves one pixel.
		return tryMove(dir, fixedX + dx, fixedY + dy);
	}

	/**
	 * Moves the figure in from the edge of the map until it reaches its bound
	 * @param levelWidth the width of the map in pixels
	 * @param levelHeight the height of the map in pixels
	 */
	final void patrol(int levelWidth, int levelHeight) {
		int speed = 0;
		switch (type) {
			case WALKER:
				speed = 17;
				break;
			case BRUTE:
				speed = 14;
				break;
			default:
				break;
		}
		// fromCentreX and fromCentreY are offsets from the map centre. The figure moves along the
		// axis with the larger offset, towards the centre. When |fromCentreX| equals |fromCentreY|,
		// no branch matches and the figure does not move.
		int fromCentreX = worldX - (levelWidth >> 1);
		int fromCentreY = worldY - (levelHeight >> 1);
		if (fromCentreX < 0 && Math.abs(fromCentreY) < Math.abs(fromCentreX)) { //move right
			// Bounds are positions in pixels. The figure stops at 50 from the left, 70 from
			// the right, 70 plus topBarHeight from the top, or 30 from the bottom.
			boundX = 50;
			tryMoveRelative(RIGHT, speed, 0);
			if (worldX >= boundX) {
				reachedBound = true;
			}
		} else if (fromCentreX > 0 && Math.abs(fromCentreY) < Math.abs(fromCentreX)) { //move left
			boundX = levelWidth - 70;
			tryMoveRelative(LEFT, -speed, 0);
			if (worldX <= boundX) {
				reachedBound = true;
			}
		} else if (fromCentreY < 0 && Math.abs(fromCentreX) < Math.abs(fromCentreY)) { //move down
			boundY = 70 + GameCanvas.topBarHeight;
			tryMoveRelative(DOWN, 0, speed);
			if (worldY >= boundY) {
				reachedBound = true;
			}
		} else if (fromCentreY > 0 && Math.abs(fromCentreX) < Math.abs(fromCentreY)) { //move up
			boundY = levelHeight - 30;
			tryMoveRelative(UP, 0, -speed);
			if (worldY <= boundY) {
				reachedBound = true;
			}
		}
		// A brute passes through obstacles until it reaches its bound, then switches to normal
		// collisions.
		if (type == BRUTE) {
			if (reachedBound) {
				ignoresCollisions = false;
				return;
			} else if (!reachedBound) {
				ignoresCollisions = true;
			}
		}
	}

	/**
	 * Makes the figure attack or move towards the target, stepping around
	 * obstacles and other figures
	 * @param targx the X position of the target
	 * @param targy the Y position of the target
	 */
	final void reactToTarget(int targx, int targy) {
		int speed = 0; // Step used to get around obstacles
		deltaX = targx - worldX;
		deltaY = targy - worldY;
		int dontMove = 0;

		switch (type) {
			case WALKER:
				speed = 17;
				break;
			case BRUTE:
				speed = 14;
				break;
			case BOSS:
				speed = 14;
				break;
			default:
				break;
		}
		// AI for brute attacking
		if ((Math.abs(deltaX) <= 15) && (Math.abs(deltaY) <= 15) && (type == BRUTE)) {
			faceTarget();
			if (canAttack && (health > 0)) {
				attacking = true;
				if (!PowerUpManager.immortal) {
					GameCanvas.flawlessRound = false;
					LevelLoader.hero.health -= damage;
					int offX = 0;
					// Blood particles start 8 pixels to the side the brute faces and 25 pixels
					// above its position.
					if (facing == LEFT) {
						offX = -8;
					} else if (facing == RIGHT) {
						offX = 8;
					} else if (facing == DOWN) {
						offX = 0;
					} else if (facing == UP) {
						offX = 0;
					}
					for (int n = 0; n < 4; n++) {
						int rand = RandomUtil.nextSigned(8);
						ParticleSystem.emit(
							worldX + offX,
							worldY - 25,
							worldY,
							rand,
							-(10 + RandomUtil.nextInt(8)),
							(rand <= 0) ? -1 : 1,
							5,
							1 + RandomUtil.nextInt(3),
							0x880000,
							0
						);
					}
					Sound.vibrate(300);
				}
				hasHit = true;
				canAttack = false;
			}
		} else if (Math.abs(deltaX) > 15 || Math.abs(deltaY) > 15) {
			// Leaving the 15-pixel range ends the attack pose only after the hit has been spent.
			if ((type == BRUTE) && (!canAttack) && (health > 0)) {// Do not attack the hero anymore
				attacking = false;
			}
		}

		// AI for walker attacking
		if ((Math.abs(deltaX) <= 40) && (Math.abs(deltaY) <= 40) && (type == WALKER)) {
			faceTarget();
			if (canAttack && (health > 0)) {
				attacking = true;
				busy = true;
				if (attackPending) {
					switch (facing) {
						case DOWN:
							// Shots are aimed at the middle height of the hero sprite. Vertical
							// facings start the shot 2 pixels right and 10 pixels below the
							// walker, while horizontal ones start it a quarter of the sprite
							// height above.
							WeaponSystem.spawnShot(worldX + 2, worldY + 10, LevelLoader.hero.worldX, LevelLoader.hero.worldY - (LevelLoader.hero.spriteHeight >> 1), 2, facing);
							break;
						case UP:
							WeaponSystem.spawnShot(worldX + 2, worldY + 10, LevelLoader.hero.worldX, LevelLoader.hero.worldY - (LevelLoader.hero.spriteHeight >> 1), 2, facing);
							break;
						case RIGHT:
							WeaponSystem.spawnShot(worldX, worldY - (spriteHeight >> 2), LevelLoader.hero.worldX, LevelLoader.hero.worldY - (LevelLoader.hero.spriteHeight >> 1), 2, facing);
							break;
						case LEFT:
							WeaponSystem.spawnShot(worldX, worldY - (spriteHeight >> 2), LevelLoader.hero.worldX, LevelLoader.hero.worldY - (LevelLoader.hero.spriteHeight >> 1), 2, facing);
							break;
						default:
							break;
					}
					attackPending = false;
					busy = false;
					hasHit = true;
					canAttack = false;
				}
			}
		} else if (Math.abs(deltaX) > 40 || Math.abs(deltaY) > 40) {
			if ((type == WALKER) && (!canAttack) && (health > 0)) {// Do not attack the hero anymore
				attacking = false;
			}
		}

		// AI for boss lunging
		if ((Math.abs(deltaX) <= lungeRange) && (Math.abs(deltaY) <= lungeRange) && (type == BOSS)) {
			faceTarget();
			if (canStrike && (health > 0)) {
				lunging = true;
				busy = true;
				// Damage or shots are applied only once the lunge animation reaches its release
				// window. Variants 2 and 3 also depend on the lunge state of figures[1].
				if (releasing) {
					if (variant == 0 || variant == 1) {
						if (!PowerUpManager.immortal) {
							GameCanvas.flawlessRound = false;
							LevelLoader.hero.health -= damage;
							Sound.vibrate(300);
						}
					}
					if (variant == 3) {
						if (LevelLoader.figures[1].actionTick > 10 && LevelLoader.figures[1].lunging) {
							for (int n = 0; n < 4; n++) {
								int rx = RandomUtil.nextInt(50), ry = RandomUtil.nextInt(50);
								WeaponSystem.spawnShot(worldX, worldY - (spriteHeight >> 2), LevelLoader.hero.worldX + rx, LevelLoader.hero.worldY - (LevelLoader.hero.spriteHeight >> 1) + ry, 2, facing);
							}
						}
					}
					if (variant == 2) {
						if (LevelLoader.figures[1].actionTick > 6 && LevelLoader.figures[1].lunging) {
							WeaponSystem.spawnShot(worldX, worldY - (spriteHeight >> 2), LevelLoader.hero.worldX, LevelLoader.hero.worldY - (LevelLoader.hero.spriteHeight >> 1), 2, facing);
						}
					}
					// One strike spends canStrike for both the lunge and the close-range attack.
					hasStruck = true;
					canStrike = false;
					busy = false;
				}
			}
		}
		// AI for boss close-range attack
		if ((Math.abs(deltaX) <= closeRange) && (Math.abs(deltaY) <= closeRange) && (type == BOSS)) {
			faceTarget();
			if (canStrike && (health > 0)) {
				closeAttacking = true;
				if (!PowerUpManager.immortal) {
					GameCanvas.flawlessRound = false;
					LevelLoader.hero.health -= damage;
					Sound.vibrate(300);
				}
				hasStruck = true;
				canStrike = false;
			}
		} else if (Math.abs(deltaX) > closeRange || Math.abs(deltaY) > closeRange) {
			if ((type == BOSS) && (!canStrike) && (health > 0)) {// Do not attack the hero anymore
				closeAttacking = false;
			}
		}

		// Stop in place when another figure stands right in front
		for (int i = 0; i < GameCanvas.figureCount; i++) {
			if (LevelLoader.figures[i].alive && LevelLoader.figures[i].inPlay) {
				otherDeltaX = worldX - LevelLoader.figures[i].worldX;
				otherDeltaY = worldY - LevelLoader.figures[i].worldY;
				if (worldX != LevelLoader.figures[i].worldX || worldY != LevelLoader.figures[i].worldY) {
					// A figure counts as in front when it lies within 16 pixels ahead
					// horizontally, or 8 pixels vertically, and within 8 pixels on the other axis.
					// dontMove then turns later steps into zero-length moves.
					if (otherDeltaX < 0 && facing == RIGHT && otherDeltaX > -16 && (Math.abs(otherDeltaY) < 8)) {
						tryMoveRelative(facing, 0, 0);
						dontMove = 1;
					}
					if (otherDeltaX > 0 && facing == LEFT && otherDeltaX < 16 && (Math.abs(otherDeltaY) < 8)) {
						tryMoveRelative(facing, 0, 0);
						dontMove = 1;
					}
					if (otherDeltaY > 0 && facing == UP && otherDeltaY < 8 && (Math.abs(otherDeltaX) < 8)) {
						tryMoveRelative(facing, 0, 0);
						dontMove = 1;
					}
					if (otherDeltaY < 0 && facing == DOWN && otherDeltaY > -8 && (Math.abs(otherDeltaX) < 8)) {
						tryMoveRelative(facing, 0, 0);
						dontMove = 1;
					}
				}
			}
		}
		// distance is the larger absolute delta, which the step normalisation divides by.
		if (Math.abs(deltaX) > Math.abs(deltaY)) {
			distance = Math.abs(deltaX);
		} else {
			distance = Math.abs(deltaY);
		}
		// A boss that is neither lunging nor attacking at close range keeps its previous
		// attackRange, which starts at 0.
		if (type == BRUTE) {
			attackRange = 15;
		} else if (type == WALKER) {
			attackRange = 40;
		} else if (type == BOSS) {
			if (closeAttacking && !lunging) {
				attackRange = closeRange;
			}
			if (!closeAttacking && lunging) {
				attackRange = lungeRange;
			}
		}
		// Inside attack range, the figure turns to the target and makes only zero-length moves
		// while an attack is running, so the attack animation still advances.
		if (Math.abs(deltaX) <= attackRange && Math.abs(deltaY) <= attackRange) {
			if (deltaX < 0 && deltaY < 0 && Math.abs(deltaY) < Math.abs(deltaX)) {
				facing = LEFT;
			} else if (deltaX < 0 && deltaY > 0 && Math.abs(deltaY) < Math.abs(deltaX)) {
				facing = LEFT;
			}
			if (deltaX > 0 && deltaY > 0 && Math.abs(deltaY) < Math.abs(deltaX)) {
				facing = RIGHT;
			} else if (deltaX > 0 && deltaY < 0 && Math.abs(deltaY) < Math.abs(deltaX)) {
				facing = RIGHT;
			}
			if (deltaX > 0 && deltaY < 0 && Math.abs(deltaY) > Math.abs(deltaX)) {
				facing = UP;
			} else if (deltaX < 0 && deltaY < 0 && Math.abs(deltaY) > Math.abs(deltaX)) {
				facing = UP;
			}
			if (deltaX < 0 && deltaY > 0 && Math.abs(deltaY) > Math.abs(deltaX)) {
				facing = DOWN;
			} else if (deltaX > 0 && deltaY > 0 && Math.abs(deltaY) > Math.abs(deltaX)) {
				facing = DOWN;
			}

			if ((lunging || closeAttacking) || attacking) {
				tryMoveRelative(facing, 0, 0);
			}
		} else {
			// Step towards the target in fixed-point units
			int normX, normY;
			// Normalised step towards the target, about 8 * delta / distance fixed-point units, so
			// each axis gets at most 8 units, which is half a pixel. For example, deltaX = 30 and
			// distance = 60 give (30 << 8) = 7680 and (60 << 4) = 960; 7680 / 960 = 8, and 8 >> 1
			// = 4. This branch runs only when a delta exceeds attackRange (never below 0), so
			// distance is never 0 here.
			normX = (((deltaX << 1 << 3) << 1 << 3) / ((distance << 1) << 3)) >> 1;
			normY = (((deltaY << 1 << 3) << 1 << 3) / ((distance << 1) << 3)) >> 1;

			// Each bonus adds to the magnitude and keeps the sign, so a zero axis stays zero. A
			// variant-0 boss moving straight along X gets 8 + 8 = 16 units, which is one pixel per
			// call.
			if (type == BOSS) // Speed of the boss depends on its variant
			{
				if (variant == 1) {
					// Uses the wall clock, so the fast phase of +35 covers roughly 2 of every 10
					// seconds, independent of frame rate. Both calls read the time separately.
					if (((System.currentTimeMillis() % 10000 > 2000) && (System.currentTimeMillis() % 10000 < 4000))) {
						if (normX > 0) {
							normX += 35;
						} else if (normX < 0) {
							normX -= 35;
						}
						if (normY > 0) {
							normY += 35;
						} else if (normY < 0) {
							normY -= 35;
						}
					} else {
						if (normX > 0) {
							normX += 10;
						} else if (normX < 0) {
							normX -= 10;
						}
						if (normY > 0) {
							normY += 10;
						} else if (normY < 0) {
							normY -= 10;
						}
					}
				} else if (variant == 3) {
					if (normX > 0) {
						normX += 10;
					} else if (normX < 0) {
						normX -= 10;
					}
					if (normY > 0) {
						normY += 10;
					} else if (normY < 0) {
						normY -= 10;
					}
				} else if (variant == 2) {
					if (normX > 0) {
						normX += 11;
					} else if (normX < 0) {
						normX -= 11;
					}
					if (normY > 0) {
						normY += 11;
					} else if (normY < 0) {
						normY -= 11;
					}
				} else {
					if (normX > 0) {
						normX += 8;
					} else if (normX < 0) {
						normX -= 8;
					}
					if (normY > 0) {
						normY += 8;
					} else if (normY < 0) {
						normY -= 8;
					}
				}
			} else if (type == BRUTE) {
				if (normX > 0) {
					normX += 3;
				} else if (normX < 0) {
					normX -= 3;
				}
				if (normY > 0) {
					normY += 3;
				} else if (normY < 0) {
					normY -= 3;
				}
			} else if (type == WALKER) {
				if (normX > 0) {
					normX += 3;
				} else if (normX < 0) {
					normX -= 3;
				}
				if (normY > 0) {
					normY += 3;
				} else if (normY < 0) {
					normY -= 3;
				}
			}

			int stepDir = 0;

			if (Math.abs(normX) > Math.abs(normY)) {
				if (normX < 0) {
					stepDir = LEFT;
				} else {
					stepDir = RIGHT;
				}
			} else {
				if (normY < 0) {
					stepDir = UP;
				} else {
					stepDir = DOWN;
				}
			}

			// A new side to step around obstacles is rolled while not blocked
			if (!blocked) {
				turnPending = true;
			}

			if (turnPending) {
				turnRoll = RandomUtil.nextInt(2);
				turnPending = false;
			}

			// Each blocked direction tries the step once more and, on failure, sidesteps by the
			// type speed in pixels across that axis. The order UP, DOWN, RIGHT, LEFT means the
			// later tries run only while blocked is still set.
			if (blocked && !tryMoveRelative(UP, normX, normY) && dontMove == 0) {
				if (turnRoll == 1) {
					tryMoveRelative(LEFT, -speed, 0);
				} else if (turnRoll == 0) {
					tryMoveRelative(RIGHT, speed, 0);
				}
			}
			if (blocked && !tryMoveRelative(DOWN, normX, normY) && dontMove == 0) {
				if (turnRoll == 1) {
					tryMoveRelative(LEFT, -speed, 0);
				} else if (turnRoll == 0) {
					tryMoveRelative(RIGHT, speed, 0);
				}
			}
			if (blocked && !tryMoveRelative(RIGHT, normX, normY) && dontMove == 0) {
				if (turnRoll == 1) {
					tryMoveRelative(UP, 0, -speed);
				} else if (turnRoll == 0) {
					tryMoveRelative(DOWN, 0, speed);
				}
			}
			if (blocked && !tryMoveRelative(LEFT, normX, normY) && dontMove == 0) {
				if (turnRoll == 1) {
					tryMoveRelative(UP, 0, -speed);
				} else if (turnRoll == 0) {
					tryMoveRelative(DOWN, 0, speed);
				}
			}

			// The final move always runs, so facing and the animation update even when a figure in
			// front forces a zero step.
			if (dontMove == 0) {
				tryMoveRelative(stepDir, normX, normY);
			} else {
				tryMoveRelative(stepDir, 0, 0);
			}
		}
		// Death handling runs once: inPlay is cleared here, and this block needs it set.
		if (alive && inPlay && (health <= 0)) {
			inPlay = false;
			justKilled = true;
			if (type == BRUTE) {
				for (int n = 0; n < 3; n++) {
					int rand = RandomUtil.nextSigned(8);
					ParticleSystem.emit(
						worldX - (spriteWidth >> 1),
						worldY - (spriteHeight >> 1),
						worldY,
						rand,
						-(30 + RandomUtil.nextInt(12)),
						(rand <= 0 ? -4 : 4),
						20,
						0,
						0xFFFFFF,
						1
					);
				}
			} else if (type == WALKER) {
				GameCanvas.createMultiplyParticles(worldX, worldY - (spriteHeight >> 1), worldY);
			}
			GameCanvas.scorePending = true;
			GameCanvas.addScore(scoreValue, moneyValue);
			// The floating text shows the score value multiplied by comboMultiplier.
			GameCanvas.addFloatingText(worldX, worldY, scoreValue * GameCanvas.comboMultiplier + "");
			// Sometimes a power-up drops in the lower right quarter of the level
			// A power-up drops only when the roll equals 1.
			if (RandomUtil.nextInt(7) == 1) {
				int kind = RandomUtil.nextInt(6);
				int midLevelX = LevelLoader.levelPixelWidth >> 1, midLevelY = LevelLoader.levelPixelHeight >> 1;
				// The drop lies in the lower right quarter, offset 20 pixels in from the centre.
				// For example, a width of 240 gives x = 120 + 20 plus a roll bounded by 60.
				int x = RandomUtil.nextInt(midLevelX - 60);
				int y = RandomUtil.nextInt(midLevelY - 60);
				x = (LevelLoader.levelPixelWidth >> 1) + x + 20;
				y = (LevelLoader.levelPixelHeight >> 1) + y + 20;
				PowerUpManager.spawn(x, y, kind, 10000);
			}
		}
	}

	/**
	 * Turns the figure towards the target given by deltaX and deltaY
	 */
	private void faceTarget() {
		// Facing changes only when the larger axis is strictly larger and neither delta is 0.
		// Exact diagonals and straight lines keep the previous facing.
		if (deltaX < 0 && deltaY < 0 && Math.abs(deltaY) < Math.abs(deltaX)) {
			facing = LEFT;
		} else if (deltaX < 0 && deltaY > 0 && Math.abs(deltaY) < Math.abs(deltaX)) {
			facing = LEFT;
		}
		if (deltaX > 0 && deltaY > 0 && Math.abs(deltaY) < Math.abs(deltaX)) {
			facing = RIGHT;
		} else if (deltaX > 0 && deltaY < 0 && Math.abs(deltaY) < Math.abs(deltaX)) {
			facing = RIGHT;
		}
		if (deltaX > 0 && deltaY < 0 && Math.abs(deltaY) > Math.abs(deltaX)) {
			facing = UP;
		} else if (deltaX < 0 && deltaY < 0 && Math.abs(deltaY) > Math.abs(deltaX)) {
			facing = UP;
		}
		if (deltaX < 0 && deltaY > 0 && Math.abs(deltaY) > Math.abs(deltaX)) {
			facing = DOWN;
		} else if (deltaX > 0 && deltaY > 0 && Math.abs(deltaY) > Math.abs(deltaX)) {
			facing = DOWN;
		}
	}

	/**
	 * Sets the initial stats for each type of figure.
	 */
	final void initStats() {
		switch (type) {
			case HERO:
				// The hero gets only health; its score, money, damage and cooldown stay 0.
				health = 100;
				break;
			case WALKER:
				scoreValue = 15;
				moneyValue = 200;
				attackCooldown = 2000;
				damage = 15;
				health = hpWalker;
				break;
			case BRUTE:
				scoreValue = 5;
				moneyValue = 30;
				attackCooldown = 2000;
				damage = 12;
				health = hpBrute;
				break;
			case BOSS:
				scoreValue = 100;
				moneyValue = 1000;
				attackCooldown = bossCooldown;
				// Variant 1 alone has a cooldown of 2000 instead of bossCooldown.
				if (variant == 1) {
					attackCooldown = 2000;
				}
				damage = attackDamage;
				health = bossHealth;
				break;
			default:
				break;
		}
	}

	/**
	 * Draws the figure to the screen
	 */
	final void paint(Graphics g) {
		if (alive) {
			// While armed and standing still, savedFacing follows facing, and throwSprite is framed
			// by it.
			if (armed && standingStill) {
				savedFacing = facing;
			}
			// Pick the frame of the sprite that will be drawn
			if (type == HERO) {
				if (!standingStill && !armed) {
					mainSprite.setFrame(frame);
				} else if (standingStill && !armed) {
					swingSprite.setFrame(facing);
				} else if (standingStill && armed) {
					throwSprite.setFrame(savedFacing);
				} else if (!standingStill && armed) {
					mainSprite.setFrame(frame);
				}
			}
			if (type != BOSS && type != HERO) {
				// While the figure isn't attacking
				if (!attacking) {
					mainSprite.setFrame(frame);
				} else {// the figure is attacking
					attackSprite.setFrame(attackFrame);
				}
			}
			if (type == BOSS) {
				if (!lunging && !closeAttacking) {
					mainSprite.setFrame(frame);
				} else if (lunging && !closeAttacking) {
					lungeSprite.setFrame(actionFrame);
				} else if (!lunging && closeAttacking) {
					closeAttackSprite.setFrame(actionFrame);
				}
			}
			if (type == HERO) {
				// The hero is placed with the LevelLoader camera, other figures with the
				// GameCanvas camera. Facing LEFT shifts the drawing 5 pixels further left.
				screenX = worldX - LevelLoader.cameraX - halfWidth + spriteOffX;
				screenY = worldY - LevelLoader.cameraY - halfHeight + spriteOffY;
				if (facing == LEFT) {
					screenX = worldX - LevelLoader.cameraX - halfWidth + spriteOffX - 5;
				}
			} else {
				screenX = worldX - GameCanvas.cameraX - halfWidth + spriteOffX;
				screenY = worldY - GameCanvas.cameraY - halfHeight + spriteOffY;
				if (facing == LEFT) {
					screenX = worldX - GameCanvas.cameraX - halfWidth + spriteOffX - 5;
				}
			}
			if (type != HERO && type != BOSS) {
				if (attacking) {
					attackSprite.setPosition(screenX, screenY);
					attackSprite.paint(g);
				} else {
					mainSprite.setPosition(screenX, screenY);
					mainSprite.paint(g);
				}
			} else if (type == HERO) {
				if (standingStill && !armed) {
					swingSprite.setPosition(screenX, screenY);
					swingSprite.paint(g);
				} else if (standingStill && armed) {
					throwSprite.setPosition(screenX, screenY);
					// Weapon type 7 hides the throw sprite and every weapon overlay, but the hero
					// pose is still set.
					if (WeaponSystem.weaponType != 7) {
						throwSprite.paint(g);
					}
					// Weapon types 2 to 5 use the second weapon sprite and all others use the
					// first.
					if (WeaponSystem.weaponType != 3 && WeaponSystem.weaponType != 2
							&& WeaponSystem.weaponType != 5 && WeaponSystem.weaponType != 4) {
						weaponSprite = Assets.sprites[Assets.HERO_WEAPON_A];
					} else {
						weaponSprite = Assets.sprites[Assets.HERO_WEAPON_B];
					}
					switch (WeaponSystem.weaponType) {
						case 0:
							if (facing == RIGHT) {
								drawOffX = Assets.SWING_OFFSET - 2; drawOffY = -2;
							} else if (facing == LEFT) {
								drawOffX = Assets.SWING_WIDTH - 6 - Assets.SWING_OFFSET; drawOffY = -2;
							} else if (facing == DOWN) {
								drawOffX = -2; drawOffY = 6;
							}
							break;
						case 1:
							if (facing == RIGHT) {
								drawOffX = Assets.SWING_OFFSET; drawOffY = -2;
							} else if (facing == LEFT) {
								drawOffX = Assets.SWING_WIDTH - 9 - Assets.SWING_OFFSET; drawOffY = -2;
							} else if (facing == DOWN) {
								drawOffX = -4; drawOffY = 8;
							}
							break;
						case 2:
							if (facing == RIGHT) {
								drawOffX = Assets.HIT_OFFSET + 1; drawOffY = -2;
							} else if (facing == LEFT) {
								drawOffX = Assets.SWING_WIDTH - 11 - Assets.HIT_OFFSET; drawOffY = -2;
							} else if (facing == DOWN) {
								drawOffX = -4; drawOffY = 8;
							}
							break;
						case 3:
							if (facing == RIGHT) {
								drawOffX = Assets.HIT_OFFSET + 6; drawOffY = -1;
							} else if (facing == LEFT) {
								drawOffX = Assets.SWING_WIDTH - 17 - Assets.HIT_OFFSET; drawOffY = -1;
							} else if (facing == DOWN) {
								drawOffX = -3; drawOffY = 14;
							}
							break;
						case 4:
							if (facing == RIGHT) {
								drawOffX = Assets.HIT_OFFSET - 22; drawOffY = -1;
							} else if (facing == LEFT) {
								drawOffX = 17; drawOffY = -1;
							} else if (facing == DOWN) {
								drawOffX = -1; drawOffY = -14;
							}
							break;
						case 5:
							if (facing == RIGHT) {
								drawOffX = Assets.HIT_OFFSET + 1; drawOffY = -3;
							} else if (facing == LEFT) {
								drawOffX = Assets.SWING_WIDTH - 11 - Assets.HIT_OFFSET - 1; drawOffY = -3;
							} else if (facing == DOWN) {
								drawOffX = -4; drawOffY = 10;
							}
							break;
						default:
							break;
					}
					// Type 4 is drawn with a mirror and 180° rotation facing down, and swaps
					// frames 1 and 2 for the sides. UP draws no weapon.
					if (facing == DOWN) {
						if (WeaponSystem.weaponType != 4) {
							weaponSprite.setTransform(Sprite.TRANS_NONE);
							weaponSprite.setFrame(0);
						} else {
							weaponSprite.setTransform(Sprite.TRANS_MIRROR_ROT180);
							weaponSprite.setFrame(0);
						}
						// baseX and baseY are recomputed only after this, so the weapon uses the
						// base from the previous paint call.
						weaponSprite.setPosition(baseX + offsetX + drawOffX, baseY + offsetY + drawOffY);
						if (WeaponSystem.weaponType != 7) {
							weaponSprite.paint(g);
						}
					} else if (facing == LEFT) {
						if (WeaponSystem.weaponType != 4) {
							weaponSprite.setTransform(Sprite.TRANS_NONE);
							weaponSprite.setFrame(2);
						} else {
							weaponSprite.setTransform(Sprite.TRANS_NONE);
							weaponSprite.setFrame(1);
						}
						weaponSprite.setPosition(baseX + offsetX + drawOffX, baseY + offsetY + drawOffY);
						if (WeaponSystem.weaponType != 7) {
							weaponSprite.paint(g);
						}
					} else if (facing == RIGHT) {
						if (WeaponSystem.weaponType != 4) {
							weaponSprite.setTransform(Sprite.TRANS_NONE);
							weaponSprite.setFrame(1);
						} else {
							weaponSprite.setTransform(Sprite.TRANS_NONE);
							weaponSprite.setFrame(2);
						}
						weaponSprite.setPosition(baseX + offsetX + drawOffX, baseY + offsetY + drawOffY);
						if (WeaponSystem.weaponType != 7) {
							weaponSprite.paint(g);
						}
					}
				} else if (!standingStill && !armed) {
					mainSprite.setPosition(screenX, screenY);
					mainSprite.paint(g);
				} else if (!standingStill && armed) {
					mainSprite.setPosition(screenX, screenY);
					mainSprite.paint(g);
				}
				baseX = worldX - LevelLoader.cameraX - halfWidth + spriteOffX;
				baseY = worldY - LevelLoader.cameraY - halfHeight + spriteOffY;
				// Overlay frame and offsets depend on the weapon, the facing and the pose
				int overlayFrame = 0;
				switch (WeaponSystem.weaponType) {
					case 0:
						overlayFrame = 0;
						// Standing poses use fixed offsets. Armed shifts the overlay 1 pixel,
						// inwards or downwards depending on facing.
						if (standingStill && armed || standingStill && !armed) {
							switch (facing) {
								case DOWN:
									if (armed) { offsetY = 11; } else { offsetY = 10; } offsetX = 8;
									break;
								case RIGHT:
									if (armed) { offsetX = 9; } else { offsetX = 10; } offsetY = 7;
									break;
								case LEFT:
									if (armed) { offsetX = -14; } else { offsetX = -15; } offsetY = 7;
									break;
								default:
									break;
							}
						}
						if (!standingStill && !armed) {
							switch (facing) {
								case DOWN:
									offsetX = 6;
									switch (frame) {
										// The listed frames lift the overlay by one pixel against
										// the rest, so it bobs with the walking frames.
										case 0: case 2: case 4: case 6:
										case 9: case 11: case 13: case 15:
											offsetY = 11;
											break;
										default:
											offsetY = 10;
									}
									break;
								case RIGHT:
									offsetX = 10;
									switch (frame) {
										case 0: case 2: case 4: case 6:
										case 9: case 11: case 13: case 15:
											offsetY = 8;
											break;
										default:
											offsetY = 7;
									}
									break;
								case LEFT:
									offsetX = -16;
									switch (frame) {
										case 0: case 2: case 4: case 6:
										case 9: case 11: case 13: case 15:
											offsetY = 8;
											break;
										default:
											offsetY = 7;
									}
									break;
								default:
									break;
							}
						}
						break;
					case 1:
						overlayFrame = 1;
						if (standingStill && armed || standingStill && !armed) {
							switch (facing) {
								case DOWN:
									if (armed) { offsetY = 12; } else { offsetY = 10; } offsetX = 9;
									break;
								case RIGHT:
									if (armed) { offsetX = 10; } else { offsetX = 11; } offsetY = 8;
									break;
								case LEFT:
									if (armed) { offsetX = -13; } else { offsetX = -14; } offsetY = 8;
									break;
								default:
									break;
							}
						}
						if (!standingStill && !armed) {
							switch (facing) {
								case DOWN:
									offsetX = 6;
									switch (frame) {
										case 0: case 2: case 4: case 6:
										case 9: case 11: case 13: case 15:
											offsetY = 11;
											break;
										default:
											offsetY = 10;
									}
									break;
								case RIGHT:
									offsetX = 10;
									switch (frame) {
										case 0: case 2: case 4: case 6:
										case 9: case 11: case 13: case 15:
											offsetY = 8;
											break;
										default:
											offsetY = 7;
									}
									break;
								case LEFT:
									offsetX = -12;
									switch (frame) {
										case 0: case 2: case 4: case 6:
										case 9: case 11: case 13: case 15:
											offsetY = 8;
											break;
										default:
											offsetY = 7;
									}
									break;
								default:
									break;
							}
						}
						break;
					case 2:
						overlayFrame = 2;
						if (standingStill && armed || standingStill && !armed) {
							switch (facing) {
								case DOWN:
									if (armed) { offsetY = 12; } else { offsetY = 11; } offsetX = 8;
									break;
								case RIGHT:
									if (armed) { offsetX = 9; } else { offsetX = 10; } offsetY = 8;
									break;
								case LEFT:
									if (armed) { offsetX = -13; } else { offsetX = -14; } offsetY = 8;
									break;
								default:
									break;
							}
						}
						if (!standingStill && !armed) {
							switch (facing) {
								case DOWN:
									offsetX = 6;
									switch (frame) {
										case 0: case 2: case 4: case 6:
										case 9: case 11: case 13: case 15:
											offsetY = 11;
											break;
										default:
											offsetY = 10;
									}
									break;
								case RIGHT:
									offsetX = 9;
									switch (frame) {
										case 0: case 2: case 4: case 6:
										case 9: case 11: case 13: case 15:
											offsetY = 8;
											break;
										default:
											offsetY = 7;
									}
									break;
								case LEFT:
									offsetX = -14;
									switch (frame) {
										case 0: case 2: case 4: case 6:
										case 9: case 11: case 13: case 15:
											offsetY = 8;
											break;
										default:
											offsetY = 7;
									}
									break;
								default:
									break;
							}
						}
						break;
					case 3:
						overlayFrame = 4;
						if (standingStill && armed || standingStill && !armed) {
							switch (facing) {
								case DOWN:
									if (armed) { offsetY = 12; } else { offsetY = 11; } offsetX = 7;
									break;
								case RIGHT:
									if (armed) { offsetX = 4; } else { offsetX = 5; } offsetY = 12;
									break;
								case LEFT:
									if (armed) { offsetX = -8; } else { offsetX = -9; } offsetY = 12;
									break;
								default:
									break;
							}
						}
						if (!standingStill && !armed) {
							switch (facing) {
								case DOWN:
									offsetX = 5;
									switch (frame) {
										case 0: case 2: case 4: case 6:
										case 9: case 11: case 13: case 15:
											offsetY = 13;
											break;
										default:
											offsetY = 12;
									}
									break;
								case RIGHT:
									offsetX = 3;
									switch (frame) {
										case 0: case 2: case 4: case 6:
										case 9: case 11: case 13: case 15:
											offsetY = 13;
											break;
										default:
											offsetY = 12;
									}
									break;
								case LEFT:
									offsetX = -10;
									switch (frame) {
										case 0: case 2: case 4: case 6:
										case 9: case 11: case 13: case 15:
											offsetY = 13;
											break;
										default:
											offsetY = 12;
									}
									break;
								default:
									break;
							}
						}
						break;
					case 4:
						overlayFrame = 5;
						if (standingStill && armed || standingStill && !armed) {
							switch (facing) {
								case DOWN:
									if (armed) { offsetY = 7; } else { offsetY = 6; } offsetX = 8;
									break;
								case RIGHT:
									if (armed) { offsetX = 0; } else { offsetX = 1; } offsetY = 6;
									break;
								case LEFT:
									if (armed) { offsetX = -6; } else { offsetX = -5; } offsetY = 6;
									break;
								default:
									break;
							}
						}
						if (!standingStill && !armed) {
							switch (facing) {
								case DOWN:
									offsetX = 5;
									switch (frame) {
										case 0: case 2: case 4: case 6:
										case 9: case 11: case 13: case 15:
											offsetY = 7;
											break;
										default:
											offsetY = 6;
									}
									break;
								case RIGHT:
									offsetX = 0;
									switch (frame) {
										case 0: case 2: case 4: case 6:
										case 9: case 11: case 13: case 15:
											offsetY = 7;
											break;
										default:
											offsetY = 6;
									}
									break;
								case LEFT:
									offsetX = -6;
									switch (frame) {
										case 0: case 2: case 4: case 6:
										case 9: case 11: case 13: case 15:
											offsetY = 7;
											break;
										default:
											offsetY = 6;
									}
									break;
								default:
									break;
							}
						}
						break;
					case 5:
						overlayFrame = 3;
						if (standingStill && armed || standingStill && !armed) {
							switch (facing) {
								case DOWN:
									if (armed) { offsetY = 11; } else { offsetY = 10; } offsetX = 8;
									break;
								case RIGHT:
									if (armed) { offsetX = 11; } else { offsetX = 12; } offsetY = 7;
									break;
								case LEFT:
									if (armed) { offsetX = -15; } else { offsetX = -16; } offsetY = 7;
									break;
								default:
									break;
							}
						}
						if (!standingStill && !armed) {
							switch (facing) {
								case DOWN:
									offsetX = 5;
									switch (frame) {
										case 0: case 2: case 4: case 6:
										case 9: case 11: case 13: case 15:
											offsetY = 11;
											break;
										default:
											offsetY = 10;
									}
									break;
								case RIGHT:
									offsetX = 10;
									switch (frame) {
										case 0: case 2: case 4: case 6:
										case 9: case 11: case 13: case 15:
											offsetY = 8;
											break;
										default:
											offsetY = 7;
									}
									break;
								case LEFT:
									offsetX = -17;
									switch (frame) {
										case 0: case 2: case 4: case 6:
										case 9: case 11: case 13: case 15:
											offsetY = 8;
											break;
										default:
											offsetY = 7;
									}
									break;
								default:
									break;
							}
						}
						break;
					case 6:
						overlayFrame = 6;
						if (standingStill && armed || standingStill && !armed) {
							switch (facing) {
								case DOWN:
									if (armed) { offsetY = 9; } else { offsetY = 8; } offsetX = 8;
									break;
								case RIGHT:
									if (armed) { offsetX = 10; } else { offsetX = 11; } offsetY = 6;
									break;
								case LEFT:
									if (armed) { offsetX = -14; } else { offsetX = -15; } offsetY = 6;
									break;
								default:
									break;
							}
						}
						if (!standingStill && !armed) {
							switch (facing) {
								case DOWN:
									offsetX = 5;
									switch (frame) {
										case 0: case 2: case 4: case 6:
										case 9: case 11: case 13: case 15:
											offsetY = 9;
											break;
										default:
											offsetY = 8;
									}
									break;
								case RIGHT:
									offsetX = 9;
									switch (frame) {
										case 0: case 2: case 4: case 6:
										case 9: case 11: case 13: case 15:
											offsetY = 7;
											break;
										default:
											offsetY = 6;
									}
									break;
								case LEFT:
									offsetX = -16;
									switch (frame) {
										case 0: case 2: case 4: case 6:
										case 9: case 11: case 13: case 15:
											offsetY = 7;
											break;
										default:
											offsetY = 6;
									}
									break;
								default:
									break;
							}
						}
						break;
					default:
						break;
				}
				// The sideways overlay mirrors for LEFT and the down overlay uses the effect
				// sprite. Facing UP draws no overlay.
				if (facing == RIGHT) {
					shadowSprite.setFrame(overlayFrame);
					shadowSprite.setTransform(Sprite.TRANS_NONE);
					shadowSprite.setPosition(baseX + offsetX, baseY + offsetY);
					if (WeaponSystem.weaponType != 7) {
						shadowSprite.paint(g);
					}
				} else if (facing == LEFT) {
					shadowSprite.setFrame(overlayFrame);
					shadowSprite.setTransform(Sprite.TRANS_MIRROR);
					shadowSprite.setPosition(baseX + offsetX, baseY + offsetY);
					if (WeaponSystem.weaponType != 7) {
						shadowSprite.paint(g);
					}
				} else if (facing == DOWN) {
					effectSprite.setFrame(overlayFrame);
					effectSprite.setPosition(baseX + offsetX, baseY + offsetY);
					if (WeaponSystem.weaponType != 7) {
						effectSprite.paint(g);
					}
				}
			} else if (type == BOSS) {
				if (!lunging && !closeAttacking) {
					mainSprite.setPosition(screenX, screenY);
					mainSprite.paint(g);
				} else if (lunging && !closeAttacking) {
					lungeSprite.setPosition(screenX, screenY);
					lungeSprite.paint(g);
				} else if (!lunging && closeAttacking) {
					closeAttackSprite.setPosition(screenX, screenY);
					closeAttackSprite.paint(g);
				}
			}
		}
	}
}
