import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SpawnTest {
    /**
     * The largest wave of each level file puts every zombie on its spawn cell: no cell of the
     * hard-coded tables is blocked in the level files, and the draw finds free cells for all.
     */
    @Test
    public void theLargestWavesFindFreeCells() throws Exception {
        // Starting the game and leaving its first prompt brings up a screen from which the level
        // files can be loaded.
        Emulator.start();
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitForMode(19);
        // Index 8 of each level's count table is taken as its largest wave's zombie count.
        byte[][] zombies = {LevelLoader.bruteCountsLevel0, LevelLoader.bruteCountsLevel1, LevelLoader.bruteCountsLevel2,
                LevelLoader.bruteCountsLevel3};
        Assets.loadGameSprites();
        GameCanvas.digX = new int[44];
        GameCanvas.digY = new int[44];
        for (int level = 0; level < 4; level++) {
            GameCanvas.currentLevel = level;
            GameCanvas.stage = 0;
            ArrayUtil.clear(SpritePool.x);
            new LevelLoader().loadLevel(level);
            int ghosts = level == 0 ? 3 : 7;
            LevelLoader.initFigures(zombies[level][8], ghosts, 0);
            // Slot 0 is neither zombie nor ghost, since zombies start at 1; e.g. 5 zombies and 3
            // ghosts give 9 figures.
            assertEquals(zombies[level][8] + ghosts + 1, LevelLoader.figures.length);
            // A refused placement would leave a zombie at the origin, not on its cell.
            for (int i = 1; i <= zombies[level][8]; i++) {
                assertEquals("level " + level + " zombie " + i, GameCanvas.digX[i], LevelLoader.figures[i].worldX);
                assertEquals("level " + level + " zombie " + i, GameCanvas.digY[i], LevelLoader.figures[i].worldY);
            }
        }
    }
}
