import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas for the game screens; nearly all drawing assumes a fixed 128x128 display, so changing the
 * screen size means revisiting every literal 128 and 64 below.
 */
final class GameCanvas extends Canvas implements Runnable, Tickable {
    public static int score;
    public static int enemyCount;
    public static int money;
    private Texts text;
    static byte levelIndex;
    public static int[] columnX;
    public static boolean[] enabledFlags;
    public static byte levelId;
    private static Font font;
    private int listWidth;
    private int panelHeight;
    public static byte animState;
    public static byte bottomMargin;
    private int[] panelPos;
    private int[] panelXFixed;
    private int[] panelYs;
    public static boolean gameStarted;
    private int frameIndex;
    public static boolean[] animating;
    public static int lives;
    public static boolean running2;
    private static int shotsFired;
    private static int phase2;
    private static int roundStage;
    public static boolean paused2;
    private static boolean inTutorial;
    private int itemHeight2;
    private int iconWidth;
    private static int particleColor;
    private static int particleLength;
    private static int offsetX;
    private static int offsetYRel;
    private static int rowHeight;
    private static boolean dirty;
    private int menuCursor;
    private LevelLoader world;
    private WeaponSystem level;
    private TextWrapper textWrapper;
    private String[] optionItems;
    private String[] tutorialLabels;
    private int aimOffset;
    private int stage;
    public static int centerOffset;
    private int menuHeight;
    private int rowSpacing;
    private Vector movementLines;
    private Vector firingLines;
    private Vector bonusLines;
    private Vector weaponLines;
    private Vector dialogLines;
    private Vector savedLines;
    private Vector activeLines;
    static int mode;
    static boolean jumping;
    static int cameraX;
    static int cameraY;

    /**
     * Only y0 and height are used; x0 and width are ignored and the bar always spans the full
     * 128-pixel width.
     */
    private void drawLoadingBar(Graphics g, int x0, int y0, int width, int height) {
        g.setFont(font);
        // The clip is set to the bar's band and is left in place, so whatever draws after this is
        // also confined to it until the clip is reset.
        g.setClip(0, y0, 128, height);
        g.setColor(0);
        // The fill starts 2 pixels down so that the two border lines drawn at the top edge stay
        // visible.
        g.fillRect(0, y0 + 2, 128, height - 2);
        g.setColor(8912896);
        g.drawLine(0, y0, 128, y0);
        g.drawLine(0, y0 + height, 128, y0 + height);
        g.setColor(16711680);
        g.drawLine(0, y0 + 1, 128, y0 + 1);
        g.drawLine(0, y0 + height - 1, 128, y0 + height - 1);
        g.setColor(16777215);
        // Text is centred by halving the free space with a shift. For example, with a
        // 40-pixel-wide string the x offset is (128 - 40) >> 1 = 44. The minus binds tighter than
        // the shift, so the whole difference is halved.
        g.drawString(text.get("LOADING"), 0 + (128 - font.stringWidth(text.get("LOADING")) >> 1),
                y0 + (height - rowHeight >> 1), 0);
    }

    private void renderWorld(Graphics g) {
        // The world clip begins 4 pixels below the top band (animState) and ends above the bottom
        // band (bottomMargin), so the level never overdraws the panels.
        g.setClip(0, animState + 4, 128, 128 - bottomMargin - animState - 4);
        // The camera is copied before resetScroll and before the renderer offsets are set, so
        // everything in this frame uses one consistent camera position.
        cameraX = LevelLoader.cameraX;
        cameraY = LevelLoader.cameraY;
        resetScroll();
        world.levelRenderer.offsetX = -LevelLoader.cameraX;
        // The extra 4 matches the 4-pixel shift applied to the clip above.
        world.levelRenderer.offsetY = -(LevelLoader.cameraY + 4);
        if (WeaponSystem.hitFlag) {
            updateLoading();
        }
        g.setColor(6724044);
        // The backdrop is filled before the level is drawn; drawLevel is assumed to draw over it
        // rather than clear the screen.
        g.fillRect(0, 0, 128, 128);
        world.levelRenderer.drawLevel(g);
        ParticleSystem.drawPopups(g);
        PowerUpManager.drawRings(g);
        WeaponSystem.drawShots(g);
        drawHud(g);
        // Particles are advanced after the HUD is drawn but before they are drawn, so new
        // emissions from the loop below appear in this same frame.
        ParticleSystem.update();
        Graphics graphics = g;
        GameCanvas lp1 = this;
        // This block repeats drawEffects inline; only this copy skips the hero flag changes at the
        // end, so edit both copies together.
        if (jumping) {
            for (int i2 = 0; i2 < lp1.level.enemyCount; i2++) {
                lp1.level.drawWeapon(graphics);
                for (int j2 = 0; j2 < 5; j2++) {
                    int kx = RandomUtil.nextInt(8);
                    int ky = RandomUtil.nextInt(8);
                    // The spark colour depends on the hit: a plain hit gets one colour, a tough
                    // hit gets black (0), and with no hit the random fire palette is used.
                    if (WeaponSystem.hitThisFrame && !WeaponSystem.hitTough) {
                        ParticleSystem.emit(lp1.level.hitX[0], lp1.level.hitY[0], lp1.level.hitY[0] + 15, kx,
                                -(10 + RandomUtil.nextSmall(8)), kx <= 0 ? -1 : 1, 5, 1 + RandomUtil.nextSmall(3),
                                8789534, 0);
                    } else if (WeaponSystem.hitThisFrame && WeaponSystem.hitTough) {
                        ParticleSystem.emit(lp1.level.hitX[0], lp1.level.hitY[0], lp1.level.hitY[0] + 15, kx,
                                -(10 + RandomUtil.nextSmall(8)), kx <= 0 ? -1 : 1, 5, 1 + RandomUtil.nextSmall(3), 0, 0);
                    } else {
                        // With no hit, the horizontal speed comes from ky instead of kx, so kx
                        // goes unused in this branch.
                        int i22 = ky;
                        GameCanvas lp12 = lp1;
                        int i222 = 16740384;
                        int i3 = 16759364;
                        int i4 = 16777081;

                        // fire-coloured sparks: pick one of three colours per spark
                        for (int k2 = 0; k2 < 3; k2++) {
                            {
                                int i5;
                                // nextSmall(3) is taken to return 0 to 2. If it can return
                                // anything else, no branch runs and the colour and length from the
                                // previous spark are kept.
                                if ((i5 = RandomUtil.nextSmall(3)) == 0) {
                                    particleColor = i222;
                                    // The first colour gets length 1 to 3; the other two get
                                    // length 1 to 2.
                                    particleLength = RandomUtil.nextSmall(3) + 1;
                                } else if (i5 == 1) {
                                    particleColor = i3;
                                    particleLength = RandomUtil.nextSmall(2) + 1;
                                } else if (i5 == 2) {
                                    particleColor = i4;
                                    particleLength = RandomUtil.nextSmall(2) + 1;
                                }
                            }
                            ParticleSystem.emit(lp12.level.hitX[0], lp12.level.hitY[0], lp12.level.hitY[0] + 15, i22,
                                    -(10 + RandomUtil.nextSmall(8)), i22 <= 0
                                            ? -1
                                            : 1, 5,
                                    particleLength, particleColor, 0);

                        }
                    }
                }
            }
        }
        ParticleSystem.drawParticles(g);
        WeaponSystem.drawExplosions(g);
        // Shots move only after they and their explosions have been drawn, so what is on screen
        // lags the simulation by one frame.
        WeaponSystem.updateShots();
        g.setColor(16777215);
        drawBanner(g, 5, 30);
        drawPanel(g);
        drawSidebar(g);
        drawProgressBar(g);
        drawOverlay(g);
        // When phase2 catches up with shotsFired, the mode switches to 17 and phase2 is set to -1,
        // so the check does not fire again until phase2 is raised.
        if (phase2 >= shotsFired) {
            mode = 17;
            phase2 = -1;
        }
    }

    private void renderTransition(Graphics g) {
        // This clip subtracts the top band only for the y position and not for the height, unlike
        // renderWorld, so it reaches animState pixels further down.
        g.setClip(0, animState + 4, 128, 128 - bottomMargin - 4);
        world.levelRenderer.drawLevel(g);
        ParticleSystem.drawPopups(g);
        PowerUpManager.drawFloating(g);
        WeaponSystem.drawShots(g);
        drawHud(g);
        drawFloatingTexts(g);
        ParticleSystem.drawParticles(g);
        WeaponSystem.drawExplosions(g);
        // Only on level 9 with figure 1 in variant 0: once it lunges after more than 10 action
        // ticks, a beam is drawn from figure 0 to figure 1 and running2 is set to true.
        if (levelId == 9 && LevelLoader.figures[1].variant == 0) {
            if (LevelLoader.figures[1].actionTick > 10 && LevelLoader.figures[1].lunging) {
                running2 = true;
                // The beam is drawn twice with the same arguments; drawJaggedLine presumably
                // randomises its path, which would give a thicker, flickering beam.
                drawJaggedLine(g, 10,
                        LevelLoader.figures[0].tileX - LevelLoader.cameraX,
                        LevelLoader.figures[0].tileY - LevelLoader.cameraY - 20,
                        LevelLoader.figures[1].tileX - LevelLoader.cameraX + offsetX,
                        LevelLoader.figures[1].tileY - LevelLoader.cameraY + offsetYRel,
                        16737826, 16759586);
                drawJaggedLine(g, 10,
                        LevelLoader.figures[0].tileX - LevelLoader.cameraX,
                        LevelLoader.figures[0].tileY - LevelLoader.cameraY - 20,
                        LevelLoader.figures[1].tileX - LevelLoader.cameraX + offsetX,
                        LevelLoader.figures[1].tileY - LevelLoader.cameraY + offsetYRel,
                        16737826, 16759586);
                // Sparks are emitted in world coordinates, not camera-relative ones, unlike the
                // beam endpoints above.
                int beamX = RandomUtil.nextInt(8);
                ParticleSystem.emit(LevelLoader.figures[0].tileX,
                        LevelLoader.figures[0].tileY - 20, LevelLoader.figures[0].tileY - 20 + 15,
                        beamX, -(10 + RandomUtil.nextSmall(8)), beamX <= 0 ? -1 : 1, 5,
                        1 + RandomUtil.nextSmall(2), 16746547, 0);
            } else {
                running2 = false;
            }
        }
        drawProgressBar(g);
        drawPlayerHealthBar(g);
        drawBanner(g, 5, 30);
        drawPanel(g);
        drawSidebar(g);
        drawStatusBar(g);
        // The overlay is drawn twice, first with dirty set to true and then with it false; dirty
        // must end up false before leaving this method.
        dirty = true;
        drawOverlay(g);
        dirty = false;
        drawOverlay(g);
        // The clip is reset to the full screen so the power-up icons and the menu panel can draw
        // over the bands.
        g.setClip(0, 0, 128, 128);
        PowerUpManager.drawIcons(g);
        // The panel slides through the panelYs offsets one per frame. When the last offset is
        // reached, this method switches the mode and restarts the index at 0 for the next
        // transition.
        if (frameIndex < panelYs.length - 1) {
            frameIndex++;
            drawMenuPanel(g, 128 - panelHeight, columnX[0] + panelYs[frameIndex], panelHeight, centerOffset);
            return;
        }
        // After the transition the mode becomes 6 in the tutorial and 5 otherwise.
        if (inTutorial) {
            mode = 6;
        } else {
            mode = 5;
        }
        frameIndex = 0;
    }

    private void renderFrame(Graphics g) {
        g.setClip(0, animState + 4, 128, 128 - bottomMargin - 4);
        world.levelRenderer.drawLevel(g);
        ParticleSystem.drawPopups(g);
        PowerUpManager.drawFloating(g);
        WeaponSystem.drawShots(g);
        drawHud(g);
        drawFloatingTexts(g);
        ParticleSystem.drawParticles(g);
        WeaponSystem.drawExplosions(g);
        if (levelId == 9 && LevelLoader.figures[1].variant == 0) {
            if (LevelLoader.figures[1].actionTick > 10 && LevelLoader.figures[1].lunging) {
                running2 = true;
                drawJaggedLine(g, 10,
                        LevelLoader.figures[0].tileX - LevelLoader.cameraX,
                        LevelLoader.figures[0].tileY - LevelLoader.cameraY - 20,
                        LevelLoader.figures[1].tileX - LevelLoader.cameraX + offsetX,
                        LevelLoader.figures[1].tileY - LevelLoader.cameraY + offsetYRel,
                        16737826, 16759586);
                drawJaggedLine(g, 10,
                        LevelLoader.figures[0].tileX - LevelLoader.cameraX,
                        LevelLoader.figures[0].tileY - LevelLoader.cameraY - 20,
                        LevelLoader.figures[1].tileX - LevelLoader.cameraX + offsetX,
                        LevelLoader.figures[1].tileY - LevelLoader.cameraY + offsetYRel,
                        16737826, 16759586);
                int beamX = RandomUtil.nextInt(8);
                ParticleSystem.emit(LevelLoader.figures[0].tileX,
                        LevelLoader.figures[0].tileY - 20, LevelLoader.figures[0].tileY - 20 + 15,
                        beamX, -(10 + RandomUtil.nextSmall(8)), beamX <= 0 ? -1 : 1, 5,
                        1 + RandomUtil.nextSmall(2), 16746547, 0);
            } else {
                running2 = false;
            }
        }
        drawProgressBar(g);
        drawPlayerHealthBar(g);
        drawBanner(g, 5, 30);
        drawPanel(g);
        drawSidebar(g);
        drawStatusBar(g);
        dirty = true;
        drawOverlay(g);
        dirty = false;
        drawOverlay(g);
        g.setClip(0, 0, 128, 128);
        PowerUpManager.drawIcons(g);
        // This must be set before drawMenuPanel; resetScroll clears it again each world frame.
        enabledFlags[0] = true;
        drawMenuPanel(g, 128 - panelHeight, panelPos[0] - bottomMargin + (aimOffset - centerOffset), panelHeight,
                centerOffset);
    }

    private void resetScroll() {
        // The panel is parked off the right edge (x of at least 128 plus aimOffset), ready to
        // scroll in.
        panelPos[0] = 128 + aimOffset;
        // fixed-point copy (12 fractional bits)
        panelXFixed[0] = panelPos[0] << 12;
        panelPos[1] = 0;
        panelXFixed[1] = 0;
        enabledFlags[0] = false;
    }

    private void drawOptions(Graphics g) {
        g.setColor(16777215);
        // This spreads the leftover menu height evenly between the rows. It divides by zero (an
        // ArithmeticException) when there is only one option. For example, with menuHeight 100,
        // rowHeight 12 and 5 items, the spacing is (100 - 60) / 4 = 10.
        rowSpacing = (menuHeight - rowHeight * optionItems.length) / (optionItems.length - 1);
        for (int i2 = 0; i2 < optionItems.length; i2++) {
            g.drawString(optionItems[i2], 128 - listWidth + 25,
                    128 - menuHeight - Assets.gap + 2 + i2 * (rowHeight + rowSpacing) - menuCursor, 0);
        }
        // The values are right-aligned (anchor 24 is RIGHT|TOP) in fixed rows 0 to 4, so
        // optionItems must list music, sfx, volume, vibration and brightness in that order.
        g.drawString(Sound.musicOn ? text.get("ON") : text.get("OFF"), 128 - (Assets.iconSize + 5),
                128 - menuHeight - Assets.gap + 2 + 0 * (rowHeight + rowSpacing) - menuCursor, 24);
        g.drawString(Sound.sfxOn ? text.get("ON") : text.get("OFF"), 128 - (Assets.iconSize + 5),
                128 - menuHeight - Assets.gap + 2 + 1 * (rowHeight + rowSpacing) - menuCursor, 24);
        g.drawString("" + Sound.volume, 128 - (Assets.iconSize + 5),
                128 - menuHeight - Assets.gap + 2 + 2 * (rowHeight + rowSpacing) - menuCursor, 24);
        g.drawString(Sound.vibrationOn ? text.get("ON") : text.get("OFF"), 128 - (Assets.iconSize + 5),
                128 - menuHeight - Assets.gap + 2 + 3 * (rowHeight + rowSpacing) - menuCursor, 24);
        g.drawString("" + Sound.brightness, 128 - (Assets.iconSize + 5),
                128 - menuHeight - Assets.gap + 2 + 4 * (rowHeight + rowSpacing) - menuCursor, 24);
    }

    private void drawIcons(Graphics g, int y) {

        // This draws two columns of four icons: frames 0 to 3 on the left, and frames 4 to 7 one
        // iconWidth to the right. Each icon is centred in its cell.
        for (int i2 = 0; i2 < 4; i2++) {

            Assets.spriteSheet[Assets.spriteIndex].setFrame(i2);
            Assets.spriteSheet[Assets.spriteIndex].setPosition(
                    panelPos[2] - columnX[2] + Assets.iconSize - 15 + 1 + (iconWidth >> 1) - (Assets.spriteW >> 1),
                    y + Assets.gap / 2 + i2 * itemHeight2 + itemHeight2 / 2 - Assets.spriteH / 2);
            Assets.spriteSheet[Assets.spriteIndex].paint(g);
        }
        for (int i2 = 0; i2 < 4; i2++) {
            Assets.spriteSheet[Assets.spriteIndex].setFrame(i2 + 4);
            Assets.spriteSheet[Assets.spriteIndex].setPosition(panelPos[2] - columnX[2] + Assets.iconSize - 15 + iconWidth
                            + 1 + (iconWidth >> 1) - (Assets.spriteW >> 1),
                    y + Assets.gap / 2 + i2 * itemHeight2 + itemHeight2 / 2 - Assets.spriteH / 2);
            Assets.spriteSheet[Assets.spriteIndex].paint(g);
        }
    }

    private void drawEffects(Graphics g) {
        if (jumping) {
            for (int i2 = 0; i2 < level.enemyCount; i2++) {
                level.drawWeapon(g);
                for (int j2 = 0; j2 < 5; j2++) {
                    int kx = RandomUtil.nextInt(8);
                    int ky = RandomUtil.nextInt(8);
                    if (WeaponSystem.hitThisFrame && !WeaponSystem.hitTough) {
                        ParticleSystem.emit(level.hitX[0], level.hitY[0], level.hitY[0] + 15, kx, -(10 + RandomUtil.nextSmall(8)),
                                kx <= 0 ? -1 : 1, 5, 1 + RandomUtil.nextSmall(3), 8789534, 0);
                    } else if (WeaponSystem.hitThisFrame && WeaponSystem.hitTough) {
                        ParticleSystem.emit(level.hitX[0], level.hitY[0], level.hitY[0] + 15, kx, -(10 + RandomUtil.nextSmall(8)),
                                kx <= 0 ? -1 : 1, 5, 1 + RandomUtil.nextSmall(3), 0, 0);
                    } else {
                        int i22 = ky;
                        GameCanvas lp = this;
                        int i222 = 16740384;
                        int i3 = 16759364;
                        int i4 = 16777081;
                        for (int k2 = 0; k2 < 3; k2++) {
                            {
                                int i5;
                                if ((i5 = RandomUtil.nextSmall(3)) == 0) {
                                    particleColor = i222;
                                    particleLength = RandomUtil.nextSmall(3) + 1;
                                } else if (i5 == 1) {
                                    particleColor = i3;
                                    particleLength = RandomUtil.nextSmall(2) + 1;
                                } else if (i5 == 2) {
                                    particleColor = i4;
                                    particleLength = RandomUtil.nextSmall(2) + 1;
                                }
                            }
                            ParticleSystem.emit(lp.level.hitX[0], lp.level.hitY[0], lp.level.hitY[0] + 15, i22, -(10 + RandomUtil.nextSmall(8)),
                                    i22 <= 0
                                            ? -1
                                            : 1, 5,
                                    particleLength, particleColor, 0);
                        }
                    }
                }
            }

            // After the effects, the hero is left disarmed but active; this runs only while
            // jumping is set.
            LevelLoader.hero.armed = false;
            LevelLoader.hero.active = true;
        }
    }

    private void drawDialog(Graphics g) {
        // The wrapper is cleared first so lines from the previous frame do not pile up, since the
        // wrap is redone every frame.
        textWrapper.clear();
        g.setColor(16777215);
        if (inTutorial) {
            switch (roundStage) {
                case 0:
                    movementLines = textWrapper.wrap(text.get("TUTORIAL_MOVEMENT") + " 2,4,6,8,1,3,7,9", 128);
                    activeLines = movementLines;
                    // The panel height is (lines - 1) rows of rowHeight + 4. For example, 5 lines
                    // at rowHeight 12 gives 4 * 16 = 64 pixels.
                    drawTextPanel(g, font, "", "", 0, animState + 30, 128,
                            (activeLines.size() - 2 + 1) * (rowHeight + 4), 16777215, true);
                    textWrapper.drawLines(activeLines, 0, 0, animState + 30 + 5, 128, 40, g);
                    return;
                case 1:
                    firingLines = textWrapper.wrap(text.get("TUTORIAL_FIRING"), 128);
                    activeLines = firingLines;
                    drawTextPanel(g, font, "", "", 0, animState + 30, 128,
                            (activeLines.size() - 2 + 1) * (rowHeight + 4), 16777215, true);
                    textWrapper.drawLines(activeLines, 0, 0, animState + 30 + 5, 128, 60, g);
                    return;
                case 2:
                    bonusLines = textWrapper.wrap(text.get("TUTORIAL_BONUS"), 128);
                    activeLines = bonusLines;
                    drawTextPanel(g, font, "", "", 0, animState + 30, 128,
                            (activeLines.size() - 2 + 1) * (rowHeight + 4) + 6 * (rowHeight + 4), 16777215, true);
                    textWrapper.drawLines(activeLines, 0, 0, animState + 30 + 5, 128, 45 + 6 * (rowHeight + 4), g);
                    g.setFont(font);
                    g.setColor(16777215);
                    // All icon rows share one x, centred on the width of label 3.
                    int textX = 64 - (font.stringWidth(tutorialLabels[3]) >> 1);
                    // one bonus icon per row with its label beside it
                    for (int i2 = 0; i2 < 6; i2++) {
                        Assets.spriteSheet[Assets.tableIndex].setFrame(i2);
                        Assets.spriteSheet[Assets.tableIndex].setPosition(textX,
                                animState + 30 + 5 + (activeLines.size() - 2) * (rowHeight + 4) + i2 * (rowHeight + 4));
                        Assets.spriteSheet[Assets.tableIndex].paint(g);
                        g.drawString(tutorialLabels[i2], textX + Assets.tableOffsetX + 2,
                                animState + 30 + 5 + (activeLines.size() - 2) * (rowHeight + 4) + i2 * (rowHeight + 4)
                                        + (Assets.tableHeight >> 1) - (font.getHeight() >> 1) - 1,
                                0);
                    }
                    return;
                case 3:
                    weaponLines = textWrapper.wrap(text.get("TUTORIAL_WEAPONS"), 128);
                    activeLines = weaponLines;
                    drawTextPanel(g, font, "", "", 0, animState + 30, 128,
                            (activeLines.size() - 2 + 1) * (rowHeight + 4), 16777215, true);
                    textWrapper.drawLines(activeLines, 0, 0, animState + 30 + 5, 128,
                            (activeLines.size() - 2) * (rowHeight + 4), g);
                    return;
                case 4:
                    // Case 4 shows only a fixed-size "..." panel with no wrapped text.
                    drawTextPanel(g, font, "...", "", 0, animState + 30, 128, 40, 16777215, true);
                    break;
                default:
                    break;
            }
            return;
        }
        // Stages 2 and 3 ask the quit question, and stage 1 asks the overwrite question. In both,
        // YES is drawn at the left edge and NO is right-aligned at the right edge.
        if (stage == 2 || stage == 3) {
            int buttonH = 4 * rowHeight;
            int buttonY = 128 - buttonH;
            drawTextPanel(g, font, "", "", 0, buttonY, 128, buttonH, 16777215, false);
            dialogLines = textWrapper.wrap(text.get("QUIT") + " ?", 128);
            // The quit text is indented by the width of the REWRITE string, not by the width of
            // the QUIT text itself.
            textWrapper.drawLines(dialogLines, 0, 64 - (font.stringWidth(text.get("REWRITE")) >> 1), buttonY + 5, 128,
                    40, g);
            textWrapper.clear();
            g.setFont(font);
            g.setColor(16777215);
            g.drawString(text.get("YES"), 2, buttonY + buttonH - rowHeight, 0);
            g.drawString(text.get("NO"), 126, buttonY + buttonH - rowHeight, 24);
        } else if (stage == 1) {
            int buttonH = 4 * rowHeight;
            int buttonY = 128 - buttonH;
            drawTextPanel(g, font, "", "", 0, buttonY, 128, buttonH, 16777215, false);
            dialogLines = textWrapper.wrap(text.get("REWRITE"), 128);
            textWrapper.drawLines(dialogLines, 0, 64 - (font.stringWidth(text.get("REWRITE")) >> 1), buttonY + 5, 128,
                    40, g);
            textWrapper.clear();
            savedLines = textWrapper.wrap(text.get("SAVED_DATA_DEL"), 128);
            textWrapper.drawLines(savedLines, 0, 0, buttonY + rowHeight + 5, 128, 40, g);
            g.setFont(font);
            g.setColor(16777215);
            g.drawString(text.get("YES"), 2, buttonY + buttonH - rowHeight, 0);
            g.drawString(text.get("NO"), 126, buttonY + buttonH - rowHeight, 24);
        }
    }

}
