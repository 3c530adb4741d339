import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas whose static fields hold shared game state, which the loaders below fill from .pak
 * resources.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static int cursor;
    public static int ammo2;
    public static short[][] fontIndex;

    /**
     * Reads record carIndex of CAR.pak in a fixed field order. Any exception stops reading
     * silently, leaving the remaining fields as they were.
     */
    private static void loadCarData(int carIndex, Actor actor, int[] out, boolean loadUpgrades) {
        loadResource("/CAR.pak");
        seekResource(carIndex);
        actor.resetTo(0, 0);
        try {
            out[0] = readUnsignedByte();
            out[1] = readUnsignedByte();
            for(int i = 0; i <= 4; i++) {
                int value = readUnsignedByte();
                if(value > 127) {
                    // Makes the byte signed, so 200 becomes -56; the shift below then stores it as
                    // -14336.
                    value = -(256 - value);
                }
                actor.handling[i] = value << 8;
            }
            for(int i = 0; i <= 4; i++) {
                int value;
                if(i == 1) {
                    value = readUnsignedShort();
                } else {
                    value = readUnsignedByte() * 2;
                }
                // Rounds value*2560/36 to the nearest integer, since 18 is half of 36. For
                // example, 100 gives (256000+18)/36 = 7111. Only index 1 is a 16-bit value; the
                // others are doubled bytes.
                actor.speeds[i] = (value * 2560 + 18) / 36;
            }
            actor.stats = new short[10];
            actor.stats[0] = (short) (readUnsignedByte() * 10);
            actor.stats[1] = (short) (readUnsignedByte() * 10);
            actor.stats[2] = (short) (readUnsignedByte() * 100);
            actor.stats[3] = (short) (readUnsignedByte() * 100);
            actor.stats[4] = (short) readUnsignedByte();
            actor.stats[5] = (short) (readUnsignedByte() * 10);
            actor.stats[6] = (short) (readUnsignedByte() * 10);
            actor.stats[7] = (short) readUnsignedByte();
            actor.stats[8] = (short) readUnsignedByte();
            actor.stats[9] = (short) readUnsignedByte();


            skipBytes(7);
            if(!loadUpgrades) {
                // This is 192 bytes either way (96 skipped plus 48 shorts), so the variant byte is
                // read at the same offset whether or not upgrades are applied.
                skipBytes(48 * 4);
            } else {
                // читаем модификаторы
                // сохраняем копии параметров, к которым применяется эффект
                short[] actParams = new short[actor.stats.length];
                // These are copies of the unmodified values, so each effect is a percentage of the
                // base and effects do not compound.
                System.arraycopy(actor.stats, 0, actParams, 0, actParams.length);
                int[] actPrams2 = new int[actor.handling.length];
                System.arraycopy(actor.handling, 0, actPrams2, 0, actPrams2.length);
                int[] actPrams3 = new int[actor.speeds.length];
                System.arraycopy(actor.speeds, 0, actPrams3, 0, actPrams3.length);

                // изменяем параметры автомобиля согласно выбранным модификаторам
                skipBytes(16 * 6);
                short[] event = new short[16 * 3];

                for(int i = 0; i < 16 * 3; i++) {
                    event[i] = readShort();
                }

                // старшие 3 бита - тип эффекта, младшие 13 бит - величина
                int t = carConfig[8];
                // The 48 shorts form four groups of 12, one per carConfig slot 8..11, with three
                // shorts per option. Option t must be 0..3 so that eventIndex + 2 stays inside its
                // group, and option 0 applies nothing.
                int eventIndex = 0 + t * 3;
                // 57344 is 0xE000 and 8191 is 0x1FFF. Types above 4 match no case in
                // applyCarEffect and change nothing.
                int type = (int) (event[eventIndex + 2] & 57344) >> 13;
                int value = (int) (event[eventIndex + 2] & 8191) >> 0;
                if(t > 0) {
                    applyCarEffect(actor, type, value, actParams, actPrams2, actPrams3);
                }
                t = carConfig[9];
                eventIndex = 12 + t * 3;
                type = (int) (event[eventIndex + 2] & 57344) >> 13;
                value = (int) (event[eventIndex + 2] & 8191) >> 0;
                if(t > 0) {
                    applyCarEffect(actor, type, value, actParams, actPrams2, actPrams3);
                }
                t = carConfig[10];
                eventIndex = 24 + t * 3;
                type = (int) (event[eventIndex + 2] & 57344) >> 13;
                value = (int) (event[eventIndex + 2] & 8191) >> 0;
                if(t > 0) {
                    applyCarEffect(actor, type, value, actParams, actPrams2, actPrams3);
                }
                t = carConfig[11];
                eventIndex = 36 + t * 3;
                type = (int) (event[eventIndex + 2] & 57344) >> 13;
                value = (int) (event[eventIndex + 2] & 8191) >> 0;
                if(t > 0) {
                    applyCarEffect(actor, type, value, actParams, actPrams2, actPrams3);
                }
            }

            actor.variant = (byte) readUnsignedByte();
        } catch(Exception ex) {
        }

        // When carConfig[2] is 3, this method leaves isSpecial unchanged.
        if(carConfig[2] != 3) {
            actor.isSpecial = carIndex == 2 || carIndex == 7;
        }
    }

    private static void addScaledInt(
            int[] stats, int[] prev, int num, int param
    ) {
        // Adds param percent of the base value, so base 400 and param 25 add 100. Division
        // truncates toward zero, also for a negative param.
        stats[num] = stats[num] + (prev[num] * param) / 100;
    }

    private static void addScaledShort(
            short[] stats, short[] prev, int num, int param
    ) {
        stats[num] = (short) (stats[num] + (prev[num] * param) / 100);
    }

    private static void applyCarEffect(
            Actor actor, int type, int value, short[] actParams, int[] actPrams2, int[] actPrams3
    ) {
        switch(type) {
            case 0:
                addScaledInt(actor.handling, actPrams2, 1, value);
                break;
            case 1:
                addScaledInt(actor.speeds, actPrams3, 1, value);
                addScaledInt(actor.speeds, actPrams3, 2, value);
                addScaledInt(actor.speeds, actPrams3, 3, value);
                addScaledInt(actor.speeds, actPrams3, 4, value);
                break;
            case 2:
                addScaledInt(actor.handling, actPrams2, 1, -value);
                addScaledShort(actor.stats, actParams, 4, +value);
                break;
            case 3:
                addScaledInt(actor.handling, actPrams2, 1, value);
                addScaledShort(actor.stats, actParams, 4, -value);
                // Unlike the other changes, this adds a flat amount rather than a percentage.
                actor.stats[2] += value * 10;
                break;
            case 4:
                addScaledShort(actor.stats, actParams, 0, -value);
                addScaledShort(actor.stats, actParams, 1, -value);
                break;
        }
    }

    private static void loadFont() {
        fontIndex = new short[3][];
        fontMetrics = new short[3][3];
        loadResource("/FONT.pak");
        seekResource(0);
        int num;
        int count;
        try {
            for(int i = 0; i < 3; i++) {

                num = readUnsignedShort();
                count = readUnsignedShort();
                fontIndex[i] = new short[count + 1];
                for(int j = 0; j < 3; j++) {
                    fontMetrics[i][j] = readShort();
                }
                for(int j = 0; j < fontIndex[i].length; j++) {
                    fontIndex[i][j] = -1;
                }
                for(int j = 0; j < num; j++) {
                    // Character codes must lie in 0..count. Codes never listed keep -1.
                    fontIndex[i][readUnsignedShort()] = (short) j;
                }
            }
        } catch(Exception ex) {
        }
        closeResource();
    }

    private static void loadSpriteSet(int set) {
        switch(set) {
            case 0:
            {
                loadSpriteBytes("/SPRITE.pak", 1);
                break;
            }
            case 1:
            {
                loadSpriteBytes("/SPRITE.pak", 2);
                break;
            }
            case 2:
            {
                loadSpriteBytes("/SPRITE.pak", 40);
                break;
            }
            case 3:
            {
                loadSpriteBytes("/SPRITE.pak", 41);
                break;
            }
            case 4:
            {
                loadSpriteBytes("/SPRITE.pak", 51);
                break;
            }
            case 5:
            {
                loadSpriteBytes("/SPRITE.pak", 86);
                break;
            }
            case 6:
            {
                loadSpriteBytes("/SPRITE.pak", 87);
                break;
            }
            case 7:
            {
                loadSpriteBytes("/SPRITE.pak", 88);
                break;
            }
            case 8:
            {
                loadSpriteBytes("/SPRITE.pak", 101);
                break;
            }
            case 9:
            {
                loadSpriteBytes("/SPRITE.pak", 102);
                break;
            }
            case 10:
                sprites[15] = new LevelData(15);
                sprites[16] = new LevelData(16);
                sprites[17] = new LevelData(17);
                sprites[30] = new LevelData(30);
                sprites[31] = new LevelData(31);

                helpSprite = new SpriteAnimation();
                helpSprite2  = new SpriteAnimation();
                return;
            case 11: // очистка памяти
            {
                closeResource();
                System.gc();
                break;
            }
            // Needs cases 5-9 to have filled imageCache first, since cropping reads those entries.
            case 12:
            {
                loadCroppedImage(86, 0, 1);
                loadCroppedImage(87, 0, 1);
                loadCroppedImage(88, 0, 1);
                loadCroppedImage(101, 0, 1);
                loadCroppedImage(102, 0, 1);
                break;
            }
            case 13:
            {
                // Needs cases 0-4 to have filled imageCache first. Sprite 1 uses frame 1, the rest
                // frame 0.
                loadCroppedImage(1, 1, 1);
                loadCroppedImage(2, 0, 1);
                loadCroppedImage(51, 0, 1);
                loadCroppedImage(40, 0, 1);
                loadCroppedImage(41, 0, 1);
                break;
            }
        }
    }

    private static void releaseSprites() {
        // удаляем спрайты панелей
        if(helpSprite != null) {
            helpSprite.currentImage = null;
            helpSprite.levelData = null;
        }
        if(helpSprite2 != null) {
            helpSprite2.currentImage = null;
            helpSprite2.levelData = null;
        }
        helpSprite = null;
        helpSprite2 = null;
        // удаляем остальные изображения
        clearSpriteImages(86);
        clearSpriteImages(87);
        clearSpriteImages(88);
        clearSpriteImages(101);
        clearSpriteImages(102);
        clearSpriteImages(1);
        clearSpriteImages(2);
        clearSpriteImages(51);
        clearSpriteImages(41);
        if(sprites[15] != null) {
            sprites[15].release();
            sprites[15] = null;
        }
        if(sprites[16] != null) {
            sprites[16].release();
            sprites[16] = null;
        }
        if(sprites[17] != null) {
            sprites[17].release();
            sprites[17] = null;
        }
        if(sprites[30] != null) {
            sprites[30].release();
            sprites[30] = null;
        }
        if(sprites[31] != null) {
            sprites[31].release();
            sprites[31] = null;
        }

        System.gc();

    }

    private static Image loadImage(String path, int spriteNum,
            int imageNum, int taskData) {
        Image img = null;
        try {
            loadResource(path);
            seekResource(spriteNum);

            int i = readUnsignedShort();
            int j = readUnsignedShort();
            int k = readUnsignedShort();
            readUnsignedShort();

            byte buf[] = new byte[i + k + j];
            int space = readBytes(buf, i);
            if(space != i) {
                return img;
            }

            space = readBytesAt(buf, i + k, j);
            if(space != j) {
                return img;
            }

            if(imageNum != 0) {
                // The file holds the header, the tail, then frames of k bytes each. The chosen
                // frame is placed between header and tail in buf.
                skipBytes(imageNum * k);
            }

            space = readBytesAt(buf, i, k);
            if(space != k) {
                return img;
            }

            img = Image.createImage(buf, 0, i + k + j);

            // бит 1 - сохранить изображение, бит 2 - только в один слот
            if((taskData & 1) != 0 && (taskData & 2) == 0) {
                for(i = 0; i < 4; i++) {
                    frameImages[spriteNum][i] = img;
                }
            } else if((taskData & 1) != 0 && (taskData & 2) != 0) {
                frameImages[spriteNum][imageNum] = img;
            }

            return img;
        } catch(Exception e) {
            e.printStackTrace();
        }
        return null;

    }

    private static void loadSpriteBytes(String path, int cacheType) {
        byte frame[];
        frame = null;
        try {
            loadResource(path);

            seekResource(cacheType);

            int i = readUnsignedShort();
            int frameCount = readUnsignedShort();
            int oneFrameMemory = readUnsignedShort(); // определяет память, занимаемую кадром
            int trueFrameIterate = readUnsignedShort();

            // Cache layout is a 6-byte little-endian header (frame count, header length, frame
            // size), then all frames, the header bytes, an empty gap of one frame, and the tail
            // bytes. loadCroppedImage and loadMergedImage rely on this layout.
            frame = new byte[6 + i + oneFrameMemory + frameCount + trueFrameIterate * oneFrameMemory];

            frame[0] = (byte) (trueFrameIterate & 0xff);
            frame[1] = (byte) ((trueFrameIterate >> 8) & 0xff);
            frame[2] = (byte) (i & 0xff);
            frame[3] = (byte) ((i >> 8) & 0xff);
            frame[4] = (byte) (oneFrameMemory & 0xff);
            frame[5] = (byte) ((oneFrameMemory >> 8) & 0xff);

            if(readBytesAt(frame, 6 + trueFrameIterate * oneFrameMemory, i) != i) {
                return;
            }

            if(readBytesAt(frame, 6 + trueFrameIterate * oneFrameMemory + i + oneFrameMemory, frameCount) != frameCount) {
                return;
            }

            if(readBytesAt(frame, 6, trueFrameIterate * oneFrameMemory) != trueFrameIterate * oneFrameMemory) {
                return;
            }
        } catch(Exception e) {
        }
        imageCache[cacheType] = frame;
    }

    private static Image loadMergedImage(int dstIndex, int srcIndex, int palIndex, int taskData) {
        Image img = null;
        byte dstData[] = imageCache[dstIndex];

        int palMemorySize = dstData[0] & 0xff | (dstData[1] & 0xff) << 8;

        int dstColorEntrySize = dstData[2] & 0xff | (dstData[3] & 0xff) << 8;
        int dstOneFrameMemory = dstData[4] & 0xff | (dstData[5] & 0xff) << 8;

        byte srcData[] = imageCache[srcIndex];

        int srcOneFrameMemory = srcData[4] & 0xff | (srcData[5] & 0xff) << 8;

        int destDatak = 6 + palMemorySize * dstOneFrameMemory;

        // The result is the dst header, frame palIndex of src, then the dst tail. Its length grows
        // or shrinks by the difference between the two frame sizes.
        byte data[] = new byte[dstData.length - destDatak + (srcOneFrameMemory - dstOneFrameMemory)];

        System.arraycopy(dstData, destDatak, data, 0, dstColorEntrySize);
        System.arraycopy(srcData, 6 + palIndex * srcOneFrameMemory, data, dstColorEntrySize, srcOneFrameMemory);
        System.arraycopy(dstData, destDatak + dstColorEntrySize + dstOneFrameMemory, data, dstColorEntrySize + srcOneFrameMemory, dstData.length - (destDatak + dstColorEntrySize + dstOneFrameMemory));

        img = Image.createImage(data, 0, data.length);

        if((taskData & 1) != 0 && (taskData & 2) == 0) {
            for(int i = 0; i < 4; i++) {
                frameImages[dstIndex][i] = img;
            }
        } else if((taskData & 1) != 0 && (taskData & 2) != 0) {
            // Unlike the other loaders, bit 2 stores into slot 0 rather than a frame-numbered
            // slot.
            frameImages[dstIndex][0] = img;
        }
        return img;
    }

    private static Image loadCroppedImage(int spriteType, int trueSpriteNumber, int taskData) {
        Image img;

        byte data[] = imageCache[spriteType];

        int spriteNumber = (data[0] & 0xff | (data[1] & 0xff) << 8);

        int colorEntrySize = data[2] & 0xff | (data[3] & 0xff) << 8;
        int oneFrameMemory = data[4] & 0xff | (data[5] & 0xff) << 8;

        int destDatak = 6 + spriteNumber * oneFrameMemory;

        // The cache array is modified in place: the chosen frame is copied into the gap after the
        // header bytes, so the image bytes from destDatak on become header, frame, tail. For
        // example, 4 frames of 300 bytes and 40 header bytes put the gap at 6+1200+40 = 1246.
        System.arraycopy(data, 6 + oneFrameMemory * trueSpriteNumber, data, destDatak + colorEntrySize, oneFrameMemory);

        img = Image.createImage(data, destDatak, data.length - destDatak);

        if((taskData & 1) != 0 && (taskData & 2) == 0) {
            for(int i = 0; i < 4; i++) {
                frameImages[spriteType][i] = img;
            }
            // A stored image is not returned, so the caller gets null whenever bit 1 is set.
            img = null;
        } else if((taskData & 1) != 0 && (taskData & 2) != 0) {
            frameImages[spriteType][trueSpriteNumber] = img;
            img = null;
        }
        return img;

    }

    private static void clearSpriteImages(int spriteNum) {
        for(int i = 0; i < 4; i++) {
            frameImages[spriteNum][i] = null;
        }
    }

    private static byte[] decodeSprite(int frameIndex) {
        byte imagePal[] = null;
        // Reads from the resource the caller has already opened; no resource is loaded here.
        seekResource(frameIndex);
        try {
            int rleSize = readUnsignedByte();
            readUnsignedByte();
            readUnsignedByte();

            int numColorSetsStatic = readUnsignedShort();
            int numColorSetsAnim = readUnsignedShort();

            readUnsignedByte();
            skipBytes(4);

            int imageWidth = readUnsignedShort();
            int imageHeight = readUnsignedShort();
            readUnsignedByte();

            int imageDirection = readUnsignedByte();


            if(rleSize != 0) {
                skipBytes(rleSize);
            }
            int z = 0;
            // размеры, палитра из 256 цветов по 3 байта, затем строки пикселей
            imagePal = new byte[256 * 3 + 2 + imageWidth * imageHeight];

            imagePal[z++] = (byte) (imageWidth & 0xff);
            imagePal[z++] = (byte) (imageHeight & 0xff);

            while(true) {
                if(numColorSetsStatic == 0) {
                    break;
                }
                imagePal[z++] = 0;
                imagePal[z++] = 0;
                imagePal[z++] = 0;

                numColorSetsStatic--;
            }
            while(true) {
                if(numColorSetsAnim == 0) {
                    break;
                }
                int red = readUnsignedByte();
                int green = readUnsignedByte();
                int blue = readUnsignedByte();

                // Stored in blue, green, red order.
                imagePal[z++] = (byte) (blue);
                imagePal[z++] = (byte) (green);
                imagePal[z++] = (byte) (red);

                numColorSetsAnim--;
            }

            int pal = 768;

            // без бита 32 строки хранятся снизу вверх
            if((imageDirection & 32) == 0) {
                // Rows are filled from the last one upward. With width 10 and height 4, filling
                // starts at 770+30 = 800 and writes rows at 800, 790, 780 and 770.
                pal += (imageHeight - 1) * imageWidth + 2;
            } else {
                pal += 2;
            }

            for(; imageHeight != 0; imageHeight--) {
                readBytesAt(imagePal, pal, imageWidth);
                if((imageDirection & 32) == 0) {
                    pal -= imageWidth;
                } else {
                    pal += imageWidth;
                }
            }
        } catch(Exception e) {
            imagePal = null;
        }
        return imagePal;
    }

    private static void setFlag(int index, boolean flag, int image) {
        // Only the first call for an index takes effect; later calls are ignored.
        if(!frameLoaded[index]) {
            frameLoaded[index] = true;
            collected[index] = flag;
            if(!flag) {
                dataBuffer[index] = (byte) image;
            } else {
                // -1 marks a collected entry; otherwise the image number is stored.
                dataBuffer[index] = -1;
            }
        }
    }

    private static void addSlotEntry(int slotType, SpriteAnimation slot) {
        if(!doorFlags[slotType]) {
            painterGrid[slotType] = new SpriteAnimation[4];
            doorFlags[slotType] = true;
        }
        int i;
        // Fills the first empty slot. Each slot type holds at most four entries, and the row is
        // never grown.
        for(i = 0; i < 4 && painterGrid[slotType][i] != null; i++) {
        }
        painterGrid[slotType][i] = slot;
    }

}
