/*
 * Runs mode 1 duels, in name order, against a target car whose lead is set through courseOffset
 * between two frames. Test a loses from eight segments behind and backs out to the main menu,
 * where test b starts and wins from one segment behind. pass steers round the target and counts on
 * it as car 0. The checks show that a lost duel pays nothing and a won one pays exactly the prize.
 */
import static org.junit.Assert.assertEquals;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Finished races of mode 1: the target comes in at lap 2, courseOffset segments ahead, and only
 * beating it pays: the chosen prize, in place of the race's money.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PrizeDuelTest {
    /** Passing on the side away from the target once it is on the road, else on the centre. */
    private static int pass() throws Exception {
        Object target = RaceDriver.car(0);
        int x = RaceDriver.of(target, "lateral");
        // A target at 120 gives -380 and one at -40 gives 460, so the car always aims 500 to the
        // other side; while the target is inactive, the car keeps to 0.
        return RaceDriver.active(target) ? x > 0 ? x - 500 : x + 500 : 0;
    }

    /** Eight segments behind with seven to go, the duel is lost: nothing is paid, the mode menu returns. */
    @Test
    public void a_lostDuelPaysNothing() throws Exception {
        GameHarness.mainMenu();
        int bank = GameHarness.getInt("totalScore");
        // The arguments are car 1, prize 1, 10 segments and 2 laps, with the rival table left as
        // it is.
        RaceDriver.toRace(1, 1, 1, 10, 2, null);
        RaceDriver.between(() -> GameHarness.set("courseOffset", 8));
        RaceDriver.go();
        RaceDriver.drive(PrizeDuelTest::pass, false);
        // Position 1 means the player finished behind the target.
        assertEquals(1, GameHarness.getInt("racePosition"));
        RaceDriver.stopped();
        RaceDriver.payout();
        // The mode menu returns and the bank is unchanged.
        GameHarness.waitForState(10, 20000);
        assertEquals(bank, GameHarness.getInt("totalScore"));
        // Back to the main menu, where test b begins.
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitForState(8, 5000);
    }

    /** One segment behind, a faster car wins: the second prize, 20000 $, replaces the race's money. */
    @Test
    public void b_wonDuelPaysThePrize() throws Exception {
        int bank = GameHarness.getInt("totalScore");
        RaceDriver.toRace(1, 1, 1, 25, 2, null);
        RaceDriver.between(() -> GameHarness.set("courseOffset", 1));
        RaceDriver.go();
        RaceDriver.drive(PrizeDuelTest::pass, false);
        assertEquals(true, RaceDriver.active(RaceDriver.car(0)));
        assertEquals(0, GameHarness.getInt("racePosition"));
        RaceDriver.stopped();
        RaceDriver.payout();
        // cash is exactly 20000 rather than the race's money plus 20000, because the prize
        // replaces it.
        assertEquals(20000, GameHarness.getInt("cash"));
        assertEquals(bank + 20000, GameHarness.getInt("totalScore"));
        GameHarness.waitForState(26, 20000);
        // Slot 23 of raceStats records the prize paid.
        assertEquals(20000, ((int[]) GameHarness.get("raceStats"))[23]);
    }
}
