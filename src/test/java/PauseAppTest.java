/*
 * Simulates a phone interruption during a wave and checks that play comes back at the pause menu
 * and that 5 resumes it.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PauseAppTest {
    @Test
    public void anInterruptionReturnsToThePauseMenu() throws Exception {
        Emulator.newGame();
        // as the phone does around a call
        MainMidlet.instance.pauseApp();
        MainMidlet.instance.startApp();
        // The ticks give the restarted loop time to show the pause menu.
        Emulator.waitTicks(5);
        assertEquals(4, GameCanvas.mode);
        Emulator.press(Emulator.FIVE);
        Emulator.waitForMode(5);
    }
}
