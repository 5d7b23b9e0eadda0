import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules a wave rests on: walls, hazard tiles and scoring. */
public class RulesTest {
    @Test
    public void wallsStopTheHeroAndHazardsHurtHim() throws Exception {
        Emulator.newGame();
        Figure hero = LevelLoader.hero;
        // The first level has a wall in column 23 (x 322 on) beside the hero's start row.
        WaveTest.hold('6', 60);
        assertTrue(hero.worldX > 300 && hero.worldX < 322);
        int x = hero.worldX;
        // Ten more ticks against the wall leave x unchanged.
        WaveTest.hold('6', 10);
        assertEquals(x, hero.worldX);
        // Hazard tiles lie at columns 13-14 of the row from y 126.
        hero.setWorldPos(0, 196, 118);
        assertEquals(100, hero.health);
        WaveTest.hold('8', 8);
        assertTrue(hero.health < 100);
    }

    @Test
    public void aKillScoresTimesTheComboOnce() throws Exception {
        Emulator.start();
        GameCanvas.score = 0;
        GameCanvas.money = 0;
        GameCanvas.comboMultiplier = 1;
        // addScore counts only while this flag is set.
        GameCanvas.scorePending = true;
        GameCanvas.addScore(5, 30);
        // The first kill scores 5 x 2 = 10 and the second 15 x 3 = 45, so the spent call did not
        // raise the factor. Money is not multiplied: 30 + 200 = 230.
        assertEquals(10, GameCanvas.score);
        assertEquals(30, GameCanvas.money);
        // Only one score per kill: the flag is spent.
        GameCanvas.addScore(5, 30);
        assertEquals(10, GameCanvas.score);
        GameCanvas.scorePending = true;
        GameCanvas.addScore(15, 200);
        assertEquals(10 + 15 * 3, GameCanvas.score);
        assertEquals(230, GameCanvas.money);
    }
}
