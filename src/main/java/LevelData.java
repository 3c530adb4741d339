/**
 * One sprite sheet of /ANIM.pak: its animations, frames, frame parts and sprite regions, as
 * SpriteAnimation reads them. Entry i of the pack is sheet i.
 */
public final class LevelData {
    /** First frame of each animation; animation a runs from animStarts[a] to animStarts[a + 1]. */
    public short[] animStarts;
    /** 5 bytes a frame: 13-bit part index and flags, duration or jump, x and y offset. */
    public byte[] frames;
    /** First placement of each frame's part list. */
    public short[] partStarts;
    /** 4 bytes a placement: 13-bit sprite id and transform, x and y offset. */
    public byte[] placements;
    /** 6 bytes a sprite: chunk (bit 7 set for an image), then x, y, width and height in its image. */
    public byte[] sprites;

    /**
     * Reads sheet index from /ANIM.pak through GameCanvas's pack reader. The pack stays open, so
     * that loops loading several sheets read forward, and the callers close it.
     */
    public LevelData(int index) {
        // The pack reader is left at entry index, and every read below moves forward through it,
        // so the order of reads is the layout.
        GameCanvas.loadResource("/ANIM.pak");
        GameCanvas.seekResource(index);
        // Counts are read as unsigned 16-bit values, up to 65535. MakePacks.sheet writes one more
        // start than there are animations, so the last animation ends at the closing entry.
        animStarts = new short[GameCanvas.readShort() & 0xffff];
        for (int i = 0; i < animStarts.length; i++) {
            animStarts[i] = GameCanvas.readShort();
        }
        // Frames and placements stay raw bytes, 5 and 4 per record, for SpriteAnimation to decode.
        frames = new byte[5 * (GameCanvas.readShort() & 0xffff)];
        GameCanvas.readBytes(frames, frames.length);
        partStarts = new short[GameCanvas.readShort() & 0xffff];
        for (int i = 0; i < partStarts.length; i++) {
            partStarts[i] = GameCanvas.readShort();
        }
        placements = new byte[4 * (GameCanvas.readShort() & 0xffff)];
        GameCanvas.readBytes(placements, placements.length);
        sprites = new byte[6 * (GameCanvas.readShort() & 0xffff)];
        GameCanvas.readBytes(sprites, sprites.length);
    }

    /**
     * This drops the tables so they can be collected; the sheet cannot be drawn afterwards.
     */
    public void release() {
        animStarts = null;
        frames = null;
        partStarts = null;
        placements = null;
        sprites = null;
    }
}
