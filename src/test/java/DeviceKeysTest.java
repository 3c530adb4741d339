/*
 * Checks that each game action maps to the device's key code, and that pressing and releasing that
 * code sets its keyStates slot to 1 and then -1.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The device descriptor sends the Motorola key codes that GameCanvas.mapKey reads. */
public class DeviceKeysTest {
    @Test
    public void descriptorKeysReachTheGameKeys() throws Exception {
        Canvas canvas = (Canvas) GameHarness.screen();
        int[] actions = {Canvas.UP, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT, Canvas.FIRE};
        // These are the codes GameHarness holds as UP, DOWN, LEFT, RIGHT and FIRE.
        int[] codes = {-1, -6, -2, -5, -20};
        int[] keys = {1, 2, 3, 4, 7};
        // The loop is paused so that no frame rewrites keyStates between a key event and its
        // assertion.
        GameHarness.pause();
        try {
            byte[] states = (byte[]) GameHarness.get("keyStates");
            for (int i = 0; i < actions.length; i++) {
                assertEquals(codes[i], canvas.getKeyCode(actions[i]));
                canvas.getClass().getMethod("keyPressed", int.class).invoke(canvas, codes[i]);
                assertEquals(1, states[keys[i]]);
                canvas.getClass().getMethod("keyReleased", int.class).invoke(canvas, codes[i]);
                assertEquals(-1, states[keys[i]]);
            }
        } finally {
            // The loop must run again for the tests that follow in this JVM.
            GameHarness.resume();
        }
    }
}
