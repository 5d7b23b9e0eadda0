import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ShopTest {
    @Test
    public void theShopSellsAWeaponAndAnUpgradeAndTheNextWaveSwitchesToIt() throws Exception {
        toShop();
        // 500 - 350 for weapon 1 leaves 150; 150 - 120 for CLIP leaves 30.
        GameCanvas.money = 500;
        // The cursor starts on the gun; 8 moves to weapon 1 (350 $), 5 buys it.
        Emulator.press('8');
        Emulator.press(Emulator.FIVE);
        assertTrue(GameCanvas.weaponOwned[1]);
        assertEquals(150, GameCanvas.money);
        // 5 on the owned weapon opens its upgrades; 8 x3 is CLIP, whose first level costs 120.
        Emulator.press(Emulator.FIVE);
        // Mode 9 is the weapon's upgrade list.
        assertEquals(9, GameCanvas.mode);
        Emulator.press('8');
        Emulator.press('8');
        Emulator.press('8');
        Emulator.press(Emulator.FIVE);
        assertEquals(1, WeaponSystem.levelsBought[1][3]);
        // CLIP level 1 raises the limit to 25.
        assertEquals(25, WeaponSystem.heavyBeamLimit);
        assertEquals(30, GameCanvas.money);
        // The right soft key goes back to the shop (mode 7); its left soft key is NEXT WAVE.
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(7, GameCanvas.mode);
        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals(5, GameCanvas.mode);
        assertEquals(1, GameCanvas.stage);
        // # steps through the owned weapons (gun, weapon 1) and wraps; * goes back.
        Emulator.press('#');
        assertEquals(1, WeaponSystem.weaponType);
        Emulator.press('#');
        assertEquals(0, WeaponSystem.weaponType);
        Emulator.press('*');
        assertEquals(1, WeaponSystem.weaponType);
        // Weapon 2 is not owned, so # skips it.
        assertFalse(GameCanvas.weaponOwned[2]);
    }

    /** From the sound prompt through NEW GAME and a cleared first wave to the shop (mode 7). */
    static void toShop() throws Exception {
        Emulator.newGame();
        Emulator.killEnemiesUntil("SUCCESS", new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas.mode == 8;
            }
        });
        // The right soft key on SUCCESS opens the shop.
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(7, GameCanvas.mode);
    }
}
