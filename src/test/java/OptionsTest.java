import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class OptionsTest {
    @Test
    public void eachRowChangesTheValueOnItsOwnRowAndSaveKeepsThem() throws Exception {
        Emulator.newGame();
        // Pause, then row 2 of the pause menu: OPTIONS (mode 12).
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.press('8');
        Emulator.press('8');
        Emulator.press(Emulator.FIVE);
        assertEquals(12, GameCanvas.mode);
        // 4 on each row in turn; the changed value must be drawn below the one changed before.
        int above = -1;
        for (int row = 0; row < 5; row++) {
            if (row > 0) {
                Emulator.press('8');
            }
            Image before = Emulator.paint();
            // From the 50 and 80 set by YES, 4 takes 5 off a volume, giving 45 and 75, and turns a
            // switch off.
            Emulator.press('4');
            int[] band = changedBand(before, Emulator.paint());
            assertTrue("row " + row + " shows its change", band != null);
            // Rows are drawn top to bottom, so each change lies lower than the one before.
            assertTrue("row " + row + " is drawn below row " + (row - 1), band[0] > above);
            above = band[1];
        }
        assertFalse(Sound.vibrationOn);
        assertFalse(Sound.musicOn);
        assertEquals(45, Sound.musicVolume);
        assertFalse(Sound.effectsOn);
        assertEquals(75, Sound.effectsVolume);
        // SAVE returns to the pause menu; a new start reads the stored values.
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(4, GameCanvas.mode);
        // Clobbers the values so loadSettings has to bring back the stored ones.
        Sound.vibrationOn = true;
        Sound.musicVolume = 80;
        Sound.effectsVolume = 80;
        new Storage().loadSettings();
        assertFalse(Sound.vibrationOn);
        assertEquals(45, Sound.musicVolume);
        assertEquals(75, Sound.effectsVolume);
    }

    /** First and last y where the value column of the two frames differs, or null. */
    private static int[] changedBand(Image a, Image b) {
        int[] band = null;
        for (int y = 0; y < 128; y++) {
            // The value column: from mid-screen to iconSize + 5 px before the right edge.
            for (int x = 64; x < 128 - Assets.iconSize - 5; x++) {
                if (Emulator.pixel(a, x, y) != Emulator.pixel(b, x, y)) {
                    if (band == null) {
                        band = new int[] {y, y};
                    }
                    band[1] = y;
                }
            }
        }
        // Null when the two frames match in that column.
        return band;
    }
}
