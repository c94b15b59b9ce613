import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class XiiiGameCanvas extends FullCanvas implements Runnable {

	// death count at the last kill flash
	static short lastDeathCount = 0;

	// frames left of the "don't get killed" flash
	static short killFlashTimer = 0;

	static Random random = new Random();

	static Font smallFont = Font.getFont (
		Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );

	static Font boldFont = Font.getFont (
		Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM );

	// frames since the main loop started
	static int frameCount;

	// ticks spent in the current screen state
	static int stateTimer = 0;

	static int lastAlpha = 0;

	// current screen state
	//
	//    0 = in-game
	//    1 = intro sequence
	//    3 = level loader
	//    4 = main menu
	//    5 = pause menu
	//    6 = credits
	//    8 = logo
	//    9 = chapter intro text
	//   10 = victory screen
	//   13 = help
	//   16 = end of chapter transition
	//   17 = end game screen
	//   18 = conversation
	//   19 = secret code screen
	//   20 = conversation over gameplay
	//   -1 = exiting
	//
	static int screenState = 8;

	// menu page
	//
	//    0 = start screen
	//    1 = settings screen
	//    2 = chapter select screen
	//
	static int menuMode = 0;

	// is paused
	static boolean paused = false;

	static boolean gameOver = false;

	// camera target pos x
	static int camX;

	// camera target pos y
	static int camY;

	// how far above the focus actor the camera aims
	static int yOffset;

	static Image portraitImage;
	static Image backgroundImage;
	static Image arrowImage;

	// camera actor
	static GameActor camera;

	// actor the player controls
	static GameActor focusActor;

	// xiii actor
	static GameActor xiiiActor;

	// jones actor
	static GameActor jonesActor;

	// partner active
	static boolean partnerActive;

	// chapter number
	static int chapter = 1;

	// max chapter number
	static int maxChapter = 1;

	static int[] statsCounters;

	// bonus unlocked
	static boolean bonusUnlocked = false;

	static int menuCursor;

	// where to return back to
	// after entering the settings menu
	//
	//   0 = main menu
	//   1 = ingame pause menu
	//
	static int backTarget;

	// help page number
	static int helpPage;

	// ammo counts
	static int[] ammoCounts;

	// weapon unlocked flags
	static boolean[] weaponUnlocked;

	// current weapon index
	static int weaponIndex;

	// carnage mode
	static boolean[] carnageFlags = { false, false };

	static int[] camTarget = { 0, 0 };

	// camera held on a camera actor (kind 1048597) instead of following the focus actor
	static boolean cameraLocked = false;

	// flags of the focus actor (or of a camera actor) that set the camera's side and snap;
	// the logo screen counts its text pages in it
	static int actorFlags = 0;

	// half height of the message box
	static int barHeight = 16;

	// letterbox bar height
	static int letterboxHeight = 0;

	// letterbox bar speed
	static int letterboxSpeed = 0;

	// lives
	static int lives = 5;

	static final String[] soundLabels = {
		"Sound On ",
		"Sound Off"
	};

	static final String[] mainMenuItems =
		{ "Continue", "Start", "Secret Code", "Options", "Credits", "Exit" };

	static final String[] optionsItems =
		{ soundLabels[0], "Help", "Back" };

	static final String[] pauseMenuItems =
		{ "Resume", soundLabels[0], "Menu", mainMenuItems[5] };

	// resource path
	static String resourcePath;

	// resource count
	static int resourceCount;

	// sub-resource offsets
	static int[] resourceOffsets;

	// resource header size
	static int resourceHeaderSize;

	// sub-resource sizes
	static int[] resourceSizes;

	static int[] imageOffsets = {
		0, 146, 410, 982 };

	static int[] imageSizes = {
		146, 264, 572, 382 };

	static int checkpointX = -1;

	static int checkpointY = -1;

	static boolean checkpointMirrored = false;

	static boolean partnerAtCheckpoint = false;

	byte[] spriteData = null;

	// tutorial enabled
	static boolean tutorialEnabled = true;

	// currently selected text
	// for the tutorial messages
	static int selectedText = -1;

	// message reveal amount
	static int messageReveal;

	// message state
	//
	//   0 = hiding
	//   1 = showing
	//
	static int messageDirection;

	// ticks the message has been shown
	static int messageTicks;

	static Image cachedImage = null;

	static int textOffset = 0;

	// current level text start index
	static int storyOffset = 0;

	// script data bytes
	static byte[] scriptData = null;

	static int tickCounter = 0;

	static int spawnIndex = 0;

	static int currentLevelIndex = 0;

	static int sceneIndex = 0;

	// secret code input string
	static String secretCodeInput = "____";

	// secret code input cursor
	static int codeCursor;

	// secret code
	static String secretCode = "1984";

	static final int MAX_ACTORS = 512;

	// actor pool array
	static GameActor[] actors = null;

	static int mapX = 0;

	// number of tiles in the ground tileset
	static int tileSetCount = 0;

	// tile graphics width
	static int tileSetWidth = 0;

	// tile graphics height
	static int tileSetHeight = 0;

	// per-tile data of the ground tileset
	static byte[] tileSetData = null;

	// ground tileset pixel indexes (8-bit)
	static byte[] tileIndexMap;

	// number of tiles in the overlay tileset
	static int overlayCount = 0;

	// detail tileset width
	static int overlayWidth = 0;

	// detail tileset height
	static int overlayHeight = 0;

	// per-tile data of the overlay tileset
	static byte[] overlayData = null;

	// overlay tileset pixel indexes (8-bit)
	static byte[] overlayIndexMap;

	// pixel buffer for one tile
	static short[] tilePixels = new short[256];

	// tile palette
	static short[] tilePalette;

	// overlay palette
	static short[] overlayPalette;

	// level asset table, four entries per chapter
	//
	//   0. ground tileset index
	//   1. overlay tileset index (-1 = none)
	//   2. ground palette (-1 = default)
	//   3. overlay palette (-1 = default)
	//
	static int[] levelAssetTable = {
		0x00, 0x01, -0x01, -0x01,
		0x00, 0x01, 0x02, -0x01,
		0x02, -0x01, -0x01, -0x01,
		0x02, -0x01, 0x00, -0x01,
		0x03, 0x04, -0x01, -0x01,
		0x03, 0x04, -0x01, -0x01,
		0x03, 0x04, 0x01, -0x01 };

	// off screen buffer
	static Image mapBuffer = null;

	// off screen buffer as graphics
	static Graphics mapGraphics = null;

	// off screen buffer as directgraphics
	static DirectGraphics mapDirectGraphics = null;

	static boolean mapBufferValid = false;

	static int bufferOriginX = -128;

	static int bufferOriginY = -128;

	static int tileOffsetX;

	static int tileOffsetY;

	static int firstTileCol;

	static int firstTileRow;

	// map width
	static int mapWidth = 0;

	// map height
	static int mapHeight = 0;

	// map ground index data
	static byte[] groundTiles = null;

	// map detail index data
	static byte[] detailTiles = null;

	// level story texts
	static String[] storyTexts = null;

	// level story flags
	static int[] storyFlags = null;

	// y shift added when actors are drawn
	static int drawOffsetY = 0;

	static Image hudImage = null;

	// hud panel graphics
	static SpriteSheet hudPanel;

	// hud icon index
	static int hudIconIndex = 0;

	// keys before
	static int prevKeys = 0;

	// keys newly pressed
	static int pressedKeys = 0;

	// keys newly released
	static int releasedKeys = 0;

	// raw key data
	static int keyState = 0;

	// keys released before they were seen
	static int pendingReleaseMask = 0;

	// input lock timer
	static int inputLockTimer = 0;

	// last tick
	static long lastFrameTime;

	// set by each player update; the main loop then adds the frame's time to the play time
	static boolean playTimeRunning;

	static boolean sfxMuted = false;

	// bitmap font
	static byte[] fontPixels = new byte[96 * 8];

	// character widths
	static byte[] fontWidths = new byte[96];

	// character heights
	static byte[] fontHeights = new byte[96];

	// glyph pixel buffer
	static short[] glyphRow = new short[64];

	// current text draw color
	static short textColor = (short) 0xF7F0;

	static String loadError = null;

	static Exception lastException = null;

	static boolean initialized = false;

	static int pendingLoad = 0;

	static int idleCounter = 0;

	static long sleepStart = 0;

	static long frameTimeBase = 0;

	// sound data
	static byte[][] soundClips;

	// current sound object
	static Sound currentSound = null;

	// current sound id
	static int currentSoundId = -1;

	// sounds on
	static boolean soundOn = true;

	// enemy spawn side mode
	static int pendingSpawnMode = 0;

	// active spawn count
	static int spawnCount = 0;

	// spawn step
	static int spawnStep = 2;

	// spawn cooldown
	static int spawnCooldown = 70;

	XiiiGameCanvas() {
		Display.getDisplay(cMIDlet.instance).setCurrent(this);
		new Thread(this).start();
	}

	static boolean loadIndex(String path) {
		try {
			resourcePath = path;

			InputStream in = random.getClass().getResourceAsStream(path);

			System.gc();

			int i;

			int data = in.read() & 0xFF;

			resourceCount = data;

			data = in.read() & 0xFF;

			resourceCount += data << 8;

			resourceHeaderSize = 2 + 4 * resourceCount;

			resourceOffsets = new int[resourceCount];

			resourceSizes = new int[resourceCount];

			for (i = 0; i < resourceCount; i++) {
				data = in.read() & 0xFF;

				resourceOffsets[i] = data;

				data = in.read() & 0xFF;

				resourceOffsets[i] += data << 8;

				data = in.read() & 0xFF;

				resourceOffsets[i] += data << 16;

				data = in.read() & 0xFF;

				resourceOffsets[i] += data << 24;

				if (i != 0) {
					resourceSizes[i - 1] = resourceOffsets[i] -
						resourceOffsets[i - 1];
				}
			}

			in.close();

			in = null;

			System.gc();

		} catch (Exception e) {
			return false;
		}

		return true;
	}

	static byte[] loadEntry(int index) {
		if (index >= 0 && index < resourceCount) {
			InputStream in = null;

			byte[] data = null;

			try {
				in = random.getClass().getResourceAsStream(resourcePath);

				in.skip(resourceOffsets[index] +
					resourceHeaderSize);

				data = new byte[resourceSizes[index]];

				new DataInputStream(in).readFully(data);

				in.close();

				in = null;

			} catch (Exception e) {
			}

			System.gc();

			return data;
		}

		return null;
	}

	static Image loadImage(int index) {
		InputStream in = null;

		byte[] data = null;

		try {
			in = random.getClass().getResourceAsStream("/i");

			in.skip(imageOffsets[index]);

			data = new byte[imageSizes[index]];

			new DataInputStream(in).readFully(data);

			in.close();

			in = null;

		} catch (Exception e) {
		}

		Image result = null;

		try {
			result = Image.createImage(data, 0, imageSizes[index]);

		} catch (Exception e) {
		}

		data = null;

		System.gc();

		return result;
	}

	private void initState(int state) {
		switch (state) {
			case 0:
				persistProgress(false);

				if (soundOn) {
					pauseMenuItems[1] = soundLabels[0];
					optionsItems[0] = soundLabels[0];

				} else {
					pauseMenuItems[1] = soundLabels[1];
					optionsItems[0] = soundLabels[1];
				}

				SpriteSheet.instances = new SpriteSheet[20];

				for (int i = 0; i < 20; ++i)
					SpriteSheet.instances[i] = new SpriteSheet(i);

				break;

			case 1:
				loadSpriteSet(17, "/XIII");

				loadSpriteSet(18, "/jones");

				break;

			case 2:
				loadIndex("/s");

				int startIndex = 0;

				int endIndex = 16;

				int size = 0;

				try {
					for (int i = startIndex; i <= endIndex; i++)
						size += resourceSizes[i];

					InputStream in =
						resourcePath.getClass().getResourceAsStream(
							resourcePath);

					in.skip(resourceOffsets[startIndex] +
						resourceHeaderSize);

					spriteData = new byte[size];

					new DataInputStream(in).readFully(spriteData);

					in.close();

					in = null;

				} catch (Exception e) {
				}

				break;

			case 3:
				try {
					int position = 0;

					for (int i = 0; i < 17; i++) {
						SpriteSheet.instances[i].load(
							spriteData, position);

						position += resourceSizes[i];
					}

				} catch (Exception e) {
				}

				spriteData = null;

				break;

			case 4:
				loadIndex("/d");

				try {
					soundClips = new byte[10][];

					for (int i = 0; i < 10; i++)
						soundClips[i] = loadEntry(i);

				} catch (Exception e) {
				}

				playSound(3);

				break;

			case 5:
				initGame();

				break;

			case 6:
				menuCursor = maxChapter <= 1 ? 1 : 0;

				pressedKeys = 0;

				inputLockTimer = 6;

				stateTimer = 0;

				screenState = 4;

				break;
		}
	}

	private static void initGame() {
		actors = new GameActor[MAX_ACTORS];

		camera = new GameActor();

		xiiiActor = new GameActor(1, 17, camera, 0, 0, 0, 2, null);
		jonesActor = new GameActor(1, 18, camera, 0, 0, 0, 1, null);

		focusActor = xiiiActor;

		statsCounters = new int[6];

		ammoCounts = new int[4];

		weaponUnlocked = new boolean[4];

		resetLevelState();

		lastFrameTime = System.currentTimeMillis();

		arrowImage = loadImage(0);
	}

	static void startMessage(int index) {
		if (!tutorialEnabled) {
			return;
		}

		selectedText = index;

		messageReveal = 0;

		messageDirection = 1;

		if (storyFlags[selectedText] != 7) {
			screenState = 18;

		} else {
			screenState = 20;
		}

		messageTicks = 0;

		barHeight = 3;

		for (int i = 0; i < storyTexts[selectedText].length(); i++) {
			if (storyTexts[selectedText].
					charAt(i) == '\n') {

				barHeight += 1;
			}
		}

		barHeight = (barHeight * 7) + 4;

		barHeight >>= 1;

		if (xiiiActor.mode == 1 ||
			xiiiActor.mode == 5) {

			xiiiActor.setMode(0);
		}

		jonesActor.setMode(0);
	}

	static void scrollCamera(int targetX, int targetY) {
		int chunkX = 0x08000;
		int chunkY = 0x06000;

		while (targetX > -camX + chunkX) {
			camX -= chunkX;
		}

		while (targetX < -camX) {
			camX += chunkX;
		}

		while (targetY > -camY + chunkY) {
			camY -= chunkY;
		}

		while (targetY < -camY) {
			camY += chunkY;
		}

		camera.x = camX;
		camera.y = camY;
	}

	private void drawTitle(Graphics g) {
		g.setClip(0, 0, 128, 128);

		g.setColor(0xAC121C);

		g.fillRect(0, 0, 128, 128);

		g.setColor(0x6A0007);

		g.fillRect(0, 16, 128, 32);

		if (SpriteSheet.instances[17] ==
			null) {

			loadSpriteSet(17, "/XIII");
		}

		if (carnageFlags[0]) {
			SpriteSheet.getInstance(17).paletteIndex = 1;
		}

		SpriteSheet.getInstance(17).draw(g, 32, 53, 109, 0);

		String str = new StringBuffer().
			append("x ").append(lives).toString();

		drawOutlinedText(g, str, 67, 103, (short) -64,
			(short) -2303, Graphics.TOP | Graphics.LEFT);
	}

	private void drawSecretCode(Graphics g) {
		char[] arr = secretCodeInput.toCharArray();

		if (carnageFlags[0]) {
			if (secretCodeInput.compareTo(secretCode) != 0) {
				carnageFlags[0] = false;
			}

			sleep(2000);

			screenState = 4;

			menuMode = 0;
		}

		g.setColor(0xAC121C);

		g.fillRect(0, 0, 128, 128);

		stateTimer += 1;

		g.setColor(0x6A0007);

		g.fillRect(0, 41, 128, 46);

		g.setFont(smallFont);

		g.setColor(0xFFFCBA04);

		g.drawString("ENTER THE", 64, 45, Graphics.TOP | Graphics.HCENTER);

		g.drawString("SECRET CODE:", 64, 57, Graphics.TOP | Graphics.HCENTER);

		// digit keys 0..9 are the mask bits 512..262144
		if (pressedKeys >= 512 && pressedKeys <= 262144) {
			arr[codeCursor] = '0';

			pressedKeys >>= 10;

			while (pressedKeys > 0) {
				pressedKeys >>= 1;

				arr[codeCursor] += 1;
			}

			secretCodeInput = new String(arr);

			codeCursor += 1;
		}

		if (codeCursor >= arr.length) {
			codeCursor--;

			g.setColor(0x6A0007);

			g.fillRect(0, 41, 128, 46);

			String str;

			if (secretCodeInput.
					compareTo(secretCode) == 0) {

				str = "CARNAGE MODE !";

			} else {
				str = "WRONG CODE !";
			}

			g.setColor(0xFFFCBA04);

			g.drawString(str, 64, 60, Graphics.TOP | Graphics.HCENTER);

			carnageFlags[0] = true;

			return;
		}

		if ((stateTimer & 3) >= 2) {
			arr[codeCursor] = ' ';
		}

		int charX = 37;

		for (int i = 0; i < arr.length; i++) {
			g.setColor(0xFFFCBA04);

			g.drawString(new StringBuffer().
				append("").append(arr[i]).toString(), charX, 74, Graphics.TOP | Graphics.LEFT);

			charX += 16;
		}
	}

	private void drawState(Graphics g) {
		DeviceControl.stopVibra();

		DeviceControl.setLights(0, 100);

		DirectGraphics dg =
			DirectUtils.getDirectGraphics(g);

		g.setClip(0, 0, 128, 128);

		switch (screenState) {
		case 0:
			drawGameplay(g);

			break;

		case 1:
			initState(stateTimer);

			drawBackdrop(g, stateTimer);

			stateTimer += 1;

			break;

		case 3:
			stateTimer += 1;

			drawTitle(g);

			if (stateTimer == 1) {
				textColor = (short) 0xFFF7FFC0;

				drawText(g,
					new StringBuffer().
					append("CHAPTER ").append(chapter).toString(), 64, 22, Graphics.TOP | Graphics.HCENTER);

				drawText(g, "LOADING...", 64, 35, Graphics.TOP | Graphics.HCENTER);

				portraitImage = null;

				backgroundImage = null;

				System.gc();

			} else if (stateTimer == 2) {
				lastFrameTime = System.currentTimeMillis();

				for (int i = 0; i < 6; i++)
					statsCounters[i] = 0;

				lastDeathCount = 0;

				SpriteSheet.pixelBuffer = null;

				groundTiles = null;

				storyTexts = null;

				System.gc();

				mapBuffer = null;

				mapGraphics = null;

				mapDirectGraphics = null;

				loadLevelTiles();

				loadStoryText(21 + chapter - 1);

				startLevel(false);

				System.gc();

				SpriteSheet.pixelBuffer =
					new short[2048];

				persistProgress(true);

				playSound(4);

				sleep(500);

				inputLockTimer = 6;

				textOffset = 0;

				stateTimer = 0;

				screenState = 9;
			}

			break;

		case 4:
			drawMenu(g);

			break;

		case 5:
			stateTimer += 1;

			if (soundOn) {
				pauseMenuItems[1] = soundLabels[0];

			} else {
				pauseMenuItems[1] = soundLabels[1];
			}

			int startX = 21;
			int startY = 39 + 16;

			if ((pressedKeys & 0x802) != 0) {
				g.setClip(0, 0, 128, 128);

				g.setFont(smallFont);

				int idx = menuCursor - 3;

				drawShadowText(g, pauseMenuItems[menuCursor],
					startX + 20, startY + 10 * idx, 0xC0F0C200, 0xFF303030, Graphics.TOP | Graphics.LEFT);

				g.setColor(0xC0F0C200);

				g.fillRect(startX + 9, startY + 2 +
					(10 * idx), 4, 4);

				menuCursor -= 1;

				if (menuCursor < 0) {
					menuCursor = 3;
				}

			} else if ((pressedKeys & 0x20004) != 0) {
				g.setClip(0, 0, 128, 128);

				g.setFont(smallFont);

				int idx = menuCursor - 3;

				drawShadowText(g, pauseMenuItems[menuCursor],
					startX + 20, startY + 10 * idx, 0xC0F0C200, 0xFF303030, Graphics.TOP | Graphics.LEFT);

				g.setColor(0xC0F0C200);

				g.fillRect(startX + 9, startY + 2 +
					(10 * idx), 4, 4);

				menuCursor += 1;

				if (menuCursor > 3) {
					menuCursor = 0;
				}

			} else if ((pressedKeys & 0x4060) != 0) {

				if (menuCursor == 0) {
					inputLockTimer = 10;

					keyState = 0;

					prevKeys = 0;

					pressedKeys = 0;

					screenState = 0;

					persistProgress(true);

				} else if (menuCursor == 1) {
					soundOn = !soundOn;

				} else if (menuCursor == 2) {
					screenState = 4;

					menuMode = 0;

				} else if (menuCursor == 3) {
					screenState = -1;
				}

				if (menuCursor != 1) {
					menuCursor = menuMode == 0 &&
						maxChapter <= 1 ? 1 : 0;
				}

				stateTimer = 0;

				break;
			}

			if (stateTimer == 1) {
				paused = true;

				renderWorld(g);

				paused = false;

				mapBufferValid = false;

				dg.setARGBColor(0xC0AC131C);

				g.fillRect(startX + 1, 16, 83, 56);

				dg.setARGBColor(0xC0F0C200);

				g.drawRect(startX, 16, 84, 56);

				g.setFont(smallFont);

				for (int i = 0; i < 4; i++) {
					int idx = i - 3;

					drawShadowText(g, pauseMenuItems[i],
						startX + 20, startY + 10 * idx, 0xC0F0C200, 0xFF303030, Graphics.TOP | Graphics.LEFT);

					g.fillRect(startX + 9, startY + 2 + (10 * idx), 4, 4);
				}

			} else {
				g.setColor(0xFFFFFFFF);

				g.fillRect(startX + 9, startY + 2 +
					(10 * (menuCursor - 3)), 4, 4);

				g.setFont(smallFont);

				g.setColor(0xFFFFFFFF);

				g.drawString(pauseMenuItems[menuCursor],
					startX + 20, startY + 10 * (menuCursor - 3), Graphics.TOP | Graphics.LEFT);
			}

			break;

		case 6:
			if ((pressedKeys & 0x4084) != 0) {
				stateTimer += 64;

				g.setColor(0xAC121C);

				g.fillRect(0, 0, 128, 128);
			}

			if (stateTimer / 64 >= 4) {
				stateTimer = 0;

				screenState = 4;

				menuMode = 0;

				return;
			}

			if ((stateTimer & 63) == 0) {
				g.setColor(0xAC121C);

				g.fillRect(0, 0, 128, 128);
			}

			textColor = (short) 0xFFF7FFC0;

			drawText(g, storyTexts[(stateTimer / 64) % 4], 64, 64, Graphics.VCENTER | Graphics.HCENTER);

			stateTimer += 1;

			break;

		case 8:
			switch (stateTimer) {
			case 0:
				portraitImage = null;

				backgroundImage = null;

				System.gc();

				portraitImage = loadImage(1);

				g.setColor(0xFFFFFF);

				g.fillRect(0, 0, 128, 128);

				g.drawImage(portraitImage, 17, 53, Graphics.TOP | Graphics.LEFT);

				break;

			case 20:
				loadFontData();

				loadIndex("/d");

				actorFlags = 0;

			case 40:
				g.setColor(0xAC121C);

				g.fillRect(0, 0, 128, 128);

				loadStoryText(11 + actorFlags);

				drawText(g, storyTexts[0], 64, 65, Graphics.VCENTER | Graphics.HCENTER);

				actorFlags += 1;

				break;

			default:
				break;
			}

			stateTimer += 1;

			if (stateTimer == 60) {
				portraitImage = null;

				backgroundImage = null;

				System.gc();

				screenState = 1;

				stateTimer = 0;
			}

			break;

		case 9:
			if (pressedKeys != 0 || stateTimer++ > 75) {
				System.gc();

				inputLockTimer = 6;

				screenState = 0;

			} else {
				drawTitle(g);

				textColor = (short) 0xFFF7FFC0;

				drawText(g, storyTexts[storyOffset + textOffset],
					64, 22, Graphics.TOP | Graphics.HCENTER);
			}

			break;

		case 10:
			textColor = (short) 0xFFF7FFC0;

			stateTimer += 1;

			g.setColor(0xAC121C);

			g.fillRect(0, 0, 128, 128);

			g.setFont(boldFont);

			drawShadowText(g, "WELL", 41, 22, 0xFFFFFFFF,
				0xFF6A0007, Graphics.TOP | Graphics.HCENTER);

			drawShadowText(g, "DONE !!", 41, 36, 0xFFFFFFFF,
				0xFF6A0007, Graphics.TOP | Graphics.HCENTER);

			g.setColor(0xFFFF7733);

			g.fillRect(86, 23, 36, 83);

			if (portraitImage == null) {
				portraitImage = loadImage(2);
			}

			if (portraitImage != null) {
				g.drawImage(portraitImage, 79, 31, Graphics.TOP | Graphics.LEFT);
			}

			g.setFont(smallFont);

			drawShadowText(g, "Debriefing:", 37, 63, 0xFFFCBA04,
				0xFF6A0007, Graphics.TOP | Graphics.HCENTER);

			int seconds = statsCounters[5] / 1000;
			int minutes = seconds / 60;
			seconds = seconds % 60;

			String str = new StringBuffer().
				append("ENEMIES KILLED: ").
				append(statsCounters[1]).toString();

			drawOutlinedText(g, str, 10, 81, (short) -64,
				(short) -2303, Graphics.TOP | Graphics.LEFT);

			str = new StringBuffer().
				append("BULLETS SHOT: ").
				append(statsCounters[0]).toString();

			drawOutlinedText(g, str, 10, 90, (short) -64,
				(short) -2303, Graphics.TOP | Graphics.LEFT);

			str = new StringBuffer().
				append("TIME: ").
				append((minutes / 10) % 10).
				append(minutes % 10).
				append(":").
				append((seconds / 10) % 10).
				append(seconds % 10).toString();

			drawOutlinedText(g, str, 10, 99, (short) -64,
				(short) -2303, Graphics.TOP | Graphics.LEFT);

			if ((pressedKeys & 0x40e0) != 0 ||
				(stateTimer > 75)) {

				if (chapter == 8) {
					stateTimer = 0;

					if (bonusUnlocked) {
						screenState = 17;

						inputLockTimer = 6;

					} else {
						screenState = 16;
					}

				} else {
					screenState = 3;

					stateTimer = 0;
				}
			}

			break;

		case 13:
			stateTimer += 1;

			if ((pressedKeys & 0x4084) != 0) {
				screenState = 4;

				menuMode = 1;

				stateTimer = 0;

			} else if ((pressedKeys & 0x2028) != 0) {
				helpPage -= 1;

				if (helpPage < 0) {
					helpPage = 0;
				}

				stateTimer = 1;

			} else if ((pressedKeys & 0x8050) != 0) {
				helpPage += 1;

				if (helpPage >= storyTexts.length) {
					helpPage = storyTexts.length - 1;
				}

				stateTimer = 1;
			}

			g.setColor(0xAC121C);

			g.fillRect(0, 0, 128, 128);

			g.setColor(0x6A0007);

			g.fillRect(0, 104, 128, 16);

			int arrowY = 104 + ((16 -
					arrowImage.getHeight()) >> 1);

			if (helpPage != 0) {
				g.setClip(1, arrowY, 9, 11);

				g.drawImage(arrowImage, 3, arrowY, Graphics.TOP | Graphics.LEFT);
			}

			if (helpPage < storyTexts.length - 1) {
				g.setClip(118, arrowY, 9, 11);

				g.drawImage(arrowImage, 111, arrowY, Graphics.TOP | Graphics.LEFT);
			}

			g.setClip(0, 0, 128, 128);

			g.setColor(0xFFFCBA04);

			g.setFont(smallFont);

			g.drawString("HELP", 64, 108, Graphics.TOP | Graphics.HCENTER);

			textColor = (short) 0xFFF7FFC0;

			drawText(g, storyTexts[helpPage], 64, 56, Graphics.VCENTER | Graphics.HCENTER);

			break;

		case 16:
			if (stateTimer == 15) {
				resetLevel(true);

				portraitImage = null;

				backgroundImage = null;

				SpriteSheet.pixelBuffer = null;

				System.gc();

				SpriteSheet.pixelBuffer =
					new short[2048];

				stateTimer += 1;
			} else if (stateTimer++ < 15) {
				g.setClip(0, 0, 128, 128);

				dg.setARGBColor((stateTimer * 255 / 15) << 24);

				g.fillRect(0, 0, 128, 128);

			} else {
				stateTimer = 0;

				inputLockTimer = 6;

				if (maxChapter <= chapter && maxChapter < 7) {
					maxChapter++;
				}

				if (chapter == 8) {
					chapter = 1;

					screenState = 4;

					menuCursor = 1;

					if (bonusUnlocked) {
						menuMode = 2;

					} else {
						menuMode = 0;
					}

				} else {
					chapter++;

					screenState = 10;

					bonusUnlocked = false;

					if (chapter == 8) {
						bonusUnlocked = true;
					}
				}

				resetLevelState();

				playSound(3);
			}

			break;

		case 17:
			if (stateTimer++ == 0) {
				resetLevel(true);

				mapBuffer = null;

				mapGraphics = null;

				mapDirectGraphics = null;

				loadSpriteSet(17, "/XIII");

				loadSpriteSet(18, "/jones");

				xiiiActor.sprite = SpriteSheet.getInstance(17);

				xiiiActor.setMode(1);

				xiiiActor.flags &= -0x1000001;

				xiiiActor.parent = null;

				xiiiActor.x = 0x04000;

				xiiiActor.y = 0x07800;

				System.gc();

				loadIndex("/d");

				loadStoryText(15);
			}

			g.setColor(0xAC121C);

			g.fillRect(0, 0, 128, 128);

			xiiiActor.paint(g);

			textColor = (short) 0xFFF7FFC0;

			drawText(g, storyTexts[0], 64, 48, Graphics.VCENTER | Graphics.HCENTER);

			if (pressedKeys != 0) {
				menuMode = 0;

				screenState = 6;

				loadIndex("/d");

				loadStoryText(14);

				chapter = 1;

				stateTimer = 0;
			}

			break;

		case 18:
		case 20:
			if (screenState == 20) {
				drawGameplay(g);
			}

			messageTicks++;

			if (((messageTicks > 10) && (pressedKeys != 0)) ||

				(messageTicks > (storyTexts[selectedText].
				length() << 1))) {

				if (messageReveal > 3 * barHeight / 4) {
					messageDirection = 0;
				}
			}

			if (messageDirection == 0) {
				if (messageReveal >= 5) {
					messageReveal -= 5;

				} else {
					gameOver = false;

					inputLockTimer = 6;

					screenState = 0;
				}

			} else if (messageReveal <= barHeight - 5) {
				messageReveal += 5;

			} else {
				messageReveal = barHeight;
			}

			int baseY = 88 - barHeight;

			if (storyFlags[selectedText] != 7) {
				renderWorld(g);

				dg.setARGBColor(0xFFFFFFFF);

			} else {
				baseY += 36;

				dg.setARGBColor(0xCFFFFFFF);
			}

			g.fillRect(0, baseY - messageReveal, 128,
				messageReveal + messageReveal);

			int faceLeft = 0;

			dg.setARGBColor(0xFF000000);

			g.drawRect(-1, baseY - 1 -
				messageReveal, 128 + 1,
				messageReveal + messageReveal + 1);

			textColor = (short) 0xFFFFF000;

			g.setClip(0, baseY - messageReveal, 128,
				messageReveal + messageReveal);

			drawText(g, storyTexts[selectedText],
				64, baseY, Graphics.VCENTER | Graphics.HCENTER);

			g.setClip(0, 0, 128, 128);

			if (storyFlags[selectedText] <= 1 ||
				storyFlags[selectedText] == 7) {

				faceLeft = 1;
			}

			if (storyFlags[selectedText] == 2) {
				int portraitY = 144 - (32 * messageReveal / barHeight);

				SpriteSheet.getInstance(10).draw(g, 4, portraitY,
					127, 0);

			} else if (storyFlags[selectedText] > 2 &&
				storyFlags[selectedText] < 6) {

				int portraitY = 144 - (32 * messageReveal / barHeight);

				SpriteSheet.getInstance(11).draw(g,
					storyFlags[selectedText] - 3 << 2,
					portraitY, 127, 0);
			}

			if (messageReveal > 3 * barHeight / 4 &&
				storyFlags[selectedText] != 7) {

				SpriteSheet.getInstance(8).draw(g, 28,
					faceLeft != 0 ? 24 : 104,
					baseY + 11 + messageReveal,
					faceLeft != 0 ? 0 : 16777216);
			}

			break;

		case 19:
			drawSecretCode(g);

			break;
		}

		if (killFlashTimer > 0) {
			killFlashTimer--;

			int alpha = 255 * (4 - killFlashTimer) / 4;

			if (alpha > 255) {
				alpha = 255;
			}

			dg.setARGBColor((alpha << 24) | 0x00AC121C);

			g.fillRect(0, 0, 128, 128);

			drawShadowText(g, "DON'T GET", 64, 49,
				0xFFFFFFFF, 0xFF000000, Graphics.TOP | Graphics.HCENTER);

			drawShadowText(g, "YOURSELF KILLED !!", 64, 64,
				0xFFFFFFFF, 0xFF000000, Graphics.TOP | Graphics.HCENTER);
		}
	}

	private void drawGameplay(Graphics g) {
		if (screenState != 20) {
			if ((pressedKeys & 0x60) != 0) {
				if (killFlashTimer <= 0) {
					menuCursor = 0;

					stateTimer = 0;

					screenState = 5;

					return;
				}
			}
		}

		updateActors();

		if (!cameraLocked) {
			camTarget[0] = focusActor.x;

			camTarget[1] = focusActor.y - yOffset;

			actorFlags = focusActor.flags;
		}

		if (cameraLocked) {
			if (!focusActor.isOnScreen(0)) {
				cameraLocked = false;
			}
		}

		camX = -camTarget[0] + (((actorFlags &
			0x01000000) == 0) ? 0x2000 : 0x6000);

		camY = -camTarget[1] + 0x5000;

		if (cameraLocked) {
			if ((actorFlags & 0x10000000) == 0) {
				camera.x = camX;

				camera.y = camY;
			}
		}

		renderWorld(g);

		if (pendingSpawnMode != 0) {
			if (pendingSpawnMode == 1) {
				spawnEnemy(false);

			} else if (pendingSpawnMode == 2) {
				spawnEnemy(true);

			} else {
				spawnEnemy((random.nextInt() & 1) != 0);
			}
		}

		if (focusActor.state == 17) {
			g.setFont(boldFont);
		}
	}

	static void updateKillFlash() {
		if (killFlashTimer <= 0) {
			statsCounters[4]++;

			if (lastDeathCount != statsCounters[4]) {
				playSound(5);

				lastDeathCount = (short) statsCounters[4];

				killFlashTimer = 4;
			}

		} else if (killFlashTimer == 1) {
			killFlashTimer = 0;

			briefingReset();
		}
	}

	// restarts the level after a death
	private static void briefingReset() {
		storyTexts = null;

		mapBuffer = null;

		mapGraphics = null;

		mapDirectGraphics = null;

		System.gc();

		loadStoryText(21 + chapter - 1);

		startLevel(true);

		System.gc();

		sleep(500);

		inputLockTimer = 6;

		textOffset = 0;

		stateTimer = 0;

		lives -= 1;

		if (lives < 0) {
			screenState = 4;

			menuMode = 0;

		} else {
			screenState = 9;
		}
	}

	private void drawBackdrop(Graphics g, int tickCount) {
		g.setColor(0xAC121C);

		g.fillRect(0, 0, 128, 128);

		g.setColor(0x6A0007);

		g.fillRect(0, 104, 128, 16);

		if (tickCount < 1) {
			return;
		}

		if (portraitImage == null) {
			portraitImage = loadImage(2);
		}

		if (backgroundImage == null) {
			backgroundImage = loadImage(3);
		}

		SpriteSheet icons;

		icons = SpriteSheet.getInstance(10);

		g.setColor(0xFF7733);

		if (tickCount >= 1) {
			g.fillRect(92, 55, 25, 32);

			SpriteSheet sheet =
				SpriteSheet.getInstance(18);

			if (carnageFlags[0]) {
				sheet.paletteIndex = 1;
			}

			sheet.draw(g, 0, 114, 97, 0);

			sheet = SpriteSheet.getInstance(17);

			if (carnageFlags[0]) {
				sheet.paletteIndex = 1;
			}

			sheet.draw(g, 28, 94, 97, 0x01000000);
		}

		if (tickCount >= 2) {
			g.fillRect(19, 51, 25, 37);

			icons.draw(g, 4, 31, 92, 0);
		}

		if (tickCount >= 3) {
			g.fillRect(92, 26, 25, 25);

			icons.draw(g, 0, 103, 47, 0);
		}

		if (tickCount >= 4) {
			if (portraitImage != null) {
				g.fillRect(52, 17, 36, 50);

				g.drawImage(portraitImage, 45, 17, Graphics.TOP | Graphics.LEFT);
			}
		}

		if (tickCount >= 5) {
			if (backgroundImage != null) {
				g.drawImage(backgroundImage, 8, 12, Graphics.TOP | Graphics.LEFT);
			}
		}

		if (carnageFlags[0]) {
			drawText(g, "\u0002CARNAGE MODE", 70, 6, Graphics.TOP | Graphics.LEFT);
		}
	}

	private void drawMenu(Graphics g) {
		stateTimer += 1;

		if (stateTimer == 1) {
			portraitImage = null;

			backgroundImage = null;

			groundTiles = null;

			storyTexts = null;

			SpriteSheet.pixelBuffer = null;

			System.gc();

			SpriteSheet.pixelBuffer =
				new short[2048];

			if (SpriteSheet.instances[17] ==
				null) {
				loadSpriteSet(17, "/XIII");
			}

			if (SpriteSheet.instances[18] ==
				null) {
				loadSpriteSet(18, "/jones");
			}
		}

		drawBackdrop(g, 6);

		int arrowY = 104 + ((16 - arrowImage.getHeight())
			>> 1);

		g.setClip(1, arrowY, 9, 11);

		g.drawImage(arrowImage, 3, arrowY, Graphics.TOP | Graphics.LEFT);

		g.setClip(118, arrowY, 9, 11);

		g.drawImage(arrowImage, 111, arrowY, Graphics.TOP | Graphics.LEFT);

		g.setClip(0, 0, 128, 128);

		g.setColor(0xFFFCBA04);

		g.setFont(smallFont);

		switch (menuMode) {
		case 0:
			g.drawString(mainMenuItems[menuCursor], 64, 108, Graphics.TOP | Graphics.HCENTER);

			if (stateTimer > 30 && (stateTimer & 1) == 0) {
				drawText(g, "\u0002PRESS 5", 66, arrowY - 12, Graphics.TOP | Graphics.HCENTER);
			}

			if ((pressedKeys & 0x2028) != 0) {
				menuCursor--;

				if (menuCursor < 0) {
					menuCursor = mainMenuItems.length - 1;
				}

			} else if ((pressedKeys & 0x8050) != 0) {
				menuCursor++;

				if (menuCursor >= mainMenuItems.length) {
					menuCursor = 0;
				}

			} else if ((pressedKeys & 0x4080) != 0) {

				if (menuCursor == 0) {
					lives = 5;

					screenState = 3;

					resetLevelState();

					resetLevel(true);

				} else if (menuCursor == 1) {
					lives = 5;

					chapter = 1;

					menuMode = 2;

					resetLevelState();

					resetLevel(true);

				} else if (menuCursor == 2) {
					stateTimer = 0;

					secretCodeInput = "____";

					codeCursor = 0;

					carnageFlags[0] = false;

					screenState = 19;

				} else if (menuCursor == 3) {
					menuMode = 1;

					backTarget = 0;

				} else if (menuCursor == 4) {
					screenState = 6;

					loadIndex("/d");

					loadStoryText(14);

				} else {
					screenState = -1;
				}

				menuCursor = 0;

				stateTimer = 0;
			}

			break;

		case 1:
			g.drawString(optionsItems[menuCursor], 64, 108, Graphics.TOP | Graphics.HCENTER);

			if ((pressedKeys & 0x2028) != 0) {
				menuCursor--;

				if (menuCursor < 0) {
					menuCursor = 2;
				}

			} else if ((pressedKeys & 0x8050) != 0) {
				menuCursor++;

				if (menuCursor > 2) {
					menuCursor = 0;
				}

			} else if ((pressedKeys & 0x4080) != 0) {
				switch (menuCursor) {
				case 0:
					soundOn = !soundOn;

					if (soundOn) {
						optionsItems[0] = soundLabels[0];

					} else {
						optionsItems[0] = soundLabels[1];
					}

					break;

				case 1:
					helpPage = 0;

					stateTimer = 0;

					screenState = 13;

					loadIndex("/d");

					loadStoryText(13);

					break;

				default:
					if (backTarget == 0) {
						menuMode = 0;

					} else if (backTarget == 1) {
						menuCursor = 0;

						stateTimer = 0;

						screenState = 5;
					}

					break;
				}

				persistProgress(true);

				if (menuMode != 1) {
					menuCursor = menuMode == 0 &&
						maxChapter <= 1 ? 1 : 0;

					helpPage = 0;
				}

			} else if ((pressedKeys & 4) != 0) {
				if (backTarget == 1) {
					menuCursor = 0;

					screenState = 5;

				} else {
					menuCursor = maxChapter <= 1 ? 1 : 0;

					menuMode = 0;
				}
			}

			break;

		case 2:
			if (maxChapter <= 1) {
				g.setColor(0xAC121C);

				g.fillRect(0, 0, 128, 128);

				stateTimer = 0;

				screenState = 3;

			} else {
				g.setColor(0xFFFCBA04);

				g.setFont(smallFont);

				g.drawString(new StringBuffer().
					append("Chapter ").append(chapter).toString(), 64, 108, Graphics.TOP | Graphics.HCENTER);

				if ((pressedKeys & 0x2028)
					!= 0) {

					chapter -= 1;

					if (chapter < 1) {
						chapter = 7;
					}

					if (chapter > maxChapter) {
						chapter = maxChapter;
					}

				} else if ((pressedKeys & 0x8050) != 0) {

					chapter += 1;

					if (chapter > 7) {
						chapter = 1;
					}

					if (chapter > maxChapter) {
						chapter = 1;
					}

				} else if ((pressedKeys & 0x4080) != 0) {
					stateTimer = 0;

					screenState = 3;

				} else if ((pressedKeys & 4) != 0) {
					menuCursor = 0;

					stateTimer = 0;

					menuMode = 0;
				}
			}

			break;
		}
	}

	private static void drawOutlinedText(Graphics g, String str, int x, int y,
		short fc, short bc, int anchor) {
		textColor = bc;

		drawText(g, str, x - 1, y - 1, anchor);

		drawText(g, str, x - 1, y, anchor);

		drawText(g, str, x - 1, y + 1, anchor);

		drawText(g, str, x + 1, y - 1, anchor);

		drawText(g, str, x + 1, y, anchor);

		drawText(g, str, x + 1, y + 1, anchor);

		drawText(g, str, x, y - 1, anchor);

		drawText(g, str, x, y + 1, anchor);

		textColor = fc;

		drawText(g, str, x, y, anchor);
	}

	private static void drawShadowText(Graphics g, String str, int x, int y,
		int fc, int bc, int anchor) {
		g.setColor(bc);

		g.drawString(str, x - 1, y - 1, anchor);

		g.drawString(str, x - 1, y, anchor);

		g.drawString(str, x - 1, y + 1, anchor);

		g.drawString(str, x + 1, y - 1, anchor);

		g.drawString(str, x + 1, y, anchor);

		g.drawString(str, x + 1, y + 1, anchor);

		g.drawString(str, x, y - 1, anchor);

		g.drawString(str, x, y + 1, anchor);

		g.setColor(fc);

		g.drawString(str, x, y, anchor);
	}

	private static void persistProgress(boolean write) {
		RecordStore rs = null;

		try {
			rs = RecordStore.openRecordStore(
				"XIII", true);

			RecordEnumeration re =
				rs.enumerateRecords(
					null, null, false);

			if (write) {
				byte[] data = new byte[10];

				data[0] = (byte) chapter;

				data[1] = (byte) maxChapter;

				data[2] = soundOn ? (byte) 1 : (byte) 0;

				data[3] = tutorialEnabled ? (byte) 1 : (byte) 0;

				if (re.hasNextElement())
					rs.setRecord(re.nextRecordId(), data, 0, data.length);
				else
					rs.addRecord(data, 0, data.length);

			} else {
				if (re.hasNextElement()) {
					byte[] data = rs.getRecord(re.nextRecordId());

					chapter = data[0];

					maxChapter = data[1];

					soundOn = data[2] != 0;

					tutorialEnabled = data[3] != 0;
				}
			}

			re.destroy();

			re = null;

		} catch (Exception e) {
		}

		try {
			if (rs != null) {
				rs.closeRecordStore();

				rs = null;
			}

		} catch (Exception e) {
		}

		System.gc();
	}

	static boolean addActor(GameActor actor) {
		for (int i = 0; i < MAX_ACTORS; i++) {
			if (actors[i] == null) {
				actors[i] = actor;

				return true;
			}
		}

		return false;
	}

	static void removeActor(GameActor parent) {
		for (int i = 0; i < MAX_ACTORS; i++) {
			if (actors[i] != null) {
				if (actors[i].parent == parent) {
					removeActor(actors[i]);
				}

				if (actors[i] == parent) {
					actors[i] = null;
				}
			}
		}

		System.gc();
	}

	private static void resetLevel(boolean reloadLevel) {
		currentLevelIndex = -1;

		pendingSpawnMode = 0;

		hudImage = null;

		partnerActive = false;

		cameraLocked = false;

		letterboxHeight = 0;

		letterboxSpeed = 0;

		if (chapter <= 3) {
			hudIconIndex = 0;

		} else if (chapter >= 5) {
			hudIconIndex = 8;

		} else {
			hudIconIndex = -1;
		}

		if (reloadLevel) {
			tileIndexMap = null;

			overlayIndexMap = null;

			groundTiles = null;

			detailTiles = null;
		}

		for (int i = 0; i < MAX_ACTORS; i++)
			actors[i] = null;

		mapBufferValid = false;

		playTimeRunning = false;

		for (int i = 17; i <= 19; i++)
			SpriteSheet.instances[i] = null;

		System.gc();
	}

	private static void resetLevelState() {
		checkpointX = -1;
		checkpointY = -1;

		checkpointMirrored = false;
		partnerActive = false;
		cameraLocked = false;

		letterboxHeight = 0;
		letterboxSpeed = 0;

		hudImage = null;

		if (carnageFlags[0]) {
			for (int i = 0; i < 4; i++) {
				weaponUnlocked[i] = true;
				ammoCounts[i] = 5000;
			}

		} else if (chapter != 2 && chapter != 6) {
			for (int i = 0; i < 4; i++) {
				weaponUnlocked[i] = false;
				ammoCounts[i] = 0;
			}
		}

		weaponUnlocked[0] = true;
		ammoCounts[0] = -1;

		weaponIndex = 0;
	}

	private static void loadLevelData(int fileIndex, int slot) {
		InputStream in = null;

		byte[] tileData = null;
		byte[] pixels;
		byte[] buffer;

		short[] palette;

		try {
			System.gc();

			tileData = loadEntry(5 + fileIndex);

			in = random.getClass().getResourceAsStream(
				resourcePath);

			in.skip(resourceOffsets[fileIndex] +
				resourceHeaderSize);

			System.gc();

			buffer = new byte[8];

			new DataInputStream(in).readFully(buffer);

			int idx = 0;

			int packedSize = (buffer[idx++] & 0xff) +
				(short) ((buffer[idx++] & 0xff) << 8);

			int width = (buffer[idx++] & 0xff) +
				(short) ((buffer[idx++] & 0xff) << 8);

			int height = (buffer[idx++] & 0xff) +
				(short) ((buffer[idx++] & 0xff) << 8);

			int tileCount = (width / 16) *
				(height / 16);

			int entryCount = ((buffer[idx++] & 0xff) + ((buffer[idx++] & 0xff) << 8));

			buffer = new byte[entryCount * 2];

			new DataInputStream(in).readFully(buffer);

			idx = 0;

			palette = new short[entryCount];

			for (int i = 0; i < entryCount; i++) {
				palette[i] =
					(short) (buffer[idx++] & 0xff);

				palette[i] += ((
					buffer[idx++] & 0xff) << 8);

				if ((palette[i] & 0xfff) == 0xf0f) {
					palette[i] = 0xfff;
				}
			}

			buffer = null;

			System.gc();

			pixels = new byte[tileCount * 256];

			idx = 0;

			byte b;

			buffer = new byte[1];

			// run length packed pixels: values above 127 start a run
			int read = 0;

			while (read < packedSize) {
				read++;

				in.read(buffer);

				b = buffer[0];

				int code = b & 0xff;

				if (code > 127) {
					read++;

					in.read(buffer);

					b = buffer[0];

					int val = b & 0xff;

					while (--code >= 128) {
						pixels[idx++] = (byte) val;
					}

				} else {
					pixels[idx++] = (byte) code;
				}
			}

			in.close();

			if (slot == 0) {
				tileSetData = tileData;

				tileIndexMap = pixels;

				tileSetCount = tileCount;

				tilePalette = palette;

				tileSetWidth = width;

				tileSetHeight = height;

			} else {
				overlayData = tileData;

				overlayIndexMap = pixels;

				overlayCount = tileCount;

				overlayPalette = palette;

				overlayWidth = width;

				overlayHeight = height;
			}

			tileData = null;

			pixels = null;

			System.gc();

		} catch (Exception e) {
		}
	}

	private static void loadLevelTiles() {
		portraitImage = null;

		backgroundImage = null;

		loadIndex("/t");

		loadLevelData(levelAssetTable[chapter - 1 << 2], 0);

		if (levelAssetTable[1 + (chapter - 1 << 2)] !=
			-1) {

			loadLevelData(levelAssetTable[1 + (chapter - 1 << 2)], 1);

		} else {
			overlayIndexMap = null;
		}

		if (levelAssetTable[2 + (chapter - 1 << 2)] != -1) {
			byte[] data = loadEntry(10 + levelAssetTable[
				2 + (chapter - 1 << 2)]);

			int cnt = (data[1] & 0xff) - 1;

			for (int i = 0; i < cnt; i++) {
				tilePalette[i] = (short) (data[2 + (i << 1)] & 0xff);

				tilePalette[i] |=
					((data[3 + (i << 1)] & 0xff) << 8);
			}
		}

		if (overlayIndexMap != null) {
			if (levelAssetTable[3 + (chapter - 1 << 2)] != -1) {
				byte[] data = loadEntry(10 + levelAssetTable[
					3 + (chapter - 1 << 2)]);

				int cnt;

				if (overlayPalette.length <= (data.length / 2)) {
					cnt = overlayPalette.length;

				} else {
					cnt = data.length / 2;
				}

				for (int i = 0; i < cnt; i++) {
					overlayPalette[i] = (short) (data[i << 1] & 0xff);

					overlayPalette[i] |=
						((data[1 + (i << 1)] & 0xff) << 8);
				}
			}
		}

		loadIndex("/l");

		byte[] mapData = loadEntry(chapter - 1);

		mapWidth = mapData[0] & 0xff;

		mapHeight = mapData[1] & 0xff;

		int cnt = mapWidth * mapHeight;

		groundTiles = new byte[cnt];

		System.arraycopy(mapData, 2, groundTiles, 0, cnt);

		if (overlayIndexMap != null) {
			mapData = loadEntry(7 + chapter - 1);

			detailTiles = new byte[cnt];

			System.arraycopy(mapData, 2, detailTiles, 0, cnt);

		} else {
			detailTiles = null;
		}

		mapData = null;

		System.gc();
	}

	static int getTile(int x, int y) {
		if (x < 0 || x >= mapWidth * 2 || y < 0 ||
			y >= mapHeight * 2) {

			return -1;
		}

		if (detailTiles != null) {
			byte tile = detailTiles[((x >> 1) +
				((y >> 1) * mapWidth))];

			if (tile > -1) {
				if (tile > overlayCount) {
					return 0xF8;
				}

				int tc = (tile % (overlayWidth / 16) * 2) + (x & 1);

				int tr = (tile / (overlayWidth / 16) * 2) + (y & 1);

				byte idx = overlayData[tc + (tr *
					((overlayWidth / 16) * 2))];

				if (idx != 0) {
					return 0xf0 | idx;
				}
			}
		}

		byte tile = groundTiles[(x >> 1) + ((y >> 1) * mapWidth)];

		if (tile <= 0) {
			return 0;
		}

		if (tile > tileSetCount) {
			return 0x08;
		}

		int tc = (tile % (tileSetWidth / 16) * 2) + (x & 1);

		int tr = (tile / (tileSetWidth / 16) * 2) + (y & 1);

		return tileSetData[tc + (tr * ((tileSetWidth / 16) * 2))];
	}

	static int getTileAtPixel(int x, int y) {
		return getTile(x >> 3, y >> 3);
	}

	private static void loadStoryText(int fileIndex) {
		try {
			byte[] bytes = loadEntry(fileIndex);

			int line;

			String str = "";

			int idx = 0;

			String[] texts = new String[120];

			int[] flags = new int[120];

			for (int i = 0; i < 120; i++)
				texts[i] = "";

			for (line = 0; line < bytes.length; line++) {
				char ch = (char) bytes[line];

				if (ch != '\n') {
					if (ch == '\r') {
						if (str.length() == 0) {
							idx++;
						} else if (texts[idx].length() != 0) {
							texts[idx] = new StringBuffer().
								append(texts[idx]).append("\n").toString();
						}

						texts[idx] = new StringBuffer().
							append(texts[idx]).append(str).toString();

						str = "";

					} else if (ch == '#') {
						line++;

						flags[idx] = bytes[line] - '0';

					} else {
						str = new StringBuffer().
							append(str).append(ch).toString();
					}
				}
			}

			storyTexts = new String[idx];

			storyFlags = new int[idx];

			for (line = 0; line < idx; line++) {
				storyTexts[line] = texts[line];

				storyFlags[line] = flags[line];
			}

			bytes = null;

			for (line = 0; line < 32; line++)
				texts[line] = null;

			texts = null;

			flags = null;

			System.gc();

		} catch (Exception e) {
		}
	}

	static void startLevel(boolean restart) {
		inputLockTimer = 6;

		mapBuffer = null;

		mapGraphics = null;

		mapDirectGraphics = null;

		resetLevel(false);

		int opcode = 0;

		int cnt = 0;

		int pos = 0;

		int[] args = null;

		int posX = 0;

		int posY = 0;

		int length = 0;

		byte[] data = loadEntry(14 +
			chapter - 1);

		int[] params = new int[16];

		args = new int[0xD];

		while (pos < data.length) {
			for (int i = 0; i < params.length; i++)
				params[i] = 0;

			cnt = (data[pos++] & 0xff);

			for (int i = 0; i < cnt; i++) {
				params[i] = ((data[pos] & 0xff) << 8) +
					(data[pos + 1] & 0xff);

				pos += 2;
			}

			opcode = params[0];

			posX = params[1];

			posY = params[2];

			for (int i = 0; i < args.length; i++) {
				args[i] = params[i + 3];
			}

			switch (opcode) {
			case 0:
				if (SpriteSheet.instances[17] == null) {
					loadSpriteSet(17, "/XIII");
				}

				xiiiActor.sprite = SpriteSheet.getInstance(17);

				if (posX != 0 || posY != 0) {
					if (args[1] == 0) {
						focusActor = xiiiActor;

						if (checkpointX == -1 &&
							checkpointY == -1) {

							checkpointX = posX << 8;

							checkpointY = posY << 8;

							checkpointMirrored = args[0] != 0;

						} else {
							statsCounters[2] = 0;

							statsCounters[1] = 0;
						}
					}

					addActor(xiiiActor);

					xiiiActor.parent = camera;

					if (checkpointX == -1 &&
						checkpointY == -1) {

						xiiiActor.spawnAt(posX << 8, posY << 8, checkpointMirrored);

					} else {
						xiiiActor.spawnAt(checkpointX, checkpointY,
							checkpointMirrored);
					}

					if (args[1] == 2) {
						xiiiActor.params[5] = 0x302;

					} else {
						xiiiActor.params[5] = args[1];
					}
				}

				break;

			case 1:
				if (SpriteSheet.instances[19] == null) {
					loadSpriteSet(19, "/SPAD");
				}

				new GameActor(458754, 19, camera, posX, posY, 0x12, 1, args);

				break;

			case 2:
				partnerActive = true;

				if (SpriteSheet.instances[18] == null) {
					loadSpriteSet(18, "/jones");
				}

				jonesActor.sprite = SpriteSheet.getInstance(18);

				if (posX != 0 || posY != 0) {
					if (args[1] == 0) {
						if (!restart) {
							focusActor = jonesActor;

							if (checkpointX == -1 &&
								checkpointY == -1) {

								checkpointX = posX << 8;
								checkpointY = posY << 8;
								checkpointMirrored = args[0] != 0;
							}
						}
					}

					addActor(jonesActor);

					jonesActor.parent = camera;

					if ((checkpointX == -1 && checkpointY == -1) ||
						!partnerAtCheckpoint || restart) {

						jonesActor.spawnAt(posX << 8, posY << 8, checkpointMirrored);

					} else {
						jonesActor.spawnAt(checkpointX, checkpointY,
							checkpointMirrored);
					}

					if (args[1] == 2) {
						jonesActor.params[5] = 0x302;

					} else {
						jonesActor.params[5] = args[1];
					}
				}

				break;

			case 3:
				new GameActor(2293785, 14, camera, posX, posY,
					args[0], 1, args);

				break;

			case 5:
				new GameActor(3, 12, camera, posX, posY,
					0, 0, args);

				break;

			case 0x6:
				new GameActor(6, 1, camera, posX, posY,
					0, 3, args);

				break;

			case 7:
				if (SpriteSheet.instances[19] == null) {
					loadSpriteSet(19, "/SPAD");
				}

				new GameActor(2555908, 19, camera, posX, posY,
					0x1e, 1, args);

				break;

			case 10:
				new GameActor(1048590, -1, camera, posX, posY,
					1, 0, args);

				break;

			case 11:
				if (!restart || (args[2] == 0)) {
					new GameActor(1048596, -1, camera, posX, posY,
						0x1f, 0, args);
				}

				break;

			case 0xC:
				new GameActor(1048597, -1, camera, posX, posY,
					0x1f, 0, args);

				break;

			case 0xD:
				new GameActor(1048590, -1, camera, posX, posY,
					2, 0, args);

				break;

			case 20:
				new GameActor(1179653, 3, camera, posX, posY,
					0x1f, 0, args);

				break;

			case 21:
				new GameActor(1048584, 5, camera, posX, posY,
					0x1f, 3, args);

				break;

			case 22:
				new GameActor(131084, 16, camera, posX, posY,
					0x1f, 0, args);

				break;

			case 23:
				new GameActor(131084, 5, camera, posX, posY,
					0x1f, 0, args);

				break;

			case 40:
				new GameActor(18, 7, camera, posX, posY,
					0x1f, 3, args);

				break;

			case 50:
				new GameActor(1048599, 15, camera, posX, posY,
					0x1f, 0, args);

				break;

			case 100:
				storyOffset = params[1] - 1;

				length = params[2];

				scriptData = new byte[length];

				for (int i = 0; i < length; i++) {
					scriptData[i] = (byte) params[3 + i];
				}

				break;

			case 1000:
				new GameActor(1048595, 4, camera, posX, posY,
					0x1f, 0, args);

				break;

			default:
				break;

			}

			System.gc();
		}

		params = null;

		data = null;

		System.gc();

		playSound(4);

		tilePixels = new short[256];

		mapBuffer = Image.createImage(144, 112);

		mapGraphics = mapBuffer.getGraphics();

		mapDirectGraphics = DirectUtils.getDirectGraphics(mapGraphics);

		System.gc();
	}

	void spawnEnemy(boolean fromRight) {
		spawnCooldown -= spawnStep;

		if (spawnCooldown > 0) {
			return;
		}

		if (spawnCount >= 3) {
			if (spawnCooldown > -140) {
				return;
			}

			spawnCount -= 1;
		}

		// count the living enemies on screen
		spawnCooldown = 0;

		for (int i = 0; i < MAX_ACTORS; i++) {
			GameActor actor = actors[i];

			if (actor == null) {
				continue;
			}

			if ((actor.kind & 0x10000) != 0) {
				if (actor.isOnScreen(0)) {
					if (actor.timer > 0) {
						spawnCooldown += 1;
					}
				}
			}
		}

		if (spawnCooldown >= 3) {
			return;
		}

		int enemyType = Math.abs(random.nextInt() %
			(2 + (chapter >> 1)));

		int[] args = { 0, 9999, 15, 15, 1, fromRight ? 1 :
			0, enemyType, 1, -(random.nextInt() & 1) << 1 };

		if (enemyType > 1) {
			args[6] += 1;
		}

		if (chapter > 4) {
			args[6] += 2;
		}

		spawnCooldown = 70 -
			(spawnStep == 2 ? 0 :
			(random.nextInt() & 31));

		spawnCount += 1;

		if (SpriteSheet.instances[19] == null) {
			loadSpriteSet(19, "/SPAD");
		}

		GameActor actor = new GameActor(458754, 19,
			camera, (-camX >> 8) + (fromRight ? 128 : 0),
			(-camY >> 8) + 48, 18, 1, args);

		actor.flags |= 0x20000000;

		actor.params[6] -= 3;
	}

	static void setCheckpoint(int x, int y, boolean mirrored, boolean partnerFollowing) {
		checkpointX = x << 8;
		checkpointY = y << 8;

		checkpointMirrored = mirrored;
		partnerAtCheckpoint = partnerFollowing;
	}

	static void triggerEvent(int code) {
		if (code == 0) {
			return;
		}

		if (code == 500) {
			screenState = 16;

			stateTimer = 0;

		} else if (code >= 600 && code < 700) {
			switch (code) {
			case 600:
			case 601:
			case 602:
			case 603:
				break;

			case 604:
			case 605:
			case 606:
				spawnStep = 2;

				break;

			case 620:
				int[] args = { 7, 25, 0, 0 };

				new GameActor(22, 8, null, 112, 48, 32, 3, args);

				return;

			case 650:
				letterboxSpeed = 2;

				return;

			case 651:
				letterboxSpeed = -2;

				return;

			default:
				return;

			}

			if (code <= 603) {
				spawnStep = 1;

			} else {
				code -= 3;
			}

			spawnStep += 1;

			pendingSpawnMode = code - 600;

		} else if (code >= 1000 && code < 2000) {
			code -= 1000;

			for (int i = 0; i < MAX_ACTORS; i++) {
				if (actors[i] != null) {
					if ((actors[i].kind & 0x00100000) != 0) {
						if (actors[i].param == code) {
							actors[i].enabled = true;

							if (actors[i].
									kind == 1048596 ||

								actors[i].
									kind == 1048597) {

								actors[i].flags |= 0x20000000;
							}

							if (actors[i].kind == 1048581) {
								actors[i].mode = 1;

								actors[i].frame = 1;

								actors[i].kind = 1179653;
							}
						}
					}
				}
			}

		} else if (code >= 2000 && code < 3000) {
			code -= 2000;

			for (int i = 0; i < MAX_ACTORS; i++) {
				if (actors[i] != null) {
					if ((actors[i].kind & 0x00100000) !=
						0) {

						if (actors[i].param == code) {
							actors[i].enabled = false;

							if (actors[i].kind == 1048599) {
								playSound(6);

							} else if (actors[i].kind == 1179653) {
								playSound(6);

								actors[i].mode = 0;

								actors[i].frame = 1;

								actors[i].kind = 1048581;

							} else if (actors[i].kind == 1048597) {
								cameraLocked = false;
							}
						}
					}
				}
			}

		} else if (code >= 3000 && code < 4000) {
			code -= 3000;

			if (code < 500 || code > 600) {
				int[] args = { 0, 9999, 10, 10, 1, 0, 1, 1, -1 };

				switch (code) {
				case 0:
					playSound(6);
					detailTiles[60 + 6 * mapWidth] = -1;
					detailTiles[60 + 7 * mapWidth] = -1;
					detailTiles[60 + 8 * mapWidth] = -1;
					detailTiles[60 + 9 * mapWidth] = 1;
					detailTiles[61 + 9 * mapWidth] = 1;
					detailTiles[62 + 9 * mapWidth] = 1;
					mapBufferValid = false;
					break;

				case 1:
					playSound(6);
					detailTiles[26 + 6 * mapWidth] = -1;
					detailTiles[26 + 7 * mapWidth] = -1;
					detailTiles[26 + 8 * mapWidth] = 1;
					detailTiles[27 + 8 * mapWidth] = 1;
					detailTiles[28 + 8 * mapWidth] = 1;
					mapBufferValid = false;
					break;

				case 2:
					playSound(6);
					detailTiles[36 + 8 * mapWidth] = -1;
					detailTiles[36 + 9 * mapWidth] = -1;
					detailTiles[36 + 10 * mapWidth] = -1;
					detailTiles[36 + 11 * mapWidth] = 1;
					detailTiles[37 + 11 * mapWidth] = 1;
					detailTiles[38 + 11 * mapWidth] = 1;
					mapBufferValid = false;
					break;

				case 10:
					jonesActor.x = 0x1f000;
					jonesActor.y = 0x04700;
					jonesActor.state = 0;
					jonesActor.params[5] = 0x302;
					jonesActor.flags &= -0x1000001;
					break;

				case 11:
					xiiiActor.setMode(16);
					xiiiActor.state = 30;
					break;

				case 12:
					for (int i = 0; i < MAX_ACTORS; i++) {
						GameActor actor = actors[i];

						if (actor != null) {
							if (actor.kind == 2555908) {
								actor.state = 4;

								break;
							}
						}
					}

					break;

				case 13:
					focusActor.timer = 999;

					break;

				case 14:
					int[] tmpArgs = { 1, 0 };

					GameActor actor = new GameActor(1179653, 3,
						camera, 486, 64, 31, 0, tmpArgs);

					actor.flags |= 0x20000000;

					actor = null;

					tmpArgs = null;

					break;

				case 15:
					jonesActor.params[4] = 1;

					jonesActor.state = 11;

					jonesActor.setMode(16);

					break;

				case 16:
					tmpArgs = new int[2];

					tmpArgs[0] = 1;

					actor = new GameActor(1179653, 3, camera,
						1126, 162, 31, 0, tmpArgs);

					actor.flags |= 0x20000000;

					actor = null;

					tmpArgs = null;

					break;

				case 17:
					tmpArgs = new int[2];

					tmpArgs[0] = 1;

					actor = new GameActor(1179653, 3, camera,
						1006, 142, 31, 0, tmpArgs);

					actor.flags |= 0x20000000;

					actor = null;

					tmpArgs = null;

					break;

				case 18:
					focusActor.stateBits |= 1;

					focusActor.setMode(3);

					break;

				case 19:
					focusActor.stateBits &= ~0x01;

					focusActor.setMode(0);

					break;

				case 20:
					actor = new GameActor(458754, 19, camera,
						120, 263, 18, 1, args);

					actor.flags |= 0x20000000;

					actor.stateBits &= ~0x05;

					break;

				case 21:
					args[4] = 1;

					args[5] = 1;

					args[8] = 0;

					actor = new GameActor(458754, 19, camera,
						265, 71, 18, 1, args);

					actor.flags |= 0x20000000;

					args[8] = -2;

					actor = new GameActor(458754, 19, camera,
						265, 71, 18, 1, args);

					actor.flags |= 0x20000000;

					actor.velX -= 512;

					break;

				case 22:
					args[4] = 1;

					args[5] = 0;

					args[8] = 0;

					new GameActor(458754, 19, camera, 100,
						71, 18, 1, args).flags |= 0x20000000;

					break;

				case 23:
					hudIconIndex = 4;

					hudImage = null;

					break;

				case 900:
					screenState = -1;

					break;

				default:
					break;
				}
			} else {
				int idx;

				GameActor actor = null;

				for (idx = 0; idx < MAX_ACTORS; idx++) {
					actor = actors[idx];

					if (actor != null && actor.kind == 2293785) {
						break;
					}

					actor = null;
				}

				if (actor == null) {
					return;
				}

				actor.params[0] = 0;
				actor.state = 30;

				actor.params[1] = 0;
				actor.params[4] = 0;

				switch (code) {
				case 500:
					actor.velX = -1536;
					actor.state = 31;
					actor.params[5] = 35;
					break;

				case 501:
					actor.state = 32;
					actor.params[5] = 32;
					break;

				case 502:
					actor.state = 33;
					actor.params[5] = 33;
					break;

				case 503:
					actor.state = 35;
					break;

				case 504:
				case 505:
					actor.velX = -1536;
					actor.state = 4;
					actor.params[5] = 35;
					actor.params[7] = (code == 504 ? 1 : 2);
					break;

				case 506:
					actor.params[1] = -32768;
					actor.params[4] = 16384;
					actor.state = 2;
					actor.params[5] = 32;
					break;

				case 550:
					actor.flags &= (0xffffffff ^ 0x01000000);
					actor.params[2] = 0x47000;
					actor.params[3] = 0x7800;
					actor.params[1] = -32768;
					actor.params[4] = 0x4000;
					break;

				case 551:
					actor.flags &= (0xffffffff ^ 0x01000000);
					actor.params[2] = 0x09100;
					actor.params[3] = 0x07d00;
					actor.params[1] = -32768;
					actor.params[4] = 0x4000;
					break;

				case 552:
					actor.params[2] = 0x2ad00;
					actor.params[3] = 0x01000;
					break;

				case 553:
					actor.flags &= (0xffffffff ^ 0x01000000);
					actor.params[2] = 0x30000;
					actor.params[3] = 0x2d00;
					actor.state = 33;
					actor.params[5] = 33;
					break;

				case 554:
					actor.params[2] = 0x58C00;
					actor.params[3] = 0x0a400;
					break;
				}
			}
		} else if (code >= 4000 && code < 5000) {
			code -= 4000;

			for (int i = 0; i < MAX_ACTORS; i++) {
				if (actors[i] != null) {
					if (actors[i].param == code) {
						actors[i].mode = 1 - actors[i].mode;
					}
				}
			}

		} else if (code >= 700 && code <= 800) {
			if (!partnerActive && code >= 750 && code <= 800) {
				return;
			}

			xiiiActor.state = 0;

			jonesActor.state = 0;

			// 700..749 are for xiii, 750..800 for jones
			if ((focusActor == xiiiActor && code >= 750 &&
					code <= 800) ||

				(focusActor == jonesActor && code >= 700 &&
					code < 750)) {

				if (focusActor == xiiiActor) {
					focusActor = jonesActor;

				} else {
					focusActor = xiiiActor;
				}

				scrollCamera(focusActor.x,
					focusActor.y);
			}

			hudImage = null;

			if (code >= 750) {
				code -= 50;
			}

			GameActor actor;

			if (focusActor == xiiiActor) {
				actor = jonesActor;

			} else {
				actor = xiiiActor;
			}

			switch (code) {
			case 700:
				focusActor.params[5] = 0;

				if (partnerActive) {
					actor.params[5] = 0x801;
				}

				break;

			case 701:
				focusActor.params[5] = 0;

				if (partnerActive && actor.params[5] ==
					0x801) {

					actor.params[5] = 0x302;
				}

				break;

			case 702:
				focusActor.params[5] = 0x302;

				if (partnerActive) {
					actor.params[5] = 0x803;
				}

				break;

			case 703:
				focusActor.params[5] = 0x302;

				if (partnerActive) {
					actor.params[5] = 0x804;
				}

				break;

			case 704:
				focusActor.params[5] = 0x105;

				if (partnerActive) {
					actor.params[5] = 0x803;
				}

				break;

			case 705:
				focusActor.params[5] = 0x105;

				if (partnerActive) {
					actor.params[5] = 0x804;
				}

				break;

			case 726:
			case 706:
				focusActor.params[5] = 0x306 |
					(code == 706 ? 1024 : 0);

				if (partnerActive) {
					actor.params[5] = 0x801;
				}

				break;

			case 707:
			case 727:
				focusActor.params[5] = 0x105;

				if (partnerActive) {
					actor.params[5] = 0x306 |
						(code == 707 ? 1024 : 0);
				}

				break;

			case 709:
				focusActor.stateBits &= ~0x01;

				focusActor.params[5] = 0x803;

				break;

			case 710:
				focusActor.stateBits &= ~0x01;

				focusActor.params[5] = 0x804;

				break;

			case 711:
				focusActor.params[5] = 0x302;

				focusActor.setMode(0);

				focusActor.velX = focusActor.velY = 0;

				if (partnerActive) {
					actor.params[5] = 0x302;

					actor.setMode(0);
				}

				break;

			default:
				break;
			}

			actor = null;
		}
	}

	private static void updateActors() {
		int i;

		for (i = 0; i < MAX_ACTORS; i++) {
			if (actors[i] != null) {
				actors[i].updateScreenBits();
			}
		}

		for (i = 0; i < MAX_ACTORS; i++) {
			if (actors[i] != null) {
				if ((actors[i].flags & 0x20000000) != 0 ||
					actors[i].isOnScreen(1)) {

					actors[i].update();
				}
			}
		}
	}

	static void drawTile(int tile, int x, int y) {
		int i;

		if (groundTiles[tile] > -1) {
			int offset;

			if (groundTiles[tile] > tileSetCount) {
				offset = 0;

			} else {
				offset = groundTiles[tile] << 8;
			}

			for (i = 0; i < 16 * 16; i++)
				tilePixels[i] = tilePalette[
					tileIndexMap[offset + i] & 0xff];

			mapGraphics.setClip(x, y, 16, 16);

			mapDirectGraphics.drawPixels(tilePixels, false, 0,
				16, x, y, 16, 16, 0, DirectGraphics.TYPE_USHORT_444_RGB);

		} else {
			mapGraphics.setClip(x, y, 16, 16);

			mapGraphics.setColor((tilePalette[0] & 0xF00) << 12 |
				(tilePalette[0] & 0xF0) << 8 |
				(tilePalette[0] & 0xF) << 4 | 0xF0F0F);

			mapGraphics.fillRect(x, y, 16, 16);

			if (chapter >= 5) {
				if ((random.nextInt() & 7) != 0) {
					int dots = (random.nextInt() & 3) - 1;

					while (dots-- > 0) {
						DirectUtils.getDirectGraphics(mapGraphics).
							setARGBColor((random.nextInt() & 0xFC000000) | 0x03FFFFFF);

						mapGraphics.fillRect(x + (random.nextInt() &
							15), y + (random.nextInt() & 15), 1, 1);
					}

				} else {
					int px = x + 1 + Math.abs(random.nextInt() % 14);

					int py = y + 1 + Math.abs(random.nextInt() % 14);

					mapGraphics.setColor(0xFFFFFF);

					mapGraphics.fillRect(px, py, 1, 1);

					DirectUtils.getDirectGraphics(mapGraphics)
						.setARGBColor(0x3FFFFFFF);

					mapGraphics.fillRect(px - 1, py - 1, 1, 1);

					mapGraphics.fillRect(px + 1, py - 1, 1, 1);

					mapGraphics.fillRect(px - 1, py + 1, 1, 1);

					mapGraphics.fillRect(px + 1, py + 1, 1, 1);
				}
			}
		}

		if (detailTiles != null) {
			if (detailTiles[tile] > -1) {
				int offset;

				if (detailTiles[tile] > overlayCount) {
					offset = 0;

				} else {
					offset = detailTiles[tile] << 8;
				}

				for (i = 0; i < 16 * 16; i++)
					tilePixels[i] = overlayPalette[
						overlayIndexMap[offset + i] & 0xff];

				mapGraphics.setClip(x, y, 16, 16);

				mapDirectGraphics.drawPixels(tilePixels, true, 0,
					16, x, y, 16, 16, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
			}
		}
	}

	private static void drawMapFull(Graphics g) {
		int sx = -(camera.x >> 8);
		int sy = -(camera.y >> 8);

		firstTileCol = sx / 16;

		firstTileRow = sy / 16;

		int dy, row, col, dx;

		row = firstTileRow;
		dy = 0;

		while (row < mapHeight && dy < 112) {
			col = firstTileCol;
			dx = 0;

			while (col < mapWidth && dx < 144) {
				drawTile((row * mapWidth) + col, dx, dy);

				col++;
				dx += 16;
			}

			row++;
			dy += 16;
		}

		tileOffsetX = sx % 16;

		tileOffsetY = sy % 16;

		mapGraphics.setClip(0, 0, 144, 112);

		g.setClip(0, 0, 128, 96);

		g.drawImage(mapBuffer, -tileOffsetX,
			-tileOffsetY, Graphics.TOP | Graphics.LEFT);

		bufferOriginX = sx;

		bufferOriginY = sy;

		mapBufferValid = true;
	}

	private static void drawMapScrolled(Graphics g) {
		boolean refreshH = false;
		boolean refreshV = false;

		int shiftX = 0;

		int sx = -(camera.x >> 8);
		int sy = -(camera.y >> 8);

		int dx = sx - bufferOriginX;
		int dy = sy - bufferOriginY;

		if (!mapBufferValid || dx >= 16 || dx <= -16 ||
			dy >= 16 || dy <= -16) {

			drawMapFull(g);
			return;
		}

		if (dx != 0) {
			if (dx < 0) {
				if (tileOffsetX + dx < 0) {
					if (firstTileCol > 0) {
						firstTileCol--;

						tileOffsetX += 16 + dx;

						refreshH = true;

						shiftX = 16;
					}
				} else {
					tileOffsetX += dx;
				}
			} else {
				if (tileOffsetX + dx > 15) {
					if (firstTileCol < mapWidth - 1) {
						firstTileCol++;

						tileOffsetX += dx - 16;

						refreshH = true;

						shiftX = -16;
					}
				} else {
					tileOffsetX += dx;
				}
			}
		}

		if (dy != 0) {
			if (dy < 0) {
				if (tileOffsetY + dy < 0) {
					if (firstTileRow > 0) {
						firstTileRow--;

						tileOffsetY += 16 + dy;

						refreshV = true;
					}
				} else {
					tileOffsetY += dy;
				}
			} else {
				if (tileOffsetY + dy > 15) {
					if (firstTileRow < mapHeight - 1) {
						firstTileRow++;

						tileOffsetY += dy - 16;

						refreshV = true;
					}
				} else {
					tileOffsetY += dy;
				}
			}
		}

		// shift the buffer contents by one tile
		if (refreshH || refreshV) {
			int i = 0;

			if (!refreshV) {
				if (dx > 0) {
					for (i = 0; i < 128; i += 16) {
						mapGraphics.setClip(i, 0, 16, 112);

						mapGraphics.drawImage(mapBuffer, -16, 0, Graphics.TOP | Graphics.LEFT);
					}
				} else {
					for (i = 0; i < 128; i += 16) {
						mapGraphics.setClip(128 - i, 0, 16, 112);

						mapGraphics.drawImage(mapBuffer, 16, 0, Graphics.TOP | Graphics.LEFT);
					}
				}
			} else {
				if (dy > 0) {
					for (i = 0; i < 96; i += 16) {
						mapGraphics.setClip(0, i, 144, 16);

						mapGraphics.drawImage(mapBuffer, shiftX, -16, Graphics.TOP | Graphics.LEFT);
					}
				} else {
					for (i = 0; i < 96; i += 16) {
						mapGraphics.setClip(0, 96 - i, 144, 16);

						mapGraphics.drawImage(mapBuffer, shiftX, 16, Graphics.TOP | Graphics.LEFT);
					}
				}
			}
		}

		if (refreshH) {
			int row, ty;

			if (dx < 0) {
				row = firstTileRow;
				ty = 0;

				while (ty < 112 && row < mapHeight) {
					drawTile((row * mapWidth) + firstTileCol, 0, ty);

					row++;
					ty += 16;
				}
			} else if (firstTileCol + 8 < mapWidth) {
				row = firstTileRow;
				ty = 0;

				while (ty < 112 && row < mapHeight) {
					drawTile((row * mapWidth) + firstTileCol +
						8, 128, ty);

					row++;
					ty += 16;
				}
			}
		}

		if (refreshV) {
			int col, tx;

			if (dy < 0) {
				col = firstTileCol;
				tx = 0;

				while (tx < 144 && col < mapWidth) {
					drawTile(col + (firstTileRow * mapWidth), tx, 0);

					col++;
					tx += 16;
				}
			} else if (firstTileRow + 6 < mapHeight) {
				col = firstTileCol;
				tx = 0;

				while (tx < 144 && col < mapWidth) {
					drawTile(col + ((firstTileRow + 6) * mapWidth), tx, 96);

					col++;
					tx += 16;
				}
			}
		}

		g.setClip(0, 0, 128, 96);

		g.drawImage(mapBuffer, -tileOffsetX,
			-tileOffsetY, Graphics.TOP | Graphics.LEFT);

		bufferOriginX = sx;
		bufferOriginY = sy;
	}

	private static void renderWorld(Graphics g) {
		int i;

		int minX = -((mapWidth * 16) - 128) << 8;

		int minY = -((mapHeight * 16) - 96) << 8;

		if (camX > 0) {
			camX = 0;
		}

		if (camX < minX) {
			camX = minX;
		}

		if (camY > 0) {
			camY = 0;
		}

		if (camY < minY) {
			camY = minY;
		}

		camera.x = (camera.x * 2 +
			camX) / 3;

		camera.y = (camera.y * 2 +
			camY) / 3;

		if (camera.x > 0) {
			camera.x = 0;
		}

		if (camera.x < minX) {
			camera.x = minX;
		}

		if (camera.y > 0) {
			camera.y = 0;
		}

		if (camera.y < minY) {
			camera.y = minY;
		}

		drawMapScrolled(g);

		g.setClip(0, 0, 128, 127);

		drawOffsetY = 0;

		for (int layer = 0; layer < 4; layer++) {
			for (i = 0; i < MAX_ACTORS; i++) {
				if (actors[i] != null) {
					if (actors[i].layer == layer) {
						if (actors[i].isOnScreen(0)) {
							actors[i].paint(g);
						}
					}
				}
			}
		}

		drawOffsetY = 0;

		if (focusActor.mode == 16) {
			if (focusActor.state == 11) {
				int alpha = (focusActor.params[4] * 255) / 4;

				if (alpha > 255) {
					alpha = 255;
				}

				DirectUtils.getDirectGraphics(g).
					setARGBColor(alpha << 24);

				g.fillRect(0, 0, 128, 128);
			}
		}

		if (letterboxHeight + letterboxSpeed > 0) {
			if (letterboxHeight + letterboxSpeed < (512 >> 5)) {
				letterboxHeight += letterboxSpeed;
			}

			g.setClip(0, 0, 128, 128);

			g.setColor(0);

			g.fillRect(0, 0, 128, letterboxHeight);

			g.fillRect(0, 96 - letterboxHeight, 128, letterboxHeight);
		}

		drawHud(g);
	}

	private static void drawHud(Graphics g) {
		if (hudImage == null) {
			hudPanel = SpriteSheet.getInstance(9);

			hudImage = DirectUtils.createImage(128,
				(512 >> 4), 0xFFAC131C);

			Graphics ig = hudImage.getGraphics();

			hudPanel.paletteIndex = 0;

			hudPanel.draw(ig, 20, 16, 30, 0);

			hudPanel.draw(ig, 20, 65, 30, 0);

			hudPanel.draw(ig, 24, 114, 30, 0);

			hudPanel.draw(ig, 44, 124, 30, 0);

			hudPanel.draw(ig, (7 +
				weaponIndex << 2), 68, 28, 0);

			for (int i = 0; i < 5; i++) {
				if (i >= xiiiActor.timer) {
					hudPanel.paletteIndex = 1;
				}

				hudPanel.draw(ig, i << 2, 28, 30, 0);
			}

			hudPanel.paletteIndex = 0;

			SpriteSheet.getInstance(10).draw(ig, 0, 14, 31, 0);

			if (weaponIndex == 0) {
				SpriteSheet.getInstance(7).draw(ig, 0x34, 58, 20, 0);

			} else {
				SpriteSheet.getInstance(7).draw(ig, (1 +
					weaponIndex) << 3, 58, 20, 0);
			}

			if (hudIconIndex >= 0) {
				SpriteSheet.getInstance(13).draw(ig,
					hudIconIndex, 115, 17, 0);
			}

			ig.setColor(0x5E1012);

			ig.fillRect(82, 9, 16, 7);

			ig.fillRect(112, 19, 12, 7);

			SpriteSheet.getInstance(10).draw(ig, 8, 103, 19, 0);

			textColor = (short) 0xFFFFFFFF;

			drawText(ig, new StringBuffer().
				append("X ").append(lives).toString(), 113, 20, Graphics.TOP | Graphics.LEFT);
		}

		g.drawImage(hudImage, 0, 96, Graphics.TOP | Graphics.LEFT);

		textColor = (short) 0xFFFFFFFF;

		if (ammoCounts[weaponIndex] > 99) {
			ammoCounts[weaponIndex] = 99;
		}

		// -1 is unlimited ammo, '{' is the infinity glyph
		if (ammoCounts[weaponIndex] == -1) {
			drawText(g, "X {", 83, 106, Graphics.TOP | Graphics.LEFT);

		} else {
			drawText(g, new StringBuffer().
				append("X ").append(ammoCounts[weaponIndex]).toString(),
				83, 106, Graphics.TOP | Graphics.LEFT);
		}

		textColor = (short) 0xFFF7FFC0;
	}

	protected void keyPressed(int keyCode) {
		if (inputLockTimer > 0) {
			return;
		}

		keyState = keyToMask(keyCode);
	}

	protected void keyRepeated(int keyCode) {
		if (inputLockTimer > 0) {
			return;
		}

		keyState = keyToMask(keyCode);
	}

	protected void keyReleased(int keyCode) {
		if ((prevKeys & keyToMask(keyCode)) != 0) {
			keyState &= ~keyToMask(keyCode);

		} else {
			pendingReleaseMask |= keyToMask(keyCode);
		}
	}

	private static int keyToMask(int keyCode) {
		switch (keyCode) {
		case -11:
			return 256;

		case -10:
			return 128;

		case -7: // right soft key
			return 64;

		case -6: // left soft key
			return 32;

		case -4: // RIGHT
			return 16;

		case -3: // LEFT
			return 8;

		case -2: // DOWN
			return 4;

		case -1: // UP
			return 2;

		case '#':
			return 1048576;

		case '*':
			return 524288;

		case '0':
			return 512;

		case '1':
			return 1024;

		case '2':
			return 2048;

		case '3':
			return 4096;

		case '4':
			return 8192;

		case '5':
			return 16384;

		case '6':
			return 32768;

		case '7':
			return 65536;

		case '8':
			return 131072;

		case '9':
			return 262144;

		default:
			return 0;
		}
	}

	public void resume() {
		if (paused) {
			paused = false;

			Display.getDisplay(
				cMIDlet.instance).setCurrent(this);
		}

		repaint();
	}

	public void pause() {
		paused = true;
	}

	protected void hideNotify() {
		if (screenState == 0) {
			menuCursor = 0;

			stateTimer = 0;

			screenState = 5;

		} else if (screenState == 5) {
			stateTimer = 0;
		}
	}

	protected void showNotify() {
	}

	static void sleep(long millis) {
		while (System.currentTimeMillis() -
			lastFrameTime < millis) {

			Thread.yield();
		}
	}

	public void run() {
		screenState = 8;

		frameCount = 0;

		while (screenState != -1) {
			Thread.yield();

			if (inputLockTimer > 0) {
				inputLockTimer--;
			}

			long now = System.currentTimeMillis();

			if (playTimeRunning) {
				statsCounters[5] += (now - lastFrameTime);

				playTimeRunning = false;
			}

			lastFrameTime = now;

			if (!paused) {
				repaint();

				serviceRepaints();
			}

			if (screenState == 8) {
				sleep(80 + 70);

			} else {
				sleep(20 + 46);
			}

			frameCount++;
		}

		persistProgress(true);

		cMIDlet.instance.destroyApp(true);
	}

	protected void paint(Graphics g) {
		pressedKeys = ~prevKeys & keyState;

		releasedKeys = prevKeys & ~keyState;

		prevKeys = keyState;

		if (paused) {
			return;
		}

		drawState(g);

		g.setColor(100, 100, 100);

		if (pendingReleaseMask != 0) {
			keyState = 0;
		}

		pendingReleaseMask = 0;
	}

	private static void loadFontData() {
		try {
			loadIndex("/d");

			byte[] bytes = loadEntry(10);

			System.arraycopy(bytes, 0,
				fontPixels, 0, fontPixels.length);

			System.arraycopy(bytes, 96 * 8,
				fontWidths, 0, fontWidths.length);

			System.arraycopy(bytes, 96 * 9,
				fontHeights, 0, fontHeights.length);

			bytes = null;

			System.gc();

		} catch (Exception e) {
		}
	}

	private static void drawText(
		Graphics g, String str, int x, int y, int anchor) {

		int c;
		int pos;
		int bit;

		int sx = x;
		int sy = y;

		int tw = 0;
		int glyphW;
		int th = 7;
		int glyphH;
		int glyphStart;

		short savedColor = textColor;

		// width of the first line and height of all lines
		for (int i = 0; i < str.length(); i++) {
			c = str.charAt(i);

			if (c == '\n') {
				th += 7;
			} else if (th == 7) {
				if (c == ' ') {
					tw += 3;
				} else if (c >= ' ') {
					c -= ' ';

					glyphW = fontWidths[c] + 1;

					tw += glyphW;
				}
			}
		}

		if ((anchor & Graphics.RIGHT) != 0) {
			sx -= tw - 1;
		} else if ((anchor & Graphics.HCENTER) != 0) {
			sx -= tw / 2;
		}

		if ((anchor & Graphics.BOTTOM) != 0) {
			sy -= th;
		} else if ((anchor & Graphics.VCENTER) != 0) {
			sy -= th / 2;
		}

		for (int i = 0; i < str.length(); i++) {
			c = str.charAt(i);

			if (c == ' ') {
				sx += 3;

				continue;
			}

			if (c == '\n') {
				sx = x;

				tw = 0;

				for (int j = i + 1; j < str.length(); j++) {
					c = str.charAt(j);

					if (c == '\n') {
						break;
					}

					if (c == ' ') {
						tw += 3;
					} else if (c >= ' ') {
						c -= ' ';

						glyphW = fontWidths[c] + 1;

						tw += glyphW;
					}
				}

				if ((anchor & Graphics.RIGHT) != 0) {
					sx -= tw - 1;
				} else if ((anchor & Graphics.HCENTER) !=
					0) {

					sx -= tw / 2;
				}

				sy += 7;

				continue;
			}

			// control characters switch the text color
			if (c < ' ') {
				switch (c) {
				case 2:
					textColor = (short) 0xFFFFFFC0;

					break;

				case 3:
					textColor = (short) 0xFFFFFFF0;

					break;

				case 1:
					textColor = (short) 0xFFFFFFFF;

					break;
				}

				continue;
			}

			c -= ' ';

			glyphW = fontWidths[c];

			if (glyphW == 0) {
				continue;
			}

			glyphH = fontHeights[c];

			if (glyphH == 0) {
				continue;
			}

			glyphStart = c * 8;
			pos = 0;

			byte rowBits;

			for (int j = 0; j < glyphH; j++) {
				bit = 1;

				rowBits = fontPixels[glyphStart + j];

				for (int k = 0; k < glyphW; k++) {
					glyphRow[pos++] = ((rowBits & bit) != 0) ? textColor : 0;

					bit <<= 1;
				}
			}

			DirectUtils.getDirectGraphics(g).drawPixels(
				glyphRow, true, 0, glyphW, sx, sy, glyphW, glyphH, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);

			sx += glyphW + 1;
		}

		textColor = savedColor;
	}

	static void playSound(int index) {
		if (soundOn) {
			if (currentSoundId == -1) {
				currentSound = new Sound(soundClips[index], 1);

				currentSound.setGain(255);

				currentSound.play(1);

				currentSoundId = index;

			} else {
				if (currentSound.getState() == Sound.SOUND_PLAYING) {
					currentSound.stop();
				}

				currentSound.init(soundClips[index], 1);

				currentSound.setGain(255);

				currentSound.play(1);
			}
		}

		DeviceControl.stopVibra();
	}

	private static void loadSpriteSet(int slot, String resourceFile) {
		InputStream in = null;

		byte[] data = null;

		int headerSize = 0;

		int[] offsets = null;
		int[] sizes = null;

		SpriteSheet.instances[slot] = new SpriteSheet(slot);

		try {
			in = random.getClass().getResourceAsStream(
				resourceFile);

			System.gc();

			int value = in.read() & 0xFF;

			int resourceCount = value;

			value = in.read() & 0xFF;

			resourceCount += value << 8;

			headerSize = 2 + 4 * resourceCount;

			offsets = new int[resourceCount];

			sizes = new int[resourceCount];

			for (int i = 0; i < resourceCount; i++) {
				value = in.read() & 0xFF;

				offsets[i] = value;

				value = in.read() & 0xFF;

				offsets[i] += value << 8;

				value = in.read() & 0xFF;

				offsets[i] += value << 16;

				value = in.read() & 0xFF;

				offsets[i] += value << 24;

				if (i != 0) {
					sizes[i - 1] = offsets[i] - offsets[i - 1];
				}
			}

			in.close();

			in = null;

			System.gc();

		} catch (Exception e) {
		}

		try {
			in = resourceFile.getClass().getResourceAsStream(resourceFile);

			in.skip(offsets[0] + headerSize);

			System.gc();

			data = new byte[sizes[0]];

			new DataInputStream(in).readFully(data);

			in.close();

			in = null;

			System.gc();

		} catch (Exception e) {
		}

		try {
			SpriteSheet.instances[slot].load(data, 0);

		} catch (Exception e) {
		}

		data = null;

		System.gc();
	}
}
