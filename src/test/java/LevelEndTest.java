/*
 * Plays a boss wave to its end and checks the delayed award bonuses, then the level results screen
 * and the next level's load. The results state is then rewritten, so the level that loads is level
 * 4 with the full-accuracy bonus.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelEndTest {
    @Test
    public void theBossDiesThenAwardsResultsAndTheNextLevelLoad() throws Exception {
        // The helper counts one shot fired and one wave won, and sets stage 8, so the wave now
        // running is stage 9.
        Emulator.toBossWave();
        assertEquals(9, GameCanvas.stage);
        assertEquals(4, LevelLoader.figures[1].type);
        assertEquals(2500, LevelLoader.figures[1].health);
        Emulator.killEnemiesUntil("the boss is dead", new Emulator.Condition() {
            public boolean holds() {
                return LevelLoader.figures[1].health <= 0;
            }
        });
        Emulator.waitTicks(2);
        // The score is taken after the kill but before the awards, so the later check sees only
        // the bonuses.
        int scoreBefore = GameCanvas.score;
        Emulator.waitFor("the awards after 2 s", new Emulator.Condition() {
            public boolean holds() {
                return Boolean.FALSE.equals(Emulator.field(GameCanvas.instance, "awardsPending"));
            }
        });
        // One wave counted and a shot fired: no MINE MANIAC, UNTOUCHED 1x and the others listed,
        // and the score grows by the bonuses shown.
        String[] labels = (String[]) Emulator.field(GameCanvas.instance, "awardLabels");
        String[] values = (String[]) Emulator.field(GameCanvas.instance, "awardValues");
        assertEquals("", labels[0]);
        assertTrue(labels[2], labels[2].endsWith(" 1x"));
        int bonus = 0;
        for (int i = 0; i < labels.length; i++) {
            if (labels[i] != "") {
                // Each value starts with one sign character, which substring(1) strips before
                // parsing.
                bonus += Integer.parseInt(values[i].substring(1));
            }
        }
        // There are at least three listed awards of 150 each.
        assertTrue(bonus >= 150 + 150 + 150);
        assertEquals(scoreBefore + bonus, GameCanvas.score);

        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitForMode(18);
        // Level 3's results, every shot a hit: the next level is level 4, with the +800.
        GameCanvas.currentLevel = 2;
        GameCanvas.hitCount = GameCanvas.shotCount;
        int scoreAtResults = GameCanvas.score;
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitFor("level 4 is loaded", new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas.mode == 16 && Assets.resourcesLoaded;
            }
        });
        Emulator.waitTicks(2);
        assertEquals(3, GameCanvas.currentLevel);
        assertEquals(0, GameCanvas.stage);
        // Level 4 is 19 tiles wide at 14 pixels each, which is 266 pixels.
        assertEquals(19 * 14, LevelLoader.levelPixelWidth);
        assertEquals(scoreAtResults + 800, GameCanvas.score);
        assertEquals(0, GameCanvas.untouchedCount);
        assertTrue(Storage.exists("B"));
        // After a level's ending the left soft key still pauses a wave.
        Emulator.press(Emulator.FIVE);
        Emulator.waitForMode(5);
        // Mode 4 is the pause menu, so the left soft key still pauses after a level change.
        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals(4, GameCanvas.mode);
    }
}
