import java.io.OutputStream;
import java.io.PrintStream;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts MainMidlet once per test JVM inside MicroEmulator with no window, as
 * org.microemu.app.Headless does, with RMS in memory and the system class loader, so that tests
 * see the game's own statics. Keys go through GameCanvas's own key handlers. MicroEmulator's event
 * thread paints the canvas on each repaint(), as a phone's screen does.
 */
final class Emulator {
    /**
     * Soft keys arrive as negative key codes, number keys as their character codes.
     */
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int FIVE = '5';

    /** Counts the "mode: N" lines the game loop prints once per tick. */
    static volatile int ticks;

    private Emulator() {
    }

    /**
     * All tests in the JVM share one running MIDlet and its statics, so each test sets or resets
     * the values it relies on.
     */
    private static boolean started;

    static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        started = true;
        // Set before Headless.main, so AWT opens no window.
        System.setProperty("java.awt.headless", "true");
        final PrintStream out = System.out;
        // Every byte comes through write(int). Lines split at '\n'; "mode: " lines only count
        // ticks, and all other lines go on to the real output.
        System.setOut(new PrintStream(new OutputStream() {
            private final StringBuffer line = new StringBuffer();

            public void write(int b) {
                if (b != '\n') {
                    line.append((char) b);
                    return;
                }
                if (line.toString().startsWith("mode: ")) {
                    ticks++;
                } else {
                    out.println(line);
                }
                line.setLength(0);
            }
        }, true));
        // With the system class loader the MIDlet's classes are the test's own, so their statics
        // are the ones the tests read and set.
        Headless.main(new String[] {"--usesystemclassloader", "MainMidlet"});
        waitFor("the canvas is shown", new Condition() {
            public boolean holds() {
                return GameCanvas.instance != null
                        && Display.getDisplay(MainMidlet.instance).getCurrent() == GameCanvas.instance;
            }
        });
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(String what, Condition condition) throws InterruptedException {
        // Each wait fails after 20 s and polls every 10 ms.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting until " + what);
            }
            Thread.sleep(10);
        }
    }

    static void waitForMode(final int mode) throws InterruptedException {
        waitFor("mode " + mode, new Condition() {
            public boolean holds() {
                return GameCanvas.mode == mode;
            }
        });
    }

    /** Waits until the game loop has run the given number of further ticks. */
    static void waitTicks(int count) throws InterruptedException {
        // Counted from the ticks run so far, so earlier ticks do not count.
        final int until = ticks + count;
        waitFor(count + " ticks", new Condition() {
            public boolean holds() {
                return ticks >= until;
            }
        });
    }

    /**
     * Answers the sound prompt with the given soft key, skips the story and opens the main menu
     * from the title, waiting until its panel has slid in.
     */
    static void toMainMenu(int soundKey) throws Exception {
        start();
        // LEFT_SOFT answers yes (sound on), RIGHT_SOFT no (sound off).
        press(soundKey);
        waitForMode(19);
        press(RIGHT_SOFT);
        // The title's paint builds the menu's rows: a player sees it before pressing 5, or waits
        // until the menu comes in by itself.
        waitFor("the title", new Condition() {
            public boolean holds() {
                return GameCanvas.mode == 2 || GameCanvas.mode == 3;
            }
        });
        // Runs on the event thread so the paint and the 5 fall between the game's own paints. If
        // the menu is already in (mode 3), nothing is pressed.
        onEventThread(new Runnable() {
            public void run() {
                if (GameCanvas.mode == 2) {
                    paint();
                    press(FIVE);
                }
            }
        });
        waitForMode(3);
        // The menu panel slides in over these ticks.
        waitTicks(60);
    }

    /** Waits until the display shows the top-score screen and returns it. */
    static Zone waitForTopScore() throws InterruptedException {
        final Display display = Display.getDisplay(MainMidlet.instance);
        waitFor("the top-score screen", new Condition() {
            public boolean holds() {
                return display.getCurrent() instanceof Zone;
            }
        });
        return (Zone) display.getCurrent();
    }

    /** Waits until the top-score screen shows a score handed to it, and returns that score. */
    static int topScoreShown() throws InterruptedException {
        final Display display = Display.getDisplay(MainMidlet.instance);
        waitFor("the top-score screen with a score", new Condition() {
            public boolean holds() {
                Object current = display.getCurrent();
                return current instanceof Zone && !Integer.valueOf(0).equals(field(current, "score"));
            }
        });
        return ((Integer) field(display.getCurrent(), "score")).intValue();
    }

    /** A key as the phone sends it: pressed, then released, between two paints. */
    static void press(final int keyCode) {
        onEventThread(new Runnable() {
            public void run() {
                // Pressed and released in one run, so no paint sees the key held.
                GameCanvas.instance.keyPressed(keyCode);
                GameCanvas.instance.keyReleased(keyCode);
            }
        });
    }

    /**
     * Recorded by the first task that runs there; see onEventThread.
     */
    private static Thread eventThread;

    /**
     * Runs the steps on MicroEmulator's event thread, between two of its paints, as a phone's keys
     * come, and waits until they have run; an error thrown in them is thrown here. On that thread
     * they run at once.
     */
    static void onEventThread(final Runnable steps) {
        // From the event thread itself, callSerially followed by get() would wait on a task that
        // cannot run until this one returns.
        if (Thread.currentThread() == eventThread) {
            steps.run();
            return;
        }
        FutureTask task = new FutureTask(new Runnable() {
            public void run() {
                eventThread = Thread.currentThread();
                steps.run();
            }
        }, null);
        // In MIDP, callSerially runs the task after pending repaints are serviced, so the steps
        // land between two paints.
        Display.getDisplay(MainMidlet.instance).callSerially(task);
        try {
            task.get();
        } catch (ExecutionException e) {
            // Runnable throws no checked exceptions, so the cause is either an Error or a
            // RuntimeException. An assertion inside the steps surfaces as itself.
            if (e.getCause() instanceof Error) {
                throw (Error) e.getCause();
            }
            throw (RuntimeException) e.getCause();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** From the sound prompt (YES, story skipped) through NEW GAME and its briefing to the first wave. */
    static void newGame() throws Exception {
        toMainMenu(LEFT_SOFT);
        // Without a save, row 0 is NEW GAME.
        press(FIVE);
        waitFor("the level is built", new Condition() {
            public boolean holds() {
                // A non-null hero means the level has been built.
                return GameCanvas.mode == 16 && Assets.resourcesLoaded && LevelLoader.hero != null;
            }
        });
        // the tick that loaded the assets goes on to build the level
        waitTicks(2);
        press(FIVE);
        waitForMode(5);
    }

    /**
     * A first wave with one shot fired, counted as the ninth, won: the next wave (stage 9) is the
     * boss's. Ten waves would take minutes.
     */
    static void toBossWave() throws Exception {
        newGame();
        // Called directly, not through press, so 5 stays held over ticks until a shot is counted.
        GameCanvas.instance.keyPressed(FIVE);
        waitFor("a shot", new Condition() {
            public boolean holds() {
                return GameCanvas.shotCount > 0;
            }
        });
        GameCanvas.instance.keyReleased(FIVE);
        // The won wave counts as stage 8, so NEXT WAVE leads to stage 9, the boss wave.
        GameCanvas.stage = 8;
        killEnemiesUntil("SUCCESS", new Condition() {
            public boolean holds() {
                return GameCanvas.mode == 8;
            }
        });
        // The tick that turned to SUCCESS ends before a player sees it and presses NEXT WAVE.
        waitTicks(2);
        // The left soft key on SUCCESS is NEXT WAVE.
        press(LEFT_SOFT);
    }

    /**
     * Sets every enemy's health to 0, again on each poll (brutes dig out one by one), so the
     * game's own code kills them, until the condition holds.
     */
    static void killEnemiesUntil(String what, final Condition condition) throws InterruptedException {
        waitFor(what, new Condition() {
            public boolean holds() {
                // Starts at 1, leaving figures[0] untouched.
                for (int i = 1; i < LevelLoader.figures.length; i++) {
                    LevelLoader.figures[i].health = 0;
                }
                return condition.holds();
            }
        });
    }

    /** A private field of the game (or of the top-score stand-in, or a class's static) as the test sees it. */
    static Object field(Object owner, String name) {
        try {
            // A Class owner reads a static field, since get ignores its argument for statics. Only
            // fields declared on that exact class are found, not inherited ones.
            Class type = owner instanceof Class ? (Class) owner : owner.getClass();
            java.lang.reflect.Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Paints one frame into a 128x128 image and returns it. */
    static Image paint() {
        // The 128x128 size that OptionsTest scans.
        final Image image = Image.createImage(128, 128);
        onEventThread(new Runnable() {
            public void run() {
                GameCanvas.instance.paint(image.getGraphics());
            }
        });
        return image;
    }

    /** The ARGB colour of one pixel of a painted frame. */
    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }
}
