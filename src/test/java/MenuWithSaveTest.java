import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class MenuWithSaveTest {
    /** NO turns sound off; with a save the menu has CONTINUE first, and its rows shift by one. */
    @Test
    public void noTurnsSoundOffAndASaveAddsContinue() throws Exception {
        Emulator.start();
        // Written before the menu opens, so the menu lists CONTINUE. start() comes first so
        // storage is available.
        new Storage().saveGame("B");
        Emulator.toMainMenu(Emulator.RIGHT_SOFT);
        assertFalse(Sound.effectsOn || Sound.musicOn);
        Emulator.press('2');
        // Six rows with a save: up from row 0 wraps to 5.
        assertEquals(5, GameCanvas.menuRow);
        Emulator.press('8');
        assertEquals(0, GameCanvas.menuRow);
        // Row 3 is TOP SCORE with a save (row 2 without one).
        Emulator.press('8');
        Emulator.press('8');
        Emulator.press('8');
        Emulator.press(Emulator.FIVE);
        Emulator.waitForTopScore();
    }
}
