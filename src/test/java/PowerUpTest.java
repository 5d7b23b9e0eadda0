import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Power-ups dropped as a kill drops them, beside the hero, and picked up by walking onto them. */
public class PowerUpTest {
    /** Drops a power-up of the kind a step right of the hero, out of his reach, then walks onto it. */
    static void dropAndWalkOnto(final int kind) throws Exception {
        Figure hero = LevelLoader.hero;
        PowerUpManager.spawn(hero.worldX + 12, hero.worldY - 10, kind, 10000);
        assertTrue(PowerUpManager.spawned[kind]);
        // Pressed directly so 6 stays held and the hero keeps walking right until he reaches it.
        GameCanvas.instance.keyPressed('6');
        Emulator.waitFor("the hero walks onto power-up " + kind, new Emulator.Condition() {
            public boolean holds() {
                // The flag clears once the power-up is picked up.
                return !PowerUpManager.spawned[kind];
            }
        });
        GameCanvas.instance.keyReleased('6');
        // Gives the pick-up's effect two ticks to apply.
        Emulator.waitTicks(2);
    }

    @Test
    public void bonusesApplyOnceAndImmortalityStopsAnEnemysHits() throws Exception {
        Emulator.newGame();
        final Figure hero = LevelLoader.hero;
        int x = hero.worldX + 12;
        PowerUpManager.spawn(x, hero.worldY - 10, 0, 10000);
        // A second drop of a kind that still lies on the ground is ignored.
        PowerUpManager.spawn(x - 100, hero.worldY - 10, 0, 10000);
        // The first drop's x is kept.
        assertEquals(x, PowerUpManager.itemX[0]);
        dropAndWalkOnto(0);
        // Kind 0 adds 200 score.
        assertEquals(200, GameCanvas.score);
        dropAndWalkOnto(2);
        // Kind 2 adds 100 money and leaves the score alone.
        assertEquals(100, GameCanvas.money);
        assertEquals(200, GameCanvas.score);
        hero.health = 50;
        dropAndWalkOnto(1);
        // Kind 1 heals 35 (50 -> 85) but never above 100: 90 -> 100.
        assertEquals(85, hero.health);
        hero.health = 90;
        dropAndWalkOnto(1);
        assertEquals(100, hero.health);

        dropAndWalkOnto(3);
        assertTrue(PowerUpManager.immortal);
        final Figure zombie = LevelLoader.figures[1];
        Emulator.waitFor("the zombie digs out", new Emulator.Condition() {
            public boolean holds() {
                return zombie.alive;
            }
        });
        // Places the zombie 10 px right of the hero, within hitting range.
        zombie.setWorldPos(zombie.facing, hero.worldX + 10, hero.worldY);
        Emulator.waitFor("the zombie hits", new Emulator.Condition() {
            public boolean holds() {
                return zombie.hasHit;
            }
        });
        // The hit landed, yet immortality kept health at 100.
        assertEquals(100, hero.health);
    }
}
