/*
 * Runs the whole game on one canvas. The constructor starts a thread whose run loop counts down
 * inputLock, adds play time and repaints until sceneState becomes -1, and then saves and ends the
 * app. Each paint derives pressed and released key bits and calls renderState, which draws the
 * scene chosen by sceneState and advances it. All state is static and shared: the actor slot
 * table, two tile banks, a cached map image and one open resource pack, so readResource indexes
 * always refer to the pack opened last. Startup runs the logo (8), the loading steps (1) and the
 * title menu (4); each chapter then goes through loading (3), intro text (9) and play (0).
 */
import com.nokia.mid.sound.Sound;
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

public final class MainCanvas extends FullCanvas implements Runnable {

	/**
	 * Level 9 has no map of its own. When chapter 8 ends, scene 16 raises level to 9 and sets
	 * gameCompleted. Scene 10 then compares level with this value and opens the ending (17)
	 * instead of loading a chapter.
	 */
	static final int lastLevel = 9;
	static final int unusedEleven = 11;

	// Last counted value of stats[4]
	static int lastDeathCount = 0;

	// Game state machine
	static int sceneState = 8;  // Current scene: 0=play, 1=loading, 3=chapter loading, 4=title menu, 5=pause, 6=about, 8=logo, 9=briefing, 10=level complete, 16=advance level, 17=ending, 18/20=dialogue, 19=secret code
	static boolean paused = false;
	/**
	 * While this is 0 or more, renderState draws the red fade and the death message over the frame
	 * and counts it down by one; -1 means no overlay.
	 */
	static int flashTimer = -1;  // Countdown of the death fade overlay

	// Fonts
	static Font fontSmall = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	static Font fontBold = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	static Font fontLarge = Font.getFont(
			Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
	static Font fontMedium = Font.getFont(
			Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

	static int frameCount;

	// Canvas singleton
	static MainCanvas canvas;

	static Random random = new Random();

	// Menu / level progression state
	static int level = 1;                  // Current chapter (1-9)
	static int unlockedLevel = 1;          // Max unlocked level
	static int[] stats;                    // [0]=bullets shot, [1]=enemies killed, [4]=death count, [5]=play time in ms
	static boolean gameCompleted = false;  // True while playing the final chapter
	static int menuIndex;                  // Selected menu item index
	static int controlsPage;               // Controls screen page
	static int controlsIndex;              // Controls text scroll position

	// Enemy spawning
	static int spawnCount = 0;             // Spawns in the current burst
	static int spawnTimer = 70;            // Countdown to next spawn
	static int spawnRate = 2;              // Amount subtracted from spawnTimer each frame
	static int spawnSide = 0;              // Spawn edge: 0=off, 1=left, 2=right, 3=random

	// Set by events 610/611
	static boolean effectsEnabled = true;

	static int[] ammo;                     // Ammo per weapon slot (-1 = unlimited)
	static boolean[] hasWeapon;            // Weapon unlock flags
	static int selectedWeapon;             // Currently active weapon slot
	static int cameraYOffset;             // Vertical camera offset
	static boolean[] codeFlags = { false, false, false };  // [0]=code entered, [1]=bonus code accepted, [2]=bonus code allowed

	// Camera
	static int[] cameraTarget = { 0, 0 };  // Saved cam offset
	static boolean lockedOnTarget = false; // Camera following target actor
	/**
	 * In play, renderFrame copies the player's flags here, and bit 0x1000000 moves the camera's
	 * horizontal lead. During the logo and loading screens it counts the intro page instead, and
	 * textTable[13 + actorFlags] is the page shown.
	 */
	static int actorFlags = 0;             // Player flags snapshot; also the intro page index

	// Screen effects
	static int letterboxHeight = 0;        // Cinematic bar height (letterbox)
	static int letterboxSpeed = 0;         // Letterbox bar speed

	// Lives and death
	static int lives = 5;                  // Starting lives
	static int deathTimer = 0;
	static int phoneModel = 0;             // Phone model for constants

	// Control scheme selection
	static int controlScheme = 0;

	/**
	 * Most scene changes reset it to 0, so each scene can use it as its own frame clock. Scene 1
	 * also passes it to loadStep as the step number.
	 */
	static int stateCounter = 0;           // Frame counter of the current scene
	static int unusedClock = 0;            // Unused
	static int menuMode = 0;               // Title menu page: 0=main, 1=controls, 2=chapter select

	// Key bindings per phone model
	static int keySwitch = 512;
	static int keyFire = 16385;
	static int keyUp = 2050;
	static int keyDown = 131076;
	static int keyLeft = 8200;
	static int keyRight = 32784;
	static int keyDownLeft = 65536;
	static int keyDownRight = 262144;
	/**
	 * Copies keyUp only when the class loads; applyModelConstants assigns it again after
	 * every model change.
	 */
	static int keyJump = keyUp;
	static int keyUpLeft = 1024;
	static int keyUpRight = 4096;
	static int keyCrouch = 0;

	// Camera position
	static int camX, camY;

	// Images
	static Image bannerImage;
	static Image backdropImage;
	static Image iconImage;       // Logo, then the menu arrows

	// Lookup tables
	static final String soundLabels[] = { "Sound: On ", "Sound: Off" };
	static final String menuLabels[] = { "Continue", "Start", "Secret Code",
			"Controls", soundLabels[0], "About", "Exit" };
	static final String pauseLabels[] = { "Resume", soundLabels[0], "Menu",
			menuLabels[6] };

	// Entity objects
	static Entity worldCamera;          // World-space camera entity
	static Entity playerActor;          // Current player character
	static Entity xiiiActor;            // XIII's entity (always exists)
	static Entity partnerActor;         // Jones' entity (may be off-screen)
	static boolean hasPartner;          // Jones is in the level
	static Entity targetActor;          // Actor the player can take over (event 600)
	static String versionString;

	// Resource manager
	static String currentResource;      // Resource
	static int resourceCount;
	static int[] resourceOffsets;          // Offsets
	static byte[][] resourceData;          // Loaded data
	/**
	 * Byte length of each image stored back to back in the resource "/i". loadImage skips the
	 * lengths before the wanted image, so image 2 starts at 253 + 357 = 610.
	 */
	static int[] imageSizes = { 253, 357, 161 };
	static int unusedHasNext = 0;             // Unused
	static String[] unusedStrings = null;     // Unused

	// Graphics context
	static Graphics textGraphics;

	// Level progress / scripts
	static int startX = -1, startY = -1;        // Starting position for current level (or -1 if not set)
	static boolean startFacingLeft = false;        
	static boolean startFromSave = false;       // Use saved starting position for partner/other actors
	static boolean tutorialDone;                // Scripted map change done
	/**
	 * textIndex, slideStep, slideState, slideTimer and slideOffset describe the panel opened by
	 * beginTextSlide. slideStep climbs toward 8 while slideState is 1 and falls back to 0 after
	 * slideState becomes 0; reaching 0 returns the game to play.
	 */
	static int textIndex = -1;                  // Index into textTable rows
	static int slideStep;                       // Animation step counter
	static int slideState;                      // 1 = opening, 0 = closing
	static int slideTimer;
	/**
	 * One entry per text of the current set: 0 is not shown yet, and 1 is shown since the last
	 * loadLevel, which resets it to 0 so it replays. 2 is kept by startScene, so that text does
	 * not replay.
	 */
	static int[] textShown;                    // Per-text display state
	static int dialogueIndex = 0;              // Current dialogue/objective text index
	static int slideOffset;

	// Secret code system
	static String secretCode = "____";     // 4-character code input
	static String codeCarnage = "1984";    // Carnage mode code
	static String codeBonus = "6969";  // Bonus code
	static int codeIndex;                          // Cursor position within secretCode
	static int textSet = -1;                       // Current text set index for dialogue

	/**
	 * While true, renderFrame calls updateKillFlash every frame; updateKillFlash clears it when
	 * the section restarts.
	 */
	static boolean playerDying = false;      // Set while the death sequence runs
	private int loadProgress;

	// Entity management system
	static Entity[] actors = null;          // 512 entity slots (null = free)
	/**
	 * The update, draw and event loops scan only slots 0 to actorCount - 1. addActor grows
	 * actorCount only when freeSlots reports no hole below it. With slots 0-4 used and slot 2
	 * removed, the next actor reuses slot 2 and actorCount stays 5.
	 */
	static int actorCount = 0;              // Highest slot index used
	static int freeSlots = 0;              // Available slots below actorCount
	static int playerSlot = -1;             // Entity slot for player
	static int lastSlot = -1;               // Slot filled by the last addActor

	// Tile map data
	static int tileCount = 0;           // Number of active tiles
	static int tileWidth = 0;          // Tile width (pixels)
	static int tileHeight = 0;         // Tile height (pixels)
	static byte[] tileIndexes = null;       // Tile index buffer
	static byte[] tileData;                 // Loaded tile frames
	static int tileCountB = 0;              // Secondary tile set size
	static int tileWidthB = 0;             // Secondary tile pixel width
	static int tileHeightB = 0;             // Secondary tile pixel height
	static byte[] tileIndexesB = null;      // Secondary tile indexes
	static byte[] tileDataB;                // Loaded secondary tiles

	// Tileset and palette override now loaded in banks A and B
	static int loadedTileset = -1;
	static int loadedPaletteA = -1;
	static int loadedTilesetB = -1;
	static int loadedPaletteB = -1;

	// Tile rendering buffers
	static short[] tileBuffer = new short[676];  // 26*26 RGB buffer
	static short[] paletteA;               // Tile bank A palette
	static short[] paletteB;               // Tile bank B palette
	static Image[] tileImages;             // Decoded tile sprites cache

	// Per chapter: tileset A, tileset B, palette A, palette B (-1 = none)
	static int[] levelTilesetIds = {
		0, 1, 7, -1,    // Level 1
		0, 1, 2, -1,    // Level 2
		2, 5, 8, 9,     // Level 3
		2, 5, 0, 3,     // Level 4
		3, 4, 5, 6,     // Level 5
		3, 4, 10, 11,   // Level 6
		3, 4, 10, 11,   // Level 7
		3, 4, 1, 4,     // Level 8
	};

	// World map state
	static Image mapImage = null;
	static Graphics mapGraphics = null;
	static DirectGraphics directMap = null;
	static boolean mapDirty = false;
	/**
	 * Map-pixel offset of what the cached mapImage currently holds. scrollMap compares it with the
	 * new camera offset to choose between an incremental shift and a full redraw.
	 */
	static int mapOffsetX = -176;   // Cached map scroll offsets
	static int mapOffsetY = -208;
	static int tileOffsetX, tileOffsetY;   // Tile visibility offset
	static int tileColumn, tileRow;     // Tile position
	static int mapWidth = 0;            // Map width in tiles
	static int mapHeight = 0;           // Map height in tiles
	static byte[] mapTiles = null;      // Map tile index data
	static byte[] mapTilesB = null;     // Secondary map data 
	static byte[][] unusedBytes = null;     // Unused
	static int[] unusedInts = null;         // Unused
	static int loadedLevel = -1;

	// Dialogue system
	static String[][] textTable = new String[21][];  // Text data per level/section
	static int[][] textFlags = new int[21][];       // Flags per text entry

	// Level data
	static byte[][] levelScripts = null;    // Entity placement scripts (1 per level)

	// Rendering state
	static int drawOffsetY = 0;

	// HUD (bottom overlay)
	static Image hudImage = null;       // HUD bar image
	static Image faceImage = null;      // HUD portrait image
	static SpriteFrames hudSprite;      // HUD sprite
	static int hudIconFrame = 0;        // Frame of the HUD icon (-1 = none)
	/**
	 * drawHud rebuilds hudImage only when this is 0 and then sets it to 1. Code that changes what
	 * the bar shows sets it back to 0.
	 */
	static byte hudRedraw = 0;          // 0 = HUD bar must be redrawn

	// Input state
	static int prevKeys = 0;           // Previous frame keys
	static int pressedKeys = 0;        // Newly pressed keys (for menu nav)
	static int releasedKeys = 0;       // Just released keys
	static int heldKeys = 0;           // Currently held keys
	/**
	 * Collects keys whose release arrived before any paint saw them pressed. paint then clears
	 * heldKeys after the frame, so a quick tap still counts as pressed for exactly one frame.
	 */
	static int keysSeen = 0;           // Keys released before being seen
	static int inputLock = 0;          // Frames until input accepted

	static long lastTimeMillis;        
	static boolean playTimeRunning;         

	// Text rendering / dialogue
	static byte[] fontPixels = new byte[768];     // Font pixel data (96 chars * 8)
	static byte[] charWidths = new byte[96];      // Per-char width
	static byte[] charCounts = new byte[96];      // Per-char row count (height)
	static short[] pixelBuffer = new short[64];   // Character pixel buffer (8x8)
	static int textColor = 0xFFFFF7F0;            // Current text draw color
	static String unusedString = null;            // Unused
	static Exception unusedException = null;      // Unused
	static boolean unusedBool = false;            // Unused
	static int unusedCount = 0, unusedOffset = 0;       // Unused

	
	static long unusedStartTime = 0L, unusedElapsed = 0L;

	static boolean musicPlaying = false;   
	static boolean unusedFlag = false;     // Unused

	// Sounds state
	static boolean soundEnabled = true;
	static int lastSoundIndex = -1;

	// Sound objects
	static Sound[] sounds;

	/**
	 * Index 4 of menuLabels and index 1 of pauseLabels are the sound items, so both menus show the
	 * same state. Turning sound off also stops the last sound played.
	 */
	private static void updateSoundLabels() {
		if (soundEnabled) {
			pauseLabels[1] = soundLabels[0];
			menuLabels[4] = soundLabels[0];
		} else {
			pauseLabels[1] = soundLabels[1];
			menuLabels[4] = soundLabels[1];
			stopSound();
		}
	}

	/**
	 * Stores the singleton, makes this canvas current and starts the thread that executes run,
	 * which begins with the logo scene (8).
	 */
	MainCanvas() {
		canvas = this;
		Display.getDisplay(cMIDlet.instance).setCurrent(this);
		new Thread(this).start();
	}

	/**
	 * Pack layout: a 16-bit little-endian entry count, that many 32-bit little-endian offsets,
	 * then the data. Entry i spans offset i to offset i+1, so the last offset only marks the end
	 * and a pack holds count - 1 entries. With offsets 0, 10 and 25, entry 0 has 10 bytes and
	 * entry 1 has 15. Names are compared by reference, so asking again for the open pack returns
	 * false without reading. A failed read also returns false, after the previous pack has been
	 * released.
	 */
	private static boolean loadResource(String name, boolean shouldLoad) {
		if (name == currentResource)
			return false;
		releaseResources();
		currentResource = name;
		try {
			InputStream fs = random.getClass().getResourceAsStream(name);
			System.gc();
			resourceCount = fs.read() & 0xff;
			resourceCount += (fs.read() & 0xff) << 8;
			resourceOffsets = new int[resourceCount];
			for (int i = 0; i < resourceCount; i++) {
				resourceOffsets[i] = fs.read() & 0xff;
				resourceOffsets[i] += (fs.read() & 0xff) << 8;
				resourceOffsets[i] += (fs.read() & 0xff) << 16;
				resourceOffsets[i] += (fs.read() & 0xff) << 24;
			}
			if (shouldLoad) {
				resourceData = new byte[resourceCount][];
				// Only entries 0 to count - 2 get data. Zero-length entries stay null, and
				// readResource reports them as null too.
				for (int i = 0; i < resourceCount - 1; i++) {
					int len = resourceOffsets[i + 1] - resourceOffsets[i];
					if (len > 0) {
						resourceData[i] = new byte[len];
						for (int j = 0; j < len; j++)
							resourceData[i][j] = (byte) fs.read();
					}
				}
			}
			fs.close();
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	private static void releaseResources() {
		currentResource = null;
		resourceOffsets = null;
		for (int i = 0; i < resourceCount; i++)
			resourceData[i] = null;
		resourceData = null;
		resourceCount = 0;
	}

	/**
	 * Valid indexes run from 0 to resourceCount - 2 because of the end marker; any other index, or
	 * an empty entry, gives null. With the pack in memory it returns the shared array, unless
	 * copyNeeded asks for a fresh one, so callers that change the bytes must ask for a copy.
	 * Otherwise it reopens the pack and skips the 2 + 4 * count header bytes plus the entry
	 * offset; with count 3 and offset 10 it skips 24 bytes.
	 */
	private static byte[] readResource(int index, boolean copyNeeded) {
		if (index < 0 || index >= resourceCount - 1)
			return null;
		int len = resourceOffsets[index + 1] - resourceOffsets[index];
		if (len == 0)
			return null;
		if (resourceData != null) {
			if (copyNeeded) {
				byte[] copy = new byte[len];
				System.arraycopy(resourceData[index], 0, copy, 0, len);
				return copy;
			}
			return resourceData[index];
		}
		byte[] data = null;
		try {
			InputStream fs = random.getClass().getResourceAsStream(
					currentResource);
			fs.skip(2 + 4 * resourceCount + resourceOffsets[index]);
			data = new byte[len];
			new DataInputStream(fs).readFully(data);
			fs.close();
			fs = null;
		} catch (Exception e) {
		}
		return data;
	}

	/**
	 * Reads one image from "/i" by skipping the earlier lengths in imageSizes. Read and decode
	 * failures are swallowed and return null. The callers use image 0 for the menu arrows, 1 for
	 * the logo and 2 for the HUD portrait.
	 */
	private static final Image loadImage(int i) {
		InputStream in = null;
		byte bytes[] = null;
		Image img = null;
		try {
			in = random.getClass().getResourceAsStream("/i");
			for (int k = 0; k < i; k++)
				in.skip(imageSizes[k]);
			bytes = new byte[imageSizes[i]];
			new DataInputStream(in).readFully(bytes);
			in.close();
			in = null;
		} catch (Exception e) {
		}
		try {
			img = Image.createImage(bytes, 0, imageSizes[i]);
		} catch (Exception e) {
		}
		bytes = null;
		return img;
	}

	/**
	 * Apply model-specific constants based on phone model.
	 */
	private final void applyModelConstants() {
		// Masks are ORs of keyMask bits, e.g. 16385 = 16384 (key '5') | 1 (code -5), and 2050 =
		// 2048 ('2') | 2 (code -1). Models 1 to 3 use the values the fields start with, except
		// keyCrouch.
		switch (phoneModel) 
		{
			// Worked masks for model 0: keySwitch 1572864 is 1048576 ('#') | 524288 ('*'). keyFire
			// 474625 is the select bit 1 plus digits '0' to '4' and '7' to '9', which leaves out
			// '5' and '6'.
			case 0:
				keySwitch = 1572864;
				keyFire = 474625;
				keyUp = 2;
				keyDown = 4;
				keyLeft = 8;
				keyRight = 16;
				keyDownLeft = 16384;
				keyDownRight = 32768;
				keyJump = keyUp;
				keyUpLeft = 0;
				keyUpRight = 0;
				keyCrouch = 0;
				break;

			case 1:
			case 2: 
			case 3:
				keySwitch = 512;
				keyFire = 16385;
				keyUp = 2050;
				keyDown = 131076;
				keyLeft = 8200;
				keyRight = 32784;
				keyDownLeft = 65536;
				keyDownRight = 262144;
				keyJump = keyUp;
				keyUpLeft = 1024;
				keyUpRight = 4096;
				keyCrouch = 524288;
				break;

			// Model 4: keySwitch 164352 is 512 + 32768 + 131072, that is '0', '6' or '8'. The down
			// diagonals move to '*' and '#', and crouch is '7'.
			case 4:
				keySwitch = 164352;
				keyFire = 16385;
				keyUp = 2;
				keyDown = 4;
				keyLeft = 8;
				keyRight = 16;
				keyDownLeft = 524288;
				keyDownRight = 1048576;
				keyJump = keyUp;
				keyUpLeft = 1024;
				keyUpRight = 4096;
				keyCrouch = 65536;
				break;
		}
	}

	/**
	 * Loading step - called once per frame during sceneState 1 (loading screen).
	 * Each step loads one part of the assets so the loading bar can advance.
	 */
	private void loadStep(int step) {
		// renderState passes stateCounter, so step n runs on frame n of scene 1, and each step
		// finishes within one paint. Steps 10 to 17 do nothing here while renderState steps the
		// backdrop through its highlight stages; step 18 opens the title menu.
		switch (step) {
		case 0: // Initialize RMS save system and model constants
			// The save record is read first so that applyModelConstants and updateSoundLabels use
			// the stored phone model and sound setting.
			saveLoad(false);
			applyModelConstants();
			updateSoundLabels();
			versionString = cMIDlet.instance
					.getAppProperty("MIDlet-Version");
			SpriteFrames.instances = new SpriteFrames[30];
			for (int i = 0; i < 30; i++)
				SpriteFrames.instances[i] = new SpriteFrames(i);
			// mapImage is 208x208, an 8x8 grid of 26-pixel tiles. It caches the world map in play
			// and the backdrop on the menu screens.
			mapImage = Image.createImage(208, 208);
			mapGraphics = mapImage.getGraphics();
			directMap = DirectUtils.getDirectGraphics(mapGraphics);
			loadProgress = 0;
			break;

		case 1:
			byte[] data;
			int i = 0;
			loadResource("/s", true);
			try {
				// The first 26 sprite banks come from entries 0-25 of "/s". An exception ends the
				// loop and leaves the remaining banks unloaded. Banks 26-29 are filled by the next
				// steps, each from its own pack.
				for (i = 0; i < 26; i++) {
					data = readResource(i, false);
					SpriteFrames.instances[i].load(data, 0);
					data = null;
					System.gc();
				}
			} catch (Exception e) {
			}
			loadProgress = 10;
			break;

		case 2:
			loadSpriteFrames(26, "/XIII");
			loadProgress = 35;
			break;

		case 3:
			loadSpriteFrames(27, "/jones");
			loadProgress = 50;
			break;

		case 4:
			loadSpriteFrames(28, "/SPAD");
			loadProgress = 75;
			break;

		case 5:
			loadSpriteFrames(29, "/killer");
			loadProgress = 90;
			break;

		case 6:
			// "/text" replaced this pack during the logo scene, so it is opened again here because
			// loadSounds reads its entries.
			loadResource("/d", true);
			loadSounds();
			loadProgress = 95;
			break;

		case 7:
			loadResource("/scripts", true);
			levelScripts = new byte[8][];
			for (int l = 0; l < 8; l++)
				levelScripts[l] = readResource(l, false);
			// Fixed bank sizes: 18928 bytes hold 28 tiles of 676 pixel indexes for bank A, and
			// 10816 bytes hold 16 tiles for bank B. loadTileset decodes into these arrays without
			// growing them.
			tileData = new byte[18928];
			tileDataB = new byte[10816];
			loadProgress = 100;
			break;

		case 8:
			// The actor table and the stats, ammo, hasWeapon and textShown arrays are created
			// here. This must happen before step 9, because resetRound writes hasWeapon and ammo.
			actors = new Entity[512];
			worldCamera = Entity.acquire();
			xiiiActor = Entity.spawn(1, 26, worldCamera, 0, 0, 0, 2);
			partnerActor = Entity.spawn(1, 27, worldCamera, 0, 0, 0, 1);
			playerActor = xiiiActor;
			stats = new int[6];
			ammo = new int[4];
			hasWeapon = new boolean[4];
			textShown = new int[24];
			loadProgress = 100;
			break;

		case 9:
			resetRound();
			lastTimeMillis = System.currentTimeMillis();
			iconImage = loadImage(0);
			loadProgress = 100;
			break;

		case 18:
			// Continue (index 0) is preselected only when a later chapter is unlocked; otherwise
			// Start (index 1) is.
			menuIndex = (unlockedLevel > 1 ? 0 : 1);
			pressedKeys = 0;
			inputLock = 6;
			stateCounter = 0;
			sceneState = 4;
			playSound(2, 1);
			break;

		default:
			break;
		}
	}

	/**
	 * Initiate a slide text.
	 * Sets up textIndex and text animation state variables.
	 * Does nothing if the entry was already shown.
	 * @param idx index into the current text set
	 */
	static final void beginTextSlide(int idx) {
		// Entries already at 1 or 2 are skipped, so each text plays once until loadLevel or
		// startScene changes its mark. Flag 8 selects scene 20, which keeps the game running under
		// the panel; any other flag selects scene 18, which only redraws the frozen world. XIII is
		// set to frame 0 when its animId is 1 or 5, and the partner when its animId is 1.
		if (textShown[idx] > 0)
			return;
		textShown[idx] = 1;
		textIndex = idx;
		slideStep = 0;
		slideState = 1;
		if (textFlags[textSet][textIndex] != 8)
			sceneState = 18;
		else
			sceneState = 20;
		slideOffset = 0xc;
		slideTimer = 0;
		if (xiiiActor.animId == 1 || xiiiActor.animId == 5)
			xiiiActor.setFrame(0);
		if (partnerActor.animId == 1)
			partnerActor.setFrame(0);
	}

	/**
	 * Shift the camera by whole wrap periods until (nx, ny) lies within the view range.
	 * Updates both camera fields AND the worldCamera entity's posX/posY for rendering.
	 */
	static final void scrollCamera(int nx, int ny) {
		// 46592 is 182 << 8, the 182-pixel view width in the 8.8 fixed point that positions use,
		// so the camera moves by whole screens. With camX 0 and nx 50000, the first loop sets camX
		// to -46592. nx then lies between 46592 and 93184, and the loops stop.
		int dx = 46592;
		int dy = 46592;
		while (nx > -camX + dx) camX -= dx;
		while (nx < -camX)        camX += dx;
		while (ny > -camY + dy) camY -= dy;
		while (ny < -camY)        camY += dy;
		worldCamera.posX = camX;
		worldCamera.posY = camY;
	}

	/**
	 * Draw the bottom lives/portrait box during level intro and loading screens.
	 * Shows the level number header bar + player portrait + lives count.
	 *
	 */
	private void drawLivesBox(Graphics g) {
		// Sprite bank 26 is the one loaded from "/XIII". Palette 1 is used while codeFlags[0]
		// marks carnage mode.
		g.setColor(0xFFAC121C);
		g.fillRect(0, 0, 176, 208);
		g.setColor(0xFF6A0007);
		g.fillRect(0, 16, 176, 58);
		if (codeFlags[0])
			SpriteFrames.get(26).currentPalette = 1;
		else
			SpriteFrames.get(26).currentPalette = 0;
		SpriteFrames.get(26).draw(g, 32, 70, 180, 16384);
		// The screen is 176 px wide, so x 88 centres text.
		drawOutlined(g, "x " + lives, 91, 166, 0xFFFCBA04, 0xFF6A0007, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draw a speech bubble/panel shape used for level intro text overlay.
	 * Draws a filled polygon with black outline + pointed arrow tail (when slideOffset > 0).
	 *
	 * @param x        anchor X position
	 * @param y        top Y position (before slideOffset applied)
	 * @param leftExtent  extent of the panel left of x
	 * @param rightExtent extent of the panel right of x
	 * @param height   height of the panel body
	 * @param facing   bit 0 set = mirrored horizontally
	 */
	private void drawSlidePanel(Graphics g, int x, int y, int leftExtent,
			int rightExtent, int height, int facing) {
		// Without a tail (slideOffset 0) the panel drops 34 pixels. The tail is a white triangle
		// from (lx, ly) and (bx, ly) on the panel's lower edge to the tip (rx, ry). Mirroring
		// reflects every x about the 176-pixel screen width and swaps the two extents.
		if (slideOffset == 0)
			y += 34;

		int lx = x - 16 + 21;
		int ly = y + height - 2 + 1;
		int rx = x - 11;
		int ry = y + height + slideOffset;
		int bx = x - 22 + 17;
		if ((facing & 1) != 0) {
			lx = 176 - lx;
			rx = 176 - rx;
			bx = 176 - bx;
			x = 176 - x;
			int tmpa = leftExtent;
			leftExtent = rightExtent;
			rightExtent = tmpa;
		}

		// The body is the panel rectangle with each corner cut by 3 pixels, filled white and then
		// outlined black.
		g.setColor(0xFFFFFFFF);
		int px = x - leftExtent;
		int pw = leftExtent + rightExtent;
		int[] xPoints = { px + 3, px + pw - 3, px + pw, px + pw, px + pw - 3,
				px + 3, px, px };
		int[] yPoints = { y, y, y + 3, y + height - 3, y + height, y + height,
				y + height - 3, y + 3 };

		DirectUtils.getDirectGraphics(g).fillPolygon(xPoints, 0, yPoints, 0, 8,
				0xFFFFFFFF);
		DirectUtils.getDirectGraphics(g).drawPolygon(xPoints, 0, yPoints, 0, 8,
				0xFF000000);

		if (slideOffset == 0)
			return;

		int xs[] = { lx, rx, bx };
		int ys[] = { ly, ry, ly };
		DirectUtils.getDirectGraphics(g).fillPolygon(xs, 0, ys, 0, 3, 0xFFFFFFFF);
		g.setColor(0xFF000000);
		g.drawLine(lx, ly + 1, rx, ry);
		if ((facing & 1) != 0)
			g.drawLine(bx + 1, ly + 1, rx + 1, ry);
		else
			g.drawLine(bx - 1, ly + 1, rx - 1, ry);
	}

	/**
	 * Draw word-wrapped text block, optionally replacing "XIII " with the app version.
	 * Computes line count, then vertically centers (or uses fixed yPos) before drawing.
	 *
	 * @param text           text from textTable (may contain newlines)
	 * @param lineHeight     pixels per line
	 * @param yPos           vertical position (-1 = auto-center)
	 */
	private void drawTextBlock(Graphics g, String text, int lineHeight,
			int yPos) {
		// The first pass counts lines, calling getLine until it returns null. A negative yPos
		// centres the block on the 208-pixel height, so 3 lines of 16 pixels start at (208 - 48) /
		// 2 = 80.
		int i = 0;
		String line = getLine(text, i);
		while (line != null) {
			i++;
			line = getLine(text, i);
		}

		if (yPos < 0)
			yPos = (208 - lineHeight * i) >> 1;

		i = 0;
		line = getLine(text, i);
		while (line != null) {
			// A line ending in "XIII " gets the MIDlet-Version property appended.
			if (line.endsWith("XIII ")) {
				drawOutlined(g, line + cMIDlet.instance
						.getAppProperty("MIDlet-Version"), 88, yPos, 0xFFFCBA04,
						0xFF6A0007, Graphics.HCENTER | Graphics.TOP);
			} else
				drawOutlined(g, line, 88, yPos, 0xFFFCBA04, 0xFF6A0007, Graphics.HCENTER | Graphics.TOP);
			yPos += lineHeight;
			i++;
			line = getLine(text, i);
		}
	}

	/**
	 * Draw the controls screen.
	 * Shows model name and control text from textTable[16+controlScheme].
	 *
	 */
	private void drawControlsScreen(Graphics g) {
		// The two arrows are 9x11 windows of iconImage. blitRegion clips to each window and
		// offsets the whole image, drawing it at x -68 for the left window and at 88 for the
		// right.
		int i;
		String model = "";

		g.setColor(0xFFAC121C);
		g.fillRect(0, 0, 176, 208);
		g.setColor(0x6A0007);
		g.fillRect(0, 167, 176, 16);
		int yPos = 167 + (16 - iconImage.getHeight() >> 1);
		blitRegion(g, 1, yPos, 9, 11, iconImage, -68, yPos, Graphics.TOP | Graphics.LEFT);
		blitRegion(g, 166, yPos, 9, 11, iconImage, 88, yPos, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, 176, 208);
		g.clipRect(0, 0, 176, 208);
		g.setColor(0xFFFCBA04);
		g.setFont(fontMedium);

		// Sets controlScheme as a side effect, so drawMainMenu's auto-advance reads the page count
		// of the same table. Model 0 uses textTable[16], models 1-3 use textTable[17] and model 4
		// uses textTable[18].
		switch (phoneModel) {
		case 0:
			model = "3650";
			controlScheme = 0;
			break;

		case 1:
			model = "7650";
			controlScheme = 1;
			break;

		case 2:
			model = "6600";
			controlScheme = 1;
			break;

		case 3:
			model = "3660";
			controlScheme = 1;
			break;

		case 4:
			model = "N-GAGE";
			controlScheme = 2;
			break;

		default:
			break;
		}

		g.drawString("Controls: " + model, 88, 169, Graphics.HCENTER | Graphics.TOP);
		i = 0;
		String text = textTable[16 + controlScheme][controlsIndex];
		String line = getLine(text, i);
		while (line != null) {
			i++;
			line = getLine(text, i);
		}
		g.setFont(fontSmall);
		// The text block always ends at y 135, whatever its length; 3 lines of 14 pixels start at
		// 135 - 42 = 93.
		yPos = 135 - 14 * i;
		i = 0;
		line = getLine(text, i);
		while (line != null) {
			g.drawString(line, 88, yPos, Graphics.HCENTER | Graphics.TOP);
			yPos += 14;
			i++;
			line = getLine(text, i);
		}
	}

	/**
	 * Draw a slide/animation text box during scene states 18 and 20 (dialogue slides).
	 */
	private final void drawSlideText(Graphics g) {
		// The text flag selects the speaker. Flag 2 mirrors the panel and shows portrait bank 12,
		// frame 4. Flags 3 to 7 mirror it and show bank 13, frame (flag - 3) * 4, so flag 5 gives
		// frame 8. Any other flag draws no portrait.
		int tflip = 0;
		SpriteFrames portrait = SpriteFrames.get(12);
		String line;
		String text = textTable[textSet][textIndex];
		if (textFlags[textSet][textIndex] > 2 && textFlags[textSet][textIndex] < 8) {
			tflip = 1;
			portrait = SpriteFrames.get(13);
		}
		if (textFlags[textSet][textIndex] == 2)
			tflip = 1;
		int i = 0;
		line = getLine(text, i);
		g.setColor(0xFF000000);
		while (line != null) {
			i++;
			line = getLine(text, i);
		}
		int xBase = 10;
		int yBase = 12;
		// The panel rises and widens at slideStep 2, at 3, and at 4 or more. Its height is 13
		// pixels per line plus padding, and the text appears only from step 5, once the panel has
		// its final size.
		if (slideStep == 2)
			drawSlidePanel(g, xBase + 33, 171 - 13 * i, xBase + 10,
					74 - xBase, 1 + 13 * i + yBase, tflip);
		else if (slideStep == 3)
			drawSlidePanel(g, xBase + 33, 163 - 13 * i, xBase + 22,
					114 - xBase, 1 + 13 * i + yBase, tflip);
		else if (slideStep > 3)
			drawSlidePanel(g, xBase + 33, 156 - 13 * i, xBase + 25,
					136 - xBase, 4 + 13 * i + yBase, tflip);
		if ((tflip & 1) != 0) {
			int frm = 0;
			if (textFlags[textSet][textIndex] == 2)
				frm = 4;
			else if (textFlags[textSet][textIndex] > 2 && textFlags[textSet][textIndex] < 8)
				frm = textFlags[textSet][textIndex] - 3 << 2;
			// The portrait slides in from the right edge: x is 177, 167, 157 and 147 for steps 0
			// to 3, then stays at 137.
			if (slideStep < 4)
				portrait.draw(g, frm, 176 - 40 * slideStep / 4 + 1, 176, 49152);
			else
				portrait.draw(g, frm, 137, 176, 49152);
		}
		if (slideStep > 4) {
			int yPos = 165 - 13 * i;
			if (slideOffset == 0)
				yPos += 34;
			i = 0;
			line = getLine(text, i);
			g.setFont(fontSmall);
			g.setColor(0xFF000000);
			while (line != null) {
				g.drawString(line, 88, yPos, Graphics.HCENTER | Graphics.TOP);
				yPos += 13;
				i++;
				line = getLine(text, i);
			}
		}
	}

	/**
	 * Draw the secret code key entry menu.
	 */
	private void drawSecretCode(Graphics g) {
		// Key bit 32 (code -6) returns to the title menu. The switches on the constant 2 always
		// take the English strings.
		if ((pressedKeys & 0x20) != 0) {
			stateCounter = 0;
			menuMode = 0;
			prevKeys = 0;
			pressedKeys = 0;
			menuIndex = unlockedLevel > 1 ? 0 : 1;
			sceneState = 4;
			return;
		}
		char[] code = secretCode.toCharArray();
		if (!codeFlags[0]) {
			g.setColor(0xFFAC121C);
			g.fillRect(0, 0, 176, 208);
			stateCounter++;
			g.setColor(0xFF6A0007);
			g.fillRect(0, 72, 176, 65);
			g.setFont(fontMedium);

			switch (2) {
			case 1:
				drawOutlined(g, "Entre le", 88, 75, 0xFFFCBA04, 0xFF6A0007, Graphics.HCENTER | Graphics.TOP);
				drawOutlined(g, "code secret:", 88, 95, 0xFFFCBA04,0xFF6A0007, Graphics.HCENTER | Graphics.TOP);
				g.setFont(fontSmall);
				drawOutlined(g, "Retour", 2, 207, 0xFFFCBA04, 0xFF6A0007, Graphics.BOTTOM | Graphics.LEFT);
				break;

			case 2:
				drawOutlined(g, "Enter the", 88, 75, 0xFFFCBA04, 0xFF6A0007, Graphics.HCENTER | Graphics.TOP);
				drawOutlined(g, "Secret Code:", 88, 95, 0xFFFCBA04,0xFF6A0007, Graphics.HCENTER | Graphics.TOP);
				g.setFont(fontSmall);
				drawOutlined(g, "Back", 2, 207, 0xFFFCBA04, 0xFF6A0007, Graphics.BOTTOM | Graphics.LEFT);
				break;

			default:
				break;
			}

			g.setFont(fontMedium);

			// Only masks from 512 ('0') to 262144 ('9') count as digits. The digit is rebuilt by
			// shifting the mask right by 10 and counting shifts until zero. '5' (16384) gives 16,
			// 8, 4, 2, 1, which is five increments from '0'; '0' (512) shifts straight to 0. The
			// loop consumes pressedKeys.
			if (pressedKeys < 512 || pressedKeys > 262144)
			{} 
			else {
				code[codeIndex] = '0';

				for (pressedKeys >>= 10; pressedKeys > 0; pressedKeys >>= 1)
					code[codeIndex]++;
				secretCode = new String(code);
				codeIndex++;
			}

			// After the fourth digit the cursor steps back into range and the verdict replaces the
			// prompt. codeFlags[0] is then set, so the next frame takes the confirmation branch.
			// The bonus code counts only once event 3069 has set codeFlags[2].
			if (codeIndex >= code.length) {
				codeIndex--;
				g.setColor(0xFF6A0007);
				g.fillRect(0, 72, 176, 65);
				String verdict = "";
				switch (2) {
				case 1:
					if (secretCode.compareTo(codeCarnage) == 0) {
						verdict = "Mode Carnage !";
						break;
					}
					if (codeFlags[2] && secretCode.compareTo(codeBonus) == 0) 
					{
						verdict = "A POIIIIL !";
						codeFlags[1] = true;
					} 
					else
						verdict = "Invalide !";
					break;

				case 2:
					if (secretCode.compareTo(codeCarnage) == 0) 
					{
						verdict = "Carnage Mode !";
						break;
					}
					if (codeFlags[2] && secretCode.compareTo(codeBonus) == 0) 
					{
						verdict = "Woohooooo !";
						codeFlags[1] = true;
					} 
					else
						verdict = "Wrong Code !";
					break;

				default:

					break;
				}

				drawOutlined(g, verdict, 88, 98, 0xFFFCBA04, 0xFF6A0007, Graphics.HCENTER | Graphics.TOP);
				codeFlags[0] = true;
			}
			else
			{
				// The cursor character blinks: it is blanked on two of every four frames.
				if ((stateCounter & 3) >= 2)
					code[codeIndex] = ' ';
				int x = 61;
				for (int i = 0; i < code.length; i++) 
				{
					drawOutlined(g, "" + code[i], x, 122, 0xFFFCBA04,0xFF6A0007, Graphics.TOP | Graphics.LEFT);
					x += 16;
				}
			}
		}
		else
		{
			// run sets lastTimeMillis at the start of each frame, so this wait holds the verdict
			// for about two seconds inside one paint. An accepted and allowed bonus restarts the
			// loading scene. The carnage code keeps codeFlags[0] set, which later scenes read as
			// carnage mode, and unlocks up to chapter 8. Any other code clears the flag.
			waitMillis(2000L);
			if (codeFlags[1] && codeFlags[2]) 
			{
				sceneState = 1;
			} 
			else 
			{
				if (secretCode.compareTo(codeCarnage) != 0)
					codeFlags[0] = false;
				else 
				{
					unlockedLevel = 8;
				}
				sceneState = 4;
			}
			stateCounter = 0;
			menuMode = 0;
			prevKeys = 0;
			pressedKeys = 0;
			menuIndex = unlockedLevel > 1 ? 0 : 1;
		}
		return;
	}

	/**
	 * Convert current level number + phone model to a textTable index.
	 * Levels 1-3 map to 3 text entries each (one per control scheme).
	 * Levels 4+ map directly.
	 */
	private static final int levelTextIndex() {
		// Levels 1-3 have one text set per control layout; level 2 on model 4 uses set 3 * 1 + 2 =
		// 5. From level 4 there is one shared set per level, so level 4 uses set 9 and level 8
		// uses set 13. That stays below the tables for the intro pages (14, 15), controls (16-18),
		// about (19) and ending (20).
		int txtSet = -1;
		if (level < 4) 
		{
			switch (phoneModel) 
			{
			case 0:
				txtSet = 3 * (level - 1) + 1;
				break;

			case 1:
			case 2:
			case 3:
				txtSet = 3 * (level - 1);
				break;

			case 4:
				txtSet = 3 * (level - 1) + 2;
				break;
			}
		} else
			txtSet = 6 + level - 1;
		return txtSet;
	}

	/**
	 * Main render method called on every paint() call.
	 * Draws the game world + HUD or the menu screens depending on sceneState.
	 */
	private void renderState(Graphics g) {
		DirectGraphics dg = DirectUtils.getDirectGraphics(g);
		int i;
		int lastState = sceneState;
		textGraphics = g;

		switch (sceneState) 
		{
		case 0:
			renderFrame(g);
			break;

		case 1:
			// The step runs before drawing, so step 18's scene change still completes this frame's
			// screen. Frame 0 paints the full backdrop into mapImage without showing it. From
			// frame 1 on, this frame's loading bar or backdrop stage is drawn into mapImage and
			// copied to the screen, with the second intro page overlaid on frames 1 to 11.
			loadStep(stateCounter);
			if (stateCounter > 0) {
				drawBackdrop(mapGraphics, stateCounter);
				g.drawImage(mapImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				if (stateCounter > 0 && stateCounter < 12) {
					g.setFont(fontMedium);
					drawTextBlock(g, textTable[14 + actorFlags - 1][0], 18, actorFlags == 1 ? 37 : -1);
				}
			} else
				drawBackdrop(mapGraphics, 17);
			stateCounter++;
			break;

		case 3:
			stateCounter++;
			drawLivesBox(g);
			// Frame 1 only draws the chapter title and clears the per-chapter text state, so the
			// loading message is on screen before frame 2 does the slow work.
			if (stateCounter == 1) {
				g.setFont(fontMedium);
				g.setColor(0xFFFCBA04);
				textSet = levelTextIndex();

				switch (2) {
				case 1:
					g.drawString("Chapitre " + level, 88, 30, Graphics.HCENTER | Graphics.TOP);
					g.setFont(fontSmall);
					g.drawString("Chargement...", 88, 51, Graphics.HCENTER | Graphics.TOP);
					break;

				case 2:
					g.drawString("Chapter " + level, 88, 30, Graphics.HCENTER | Graphics.TOP);
					g.setFont(fontSmall);
					g.drawString("Loading...", 88, 51, Graphics.HCENTER | Graphics.TOP);
					break;

				default:
					break;
				}

				bannerImage = null;
				for (i = 0; i < 24; i++)
					textShown[i] = 0;
				tutorialDone = false;
				break;
			}
			// The order matters. Actors are released before loadLevel rebuilds them, hudImage and
			// faceImage are made before the HUD draws them, and loadLevelData opens "/l" and loads
			// tiles and maps before the script runs. The level is then saved, so Continue resumes
			// this chapter.
			if (stateCounter == 2) {
				lastTimeMillis = System.currentTimeMillis();
				for (i = 0; i < 6; i++)
					stats[i] = 0;
				lastDeathCount = 0;
				Entity.releaseAll();
				hudImage = DirectUtils.createImage(176, 27, 0xFFBB1122);
				faceImage = loadImage(2);
				loadLevelData();
				loadLevel(false);
				saveLoad(true);
				playSound(3, 1);
				inputLock = 6;
				stateCounter = 0;
				sceneState = 9;
			}
			break;

		case 4:
			drawMainMenu(g);
			break;

		case 5:
			stateCounter++;
			int x = 41;
			int _y = 102;
			// Pause rows sit at _y + (idx - 3) * 14, which is y 60, 74, 88 and 102 for items 0 to
			// 3. Moving repaints the old item in yellow, and the next frame paints the new one
			// white. Up is 0x802 (bit 2 or '2'), down is 0x20004 (bit 4 or '8'), and select is
			// 0x4061 ('5' or bits 64, 32 and 1).
			if ((pressedKeys & 0x802) != 0) 
			{
				drawOutlined(g, pauseLabels[menuIndex], x + 20, _y + (menuIndex - 3) * 14, 0xFFFCBA04, 0xFF6A0007, Graphics.TOP | Graphics.LEFT);
				g.setColor(0xFFFCBA04);
				g.fillRect(x + 9, _y + 2 + (menuIndex - 3) * 14, 4, 4);
				menuIndex--;
				if (menuIndex < 0)
					menuIndex = 3;
			} 
			else if ((pressedKeys & 0x20004) != 0) 
			{
				g.setFont(fontSmall);
				drawOutlined(g, pauseLabels[menuIndex], x + 20, _y + (menuIndex - 3) * 14, 0xFFFCBA04, 0xFF6A0007, Graphics.TOP | Graphics.LEFT);
				g.setColor(0xFFFCBA04);
				g.fillRect(x + 9, _y + 2 + (menuIndex - 3) * 14, 4, 4);
				menuIndex++;
				if (menuIndex > 3)
					menuIndex = 0;
			} else if ((pressedKeys & 0x4061) != 0) 
			{
				// Resume saves progress and clears the held keys, so the select press does not
				// reach the game. Exit sets sceneState to -1, which ends run's loop; run then
				// saves and destroys the app.
				if (menuIndex == 0) 
				{
					inputLock = 10;
					heldKeys = prevKeys = pressedKeys = 0;
					sceneState = 0;
					saveLoad(true);
				} else if (menuIndex == 1) {
					soundEnabled = !soundEnabled;
					updateSoundLabels();
				} else if (menuIndex == 2) {
					sceneState = 4;
					menuMode = 0;
					System.gc();
				} else if (menuIndex == 3) {
					sceneState = -1;
				}
				if (menuIndex != 1)
					menuIndex = menuMode != 0 ? 0 : unlockedLevel > 1 ? 0 : 1;
				stateCounter = 0;
				break;
			}
			// Frame 1 draws the world once, behind a translucent red box with every unselected
			// item. Later frames redraw only the selected row and rely on the pixels left from
			// earlier frames. Setting stateCounter to 0 after a sound toggle repeats the full draw
			// with the new label.
			if (stateCounter == 1) {
				paused = true;
				renderWorld(g);
				paused = false;
				mapDirty = false;
				dg.fillPolygon(new int[] { x + 1, 91 + (x + 1),
						91 + (x + 1), x + 1 }, 0, new int[] { 50, 50, 126,
						126 }, 0, 4, 0xC0AC131C);
				dg.setARGBColor(0xC0F0C200);
				g.drawRect(x, 50, 92, 76);
				g.setFont(fontSmall);
				for (int idx = 0; idx < 4; idx++) 
				{
					if (idx != menuIndex) 
					{
						drawOutlined(g, pauseLabels[idx], x + 20, _y + (idx - 3) * 14, 0xFFFCBA04, 0xFF6A0007, Graphics.TOP | Graphics.LEFT);
						g.fillRect(x + 9, _y + 2 + (idx - 3) * 14, 4, 4);
					}
				}
			} 
			else 
			{
				g.setColor(0xFFFFFFFF);
				g.fillRect(x + 9, _y + 2 + (menuIndex - 3) * 14, 4, 4);
				g.setFont(fontSmall);
				drawOutlined(g, pauseLabels[menuIndex], x + 20, _y + (menuIndex - 3) * 14, 0xFFFFFFFF, 0xFF6A0007, Graphics.TOP | Graphics.LEFT);
			}
			break;

		case 6:
			if (pressedKeys != 0) {
				// Each about page lasts 64 frames, and stateCounter / 64 is the page. A key jumps
				// to the next page's start plus one and draws that page at once; at frame 30 the
				// counter becomes 65, page 1. From 256 (page 4) the title menu returns.
				stateCounter = (stateCounter / 64 + 1) * 64 + 1;
				if (stateCounter / 64 < 4) {
					g.setColor(0xFFAC121C);
					g.fillRect(0, 0, 176, 208);
					g.setFont(fontMedium);
					drawTextBlock(g, textTable[19][stateCounter / 64 % 4], 16, -1);
				}
			}
			if (stateCounter / 64 >= 4) 
			{
				stateCounter = 0;
				sceneState = 4;
				menuMode = 0;
				pressedKeys = 0;
				return;
			}
			if ((stateCounter & 0x3f) == 0) 
			{
				g.setColor(0xFFAC121C);
				g.fillRect(0, 0, 176, 208);
				g.setFont(fontMedium);
				drawTextBlock(g, textTable[19][stateCounter / 64 % 4], 16, -1);
			}
			stateCounter++;
			break;

		case 8:
			// Frame 0 loads the logo, which shows on white until frame 20. Frame 20 loads the
			// bitmap font from "/d" and then the text tables from "/text", which closes "/d". It
			// falls into case 30, so actorFlags becomes 1 and the first page shows until frame 30
			// raises it to 2. At frame 35 the loading scene starts with the second page.
			switch (stateCounter) 
			{
			case 0:
				actorFlags = -1;
				bannerImage = null;
				iconImage = loadImage(1);
				break;

			case 20:
				loadDialogue();
				loadResource("/text", true);
				actorFlags = 0;
				loadTextTable(14 + actorFlags);

			case 30:
				actorFlags++;
				break;
			}

			if (actorFlags == -1) 
			{
				g.setColor(0xFFFFFFFF);
				g.fillRect(0, 0, 176, 208);
				if (iconImage != null)
					g.drawImage(iconImage, 22, 89, Graphics.TOP | Graphics.LEFT);
			}

			if (actorFlags == 1) 
			{
				g.setColor(0xFFAC121C);
				g.fillRect(0, 0, 176, 208);
				drawTextBlock(g, textTable[14 + actorFlags - 1][0], 18, actorFlags == 1 ? 31 : -1);
			}

			stateCounter++;
			if (stateCounter == 35) 
			{
				bannerImage = null;
				sceneState = 1;
				stateCounter = 0;
				break;
			}
			break;

		case 9: // Level intro text
			// The intro lasts at most 76 frames, and any key ends it at once because && skips the
			// count. The title line is at y 30 and the second line at 46. From the third line on,
			// the small font is used with 14-pixel spacing.
			if (pressedKeys == 0 && stateCounter++ <= 75) {
				drawLivesBox(g);
				textColor = -64;
				int txtSet = levelTextIndex();
				String text = textTable[txtSet][dialogueIndex];
				String line = getLine(text, 0);
				g.setFont(fontMedium);
				drawOutlined(g, line, 88, 30, 0xFFFCBA04, 0xFF6A0007, Graphics.HCENTER | Graphics.TOP);
				int ln = 1;
				line = getLine(text, ln);
				int yPos = 46;
				while (line != null) {
					if (ln == 2)
						g.setFont(fontSmall);
					drawOutlined(g, line, 88, yPos, 0xFFFCBA04, 0xFF6A0007, Graphics.HCENTER | Graphics.TOP);
					yPos += ln >= 2 ? 14 : 16;
					ln++;
					line = getLine(text, ln);
				}
				break;
			} else {
				// Entering play forces a HUD rebuild and resets the player's frame. keyPressed and
				// keyRepeated are ignored for the next 6 frames.
				inputLock = 6;
				sceneState = 0;
				hudRedraw = 0;
				playerActor.setFrame(0);
			}
			break;

		case 10: // Level complete / results screen
			textColor = -64;
			stateCounter++;
			g.setColor(0xFFAC121C);
			g.fillRect(0, 0, 176, 208);
			g.setFont(fontLarge);
			switch (2) {
			case 1:
				drawOutlined(g, "BIEN", 32, 42, 0xFFFFFFFF, 0xFF000000, Graphics.TOP | Graphics.LEFT);
				drawOutlined(g, "JOUE!", 27, 60, 0xFFFFFFFF, 0xFF000000, Graphics.TOP | Graphics.LEFT);
				break;

			case 2:
				drawOutlined(g, "WELL", 32, 42, 0xFFFFFFFF, 0xFF000000, Graphics.TOP | Graphics.LEFT);
				drawOutlined(g, "DONE!", 27, 60, 0xFFFFFFFF, 0xFF000000, Graphics.TOP | Graphics.LEFT);
				break;

			default:
				break;
			}

			// Even chapters show one sprite and odd chapters two. With the bonus code accepted
			// (codeFlags[1]), banks 24 and 25 replace 21 and 23. Palette 2 marks carnage mode.
			if ((level & 1) == 0) 
			{
				SpriteFrames frm = SpriteFrames.get(20);
				if (codeFlags[0])
					frm.currentPalette = 2;
				else
					frm.currentPalette = 0;
				frm.draw(g, 0, 99, 31, 16384);
			}
			else
			{
				if (codeFlags[1])
				{
					SpriteFrames.get(24).draw(g, 0, 110, 26, 16384);
					SpriteFrames.get(25).draw(g, 0, 110, 93, 16384);
				} 
				else
				{
					SpriteFrames frm = SpriteFrames.get(21);
					if (codeFlags[0])
						frm.currentPalette = 2;
					else
						frm.currentPalette = 0;
					frm.draw(g, 0, 110, 26, 16384);
					frm = SpriteFrames.get(23);
					if (codeFlags[0])
						frm.currentPalette = 2;
					else
						frm.currentPalette = 0;
					frm.draw(g, 0, 110, 93, 16384);
				}
			}
			g.setFont(fontMedium);
			drawOutlined(g, "Debriefing:", 11, 94, 0xFFFCBA04, 0xFF000000, Graphics.TOP | Graphics.LEFT);
			g.setFont(fontSmall);
			// stats[5] holds play time in milliseconds. 125000 ms is 125 s, or 2 min 5 s, printed
			// digit by digit as 02:05.
			int seconds = stats[5] / 1000;
			int min = seconds / 60;
			int sec = seconds % 60;
			switch (2) 
			{
			case 1:
				drawOutlined(g, "SPADS Tues: " + stats[1], 11, 122, 0xFFFCBA04,0xFF6A0007, Graphics.TOP | Graphics.LEFT);
				drawOutlined(g, "Balles Tirees: " + stats[0], 11, 138, 0xFFFCBA04, 0xFF6A0007, Graphics.TOP | Graphics.LEFT);
				drawOutlined(g, "Temps: " + (min / 10 % 10) + min % 10 + ":"+ (sec / 10 % 10) + sec % 10, 11, 154, 0xFFFCBA04, 0xFF6A0007, Graphics.TOP | Graphics.LEFT);
				break;

			case 2:
				drawOutlined(g, "Enemies Killed: " + stats[1], 11, 122, 0xFFFCBA04, 0xFF6A0007, Graphics.TOP | Graphics.LEFT);
				drawOutlined(g, "Bullets Shot: " + stats[0], 11, 138, 0xFFFCBA04, 0xFF6A0007, Graphics.TOP | Graphics.LEFT);
				drawOutlined(g, "Time: " + (min / 10 % 10) + min % 10 + ":" +(sec / 10 % 10) + sec % 10, 11, 154, 0xFFFCBA04, 0xFF6A0007, Graphics.TOP | Graphics.LEFT);
				break;

			default:

				break;
			}

			// 0x40e1 is '5' or bits 128, 64, 32 and 1. Without a key, the screen leaves after 75
			// frames. At level 9 it goes to the ending; any other level goes to loading the
			// chapter that scene 16 already selected.
			if ((pressedKeys & 0x40e1) != 0 || stateCounter > 75) {
				if (level == lastLevel) {
					stateCounter = 0;
					if (gameCompleted) {
						sceneState = 17;
						inputLock = 6;
					} else {
						sceneState = 16;
					}
					break;
				}
				sceneState = 3;
				stateCounter = 0;
			}
			break;

		case 16: // Level completion transition
			// This scene takes two frames: the first clears the actor table and map state, the
			// second unlocks and advances. unlockedLevel rises by one only when it is not above
			// the finished level, and never past 8; finishing chapter 3 with 3 unlocked gives 4.
			if (stateCounter == 0) 
			{
				resetLevel(true);
				stateCounter++;
				break;
			}
			stateCounter = 0;
			inputLock = 6;
			if (unlockedLevel <= level && unlockedLevel < 8)
				unlockedLevel++;
			// Advancing to level 9 sets gameCompleted, so the results screen that follows goes to
			// the ending instead of loading.
			if (level == lastLevel) {
				level = 1;
				sceneState = 4;
				menuIndex = 1;
				if (gameCompleted)
					menuMode = 2;
				else
					menuMode = 0;
			} else {
				level++;
				sceneState = 10;
				playSound(2, 1);
				gameCompleted = false;
				if (level == lastLevel)
					gameCompleted = true;
			}
			resetRound();
			break;

		case 17: // Ending screen - any key shows the about pages
			// The first frame resets the actors and draws the ending text once. Each later frame
			// clears the bottom strip and draws XIII, detached from the camera, at the fixed 8.8
			// position 13312, 32000 (52, 125 pixels). Any key goes to the about pages, which then
			// return to the menu.
			if (stateCounter++ == 0) 
			{
				resetLevel(true);
				g.setColor(0xFFAC121C);
				g.fillRect(0, 0, 176, 208);
				g.setFont(fontSmall);
				drawTextBlock(g, textTable[20][0], 14, 25);
			}
			try 
			{
				g.setColor(0xFFAC121C);
				g.fillRect(0, 148, 176, 60);
				playerActor.parent = null;
				playerActor.posX = 13312;
				playerActor.posY = 32000;
				xiiiActor.flags &= 0xFEFFFFFF;
				playerActor.sprite = SpriteFrames.get(26);
				if (codeFlags[0])
					playerActor.sprite.currentPalette = 1;
				else
					playerActor.sprite.currentPalette = 0;
				g.setClip(0, 0, 176, 208);
				g.clipRect(0, 0, 176, 208);
				playerActor.setFrame(1);
				playerActor.draw(g);
			} catch (Exception _ex) {
			}
			if (pressedKeys != 0) 
			{
				menuMode = 0;
				sceneState = 6;
				level = 1;
				stateCounter = 0;
			}
			break;

		case 20: // Dialogue over the running game
			renderFrame(g);
		// Scene 20 falls through after running a full game frame. The panel starts closing once it
		// is fully open (slideStep above 6), and then only if a key arrives after 10 frames or the
		// timer passes twice the text length. A 40-character text therefore closes by itself after
		// 81 frames. Closing steps back to 0 and resumes play.
		case 18: // Dialogue slide
			try {
				if ((++slideTimer > 10 && pressedKeys != 0) || 
						slideTimer > textTable[textSet][textIndex].length() << 1) 
					if (slideStep > 6)
						slideState = 0;

				if (slideState == 0) 
				{
					if (slideStep > 0)
						slideStep--;
					else 
					{
						musicPlaying = false;
						inputLock = 6;
						sceneState = 0;
					}
				} 
				else 
					if (slideStep <8)
						slideStep++;

				// Flag-8 texts run in scene 20, which has already drawn the world, so only other
				// flags redraw it here.
				if (textFlags[textSet][textIndex] != 8)
					renderWorld(g);
				drawSlideText(g);
				hudRedraw = 0;
			} 
			catch (Exception _ex) 
			{
			}
			break;

		case 19: // Secret code - 4-digit code input menu
			drawSecretCode(g);
			break;
		}

		// After the decrement, the fade alpha is 255 * (8 - flashTimer) / 8: 31 when 8 becomes 7,
		// 255 when 1 becomes 0, and capped at 255 for the last frame at -1. With at least one life
		// left the warning is shown; otherwise GAME OVER is shown, except over the intro.
		if (flashTimer >= 0) 
		{
			flashTimer--;
			int fade = 255 * (8 - flashTimer) / 8;
			if (fade > 255)
				fade = 255;
			dg.fillPolygon(new int[] { 0, 176, 176, 0 }, 0, 
					new int[] { 0, 0, 208, 208 }, 0, 4, ((fade << 24) | 0xAC121C));
			g.setFont(fontBold);
			if (lives >= 1) 
			{
				drawOutlined(g, "DON'T GET", 88, 85, 0xFFFFFFFF, 0xFF000000, Graphics.HCENTER | Graphics.TOP);
				drawOutlined(g, "YOURSELF KILLED !!", 88, 100, 0xFFFFFFFF, 0xFF000000, Graphics.HCENTER | Graphics.TOP);
			} 
			else if (sceneState != 9)
				drawOutlined(g, "GAME OVER", 88, 104, 0xFFFFFFFF, 0xFF000000, Graphics.HCENTER | Graphics.TOP);
			return;
		}
	}

	private void renderFrame(Graphics g) {
		DirectGraphics dg = DirectUtils.getDirectGraphics(g);
		// Bits 32 and 64 (codes -6 and -7) open the pause menu, except during scene 20 or while
		// the death fade runs.
		if (sceneState != 20 && (pressedKeys & 0x60) != 0 && flashTimer <= 0) 
		{
			menuIndex = 0;
			stateCounter = 0;
			sceneState = 5;
			return;
		}
		updateActors();
		// While the taken-over actor is active, camX and camY copy cameraTarget directly. Event
		// 3600 sets cameraTarget, and it then moves by the player's counters[2] and counters[3]
		// each frame.
		if (targetActor != null && targetActor.active) 
		{
			camX = cameraTarget[0];
			camY = cameraTarget[1];
			cameraTarget[0] += playerActor.counters[2];
			cameraTarget[1] += playerActor.counters[3];
		} 
		else 
		{
			if (!lockedOnTarget) 
			{
				cameraTarget[0] = playerActor.posX;
				cameraTarget[1] = playerActor.posY - cameraYOffset;
				actorFlags = playerActor.flags;
			} 
			else if (!playerActor.hasFlag(0))
				lockedOnTarget = false;
			// The player is kept 32 pixels (8192 >> 8) from the left, or 76 pixels (19456) when
			// flag bit 0x1000000 is set, and 80 pixels (20480) from the top. renderWorld clamps
			// and smooths toward these values. While locked, the camera entity jumps straight to
			// them unless bit 0x10000000 is set.
			camX = -cameraTarget[0] + ((actorFlags & 0x1000000) == 0 ? 8192 : 19456);
			camY = -cameraTarget[1] + 20480;

			if (lockedOnTarget && (actorFlags & 0x10000000) == 0) 
			{
				worldCamera.posX = camX;
				worldCamera.posY = camY;
			}
		}
		renderWorld(g);
		// spawnSide 3 picks left or right at random on each attempt.
		if (spawnSide != 0) 
		{
			if (spawnSide == 1)
				trySpawn(false);
			else if (spawnSide == 2)
				trySpawn(true);
			else
				trySpawn((random.nextInt() & 1) != 0);
		}
		if (playerDying)
			updateKillFlash();
	}

	/**
	 * Death sequence: counts the death, plays sound 4 and starts the red fade.
	 * When the fade ends, the section restarts, or the title menu opens when no lives remain.
	 */
	private static final void updateKillFlash() {
		// Runs every frame while playerDying is set. The first call counts the death, plays sound 4
		// and starts an 8-frame fade; renderState counts flashTimer down.
		if (flashTimer <= 0) {
			stats[4]++;
			if (lastDeathCount != stats[4]) 
			{
				playSound(4, 1);
				lastDeathCount = stats[4];
				flashTimer = 8;
				System.gc();
			}
			// On chapter 5, dying as the taken-over actor selects slot 0 and resets it to
			// unlimited ammo.
			if (playerActor == targetActor && level == 5) 
			{
				ammo[0] = -1;
				selectedWeapon = 0;
			}
		} 
		else if (flashTimer == 1) 
		{
			// The restart reruns the level script with restart true, so the player returns to the
			// stored start: the chapter's first position, or the last startScene checkpoint.
			// Starting from 5 lives, the sixth death takes lives below 0 and opens the title menu.
			deathTimer = 0;
			flashTimer = 0;
			playerDying = false;
			Entity.releaseAll();
			loadLevel(true);
			System.gc();
			inputLock = 6;
			stateCounter = 0;
			if (--lives < 0) 
			{
				sceneState = 4;
				menuMode = 0;
			} 
			else
				sceneState = 9;
		}
	}

	/**
	 * The stage selects what is drawn. Stage 0 draws the bottom bar only, and 1 to 11 the loading
	 * bar. Stages 12 to 16 each add one sprite and highlight the newest with palette 1. Stage 17
	 * shows them all without a highlight, and 18 copies the cached mapImage and adds the carnage
	 * banner.
	 */
	private void drawBackdrop(Graphics g, int stage) {
		g.setClip(0, 0, 176, 208);
		g.clipRect(0, 0, 176, 208);

		if (stage == 18) {
			g.drawImage(mapImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			if (codeFlags[0])
				drawOutlined(g, "CARNAGE !!!", 176, 4, 0xFFCBA04, 0xF6A0007, Graphics.TOP | Graphics.RIGHT);
			return;
		}

		if (stage == 12 || stage == 17) {
			g.setClip(0, 0, 176, 208);
			g.setColor(0xFFAC121C);
			g.fillRect(0, 0, 176, 208);
		} else {
			g.setColor(0xFFAC121C);
			g.fillRect(0, 167, 176, 192);
		}

		g.setColor(0x6A0007);
		g.fillRect(0, 167, 176, 16);

		if (stage >= 1 && stage <= 11) {
			g.setColor(0xFFCC00);
			g.drawRect(33, 170, 109, 9);
			// The bar fill is loadProgress + 8 pixels inside the 109-pixel frame: 8 at 0 and 108
			// at 100.
			g.fillRect(34, 171, loadProgress + 8, 8);
			return;
		}

		if (stage == 0)
			return;

		SpriteFrames frm = null;

		frm = SpriteFrames.get(21);
		frm.currentPalette = !codeFlags[0] ? 0 : 2;
		if (stage == 12)
			frm.currentPalette = 1;
		if (stage >= 12)
			frm.draw(g, 0, 122, 20, 16384);

		frm = SpriteFrames.get(22);
		frm.currentPalette = 0;
		if (stage == 13)
			frm.currentPalette = 1;
		if (stage >= 13)
			frm.draw(g, 0, 8, 87, 16384);

		frm = SpriteFrames.get(23);
		frm.currentPalette = !codeFlags[0] ? 0 : 2;
		if (stage == 14)
			frm.currentPalette = 1;
		if (stage >= 14)
			frm.draw(g, 0, 122, 87, 16384);

		frm = SpriteFrames.get(20);
		frm.currentPalette = codeFlags[0] ? 2 : 0;
		if (stage == 15)
			frm.currentPalette = 1;
		if (stage >= 15)
			frm.draw(g, 0, 49, 8, 16384);
	
		frm = SpriteFrames.get(19);
		frm.currentPalette = 0;
		if (stage == 16)
			frm.currentPalette = 1;
		if (stage >= 16)
			frm.draw(g, 0, 4, 8, 16384);
		g.setFont(fontSmall);
	}

	private void drawMainMenu(Graphics g) {
		stateCounter++;
		// The backdrop is drawn into mapImage only on the menu's first frame; stage 18 then copies
		// it each frame. The copy is skipped while the controls screen shows with menuIndex 0,
		// which leaves that screen in place.
		if (stateCounter == 1)
			drawBackdrop(mapGraphics, 17);
		if (menuMode != 1 || menuIndex != 0)
			drawBackdrop(g, 18);
		if (menuMode != 1) 
		{
			int yPos = 167 + (16 - iconImage.getHeight() >> 1);
			blitRegion(g, 1, yPos, 9, 11, iconImage, -68, yPos, Graphics.TOP | Graphics.LEFT);
			blitRegion(g, 166, yPos, 9, 11, iconImage, 88, yPos, Graphics.TOP | Graphics.LEFT);
			g.setClip(0, 0, 176, 208);
			g.clipRect(0, 0, 176, 208);
			g.setColor(0xFFFCBA04);
			g.setFont(fontMedium);
		}
		switch (menuMode) 
		{
		case 0:
			g.drawString(menuLabels[menuIndex], 88, 169, Graphics.HCENTER | Graphics.TOP);
			g.setFont(fontSmall);
			// The first 30 frames show the notice line; after that the prompt blinks, shown on 4
			// of every 8 frames. Left is 0x2008 (bit 8 or '4'), right is 0x8010 (bit 16 or '6'),
			// and select is 0x4083 ('5' or bits 128, 2 and 1).
			if (stateCounter <= 30) 
			{
				drawOutlined(g, "\u00A9 2003 Example Games", 88, 190, 0xFFFCBA04,0xFF6A0007, Graphics.HCENTER | Graphics.TOP);
			} 
			else if ((stateCounter & 7) < 4) 
			{
				g.setFont(fontSmall);
				switch (2) 
				{
				case 1:
					drawOutlined(g, "Pressez 5", 88, 190, 0xFFFCBA04, 0xFF6A0007, Graphics.HCENTER | Graphics.TOP);
					break;

				case 2:
					drawOutlined(g, "Press 5", 88, 190, 0xFFFCBA04, 0xFF6A0007, Graphics.HCENTER | Graphics.TOP);
					break;

				default:

					break;
				}
			}
			if ((pressedKeys & 0x2008) != 0) 
			{
				menuIndex--;
				if (menuIndex < 0)
					menuIndex = menuLabels.length - 1;
				break;
			} 
			else if ((pressedKeys & 0x8010) != 0) 
			{
				menuIndex++;
				if (menuIndex >= menuLabels.length)
					menuIndex = 0;
				break;
			} 
			else if ((pressedKeys & 0x4083) != 0) 
			{
				// Continue keeps the saved level unless it lies outside 1 to 8, and Start opens
				// chapter select at level 1. The sound item keeps its index so the new label stays
				// in view; every other choice resets menuIndex to 0.
				switch (menuIndex) 
				{
				case 0:
					if (level < 1 || level > 8)
						level = 1;
					lives = 5;
					stateCounter = 0;
					sceneState = 3;
					resetRound();
					resetLevel(true);
					break;

				case 1:
					lives = 5;
					level = 1;
					stateCounter = 0;
					menuMode = 2;
					resetRound();
					resetLevel(true);
					break;

				case 2:
					stateCounter = 0;
					secretCode = "____";
					codeIndex = 0;
					codeFlags[0] = false;
					sceneState = 19;
					break;

				case 3:
					menuMode = 1;
					controlsPage = 0;
					controlsIndex = 0;
					stateCounter = 1;
					break;

				case 4:
					soundEnabled = !soundEnabled;
					updateSoundLabels();
					if (lastSoundIndex == 2 || lastSoundIndex == -1)
						playSound(2, 1);
					break;

				case 5:
					stateCounter = 0;
					sceneState = 6;
					break;

				default:
					sceneState = -1;
					break;
				}
				if (menuIndex != 4)
					menuIndex = 0;
			}
			break;

		case 1:
			// Left and right cycle phoneModel through 0 to 4 and apply its key layout at once;
			// select saves it.
			if ((pressedKeys & 0x2008) != 0) 
			{
				phoneModel--;
				if (phoneModel < 0)
					phoneModel = 4;
				stateCounter = 2;
				controlsIndex = 0;
				applyModelConstants();
			} 
			else if ((pressedKeys & 0x8010) != 0) 
			{
				phoneModel++;
				if (phoneModel > 4)
					phoneModel = 0;
				stateCounter = 2;
				controlsIndex = 0;
				applyModelConstants();
			} 
			else if ((pressedKeys & 0x4083) != 0) 
			{
				menuMode = 0;
				menuIndex = unlockedLevel > 1 ? 0 : 1;
				saveLoad(true);
				if (menuMode != 1) {
					menuIndex = menuMode != 0 ? 0 : unlockedLevel > 1 ? 0 : 1;
					controlsIndex = 0;
				}
			}
			// While the controls screen shows, its page advances every 25 frames and wraps at the
			// length of the scheme's table. Setting stateCounter to 2 redraws the screen on this
			// frame.
			if (menuIndex == 0 && stateCounter != 1 && stateCounter % 25 == 0) 
			{
				controlsIndex++;
				if (controlsIndex >= textTable[16 + controlScheme].length)
					controlsIndex = 0;
				stateCounter = 2;
			}
			if (stateCounter == 2)
				drawControlsScreen(g);
			else {
				g.setColor(0xFFAC121C);
				g.fillRect(0, 189, 176, 15);
			}
			if ((stateCounter & 7) < 4) 
			{
				g.setFont(fontSmall);
				switch (2)
				{
				case 1:
					drawOutlined(g, "Pressez 5", 88, 190, 0xFFFCBA04, 0xFF6A0007, Graphics.HCENTER | Graphics.TOP);
					break;

				case 2:
					drawOutlined(g, "Press 5", 88, 190, 0xFFFCBA04, 0xFF6A0007, Graphics.HCENTER | Graphics.TOP);
					break;

				default:

					break;
				}
			}
			break;

		case 2:
			// With only chapter 1 unlocked, chapter select is skipped and loading starts at once.
			// Level 0 stands for Back. With 3 unlocked, right from 3 gives 0, and left from 0
			// wraps to 8 and is then clamped to 3.
			if (unlockedLevel <= 1) 
			{
				g.setColor(0xFFAC121C);
				g.fillRect(0, 0, 176, 208);
				stateCounter = 0;
				sceneState = 3;
				return;
			}
			g.setColor(0xFFFCBA04);
			g.setFont(fontMedium);
			switch (2) 
			{
			case 1:
				if (level != 0)
					g.drawString("Chapitre " + level, 88, 169, Graphics.HCENTER | Graphics.TOP);
				else

					g.drawString("Retour", 88, 169, Graphics.HCENTER | Graphics.TOP);
				break;

			case 2:
				if (level != 0)
					g.drawString("Chapter " + level, 88, 169, Graphics.HCENTER | Graphics.TOP);
				else
					g.drawString("Back", 88, 169, Graphics.HCENTER | Graphics.TOP);
				break;

			default:

				break;
			}
			if ((pressedKeys & 0x2008) != 0) 
			{
				level--;
				if (level < 0)
					level = 8;
				if (level > unlockedLevel)
					level = unlockedLevel;
			} 
			else if ((pressedKeys & 0x8010) != 0) 
			{
				level++;
				if (level > 8)
					level = 0;
				if (level > unlockedLevel)
					level = 0;
			} 
			else if ((pressedKeys & 0x4083) != 0) 
			{
				if (level != 0) 
				{
					stateCounter = 0;
					sceneState = 3;
				} 
				else 
				{
					sceneState = 4;
					menuMode = 0;
				}
			} 
			else if ((pressedKeys & 4) != 0) 
			{
				menuIndex = 0;
				stateCounter = 0;
				menuMode = 2;
			}
			break;
		}
	}

	/**
	 * Draw text with a colored outline (border effect for readability on busy backgrounds).
	 * Draws the string 8 times in outlineColor at offsets, then the main string in lightColor.
	 */
	private static void drawOutlined(Graphics g, String str, int x, int y,
			int lightColor, int outlineColor, int anchor) {
		g.setColor(outlineColor);
		g.drawString(str, x - 1, y - 1, anchor);
		g.drawString(str, x - 1, y, anchor);
		g.drawString(str, x - 1, y + 1, anchor);
		g.drawString(str, x + 1, y - 1, anchor);
		g.drawString(str, x + 1, y, anchor);
		g.drawString(str, x + 1, y + 1, anchor);
		g.drawString(str, x, y - 1, anchor);
		g.drawString(str, x, y + 1, anchor);
		g.setColor(lightColor);
		g.drawString(str, x, y, anchor);
	}

	/**
	 * Save or load game data to/from RMS (Record Management System).
	 * Record layout: [0]=level, [1]=unlockedLevel, [2]=soundEnabled,
	 *                [3]=codeFlags[2], [4]=phoneModel
	 */
	private static void saveLoad(boolean save) {
		// Only the first record is used. Saving overwrites it, or adds one when the store is
		// empty, and bytes 5-9 stay 0. With no record, loading picks phoneModel from prefixes of
		// the microedition.platform property, defaulting to 1, and leaves the other fields as they
		// are. Exceptions are swallowed, and the store is closed in its own try.
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("XIII", true);
			RecordEnumeration re = rs.enumerateRecords(null, null, false);
			if (save) 
			{
				// Build save record
				byte[] data = new byte[10];
				data[0] = (byte) level;
				data[1] = (byte) unlockedLevel;
				data[2] = soundEnabled ? (byte) 1 : (byte) 0;
				data[3] = codeFlags[2] ? (byte) 1 : (byte) 0;
				data[4] = (byte) phoneModel;

				if (re.hasNextElement())
					rs.setRecord(re.nextRecordId(), data, 0, data.length);
				else
					rs.addRecord(data, 0, data.length);
			} 
			else
			{
				if (re.hasNextElement()) 
				{
					// Load complete save record
					byte[] data = rs.getRecord(re.nextRecordId());
					level = data[0];
					unlockedLevel = data[1];
					soundEnabled = data[2] != 0;
					codeFlags[2] = data[3] != 0;
					phoneModel = data[4];
				} 
				else 
				{
					// Auto-detect phone model from MIDP platform property string
					String model = System.getProperty("microedition.platform");
					if (model.startsWith("Nokia6600"))
						phoneModel = 2;
					else if (model.startsWith("Nokia3650"))
						phoneModel = 0;
					else if (model.startsWith("NokiaN-Gage"))
						phoneModel = 4;
					else if (model.startsWith("Nokia3660"))
						phoneModel = 3;
					else
						phoneModel = 1;
				}
			}
			re.destroy();
		} catch (Exception e) {
		}
		try {
			if (rs != null) {
				rs.closeRecordStore();
				rs = null;
			}
		} catch (Exception _ex) {
		}
	}

	/**
	 * Puts the entity in the first free slot and records it in lastSlot, which loadLevel copies to
	 * playerSlot. Returns false when all 512 slots are taken.
	 */
	static final boolean addActor(Entity a) {
		for (int i = 0; i < 512; i++) {
			if (actors[i] == null) {
				actors[i] = a;
				if (freeSlots == 0)
					actorCount++;
				else
					freeSlots--;
				lastSlot = i;
				return true;
			}
		}
		return false;
	}

	/**
	 * Scans every slot and removes children (actors whose parent is a) recursively before a
	 * itself. It marks the entity's pool slot free in Entity.free. Each removal adds one to
	 * freeSlots, and actorCount is left unchanged.
	 */
	static final void removeActor(Entity a) {
		for (int i = 0; i < 512; i++) 
		{
			if (actors[i] != null) 
			{
				if (actors[i].parent == a)
					removeActor(actors[i]);
				if (actors[i] == a) 
				{
					Entity.free[a.slot] = true;
					actors[i] = null;
					freeSlots++;
				}
			}
		}
	}

	/**
	 * Reset map and entity state for level transition.
	 */
	private static void resetLevel(boolean preloadNext) {
		// Chapters 1 and 2 set loadedLevel to -1, so the next loadLevelData rereads their maps,
		// which events 3000 to 3002 edit.
		targetActor = null;
		spawnSide = 0;
		hudRedraw = 0;
		hasPartner = false;
		lockedOnTarget = false;
		letterboxHeight = 0;
		letterboxSpeed = 0;
		if (level == 1 || level == 2)
			loadedLevel = -1;
		// The HUD icon frame is 0 for levels 1-3, none (-1) for level 4, and 8 from
		// level 5.
		if (level <= 3)
			hudIconFrame = 0;
		else if (level >= 5)
			hudIconFrame = 8;
		else
			hudIconFrame = -1;
		for (int i = 0; i < 512; i++)
			actors[i] = null;
		actorCount = 0;
		freeSlots = 0;
		mapDirty = false;
		playTimeRunning = false;
	}

	/**
	 * Reset game state for a new round/chapter replay.
	 */
	private static void resetRound() {
		deathTimer = 0;
		startX = -1;
		startY = -1;
		startFacingLeft = false;
		hasPartner = false;
		lockedOnTarget = false;
		letterboxHeight = 0;
		letterboxSpeed = 0;
		hudImage = null;
		faceImage = null;
		// Carnage mode gives every weapon 5000 ammo, though drawHud lowers the selected weapon's
		// ammo to 99. Otherwise weapons are cleared, except on chapters 2 and 7, which keep what
		// the previous chapter left. Slot 0 is always owned, with -1 meaning unlimited.
		if (!codeFlags[0]) 
		{
			if (level != 2 && level != 7) 
			{
				for (int i = 0; i < 4; i++) 
				{
					hasWeapon[i] = false;
					ammo[i] = 0;
				}
			}
		} 
		else 
		{
			for (int i = 0; i < 4; i++) 
			{
				hasWeapon[i] = true;
				ammo[i] = 5000;
			}
		}
		hasWeapon[0] = true;
		ammo[0] = -1;
		selectedWeapon = 0;
	}

	/**
	 * which 0 fills tileData and palette A; otherwise tileDataB and palette B. The file holds
	 * 16-bit little-endian compressed size, width, height and palette length, then the palette,
	 * then run-length data. Nothing is loaded when that bank already holds tileset.
	 */
	private static void loadTileset(int tileset, int which) {
		// Bank A (which 0) records its tileset in loadedTileset and bank B in loadedTilesetB; a
		// match returns at once and skips decoding. Loading resets that bank's palette marker to
		// -1, so loadLevelData applies any override again.
		InputStream in = null;
		byte bytes[] = null;
		byte dstArray[];
		if (which == 0)
		{
			if (loadedTileset == tileset)
				return;
			dstArray = tileData;
		} 
		else 
		{
			if (loadedTilesetB == tileset)
				return;
			dstArray = tileDataB;
		}
		try {
			// Collision indexes come from entry 16 + tileset of "/l", which loadLevelData opens
			// first.
			bytes = readResource(16 + tileset, false);
			in = random.getClass().getResourceAsStream("/tileset" + tileset + ".img");
			// Header fields are 16-bit little-endian, and the tile count is (w / 16) * (h / 16).
			int size = (in.read() & 0xff)+ (short)((in.read() & 0xff) << 8);
			int w    = (in.read() & 0xff)+ (short)((in.read() & 0xff) << 8);
			int h    = (in.read() & 0xff)+ (short)((in.read() & 0xff) << 8);
			int area = w / 16 * (h / 16);
			int palSize    = (in.read() & 0xff)+ ((in.read() & 0xff) << 8);
			short palette[] = new short[palSize];
			for (int i = 0; i < palSize; i++) 
			{
				palette[i] = (short) (in.read() & 0xff);
				palette[i] += (short) ((in.read() & 0xff) << 8);
				// A colour whose low 12 bits are 0xF0F becomes 0x0FFF, whose alpha nibble is 0 in
				// the 4444 ARGB format that drawTile uses for bank B.
				if ((palette[i] & 0xfff) == 3855)
					palette[i] = 4095;
			}
			int cpt = 0;
			int idx    = 0;
			// Run-length decoding: values above 127 repeat the next byte (value - 128) times
			while (idx < size) 
			{
				idx++;
				int value = in.read() & 0xff;
				if (value > 127) 
				{
					idx++;
					int p = in.read() & 0xff;
					// The pre-decrement runs value - 128 times, so the bytes 131, 7 write three
					// 7s. idx counts the compressed bytes read, up to size.
					while (--value >= 128)
						dstArray[cpt++] = (byte) p;
				} 
				else {
					dstArray[cpt++] = (byte) value;
				}
			}
			in.close();
			in = null;
			if (which == 0) 
			{
				tileIndexes = bytes;
				tileCount = area;
				paletteA = palette;
				tileWidth = w;
				tileHeight = h;
				loadedTileset = tileset;
				loadedPaletteA = -1;
			} 
			else 
			{
				tileIndexesB = bytes;
				tileCountB = area;
				paletteB = palette;
				tileWidthB = w;
				tileHeightB = h;
				loadedTilesetB = tileset;
				loadedPaletteB = -1;
			}
			bytes = null;
		} catch (Exception _ex) 
		{
		}
	}

	private static void loadLevelData() {
		bannerImage = null;
		backdropImage = null;
		loadResource("/l", true);
		loadTileset(levelTilesetIds[((level - 1) << 2) + 0], 0);
		if (levelTilesetIds[((level - 1) << 2) + 1] != -1)
			loadTileset(levelTilesetIds[((level - 1) << 2) + 1], 1);
		else
			tileDataB = null;
		// A palette override is entry 22 + id of "/l". Byte 1 holds the colour count plus one, and
		// 16-bit little-endian colours follow from byte 2, overwriting the start of the bank's
		// palette.
		if (levelTilesetIds[((level - 1) << 2) + 2] != -1 && levelTilesetIds[((level - 1) << 2) + 2] != loadedPaletteA) 
		{
			loadedPaletteA = levelTilesetIds[((level - 1) << 2) + 2];
			byte data[] = readResource(22 + levelTilesetIds[((level - 1) << 2) + 2], false);
			int nbPal = (data[1] & 0xff) - 1;
			for (int i = 0; i < nbPal; i++)
				paletteA[i] = (short) ((data[2 + (i << 1)] & 0xff)
						| ((data[3 + (i << 1)] & 0xff) << 8));
		}
		if (tileDataB != null && levelTilesetIds[((level - 1) << 2) + 3] != -1 && levelTilesetIds[((level - 1) << 2) + 3] != loadedPaletteA) 
		{
			loadedPaletteB = levelTilesetIds[((level - 1) << 2) + 3];
			byte data[] = readResource(22 + levelTilesetIds[((level - 1) << 2) + 3], false);
			int nbPal = (data[1] & 0xff) - 1;
			for (int i = 0; i < nbPal; i++) {
				paletteB[i] = (short) ((data[2 + (i << 1)] & 0xff)
						| ((data[3 + (i << 1)] & 0xff) << 8));
				if ((paletteB[i] & 0xfff) == 3855)
					paletteB[i] = 4095;
			}

		}
		// Maps are reread only when the chapter changes. Entries level - 1 and 8 + level - 1 hold
		// the main and secondary maps, each as width, height and one byte per tile. The second
		// read overwrites mapWidth and mapHeight, so both maps are indexed with its size. Every
		// main tile is then rendered once through paletteA into a 26x26 image for drawTile to
		// copy.
		if (level != loadedLevel) 
		{
			loadedLevel = level;
			try 
			{
				byte bytes[] = readResource(0 + level - 1, false);
				int i = 0;
				mapWidth = bytes[i++] & 0xff;
				mapHeight = bytes[i++] & 0xff;
				mapTiles = new byte[mapWidth * mapHeight];
				for (int idx = 0; idx < mapTiles.length; idx++)
					mapTiles[idx] = (byte) (bytes[i++] & 0xff);
				bytes = readResource(8 + level - 1, false);
				i = 0;
				mapWidth = bytes[i++] & 0xff;
				mapHeight = bytes[i++] & 0xff;
				mapTilesB = new byte[mapWidth * mapHeight];
				for (int idx = 0; idx < mapTilesB.length; idx++)
					mapTilesB[idx] = (byte) (bytes[i++] & 0xff);
				bytes = null;
				tileImages = new Image[tileCount];
				for (int cpt = 0; cpt < tileCount; cpt++) {
					tileImages[cpt] = Image.createImage(26, 26);
					Graphics gr = tileImages[cpt].getGraphics();
					DirectGraphics dg = DirectUtils.getDirectGraphics(gr);
					int spriteStart = cpt * 676;
					for (int k = 0; k < 676; k++)
						tileBuffer[k] = paletteA[tileData[spriteStart + k] & 0xff];
					drawTileRegion(gr, dg, 0, 0, 26, 26, tileBuffer, false,
							26, 0, 0, 26, 26, 0, DirectGraphics.TYPE_USHORT_444_RGB);
				}
			} 
			catch (Exception _ex) 
			{
			}
		}
	}

	/**
	 * Works on 8-pixel collision cells, two per map tile each way, so a map tile spans 16 world
	 * pixels. The secondary layer wins when its cell index is not 0, and is returned as 240 |
	 * index. Out-of-range tiles give 248 (secondary) or 8 (main), empty main tiles give 0, and
	 * cells outside the map give -1.
	 */
	static final int getTileAt(int tx, int ty) {
		int cpt = 0;
		if (tx >= 0 && tx < mapWidth * 2 && ty >= 0
				&& ty < mapHeight * 2) 
		{
			if (mapTilesB != null) 
			{
				cpt = mapTilesB[(tx >> 1) + (ty >> 1) * mapWidth];
				if (cpt > -1) 
				{
					if (cpt > tileCountB)
						return 248;
					// Collision indexes form a grid twice as wide as the number of 26-pixel tiles
					// per tileset row. With tileWidthB 130 (5 per row), tile 7 is in column 2, row
					// 1, and cell (1, 0) reads index 5 + 2 * 10 = 25.
					int vx = cpt % (tileWidthB / 26) * 2 + (tx & 1);
					int vy = cpt / (tileWidthB / 26) * 2 + (ty & 1);
					int idx = vx + vy * (tileWidthB / 26 * 2);
					cpt = tileIndexesB[idx];
					if (cpt != 0)
						return 240 | cpt;
				}
			}
			cpt = mapTiles[(tx >> 1) + (ty >> 1) * mapWidth];
			if (cpt > 0) 
			{
				if (cpt > tileCount)
					return 8;
				int vx = cpt % (tileWidth / 26) * 2 + (tx & 1);
				int vy = cpt / (tileWidth / 26) * 2 + (ty & 1);
				int idx = vx + vy * (tileWidth / 26 * 2);
				cpt = tileIndexes[idx];
				return cpt;
			} 
			else
				return 0;
		} 
		else
			return -1;
	}

	static final int getTileAtPixel(int px, int py) {
		return getTileAt(px >> 3, py >> 3);
	}

	/**
	 * Parses entries 0-20 of the open "/text" pack. Characters build a line; '\r' ends the line
	 * and appends it to the current entry, with '\n' between lines. An empty line moves to the
	 * next entry, '#' takes the next byte as a digit flag, and '\n' is skipped. So
	 * "Hi\r\nYou\r\n\r\n" makes one entry "Hi\nYou". A table that fails to parse keeps its earlier
	 * value.
	 */
	private static void loadTextTable(int start) {
		for (int i = 0; i <= 20; i++) {
			try 
			{
				byte data[] = readResource(i, false);
				String line = "";
				String textTab[] = new String[120];
				int textFlag[] = new int[120];
				int textCount = 0;
				for (int k = 0; k < 120; k++)
					textTab[k] = "";
				int index = 0;
				while (index < data.length) 
				{
					char c = (char) data[index];
					if (c != '\n') 
					{
						if (c == '\r') 
						{
							if (line.length() == 0) 
								textCount++;
							else if (textTab[textCount].length() != 0)
								textTab[textCount] += '\n';
							textTab[textCount] += line;
							line = "";
						} 
						else if (c == '#')
							textFlag[textCount] = data[++index] - 48;
						else
							line += c;
					}
					index++;
				}
				textTable[i] = new String[textCount];
				textFlags[i] = new int[textCount];
				for (int k = 0; k < textCount; k++) 
				{
					textTable[i][k] = textTab[k];
					textFlags[i][k] =  textFlag[k];
				}
				data = null;
				for (int k = 0; k < 32; k++)
					textTab[k] = null;
				textTab = null;
			} catch (Exception _ex) {
			}
		}
	}

	/**
	 * Load and parse the level entity placement script for the current level.
	 */
	private static final void loadLevel(boolean restart) {
		// Each record is a count byte followed by that many 16-bit big-endian values: command, x,
		// y, then parameters copied to Entity.params for the spawn. The bytes 03 00 05 00 10 00 20
		// place command 5 at (16, 32). Texts marked 1 are reset so they replay. The actor table is
		// cleared first, so each call rebuilds every entity from the script.
		inputLock = 6;
		resetLevel(false);
		int cmd = 0;
		int idx = 0;
		int params[] = new int[16];
		for (int i = 0; i < 24; i++)
			if (textShown[i] == 1)
				textShown[i] = 0;

		while (idx < levelScripts[level - 1].length) 
		{
			for (int j = 0; j < 16; j++)
				params[j] = 0;
			int nbParams = levelScripts[level - 1][idx++] & 0xff;
			for (int j = 0; j < nbParams; j++) {
				params[j] = ((levelScripts[level - 1][idx] & 0xff) << 8) + (levelScripts[level - 1][idx + 1] & 0xff);
				idx += 2;
			}
			cmd = params[0];
			int x = params[1];
			int y = params[2];
			for (int j = 0; j < 13; j++)
				Entity.params[j] = params[j + 3];
			switch (cmd)
			{
			default:
				break;

			// Command 0 is XIII. Parameter 1 = 0 makes it the controlled actor, and the first such
			// placement stores the start in 8.8 fixed point. When a start is already stored,
			// stats[1] and stats[2] are zeroed and it launches from that start. A parameter 1 of 2
			// becomes counters[5] 770.
			case 0: // Player
				xiiiActor.sprite = SpriteFrames.get(26);
				if (x != 0 || y != 0) 
				{
					if (Entity.params[1] == 0) 
					{
						playerActor = xiiiActor;
						if (startX == -1 && startY == -1) 
						{
							startX = x << 8;
							startY = y << 8;
							startFacingLeft = Entity.params[0] != 0;
						} else {
							stats[2] = 0;
							stats[1] = 0;
						}
					}
					addActor(xiiiActor);
					xiiiActor.parent = worldCamera;
					playerSlot = lastSlot;
					if (startX == -1 && startY == -1)
						xiiiActor.launch(x << 8, y << 8, startFacingLeft);
					else
						xiiiActor.launch(startX, startY, startFacingLeft);
					if (Entity.params[1] == 2)
						xiiiActor.counters[5] = 770;
					else
						xiiiActor.counters[5] = Entity.params[1];
				}
				break;

			case 1:
				Entity.spawn(458754, 28, worldCamera, x, y, 18, 1);
				break;

			// Command 2 is the partner. It becomes the controlled actor only on a fresh load, and
			// it launches from the stored start only when startScene asked for that with
			// partnerPos and this is not a death restart.
			case 2:
				hasPartner = true;
				partnerActor.sprite = SpriteFrames.get(27);
				if (x != 0 || y != 0) 
				{
					if (Entity.params[1] == 0 && !restart) 
					{
						playerActor = partnerActor;
						if (startX == -1 && startY == -1) 
						{
							startX = x << 8;
							startY = y << 8;
							startFacingLeft = Entity.params[0] != 0;
						}
					}
					addActor(partnerActor);
					partnerActor.parent = worldCamera;
					if (startX == -1 && startY == -1 || !startFromSave || restart)
						partnerActor.launch(x << 8, y << 8, startFacingLeft);
					else
						partnerActor.launch(startX, startY, startFacingLeft);
					if (Entity.params[1] == 2)
						partnerActor.counters[5] = 770;
					else
						partnerActor.counters[5] = Entity.params[1];
				}
				break;

			case 5:
				Entity.spawn(3, 14, worldCamera, x, y, 0, 0);
				break;

			case 6:
				Entity.spawn(6, 1, worldCamera, x, y, 0, 3);
				break;

			case 7:
				Entity.spawn(2555908, 28, worldCamera, x, y, 30, 1);
				break;

			case 3:
				Entity.spawn(2293785, 16, worldCamera, x, y, Entity.params[0], 1);
				break;

			case 8:
				targetActor = Entity.spawn(26, 16, worldCamera, x, y,
						Entity.params[0], 3);
				break;

			// Once the tutorial edit is done, the command-10 entity with parameter 2 of 1050 on
			// chapter 1, or 1001 on chapter 2, is not placed again.
			case 10:
				if (tutorialDone && ((level == 1 && Entity.params[2] == 1050) || (level == 2 && Entity.params[2] == 1001)))
					break;
				Entity.spawn(1048590, -1, worldCamera, x, y, 1, 0);
				break;

			case 13:
				Entity.spawn(1048590, -1, worldCamera, x, y, 2, 0);
				break;

			case 20:
				Entity.spawn(1179653, 3, worldCamera, x, y, 31, 0);
				break;

			case 21:
				Entity.spawn(1048584, 5, worldCamera, x, y, 31, 3);
				break;

			case 11:
				// On a restart, command-11 entities are placed only when their parameter 2 is 0.
				if (!restart || Entity.params[2] == 0)
					Entity.spawn(1048596, -1, worldCamera, x, y, 31, 0);
				break;

			case 12:
				Entity.spawn(1048597, -1, worldCamera, x, y, 31, 0);
				break;

			case 1000:
				Entity.spawn(1048595, 4, worldCamera, x, y, 31, 0);
				break;

			case 22:
				Entity.spawn(12, 18, worldCamera, x, y, 31, 0);
				break;

			case 23:
				Entity.spawn(12, 5, worldCamera, x, y, 31, 0);
				break;

			case 40:
				Entity.spawn(18, 7, worldCamera, x, y, 31, 3);
				break;

			case 100:
				// Command 100 selects the intro text; its first value after the command, read here
				// as x, is one more than dialogueIndex.
				dialogueIndex = params[1] - 1;
				break;

			case 50:

				Entity.spawn(1048599, 17, worldCamera, x, y, 31, 0);
				break;
			}
		}
		playSound(3, 1);
	}

	/**
	 * Spawn an enemy at the left or right edge of the view.
	 * Timer-based: only spawns when timer reaches 0 and fewer than 3 spawned enemies are alive.
	 */
	private final void trySpawn(boolean side) 
	{
		// The countdown drops by spawnRate each frame. After a burst of 3 the timer must go on to
		// -70, so at rate 2 the wait after the third spawn is 70 frames instead of 35.
		spawnTimer -= spawnRate;
		if (spawnTimer > 0)
			return;
		if (spawnCount >= 3) 
		{
			if (spawnTimer > -70)
				return;
			spawnCount = 0;
		}
		// spawnTimer is reused to count live spawned enemies (type bit 0x10000, flag 0, timer
		// above 0). With 3 or more alive nothing spawns, and the count left in spawnTimer is
		// worked down again over the next frames.
		spawnTimer = 0;
		for (int i = 0; i < actorCount; i++) 
		{
			Entity a = actors[i];
			if (a != null && (a.type & 0x10000) != 0
					&& a.hasFlag(0) && a.timer > 0)
				spawnTimer++;
		}

		if (spawnTimer >= 3) 
			return;

		// The enemy kind is a random value below 2 + level / 2. Values of 2 and above are raised
		// by one, and levels above 4 add 2 more. Level 4 gives 0, 1, 3 or 4; level 6 gives 2, 3,
		// 5, 6 or 7.
		int type = Math.abs(random.nextInt() % (2 + (level >> 1)));
		Entity.params[0] = 0;
		Entity.params[1] = 9999;
		Entity.params[2] = 15;
		Entity.params[3] = 15;
		Entity.params[4] = 1;
		Entity.params[5] = side ? 1 : 0;
		Entity.params[6] = type;
		Entity.params[7] = 1;
		Entity.params[8] = -(random.nextInt() & 1) << 1;
		if (type > 1)
			Entity.params[6]++;
		if (level > 4)
			Entity.params[6] += 2;
		// The next spawn comes 70 units later, less a random 0 to 31 when the rate is not 2. The
		// enemy appears 4 or 128 pixels from the view's left edge, depending on the side, and 48
		// pixels down.
		spawnTimer = 70 - (spawnRate == 2 ? 0 : random
				.nextInt() & 0x1f);
		spawnCount++;
		Entity a = Entity.spawn(0x70002, 28, worldCamera,
				(-camX >> 8) + (side ? 128 : 4), (-camY >> 8) + 48, 18, 1);
		a.flags |= 0x20000000;
		a.counters[6] -= 3;
	}

	/**
	 * Stores a checkpoint in 8.8 fixed point for loadLevel, and marks texts already seen as 2 so
	 * that a restart does not replay them. partnerPos decides whether the partner also launches
	 * from this point.
	 */
	static final void startScene(int x, int y, boolean facingLeft,
			boolean partnerPos) {
		startX = x << 8;
		startY = y << 8;
		startFacingLeft = facingLeft;
		startFromSave = partnerPos;
		for (int i = 0; i < 24; i++)
			if (textShown[i] == 1)
				textShown[i] = 2;
	}

	/**
	 * Handle game events triggered by scripted entities.
	 */
	static final void handleEvent(int value) {
		// Value ranges select the action. 500 ends the chapter, 600-699 set spawning and effects,
		// and 700-800 switch the controlled character. 1000-1999 activate and 2000-2999 deactivate
		// actors whose param matches, 3000-3999 run scripted steps, and 4000-4999 toggle animId.
		if (value == 0)
			return;
		if (value == 500) // Level complete
		{
			sceneState = 16;
			stateCounter = 0;
			return;
		} 
		else if (value >= 600 && value < 700) 
		{
			switch (value) 
			{
			case 600:
			case 601:
			case 602:
			case 603:
				break;

			case 604:
			case 605:
			case 606:
				spawnRate = 2;
				break;
 
			
			case 610:
			case 611:
				effectsEnabled = (value & 1) == 0;
				return;

			case 620:
				Entity.params[0] = 7;
				Entity.params[1] = 25;
				Entity.params[2] = 0;
				Entity.params[3] = 0;
				Entity.spawn(0x16, 8, null, 100, 52, 32, 3);
				return;

			case 650: // Letterbox bars close
				letterboxSpeed = 4;
				return;

			case 651: // Letterbox bars open
				letterboxSpeed = -4;
				return;
			default:
				return;
			}
			// Events 600-603 give rate 2 and side value - 600, so 600 stops spawning. Events
			// 604-606 map onto 601-603 with rate 3.
			if (value <= 603)
				spawnRate = 1;
			else
				value -= 3;
			spawnRate++;
			spawnSide = value - 600;
		} 
		else if (value >= 1000 && value < 2000) 
		{
			// Event 1000-1999: Activate actors with the given id
			int targetId = value - 1000;
			for (int i = 0; i < actorCount; i++) 
			{
				if (actors[i] != null && (actors[i].type & 0x100000) != 0 && actors[i].param == targetId) 
				{
					actors[i].active = true;
					// Activation also sets flag 0x20000000, which makes updateActors update types
					// 1048596 and 1048597. It turns type 1048581 into 1179653 with animation 1,
					// and deactivation reverses that change.
					if (actors[i].type == 1048596 || actors[i].type == 1048597)
						actors[i].flags |= 0x20000000;					
					if (actors[i].type == 1048581)
					{
						actors[i].animId = 1;
						actors[i].frameIndex = 1;
						actors[i].type = 1179653;
					}
				}
			}
		} 
		else if (value >= 2000 && value < 3000) 
		{
			// Event 2000-2999: Deactivate actors with the given id
			int targetId = value - 2000;
			for (int j = 0; j < actorCount; j++) 
			{
				if (actors[j] != null && (actors[j].type & 0x100000) != 0 && actors[j].param == targetId) 
				{
					actors[j].active = false;
					if (actors[j].type == 1048599)
						playSound(5, 1);
					else if (actors[j].type == 1179653) 
					{
						playSound(5, 1);
						actors[j].animId = 0;
						actors[j].frameIndex = 1;
						actors[j].type = 1048581;
					} 
					else if (actors[j].type == 1048597)
						lockedOnTarget = false;
				}
			}
		} 
		else if (value >= 3000 && value < 4000) 
		{
			// Event 3000-3999: Scripted sequences
			int subId = value - 3000;
			// Scripted moves of the first actor of type 2293785
			if (subId >= 500 && subId < 600)             
			{
				// Events 3500-3599 act on the first actor of type 2293785, the one placed by
				// script command 3. Its counters 0, 1 and 4 and its state are cleared before each
				// case sets new motion.
				Entity platform = null;
				for (int i = 0; i < actorCount; i++) 
				{
					platform = actors[i];
					if (platform != null && platform.type == 2293785) 
						break;
					platform = null;
				}
				if (platform == null)
					return;
				platform.counters[0] = 0;
				platform.state = 0;
				platform.counters[1] = 0;
				platform.counters[4] = 0;
				switch (subId) 
				{
				case 500:
					platform.velX = -1536;
					platform.state = 31;
					platform.counters[5] = 35;
					playSound(12, 3);
					return;

				case 501:
					platform.state = 32;
					platform.counters[5] = 32;
					return;

				case 502:
					platform.state = 33;
					platform.counters[5] = 33;
					playSound(12, 3);
					return;

				case 503:
					platform.state = 35;
					return;

				case 504:
				case 505:
					platform.velX = -1536;
					platform.state = 4;
					platform.counters[5] = 35;
					platform.counters[7] = subId != 504 ? 2 : 1;
					playSound(12, 3);
					return;

				case 506:
					platform.counters[1] = -32768;
					platform.counters[4] = 16384;
					platform.state = 2;
					platform.counters[5] = 32;
					return;

				case 550:
					platform.flags &= 0xFEFFFFFF;
					platform.counters[2] = 290816;
					platform.counters[3] = 30720;
					platform.counters[1] = -32768;
					platform.counters[4] = 16384;
					return;

				case 551:
					platform.flags &= 0xFEFFFFFF;
					platform.counters[2] = 37120;
					platform.counters[3] = 32000;
					platform.counters[1] = -32768;
					platform.counters[4] = 16384;
					return;

				case 552:
					platform.counters[2] = 175360;
					platform.counters[3] = 4096;
					return;

				case 553:
					platform.flags &= 0xFEFFFFFF;
					platform.counters[2] = 196608;
					platform.counters[3] = 11520;
					platform.state = 33;
					platform.counters[5] = 33;
					return;

				case 554:
					platform.counters[2] = 363520;
					platform.counters[3] = 41984;
					return;
				}
				return;
			}
			switch (subId) 
			{
			default:
				break;

			case 0:
				if (tutorialDone)
					break;
				playSound(5, 1);
				// Events 3000-3002 edit the secondary map once per chapter load, clearing some
				// cells to -1 and setting others to 1. Setting mapDirty to false makes scrollMap
				// redraw the whole cache.
				mapTilesB[60 + 6 * mapWidth] = -1;
				mapTilesB[60 + 7 * mapWidth] = -1;
				mapTilesB[60 + 8 * mapWidth] = -1;
				mapTilesB[60 + 9 * mapWidth] = 1;
				mapTilesB[61 + 9 * mapWidth] = 1;
				mapTilesB[62 + 9 * mapWidth] = 1;
				mapDirty = false;
				tutorialDone = true;
				break;

			case 1:
				if (tutorialDone)
					break;
				playSound(5, 1);
				mapTilesB[26 + 6 * mapWidth] = -1;
				mapTilesB[26 + 7 * mapWidth] = -1;
				mapTilesB[26 + 8 * mapWidth] = 1;
				mapTilesB[27 + 8 * mapWidth] = 1;
				mapTilesB[28 + 8 * mapWidth] = 1;
				mapDirty = false;
				tutorialDone = true;
				break;

			case 2:
				if (tutorialDone)
					break;
				playSound(5, 1);
				mapTilesB[36 + 8 * mapWidth] = -1;
				mapTilesB[36 + 9 * mapWidth] = -1;
				mapTilesB[36 + 10 * mapWidth] = -1;
				mapTilesB[36 + 11 * mapWidth] = 1;
				mapTilesB[37 + 11 * mapWidth] = 1;
				mapTilesB[38 + 11 * mapWidth] = 1;
				mapDirty = false;
				tutorialDone = true;
				break;

			case 10:
				partnerActor.posX = 126976;
				partnerActor.posY = 18176;
				partnerActor.state = 0;
				partnerActor.counters[5] = 770;
				partnerActor.flags &= 0xFEFFFFFF;
				break;

			case 11:
				xiiiActor.setFrame(16);
				xiiiActor.state = 30;
				break;

			case 12: 
				for (int i = 0; i < actorCount; i++) 
				{
					Entity a = actors[i];
					if (a != null && a.type == 2555908) 
					{
						a.state = 4;
						break;
					}
				}
				break;

			case 20:
				Entity.params[0] = 0;
				Entity.params[1] = 9999;
				Entity.params[2] = 10;
				Entity.params[3] = 10;
				Entity.params[4] = 1;
				Entity.params[5] = 0;
				Entity.params[6] = 1;
				Entity.params[7] = 1;
				Entity.params[8] = -1;
				Entity a = Entity.spawn(458754, 28, worldCamera, 120, 263, 18, 1);
				a.flags |= 0x20000000;
				a.actFlags &= ~5;
				break;

			case 21:
				Entity.params[0] = 0;
				Entity.params[1] = 9999;
				Entity.params[2] = 10;
				Entity.params[3] = 10;
				Entity.params[4] = 1;
				Entity.params[5] = 1;
				Entity.params[6] = 1;
				Entity.params[7] = 1;
				Entity.params[8] = 0;
				a = Entity.spawn(458754, 28, worldCamera, 265, 71, 18, 1);
				a.flags |= 0x20000000;
				break;

			case 22:
				Entity.params[0] = 0;
				Entity.params[1] = 9999;
				Entity.params[2] = 10;
				Entity.params[3] = 10;
				Entity.params[4] = 1;
				Entity.params[5] = 0;
				Entity.params[6] = 1;
				Entity.params[7] = 1;
				Entity.params[8] = 0;
				a = Entity.spawn(458754, 28, worldCamera, 100, 71, 18, 1);
				a.flags |= 0x20000000;
				break;

			case 23:
				hudIconFrame = 4;
				hudRedraw = 0;
				break;

			case 13:
				playerActor.timer = 999;
				break;

			case 14:
				Entity.params[0] = 1;
				Entity.params[1] = 0;
				a = Entity.spawn(1179653, 3, worldCamera, 502, 64, 31, 0);
				a.flags |= 0x20000000;
				break;

			case 16:
				Entity.params[0] = 1;
				Entity.params[1] = 0;
				a = Entity.spawn(1179653, 3, worldCamera, 1142, 162, 31, 0);
				a.flags |= 0x20000000;
				break;

			case 17:
				Entity.params[0] = 1;
				Entity.params[1] = 0;
				a = Entity.spawn(1179653, 3, worldCamera, 1022, 142, 31, 0);
				a.flags |= 0x20000000;
				break;

			case 18:
				playerActor.actFlags |= 1;
				playerActor.setFrame(3);
				break;

			case 19:
				playerActor.actFlags &= ~1;
				playerActor.setFrame(0);
				break;

			case 50:
				for (int i = 0; i < actorCount; i++) 
				{
					Entity a1 = actors[i];
					if (a1 != null && a1.type == 3)
						a1.state = 2;
				}
				break;
				
			// Event 3069 allows the bonus code and saves that permission at once.
			case 69:		
				codeFlags[2] = true;
				saveLoad(true);
				break;

			case 15:
				partnerActor.counters[4] = 1;
				partnerActor.state = 11;
				partnerActor.setFrame(16);
				break;

			case 600:
				// Event 3600 hands control to targetActor with weapon 3 and 200 rounds and zeroes
				// its counters. It aims cameraTarget so the actor sits 32 pixels from the left and
				// 72 from the top.
				playerActor = targetActor;
				targetActor.active = true;
				selectedWeapon = 3;
				ammo[selectedWeapon] = 200;
				hudRedraw = 0;
				playerActor.counters[2] = 0;
				playerActor.counters[3] = 0;
				playerActor.counters[1] = 0;
				playerActor.counters[4] = 0;
				playerActor.counters[5] = 0;
				playerActor.counters[6] = 0;
				cameraTarget[0] = -playerActor.posX + 8192;
				cameraTarget[1] = -playerActor.posY + 18432;
				break;

			case 610: 
				// Events 3610-3613 push the player. counters[1] or counters[4] takes -8 or 8, and
				// counters[5] or counters[6] grows by 16, restarting from 0 when the direction
				// reverses.
				if (playerActor.counters[1] > 0)
					playerActor.counters[5] = 0;
				playerActor.counters[1] = -8;
				playerActor.counters[5] += 16;
				break;

			case 611: 
				if (playerActor.counters[1] < 0)
					playerActor.counters[5] = 0;
				playerActor.counters[1] = 8;
				playerActor.counters[5] += 16;
				break;

			case 612: 
				if (playerActor.counters[4] > 0)
					playerActor.counters[6] = 0;
				playerActor.counters[4] = -8;
				playerActor.counters[6] += 16;
				break;

			case 613: 
				if (playerActor.counters[4] < 0)
					playerActor.counters[6] = 0;
				playerActor.counters[4] = 8;
				playerActor.counters[6] += 16;
				break;

			case 900:
				sceneState = -1;
				break;
			}
		} 
		else if (value >= 4000 && value < 5000) 
		{
			// Event 4000-4999: Toggle animId of actors with the given id
			int toggleId = value - 4000;
			for (int i = 0; i < actorCount; i++)
				if (actors[i] != null && actors[i].param == toggleId)
					actors[i].animId = 1 - actors[i].animId;
		} 
		else if (value >= 700 && value <= 800) 
		{
			// Events 700-749 apply with XIII in control and 750-800 with the partner, switching
			// and recentring the camera first when needed; 750 and above then lose 50 so both
			// share the cases. Without a partner, the 750+ events are ignored. For example, 752
			// while XIII plays switches to the partner and acts as 702.
			if (!hasPartner && value >= 750 && value <= 800)
				return;
			xiiiActor.state = 0;
			partnerActor.state = 0;
			if ((playerActor == xiiiActor && value >= 750 && value <= 800) ||
					(playerActor == partnerActor && value >= 700 && value < 750)) 
			{
				if (playerActor == xiiiActor)
					playerActor = partnerActor;
				else
					playerActor = xiiiActor;
				scrollCamera(playerActor.posX, playerActor.posY);
			}
			hudRedraw = 0;
			if (value >= 750)
				value -= 50;
			Entity otherActor = playerActor == xiiiActor ? partnerActor : xiiiActor;
			switch (value)
			{

			case 700:
				playerActor.counters[5] = 0;
				if (hasPartner)
					otherActor.counters[5] = 2049;
				break;

			case 701:
				playerActor.counters[5] = 0;
				if (hasPartner && otherActor.counters[5] == 2049)
					otherActor.counters[5] = 770;
				break;

			case 702: 
				playerActor.counters[5] = 770;
				if (hasPartner)
					otherActor.counters[5] = 2051;
				break;

			case 703: 
				playerActor.counters[5] = 770;
				if (hasPartner)
					otherActor.counters[5] = 2052;
				break;

			case 704:
				playerActor.counters[5] = 261;
				if (hasPartner)
					otherActor.counters[5] = 2051;
				break;

			case 705:
				playerActor.counters[5] = 261;
				if (hasPartner)
					otherActor.counters[5] = 2052;
				break;

			case 706:
			case 726:
				playerActor.counters[5] = 0x306 | (value == 706 ? 1024 : 0);
				if (hasPartner)
					otherActor.counters[5] = 2049;
				break;

			case 707:
			case 727: 
				playerActor.counters[5] = 261;
				if (hasPartner)
					otherActor.counters[5] = 0x306
							| (value == 707 ? 1024 : 0);
				break;

			case 709:
				playerActor.actFlags &= ~1;
				playerActor.counters[5] = 2051;
				break;

			case 710: 
				playerActor.actFlags &= ~1;
				playerActor.counters[5] = 2052;
				break;

			case 711:
				playerActor.counters[5] = 770;
				playerActor.velX = playerActor.velY = 0;
				if (hasPartner)
					otherActor.counters[5] = 770;
				break;
			}
		}
	}

	/**
	 * Bounds are refreshed for every actor before any update, so each update sees this frame's
	 * bounds of all actors. Only actors with flag 0x20000000 or hasFlag(1) are updated.
	 */
	private static void updateActors() {
		for (int i = 0; i < actorCount; i++)
			if (actors[i] != null)
				actors[i].updateBounds();
		for (int i = 0; i < actorCount; i++)
			if (actors[i] != null
					&& ((actors[i].flags & 0x20000000) != 0 || actors[i].hasFlag(1)))
				actors[i].update();
	}

	/**
	 * mx is the x and my the y pixel offset in mapImage. Main indexes at or past tileCount draw
	 * tile 0, and negative ones fill with palette colour 0.
	 */
	private static final void drawTile(int pos, int mx, int my) {
		// Empty main cells take palette colour 0, widened from 12 to 24 bits: 0x123 gives 0x100000
		// | 0x2000 | 0x30 | 0xF0F0F = 0x1F2F3F. From level 5, empty cells also get random specks.
		// The secondary tile is expanded through paletteB into tileBuffer and drawn with alpha on
		// top.
		int val;
		int dest = 0;
		if (mapTiles[pos] > -1) 
		{
			if (mapTiles[pos] >= tileCount)
				val = 0;
			else
				val = mapTiles[pos];
			blitRegion(mapGraphics, mx, my, 26, 26, tileImages[val], mx, my, Graphics.TOP | Graphics.LEFT);
		} 
		else 
		{
			mapGraphics.setClip(0, 0, 208, 208);
			mapGraphics.clipRect(mx, my, 26, 26);
			mapGraphics.setColor(((paletteA[0] & 0xF00) << 12)
					| ((paletteA[0] & 0xF0) << 8) | ((paletteA[0] & 0xF) << 4) | 0xF0F0F);
			mapGraphics.fillRect(mx, my, 26, 26);
			if (level >= 5)
				if ((random.nextInt() & 7) == 0) 
				{
					int x = mx + 1 + Math.abs(random.nextInt() % 24);
					int y = my + 1 + Math.abs(random.nextInt() % 24);
					mapGraphics.setColor(0xFFFFFF);
					mapGraphics.fillRect(x, y, 1, 1);
					DirectUtils.getDirectGraphics(mapGraphics).setARGBColor(0x3FFFFFFF);
					mapGraphics.fillRect(x - 1, y - 1, 1, 1);
					mapGraphics.fillRect(x + 1, y - 1, 1, 1);
					mapGraphics.fillRect(x - 1, y + 1, 1, 1);
					mapGraphics.fillRect(x + 1, y + 1, 1, 1);
				} 
				else 
				{
					// The loop bound runs from -1 to 2, so zero to two faint pixels are drawn at
					// random spots, each with a random top alpha.
					int max = (random.nextInt() & 3) - 1;
					for (int o = 0; o < max; o++) 
					{
						DirectUtils.getDirectGraphics(mapGraphics).setARGBColor(
								(random.nextInt() & 0xfc000000) | 0x3FFFFFF);
						mapGraphics.fillRect(mx + (random.nextInt() & 0x19), my
								+ (random.nextInt() & 0x19), 1, 1);
					}
				}
		}
		if (mapTilesB != null && mapTilesB[pos] > -1) 
		{
			if (mapTilesB[pos] >= tileCountB)
				dest = 0;
			else
				dest = mapTilesB[pos] * 676;
			for (int k = 0; k < 676; k++)
				tileBuffer[k] = paletteB[tileDataB[dest + k] & 0xff];
			drawTileRegion(mapGraphics, directMap, mx, my, 26, 26, tileBuffer,true, 26, mx, my, 26, 26, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
		}
	}

	/**
	 * World pixels map to cache pixels at a 26/16 scale. posX -25600 is 100 pixels, giving 162, so
	 * the cache starts at tile column 6 with a 6-pixel offset. The 8x8 grid is repainted, and a
	 * 182x182 window shifted by that offset is copied to the screen.
	 */
	private static void redrawMap(Graphics g) {
		int i, j, k;
		int nx = -((worldCamera.posX >> 8) * 26 / 16);
		int ny = -((worldCamera.posY >> 8) * 26 / 16);
		tileColumn = nx / 26;
		tileRow = ny / 26;
		k = tileRow;
		j = 0;
		while (k < mapHeight && j < 208) 
		{
			i = tileColumn;
			int l = 0;
			while (i < mapWidth && l < 208) 
			{
				drawTile(i + k * mapWidth, l, j);
				i++;
				l += 26;
			}
			j += 26;
			k++;
		}
		tileOffsetX = nx % 26;
		tileOffsetY = ny % 26;
		mapGraphics.setClip(0, 0, 208, 208);
		mapGraphics.clipRect(0, 0, 208, 208);
		blitRegion(g, 0, 0, 182, 182, mapImage, 0 - tileOffsetX, 0
				- tileOffsetY, Graphics.TOP | Graphics.LEFT);
		mapOffsetX = nx;
		mapOffsetY = ny;
		mapDirty = true;
	}

	private static void scrollMap(Graphics g) {
		int nx = -((worldCamera.posX >> 8) * 26 / 16);
		int ny = -((worldCamera.posY >> 8) * 26 / 16);
		int dx = nx - mapOffsetX;
		int dy = ny - mapOffsetY;
		// A full redraw happens when the cache is invalid or the view moved a whole tile or more.
		// Otherwise the offset moves within the current tile. Crossing a tile edge shifts the
		// cache by 26 pixels in strips and paints only the new column or row.
		if (!mapDirty || dx >= 26 || dx <= -26 || dy >= 26 || dy <= -26)
			redrawMap(g);
		else {
			int yShift = 0;
			int xShift = 0;
			boolean needMapRefresh = false;

			if (dx != 0)
				if (dx < 0) 
				{
					if (tileOffsetX + dx < 0) 
					{
						if (tileColumn > 0) 
						{
							tileColumn--;
							tileOffsetX += 26 + dx;
							needMapRefresh = true;
							xShift = 26;
						}
					} 
					else
						tileOffsetX += dx;
				} 
				else 
				{
					if (tileOffsetX + dx > 25) 
					{
						if (tileColumn < mapWidth - 1) 
						{
							tileColumn++;
							tileOffsetX += dx - 26;
							needMapRefresh = true;
							xShift = -26;
						}
					} 
					else
						tileOffsetX += dx;
				}
			if (dy != 0)
				if (dy < 0) 
				{
					if (tileOffsetY + dy < 0) 
					{
						if (tileRow > 0) 
						{
							tileRow--;
							tileOffsetY += 26 + dy;
							yShift = 1;
						}
					} 
					else
						tileOffsetY += dy;
				} 
				else 
				{
					if (tileOffsetY + dy > 25) 
					{
						if (tileRow < mapHeight - 1) 
						{
							tileRow++;
							tileOffsetY += dy - 26;
							yShift = 1;
						}
					} 
					else
						tileOffsetY += dy;
				}
			if (!needMapRefresh && yShift == 0)
			{} 
			else 
			{

				// Strips are copied so that each band is read before it is overwritten: top to
				// bottom when the content moves up, bottom to top when it moves down.
				if (yShift != 0) 
				{
					if (dy > 0) {
						for (int w = 0; w < 182; w += 26) {
							mapGraphics.setClip(0, 0, 208, 208);
							mapGraphics.clipRect(0, w, 208, 26);
							mapGraphics.drawImage(mapImage, xShift, 0 - 26, Graphics.TOP | Graphics.LEFT);
						}
					} 
					else 
					{
						for (int w = 0; w < 182; w += 26) 
						{
							mapGraphics.setClip(0, 0, 208, 208);
							mapGraphics.clipRect(0, 182 - w, 208, 26);
							mapGraphics.drawImage(mapImage, xShift, 0 + 26, Graphics.TOP | Graphics.LEFT);
						}
					}
				} 
				else if (dx > 0) 
				{
					for (int h = 0; h < 182; h += 26) 
					{
						mapGraphics.setClip(0, 0, 208, 208);
						mapGraphics.clipRect(h, 0, 26, 208);
						mapGraphics.drawImage(mapImage, 0 - 26, yShift, Graphics.TOP | Graphics.LEFT);
					}
				} 
				else 
				{
					for (int h = 0; h < 182; h += 26) 
					{
						mapGraphics.setClip(0, 0, 208, 208);
						mapGraphics.clipRect(182 - h, 0, 26, 208);
						mapGraphics.drawImage(mapImage, 0 + 26, yShift, Graphics.TOP | Graphics.LEFT);
					}
				}
			}
			// The new column is painted at x 0 when moving left, or at x 182, the eighth column,
			// when moving right. The new row is painted likewise at y 0 or 182.
			if (needMapRefresh)
				if (dx < 0) 
				{
					for (int row = tileRow, y = 0; y < 208 && row < mapHeight; row++) 
					{
						drawTile(tileColumn + row * mapWidth, 0, y);
						y += 26;
					}
				} 
				else 
				{
					if (tileColumn + 8 - 1 < mapWidth) 
					{
						for (int row = tileRow, y = 0; y < 208 && row < mapHeight; row++) 
						{
							drawTile(tileColumn + 8 - 1 + row * mapWidth, 182, y);
							y += 26;
						}
					}
				}
			if (yShift != 0) 
			{
				if (dy < 0) 
				{
					for (int col = tileColumn, x = 0; x < 208 && col < mapWidth; col++) 
					{
						drawTile(col + tileRow * mapWidth, x, 0);
						x += 26;
					}
				} 
				else if (tileRow + 8 - 1 < mapHeight) 
					for (int col = tileColumn, x = 0; x < 208 && col < mapWidth; col++) 
					{
						drawTile(col + (tileRow + 8 - 1) * mapWidth, x, 182);
						x += 26;
					}

			}
			blitRegion(g, 0, 0, 182, 182, mapImage, 0 - tileOffsetX, 0 - tileOffsetY, Graphics.TOP | Graphics.LEFT);
			mapOffsetX = nx;
			mapOffsetY = ny;
		}
	}

	private static void renderWorld(Graphics g) {
		int minx, miny;
		if (sceneState == 9)
			return;
		// minx is the most negative camera value, where the map's right edge meets the 182-pixel
		// view. A 20-tile map is 520 - 182 = 338 cache pixels, or 208 world pixels, so minx is
		// -53248.
		minx = -((mapWidth * 26 - 182 << 8) * 16 / 26);
		miny = -((mapHeight * 26 - 182 << 8) * 16 / 26);
		if (camX > 0)
			camX = 0;
		if (camX < minx)
			camX = minx;
		if (camY > 0)
			camY = 0;
		if (camY < miny)
			camY = miny;
		// Each frame the camera entity moves a third of the way to the target, is rounded to a
		// multiple of 3, and is clamped again.
		worldCamera.posX = (2 * worldCamera.posX + camX) / 3;
		worldCamera.posY = (2 * worldCamera.posY + camY) / 3;
		worldCamera.posX = worldCamera.posX / 3 * 3;
		worldCamera.posY = worldCamera.posY / 3 * 3;
		if (worldCamera.posX > 0)
			worldCamera.posX = 0;
		if (worldCamera.posX < minx)
			worldCamera.posX = minx;
		if (worldCamera.posY > 0)
			worldCamera.posY = 0;
		if (worldCamera.posY < miny)
			worldCamera.posY = miny;
		scrollMap(g);
		g.setClip(0, 0, 176, 208);
		g.clipRect(0, 0, 176, 208);
		drawOffsetY = 0;
		// Pass 2 draws only the actor in playerSlot; the other passes draw every visible actor on
		// that layer.
		for (int l = 0; l < 4; l++) 
		{
			if (l != 2) 
			{
				for (int i = 0; i < actorCount; i++)
					if (actors[i] != null && actors[i].layer == l
							&& actors[i].hasFlag(0))
						actors[i].draw(g);
			} 
			else
				if (actors[playerSlot] != null && actors[playerSlot].hasFlag(0))
					actors[playerSlot].draw(g);
		}
		drawOffsetY = 0;
		if (playerActor.animId == 16 && playerActor.state == 11) 
		{
			// Fades the screen to black while the player plays animation 16 in state 11, with
			// alpha counters[4] * 255 / 8.
			int alpha = playerActor.counters[4] * 255 / 8;
			if (alpha > 255)
				alpha = 255;
			int xp[] = { 0, 176, 176, 0 };
			int yp[] = { 0, 0, 208, 208 };
			DirectUtils.getDirectGraphics(g).fillPolygon(xp, 0, yp, 0, 4, alpha << 24);
		}
		// The bar height changes by letterboxSpeed each frame. With 4 it goes 4, 8 ... 28 and
		// stops. With -4 it shrinks until the sum reaches 0, after which no bars are drawn.
		if (letterboxHeight + letterboxSpeed > 0) 
		{
			if (letterboxHeight + letterboxSpeed < 32)
				letterboxHeight += letterboxSpeed;
			g.setClip(0, 0, 176, 208);
			g.clipRect(0, 0, 176, 208);
			g.setColor(0xFF000000);
			g.fillRect(0, 0, 182, letterboxHeight);
			g.fillRect(0, 182 - letterboxHeight, 182, letterboxHeight);
		}
		drawHud(g);
	}

	private static void drawHud(Graphics g) {
		// The rebuild draws hudImage once. The five health pips switch to palette 1 from the first
		// pip at or past the actor's timer. For the taken-over actor each pip is worth 3, so timer
		// 7 leaves pips 0-2 lit; for XIII, timer 3 lights pips 0-2.
		if (hudRedraw == 0) 
		{
			hudRedraw = 1;
			hudSprite = SpriteFrames.get(9);
			Graphics gr = hudImage.getGraphics();
			gr.setColor(0xFFBB1122);
			gr.fillRect(0, 0, 176, 27);
			hudSprite.currentPalette = 0;
			hudSprite.draw(gr, 20,  25, 24, 16384);
			hudSprite.draw(gr, 20,  86, 24, 16384);
			hudSprite.draw(gr, 24, 147, 24, 16384);
			hudSprite.draw(gr, 44, 172, 23, 16384);
			// By operator precedence this is (7 + selectedWeapon) << 2, so weapon 1 uses frame 32.
			hudSprite.draw(gr, 7 + selectedWeapon << 2, 89, 22, 16384);
			if (playerActor == targetActor) 
			{
				for (int i = 0; i < 5; i++) 
				{
					if (i * 3 >= targetActor.timer)
						hudSprite.currentPalette = 1;
					hudSprite.draw(gr, i << 2, 37, 25, 16384);
				}
			}
			else
			{
				for (int i = 0; i < 5; i++) 
				{
					if (i >= xiiiActor.timer)
						hudSprite.currentPalette = 1;
					hudSprite.draw(gr, i << 2, 37, 25, 16384);
				}
			}
			hudSprite.currentPalette = 0;
			SpriteFrames.get(12).draw(gr, 0, 23, 25, 16384);
			SpriteFrames.get(11).draw(gr, selectedWeapon << 2, 79, 14, 16384);
			if (hudIconFrame >= 0)
				SpriteFrames.get(15).draw(gr, hudIconFrame, 148, 11, 16384);
			gr.setColor(0x5E1012);
			gr.fillRect(103, 8, 17, 7);
			gr.fillRect(145, 15, 13, 7);
			SpriteFrames.get(12).draw(gr, 8, 137, 13, 16384);
			textColor = -1;
			drawText(gr, "X " + lives, 146, 16, Graphics.TOP | Graphics.LEFT);
			textColor = -1;
			// Ammo above 99 is lowered to 99 for the selected weapon, and -1 is drawn with the
			// bitmap font's '{' glyph.
			if (ammo[selectedWeapon] > 99)
				ammo[selectedWeapon] = 99;
			if (ammo[selectedWeapon] == -1 || ammo[selectedWeapon] > 99)
				drawText(gr, "X {", 104, 9, Graphics.TOP | Graphics.LEFT);
			else
				drawText(gr, "X " + ammo[selectedWeapon], 104, 9, Graphics.TOP | Graphics.LEFT);
			textColor = -64;
		}
		// Every frame copies the cached bar and the portrait, then fills the last two rows.
		g.drawImage(hudImage, 0, 180, Graphics.TOP | Graphics.LEFT);
		g.drawImage(faceImage, 14, 176, Graphics.TOP | Graphics.LEFT);
		g.setColor(0xFFBB1122);
		g.fillRect(0, 207, 176, 2);
	}

	/**
	 * A press replaces heldKeys with this key's mask alone, so only the latest key is held. While
	 * inputLock counts down, presses and repeats are dropped.
	 */
	protected final void keyPressed(int key) {
		if (inputLock > 0)
			return;
		heldKeys = keyMask(key);
	}

	protected final void keyRepeated(int key) {
		if (inputLock > 0)
			return;
		heldKeys = keyMask(key);
	}

	/**
	 * If paint has already seen the key, its bit is cleared. Otherwise the key goes to keysSeen,
	 * so paint reports the tap for one frame and then clears it.
	 */
	protected final void keyReleased(int key) {
		if ((prevKeys & keyMask(key)) != 0)
			heldKeys &= ~keyMask(key);
		else
			keysSeen |= keyMask(key);
	}

	/**
	 * Convert raw MIDP key code to internal bitmask keys.
	 * Value 0 = unmapped key.
	 *
	 */
	private static int keyMask(int key) {
		// Negative device codes map to the low bits 1 to 256. Digits '0' to '9' map to 512,
		// doubling up to 262144, with '*' at 524288 and '#' at 1048576. The key layouts and menu
		// tests are ORs of these bits.
		switch (key) 
		{
		case -11:
			return 256;

		case -10:
			return 128;

		case -7:
			return 64;

		case -6:
			return 32;

		case -5:
			return 1;

		case -2:
			return 4;

		case -1:
			return 2;

		case -3:
			return 8;

		case -4:
			return 16;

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

		case '*':
			return 524288;

		case '#':
			return 1048576;
		}
		return 0;
	}

	/**
	 * After pauseGame, makes the canvas current again before asking for a repaint.
	 */
	public final void requestRepaint() {
		if (paused) 
		{
			paused = false;
			Display.getDisplay(cMIDlet.instance).setCurrent(this);
		}
		repaint();
	}

	public final void pauseGame() {
		paused = true;
	}

	/**
	 * Losing the screen during play opens the pause menu. If the menu was already open, its
	 * counter restarts so it is fully redrawn.
	 */
	protected final void hideNotify() {
		if (sceneState == 0) 
		{
			menuIndex = 0;
			stateCounter = 0;
			sceneState = 5;
		} else if (sceneState == 5) 
		{
			stateCounter = 0;
		}
		if (sceneState == 18)
			hudRedraw = 1;
	}

	protected final void showNotify() {
	}

	// Waits until millis ms have passed since lastTimeMillis
	private static final void waitMillis(long millis) 
	{
		while (System.currentTimeMillis() - lastTimeMillis < millis)
			Thread.yield();
	}

	/**
	 * lastTimeMillis marks the start of each frame, and the wait ends 50 ms after it, about 20
	 * frames a second; the logo scene runs without waiting. When playTimeRunning was set during
	 * the previous frame, that frame's length is added to stats[5] and the flag is cleared.
	 */
	public final void run() {
		sceneState = 8;
		frameCount = 0;
		do 
		{
			Thread.yield();
			if (inputLock > 0)
				inputLock--;
			long now = System.currentTimeMillis();
			if (playTimeRunning) 
			{
				stats[5] += (int) (now - lastTimeMillis);
				playTimeRunning = false;
			}
			lastTimeMillis = now;

			if (!paused) 
			{
				repaint();
				serviceRepaints();
			}

			if (sceneState != 8)
				waitMillis(50L);
			frameCount++;

		}
		while (sceneState != -1);
		// Reached when sceneState is -1, set by Exit or by event 3900.
		saveLoad(true);
		cMIDlet.instance.destroyApp(true);
	}

	/**
	 * Edge detection: held 16384 after 0 gives pressedKeys 16384 for one frame, then 0 while the
	 * key stays down. prevKeys is updated even while paused.
	 */
	protected final void paint(Graphics g) {
		pressedKeys = ~prevKeys & heldKeys;
		releasedKeys = prevKeys & ~heldKeys;
		prevKeys = heldKeys;

		if (paused)
			return;

		renderState(g);

		g.setColor(100, 100, 100);

		if (keysSeen != 0) 
			heldKeys = 0;

		keysSeen = 0;
	}

	/**
	 * Entry 15 of "/d" holds the bitmap font: 768 bytes of glyph rows (8 per glyph), then 96
	 * widths and 96 heights. It is read before "/text" is opened, because opening that pack
	 * replaces "/d".
	 */
	private void loadDialogue() {
		try 
		{
			loadResource("/d", true);
			byte data[] = readResource(15, false);
			System.arraycopy(data, 0, fontPixels, 0, 768);
			System.arraycopy(data, 768, charWidths, 0, 96);
			System.arraycopy(data, 864, charCounts, 0, 96);
			data = null;
		} catch (Exception e) 
		{
		}
	}

	/**
	 * Bitmap font of 96 glyphs starting at ' '. flags use the Graphics anchors 1 HCENTER, 2
	 * VCENTER, 8 RIGHT and 32 BOTTOM. Only the first line's width is
	 * measured, and centred or right-aligned later lines are re-aligned at each '\n'. A space is 3
	 * px; other glyphs take their width plus 1. Characters 1-3 change textColor until the end of
	 * the string, and the colour is restored on return.
	 */
	private static void drawText(Graphics g, String str, int x, int y, int flags) {
		int maxWidth = 0;
		int curHeight = 7;
		int penX = x;
		int penY = y;
		short savedColor = (short) textColor;
		if ((flags & (Graphics.HCENTER | Graphics.VCENTER | Graphics.RIGHT | Graphics.BOTTOM)) != 0) 
		{
			for (int j = 0; j < str.length(); j++) 
			{
				char c = str.charAt(j);
				if (c == '\n')
					curHeight += 7;
				else if (curHeight == 7)
					if (c == ' ')
						maxWidth += 3;
					else if (c >= ' ')
						maxWidth += charWidths[c - 32] + 1;
			}
			if ((flags & Graphics.RIGHT) != 0)
				penX -= maxWidth - 1;
			else if ((flags & Graphics.HCENTER) != 0) 
				penX -= maxWidth / 2;
			if ((flags & Graphics.BOTTOM) != 0)
				penY -= curHeight;
			else if ((flags & Graphics.VCENTER) != 0) 
				penY -= curHeight / 2;
		}
		for (int k = 0; k < str.length(); k++) 
		{
			int c = str.charAt(k);
			if (c == 32) 
			{
				penX += 3;
				continue;
			}
			if (c == 10) {
				penX = x;
				if ((flags & (Graphics.RIGHT | Graphics.HCENTER)) != 0) 
				{
					int nextLineWidth = 0;
					for (int j = k + 1; j < str.length(); j++) 
					{
						char c2 = str.charAt(j);
						if (c2 == '\n')
							break;
						if (c2 == ' ')
							nextLineWidth += 3;
						else if (c2 >= ' ')
							nextLineWidth += charWidths[c2 - 32] + 1;
					}
					if ((flags & Graphics.RIGHT) != 0)
						penX -= nextLineWidth - 1;
					else if ((flags & Graphics.HCENTER) != 0)
						penX -= nextLineWidth / 2;
				}
				penY += 7;
				continue;
			}
			if (c < 32) 
			{
				switch (c) 
				{
				default:
					break;

				case 1:
					textColor = -1;
					break;

				case 2:
					textColor = -64;
					break;

				case 3:
					textColor = -16;
					break;
				}
				continue;
			}
			c -= 32;
			byte charSize = charWidths[c];
			if (charSize == 0)
				continue;
			byte charHeight = charCounts[c];
			if (charHeight == 0)
				continue;
			int glyphStart = c * 8;
			// Each glyph row is one byte with bit 0 as the leftmost pixel. Set bits take textColor
			// as a 4444 ARGB pixel, and clear bits are 0, which is transparent.
			for (int ob = 0, count = 0; ob < charHeight; ob++) 
			{
				byte value = fontPixels[glyphStart + ob];
				for (int i = 1, o = 0; o < charSize; o++) 
				{
					pixelBuffer[count++] = (value & i) == 0 ? (short) 0 : (short) textColor;
					i += i;
				}
			}
			g.setClip(0, 0, 176, 208);
			g.clipRect(0, 0, 176, 208);
			DirectUtils.getDirectGraphics(g).drawPixels(pixelBuffer, true, 0, charSize, penX, penY, charSize, charHeight, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
			penX += charSize + 1;
		}
		textColor = savedColor;
	}

	/**
	 * Returns line n of text, counting from 0, or null past the last line, so callers count lines
	 * by calling with 0, 1, 2 until null. Codes 1 to 3 set textColor as a side effect and are
	 * dropped, and '}' is returned as '#'.
	 */
	private static String getLine(String text, int n) 
	{
		String line = "";
		int c = 0;
		for (int i = 0; i < text.length(); i++) 
		{
			char ch = text.charAt(i);
			if (ch == '\n') 
			{
				if (c == n)
					return line;
				c++;
				line = "";
				continue;
			}
			if (ch < ' ') 
			{
				switch (ch) 
				{
				default:
					break;

				case 1:
					textColor = -1;
					break;

				case 2:
					textColor = -13312;
					break;

				case 3:
					textColor = -256;
					break;
				}
				continue;
			}
			if (ch == '}')
				ch = '#';
			line += ch;		
		}

		if (line != "" && c == n)
			return line;
		else
			return null;
	}

	/**
	 * Creates 15 sounds. Sounds 0 to 5 come from entries 0-5 for two platform name prefixes and
	 * from entries 16-21 otherwise; sounds 6 to 14 come from entries 6-14. Format 1 is FORMAT_TONE
	 * and 5 is FORMAT_WAV in the Sound API. An exception stops the loop and leaves the later
	 * sounds null.
	 */
	private final void loadSounds() {
		int startSound = 0;
		try {
			sounds = new Sound[15];
			String model = System.getProperty("microedition.platform");
			if (model.startsWith("Nokia6600")
					|| model.startsWith("NokiaN-Gage"))
				startSound = 0;
			else
				startSound = 16;
			for (int i = 0; i < 15; i++)
				sounds[i] = new Sound(
						readResource(i >= 6 ? i : i + startSound, false),
						i >= 6 ? 5 : 1);

		} catch (Exception _ex) {
		}
	}

	private static final void stopSound() {
		try {
			sounds[lastSoundIndex].stop();
		} catch (Exception _ex) {
		}
	}

	/**
	 * Nothing starts while sound is off or any sound is playing. count is passed to play as the
	 * repeat count, and lastSoundIndex records the sound for stopSound.
	 */
	static final void playSound(int id, int count) {
		try {
			if (!soundEnabled)
				return;
			for (int i = 0; i < 15; i++) {
				if (sounds[i] == null || sounds[i].getState() != Sound.SOUND_PLAYING)
					continue;
				// some sound is playing
				return;
			}

			sounds[id].play(count);
			lastSoundIndex = id;
		} catch (Exception _ex) {
		}
	}

	/**
	 * Opens the named pack, which closes the previous one, and loads its entry 0 into a fresh
	 * bank; on failure the bank stays empty.
	 */
	private static void loadSpriteFrames(int index, String name) {
		byte data[] = null;
		SpriteFrames.instances[index] = new SpriteFrames(index);
		try {
			loadResource(name, true);
			data = readResource(0, false);
			SpriteFrames.instances[index].load(data, 0);
			data = null;
			System.gc();
		} catch (Exception _ex) {
		}
	}

	/**
	 * Clips to the 208x208 map image and trims the source when the destination region differs from
	 * the tile. Both callers pass matching regions, so the full 26x26 tile is drawn.
	 */
	private static final void drawTileRegion(Graphics g, DirectGraphics dg,
			int nx, int ny, int w, int h, short tile[], boolean alpha,
			int tileWidth, int x, int y, int width, int height, int manipulation,
			int format) {
		int ox = 0;
		int oy = 0;
		g.setClip(0, 0, 208, 208);
		g.clipRect(0, 0, 208, 208);
		if (nx - x > 0)
			ox = nx - x;
		if (ny - y > 0)
			oy = ny - y;
		if (x + width - (nx + w) > 0)
			width += (nx + w) - (x + width);
		if (y + height - (ny + h) > 0)
			height += (ny + h) - (y + height);
		dg.drawPixels(tile, alpha, ox + oy * tileWidth, tileWidth, nx, ny, width
				- ox, height - oy, manipulation, format);
	}

	/**
	 * Clipping to the w x h window and placing the image at dx, dy picks which part of img shows.
	 * The menu arrows and the map cache are drawn this way.
	 */
	private static final void blitRegion(Graphics g, int x, int y, int w, int h,Image img, int dx, int dy, int anchor) {
		g.setClip(x, y, w, h);
		g.clipRect(x, y, w, h);
		g.drawImage(img, dx, dy, anchor);
	}
}
