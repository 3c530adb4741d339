/*
 * Boots the game once through GameHarness, pressing FIRE at the sound prompt and at the title, and
 * checks what each step leaves in GameCanvas.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The boot: splash and loading, the sound prompt, the title, then the main menu. */
public class BootTest {
    @Test
    public void bootsToTheMainMenu() throws Exception {
        GameHarness.start();
        long started = System.currentTimeMillis();
        GameHarness.waitForState(4, 60000);
        // The time from start to state 4 must be at least 3000 ms.
        assertEquals(true, System.currentTimeMillis() - started >= 3000);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForState(6, 5000);
        assertEquals(2, GameHarness.getInt("volumeLevel"));
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForState(8, 5000);
        assertEquals(0, GameHarness.getInt("selectedIndex"));
    }
}
