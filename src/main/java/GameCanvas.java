import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

final class GameCanvas extends Canvas implements Runnable, Tickable {
    private static int zoneX;
    private static int zoneY;
    /** Player score. */
    public static int score;
    /** Combo multiplier. */
    public static int enemyCount;
    /** Ticks since the combo was last raised. */
    private static int offsetY;
    /** Combo timeout threshold (ticks). */
    private static int comboTimeout;
    /** Default combo timeout. */
    private static int comboTimeoutReset;
    /** Money multiplier. */
    private static int scoreMultiplier;
    public static int money;
    static GameCanvas instance;
    private Localizer localizer;
    private int menuIndex;
    private boolean fadePending;
    private boolean fadeActive;
    static byte levelIndex;
    private static byte upgradeIndex;
    private static byte phase;
    private static boolean paused;
    public static int[] owned;
    public static int[] columnX;
    private static int[] slotTempVelocity;
    private static int[] slotTargetFixed;
    private static int[] slotGravity;
    private static int[] slotSpring;
    private static int[] frameIndices;
    private static int[] rowY;
    public static boolean[] enabledFlags;
    private int selectedRow;
    private static boolean notFound;
    private static byte weaponState;
    private static int cameraX;
    private static int cameraY;
    private static int targetX;
    private static int targetY;
    public static byte stage;
    public static boolean levelLoaded;
    private static boolean shopOpen;
    private static byte levelByte;
    private static int spawnTimer;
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
    private static Font fontLarge;
    private static Font fontLargeBold;
    private static Font fontMedium;
    private static Font fontMediumBold;
    private static Font fontSmallBold;
    private static Font fontSmall;
    private int listWidth;
    private int panelHeight;
    private static int menuSelection;
    public static byte animState;
    public static byte bottomMargin;
    private int[] slotX;
    private int[] slotY;
    private int[] slotOffsets;
    public static boolean debugMode;
    private int introFrame;
    private int introTimer;
    private boolean introDone;
    public static boolean[] animating;
    public static int shotsFired;
    public static int roundPhase;
    public static boolean gameOver;
    private static int bonusDuration;
    private static int bonusTimer;
    private static int bonusType;
    private static int[] comboBonuses;
    public static boolean gameStarted;
    private static boolean immortal;
    private static boolean immortalEndMsg;
    private static int hitCount;
    private static int missCount;
    private static byte skipState;
    private static int exitTimer;
    public static int savedX;
    public static int savedY;
    private static int particleIndex;
    private static int particleCount;
    private static int[] particleX;
    private static int[] particleY;
    private static int[] particleType;
    private static int[] particleTimers;
    private static boolean[] particleExploded;
    private int dotsOffset;
    private int dotsY;
    private int dotsTimer;
    private int dotsCount;
    private int[] randX;
    private int[] randY;
    private static int savedCellX;
    private static int savedCellY;
    private static int savedCamX;
    private static int savedCamY;
    private static int particleColor;
    private static int particleLength;
    private static int[] textY;
    private static int[] textX;
    private static boolean[] resetFlags;
    private static int[] counters;
    private static String[] texts;
    private static int counter;
    static int hudWidth;
    private static int hudBottom;
    static int hudHeight;
    private static int offsetX;
    private static int offsetYRel;
    private static int blinkTimer;
    private static int blinkIndex;
    private static boolean titleShown;
    private static boolean titleDirty;
    private static boolean awardsPending;
    public static boolean ready;
    private int inputCursor;
    private int inputLength;
    private int inputTimer;
    private String inputText;
    private int inputDelay;
    private int inputMode;
    private static int fontLargeBoldHeight;
    private static int fontMediumHeight;
    private static int fontMediumBoldHeight;
    private static int fontSmallBoldHeight;
    private static int fontSmallHeight;
    private int lifeCount;
    private static int buttonHeight;
    private static int buttonY;
    public static int kills;
    private int boxX;
    private int boxY;
    private int boxTextWidth;
    private int boxWidth;
    private int cursorX;
    private int cursorStep;
    private int cursorY;
    private int menuWidth;
    private int menuX;
    private int menuXAlt;
    private int menuTop;
    private static boolean dirty;
    private int menuCursor;
    private int menuTab;
    private int menuScrollY;
    private static boolean hasContinue;
    private static int saveY;
    private static final int saveYCentre;
    public static int pickupCount;
    public static int ghostKills;
    private static int achievementTimer;
    private static boolean achievementShown;
    private int achievementColor;
    private int subTextColor;
    private String achievementText;
    private int achievementDuration;
    private static int awardTimer;
    private static boolean awardGiven;
    private static boolean mineManiac;
    private static boolean grenadeer;
    private static boolean mineFlag;
    public static boolean perfectRound;
    public static boolean accurateRound;
    private static boolean classic;
    public static boolean flawlessRound;
    private static int perfectCount;
    private static int accurateCount;
    private static int classicCount;
    private static int flawlessCount;
    private String[] awardLabels;
    private String[] awardValues;
    public static boolean fromMenu;
    private int resumeIndex;
    private int canvasWidth;
    private int resumeStage;
    private Zone deathZone;
    private LevelLoader levelLoader;
    private WeaponSystem weapons;
    private Sound sound;
    private SaveStore storage;
    private TextWrapper textWrapper;
    private int scrollOffset;
    private int scrollTarget;
    private Vector scoreEntries;
    private Vector nameEntries;
    private Vector pickups;
    private Vector effects;
    private Vector messages;
    private Vector popups;
    private String[] weaponNames;
    private String[] levelNames;
    private String[] menuLabelsAlt;
    private String[] menuLabels;
    private String[] optionItems;
    private String[] tutorialLabels;
    private int aimOffset;
    private boolean confirmExit;
    private int nextScreen;
    private int dialogHeight;
    private int dialogWidth;
    private int listSize;
    private int[] listValues;
    private int[] listTargets;
    private int listScroll;
    private Vector itemList;
    private int pageStart;
    private int pageEnd;
    private int promptHeight;
    private String headlineTop;
    private String headlineBottom;
    private int barOffset;
    private int barWidth;
    public static int rowsHeight;
    private int optionsHeight;
    private int optionsSpacing;
    private Vector movementLines;
    private Vector firingLines;
    private Vector bonusLines;
    private Vector weaponLines;
    private Vector dialogLines;
    private Vector savedLines;
    private Vector activeLines;
    static int mode;
    public static long startTime;
    static boolean jumping;
    static int levelCount;
    private static int tickCount;
    private static long lastTickMs;
    private Thread loopThread;
    static int pressedKey;
    static int releasedKey;
    private int repeatTimer;
    private static boolean hasKeyFlag;
    private static boolean canFire;
    private static int gameAction;
    static int lastKey;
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
    private static int leftSoftKey;
    private static int rightSoftKey;

    static {
        new StringBuffer();
        zoneX = -6;
        zoneY = -7;
        score = 0;
        enemyCount = 1;
        offsetY = 1;
        // Combo timeout and its reset value must start equal, or the first combo would run on a
        // different window than later ones.
        comboTimeout = 140;
        comboTimeoutReset = 140;
        scoreMultiplier = 1;
        money = 0;
        levelIndex = 0;
        upgradeIndex = 0;
        phase = 0;
        paused = false;
        owned = new int[9];
        columnX = new int[10];
        slotTempVelocity = new int[10];
        slotTargetFixed = new int[10];
        slotGravity = new int[10];
        slotSpring = new int[10];
        frameIndices = new int[10];
        rowY = new int[10];
        enabledFlags = new boolean[10];
        stage = 0;
        shopOpen = false;
        levelByte = 0;
        frameDelay = 1000;
        fontLarge = Font.getFont(0, 0, 16);
        fontLargeBold = Font.getFont(0, 1, 16);
        fontMedium = Font.getFont(0, 0, 0);
        fontMediumBold = Font.getFont(0, 1, 0);
        fontSmallBold = Font.getFont(0, 1, 8);
        fontSmall = Font.getFont(0, 0, 8);
        animState = 14;
        // The bottom bar is the small font height plus 8 pixels of padding; buttonHeight, buttonY,
        // saveY and menuTop all derive from it.
        bottomMargin = (byte) (fontSmall.getHeight() + 8);
        debugMode = false;
        // One animation flag per owned slot except the last, so an owned type must stay below
        // owned.length - 1.
        animating = new boolean[owned.length - 1];
        bonusDuration = 2000;
        bonusTimer = 0;
        bonusType = 0;
        comboBonuses = new int[10];
        gameStarted = false;
        immortal = false;
        immortalEndMsg = false;
        hitCount = 0;
        missCount = 0;
        skipState = 0;
        particleIndex = 0;
        particleCount = 0;
        particleX = new int[4];
        particleY = new int[4];
        particleType = new int[4];
        particleTimers = new int[4];
        particleExploded = new boolean[4];
        textY = new int[20];
        textX = new int[20];
        resetFlags = new boolean[20];
        counters = new int[20];
        texts = new String[20];
        hudWidth = 64;
        // The screen is treated as 128 pixels high here and throughout the class, whatever the
        // real canvas size.
        hudBottom = 128 - animState;
        hudHeight = 64;
        offsetX = 0;
        offsetYRel = 0;
        blinkTimer = 0;
        blinkIndex = -1;
        titleShown = false;
        titleDirty = true;
        awardsPending = true;
        ready = true;
        fontLarge.getHeight();
        fontLargeBoldHeight = fontLargeBold.getHeight();
        fontMediumHeight = fontMedium.getHeight();
        fontMediumBoldHeight = fontMediumBold.getHeight();
        fontSmallBoldHeight = fontSmallBold.getHeight();
        fontSmallHeight = fontSmall.getHeight();
        buttonHeight = bottomMargin - 6;
        // Centres the soft-key label in the bottom margin, rounding the half-height up on odd
        // sums: with a margin of 20 and a font height of 13, 33 >> 1 is 16 plus 1, giving 128 - 17
        // = 111.
        buttonY = 128 - (bottomMargin + fontSmallHeight >> 1)
                + ((bottomMargin + fontSmallHeight) % 2 != 0 ? 1 : 0);
        dirty = true;
        hasContinue = false;
        saveY = 128 - bottomMargin;
        // The same round-up centring places the soft-key image inside the bottom strip that starts
        // at saveY.
        saveYCentre = saveY + (bottomMargin - Assets.softKeyHeight >> 1)
                + ((bottomMargin - Assets.softKeyHeight) % 2 != 0 ? 1 : 0);
        pickupCount = 0;
        ghostKills = 0;
        achievementTimer = -1;
        achievementShown = false;
        awardTimer = -1;
        awardGiven = false;
        mineManiac = true;
        grenadeer = true;
        mineFlag = false;
        perfectRound = true;
        accurateRound = true;
        classic = true;
        flawlessRound = true;
        perfectCount = 0;
        accurateCount = 0;
        classicCount = 0;
        flawlessCount = 0;
        fromMenu = false;
        rowsHeight = 4 * fontMediumHeight + 2 * Assets.padding - 5;
        mode = 20;
        jumping = false;
        levelCount = 0;
        tickCount = 0;
        hasKeyFlag = false;
        canFire = true;
        gameAction = 9999;
        lastKey = 0;
        fireAlt = false;
        lockedKey = 0;
        leftSoftKey = -6;
        rightSoftKey = -7;
    }

    public GameCanvas() {
        super.getWidth();
        super.getHeight();
        this.localizer = new Localizer();
        menuIndex = 0;
        fadePending = false;
        fadeActive = true;
        scrollY = 0;
        listWidth = fontMediumBold.stringWidth(localizer.get("MAIN_MENU")) + 60;
        slotX = new int[10];
        slotY = new int[10];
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
        inputDelay = 40;
        lifeCount = 3;
        boxTextWidth = "99 x".length() * Assets.charWidth;
        cursorX = 64;
        cursorY = cursorX;
        menuWidth = fontSmall.stringWidth(localizer.get("GRENADES")) + 8
                + 2 * Assets.weaponIconWidth + 4;
        fontSmall.stringWidth(localizer.get("GRENADES"));
        menuX = 128 - menuWidth - 4 >> 1;
        menuXAlt = 128 - menuWidth - 4 >> 1;
        menuTop = 128 - bottomMargin;
        menuCursor = 0;
        achievementColor = 0;
        subTextColor = 0;
        achievementText = "";
        achievementDuration = 40;
        awardLabels = new String[] { "", "", "", "", "", "", "" };
        awardValues = new String[] { "", "", "", "", "", "", "" };
        resumeIndex = 0;
        canvasWidth = 128;
        resumeStage = 0;
        deathZone = null;
        new ParticleSystem();
        levelLoader = new LevelLoader();
        weapons = new WeaponSystem();
        sound = null;
        storage = new SaveStore();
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
        Font.getFont(0, 0, 8);

        weaponNames = new String[] {
                localizer.get("GUN"), "H&K P22",
                localizer.get("SHOTGUN"), localizer.get("MINIGUN"),
                "RPG", localizer.get("SNIPER"),
                localizer.get("GRENADES"), localizer.get("MINES")
        };

        levelNames = new String[] {
                localizer.get("NEW_GAME"), localizer.get("TUTORIAL"),
                localizer.get("TOP_SCORE"), localizer.get("OPTIONS"),
                localizer.get("QUIT")
        };

        menuLabelsAlt = new String[] {
                localizer.get("CONTINUE"), localizer.get("MAIN_MENU"),
                localizer.get("OPTIONS"), localizer.get("QUIT")
        };

        menuLabels = new String[] {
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

        aimOffset = 5 + fontMediumBold.getHeight() * levelNames.length
                + 2 * Assets.padding;
        confirmExit = false;
        dialogHeight = fontSmallHeight + 7;
        dialogWidth = 64;
        // The list is sized from kills at construction time; later changes to kills do not resize
        // listValues or listTargets.
        listSize = kills + SpritePool.items.length;
        listValues = new int[listSize];
        listTargets = new int[listSize];
        listScroll = 0;
        itemList = new Vector();
        promptHeight = 4 + (fontSmallBoldHeight << 1) + (fontSmallHeight << 1) + 2;
        headlineTop = "CWB-34 L-8";
        headlineBottom = "SD-7 KP-62";
        barOffset = ArrayUtil.maxWidth(menuLabels, fontSmall);
        barWidth = 96;
        // optionsHeight is never assigned before this line, so it is still 0 and the spacing comes
        // out negative; the divisor is 4 because optionItems holds five entries.
        optionsSpacing = (optionsHeight - fontSmallHeight * optionItems.length) / (optionItems.length - 1);
        super.setFullScreenMode(true);

        // The static instance is published before assets and saves load, so other code can reach
        // this canvas during that work.
        instance = this;

        Assets.load();

        // A record named "B" in the store decides whether a resume entry is offered.
        hasContinue = SaveStore.hasRecord("B");

        ArrayUtil.reset(particleTimers);

        sound = new Sound();
        Sound.musicEnabled = true;
        Sound.musicVolume = 80;

        sound = new Sound();
        Sound.soundEnabled = true;
        Sound.soundVolume = 80;
        Sound.vibrationEnabled = true;

        // Sixteen random points in a 400 by 400 range are fixed once per canvas and reused
        // afterwards.
        for (int location = 0; location < 16; location++) {
            int x = RandomUtil.nextInt(400);
            int y = RandomUtil.nextInt(400);
            randX[location] = x;
            randY[location] = y;
        }

        Font wrapFont = Font.getFont(0, 0, 8);
        textWrapper.text = null;
        textWrapper.font = wrapFont;

        new Vector();

        listWidth = ArrayUtil.maxWidth(levelNames, fontMediumBold) + 2 * Assets.margin;
        panelHeight = ArrayUtil.maxWidth(menuLabelsAlt, fontMediumBold) + 2 * Assets.margin;

        storage.load();

        // The game loop thread starts last, once fonts, assets, sound and storage are ready, so
        // the first tick sees a complete canvas.
        loopThread = new Thread(this);
        loopThread.start();
        System.gc();
    }

    /**
     * Builds the death zone for game over flow.
     */
    private void createDeathZone() {
        // Integer division trims the list height to whole lines: with a 13-pixel font, 74 / 13 = 5
        // lines, or 65 pixels.
        int listHeight = 74 / fontSmallHeight * fontSmallHeight;
        deathZone = new Zone("DeathZone", this, fontSmall, zoneX, zoneY, 1, 14,
                (128 - listHeight) / 2, canvasWidth - Assets.margin - 15, listHeight, 128, 128);

        // Moves the zone right by one line height plus 4 pixels and down past a title line,
        // leaving room for a frame and heading around the list.
        deathZone.setX(deathZone.x + fontSmallHeight + 3 + 1);
        deathZone.setY(deathZone.y + 6 + fontSmall.getHeight() + 2);

        deathZone.textColor = 0xFFFFFF;
        deathZone.selectedColor = 0xFFFFFF;
        deathZone.scrollStep = 10;

        // The scroll bar sits flush against the right edge of the zone area.
        deathZone.scrollBarX = deathZone.areaX + deathZone.areaWidth - deathZone.scrollBarWidth;
        deathZone.scrollBarHeight = canvasWidth - 20;
        deathZone.backgroundColor = 0x3D010B;
    }

    public final void drawScoreHeader(Graphics graphics) {
        graphics.drawImage(Assets.backgrounds[Assets.backgroundIndex], 0, 0, 0);
        // Uses the same whole-line height and vertical centring as createDeathZone, so this header
        // lines up above that list.
        int listHeight = 74 / fontSmallHeight * fontSmallHeight;
        int listTop = (128 - listHeight) / 2;
        int frameHeight = listHeight + (fontSmallHeight + 3);
        int titleY = listTop - (fontSmallHeight + 3);
        drawFrame(graphics, 0, titleY - (fontSmallHeight + 3), canvasWidth,
                frameHeight - 4 + (fontSmallHeight + 3) + 32, 0);
        graphics.setColor(0xFFFFFF);
        graphics.setFont(fontSmallBold);
        graphics.drawString(localizer.get("SCORE"),
                (canvasWidth - 43 >> 1) - (fontSmallBold.stringWidth(localizer.get("SCORE")) >> 1) + 16,
                titleY, 0);
    }

    public final void drawPanel(Graphics g, int x, int y, int w, int h) {
        g.setColor(0x3D010B);
        // The fill is inset one pixel inside the outline drawn next, so the border stays visible.
        g.fillRect(x + 1 + 1, y + 1 + 1, w - 2 - 1, h - 2 - 1);
        g.setColor(0xFFFFFF);
        g.drawRect(x + 1, y + 1, w - 2, h - 2);
        g.setColor(0xFFFFFF);
    }

    public final void drawTopBox(Graphics graphics, String text) {
        drawLabelBox(graphics, text, 0, 128 - dialogHeight, dialogWidth, dialogHeight);
    }

    public final void drawBottomBox(Graphics graphics, String text) {
        drawLabelBox(graphics, text, dialogWidth, 128 - dialogHeight, dialogWidth, dialogHeight);
    }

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
        // A pressed row replaces the normal background with the red highlight and ignores the
        // selected shading.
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
        // The text colour is left set for the caller: red for the selected row, white otherwise.
        if (selected) {
            graphics.setColor(0xBB0000);
            return;
        }
        graphics.setColor(0xFFFFFF);
    }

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

            // Indices outside 0 to 12 give null, which callers must not draw.
            default: {
                return null;
            }
        }
    }

    public final void show() {
        Display.getDisplay(Render.instance).setCurrent(this);

        // Dropping the death zone lets it be collected before the game mode is switched to 2.
        deathZone = null;
        System.gc();
        mode = 2;
    }

    public static void log(String message) {
        System.out.println(message);
    }

    static void addScore(int points, int money) {
        // Scoring is ignored while levelLoaded is false, so points and money can only be added
        // once per setting of the flag.
        if (!levelLoaded) {
            return;
        }

        // Both flags are raised so the title and HUD are redrawn with the new score and combo.
        titleDirty = true;
        dirty = true;

        enemyCount++;

        // Restarting the tick counter at 1 keeps the combo alive for a full comboTimeout ticks
        // after this hit.
        offsetY = 1;
        // Each scored hit shortens the window for the next one by five ticks, so a long chain must
        // be kept up faster and faster; the reset to the default happens only in updateCombo.
        comboTimeout -= 5;
        // The combo value is read as the multiplier after the increment, so with enemyCount at 1 a
        // first hit of 10 points scores 20, and a second within the timeout scores 30.
        score += points * enemyCount;

        // Money uses its own multiplier, not the combo, so it does not grow with enemyCount.
        GameCanvas.money += money * scoreMultiplier;

        // Clearing the flag makes addScore a one-shot: further calls are ignored until levelLoaded
        // is set true again elsewhere.
        levelLoaded = false;
    }

    private static void updateCombo() {
        // With no combo running there is no timeout to count, so the tick counter stays where it
        // is.
        if (enemyCount <= 1) {
            return;
        }

        // The combo ends once more than comboTimeout ticks pass without a scored hit; at the
        // default of 140 that is the 141st tick after a hit.
        if (++offsetY > comboTimeout) {
            offsetY = 0;
            enemyCount = 1;
            // Restoring the timeout undoes the five-tick cuts made by each hit in addScore.
            comboTimeout = comboTimeoutReset;

            dirty = true;
        }
    }

    private static void drawHighlight(Graphics graphics, int x, int y, int width, int height) {
        graphics.setColor(0xFF0000);
        graphics.drawRect(x, y, width, height);

        graphics.setColor(0x3D010B);
        graphics.fillRect(x + 1, y + 1, width - 1, height - 1);
    }

    private void addOwned(int type, int price) {
        notFound = true;
        // The scan walks only the filled part of the array, as counted by ArrayUtil.count, from
        // the last entry down.
        for (int j = ArrayUtil.count(owned) - 1; j >= 0; j--) {
            // -1979 marks an empty slot
            if (owned[j] != -1979 && owned[j] == type) {
                notFound = false;
            }
        }

        // A type already owned is neither added again, charged for, nor given its purchase sound,
        // so buying twice costs nothing.
        if (notFound) {
            ArrayUtil.add(owned, type);
            // After adding, the filled prefix is sorted so owned types stay in ascending order.
            sort(owned, 0,
                    ArrayUtil.count(owned) - 1);

            // The type indexes animating, whose length is one less than owned, so type must lie
            // from 0 to owned.length - 2.
            animating[type] = true;

            // Money is taken without a check here; the caller must make sure the player can afford
            // the price.
            money -= price;

            sound.play(0, 8, 0);
        }
    }
}
