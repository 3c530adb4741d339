import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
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

    private static void projectSegments() {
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
                    segmentLeft[seg] = 64 + (left * scale >> 16);
                    segmentRight[seg] = 64 + (right * scale >> 16);
                    tunnelBottom[seg] = horizonY - (bottom * scale >> 16);
                    segmentTop[seg] = horizonY - (top * scale >> 16);
                }
            }
        }
    }

    private static void renderTrack() {
        // This reads segmentX[0] and segmentX[3], so at least four segments are required.
        curveAmount = (segmentX[3] - segmentX[0]) / 10;
        // Drawing starts at the last segment, so lower-indexed segments are painted over higher
        // ones. The near and far names used below treat seg+1 as farther than seg. This method
        // reads tunnelFlags and the tunnel bounds, so projectSegments must have run for this frame
        // first.
        for (int seg = visibleSegments - 1; seg >= 0; seg--) {
            setGameClip();
            // Every segment draws only between viewTop and its own clip bottom. The clip is reset
            // before this, so the previous segment's limit does not carry over.
            intersectClip(0, viewTop, 128, clipColumn[seg] - viewTop);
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
                    for (int command = 0; command < zoneSizes[shape]; command++) {
                        short[] cmd;
                        if ((cmd = zoneCommands[shape][command])[0] == 0) {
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
                int wallWidth = lightStarts[wall];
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
                int top = lightEnds[wall] + segmentY[seg];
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
                    int farScale = (focalLength << 16) / (wallDepth + dropRates[seg]);
                    int farInner = 64 + ((nearInner + defValues[seg]) * farScale >> 16);
                    int farBottom = horizonY - ((bottom + expTable[seg]) * farScale >> 16);
                    int farTop = horizonY - ((top + expTable[seg]) * farScale >> 16);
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
                int left = segmentLeft[seg];
                int right = segmentRight[seg];
                int bottom = tunnelBottom[seg];
                int top = segmentTop[seg];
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
                    int prevLeft = segmentLeft[seg - 1];
                    int prevRight = segmentRight[seg - 1];
                    int prevTop = segmentTop[seg - 1];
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
                int left = segmentLeft[seg];
                int right = segmentRight[seg];
                int bottom = tunnelBottom[seg];
                int top = segmentTop[seg];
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
                    // bits above give the array index, so 0x2002 draws rivals[2]. Codes 3, 5 and 6
                    // are compared whole, so they match only with index 0. A kind of 0 with a
                    // nonzero index matches no branch.
                    if ((object = columnSlots[seg][index]) == 0) {
                        player.drawAsPlayer(seg);
                    } else if ((object & 0xfff) == 2) {
                        actors[object >> 12].drawAtSegment(seg);
                    } else if ((object & 0xfff) == 1) {
                        cars[object >> 12].drawAtSegment(seg);
                    } else if (object == 3) {
                        helperSprite.drawAtSegment(seg);
                    } else if (object == 5) {
                        backgroundSprite.drawAtSegment(seg);
                    } else if ((object & 0xfff) == 4) {
                        activeSprites[object >> 12].drawAtSegment(seg);
                    } else if (object == 6) {
                        coin.drawAtSegment(seg);
                    }
                }
            }
            setGameClip();
            intersectClip(0, viewTop, 128, clipColumn[seg] - viewTop);
            // Props use a high nibble of 0x3000 and are drawn only below segment 12.
            if ((wallFlags & 0xf000) == 12288 && seg < 12) {
                int propMirrored = wallFlags & 0x800;
                int prop = wallFlags & 0x7ff;
                short offsetX = textureValues[prop];
                int type;
                // A type with bit 7 set is not drawn.
                if (((type = textureObjects[prop] & 0xff) & 0x80) == 0) {
                    int propX = offsetX + segmentX[seg];
                    // The extra 500 keeps the divisor positive for any segment at depth above 0.
                    // This projection uses plain division rather than the 16.16 scale.
                    int propDepth = segmentZ[seg] + 500;
                    int propY = segmentY[seg] + objectX[type];
                    if (propDepth > 500) {
                        int screenX = 64 + propX * focalLength / propDepth;
                        int screenY = horizonY - propY * focalLength / propDepth;
                        int size;
                        int width;
                        int height;
                        int anchorX;
                        int anchorY;
                        // sizes below 512 shrink the sprite, 512 and above draw it at full size
                        if ((size = objectY[type] * focalLength / propDepth) < 512) {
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
                        drawScaledPixels(pixelBuffer, animFrames[5 + type][0], width, height, frameWidths[5 + type][0], frameHeights[5 + type][0], screenX, screenY, anchorX, anchorY, propMirrored,
                                clipColumn[seg]);
                    }
                }
            }
        }
        setGameClip();
    }
}
