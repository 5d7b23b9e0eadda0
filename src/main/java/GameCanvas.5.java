import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class GameCanvas extends Canvas implements Runnable, Tickable {

    private Localizer localizer;
    public static int score;
    public static int[] owned;
    private static Font font;
    public static boolean paused;
    private String[] awardLabels;
    private String[] awardValues;
    private String[] menuLabels;
    private static int rowHeight;

    static int mode;

    private boolean showInfo;
    private static byte upgradeIndex, itemCount;
    private static boolean awardsPending; // cleared once the awards have been tallied
    private static boolean awardGiven;
    private static int awardTimer;
    private static int achievementTimer;
    private static boolean mineManiac;
    private static boolean grenadeer;
    public static boolean countA;
    public static boolean countB;
    public static boolean countD;
    private static boolean classic;
    private static int classicCount;
    private static int tallyA;
    private static int tallyB;
    private static int flawlessCount;
    public static boolean[] animating;
    private int barOffset;
    private int labelWidth;

    private void drawUpgradeDetails(Graphics graphics, byte row, int x, int y, int width, int height) {

        drawPanel(graphics, "", x, y, width, height);
        if (mode == 9) {
            graphics.setColor(0xffffff);
            graphics.setFont(font);
            graphics.drawString(localizer.translate("ACTUAL") + ": ", x + 5, y + 3, 0);
            // -1 and 0 are sentinel stat values shown as "N/A" and "---". Every other value,
            // negative ones included, is printed as a number.
            if (GameData.currentStats[itemCount][row] == -1 || GameData.currentStats[itemCount][row] == 0) {
                if (GameData.currentStats[itemCount][row] == 0) {
                    graphics.drawString("---", x + width - 4, y + 3, Graphics.TOP | Graphics.RIGHT);
                } else {
                    if (GameData.currentStats[itemCount][row] == -1) {
                        graphics.drawString("N/A", x + width - 4, y + 3, Graphics.TOP | Graphics.RIGHT);
                    }
                }
            } else {
                graphics.drawString(" " + GameData.currentStats[itemCount][row], x + width - 4, y + 3, Graphics.TOP | Graphics.RIGHT);
            }
            graphics.drawString(localizer.translate("UPGRADED") + ": ", x + 5, y + 3 + rowHeight, 0);
            // The current upgrade level indexes the price and stat tables of this row. Once it
            // reaches the table length the row is fully upgraded, so "MAX" is shown rather than
            // reading past the end.
            if (GameData.upgradeLevels[upgradeIndex][itemCount] < GameData.upgradePrices[row][itemCount].length) {
                // A -1 entry in the upgraded-stat table means the stat does not apply at that
                // level.
                if (GameData.upgradedStats[row][itemCount][GameData.upgradeLevels[upgradeIndex][itemCount]] != -1) {
                    graphics.drawString("" + GameData.upgradedStats[row][itemCount][GameData.upgradeLevels[upgradeIndex][itemCount]],
                            x + width - 4, y + 3 + rowHeight, Graphics.TOP | Graphics.RIGHT);
                } else {
                    graphics.drawString("N/A", x + width - 4, y + 3 + rowHeight, Graphics.TOP | Graphics.RIGHT);
                }
            } else {
                graphics.drawString("MAX", x + width - 4, y + 3 + rowHeight, Graphics.TOP | Graphics.RIGHT);
            }
            graphics.drawString(localizer.translate("PRICE") + ": ", x + 5, y + 3 + 2 * rowHeight, 0);
            if (GameData.upgradeLevels[upgradeIndex][itemCount] < GameData.upgradePrices[row][itemCount].length) {
                if (GameData.upgradePrices[row][itemCount][GameData.upgradeLevels[upgradeIndex][itemCount]] != -1) {
                    graphics.drawString("" + GameData.upgradePrices[row][itemCount][GameData.upgradeLevels[upgradeIndex][itemCount]],
                            x + width - 4, y + 3 + 2 * rowHeight, Graphics.TOP | Graphics.RIGHT);
                } else {
                    graphics.drawString("N/A", x + width - 4, y + 3 + 2 * rowHeight, Graphics.TOP | Graphics.RIGHT);
                }
            } else {
                graphics.drawString("MAX", x + width - 4, y + 3 + 2 * rowHeight, Graphics.TOP | Graphics.RIGHT);
            }
        } else if (mode == 7) {
            graphics.setColor(65280);
            graphics.setFont(font);
            int cost;
            showInfo = true;
            if (ArrayUtil.contains(owned, row)) {
                showInfo = false; // already owned: show the upgrades label instead of the price
            }
            if (showInfo) {
                // Centres the "<price> $" text horizontally, and vertically with the odd-height
                // correction. Example: width 40 and text width 20 gives x + 10; height 21 and
                // rowHeight 10 gives y + 21 - 10 - 5 + 1 = y + 7.
                graphics.drawString((new StringBuffer(String.valueOf(cost = GameData.unitPrices[row]))).append(" $").toString(), x + (width >> 1) - (font.stringWidth((new StringBuffer(String.valueOf(cost))).append(" $").toString()) >> 1), y + height - (height >> 1) - (rowHeight >> 1) + (height % 2 != 0 ? 1 : 0), 0);
            } else if (!showInfo) {
                graphics.drawString(localizer.translate("UPGRADES"), x + (width >> 1) - (font.stringWidth(localizer.translate("UPGRADES")) >> 1), y + height - (height >> 1) - (rowHeight >> 1) + (height % 2 != 0 ? 1 : 0), 0);
            }
        }
    }

    private void paintUpgradesMenu(Graphics graphics, byte unit, int x, int y) {
        try {
            int row = 0;
            int pad = 0;
            // Draws the highlight bar behind the row at itemCount, the selected row.
            drawMenuPanel(graphics, x - 2, y + itemCount * rowHeight, labelWidth, rowHeight); // last par is height
            graphics.setFont(font);
            graphics.setColor(0xffffff);
            int boxStrokeColor = 0x888888;
            int boxSize = rowHeight - 2;
            
            for (row = 0; row < menuLabels.length; row++) {
                graphics.drawString(menuLabels[row], x, y + row * rowHeight + 1, 0);
            }
            pad = 4;
            // Splits the space left after the labels into five boxes with a gap of pad between
            // them. Example: labelWidth 100 and barOffset 40 gives (100 - 4 - 40 - 20) / 5 = 7.
            int step = (labelWidth - 4 - barOffset - 20) / 5;
            // If the boxes would be narrower than 3 pixels, the gap shrinks to 1 and the space is
            // split again, so narrow screens still show five usable boxes.
            if (step < 3) {
                pad = 1;
                step = (labelWidth - 4 - barOffset - (3 * pad + 2)) / 5;
            }
            for (row = 0; row < GameData.upgradeSlots[unit].length; row++) {
                for (int col = 0; col < GameData.upgradeSlots[unit][row]; col++) {
                    graphics.setColor(boxStrokeColor);
                    graphics.drawRect(x + barOffset + col * (step + pad), y + row * rowHeight + ((rowHeight - boxSize) >> 1), step, boxSize);
                    // This fill runs once for every outline box, so filled levels are redrawn on
                    // each pass. Levels above the slot count are still filled past the last
                    // outline.
                    for (int col2 = 0; col2 < GameData.upgradeLevels[unit][row]; col2++) {
                        graphics.setColor(0xff0000);
                        graphics.fillRect(x + barOffset + col2 * (step + pad) + 1, y + row * rowHeight + ((rowHeight - boxSize) >> 1) + 1, step - 1, boxSize - 1);
                    }
                }
                // A row with no upgrade slots draws no boxes and shows "N/A" in their place.
                if (GameData.upgradeSlots[unit][row] == 0) {
                    graphics.setColor(0xffffff);
                    graphics.drawString("N/A", x + barOffset, y + row * rowHeight + 1, 0);
                }
            }

        } catch (Exception e) {
            System.out.println("Error paintUpgradesMenu: " + e);
        }
    }
    
   private static void drawStarfield(Graphics graphics, int x, int y, int spread) {
        for (int count = 0; count < 20; count++) {
            int lineX = RandomUtil.nextInt(128);
            // The vertical position is taken from the x argument plus a random offset below
            // spread. The y argument is not used, and x always spans 0 to 127.
            int height = RandomUtil.nextInt(spread) + x;
            int lineId = RandomUtil.nextInt(3);
            // lineId 1 gives black, while 0 and 2 give the dark red. About two thirds of the dots
            // are red.
            if (lineId == 1) {
                graphics.setColor(0);
            } else {
                graphics.setColor(0x661100);
            }
            graphics.fillRect(lineX, height, 3, 3);
        }
    }

    private void drawAwards(Graphics graphics, int x, int y) {
        // Awards are tallied only once per pending flag, because awardsPending is cleared at the
        // end of this block. Later repaints only draw the stored labels and add nothing more to
        // score.
        if (awardsPending) {
            // Each award also needs achievementTimer to equal -1. The label shows +7000, but only
            // 1000 is added to score.
            if (mineManiac && achievementTimer == -1) {
                awardLabels[0] = localizer.translate("MINE_MANIAC");
                awardValues[0] = "+7000";
                score += 1000;
                awardGiven = true;
            }
            if (grenadeer && achievementTimer == -1) {
                awardLabels[1] = localizer.translate("GRENADEER");
                awardValues[1] = "+7000";
                score += 1000;
                awardGiven = true;
            }
            // The count awards add 150 points per occurrence. Example: tallyA 4 gives "+600" and
            // adds 600 to score.
            if (countA && achievementTimer == -1) {
                awardLabels[2] = localizer.translate("UNTOUCHED") + " " + tallyA + "x";
                awardValues[2] = "+" + (tallyA * 150);
                score += tallyA * 150;
                awardGiven = true;
            }
            if (countB && achievementTimer == -1) {
                awardLabels[3] = localizer.translate("WITHOUT_HELP") + " " + tallyB + "x";
                awardValues[3] = "+" + (tallyB * 150);
                score += tallyB * 150;
                awardGiven = true;
            }
            if (classic && achievementTimer == -1) {
                awardLabels[4] = localizer.translate("CLASSIC") + " " + classicCount + "x";
                awardValues[4] = "+" + (classicCount * 150);
                score += classicCount * 150;
                awardGiven = true;
            }
            // Flawless uses slot 6 and pays 200 per occurrence. Slot 5 is never filled here.
            if (countD && achievementTimer == -1) {
                awardLabels[6] = localizer.translate("FLAWLESS") + " " + flawlessCount + "x";
                awardValues[6] = "+" + (flawlessCount * 200);
                score += flawlessCount * 200;
                awardGiven = true;
            }
            awardsPending = false;
        }
        // The display timer starts only from its idle value -1, so an award given while the timer
        // runs does not restart it.
        if (awardGiven && awardTimer == -1) {
            awardTimer = 0;
            awardGiven = false;
        }
        Font awardFont = font;
        for (int index = 0; index < awardLabels.length; index++) {
            // Odd rows get a dark stripe the height of one font line, which alternates the row
            // shading across the 128-pixel-wide screen.
            if (index % 2 == 1) {
                graphics.setColor(0x111111);
                graphics.fillRect(0, y + index * awardFont.getHeight(), 128, awardFont.getHeight());
            }
            graphics.setColor(0xffffff);
            graphics.setFont(awardFont);
            // This is a reference comparison, so only labels that hold the very same empty string
            // object show the centred dash.
            if (awardLabels[index] == "") {
                graphics.drawString("-", 64 - (awardFont.stringWidth("-") >> 1), y + index * awardFont.getHeight(), 0);
            } else {
                graphics.drawString(awardLabels[index], 4, y + index * awardFont.getHeight(), 0);
                graphics.drawString(awardValues[index], 128 - 4, y + index * awardFont.getHeight(), Graphics.TOP | Graphics.RIGHT);
            }
        }
    }

}
