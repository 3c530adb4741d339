import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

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
    public static void startTransition(byte target) {
        if (!autoScroll) {
            pauseState = target;
            autoScroll = true;
            driveTime = 0;
            cameraTransition = 0;
        }
    }

    // Renders sprite frames into pixel arrays; the top-left pixel colour is treated as transparent.
    private static void cacheFrames(int slot, int sheetId, int mode, int[] frames) {
        LevelData sheet;
        // A sheet that is not loaded is built here and released at the end, while an already
        // loaded one is only borrowed and kept.
        if (sprites[sheetId] == null) {
            sheet = new LevelData(sheetId);
        } else {
            sheet = sprites[sheetId];
        }
        // fillRectClipped and the sprite draw both use the static graphics, so it is pointed at
        // the off-screen image and restored afterwards.
        Graphics savedGraphics = graphics;
        int[] bounds = new int[4];
        animFrames[slot] = new int[frames.length][];
        frameWidths[slot] = new int[frames.length];
        frameHeights[slot] = new int[frames.length];
        frameOffsetX[slot] = new int[frames.length];
        frameOffsetY[slot] = new int[frames.length];
        frameDurations[slot] = new int[frames.length + 1];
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
            animFrames[slot][frame] = pixels;
            frameWidths[slot][frame] = width;
            frameHeights[slot][frame] = height;
            frameOffsetX[slot][frame] = offsetX;
            frameOffsetY[slot][frame] = offsetY;
            frameDurations[slot][frame + 1] = frames[frame];
            if (frame == 0) {
                frameDurations[slot][0] = sheetId;
            }
        }
        // The cache is cleared and the sheet detached before the temporary sheet is released, so
        // hudSprite keeps no reference to it.
        spriteDrawer.currentImage = null;
        if (sprites[sheetId] == null) {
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
            graphics.drawRGB(buffer, 0, width, screenX, screenY, width, height, true);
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
        if (exitRequested) {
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
        if (boostTimer <= 0 && difficulty <= detailLimit && (carConfig[2] != 3 || !isLevelLocked())) {
            int arrow;
            // The low two bits of the segment's sign select arrow 1..3, shown as animation 0..2.
            if ((arrow = segmentEffects[player.column] & 3) != 0) {
                // The animation restarts only when the arrow changes, so a steady arrow keeps
                // animating instead of being reset every frame.
                if ((lastArrowFlags & 3) != arrow) {
                    bulletSprite.play(arrow - 1);
                    bulletSprite.seek(0);
                }
                bulletSprite.draw(64, 34);
            }
            lastArrowFlags = segmentEffects[player.column];
        }
        drawPlayfield();
        setClipRect(0, 101, 128, 15);
        // The speed readout is repainted only when the speed changes or is zero, and its area is
        // cleared first.
        if (exitRequested || player.speedChange != 0 || player.speed == 0) {
            graphics.setColor(hudBottomColor);
            fillRectClipped(95, 102, 18, 10);
            drawNumber(scaleToPixels(player.speed), 0, 109, 112, 40);
        }
        setClipRect(0, 0, 128, 21);
        if (carConfig[2] != 3 && carConfig[2] != 1) {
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
        if (lapBannerTimer > 0 && !autoScroll && difficulty <= detailLimit && elapsedTicks != 45 && countdownStarted) {
            spriteDrawer.levelData = sprites[31];
            // Lap 1 uses animation 29, and each later lap uses the next one.
            spriteDrawer.play(29 + difficulty - 1);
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
            if (carConfig[2] == 1) {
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
        // The number keys (48..57 are '0'..'9') mirror the directions: '2'/'8' give 1/2, '4'/'6'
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
            case 35:
                return 11;
            case 42:
                return 10;
            case 48:
                return 14;
            case 49:
                return 5;
            case 50:
                return 1;
            case 51:
                return 6;
            case 52:
                return 3;
            case 53:
                return 7;
            case 54:
                return 4;
            case 55:
                return 5;
            case 56:
                return 2;
            case 57:
                return 6;
            default:
                // Other codes go through the MIDP game actions UP (1), LEFT (2), RIGHT (5), DOWN
                // (6) and FIRE (8). FIRE maps to 7, the same as '5'.
                try {
                    switch (getGameAction(keyCode)) {
                        case 1:
                            return 1;
                        case 2:
                            return 3;
                        case 5:
                            return 4;
                        case 6:
                            return 2;
                        case 8:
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
}
