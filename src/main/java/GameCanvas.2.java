import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class GameCanvas extends Canvas implements Runnable, GameConstants {

	public static int score;
	public static int enemyCount;
	private static int barMax;
	private static int barValue;

	public static int money;

	private Localizer localizer;

	static byte gameState;
	private static byte selectedRow;
	public static int[] hudValues;

	public static int[] panelOffsets;

	public static byte stage;

	private static byte selectedColumn;
	private static boolean canBuy;
	private static Font font;
	public static byte animState;
	public static byte bottomMargin;
	private int[] panelCenter;
	private boolean initialized;

	public static boolean[] keyFlags;

	private static int endMode;

	public static boolean paused2;

	private static int fontHeight;
	private static int counterHeight;
	private static int statusHeight;
	private static int textY;
	public static int figureCount;
	private int hpBarWidth;
	private int hpFill;
	private int sliderWidth;
	private int barSplit;
	private int barY;
	private int weaponNameX;
	private int midPanelWidth;
	private int buttonWidth;
	private int sidePanelWidth;
	private int titleWidth;
	private int buttonHeight;
	private static int statusTop;
	private static int numberY;
	private static boolean dataSaved;
	private Sound sound;
	private String[] weaponNames;
	private int drawCount;
	private int[] drawKeys;
	private int[] drawIds;
	static int mode;
	static int offsetX;
	static int offsetY;

	/**
	 * Spends price only when money covers it, canBuy is set and the level is below its maximum. On
	 * success it raises the level by one, clears dataSaved, plays a sound, applies the new value
	 * and returns true. Any exception is printed and returns false, but changes made before the
	 * throw are kept.
	 */
	private boolean buyUpgrade(int i, int tierIdx, int price) {
		try {
			// A purchase that brings money to exactly zero is still allowed.
			boolean check = ((money - price) >= 0) && canBuy;
			if (check && (WeaponSystem.upgradeLevels[i][tierIdx] < WeaponSystem.maxUpgradeLevels[i][tierIdx])) {
				if (WeaponSystem.upgradeLevels[i][tierIdx] < WeaponSystem.maxUpgradeLevels[i][tierIdx]) {
					// The level is raised before the value lookups below, so each "- 1" turns the
					// new level into an array index. Buying level 1 reads entry 0.
					WeaponSystem.upgradeLevels[i][tierIdx]++;
					// Clearing this flag marks the bought level and the lower money as not yet
					// stored.
					dataSaved = false;
					money -= price;
					sound.play(0, 8, 0);
					switch (i) {
						case 0:
							switch (tierIdx) {
								case 0:
									WeaponSystem.power0 = WeaponSystem.upgradeValues[i][selectedColumn][WeaponSystem.upgradeLevels[selectedRow][selectedColumn] - 1];
									applyUpgrade(i);
									break;
								case 1:
									WeaponSystem.rate0 = WeaponSystem.upgradeValues[i][selectedColumn][WeaponSystem.upgradeLevels[selectedRow][selectedColumn] - 1];
									applyUpgrade(i);
									break;
								case 2:
									WeaponSystem.range0 = WeaponSystem.upgradeValues[i][selectedColumn][WeaponSystem.upgradeLevels[selectedRow][selectedColumn] - 1];
									applyUpgrade(i);
									break;
								case 3:
									WeaponSystem.rm = WeaponSystem.upgradeValues[i][selectedColumn][WeaponSystem.upgradeLevels[selectedRow][selectedColumn] - 1];
									applyUpgrade(i);
							}
							break;
						case 1:
							switch (tierIdx) {
								case 0:
									WeaponSystem.power1 = WeaponSystem.upgradeValues[i][selectedColumn][WeaponSystem.upgradeLevels[selectedRow][selectedColumn] - 1];
									applyUpgrade(i);
									break;
								case 1:
									WeaponSystem.rate1 = WeaponSystem.upgradeValues[i][selectedColumn][WeaponSystem.upgradeLevels[selectedRow][selectedColumn] - 1];
									applyUpgrade(i);
									break;
								case 2:
									WeaponSystem.range1 = WeaponSystem.upgradeValues[i][selectedColumn][WeaponSystem.upgradeLevels[selectedRow][selectedColumn] - 1];
									applyUpgrade(i);
									break;
								case 3:
									WeaponSystem.ms = WeaponSystem.upgradeValues[i][selectedColumn][WeaponSystem.upgradeLevels[selectedRow][selectedColumn] - 1];
									applyUpgrade(i);
									break;
							}
							break;
						case 2:
							switch (tierIdx) {
								case 0:
									WeaponSystem.power2 = WeaponSystem.upgradeValues[i][selectedColumn][WeaponSystem.upgradeLevels[selectedRow][selectedColumn] - 1];
									applyUpgrade(i);
									break;
								case 1:
									WeaponSystem.rate2 = WeaponSystem.upgradeValues[i][selectedColumn][WeaponSystem.upgradeLevels[selectedRow][selectedColumn] - 1];
									applyUpgrade(i);
									break;
								case 2:
									WeaponSystem.range2 = WeaponSystem.upgradeValues[i][selectedColumn][WeaponSystem.upgradeLevels[selectedRow][selectedColumn] - 1];
									applyUpgrade(i);
									break;
								case 3:
									WeaponSystem.hm = WeaponSystem.upgradeValues[i][selectedColumn][WeaponSystem.upgradeLevels[selectedRow][selectedColumn] - 1];
									applyUpgrade(i);
									break;
							}
							break;
						case 3:
							switch (tierIdx) {
								case 0:
									WeaponSystem.power3 = WeaponSystem.upgradeValues[i][selectedColumn][WeaponSystem.upgradeLevels[selectedRow][selectedColumn] - 1];
									applyUpgrade(i);
									break;
								case 1:
									WeaponSystem.rate3 = WeaponSystem.upgradeValues[i][selectedColumn][WeaponSystem.upgradeLevels[selectedRow][selectedColumn] - 1];
									applyUpgrade(i);
									break;
								case 2:
									WeaponSystem.range3 = WeaponSystem.upgradeValues[i][selectedColumn][WeaponSystem.upgradeLevels[selectedRow][selectedColumn] - 1];
									applyUpgrade(i);
									break;
								case 3:
									WeaponSystem.dm = WeaponSystem.upgradeValues[i][selectedColumn][WeaponSystem.upgradeLevels[selectedRow][selectedColumn] - 1];
									applyUpgrade(i);
							}
							break;
						case 4:
							switch (tierIdx) {
								case 0:
									WeaponSystem.power4 = WeaponSystem.upgradeValues[i][selectedColumn][WeaponSystem.upgradeLevels[selectedRow][selectedColumn] - 1];
									applyUpgrade(i);
									break;
								case 1:
									WeaponSystem.rate4 = WeaponSystem.upgradeValues[i][selectedColumn][WeaponSystem.upgradeLevels[selectedRow][selectedColumn] - 1];
									applyUpgrade(i);
									break;
								case 4:
									WeaponSystem.minDmg = WeaponSystem.upgradeValues[i][selectedColumn][WeaponSystem.upgradeLevels[selectedRow][selectedColumn] - 1];
									applyUpgrade(i);
							}
							break;
						case 5:
							switch (tierIdx) {
								case 0:
									WeaponSystem.power5 = WeaponSystem.upgradeValues[i][selectedColumn][WeaponSystem.upgradeLevels[selectedRow][selectedColumn] - 1];
									applyUpgrade(i);
									break;
								case 1:
									WeaponSystem.rate5 = WeaponSystem.upgradeValues[i][selectedColumn][WeaponSystem.upgradeLevels[selectedRow][selectedColumn] - 1];
									applyUpgrade(i);
									break;
								case 2:
									WeaponSystem.range5 = WeaponSystem.upgradeValues[i][selectedColumn][WeaponSystem.upgradeLevels[selectedRow][selectedColumn] - 1];
									applyUpgrade(i);
									break;
								case 3:
									WeaponSystem.md = WeaponSystem.upgradeValues[i][selectedColumn][WeaponSystem.upgradeLevels[selectedRow][selectedColumn] - 1];
									applyUpgrade(i);
							}
							break;
						case 6:
							switch (tierIdx) {
								case 0:
									WeaponSystem.power6 = WeaponSystem.upgradeValues[i][selectedColumn][WeaponSystem.upgradeLevels[selectedRow][selectedColumn] - 1];
									applyUpgrade(i);
									break;
								case 1:
									WeaponSystem.rate6 = WeaponSystem.upgradeValues[i][selectedColumn][WeaponSystem.upgradeLevels[selectedRow][selectedColumn] - 1];
									applyUpgrade(i);
									break;
								case 4:
									WeaponSystem.minDmg6 = WeaponSystem.upgradeValues[i][selectedColumn][WeaponSystem.upgradeLevels[selectedRow][selectedColumn] - 1];
									applyUpgrade(i);
									break;
								case 5:
									// Tier 5 unlocks something rather than reading a table. It
									// sets the flag and puts 1 into the current values directly.
									WeaponSystem.enabled6 = true;
									WeaponSystem.currentValues[selectedColumn][i] = 1;
							}
							break;
						case 7:
							switch (tierIdx) {
								case 0:
									WeaponSystem.power7 = WeaponSystem.upgradeValues[i][selectedColumn][WeaponSystem.upgradeLevels[selectedRow][selectedColumn] - 1];
									applyUpgrade(i);
									break;
								case 1:
									WeaponSystem.rate7 = WeaponSystem.upgradeValues[i][selectedColumn][WeaponSystem.upgradeLevels[selectedRow][selectedColumn] - 1];
									applyUpgrade(i);
									break;
								case 4:
									WeaponSystem.minDmg7 = WeaponSystem.upgradeValues[i][selectedColumn][WeaponSystem.upgradeLevels[selectedRow][selectedColumn] - 1];
									applyUpgrade(i);
									break;
								case 5:
									WeaponSystem.enabled7 = true;
									WeaponSystem.currentValues[selectedColumn][i] = 1;
							}
					}
					// Rebuild the per-weapon slot limits from the upgraded values
					WeaponSystem.slotLimits = new int[]{
						WeaponSystem.rm, WeaponSystem.ms, WeaponSystem.hm,
						WeaponSystem.dm, -1, WeaponSystem.md, -1, -1};
					return true;
				}
			}
			return false;
		} catch (Exception exception) {
			System.out.println("Error buy upgrades: " + exception);
			return false;
		}
	}

	/**
	 * Copies the value for the current level into currentValues[selectedColumn][i]. The level must
	 * be at least 1, or the index becomes -1 and the lookup throws.
	 */
	private static void applyUpgrade(int i) {
		WeaponSystem.currentValues[selectedColumn][i] = WeaponSystem.upgradeValues[i][selectedColumn][WeaponSystem.upgradeLevels[selectedRow][selectedColumn] - 1];
	}

	/**
	 * Draws figures and sprites in the order of their sorted Y positions.
	 *
	 * @param g
	 */
	private void drawSorted(Graphics g) {
		// one list for figures and sprites
		drawCount = figureCount + SpritePool.xs.length;
		// Both arrays are rebuilt on every call. Their size is the figure count plus every sprite
		// slot; for example, 20 figures and 30 sprite slots give 50 entries.
		drawKeys = new int[drawCount];
		drawIds = new int[drawCount];
		// set Y pos of figures
		for (int i = 0; i < figureCount; i++) {
			// only figures that exist and are alive
			if (LevelLoader.figures[i] != null && LevelLoader.figures[i].alive) {
				// A skipped figure slot keeps key 0 and id 0, so the draw loop treats it as figure
				// 0.
				drawKeys[i] = LevelLoader.figures[i].y;
				drawIds[i] = i;
			}
		}
		// set bottom Y pos of sprites
		for (int i = 0; i < SpritePool.xs.length; i++) {
			// Sprites sort by their bottom edge and figures by y. Whatever is lower on screen is
			// therefore drawn later and appears in front.
			drawKeys[figureCount + i] = (SpritePool.ys[i] + SpritePool.heights[i]);
			// +100 keeps sprite ids apart from figure ids
			drawIds[figureCount + i] = i + 100;
		}

		// drawIds is sorted along with drawKeys over the inclusive range 0 to drawCount - 1. When
		// both lists are empty, the upper bound is -1.
		sortByKey(drawKeys, drawIds, 0, drawCount - 1);
		for (int i = 0; i < drawCount; i++) {
			// figure
			if (drawIds[i] < 100 && drawIds[i] >= 0) {
				// only figures inside the visible area
				if (LevelLoader.figures[drawIds[i]] != null && LevelLoader.figures[drawIds[i]].dying && (LevelLoader.figures[drawIds[i]].x - 7 - 5 <= LevelLoader.cameraX + 128)
						&& (LevelLoader.figures[drawIds[i]].x + 7 >= LevelLoader.cameraX)
						&& (LevelLoader.figures[drawIds[i]].y - Assets.figureHeight <= LevelLoader.cameraY + 128)
						&& (LevelLoader.figures[drawIds[i]].y + 5 >= LevelLoader.cameraY)) {
					LevelLoader.figures[drawIds[i]].paint(g);
				}
			}

			// sprite
			if (drawIds[i] >= 100) {
				// -1979 marks an unused slot
				if (SpritePool.xs[drawIds[i] - 100] != -1979) {
					// The flag is set first and cleared once the sprite is drawn. It stays true
					// only for a used slot that lies outside the view.
					SpritePool.active[drawIds[i] - 100] = true;
					int x = SpritePool.xs[drawIds[i] - 100] - offsetX;
					int y = SpritePool.ys[drawIds[i] - 100] - offsetY;
					// A sprite counts as visible if any part of it overlaps the 128x128 screen.
					if ((x <= 128) && (y <= 128) && ((x + SpritePool.widths[drawIds[i] - 100]) >= 0) && ((y + SpritePool.heights[drawIds[i] - 100]) >= 0)) {
						// Anchor 20 is TOP | LEFT.
						g.drawImage(SpritePool.images[drawIds[i] - 100], x, y, 20);
						SpritePool.active[drawIds[i] - 100] = false;
					}
				}
			}
		}
	}

	/**
	 * Paints arrows at the screen border pointing to power-ups outside the
	 * screen.
	 *
	 * @param g
	 */
	private void drawPowerUpArrows(Graphics g) {

		g.setColor(0x00FF00);
		// The loop covers six power-up slots.
		for (int i = 0; i < 6; i++) {
			// only alive power-ups
			if (PowerUpManager.alive[i]) {
				// Y axe pos
				int y = PowerUpManager.itemY[i] - LevelLoader.cameraY;
				// X axe pos
				int x = PowerUpManager.itemX[i] - LevelLoader.cameraX;

				// Edge arrows sit at x 0 or 127. The top arrow sits at animState + 4, below the
				// top bar, and the bottom arrow sits just above bottomMargin.
				if ((x >= 128) && (y >= 0)) {
					a(g, 127, y, 5, "right");
				}
				if ((x <= 0) && (y >= 0)) {
					drawArrow(g, 0, y, 5, "left");
				}
				if ((y >= 128 - bottomMargin) && (x >= 0)) {
					drawArrow(g, x, 128 - bottomMargin - 1, 5, "down");
				}
				if ((y <= 0 + animState + 4) && (x >= 0)) {
					drawArrow(g, x, animState + 4, 5, "up");
				}

				// top left corner
				if ((x < 0) && (y < 0)) {
					// Corner triangles are drawn when both coordinates are off screen.
					g.fillTriangle(0, animState + 4, 0, animState + 4 + 7, 7, animState + 4);
				}
				// bottom right corner
				if (x > 128 && y > 128) {
					g.fillTriangle(128, 128 - bottomMargin, 128, 128 - bottomMargin - 8, 120, 128 - bottomMargin);
				}
				// bottom left corner
				if (x < 0 && y > 128) {
					g.fillTriangle(0, 128 - bottomMargin, 0, 128 - bottomMargin - 8, 7, 128 - bottomMargin);
				}
				// top right corner
				if (x > 128 && y < 0) {
					g.fillTriangle(128, animState + 4, 120, animState + 4, 128, animState + 7 + 4);
				}
			}
		}
	}

	private static void drawArrow(Graphics g, int x, int y, int width, String direction) {
		int x1;
		if (direction == "left") {
			// vertical lines
			x1 = 0;
			while (x1 < 5) {
				// Each arrow is five lines that grow by 1 px per step, with the tip at (x, y).
				g.drawLine(x + x1, y - x1, x + x1, y + x1);
				x1++;
			}
		} else if (direction == "right") {
			x1 = 0;
			while (x1 < 5) {
				g.drawLine(x - x1, y - x1, x - x1, y + x1);
				x1++;
			}
		} else if (direction == "up") {
			x1 = 0;
			while (x1 < 5) {
				g.drawLine(x - x1, y + x1, x + x1, y + x1);
				x1++;
			}
		} else if (direction == "down") {
			x1 = 0;
			while (x1 < 5) {
				g.drawLine(x - x1, y - x1, x + x1, y - x1);
				x1++;
			}
		}
	}

	/**
	 * Paints arrows at the screen border pointing to living enemies outside
	 * the screen.
	 *
	 * @param g
	 */
	private void drawEnemyArrows(Graphics g) {
		g.setColor(0xff0000);

		for (int i = 0; i < figureCount; i++) {
			Figure fig;
			fig = LevelLoader.figures[i];
			// Only living figures with hp above 0 get an arrow, and type 1 is always left out.
			if ((fig.alive) && (fig.type != 1) && (fig.hp > 0)) {
				// Y axe pos
				int y = fig.y - LevelLoader.cameraY;
				// X axe pos
				int x = fig.x - LevelLoader.cameraX;

				if ((x >= 128) && (y >= 0)) {
					drawArrow(g, 127, y, 5, "right");
				}
				if ((x <= 0) && (y >= 0)) {
					drawArrow(g, 0, y, 5, "left");
				}
				if ((y >= 128 - bottomMargin) && (x >= 0)) {
					drawArrow(g, x, 128 - bottomMargin - 1, 5, "down");
				}
				if ((y <= 0 + animState + 4) && (x >= 0)) {
					drawArrow(g, x, animState + 4, 5, "up");
				}

				// top left corner
				if ((x < 0) && (y < 0)) {
					g.fillTriangle(0, animState + 4, 0, animState + 4 + 7, 7, animState + 4);
				}
				// bottom right corner
				if (x > 128 && y > 128) {
					g.fillTriangle(128, 128 - bottomMargin, 128, 128 - bottomMargin - 8, 120, 128 - bottomMargin);
				}
				// bottom left corner
				if (x < 0 && y > 128) {
					g.fillTriangle(0, 128 - bottomMargin, 0, 128 - bottomMargin - 8, 7, 128 - bottomMargin);
				}
				// top right corner
				if (x > 128 && y < 0) {
					g.fillTriangle(128, animState + 4, 120, animState + 4, 128, animState + 7 + 4);
				}
			}
		}
	}

	/** Draws the player's health bar, the slider and the counter */
	private void drawHealthBar(Graphics g) {
		// hp is scaled as a percentage of the bar width. For example, hp 50 with a width of 100
		// fills 50 px, and integer division rounds down.
		hpFill = LevelLoader.player.hp * hpBarWidth / 100;
		g.setColor(0x343434);
		g.fillRect(16, barY - 2, barSplit - 24, 4);
		g.fillRect(8 + barSplit, barY - 2, sliderWidth, 4);
		g.setColor(0x000000);
		g.drawRect(16, barY - 2, barSplit - 24, 4);
		g.drawRect(8 + barSplit, barY - 2, sliderWidth, 4);
		g.setColor(0x660112);
		g.fillRect(17, barY - 1, hpFill, 3);
		g.setColor(0xA4011D);
		g.drawLine(17, barY - 1, 16 + hpFill, barY - 1);
		// slider track and knob
		int sliderX = 9 + barSplit;
		int trackLength = sliderWidth - 2;
		g.setColor(0x999999);
		g.drawLine(sliderX, barY, sliderX + trackLength, barY);
		// The knob is placed by mapping barValue within barMax onto the track, leaving room for
		// the 3 px knob.
		int knobOffset = scaleValue(trackLength - 1, barValue, barMax);
		g.setColor(0x00DD00);
		g.fillRect(sliderX + knobOffset, barY - 1, 3, 3);
		g.setFont(font);
		// The clip and background are sized to the sample text "45 x", so counts of up to two
		// digits fit the box.
		g.setClip(124 - font.stringWidth("45 x"), barY - (counterHeight >> 1), font.stringWidth("45 x") + 2, counterHeight);
		g.setColor(0x2B2B2B);
		g.fillRect(124 - font.stringWidth("45 x") + 1, barY - (counterHeight >> 1) + 2, font.stringWidth("45 x") + 2, counterHeight - 2);
		g.setColor(0x757575);
		// The count is right-aligned so that its last digit ends at x 123.
		BitmapText.draw(enemyCount + " x", Assets.digitFonts[0], 123 - (enemyCount + " x").length() * Assets.digitWidth, (animState >> 1) - (Assets.digitHeight >> 1), g);
	}

	/** Draws the level end panel with its buttons */
	private void drawLevelEndPanel(Graphics g, int frame) {
		g.setFont(font);
		// Buttons are as tall as the bottom margin.
		buttonHeight = bottomMargin;
		g.setClip(0, 0, 128, 128);
		titleWidth = font.stringWidth(localizer.get("SUCCESS")) + 6;
		buttonWidth = 62;
		int leftX = panelCenter[1] - panelOffsets[1];
		int rightX = 128 - panelCenter[1] - panelOffsets[1];
		int titleX = panelCenter[1] - (titleWidth / 2);
		int bottomY = 128 - bottomMargin;
		// topShift is animState - 1, so the title box always starts at y 1 whatever animState is.
		int topShift = animState - 1;
		// outer borders
		g.setColor(0x000000);
		g.drawRect(titleX, animState - topShift, titleWidth, buttonHeight - 1);
		// End modes 2 and 3 have no left button, so each of its layers is skipped.
		if (!((endMode == 2) || (endMode == 3))) {
			g.drawRect(leftX, bottomY, buttonWidth, buttonHeight - 1);
		}
		g.drawRect(rightX + 128 - (buttonWidth + 2) - 1, bottomY, buttonWidth, buttonHeight - 1);

		g.setColor(0x767676);//grey
		g.drawRect(titleX + 1, animState + 1 - topShift, titleWidth, buttonHeight - 3);
		if (!((endMode == 2) || (endMode == 3))) {
			g.drawRect(leftX + 1, bottomY + 1, buttonWidth, buttonHeight - 3);
		}
		g.drawRect(rightX + 128 - (buttonWidth + 2), bottomY + 1, buttonWidth, buttonHeight - 3);

		g.setColor(0x2B2B2B);
		g.fillRect(titleX + 2, animState + 2 - topShift, titleWidth + 1, buttonHeight - 3);
		if (!((endMode == 2) || (endMode == 3))) {
			g.fillRect(leftX + 2, bottomY + 2, buttonWidth + 1, buttonHeight - 3);
		}
		g.fillRect(rightX + 128 - (buttonWidth + 1), bottomY + 2, buttonWidth + 1, buttonHeight - 3);

		g.setColor(0x424242);
		g.drawLine(titleX + 1 + titleWidth, animState + 1 - topShift, titleX + 1 + titleWidth, animState + buttonHeight - 2 - topShift);
		if (!((endMode == 2) || (endMode == 3))) {
			g.drawLine(leftX + 1 + buttonWidth, bottomY + 1, leftX + 1 + buttonWidth, bottomY + buttonHeight - 2);
		}
		g.drawLine(rightX + 128 - 2, bottomY + 1, rightX + 128 - 2, bottomY + buttonHeight - 2);

		g.setColor(0x343434);
		int innerHeight = buttonHeight - 6;
		g.fillRect(titleX + 3, animState + 4 - topShift, titleWidth - 4, innerHeight - 1);
		if (!((endMode == 2) || (endMode == 3))) {
			g.fillRect(leftX + 3, bottomY + 4, buttonWidth - 4, innerHeight - 1);
		}
		g.fillRect(rightX + 128 - buttonWidth + 1, bottomY + 4, buttonWidth - 4, innerHeight - 1);
		g.setColor(0x000000);
		// outlines of the inner fields
		g.drawRect(titleX + 3, animState + 3 - topShift, titleWidth - 4, innerHeight);
		if (!((endMode == 2) || (endMode == 3))) {
			g.drawRect(leftX + 3, bottomY + 3, buttonWidth - 4, innerHeight);
		}

		g.drawRect(rightX + 128 - buttonWidth, bottomY + 3, buttonWidth - 4, innerHeight);
		// Panel labels are only drawn for stages below 10.
		if (stage < 10) {
			g.setFont(font);
			g.setColor(0xC5C5C5);
			g.drawString(localizer.get("SUCCESS"), panelCenter[1] - (font.stringWidth(localizer.get("SUCCESS")) >> 1) + 2, animState + (buttonHeight - fontHeight >> 1) - 1 + 2 - topShift, 20);
			// Modes 2, 3 and 4 hide the next-wave label; mode 4 shows the tutorial-end label
			// instead.
			if ((endMode != 2) && (endMode != 3) && (endMode != 4)) {
				// One pixel is added when half the label width is odd, to balance the centring.
				g.drawString(localizer.get("NEXT_WAVE_SMALL"), (leftX + 1) + (buttonWidth >> 1) - (font.stringWidth(localizer.get("NEXT_WAVE_SMALL")) >> 1) + ((font.stringWidth(localizer.get("NEXT_WAVE_SMALL")) >> 1) % 2 != 0 ? 1 : 0), 128 - (buttonHeight + fontHeight >> 1) - 1 + 2, 20);
			}
			if (endMode == 4) {
				g.drawString(localizer.get("TUTORIAL_END_SMALL"), 16 * 2 - (font.stringWidth(localizer.get("TUTORIAL_END_SMALL")) >> 1), 128 - (buttonHeight + fontHeight >> 1) + 2, 20);
			}
			// Mode 9 shows BACK on the right button in place of SHOP.
			if (mode != 9) {
				g.drawString(localizer.get("SHOP"), rightX + 128 - buttonWidth + 1 + (buttonWidth - 4 >> 1) - (font.stringWidth(localizer.get("SHOP")) >> 1), 128 - (buttonHeight + fontHeight >> 1) - 1 + 2, 20);
			} else {
				g.drawString(localizer.get("BACK"), rightX + 128 - buttonWidth + 1 + (buttonWidth - 4 >> 1) - (font.stringWidth(localizer.get("BACK")) >> 1), 128 - (buttonHeight + fontHeight >> 1) - 1 + 2, 20);
			}
		}
	}

	private void drawStatusBar(Graphics g) {
		// The side panels share what the mid panel leaves, less 4 px. For example, a mid width of
		// 60 gives (128 - 60 - 4) >> 1 = 32.
		sidePanelWidth = (128 - midPanelWidth - 4) >> 1;

		g.setColor(0x343434);
		//Left panel
		g.fillRect(4, statusTop + 4, sidePanelWidth - 4, statusHeight);
		//Mid panel
		g.fillRect(sidePanelWidth + Assets.iconWidth + 6, statusTop + 4, midPanelWidth - (2 * Assets.iconWidth + 1) - 6, statusHeight);
		//Right panel
		g.fillRect(128 - sidePanelWidth + 1, statusTop + 4, sidePanelWidth - 4, statusHeight);

		g.setFont(font);
		g.setColor(0xFFFFFF);
		// current weapon name
		g.drawString(weaponNames[WeaponSystem.weaponType], weaponNameX - (font.stringWidth(weaponNames[WeaponSystem.weaponType]) >> 1) + 1, textY, 0);

		//score
		if (score < 1000) {
			// The digits are right-aligned against the left panel's edge, with a 1 px gap between
			// digits. For example, 3 digits of width 5 take 3*5 + 2 = 17 px.
			BitmapText.draw("" + score, Assets.digitFonts[0], 2 + sidePanelWidth - 4 - (("" + score).length() * Assets.digitWidth + (("" + score).length() - 1)), numberY, g);
		} else {
			BitmapText.draw("" + (score / 1000), Assets.digitFonts[0], sidePanelWidth - 2 - Assets.digitWidth - (("" + (score / 1000)).length() * Assets.digitWidth + (("" + (score / 1000)).length() - 1)), numberY, g);
			g.setColor(0xFFFFFF);
			g.setFont(font);
			g.drawString("k", sidePanelWidth - 1 - Assets.digitWidth, textY, 0);
		}

		//money
		if (money < 1000) {
			// Money is right-aligned so that it ends at x 123, using the same 1 px digit gap and
			// the thousands rule as the score.
			BitmapText.draw("" + money, Assets.digitFonts[0], 123 - ("" + money).length() * Assets.digitWidth - (("" + money).length() - 1), numberY, g);
		} else {
			BitmapText.draw("" + (money / 1000), Assets.digitFonts[0], 123 - Assets.digitWidth - ("" + (money / 1000)).length() * Assets.digitWidth - (("" + (money / 1000)).length() - 1), numberY, g);
			g.setColor(0xFFFFFF);
			g.setFont(font);
			g.drawString("k", 124 - Assets.digitWidth, textY, 0);
		}
	}
}
