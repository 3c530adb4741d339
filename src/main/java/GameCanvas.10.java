import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
	// Spawns the roadside objects of the track segments that came into range.
	private static void spawnTrackObjects() {
		// Runs while the spawn pointer trails the first visible segment by less than half the
		// track, either directly or across the wrap at segmentCount. With 200 segments, visible 5
		// and pointer 190, 190 - 5 = 185 > 100, so spawning continues.
		while (segmentIds[0] >= nextSpawnSegment && segmentIds[0] - nextSpawnSegment < segmentCount / 2
				|| nextSpawnSegment - segmentIds[0] > segmentCount / 2) {
			// Passing segment 0 counts a lap. Difficulty keeps rising until it is one above
			// detailLimit, and each rise shows the lap message for 3000.
			if (nextSpawnSegment == 0 && difficulty <= detailLimit) {
				difficulty++;
				lapBannerTimer = 3000;
			}
			short segment;
			// High nibble 0x6 (24576) marks an object segment and 0x7 (28672) a tip marker. On the
			// lap where difficulty equals detailLimit, objects in the last 50 segments are not
			// spawned.
			if (((segment = segmentFlags[nextSpawnSegment]) & 0xf000) == 24576
					&& (difficulty != detailLimit || nextSpawnSegment + 50 < segmentCount)) {
				int spawnSegment = nextSpawnSegment;
				// The low 11 bits index objectOffsets and objectTypeIds.
				int objectIndex = segment & 0x7ff;
				short offset = textureValues[objectIndex];
				int type = textureObjects[objectIndex] & 0xff;
				// some object kinds are skipped at random before the last lap
				if ((levelObjects[type][2] == 4 || levelObjects[type][2] == 1) && difficulty != detailLimit
						&& randomRange(0, 5) >= difficulty) {
					// randomRange(0, 5) yields 0..4, so at difficulty 1 four of five such objects
					// are skipped, and from difficulty 5 none are. The continue bypasses the
					// shared advance below, so the pointer must step and wrap here.
					nextSpawnSegment++;
					if (nextSpawnSegment == segmentCount)
						nextSpawnSegment = 0;
					continue;
				}
				// With no inactive slot the object is dropped for this lap.
				for (int i = 0; i < activeSprites.length; i++) {
					if (!activeSprites[i].active) {
						activeSprites[i].active = true;
						activeSprites[i].frame = 0;
						activeSprites[i].speed = 0;
						// The target lies 20 segments ahead, wrapped: segment 190 of 200 targets
						// 10.
						activeSprites[i].targetSegment = spawnSegment + 20;
						if (activeSprites[i].targetSegment >= segmentCount)
							activeSprites[i].targetSegment -= segmentCount;
						activeSprites[i].progress = 0;
						activeSprites[i].lateral = offset;
						activeSprites[i].setState(5 + type);
						activeSprites[i].behavior = levelObjects[type][2];
						activeSprites[i].column = spawnSegment;
						break;
					}
				}
			} else if ((segment & 0xf000) == 28672 && difficulty == 2 && carConfig[2] != 3 && carConfig[2] != 1) {
				onEvent(8);
			}
			nextSpawnSegment++;
			if (nextSpawnSegment == segmentCount)
				nextSpawnSegment = 0;
		}
		int ahead = segmentIds[10];
		short segment;
		if (((segment = segmentFlags[ahead]) & 0xf000) == 28672 && difficulty == 2 && carConfig[2] != 3
				&& carConfig[2] != 1) {
			onEvent(7);
		}
	}

	public static void startShake(int duration, int modeX, int modeY) {
		shakeDuration = (short) duration;
		// modeX takes bits 0-2 and modeY bits 3-5. shakePatterns holds four pairs, so only modes
		// 0..3 index it, and mode 0 has amplitude 0.
		shakeMode = (byte) (modeX << 0 | modeY << 3);
		shakeTime = 0;
		shakeX = 0;
		shakeY = 0;
		shakePhaseX = (short) randomRange(0, 127);
		shakePhaseY = (short) randomRange(0, 127);
		// Vibration starts only when falling is set, while stopShake cancels it whenever
		// vibrationBlocked is false.
		if (!vibrationBlocked() && vibrationOn)
			Display.getDisplay(cMIDlet.instance).vibrate(shakeDuration);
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
		if (autoPlay)
			return;
		if (autoScroll)
			return;
		if (shakeMode != 0) {
			if (shakeTime > shakeDuration) {
				shakeMode = 0;
				return;
			}
			// This gives 256 angle steps per second of shake, so shakeTime 500 gives phase 128;
			// angles are then masked to 0..255.
			int phase = (shakeTime << 8) / 1000;
			int modeX = (shakeMode & 7) >> 0;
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
			if (elapsedTicks == 44)
				setGameClip();
			shakeTime += (short) dt;
		}
	}

	private static void setShakeOffset(int dx, int dy) {
		// The previous offset is undone first so offsets never pile up in the Graphics
		// translation.
		graphics.translate(-cameraX4, -cameraY);
		cameraX4 = (byte) dx;
		cameraY = (byte) dy;
		graphics.translate(cameraX4, cameraY);
	}

	public static void setGameClip() {
		setClipRect(0, 21, 128, 80);
	}

	private static void setClipRect(int x, int y, int w, int h) {
		// Subtracting the shake offset keeps clips fixed on screen while drawing is translated.
		graphics.setClip(x - cameraX4, y - cameraY, w, h);
	}

	public static void intersectClip(int x, int y, int w, int h) {
		graphics.clipRect(x - cameraX4, y - cameraY, w, h);
	}

	public GameCanvas() {
		// While this is set, paint returns at once.
		initializing = true;
		Actor.emitters = (int[][]) null;
		inputBuffer2 = new byte[15];
		keyStates = new byte[15];
		elapsedTicks = 0;
		needsRedraw = false;
		random = null;
		randomValue = 0;
		lastTickTime = System.currentTimeMillis();
		frameToggle = true;
		exitRequested = false;
		bonusFlag = false;
		boostTimer2 = 0;
		autoPlay = false;
		font = new SpriteAnimation();
		spriteDrawer = new SpriteAnimation();
		bulletSprite = new SpriteAnimation();
		buttonRow = new SpriteAnimation();
		armorItems = new SpriteAnimation();
		alertDrawer = new SpriteAnimation();
		bgPainter = new SpriteAnimation();
		assetsLoaded = false;
		bonusFlag = false;
		carConfig = new int[12];
		bonuses = new int[8];
		stateSelections = new int[8];
		messages = new String[4];
		vibrationOn = true;
		metricUnits = true;
		volumeLevel = 1;
		progressValues = new int[28];
		levelFlags = new int[10];
		bestRatings = new int[10];
		bestTimes = new int[10];
		totalScore = 0;
		unlockedCars = 3;
		unlockedTracks = 2;
		unlockedModes = 2;
		newCarsMask = 0;
		bestScore2 = 0;
		clearedMask = 0;
		cameraTransition = 0;
		blinkVisible = false;
		int i;
		// Defaults set bits 0-3 and bits 4, 8, ... 28 of each levelFlags entry, and bits 0, 4, ...
		// 28 of each bestRatings entry.
		for (i = 0; i < 10; i++) {
			for (int j = 0; j < 4; j++)
				levelFlags[i] |= 1 << j;
			for (int k = 4; k < 32; k += 4)
				levelFlags[i] |= 1 << k;
			bestTimes[i] = 0;
			for (int l = 0; l < 32; l += 4)
				bestRatings[i] |= 1 << l;

		}
		frameCounter = 0;
		isDirty = false;
		initTables();
		initializing = false;
		// random exists only from here on, so nothing reached from initTables may call
		// randomRange.
		random = new Random(System.currentTimeMillis());
	}

	public final void requestRepaint() {
		// This resumes after pauseGame. needsRedraw must be cleared before run, or run would not
		// queue itself again.
		if (needsRedraw) {
			needsRedraw = false;
			exitRequested = true;
			canRender = true;
			showNotify();
			setFullScreenMode(true);
		}
		run();
	}

	public static final void pauseGame() {
		// Only states 44 and 45 switch to the pause state 46, and the one left is kept in
		// previousStatus.
		if (elapsedTicks == 44 || elapsedTicks == 45) {
			previousStatus = elapsedTicks;
			elapsedTicks = 46;
			selectedIndex = 0;
		}
		exitRequested = true;
		needsRedraw = true;
		clearKeyStates();
		closePlayer();
	}

	private static void initBubbles() {
		for (int i = 0; i < 12; i++) {
			// x falls in 0..255 and y in 0..49.
			boxTable[i][0] = randomRange(0, 256);
			boxTable[i][1] = randomRange(0, 50);
		}

	}

	public final void run() {
		setFullScreenMode(true);
		setCommandListener(null);
		System.currentTimeMillis();
		// Each pass repaints and queues itself again with callSerially. Setting needsRedraw breaks
		// the chain, and elapsedTicks -1 ends the MIDlet.
		if (!needsRedraw) {
			repaint();
			Display.getDisplay(cMIDlet.instance).callSerially(this);
			if (elapsedTicks == -1)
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
		for (byte byte0 = 0; byte0 < 15; byte0++) {
			inputBuffer2[byte0] = keyStates[byte0];
			if (keyStates[byte0] != 0)
				if (keyStates[byte0] < 0)
					keyStates[byte0] = 0;
				else if (keyStates[byte0] < 126)
					keyStates[byte0]++;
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
		// Nothing is loaded or saved while isDirty is set. It also returns false on an empty store
		// or any record store exception.
		if (isDirty)
			return false;
		if (!save)
			try {
				byte bc[] = null;
				RecordStore recordstore;
				// An empty store leaves the constructor defaults in place.
				if ((recordstore = RecordStore.openRecordStore("Asphalt2", true)).getNumRecords() == 0)
					return false;
				bc = recordstore.getRecord(1);
				recordstore.closeRecordStore();
				// Record 1 is 143 bytes with ints big-endian: 0-5 options, 6-45 levelFlags, 46-49
				// clearedMask, 50-53 bestTime, 54-57 bestScore2, 58-97 bestTimes, 98-137
				// bestRatings, 138-141 totalScore, 142 bonusFlag. Saving writes the same offsets.
				metricUnits = bc[0] != 0;
				volumeLevel = bc[1];
				vibrationOn = bc[2] != 0;
				unlockedModes = bc[3];
				unlockedCars = bc[4];
				unlockedTracks = bc[5];
				for (int i = 0; i < 10; i++)
					levelFlags[i] = (bc[6 + i * 4 + 3] & 0xff | (bc[6 + i * 4 + 2] & 0xff) << 8 | (bc[6 + i * 4 + 1] & 0xff) << 16 | (bc[6 + i * 4] & 0xff) << 24);

				clearedMask = (bc[49] & 0xff | (bc[48] & 0xff) << 8 | (bc[47] & 0xff) << 16 | (bc[46] & 0xff) << 24);
				newCarsMask = (bc[53] & 0xff | (bc[52] & 0xff) << 8 | (bc[51] & 0xff) << 16 | (bc[50] & 0xff) << 24);
				bestScore2 = (bc[57] & 0xff | (bc[56] & 0xff) << 8 | (bc[55] & 0xff) << 16 | (bc[54] & 0xff) << 24);
				for (int j = 0; j < 10; j++)
					bestTimes[j] = (bc[58 + j * 4 + 3] & 0xff | (bc[58 + j * 4 + 2] & 0xff) << 8 | (bc[58 + j * 4 + 1] & 0xff) << 16 | (bc[58 + j * 4] & 0xff) << 24);

				for (int k = 0; k < 10; k++)
					bestRatings[k] = (bc[98 + k * 4 + 3] & 0xff | (bc[98 + k * 4 + 2] & 0xff) << 8 | (bc[98 + k * 4 + 1] & 0xff) << 16 | (bc[98 + k * 4] & 0xff) << 24);

				totalScore = (bc[141] & 0xff | (bc[140] & 0xff) << 8 | (bc[139] & 0xff) << 16 | (bc[138] & 0xff) << 24);
				bonusFlag = bc[142] != 0;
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
					bd[6 + l * 4] = (byte) (levelFlags[l] >>> 24);
					bd[6 + l * 4 + 1] = (byte) (levelFlags[l] >>> 16 & 0xff);
					bd[6 + l * 4 + 2] = (byte) (levelFlags[l] >>> 8 & 0xff);
					bd[6 + l * 4 + 3] = (byte) (levelFlags[l] & 0xff);
				}

				bd[46] = (byte) (clearedMask >>> 24);
				bd[47] = (byte) (clearedMask >>> 16 & 0xff);
				bd[48] = (byte) (clearedMask >>> 8 & 0xff);
				bd[49] = (byte) (clearedMask & 0xff);
				bd[50] = (byte) (newCarsMask >>> 24);
				bd[51] = (byte) (newCarsMask >>> 16 & 0xff);
				bd[52] = (byte) (newCarsMask >>> 8 & 0xff);
				bd[53] = (byte) (newCarsMask & 0xff);
				bd[54] = (byte) (bestScore2 >>> 24);
				bd[55] = (byte) (bestScore2 >>> 16 & 0xff);
				bd[56] = (byte) (bestScore2 >>> 8 & 0xff);
				bd[57] = (byte) (bestScore2 & 0xff);
				for (int i1 = 0; i1 < 10; i1++) {
					bd[58 + i1 * 4] = (byte) (bestTimes[i1] >>> 24);
					bd[58 + i1 * 4 + 1] = (byte) (bestTimes[i1] >>> 16 & 0xff);
					bd[58 + i1 * 4 + 2] = (byte) (bestTimes[i1] >>> 8 & 0xff);
					bd[58 + i1 * 4 + 3] = (byte) (bestTimes[i1] & 0xff);
				}

				for (int j1 = 0; j1 < 10; j1++) {
					bd[98 + j1 * 4] = (byte) (bestRatings[j1] >>> 24);
					bd[98 + j1 * 4 + 1] = (byte) (bestRatings[j1] >>> 16 & 0xff);
					bd[98 + j1 * 4 + 2] = (byte) (bestRatings[j1] >>> 8 & 0xff);
					bd[98 + j1 * 4 + 3] = (byte) (bestRatings[j1] & 0xff);
				}

				bd[138] = (byte) (totalScore >>> 24);
				bd[139] = (byte) (totalScore >>> 16 & 0xff);
				bd[140] = (byte) (totalScore >>> 8 & 0xff);
				bd[141] = (byte) (totalScore & 0xff);
				bd[142] = (byte) (bonusFlag ? 1 : 0);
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
		frameImages = new Image[113][];
		for (int i = 0; i < 113; i++)
			frameImages[i] = new Image[4];

		imageCache = new byte[113][];
		sprites = new LevelData[42];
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

	private static void drawTiledImage(Image img, int x, int y, int w, int h, int dx, int dy) {
		int imgh = img.getHeight();
		int imgw = img.getWidth();
		// dx is raised by whole image widths until it is not negative.
		for (; dx < 0; dx += imgw) {}
		int curx = dx;
		int w2 = dx;
		int h2 = dy;
		for (x += w; x >= imgw; x -= imgw) {}
		// wraps around the image's right edge
		if (imgw < x + dx) {
			curx = imgw - x;
			w2 = dx - curx;
		}

		if (imgh < y + dy)
			h2 = imgh - y;
		drawRegionClipped(img, x, y, curx, h2, 0, w, h, 20);
		if (curx != dx)
			drawRegionClipped(img, 0, y, w2, h2, 0, w + curx, h, 20);
	}

	private static void toGrayscale(Image img) {
		Graphics graphics1 = img.getGraphics();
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

			graphics1.drawRGB(pixelBuffer, 0, imgw, 0, y, imgw, every - y, false);
		}

	}

	private static int scaleToPixels(int p) {
		if (p == 0)
			return 0;
		if (metricUnits)
			return (p * 36 + 18) / 2560;
		else
			return (p * 22 + 11) / 2560;
	}

	private static String formatNumber(int i1) {
		String s1 = "" + i1;
		// Only one space is added, before the last three digits, so 1234567 becomes "1234 567".
		if (s1.length() > 3)
			s1 = s1.substring(0, s1.length() - 3) + " " + s1.substring(s1.length() - 3, s1.length());
		return s1;
	}

	private static boolean isLevelLocked() {
		if (difficulty <= detailLimit && (Actor.emitters[0][4] > 0 || messageId != 18))
			return false;
		return true;
	}

	public static boolean isDirty;
	public static int scrollLimit;
	public static boolean bonusFlag;
	public static int[] levelFlags;
	public static int bestScore2;
	public static int clearedMask;
	public static int[] bestTimes;
	public static int[] bestRatings;
	public static int lapTime;
	public static byte[] textData;
	public static int[] pixelBuffer;
	public static boolean canRender = true;
	public static int boostTimer2;
	public static Actor[] activeSprites;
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
	public static byte cameraX4 = 0;
	public static byte cameraY = 0;
	private static boolean initializing;
	public static boolean needsRedraw;
	public static Random random;
	public static int randomValue;

}
