import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

final class GameCanvas extends Canvas implements Runnable, Tickable { // Основное тело игры
    public static int score;
    public static int money;
    private Localizer text;

    static byte levelIndex;

    public static int[] owned;

    public static boolean[] enabledFlags;
    public static byte stage;
    private static int itemWidth;
    private static int itemHeight;
    private static int itemGap;
    private static int padding;

    private static int[] digTimers;
    private static int[] digFrames;
    public static int[] digX;
    public static int[] digY;
    private static boolean[] digActive;
    private static Sprite[] digSprites;
    private static int spawnTimer;
    private static int cellSize;
    private static Font boldFont;
    private static Font font;
    public static byte animState;
    public static boolean[] animating;
    public static boolean paused2;

    private static int zombieCount;


    private static int particleIndex;
    private static int[] particleX;
    private static int[] particleY;
    private static int[] particleType;
    private static int[] particleTimers;
    private static boolean[] particleExploded;

    private static int[] textY;
    private static int[] textX;
    private static boolean[] resetFlags;
    private static int[] counters;
    private static String[] texts;
    private static int counter;
    private static int fontHeight;
    private static int rowHeight;
    private int coinsY;

    private String[] levelNames;

    private String[] menuLabelsAlt;
    private String headlineTop;
    private String headlineBottom;
    static int mode;
    public static long frameTime;
    static int difficulty;

    private void drawMenuPanel(Graphics g, int x, int y, int w, int h) {
        // The detail panel is right-aligned against the 128-pixel screen width.
        int panel2X = 128 - w, panel2Y = y, panel2Width = w, panel2Height = h;

        drawUpgradeDetails(g, panel2X, panel2Y, panel2Width, panel2Height,  0);
        int[] menuX = {x, y, w, h};
        int menuWidth = 0, menuHeight = h - 10 - Resources.bottomBarHeight;
        Graphics gs = g;

        menuWidth = w - 10 - 22;
        menuX[0] = x;
        menuX[0] += 10;
        menuX[1] = y;
        menuX[1] += 10;
        gs.setColor(0);
        gs.fillRect(menuX[0], menuX[1], menuWidth, menuHeight);
        gs.setColor(16711680);
        if (mode == 4) gs.drawRect(menuX[0], menuX[1] + 1, menuWidth, menuHeight);
        if (mode == 3) gs.drawRect(menuX[0], menuX[1], menuWidth, menuHeight);


        int itemHeight = 0;
        // Row height leaves a 3-pixel gap per entry. Example: menuHeight 100 with 4 entries gives
        // (100-12)/4 = 22. An empty list divides by zero.
        if (mode == 3) itemHeight = (menuHeight - (levelNames.length * 3)) / (levelNames.length);
        if (mode == 4) itemHeight = (menuHeight - (menuLabelsAlt.length * 3)) / (menuLabelsAlt.length);
        int itemWidth = menuWidth - 2 - 4;

        itemGap = 3;
        this.itemWidth = itemWidth;
        this.itemHeight = itemHeight;
        padding = 2;

        if (mode == 3) {
            for (int index = 0; index < levelNames.length; index++) {
                gs.setColor(0x424242);
                gs.fillRect(menuX[0] + 2 + 1, menuX[1] + 3 + index * (itemHeight + 3), itemWidth, itemHeight);
                gs.setColor(0x222222);
                gs.fillRect(menuX[0] + 2 + 2, menuX[1] + 3 + 1 + index * (itemHeight + 3), itemWidth - 1, itemHeight - 1);
            }
        }
        if (mode == 4) {
            for (int index = 0; index < menuLabelsAlt.length; index++) {
                gs.setColor(0x424242);
                gs.fillRect(menuX[0] + 2 + 1, menuX[1] + 3 + index * (itemHeight + 3), itemWidth, itemHeight);
                gs.setColor(0x222222);
                gs.fillRect(menuX[0] + 2 + 2, menuX[1] + 3 + 1 + index * (itemHeight + 3), itemWidth - 1, itemHeight - 1);
            }
        }
        // The highlight bar sits on row levelIndex, using the same 3-pixel gap and row pitch as
        // the boxes above, so both must change together.
        drawItemBar(g, 10 + padding + 1 + x, 10 + itemGap + y + (levelIndex * (itemHeight + itemGap)), itemWidth, itemHeight);
        menuX[0] = x;
        menuX[0] += 10;

        menuX[1] = y;
        menuX[1] += 10;
        Graphics g3 = g;
        g3.setFont(font);

        if (mode == 3) {
            for (int i = 0; i < levelNames.length; i++) {
                g3.setColor(0xffffff);
                // Text is vertically centred in the row using rowHeight; anchor 20 is TOP|LEFT.
                g3.drawString(levelNames[i], menuX[0] + padding + 12, menuX[1] + itemGap + i * (itemHeight + itemGap) + (itemHeight - rowHeight >> 1), 20);
                // The triangle marker is raised by coinsY and spans 8 pixels tall centred on the
                // row.
                g3.fillTriangle(menuX[0] + padding + 4, menuX[1] - coinsY + itemGap + i * (itemHeight + itemGap) + (itemHeight >> 1) - 4, menuX[0] + padding + 4, menuX[1] - coinsY + itemGap + i * (itemHeight + itemGap) + (itemHeight >> 1) + 8 - 4, menuX[0] + padding + 8, menuX[1] - coinsY + itemGap + i * (itemHeight + itemGap) + (itemHeight >> 1) + 4 - 4);
            }
        }
        if (mode == 4) {
            for (int i = 0; i < menuLabelsAlt.length; i++) {
                g3.setColor(0xffffff);
                g3.drawString(menuLabelsAlt[i], menuX[0] + padding + 12, menuX[1] + itemGap + i * (itemHeight + itemGap) + (itemHeight - rowHeight >> 1), 20);
                g3.fillTriangle(menuX[0] + padding + 4, menuX[1] - coinsY + itemGap + i * (itemHeight + itemGap) + (itemHeight >> 1) - 4, menuX[0] + padding + 4, menuX[1] - coinsY + itemGap + i * (itemHeight + itemGap) + (itemHeight >> 1) + 8 - 4, menuX[0] + padding + 8, menuX[1] - coinsY + itemGap + i * (itemHeight + itemGap) + (itemHeight >> 1) + 4 - 4);
            }
        }

    }

    private void initZombieDigging() {
        try {
            // Slot count = level entry + scratch entry + 1; any exception here leaves the previous
            // arrays in place and is only logged.
            int countEnemies= (selectLevelData(new byte[0])[stage]+Scene.scratchBytes[stage]+1);
            int size  =countEnemies;
            digTimers = new int[countEnemies];
            digFrames = new int[size];
            digX = new int[size];
            digY = new int[size];
            digActive = new boolean[size];
            digSprites = new Sprite[size];

            for (int i = 0; i < countEnemies; i++) {
                // All slots share one Sprite instance, so frame and position set in paint apply to
                // whichever slot is drawn last.
                digSprites[i] = Resources.sprites[Resources.digSpriteIndex];
                digActive[i] = false;
            }
        } catch (Exception e) {
            System.out.println("initZombieDigging error: " + e);
        }
    }

    private void updateZombieDigging() {
        try {
            // Count is the stage's entry from selectLevelData plus Scene.scratchBytes for the
            // stage plus one; it must match the length used in initZombieDigging, or the dig
            // arrays overflow and the catch below swallows the error.
            zombieCount= (selectLevelData(new byte[0])[stage]+Scene.scratchBytes[stage]+1);
            // Spawn interval in the same units as frameTime: 300 on difficulty 2, 4000 on stage 9,
            // otherwise 1000.
            if (difficulty == 2) cellSize = 300;
            else if (stage == 9) cellSize = 4000;
            else cellSize = 1000;
            // Capping the accumulation at cellSize+300 keeps spawnTimer from growing without bound
            // when nothing is left to spawn.
            if (spawnTimer < cellSize + 300) spawnTimer += frameTime;
            for (int i = 0; i < zombieCount; i++) {
                // -1979 marks a slot whose dig-out finished; such slots and figures of type 1 or 2
                // are skipped. The same index i addresses digX and Scene.figures, so figures must
                // have at least zombieCount entries.
                if (digX[i] != -1979 && Scene.figures[i].type != 1 && Scene.figures[i].type != 2) {
                    // Only the first eligible zombie this frame can be started, since spawnTimer
                    // is reset to 0 at once; later slots wait for the next interval.
                    if (spawnTimer > cellSize) {// раз в cellSize тактов очередной зомби начинает вылезать
                        spawnTimer = 0;
                        digActive[i] = true;
                    }
                    if (digActive[i]) {
                        // 32 ticks of digging (0..31); the sprite frame used in paint is
                        // digTimers>>3, so frames 0..3.
                        if (digTimers[i] < 31) {
                            digTimers[i]++;
                        } else {//это конец выталкивания зомбей
                            digTimers[i] = 0;
                            // Marking the slot finished before handing the figure back to Scene
                            // ensures it is never restarted.
                            digX[i] = -1979;
                            Scene.figures[i].dying = true;
                            Scene.figures[i].special = true;
                            Scene.figures[i].alive = true;
                        }
                    }
                }
        }
        } catch (Exception e) {
             System.out.println("updateZombiesDigging error: " + e);
        }


    }

    private void paintZombieDigging(Graphics g) {
        try {
            int noneCount= (selectLevelData(new byte[0])[stage]+Scene.scratchBytes[stage]+1);
            for (int i = 0; i < noneCount; i++) {
                if (digX[i] != -1979 && Scene.figures[i].type != 1 && Scene.figures[i].type != 2 && Scene.figures[i].type != 4)
                    if (digActive[i]) {
                        // Frame index is timer/8, so the dig sprite needs at least four frames.
                        digFrames[i] = digTimers[i] >> 3;
                        digSprites[i].setFrame(digFrames[i]);
                        // Horizontal offset is taken from figure 1's spriteOffX for every zombie,
                        // not from figure i.
                        digSprites[i].setPosition(digX[i] - Scene.cameraX - 14 + Scene.figures[1].spriteOffX + 5, digY[i] - Scene.cameraY - animState - 10);
                        digSprites[i].paint(g);
                    }
            }
        } catch (Exception e) {
            System.out.println("paintZombieDigging error: " + e);
        }
    }

    private void drawStatusBar(Graphics g, int bonusTextX, int bonusTextY, int bonusTextWidth) {


        int fontHeight = this.fontHeight;
        int barHeight = rowHeight << 1;

        int lineWidth = font.stringWidth("Progress:") + 1;
        if (mode == 19) {
            lineWidth = font.stringWidth("Headlines ") + 1;
        }
        // Box height is four font heights plus 7; the bottom two rows (barHeight = 2*rowHeight)
        // hold the dark red score bar.
        int rectHeight = (((fontHeight << 2) + 7));
        // 116 = 122 box width minus 2*2 border minus the 2-pixel divider, less the left label
        // column.
        int whiteRectW = 116 - lineWidth;
        g.setColor(0);
        g.fillRect(3, bonusTextY, 122, // черная рамка окна
                rectHeight);
        g.setColor(0x8D0000);
        g.fillRect(3 + 2, bonusTextY + rectHeight - barHeight - 2,
                118, barHeight);
        g.setColor(0);
        if (mode == 19) {
            g.fillRect(3 + 2 + lineWidth, bonusTextY + rectHeight - barHeight - 2,  // линия большая
                    2, barHeight);
        }
        g.setColor(0xffffff);
        g.fillRect(3 + 2 + lineWidth + 2, bonusTextY + 2,  // бел форма
                whiteRectW,
                rectHeight - 2 - 2 - 2 - barHeight);
        g.setFont(font);
        g.setColor(0);
        // Modes: 19 shows a news headline, 14 the end-of-game screen, anything else the level or
        // tutorial title.
        if (mode != 19 && mode != 14) {// не новость
            if (difficulty != 4) { // 4 - обучение
                if (g.getFont().stringWidth(text.get("LEVEL") +" " +(difficulty + 1)) >= whiteRectW) {
                    g.drawString(text.get("LEVEL") +" " + (difficulty + 1),
                            3 + 2 + lineWidth + 2 + (whiteRectW >> 1) -
                                    (g.getFont().stringWidth(
                                            text.get("LEVEL")+" " + (difficulty + 1)) >> 1),
                            bonusTextY + 2 + fontHeight - (g.getFont().getHeight() >> 1),
                            0);
                } else {
                    g.drawString(text.get("LEVEL") +" "+ (difficulty + 1),
                            3 + 2 + lineWidth + 2 + (whiteRectW >> 1) -
                                    (g.getFont().stringWidth(
                                            text.get("LEVEL") +" "+ (difficulty + 1)) >> 1),
                            bonusTextY + 2 + fontHeight - (g.getFont().getHeight() >> 1),
                            0);

                }
            } else {
                if (g.getFont().stringWidth(text.get("TUTORIAL")) >= whiteRectW) {
                    g.drawString(text.get("TUTORIAL"),
                            3 + 2 + lineWidth + 2 + (whiteRectW >> 1) -
                                    (g.getFont().stringWidth(
                                            text.get("TUTORIAL")) >> 1),
                            bonusTextY + 2 + fontHeight - (g.getFont().getHeight() >> 1),
                            0);
                } else {

                    g.drawString(text.get("TUTORIAL"),
                            3 + 2 + lineWidth + 2 + (whiteRectW >> 1) -
                                    (g.getFont().stringWidth(
                                            text.get("TUTORIAL")) >> 1),
                            bonusTextY + 2 + fontHeight - (g.getFont().getHeight() >> 1),
                            0);

                }
            }
        } else if (mode != 14 && mode == 19) {//новость
            g.drawString(text.get("NEW_TV_SHOW_SMALL"),
                    3 + 2 + lineWidth + 2 + (whiteRectW >> 1) -
                            (g.getFont().stringWidth(
                                    text.get("NEW_TV_SHOW_SMALL")) >> 1),
                    bonusTextY + 2 + fontHeight -
                            (g.getFont().getHeight() >> 1),
                    0);
        } else if (mode == 14) { // КОНЕЦ ИГРЫ
            // When the long victory title does not fit, the shorter VICTORY text and a score line
            // are shown instead.
            if (g.getFont().stringWidth(text.get("GLORY_TO_HERO")) >= whiteRectW) {
                System.out.println(">= whiteRectW");
                g.setColor(0);
                g.drawString(text.get("VICTORY"),
                        3 + 2 + lineWidth + 2 + (whiteRectW >> 1) -
                                (g.getFont().stringWidth(text.get("VICTORY")) >> 1),
                        bonusTextY + 2 + fontHeight -
                                (g.getFont().getHeight() >> 1),
                        0);
                g.setColor(0xffffff);

                g.drawString(text.get("SCORE") + ": ",
                        3 + 2 + lineWidth + 2 + (whiteRectW >> 1) -
                                (g.getFont().stringWidth(text.get("SCORE")) >> 1),
                        bonusTextY + rectHeight - barHeight + (barHeight >> 1) - rowHeight - 2, 0);

                g.drawString((score + money) + "",
                        67 -
                                (g.getFont().stringWidth(
                                        text.get((score + money) + "")) >> 1),
                        bonusTextY + rectHeight - barHeight + (barHeight >> 1) - rowHeight - 2 + rowHeight,
                        0);
            } else {
                System.out.println("< whiteRectW");
                g.setColor(0);
                g.drawString(text.get("GLORY_TO_HERO"),
                        3 + 2 + lineWidth + 2 + (whiteRectW >> 1) -
                                (g.getFont().stringWidth(
                                        text.get("GLORY_TO_HERO")) >> 1),
                        bonusTextY + 2 + fontHeight -
                                (g.getFont().getHeight() >> 1),
                        0);
                g.setColor(0xffffff);
                g.drawString(text.get("CONTINUE"),

                        122,
                        125 -
                                g.getFont().getHeight(),
                        24);
                g.drawString(text.get("ACHIEVED_SCORE"),
                        64 -
                                (g.getFont().stringWidth(text.get("ACHIEVED_SCORE")) >> 1),
                        bonusTextY + rectHeight - barHeight + (barHeight >> 1) - rowHeight - 2, 0);

                g.drawString((score + money) + "",
                        64 -
                                (g.getFont().stringWidth(
                                        (score + money) + "") >> 1),
                        bonusTextY + rectHeight - barHeight + (barHeight >> 1) - rowHeight - 2 + rowHeight,
                        0);
            }
        }
        g.setColor(0xffffff);
        g.setFont(font);
        g.drawString("NEWS 24",
                3 + 2 + (lineWidth >> 1) -
                        (g.getFont().stringWidth("NEWS 24") >> 1),
                bonusTextY + 2 + fontHeight - rowHeight + 1, 0);
        g.drawString("16:45",
                3 + 2 + (lineWidth >> 1) -
                        (g.getFont().stringWidth("16:45") >> 1),
                bonusTextY + 2 + fontHeight + 1, 0);
        g.setColor(0xffffff);
        g.setFont(font);
        if (mode == 19) {
            g.drawString(headlineTop,
                    3 + 2 + lineWidth + 3,
                    bonusTextY + rectHeight - barHeight + (barHeight >> 1) - rowHeight - 2, 0);
            g.drawString(headlineBottom,
                    3 + 2 + lineWidth + 3,
                    bonusTextY + rectHeight - barHeight + (barHeight >> 1) - rowHeight + rowHeight - 2, 0);
        }

        if (mode != 19 && mode != 14) {
            g.drawString(text.get("SCORE") + ": ", // для игры не из учебника
                    7,
                    bonusTextY + rectHeight - barHeight + (barHeight >> 1) - rowHeight - 2, 0);
            g.drawString("$: ", // для игры не из учебника
                    7,
                    bonusTextY + rectHeight - barHeight + (barHeight >> 1) - rowHeight + rowHeight - 2, 0);
            // Score and money share one x position, aligned after the width of the localized
            // "SCORE: " label.
            g.drawString(score + "",
                    7 + g.getFont().stringWidth(text.get("SCORE") + ": "),
                    bonusTextY + rectHeight - barHeight + (barHeight >> 1) - rowHeight - 2, 0);
            g.drawString(money + "",
                    7 + g.getFont().stringWidth(text.get("SCORE") + ": "),
                    bonusTextY + rectHeight - barHeight + (barHeight >> 1) - rowHeight + rowHeight - 2, 0);
        }
    }

    // ломаная линия: шаг вдоль отрезка в фиксированной точке 8.8, изломы в случайных местах
    private static void drawJaggedLine(Graphics g, int count, int x1, int y1, int x2, int y2, int color1, int color2) {
        int w = x2 - x1;
        int h = y2 - y1;
        int longest;
        if (Math.abs(w) > Math.abs(h)) {
            longest = Math.abs(w);
        } else {
            longest = Math.abs(h);
        }
        // Number of pixels to walk before the next kink, 0..9 as used here; re-rolled after each
        // kink so the break points fall at random places.
        int skip = RandomUtil.nextInt(10);
        // Fixed-point 8.8 step per pixel along the longer axis: (w<<16)/(longest<<8) equals
        // (w<<8)/longest, so one axis steps exactly 256 (one pixel) and the other less. Example:
        // w=40, h=10 gives stepX=256, stepY=64. A zero-length segment (longest=0) divides by zero
        // and throws ArithmeticException.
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
                // The kink is jittered off the ideal path by RandomUtil.nextSigned(4); the
                // endpoint x2/y2 itself is never drawn exactly.
                int x3 = (posX >> 8) + RandomUtil.nextSigned(4);
                int y3 = (posY >> 8) + RandomUtil.nextSigned(4);
                g.setColor(RandomUtil.nextInt(2) == 0 ? color1 : color2);

                // Each segment starts where the previous kink ended, because x1/y1 are overwritten
                // below, so the line stays connected rather than fanning out from the start point.
                g.drawLine(x1, y1, x3, y3);

                x1 = x3;
                y1 = y3;
            }
        }
    }

    private static void drawPlayerHealthBar(Graphics g) {// ХП босса
        if (stage == 9) {

            g.setColor(0xccaa22);
            // Bar is centred over figure 1 and drawn 10 pixels above its sprite; the red fill
            // scales health to spriteWidth-2. Example: health 50 of bossHealth 100 with width 30
            // gives 14 pixels.
            g.fillRect(Scene.figures[1].tileX - (Scene.figures[1].spriteWidth >> 1) - Scene.cameraX,
                    Scene.figures[1].tileY - (Scene.figures[1].spriteHeight + (10)) - Scene.cameraY,
                    Scene.figures[1].spriteWidth, (2 << 1));
            g.setColor(0xbb0000);
            g.fillRect(Scene.figures[1].tileX - (Scene.figures[1].spriteWidth >> 1) + 1 - Scene.cameraX,
                    Scene.figures[1].tileY - (Scene.figures[1].spriteHeight + (10)) + 1 - Scene.cameraY,
                    (Scene.figures[1].health * ((Scene.figures[1].spriteWidth) - 2)) / GameRules.bossHealth,
                    2);
        }
    }

    private static void drawProgressBar(Graphics g) { // полосатый прогресс-бар
        // The clip is left set to this 4-pixel strip, so later drawing must reset it.
        g.setClip(0, animState, (128), (2 << 1));
        g.setColor(0x2B2B2B);
        g.fillRect(0, animState, (128), (2 << 1));
        g.setColor(0x424242);
        g.fillRect(0, animState + 1, (128), 2);
        g.setColor(0x660000);
        g.fillRect(114, animState + 1, 24, 2);
        g.setColor(0xff0000);
        g.fillRect(0, animState + 1,
                (((stage + 1) << 7) / 10), 2);
        for (int ixB = 1; ixB < 11; ixB++) {
            g.setColor(0x777777);
            // Ten tick marks at i*204/16, about every 12.75 pixels, matching ten stages.
            g.fillRect((ixB * 204) >> 4, animState + 1, 1, 2);
        }
    }

    /**
     * Handles expanding particle animation.
     */
    private static void updateMultiplyParticles() {
        try {
            for (int index = 0; index < particleTimers.length; index++) {
                if (particleTimers[index] != -1979) {
                    particleTimers[index]++;
                    // After 8 updates the burst fires once, then the slot is freed with -1979.
                    if (particleTimers[index] >= 8) particleExploded[index] = true;
                    if (particleExploded[index]) {
                        {
                            for (int ix = 0; ix < 30; ix++) {
                                int dx = RandomUtil.nextSigned(4) * 3;
                                int dy = RandomUtil.nextSigned(4) * 3;
                                ParticleSystem.spawn(particleX[index], particleY[index],
                                        particleType[index],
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
            particleIndex++;
            // Ring buffer: the oldest slot is overwritten when all are in use; the first call
            // starts at index 1.
            if (particleIndex > particleTimers.length - 1) particleIndex = 0;
            particleTimers[particleIndex] = 0;
            particleX[particleIndex] = centerPixelX;
            particleY[particleIndex] = centerPixelY;
            particleType[particleIndex] = type;

            // A burst is spawned at the new centre once for every slot that is still active, so
            // the emitted particle count grows with pending bursts.
            for (int ia = 0; ia < particleTimers.length; ia++) {
                if (particleTimers[ia] != -1979) {
                    for (int ix = 0; ix < 30; ix++) {
                        int dx = RandomUtil.nextSigned(4) * 3;
                        int dy = RandomUtil.nextSigned(4) * 3;
                        ParticleSystem.spawn(centerPixelX, centerPixelY,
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
        counter++;
        // Twenty-slot ring; the newest text replaces the oldest, and counter never equals 20 when
        // used as an index.
        if (counter >= 20) counter = 0;
        resetFlags[counter] = true;
        textX[counter] = pixelX;
        textY[counter] = pixelY;
        texts[counter] = message;
    }

    /*
     * Draw all floating texts.
     */
    private static void drawFloatingTexts(Graphics g) {
        for (int ix = 0; ix < 20; ix++) {
            if (resetFlags[ix]) {
                g.setFont(font);
                g.setColor(0xffcc22);
                counters[ix]++;
                // Each text rises 2 pixels per frame for 19 frames and is then hidden; counters is
                // cleared so the slot restarts cleanly on reuse.
                if (counters[ix] < 20) {
                    textY[ix] -= 2;
                } else {
                    resetFlags[ix] = false;
                    counters[ix] = 0;
                }
                g.drawString(texts[ix], textX[ix] - Scene.cameraX,
                        textY[ix] - Scene.cameraY, 0);
            }
        }
    }
}
