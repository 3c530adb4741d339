/**
 * A car, pursuer, traffic car, track object or road pickup of the race. Its type is the draw code
 * that renderTrack dispatches on; emitters is the rival table that loadTrack fills.
 */
public final class Actor {
    public static int[][] emitters;

    public int type;
    public int kind;
    public boolean active;
    public int cellIndex;
    public int column;
    public int depth;
    public int lateral;
    public int speed;
    public int speedChange;
    public int[] handling;
    public int[] speeds;
    public short[] stats;
    public byte variant;
    public boolean isSpecial;
    public SpriteAnimation[] slots;
    public int cameraMode;
    public int timer;
    public int direction;
    public int frame;
    public int targetSegment;
    public int progress;
    public int behavior;
    public int health;
    public int frameSet;

    public Actor(int type, int slotCount) {
        this.type = type;
        cellIndex = -1;
        handling = new int[5];
        speeds = new int[5];
        slots = new SpriteAnimation[slotCount];
        for (int i = 0; i < slotCount; i++) {
            slots[i] = new SpriteAnimation();
        }
    }

    public static void resetAll() {}
    public static int distance(Actor a, Actor b) { return 0; }
    public static void spawnFirstRival() {}
    public static void spawnSecondRival() {}
    public static void spawnTraffic() {}
    public int getLane() { return 0; }
    public int getHealth() { return 0; }
    public void resetTo(int column, int depth) {}
    public void release() {}
    public void setState(int slot) {}
    public void advance(int dt) {}
    public void applyPhysics(int dt) {}
    public void move(int dt) {}
    public void follow(Actor player) {}
    public void update() {}
    public void moveTo(int column, int depth, int distance) {}
    public void start() {}
    public void drawAtSegment(int seg) {}
    public void drawAsPlayer(int seg) {}
}
