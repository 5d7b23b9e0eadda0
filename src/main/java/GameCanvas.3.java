import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

final class GameCanvas extends Canvas implements Runnable, Tickable
{
    public static int score;
    public static int money;
    private Localizer text;
    static byte levelIndex;
    public static int[] owned;
    private static byte shakeCount;
    private static int savedCamX;
    private static int savedCamY;
    private static int savedOffX;
    private static int savedOffY;
    public static byte stage;
    private static int itemWidth;
    private static int itemHeight;
    private static int itemGap;
    private int barWidth;
    private static Font fontBig;
    private static Font font;
    public static byte animState;
    public static byte bottomMargin;
    private int tickCounter;
    private boolean showInfo;
    public static boolean[] animating;
    private static int shotsFired;
    public static boolean paused2;
    private static byte skipState;
    private int itemHeight2;
    private int iconWidth;
    private static int buttonHeight;
    private int labelX;
    private int infoWidth;
    private int gap;
    private int halfWidth;
    private int rowY;
    private int barW;
    private int halfBarW;
    private int barRowY;
    private static boolean dirty;
    private LevelLoader world;
    private TextWrapper textWrapper;
    private Vector storyPages1;
    private Vector storyPages2;
    private Vector storyPages3;
    private Vector storyPages4;
    private Vector storyPages5;
    private Vector storyPages6;
    private int listScroll;
    private Vector itemList;
    private int savedHeroX;
    private int savedHeroY;
    static int mode;
    public static long frameTime;
    static int shakeX;
    static int shakeY;
    
    private void drawPanels(final Graphics g) {
        // The static frame panels are redrawn only when dirty (set by showNotify); afterwards only
        // the two small strips below are repainted each call.
        if (GameCanvas.dirty) {
            g.setClip(0, 0, 128, GameCanvas.animState);
            final int barH = GameCanvas.animState;
            final int barW = 128;
            int x = 0;
            int y = 0;
            final Graphics g2 = g;
            final GameCanvas canvas = this;
            // rowY and halfBarW are stored on the instance because the clip rectangles after this
            // block use them on frames where this block is skipped.
            canvas.rowY = barH >> 1;
            canvas.labelX = canvas.halfWidth - 25;
            g2.setColor(0);
            g2.fillRect(x, y, barW, barH);
            g2.setColor(7763574);
            g2.drawRect(1, 1, canvas.halfWidth - 1, barH - 3);
            g2.drawRect(2 + canvas.halfWidth, 1, canvas.halfWidth - 4, barH - 3);
            g2.setColor(4342338);
            g2.drawRect(2, 2, canvas.halfWidth - 2, barH - 4);
            g2.drawRect(3 + canvas.halfWidth, 2, canvas.halfWidth - 5, barH - 4);
            g2.setColor(2829099);
            g2.fillRect(3, 3, canvas.halfWidth - 3, barH - 4);
            g2.fillRect(4 + canvas.halfWidth, 3, canvas.halfWidth - 6, barH - 4);
            g2.setColor(4342338);
            g2.drawLine(2 + canvas.halfWidth - 2, 1, 2 + canvas.halfWidth - 2, barH + 1 - 3);
            g2.drawLine(2 + (canvas.halfWidth - 2 << 1), 1, 2 + (canvas.halfWidth - 2 << 1), barH + 1 - 3);
            // gap places the right-hand connector line relative to the info field width; it can go
            // negative when infoWidth is large relative to halfWidth.
            canvas.gap = canvas.halfWidth - 12 - canvas.infoWidth - (canvas.infoWidth >> 1);
            g2.setColor(4342338);
            g2.drawLine(16, canvas.rowY + 4, 16 + canvas.labelX + 2, canvas.rowY + 4);
            g2.drawLine(19 + canvas.labelX, canvas.rowY + 4, 19 + canvas.labelX, canvas.rowY - 1);
            g2.drawLine(8 + canvas.halfWidth, canvas.rowY + 4, 9 + canvas.halfWidth + canvas.gap, canvas.rowY + 4);
            g2.drawLine(10 + canvas.halfWidth + canvas.gap, canvas.rowY + 4, 10 + canvas.halfWidth + canvas.gap, canvas.rowY - 1);
            g2.drawImage(Assets.images[Assets.logoIndex], 4, 0 + canvas.rowY - (Assets.logoHeight >> 1) + 1, 0);
            g.setClip(0, 128 - GameCanvas.bottomMargin, 128, GameCanvas.bottomMargin);
            final int by = 128 - GameCanvas.bottomMargin;
            final int bh = GameCanvas.bottomMargin;
            final int bw = 128;
            x = 0;
            y = by;
            final Graphics g3 = g;
            final GameCanvas canvas2 = this;
            // The bottom bar is split into two equal side boxes around a centre box of width barW,
            // with 4 pixels of separators; example barW = 60 gives halfBarW = (128 - 60 - 4) >> 1
            // = 32.
            canvas2.halfBarW = 128 - canvas2.barW - 4 >> 1;
            g3.setColor(0);
            g3.fillRect(x, y, bw, bh);
            g3.setColor(7763574);
            g3.drawRect(1, y + 1, canvas2.halfBarW, bh - 3);
            g3.drawRect(1 + canvas2.halfBarW + 2, y + 1, canvas2.barW - 2, bh - 3);
            g3.drawRect(128 - (canvas2.halfBarW + 2), y + 1, canvas2.halfBarW, bh - 3);
            g3.setColor(2829099);
            g3.fillRect(2, y + 2, canvas2.halfBarW + 1, bh - 3);
            g3.fillRect(2 + canvas2.halfBarW + 2, y + 2, canvas2.barW - 2, bh - 3);
            g3.fillRect(128 - (canvas2.halfBarW + 1), y + 2, canvas2.halfBarW + 1, bh - 3);
            g3.setColor(4342338);
            g3.drawLine(1 + canvas2.halfBarW, y + 1, 1 + canvas2.halfBarW, y + bh - 2);
            g3.drawLine(1 + canvas2.halfBarW + canvas2.barW, y + 1, 1 + canvas2.halfBarW + canvas2.barW, y + bh - 2);
            g3.drawLine(126, y + 1, 126, y + bh - 2);
            g3.setColor(0);
            g3.drawRect(3, y + 3, canvas2.halfBarW - 3, GameCanvas.buttonHeight);
            g3.drawRect(5 + canvas2.halfBarW + Assets.sideInset, y + 3, canvas2.barW - 2 * Assets.sideInset - 6, GameCanvas.buttonHeight);
            g3.drawRect(128 - canvas2.halfBarW, y + 3, canvas2.halfBarW - 3, GameCanvas.buttonHeight);
            Assets.sprites[Assets.checkSprite].setFrame(0);
            // The same sprite is painted twice with different frames, so each paint must follow
            // its own setFrame and setPosition.
            Assets.sprites[Assets.checkSprite].setPosition(canvas2.halfBarW + 5, 128 - (GameCanvas.bottomMargin + Assets.boxHeight >> 1));
            Assets.sprites[Assets.checkSprite].paint(g3);
            Assets.sprites[Assets.checkSprite].setFrame(1);
            Assets.sprites[Assets.checkSprite].setPosition(canvas2.halfBarW + canvas2.barW - Assets.sideInset, 128 - (GameCanvas.bottomMargin + Assets.boxHeight >> 1));
            Assets.sprites[Assets.checkSprite].paint(g3);
            drawProgressBar(g);
            GameCanvas.dirty = false;
        }
        // The clip limits this repaint to a 5-pixel strip around rowY so the cached panel art
        // outside it is kept.
        g.setClip(0, this.rowY - 2, 128, 5);
        drawTopBar(g);
        g.setClip(0, this.barRowY + 4, 128, GameCanvas.buttonHeight - 1);
        drawBottomBar(g);
    }
    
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
        // Modes 5, 17 and 18 draw only the frame and the optional prompt, without text or scroll
        // arrows.
        if (GameCanvas.mode != 5 && GameCanvas.mode != 18 && GameCanvas.mode != 17) {
            // These are reference comparisons with "", so only the literal empty string instance
            // counts as no line; an equal string built at run time takes the first branch.
            if (line1 != "" || line2 != "") {
                if (line1 != "" || line2 != "") {
                    g.drawString(line1, 64 - (font.stringWidth(line1) >> 1), y + 4, 0);
                    g.drawString(line2, 64 - (font.stringWidth(line2) >> 1), y + 4 + font.getHeight(), 0);
                }
            }
            else {
                // no explicit lines given: show the wrapped story text for the current chapter
                this.textWrapper.reset();
                // The chapter text is wrapped again on every draw; with skipState outside 1..6
                // itemList keeps its previous contents, and it must not be null before the scroll
                // checks below.
                switch (GameCanvas.skipState) {
                    case 1: {
                        this.textWrapper.reset();
                        this.storyPages1 = this.textWrapper.wrap(this.text.get("STORY_1"), 128);
                        this.itemList = this.storyPages1;
                        break;
                    }
                    case 2: {
                        this.textWrapper.reset();
                        this.storyPages2 = this.textWrapper.wrap(this.text.get("STORY_2"), 128);
                        this.itemList = this.storyPages2;
                        break;
                    }
                    case 3: {
                        this.textWrapper.reset();
                        this.storyPages3 = this.textWrapper.wrap(this.text.get("STORY_3"), 128);
                        this.itemList = this.storyPages3;
                        break;
                    }
                    case 4: {
                        this.textWrapper.reset();
                        this.storyPages4 = this.textWrapper.wrap(this.text.get("STORY_4"), 128);
                        this.itemList = this.storyPages4;
                        break;
                    }
                    case 5: {
                        this.textWrapper.reset();
                        this.storyPages5 = this.textWrapper.wrap(this.text.get("STORY_5"), 128);
                        this.itemList = this.storyPages5;
                        break;
                    }
                    case 6: {
                        this.textWrapper.reset();
                        this.storyPages6 = this.textWrapper.wrap(this.text.get("STORY_6"), 128);
                        this.itemList = this.storyPages6;
                        break;
                    }
                }
                this.textWrapper.drawLines(this.itemList, this.listScroll, 0, y + 4, 128, height - (font.getHeight() + 1) - 4, g);
            }
            // The down arrow shows while more than four lines remain below listScroll; the up
            // arrow shows once the list has scrolled away from the top.
            if (this.listScroll >= 0 && this.listScroll < this.itemList.size() - 4) {
                drawTriangle(11, y + height - 6, 17, y + height - 6, 14, y + height - 3, 13369344, g);
            }
            if (this.listScroll < this.itemList.size() - 3 && this.listScroll != 0) {
                drawTriangle(4, y + height - 3, 10, y + height - 3, 7, y + height - 6, 13369344, g);
            }
        }
        if (showPrompt) {
            g.setColor(16777215);
            if (GameCanvas.stage != 9) {
                g.drawString(this.text.get("PRESS_FIVE_SMALL"), 64 - (font.stringWidth(this.text.get("PRESS_FIVE_SMALL")) >> 1), y + height - font.getHeight() - 1, 0);
            }
            else if (LevelLoader.hero.health > 0 && LevelLoader.figures[1].health <= 0 && GameCanvas.stage == 9) {
                g.drawString(this.text.get("CONTINUE"), 5, y + height - font.getHeight() - 1, 0);
            }
            if (GameCanvas.mode == 15) {
                g.drawString(this.text.get("PRESS_FIVE_SMALL"), 64 - (font.stringWidth(this.text.get("PRESS_FIVE_SMALL")) >> 1), y + height - font.getHeight() - 1, 0);
            }
        }
    }
    
    private static void drawTriangle(final int x1, final int y1, final int x2, final int y2, final int x3, final int y3, final int color, final Graphics graphics) {
        graphics.setColor(color);
        graphics.drawLine(x1, y1, x2, y2);
        graphics.drawLine(x2, y2, x3, y3);
        graphics.drawLine(x3, y3, x1, y1);
    }
    
    private void drawChargeBar(final Graphics graphics, final int x, final int y) {
        if (GameState.chargeFull) {
            graphics.drawImage(Assets.images[Assets.chargeBarImage], 5, 30, 0);
            switch (GameState.chargeSlot) {
                case 0: {
                    // Each slot divides by its own full-charge amount so a full charge maps to a
                    // 28-pixel bar; slot 4 uses GameState.costE, which must not be zero. Example:
                    // 1500 of 3000 in slot 0 gives 1500 * 28 / 3000 = 14.
                    this.barWidth = GameState.chargeLevel[GameState.chargeSlot] * 28 / 3000;
                    break;
                }
                case 1: {
                    this.barWidth = GameState.chargeLevel[GameState.chargeSlot] * 28 / 4000;
                    break;
                }
                case 2: {
                    this.barWidth = GameState.chargeLevel[GameState.chargeSlot] * 28 / 7000;
                    break;
                }
                case 3: {
                    this.barWidth = GameState.chargeLevel[GameState.chargeSlot] * 28 / 8000;
                    break;
                }
                case 4: {
                    this.barWidth = GameState.chargeLevel[GameState.chargeSlot] * 28 / GameState.costE;
                    break;
                }
                case 5: {
                    this.barWidth = GameState.chargeLevel[GameState.chargeSlot] * 28 / 7000;
                    break;
                }
            }
            graphics.setColor(16711680);
            // Width barWidth - 1 is negative at zero charge, and fillRect then draws nothing.
            graphics.fillRect(10, 33, this.barWidth - 1, 1);
        }
    }
    
    // adds one health point per elapsed second, up to 99
    private void regenerateHealth() {
        // The timer only runs while health is below 99, but a second already counted still adds
        // one point, so health can reach 99 and stop there.
        if (LevelLoader.hero.health < 99) {
            this.tickCounter += (int)GameCanvas.frameTime;
        }
        // tickCounter is reset to 0, not reduced by 1000, so time past the full second is dropped.
        if (this.tickCounter >= 1000) {
            ++LevelLoader.hero.health;
            this.tickCounter = 0;
        }
    }
    
    protected final void showNotify() {
        GameCanvas.dirty = true;
        this.repaint();
        this.serviceRepaints();
    }
    
    protected final void hideNotify() {
    }
    
    // quicksort of keys, applying the same swaps to the parallel values array
    static final void sortPairs(final int[] keys, final int[] values, int left, int right) {
        final int low = left;
        final int high = right;
        if (right > left) {
            // Pivot is a value, not an index, so swaps may move it; the bounds low and high keep
            // both scans inside the original range.
            final int pivot = keys[(left + right) / 2];
            while (left <= right) {
                while (left < high && keys[left] < pivot) {
                    ++left;
                }
                while (right > low && keys[right] > pivot) {
                    --right;
                }
                // Equal keys are swapped too and both cursors step past them, so runs of
                // duplicates still split the range and the recursion ends.
                if (left <= right) {
                    final int tmpKey = keys[left];
                    keys[left] = keys[right];
                    keys[right] = tmpKey;
                    // Values move with their keys, so values[i] stays paired with keys[i] after
                    // sorting; values must be at least as long as right + 1.
                    final int tmpValue = values[left];
                    values[left] = values[right];
                    values[right] = tmpValue;
                    ++left;
                    --right;
                }
            }
            // After the scan right < left; the two recursive ranges cover everything except
            // elements already equal to the pivot.
            if (low < right) {
                sortPairs(keys, values, low, right);
            }
            if (left < high) {
                sortPairs(keys, values, left, high);
            }
        }
    }
    
    private static void sort(final int[] array, int left, int right) {
        final int low = left;
        final int high = right;
        if (right > left) {
            // Same partition scheme as sortPairs but on a single array; sorts in place, ascending,
            // over the inclusive range left..right.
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
        // Positions are saved only on the first shake step, so later steps jitter relative to the
        // saved values and the restore undoes all accumulated offsets.
        if (GameCanvas.shakeCount == 0) {
            GameCanvas.savedCamX = LevelLoader.cameraX;
            GameCanvas.savedCamY = LevelLoader.cameraY;
            this.savedHeroX = LevelLoader.hero.posX;
            this.savedHeroY = LevelLoader.hero.posY;
            GameCanvas.savedOffX = this.world.levelRenderer.offsetX;
            GameCanvas.savedOffY = this.world.levelRenderer.offsetY;
        }
        // After five jitter steps the saved camera, renderer offset and hero position are written
        // back and the hit flag is cleared, ending the shake.
        if (GameCanvas.shakeCount >= 5) {
            LevelLoader.cameraX = GameCanvas.savedCamX;
            LevelLoader.cameraY = GameCanvas.savedCamY;
            this.world.levelRenderer.offsetX = GameCanvas.savedOffX;
            this.world.levelRenderer.offsetY = GameCanvas.savedOffY;
            LevelLoader.hero.posX = this.savedHeroX;
            LevelLoader.hero.posY = this.savedHeroY;
            GameCanvas.shakeCount = 0;
            GameState.hitFlag = false;
        }
        else {
            ++GameCanvas.shakeCount;
            // The same dx/dy is subtracted from both renderer offset and hero so the hero stays
            // aligned with the map while the whole view moves; shakeX/shakeY only accumulate here
            // and are not reset in this method.
            final int dx = Util.random(5);
            final int dy = Util.random(5);
            GameCanvas.shakeX += dx;
            GameCanvas.shakeY += dy;
            this.world.levelRenderer.offsetX -= dx;
            this.world.levelRenderer.offsetY -= dy;
            LevelLoader.hero.posX -= dx;
            LevelLoader.hero.posY -= dy;
        }
    }
    
    // value * factor / divisor in 4-bit fixed point
    private static int scale(final int value, final int divisor, final int factor) {
        // Each operand is pre-shifted by 4, so the product carries 8 fraction bits and the divisor
        // 4; the final >> 4 drops the rest. Example: scale(10, 4, 3) = (160 * 48 / 64) >> 4 = 120
        // >> 4 = 7, i.e. 10*3/4 truncated. value<<4 times factor<<4 overflows int once
        // value*factor passes about 2^23.
        return (value << 4) * (factor << 4) / (divisor << 4) >> 4;
    }
    
    private static void drawBarSprite(final Graphics graphics, final Sprite sprite, final int x, final int y, final int length) {
        final int width = sprite.getWidth();
        // inner is the span between the two end-cap frames; a length below twice the sprite width
        // makes it negative and the middle strokes empty.
        final int inner = length - (width << 1);
        // Only the two known bar sprites get a painted middle; any other sprite gets just its end
        // caps.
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
        // The three bars take a third, a sixth and a sixth of itemWidth and are placed from the
        // left and right edges, so their spacing depends on the box width w.
        final int leftLen = GameCanvas.itemWidth / 3;
        final int midLen = GameCanvas.itemWidth / 6;
        final int rightLen = GameCanvas.itemWidth / 6;
        drawBarSprite(g, Assets.sprites[Assets.barEdgeSprite], x + 14, y + h - 13, leftLen);
        drawBarSprite(g, Assets.sprites[Assets.barEdgeSprite], x + w - (rightLen + 18 + midLen), y + h - 13, midLen);
        drawBarSprite(g, Assets.sprites[Assets.barFillSprite], x + w - (rightLen + 10), y + h - 13, rightLen);
        g.drawImage(Assets.images[Assets.iconImage], x + 14 + leftLen + 8, y + h - 13, 0);
        g.setColor(0);
        g.fillRect(x + 15, y + 15, w - 15 - Assets.rightPad, h - 15 - Assets.bottomPad);
    }
    
    private void drawGrid(final Graphics g, final int x, final int y, final int width, final int height) {
        // Integer division drops any remainder of height below a multiple of 4, so the grid can
        // end up to 3 pixels short of height.
        this.itemHeight2 = height / 4;
        this.iconWidth = 58;
        for (int i = 0; i < 4; ++i) {
            g.setColor(4342338);
            g.fillRect(x + 1, y - 3 + i * this.itemHeight2, this.iconWidth, this.itemHeight2);
            g.setColor(2236962);
            g.fillRect(x + 1 + 1, y - 3 + i * this.itemHeight2 + 1, this.iconWidth - 1, this.itemHeight2 - 1);
        }
        for (int j = 0; j < 4; ++j) {
            g.setColor(4342338);
            g.fillRect(x + this.iconWidth + 1, y - 3 + j * this.itemHeight2, this.iconWidth, this.itemHeight2);
            g.setColor(2236962);
            g.fillRect(x + 1 + this.iconWidth + 1, y - 3 + j * this.itemHeight2 + 1, this.iconWidth - 1, this.itemHeight2 - 1);
        }
        g.setColor(16711680);
        // The outline encloses both 58-pixel columns and all four rows, one pixel above the first
        // row.
        g.drawRect(x + 1, y - 4, 2 * this.iconWidth, 4 * this.itemHeight2 + 1);
    }
    
}
