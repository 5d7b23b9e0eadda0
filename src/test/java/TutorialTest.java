import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class TutorialTest {
    private static final int RED = 0xFFFF0000;
    private static final int BLACK = 0xFF000000;

    /**
     * Plays the tutorial from the main menu to the shop and back to the title, as a player
     * would; only the zombie's health is set to 0, for the game's own code to kill it.
     */
    @Test
    public void theTutorialCanBePlayedThrough() throws Exception {
        // Row 1 is TUTORIAL when there is no save.
        Emulator.toMainMenu(Emulator.LEFT_SOFT);
        // Starting from row 0, one press of '8' selects row 1, and FIVE opens it.
        Emulator.press('8');
        Emulator.press(Emulator.FIVE);
        Emulator.waitForMode(16);
        // The tutorial runs as level index 4, one past the four level files, with 1000 to spend.
        assertEquals(1000, GameCanvas.money);
        assertEquals(4, GameCanvas.currentLevel);
        Emulator.waitFor("the briefing", new Emulator.Condition() {
            public boolean holds() {
                return Assets.resourcesLoaded;
            }
        });
        // the tick that loaded the assets goes on to build the level
        Emulator.waitTicks(2);
        Emulator.press(Emulator.FIVE);
        Emulator.waitForMode(6);

        // MOVEMENT: its text and the keys wrap to two lines, the prompt below them, all in the box.
        Emulator.waitForMode(17);
        assertEquals(3, rowsInBox(Emulator.paint(), true));
        Emulator.press(Emulator.FIVE);
        Emulator.waitForMode(6);
        // These are the eight keypad keys around 5. Each is held two ticks, so that at least one
        // tick sees it down.
        int[] keys = {'1', '2', '3', '4', '6', '7', '8', '9'};
        for (int i = 0; i < keys.length; i++) {
            GameCanvas.instance.keyPressed(keys[i]);
            Emulator.waitTicks(2);
            GameCanvas.instance.keyReleased(keys[i]);
        }
        // FIRING, then a zombie digs out.
        Emulator.waitForMode(17);
        assertEquals(2, rowsInBox(Emulator.paint(), true));
        Emulator.press(Emulator.FIVE);
        Emulator.waitForMode(6);
        Emulator.waitFor("a zombie digs out", new Emulator.Condition() {
            public boolean holds() {
                return LevelLoader.figures[1].alive;
            }
        });
        // Only health is touched, so the game's own update does the kill and pays the 30 checked
        // at the shop.
        LevelLoader.figures[1].health = 0;
        // BONUS: the power-up icon rows come below the page's text line; with this emulator's
        // 12-pixel small font the page runs off the screen after the fourth.
        Emulator.waitForMode(17);
        // The count is at least 5, not an exact number, since rows past the screen's edge cannot
        // be counted.
        assertTrue(rowsInBox(Emulator.paint(), false) >= 5);
        Emulator.press(Emulator.FIVE);
        Emulator.waitForMode(8);
        // The SUCCESS panel over the level, /4.b drawn with tile set A.
        assertEquals(Emulator.pixel(Assets.imageSets[Assets.level0Tiles], 0, 0), Emulator.pixel(Emulator.paint(), 120, 95));
        // WEAPONS, then the shop.
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitForMode(17);
        assertEquals(2, rowsInBox(Emulator.paint(), true));
        Emulator.press(Emulator.FIVE);
        Emulator.waitForMode(7);
        // 1000 to start with, 30 for the zombie.
        assertEquals(1030, GameCanvas.money);
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitForMode(2);
        // Unlike a won wave, the tutorial leaves no save behind.
        assertFalse(Storage.exists("B"));
    }

    /**
     * Counts the rows of text or icons between the red frame lines of a page box; lines drawn
     * over each other count once. The first row is the page's text, in shades of grey: an icon
     * colour there is an icon drawn over it. A closed box ends on the screen.
     */
    private static int rowsInBox(Image page, boolean closed) {
        int y = 0;
        // The box starts at the first red pixel down the left edge of the 128-pixel screen.
        while (y < 128 && Emulator.pixel(page, 0, y) != RED) {
            y++;
        }
        assertTrue("a page box", y < 128);
        int rows = 0;
        boolean inRow = false;
        // A row is a run of drawn scanlines between all-black ones, so lines drawn over each other
        // fall in one row.
        for (y++; y < 128 && Emulator.pixel(page, 0, y) != RED; y++) {
            int row = inRow ? rows : rows + 1;
            boolean drawn = false;
            for (int x = 0; x < 128; x++) {
                int p = Emulator.pixel(page, x, y);
                if (p != BLACK) {
                    drawn = true;
                    // Grey means equal red, green and blue bytes, e.g. 0xFF808080.
                    boolean grey = (p >> 16 & 0xFF) == (p >> 8 & 0xFF) && (p >> 8 & 0xFF) == (p & 0xFF);
                    assertTrue("an icon over the text", row != 1 || grey);
                }
            }
            if (drawn) {
                rows = row;
            }
            inRow = drawn;
        }
        // Running off the bottom with no second red line means the box is open.
        assertEquals("a closed box", closed, y < 128);
        return rows;
    }
}
