import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class QuitTest {
    @Test
    public void onlyTheSoftKeysAnswerTheQuitQuestion() throws Exception {
        Emulator.toMainMenu(Emulator.LEFT_SOFT);
        // main menu without a save: up from NEW GAME wraps to QUIT
        Emulator.press('2');
        Emulator.press(Emulator.FIVE);
        assertEquals(17, GameCanvas.mode);
        // 5 does not answer the quit question; only the soft keys do.
        Emulator.press(Emulator.FIVE);
        assertEquals(17, GameCanvas.mode);
        // The right soft key is NO: back to the title.
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(2, GameCanvas.mode);
        // TUTORIAL (row 1), its briefing, the first page, play
        Emulator.press(Emulator.FIVE);
        Emulator.waitTicks(60);
        // The cursor is still on QUIT, so the first 8 wraps to row 0 and the second reaches row 1.
        Emulator.press('8');
        Emulator.press('8');
        Emulator.press(Emulator.FIVE);
        Emulator.waitFor("the briefing", new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas.mode == 16 && Assets.resourcesLoaded;
            }
        });
        Emulator.waitTicks(2);
        Emulator.press(Emulator.FIVE);
        Emulator.waitForMode(17);
        Emulator.press(Emulator.FIVE);
        // Mode 6 is tutorial play.
        assertEquals(6, GameCanvas.mode);
        // pause, QUIT (row 3 from MAIN MENU), NO: CONTINUE goes back to tutorial play
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.press('8');
        Emulator.press('8');
        Emulator.press(Emulator.FIVE);
        assertEquals(17, GameCanvas.mode);
        Emulator.press(Emulator.RIGHT_SOFT);
        // NO on a pause-menu QUIT returns to the pause menu, whose right soft key resumes.
        assertEquals(4, GameCanvas.mode);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitForMode(6);
        // pause, QUIT, YES: the MIDlet ends
        Emulator.press(Emulator.LEFT_SOFT);
        // The cursor is still on QUIT from the last pause.
        Emulator.press(Emulator.FIVE);
        Emulator.press(Emulator.LEFT_SOFT);
        // YES ends the MIDlet, so the bridge no longer reports it as current.
        assertTrue(MIDletBridge.getCurrentMIDlet() != MainMidlet.instance);
    }
}
