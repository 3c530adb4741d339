import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
    public static int hitCount;
    public static int phaseOffset;
    public static int heading;
    public static int elevation;
    public static int pauseTimer;
    public static int startY;
    public static int cameraX3;
    public static int phase;
    public static int phaseTimer;
    public static int jumpHeight;
    public static int clipRight;
    public static int backdropX;
    public static int frameCount;
    public static byte[] cooldowns;
    public static byte[] curveTable;
    public static byte[] heightTable;
    public static Actor helperSprite;
    public static Actor[] cars;
    public static byte difficulty2;
    /**
     * -1 after closePlayer.
     */
    /**
     * The 10 bytes fix formatNumber's field width.
     */
    public static final byte[] scratchBytes = new byte[10];


    private static int getPlayerState() {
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
            // If any call throws, the rest is skipped and currentSceneIndex keeps its value.
            currentMusic = -1;
        } catch (Exception e) {
        }
    }

    private static void drawNumber(int n, int font, int l, int t, int s) {
        formatNumber(n, font, l, t, s, 0);
    }

    // Right-aligns the number in the scratch buffer; unit 2 appends " $", unit 4 a speed unit.
    private static void formatNumber(int n, int font, int l, int t, int s, int unit) {
        // Digits fill the 10 - unit cells from the right. Higher digits that do not fit are
        // dropped, zero prints one 0, and a negative value prints as 0. Value 305 with unit 2
        // gives five spaces, 305, then the suffix.
        for (int i = 0; i < scratchBytes.length - unit; i++) {
            if (n > 0) {
                scratchBytes[scratchBytes.length - (i + 1 + unit)] = (byte) (48 + (n % 10));
            } else if (i == 0) {
                scratchBytes[scratchBytes.length - (i + 1 + unit)] = 48;
            } else {
                scratchBytes[scratchBytes.length - (i + 1 + unit)] = 32;
            }
            n /= 10;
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
        drawBytesAt(scratchBytes, font, l, t, s);
    }

    // Inserts line breaks so that each line fits the width, keeping at most lns pixels of lines.
    private static byte[] wrapText(byte[] src, int fontId, int width, int lns) {
        short[] index = fontIndex[fontId];
        short[] dim = fontMetrics[fontId];
        int sw = 0;
        int lw = 0;
        int ln = 0;
        font.play(0);
        // The line limit is lns divided by the line height.
        int mln = lns / dim[1];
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
                        font.seekWithAnchors(index[src[pl] & 255]);
                        w += font.anchorX + dim[0];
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
        byte[] dst2 = new byte[outp];
        System.arraycopy(dst, 0, dst2, 0, outp);
        return dst2;
    }

    private static void drawText(String str, int font, int l, int t, int s, int off) {
        byte[] tmp = new byte[str.length()];
        for (int j = 0; j < str.length(); j++) {
            // Each char keeps only its low 8 bits, the range the font index uses.
            tmp[j] = (byte) str.charAt(j);
        }
        drawAlignedText(tmp, font, l, t, s, off);
    }

    private static void drawTextAt(String str, int font, int l, int t, int s) {
        drawText(str, font, l, t, s, 0);
    }

    private static void drawBytesAt(byte[] str, int font, int l, int t, int s) {
        drawAlignedText(str, font, l, t, s, 0);
    }

    private static void drawAlignedText(byte[] str, int fontId, int l, int t, int s, int off) {
        short[] index = fontIndex[fontId];
        short[] metrics;
        // metrics[1] is the line height, metrics[2] the space advance and metrics[0] the gap after
        // each glyph; off adds line spacing.
        int height = (metrics = fontMetrics[fontId])[1] + off;
        int tw = 0;
        int xpos = l;
        int ypos = t;
        font.play(0);
        // This pass measures only the first line's width, but the full height.
        for (int i = 0; i < str.length; i++) {
            int c;
            if ((c = str[i] & 255) < index.length) {
                if (c == 10) {
                    height += metrics[1] + off;
                } else if (height == metrics[1] + off) {
                    if (c == 32 || index[c] < 0) {
                        tw += metrics[2];
                    } else {
                        font.seekWithAnchors(index[c]);
                        tw += font.anchorX + metrics[0];
                    }
                }
            }
        }
        // Bits follow Graphics anchors: 8 RIGHT, 1 HCENTER, 32 BOTTOM, 2 VCENTER.
        if ((s & 8) != 0) {
            xpos -= tw - 1;
        } else if ((s & 1) != 0) {
            xpos -= tw >> 1;
        }
        if ((s & 32) != 0) {
            ypos -= height;
        } else if ((s & 2) != 0) {
            ypos -= height >> 1;
        }
        for (int i = 0; i < str.length; i++) {
            int c;
            if ((c = str[i] & 255) >= index.length) {
                c = 32;
            }
            if (c == 10) {
                // Each later line is realigned by its own width.
                xpos = l;
                int len = 0;
                for (int next = i + 1; next < str.length && (c = str[next] & 255) != 10; next++) {
                    if (c == 32 || index[c] < 0) {
                        len += metrics[2];
                    } else {
                        font.seekWithAnchors(index[c]);
                        len += font.anchorX + metrics[0];
                    }
                }
                if ((s & 8) != 0) {
                    xpos -= len - 1;
                } else if ((s & 1) != 0) {
                    xpos -= len >> 1;
                }
                ypos += metrics[1] + off;
            } else if (index[c] < 0) {
                xpos += metrics[2];
            } else {
                font.seekWithAnchors(index[c]);
                font.draw(xpos, ypos);
                xpos += font.anchorX + metrics[0];
            }
        }
    }

    private static Image createTextImage(String str, int font, int s, int off) {
        byte[] tmp = new byte[str.length()];
        Image img = null;
        for (int j = 0; j < str.length(); j++) {
            tmp[j] = (byte) str.charAt(j);
        }
        img = renderTextImage(tmp, font, s, off);
        return img;
    }

    private static Image createLabelImage(String str, int font, int s) {
        return createTextImage(str, font, s, 0);
    }

    private static Image createBytesImage(byte[] str, int font, int s) {
        return renderTextImage(str, font, s, 0);
    }

    // Renders the text into an image whose magenta background is made transparent.
    private static Image renderTextImage(byte[] str, int fontId, int s, int off) {
        Image img = null;
        short[] index = fontIndex[fontId];
        short[] metrics;
        int height = (metrics = fontMetrics[fontId])[1] + off;
        int w = 0;
        int tw = 0;
        for (int i = 0; i < str.length; i++) {
            int c;
            if ((c = str[i] & 255) < index.length) {
                if (c == 10) {
                    height += metrics[1] + off;
                    if (w > tw) {
                        tw = w;
                    }
                    w = 0;
                } else if (c == 32 || index[c] < 0) {
                    w += metrics[2];
                } else {
                    font.seekWithAnchors(index[c]);
                    w += font.anchorX + metrics[0];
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
        if ((s & 8) != 0) {
            tx = w;
        } else if ((s & 1) != 0) {
            tx = w >> 1;
        }
        if ((s & 32) != 0) {
            ty = height;
        } else if ((s & 2) != 0) {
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
        drawAlignedText(str, fontId, tx, ty, s, off);
        buf.getRGB(argp, 0, w, 0, 0, w, height);
        // The device may store magenta as a nearby colour, so pixels are compared, alpha ignored,
        // with getDisplayColor's result. Matches become 0x00FFFFFF, fully transparent, including
        // glyph pixels of that colour.
        tx = graphics.getDisplayColor(16711935);
        for (ty = 0; ty < tw; ty++) {
            if ((argp[ty] & 16777215) == tx) {
                argp[ty] = 16777215;
            }
        }
        graphics = oldgraphics;
        img = Image.createRGBImage(argp, w, height, true);
        return img;
    }

    // Projects the next 8 road segments from the camera into screen space.
    private static void projectRoad() {
        int i = pauseTimer;
        // The first segment adds only the part of its curve not yet passed. Curve 20 with startY
        // 250 gives 15, so ang starts at 375.
        int roadClipLeft = (curveTable[i] * (1000 - startY)) / 1000;
        int ang = roadClipLeft + 360;

        if (bossActive) {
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
        for (Y = heightTable[i] - elevation; Y < 0; Y += (6 * 240)) { }
        while (Y >= (6 * 240)) {
            Y -= (6 * 240);
        }
        int X = (-cameraX3);
        int Y1 = (-startY);
        int Z;
        if (autoPlay) {
            Z = (-cameraHeight) + 100;
        } else {
            Z = (-cameraHeight);
        }
        trackPosition = i;
        visibleSegments = 0;
        for (int clip = 0; clip < 8; clip++) {
            columnCounts[clip] = 0;
            // edgeTable is indexed by angle*2048/1440, so an angle of 720 maps to entry 1024.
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
            // A segment whose far end is nearer than jumpHeight is not projected. drawRoad skips
            // it with the same test, so its enemy* slots keep older values.
            if (dY2a >= jumpHeight) {
                // When only the near end is inside jumpHeight, it is moved along the segment to
                // depth jumpHeight, so no projection divides by a depth below jumpHeight.
                if (dY1a < jumpHeight) {
                    dX1 = dX1
                            + ((dX2 - dX1) * (jumpHeight - dY1a)) / (dY2a - dY1a);
                    dZ1 = dZ1 + ((dZ2 - dZ1) * (jumpHeight - dY1a)) / (dY2a - dY1a);
                    dY1a = jumpHeight;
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
                if (frameCount == 2) {
                    sy1 = sy1 + 1 & ~1;
                    sy2 = sy2 + 1 & ~1;
                }
                // Whatever their names, these six arrays hold x, y and width of the near end, then
                // of the far end, for drawRoad.
                enemyXs[clip] = sx1;
                enemyYs[clip] = sy1;
                enemyVx[clip] = sw1;
                enemyVy[clip] = sx2;
                enemyHp[clip] = sy2;
                enemyType[clip] = sw2;
            }
            segmentIds[clip] = i;
            segmentX[clip] = X;
            segmentZ[clip] = Y1;
            segmentY[clip] = Z;
            defValues[clip] = dX;
            dropRates[clip] = dY;
            expTable[clip] = dZ;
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
            Y = heightTable[i] - elevation;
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
        int i = pauseTimer;
        clipBottom = 101;
        int min = 101;
        graphics.setColor(16711680);
        setGameClip();
        for (int clip = 0; clip < 8; clip++) {
            // Segments that projectRoad skipped by the same jumpHeight test only advance the
            // index.
            if (segmentZ[clip] + dropRates[clip] < jumpHeight) {
                if (++i >= segmentCount) {
                    i = 0;
                }
            } else {
                clipColumn[clip] = min;
                int x0 = enemyXs[clip];
                int y0 = enemyYs[clip];
                int w0 = enemyVx[clip];
                int x1 = enemyVy[clip];
                int y1 = enemyHp[clip];
                int w1 = enemyType[clip];
                if (y0 >= viewTop && y1 <= clipRight) {
                    // When the far end lies lower on screen than the near end, nothing is drawn;
                    // min is only raised to one below the near y.
                    if (y0 < y1) {
                        if (y0 < min) {
                            min = y0 + 1;
                        }
                        clipColumn[clip] = min;
                    } else if (y0 >= y1) {
                        int i1 = y0;
                        // Rows are drawn upward from the near end. The start is held above
                        // clipBottom, the top row nearer segments already covered, so farther
                        // segments never overdraw them.
                        if (y0 >= clipBottom) {
                            i1 = clipBottom - frameCount;
                        }
                        if (i1 >= clipRight) {
                            i1 = clipRight - frameCount;
                        }
                        if (y1 < viewTop) {
                            y1 = viewTop;
                        }
                        if (i1 >= y1) {
                            // Per-row change of x and width, in 16.16. Drawing starts at i1 rather
                            // than y0, so the start values are moved by i1 - y0 steps.
                            int dx = ((x1 - x0) << 0x10) / (y1 - y0 - 1);
                            int dw = ((w1 - w0) << 0x10) / (y1 - y0 - 1);
                            int xf = (x0 << 0x10) + (i1 - y0) * dx;
                            int wf = (w0 << 0x10) + (i1 - y0) * dw;
                            if (frameCount == 2) {
                                // In two-pixel mode each row step covers two lines, so the steps
                                // double.
                                dx <<= 1;
                                dw <<= 1;
                            }
                            if (clip >= 12) {
                                clipBottom = y1;
                            } else {
                                // Road images alternate between two sets by segment parity.
                                Image[] roads = digitImages[(i & 1)];
                                while (i1 >= y1) {
                                    int rw = wf >> 0x10;
                                    if (rw >= minStripWidth &&
                                            rw <= maxStripWidth) {
                                        // Images come in width steps of 12 from frameHeight: with
                                        // frameHeight 40, a width of 70 uses image 2. Only widths
                                        // from frameHeight to frameWidth are drawn.
                                        int index = (rw - minStripWidth)
                                                / 12, dw2 = roads[index].getWidth();
                                        int extra = dw2 - rw;
                                        // The wider image is centred on the road and shifted in
                                        // proportion to cameraX3 over the road width 2*checkpoint.
                                        int left = (xf >> 0x10) - (extra >> 1)
                                                - extra * cameraX3
                                                / (2 * roadHalfWidth);
                                        // With bit 0x10 set, the arguments select a
                                        // frameCount-tall slice of the image's middle half,
                                        // starting a quarter of its width in.
                                        if ((segmentEffects[i] & 0x10) != 0) {
                                            drawRegionClipped(roads[index],
                                                    dw2 >> 2, 0, dw2 >> 1,
                                                    frameCount, 0,
                                                    left + (dw2 >> 2),
                                                    i1, 20);
                                        } else {
                                            drawImageAt(roads[index],
                                                    left, i1, 20);
                                        }
                                    }
                                    i1 -= frameCount;
                                    xf -= dx;
                                    wf -= dw;
                                }
                                // The last row drawn becomes the limit for the next, farther
                                // segment.
                                clipBottom = i1 + frameCount;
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
        // Cooldowns tick only while positive and may end below zero. Only the first dirByte
        // entries are used.
        for (int i = 0; i < laneCount; i++) {
            if (cooldowns[i] > 0) {
                cooldowns[i] -= delta;
            }
        }
        for (int i = 0; i < actors.length; i++) {
            actors[i].advance(delta);
        }
        player.advance(delta);
        for (int i = 0; i < cars.length; i++) {
            cars[i].advance(delta);
        }
        helperSprite.advance(delta);
        backgroundSprite.advance(delta);
        // In state 9 every follower, car and helper update is skipped, but the player's own
        // physics still run.
        boolean frozen = player.kind == 9;
        if (!frozen) {
            for (int i = 0; i < activeSprites.length; i++) {
                if (activeSprites[i].active) {
                    activeSprites[i].follow(player);
                }
            }
        }
        if (!frozen) {
            for (int i = 0; i < cars.length; i++) {
                // Cars three or more segments ahead are not updated. Health is checked again
                // before follow because physics ran in between.
                if (cars[i].active &&
                        cars[i].column - player.column < 3) {
                    if (cars[i].getHealth() > 0) {
                        cars[i].applyPhysics(delta);
                    }
                    if (cars[i].getHealth() > 0) {
                        cars[i].follow(player);
                    }
                    cars[i].move(delta);
                }
            }
        }
        if (!frozen) {
            for (int i = 0; i < actors.length; i++) {
                if (actors[i].active) {
                    actors[i].follow(player);
                    actors[i].move(delta);
                }
            }
        }
        if (!autoScroll) {
            coin.advance(delta);
        }
        if (!autoScroll && difficulty <= detailLimit) {
            player.applyPhysics(delta);
            player.move(delta);
        }
        boolean flag = player.kind == 9;
        if (!flag &&
                helperSprite.active) {
            if (helperSprite.getHealth() > 0) {
                helperSprite.applyPhysics(delta);
            }
            if (helperSprite.getHealth() > 0) {
                helperSprite.follow(player);
            }
            helperSprite.move(delta);
        }
        if (difficulty <= detailLimit) {
            int newLane = 0;
            int carTwoLane = 0;
            int carOneLane = 0;
            // Cells with a positive column 4 are counted. Column 6 keeps -2; otherwise it is
            // numbered 0, 1, 2 in order. Other cells get -1.
            for (int c = 0; c < ambientVolume; c++) {
                if (Actor.emitters[c][4] > 0) {
                    carOneLane++;
                    if (Actor.emitters[c][6] == -2) {
                        carTwoLane++;
                    } else {
                        Actor.emitters[c][6] = newLane;
                        newLane++;
                    }
                } else {
                    Actor.emitters[c][6] = -1;
                }
            }
            // difficulty2 takes the lowest number among cells of live cars whose getLane is
            // negative, and each such cell's number is raised by one. A value of -1 means none
            // matched.
            difficulty2 = -1;
            for (int c = 0; c < 2; c++) {
                if (cars[c].active && cars[c].cellIndex >= 0) {
                    if (cars[c].getHealth() > 0 &&
                            cars[c].getLane() < 0) {
                        int v = Actor.emitters[cars[c].cellIndex][6];
                        if (difficulty2 == -1 || difficulty2 > v) {
                            difficulty2 = (byte) v;
                        }
                        Actor.emitters[cars[c].cellIndex][6]++;
                    }
                }
            }
            // Failing that, difficulty2 is 0 when no numbered occupied cell exists. Otherwise it
            // is one past the highest number a live car holds, or, when none holds one, the count
            // of occupied cells not marked -2.
            if (difficulty2 == -1) {
                int i;
                for (i = 0; i < ambientVolume; i++) {
                    if (Actor.emitters[i][6] >= 0 && Actor.emitters[i][4] > 0) {
                        break;
                    }
                }
                if (i == ambientVolume) {
                    difficulty2 = 0;
                } else {
                    int maxLane = -1;
                    for (int c = 0; c < 2; c++) {
                        if (cars[c].active &&
                                cars[c].cellIndex >= 0) {
                            if (cars[c].getHealth() > 0) {
                                int v = Actor.emitters[cars[c].cellIndex][6];
                                if (v > maxLane) {
                                    maxLane = v;
                                }
                            }
                        }
                    }
                    if (maxLane == -1) {
                        difficulty2 = (byte) (carOneLane - carTwoLane);
                    } else {
                        difficulty2 = (byte) (maxLane + 1);
                    }
                }
            }
            // finishFlag is only ever set here, never cleared.
            if (!helperSprite.active) {
                if (carOneLane <= 0 || difficulty2 == 0) {
                    finishFlag = true;
                }
            }
        }
        updateShake(delta);
        viewTop = 21;
        clipRight = 101;
        horizonY = 46 + (viewOffset >> 1);
        phaseOffset = 900;
        // The previous segment and offset are saved before the camera moves, so the heading change
        // can be measured.
        phase = pauseTimer;
        phaseTimer = startY;
        pauseTimer = player.column;
        // The camera trails the player by 900 of a segment's 1000 units. Segment 0 at offset 300
        // gives startY 400 in segment segmentCount-1.
        startY = player.depth - phaseOffset;
        if (startY < 0) {
            startY += 1000;
            pauseTimer--;
            if (pauseTimer < 0) {
                pauseTimer += segmentCount;
            }
        }
        cameraX3 = player.lateral;
        int prev;
        if ((prev = pauseTimer - 1) < 0) {
            prev += segmentCount;
        }
        // Elevation is interpolated between the previous and current heights: 10 and 30 with
        // startY 250 give 15.
        int rise = heightTable[pauseTimer] - heightTable[prev];
        elevation = rise * startY / 1000 + heightTable[prev];
        int angle = elevation * piFixed / 720;
        horizonY2 = (31 + (viewOffset << 1) + ((fixedSin(angle) * 128) >> 0x10));
        // A full turn is 360*16. Within one segment only the distance moved counts. Across a
        // boundary, the rest of the old segment plus the entered part of the new one count. Only
        // one boundary per call is handled.
        if (phase == pauseTimer) {
            int turn = curveTable[phase] * 16 * (startY - phaseTimer) / 1000;
            heading -= turn;
        } else {
            int turn = curveTable[phase] * 16 * (1000 - phaseTimer) / 1000;
            heading -= turn;
            turn = curveTable[pauseTimer] * 16 * startY / 1000;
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
}
