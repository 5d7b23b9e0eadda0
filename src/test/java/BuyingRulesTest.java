import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BuyingRulesTest {
    @Test
    public void aWeaponOrAnUpgradeIsBoughtOnlyWithEnoughMoneyAndBelowTheMaximumLevel() throws Exception {
        ShopTest.toShop();
        // The new game reset every weapon to its base stats: weapon 3 deals 15.
        assertEquals(15, WeaponSystem.tripleDamage);
        // Weapon 1 costs 350 $: one dollar short buys nothing, the exact price buys it.
        Emulator.press('8');
        GameCanvas.money = 349;
        Emulator.press(Emulator.FIVE);
        // A refused purchase stays on the same screen.
        assertEquals(7, GameCanvas.mode);
        assertFalse(GameCanvas.weaponOwned[1]);
        assertFalse(ArrayUtil.contains(GameCanvas.owned, 1));
        assertEquals(349, GameCanvas.money);
        GameCanvas.money = 350;
        Emulator.press(Emulator.FIVE);
        assertTrue(GameCanvas.weaponOwned[1]);
        assertTrue(ArrayUtil.contains(GameCanvas.owned, 1));
        assertEquals(0, GameCanvas.money);

        // Its DAMAGE levels cost 200, 300, 400 and give 70, 85, 100 (50 before).
        Emulator.press(Emulator.FIVE);
        assertEquals(9, GameCanvas.mode);
        GameCanvas.money = 199;
        Emulator.press(Emulator.FIVE);
        assertEquals(0, WeaponSystem.levelsBought[1][0]);
        assertEquals(50, WeaponSystem.heavyBeamDamage);
        assertEquals(199, GameCanvas.money);
        GameCanvas.money = 200;
        Emulator.press(Emulator.FIVE);
        assertEquals(1, WeaponSystem.levelsBought[1][0]);
        assertEquals(70, WeaponSystem.heavyBeamDamage);
        // The weapon's stat table follows the bought level: stat 0 of weapon 1.
        assertEquals(70, WeaponSystem.currentStats[0][1]);
        assertEquals(0, GameCanvas.money);
        GameCanvas.money = 1000;
        Emulator.press(Emulator.FIVE);
        Emulator.press(Emulator.FIVE);
        assertEquals(3, WeaponSystem.levelsBought[1][0]);
        assertEquals(100, WeaponSystem.heavyBeamDamage);
        // 1000 - 300 - 400 = 300 left after levels 2 and 3.
        assertEquals(300, GameCanvas.money);
        // At the maximum level 5 buys nothing more; BOOM RANGE (N/A) has a maximum of 0.
        Emulator.press(Emulator.FIVE);
        assertEquals(3, WeaponSystem.levelsBought[1][0]);
        assertEquals(100, WeaponSystem.heavyBeamDamage);
        assertEquals(300, GameCanvas.money);
        // Four presses move from row 0, DAMAGE, to row 4, BOOM RANGE, that is levelsBought[1][4].
        for (int row = 0; row < 4; row++) {
            Emulator.press('8');
        }
        Emulator.press(Emulator.FIVE);
        assertEquals(0, WeaponSystem.levelsBought[1][4]);
        assertEquals(300, GameCanvas.money);

        // Up on the first weapon wraps to the last (2000 $) and down wraps back, also when 5
        // follows before the screen is drawn again.
        Emulator.press(Emulator.RIGHT_SOFT);
        // Right soft goes back to the list on weapon 1; this press moves to weapon 0, so the next
        // '2' wraps.
        Emulator.press('2');
        GameCanvas.money = 2000;
        // Both presses run in one event-thread task with no repaint between them, so the purchase
        // must act on the selection the key just set.
        Emulator.onEventThread(new Runnable() {
            public void run() {
                Emulator.press('2');
                Emulator.press(Emulator.FIVE);
            }
        });
        // The exact price of weapon 7, 2000, buys it.
        assertTrue(GameCanvas.weaponOwned[7]);
        assertEquals(0, GameCanvas.money);
        Emulator.onEventThread(new Runnable() {
            public void run() {
                // Down from weapon 7 wraps to weapon 0; 5 opening mode 9 shows that weapon is
                // owned.
                Emulator.press('8');
                Emulator.press(Emulator.FIVE);
            }
        });
        assertEquals(9, GameCanvas.mode);
    }
}
