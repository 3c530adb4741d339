import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Canvas whose game state is all static: HUD drawing, spawn rules, pack-file reading and MIDI
 * playback share these fields.
 */
public final class GameCanvas extends Canvas implements Runnable {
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
  public static int level;
  public static int shownLevel;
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
  public static int barAnimationTime;

  /**
   * Starts an 1800 ms bar animation from the current width (the animated one if running) to 20
   * pixels wider, capped at 84; from 70 the target is 84.
   */
  public static final void resetBarAnimation() {
    bonusBase = 1800;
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
  private static void drawPlayfield() {
    if (autoScroll) {
      return;
    }
    // cycles through the HUD sections so that only one of them is refreshed per frame
    int section = frameCounter % 6;
    // A new message forces section -1, so that frame redraws no rotating section and commits no
    // shown value except the message id.
    if (messageId != shownMessageId) {
      section = -1;
    }
    int mode = carConfig[2];
    spriteDrawer.levelData = sprites[31];
    setClipRect(0, 101, 128, 15);
    int activeActors = 0;
    for (int n = 0; n < ambientVolume; n++) {
      if (Actor.emitters[n][4] > 0) {
        activeActors++;
      }
    }
    if (barAnimationTime > 0) {
      // Linear over 4000 ms: barWidth 20, target 40 and 1000 ms give 25. Only a shrinking step
      // needs erasing, by redrawing the empty frame over the gap.
      int width = barWidth + (gaugeLevel3 - barWidth) * barAnimationTime / 4000;
      int delta = width - animatedBarWidth;
      if (delta < 0) {
        setClipRect(9 + width, 102, delta * -1, 14);
        spriteDrawer.play(2);
        spriteDrawer.draw(62, 43);
      }
      animatedBarWidth = width;
    } else if (animatedBarWidth != 0) {
      if (level > 0) {
        // Level 0 fills up to 14 pixels and each later level adds 10, so level 3 at 50 percent is
        // 14 + 20 + 5 = 39.
        barWidth = 14 + (level - 1) * 10;
        barWidth += nitroProgress * 10 / 100;
      } else {
        barWidth = nitroProgress * 14 / 100;
      }
      spriteDrawer.play(2);
      spriteDrawer.draw(62, 43);
      graphics.setColor(barColor);
      fillRectClipped(0, 109, 7, 9);
      spriteDrawer.play(5 + level);
      spriteDrawer.draw(60, 42);
      if (shownLevel < level) {
        alertDrawer.play(3);
      }
      shownLevel = level;
      if (barWidth > 0) {
        setClipRect(9, 102, barWidth, 14);
        spriteDrawer.play(4);
        spriteDrawer.draw(59, 43);
      }
      animatedBarWidth = 0;
    }
    setClipRect(0, 101, 128, 15);
    if (!alertDrawer.finished) {
      alertDrawer.draw(62, 43);
    }
    if (exitRequested) {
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
        spriteDrawer.play(5 + shownLevel);
        spriteDrawer.draw(60, 42);
        shownLevel = level;
        setClipRect(9, 102, animatedBarWidth, 14);
        spriteDrawer.play(4);
        spriteDrawer.draw(62, 43);
      } else {
        graphics.setColor(barColor);
        fillRectClipped(0, 109, 7, 9);
        spriteDrawer.play(5 + level);
        spriteDrawer.draw(60, 42);
        shownLevel = level;
        if (level > 0) {
          barWidth = 14 + (level - 1) * 10;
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
        // settings[3] indexes prizeMoney, so it must be 0 to 2.
        String prize = new StringBuffer().append(new String(textTable[50])).append(" ")
            .append(new Integer(prizeTable[carConfig[3]]).toString()).append("$").toString();
        drawTextAt(prize, 0, 126, 0 + fontMetrics[0][1], 40);
      } else {
        setClipRect(0, 0, 128, 21);
        graphics.setColor(backgroundColor);
        fillRectClipped(91, 0, 35, 13);
        formatNumber(cash, 0, 126, 0, 24, 2);
      }
      setClipRect(0, 0, 128, 21);
      spriteDrawer.play(29 + difficulty2);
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
        drawTextAt(new StringBuffer().append(comboCount).append(" PTS").toString(), 0, 127, 21, 40);
      }
    } else {
      // A level change is drawn at once only with no bar animation pending or when the level
      // dropped; otherwise the animation branch draws it.
      if (shownLevel != level && (barAnimationTime < 0 || level < shownLevel)) {
        graphics.setColor(barColor);
        fillRectClipped(0, 109, 7, 9);
        spriteDrawer.play(5 + level);
        spriteDrawer.draw(60, 42);
        if (shownLevel < level) {
          alertDrawer.play(3);
        }
        shownLevel = level;
      }
      if (barAnimationTime <= 0) {
        int width;
        if (level > 0) {
          int base = 14 + (level - 1) * 10;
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
        formatNumber(cash, 0, 126, 0, 24, 2);
      }
      if (section == 4) {
        graphics.setColor(backgroundColor);
        fillRectClipped(0, 0, 28, 13);
        spriteDrawer.play(29 + difficulty2);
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
          // With progress back at 0 or the round past roundLimit, the whole strip is redrawn
          // instead of only the gap.
          if (difficulty > detailLimit || progress == 0) {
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
    if (mode == 2 && comboCount != shownPoints) {
      setClipRect(0, 0, 128, 21);
      graphics.setColor(backgroundColor);
      fillRectClipped(98, 15, 29, 7);
      drawTextAt(new StringBuffer().append(comboCount).append(" PTS").toString(), 0, 127, 21, 40);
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
      shownPoints = comboCount;
    }
  }

  /**
   * Type 3 scores 1; type 1 scores 2 when its rank column plus one is 1 to 3, else 1; other types
   * score nothing. points is a byte and wraps past 127.
   */
  public static final void addPoints(Actor actor) {
    if (actor.type == 3) {
      comboCount++;
      return;
    }
    if (actor.type == 1) {
      int rank = Actor.emitters[actor.cellIndex][6] + 1;
      if (rank >= 1 && rank <= 3) {
        comboCount += 2;
        return;
      }
      comboCount++;
    }
  }

  /**
   * When actor is type 0, the message depends on the other's status, type, mode and speed; a
   * non-type-0 actor touching type 0 shows message 17 only in mode 2.
   */
  public static final void handleContact(Actor actor, Actor other) {
    int mode = carConfig[2];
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
            if (other.cellIndex == 0) {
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
        if (other.cellIndex == 0) {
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
    if (carConfig[2] == 1) {
      if (elapsedTicks == 44) {
        int rivalMode = carConfig[3];
        // A timer runs only while its rival is inactive and event 44 is active; rivalMode 2 runs
        // both.
        if ((rivalMode == 0 || rivalMode == 2) && !helperSprite.active) {
          firstSpawnTimer += elapsed;
          if (firstSpawnTimer >= 5000) {
            Actor.spawnFirstRival();
            firstSpawnTimer = 0;
          }
        }
        if ((rivalMode == 1 || rivalMode == 2) && !backgroundSprite.active) {
          secondSpawnTimer += elapsed;
          if (secondSpawnTimer >= 5000) {
            Actor.spawnSecondRival();
            secondSpawnTimer = 0;
          }
        }
      }
      if (difficulty == 2 && player.column == 3 && !cars[0].active && courseOffset < segmentCount) {
        Actor.emitters[0][0] = 243;
        Actor.emitters[0][1] = 0;
        Actor.emitters[0][2] = 300000;
        Actor.emitters[0][3] = 150;
        Actor.emitters[0][5] = 130;
        Actor.emitters[0][4] = 130;
        // Multiplying before dividing keeps integer precision: 200 becomes 300.
        cars[0].speeds[4] *= 150;
        cars[0].speeds[4] /= 100;
        cars[0].cellIndex = 0;
        cars[0].active = true;
        cars[0].moveTo(player.column, player.depth, courseOffset * 1000);
        cars[0].kind = 3;
        cars[0].direction = player.direction;
        cars[0].start();
      }
      // Checked after the placement above, so on the frame actor 0 appears the goal is not
      // reached.
      if (difficulty >= 2 && !cars[0].active) {
        finishFlag = true;
      }
      if ((player.column % 50 == 0 || player.column == 1) && player.column != 0 && difficulty < 2
          && player.direction != 0 && messageId != 38 && messageId != 39 && messageId != 44) {
        onEvent(26);
        return;
      }
    } else if (carConfig[2] == 0 || carConfig[2] == 2) {
      // If progress went backwards, lastProgress follows it down, so crossing a threshold again
      // spawns again.
      if (lastProgress > progress) {
        lastProgress = progress;
      }
      if (progress >= 190 && progress < 345) {
        // Spawns only on the frame progress first crosses 190 (345 below), not on every frame
        // inside the band.
        if (lastProgress < 190) {
          Actor.spawnFirstRival();
        }
      } else if (progress >= 345 && progress < 420) {
        if (lastProgress < 345) {
          Actor.spawnSecondRival();
        }
      } else if (progress >= 420 && progress < 500) {
        // Entering the 420 band spawns traffic at once; after that the timer must reach 5000
        // before the next spawn.
        if (lastProgress > 420 && secondSpawnTimer < 5000) {
          secondSpawnTimer += elapsed;
        } else if (player.column <= segmentCount - 20 || difficulty < detailLimit) {
          Actor.spawnTraffic();
          secondSpawnTimer = 0;
        }
      } else if (progress >= 500) {
        if (helperSprite.active) {
          firstSpawnTimer = 0;
        } else if (firstSpawnTimer >= 10000) {
          Actor.spawnFirstRival();
          firstSpawnTimer = 0;
        } else {
          firstSpawnTimer += elapsed;
        }
        // Called on every frame past 500.
        Actor.spawnSecondRival();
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
            resourceStream.read(skipBuffer, 0, 1024);
          }
          if (target > 0) {
            resourceStream.read(skipBuffer, 0, target);
          }
        }
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }

  public static final int readBytes(byte[] buffer, int length) {
    int read = 0;
    try {
      read = resourceStream.read(buffer, 0, length);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    // Advances by the requested length even when fewer bytes came back; the return value is what
    // read reported, or 0 on error.
    streamPosition += length;
    return read;
  }

  private static int readBytesAt(byte[] buffer, int start, int length) {
    int read = 0;
    try {
      read = resourceStream.read(buffer, start, length);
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
        resourceStream.read(skipBuffer, 0, 1024);
      }
      if (length > 0) {
        resourceStream.read(skipBuffer, 0, length);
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
      musicData = (byte[][]) null;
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
            musicPlayer.realize();
            musicPlayer.prefetch();
            musicPlayer.setLoopCount(loopCount);
          }
          ((VolumeControl) musicPlayer.getControl("VolumeControl")).setLevel(volumeLevels[volumeLevel]);
          // Volume is applied to new and reused players alike; musicVolume 1 to 3 maps to 33, 66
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
}
