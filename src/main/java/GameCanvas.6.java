import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * Canvas for a fixed 128x128 screen. paint() branches on the static mode and draws one screen per
 * value; much of the per-frame game state (timers, bounce animations, score popups) is advanced
 * inside paint itself, so each repaint is also a tick.
 */
final class GameCanvas extends Canvas implements Runnable, Tickable {
    private static int lastKey;
    private static int keyState;
    public static int score;
    public static int enemyCount;
    private static int menuScroll;
    private static int scrollSpeed;
    private static int fadeLevel;
    private static int fadeStep;
    public static int money;
    static GameCanvas instance;
    private TextBundle text;
    private int selection;
    static byte mainMenuIndex;
    private static byte upgradeIndex;
    private static byte subMenuIndex;
    private static boolean paused;
    public static int[] columnX;
    private static int[] levelScores;
    private static int[] upgradeLevels;
    public static boolean[] enabledFlags;
    private int frameTimer;
    public static byte stage;
    private static byte menuItem;
    private static byte detailRow;
    private static int[] upgradePrices;
    private static int[] weaponAmmo;
    private static boolean[] achievementsUnlocked;
    private static Sprite[] sprites;
    private static int soundVolume;
    private static Font fontTiny;
    private static Font fontLarge;
    private static Font fontSmall;
    private static Font fontMedium;
    private static Font fontBig;
    private static Font font;
    private int listWidth;
    private static int panelHeight2;
    public static byte animState;
    public static byte bottomMargin;
    private int[] panelPos;
    public static boolean debugMode;
    private boolean running;
    public static boolean[] keyFlags;
    public static int bestScore;
    public static int totalKills;
    public static boolean gameStarted;
    private static int shakeX;
    private static int shakeY;
    private static int shakeTimer;
    private static int[] highScores;
    public static boolean soundEnabled;
    private static boolean vibrationEnabled;
    private static int roundCount;
    private static int hitCount;
    private static byte skipState;
    private static int exitTimer;
    private int itemHeight2;
    private int iconWidth;
    private static int offsetX;
    private static int offsetYRel;
    private static int blinkTimer;
    private static int titleTimer;
    private static boolean titleShown;
    private static boolean titleDirty;
    public static boolean achievementPending;
    private int kickback;
    private int titleColor;
    private int titleColor2;
    private String titleText;
    private int titleDuration;
    private int cursorPos;
    private static int messageOffset;
    private static int lineHeight;
    private static int fontHeight;
    private static int rowHeight;
    private int coinsY;
    private static int buttonHeight;
    private static int buttonY;
    public static int level;
    private int menuWidth;
    private int menuX;
    private static boolean overlayPass;
    private int menuOffset;
    private int boxWidth;
    private int boxHeight;
    private static boolean hasContinue;
    private static int saveY;
    public static int pickupCount;
    public static int ghostKills;
    private static int achievementTimer;
    private static boolean achievementShown;
    private int achievementColor;
    private int achievementColor2;
    private String achievementText;
    private int achievementDuration;
    public static boolean fromMenu;
    private LevelLoader world;
    private int contentX;
    private int contentY;
    private String[] menuItems;
    private String[] optionItems;
    private int menuHeight;
    private boolean confirmExit;
    private int promptHeight;
    private int labelWidth;
    private int optionsBoxHeight;
    private int rowSpacing;
    static int mode;
    public static long frameTime;
    static boolean jumping;
    static int difficulty;
    static int cameraX;
    static int cameraY;
    private static boolean levelScreenShown;

   /**
    * Draw the current scene.
    */
   @Override
    public final void paint(Graphics g) {
        // Modes with no case here (11, 13, 21 and any other value) draw nothing but still get the
        // clip, colour and font reset at the end of paint.
        switch (mode) {
            case 1: {
                // Centres the logo on the 128-pixel screen. For example, a 40-pixel-wide logo
                // gives 64 - 20 = 44.
                int logoX = (128 >> 1) - (Assets.logoW >> 1);
                int logoY = (128 >> 1) - (Assets.logoH >> 1);
                g.setColor(0);
                g.fillRect(0, 0, 128, 128);
                g.drawImage(Assets.images[Assets.logoIdx], logoX, logoY, 0);
            } break;
            case 2:
                if (Assets.showMenu) {
                    g.drawImage(Assets.images[Assets.menuBgIdx], 0, 0, 0);
                    g.setFont(fontBig);
                    g.setColor(0xFFFFFF);
                    // The prompt sits fontHeight + 5 pixels above the bottom edge and is centred
                    // by half its measured width.
                    g.drawString(text.get("PRESS_FIVE"), (128 >> 1) - (fontBig.stringWidth(text.get("PRESS_FIVE")) >> 1), 128 - (fontHeight + 5), 0);
                    // The entries are rebuilt on every paint so the list follows the current
                    // hasContinue value. With a saved game there are 6 entries, otherwise 5, and
                    // menuHeight grows by lineHeight per entry.
                    if (hasContinue == true) {
                        menuItems = new String[]{text.get("CONTINUE"), text.get("NEW_GAME"), text.get("TUTORIAL"), text.get("TOP_SCORE"), text.get("OPTIONS"), text.get("QUIT")};
                        menuHeight = (15 + (lineHeight * menuItems.length)) + 2 * Assets.lineGap;
                    }
                    else if (hasContinue == false) {
                        menuItems = new String[]{text.get("NEW_GAME"), text.get("TUTORIAL"), text.get("TOP_SCORE"), text.get("OPTIONS"), text.get("QUIT")};
                        menuHeight = (15 + (lineHeight * menuItems.length)) + 2 * Assets.lineGap;
                    }
                }
                break;
            case 3: {
                g.setColor(0);
                g.fillRect(0, 0, 128, 128);
                g.drawImage(Assets.images[Assets.menuBgIdx], 0, 0, 0);
                // frameTimer counts paints in this mode and is never reset here. enabledFlags[0]
                // becomes true from the 11th frame onward and then stays true.
                frameTimer++;
                if (frameTimer > 10) {
                    enabledFlags[0] = true;
                }
                drawMenuPanel(g, 128 - listWidth, panelPos[0], listWidth, menuHeight);
            } break;
            case 4: {
                // Wraps the selection around in the range 0..3, so stepping past either end lands
                // on the opposite end.
                if (mainMenuIndex > 3) {
                    mainMenuIndex = 0;
                } else {
                    if (mainMenuIndex < 0) {
                        mainMenuIndex = 3;
                    }
                }
                if (!debugMode) {
                    renderFrame(g);
                }
                else {
                    renderTransition(g);
                }
            } break;
            case 5:
                // The clip keeps the animState rows at the top and the bottomMargin rows at the
                // bottom out of the world view. This first clip is one pixel shorter than the one
                // set before rendering.
                g.setClip(0, animState + 4, 128, 128 - bottomMargin - animState - 5);
                // The renderer offset is the negated camera position, so moving the camera right
                // shifts the world left. The extra 4 matches the 4-pixel gap below animState in
                // the clip.
                world.renderer.viewX = -LevelLoader.cameraX;
                world.renderer.viewY = -(LevelLoader.cameraY + 4);
                // Copies the loader's camera into this class's static fields for the code that
                // reads them later in the frame.
                cameraX = LevelLoader.cameraX;
                cameraY = LevelLoader.cameraY;
                if (WeaponSystem.hitFlag) {
                    handleHit();
                }
                // The clip is set again with one pixel more height before the world and its
                // effects are drawn.
                g.setClip(0, animState + 4, 128, 128 - bottomMargin - animState - 4);
                world.renderer.render(g);
                ParticleSystem.drawPopups(g);
                PowerUpManager.drawFloating(g);
                PowerUpManager.drawRings(g);
                drawHud(g);
                WeaponSystem.drawShots(g);
                drawFloatingTexts(g);
                // Particles are advanced after the popups are drawn and before the particles
                // themselves, so the particles drawn this frame already show this frame's step.
                ParticleSystem.update();
                // A hit counts toward the accuracy screen only while jumping is set and a shot
                // landed this frame.
                if (jumping && WeaponSystem.hitThisFrame) {
                    hitCount++;
                }
                drawEffects(g);
                ParticleSystem.drawParticles(g);
                WeaponSystem.drawExplosions(g);
                // Shots are moved only after they and their explosions are drawn, so what appears
                // on screen is the position from the previous update.
                WeaponSystem.updateShots();
                // Stage 9 has a special figure at figures[1]. Its facing picks the point the beam
                // aims at: the body centre for facings 0, 2 and 3, shifted half a sprite width for
                // 2 and 3, and near the top for facing 1.
                if (stage == 9) {
                    // If facing is outside 0..3, offsetX and offsetYRel keep their values from an
                    // earlier frame.
                    switch (LevelLoader.figures[1].facing) {
                        case 0:
                            offsetX = 0;
                            offsetYRel = -(LevelLoader.figures[1].spriteHeight / 2);
                            break;
                        case 1:
                            offsetX = 0;
                            offsetYRel = -(Assets.heroSpriteHeight - 3);
                            break;
                        case 2:
                            offsetX = LevelLoader.figures[1].spriteWidth >> 1;
                            offsetYRel = -(LevelLoader.figures[1].spriteHeight / 2);
                            break;
                        case 3:
                            offsetX = -(LevelLoader.figures[1].spriteWidth >> 1);
                            offsetYRel = -(LevelLoader.figures[1].spriteHeight / 2);
                            break;
                    }
                    if (stage == 9) {
                        if (LevelLoader.figures[1].health > 0) {
                            switch (LevelLoader.figures[1].variant) {
                                case 0:
                                    // The beam shows only once actionTick passes 10 while the
                                    // figure is lunging. gameStarted records whether it is active,
                                    // and the else branch clears it.
                                    if (LevelLoader.figures[1].actionTick > 10 && LevelLoader.figures[1].lunging) {
                                        gameStarted = true;
                                        // The same jagged line is drawn twice. If drawJaggedLine
                                        // picks random offsets, the two passes give a doubled,
                                        // flickering bolt.
                                        drawJaggedLine(g, 10, LevelLoader.figures[0].tileX - LevelLoader.cameraX, LevelLoader.figures[0].tileY - LevelLoader.cameraY - 20, LevelLoader.figures[1].tileX - LevelLoader.cameraX + offsetX, LevelLoader.figures[1].tileY - LevelLoader.cameraY + offsetYRel, 0xff6622, 0xffbb22);
                                        drawJaggedLine(g, 10, LevelLoader.figures[0].tileX - LevelLoader.cameraX, LevelLoader.figures[0].tileY - LevelLoader.cameraY - 20, LevelLoader.figures[1].tileX - LevelLoader.cameraX + offsetX, LevelLoader.figures[1].tileY - LevelLoader.cameraY + offsetYRel, 0xff6622, 0xffbb22);
                                        // The value 0 sets the particle direction to -1 and any
                                        // other value to +1, so one of every eight draws goes the
                                        // other way if nextInt(8) returns 0..7.
                                        int random9 = RandomUtil.nextInt(8);
                                        ParticleSystem.emit(LevelLoader.figures[0].tileX, LevelLoader.figures[0].tileY - 20, LevelLoader.figures[0].tileY - 20 + 15, random9, -(10 + RandomUtil.nextIndex(8)), random9 <= 0 ? -1 : 1, 5, 1 + RandomUtil.nextIndex(2), 0xff8833, 0);
                                        // The hero loses 2 health on every odd actionTick while
                                        // the beam is active, which averages 1 per frame.
                                        if (LevelLoader.figures[1].actionTick % 2 == 1) {
                                            // Health is taken here in the draw path, so the damage
                                            // rate follows the repaint rate.
                                            LevelLoader.hero.health -= 2;
                                        }
                                    }
                                    else {
                                        gameStarted = false;
                                    }
                                    break;
                            }
                        }
                    }
                }
                // The menu is drawn after the world and effects, so it covers them.
                drawMenu(g);
                if (stage == 9) {
                    if (LevelLoader.figures[1].health > 0) {
                        drawPlayerHealthBar(g);
                    }
                    else if (LevelLoader.figures[1].health <= 0) {
                        int random10 = RandomUtil.nextInt(15);
                        ParticleSystem.emit(LevelLoader.figures[1].tileX - (LevelLoader.figures[1].spriteWidth >> 1), LevelLoader.figures[1].tileY - (LevelLoader.figures[1].spriteHeight >> 1), LevelLoader.figures[1].tileY, random10, -(30 + RandomUtil.nextIndex(12)), random10 <= 0 ? -4 : 4, 20, 0, 0xffffff, 1);
                        LevelLoader.figures[1].special = false;
                        LevelLoader.figures[1].alive = false;
                    }
                }
                drawTitle(g, 5, 30);
                g.setClip(0, animState + 4, 128, 128 - bottomMargin - animState - 5);
                drawMessages(g);
                drawHudPanel(g);
                PowerUpManager.drawIcons(g);
                int menuListX = 64;
                int menuListY = animState + 20;
                // titleDirty is a one-shot request. It is cleared even when enemyCount is not one
                // of the listed milestones. A milestone banner starts only if no banner is
                // showing, which is when titleTimer is -1.
                if (titleDirty) {
                    // The banners appear only at exactly 5, 10, 15, 20, 25 and 30. Values in
                    // between produce no banner.
                    switch(enemyCount) {
                        case 5:
                            if (titleTimer == -1) {
                                titleText = text.get("SCORE") + " " + text.get("MULTIPLIER") + " " + 5 + "x";
                                titleColor= 0x3388CC;
                                titleColor2= 0xFF9922;
                                titleShown = true;
                            }
                            break;
                        case 10:
                            if (titleTimer == -1) {
                                titleText = text.get("SCORE") + " " + text.get("MULTIPLIER") + " " + 10 + "x";
                                titleColor= 0xCC2222;
                                titleColor2= 0xFFCC44;
                                titleShown = true;
                            }
                            break;
                        case 15:
                            if (titleTimer == -1) {
                                titleText = text.get("SCORE") + " " + text.get("MULTIPLIER") + " " + 15 + "x";
                                titleColor= 0x33CC44;
                                titleColor2= 0x004488;
                                titleShown = true;
                            }
                            break;
                        case 20:
                            if (titleTimer == -1) {
                                titleText = text.get("SCORE") + " " + text.get("MULTIPLIER") + " " + 20 + "x";
                                titleColor= 0xFF5533;
                                titleColor2= 0x66AA33;
                                titleShown = true;
                            }
                            break;
                        case 25:
                            if (titleTimer == -1) {
                                titleText = text.get("SCORE") + " " + text.get("MULTIPLIER") + " " + 25 + "x";
                                titleColor= 0x6644DD;
                                titleColor2= 0x9966EE;
                                titleShown = true;
                            }
                            break;
                        case 30:
                            if (titleTimer == -1) {
                                titleText = text.get("SCORE") + " " + text.get("MULTIPLIER") + " " + 30 + "x";
                                titleColor= 0xffffff;
                                titleColor2= 0x000000;
                                titleShown = true;
                            }
                            break;
                    }
                    titleDirty = false;
                }
                // titleTimer uses -1 as the idle value. Setting it to 0 starts a banner, and it
                // returns to -1 once it reaches titleDuration.
                if (titleShown && titleTimer == -1) {
                    titleTimer = 0;
                    titleShown = false;
                }
                if (titleTimer != -1) {
                    titleTimer++;
                    // Steady colour first, then blink between the two colours.
                    if (titleTimer < 20) {
                        g.setColor(titleColor);
                    }
                    else if (titleTimer > 20) {
                        if (titleTimer % 2 == 0) {
                            g.setColor(titleColor);
                        }
                        if (titleTimer % 2 == 1) {
                            g.setColor(titleColor2);
                        }
                    }
                    g.setFont(fontBig);
                    g.drawString(titleText, menuListX - (fontBig.stringWidth(titleText) >> 1), menuListY - (fontBig.getHeight() >> 1), 0);
                    if (titleTimer >= titleDuration) {
                        titleTimer = -1;
                    }
                }
                // The achievement banner uses the same timing scheme as the title banner, shifted
                // down by messageOffset so the two don't overlap.
                menuListX = 64;
                menuListY = animState + 20 + messageOffset;
                // The checks run in order and all of them can fire in one frame. For example, 12
                // or more pickups together with 6 or more ghost kills adds both +500 and +900, and
                // only the last message set is shown. The bonus is added to score immediately, not
                // when the banner is shown.
                if (achievementPending) {
                    // The check requires achievementTimer to be -1, so bonuses awarded while a
                    // banner is on screen are lost. achievementPending is cleared regardless.
                    if (pickupCount >= 7 && pickupCount < 12 && achievementTimer == -1) {
                        achievementText = "MULTI ZOMBIE" + text.get("KILL") + "(+200)";
                        score += 200;
                        achievementColor= 0xffffff;
                        achievementColor2= 0x000000;
                        achievementShown = true;
                    }
                    if (pickupCount >= 12 && achievementTimer == -1) {
                        achievementText = "MEGA ZOMBIE" + text.get("KILL") + "(+500)";
                        score += 500;
                        achievementColor= 0xffffff;
                        achievementColor2= 0xff0000;
                        achievementShown = true;
                    }
                    if (ghostKills >= 3 && pickupCount < 6 && achievementTimer == -1) {
                        achievementText = "MULTI GHOST" + text.get("KILL") + "(+400)";
                        score += 400;
                        achievementColor= 0xffffff;
                        achievementColor2= 0x000000;
                        achievementShown = true;
                    }
                    if (ghostKills >= 6 && achievementTimer == -1) {
                        achievementText = "MEGA GHOST" + text.get("KILL") + "(+900)";
                        score += 900;
                        achievementColor= 0xffffff;
                        achievementColor2= 0xff0000;
                        achievementShown = true;
                    }
                    achievementPending = false;
                }
                if (achievementShown && achievementTimer == -1) {
                    achievementTimer = 0;
                    achievementShown = false;
                }
                if (achievementTimer != -1) {
                    achievementTimer++;
                    if (achievementTimer < 20) {
                        g.setColor(achievementColor);
                    }
                    else if (achievementTimer > 20) {
                        if (achievementTimer % 2 == 0) {
                            g.setColor(achievementColor);
                        }
                        if (achievementTimer % 2 == 1) {
                            g.setColor(achievementColor2);
                        }
                    }
                    g.setFont(fontBig);
                    g.drawString(achievementText, menuListX - (fontBig.stringWidth(achievementText) >> 1), menuListY - (fontBig.getHeight() >> 1), 0);
                    if (achievementTimer >= achievementDuration) {
                        achievementTimer = -1;
                    }
                }
                if (stage == 9 && LevelLoader.hero.health > 0 && LevelLoader.figures[1].health <= 0) {
                    // cursorPos adds up elapsed milliseconds after the stage-9 figure is defeated
                    // with the hero still alive. The awards panel appears once more than 2000 have
                    // accumulated, and cursorPos is never reset here.
                    cursorPos += frameTime;
                    if (cursorPos > 2000) {
                        drawTextPanel(g, font, "", "", 0, animState + 4, 128, lineHeight + 2 + 8 * rowHeight, 0xffffff, true);
                        drawAwards(g, 0, animState + 6 + lineHeight);
                        g.setColor(0x330000);
                        g.fillRect(0, animState + 6, 128, lineHeight);
                        g.setFont(fontMedium);
                        g.setColor(0xffffff);
                        g.drawString(text.get("ACHIEVEMENTS"), (128 >> 1) - (fontMedium.stringWidth(text.get("ACHIEVEMENTS")) >> 1), animState + 6, 0);
                    }
                }
                drawOverlay(g);
                // Clears the flag so drawOverlay runs its normal pass on the next frame.
                overlayPass = false;
                break;
            case 6:
                renderWorld(g);
                break;
            case 7:
                // panelHeight2 is the screen height left between the top band (animState) and the
                // bottom bar (bottomMargin).
                panelHeight2 = 128 - animState - bottomMargin;
                int captionIndent = 5;
                // The return value is not used.
                fontBig.getHeight();
                g.setClip(0, animState, 128, 128 - animState - bottomMargin);
                world.renderer.render(g);
                drawHud(g);
                drawOverlay(g);
                g.setFont(font);
                contentY = animState + 4;
                g.setClip(0, 0, 128, 128);
                drawMenuList(g, panelPos[2] - columnX[2], contentY, 128, panelHeight2, 0);
                int cursorX = 0, cursorY = 0;
                // The upgrade cursor wraps in the range 0..7. Indices 0..3 are the left column and
                // 4..7 the right column, which is offset by one iconWidth. Each row is itemHeight2
                // pixels tall.
                if (upgradeIndex > 7) {
                    upgradeIndex = 0;
                }
                if (upgradeIndex < 0) {
                    upgradeIndex = 7;
                }
                if (upgradeIndex >= 0 && upgradeIndex <= 3) {
                    cursorX = (panelPos[2] - columnX[2]) + captionIndent;
                    cursorY = contentY + Assets.lineGap - 12 + 1 + upgradeIndex * itemHeight2;
                }
                else if (upgradeIndex >= 4 && upgradeIndex <= 7) {
                    cursorX = (panelPos[2] - columnX[2]) + captionIndent + iconWidth;
                    cursorY = contentY + Assets.lineGap - 12 + 1 + (upgradeIndex - 4) * itemHeight2;
                }
                drawBox(g, panelPos[2] - columnX[2] + captionIndent - 1, contentY + Assets.lineGap - 10 + 1, 116, panelHeight2 - 2 * Assets.lineGap + 14 - 1 + 4);
                g.setColor(0xff0000);
                g.drawRect(cursorX, cursorY - 1, iconWidth, itemHeight2);
                g.setColor(0x3D010B);
                g.fillRect(cursorX + 1, cursorY - 1 + 1, iconWidth - 1, itemHeight2 - 1);
                drawIcons(g, contentY - 2);
                // If the details box would run into the bottom bar, it is placed above the cursor
                // instead of below it.
                if (cursorY + itemHeight2 + rowHeight + 6 >= 128 - bottomMargin) {
                    drawUpgradeDetails(g, upgradeIndex, cursorX + 4, cursorY - (rowHeight + 6 + 1), font.stringWidth(text.get("UPGRADES")) + 6, rowHeight + 6);
                }
                else {
                    drawUpgradeDetails(g, upgradeIndex, cursorX + 4, cursorY + itemHeight2, font.stringWidth(text.get("UPGRADES")) + 6, rowHeight + 6);
                }
                drawProgressBar(g);
                drawNavBar(g, 128);
                g.setFont(font);
                g.setColor(0xffffff);
                // The money label is sized for a five-digit amount so its width stays the same as
                // the value changes. Amounts above 99999 would overflow it.
                int caldera = font.stringWidth("99999 $") + 8;
                drawLabel(g, "", 128 - caldera, 0, caldera, animState);
                // Anchor 24 is RIGHT|TOP, so the amount ends at x 124.
                g.drawString(money + " $", 124, (animState - rowHeight >> 1) + coinsY, 24);
                break;
            case 8:
                g.setClip(0, animState + 4, 128, 128 - bottomMargin - 4);
                world.renderer.render(g);
                ParticleSystem.drawPopups(g);
                PowerUpManager.drawFloating(g);
                WeaponSystem.drawShots(g);
                drawHud(g);
                drawFloatingTexts(g);
                ParticleSystem.drawParticles(g);
                WeaponSystem.drawExplosions(g);
                if (stage == 9 && LevelLoader.figures[1].variant == 0) {
                    if (LevelLoader.figures[1].actionTick > 10 && LevelLoader.figures[1].lunging) {
                        gameStarted = true;
                        drawJaggedLine(g, 10, LevelLoader.figures[0].tileX - LevelLoader.cameraX, LevelLoader.figures[0].tileY - LevelLoader.cameraY - 20, LevelLoader.figures[1].tileX - LevelLoader.cameraX + offsetX, LevelLoader.figures[1].tileY - LevelLoader.cameraY + offsetYRel, 0xff6622, 0xffbb22);
                        drawJaggedLine(g, 10, LevelLoader.figures[0].tileX - LevelLoader.cameraX, LevelLoader.figures[0].tileY - LevelLoader.cameraY - 20, LevelLoader.figures[1].tileX - LevelLoader.cameraX + offsetX, LevelLoader.figures[1].tileY - LevelLoader.cameraY + offsetYRel, 0xff6622, 0xffbb22);
                        int random14 = RandomUtil.nextInt(8);
                        ParticleSystem.emit(LevelLoader.figures[0].tileX, LevelLoader.figures[0].tileY - 20, LevelLoader.figures[0].tileY - 20 + 15, random14, -(10 + RandomUtil.nextIndex(8)), random14 <= 0 ? -1 : 1, 5, 1 + RandomUtil.nextIndex(2), 0xff8833, 0);
                    }
                    else {
                        gameStarted = false;
                    }
                }
                drawMenu(g);
                drawPlayerHealthBar(g);
                drawTitle(g, 5, 30);
                drawMessages(g);
                drawHudPanel(g);
                drawProgressBar(g);
                // drawOverlay is called twice: first with overlayPass set, then without it. This
                // lets it draw in two passes, and the flag is left false afterwards.
                overlayPass = true;
                drawOverlay(g);
                overlayPass = false;
                drawOverlay(g);
                g.setClip(0, 0, 128, 128);
                PowerUpManager.drawIcons(g);
                drawNavBar(g, 128);
                // Marks that this mode has been shown at least once.
                enabledFlags[1] = true;
                break;
            case 9: {
                g.setClip(0, animState, 128, 128 - animState - bottomMargin);
                boxHeight = fontHeight + 6;
                contentX = 0;
                contentY = animState + 4;
                panelHeight2 = 128 - animState - bottomMargin;
                drawMenuList(g, 0, contentY, 128, panelHeight2, 0);
                drawOverlay(g);
                g.setClip(0, animState, 128, panelHeight2);
                contentX = 0;
                // contentX and contentY are assigned several times here. Only the last values (2
                // and animState + 14) are used below.
                contentY = animState + 4 + Assets.lineGap - 7;
                contentX = 2;
                contentY = animState + 14;
                paintUpgradesMenu(g, upgradeIndex, (contentX + (Assets.cellW / 2)), contentY);
                drawProgressBar(g);
                drawNavBar(g, 128);
                // The selected upgrade index is also the frame number of the icon sprite, so the
                // sprite needs at least 8 frames.
                byte radioButtonYPos = upgradeIndex;
                g.setFont(fontBig);
                boxHeight = Assets.imgH + 8;
                boxWidth = Assets.iconSize + 8;
                menuX = 62;
                int boxX = panelPos[1] - boxWidth / 2;
                // boxTop equals animState, so every "animState - boxTop" term is 0 and the icon
                // box is drawn at the very top of the screen.
                byte boxTop = animState;
                g.setColor(0x000000);
                g.drawRect(boxX, animState - boxTop, boxWidth, boxHeight - 1);
                g.setColor(0x767676);
                g.drawRect(boxX + 1, animState + 1 - boxTop, boxWidth, boxHeight - 3);
                g.setColor(0x2b2b2b);
                g.fillRect(boxX + 2, animState + 2 - boxTop, boxWidth + 1, boxHeight - 3);
                g.setColor(0x424242);
                g.drawLine(boxX + 1 + boxWidth, animState + 1 - boxTop, boxX + 1 + boxWidth, animState + boxHeight - 1 - boxTop);
                g.setColor(0x343434);
                g.fillRect(boxX + 3, animState + 4 - boxTop, boxWidth - 4, Assets.imgH + 2);
                g.setColor(0x000000);
                g.drawRect(boxX + 3, animState + 3 - boxTop, boxWidth - 4, Assets.imgH + 2);
                Assets.sprites[Assets.iconIdx].setFrame(radioButtonYPos);
                Assets.sprites[Assets.iconIdx].setPosition(boxX + 2 + (boxWidth >> 1) - (Assets.iconSize >> 1), animState + (boxHeight >> 1) - (Assets.imgH >> 1) - boxTop);
                Assets.sprites[Assets.iconIdx].paint(g);
                g.setFont(font);
                g.setColor(0xffffff);
                caldera = font.stringWidth("99999 $") + 8;
                drawLabel(g, "", 128 - caldera, 0, caldera, animState);
                g.drawString(money + " $", 124, (animState - rowHeight >> 1) + coinsY, 24);
                // If the details box would reach the bottom bar, it is flipped above the row. Its
                // height is 3 * rowHeight + 6.
                if (contentY + detailRow * rowHeight + rowHeight + 4 + (3 * rowHeight + 6) >= 128 - bottomMargin) {
                    drawUpgradeDetails(g, upgradeIndex, (contentX + (Assets.cellW / 2)) + 5, (contentY + detailRow * rowHeight) - (3 * rowHeight + 6) - 2, labelWidth + 8, 3 * rowHeight + 6);
                }
                else {
                    drawUpgradeDetails(g, upgradeIndex, (contentX + (Assets.cellW / 2)) + 5, (contentY + detailRow * rowHeight) + rowHeight + 4, labelWidth + 8, 3 * rowHeight + 6);
                }
            } break;
            case 10:
                // The level intro draws once, then immediately switches to mode 16 and triggers an
                // asset reload. Without a matching difficulty (not in 0..4) only the fill is
                // drawn.
                if (Assets.screenReady == true) {
                    levelScreenShown = true;
                    g.fillRect(0, 0, 128, 128);
                    g.setClip(0, 0, 128, 128);
                    if (difficulty == 0) {
                        g.drawImage(Assets.images[Assets.bgLevel0], 3, 5, 0);
                        g.drawImage(Assets.images[Assets.overlayIdx], 0, 0, 0);
                    }
                    else if (difficulty == 1) {
                        g.drawImage(Assets.images[Assets.bgLevel1], 3, 5, 0);
                        g.drawImage(Assets.images[Assets.overlayIdx], 0, 0, 0);
                    }
                    else if (difficulty == 2) {
                        g.drawImage(Assets.images[Assets.bgLevel2], 3, 5, 0);
                        g.drawImage(Assets.images[Assets.overlayIdx], 0, 0, 0);
                    }
                    else if (difficulty == 3) {
                        g.drawImage(Assets.images[Assets.bgLevel3], 3, 5, 0);
                        g.drawImage(Assets.images[Assets.overlayIdx], 0, 0, 0);
                    }
                    else if (difficulty == 4) {
                        g.drawImage(Assets.images[Assets.bgLevel4], 3, 5, 0);
                        g.drawImage(Assets.images[Assets.overlayIdx], 0, 0, 0);
                    }
                    mode = 16;
                    // The reset and reload are started from inside paint. Mode 16 then shows their
                    // progress using Assets.hitsDone and Assets.totalHits.
                    Assets.resetAssets();
                    Assets.reloadAssets();
                }
                break;
            case 12: {
                // The options cursor wraps in the range 0..4.
                if (menuItem > 4) {
                    menuItem = 0;
                }
                if (menuItem < 0) {
                    menuItem = 4;
                }
                debugLog("btOptionsSelected: " + menuItem);
                // Opened from the title screen, the options panel sits at the bottom edge over the
                // menu background. Opened from play, it sits above the bottom bar (menuOffset =
                // bottomMargin) over the frozen game view.
                if (!fromMenu) {
                    menuOffset = 0;
                }
                else if (fromMenu) {
                    menuOffset = bottomMargin;
                }
                // The panel height: one rowHeight per option, two line gaps and 4 pixels of
                // padding.
                kickback = (rowHeight * optionItems.length) + (2 * Assets.lineGap) + 4;
                if (!fromMenu) {
                    g.drawImage(Assets.images[Assets.menuBgIdx], 0, 0, 0);
                }
                else if (fromMenu) {
                    g.setClip(0, animState + 4, 128, 128 - bottomMargin - 4);
                    world.renderer.render(g);
                    ParticleSystem.drawPopups(g);
                    PowerUpManager.drawFloating(g);
                    WeaponSystem.drawShots(g);
                    drawHud(g);
                    drawFloatingTexts(g);
                    ParticleSystem.drawParticles(g);
                    WeaponSystem.drawExplosions(g);
                    drawPlayerHealthBar(g);
                    drawTitle(g, 5, 30);
                    drawMessages(g);
                    drawHudPanel(g);
                    drawProgressBar(g);
                    overlayPass = true;
                    drawOverlay(g);
                    overlayPass = false;
                    drawOverlay(g);
                    g.setClip(0, 0, 128, 128);
                    PowerUpManager.drawIcons(g);
                    enabledFlags[0] = true;
                }
                if (fromMenu) {
                    panelPos[0] = (128 - bottomMargin) - kickback;
                }
                drawMenuList(g, 128 - listWidth, (128 - kickback) - menuOffset, listWidth, kickback, 0);
                g.setColor(0xff0000);
                g.drawRect((128 - listWidth) + 10, ((128 - kickback) + 10) - menuOffset, (listWidth - 10) - 21, (kickback - 10) - Assets.lineGap);
                int cursorWidth = listWidth - 6;
                int cursorHeight = rowHeight;
                int cursorXOffset = rowHeight + rowSpacing;
                int cursorXOffset_y = 2;
                int cursorXOffset_x = 4;
                optionsBoxHeight = kickback - 10 - Assets.lineGap;
                g.setFont(font);
                // Each option row is rowHeight + rowSpacing pixels below the one before it, and
                // the cursor is moved down by that step times menuItem.
                drawCursorRow(g, ((128 - listWidth) + 10 + cursorXOffset_x), ((128 - optionsBoxHeight) - Assets.lineGap + cursorXOffset_y + (menuItem * cursorXOffset) - menuOffset), (cursorWidth - 10 - Assets.cellW), cursorHeight);
                drawOptions(g);
                menuX = (((128 - menuWidth - 4) >> 1) - 0);
                boxHeight = bottomMargin;
                int boxY = (128 - bottomMargin);
                g.setFont(font);
                int saveWidth = (font.stringWidth(text.get("SAVE")) + 8);
                g.setColor(0x767676);
                g.drawRect(128 - (saveWidth + 2), boxY + 1, saveWidth, boxHeight - 3);
                g.setColor(0x2b2b2b);
                g.fillRect(128 - (saveWidth + 1), boxY + 2, saveWidth + 1, boxHeight - 3);
                g.setColor(0x424242);
                g.drawLine(126, boxY + 1, 126, boxY + boxHeight - 2);
                g.setColor(0x343434);
                // This fill uses saveY, while the outline next to it uses boxY + 3, so the two
                // line up only when saveY + 1 equals boxY.
                g.fillRect((128 - saveWidth + 1), saveY + 1 + 3, (saveWidth - 4), buttonHeight);
                g.setColor(0x000000);
                g.drawRect((128 - saveWidth), boxY + 3, (saveWidth - 3), buttonHeight);
                g.setColor(0xffffff);
                // When half the label width is odd, the text moves one pixel to the right so the
                // rounding of the two shifts doesn't leave it off centre.
                g.drawString(text.get("SAVE"), (128 - saveWidth) + (saveWidth >> 1) - (font.stringWidth(text.get("SAVE")) >> 1) + ((font.stringWidth(text.get("SAVE")) >> 1) % 2 != 0 ? 1 : 0), buttonY, 0);
            } break;
            case 14:
                if (Assets.screenReady == true) {
                    g.setColor(0x000000);
                    g.fillRect(0, 0, 128, 128);
                    g.drawImage(Assets.images[Assets.bgLevel4], 6, (128 >> 1) - (Assets.overlayH >> 1) + 9, 0);
                    g.drawImage(Assets.images[Assets.overlayIdx], 0, (128 >> 1) - (Assets.overlayH >> 1), 0);
                    drawTextBlock(g, 3, (128 >> 1) + (Assets.imgOffset >> 1) - 60, 128 - (4 + 2));
                }
                break;
            case 15:
                // The result screen waits 120 frames (60 * 2). Until then only the starfield is
                // drawn. The win branch breaks early and skips the starfield.
                if (exitTimer >= 60 * 2) {
                    confirmExit = true;
                    if (!Assets.showResult) {
                        Assets.resetAssets();
                        Assets.reloadAssets();
                    }
                    else {
                        g.drawImage(Assets.images[Assets.winBg], 0, 0, 0);
                        drawTextPanel(g, font, text.get("ACHIEVED_SCORE") + ": " + (score + money), text.get("TRY_AGAIN"), 0, 128 - (3 * (rowHeight + 4)), 128, 3 * (rowHeight + 4), 0xffffff, true);
                        break;
                    }
                }
                else {
                    confirmExit = false;
                }
                drawStarfield(g, animState + 4, 128, 128 - animState - bottomMargin - 4);
                break;
            case 16:
                g.setColor(0x000000);
                g.fillRect(0, 0 + Assets.imgOffset, 128, 128 - Assets.imgOffset);
                if (!Assets.showPrompt) {
                    g.setClip(0, 0, 128, 128);
                    g.setFont(fontBig);
                    // The bar is drawn only while loading progress is valid. hitsDone is scaled
                    // against totalHits - 1, so the bar is full on the last step. With totalHits
                    // equal to 1, the range passed to barWidth is 0.
                    if (Assets.totalHits > 0 && Assets.hitsDone <= Assets.totalHits) {
                        int width = barWidth(Assets.hitsDone, (Assets.totalHits - 1), 119);
                        int x = 4 - 1, y = 110 + 5, w = 122 - 2, h = 8;
                        g.setFont(fontSmall);
                        g.setColor(0x000000);
                        g.fillRect(x, y, w, h);
                        g.setColor(0xffffff);
                        g.drawRect(x, y, w, h - 1);
                        g.setColor(0x8d0000);
                        g.fillRect(x + 1, y + 2, width, h - 4);
                        g.setColor(0x560000);
                        g.fillRect(x + 1, y + 5, width, 1);
                        g.setColor(0x000000);
                        g.fillRect(((128 >> 1) - (fontBig.stringWidth(text.get("LOADING")) >> 1)), 114 - (fontHeight + 2), fontBig.stringWidth(text.get("LOADING")), fontHeight);
                        g.setColor(0xffffff);
                        g.drawString(text.get("LOADING"), (128 >> 1) - (fontBig.stringWidth(text.get("LOADING")) >> 1), 114 - (fontHeight + 2), 0);
                    }
                    g.setClip(0, 0, 128, 128);
                }
                else {
                    g.setClip(0, 0, 128, 128);
                    g.setFont(fontBig);
                    g.setColor(0xffffff);
                    g.drawString(text.get("PRESS_FIVE"), (128 >> 1) - (fontBig.stringWidth(text.get("PRESS_FIVE")) >> 1), 128 - (fontHeight + 2), 0);
                    // If the text block would run past the bottom of the screen, it is anchored to
                    // the bottom instead.
                    if (Assets.promptY + 5 + 10 + promptHeight + 2 + fontHeight > 128) {
                        drawTextBlock(g, 3, 128 - promptHeight - fontHeight - 2, 128 - (4 + 2));
                    }
                    else {
                        drawTextBlock(g, 3, Assets.promptY + 5 + 10, 128 - (4 + 2));
                    }
                }
                break;
            case 17:
                drawDialog(g);
                break;
            case 18: {
                if (Assets.screenReady) {
                    g.setClip(0, 0, 128, 128);
                    g.setColor(0x000000);
                    g.fillRect(0, 0, 128, 128);
                    // The 250 star positions are random on every frame, so the background
                    // flickers.
                    for (int i = 0; i < 250; i++) {
                        int xHistogram = RandomUtil.nextIndex(128), yHistogram = RandomUtil.nextIndex(128);
                        int starColor = 0x555555;
                        g.setColor(starColor);
                        g.drawLine(xHistogram, yHistogram, xHistogram, yHistogram);
                    }
                    int visibleLines = 3;
                    int panelHeight = (visibleLines * rowHeight) + (2 * Assets.lineGap) + visibleLines;
                    if (difficulty == 0) {
                        g.drawImage(Assets.images[Assets.bgLevel0], 64 - (Assets.imgW >> 1), 0, 0);
                    }
                    else if (difficulty == 1) {
                        g.drawImage(Assets.images[Assets.bgLevel1], 64 - (Assets.imgW >> 1), 0, 0);
                    }
                    else if (difficulty == 2) {
                        g.drawImage(Assets.images[Assets.bgLevel2], 64 - (Assets.imgW >> 1), 0, 0);
                    }
                    else if (difficulty == 3) {
                        g.drawImage(Assets.images[Assets.bgLevel3], 64 - (Assets.imgW >> 1), 0, 0);
                    }
                    g.setFont(font);
                    g.setColor(0xffffff);
                    drawTextPanel(g, font, "", "", 0, (64 - ((panelHeight + Assets.imgOffY) >> 1)) + (Assets.imgOffY), 128, (3 * rowHeight) + 10 + 10, 0xffffff, false);
                    int spacingMax = 5;
                    g.setColor(0xffffff);
                    g.drawString("" + text.get("FIRED_SHOTS_SMALL") + ": ", spacingMax + 3, (64 - ((panelHeight + Assets.imgOffY) >> 1) + (Assets.imgOffY) + 5 + 0), 0);
                    g.drawString("" + text.get("HITS_SMALL") + ": ", spacingMax + 3, (64 - ((panelHeight + Assets.imgOffY) >> 1) + (Assets.imgOffY) + rowHeight + 5 + 5), 0);
                    g.drawString("" + text.get("ACCURACY") + ": ", spacingMax + 3, (64 - ((panelHeight + Assets.imgOffY) >> 1) + (Assets.imgOffY) + (2 * (rowHeight + 5)) + 5), 0);
                    // Anchor 24 right-aligns the counts against x 120.
                    g.drawString("" + roundCount, (128 - 8), (64 - ((panelHeight + Assets.imgOffY) >> 1) + (Assets.imgOffY) + 5), 24);
                    g.drawString("" + hitCount, (128 - 8), (64 - ((panelHeight + Assets.imgOffY) >> 1) + (Assets.imgOffY) + rowHeight + 5 + 5), 24);
                    g.setColor(0xff0000);
                    g.setClip(0, 0, 128, 128);
                    if (difficulty < 3) {
                        g.drawString(text.get("NEXT_ROUND"), (128 - spacingMax), 128 - (rowHeight + 3) - 4, 24);
                    }
                    else if (difficulty == 3) {
                        g.drawString(text.get("CONTINUE"), (128 - spacingMax), 128 - (rowHeight + 3) - 4, 24);
                    }
                    // Accuracy uses integer percent. roundCount must be non-zero here or the
                    // division throws ArithmeticException. At 80% or more, the "+800" text is
                    // shown.
                    if (((hitCount * 100) / roundCount) < 80) {
                        g.drawString("" + (hitCount * 100)/roundCount + "%", (128 - 8), (64 - ((panelHeight + Assets.imgOffY) >> 1) + (Assets.imgOffY) + (2 * (rowHeight + 5)) + 5), 24);
                    }
                    else if (((hitCount * 100) / roundCount) >= 80) {
                        g.setColor(0xff0000);
                        g.drawString("" + (hitCount * 100)/roundCount + "%!(+800)", (128 - 8), (64 - ((panelHeight + Assets.imgOffY) >> 1) + (Assets.imgOffY) + (2 * (rowHeight + 5)) + 5), 24);
                    }
                    // Corner brackets of the camera frame.
                    g.setColor(0xffffff);
                    g.fillRect(4, 4, 40, 1);
                    g.fillRect(4 , 4, 1, 40);
                    g.fillRect(84, 4, 40, 1);
                    g.fillRect(124, 4, 1, 40);
                    g.fillRect(4 , 84, 1, 40);
                    g.fillRect(4 , 124, 40, 1);
                    g.fillRect(124, 84, 1, 40);
                    g.fillRect(85 , 124, 40, 1);
                    g.setFont(fontMedium);
                    g.drawString("[", 10, 10, 0);
                    g.drawString("Rec]", 10 + fontMedium.stringWidth("[") + 2 + (lineHeight >> 1), 10, 0);
                    g.setColor(0xcc0000);
                    g.setClip(0, 0, 128, 128);
                    blinkTimer++;
                    // blinkTimer runs from 0 to 20 and resets. The record dot is visible while the
                    // value is 0..9.
                    if (blinkTimer > 20) {
                        blinkTimer = 0;
                    }
                    if (blinkTimer % 20 < 10) {
                        g.fillArc(10 + fontMedium.stringWidth("["), 10 + (lineHeight >> 1) - (lineHeight - 10 >> 1), (lineHeight >> 1), (lineHeight >> 1), 0, 360);
                    }
                }
                break;
            }
            case 19: {
                // skipState 0 shows the intro picture and text. States 1..6 share the same
                // background with an empty panel. Other values draw only the SKIP label.
                switch (skipState) {
                    case 0:
                        g.setColor(0x000000);
                        g.fillRect(0, 0, 128, 128);
                        g.drawImage(Assets.images[Assets.bgLevel4], 3, 5, 0);
                        g.drawImage(Assets.images[Assets.overlayIdx], 0, 0, 0);
                        if (Assets.promptY + 5 + 10 + promptHeight + rowHeight > 128) {
                            drawTextBlock(g, 3, 128 - rowHeight - promptHeight - 2, 128 - (4 + 2));
                        }
                        else {
                            drawTextBlock(g, 3, Assets.promptY + 5 + 10, 128 - (4 + 2));
                        }
                        break;
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        g.setColor(0x000000);
                        g.fillRect(0, 0, 128, 128);
                        g.drawImage(Assets.images[Assets.skipBg], 0, 0, 0);
                        int textPanelHeight = 4 * rowHeight;
                        int textPanelX = 0;
                        int textPanelY = 128 - textPanelHeight;
                        drawTextPanel(g, font, "", "", textPanelX, textPanelY, 128, textPanelHeight, 0xffffff, true);
                        break;
                }
                g.setFont(fontBig);
                g.setColor(0xffffff);
                g.drawString(text.get("SKIP"), 128 - 2, 128 - (fontHeight), 24);
            } break;
            case 20: {
                g.setColor(0x000000);
                g.fillRect(0, 0, 128, 128);
                Font medFont = fontMedium;
                g.setColor(0xffffff);
                g.setFont(medFont);
                // The question sits at the screen centre. YES is at the bottom left and NO is
                // right-aligned at the bottom right.
                g.drawString(text.get("ENABLE_SOUNDS"), (128 - 0 >> 1) - (medFont.stringWidth(text.get("ENABLE_SOUNDS")) >> 1), (128 - 0 >> 1) - (lineHeight >> 1), 0);
                g.drawString(text.get("YES"), (0 + 5), 128 - (lineHeight + 5), 0);
                g.drawString(text.get("NO"), (128 - 5), 128 - (lineHeight + 5), 24);
            } break;
            case 22:
                // The shift applies to the whole subtraction, so the bar is vertically centred:
                // (128 - (rowHeight + 4)) / 2.
                drawLoadingBar(g, 0, 128 - (rowHeight + 4) >> 1, 128 - 0, rowHeight + 4);
                break;
        }
        // After every mode, the clip, colour and font are reset so the next frame starts from a
        // known state.
        g.setClip(0, 0, 128, 128);
        g.setColor(0xff0000);
        g.setFont(font);
    }
}
