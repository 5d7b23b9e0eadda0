/*
 * Clears the first wave, moves on to the second (which writes save "B") and kills the hero, then
 * checks that game over hands score plus money to the top-score screen, deletes the save and
 * leaves a main menu without CONTINUE.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class GameOverTest {
    @Test
    public void deathLeadsToGameOverThenTheTopScoreWithoutContinue() throws Exception {
        Emulator.newGame();
        Emulator.killEnemiesUntil("SUCCESS", new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas.mode == 8;
            }
        });
        // Two ticks let the tick that turned to SUCCESS finish before NEXT WAVE is pressed.
        Emulator.waitTicks(2);
        Emulator.press(Emulator.LEFT_SOFT);
        assertTrue(Storage.exists("B"));
        LevelLoader.hero.health = 0;
        Emulator.waitForMode(15);
        // Too early: 5 is taken only after 120 ticks.
        Emulator.press(Emulator.FIVE);
        assertEquals(15, GameCanvas.mode);
        Emulator.waitFor("ACHIEVED SCORE, TRY AGAIN", new Emulator.Condition() {
            public boolean holds() {
                return Boolean.TRUE.equals(Emulator.field(GameCanvas.instance, "exitReady")) && Assets.gameOverImageLoaded;
            }
        });
        // The total is read before 5 is pressed, because the top-score screen is expected to show
        // exactly this sum.
        int shown = GameCanvas.score + GameCanvas.money;
        Emulator.press(Emulator.FIVE);
        assertEquals(shown, Emulator.topScoreShown());
        Zone topScore = (Zone) Display.getDisplay(MainMidlet.instance).getCurrent();
        assertFalse(Storage.exists("B"));
        topScore.keyPressed(Emulator.RIGHT_SOFT);
        Emulator.waitForMode(2);
        Emulator.waitTicks(2);
        String[] rows = (String[]) Emulator.field(GameCanvas.instance, "mainMenuLabels");
        // There are five rows rather than the six seen with a save, since "B" is gone and CONTINUE
        // is not offered.
        assertEquals(5, rows.length);
    }
}
