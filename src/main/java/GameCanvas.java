/*
 * Runs the game on one 128x128 Canvas. A thread started at the end of the constructor ticks about
 * every 20 ms while this canvas is current: each tick advances the current mode's state and
 * requests a repaint, and paint draws that mode's screen. Key presses set direction bits in
 * keyMask and held-key flags that gameplay reads each tick. Key releases move menu cursors and
 * make most mode changes. Mode 22 is a loading step that loads the images nextState names, then
 * enters the screen it leads to. Almost all state is static and shared by the loop thread, paint
 * and the key handlers.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * Main game canvas.
 *
 *  - Owns the main game loop (run on a background Thread).
 *  - Drives a state machine over {@code mode} (title screens, menus, gameplay, loading, etc.).
 *  - Reads key input (MIDP key codes + game actions) into key flags and the movement key mask.
 *
 * Canvas for a fixed 128x128 screen. paint() branches on the static mode and draws one screen per
 * value; much of the per-frame game state (timers, bounce animations, score popups) is advanced
 * inside paint itself, so each repaint is also a tick.
 *
 * Nearly all drawing assumes a fixed 128x128 display, so changing the screen size means revisiting
 * every literal 128 and 64 below.
 */
final class GameCanvas extends Canvas implements Runnable, Tickable {
    private static int keyState;
    /** Player score. */
    public static int score;
    /** Combo multiplier. */
    public static int comboMultiplier;
    private static int menuScroll;
    private static int scrollSpeed;
    private static int fadeLevel;
    private static int fadeStep;
    /** Ticks since the combo was last raised. */
    private static int comboTicks;
    /** Combo timeout threshold (ticks). */
    private static int comboTimeout;
    /** Default combo timeout. */
    private static int comboTimeoutReset;
    /** Money multiplier. */
    private static int moneyMultiplier;
    /**
     * Money earned this game. addScore adds to it, scaled by moneyMultiplier; addOwned and
     * buyUpgrade subtract prices from it; the bottom bar, the shop and the news box show it.
     */
    public static int money;
    /**
     * Set to this canvas near the end of the constructor, after labels and sizes are built but
     * before assets, sound and settings are set up and before the loop thread starts.
     */
    static GameCanvas instance;
    private Localizer localizer;
    private int selection;
    static byte gameState;
    /**
     * Milliseconds that updateTimers accumulates while cooldownActive is set. It is compared with
     * WeaponSystem.fireDelay to end the shot cooldown, then reset to 0.
     */
    private int cooldownElapsed;
    /**
     * Starts false while cooldownActive starts true, so the first shot of a session waits one full
     * WeaponSystem.fireDelay. handleFire clears it again after every shot.
     */
    private boolean shotReady;
    private boolean cooldownActive;
    /**
     * Cursor row shared by the main menu (mode 3) and the pause menu (mode 4). It is a byte, so
     * stepping up from row 0 gives -1, which the wrap checks turn into the last row of whichever
     * menu is showing.
     */
    static byte menuRow;
    /**
     * Shop cursor 0..7: the weapon selected in the shop (mode 7) and the weapon whose stats the
     * upgrade screen (mode 9) shows. buyUpgrade, applyUpgrade and drawUpgradeDetails index
     * levelsBought with it, and replayUpgrades walks it over every weapon.
     */
    private static byte weaponIndex;
    public static int[] hudValues;
    /**
     * Position in owned of the weapon in use. The # and * keys step it over the filled entries of
     * owned and copy the entry they land on into WeaponSystem.weaponType.
     */
    private static byte weaponSlot;
    /**
     * True while the shop or the tutorial dialog is open from the stage end. While it is set, run
     * neither counts idle ticks in the tutorial nor saves a checkpoint in play.
     */
    private static boolean paused;
    /**
     * Owned weapon types. addOwned and loadLevel keep the filled part sorted so the # key cycles
     * in type order. addOwned skips entries equal to -1979 as empty.
     */
    public static int[] owned;
    /**
     * Jitter frames done in the current shake. shakeScreen saves positions when this is 0 and
     * restores them once it reaches 5, so a shake is five jitter frames plus one restoring frame.
     */
    private static byte shakeCount;
    /**
     * Camera position captured on the first shakeScreen call and written back on the restoring
     * call.
     */
    private static int shakeCamX;
    private static int shakeCamY;
    /**
     * Level renderer offsets, captured together with the camera in shakeScreen and restored with
     * it.
     */
    private static int savedOffX;
    private static int savedOffY;
    /**
     * Rest position in pixels for each sliding panel slot. stepPhysics0 and the mode 7 and 8 ticks
     * in run pull slotX toward it with a damped spring.
     */
    public static int[] slotTarget;
    private static int[] levelScores;
    private static int[] upgradeLevels;
    /**
     * Spring acceleration per slot, in the same 12-bit fixed point as slotXFixed.
     */
    private static int[] slotAccel;
    /**
     * slotTarget shifted left by 12, so the spring can compare it directly with slotXFixed.
     */
    private static int[] slotTargetFixed;
    /**
     * Negative spring constant per slot, -30 for every slot here. It is multiplied by the
     * fixed-point distance from the target, added to the damping term and shifted right by 6.
     */
    private static int[] slotStiffness;
    /**
     * Negative damping factor per slot (-8 for slots 0 and 1, -9 for slot 2), multiplied by the
     * slot's current velocity.
     */
    private static int[] slotDamping;
    private static int[] frameIndices;
    /**
     * Spring velocity per slot in 12-bit fixed point, carried from tick to tick.
     */
    private static int[] slotVelocity;
    /**
     * Whether each slot's spring runs. While it is false, slotX stays wherever it was last parked.
     */
    public static boolean[] slotActive;
    private int frameTimer;
    /**
     * Scratch result of the search in addOwned; it stays true only if the type is not already in
     * owned.
     */
    private static boolean notFound;
    private static byte weaponState;
    /**
     * Copy of LevelLoader.cameraX made at the start of the world paint. drawSorted uses it to
     * place and cull pool sprites, and shakeScreen adds its jitter to it.
     */
    static int cameraX;
    static int cameraY;
    private static boolean levelScreenShown;
    private static int shakeTimer;
    private static int[] highScores;
    /**
     * Shots taken this level, counted by handleFire. The level result screen (mode 18) divides
     * hitCount by it for the accuracy line and the 800-point bonus.
     */
    static int shotCount;
    private static int targetX;
    private static int targetY;
    /**
     * Stage within the current level, 0 to 9. Stage 9 spawns no walkers, uses a 4000 ms dig-out
     * interval, gives figures[1] a beam attack and a health bar, and the level can be left once
     * that figure's health is 0.
     */
    public static byte stage;
    /**
     * Selected options row, 0..4, in the order of optionItems. Paint and keyReleased wrap it at
     * both ends.
     */
    private static byte optionIndex;
    /**
     * Row width of the last menu drawn by drawMenuPanel. drawBox also sizes its three bottom bar
     * sprites from it, so every box drawn afterwards follows the menu rows.
     */
    private static int itemWidth;
    private static int itemHeight;
    private static int itemGap;
    private static int padding;
    /**
     * Per-slot dig-out state, sized by initZombieDigging. digTimers counts 0..31 ticks of each
     * slot's animation, and digActive marks slots that have started.
     */
    private static int[] digTimers;
    private static int[] digFrames;
    /**
     * Dig-out position of each slot in world pixels. A value of -1979 in digX marks a slot whose
     * figure has already emerged.
     */
    public static int[] digX;
    public static int[] digY;
    private static boolean[] digActive;
    /**
     * One entry per slot, all referring to the same Sprite, so its frame and position are set just
     * before each paint.
     */
    private static Sprite[] digSprites;
    /**
     * Pixel length of the reload bar drawn by drawChargeBar. It is kept between frames, so a
     * weapon with no case there draws the last width.
     */
    private int barWidth;
    /**
     * Selected stat row in the upgrade screen (mode 9), from 0 to statLabels.length - 1.
     * buyUpgrade and applyUpgrade also read it as the stat being changed.
     */
    private static byte statIndex;
    private static int[] upgradePrices;
    private static int[] weaponAmmo;
    private static boolean[] achievementsUnlocked;
    /**
     * Must be true for buyUpgrade to spend anything. The fire key in mode 9 and replayUpgrades set
     * it before calling buyUpgrade.
     */
    private static boolean upgradeDirty;
    public static boolean scorePending;
    /**
     * Set by stepPhysics0 once panel 0 has reached its target. The fire key acts on the main menu
     * only after that, so a choice can't be made while the panel is still sliding.
     */
    private static boolean landedFlag;
    /**
     * Ticks counted while every figure is inactive. Past 20, saveCheckpoint ends a stage in play,
     * and in the tutorial the next dialog step opens; both paths reset it to 0.
     */
    private static byte idleTicks;
    private static boolean shopOpen;
    private static byte levelByte;
    /**
     * Milliseconds since the last dig-out started. updateZombieDigging stops adding to it once it
     * reaches spawnInterval + 300.
     */
    private static int spawnTimer;
    /**
     * Milliseconds between dig-outs, chosen by level and stage in updateZombieDigging.
     */
    private static int spawnInterval;
    private static int spawnDelay;
    private static int waveCount;
    private static int waveTimer;
    private static byte playerState;
    private static byte playerFrame;
    private static boolean playerFacingLeft;
    private int scrollY;
    private static int[] enemyX;
    private static int[] enemyY;
    public static int[] bulletX;
    public static int[] bulletY;
    private static boolean[] bulletActive;
    private static Sprite[] sprites;
    private static int spriteCount;
    private static int frameDelay;
    /**
     * The six system fonts are fetched once here. Their heights are cached in the matching fields
     * below because layout code reads them on every frame.
     */
    private static Font fontLarge;
    private static Font fontLargeBold;
    private static Font fontMedium;
    private static Font fontMediumBold;
    private static Font fontSmallBold;
    private static Font fontSmall;
    /**
     * Width of the main menu and options panels. The constructor first sizes it from the MAIN_MENU
     * text, then from the widest main menu label plus two margins.
     */
    private int listWidth;
    /**
     * Height of the shop and upgrade boxes: the screen height minus the top band and the bottom
     * bar.
     */
    private static int shopPanelHeight;
    /**
     * Width of the pause menu panel: its widest label plus two margins.
     */
    private int pauseMenuWidth;
    private static int menuSelection;
    /**
     * Height of the top HUD band in pixels. The world view and most panels start 4 pixels below
     * it.
     */
    public static byte topBarHeight;
    public static byte bottomMargin;
    /**
     * Milliseconds collected toward the next point of health in regenerateHealth.
     */
    private int regenTimer;
    private boolean showPrice;
    /**
     * Current pixel position of each sliding slot. Slot 0 is the Y position of the main, pause and
     * options panels; slots 1 and 2 are the X positions of the stage-end buttons and the shop box.
     */
    private int[] slotX;
    private boolean initialized;
    public static boolean[] keyFlags;
    public static int bestScore;
    public static int totalKills;
    /**
     * Chooses the stage-end buttons in drawLevelEndPanel: 2 and 3 hide the left button, 4 shows
     * the tutorial-end label, and other values show the next-wave label.
     */
    private static int endMode;
    /**
     * When true, mode 16 rebuilds the game from the "B" record instead of starting a fresh level,
     * and the fire key then always enters mode 5.
     */
    public static boolean loadFromSave;
    /**
     * True during tutorial play (mode 6). It changes level setup in loadLevel and decides whether
     * closing the pause menu returns to mode 5 or 6. drawDialog shows tutorial pages while it is
     * set, so the quit paths clear it before opening their question.
     */
    private static boolean inTutorial;
    private static boolean bonusPending;
    /**
     * Dig-out slot count, recomputed each tick by updateZombieDigging.
     */
    private static int zombieCount;
    /**
     * slotX in 12-bit fixed point. The spring integrates here and slotX is its integer part; for
     * example 184320 >> 12 = 45.
     */
    private int[] slotXFixed;
    /**
     * Y offsets added to slotTarget[0] while the pause menu closes. The panel rises by up to 70
     * pixels and then drops below the screen.
     */
    private int[] slotOffsets;
    /**
     * Makes mode 4 paint the closing slide instead of the open pause menu. It is set by the fire
     * key on CONTINUE, by the right soft key in the pause menu and when leaving the shop.
     */
    public static boolean leavingPause;
    private boolean running;
    private int introFrame;
    private int introTimer;
    private boolean introDone;
    /**
     * Which weapon types are owned, indexed by type. The shop reads it to decide between buying a
     * weapon and opening its upgrades.
     */
    public static boolean[] weaponOwned;
    public static int levelTimer;
    public static int shotsFired;
    public static int roundPhase;
    public static boolean gameOver;
    /**
     * Milliseconds of tutorial play before renderWorld opens the next dialog (mode 17).
     */
    private static int tutorialDelay;
    /**
     * Tutorial play time in milliseconds, counted by run in mode 6. Setting it to -1 stops the
     * count once the dialog has opened.
     */
    private static int tutorialTimer;
    /**
     * Tutorial page: 0 movement, 1 firing, 2 bonuses, 3 weapons, 4 the closing text. drawDialog,
     * the mode 6 tick and keyReleased all branch on it.
     */
    private static int tutorialStep;
    private static int bonusTimer;
    private static int bonusType;
    /**
     * Marks which movement keys were pressed in tutorial step 0, each stored at the index of its
     * digit. Indices 0 and 5 are never written; run moves on once ArrayUtil.count reports 8
     * entries.
     */
    private static int[] tutorialKeys;
    /**
     * True while figures[1] lunges with its beam on stage 9. run lowers the hero's speed while it
     * is set.
     */
    public static boolean beamActive;
    private int frameIndex;
    private static boolean immortal;
    private static boolean immortalEndMsg;
    /**
     * Hits counted for the accuracy line on the level result screen (mode 18).
     */
    static int hitCount;
    private static int missCount;
    /**
     * Story page: 0 is the news intro, 1 to 6 show the wrapped STORY_1 to STORY_6 texts, and
     * moving past 6 leaves the story.
     */
    private static byte storyPage;
    /**
     * Cell size written by drawGrid and read by the mode 7 cursor and drawIcons.
     */
    private int gridCellHeight;
    private int gridCellWidth;
    /**
     * Ticks spent on the game-over screen (mode 15). Paint and keyReleased both wait for 120.
     */
    private static int exitTimer;
    /**
     * Hero position stored by saveCheckpoint when a stage is cleared.
     */
    public static int savedX;
    public static int savedY;
    /**
     * Four-slot ring of delayed bursts. createMultiplyParticles fills the next slot, and
     * updateMultiplyParticles sets off its 30 particles after 8 ticks and marks the slot -1979.
     */
    private static int particleIndex;
    private static int particleCount;
    private static int[] particleX;
    private static int[] particleY;
    private static int[] particleLandingY;
    private static int[] particleTimers;
    private static boolean[] particleExploded;
    private int dotsOffset;
    private int dotsY;
    private int dotsTimer;
    private int dotsCount;
    private int[] randX;
    private int[] randY;
    /**
     * Map size and camera stored at a checkpoint. restoreState puts them back when stage is not 0,
     * and mode 8 refreshes the camera copy every tick.
     */
    static int savedMapWidth;
    static int savedMapHeight;
    static int savedCamX;
    static int savedCamY;
    /**
     * Scratch colour and size for the next fire spark, picked at random for each spark.
     */
    private static int particleColor;
    private static int particleSize;
    /**
     * Twenty-slot ring of floating texts in world pixels. addFloatingText writes a slot, and
     * drawFloatingTexts lifts it and then expires it.
     */
    private static int[] textY;
    private static int[] textX;
    private static boolean[] textActive;
    private static int[] textAge;
    private static String[] texts;
    private static int textIndex;
    /**
     * Half of the 128-pixel view on each axis.
     */
    static int halfViewWidth;
    private static int hudBottom;
    static int halfViewHeight;
    /**
     * Offset from figures[1]'s position to the end of its beam, chosen from its facing on each
     * mode 5 frame of stage 9.
     */
    private static int beamOffsetX;
    private static int beamOffsetY;
    /**
     * Frame counter for the blinking record dot on the level result screen.
     */
    private static int blinkTimer;
    /**
     * Frames the current combo banner has been shown, or -1 when none is up.
     */
    private static int comboBannerTimer;
    /**
     * A banner is waiting and starts as soon as comboBannerTimer is idle.
     */
    private static boolean comboBannerReady;
    private static boolean comboRaised;
    /**
     * Asks the next mode 5 frame to check the kill counts for an achievement banner; paint clears
     * it after the check.
     */
    public static boolean achievementPending;
    /**
     * Options panel height, from the row count, two line gaps and padding. paint sets it on every
     * mode 12 frame.
     */
    private int optionsPanelHeight;
    private int comboBannerColor;
    private int comboBannerColor2;
    private String comboBannerText;
    private static boolean awardsPending; // cleared once the awards have been tallied
    public static boolean ready;
    private int inputCursor;
    private int inputLength;
    private int inputTimer;
    private String inputText;
    /**
     * Frames a combo banner stays on screen: frames 1 to 19 in the first colour, then alternating
     * colours from frame 21 up to 40.
     */
    private int comboBannerDuration;
    /**
     * Milliseconds since figures[1] fell on stage 9 with the hero alive. The awards panel shows
     * once more than 2000 have passed.
     */
    private int victoryTime;
    private int inputMode;
    /**
     * Cached font heights. The large plain font's height is read once but not stored.
     */
    private static int fontLargeBoldHeight;
    private static int fontMediumHeight;
    private static int fontMediumBoldHeight;
    private static int fontSmallBoldHeight;
    private static int fontSmallHeight;
    /**
     * Pixels by which the menu triangles are raised and the money text lowered.
     */
    private int nudgeY;
    /**
     * Height of the inner boxes of the bottom bar: bottomMargin - 6, for example 14 with a
     * 12-pixel small font.
     */
    private static int buttonHeight;
    /**
     * Width of a full health bar. drawPanels sets it to topBarHalfWidth - 25, which is 39 with the
     * default 64.
     */
    private int healthBarLength;
    /**
     * Text Y for labels inside the bottom bar, worked out once in the static block.
     */
    private static int buttonY;
    /**
     * Number of LevelLoader.figures entries that the loops here walk.
     */
    public static int figureCount;
    /**
     * Filled width of the health bar this frame.
     */
    private int hpFill;
    private int barY;
    private int boxX;
    private int boxY;
    /**
     * Space kept for the combo text in the top bar.
     */
    private int comboTextWidth;
    /**
     * Length of the combo slider track, set when drawPanels redraws the whole HUD.
     */
    private int comboSliderWidth;
    private int boxWidth;
    /**
     * Half the top bar, 64 pixels: health on the left half, the combo slider on the right.
     */
    private int topBarHalfWidth;
    private int cursorStep;
    /**
     * X centre of the weapon name in the bottom bar.
     */
    private int weaponNameX;
    /**
     * Width of the centre box of the bottom bar: the GRENADES text plus 8, two weapon icons and 4
     * more.
     */
    private int weaponBoxWidth;
    private int halfBarW;
    private int buttonWidth;
    /**
     * Width of each side box of the bottom bar, recomputed on every status draw.
     */
    private int sidePanelWidth;
    private int titleWidth;
    private int boxHeight;
    private int menuX;
    private int menuXAlt;
    /**
     * When true, the next drawPanels redraws both HUD bars in full. It is set whenever what they
     * show changes and is cleared after the full redraw.
     */
    private static boolean dirty;
    private int optionsLift;
    private int menuTab;
    private int menuScrollY;
    /**
     * Whether the saved game "B" exists. With a save the main menu gets CONTINUE on top, which
     * moves every other entry down one row, so keyReleased checks it for each row.
     */
    private static boolean hasContinue;
    /**
     * Top of the bottom bar: 128 - bottomMargin.
     */
    private static int bottomBarY;
    private static final int bottomDigitsY;
    /**
     * Cleared by buyUpgrade after each purchase.
     */
    private static boolean dataSaved;
    /**
     * Kill counts checked for the achievement banners. run zeroes both at the start of every mode
     * 5 tick.
     */
    public static int zombieKills;
    public static int ghostKills;
    /**
     * Frames the achievement banner has been shown, or -1 when none is up.
     */
    private static int achievementTimer;
    private static boolean achievementReady;
    private int achievementColor;
    private int achievementColor2;
    private int subTextColor;
    private String achievementText;
    private int achievementDuration;
    /**
     * -1 while no award animation runs; drawAwards sets it to 0 once any award was granted.
     */
    private static int awardTimer;
    private static boolean awardGiven;
    /**
     * Per-level award flags that stay true until a shot with another weapon. handleFire clears
     * both for weapons 0 to 5, only mineManiac for weapon 6, and only grenadeer for weapon 7.
     */
    static boolean mineManiac;
    static boolean grenadeer;
    private static boolean mineFlag;
    /**
     * Per-stage round flags, reset to true at each stage end. When a stage ends with one still
     * true, its count below grows by one.
     */
    public static boolean untouchedRound;
    public static boolean unaidedRound;
    static boolean classic;
    public static boolean flawlessRound;
    /**
     * Stages that ended with the matching round flag still set. drawAwards pays 150 for each, or
     * 200 each for flawlessCount.
     */
    static int untouchedCount;
    static int unaidedCount;
    static int classicCount;
    static int flawlessCount;
    /**
     * Seven award rows shown by drawAwards. Each row starts empty and is drawn as "-" until an
     * award fills it; index 5 is never filled.
     */
    private String[] awardLabels;
    private String[] awardValues;
    /**
     * True when the options screen or pause menu was reached from play. Options then draws over
     * the frozen level and returns to mode 4, and turning music on from there does not restart it.
     */
    public static boolean fromPauseMenu;
    private int resumeIndex;
    private int canvasWidth;
    /**
     * money + score, refreshed on every live mode 5 tick and when leaving the final news screen,
     * then passed to the Zone screen.
     */
    private int finalScore;
    /**
     * Zone shown for the top-score menu entry and after the game ends. createDeathZone builds it
     * and show() drops it.
     */
    private Zone deathZone;
    private LevelLoader levelLoader;
    private int contentX;
    private int contentY;
    private WeaponSystem weapons;
    private Sound sound;
    private Storage storage;
    private TextWrapper textWrapper;
    private Vector storyLines1;
    private Vector storyLines2;
    private Vector storyLines3;
    private Vector storyLines4;
    private Vector storyLines5;
    private Vector storyLines6;
    private int scrollOffset;
    private int scrollTarget;
    private Vector scoreEntries;
    private Vector nameEntries;
    private Vector pickups;
    private Vector effects;
    private Vector messages;
    private Vector popups;
    /**
     * Display name for each weapon type 0..7, indexed by WeaponSystem.weaponType in the status
     * bar.
     */
    private String[] weaponNames;
    /**
     * Scratch arrays rebuilt by drawSorted every frame: the bottom Y as the sort key, and an id
     * that is a figure index or a sprite index plus 100.
     */
    private int drawCount;
    private int[] drawKeys;
    private int[] drawIds;
    /**
     * Main menu entries. Paint in mode 2 rebuilds them from hasContinue, and drawMenuPanel and
     * keyReleased wrap menuRow by their length.
     */
    private String[] mainMenuLabels;
    /**
     * Four pause entries; paint in mode 4 clamps menuRow to 0..3 to match.
     */
    private String[] pauseMenuLabels;
    /**
     * Six stat labels for the upgrade screen, one row per stat index.
     */
    private String[] statLabels;
    /**
     * Five rows: the second and third both read MUSIC, and the fourth and fifth both read SOUNDS.
     * drawOptions prints on/off beside the first of each pair and a volume number beside the
     * second.
     */
    private String[] optionItems;
    /**
     * Main menu panel height in mode 3: 15, plus one bold row per entry, plus two line gaps.
     */
    private int menuHeight;
    /**
     * Six bonus labels, one for each power-up sprite frame 0 to 5 shown on tutorial step 2.
     */
    private String[] tutorialLabels;
    /**
     * Panel height fixed in the constructor. Slot 0 parks at 128 + menuPanelHeight, and
     * stepPhysics0 sets its target to 128 - menuPanelHeight.
     */
    private int menuPanelHeight;
    private boolean exitReady;
    /**
     * Question shown in mode 17 outside the tutorial: 1 asks to overwrite the save, 2 asks to quit
     * from the pause menu, 3 asks to quit from the main menu.
     */
    private int dialogType;
    /**
     * Size of the two label boxes along the bottom edge.
     */
    private int labelBoxHeight;
    private int labelBoxWidth;
    private int listSize;
    private int[] listValues;
    private int[] listTargets;
    /**
     * First wrapped story line drawn. Up and down move it in mode 19, and each new page resets it.
     */
    private int storyScroll;
    private Vector storyLines;
    /**
     * Hero position saved on the first shake frame and restored after the last.
     */
    private int savedHeroX;
    private int savedHeroY;
    private int pageStart;
    private int pageEnd;
    /**
     * Height kept for the news box: two bold rows and two small rows plus 6.
     */
    private int promptHeight;
    private String headlineTop;
    private String headlineBottom;
    /**
     * Width of the widest stat label in the small font; the level boxes start this far right of
     * the labels.
     */
    private int statLabelWidth;
    private int upgradeRowWidth;
    /**
     * Pause menu panel height, for example 4 * 14 + 2 * 2 - 5 = 55 with 14-pixel medium rows and
     * padding 2.
     */
    public static int rowsHeight;
    /**
     * Inner height of the options list. Paint in mode 12 sets it before drawOptions spreads the
     * rows over it.
     */
    private int optionsHeight;
    private int optionsSpacing;
    /**
     * Wrapped text for each tutorial page and question, rebuilt on every dialog draw.
     */
    private Vector movementLines;
    private Vector firingLines;
    private Vector bonusLines;
    private Vector weaponLines;
    private Vector dialogLines;
    private Vector savedLines;
    private Vector activeLines;
    /**
     * Current screen: 1 logo, 2 title, 3 main menu, 4 pause, 5 play, 6 tutorial play, 7 shop, 8
     * stage end, 9 upgrades, 10 level intro, 12 options, 14 final news, 15 game over, 16 loading
     * and start prompt, 17 dialog, 18 level result, 19 story, 20 sound question, 21 idle while the
     * Zone screen is up, 22 asset loading. run and paint both switch on it.
     */
    static int mode;
    /**
     * Milliseconds between the end of the previous tick and the current one. It is set in modes 5
     * and 6 before updateTimers, and every timer adds it.
     */
    public static long frameTime;
    /**
     * Level 0 to 3, or 4 for the tutorial. It picks the brute-count table, the intro picture and
     * the faster spawn interval of level 2.
     */
    static int currentLevel;
    /**
     * Title timer that advances 100 per tick in modes 1 and 2, so it counts ticks rather than real
     * milliseconds.
     */
    private static int splashTimer;
    public static long startTime;
    /**
     * Set by handleFire for weapons 0 to 3 and 5. While it is set, the world paint fires the shot
     * and emits sparks on every frame.
     */
    static boolean gunFired;
    static int levelCount;
    private static int tickCount;
    /**
     * End time of the last tick. The loop runs the next tick only once 20 ms have passed since it.
     */
    private static long lastTickMs;
    /**
     * The loop in run keeps going only while this field still refers to the thread that is running
     * it.
     */
    private Thread loopThread;
    /**
     * Where mode 22 goes next: it names the image set to load and the mode entered once that set
     * is loaded.
     */
    private int nextState = 0;
    static int heroStartX;
    static int heroStartY;
    private int repeatTimer;
    /**
     * Set when level 3 is finished. Mode 22 then leads to the final news screen (mode 14) instead
     * of the next level.
     */
    private static boolean gameFinished;
    /**
     * Cleared on the stage 9 ending path so that the same left soft press does not also open the
     * pause menu.
     */
    private static boolean canPause;
    private static int gameAction;
    /**
     * Movement bits: 0x2 up, 0x4 left, 0x20 right, 0x40 down, and 0x200 and 0x400 for the soft
     * keys. Fire adds 256, and its release clears bit 0x100.
     */
    static int keyMask;
    /**
     * True from a press until the matching release. updateKeyFlags reports no key held while it is
     * false.
     */
    private static boolean keyDown;
    /**
     * Code of the last key pressed.
     */
    static int lastKey;
    /**
     * Held flags written by updateKeyFlags. Only the most recent key can be held, and any release
     * clears them all.
     */
    private static boolean fireHeld;
    private static boolean key1Held;
    private static boolean key2Held;
    private static boolean key3Held;
    private static boolean key4Held;
    private static boolean key5Held;
    private static boolean key6Held;
    private static boolean key7Held;
    private static boolean key8Held;
    private static boolean key9Held;
    private static boolean fireAlt;
    private static int lockedKey;
    private static boolean holdUp;
    private static boolean holdDown;
    private static boolean holdLeft;
    private static boolean holdRight;
    private static boolean holdFire;
    private static boolean holdLeftSoft;
    private static boolean holdRightSoft;
    private static boolean holdStar;
    private static boolean holdPound;
    private static boolean holdZero;
    /**
     * Key codes this canvas treats as the left and right soft keys; no game action is looked up
     * for them.
     */
    private static int leftSoftKey;
    private static int rightSoftKey;

    static {
        new StringBuffer();
        score = 0;
        // A combo starts at 1, so the first hit in addScore raises it to 2.
        comboMultiplier = 1;
        comboTicks = 1;
        // Ticks a combo survives without a new hit. addScore shortens it by 5 per hit, and
        // updateCombo restores comboTimeoutReset when the combo ends.
        comboTimeout = 140;
        comboTimeoutReset = 140;
        moneyMultiplier = 1;
        money = 0;
        menuRow = 0;
        weaponIndex = 0;
        weaponSlot = 0;
        paused = false;
        owned = new int[9];
        slotTarget = new int[10];
        slotAccel = new int[10];
        slotTargetFixed = new int[10];
        slotStiffness = new int[10];
        slotDamping = new int[10];
        frameIndices = new int[10];
        slotVelocity = new int[10];
        slotActive = new boolean[10];
        stage = 0;
        shopOpen = false;
        levelByte = 0;
        frameDelay = 1000;
        fontLarge = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        fontLargeBold = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        fontMedium = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        fontMediumBold = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        fontSmallBold = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        fontSmall = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        topBarHeight = 14;
        // The bottom bar is the small font height plus 8 pixels of padding; buttonHeight, buttonY
        // and bottomBarY all derive from it.
        bottomMargin = (byte) (fontSmall.getHeight() + 8);
        leavingPause = false;
        // One owned flag per weapon type, one fewer than owned holds, so an owned type must stay
        // below owned.length - 1.
        weaponOwned = new boolean[owned.length - 1];
        tutorialDelay = 2000;
        bonusTimer = 0;
        bonusType = 0;
        tutorialKeys = new int[10];
        beamActive = false;
        immortal = false;
        immortalEndMsg = false;
        hitCount = 0;
        missCount = 0;
        storyPage = 0;
        particleIndex = 0;
        particleCount = 0;
        particleX = new int[4];
        particleY = new int[4];
        particleLandingY = new int[4];
        particleTimers = new int[4];
        particleExploded = new boolean[4];
        textY = new int[20];
        textX = new int[20];
        textActive = new boolean[20];
        textAge = new int[20];
        texts = new String[20];
        halfViewWidth = 64;
        // 128 - 14 = 114 with the default top band.
        hudBottom = 128 - topBarHeight;
        halfViewHeight = 64;
        beamOffsetX = 0;
        beamOffsetY = 0;
        blinkTimer = 0;
        comboBannerTimer = -1;
        comboBannerReady = false;
        // Starts true so the first mode 5 frame runs the banner check. At multiplier 1 no case
        // matches, and the request is simply cleared.
        comboRaised = true;
        awardsPending = true;
        ready = true;
        fontLarge.getHeight();
        fontLargeBoldHeight = fontLargeBold.getHeight();
        fontMediumHeight = fontMedium.getHeight();
        fontMediumBoldHeight = fontMediumBold.getHeight();
        fontSmallBoldHeight = fontSmallBold.getHeight();
        fontSmallHeight = fontSmall.getHeight();
        // With a 12-pixel small font, bottomMargin is 20 and buttonHeight is 14.
        buttonHeight = bottomMargin - 6;
        // Centres small text in the bottom bar. bottomMargin is fontSmallHeight + 8, so the sum is
        // always even and the +1 term is 0. For a 12-pixel font, (20 + 12) >> 1 = 16 and buttonY =
        // 112.
        buttonY = 128 - (bottomMargin + fontSmallHeight >> 1)
                + ((bottomMargin + fontSmallHeight) % 2 != 0 ? 1 : 0);
        dirty = true;
        hasContinue = false;
        // The same row where drawPanels starts the bottom bar.
        bottomBarY = 128 - bottomMargin;
        // The same round-up centring places the score and money digits inside the bottom strip that
        // starts at bottomBarY.
        bottomDigitsY = bottomBarY + (bottomMargin - Assets.softKeyHeight >> 1)
                + ((bottomMargin - Assets.softKeyHeight) % 2 != 0 ? 1 : 0);
        zombieKills = 0;
        ghostKills = 0;
        achievementTimer = -1;
        achievementReady = false;
        awardTimer = -1;
        awardGiven = false;
        mineManiac = true;
        grenadeer = true;
        mineFlag = false;
        untouchedRound = true;
        unaidedRound = true;
        classic = true;
        flawlessRound = true;
        untouchedCount = 0;
        unaidedCount = 0;
        classicCount = 0;
        flawlessCount = 0;
        fromPauseMenu = false;
        rowsHeight = 4 * fontMediumHeight + 2 * Assets.padding - 5;
        // The game starts on the sound question screen.
        mode = 20;
        gunFired = false;
        levelCount = 0;
        tickCount = 0;
        gameFinished = false;
        canPause = true;
        gameAction = 9999;
        lastKey = 0;
        fireAlt = false;
        lockedKey = 0;
        leftSoftKey = -6;
        rightSoftKey = -7;
    }

    /**
     * Builds labels and layout sizes from the localizer and fonts, loads assets and settings, and
     * starts the loop thread as the very last step, so run never sees half-set fields.
     */
    public GameCanvas() {
        super.getWidth();
        super.getHeight();
        this.localizer = new Localizer();
        cooldownElapsed = 0;
        shotReady = false;
        cooldownActive = true;
        scrollY = 0;
        // First width, from the MAIN_MENU text plus 60; it is replaced near the end of the
        // constructor.
        listWidth = fontMediumBold.stringWidth(localizer.get("MAIN_MENU")) + 60;
        slotX = new int[10];
        slotXFixed = new int[10];
        // renderPauseMenuClosing raises frameIndex before reading it, so entry 0 is skipped and
        // entries 1 to 9 give nine frames of the slide.
        slotOffsets = new int[]{-50, -60, -70, -50, 0, 60, 100, 150, 200, 260};
        introFrame = 0;
        dotsOffset = 0;
        dotsY = 0;
        dotsTimer = 0;
        randX = new int[16];
        randY = new int[16];
        inputLength = 0;
        inputTimer = 0;
        inputText = "";
        comboBannerDuration = 40;
        nudgeY = 3;
        // Bitmap width of "99 x", the widest combo text the top bar leaves room for.
        comboTextWidth = "99 x".length() * Assets.charWidth;
        topBarHalfWidth = 64;
        weaponNameX = topBarHalfWidth;
        weaponBoxWidth = fontSmall.stringWidth(localizer.get("GRENADES")) + 8
                + 2 * Assets.weaponIconWidth + 4;
        fontSmall.stringWidth(localizer.get("GRENADES"));
        // Left edge of the centred weapon box, the same split as the side boxes of the bottom bar.
        menuX = 128 - weaponBoxWidth - 4 >> 1;
        menuXAlt = 128 - weaponBoxWidth - 4 >> 1;
        optionsLift = 0;
        achievementColor = 0;
        subTextColor = 0;
        achievementText = "";
        achievementDuration = 40;
        // Seven empty rows. drawAwards compares each one with the "" literal by reference to
        // decide whether to draw a dash.
        awardLabels = new String[] { "", "", "", "", "", "", "" };
        awardValues = new String[] { "", "", "", "", "", "", "" };
        resumeIndex = 0;
        canvasWidth = 128;
        finalScore = 0;
        deathZone = null;
        new ParticleSystem();
        levelLoader = new LevelLoader();
        weapons = new WeaponSystem();
        sound = null;
        storage = new Storage();
        new PowerUpManager();
        this.textWrapper = new TextWrapper();
        scoreEntries = new Vector();
        nameEntries = new Vector();
        pickups = new Vector();
        effects = new Vector();
        messages = new Vector();
        popups = new Vector();
        new Vector();
        new Vector();
        new StringBuffer();
        new StringBuffer();
        new StringBuffer();
        new StringBuffer();
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

        weaponNames = new String[] {
                localizer.get("GUN"), "H&K P22",
                localizer.get("SHOTGUN"), localizer.get("MINIGUN"),
                "RPG", localizer.get("SNIPER"),
                localizer.get("GRENADES"), localizer.get("MINES")
        };

        mainMenuLabels = new String[] {
                localizer.get("NEW_GAME"), localizer.get("TUTORIAL"),
                localizer.get("TOP_SCORE"), localizer.get("OPTIONS"),
                localizer.get("QUIT")
        };

        pauseMenuLabels = new String[] {
                localizer.get("CONTINUE"), localizer.get("MAIN_MENU"),
                localizer.get("OPTIONS"), localizer.get("QUIT")
        };

        statLabels = new String[] {
                localizer.get("DAMAGE_SMALL") + ": ",
                localizer.get("SPEED_SMALL") + ": ",
                localizer.get("RANGE_SMALL") + ": ",
                localizer.get("CLIP_SMALL") + ": ",
                localizer.get("BOOM_RANGE") + ": ",
                localizer.get("CLUSTER_SMALL") + ": "
        };

        optionItems = new String[] {
                localizer.get("VIBRATION"),
                localizer.get("MUSIC"),
                localizer.get("MUSIC"),
                localizer.get("SOUNDS"),
                localizer.get("SOUNDS")
        };

        tutorialLabels = new String[] {
                "-" + localizer.get("TUTORIAL_ADD_SCORE"),
                "-" + localizer.get("TUTORIAL_ADD_LIFE"),
                "-" + localizer.get("TUTORIAL_ADD_MONEY"),
                "-" + localizer.get("TUTORIAL_IMMORTAL"),
                "-" + localizer.get("TUTORIAL_DMG"),
                "-" + localizer.get("TUTORIAL_SPEED")
        };

        // Example: 14-pixel bold rows, five labels and padding 2 give 5 + 70 + 4 = 79.
        menuPanelHeight = 5 + fontMediumBold.getHeight() * mainMenuLabels.length
                + 2 * Assets.padding;
        exitReady = false;
        // The small font height plus 7 leaves room for the bevel rings that drawLabelBox draws
        // around the text.
        labelBoxHeight = fontSmallHeight + 7;
        labelBoxWidth = 64;
        // The list is sized from figureCount at construction time; later changes to figureCount do
        // not resize listValues or listTargets.
        listSize = figureCount + SpritePool.x.length;
        listValues = new int[listSize];
        listTargets = new int[listSize];
        storyScroll = 0;
        storyLines = new Vector();
        // For 12-pixel fonts: 4 + 24 + 24 + 2 = 54.
        promptHeight = 4 + (fontSmallBoldHeight << 1) + (fontSmallHeight << 1) + 2;
        headlineTop = "CWB-34 L-8";
        headlineBottom = "SD-7 KP-62";
        // Measured once; paintUpgradesMenu starts the level boxes at this offset from the labels.
        statLabelWidth = ArrayUtil.maxWidth(statLabels, fontSmall);
        upgradeRowWidth = 96;
        // optionsHeight is still 0 here, so this first value is negative. drawOptions recomputes
        // it from the height that paint sets before each use.
        optionsSpacing = (optionsHeight - fontSmallHeight * optionItems.length) / (optionItems.length - 1);
        // Full screen mode gives the canvas the whole display, which the fixed 128x128 layout
        // relies on.
        super.setFullScreenMode(true);

        instance = this;

        Assets.load();

        // Read once here so the first title screen knows whether to offer CONTINUE; menu actions
        // read it again later.
        hasContinue = Storage.exists("B");

        ArrayUtil.clear(particleTimers);

        // Sound defaults. storage.loadSettings runs later in the constructor, after them.
        sound = new Sound();
        Sound.musicOn = true;
        Sound.musicVolume = 80;

        sound = new Sound();
        Sound.effectsOn = true;
        Sound.effectsVolume = 80;
        Sound.vibrationOn = true;

        // Sixteen random pairs in 0..399, kept in randX and randY.
        for (int location = 0; location < 16; location++) {
            randX[location] = RandomUtil.nextInt(400);
            randY[location] = RandomUtil.nextInt(400);
        }

        textWrapper.text = null;
        // The wrapper measures text in the small font, the same font drawStoryBox draws with.
        textWrapper.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

        new Vector();

        // Final widths: the widest label plus two margins for each menu.
        listWidth = ArrayUtil.maxWidth(mainMenuLabels, fontMediumBold) + 2 * Assets.margin;
        pauseMenuWidth = ArrayUtil.maxWidth(pauseMenuLabels, fontMediumBold) + 2 * Assets.margin;

        storage.loadSettings();

        // Started last; run loops only while loopThread is the thread running it.
        loopThread = new Thread(this);
        loopThread.start();
        System.gc();
    }

    /**
     * Builds the death zone for game over flow.
     */
    private void createDeathZone() {
        // Rounds 74 pixels down to whole small-font rows, for example 72 for a 12-pixel font,
        // placed at (128 - 72) / 2 = 28 from the top.
        int listHeight = 74 / fontSmallHeight * fontSmallHeight;
        deathZone = new Zone("DeathZone", this, fontSmall, leftSoftKey, rightSoftKey, 1, 14,
                (128 - listHeight) / 2, canvasWidth - Assets.margin - 15, listHeight, 128, 128);

        // Shifts the list right by one row height plus 4 and down by the small font height plus 8,
        // below the title that drawScoreHeader draws.
        deathZone.setX(deathZone.x + fontSmallHeight + 3 + 1);
        deathZone.setY(deathZone.y + 6 + fontSmall.getHeight() + 2);

        deathZone.textColor = 0xFFFFFF;
        deathZone.selectedColor = 0xFFFFFF;
        deathZone.scrollStep = 10;

        // Puts the scroll bar at the right edge of the list area.
        deathZone.scrollBarX = deathZone.areaX + deathZone.areaWidth - deathZone.scrollBarWidth;
        deathZone.scrollBarHeight = canvasWidth - 20;
        deathZone.backgroundColor = 0x3D010B;
    }

    /**
     * Draws the menu background, a framed box around the list area and a centred SCORE title one
     * row above it. It uses the same rounded list height as createDeathZone so the frame matches
     * the list.
     */
    public final void drawScoreHeader(Graphics graphics) {
        graphics.drawImage(Assets.images[Assets.menuBgIdx], 0, 0, 0);
        int listHeight = 74 / fontSmallHeight * fontSmallHeight;
        int listTop = (128 - listHeight) / 2;
        int frameHeight = listHeight + (fontSmallHeight + 3);
        int titleY = listTop - (fontSmallHeight + 3);
        drawBox(graphics, 0, titleY - (fontSmallHeight + 3), canvasWidth,
                frameHeight - 4 + (fontSmallHeight + 3) + 32, 0);
        graphics.setColor(0xFFFFFF);
        graphics.setFont(fontSmallBold);
        graphics.drawString(localizer.get("SCORE"),
                (canvasWidth - 43 >> 1) - (fontSmallBold.stringWidth(localizer.get("SCORE")) >> 1) + 16,
                titleY, 0);
    }

    /**
     * Dark red filled panel with a white border inset by one pixel. The fill starts one pixel
     * further in so the border stays visible, and white is left set.
     */
    public final void drawPanel(Graphics g, int x, int y, int w, int h) {
        g.setColor(0x3D010B);
        g.fillRect(x + 1 + 1, y + 1 + 1, w - 2 - 1, h - 2 - 1);
        g.setColor(0xFFFFFF);
        g.drawRect(x + 1, y + 1, w - 2, h - 2);
        g.setColor(0xFFFFFF);
    }

    /**
     * Label box on the left half of the bottom edge.
     */
    public final void drawTopBox(Graphics graphics, String text) {
        drawLabelBox(graphics, text, 0, 128 - labelBoxHeight, labelBoxWidth, labelBoxHeight);
    }

    /**
     * Label box on the right half of the bottom edge, next to the one drawTopBox draws.
     */
    public final void drawBottomBox(Graphics graphics, String text) {
        drawLabelBox(graphics, text, labelBoxWidth, 128 - labelBoxHeight, labelBoxWidth, labelBoxHeight);
    }

    /**
     * Draws a bevelled grey box (outer grey border, dark fill, a shade line on the right, a black
     * inner ring and a mid-grey centre), then the text centred in the small white font. For height
     * 19 and a 12-pixel font, the text Y is y + 19 - 9 - 6 + 1 = y + 5.
     */
    private static void drawLabelBox(Graphics graphics, String text, int x, int y, int width, int height) {
        graphics.setColor(0x767676);
        graphics.drawRect(x, y, width - 1, height);
        graphics.setColor(0x2B2B2B);
        graphics.fillRect(x + 1, y + 1, width - 1, height);
        graphics.setColor(0x424242);
        graphics.drawLine(x + width - 1, y, x + width - 1, y + height - 1);
        graphics.setColor(0x000000);
        graphics.drawRect(x + 2, y + 2, width - 5, height - 4);
        graphics.setColor(0x343434);
        graphics.fillRect(x + 3, y + 3, width - 6, height - 5);
        graphics.setColor(0xFFFFFF);
        graphics.setFont(fontSmall);
        graphics.drawString(text, x + (width >> 1) - (fontSmall.stringWidth(text) >> 1),
                y + height - (height >> 1) - (fontSmallHeight >> 1) + (height % 2 != 0 ? 1 : 0), 0);
    }

    /**
     * Draws a menu row background and leaves the text colour set.
     *
     * @param graphics g
     * @param x        unused
     * @param y        Y coordinate of the row.
     * @param width    Width of the row.
     * @param height   Height of the row.
     * @param selected Whether the row is selected.
     * @param pressed  Whether the row is drawn highlighted.
     */
    public final void drawButton(Graphics graphics, int x, int y,
                                 int width, int height, boolean selected, boolean pressed) {
        // Pressed rows use the red-outlined highlight in place of the grey bevel. The text colour
        // below is chosen the same way in both cases.
        if (pressed) {
            drawHighlight(graphics, 0, y,
                    width - 1, height - 1);
        } else {
            graphics.setColor(0x424242);
            graphics.fillRect(0, y, width - 1, height);
            graphics.setColor(0x222222);
            graphics.fillRect(1, y + 1,
                    width - 2, height - 1);
            if (selected) {
                graphics.setColor(0x535353);
                graphics.fillRect(0, y, width - 1, height);
                graphics.setColor(0x333333);
                graphics.fillRect(1, y + 1,
                        width - 2, height - 1);
            }
        }
        // Selected rows get red text (0xBB0000) and others white, left set for the caller's
        // drawString.
        if (selected) {
            graphics.setColor(0xBB0000);
            return;
        }
        graphics.setColor(0xFFFFFF);
    }

    /**
     * Returns the localized text for prompt and status entries 0 to 12. Entries 1 and 5 give the
     * same text, and any other index returns null, so callers must pass a listed index.
     */
    public final String label(int index) {
        switch (index) {
            case 0:
                return localizer.get("ENTER_NAME");

            case 1:
                return localizer.get("ENTER_PASSWORD");

            case 2:
                return "Ok";

            case 3:
                return localizer.get("CLEAR");

            case 4:
                return localizer.get("SEND");

            case 5:
                return localizer.get("ENTER_PASSWORD");

            case 6:
                return localizer.get("VERIFYING");

            case 7:
                return localizer.get("CANT_CONNECT");

            case 8:
                return localizer.get("WRONG_PASSWORD");

            case 9:
                return localizer.get("SENDING");

            case 10:
                return localizer.get("BACK");

            case 11:
                return localizer.get("SYNC");

            case 12:
                return localizer.get("SYNCHRONIZING");

            default: {
                return null;
            }
        }
    }

    /**
     * Makes this canvas current again, drops the Zone screen so it can be collected, and goes back
     * to the title screen (mode 2).
     */
    public final void show() {
        Display.getDisplay(MainMidlet.instance).setCurrent(this);

        deathZone = null;
        System.gc();
        mode = 2;
    }

    /**
     * Prints to standard output; paint uses it to trace the options cursor.
     */
    public static void log(String message) {
        System.out.println(message);
    }

    /**
     * Applies one scoring event while scorePending is true: it raises the combo, restarts its
     * timeout count and adds points times the new multiplier.
     */
    static void addScore(int points, int money) {
        // Scoring is ignored while scorePending is false, so points and money can only be added
        // once per setting of the flag.
        if (!scorePending) {
            return;
        }

        // comboRaised asks paint for a combo banner, and dirty redraws the HUD with the new score
        // and combo.
        comboRaised = true;
        dirty = true;

        comboMultiplier++;

        // Restarts the count that updateCombo compares with comboTimeout.
        comboTicks = 1;
        // After four quick hits the window is 140 - 20 = 120 ticks. updateCombo puts
        // comboTimeoutReset back when the combo ends.
        comboTimeout -= 5;
        // The combo value is read as the multiplier after the increment, so with comboMultiplier at
        // 1 a first hit of 10 points scores 20, and a second within the timeout scores 30.
        score += points * comboMultiplier;

        // Money uses its own multiplier, not the combo, so it does not grow with comboMultiplier.
        GameCanvas.money += money * moneyMultiplier;

        // Clearing the flag makes addScore a one-shot: further calls are ignored until scorePending
        // is set true again elsewhere.
        scorePending = false;
    }

    /**
     * Called once per live tick in modes 5 and 6. It does nothing at multiplier 1, so comboTicks
     * only counts while a combo is running.
     */
    private static void updateCombo() {
        if (comboMultiplier <= 1) {
            return;
        }

        // The combo ends on the comboTimeout-th tick without a scored hit; each hit has already
        // taken 5 off the timeout, so from the default of 140 that is the 135th tick.
        if (++comboTicks > comboTimeout) {
            comboTicks = 0;
            comboMultiplier = 1;
            comboTimeout = comboTimeoutReset;

            dirty = true;
        }
    }

    /**
     * Red outline with a dark red fill starting one pixel inside, so the outline stays visible. It
     * marks the selected row in every menu and list.
     */
    private static void drawHighlight(Graphics graphics, int x, int y, int width, int height) {
        graphics.setColor(0xFF0000);
        graphics.drawRect(x, y, width, height);

        graphics.setColor(0x3D010B);
        graphics.fillRect(x + 1, y + 1, width - 1, height - 1);
    }

    /**
     * Buys a weapon type. If the type is not already in owned, it is added, owned is sorted again,
     * the type is marked in weaponOwned, the price is charged and sound 8 plays. A type already
     * owned costs nothing.
     */
    private void addOwned(int type, int price) {
        notFound = true;
        // Walks only the filled part of owned, as counted by ArrayUtil.count.
        for (int j = ArrayUtil.count(owned) - 1; j >= 0; j--) {
            // -1979 marks an empty slot
            if (owned[j] != -1979 && owned[j] == type) {
                notFound = false;
            }
        }

        if (notFound) {
            // Sorting covers only the first ArrayUtil.count entries, so the # key cycles through
            // owned weapons in type order.
            ArrayUtil.add(owned, type);
            sort(owned, 0,
                    ArrayUtil.count(owned) - 1);

            // The type indexes weaponOwned, whose length is one less than owned, so type must lie
            // from 0 to owned.length - 2.
            weaponOwned[type] = true;

            money -= price;

            sound.play(0, 8, 0);
        }
    }

	/**
	 * Spends price only when money covers it, upgradeDirty is set and the level is below its maximum. On
	 * success it raises the level by one, clears dataSaved, plays a sound, applies the new value
	 * and returns true. Any exception is printed and returns false, but changes made before the
	 * throw are kept.
	 */
	private boolean buyUpgrade(int weapon, int stat, int price) {
		try {
			if (((money - price) >= 0) && upgradeDirty && (WeaponSystem.levelsBought[weapon][stat] < WeaponSystem.levelCounts[weapon][stat])) {
				if (WeaponSystem.levelsBought[weapon][stat] < WeaponSystem.levelCounts[weapon][stat]) {
					// levelsBought is raised before the lookups, so the "- 1" below reads the
					// entry for the level just bought: buying level 1 reads index 0.
					WeaponSystem.levelsBought[weapon][stat]++;
					dataSaved = false;
					money -= price;
					sound.play(0, 8, 0);
					// The value lookups index with the static weaponIndex and statIndex, not with
					// the weapon and stat arguments, so callers keep them equal, as keyReleased
					// and replayUpgrades do.
					switch (weapon) {
						case 0:
							switch (stat) {
								case 0:
									WeaponSystem.beamDamage = WeaponSystem.levelValues[weapon][statIndex][WeaponSystem.levelsBought[weaponIndex][statIndex] - 1];
									applyUpgrade(weapon);
									break;
								case 1:
									WeaponSystem.beamDelay = WeaponSystem.levelValues[weapon][statIndex][WeaponSystem.levelsBought[weaponIndex][statIndex] - 1];
									applyUpgrade(weapon);
									break;
								case 2:
									WeaponSystem.beamRange = WeaponSystem.levelValues[weapon][statIndex][WeaponSystem.levelsBought[weaponIndex][statIndex] - 1];
									applyUpgrade(weapon);
									break;
								case 3:
									WeaponSystem.beamLimit = WeaponSystem.levelValues[weapon][statIndex][WeaponSystem.levelsBought[weaponIndex][statIndex] - 1];
									applyUpgrade(weapon);
							}
							break;
						case 1:
							switch (stat) {
								case 0:
									WeaponSystem.heavyBeamDamage = WeaponSystem.levelValues[weapon][statIndex][WeaponSystem.levelsBought[weaponIndex][statIndex] - 1];
									applyUpgrade(weapon);
									break;
								case 1:
									WeaponSystem.heavyBeamDelay = WeaponSystem.levelValues[weapon][statIndex][WeaponSystem.levelsBought[weaponIndex][statIndex] - 1];
									applyUpgrade(weapon);
									break;
								case 2:
									WeaponSystem.heavyBeamRange = WeaponSystem.levelValues[weapon][statIndex][WeaponSystem.levelsBought[weaponIndex][statIndex] - 1];
									applyUpgrade(weapon);
									break;
								case 3:
									WeaponSystem.heavyBeamLimit = WeaponSystem.levelValues[weapon][statIndex][WeaponSystem.levelsBought[weaponIndex][statIndex] - 1];
									applyUpgrade(weapon);
									break;
							}
							break;
						case 2:
							switch (stat) {
								case 0:
									WeaponSystem.spreadDamage = WeaponSystem.levelValues[weapon][statIndex][WeaponSystem.levelsBought[weaponIndex][statIndex] - 1];
									applyUpgrade(weapon);
									break;
								case 1:
									WeaponSystem.spreadDelay = WeaponSystem.levelValues[weapon][statIndex][WeaponSystem.levelsBought[weaponIndex][statIndex] - 1];
									applyUpgrade(weapon);
									break;
								case 2:
									WeaponSystem.spreadRange = WeaponSystem.levelValues[weapon][statIndex][WeaponSystem.levelsBought[weaponIndex][statIndex] - 1];
									applyUpgrade(weapon);
									break;
								case 3:
									WeaponSystem.spreadLimit = WeaponSystem.levelValues[weapon][statIndex][WeaponSystem.levelsBought[weaponIndex][statIndex] - 1];
									applyUpgrade(weapon);
									break;
							}
							break;
						case 3:
							switch (stat) {
								case 0:
									WeaponSystem.tripleDamage = WeaponSystem.levelValues[weapon][statIndex][WeaponSystem.levelsBought[weaponIndex][statIndex] - 1];
									applyUpgrade(weapon);
									break;
								case 1:
									WeaponSystem.tripleDelay = WeaponSystem.levelValues[weapon][statIndex][WeaponSystem.levelsBought[weaponIndex][statIndex] - 1];
									applyUpgrade(weapon);
									break;
								case 2:
									WeaponSystem.tripleRange = WeaponSystem.levelValues[weapon][statIndex][WeaponSystem.levelsBought[weaponIndex][statIndex] - 1];
									applyUpgrade(weapon);
									break;
								case 3:
									WeaponSystem.tripleLimit = WeaponSystem.levelValues[weapon][statIndex][WeaponSystem.levelsBought[weaponIndex][statIndex] - 1];
									applyUpgrade(weapon);
							}
							break;
						// Weapon 4 changes a value only for stats 0, 1 and 4. Buying any other
						// stat raises its level and spends the price but changes no value.
						case 4:
							switch (stat) {
								case 0:
									WeaponSystem.rocketDamage = WeaponSystem.levelValues[weapon][statIndex][WeaponSystem.levelsBought[weaponIndex][statIndex] - 1];
									applyUpgrade(weapon);
									break;
								case 1:
									WeaponSystem.rocketDelay = WeaponSystem.levelValues[weapon][statIndex][WeaponSystem.levelsBought[weaponIndex][statIndex] - 1];
									applyUpgrade(weapon);
									break;
								case 4:
									WeaponSystem.rocketRadius = WeaponSystem.levelValues[weapon][statIndex][WeaponSystem.levelsBought[weaponIndex][statIndex] - 1];
									applyUpgrade(weapon);
							}
							break;
						case 5:
							switch (stat) {
								case 0:
									WeaponSystem.pierceDamage = WeaponSystem.levelValues[weapon][statIndex][WeaponSystem.levelsBought[weaponIndex][statIndex] - 1];
									applyUpgrade(weapon);
									break;
								case 1:
									WeaponSystem.pierceDelay = WeaponSystem.levelValues[weapon][statIndex][WeaponSystem.levelsBought[weaponIndex][statIndex] - 1];
									applyUpgrade(weapon);
									break;
								case 2:
									WeaponSystem.pierceRange = WeaponSystem.levelValues[weapon][statIndex][WeaponSystem.levelsBought[weaponIndex][statIndex] - 1];
									applyUpgrade(weapon);
									break;
								case 3:
									WeaponSystem.pierceLimit = WeaponSystem.levelValues[weapon][statIndex][WeaponSystem.levelsBought[weaponIndex][statIndex] - 1];
									applyUpgrade(weapon);
							}
							break;
						// Weapons 6 and 7 use stats 0, 1, 4 and 5; stat 5 is handled as a flag.
						case 6:
							switch (stat) {
								case 0:
									WeaponSystem.grenadeDamage = WeaponSystem.levelValues[weapon][statIndex][WeaponSystem.levelsBought[weaponIndex][statIndex] - 1];
									applyUpgrade(weapon);
									break;
								case 1:
									WeaponSystem.grenadeDelay = WeaponSystem.levelValues[weapon][statIndex][WeaponSystem.levelsBought[weaponIndex][statIndex] - 1];
									applyUpgrade(weapon);
									break;
								case 4:
									WeaponSystem.grenadeRadius = WeaponSystem.levelValues[weapon][statIndex][WeaponSystem.levelsBought[weaponIndex][statIndex] - 1];
									applyUpgrade(weapon);
									break;
								case 5:
									// Stat 5 is an on/off upgrade. It sets the cluster flag and
									// shows 1 as the current value instead of reading levelValues.
									WeaponSystem.grenadeCluster = true;
									WeaponSystem.currentStats[statIndex][weapon] = 1;
							}
							break;
						case 7:
							switch (stat) {
								case 0:
									WeaponSystem.mineDamage = WeaponSystem.levelValues[weapon][statIndex][WeaponSystem.levelsBought[weaponIndex][statIndex] - 1];
									applyUpgrade(weapon);
									break;
								case 1:
									WeaponSystem.mineDelay = WeaponSystem.levelValues[weapon][statIndex][WeaponSystem.levelsBought[weaponIndex][statIndex] - 1];
									applyUpgrade(weapon);
									break;
								case 4:
									WeaponSystem.mineRadius = WeaponSystem.levelValues[weapon][statIndex][WeaponSystem.levelsBought[weaponIndex][statIndex] - 1];
									applyUpgrade(weapon);
									break;
								case 5:
									WeaponSystem.mineCluster = true;
									WeaponSystem.currentStats[statIndex][weapon] = 1;
							}
					}
					// Rebuild the per-weapon slot limits from the upgraded values
					WeaponSystem.limitStats = new int[]{
						WeaponSystem.beamLimit, WeaponSystem.heavyBeamLimit, WeaponSystem.spreadLimit,
						WeaponSystem.tripleLimit, -1, WeaponSystem.pierceLimit, -1, -1};
					// Returns true only after a purchase went through.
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
	 * The save holds only the upgrade levels, so after loading it each level is bought again
	 * from the base values through buyUpgrade, with its price lent, to put its value back in
	 * force. Money is kept; the shop cursor ends on the first weapon and stat.
	 */
	private void replayUpgrades() {
		int kept = money;
		// buyUpgrade spends nothing unless this is set.
		upgradeDirty = true;
		for (weaponIndex = 0; weaponIndex < WeaponSystem.levelsBought.length; weaponIndex++) {
			for (statIndex = 0; statIndex < WeaponSystem.levelsBought[weaponIndex].length; statIndex++) {
				int level = WeaponSystem.levelsBought[weaponIndex][statIndex];
				// Each stat restarts at level 0 and is bought back up to its saved level one step
				// at a time, so every value along the way is applied in order and the last one
				// stays.
				WeaponSystem.levelsBought[weaponIndex][statIndex] = 0;
				for (int n = 0; n < level; n++) {
					// money is set to exactly the price, so buyUpgrade's money check passes and
					// its subtraction leaves 0. The saved balance is put back after the loops.
					money = WeaponSystem.levelPrices[weaponIndex][statIndex][n];
					buyUpgrade(weaponIndex, statIndex, money);
				}
			}
		}
		money = kept;
		weaponIndex = 0;
		statIndex = 0;
	}

	/**
	 * Copies the value for the current level into currentStats[statIndex][weapon]. The level must
	 * be at least 1, or the index becomes -1 and the lookup throws.
	 */
	private static void applyUpgrade(int weapon) {
		WeaponSystem.currentStats[statIndex][weapon] = WeaponSystem.levelValues[weapon][statIndex][WeaponSystem.levelsBought[weaponIndex][statIndex] - 1];
	}

	/**
	 * Draws figures and sprites in the order of their sorted Y positions.
	 *
	 * @param g
	 */
	private void drawSorted(Graphics g) {
		// one list for figures and sprites
		drawCount = figureCount + SpritePool.x.length;
		// New arrays are allocated every frame, sized to the figures plus the sprite pool.
		drawKeys = new int[drawCount];
		drawIds = new int[drawCount];
		// set Y pos of figures
		for (int i = 0; i < figureCount; i++) {
			// only figures that exist and are alive
			if (LevelLoader.figures[i] != null && LevelLoader.figures[i].alive) {
				drawKeys[i] = LevelLoader.figures[i].worldY;
				drawIds[i] = i;
			}
		}
		// set bottom Y pos of sprites
		for (int i = 0; i < SpritePool.x.length; i++) {
			drawKeys[figureCount + i] = (SpritePool.y[i] + SpritePool.h[i]);
			// +100 keeps sprite ids apart from figure ids
			drawIds[figureCount + i] = i + 100;
		}

		// Sorts ascending by bottom Y, so things lower on the screen are drawn later and cover
		// those above them.
		sortPairs(drawKeys, drawIds, 0, drawCount - 1);
		for (int i = 0; i < drawCount; i++) {
			// figure
			if (drawIds[i] < 100 && drawIds[i] >= 0) {
				// only figures inside the visible area
				if (LevelLoader.figures[drawIds[i]] != null && LevelLoader.figures[drawIds[i]].inPlay && (LevelLoader.figures[drawIds[i]].worldX - 7 - 5 <= LevelLoader.cameraX + 128)
						&& (LevelLoader.figures[drawIds[i]].worldX + 7 >= LevelLoader.cameraX)
						&& (LevelLoader.figures[drawIds[i]].worldY - Assets.figureHeight <= LevelLoader.cameraY + 128)
						&& (LevelLoader.figures[drawIds[i]].worldY + 5 >= LevelLoader.cameraY)) {
					// Figures are culled with a few pixels of margin around the 128-pixel view, so
					// partly visible ones still draw.
					LevelLoader.figures[drawIds[i]].paint(g);
				}
			}

			// sprite
			if (drawIds[i] >= 100) {
				// -1979 marks an unused slot
				if (SpritePool.x[drawIds[i] - 100] != -1979) {
					// offScreen starts true for every used slot and is cleared only when the
					// sprite overlaps the view, so afterwards it tells whether the sprite was
					// drawn this frame.
					SpritePool.offScreen[drawIds[i] - 100] = true;
					int x = SpritePool.x[drawIds[i] - 100] - cameraX;
					int y = SpritePool.y[drawIds[i] - 100] - cameraY;
					if ((x <= 128) && (y <= 128) && ((x + SpritePool.w[drawIds[i] - 100]) >= 0) && ((y + SpritePool.h[drawIds[i] - 100]) >= 0)) {
						g.drawImage(SpritePool.images[drawIds[i] - 100], x, y, Graphics.TOP | Graphics.LEFT);
						SpritePool.offScreen[drawIds[i] - 100] = false;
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
		// PowerUpManager keeps six item slots, and only spawned ones are checked. Each edge test
		// below needs the other coordinate to be non-negative, so an item off the top-left corner
		// gets no edge arrow, only the corner triangle.
		for (int i = 0; i < 6; i++) {
			// only alive power-ups
			if (PowerUpManager.spawned[i]) {
				// Y axe pos
				int y = PowerUpManager.itemY[i] - LevelLoader.cameraY;
				// X axe pos
				int x = PowerUpManager.itemX[i] - LevelLoader.cameraX;

				// Edge arrows sit at x 0 or 127. The top arrow sits at topBarHeight + 4, below the
				// top bar, and the bottom arrow sits just above bottomMargin.
				if ((x >= 128) && (y >= 0)) {
					drawArrow(g, 127, y, 5, "right");
				}
				if ((x <= 0) && (y >= 0)) {
					drawArrow(g, 0, y, 5, "left");
				}
				if ((y >= 128 - bottomMargin) && (x >= 0)) {
					drawArrow(g, x, 128 - bottomMargin - 1, 5, "down");
				}
				if ((y <= 0 + topBarHeight + 4) && (x >= 0)) {
					drawArrow(g, x, topBarHeight + 4, 5, "up");
				}

				// top left corner
				if ((x < 0) && (y < 0)) {
					g.fillTriangle(0, topBarHeight + 4, 0, topBarHeight + 4 + 7, 7, topBarHeight + 4);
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
					g.fillTriangle(128, topBarHeight + 4, 120, topBarHeight + 4, 128, topBarHeight + 7 + 4);
				}
			}
		}
	}

	/**
	 * Draws a filled arrowhead from five one-pixel lines that widen away from the tip at x, y.
	 * direction is compared with ==, which matches because every caller passes the same string
	 * literals.
	 */
	private static void drawArrow(Graphics g, int x, int y, int width, String direction) {
		int lineStep;
		if (direction == "left") {
			// vertical lines
			lineStep = 0;
			while (lineStep < 5) {
				g.drawLine(x + lineStep, y - lineStep, x + lineStep, y + lineStep);
				lineStep++;
			}
		} else if (direction == "right") {
			lineStep = 0;
			while (lineStep < 5) {
				g.drawLine(x - lineStep, y - lineStep, x - lineStep, y + lineStep);
				lineStep++;
			}
		} else if (direction == "up") {
			lineStep = 0;
			while (lineStep < 5) {
				g.drawLine(x - lineStep, y + lineStep, x + lineStep, y + lineStep);
				lineStep++;
			}
		} else if (direction == "down") {
			lineStep = 0;
			while (lineStep < 5) {
				g.drawLine(x - lineStep, y - lineStep, x + lineStep, y - lineStep);
				lineStep++;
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
			// Every entry below figureCount must be non-null, because fig is read without a null
			// check.
			fig = LevelLoader.figures[i];
			// Only living figures with health above 0 get an arrow, and type 1 is always left out.
			if ((fig.alive) && (fig.type != 1) && (fig.health > 0)) {
				// Y axe pos
				int y = fig.worldY - LevelLoader.cameraY;
				// X axe pos
				int x = fig.worldX - LevelLoader.cameraX;

				// Edge and corner rules are the same as in drawPowerUpArrows.
				if ((x >= 128) && (y >= 0)) {
					drawArrow(g, 127, y, 5, "right");
				}
				if ((x <= 0) && (y >= 0)) {
					drawArrow(g, 0, y, 5, "left");
				}
				if ((y >= 128 - bottomMargin) && (x >= 0)) {
					drawArrow(g, x, 128 - bottomMargin - 1, 5, "down");
				}
				if ((y <= 0 + topBarHeight + 4) && (x >= 0)) {
					drawArrow(g, x, topBarHeight + 4, 5, "up");
				}

				// top left corner
				if ((x < 0) && (y < 0)) {
					g.fillTriangle(0, topBarHeight + 4, 0, topBarHeight + 4 + 7, 7, topBarHeight + 4);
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
					g.fillTriangle(128, topBarHeight + 4, 120, topBarHeight + 4, 128, topBarHeight + 7 + 4);
				}
			}
		}
	}

	/** Draws the player's health bar, the slider and the counter */
	private void drawHealthBar(Graphics g) {
		// health is scaled as a percentage of the bar width. For example, health 50 with a width of 100
		// fills 50 px, and integer division rounds down.
		hpFill = LevelLoader.hero.health * healthBarLength / 100;
		g.setColor(0x343434);
		// Track backgrounds: the health bar on the left and the combo slider on the right.
		g.fillRect(16, barY - 2, topBarHalfWidth - 24, 4);
		g.fillRect(8 + topBarHalfWidth, barY - 2, comboSliderWidth, 4);
		g.setColor(0x000000);
		g.drawRect(16, barY - 2, topBarHalfWidth - 24, 4);
		g.drawRect(8 + topBarHalfWidth, barY - 2, comboSliderWidth, 4);
		g.setColor(0x660112);
		// Two-tone fill: a dark red body with a brighter line along its top, both across the
		// filled width.
		g.fillRect(17, barY - 1, hpFill, 3);
		g.setColor(0xA4011D);
		g.drawLine(17, barY - 1, 16 + hpFill, barY - 1);
		// slider track and knob
		int sliderX = 9 + topBarHalfWidth;
		int trackLength = comboSliderWidth - 2;
		g.setColor(0x999999);
		g.drawLine(sliderX, barY, sliderX + trackLength, barY);
		// The knob is placed by mapping comboTicks within comboTimeout onto the track, leaving room
		// for the 3 px knob.
		int knobOffset = scale(trackLength - 1, comboTimeout, comboTicks);
		g.setColor(0x00DD00);
		g.fillRect(sliderX + knobOffset, barY - 1, 3, 3);
		g.setFont(fontSmall);
		// Clips to the combo text area at the right end of the top bar, so only that text is
		// cleared and redrawn.
		g.setClip(124 - fontSmall.stringWidth("45 x"), barY - (fontSmallHeight >> 1), fontSmall.stringWidth("45 x") + 2, fontSmallHeight);
		g.setColor(0x2B2B2B);
		g.fillRect(124 - fontSmall.stringWidth("45 x") + 1, barY - (fontSmallHeight >> 1) + 2, fontSmall.stringWidth("45 x") + 2, fontSmallHeight - 2);
		g.setColor(0x757575);
		// Right-aligned so the text ends at x 123; for multiplier 12, the string "12 x" is 4
		// bitmap characters wide.
		BitmapText.draw(comboMultiplier + " x", Assets.digitFonts[0], 123 - (comboMultiplier + " x").length() * Assets.digitWidth, (topBarHeight >> 1) - (Assets.digitHeight >> 1), g);
	}

	/** Draws the level end panel with its buttons */
	private void drawLevelEndPanel(Graphics g, int frame) {
		g.setFont(fontSmall);
		boxHeight = bottomMargin;
		g.setClip(0, 0, 128, 128);
		titleWidth = fontSmall.stringWidth(localizer.get("SUCCESS")) + 6;
		buttonWidth = 62;
		// The buttons slide in with slot 1. slotX[1] starts at 0 with target 64, so leftX goes
		// from -64 to 0 and rightX from 64 to 0, bringing the buttons in from both sides.
		int leftX = slotX[1] - slotTarget[1];
		int rightX = 128 - slotX[1] - slotTarget[1];
		// The title box is centred on slotX[1], so it slides toward the screen centre together
		// with the buttons.
		int titleX = slotX[1] - (titleWidth / 2);
		int bottomY = 128 - bottomMargin;
		// topShift is topBarHeight - 1, so the title box always starts at y 1 whatever topBarHeight
		// is.
		int topShift = topBarHeight - 1;
		// outer borders
		g.setColor(0x000000);
		g.drawRect(titleX, topBarHeight - topShift, titleWidth, boxHeight - 1);
		// Every drawing step for the left button repeats this test, so the button is left out
		// entirely when endMode is 2 or 3.
		if (!((endMode == 2) || (endMode == 3))) {
			g.drawRect(leftX, bottomY, buttonWidth, boxHeight - 1);
		}
		g.drawRect(rightX + 128 - (buttonWidth + 2) - 1, bottomY, buttonWidth, boxHeight - 1);

		g.setColor(0x767676);//grey
		g.drawRect(titleX + 1, topBarHeight + 1 - topShift, titleWidth, boxHeight - 3);
		if (!((endMode == 2) || (endMode == 3))) {
			g.drawRect(leftX + 1, bottomY + 1, buttonWidth, boxHeight - 3);
		}
		g.drawRect(rightX + 128 - (buttonWidth + 2), bottomY + 1, buttonWidth, boxHeight - 3);

		g.setColor(0x2B2B2B);
		g.fillRect(titleX + 2, topBarHeight + 2 - topShift, titleWidth + 1, boxHeight - 3);
		if (!((endMode == 2) || (endMode == 3))) {
			g.fillRect(leftX + 2, bottomY + 2, buttonWidth + 1, boxHeight - 3);
		}
		g.fillRect(rightX + 128 - (buttonWidth + 1), bottomY + 2, buttonWidth + 1, boxHeight - 3);

		g.setColor(0x424242);
		g.drawLine(titleX + 1 + titleWidth, topBarHeight + 1 - topShift, titleX + 1 + titleWidth, topBarHeight + boxHeight - 2 - topShift);
		if (!((endMode == 2) || (endMode == 3))) {
			g.drawLine(leftX + 1 + buttonWidth, bottomY + 1, leftX + 1 + buttonWidth, bottomY + boxHeight - 2);
		}
		g.drawLine(rightX + 128 - 2, bottomY + 1, rightX + 128 - 2, bottomY + boxHeight - 2);

		g.setColor(0x343434);
		int innerHeight = boxHeight - 6;
		g.fillRect(titleX + 3, topBarHeight + 4 - topShift, titleWidth - 4, innerHeight - 1);
		if (!((endMode == 2) || (endMode == 3))) {
			g.fillRect(leftX + 3, bottomY + 4, buttonWidth - 4, innerHeight - 1);
		}
		g.fillRect(rightX + 128 - buttonWidth + 1, bottomY + 4, buttonWidth - 4, innerHeight - 1);
		g.setColor(0x000000);
		// outlines of the inner fields
		g.drawRect(titleX + 3, topBarHeight + 3 - topShift, titleWidth - 4, innerHeight);
		if (!((endMode == 2) || (endMode == 3))) {
			g.drawRect(leftX + 3, bottomY + 3, buttonWidth - 4, innerHeight);
		}

		g.drawRect(rightX + 128 - buttonWidth, bottomY + 3, buttonWidth - 4, innerHeight);
		// Text is drawn only for stages 0 to 9.
		if (stage < 10) {
			g.setFont(fontSmall);
			g.setColor(0xC5C5C5);
			g.drawString(localizer.get("SUCCESS"), slotX[1] - (fontSmall.stringWidth(localizer.get("SUCCESS")) >> 1) + 2, topBarHeight + (boxHeight - fontSmallBoldHeight >> 1) - 1 + 2 - topShift, Graphics.TOP | Graphics.LEFT);
			if ((endMode != 2) && (endMode != 3) && (endMode != 4)) {
				g.drawString(localizer.get("NEXT_WAVE_SMALL"), (leftX + 1) + (buttonWidth >> 1) - (fontSmall.stringWidth(localizer.get("NEXT_WAVE_SMALL")) >> 1) + ((fontSmall.stringWidth(localizer.get("NEXT_WAVE_SMALL")) >> 1) % 2 != 0 ? 1 : 0), 128 - (boxHeight + fontSmallBoldHeight >> 1) - 1 + 2, Graphics.TOP | Graphics.LEFT);
			}
			if (endMode == 4) {
				g.drawString(localizer.get("TUTORIAL_END_SMALL"), 16 * 2 - (fontSmall.stringWidth(localizer.get("TUTORIAL_END_SMALL")) >> 1), 128 - (boxHeight + fontSmallBoldHeight >> 1) + 2, Graphics.TOP | Graphics.LEFT);
			}
			// In the upgrade screen (mode 9) the right button reads BACK instead of SHOP, matching
			// what the right soft key does there.
			if (mode != 9) {
				g.drawString(localizer.get("SHOP"), rightX + 128 - buttonWidth + 1 + (buttonWidth - 4 >> 1) - (fontSmall.stringWidth(localizer.get("SHOP")) >> 1), 128 - (boxHeight + fontSmallBoldHeight >> 1) - 1 + 2, Graphics.TOP | Graphics.LEFT);
			} else {
				g.drawString(localizer.get("BACK"), rightX + 128 - buttonWidth + 1 + (buttonWidth - 4 >> 1) - (fontSmall.stringWidth(localizer.get("BACK")) >> 1), 128 - (boxHeight + fontSmallBoldHeight >> 1) - 1 + 2, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/**
	 * Repaints the contents of the bottom bar: the three inner panels, the current weapon name,
	 * and the score and money in bitmap digits.
	 */
	private void drawStatusBar(Graphics g) {
		sidePanelWidth = (128 - weaponBoxWidth - 4) >> 1;

		g.setColor(0x343434);
		//Left panel
		g.fillRect(4, bottomBarY + 4, sidePanelWidth - 4, buttonHeight);
		//Mid panel
		g.fillRect(sidePanelWidth + Assets.iconWidth + 6, bottomBarY + 4, weaponBoxWidth - (2 * Assets.iconWidth + 1) - 6, buttonHeight);
		//Right panel
		g.fillRect(128 - sidePanelWidth + 1, bottomBarY + 4, sidePanelWidth - 4, buttonHeight);

		g.setFont(fontSmall);
		g.setColor(0xFFFFFF);
		// current weapon name
		g.drawString(weaponNames[WeaponSystem.weaponType], weaponNameX - (fontSmall.stringWidth(weaponNames[WeaponSystem.weaponType]) >> 1) + 1, buttonY, 0);

		//score
		if (score < 1000) {
			// Right-aligned: a number of n digits takes n * digitWidth + (n - 1) pixels, with
			// 1-pixel gaps.
			BitmapText.draw("" + score, Assets.digitFonts[0], 2 + sidePanelWidth - 4 - (("" + score).length() * Assets.digitWidth + (("" + score).length() - 1)), bottomDigitsY, g);
		} else {
			// From 1000 up only the thousands are shown, followed by a "k" in the small font:
			// 12345 draws "12k".
			BitmapText.draw("" + (score / 1000), Assets.digitFonts[0], sidePanelWidth - 2 - Assets.digitWidth - (("" + (score / 1000)).length() * Assets.digitWidth + (("" + (score / 1000)).length() - 1)), bottomDigitsY, g);
			g.setColor(0xFFFFFF);
			g.setFont(fontSmall);
			g.drawString("k", sidePanelWidth - 1 - Assets.digitWidth, buttonY, 0);
		}

		//money
		if (money < 1000) {
			// Money is right-aligned against x 123 in the same way.
			BitmapText.draw("" + money, Assets.digitFonts[0], 123 - ("" + money).length() * Assets.digitWidth - (("" + money).length() - 1), bottomDigitsY, g);
		} else {
			BitmapText.draw("" + (money / 1000), Assets.digitFonts[0], 123 - Assets.digitWidth - ("" + (money / 1000)).length() * Assets.digitWidth - (("" + (money / 1000)).length() - 1), bottomDigitsY, g);
			g.setColor(0xFFFFFF);
			g.setFont(fontSmall);
			g.drawString("k", 124 - Assets.digitWidth, buttonY, 0);
		}
	}

    private void drawPanels(final Graphics g) {
        // The static frame panels are redrawn only when dirty (set by showNotify and whenever what
        // they show changes); afterwards only the two small strips below are repainted each call.
        if (GameCanvas.dirty) {
            // Clips to the top band so the full redraw touches only the HUD rows.
            g.setClip(0, 0, 128, GameCanvas.topBarHeight);
            final int barH = GameCanvas.topBarHeight;
            final int barW = 128;
            int x = 0;
            int y = 0;
            // barY and halfBarW are stored on the instance because the clip rectangles after this
            // block use them on frames where this block is skipped.
            barY = barH >> 1;
            healthBarLength = topBarHalfWidth - 25;
            g.setColor(0);
            g.fillRect(x, y, barW, barH);
            g.setColor(7763574);
            g.drawRect(1, 1, topBarHalfWidth - 1, barH - 3);
            g.drawRect(2 + topBarHalfWidth, 1, topBarHalfWidth - 4, barH - 3);
            g.setColor(4342338);
            g.drawRect(2, 2, topBarHalfWidth - 2, barH - 4);
            g.drawRect(3 + topBarHalfWidth, 2, topBarHalfWidth - 5, barH - 4);
            g.setColor(2829099);
            g.fillRect(3, 3, topBarHalfWidth - 3, barH - 4);
            g.fillRect(4 + topBarHalfWidth, 3, topBarHalfWidth - 6, barH - 4);
            g.setColor(4342338);
            g.drawLine(2 + topBarHalfWidth - 2, 1, 2 + topBarHalfWidth - 2, barH + 1 - 3);
            g.drawLine(2 + (topBarHalfWidth - 2 << 1), 1, 2 + (topBarHalfWidth - 2 << 1), barH + 1 - 3);
            // comboSliderWidth places the right-hand connector line relative to the info field
            // width; it can go negative when comboTextWidth is large relative to topBarHalfWidth.
            comboSliderWidth = topBarHalfWidth - 12 - comboTextWidth - (comboTextWidth >> 1);
            g.setColor(4342338);
            g.drawLine(16, barY + 4, 16 + healthBarLength + 2, barY + 4);
            g.drawLine(19 + healthBarLength, barY + 4, 19 + healthBarLength, barY - 1);
            g.drawLine(8 + topBarHalfWidth, barY + 4, 9 + topBarHalfWidth + comboSliderWidth, barY + 4);
            g.drawLine(10 + topBarHalfWidth + comboSliderWidth, barY + 4, 10 + topBarHalfWidth + comboSliderWidth, barY - 1);
            // The logo sits at the left of the top bar, centred on barY.
            g.drawImage(Assets.images[Assets.logoIndex], 4, 0 + barY - (Assets.logoHeight >> 1) + 1, 0);
            g.setClip(0, 128 - GameCanvas.bottomMargin, 128, GameCanvas.bottomMargin);
            final int by = 128 - GameCanvas.bottomMargin;
            final int bh = GameCanvas.bottomMargin;
            final int bw = 128;
            x = 0;
            y = by;
            // The bottom bar is split into two equal side boxes around a centre box of width
            // weaponBoxWidth, with 4 pixels of separators; example weaponBoxWidth = 60 gives
            // halfBarW = (128 - 60 - 4) >> 1 = 32.
            halfBarW = 128 - weaponBoxWidth - 4 >> 1;
            g.setColor(0);
            g.fillRect(x, y, bw, bh);
            g.setColor(7763574);
            g.drawRect(1, y + 1, halfBarW, bh - 3);
            g.drawRect(1 + halfBarW + 2, y + 1, weaponBoxWidth - 2, bh - 3);
            g.drawRect(128 - (halfBarW + 2), y + 1, halfBarW, bh - 3);
            g.setColor(2829099);
            g.fillRect(2, y + 2, halfBarW + 1, bh - 3);
            g.fillRect(2 + halfBarW + 2, y + 2, weaponBoxWidth - 2, bh - 3);
            g.fillRect(128 - (halfBarW + 1), y + 2, halfBarW + 1, bh - 3);
            g.setColor(4342338);
            g.drawLine(1 + halfBarW, y + 1, 1 + halfBarW, y + bh - 2);
            g.drawLine(1 + halfBarW + weaponBoxWidth, y + 1, 1 + halfBarW + weaponBoxWidth, y + bh - 2);
            g.drawLine(126, y + 1, 126, y + bh - 2);
            g.setColor(0);
            g.drawRect(3, y + 3, halfBarW - 3, GameCanvas.buttonHeight);
            g.drawRect(5 + halfBarW + Assets.sideInset, y + 3, weaponBoxWidth - 2 * Assets.sideInset - 6, GameCanvas.buttonHeight);
            g.drawRect(128 - halfBarW, y + 3, halfBarW - 3, GameCanvas.buttonHeight);
            // Frames 0 and 1 of the check sprite flank the weapon box on its left and right.
            Assets.sprites[Assets.checkSprite].setFrame(0);
            Assets.sprites[Assets.checkSprite].setPosition(halfBarW + 5, 128 - (GameCanvas.bottomMargin + Assets.checkSpriteHeight >> 1));
            Assets.sprites[Assets.checkSprite].paint(g);
            Assets.sprites[Assets.checkSprite].setFrame(1);
            Assets.sprites[Assets.checkSprite].setPosition(halfBarW + weaponBoxWidth - Assets.sideInset, 128 - (GameCanvas.bottomMargin + Assets.checkSpriteHeight >> 1));
            Assets.sprites[Assets.checkSprite].paint(g);
            // drawProgressBar sets its own clip for the strip under the top bar.
            drawProgressBar(g);
            GameCanvas.dirty = false;
        }
        // The clip limits this repaint to a 5-pixel strip around barY so the cached panel art
        // outside it is kept.
        g.setClip(0, this.barY - 2, 128, 5);
        drawHealthBar(g);
        g.setClip(0, bottomBarY + 4, 128, GameCanvas.buttonHeight - 1);
        drawStatusBar(g);
    }
    
    /**
     * Draws a black band across the full width with a double red line at top and bottom. Then it
     * draws either the two given lines centred, the wrapped story of storyPage, or no text in
     * modes 5, 17 and 18, and finally the optional prompt.
     */
    private void drawStoryBox(final Graphics g, final Font font, final String line1, final String line2, final int x, final int y, final int width, final int height, final int color, final boolean showPrompt) {
        g.setFont(font);
        g.setClip(0, y, 128, height);
        g.setColor(0);
        g.fillRect(0, y + 2, 128, height - 2);
        g.setColor(8912896);
        g.drawLine(0, y, 128, y);
        g.drawLine(0, y + height, 128, y + height);
        g.setColor(16711680);
        g.drawLine(0, y + 1, 128, y + 1);
        g.drawLine(0, y + height - 1, 128, y + height - 1);
        g.setColor(color);
        if (GameCanvas.mode != 5 && GameCanvas.mode != 18 && GameCanvas.mode != 17) {
            // Empty text is detected with != on the "" literal, so callers pass that literal to
            // ask for the wrapped story.
            if (line1 != "" || line2 != "") {
                if (line1 != "" || line2 != "") {
                    g.drawString(line1, 64 - (font.stringWidth(line1) >> 1), y + 4, 0);
                    g.drawString(line2, 64 - (font.stringWidth(line2) >> 1), y + 4 + font.getHeight(), 0);
                }
            }
            else {
                // no explicit lines given: show the wrapped story text for the current chapter
                this.textWrapper.clear();
                // The chapter text is wrapped again on every draw; with storyPage outside 1..6
                // storyLines keeps its previous contents, and it must not be null before the scroll
                // checks below.
                switch (GameCanvas.storyPage) {
                    case 1: {
                        this.textWrapper.clear();
                        this.storyLines1 = this.textWrapper.wrap(this.localizer.get("STORY_1"), 128);
                        this.storyLines = this.storyLines1;
                        break;
                    }
                    case 2: {
                        this.textWrapper.clear();
                        this.storyLines2 = this.textWrapper.wrap(this.localizer.get("STORY_2"), 128);
                        this.storyLines = this.storyLines2;
                        break;
                    }
                    case 3: {
                        this.textWrapper.clear();
                        this.storyLines3 = this.textWrapper.wrap(this.localizer.get("STORY_3"), 128);
                        this.storyLines = this.storyLines3;
                        break;
                    }
                    case 4: {
                        this.textWrapper.clear();
                        this.storyLines4 = this.textWrapper.wrap(this.localizer.get("STORY_4"), 128);
                        this.storyLines = this.storyLines4;
                        break;
                    }
                    case 5: {
                        this.textWrapper.clear();
                        this.storyLines5 = this.textWrapper.wrap(this.localizer.get("STORY_5"), 128);
                        this.storyLines = this.storyLines5;
                        break;
                    }
                    case 6: {
                        this.textWrapper.clear();
                        this.storyLines6 = this.textWrapper.wrap(this.localizer.get("STORY_6"), 128);
                        this.storyLines = this.storyLines6;
                        break;
                    }
                }
                // Draws from line storyScroll in a window one font row plus 5 pixels shorter than
                // the band, so the prompt fits below it.
                this.textWrapper.drawLines(this.storyLines, this.storyScroll, 0, y + 4, 128, height - (font.getHeight() + 1) - 4, g);
            }
            // The down arrow shows while more than four lines remain below storyScroll; the up
            // arrow shows once the list has scrolled away from the top.
            if (this.storyScroll >= 0 && this.storyScroll < this.storyLines.size() - 4) {
                drawTriangle(11, y + height - 6, 17, y + height - 6, 14, y + height - 3, 13369344, g);
            }
            if (this.storyScroll < this.storyLines.size() - 3 && this.storyScroll != 0) {
                drawTriangle(4, y + height - 3, 10, y + height - 3, 7, y + height - 6, 13369344, g);
            }
        }
        if (showPrompt) {
            g.setColor(16777215);
            // Outside stage 9 the prompt is PRESS_FIVE. On stage 9 it appears only after
            // figures[1] falls with the hero alive, as CONTINUE at the left.
            if (GameCanvas.stage != 9) {
                g.drawString(this.localizer.get("PRESS_FIVE_SMALL"), 64 - (font.stringWidth(this.localizer.get("PRESS_FIVE_SMALL")) >> 1), y + height - font.getHeight() - 1, 0);
            }
            else if (LevelLoader.hero.health > 0 && LevelLoader.figures[1].health <= 0 && GameCanvas.stage == 9) {
                g.drawString(this.localizer.get("CONTINUE"), 5, y + height - font.getHeight() - 1, 0);
            }
            // Mode 15 draws PRESS_FIVE in the same place; outside stage 9 it has already been
            // drawn once above.
            if (GameCanvas.mode == 15) {
                g.drawString(this.localizer.get("PRESS_FIVE_SMALL"), 64 - (font.stringWidth(this.localizer.get("PRESS_FIVE_SMALL")) >> 1), y + height - font.getHeight() - 1, 0);
            }
        }
    }
    
    /**
     * Outline only: three lines in the given colour.
     */
    private static void drawTriangle(final int x1, final int y1, final int x2, final int y2, final int x3, final int y3, final int color, final Graphics graphics) {
        graphics.setColor(color);
        graphics.drawLine(x1, y1, x2, y2);
        graphics.drawLine(x2, y2, x3, y3);
        graphics.drawLine(x3, y3, x1, y1);
    }
    
    private void drawChargeBar(final Graphics graphics, final int x, final int y) {
        // Shows only while WeaponSystem.reloading is set; the background image is always placed at
        // 5, 30.
        if (WeaponSystem.reloading) {
            graphics.drawImage(Assets.images[Assets.chargeBarImage], 5, 30, 0);
            switch (WeaponSystem.lastWeapon) {
                case 0: {
                    // Each weapon divides by its own reload time so a full reload maps to a
                    // 28-pixel bar; weapon 4 uses WeaponSystem.rocketDelay, which must not be zero.
                    // Example: 1500 of 3000 for weapon 0 gives 1500 * 28 / 3000 = 14.
                    this.barWidth = WeaponSystem.reloadElapsed[WeaponSystem.lastWeapon] * 28 / 3000;
                    break;
                }
                case 1: {
                    this.barWidth = WeaponSystem.reloadElapsed[WeaponSystem.lastWeapon] * 28 / 4000;
                    break;
                }
                case 2: {
                    this.barWidth = WeaponSystem.reloadElapsed[WeaponSystem.lastWeapon] * 28 / 7000;
                    break;
                }
                case 3: {
                    this.barWidth = WeaponSystem.reloadElapsed[WeaponSystem.lastWeapon] * 28 / 8000;
                    break;
                }
                case 4: {
                    this.barWidth = WeaponSystem.reloadElapsed[WeaponSystem.lastWeapon] * 28 / WeaponSystem.rocketDelay;
                    break;
                }
                case 5: {
                    this.barWidth = WeaponSystem.reloadElapsed[WeaponSystem.lastWeapon] * 28 / 7000;
                    break;
                }
            }
            graphics.setColor(16711680);
            // At zero progress the width is -1 and nothing is filled.
            graphics.fillRect(10, 33, this.barWidth - 1, 1);
        }
    }
    
    // adds one health point per elapsed second, up to 99
    private void regenerateHealth() {
        if (LevelLoader.hero.health < 99) {
            this.regenTimer += GameCanvas.frameTime;
        }
        // regenTimer is reset to 0, not reduced by 1000, so time past the full second is dropped.
        if (this.regenTimer >= 1000) {
            ++LevelLoader.hero.health;
            this.regenTimer = 0;
        }
    }
    
    protected final void showNotify() {
        GameCanvas.dirty = true;
        // MicroEmulator calls showNotify before it makes this canvas current, so the repaint is
        // left to it instead of being serviced here.
        this.repaint();
    }
    
    /**
     * Nothing to stop here; run already skips ticks while another displayable is current.
     */
    protected final void hideNotify() {
    }
    
    // quicksort of keys, applying the same swaps to the parallel values array
    static final void sortPairs(final int[] keys, final int[] values, int left, int right) {
        // Recursion ends when a range holds fewer than two entries. Equal keys may end up in any
        // order, so items with the same bottom Y have no fixed draw order.
        final int low = left;
        final int high = right;
        if (right > left) {
            final int pivot = keys[(left + right) / 2];
            while (left <= right) {
                while (left < high && keys[left] < pivot) {
                    ++left;
                }
                while (right > low && keys[right] > pivot) {
                    --right;
                }
                if (left <= right) {
                    final int tmpKey = keys[left];
                    keys[left] = keys[right];
                    keys[right] = tmpKey;
                    final int tmpValue = values[left];
                    values[left] = values[right];
                    values[right] = tmpValue;
                    ++left;
                    --right;
                }
            }
            if (low < right) {
                sortPairs(keys, values, low, right);
            }
            if (left < high) {
                sortPairs(keys, values, left, high);
            }
        }
    }
    
    /**
     * Sorts an int array ascending in place over left..right; addOwned and loadLevel use it on the
     * filled part of owned.
     */
    private static void sort(final int[] array, int left, int right) {
        final int low = left;
        final int high = right;
        if (right > left) {
            final int pivot = array[(left + right) / 2];
            while (left <= right) {
                while (left < high && array[left] < pivot) {
                    ++left;
                }
                while (right > low && array[right] > pivot) {
                    --right;
                }
                if (left <= right) {
                    final int tmp = array[left];
                    array[left] = array[right];
                    array[right] = tmp;
                    ++left;
                    --right;
                }
            }
            if (low < right) {
                sort(array, low, right);
            }
            if (left < high) {
                sort(array, left, high);
            }
        }
    }
    
    // jitters camera, map and hero for a few frames, then restores the saved positions
    private void shakeScreen() {
        if (GameCanvas.shakeCount == 0) {
            GameCanvas.shakeCamX = LevelLoader.cameraX;
            GameCanvas.shakeCamY = LevelLoader.cameraY;
            this.savedHeroX = LevelLoader.hero.worldX;
            this.savedHeroY = LevelLoader.hero.worldY;
            GameCanvas.savedOffX = this.levelLoader.levelRenderer.offsetX;
            GameCanvas.savedOffY = this.levelLoader.levelRenderer.offsetY;
        }
        if (GameCanvas.shakeCount >= 5) {
            LevelLoader.cameraX = GameCanvas.shakeCamX;
            LevelLoader.cameraY = GameCanvas.shakeCamY;
            this.levelLoader.levelRenderer.offsetX = GameCanvas.savedOffX;
            this.levelLoader.levelRenderer.offsetY = GameCanvas.savedOffY;
            LevelLoader.hero.worldX = this.savedHeroX;
            LevelLoader.hero.worldY = this.savedHeroY;
            GameCanvas.shakeCount = 0;
            WeaponSystem.shakePending = false;
        }
        else {
            ++GameCanvas.shakeCount;
            // The same dx/dy is subtracted from both renderer offset and hero so the hero stays
            // aligned with the map while the whole view moves; cameraX/cameraY only accumulate here
            // and are not reset in this method.
            final int dx = RandomUtil.nextSigned(5);
            final int dy = RandomUtil.nextSigned(5);
            GameCanvas.cameraX += dx;
            GameCanvas.cameraY += dy;
            this.levelLoader.levelRenderer.offsetX -= dx;
            this.levelLoader.levelRenderer.offsetY -= dy;
            LevelLoader.hero.worldX -= dx;
            LevelLoader.hero.worldY -= dy;
        }
    }
    
    // value * factor / divisor in 4-bit fixed point
    private static int scale(final int value, final int divisor, final int factor) {
        // Example: scale(119, 9, 5) = (1904 * 80 / 144) >> 4 = 1057 >> 4 = 66, the same as 119 * 5
        // / 9 truncated. The intermediate product is value * factor * 256, so products of value
        // and factor above about 8.3 million overflow int.
        return (value << 4) * (factor << 4) / (divisor << 4) >> 4;
    }
    
    /**
     * Draws a horizontal bar of the given length: frames 0 and 1 of the sprite as end caps and,
     * between them, eight 1-pixel rows whose colours depend on which of the two bar sprites was
     * passed. Any other sprite gets the caps only.
     */
    private static void drawBarSprite(final Graphics graphics, final Sprite sprite, final int x, final int y, final int length) {
        final int width = sprite.getWidth();
        // Space between the caps; for length 40 and 6-pixel caps it is 28.
        final int inner = length - (width << 1);
        if (sprite == Assets.sprites[Assets.barEdgeSprite]) {
            graphics.setColor(0);
            graphics.drawLine(x + width, y, x + width + inner, y);
            graphics.setColor(4473924);
            graphics.drawLine(x + width, y + 1, x + width + inner, y + 1);
            graphics.setColor(7829367);
            graphics.fillRect(x + width, y + 2, inner, 1);
            graphics.setColor(5592405);
            graphics.fillRect(x + width, y + 3, inner, 1);
            graphics.setColor(4473924);
            graphics.drawLine(x + width, y + 4, x + width + inner, y + 4);
            graphics.setColor(0);
            graphics.drawLine(x + width, y + 5, x + width + inner, y + 5);
            graphics.setColor(2236962);
            graphics.fillRect(x + width, y + 6, inner, 1);
            graphics.setColor(3355443);
            graphics.drawLine(x + width, y + 7, x + width + inner, y + 7);
        }
        else if (sprite == Assets.sprites[Assets.barFillSprite]) {
            graphics.setColor(0);
            graphics.drawLine(x + width, y, x + width + inner, y);
            graphics.setColor(9109761);
            graphics.drawLine(x + width, y + 1, x + width + inner, y + 1);
            graphics.setColor(14614528);
            graphics.fillRect(x + width, y + 2, inner, 1);
            graphics.setColor(12845056);
            graphics.fillRect(x + width, y + 3, inner, 1);
            graphics.setColor(9109761);
            graphics.drawLine(x + width, y + 4, x + width + inner, y + 4);
            graphics.setColor(0);
            graphics.drawLine(x + width, y + 5, x + width + inner, y + 5);
            graphics.setColor(2236962);
            graphics.fillRect(x + width, y + 6, inner, 1);
            graphics.setColor(3355443);
            graphics.drawLine(x + width, y + 7, x + width + inner, y + 7);
        }
        sprite.setFrame(0);
        sprite.setPosition(x, y);
        sprite.paint(graphics);
        sprite.setFrame(1);
        sprite.setPosition(x + width + inner, y);
        sprite.paint(graphics);
    }
    
    /**
     * Draws the layered window used by the menus, the shop and the score screen: grey and black
     * fills, a corner sprite in four frames, three bar sprites and an icon along the bottom, and a
     * black content area starting 15 pixels in.
     */
    private void drawBox(final Graphics g, final int x, final int y, final int w, final int h, final int variant) {
        g.setColor(7434608);
        g.fillRect(x + 3, y + 1, w - 10 + 3, 1);
        g.fillRect(x + 1, y + 1, 1, h - 10);
        g.fillRect(x + w - 2, y + 3, 1, h - 9);
        g.setColor(5987162);
        g.fillRect(x + 2, y + 2, w - 6 + 2, h - 6);
        g.setColor(4342338);
        g.fillRect(x + 3, y + 3, w - 10 + 3, h - 3);
        g.setColor(3223857);
        g.fillRect(x + 7, y + 7, w - 22, h - 27);
        g.setColor(65792);
        g.fillRect(x + 9, y + 7, w - 28, h - 26);
        g.setColor(5987162);
        g.fillRect(x + 20, y + h - 19, w - 17 - 29 + 5, 3);
        g.setColor(3223857);
        g.drawLine(x + 10, y + 8, x + 10 + w - 17, y + 8);
        g.fillRect(x + 21, y + h - 4, w - 17 - 25, 2);
        g.setColor(0);
        g.drawLine(x, y + 15, x, y + h - 15);
        g.drawLine(x + 15, y, x + w - 15, y);
        g.drawLine(x + w - 1, y + 15, x + w - 1, y + h - 15);
        g.fillRect(x + 12, y + h - 2, w - 20, 2);
        final Sprite sprite = Assets.sprites[Assets.cornerSprite];
        final int cornerW = sprite.getWidth();
        final int cornerH = sprite.getHeight();
        sprite.setFrame(0);
        sprite.setPosition(x, y);
        sprite.paint(g);
        sprite.setFrame(1);
        sprite.setPosition(x + w - cornerW, y);
        sprite.paint(g);
        sprite.setFrame(2);
        sprite.setPosition(x, y + h - cornerH);
        sprite.paint(g);
        sprite.setFrame(3);
        sprite.setPosition(x + w - cornerW, y + h - cornerH);
        sprite.paint(g);
        g.setColor(3223857);
        g.drawLine(x + 11, y + h - 19, x + w - 20, y + h - 19);
        // Bar lengths follow itemWidth from the last drawMenuPanel call: one third for the left
        // bar and one sixth for each of the other two.
        final int leftLen = GameCanvas.itemWidth / 3;
        final int midLen = GameCanvas.itemWidth / 6;
        final int rightLen = GameCanvas.itemWidth / 6;
        drawBarSprite(g, Assets.sprites[Assets.barEdgeSprite], x + 14, y + h - 13, leftLen);
        drawBarSprite(g, Assets.sprites[Assets.barEdgeSprite], x + w - (rightLen + 18 + midLen), y + h - 13, midLen);
        drawBarSprite(g, Assets.sprites[Assets.barFillSprite], x + w - (rightLen + 10), y + h - 13, rightLen);
        g.drawImage(Assets.images[Assets.iconImage], x + 14 + leftLen + 8, y + h - 13, 0);
        g.setColor(0);
        // The content area is inset 15 from the top left, and by Assets.rightPad and
        // Assets.bottomPad from the far edges.
        g.fillRect(x + 15, y + 15, w - 15 - Assets.rightPad, h - 15 - Assets.bottomPad);
    }
    
    /**
     * Draws the shop grid: two columns of four cells, each 58 wide and height / 4 tall, then a red
     * frame around all eight. Paint in mode 7 places its cursor with gridCellHeight before calling
     * this, so the cursor uses the previous frame's size, which is 0 on the first frame.
     */
    private void drawGrid(final Graphics g, final int x, final int y, final int width, final int height) {
        this.gridCellHeight = height / 4;
        this.gridCellWidth = 58;
        for (int i = 0; i < 4; ++i) {
            g.setColor(4342338);
            g.fillRect(x + 1, y - 3 + i * this.gridCellHeight, this.gridCellWidth, this.gridCellHeight);
            g.setColor(2236962);
            g.fillRect(x + 1 + 1, y - 3 + i * this.gridCellHeight + 1, this.gridCellWidth - 1, this.gridCellHeight - 1);
        }
        for (int j = 0; j < 4; ++j) {
            g.setColor(4342338);
            g.fillRect(x + this.gridCellWidth + 1, y - 3 + j * this.gridCellHeight, this.gridCellWidth, this.gridCellHeight);
            g.setColor(2236962);
            g.fillRect(x + 1 + this.gridCellWidth + 1, y - 3 + j * this.gridCellHeight + 1, this.gridCellWidth - 1, this.gridCellHeight - 1);
        }
        g.setColor(16711680);
        g.drawRect(x + 1, y - 4, 2 * this.gridCellWidth, 4 * this.gridCellHeight + 1);
    }

    private void drawMenuPanel(Graphics g, int x, int y, int w, int h) {
        // The box is placed at 128 - w whatever x is passed; both callers pass x = 128 - w as
        // well.
        drawBox(g, 128 - w, y, w, h, 0);
        int[] innerOrigin = {x, y, w, h};
        // The inner list leaves 10 pixels above and Assets.bottomBarHeight plus 10 below.
        int menuWidth = 0, menuHeight = h - 10 - Assets.bottomBarHeight;

        menuWidth = w - 10 - 22;
        innerOrigin[0] = x;
        innerOrigin[0] += 10;
        innerOrigin[1] = y;
        innerOrigin[1] += 10;
        g.setColor(0);
        g.fillRect(innerOrigin[0], innerOrigin[1], menuWidth, menuHeight);
        g.setColor(16711680);
        if (mode == 4) g.drawRect(innerOrigin[0], innerOrigin[1] + 1, menuWidth, menuHeight);
        if (mode == 3) g.drawRect(innerOrigin[0], innerOrigin[1], menuWidth, menuHeight);


        int itemHeight = 0;
        // Rows share the inner height, each with a 3-pixel gap: for 70 pixels and five labels, (70
        // - 15) / 5 = 11.
        if (mode == 3) itemHeight = (menuHeight - (mainMenuLabels.length * 3)) / (mainMenuLabels.length);
        if (mode == 4) itemHeight = (menuHeight - (pauseMenuLabels.length * 3)) / (pauseMenuLabels.length);
        int itemWidth = menuWidth - 2 - 4;

        itemGap = 3;
        this.itemWidth = itemWidth;
        this.itemHeight = itemHeight;
        padding = 2;

        if (mode == 3) {
            for (int index = 0; index < mainMenuLabels.length; index++) {
                g.setColor(0x424242);
                g.fillRect(innerOrigin[0] + 2 + 1, innerOrigin[1] + 3 + index * (itemHeight + 3), itemWidth, itemHeight);
                g.setColor(0x222222);
                g.fillRect(innerOrigin[0] + 2 + 2, innerOrigin[1] + 3 + 1 + index * (itemHeight + 3), itemWidth - 1, itemHeight - 1);
            }
        }
        if (mode == 4) {
            for (int index = 0; index < pauseMenuLabels.length; index++) {
                g.setColor(0x424242);
                g.fillRect(innerOrigin[0] + 2 + 1, innerOrigin[1] + 3 + index * (itemHeight + 3), itemWidth, itemHeight);
                g.setColor(0x222222);
                g.fillRect(innerOrigin[0] + 2 + 2, innerOrigin[1] + 3 + 1 + index * (itemHeight + 3), itemWidth - 1, itemHeight - 1);
            }
        }
        // The highlight bar sits on row menuRow, using the same 3-pixel gap and row pitch as
        // the boxes above, so both must change together.
        drawHighlight(g, 10 + padding + 1 + x, 10 + itemGap + y + (menuRow * (itemHeight + itemGap)), itemWidth, itemHeight);
        innerOrigin[0] = x;
        innerOrigin[0] += 10;

        innerOrigin[1] = y;
        innerOrigin[1] += 10;
        g.setFont(fontSmall);

        if (mode == 3) {
            for (int i = 0; i < mainMenuLabels.length; i++) {
                g.setColor(0xffffff);
                // Text is vertically centred in the row using fontSmallHeight.
                g.drawString(mainMenuLabels[i], innerOrigin[0] + padding + 12, innerOrigin[1] + itemGap + i * (itemHeight + itemGap) + (itemHeight - fontSmallHeight >> 1), Graphics.TOP | Graphics.LEFT);
                // The triangle marker is raised by nudgeY and spans 8 pixels tall centred on the
                // row.
                g.fillTriangle(innerOrigin[0] + padding + 4, innerOrigin[1] - nudgeY + itemGap + i * (itemHeight + itemGap) + (itemHeight >> 1) - 4, innerOrigin[0] + padding + 4, innerOrigin[1] - nudgeY + itemGap + i * (itemHeight + itemGap) + (itemHeight >> 1) + 8 - 4, innerOrigin[0] + padding + 8, innerOrigin[1] - nudgeY + itemGap + i * (itemHeight + itemGap) + (itemHeight >> 1) + 4 - 4);
            }
        }
        if (mode == 4) {
            for (int i = 0; i < pauseMenuLabels.length; i++) {
                g.setColor(0xffffff);
                g.drawString(pauseMenuLabels[i], innerOrigin[0] + padding + 12, innerOrigin[1] + itemGap + i * (itemHeight + itemGap) + (itemHeight - fontSmallHeight >> 1), Graphics.TOP | Graphics.LEFT);
                g.fillTriangle(innerOrigin[0] + padding + 4, innerOrigin[1] - nudgeY + itemGap + i * (itemHeight + itemGap) + (itemHeight >> 1) - 4, innerOrigin[0] + padding + 4, innerOrigin[1] - nudgeY + itemGap + i * (itemHeight + itemGap) + (itemHeight >> 1) + 8 - 4, innerOrigin[0] + padding + 8, innerOrigin[1] - nudgeY + itemGap + i * (itemHeight + itemGap) + (itemHeight >> 1) + 4 - 4);
            }
        }

    }

    /**
     * Sizes the dig-out arrays for the current level and stage and marks every slot as not
     * started. It must run before updateZombieDigging and paintZombieDigging for the same stage.
     */
    private void initZombieDigging() {
        try {
            // Slot count = brute count + walker count + 1; any exception here leaves the previous
            // arrays in place and is only logged.
            int countEnemies= (selectBruteCounts(new byte[0])[stage]+LevelLoader.walkerCounts[stage]+1);
            digTimers = new int[countEnemies];
            digFrames = new int[countEnemies];
            digX = new int[countEnemies];
            digY = new int[countEnemies];
            digActive = new boolean[countEnemies];
            digSprites = new Sprite[countEnemies];

            for (int i = 0; i < countEnemies; i++) {
                digSprites[i] = Assets.sprites[Assets.digSpriteIndex];
                digActive[i] = false;
            }
        } catch (Exception e) {
            System.out.println("initZombieDigging error: " + e);
        }
    }

    /**
     * Starts at most one dig-out per spawnInterval and advances those already started. When a
     * slot's 32-tick animation ends, its figure goes back into play.
     */
    private void updateZombieDigging() {
        try {
            // Count is the stage's entry from selectBruteCounts plus LevelLoader.walkerCounts for
            // the stage plus one; it must match the length used in initZombieDigging, or the dig
            // arrays overflow and the catch below swallows the error.
            zombieCount= (selectBruteCounts(new byte[0])[stage]+LevelLoader.walkerCounts[stage]+1);
            // Spawn interval in the same units as frameTime: 300 on level 2, 4000 on stage 9,
            // otherwise 1000.
            if (currentLevel == 2) spawnInterval = 300;
            else if (stage == 9) spawnInterval = 4000;
            else spawnInterval = 1000;
            // Capping the accumulation at spawnInterval+300 keeps spawnTimer from growing without
            // bound when nothing is left to spawn.
            if (spawnTimer < spawnInterval + 300) spawnTimer += frameTime;
            for (int i = 0; i < zombieCount; i++) {
                // -1979 marks a slot whose dig-out finished; such slots and figures of type 1 or 2
                // are skipped. The same index i addresses digX and LevelLoader.figures, so figures must
                // have at least zombieCount entries.
                if (digX[i] != -1979 && LevelLoader.figures[i].type != 1 && LevelLoader.figures[i].type != 2) {
                    if (spawnTimer > spawnInterval && !digActive[i]) {// раз в spawnInterval тактов очередной зомби начинает вылезать
                        // Clearing the timer here means only the first eligible slot starts on
                        // this tick.
                        spawnTimer = 0;
                        digActive[i] = true;
                    }
                    if (digActive[i]) {
                        if (digTimers[i] < 31) {
                            digTimers[i]++;
                        } else {//это конец выталкивания зомбей
                            digTimers[i] = 0;
                            // Marking the slot finished before handing the figure back to LevelLoader
                            // ensures it is never restarted.
                            digX[i] = -1979;
                            LevelLoader.figures[i].inPlay = true;
                            LevelLoader.figures[i].special = true;
                            LevelLoader.figures[i].alive = true;
                        }
                    }
                }
        }
        } catch (Exception e) {
             System.out.println("updateZombiesDigging error: " + e);
        }


    }

    /**
     * Draws each active dig-out. The timer 0..31 shifted right by 3 gives sprite frames 0 to 3,
     * drawn at the slot's dig position relative to the camera. Figures of type 4 are skipped here,
     * as well as types 1 and 2.
     */
    private void paintZombieDigging(Graphics g) {
        try {
            int digCount= (selectBruteCounts(new byte[0])[stage]+LevelLoader.walkerCounts[stage]+1);
            for (int i = 0; i < digCount; i++) {
                if (digX[i] != -1979 && LevelLoader.figures[i].type != 1 && LevelLoader.figures[i].type != 2 && LevelLoader.figures[i].type != 4)
                    if (digActive[i]) {
                        digFrames[i] = digTimers[i] >> 3;
                        digSprites[i].setFrame(digFrames[i]);
                        // Every slot uses figures[1].spriteOffX for its horizontal nudge.
                        digSprites[i].setPosition(digX[i] - LevelLoader.cameraX - 14 + LevelLoader.figures[1].spriteOffX + 5, digY[i] - LevelLoader.cameraY - topBarHeight - 10);
                        digSprites[i].paint(g);
                    }
            }
        } catch (Exception e) {
            System.out.println("paintZombieDigging error: " + e);
        }
    }

    /**
     * Draws the news-style box: a black frame 122 wide, a dark red band over the bottom two rows
     * and a white title field right of the channel column. Its text is chosen by mode: the level
     * or tutorial name on play screens, a headline in the story (mode 19), or the victory text and
     * final score in mode 14.
     */
    private void drawNewsBox(Graphics g, int newsX, int newsY, int newsWidth) {


        int fontHeight = this.fontSmallBoldHeight;
        int barHeight = fontSmallHeight << 1;

        // Left column width. The story screen (mode 19) widens it and draws a divider across the
        // red band.
        int columnWidth = fontSmall.stringWidth("Progress:") + 1;
        if (mode == 19) {
            columnWidth = fontSmall.stringWidth("Headlines ") + 1;
        }
        // Box height is four font heights plus 7; the bottom two rows (barHeight = 2*fontSmallHeight)
        // hold the dark red score bar.
        int rectHeight = (((fontHeight << 2) + 7));
        // The white field fills the rest of the 116 pixels after the column.
        int whiteRectW = 116 - columnWidth;
        g.setColor(0);
        g.fillRect(3, newsY, 122, // черная рамка окна
                rectHeight);
        g.setColor(0x8D0000);
        g.fillRect(3 + 2, newsY + rectHeight - barHeight - 2,
                118, barHeight);
        g.setColor(0);
        if (mode == 19) {
            g.fillRect(3 + 2 + columnWidth, newsY + rectHeight - barHeight - 2,  // линия большая
                    2, barHeight);
        }
        g.setColor(0xffffff);
        g.fillRect(3 + 2 + columnWidth + 2, newsY + 2,  // бел форма
                whiteRectW,
                rectHeight - 2 - 2 - 2 - barHeight);
        g.setFont(fontSmall);
        g.setColor(0);
        if (mode != 19 && mode != 14) {// не новость
            // Level numbers are shown from 1, so currentLevel 0 reads as LEVEL 1.
            if (currentLevel != 4) { // 4 - обучение
                if (g.getFont().stringWidth(localizer.get("LEVEL") +" " +(currentLevel + 1)) >= whiteRectW) {
                    g.drawString(localizer.get("LEVEL") +" " + (currentLevel + 1),
                            3 + 2 + columnWidth + 2 + (whiteRectW >> 1) -
                                    (g.getFont().stringWidth(
                                            localizer.get("LEVEL")+" " + (currentLevel + 1)) >> 1),
                            newsY + 2 + fontHeight - (g.getFont().getHeight() >> 1),
                            0);
                } else {
                    g.drawString(localizer.get("LEVEL") +" "+ (currentLevel + 1),
                            3 + 2 + columnWidth + 2 + (whiteRectW >> 1) -
                                    (g.getFont().stringWidth(
                                            localizer.get("LEVEL") +" "+ (currentLevel + 1)) >> 1),
                            newsY + 2 + fontHeight - (g.getFont().getHeight() >> 1),
                            0);

                }
            } else {
                if (g.getFont().stringWidth(localizer.get("TUTORIAL")) >= whiteRectW) {
                    g.drawString(localizer.get("TUTORIAL"),
                            3 + 2 + columnWidth + 2 + (whiteRectW >> 1) -
                                    (g.getFont().stringWidth(
                                            localizer.get("TUTORIAL")) >> 1),
                            newsY + 2 + fontHeight - (g.getFont().getHeight() >> 1),
                            0);
                } else {

                    g.drawString(localizer.get("TUTORIAL"),
                            3 + 2 + columnWidth + 2 + (whiteRectW >> 1) -
                                    (g.getFont().stringWidth(
                                            localizer.get("TUTORIAL")) >> 1),
                            newsY + 2 + fontHeight - (g.getFont().getHeight() >> 1),
                            0);

                }
            }
        } else if (mode != 14 && mode == 19) {//новость
            g.drawString(localizer.get("NEW_TV_SHOW_SMALL"),
                    3 + 2 + columnWidth + 2 + (whiteRectW >> 1) -
                            (g.getFont().stringWidth(
                                    localizer.get("NEW_TV_SHOW_SMALL")) >> 1),
                    newsY + 2 + fontHeight -
                            (g.getFont().getHeight() >> 1),
                    0);
        } else if (mode == 14) { // КОНЕЦ ИГРЫ
            // If GLORY_TO_HERO does not fit the white field, the shorter VICTORY is shown with a
            // score label; otherwise the wide branch adds ACHIEVED_SCORE and a CONTINUE prompt.
            if (g.getFont().stringWidth(localizer.get("GLORY_TO_HERO")) >= whiteRectW) {
                System.out.println(">= whiteRectW");
                g.setColor(0);
                g.drawString(localizer.get("VICTORY"),
                        3 + 2 + columnWidth + 2 + (whiteRectW >> 1) -
                                (g.getFont().stringWidth(localizer.get("VICTORY")) >> 1),
                        newsY + 2 + fontHeight -
                                (g.getFont().getHeight() >> 1),
                        0);
                g.setColor(0xffffff);

                g.drawString(localizer.get("SCORE") + ": ",
                        3 + 2 + columnWidth + 2 + (whiteRectW >> 1) -
                                (g.getFont().stringWidth(localizer.get("SCORE")) >> 1),
                        newsY + rectHeight - barHeight + (barHeight >> 1) - fontSmallHeight - 2, 0);

                // The final total shown is score + money.
                g.drawString((score + money) + "",
                        67 -
                                (g.getFont().stringWidth(
                                        localizer.get((score + money) + "")) >> 1),
                        newsY + rectHeight - barHeight + (barHeight >> 1) - fontSmallHeight - 2 + fontSmallHeight,
                        0);
            } else {
                System.out.println("< whiteRectW");
                g.setColor(0);
                g.drawString(localizer.get("GLORY_TO_HERO"),
                        3 + 2 + columnWidth + 2 + (whiteRectW >> 1) -
                                (g.getFont().stringWidth(
                                        localizer.get("GLORY_TO_HERO")) >> 1),
                        newsY + 2 + fontHeight -
                                (g.getFont().getHeight() >> 1),
                        0);
                g.setColor(0xffffff);
                g.drawString(localizer.get("CONTINUE"),

                        122,
                        125 -
                                g.getFont().getHeight(),
                        Graphics.TOP | Graphics.RIGHT);
                g.drawString(localizer.get("ACHIEVED_SCORE"),
                        64 -
                                (g.getFont().stringWidth(localizer.get("ACHIEVED_SCORE")) >> 1),
                        newsY + rectHeight - barHeight + (barHeight >> 1) - fontSmallHeight - 2, 0);

                g.drawString((score + money) + "",
                        64 -
                                (g.getFont().stringWidth(
                                        (score + money) + "") >> 1),
                        newsY + rectHeight - barHeight + (barHeight >> 1) - fontSmallHeight - 2 + fontSmallHeight,
                        0);
            }
        }
        g.setColor(0xffffff);
        g.setFont(fontSmall);
        // Fixed channel name and clock text for the left column.
        g.drawString("NEWS 24",
                3 + 2 + (columnWidth >> 1) -
                        (g.getFont().stringWidth("NEWS 24") >> 1),
                newsY + 2 + fontHeight - fontSmallHeight + 1, 0);
        g.drawString("16:45",
                3 + 2 + (columnWidth >> 1) -
                        (g.getFont().stringWidth("16:45") >> 1),
                newsY + 2 + fontHeight + 1, 0);
        g.setColor(0xffffff);
        g.setFont(fontSmall);
        if (mode == 19) {
            g.drawString(headlineTop,
                    3 + 2 + columnWidth + 3,
                    newsY + rectHeight - barHeight + (barHeight >> 1) - fontSmallHeight - 2, 0);
            g.drawString(headlineBottom,
                    3 + 2 + columnWidth + 3,
                    newsY + rectHeight - barHeight + (barHeight >> 1) - fontSmallHeight + fontSmallHeight - 2, 0);
        }

        // Play screens show score and money in the red band, aligned just after the SCORE label.
        if (mode != 19 && mode != 14) {
            g.drawString(localizer.get("SCORE") + ": ", // для игры не из учебника
                    7,
                    newsY + rectHeight - barHeight + (barHeight >> 1) - fontSmallHeight - 2, 0);
            g.drawString("$: ", // для игры не из учебника
                    7,
                    newsY + rectHeight - barHeight + (barHeight >> 1) - fontSmallHeight + fontSmallHeight - 2, 0);
            g.drawString(score + "",
                    7 + g.getFont().stringWidth(localizer.get("SCORE") + ": "),
                    newsY + rectHeight - barHeight + (barHeight >> 1) - fontSmallHeight - 2, 0);
            g.drawString(money + "",
                    7 + g.getFont().stringWidth(localizer.get("SCORE") + ": "),
                    newsY + rectHeight - barHeight + (barHeight >> 1) - fontSmallHeight + fontSmallHeight - 2, 0);
        }
    }

    // ломаная линия: шаг вдоль отрезка в фиксированной точке 8.8, изломы в случайных местах
    private static void drawJaggedLine(Graphics g, int count, int x1, int y1, int x2, int y2, int color1, int color2) {
        // If the endpoints are equal, longest is 0 and the division below throws
        // ArithmeticException.
        int w = x2 - x1;
        int h = y2 - y1;
        int longest;
        if (Math.abs(w) > Math.abs(h)) {
            longest = Math.abs(w);
        } else {
            longest = Math.abs(h);
        }
        int skip = RandomUtil.nextInt(10);
        // For a 40-pixel horizontal line, stepX = (40 << 16) / (40 << 8) = 256, one pixel in 8.8.
        // Every 0 to 9 steps a segment goes to a point jittered by nextSigned(4), so the line ends
        // near x2, y2 but not exactly on it.
        int stepX = (w << 8 << 8) / (longest << 8);
        int stepY = (h << 8 << 8) / (longest << 8);
        int posX = x1 << 8;
        int posY = y1 << 8;
        for (int i2 = 1; i2 <= longest; i2++) {
            posX += stepX;
            posY += stepY;
            if (skip > 0) skip--;
            else {
                skip = RandomUtil.nextInt(10);
                int x3 = (posX >> 8) + RandomUtil.nextSigned(4);
                int y3 = (posY >> 8) + RandomUtil.nextSigned(4);
                g.setColor(RandomUtil.nextInt(2) == 0 ? color1 : color2);

                g.drawLine(x1, y1, x3, y3);

                x1 = x3;
                y1 = y3;
            }
        }
    }

    /**
     * Draws only on stage 9: a gold strip above figures[1] with a red fill scaled to its health.
     * For a 32-pixel sprite at half of Figure.bossHealth, the fill is 30 / 2 = 15 pixels.
     */
    private static void drawBossHealthBar(Graphics g) {// ХП босса
        if (stage == 9) {

            g.setColor(0xccaa22);
            // Centred on the figure's X, 10 pixels above the top of its sprite, in screen
            // coordinates.
            g.fillRect(LevelLoader.figures[1].worldX - (LevelLoader.figures[1].spriteWidth >> 1) - LevelLoader.cameraX,
                    LevelLoader.figures[1].worldY - (LevelLoader.figures[1].spriteHeight + (10)) - LevelLoader.cameraY,
                    LevelLoader.figures[1].spriteWidth, (2 << 1));
            g.setColor(0xbb0000);
            g.fillRect(LevelLoader.figures[1].worldX - (LevelLoader.figures[1].spriteWidth >> 1) + 1 - LevelLoader.cameraX,
                    LevelLoader.figures[1].worldY - (LevelLoader.figures[1].spriteHeight + (10)) + 1 - LevelLoader.cameraY,
                    (LevelLoader.figures[1].health * ((LevelLoader.figures[1].spriteWidth) - 2)) / Figure.bossHealth,
                    2);
        }
    }

    private static void drawProgressBar(Graphics g) { // полосатый прогресс-бар
        // Clips to the 4-pixel strip under the top bar.
        g.setClip(0, topBarHeight, (128), (2 << 1));
        g.setColor(0x2B2B2B);
        g.fillRect(0, topBarHeight, (128), (2 << 1));
        g.setColor(0x424242);
        g.fillRect(0, topBarHeight + 1, (128), 2);
        g.setColor(0x660000);
        // Dark red end segment from x 114; the clip cuts it at 128.
        g.fillRect(114, topBarHeight + 1, 24, 2);
        g.setColor(0xff0000);
        // The red fill grows with each stage: (stage + 1) * 128 / 10, so stage 0 fills 12 pixels
        // and stage 9 all 128.
        g.fillRect(0, topBarHeight + 1,
                (((stage + 1) << 7) / 10), 2);
        for (int mark = 1; mark < 11; mark++) {
            g.setColor(0x777777);
            // Ten tick marks at mark*204/16, about every 12.75 pixels, matching ten stages.
            g.fillRect((mark * 204) >> 4, topBarHeight + 1, 1, 2);
        }
    }

    /**
     * Handles expanding particle animation.
     */
    private static void updateMultiplyParticles() {
        try {
            // Called once per mode 5 tick, so each burst waits 8 play ticks.
            for (int index = 0; index < particleTimers.length; index++) {
                if (particleTimers[index] != -1979) {
                    particleTimers[index]++;
                    if (particleTimers[index] >= 8) particleExploded[index] = true;
                    if (particleExploded[index]) {
                        {
                            // Thirty particles with speeds that are random multiples of 3, the
                            // direction signs taken from those speeds.
                            for (int ix = 0; ix < 30; ix++) {
                                int dx = RandomUtil.nextSigned(4) * 3;
                                int dy = RandomUtil.nextSigned(4) * 3;
                                ParticleSystem.emit(particleX[index], particleY[index],
                                        particleLandingY[index],
                                        dx, dy,
                                        dx <= 0 ? -1 : 1,
                                        dy <= 0 ? -1 : 1,
                                        1 + RandomUtil.nextInt(3),0,0);
                            }
                        }
                        particleTimers[index] = -1979;
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("updateMultiplyParticles error: " + e);
        }
    }

    /**
     * Creates a burst of particles which explode outwards
     */
    public static void createMultiplyParticles(int centerPixelX, int centerPixelY, int type) {
        try {
            // The ring index moves first, so the first call fills slot 1 and slot 0 is used only
            // after wrapping.
            particleIndex++;
            if (particleIndex > particleTimers.length - 1) particleIndex = 0;
            particleTimers[particleIndex] = 0;
            particleExploded[particleIndex] = false;
            particleX[particleIndex] = centerPixelX;
            particleY[particleIndex] = centerPixelY;
            particleLandingY[particleIndex] = type;

            // Emits 30 particles at the new centre for every slot not marked -1979, the new one
            // included, so with two bursts pending, 60 particles appear at once.
            for (int ia = 0; ia < particleTimers.length; ia++) {
                if (particleTimers[ia] != -1979) {
                    for (int ix = 0; ix < 30; ix++) {
                        int dx = RandomUtil.nextSigned(4) * 3;
                        int dy = RandomUtil.nextSigned(4) * 3;
                        ParticleSystem.emit(centerPixelX, centerPixelY,
                                type,
                                dx, dy,
                                dx <= 0 ? -1 : 1,
                                dy <= 0 ? -1 : 1,
                                1 + RandomUtil.nextInt(3),0,0);
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("createMultiplyParticles error: " + e);
        }
    }


    /*
    * Add a new floating text at given pixel coords.
    */
    public static void addFloatingText(int pixelX, int pixelY, String message) {
        textIndex++;
        // Twenty-slot ring; the newest text replaces the oldest, and textIndex never equals 20 when
        // used as an index.
        if (textIndex >= 20) textIndex = 0;
        textActive[textIndex] = true;
        textX[textIndex] = pixelX;
        textY[textIndex] = pixelY;
        texts[textIndex] = message;
    }

    /*
     * Draw all floating texts.
     */
    private static void drawFloatingTexts(Graphics g) {
        for (int ix = 0; ix < 20; ix++) {
            if (textActive[ix]) {
                g.setFont(fontSmall);
                g.setColor(0xffcc22);
                textAge[ix]++;
                // Each text rises 2 pixels per frame for 19 frames and is then hidden; textAge is
                // cleared so the slot restarts cleanly on reuse.
                if (textAge[ix] < 20) {
                    textY[ix] -= 2;
                } else {
                    textActive[ix] = false;
                    textAge[ix] = 0;
                }
                // Positions are in world pixels; subtracting the camera gives screen coordinates.
                g.drawString(texts[ix], textX[ix] - LevelLoader.cameraX,
                        textY[ix] - LevelLoader.cameraY, 0);
            }
        }
    }

    /**
     * Draws the details box for the selected item. In the upgrade screen (mode 9) it lists the
     * current value, the next level's value and its price, with "---", "N/A" or "MAX" for special
     * cases. In the shop (mode 7) it shows the weapon price, or the UPGRADES label once the weapon
     * is owned.
     */
    private void drawUpgradeDetails(Graphics graphics, byte weapon, int x, int y, int width, int height) {

        drawLabelBox(graphics, "", x, y, width, height);
        if (mode == 9) {
            graphics.setColor(0xffffff);
            graphics.setFont(fontSmall);
            graphics.drawString(localizer.get("ACTUAL") + ": ", x + 5, y + 3, 0);
            // A current value of 0 prints "---" and -1 prints "N/A".
            if (WeaponSystem.currentStats[statIndex][weapon] == -1 || WeaponSystem.currentStats[statIndex][weapon] == 0) {
                if (WeaponSystem.currentStats[statIndex][weapon] == 0) {
                    graphics.drawString("---", x + width - 4, y + 3, Graphics.TOP | Graphics.RIGHT);
                } else {
                    if (WeaponSystem.currentStats[statIndex][weapon] == -1) {
                        graphics.drawString("N/A", x + width - 4, y + 3, Graphics.TOP | Graphics.RIGHT);
                    }
                }
            } else {
                graphics.drawString(" " + WeaponSystem.currentStats[statIndex][weapon], x + width - 4, y + 3, Graphics.TOP | Graphics.RIGHT);
            }
            graphics.drawString(localizer.get("UPGRADED") + ": ", x + 5, y + 3 + fontSmallHeight, 0);
            // The current upgrade level indexes the price and stat tables of this weapon's stat.
            // Once it reaches the table length the stat is fully upgraded, so "MAX" is shown rather
            // than reading past the end.
            if (WeaponSystem.levelsBought[weaponIndex][statIndex] < WeaponSystem.levelPrices[weapon][statIndex].length) {
                if (WeaponSystem.levelValues[weapon][statIndex][WeaponSystem.levelsBought[weaponIndex][statIndex]] != -1) {
                    graphics.drawString("" + WeaponSystem.levelValues[weapon][statIndex][WeaponSystem.levelsBought[weaponIndex][statIndex]],
                            x + width - 4, y + 3 + fontSmallHeight, Graphics.TOP | Graphics.RIGHT);
                } else {
                    graphics.drawString("N/A", x + width - 4, y + 3 + fontSmallHeight, Graphics.TOP | Graphics.RIGHT);
                }
            } else {
                graphics.drawString("MAX", x + width - 4, y + 3 + fontSmallHeight, Graphics.TOP | Graphics.RIGHT);
            }
            graphics.drawString(localizer.get("PRICE") + ": ", x + 5, y + 3 + 2 * fontSmallHeight, 0);
            if (WeaponSystem.levelsBought[weaponIndex][statIndex] < WeaponSystem.levelPrices[weapon][statIndex].length) {
                if (WeaponSystem.levelPrices[weapon][statIndex][WeaponSystem.levelsBought[weaponIndex][statIndex]] != -1) {
                    graphics.drawString("" + WeaponSystem.levelPrices[weapon][statIndex][WeaponSystem.levelsBought[weaponIndex][statIndex]],
                            x + width - 4, y + 3 + 2 * fontSmallHeight, Graphics.TOP | Graphics.RIGHT);
                } else {
                    graphics.drawString("N/A", x + width - 4, y + 3 + 2 * fontSmallHeight, Graphics.TOP | Graphics.RIGHT);
                }
            } else {
                graphics.drawString("MAX", x + width - 4, y + 3 + 2 * fontSmallHeight, Graphics.TOP | Graphics.RIGHT);
            }
        } else if (mode == 7) {
            graphics.setColor(65280);
            graphics.setFont(fontSmall);
            int cost;
            showPrice = true;
            // owned holds types, so a weapon already bought shows UPGRADES instead of its price.
            if (ArrayUtil.contains(owned, weapon)) {
                showPrice = false; // already owned: show the upgrades label instead of the price
            }
            if (showPrice) {
                // Centres the "<price> $" text horizontally, and vertically with the odd-height
                // correction. Example: width 40 and text width 20 gives x + 10; height 21 and
                // fontSmallHeight 10 gives y + 21 - 10 - 5 + 1 = y + 7.
                graphics.drawString((new StringBuffer(String.valueOf(cost = WeaponSystem.weaponPrices[weapon]))).append(" $").toString(), x + (width >> 1) - (fontSmall.stringWidth((new StringBuffer(String.valueOf(cost))).append(" $").toString()) >> 1), y + height - (height >> 1) - (fontSmallHeight >> 1) + (height % 2 != 0 ? 1 : 0), 0);
            } else if (!showPrice) {
                graphics.drawString(localizer.get("UPGRADES"), x + (width >> 1) - (fontSmall.stringWidth(localizer.get("UPGRADES")) >> 1), y + height - (height >> 1) - (fontSmallHeight >> 1) + (height % 2 != 0 ? 1 : 0), 0);
            }
        }
    }

    /**
     * Draws the six stat rows of a weapon: labels, one outlined box per level the stat has, and
     * red fills for the levels already bought. Stats with no levels show N/A. Any exception is
     * printed and the rest of the draw is skipped.
     */
    private void paintUpgradesMenu(Graphics graphics, byte weapon, int x, int y) {
        try {
            int row = 0;
            int pad = 0;
            // Draws the highlight bar behind the row at statIndex, the selected row.
            drawHighlight(graphics, x - 2, y + statIndex * fontSmallHeight, upgradeRowWidth, fontSmallHeight); // last par is height
            graphics.setFont(fontSmall);
            graphics.setColor(0xffffff);
            int boxStrokeColor = 0x888888;
            int boxSize = fontSmallHeight - 2;
            
            for (row = 0; row < statLabels.length; row++) {
                graphics.drawString(statLabels[row], x, y + row * fontSmallHeight + 1, 0);
            }
            pad = 4;
            // Splits the space left after the labels into five boxes with a gap of pad between
            // them. Example: upgradeRowWidth 100 and statLabelWidth 40 gives (100 - 4 - 40 - 20) /
            // 5 = 7.
            int step = (upgradeRowWidth - 4 - statLabelWidth - 20) / 5;
            // When the boxes would be less than 3 pixels wide, the gaps shrink to 1 pixel: for
            // width 96 and labels 70, (96 - 4 - 70 - 20) / 5 = 0, then (96 - 4 - 70 - 5) / 5 = 3.
            if (step < 3) {
                pad = 1;
                step = (upgradeRowWidth - 4 - statLabelWidth - (3 * pad + 2)) / 5;
            }
            for (row = 0; row < WeaponSystem.levelCounts[weapon].length; row++) {
                for (int col = 0; col < WeaponSystem.levelCounts[weapon][row]; col++) {
                    graphics.setColor(boxStrokeColor);
                    graphics.drawRect(x + statLabelWidth + col * (step + pad), y + row * fontSmallHeight + ((fontSmallHeight - boxSize) >> 1), step, boxSize);
                    // levelsBought is indexed here by the weapon argument and in the details box
                    // by weaponIndex; paint in mode 9 passes weaponIndex, so the two agree.
                    for (int boughtLevel = 0; boughtLevel < WeaponSystem.levelsBought[weapon][row]; boughtLevel++) {
                        graphics.setColor(0xff0000);
                        graphics.fillRect(x + statLabelWidth + boughtLevel * (step + pad) + 1, y + row * fontSmallHeight + ((fontSmallHeight - boxSize) >> 1) + 1, step - 1, boxSize - 1);
                    }
                }
                if (WeaponSystem.levelCounts[weapon][row] == 0) {
                    graphics.setColor(0xffffff);
                    graphics.drawString("N/A", x + statLabelWidth, y + row * fontSmallHeight + 1, 0);
                }
            }

        } catch (Exception e) {
            System.out.println("Error paintUpgradesMenu: " + e);
        }
    }
    
   /**
    * Scatters 20 random 3-pixel dots over a band; the game-over screen calls it every frame, so
    * the dots change every frame.
    */
   private static void drawStarfield(Graphics graphics, int bandTop, int y, int spread) {
        for (int count = 0; count < 20; count++) {
            int dotX = RandomUtil.nextInt(128);
            // The vertical position is taken from bandTop plus a random offset below spread. The y
            // argument is not used, and dotX always spans 0 to 127.
            int dotY = RandomUtil.nextInt(spread) + bandTop;
            int shade = RandomUtil.nextInt(3);
            // shade 1 gives black, while 0 and 2 give the dark red. About two thirds of the dots
            // are red.
            if (shade == 1) {
                graphics.setColor(0);
            } else {
                graphics.setColor(0x661100);
            }
            graphics.fillRect(dotX, dotY, 3, 3);
        }
    }

    /**
     * Tallies the award bonuses once per level result, guarded by awardsPending, then draws the
     * seven award rows on every call with a dark stripe behind the odd rows.
     */
    private void drawAwards(Graphics graphics, int x, int y) {
        if (awardsPending) {
            // Each bonus is granted only while achievementTimer is -1, that is, while no kill
            // banner is running.
            if (mineManiac && achievementTimer == -1) {
                awardLabels[0] = localizer.get("MINE_MANIAC");
                awardValues[0] = "+7000";
                score += 1000;
                awardGiven = true;
            }
            if (grenadeer && achievementTimer == -1) {
                awardLabels[1] = localizer.get("GRENADEER");
                awardValues[1] = "+7000";
                score += 1000;
                awardGiven = true;
            }
            // The count awards add 150 points per occurrence. Example: untouchedCount 4 gives
            // "+600" and adds 600 to score.
            if (untouchedRound && achievementTimer == -1) {
                awardLabels[2] = localizer.get("UNTOUCHED") + " " + untouchedCount + "x";
                awardValues[2] = "+" + (untouchedCount * 150);
                score += untouchedCount * 150;
                awardGiven = true;
            }
            if (unaidedRound && achievementTimer == -1) {
                awardLabels[3] = localizer.get("WITHOUT_HELP") + " " + unaidedCount + "x";
                awardValues[3] = "+" + (unaidedCount * 150);
                score += unaidedCount * 150;
                awardGiven = true;
            }
            if (classic && achievementTimer == -1) {
                awardLabels[4] = localizer.get("CLASSIC") + " " + classicCount + "x";
                awardValues[4] = "+" + (classicCount * 150);
                score += classicCount * 150;
                awardGiven = true;
            }
            if (flawlessRound && achievementTimer == -1) {
                awardLabels[6] = localizer.get("FLAWLESS") + " " + flawlessCount + "x";
                awardValues[6] = "+" + (flawlessCount * 200);
                score += flawlessCount * 200;
                awardGiven = true;
            }
            // Cleared after one pass, so score is raised only once; the level result reset sets it
            // true again.
            awardsPending = false;
        }
        if (awardGiven && awardTimer == -1) {
            awardTimer = 0;
            awardGiven = false;
        }
        for (int index = 0; index < awardLabels.length; index++) {
            if (index % 2 == 1) {
                graphics.setColor(0x111111);
                graphics.fillRect(0, y + index * fontSmall.getHeight(), 128, fontSmall.getHeight());
            }
            graphics.setColor(0xffffff);
            graphics.setFont(fontSmall);
            // Empty rows are recognised by the "" literal and drawn as a centred dash.
            if (awardLabels[index] == "") {
                graphics.drawString("-", 64 - (fontSmall.stringWidth("-") >> 1), y + index * fontSmall.getHeight(), 0);
            } else {
                graphics.drawString(awardLabels[index], 4, y + index * fontSmall.getHeight(), 0);
                graphics.drawString(awardValues[index], 128 - 4, y + index * fontSmall.getHeight(), Graphics.TOP | Graphics.RIGHT);
            }
        }
    }

   /**
    * Draw the current scene.
    */
   @Override
    public final void paint(Graphics g) {
        // Each case draws one screen. Some cases also advance timers (frameTimer, blinkTimer, the
        // banner timers, victoryTime), so for those screens paint is part of the tick.
        switch (mode) {
            case 1: {
                // The logo is centred on a black screen.
                int logoX = (128 >> 1) - (Assets.logoW >> 1);
                int logoY = (128 >> 1) - (Assets.logoH >> 1);
                g.setColor(0);
                g.fillRect(0, 0, 128, 128);
                g.drawImage(Assets.images[Assets.logoIdx], logoX, logoY, 0);
            } break;
            case 2:
                // The title background and prompt are drawn only once Assets.showMenu is set.
                if (Assets.showMenu) {
                    g.drawImage(Assets.images[Assets.menuBgIdx], 0, 0, 0);
                    g.setFont(fontSmallBold);
                    g.setColor(0xFFFFFF);
                    // The prompt sits fontSmallBoldHeight + 5 pixels above the bottom edge and is centred
                    // by half its measured width.
                    g.drawString(localizer.get("PRESS_FIVE"), (128 >> 1) - (fontSmallBold.stringWidth(localizer.get("PRESS_FIVE")) >> 1), 128 - (fontSmallBoldHeight + 5), 0);
                    // The entries are rebuilt on every paint so the list follows the current
                    // hasContinue value. With a saved game there are 6 entries, otherwise 5, and
                    // menuHeight grows by fontMediumBoldHeight per entry.
                    if (hasContinue == true) {
                        mainMenuLabels = new String[]{localizer.get("CONTINUE"), localizer.get("NEW_GAME"), localizer.get("TUTORIAL"), localizer.get("TOP_SCORE"), localizer.get("OPTIONS"), localizer.get("QUIT")};
                        menuHeight = (15 + (fontMediumBoldHeight * mainMenuLabels.length)) + 2 * Assets.lineGap;
                    }
                    else if (hasContinue == false) {
                        mainMenuLabels = new String[]{localizer.get("NEW_GAME"), localizer.get("TUTORIAL"), localizer.get("TOP_SCORE"), localizer.get("OPTIONS"), localizer.get("QUIT")};
                        menuHeight = (15 + (fontMediumBoldHeight * mainMenuLabels.length)) + 2 * Assets.lineGap;
                    }
                }
                break;
            case 3: {
                g.setColor(0);
                g.fillRect(0, 0, 128, 128);
                g.drawImage(Assets.images[Assets.menuBgIdx], 0, 0, 0);
                // frameTimer counts paints in this mode and is never reset here. slotActive[0]
                // becomes true from the 11th frame onward and then stays true.
                frameTimer++;
                if (frameTimer > 10) {
                    slotActive[0] = true;
                }
                // slotX[0] is passed as the panel's Y, so the main menu rises from below as slot
                // 0's spring settles.
                drawMenuPanel(g, 128 - listWidth, slotX[0], listWidth, menuHeight);
            } break;
            case 4: {
                // Keeps menuRow inside the four pause entries.
                if (menuRow > 3) {
                    menuRow = 0;
                } else {
                    if (menuRow < 0) {
                        menuRow = 3;
                    }
                }
                if (!leavingPause) {
                    renderPauseMenu(g);
                }
                else {
                    renderPauseMenuClosing(g);
                }
            } break;
            case 5:
                // The clip keeps the topBarHeight rows at the top and the bottomMargin rows at the
                // bottom out of the world view. This first clip is one pixel shorter than the one
                // set before rendering.
                g.setClip(0, topBarHeight + 4, 128, 128 - bottomMargin - topBarHeight - 5);
                // The renderer offset is the negated camera position, so moving the camera right
                // shifts the world left. The extra 4 matches the 4-pixel gap below topBarHeight in
                // the clip.
                levelLoader.levelRenderer.offsetX = -LevelLoader.cameraX;
                levelLoader.levelRenderer.offsetY = -(LevelLoader.cameraY + 4);
                // Copies used by drawSorted for the pool sprites; shakeScreen may add jitter to
                // them next.
                cameraX = LevelLoader.cameraX;
                cameraY = LevelLoader.cameraY;
                if (WeaponSystem.shakePending) {
                    shakeScreen();
                }
                g.setClip(0, topBarHeight + 4, 128, 128 - bottomMargin - topBarHeight - 4);
                // Draw order: level, popups, floating power-ups, rings, sorted figures and
                // sprites, shots, floating texts. Later items cover earlier ones.
                levelLoader.levelRenderer.drawLevel(g);
                ParticleSystem.drawPopups(g);
                PowerUpManager.drawFloating(g);
                PowerUpManager.drawRings(g);
                drawSorted(g);
                WeaponSystem.drawShots(g);
                drawFloatingTexts(g);
                ParticleSystem.update();
                // A hit counts toward the accuracy screen only while gunFired is set and a shot
                // landed this frame.
                if (gunFired && WeaponSystem.entityHit) {
                    hitCount++;
                }
                // Fires the pending shots and emits hit or muzzle sparks. This runs inside paint,
                // so shots happen once per frame drawn.
                drawEffects(g);
                ParticleSystem.drawParticles(g);
                WeaponSystem.drawExplosions(g);
                WeaponSystem.updateShots();
                if (stage == 9) {
                    // If facing is outside 0..3, beamOffsetX and beamOffsetY keep their values from
                    // an earlier frame.
                    switch (LevelLoader.figures[1].facing) {
                        case 0:
                            beamOffsetX = 0;
                            beamOffsetY = -(LevelLoader.figures[1].spriteHeight / 2);
                            break;
                        case 1:
                            beamOffsetX = 0;
                            beamOffsetY = -(Assets.heroSpriteHeight - 3);
                            break;
                        case 2:
                            beamOffsetX = LevelLoader.figures[1].spriteWidth >> 1;
                            beamOffsetY = -(LevelLoader.figures[1].spriteHeight / 2);
                            break;
                        case 3:
                            beamOffsetX = -(LevelLoader.figures[1].spriteWidth >> 1);
                            beamOffsetY = -(LevelLoader.figures[1].spriteHeight / 2);
                            break;
                    }
                    if (stage == 9) {
                        if (LevelLoader.figures[1].health > 0) {
                            switch (LevelLoader.figures[1].variant) {
                                case 0:
                                    // The beam shows only once actionTick passes 10 while the
                                    // figure is lunging. beamActive records whether it is active,
                                    // and the else branch clears it.
                                    if (LevelLoader.figures[1].actionTick > 10 && LevelLoader.figures[1].lunging) {
                                        beamActive = true;
                                        drawJaggedLine(g, 10, LevelLoader.figures[0].worldX - LevelLoader.cameraX, LevelLoader.figures[0].worldY - LevelLoader.cameraY - 20, LevelLoader.figures[1].worldX - LevelLoader.cameraX + beamOffsetX, LevelLoader.figures[1].worldY - LevelLoader.cameraY + beamOffsetY, 0xff6622, 0xffbb22);
                                        drawJaggedLine(g, 10, LevelLoader.figures[0].worldX - LevelLoader.cameraX, LevelLoader.figures[0].worldY - LevelLoader.cameraY - 20, LevelLoader.figures[1].worldX - LevelLoader.cameraX + beamOffsetX, LevelLoader.figures[1].worldY - LevelLoader.cameraY + beamOffsetY, 0xff6622, 0xffbb22);
                                        // Values of 0 or below set the particle direction to -1
                                        // and positive values to +1, so the sparks spread to
                                        // both sides.
                                        int sparkVx = RandomUtil.nextSigned(8);
                                        ParticleSystem.emit(LevelLoader.figures[0].worldX, LevelLoader.figures[0].worldY - 20, LevelLoader.figures[0].worldY - 20 + 15, sparkVx, -(10 + RandomUtil.nextInt(8)), sparkVx <= 0 ? -1 : 1, 5, 1 + RandomUtil.nextInt(2), 0xff8833, 0);
                                        // While the beam shows, the hero loses 2 health on each
                                        // odd actionTick.
                                        if (LevelLoader.figures[1].actionTick % 2 == 1) {
                                            LevelLoader.hero.health -= 2;
                                        }
                                    }
                                    else {
                                        beamActive = false;
                                    }
                                    break;
                            }
                        }
                    }
                }
                // The digging zombies are drawn after the world and effects, so they cover them.
                paintZombieDigging(g);
                if (stage == 9) {
                    if (LevelLoader.figures[1].health > 0) {
                        drawBossHealthBar(g);
                    }
                    else if (LevelLoader.figures[1].health <= 0) {
                        int burstVx = RandomUtil.nextSigned(15);
                        // Runs on every frame after figures[1] falls, adding one large white burst
                        // each time.
                        ParticleSystem.emit(LevelLoader.figures[1].worldX - (LevelLoader.figures[1].spriteWidth >> 1), LevelLoader.figures[1].worldY - (LevelLoader.figures[1].spriteHeight >> 1), LevelLoader.figures[1].worldY, burstVx, -(30 + RandomUtil.nextInt(12)), burstVx <= 0 ? -4 : 4, 20, 0, 0xffffff, 1);
                        LevelLoader.figures[1].special = false;
                        LevelLoader.figures[1].alive = false;
                    }
                }
                drawChargeBar(g, 5, 30);
                g.setClip(0, topBarHeight + 4, 128, 128 - bottomMargin - topBarHeight - 5);
                drawPowerUpArrows(g);
                drawEnemyArrows(g);
                PowerUpManager.drawIcons(g);
                int bannerX = 64;
                int bannerY = topBarHeight + 20;
                // comboRaised is a one-shot request. It is cleared even when comboMultiplier is not
                // one of the listed milestones. A milestone banner starts only if no banner is
                // showing, which is when comboBannerTimer is -1.
                if (comboRaised) {
                    // Banners appear only at multiples of 5 from 5 to 30.
                    switch(comboMultiplier) {
                        case 5:
                            if (comboBannerTimer == -1) {
                                comboBannerText = localizer.get("SCORE") + " " + localizer.get("MULTIPLIER") + " " + 5 + "x";
                                comboBannerColor= 0x3388CC;
                                comboBannerColor2= 0xFF9922;
                                comboBannerReady = true;
                            }
                            break;
                        case 10:
                            if (comboBannerTimer == -1) {
                                comboBannerText = localizer.get("SCORE") + " " + localizer.get("MULTIPLIER") + " " + 10 + "x";
                                comboBannerColor= 0xCC2222;
                                comboBannerColor2= 0xFFCC44;
                                comboBannerReady = true;
                            }
                            break;
                        case 15:
                            if (comboBannerTimer == -1) {
                                comboBannerText = localizer.get("SCORE") + " " + localizer.get("MULTIPLIER") + " " + 15 + "x";
                                comboBannerColor= 0x33CC44;
                                comboBannerColor2= 0x004488;
                                comboBannerReady = true;
                            }
                            break;
                        case 20:
                            if (comboBannerTimer == -1) {
                                comboBannerText = localizer.get("SCORE") + " " + localizer.get("MULTIPLIER") + " " + 20 + "x";
                                comboBannerColor= 0xFF5533;
                                comboBannerColor2= 0x66AA33;
                                comboBannerReady = true;
                            }
                            break;
                        case 25:
                            if (comboBannerTimer == -1) {
                                comboBannerText = localizer.get("SCORE") + " " + localizer.get("MULTIPLIER") + " " + 25 + "x";
                                comboBannerColor= 0x6644DD;
                                comboBannerColor2= 0x9966EE;
                                comboBannerReady = true;
                            }
                            break;
                        case 30:
                            if (comboBannerTimer == -1) {
                                comboBannerText = localizer.get("SCORE") + " " + localizer.get("MULTIPLIER") + " " + 30 + "x";
                                comboBannerColor= 0xffffff;
                                comboBannerColor2= 0x000000;
                                comboBannerReady = true;
                            }
                            break;
                    }
                    comboRaised = false;
                }
                // comboBannerTimer uses -1 as the idle value. Setting it to 0 starts a banner, and
                // it returns to -1 once it reaches comboBannerDuration.
                if (comboBannerReady && comboBannerTimer == -1) {
                    comboBannerTimer = 0;
                    comboBannerReady = false;
                }
                if (comboBannerTimer != -1) {
                    comboBannerTimer++;
                    // Steady colour first, then blink between the two colours.
                    if (comboBannerTimer < 20) {
                        g.setColor(comboBannerColor);
                    }
                    else if (comboBannerTimer > 20) {
                        if (comboBannerTimer % 2 == 0) {
                            g.setColor(comboBannerColor);
                        }
                        if (comboBannerTimer % 2 == 1) {
                            g.setColor(comboBannerColor2);
                        }
                    }
                    g.setFont(fontSmallBold);
                    g.drawString(comboBannerText, bannerX - (fontSmallBold.stringWidth(comboBannerText) >> 1), bannerY - (fontSmallBold.getHeight() >> 1), 0);
                    if (comboBannerTimer >= comboBannerDuration) {
                        comboBannerTimer = -1;
                    }
                }
                // The achievement banner uses the same timing scheme as the combo banner, shifted
                // down by fontMediumHeight so the two don't overlap.
                bannerX = 64;
                bannerY = topBarHeight + 20 + fontMediumHeight;
                // The checks run in order and all of them can fire in one frame. For example, 12 or
                // more zombie kills together with 6 or more ghost kills adds both +500 and +900,
                // and only the last message set is shown. The bonus is added to score immediately,
                // not when the banner is shown.
                if (achievementPending) {
                    if (zombieKills >= 7 && zombieKills < 12 && achievementTimer == -1) {
                        achievementText = "MULTI ZOMBIE" + localizer.get("KILL") + "(+200)";
                        score += 200;
                        achievementColor= 0xffffff;
                        achievementColor2= 0x000000;
                        achievementReady = true;
                    }
                    if (zombieKills >= 12 && achievementTimer == -1) {
                        achievementText = "MEGA ZOMBIE" + localizer.get("KILL") + "(+500)";
                        score += 500;
                        achievementColor= 0xffffff;
                        achievementColor2= 0xff0000;
                        achievementReady = true;
                    }
                    if (ghostKills >= 3 && ghostKills < 6 && achievementTimer == -1) {
                        achievementText = "MULTI GHOST" + localizer.get("KILL") + "(+400)";
                        score += 400;
                        achievementColor= 0xffffff;
                        achievementColor2= 0x000000;
                        achievementReady = true;
                    }
                    if (ghostKills >= 6 && achievementTimer == -1) {
                        achievementText = "MEGA GHOST" + localizer.get("KILL") + "(+900)";
                        score += 900;
                        achievementColor= 0xffffff;
                        achievementColor2= 0xff0000;
                        achievementReady = true;
                    }
                    achievementPending = false;
                }
                if (achievementReady && achievementTimer == -1) {
                    achievementTimer = 0;
                    achievementReady = false;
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
                    g.setFont(fontSmallBold);
                    g.drawString(achievementText, bannerX - (fontSmallBold.stringWidth(achievementText) >> 1), bannerY - (fontSmallBold.getHeight() >> 1), 0);
                    if (achievementTimer >= achievementDuration) {
                        achievementTimer = -1;
                    }
                }
                if (stage == 9 && LevelLoader.hero.health > 0 && LevelLoader.figures[1].health <= 0) {
                    // victoryTime adds up elapsed milliseconds after the stage-9 figure is defeated
                    // with the hero still alive. The awards panel appears once more than 2000 have
                    // accumulated, and victoryTime is never reset here.
                    victoryTime += frameTime;
                    if (victoryTime > 2000) {
                        drawStoryBox(g, fontSmall, "", "", 0, topBarHeight + 4, 128, fontMediumBoldHeight + 2 + 8 * fontSmallHeight, 0xffffff, true);
                        drawAwards(g, 0, topBarHeight + 6 + fontMediumBoldHeight);
                        g.setColor(0x330000);
                        g.fillRect(0, topBarHeight + 6, 128, fontMediumBoldHeight);
                        g.setFont(fontMediumBold);
                        g.setColor(0xffffff);
                        g.drawString(localizer.get("ACHIEVEMENTS"), (128 >> 1) - (fontMediumBold.stringWidth(localizer.get("ACHIEVEMENTS")) >> 1), topBarHeight + 6, 0);
                    }
                }
                // The HUD bars are drawn last, over the world, each under its own clip.
                drawPanels(g);
                // Clears the flag so drawPanels runs its normal pass on the next frame.
                dirty = false;
                break;
            case 6:
                renderWorld(g);
                break;
            case 7:
                // shopPanelHeight is the screen height left between the top band (topBarHeight) and
                // the bottom bar (bottomMargin).
                shopPanelHeight = 128 - topBarHeight - bottomMargin;
                int gridIndent = 5;
                fontSmallBold.getHeight();
                // The level is drawn behind the shop as a still background.
                g.setClip(0, topBarHeight, 128, 128 - topBarHeight - bottomMargin);
                levelLoader.levelRenderer.drawLevel(g);
                drawSorted(g);
                drawPanels(g);
                g.setFont(fontSmall);
                contentY = topBarHeight + 4;
                g.setClip(0, 0, 128, 128);
                // The shop box slides in from the left with slot 2: its X is slotX[2] -
                // slotTarget[2], which starts at -64 and ends at 0.
                drawBox(g, slotX[2] - slotTarget[2], contentY, 128, shopPanelHeight, 0);
                int cursorX = 0, cursorY = 0;
                // The upgrade cursor wraps in the range 0..7. Indices 0..3 are the left column and
                // 4..7 the right column, which is offset by one gridCellWidth. Each row is
                // gridCellHeight pixels tall.
                if (weaponIndex > 7) {
                    weaponIndex = 0;
                }
                if (weaponIndex < 0) {
                    weaponIndex = 7;
                }
                if (weaponIndex >= 0 && weaponIndex <= 3) {
                    cursorX = (slotX[2] - slotTarget[2]) + gridIndent;
                    cursorY = contentY + Assets.lineGap - 12 + 1 + weaponIndex * gridCellHeight;
                }
                else if (weaponIndex >= 4 && weaponIndex <= 7) {
                    cursorX = (slotX[2] - slotTarget[2]) + gridIndent + gridCellWidth;
                    cursorY = contentY + Assets.lineGap - 12 + 1 + (weaponIndex - 4) * gridCellHeight;
                }
                drawGrid(g, slotX[2] - slotTarget[2] + gridIndent - 1, contentY + Assets.lineGap - 10 + 1, 116, shopPanelHeight - 2 * Assets.lineGap + 14 - 1 + 4);
                g.setColor(0xff0000);
                g.drawRect(cursorX, cursorY - 1, gridCellWidth, gridCellHeight);
                g.setColor(0x3D010B);
                g.fillRect(cursorX + 1, cursorY - 1 + 1, gridCellWidth - 1, gridCellHeight - 1);
                // The icons start two pixels above contentY so they line up with the grid rows.
                drawIcons(g, contentY - 2);
                // If the details box would not fit under the cursor cell before the bottom bar, it
                // is drawn above the cell instead.
                if (cursorY + gridCellHeight + fontSmallHeight + 6 >= 128 - bottomMargin) {
                    drawUpgradeDetails(g, weaponIndex, cursorX + 4, cursorY - (fontSmallHeight + 6 + 1), fontSmall.stringWidth(localizer.get("UPGRADES")) + 6, fontSmallHeight + 6);
                }
                else {
                    drawUpgradeDetails(g, weaponIndex, cursorX + 4, cursorY + gridCellHeight, fontSmall.stringWidth(localizer.get("UPGRADES")) + 6, fontSmallHeight + 6);
                }
                drawProgressBar(g);
                drawLevelEndPanel(g, 128);
                g.setFont(fontSmall);
                g.setColor(0xffffff);
                int moneyBoxWidth = fontSmall.stringWidth("99999 $") + 8;
                drawLabelBox(g, "", 128 - moneyBoxWidth, 0, moneyBoxWidth, topBarHeight);
                // Right-aligned, so the amount ends at x 124.
                g.drawString(money + " $", 124, (topBarHeight - fontSmallHeight >> 1) + nudgeY, Graphics.TOP | Graphics.RIGHT);
                break;
            case 8:
                // This clip ends topBarHeight pixels lower than the one in mode 5, inside the
                // bottom bar; drawPanels redraws the bar afterwards.
                g.setClip(0, topBarHeight + 4, 128, 128 - bottomMargin - 4);
                levelLoader.levelRenderer.drawLevel(g);
                ParticleSystem.drawPopups(g);
                PowerUpManager.drawFloating(g);
                WeaponSystem.drawShots(g);
                drawSorted(g);
                drawFloatingTexts(g);
                ParticleSystem.drawParticles(g);
                WeaponSystem.drawExplosions(g);
                // The beam offsets come from the last mode 5 frame, since only mode 5 updates
                // them.
                if (stage == 9 && LevelLoader.figures[1].variant == 0) {
                    if (LevelLoader.figures[1].actionTick > 10 && LevelLoader.figures[1].lunging) {
                        beamActive = true;
                        drawJaggedLine(g, 10, LevelLoader.figures[0].worldX - LevelLoader.cameraX, LevelLoader.figures[0].worldY - LevelLoader.cameraY - 20, LevelLoader.figures[1].worldX - LevelLoader.cameraX + beamOffsetX, LevelLoader.figures[1].worldY - LevelLoader.cameraY + beamOffsetY, 0xff6622, 0xffbb22);
                        drawJaggedLine(g, 10, LevelLoader.figures[0].worldX - LevelLoader.cameraX, LevelLoader.figures[0].worldY - LevelLoader.cameraY - 20, LevelLoader.figures[1].worldX - LevelLoader.cameraX + beamOffsetX, LevelLoader.figures[1].worldY - LevelLoader.cameraY + beamOffsetY, 0xff6622, 0xffbb22);
                        int sparkVx = RandomUtil.nextSigned(8);
                        ParticleSystem.emit(LevelLoader.figures[0].worldX, LevelLoader.figures[0].worldY - 20, LevelLoader.figures[0].worldY - 20 + 15, sparkVx, -(10 + RandomUtil.nextInt(8)), sparkVx <= 0 ? -1 : 1, 5, 1 + RandomUtil.nextInt(2), 0xff8833, 0);
                    }
                    else {
                        beamActive = false;
                    }
                }
                paintZombieDigging(g);
                drawBossHealthBar(g);
                drawChargeBar(g, 5, 30);
                drawPowerUpArrows(g);
                drawEnemyArrows(g);
                drawProgressBar(g);
                // drawPanels is called twice: first with dirty set, then without it. This
                // lets it draw in two passes, and the flag is left false afterwards.
                dirty = true;
                drawPanels(g);
                dirty = false;
                drawPanels(g);
                g.setClip(0, 0, 128, 128);
                PowerUpManager.drawIcons(g);
                drawLevelEndPanel(g, 128);
                // Starts the slot-1 panel slide that run steps in mode 8.
                slotActive[1] = true;
                break;
            case 9: {
                g.setClip(0, topBarHeight, 128, 128 - topBarHeight - bottomMargin);
                boxHeight = fontSmallBoldHeight + 6;
                contentX = 0;
                contentY = topBarHeight + 4;
                shopPanelHeight = 128 - topBarHeight - bottomMargin;
                drawBox(g, 0, contentY, 128, shopPanelHeight, 0);
                drawPanels(g);
                g.setClip(0, topBarHeight, 128, shopPanelHeight);
                contentX = 0;
                // contentX and contentY are assigned several times here. Only the last values (2
                // and topBarHeight + 14) are used below.
                contentY = topBarHeight + 4 + Assets.lineGap - 7;
                contentX = 2;
                contentY = topBarHeight + 14;
                // The stat rows start half a grid cell in from the left.
                paintUpgradesMenu(g, weaponIndex, (contentX + (Assets.cellW / 2)), contentY);
                drawProgressBar(g);
                drawLevelEndPanel(g, 128);
                // The selected weapon index is also the frame number of the icon sprite, so the
                // sprite needs at least 8 frames.
                g.setFont(fontSmallBold);
                boxHeight = Assets.iconHeight + 8;
                boxWidth = Assets.iconSize + 8;
                menuX = 62;
                int boxX = slotX[1] - boxWidth / 2;
                // boxTop equals topBarHeight, so every "topBarHeight - boxTop" term is 0 and the
                // icon box is drawn at the very top of the screen.
                byte boxTop = topBarHeight;
                g.setColor(0x000000);
                g.drawRect(boxX, topBarHeight - boxTop, boxWidth, boxHeight - 1);
                g.setColor(0x767676);
                g.drawRect(boxX + 1, topBarHeight + 1 - boxTop, boxWidth, boxHeight - 3);
                g.setColor(0x2b2b2b);
                g.fillRect(boxX + 2, topBarHeight + 2 - boxTop, boxWidth + 1, boxHeight - 3);
                g.setColor(0x424242);
                g.drawLine(boxX + 1 + boxWidth, topBarHeight + 1 - boxTop, boxX + 1 + boxWidth, topBarHeight + boxHeight - 1 - boxTop);
                g.setColor(0x343434);
                g.fillRect(boxX + 3, topBarHeight + 4 - boxTop, boxWidth - 4, Assets.iconHeight + 2);
                g.setColor(0x000000);
                g.drawRect(boxX + 3, topBarHeight + 3 - boxTop, boxWidth - 4, Assets.iconHeight + 2);
                Assets.sprites[Assets.weaponIconSprite].setFrame(weaponIndex);
                Assets.sprites[Assets.weaponIconSprite].setPosition(boxX + 2 + (boxWidth >> 1) - (Assets.iconSize >> 1), topBarHeight + (boxHeight >> 1) - (Assets.iconHeight >> 1) - boxTop);
                Assets.sprites[Assets.weaponIconSprite].paint(g);
                g.setFont(fontSmall);
                g.setColor(0xffffff);
                moneyBoxWidth = fontSmall.stringWidth("99999 $") + 8;
                drawLabelBox(g, "", 128 - moneyBoxWidth, 0, moneyBoxWidth, topBarHeight);
                g.drawString(money + " $", 124, (topBarHeight - fontSmallHeight >> 1) + nudgeY, Graphics.TOP | Graphics.RIGHT);
                // If the details box would reach the bottom bar, it is flipped above the row. Its
                // height is 3 * fontSmallHeight + 6.
                if (contentY + statIndex * fontSmallHeight + fontSmallHeight + 4 + (3 * fontSmallHeight + 6) >= 128 - bottomMargin) {
                    drawUpgradeDetails(g, weaponIndex, (contentX + (Assets.cellW / 2)) + 5, (contentY + statIndex * fontSmallHeight) - (3 * fontSmallHeight + 6) - 2, upgradeRowWidth + 8, 3 * fontSmallHeight + 6);
                }
                else {
                    drawUpgradeDetails(g, weaponIndex, (contentX + (Assets.cellW / 2)) + 5, (contentY + statIndex * fontSmallHeight) + fontSmallHeight + 4, upgradeRowWidth + 8, 3 * fontSmallHeight + 6);
                }
            } break;
            case 10:
                // The level intro draws once, then immediately switches to mode 16 and triggers an
                // asset reload. Without a matching level (not in 0..4) only the fill is
                // drawn.
                if (Assets.levelImagesLoaded == true) {
                    levelScreenShown = true;
                    g.fillRect(0, 0, 128, 128);
                    g.setClip(0, 0, 128, 128);
                    if (currentLevel == 0) {
                        g.drawImage(Assets.images[Assets.bgLevel0], 3, 5, 0);
                        g.drawImage(Assets.images[Assets.overlayIdx], 0, 0, 0);
                    }
                    else if (currentLevel == 1) {
                        g.drawImage(Assets.images[Assets.bgLevel1], 3, 5, 0);
                        g.drawImage(Assets.images[Assets.overlayIdx], 0, 0, 0);
                    }
                    else if (currentLevel == 2) {
                        g.drawImage(Assets.images[Assets.bgLevel2], 3, 5, 0);
                        g.drawImage(Assets.images[Assets.overlayIdx], 0, 0, 0);
                    }
                    else if (currentLevel == 3) {
                        g.drawImage(Assets.images[Assets.bgLevel3], 3, 5, 0);
                        g.drawImage(Assets.images[Assets.overlayIdx], 0, 0, 0);
                    }
                    else if (currentLevel == 4) {
                        g.drawImage(Assets.images[Assets.bgLevel4], 3, 5, 0);
                        g.drawImage(Assets.images[Assets.overlayIdx], 0, 0, 0);
                    }
                    mode = 16;
                    // The loading bar is started from inside paint. Mode 16 then shows the progress
                    // of loadGameSprites using Assets.loadStepsDone and Assets.loadStepsTotal.
                    Assets.startLoadingBar();
                    Assets.loadGameOverImage();
                }
                break;
            case 12: {
                if (optionIndex > 4) {
                    optionIndex = 0;
                }
                if (optionIndex < 0) {
                    optionIndex = 4;
                }
                log("btOptionsSelected: " + optionIndex);
                // Opened from the title screen, the options panel sits at the bottom edge over the
                // menu background. Opened from play, it sits above the bottom bar (optionsLift =
                // bottomMargin) over the frozen game view.
                if (!fromPauseMenu) {
                    optionsLift = 0;
                }
                else if (fromPauseMenu) {
                    optionsLift = bottomMargin;
                }
                // The panel height: one fontSmallHeight per option, two line gaps and 4 pixels of
                // padding.
                optionsPanelHeight = (fontSmallHeight * optionItems.length) + (2 * Assets.lineGap) + 4;
                if (!fromPauseMenu) {
                    g.drawImage(Assets.images[Assets.menuBgIdx], 0, 0, 0);
                }
                else if (fromPauseMenu) {
                    g.setClip(0, topBarHeight + 4, 128, 128 - bottomMargin - 4);
                    levelLoader.levelRenderer.drawLevel(g);
                    ParticleSystem.drawPopups(g);
                    PowerUpManager.drawFloating(g);
                    WeaponSystem.drawShots(g);
                    drawSorted(g);
                    drawFloatingTexts(g);
                    ParticleSystem.drawParticles(g);
                    WeaponSystem.drawExplosions(g);
                    drawBossHealthBar(g);
                    drawChargeBar(g, 5, 30);
                    drawPowerUpArrows(g);
                    drawEnemyArrows(g);
                    drawProgressBar(g);
                    dirty = true;
                    drawPanels(g);
                    dirty = false;
                    drawPanels(g);
                    g.setClip(0, 0, 128, 128);
                    PowerUpManager.drawIcons(g);
                    slotActive[0] = true;
                }
                if (fromPauseMenu) {
                    slotX[0] = (128 - bottomMargin) - optionsPanelHeight;
                }
                // The panel's bottom edge sits at 128 - optionsLift: the screen edge when opened
                // from the title, or the top of the bottom bar when opened from play.
                drawBox(g, 128 - listWidth, (128 - optionsPanelHeight) - optionsLift, listWidth, optionsPanelHeight, 0);
                g.setColor(0xff0000);
                g.drawRect((128 - listWidth) + 10, ((128 - optionsPanelHeight) + 10) - optionsLift, (listWidth - 10) - 21, (optionsPanelHeight - 10) - Assets.lineGap);
                int cursorWidth = listWidth - 6;
                int cursorHeight = fontSmallHeight;
                int rowStep = fontSmallHeight + optionsSpacing;
                int cursorPadY = 2;
                int cursorPadX = 4;
                optionsHeight = optionsPanelHeight - 10 - Assets.lineGap;
                g.setFont(fontSmall);
                // Each option row is fontSmallHeight + optionsSpacing pixels below the one before
                // it, and the cursor is moved down by that step times optionIndex.
                drawHighlight(g, ((128 - listWidth) + 10 + cursorPadX), ((128 - optionsHeight) - Assets.lineGap + cursorPadY + (optionIndex * rowStep) - optionsLift), (cursorWidth - 10 - Assets.cellW), cursorHeight);
                drawOptions(g);
                menuX = (((128 - weaponBoxWidth - 4) >> 1) - 0);
                boxHeight = bottomMargin;
                int boxY = (128 - bottomMargin);
                g.setFont(fontSmall);
                // The SAVE button at the bottom right matches the right soft key, which saves the
                // settings and leaves the screen.
                int saveWidth = (fontSmall.stringWidth(localizer.get("SAVE")) + 8);
                g.setColor(0x767676);
                g.drawRect(128 - (saveWidth + 2), boxY + 1, saveWidth, boxHeight - 3);
                g.setColor(0x2b2b2b);
                g.fillRect(128 - (saveWidth + 1), boxY + 2, saveWidth + 1, boxHeight - 3);
                g.setColor(0x424242);
                g.drawLine(126, boxY + 1, 126, boxY + boxHeight - 2);
                g.setColor(0x343434);
                // This fill uses bottomBarY, while the outline next to it uses boxY + 3, so the two
                // line up only when bottomBarY + 1 equals boxY.
                g.fillRect((128 - saveWidth + 1), bottomBarY + 1 + 3, (saveWidth - 4), buttonHeight);
                g.setColor(0x000000);
                g.drawRect((128 - saveWidth), boxY + 3, (saveWidth - 3), buttonHeight);
                g.setColor(0xffffff);
                g.drawString(localizer.get("SAVE"), (128 - saveWidth) + (saveWidth >> 1) - (fontSmall.stringWidth(localizer.get("SAVE")) >> 1) + ((fontSmall.stringWidth(localizer.get("SAVE")) >> 1) % 2 != 0 ? 1 : 0), buttonY, 0);
            } break;
            case 14:
                if (Assets.levelImagesLoaded == true) {
                    g.setColor(0x000000);
                    g.fillRect(0, 0, 128, 128);
                    // Level 4 picture and overlay, then the news box with the final text from the
                    // mode 14 branch of drawNewsBox.
                    g.drawImage(Assets.images[Assets.bgLevel4], 6, (128 >> 1) - (Assets.overlayH >> 1) + 9, 0);
                    g.drawImage(Assets.images[Assets.overlayIdx], 0, (128 >> 1) - (Assets.overlayH >> 1), 0);
                    drawNewsBox(g, 3, (128 >> 1) + (Assets.imgOffset >> 1) - 60, 128 - (4 + 2));
                }
                break;
            case 15:
                // The result screen waits 120 frames (60 * 2). Until then only the starfield is
                // drawn. Once the game-over picture is loaded, its branch breaks early and skips
                // the starfield.
                if (exitTimer >= 60 * 2) {
                    exitReady = true;
                    if (!Assets.gameOverImageLoaded) {
                        Assets.startLoadingBar();
                        Assets.loadGameOverImage();
                    }
                    else {
                        g.drawImage(Assets.images[Assets.gameOverBg], 0, 0, 0);
                        drawStoryBox(g, fontSmall, localizer.get("ACHIEVED_SCORE") + ": " + (score + money), localizer.get("TRY_AGAIN"), 0, 128 - (3 * (fontSmallHeight + 4)), 128, 3 * (fontSmallHeight + 4), 0xffffff, true);
                        break;
                    }
                }
                else {
                    exitReady = false;
                }
                drawStarfield(g, topBarHeight + 4, 128, 128 - topBarHeight - bottomMargin - 4);
                break;
            case 16:
                g.setColor(0x000000);
                // Clears only the screen below Assets.imgOffset.
                g.fillRect(0, 0 + Assets.imgOffset, 128, 128 - Assets.imgOffset);
                if (!Assets.resourcesLoaded) {
                    g.setClip(0, 0, 128, 128);
                    g.setFont(fontSmallBold);
                    // The bar is drawn only while loading progress is valid. loadStepsDone is
                    // scaled against loadStepsTotal - 1, so the bar is full on the last step. With
                    // loadStepsTotal equal to 1, the range passed to scale is 0.
                    if (Assets.loadStepsTotal > 0 && Assets.loadStepsDone <= Assets.loadStepsTotal) {
                        // Example: with loadStepsTotal 10 and 5 steps done, scale(5, 9, 119) = 66
                        // pixels; with 9 done the bar is 119, full.
                        int width = scale(Assets.loadStepsDone, (Assets.loadStepsTotal - 1), 119);
                        int x = 4 - 1, y = 110 + 5, w = 122 - 2, h = 8;
                        g.setFont(fontMedium);
                        g.setColor(0x000000);
                        g.fillRect(x, y, w, h);
                        g.setColor(0xffffff);
                        g.drawRect(x, y, w, h - 1);
                        g.setColor(0x8d0000);
                        g.fillRect(x + 1, y + 2, width, h - 4);
                        g.setColor(0x560000);
                        g.fillRect(x + 1, y + 5, width, 1);
                        g.setColor(0x000000);
                        g.fillRect(((128 >> 1) - (fontSmallBold.stringWidth(localizer.get("LOADING")) >> 1)), 114 - (fontSmallBoldHeight + 2), fontSmallBold.stringWidth(localizer.get("LOADING")), fontSmallBoldHeight);
                        g.setColor(0xffffff);
                        g.drawString(localizer.get("LOADING"), (128 >> 1) - (fontSmallBold.stringWidth(localizer.get("LOADING")) >> 1), 114 - (fontSmallBoldHeight + 2), 0);
                    }
                    g.setClip(0, 0, 128, 128);
                }
                else {
                    g.setClip(0, 0, 128, 128);
                    g.setFont(fontSmallBold);
                    g.setColor(0xffffff);
                    g.drawString(localizer.get("PRESS_FIVE"), (128 >> 1) - (fontSmallBold.stringWidth(localizer.get("PRESS_FIVE")) >> 1), 128 - (fontSmallBoldHeight + 2), 0);
                    // Places the news box under the prompt Y, or pulls it up so it ends above the
                    // PRESS_FIVE line when it would run off the bottom.
                    if (Assets.promptY + 5 + 10 + promptHeight + 2 + fontSmallBoldHeight > 128) {
                        drawNewsBox(g, 3, 128 - promptHeight - fontSmallBoldHeight - 2, 128 - (4 + 2));
                    }
                    else {
                        drawNewsBox(g, 3, Assets.promptY + 5 + 10, 128 - (4 + 2));
                    }
                }
                break;
            case 17:
                drawDialog(g);
                break;
            case 18: {
                if (Assets.levelImagesLoaded) {
                    g.setClip(0, 0, 128, 128);
                    g.setColor(0x000000);
                    g.fillRect(0, 0, 128, 128);
                    // 250 grey pixels at new random spots every frame give a flickering static
                    // background.
                    for (int i = 0; i < 250; i++) {
                        int starX = RandomUtil.nextInt(128), starY = RandomUtil.nextInt(128);
                        g.setColor(0x555555);
                        g.drawLine(starX, starY, starX, starY);
                    }
                    int visibleLines = 3;
                    // Three rows plus two line gaps plus 3 pixels; the text box is centred using
                    // this height.
                    int panelHeight = (visibleLines * fontSmallHeight) + (2 * Assets.lineGap) + visibleLines;
                    if (currentLevel == 0) {
                        g.drawImage(Assets.images[Assets.bgLevel0], 64 - (Assets.imgW >> 1), 0, 0);
                    }
                    else if (currentLevel == 1) {
                        g.drawImage(Assets.images[Assets.bgLevel1], 64 - (Assets.imgW >> 1), 0, 0);
                    }
                    else if (currentLevel == 2) {
                        g.drawImage(Assets.images[Assets.bgLevel2], 64 - (Assets.imgW >> 1), 0, 0);
                    }
                    else if (currentLevel == 3) {
                        g.drawImage(Assets.images[Assets.bgLevel3], 64 - (Assets.imgW >> 1), 0, 0);
                    }
                    g.setFont(fontSmall);
                    g.setColor(0xffffff);
                    drawStoryBox(g, fontSmall, "", "", 0, (64 - ((panelHeight + Assets.imgOffY) >> 1)) + (Assets.imgOffY), 128, (3 * fontSmallHeight) + 10 + 10, 0xffffff, false);
                    int textMargin = 5;
                    g.setColor(0xffffff);
                    g.drawString("" + localizer.get("FIRED_SHOTS_SMALL") + ": ", textMargin + 3, (64 - ((panelHeight + Assets.imgOffY) >> 1) + (Assets.imgOffY) + 5 + 0), 0);
                    g.drawString("" + localizer.get("HITS_SMALL") + ": ", textMargin + 3, (64 - ((panelHeight + Assets.imgOffY) >> 1) + (Assets.imgOffY) + fontSmallHeight + 5 + 5), 0);
                    g.drawString("" + localizer.get("ACCURACY") + ": ", textMargin + 3, (64 - ((panelHeight + Assets.imgOffY) >> 1) + (Assets.imgOffY) + (2 * (fontSmallHeight + 5)) + 5), 0);
                    // The counts are right-aligned against x 120.
                    g.drawString("" + shotCount, (128 - 8), (64 - ((panelHeight + Assets.imgOffY) >> 1) + (Assets.imgOffY) + 5), Graphics.TOP | Graphics.RIGHT);
                    g.drawString("" + hitCount, (128 - 8), (64 - ((panelHeight + Assets.imgOffY) >> 1) + (Assets.imgOffY) + fontSmallHeight + 5 + 5), Graphics.TOP | Graphics.RIGHT);
                    g.setColor(0xff0000);
                    g.setClip(0, 0, 128, 128);
                    // Levels 0 to 2 offer NEXT_ROUND, and level 3, the last, offers CONTINUE.
                    if (currentLevel < 3) {
                        g.drawString(localizer.get("NEXT_ROUND"), (128 - textMargin), 128 - (fontSmallHeight + 3) - 4, Graphics.TOP | Graphics.RIGHT);
                    }
                    else if (currentLevel == 3) {
                        g.drawString(localizer.get("CONTINUE"), (128 - textMargin), 128 - (fontSmallHeight + 3) - 4, Graphics.TOP | Graphics.RIGHT);
                    }
                    // Accuracy uses integer percent; with no shot fired it is divided by 1 and
                    // reads 0%. At 80% or more, the "+800" text is shown.
                    if (((hitCount * 100) / Math.max(shotCount, 1)) < 80) {
                        g.drawString("" + (hitCount * 100)/Math.max(shotCount, 1) + "%", (128 - 8), (64 - ((panelHeight + Assets.imgOffY) >> 1) + (Assets.imgOffY) + (2 * (fontSmallHeight + 5)) + 5), Graphics.TOP | Graphics.RIGHT);
                    }
                    else if (((hitCount * 100) / Math.max(shotCount, 1)) >= 80) {
                        g.setColor(0xff0000);
                        g.drawString("" + (hitCount * 100)/Math.max(shotCount, 1) + "%!(+800)", (128 - 8), (64 - ((panelHeight + Assets.imgOffY) >> 1) + (Assets.imgOffY) + (2 * (fontSmallHeight + 5)) + 5), Graphics.TOP | Graphics.RIGHT);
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
                    g.setFont(fontMediumBold);
                    g.drawString("[", 10, 10, 0);
                    g.drawString("Rec]", 10 + fontMediumBold.stringWidth("[") + 2 + (fontMediumBoldHeight >> 1), 10, 0);
                    g.setColor(0xcc0000);
                    g.setClip(0, 0, 128, 128);
                    blinkTimer++;
                    // blinkTimer runs from 0 to 20 and resets. The record dot is visible while the
                    // value is 0..9 or 20.
                    if (blinkTimer > 20) {
                        blinkTimer = 0;
                    }
                    if (blinkTimer % 20 < 10) {
                        // A filled circle half the bold font height wide, placed between "[" and
                        // "Rec]".
                        g.fillArc(10 + fontMediumBold.stringWidth("["), 10 + (fontMediumBoldHeight >> 1) - (fontMediumBoldHeight - 10 >> 1), (fontMediumBoldHeight >> 1), (fontMediumBoldHeight >> 1), 0, 360);
                    }
                }
                break;
            }
            case 19: {
                // storyPage 0 shows the intro picture and text. States 1..6 share the same
                // background with an empty panel. Other values draw only the SKIP label.
                switch (storyPage) {
                    case 0:
                        g.setColor(0x000000);
                        g.fillRect(0, 0, 128, 128);
                        g.drawImage(Assets.images[Assets.bgLevel4], 3, 5, 0);
                        g.drawImage(Assets.images[Assets.overlayIdx], 0, 0, 0);
                        if (Assets.promptY + 5 + 10 + promptHeight + fontSmallHeight > 128) {
                            drawNewsBox(g, 3, 128 - fontSmallHeight - promptHeight - 2, 128 - (4 + 2));
                        }
                        else {
                            drawNewsBox(g, 3, Assets.promptY + 5 + 10, 128 - (4 + 2));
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
                        g.drawImage(Assets.images[Assets.storyBg], 0, 0, 0);
                        int textPanelHeight = 4 * fontSmallHeight;
                        int textPanelX = 0;
                        int textPanelY = 128 - textPanelHeight;
                        drawStoryBox(g, fontSmall, "", "", textPanelX, textPanelY, 128, textPanelHeight, 0xffffff, true);
                        break;
                }
                g.setFont(fontSmallBold);
                g.setColor(0xffffff);
                g.drawString(localizer.get("SKIP"), 128 - 2, 128 - (fontSmallBoldHeight), Graphics.TOP | Graphics.RIGHT);
            } break;
            case 20: {
                g.setColor(0x000000);
                g.fillRect(0, 0, 128, 128);
                g.setColor(0xffffff);
                g.setFont(fontMediumBold);
                // The question is centred. YES and NO sit in the bottom corners above the left and
                // right soft keys, which keyReleased maps to turning sound on or off.
                g.drawString(localizer.get("ENABLE_SOUNDS"), (128 - 0 >> 1) - (fontMediumBold.stringWidth(localizer.get("ENABLE_SOUNDS")) >> 1), (128 - 0 >> 1) - (fontMediumBoldHeight >> 1), 0);
                g.drawString(localizer.get("YES"), (0 + 5), 128 - (fontMediumBoldHeight + 5), 0);
                g.drawString(localizer.get("NO"), (128 - 5), 128 - (fontMediumBoldHeight + 5), Graphics.TOP | Graphics.RIGHT);
            } break;
            case 22:
                // The shift applies to the whole subtraction, so the bar is vertically centred:
                // (128 - (fontSmallHeight + 4)) / 2.
                drawLoadingBar(g, 0, 128 - (fontSmallHeight + 4) >> 1, 128 - 0, fontSmallHeight + 4);
                break;
        }
        // Every screen ends with the full clip restored, so the next paint starts clean.
        g.setClip(0, 0, 128, 128);
        g.setColor(0xff0000);
        g.setFont(fontSmall);
    }

    /**
     * Draws the same black band with double red lines as drawStoryBox, with LOADING centred in it.
     */
    private void drawLoadingBar(Graphics g, int x0, int y0, int width, int height) {
        g.setFont(fontSmall);
        g.setClip(0, y0, 128, height);
        g.setColor(0);
        g.fillRect(0, y0 + 2, 128, height - 2);
        g.setColor(8912896);
        g.drawLine(0, y0, 128, y0);
        g.drawLine(0, y0 + height, 128, y0 + height);
        g.setColor(16711680);
        g.drawLine(0, y0 + 1, 128, y0 + 1);
        g.drawLine(0, y0 + height - 1, 128, y0 + height - 1);
        g.setColor(16777215);
        // The shift applies to the whole difference, so the text is centred at (128 - textWidth) /
        // 2.
        g.drawString(localizer.get("LOADING"), 0 + (128 - fontSmall.stringWidth(localizer.get("LOADING")) >> 1),
                y0 + (height - fontSmallHeight >> 1), 0);
    }

    /**
     * Draws tutorial play (mode 6): the level with its effects and HUD, firing shots as in mode 5.
     * It opens the dialog once the tutorial timer reaches its delay.
     */
    private void renderWorld(Graphics g) {
        // The world clip begins 4 pixels below the top band (topBarHeight) and ends above the
        // bottom band (bottomMargin), so the level never overdraws the panels.
        g.setClip(0, topBarHeight + 4, 128, 128 - bottomMargin - topBarHeight - 4);
        cameraX = LevelLoader.cameraX;
        cameraY = LevelLoader.cameraY;
        // Parks the pause panel and the stage-end buttons on every tutorial frame, so they slide
        // in from their start position when opened.
        resetScroll();
        levelLoader.levelRenderer.offsetX = -LevelLoader.cameraX;
        levelLoader.levelRenderer.offsetY = -(LevelLoader.cameraY + 4);
        if (WeaponSystem.shakePending) {
            shakeScreen();
        }
        // Background colour behind the level, inside the world clip.
        g.setColor(6724044);
        g.fillRect(0, 0, 128, 128);
        levelLoader.levelRenderer.drawLevel(g);
        ParticleSystem.drawPopups(g);
        PowerUpManager.drawRings(g);
        WeaponSystem.drawShots(g);
        drawSorted(g);
        // Particles are advanced after the level and sprites are drawn but before they are drawn,
        // so new emissions from the loop below appear in this same frame.
        ParticleSystem.update();
        if (gunFired) {
            // One shot per pellet. Each shot emits five rounds of sparks, coloured by whether it
            // hit and what it hit.
            for (int i2 = 0; i2 < weapons.pelletCount; i2++) {
                weapons.fireShot(g);
                for (int j2 = 0; j2 < 5; j2++) {
                    int hitSparkVx = RandomUtil.nextSigned(8);
                    int fireSparkVx = RandomUtil.nextSigned(8);
                    if (WeaponSystem.entityHit && !WeaponSystem.walkerHit) {
                        ParticleSystem.emit(weapons.shotX[0], weapons.shotY[0], weapons.shotY[0] + 15, hitSparkVx,
                                -(10 + RandomUtil.nextInt(8)), hitSparkVx <= 0 ? -1 : 1, 5, 1 + RandomUtil.nextInt(3),
                                8789534, 0);
                    } else if (WeaponSystem.entityHit && WeaponSystem.walkerHit) {
                        ParticleSystem.emit(weapons.shotX[0], weapons.shotY[0], weapons.shotY[0] + 15, hitSparkVx,
                                -(10 + RandomUtil.nextInt(8)), hitSparkVx <= 0 ? -1 : 1, 5, 1 + RandomUtil.nextInt(3), 0, 0);
                    } else {
                        // With no hit, the horizontal speed comes from fireSparkVx instead of
                        // hitSparkVx, so hitSparkVx goes unused in this branch.

                        // fire-coloured sparks: pick one of three colours per spark
                        for (int k2 = 0; k2 < 3; k2++) {
                            {
                                int colorPick;
                                // nextInt(3) is taken to return 0 to 2. If it can return
                                // anything else, no branch runs and the colour and length from the
                                // previous spark are kept.
                                if ((colorPick = RandomUtil.nextInt(3)) == 0) {
                                    particleColor = 16740384;
                                    particleSize = RandomUtil.nextInt(3) + 1;
                                } else if (colorPick == 1) {
                                    particleColor = 16759364;
                                    particleSize = RandomUtil.nextInt(2) + 1;
                                } else if (colorPick == 2) {
                                    particleColor = 16777081;
                                    particleSize = RandomUtil.nextInt(2) + 1;
                                }
                            }
                            ParticleSystem.emit(weapons.shotX[0], weapons.shotY[0], weapons.shotY[0] + 15, fireSparkVx,
                                    -(10 + RandomUtil.nextInt(8)), fireSparkVx <= 0
                                            ? -1
                                            : 1, 5,
                                    particleSize, particleColor, 0);

                        }
                    }
                }
            }
        }
        ParticleSystem.drawParticles(g);
        WeaponSystem.drawExplosions(g);
        WeaponSystem.updateShots();
        g.setColor(16777215);
        drawChargeBar(g, 5, 30);
        drawPowerUpArrows(g);
        drawEnemyArrows(g);
        drawProgressBar(g);
        drawPanels(g);
        // When tutorialTimer catches up with tutorialDelay, the mode switches to 17 and
        // tutorialTimer is set to -1, so the check does not fire again until tutorialTimer is
        // raised.
        if (tutorialTimer >= tutorialDelay) {
            mode = 17;
            tutorialTimer = -1;
        }
    }

    /**
     * Draws the frozen level with the pause panel sliding out. After the last offset it returns to
     * play: mode 6 in the tutorial, otherwise mode 5.
     */
    private void renderPauseMenuClosing(Graphics g) {
        // This clip subtracts the top band only for the y position and not for the height, unlike
        // renderWorld, so it reaches topBarHeight pixels further down.
        g.setClip(0, topBarHeight + 4, 128, 128 - bottomMargin - 4);
        levelLoader.levelRenderer.drawLevel(g);
        ParticleSystem.drawPopups(g);
        PowerUpManager.drawFloating(g);
        WeaponSystem.drawShots(g);
        drawSorted(g);
        drawFloatingTexts(g);
        ParticleSystem.drawParticles(g);
        WeaponSystem.drawExplosions(g);
        // Only on stage 9 with figure 1 in variant 0: once it lunges after more than 10 action
        // ticks, a beam is drawn from figure 0 to figure 1 and beamActive is set to true.
        if (stage == 9 && LevelLoader.figures[1].variant == 0) {
            if (LevelLoader.figures[1].actionTick > 10 && LevelLoader.figures[1].lunging) {
                beamActive = true;
                drawJaggedLine(g, 10,
                        LevelLoader.figures[0].worldX - LevelLoader.cameraX,
                        LevelLoader.figures[0].worldY - LevelLoader.cameraY - 20,
                        LevelLoader.figures[1].worldX - LevelLoader.cameraX + beamOffsetX,
                        LevelLoader.figures[1].worldY - LevelLoader.cameraY + beamOffsetY,
                        16737826, 16759586);
                drawJaggedLine(g, 10,
                        LevelLoader.figures[0].worldX - LevelLoader.cameraX,
                        LevelLoader.figures[0].worldY - LevelLoader.cameraY - 20,
                        LevelLoader.figures[1].worldX - LevelLoader.cameraX + beamOffsetX,
                        LevelLoader.figures[1].worldY - LevelLoader.cameraY + beamOffsetY,
                        16737826, 16759586);
                int sparkVx = RandomUtil.nextSigned(8);
                ParticleSystem.emit(LevelLoader.figures[0].worldX,
                        LevelLoader.figures[0].worldY - 20, LevelLoader.figures[0].worldY - 20 + 15,
                        sparkVx, -(10 + RandomUtil.nextInt(8)), sparkVx <= 0 ? -1 : 1, 5,
                        1 + RandomUtil.nextInt(2), 16746547, 0);
            } else {
                beamActive = false;
            }
        }
        drawProgressBar(g);
        drawBossHealthBar(g);
        drawChargeBar(g, 5, 30);
        drawPowerUpArrows(g);
        drawEnemyArrows(g);
        drawStatusBar(g);
        dirty = true;
        drawPanels(g);
        dirty = false;
        drawPanels(g);
        g.setClip(0, 0, 128, 128);
        PowerUpManager.drawIcons(g);
        // The panel slides through the slotOffsets offsets one per frame. When the last offset is
        // reached, this method switches the mode and restarts the index at 0 for the next
        // transition.
        if (frameIndex < slotOffsets.length - 1) {
            frameIndex++;
            // The panel's Y is slotTarget[0] plus the offset, so it rises above that spot and then
            // falls off the screen.
            drawMenuPanel(g, 128 - pauseMenuWidth, slotTarget[0] + slotOffsets[frameIndex], pauseMenuWidth, rowsHeight);
            return;
        }
        if (inTutorial) {
            mode = 6;
        } else {
            mode = 5;
        }
        frameIndex = 0;
    }

    /**
     * Draws the frozen level, the HUD and the open pause panel.
     */
    private void renderPauseMenu(Graphics g) {
        g.setClip(0, topBarHeight + 4, 128, 128 - bottomMargin - 4);
        levelLoader.levelRenderer.drawLevel(g);
        ParticleSystem.drawPopups(g);
        PowerUpManager.drawFloating(g);
        WeaponSystem.drawShots(g);
        drawSorted(g);
        drawFloatingTexts(g);
        ParticleSystem.drawParticles(g);
        WeaponSystem.drawExplosions(g);
        if (stage == 9 && LevelLoader.figures[1].variant == 0) {
            if (LevelLoader.figures[1].actionTick > 10 && LevelLoader.figures[1].lunging) {
                beamActive = true;
                drawJaggedLine(g, 10,
                        LevelLoader.figures[0].worldX - LevelLoader.cameraX,
                        LevelLoader.figures[0].worldY - LevelLoader.cameraY - 20,
                        LevelLoader.figures[1].worldX - LevelLoader.cameraX + beamOffsetX,
                        LevelLoader.figures[1].worldY - LevelLoader.cameraY + beamOffsetY,
                        16737826, 16759586);
                drawJaggedLine(g, 10,
                        LevelLoader.figures[0].worldX - LevelLoader.cameraX,
                        LevelLoader.figures[0].worldY - LevelLoader.cameraY - 20,
                        LevelLoader.figures[1].worldX - LevelLoader.cameraX + beamOffsetX,
                        LevelLoader.figures[1].worldY - LevelLoader.cameraY + beamOffsetY,
                        16737826, 16759586);
                int sparkVx = RandomUtil.nextSigned(8);
                ParticleSystem.emit(LevelLoader.figures[0].worldX,
                        LevelLoader.figures[0].worldY - 20, LevelLoader.figures[0].worldY - 20 + 15,
                        sparkVx, -(10 + RandomUtil.nextInt(8)), sparkVx <= 0 ? -1 : 1, 5,
                        1 + RandomUtil.nextInt(2), 16746547, 0);
            } else {
                beamActive = false;
            }
        }
        drawProgressBar(g);
        drawBossHealthBar(g);
        drawChargeBar(g, 5, 30);
        drawPowerUpArrows(g);
        drawEnemyArrows(g);
        drawStatusBar(g);
        dirty = true;
        drawPanels(g);
        dirty = false;
        drawPanels(g);
        g.setClip(0, 0, 128, 128);
        PowerUpManager.drawIcons(g);
        slotActive[0] = true;
        // At rest slotX[0] is 128 - menuPanelHeight, so the panel's Y becomes 128 - bottomMargin -
        // rowsHeight and it sits right on top of the bottom bar.
        drawMenuPanel(g, 128 - pauseMenuWidth, slotX[0] - bottomMargin + (menuPanelHeight - rowsHeight), pauseMenuWidth,
                rowsHeight);
    }

    private void resetScroll() {
        // The panel is parked below the bottom edge (y of at least 128 plus menuPanelHeight), ready
        // to slide in.
        slotX[0] = 128 + menuPanelHeight;
        // fixed-point copy (12 fractional bits)
        slotXFixed[0] = slotX[0] << 12;
        slotX[1] = 0;
        slotXFixed[1] = 0;
        slotActive[0] = false;
    }

    private void drawOptions(Graphics g) {
        g.setColor(16777215);
        // This spreads the leftover menu height evenly between the rows. It divides by zero (an
        // ArithmeticException) when there is only one option. For example, with optionsHeight 100,
        // fontSmallHeight 12 and 5 items, the spacing is (100 - 60) / 4 = 10.
        optionsSpacing = (optionsHeight - fontSmallHeight * optionItems.length) / (optionItems.length - 1);
        for (int i2 = 0; i2 < optionItems.length; i2++) {
            // Labels start 25 pixels inside the panel, and each row is fontSmallHeight +
            // optionsSpacing below the previous one.
            g.drawString(optionItems[i2], 128 - listWidth + 25,
                    128 - optionsHeight - Assets.lineGap + 2 + i2 * (fontSmallHeight + optionsSpacing) - optionsLift, 0);
        }
        // The values are right-aligned in fixed rows 0 to 4, in the
        // order of optionItems: vibration, music, music volume, sounds and sounds volume.
        g.drawString(Sound.vibrationOn ? localizer.get("ON") : localizer.get("OFF"), 128 - (Assets.iconSize + 5),
                128 - optionsHeight - Assets.lineGap + 2 + 0 * (fontSmallHeight + optionsSpacing) - optionsLift, Graphics.TOP | Graphics.RIGHT);
        g.drawString(Sound.musicOn ? localizer.get("ON") : localizer.get("OFF"), 128 - (Assets.iconSize + 5),
                128 - optionsHeight - Assets.lineGap + 2 + 1 * (fontSmallHeight + optionsSpacing) - optionsLift, Graphics.TOP | Graphics.RIGHT);
        g.drawString("" + Sound.musicVolume, 128 - (Assets.iconSize + 5),
                128 - optionsHeight - Assets.lineGap + 2 + 2 * (fontSmallHeight + optionsSpacing) - optionsLift, Graphics.TOP | Graphics.RIGHT);
        g.drawString(Sound.effectsOn ? localizer.get("ON") : localizer.get("OFF"), 128 - (Assets.iconSize + 5),
                128 - optionsHeight - Assets.lineGap + 2 + 3 * (fontSmallHeight + optionsSpacing) - optionsLift, Graphics.TOP | Graphics.RIGHT);
        g.drawString("" + Sound.effectsVolume, 128 - (Assets.iconSize + 5),
                128 - optionsHeight - Assets.lineGap + 2 + 4 * (fontSmallHeight + optionsSpacing) - optionsLift, Graphics.TOP | Graphics.RIGHT);
    }

    private void drawIcons(Graphics g, int y) {

        // This draws two columns of four icons: frames 0 to 3 on the left, and frames 4 to 7 one
        // gridCellWidth to the right. Each icon is centred in its cell.
        for (int i2 = 0; i2 < 4; i2++) {

            Assets.sprites[Assets.weaponIconSprite].setFrame(i2);
            Assets.sprites[Assets.weaponIconSprite].setPosition(
                    slotX[2] - slotTarget[2] + Assets.iconSize - 15 + 1 + (gridCellWidth >> 1) - (Assets.iconSize >> 1),
                    y + Assets.lineGap / 2 + i2 * gridCellHeight + gridCellHeight / 2 - Assets.iconHeight / 2);
            Assets.sprites[Assets.weaponIconSprite].paint(g);
        }
        for (int i2 = 0; i2 < 4; i2++) {
            Assets.sprites[Assets.weaponIconSprite].setFrame(i2 + 4);
            Assets.sprites[Assets.weaponIconSprite].setPosition(slotX[2] - slotTarget[2] + Assets.iconSize - 15 + gridCellWidth
                            + 1 + (gridCellWidth >> 1) - (Assets.iconSize >> 1),
                    y + Assets.lineGap / 2 + i2 * gridCellHeight + gridCellHeight / 2 - Assets.iconHeight / 2);
            Assets.sprites[Assets.weaponIconSprite].paint(g);
        }
    }

    /**
     * Shot and spark emission for play (mode 5), the same as in renderWorld; afterwards it disarms
     * the hero.
     */
    private void drawEffects(Graphics g) {
        if (gunFired) {
            for (int i2 = 0; i2 < weapons.pelletCount; i2++) {
                weapons.fireShot(g);
                for (int j2 = 0; j2 < 5; j2++) {
                    int hitSparkVx = RandomUtil.nextSigned(8);
                    int fireSparkVx = RandomUtil.nextSigned(8);
                    if (WeaponSystem.entityHit && !WeaponSystem.walkerHit) {
                        ParticleSystem.emit(weapons.shotX[0], weapons.shotY[0], weapons.shotY[0] + 15, hitSparkVx, -(10 + RandomUtil.nextInt(8)),
                                hitSparkVx <= 0 ? -1 : 1, 5, 1 + RandomUtil.nextInt(3), 8789534, 0);
                    } else if (WeaponSystem.entityHit && WeaponSystem.walkerHit) {
                        ParticleSystem.emit(weapons.shotX[0], weapons.shotY[0], weapons.shotY[0] + 15, hitSparkVx, -(10 + RandomUtil.nextInt(8)),
                                hitSparkVx <= 0 ? -1 : 1, 5, 1 + RandomUtil.nextInt(3), 0, 0);
                    } else {
                        for (int k2 = 0; k2 < 3; k2++) {
                            {
                                int colorPick;
                                if ((colorPick = RandomUtil.nextInt(3)) == 0) {
                                    particleColor = 16740384;
                                    particleSize = RandomUtil.nextInt(3) + 1;
                                } else if (colorPick == 1) {
                                    particleColor = 16759364;
                                    particleSize = RandomUtil.nextInt(2) + 1;
                                } else if (colorPick == 2) {
                                    particleColor = 16777081;
                                    particleSize = RandomUtil.nextInt(2) + 1;
                                }
                            }
                            ParticleSystem.emit(weapons.shotX[0], weapons.shotY[0], weapons.shotY[0] + 15, fireSparkVx, -(10 + RandomUtil.nextInt(8)),
                                    fireSparkVx <= 0
                                            ? -1
                                            : 1, 5,
                                    particleSize, particleColor, 0);
                        }
                    }
                }
            }

            // After the effects, the hero is left disarmed but active; this runs only while
            // gunFired is set.
            LevelLoader.hero.armed = false;
            LevelLoader.hero.active = true;
        }
    }

    /**
     * Draws mode 17. In the tutorial it shows the page for tutorialStep; otherwise it shows the
     * quit or overwrite question with YES and NO above the soft keys.
     */
    private void drawDialog(Graphics g) {
        textWrapper.clear();
        g.setColor(16777215);
        if (inTutorial) {
            switch (tutorialStep) {
                case 0:
                    movementLines = textWrapper.wrap(localizer.get("TUTORIAL_MOVEMENT") + " 2,4,6,8,1,3,7,9", 128);
                    activeLines = movementLines;
                    // The panel height is (lines - 1) rows of fontSmallHeight + 4. For example, 5 lines
                    // at fontSmallHeight 12 gives 4 * 16 = 64 pixels.
                    drawStoryBox(g, fontSmall, "", "", 0, topBarHeight + 30, 128,
                            (activeLines.size() - 2 + 1) * (fontSmallHeight + 4), 16777215, true);
                    // Tutorial text starts 5 pixels into the box.
                    textWrapper.drawLines(activeLines, 0, 0, topBarHeight + 30 + 5, 128, 40, g);
                    return;
                case 1:
                    firingLines = textWrapper.wrap(localizer.get("TUTORIAL_FIRING"), 128);
                    activeLines = firingLines;
                    drawStoryBox(g, fontSmall, "", "", 0, topBarHeight + 30, 128,
                            (activeLines.size() - 2 + 1) * (fontSmallHeight + 4), 16777215, true);
                    textWrapper.drawLines(activeLines, 0, 0, topBarHeight + 30 + 5, 128, 60, g);
                    return;
                case 2:
                    bonusLines = textWrapper.wrap(localizer.get("TUTORIAL_BONUS"), 128);
                    activeLines = bonusLines;
                    drawStoryBox(g, fontSmall, "", "", 0, topBarHeight + 30, 128,
                            (activeLines.size() - 2 + 1) * (fontSmallHeight + 4) + 6 * (fontSmallHeight + 4), 16777215, true);
                    textWrapper.drawLines(activeLines, 0, 0, topBarHeight + 30 + 5, 128, 45 + 6 * (fontSmallHeight + 4), g);
                    g.setFont(fontSmall);
                    g.setColor(16777215);
                    int textX = 64 - (fontSmall.stringWidth(tutorialLabels[3]) >> 1);
                    // one bonus icon per row with its label beside it
                    for (int i2 = 0; i2 < 6; i2++) {
                        // Frame i of the power-up sprite matches tutorialLabels[i].
                        Assets.sprites[Assets.powerUpSpriteId].setFrame(i2);
                        Assets.sprites[Assets.powerUpSpriteId].setPosition(textX,
                                topBarHeight + 30 + 5 + (activeLines.size() - 2) * (fontSmallHeight + 4) + i2 * (fontSmallHeight + 4));
                        Assets.sprites[Assets.powerUpSpriteId].paint(g);
                        g.drawString(tutorialLabels[i2], textX + Assets.powerUpWidth + 2,
                                topBarHeight + 30 + 5 + (activeLines.size() - 2) * (fontSmallHeight + 4) + i2 * (fontSmallHeight + 4)
                                        + (Assets.powerUpHeight >> 1) - (fontSmall.getHeight() >> 1) - 1,
                                0);
                    }
                    return;
                case 3:
                    weaponLines = textWrapper.wrap(localizer.get("TUTORIAL_WEAPONS"), 128);
                    activeLines = weaponLines;
                    drawStoryBox(g, fontSmall, "", "", 0, topBarHeight + 30, 128,
                            (activeLines.size() - 2 + 1) * (fontSmallHeight + 4), 16777215, true);
                    textWrapper.drawLines(activeLines, 0, 0, topBarHeight + 30 + 5, 128,
                            (activeLines.size() - 2) * (fontSmallHeight + 4), g);
                    return;
                case 4:
                    // Step 4 shows "..." with the prompt.
                    drawStoryBox(g, fontSmall, "...", "", 0, topBarHeight + 30, 128, 40, 16777215, true);
                    break;
                default:
                    break;
            }
            return;
        }
        // dialogType 2 and 3 ask the quit question, and 1 asks the overwrite question. In both,
        // YES is drawn at the left edge and NO is right-aligned at the right edge.
        if (dialogType == 2 || dialogType == 3) {
            int questionBoxHeight = 4 * fontSmallHeight;
            int questionBoxY = 128 - questionBoxHeight;
            drawStoryBox(g, fontSmall, "", "", 0, questionBoxY, 128, questionBoxHeight, 16777215, false);
            dialogLines = textWrapper.wrap(localizer.get("QUIT") + " ?", 128);
            // Both questions centre their first line using the width of the REWRITE text.
            textWrapper.drawLines(dialogLines, 0, 64 - (fontSmall.stringWidth(localizer.get("REWRITE")) >> 1), questionBoxY + 5, 128,
                    40, g);
            textWrapper.clear();
            g.setFont(fontSmall);
            g.setColor(16777215);
            g.drawString(localizer.get("YES"), 2, questionBoxY + questionBoxHeight - fontSmallHeight, 0);
            g.drawString(localizer.get("NO"), 126, questionBoxY + questionBoxHeight - fontSmallHeight, Graphics.TOP | Graphics.RIGHT);
        } else if (dialogType == 1) {
            int questionBoxHeight = 4 * fontSmallHeight;
            int questionBoxY = 128 - questionBoxHeight;
            drawStoryBox(g, fontSmall, "", "", 0, questionBoxY, 128, questionBoxHeight, 16777215, false);
            dialogLines = textWrapper.wrap(localizer.get("REWRITE"), 128);
            textWrapper.drawLines(dialogLines, 0, 64 - (fontSmall.stringWidth(localizer.get("REWRITE")) >> 1), questionBoxY + 5, 128,
                    40, g);
            textWrapper.clear();
            savedLines = textWrapper.wrap(localizer.get("SAVED_DATA_DEL"), 128);
            textWrapper.drawLines(savedLines, 0, 0, questionBoxY + fontSmallHeight + 5, 128, 40, g);
            g.setFont(fontSmall);
            g.setColor(16777215);
            g.drawString(localizer.get("YES"), 2, questionBoxY + questionBoxHeight - fontSmallHeight, 0);
            g.drawString(localizer.get("NO"), 126, questionBoxY + questionBoxHeight - fontSmallHeight, Graphics.TOP | Graphics.RIGHT);
        }
    }

    /**
     * Tick loop. It runs until loopThread changes, sleeping briefly between checks, and ticks at
     * most once per 20 ms while this canvas is shown.
     */
    public final void run() {
        while (this.loopThread == Thread.currentThread()) {
            // The yield and the 1 ms sleep keep the busy loop from taking all the CPU;
            // interruptions are ignored.
            Thread.yield();
            
            long loopStart = System.currentTimeMillis();
            
            try {
                Thread.sleep(1L);
            } catch (Throwable throwable) {}
            if (loopStart - lastTickMs >= 20L && Display.getDisplay(MainMidlet.instance).getCurrent() == this) {
                // Prints the mode on every tick.
                System.out.println("mode: " + mode);
                
                switch (mode) {
                    case 0:
                        break;
                    case 1:
                        // Twenty ticks of 100 each: the logo stays for 20 ticks, then mode 22
                        // loads the intro images (nextState 1) and opens the story.
                        if ((splashTimer += 100) >= 2000) {
                            splashTimer = 0;
                            this.nextState = 1;
                            mode = 22;
                        } 
                        repaint();
                        break;
                    
                    case 2:
                        // The title stays for seventy ticks and then moves to the main menu by
                        // itself.
                        if ((splashTimer += 100) >= 7000) {
                            splashTimer = 0;
                            mode = 3;
                            slotActive[0] = false;
                            // Panel 0 starts at 128 + menuPanelHeight, while stepPhysics0 targets
                            // 128 - menuPanelHeight, so the spring has a distance to travel once
                            // enabled.
                            this.slotX[0] = 128 + this.menuPanelHeight;
                            this.slotXFixed[0] = this.slotX[0] << 12;
                        } 
                        repaint();
                        break;
                    
                    case 3:
                        // The music player is ticked only while it is busy.
                        if (!Sound.isIdle())
                          this.sound.tick(); 
                        // Wraps menuRow so stepping past either end of mainMenuLabels lands on the
                        // other end; the two checks must stay in this order.
                        if (menuRow > this.mainMenuLabels.length - 1)
                          menuRow = 0; 
                        if (menuRow < 0)
                          menuRow = (byte)(this.mainMenuLabels.length - 1); 
                        stepPhysics0();
                        repaint();
                        break;
                    
                    case 4:
                        stepPhysics0();
                        repaint();
                        break;
                    
                    case 5:
                        // Resets slot 1's fixed-point position on every play tick, so the
                        // stage-end spring always starts from 0.
                        this.slotXFixed[1] = 0;
                        zombieKills = 0;
                        ghostKills = 0;
                        // Power-ups and pending bursts advance first, before the checks that can
                        // change mode.
                        PowerUpManager.update();
                        
                        updateMultiplyParticles();
                        
                        // Not on stage 9: there the stage ends through figures[1] instead.
                        if (stage != 9 && LevelLoader.hero.health > 0 && LevelLoader.isAllFiguresInactive() && !paused)
                          saveCheckpoint(); 
                        
                        // Death is checked before the rest of the tick so the game-over screen
                        // opens in the same tick, but the remaining steps still run with their own
                        // health checks.
                        if (LevelLoader.hero.health <= 0) {
                            Assets.loadPending = false;
                            showGameOver();
                        } 
                        
                        // Reload and sounds run even after the hero has died.
                        WeaponSystem.updateReload();
                        updateSounds();
                        
                        if (LevelLoader.hero.health > 0)
                          syncHeroArmed(); 
                        
                        if (LevelLoader.hero.health > 0)
                          handleFire(); 
                        // Speed depends on two switches: without the boss beam it is 40, or 56 with
                        // power-up 5; while beamActive, 14, or 28 with power-up 5.
                        if (LevelLoader.hero.health > 0) {
                            if (!beamActive) {
                              if (PowerUpManager.active[5]) {
                                Figure.heroSpeed = 56;
                              } else {
                                Figure.heroSpeed = 40;
                              } 
                            } else if (PowerUpManager.active[5]) {
                              Figure.heroSpeed = 28;
                            } else {
                              Figure.heroSpeed = 14;
                            } 
                            
                            // On stage 9 the hero and figures stop moving once figures[1] has no
                            // health left.
                            if (stage != 9 || LevelLoader.figures[1].health > 0) {
                              // Movement, regeneration, figures and camera advance in that order.
                              LevelLoader.moveHeroByKeys();
                              regenerateHealth();
                              LevelLoader.updateFigures();
                              LevelLoader.updateCamera();
                            } 
                            
                            // Kept current so the Zone screen can show the total.
                            this.finalScore = money + score;
                        } 
                        
                        if (LevelLoader.hero.health > 0)
                          updateCombo(); 
                        if (stage != 9 || LevelLoader.figures[1].health > 0)
                          updateZombieDigging(); 
                        // Elapsed time since the end of the previous tick, in ms; it feeds
                        // updateTimers, so it must be set before it.
                        frameTime = System.currentTimeMillis() - lastTickMs;
                        // updateTimers uses the frameTime just set.
                        updateTimers();
                        repaint();
                        break;
                    
                    case 6:
                        WeaponSystem.updateReload();
                        if (tutorialStep == 0) {
                          // Records each movement key held this tick, stored by its digit.
                          if (key1Held)
                            tutorialKeys[1] = 1; 
                          if (key2Held)
                            tutorialKeys[2] = 2; 
                          if (key3Held)
                            tutorialKeys[3] = 3; 
                          if (key4Held)
                            tutorialKeys[4] = 4; 
                          if (key6Held)
                            tutorialKeys[6] = 6; 
                          if (key7Held)
                            tutorialKeys[7] = 7; 
                          if (key8Held)
                            tutorialKeys[8] = 8; 
                          if (key9Held)
                            tutorialKeys[9] = 9; 
                          // Once all eight movement keys have been used, the tutorial moves to the
                          // firing page.
                          if (ArrayUtil.count(tutorialKeys) == 8) {
                            tutorialStep++;
                            mode = 17;
                          } 
                        } 
                        if (LevelLoader.hero.health > 0 && LevelLoader.isAllFiguresInactive() && !paused)
                          if (++idleTicks > 20) {
                              mode = 17;
                              idleTicks = 0;
                              tutorialStep++;
                          }  
                        
                        if (LevelLoader.hero.health <= 0)
                            showGameOver();
                        
                        WeaponSystem.updateReload();
                        updateSounds();
                        syncHeroArmed();
                        handleFire();
                        if (LevelLoader.hero.health > 0) {
                            LevelLoader.moveHeroByKeys();
                            regenerateHealth();
                        } 
                        // Figures stay still on the movement page.
                        if (tutorialStep > 0)
                            LevelLoader.updateFigures(); 
                        LevelLoader.updateCamera();
                        if (LevelLoader.hero.health > 0)
                            updateCombo(); 
                        if (tutorialStep > 0)
                          updateZombieDigging(); 
                        frameTime = System.currentTimeMillis() - lastTickMs;
                        updateTimers();
                        // A negative tutorialTimer stops this accumulation; a non-negative value
                        // counts elapsed ms.
                        if (tutorialTimer >= 0)
                          tutorialTimer = (int)(tutorialTimer + frameTime); 
                        repaint();
                        break;
                    
                    // Spring for the shop box: slot 2 slides toward x 64 with stiffness -30 and
                    // damping -9. From 0, the first step gives an acceleration of 30 * 262144 >> 6
                    // = 122880 and moves slotXFixed to 184320, which is x 45.
                    case 7:
                        statIndex = 0;
                        slotTarget[2] = 64;
                        slotTargetFixed[2] = slotTarget[2] << 12;
                        slotStiffness[2] = -30;
                        slotDamping[2] = -9;
                        frameIndices[2] = 1;
                        if (slotActive[2]) {
                          // A velocity below 10 is zeroed while slotX is not past the target; the
                          // acceleration of this same step is still applied.
                          if (slotVelocity[2] < 10 && this.slotX[2] - 1 < slotTarget[2])
                            slotVelocity[2] = 0; 
                          slotAccel[2] = slotStiffness[2] * (this.slotXFixed[2] - slotTargetFixed[2]) + slotDamping[2] * slotVelocity[2] >> 6;
                          slotVelocity[2] += slotAccel[2];
                          this.slotXFixed[2] += slotVelocity[2] + slotAccel[2] / 2;
                          this.slotX[2] = this.slotXFixed[2] >> 12;
                        } 
                        repaint();
                        break;
                    
                    case 8:
                        // The same spring for the stage-end buttons, with damping -8.
                        slotTarget[1] = 64;
                        slotTargetFixed[1] = slotTarget[1] << 12;
                        slotStiffness[1] = -30;
                        slotDamping[1] = -8;
                        frameIndices[1] = 1;
                        if (slotActive[1]) {
                          if (slotVelocity[1] < 10 && this.slotX[1] - 1 < slotTarget[1])
                            slotVelocity[1] = 0; 
                          slotAccel[1] = slotStiffness[1] * (this.slotXFixed[1] - slotTargetFixed[1]) + slotDamping[1] * slotVelocity[1] >> 6;
                          slotVelocity[1] += slotAccel[1];
                          this.slotXFixed[1] += slotVelocity[1] + slotAccel[1] / 2;
                          this.slotX[1] = this.slotXFixed[1] >> 12;
                        } 
                        // The camera is saved on each stage-end tick; the left soft key restores
                        // it when play resumes.
                        savedCamX = LevelLoader.cameraX;
                        savedCamY = LevelLoader.cameraY;
                        repaint();
                        break;
                    case 9:
                        repaint();
                        break;
                    case 10:
                        repaint();
                        break;
                    case 11:
                        repaint();
                        break;
                    case 12:
                        repaint();
                        break;
                    case 13:
                        break;
                    case 14:
                        // The level pictures are loaded in one tick, then the "B" screen is shown.
                        if (!Assets.levelImagesLoaded) {
                            // Loads the level pictures, then calls Storage.show with "B" on each
                            // later tick.
                            Assets.loadLevelImages();
                        } else {
                            Storage.show("B");
                        } 
                        repaint();
                        break;
                    
                    case 15:
                        // Counts ticks toward the 120 that paint and the fire key wait for.
                        exitTimer++;
                        // Once no load is pending, the loading bar is cleared and panel 0 is moved
                        // back to its start and disabled.
                        if (!Assets.loadPending) {
                            Assets.clearLoadingBar();
                            slotActive[0] = false;
                            this.slotX[0] = 128 + this.menuPanelHeight;
                            this.slotXFixed[0] = this.slotX[0] << 12;
                            this.frameTimer = 0;
                        } 
                        repaint();
                        break;
                    
                    case 16:
                        // Resets the immortality power-up and the hero speed, and forces a full
                        // HUD redraw, on every loading tick.
                        PowerUpManager.immortal = false;
                        Figure.heroSpeed = 40;
                        dirty = true;
                        // Without loadFromSave a fresh level is built; with loadFromSave the saved
                        // "B" record is loaded and the current stage is rebuilt, keeping stage
                        // instead of resetting it to 0.
                        if (!loadFromSave) {
                            // loadLevel returns at once while Assets.loaded is true, so the setup
                            // runs only on ticks where that flag is still false.
                            loadLevel();
                        } else if (loadFromSave) {
                            if (!Assets.loaded) {
                                ArrayUtil.clear(SpritePool.x);
                                ArrayUtil.clear(WeaponSystem.fixedX);
                                ArrayUtil.clear(WeaponSystem.explosionFrame);
                                ArrayUtil.clear(tutorialKeys);
                                Assets.loadGameSprites();
                                this.storage.loadGame("B");
                                this.levelLoader.loadLevel(currentLevel);
                                initWalkerCounts();
                                initZombieDigging();
                                // The record is read again after the level and figures are
                                // rebuilt, so what it restores is applied after those steps.
                                this.storage.loadGame("B");
                                ArrayUtil.clear(digX);
                                // Empty array is only a default; selectBruteCounts replaces it for
                                // levels 0 to 4.
                                if (stage != 9) {
                                  LevelLoader.initFigures(selectBruteCounts(new byte[0])[stage], LevelLoader.walkerCounts[stage], 0);
                                } else if (stage == 9) {
                                  LevelLoader.initFigures(selectBruteCounts(new byte[0])[stage], 0, 0);
                                  LevelLoader.initBossAndHero(300, 400, 340, 150);
                                } 
                                ParticleSystem.clearParticles();
                                ParticleSystem.clearPopups();
                                PowerUpManager.reset();
                                this.slotX[0] = 128 + this.menuPanelHeight;
                                this.slotXFixed[0] = this.slotX[0] << 12;
                                slotActive[0] = false;
                                slotActive[1] = false;
                                WeaponSystem.shakePending = false;
                                this.storage.loadGame("B");
                                restoreState();
                            } 
                        } 
                        repaint();
                        break;
                    case 17:
                        repaint();
                        break;
                    case 18:
                        repaint();
                        break;
                    case 19:
                        repaint();
                        break;
                    case 20:
                        repaint();
                        break;
                    case 21:
                        break;
                    case 22:
                        // Each nextState loads one image set and changes mode only once that set
                        // reports loaded; until then the same load is tried again on the next
                        // tick.
                        if (this.nextState == 20) {
                          Assets.loadMenuImages();
                          if (Assets.menuImagesLoaded)
                            mode = 1; 
                        } 
                        // After the logo: intro images, then the story (mode 19).
                        if (this.nextState == 1) {
                          Assets.loadIntroImages();
                          if (Assets.introImagesLoaded)
                            mode = 19; 
                        } 
                        // After the story: menu images, then the title.
                        if (this.nextState == 19) {
                          Assets.loadMenuImages();
                          if (Assets.menuImagesLoaded)
                            mode = 2; 
                        } 
                        // Starting a level: level images, then the level intro (mode 10).
                        if (this.nextState == 3) {
                          Assets.loadLevelImages();
                          if (Assets.levelImagesLoaded)
                            mode = 10; 
                        } 
                        if (this.nextState == 4) {
                          Assets.loadMenuImages();
                          if (Assets.menuImagesLoaded)
                            mode = 2; 
                        } 
                        if (this.nextState == 7) {
                          Assets.loadMenuImages();
                          if (Assets.menuImagesLoaded)
                            mode = 2; 
                        } 
                        // Stage 9 won: level images, then the level result screen (mode 18).
                        if (this.nextState == 5) {
                          Assets.loadLevelImages();
                          if (Assets.levelImagesLoaded)
                            mode = 18; 
                        } 
                        if (this.nextState == 17) {
                          Assets.loadLevelImages();
                          if (Assets.levelImagesLoaded)
                            mode = 10; 
                        } 
                        // For nextState 18, without gameFinished it goes to mode 10 (the next
                        // level, level 4 included), with it on level 3 it goes to mode 14.
                        if (this.nextState == 18 && !gameFinished) {
                          Assets.loadLevelImages();
                          if (Assets.levelImagesLoaded)
                            mode = 10; 
                        } 
                        if (this.nextState == 18 && gameFinished && currentLevel == 3) {
                          Assets.loadLevelImages();
                          if (Assets.levelImagesLoaded)
                            mode = 14; 
                        } 
                        if (this.nextState == 14) {
                          Assets.loadMenuImages();
                          if (Assets.menuImagesLoaded) {
                            // Mode 21 does nothing, so the loop idles while deathZone is
                            // current; finalScore carries money + score from the victory screen.
                            mode = 21;
                            // The Zone screen becomes current, so run skips ticks until show()
                            // brings this canvas back.
                            createDeathZone();
                            Display.getDisplay(MainMidlet.instance).setCurrent(this.deathZone);
                            this.deathZone.showAt(this.finalScore);
                            this.deathZone.show();
                            Thread.yield();
                          } 
                        } 
                        repaint();
                        break;
                }
                
                System.currentTimeMillis();
                
                // Marks the end of this tick; frameTime is measured from it on the next one.
                lastTickMs = System.currentTimeMillis();
            } 
        } 
    }

    /**
     * Steps the damped spring animation of panel slot 0 toward its target position
     * (fixed point, 12 fractional bits).
     */
    private void stepPhysics0() {
        // The target is set on every call, so slot 0 always settles at 128 - menuPanelHeight in
        // modes 3 and 4, whatever slotTarget[0] held before.
        slotTarget[0] = 128 - this.menuPanelHeight;
        slotTargetFixed[0] = slotTarget[0] << 12;
        slotStiffness[0] = -30;
        slotDamping[0] = -8;
        frameIndices[0] = 1;
        if (slotActive[0]) {
          // landedFlag records that the main panel has arrived, which enables the fire key in mode
          // 3.
          if (slotVelocity[0] < 10 && this.slotX[0] - 1 < slotTarget[0]) {
            slotVelocity[0] = 0;
            landedFlag = true;
          } 
          slotAccel[0] = slotStiffness[0] * (this.slotXFixed[0] - slotTargetFixed[0]) + slotDamping[0] * slotVelocity[0] >> 6;
          slotVelocity[0] += slotAccel[0];
          this.slotXFixed[0] += slotVelocity[0] + slotAccel[0] / 2;
          this.slotX[0] = this.slotXFixed[0] >> 12;
        } 
    }

    /**
     * Runs only while Assets.loaded is false; tables are cleared before Assets.loadGameSprites and the
     * level load so stale values do not survive into the new level.
     */
    private void loadLevel() {
        if (!Assets.loaded) {
            // owned is emptied here and reseeded with weapon 0 below.
            ArrayUtil.clear(owned);
            ArrayUtil.clear(SpritePool.x);
            ArrayUtil.clear(WeaponSystem.fixedX);
            ArrayUtil.clear(WeaponSystem.explosionFrame);
            ArrayUtil.clear(tutorialKeys);
            WeaponSystem.resetUpgrades();
            Assets.loadGameSprites();
            this.levelLoader.loadLevel(currentLevel);
            // Every level load starts at stage 0.
            stage = 0;
            if (!inTutorial) {
                initWalkerCounts();
            } else {
                // The tutorial skips the per-level walker table and only sets entry 0.
                LevelLoader.walkerCounts[0] = 0; 
            }
            // textActive and textAge must hold at least 20 entries.
            for (int i = 0; i < 20; i++) {
                textActive[i] = false;
                textAge[i] = 0;
                textIndex = 0;
            } 
            initZombieDigging();
            ArrayUtil.clear(digX);
            // The default weapon goes into the first slot after the clear.
            owned[0] = 0;
            for (int i = 0; i < weaponOwned.length; i++)
                weaponOwned[i] = false; 
            // Only weapon 0 is owned after a load.
            weaponOwned[0] = true;
            weaponSlot = 0;
            WeaponSystem.weaponType = 0;
            sort(owned, 0, ArrayUtil.count(owned) - 1);
            ParticleSystem.clearParticles();
            ParticleSystem.clearPopups();
            PowerUpManager.reset();
            WeaponSystem.grenadeCluster = false;
            WeaponSystem.mineCluster = false;
            if (!inTutorial) {
                LevelLoader.initFigures(selectBruteCounts(new byte[0])[stage], LevelLoader.walkerCounts[stage], 0);
                if (stage == 9)
                  LevelLoader.initBossAndHero(400, 300, 340, 150); 
            } else {
                // The tutorial uses its own brute table together with the stage-0 walker count.
                LevelLoader.initFigures(LevelLoader.bruteCountsTutorial[stage], LevelLoader.walkerCounts[stage], 0);
            }
            Figure.heroSpeed = 40;
            if (inTutorial) {
              // In the tutorial, figures[1] starts out of play.
              LevelLoader.figures[1].alive = false;
              LevelLoader.figures[1].special = false;
            } 
            this.slotX[0] = 128 + this.menuPanelHeight;
            this.slotXFixed[0] = this.slotX[0] << 12;
            slotActive[0] = false;
            slotActive[1] = false;
            WeaponSystem.shakePending = false;
            restoreState();
            // Damage values are copied from row 0 of currentStats after the upgrade reset.
            copyDamageStats();
        } 
    }

    // Picks the brute-count table for the current level; other values return the argument.
    private static byte[] selectBruteCounts(byte[] data) {
        // Callers pass new byte[0], so for a currentLevel outside 0..4 the [stage] index that
        // follows throws ArrayIndexOutOfBoundsException.
        if (currentLevel == 4) {
            data = LevelLoader.bruteCountsTutorial;
        } else if (currentLevel == 0) {
            data = LevelLoader.bruteCountsLevel0;
        } else if (currentLevel == 1) {
            data = LevelLoader.bruteCountsLevel1;
        } else if (currentLevel == 2) {
            data = LevelLoader.bruteCountsLevel2;
        } else if (currentLevel == 3) {
            data = LevelLoader.bruteCountsLevel3;
        } 
        return data;
    }

    /**
     * Puts back the camera and map size stored by saveCheckpoint, except on stage 0, which keeps
     * the values from the fresh level load.
     */
    private void restoreState() {
        if (stage != 0) {
            LevelLoader.cameraX = savedCamX;
            LevelLoader.cameraY = savedCamY;
            this.levelLoader.levelRenderer.mapWidth = savedMapWidth;
            this.levelLoader.levelRenderer.mapHeight = savedMapHeight;
        } 
    }

    static void copyDamageStats() {
        // Row 0 of currentStats holds the damage of each weapon, in weapon order.
        WeaponSystem.beamDamage = WeaponSystem.currentStats[0][0];
        WeaponSystem.heavyBeamDamage = WeaponSystem.currentStats[0][1];
        WeaponSystem.spreadDamage = WeaponSystem.currentStats[0][2];
        WeaponSystem.tripleDamage = WeaponSystem.currentStats[0][3];
        WeaponSystem.pierceDamage = WeaponSystem.currentStats[0][5];
        WeaponSystem.rocketDamage = WeaponSystem.currentStats[0][4];
        WeaponSystem.grenadeDamage = WeaponSystem.currentStats[0][6];
        WeaponSystem.mineDamage = WeaponSystem.currentStats[0][7];
    }

    private static void initWalkerCounts() {
        // Level 0 groups the nine stages as 0,0,1,1,2,2,2,3,3; other levels set entry 0
        // to 0 and entries 2-8 to 1-7, leaving entry 1 unchanged.
        if (currentLevel == 0) {
            for (int i = 0; i < 2; i++)
                LevelLoader.walkerCounts[i] = 0; 
            for (int j = 2; j < 4; j++)
                LevelLoader.walkerCounts[j] = 1; 
            for (int k = 4; k < 7; k++)
                LevelLoader.walkerCounts[k] = 2; 
            for (int m = 7; m < 9; m++)
                LevelLoader.walkerCounts[m] = 3; 
        } else {
            for (int i = 0; i < 1; i++)
                LevelLoader.walkerCounts[0] = 0; 
            for (int j = 2; j < 9; j++)
                LevelLoader.walkerCounts[j] = (byte)(j - 1); 
        } 
    }

    private void updateTimers() {
        // Shot cooldown: while active, elapsed ms accumulate until WeaponSystem.fireDelay,
        // then another shot is allowed via shotReady.
        if (this.cooldownActive) {
            this.cooldownElapsed = (int)(this.cooldownElapsed + frameTime);
            if (this.cooldownElapsed >= WeaponSystem.fireDelay) {
                this.shotReady = true;
                this.cooldownActive = false;
                this.cooldownElapsed = 0;
            } 
        } 
        // Counts down to index 1, so figures[0] is never updated here; each timer is compared with
        // attackCooldown as its length in ms.
        for (int i = figureCount - 1; i > 0; i--) {
            if (LevelLoader.figures[i].hasHit) {
                LevelLoader.figures[i].hitTimer = (int)(LevelLoader.figures[i].hitTimer + frameTime);
                if (LevelLoader.figures[i].hitTimer >= LevelLoader.figures[i].attackCooldown) {
                    LevelLoader.figures[i].canAttack = true;
                    LevelLoader.figures[i].hasHit = false;
                    LevelLoader.figures[i].hitTimer = 0;
                } 
            } 
        } 
        for (int i = figureCount - 1; i > 0; i--) {
            if (LevelLoader.figures[i].hasStruck) {
                LevelLoader.figures[i].strikeTimer = (int)(LevelLoader.figures[i].strikeTimer + frameTime);
                if (LevelLoader.figures[i].strikeTimer >= LevelLoader.figures[i].attackCooldown) {
                    LevelLoader.figures[i].canStrike = true;
                    LevelLoader.figures[i].hasStruck = false;
                    LevelLoader.figures[i].strikeTimer = 0;
                } 
            } 
        } 
    }

    /**
     * Ends a stage once every figure has been inactive for more than 20 ticks: it hides the
     * floating texts, stores the hero, map and camera for restoreState, and opens the stage-end
     * screen (mode 8) with a full HUD redraw.
     */
    private void saveCheckpoint() {
        if (++idleTicks > 20) {
            for (int i = 0; i < 20; i++)
                textActive[i] = false; 
            savedX = LevelLoader.hero.worldX;
            savedY = LevelLoader.hero.worldY;
            savedMapWidth = this.levelLoader.levelRenderer.mapWidth;
            savedMapHeight = this.levelLoader.levelRenderer.mapHeight;
            savedCamX = LevelLoader.cameraX;
            savedCamY = LevelLoader.cameraY;
            LevelLoader.heroFacing = LevelLoader.hero.facing;
            mode = 8;
            idleTicks = 0;
            dirty = true;
        } 
    }

    /**
     * Goes to the game-over screen (mode 15): it calls Storage.show for RS_LOADSAVE, clears the
     * loading bar and flushes the sound.
     */
    private void showGameOver() {
        Storage.show("RS_LOADSAVE");
        Assets.clearLoadingBar();
        this.sound.flush();
        mode = 15;
    }

    private void handleFire() {
        // A shot needs fire or key 5 held, the shot state ready and the cooldown finished; on
        // stage 9 it also needs figures[1] alive.
        if ((stage != 9 || LevelLoader.figures[1].health > 0) && (key5Held || fireHeld) && 
                WeaponSystem.clipReady && this.shotReady && !this.cooldownActive) {
            // Weapons 6 and 7 do not call WeaponSystem.useShot.
            if (WeaponSystem.weaponType < 6) {
              WeaponSystem.useShot(WeaponSystem.weaponType);
            }
            shotCount++;
            LevelLoader.hero.armed = true;
            
            switch (WeaponSystem.weaponType) {
                case 0:
                    this.sound.play(0, 1, 0);
                    gunFired = true;
                    WeaponSystem.weaponType = 0;
                    mineManiac = false;
                    grenadeer = false;
                    break;
                case 1:
                    this.sound.play(0, 2, 0);
                    
                    gunFired = true;
                    WeaponSystem.weaponType = 1;
                    mineManiac = false;
                    grenadeer = false;
                    break;
                case 2:
                    this.sound.play(0, 3, 0);
                    
                    gunFired = true;
                    WeaponSystem.weaponType = 2;
                    mineManiac = false;
                    grenadeer = false;
                    break;
                case 3:
                    this.sound.play(0, 4, 0);
                    gunFired = true;
                    WeaponSystem.weaponType = 3;
                    mineManiac = false;
                    grenadeer = false;
                    break;
                case 4:
                    this.sound.play(0, 6, 0);
                    WeaponSystem.weaponType = 4;
                    // Type 4 aims a shot weapons.range tiles left of the hero along the same row.
                    WeaponSystem.spawnShot(LevelLoader.hero.worldX, LevelLoader.hero.worldY, LevelLoader.hero.worldX - this.weapons.range, LevelLoader.hero.worldY, 4, LevelLoader.hero.facing);
                    mineManiac = false;
                    grenadeer = false;
                    break;
                case 5:
                    this.sound.play(0, 7, 0);
                    
                    gunFired = true;
                    WeaponSystem.weaponType = 5;
                    mineManiac = false;
                    grenadeer = false;
                    break;
                case 6:
                    WeaponSystem.weaponType = 6;
                    // Weapon 6 launches shot type 5 and weapon 7 shot type 6, both toward 20, 20
                    // with the hero's facing. Neither sets gunFired, so no muzzle sparks follow.
                    WeaponSystem.spawnShot(LevelLoader.hero.worldX, LevelLoader.hero.worldY, 20, 20, 5, LevelLoader.hero.facing);
                    mineManiac = false;
                    break;
                case 7:
                    WeaponSystem.weaponType = 7;
                    WeaponSystem.spawnShot(LevelLoader.hero.worldX, LevelLoader.hero.worldY, 20, 20, 6, LevelLoader.hero.facing);
                    grenadeer = false;
                    break;
            } 
            
            // Every shot restarts the cooldown; updateTimers sets shotReady again after fireDelay.
            this.cooldownActive = true;
            this.shotReady = false;
        } 
    }

    private static void syncHeroArmed() {
        // While fire is held, armed follows gunFired; without the key held, armed is left as it is.
        if ((key5Held || fireHeld) && gunFired && LevelLoader.hero.active)
          LevelLoader.hero.armed = true; 
        if ((key5Held || fireHeld) && !gunFired && LevelLoader.hero.active)
          LevelLoader.hero.armed = false; 
    }

    /**
     * Plays sound 5 for each explosion at frame 0 on this tick, and stops all sounds when a figure
     * has just been killed, clearing that flag.
     */
    private void updateSounds() {
        for (int i = 0; i < WeaponSystem.explosionFrame.length; i++) {
            if (WeaponSystem.explosionFrame[i] == 0)
                this.sound.play(0, 5, 1); 
        } 
        for (int i = 0; i < figureCount; i++) {
            if (LevelLoader.figures[i].justKilled) {
                this.sound.stopAll();
                LevelLoader.figures[i].justKilled = false;
            } 
        } 
    }

    private static void updateKeyFlags(int key) {
        // Each press rewrites every flag, so only the most recent key counts as held.
        fireHeld = (keyDown && (key == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE));
        key1Held = (keyDown && key == Canvas.KEY_NUM1);
        key2Held = (keyDown && key == Canvas.KEY_NUM2);
        key3Held = (keyDown && key == Canvas.KEY_NUM3);
        key4Held = (keyDown && key == Canvas.KEY_NUM4);
        key5Held = (keyDown && key == Canvas.KEY_NUM5);
        key6Held = (keyDown && key == Canvas.KEY_NUM6);
        key7Held = (keyDown && key == Canvas.KEY_NUM7);
        key8Held = (keyDown && key == Canvas.KEY_NUM8);
        key9Held = (keyDown && key == Canvas.KEY_NUM9);
    }

    /**
     * Records the key and works out its game action (except for soft keys), refreshes the held
     * flags and, in play modes 5 and 6, sets the movement bits in keyMask.
     */
    protected final void keyPressed(int keyCode) {
        keyDown = true;
        lastKey = keyCode;
        gameAction = 9999;
        if (lastKey != leftSoftKey && lastKey != rightSoftKey)
            gameAction = getGameAction(lastKey); 
        updateKeyFlags(keyCode);
        switch (mode) {
            case 5:
            case 6:
                // Diagonal keys set two direction bits and clear the others.
                if (keyCode == Canvas.KEY_NUM9) {
                    // Key 9 sets down and right and clears up and left.
                    keyMask |= 0x40;
                    keyMask |= 0x20;
                    keyMask &= ~0x6;
                    break;
                } 
                if (keyCode == Canvas.KEY_NUM3) {
                    // Key 3 sets up and right and clears down and left.
                    keyMask |= 0x2;
                    keyMask |= 0x20;
                    keyMask &= ~0x44;
                    break;
                } 
                if (keyCode == Canvas.KEY_NUM7) {
                    // Key 7 sets down and left and clears up and right.
                    keyMask |= 0x40;
                    keyMask |= 0x4;
                    keyMask &= ~0x22;
                    break;
                } 
                if (keyCode == Canvas.KEY_NUM1) {
                    // Key 1 sets up and left and clears down and right.
                    keyMask |= 0x2;
                    keyMask |= 0x4;
                    keyMask &= ~0x60;
                    break;
                } 
                // Single directions use the digit or the MIDP game action; left and right clear
                // each other, up and down do not.
                if (keyCode == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN) {
                  keyMask |= 0x40;
                  break;
                } 
                if (keyCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP) {
                  keyMask |= 0x2;
                  break;
                } 
                if (keyCode == Canvas.KEY_NUM4 || gameAction == Canvas.LEFT) {
                  keyMask |= 0x4;
                  keyMask &= ~0x20;
                  break;
                } 
                if (keyCode == Canvas.KEY_NUM6 || gameAction == Canvas.RIGHT) {
                  keyMask |= 0x20;
                  keyMask &= ~0x4;
                  break;
                } 
                if (keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE) {
                  keyMask += 256;
                  break;
                } 
                if (keyCode == leftSoftKey) {
                  keyMask |= 0x200;
                  break;
                } 
                if (keyCode == rightSoftKey)
                  keyMask |= 0x400; 
                break;
        } 
    }

   /**
    * Handles every key release: clears the held-direction bits in keyMask, moves menu cursors, and
    * runs the action bound to the key in the current mode.
    */
   protected final void keyReleased(int releasedCode) {
     try
     {
	        // 9999 matches no MIDP game action, so the soft keys (leftSoftKey, rightSoftKey) never also
	        // trigger the up, down, left, right or fire branches below.
	        gameAction = 9999;
	       if(leftSoftKey != releasedCode && rightSoftKey != releasedCode) {
	         // getGameAction maps device keys to MIDP actions. Either the number key or the
	         // matching action enters each branch.
	         gameAction = getGameAction(releasedCode);
	       }	        
	        if(releasedCode == Canvas.KEY_NUM9) 
	        {
	            // -97 is ~0x60: clears the down and right bits that key 9 set.
	            keyMask &= -97;
	            keyDown = false;
	        } else
	        if(releasedCode == Canvas.KEY_NUM3) 
	        {
	            // -35 is ~0x22: clears up and right.
	            keyMask &= -35;
	            keyDown = false;
	        } else
	        if(releasedCode == Canvas.KEY_NUM7) 
	        {
	            // -69 is ~0x44: clears down and left.
	            keyMask &= -69;
	            keyDown = false;
	        } else
	        if(releasedCode == Canvas.KEY_NUM1) 
	        {
	            // -7 is ~0x6: clears up and left.
	            keyMask &= -7;
	            keyDown = false;
	        } else
	        if(releasedCode == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN) 
	        {
	            // -65 is ~0x40: clears down.
	            keyMask &= -65;
	            // Stops when four rows are left, so the scrolled list always fills a four-line
	            // window. With 10 items, storyScroll ends at 6.
	            if(mode == 19 && storyScroll < storyLines.size() - 4)
	            {
	                storyScroll++;
	            }
	            if(mode == 12)
	            {
	                // Down moves the options cursor and wraps from 4 to 0.
	                if(++optionIndex > 4)
	                {
	                    optionIndex = 0;
	                }
	                if(optionIndex < 0)
	                {
	                    optionIndex = 4;
	                }
	            }
	            if(mode == 3 || mode == 4)
	            {
	                // menuRow is shared by two menus. mode 3 wraps over mainMenuLabels and mode 4
	                // over pauseMenuLabels, so the bound must match the menu being shown.
	                menuRow++;
	                if(mode == 3)
	                {
	                    if(menuRow > mainMenuLabels.length - 1)
	                    {
	                        menuRow = 0;
	                    }
	                    if(menuRow < 0)
	                    {
	                        menuRow = (byte)(mainMenuLabels.length - 1);
	                    }
	                } else
	                if(mode == 4)
	                {
	                    if(menuRow > pauseMenuLabels.length - 1)
	                    {
	                        menuRow = 0;
	                    }
	                    if(menuRow < 0)
	                    {
	                        menuRow = (byte)(pauseMenuLabels.length - 1);
	                    }
	                }
	            }
	            if(mode == 7)
	            {
	                // Wraps as the shop screen does: down on the last weapon goes to the first.
	                if(++weaponIndex > 7)
	                {
	                    weaponIndex = 0;
	                }
	            }
	            // No wrap here. statIndex stops at the last entry of statLabels.
	            if(mode == 9 && statIndex < statLabels.length - 1)
	            {
	                statIndex++;
	            }
	            keyDown = false;
	        } else
	        if(releasedCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP) 
	        {
	            // -3 is ~0x2: clears up.
	            keyMask &= -3;
	            if(mode == 19 && storyScroll > 0)
	            {
	                storyScroll--;
	            }
	            if(mode == 12)
	            {
	                // Because optionIndex is a byte, 0 minus 1 gives -1, which the next check wraps
	                // to 4.
	                if(--optionIndex > 4)
	                {
	                    optionIndex = 0;
	                }
	                if(optionIndex < 0)
	                {
	                    optionIndex = 4;
	                }
	            }
	            if(mode == 3 || mode == 4)
	            {
	                menuRow--;
	                if(mode == 3)
	                {
	                    if(menuRow > mainMenuLabels.length - 1)
	                    {
	                        menuRow = 0;
	                    }
	                    if(menuRow < 0)
	                    {
	                        menuRow = (byte)(mainMenuLabels.length - 1);
	                    }
	                } else
	                if(mode == 4)
	                {
	                    if(menuRow > pauseMenuLabels.length - 1)
	                    {
	                        menuRow = 0;
	                    }
	                    if(menuRow < 0)
	                    {
	                        menuRow = (byte)(pauseMenuLabels.length - 1);
	                    }
	                }
	            }
	            if(mode == 7)
	            {
	                // Up on the first weapon wraps to the last.
	                if(--weaponIndex < 0)
	                {
	                    weaponIndex = 7;
	                }
	            }
	            if(mode == 9 && statIndex > 0)
	            {
	                statIndex--;
	            }
	            keyDown = false;
	        } else
	        if(releasedCode == Canvas.KEY_NUM4 || gameAction == Canvas.LEFT) 
	        {
	            // -5 is ~0x4: clears left.
	            keyMask &= -5;
	            if(mode == 7)
	            {
	                // Left moves from the right column (4..7) to the same row in the left column.
	                if(weaponIndex > 3)
	                {
	                    weaponIndex -= 4;
	                }
	            } else
	            if(mode == 12)
	            {
	                // Left on the options: toggles flip just as with right, and the volume rows go
	                // down by 5.
	                switch(optionIndex)
	                {
	                case 0: // '\0'
	                    if(Sound.vibrationOn)
	                    {
	                        Sound.vibrationOn = false;
	                    } else
	                    if(!Sound.vibrationOn)
	                    {
	                        Sound.vibrationOn = true;
	                        // Turning vibration on vibrates for 200 ms as feedback.
	                        Sound.vibrate(200);
	                    }
	                    break;

	                case 1: // '\001'
	                    if(Sound.musicOn)
	                    {
	                        Sound.musicOn = false;
	                        Sound.stopMusic();
	                    } else
	                    if(!Sound.musicOn)
	                    {
	                        Sound.musicOn = true;
	                        if(!fromPauseMenu)
	                        {
	                            // Music is restarted only when the settings screen was opened
	                            // from the main menu.
	                            sound.playMusic();
	                        }
	                    }
	                    break;

	                case 2: // '\002'
	                    // Music volume falls by 5, for example from 80 to 75; reaching 0 also
	                    // turns music off.
	                    if(Sound.musicVolume >= 5)
	                    {
	                        Sound.setMusicVolume(Sound.musicVolume -= 5);
	                    }
	                    if(Sound.musicVolume <= 0)
	                    {
	                        Sound.musicOn = false;
	                        Sound.setMusicVolume(Sound.musicVolume);
	                        Sound.stopMusic();
	                    }
	                    break;

	                case 3: // '\003'
	                    if(Sound.effectsOn)
	                    {
	                        Sound.effectsOn = false;
	                    } else
	                    if(!Sound.effectsOn)
	                    {
	                        Sound.effectsOn = true;
	                    }
	                    break;

	                case 4: // '\004'
	                    if(Sound.effectsVolume >= 5)
	                    {
	                        Sound.effectsVolume -= 5;
	                    }
	                    if(Sound.effectsVolume <= 0)
	                    {
	                        Sound.effectsOn = false;
	                    }
	                    break;
	                }
	            }
	            keyDown = false;
	        } else
	        if(releasedCode == Canvas.KEY_NUM6 || gameAction == Canvas.RIGHT) 
	        {
	            // -33 is ~0x20: clears right.
	            keyMask &= -33;
	            if(mode == 7)
	            {
	                // Right moves from the left column to the same row in the right column.
	                if(weaponIndex < 4)
	                {
	                    weaponIndex += 4;
	                }
	            } else
	            if(mode == 12)
	            {
	                switch(optionIndex)
	                {
	                case 0: // '\0'
	                    if(Sound.vibrationOn)
	                    {
	                        Sound.vibrationOn = false;
	                    } else
	                    if(!Sound.vibrationOn)
	                    {
	                        Sound.vibrationOn = true;
	                        Sound.vibrate(200);
	                    }
	                    break;

	                case 1: // '\001'
	                    if(Sound.musicOn)
	                    {
	                        Sound.musicOn = false;
	                        Sound.stopMusic();
	                    } else
	                    if(!Sound.musicOn)
	                    {
	                        Sound.musicOn = true;
	                        if(!fromPauseMenu)
	                        {
	                            sound.playMusic();
	                        }
	                    }
	                    break;

	                case 2: // '\002'
	                    // Music volume rises by 5 up to 100, and any volume above 0 turns music
	                    // on.
	                    if(Sound.musicVolume < 100)
	                    {
	                        Sound.setMusicVolume(Sound.musicVolume += 5);
	                    }
	                    if(Sound.musicVolume > 0)
	                    {
	                        Sound.musicOn = true;
	                        Sound.setMusicVolume(Sound.musicVolume);
	                    }
	                    break;

	                case 3: // '\003'
	                    if(Sound.effectsOn)
	                    {
	                        Sound.effectsOn = false;
	                    } else
	                    if(!Sound.effectsOn)
	                    {
	                        Sound.effectsOn = true;
	                    }
	                    break;

	                case 4: // '\004'
	                    if(Sound.effectsVolume < 100)
	                    {
	                        Sound.effectsVolume += 5;
	                    }
	                    if(Sound.effectsVolume > 0)
	                    {
	                        Sound.effectsOn = true;
	                    }
	                    break;
	                }
	            }
	            keyDown = false;
	        } else
	        if(releasedCode == Canvas.KEY_NUM0) 
	        {
	            keyDown = false;
	        } else
	        if(releasedCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE) 
	        {
	            // -257 is ~0x100: clears the fire bit.
	            keyMask &= -257;
	            if(mode == 12)
	            {
	                // Fire on the options works like right: toggles flip and volumes rise by 5.
	                // Here, raising the music volume also restarts the music when options were not
	                // opened from play.
	                switch(optionIndex)
	                {
	                case 0: // '\0'
	                    if(Sound.vibrationOn)
	                    {
	                        Sound.vibrationOn = false;
	                    } else
	                    if(!Sound.vibrationOn)
	                    {
	                        Sound.vibrationOn = true;
	                        Sound.vibrate(200);
	                    }
	                    break;

	                case 1: // '\001'
	                    if(Sound.musicOn)
	                    {
	                        Sound.musicOn = false;
	                        Sound.stopMusic();
	                    } else
	                    if(!Sound.musicOn)
	                    {
	                        Sound.musicOn = true;
	                        if(!fromPauseMenu)
	                        {
	                            sound.playMusic();
	                        }
	                    }
	                    break;

	                case 2: // '\002'
	                    if(Sound.musicVolume < 100)
	                    {
	                        Sound.setMusicVolume(Sound.musicVolume += 5);
	                    }
	                    if(Sound.musicVolume > 0)
	                    {
	                        Sound.musicOn = true;
	                        if(!fromPauseMenu)
	                        {
	                            sound.playMusic();
	                        }
	                    }
	                    break;

	                case 3: // '\003'
	                    if(Sound.effectsOn)
	                    {
	                        Sound.effectsOn = false;
	                    } else
	                    if(!Sound.effectsOn)
	                    {
	                        Sound.effectsOn = true;
	                    }
	                    break;

	                case 4: // '\004'
	                    if(Sound.effectsVolume < 100)
	                    {
	                        Sound.effectsVolume += 5;
	                    }
	                    if(Sound.effectsVolume > 0)
	                    {
	                        Sound.effectsOn = true;
	                    }
	                    break;
	                }
	            }
	            if(mode == 17 && tutorialStep == 2)
	            {
	                // Tutorial step 2 hands over to the stage-end screen and moves to step 3. The
	                // check below then sees mode 8 and does nothing.
	                mode = 8;
	                tutorialStep++;
	            }
	            if(mode == 17 && tutorialStep == 3)
	            {
	                // At step 3 the shop opens paused and step 4 begins. The rest of the handling
	                // is skipped, the held-flag refresh included.
	                mode = 7;
	                paused = true;
	                tutorialStep++;
	                return;
	            }
	            if(mode == 17 && inTutorial)
	            {
	                // Other tutorial pages go back to tutorial play.
	                mode = 6;
	            }
	            if(mode == 5)
	            {
	                // Releasing fire in play lowers the hero's weapon.
	                LevelLoader.hero.armed = false;
	            }
	            // Only once resources are loaded. Which play mode follows depends on loadFromSave
	            // and inTutorial: 5 for normal play, 6 for the tutorial.
	            if(mode == 16 && Assets.resourcesLoaded)
	            {
	                try
	                {
	                    if(!loadFromSave)
	                    {
	                        if(!inTutorial)
	                        {
	                            if(Sound.musicOn)
	                            {
	                                Sound.stopMusic();
	                            }
	                            mode = 5;
	                        } else
	                        {
	                            if(Sound.musicOn)
	                            {
	                                Sound.stopMusic();
	                            }
	                            mode = 6;
	                        }
	                    } else
	                    {
	                        Sound.stopMusic();
	                        mode = 5;
	                    }
	                }
	                catch(Exception ex)
	                {
	                    System.out.println((new StringBuffer()).append("error: ").append(ex).toString());
	                }
	            }
	            // Acts only once the menu panel has settled. With a save the rows are CONTINUE,
	            // NEW_GAME, TUTORIAL, TOP_SCORE, OPTIONS, QUIT; without one NEW_GAME is row 0, so
	            // each case below checks hasContinue.
	            if(mode == 3 && landedFlag)
	            {
	                switch(menuRow)
	                {
	                case 0: // '\0'
	                    Assets.releaseImages();
	                    Assets.releaseData();
	                    storage.flush();
	                    dirty = true;
	                    // Without a save, row 0 is NEW_GAME: reset score, money, stage, combo and
	                    // power-ups, then load level 0 through mode 22.
	                    if(!hasContinue)
	                    {
	                    inTutorial = false;
	                    loadFromSave = false;
	                    Assets.resourcesLoaded = false;
	                    Assets.loaded = false;
	                    stage = 0;
	                    money = 0;
	                    score = 0;
	                    currentLevel = 0;
	                    nextState = 3;
	                    mode = 22;
	                    beamActive = false;
	                    comboMultiplier = 1;
	                    for(int j = 0; j < PowerUpManager.active.length; j++)
	                    {
	                        PowerUpManager.active[j] = false;
	                    }

	                    } else if(hasContinue) {
		                inTutorial = false;
		                loadFromSave = true;
		                bonusPending = false;
		                Assets.resourcesLoaded = false;
		                Assets.loaded = false;
		                ArrayUtil.clear(SpritePool.x);
		                ArrayUtil.clear(WeaponSystem.fixedX);
		                ArrayUtil.clear(WeaponSystem.explosionFrame);
		                WeaponSystem.reloading = false;
		                WeaponSystem.overheated = false;
		                beamActive = false;
		                WeaponSystem.resetUpgrades();
		                storage.loadGame("B");
		                replayUpgrades();
		                nextState = 3;
		                mode = 22;
	                    } 		                
	                    break;

	                case 1: // '\001'
	                	Assets.releaseImages();
	                    Assets.releaseData();
	                    storage.flush();
	                    dirty = true;
	                    // Without a save, row 1 is TUTORIAL: level 4 with 1000 money.
	                    if(!hasContinue) {
	                    stage = 0;
	                    // The tutorial starts with 1000 money and level 4, unlike a new game
	                    // (0 money, level 0).
	                    money = 1000;
	                    score = 0;
	                    loadFromSave = false;
	                    beamActive = false;
	                    Assets.resourcesLoaded = false;
	                    Assets.loaded = false;
	                    currentLevel = 4;
	                    nextState = 3;
	                    mode = 22;
	                    inTutorial = true;
	                    tutorialStep = 0;
	                    tutorialTimer = 0;
	                    } else if(hasContinue) {   
	                    inTutorial = false;
	                    loadFromSave = false;
	                    Assets.resourcesLoaded = false;
	                    Assets.loaded = false;
	                    beamActive = false;
	                    ArrayUtil.clear(SpritePool.x);
	                    ArrayUtil.clear(WeaponSystem.fixedX);
	                    ArrayUtil.clear(WeaponSystem.explosionFrame);
	                    stage = 0;
	                    money = 0;
	                    score = 0;
	                    currentLevel = 0;
	                    comboMultiplier = 1;
	                    dialogType = 1;
	                    mode = 17;
	                    for(int j = 0; j < PowerUpManager.active.length; j++)
	                    {
	                        PowerUpManager.active[j] = false;
	                    }
	                    }
	                    break;
                    case 2: // '\002'
	                	storage.flush();
	                    // Row 2 is TUTORIAL with a save and TOP_SCORE (the Zone screen) without
	                    // one.
	                    if(hasContinue) {
	                    Assets.releaseImages();
	                    Assets.releaseData();
	                    stage = 0;
	                    money = 1000;
	                    score = 0;
	                    beamActive = false;
	                    loadFromSave = false;
	                    Assets.resourcesLoaded = false;
	                    Assets.loaded = false;
	                    currentLevel = 4;
	                    nextState = 3;
	                    mode = 22;
	                    inTutorial = true;
	                    tutorialStep = 0;
	                    tutorialTimer = 0;
	                    dirty = true;
	                    } else if(!hasContinue) {
	                    mode = 21;
	                    createDeathZone();
	                    Display.getDisplay(MainMidlet.instance).setCurrent(deathZone);
	                    deathZone.show();
	                    Thread.yield();
	                    }
	                    break;
    
	                 case 3: // '\003'
		                 storage.flush();
		                    // Row 3 is TOP_SCORE with a save and OPTIONS without one.
		                    if(hasContinue) {
					         mode = 21;
					         createDeathZone();
					         Display.getDisplay(MainMidlet.instance).setCurrent(deathZone);
					         deathZone.show();
					         Thread.yield();
		                    } else if(!hasContinue) {
		                     mode = 12;
		                    // The options panel lift starts at fontMediumBoldHeight, and
		                    // fromPauseMenu=false makes back return to mode 3.
		                    optionsLift = fontMediumBoldHeight;
		                    fromPauseMenu = false;
		                    }
		                    break;
	                 case 4: // '\004'
	                	    // Row 4 is OPTIONS with a save and QUIT (dialog 3) without one.
	                	    if(hasContinue) {
	                    	mode = 12;
		               		optionsLift = fontMediumBoldHeight;
		               		fromPauseMenu = false;
	                	    } else if(!hasContinue) {
	                		inTutorial = false;
		                dialogType = 3;
		                mode = 17;
	                	    }
		                break;

	                 case 5: // '\005'
		                // Row 5 exists only with a save: QUIT.
		                if(hasContinue) {
			                inTutorial = false;
			                dialogType = 3;
			                mode = 17;
		                } 
			           break;				           
	                }
	            } else       
	            if(mode == 4)
	            {
	                // Parks the panels before acting on the pause menu choice.
	                resetScroll();
	                switch(menuRow)
	                {
	                case 0: // '\0'
	                    // CONTINUE: renderPauseMenuClosing slides the panel away and resumes play.
	                    leavingPause = true;
	                    break;

	                case 1: // '\001'
	                    // MAIN_MENU: refresh the save check, free the game images, load the menu
	                    // images (nextState 4) and restart the music.
	                    hasContinue = Storage.exists("B");
	                    Assets.releaseImages();
	                    Assets.releaseData();
	                    nextState = 4;
	                    mode = 22;
	                    Assets.showMenu = false;
	                    slotActive[0] = false;
	                    slotActive[1] = false;
	                    slotX[0] = 128 + menuPanelHeight;
	                    slotXFixed[0] = slotX[0] << 12;
	                    sound.playMusic();
	                    break;

	                case 2: // '\002'
	                    // OPTIONS from the pause menu; leaving the options screen returns to mode
	                    // 4.
	                    mode = 12;
	                    fromPauseMenu = true;
	                    slotX[0] = 128 - bottomMargin - optionsPanelHeight;
	                    break;

	                case 3: // '\003'
	                    // QUIT asks first (dialogType 2).
	                    dialogType = 2;
	                    inTutorial = false;
	                    mode = 17;
	                    break;
	                }
	            } else
	            if(mode == 2)
	            {
	                // Fire on the title opens the main menu, with panel 0 starting below the
	                // screen.
	                mode = 3;
	                slotTarget[0] = 128 - menuPanelHeight;
	                slotX[0] = 128 + menuPanelHeight;
	                slotXFixed[0] = slotX[0] << 12;
	            }
	            if(mode == 9)
	            {
	                try
	                {
	                    // A purchase is made only for an owned weapon (weaponOwned set). The
	                    // upgrade tier must be below that item's tier count, and the price is read
	                    // from levelPrices at the current tier.
	                    if(weaponOwned[weaponIndex])
	                    {
	                        upgradeDirty = true;
	                        if(WeaponSystem.levelsBought[weaponIndex][statIndex] < WeaponSystem.levelCounts[weaponIndex][statIndex])
	                        {
	                            buyUpgrade(weaponIndex, statIndex, WeaponSystem.levelPrices[weaponIndex][statIndex][WeaponSystem.levelsBought[weaponIndex][statIndex]]);
	                        }
	                    }
	                }
	                catch(Exception ex)
	                {
	                    System.out.println((new StringBuffer()).append("press 5 Defines.MODE_BUY_UPGRADES:").append(ex).toString());
	                }
	            }
	            // Fire on an owned weapon opens its upgrades; on a weapon not owned it tries to
	            // buy it.
	            if(mode == 7 && weaponOwned[weaponIndex])
	            {
	                mode = 9;
	            } else
	            if(mode == 7 && !weaponOwned[weaponIndex])
	            {
	                try
	                {
	                    switch(weaponIndex)
	                    {
	                    case 0: // '\0'
	                        // Each case checks the listed price against money, then addOwned
	                        // charges its own price argument.
	                        if(!weaponOwned[0] && money - 10 >= 0)
	                        {
	                            addOwned(0, 0);
	                            WeaponSystem.weaponType = 0;
	                        }
	                        break;

	                    case 1: // '\001'
	                        if(!weaponOwned[1] && money - 350 >= 0)
	                        {
	                            addOwned(1, 350);
	                            WeaponSystem.weaponType = 1;
	                        }
	                        break;

	                    case 2: // '\002'
	                        if(!weaponOwned[2] && money - 1500 >= 0)
	                        {
	                            addOwned(2, 1500);
	                            WeaponSystem.weaponType = 2;
	                        }
	                        break;

	                    case 3: // '\003'
	                        if(!weaponOwned[3] && money - 4500 >= 0)
	                        {
	                            addOwned(3, 4500);
	                            WeaponSystem.weaponType = 3;
	                        }
	                        break;

	                    case 4: // '\004'
	                        if(!weaponOwned[4] && money - 3000 >= 0)
	                        {
	                            addOwned(4, 3000);
	                            WeaponSystem.weaponType = 4;
	                        }
	                        break;

	                    case 5: // '\005'
	                        if(!weaponOwned[5] && money - 2500 >= 0)
	                        {
	                            addOwned(5, 2500);
	                            WeaponSystem.weaponType = 5;
	                        }
	                        break;

	                    case 6: // '\006'
	                        if(!weaponOwned[6] && money - 2000 >= 0)
	                        {
	                            addOwned(6, 2000);
	                            WeaponSystem.weaponType = 6;
	                        }
	                        break;

	                    case 7: // '\007'
	                        if(!weaponOwned[7] && money - 2000 >= 0)
	                        {
	                            addOwned(7, 2000);
	                            WeaponSystem.weaponType = 7;
	                        }
	                        break;
	                    }
	                }
	                catch(Exception ex)
	                {
	                    System.out.println((new StringBuffer()).append("press 5 (mode == Defines.MODE_BUYING)&&(!bWeaponBuyed[btBuyMenuSelected]): ").append(ex).toString());
	                }
	            }
	            if(mode == 19)
	            {
	            	storyScroll = 0;
	                // Each fire shows the next page. Past page 6 the music starts and mode 22
	                // loads the menu (nextState 19).
	                if(++storyPage > 6)
	                {
	                    sound.playMusic();
	                    nextState = 19;
	                    mode = 22;
	                    splashTimer = 0;
	                }
	            }
	            // Leaving the game-over screen: delete the save and show the Zone screen with
	            // finalScore.
	            if(mode == 15 && Assets.gameOverImageLoaded && exitTimer >= 120)
	            {
	                Assets.releaseImages();
	                Assets.releaseData();
	                System.gc();
	                if(exitReady)
	                {
	                    sound.playMusic();
	                    Storage.deleteStore("B");
	                    hasContinue = Storage.exists("B");
	                    exitTimer = 0;
	                    mode = 21;
	                    Assets.clearLoadingBar();
	                    createDeathZone();
	                    Display.getDisplay(MainMidlet.instance).setCurrent(deathZone);
	                    deathZone.showAt(finalScore);
	                    deathZone.show();
	                    Thread.yield();
	                }
	            }
	            keyDown = false;
	        } else
	        if(releasedCode == Canvas.KEY_POUND) 
	        {
	            // # steps to the next owned weapon and wraps to the first, unless
	            // WeaponSystem.locked is set.
	            if(mode == 5 && !WeaponSystem.locked)
	            {
	                dirty = true;
	                if(weaponSlot + 1 < ArrayUtil.count(owned))
	                {
	                    weaponSlot++;
	                } else
	                {
	                    weaponSlot = 0;
	                }
	                WeaponSystem.weaponType = (byte)owned[weaponSlot];
	            }
	            keyDown = false;
	        } else
	        if(releasedCode == Canvas.KEY_STAR)
	        {
				if(mode == 5 && !WeaponSystem.locked)
				{
					dirty = true;
					// * steps back and wraps to the last filled entry.
					if(--weaponSlot < 0)
					{
						weaponSlot = (byte)(ArrayUtil.count(owned) - 1);
					}
					WeaponSystem.weaponType = (byte)owned[weaponSlot];
				}
				keyDown = false;
			} else if(releasedCode == leftSoftKey) {
				dirty = true;
				hasContinue = Storage.exists("B");
				// Left soft on the sound question turns sound on with default volumes, then loads
				// the menu.
				if(mode == 20)
				{
					Sound.effectsOn = true;
					Sound.effectsVolume = 80;
					Sound.musicOn = true;
					Sound.musicVolume = 50;
					sound.applySettings();
					nextState = 20;
					mode = 22;
					Storage.saveSettings();
				}
				// Leaving the stage-end, shop or upgrade screen: clear the power-ups, restore base
				// damage and speed, then resume.
				if(mode == 7 || mode == 8 || mode == 9)
				{
					for(int j = 0; j < PowerUpManager.active.length; j++)
					{
						PowerUpManager.active[j] = false;
						PowerUpManager.collected[j] = false;
					}

					PowerUpManager.reset();
					copyDamageStats();
					Figure.heroSpeed = 40;
					leavingPause = true;
					
					// tutorialStep 4 means the shop was opened from the tutorial flow. It returns
					// to state 7 and skips level progression.
					if(tutorialStep == 4)
					{
						nextState = 7;
						mode = 22;
						tutorialStep = 0;
						paused = false;
						return;
					}
					// Normal play: count the round awards, advance the stage, rebuild the figures
					// and save.
					if(!inTutorial)
					{
						if(stage < 9)
						{
							if(untouchedRound)
							{
								untouchedCount++;
							}
							if(unaidedRound)
							{
								unaidedCount++;
							}
							if(classic)
							{
								classicCount++;
							}
							if(flawlessRound)
							{
								flawlessCount++;
							}
							stage++;
							untouchedRound = true;
							unaidedRound = true;
							classic = true;
							flawlessRound = true;
							if(stage < 10)
							{
								initZombieDigging();
								ArrayUtil.clear(digX);
								LevelLoader.initFigures(selectBruteCounts(new byte[0])[stage], LevelLoader.walkerCounts[stage], 0);
							}
							ParticleSystem.clearParticles();
							ParticleSystem.clearPopups();
						}
						if(!inTutorial)
						{
							storage.saveGame("B");
						}
						try
						{
							// Level 9 loads without walkers and uses a fixed region.
							if(stage == 9)
							{
								LevelLoader.initFigures(selectBruteCounts(new byte[0])[stage], 0, 0);
								LevelLoader.initBossAndHero(300, 400, 340, 150);
								ParticleSystem.clearParticles();
								ParticleSystem.clearPopups();
								mode = 5;
							}
							mode = 5;
							paused = false;
							WeaponSystem.shakePending = false;
						}
						catch(Exception ex)
						{
							System.out.println(ex);
						}
					}
					// Restores the camera saved before the shop and clamps it to 0 through half
					// the map size on each axis. For example, with levelPixelWidth 800, cameraX is at most
					// 400.
					LevelLoader.cameraX = savedCamX;
					LevelLoader.cameraY = savedCamY;
					if(LevelLoader.cameraX < 0)
					{
						LevelLoader.cameraX = 0;
					}
					if(LevelLoader.cameraY < 0)
					{
						LevelLoader.cameraY = 0;
					}
					if(LevelLoader.cameraX > LevelLoader.levelPixelWidth >> 1)
					{
						LevelLoader.cameraX = LevelLoader.levelPixelWidth >> 1;
					}
					if(LevelLoader.cameraY > LevelLoader.levelPixelHeight >> 1)
					{
						LevelLoader.cameraY = LevelLoader.levelPixelHeight >> 1;
					}
				} else if(mode == 5 || mode == 6)
				{
		                // Stage 9 won with the hero alive: free the game images, play the ending
		                // and load the level result screen (nextState 5).
		                if(LevelLoader.hero.health > 0 && LevelLoader.figures[1].health <= 0 && stage == 9) {
		                nextState = 5;
						mode = 22;
		                Assets.loaded = false;
		                Assets.releaseImages();
                        Assets.releaseData();
						sound.playEnding();
						victoryTime = 0;
				        canPause = false;
		                }
					// canPause is cleared above on the ending path, so this pause-menu branch does
					// not also run; it is set again for the next key.
					if(LevelLoader.hero.health > 0 && canPause)
					{
	                slotTarget[0] = 128 - rowsHeight;
	                slotActive[0] = true;
					mode = 4;
					fromPauseMenu = true;
					leavingPause = false;
					sound.play(0, 8, 0);
					} 
					canPause = true;
				} else if(mode == 17 && !inTutorial)
				{
					// Dialog 1 YES: delete the save and start a new game through nextState 17.
					if(dialogType == 1)
					{
						nextState = 17;
						mode = 22;
						sound.play(0, 8, 0);
						Storage.deleteStore("B");
					} else if(dialogType == 2 || dialogType == 3)
					{
						// Dialogs 2 and 3 YES: quit the application.
						MainMidlet.quit();
					}
				}
				keyDown = false;
			} else if(releasedCode == rightSoftKey) {
				hasContinue = Storage.exists("B");
				// From the final news screen: delete the save, free the images and go through mode
				// 22 to the Zone screen (nextState 14).
				if(mode == 14)
				{
					// The score shown here includes the accuracy bonus added after the last play tick.
					finalScore = money + score;
					Storage.deleteStore("B");
					Assets.releaseImages();
					Assets.releaseData();
					nextState = 14;
					mode = 22;
				}
				dirty = true;
				// Right soft skips the story.
				if(mode == 19)
				{
					nextState = 19;
					mode = 22;
					sound.playMusic();
				}
				if(mode == 20)
				{
					// Right soft on the sound question turns sound and music off.
					Sound.effectsOn = false;
					Sound.musicOn = false;
			    	nextState = 20;
				    mode = 22;					
					Storage.saveSettings();
				}
				// From the stage-end screen the right soft key opens the tutorial dialog when
				// tutorialStep is 3, otherwise the shop.
				if(mode == 8 && tutorialStep == 3)
				{
					slotTarget[2] = 64;
					slotX[2] = 0;
					// Fixed-point copy of slotX[2]. 0 << 12 is 0.
					slotXFixed[2] = slotX[2] << 12;
					slotActive[2] = true;
					paused = true;
					mode = 17;
				} else
				if(mode == 8)
				{
					slotTarget[2] = 64;
					slotX[2] = 0;
					slotXFixed[2] = slotX[2] << 12;
					slotActive[2] = true;
					mode = 7;
					paused = true;
				} else
				if(mode == 5)
				{
					if(LevelLoader.hero.health > 0)
					{
					slotActive[0] = true;
					mode = 4;
					leavingPause = false;
					sound.play(0, 8, 0);
					}
				} else
				if(mode == 6)
				{
					if(LevelLoader.hero.health > 0)
					{
					slotActive[0] = true;
					mode = 4;
					leavingPause = false;
					sound.play(0, 8, 0);
					inTutorial = true;
					}
				} else
				if(mode == 12)
				{
					// Leaving options saves the settings and returns to the screen they were
					// opened from.
					Storage.saveSettings();
					if(!fromPauseMenu)
					{
						mode = 3;
					} else
					{
						mode = 4;
					}
				} else
				if(mode == 4)
				{
					leavingPause = true;
				} else
				if(mode == 9)
				{
					// Goes back from the upgrades to the shop grid.
					mode = 7;
					sound.play(0, 8, 0);
				} else if(mode == 18)
				{
					// Level result: free the level, rebuild the renderer, move to the next level
					// and reset the per-level award state.
					inTutorial = false;
		            loadFromSave = true;
		            bonusPending = false;
					stage = 0;
					gameFinished = false;
					Assets.releaseImages();
					Assets.releaseData();
					// The renderer is released and replaced, so the next level loads into a fresh
					// one.
					levelLoader.levelRenderer.release(true);
					levelLoader.levelRenderer = null;
					System.gc();
					levelLoader.levelRenderer = new LevelRenderer();
					Assets.resourcesLoaded = false;
					Assets.loaded = false;
					ArrayUtil.clear(SpritePool.x);
					ArrayUtil.clear(WeaponSystem.fixedX);
					ArrayUtil.clear(WeaponSystem.explosionFrame);
					WeaponSystem.reloading = false;
					WeaponSystem.overheated = false;
					sound.play(0, 8, 0);
					// currentLevel climbs to 3. Finishing at 3 deletes the save instead of saving.
					if(currentLevel != 3)
					{
						currentLevel++;
						storage.saveGame("B");
					} else if(currentLevel == 3)
					{
						gameFinished = true;
						Storage.deleteStore("B");
					}
					// An accuracy of 80% or more gives 800 bonus points. For example, 40 hits from
					// 50 shots gives 80.
					if(hitCount * 100 / Math.max(shotCount, 1) >= 80)
					{
						score += 800;
					}
					mineManiac = true;
					grenadeer = true;
					untouchedCount = 0;
					unaidedCount = 0;
					classicCount = 0;
					flawlessCount = 0;
					untouchedRound = true;
					unaidedRound = true;
					classic = true;
					flawlessRound = true;
					idleTicks = 0;
					awardTimer = -1;
					awardGiven = false;
					achievementTimer = -1;
					achievementReady = false;
					awardsPending = true;
					for(int j = 0; j < awardLabels.length; j++)
					{
						awardLabels[j] = "";
					}
					// Written again with the bonus and the resets, since the next level is read back
					// from "B".
					if(!gameFinished)
						storage.saveGame("B");
					// The loop leaves mode 18 only now, so it reads "B" after the last save.
					nextState = 18;
					mode = 22;

		          } else if(mode == 17 && !inTutorial)
				  {
					if(dialogType == 1)
					{
                        // Dialog 1 NO: back to the title without deleting the save.
                        mode = 2;
						sound.play(0, 8, 0);
					} else if(dialogType == 2)
					{
						mode = 4;
						// Opening the quit question cleared inTutorial; back in the tutorial
						// (level 4) it is set again, so CONTINUE resumes tutorial play.
						inTutorial = currentLevel == 4;
					} else if(dialogType == 3)
					{
						mode = 2;
					}
				} 
				keyDown = false;
			} else 
				keyDown = false;
		// Runs after keyDown has been cleared, so every held flag becomes false; the two early
		// returns above skip it.
		updateKeyFlags(releasedCode);
			} catch(Exception e) {
		System.out.println((new StringBuffer()).append("keys released error: ").append(e).toString());
	}
}
}
