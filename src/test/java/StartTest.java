/*
 * Checks that a fresh start reaches mode 20 with a black corner pixel and a running
 * KeepAliveThread. The thread check scans a snapshot of the active threads.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest {
    @Test
    public void theGameStartsOnTheSoundPrompt() throws Exception {
        Emulator.start();
        Emulator.waitTicks(10);
        assertEquals(20, GameCanvas.mode);
        // The prompt is drawn on black, so a corner pixel of a painted frame is black.
        Image frame = Emulator.paint();
        assertEquals(0xFF000000, Emulator.pixel(frame, 0, 0));
        assertTrue(keepAliveThreadIsRunning());
    }

    private static boolean keepAliveThreadIsRunning() {
        // The ten spare slots leave room for threads started between activeCount and enumerate,
        // since enumerate drops any that do not fit.
        Thread[] threads = new Thread[Thread.activeCount() + 10];
        int count = Thread.enumerate(threads);
        for (int i = 0; i < count; i++) {
            if (threads[i] instanceof KeepAliveThread && threads[i].isAlive()) {
                return true;
            }
        }
        return false;
    }
}
