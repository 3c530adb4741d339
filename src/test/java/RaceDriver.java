/*
 * Provides helpers that the race tests share. The usual order is toRace, sometimes between, then
 * go, drive, stopped and payout: drive leaves the throttle held and stopped lets it go. Keys are
 * sent by calling the current screen's keyPressed and keyReleased by reflection, and game state is
 * read through GameHarness and the actors' public fields. Every write to the game goes through
 * when, which queues work with Display.callSerially so it runs on the event thread between two
 * frames and the test thread waits for it.
 */
import static org.junit.Assert.assertEquals;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;

/**
 * Drives races through the game's own loop: the menus to a race of a mode, the race shortened as
 * it loads, the countdown, and a hand on the keys that holds the throttle, steers and fires nitro.
 * Changes to the game run on its event thread between two frames.
 */
final class RaceDriver {
    /**
     * NITRO is the key code of the character '5'.
     */
    static final int UP = GameHarness.UP, DOWN = GameHarness.DOWN, LEFT = GameHarness.LEFT,
            RIGHT = GameHarness.RIGHT, FIRE = GameHarness.FIRE, NITRO = '5';

    /**
     * These interfaces let lambdas throw checked exceptions, which Runnable and BooleanSupplier do
     * not allow.
     */
    interface Step {
        void run() throws Exception;
    }

    interface Check {
        boolean holds() throws Exception;
    }

    interface Aim {
        /** The lateral position to steer to. */
        int lateral() throws Exception;
    }

    private RaceDriver() {
    }

    /** Runs the step on the game's event thread between two frames and waits for it. */
    static void between(Step step) throws Exception {
        // A check that always holds makes the step run in the next serial slot.
        when(() -> true, step);
    }

    /**
     * Runs the step on the game's event thread between the first two frames after which ready
     * holds: the check is queued behind each frame the game queues, so it sees every one.
     */
    static void when(Check ready, Step step) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // A one-slot array carries the failure out of the inner class, since captured locals must
        // be effectively final.
        Throwable[] failure = new Throwable[1];
        Display display = Display.getDisplay(GameHarness.start());
        display.callSerially(new Runnable() {
            public void run() {
                try {
                    if (!ready.holds()) {
                        // When the check does not hold yet, the same Runnable is queued again
                        // behind whatever the game queued meanwhile, and the latch is left alone.
                        display.callSerially(this);
                        return;
                    }
                    step.run();
                } catch (Throwable e) {
                    failure[0] = e;
                }
                // The latch counts down after a failure too, so the test thread does not sit out
                // the full 30 seconds.
                done.countDown();
            }
        });
        if (!done.await(30, TimeUnit.SECONDS)) {
            throw new AssertionError("the game never got there");
        }
        // The failure is thrown again on the test thread, so an assertion inside a step fails the
        // test.
        if (failure[0] instanceof Exception) {
            throw (Exception) failure[0];
        }
        if (failure[0] != null) {
            throw (Error) failure[0];
        }
    }

    static void hold(int keyCode) throws Exception {
        key("keyPressed", keyCode);
    }

    static void release(int keyCode) throws Exception {
        key("keyReleased", keyCode);
    }

    private static void key(String method, int keyCode) throws Exception {
        Object canvas = GameHarness.screen();
        // The key method is called straight from the test thread, not through the event queue.
        canvas.getClass().getMethod(method, int.class).invoke(canvas, keyCode);
    }

    static int of(Object actor, String field) throws Exception {
        // Any Number field, such as byte, short or int, is read as an int.
        return ((Number) actor.getClass().getField(field).get(actor)).intValue();
    }

    static boolean active(Object actor) throws Exception {
        return actor.getClass().getField("active").getBoolean(actor);
    }

    static int player(String field) throws Exception {
        return of(GameHarness.get("player"), field);
    }

    static Object car(int i) throws Exception {
        return ((Object[]) GameHarness.get("cars"))[i];
    }

    /** The rival table: [0] speed factor in 1/256, [2] race position, [4] health, [6] rank slot. */
    static int[][] rows() throws Exception {
        // This returns the game's live table, so writes through it in toRace change the race
        // itself.
        return (int[][]) GameHarness.gameClass("Actor").getField("rivalRows").get(null);
    }

    /**
     * From the main menu to a race of the mode, car and prize (track 0 where there is a choice).
     * As the race loads, right after its last reset, it is cut to laps laps of its first segments
     * segments and given the rival rows {speed factor, position, health} (null keeps a row).
     */
    static void toRace(int mode, int car, int prize, int segments, int laps, int[][] table) throws Exception {
        // DOWN, FIRE opens menu index 1 (state 10), and each DOWN selects the next mode; mode 3
        // skips the prize, car and state 14 screens.
        GameHarness.press(DOWN, FIRE);
        GameHarness.waitForState(10, 5000);
        for (int i = 0; i < mode; i++) {
            GameHarness.press(DOWN);
        }
        GameHarness.press(FIRE);
        // Mode 1 opens a prize screen (state 20) and the other modes state 18; prize DOWN presses,
        // car RIGHT presses at state 12, then DOWN, FIRE at state 14.
        if (mode != 3) {
            GameHarness.waitForState(mode == 1 ? 20 : 18, 5000);
            for (int i = 0; i < prize; i++) {
                GameHarness.press(DOWN);
            }
            GameHarness.press(FIRE);
            GameHarness.waitForState(12, 5000);
            for (int i = 0; i < car; i++) {
                GameHarness.press(RIGHT);
            }
            GameHarness.press(FIRE);
            GameHarness.waitForState(14, 5000);
            GameHarness.press(DOWN, FIRE);
        }
        // Load step 21 resets the race and step 23 opens it (45).
        when(() -> GameHarness.getInt("screenState") > 42 || GameHarness.getInt("stepCounter") > 21
                && GameHarness.getInt("screenState") == 42, () -> {
            // && binds before ||, so the check also passes once the state is past 42; this
            // assertion then fails the test instead of editing a race that already opened.
            assertEquals(42, GameHarness.getInt("screenState"));
            GameHarness.set("segmentCount", segments);
            GameHarness.set("lapCount", laps);
            for (int r = 0; table != null && r < table.length; r++) {
                if (table[r] != null) {
                    rows()[r][0] = table[r][0];
                    rows()[r][2] = table[r][1];
                    // Health is written to slots 4 and 5 alike.
                    rows()[r][4] = rows()[r][5] = table[r][2];
                }
            }
        });
        // State 45 is the intro that go leaves with a key press.
        GameHarness.waitForState(45, 10000);
    }

    /** Starts the countdown from the intro with a key and waits for the race to go live. */
    static void go() throws Exception {
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitForState(44, 15000);
    }

    /** Drives (see below) until the race is over. */
    static void drive(Aim aim, boolean nitro) throws Exception {
        drive(aim, nitro, RaceDriver::over);
    }

    /**
     * Holds the throttle and steers towards aim, firing each nitro once the last has run out if
     * asked to, until the condition holds; the steering is let go then, the throttle stays held.
     */
    static void drive(Aim aim, boolean nitro, Check until) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        hold(UP);
        int steer = 0;
        while (!until.holds()) {
            // A state below 44 means the race was left before the goal held.
            if (System.currentTimeMillis() > end || GameHarness.getInt("screenState") < 44) {
                throw new AssertionError("the race ended or stalled before its goal");
            }
            int want = aim.lateral();
            int at = player("lateral");
            // A dead zone of 60 keeps small errors from flipping keys: at 0, aiming at 30 means no
            // turn, while aiming at -380 means LEFT.
            int turn = Math.abs(want - at) < 60 ? 0 : want < at ? LEFT : RIGHT;
            // Keys are sent only when the turn changes, so a held key stays held instead of being
            // pressed again every 3 ms.
            if (turn != steer) {
                if (steer != 0) {
                    release(steer);
                }
                if (turn != 0) {
                    hold(turn);
                }
                steer = turn;
            }
            // Nitro is pressed only when one is left and the timer has run down, so boosts fire
            // one at a time.
            if (nitro && GameHarness.getInt("nitroCount") > 0 && GameHarness.getInt("nitroTimer") <= 0) {
                GameHarness.press(NITRO);
            }
            Thread.sleep(3);
        }
        if (steer != 0) {
            release(steer);
        }
        GameHarness.settle();
    }

    /** The race is over: its laps are done, or in mode 3 the target is down (Actor's rule). */
    static boolean over() throws Exception {
        // With lapCount 1 the race is over when lap 2 starts; isChaseOver is called only in mode
        // 3, because of the short-circuit.
        return GameHarness.getInt("currentLap") > GameHarness.getInt("lapCount")
                || ((int[]) GameHarness.get("raceSetup"))[2] == 3 && (Boolean) GameHarness.invoke("isChaseOver");
    }

    /** Steering onto the nearest live rival car ahead, or to the road's centre. */
    static int ram() throws Exception {
        Object best = null;
        int bestGap = Integer.MAX_VALUE;
        // Only cars 0 and 1 are looked at.
        for (int i = 0; i < 2; i++) {
            Object car = car(i);
            int row = of(car, "rivalRow");
            // A negative rivalRow means the car has no row, and health (slot 4) at 0 means it is
            // wrecked.
            if (active(car) && row >= 0 && rows()[row][4] > 0) {
                int gap = rows()[row][2] - player("progress");
                // A rival up to 200 behind still counts, and the smallest gap wins: with rivals at
                // 6000 and 12000 and the player at 5900, the gaps are 100 and 6100, so the first
                // is chosen.
                if (gap > -200 && gap < bestGap) {
                    best = car;
                    bestGap = gap;
                }
            }
        }
        return best == null ? 0 : of(best, "lateral");
    }

    /**
     * Waits for the finish brake to stop the player, the throttle still held, then lets go of
     * the throttle and returns the race's money at that point.
     */
    static int stopped() throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (player("speed") > 0 && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        GameHarness.settle();
        // After settle the speed must be exactly 0, not just below the polled value.
        if (player("speed") != 0) {
            throw new AssertionError("the finish brake did not stop the car");
        }
        // This releases the UP that drive held.
        release(UP);
        return GameHarness.getInt("cash");
    }

    /** Waits for the finish hold to end, with or without a payout, and the race to be left. */
    static void payout() throws Exception {
        long end = System.currentTimeMillis() + 20000;
        // The race is left once the state drops below 44, with a 20-second limit.
        while (GameHarness.getInt("screenState") >= 44) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no payout");
            }
            Thread.sleep(5);
        }
        GameHarness.settle();
    }
}
