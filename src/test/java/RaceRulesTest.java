/*
 * Tests the race's rules in name order. Tests a to d share one three-lap, 40-segment mode 0 race:
 * b goes on from where a's driving left it, c pauses that race through the MIDlet, and d works the
 * pause menu c opened before quitting to the main menu. Test e starts a fresh race from that menu
 * and exits the game from its pause menu. Race time comes from worldTime rather than frame counts
 * wherever rates are compared.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The race's rules through its own loop in one three-lap race of mode 0: driving, contact, nitro,
 * the speed trap's photo, the police bust; then the phone pausing the MIDlet
 * and the pause menu, leaving the race, ending the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceRulesTest {
    private static final int UP = RaceDriver.UP, DOWN = RaceDriver.DOWN, LEFT = RaceDriver.LEFT,
            RIGHT = RaceDriver.RIGHT, FIRE = RaceDriver.FIRE, PAUSE = GameHarness.SOFT_RIGHT;

    private static int[] values() throws Exception {
        return (int[]) GameHarness.get("raceStats");
    }

    /**
     * The key is held for a number of frames and then released.
     */
    private static void hold(int key, int frames) throws Exception {
        RaceDriver.hold(key);
        GameHarness.frames(frames);
        RaceDriver.release(key);
    }

    /** Speed lost per second of race time over 20 frames, with the key held unless it is 0. */
    private static int slowing(int key) throws Exception {
        int speed = RaceDriver.player("speed");
        int time = GameHarness.getInt("worldTime");
        if (key != 0) {
            hold(key, 20);
        } else {
            GameHarness.frames(20);
        }
        // For example, 3000 falling to 2600 over 400 ms of race time gives 400 × 1000 / 400 = 1000
        // per second, however long the frames were.
        return (speed - RaceDriver.player("speed")) * 1000 / (GameHarness.getInt("worldTime") - time);
    }

    @Test
    public void a_drivingContactNitroAndSpeedTrap() throws Exception {
        GameHarness.mainMenu();
        int[] out = {0, 0, 0};
        // In the middle lane: a slow rival (row 4) 8 segments ahead, and one (row 1) standing
        // just past the speed trap, at segment 33 of lap 2.
        RaceDriver.toRace(0, 0, 0, 40, 3, new int[][] {out, {0, 73000, 200}, out, out, {64, 8000, 250}});
        RaceDriver.go();

        // The throttle raises the speed.
        RaceDriver.hold(UP);
        GameHarness.frames(100);
        int slow = RaceDriver.player("speed");
        GameHarness.frames(100);
        int fast = RaceDriver.player("speed");
        assertTrue(0 < slow && slow < fast);
        // Steering moves the car sideways, both ways.
        hold(RIGHT, 40);
        int right = RaceDriver.player("lateral");
        assertTrue(right > 0);
        hold(LEFT, 80);
        assertTrue(RaceDriver.player("lateral") < right);
        // Off the throttle the car coasts; the brake slows it far more in the same race time.
        RaceDriver.release(UP);
        // One frame lets the release take effect before coasting is measured.
        GameHarness.frames(1);
        int coasted = slowing(0);
        assertTrue(slowing(DOWN) > 2 * coasted);

        // Running into the rival from behind: handleContact scores a hit (250 $) with its message.
        RaceDriver.drive(() -> 0, false, () -> values()[6] > 0);
        assertEquals(250, values()[7]);
        int message = GameHarness.getInt("messageId");
        assertTrue(message == 31 || message == 32);

        // Past it, half a lane to the left, to top speed; then nitro: two fire, the third finds none.
        int lane = GameHarness.getInt("firstLaneOffset") / 2;
        Object player = GameHarness.get("player");
        int top = ((int[]) player.getClass().getField("speeds").get(player))[1];
        RaceDriver.drive(() -> lane, false, () -> RaceDriver.player("speed") >= top);
        assertEquals(2, GameHarness.getInt("nitroCount"));
        // The nitro's 4000 ms run down with every frame, so they are read right after the one
        // that fired it.
        RaceDriver.hold(RaceDriver.NITRO);
        // The timer is read in the step that runs right after the frame where the count dropped to
        // 1, so less than one frame of the 4000 has run down.
        RaceDriver.when(() -> GameHarness.getInt("nitroCount") == 1,
                () -> assertTrue(GameHarness.getInt("nitroTimer") > 3000));
        RaceDriver.release(RaceDriver.NITRO);
        GameHarness.frames(3);
        // With one nitro left, the first press fires it and the second finds none.
        GameHarness.press(RaceDriver.NITRO, RaceDriver.NITRO);
        assertEquals(0, GameHarness.getInt("nitroCount"));
        RaceDriver.drive(() -> lane, false, () -> RaceDriver.player("speed") > top);

        // Lap 2 over 150 km/h at the track's marker: the speed trap takes a grey photo, with the
        // standing rival's scaled frame in it, and pays; the race goes on.
        RaceDriver.drive(() -> lane, false, () -> GameHarness.getInt("photoPopupTimer") > 0);
        assertEquals(2, GameHarness.getInt("currentLap"));
        int points = GameHarness.getInt("trapReward");
        assertTrue(points >= 50);
        assertEquals(points, values()[19]);
        GameHarness.frames(3);
        assertEquals(false, GameHarness.get("photoTaken"));
        Image photo = (Image) GameHarness.get("speedTrapPhoto");
        int[] pixels = new int[photo.getWidth() * photo.getHeight()];
        photo.getRGB(pixels, 0, photo.getWidth(), 0, 0, photo.getWidth(), photo.getHeight());
        boolean varied = false;
        for (int p : pixels) {
            // Equal red, green and blue bytes mean every pixel is grey, and varied rules out an
            // image of one flat colour.
            assertTrue((p & 0xff) == (p >> 8 & 0xff) && (p & 0xff) == (p >> 16 & 0xff));
            varied |= p != pixels[0];
        }
        assertTrue(varied);
        int progress = RaceDriver.player("progress");
        GameHarness.frames(10);
        assertTrue(RaceDriver.player("progress") > progress);
    }

    /**
     * The police bust: past the heat mark a pursuer comes in behind; it busts the stopped car, and
     * after the hold the race goes on with half the cash, that half recorded as lost.
     */
    @Test
    public void b_policeBust() throws Exception {
        // The pursuer object is read once, and its active flag is checked again later.
        Object pursuer = GameHarness.get("firstPursuer");
        // The heat (progress) past 190 brings the first pursuer in behind the car.
        RaceDriver.between(() -> {
            assertEquals(false, RaceDriver.active(pursuer));
            // The check and the write share one step, so no frame runs between them.
            GameHarness.set("progress", 200);
        });
        GameHarness.frames(1);
        assertTrue(RaceDriver.active(pursuer));
        // The brake, held with the throttle, slows the car on the road, half a lane to the left,
        // until the pursuer is on it.
        int lane = GameHarness.getInt("firstLaneOffset") / 2;
        // DOWN is held alongside the UP that drive keeps held.
        RaceDriver.hold(DOWN);
        RaceDriver.drive(() -> lane, false, () -> (Boolean) GameHarness.get("bustActive"));
        RaceDriver.release(DOWN);
        assertTrue(RaceDriver.player("speed") < 2844);
        int cash = GameHarness.getInt("cash");
        // Cash above 1 makes half of it non-zero, since 1 / 2 is 0 in integer division.
        assertTrue(cash > 1);
        // The hold ends with the car where it was, half its cash and the pursuer gone.
        RaceDriver.when(() -> !(Boolean) GameHarness.get("bustActive"), () -> {
            assertTrue(GameHarness.getInt("bustTime") >= 3500);
            assertEquals(cash / 2, GameHarness.getInt("cash"));
            assertEquals(cash / 2, values()[21]);
            assertEquals(false, RaceDriver.active(pursuer));
        });
        // The race goes on: the car drives a segment from there.
        assertEquals(44, GameHarness.getInt("screenState"));
        int progress = RaceDriver.player("progress");
        // A progress gain of more than 1000 is one segment.
        RaceDriver.drive(() -> lane, false, () -> RaceDriver.player("progress") > progress + 1000);
    }

    /** pauseApp opens the pause menu and stops the loop; startApp brings it back drawn. */
    @Test
    public void c_phonePausesTheRace() throws Exception {
        MIDlet midlet = GameHarness.start();
        // pauseApp is called from the test thread, just as the platform might call it.
        midlet.getClass().getMethod("pauseApp").invoke(midlet);
        // A frame queued before pauseApp returned may still run: the phone's queue is run past it.
        GameHarness.settle();
        assertEquals(46, GameHarness.getInt("screenState"));
        assertEquals(44, GameHarness.getInt("screenBeforePause"));
        int frame = GameHarness.getInt("frameCounter");
        // A running loop always has a frame or its repaint queued, so two passes would draw one.
        GameHarness.settle();
        GameHarness.settle();
        assertEquals(frame, GameHarness.getInt("frameCounter"));
        midlet.getClass().getMethod("startApp").invoke(midlet);
        GameHarness.frames(3);
        assertEquals(46, GameHarness.getInt("screenState"));
        assertEquals(false, GameHarness.get("fullRedraw"));
    }

    /**
     * The pause menu freezes the race; volume and vibration change and are saved;
     * continue resumes it; quit race, confirmed, goes to the main menu with no reward.
     */
    @Test
    public void d_pauseMenu() throws Exception {
        // The race is still in the pause menu that test c left open, so its progress does not
        // move.
        int progress = RaceDriver.player("progress");
        GameHarness.frames(10);
        assertEquals(progress, RaceDriver.player("progress"));
        // DOWN then RIGHT raises the volume to 3.
        GameHarness.press(DOWN, RIGHT);
        assertEquals(3, GameHarness.getInt("volumeLevel"));
        assertEquals(-1, GameHarness.getInt("currentMusic"));
        GameHarness.press(DOWN, FIRE);
        assertEquals(false, GameHarness.get("vibrationOn"));
        byte[] record = GameHarness.record();
        // Bytes 1 and 2 of the record hold the volume and the vibration flag, as these asserts
        // show.
        assertEquals(3, record[1]);
        assertEquals(0, record[2]);
        // UP, UP, FIRE returns to "continue" and the race.
        GameHarness.press(UP, UP, FIRE);
        assertEquals(44, GameHarness.getInt("screenState"));
        GameHarness.frames(10);
        assertTrue(RaceDriver.player("progress") > progress);

        int bank = GameHarness.getInt("totalScore");
        GameHarness.press(PAUSE);
        assertEquals(46, GameHarness.getInt("screenState"));
        // Three DOWN presses reach "quit race" and its confirmation (state 47); FIRE confirms and
        // returns to the main menu with the bank unchanged.
        GameHarness.press(DOWN, DOWN, DOWN, FIRE);
        assertEquals(47, GameHarness.getInt("screenState"));
        GameHarness.press(FIRE);
        GameHarness.waitForState(8, 20000);
        assertEquals(bank, GameHarness.getInt("totalScore"));
        assertEquals(false, GameHarness.get("rewardPaid"));
    }

    /** Exit game, confirmed in the pause menu of a race's intro, ends the MIDlet. */
    @Test
    public void e_exitGameFromARace() throws Exception {
        // This starts from the main menu that test d left, and stops at the race's intro.
        RaceDriver.toRace(0, 0, 0, 40, 1, null);
        GameHarness.press(PAUSE);
        assertEquals(46, GameHarness.getInt("screenState"));
        GameHarness.press(DOWN, DOWN, DOWN, DOWN, FIRE);
        assertEquals(47, GameHarness.getInt("screenState"));
        // FIRE on the prompt's default returns to the pause menu (46).
        GameHarness.press(FIRE);
        assertEquals(46, GameHarness.getInt("screenState"));
        // The second time, DOWN moves the prompt to "yes" before the final FIRE ends the MIDlet.
        GameHarness.press(DOWN, DOWN, DOWN, DOWN, FIRE, DOWN);
        GameHarness.pressFinal(FIRE);
        assertTrue(GameHarness.ended());
    }
}
