/*
 * Plays a first wave with key events: the hero walks right, and a zombie moved 40 pixels ahead of
 * him is shot for 30 money and 10 score. The other figure's health is then zeroed to end the wave,
 * and the left soft key saves "B" and starts stage 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A new game, a wave played with the keys and won, and the next wave. */
public class WaveTest {
    /**
     * Presses the key, lets the given number of game ticks pass, then releases it, so the game
     * sees the key held for those ticks.
     */
    static void hold(int key, int ticks) throws Exception {
        GameCanvas.instance.keyPressed(key);
        Emulator.waitTicks(ticks);
        GameCanvas.instance.keyReleased(key);
    }

    @Test
    public void aWaveIsPlayedAndWon() throws Exception {
        Emulator.newGame();
        assertEquals(0, GameCanvas.score);
        assertEquals(0, GameCanvas.money);
        // The level file placed its three objects in the sprite pool.
        int objects = 0;
        for (int i = 0; i < SpritePool.x.length; i++) {
            if (SpritePool.x[i] != -1979) {
                objects++;
            }
        }
        assertEquals(3, objects);

        final Figure hero = LevelLoader.hero;
        int startX = hero.worldX;
        hold('6', 5);
        assertTrue(hero.worldX > startX);

        final Figure zombie = LevelLoader.figures[1];
        Emulator.waitFor("the zombie digs out", new Emulator.Condition() {
            public boolean holds() {
                return zombie.alive;
            }
        });
        zombie.setWorldPos(zombie.facing, hero.worldX + 40, hero.worldY);
        // With health 25 and fire held until health reaches 0, repeated shots kill the zombie
        // whatever one shot deals.
        zombie.health = 25;
        GameCanvas.instance.keyPressed('5');
        Emulator.waitFor("the shot kills the zombie", new Emulator.Condition() {
            public boolean holds() {
                return zombie.health <= 0;
            }
        });
        GameCanvas.instance.keyReleased('5');
        Emulator.waitTicks(2);
        assertEquals(30, GameCanvas.money);
        assertEquals(10, GameCanvas.score);

        LevelLoader.figures[2].health = 0;
        Emulator.waitForMode(8);
        Emulator.waitTicks(2);
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitForMode(5);
        assertEquals(1, GameCanvas.stage);
        assertTrue(Storage.exists("B"));
        assertEquals(1 + 4, GameCanvas.figureCount);
    }
}
