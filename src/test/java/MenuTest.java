import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;

/** From the start to the main menu and the top-score screen, as a player goes. */
public class MenuTest {
    @Test
    public void yesLeadsThroughTheStoryToTheMenuAndTheTopScore() throws Exception {
        Emulator.start();
        // YES turns both sounds on at 80 and 50 and stores them under "settings".
        Emulator.press(Emulator.LEFT_SOFT);
        assertTrue(Sound.effectsOn && Sound.musicOn);
        assertEquals(80, Sound.effectsVolume);
        assertEquals(50, Sound.musicVolume);
        assertTrue(Storage.exists("settings"));
        // Mode 1 comes before the story pages (mode 19).
        Emulator.waitForMode(1);
        Emulator.waitForMode(19);
        // The news page and six story pages, one 5 each.
        for (int page = 0; page < 7; page++) {
            assertEquals(19, GameCanvas.mode);
            Emulator.press(Emulator.FIVE);
        }
        Emulator.waitForMode(2);
        // 5 on the title opens the main menu; its panel slides in over 60 ticks.
        Emulator.press(Emulator.FIVE);
        Emulator.waitForMode(3);
        Emulator.waitTicks(60);
        // Up from the first row wraps to the last, down from the last back to the first.
        Emulator.press('2');
        assertEquals(4, GameCanvas.menuRow);
        Emulator.press('8');
        assertEquals(0, GameCanvas.menuRow);
        // Without a save, row 2 is TOP SCORE.
        Emulator.press('8');
        Emulator.press('8');
        Emulator.press(Emulator.FIVE);
        // The top score is its own displayable; its right soft key brings the canvas back.
        Emulator.waitForTopScore().keyPressed(Emulator.RIGHT_SOFT);
        final Display display = Display.getDisplay(MainMidlet.instance);
        Emulator.waitFor("the canvas is back", new Emulator.Condition() {
            public boolean holds() {
                return display.getCurrent() == GameCanvas.instance;
            }
        });
        Emulator.waitTicks(5);
        // Either the title or the menu may be showing by now.
        assertTrue(GameCanvas.mode == 2 || GameCanvas.mode == 3);
    }
}
