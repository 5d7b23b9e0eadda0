/*
 * Runs to the boss wave with save "B" present and kills enemies until no awards are pending. It
 * then shows level 4's results with no shot counted, checks that leaving them sets the awards
 * pending again and deletes "B", and that the top-score screen shows score plus money.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VictoryTest {
    @Test
    public void levelFoursResultsLeadToVictoryAndTheTopScore() throws Exception {
        Emulator.toBossWave();
        assertTrue(Storage.exists("B"));
        Emulator.killEnemiesUntil("the awards", new Emulator.Condition() {
            public boolean holds() {
                return Boolean.FALSE.equals(Emulator.field(GameCanvas.instance, "awardsPending"));
            }
        });
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitForMode(18);
        // Level 4's results with no shot counted: they show 0% and still reset the awards.
        GameCanvas.currentLevel = 3;
        // The counters are zeroed and a frame painted on the event thread, so the change cannot
        // race a game tick and the frame counts no shot.
        Emulator.onEventThread(new Runnable() {
            public void run() {
                GameCanvas.hitCount = 0;
                GameCanvas.shotCount = 0;
                Emulator.paint();
            }
        });
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(Boolean.TRUE, Emulator.field(GameCanvas.instance, "awardsPending"));
        Emulator.waitForMode(14);
        assertFalse(Storage.exists("B"));
        int shown = GameCanvas.score + GameCanvas.money;
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(shown, Emulator.topScoreShown());
    }
}
