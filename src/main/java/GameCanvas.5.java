import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static boolean isRunning;
    public static int gameState;
    public static int previousState;
    public static int subState;
    public static int nitroProgress;
    public static int driftAccum;
    public static int slideAccum;
    public static int airAccum;
    public static int bigAirAccum;
    public static int messageTimer;
    public static short crashPoints;
    public static short[] sineTable;
    public static int nearFogColor;
    public static int maxStripWidth;
    public static int minStripWidth;
    public static byte[][] roadTextures;
    /**
     * Thresholds are compared in order against totalScore and must stay ascending. Leading zero
     * entries are unlocked from the start.
     */
    public static int[] trackUnlockScores = {0, 0, 5000, 60000, 120000, 200000, 300000, 500000};
    public static int[] carUnlockScores = {0, 0, 0, 50000, 100000, 150000, 225000, 300000, 400000, 600000};
    public static int[] modeUnlockScores = {0, 0, 20000, 90000};
    public static String[] engineLayouts = {"V", "I", "L"};
    /**
     * There is one row per car, indexed by carSetup[0]. loadCarSprites uses parts 0 to 3.
     */
    // PI in 16.16 fixed point
    public static int piFixed = 205887;
    public static int halfPiFixed = GameCanvas.piFixed / 2;
    /**
     * Indices 1 to 14 are keys, and a negative value means pressed.
     */

    private static void buildRoadStrips() {
        minStripWidth = 40;
        maxStripWidth = 484;
        digitImages = new Image[2][256];
        frameCount = 2;
        byte[][] mirrored;
        mirrorTextures(mirrored = new byte[2][], roadTextures);
        createStripImages(mirrored, digitImages, maxStripWidth, minStripWidth, frameCount, nearFogColor, fogColor,
                hitboxes[5], hitboxes[4], hitboxes[3]);
        // Releases the textures and roadParams once the strips exist, so these fields must be set
        // again before another call.
        roadTextures[1] = null;
        roadTextures[0] = null;
        roadTextures = (byte[][]) null;
        mirrored[1] = null;
        mirrored[0] = null;
        hitboxes = null;
        System.gc();
    }

    // Texture layout: width, height, 256 RGB palette entries, then indexed pixels.
    // Doubles each texture's width by appending the mirrored row.
    private static void mirrorTextures(byte[][] dst, byte[][] src) {
        for (int tex = 0; tex < 2; tex++) {
            int width = src[tex][0] & 0xff;
            int height = src[tex][1] & 0xff;
            int doubleWidth = width * 2;
            // The header is 2 size bytes plus 768 palette bytes (256 RGB triples), so pixels start
            // at 770. The doubled width is stored in one byte, so a source width above 127 does
            // not survive the cast.
            dst[tex] = new byte[770 + doubleWidth * height];
            dst[tex][0] = (byte) doubleWidth;
            dst[tex][1] = (byte) height;
            System.arraycopy(src[tex], 2, dst[tex], 2, 768);
            int srcPos = 770;
            int dstPos = 770;
            for (int row = 0; row < height; row++) {
                System.arraycopy(src[tex], srcPos, dst[tex], dstPos, width);
                srcPos += width;
                dstPos += doubleWidth;
            }
            int readPos = 770;
            int writePos = 770 + doubleWidth - 1;
            // Copies each row's left half, reversed, into its right half, so a row "abcd" becomes
            // "abcddcba".
            for (int row = 0; row < height; row++) {
                for (int col = doubleWidth >> 1; col != 0; col--) {
                    dst[tex][writePos--] = dst[tex][readPos++];
                }
                // After writing one half-row backwards, this moves writePos to the last byte of
                // the next row. readPos skips the right half it just wrote.
                writePos += doubleWidth + (doubleWidth >> 1);
                readPos += doubleWidth >> 1;
            }
        }
    }

    private static void createStripImages(byte[][] textures, Image[][] images, int maxWidth, int minWidth, int height,
            int nearColor, int farColor, int nearFogStart, int farFogEnd, int texScale) {
        int[] rgb = new int[maxWidth * 2];
        int[] palette = new int[256];
        for (int tex = 0; tex < 2; tex++) {
            int texHeight = textures[tex][1] & 0xff;
            int index = 0;
            int width = minWidth;
            int fogColor = 0;
            // Widths step by 12 from minWidth, so 40 to 484 yields 38 strips per texture, well
            // under the 256 slots.
            while (width <= maxWidth) {
                int fog = 0;
                if (width >= nearFogStart) {
                    // Fog ramps from 0 at nearFogStart to 256 (full fog) at maxWidth. With
                    // nearFogStart 300 and width 392 it is (92 << 8) / 184 = 128, half fog.
                    // nearFogStart must stay below maxWidth or this divides by zero.
                    fog = (width - nearFogStart << 8) / (maxWidth - nearFogStart);
                    fogColor = nearColor;
                } else if (width <= farFogEnd) {
                    // This is the same ramp toward the far end: 256 at minWidth and 0 at
                    // farFogEnd. farFogEnd must be above minWidth.
                    fog = (farFogEnd - width << 8) / (farFogEnd - minWidth);
                    fogColor = farColor;
                }
                if (fog != 0) {
                    buildFoggedPalette(palette, textures[tex], fogColor, fog, -1);
                } else {
                    buildPalette(palette, textures[tex], -1);
                }
                int depth;
                int texPos;
                // Narrower strips are farther away and get a larger depth, which picks the texture
                // row. Width 40 gives depth 6400. texScale must not be zero.
                int row = (texPos = (depth = 256000 / width) * (texHeight - 1) / texScale) % texHeight;
                scaleRow(rgb, palette, textures[tex], 0, width, row);
                // Duplicates the row so both image rows match. The rgb buffer holds exactly two
                // rows of maxWidth, so this fills only a strip of height 2.
                System.arraycopy(rgb, 0, rgb, width, width);
                images[tex][index] = Image.createRGBImage(rgb, width, height, false);
                width += 12;
                index++;
                if (++row >= texHeight) {}
            }
        }
        System.gc();
    }

    // Scales one texture row to the given width, filling from both ends with linear filtering.
    private static void scaleRow(int[] out, int[] palette, byte[] texture, int left, int right, int row) {
        int width = right;
        int texWidth;
        int rowStart = (texWidth = texture[0] & 0xff) * row + 768 + 2 << 8;
        int step = (texWidth << 8) / right;
        int sample = rowStart + (step >> 1);
        // Sample positions are 8.8 fixed point into the texture array and start half a step in.
        // Only the first half of the output is sampled, and each pixel is written at both ends, so
        // the result is symmetric about its centre.
        for (; right >= width / 2; right--) {
            // Interpolates only when the sample falls between texels and a next byte exists.
            // Otherwise the nearest texel is used.
            if ((sample & 0xff) > 0 && sample >> 8 < texture.length - 1) {
                int frac = sample & 0xff;
                int color0 = palette[texture[sample >> 8] & 0xff];
                int color1 = palette[texture[(sample >> 8) + 1] & 0xff];
                int color = ((color0 & 0xff) * (255 - frac) + (color1 & 0xff) * frac) / 255 & 0xff
                        | ((color0 & 0xff00) * (255 - frac) + (color1 & 0xff00) * frac) / 255 & 0xff00
                        | ((color0 & 0xff0000) * (255 - frac) + (color1 & 0xff0000) * frac) / 255 & 0xff0000
                        | ((color0 & ~0xffffff) * (255 - frac) + (color1 & ~0xffffff) * frac) / 255 & ~0xffffff;
                out[left++] = color;
                out[right] = color;
            } else {
                out[left++] = palette[texture[sample >> 8] & 0xff];
                out[right] = palette[texture[sample >> 8] & 0xff];
            }
            sample += step;
        }
    }

    private static void buildFoggedPalette(int[] palette, byte[] texture, int color, int amount, int transparentIndex) {
        int red = (color >> 16 & 0xff) * amount;
        int green = (color >> 8 & 0xff) * amount;
        int blue = (color & 0xff) * amount;
        int keep = 256 - amount;
        int pos = 2;
        int index = 0;
        while (index < 256) {
            int r = texture[pos++] & 0xff;
            int g = texture[pos++] & 0xff;
            int b = texture[pos++] & 0xff;
            // A transparentIndex of -1 matches no entry, so every colour is opaque.
            if (index == transparentIndex) {
                palette[index++] = 0;
                continue;
            }
            // amount is out of 256, and each channel is (fog * amount + texel * (256 - amount)) >>
            // 8. With amount 128, fog red 255 and texel red 0, the result is 127.
            palette[index++] = 0xff000000 | red + r * keep >> 8 << 16 | green + g * keep >> 8 << 8 | blue + b * keep >> 8;
        }
    }

    private static void buildPalette(int[] palette, byte[] texture, int transparentIndex) {
        int pos = 2;
        int index = 0;
        while (index < 256) {
            int r = texture[pos++] & 0xff;
            int g = texture[pos++] & 0xff;
            int b = texture[pos++] & 0xff;
            if (index == transparentIndex) {
                palette[index++] = 0;
                continue;
            }
            palette[index++] = 0xff000000 | r << 16 | g << 8 | b;
        }
    }

    private static int blendColors(int color0, int color1, int alpha) {
        if (alpha > 255) {
            alpha = 255;
        }
        return 0xff000000 | (color0 >> 16 & 0xff) * alpha / 255 + (color1 >> 16 & 0xff) * (255 - alpha) / 255 << 16
                | (color0 >> 8 & 0xff) * alpha / 255 + (color1 >> 8 & 0xff) * (255 - alpha) / 255 << 8
                | (color0 & 0xff) * alpha / 255 + (color1 & 0xff) * (255 - alpha) / 255;
    }

    // 16.16 fixed-point multiplication
    public static int fixedMul(int a, int b) {
        // The 64-bit product keeps large operands from overflowing before the shift. 2.0 (131072)
        // times 1.5 (98304) gives 196608, which is 3.0.
        return (int) ((long) a * b >> 16);
    }

    // Polynomial sine approximation in 16.16 fixed point
    public static int fixedSin(int angle) {
        // Folds the angle into [0, pi/2] using the symmetries of sine and tracks the sign.
        int sign = 1;
        if (angle > halfPiFixed && angle <= piFixed) {
            angle = piFixed - angle;
        } else if (angle > piFixed && angle <= piFixed + halfPiFixed) {
            angle -= piFixed;
            sign = -1;
        } else if (angle > piFixed + halfPiFixed) {
            angle = (piFixed << 1) - angle;
            sign = -1;
        }
        int square = fixedMul(angle, angle);
        int zero = 0;
        // This is an odd polynomial in the folded angle. halfPiFixed (102943) gives 65526, about
        // 0.9998.
        return sign * fixedMul(fixedMul(fixedMul(498, square) - 10882, square) + 65536, angle);
    }

    private static void initSineTable() {
        try {
            sineTable = new short[2560];
            // 2048 entries make a full turn, and the 512 extra entries cover another quarter turn.
            // For those angles the last branch of fixedSin gets a negative argument, and the odd
            // polynomial still yields the right sign. index * piFixed * 2 peaks near 1.05e9, which
            // is inside int range.
            for (int index = 0; index < 2560; index++) {
                int angle = index * piFixed * 2 / 2048;
                // Stores sine scaled to +-2048 (the 16.16 value shifted right by 5). sin and cos
                // double it back to a scale where 4096 = 1.0.
                sineTable[index] = (short) ((fixedSin(angle) >> 4) / 2);
            }
        } catch (Exception ex) {}
        System.gc();
    }

    private static int cos(int angle) {
        // Angles use 256 units per full turn, and multiplying by 8 gives the table index. The 512
        // offset is a quarter turn and the mask wraps, so any angle works here.
        return sineTable[512 + (angle * 2048 >> 8) & 0x7ff] << 1;
    }

    public static final int sin(int angle) {
        // There is no wrap here, so the angle must be 0 to 319 to keep the index within the 2560
        // entries. sin(64) is about 4094.
        return sineTable[angle * 2048 >> 8] << 1;
    }

    private static void drawSeparator(int x, int y) {
        graphics.setColor(0);
        graphics.drawLine(x, y - 1, x + 128, y - 1);
        drawImageAt(frameImages[2][0], x, y, 20);
        graphics.drawLine(x, y + 1, x + 128, y + 1);
    }

    private static void drawMenuHighlight(int x, int y, int line, boolean withArrow) {
        graphics.setColor(0);
        fillRectClipped(0, y + line * selectedIndex - fontMetrics[0][1] / 2 + 1, 128, fontMetrics[0][1] + 1);
        drawImageAt(frameImages[3][0], x, y + 1 + line * selectedIndex - fontMetrics[0][1] / 2, 20);
        drawImageAt(frameImages[3][0], x, y + 1 + line * selectedIndex + fontMetrics[0][1] / 2, 20);
        if (withArrow) {
            spriteDrawer.levelData = sprites[3];
            spriteDrawer.play(1);
            spriteDrawer.draw(x + 1, y + 1 + line * selectedIndex);
        }
    }

    private static void drawSelectionBox(int y, int line) {
        graphics.setColor(0);
        graphics.drawRect(11, y + 1 + line * selectedIndex - fontMetrics[0][1] / 2, 106, fontMetrics[0][1]);
        graphics.setColor(2043745);
        graphics.fillRect(12, y + 2 + line * selectedIndex - fontMetrics[0][1] / 2, 105, fontMetrics[0][1] - 1);
    }

    private static void drawSoftKeys(int leftText, int rightText) {
        spriteDrawer.levelData = sprites[3];
        font.levelData = sprites[1];
        font.variant = 0;
        // -1 leaves that soft key blank.
        if (leftText != -1) {
            spriteDrawer.play(2);
            spriteDrawer.draw(-1, 116);
            drawBytesAt(textTable[leftText], 1, 3, 113, 36);
        }
        if (rightText != -1) {
            spriteDrawer.play(3);
            spriteDrawer.draw(129, 116);
            drawBytesAt(textTable[rightText], 1, 123, 113, 40);
        }
        // Restores the default font sheet for later text.
        font.levelData = sprites[0];
        font.variant = 0;
    }

    private static boolean anyKeyPressed() {
        for (int key = 1; key < 15; key++) {
            if (inputBuffer2[key] < 0) {
                return true;
            }
        }
        return false;
    }

    public static final void clearInput() {
        for (int key = 1; key < 15; key++) {
            inputBuffer2[key] = 0;
        }
    }

    // Returns 1 on select, -1 on back, 0 otherwise
    private static int handleMenuInput(int itemCount, int soundFlags) {
        // The checks run in a fixed order: up/down win over select (keys 7 or 8), and select wins
        // over back (key 9). Up from the first item wraps to the last, and down from the last
        // wraps to the first.
        if (inputBuffer2[1] < 0) {
            selectedIndex = selectedIndex == 0 ? itemCount - 1 : selectedIndex - 1;
            return 0;
        }
        if (inputBuffer2[2] < 0) {
            selectedIndex = selectedIndex == itemCount - 1 ? 0 : selectedIndex + 1;
            return 0;
        }
        if (inputBuffer2[7] >= 0 && inputBuffer2[8] >= 0) {
            if (inputBuffer2[9] < 0) {
                // Bit 1 of soundFlags plays the sound on back, and bit 0 plays it on select.
                if ((soundFlags & 2) != 0) {
                    playMidiLoop(3, 1);
                }
                return -1;
            }
            return 0;
        }
        if ((soundFlags & 1) != 0) {
            playMidiLoop(3, 1);
        }
        return 1;
    }

    private static void enterSubmenu() {
        font.levelData = sprites[0];
        font.variant = 0;
        if (messages != null) {
            for (int index = 0; index < messages.length; index++) {
                messages[index] = null;
            }
        }
        if (images != null) {
            for (int index = 0; index < images.length; index++) {
                images[index] = null;
            }
        }
        // Saves the current selection at the current depth and pushes currentMenu one level
        // deeper, so currentMenu must already name the new menu. Nothing checks menuDepth against
        // the stack lengths.
        stateSelections[counter] = selectedIndex;
        images = null;
        slideForward = false;
        selectedIndex = 0;
        hudMode = 0;
        counter++;
        bonuses[counter] = elapsedTicks;
        System.gc();
    }

    private static void leaveSubmenu() {
        if (messages != null) {
            for (int index = 0; index < messages.length; index++) {
                messages[index] = null;
            }
        }
        if (images != null) {
            for (int index = 0; index < images.length; index++) {
                images[index] = null;
            }
        }
        images = null;
        slideForward = true;
        selectedIndex = 0;
        hudMode = 0;
        // Pops one level and restores the saved menu and selection. Calling this at depth 0 would
        // index -1.
        bonuses[counter] = 0;
        counter--;
        elapsedTicks = bonuses[counter];
        selectedIndex = stateSelections[counter];
        System.gc();
    }

    private static int menuSlideOffset(int line) {
        if (slideForward) {
            int steps;
            if ((steps = -line + (listLength - 1)) < 0) {
                steps = 0;
            }
            return -steps * 20;
        }
        int steps;
        if ((steps = line - 5 + (listLength - 1)) < 0) {
            steps = 0;
        }
        return steps * 20;
    }

    private static void readInstalledParts() {
        int car = carConfig[0];
        // installedParts holds eight 4-bit one-hot slots, where bit slot*4 + choice marks the
        // choice. If a nibble has several bits set, the highest wins. An empty nibble leaves
        // carSetup unchanged.
        for (int bit = 0; bit < 32; bit++) {
            if ((bestRatings[car] & 1 << bit) != 0) {
                carConfig[4 + bit / 4] = bit % 4;
            }
        }
    }

    private static void storeInstalledParts() {
        int car = carConfig[0];
        for (int slot = 0; slot < 8; slot++) {
            int choice = carConfig[4 + slot];
            // Clears the slot's nibble before setting one bit. choice must be 0 to 3 or it lands
            // in the next slot; slot 2 with choice 3 sets bit 11.
            bestRatings[car] &= ~(15 << slot * 4);
            bestRatings[car] |= 1 << slot * 4 + choice;
        }
    }

    private static void loadCarSprites() {
        int car = carConfig[0];
        for (int part = 0; part < carResourceIds[car].length; part++) {
            if (part == 0) {
                int variant;
                if (car >= unlockedCars) {
                    // Locked cars show their default body variant instead of the slot 0 choice.
                    variant = carData[car][0][6];
                } else {
                    variant = carConfig[4];
                }
                loadCroppedImage(carResourceIds[car][part], variant, 1);
            } else if (part == 1) {
                loadCroppedImage(carResourceIds[car][part], 0, 1);
            } else if (part == 2 && carConfig[7] != 0) {
                // Choice 0 means nothing is fitted, so sprite variants are offset by one.
                loadCroppedImage(carResourceIds[car][part], carConfig[7] - 1, 1);
            } else if (part == 3 && carConfig[6] != 0) {
                loadCroppedImage(carResourceIds[car][part], carConfig[6] - 1, 1);
            }
        }
    }

    private static void updateCarStats(int car) {
        int speedBonus = 0;
        int powerBonus = 0;
        int accelBonus = 0;
        int weightBonus = 0;
        if (car < unlockedCars) {
            for (int slot = 1; slot < 8; slot++) {
                int choice = carConfig[4 + slot];
                int partValue;
                // Part entries are carData[car][1 + slot*4 + choice], the same numbering as the
                // bits in installedParts and unlockedParts. Slot 0 is skipped here.
                if ((partValue = carData[carConfig[0]][slot * 4 + 1 + choice][2]) != 0) {
                    // top three bits hold the kind of upgrade, the rest its amount
                    int kind = (partValue & 0xe000) >> 13;
                    int amount = partValue & ~0xe000;
                    if (kind == 0) {
                        accelBonus -= amount / 2;
                        powerBonus += amount;
                    } else if (kind == 1) {
                        speedBonus += amount;
                        powerBonus += amount;
                    } else if (kind == 2) {
                        weightBonus += amount;
                        accelBonus += amount / 2;
                    } else if (kind == 3) {
                        weightBonus -= amount;
                        accelBonus -= amount / 2;
                    }
                }
            }
            // Bonuses are percentages of the base value: base 200 with speedBonus 15 gives 230.
            int topSpeed = carData[car][0][0] + carData[car][0][0] * speedBonus / 100;
            int power = carData[car][0][3] + carData[car][0][3] * powerBonus / 100;
            int acceleration = carData[car][0][4] + carData[car][0][4] * accelBonus / 100;
            int weight = carData[car][0][5] + carData[car][0][5] * weightBonus / 100;
            if (!metricUnits) {
                // Converts km to miles at 0.62139, so 230 km/h shows as 142 MPH.
                topSpeed = topSpeed * 62139 / 100000;
            }
            messages[0] = new String(new StringBuffer().append(topSpeed).append(metricUnits ? " KM/H" : " MPH").toString());
            messages[1] = new String(new StringBuffer().append(engineLayouts[carData[car][0][2]]).append(carData[car][0][1])
                    .append(" ").append(power).append(" HP").toString());
            messages[2] = new String(new StringBuffer().append(weight).append(" KG").toString());
            // acceleration is in tenths of a second, so 57 prints as "5,7 S".
            messages[3] = new String(new StringBuffer().append(acceleration / 10).append(",").append(acceleration % 10)
                    .append(" S").toString());
            return;
        }
        messages[0] = "????";
        messages[1] = "????";
        messages[2] = "????";
        messages[3] = "????";
    }

    private static void drawCar(int sheet, int x, int y) {
        // Later frames draw over earlier ones, so this order sets the layering.
        spriteDrawer.levelData = sprites[5 + sheet];
        spriteDrawer.play(0);
        spriteDrawer.draw(x, y);
        if (carConfig[6] != 0) {
            spriteDrawer.play(5);
            spriteDrawer.draw(x, y);
        }
        spriteDrawer.play(2 + carConfig[5]);
        spriteDrawer.draw(x, y);
        if (carConfig[7] != 0) {
            spriteDrawer.play(6);
            spriteDrawer.draw(x, y);
        }
    }

    private static void checkUnlocks() {
        int modes;
        // Counts the leading thresholds that are met and stops at the first one that is not, so
        // the tables must be ascending. totalScore 100000 gives 4 modes, 4 tracks and 5 cars.
        for (modes = 0; modes < 4 && totalScore >= modeUnlockScores[modes]; modes++) {
            if (modes >= unlockedModes) {
                clearedMask |= 1 << modes;
            }
        }
        if (unlockedModes < modes) {
            // Records how many were unlocked in this call, overwriting the previous value.
            progressValues[24] = modes - unlockedModes;
            unlockedModes = modes;
        }
        int tracks;
        for (tracks = 0; tracks < 8 && totalScore >= trackUnlockScores[tracks]; tracks++) {
            if (tracks >= unlockedTracks) {
                bestScore2 |= 1 << tracks;
            }
        }
        if (unlockedTracks < tracks) {
            progressValues[25] = tracks - unlockedTracks;
            unlockedTracks = tracks;
        }
        int cars;
        for (cars = 0; cars < 10 && totalScore >= carUnlockScores[cars]; cars++) {
            if (cars >= unlockedCars) {
                newCarsMask |= 1 << cars;
            }
        }
        if (unlockedCars < cars) {
            progressValues[26] = cars - unlockedCars;
            unlockedCars = cars;
        }
        for (int car = 0; car < 10; car++) {
            for (int part = 0; part < 32; part++) {
                int price;
                // A price of 65535 marks a part that never unlocks. Other parts cost price * 1000
                // and need a strictly higher totalScore, unlike the >= used above.
                if (carData[car][1 + part][1] != 65535 && (levelFlags[car] & 1 << part) == 0
                        && (price = carData[car][1 + part][1] * 1000) < totalScore) {
                    progressValues[27]++;
                    levelFlags[car] |= 1 << part;
                    bestTimes[car] |= 1 << part;
                }
            }
        }
    }

    private static void addScore(boolean subtractInMode3, int points, int time, int nitro, int statIndex, int countIndex) {
        int total = points * (enemyCount > 0 ? 2 : 1);
        progress += time;
        nitroProgress += nitro;
        // In mode 3, flagged events take points away instead. The score is floored at 0, but the
        // statistic takes the full amount, and negative points end up adding.
        if (carConfig[2] == 3 && subtractInMode3) {
            cash -= total;
            if (cash < 0) {
                cash = 0;
            }
            if (Math.abs(points) != 2000) {
                Math.abs(points);
            }
            progressValues[statIndex] += -total;
        } else {
            cash += total;
            progressValues[statIndex] += total;
        }
        if (countIndex != -1) {
            progressValues[countIndex]++;
        }
    }

    public static final void onEvent(int event) {
        int mode = carConfig[2];
        switch (event) {
            case 1:
                airAccum += barDrawY;
                // Awards once per 1000 ms of accumulated deltaTime and keeps the remainder. There
                // is at most one award per call, even if more time has built up.
                if (airAccum > 1000) {
                    airAccum -= 1000;
                    addScore(false, 25, 2, 3, 13, 12);
                }
                break;
            case 2:
                bigAirAccum += barDrawY;
                if (bigAirAccum > 1000) {
                    bigAirAccum -= 1000;
                    addScore(false, 50, 3, 4, 15, 14);
                }
                break;
            case 3:
                addScore(false, 10, 2, 1, 17, -1);
                break;
            case 4:
                if (player.speed > 0) {
                    driftAccum += barDrawY;
                    if (driftAccum > 1000) {
                        driftAccum -= 1000;
                        addScore(true, 10, 2, 2, 16, -1);
                    }
                }
                break;
            case 5:
                if (player.speed > 0) {
                    slideAccum += barDrawY;
                    if (slideAccum > 1000) {
                        slideAccum -= 1000;
                        addScore(true, 5, 1, 1, 16, -1);
                    }
                }
                break;
            case 6:
                if (player.speed > 14222) {
                    // Gives one nitro point per 256 speed units above 14222, so speed 15246 gives
                    // 4.
                    addScore(false, 50, 3, 1 * ((player.speed - 14222) / 256), 17, -1);
                }
                break;
            case 8:
                if (mode != 3 && player.speed > 10667) {
                    // Speed 12203 gives ((1536 >> 8) * 10) + 50 = 110 points.
                    crashPoints = (short) ((player.speed - 10667 >> 8) * 10 + 50);
                    addScore(true, crashPoints, 5, 2, 19, -1);
                    playMidiLoop(17, 1);
                    bossActive = true;
                    boostTimer = 4000;
                }
                break;
            case 9:
                addScore(true, 100, 2, 4, 11, 10);
                break;
            case 10:
            case 25:
                addScore(true, 50, 5, 4, 9, 8);
                break;
            case 11:
            case 12:
            case 13:
            case 14:
            case 27:
                {
                    int points = 250;
                    // Event 27 scores -250 but is reported as event 14 for the message.
                    if (event == 27) {
                        points = -250;
                        event = 14;
                    }
                    addScore(true, points, 5, 15, 7, 6);
                    break;
                }
            case 15:
            case 16:
                addScore(true, 250, 5, 6, 7, 6);
                break;
            case 18:
            case 19:
            case 24:
                {
                    int points = 2000;
                    if (event == 24) {
                        points = -2000;
                    }
                    addScore(true, points, 15, 200, 5, 4);
                    break;
                }
            case 20:
            case 21:
                addScore(true, 3000, 20, 200, 1, 0);
                break;
            case 22:
                addScore(true, 250, 5, 6, 3, 2);
                break;
            case 23:
                addScore(true, 2000, 15, 200, 1, 0);
                break;
            case 26:
                // Returns before the caps and the message when comboLevel is 2 or more.
                if (difficulty >= 2) {
                    return;
                }
                break;
            default:
                break;
        }
        if (progress > 500) {
            progress = 500;
        }
        // every 100 nitro points give one nitro, up to 8
        if (level >= 8) {
            nitroProgress = 0;
            level = 8;
        } else if (nitroProgress >= 100) {
            // Leftover progress below 100 is dropped: 250 gives two nitros and the 50 is lost.
            nitroProgress /= 100;
            level += nitroProgress;
            nitroProgress = 0;
            if (level > 8) {
                level = 8;
            }
        }
        // messageId is event + 18, and a new message replaces a showing one only if its id is
        // higher. Events 1 to 5 show only once messageTimer has fallen to -3000 or below.
        if (event >= 1 && (messageTimer <= 0 || event + 19 - 1 > messageId)) {
            if (event <= 5 && messageTimer > -3000) {
                return;
            }
            messageId = event + 19 - 1;
            messageTimer = 1000;
        }
    }

    public static final void useNitro() {
        // The start is recomputed only when no nitro is running, so a chained use keeps the bar
        // animating from its earlier start.
        if (barAnimationTime <= 0) {
            if (level > 0) {
                // The bar is 14 pixels for the first nitro and 10 for each further one, plus
                // progress scaled into the next segment. 3 nitros with progress 50 start at 39.
                barWidth = 14 + (level - 1) * 10;
                barWidth += nitroProgress * 10 / 100;
            } else {
                barWidth = nitroProgress * 14 / 100;
            }
            animatedBarWidth = barWidth;
        }
        barAnimationTime = 4000;
        // Expects nitroCount > 0, because the decrement has no guard.
        level--;
        if (level > 0) {
            gaugeLevel3 = 14 + (level - 1) * 10;
            return;
        }
        gaugeLevel3 = 0;
    }
}
