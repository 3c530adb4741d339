/*
 * Calls the game's rule methods directly by name while the main loop is paused, so no frame runs
 * between setting fields and checking results. bootAndPause waits for state 4 before pausing, and
 * every test then shares that paused game. Fields a test changes stay changed for the next test
 * unless the test resets them, as it does with raceSetup[2], screenState and unlockCheatUsed. call
 * turns each result into an int so the asserts can compare it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the screens rest on, called on the booted game with its loop paused. */
public class RulesTest {
    @BeforeClass
    public static void bootAndPause() throws Exception {
        GameHarness.waitForState(4, 60000);
        GameHarness.pause();
    }

    private static int[] ints(String field) throws Exception {
        return (int[]) GameHarness.get(field);
    }

    private static int call(String method, Object... args) throws Exception {
        Object result = GameHarness.invoke(method, args);
        // A Boolean becomes 1 or 0 and null becomes 0. Any other result is cast to Integer.
        return result instanceof Boolean ? ((Boolean) result ? 1 : 0) : result == null ? 0 : (Integer) result;
    }

    private static void unlock(int totalScore) throws Exception {
        // Each threshold check below sets totalScore and then runs checkUnlocks at once.
        GameHarness.set("totalScore", totalScore);
        call("checkUnlocks");
    }

    /** Modes, tracks and cars open at totalScore >= threshold, parts only above price * 1000. */
    @Test
    public void checkUnlocksThresholds() throws Exception {
        // Starts from known values: 2 modes, 2 tracks, 3 cars, no new-item bits, zeroed stats, and
        // every car owning the 0x1111111F part set.
        for (String field : new String[] {"newModesMask", "newTracksMask", "newCarsMask"}) {
            GameHarness.set(field, 0);
        }
        GameHarness.set("unlockedModes", 2);
        GameHarness.set("unlockedTracks", 2);
        GameHarness.set("unlockedCars", 3);
        Arrays.fill(ints("raceStats"), 0);
        Arrays.fill(ints("ownedParts"), 0x1111111F);
        Arrays.fill(ints("newPartsMask"), 0);
        // At 19999 only track 2 opens, setting bit 2 of newTracksMask, and modes stay at 2.
        unlock(19999);
        assertEquals(2, GameHarness.getInt("unlockedModes"));
        assertEquals(3, GameHarness.getInt("unlockedTracks"));
        assertEquals(1 << 2, GameHarness.getInt("newTracksMask"));
        // At exactly 20000 mode 2 opens (bit 2), raceStats[24] and raceStats[25] each read 1, and
        // the car count does not move.
        unlock(20000);
        assertEquals(3, GameHarness.getInt("unlockedModes"));
        assertEquals(1 << 2, GameHarness.getInt("newModesMask"));
        assertEquals(1, ints("raceStats")[24]);
        assertEquals(1, ints("raceStats")[25]);
        assertEquals(3, GameHarness.getInt("unlockedCars"));
        // At 120000 tracks 3 and 4 open, cars 3 and 4 open (bits 3 and 4 of newCarsMask), the last
        // mode opens, and raceStats[25] reaches 2.
        unlock(120000);
        assertEquals(5, GameHarness.getInt("unlockedTracks"));
        assertEquals(2, ints("raceStats")[25]);
        assertEquals(5, GameHarness.getInt("unlockedCars"));
        assertEquals(1 << 3 | 1 << 4, GameHarness.getInt("newCarsMask"));
        assertEquals(4, GameHarness.getInt("unlockedModes"));

        Arrays.fill(ints("ownedParts"), 0x1111111F);
        // Bit b of ownedParts[0] is priced by column 1 of table row 1 + b.
        int[][] parts = ((int[][][]) GameHarness.get("carData"))[0];
        // The search starts at bit 5 and skips rows holding 65535 and bits that 0x1111111F already
        // owns, meaning bits 0 to 4 and the lowest bit of each later nibble.
        int bit = 5;
        while (parts[1 + bit][1] == 65535 || (0x1111111F & 1 << bit) != 0) {
            bit++;
        }
        // Worked case: a price column of 15 needs a totalScore above 15000. At 15000 the bit stays
        // clear; at 15001 it is set in ownedParts and newPartsMask, and raceStats[27] grows.
        int price = parts[1 + bit][1] * 1000;
        unlock(price);
        assertEquals(0, ints("ownedParts")[0] & 1 << bit);
        int counted = ints("raceStats")[27];
        unlock(price + 1);
        assertEquals(1 << bit, ints("ownedParts")[0] & 1 << bit);
        assertEquals(1 << bit, ints("newPartsMask")[0] & 1 << bit);
        assertTrue(ints("raceStats")[27] > counted);
    }

    /** onEvent scores through addScore: heat capped at 500, nitros at 8; mode 3 takes money away. */
    @Test
    public void scoreCapsAndModeThreeSubtraction() throws Exception {
        int[] config = ints("raceSetup");
        int[] stats = ints("raceStats");
        // Zeroes every counter onEvent touches and plays mode 0, so nothing carries over from the
        // unlock test.
        Arrays.fill(stats, 0);
        for (String field : new String[] {"cash", "progress", "nitroCount", "nitroProgress", "doubleScoreTimer", "messageTimer"}) {
            GameHarness.set(field, 0);
        }
        config[2] = 0;
        // In mode 0, event 20 adds 3000 to cash and to raceStats[1], counts 1 in raceStats[0],
        // adds 20 progress and 2 nitros, and shows message 38.
        call("onEvent", 20);
        assertEquals(3000, GameHarness.getInt("cash"));
        assertEquals(3000, stats[1]);
        assertEquals(1, stats[0]);
        assertEquals(20, GameHarness.getInt("progress"));
        assertEquals(2, GameHarness.getInt("nitroCount"));
        assertEquals(38, GameHarness.getInt("messageId"));
        // Thirty-one events of 20 would reach 620 progress and 62 nitros. The caps hold them at
        // 500 and 8, and nitroProgress ends at 0.
        for (int i = 0; i < 30; i++) {
            call("onEvent", 20);
        }
        assertEquals(500, GameHarness.getInt("progress"));
        assertEquals(8, GameHarness.getInt("nitroCount"));
        assertEquals(0, GameHarness.getInt("nitroProgress"));
        // While doubleScoreTimer runs, event 9 adds 200 to cash.
        GameHarness.set("doubleScoreTimer", 1);
        int cash = GameHarness.getInt("cash");
        call("onEvent", 9);
        assertEquals(cash + 200, GameHarness.getInt("cash"));

        // Mode 3 turns event 9 into a loss of 100. Cash goes 150 to 50 and then to 0, not -50, yet
        // raceStats[11] still records the full -200.
        config[2] = 3;
        GameHarness.set("doubleScoreTimer", 0);
        GameHarness.set("cash", 150);
        stats[11] = 0;
        call("onEvent", 9);
        assertEquals(50, GameHarness.getInt("cash"));
        call("onEvent", 9);
        assertEquals(0, GameHarness.getInt("cash"));
        assertEquals(-200, stats[11]);
        // In mode 3, event 3 still adds 10 and event 24 still adds 2000.
        call("onEvent", 3);
        assertEquals(10, GameHarness.getInt("cash"));
        call("onEvent", 24);
        assertEquals(2010, GameHarness.getInt("cash"));
        // Mode 0 is put back because the same paused game runs the next test.
        config[2] = 0;
    }

    /** syncRecords writes the 143-byte record at its offsets and reads it back; unlockCheatUsed blocks both. */
    @Test
    public void recordRoundTrip() throws Exception {
        // Each field gets a value unlike its default, so every part of the record can be traced to
        // its source.
        GameHarness.set("metricUnits", false);
        GameHarness.set("volumeLevel", 3);
        GameHarness.set("vibrationOn", false);
        GameHarness.set("unlockedModes", 4);
        GameHarness.set("unlockedCars", 7);
        GameHarness.set("unlockedTracks", 5);
        GameHarness.set("newModesMask", 0x01020304);
        GameHarness.set("newCarsMask", 0x05060708);
        GameHarness.set("newTracksMask", 0x090A0B0C);
        GameHarness.set("totalScore", 123456789);
        GameHarness.set("countdownCompleted", true);
        // Each int is 0x80000000 | array << 16 | car, which exposes the sign bit, the array and
        // the car; for example, installedParts car 9 is 0x80020009.
        int[][] arrays = {ints("ownedParts"), ints("newPartsMask"), ints("installedParts")};
        for (int a = 0; a < 3; a++) {
            for (int car = 0; car < 10; car++) {
                arrays[a][car] = 0x80000000 | a << 16 | car;
            }
        }
        // Saving returns 1. Bytes 0 to 5 hold units, volume, vibration and the mode, car and track
        // counts. Offsets 6, 58 and 98 each start ten ints of ownedParts, newPartsMask and
        // installedParts. Offsets 46, 50 and 54 hold the three new-item masks, 138 holds
        // totalScore, and 142 holds countdownCompleted.
        assertEquals(1, call("syncRecords", true));
        byte[] record = GameHarness.record();
        assertEquals(143, record.length);
        assertArrayEquals(new byte[] {0, 3, 0, 4, 7, 5}, Arrays.copyOf(record, 6));
        // Car 9 of ownedParts sits at 6 + 9 * 4 = 42.
        assertEquals(0x80000009, GameHarness.recordInt(record, 6 + 36));
        assertEquals(0x01020304, GameHarness.recordInt(record, 46));
        assertEquals(0x05060708, GameHarness.recordInt(record, 50));
        assertEquals(0x090A0B0C, GameHarness.recordInt(record, 54));
        assertEquals(0x80010000, GameHarness.recordInt(record, 58));
        assertEquals(0x80020009, GameHarness.recordInt(record, 98 + 36));
        assertEquals(123456789, GameHarness.recordInt(record, 138));
        assertEquals(1, record[142]);

        // The fields are cleared so that loading has to bring each value back from the record.
        for (String field : new String[] {"volumeLevel", "unlockedModes", "unlockedCars", "unlockedTracks", "newModesMask",
                "newCarsMask", "newTracksMask", "totalScore"}) {
            GameHarness.set(field, 0);
        }
        GameHarness.set("metricUnits", true);
        GameHarness.set("countdownCompleted", false);
        for (int[] array : arrays) {
            Arrays.fill(array, 0);
        }
        // Loading returns 1 and restores every cleared field, including ints with the sign bit
        // set.
        assertEquals(1, call("syncRecords", false));
        assertFalse((Boolean) GameHarness.get("metricUnits"));
        assertEquals(3, GameHarness.getInt("volumeLevel"));
        assertEquals(5, GameHarness.getInt("unlockedTracks"));
        assertEquals(0x090A0B0C, GameHarness.getInt("newTracksMask"));
        assertEquals(123456789, GameHarness.getInt("totalScore"));
        assertTrue((Boolean) GameHarness.get("countdownCompleted"));
        assertEquals(0x80010005, ints("newPartsMask")[5]);
        assertEquals(0x80020009, ints("installedParts")[9]);

        // With unlockCheatUsed set, both directions return 0, totalScore keeps its 1, and the
        // stored bytes stay as saved.
        GameHarness.set("unlockCheatUsed", true);
        GameHarness.set("totalScore", 1);
        assertEquals(0, call("syncRecords", true));
        assertEquals(0, call("syncRecords", false));
        assertEquals(1, GameHarness.getInt("totalScore"));
        assertArrayEquals(record, GameHarness.record());
        // The flag is cleared here because it blocks both saving and loading.
        GameHarness.set("unlockCheatUsed", false);
    }

    /** handleMenuInput: up and down wrap, select (5 or right soft key) gives 1, back gives -1. */
    @Test
    public void menuInputWrapsAndBacks() throws Exception {
        // frameKeys holds this frame's key states by slot, and the test marks a key as down with
        // -1. handleMenuInput(5, 0) drives a five-entry menu.
        byte[] keys = (byte[]) GameHarness.get("frameKeys");
        Arrays.fill(keys, (byte) 0);
        GameHarness.set("selectedIndex", 0);
        // Slots 1 and 7 set together move the cursor from 0 up to the last entry, 4, and the call
        // returns 0 because nothing was chosen.
        keys[1] = -1;
        keys[7] = -1;
        assertEquals(0, call("handleMenuInput", 5, 0));
        assertEquals(4, GameHarness.getInt("selectedIndex"));
        keys[1] = 0;
        keys[7] = 0;
        // Slot 2 moves the cursor down from 4 and wraps it to 0.
        keys[2] = -1;
        assertEquals(0, call("handleMenuInput", 5, 0));
        assertEquals(0, GameHarness.getInt("selectedIndex"));
        keys[2] = 0;
        // With slots 8 and 9 both set the result is 1, so slot 8 wins. Slot 9 alone gives -1.
        keys[8] = -1;
        keys[9] = -1;
        assertEquals(1, call("handleMenuInput", 5, 0));
        keys[8] = 0;
        assertEquals(-1, call("handleMenuInput", 5, 0));
        // A value of 3 in slot 9 is not read as pressed: the result is 0 and the cursor stays put.
        keys[9] = 3;
        assertEquals(0, call("handleMenuInput", 5, 0));
        assertEquals(0, GameHarness.getInt("selectedIndex"));
    }

    /** enterSubmenu keeps the cursor and pushes the new screen; leaveSubmenu restores both. */
    @Test
    public void menuStackPushAndPop() throws Exception {
        // screenState is saved and put back at the end, because the pushes below overwrite it.
        int state = GameHarness.getInt("screenState");
        int[] screens = ints("screenStack");
        int[] cursors = ints("selectionStack");
        // From depth 0 with screen 7 at the bottom, each enterSubmenu stores selectedIndex at
        // selectionStack[depth], raises menuDepth and stores screenState at the new depth.
        GameHarness.set("menuDepth", 0);
        screens[0] = 7;
        GameHarness.set("selectedIndex", 3);
        GameHarness.set("screenState", 9);
        call("enterSubmenu");
        GameHarness.set("selectedIndex", 2);
        GameHarness.set("screenState", 17);
        call("enterSubmenu");
        assertEquals(2, GameHarness.getInt("menuDepth"));
        assertArrayEquals(new int[] {7, 9, 17}, Arrays.copyOf(screens, 3));
        assertArrayEquals(new int[] {3, 2}, Arrays.copyOf(cursors, 2));
        // Each push also resets the cursor to 0 and sets slideForward to false.
        assertEquals(0, GameHarness.getInt("selectedIndex"));
        assertFalse((Boolean) GameHarness.get("slideForward"));
        // Each pop clears the top screen entry, lowers the depth, takes screenState from the entry
        // below, restores that level's cursor and sets slideForward to true. Here 17 gives way to
        // 9 with cursor 2, then 9 gives way to 7 with cursor 3.
        call("leaveSubmenu");
        assertEquals(9, GameHarness.getInt("screenState"));
        assertEquals(2, GameHarness.getInt("selectedIndex"));
        assertEquals(0, screens[2]);
        assertTrue((Boolean) GameHarness.get("slideForward"));
        call("leaveSubmenu");
        assertEquals(0, GameHarness.getInt("menuDepth"));
        assertEquals(7, GameHarness.getInt("screenState"));
        assertEquals(3, GameHarness.getInt("selectedIndex"));
        GameHarness.set("screenState", state);
    }

    /** Installed parts: one one-hot nibble per slot; the highest bit wins, an empty nibble keeps the slot. */
    @Test
    public void installedPartNibbles() throws Exception {
        // Car 2's installedParts int carries one nibble per slot, with slot 0 lowest.
        // readInstalledParts fills raceSetup[4..11], which is prefilled with 9 to show which slots
        // it leaves alone.
        int[] config = ints("raceSetup");
        int[] installed = ints("installedParts");
        config[0] = 2;
        Arrays.fill(config, 4, 12, 9);
        // Worked case 0x11118052: the nibbles from slot 0 are 2, 5, 0, 8, 1, 1, 1, 1. A nibble of
        // 2 gives 1, 5 (bits 0 and 2) gives 2, 0 keeps 9, 8 gives 3 and 1 gives 0.
        installed[2] = 0x11118052;
        call("readInstalledParts");
        assertArrayEquals(new int[] {1, 2, 9, 3, 0, 0, 0, 0}, Arrays.copyOfRange(config, 4, 12));
        // Presetting -1 shows that storeInstalledParts overwrites every bit.
        installed[2] = -1;
        // Options 3, 2, 1, 0, 1, 2, 3, 0 become the nibbles 8, 4, 2, 1, 2, 4, 8, 1, which read
        // with slot 0 lowest give 0x18421248.
        System.arraycopy(new int[] {3, 2, 1, 0, 1, 2, 3, 0}, 0, config, 4, 8);
        call("storeInstalledParts");
        assertEquals(0x18421248, installed[2]);
    }
}
