import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ContinueTest {
    /**
     * Key codes of the 2 and 8 keys; the menus move the cursor up on 2 and down on 8.
     */
    private static final int UP = '2';
    private static final int DOWN = '8';

    /**
     * A won wave, an upgrade and NEXT WAVE write save "B"; after the statics a restart would
     * bring back are set, CONTINUE resumes that wave with the upgrade in force. Then NEW GAME over
     * the save: the right soft key keeps it, the left soft key deletes it and starts level 1.
     */
    @Test
    public void continueResumesTheSavedWaveAndNewGameDeletesTheSave() throws Exception {
        Emulator.toMainMenu(Emulator.RIGHT_SOFT);
        chooseMenuRow(0); // NEW GAME, no save yet
        play();

        // Win the wave: the game's own code kills enemies without health.
        for (int i = 1; i < LevelLoader.figures.length; i++) {
            LevelLoader.figures[i].health = 0;
        }
        Emulator.waitForMode(8);
        // Enough for the 150 upgrade; the save then holds 1000 - 150 = 850.
        GameCanvas.money = 1000;
        Emulator.press(Emulator.RIGHT_SOFT); // SHOP
        Emulator.press(Emulator.FIVE); // weapon 0 is owned: its upgrades
        Emulator.press(Emulator.FIVE); // DAMAGE level 1: 25 -> 40 for 150
        Emulator.press(Emulator.LEFT_SOFT); // NEXT WAVE writes "B"
        assertEquals(1, GameCanvas.stage);
        // Read after NEXT WAVE wrote "B", so CONTINUE must bring the hero back to this x.
        int savedX = GameCanvas.savedX;

        // What a restart brings back: base weapon values, no levels, no run.
        WeaponSystem.resetUpgrades();
        GameCanvas.money = 0;
        GameCanvas.score = 0;
        GameCanvas.stage = 0;
        toTitle();
        // 5 on the title opens the main menu.
        Emulator.press(Emulator.FIVE);
        chooseMenuRow(0); // CONTINUE
        play();
        assertEquals(0, GameCanvas.currentLevel);
        assertEquals(1, GameCanvas.stage);
        assertEquals(850, GameCanvas.money);
        assertEquals(25, GameCanvas.score);
        assertEquals(savedX, LevelLoader.hero.worldX);
        assertEquals(1, WeaponSystem.levelsBought[0][0]);
        assertEquals(40, WeaponSystem.beamDamage);
        assertEquals(40, WeaponSystem.currentStats[0][0]);

        toTitle();
        Emulator.press(Emulator.FIVE);
        // With a save, row 0 is CONTINUE and NEW GAME moves to row 1.
        chooseMenuRow(1); // NEW GAME over the save: REWRITE?
        Emulator.waitForMode(17);
        // The right soft key answers no: the save stays and the title comes back.
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(2, GameCanvas.mode);
        assertTrue(Storage.exists("B"));
        Emulator.press(Emulator.FIVE);
        chooseMenuRow(1);
        Emulator.waitForMode(17);
        // The left soft key answers yes: the save is deleted before level 1 starts.
        Emulator.press(Emulator.LEFT_SOFT);
        assertFalse(Storage.exists("B"));
        play();
        assertEquals(0, GameCanvas.currentLevel);
        assertEquals(0, GameCanvas.stage);
        assertEquals(0, GameCanvas.money);
        assertEquals(0, GameCanvas.score);
        assertEquals(0, WeaponSystem.levelsBought[0][0]);
    }

    /** Waits for the main menu to slide in, moves the cursor to the row and chooses it. */
    private static void chooseMenuRow(int row) throws Exception {
        Emulator.waitForMode(3);
        Emulator.waitTicks(60);
        // The row must exist, or this loop never ends; press has no time limit.
        while (GameCanvas.menuRow != row) {
            Emulator.press(GameCanvas.menuRow < row ? DOWN : UP);
        }
        Emulator.press(Emulator.FIVE);
    }

    /** From the level intro through loading and the briefing into the wave. */
    private static void play() throws Exception {
        Emulator.waitFor("the level intro", new Emulator.Condition() {
            public boolean holds() {
                Emulator.paint(); // the intro frame's paint moves on to mode 16
                return GameCanvas.mode == 16 && Assets.resourcesLoaded;
            }
        });
        // Lets the tick that loaded the assets build the level before 5 starts the wave.
        Emulator.waitTicks(5);
        Emulator.press(Emulator.FIVE);
        Emulator.waitForMode(5);
    }

    /** Pause menu, MAIN_MENU: back to the title. */
    private static void toTitle() throws Exception {
        // The right soft key pauses a wave (mode 4); row 1 of the pause menu is MAIN MENU.
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitForMode(4);
        while (GameCanvas.menuRow != 1) {
            Emulator.press(GameCanvas.menuRow < 1 ? DOWN : UP);
        }
        Emulator.press(Emulator.FIVE);
        Emulator.waitForMode(2);
    }
}
