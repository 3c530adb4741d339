/*
 * Runs the game inside headless MicroEmulator, once per JVM, and lets tests reach GameCanvas's
 * public statics and methods by reflection on the MIDlet's own classes. Tests are paced on the
 * game's frameCounter and screenState, and every wait ends in settle, so fields are read only
 * after a frame has finished. All tests share one game instance, so each test starts from whatever
 * state the one before it left.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game the way its phone host does: cMIDlet started by MicroEmulator (headless, with the
 * Motorola device descriptor), so the game's classes come from MicroEmulator's instrumenting MIDlet
 * class loader and find the packs at the class path root. Keys go through the canvas's own
 * keyPressed/keyReleased, frames run through the game's own callSerially loop, and GameCanvas's
 * public static state is read back by reflection on the MIDlet's classes.
 */
final class GameHarness {
    /**
     * These are the Motorola key codes that the device descriptor sends; DeviceKeysTest checks the
     * first five against getKeyCode.
     */
    static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, FIRE = -20, SOFT_LEFT = -21, SOFT_RIGHT = -22;

    /**
     * Set on the first start and never cleared.
     */
    private static MIDlet midlet;

    private GameHarness() {
    }

    /** Starts cMIDlet once per test JVM and returns the MIDlet instance. */
    static synchronized MIDlet start() {
        if (midlet == null) {
            // The test classes join the MIDlet's class path, so packs that tests write there load too.
            String tests = GameHarness.class.getProtectionDomain().getCodeSource().getLocation().getPath();
            // The device and jad system properties must be set. The memory RMS means records last
            // only as long as this JVM.
            Headless.main(new String[] {"--quiet", "--device", System.getProperty("device"), "--rms", "memory",
                    "--propertiesjad", System.getProperty("jad"), "--appclasspath", tests, "cMIDlet"});
            midlet = MIDletBridge.getCurrentMIDlet();
        }
        return midlet;
    }

    static Class<?> gameClass(String name) throws Exception {
        // The game's resource reads find the MIDlet through the calling thread's context.
        MIDletBridge.setThreadMIDletContext(MIDletBridge.getMIDletContext(start()));
        // A class loaded by the test's own loader would be a distinct class with separate statics,
        // so only this loader reaches the running game.
        return start().getClass().getClassLoader().loadClass(name);
    }

    static Object get(String field) throws Exception {
        // Only public fields are found; the null receiver means only static fields can be read.
        return gameClass("GameCanvas").getField(field).get(null);
    }

    static int getInt(String field) throws Exception {
        // Going through Number lets byte, short, int and long fields all read as an int.
        return ((Number) get(field)).intValue();
    }

    static void set(String field, Object value) throws Exception {
        gameClass("GameCanvas").getField(field).set(null, value);
    }

    static Object screen() throws Exception {
        return gameClass("cMIDlet").getField("screen").get(null);
    }

    /** Waits for the game's own loop to run the given number of frames, the last one to its end. */
    static void frames(int count) throws Exception {
        // The target is relative to now: a counter at 100 with a count of 3 waits for 103.
        int target = getInt("frameCounter") + count;
        long end = System.currentTimeMillis() + 20000;
        while (getInt("frameCounter") < target) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the frame loop stopped at frame " + getInt("frameCounter"));
            }
            Thread.sleep(2);
        }
        // The counter can move when a frame starts, so settle waits for that frame to end.
        settle();
    }

    /**
     * Waits for the phone's event thread to run all that it had queued: a frame that had begun or
     * was queued before this call has then ended, so the state it wrote can be read.
     */
    static void settle() throws Exception {
        RaceDriver.between(() -> { });
    }

    /** Presses and releases a key, each held over a few frames of the game loop. */
    static void press(int keyCode) throws Exception {
        call("keyPressed", keyCode);
        // Holding each state for three frames lets the loop see the key both pressed and released.
        frames(3);
        call("keyReleased", keyCode);
        frames(3);
    }

    private static void call(String method, int keyCode) throws Exception {
        Object canvas = screen();
        Method m = canvas.getClass().getMethod(method, int.class);
        m.invoke(canvas, keyCode);
    }

    /** Waits until the game's state (screenState) is the given one and its frame has ended. */
    static void waitForState(int state, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // Polls every 5 ms, so a state that lasts less than one poll can pass unseen.
        while (getInt("screenState") != state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + getInt("screenState") + ", expected " + state);
            }
            Thread.sleep(5);
        }
        // State -1 ends the MIDlet, and its event thread with it.
        if (state != -1) {
            settle();
        }
    }

    /** Waits for the game to end itself (state -1) and for the phone to mark the MIDlet destroyed. */
    static boolean ended() throws Exception {
        waitForState(-1, 5000);
        // destroyed is a private field of MIDlet, so it is opened by reflection.
        Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        long end = System.currentTimeMillis() + 5000;
        // Gives the phone up to 5 s; a MIDlet still not destroyed after that returns false instead
        // of throwing.
        while (!destroyed.getBoolean(start()) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        return destroyed.getBoolean(start());
    }

    /** Pauses the game as the phone does (pauseApp), so its loop stops touching shared state. */
    static void pause() throws Exception {
        // pauseGame is static, while resumeGame below is called on the screen instance.
        gameClass("GameCanvas").getMethod("pauseGame").invoke(null);
        settle();
    }

    /** Resumes the game's loop after pause, as startApp does. */
    static void resume() throws Exception {
        Object canvas = screen();
        canvas.getClass().getMethod("resumeGame").invoke(canvas);
    }

    static Field field(String name) throws Exception {
        return gameClass("GameCanvas").getField(name);
    }

    /** Calls a GameCanvas method, private ones too, found by name and argument count. */
    static Object invoke(String name, Object... args) throws Exception {
        // The first name and count match wins, so of two overloads with equal counts either may be
        // chosen. The null receiver restricts this to static methods.
        for (Method m : gameClass("GameCanvas").getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Presses and releases a key whose action may end the loop, so no frame is awaited after it. */
    static void pressFinal(int keyCode) throws Exception {
        call("keyPressed", keyCode);
        // No frames are awaited after the release, since the loop may already have stopped.
        frames(3);
        call("keyReleased", keyCode);
    }

    /** Presses the keys one after another. */
    static void press(int... keyCodes) throws Exception {
        for (int keyCode : keyCodes) {
            // Each key waits out its six frames before the next is pressed.
            press(keyCode);
        }
    }

    /** Boots through the sound prompt (yes) and the title screen to the main menu. */
    static void mainMenu() throws Exception {
        waitForState(4, 60000);
        press(FIRE);
        waitForState(6, 5000);
        press(FIRE);
        waitForState(8, 5000);
    }

    /** Leaves a race as the player does: pause menu, quit race, yes; the menus then reload. */
    static void leaveRace() throws Exception {
        waitForState(45, 30000);
        press(SOFT_RIGHT);
        waitForState(46, 5000);
        // Three DOWNs move the pause menu to quit race; FIRE picks it.
        press(DOWN, DOWN, DOWN, FIRE);
        waitForState(47, 5000);
        press(FIRE);
        // The menus reload after the race, hence the 60 s allowance.
        waitForState(8, 60000);
    }

    /** Record 1 of the game's record store, read through the phone's RMS. */
    static byte[] record() throws Exception {
        // Called only for its side effect: it binds the MIDlet context to this thread before RMS
        // is used.
        gameClass("GameCanvas");
        // Opens the first store listed. If no store exists, listRecordStores returns null and this
        // throws.
        RecordStore store = RecordStore.openRecordStore(RecordStore.listRecordStores()[0], false);
        try {
            // MIDP record ids start at 1.
            return store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }

    /** The big-endian int at the given offset of a record. */
    static int recordInt(byte[] record, int offset) {
        // Masking with 0xff stops sign extension: bytes 00 00 01 2C give 300, and a byte of 0x80
        // adds 128 rather than -128.
        return (record[offset] & 0xff) << 24 | (record[offset + 1] & 0xff) << 16 | (record[offset + 2] & 0xff) << 8
                | record[offset + 3] & 0xff;
    }

    /**
     * Starts the game over as startApp does on a new run: a fresh GameCanvas resets every field to
     * its constructor default and the loop boots from state 0, loading the records the RMS kept.
     */
    static void restart() throws Exception {
        // The loop is paused first, so no frame runs while the constructor rewrites the statics.
        pause();
        // The new instance is discarded; only the constructor's resets are wanted.
        gameClass("GameCanvas").getConstructor().newInstance();
        resume();
    }
}
