import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Canvas whose static fields hold shared game state, which the loaders below fill from .pak
 * resources.
 *
 * All state lives in static fields, so every method here shares one game session. The load steps
 * fill these fields one by one, and releaseAll empties them.
 *
 * Canvas whose game state is all static: HUD drawing, spawn rules, pack-file reading and MIDI
 * playback share these fields.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Each entry swaps with its neighbour in pairs 1↔2, 4↔5 and 6↔7, and 0 and 3 stay put, so
     * applying the table twice returns the original index.
     */
    public static int[] transforms = {0, 2, 1, 3, 5, 4, 7, 6};
    public static int nextGameState;
    public static boolean running;
    public static boolean paused;
    public static int menuTop;
    public static int menuCount;
    public static int menuScroll;
    public static boolean soundEnabled;
    public static int loadProgress;
    public static byte[] saveData;
    public static byte[] recordData;
    public static int recordSize;
    public static boolean showHelp;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static int scrollSpeed;
    public static int[] scrollOffsets;
    public static int trackSegment;
    public static int[] segmentTypes;
    public static int[] segmentLengths;
    public static int checkpointIndex;
    public static int raceTime;
    public static int bestLapTime;
    public static int lastLapTime;
    public static int position;
    public static int opponentCount;
    public static int finishedCount;
    public static int countdown;
    public static int bonusTime;
    public static int penaltyTime;
    public static int highScore;
    public static int lapBannerTimer;
    public static boolean backgroundLoaded;
    public static int backgroundOffset;
    public static boolean nightMode;
    public static int weather;
    public static byte[] levelData;
    public static int levelIndex;
    public static String levelName;
    public static int levelCount;
    public static int[] levelScores;
    public static int selectedLevel;
    public static int[] levelUnlocks;
    public static short[] frameLookup;
    public static SpriteAnimation mainSprite;
    public static SpriteAnimation menuSprite;
    public static SpriteAnimation fontSprite;
    public static SpriteAnimation opponentSprite;
    public static SpriteAnimation scenerySprite;
    public static SpriteAnimation explosionSprite;
    public static byte spriteMode;
    public static byte spriteVariant;
    public static boolean firstRun = true;
    public static int curveStrength;
    public static int curveTarget;
    public static int hillStrength;
    public static int lastArrowFlags;
    public static int hillTarget;
    public static boolean hillsEnabled;
    public static int parallaxOffset;
    public static short[][] roadCurves;
    public static short[][] roadHills;
    public static byte[][] roadObjects;
    public static int playerX;
    public static int playerY;
    public static int playerMaxSpeed;
    public static int playerAccel;
    public static int playerBrake;
    public static int playerTurn;
    public static int playerGrip;
    public static int playerLean;
    public static int playerGear;
    public static int playerRpm;
    public static int playerFuel;
    public static int playerDamage;
    public static int playerBoost;
    public static int playerJump;
    public static int playerAir;
    public static int[] projectionTable;
    public static int projectionScale;
    public static Image skyImage;
    public static int skyColorTop;
    public static int skyColorBottom;
    public static int laneColor;
    public static int hudTextColor;
    public static int hudShadowColor;
    public static int hudHighlightColor;
    public static int hudBorderColor;
    public static Image[][] hudImages;
    public static int menuColor;
    public static int menuSelectColor;
    public static int menuTextColor;
    public static int menuShadowColor;
    public static int dialogColor;
    public static int dialogBorderColor;
    public static int dialogTextColor;
    public static int hudBottomColor;
    public static int trackId;
    public static int trackTheme;
    public static int trackWeather;
    public static int trackTime;
    public static int trackLaps;
    public static int trackOpponents;
    public static int trackReward;
    public static byte[] trackThemes;
    public static boolean signsVisible;
    public static byte[][] sceneryLayout;
    public static short sceneryCount;
    public static byte[] sceneryTypes;
    public static short[][][] sceneryPositions;
    public static int[] sceneryDistances;
    public static byte[][] decalLayout;
    public static byte[][] decalTypes;
    public static int[] roadScreenX;
    public static int[] roadScreenY;
    public static int[] roadScreenW;
    public static byte[] roadStripes;
    public static byte[] roadShading;
    public static short[] clipTops;
    public static short[] clipBottoms;
    public static int drawDistance;
    public static int drawStart;
    public static int[] opponentX;
    public static int[] opponentZ;
    public static int[] opponentSpeed;
    public static int[] opponentLane;
    public static int[] opponentState;
    public static int[] opponentTimer;
    public static int[] opponentScreenX;
    public static int[] opponentScreenY;
    public static short[] opponentOrder;
    public static short[][] opponentPaths;
    public static int[][] opponentStats;
    public static int activeOpponents;
    public static int[] itemX;
    public static int[] itemZ;
    public static int[] itemType;
    public static int[] itemState;
    public static int[] itemScreenX;
    public static int[] itemScreenY;
    public static int itemCount;
    public static int itemTimer;
    public static int pickupType;
    public static int pickupTimer;
    public static int pickupValue;
    public static int[] pickupCounts;
    public static short[] particleX;
    public static short[] particleY;
    public static int particleCount;
    public static int particleTimer;
    public static int shakeTimer;
    public static int shakeAmount;
    public static int flashTimer;
    public static int flashColor;
    public static int fadeLevel;
    public static int fadeTarget;
    public static int[] effectX;
    public static int[] effectY;
    public static int[] effectDX;
    public static int[] effectDY;
    public static int[] effectType;
    public static int[] effectTimer;
    public static int[] effectFrame;
    public static int[] effectLayer;
    public static int effectCount;
    public static int effectSpawnTimer;
    public static int windStrength;
    public static int windTimer;
    public static int windDirection;
    public static int leaderIndex;
    public static int ghostFrame;
    public static int ghostLength;
    public static int ghostBest;
    public static byte ghostMode;
    public static byte replayMode;
    public static int replayFrame;
    public static int replayLength;
    public static int replaySpeed;
    public static int replayCamera;
    public static long pauseStart;
    public static long pauseTotal;
    public static boolean musicEnabled;
    public static boolean musicPlaying;
    public static int musicTrack;
    /**
     * The static field is read through a null-typed expression, which Java resolves at compile
     * time without dereferencing, so no NullPointerException is thrown. The value is 205887 / 2 =
     * 102943.
     */
    public static int creditsScroll;
    public static int creditsLine;
    public static int creditsTimer;
    public static final byte[] soundQueue = new byte[10];
    public static byte menuId;
    public static byte menuCursor;
    public static byte menuPrevious;
    public static short dialogX;
    public static short dialogY;
    public static short dialogWidth;
    public static short dialogHeight;
    public static byte dialogType = 0;
    public static byte dialogResult = 0;
    // Per key: positive = frames held, negative = just released, 0 = idle
    public static byte[] keyStates;
    public static int highScoreCount = 0;

    /**
     * A call made while a transition is running is ignored, so the first requested target wins
     * until the transition ends.
     */
    public static void startBust(byte target) {
        if (!bustActive) {
            bustKind = target;
            bustActive = true;
            bustTime = 0;
            takedownCameraTimer = 0;
        }
    }

    // Renders sprite frames into pixel arrays; the top-left pixel colour is treated as transparent.
    private static void cacheFrames(int slot, int sheetId, int mode, int[] frames) {
        LevelData sheet;
        // A sheet that is not loaded is built here and released at the end, while an already
        // loaded one is only borrowed and kept.
        if (spriteSheets[sheetId] == null) {
            sheet = new LevelData(sheetId);
        } else {
            sheet = spriteSheets[sheetId];
        }
        // fillRectClipped and the sprite draw both use the static graphics, so it is pointed at
        // the off-screen image and restored afterwards.
        Graphics savedGraphics = graphics;
        int[] bounds = new int[4];
        framePixels[slot] = new int[frames.length][];
        frameWidths[slot] = new int[frames.length];
        frameHeights[slot] = new int[frames.length];
        frameOffsetX[slot] = new int[frames.length];
        frameOffsetY[slot] = new int[frames.length];
        frameSources[slot] = new int[frames.length + 1];
        spriteDrawer.levelData = sheet;
        for (int frame = 0; frame < frames.length; frame++) {
            spriteDrawer.play(frames[frame]);
            spriteDrawer.seek(0);
            spriteDrawer.getBounds(bounds);
            int width = bounds[2];
            int height = bounds[3];
            Image image = Image.createImage(width, height);
            int[] pixels = new int[width * height];
            graphics = image.getGraphics();
            // The frame is first filled with a key colour. After drawing, whatever colour sits at
            // the top-left pixel is taken as background, including a sprite pixel that covers that
            // corner.
            graphics.setColor(16711935);
            fillRectClipped(0, 0, width, height);
            // Shifts the drawing so the top-left of the frame's bounds lands at the image origin.
            // The stored offset lets callers undo the shift.
            int offsetX = -bounds[0];
            int offsetY = -bounds[1];
            spriteDrawer.draw(offsetX, offsetY);
            image.getRGB(pixels, 0, width, 0, 0, width, height);
            int background = pixels[0];
            for (int px = 0; px < width; px++) {
                for (int py = 0; py < height; py++) {
                    if (pixels[py * width + px] == background) {
                        // A value of 0 has zero alpha, so drawRGB with alpha processing skips
                        // these pixels.
                        pixels[py * width + px] = 0;
                    }
                }
            }
            framePixels[slot][frame] = pixels;
            frameWidths[slot][frame] = width;
            frameHeights[slot][frame] = height;
            frameOffsetX[slot][frame] = offsetX;
            frameOffsetY[slot][frame] = offsetY;
            frameSources[slot][frame + 1] = frames[frame];
            if (frame == 0) {
                frameSources[slot][0] = sheetId;
            }
        }
        // The cache is cleared and the sheet detached before the temporary sheet is released, so
        // spriteDrawer keeps no reference to it.
        spriteDrawer.currentImage = null;
        if (spriteSheets[sheetId] == null) {
            sheet.release();
        }
        spriteDrawer.levelData = null;
        graphics = savedGraphics;
        System.gc();
    }

    private static void drawImageAt(Image image, int x, int y, int anchor) {
        drawRegionClipped(image, 0, 0, image.getWidth(), image.getHeight(), 0, x, y, anchor);
    }

    // Clips plain and mirrored top-left draws against the clip rectangle before calling drawRegion.
    public static final void drawRegionClipped(Image image, int srcX, int srcY, int width, int height, int transform,
            int x, int y, int anchor) {
        // Nothing is drawn for zero or negative sizes.
        if (width > 0 && height > 0) {
            // Only anchor 20 (TOP | LEFT) with no transform (0) or a horizontal mirror (2) is
            // clipped here. Every other combination goes straight to drawRegion.
            if (anchor == 20 && (transform == 0 || transform == 2)) {
                int clipX;
                int clipRight = (clipX = graphics.getClipX()) + graphics.getClipWidth();
                int clipY;
                int clipBottom = (clipY = graphics.getClipY()) + graphics.getClipHeight();
                if (x >= clipRight) {
                    return;
                }
                if (x + width <= clipX) {
                    return;
                }
                if (y >= clipBottom) {
                    return;
                }
                if (y + height <= clipY) {
                    return;
                }
                // When mirrored, destination columns run right to left in the source. Cutting the
                // left screen edge drops columns from the source's right end, so srcX stays the
                // same, while cutting the right edge drops them from the left end and advances
                // srcX. For example, a 20-wide region at x = -5 with clipX = 0 becomes 15 wide at
                // x = 0, with srcX unchanged.
                if (transform == 2) {
                    if (x < clipX) {
                        int overflow = clipX - x;
                        x = clipX;
                        width -= overflow;
                    } else {
                        int overflow;
                        if ((overflow = x + width) > clipRight) {
                            width -= overflow - clipRight;
                            srcX += overflow - clipRight;
                        }
                    }
                    // Vertical clipping is the same for both transforms, since the mirror only
                    // flips horizontally.
                    if (y < clipY) {
                        int overflow = clipY - y;
                        height -= overflow;
                        srcY += overflow;
                        y = clipY;
                    } else {
                        int overflow;
                        if ((overflow = y + height) > clipBottom) {
                            height -= overflow - clipBottom;
                        }
                    }
                } else if (transform == 0) {
                    if (x < clipX) {
                        int overflow = clipX - x;
                        width -= overflow;
                        srcX += overflow;
                        x = clipX;
                    } else {
                        int overflow;
                        if ((overflow = x + width) > clipRight) {
                            width -= overflow - clipRight;
                        }
                    }
                    if (y < clipY) {
                        int overflow = clipY - y;
                        height -= overflow;
                        srcY += overflow;
                        y = clipY;
                    } else {
                        int overflow;
                        if ((overflow = y + height) > clipBottom) {
                            height -= overflow - clipBottom;
                        }
                    }
                }
            }
            graphics.drawRegion(image, srcX, srcY, width, height, transform, x, y, anchor);
        }
    }

    // Scales a pixel array into the buffer (8.8 fixed point) and draws it between the top HUD and bottomClip.
    public static final void drawScaledPixels(int[] buffer, int[] pixels, int width, int height, int srcWidth,
            int srcHeight, int x, int y, int pivotX, int pivotY, int mirrored, int bottomClip) {
        if (mirrored != 0) {
            pivotX = width - pivotX;
        }
        int screenX = x - pivotX;
        int screenY = y - pivotY;
        // A step is the source pixels per screen pixel, in 8.8 fixed point. For example, 16 source
        // pixels drawn 32 wide gives 4096 / 32 = 128, which is half a source pixel per screen
        // pixel.
        int stepX = (srcWidth << 8) / width;
        int stepY = (srcHeight << 8) / height;
        int startX = 0;
        int startY = 0;
        // A mirrored draw starts at the last source column and walks backwards.
        if (mirrored != 0) {
            startX = (width - 1) * stepX;
            stepX *= -1;
        }
        // The visible band is x 0..128 and y 21..bottomClip. A sprite fully outside it is skipped.
        if (screenY < bottomClip && screenY + height > 21 && screenX < 128 && screenX + width > 0) {
            if (screenY < 21) {
                int skip = 21 - screenY;
                height -= skip;
                // Rows cut off at the top advance the source row in fixed point, so the rest of
                // the image stays aligned.
                startY = stepY * skip;
                screenY = 21;
            }
            if (screenY + height > bottomClip) {
                height = bottomClip - screenY;
            }
            if (screenX < 0) {
                int skip = 0 - screenX;
                width -= skip;
                startX += stepX * skip;
                screenX = 0;
            }
            if (screenX + width > 128) {
                width = 128 - screenX;
            }
            int out = 0;
            for (int row = height; row != 0; row--) {
                // The row index is taken as a whole source row and shifted back into 8.8 form, so
                // the column step's fraction carries across the row.
                int src = ((startY >> 8) * srcWidth << 8) + startX;
                for (int col = width; col != 0; col--) {
                    buffer[out++] = pixels[src >> 8];
                    src += stepX;
                }
                startY += stepY;
            }
            // Through an image: MicroEmulator's drawRGB ignores the translation and clip that the
            // speed-trap photo draws with.
            graphics.drawImage(Image.createRGBImage(buffer, width, height, true), screenX, screenY, 20);
        }
    }

    private static void fillRectClipped(int x, int y, int width, int height) {
        int clipX;
        int clipRight = (clipX = graphics.getClipX()) + graphics.getClipWidth();
        int clipY;
        int clipBottom = (clipY = graphics.getClipY()) + graphics.getClipHeight();
        // A rectangle entirely outside the clip draws nothing. Otherwise it is trimmed to the clip
        // before fillRect.
        if (x < clipRight && x + width >= clipX && y < clipBottom && y + height >= clipY) {
            if (x < clipX) {
                int overflow = clipX - x;
                x += overflow;
                width -= overflow;
            }
            if (x + width >= clipRight) {
                width -= x + width - clipRight;
            }
            if (y < clipY) {
                int overflow = clipY - y;
                y += overflow;
                height -= overflow;
            }
            if (y + height >= clipBottom) {
                height -= y + height - clipBottom;
            }
            graphics.fillRect(x, y, width, height);
            return;
        }
    }

    public static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    /**
     * The screen layout is a top HUD at y 0..21, a playfield at 21..101 and a bottom bar at
     * 101..116, all 128 wide.
     */
    private static void drawHud() {
        setShakeOffset(0, 0);
        // The static HUD backgrounds are repainted only on a full redraw, while the parts below
        // are redrawn each frame only when they change.
        if (fullRedraw) {
            graphics.setColor(backgroundColor);
            setClipRect(0, 0, 128, 21);
            fillRectClipped(0, 0, 128, 21);
            graphics.setColor(hudBottomColor);
            setClipRect(0, 101, 128, 15);
            fillRectClipped(0, 101, 128, 15);
            setClipRect(0, 0, 128, 21);
            graphics.setColor(16777215);
            graphics.drawLine(0, 14, 128, 14);
            graphics.setColor(2128330);
            graphics.drawLine(0, 14, 128, 14);
        }
        setClipRect(0, 21, 128, 80);
        if (photoPopupTimer <= 0 && currentLap <= lapCount && (raceSetup[2] != 3 || !isChaseOver())) {
            int arrow;
            // The low two bits of the segment's sign select arrow 1..3, shown as animation 0..2.
            if ((arrow = segmentEffects[player.column] & 3) != 0) {
                // The animation restarts only when the arrow changes, so a steady arrow keeps
                // animating instead of being reset every frame.
                if ((lastArrowFlags & 3) != arrow) {
                    roadArrowSprite.play(arrow - 1);
                    roadArrowSprite.seek(0);
                }
                roadArrowSprite.draw(64, 34);
            }
            lastArrowFlags = segmentEffects[player.column];
        }
        drawHudStrips();
        setClipRect(0, 101, 128, 15);
        // The speed readout is repainted only when the speed changes or is zero, and its area is
        // cleared first.
        if (fullRedraw || player.speedChange != 0 || player.speed == 0) {
            graphics.setColor(hudBottomColor);
            fillRectClipped(95, 102, 18, 10);
            drawNumber(toDisplaySpeed(player.speed), 0, 109, 112, 40);
        }
        setClipRect(0, 0, 128, 21);
        if (raceSetup[2] != 3 && raceSetup[2] != 1) {
            // At 500 the indicator blinks and bobs 1 pixel. At 0 its area is cleared and it is
            // drawn once in its resting frame.
            if (progress == 500) {
                // Blinks the indicator every 8 frames
                if ((frameCounter >> 3 & 1) == 0) {
                    spriteDrawer.play(15);
                } else {
                    spriteDrawer.play(17);
                }
                if ((frameCounter >> 3 & 1) == 0) {
                    spriteDrawer.draw(24, 68);
                } else {
                    spriteDrawer.draw(24, 69);
                }
            } else if (progress == 0) {
                graphics.setColor(backgroundColor);
                fillRectClipped(38, 0, 52, 12);
                spriteDrawer.play(15);
                spriteDrawer.draw(24, 68);
            }
        }
        setClipRect(0, 21, 128, 80);
        if (lapBannerTimer > 0 && !bustActive && currentLap <= lapCount && screenState != 45 && countdownStarted) {
            spriteDrawer.levelData = spriteSheets[31];
            // Lap 1 uses animation 29, and each later lap uses the next one.
            spriteDrawer.play(29 + currentLap - 1);
            // Banner slides in during the first second and out during the last
            int bannerY;
            if (lapBannerTimer > 2000) {
                // From 3000 down to 2000 the banner moves from y 59 to 98. From 1000 down to 0 it
                // moves back from 98 to 59. In between it rests at 98.
                bannerY = 98 - 39 * (lapBannerTimer - 2000) / 1000;
            } else if (lapBannerTimer < 1000) {
                bannerY = 59 + 39 * lapBannerTimer / 1000;
            } else {
                bannerY = 98;
            }
            spriteDrawer.draw(114, bannerY);
            spriteDrawer.play(28);
            spriteDrawer.draw(113, bannerY);
            if (raceSetup[2] == 1) {
                spriteDrawer.play(26);
            } else {
                spriteDrawer.play(27);
            }
            spriteDrawer.draw(113, bannerY);
        }
    }

    public final void keyPressed(int keyCode) {
        byte key = mapKey(keyCode);
        // Repeated press events while the key is held are ignored, so the held count is not bumped
        // by auto-repeat.
        if (keyStates[key] > 0) {
            return;
        }
        // A key released but not yet consumed is reset, so a new press starts again at 1.
        if (keyStates[key] < 0) {
            keyStates[key] = 0;
        }
        if (keyStates[key] < 126) {
            keyStates[key]++;
        }
    }

    public final void keyReleased(int keyCode) {
        byte key = mapKey(keyCode);
        // Negating keeps the held count while marking the key as just released.
        if (keyStates[key] > 0) {
            keyStates[key] *= -1;
        }
    }

    private byte mapKey(int keyCode) {
        // The number keys mirror the directions: '2'/'8' give 1/2, '4'/'6'
        // give 3/4, and '5' gives 7. '1'/'7' and '3'/'9' share 5 and 6.
        switch (keyCode) {
            case -22:
            case 22:
                return 8;
            case -21:
            case 21:
                return 9;
            case -6:
                return 2;
            case -5:
                return 4;
            case -2:
                return 3;
            case -1:
                return 1;
            case KEY_POUND:
                return 11;
            case KEY_STAR:
                return 10;
            case KEY_NUM0:
                return 14;
            case KEY_NUM1:
                return 5;
            case KEY_NUM2:
                return 1;
            case KEY_NUM3:
                return 6;
            case KEY_NUM4:
                return 3;
            case KEY_NUM5:
                return 7;
            case KEY_NUM6:
                return 4;
            case KEY_NUM7:
                return 5;
            case KEY_NUM8:
                return 2;
            case KEY_NUM9:
                return 6;
            default:
                // Other codes go through the MIDP game actions UP, LEFT, RIGHT, DOWN
                // and FIRE. FIRE maps to 7, the same as '5'.
                try {
                    switch (getGameAction(keyCode)) {
                        case UP:
                            return 1;
                        case LEFT:
                            return 3;
                        case RIGHT:
                            return 4;
                        case DOWN:
                            return 2;
                        case FIRE:
                            break;
                        default:
                            return 0;
                    }
                    return 7;
                } catch (Exception ex) {
                    return 0;
                }
        }
    }

    private static void clearKeyStates() {
        for (int key = 0; key < 15; key++) {
            keyStates[key] = 0;
        }
    }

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
                short[] baseStats = new short[actor.stats.length];
                // These are copies of the unmodified values, so each effect is a percentage of the
                // base and effects do not compound.
                System.arraycopy(actor.stats, 0, baseStats, 0, baseStats.length);
                int[] baseHandling = new int[actor.handling.length];
                System.arraycopy(actor.handling, 0, baseHandling, 0, baseHandling.length);
                int[] baseSpeeds = new int[actor.speeds.length];
                System.arraycopy(actor.speeds, 0, baseSpeeds, 0, baseSpeeds.length);

                // изменяем параметры автомобиля согласно выбранным модификаторам
                skipBytes(16 * 6);
                short[] event = new short[16 * 3];

                for(int i = 0; i < 16 * 3; i++) {
                    event[i] = readShort();
                }

                // старшие 3 бита - тип эффекта, младшие 13 бит - величина
                int t = raceSetup[8];
                // The 48 shorts form four groups of 12, one per raceSetup slot 8..11, with three
                // shorts per option. Option t must be 0..3 so that eventIndex + 2 stays inside its
                // group, and option 0 applies nothing.
                int eventIndex = 0 + t * 3;
                // 57344 is 0xE000 and 8191 is 0x1FFF. Types above 4 match no case in
                // applyCarEffect and change nothing.
                int type = (event[eventIndex + 2] & 57344) >> 13;
                int value = event[eventIndex + 2] & 8191;
                if(t > 0) {
                    applyCarEffect(actor, type, value, baseStats, baseHandling, baseSpeeds);
                }
                t = raceSetup[9];
                eventIndex = 12 + t * 3;
                type = (event[eventIndex + 2] & 57344) >> 13;
                value = event[eventIndex + 2] & 8191;
                if(t > 0) {
                    applyCarEffect(actor, type, value, baseStats, baseHandling, baseSpeeds);
                }
                t = raceSetup[10];
                eventIndex = 24 + t * 3;
                type = (event[eventIndex + 2] & 57344) >> 13;
                value = event[eventIndex + 2] & 8191;
                if(t > 0) {
                    applyCarEffect(actor, type, value, baseStats, baseHandling, baseSpeeds);
                }
                t = raceSetup[11];
                eventIndex = 36 + t * 3;
                type = (event[eventIndex + 2] & 57344) >> 13;
                value = event[eventIndex + 2] & 8191;
                if(t > 0) {
                    applyCarEffect(actor, type, value, baseStats, baseHandling, baseSpeeds);
                }
            }

            actor.variant = (byte) readUnsignedByte();
        } catch(Exception ex) {
        }

        // When raceSetup[2] is 3, this method leaves isSpecial unchanged.
        if(raceSetup[2] != 3) {
            actor.isSpecial = carIndex == 2 || carIndex == 7;
        }
    }

    private static void addScaledInt(
            int[] target, int[] base, int slot, int percent
    ) {
        // Adds percent of the base value, so base 400 and percent 25 add 100. Division
        // truncates toward zero, also for a negative percent.
        target[slot] = target[slot] + (base[slot] * percent) / 100;
    }

    private static void addScaledShort(
            short[] target, short[] base, int slot, int percent
    ) {
        target[slot] = (short) (target[slot] + (base[slot] * percent) / 100);
    }

    private static void applyCarEffect(
            Actor actor, int type, int value, short[] baseStats, int[] baseHandling, int[] baseSpeeds
    ) {
        switch(type) {
            case 0:
                addScaledInt(actor.handling, baseHandling, 1, value);
                break;
            case 1:
                addScaledInt(actor.speeds, baseSpeeds, 1, value);
                addScaledInt(actor.speeds, baseSpeeds, 2, value);
                addScaledInt(actor.speeds, baseSpeeds, 3, value);
                addScaledInt(actor.speeds, baseSpeeds, 4, value);
                break;
            case 2:
                addScaledInt(actor.handling, baseHandling, 1, -value);
                addScaledShort(actor.stats, baseStats, 4, +value);
                break;
            case 3:
                addScaledInt(actor.handling, baseHandling, 1, value);
                addScaledShort(actor.stats, baseStats, 4, -value);
                // Unlike the other changes, this adds a flat amount rather than a percentage.
                actor.stats[2] += value * 10;
                break;
            case 4:
                addScaledShort(actor.stats, baseStats, 0, -value);
                addScaledShort(actor.stats, baseStats, 1, -value);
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

    private static void loadHelpStep(int set) {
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
                spriteSheets[15] = new LevelData(15);
                spriteSheets[16] = new LevelData(16);
                spriteSheets[17] = new LevelData(17);
                spriteSheets[30] = new LevelData(30);
                spriteSheets[31] = new LevelData(31);

                helpSprite = new SpriteAnimation();
                helpOverlaySprite  = new SpriteAnimation();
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

    private static void releaseHelpSprites() {
        // удаляем спрайты панелей
        if(helpSprite != null) {
            helpSprite.currentImage = null;
            helpSprite.levelData = null;
        }
        if(helpOverlaySprite != null) {
            helpOverlaySprite.currentImage = null;
            helpOverlaySprite.levelData = null;
        }
        helpSprite = null;
        helpOverlaySprite = null;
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
        if(spriteSheets[15] != null) {
            spriteSheets[15].release();
            spriteSheets[15] = null;
        }
        if(spriteSheets[16] != null) {
            spriteSheets[16].release();
            spriteSheets[16] = null;
        }
        if(spriteSheets[17] != null) {
            spriteSheets[17].release();
            spriteSheets[17] = null;
        }
        if(spriteSheets[30] != null) {
            spriteSheets[30].release();
            spriteSheets[30] = null;
        }
        if(spriteSheets[31] != null) {
            spriteSheets[31].release();
            spriteSheets[31] = null;
        }

        System.gc();

    }

    private static Image loadImage(String path, int entry,
            int palette, int storeFlags) {
        Image img = null;
        try {
            loadResource(path);
            seekResource(entry);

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

            if(palette != 0) {
                // The file holds the header, the tail, then frames of k bytes each. The chosen
                // frame is placed between header and tail in buf.
                skipBytes(palette * k);
            }

            space = readBytesAt(buf, i, k);
            if(space != k) {
                return img;
            }

            img = Image.createImage(buf, 0, i + k + j);

            // бит 1 - сохранить изображение, бит 2 - только в один слот
            if((storeFlags & 1) != 0 && (storeFlags & 2) == 0) {
                for(i = 0; i < 4; i++) {
                    spriteImages[entry][i] = img;
                }
            } else if((storeFlags & 1) != 0 && (storeFlags & 2) != 0) {
                spriteImages[entry][palette] = img;
            }

            return img;
        } catch(Exception e) {
            e.printStackTrace();
        }
        return null;

    }

    private static void loadSpriteBytes(String path, int entry) {
        byte data[];
        data = null;
        try {
            loadResource(path);

            seekResource(entry);

            int headerLength = readUnsignedShort();
            int tailLength = readUnsignedShort();
            int frameSize = readUnsignedShort(); // определяет память, занимаемую кадром
            int frameCount = readUnsignedShort();

            // Cache layout is a 6-byte little-endian header (frame count, header length, frame
            // size), then all frames, the header bytes, an empty gap of one frame, and the tail
            // bytes. loadCroppedImage and loadMergedImage rely on this layout.
            data = new byte[6 + headerLength + frameSize + tailLength + frameCount * frameSize];

            data[0] = (byte) (frameCount & 0xff);
            data[1] = (byte) ((frameCount >> 8) & 0xff);
            data[2] = (byte) (headerLength & 0xff);
            data[3] = (byte) ((headerLength >> 8) & 0xff);
            data[4] = (byte) (frameSize & 0xff);
            data[5] = (byte) ((frameSize >> 8) & 0xff);

            if(readBytesAt(data, 6 + frameCount * frameSize, headerLength) != headerLength) {
                return;
            }

            if(readBytesAt(data, 6 + frameCount * frameSize + headerLength + frameSize, tailLength) != tailLength) {
                return;
            }

            if(readBytesAt(data, 6, frameCount * frameSize) != frameCount * frameSize) {
                return;
            }
        } catch(Exception e) {
        }
        imageCache[entry] = data;
    }

    private static Image loadMergedImage(int dstIndex, int srcIndex, int palIndex, int storeFlags) {
        Image img = null;
        byte dstData[] = imageCache[dstIndex];

        int dstFrameCount = dstData[0] & 0xff | (dstData[1] & 0xff) << 8;

        int dstHeaderLength = dstData[2] & 0xff | (dstData[3] & 0xff) << 8;
        int dstFrameSize = dstData[4] & 0xff | (dstData[5] & 0xff) << 8;

        byte srcData[] = imageCache[srcIndex];

        int srcFrameSize = srcData[4] & 0xff | (srcData[5] & 0xff) << 8;

        int dstImageStart = 6 + dstFrameCount * dstFrameSize;

        // The result is the dst header, frame palIndex of src, then the dst tail. Its length grows
        // or shrinks by the difference between the two frame sizes.
        byte data[] = new byte[dstData.length - dstImageStart + (srcFrameSize - dstFrameSize)];

        System.arraycopy(dstData, dstImageStart, data, 0, dstHeaderLength);
        System.arraycopy(srcData, 6 + palIndex * srcFrameSize, data, dstHeaderLength, srcFrameSize);
        System.arraycopy(dstData, dstImageStart + dstHeaderLength + dstFrameSize, data, dstHeaderLength + srcFrameSize, dstData.length - (dstImageStart + dstHeaderLength + dstFrameSize));

        img = Image.createImage(data, 0, data.length);

        if((storeFlags & 1) != 0 && (storeFlags & 2) == 0) {
            for(int i = 0; i < 4; i++) {
                spriteImages[dstIndex][i] = img;
            }
        } else if((storeFlags & 1) != 0 && (storeFlags & 2) != 0) {
            // Unlike the other loaders, bit 2 stores into slot 0 rather than a frame-numbered
            // slot.
            spriteImages[dstIndex][0] = img;
        }
        return img;
    }

    private static Image loadCroppedImage(int entry, int palette, int storeFlags) {
        Image img;

        byte data[] = imageCache[entry];

        int frameCount = (data[0] & 0xff | (data[1] & 0xff) << 8);

        int headerLength = data[2] & 0xff | (data[3] & 0xff) << 8;
        int frameSize = data[4] & 0xff | (data[5] & 0xff) << 8;

        int imageStart = 6 + frameCount * frameSize;

        // The cache array is modified in place: the chosen frame is copied into the gap after the
        // header bytes, so the image bytes from imageStart on become header, frame, tail. For
        // example, 4 frames of 300 bytes and 40 header bytes put the gap at 6+1200+40 = 1246.
        System.arraycopy(data, 6 + frameSize * palette, data, imageStart + headerLength, frameSize);

        img = Image.createImage(data, imageStart, data.length - imageStart);

        if((storeFlags & 1) != 0 && (storeFlags & 2) == 0) {
            for(int i = 0; i < 4; i++) {
                spriteImages[entry][i] = img;
            }
            // A stored image is not returned, so the caller gets null whenever bit 1 is set.
            img = null;
        } else if((storeFlags & 1) != 0 && (storeFlags & 2) != 0) {
            spriteImages[entry][palette] = img;
            img = null;
        }
        return img;

    }

    private static void clearSpriteImages(int entry) {
        for(int i = 0; i < 4; i++) {
            spriteImages[entry][i] = null;
        }
    }

    private static byte[] decodeTexture(int frameIndex) {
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

    private static void requestImage(int index, boolean flag, int image) {
        // Only the first call for an index takes effect; later calls are ignored.
        if(!imageRequested[index]) {
            imageRequested[index] = true;
            imageDeferred[index] = flag;
            if(!flag) {
                imageVariants[index] = (byte) image;
            } else {
                // -1 marks a deferred entry; otherwise the image number is stored.
                imageVariants[index] = -1;
            }
        }
    }

    private static void requestSheet(int slotType, SpriteAnimation slot) {
        if(!sheetRequested[slotType]) {
            sheetPlayers[slotType] = new SpriteAnimation[4];
            sheetRequested[slotType] = true;
        }
        int i;
        // Fills the first empty slot. Each slot type holds at most four entries, and the row is
        // never grown.
        for(i = 0; i < 4 && sheetPlayers[slotType][i] != null; i++) {
        }
        sheetPlayers[slotType][i] = slot;
    }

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
    public static int[][] frameSources;
    public static int[][][] framePixels;

    public static SpriteAnimation roadArrowSprite;
    public static SpriteAnimation medalSprite;
    public static SpriteAnimation countdownSprite;
    public static SpriteAnimation nitroFlashSprite;
    public static SpriteAnimation bgPainter;

    public static int countdownTicks;
    public static int displayBonus;




    public static int backdropImageId;

    public static int backdropY;

    public static Image[][] roadStripImages;



    public static int[] segmentDeltaX;
    public static int[] segmentDeltaZ;
    public static int[] segmentDeltaY;
    public static int[] segmentClipBottom;

    public static int[] roadNearX;
    public static int[] roadNearY;
    public static int[] roadNearWidth;
    public static int[] roadFarX;
    public static int[] roadFarY;
    public static int[] roadFarWidth;




    public static int playerCarImageId;
    public static int playerCarSheetId;
    public static int rivalCarImageId;
    public static int rivalCarSheetId;
    public static int imageLoadIndex;

    public static Actor[] trafficCars;
    public static boolean finishFlag;
    public static Actor secondPursuer;
    public static Actor coin;


    public static boolean[] imageRequested = null;
    public static boolean[] imageDeferred = null;
    public static byte[] imageVariants = null;
    public static boolean[] sheetRequested = null;
    public static SpriteAnimation[][] sheetPlayers = null;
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
                GameCanvas.segmentDeltaX = new int[20];
                GameCanvas.segmentDeltaZ = new int[20];
                GameCanvas.segmentDeltaY = new int[20];
                GameCanvas.segmentClipBottom = new int[20];
                GameCanvas.columnCounts = new short[20];
                GameCanvas.columnSlots = new short[20][10];
                GameCanvas.columnDepths = new int[20][10];
                GameCanvas.roadNearX = new int[20];
                GameCanvas.roadNearY = new int[20];
                GameCanvas.roadNearWidth = new int[20];
                GameCanvas.roadFarY = new int[20];
                GameCanvas.roadFarX = new int[20];
                GameCanvas.roadFarWidth = new int[20];
                GameCanvas.tunnelFlags = new int[8];
                GameCanvas.tunnelLeft = new int[8];
                GameCanvas.tunnelRight = new int[8];
                GameCanvas.tunnelBottom = new int[8];
                GameCanvas.tunnelTop = new int[8];
                GameCanvas.speedTrapPhoto = Image.createImage(61, 44);
                GameCanvas.imageRequested = new boolean[113];
                GameCanvas.imageVariants = new byte[113];
                GameCanvas.imageDeferred = new boolean[113];
                GameCanvas.sheetRequested = new boolean[42];
                GameCanvas.sheetPlayers = new SpriteAnimation[42][];
                GameCanvas.focalLength = 128;
                GameCanvas.focalLengthFixed = 32768;
                GameCanvas.cameraHeight = 1100;
                // 1100 << 8 = 281600, which is the camera height scaled by 256.
                GameCanvas.cameraHeightFixed = GameCanvas.cameraHeight << 8;
                GameCanvas.viewOffset = 0;
                GameCanvas.viewOffsetFixed = 0;
                GameCanvas.rewardPaid = false;
                break;
            }
            case 3: {
                GameCanvas.loadTrack(GameCanvas.raceSetup[1]);
                // backdropImageId is the slot whose first frame becomes the backdrop in step 21, so
                // that image must be loaded by then.
                GameCanvas.backdropImageId = GameCanvas.trackHeader[0];
                break;
            }
            case 4: {
                GameCanvas.requestImage(GameCanvas.trackHeader[0], false, 0);
                break;
            }
            case 5: {
                GameCanvas.roadTextures = new byte[2][];
                // ROAD.pak stays open until step 6 closes it. Steps 5 and 6 must run back to back,
                // because step 6 reads from it without opening it again.
                GameCanvas.loadResource("/ROAD.pak");
                GameCanvas.roadTextures[0] = GameCanvas.decodeTexture(GameCanvas.trackHeader[1]);
                break;
            }
            case 6: {
                GameCanvas.roadTextures[1] = GameCanvas.decodeTexture(GameCanvas.trackHeader[2]);
                GameCanvas.closeResource();
                break;
            }
            case 7: {
                GameCanvas.buildRoadStrips();
                break;
            }
            case 8: {
                GameCanvas.prepareTrackObjects(false);
                break;
            }
            case 9: {
                GameCanvas.requestImage(86, false, 0);
                GameCanvas.requestImage(87, false, 0);
                break;
            }
            case 10: {
                GameCanvas.requestImage(102, false, 0);
                GameCanvas.requestImage(103, false, 0);
                GameCanvas.requestImage(103, false, 0);
                GameCanvas.requestSheet(31, null);
                GameCanvas.requestSheet(32, GameCanvas.roadArrowSprite);
                GameCanvas.requestSheet(32, GameCanvas.medalSprite);
                GameCanvas.requestSheet(32, GameCanvas.countdownSprite);
                break;
            }
            case 11: {
                int[] slots = new int[2];
                GameCanvas.player = new Actor(0, 5);
                if (GameCanvas.raceSetup[2] == 3) {
                    // When raceSetup[2] is 3, the player loads car data 10 here and car data 0
                    // below. Only the slots from car data 0 are kept; the slots from this call are
                    // overwritten before anything reads them.
                    GameCanvas.loadCarData(10, GameCanvas.player, slots, false);
                } else {
                    GameCanvas.loadCarData(GameCanvas.raceSetup[0], GameCanvas.player, slots, true);
                }
                GameCanvas.player.speed = 0;
                GameCanvas.player.column = 0;
                if (GameCanvas.raceSetup[2] == 3) {
                    int[] playerSlots = new int[2];
                    GameCanvas.loadCarData(0, GameCanvas.player, playerSlots, true);
                    GameCanvas.playerCarImageId = playerSlots[0];
                    GameCanvas.playerCarSheetId = playerSlots[1];
                    GameCanvas.requestImage(GameCanvas.playerCarImageId, true, -1);
                    GameCanvas.requestSheet(GameCanvas.playerCarSheetId, null);
                    GameCanvas.requestImage(98, false, 0);
                    GameCanvas.requestSheet(27, GameCanvas.player.slots[0]);
                } else {
                    GameCanvas.playerCarImageId = slots[0];
                    GameCanvas.playerCarSheetId = slots[1];
                    GameCanvas.requestImage(GameCanvas.playerCarImageId, true, -1);
                    GameCanvas.requestSheet(GameCanvas.playerCarSheetId, GameCanvas.player.slots[0]);
                }
                GameCanvas.requestSheet(15, GameCanvas.player.slots[1]);
                GameCanvas.requestSheet(16, GameCanvas.player.slots[2]);
                GameCanvas.requestSheet(16, GameCanvas.player.slots[4]);
                // Each car owns four consecutive part slots starting at slot 12, so car 1 uses
                // slots 16 to 19. raceSetup[5] picks a slot by count, with 1 meaning partBase.
                // raceSetup[6] flags partBase + 3 and raceSetup[7] flags partBase + 2. A value of
                // zero means the part is absent.
                int partBase = 12 + GameCanvas.raceSetup[0] * 4;
                int partCount;
                if ((partCount = GameCanvas.raceSetup[5]) > 0) {
                    GameCanvas.requestImage(partBase + partCount - 1, true, -1);
                }
                if (GameCanvas.raceSetup[6] > 0) {
                    GameCanvas.requestImage(partBase + 3, true, -1);
                }
                if (GameCanvas.raceSetup[7] > 0) {
                    GameCanvas.requestImage(partBase + 2, true, -1);
                }
                GameCanvas.trackObjects = new Actor[6];
                for (int i = 0; i < 6; ++i) {
                    GameCanvas.trackObjects[i] = new Actor(4, 0);
                }
                GameCanvas.requestImage(100, true, -1);
                GameCanvas.requestSheet(29, null);
                GameCanvas.trafficCars = new Actor[1];
                for (int i = 0; i < 1; ++i) {
                    GameCanvas.trafficCars[i] = new Actor(2, 0);
                    GameCanvas.trafficCars[i].stats = new short[10];
                    GameCanvas.trafficCars[i].stats[5] = 250;
                    GameCanvas.trafficCars[i].stats[6] = 350;
                }
                // Opponents use the player's car when raceSetup[2] is 0 or 2, the partner from
                // difficultyTable when it is 1, and car 0 when it is 3. For example, player car 2
                // with raceSetup[2] = 1 gives opponents car 7.
                int carIndex = GameCanvas.raceSetup[0];
                if (GameCanvas.raceSetup[2] == 1) {
                    carIndex = GameCanvas.difficultyTable[carIndex * 2 + 1];
                }
                if (GameCanvas.raceSetup[2] == 3) {
                    carIndex = 0;
                }
                GameCanvas.cars = new Actor[2];
                for (int i = 0; i < 2; ++i) {
                    GameCanvas.cars[i] = new Actor(1, 1);
                    // slots is reused, so after this loop it holds the last car's slots. rivalCarImageId
                    // and rivalCarSheetId must be read before the firstPursuer load overwrites it.
                    GameCanvas.loadCarData(carIndex, GameCanvas.cars[i], slots, false);
                }
                // rivalCarImageId and rivalCarSheetId are assigned only when raceSetup[2] is 1 or 3. These
                // are the only cases in which step 15 reads them.
                if (GameCanvas.raceSetup[2] == 1 || GameCanvas.raceSetup[2] == 3) {
                    GameCanvas.rivalCarImageId = slots[0];
                    GameCanvas.rivalCarSheetId = slots[1];
                    GameCanvas.requestImage(GameCanvas.rivalCarImageId, true, -1);
                    GameCanvas.requestSheet(GameCanvas.rivalCarSheetId, null);
                }
                GameCanvas.firstPursuer = new Actor(3, 2);
                GameCanvas.loadCarData(10, GameCanvas.firstPursuer, slots, false);
                if (GameCanvas.raceSetup[2] != 3) {
                    GameCanvas.requestImage(98, false, 0);
                    GameCanvas.requestSheet(27, GameCanvas.firstPursuer.slots[0]);
                }
                GameCanvas.secondPursuer = new Actor(5, 1);
                GameCanvas.requestImage(99, false, 0);
                GameCanvas.requestSheet(28, GameCanvas.secondPursuer.slots[0]);
                GameCanvas.requestSheet(15, GameCanvas.bgPainter);
                GameCanvas.coin = new Actor(6, 0);
                GameCanvas.coin.stats = new short[10];
                GameCanvas.coin.stats[5] = 364;
                GameCanvas.coin.stats[6] = 199;
                GameCanvas.requestImage(112, true, -1);
                GameCanvas.requestSheet(41, null);
                System.gc();
                GameCanvas.imageLoadIndex = 0;
                break;
            }
            case 12: {
                // Each call handles one slot, so imageLoadIndex walks from 0 to 112 across repeated
                // calls. While slots remain, stepCounter is decremented. After slot 112 the index
                // returns to 0 for step 13, and stepCounter is left unchanged.
                int slot = GameCanvas.imageLoadIndex;
                if (GameCanvas.imageRequested[slot]) {
                    GameCanvas.loadSpriteBytes("/SPRITE.pak", slot);
                }
                GameCanvas.imageLoadIndex++;
                if (GameCanvas.imageLoadIndex >= 113) {
                    GameCanvas.imageLoadIndex = 0;
                    // closeResource runs only after the last slot, so the resource stays open
                    // across all the per-slot calls.
                    GameCanvas.closeResource();
                    break;
                }
                GameCanvas.stepCounter--;
                break;
            }
            case 13: {
                int slot = GameCanvas.imageLoadIndex;
                byte variant;
                // A slot is decoded only if it is flagged in imageRequested, not marked in imageDeferred,
                // and its imageVariants byte is not negative. Its imageCache bytes are dropped
                // straight after decoding to free memory before the next slot.
                if (GameCanvas.imageRequested[slot] && !GameCanvas.imageDeferred[slot] && (variant = GameCanvas.imageVariants[slot]) >= 0) {
                    GameCanvas.loadCroppedImage(slot, variant, 1);
                    GameCanvas.imageCache[slot] = null;
                    System.gc();
                }
                GameCanvas.imageLoadIndex++;
                if (GameCanvas.imageLoadIndex >= 113) {
                    GameCanvas.imageLoadIndex = 0;
                    break;
                }
                GameCanvas.stepCounter--;
                break;
            }
            case 14: {
                // Every entry flagged in sheetRequested must have a sheetPlayers row with at least four
                // entries, or this throws.
                for (int i = 0; i < 42; ++i) {
                    if (GameCanvas.sheetRequested[i]) {
                        GameCanvas.spriteSheets[i] = new LevelData(i);
                        for (int j = 0; j < 4; ++j) {
                            if (GameCanvas.sheetPlayers[i][j] != null) {
                                GameCanvas.sheetPlayers[i][j].levelData = GameCanvas.spriteSheets[i];
                                GameCanvas.sheetPlayers[i][j].variant = 0;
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
                int variant = GameCanvas.raceSetup[4];
                // randomRange(0, player.variant) must be able to return some value other than
                // raceSetup[4], or this loop never ends.
                while (variant == GameCanvas.raceSetup[4]) {
                    variant = GameCanvas.randomRange(0, GameCanvas.player.variant);
                }
                int[] frames = new int[]{7, 6, 30};
                // When raceSetup[2] is 1 or 3, opponent frames come from rivalCarImageId with variant 0.
                // Otherwise they come from playerCarImageId with the random variant, and playerCarImageId is
                // then cleared. Step 16 loads the player's own variant into that same slot
                // afterwards.
                if (GameCanvas.raceSetup[2] != 1 && GameCanvas.raceSetup[2] != 3) {
                    GameCanvas.loadCroppedImage(GameCanvas.playerCarImageId, variant, 1);
                    GameCanvas.cacheFrames(1, GameCanvas.playerCarSheetId, GameCanvas.playerCarImageId, frames);
                    for (int i = 0; i < 2; ++i) {
                        GameCanvas.cars[i].setFrameSet(1);
                    }
                    GameCanvas.clearSpriteImages(GameCanvas.playerCarImageId);
                    System.gc();
                    break;
                }
                GameCanvas.loadCroppedImage(GameCanvas.rivalCarImageId, 0, 1);
                GameCanvas.cacheFrames(1, GameCanvas.rivalCarSheetId, GameCanvas.rivalCarImageId, frames);
                for (int i = 0; i < 2; ++i) {
                    GameCanvas.cars[i].setFrameSet(1);
                }
                GameCanvas.clearSpriteImages(GameCanvas.rivalCarImageId);
                System.gc();
                break;
            }
            case 16: {
                if (GameCanvas.raceSetup[2] == 3) {
                    GameCanvas.loadCroppedImage(GameCanvas.playerCarImageId, 0, 1);
                } else {
                    // draw the car body and its parts onto one image, then make the magenta key colour transparent
                    GameCanvas.loadCroppedImage(GameCanvas.playerCarImageId, GameCanvas.raceSetup[4], 1);
                    // The composite takes its size from the body frame. Part frames are drawn at
                    // 0,0 with anchor 20 (TOP | LEFT), and anything outside that size is clipped.
                    int width = GameCanvas.spriteImages[GameCanvas.playerCarImageId][0].getWidth();
                    int height = GameCanvas.spriteImages[GameCanvas.playerCarImageId][0].getHeight();
                    Image composite = Image.createImage(width, height);
                    Graphics savedGraphics = GameCanvas.graphics;
                    GameCanvas.graphics = composite.getGraphics();
                    // Fill with magenta first; setColor ignores the top byte, so this is 0xFF00FF.
                    // Any pixel that neither the body nor a part covers keeps this colour and is
                    // made transparent below.
                    GameCanvas.graphics.setColor(-65281);
                    GameCanvas.fillRectClipped(0, 0, width, height);
                    GameCanvas.drawImageAt(GameCanvas.spriteImages[GameCanvas.playerCarImageId][0], 0, 0, 20);
                    // spriteImages[playerCarImageId] must still exist after clearing, because its entry 0
                    // receives the finished composite.
                    GameCanvas.clearSpriteImages(GameCanvas.playerCarImageId);
                    System.gc();
                    int partBase = 12 + GameCanvas.raceSetup[0] * 4;
                    int partVariant;
                    // Parts are drawn in a fixed order: partBase + 2, then partBase + 3, then the
                    // raceSetup[5] part. Each later part covers the earlier ones. Stored values
                    // are variant + 1, so a value of 3 loads variant 2 and 0 draws nothing.
                    if ((partVariant = GameCanvas.raceSetup[7]) > 0) {
                        int slot = partBase + 2;
                        GameCanvas.loadCroppedImage(slot, partVariant - 1, 1);
                        GameCanvas.drawImageAt(GameCanvas.spriteImages[slot][0], 0, 0, 20);
                        GameCanvas.clearSpriteImages(slot);
                        GameCanvas.imageCache[slot] = null;
                        System.gc();
                    }
                    if ((partVariant = GameCanvas.raceSetup[6]) > 0) {
                        int slot = partBase + 3;
                        GameCanvas.loadCroppedImage(slot, partVariant - 1, 1);
                        GameCanvas.drawImageAt(GameCanvas.spriteImages[slot][0], 0, 0, 20);
                        GameCanvas.clearSpriteImages(slot);
                        GameCanvas.imageCache[slot] = null;
                        System.gc();
                    }
                    if ((partVariant = GameCanvas.raceSetup[5]) > 0) {
                        int slot = partBase + partVariant - 1;
                        // For example, car 2 has partBase 20, so raceSetup[5] = 2 loads slot 21.
                        // That slot is merged against the body slot using the player's variant.
                        GameCanvas.loadMergedImage(slot, GameCanvas.playerCarImageId, GameCanvas.raceSetup[4], 1);
                        GameCanvas.drawImageAt(GameCanvas.spriteImages[slot][0], 0, 0, 20);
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
                    // MicroEmulator, the phone host, implements no getDisplayColor and keeps
                    // 0xFF00FF exactly, so the colour itself is compared.
                    int displayColor = 16711935;
                    int pixelCount = width * height;
                    for (int i = 0; i < pixelCount; ++i) {
                        if ((pixels[i] & 16777215) == displayColor) {
                            // 0x00FFFFFF has zero alpha. createRGBImage with processAlpha true
                            // makes these pixels fully transparent.
                            pixels[i] = 16777215;
                        }
                    }
                    GameCanvas.spriteImages[GameCanvas.playerCarImageId][0] = Image.createRGBImage(pixels, width, height, true);
                    // The shared graphics was pointed at the composite so that fillRectClipped and
                    // drawImageAt would draw into it. It must be restored before anything else
                    // draws.
                    GameCanvas.graphics = savedGraphics;
                    System.gc();
                }
                GameCanvas.imageCache[GameCanvas.playerCarImageId] = null;
                break;
            }
            case 17: {
                GameCanvas.prepareTrackObjects(true);
                break;
            }
            case 18: {
                GameCanvas.loadCroppedImage(112, 0, 1);
                int[] frames = new int[]{0};
                GameCanvas.cacheFrames(4, 41, 112, frames);
                GameCanvas.coin.setFrameSet(4);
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
                    GameCanvas.trafficCars[i].setFrameSet(2);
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
                for (int i = 0; i < GameCanvas.framePixels.length; ++i) {
                    if (GameCanvas.framePixels[i] != null) {
                        for (int j = 0; j < GameCanvas.framePixels[i].length; ++j) {
                            // frameWidths[i] and frameHeights[i] must have an entry for every
                            // frame in framePixels[i].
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
                // This requires spriteImages[backdropImageId] to have been loaded by the earlier image
                // steps.
                GameCanvas.backdrop = GameCanvas.spriteImages[GameCanvas.backdropImageId][0];
                GameCanvas.backdropHeight = GameCanvas.backdrop.getHeight();
                GameCanvas.heading = 0;
                GameCanvas.cameraSlope = 0;
                GameCanvas.cameraSegment = 0;
                GameCanvas.cameraDepth = 100;
                GameCanvas.cameraLateral = 0;
                // These copy the values just set, so prevCameraSegment starts at 0 and prevCameraDepth at 100.
                GameCanvas.prevCameraSegment = GameCanvas.cameraSegment;
                GameCanvas.prevCameraDepth = GameCanvas.cameraDepth;
                GameCanvas.backdropX = 0;
                GameCanvas.backdropY = 58;
                GameCanvas.nearClipDepth = 500;
                GameCanvas.horizonY = 84;
                GameCanvas.racePosition = -1;
                GameCanvas.shownProgress = 0;
                GameCanvas.bonus = 0;
                GameCanvas.combo = 0;
                GameCanvas.nitroProgress = 0;
                GameCanvas.nitroCount = 2;
                GameCanvas.takedownCameraTimer = 0;
                GameCanvas.cash = 0;
                GameCanvas.currentLap = 0;
                GameCanvas.countdownTime = 0;
                GameCanvas.countdownStarted = GameCanvas.raceSetup[2] == 0 && GameCanvas.countdownCompleted;
                GameCanvas.bustActive = false;
                // This overrides the 0 set above, so cameraLateral starts at the player's start
                // position.
                GameCanvas.cameraLateral = GameCanvas.player.lateral;
                GameCanvas.racePoints = 0;
                GameCanvas.shownPoints = 0;
                GameCanvas.messageId = 18;
                GameCanvas.messageTimer = 0;
                GameCanvas.countdownTicks = 0;
                GameCanvas.displayBonus = 0;
                GameCanvas.slowMotionTimer = 0;
                // spriteSheets[31] is rebuilt in step 14 only if sheetRequested[31] is set.
                GameCanvas.nitroFlashSprite.levelData = GameCanvas.spriteSheets[31];
                GameCanvas.nitroFlashSprite.finished = true;
                GameCanvas.finishFlag = true;
                GameCanvas.nextSpawnSegment = 0;
                Actor.resetAll();
                GameCanvas.initSpeedLines();
                GameCanvas.finishHoldTime = 0L;
                GameCanvas.lapCount = 3;
                if (GameCanvas.raceSetup[2] == 1) {
                    GameCanvas.courseOffset = 20;
                    GameCanvas.lapCount = 2;
                } else if (GameCanvas.raceSetup[2] == 3) {
                    GameCanvas.cash = 10000;
                    GameCanvas.nitroCount = 8;
                }
                // combo and bonus were zeroed above, but these later assignments win, so both
                // start at 1000.
                GameCanvas.cameraX = 1000;
                GameCanvas.ammo = 1000;
                GameCanvas.combo = 1000;
                GameCanvas.bonus = 1000;
                GameCanvas.photoRequested = false;
                GameCanvas.photoPopupTimer = 0;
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
                // Returning false ends the load sequence after fullRedraw is set.
                if (GameCanvas.imageCache != null) {
                    for (int i = 0; i < GameCanvas.imageCache.length; ++i) {
                        GameCanvas.imageCache[i] = null;
                    }
                }
                GameCanvas.fullRedraw = true;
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
        // After this, trackHeader, the per-level tables and all actors are gone, so a new level needs
        // the load steps to run again from the start.
        GameCanvas.trackHeader = null;
        GameCanvas.freeAllMusic();
        GameCanvas.speedTrapPhoto = null;
        GameCanvas.imageRequested = null;
        GameCanvas.imageVariants = null;
        GameCanvas.imageDeferred = null;
        GameCanvas.sheetRequested = null;
        if (GameCanvas.sheetPlayers != null) {
            for (i = 0; i < GameCanvas.sheetPlayers.length; ++i) {
                GameCanvas.sheetPlayers[i] = null;
            }
            GameCanvas.sheetPlayers = null;
        }
        GameCanvas.segmentIds = null;
        GameCanvas.segmentX = null;
        GameCanvas.segmentZ = null;
        GameCanvas.segmentY = null;
        GameCanvas.segmentDeltaX = null;
        GameCanvas.segmentDeltaZ = null;
        GameCanvas.segmentDeltaY = null;
        GameCanvas.segmentClipBottom = null;
        GameCanvas.columnCounts = null;
        if (GameCanvas.columnSlots != null) {
            for (i = 0; i < GameCanvas.columnSlots.length; ++i) {
                GameCanvas.columnSlots[i] = null;
            }
            GameCanvas.columnSlots = null;
        }
        if (GameCanvas.columnDepths != null) {
            for (i = 0; i < GameCanvas.columnDepths.length; ++i) {
                GameCanvas.columnDepths[i] = null;
            }
            GameCanvas.columnDepths = null;
        }
        GameCanvas.roadNearX = null;
        GameCanvas.roadNearY = null;
        GameCanvas.roadNearWidth = null;
        GameCanvas.roadFarY = null;
        GameCanvas.roadFarX = null;
        GameCanvas.roadFarWidth = null;
        GameCanvas.tunnelFlags = null;
        GameCanvas.tunnelLeft = null;
        GameCanvas.tunnelRight = null;
        GameCanvas.tunnelBottom = null;
        GameCanvas.tunnelTop = null;
        GameCanvas.backdrop = null;
        GameCanvas.curveTable = null;
        GameCanvas.slopeTable = null;
        GameCanvas.segmentEffects = null;
        GameCanvas.laneCooldowns = null;
        GameCanvas.wallColors = null;
        GameCanvas.wallWidths = null;
        GameCanvas.wallHeights = null;
        GameCanvas.objectHeights = null;
        GameCanvas.objectSizes = null;
        GameCanvas.objectZ = null;
        GameCanvas.objectFlags = null;
        GameCanvas.objectModes = null;
        if (GameCanvas.objectSprites != null) {
            for (i = 0; i < GameCanvas.objectSprites.length; ++i) {
                GameCanvas.objectSprites[i] = null;
            }
            GameCanvas.objectSprites = null;
        }
        if (GameCanvas.levelObjects != null) {
            for (i = 0; i < GameCanvas.levelObjects.length; ++i) {
                GameCanvas.levelObjects[i] = null;
            }
            GameCanvas.levelObjects = null;
        }
        GameCanvas.placementTypes = null;
        GameCanvas.placementOffsets = null;
        GameCanvas.segmentFlags = null;
        if (GameCanvas.roadStripImages != null) {
            for (i = 0; i < GameCanvas.roadStripImages.length; ++i) {
                if (GameCanvas.roadStripImages[i] != null) {
                    for (int j = 0; j < GameCanvas.roadStripImages[i].length; ++j) {
                        GameCanvas.roadStripImages[i][j] = null;
                    }
                }
                GameCanvas.roadStripImages[i] = null;
            }
            GameCanvas.roadStripImages = null;
        }
        GameCanvas.zoneSegments = null;
        GameCanvas.shapeCommandCounts = null;
        if (GameCanvas.shapeCommands != null) {
            for (i = 0; i < GameCanvas.shapeCommands.length; ++i) {
                if (GameCanvas.shapeCommands[i] != null) {
                    int j = 0;
                    while (j < GameCanvas.shapeCommands[i].length) {
                        GameCanvas.shapeCommands[i][j] = null;
                        ++j;
                    }
                    GameCanvas.shapeCommands[i] = null;
                }
            }
            GameCanvas.shapeCommands = null;
        }
        GameCanvas.cameraHeightPresets = null;
        GameCanvas.focalLengthPresets = null;
        GameCanvas.viewOffsetPresets = null;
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
        if (GameCanvas.roadArrowSprite != null) {
            GameCanvas.roadArrowSprite.currentImage = null;
            GameCanvas.roadArrowSprite.levelData = null;
        }
        if (GameCanvas.medalSprite != null) {
            GameCanvas.medalSprite.currentImage = null;
            GameCanvas.medalSprite.levelData = null;
        }
        if (GameCanvas.countdownSprite != null) {
            GameCanvas.countdownSprite.currentImage = null;
            GameCanvas.countdownSprite.levelData = null;
        }
        if (GameCanvas.nitroFlashSprite != null) {
            GameCanvas.nitroFlashSprite.currentImage = null;
            GameCanvas.nitroFlashSprite.levelData = null;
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
        if (GameCanvas.secondPursuer != null) {
            GameCanvas.secondPursuer.release();
            GameCanvas.secondPursuer = null;
        }
        if (GameCanvas.firstPursuer != null) {
            GameCanvas.firstPursuer.release();
            GameCanvas.firstPursuer = null;
        }
        if (GameCanvas.trafficCars != null) {
            for (i = 0; i < GameCanvas.trafficCars.length; ++i) {
                if (GameCanvas.trafficCars[i] != null) {
                    GameCanvas.trafficCars[i].release();
                    GameCanvas.trafficCars[i] = null;
                }
            }
            GameCanvas.trafficCars = null;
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
        if (GameCanvas.trackObjects != null) {
            for (i = 0; i < GameCanvas.trackObjects.length; ++i) {
                if (GameCanvas.trackObjects[i] != null) {
                    GameCanvas.trackObjects[i].release();
                    GameCanvas.trackObjects[i] = null;
                }
            }
            GameCanvas.trackObjects = null;
        }
        // Actor.rivalRows is static, so one table serves every actor and is cleared once here.
        if (Actor.rivalRows != null) {
            for (i = 0; i < Actor.rivalRows.length; ++i) {
                Actor.rivalRows[i] = null;
            }
            Actor.rivalRows = null;
        }
        if (GameCanvas.framePixels != null) {
            for (i = 0; i < GameCanvas.framePixels.length; ++i) {
                if (GameCanvas.framePixels[i] != null) {
                    for (int j = 0; j < GameCanvas.framePixels[i].length; ++j) {
                        GameCanvas.framePixels[i][j] = null;
                    }
                    GameCanvas.framePixels[i] = null;
                }
            }
            GameCanvas.framePixels = null;
        }
        if (GameCanvas.frameWidths != null) {
            for (i = 0; i < GameCanvas.frameWidths.length; ++i) {
                GameCanvas.frameWidths[i] = null;
            }
            GameCanvas.frameWidths = null;
        }
        if (GameCanvas.frameHeights != null) {
            for (i = 0; i < GameCanvas.frameHeights.length; ++i) {
                GameCanvas.frameHeights[i] = null;
            }
            GameCanvas.frameHeights = null;
        }
        if (GameCanvas.frameOffsetX != null) {
            for (i = 0; i < GameCanvas.frameOffsetX.length; ++i) {
                GameCanvas.frameOffsetX[i] = null;
            }
            GameCanvas.frameOffsetX = null;
        }
        if (GameCanvas.frameOffsetY != null) {
            for (i = 0; i < GameCanvas.frameOffsetY.length; ++i) {
                GameCanvas.frameOffsetY[i] = null;
            }
            GameCanvas.frameOffsetY = null;
        }
        if (GameCanvas.frameSources != null) {
            for (i = 0; i < GameCanvas.frameSources.length; ++i) {
                GameCanvas.frameSources[i] = null;
            }
            GameCanvas.frameSources = null;
        }
        if (GameCanvas.spriteSheets != null) {
            for (i = 0; i < GameCanvas.spriteSheets.length; ++i) {
                // Entry 0 of spriteSheets is kept across levels, and the spriteSheets array itself is never
                // nulled.
                if (GameCanvas.spriteSheets[i] != null && i != 0) {
                    GameCanvas.spriteSheets[i].release();
                    GameCanvas.spriteSheets[i] = null;
                }
            }
        }
        if (GameCanvas.spriteImages != null) {
            for (i = 0; i < GameCanvas.spriteImages.length; ++i) {
                // Slot 40 keeps its images across levels; every other loaded slot is cleared.
                if (GameCanvas.spriteImages[i] == null || i == 40) continue;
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

    /**
     * This is the target of the drawing helpers. Stage 17 points it at offscreen images for a
     * while.
     */
    /**
     * Indexed [car][part][value] and filled by loadCarTable. It is null after unloadStage.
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
    public static int[] trackHeader;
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
    public static short shapeCount;
    public static byte[] shapeCommandCounts;
    public static short[][][] shapeCommands;
    public static int[] zoneSegments;
    public static byte[][] objectSprites;
    public static byte[][] levelObjects;
    public static int[] objectHeights;
    public static int[] objectSizes;
    public static int[] objectZ;
    public static byte[] objectFlags;
    public static byte[] objectModes;
    public static short placementCount;
    public static byte[] placementTypes;
    public static short[] placementOffsets;
    public static int wallCount;
    public static short[] wallWidths;
    public static short[] wallHeights;
    public static int[] cameraHeightPresets;
    public static int[] focalLengthPresets;
    public static int[] viewOffsetPresets;
    public static byte rivalRowCount;
    public static boolean hasNitro;
    public static boolean hasBoost;
    /**
     * These are vertical shifts, in pixels, for sprites 4 to 11 when stage 17 draws their strips.
     */
    public static byte[] pitchSteps = {9, 9, 14, 12, 5, 9, 6, 9};
    /**
     * These are the prices shown on stage 17 strips from index unlockedTracks upward.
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
                    for (int j = 0; j < menuCarImageIds[i].length; ++j) {
                        loadSpriteBytes("/SPRITE.pak", menuCarImageIds[i][j]);
                    }
                }
                loadSpriteBytes("/SPRITE.pak", 112);
                break;
            case 10:
                if (init) {
                    // Sprites 0 to 3 are built only on init. unloadStage(false) keeps them, while
                    // sprite 4 is released on every unload and so is always rebuilt.
                    spriteSheets[0] = new LevelData(0);
                    spriteSheets[1] = new LevelData(1);
                    spriteSheets[2] = new LevelData(2);
                    spriteSheets[3] = new LevelData(3);
                }
                spriteSheets[4] = new LevelData(4);
                // unloadStage clears both renderers' sprite references, so this stage must run
                // again before text or the enemy is drawn.
                font.levelData = spriteSheets[0];
                spriteDrawer.levelData = spriteSheets[3];
                break;
            case 11:
                for (i = 0; i < 10; ++i) {
                    spriteSheets[5+i] = new LevelData(5+i);
                }
                spriteSheets[41] = new LevelData(41);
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
                loadCarTable();
                // Unlocks and records are synced only after assets have been loaded once.
                if (rewardPaid) {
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

                    // Entries from unlockedTracks upward get a black strip with text and their
                    // trackUnlockScores price. Lower entries get their own image shifted up by
                    // pitchSteps[i].
                    if (i >= unlockedTracks) {
                        graphics.setColor(0x000000);
                        fillRectClipped(0, 0, 128, 18);
                        String s = new StringBuffer().append(new String(textTable[93])).append(" ").append(trackUnlockScores[i]).append(" $").toString();
                        font.levelData = spriteSheets[0];
                        font.variant = 0;
                        drawTextAt(s, 0, 64, 7, 3);
                    } else {
                        loadCroppedImage(4+i, 0, 1);
                        drawImageAt(spriteImages[4+i][0], 0, 0-pitchSteps[i], 20);
                        clearSpriteImages(4+i);
                    }
                    // The 128x18 strip replaces frame 0 of sprite 4+i. The raw bytes are dropped
                    // because the strip no longer needs them.
                    spriteImages[4+i][0] = image;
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
            if (spriteSheets[1] != null) {
                spriteSheets[1].release();
                spriteSheets[1] = null;
            }
            if (spriteSheets[2] != null) {
                spriteSheets[2].release();
                spriteSheets[2] = null;
            }
            if (spriteSheets[3] != null) {
                spriteSheets[3].release();
                spriteSheets[3] = null;
            }
        }

        if (spriteSheets[4] != null) {
            spriteSheets[4].release();
            spriteSheets[4] = null;
        }
        for (int i = 0; i < 10; ++i) {
            if (spriteSheets[5+i] != null) {
                spriteSheets[5+i].release();
                spriteSheets[5+i] = null;
            }
        }
        if (spriteSheets[41] != null) {
            spriteSheets[41].release();
            spriteSheets[41] = null;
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
            for (int j = 0; j < menuCarImageIds[i].length; ++j) clearSpriteImages(menuCarImageIds[i][j]);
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
            font.levelData = spriteSheets[0];
            font.variant = 0;
        }

        for (int i = 0; i < imageCache.length; i++) {
            imageCache[i] = null;
        }
        System.gc();
    }
    private static void resetFont() {
        // Frame 3 of image 40 is cut only while its raw bytes are still cached.
        if (imageCache[40] != null) loadCroppedImage(40, 3, 1);
        font.levelData = spriteSheets[0];
        font.variant = 0;
    }
    /**
     * CAR.pak holds 10 records. Each becomes 34 arrays: [0] a 7-value header, [1] to [32] triples
     * of unsigned shorts, and [33] a palette whose size is stored in header slot 6. A failed read
     * leaves that car partly filled and moves on to the next.
     */
    private static void loadCarTable()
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
                    carData[p][33][i] = 0xFF000000 | (readUnsignedByte()<<16) | ((readUnsignedByte() & 0xFF)<<8) | (readUnsignedByte() & 0xFF );
                }
            }
            catch (Exception ex) {}
        }
        closeResource();
    }
    private static byte[][] loadTextTable(int table) {
        byte t[][] = null;
        loadResource("/TEXT.pak");
        seekResource(table);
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
    private static void loadTrack(int track)
    {
        loadResource("/TRACK.pak");
        seekResource(track);
        trackHeader = new int[6];

        try{
            trackHeader[0] = readUnsignedByte();
            // Three bytes 0x12, 0x34, 0x56 give the opaque colour 0xFF123456.
            skyColor = 0xFF000000 | (readUnsignedByte()<<16) | ((readUnsignedByte() & 0xFF)<<8) | (readUnsignedByte() & 0xFF );
            groundColor = 0xFF000000 | (readUnsignedByte()<<16) | ((readUnsignedByte() & 0xFF)<<8) | (readUnsignedByte() & 0xFF );
            nearFogColor = 0xFF000000 | (readUnsignedByte()<<16) | ((readUnsignedByte() & 0xFF)<<8) | (readUnsignedByte() & 0xFF );
            fogColor = 0xFF000000 | (readUnsignedByte()<<16) | ((readUnsignedByte() & 0xFF)<<8) | (readUnsignedByte() & 0xFF );
            fogStart = readUnsignedShort();
            trackHeader[1] = readUnsignedByte();
            trackHeader[2] = readUnsignedByte();
            trackHeader[3] = readUnsignedShort();
            trackHeader[4] = readUnsignedShort();
            trackHeader[5] = readUnsignedShort();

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
            speedLineColor = 0xFF000000 | (readUnsignedByte()<<16) | ((readUnsignedByte() & 0xFF)<<8) | (readUnsignedByte() & 0xFF );
            speedLineColorAlt = 0xFF000000 | (readUnsignedByte()<<16) | ((readUnsignedByte() & 0xFF)<<8) | (readUnsignedByte() & 0xFF );
            byte temp;
            // low 7 bits: lane count, high bit: flag
            laneCount = (byte)((temp = (byte)readUnsignedByte()) & 0x7F);
            laneFlag = (temp & 0x80) != 0;
            laneCooldowns = new byte[laneCount];
            int tmp = (byte)readUnsignedByte();
            roadMargin = roadHalfWidth*2*8 / 100;
            // Each lane's width is its share of twice the road width after the 16% margin. With
            // roadHalfWidth 1000 and three lanes: margin 160, laneWidth (840*2)/3 = 560,
            // firstLaneOffset -560-280+280 = -560, so the lane centres are -560, 0 and 560. A
            // laneCount of 0 throws here, and the rest of the track is not read.
            laneWidth = (roadHalfWidth - roadMargin)*2 / laneCount;
            if (laneCount == 2) firstLaneOffset = -laneWidth;
            else if (laneCount == 3) firstLaneOffset = -laneWidth -(laneWidth/2);
            else if (laneCount == 4) firstLaneOffset = -2*laneWidth;
            firstLaneOffset += laneWidth/2;
            // high nibble and low nibble are lane bit masks
            blockedLanes = ((tmp & 0xF0)>>>4) & 0xF;
            laneMask = tmp & 0x0F;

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
            barColor = 0xFF000000 | (readUnsignedByte()<<16) | ((readUnsignedByte() & 0xFF)<<8) | (readUnsignedByte() & 0xFF );

            segmentCount = readUnsignedShort();
            curveTable = new byte[segmentCount];
            slopeTable = new byte[segmentCount];
            segmentEffects = new byte[segmentCount];
            for (int i = 0; i < segmentCount; ++i) {
                // The cast back to byte keeps only the low 8 bits after the shift, so only stored
                // values from -32 to 31 come out as four times their value.
                curveTable[i] = (byte)(readByte()<<2);
                slopeTable[i] = (byte)(readByte()<<2);
                segmentEffects[i] = (byte)readByte();
            }

            tunnelWallColorA = 0xFF000000 | (readUnsignedByte()<<16) | ((readUnsignedByte() & 0xFF)<<8) | (readUnsignedByte() & 0xFF );
            tunnelRoofColorA = 0xFF000000 | (readUnsignedByte()<<16) | ((readUnsignedByte() & 0xFF)<<8) | (readUnsignedByte() & 0xFF );
            tunnelWallColorB = 0xFF000000 | (readUnsignedByte()<<16) | ((readUnsignedByte() & 0xFF)<<8) | (readUnsignedByte() & 0xFF );
            tunnelRoofColorB = 0xFF000000 | (readUnsignedByte()<<16) | ((readUnsignedByte() & 0xFF)<<8) | (readUnsignedByte() & 0xFF );
            archColor = 0xFF000000 | (readUnsignedByte()<<16) | ((readUnsignedByte() & 0xFF)<<8) | (readUnsignedByte() & 0xFF );
            tunnelHeight = readUnsignedShort();
            archThickness = readUnsignedShort();
            archSideWidth = readUnsignedShort();
            wallOffset = readUnsignedShort();
            wallFrontShade = readUnsignedShort();
            wallDarkShade = readUnsignedShort();
            wallLightShade = readUnsignedShort();
            wallCount = readUnsignedShort();
            if (wallCount != 0) {
                wallColors = new int[wallCount];
                wallWidths = new short[wallCount];
                wallHeights = new short[wallCount];

                for (int i = 0; i < wallCount; ++i) {
                    wallColors[i] = 0xFF000000 | (readUnsignedByte()<<16) | ((readUnsignedByte() & 0xFF)<<8) | (readUnsignedByte() & 0xFF );
                    wallWidths[i] = readShort();
                    wallHeights[i] = readShort();
                }
            } else {
                wallColors = null;
                wallWidths = null;
                wallHeights = null;
            }

            // There is one record per object: six index bytes, three unsigned shorts for position,
            // then two signed bytes.
            int pc = readUnsignedShort();
            objectHeights = new int[pc];
            objectSizes = new int[pc];
            objectZ = new int[pc];
            objectFlags = new byte[pc];
            objectModes = new byte[pc];
            objectSprites = new byte[pc][];
            levelObjects = new byte[pc][];
            for (int i = 0; i < pc; i++) {

                // 0xFF marks an unused entry
                int sheet = ((tmp = readUnsignedByte()) == 0xFF)
                        ? -1 : (byte)tmp;
                int imageSlot = ((tmp = readUnsignedByte()) == 0xFF)
                        ? -1 : (byte)tmp;
                int frameId = ((tmp = readUnsignedByte()) == 0xFF)
                        ? -1 : (byte)tmp;
                int stackSheet = ((tmp = readUnsignedByte()) == 0xFF)
                        ? -1 : (byte)tmp;
                int stackSlot = ((tmp = readUnsignedByte()) == 0xFF)
                        ? -1 : (byte)tmp;
                int behaviour = ((tmp = readUnsignedByte()) == 0xFF)
                        ? -1 : (byte)tmp;


                // A tile record exists only when its first byte is used. An object record exists
                // when any of its three bytes is used.
                if (sheet != -1) {
                    objectSprites[i] = new byte[3];
                    objectSprites[i][0] = (byte)(sheet);
                    objectSprites[i][1] = (byte)(imageSlot);
                    objectSprites[i][2] = (byte)(frameId);
                }

                if (stackSheet != -1 || stackSlot != -1 || behaviour != -1) {
                    levelObjects[i] = new byte[3];
                    levelObjects[i][0] = (byte)(stackSheet);
                    levelObjects[i][1] = (byte)(stackSlot);
                    levelObjects[i][2] = (byte)(behaviour);
                }

                objectHeights[i] = readUnsignedShort();
                objectSizes[i] = readUnsignedShort();
                objectZ[i] = readUnsignedShort();

                objectFlags[i] = (byte)readByte();
                objectModes[i] = (byte)readByte();
                // Rescales objectSizes by 900*512/(focalLength*100). With focalLength 512, a stored
                // 100 becomes 900. The intermediate product fits in an int only while objectSizes is
                // at most 4660, and a focalLength of 0 throws and ends parsing.
                objectSizes[i] = objectSizes[i]*900*512 / (focalLength*100);
            }

            // The command type decides the record length: types 0 to 4 take 3, 4, 6, 4 and 2
            // values after the type byte. Any other type leaves the entry null and reads nothing
            // more for it, so the stream loses sync. Values at or above 0x8000 read as unsigned
            // shorts turn negative once stored as short.
            shapeCount = readShort();
            shapeCommandCounts = new byte[shapeCount];
            shapeCommands = new short[shapeCount][][];
            zoneSegments = new int[shapeCount];
            for (int i = 0; i < shapeCount; i++)
            {
                shapeCommandCounts[i] = (byte)readByte();
                shapeCommands[i] = new short[shapeCommandCounts[i]][];
                zoneSegments[i] = readUnsignedShort();
                for (int j = 0; j < shapeCommandCounts[i]; j++)
                {
                    // the leading type byte decides how many values follow
                    byte flag = (byte)readByte();
                    if (flag == 0)
                    {
                        shapeCommands[i][j] = new short[4];
                        shapeCommands[i][j][0] = flag;
                        shapeCommands[i][j][1] = (short)readUnsignedByte();
                        shapeCommands[i][j][2] = (short)readUnsignedByte();
                        shapeCommands[i][j][3] = (short)readUnsignedByte();
                    }
                    else if (flag == 1)
                    {
                        shapeCommands[i][j] = new short[5];
                        shapeCommands[i][j][0] = flag;
                        shapeCommands[i][j][1] = (short)readUnsignedShort();
                        shapeCommands[i][j][2] = (short)readUnsignedShort();
                        shapeCommands[i][j][3] = (short)readUnsignedShort();
                        shapeCommands[i][j][4] = (short)readUnsignedShort();
                    }
                    else if (flag == 2)
                    {
                        shapeCommands[i][j] = new short[7];
                        shapeCommands[i][j][0] = flag;
                        shapeCommands[i][j][1] = (short)readUnsignedShort();
                        shapeCommands[i][j][2] = (short)readUnsignedShort();
                        shapeCommands[i][j][3] = (short)readUnsignedShort();
                        shapeCommands[i][j][4] = (short)readUnsignedShort();
                        shapeCommands[i][j][5] = (short)readUnsignedShort();
                        shapeCommands[i][j][6] = (short)readUnsignedShort();
                    }
                    else if (flag == 3)
                    {
                        shapeCommands[i][j] = new short[5];
                        shapeCommands[i][j][0] = flag;
                        shapeCommands[i][j][1] = (short)readUnsignedShort();
                        shapeCommands[i][j][2] = (short)readUnsignedShort();
                        shapeCommands[i][j][3] = (short)readUnsignedShort();
                        shapeCommands[i][j][4] = (short)readUnsignedShort();
                    }
                    else if (flag == 4)
                    {
                        shapeCommands[i][j] = new short[3];
                        shapeCommands[i][j][0] = flag;
                        shapeCommands[i][j][1] = (short)readUnsignedShort();
                        shapeCommands[i][j][2] = (short)readUnsignedShort();
                    }
                }
            }

            placementCount = (short)readUnsignedShort();
            placementTypes = new byte[placementCount];
            placementOffsets = new short[placementCount];
            for (int i = 0; i < placementCount; i++)
            {
                placementTypes[i] = (byte)readUnsignedByte();
                placementOffsets[i] = (short)readUnsignedShort();
            }

            segmentFlags = new short[segmentCount];
            for (int i = 0; i < segmentCount; i++)
            {
                int chk;

                // An entry whose top nibble is 0x6 refers to an object through placementTypes,
                // indexed by its low 11 bits. That object must have a levelObjects record; a null
                // one throws and parsing stops.
                if (((chk = readUnsignedShort()) & 0xF000) == 0x6000)
                {
                    int l = placementTypes[(chk & 0x07FF)] & 0xFF;
                    byte jump = levelObjects[l][2];
                    // with car setting 1 or 3 only object types 0 and 1 are kept
                    if (raceSetup[2] == 1 || raceSetup[2] == 3)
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
            // cacheFrames(5+i, ...) in prepareTrackObjects.
            frameImages2 = new Image[5+pc][][];
            framePixels = new int[5+pc][][];
            frameWidths = new int[5+pc][];
            frameHeights = new int[5+pc][];
            frameOffsetX = new int[5+pc][];
            frameOffsetY = new int[5+pc][];
            frameSources = new int[5+pc][];

            // The signed byte limits the emitter count to 0 to 127; a larger stored value makes
            // the array size negative. The two extra rows beyond those read stay zeroed.
            rivalRowCount = (byte)readUnsignedByte();
            Actor.rivalRows = new int[rivalRowCount+2][];
            for (int i = 0; i < rivalRowCount+2; ++i) {
                Actor.rivalRows[i] = new int[7];
            }
            for (int i = 0; i < rivalRowCount; ++i) {
                Actor.rivalRows[i][0] = readUnsignedByte();
                Actor.rivalRows[i][1] = readUnsignedShort();
                Actor.rivalRows[i][2] = readUnsignedByte();
                // Field 5 comes before field 3 in the file. Field 4 starts as a copy of field 5,
                // and field 6 starts at -1.
                Actor.rivalRows[i][5] = readUnsignedByte();
                Actor.rivalRows[i][3] = readUnsignedShort();
                Actor.rivalRows[i][4] = Actor.rivalRows[i][5];
                Actor.rivalRows[i][6] = -1;

                // Field 0 is scaled from hundredths to 256ths, so 50 becomes 128. Field 2 is
                // multiplied by 1000.
                Actor.rivalRows[i][0] = (Actor.rivalRows[i][0] << 8) / 100;
                Actor.rivalRows[i][2] = Actor.rivalRows[i][2] * 1000;
            }

            cameraHeightPresets = new int[3];
            // These are fixed defaults, not read from the file: intensity 76800, range 32768, and
            // offsets 0, 512 and 1280.
            cameraHeightPresets[0] = 75*1024;
            cameraHeightPresets[1] = 75*1024;
            cameraHeightPresets[2] = 75*1024;
            focalLengthPresets = new int[3];
            focalLengthPresets[0] = 32*1024;
            focalLengthPresets[1] = 32*1024;
            focalLengthPresets[2] = 32*1024;
            viewOffsetPresets = new int[3];
            viewOffsetPresets[0] = 0;
            viewOffsetPresets[1] = 512;
            viewOffsetPresets[2] = 1*1024+256;

            hasNitro = false;
            hasBoost = false;
        }
        catch (Exception ex)
        {
        }

        closeResource();
    }
    /**
     * A true argument builds the frames and then sets objectSprites to null, so calling this again
     * after that would throw at its first loop. A false argument only registers each tile's index
     * and its optional stacked entry.
     */
    private static void prepareTrackObjects(boolean buildFrames) {
        int[] colors = new int[1];
        if (buildFrames) {
            for (int i = 0; i < objectSprites.length; ++i) {
                if ((objectSprites[i]) != null) {
                    byte sprite;
                    // Each missing tile image is cropped and its raw bytes dropped at once, one at
                    // a time, to keep peak memory down.
                    if (spriteImages[sprite = objectSprites[i][1]][0] == null) {
                        loadCroppedImage(sprite, 0, 1);
                        imageCache[sprite] = null;
                    }
                }
            }
            System.gc();
        }

        for (int i = 0; i < objectSprites.length; ++i) {
            if ((objectSprites[i]) != null) {
                byte index = objectSprites[i][0], bulletIndex = objectSprites[i][1], yOffset = objectSprites[i][2];
                if (buildFrames) {
                    // The third tile byte is passed through a single reused one-element array.
                    colors[0] = yOffset;
                    cacheFrames(5+i, index, bulletIndex, colors);
                } else {
                    requestImage(bulletIndex, true, -1);
                    requestSheet(index, null);
                }
                // Bit 0x02 of objectFlags together with a non-negative first object byte marks a
                // second entry to register.
                if ((objectFlags[i] & 0x02) != 0) {
                    if (levelObjects[i] != null) {
                        byte stackHeight = levelObjects[i][0], stackX = levelObjects[i][1];
                        if (stackHeight >= 0) {
                            if (!buildFrames) {
                                requestImage(stackX, false, 0);
                                requestSheet(stackHeight, null);
                            }
                        }
                    }
                }
            }
        }
        if (buildFrames) {
            for (int i = 0; i < objectSprites.length; ++i) {
                if (objectSprites[i] != null) {
                    byte bulletIndex;
                    // The tile images are released once their frames have been built in the loop
                    // above.
                    if (spriteImages[bulletIndex = objectSprites[i][1]][0] != null) {
                        clearSpriteImages(bulletIndex);
                    }
                    objectSprites[i] = null;
                }
            }
            objectSprites = null;
        }
        System.gc();
    }

    public static boolean isRunning;
    public static int gameState;
    public static int previousState;
    public static int subState;
    public static int nitroProgress;
    public static int driftAccum;
    public static int offRoadAccum;
    public static int airAccum;
    public static int bigAirAccum;
    public static int messageTimer;
    public static short trapReward;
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
     * There is one row per car, indexed by raceSetup[0]. loadCarSprites uses parts 0 to 3.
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
        roadStripImages = new Image[2][256];
        roadRowHeight = 2;
        byte[][] mirrored;
        mirrorTextures(mirrored = new byte[2][], roadTextures);
        createStripImages(mirrored, roadStripImages, maxStripWidth, minStripWidth, roadRowHeight, nearFogColor, fogColor,
                trackHeader[5], trackHeader[4], trackHeader[3]);
        // Releases the textures and trackHeader once the strips exist, so these fields must be set
        // again before another call.
        roadTextures[1] = null;
        roadTextures[0] = null;
        roadTextures = null;
        mirrored[1] = null;
        mirrored[0] = null;
        trackHeader = null;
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
                        | ((color0 >> 16 & 0xff) * (255 - frac) + (color1 >> 16 & 0xff) * frac) / 255 << 16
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
        drawImageAt(spriteImages[2][0], x, y, 20);
        graphics.drawLine(x, y + 1, x + 128, y + 1);
    }

    private static void drawMenuHighlight(int x, int y, int line, boolean withArrow) {
        graphics.setColor(0);
        fillRectClipped(0, y + line * selectedIndex - fontMetrics[0][1] / 2 + 1, 128, fontMetrics[0][1] + 1);
        drawImageAt(spriteImages[3][0], x, y + 1 + line * selectedIndex - fontMetrics[0][1] / 2, 20);
        drawImageAt(spriteImages[3][0], x, y + 1 + line * selectedIndex + fontMetrics[0][1] / 2, 20);
        if (withArrow) {
            spriteDrawer.levelData = spriteSheets[3];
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
        spriteDrawer.levelData = spriteSheets[3];
        font.levelData = spriteSheets[1];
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
        font.levelData = spriteSheets[0];
        font.variant = 0;
    }

    private static boolean anyKeyPressed() {
        for (int key = 1; key < 15; key++) {
            if (frameKeys[key] < 0) {
                return true;
            }
        }
        return false;
    }

    public static final void clearInput() {
        for (int key = 1; key < 15; key++) {
            frameKeys[key] = 0;
        }
    }

    // Returns 1 on select, -1 on back, 0 otherwise
    private static int handleMenuInput(int itemCount, int soundFlags) {
        // The checks run in a fixed order: up/down win over select (keys 7 or 8), and select wins
        // over back (key 9). Up from the first item wraps to the last, and down from the last
        // wraps to the first.
        if (frameKeys[1] < 0) {
            selectedIndex = selectedIndex == 0 ? itemCount - 1 : selectedIndex - 1;
            return 0;
        }
        if (frameKeys[2] < 0) {
            selectedIndex = selectedIndex == itemCount - 1 ? 0 : selectedIndex + 1;
            return 0;
        }
        if (frameKeys[7] >= 0 && frameKeys[8] >= 0) {
            if (frameKeys[9] < 0) {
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
        font.levelData = spriteSheets[0];
        font.variant = 0;
        if (textLines != null) {
            for (int index = 0; index < textLines.length; index++) {
                textLines[index] = null;
            }
        }
        if (textImages != null) {
            for (int index = 0; index < textImages.length; index++) {
                textImages[index] = null;
            }
        }
        // Saves the current selection at the current depth and pushes screenState one level
        // deeper, so screenState must already name the new menu. Nothing checks menuDepth against
        // the stack lengths.
        selectionStack[menuDepth] = selectedIndex;
        textImages = null;
        slideForward = false;
        selectedIndex = 0;
        subSelection = 0;
        menuDepth++;
        screenStack[menuDepth] = screenState;
        System.gc();
    }

    private static void leaveSubmenu() {
        if (textLines != null) {
            for (int index = 0; index < textLines.length; index++) {
                textLines[index] = null;
            }
        }
        if (textImages != null) {
            for (int index = 0; index < textImages.length; index++) {
                textImages[index] = null;
            }
        }
        textImages = null;
        slideForward = true;
        selectedIndex = 0;
        subSelection = 0;
        // Pops one level and restores the saved menu and selection. Calling this at depth 0 would
        // index -1.
        screenStack[menuDepth] = 0;
        menuDepth--;
        screenState = screenStack[menuDepth];
        selectedIndex = selectionStack[menuDepth];
        System.gc();
    }

    private static int menuSlideOffset(int line) {
        if (slideForward) {
            int steps;
            if ((steps = -line + (transitionFrames - 1)) < 0) {
                steps = 0;
            }
            return -steps * 20;
        }
        int steps;
        if ((steps = line - 5 + (transitionFrames - 1)) < 0) {
            steps = 0;
        }
        return steps * 20;
    }

    private static void readInstalledParts() {
        int car = raceSetup[0];
        // installedParts holds eight 4-bit one-hot slots, where bit slot*4 + choice marks the
        // choice. If a nibble has several bits set, the highest wins. An empty nibble leaves
        // raceSetup unchanged.
        for (int bit = 0; bit < 32; bit++) {
            if ((installedParts[car] & 1 << bit) != 0) {
                raceSetup[4 + bit / 4] = bit % 4;
            }
        }
    }

    private static void storeInstalledParts() {
        int car = raceSetup[0];
        for (int slot = 0; slot < 8; slot++) {
            int choice = raceSetup[4 + slot];
            // Clears the slot's nibble before setting one bit. choice must be 0 to 3 or it lands
            // in the next slot; slot 2 with choice 3 sets bit 11.
            installedParts[car] &= ~(15 << slot * 4);
            installedParts[car] |= 1 << slot * 4 + choice;
        }
    }

    private static void loadCarSprites() {
        int car = raceSetup[0];
        for (int part = 0; part < menuCarImageIds[car].length; part++) {
            if (part == 0) {
                int variant;
                if (car >= unlockedCars) {
                    // Locked cars show their default body variant instead of the slot 0 choice.
                    variant = carData[car][0][6];
                } else {
                    variant = raceSetup[4];
                }
                loadCroppedImage(menuCarImageIds[car][part], variant, 1);
            } else if (part == 1) {
                loadCroppedImage(menuCarImageIds[car][part], 0, 1);
            } else if (part == 2 && raceSetup[7] != 0) {
                // Choice 0 means nothing is fitted, so sprite variants are offset by one.
                loadCroppedImage(menuCarImageIds[car][part], raceSetup[7] - 1, 1);
            } else if (part == 3 && raceSetup[6] != 0) {
                loadCroppedImage(menuCarImageIds[car][part], raceSetup[6] - 1, 1);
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
                int choice = raceSetup[4 + slot];
                int partValue;
                // Part entries are carData[car][1 + slot*4 + choice], the same numbering as the
                // bits in installedParts and ownedParts. Slot 0 is skipped here.
                if ((partValue = carData[raceSetup[0]][slot * 4 + 1 + choice][2]) != 0) {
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
            textLines[0] = new String(new StringBuffer().append(topSpeed).append(metricUnits ? " KM/H" : " MPH").toString());
            textLines[1] = new String(new StringBuffer().append(engineLayouts[carData[car][0][2]]).append(carData[car][0][1])
                    .append(" ").append(power).append(" HP").toString());
            textLines[2] = new String(new StringBuffer().append(weight).append(" KG").toString());
            // acceleration is in tenths of a second, so 57 prints as "5,7 S".
            textLines[3] = new String(new StringBuffer().append(acceleration / 10).append(",").append(acceleration % 10)
                    .append(" S").toString());
            return;
        }
        textLines[0] = "????";
        textLines[1] = "????";
        textLines[2] = "????";
        textLines[3] = "????";
    }

    private static void drawCar(int sheet, int x, int y) {
        // Later frames draw over earlier ones, so this order sets the layering.
        spriteDrawer.levelData = spriteSheets[5 + sheet];
        spriteDrawer.play(0);
        spriteDrawer.draw(x, y);
        if (raceSetup[6] != 0) {
            spriteDrawer.play(5);
            spriteDrawer.draw(x, y);
        }
        spriteDrawer.play(2 + raceSetup[5]);
        spriteDrawer.draw(x, y);
        if (raceSetup[7] != 0) {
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
                newModesMask |= 1 << modes;
            }
        }
        if (unlockedModes < modes) {
            // Records how many were unlocked in this call, overwriting the previous value.
            raceStats[24] = modes - unlockedModes;
            unlockedModes = modes;
        }
        int tracks;
        for (tracks = 0; tracks < 8 && totalScore >= trackUnlockScores[tracks]; tracks++) {
            if (tracks >= unlockedTracks) {
                newTracksMask |= 1 << tracks;
            }
        }
        if (unlockedTracks < tracks) {
            raceStats[25] = tracks - unlockedTracks;
            unlockedTracks = tracks;
        }
        int cars;
        for (cars = 0; cars < 10 && totalScore >= carUnlockScores[cars]; cars++) {
            if (cars >= unlockedCars) {
                newCarsMask |= 1 << cars;
            }
        }
        if (unlockedCars < cars) {
            raceStats[26] = cars - unlockedCars;
            unlockedCars = cars;
        }
        for (int car = 0; car < 10; car++) {
            for (int part = 0; part < 32; part++) {
                int price;
                // A price of 65535 marks a part that never unlocks. Other parts cost price * 1000
                // and need a strictly higher totalScore, unlike the >= used above.
                if (carData[car][1 + part][1] != 65535 && (ownedParts[car] & 1 << part) == 0
                        && (price = carData[car][1 + part][1] * 1000) < totalScore) {
                    raceStats[27]++;
                    ownedParts[car] |= 1 << part;
                    newPartsMask[car] |= 1 << part;
                }
            }
        }
    }

    private static void addScore(boolean subtractInMode3, int points, int time, int nitro, int statIndex, int countIndex) {
        int total = points * (doubleScoreTimer > 0 ? 2 : 1);
        progress += time;
        nitroProgress += nitro;
        // In mode 3, flagged events take points away instead. The score is floored at 0, but the
        // statistic takes the full amount, and negative points end up adding.
        if (raceSetup[2] == 3 && subtractInMode3) {
            cash -= total;
            if (cash < 0) {
                cash = 0;
            }
            raceStats[statIndex] += -total;
        } else {
            cash += total;
            raceStats[statIndex] += total;
        }
        if (countIndex != -1) {
            raceStats[countIndex]++;
        }
    }

    public static final void onEvent(int event) {
        int mode = raceSetup[2];
        switch (event) {
            case 1:
                airAccum += frameTime;
                // Awards once per 1000 ms of accumulated frameTime and keeps the remainder. There
                // is at most one award per call, even if more time has built up.
                if (airAccum > 1000) {
                    airAccum -= 1000;
                    addScore(false, 25, 2, 3, 13, 12);
                }
                break;
            case 2:
                bigAirAccum += frameTime;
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
                    driftAccum += frameTime;
                    if (driftAccum > 1000) {
                        driftAccum -= 1000;
                        addScore(true, 10, 2, 2, 16, -1);
                    }
                }
                break;
            case 5:
                if (player.speed > 0) {
                    offRoadAccum += frameTime;
                    if (offRoadAccum > 1000) {
                        offRoadAccum -= 1000;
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
                    trapReward = (short) ((player.speed - 10667 >> 8) * 10 + 50);
                    addScore(true, trapReward, 5, 2, 19, -1);
                    playMidiLoop(17, 1);
                    photoRequested = true;
                    photoPopupTimer = 4000;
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
                // Returns before the caps and the message when currentLap is 2 or more.
                if (currentLap >= 2) {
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
        if (nitroCount >= 8) {
            nitroProgress = 0;
            nitroCount = 8;
        } else if (nitroProgress >= 100) {
            // Leftover progress below 100 is dropped: 250 gives two nitros and the 50 is lost.
            nitroProgress /= 100;
            nitroCount += nitroProgress;
            nitroProgress = 0;
            if (nitroCount > 8) {
                nitroCount = 8;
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
        if (nitroTimer <= 0) {
            if (nitroCount > 0) {
                // The bar is 14 pixels for the first nitro and 10 for each further one, plus
                // progress scaled into the next segment. 3 nitros with progress 50 start at 39.
                barWidth = 14 + (nitroCount - 1) * 10;
                barWidth += nitroProgress * 10 / 100;
            } else {
                barWidth = nitroProgress * 14 / 100;
            }
            animatedBarWidth = barWidth;
        }
        nitroTimer = 4000;
        // Expects nitroCount > 0, because the decrement has no guard.
        nitroCount--;
        if (nitroCount > 0) {
            targetBarWidth = 14 + (nitroCount - 1) * 10;
            return;
        }
        targetBarWidth = 0;
    }

  public static InputStream resourceStream;
  public static int state;
  public static int timer;
  public static int index;
  public static int offset;
  public static int[] values;
  public static int[][] optionRanges = {
    { 0, 3 },
    { 0, 3 },
    { 0, 3 },
    { 0, 3 },
    { 1, 3 },
    { 0, 1 },
    { 2, 3 },
    { 0, 3 }
  };
  public static int[][] optionValues = {
    { 0, 1, 0, 0 },
    { 0, 1, 0, 0 },
    { 0, 1, 0, 0 },
    { 0, 1, 0, 0 },
    { 0, 2, 0, 0 },
    { 0, 0, 0, 0 },
    { 0, 2, 3, 0 },
    { 0, 2, 3, 0 },
    { 0, 2, 3, 0 },
    { 0, 2, 3, 0 }
  };
  public static int count;
  public static byte[] byteTable;
  public static int progress;
  public static int shownProgress;
  public static int shownScore;
  public static int amount;
  public static int nitroCount;
  public static int shownNitroCount;
  public static int messageId;
  public static int shownMessageId;
  public static byte[] skipBuffer;
  public static int streamPosition;
  public static String resourceName;
  public static int entryCount;
  public static int[] entryOffsets;
  public static int dataStart;
  public static int[] entrySizes;
  public static byte shownPoints;
  public static int barWidth;
  public static int animatedBarWidth;
  public static int barTo;
  public static int backgroundColor;
  public static int barColor;
  public static int playerSpeed;
  public static int courseOffset;
  public static int lastProgress;
  public static int firstSpawnTimer;
  public static int secondSpawnTimer;
  public static byte[] volumeLevels = { 0, 33, 66, 100 };
  public static byte[][] musicData;
  public static Player musicPlayer;
  public static int currentMusic = -1;
  // bit 0: track is preloaded, other low bits: load group, bits 3-7: playback priority
  public static byte[] musicFlags = { 11, 11, 11, 7, 37, 37,
    5, 0, 0, 0, 0,
    0, 0, 29, 0,
    0, 0, 0, 37 };
  public static int nitroTimer;

  /**
   * Starts an 1800 ms bar animation from the current width (the animated one if running) to 20
   * pixels wider, capped at 84; from 70 the target is 84.
   */
  public static final void startSlowMotion() {
    slowMotionTimer = 1800;
    if (animatedBarWidth != 0) {
      nitroBarLeft = animatedBarWidth;
      barTo = animatedBarWidth + 20;
    } else {
      nitroBarLeft = barWidth;
      barTo = barWidth + 20;
    }
    if (barTo > 84) {
      barTo = 84;
    }
  }

  /**
   * Paints the HUD strips; fullRedraw paints everything, otherwise only changed parts are redrawn,
   * spread across frames.
   */
  private static void drawHudStrips() {
    if (bustActive) {
      return;
    }
    // cycles through the HUD sections so that only one of them is refreshed per frame
    int section = frameCounter % 6;
    // A new message forces section -1, so that frame redraws no rotating section and commits no
    // shown value except the message id.
    if (messageId != shownMessageId) {
      section = -1;
    }
    int mode = raceSetup[2];
    spriteDrawer.levelData = spriteSheets[31];
    setClipRect(0, 101, 128, 15);
    int activeActors = 0;
    for (int n = 0; n < rivalRowCount; n++) {
      if (Actor.rivalRows[n][4] > 0) {
        activeActors++;
      }
    }
    if (nitroTimer > 0) {
      // Linear over 4000 ms: barWidth 20, target 40 and 1000 ms give 25. Only a shrinking step
      // needs erasing, by redrawing the empty frame over the gap.
      int width = barWidth + (targetBarWidth - barWidth) * nitroTimer / 4000;
      int delta = width - animatedBarWidth;
      if (delta < 0) {
        setClipRect(9 + width, 102, delta * -1, 14);
        spriteDrawer.play(2);
        spriteDrawer.draw(62, 43);
      }
      animatedBarWidth = width;
    } else if (animatedBarWidth != 0) {
      if (nitroCount > 0) {
        // One nitro fills up to 14 pixels and each further one adds 10, so 3 nitros at 50 percent is
        // 14 + 20 + 5 = 39.
        barWidth = 14 + (nitroCount - 1) * 10;
        barWidth += nitroProgress * 10 / 100;
      } else {
        barWidth = nitroProgress * 14 / 100;
      }
      spriteDrawer.play(2);
      spriteDrawer.draw(62, 43);
      graphics.setColor(barColor);
      fillRectClipped(0, 109, 7, 9);
      spriteDrawer.play(5 + nitroCount);
      spriteDrawer.draw(60, 42);
      if (shownNitroCount < nitroCount) {
        nitroFlashSprite.play(3);
      }
      shownNitroCount = nitroCount;
      if (barWidth > 0) {
        setClipRect(9, 102, barWidth, 14);
        spriteDrawer.play(4);
        spriteDrawer.draw(59, 43);
      }
      animatedBarWidth = 0;
    }
    setClipRect(0, 101, 128, 15);
    if (!nitroFlashSprite.finished) {
      nitroFlashSprite.draw(62, 43);
    }
    if (fullRedraw) {
      if (metricUnits) {
        spriteDrawer.play(1);
      } else {
        spriteDrawer.play(0);
      }
      spriteDrawer.draw(59, 43);
      spriteDrawer.play(38);
      spriteDrawer.draw(62, 43);
      spriteDrawer.play(2);
      spriteDrawer.draw(62, 43);
      if (animatedBarWidth != 0) {
        graphics.setColor(barColor);
        fillRectClipped(0, 109, 7, 9);
        spriteDrawer.play(5 + shownNitroCount);
        spriteDrawer.draw(60, 42);
        shownNitroCount = nitroCount;
        setClipRect(9, 102, animatedBarWidth, 14);
        spriteDrawer.play(4);
        spriteDrawer.draw(62, 43);
      } else {
        graphics.setColor(barColor);
        fillRectClipped(0, 109, 7, 9);
        spriteDrawer.play(5 + nitroCount);
        spriteDrawer.draw(60, 42);
        shownNitroCount = nitroCount;
        if (nitroCount > 0) {
          barWidth = 14 + (nitroCount - 1) * 10;
          barWidth += nitroProgress * 10 / 100;
        } else {
          barWidth = nitroProgress * 14 / 100;
        }
        if (barWidth != 0) {
          setClipRect(9, 108, barWidth, 8);
          spriteDrawer.play(4);
          spriteDrawer.draw(59, 43);
        }
      }
      if (mode == 1) {
        setClipRect(0, 0, 128, 21);
        graphics.setColor(backgroundColor);
        fillRectClipped(79, 0, 47, fontMetrics[0][1]);
        // raceSetup[3] indexes prizeTable, so it must be 0 to 2.
        String prize = new StringBuffer().append(new String(textTable[50])).append(" ")
            .append(new Integer(prizeTable[raceSetup[3]]).toString()).append("$").toString();
        drawTextAt(prize, 0, 126, 0 + fontMetrics[0][1], 40);
      } else {
        setClipRect(0, 0, 128, 21);
        graphics.setColor(backgroundColor);
        fillRectClipped(91, 0, 35, 13);
        drawNumberWithUnit(cash, 0, 126, 0, 24, 2);
      }
      setClipRect(0, 0, 128, 21);
      spriteDrawer.play(29 + racePosition);
      spriteDrawer.draw(62, 73);
      setClipRect(0, 0, 128, 21);
      spriteDrawer.play(28);
      spriteDrawer.draw(61, 75);
      setClipRect(0, 0, 128, 21);
      spriteDrawer.play(18 + activeActors);
      spriteDrawer.draw(60, 73);
      if (mode != 1 && mode != 3) {
        spriteDrawer.play(15);
        spriteDrawer.draw(24, 68);
        // Progress 0..500 maps onto 49 pixels; progress 250 gives 24.
        int progressWidth = progress * 49 / 500;
        if (progressWidth > 0) {
          setClipRect(38, 0, progressWidth, 14);
          spriteDrawer.play(16);
          spriteDrawer.draw(24, 68);
        }
      }
      if (mode == 2) {
        setClipRect(0, 0, 128, 21);
        drawTextAt(new StringBuffer().append(racePoints).append(" PTS").toString(), 0, 127, 21, 40);
      }
    } else {
      // A nitro count change is drawn at once only with no nitro boost running or when the count
      // dropped; otherwise the animation branch draws it.
      if (shownNitroCount != nitroCount && (nitroTimer <= 0 || nitroCount < shownNitroCount)) {
        graphics.setColor(barColor);
        fillRectClipped(0, 109, 7, 9);
        spriteDrawer.play(5 + nitroCount);
        spriteDrawer.draw(60, 42);
        if (shownNitroCount < nitroCount) {
          nitroFlashSprite.play(3);
        }
        shownNitroCount = nitroCount;
      }
      if (nitroTimer <= 0) {
        int width;
        if (nitroCount > 0) {
          int base = 14 + (nitroCount - 1) * 10;
          width = base + nitroProgress * 10 / 100;
        } else {
          width = nitroProgress * 14 / 100;
        }
        int delta = width - barWidth;
        if (delta > 0) {
          setClipRect(9 + barWidth, 102, delta, 14);
          spriteDrawer.play(4);
          spriteDrawer.draw(59, 43);
        } else if (delta < 0) {
          setClipRect(9 + width, 108, delta * -1, 8);
          spriteDrawer.play(2);
          spriteDrawer.draw(62, 43);
        }
        barWidth = width;
      }
      setClipRect(0, 0, 128, 80);
      if (mode != 1 && cash != shownScore && section == 3) {
        graphics.setColor(backgroundColor);
        fillRectClipped(91, 0, 35, 13);
        drawNumberWithUnit(cash, 0, 126, 0, 24, 2);
      }
      if (section == 4) {
        graphics.setColor(backgroundColor);
        fillRectClipped(0, 0, 28, 13);
        spriteDrawer.play(29 + racePosition);
        spriteDrawer.draw(62, 73);
      }
      spriteDrawer.play(28);
      spriteDrawer.draw(61, 75);
      if (section == 5) {
        graphics.setColor(backgroundColor);
        fillRectClipped(29, 1, 9, 5);
        spriteDrawer.play(18 + activeActors);
        spriteDrawer.draw(60, 73);
      }
      if (mode != 1 && mode != 3 && shownProgress != progress && section == 0) {
        // The +78 and -40 net to +38, the bar's left edge also used in the full redraw.
        int oldX = shownProgress * 49 / 500 + 78;
        int newX = progress * 49 / 500 + 78;
        oldX -= 40;
        newX -= 40;
        if (shownProgress < progress && newX - oldX > 0) {
          setClipRect(oldX, 0, newX - oldX, 14);
          spriteDrawer.play(16);
          spriteDrawer.draw(24, 68);
        }
        if (shownProgress != progress && oldX - newX > 0) {
          setClipRect(newX, 0, oldX - newX, 14);
          graphics.setColor(backgroundColor);
          fillRectClipped(38, 0, 11, 13);
          fillRectClipped(49, 0, 39, 13);
          // With progress back at 0 or currentLap past lapCount, the whole strip is redrawn
          // instead of only the gap.
          if (currentLap > lapCount || progress == 0) {
            setClipRect(0, 0, 128, 14);
          }
          spriteDrawer.play(15);
          spriteDrawer.draw(24, 68);
        }
      }
    }
    if (mode == 0 || mode == 1 || mode == 2 || mode == 3) {
      graphics.setColor(backgroundColor);
      if (mode == 2) {
        fillRectClipped(0, 15, 99, 6);
      } else {
        fillRectClipped(0, 15, 128, 7);
      }
      if (messageTimer > 0) {
        if (messageId >= 19) {
          if (mode == 2) {
            drawBytesAt(textTable[messageId], 0, 49, 12, 17);
          } else {
            String message = new String(textTable[messageId]);
            if (mode == 1 && messageId == 44) {
              // Remaining distance times 10 is shown with M, or further times 1.09 with Y, so 120
              // M becomes 130 Y.
              int distance = (segmentCount - player.column + courseOffset) * 1000 / 100;
              if (!metricUnits) {
                distance = distance * 109 / 100;
              }
              String withDistance = new StringBuffer().append(message).append(" ").append(distance).toString();
              if (metricUnits) {
                message = new StringBuffer().append(withDistance).append(" M").toString();
              } else {
                message = new StringBuffer().append(withDistance).append(" Y").toString();
              }
            }
            drawText(message, 0, 64, 12, 17, 2);
          }
        }
      } else {
        // Once the timer runs out the id falls back to 18, below 19, so no text is drawn.
        messageId = 18;
      }
    }
    graphics.setColor(2128330);
    graphics.drawLine(0, 14, 128, 14);
    graphics.setColor(backgroundColor);
    graphics.drawLine(20, 12, 118, 12);
    graphics.drawLine(20, 13, 118, 13);
    if (mode == 2 && racePoints != shownPoints) {
      setClipRect(0, 0, 128, 21);
      graphics.setColor(backgroundColor);
      fillRectClipped(98, 15, 29, 7);
      drawTextAt(new StringBuffer().append(racePoints).append(" PTS").toString(), 0, 127, 21, 40);
    }
    shownMessageId = messageId;
    // Shown values are committed only in their own section, so a change waits until that section
    // comes round.
    if (section == 0) {
      shownProgress = progress;
    }
    if (section == 3) {
      shownScore = cash;
    }
    if (section == 5) {
      shownPoints = racePoints;
    }
  }

  /**
   * Type 3 scores 1; type 1 scores 2 when its rank column plus one is 1 to 3, else 1; other types
   * score nothing. racePoints is a byte and wraps past 127.
   */
  public static final void addPoints(Actor actor) {
    if (actor.type == 3) {
      racePoints++;
      return;
    }
    if (actor.type == 1) {
      int rank = Actor.rivalRows[actor.rivalRow][6] + 1;
      if (rank >= 1 && rank <= 3) {
        racePoints += 2;
        return;
      }
      racePoints++;
    }
  }

  /**
   * When actor is type 0, the message depends on the other's status, type, mode and speed; a
   * non-type-0 actor touching type 0 shows message 17 only in mode 2.
   */
  public static final void handleContact(Actor actor, Actor other) {
    int mode = raceSetup[2];
    if (actor.type == 0) {
      if (other.getHealth() > 0) {
        if (other.type == 2) {
          if (mode == 3) {
            onEvent(25);
            return;
          }
          onEvent(10);
          return;
        }
        if (other.type == 1) {
          if (mode == 3) {
            if (other.rivalRow == 0) {
              onEvent(27);
              return;
            }
            onEvent(22);
            return;
          }
          if (other.variant == 1) {
            if (playerSpeed < 800) {
              onEvent(12);
              return;
            }
            onEvent(11);
            return;
          }
          if (other.speed < 1400) {
            onEvent(13);
            return;
          }
          onEvent(14);
          return;
        }
        if (other.type == 3) {
          if (other.speed < 1400) {
            onEvent(15);
            return;
          }
          onEvent(16);
          return;
        }
        onEvent(9);
        return;
      }
      if (mode == 3) {
        if (other.rivalRow == 0) {
          onEvent(24);
          return;
        }
        onEvent(23);
        return;
      }
      // Points are added only in mode 2 and only when the other's status is not positive.
      if (mode == 2) {
        addPoints(other);
      }
      if (other.type == 3) {
        onEvent(20);
        return;
      }
      if (other.type == 1) {
        onEvent(18);
        return;
      }
    } else if (other.type == 0 && mode == 2) {
      onEvent(17);
    }
  }

  /**
   * Mode 1 spawns rivals on timers; modes 0 and 2 spawn by progress thresholds. elapsed shares
   * units with the 5000 and 10000 limits.
   */
  private static void updateSpawns(int elapsed) {
    if (raceSetup[2] == 1) {
      if (screenState == 44) {
        int rivalMode = raceSetup[3];
        // A timer runs only while its rival is inactive and event 44 is active; rivalMode 2 runs
        // both.
        if ((rivalMode == 0 || rivalMode == 2) && !firstPursuer.active) {
          firstSpawnTimer += elapsed;
          if (firstSpawnTimer >= 5000) {
            Actor.spawnFirstPursuer();
            firstSpawnTimer = 0;
          }
        }
        if ((rivalMode == 1 || rivalMode == 2) && !secondPursuer.active) {
          secondSpawnTimer += elapsed;
          if (secondSpawnTimer >= 5000) {
            Actor.spawnSecondPursuer();
            secondSpawnTimer = 0;
          }
        }
      }
      if (currentLap == 2 && player.column == 3 && !cars[0].active && courseOffset < segmentCount) {
        Actor.rivalRows[0][0] = 243;
        Actor.rivalRows[0][1] = 0;
        Actor.rivalRows[0][2] = 300000;
        Actor.rivalRows[0][3] = 150;
        Actor.rivalRows[0][5] = 130;
        Actor.rivalRows[0][4] = 130;
        // Multiplying before dividing keeps integer precision: 200 becomes 300.
        cars[0].speeds[4] *= 150;
        cars[0].speeds[4] /= 100;
        cars[0].rivalRow = 0;
        cars[0].active = true;
        cars[0].moveTo(player.column, player.depth, courseOffset * 1000);
        cars[0].kind = 3;
        cars[0].direction = player.direction;
        cars[0].start();
      }
      // Checked after the placement above, so on the frame actor 0 appears the goal is not
      // reached.
      if (currentLap >= 2 && !cars[0].active) {
        finishFlag = true;
      }
      if ((player.column % 50 == 0 || player.column == 1) && player.column != 0 && currentLap < 2
          && player.direction != 0 && messageId != 38 && messageId != 39 && messageId != 44) {
        onEvent(26);
        return;
      }
    } else if (raceSetup[2] == 0 || raceSetup[2] == 2) {
      // If progress went backwards, lastProgress follows it down, so crossing a threshold again
      // spawns again.
      if (lastProgress > progress) {
        lastProgress = progress;
      }
      if (progress >= 190 && progress < 345) {
        // Spawns only on the frame progress first crosses 190 (345 below), not on every frame
        // inside the band.
        if (lastProgress < 190) {
          Actor.spawnFirstPursuer();
        }
      } else if (progress >= 345 && progress < 420) {
        if (lastProgress < 345) {
          Actor.spawnSecondPursuer();
        }
      } else if (progress >= 420 && progress < 500) {
        // Entering the 420 band spawns traffic at once; after that the timer must reach 5000
        // before the next spawn.
        if (lastProgress >= 420 && secondSpawnTimer < 5000) {
          secondSpawnTimer += elapsed;
        } else if (player.column <= segmentCount - 20 || currentLap < lapCount) {
          Actor.spawnTraffic();
          secondSpawnTimer = 0;
        }
      } else if (progress >= 500) {
        if (firstPursuer.active) {
          firstSpawnTimer = 0;
        } else if (firstSpawnTimer >= 10000) {
          Actor.spawnFirstPursuer();
          firstSpawnTimer = 0;
        } else {
          firstSpawnTimer += elapsed;
        }
        // Called on every frame past 500.
        Actor.spawnSecondPursuer();
      }
      lastProgress = progress;
    }
  }

  private static void closeResource() {
    if (resourceName != null) {
      try {
        if (resourceStream != null) {
          resourceStream.close();
          resourceStream = null;
        }
      } catch (Exception ex) {
      }
      // -1 marks that no pack is open, which makes the next loadResource reopen even for the same
      // name.
      streamPosition = -1;
      resourceName = null;
      System.gc();
    }
  }

  // Opens a pack file and reads its entry table (16-bit count, then 32-bit offsets).
  public static final boolean loadResource(String name) {
    // Strings are compared by reference, so a repeat call skips reopening only when given the same
    // String instance (such as the same literal) while streamPosition is not -1.
    if (name == resourceName && streamPosition != -1) {
      return true;
    }
    closeResource();
    if (skipBuffer == null) {
      skipBuffer = new byte[1024];
    }
    resourceName = name;
    try {
      // String.class resolves the absolute path; a missing resource gives a null stream, the first
      // read throws, and the method returns false with resourceName already set.
      resourceStream = resourceName.getClass().getResourceAsStream(name);
      entryCount = resourceStream.read() & 0xff | (resourceStream.read() & 0xff) << 8;
      // The header is a 16-bit little-endian count, then one 32-bit little-endian offset per
      // entry, so data begins after 2 + 4 * count bytes; 10 entries put it at byte 42.
      dataStart = 2 + (entryCount << 2);
      entryOffsets = new int[entryCount];
      entrySizes = new int[entryCount];
      for (int n = 0; n < entryCount; n++) {
        entryOffsets[n] = resourceStream.read() & 0xff | (resourceStream.read() & 0xff) << 8
            | ((resourceStream.read() & 0xff) << 16 | (resourceStream.read() & 0xff) << 24);
        // Each size is the gap to the next offset, so a size is known only for entries that have a
        // successor; the last entry's size stays 0.
        if (n != 0) {
          entrySizes[n - 1] = entryOffsets[n] - entryOffsets[n - 1];
        }
      }
      streamPosition = dataStart;
      return true;
    } catch (Exception ex) {
      return false;
    }
  }

  // Moves the stream to the given entry, reopening the resource when seeking backwards.
  public static final void seekResource(int entry) {
    if (entry >= 0 && entry < entryCount) {
      // Offsets are relative to the end of the entry table, hence dataStart is added. An entry
      // outside 0..entryCount-1 is ignored and the stream does not move.
      int target = entryOffsets[entry] + dataStart;
      try {
        if (target >= streamPosition) {
          skipBytes(target - streamPosition);
        } else {
          // The stream cannot move backwards, so it is reopened and read forward from the start in
          // chunks no larger than skipBuffer.
          try {
            if (resourceStream != null) {
              resourceStream.close();
              resourceStream = null;
            }
          } catch (Exception ex) {
          }
          System.gc();
          resourceStream = resourceName.getClass().getResourceAsStream(resourceName);
          // streamPosition counts requested bytes, not the bytes read actually returned.
          streamPosition = target;
          for (; target > 1024; target -= 1024) {
            readFully(skipBuffer, 0, 1024);
          }
          if (target > 0) {
            readFully(skipBuffer, 0, target);
          }
        }
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }

  // A stream may return fewer bytes than asked for, so it is read until the length is filled; the
  // count falls short only at the stream's end.
  private static int readFully(byte[] buffer, int start, int length) throws Exception {
    int read = 0;
    for (int n; read < length && (n = resourceStream.read(buffer, start + read, length - read)) > 0; read += n) {
    }
    return read;
  }

  public static final int readBytes(byte[] buffer, int length) {
    int read = 0;
    try {
      read = readFully(buffer, 0, length);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    // Advances by the requested length even when fewer bytes came back; the return value is the
    // count read, or 0 on error.
    streamPosition += length;
    return read;
  }

  private static int readBytesAt(byte[] buffer, int start, int length) {
    int read = 0;
    try {
      read = readFully(buffer, start, length);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    streamPosition += length;
    return read;
  }

  public static final int readUnsignedByte() {
    try {
      streamPosition++;
      return resourceStream.read() & 0xff;
    } catch (Exception ex) {
      ex.printStackTrace();
      return 0;
    }
  }

  private static int readByte() {
    try {
      streamPosition++;
      // Unlike readUnsignedByte, this passes through -1 at end of stream; a stored 0xFF still
      // comes back as 255.
      return resourceStream.read();
    } catch (Exception ex) {
      ex.printStackTrace();
      return 0;
    }
  }

  public static final short readShort() {
    try {
      streamPosition += 2;
      // Little-endian; the cast makes it signed, so bytes FF FF give -1 here and 65535 from
      // readUnsignedShort.
      return (short) (resourceStream.read() & 0xff | (resourceStream.read() & 0xff) << 8);
    } catch (Exception ex) {
      ex.printStackTrace();
      return 0;
    }
  }

  private static int readUnsignedShort() {
    try {
      streamPosition += 2;
      return resourceStream.read() & 0xff | (resourceStream.read() & 0xff) << 8;
    } catch (Exception ex) {
      ex.printStackTrace();
      return 0;
    }
  }

  private static void skipBytes(int length) {
    try {
      streamPosition += length;
      for (; length > 1024; length -= 1024) {
        readFully(skipBuffer, 0, 1024);
      }
      if (length > 0) {
        readFully(skipBuffer, 0, length);
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  private static void freeMusic(int track) {
    if (musicData == null) {
      return;
    }
    musicData[track] = null;
  }

  private static void freeAllMusic() {
    if (musicData == null) {
      return;
    }
    try {
      for (int track = 0; track < 19; track++) {
        freeMusic(track);
      }
      // Nulling the array makes the next loadMusicEntry allocate a fresh 19-slot array.
      musicData = null;
      System.gc();
    } catch (Exception ex) {
    }
  }

  private static void loadMusicEntry(int track, int group) {
    try {
      // A track loads only if bit 0 is set and its flags share a bit with the group mask; tracks
      // with flags 0 never load, so playMidiLoop does nothing for them.
      if ((musicFlags[track] & 1) == 0) {
        return;
      }
      if ((musicFlags[track] & group) == 0) {
        return;
      }
      if (musicData == null) {
        musicData = new byte[19][];
      }
      seekResource(track);
      int size = entrySizes[track];
      musicData[track] = new byte[size];
      readBytes(musicData[track], size);
    } catch (Exception ex) {
    }
  }

  private static void loadMusicPak(int group) {
    loadResource("/BGM.pak");
    for (int track = 0; track < 19; track++) {
      loadMusicEntry(track, group);
    }
    // Tracks are copied into musicData, so the pack can be closed; playback never reads from the
    // stream.
    closeResource();
    System.gc();
  }

  private static void prepareMusic(int track) {
    if (volumeLevel != 0 && track >= 0 && track < 19) {
      if (musicData != null && musicData[track] != null) {
        // The same track is not recreated, even if its player has stopped.
        if (currentMusic == track) {
          return;
        }
        boolean started = false;
        boolean prefetched = false;
        if (musicPlayer != null && currentMusic >= 0) {
          started = musicPlayer.getState() == Player.STARTED;
          prefetched = musicPlayer.getState() == Player.PREFETCHED;
        }
        try {
          if (started || prefetched) {
            if (musicPlayer.getState() == Player.STARTED) {
              musicPlayer.stop();
            }
            if (musicPlayer.getState() == Player.PREFETCHED) {
              musicPlayer.deallocate();
            }
            musicPlayer.close();
          }
          // The player is left prefetched but not started, so a later playMidiLoop for this track
          // can start it without creating another.
          musicPlayer = Manager.createPlayer(new ByteArrayInputStream(musicData[track]), "audio/midi");
          // Where no MIDI device opens, MicroEmulator returns a CLOSED player that would claim to
          // play for ever once started; it is kept closed, as a tune that has already ended.
          if (musicPlayer.getState() == Player.CLOSED) {
            currentMusic = track;
            return;
          }
          musicPlayer.realize();
          musicPlayer.prefetch();
          currentMusic = track;
        } catch (Exception ex) {
        }
      }
    }
  }

  // A playing track is only replaced by one of equal or higher priority.
  public static final void playMidiLoop(int track, int loopCount) {
    if (volumeLevel != 0 && track >= 0 && track < 19) {
      if (musicData != null && musicData[track] != null) {
        try {
          boolean started = false;
          boolean prefetched = false;
          boolean createPlayer = true;
          if (musicPlayer != null && currentMusic >= 0) {
            started = musicPlayer.getState() == Player.STARTED;
            prefetched = musicPlayer.getState() == Player.PREFETCHED;
          }
          if (started) {
            if (currentMusic == track) {
              return;
            }
            // Priority is bits 3-7: flags 37 give 4 and flags 11 give 1, so a playing priority-4
            // track is not replaced by a priority-1 one, while equal priority does replace it.
            int currentPriority = (musicFlags[currentMusic] & 0xf8) >> 3;
            int newPriority = (musicFlags[track] & 0xf8) >> 3;
            if (newPriority < currentPriority) {
              return;
            }
            if (musicPlayer.getState() == Player.STARTED) {
              musicPlayer.stop();
            }
            if (musicPlayer.getState() == Player.PREFETCHED) {
              musicPlayer.deallocate();
            }
            musicPlayer.close();
          } else if (prefetched) {
            if (currentMusic == track) {
              // A reused prefetched player skips setLoopCount and keeps the loop count it already
              // had.
              createPlayer = false;
            } else {
              if (musicPlayer.getState() == Player.STARTED) {
                musicPlayer.stop();
              }
              if (musicPlayer.getState() == Player.PREFETCHED) {
                musicPlayer.deallocate();
              }
              musicPlayer.close();
            }
          }
          if (createPlayer) {
            // Dropping the old reference before gc lets its memory be reclaimed before the new
            // player allocates.
            musicPlayer = null;
            System.gc();
            musicPlayer = Manager.createPlayer(new ByteArrayInputStream(musicData[track]), "audio/midi");
            System.gc();
            // As in prepareMusic: without a MIDI device the tune counts as ended at once.
            if (musicPlayer.getState() == Player.CLOSED) {
              currentMusic = track;
              return;
            }
            musicPlayer.realize();
            musicPlayer.prefetch();
            musicPlayer.setLoopCount(loopCount);
          }
          ((VolumeControl) musicPlayer.getControl("VolumeControl")).setLevel(volumeLevels[volumeLevel]);
          // Volume is applied to new and reused players alike; volumeLevel 1 to 3 maps to 33, 66
          // and 100, and 0 never reaches here.
          musicPlayer.start();
          // Set only after a successful start; an exception leaves currentMusic at the previous
          // track.
          currentMusic = track;
        } catch (Exception ex) {
        }
      }
    }
  }

  private static boolean isMusicPlaying(int track) {
    if (musicPlayer == null) {
      return false;
    }
    if (volumeLevel != 0 && track >= 0 && track < 19) {
      if (musicData != null && musicData[track] != null) {
        // True only for the current track while it is started; a prefetched or stopped player
        // counts as not playing.
        if (currentMusic == track && musicPlayer.getState() == Player.STARTED) {
          return true;
        }
        return false;
      }
      return false;
    }
    return false;
  }

  private static boolean isAnyMusicPlaying() {
    boolean playing = false;
    for (int track = 0; track < 19; track++) {
      playing |= isMusicPlaying(track);
    }
    return playing;
  }

    public static int hitCount;
    public static int cameraLag;
    public static int heading;
    public static int cameraSlope;
    public static int cameraSegment;
    public static int cameraDepth;
    public static int cameraLateral;
    public static int prevCameraSegment;
    public static int prevCameraDepth;
    public static int nearClipDepth;
    public static int viewBottom;
    public static int backdropX;
    public static int roadRowHeight;
    public static byte[] laneCooldowns;
    public static byte[] curveTable;
    public static byte[] slopeTable;
    public static Actor firstPursuer;
    public static Actor[] cars;
    public static byte racePosition;
    /**
     * -1 after closePlayer.
     */
    /**
     * The 10 bytes fix drawNumberWithUnit's field width.
     */
    public static final byte[] scratchBytes = new byte[10];


    private static int getCurrentMusic() {
        return currentMusic;
    }

    private static void closePlayer() {
        try {
            if (musicPlayer != null) {
                // 400 is Player.STARTED and 300 is Player.PREFETCHED. Stopping leaves a started
                // player PREFETCHED, so it is deallocated too before close.
                if (musicPlayer.getState() == 400) {
                    musicPlayer.stop();
                }
                if (musicPlayer.getState() == 300) {
                    musicPlayer.deallocate();
                }
                musicPlayer.close();
            }
            // If any call throws, the rest is skipped and currentMusic keeps its value.
            currentMusic = -1;
        } catch (Exception e) {
        }
    }

    /** Frees memory while the MIDlet is paused; pauseGame has already closed the player. */
    public static void releaseResources() {
        System.gc();
    }

    private static void drawNumber(int value, int fontId, int x, int y, int anchor) {
        drawNumberWithUnit(value, fontId, x, y, anchor, 0);
    }

    // Right-aligns the number in the scratch buffer; unit 2 appends " $", unit 4 a speed unit.
    private static void drawNumberWithUnit(int value, int fontId, int x, int y, int anchor, int unit) {
        // Digits fill the 10 - unit cells from the right. Higher digits that do not fit are
        // dropped, zero prints one 0, and a negative value prints as 0. Value 305 with unit 2
        // gives five spaces, 305, then the suffix.
        for (int i = 0; i < scratchBytes.length - unit; i++) {
            if (value > 0) {
                scratchBytes[scratchBytes.length - (i + 1 + unit)] = (byte) (48 + (value % 10));
            } else if (i == 0) {
                scratchBytes[scratchBytes.length - (i + 1 + unit)] = 48;
            } else {
                scratchBytes[scratchBytes.length - (i + 1 + unit)] = 32;
            }
            value /= 10;
        }
        if (unit == 2) {
            scratchBytes[scratchBytes.length - unit] = 32;
            scratchBytes[scratchBytes.length - unit + 1] = 36;
        } else if (unit == 4) {
            int start = scratchBytes.length - unit;
            if (metricUnits) {
                scratchBytes[start] = 75;
                scratchBytes[start + 1] = 77;
                scratchBytes[start + 2] = 47;
                scratchBytes[start + 3] = 72;
            } else {
                scratchBytes[start] = 32;
                scratchBytes[start + 1] = 77;
                scratchBytes[start + 2] = 80;
                scratchBytes[start + 3] = 72;
            }
        }
        // scratchBytes is shared, so it is drawn at once, before another call overwrites it.
        drawBytesAt(scratchBytes, fontId, x, y, anchor);
    }

    // Inserts line breaks so that each line fits the width, keeping at most maxHeight pixels of lines.
    private static byte[] wrapText(byte[] src, int fontId, int width, int maxHeight) {
        short[] index = fontIndex[fontId];
        short[] dim = fontMetrics[fontId];
        int sw = 0;
        int lw = 0;
        int ln = 0;
        font.play(0);
        // The line limit is maxHeight divided by the line height.
        int mln = maxHeight / dim[1];
        // dst has one spare byte per estimated line for inserted breaks. Width 120 with line
        // height 11 estimates 12 bytes a line, so 100 bytes get 108.
        int mline = width / (dim[1] - 1);
        // A line's end in tmp is its first zero byte, so tmp is zeroed after each flush. Text must
        // hold no zero bytes, and a line must stay under 512 bytes.
        byte[] tmp = new byte[512];
        byte[] dst = new byte[src.length + src.length / mline];
        int outp = 0;
        int w = 0;
        int ws = 0;
        int wp = 0;
        int lp = 0;
        int p = 0;
        // Each pass takes a run of spaces and the word after it.
        while (p < src.length) {
            int pl = p;
            if (p < src.length && src[pl] == 32) {
                ws = 0;
                while (pl < src.length && src[pl] == 32) {
                    ws += dim[2];
                    pl++;
                }
            }
            if (pl < src.length && src[pl] != 32 && src[pl] != 10) {
                w = 0;
                wp = pl;
                while (pl < src.length && src[pl] != 32 && src[pl] != 10) {
                    if ((src[pl] & 255) < index.length) {
                        font.seekAndMeasure(index[src[pl] & 255]);
                        w += font.spriteWidth + dim[0];
                    }
                    pl++;
                }
            }
            if (w + ws + lw <= width) {
                lw += w + ws;
                w = 0;
                ws = 0;
                for (int i = p; i < pl; i++) {
                    tmp[lp++] = src[i];
                }
                if (pl < src.length) {
                    p = pl - 1;
                }
            }
            if (w + ws + lw > width || pl == src.length || src[pl] == 10) {
                int i;
                if (lp != 0) {
                    for (i = 0; tmp[i] != 0; i++) {
                        dst[outp++] = tmp[i];
                    }
                    for (i = 0; i < 512; i++) {
                        tmp[i] = 0;
                    }
                    // On overflow, scanning resumes at the word start so the word opens the next
                    // line; the spaces before it are dropped.
                    p = w + ws + lw > width ? wp - 1 : pl;
                    w = 0;
                    ws = 0;
                    lp = 0;
                } else {
                    // A word wider than the whole line goes out alone on its line.
                    while (w + ws + lw > width && wp < pl) {
                        dst[outp++] = src[wp++];
                    }
                    p = pl;
                }
                i = p;
                // No break follows the last line.
                if (i != src.length) {
                    dst[outp++] = 10;
                }
                lw = 0;
                ln++;
                // After mln lines the rest of the text is dropped.
                if (ln == mln) {
                    break;
                }
            }
            p++;
        }
        byte[] wrapped = new byte[outp];
        System.arraycopy(dst, 0, wrapped, 0, outp);
        return wrapped;
    }

    private static void drawText(String str, int fontId, int x, int y, int anchor, int lineSpacing) {
        byte[] tmp = new byte[str.length()];
        for (int j = 0; j < str.length(); j++) {
            // Each char keeps only its low 8 bits, the range the font index uses.
            tmp[j] = (byte) str.charAt(j);
        }
        drawAlignedText(tmp, fontId, x, y, anchor, lineSpacing);
    }

    private static void drawTextAt(String str, int fontId, int x, int y, int anchor) {
        drawText(str, fontId, x, y, anchor, 0);
    }

    private static void drawBytesAt(byte[] str, int fontId, int x, int y, int anchor) {
        drawAlignedText(str, fontId, x, y, anchor, 0);
    }

    private static void drawAlignedText(byte[] str, int fontId, int x, int y, int anchor, int lineSpacing) {
        short[] index = fontIndex[fontId];
        short[] metrics;
        // metrics[1] is the line height, metrics[2] the space advance and metrics[0] the gap after
        // each glyph; off adds line spacing.
        int height = (metrics = fontMetrics[fontId])[1] + lineSpacing;
        int tw = 0;
        int xpos = x;
        int ypos = y;
        font.play(0);
        // This pass measures only the first line's width, but the full height.
        for (int i = 0; i < str.length; i++) {
            int c;
            if ((c = str[i] & 255) < index.length) {
                if (c == 10) {
                    height += metrics[1] + lineSpacing;
                } else if (height == metrics[1] + lineSpacing) {
                    if (c == 32 || index[c] < 0) {
                        tw += metrics[2];
                    } else {
                        font.seekAndMeasure(index[c]);
                        tw += font.spriteWidth + metrics[0];
                    }
                }
            }
        }
        // Bits follow Graphics anchors: 8 RIGHT, 1 HCENTER, 32 BOTTOM, 2 VCENTER.
        if ((anchor & 8) != 0) {
            xpos -= tw - 1;
        } else if ((anchor & 1) != 0) {
            xpos -= tw >> 1;
        }
        if ((anchor & 32) != 0) {
            ypos -= height;
        } else if ((anchor & 2) != 0) {
            ypos -= height >> 1;
        }
        for (int i = 0; i < str.length; i++) {
            int c;
            if ((c = str[i] & 255) >= index.length) {
                c = 32;
            }
            if (c == 10) {
                // Each later line is realigned by its own width.
                xpos = x;
                int len = 0;
                for (int next = i + 1; next < str.length && (c = str[next] & 255) != 10; next++) {
                    // A code past the font's index is drawn as a space, so it is measured as one.
                    if (c == 32 || c >= index.length || index[c] < 0) {
                        len += metrics[2];
                    } else {
                        font.seekAndMeasure(index[c]);
                        len += font.spriteWidth + metrics[0];
                    }
                }
                if ((anchor & 8) != 0) {
                    xpos -= len - 1;
                } else if ((anchor & 1) != 0) {
                    xpos -= len >> 1;
                }
                ypos += metrics[1] + lineSpacing;
            } else if (index[c] < 0) {
                xpos += metrics[2];
            } else {
                font.seekAndMeasure(index[c]);
                font.draw(xpos, ypos);
                xpos += font.spriteWidth + metrics[0];
            }
        }
    }

    private static Image createTextImage(String str, int fontId, int anchor, int lineSpacing) {
        byte[] tmp = new byte[str.length()];
        for (int j = 0; j < str.length(); j++) {
            tmp[j] = (byte) str.charAt(j);
        }
        return renderTextImage(tmp, fontId, anchor, lineSpacing);
    }

    private static Image createLabelImage(String str, int fontId, int anchor) {
        return createTextImage(str, fontId, anchor, 0);
    }

    private static Image createBytesImage(byte[] str, int fontId, int anchor) {
        return renderTextImage(str, fontId, anchor, 0);
    }

    // Renders the text into an image whose magenta background is made transparent.
    private static Image renderTextImage(byte[] str, int fontId, int anchor, int lineSpacing) {
        short[] index = fontIndex[fontId];
        short[] metrics;
        int height = (metrics = fontMetrics[fontId])[1] + lineSpacing;
        int w = 0;
        int tw = 0;
        for (int i = 0; i < str.length; i++) {
            int c;
            if ((c = str[i] & 255) < index.length) {
                if (c == 10) {
                    height += metrics[1] + lineSpacing;
                    if (w > tw) {
                        tw = w;
                    }
                    w = 0;
                } else if (c == 32 || index[c] < 0) {
                    w += metrics[2];
                } else {
                    font.seekAndMeasure(index[c]);
                    w += font.spriteWidth + metrics[0];
                }
            }
        }
        if (w > tw) {
            tw = w;
        }
        // The image is as wide as the longest line; zero width returns null.
        w = tw;
        if (tw <= 0) {
            return null;
        }
        tw = 0;
        w++;
        height++;
        int tx = 0;
        int ty = 0;
        // The anchor point sits on the buffer's matching edge or centre, so the aligned text falls
        // inside it.
        if ((anchor & 8) != 0) {
            tx = w;
        } else if ((anchor & 1) != 0) {
            tx = w >> 1;
        }
        if ((anchor & 32) != 0) {
            ty = height;
        } else if ((anchor & 2) != 0) {
            ty = height >> 1;
        }
        // Fill and text draw through the static graphics, so it points at the buffer meanwhile and
        // is restored after.
        Graphics oldgraphics = graphics;
        Image buf = Image.createImage(w, height);
        tw = w * height;
        int[] argp = new int[tw];
        graphics = buf.getGraphics();
        graphics.setColor(16711935);
        fillRectClipped(0, 0, w, height);
        drawAlignedText(str, fontId, tx, ty, anchor, lineSpacing);
        buf.getRGB(argp, 0, w, 0, 0, w, height);
        // The device may store magenta as a nearby colour, so pixels are compared, alpha ignored,
        // with getDisplayColor's result. Matches become 0x00FFFFFF, fully transparent, including
        // glyph pixels of that colour.
        // MicroEmulator implements no getDisplayColor; its images keep 0xFF00FF exactly.
        tx = 16711935;
        for (ty = 0; ty < tw; ty++) {
            if ((argp[ty] & 16777215) == tx) {
                argp[ty] = 16777215;
            }
        }
        graphics = oldgraphics;
        return Image.createRGBImage(argp, w, height, true);
    }

    // Projects the next 8 road segments from the camera into screen space.
    private static void projectRoad() {
        int i = cameraSegment;
        // The first segment adds only the part of its curve not yet passed. Curve 20 with cameraDepth
        // 250 gives 15, so ang starts at 375.
        int ang = (curveTable[i] * (1000 - cameraDepth)) / 1000 + 360;

        if (photoRequested) {
            ang -= 40;
        }
        // Angles are kept within 0..1439.
        while (ang < 0) {
            ang += (6 * 240);
        }
        while (ang >= (6 * 240)) {
            ang -= (6 * 240);
        }
        int Y;
        // The empty loop only adds 1440 until Y is non-negative.
        for (Y = slopeTable[i] - cameraSlope; Y < 0; Y += (6 * 240)) { }
        while (Y >= (6 * 240)) {
            Y -= (6 * 240);
        }
        int X = (-cameraLateral);
        int Y1 = (-cameraDepth);
        int Z;
        if (slowMotionActive) {
            Z = (-cameraHeight) + 100;
        } else {
            Z = (-cameraHeight);
        }
        trackPosition = i;
        visibleSegments = 0;
        for (int clip = 0; clip < 8; clip++) {
            columnCounts[clip] = 0;
            // sineTable is indexed by angle*2048/1440, so an angle of 720 maps to entry 1024.
            // Adding 360 shifts the index by a quarter of the 1440-unit period. With angles up to
            // 1439 the shifted index reaches 2558, so the table needs at least 2559 entries.
            int dX = (sineTable[((360 + ang) << 11) / (6 * 240)] * 2)
                    * 1000 >> 12;
            // dY multiplies two doubled table values and shifts down 12 bits, then scales by 1000
            // and shifts down 12 bits again. dX and dZ use one table value each.
            int dY = ((sineTable[(ang << 11) / (6 * 240)] * 2)
                    * (sineTable[((360 + Y) << 11) / (6 * 240)] * 2) >> 12)
                    * 1000 >> 12;
            int dZ = (sineTable[(Y << 11) / (6 * 240)] * 2)
                    * 1000 >> 12;
            int dY1a = Y1, dY2a = Y1 + dY;
            int rw1 = 2 * roadHalfWidth;
            int rw2 = 2 * roadHalfWidth;
            int dX1 = X - roadHalfWidth;
            int dX2 = dX1 + dX;
            int dZ1 = Z, dZ2 = Z + dZ;
            // A segment whose far end is nearer than nearClipDepth is not projected. drawRoad skips
            // it with the same test, so its roadNear and roadFar slots keep older values.
            if (dY2a >= nearClipDepth) {
                // When only the near end is inside nearClipDepth, it is moved along the segment to
                // depth nearClipDepth, so no projection divides by a depth below nearClipDepth.
                if (dY1a < nearClipDepth) {
                    dX1 = dX1
                            + ((dX2 - dX1) * (nearClipDepth - dY1a)) / (dY2a - dY1a);
                    dZ1 = dZ1 + ((dZ2 - dZ1) * (nearClipDepth - dY1a)) / (dY2a - dY1a);
                    dY1a = nearClipDepth;
                }
                // The perspective scale is in 16.16 fixed point. Screen x is centred on 64, and y
                // is measured from horizonY.
                int scale1 = (focalLength << 0x10) / dY1a;
                int sy1 = horizonY - ((dZ1 * scale1) >> 0x10);
                int sx1 = 64 + ((dX1 * scale1) >> 0x10);
                int sw1 = (rw1 * scale1) >> 0x10;
                int scale2 = (focalLength << 0x10) / dY2a;
                int sy2 = horizonY - ((dZ2 * scale2) >> 0x10);
                int sx2 = 64 + ((dX2 * scale2) >> 0x10);
                int sw2 = (rw2 * scale2) >> 0x10;
                // With two-pixel rows both y values are rounded up to even, so drawRoad's rows
                // land on the same lines.
                if (roadRowHeight == 2) {
                    sy1 = sy1 + 1 & ~1;
                    sy2 = sy2 + 1 & ~1;
                }
                // These six arrays hold x, y and width of the near end, then
                // of the far end, for drawRoad.
                roadNearX[clip] = sx1;
                roadNearY[clip] = sy1;
                roadNearWidth[clip] = sw1;
                roadFarX[clip] = sx2;
                roadFarY[clip] = sy2;
                roadFarWidth[clip] = sw2;
            }
            segmentIds[clip] = i;
            segmentX[clip] = X;
            segmentZ[clip] = Y1;
            segmentY[clip] = Z;
            segmentDeltaX[clip] = dX;
            segmentDeltaZ[clip] = dY;
            segmentDeltaY[clip] = dZ;
            visibleSegments++;
            // The track is circular, so the index wraps to 0 at segmentCount.
            if (++i >= segmentCount) {
                i = 0;
            }
            X += dX;
            Y1 += dY;
            Z += dZ;
            // This curve belongs to the segment just entered, because the index has already moved
            // on.
            ang += curveTable[i];
            Y = slopeTable[i] - cameraSlope;
            while (ang < 0) {
                ang += (6 * 240);
            }
            while (ang >= (6 * 240)) {
                ang -= (6 * 240);
            }
            while (Y < 0) {
                Y += (6 * 240);
            }
            while (Y >= (6 * 240)) {
                Y -= (6 * 240);
            }
        }
    }

    // Draws the projected road segments line by line from the road images.
    private static void drawRoad() {
        int i = cameraSegment;
        roadTopY = 101;
        int min = 101;
        graphics.setColor(16711680);
        setGameClip();
        for (int clip = 0; clip < 8; clip++) {
            // Segments that projectRoad skipped by the same nearClipDepth test only advance the
            // index.
            if (segmentZ[clip] + segmentDeltaZ[clip] < nearClipDepth) {
                if (++i >= segmentCount) {
                    i = 0;
                }
            } else {
                segmentClipBottom[clip] = min;
                int x0 = roadNearX[clip];
                int y0 = roadNearY[clip];
                int w0 = roadNearWidth[clip];
                int x1 = roadFarX[clip];
                int y1 = roadFarY[clip];
                int w1 = roadFarWidth[clip];
                if (y0 >= viewTop && y1 <= viewBottom) {
                    // When the far end lies lower on screen than the near end, nothing is drawn;
                    // min is only raised to one below the near y.
                    if (y0 < y1) {
                        if (y0 < min) {
                            min = y0 + 1;
                        }
                        segmentClipBottom[clip] = min;
                    } else if (y0 >= y1) {
                        int rowY = y0;
                        // Rows are drawn upward from the near end. The start is held above
                        // roadTopY, the top row nearer segments already covered, so farther
                        // segments never overdraw them.
                        if (y0 >= roadTopY) {
                            rowY = roadTopY - roadRowHeight;
                        }
                        if (rowY >= viewBottom) {
                            rowY = viewBottom - roadRowHeight;
                        }
                        if (y1 < viewTop) {
                            y1 = viewTop;
                        }
                        if (rowY >= y1) {
                            // Per-row change of x and width, in 16.16. Drawing starts at rowY rather
                            // than y0, so the start values are moved by rowY - y0 steps.
                            // The slopes take the far end's own y, as y1 may be clipped to viewTop.
                            int dx = ((x1 - x0) << 0x10) / (roadFarY[clip] - y0 - 1);
                            int dw = ((w1 - w0) << 0x10) / (roadFarY[clip] - y0 - 1);
                            int xf = (x0 << 0x10) + (rowY - y0) * dx;
                            int wf = (w0 << 0x10) + (rowY - y0) * dw;
                            if (roadRowHeight == 2) {
                                // In two-pixel mode each row step covers two lines, so the steps
                                // double.
                                dx <<= 1;
                                dw <<= 1;
                            }
                            if (clip >= 12) {
                                roadTopY = y1;
                            } else {
                                // Road images alternate between two sets by segment parity.
                                Image[] roads = roadStripImages[(i & 1)];
                                while (rowY >= y1) {
                                    int rw = wf >> 0x10;
                                    if (rw >= minStripWidth &&
                                            rw <= maxStripWidth) {
                                        // Images come in width steps of 12 from minStripWidth: with
                                        // minStripWidth 40, a width of 70 uses image 2. Only widths
                                        // from minStripWidth to maxStripWidth are drawn.
                                        int index = (rw - minStripWidth)
                                                / 12, dw2 = roads[index].getWidth();
                                        int extra = dw2 - rw;
                                        // The wider image is centred on the road and shifted in
                                        // proportion to cameraLateral over the road width 2*roadHalfWidth.
                                        int left = (xf >> 0x10) - (extra >> 1)
                                                - extra * cameraLateral
                                                / (2 * roadHalfWidth);
                                        // With bit 0x10 set, the arguments select a
                                        // roadRowHeight-tall slice of the image's middle half,
                                        // starting a quarter of its width in.
                                        if ((segmentEffects[i] & 0x10) != 0) {
                                            drawRegionClipped(roads[index],
                                                    dw2 >> 2, 0, dw2 >> 1,
                                                    roadRowHeight, 0,
                                                    left + (dw2 >> 2),
                                                    rowY, 20);
                                        } else {
                                            drawImageAt(roads[index],
                                                    left, rowY, 20);
                                        }
                                    }
                                    rowY -= roadRowHeight;
                                    xf -= dx;
                                    wf -= dw;
                                }
                                // The last row drawn becomes the limit for the next, farther
                                // segment.
                                roadTopY = rowY + roadRowHeight;
                            }
                        }
                    }
                }
                if (++i >= segmentCount) {
                    i = 0;
                }
            }
        }
        setGameClip();
    }

    // Advances all actors by the time step and moves the camera along the track.
    private static void updateWorld(int delta) {
        // Cooldowns tick only while positive and may end below zero. Only the first laneCount
        // entries are used.
        for (int i = 0; i < laneCount; i++) {
            if (laneCooldowns[i] > 0) {
                laneCooldowns[i] -= delta;
            }
        }
        for (int i = 0; i < trafficCars.length; i++) {
            trafficCars[i].advance(delta);
        }
        player.advance(delta);
        for (int i = 0; i < cars.length; i++) {
            cars[i].advance(delta);
        }
        firstPursuer.advance(delta);
        secondPursuer.advance(delta);
        // In state 9 every follower, car and helper update is skipped, but the player's own
        // physics still run.
        boolean frozen = player.kind == 9;
        if (!frozen) {
            for (int i = 0; i < trackObjects.length; i++) {
                if (trackObjects[i].active) {
                    trackObjects[i].checkContact(player);
                }
            }
        }
        if (!frozen) {
            for (int i = 0; i < cars.length; i++) {
                // Cars three or more segments ahead are not updated. Health is checked again
                // before checkContact because physics ran in between.
                if (cars[i].active &&
                        cars[i].column - player.column < 3) {
                    if (cars[i].getHealth() > 0) {
                        cars[i].applyPhysics(delta);
                    }
                    if (cars[i].getHealth() > 0) {
                        cars[i].checkContact(player);
                    }
                    cars[i].move(delta);
                }
            }
        }
        if (!frozen) {
            for (int i = 0; i < trafficCars.length; i++) {
                if (trafficCars[i].active) {
                    trafficCars[i].checkContact(player);
                    trafficCars[i].move(delta);
                }
            }
        }
        if (!bustActive) {
            coin.advance(delta);
        }
        if (!bustActive && currentLap <= lapCount) {
            player.applyPhysics(delta);
            player.move(delta);
        }
        boolean flag = player.kind == 9;
        if (!flag &&
                firstPursuer.active) {
            if (firstPursuer.getHealth() > 0) {
                firstPursuer.applyPhysics(delta);
            }
            if (firstPursuer.getHealth() > 0) {
                firstPursuer.checkContact(player);
            }
            firstPursuer.move(delta);
        }
        if (currentLap <= lapCount) {
            int newLane = 0;
            int carTwoLane = 0;
            int carOneLane = 0;
            // Cells with a positive column 4 are counted. Column 6 keeps -2; otherwise it is
            // numbered 0, 1, 2 in order. Other cells get -1.
            for (int c = 0; c < rivalRowCount; c++) {
                if (Actor.rivalRows[c][4] > 0) {
                    carOneLane++;
                    if (Actor.rivalRows[c][6] == -2) {
                        carTwoLane++;
                    } else {
                        Actor.rivalRows[c][6] = newLane;
                        newLane++;
                    }
                } else {
                    Actor.rivalRows[c][6] = -1;
                }
            }
            // racePosition takes the lowest number among cells of live cars whose distanceAhead is
            // negative, and each such cell's number is raised by one. A value of -1 means none
            // matched.
            racePosition = -1;
            for (int c = 0; c < 2; c++) {
                if (cars[c].active && cars[c].rivalRow >= 0) {
                    if (cars[c].getHealth() > 0 &&
                            cars[c].distanceAhead() < 0) {
                        int v = Actor.rivalRows[cars[c].rivalRow][6];
                        if (racePosition == -1 || racePosition > v) {
                            racePosition = (byte) v;
                        }
                        Actor.rivalRows[cars[c].rivalRow][6]++;
                    }
                }
            }
            // Failing that, racePosition is 0 when no numbered occupied cell exists. Otherwise it
            // is one past the highest number a live car holds, or, when none holds one, the count
            // of occupied cells not marked -2.
            if (racePosition == -1) {
                int i;
                for (i = 0; i < rivalRowCount; i++) {
                    if (Actor.rivalRows[i][6] >= 0 && Actor.rivalRows[i][4] > 0) {
                        break;
                    }
                }
                if (i == rivalRowCount) {
                    racePosition = 0;
                } else {
                    int maxLane = -1;
                    for (int c = 0; c < 2; c++) {
                        if (cars[c].active &&
                                cars[c].rivalRow >= 0) {
                            if (cars[c].getHealth() > 0) {
                                int v = Actor.rivalRows[cars[c].rivalRow][6];
                                if (v > maxLane) {
                                    maxLane = v;
                                }
                            }
                        }
                    }
                    if (maxLane == -1) {
                        racePosition = (byte) (carOneLane - carTwoLane);
                    } else {
                        racePosition = (byte) (maxLane + 1);
                    }
                }
            }
            // finishFlag is only ever set here, never cleared.
            if (!firstPursuer.active) {
                if (carOneLane <= 0 || racePosition == 0) {
                    finishFlag = true;
                }
            }
        }
        updateShake(delta);
        viewTop = 21;
        viewBottom = 101;
        horizonY = 46 + (viewOffset >> 1);
        cameraLag = 900;
        // The previous segment and offset are saved before the camera moves, so the heading change
        // can be measured.
        prevCameraSegment = cameraSegment;
        prevCameraDepth = cameraDepth;
        cameraSegment = player.column;
        // The camera trails the player by 900 of a segment's 1000 units. Segment 0 at offset 300
        // gives cameraDepth 400 in segment segmentCount-1.
        cameraDepth = player.depth - cameraLag;
        if (cameraDepth < 0) {
            cameraDepth += 1000;
            cameraSegment--;
            if (cameraSegment < 0) {
                cameraSegment += segmentCount;
            }
        }
        cameraLateral = player.lateral;
        int prev;
        if ((prev = cameraSegment - 1) < 0) {
            prev += segmentCount;
        }
        // Elevation is interpolated between the previous and current heights: 10 and 30 with
        // cameraDepth 250 give 15.
        int rise = slopeTable[cameraSegment] - slopeTable[prev];
        cameraSlope = rise * cameraDepth / 1000 + slopeTable[prev];
        int angle = cameraSlope * piFixed / 720;
        backdropY = (31 + (viewOffset << 1) + ((fixedSin(angle) * 128) >> 0x10));
        // A full turn is 360*16. Within one segment only the distance moved counts. Across a
        // boundary, the rest of the old segment plus the entered part of the new one count. Only
        // one boundary per call is handled.
        if (prevCameraSegment == cameraSegment) {
            int turn = curveTable[prevCameraSegment] * 16 * (cameraDepth - prevCameraDepth) / 1000;
            heading -= turn;
        } else {
            int turn = curveTable[prevCameraSegment] * 16 * (1000 - prevCameraDepth) / 1000;
            heading -= turn;
            turn = curveTable[cameraSegment] * 16 * cameraDepth / 1000;
            heading -= turn;
        }
        // Heading is kept in 0..5760. A heading of 1440 gives backdropX 32 of a 128-pixel cycle.
        while (heading < 0) {
            heading += 360 * 16;
        }
        while (heading > 360 * 16) {
            heading -= 360 * 16;
        }
        backdropX = 128 * heading / (360 * 16);
        while (backdropX < 0) {
            backdropX += 128;
        }
        while (backdropX > 128) {
            backdropX -= 128;
        }
    }

    public static int mode;
    public static int tickCount;
    public static String message;
    public static int focalLength;
    public static int viewTop;
    public static int horizonY;
    public static int fogColor;
    public static int fogStart;
    public static int roadHalfWidth;
    public static short[] segmentFlags;
    public static int[] segmentIds;
    public static int[] segmentX;
    public static int[] segmentZ;
    public static int[] segmentY;
    public static int wallOffset;
    public static int wallFrontShade;
    public static int wallDarkShade;
    public static int wallLightShade;
    public static int[] wallColors;
    public static int tunnelWallColorA;
    public static int tunnelRoofColorA;
    public static int tunnelWallColorB;
    public static int tunnelRoofColorB;
    public static int archColor;
    public static int archSideWidth;
    public static int archThickness;
    public static int tunnelHeight;
    public static int[] tunnelFlags;
    public static int[] tunnelBottom;
    public static int curveAmount = 0;

    private static void projectTunnels() {
        for (int seg = visibleSegments - 1; seg >= 0; seg--) {
            // Flags are cleared on every call, so a segment that stops being a tunnel loses its
            // previous kind and fog.
            tunnelFlags[seg] = 0;
            int id = segmentIds[seg];
            short flags;
            if ((flags = segmentFlags[id]) == 4096 || flags == 4097) {
                int left = roadHalfWidth * -1 + segmentX[seg];
                int right = roadHalfWidth + segmentX[seg];
                int bottom = 0 + segmentY[seg];
                int top = tunnelHeight + segmentY[seg];
                int depth;
                // Segments at depth 500 or less keep tunnelFlags at 0. renderTrack then draws no
                // tunnel or arch for them, and a farther tunnel segment treats them as absent.
                if ((depth = segmentZ[seg]) > 500) {
                    // low two bits: tunnel kind, bits 8..15: fog amount
                    tunnelFlags[seg] = (flags & 1) + 1;
                    int fog;
                    if (depth >= fogStart) {
                        // Fog rises linearly from 0 at fogStart to 255 at depth 8000. With
                        // fogStart 4000, a depth of 6000 gives 2000*255/4000 = 127. fogStart must
                        // stay below 8000, or the divisor is zero.
                        fog = (depth - fogStart) * 255 / (8000 - fogStart);
                    } else {
                        fog = 0;
                    }
                    tunnelFlags[seg] |= fog << 8;
                    // The scale is 16.16 fixed point, and x is centred on column 64. With
                    // focalLength 100 and depth 1000 the scale is 6553, so x = 500 maps to 64 + 49
                    // = 113. focalLength must stay below 32768 so the shift fits in an int.
                    int scale = (focalLength << 16) / depth;
                    tunnelLeft[seg] = 64 + (left * scale >> 16);
                    tunnelRight[seg] = 64 + (right * scale >> 16);
                    tunnelBottom[seg] = horizonY - (bottom * scale >> 16);
                    tunnelTop[seg] = horizonY - (top * scale >> 16);
                }
            }
        }
    }

    // Draws the player's car again over the speed lines, as renderTrack draws it.
    private static void redrawPlayerCar() {
        int column = player.column - trackPosition;
        if (column < 0)
            column += segmentCount;
        setGameClip();
        if (column < visibleSegments)
            player.drawAsPlayer(column);
    }

    private static void renderTrack() {
        // This reads segmentX[0] and segmentX[3], so at least four segments are required.
        curveAmount = (segmentX[3] - segmentX[0]) / 10;
        // Drawing starts at the last segment, so lower-indexed segments are painted over higher
        // ones. The near and far names used below treat seg+1 as farther than seg. This method
        // reads tunnelFlags and the tunnel bounds, so projectTunnels must have run for this frame
        // first.
        for (int seg = visibleSegments - 1; seg >= 0; seg--) {
            setGameClip();
            // Every segment draws only between viewTop and its own clip bottom. The clip is reset
            // before this, so the previous segment's limit does not carry over.
            intersectClip(0, viewTop, 128, segmentClipBottom[seg] - viewTop);
            int id;
            int depth;
            if ((id = segmentIds[seg]) == 0 && (depth = segmentZ[seg]) > 500) {
                int left = roadHalfWidth * -1 + segmentX[seg];
                int right = roadHalfWidth + segmentX[seg];
                int bottom = 500 + segmentY[seg];
                int top = 800 + segmentY[seg];
                int scale = (focalLength << 16) / depth;
                int screenLeft = 64 + (left * scale >> 16);
                int screenRight = 64 + (right * scale >> 16);
                int screenBottom = horizonY - (bottom * scale >> 16);
                int screenTop = horizonY - (top * scale >> 16);
                // two rows of eight alternating black and white squares
                for (int row = 0; row < 2; row++) {
                    // Row 0 starts black and row 1 starts white, and the colour flips on every
                    // column.
                    int parity = row & 1;
                    for (int column = 0; column < 8; column++) {
                        if (parity == 0) {
                            graphics.setColor(0);
                        } else {
                            graphics.setColor(16777215);
                        }
                        fillRectClipped(((screenRight - screenLeft) * column >> 3) + screenLeft, ((screenBottom - screenTop) * row >> 1) + screenTop, screenRight - screenLeft >> 3, screenBottom - screenTop >> 1);
                        parity = parity + 1 & 1;
                    }
                }
            }
            short flags;
            // Only segments 1 to 14 draw shapes, because triangle points can reach up to seg+3 and
            // lines and side fills reach seg+1. A tunnel segment with an odd id draws shape 0
            // instead of its own shape number.
            if ((((flags = segmentFlags[id]) & 0xf000) == 20480 || (tunnelFlags[seg] & 3) != 0 && (segmentIds[seg] & 1) == 1) && seg != 0 && seg < 15) {
                int mirrored = flags & 0x800;
                int shape = flags & 0x7ff;
                if ((tunnelFlags[seg] & 3) != 0) {
                    shape = 0;
                }
                int segDepth;
                int fog;
                if ((segDepth = segmentZ[seg]) >= fogStart) {
                    fog = (segDepth - fogStart) * 255 / (8000 - fogStart);
                } else {
                    fog = 0;
                }
                int color = 0;
                if (segDepth > 500) {
                    for (int command = 0; command < shapeCommandCounts[shape]; command++) {
                        short[] cmd;
                        if ((cmd = shapeCommands[shape][command])[0] == 0) {
                            // set color
                            color = cmd[3] + (cmd[2] << 8) + (cmd[1] << 16);
                            if (fog != 0) {
                                color = blendColors(fogColor, color, fog);
                            }
                        } else if (cmd[0] == 1) {
                            // rectangle on this segment
                            int left;
                            int right;
                            if (mirrored != 0) {
                                // Mirroring negates the offset and swaps the edges, so left stays
                                // below right.
                                left = -cmd[1] - cmd[3] + segmentX[seg];
                                right = -cmd[1] + segmentX[seg];
                            } else {
                                left = cmd[1] + segmentX[seg];
                                right = cmd[1] + cmd[3] + segmentX[seg];
                            }
                            int bottom = cmd[2] + segmentY[seg];
                            int top = cmd[2] + cmd[4] + segmentY[seg];
                            if (segmentZ[seg] != 0) {
                                int scale = (focalLength << 16) / segmentZ[seg];
                                int screenLeft = 64 + (left * scale >> 16);
                                int screenRight = 64 + (right * scale >> 16);
                                int screenBottom = horizonY - (bottom * scale >> 16);
                                int screenTop = horizonY - (top * scale >> 16);
                                graphics.setColor(color);
                                fillRectClipped(screenLeft, screenTop, screenRight - screenLeft, screenBottom - screenTop);
                            }
                        } else if (cmd[0] == 2) {
                            // triangle; the top two bits of each packed height pick the segment
                            short packedA = cmd[2];
                            short packedB = cmd[4];
                            short packedC = cmd[6];
                            int offsetA;
                            // A short shifted right by 14 keeps its sign, so the top two bits give
                            // -2..1. Offsets 0 and 1 mean this segment and the next; -2 and -1
                            // wrap to seg+2 and seg+3. For example 0xC064 gives offset -1, so
                            // segment seg+3 at height 100. Bit 13 is dropped by the 0x1fff mask.
                            int segA = (offsetA = packedA >> 14) >= 0 ? seg + offsetA : seg + (4 + offsetA);
                            int heightA = packedA & 0x1fff;
                            int offsetB;
                            int segB = (offsetB = packedB >> 14) >= 0 ? seg + offsetB : seg + (4 + offsetB);
                            int heightB = packedB & 0x1fff;
                            int offsetC;
                            int segC = (offsetC = packedC >> 14) >= 0 ? seg + offsetC : seg + (4 + offsetC);
                            int heightC = packedC & 0x1fff;
                            int xA;
                            int xB;
                            int xC;
                            if (mirrored != 0) {
                                xA = -cmd[1] + segmentX[segA];
                                xB = -cmd[3] + segmentX[segB];
                                xC = -cmd[5] + segmentX[segC];
                            } else {
                                xA = cmd[1] + segmentX[segA];
                                xB = cmd[3] + segmentX[segB];
                                xC = cmd[5] + segmentX[segC];
                            }
                            if (segmentZ[segB] != 0 && segmentZ[segA] != 0 && segmentZ[segC] != 0) {
                                int scaleA = (focalLength << 16) / segmentZ[segA];
                                int scaleB = (focalLength << 16) / segmentZ[segB];
                                int scaleC = (focalLength << 16) / segmentZ[segC];
                                int screenXA = 64 + (xA * scaleA >> 16);
                                int screenXB = 64 + (xB * scaleB >> 16);
                                int screenXC = 64 + (xC * scaleC >> 16);
                                int screenYA = horizonY - ((heightA + segmentY[segA]) * scaleA >> 16);
                                int screenYB = horizonY - ((heightB + segmentY[segB]) * scaleB >> 16);
                                int screenYC = horizonY - ((heightC + segmentY[segC]) * scaleC >> 16);
                                graphics.setColor(color);
                                fillTriangle(screenXA, screenYA, screenXB, screenYB, screenXC, screenYC);
                            }
                        } else if (cmd[0] == 3) {
                            // line; bit 15 of a height moves that end to the next segment
                            int segA = seg;
                            int segB = seg;
                            int heightA = cmd[2];
                            int heightB = cmd[4];
                            if ((heightA & 0x8000) != 0) {
                                segA = seg + 1;
                                // The short was sign-extended when widened to int, so a set bit 15
                                // leaves the value negative. Adding 32768 restores the low 15
                                // bits: 0x8064 reads as -32668 and becomes 100.
                                heightA -= -32768;
                            }
                            if ((heightB & 0x8000) != 0) {
                                segB = seg + 1;
                                heightB -= -32768;
                            }
                            int xA;
                            int xB;
                            if (mirrored != 0) {
                                xA = -cmd[1] + segmentX[segA];
                                xB = -cmd[3] + segmentX[segB];
                            } else {
                                xA = cmd[1] + segmentX[segA];
                                xB = cmd[3] + segmentX[segB];
                            }
                            if (segmentZ[segA] != 0 && segmentZ[segB] != 0) {
                                int scaleA = (focalLength << 16) / segmentZ[segA];
                                int scaleB = (focalLength << 16) / segmentZ[segB];
                                int screenXA = 64 + (xA * scaleA >> 16);
                                int screenXB = 64 + (xB * scaleB >> 16);
                                int screenYA = horizonY - ((heightA + segmentY[segA]) * scaleA >> 16);
                                int screenYB = horizonY - ((heightB + segmentY[segB]) * scaleB >> 16);
                                graphics.setColor(color);
                                graphics.drawLine(screenXA, screenYA, screenXB, screenYB);
                            }
                        } else if (cmd[0] == 4) {
                            // fill beside the road: bit 0 right side, bit 1 left side
                            int sides = cmd[1];
                            short inset = cmd[2];
                            if (mirrored != 0) {
                                // Mirroring swaps bit 0 and bit 1, so a right-side fill becomes a
                                // left-side fill.
                                sides = (sides & 1) << 1 | (sides & 2) >> 1;
                            }
                            if (segmentZ[seg] != 0 && segmentZ[seg + 1] != 0) {
                                int nearScale = (focalLength << 16) / segmentZ[seg];
                                int farScale = (focalLength << 16) / segmentZ[seg + 1];
                                int nearY = horizonY - (segmentY[seg] * nearScale >> 16);
                                int farY = horizonY - (segmentY[seg + 1] * farScale >> 16);
                                graphics.setColor(color);
                                if ((sides & 1) != 0) {
                                    int nearX = 64 + ((inset + segmentX[seg]) * nearScale >> 16);
                                    int farX = 64 + ((inset + segmentX[seg + 1]) * farScale >> 16);
                                    int edgeX;
                                    int edgeY;
                                    // The triangle covers the slanted strip between the near and
                                    // far inset points. The rectangle then runs from whichever
                                    // point lies farther outward to the screen edge, so the two
                                    // shapes meet without a gap.
                                    if (nearX > farX) {
                                        edgeX = nearX;
                                        edgeY = farY;
                                    } else {
                                        edgeX = farX;
                                        edgeY = nearY;
                                    }
                                    fillTriangle(farX, farY, edgeX, edgeY, nearX, nearY);
                                    fillRectClipped(edgeX, farY, 128 - edgeX, nearY - farY);
                                }
                                if ((sides & 2) != 0) {
                                    int nearX = 64 + ((-inset + segmentX[seg]) * nearScale >> 16);
                                    int farX = 64 + ((-inset + segmentX[seg + 1]) * farScale >> 16);
                                    int edgeX;
                                    int edgeY;
                                    if (nearX < farX) {
                                        edgeX = nearX;
                                        edgeY = farY;
                                    } else {
                                        edgeX = farX;
                                        edgeY = nearY;
                                    }
                                    fillTriangle(farX, farY, edgeX, edgeY, nearX, nearY);
                                    fillRectClipped(0, farY, edgeX - 0, nearY - farY);
                                }
                            }
                        }
                    }
                }
            }
            int wallId = segmentIds[seg];
            short wallFlags;
            if (((wallFlags = segmentFlags[wallId]) & 0xf000) == 8192) {
                int wallMirrored = wallFlags & 0x800;
                int wall = wallFlags & 0x7ff;
                int innerX = roadHalfWidth + wallOffset;
                int wallWidth = wallWidths[wall];
                // Negating both the offset and the width moves the wall to the left of the road
                // without reordering the code below. The inner and outer screen edges then swap
                // order, and the else branch handles that.
                if (wallMirrored != 0) {
                    innerX *= -1;
                    wallWidth *= -1;
                }
                int nearInner = innerX + segmentX[seg];
                int nearOuter = innerX + wallWidth + segmentX[seg];
                int bottom = 0 + segmentY[seg];
                int top = wallHeights[wall] + segmentY[seg];
                int wallDepth;
                int wallFog;
                if ((wallDepth = segmentZ[seg]) >= fogStart) {
                    wallFog = (wallDepth - fogStart) * 255 / (8000 - fogStart);
                } else {
                    wallFog = 0;
                }
                if (wallDepth > 500) {
                    int scale = (focalLength << 16) / wallDepth;
                    int screenInner = 64 + (nearInner * scale >> 16);
                    int screenOuter = 64 + (nearOuter * scale >> 16);
                    int screenBottom = horizonY - (bottom * scale >> 16);
                    int screenTop = horizonY - (top * scale >> 16);
                    // The far edge of the wall is the next position along the track, found by
                    // adding this segment's deltas to the near coordinates.
                    int farScale = (focalLength << 16) / (wallDepth + segmentDeltaZ[seg]);
                    int farInner = 64 + ((nearInner + segmentDeltaX[seg]) * farScale >> 16);
                    int farBottom = horizonY - ((bottom + segmentDeltaY[seg]) * farScale >> 16);
                    int farTop = horizonY - ((top + segmentDeltaY[seg]) * farScale >> 16);
                    // When the inner edge projects left of the outer edge, the side face shows
                    // toward the road edge. The lit variant of the side colour is used here, and
                    // the darkened one in the other branch. The front face is filled after the
                    // side face so it covers their shared edge.
                    if (screenInner <= screenOuter) {
                        int sideColor = blendColors(wallColors[wall], 16777215, wallLightShade);
                        if (wallFog != 0) {
                            sideColor = blendColors(fogColor, sideColor, wallFog);
                        }
                        graphics.setColor(sideColor);
                        fillTriangle(farInner, farTop, screenInner, screenTop, screenInner, farTop);
                        fillTriangle(farInner, farBottom, screenInner, screenBottom, screenInner, farBottom);
                        fillRectClipped(farInner, farTop, screenInner - farInner, farBottom - farTop);
                        int frontColor = blendColors(wallColors[wall], 0, wallFrontShade);
                        if (wallFog != 0) {
                            frontColor = blendColors(fogColor, frontColor, wallFog);
                        }
                        graphics.setColor(frontColor);
                        fillRectClipped(screenInner, screenTop, screenOuter - screenInner, screenBottom - screenTop);
                    } else {
                        int sideColor = blendColors(wallColors[wall], 0, wallDarkShade);
                        if (wallFog != 0) {
                            sideColor = blendColors(fogColor, sideColor, wallFog);
                        }
                        graphics.setColor(sideColor);
                        fillTriangle(screenInner, screenTop, farInner, farTop, screenInner, farTop);
                        fillTriangle(screenInner, screenBottom, farInner, farBottom, screenInner, farBottom);
                        fillRectClipped(screenInner, farTop, farInner - screenInner + 1, farBottom - farTop);
                        int frontColor = blendColors(wallColors[wall], 0, wallFrontShade);
                        if (wallFog != 0) {
                            frontColor = blendColors(fogColor, frontColor, wallFog);
                        }
                        graphics.setColor(frontColor);
                        fillRectClipped(screenOuter, screenTop, screenInner - screenOuter, screenBottom - screenTop);
                    }
                }
            } else if ((tunnelFlags[seg] & 3) == 2) {
                int left = tunnelLeft[seg];
                int right = tunnelRight[seg];
                int bottom = tunnelBottom[seg];
                int top = tunnelTop[seg];
                int wallColor;
                int roofColor;
                // Tunnel colours alternate with the parity of the segment id, which gives banding.
                if ((segmentIds[seg] & 1) == 0) {
                    wallColor = tunnelWallColorA;
                    roofColor = tunnelRoofColorA;
                } else {
                    wallColor = tunnelWallColorB;
                    roofColor = tunnelRoofColorB;
                }
                int tunnelFog;
                if ((tunnelFog = tunnelFlags[seg] >> 8 & 0xff) != 0) {
                    wallColor = blendColors(fogColor, wallColor, tunnelFog);
                    roofColor = blendColors(fogColor, roofColor, tunnelFog);
                }
                graphics.setColor(wallColor);
                // If the neighbouring lower-indexed segment is also a tunnel, only the band
                // between its opening and this one is filled. Otherwise the walls and roof extend
                // out to the screen edges and viewTop.
                if (seg > 0 && tunnelFlags[seg - 1] != 0) {
                    int prevLeft = tunnelLeft[seg - 1];
                    int prevRight = tunnelRight[seg - 1];
                    int prevTop = tunnelTop[seg - 1];
                    fillRectClipped(prevLeft, prevTop, left - prevLeft, bottom - prevTop);
                    fillRectClipped(right, prevTop, prevRight - right, bottom - prevTop);
                    graphics.setColor(roofColor);
                    fillRectClipped(left, prevTop, right - left, top - prevTop);
                } else {
                    fillRectClipped(0, viewTop, left, bottom - viewTop);
                    fillRectClipped(right, viewTop, 128 - right, bottom - viewTop);
                    graphics.setColor(roofColor);
                    fillRectClipped(left, viewTop, right - left, top - viewTop);
                }
            } else if ((tunnelFlags[seg] & 3) == 1) {
                int left = tunnelLeft[seg];
                int right = tunnelRight[seg];
                int bottom = tunnelBottom[seg];
                int top = tunnelTop[seg];
                // archSideWidth is in thousandths of the opening width, so 250 on a 40 pixel
                // opening gives 10 pixel pillars. The thickness uses the ratio
                // archThickness/tunnelHeight, so tunnelHeight must not be zero.
                int sideWidth = (right - left) * archSideWidth / 1000;
                int thickness = (bottom - top) * archThickness / tunnelHeight;
                int outerLeft = left - sideWidth;
                int outerRight = right + sideWidth;
                int archTop = bottom - thickness;
                int archShade = archColor;
                int archFog;
                if ((archFog = tunnelFlags[seg] >> 8 & 0xff) != 0) {
                    archShade = blendColors(fogColor, archShade, archFog);
                }
                graphics.setColor(archShade);
                fillRectClipped(outerLeft, archTop, left - outerLeft, bottom - archTop);
                fillRectClipped(right, archTop, outerRight - right, bottom - archTop);
                fillRectClipped(left, archTop, right - left, top - archTop);
            }
            // Actors are clipped only to the game area, not to this segment's clip bottom. The
            // clip bottom is applied again before the prop is drawn.
            setGameClip();
            if (columnCounts[seg] > 0) {
                // Segments past 12 draw no actors.
                if (seg > 12) {
                    continue;
                }
                // low 12 bits: object kind, high bits: index into its array
                for (int index = 0; index < columnCounts[seg]; index++) {
                    short object;
                    // The value 0 is the player. Otherwise the low 12 bits give the kind and the
                    // bits above give the array index, so 0x2002 draws trafficCars[2]. Codes 3, 5 and 6
                    // are compared whole, so they match only with index 0. A kind of 0 with a
                    // nonzero index matches no branch.
                    if ((object = columnSlots[seg][index]) == 0) {
                        player.drawAsPlayer(seg);
                    } else if ((object & 0xfff) == 2) {
                        trafficCars[object >> 12].drawAtSegment(seg);
                    } else if ((object & 0xfff) == 1) {
                        cars[object >> 12].drawAtSegment(seg);
                    } else if (object == 3) {
                        firstPursuer.drawAtSegment(seg);
                    } else if (object == 5) {
                        secondPursuer.drawAtSegment(seg);
                    } else if ((object & 0xfff) == 4) {
                        trackObjects[object >> 12].drawAtSegment(seg);
                    } else if (object == 6) {
                        coin.drawAtSegment(seg);
                    }
                }
            }
            setGameClip();
            intersectClip(0, viewTop, 128, segmentClipBottom[seg] - viewTop);
            // Props use a high nibble of 0x3000 and are drawn only below segment 12.
            if ((wallFlags & 0xf000) == 12288 && seg < 12) {
                int propMirrored = wallFlags & 0x800;
                int prop = wallFlags & 0x7ff;
                short offsetX = placementOffsets[prop];
                int type;
                // A type with bit 7 set is not drawn.
                if (((type = placementTypes[prop] & 0xff) & 0x80) == 0) {
                    int propX = offsetX + segmentX[seg];
                    // The extra 500 keeps the divisor positive for any segment at depth above 0.
                    // This projection uses plain division rather than the 16.16 scale.
                    int propDepth = segmentZ[seg] + 500;
                    int propY = segmentY[seg] + objectHeights[type];
                    if (propDepth > 500) {
                        int screenX = 64 + propX * focalLength / propDepth;
                        int screenY = horizonY - propY * focalLength / propDepth;
                        int size;
                        int width;
                        int height;
                        int anchorX;
                        int anchorY;
                        // sizes below 512 shrink the sprite, 512 and above draw it at full size
                        if ((size = objectSizes[type] * focalLength / propDepth) < 512) {
                            width = frameWidths[5 + type][0] * size >> 9;
                            height = frameHeights[5 + type][0] * size >> 9;
                            anchorX = frameOffsetX[5 + type][0] * size >> 9;
                            anchorY = frameOffsetY[5 + type][0] * size >> 9;
                            // Each dimension is kept at a minimum of 1 pixel, so a distant prop
                            // never vanishes through rounding.
                            if (width < 1) {
                                width = 1;
                            }
                            if (height < 1) {
                                height = 1;
                            }
                        } else {
                            width = frameWidths[5 + type][0];
                            height = frameHeights[5 + type][0];
                            anchorX = frameOffsetX[5 + type][0];
                            anchorY = frameOffsetY[5 + type][0];
                        }
                        // Prop sprites start at sprite slot 5 and always use frame 0. Both the
                        // scaled size and the stored size are passed so the sprite can be
                        // resampled.
                        drawScaledPixels(pixelBuffer, framePixels[5 + type][0], width, height, frameWidths[5 + type][0], frameHeights[5 + type][0], screenX, screenY, anchorX, anchorY, propMirrored,
                                segmentClipBottom[seg]);
                    }
                }
            }
        }
        setGameClip();
    }

    public static Graphics graphics;
    public static int frameCounter;
    public static long frameStartTime;
    public static long lastTickTime;
    public static long elapsedTime;
    public static int frameTime;
    public static int transitionFrames;
    public static boolean frameToggle;
    public static boolean fullRedraw;
    public static int cheatStep;
    public static int splashTimer;
    public static int stepCounter;
    public static int selectedIndex;
    public static int subSelection;
    public static int menuDepth;
    public static boolean slideForward;
    public static boolean forceRedraw;
    public static int[] raceSetup;
    public static int[] screenStack;
    public static int[] selectionStack;
    public static String[] textLines;
    public static Image[] textImages;
    /**
     * One row per tuning slot: the two stats shown for that slot, used as offsets into its stat
     * images.
     */
    public static int[][] tuningSlotStats = {{0, 3}, {0, 3}, {0, 3}, {0, 3}, {1, 3}, {0, 1}, {2, 3}, {0, 3}};
    /**
     * One row per car, one column per option. Each value picks the summary text shown on the last
     * tuning slot.
     */
    public static int[][] tuningSummaryIds = {{0, 1, 0, 0}, {0, 1, 0, 0}, {0, 1, 0, 0}, {0, 1, 0, 0}, {0, 2, 0, 0}, {0, 0, 0, 0},
            {0, 2, 3, 0}, {0, 2, 3, 0}, {0, 2, 3, 0}, {0, 2, 3, 0}};
    public static int loadingPicture;
    public static byte[] loadingText;
    public static byte[] loadingCaptionText;
    public static int resultSceneIndex;
    public static boolean rewardPaid;
    public static boolean cuePending;
    public static int[] raceStats;
    public static boolean quickRace;
    public static boolean vibrationOn;
    public static boolean metricUnits;
    public static int volumeLevel;
    public static int totalScore;
    public static int unlockedCars;
    public static int unlockedTracks;
    public static int unlockedModes;
    public static int newCarsMask;
    public static int cash;
    public static int doubleScoreTimer;
    public static int bonusCount;
    public static int comboTimer;
    public static int driftTimer;
    public static int eventTimer;
    public static int alertCount;
    public static byte currentLap;
    public static long finishHoldTime;
    public static int photoPopupTimer;
    public static boolean photoRequested;
    public static Image speedTrapPhoto;
    public static boolean photoTaken;
    public static String statusText;
    public static LevelData[] spriteSheets;
    public static Image[][] spriteImages;
    public static SpriteAnimation font;
    public static SpriteAnimation spriteDrawer;
    public static SpriteAnimation helpSprite;
    public static SpriteAnimation helpOverlaySprite;
    public static byte racePoints;
    public static boolean firstFrame = true;
    public static int worldTime;
    public static int targetBarWidth;
    public static int slowMotionTimer;
    public static boolean slowMotionActive;
    public static int nitroBarLeft;
    public static short[][] fontMetrics;
    public static byte[][] textTable;
    public static int focalLengthFixed;
    public static int cameraHeight;
    public static int cameraHeightFixed;
    public static int[] lineY;
    public static Image backdrop;
    public static int backdropHeight;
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
    public static int roadTopY;
    public static int[] tunnelLeft;
    public static int[] tunnelRight;
    public static int[] tunnelTop;
    public static Actor player;
    public static int countdownTime;
    public static boolean countdownStarted;
    public static boolean bustActive;
    public static byte bustKind;
    public static int bustTime;
    public static int lapCount;
    /**
     * Difficulty text offset (0-2) for each of the 8 tracks.
     */
    public static byte[] trackDifficulty = {0, 0, 0, 1, 1, 1, 2, 2};
    /**
     * Price of each of the 10 cars. The first three cost nothing.
     */
    /**
     * Reward for racePosition 0, 1 and 2 in mode 0.
     */
    public static int[] placeRewards = {5000, 2500, 1000};
    /**
     * Prize choices for mode 1, chosen on the prize screen.
     */
    public static int[] prizeTable = {10000, 20000, 50000};
    /**
     * Image resource ids per car. Entry 0 holds the body and colour, and entries 2 and 3 hold the
     * parts that tuning reloads.
     */
    public static byte[][] menuCarImageIds = {{55, 56, 57, 58}, {59, 60, 61, 62}, {63, 64}, {65, 66, 67, 68}, {69, 70, 71, 72},
            {73, 74, 75, 76}, {77, 78, 79}, {81, 80}, {83, 82}, {84, 85}};
    /**
     * Read at car * 2 + 1 to pick the goal text shown in mode 1.
     */
    public static byte[] frameKeys;
    public static int screenState;
    public static int screenBeforePause;
    public static int takedownCameraTimer;
    public static boolean blinkVisible;
    /**
     * One row per speed line: an angle index and a length offset.
     */
    public static int[][] speedLines = new int[12][2];

    // Runs one frame of the screen state machine selected by screenState.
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
        // Frame timing: frameTime gets the milliseconds since the previous frame, and every timer
        // in this method is stepped by it.
        frameToggle = !frameToggle;
        elapsedTime = lastTickTime;
        lastTickTime = System.currentTimeMillis();
        frameTime = (int) (lastTickTime - elapsedTime);
        frameStartTime += frameTime;
        frameCounter++;
        // transitionFrames is a per-frame countdown that stops at -1. Screens set it to 11 (or 2) to
        // start a transition, so the frame after that sees 10 (or 1), which is how they detect
        // their first frame.
        if (transitionFrames >= 0) {
            transitionFrames--;
        }
        // Music track 0 is restarted in menu states 5-39, except 11-16, 31 and 32, when the player
        // checks match and no countdown is running.
        if (screenState < 40 && screenState > 4 && (screenState < 11 || screenState > 16) && screenState != 31
                && screenState != 32
                && (!isAnyMusicPlaying() && getCurrentMusic() != 0 && transitionFrames < 0
                        || isAnyMusicPlaying() && getCurrentMusic() == 1 && transitionFrames < 0)) {
            playMidiLoop(0, 1);
        }
        // The car, pre-race and tuning screens (11-16) use track 1 instead.
        if (screenState >= 11 && screenState <= 16 && (!isAnyMusicPlaying() && getCurrentMusic() != 1 && transitionFrames < 0
                || isAnyMusicPlaying() && getCurrentMusic() == 0 && transitionFrames < 0)) {
            playMidiLoop(1, 1);
        }
        screen:
        switch (screenState) {
            case 0:
                screenState = 1;
                stepCounter = 0;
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
                if (fullRedraw) {
                    setClipRect(0, 0, 128, 116);
                    graphics.setColor(0);
                    fillRectClipped(0, 0, 128, 116);
                }
                if (screenState == 1) {
                    if (spriteImages[0][0] == null) {
                        loadImage("/SPRITE.pak", 0, 0, 1);
                    }
                    setClipRect(0, 0, 128, 116);
                    graphics.setColor(0);
                    fillRectClipped(0, 0, 128, 116);
                    drawImageAt(spriteImages[0][0], 64, 58, 3);
                }
                if (screenState != 1 && fullRedraw) {
                    font.levelData = spriteSheets[0];
                    font.variant = 0;
                    drawBytesAt(loadingText, 0, 64, 58, 17);
                }
                // Loading takes 19 steps, one per frame, with stepCounter as the step counter. State 3
                // passes false to loadStage while states 1 and 2 pass true.
                if (stepCounter < 19) {
                    if (screenState == 3) {
                        loadStage(stepCounter++, false);
                    } else {
                        loadStage(stepCounter++, true);
                    }
                    drawProgressBar(65, 104, stepCounter, 19);
                }
                // On the first boot the splash stays up at least 3000 ms from step 2. The move to
                // the next screen is only reached once splashTimer drops below 0.
                if (screenState == 1 && stepCounter == 2) {
                    splashTimer = 3000;
                } else if (screenState == 1 && splashTimer >= 0) {
                    splashTimer -= frameTime;
                } else if (stepCounter == 19) {
                    int nextSelection = 0;
                    if (screenState == 1) {
                        screenState = 4;
                        selectedIndex = 0;
                    } else if (screenState == 3) {
                        screenState = 7;
                        // Leaving help through state 3 puts the main-menu cursor back on entry 4.
                        nextSelection = 4;
                    } else if (screenState == 2) {
                        font.levelData = spriteSheets[1];
                        font.variant = 0;
                        // After a race, rewardPaid marks that a reward was paid. raceSetup[2]
                        // then picks the results screen, and the flag is cleared below.
                        if (rewardPaid) {
                            if (raceSetup[2] == 0) {
                                screenState = 23;
                            } else if (raceSetup[2] == 1) {
                                screenState = 25;
                            } else if (raceSetup[2] == 2) {
                                screenState = 27;
                            } else if (raceSetup[2] == 3) {
                                screenState = 29;
                            }
                            // The music countdown is set to 1 so the music check waits until the
                            // results screen has taken over.
                            transitionFrames = 1;
                        } else if (!quickRace) {
                            screenState = 7;
                            enterSubmenu();
                            menuDepth = 0;
                            screenStack[menuDepth] = screenState;
                            selectionStack[menuDepth] = 0;
                            screenState = 9;
                            enterSubmenu();
                            for (int slot = 0; slot < 12; slot++) {
                                raceSetup[slot] = 0;
                            }
                            loadCroppedImage(1, 1, 1);
                        } else {
                            screenState = 7;
                        }
                        rewardPaid = false;
                    }
                    // Image set 0 is released before the menus load their own images.
                    clearSpriteImages(0);
                    System.gc();
                    // Landing on the main menu resets the screen history so the main menu is its
                    // first entry, and clears every raceSetup slot.
                    if (screenState == 7) {
                        selectedIndex = nextSelection;
                        menuDepth = 0;
                        screenStack[menuDepth] = screenState;
                        selectionStack[menuDepth] = 0;
                        for (int slot = 0; slot < 12; slot++) {
                            raceSetup[slot] = 0;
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
                if (frameKeys[1] < 0) {
                    selectedIndex = selectedIndex == 0 ? 1 : selectedIndex - 1;
                    break;
                }
                if (frameKeys[2] < 0) {
                    selectedIndex = selectedIndex == 1 ? 0 : selectedIndex + 1;
                    break;
                }
                // Entries 7 and 8 both act as confirm. Until one is pressed, nothing is chosen.
                if (frameKeys[7] >= 0 && frameKeys[8] >= 0) {
                    break;
                }
                // Row 0 starts with volume level 2 and row 1 with volume 0.
                if (selectedIndex == 0) {
                    volumeLevel = 2;
                } else {
                    volumeLevel = 0;
                }
                font.levelData = spriteSheets[1];
                font.variant = 0;
                screenState = 5;
                selectedIndex = 0;
                break;
            }
            case 5:
                loadCroppedImage(1, 0, 1);
                clearInput();
                screenState = 6;
                // falls through to the title screen
            case 6:
                setClipRect(0, 0, 128, 116);
                graphics.setColor(0);
                fillRectClipped(0, 0, 128, 0);
                fillRectClipped(0, 103, 128, 12);
                drawImageAt(spriteImages[1][0], 64, 0, 17);
                drawSeparator(0, 108);
                // The prompt shows for four frames and hides for four.
                if ((frameCounter & 4) != 0) {
                    drawBytesAt(textTable[91], 1, 64, 106, 17);
                }
                // Any fresh press leaves the title screen, except entry 9.
                if (anyKeyPressed() && frameKeys[9] == 0) {
                    playMidiLoop(3, 1);
                    screenState = 7;
                    selectedIndex = 0;
                    menuDepth = 0;
                    screenStack[menuDepth] = screenState;
                    for (int slot = 0; slot < 12; slot++) {
                        raceSetup[slot] = 0;
                    }
                    clearSpriteImages(1);
                    System.gc();
                    loadCroppedImage(1, 1, 1);
                }
                break;
            case 7:
                // Rows 0-6 are plain labels and 7-13 the same labels highlighted. The selected row
                // draws from the second set.
                textImages = new Image[14];
                font.levelData = spriteSheets[0];
                font.variant = 0;
                for (int item = 0; item < 7; item++) {
                    textImages[item] = createBytesImage(textTable[2 + item], 0, 20);
                }
                font.levelData = spriteSheets[0];
                font.variant = 2;
                for (int item = 7; item < 14; item++) {
                    textImages[item] = createBytesImage(textTable[2 + item - 7], 0, 20);
                }
                clearInput();
                screenState = 8;
                transitionFrames = 11;
                quickRace = false;
                // falls through to the main menu
            case 8: {
                setClipRect(0, 0, 128, 116);
                graphics.setColor(0);
                fillRectClipped(0, 0, 128, 0);
                fillRectClipped(0, 103, 128, 14);
                drawImageAt(spriteImages[1][0], 64, 0, 17);
                drawSeparator(0, 108);
                drawSoftKeys(-1, 87);
                // The selection slider appears only after the entry transition has finished.
                if (transitionFrames < 1) {
                    drawMenuHighlight(20, 29, fontMetrics[0][1] + 1, true);
                }
                for (int item = 0; item < 7; item++) {
                    int imageIndex = item == selectedIndex ? item + 7 : item;
                    drawImageAt(textImages[imageIndex], 28 + menuSlideOffset(item), 29 + (fontMetrics[0][1] + 1) * item, 6);
                }
                int choice;
                // This code reads a positive result as a confirm and a negative one as a back
                // press. The chosen screen is pushed onto the history.
                if ((choice = handleMenuInput(7, 1)) > 0) {
                    switch (selectedIndex) {
                        case 0:
                            screenState = 40;
                            break;
                        case 1:
                            screenState = 9;
                            break;
                        case 2:
                            screenState = 11;
                            break;
                        case 3:
                            screenState = 21;
                            break;
                        case 4:
                            screenState = 33;
                            break;
                        case 5:
                            screenState = 37;
                            break;
                        case 6:
                            screenState = 39;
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
                        if (frameKeys[5] < 0) {
                            cheatStep++;
                            break;
                        }
                        if (frameKeys[6] >= 0 && frameKeys[6] >= 0 && frameKeys[5] >= 0) {
                            break;
                        }
                        cheatStep = 0;
                        break;
                    case 1:
                        if (frameKeys[6] < 0) {
                            cheatStep++;
                            break;
                        }
                        if (frameKeys[5] >= 0 && frameKeys[6] >= 0 && frameKeys[5] >= 0) {
                            break;
                        }
                        cheatStep = 0;
                        break;
                    case 2:
                        if (frameKeys[6] < 0) {
                            cheatStep++;
                            break;
                        }
                        if (frameKeys[5] >= 0 && frameKeys[6] >= 0 && frameKeys[5] >= 0) {
                            break;
                        }
                        cheatStep = 0;
                        break;
                    case 3:
                        if (frameKeys[5] < 0) {
                            cheatStep++;
                            break;
                        }
                        if (frameKeys[5] >= 0 && frameKeys[6] >= 0 && frameKeys[6] >= 0) {
                            break;
                        }
                        cheatStep = 0;
                        break;
                    case 4:
                        if (frameKeys[5] < 0) {
                            playMidiLoop(3, 1);
                            unlockCheatUsed = true;
                            cheatStep = 0;
                            totalScore = 10000000;
                            unlockedCars = 10;
                            unlockedTracks = 8;
                            unlockedModes = 4;
                            for (int car = 0; car < 10; car++) {
                                // -1 sets all 32 part bits, so every part of every car counts as
                                // owned.
                                ownedParts[car] = -1;
                            }
                            checkUnlocks();
                            break;
                        }
                        if (frameKeys[6] < 0) {
                            playMidiLoop(3, 1);
                            cheatStep = 0;
                            totalScore += 10000;
                            checkUnlocks();
                            break;
                        }
                        if (frameKeys[5] >= 0 && frameKeys[6] >= 0) {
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
                textImages = new Image[13];
                for (int item = 0; item < 4; item++) {
                    // Locked modes get palette 1 and a "~ " prefix, and are drawn 9 px further
                    // left below.
                    if (item < unlockedModes) {
                        font.levelData = spriteSheets[0];
                        font.variant = 0;
                    } else {
                        font.levelData = spriteSheets[0];
                        font.variant = 1;
                    }
                    int textIndex = 10 + item;
                    if (item < unlockedModes) {
                        textImages[item] = createBytesImage(textTable[textIndex], 0, 20);
                    } else {
                        String label = new StringBuffer().append("~ ").append(new String(textTable[textIndex])).toString();
                        textImages[item] = createLabelImage(label, 0, 20);
                    }
                }
                font.levelData = spriteSheets[0];
                font.variant = 2;
                for (int item = 4; item < 8; item++) {
                    textImages[item] = createBytesImage(textTable[10 + item - 4], 0, 20);
                }
                font.levelData = spriteSheets[1];
                font.variant = 0;
                int item;
                for (item = 8; item < 12; item++) {
                    byte[] wrapped = wrapText(textTable[38 + item - 8], 1, 116, 38);
                    textImages[item] = renderTextImage(wrapped, 1, 17, 1);
                }
                font.levelData = spriteSheets[0];
                font.variant = 0;
                textImages[item] = createBytesImage(textTable[9], 0, 20);
                clearInput();
                screenState = 10;
                transitionFrames = 11;
            }
            // falls through to the mode menu
            case 10: {
                setClipRect(0, 0, 128, 116);
                graphics.setColor(0);
                fillRectClipped(0, 0, 128, 0);
                fillRectClipped(0, 103, 128, 14);
                drawImageAt(spriteImages[1][0], 64, 0, 17);
                drawSeparator(0, 73);
                fillRectClipped(0, 74, 128, 33);
                drawSeparator(0, 108);
                drawSoftKeys(83, 87);
                drawImageAt(textImages[12], 64, 19, 17);
                if (transitionFrames < 1) {
                    int descriptionOffset = 5 + (23 - textImages[8 + selectedIndex].getHeight()) / 2;
                    drawMenuHighlight(20, 35, fontMetrics[0][1], true);
                    drawImageAt(textImages[8 + selectedIndex], 64, 73 + descriptionOffset, 17);
                }
                // The selected mode's "new" mark is cleared as soon as the cursor reaches it.
                if ((newModesMask & 1 << selectedIndex) != 0) {
                    newModesMask &= ~(1 << selectedIndex);
                }
                for (int item = 0; item < 4; item++) {
                    int imageIndex = item == selectedIndex ? item + 4 : item;
                    // Other modes still marked new show a blinking marker.
                    if ((newModesMask & 1 << item) != 0 && (frameCounter & 2) != 0) {
                        spriteDrawer.levelData = spriteSheets[3];
                        spriteDrawer.play(14);
                        spriteDrawer.draw(15, 36 + fontMetrics[0][1] * item);
                    }
                    drawImageAt(textImages[imageIndex], 28 + menuSlideOffset(item) - (item < unlockedModes ? 0 : 9),
                            35 + fontMetrics[0][1] * item, 6);
                }
                int choice;
                // Only unlocked modes can be confirmed, through the count passed here.
                if ((choice = handleMenuInput(unlockedModes, 3)) > 0) {
                    switch (selectedIndex) {
                        case 0:
                            screenState = 17;
                            raceSetup[2] = 0;
                            break;
                        case 1:
                            screenState = 19;
                            raceSetup[2] = 1;
                            // Mode 1 and mode 3 pick a random unlocked track. Mode 1 goes to the
                            // prize screen and mode 3 goes straight to the race load.
                            raceSetup[1] = randomRange(0, unlockedTracks);
                            break;
                        case 2:
                            screenState = 17;
                            raceSetup[2] = 2;
                            break;
                        case 3:
                            screenState = 41;
                            raceSetup[2] = 3;
                            raceSetup[1] = randomRange(0, unlockedTracks);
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
                textImages = new Image[17];
                font.levelData = spriteSheets[0];
                font.variant = 0;
                for (int item = 0; item < 10; item++) {
                    // Locked cars show text 93 followed by their price from carUnlockScores.
                    if (item < unlockedCars) {
                        textImages[item] = createBytesImage(textTable[94 + item], 0, 20);
                    } else {
                        String label = new StringBuffer().append(new String(textTable[93])).append(" ")
                                .append(carUnlockScores[item]).append(" $").toString();
                        textImages[item] = createLabelImage(label, 0, 20);
                    }
                }
                font.levelData = spriteSheets[1];
                font.variant = 0;
                for (int item = 10; item < 13; item++) {
                    int textIndex;
                    if ((textIndex = 104 + item - 10) == 107 && !metricUnits) {
                        textIndex++;
                    }
                    textImages[item] = renderTextImage(textTable[textIndex], 1, 20, 2);
                }
                font.levelData = spriteSheets[2];
                font.variant = 0;
                textImages[16] = createLabelImage(new String(new StringBuffer().append(totalScore).append(" $").toString()), 2, 20);
                readInstalledParts();
                selectedIndex = raceSetup[0];
                subSelection = raceSetup[4];
                loadCarSprites();
                clearInput();
                screenState = 12;
                // falls through to the car selection
            case 12: {
                setClipRect(0, 0, 128, 116);
                drawImageAt(spriteImages[1][0], 64, 7, 17);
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
                    // The swatch for subSelection gets the highlighted border.
                    for (int color = 0; color < carData[selectedIndex][0][6]; color++) {
                        graphics.setColor(carData[selectedIndex][33][color]);
                        fillRectClipped(94, 25 + 5 * color, 19, 4);
                        if (color == subSelection) {
                            graphics.setColor(16777215);
                        } else {
                            graphics.setColor(0);
                        }
                        graphics.drawRect(94, 25 + 5 * color, 18, 3);
                    }
                }
                if (selectedIndex == 0) {
                    drawImageAt(textImages[selectedIndex], 14, 6, 6);
                } else {
                    drawImageAt(textImages[selectedIndex], 16, 6, 6);
                }
                drawCar(selectedIndex, 45, 38);
                if (selectedIndex < unlockedCars) {
                    spriteDrawer.levelData = spriteSheets[5 + selectedIndex];
                    spriteDrawer.play(1);
                    if (selectedIndex == 0) {
                        spriteDrawer.draw(-2, 8);
                    } else {
                        spriteDrawer.draw(0, 8);
                    }
                }
                drawSeparator(0, 14);
                spriteDrawer.levelData = spriteSheets[3];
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
                // The stat texts are built once per car and rebuilt after textLines is cleared on a
                // car change.
                if (textLines[0] == null) {
                    updateCarStats(selectedIndex);
                    font.levelData = spriteSheets[1];
                    font.variant = 0;
                    for (int line = 13; line < 16; line++) {
                        textImages[line] = createTextImage(textLines[0 + line - 13], 1, 20, 3);
                    }
                }
                if (selectedIndex < unlockedCars) {
                    spriteDrawer.play(23);
                    spriteDrawer.draw(116, 26);
                    spriteDrawer.play(24);
                    spriteDrawer.draw(116, 35);
                }
                for (int line = 0; line < 3; line++) {
                    drawImageAt(textImages[10 + line], 84, 59 + (fontMetrics[1][1] + 1) * line, 10);
                    drawImageAt(textImages[13 + line], 84 + fontMetrics[0][2], 59 + (fontMetrics[1][1] + 1) * line, 6);
                }
                drawImageAt(textImages[16], 83, 108, 24);
                // When left and right are not pressed, up and down cycle the colour of an unlocked
                // car and reload its image.
                if (frameKeys[3] >= 0 && frameKeys[4] >= 0) {
                    if (frameKeys[1] < 0) {
                        if (selectedIndex >= unlockedCars) {
                            break;
                        }
                        subSelection = subSelection == 0 ? carData[selectedIndex][0][6] - 1 : subSelection - 1;
                        raceSetup[4] = subSelection;
                        loadCroppedImage(menuCarImageIds[selectedIndex][0], subSelection, 1);
                        break;
                    }
                    if (frameKeys[2] < 0) {
                        if (selectedIndex >= unlockedCars) {
                            break;
                        }
                        subSelection = subSelection == carData[selectedIndex][0][6] - 1 ? 0 : subSelection + 1;
                        raceSetup[4] = subSelection;
                        loadCroppedImage(menuCarImageIds[selectedIndex][0], subSelection, 1);
                        break;
                    }
                    if (frameKeys[7] >= 0 && frameKeys[8] >= 0) {
                        if (frameKeys[9] < 0) {
                            // Backing out with a locked car selected falls back to car 0, so
                            // raceSetup[0] never stores a locked car.
                            if (raceSetup[0] >= unlockedCars) {
                                raceSetup[0] = 0;
                            }
                            for (int part = 0; part < menuCarImageIds[selectedIndex].length; part++) {
                                clearSpriteImages(menuCarImageIds[selectedIndex][part]);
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
                    if (screenStack[menuDepth - 1] == 7) {
                        screenState = 15;
                    } else {
                        screenState = 13;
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
                    raceSetup[0] = selectedIndex;
                    raceSetup[4] = subSelection;
                    storeInstalledParts();
                }
                if ((newCarsMask & 1 << selectedIndex) != 0) {
                    newCarsMask &= ~(1 << selectedIndex);
                }
                for (int part = 0; part < menuCarImageIds[selectedIndex].length; part++) {
                    clearSpriteImages(menuCarImageIds[selectedIndex][part]);
                }
                if (frameKeys[3] < 0) {
                    selectedIndex = selectedIndex == 0 ? 9 : selectedIndex - 1;
                } else {
                    selectedIndex = selectedIndex == 9 ? 0 : selectedIndex + 1;
                }
                raceSetup[0] = selectedIndex;
                readInstalledParts();
                subSelection = raceSetup[4];
                loadCarSprites();
                // Clearing textLines makes the stat texts rebuild for the new car.
                for (int line = 0; line < textLines.length; line++) {
                    textLines[line] = null;
                }
                System.gc();
                break;
            }
            case 13:
                textImages = new Image[12];
                font.levelData = spriteSheets[0];
                font.variant = 0;
                for (int item = 0; item < 2; item++) {
                    textImages[item] = createBytesImage(textTable[109 + item], 0, 20);
                }
                font.levelData = spriteSheets[0];
                font.variant = 2;
                for (int item = 2; item < 4; item++) {
                    textImages[item] = createBytesImage(textTable[109 + item - 2], 0, 20);
                }
                font.levelData = spriteSheets[0];
                font.variant = 0;
                textImages[4] = createBytesImage(textTable[94 + raceSetup[0]], 0, 20);
                font.levelData = spriteSheets[1];
                font.variant = 0;
                for (int item = 5; item < 8; item++) {
                    int textIndex;
                    if ((textIndex = 104 + item - 5) == 107 && !metricUnits) {
                        textIndex++;
                    }
                    textImages[item] = renderTextImage(textTable[textIndex], 1, 20, 2);
                }
                font.levelData = spriteSheets[2];
                font.variant = 0;
                textImages[11] = createLabelImage(new String(new StringBuffer().append(totalScore).append(" $").toString()), 2, 20);
                clearInput();
                screenState = 14;
                // falls through to the pre-race menu
            case 14: {
                setClipRect(0, 0, 128, 116);
                drawImageAt(spriteImages[1][0], 64, 7, 17);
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
                drawCar(raceSetup[0], 57, 33);
                spriteDrawer.levelData = spriteSheets[5 + raceSetup[0]];
                spriteDrawer.play(1);
                if (raceSetup[0] == 0) {
                    spriteDrawer.draw(-2, 8);
                } else {
                    spriteDrawer.draw(0, 8);
                }
                if (raceSetup[0] == 0) {
                    drawImageAt(textImages[4], 14, 6, 6);
                } else {
                    drawImageAt(textImages[4], 16, 6, 6);
                }
                drawMenuHighlight(23, 89, fontMetrics[0][1] + 2, true);
                for (int item = 0; item < 2; item++) {
                    int imageIndex = item == selectedIndex ? item + 2 : item;
                    drawImageAt(textImages[imageIndex], 31, 89 + (fontMetrics[0][1] + 2) * item, 6);
                }
                if (textLines[0] == null) {
                    updateCarStats(raceSetup[0]);
                    font.levelData = spriteSheets[1];
                    font.variant = 0;
                    for (int line = 8; line < 11; line++) {
                        textImages[line] = createTextImage(textLines[0 + line - 8], 1, 20, 3);
                    }
                }
                for (int line = 0; line < 3; line++) {
                    drawImageAt(textImages[5 + line], 84, 59 + (fontMetrics[1][1] + 1) * line, 10);
                    drawImageAt(textImages[8 + line], 84 + fontMetrics[0][2], 59 + (fontMetrics[1][1] + 1) * line, 6);
                }
                drawImageAt(textImages[11], 83, 108, 24);
                int choice;
                if ((choice = handleMenuInput(2, 3)) > 0) {
                    switch (selectedIndex) {
                        case 0:
                            screenState = 15;
                            break;
                        case 1:
                            screenState = 41;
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
                textImages = new Image[26];
                font.levelData = spriteSheets[0];
                font.variant = 2;
                for (int item = 0; item < 8; item++) {
                    textImages[item] = createBytesImage(textTable[111 + item], 0, 20);
                }
                font.levelData = spriteSheets[0];
                font.variant = 0;
                textImages[8] = createBytesImage(textTable[94 + raceSetup[0]], 0, 20);
                font.levelData = spriteSheets[1];
                font.variant = 0;
                for (int item = 13; item < 17; item++) {
                    int textIndex;
                    // With imperial units the fourth label uses text 108 in place of 107.
                    if ((textIndex = 104 + item - 13) == 107 && !metricUnits) {
                        textIndex++;
                    }
                    textImages[item] = renderTextImage(textTable[textIndex], 1, 20, 2);
                }
                for (int item = 21; item < 25; item++) {
                    textImages[item] = renderTextImage(textTable[186 + item - 21], 1, 20, 2);
                }
                font.levelData = spriteSheets[2];
                font.variant = 0;
                textImages[25] = createLabelImage(new String(new StringBuffer().append(totalScore).append(" $").toString()), 2, 20);
                clearInput();
                subSelection = raceSetup[4];
                // slideForward is cleared here, and forceRedraw is never cleared in this method.
                slideForward = false;
                forceRedraw = true;
                screenState = 16;
                transitionFrames = 11;
                fullRedraw = true;
                // falls through to the tuning screen
            case 16: {
                setClipRect(0, 0, 128, 116);
                // Between full redraws only the 128 x 24 strip at the top is copied back from the
                // background.
                if (transitionFrames != 10 && !fullRedraw && !forceRedraw) {
                    drawRegionClipped(spriteImages[1][0], 0, 47, 128, 24, 0, 0, 55, 20);
                } else {
                    drawImageAt(spriteImages[1][0], 64, 7, 17);
                }
                if (transitionFrames == 10 || fullRedraw || forceRedraw) {
                    graphics.setColor(0);
                    fillRectClipped(0, 0, 128, 12);
                    fillRectClipped(0, 108, 128, 13);
                    drawSeparator(0, 108);
                    if (screenStack[menuDepth - 1] == 13) {
                        drawSoftKeys(83, 89);
                    } else {
                        drawSoftKeys(83, -1);
                    }
                    drawSeparator(0, 46);
                    drawSeparator(0, 56);
                    drawSeparator(0, 91);
                    graphics.setColor(2894892);
                    fillRectClipped(0, 14, 128, 20);
                    spriteDrawer.levelData = spriteSheets[5 + raceSetup[0]];
                    spriteDrawer.play(1);
                    if (raceSetup[0] == 0) {
                        spriteDrawer.draw(-2, 7);
                    } else {
                        spriteDrawer.draw(0, 7);
                    }
                    drawSeparator(0, 12);
                    drawCar(raceSetup[0], 57, 22);
                    if (raceSetup[0] == 0) {
                        drawImageAt(textImages[8], 14, 2, 6);
                    } else {
                        drawImageAt(textImages[8], 16, 2, 6);
                    }
                    spriteDrawer.levelData = spriteSheets[3];
                    for (int slot = 0; slot < 8; slot++) {
                        if (slot == selectedIndex) {
                            spriteDrawer.variant = 0;
                        } else if (carData[raceSetup[0]][slot * 4 + 1 + 0][0] != 65535) {
                            spriteDrawer.variant = 1;
                        } else {
                            spriteDrawer.variant = 2;
                        }
                        spriteDrawer.play(4 + slot);
                        spriteDrawer.draw(8 + slot * 16, 40);
                    }
                    drawSeparator(0, 34);
                    drawImageAt(textImages[selectedIndex], 12, 50, 6);
                    spriteDrawer.variant = 0;
                    spriteDrawer.play(0);
                    spriteDrawer.draw(12 - fontMetrics[0][2], 51);
                    spriteDrawer.play(1);
                    spriteDrawer.draw(12 + textImages[selectedIndex].getWidth() + fontMetrics[0][2], 51);
                    spriteDrawer.play(23);
                    spriteDrawer.draw(0, 66);
                    spriteDrawer.play(24);
                    spriteDrawer.draw(0, 76);
                    // Option labels are built lazily. The loop stops at the first absent option
                    // (65535).
                    if (textImages[9] == null && carData[raceSetup[0]][selectedIndex * 4 + 1 + 0][0] != 65535) {
                        font.levelData = spriteSheets[1];
                        font.variant = 0;
                        int textIndex;
                        for (int option = 9; option < 13
                                && (textIndex = carData[raceSetup[0]][selectedIndex * 4 + 1 + option - 9][0]) != 65535; option++) {
                            int car = raceSetup[0];
                            // The ownership bit for slot s and option o is s * 4 + o, so 8 slots
                            // use all 32 bits.
                            if ((ownedParts[car] & 1 << selectedIndex * 4 + (option - 9)) != 0) {
                                textImages[option] = renderTextImage(textTable[textIndex], 1, 20, 3);
                            } else {
                                // Prices are stored in thousands. A stored 50 is shown as 50000.
                                int price = carData[raceSetup[0]][selectedIndex * 4 + 1 + option - 9][1] * 1000;
                                String label = new StringBuffer().append(new String(textTable[93]))
                                        .append(" ").append(price).append(" $").toString();
                                textImages[option] = createTextImage(label, 1, 20, 3);
                            }
                        }
                    }
                }
                if (transitionFrames < 1) {
                    graphics.setColor(16095010);
                    fillRectClipped(8, 58 + (fontMetrics[1][1] + 1) * subSelection, textImages[9 + subSelection].getWidth() + 2,
                            textImages[9 + subSelection].getHeight() - 2);
                }
                for (int option = 0; option < 4 && textImages[9 + option] != null; option++) {
                    // Once the transition is over, options whose newPartsMask bit is set blink.
                    // Choosing an option clears its bit.
                    if (transitionFrames >= 0 || (frameCounter & 2) == 0 || (newPartsMask[raceSetup[0]] & 1 << selectedIndex * 4 + option) == 0) {
                        drawImageAt(textImages[9 + option], 9 + menuSlideOffset(option), 56 + (fontMetrics[1][1] + 1) * option, 20);
                    }
                }
                if (transitionFrames == 10 || fullRedraw || forceRedraw) {
                    if (textLines[0] == null) {
                        updateCarStats(raceSetup[0]);
                        font.levelData = spriteSheets[1];
                        font.variant = 0;
                        for (int line = 17; line < 21; line++) {
                            textImages[line] = createTextImage(textLines[0 + line - 17], 1, 20, 3);
                        }
                    }
                    // Slot 7 shows one summary text chosen by tuningSummaryIds for the car and option.
                    // The other slots show the two stats named by tuningSlotStats for that slot.
                    if (selectedIndex == 7) {
                        drawImageAt(textImages[21 + tuningSummaryIds[raceSetup[0]][subSelection]], 64, 90 + fontMetrics[1][1] / 2, 17);
                    } else {
                        for (int row = 0; row < 2; row++) {
                            drawImageAt(textImages[13 + tuningSlotStats[selectedIndex][row]], 64, 90 + fontMetrics[1][1] * row, 24);
                            drawImageAt(textImages[17 + tuningSlotStats[selectedIndex][row]], 64 + fontMetrics[0][2],
                                    90 + fontMetrics[1][1] * row, 20);
                        }
                    }
                    drawImageAt(textImages[25], 83, 108, 24);
                }
                // No input is handled until the slot transition has finished.
                if (transitionFrames >= 0) {
                    break;
                }
                if (frameKeys[3] >= 0 && frameKeys[4] >= 0 && frameKeys[7] >= 0) {
                    if (frameKeys[1] >= 0 && frameKeys[2] >= 0) {
                        if (frameKeys[8] < 0) {
                            // Only a tuning screen opened from the pre-race menu (13) can start
                            // the race.
                            if (screenStack[menuDepth - 1] == 13) {
                                screenState = 41;
                                storeInstalledParts();
                                enterSubmenu();
                                playMidiLoop(3, 1);
                            }
                            break;
                        }
                        if (frameKeys[9] < 0) {
                            storeInstalledParts();
                            leaveSubmenu();
                            playMidiLoop(3, 1);
                        }
                        break;
                    }
                    int car = raceSetup[0];
                    partChange: {
                        if (frameKeys[1] < 0) {
                            // Left moves to the next lower owned option. If that one is not owned,
                            // or the cursor is already on 0, it jumps to the highest option that
                            // exists and is owned.
                            if (subSelection <= 0 || (ownedParts[car] & 1 << selectedIndex * 4 + subSelection - 1) == 0) {
                                subSelection = 3;
                                while (true) {
                                    if (carData[raceSetup[0]][selectedIndex * 4 + 1 + subSelection][0] != 65535
                                            && (ownedParts[car] & 1 << selectedIndex * 4 + subSelection) != 0) {
                                        break partChange;
                                    }
                                    subSelection--;
                                }
                            }
                            subSelection--;
                        } else {
                            if (frameKeys[2] >= 0) {
                                break screen;
                            }
                            // Right moves up only to an existing owned option, and otherwise wraps
                            // to 0.
                            if (subSelection < 3 && carData[raceSetup[0]][selectedIndex * 4 + 1 + subSelection + 1][0] != 65535
                                    && (ownedParts[car] & 1 << selectedIndex * 4 + subSelection + 1) != 0) {
                                subSelection++;
                            } else {
                                subSelection = 0;
                            }
                        }
                    }
                    // raceSetup[4 + slot] stores the chosen option. Slot 0 shares raceSetup[4]
                    // with the colour chosen on the car screen.
                    raceSetup[4 + selectedIndex] = subSelection;
                    newPartsMask[car] &= ~(1 << selectedIndex * 4 + subSelection);
                    // Only slots 0, 2 and 3 reload car images: slot 2 from resource 3, slot 3 from
                    // resource 2, and option 0 of those two loads nothing.
                    if (selectedIndex == 0) {
                        loadCroppedImage(menuCarImageIds[car][0], subSelection, 1);
                    } else if (selectedIndex == 2 && subSelection != 0) {
                        loadCroppedImage(menuCarImageIds[car][3], subSelection - 1, 1);
                    } else if (selectedIndex == 3 && subSelection != 0) {
                        loadCroppedImage(menuCarImageIds[car][2], subSelection - 1, 1);
                    }
                    for (int line = 0; line < textLines.length; line++) {
                        textLines[line] = null;
                    }
                    System.gc();
                    break;
                }
                // Changing slot skips slots with no options and wraps between 0 and 7.
                if (frameKeys[3] < 0) {
                    selectedIndex = selectedIndex == 0 ? 7 : selectedIndex - 1;
                    while (carData[raceSetup[0]][selectedIndex * 4 + 1 + 0][0] == 65535) {
                        selectedIndex = selectedIndex == 0 ? 7 : selectedIndex - 1;
                    }
                } else {
                    selectedIndex = selectedIndex == 7 ? 0 : selectedIndex + 1;
                    while (carData[raceSetup[0]][selectedIndex * 4 + 1 + 0][0] == 65535) {
                        selectedIndex = selectedIndex == 7 ? 0 : selectedIndex + 1;
                    }
                }
                // A stored option that is absent or no longer owned falls back to 0.
                subSelection = raceSetup[4 + selectedIndex];
                int car = raceSetup[0];
                if (carData[raceSetup[0]][selectedIndex * 4 + 1 + subSelection][0] == 65535
                        || (ownedParts[car] & 1 << selectedIndex * 4 + subSelection) == 0) {
                    subSelection = 0;
                }
                transitionFrames = 11;
                for (int line = 0; line < textLines.length; line++) {
                    textLines[line] = null;
                }
                // Option labels are dropped so the new slot builds its own.
                for (int option = 9; option < 13; option++) {
                    textImages[option] = null;
                }
                System.gc();
                break;
            }
            case 17:
                textImages = new Image[41];
                for (int item = 0; item < 8; item++) {
                    if (item < unlockedTracks) {
                        font.levelData = spriteSheets[0];
                        font.variant = 0;
                    } else {
                        font.levelData = spriteSheets[0];
                        font.variant = 1;
                    }
                    int textIndex = 119 + item;
                    if (item < unlockedTracks) {
                        textImages[item] = createBytesImage(textTable[textIndex], 0, 20);
                    } else {
                        String label = new StringBuffer().append("~ ").append(new String(textTable[textIndex])).toString();
                        textImages[item] = createLabelImage(label, 0, 20);
                    }
                }
                font.levelData = spriteSheets[0];
                font.variant = 2;
                for (int item = 8; item < 16; item++) {
                    textImages[item] = createBytesImage(textTable[119 + item - 8], 0, 20);
                }
                font.levelData = spriteSheets[0];
                font.variant = 2;
                for (int item = 16; item < 24; item++) {
                    textImages[item] = createBytesImage(textTable[127 + item - 16], 0, 20);
                }
                font.levelData = spriteSheets[1];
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
                    textImages[item] = createTextImage(label, 1, 20, 2);
                }
                font.levelData = spriteSheets[1];
                font.variant = 0;
                for (int item = 32; item < 40; item++) {
                    int textIndex = 80 + trackDifficulty[item - 32];
                    String label = new StringBuffer().append(new String(textTable[151])).append(" : ")
                            .append(new String(textTable[textIndex])).toString();
                    textImages[item] = createTextImage(label, 1, 20, 2);
                }
                font.levelData = spriteSheets[2];
                font.variant = 0;
                textImages[40] = createLabelImage(new String(new StringBuffer().append(totalScore).append(" $").toString()), 2, 20);
                loadCroppedImage(43, 0, 1);
                clearInput();
                screenState = 18;
                // falls through to the track selection
            case 18: {
                setClipRect(0, 0, 128, 116);
                // The frame is fully redrawn only when no transition is running, on its first
                // frame, or on a full-redraw request.
                if (transitionFrames <= 0 || transitionFrames == 10 || fullRedraw) {
                    graphics.setColor(0);
                    fillRectClipped(0, 0, 128, 0);
                    fillRectClipped(0, 108, 128, 0);
                    drawImageAt(spriteImages[1][0], 64, 7, 17);
                    drawSeparator(0, 108);
                    drawSoftKeys(83, 87);
                    drawSeparator(0, 0);
                    drawSeparator(0, 20);
                    drawSeparator(0, 98);
                }
                if (transitionFrames <= 0) {
                    drawImageAt(spriteImages[4 + selectedIndex][0], 0, 1, 20);
                } else {
                    setClipRect(0, 1, 128, 18);
                    int offset;
                    int upperImage;
                    int lowerImage;
                    if (slideForward) {
                        // The 18 px preview strip scrolls over 11 frames. Example: transitionFrames 5
                        // gives an offset of 8 px.
                        offset = transitionFrames * 18 / 11;
                        upperImage = 4 + (selectedIndex == 7 ? 0 : selectedIndex + 1);
                        lowerImage = 4 + selectedIndex;
                    } else {
                        offset = 18 - transitionFrames * 18 / 11;
                        upperImage = 4 + selectedIndex;
                        lowerImage = 4 + (selectedIndex == 0 ? 7 : selectedIndex - 1);
                    }
                    drawImageAt(spriteImages[upperImage][0], 0, 1 + offset, 36);
                    drawImageAt(spriteImages[lowerImage][0], 0, 1 + offset, 20);
                    setClipRect(0, 0, 128, 116);
                }
                drawImageAt(textImages[16 + selectedIndex], 125, 16, 10);
                if (transitionFrames <= 0 || transitionFrames == 10 || fullRedraw) {
                    drawMenuHighlight(9, 26, fontMetrics[0][1] - 1, selectedIndex < unlockedTracks);
                    drawImageAt(textImages[40], 83, 108, 24);
                    drawImageAt(textImages[32 + selectedIndex], 0, 97, 20);
                    drawImageAt(textImages[24 + selectedIndex], 128, 97, 24);
                    if ((newTracksMask & 1 << selectedIndex) != 0) {
                        newTracksMask &= ~(1 << selectedIndex);
                    }
                    for (int track = 0; track < 8; track++) {
                        // Locked tracks never use the highlighted label, and they are drawn 9 px
                        // further left.
                        int imageIndex = track == selectedIndex && track < unlockedTracks ? track + 8 : track;
                        if ((newTracksMask & 1 << track) != 0 && (frameCounter & 2) != 0) {
                            spriteDrawer.levelData = spriteSheets[3];
                            spriteDrawer.play(14);
                            spriteDrawer.draw(4, 27 + (fontMetrics[0][1] - 1) * track);
                        }
                        drawImageAt(textImages[imageIndex], 17 - (track < unlockedTracks ? 0 : 9),
                                26 + (fontMetrics[0][1] - 1) * track, 6);
                    }
                    if (selectedIndex < unlockedTracks) {
                        spriteDrawer.levelData = spriteSheets[3];
                        spriteDrawer.play(15 + selectedIndex);
                        spriteDrawer.draw(124, 34);
                    }
                }
                int previousTrack = selectedIndex;
                int choice;
                // A confirm on a locked track is ignored. Mode 3 goes to the race load and the
                // other modes go to car selection.
                if ((choice = handleMenuInput(8, 3)) > 0 && selectedIndex < unlockedTracks) {
                    raceSetup[1] = selectedIndex;
                    if (raceSetup[2] == 3) {
                        screenState = 41;
                    } else {
                        screenState = 11;
                    }
                    newTracksMask &= ~(1 << selectedIndex);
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
                if (frameKeys[1] >= 0 && frameKeys[2] >= 0) {
                    break;
                }
                // Moving the cursor swaps the preview image and starts an 11-frame slide. Left/up
                // slides forward.
                transitionFrames = 11;
                clearSpriteImages(43 + previousTrack);
                loadCroppedImage(43 + selectedIndex, 0, 1);
                System.gc();
                if (frameKeys[1] < 0) {
                    slideForward = true;
                    break;
                }
                slideForward = false;
                break;
            }
            case 19: {
                textImages = new Image[7];
                font.levelData = spriteSheets[0];
                font.variant = 0;
                for (int item = 0; item < 3; item++) {
                    String label = new StringBuffer().append("").append(prizeTable[item]).append(" $").toString();
                    textImages[item] = createLabelImage(label, 0, 20);
                }
                font.levelData = spriteSheets[0];
                font.variant = 2;
                int item;
                for (item = 3; item < 6; item++) {
                    String label = new StringBuffer().append("").append(prizeTable[item - 3]).append(" $").toString();
                    textImages[item] = createLabelImage(label, 0, 20);
                }
                font.levelData = spriteSheets[0];
                font.variant = 0;
                textImages[item] = createBytesImage(textTable[34], 0, 20);
                clearInput();
                screenState = 20;
                transitionFrames = 11;
            }
            // falls through to the prize selection
            case 20: {
                setClipRect(0, 0, 128, 116);
                graphics.setColor(0);
                fillRectClipped(0, 0, 128, 0);
                fillRectClipped(0, 103, 128, 14);
                drawImageAt(spriteImages[1][0], 64, 0, 17);
                drawSeparator(0, 108);
                drawSoftKeys(83, 87);
                if (transitionFrames < 1) {
                    drawMenuHighlight(20, 44, fontMetrics[0][1] + 3, true);
                }
                drawImageAt(textImages[6], 64, 28, 17);
                for (int item = 0; item < 3; item++) {
                    int imageIndex = item == selectedIndex ? item + 3 : item;
                    drawImageAt(textImages[imageIndex], 28 + menuSlideOffset(item), 44 + (fontMetrics[0][1] + 3) * item, 6);
                }
                int choice;
                if ((choice = handleMenuInput(3, 3)) > 0) {
                    screenState = 11;
                    // raceSetup[3] is the prize index that mode 1 pays from prizeTable.
                    raceSetup[3] = selectedIndex;
                    enterSubmenu();
                    break;
                }
                if (choice < 0) {
                    leaveSubmenu();
                }
                break;
            }
            case 21:
                textImages = new Image[22];
                font.levelData = spriteSheets[0];
                font.variant = 0;
                for (int item = 0; item < 11; item++) {
                    textImages[item] = createBytesImage(textTable[14 + item], 0, 20);
                }
                font.levelData = spriteSheets[0];
                font.variant = 2;
                for (int item = 11; item < 22; item++) {
                    textImages[item] = createBytesImage(textTable[14 + item - 11], 0, 20);
                }
                clearInput();
                screenState = 22;
                // falls through to the options screen
            case 22: {
                setClipRect(0, 0, 128, 116);
                graphics.setColor(0);
                fillRectClipped(0, 0, 128, 0);
                fillRectClipped(0, 103, 128, 14);
                drawImageAt(spriteImages[1][0], 64, 0, 17);
                drawSeparator(0, 108);
                drawSoftKeys(83, 87);
                drawMenuHighlight(7, 41, fontMetrics[0][1] + 3, false);
                int drawnRows = 0;
                for (int option = 0; option < 3; option++) {
                    int imageIndex = option == selectedIndex ? option + 11 : option;
                    drawImageAt(textImages[imageIndex], 15, 41 + (fontMetrics[0][1] + 3) * option, 6);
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
                        drawImageAt(textImages[imageIndex], 113, 41 + (fontMetrics[0][1] + 3) * option, 10);
                    } else {
                        spriteDrawer.levelData = spriteSheets[3];
                        spriteDrawer.play(1);
                        spriteDrawer.draw(113, 42 + (fontMetrics[0][1] + 3) * option);
                        spriteDrawer.seekAndMeasure(0);
                        int valueRight = 113 - (spriteDrawer.spriteWidth - fontMetrics[0][2]);
                        drawImageAt(textImages[imageIndex], valueRight, 41 + (fontMetrics[0][1] + 3) * option, 10);
                        int arrowX = valueRight - (textImages[imageIndex].getWidth() + fontMetrics[0][2]);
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
                if (choice <= 0 && frameKeys[3] >= 0 && frameKeys[4] >= 0) {
                    break;
                }
                switch (selectedIndex) {
                    case 0:
                        metricUnits = !metricUnits;
                        break;
                    case 1: {
                        int previousVolume = volumeLevel;
                        if (frameKeys[3] < 0) {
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
                // Results become the first entry of the screen history, and raceStats[23] is
                // rebuilt as the running total.
                selectedIndex = 0;
                menuDepth = 0;
                screenStack[menuDepth] = screenState;
                raceStats[23] = 0;
                textImages = new Image[32];
                font.levelData = spriteSheets[0];
                font.variant = 0;
                textImages[0] = createBytesImage(textTable[45], 0, 20);
                textImages[2] = createBytesImage(textTable[48], 0, 20);
                // Mode 3 (state 29) shows text 51 instead of the rank line.
                if (screenState != 29) {
                    int rank = raceStats[22];
                    font.levelData = spriteSheets[1];
                    font.variant = 2;
                    textImages[1] = createTextImage(new StringBuffer().append(new String(textTable[46])).append(" ")
                            .append(new String(textTable[69 + rank])).toString(), 1, 20, 2);
                } else {
                    font.levelData = spriteSheets[1];
                    font.variant = 2;
                    textImages[1] = renderTextImage(textTable[51], 1, 20, 2);
                }
                font.levelData = spriteSheets[1];
                font.variant = 0;
                for (int entry = 0; entry < 8; entry++) {
                    // Entries 0-7 are count/amount pairs in raceStats[0..15], and only
                    // non-zero counts get a row. Mode 3 renames entries 0 and 5.
                    if (raceStats[entry * 2] != 0) {
                        int textIndex;
                        if (screenState == 29 && entry == 0) {
                            textIndex = 66;
                        } else if (screenState == 29 && entry == 5) {
                            textIndex = 67;
                        } else {
                            textIndex = 52 + entry;
                        }
                        String label = new StringBuffer().append(new String(textTable[textIndex])).append(" X ")
                                .append(raceStats[entry * 2]).append(" :").toString();
                        textImages[4 + entry * 2] = createTextImage(label, 1, 20, 2);
                        textImages[4 + entry * 2 + 1] = createTextImage(new StringBuffer().append(raceStats[entry * 2 + 1])
                                .append(" $").toString(), 1, 20, 2);
                        raceStats[23] += raceStats[entry * 2 + 1];
                    }
                }
                // Entries 8-12 are single amounts in raceStats[16..20]. Rows are stored at
                // images[4 + entry * 2].
                for (int entry = 8; entry < 13; entry++) {
                    if (raceStats[16 + (entry - 8)] != 0) {
                        int textIndex;
                        if (screenState == 29 && entry == 12) {
                            textIndex = 68;
                        } else {
                            textIndex = 60 + entry - 8;
                        }
                        String label = new StringBuffer().append(new String(textTable[textIndex])).append(" :").toString();
                        textImages[4 + entry * 2] = createTextImage(label, 1, 20, 2);
                        textImages[4 + entry * 2 + 1] = createTextImage(new StringBuffer().append(raceStats[16 + entry - 8])
                                .append(" $").toString(), 1, 20, 2);
                        raceStats[23] += raceStats[16 + entry - 8];
                    }
                }
                // raceStats[21] is the cash lost in crashes, and it is subtracted from the
                // total.
                if (raceStats[21] != 0) {
                    String label = new StringBuffer().append(new String(textTable[65])).append(" :").toString();
                    textImages[30] = createTextImage(label, 1, 20, 2);
                    textImages[31] = createTextImage(new StringBuffer().append("-").append(raceStats[21]).append(" $")
                            .toString(), 1, 20, 2);
                    raceStats[23] -= raceStats[21];
                }
                font.levelData = spriteSheets[2];
                font.variant = 0;
                textImages[3] = createLabelImage(new String(new StringBuffer().append(raceStats[23]).append(" $").toString()), 2, 20);
                System.gc();
                // The first row shown is the first entry that has an image.
                while (textImages[4 + selectedIndex * 2] == null) {
                    selectedIndex = selectedIndex == 13 ? 0 : selectedIndex + 1;
                }
                resultSceneIndex = randomRange(0, 3);
                loadCroppedImage(1, 1, 1);
                System.gc();
                loadCroppedImage(52 + resultSceneIndex, 0, 1);
                System.gc();
                // Mode 3 loads image 112 in place of the part options.
                if (screenState != 29) {
                    loadCarSprites();
                    System.gc();
                } else {
                    loadCroppedImage(112, 0, 1);
                    System.gc();
                }
                clearInput();
                if (screenState == 23) {
                    screenState = 24;
                } else if (screenState == 27) {
                    screenState = 28;
                } else if (screenState == 29) {
                    screenState = 30;
                }
            }
            // falls through to the results screen
            case 24:
            case 28:
            case 30:
                setClipRect(0, 0, 128, 116);
                drawImageAt(spriteImages[1][0], 64, -2, 17);
                spriteDrawer.levelData = spriteSheets[4];
                spriteDrawer.play(3 + resultSceneIndex);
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
                drawImageAt(textImages[0], 64, -1, 17);
                drawImageAt(textImages[1], 64, 6, 17);
                drawImageAt(textImages[2], 63, 103, 10);
                drawImageAt(textImages[3], 65, 103, 6);
                if (screenState != 30) {
                    drawCar(raceSetup[0], 64, 70);
                } else {
                    spriteDrawer.levelData = spriteSheets[41];
                    spriteDrawer.play(1);
                    spriteDrawer.draw(64, 70);
                }
                spriteDrawer.levelData = spriteSheets[3];
                spriteDrawer.play(0);
                spriteDrawer.draw(7, 94);
                spriteDrawer.play(1);
                spriteDrawer.draw(121, 94);
                drawImageAt(textImages[4 + selectedIndex * 2], 11, 93, 6);
                drawImageAt(textImages[4 + selectedIndex * 2 + 1], 117, 93, 10);
                // The row cursor covers entries 0-13 and skips rows without images in both
                // directions.
                if (frameKeys[3] < 0) {
                    selectedIndex = selectedIndex == 0 ? 13 : selectedIndex - 1;
                    while (textImages[4 + selectedIndex * 2] == null) {
                        selectedIndex = selectedIndex == 0 ? 13 : selectedIndex - 1;
                    }
                    break;
                }
                if (frameKeys[4] < 0) {
                    selectedIndex = selectedIndex == 13 ? 0 : selectedIndex + 1;
                    while (textImages[4 + selectedIndex * 2] == null) {
                        selectedIndex = selectedIndex == 13 ? 0 : selectedIndex + 1;
                    }
                    break;
                }
                if (frameKeys[7] >= 0 && frameKeys[8] >= 0) {
                    break;
                }
                // raceStats[24..27] count new unlocks. With none, the game goes back to the
                // menus; otherwise the unlock screen (31) comes first.
                if (raceStats[24] == 0 && raceStats[26] == 0 && raceStats[27] == 0 && raceStats[25] == 0) {
                    spriteDrawer.currentImage = null;
                    spriteDrawer.levelData = null;
                    clearSpriteImages(55 + raceSetup[0] * 2);
                    clearSpriteImages(52 + resultSceneIndex);
                    clearSpriteImages(112);
                    screenState = 7;
                    enterSubmenu();
                    menuDepth = 0;
                    screenStack[menuDepth] = screenState;
                    selectionStack[menuDepth] = 0;
                    // After a quick race the history stops at the main menu. Otherwise the mode
                    // menu is pushed on top.
                    if (!quickRace) {
                        screenState = 9;
                        enterSubmenu();
                    }
                    break;
                }
                screenState = 31;
                enterSubmenu();
                menuDepth = 0;
                screenStack[menuDepth] = screenState;
                selectionStack[menuDepth] = 0;
                break;
            case 25: {
                selectedIndex = 0;
                menuDepth = 0;
                screenStack[menuDepth] = screenState;
                textImages = new Image[5];
                font.levelData = spriteSheets[0];
                font.variant = 0;
                textImages[0] = createBytesImage(textTable[45], 0, 20);
                textImages[2] = createBytesImage(textTable[49], 0, 20);
                textImages[4] = createBytesImage(textTable[50], 0, 20);
                int rank = raceStats[22];
                font.levelData = spriteSheets[1];
                font.variant = 2;
                textImages[1] = createTextImage(new StringBuffer().append(new String(textTable[46])).append(" ")
                        .append(new String(textTable[69 + rank])).toString(), 1, 20, 3);
                font.levelData = spriteSheets[2];
                font.variant = 0;
                textImages[3] = createLabelImage(new String(new StringBuffer().append(raceStats[23]).append(" $").toString()), 2, 20);
                resultSceneIndex = randomRange(0, 3);
                loadCroppedImage(1, 1, 1);
                System.gc();
                loadCroppedImage(52 + resultSceneIndex, 0, 1);
                System.gc();
                loadCarSprites();
                System.gc();
                clearInput();
                screenState = 26;
            }
            // falls through to the time trial result
            case 26:
                setClipRect(0, 0, 128, 116);
                drawImageAt(spriteImages[1][0], 64, -2, 17);
                spriteDrawer.levelData = spriteSheets[4];
                spriteDrawer.play(3 + resultSceneIndex);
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
                drawImageAt(textImages[0], 64, -1, 17);
                drawImageAt(textImages[1], 64, 6, 17);
                drawImageAt(textImages[2], 63, 103, 10);
                drawImageAt(textImages[3], 65, 103, 6);
                drawImageAt(textImages[4], 64, 88, 17);
                drawCar(raceSetup[0], 64, 70);
                if (frameKeys[7] >= 0 && frameKeys[8] >= 0) {
                    break;
                }
                if (raceStats[24] == 0 && raceStats[26] == 0 && raceStats[27] == 0 && raceStats[25] == 0) {
                    spriteDrawer.currentImage = null;
                    spriteDrawer.levelData = null;
                    clearSpriteImages(55 + raceSetup[0] * 2);
                    clearSpriteImages(52 + resultSceneIndex);
                    screenState = 7;
                    enterSubmenu();
                    menuDepth = 0;
                    screenStack[menuDepth] = screenState;
                    selectionStack[menuDepth] = 0;
                    if (!quickRace) {
                        screenState = 9;
                        enterSubmenu();
                    }
                    break;
                }
                screenState = 31;
                enterSubmenu();
                menuDepth = 0;
                screenStack[menuDepth] = screenState;
                selectionStack[menuDepth] = 0;
                break;
            case 31:
                textImages = new Image[7];
                font.levelData = spriteSheets[0];
                font.variant = 0;
                textImages[0] = createBytesImage(textTable[45], 0, 20);
                textImages[1] = createBytesImage(textTable[47], 0, 20);
                font.levelData = spriteSheets[2];
                font.variant = 0;
                textImages[2] = createLabelImage(new String(new StringBuffer().append(totalScore).append(" $").toString()), 2, 20);
                font.levelData = spriteSheets[0];
                font.variant = 2;
                for (int unlock = 0; unlock < 4; unlock++) {
                    int amount;
                    if ((amount = raceStats[24 + unlock]) != 0) {
                        String prefix = new StringBuffer().append("").append(amount).append(" ").toString();
                        String label;
                        // An amount above 1 uses the plural text at 76 onward, and 1 uses the
                        // singular text at 72 onward.
                        if (amount > 1) {
                            label = new StringBuffer().append(prefix).append(new String(textTable[76 + unlock])).toString();
                        } else {
                            label = new StringBuffer().append(prefix).append(new String(textTable[72 + unlock])).toString();
                        }
                        textImages[3 + unlock] = createLabelImage(label, 0, 20);
                    }
                }
                playMidiLoop(2, 1);
                clearInput();
                screenState = 32;
                // falls through to the unlock screen
            case 32:
                setClipRect(0, 0, 128, 116);
                drawImageAt(spriteImages[1][0], 64, -2, 17);
                spriteDrawer.levelData = spriteSheets[4];
                spriteDrawer.play(3 + resultSceneIndex);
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
                drawImageAt(textImages[0], 64, 3, 17);
                if ((frameCounter & 2) != 0) {
                    int row = 0;
                    for (int unlock = 0; unlock < 4; unlock++) {
                        if (textImages[3 + unlock] != null) {
                            drawImageAt(textImages[3 + unlock], 64, 66 + (fontMetrics[0][1] - 1) * row, 3);
                            row++;
                        }
                    }
                }
                drawImageAt(textImages[1], 63, 102, 10);
                drawImageAt(textImages[2], 65, 103, 6);
                if (frameKeys[7] >= 0 && frameKeys[8] >= 0) {
                    break;
                }
                playMidiLoop(3, 1);
                spriteDrawer.currentImage = null;
                spriteDrawer.levelData = null;
                clearSpriteImages(55 + raceSetup[0] * 2);
                clearSpriteImages(52 + resultSceneIndex);
                clearSpriteImages(112);
                screenState = 7;
                enterSubmenu();
                menuDepth = 0;
                screenStack[menuDepth] = screenState;
                selectionStack[menuDepth] = 0;
                if (!quickRace) {
                    screenState = 9;
                    enterSubmenu();
                }
                break;
            case 33:
                setClipRect(0, 0, 128, 116);
                graphics.setColor(0);
                fillRectClipped(0, 0, 128, 116);
                font.levelData = spriteSheets[0];
                font.variant = 0;
                drawBytesAt(textTable[0], 0, 64, 58, 17);
                // The wrapped text is kept so full redraws of the loading screen can show it
                // again.
                loadingText = wrapText(textTable[0], 0, 128, 16);
                playMidiLoop(0, 1);
                drawProgressBar(65, 104, 0, 14);
                unloadStage(false);
                stepCounter = 0;
                screenState = 34;
                break;
            case 34:
                if (fullRedraw) {
                    setClipRect(0, 0, 128, 116);
                    graphics.setColor(0);
                    fillRectClipped(0, 0, 128, 116);
                    font.levelData = spriteSheets[0];
                    font.variant = 0;
                    drawBytesAt(loadingText, 0, 64, 58, 17);
                }
                // Help loads in 14 steps, one per frame.
                loadHelpStep(stepCounter++);
                drawProgressBar(65, 104, stepCounter, 14);
                clearKeyStates();
                if (stepCounter == 14) {
                    clearInput();
                    screenState = 36;
                    selectedIndex = 0;
                    // A countdown of 2 makes the page text draw on the next frame, when it reads
                    // 1.
                    transitionFrames = 2;
                    helpSprite.levelData = spriteSheets[17];
                    helpSprite.play(32);
                    helpOverlaySprite.finished = true;
                }
                break;
            case 35:
                setClipRect(0, 0, 128, 116);
                graphics.setColor(0);
                fillRectClipped(0, 0, 128, 116);
                font.levelData = spriteSheets[0];
                font.variant = 0;
                drawBytesAt(textTable[0], 0, 64, 58, 17);
                loadingText = wrapText(textTable[0], 0, 128, 16);
                releaseHelpSprites();
                stepCounter = 0;
                screenState = 3;
                break;
            case 36:
                setClipRect(0, 0, 128, 116);
                // The text panel is redrawn only on a page change or a full-redraw request. The
                // animation strip below is redrawn every frame.
                if (transitionFrames == 1 || fullRedraw) {
                    graphics.setColor(0);
                    fillRectClipped(0, 0, 128, 0);
                    fillRectClipped(0, 103, 128, 14);
                    drawImageAt(spriteImages[1][0], 64, 0, 17);
                    drawSeparator(0, 108);
                    drawSoftKeys(83, -1);
                    drawSeparator(0, 69);
                    drawSeparator(0, 97);
                    font.levelData = spriteSheets[1];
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
                if (!helpOverlaySprite.finished) {
                    switch (selectedIndex) {
                        case 5:
                        case 6:
                        case 7:
                            helpOverlaySprite.draw(64, 85);
                            break;
                        default:
                            helpOverlaySprite.draw(64, 79);
                            break;
                    }
                }
                if (transitionFrames == 1 || fullRedraw) {
                    setClipRect(0, 0, 128, 116);
                    spriteDrawer.levelData = spriteSheets[3];
                    if (selectedIndex != 0) {
                        spriteDrawer.play(0);
                        spriteDrawer.draw(11, 46);
                    }
                    if (selectedIndex != 8) {
                        spriteDrawer.play(1);
                        spriteDrawer.draw(117, 46);
                    }
                }
                if (frameKeys[3] >= 0 && frameKeys[4] >= 0) {
                    if (frameKeys[9] < 0) {
                        screenState = 35;
                        playMidiLoop(3, 1);
                    }
                    break;
                }
                transitionFrames = 2;
                if (frameKeys[3] < 0) {
                    // Help pages stop at 0 and 8 rather than wrapping.
                    selectedIndex = selectedIndex == 0 ? 0 : selectedIndex - 1;
                } else if (frameKeys[4] < 0) {
                    selectedIndex = selectedIndex == 8 ? 8 : selectedIndex + 1;
                }
                switch (selectedIndex) {
                    case 0:
                        helpSprite.levelData = spriteSheets[17];
                        helpSprite.play(32);
                        helpOverlaySprite.finished = true;
                        break;
                    case 1:
                        helpSprite.levelData = spriteSheets[17];
                        helpSprite.play(33);
                        helpOverlaySprite.levelData = spriteSheets[16];
                        helpOverlaySprite.play(6);
                        break;
                    case 2:
                        helpSprite.levelData = spriteSheets[17];
                        helpSprite.play(34);
                        helpOverlaySprite.levelData = spriteSheets[15];
                        helpOverlaySprite.play(24);
                        break;
                    case 3:
                        helpSprite.levelData = spriteSheets[17];
                        helpSprite.play(35);
                        helpOverlaySprite.levelData = spriteSheets[15];
                        helpOverlaySprite.play(23);
                        break;
                    case 4:
                        helpSprite.levelData = spriteSheets[30];
                        helpSprite.play(5);
                        helpOverlaySprite.finished = true;
                        break;
                    case 5:
                        helpSprite.levelData = spriteSheets[31];
                        helpSprite.play(39);
                        helpOverlaySprite.levelData = spriteSheets[31];
                        helpOverlaySprite.play(40);
                        break;
                    case 6:
                        helpSprite.levelData = spriteSheets[31];
                        helpSprite.play(41);
                        helpOverlaySprite.finished = true;
                        break;
                    case 7:
                        helpSprite.levelData = spriteSheets[31];
                        helpSprite.play(42);
                        helpOverlaySprite.levelData = spriteSheets[31];
                        helpOverlaySprite.play(43);
                        break;
                    case 8:
                        helpSprite.levelData = spriteSheets[15];
                        helpSprite.play(25);
                        helpOverlaySprite.finished = true;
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
                textImages = new Image[visibleLines = 74 / fontMetrics[1][1] + 1];
                lineY = new int[visibleLines];
                stepCounter = 0;
                font.levelData = spriteSheets[1];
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
                // Each entry takes one line plus one per newline in it. The count sizes textLines.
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
                textLines = new String[lineCount];
                int lineIndex = 0;
                int segmentStart = 0;
                int segmentEnd = 0;
                for (int entry = 0; entry < paragraphs.length; entry++) {
                    if (paragraphs[entry] == null) {
                        textLines[lineIndex++] = null;
                    } else {
                        int start;
                        int newline;
                        // Entries are split at newlines, and text after the last newline becomes
                        // its own line.
                        for (start = 0; (newline = paragraphs[entry].indexOf(10, start)) != -1; start = newline + 1) {
                            textLines[lineIndex++] = paragraphs[entry].substring(start, newline);
                        }
                        if (start < paragraphs[entry].length()) {
                            int length = paragraphs[entry].length();
                            textLines[lineIndex++] = paragraphs[entry].substring(start, length);
                        }
                    }
                }
                for (int entry = 0; entry < paragraphs.length; entry++) {
                    paragraphs[entry] = null;
                }
                System.gc();
                // Lines stack from y 104, each below the height of the one above.
                for (int line = 0; line < textImages.length; line++) {
                    if (line == 0) {
                        lineY[line] = 104;
                    } else if (textImages[line - 1] != null) {
                        lineY[line] = lineY[line - 1] + textImages[line - 1].getHeight();
                    } else {
                        lineY[line] = lineY[line - 1] + fontMetrics[1][1];
                    }
                    if (textLines[stepCounter] != null) {
                        textImages[line] = createTextImage(textLines[stepCounter], 1, 17, 3);
                    } else {
                        textImages[line] = null;
                    }
                    stepCounter++;
                }
                clearInput();
                screenState = 38;
            }
            // falls through to the scrolling credits
            case 38:
                setClipRect(0, 0, 128, 116);
                graphics.setColor(0);
                fillRectClipped(0, 0, 128, 0);
                fillRectClipped(0, 103, 128, 14);
                drawImageAt(spriteImages[1][0], 64, 0, 17);
                drawSeparator(0, 108);
                drawSoftKeys(102, -1);
                font.levelData = spriteSheets[1];
                font.variant = 0;
                setClipRect(0, 30, 128, 74);
                for (int line = 0; line < textImages.length; line++) {
                    if (textImages[line] != null) {
                        drawImageAt(textImages[line], 64, lineY[line], 17);
                    }
                    // Lines rise 2 px per frame. A line whose bottom passes y 30 moves below the
                    // line before it and takes the next message.
                    lineY[line] -= 2;
                    int lineBottom;
                    if (textImages[line] != null) {
                        lineBottom = lineY[line] + textImages[line].getHeight() + 1;
                    } else {
                        lineBottom = lineY[line] + fontMetrics[1][1] + 1;
                    }
                    if (lineBottom < 30) {
                        int previous = line == 0 ? textImages.length - 1 : line - 1;
                        if (textImages[previous] != null) {
                            lineY[line] = lineY[previous] + textImages[previous].getHeight() + 1;
                        } else {
                            lineY[line] = lineY[previous] + fontMetrics[1][1] + 1;
                        }
                        if (textLines[stepCounter] != null) {
                            textImages[line] = createTextImage(new StringBuffer().append(textLines[stepCounter]).append(" ").toString(), 1, 17, 3);
                        } else {
                            textImages[line] = null;
                        }
                        // The message cursor wraps, so the credits loop forever.
                        stepCounter = stepCounter == textLines.length - 1 ? 0 : stepCounter + 1;
                    }
                }
                // Leaving reloads text table 0, which the rest of the game reads.
                if (frameKeys[9] < 0) {
                    unloadText();
                    textTable = loadTextTable(0);
                    lineY = null;
                    leaveSubmenu();
                    playMidiLoop(3, 1);
                }
                break;
            case 39: {
                if (fullRedraw) {
                    selectedIndex = 0;
                }
                setClipRect(0, 0, 128, 116);
                graphics.setColor(0);
                fillRectClipped(0, 0, 128, 116);
                drawImageAt(spriteImages[1][0], 64, 0, 17);
                drawSeparator(0, 108);
                drawSoftKeys(83, 87);
                drawBytesAt(textTable[92], 0, 64, 29, 17);
                drawMenuHighlight(49, 51, fontMetrics[0][1] + 1, true);
                for (int option = 0; option < 2; option++) {
                    if (option == selectedIndex) {
                        font.levelData = spriteSheets[0];
                        font.variant = 2;
                    } else {
                        font.levelData = spriteSheets[0];
                        font.variant = 0;
                    }
                    drawBytesAt(textTable[85 + option], 0, 57, 51 + (fontMetrics[0][1] + 1) * option, 6);
                }
                int choice;
                if ((choice = handleMenuInput(2, 3)) > 0) {
                    if (selectedIndex == 1) {
                        // Confirming row 1 sets the state to -1, which matches no case in this
                        // method.
                        screenState = -1;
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
                quickRace = true;
                raceSetup[2] = 0;
                raceSetup[0] = randomRange(0, unlockedCars);
                raceSetup[1] = randomRange(0, unlockedTracks);
                readInstalledParts();
                screenState = 41;
                // falls through to the race loading screen
            case 41: {
                int sceneIndex;
                // loadingPicture keeps the random scene so full redraws in state 42 repeat it.
                loadingPicture = sceneIndex = randomRange(0, 3);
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
                spriteDrawer.levelData = spriteSheets[4];
                spriteDrawer.play(0 + sceneIndex);
                spriteDrawer.draw(148, 74);
                font.levelData = spriteSheets[1];
                font.variant = 1;
                drawBytesAt(textTable[42 + sceneIndex], 1, 64, 94, 17);
                // The loading tip depends on the mode: a random one of 35-38 for mode 0, then 39,
                // 40 and 41. Anything above 41 is held at 41.
                if (raceSetup[2] == 0) {
                    sceneIndex = 35 + randomRange(0, 4);
                } else if (raceSetup[2] == 1) {
                    sceneIndex = 39;
                } else if (raceSetup[2] == 2) {
                    sceneIndex = 40;
                } else if (raceSetup[2] == 3) {
                    sceneIndex = 41;
                }
                if (sceneIndex > 41) {
                    sceneIndex = 41;
                }
                byte[] tipText = wrapText(textTable[sceneIndex], 1, 68, 65);
                loadingText = wrapText(textTable[sceneIndex], 1, 68, 65);
                loadingCaptionText = wrapText(textTable[42 + loadingPicture], 1, 128, 8);
                font.levelData = spriteSheets[1];
                font.variant = 0;
                drawAlignedText(tipText, 1, 41, 49, 3, 1);
                drawProgressBar(42, 92, 0, 24);
                playMidiLoop(0, 1);
                // Records are synced, and everything held by the menus is released before the race
                // loads.
                syncRecords(true);
                releaseAll();
                stepCounter = 0;
                screenState = 42;
                break;
            }
            case 42:
                if (fullRedraw) {
                    setClipRect(0, 0, 128, 116);
                    graphics.setColor(0);
                    fillRectClipped(0, 0, 128, 116);
                    loadCroppedImage(52 + loadingPicture, 0, 1);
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
                    spriteDrawer.levelData = spriteSheets[4];
                    spriteDrawer.play(0 + loadingPicture);
                    spriteDrawer.draw(148, 74);
                    font.levelData = spriteSheets[1];
                    font.variant = 1;
                    drawBytesAt(loadingCaptionText, 1, 64, 94, 17);
                    font.levelData = spriteSheets[1];
                    font.variant = 0;
                    drawAlignedText(loadingText, 1, 41, 49, 3, 1);
                    playMidiLoop(0, 1);
                }
                // Load steps run one per frame until runLoadStep returns false. The race then
                // enters state 45 with all progress values cleared.
                if (!runLoadStep(stepCounter++)) {
                    cuePending = true;
                    screenState = 45;
                    font.levelData = spriteSheets[0];
                    font.variant = 0;
                    for (int entry = 0; entry < raceStats.length; entry++) {
                        raceStats[entry] = 0;
                    }
                    clearInput();
                }
                clearKeyStates();
                drawProgressBar(42, 92, stepCounter, 24);
                break;
            case 43:
                setClipRect(0, 0, 128, 116);
                graphics.setColor(0);
                fillRectClipped(0, 0, 128, 116);
                drawBytesAt(textTable[0], 0, 64, 58, 17);
                loadingText = wrapText(textTable[0], 0, 128, 16);
                releaseAll();
                drawProgressBar(65, 104, 0, 19);
                stepCounter = 0;
                // After a race the menu assets reload through state 2, which picks the next
                // screen.
                screenState = 2;
                break;
            case 44:
            case 45:
            case 46:
            case 47: {
                // inMenu is 1 for the pause menu (46) and its confirm box (47). In those states
                // the world does not advance, but the scene is still drawn when a full redraw is
                // requested.
                int inMenu = screenState != 46 && screenState != 47 ? 0 : 1;
                int mode = raceSetup[2];
                // The finish hold runs only once the race is over (currentLap past lapCount, or
                // mode 3 with isChaseOver()) and player.speed is 0. Payout waits until neither
                // result jingle (4 or 5) is playing and more than 5000 ms have gone by in
                // finishHoldTime.
                if (inMenu == 0
                        && (mode == 3 && isChaseOver() || mode != 3 && currentLap > lapCount)
                        && player.speed == 0) {
                    if (!isMusicPlaying(4) && !isMusicPlaying(5) && finishHoldTime > 5000L) {
                        if (mode == 1) {
                            // Mode 1 pays only when racePosition is 0. The amount is the prizeTable
                            // entry picked on the prize screen (raceSetup[3]), and it replaces
                            // cash rather than adding to it.
                            if (racePosition + 1 == 1) {
                                rewardPaid = true;
                                cash = prizeTable[raceSetup[3]];
                                totalScore += cash;
                                raceStats[23] = cash;
                            } else {
                                rewardPaid = false;
                            }
                        } else if (mode == 2) {
                            // Mode 2 tiers by racePoints: 10 and up adds 10000 (rank 0), 8-9 adds
                            // 5000 (rank 1), and 6-7 adds 2500 (rank 2). Fewer than 6 pays nothing
                            // and leaves rewardPaid false.
                            if (racePoints >= 10) {
                                cash += 10000;
                                totalScore += cash;
                                rewardPaid = true;
                                raceStats[20] = 10000;
                                raceStats[23] = cash;
                                raceStats[22] = 0;
                            } else if (racePoints >= 8) {
                                cash += 5000;
                                totalScore += cash;
                                rewardPaid = true;
                                raceStats[20] = 5000;
                                raceStats[23] = cash;
                                raceStats[22] = 1;
                            } else if (racePoints >= 6) {
                                cash += 2500;
                                totalScore += cash;
                                rewardPaid = true;
                                raceStats[20] = 2500;
                                raceStats[23] = cash;
                                raceStats[22] = 2;
                            } else {
                                rewardPaid = false;
                            }
                        } else if (mode == 0) {
                            // racePosition + 1 <= 3 means racePosition is 0, 1 or 2. Those index
                            // placeRewards, adding 5000, 2500 or 1000 to cash.
                            if (racePosition + 1 <= 3) {
                                cash += placeRewards[racePosition];
                                totalScore += cash;
                                raceStats[22] = racePosition;
                                raceStats[23] = cash;
                                raceStats[20] = placeRewards[racePosition];
                                rewardPaid = true;
                            } else {
                                rewardPaid = false;
                            }
                        } else if (mode == 3) {
                            // Mode 3 pays a flat 5000 only when Actor.upgradeLevels[0][4] has
                            // reached 0 or below.
                            if (Actor.rivalRows[0][4] <= 0) {
                                cash += 5000;
                                totalScore += cash;
                                raceStats[22] = 0;
                                raceStats[23] = cash;
                                raceStats[20] = 5000;
                                rewardPaid = true;
                            } else {
                                rewardPaid = false;
                            }
                        } else {
                            rewardPaid = false;
                        }
                        // rewardPaid tells state 2 whether a reward was paid. When it is set,
                        // state 2 opens the results screen for raceSetup[2]; when it is not, it
                        // returns to the menus.
                        screenState = 43;
                        break;
                    }
                    // finishHoldTime only grows while the finish conditions hold, so the 5000 ms
                    // wait starts at the finish rather than at the race start.
                    finishHoldTime += frameTime;
                }
                // While racing normally, cuePending keeps being re-armed. The crash cue and the
                // finish jingle below each clear it, so each plays once when its phase begins.
                if (!bustActive && currentLap <= lapCount) {
                    cuePending = true;
                }
                if ((inMenu == 0 || fullRedraw) && bustActive) {
                    if (!isMusicPlaying(18) && cuePending) {
                        cuePending = false;
                        playMidiLoop(18, 1);
                    }
                    // While bustKind is 2 the crash camera is not prepared and the view is not
                    // shifted up by 21.
                    if (bustKind != 2) {
                        stopShake();
                        setShakeOffset(0, -21);
                    }
                    bustTime += frameTime;
                    // The crash sequence ends at 3500 ms at the earliest, once track 18 has
                    // stopped, and at 5000 ms at the latest.
                    if (bustTime >= 3500 && (!isMusicPlaying(18) || bustTime >= 5000)) {
                        closePlayer();
                        setShakeOffset(0, 0);
                        graphics.setColor(0);
                        setClipRect(0, 0, 128, 116);
                        fillRectClipped(0, 0, 128, 116);
                        // Clearing entry 7 keeps a press made during the crash from acting on the
                        // next frame.
                        frameKeys[7] = 0;
                        player.resetTo(player.column, player.depth);
                        progress = 0;
                        firstPursuer.active = false;
                        secondPursuer.active = false;
                        coin.active = false;
                        bustActive = false;
                        // Half the cash is lost and added to raceStats[21], which the results
                        // screen subtracts from the total. Example: with cash 8000 the overlay
                        // shows 4000, cash becomes 4000, and 4000 is recorded as lost.
                        cash /= 2;
                        raceStats[21] += cash;
                        fullRedraw = true;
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
                        if (mode == 1 && currentLap < 2) {
                            courseOffset += 30;
                            onEvent(26);
                        }
                    } else {
                        // Until the crash sequence ends, the frame time is treated as 0, so every
                        // timer and world update below stands still.
                        frameTime = 0;
                    }
                }
                // step starts as the real frame time in ms. It may be slowed by the nitro effect
                // and is zeroed while a menu overlay is open.
                int step = frameTime;
                // slowMotionTimer counts down by the unscaled frame time, because step is only slowed
                // after this subtraction. The effect therefore lasts a fixed wall-clock time no
                // matter how much it slows the world.
                if (slowMotionTimer > 0 && inMenu == 0) {
                    slowMotionTimer -= step;
                    // The frame on which the timer runs out forces a full redraw and turns
                    // slowMotionActive off. When takedownCameraTimer is still positive, each gauge also gets
                    // 20 more, capped at 84.
                    if (slowMotionTimer <= 0) {
                        fullRedraw = true;
                        slowMotionActive = false;
                        if (takedownCameraTimer > 0) {
                            barWidth += 20;
                            targetBarWidth += 20;
                            animatedBarWidth += 20;
                            if (barWidth > 84) {
                                barWidth = 84;
                            }
                            if (targetBarWidth > 84) {
                                targetBarWidth = 84;
                            }
                            if (animatedBarWidth > 84) {
                                animatedBarWidth = 84;
                            }
                            graphics.setColor(barColor);
                            fillRectClipped(0, 109, 7, 9);
                            spriteDrawer.play(5 + nitroCount);
                            spriteDrawer.draw(62, 43);
                            // The nitro icon only switches to frame 3 when nitroCount grew since
                            // the last time this ran. shownNitroCount is refreshed on every expiry,
                            // so the icon changes once per gain.
                            if (shownNitroCount < nitroCount) {
                                nitroFlashSprite.play(3);
                            }
                            shownNitroCount = nitroCount;
                        }
                    } else {
                        // slow motion while the nitro effect ramps in and out
                        int slowdown = 8192;
                        if (slowMotionTimer >= 1300) {
                            // Example while the effect ramps in: at slowMotionTimer 1800 this gives
                            // 2048, and at slowMotionTimer 1300 it gives 2048 + (500 << 10) / 500 * 6 =
                            // 8192. The shift binds after the subtraction, so the whole difference
                            // is scaled by 1024.
                            slowdown = 2048 + (1800 - slowMotionTimer << 10) / 500 * 6;
                        }
                        // Example while the effect ramps out: at slowMotionTimer 500 this gives 8192,
                        // and at 0 it gives 2048. Between 500 and 1300 the default 8192 stays, so
                        // the middle of the effect is the slowest part.
                        if (slowMotionTimer <= 500) {
                            slowdown = 2048 + (slowMotionTimer << 10) / 500 * 6;
                        }
                        // Only a slowMotionTimer above 1800 can push the value below 2048. The floor of
                        // 1024 means the division below never makes step larger than the real
                        // frame time.
                        if (slowdown < 1024) {
                            slowdown = 1024;
                        }
                        // The world step is scaled by 1024 / slowdown. At 8192 a 40 ms frame
                        // advances the world 5 ms, at 2048 it advances 20 ms, and at 1024 it
                        // advances the full 40 ms.
                        step = (step << 10) / slowdown;
                        slowMotionActive = true;
                    }
                }
                // The boost and enemy timers only run while racing normally, so pausing or
                // crashing does not use them up.
                if (inMenu == 0 && !bustActive && photoPopupTimer > 0) {
                    photoPopupTimer -= step;
                }
                if (inMenu == 0 && !bustActive && doubleScoreTimer > 0) {
                    doubleScoreTimer -= step;
                }
                Graphics screenGraphics = graphics;
                int savedZoom = cameraHeightFixed;
                if (inMenu != 0) {
                    frameTime = 0;
                    step = 0;
                } else {
                    // State 45 runs the world with a step of 0. The scene is projected and drawn,
                    // but nothing moves until the countdown hands over to state 44.
                    if (screenState == 45) {
                        step = 0;
                    }
                    worldTime += step;
                    // messageTimer keeps counting down until it passes -3000 and then stops
                    // changing. Once it goes below 0, messageId becomes 18.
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
                    if (!bustActive) {
                        spawnTrackObjects();
                        for (int index = 0; index < trackObjects.length; index++) {
                            trackObjects[index].update();
                        }
                    }
                    if (photoRequested) {
                        graphics.setColor(16777215);
                        fillRectClipped(0, 21, 128, 80);
                        // Photo frames are rendered into speedTrapPhoto instead of the screen,
                        // translated so the image sits centred above y 101. The camera height is
                        // fixed at 180 (46080 >> 8) for that render.
                        graphics = speedTrapPhoto.getGraphics();
                        graphics.translate(-(64 - speedTrapPhoto.getWidth() / 2), -(101 - speedTrapPhoto.getHeight() - 17));
                        cameraHeightFixed = 46080;
                        cameraHeight = cameraHeightFixed >> 8;
                    }
                    // The grayscale pass runs on the frame after a boss render, because
                    // photoTaken is only set once the offscreen render finishes.
                    if (photoTaken) {
                        toGrayscale(speedTrapPhoto);
                        photoTaken = false;
                    }
                    if (screenState == 45) {
                        step = frameTime;
                    }
                    projectRoad();
                    projectTunnels();
                    updateSpawns(frameTime);
                }
                if (inMenu == 0 || fullRedraw) {
                    setGameClip();
                    // Everything before the backdrop pass is limited to the band between viewTop
                    // and viewBottom.
                    intersectClip(0, viewTop, 128, viewBottom - viewTop);
                    graphics.setColor(groundColor);
                    int fogTop;
                    // fogTop is clamped to the 21-101 game area and never goes below roadTopY.
                    if ((fogTop = backdropY + backdropHeight) > roadTopY) {
                        fogTop = roadTopY;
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
                    // The sky fills only from viewTop down to the horizon, and only when the
                    // horizon is below viewTop.
                    if (backdropY > viewTop) {
                        fillRectClipped(0, viewTop, 128, backdropY - viewTop);
                    }
                    drawRoad();
                    setGameClip();
                    // fill the backdrop around the road segments that cover it
                    int gapLeft = 128;
                    int gapRight = 0;
                    int gapBottom = roadTopY;
                    int drawBottom = roadTopY;
                    if (roadTopY > backdropY + backdropHeight) {
                        drawBottom = gapBottom = backdropY + backdropHeight;
                    }
                    int coverLeft = 0;
                    int coverRight = 128;
                    int coverTop = backdropY;
                    backdrop.getWidth();
                    backdrop.getHeight();
                    backdrop.getWidth();
                    // Segments flagged 2 only shrink the covered rectangle. Segments flagged 1 cut
                    // a gap around themselves, and the backdrop is tiled left of, right of and
                    // above that gap before the rectangle shrinks.
                    for (int segment = 0; segment < visibleSegments; segment++) {
                        if ((tunnelFlags[segment] & 3) != 0) {
                            if ((tunnelFlags[segment] & 3) == 2) {
                                if (tunnelRight[segment] < coverRight) {
                                    coverRight = tunnelRight[segment];
                                }
                                if (tunnelLeft[segment] > coverLeft) {
                                    coverLeft = tunnelLeft[segment];
                                }
                                if (tunnelTop[segment] > coverTop) {
                                    coverTop = tunnelTop[segment];
                                }
                            } else if ((tunnelFlags[segment] & 3) == 1) {
                                int left = tunnelLeft[segment];
                                int right = tunnelRight[segment];
                                int bottom = tunnelBottom[segment];
                                int top = tunnelTop[segment];
                                // The gap is the segment widened on each side by archSideWidth
                                // per mille of its width and raised by archThickness /
                                // tunnelHeight of its height. Example: left 40, right 80 and
                                // archSideWidth 250 give a widening of 10 and a gap from 30 to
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
                                    drawTiledImage(backdrop, backdropX, coverTop - backdropY, coverLeft, coverTop, gapLeft - coverLeft,
                                            drawBottom - coverTop);
                                }
                                // Backdrop strip right of the gap, from the cover top down to
                                // drawBottom.
                                if (coverRight > gapRight) {
                                    drawTiledImage(backdrop, backdropX, coverTop - backdropY, gapRight, coverTop, coverRight - gapRight,
                                            drawBottom - coverTop);
                                }
                                // Backdrop strip above the gap, across the whole covered width.
                                if (coverTop < gapBottom) {
                                    drawTiledImage(backdrop, backdropX, coverTop - backdropY, coverLeft, coverTop, coverRight - coverLeft,
                                            gapBottom - coverTop);
                                }
                                if (tunnelRight[segment] < coverRight) {
                                    coverRight = tunnelRight[segment];
                                }
                                if (tunnelLeft[segment] > coverLeft) {
                                    coverLeft = tunnelLeft[segment];
                                }
                                if (tunnelTop[segment] > coverTop) {
                                    coverTop = tunnelTop[segment];
                                }
                                // The gap is reset after each flag-1 segment, so the next
                                // segment's gap starts fresh inside the narrowed cover.
                                gapLeft = 128;
                                gapRight = 0;
                                gapBottom = roadTopY;
                                if (roadTopY > backdropY + backdropHeight) {
                                    gapBottom = backdropY + backdropHeight;
                                }
                            }
                        }
                    }
                    // The last strip fills above any remaining gap after the final segment.
                    if (coverTop < gapBottom) {
                        drawTiledImage(backdrop, backdropX, coverTop - backdropY, coverLeft, coverTop, coverRight - coverLeft,
                                gapBottom - coverTop);
                    }
                    // No objects are sorted on the very first race frame, or while a menu overlay
                    // is open without a full redraw.
                    if (inMenu != 0 && !fullRedraw || firstFrame) {
                        firstFrame = false;
                    } else {
                        // sort every visible object into its road column, nearest drawn last
                        if (!bustActive) {
                            for (int index = 0; index < trackObjects.length; index++) {
                                if (trackObjects[index].active) {
                                    int column;
                                    // Columns are counted from trackPosition and wrap at
                                    // segmentCount. Example: with segmentCount 200, trackPosition
                                    // 195 and column 3, the object lands in column 8.
                                    if ((column = trackObjects[index].column - trackPosition) < 0) {
                                        column = trackObjects[index].column + segmentCount - trackPosition;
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
                                        columnSlots[column][slot] = (short) (trackObjects[index].type + (index << 12));
                                        columnDepths[column][slot] = trackObjects[index].depth;
                                        columnCounts[column]++;
                                    }
                                }
                            }
                        }
                        if (currentLap <= lapCount && coin.active) {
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
                        for (int index = 0; index < trafficCars.length; index++) {
                            if (trafficCars[index].active) {
                                int column;
                                if ((column = trafficCars[index].column - trackPosition) < 0) {
                                    column = trafficCars[index].column + segmentCount - trackPosition;
                                }
                                short slot;
                                if (column >= 0 && column < visibleSegments
                                        && (slot = columnCounts[column]) < columnSlots[column].length) {
                                    columnSlots[column][slot] = (short) (trafficCars[index].type + (index << 12));
                                    columnDepths[column][slot] = trafficCars[index].depth;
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
                        if (currentLap <= lapCount && firstPursuer.active) {
                            int column;
                            if ((column = firstPursuer.column - trackPosition) < 0) {
                                column = firstPursuer.column + segmentCount - trackPosition;
                            }
                            short slot;
                            if (column >= 0 && column < visibleSegments
                                    && (slot = columnCounts[column]) < columnSlots[column].length) {
                                columnSlots[column][slot] = (short) firstPursuer.type;
                                columnDepths[column][slot] = firstPursuer.depth;
                                columnCounts[column]++;
                            }
                        }
                        if (currentLap <= lapCount && secondPursuer.active) {
                            int column;
                            if ((column = secondPursuer.column - trackPosition) < 0) {
                                column = secondPursuer.column + segmentCount - trackPosition;
                            }
                            short slot;
                            if (column >= 0 && column < visibleSegments
                                    && (slot = columnCounts[column]) < columnSlots[column].length) {
                                columnSlots[column][slot] = (short) secondPursuer.type;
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
                    // Speed lines are drawn only while player.speed is above player.speeds[1] and
                    // no crash is running.
                    if (!bustActive && player.speed > player.speeds[1]) {
                        setGameClip();
                        intersectClip(1, 22, 126, 78);
                        for (int speedLine = 0; speedLine < 12; speedLine++) {
                            int dx = -(sin(speedLines[speedLine][0]) >> 4);
                            int dy = (cos(speedLines[speedLine][0]) >> 4);
                            // The line gets longer as viewOffset drops. The table's second value
                            // adds a fixed length per line.
                            int length = (60 - viewOffset + speedLines[speedLine][1]) / 10;
                            if (speedLines[speedLine][0] >= 78 && speedLines[speedLine][0] <= 177) {
                                graphics.setColor(speedLineColor);
                            } else {
                                graphics.setColor(speedLineColorAlt);
                            }
                            // The lookups are scaled down by 256 here, so a lookup value of 256
                            // puts the inner end 20 px from the point (64, 64 + viewOffset). Only
                            // the outer end is shifted by curveAmount.
                            graphics.drawLine(64 + (dx * 20 >> 8),
                                    64 + viewOffset + (dy * 20 >> 8),
                                    64 + curveAmount + (dx * length >> 8),
                                    64 + viewOffset + (dy * length >> 8));
                        }
                        redrawPlayerCar();
                    }
                    if (photoRequested) {
                        photoTaken = true;
                        // The translate is undone on the offscreen Graphics before graphics is
                        // pointed back at the screen. Reversing the two would shift the screen
                        // context instead.
                        graphics.translate(64 - speedTrapPhoto.getWidth() / 2, 101 - speedTrapPhoto.getHeight() - 17);
                        drawNumberWithUnit(toDisplaySpeed(player.speed), 0, 0, 0, 20, 4);
                        // The zoom saved before the offscreen render is restored here, so the boss
                        // render never changes the race camera.
                        graphics = screenGraphics;
                        cameraHeightFixed = savedZoom;
                        cameraHeight = cameraHeightFixed >> 8;
                    }
                    if (photoPopupTimer > 0 && !photoRequested && !bustActive) {
                        setGameClip();
                        int slideX = 0;
                        int slideY = 0;
                        // Popup slide: with more than 3000 ms left it rises from above,
                        // (photoPopupTimer - 3000) / 10 px, so 3500 gives 50 px. Below 1000 ms it
                        // slides right, (1000 - photoPopupTimer) / 10 px, so 500 gives 50 px.
                        if (photoPopupTimer < 1000) {
                            slideX = (1000 - photoPopupTimer) / 10;
                        } else if (photoPopupTimer > 3000) {
                            slideY = (photoPopupTimer - 3000) / 10;
                        }
                        graphics.setColor(16777215);
                        fillRectClipped(61 + slideX, 22 - slideY, speedTrapPhoto.getWidth() + 4, speedTrapPhoto.getHeight() + 4);
                        drawImageAt(speedTrapPhoto, 63 + slideX, 24 - slideY, 20);
                        fillRectClipped(61 + slideX, 22 - slideY + speedTrapPhoto.getHeight() + 4, 65, 7);
                        String bonusLabel;
                        drawTextAt(bonusLabel = new StringBuffer().append("+ ").append(trapReward).append(" $").toString(),
                                0,
                                61 + (4 + speedTrapPhoto.getWidth() >> 1) + slideX,
                                22 + speedTrapPhoto.getHeight() + 2 + 7 - slideY, 33);
                    }
                    photoRequested = false;
                    // The camera blend runs only during the live race (not state 45), and only
                    // once the countdown has started or no full redraw is pending. Otherwise the
                    // intro overlay is drawn.
                    if (screenState != 45 && (countdownStarted || !fullRedraw)) {
                        // Camera phases: above 3500 it eases toward the current mode's target,
                        // 1500-3500 holds the target, and below 1500 it eases back to entry 0. A
                        // negative value means no transition is running.
                        if (takedownCameraTimer >= 0) {
                            if (takedownCameraTimer == 0) {
                                takedownCameraTimer--;
                            } else if (takedownCameraTimer > 3500) {
                                int remaining;
                                // remaining is never below the frame time, so one step can at most
                                // land exactly on the target. Example: a gap of 25600 with 400 ms
                                // remaining and a 40 ms frame moves 2560.
                                if ((remaining = takedownCameraTimer - 3500) < frameTime) {
                                    remaining = frameTime;
                                }
                                cameraHeightFixed -= frameTime * (cameraHeightFixed - cameraHeightPresets[player.cameraMode]) / remaining;
                                focalLengthFixed -= frameTime * (focalLengthFixed - focalLengthPresets[player.cameraMode]) / remaining;
                                viewOffsetFixed -= frameTime * (viewOffsetFixed - viewOffsetPresets[player.cameraMode]) / remaining;
                            } else if (takedownCameraTimer < 1500) {
                                int remaining;
                                if ((remaining = takedownCameraTimer) < frameTime) {
                                    remaining = frameTime;
                                }
                                cameraHeightFixed += frameTime * (cameraHeightPresets[0] - cameraHeightFixed) / remaining;
                                focalLengthFixed += frameTime * (focalLengthPresets[0] - focalLengthFixed) / remaining;
                                viewOffsetFixed += frameTime * (viewOffsetPresets[0] - viewOffsetFixed) / remaining;
                            } else {
                                cameraHeightFixed = cameraHeightPresets[player.cameraMode];
                                focalLengthFixed = focalLengthPresets[player.cameraMode];
                                viewOffsetFixed = viewOffsetPresets[player.cameraMode];
                            }
                            takedownCameraTimer -= frameTime;
                            // Once the countdown passes 0 the camera snaps to its defaults: height
                            // 300, zoom 76800 (300 << 8), pitch 128 and mode 0. An exact 0 is
                            // first stepped to -1 and then snaps the same way.
                            if (takedownCameraTimer < 0) {
                                cameraHeight = 300;
                                cameraHeightFixed = 76800;
                                focalLength = 128;
                                viewOffset = 0;
                                player.cameraMode = 0;
                            } else {
                                cameraHeight = cameraHeightFixed >> 8;
                                focalLength = focalLengthFixed >> 8;
                                viewOffset = viewOffsetFixed >> 8;
                            }
                        }
                    } else {
                        // The intro title is text 60 for a quick race and 56 + mode otherwise.
                        int titleIndex;
                        if (quickRace) {
                            titleIndex = 4;
                        } else {
                            titleIndex = mode - 0;
                        }
                        setGameClip();
                        String title = new String(textTable[56 + titleIndex]);
                        drawTextAt(new StringBuffer().append(" -- ").append(title).append(" -- ").toString(), 0, 64, 26, 3);
                        if (!countdownStarted) {
                            takedownCameraTimer = -1;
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
                            if (frameCounter % 4 < 2 && !fullRedraw || fullRedraw && blinkVisible) {
                                drawBytesAt(textTable[72], 0, 64, 101, 33);
                                blinkVisible = true;
                            } else {
                                blinkVisible = false;
                            }
                            // The countdown can only start from a fresh key press with entry 10
                            // clear, and never while the pause menu is open.
                            if (frameKeys[10] == 0 && anyKeyPressed() && screenState != 46) {
                                countdownStarted = true;
                            }
                        } else {
                            int countdownFrame = -1;
                            // Countdown phases by countdownTime: 0-999 ms is the camera drop,
                            // 1000-1199 ms is a pause, 1200-5599 ms shows frames 11 to 14 at 1100
                            // ms each, and from 5600 ms the race starts.
                            if (countdownTime < 1000) {
                                // camera drops in with an ease-out curve
                                cameraHeight = 300;
                                int progress;
                                // Quadratic ease-out over the first 1000 ms. At countdownTime 0,
                                // progress is 1024 and the height is 300 + 800 = 1100. At 500 it
                                // is 512 and the height is 300 + 200 = 500. At 1000 it is back to
                                // 300.
                                int eased = (progress = 1024 - (countdownTime << 10) / 1000) * progress >> 10;
                                cameraHeight += 800 * eased >> 10;
                                // cameraHeightFixed holds the height in 8-bit fixed point. The rest of
                                // this method reads cameraHeight back as cameraHeightFixed >> 8.
                                cameraHeightFixed = cameraHeight << 8;
                            } else if (countdownTime >= 1200) {
                                // playMidiLoop(6, 1) is called on every frame of the first
                                // countdown frame, not once.
                                if (countdownTime < 2300) {
                                    playMidiLoop(6, 1);
                                    countdownFrame = 11;
                                } else if (countdownTime < 3400) {
                                    countdownFrame = 12;
                                } else if (countdownTime < 4500) {
                                    countdownFrame = 13;
                                } else if (countdownTime < 5600) {
                                    countdownFrame = 14;
                                } else {
                                    prepareMusic(18);
                                    // If the pause menu (46) is open when the countdown ends, the
                                    // state is left alone. countdownCompleted is still set.
                                    if (screenState != 46) {
                                        screenState = 44;
                                    }
                                    countdownCompleted = true;
                                }
                            }
                            if (countdownFrame != -1) {
                                setGameClip();
                                countdownSprite.play(countdownFrame);
                                countdownSprite.draw(64, 71);
                            }
                            if (countdownTime >= 1200) {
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
                                            .append(new String(textTable[61 + difficultyTable[raceSetup[0] * 2 + 1]])).toString(), 0,
                                            64, 80, 3);
                                }
                            }
                            // In state 45 step was restored to the frame time after the world
                            // update, so the countdown advances even though the world stays
                            // frozen.
                            countdownTime += step;
                        }
                    }
                    if (bustActive) {
                        if (drawOffsetY == -21 || bustKind == 2) {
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
                            if (bustKind != 2) {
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
                        spriteDrawer.levelData = spriteSheets[31];
                        spriteDrawer.play(38);
                        spriteDrawer.draw(62, 43);
                    }
                    if (slowMotionActive) {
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
                        spriteDrawer.levelData = spriteSheets[31];
                        spriteDrawer.play(38);
                        spriteDrawer.draw(62, 43);
                        spriteDrawer.play(44);
                        spriteDrawer.draw(62, 43);
                        int barWidth = barTo - nitroBarLeft;
                        int filled;
                        // The bar fills as slowMotionTimer drains from 1800 to 0. Example: with
                        // slowMotionTimer 900 and a 60 px bar, filled is 30 and the clip stops 30 px
                        // past nitroBarLeft. A slowMotionTimer above 1800 makes filled negative, and
                        // then nothing is drawn.
                        if ((filled = (1800 - slowMotionTimer) * barWidth / 1800) >= 0) {
                            setClipRect(22, 93, nitroBarLeft + filled, 23);
                            spriteDrawer.play(45);
                            spriteDrawer.draw(62, 43);
                        }
                    }
                    // The finish overlay stays up from the end of the race until the payout moves
                    // the game to state 43.
                    if (currentLap > lapCount || mode == 3 && isChaseOver()) {
                        int won = 0;
                        if (mode == 1) {
                            won = racePosition == 0 ? 1 : 0;
                        } else if (mode == 2) {
                            won = racePoints >= 6 ? 1 : 0;
                        } else if (mode == 0) {
                            won = racePosition <= 2 ? 1 : 0;
                        } else if (mode == 3) {
                            won = Actor.rivalRows[0][4] <= 0 ? 1 : 0;
                        }
                        // The win or lose jingle plays once, and only after any earlier jingle has
                        // finished.
                        if (!isMusicPlaying(4) && !isMusicPlaying(5) && cuePending) {
                            cuePending = false;
                            if (won != 0) {
                                playMidiLoop(5, 1);
                            } else {
                                playMidiLoop(4, 1);
                            }
                        }
                        // currentLap stops three above lapCount. Because it is then above
                        // lapCount, the coin and the two pursuers are no longer
                        // placed on the road.
                        if (currentLap < lapCount + 3) {
                            currentLap++;
                        }
                        setGameClip();
                        if (won != 0) {
                            // The medal starts from racePosition and is replaced by combo tiers in
                            // mode 2. Medal 0 shows frame 13 and medal 2 shows frame 11.
                            byte medal = racePosition;
                            if (mode == 2) {
                                if (racePoints >= 10) {
                                    medal = 0;
                                } else if (racePoints >= 8) {
                                    medal = 1;
                                } else if (racePoints >= 6) {
                                    medal = 2;
                                }
                            }
                            if (mode != 3) {
                                medalSprite.play(11 + (2 - medal));
                                medalSprite.draw(64, 61);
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
                                drawTextAt(comboText = new StringBuffer().append(racePoints)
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
                    if (!bustActive && !slowMotionActive) {
                        drawHud();
                    }
                    // The confirm box (47) keeps the full-redraw flag, because it draws over a
                    // scene it does not repaint.
                    if (screenState != 47) {
                        fullRedraw = false;
                    }
                }
                if (screenState == 46) {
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
                    spriteDrawer.levelData = spriteSheets[31];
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
                    if ((choice = handleMenuInput(5, 0)) <= 0 && frameKeys[3] >= 0 && frameKeys[4] >= 0) {
                        if (choice < 0) {
                            screenState = screenBeforePause;
                            fullRedraw = true;
                        }
                        break screen;
                    }
                    // Rows 1 and 2 change on left, right or confirm. Rows 0, 3 and 4 act only on
                    // confirm.
                    switch (selectedIndex) {
                        case 0:
                            if (choice > 0) {
                                screenState = screenBeforePause;
                                fullRedraw = true;
                            }
                            break screen;
                        case 1:
                            if (frameKeys[3] < 0) {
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
                        // Rows 3 and 4 open the confirm box. subSelection remembers which row opened it
                        // so the box can word and handle its choice.
                        case 3:
                        case 4:
                            if (choice > 0) {
                                subSelection = selectedIndex;
                                selectedIndex = 0;
                                screenState = 47;
                                fullRedraw = true;
                            }
                            break screen;
                        default:
                            break screen;
                    }
                }
                if (screenState == 47) {
                    if (fullRedraw) {
                        fullRedraw = false;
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
                    spriteDrawer.levelData = spriteSheets[31];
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
                        if (subSelection == 3) {
                            textIndex = 15 - option;
                        } else {
                            textIndex = 14 + option;
                        }
                        drawBytesAt(textTable[textIndex], 0, 64, 50 + fontMetrics[0][1] * option, 3);
                    }
                    int choice;
                    if ((choice = handleMenuInput(2, 0)) > 0) {
                        if (subSelection == 3) {
                            // Confirming row 3 leaves the race through state 43 with no reward and
                            // quickRace set, so the menus reopen at the main menu.
                            if (selectedIndex == 0) {
                                screenBeforePause = screenState;
                                screenState = 43;
                                rewardPaid = false;
                                quickRace = true;
                            } else {
                                screenState = 46;
                                selectedIndex = 0;
                            }
                        } else if (selectedIndex == 1) {
                            // A state of -1 matches no case here, so this method does nothing more
                            // while it holds.
                            screenState = -1;
                        } else {
                            screenState = 46;
                            selectedIndex = 0;
                        }
                    }
                    break;
                }
                // This key opens the pause menu from any race state and saves the state to return
                // to.
                if (frameKeys[8] < 0) {
                    screenBeforePause = screenState;
                    screenState = 46;
                    selectedIndex = 0;
                }
                break;
            }
            default:
                break;
        }
        // fullRedraw works as a one-frame full-redraw request. It is cleared after every frame
        // except in the race states, which clear it themselves.
        if (screenState != 44 && screenState != 47 && screenState != 45) {
            fullRedraw = false;
        }
    }

	// Spawns the roadside objects of the track segments that came into range.
	private static void spawnTrackObjects() {
		// Runs while the spawn pointer trails the first visible segment by less than half the
		// track, either directly or across the wrap at segmentCount. With 200 segments, visible 5
		// and pointer 190, 190 - 5 = 185 > 100, so spawning continues.
		while (segmentIds[0] >= nextSpawnSegment && segmentIds[0] - nextSpawnSegment < segmentCount / 2
				|| nextSpawnSegment - segmentIds[0] > segmentCount / 2) {
			// Passing segment 0 counts a lap. Difficulty keeps rising until it is one above
			// lapCount, and each rise shows the lap message for 3000.
			if (nextSpawnSegment == 0 && currentLap <= lapCount) {
				currentLap++;
				lapBannerTimer = 3000;
			}
			short segment;
			// High nibble 0x6 (24576) marks an object segment and 0x7 (28672) a tip marker. On the
			// lap where currentLap equals lapCount, objects in the last 50 segments are not
			// spawned.
			if (((segment = segmentFlags[nextSpawnSegment]) & 0xf000) == 24576
					&& (currentLap != lapCount || nextSpawnSegment + 50 < segmentCount)) {
				int spawnSegment = nextSpawnSegment;
				// The low 11 bits index placementOffsets and placementTypes.
				int objectIndex = segment & 0x7ff;
				short offset = placementOffsets[objectIndex];
				int type = placementTypes[objectIndex] & 0xff;
				// some object kinds are skipped at random before the last lap
				if ((levelObjects[type][2] == 4 || levelObjects[type][2] == 1) && currentLap != lapCount
						&& randomRange(0, 5) >= currentLap) {
					// randomRange(0, 5) yields 0..4, so at currentLap 1 four of five such objects
					// are skipped, and from currentLap 5 none are. The continue bypasses the
					// shared advance below, so the pointer must step and wrap here.
					nextSpawnSegment++;
					if (nextSpawnSegment == segmentCount)
						nextSpawnSegment = 0;
					continue;
				}
				// With no inactive slot the object is dropped for this lap.
				for (int i = 0; i < trackObjects.length; i++) {
					if (!trackObjects[i].active) {
						trackObjects[i].active = true;
						trackObjects[i].steerFrame = 0;
						trackObjects[i].speed = 0;
						// The target lies 20 segments ahead, wrapped: segment 190 of 200 targets
						// 10.
						trackObjects[i].targetSegment = spawnSegment + 20;
						if (trackObjects[i].targetSegment >= segmentCount)
							trackObjects[i].targetSegment -= segmentCount;
						trackObjects[i].progress = 0;
						trackObjects[i].lateral = offset;
						trackObjects[i].setFrameSet(5 + type);
						trackObjects[i].behavior = levelObjects[type][2];
						trackObjects[i].column = spawnSegment;
						break;
					}
				}
			} else if ((segment & 0xf000) == 28672 && currentLap == 2 && raceSetup[2] != 3 && raceSetup[2] != 1) {
				onEvent(8);
			}
			nextSpawnSegment++;
			if (nextSpawnSegment == segmentCount)
				nextSpawnSegment = 0;
		}
		int ahead = segmentIds[10];
		short segment;
		if (((segment = segmentFlags[ahead]) & 0xf000) == 28672 && currentLap == 2 && raceSetup[2] != 3
				&& raceSetup[2] != 1) {
			onEvent(7);
		}
	}

	public static void startShake(int duration, int modeX, int modeY) {
		shakeDuration = (short) duration;
		// modeX takes bits 0-2 and modeY bits 3-5. shakePatterns holds four pairs, so only modes
		// 0..3 index it, and mode 0 has amplitude 0.
		shakeMode = (byte) (modeX | modeY << 3);
		shakeTime = 0;
		shakeX = 0;
		shakeY = 0;
		shakePhaseX = (short) randomRange(0, 127);
		shakePhaseY = (short) randomRange(0, 127);
		// Vibration starts only when vibrationOn is set, while stopShake cancels it whenever
		// vibrationBlocked is false.
		if (!vibrationBlocked() && vibrationOn)
			Display.getDisplay(cMIDlet.instance).vibrate(shakeDuration);
	}

	// The phone does not vibrate while the game is paused.
	private static boolean vibrationBlocked() {
		return needsRedraw;
	}

	private static void stopShake() {
		shakeMode = 0;
		shakeTime = 0;
		shakeX = 0;
		shakeY = 0;
		if (!vibrationBlocked())
			Display.getDisplay(cMIDlet.instance).vibrate(0);
		setShakeOffset(shakeX, shakeY);
	}

	private static void updateShake(int dt) {
		if (slowMotionActive)
			return;
		if (bustActive)
			return;
		if (shakeMode != 0) {
			if (shakeTime > shakeDuration) {
				shakeMode = 0;
				return;
			}
			// This gives 256 angle steps per second of shake, so shakeTime 500 gives phase 128;
			// angles are then masked to 0..255.
			int phase = (shakeTime << 8) / 1000;
			int modeX = shakeMode & 7;
			int modeY = (shakeMode & 0x38) >> 3;
			int angleX = phase * shakePatterns[modeX * 2 + 1] + shakePhaseX;
			int angleY = phase * shakePatterns[modeY * 2 + 1] + shakePhaseY;
			int ax = angleX & 0xff;
			int ay = angleY & 0xff;
			// amplitude fades out linearly over the duration
			int fade = (shakeDuration - 1 - shakeTime << 10) / shakeDuration;
			int ampX = shakePatterns[modeX * 2 + 0] * fade >> 10;
			shakeX = (byte) (sin(ax) * ampX >> 12);
			int ampY = shakePatterns[modeY * 2 + 0] * fade >> 10;
			shakeY = (byte) (sin(ay) * ampY >> 12);
			setShakeOffset(shakeX, shakeY);
			// The translation just moved, so the game clip is set again to keep it on the same
			// screen rectangle.
			if (screenState == 44)
				setGameClip();
			shakeTime += dt;
		}
	}

	private static void setShakeOffset(int dx, int dy) {
		// The previous offset is undone first so offsets never pile up in the Graphics
		// translation.
		graphics.translate(-drawOffsetX, -drawOffsetY);
		drawOffsetX = (byte) dx;
		drawOffsetY = (byte) dy;
		graphics.translate(drawOffsetX, drawOffsetY);
	}

	public static void setGameClip() {
		setClipRect(0, 21, 128, 80);
	}

	private static void setClipRect(int x, int y, int w, int h) {
		// Subtracting the shake offset keeps clips fixed on screen while drawing is translated.
		graphics.setClip(x - drawOffsetX, y - drawOffsetY, w, h);
	}

	public static void intersectClip(int x, int y, int w, int h) {
		graphics.clipRect(x - drawOffsetX, y - drawOffsetY, w, h);
	}

	public GameCanvas() {
		// While this is set, paint returns at once.
		initializing = true;
		Actor.rivalRows = null;
		frameKeys = new byte[15];
		keyStates = new byte[15];
		screenState = 0;
		needsRedraw = false;
		random = null;
		randomValue = 0;
		lastTickTime = System.currentTimeMillis();
		frameToggle = true;
		fullRedraw = false;
		countdownCompleted = false;
		boostTimer2 = 0;
		slowMotionActive = false;
		font = new SpriteAnimation();
		spriteDrawer = new SpriteAnimation();
		roadArrowSprite = new SpriteAnimation();
		countdownSprite = new SpriteAnimation();
		medalSprite = new SpriteAnimation();
		nitroFlashSprite = new SpriteAnimation();
		bgPainter = new SpriteAnimation();
		rewardPaid = false;
		countdownCompleted = false;
		raceSetup = new int[12];
		screenStack = new int[8];
		selectionStack = new int[8];
		textLines = new String[4];
		vibrationOn = true;
		metricUnits = true;
		volumeLevel = 1;
		raceStats = new int[28];
		ownedParts = new int[10];
		installedParts = new int[10];
		newPartsMask = new int[10];
		totalScore = 0;
		unlockedCars = 3;
		unlockedTracks = 2;
		unlockedModes = 2;
		newCarsMask = 0;
		newTracksMask = 0;
		newModesMask = 0;
		takedownCameraTimer = 0;
		blinkVisible = false;
		int i;
		// Defaults set bits 0-3 and bits 4, 8, ... 28 of each ownedParts entry, and bits 0, 4, ...
		// 28 of each installedParts entry.
		for (i = 0; i < 10; i++) {
			for (int j = 0; j < 4; j++)
				ownedParts[i] |= 1 << j;
			for (int k = 4; k < 32; k += 4)
				ownedParts[i] |= 1 << k;
			newPartsMask[i] = 0;
			for (int l = 0; l < 32; l += 4)
				installedParts[i] |= 1 << l;

		}
		frameCounter = 0;
		unlockCheatUsed = false;
		initTables();
		initializing = false;
		// random exists only from here on, so nothing reached from initTables may call
		// randomRange.
		random = new Random(System.currentTimeMillis());
	}

	public final void resumeGame() {
		// This resumes after pauseGame. needsRedraw must be cleared before run, or run would not
		// queue itself again.
		if (needsRedraw) {
			needsRedraw = false;
			fullRedraw = true;
			canRender = true;
			showNotify();
			setFullScreenMode(true);
		}
		run();
	}

	public static final void pauseGame() {
		// Only states 44 and 45 switch to the pause state 46, and the one left is kept in
		// screenBeforePause.
		if (screenState == 44 || screenState == 45) {
			screenBeforePause = screenState;
			screenState = 46;
			selectedIndex = 0;
		}
		fullRedraw = true;
		needsRedraw = true;
		clearKeyStates();
		closePlayer();
	}

	private static void initSpeedLines() {
		for (int i = 0; i < 12; i++) {
			// x falls in 0..255 and y in 0..49.
			speedLines[i][0] = randomRange(0, 256);
			speedLines[i][1] = randomRange(0, 50);
		}

	}

	public final void run() {
		setFullScreenMode(true);
		setCommandListener(null);
		System.currentTimeMillis();
		// Each pass repaints and queues itself again with callSerially. Setting needsRedraw breaks
		// the chain, and screenState -1 ends the MIDlet.
		if (!needsRedraw) {
			repaint();
			Display.getDisplay(cMIDlet.instance).callSerially(this);
			if (screenState == -1)
				cMIDlet.instance.destroyApp(true);
		}
	}

	public final void paint(Graphics g) {
		if (initializing)
			return;
		if (needsRedraw)
			return;
		graphics = g;
		runFrame();
		// Key states are copied for this frame, then aged. A negative (released) entry clears
		// after one frame, and a held one counts frames up to 126 so it stays within a byte.
		for (byte key = 0; key < 15; key++) {
			frameKeys[key] = keyStates[key];
			if (keyStates[key] != 0)
				if (keyStates[key] < 0)
					keyStates[key] = 0;
				else if (keyStates[key] < 126)
					keyStates[key]++;
		}

	}

	public static final int randomRange(int min, int max) {
		if (max != min) {
			randomValue = random.nextInt();
			if (randomValue < 0)
				randomValue *= -1;
			// The result lies in [min, max) since max is exclusive; min == max returns max.
			return min + randomValue % (max - min);
		} else {
			return max;
		}
	}

	private static boolean syncRecords(boolean save) {
		// Nothing is loaded or saved while unlockCheatUsed is set. It also returns false on an empty store
		// or any record store exception.
		if (unlockCheatUsed)
			return false;
		if (!save)
			try {
				byte bc[] = null;
				RecordStore recordstore;
				// An empty store leaves the constructor defaults in place.
				if ((recordstore = RecordStore.openRecordStore("Asphalt2", true)).getNumRecords() == 0) {
					recordstore.closeRecordStore();
					return false;
				}
				bc = recordstore.getRecord(1);
				recordstore.closeRecordStore();
				// Record 1 is 143 bytes with ints big-endian: 0-5 options, 6-45 ownedParts, 46-49
				// newModesMask, 50-53 newCarsMask, 54-57 newTracksMask, 58-97 newPartsMask, 98-137
				// installedParts, 138-141 totalScore, 142 countdownCompleted. Saving writes the same offsets.
				metricUnits = bc[0] != 0;
				volumeLevel = bc[1];
				vibrationOn = bc[2] != 0;
				unlockedModes = bc[3];
				unlockedCars = bc[4];
				unlockedTracks = bc[5];
				for (int i = 0; i < 10; i++)
					ownedParts[i] = (bc[6 + i * 4 + 3] & 0xff | (bc[6 + i * 4 + 2] & 0xff) << 8 | (bc[6 + i * 4 + 1] & 0xff) << 16 | (bc[6 + i * 4] & 0xff) << 24);

				newModesMask = (bc[49] & 0xff | (bc[48] & 0xff) << 8 | (bc[47] & 0xff) << 16 | (bc[46] & 0xff) << 24);
				newCarsMask = (bc[53] & 0xff | (bc[52] & 0xff) << 8 | (bc[51] & 0xff) << 16 | (bc[50] & 0xff) << 24);
				newTracksMask = (bc[57] & 0xff | (bc[56] & 0xff) << 8 | (bc[55] & 0xff) << 16 | (bc[54] & 0xff) << 24);
				for (int j = 0; j < 10; j++)
					newPartsMask[j] = (bc[58 + j * 4 + 3] & 0xff | (bc[58 + j * 4 + 2] & 0xff) << 8 | (bc[58 + j * 4 + 1] & 0xff) << 16 | (bc[58 + j * 4] & 0xff) << 24);

				for (int k = 0; k < 10; k++)
					installedParts[k] = (bc[98 + k * 4 + 3] & 0xff | (bc[98 + k * 4 + 2] & 0xff) << 8 | (bc[98 + k * 4 + 1] & 0xff) << 16 | (bc[98 + k * 4] & 0xff) << 24);

				totalScore = (bc[141] & 0xff | (bc[140] & 0xff) << 8 | (bc[139] & 0xff) << 16 | (bc[138] & 0xff) << 24);
				countdownCompleted = bc[142] != 0;
			} catch (Exception _ex) {
				return false;
			}
		else
			try {
				byte bd[] = new byte[143];
				RecordStore recordstore1 = RecordStore.openRecordStore("Asphalt2", true);
				bd[0] = (byte) (metricUnits ? 1 : 0);
				bd[1] = (byte) volumeLevel;
				bd[2] = (byte) (vibrationOn ? 1 : 0);
				bd[3] = (byte) unlockedModes;
				bd[4] = (byte) unlockedCars;
				bd[5] = (byte) unlockedTracks;
				for (int l = 0; l < 10; l++) {
					bd[6 + l * 4] = (byte) (ownedParts[l] >>> 24);
					bd[6 + l * 4 + 1] = (byte) (ownedParts[l] >>> 16 & 0xff);
					bd[6 + l * 4 + 2] = (byte) (ownedParts[l] >>> 8 & 0xff);
					bd[6 + l * 4 + 3] = (byte) (ownedParts[l] & 0xff);
				}

				bd[46] = (byte) (newModesMask >>> 24);
				bd[47] = (byte) (newModesMask >>> 16 & 0xff);
				bd[48] = (byte) (newModesMask >>> 8 & 0xff);
				bd[49] = (byte) (newModesMask & 0xff);
				bd[50] = (byte) (newCarsMask >>> 24);
				bd[51] = (byte) (newCarsMask >>> 16 & 0xff);
				bd[52] = (byte) (newCarsMask >>> 8 & 0xff);
				bd[53] = (byte) (newCarsMask & 0xff);
				bd[54] = (byte) (newTracksMask >>> 24);
				bd[55] = (byte) (newTracksMask >>> 16 & 0xff);
				bd[56] = (byte) (newTracksMask >>> 8 & 0xff);
				bd[57] = (byte) (newTracksMask & 0xff);
				for (int car = 0; car < 10; car++) {
					bd[58 + car * 4] = (byte) (newPartsMask[car] >>> 24);
					bd[58 + car * 4 + 1] = (byte) (newPartsMask[car] >>> 16 & 0xff);
					bd[58 + car * 4 + 2] = (byte) (newPartsMask[car] >>> 8 & 0xff);
					bd[58 + car * 4 + 3] = (byte) (newPartsMask[car] & 0xff);
				}

				for (int j1 = 0; j1 < 10; j1++) {
					bd[98 + j1 * 4] = (byte) (installedParts[j1] >>> 24);
					bd[98 + j1 * 4 + 1] = (byte) (installedParts[j1] >>> 16 & 0xff);
					bd[98 + j1 * 4 + 2] = (byte) (installedParts[j1] >>> 8 & 0xff);
					bd[98 + j1 * 4 + 3] = (byte) (installedParts[j1] & 0xff);
				}

				bd[138] = (byte) (totalScore >>> 24);
				bd[139] = (byte) (totalScore >>> 16 & 0xff);
				bd[140] = (byte) (totalScore >>> 8 & 0xff);
				bd[141] = (byte) (totalScore & 0xff);
				bd[142] = (byte) (countdownCompleted ? 1 : 0);
				// The first record added to a new store gets ID 1, which loading and later saves
				// address.
				if (recordstore1.getNumRecords() == 0)
					recordstore1.addRecord(bd, 0, bd.length);
				else
					recordstore1.setRecord(1, bd, 0, bd.length);
				recordstore1.closeRecordStore();
			} catch (Exception _ex) {
				return false;
			}
		System.gc();
		return true;
	}

	private static void initTables() {
		spriteImages = new Image[113][];
		for (int i = 0; i < 113; i++)
			spriteImages[i] = new Image[4];

		imageCache = new byte[113][];
		spriteSheets = new LevelData[42];
		initSineTable();
		loadFont();
	}

	private static void drawProgressBar(int x, int y, int p, int pMax) {
		x -= 18;
		y--;
		graphics.setColor(0);
		graphics.drawRect(x - 1, y - 1, 37, 3);
		graphics.setColor(4737096);
		fillRectClipped(x, y, 36, 2);
		if (p > 0) {
			graphics.setColor(16711680);
			// The fill scales p to the 36-pixel bar, so p 50 of pMax 100 gives 18 pixels.
			fillRectClipped(x, y, p * 36 / pMax, 2);
		}
	}

	private static void drawTiledImage(Image img, int srcX, int srcY, int destX, int destY, int width, int height) {
		int imgh = img.getHeight();
		int imgw = img.getWidth();
		// width is raised by whole image widths until it is not negative.
		for (; width < 0; width += imgw) {}
		int curx = width;
		int w2 = width;
		int h2 = height;
		for (srcX += destX; srcX >= imgw; srcX -= imgw) {}
		// wraps around the image's right edge
		if (imgw < srcX + width) {
			curx = imgw - srcX;
			w2 = width - curx;
		}

		if (imgh < srcY + height)
			h2 = imgh - srcY;
		drawRegionClipped(img, srcX, srcY, curx, h2, 0, destX, destY, 20);
		if (curx != width)
			drawRegionClipped(img, 0, srcY, w2, h2, 0, destX + curx, destY, 20);
	}

	private static void toGrayscale(Image img) {
		Graphics imageGraphics = img.getGraphics();
		// This is how many rows fit in pixelBuffer; the image is converted strip by strip.
		int s = pixelBuffer.length / img.getWidth();
		int imgw = img.getWidth();
		int imgh = img.getHeight();
		int every = 0;
		for (int y = 0; y < imgh; y = every) {
			every += s;
			if (every > imgh)
				every = imgh;
			img.getRGB(pixelBuffer, 0, imgw, 0, y, imgw, every - y);
			for (int p = 0; p < (every - y) * imgw; p++) {
				// Each pixel becomes the mean of its three channels with alpha dropped: 0x306090
				// gives (48 + 96 + 144) / 3 = 96, that is 0x606060.
				int color = ((pixelBuffer[p] & 0xff) + (pixelBuffer[p] >> 8 & 0xff) + (pixelBuffer[p] >> 16 & 0xff)) / 3;
				pixelBuffer[p] = color + (color << 8) + (color << 16);
			}

			imageGraphics.drawRGB(pixelBuffer, 0, imgw, 0, y, imgw, every - y, false);
		}

	}

	static int toDisplaySpeed(int p) {
		if (p == 0)
			return 0;
		if (metricUnits)
			return (p * 36 + 18) / 2560;
		else
			return (p * 22 + 11) / 2560;
	}

	private static String formatNumber(int value) {
		String text = "" + value;
		// Only one space is added, before the last three digits, so 1234567 becomes "1234 567".
		if (text.length() > 3)
			text = text.substring(0, text.length() - 3) + " " + text.substring(text.length() - 3, text.length());
		return text;
	}

	static boolean isChaseOver() {
		if (currentLap <= lapCount && (Actor.rivalRows[0][4] > 0 || messageId != 18))
			return false;
		return true;
	}

	public static boolean unlockCheatUsed;
	public static int scrollLimit;
	public static boolean countdownCompleted;
	public static int[] ownedParts;
	public static int newTracksMask;
	public static int newModesMask;
	public static int[] newPartsMask;
	public static int[] installedParts;
	public static int lapTime;
	public static byte[] textData;
	public static int[] pixelBuffer;
	public static boolean canRender = true;
	public static int boostTimer2;
	public static Actor[] trackObjects;
	public static int nextSpawnSegment;
	// amplitude and frequency pairs for each shake mode
	public static byte[] shakePatterns = { 0, 1, 4, 6, 6, 6, 6, 8 };
	public static byte shakeX;
	public static byte shakeY;
	public static byte shakeMode;
	public static short shakeDuration;
	public static short shakeTime;
	public static short shakePhaseX;
	public static short shakePhaseY;
	public static byte drawOffsetX = 0;
	public static byte drawOffsetY = 0;
	private static boolean initializing;
	public static boolean needsRedraw;
	public static Random random;
	public static int randomValue;
}
