import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PauseMenuTest {
    @Test
    public void eitherSoftKeyPausesTheWaveAndMainMenuLeadsToTheTitle() throws Exception {
        Emulator.newGame();
        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals(4, GameCanvas.mode);
        Emulator.press('8');
        assertEquals(1, GameCanvas.menuRow);
        Emulator.press('2');
        assertEquals(0, GameCanvas.menuRow);
        // The right soft key resumes: the panel slides out over some frames, then play goes on.
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitForMode(5);
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(4, GameCanvas.mode);
        // Row 1 is MAIN MENU.
        Emulator.press('8');
        Emulator.press(Emulator.FIVE);
        Emulator.waitForMode(2);
    }
}
