import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state lives in static fields, so every method here shares one game session. The load steps
 * fill these fields one by one, and releaseAll empties them.
 */
public final class GameCanvas extends Canvas implements Runnable
{
    public static int animTick;



    public static byte[] byteBuffer;
    public static int lastKey;


    public static int angle;
    public static int bonus;
    public static int combo;
    public static int cameraX;
    public static int ammo;
    public static int dropHeight;


    public static byte[][] imageCache;

    public static int[][] frameWidths;
    public static int[][] frameHeights;
    public static int[][] frameOffsetX;
    public static int[][] frameOffsetY;
    public static int[][] frameDurations;
    public static int[][][] animFrames;

    public static SpriteAnimation bulletSprite;
    public static SpriteAnimation armorItems;
    public static SpriteAnimation buttonRow;
    public static SpriteAnimation alertDrawer;
    public static SpriteAnimation bgPainter;

    public static int countdownTicks;
    public static int displayBonus;




    public static int currentStage;

    public static int horizonY2;

    public static Image[][] digitImages;



    public static int[] defValues;
    public static int[] dropRates;
    public static int[] expTable;
    public static int[] clipColumn;

    public static int[] enemyXs;
    public static int[] enemyYs;
    public static int[] enemyVx;
    public static int[] enemyVy;
    public static int[] enemyHp;
    public static int[] enemyType;




    public static int bottomSlot;
    public static int topSlot;
    public static int leftSlot;
    public static int leftTopSlot;
    public static int resourceIndex;

    public static Actor[] actors;
    public static boolean finishFlag;
    public static Actor backgroundSprite;
    public static Actor coin;


    public static boolean[] frameLoaded = null;
    public static boolean[] collected = null;
    public static byte[] dataBuffer = null;
    public static boolean[] doorFlags = null;
    public static SpriteAnimation[][] painterGrid = null;
    /**
     * Pairs are laid out as (car, partner). The even entries run 0 to 9 in order, and each odd
     * entry names that car's partner: car 2 pairs with 7, and car 7 pairs with 2. Step 11 reads
     * index carIndex * 2 + 1, so carIndex must be 0 to 9.
     */
    public static byte[] difficultyTable = {0, 1, 1, 0, 2, 7, 3, 5, 4, 6, 5, 3, 6, 4, 7, 2, 8, 9, 9, 8};

    // Runs one step of level loading; returns false once the last step is done.
    private static boolean runLoadStep(int step)
    {
        // Later steps read what earlier steps built, so steps must be called in ascending order.
        // An unknown step number does nothing and still returns true.
        switch (step) {
            case 1: {
                GameCanvas.textTable = GameCanvas.loadTextTable(2);
                break;
            }
            case 2: {
                GameCanvas.segmentIds = new int[20];
                GameCanvas.segmentX = new int[20];
                GameCanvas.segmentZ = new int[20];
                GameCanvas.segmentY = new int[20];
                GameCanvas.defValues = new int[20];
                GameCanvas.dropRates = new int[20];
                GameCanvas.expTable = new int[20];
                GameCanvas.clipColumn = new int[20];
                GameCanvas.columnCounts = new short[20];
                GameCanvas.columnSlots = new short[20][10];
                GameCanvas.columnDepths = new int[20][10];
                GameCanvas.enemyXs = new int[20];
                GameCanvas.enemyYs = new int[20];
                GameCanvas.enemyVx = new int[20];
                GameCanvas.enemyHp = new int[20];
                GameCanvas.enemyVy = new int[20];
                GameCanvas.enemyType = new int[20];
                GameCanvas.tunnelFlags = new int[8];
                GameCanvas.segmentLeft = new int[8];
                GameCanvas.segmentRight = new int[8];
                GameCanvas.tunnelBottom = new int[8];
                GameCanvas.segmentTop = new int[8];
                GameCanvas.backgroundImage = Image.createImage(61, 44);
                GameCanvas.frameLoaded = new boolean[113];
                GameCanvas.dataBuffer = new byte[113];
                GameCanvas.collected = new boolean[113];
                GameCanvas.doorFlags = new boolean[42];
                GameCanvas.painterGrid = new SpriteAnimation[42][];
                GameCanvas.focalLength = 128;
                GameCanvas.cameraPitchFixed = 32768;
                GameCanvas.cameraHeight = 1100;
                // 1100 << 8 = 281600, which is the camera height scaled by 256.
                GameCanvas.cameraZoom = GameCanvas.cameraHeight << 8;
                GameCanvas.viewOffset = 0;
                GameCanvas.viewOffsetFixed = 0;
                GameCanvas.assetsLoaded = false;
                break;
            }
            case 3: {
                GameCanvas.loadTrack(GameCanvas.carConfig[1]);
                // currentStage is the slot whose first frame becomes the backdrop in step 21, so
                // that image must be loaded by then.
                GameCanvas.currentStage = GameCanvas.hitboxes[0];
                break;
            }
            case 4: {
                GameCanvas.setFlag(GameCanvas.hitboxes[0], false, 0);
                break;
            }
            case 5: {
                GameCanvas.roadTextures = new byte[2][];
                // ROAD.pak stays open until step 6 closes it. Steps 5 and 6 must run back to back,
                // because step 6 reads from it without opening it again.
                GameCanvas.loadResource("/ROAD.pak");
                GameCanvas.roadTextures[0] = GameCanvas.decodeSprite(GameCanvas.hitboxes[1]);
                break;
            }
            case 6: {
                GameCanvas.roadTextures[1] = GameCanvas.decodeSprite(GameCanvas.hitboxes[2]);
                GameCanvas.closeResource();
                break;
            }
            case 7: {
                GameCanvas.buildRoadStrips();
                break;
            }
            case 8: {
                GameCanvas.releaseTrackImages(false);
                break;
            }
            case 9: {
                GameCanvas.setFlag(86, false, 0);
                GameCanvas.setFlag(87, false, 0);
                break;
            }
            case 10: {
                GameCanvas.setFlag(102, false, 0);
                GameCanvas.setFlag(103, false, 0);
                GameCanvas.setFlag(103, false, 0);
                GameCanvas.addSlotEntry(31, null);
                GameCanvas.addSlotEntry(32, GameCanvas.bulletSprite);
                GameCanvas.addSlotEntry(32, GameCanvas.armorItems);
                GameCanvas.addSlotEntry(32, GameCanvas.buttonRow);
                break;
            }
            case 11: {
                int[] slots = new int[2];
                GameCanvas.player = new Actor(0, 5);
                if (GameCanvas.carConfig[2] == 3) {
                    // When carConfig[2] is 3, the player loads car data 10 here and car data 0
                    // below. Only the slots from car data 0 are kept; the slots from this call are
                    // overwritten before anything reads them.
                    GameCanvas.loadCarData(10, GameCanvas.player, slots, false);
                } else {
                    GameCanvas.loadCarData(GameCanvas.carConfig[0], GameCanvas.player, slots, true);
                }
                GameCanvas.player.speed = 0;
                GameCanvas.player.column = 0;
                if (GameCanvas.carConfig[2] == 3) {
                    int[] playerSlots = new int[2];
                    GameCanvas.loadCarData(0, GameCanvas.player, playerSlots, true);
                    GameCanvas.bottomSlot = playerSlots[0];
                    GameCanvas.topSlot = playerSlots[1];
                    GameCanvas.setFlag(GameCanvas.bottomSlot, true, -1);
                    GameCanvas.addSlotEntry(GameCanvas.topSlot, null);
                    GameCanvas.setFlag(98, false, 0);
                    GameCanvas.addSlotEntry(27, GameCanvas.player.slots[0]);
                } else {
                    GameCanvas.bottomSlot = slots[0];
                    GameCanvas.topSlot = slots[1];
                    GameCanvas.setFlag(GameCanvas.bottomSlot, true, -1);
                    GameCanvas.addSlotEntry(GameCanvas.topSlot, GameCanvas.player.slots[0]);
                }
                GameCanvas.addSlotEntry(15, GameCanvas.player.slots[1]);
                GameCanvas.addSlotEntry(16, GameCanvas.player.slots[2]);
                GameCanvas.addSlotEntry(16, GameCanvas.player.slots[4]);
                // Each car owns four consecutive part slots starting at slot 12, so car 1 uses
                // slots 16 to 19. carConfig[5] picks a slot by count, with 1 meaning partBase.
                // carConfig[6] flags partBase + 3 and carConfig[7] flags partBase + 2. A value of
                // zero means the part is absent.
                int partBase = 12 + GameCanvas.carConfig[0] * 4;
                int partCount;
                if ((partCount = GameCanvas.carConfig[5]) > 0) {
                    GameCanvas.setFlag(partBase + partCount - 1, true, -1);
                }
                if (GameCanvas.carConfig[6] > 0) {
                    GameCanvas.setFlag(partBase + 3, true, -1);
                }
                if (GameCanvas.carConfig[7] > 0) {
                    GameCanvas.setFlag(partBase + 2, true, -1);
                }
                GameCanvas.activeSprites = new Actor[6];
                for (int i = 0; i < 6; ++i) {
                    GameCanvas.activeSprites[i] = new Actor(4, 0);
                }
                GameCanvas.setFlag(100, true, -1);
                GameCanvas.addSlotEntry(29, null);
                GameCanvas.actors = new Actor[1];
                for (int i = 0; i < 1; ++i) {
                    GameCanvas.actors[i] = new Actor(2, 0);
                    GameCanvas.actors[i].stats = new short[10];
                    GameCanvas.actors[i].stats[5] = 250;
                    GameCanvas.actors[i].stats[6] = 350;
                }
                // Opponents use the player's car when carConfig[2] is 0 or 2, the partner from
                // difficultyTable when it is 1, and car 0 when it is 3. For example, player car 2
                // with carConfig[2] = 1 gives opponents car 7.
                int carIndex = GameCanvas.carConfig[0];
                if (GameCanvas.carConfig[2] == 1) {
                    carIndex = GameCanvas.difficultyTable[carIndex * 2 + 1];
                }
                if (GameCanvas.carConfig[2] == 3) {
                    carIndex = 0;
                }
                GameCanvas.cars = new Actor[2];
                for (int i = 0; i < 2; ++i) {
                    GameCanvas.cars[i] = new Actor(1, 1);
                    // slots is reused, so after this loop it holds the last car's slots. leftSlot
                    // and leftTopSlot must be read before the helperSprite load overwrites it.
                    GameCanvas.loadCarData(carIndex, GameCanvas.cars[i], slots, false);
                }
                // leftSlot and leftTopSlot are assigned only when carConfig[2] is 1 or 3. These
                // are the only cases in which step 15 reads them.
                if (GameCanvas.carConfig[2] == 1 || GameCanvas.carConfig[2] == 3) {
                    GameCanvas.leftSlot = slots[0];
                    GameCanvas.leftTopSlot = slots[1];
                    GameCanvas.setFlag(GameCanvas.leftSlot, true, -1);
                    GameCanvas.addSlotEntry(GameCanvas.leftTopSlot, null);
                }
                GameCanvas.helperSprite = new Actor(3, 2);
                GameCanvas.loadCarData(10, GameCanvas.helperSprite, slots, false);
                if (GameCanvas.carConfig[2] != 3) {
                    GameCanvas.setFlag(98, false, 0);
                    GameCanvas.addSlotEntry(27, GameCanvas.helperSprite.slots[0]);
                }
                GameCanvas.backgroundSprite = new Actor(5, 1);
                GameCanvas.setFlag(99, false, 0);
                GameCanvas.addSlotEntry(28, GameCanvas.backgroundSprite.slots[0]);
                GameCanvas.addSlotEntry(15, GameCanvas.bgPainter);
                GameCanvas.coin = new Actor(6, 0);
                GameCanvas.coin.stats = new short[10];
                GameCanvas.coin.stats[5] = 364;
                GameCanvas.coin.stats[6] = 199;
                GameCanvas.setFlag(112, true, -1);
                GameCanvas.addSlotEntry(41, null);
                System.gc();
                GameCanvas.resourceIndex = 0;
                break;
            }
            case 12: {
                // Each call handles one slot, so resourceIndex walks from 0 to 112 across repeated
                // calls. While slots remain, coins is decremented. After slot 112 the index
                // returns to 0 for step 13, and coins is left unchanged.
                int slot = GameCanvas.resourceIndex;
                if (GameCanvas.frameLoaded[slot]) {
                    GameCanvas.loadSpriteBytes("/SPRITE.pak", slot);
                }
                GameCanvas.resourceIndex++;
                if (GameCanvas.resourceIndex >= 113) {
                    GameCanvas.resourceIndex = 0;
                    // closeResource runs only after the last slot, so the resource stays open
                    // across all the per-slot calls.
                    GameCanvas.closeResource();
                    break;
                }
                GameCanvas.coins--;
                break;
            }
            case 13: {
                int slot = GameCanvas.resourceIndex;
                byte variant;
                // A slot is decoded only if it is flagged in frameLoaded, not marked in collected,
                // and its dataBuffer byte is not negative. Its imageCache bytes are dropped
                // straight after decoding to free memory before the next slot.
                if (GameCanvas.frameLoaded[slot] && !GameCanvas.collected[slot] && (variant = GameCanvas.dataBuffer[slot]) >= 0) {
                    GameCanvas.loadCroppedImage(slot, variant, 1);
                    GameCanvas.imageCache[slot] = null;
                    System.gc();
                }
                GameCanvas.resourceIndex++;
                if (GameCanvas.resourceIndex >= 113) {
                    GameCanvas.resourceIndex = 0;
                    break;
                }
                GameCanvas.coins--;
                break;
            }
            case 14: {
                // Every entry flagged in doorFlags must have a painterGrid row with at least four
                // entries, or this throws.
                for (int i = 0; i < 42; ++i) {
                    if (GameCanvas.doorFlags[i]) {
                        GameCanvas.sprites[i] = new LevelData(i);
                        for (int j = 0; j < 4; ++j) {
                            if (GameCanvas.painterGrid[i][j] != null) {
                                GameCanvas.painterGrid[i][j].levelData = GameCanvas.sprites[i];
                                GameCanvas.painterGrid[i][j].variant = 0;
                            }
                        }
                    }
                }
                GameCanvas.closeResource();
                System.gc();
                break;
            }
            case 15: {
                // pick a variant different from the player's
                int variant = GameCanvas.carConfig[4];
                // randomRange(0, player.variant) must be able to return some value other than
                // carConfig[4], or this loop never ends.
                while (variant == GameCanvas.carConfig[4]) {
                    variant = GameCanvas.randomRange(0, GameCanvas.player.variant);
                }
                int[] frames = new int[]{7, 6, 30};
                // When carConfig[2] is 1 or 3, opponent frames come from leftSlot with variant 0.
                // Otherwise they come from bottomSlot with the random variant, and bottomSlot is
                // then cleared. Step 16 loads the player's own variant into that same slot
                // afterwards.
                if (GameCanvas.carConfig[2] != 1 && GameCanvas.carConfig[2] != 3) {
                    GameCanvas.loadCroppedImage(GameCanvas.bottomSlot, variant, 1);
                    GameCanvas.cacheFrames(1, GameCanvas.topSlot, GameCanvas.bottomSlot, frames);
                    for (int i = 0; i < 2; ++i) {
                        GameCanvas.cars[i].setState(1);
                    }
                    GameCanvas.clearSpriteImages(GameCanvas.bottomSlot);
                    System.gc();
                    break;
                }
                GameCanvas.loadCroppedImage(GameCanvas.leftSlot, 0, 1);
                GameCanvas.cacheFrames(1, GameCanvas.leftTopSlot, GameCanvas.leftSlot, frames);
                for (int i = 0; i < 2; ++i) {
                    GameCanvas.cars[i].setState(1);
                }
                GameCanvas.clearSpriteImages(GameCanvas.leftSlot);
                System.gc();
                break;
            }
            case 16: {
                if (GameCanvas.carConfig[2] == 3) {
                    GameCanvas.loadCroppedImage(GameCanvas.bottomSlot, 0, 1);
                } else {
                    // draw the car body and its parts onto one image, then make the magenta key colour transparent
                    GameCanvas.loadCroppedImage(GameCanvas.bottomSlot, GameCanvas.carConfig[4], 1);
                    // The composite takes its size from the body frame. Part frames are drawn at
                    // 0,0 with anchor 20 (TOP | LEFT), and anything outside that size is clipped.
                    int width = GameCanvas.frameImages[GameCanvas.bottomSlot][0].getWidth();
                    int height = GameCanvas.frameImages[GameCanvas.bottomSlot][0].getHeight();
                    Image composite = Image.createImage(width, height);
                    Graphics savedGraphics = GameCanvas.graphics;
                    GameCanvas.graphics = composite.getGraphics();
                    // Fill with magenta first; setColor ignores the top byte, so this is 0xFF00FF.
                    // Any pixel that neither the body nor a part covers keeps this colour and is
                    // made transparent below.
                    GameCanvas.graphics.setColor(-65281);
                    GameCanvas.fillRectClipped(0, 0, width, height);
                    GameCanvas.drawImageAt(GameCanvas.frameImages[GameCanvas.bottomSlot][0], 0, 0, 20);
                    // frameImages[bottomSlot] must still exist after clearing, because its entry 0
                    // receives the finished composite.
                    GameCanvas.clearSpriteImages(GameCanvas.bottomSlot);
                    System.gc();
                    int partBase = 12 + GameCanvas.carConfig[0] * 4;
                    int partVariant;
                    // Parts are drawn in a fixed order: partBase + 2, then partBase + 3, then the
                    // carConfig[5] part. Each later part covers the earlier ones. Stored values
                    // are variant + 1, so a value of 3 loads variant 2 and 0 draws nothing.
                    if ((partVariant = GameCanvas.carConfig[7]) > 0) {
                        int slot = partBase + 2;
                        GameCanvas.loadCroppedImage(slot, partVariant - 1, 1);
                        GameCanvas.drawImageAt(GameCanvas.frameImages[slot][0], 0, 0, 20);
                        GameCanvas.clearSpriteImages(slot);
                        GameCanvas.imageCache[slot] = null;
                        System.gc();
                    }
                    if ((partVariant = GameCanvas.carConfig[6]) > 0) {
                        int slot = partBase + 3;
                        GameCanvas.loadCroppedImage(slot, partVariant - 1, 1);
                        GameCanvas.drawImageAt(GameCanvas.frameImages[slot][0], 0, 0, 20);
                        GameCanvas.clearSpriteImages(slot);
                        GameCanvas.imageCache[slot] = null;
                        System.gc();
                    }
                    if ((partVariant = GameCanvas.carConfig[5]) > 0) {
                        int slot = partBase + partVariant - 1;
                        // For example, car 2 has partBase 20, so carConfig[5] = 2 loads slot 21.
                        // That slot is merged against the body slot using the player's variant.
                        GameCanvas.loadMergedImage(slot, GameCanvas.bottomSlot, GameCanvas.carConfig[4], 1);
                        GameCanvas.drawImageAt(GameCanvas.frameImages[slot][0], 0, 0, 20);
                        GameCanvas.clearSpriteImages(slot);
                        GameCanvas.imageCache[slot] = null;
                        System.gc();
                    }
                    // This needs one int per pixel. A 40 by 30 body takes 1200 ints (4800 bytes)
                    // on top of the composite image.
                    int[] pixels = new int[width * height];
                    composite.getRGB(pixels, 0, width, 0, 0, width, height);
                    System.gc();
                    // The comparison uses the colour the device actually shows for magenta, since
                    // a display with fewer colours may not store 0xFF00FF exactly. Alpha is masked
                    // off each pixel before comparing.
                    int displayColor = GameCanvas.graphics.getDisplayColor(16711935);
                    int pixelCount = width * height;
                    for (int i = 0; i < pixelCount; ++i) {
                        if ((pixels[i] & 16777215) == displayColor) {
                            // 0x00FFFFFF has zero alpha. createRGBImage with processAlpha true
                            // makes these pixels fully transparent.
                            pixels[i] = 16777215;
                        }
                    }
                    GameCanvas.frameImages[GameCanvas.bottomSlot][0] = Image.createRGBImage(pixels, width, height, true);
                    // The shared graphics was pointed at the composite so that fillRectClipped and
                    // drawImageAt would draw into it. It must be restored before anything else
                    // draws.
                    GameCanvas.graphics = savedGraphics;
                    System.gc();
                }
                GameCanvas.imageCache[GameCanvas.bottomSlot] = null;
                break;
            }
            case 17: {
                GameCanvas.releaseTrackImages(true);
                break;
            }
            case 18: {
                GameCanvas.loadCroppedImage(112, 0, 1);
                int[] frames = new int[]{0};
                GameCanvas.cacheFrames(4, 41, 112, frames);
                GameCanvas.coin.setState(4);
                GameCanvas.clearSpriteImages(112);
                GameCanvas.imageCache[112] = null;
                System.gc();
                break;
            }
            case 19: {
                int[] frames = new int[]{2, 19};
                GameCanvas.cacheFrames(0, 15, 86, frames);
                GameCanvas.loadCroppedImage(100, 0, 1);
                int[] actorFrames = new int[]{1, 0};
                GameCanvas.cacheFrames(2, 29, 100, actorFrames);
                for (int i = 0; i < 1; ++i) {
                    GameCanvas.actors[i].setState(2);
                }
                GameCanvas.imageCache[100] = null;
                GameCanvas.clearSpriteImages(100);
                System.gc();
                System.gc();
                break;
            }
            case 20: {
                // size the shared pixel buffer for the largest animation frame
                int maxArea = 0;
                // pixelBuffer must fit the largest frame of any animation. For example, frames of
                // 24 by 32 (768) and 40 by 20 (800) give a buffer of 800 ints. If no frame has any
                // area, the buffer is not replaced and keeps whatever it held before.
                for (int i = 0; i < GameCanvas.animFrames.length; ++i) {
                    if (GameCanvas.animFrames[i] != null) {
                        for (int j = 0; j < GameCanvas.animFrames[i].length; ++j) {
                            // frameWidths[i] and frameHeights[i] must have an entry for every
                            // frame in animFrames[i].
                            int frameWidth = GameCanvas.frameWidths[i][j];
                            int frameHeight = GameCanvas.frameHeights[i][j];
                            if (frameWidth * frameHeight > maxArea) {
                                maxArea = frameWidth * frameHeight;
                            }
                        }
                    }
                }
                if (maxArea != 0) {
                    GameCanvas.pixelBuffer = new int[maxArea];
                }
                break;
            }
            case 21: {
                // This requires frameImages[currentStage] to have been loaded by the earlier image
                // steps.
                GameCanvas.backdrop = GameCanvas.frameImages[GameCanvas.currentStage][0];
                GameCanvas.frameHeight2 = GameCanvas.backdrop.getHeight();
                GameCanvas.heading = 0;
                GameCanvas.elevation = 0;
                GameCanvas.pauseTimer = 0;
                GameCanvas.startY = 100;
                GameCanvas.cameraX3 = 0;
                // These copy the values just set, so phase starts at 0 and phaseTimer at 100.
                GameCanvas.phase = GameCanvas.pauseTimer;
                GameCanvas.phaseTimer = GameCanvas.startY;
                GameCanvas.backdropX = 0;
                GameCanvas.horizonY2 = 58;
                GameCanvas.jumpHeight = 500;
                GameCanvas.horizonY = 84;
                GameCanvas.difficulty2 = -1;
                GameCanvas.shownProgress = 0;
                GameCanvas.bonus = 0;
                GameCanvas.combo = 0;
                GameCanvas.nitroProgress = 0;
                GameCanvas.level = 2;
                GameCanvas.cameraTransition = 0;
                GameCanvas.cash = 0;
                GameCanvas.difficulty = 0;
                GameCanvas.delayTicks = 0;
                GameCanvas.countdownStarted = GameCanvas.carConfig[2] == 0 && GameCanvas.bonusFlag != false ? true : false;
                GameCanvas.autoScroll = false;
                // This overrides the 0 set above, so cameraX3 starts at the player's start
                // position.
                GameCanvas.cameraX3 = GameCanvas.player.lateral;
                GameCanvas.comboCount = 0;
                GameCanvas.shownPoints = 0;
                GameCanvas.messageId = 18;
                GameCanvas.messageTimer = 0;
                GameCanvas.countdownTicks = 0;
                GameCanvas.displayBonus = 0;
                GameCanvas.bonusBase = 0;
                // sprites[31] is rebuilt in step 14 only if doorFlags[31] is set.
                GameCanvas.alertDrawer.levelData = GameCanvas.sprites[31];
                GameCanvas.alertDrawer.finished = true;
                GameCanvas.finishFlag = true;
                GameCanvas.nextSpawnSegment = 0;
                Actor.resetAll();
                GameCanvas.initBubbles();
                GameCanvas.deadlineTime = 0L;
                GameCanvas.detailLimit = 3;
                if (GameCanvas.carConfig[2] == 1) {
                    GameCanvas.courseOffset = 20;
                    GameCanvas.detailLimit = 2;
                } else if (GameCanvas.carConfig[2] == 3) {
                    GameCanvas.cash = 10000;
                    GameCanvas.level = 8;
                }
                // combo and bonus were zeroed above, but these later assignments win, so both
                // start at 1000.
                GameCanvas.cameraX = 1000;
                GameCanvas.ammo = 1000;
                GameCanvas.combo = 1000;
                GameCanvas.bonus = 1000;
                GameCanvas.bossActive = false;
                GameCanvas.boostTimer = 0;
                break;
            }
            case 22: {
                // The current player is closed before the music pak is loaded and track 6 is
                // started.
                GameCanvas.closePlayer();
                GameCanvas.loadMusicPak(4);
                GameCanvas.prepareMusic(6);
                break;
            }
            case 23: {
                // Only the cached byte entries are dropped; the imageCache array itself is kept.
                // Returning false ends the load sequence after exitRequested is set.
                if (GameCanvas.imageCache != null) {
                    for (int i = 0; i < GameCanvas.imageCache.length; ++i) {
                        GameCanvas.imageCache[i] = null;
                    }
                }
                GameCanvas.exitRequested = true;
                return false;
            }
            default: {
                break;
            }
        }
        return true;
    }

    // Drops every level resource so it can be garbage collected.
    private static void releaseAll()
    {
        int i;
        // After this, hitboxes, the per-level tables and all actors are gone, so a new level needs
        // the load steps to run again from the start.
        GameCanvas.hitboxes = null;
        GameCanvas.freeAllMusic();
        GameCanvas.backgroundImage = null;
        GameCanvas.frameLoaded = null;
        GameCanvas.dataBuffer = null;
        GameCanvas.collected = null;
        GameCanvas.doorFlags = null;
        if (GameCanvas.painterGrid != null) {
            for (i = 0; i < GameCanvas.painterGrid.length; ++i) {
                GameCanvas.painterGrid[i] = null;
            }
            GameCanvas.painterGrid = (SpriteAnimation[][])null;
        }
        GameCanvas.segmentIds = null;
        GameCanvas.segmentX = null;
        GameCanvas.segmentZ = null;
        GameCanvas.segmentY = null;
        GameCanvas.defValues = null;
        GameCanvas.dropRates = null;
        GameCanvas.expTable = null;
        GameCanvas.clipColumn = null;
        GameCanvas.columnCounts = null;
        if (GameCanvas.columnSlots != null) {
            for (i = 0; i < GameCanvas.columnSlots.length; ++i) {
                GameCanvas.columnSlots[i] = null;
            }
            GameCanvas.columnSlots = (short[][])null;
        }
        if (GameCanvas.columnDepths != null) {
            for (i = 0; i < GameCanvas.columnDepths.length; ++i) {
                GameCanvas.columnDepths[i] = null;
            }
            GameCanvas.columnDepths = (int[][])null;
        }
        GameCanvas.enemyXs = null;
        GameCanvas.enemyYs = null;
        GameCanvas.enemyVx = null;
        GameCanvas.enemyHp = null;
        GameCanvas.enemyVy = null;
        GameCanvas.enemyType = null;
        GameCanvas.tunnelFlags = null;
        GameCanvas.segmentLeft = null;
        GameCanvas.segmentRight = null;
        GameCanvas.tunnelBottom = null;
        GameCanvas.segmentTop = null;
        GameCanvas.backdrop = null;
        GameCanvas.curveTable = null;
        GameCanvas.heightTable = null;
        GameCanvas.segmentEffects = null;
        GameCanvas.cooldowns = null;
        GameCanvas.wallColors = null;
        GameCanvas.lightStarts = null;
        GameCanvas.lightEnds = null;
        GameCanvas.objectX = null;
        GameCanvas.objectY = null;
        GameCanvas.objectZ = null;
        GameCanvas.bulletData = null;
        GameCanvas.objectModes = null;
        if (GameCanvas.levelTiles != null) {
            for (i = 0; i < GameCanvas.levelTiles.length; ++i) {
                GameCanvas.levelTiles[i] = null;
            }
            GameCanvas.levelTiles = (byte[][])null;
        }
        if (GameCanvas.levelObjects != null) {
            for (i = 0; i < GameCanvas.levelObjects.length; ++i) {
                GameCanvas.levelObjects[i] = null;
            }
            GameCanvas.levelObjects = (byte[][])null;
        }
        GameCanvas.textureObjects = null;
        GameCanvas.textureValues = null;
        GameCanvas.segmentFlags = null;
        if (GameCanvas.digitImages != null) {
            for (i = 0; i < GameCanvas.digitImages.length; ++i) {
                if (GameCanvas.digitImages[i] != null) {
                    for (int j = 0; j < GameCanvas.digitImages[i].length; ++j) {
                        GameCanvas.digitImages[i][j] = null;
                    }
                }
                GameCanvas.digitImages[i] = null;
            }
            GameCanvas.digitImages = (Image[][])null;
        }
        GameCanvas.zoneSegments = null;
        GameCanvas.zoneSizes = null;
        if (GameCanvas.zoneCommands != null) {
            for (i = 0; i < GameCanvas.zoneCommands.length; ++i) {
                if (GameCanvas.zoneCommands[i] != null) {
                    int j = 0;
                    while (j < GameCanvas.zoneCommands[i].length) {
                        GameCanvas.zoneCommands[i][j] = null;
                        ++j;
                    }
                    GameCanvas.zoneCommands[i] = (short[][])null;
                }
            }
            GameCanvas.zoneCommands = (short[][][])null;
        }
        GameCanvas.lightIntensity = null;
        GameCanvas.lightRange = null;
        GameCanvas.lightOffset = null;
        // The shared SpriteAnimation objects themselves survive. Only their current image and
        // level data are dropped.
        if (GameCanvas.font != null) {
            GameCanvas.font.currentImage = null;
            GameCanvas.font.levelData = null;
        }
        if (GameCanvas.spriteDrawer != null) {
            GameCanvas.spriteDrawer.currentImage = null;
            GameCanvas.spriteDrawer.levelData = null;
        }
        if (GameCanvas.bulletSprite != null) {
            GameCanvas.bulletSprite.currentImage = null;
            GameCanvas.bulletSprite.levelData = null;
        }
        if (GameCanvas.armorItems != null) {
            GameCanvas.armorItems.currentImage = null;
            GameCanvas.armorItems.levelData = null;
        }
        if (GameCanvas.buttonRow != null) {
            GameCanvas.buttonRow.currentImage = null;
            GameCanvas.buttonRow.levelData = null;
        }
        if (GameCanvas.alertDrawer != null) {
            GameCanvas.alertDrawer.currentImage = null;
            GameCanvas.alertDrawer.levelData = null;
        }
        if (GameCanvas.bgPainter != null) {
            GameCanvas.bgPainter.currentImage = null;
            GameCanvas.bgPainter.levelData = null;
        }
        GameCanvas.pixelBuffer = null;
        if (GameCanvas.player != null) {
            GameCanvas.player.release();
            GameCanvas.player = null;
        }
        if (GameCanvas.coin != null) {
            GameCanvas.coin.release();
            GameCanvas.coin = null;
        }
        if (GameCanvas.backgroundSprite != null) {
            GameCanvas.backgroundSprite.release();
            GameCanvas.backgroundSprite = null;
        }
        if (GameCanvas.helperSprite != null) {
            GameCanvas.helperSprite.release();
            GameCanvas.helperSprite = null;
        }
        if (GameCanvas.actors != null) {
            for (i = 0; i < GameCanvas.actors.length; ++i) {
                if (GameCanvas.actors[i] != null) {
                    GameCanvas.actors[i].release();
                    GameCanvas.actors[i] = null;
                }
            }
            GameCanvas.actors = null;
        }
        if (GameCanvas.cars != null) {
            for (i = 0; i < GameCanvas.cars.length; ++i) {
                if (GameCanvas.cars[i] != null) {
                    GameCanvas.cars[i].release();
                    GameCanvas.cars[i] = null;
                }
            }
            GameCanvas.cars = null;
        }
        if (GameCanvas.activeSprites != null) {
            for (i = 0; i < GameCanvas.activeSprites.length; ++i) {
                if (GameCanvas.activeSprites[i] != null) {
                    GameCanvas.activeSprites[i].release();
                    GameCanvas.activeSprites[i] = null;
                }
            }
            GameCanvas.activeSprites = null;
        }
        // Actor.emitters is static, so one table serves every actor and is cleared once here.
        if (Actor.emitters != null) {
            for (i = 0; i < Actor.emitters.length; ++i) {
                Actor.emitters[i] = null;
            }
            Actor.emitters = (int[][])null;
        }
        if (GameCanvas.animFrames != null) {
            for (i = 0; i < GameCanvas.animFrames.length; ++i) {
                if (GameCanvas.animFrames[i] != null) {
                    for (int j = 0; j < GameCanvas.animFrames[i].length; ++j) {
                        GameCanvas.animFrames[i][j] = null;
                    }
                    GameCanvas.animFrames[i] = (int[][])null;
                }
            }
            GameCanvas.animFrames = (int[][][])null;
        }
        if (GameCanvas.frameWidths != null) {
            for (i = 0; i < GameCanvas.frameWidths.length; ++i) {
                GameCanvas.frameWidths[i] = null;
            }
            GameCanvas.frameWidths = (int[][])null;
        }
        if (GameCanvas.frameHeights != null) {
            for (i = 0; i < GameCanvas.frameHeights.length; ++i) {
                GameCanvas.frameHeights[i] = null;
            }
            GameCanvas.frameHeights = (int[][])null;
        }
        if (GameCanvas.frameOffsetX != null) {
            for (i = 0; i < GameCanvas.frameOffsetX.length; ++i) {
                GameCanvas.frameOffsetX[i] = null;
            }
            GameCanvas.frameOffsetX = (int[][])null;
        }
        if (GameCanvas.frameOffsetY != null) {
            for (i = 0; i < GameCanvas.frameOffsetY.length; ++i) {
                GameCanvas.frameOffsetY[i] = null;
            }
            GameCanvas.frameOffsetY = (int[][])null;
        }
        if (GameCanvas.frameDurations != null) {
            for (i = 0; i < GameCanvas.frameDurations.length; ++i) {
                GameCanvas.frameDurations[i] = null;
            }
            GameCanvas.frameDurations = (int[][])null;
        }
        if (GameCanvas.sprites != null) {
            for (i = 0; i < GameCanvas.sprites.length; ++i) {
                // Entry 0 of sprites is kept across levels, and the sprites array itself is never
                // nulled.
                if (GameCanvas.sprites[i] != null && i != 0) {
                    GameCanvas.sprites[i].release();
                    GameCanvas.sprites[i] = null;
                }
            }
        }
        if (GameCanvas.frameImages != null) {
            for (i = 0; i < GameCanvas.frameImages.length; ++i) {
                // Slot 40 keeps its images across levels; every other loaded slot is cleared.
                if (GameCanvas.frameImages[i] == null || i == 40) continue;
                GameCanvas.clearSpriteImages(i);
            }
        }
        GameCanvas.unloadText();
        if (GameCanvas.imageCache != null) {
            for (i = 0; i < GameCanvas.imageCache.length; ++i) {
                GameCanvas.imageCache[i] = null;
            }
        }
        // All references are cut before this call, so the collection can reclaim the level data.
        System.gc();
    }
}
