/*
 * Writes a small pack file next to the test classes and reads it back through GameCanvas's static
 * pack reader, using reflection. The pack holds a 16-bit little-endian entry count, then one
 * 32-bit little-endian offset per entry relative to the data, then the data itself, so with three
 * entries the data begins at 2 + 3 × 4 = 14. The tests check how the header is parsed, that signed
 * and unsigned reads are little-endian, that seeks work forward and backward, and that a stream
 * giving one byte per read still fills whole entries. The reader's state lives in static fields,
 * so each test pauses the game loop while it uses them.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/** GameCanvas's pack reader on a small pack written to the test class path. */
public class PackReaderTest {
    /**
     * The GameCanvas class, loaded once in writePack and shared by all tests.
     */
    private static Class<?> game;

    @BeforeClass
    public static void writePack() throws Exception {
        // Three entries: 4 bytes, 3 bytes, then 2 bytes (the last entry has no size).
        byte[][] entries = {{0x34, 0x12, (byte) 0xfe, (byte) 0xff}, {7, 8, 9}, {(byte) 0x80, 1}};
        // This is the directory or jar location this class was loaded from, so a file written here
        // can be found at "/READER.pak".
        File dir = new File(PackReaderTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        FileOutputStream out = new FileOutputStream(new File(dir, "READER.pak"));
        // The count 3 is written as low byte 3 and high byte 0.
        out.write(new byte[] {3, 0});
        int offset = 0;
        for (byte[] entry : entries) {
            // The offsets are 0, 4 and 7, each written as four bytes with the lowest first.
            out.write(new byte[] {(byte) offset, (byte) (offset >> 8), (byte) (offset >> 16), (byte) (offset >> 24)});
            offset += entry.length;
        }
        for (byte[] entry : entries) {
            out.write(entry);
        }
        out.close();
        game = GameHarness.gameClass("GameCanvas");
    }

    /**
     * This calls a static method with no arguments, even a private one, and widens whatever number
     * it returns to an int.
     */
    private static int call(String name) throws Exception {
        Method m = game.getDeclaredMethod(name);
        m.setAccessible(true);
        return ((Number) m.invoke(null)).intValue();
    }

    private static int read(byte[] buffer) throws Exception {
        return (Integer) GameHarness.invoke("readBytes", buffer, buffer.length);
    }

    private static void seek(int entry) throws Exception {
        game.getMethod("seekResource", int.class).invoke(null, entry);
    }

    @Test
    public void readsEntriesLittleEndianAndSeeksBackwards() throws Exception {
        GameHarness.pause();
        try {
            assertTrue((Boolean) game.getMethod("loadResource", String.class).invoke(null, "/READER.pak"));
            assertEquals(3, game.getField("entryCount").getInt(null));
            // The last entry's size is 0 because no offset follows it from which a length could be
            // worked out.
            assertArrayEquals(new int[] {0, 4, 7}, (int[]) game.getField("entryOffsets").get(null));
            assertArrayEquals(new int[] {4, 3, 0}, (int[]) game.getField("entrySizes").get(null));
            // 2 count bytes plus 3 × 4 offset bytes gives 14.
            assertEquals(14, game.getField("dataStart").getInt(null));

            seek(2);
            // readByte gives 0x80 as 128, not -128; the third read is past the pack's last byte
            // and returns -1.
            assertEquals(0x80, call("readByte"));
            assertEquals(1, call("readUnsignedByte"));
            assertEquals(-1, call("readByte"));
            // Backwards: the pack is reopened and read forward to entry 0.
            seek(0);
            // The bytes 0x34 0x12 read as 0x1234, and 0xfe 0xff read as -2 signed or 0xfffe
            // (65534) unsigned.
            assertEquals(0x1234, call("readShort"));
            assertEquals(-2, call("readShort"));
            seek(0);
            assertEquals(0x1234, call("readUnsignedShort"));
            assertEquals(0xfffe, call("readUnsignedShort"));
            seek(1);
            byte[] buffer = new byte[3];
            assertEquals(3, read(buffer));
            assertArrayEquals(new byte[] {7, 8, 9}, buffer);
            // The reader is closed before the finally block resumes the game.
            GameHarness.invoke("closeResource");
        } finally {
            GameHarness.resume();
        }
    }

    /** A stream that returns fewer bytes than asked for still gives whole skips and entries. */
    @Test
    public void shortReadsFillTheEntry() throws Exception {
        GameHarness.pause();
        try {
            assertTrue((Boolean) game.getMethod("loadResource", String.class).invoke(null, "/READER.pak"));
            Field stream = game.getField("resourceStream");
            // The wrapper hands back at most one byte per call, so a reader that trusted a single
            // read would end up short or at the wrong offset.
            stream.set(null, new FilterInputStream((InputStream) stream.get(null)) {
                @Override
                public int read(byte[] b, int off, int len) throws IOException {
                    return super.read(b, off, Math.min(len, 1));
                }
            });
            seek(1);
            byte[] buffer = new byte[3];
            assertEquals(3, read(buffer));
            assertArrayEquals(new byte[] {7, 8, 9}, buffer);
        } finally {
            // Closing in finally keeps the wrapped stream from staying in the static field after a
            // failure.
            GameHarness.invoke("closeResource");
            GameHarness.resume();
        }
    }

    @Test
    public void missingPackFails() throws Exception {
        // A missing resource gives false instead of throwing; a throw would reach the test as an
        // InvocationTargetException.
        assertFalse((Boolean) game.getMethod("loadResource", String.class).invoke(null, "/MISSING.pak"));
    }
}
