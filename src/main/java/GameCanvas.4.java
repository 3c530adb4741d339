import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * This is the target of the drawing helpers. Stage 17 points it at offscreen images for a
     * while.
     */
    /**
     * Indexed [car][part][value] and filled by loadCarData. It is null after unloadStage.
     */
    public static int[][][] carData;
    public static int[][] ACTION_CELL_FRAMES = {
            {0, 3}, {0, 3}, {0, 3}, {0, 3}, {1, 3}, {0, 1}, {2, 3}, {0, 3}
    };
    public static int[][] ACTION_FRAME_MAP = {
            {0, 1, 0, 0}, {0, 1, 0, 0},
            {0, 1, 0, 0}, {0, 1, 0, 0},
            {0, 2, 0, 0}, {0, 0, 0, 0},
            {0, 2, 3, 0}, {0, 2, 3, 0},
            {0, 2, 3, 0}, {0, 2, 3, 0}
    };
    public static int missionIndex;
    public static int raceTimer;
    public static Image[][][] frameImages2;
    public static int[] hitboxes;
    public static int skyColor;
    public static int shoulderWidth;
    public static byte laneCount;
    public static int roadMargin;
    public static int laneWidth;
    public static int firstLaneOffset;
    public static int openLaneCount;
    public static int freeLaneCount;
    public static int blockedLanes;
    public static int laneMask;
    public static int segmentCount;
    public static byte[] segmentEffects;
    public static boolean laneFlag;
    public static short zoneCount;
    public static byte[] zoneSizes;
    public static short[][][] zoneCommands;
    public static int[] zoneSegments;
    public static byte[][] levelTiles;
    public static byte[][] levelObjects;
    public static int[] objectX;
    public static int[] objectY;
    public static int[] objectZ;
    public static byte[] bulletData;
    public static byte[] objectModes;
    public static short textureCount;
    public static byte[] textureObjects;
    public static short[] textureValues;
    public static int lightCount;
    public static short[] lightStarts;
    public static short[] lightEnds;
    public static int[] lightIntensity;
    public static int[] lightRange;
    public static int[] lightOffset;
    public static byte ambientVolume;
    public static boolean hasNitro;
    public static boolean hasBoost;
    /**
     * These are vertical shifts, in pixels, for sprites 4 to 11 when stage 17 draws their strips.
     */
    public static byte[] pitchSteps = {9, 9, 14, 12, 5, 9, 6, 9};
    /**
     * These are the prices shown on stage 17 strips from index height upward.
     */
    /**
     * These are sprite indices for the 10 menu entries. Stage 9 loads them and unloadStage
     * releases them.
     */

    private static void loadStage(int stage, boolean init) {
        int i;
        switch(stage) {
            case 0:
                loadSpriteBytes("/SPRITE.pak", 1);
                break;
            case 1:
                loadSpriteBytes("/SPRITE.pak", 2);
                loadSpriteBytes("/SPRITE.pak", 3);
                break;
            case 2:
                // Sprites 4 to 11 are the ones stage 17 later turns into strips.
                for (i = 0; i < 8; i++) {
                    loadSpriteBytes("/SPRITE.pak", 4+i);
                }
                break;
            case 3:
                loadSpriteBytes("/SPRITE.pak", 40);
                break;
            case 4:
                loadSpriteBytes("/SPRITE.pak", 41);
                break;
            case 5:
                loadSpriteBytes("/SPRITE.pak", 42);
                break;
            case 6:
                loadSpriteBytes("/SPRITE.pak", 51);
                break;
            case 7:
                loadSpriteBytes("/SPRITE.pak", 43);
                loadSpriteBytes("/SPRITE.pak", 44);
                loadSpriteBytes("/SPRITE.pak", 45);
                loadSpriteBytes("/SPRITE.pak", 46);
                loadSpriteBytes("/SPRITE.pak", 47);
                loadSpriteBytes("/SPRITE.pak", 48);
                loadSpriteBytes("/SPRITE.pak", 49);
                loadSpriteBytes("/SPRITE.pak", 50);
                break;
            case 8:
                loadSpriteBytes("/SPRITE.pak", 52);
                loadSpriteBytes("/SPRITE.pak", 53);
                loadSpriteBytes("/SPRITE.pak", 54);
                break;
            case 9:
                for (i = 0; i < 10; ++i) {
                    for (int j = 0; j < carResourceIds[i].length; ++j) {
                        loadSpriteBytes("/SPRITE.pak", carResourceIds[i][j]);
                    }
                }
                loadSpriteBytes("/SPRITE.pak", 112);
                break;
            case 10:
                if (init) {
                    // Sprites 0 to 3 are built only on init. unloadStage(false) keeps them, while
                    // sprite 4 is released on every unload and so is always rebuilt.
                    sprites[0] = new LevelData(0);
                    sprites[1] = new LevelData(1);
                    sprites[2] = new LevelData(2);
                    sprites[3] = new LevelData(3);
                }
                sprites[4] = new LevelData(4);
                // unloadStage clears both renderers' sprite references, so this stage must run
                // again before text or the enemy is drawn.
                font.levelData = sprites[0];
                spriteDrawer.levelData = sprites[3];
                break;
            case 11:
                for (i = 0; i < 10; ++i) {
                    sprites[5+i] = new LevelData(5+i);
                }
                sprites[41] = new LevelData(41);
                break;
            case 12:
                if (init) {
                    textTable = loadTextTable(0);
                }
                break;
            case 13:
                if (init) {
                    loadMusicPak(2);
                }
                break;
            case 14:
                loadCarData();
                // Unlocks and records are synced only after assets have been loaded once.
                if (assetsLoaded) {
                    checkUnlocks();
                    syncRecords(true);
                }
                break;
            case 15:
                // The garbage collector runs only after the open resource is closed.
                closeResource();
                System.gc();
                break;
            case 16:
                loadCroppedImage(40, 0, 3);
                loadCroppedImage(40, 1, 3);
                loadCroppedImage(40, 2, 3);
                break;
            case 17:
                Graphics gBackup = graphics;/* backup graphics */
                for (i = 0; i < 8; ++i) {
                    Image image = Image.createImage(128, 18);
                    graphics = image.getGraphics();/* draw into an offscreen image */

                    // Entries from height upward get a black strip with text and their
                    // enginePowerThresholds price. Lower entries get their own image shifted up by
                    // pitchSteps[i].
                    if (i >= unlockedTracks) {
                        graphics.setColor(0x000000);
                        fillRectClipped(0, 0, 128, 18);
                        String s = new StringBuffer().append(new String(textTable[93])).append(" ").append(trackUnlockScores[i]).append(" $").toString();
                        font.levelData = sprites[0];
                        font.variant = 0;
                        drawTextAt(s, 0, 64, 7, 3);
                    } else {
                        loadCroppedImage(4+i, 0, 1);
                        drawImageAt(frameImages[4+i][0], 0, 0-pitchSteps[i], 20);
                        clearSpriteImages(4+i);
                    }
                    // The 128x18 strip replaces frame 0 of sprite 4+i. The raw bytes are dropped
                    // because the strip no longer needs them.
                    frameImages[4+i][0] = image;
                    imageCache[4+i] = null;
                }
                graphics = gBackup;/* restore graphics */
                break;
            case 18:
                loadCroppedImage(2, 0, 1);
                loadCroppedImage(3, 0, 1);

                loadCroppedImage(42, 0, 1);

                loadCroppedImage(51, 0, 3);
                loadCroppedImage(51, 1, 3);
                loadCroppedImage(51, 2, 3);

                loadCroppedImage(41, 0, 3);
                loadCroppedImage(41, 1, 3);
                loadCroppedImage(41, 2, 3);

                // Frames are cut from the cached bytes first, and only then are the bytes for 41
                // and 51 released. Reversing this order would leave nothing to crop from.
                imageCache[41] = null;
                imageCache[51] = null;
                break;
            default:
                break;
        }
    }

    private static void unloadStage(boolean all) {
        if (all) freeAllMusic();
        // The renderers drop their references first, so the sprites released below are not still
        // reachable through them.
        font.currentImage = null;
        font.levelData = null;
        spriteDrawer.currentImage = null;
        spriteDrawer.levelData = null;

        // Only a full unload releases sprites 1 to 3 and stops music. Sprite 0 is never released
        // here, since the font is set back to it.
        if (all) {
            if (sprites[1] != null) {
                sprites[1].release();
                sprites[1] = null;
            }
            if (sprites[2] != null) {
                sprites[2].release();
                sprites[2] = null;
            }
            if (sprites[3] != null) {
                sprites[3].release();
                sprites[3] = null;
            }
        }

        if (sprites[4] != null) {
            sprites[4].release();
            sprites[4] = null;
        }
        for (int i = 0; i < 10; ++i) {
            if (sprites[5+i] != null) {
                sprites[5+i].release();
                sprites[5+i] = null;
            }
        }
        if (sprites[41] != null) {
            sprites[41].release();
            sprites[41] = null;
        }

        clearSpriteImages(1);
        clearSpriteImages(2);
        clearSpriteImages(3);
        clearSpriteImages(51);
        clearSpriteImages(42);
        clearSpriteImages(41);
        for (int i = 0; i < 8; ++i) {
            clearSpriteImages(43+i);
        }
        for (int i = 0; i < 3; ++i) {
            clearSpriteImages(52+i);
        }
        for (int i = 0; i < 8; ++i) {
            clearSpriteImages(4+i);
        }
        for (int i = 0; i < 10; ++i) {
            for (int j = 0; j < carResourceIds[i].length; ++j) clearSpriteImages(carResourceIds[i][j]);
        }

        if (carData != null) {
            for (int i = 0; i < 10; ++i) {
                if (carData[i] != null) {
                    for (int j = 0; j < carData[i].length; ++j) carData[i][j] = null;
                    carData[i] = null;
                }
            }
            carData = null;
        }

        if (all) {
            if (imageCache[40] != null) loadCroppedImage(40, 3, 1);
            unloadText();
            font.levelData = sprites[0];
            font.variant = 0;
        }

        for (int i = 0; i < imageCache.length; i++) {
            imageCache[i] = null;
        }
        System.gc();
    }
    private static void resetHud() {
        // Frame 3 of image 40 is cut only while its raw bytes are still cached.
        if (imageCache[40] != null) loadCroppedImage(40, 3, 1);
        font.levelData = sprites[0];
        font.variant = 0;
    }
    /**
     * CAR.pak holds 10 records. Each becomes 34 arrays: [0] a 7-value header, [1] to [32] triples
     * of unsigned shorts, and [33] a palette whose size is stored in header slot 6. A failed read
     * leaves that car partly filled and moves on to the next.
     */
    private static void loadCarData()
    {
        carData = new int[10][][];
        loadResource("/CAR.pak");
        for(int p=0; p<10; ++p) {
            carData[p] = new int[34][];
            seekResource(p);
            try
            {
                skipBytes(23);
                carData[p][0] = new int[7];
                carData[p][0][0] = readUnsignedShort();
                int temp = readUnsignedShort();
                // one packed value holds three fields of 4, 2 and 10 bits
                carData[p][0][1] = (temp & 0xF000) >> 12;
                carData[p][0][2] = (temp &  0x0C00) >> 10;
                carData[p][0][3] = (temp &  0x03FF);
                carData[p][0][4] = readByte();
                carData[p][0][5] = readUnsignedShort();

                for(int i=1; i<33; ++i) {
                    carData[p][i] = new int[3];
                    for(int j=0; j<3; ++j) {
                        carData[p][i][j] = readUnsignedShort();
                    }
                }

                int numColors = readUnsignedByte();
                carData[p][0][6] = numColors;
                carData[p][33] = new int[numColors];

                // opaque ARGB colours built from three bytes each
                for(int i=0; i<numColors; ++i) {
                    carData[p][33][i] = (int)0xFF000000 | (readUnsignedByte()<<16) | ((readUnsignedByte() & 0xFF)<<8) | (readUnsignedByte() & 0xFF );
                }
            }
            catch (Exception ex) {}
        }
        closeResource();
    }
    private static byte[][] loadTextTable(int f) {
        byte t[][] = null;
        loadResource("/TEXT.pak");
        seekResource(f);
        try
        {
            // The file gives an entry count, then each string as a length followed by its bytes. A
            // count or length of 0x8000 or more turns negative through the short cast, and the
            // allocation throws. The table then comes back null or with null entries.
            t = new byte[(short) readUnsignedShort()][];
            for(int p=0; p<t.length; p++) {
                byte s[];
                readBytes(s = new byte[(short) readUnsignedShort()], s.length);
                t[p] = s;
            }
        }
        catch (Exception ex) {}
        closeResource();
        return t;
    }
    private static void unloadText() {
        if (textTable != null) {
            for (int i = 0; i < textTable.length; ++i) {
                textTable[i] = null;
            }
            textTable = null;
        }
    }
    /**
     * Fields are read strictly in file order. Any read failure abandons the rest, leaving later
     * fields with the previous track's values. The resource is still closed afterwards.
     */
    private static void loadTrack(int p)
    {
        loadResource("/TRACK.pak");
        seekResource(p);
        hitboxes = new int[6];

        try{
            hitboxes[0] = readUnsignedByte();
            // Three bytes 0x12, 0x34, 0x56 give the opaque colour 0xFF123456.
            skyColor = (int)0xFF000000 | (readUnsignedByte()<<16) | ((readUnsignedByte() & 0xFF)<<8) | (readUnsignedByte() & 0xFF );
            groundColor = (int)0xFF000000 | (readUnsignedByte()<<16) | ((readUnsignedByte() & 0xFF)<<8) | (readUnsignedByte() & 0xFF );
            nearFogColor = (int)0xFF000000 | (readUnsignedByte()<<16) | ((readUnsignedByte() & 0xFF)<<8) | (readUnsignedByte() & 0xFF );
            fogColor = (int)0xFF000000 | (readUnsignedByte()<<16) | ((readUnsignedByte() & 0xFF)<<8) | (readUnsignedByte() & 0xFF );
            fogStart = readUnsignedShort();
            hitboxes[1] = readUnsignedByte();
            hitboxes[2] = readUnsignedByte();
            hitboxes[3] = readUnsignedShort();
            hitboxes[4] = readUnsignedShort();
            hitboxes[5] = readUnsignedShort();

            // nine bytes that are skipped
            readUnsignedByte();
            readUnsignedByte();
            readUnsignedByte();
            readUnsignedByte();
            readUnsignedByte();
            readUnsignedByte();
            readUnsignedByte();
            readUnsignedByte();
            readUnsignedByte();
            roadHalfWidth = readUnsignedShort();
            shoulderWidth = readUnsignedShort();
            readUnsignedShort();
            speedLineColor = (int)0xFF000000 | (readUnsignedByte()<<16) | ((readUnsignedByte() & 0xFF)<<8) | (readUnsignedByte() & 0xFF );
            speedLineColorAlt = (int)0xFF000000 | (readUnsignedByte()<<16) | ((readUnsignedByte() & 0xFF)<<8) | (readUnsignedByte() & 0xFF );
            byte temp;
            // low 7 bits: lane count, high bit: flag
            laneCount = (byte)((temp = (byte)readUnsignedByte()) & 0x7F);
            laneFlag = (temp & 0x80) != 0;
            cooldowns = new byte[laneCount];
            int tmp = (byte)readUnsignedByte();
            roadMargin = roadHalfWidth*2*8 / 100;
            // Each lane's width is its share of twice the road width after the 16% margin. With
            // roadWidth 1000 and three lanes: margin 160, laneWidth (840*2)/3 = 560,
            // firstLaneOffset -560-280+280 = -560, so the lane centres are -560, 0 and 560. A
            // laneCount of 0 throws here, and the rest of the track is not read.
            laneWidth = (roadHalfWidth - roadMargin)*2 / laneCount;
            if (laneCount == 2) firstLaneOffset = -laneWidth;
            else if (laneCount == 3) firstLaneOffset = -laneWidth -(laneWidth/2);
            else if (laneCount == 4) firstLaneOffset = -2*laneWidth;
            firstLaneOffset += laneWidth/2;
            // high nibble and low nibble are lane bit masks
            blockedLanes = (byte)((tmp & 0xF0)>>>4) & 0xF;
            laneMask = (byte)(tmp & 0x0F);

            openLaneCount = 0;
            freeLaneCount = 0;
            for (int i = 0; i < laneCount; i++)
            {
                if ((((laneMask >> i) & 1) == 1))
                {
                    ++openLaneCount;
                }
            }
            for (int i = 0; i < laneCount; i++)
            {
                // Free lanes are lanes in laneMask that are not also in blockedLanes. A byte of
                // 0x2B with four lanes gives blockedLanes 0b0010 and laneMask 0b1011, so
                // openLaneCount is 3 and freeLaneCount is 2. Bits at or above laneCount are never
                // counted.
                if ((((laneMask & ~blockedLanes) >> i) & 1) == 1)
                {
                    ++freeLaneCount;
                }
            }
            barColor = (int)0xFF000000 | (readUnsignedByte()<<16) | ((readUnsignedByte() & 0xFF)<<8) | (readUnsignedByte() & 0xFF );

            segmentCount = readUnsignedShort();
            curveTable = new byte[segmentCount];
            heightTable = new byte[segmentCount];
            segmentEffects = new byte[segmentCount];
            for (int i = 0; i < segmentCount; ++i) {
                // The cast back to byte keeps only the low 8 bits after the shift, so only stored
                // values from -32 to 31 come out as four times their value.
                curveTable[i] = (byte)(readByte()<<2);
                heightTable[i] = (byte)(readByte()<<2);
                segmentEffects[i] = (byte)readByte();
            }

            tunnelWallColorA = (int)0xFF000000 | (readUnsignedByte()<<16) | ((readUnsignedByte() & 0xFF)<<8) | (readUnsignedByte() & 0xFF );
            tunnelRoofColorA = (int)0xFF000000 | (readUnsignedByte()<<16) | ((readUnsignedByte() & 0xFF)<<8) | (readUnsignedByte() & 0xFF );
            tunnelWallColorB = (int)0xFF000000 | (readUnsignedByte()<<16) | ((readUnsignedByte() & 0xFF)<<8) | (readUnsignedByte() & 0xFF );
            tunnelRoofColorB = (int)0xFF000000 | (readUnsignedByte()<<16) | ((readUnsignedByte() & 0xFF)<<8) | (readUnsignedByte() & 0xFF );
            archColor = (int)0xFF000000 | (readUnsignedByte()<<16) | ((readUnsignedByte() & 0xFF)<<8) | (readUnsignedByte() & 0xFF );
            tunnelHeight = readUnsignedShort();
            archThickness = readUnsignedShort();
            archSideWidth = readUnsignedShort();
            wallOffset = readUnsignedShort();
            wallFrontShade = readUnsignedShort();
            wallDarkShade = readUnsignedShort();
            wallLightShade = readUnsignedShort();
            lightCount = readUnsignedShort();
            if (lightCount != 0) {
                wallColors = new int[lightCount];
                lightStarts = new short[lightCount];
                lightEnds = new short[lightCount];

                for (int i = 0; i < lightCount; ++i) {
                    wallColors[i] = (int)0xFF000000 | (readUnsignedByte()<<16) | ((readUnsignedByte() & 0xFF)<<8) | (readUnsignedByte() & 0xFF );
                    lightStarts[i] = (short)readShort();
                    lightEnds[i] = (short)readShort();
                }
            } else {
                wallColors = null;
                lightStarts = null;
                lightEnds = null;
            }

            // There is one record per object: six index bytes, three unsigned shorts for position,
            // then two signed bytes.
            int pc = readUnsignedShort();
            objectX = new int[pc];
            objectY = new int[pc];
            objectZ = new int[pc];
            bulletData = new byte[pc];
            objectModes = new byte[pc];
            levelTiles = new byte[pc][];
            levelObjects = new byte[pc][];
            for (int i = 0; i < pc; i++) {

                // 0xFF marks an unused entry
                int tmp1 = ((tmp = readUnsignedByte()) == 0xFF)
                        ? -1 : (byte)tmp;
                int tmp2 = ((tmp = readUnsignedByte()) == 0xFF)
                        ? -1 : (byte)tmp;
                int tmp3 = ((tmp = readUnsignedByte()) == 0xFF)
                        ? -1 : (byte)tmp;
                int tmp4 = ((tmp = readUnsignedByte()) == 0xFF)
                        ? -1 : (byte)tmp;
                int tmp5 = ((tmp = readUnsignedByte()) == 0xFF)
                        ? -1 : (byte)tmp;
                int tmp6 = ((tmp = readUnsignedByte()) == 0xFF)
                        ? -1 : (byte)tmp;


                // A tile record exists only when its first byte is used. An object record exists
                // when any of its three bytes is used.
                if (tmp1 != -1) {
                    levelTiles[i] = new byte[3];
                    levelTiles[i][0] = (byte)(tmp1);
                    levelTiles[i][1] = (byte)(tmp2);
                    levelTiles[i][2] = (byte)(tmp3);
                }

                if (tmp4 != -1 || tmp5 != -1 || tmp6 != -1) {
                    levelObjects[i] = new byte[3];
                    levelObjects[i][0] = (byte)(tmp4);
                    levelObjects[i][1] = (byte)(tmp5);
                    levelObjects[i][2] = (byte)(tmp6);
                }

                objectX[i] = readUnsignedShort();
                objectY[i] = readUnsignedShort();
                objectZ[i] = readUnsignedShort();

                bulletData[i] = (byte)readByte();
                objectModes[i] = (byte)readByte();
                // Rescales objectY by 900*512/(screenScale*100). With screenScale 512, a stored
                // 100 becomes 900. The intermediate product fits in an int only while objectY is
                // at most 4660, and a screenScale of 0 throws and ends parsing.
                objectY[i] = objectY[i]*900*512 / (focalLength*100);
            }

            // The command type decides the record length: types 0 to 4 take 3, 4, 6, 4 and 2
            // values after the type byte. Any other type leaves the entry null and reads nothing
            // more for it, so the stream loses sync. Values at or above 0x8000 read as unsigned
            // shorts turn negative once stored as short.
            zoneCount = readShort();
            zoneSizes = new byte[zoneCount];
            zoneCommands = new short[zoneCount][][];
            zoneSegments = new int[zoneCount];
            for (int i = 0; i < zoneCount; i++)
            {
                zoneSizes[i] = (byte)readByte();
                zoneCommands[i] = new short[zoneSizes[i]][];
                zoneSegments[i] = readUnsignedShort();
                for (int j = 0; j < zoneSizes[i]; j++)
                {
                    // the leading type byte decides how many values follow
                    byte flag = (byte)readByte();
                    if (flag == 0)
                    {
                        zoneCommands[i][j] = new short[4];
                        zoneCommands[i][j][0] = flag;
                        zoneCommands[i][j][1] = (short)readUnsignedByte();
                        zoneCommands[i][j][2] = (short)readUnsignedByte();
                        zoneCommands[i][j][3] = (short)readUnsignedByte();
                    }
                    else if (flag == 1)
                    {
                        zoneCommands[i][j] = new short[5];
                        zoneCommands[i][j][0] = flag;
                        zoneCommands[i][j][1] = (short)readUnsignedShort();
                        zoneCommands[i][j][2] = (short)readUnsignedShort();
                        zoneCommands[i][j][3] = (short)readUnsignedShort();
                        zoneCommands[i][j][4] = (short)readUnsignedShort();
                    }
                    else if (flag == 2)
                    {
                        zoneCommands[i][j] = new short[7];
                        zoneCommands[i][j][0] = flag;
                        zoneCommands[i][j][1] = (short)readUnsignedShort();
                        zoneCommands[i][j][2] = (short)readUnsignedShort();
                        zoneCommands[i][j][3] = (short)readUnsignedShort();
                        zoneCommands[i][j][4] = (short)readUnsignedShort();
                        zoneCommands[i][j][5] = (short)readUnsignedShort();
                        zoneCommands[i][j][6] = (short)readUnsignedShort();
                    }
                    else if (flag == 3)
                    {
                        zoneCommands[i][j] = new short[5];
                        zoneCommands[i][j][0] = flag;
                        zoneCommands[i][j][1] = (short)readUnsignedShort();
                        zoneCommands[i][j][2] = (short)readUnsignedShort();
                        zoneCommands[i][j][3] = (short)readUnsignedShort();
                        zoneCommands[i][j][4] = (short)readUnsignedShort();
                    }
                    else if (flag == 4)
                    {
                        zoneCommands[i][j] = new short[3];
                        zoneCommands[i][j][0] = flag;
                        zoneCommands[i][j][1] = (short)readUnsignedShort();
                        zoneCommands[i][j][2] = (short)readUnsignedShort();
                    }
                }
            }

            textureCount = (short)readUnsignedShort();
            textureObjects = new byte[textureCount];
            textureValues = new short[textureCount];
            for (int i = 0; i < textureCount; i++)
            {
                textureObjects[i] = (byte)readUnsignedByte();
                textureValues[i] = (short)readUnsignedShort();
            }

            segmentFlags = new short[segmentCount];
            for (int i = 0; i < segmentCount; i++)
            {
                int chk;

                // An entry whose top nibble is 0x6 refers to an object through textureObjects,
                // indexed by its low 11 bits. That object must have a levelObjects record; a null
                // one throws and parsing stops.
                if (((chk = readUnsignedShort()) & 0xF000) == 0x6000)
                {
                    int l = textureObjects[(chk & 0x07FF)] & 0xFF;
                    byte jump = levelObjects[l][2];
                    // with car setting 1 or 3 only object types 0 and 1 are kept
                    if (carConfig[2] == 1 || carConfig[2] == 3)
                    {
                        if ((jump != 0) && (jump != 1))
                        {

                            // A zero here drops the object from this segment while keeping the
                            // loop in step with the file.
                            segmentFlags[i] = 0;
                            continue;
                        }
                    }
                }
                segmentFlags[i] = (short)chk;
            }

            // Slots 0 to 4 are kept for other uses. Object i uses slot 5+i, matching
            // loadSpriteFrames(5+i, ...) in releaseTrackImages.
            frameImages2 = new Image[5+pc][][];
            animFrames = new int[5+pc][][];
            frameWidths = new int[5+pc][];
            frameHeights = new int[5+pc][];
            frameOffsetX = new int[5+pc][];
            frameOffsetY = new int[5+pc][];
            frameDurations = new int[5+pc][];

            // The signed byte limits the emitter count to 0 to 127; a larger stored value makes
            // the array size negative. The two extra rows beyond those read stay zeroed.
            ambientVolume = (byte)readUnsignedByte();
            Actor.emitters = new int[ambientVolume+2][];
            for (int i = 0; i < ambientVolume+2; ++i) {
                Actor.emitters[i] = new int[7];
            }
            for (int i = 0; i < ambientVolume; ++i) {
                Actor.emitters[i][0] = readUnsignedByte();
                Actor.emitters[i][1] = readUnsignedShort();
                Actor.emitters[i][2] = readUnsignedByte();
                // Field 5 comes before field 3 in the file. Field 4 starts as a copy of field 5,
                // and field 6 starts at -1.
                Actor.emitters[i][5] = readUnsignedByte();
                Actor.emitters[i][3] = readUnsignedShort();
                Actor.emitters[i][4] = Actor.emitters[i][5];
                Actor.emitters[i][6] = -1;

                // Field 0 is scaled from hundredths to 256ths, so 50 becomes 128. Field 2 is
                // multiplied by 1000.
                Actor.emitters[i][0] = (short)((Actor.emitters[i][0] << 8) / 100);
                Actor.emitters[i][2] = Actor.emitters[i][2] * 1000;
            }

            lightIntensity = new int[3];
            // These are fixed defaults, not read from the file: intensity 76800, range 32768, and
            // offsets 0, 512 and 1280.
            lightIntensity[0] = 75*1024;
            lightIntensity[1] = 75*1024;
            lightIntensity[2] = 75*1024;
            lightRange = new int[3];
            lightRange[0] = 32*1024;
            lightRange[1] = 32*1024;
            lightRange[2] = 32*1024;
            lightOffset = new int[3];
            lightOffset[0] = 0;
            lightOffset[1] = 512;
            lightOffset[2] = 1*1024+256;

            hasNitro = false;
            hasBoost = false;
        }
        catch (Exception ex)
        {
        }

        closeResource();
    }
    /**
     * A true argument builds the frames and then sets levelTiles to null, so calling this again
     * after that would throw at its first loop. A false argument only registers each tile's index
     * and its optional stacked entry.
     */
    private static void releaseTrackImages(boolean unloadEverything) {
        int[] colors = new int[1];
        if (unloadEverything) {
            for (int i = 0; i < levelTiles.length; ++i) {
                if ((levelTiles[i]) != null) {
                    byte sprite;
                    // Each missing tile image is cropped and its raw bytes dropped at once, one at
                    // a time, to keep peak memory down.
                    if (frameImages[sprite = levelTiles[i][1]][0] == null) {
                        loadCroppedImage(sprite, 0, 1);
                        imageCache[sprite] = null;
                    }
                }
            }
            System.gc();
        }

        for (int i = 0; i < levelTiles.length; ++i) {
            if ((levelTiles[i]) != null) {
                byte index = levelTiles[i][0], bulletIndex = levelTiles[i][1], yOffset = levelTiles[i][2];
                if (unloadEverything) {
                    // The third tile byte is passed through a single reused one-element array.
                    colors[0] = yOffset;
                    cacheFrames(5+i, index, bulletIndex, colors);
                } else {
                    setFlag(bulletIndex, true, -1);
                    addSlotEntry(index, null);
                }
                // Bit 0x02 of bulletData together with a non-negative first object byte marks a
                // second entry to register.
                if ((bulletData[i] & 0x02) != 0) {
                    if (levelObjects[i] != null) {
                        byte stackHeight = levelObjects[i][0], stackX = levelObjects[i][1];
                        if (stackHeight >= 0) {
                            if (!unloadEverything) {
                                setFlag(stackX, false, 0);
                                addSlotEntry(stackHeight, null);
                            }
                        }
                    }
                }
            }
        }
        if (unloadEverything) {
            for (int i = 0; i < levelTiles.length; ++i) {
                if (levelTiles[i] != null) {
                    byte bulletIndex;
                    // The tile images are released once their frames have been built in the loop
                    // above.
                    if (frameImages[bulletIndex = levelTiles[i][1]][0] != null) {
                        clearSpriteImages(bulletIndex);
                    }
                    levelTiles[i] = null;
                }
            }
            levelTiles = null;
        }
        System.gc();
    }
}
