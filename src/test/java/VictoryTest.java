import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class VictoryTest {
    @Test
    public void levelFoursResultsLeadToVictoryAndTheTopScore() throws Exception {
        Emulator.newGame();
        GameCanvas.instance.keyPressed(Emulator.FIVE);
        Emulator.waitFor("a shot", new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas.frameTicks > 0;
            }
        });
        GameCanvas.instance.keyReleased(Emulator.FIVE);
        // Ten waves take minutes: the first wave counts as the ninth.
        GameCanvas.stage = 8;
        Emulator.killEnemiesUntil("SUCCESS", new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas.mode == 8;
            }
        });
        Emulator.press(Emulator.LEFT_SOFT);
        assertTrue(Storage.exists("B"));
        Emulator.killEnemiesUntil("the awards", new Emulator.Condition() {
            public boolean holds() {
                return Boolean.FALSE.equals(Emulator.field(GameCanvas.instance, "awardsPending"));
            }
        });
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitForMode(18);
        // Level 4's results, every shot a hit.
        GameCanvas.difficulty = 3;
        GameCanvas.hitCount = GameCanvas.frameTicks;
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitForMode(14);
        assertFalse(Storage.exists("B"));
        int shown = GameCanvas.score + GameCanvas.money;
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitFor("the top-score screen", new Emulator.Condition() {
            public boolean holds() {
                Object current = Display.getDisplay(MainMidlet.instance).getCurrent();
                return current instanceof Zone && !Integer.valueOf(0).equals(Emulator.field(current, "score"));
            }
        });
        Object topScore = Display.getDisplay(MainMidlet.instance).getCurrent();
        assertEquals(Integer.valueOf(shown), Emulator.field(topScore, "score"));
    }
}
