import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static Graphics graphics;
    public static int frameCounter;
    public static long frameStartTime;
    public static long lastTickTime;
    public static long elapsedTime;
    public static int barDrawY;
    public static int listLength;
    public static boolean frameToggle;
    public static boolean exitRequested;
    public static int cheatStep;
    public static int elapsed;
    public static int coins;
    public static int selectedIndex;
    public static int hudMode;
    public static int counter;
    public static boolean slideForward;
    public static boolean forceRedraw;
    public static int[] carConfig;
    public static int[] bonuses;
    public static int[] stateSelections;
    public static String[] messages;
    public static Image[] images;
    /**
     * One row per tuning slot: the two stats shown for that slot, used as offsets into its stat
     * images.
     */
    public static int[][] actionRanges = {{0, 3}, {0, 3}, {0, 3}, {0, 3}, {1, 3}, {0, 1}, {2, 3}, {0, 3}};
    /**
     * One row per car, one column per option. Each value picks the summary text shown on the last
     * tuning slot.
     */
    public static int[][] cellConfig = {{0, 1, 0, 0}, {0, 1, 0, 0}, {0, 1, 0, 0}, {0, 1, 0, 0}, {0, 2, 0, 0}, {0, 0, 0, 0},
            {0, 2, 3, 0}, {0, 2, 3, 0}, {0, 2, 3, 0}, {0, 2, 3, 0}};
    public static int raceTrack;
    public static byte[] loadingText;
    public static byte[] trackNameText;
    public static int backgroundIndex;
    public static boolean assetsLoaded;
    public static boolean failedFlag;
    public static int[] progressValues;
    public static boolean resumeFlag;
    public static boolean vibrationOn;
    public static boolean metricUnits;
    public static int volumeLevel;
    public static int totalScore;
    public static int unlockedCars;
    public static int unlockedTracks;
    public static int unlockedModes;
    public static int newCarsMask;
    public static int cash;
    public static int enemyCount;
    public static int bonusCount;
    public static int comboTimer;
    public static int driftTimer;
    public static int eventTimer;
    public static int alertCount;
    public static byte difficulty;
    public static long deadlineTime;
    public static int boostTimer;
    public static boolean bossActive;
    public static Image backgroundImage;
    public static boolean bossActive2;
    public static String statusText;
    public static LevelData[] sprites;
    public static Image[][] frameImages;
    public static SpriteAnimation font;
    public static SpriteAnimation spriteDrawer;
    public static SpriteAnimation helpSprite;
    public static SpriteAnimation helpSprite2;
    public static byte comboCount;
    public static boolean firstFrame = true;
    public static int travelled;
    public static int gaugeLevel3;
    public static int bonusBase;
    public static boolean autoPlay;
    public static int nitroBarLeft;
    public static short[][] fontMetrics;
    public static byte[][] textTable;
    public static int cameraPitchFixed;
    public static int cameraHeight;
    public static int cameraZoom;
    public static int[] lineY;
    public static Image backdrop;
    public static int frameHeight2;
    public static int viewOffset;
    public static int viewOffsetFixed;
    public static int groundColor;
    public static int speedLineColor;
    public static int speedLineColorAlt;
    public static int trackPosition;
    public static int visibleSegments;
    public static short[] columnCounts;
    public static short[][] columnSlots;
    public static int[][] columnDepths;
    public static int clipBottom;
    public static int[] segmentLeft;
    public static int[] segmentRight;
    public static int[] segmentTop;
    public static Actor player;
    public static int delayTicks;
    public static boolean countdownStarted;
    public static boolean autoScroll;
    public static byte pauseState;
    public static int driveTime;
    public static int detailLimit;
    /**
     * Difficulty text offset (0-2) for each of the 8 tracks.
     */
    public static byte[] trackDifficulty = {0, 0, 0, 1, 1, 1, 2, 2};
    /**
     * Price of each of the 10 cars. The first three cost nothing.
     */
    /**
     * Reward for difficulty2 0, 1 and 2 in mode 0.
     */
    public static int[] penalties = {5000, 2500, 1000};
    /**
     * Prize choices for mode 1, chosen on the prize screen.
     */
    public static int[] prizeTable = {10000, 20000, 50000};
    /**
     * Image resource ids per car. Entry 0 holds the body and colour, and entries 2 and 3 hold the
     * parts that tuning reloads.
     */
    public static byte[][] carResourceIds = {{55, 56, 57, 58}, {59, 60, 61, 62}, {63, 64}, {65, 66, 67, 68}, {69, 70, 71, 72},
            {73, 74, 75, 76}, {77, 78, 79}, {81, 80}, {83, 82}, {84, 85}};
    /**
     * Read at car * 2 + 1 to pick the goal text shown in mode 1.
     */
    public static byte[] inputBuffer2;
    public static int elapsedTicks;
    public static int previousStatus;
    public static int cameraTransition;
    public static boolean blinkVisible;
    /**
     * One row per speed line: an angle index and a length offset.
     */
    public static int[][] boxTable = new int[12][2];

    // Runs one frame of the screen state machine selected by elapsedTicks.
    private static void runFrame() {
        int tempX = 0;
        int tempY = 0;
        int tempWidth = 0;
        int tempHeight = 0;
        int tempColor = 0;
        int tempIndex = 0;
        int tempCount = 0;
        try {
            // The short sleep gives other threads time on every frame. An interrupt only shortens
            // it.
            Thread.sleep(5L);
        } catch (Exception ignored) {}
        // Frame timing: barDrawY gets the milliseconds since the previous frame, and every timer
        // in this method is stepped by it.
        frameToggle = !frameToggle;
        elapsedTime = lastTickTime;
        lastTickTime = System.currentTimeMillis();
        barDrawY = (int) (lastTickTime - elapsedTime);
        frameStartTime += (long) barDrawY;
        frameCounter++;
        // listLength is a per-frame countdown that stops at -1. Screens set it to 11 (or 2) to
        // start a transition, so the frame after that sees 10 (or 1), which is how they detect
        // their first frame.
        if (listLength >= 0) {
            listLength--;
        }
        // Music track 0 is restarted in menu states 5-39, except 11-16, 31 and 32, when the player
        // checks match and no countdown is running.
        if (elapsedTicks < 40 && elapsedTicks > 4 && (elapsedTicks < 11 || elapsedTicks > 16) && elapsedTicks != 31
                && elapsedTicks != 32
                && (!isAnyMusicPlaying() && getPlayerState() != 0 && listLength < 0
                        || isAnyMusicPlaying() && getPlayerState() == 1 && listLength < 0)) {
            playMidiLoop(0, 1);
        }
        // The car, pre-race and tuning screens (11-16) use track 1 instead.
        if (elapsedTicks >= 11 && elapsedTicks <= 16 && (!isAnyMusicPlaying() && getPlayerState() != 1 && listLength < 0
                || isAnyMusicPlaying() && getPlayerState() == 0 && listLength < 0)) {
            playMidiLoop(1, 1);
        }
        screen:
        switch (elapsedTicks) {
            case 0:
                elapsedTicks = 1;
                coins = 0;
                // If syncRecords(false) reports failure, syncRecords(true) is run in its place.
                if (!syncRecords(false)) {
                    syncRecords(true);
                }
                // falls through to the loading step
            case 1:
            case 2:
            case 3:
                // A full-redraw request blanks the screen first, so the loading text is drawn over
                // black.
                if (exitRequested) {
                    setClipRect(0, 0, 128, 116);
                    graphics.setColor(0);
                    fillRectClipped(0, 0, 128, 116);
                }
                if (elapsedTicks == 1) {
                    if (frameImages[0][0] == null) {
                        loadImage("/SPRITE.pak", 0, 0, 1);
                    }
                    setClipRect(0, 0, 128, 116);
                    graphics.setColor(0);
                    fillRectClipped(0, 0, 128, 116);
                    drawImageAt(frameImages[0][0], 64, 58, 3);
                }
                if (elapsedTicks != 1 && exitRequested) {
                    font.levelData = sprites[0];
                    font.variant = 0;
                    drawBytesAt(loadingText, 0, 64, 58, 17);
                }
                // Loading takes 19 steps, one per frame, with coins as the step counter. State 3
                // passes false to loadStage while states 1 and 2 pass true.
                if (coins < 19) {
                    if (elapsedTicks == 3) {
                        loadStage(coins++, false);
                    } else {
                        loadStage(coins++, true);
                    }
                    drawProgressBar(65, 104, coins, 19);
                }
                // On the first boot the splash stays up at least 3000 ms from step 2. The move to
                // the next screen is only reached once elapsed drops below 0.
                if (elapsedTicks == 1 && coins == 2) {
                    elapsed = 3000;
                } else if (elapsedTicks == 1 && elapsed >= 0) {
                    elapsed -= barDrawY;
                } else if (coins == 19) {
                    int nextSelection = 0;
                    if (elapsedTicks == 1) {
                        elapsedTicks = 4;
                        selectedIndex = 0;
                    } else if (elapsedTicks == 3) {
                        elapsedTicks = 7;
                        // Leaving help through state 3 puts the main-menu cursor back on entry 4.
                        nextSelection = 4;
                    } else if (elapsedTicks == 2) {
                        font.levelData = sprites[1];
                        font.variant = 0;
                        // After a race, assetsLoaded marks that a reward was paid. carConfig[2]
                        // then picks the results screen, and the flag is cleared below.
                        if (assetsLoaded) {
                            if (carConfig[2] == 0) {
                                elapsedTicks = 23;
                            } else if (carConfig[2] == 1) {
                                elapsedTicks = 25;
                            } else if (carConfig[2] == 2) {
                                elapsedTicks = 27;
                            } else if (carConfig[2] == 3) {
                                elapsedTicks = 29;
                            }
                            // The music countdown is set to 1 so the music check waits until the
                            // results screen has taken over.
                            listLength = 1;
                        } else if (!resumeFlag) {
                            elapsedTicks = 7;
                            enterSubmenu();
                            counter = 0;
                            bonuses[counter] = elapsedTicks;
                            stateSelections[counter] = 0;
                            elapsedTicks = 9;
                            enterSubmenu();
                            for (int slot = 0; slot < 12; slot++) {
                                carConfig[slot] = 0;
                            }
                            loadCroppedImage(1, 1, 1);
                        } else {
                            elapsedTicks = 7;
                        }
                        assetsLoaded = false;
                    }
                    // Image set 0 is released before the menus load their own images.
                    clearSpriteImages(0);
                    System.gc();
                    // Landing on the main menu resets the screen history so the main menu is its
                    // first entry, and clears every carConfig slot.
                    if (elapsedTicks == 7) {
                        selectedIndex = nextSelection;
                        counter = 0;
                        bonuses[counter] = elapsedTicks;
                        stateSelections[counter] = 0;
                        for (int slot = 0; slot < 12; slot++) {
                            carConfig[slot] = 0;
                        }
                        loadCroppedImage(1, 1, 1);
                    }
                }
                break;
            case 4: {
                setClipRect(0, 0, 128, 116);
                graphics.setColor(0);
                fillRectClipped(0, 0, 128, 116);
                // Centres the title and the two rows vertically. Example: with a row height of 10,
                // menuTop is (116 - 49) / 2 - 29 = 4.
                int menuTop = (116 - (29 + fontMetrics[0][1] * 2)) / 2 - 29;
                drawBytesAt(textTable[90], 0, 64, 29 + menuTop, 17);
                drawSoftKeys(-1, 87);
                for (int item = 0; item < 2; item++) {
                    drawBytesAt(textTable[86 - item], 0, 57, 58 + fontMetrics[0][1] * item + menuTop, 20);
                    if (item == selectedIndex) {
                        drawBytesAt(textTable[1], 0, 53, 58 + fontMetrics[0][1] * item + menuTop, 24);
                    }
                }
                // In this code a negative input entry means a press. Up and down wrap between the
                // two rows.
                if (inputBuffer2[1] < 0) {
                    selectedIndex = selectedIndex == 0 ? 1 : selectedIndex - 1;
                    break;
                }
                if (inputBuffer2[2] < 0) {
                    selectedIndex = selectedIndex == 1 ? 0 : selectedIndex + 1;
                    break;
                }
                // Entries 7 and 8 both act as confirm. Until one is pressed, nothing is chosen.
                if (inputBuffer2[7] >= 0 && inputBuffer2[8] >= 0) {
                    break;
                }
                // Row 0 starts with volume level 2 and row 1 with volume 0.
                if (selectedIndex == 0) {
                    volumeLevel = 2;
                } else {
                    volumeLevel = 0;
                }
                font.levelData = sprites[1];
                font.variant = 0;
                elapsedTicks = 5;
                selectedIndex = 0;
                break;
            }
            case 5:
                loadCroppedImage(1, 0, 1);
                clearInput();
                elapsedTicks = 6;
                // falls through to the title screen
            case 6:
                setClipRect(0, 0, 128, 116);
                graphics.setColor(0);
                fillRectClipped(0, 0, 128, 0);
                fillRectClipped(0, 103, 128, 12);
                drawImageAt(frameImages[1][0], 64, 0, 17);
                drawSeparator(0, 108);
                // The prompt shows for four frames and hides for four.
                if ((frameCounter & 4) != 0) {
                    drawBytesAt(textTable[91], 1, 64, 106, 17);
                }
                // Any fresh press leaves the title screen, except entry 9.
                if (anyKeyPressed() && inputBuffer2[9] == 0) {
                    playMidiLoop(3, 1);
                    elapsedTicks = 7;
                    selectedIndex = 0;
                    counter = 0;
                    bonuses[counter] = elapsedTicks;
                    for (int slot = 0; slot < 12; slot++) {
                        carConfig[slot] = 0;
                    }
                    clearSpriteImages(1);
                    System.gc();
                    loadCroppedImage(1, 1, 1);
                }
                break;
            case 7:
                // Rows 0-6 are plain labels and 7-13 the same labels highlighted. The selected row
                // draws from the second set.
                images = new Image[14];
                font.levelData = sprites[0];
                font.variant = 0;
                for (int item = 0; item < 7; item++) {
                    images[item] = createBytesImage(textTable[2 + item], 0, 20);
                }
                font.levelData = sprites[0];
                font.variant = 2;
                for (int item = 7; item < 14; item++) {
                    images[item] = createBytesImage(textTable[2 + item - 7], 0, 20);
                }
                clearInput();
                elapsedTicks = 8;
                listLength = 11;
                resumeFlag = false;
                // falls through to the main menu
            case 8: {
                setClipRect(0, 0, 128, 116);
                graphics.setColor(0);
                fillRectClipped(0, 0, 128, 0);
                fillRectClipped(0, 103, 128, 14);
                drawImageAt(frameImages[1][0], 64, 0, 17);
                drawSeparator(0, 108);
                drawSoftKeys(-1, 87);
                // The selection slider appears only after the entry transition has finished.
                if (listLength < 1) {
                    drawMenuHighlight(20, 29, fontMetrics[0][1] + 1, true);
                }
                for (int item = 0; item < 7; item++) {
                    int imageIndex = item == selectedIndex ? item + 7 : item;
                    drawImageAt(images[imageIndex], 28 + menuSlideOffset(item), 29 + (fontMetrics[0][1] + 1) * item, 6);
                }
                int choice;
                // This code reads a positive result as a confirm and a negative one as a back
                // press. The chosen screen is pushed onto the history.
                if ((choice = handleMenuInput(7, 1)) > 0) {
                    switch (selectedIndex) {
                        case 0:
                            elapsedTicks = 40;
                            break;
                        case 1:
                            elapsedTicks = 9;
                            break;
                        case 2:
                            elapsedTicks = 11;
                            break;
                        case 3:
                            elapsedTicks = 21;
                            break;
                        case 4:
                            elapsedTicks = 33;
                            break;
                        case 5:
                            elapsedTicks = 37;
                            break;
                        case 6:
                            elapsedTicks = 39;
                            break;
                        default:
                            break;
                    }
                    enterSubmenu();
                }
                // key sequence that unlocks everything or adds money
                switch (cheatStep) {
                    // Sequence: 5, 6, 6, 5, then 5 unlocks everything or 6 adds 10000. Only keys 5
                    // and 6 count, and pressing the wrong one of the two restarts it.
                    case 0:
                        if (inputBuffer2[5] < 0) {
                            cheatStep++;
                            break;
                        }
                        if (inputBuffer2[6] >= 0 && inputBuffer2[6] >= 0 && inputBuffer2[5] >= 0) {
                            break;
                        }
                        cheatStep = 0;
                        break;
                    case 1:
                        if (inputBuffer2[6] < 0) {
                            cheatStep++;
                            break;
                        }
                        if (inputBuffer2[5] >= 0 && inputBuffer2[6] >= 0 && inputBuffer2[5] >= 0) {
                            break;
                        }
                        cheatStep = 0;
                        break;
                    case 2:
                        if (inputBuffer2[6] < 0) {
                            cheatStep++;
                            break;
                        }
                        if (inputBuffer2[5] >= 0 && inputBuffer2[6] >= 0 && inputBuffer2[5] >= 0) {
                            break;
                        }
                        cheatStep = 0;
                        break;
                    case 3:
                        if (inputBuffer2[5] < 0) {
                            cheatStep++;
                            break;
                        }
                        if (inputBuffer2[5] >= 0 && inputBuffer2[6] >= 0 && inputBuffer2[6] >= 0) {
                            break;
                        }
                        cheatStep = 0;
                        break;
                    case 4:
                        if (inputBuffer2[5] < 0) {
                            playMidiLoop(3, 1);
                            isDirty = true;
                            cheatStep = 0;
                            totalScore = 10000000;
                            unlockedCars = 10;
                            unlockedTracks = 8;
                            unlockedModes = 4;
                            for (int car = 0; car < 10; car++) {
                                // -1 sets all 32 part bits, so every part of every car counts as
                                // owned.
                                levelFlags[car] = -1;
                            }
                            checkUnlocks();
                            break;
                        }
                        if (inputBuffer2[6] < 0) {
                            playMidiLoop(3, 1);
                            cheatStep = 0;
                            totalScore += 10000;
                            checkUnlocks();
                            break;
                        }
                        if (inputBuffer2[5] >= 0 && inputBuffer2[6] >= 0) {
                            break;
                        }
                        cheatStep = 0;
                        break;
                    default:
                        break;
                }
                break;
            }
            case 9: {
                images = new Image[13];
                for (int item = 0; item < 4; item++) {
                    // Locked modes get palette 1 and a "~ " prefix, and are drawn 9 px further
                    // left below.
                    if (item < unlockedModes) {
                        font.levelData = sprites[0];
                        font.variant = 0;
                    } else {
                        font.levelData = sprites[0];
                        font.variant = 1;
                    }
                    int textIndex = 10 + item;
                    if (item < unlockedModes) {
                        images[item] = createBytesImage(textTable[textIndex], 0, 20);
                    } else {
                        String label = new StringBuffer().append("~ ").append(new String(textTable[textIndex])).toString();
                        images[item] = createLabelImage(label, 0, 20);
                    }
                }
                font.levelData = sprites[0];
                font.variant = 2;
                for (int item = 4; item < 8; item++) {
                    images[item] = createBytesImage(textTable[10 + item - 4], 0, 20);
                }
                font.levelData = sprites[1];
                font.variant = 0;
                int item;
                for (item = 8; item < 12; item++) {
                    byte[] wrapped = wrapText(textTable[38 + item - 8], 1, 116, 38);
                    images[item] = renderTextImage(wrapped, 1, 17, 1);
                }
                font.levelData = sprites[0];
                font.variant = 0;
                images[item] = createBytesImage(textTable[9], 0, 20);
                clearInput();
                elapsedTicks = 10;
                listLength = 11;
            }
            // falls through to the mode menu
            case 10: {
                setClipRect(0, 0, 128, 116);
                graphics.setColor(0);
                fillRectClipped(0, 0, 128, 0);
                fillRectClipped(0, 103, 128, 14);
                drawImageAt(frameImages[1][0], 64, 0, 17);
                drawSeparator(0, 73);
                fillRectClipped(0, 74, 128, 33);
                drawSeparator(0, 108);
                drawSoftKeys(83, 87);
                drawImageAt(images[12], 64, 19, 17);
                if (listLength < 1) {
                    int descriptionOffset = 5 + (23 - images[8 + selectedIndex].getHeight()) / 2;
                    drawMenuHighlight(20, 35, fontMetrics[0][1], true);
                    drawImageAt(images[8 + selectedIndex], 64, 73 + descriptionOffset, 17);
                }
                // The selected mode's "new" mark is cleared as soon as the cursor reaches it.
                if ((clearedMask & 1 << selectedIndex) != 0) {
                    clearedMask &= ~(1 << selectedIndex);
                }
                for (int item = 0; item < 4; item++) {
                    int imageIndex = item == selectedIndex ? item + 4 : item;
                    // Other modes still marked new show a blinking marker.
                    if ((clearedMask & 1 << item) != 0 && (frameCounter & 2) != 0) {
                        spriteDrawer.levelData = sprites[3];
                        spriteDrawer.play(14);
                        spriteDrawer.draw(15, 36 + fontMetrics[0][1] * item);
                    }
                    drawImageAt(images[imageIndex], 28 + menuSlideOffset(item) - (item < unlockedModes ? 0 : 9),
                            35 + fontMetrics[0][1] * item, 6);
                }
                int choice;
                // Only unlocked modes can be confirmed, through the count passed here.
                if ((choice = handleMenuInput(unlockedModes, 3)) > 0) {
                    switch (selectedIndex) {
                        case 0:
                            elapsedTicks = 17;
                            carConfig[2] = 0;
                            break;
                        case 1:
                            elapsedTicks = 19;
                            carConfig[2] = 1;
                            // Mode 1 and mode 3 pick a random unlocked track. Mode 1 goes to the
                            // prize screen and mode 3 goes straight to the race load.
                            carConfig[1] = randomRange(0, unlockedTracks);
                            break;
                        case 2:
                            elapsedTicks = 17;
                            carConfig[2] = 2;
                            break;
                        case 3:
                            elapsedTicks = 41;
                            carConfig[2] = 3;
                            carConfig[1] = randomRange(0, unlockedTracks);
                            break;
                        default:
                            break;
                    }
                    enterSubmenu();
                    break;
                }
                if (choice < 0) {
                    leaveSubmenu();
                }
                break;
            }
            case 11:
                images = new Image[17];
                font.levelData = sprites[0];
                font.variant = 0;
                for (int item = 0; item < 10; item++) {
                    // Locked cars show text 93 followed by their price from carPrices.
                    if (item < unlockedCars) {
                        images[item] = createBytesImage(textTable[94 + item], 0, 20);
                    } else {
                        String label = new StringBuffer().append(new String(textTable[93])).append(" ")
                                .append(carUnlockScores[item]).append(" $").toString();
                        images[item] = createLabelImage(label, 0, 20);
                    }
                }
                font.levelData = sprites[1];
                font.variant = 0;
                for (int item = 10; item < 13; item++) {
                    int textIndex;
                    if ((textIndex = 104 + item - 10) == 107 && !metricUnits) {
                        textIndex++;
                    }
                    images[item] = renderTextImage(textTable[textIndex], 1, 20, 2);
                }
                font.levelData = sprites[2];
                font.variant = 0;
                images[16] = createLabelImage(new String(new StringBuffer().append(totalScore).append(" $").toString()), 2, 20);
                readInstalledParts();
                selectedIndex = carConfig[0];
                hudMode = carConfig[4];
                loadCarSprites();
                clearInput();
                elapsedTicks = 12;
                // falls through to the car selection
            case 12: {
                setClipRect(0, 0, 128, 116);
                drawImageAt(frameImages[1][0], 64, 7, 17);
                graphics.setColor(0);
                fillRectClipped(0, 0, 128, 24);
                fillRectClipped(0, 108, 128, 13);
                drawSeparator(0, 108);
                if (selectedIndex < unlockedCars) {
                    drawSoftKeys(83, 87);
                } else {
                    drawSoftKeys(83, -1);
                }
                drawSeparator(0, 1);
                drawSeparator(0, 18);
                drawSeparator(0, 49);
                drawSeparator(0, 84);
                graphics.setColor(2894892);
                fillRectClipped(0, 19, 128, 30);
                if (selectedIndex < unlockedCars) {
                    // carData[car][0][6] is the number of colours and carData[car][33] holds them.
                    // The swatch for hudMode gets the highlighted border.
                    for (int color = 0; color < carData[selectedIndex][0][6]; color++) {
                        graphics.setColor(carData[selectedIndex][33][color]);
                        fillRectClipped(94, 25 + 5 * color, 19, 4);
                        if (color == hudMode) {
                            graphics.setColor(16777215);
                        } else {
                            graphics.setColor(0);
                        }
                        graphics.drawRect(94, 25 + 5 * color, 18, 3);
                    }
                }
                if (selectedIndex == 0) {
                    drawImageAt(images[selectedIndex], 14, 6, 6);
                } else {
                    drawImageAt(images[selectedIndex], 16, 6, 6);
                }
                drawCar(selectedIndex, 45, 38);
                if (selectedIndex < unlockedCars) {
                    spriteDrawer.levelData = sprites[5 + selectedIndex];
                    spriteDrawer.play(1);
                    if (selectedIndex == 0) {
                        spriteDrawer.draw(-2, 8);
                    } else {
                        spriteDrawer.draw(0, 8);
                    }
                }
                drawSeparator(0, 14);
                spriteDrawer.levelData = sprites[3];
                // The side arrows blink only when the car they lead to is marked new. Otherwise
                // they stay steady, with palette 2 for locked cars.
                int previousCar = selectedIndex == 0 ? 9 : selectedIndex - 1;
                if ((newCarsMask & 1 << previousCar) != 0 && (frameCounter & 2) != 0 || (newCarsMask & 1 << previousCar) == 0) {
                    spriteDrawer.variant = (byte) (previousCar < unlockedCars ? 0 : 2);
                    spriteDrawer.play(0);
                    spriteDrawer.draw(7, 34);
                }
                int nextCar = selectedIndex == 9 ? 0 : selectedIndex + 1;
                if ((newCarsMask & 1 << nextCar) != 0 && (frameCounter & 2) != 0 || (newCarsMask & 1 << nextCar) == 0) {
                    spriteDrawer.variant = (byte) (nextCar < unlockedCars ? 0 : 2);
                    spriteDrawer.play(1);
                    spriteDrawer.draw(79, 34);
                }
                spriteDrawer.variant = 0;
                // The stat texts are built once per car and rebuilt after messages is cleared on a
                // car change.
                if (messages[0] == null) {
                    updateCarStats(selectedIndex);
                    font.levelData = sprites[1];
                    font.variant = 0;
                    for (int line = 13; line < 16; line++) {
                        images[line] = createTextImage(messages[0 + line - 13], 1, 20, 3);
                    }
                }
                if (selectedIndex < unlockedCars) {
                    spriteDrawer.play(23);
                    spriteDrawer.draw(116, 26);
                    spriteDrawer.play(24);
                    spriteDrawer.draw(116, 35);
                }
                for (int line = 0; line < 3; line++) {
                    drawImageAt(images[10 + line], 84, 59 + (fontMetrics[1][1] + 1) * line, 10);
                    drawImageAt(images[13 + line], 84 + fontMetrics[0][2], 59 + (fontMetrics[1][1] + 1) * line, 6);
                }
                drawImageAt(images[16], 83, 108, 24);
                // When left and right are not pressed, up and down cycle the colour of an unlocked
                // car and reload its image.
                if (inputBuffer2[3] >= 0 && inputBuffer2[4] >= 0) {
                    if (inputBuffer2[1] < 0) {
                        if (selectedIndex >= unlockedCars) {
                            break;
                        }
                        hudMode = hudMode == 0 ? carData[selectedIndex][0][6] - 1 : hudMode - 1;
                        carConfig[4] = hudMode;
                        loadCroppedImage(carResourceIds[selectedIndex][0], hudMode, 1);
                        break;
                    }
                    if (inputBuffer2[2] < 0) {
                        if (selectedIndex >= unlockedCars) {
                            break;
                        }
                        hudMode = hudMode == carData[selectedIndex][0][6] - 1 ? 0 : hudMode + 1;
                        carConfig[4] = hudMode;
                        loadCroppedImage(carResourceIds[selectedIndex][0], hudMode, 1);
                        break;
                    }
                    if (inputBuffer2[7] >= 0 && inputBuffer2[8] >= 0) {
                        if (inputBuffer2[9] < 0) {
                            // Backing out with a locked car selected falls back to car 0, so
                            // carConfig[0] never stores a locked car.
                            if (carConfig[0] >= unlockedCars) {
                                carConfig[0] = 0;
                            }
                            for (int part = 0; part < carResourceIds[selectedIndex].length; part++) {
                                clearSpriteImages(carResourceIds[selectedIndex][part]);
                            }
                            System.gc();
                            leaveSubmenu();
                            playMidiLoop(3, 1);
                        }
                        break;
                    }
                    if (selectedIndex >= unlockedCars) {
                        break;
                    }
                    // From the main menu (7) the car screen leads straight to tuning (15). In the
                    // race flow it leads to the pre-race menu (13).
                    if (bonuses[counter - 1] == 7) {
                        elapsedTicks = 15;
                    } else {
                        elapsedTicks = 13;
                    }
                    newCarsMask &= ~(1 << selectedIndex);
                    storeInstalledParts();
                    enterSubmenu();
                    playMidiLoop(3, 1);
                    break;
                }
                // Changing car with left or right saves the current unlocked choice, releases its
                // images, and wraps between 0 and 9.
                if (selectedIndex < unlockedCars) {
                    carConfig[0] = selectedIndex;
                    carConfig[4] = hudMode;
                    storeInstalledParts();
                }
                if ((newCarsMask & 1 << selectedIndex) != 0) {
                    newCarsMask &= ~(1 << selectedIndex);
                }
                for (int part = 0; part < carResourceIds[selectedIndex].length; part++) {
                    clearSpriteImages(carResourceIds[selectedIndex][part]);
                }
                if (inputBuffer2[3] < 0) {
                    selectedIndex = selectedIndex == 0 ? 9 : selectedIndex - 1;
                } else {
                    selectedIndex = selectedIndex == 9 ? 0 : selectedIndex + 1;
                }
                carConfig[0] = selectedIndex;
                readInstalledParts();
                hudMode = carConfig[4];
                loadCarSprites();
                // Clearing messages makes the stat texts rebuild for the new car.
                for (int line = 0; line < messages.length; line++) {
                    messages[line] = null;
                }
                System.gc();
                break;
            }
            case 13:
                images = new Image[12];
                font.levelData = sprites[0];
                font.variant = 0;
                for (int item = 0; item < 2; item++) {
                    images[item] = createBytesImage(textTable[109 + item], 0, 20);
                }
                font.levelData = sprites[0];
                font.variant = 2;
                for (int item = 2; item < 4; item++) {
                    images[item] = createBytesImage(textTable[109 + item - 2], 0, 20);
                }
                font.levelData = sprites[0];
                font.variant = 0;
                images[4] = createBytesImage(textTable[94 + carConfig[0]], 0, 20);
                font.levelData = sprites[1];
                font.variant = 0;
                for (int item = 5; item < 8; item++) {
                    int textIndex;
                    if ((textIndex = 104 + item - 5) == 107 && !metricUnits) {
                        textIndex++;
                    }
                    images[item] = renderTextImage(textTable[textIndex], 1, 20, 2);
                }
                font.levelData = sprites[2];
                font.variant = 0;
                images[11] = createLabelImage(new String(new StringBuffer().append(totalScore).append(" $").toString()), 2, 20);
                clearInput();
                elapsedTicks = 14;
                // falls through to the pre-race menu
            case 14: {
                setClipRect(0, 0, 128, 116);
                drawImageAt(frameImages[1][0], 64, 7, 17);
                graphics.setColor(0);
                fillRectClipped(0, 0, 128, 24);
                fillRectClipped(0, 108, 128, 13);
                drawSeparator(0, 108);
                drawSoftKeys(83, 87);
                drawSeparator(0, 1);
                drawSeparator(0, 14);
                drawSeparator(0, 18);
                drawSeparator(0, 49);
                drawSeparator(0, 84);
                graphics.setColor(2894892);
                fillRectClipped(0, 19, 128, 30);
                drawCar(carConfig[0], 57, 33);
                spriteDrawer.levelData = sprites[5 + carConfig[0]];
                spriteDrawer.play(1);
                if (carConfig[0] == 0) {
                    spriteDrawer.draw(-2, 8);
                } else {
                    spriteDrawer.draw(0, 8);
                }
                if (carConfig[0] == 0) {
                    drawImageAt(images[4], 14, 6, 6);
                } else {
                    drawImageAt(images[4], 16, 6, 6);
                }
                drawMenuHighlight(23, 89, fontMetrics[0][1] + 2, true);
                for (int item = 0; item < 2; item++) {
                    int imageIndex = item == selectedIndex ? item + 2 : item;
                    drawImageAt(images[imageIndex], 31, 89 + (fontMetrics[0][1] + 2) * item, 6);
                }
                if (messages[0] == null) {
                    updateCarStats(carConfig[0]);
                    font.levelData = sprites[1];
                    font.variant = 0;
                    for (int line = 8; line < 11; line++) {
                        images[line] = createTextImage(messages[0 + line - 8], 1, 20, 3);
                    }
                }
                for (int line = 0; line < 3; line++) {
                    drawImageAt(images[5 + line], 84, 59 + (fontMetrics[1][1] + 1) * line, 10);
                    drawImageAt(images[8 + line], 84 + fontMetrics[0][2], 59 + (fontMetrics[1][1] + 1) * line, 6);
                }
                drawImageAt(images[11], 83, 108, 24);
                int choice;
                if ((choice = handleMenuInput(2, 3)) > 0) {
                    switch (selectedIndex) {
                        case 0:
                            elapsedTicks = 15;
                            break;
                        case 1:
                            elapsedTicks = 41;
                            break;
                        default:
                            break;
                    }
                    enterSubmenu();
                    break;
                }
                if (choice < 0) {
                    leaveSubmenu();
                }
                break;
            }
            case 15:
                // Rows 0-7 are slot names, 8 the car name, 9-12 option labels, 13-16 and 17-20
                // stat labels and values, 21-24 texts 186 on, and 25 the money.
                images = new Image[26];
                font.levelData = sprites[0];
                font.variant = 2;
                for (int item = 0; item < 8; item++) {
                    images[item] = createBytesImage(textTable[111 + item], 0, 20);
                }
                font.levelData = sprites[0];
                font.variant = 0;
                images[8] = createBytesImage(textTable[94 + carConfig[0]], 0, 20);
                font.levelData = sprites[1];
                font.variant = 0;
                for (int item = 13; item < 17; item++) {
                    int textIndex;
                    // With imperial units the fourth label uses text 108 in place of 107.
                    if ((textIndex = 104 + item - 13) == 107 && !metricUnits) {
                        textIndex++;
                    }
                    images[item] = renderTextImage(textTable[textIndex], 1, 20, 2);
                }
                for (int item = 21; item < 25; item++) {
                    images[item] = renderTextImage(textTable[186 + item - 21], 1, 20, 2);
                }
                font.levelData = sprites[2];
                font.variant = 0;
                images[25] = createLabelImage(new String(new StringBuffer().append(totalScore).append(" $").toString()), 2, 20);
                clearInput();
                hudMode = carConfig[4];
                // slideForward is cleared here, and forceRedraw is never cleared in this method.
                slideForward = false;
                forceRedraw = true;
                elapsedTicks = 16;
                listLength = 11;
                exitRequested = true;
                // falls through to the tuning screen
            case 16: {
                setClipRect(0, 0, 128, 116);
                // Between full redraws only the 128 x 24 strip at the top is copied back from the
                // background.
                if (listLength != 10 && !exitRequested && !forceRedraw) {
                    drawRegionClipped(frameImages[1][0], 0, 47, 128, 24, 0, 0, 55, 20);
                } else {
                    drawImageAt(frameImages[1][0], 64, 7, 17);
                }
                if (listLength == 10 || exitRequested || forceRedraw) {
                    graphics.setColor(0);
                    fillRectClipped(0, 0, 128, 12);
                    fillRectClipped(0, 108, 128, 13);
                    drawSeparator(0, 108);
                    if (bonuses[counter - 1] == 13) {
                        drawSoftKeys(83, 89);
                    } else {
                        drawSoftKeys(83, -1);
                    }
                    drawSeparator(0, 46);
                    drawSeparator(0, 56);
                    drawSeparator(0, 91);
                    graphics.setColor(2894892);
                    fillRectClipped(0, 14, 128, 20);
                    spriteDrawer.levelData = sprites[5 + carConfig[0]];
                    spriteDrawer.play(1);
                    if (carConfig[0] == 0) {
                        spriteDrawer.draw(-2, 7);
                    } else {
                        spriteDrawer.draw(0, 7);
                    }
                    drawSeparator(0, 12);
                    drawCar(carConfig[0], 57, 22);
                    if (carConfig[0] == 0) {
                        drawImageAt(images[8], 14, 2, 6);
                    } else {
                        drawImageAt(images[8], 16, 2, 6);
                    }
                    spriteDrawer.levelData = sprites[3];
                    for (int slot = 0; slot < 8; slot++) {
                        if (slot == selectedIndex) {
                            spriteDrawer.variant = 0;
                        } else if (carData[carConfig[0]][slot * 4 + 1 + 0][0] != 65535) {
                            spriteDrawer.variant = 1;
                        } else {
                            spriteDrawer.variant = 2;
                        }
                        spriteDrawer.play(4 + slot);
                        spriteDrawer.draw(8 + slot * 16, 40);
                    }
                    drawSeparator(0, 34);
                    drawImageAt(images[selectedIndex], 12, 50, 6);
                    spriteDrawer.variant = 0;
                    spriteDrawer.play(0);
                    spriteDrawer.draw(12 - fontMetrics[0][2], 51);
                    spriteDrawer.play(1);
                    spriteDrawer.draw(12 + images[selectedIndex].getWidth() + fontMetrics[0][2], 51);
                    spriteDrawer.play(23);
                    spriteDrawer.draw(0, 66);
                    spriteDrawer.play(24);
                    spriteDrawer.draw(0, 76);
                    // Option labels are built lazily. The loop stops at the first absent option
                    // (65535).
                    if (images[9] == null && carData[carConfig[0]][selectedIndex * 4 + 1 + 0][0] != 65535) {
                        font.levelData = sprites[1];
                        font.variant = 0;
                        int textIndex;
                        for (int option = 9; option < 13
                                && (textIndex = carData[carConfig[0]][selectedIndex * 4 + 1 + option - 9][0]) != 65535; option++) {
                            int car = carConfig[0];
                            // The ownership bit for slot s and option o is s * 4 + o, so 8 slots
                            // use all 32 bits.
                            if ((levelFlags[car] & 1 << selectedIndex * 4 + (option - 9)) != 0) {
                                images[option] = renderTextImage(textTable[textIndex], 1, 20, 3);
                            } else {
                                // Prices are stored in thousands. A stored 50 is shown as 50000.
                                int price = carData[carConfig[0]][selectedIndex * 4 + 1 + option - 9][1] * 1000;
                                String label = new StringBuffer().append(new String(textTable[93]))
                                        .append(" ").append(price).append(" $").toString();
                                images[option] = createTextImage(label, 1, 20, 3);
                            }
                        }
                    }
                }
                if (listLength < 1) {
                    graphics.setColor(16095010);
                    fillRectClipped(8, 58 + (fontMetrics[1][1] + 1) * hudMode, images[9 + hudMode].getWidth() + 2,
                            images[9 + hudMode].getHeight() - 2);
                }
                for (int option = 0; option < 4 && images[9 + option] != null; option++) {
                    // Once the transition is over, options whose bestTimes bit is set blink.
                    // Choosing an option clears its bit.
                    if (listLength >= 0 || (frameCounter & 2) == 0 || (bestTimes[carConfig[0]] & 1 << selectedIndex * 4 + option) == 0) {
                        drawImageAt(images[9 + option], 9 + menuSlideOffset(option), 56 + (fontMetrics[1][1] + 1) * option, 20);
                    }
                }
                if (listLength == 10 || exitRequested || forceRedraw) {
                    if (messages[0] == null) {
                        updateCarStats(carConfig[0]);
                        font.levelData = sprites[1];
                        font.variant = 0;
                        for (int line = 17; line < 21; line++) {
                            images[line] = createTextImage(messages[0 + line - 17], 1, 20, 3);
                        }
                    }
                    // Slot 7 shows one summary text chosen by cellConfig for the car and option.
                    // The other slots show the two stats named by actionRanges for that slot.
                    if (selectedIndex == 7) {
                        drawImageAt(images[21 + cellConfig[carConfig[0]][hudMode]], 64, 90 + fontMetrics[1][1] / 2, 17);
                    } else {
                        for (int row = 0; row < 2; row++) {
                            drawImageAt(images[13 + actionRanges[selectedIndex][row]], 64, 90 + fontMetrics[1][1] * row, 24);
                            drawImageAt(images[17 + actionRanges[selectedIndex][row]], 64 + fontMetrics[0][2],
                                    90 + fontMetrics[1][1] * row, 20);
                        }
                    }
                    drawImageAt(images[25], 83, 108, 24);
                }
                // No input is handled until the slot transition has finished.
                if (listLength >= 0) {
                    break;
                }
                if (inputBuffer2[3] >= 0 && inputBuffer2[4] >= 0 && inputBuffer2[7] >= 0) {
                    if (inputBuffer2[1] >= 0 && inputBuffer2[2] >= 0) {
                        if (inputBuffer2[8] < 0) {
                            // Only a tuning screen opened from the pre-race menu (13) can start
                            // the race.
                            if (bonuses[counter - 1] == 13) {
                                elapsedTicks = 41;
                                storeInstalledParts();
                                enterSubmenu();
                                playMidiLoop(3, 1);
                            }
                            break;
                        }
                        if (inputBuffer2[9] < 0) {
                            storeInstalledParts();
                            leaveSubmenu();
                            playMidiLoop(3, 1);
                        }
                        break;
                    }
                    int car = carConfig[0];
                    partChange: {
                        if (inputBuffer2[1] < 0) {
                            // Left moves to the next lower owned option. If that one is not owned,
                            // or the cursor is already on 0, it jumps to the highest option that
                            // exists and is owned.
                            if (hudMode <= 0 || (levelFlags[car] & 1 << selectedIndex * 4 + hudMode - 1) == 0) {
                                hudMode = 3;
                                while (true) {
                                    if (carData[carConfig[0]][selectedIndex * 4 + 1 + hudMode][0] != 65535
                                            && (levelFlags[car] & 1 << selectedIndex * 4 + hudMode) != 0) {
                                        break partChange;
                                    }
                                    hudMode--;
                                }
                            }
                            hudMode--;
                        } else {
                            if (inputBuffer2[2] >= 0) {
                                break screen;
                            }
                            // Right moves up only to an existing owned option, and otherwise wraps
                            // to 0.
                            if (hudMode < 3 && carData[carConfig[0]][selectedIndex * 4 + 1 + hudMode + 1][0] != 65535
                                    && (levelFlags[car] & 1 << selectedIndex * 4 + hudMode + 1) != 0) {
                                hudMode++;
                            } else {
                                hudMode = 0;
                            }
                        }
                    }
                    // carConfig[4 + slot] stores the chosen option. Slot 0 shares carConfig[4]
                    // with the colour chosen on the car screen.
                    carConfig[4 + selectedIndex] = hudMode;
                    bestTimes[car] &= ~(1 << selectedIndex * 4 + hudMode);
                    // Only slots 0, 2 and 3 reload car images: slot 2 from resource 3, slot 3 from
                    // resource 2, and option 0 of those two loads nothing.
                    if (selectedIndex == 0) {
                        loadCroppedImage(carResourceIds[car][0], hudMode, 1);
                    } else if (selectedIndex == 2 && hudMode != 0) {
                        loadCroppedImage(carResourceIds[car][3], hudMode - 1, 1);
                    } else if (selectedIndex == 3 && hudMode != 0) {
                        loadCroppedImage(carResourceIds[car][2], hudMode - 1, 1);
                    }
                    for (int line = 0; line < messages.length; line++) {
                        messages[line] = null;
                    }
                    System.gc();
                    break;
                }
                // Changing slot skips slots with no options and wraps between 0 and 7.
                if (inputBuffer2[3] < 0) {
                    selectedIndex = selectedIndex == 0 ? 7 : selectedIndex - 1;
                    while (carData[carConfig[0]][selectedIndex * 4 + 1 + 0][0] == 65535) {
                        selectedIndex = selectedIndex == 0 ? 7 : selectedIndex - 1;
                    }
                } else {
                    selectedIndex = selectedIndex == 7 ? 0 : selectedIndex + 1;
                    while (carData[carConfig[0]][selectedIndex * 4 + 1 + 0][0] == 65535) {
                        selectedIndex = selectedIndex == 7 ? 0 : selectedIndex + 1;
                    }
                }
                // A stored option that is absent or no longer owned falls back to 0.
                hudMode = carConfig[4 + selectedIndex];
                int car = carConfig[0];
                if (carData[carConfig[0]][selectedIndex * 4 + 1 + hudMode][0] == 65535
                        || (levelFlags[car] & 1 << selectedIndex * 4 + hudMode) == 0) {
                    hudMode = 0;
                }
                listLength = 11;
                for (int line = 0; line < messages.length; line++) {
                    messages[line] = null;
                }
                // Option labels are dropped so the new slot builds its own.
                for (int option = 9; option < 13; option++) {
                    images[option] = null;
                }
                System.gc();
                break;
            }
            case 17:
                images = new Image[41];
                for (int item = 0; item < 8; item++) {
                    if (item < unlockedTracks) {
                        font.levelData = sprites[0];
                        font.variant = 0;
                    } else {
                        font.levelData = sprites[0];
                        font.variant = 1;
                    }
                    int textIndex = 119 + item;
                    if (item < unlockedTracks) {
                        images[item] = createBytesImage(textTable[textIndex], 0, 20);
                    } else {
                        String label = new StringBuffer().append("~ ").append(new String(textTable[textIndex])).toString();
                        images[item] = createLabelImage(label, 0, 20);
                    }
                }
                font.levelData = sprites[0];
                font.variant = 2;
                for (int item = 8; item < 16; item++) {
                    images[item] = createBytesImage(textTable[119 + item - 8], 0, 20);
                }
                font.levelData = sprites[0];
                font.variant = 2;
                for (int item = 16; item < 24; item++) {
                    images[item] = createBytesImage(textTable[127 + item - 16], 0, 20);
                }
                font.levelData = sprites[1];
                font.variant = 0;
                for (int item = 24; item < 32; item++) {
                    int textIndex;
                    if (metricUnits) {
                        textIndex = 135 + item - 24;
                    } else {
                        textIndex = 143 + item - 24;
                    }
                    String label = new StringBuffer().append(new String(textTable[152])).append(" : ")
                            .append(new String(textTable[textIndex])).toString();
                    images[item] = createTextImage(label, 1, 20, 2);
                }
                font.levelData = sprites[1];
                font.variant = 0;
                for (int item = 32; item < 40; item++) {
                    int textIndex = 80 + trackDifficulty[item - 32];
                    String label = new StringBuffer().append(new String(textTable[151])).append(" : ")
                            .append(new String(textTable[textIndex])).toString();
                    images[item] = createTextImage(label, 1, 20, 2);
                }
                font.levelData = sprites[2];
                font.variant = 0;
                images[40] = createLabelImage(new String(new StringBuffer().append(totalScore).append(" $").toString()), 2, 20);
                loadCroppedImage(43, 0, 1);
                clearInput();
                elapsedTicks = 18;
                // falls through to the track selection
            case 18: {
                setClipRect(0, 0, 128, 116);
                // The frame is fully redrawn only when no transition is running, on its first
                // frame, or on a full-redraw request.
                if (listLength <= 0 || listLength == 10 || exitRequested) {
                    graphics.setColor(0);
                    fillRectClipped(0, 0, 128, 0);
                    fillRectClipped(0, 108, 128, 0);
                    drawImageAt(frameImages[1][0], 64, 7, 17);
                    drawSeparator(0, 108);
                    drawSoftKeys(83, 87);
                    drawSeparator(0, 0);
                    drawSeparator(0, 20);
                    drawSeparator(0, 98);
                }
                if (listLength <= 0) {
                    drawImageAt(frameImages[4 + selectedIndex][0], 0, 1, 20);
                } else {
                    setClipRect(0, 1, 128, 18);
                    int offset;
                    int upperImage;
                    int lowerImage;
                    if (slideForward) {
                        // The 18 px preview strip scrolls over 11 frames. Example: listLength 5
                        // gives an offset of 8 px.
                        offset = listLength * 18 / 11;
                        upperImage = 4 + (selectedIndex == 7 ? 0 : selectedIndex + 1);
                        lowerImage = 4 + selectedIndex;
                    } else {
                        offset = 18 - listLength * 18 / 11;
                        upperImage = 4 + selectedIndex;
                        lowerImage = 4 + (selectedIndex == 0 ? 7 : selectedIndex - 1);
                    }
                    drawImageAt(frameImages[upperImage][0], 0, 1 + offset, 36);
                    drawImageAt(frameImages[lowerImage][0], 0, 1 + offset, 20);
                    setClipRect(0, 0, 128, 116);
                }
                drawImageAt(images[16 + selectedIndex], 125, 16, 10);
                if (listLength <= 0 || listLength == 10 || exitRequested) {
                    drawMenuHighlight(9, 26, fontMetrics[0][1] - 1, selectedIndex < unlockedTracks);
                    drawImageAt(images[40], 83, 108, 24);
                    drawImageAt(images[32 + selectedIndex], 0, 97, 20);
                    drawImageAt(images[24 + selectedIndex], 128, 97, 24);
                    if ((bestScore2 & 1 << selectedIndex) != 0) {
                        bestScore2 &= ~(1 << selectedIndex);
                    }
                    for (int track = 0; track < 8; track++) {
                        // Locked tracks never use the highlighted label, and they are drawn 9 px
                        // further left.
                        int imageIndex = track == selectedIndex && track < unlockedTracks ? track + 8 : track;
                        if ((bestScore2 & 1 << track) != 0 && (frameCounter & 2) != 0) {
                            spriteDrawer.levelData = sprites[3];
                            spriteDrawer.play(14);
                            spriteDrawer.draw(4, 27 + (fontMetrics[0][1] - 1) * track);
                        }
                        drawImageAt(images[imageIndex], 17 - (track < unlockedTracks ? 0 : 9),
                                26 + (fontMetrics[0][1] - 1) * track, 6);
                    }
                    if (selectedIndex < unlockedTracks) {
                        spriteDrawer.levelData = sprites[3];
                        spriteDrawer.play(15 + selectedIndex);
                        spriteDrawer.draw(124, 34);
                    }
                }
                int previousTrack = selectedIndex;
                int choice;
                // A confirm on a locked track is ignored. Mode 3 goes to the race load and the
                // other modes go to car selection.
                if ((choice = handleMenuInput(8, 3)) > 0 && selectedIndex < unlockedTracks) {
                    carConfig[1] = selectedIndex;
                    if (carConfig[2] == 3) {
                        elapsedTicks = 41;
                    } else {
                        elapsedTicks = 11;
                    }
                    bestScore2 &= ~(1 << selectedIndex);
                    enterSubmenu();
                    break;
                }
                if (choice < 0) {
                    // Backing out releases the preview image of the track the cursor was on.
                    clearSpriteImages(43 + previousTrack);
                    System.gc();
                    leaveSubmenu();
                    break;
                }
                if (inputBuffer2[1] >= 0 && inputBuffer2[2] >= 0) {
                    break;
                }
                // Moving the cursor swaps the preview image and starts an 11-frame slide. Left/up
                // slides forward.
                listLength = 11;
                clearSpriteImages(43 + previousTrack);
                loadCroppedImage(43 + selectedIndex, 0, 1);
                System.gc();
                if (inputBuffer2[1] < 0) {
                    slideForward = true;
                    break;
                }
                slideForward = false;
                break;
            }
            case 19: {
                images = new Image[7];
                font.levelData = sprites[0];
                font.variant = 0;
                for (int item = 0; item < 3; item++) {
                    String label = new StringBuffer().append("").append(prizeTable[item]).append(" $").toString();
                    images[item] = createLabelImage(label, 0, 20);
                }
                font.levelData = sprites[0];
                font.variant = 2;
                int item;
                for (item = 3; item < 6; item++) {
                    String label = new StringBuffer().append("").append(prizeTable[item - 3]).append(" $").toString();
                    images[item] = createLabelImage(label, 0, 20);
                }
                font.levelData = sprites[0];
                font.variant = 0;
                images[item] = createBytesImage(textTable[34], 0, 20);
                clearInput();
                elapsedTicks = 20;
                listLength = 11;
            }
            // falls through to the prize selection
            case 20: {
                setClipRect(0, 0, 128, 116);
                graphics.setColor(0);
                fillRectClipped(0, 0, 128, 0);
                fillRectClipped(0, 103, 128, 14);
                drawImageAt(frameImages[1][0], 64, 0, 17);
                drawSeparator(0, 108);
                drawSoftKeys(83, 87);
                if (listLength < 1) {
                    drawMenuHighlight(20, 44, fontMetrics[0][1] + 3, true);
                }
                drawImageAt(images[6], 64, 28, 17);
                for (int item = 0; item < 3; item++) {
                    int imageIndex = item == selectedIndex ? item + 3 : item;
                    drawImageAt(images[imageIndex], 28 + menuSlideOffset(item), 44 + (fontMetrics[0][1] + 3) * item, 6);
                }
                int choice;
                if ((choice = handleMenuInput(3, 3)) > 0) {
                    elapsedTicks = 11;
                    // carConfig[3] is the prize index that mode 1 pays from prizeTable.
                    carConfig[3] = selectedIndex;
                    enterSubmenu();
                    break;
                }
                if (choice < 0) {
                    leaveSubmenu();
                }
                break;
            }
            case 21:
                images = new Image[22];
                font.levelData = sprites[0];
                font.variant = 0;
                for (int item = 0; item < 11; item++) {
                    images[item] = createBytesImage(textTable[14 + item], 0, 20);
                }
                font.levelData = sprites[0];
                font.variant = 2;
                for (int item = 11; item < 22; item++) {
                    images[item] = createBytesImage(textTable[14 + item - 11], 0, 20);
                }
                clearInput();
                elapsedTicks = 22;
                // falls through to the options screen
            case 22: {
                setClipRect(0, 0, 128, 116);
                graphics.setColor(0);
                fillRectClipped(0, 0, 128, 0);
                fillRectClipped(0, 103, 128, 14);
                drawImageAt(frameImages[1][0], 64, 0, 17);
                drawSeparator(0, 108);
                drawSoftKeys(83, 87);
                drawMenuHighlight(7, 41, fontMetrics[0][1] + 3, false);
                int drawnRows = 0;
                for (int option = 0; option < 3; option++) {
                    int imageIndex = option == selectedIndex ? option + 11 : option;
                    drawImageAt(images[imageIndex], 15, 41 + (fontMetrics[0][1] + 3) * option, 6);
                    switch (option) {
                        case 0: {
                            int base;
                            // Values use paired images: units at 9 and 10 (20 and 21 highlighted),
                            // volume at 5 to 8 (16 to 19), and vibration at 3 and 4 (14 and 15).
                            imageIndex = (base = option == selectedIndex ? 20 : 9) + (metricUnits ? 0 : 1);
                            break;
                        }
                        case 1: {
                            int base;
                            imageIndex = (base = option == selectedIndex ? 16 : 5) + volumeLevel;
                            break;
                        }
                        case 2: {
                            int base;
                            imageIndex = (base = option == selectedIndex ? 14 : 3) + (vibrationOn ? 1 : 0);
                            break;
                        }
                        default:
                            break;
                    }
                    if (option != selectedIndex) {
                        drawImageAt(images[imageIndex], 113, 41 + (fontMetrics[0][1] + 3) * option, 10);
                    } else {
                        spriteDrawer.levelData = sprites[3];
                        spriteDrawer.play(1);
                        spriteDrawer.draw(113, 42 + (fontMetrics[0][1] + 3) * option);
                        spriteDrawer.seekWithAnchors(0);
                        int valueRight = 113 - (spriteDrawer.anchorX - fontMetrics[0][2]);
                        drawImageAt(images[imageIndex], valueRight, 41 + (fontMetrics[0][1] + 3) * option, 10);
                        int arrowX = valueRight - (images[imageIndex].getWidth() + fontMetrics[0][2]);
                        spriteDrawer.play(0);
                        spriteDrawer.draw(arrowX, 42 + (fontMetrics[0][1] + 3) * option);
                    }
                }
                int choice;
                // Leaving the options screen saves them with syncRecords(true).
                if ((choice = handleMenuInput(3, 2)) < 0) {
                    leaveSubmenu();
                    syncRecords(true);
                    break;
                }
                if (choice <= 0 && inputBuffer2[3] >= 0 && inputBuffer2[4] >= 0) {
                    break;
                }
                switch (selectedIndex) {
                    case 0:
                        metricUnits = !metricUnits;
                        break;
                    case 1: {
                        int previousVolume = volumeLevel;
                        if (inputBuffer2[3] < 0) {
                            volumeLevel = volumeLevel == 0 ? 3 : volumeLevel - 1;
                        } else {
                            volumeLevel = volumeLevel == 3 ? 0 : volumeLevel + 1;
                        }
                        // The player is closed only when the volume really changed.
                        if (previousVolume != volumeLevel) {
                            closePlayer();
                        }
                        break;
                    }
                    case 2:
                        vibrationOn = !vibrationOn;
                        if (vibrationOn) {
                            Display.getDisplay(cMIDlet.instance).vibrate(500);
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            case 23:
            case 27:
            case 29: {
                // Results become the first entry of the screen history, and progressValues[23] is
                // rebuilt as the running total.
                selectedIndex = 0;
                counter = 0;
                bonuses[counter] = elapsedTicks;
                progressValues[23] = 0;
                images = new Image[32];
                font.levelData = sprites[0];
                font.variant = 0;
                images[0] = createBytesImage(textTable[45], 0, 20);
                images[2] = createBytesImage(textTable[48], 0, 20);
                // Mode 3 (state 29) shows text 51 instead of the rank line.
                if (elapsedTicks != 29) {
                    int rank = progressValues[22];
                    font.levelData = sprites[1];
                    font.variant = 2;
                    images[1] = createTextImage(new StringBuffer().append(new String(textTable[46])).append(" ")
                            .append(new String(textTable[69 + rank])).toString(), 1, 20, 2);
                } else {
                    font.levelData = sprites[1];
                    font.variant = 2;
                    images[1] = renderTextImage(textTable[51], 1, 20, 2);
                }
                font.levelData = sprites[1];
                font.variant = 0;
                for (int entry = 0; entry < 8; entry++) {
                    // Entries 0-7 are count/amount pairs in progressValues[0..15], and only
                    // non-zero counts get a row. Mode 3 renames entries 0 and 5.
                    if (progressValues[entry * 2] != 0) {
                        int textIndex;
                        if (elapsedTicks == 29 && entry == 0) {
                            textIndex = 66;
                        } else if (elapsedTicks == 29 && entry == 5) {
                            textIndex = 67;
                        } else {
                            textIndex = 52 + entry;
                        }
                        String label = new StringBuffer().append(new String(textTable[textIndex])).append(" X ")
                                .append(progressValues[entry * 2]).append(" :").toString();
                        images[4 + entry * 2] = createTextImage(label, 1, 20, 2);
                        images[4 + entry * 2 + 1] = createTextImage(new StringBuffer().append(progressValues[entry * 2 + 1])
                                .append(" $").toString(), 1, 20, 2);
                        progressValues[23] += progressValues[entry * 2 + 1];
                    }
                }
                // Entries 8-12 are single amounts in progressValues[16..20]. Rows are stored at
                // images[4 + entry * 2].
                for (int entry = 8; entry < 13; entry++) {
                    if (progressValues[16 + (entry - 8)] != 0) {
                        int textIndex;
                        if (elapsedTicks == 29 && entry == 12) {
                            textIndex = 68;
                        } else {
                            textIndex = 60 + entry - 8;
                        }
                        String label = new StringBuffer().append(new String(textTable[textIndex])).append(" :").toString();
                        images[4 + entry * 2] = createTextImage(label, 1, 20, 2);
                        images[4 + entry * 2 + 1] = createTextImage(new StringBuffer().append(progressValues[16 + entry - 8])
                                .append(" $").toString(), 1, 20, 2);
                        progressValues[23] += progressValues[16 + entry - 8];
                    }
                }
                // progressValues[21] is the cash lost in crashes, and it is subtracted from the
                // total.
                if (progressValues[21] != 0) {
                    String label = new StringBuffer().append(new String(textTable[65])).append(" :").toString();
                    images[30] = createTextImage(label, 1, 20, 2);
                    images[31] = createTextImage(new StringBuffer().append("-").append(progressValues[21]).append(" $")
                            .toString(), 1, 20, 2);
                    progressValues[23] -= progressValues[21];
                }
                font.levelData = sprites[2];
                font.variant = 0;
                images[3] = createLabelImage(new String(new StringBuffer().append(progressValues[23]).append(" $").toString()), 2, 20);
                System.gc();
                // The first row shown is the first entry that has an image.
                while (images[4 + selectedIndex * 2] == null) {
                    selectedIndex = selectedIndex == 13 ? 0 : selectedIndex + 1;
                }
                backgroundIndex = randomRange(0, 3);
                loadCroppedImage(1, 1, 1);
                System.gc();
                loadCroppedImage(52 + backgroundIndex, 0, 1);
                System.gc();
                // Mode 3 loads image 112 in place of the part options.
                if (elapsedTicks != 29) {
                    loadCarSprites();
                    System.gc();
                } else {
                    loadCroppedImage(112, 0, 1);
                    System.gc();
                }
                clearInput();
                if (elapsedTicks == 23) {
                    elapsedTicks = 24;
                } else if (elapsedTicks == 27) {
                    elapsedTicks = 28;
                } else if (elapsedTicks == 29) {
                    elapsedTicks = 30;
                }
            }
            // falls through to the results screen
            case 24:
            case 28:
            case 30:
                setClipRect(0, 0, 128, 116);
                drawImageAt(frameImages[1][0], 64, -2, 17);
                spriteDrawer.levelData = sprites[4];
                spriteDrawer.play(3 + backgroundIndex);
                spriteDrawer.draw(64, 68);
                graphics.setColor(0);
                fillRectClipped(0, 0, 128, 15);
                fillRectClipped(0, 89, 128, 27);
                drawSeparator(0, 108);
                drawSoftKeys(-1, 84);
                drawSeparator(0, 16);
                drawSeparator(0, 64);
                drawSeparator(0, 88);
                drawSeparator(0, 99);
                graphics.setColor(2894892);
                fillRectClipped(0, 66, 128, 21);
                drawImageAt(images[0], 64, -1, 17);
                drawImageAt(images[1], 64, 6, 17);
                drawImageAt(images[2], 63, 103, 10);
                drawImageAt(images[3], 65, 103, 6);
                if (elapsedTicks != 30) {
                    drawCar(carConfig[0], 64, 70);
                } else {
                    spriteDrawer.levelData = sprites[41];
                    spriteDrawer.play(1);
                    spriteDrawer.draw(64, 70);
                }
                spriteDrawer.levelData = sprites[3];
                spriteDrawer.play(0);
                spriteDrawer.draw(7, 94);
                spriteDrawer.play(1);
                spriteDrawer.draw(121, 94);
                drawImageAt(images[4 + selectedIndex * 2], 11, 93, 6);
                drawImageAt(images[4 + selectedIndex * 2 + 1], 117, 93, 10);
                // The row cursor covers entries 0-13 and skips rows without images in both
                // directions.
                if (inputBuffer2[3] < 0) {
                    selectedIndex = selectedIndex == 0 ? 13 : selectedIndex - 1;
                    while (images[4 + selectedIndex * 2] == null) {
                        selectedIndex = selectedIndex == 0 ? 13 : selectedIndex - 1;
                    }
                    break;
                }
                if (inputBuffer2[4] < 0) {
                    selectedIndex = selectedIndex == 13 ? 0 : selectedIndex + 1;
                    while (images[4 + selectedIndex * 2] == null) {
                        selectedIndex = selectedIndex == 13 ? 0 : selectedIndex + 1;
                    }
                    break;
                }
                if (inputBuffer2[7] >= 0 && inputBuffer2[8] >= 0) {
                    break;
                }
                // progressValues[24..27] count new unlocks. With none, the game goes back to the
                // menus; otherwise the unlock screen (31) comes first.
                if (progressValues[24] == 0 && progressValues[26] == 0 && progressValues[27] == 0 && progressValues[25] == 0) {
                    spriteDrawer.currentImage = null;
                    spriteDrawer.levelData = null;
                    clearSpriteImages(55 + carConfig[0] * 2);
                    clearSpriteImages(52 + backgroundIndex);
                    clearSpriteImages(112);
                    elapsedTicks = 7;
                    enterSubmenu();
                    counter = 0;
                    bonuses[counter] = elapsedTicks;
                    stateSelections[counter] = 0;
                    // After a quick race the history stops at the main menu. Otherwise the mode
                    // menu is pushed on top.
                    if (!resumeFlag) {
                        elapsedTicks = 9;
                        enterSubmenu();
                    }
                    break;
                }
                elapsedTicks = 31;
                enterSubmenu();
                counter = 0;
                bonuses[counter] = elapsedTicks;
                stateSelections[counter] = 0;
                break;
            case 25: {
                selectedIndex = 0;
                counter = 0;
                bonuses[counter] = elapsedTicks;
                images = new Image[5];
                font.levelData = sprites[0];
                font.variant = 0;
                images[0] = createBytesImage(textTable[45], 0, 20);
                images[2] = createBytesImage(textTable[49], 0, 20);
                images[4] = createBytesImage(textTable[50], 0, 20);
                int rank = progressValues[22];
                font.levelData = sprites[1];
                font.variant = 2;
                images[1] = createTextImage(new StringBuffer().append(new String(textTable[46])).append(" ")
                        .append(new String(textTable[69 + rank])).toString(), 1, 20, 3);
                font.levelData = sprites[2];
                font.variant = 0;
                images[3] = createLabelImage(new String(new StringBuffer().append(progressValues[23]).append(" $").toString()), 2, 20);
                backgroundIndex = randomRange(0, 3);
                loadCroppedImage(1, 1, 1);
                System.gc();
                loadCroppedImage(52 + backgroundIndex, 0, 1);
                System.gc();
                loadCarSprites();
                System.gc();
                clearInput();
                elapsedTicks = 26;
            }
            // falls through to the time trial result
            case 26:
                setClipRect(0, 0, 128, 116);
                drawImageAt(frameImages[1][0], 64, -2, 17);
                spriteDrawer.levelData = sprites[4];
                spriteDrawer.play(3 + backgroundIndex);
                spriteDrawer.draw(64, 68);
                graphics.setColor(0);
                fillRectClipped(0, 0, 128, 15);
                fillRectClipped(0, 89, 128, 27);
                drawSeparator(0, 108);
                drawSoftKeys(-1, 84);
                drawSeparator(0, 16);
                drawSeparator(0, 64);
                drawSeparator(0, 88);
                drawSeparator(0, 99);
                graphics.setColor(2894892);
                fillRectClipped(0, 66, 128, 21);
                drawImageAt(images[0], 64, -1, 17);
                drawImageAt(images[1], 64, 6, 17);
                drawImageAt(images[2], 63, 103, 10);
                drawImageAt(images[3], 65, 103, 6);
                drawImageAt(images[4], 64, 88, 17);
                drawCar(carConfig[0], 64, 70);
                if (inputBuffer2[7] >= 0 && inputBuffer2[8] >= 0) {
                    break;
                }
                if (progressValues[24] == 0 && progressValues[26] == 0 && progressValues[27] == 0 && progressValues[25] == 0) {
                    spriteDrawer.currentImage = null;
                    spriteDrawer.levelData = null;
                    clearSpriteImages(55 + carConfig[0] * 2);
                    clearSpriteImages(52 + backgroundIndex);
                    elapsedTicks = 7;
                    enterSubmenu();
                    counter = 0;
                    bonuses[counter] = elapsedTicks;
                    stateSelections[counter] = 0;
                    if (!resumeFlag) {
                        elapsedTicks = 9;
                        enterSubmenu();
                    }
                    break;
                }
                elapsedTicks = 31;
                enterSubmenu();
                counter = 0;
                bonuses[counter] = elapsedTicks;
                stateSelections[counter] = 0;
                break;
            case 31:
                images = new Image[7];
                font.levelData = sprites[0];
                font.variant = 0;
                images[0] = createBytesImage(textTable[45], 0, 20);
                images[1] = createBytesImage(textTable[47], 0, 20);
                font.levelData = sprites[2];
                font.variant = 0;
                images[2] = createLabelImage(new String(new StringBuffer().append(totalScore).append(" $").toString()), 2, 20);
                font.levelData = sprites[0];
                font.variant = 2;
                for (int unlock = 0; unlock < 4; unlock++) {
                    int amount;
                    if ((amount = progressValues[24 + unlock]) != 0) {
                        String prefix = new StringBuffer().append("").append(amount).append(" ").toString();
                        String label;
                        // An amount above 1 uses the plural text at 76 onward, and 1 uses the
                        // singular text at 72 onward.
                        if (amount > 1) {
                            label = new StringBuffer().append(prefix).append(new String(textTable[76 + unlock])).toString();
                        } else {
                            label = new StringBuffer().append(prefix).append(new String(textTable[72 + unlock])).toString();
                        }
                        images[3 + unlock] = createLabelImage(label, 0, 20);
                    }
                }
                playMidiLoop(2, 1);
                clearInput();
                elapsedTicks = 32;
                // falls through to the unlock screen
            case 32:
                setClipRect(0, 0, 128, 116);
                drawImageAt(frameImages[1][0], 64, -2, 17);
                spriteDrawer.levelData = sprites[4];
                spriteDrawer.play(3 + backgroundIndex);
                spriteDrawer.draw(64, 68);
                graphics.setColor(0);
                fillRectClipped(0, 0, 128, 15);
                fillRectClipped(0, 89, 128, 27);
                drawSeparator(0, 108);
                drawSoftKeys(-1, 84);
                drawSeparator(0, 16);
                drawSeparator(0, 63);
                drawSeparator(0, 98);
                graphics.setColor(2894892);
                fillRectClipped(0, 65, 128, 32);
                drawImageAt(images[0], 64, 3, 17);
                if ((frameCounter & 2) != 0) {
                    int row = 0;
                    for (int unlock = 0; unlock < 4; unlock++) {
                        if (images[3 + unlock] != null) {
                            drawImageAt(images[3 + unlock], 64, 66 + (fontMetrics[0][1] - 1) * row, 3);
                            row++;
                        }
                    }
                }
                drawImageAt(images[1], 63, 102, 10);
                drawImageAt(images[2], 65, 103, 6);
                if (inputBuffer2[7] >= 0 && inputBuffer2[8] >= 0) {
                    break;
                }
                playMidiLoop(3, 1);
                spriteDrawer.currentImage = null;
                spriteDrawer.levelData = null;
                clearSpriteImages(55 + carConfig[0] * 2);
                clearSpriteImages(52 + backgroundIndex);
                clearSpriteImages(112);
                elapsedTicks = 7;
                enterSubmenu();
                counter = 0;
                bonuses[counter] = elapsedTicks;
                stateSelections[counter] = 0;
                if (!resumeFlag) {
                    elapsedTicks = 9;
                    enterSubmenu();
                }
                break;
            case 33:
                setClipRect(0, 0, 128, 116);
                graphics.setColor(0);
                fillRectClipped(0, 0, 128, 116);
                font.levelData = sprites[0];
                font.variant = 0;
                drawBytesAt(textTable[0], 0, 64, 58, 17);
                // The wrapped text is kept so full redraws of the loading screen can show it
                // again.
                loadingText = wrapText(textTable[0], 0, 128, 16);
                playMidiLoop(0, 1);
                drawProgressBar(65, 104, 0, 14);
                unloadStage(false);
                coins = 0;
                elapsedTicks = 34;
                break;
            case 34:
                if (exitRequested) {
                    setClipRect(0, 0, 128, 116);
                    graphics.setColor(0);
                    fillRectClipped(0, 0, 128, 116);
                    font.levelData = sprites[0];
                    font.variant = 0;
                    drawBytesAt(loadingText, 0, 64, 58, 17);
                }
                // Help loads in 14 steps, one per frame.
                loadSpriteSet(coins++);
                drawProgressBar(65, 104, coins, 14);
                clearKeyStates();
                if (coins == 14) {
                    clearInput();
                    elapsedTicks = 36;
                    selectedIndex = 0;
                    // A countdown of 2 makes the page text draw on the next frame, when it reads
                    // 1.
                    listLength = 2;
                    helpSprite.levelData = sprites[17];
                    helpSprite.play(32);
                    helpSprite2.finished = true;
                }
                break;
            case 35:
                setClipRect(0, 0, 128, 116);
                graphics.setColor(0);
                fillRectClipped(0, 0, 128, 116);
                font.levelData = sprites[0];
                font.variant = 0;
                drawBytesAt(textTable[0], 0, 64, 58, 17);
                loadingText = wrapText(textTable[0], 0, 128, 16);
                releaseSprites();
                coins = 0;
                elapsedTicks = 3;
                break;
            case 36:
                setClipRect(0, 0, 128, 116);
                // The text panel is redrawn only on a page change or a full-redraw request. The
                // animation strip below is redrawn every frame.
                if (listLength == 1 || exitRequested) {
                    graphics.setColor(0);
                    fillRectClipped(0, 0, 128, 0);
                    fillRectClipped(0, 103, 128, 14);
                    drawImageAt(frameImages[1][0], 64, 0, 17);
                    drawSeparator(0, 108);
                    drawSoftKeys(83, -1);
                    drawSeparator(0, 69);
                    drawSeparator(0, 97);
                    font.levelData = sprites[1];
                    font.variant = 0;
                    byte[] helpText;
                    drawAlignedText(helpText = wrapText(textTable[25 + selectedIndex], 1, 100, 38), 1, 64, 45, 3, 1);
                }
                setClipRect(0, 70, 128, 27);
                graphics.setColor(6579300);
                fillRectClipped(0, 70, 128, 27);
                if (!helpSprite.finished) {
                    switch (selectedIndex) {
                        case 5:
                        case 6:
                        case 7:
                            helpSprite.draw(64, 85);
                            break;
                        default:
                            helpSprite.draw(64, 79);
                            break;
                    }
                }
                if (!helpSprite2.finished) {
                    switch (selectedIndex) {
                        case 5:
                        case 6:
                        case 7:
                            helpSprite2.draw(64, 85);
                            break;
                        default:
                            helpSprite2.draw(64, 79);
                            break;
                    }
                }
                if (listLength == 1 || exitRequested) {
                    setClipRect(0, 0, 128, 116);
                    spriteDrawer.levelData = sprites[3];
                    if (selectedIndex != 0) {
                        spriteDrawer.play(0);
                        spriteDrawer.draw(11, 46);
                    }
                    if (selectedIndex != 8) {
                        spriteDrawer.play(1);
                        spriteDrawer.draw(117, 46);
                    }
                }
                if (inputBuffer2[3] >= 0 && inputBuffer2[4] >= 0) {
                    if (inputBuffer2[9] < 0) {
                        elapsedTicks = 35;
                        playMidiLoop(3, 1);
                    }
                    break;
                }
                listLength = 2;
                if (inputBuffer2[3] < 0) {
                    // Help pages stop at 0 and 8 rather than wrapping.
                    selectedIndex = selectedIndex == 0 ? 0 : selectedIndex - 1;
                } else if (inputBuffer2[4] < 0) {
                    selectedIndex = selectedIndex == 8 ? 8 : selectedIndex + 1;
                }
                switch (selectedIndex) {
                    case 0:
                        helpSprite.levelData = sprites[17];
                        helpSprite.play(32);
                        helpSprite2.finished = true;
                        break;
                    case 1:
                        helpSprite.levelData = sprites[17];
                        helpSprite.play(33);
                        helpSprite2.levelData = sprites[16];
                        helpSprite2.play(6);
                        break;
                    case 2:
                        helpSprite.levelData = sprites[17];
                        helpSprite.play(34);
                        helpSprite2.levelData = sprites[15];
                        helpSprite2.play(24);
                        break;
                    case 3:
                        helpSprite.levelData = sprites[17];
                        helpSprite.play(35);
                        helpSprite2.levelData = sprites[15];
                        helpSprite2.play(23);
                        break;
                    case 4:
                        helpSprite.levelData = sprites[30];
                        helpSprite.play(5);
                        helpSprite2.finished = true;
                        break;
                    case 5:
                        helpSprite.levelData = sprites[31];
                        helpSprite.play(39);
                        helpSprite2.levelData = sprites[31];
                        helpSprite2.play(40);
                        break;
                    case 6:
                        helpSprite.levelData = sprites[31];
                        helpSprite.play(41);
                        helpSprite2.finished = true;
                        break;
                    case 7:
                        helpSprite.levelData = sprites[31];
                        helpSprite.play(42);
                        helpSprite2.levelData = sprites[31];
                        helpSprite2.play(43);
                        break;
                    case 8:
                        helpSprite.levelData = sprites[15];
                        helpSprite.play(25);
                        helpSprite2.finished = true;
                        break;
                    default:
                        break;
                }
                break;
            case 37: {
                unloadText();
                System.gc();
                textTable = loadTextTable(1);
                int visibleLines;
                // One image per line that fits in the 74 px window, plus one. Example: 8 px rows
                // give 10 lines.
                images = new Image[visibleLines = 74 / fontMetrics[1][1] + 1];
                lineY = new int[visibleLines];
                coins = 0;
                font.levelData = sprites[1];
                font.variant = 0;
                String[] paragraphs = new String[101];
                for (int entry = 0; entry < 101; entry++) {
                    // Entry 1 is followed by the MIDlet-Version property.
                    if (entry == 1) {
                        paragraphs[entry] = new StringBuffer().append(new String(textTable[0 + entry])).append(" ")
                                .append(cMIDlet.instance.getAppProperty("MIDlet-Version")).append(" ").toString();
                    } else if (textTable[0 + entry][0] != 10) {
                        String separator = new String(" ");
                        // Entries 9-18 end with an extra line break.
                        if (0 + entry >= 9 && 0 + entry <= 18) {
                            separator = " \n ";
                        }
                        paragraphs[entry] = new StringBuffer().append(new String(wrapText(textTable[0 + entry], 1, 118, 116)))
                                .append(separator).toString();
                    } else {
                        paragraphs[entry] = null;
                    }
                }
                // Each entry takes one line plus one per newline in it. The count sizes messages.
                int lineCount = 0;
                int pendingCount = 0;
                for (int entry = 0; entry < paragraphs.length; entry++) {
                    int linesInEntry = 1;
                    if (paragraphs[entry] != null) {
                        for (int pos = 0; pos < paragraphs[entry].length(); pos++) {
                            byte character;
                            if ((character = (byte) paragraphs[entry].charAt(pos)) == 10) {
                                linesInEntry++;
                            }
                        }
                    }
                    lineCount += linesInEntry;
                }
                messages = new String[lineCount];
                int lineIndex = 0;
                int segmentStart = 0;
                int segmentEnd = 0;
                for (int entry = 0; entry < paragraphs.length; entry++) {
                    if (paragraphs[entry] == null) {
                        messages[lineIndex++] = null;
                    } else {
                        int start;
                        int newline;
                        // Entries are split at newlines, and text after the last newline becomes
                        // its own line.
                        for (start = 0; (newline = paragraphs[entry].indexOf(10, start)) != -1; start = newline + 1) {
                            messages[lineIndex++] = paragraphs[entry].substring(start, newline);
                        }
                        if (start < paragraphs[entry].length()) {
                            int length = paragraphs[entry].length();
                            messages[lineIndex++] = paragraphs[entry].substring(start, length);
                        }
                    }
                }
                for (int entry = 0; entry < paragraphs.length; entry++) {
                    paragraphs[entry] = null;
                }
                System.gc();
                // Lines stack from y 104, each below the height of the one above.
                for (int line = 0; line < images.length; line++) {
                    if (line == 0) {
                        lineY[line] = 104;
                    } else if (images[line - 1] != null) {
                        lineY[line] = lineY[line - 1] + images[line - 1].getHeight();
                    } else {
                        lineY[line] = lineY[line - 1] + fontMetrics[1][1];
                    }
                    if (messages[coins] != null) {
                        images[line] = createTextImage(messages[coins], 1, 17, 3);
                    } else {
                        images[line] = null;
                    }
                    coins++;
                }
                clearInput();
                elapsedTicks = 38;
            }
            // falls through to the scrolling credits
            case 38:
                setClipRect(0, 0, 128, 116);
                graphics.setColor(0);
                fillRectClipped(0, 0, 128, 0);
                fillRectClipped(0, 103, 128, 14);
                drawImageAt(frameImages[1][0], 64, 0, 17);
                drawSeparator(0, 108);
                drawSoftKeys(102, -1);
                font.levelData = sprites[1];
                font.variant = 0;
                setClipRect(0, 30, 128, 74);
                for (int line = 0; line < images.length; line++) {
                    if (images[line] != null) {
                        drawImageAt(images[line], 64, lineY[line], 17);
                    }
                    // Lines rise 2 px per frame. A line whose bottom passes y 30 moves below the
                    // line before it and takes the next message.
                    lineY[line] -= 2;
                    int lineBottom;
                    if (images[line] != null) {
                        lineBottom = lineY[line] + images[line].getHeight() + 1;
                    } else {
                        lineBottom = lineY[line] + fontMetrics[1][1] + 1;
                    }
                    if (lineBottom < 30) {
                        int previous = line == 0 ? images.length - 1 : line - 1;
                        if (images[previous] != null) {
                            lineY[line] = lineY[previous] + images[previous].getHeight() + 1;
                        } else {
                            lineY[line] = lineY[previous] + fontMetrics[1][1] + 1;
                        }
                        if (messages[coins] != null) {
                            images[line] = createTextImage(new StringBuffer().append(messages[coins]).append(" ").toString(), 1, 17, 3);
                        } else {
                            images[line] = null;
                        }
                        // The message cursor wraps, so the credits loop forever.
                        coins = coins == messages.length - 1 ? 0 : coins + 1;
                    }
                }
                // Leaving reloads text table 0, which the rest of the game reads.
                if (inputBuffer2[9] < 0) {
                    unloadText();
                    textTable = loadTextTable(0);
                    lineY = null;
                    leaveSubmenu();
                    playMidiLoop(3, 1);
                }
                break;
            case 39: {
                if (exitRequested) {
                    selectedIndex = 0;
                }
                setClipRect(0, 0, 128, 116);
                graphics.setColor(0);
                fillRectClipped(0, 0, 128, 116);
                drawImageAt(frameImages[1][0], 64, 0, 17);
                drawSeparator(0, 108);
                drawSoftKeys(83, 87);
                drawBytesAt(textTable[92], 0, 64, 29, 17);
                drawMenuHighlight(49, 51, fontMetrics[0][1] + 1, true);
                for (int option = 0; option < 2; option++) {
                    if (option == selectedIndex) {
                        font.levelData = sprites[0];
                        font.variant = 2;
                    } else {
                        font.levelData = sprites[0];
                        font.variant = 0;
                    }
                    drawBytesAt(textTable[85 + option], 0, 57, 51 + (fontMetrics[0][1] + 1) * option, 6);
                }
                int choice;
                if ((choice = handleMenuInput(2, 3)) > 0) {
                    if (selectedIndex == 1) {
                        // Confirming row 1 sets the state to -1, which matches no case in this
                        // method.
                        elapsedTicks = -1;
                        break;
                    }
                    leaveSubmenu();
                    break;
                }
                if (choice < 0) {
                    leaveSubmenu();
                }
                break;
            }
            case 40:
                resumeFlag = true;
                carConfig[2] = 0;
                carConfig[0] = randomRange(0, unlockedCars);
                carConfig[1] = randomRange(0, unlockedTracks);
                readInstalledParts();
                elapsedTicks = 41;
                // falls through to the race loading screen
            case 41: {
                int sceneIndex;
                // raceTrack keeps the random scene so full redraws in state 42 repeat it.
                raceTrack = sceneIndex = randomRange(0, 3);
                loadCroppedImage(52 + sceneIndex, 0, 1);
                setClipRect(0, 0, 128, 116);
                graphics.setColor(0);
                fillRectClipped(0, 0, 128, 21);
                fillRectClipped(0, 95, 128, 21);
                for (int row = 0; row < 91; row++) {
                    int rowY = row + 13;
                    // A 91-row gradient: the blend weight runs from 0 to 252 (row * 255 / 91).
                    int color = blendColors(204940, 0, row * 255 / 91);
                    graphics.setColor(color);
                    graphics.drawLine(0, rowY, 128, rowY);
                }
                drawSeparator(0, 11);
                drawSeparator(0, 104);
                spriteDrawer.levelData = sprites[4];
                spriteDrawer.play(0 + sceneIndex);
                spriteDrawer.draw(148, 74);
                font.levelData = sprites[1];
                font.variant = 1;
                drawBytesAt(textTable[42 + sceneIndex], 1, 64, 94, 17);
                // The loading tip depends on the mode: a random one of 35-38 for mode 0, then 39,
                // 40 and 41. Anything above 41 is held at 41.
                if (carConfig[2] == 0) {
                    sceneIndex = 35 + randomRange(0, 4);
                } else if (carConfig[2] == 1) {
                    sceneIndex = 39;
                } else if (carConfig[2] == 2) {
                    sceneIndex = 40;
                } else if (carConfig[2] == 3) {
                    sceneIndex = 41;
                }
                if (sceneIndex > 41) {
                    sceneIndex = 41;
                }
                byte[] tipText = wrapText(textTable[sceneIndex], 1, 68, 65);
                loadingText = wrapText(textTable[sceneIndex], 1, 68, 65);
                trackNameText = wrapText(textTable[42 + raceTrack], 1, 128, 8);
                font.levelData = sprites[1];
                font.variant = 0;
                drawAlignedText(tipText, 1, 41, 49, 3, 1);
                drawProgressBar(42, 92, 0, 24);
                playMidiLoop(0, 1);
                // Records are synced, and everything held by the menus is released before the race
                // loads.
                syncRecords(true);
                releaseAll();
                coins = 0;
                elapsedTicks = 42;
                break;
            }
            case 42:
                if (exitRequested) {
                    setClipRect(0, 0, 128, 116);
                    graphics.setColor(0);
                    fillRectClipped(0, 0, 128, 116);
                    loadCroppedImage(52 + raceTrack, 0, 1);
                    setClipRect(0, 0, 128, 116);
                    graphics.setColor(0);
                    fillRectClipped(0, 0, 128, 21);
                    fillRectClipped(0, 95, 128, 21);
                    for (int row = 0; row < 91; row++) {
                        int rowY = row + 13;
                        int color = blendColors(204940, 0, row * 255 / 91);
                        graphics.setColor(color);
                        graphics.drawLine(0, rowY, 128, rowY);
                    }
                    drawSeparator(0, 11);
                    drawSeparator(0, 104);
                    spriteDrawer.levelData = sprites[4];
                    spriteDrawer.play(0 + raceTrack);
                    spriteDrawer.draw(148, 74);
                    font.levelData = sprites[1];
                    font.variant = 1;
                    drawBytesAt(trackNameText, 1, 64, 94, 17);
                    font.levelData = sprites[1];
                    font.variant = 0;
                    drawAlignedText(loadingText, 1, 41, 49, 3, 1);
                    playMidiLoop(0, 1);
                }
                // Load steps run one per frame until runLoadStep returns false. The race then
                // enters state 45 with all progress values cleared.
                if (!runLoadStep(coins++)) {
                    failedFlag = true;
                    elapsedTicks = 45;
                    font.levelData = sprites[0];
                    font.variant = 0;
                    for (int entry = 0; entry < progressValues.length; entry++) {
                        progressValues[entry] = 0;
                    }
                    clearInput();
                }
                clearKeyStates();
                drawProgressBar(42, 92, coins, 24);
                break;
            case 43:
                setClipRect(0, 0, 128, 116);
                graphics.setColor(0);
                fillRectClipped(0, 0, 128, 116);
                drawBytesAt(textTable[0], 0, 64, 58, 17);
                loadingText = wrapText(textTable[0], 0, 128, 16);
                releaseAll();
                drawProgressBar(65, 104, 0, 19);
                coins = 0;
                // After a race the menu assets reload through state 2, which picks the next
                // screen.
                elapsedTicks = 2;
                break;
            case 44:
            case 45:
            case 46:
            case 47: {
                // inMenu is 1 for the pause menu (46) and its confirm box (47). In those states
                // the world does not advance, but the scene is still drawn when a full redraw is
                // requested.
                int inMenu = elapsedTicks != 46 && elapsedTicks != 47 ? 0 : 1;
                int mode = carConfig[2];
                // The finish hold runs only once the race is over (difficulty past detailLimit, or
                // mode 3 with isLevelLocked()) and player.state is 0. Payout waits until neither
                // result jingle (4 or 5) is playing and more than 5000 ms have gone by in
                // deadlineTime.
                if (inMenu == 0
                        && (mode == 3 && isLevelLocked() || mode != 3 && difficulty > detailLimit)
                        && player.speed == 0) {
                    if (!isMusicPlaying(4) && !isMusicPlaying(5) && deadlineTime > 5000L) {
                        if (mode == 1) {
                            // Mode 1 pays only when difficulty2 is 0. The amount is the prizeTable
                            // entry picked on the prize screen (carConfig[3]), and it replaces
                            // cash rather than adding to it.
                            if (difficulty2 + 1 == 1) {
                                assetsLoaded = true;
                                cash = prizeTable[carConfig[3]];
                                totalScore += cash;
                                progressValues[23] = cash;
                            } else {
                                assetsLoaded = false;
                            }
                        } else if (mode == 2) {
                            // Mode 2 tiers by comboCount: 10 and up adds 10000 (rank 0), 8-9 adds
                            // 5000 (rank 1), and 6-7 adds 2500 (rank 2). Fewer than 6 pays nothing
                            // and leaves assetsLoaded false.
                            if (comboCount >= 10) {
                                cash += 10000;
                                totalScore += cash;
                                assetsLoaded = true;
                                progressValues[20] = 10000;
                                progressValues[23] = cash;
                                progressValues[22] = 0;
                            } else if (comboCount >= 8) {
                                cash += 5000;
                                totalScore += cash;
                                assetsLoaded = true;
                                progressValues[20] = 5000;
                                progressValues[23] = cash;
                                progressValues[22] = 1;
                            } else if (comboCount >= 6) {
                                cash += 2500;
                                totalScore += cash;
                                assetsLoaded = true;
                                progressValues[20] = 2500;
                                progressValues[23] = cash;
                                progressValues[22] = 2;
                            } else {
                                assetsLoaded = false;
                            }
                        } else if (mode == 0) {
                            // difficulty2 + 1 <= 3 means difficulty2 is 0, 1 or 2. Those index
                            // penalties, adding 5000, 2500 or 1000 to cash.
                            if (difficulty2 + 1 <= 3) {
                                cash += penalties[difficulty2];
                                totalScore += cash;
                                progressValues[22] = difficulty2;
                                progressValues[23] = cash;
                                progressValues[20] = penalties[difficulty2];
                                assetsLoaded = true;
                            } else {
                                assetsLoaded = false;
                            }
                        } else if (mode == 3) {
                            // Mode 3 pays a flat 5000 only when Actor.upgradeLevels[0][4] has
                            // reached 0 or below.
                            if (Actor.emitters[0][4] <= 0) {
                                cash += 5000;
                                totalScore += cash;
                                progressValues[22] = 0;
                                progressValues[23] = cash;
                                progressValues[20] = 5000;
                                assetsLoaded = true;
                            } else {
                                assetsLoaded = false;
                            }
                        } else {
                            assetsLoaded = false;
                        }
                        // assetsLoaded tells state 2 whether a reward was paid. When it is set,
                        // state 2 opens the results screen for carConfig[2]; when it is not, it
                        // returns to the menus.
                        elapsedTicks = 43;
                        break;
                    }
                    // deadlineTime only grows while the finish conditions hold, so the 5000 ms
                    // wait starts at the finish rather than at the race start.
                    deadlineTime += (long) barDrawY;
                }
                // While racing normally, failedFlag keeps being re-armed. The crash cue and the
                // finish jingle below each clear it, so each plays once when its phase begins.
                if (!autoScroll && difficulty <= detailLimit) {
                    failedFlag = true;
                }
                if ((inMenu == 0 || exitRequested) && autoScroll) {
                    if (!isMusicPlaying(18) && failedFlag) {
                        failedFlag = false;
                        playMidiLoop(18, 1);
                    }
                    // While pauseState is 2 the crash camera is not prepared and the view is not
                    // shifted up by 21.
                    if (pauseState != 2) {
                        stopShake();
                        setShakeOffset(0, -21);
                    }
                    driveTime += barDrawY;
                    // The crash sequence ends at 3500 ms at the earliest, once track 18 has
                    // stopped, and at 5000 ms at the latest.
                    if (driveTime >= 3500 && (!isMusicPlaying(18) || driveTime >= 5000)) {
                        closePlayer();
                        setShakeOffset(0, 0);
                        graphics.setColor(0);
                        setClipRect(0, 0, 128, 116);
                        fillRectClipped(0, 0, 128, 116);
                        // Clearing entry 7 keeps a press made during the crash from acting on the
                        // next frame.
                        inputBuffer2[7] = 0;
                        player.resetTo(player.column, player.depth);
                        progress = 0;
                        helperSprite.active = false;
                        backgroundSprite.active = false;
                        coin.active = false;
                        autoScroll = false;
                        // Half the cash is lost and added to progressValues[21], which the results
                        // screen subtracts from the total. Example: with cash 8000 the overlay
                        // shows 4000, cash becomes 4000, and 4000 is recorded as lost.
                        cash /= 2;
                        progressValues[21] += cash;
                        exitRequested = true;
                        for (int carIndex = 0; carIndex < 2; carIndex++) {
                            int distance;
                            // Only active cars that have health, are not kind 3 or 4, and are
                            // within 10000 of the player are moved 10000 away from the player's
                            // position. A kind 2 car among them becomes kind 0.
                            if (cars[carIndex].active && cars[carIndex].getHealth() > 0
                                    && cars[carIndex].kind != 4 && cars[carIndex].kind != 3
                                    && (distance = Math.abs(Actor.distance(player, cars[carIndex]))) < 10000) {
                                cars[carIndex].moveTo(player.column, player.depth, 10000);
                                cars[carIndex].timer = 0;
                                if (cars[carIndex].kind == 2) {
                                    cars[carIndex].kind = 0;
                                }
                            }
                        }
                        if (mode == 1 && difficulty < 2) {
                            courseOffset += 30;
                            onEvent(26);
                        }
                    } else {
                        // Until the crash sequence ends, the frame time is treated as 0, so every
                        // timer and world update below stands still.
                        barDrawY = 0;
                    }
                }
                // step starts as the real frame time in ms. It may be slowed by the nitro effect
                // and is zeroed while a menu overlay is open.
                int step = barDrawY;
                // bonusBase counts down by the unscaled frame time, because step is only slowed
                // after this subtraction. The effect therefore lasts a fixed wall-clock time no
                // matter how much it slows the world.
                if (bonusBase > 0 && inMenu == 0) {
                    bonusBase -= step;
                    // The frame on which the timer runs out forces a full redraw and turns
                    // autoPlay off. When cameraTransition is still positive, each gauge also gets
                    // 20 more, capped at 84.
                    if (bonusBase <= 0) {
                        exitRequested = true;
                        autoPlay = false;
                        if (cameraTransition > 0) {
                            barWidth += 20;
                            gaugeLevel3 += 20;
                            animatedBarWidth += 20;
                            if (barWidth > 84) {
                                barWidth = 84;
                            }
                            if (gaugeLevel3 > 84) {
                                gaugeLevel3 = 84;
                            }
                            if (animatedBarWidth > 84) {
                                animatedBarWidth = 84;
                            }
                            graphics.setColor(barColor);
                            fillRectClipped(0, 109, 7, 9);
                            spriteDrawer.play(5 + level);
                            spriteDrawer.draw(62, 43);
                            // The nitro icon only switches to frame 3 when nitroCount grew since
                            // the last time this ran. lastNitroCount is refreshed on every expiry,
                            // so the icon changes once per gain.
                            if (shownLevel < level) {
                                alertDrawer.play(3);
                            }
                            shownLevel = level;
                        }
                    } else {
                        // slow motion while the nitro effect ramps in and out
                        int slowdown = 8192;
                        if (bonusBase >= 1300) {
                            // Example while the effect ramps in: at bonusBase 1800 this gives
                            // 2048, and at bonusBase 1300 it gives 2048 + (500 << 10) / 500 * 6 =
                            // 8192. The shift binds after the subtraction, so the whole difference
                            // is scaled by 1024.
                            slowdown = 2048 + (1800 - bonusBase << 10) / 500 * 6;
                        }
                        // Example while the effect ramps out: at bonusBase 500 this gives 8192,
                        // and at 0 it gives 2048. Between 500 and 1300 the default 8192 stays, so
                        // the middle of the effect is the slowest part.
                        if (bonusBase <= 500) {
                            slowdown = 2048 + (bonusBase << 10) / 500 * 6;
                        }
                        // Only a bonusBase above 1800 can push the value below 2048. The floor of
                        // 1024 means the division below never makes step larger than the real
                        // frame time.
                        if (slowdown < 1024) {
                            slowdown = 1024;
                        }
                        // The world step is scaled by 1024 / slowdown. At 8192 a 40 ms frame
                        // advances the world 5 ms, at 2048 it advances 20 ms, and at 1024 it
                        // advances the full 40 ms.
                        step = (step << 10) / slowdown;
                        autoPlay = true;
                    }
                }
                // The boost and enemy timers only run while racing normally, so pausing or
                // crashing does not use them up.
                if (inMenu == 0 && !autoScroll && boostTimer > 0) {
                    boostTimer -= step;
                }
                if (inMenu == 0 && !autoScroll && enemyCount > 0) {
                    enemyCount -= step;
                }
                Graphics screenGraphics = graphics;
                int savedZoom = cameraZoom;
                if (inMenu != 0) {
                    barDrawY = 0;
                    step = 0;
                } else {
                    // State 45 runs the world with a step of 0. The scene is projected and drawn,
                    // but nothing moves until the countdown hands over to state 44.
                    if (elapsedTicks == 45) {
                        step = 0;
                    }
                    travelled += step;
                    // alertTimer keeps counting down until it passes -3000 and then stops
                    // changing. Once it goes below 0, alertId becomes 18.
                    if (messageTimer > -3000) {
                        messageTimer -= step;
                        if (messageTimer < 0 && messageId != 18) {
                            messageId = 18;
                        }
                    }
                    if (lapBannerTimer > 0) {
                        lapBannerTimer -= step;
                    }
                    // A zero step still calls updateWorld(0) once, so per-frame work inside it
                    // happens while the world is frozen.
                    if (step == 0) {
                        updateWorld(0);
                    } else {
                        // Long frames are split so that no single update covers more than 80 ms.
                        // Example: a 200 ms step runs updateWorld(80), updateWorld(80), then
                        // updateWorld(40).
                        for (; step > 80; step -= 80) {
                            updateWorld(80);
                        }
                        if (step != 0) {
                            updateWorld(step);
                        }
                    }
                    if (!autoScroll) {
                        spawnTrackObjects();
                        for (int index = 0; index < activeSprites.length; index++) {
                            activeSprites[index].update();
                        }
                    }
                    if (bossActive) {
                        graphics.setColor(16777215);
                        fillRectClipped(0, 21, 128, 80);
                        // Boss frames are rendered into backgroundImage instead of the screen,
                        // translated so the image sits centred above y 101. The camera height is
                        // fixed at 180 (46080 >> 8) for that render.
                        graphics = backgroundImage.getGraphics();
                        graphics.translate(-(64 - backgroundImage.getWidth() / 2), -(101 - backgroundImage.getHeight() - 17));
                        cameraZoom = 46080;
                        cameraHeight = cameraZoom >> 8;
                    }
                    // The grayscale pass runs on the frame after a boss render, because
                    // bossActive2 is only set once the offscreen render finishes.
                    if (bossActive2) {
                        toGrayscale(backgroundImage);
                        bossActive2 = false;
                    }
                    if (elapsedTicks == 45) {
                        step = barDrawY;
                    }
                    projectRoad();
                    projectSegments();
                    updateSpawns(barDrawY);
                }
                if (inMenu == 0 || exitRequested) {
                    setGameClip();
                    // Everything before the backdrop pass is limited to the band between clipLeft
                    // and clipRight.
                    intersectClip(0, viewTop, 128, clipRight - viewTop);
                    graphics.setColor(groundColor);
                    int fogTop;
                    // fogTop is clamped to the 21-101 game area and never goes below clipBottom.
                    if ((fogTop = horizonY2 + frameHeight2) > clipBottom) {
                        fogTop = clipBottom;
                    }
                    if (fogTop < 21) {
                        fogTop = 21;
                    }
                    int fogHeight;
                    if ((fogHeight = 101 - fogTop) > 0) {
                        // Four fog bands of 3, 6, 12 and 24 px (45 px in all), blended at weights
                        // 64, 128, 192 and 256 out of 256. A band running past the game area is
                        // cut off by the clip.
                        for (int band = 0; band < 4; band++) {
                            graphics.setColor(blendColors(groundColor, fogColor, (band + 1) * 256 / 4));
                            fillRectClipped(0, fogTop, 128, 3 << band);
                            fogTop += 3 << band;
                        }
                    }
                    // The rest of the ground, down to y 101, uses whatever colour was set last.
                    // That is the 256-weight band colour if bands were drawn, and groundColor if
                    // the fog height was 0 or less.
                    fillRectClipped(0, fogTop, 128, 101 - fogTop);
                    graphics.setColor(skyColor);
                    setGameClip();
                    intersectClip(0, 21, 128, 80);
                    // The sky fills only from clipLeft down to the horizon, and only when the
                    // horizon is below clipLeft.
                    if (horizonY2 > viewTop) {
                        fillRectClipped(0, viewTop, 128, horizonY2 - viewTop);
                    }
                    drawRoad();
                    setGameClip();
                    // fill the backdrop around the road segments that cover it
                    int gapLeft = 128;
                    int gapRight = 0;
                    int gapBottom = clipBottom;
                    int drawBottom = clipBottom;
                    if (clipBottom > horizonY2 + frameHeight2) {
                        drawBottom = gapBottom = horizonY2 + frameHeight2;
                    }
                    int coverLeft = 0;
                    int coverRight = 128;
                    int coverTop = horizonY2;
                    backdrop.getWidth();
                    backdrop.getHeight();
                    backdrop.getWidth();
                    // Segments flagged 2 only shrink the covered rectangle. Segments flagged 1 cut
                    // a gap around themselves, and the backdrop is tiled left of, right of and
                    // above that gap before the rectangle shrinks.
                    for (int segment = 0; segment < visibleSegments; segment++) {
                        if ((tunnelFlags[segment] & 3) != 0) {
                            if ((tunnelFlags[segment] & 3) == 2) {
                                if (segmentRight[segment] < coverRight) {
                                    coverRight = segmentRight[segment];
                                }
                                if (segmentLeft[segment] > coverLeft) {
                                    coverLeft = segmentLeft[segment];
                                }
                                if (segmentTop[segment] > coverTop) {
                                    coverTop = segmentTop[segment];
                                }
                            } else if ((tunnelFlags[segment] & 3) == 1) {
                                int left = segmentLeft[segment];
                                int right = segmentRight[segment];
                                int bottom = tunnelBottom[segment];
                                int top = segmentTop[segment];
                                // The gap is the segment widened on each side by roadWidthScale
                                // per mille of its width and raised by heightScale /
                                // heightScaleDivisor of its height. Example: left 40, right 80 and
                                // roadWidthScale 250 give a widening of 10 and a gap from 30 to
                                // 90.
                                int widen = (right - left) * archSideWidth / 1000;
                                int raise = (bottom - top) * archThickness / tunnelHeight;
                                int outerLeft = left - widen;
                                int outerRight = right + widen;
                                int outerTop = bottom - raise;
                                if (outerRight > 0) {
                                    gapRight = outerRight;
                                }
                                if (outerLeft < 128) {
                                    gapLeft = outerLeft;
                                }
                                if (outerTop < gapBottom) {
                                    gapBottom = outerTop;
                                }
                                // Backdrop strip left of the gap, from the cover top down to
                                // drawBottom.
                                if (coverLeft < gapLeft) {
                                    drawTiledImage(backdrop, backdropX, coverTop - horizonY2, coverLeft, coverTop, gapLeft - coverLeft,
                                            drawBottom - coverTop);
                                }
                                // Backdrop strip right of the gap, from the cover top down to
                                // drawBottom.
                                if (coverRight > gapRight) {
                                    drawTiledImage(backdrop, backdropX, coverTop - horizonY2, gapRight, coverTop, coverRight - gapRight,
                                            drawBottom - coverTop);
                                }
                                // Backdrop strip above the gap, across the whole covered width.
                                if (coverTop < gapBottom) {
                                    drawTiledImage(backdrop, backdropX, coverTop - horizonY2, coverLeft, coverTop, coverRight - coverLeft,
                                            gapBottom - coverTop);
                                }
                                if (segmentRight[segment] < coverRight) {
                                    coverRight = segmentRight[segment];
                                }
                                if (segmentLeft[segment] > coverLeft) {
                                    coverLeft = segmentLeft[segment];
                                }
                                if (segmentTop[segment] > coverTop) {
                                    coverTop = segmentTop[segment];
                                }
                                // The gap is reset after each flag-1 segment, so the next
                                // segment's gap starts fresh inside the narrowed cover.
                                gapLeft = 128;
                                gapRight = 0;
                                gapBottom = clipBottom;
                                if (clipBottom > horizonY2 + frameHeight2) {
                                    gapBottom = horizonY2 + frameHeight2;
                                }
                            }
                        }
                    }
                    // The last strip fills above any remaining gap after the final segment.
                    if (coverTop < gapBottom) {
                        drawTiledImage(backdrop, backdropX, coverTop - horizonY2, coverLeft, coverTop, coverRight - coverLeft,
                                gapBottom - coverTop);
                    }
                    // No objects are sorted on the very first race frame, or while a menu overlay
                    // is open without a full redraw.
                    if (inMenu != 0 && !exitRequested || firstFrame) {
                        firstFrame = false;
                    } else {
                        // sort every visible object into its road column, nearest drawn last
                        if (!autoScroll) {
                            for (int index = 0; index < activeSprites.length; index++) {
                                if (activeSprites[index].active) {
                                    int column;
                                    // Columns are counted from trackPosition and wrap at
                                    // trackLength. Example: with trackLength 200, trackPosition
                                    // 195 and column 3, the object lands in column 8.
                                    if ((column = activeSprites[index].column - trackPosition) < 0) {
                                        column = activeSprites[index].column + segmentCount - trackPosition;
                                    }
                                    short slot;
                                    // Objects outside the visible segments, or in a column whose
                                    // slots are full, are skipped for this frame rather than drawn
                                    // out of order.
                                    if (column >= 0 && column < visibleSegments
                                            && (slot = columnCounts[column]) < columnSlots[column].length) {
                                        // Each slot packs the sprite id into the low 12 bits and
                                        // the array index above them. The short cast keeps only 16
                                        // bits, so four index bits survive.
                                        columnSlots[column][slot] = (short) (activeSprites[index].type + (index << 12));
                                        columnDepths[column][slot] = activeSprites[index].depth;
                                        columnCounts[column]++;
                                    }
                                }
                            }
                        }
                        if (difficulty <= detailLimit && coin.active) {
                            int column;
                            if ((column = coin.column - trackPosition) < 0) {
                                column = coin.column + segmentCount - trackPosition;
                            }
                            short slot;
                            if (column >= 0 && column < visibleSegments
                                    && (slot = columnCounts[column]) < columnSlots[column].length) {
                                // Single sprites are stored without an index part, because there
                                // is only one of each.
                                columnSlots[column][slot] = (short) coin.type;
                                columnDepths[column][slot] = coin.depth;
                                columnCounts[column]++;
                            }
                        }
                        for (int index = 0; index < actors.length; index++) {
                            if (actors[index].active) {
                                int column;
                                if ((column = actors[index].column - trackPosition) < 0) {
                                    column = actors[index].column + segmentCount - trackPosition;
                                }
                                short slot;
                                if (column >= 0 && column < visibleSegments
                                        && (slot = columnCounts[column]) < columnSlots[column].length) {
                                    columnSlots[column][slot] = (short) (actors[index].type + (index << 12));
                                    columnDepths[column][slot] = actors[index].depth;
                                    columnCounts[column]++;
                                }
                            }
                        }
                        for (int index = 0; index < cars.length; index++) {
                            if (cars[index].active) {
                                int column;
                                if ((column = cars[index].column - trackPosition) < 0) {
                                    column = cars[index].column + segmentCount - trackPosition;
                                }
                                short slot;
                                if (column >= 0 && column < visibleSegments
                                        && (slot = columnCounts[column]) < columnSlots[column].length) {
                                    columnSlots[column][slot] = (short) (cars[index].type + (index << 12));
                                    columnDepths[column][slot] = cars[index].depth;
                                    columnCounts[column]++;
                                }
                            }
                        }
                        if (difficulty <= detailLimit && helperSprite.active) {
                            int column;
                            if ((column = helperSprite.column - trackPosition) < 0) {
                                column = helperSprite.column + segmentCount - trackPosition;
                            }
                            short slot;
                            if (column >= 0 && column < visibleSegments
                                    && (slot = columnCounts[column]) < columnSlots[column].length) {
                                columnSlots[column][slot] = (short) helperSprite.type;
                                columnDepths[column][slot] = helperSprite.depth;
                                columnCounts[column]++;
                            }
                        }
                        if (difficulty <= detailLimit && backgroundSprite.active) {
                            int column;
                            if ((column = backgroundSprite.column - trackPosition) < 0) {
                                column = backgroundSprite.column + segmentCount - trackPosition;
                            }
                            short slot;
                            if (column >= 0 && column < visibleSegments
                                    && (slot = columnCounts[column]) < columnSlots[column].length) {
                                columnSlots[column][slot] = (short) backgroundSprite.type;
                                // The background sprite gets depth 0, so the descending sort below
                                // always puts it at the end of its column.
                                columnDepths[column][slot] = 0;
                                columnCounts[column]++;
                            }
                        }
                        int column;
                        if ((column = player.column - trackPosition) < 0) {
                            column = player.column + segmentCount - trackPosition;
                        }
                        short slot;
                        if (column >= 0 && column < visibleSegments
                                && (slot = columnCounts[column]) < columnSlots[column].length) {
                            // The player is stored as slot value 0 with its real depth.
                            columnSlots[column][slot] = 0;
                            columnDepths[column][slot] = player.depth;
                            columnCounts[column] = (short) (slot + 1);
                        }
                        // Exchange sort by descending depth within each column. It is quadratic,
                        // but each column holds only as many entries as its slot array.
                        for (int col = 0; col < visibleSegments; col++) {
                            if (columnCounts[col] > 1) {
                                for (int first = 0; first < columnCounts[col] - 1; first++) {
                                    for (int second = first + 1; second < columnCounts[col]; second++) {
                                        if (columnDepths[col][first] < columnDepths[col][second]) {
                                            short swapSlot = columnSlots[col][first];
                                            columnSlots[col][first] = columnSlots[col][second];
                                            columnSlots[col][second] = (short) swapSlot;
                                            int swapDepth = columnDepths[col][first];
                                            columnDepths[col][first] = columnDepths[col][second];
                                            columnDepths[col][second] = swapDepth;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    renderTrack();
                    // Speed lines are drawn only while player.state is above player.bounds[1] and
                    // no crash is running.
                    if (!autoScroll && player.speed > player.speeds[1]) {
                        setGameClip();
                        intersectClip(1, 22, 126, 78);
                        for (int speedLine = 0; speedLine < 12; speedLine++) {
                            int dx = -(sin(boxTable[speedLine][0]) >> 4);
                            int dy = (cos(boxTable[speedLine][0]) >> 4);
                            // The line gets longer as viewOffset drops. The table's second value
                            // adds a fixed length per line.
                            int length = (60 - viewOffset + boxTable[speedLine][1]) / 10;
                            if (boxTable[speedLine][0] >= 78 && boxTable[speedLine][0] <= 177) {
                                graphics.setColor(speedLineColor);
                            } else {
                                graphics.setColor(speedLineColorAlt);
                            }
                            // The lookups are scaled down by 256 here, so a lookup value of 256
                            // puts the inner end 20 px from the point (64, 64 + viewOffset). Only
                            // the outer end is shifted by horizonOffset.
                            graphics.drawLine(64 + (dx * 20 >> 8),
                                    64 + viewOffset + (dy * 20 >> 8),
                                    64 + curveAmount + (dx * length >> 8),
                                    64 + viewOffset + (dy * length >> 8));
                        }
                        drawRoad2();
                    }
                    if (bossActive) {
                        bossActive2 = true;
                        // The translate is undone on the offscreen Graphics before graphics is
                        // pointed back at the screen. Reversing the two would shift the screen
                        // context instead.
                        graphics.translate(64 - backgroundImage.getWidth() / 2, 101 - backgroundImage.getHeight() - 17);
                        formatNumber(scaleToPixels(player.speed), 0, 0, 0, 20, 4);
                        // The zoom saved before the offscreen render is restored here, so the boss
                        // render never changes the race camera.
                        graphics = screenGraphics;
                        cameraZoom = savedZoom;
                        cameraHeight = cameraZoom >> 8;
                    }
                    if (boostTimer > 0 && !bossActive && !autoScroll) {
                        setGameClip();
                        int slideX = 0;
                        int slideY = 0;
                        // Popup slide: with more than 3000 ms left it rises from above,
                        // (boostTimer - 3000) / 10 px, so 3500 gives 50 px. Below 1000 ms it
                        // slides right, (1000 - boostTimer) / 10 px, so 500 gives 50 px.
                        if (boostTimer < 1000) {
                            slideX = (1000 - boostTimer) / 10;
                        } else if (boostTimer > 3000) {
                            slideY = (boostTimer - 3000) / 10;
                        }
                        graphics.setColor(16777215);
                        fillRectClipped(61 + slideX, 22 - slideY, backgroundImage.getWidth() + 4, backgroundImage.getHeight() + 4);
                        drawImageAt(backgroundImage, 63 + slideX, 24 - slideY, 20);
                        fillRectClipped(61 + slideX, 22 - slideY + backgroundImage.getHeight() + 4, 65, 7);
                        String bonusLabel;
                        drawTextAt(bonusLabel = new StringBuffer().append("+ ").append(crashPoints).append(" $").toString(),
                                0,
                                61 + (4 + backgroundImage.getWidth() >> 1) + slideX,
                                22 + backgroundImage.getHeight() + 2 + 7 - slideY, 33);
                    }
                    bossActive = false;
                    // The camera blend runs only during the live race (not state 45), and only
                    // once the countdown has started or no full redraw is pending. Otherwise the
                    // intro overlay is drawn.
                    if (elapsedTicks != 45 && (countdownStarted || !exitRequested)) {
                        // Camera phases: above 3500 it eases toward the current mode's target,
                        // 1500-3500 holds the target, and below 1500 it eases back to entry 0. A
                        // negative value means no transition is running.
                        if (cameraTransition >= 0) {
                            if (cameraTransition == 0) {
                                cameraTransition--;
                            } else if (cameraTransition > 3500) {
                                int remaining;
                                // remaining is never below the frame time, so one step can at most
                                // land exactly on the target. Example: a gap of 25600 with 400 ms
                                // remaining and a 40 ms frame moves 2560.
                                if ((remaining = cameraTransition - 3500) < barDrawY) {
                                    remaining = barDrawY;
                                }
                                cameraZoom -= barDrawY * (cameraZoom - lightIntensity[player.cameraMode - 1 + 1]) / remaining;
                                cameraPitchFixed -= barDrawY * (cameraPitchFixed - lightRange[player.cameraMode - 1 + 1]) / remaining;
                                viewOffsetFixed -= barDrawY * (viewOffsetFixed - lightOffset[player.cameraMode - 1 + 1]) / remaining;
                            } else if (cameraTransition < 1500) {
                                int remaining;
                                if ((remaining = cameraTransition) < barDrawY) {
                                    remaining = barDrawY;
                                }
                                cameraZoom += barDrawY * (lightIntensity[0] - cameraZoom) / remaining;
                                cameraPitchFixed += barDrawY * (lightRange[0] - cameraPitchFixed) / remaining;
                                viewOffsetFixed += barDrawY * (lightOffset[0] - viewOffsetFixed) / remaining;
                            } else {
                                cameraZoom = lightIntensity[player.cameraMode - 1 + 1];
                                cameraPitchFixed = lightRange[player.cameraMode - 1 + 1];
                                viewOffsetFixed = lightOffset[player.cameraMode - 1 + 1];
                            }
                            cameraTransition -= barDrawY;
                            // Once the countdown passes 0 the camera snaps to its defaults: height
                            // 300, zoom 76800 (300 << 8), pitch 128 and mode 0. An exact 0 is
                            // first stepped to -1 and then snaps the same way.
                            if (cameraTransition < 0) {
                                cameraHeight = 300;
                                cameraZoom = 76800;
                                focalLength = 128;
                                viewOffset = 0;
                                player.cameraMode = 0;
                            } else {
                                cameraHeight = cameraZoom >> 8;
                                focalLength = cameraPitchFixed >> 8;
                                viewOffset = viewOffsetFixed >> 8;
                            }
                        }
                    } else {
                        // The intro title is text 60 for a quick race and 56 + mode otherwise.
                        int titleIndex;
                        if (resumeFlag) {
                            titleIndex = 4;
                        } else {
                            titleIndex = mode - 0;
                        }
                        setGameClip();
                        String title = new String(textTable[56 + titleIndex]);
                        drawTextAt(new StringBuffer().append(" -- ").append(title).append(" -- ").toString(), 0, 64, 26, 3);
                        if (!countdownStarted) {
                            cameraTransition = -1;
                            int tipCount = 0;
                            int firstTip = 0;
                            // Each mode has its own run of tips. Mode 0 uses 3 tips from text 84,
                            // and the following chain only replaces them for modes 1, 2 and 3.
                            if (mode == 0) {
                                tipCount = 3;
                                firstTip = 84;
                            }
                            if (mode == 2) {
                                tipCount = 5;
                                firstTip = 73;
                            } else if (mode == 1) {
                                tipCount = 3;
                                firstTip = 81;
                            } else if (mode == 3) {
                                tipCount = 3;
                                firstTip = 78;
                            }
                            setGameClip();
                            int tipY = 30;
                            for (int tip = 0; tip < tipCount; tip++) {
                                String tipText = new StringBuffer().append("- ").append(new String(textTable[firstTip + tip])).toString();
                                if (mode == 0) {
                                    drawText(tipText, 0, 5, tipY, 20, -1);
                                } else {
                                    drawText(tipText, 0, 15, tipY, 20, -1);
                                }
                                // A tip may wrap onto up to two extra lines. Each newline found,
                                // counting the first and the last, adds another 9 px row.
                                if (tipText.indexOf(10) != -1) {
                                    tipY += 9;
                                }
                                if (tipText.lastIndexOf(10) != tipText.indexOf(10)) {
                                    tipY += 9;
                                }
                                tipY += 9;
                            }
                            // The prompt blinks every two frames. During a full redraw it keeps
                            // its last phase, so the repaint matches what was shown before.
                            if (frameCounter % 4 < 2 && !exitRequested || exitRequested && blinkVisible) {
                                drawBytesAt(textTable[72], 0, 64, 101, 33);
                                blinkVisible = true;
                            } else {
                                blinkVisible = false;
                            }
                            // The countdown can only start from a fresh key press with entry 10
                            // clear, and never while the pause menu is open.
                            if (inputBuffer2[10] == 0 && anyKeyPressed() && elapsedTicks != 46) {
                                countdownStarted = true;
                            }
                        } else {
                            int countdownFrame = -1;
                            // Countdown phases by delayTicks: 0-999 ms is the camera drop,
                            // 1000-1199 ms is a pause, 1200-5599 ms shows frames 11 to 14 at 1100
                            // ms each, and from 5600 ms the race starts.
                            if (delayTicks < 1000) {
                                // camera drops in with an ease-out curve
                                cameraHeight = 300;
                                int progress;
                                // Quadratic ease-out over the first 1000 ms. At delayTicks 0,
                                // progress is 1024 and the height is 300 + 800 = 1100. At 500 it
                                // is 512 and the height is 300 + 200 = 500. At 1000 it is back to
                                // 300.
                                int eased = (progress = 1024 - (delayTicks << 10) / 1000) * progress >> 10;
                                cameraHeight += 800 * eased >> 10;
                                // cameraZoom holds the height in 8-bit fixed point. The rest of
                                // this method reads cameraHeight back as cameraZoom >> 8.
                                cameraZoom = cameraHeight << 8;
                            } else if (delayTicks >= 1200) {
                                // playMidiLoop(6, 1) is called on every frame of the first
                                // countdown frame, not once.
                                if (delayTicks < 2300) {
                                    playMidiLoop(6, 1);
                                    countdownFrame = 11;
                                } else if (delayTicks < 3400) {
                                    countdownFrame = 12;
                                } else if (delayTicks < 4500) {
                                    countdownFrame = 13;
                                } else if (delayTicks < 5600) {
                                    countdownFrame = 14;
                                } else {
                                    prepareMusic(18);
                                    // If the pause menu (46) is open when the countdown ends, the
                                    // state is left alone. bossActiveFlag is still set.
                                    if (elapsedTicks != 46) {
                                        elapsedTicks = 44;
                                    }
                                    bonusFlag = true;
                                }
                            }
                            if (countdownFrame != -1) {
                                setGameClip();
                                buttonRow.play(countdownFrame);
                                buttonRow.draw(64, 71);
                            }
                            if (delayTicks >= 1200) {
                                if (mode == 3) {
                                    if (frameCounter % 4 < 2) {
                                        setGameClip();
                                        drawTextAt(new StringBuffer().append(" $$ ").append(formatNumber(10000)).append(" $$ ")
                                                .toString(), 0, 64, 77, 3);
                                    }
                                } else if (mode == 1 && frameCounter % 4 < 2) {
                                    setGameClip();
                                    String goalText;
                                    drawTextAt(goalText = new StringBuffer()
                                            .append(new String(textTable[52]))
                                            .append("\n")
                                            .append(new String(textTable[61 + difficultyTable[carConfig[0] * 2 + 1]])).toString(), 0,
                                            64, 80, 3);
                                }
                            }
                            // In state 45 step was restored to the frame time after the world
                            // update, so the countdown advances even though the world stays
                            // frozen.
                            delayTicks += step;
                        }
                    }
                    if (autoScroll) {
                        if (cameraY == -21 || pauseState == 2) {
                            setShakeOffset(0, 0);
                            String summary;
                            if (mode == 1) {
                                summary = "";
                            } else {
                                String penaltyLine = new StringBuffer()
                                        .append(new String(textTable[46]))
                                        .append("\n").append(cash / 2).append(" ")
                                        .toString();
                                String currency = new String(textTable[47]);
                                summary = new StringBuffer().append(penaltyLine).append(currency).toString();
                            }
                            if (pauseState != 2) {
                                setClipRect(0, 0, 128, 116);
                                graphics.setColor(0);
                                fillRectClipped(0, 0, 128, 32);
                                fillRectClipped(0, 78, 128, 116);
                                drawBytesAt(textTable[45], 0, 64, 16, 3);
                                drawTextAt(summary, 0, 64, 97, 3);
                            } else {
                                setClipRect(0, 0, 128, 116);
                                graphics.setColor(0);
                                fillRectClipped(0, 0, 128, 29);
                                fillRectClipped(0, 93, 128, 23);
                                drawBytesAt(textTable[45], 0, 64, 14, 3);
                                drawTextAt(summary, 0, 64, 104, 3);
                            }
                        }
                        spriteDrawer.levelData = sprites[31];
                        spriteDrawer.play(38);
                        spriteDrawer.draw(62, 43);
                    }
                    if (autoPlay) {
                        setClipRect(0, 0, 128, 116);
                        graphics.setColor(0);
                        fillRectClipped(0, 0, 128, 23);
                        fillRectClipped(0, 93, 128, 116);
                        switch (messageId) {
                            case 36:
                            case 37:
                            case 38:
                            case 39:
                            case 41:
                            case 42:
                                drawBytesAt(textTable[messageId], 0, 64, 14, 3);
                                drawTextAt("NITRO + 2", 0, 64, 102, 3);
                                break;
                            default:
                                break;
                        }
                        // The red dot follows the wall clock rather than frameCounter. It shows
                        // for the first 50 ms of every 100 ms, whatever the frame rate.
                        if (lastTickTime % 100L < 50L) {
                            graphics.setColor(16711680);
                            graphics.fillArc(116, 26, 7, 6, 0, 360);
                        }
                        spriteDrawer.levelData = sprites[31];
                        spriteDrawer.play(38);
                        spriteDrawer.draw(62, 43);
                        spriteDrawer.play(44);
                        spriteDrawer.draw(62, 43);
                        int barWidth = barTo - nitroBarLeft;
                        int filled;
                        // The bar fills as bonusBase drains from 1800 to 0. Example: with
                        // bonusBase 900 and a 60 px bar, filled is 30 and the clip stops 30 px
                        // past nitroBarLeft. A bonusBase above 1800 makes filled negative, and
                        // then nothing is drawn.
                        if ((filled = (1800 - bonusBase) * barWidth / 1800) >= 0) {
                            setClipRect(22, 93, nitroBarLeft + filled, 23);
                            spriteDrawer.play(45);
                            spriteDrawer.draw(62, 43);
                        }
                    }
                    // The finish overlay stays up from the end of the race until the payout moves
                    // the game to state 43.
                    if (difficulty > detailLimit || mode == 3 && isLevelLocked()) {
                        int won = 0;
                        if (mode == 1) {
                            won = difficulty2 == 0 ? 1 : 0;
                        } else if (mode == 2) {
                            won = comboCount >= 6 ? 1 : 0;
                        } else if (mode == 0) {
                            won = difficulty2 <= 2 ? 1 : 0;
                        } else if (mode == 3) {
                            won = Actor.emitters[0][4] <= 0 ? 1 : 0;
                        }
                        // The win or lose jingle plays once, and only after any earlier jingle has
                        // finished.
                        if (!isMusicPlaying(4) && !isMusicPlaying(5) && failedFlag) {
                            failedFlag = false;
                            if (won != 0) {
                                playMidiLoop(5, 1);
                            } else {
                                playMidiLoop(4, 1);
                            }
                        }
                        // difficulty stops three above detailLimit. Because it is then above
                        // detailLimit, the coin, helper and background sprites are no longer
                        // placed on the road.
                        if (difficulty < detailLimit + 3) {
                            difficulty++;
                        }
                        setGameClip();
                        if (won != 0) {
                            // The medal starts from difficulty2 and is replaced by combo tiers in
                            // mode 2. Medal 0 shows frame 13 and medal 2 shows frame 11.
                            byte medal = difficulty2;
                            if (mode == 2) {
                                if (comboCount >= 10) {
                                    medal = 0;
                                } else if (comboCount >= 8) {
                                    medal = 1;
                                } else if (comboCount >= 6) {
                                    medal = 2;
                                }
                            }
                            if (mode != 3) {
                                armorItems.play(11 + (2 - medal));
                                armorItems.draw(64, 61);
                            }
                        }
                        graphics.setColor(0);
                        for (int stripeY = 54; stripeY < 62; stripeY += 2) {
                            fillRectClipped(0, stripeY, 128, 1);
                        }
                        if (won != 0) {
                            drawBytesAt(textTable[48], 0, 64, 56, 3);
                        } else if (mode == 1) {
                            drawBytesAt(textTable[51], 0, 64, 56, 3);
                        } else {
                            drawBytesAt(textTable[49], 0, 64, 56, 3);
                        }
                        if (player.speed == 0) {
                            if (mode == 2) {
                                String comboText;
                                drawTextAt(comboText = new StringBuffer().append(comboCount)
                                        .append(" ")
                                        .append(new String(textTable[53])).toString(),
                                        0, 64, 30, 3);
                            } else if (mode == 3) {
                                int resultTextIndex = 55;
                                if (won != 0) {
                                    resultTextIndex = 54;
                                }
                                drawBytesAt(textTable[resultTextIndex], 0, 64, 30, 3);
                                if (won != 0 && frameCounter % 4 < 2) {
                                    drawTextAt(new StringBuffer().append("$$ ")
                                            .append(formatNumber(cash)).append(" $$")
                                            .toString(), 0, 64, 45, 3);
                                }
                            }
                        }
                    }
                    if (!autoScroll && !autoPlay) {
                        drawHud();
                    }
                    // The confirm box (47) keeps the full-redraw flag, because it draws over a
                    // scene it does not repaint.
                    if (elapsedTicks != 47) {
                        exitRequested = false;
                    }
                }
                if (elapsedTicks == 46) {
                    setGameClip();
                    for (int row = 0; row < 64; row++) {
                        int rowY = row + 27;
                        int color = blendColors(7698565, 3356485, row * 255 / 64);
                        graphics.setColor(color);
                        graphics.drawLine(7, rowY, 121, rowY);
                    }
                    graphics.setColor(0);
                    graphics.drawRect(7, 26, 114, 65);
                    graphics.drawLine(7, 78, 120, 78);
                    graphics.drawLine(7, 80, 120, 80);
                    graphics.setColor(16777215);
                    graphics.drawRect(6, 25, 116, 67);
                    graphics.drawLine(7, 79, 121, 79);
                    spriteDrawer.levelData = sprites[31];
                    spriteDrawer.play(37);
                    spriteDrawer.draw(119, 91);
                    drawBytesAt(textTable[18], 0, 107, 89, 40);
                    drawSelectionBox(31, fontMetrics[0][1]);
                    for (int option = 0; option < 5; option++) {
                        String label;
                        switch (option) {
                            case 1:
                                label = new StringBuffer()
                                        .append(new String(textTable[2 + option]))
                                        .append(" ")
                                        .append(new String(textTable[7 + volumeLevel]))
                                        .toString();
                                break;
                            case 2:
                                label = new StringBuffer()
                                        .append(new String(textTable[2 + option]))
                                        .append(" ")
                                        .append(new String(textTable[11 + (vibrationOn ? 1 : 0)])).toString();
                                break;
                            default:
                                label = new String(textTable[2 + option]);
                                break;
                        }
                        drawTextAt(label, 0, 64, 31 + fontMetrics[0][1] * option, 3);
                    }
                    int choice;
                    // With no confirm and no left or right, only a back press acts. It returns to
                    // the state saved when the menu opened and forces a full redraw.
                    if ((choice = handleMenuInput(5, 0)) <= 0 && inputBuffer2[3] >= 0 && inputBuffer2[4] >= 0) {
                        if (choice < 0) {
                            elapsedTicks = previousStatus;
                            exitRequested = true;
                        }
                        break screen;
                    }
                    // Rows 1 and 2 change on left, right or confirm. Rows 0, 3 and 4 act only on
                    // confirm.
                    switch (selectedIndex) {
                        case 0:
                            if (choice > 0) {
                                elapsedTicks = previousStatus;
                                exitRequested = true;
                            }
                            break screen;
                        case 1:
                            if (inputBuffer2[3] < 0) {
                                volumeLevel = volumeLevel == 0 ? 3 : volumeLevel - 1;
                            } else {
                                volumeLevel = volumeLevel == 3 ? 0 : volumeLevel + 1;
                            }
                            closePlayer();
                            syncRecords(true);
                            break screen;
                        case 2:
                            vibrationOn = !vibrationOn;
                            if (vibrationOn) {
                                Display.getDisplay(cMIDlet.instance).vibrate(500);
                            }
                            syncRecords(true);
                            break screen;
                        // Rows 3 and 4 open the confirm box. hudMode remembers which row opened it
                        // so the box can word and handle its choice.
                        case 3:
                        case 4:
                            if (choice > 0) {
                                hudMode = selectedIndex;
                                selectedIndex = 0;
                                elapsedTicks = 47;
                                exitRequested = true;
                            }
                            break screen;
                        default:
                            break screen;
                    }
                }
                if (elapsedTicks == 47) {
                    if (exitRequested) {
                        exitRequested = false;
                        selectedIndex = 0;
                    }
                    setGameClip();
                    for (int row = 0; row < 44; row++) {
                        int rowY = row + 37;
                        int color = blendColors(7698565, 3356485, row * 255 / 44);
                        graphics.setColor(color);
                        graphics.drawLine(7, rowY, 121, rowY);
                    }
                    graphics.setColor(0);
                    graphics.drawRect(7, 36, 114, 45);
                    graphics.drawLine(7, 67, 120, 67);
                    graphics.drawLine(7, 69, 120, 69);
                    graphics.setColor(16777215);
                    graphics.drawRect(6, 35, 116, 47);
                    graphics.drawLine(7, 68, 121, 68);
                    spriteDrawer.levelData = sprites[31];
                    spriteDrawer.play(37);
                    spriteDrawer.draw(119, 81);
                    drawBytesAt(textTable[18], 0, 110, 79, 40);
                    drawSelectionBox(50, fontMetrics[0][1]);
                    drawBytesAt(textTable[13], 0, 64, 41, 3);
                    for (int option = 0; option < 2; option++) {
                        int textIndex;
                        // For row 3 the two answers are listed in reverse, so text 15 is always on
                        // the row that carries out the action: row 0 for row 3 and row 1 for row
                        // 4.
                        if (hudMode == 3) {
                            textIndex = 15 - option;
                        } else {
                            textIndex = 14 + option;
                        }
                        drawBytesAt(textTable[textIndex], 0, 64, 50 + fontMetrics[0][1] * option, 3);
                    }
                    int choice;
                    if ((choice = handleMenuInput(2, 0)) > 0) {
                        if (hudMode == 3) {
                            // Confirming row 3 leaves the race through state 43 with no reward and
                            // resumeFlag set, so the menus reopen at the main menu.
                            if (selectedIndex == 0) {
                                previousStatus = elapsedTicks;
                                elapsedTicks = 43;
                                assetsLoaded = false;
                                resumeFlag = true;
                            } else {
                                elapsedTicks = 46;
                                selectedIndex = 0;
                            }
                        } else if (selectedIndex == 1) {
                            // A state of -1 matches no case here, so this method does nothing more
                            // while it holds.
                            elapsedTicks = -1;
                        } else {
                            elapsedTicks = 46;
                            selectedIndex = 0;
                        }
                    }
                    break;
                }
                // This key opens the pause menu from any race state and saves the state to return
                // to.
                if (inputBuffer2[8] < 0) {
                    previousStatus = elapsedTicks;
                    elapsedTicks = 46;
                    selectedIndex = 0;
                }
                break;
            }
            default:
                break;
        }
        // exitRequested works as a one-frame full-redraw request. It is cleared after every frame
        // except in the race states, which clear it themselves.
        if (elapsedTicks != 44 && elapsedTicks != 47 && elapsedTicks != 45) {
            exitRequested = false;
        }
    }
}
