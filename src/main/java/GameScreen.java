import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class GameScreen extends GameCanvas implements Runnable {
    static boolean introShown;
    public static boolean chapterComplete = false;
    static Image backImage;
    static Graphics backGraphics;
    static boolean showStatus = true;
    static int idleFrames = 0;
    static String title = "";
    static short lastDeaths = 0;
    static int flashTimer = -1;
    static int noTarget = -2;
    static Random random = new Random();
    static boolean codeComplete = false;
    static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    static Font titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    static Font bigFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    static Font mediumFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    static long frameTicks;
    static int stateTimer = 0;
    static int blinkTimer = 0;
    static int progress = 0;
    static int screenState = 8;
    static int menuMode = 0;
    static boolean notStarted = true;
    static boolean hidden = false;
    static boolean scrolling = false;
    static boolean dialogOpen = false;
    static boolean fastMode = false;
    static int camX;
    static int camY;
    static int yOffset;
    static Image bigPicture;
    static Image smallPicture;
    static Image arrowIcon;
    static Actor camera;
    static Actor activeActor;
    static Actor playerActor;
    static Actor secondActor;
    static boolean secondActive;
    static int chapter = 1;
    static int maxChapter = 1;
    static byte[][] chapterPalettes = new byte[][]{{0, 1, 4, 9}, {2, 3, 4, 9}, {2, 3, 4, 9}, {0, 1, 8, 9}, {4, 5, 4, 9}, {4, 5, 8, 9}, {6, 7, 4, 9}};
    static byte[][] chapterPaletteBlocks = new byte[][]{{0, 1, 2, 2, 3, 2, 2, 2, 2, 3}, {2, 2, 0, 1, 3, 2, 2, 2, 2, 3}, {2, 2, 0, 1, 3, 2, 2, 2, 2, 3}, {0, 1, 2, 2, 2, 2, 2, 2, 2, 3}, {2, 2, 2, 2, 0, 1, 2, 2, 2, 3}, {2, 2, 2, 2, 0, 1, 2, 2, 2, 3}, {2, 2, 2, 2, 2, 2, 0, 1, 2, 3}};
    static int[] stats;
    static boolean bonusUnlocked = false;
    static int menuCursor;
    static int subMenuIndex;
    static int aboutIndex;
    static int spawnCount = 0;
    static int spawnCooldown = 70;
    static int spawnRate = 2;
    static int spawnMode = 0;
    static int[] ammo;
    static boolean[] weaponUnlocked;
    static int weaponIndex;
    static boolean[] carnageFlags = new boolean[]{false, false};
    static int[] playerPos = new int[]{0, 0};
    static boolean cameraLocked = false;
    static int actorFlags = 0;
    static int barHeight = 19;
    static int fadeAmount = 0;
    static int fadeSpeed = 0;
    static int lives = 5;
    static int killTimer = 0;
    static String[] soundOptions;
    static String[] mainMenuItems;
    static String[] modeItems;
    static String[] optionItems;
    static String[] pauseMenuItems;
    static String soundUnavailable;
    public static GameScreen instance;
    static String leftSoftLabel = "";
    static String rightSoftLabel = "";
    static String emptyLabel = "";
    static String backLabel = " ";
    static String previousLabel = "  ";
    static String nextLabel = "    ";
    static String selectLabel = "    ";
    static String menuLabel = "     ";
    static String resourcePath;
    static int resourceCount;
    static int[] resourceOffsets;
    static int resourceBase;
    static int[] resourceSizes;
    static int[] iconOffsets = new int[]{0, 263, 890, 1462};
    static int[] iconSizes = new int[]{263, 627, 572, 382};
    static int respawnX = -1;
    static int respawnY = -1;
    static boolean respawnFacing = false;
    static boolean snapCamera = false;
    static int loadIndex = 0;
    static int loadStep = 0;
    static int currentMessage = -1;
    static int textScroll;
    static int textPhase;
    static int textTimer;
    static int[] messageShown;
    static int pageIndex = 0;
    static int nextText = 0;
    static int spareCounter = 0;
    static String secretCode = "____";
    static int codeCursor;
    static String secretAnswer = "1984";
    static Actor[] actors = null;
    static int actorCount = 0;
    static int freeSlots = 0;
    static int playerSlot = -1;
    static int lastSlot = -1;
    static int tileCount = 0;
    static int tileWidth = 0;
    static int tileHeight = 0;
    static byte[] tileCollision = null;
    static byte[] tileSheetBytes;
    static int overlayCount = 0;
    static int overlayWidth = 0;
    static int overlayHeight = 0;
    static byte[] overlayCollision = null;
    static byte[] overlaySheetBytes;
    static Image[] tileImages = new Image[5];
    static short[] palette;
    static short[] overlayPalette;
    static int[] levelSheetIndex = new int[]{0, 1, -1, -1, 0, 1, 2, -1, 2, -1, -1, -1, 2, -1, 0, -1, 3, 4, -1, -1, 3, 4, -1, -1, 3, 4, 1, -1};
    static Image levelImage = null;
    static Graphics levelGraphics = null;
    static boolean levelDrawn = false;
    static int lastViewX = -132;
    static int lastViewY = -176;
    static int viewOffsetX;
    static int viewOffsetY;
    static int tileColumn;
    static int tileRow;
    static int[] sheetWidths = new int[]{48, 48, 80, 64, 48};
    static int[] sheetHeights = new int[]{48, 48, 64, 64, 48};
    static int paletteDestOffset = 41;
    static int[] paletteSourceOffsets = new int[]{101, 41, 149, 104, 41};
    static int[] paletteColorCounts = new int[]{16, 14, 32, 17, 16};
    static int levelCols = 0;
    static int levelRows = 0;
    static byte[] levelTiles = null;
    static byte[] overlayTiles = null;
    static String[] messages = null;
    static int[] messageTypes = null;
    static int scriptCommand = 0;
    static int spawnX = 0;
    static int spawnY = 0;
    static int scriptI;
    static int scriptCount;
    static int scriptPos = 0;
    static int[] scriptArgs;
    static int[] scriptParams;
    static byte[] scriptData;
    static int loadProgress = 0;
    static boolean loadDone = false;
    static int newViewX;
    static int newViewY;
    static int deltaX;
    static int deltaY;
    static int wrapShift;
    static boolean wrappedX;
    static boolean wrappedY;
    static int spriteCount = 0;
    static Image hudImage = null;
    static byte hudDrawn = 0;
    static Animation hudSprite;
    static int powerupIcon = 0;
    static int previousKeys = 0;
    static int pressedKeys = 0;
    static int releasedKeys = 0;
    static int heldKeys = 0;
    static int pendingKeys = 0;
    static int inputLock = 0;
    static boolean firstRun = true;
    static long lastFrameTime;
    static boolean timeAccrue;
    static boolean unusedFlag = false;
    static Graphics activeGraphics;
    static Image splashImage;
    static byte[] fontPalette = new byte[768];
    static byte[] fontWidths = new byte[96];
    static byte[] fontHeights = new byte[96];
    static Image[] fontImages = new Image[6];
    static short textColor = 0;
    static String errorText = null;
    static Exception lastException = null;
    static boolean musicFailed = false;
    static int bonusTimer = 0;
    static int bonusCount = 0;
    static long gameStartTime = 0L;
    static long lastSoundTime = 0L;
    static boolean soundOn = true;
    static boolean musicEnabled = true;
    static int playingIndex = -1;
    static int pendingIndex = -1;
    static Player[] players = new Player[10];
    long lastPlayTime;
    boolean soundNotAvailable = false;
    private boolean busy = false;
    static int currentTrack = -1;
    private static Player currentPlayer;
    // set when hideNotify stops the music, so showNotify starts it again
    private static boolean musicHidden;
    private static byte[][] midiTracks;
    static long startTime = 0L;
    static int gameTimer = 50;
    private static String playerStatus;
    private static boolean[] trackVolumeOn = new boolean[]{true, true, true, false, false, false, true, true, false, false};
    static int startupFrame = -1;
    static int[] stripeColors = new int[]{3355392, 6697728, 13395456, 16737843, 16777215, 16777215, 16777215, 16777215};
    static int[] starPositions = new int[320];

    GameScreen() {
        super(false);
        instance = this;
        Display.getDisplay(cMIDlet.instance).setCurrent(this);
        (new Thread(this)).start();
        this.setFullScreenMode(true);
        backImage = Image.createImage(132, 176);
        backGraphics = backImage.getGraphics();
    }

    static void setSoftKeys(String leftText, String rightText) {
        leftSoftLabel = leftText;
        rightSoftLabel = rightText;
    }

    static boolean loadResourceIndex(String path) {
        resourcePath = path;
        try {
            InputStream stream = random.getClass().getResourceAsStream(path);
            resourceCount = stream.read() & 255;
            resourceCount += (stream.read() & 255) << 8;
            resourceBase = 2 + 4 * resourceCount;
            resourceOffsets = new int[resourceCount];
            resourceSizes = new int[resourceCount];

            for (int i = 0; i < resourceCount; ++i) {
                resourceOffsets[i] = stream.read() & 255;
                resourceOffsets[i] += (stream.read() & 255) << 8;
                resourceOffsets[i] += (stream.read() & 255) << 16;
                resourceOffsets[i] += (stream.read() & 255) << 24;
                if (i != 0) {
                    resourceSizes[i - 1] = resourceOffsets[i] - resourceOffsets[i - 1];
                }
            }

            stream.close();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    static byte[] readResource(int index) {
        if (index >= 0 && index < resourceCount) {
            InputStream stream = null;
            byte[] data = null;

            try {
                stream = random.getClass().getResourceAsStream(resourcePath);
                stream.skip(resourceOffsets[index] + resourceBase);
                data = new byte[resourceSizes[index]];
                new DataInputStream(stream).readFully(data);
                stream.close();
            } catch (Exception ex) {
            }

            return data;
        } else {
            return null;
        }
    }

    static Image loadIcon(int index) {
        InputStream stream = null;
        byte[] data = null;

        try {
            stream = random.getClass().getResourceAsStream("/i");
            stream.skip(iconOffsets[index]);
            data = new byte[iconSizes[index]];
            new DataInputStream(stream).readFully(data);
            stream.close();
        } catch (Exception ex) {
        }

        Image img = null;

        try {
            img = Image.createImage(data, 0, iconSizes[index]);
        } catch (Exception ex) {
        }

        return img;
    }

    private void initStrings() {
        title = "\u0002CARNAGE MODE";
        soundOptions = new String[2];
        soundOptions[0] = "Sound On";
        soundOptions[1] = "Sound Off";
        mainMenuItems = new String[6];
        mainMenuItems[0] = "Continue";
        mainMenuItems[1] = "Start";
        mainMenuItems[2] = "Secret Code";
        mainMenuItems[3] = "Options";
        mainMenuItems[4] = "About";
        mainMenuItems[5] = "Exit";
        modeItems = new String[2];
        modeItems[0] = "Normal mode";
        modeItems[1] = "Carnage mode";
        optionItems = new String[3];
        optionItems[0] = soundOptions[0];
        optionItems[1] = "Help";
        optionItems[2] = "Back";
        pauseMenuItems = new String[4];
        pauseMenuItems[0] = "Resume";
        pauseMenuItems[1] = soundOptions[0];
        pauseMenuItems[2] = "Menu";
        pauseMenuItems[3] = "Exit";
        soundUnavailable = "Sound N/A";
        leftSoftLabel = "";
        rightSoftLabel = "";
        emptyLabel = "";
        backLabel = "Back";
        previousLabel = "Previous";
        nextLabel = "Next";
        selectLabel = "Select";
        menuLabel = "Menu";
    }

    private void initCharacters() {
        Animation.instances = new Animation[22];

        for (int i = 0; i < 22; ++i) {
            Animation.instances[i] = new Animation(i);
        }

        loadResourceIndex("/s");
        Animation.instances[17].load(17, 19);
        Animation.instances[18].load(18, 19);
        Animation.instances[10].load(10, 19);
    }

    private void runLoadStep() {
        switch (loadStep) {
            case 0:
                this.initStrings();
                saveProgress(false);
                if (soundOn) {
                    pauseMenuItems[1] = soundOptions[0];
                    optionItems[0] = soundOptions[0];
                } else {
                    pauseMenuItems[1] = soundOptions[1];
                    optionItems[0] = soundOptions[1];
                }

                if (soundNotAvailable) {
                    optionItems[0] = soundUnavailable;
                    pauseMenuItems[1] = soundUnavailable;
                }

                progress = 5;
                break;
            case 6:
                midiTracks = new byte[10][];
                int track = 0;

                try {
                    for (; track < 10; ++track) {
                        String path = "/" + track + ".mid";

                        InputStream stream = random.getClass().getResourceAsStream(path);
                        if (track != 3) {
                            midiTracks[track] = new byte[500];
                        } else {
                            midiTracks[track] = new byte[3000];
                        }

                        stream.read(midiTracks[track]);
                        stream.close();
                    }
                    break;
                } catch (Exception ex) {
                    System.out.println("sdfsd");
                    break;
                }
            case 7:
                loadResourceIndex("/s");
                progress = 5;
                break;
            case 8:
                try {
                    int loaded = 0;
                    int sprite = loadIndex;
                    if (sprite < 19) {
                        if (Animation.instances[sprite].images == null) {
                            Animation.instances[sprite].load(sprite, 19);
                        }

                        loaded = loaded + resourceSizes[sprite];
                        progress = 5 + (sprite + 1) * 60 / 19;
                        --loadStep;
                        ++loadIndex;
                    }
                    break;
                } catch (Exception ex) {
                    break;
                }
            case 9:
                loadActorSprite(20, "/jones");
                progress = 75;
                break;
            case 10:
                loadActorSprite(19, "/XIII");
                this.tick();
                progress = 85;
                break;
            case 11:
                loadResourceIndex("/d");
                progress = 90;
                break;
            case 12:
                levelImage = Image.createImage(144, 112);
                levelGraphics = levelImage.getGraphics();
                progress = 93;
                break;
            case 13:
                actors = new Actor[512];
                camera = new Actor();
                playerActor = new Actor(1, 19, camera, 0, 0, 0, 2, null);
                secondActor = new Actor(1, 20, camera, 0, 0, 0, 1, null);
                activeActor = playerActor;
                stats = new int[6];
                ammo = new int[4];
                weaponUnlocked = new boolean[4];
                resetWeapons();
                lastFrameTime = System.currentTimeMillis();
                progress = 99;
                break;
            case 14:
                messageShown = new int[24];

                for (int i = 0; i < 24; ++i) {
                    messageShown[i] = 0;
                }

                menuCursor = maxChapter <= 1 ? 1 : 0;
                progress = 108;
                loadStep = 99;
                break;
            case 108:
                pressedKeys = 0;
                inputLock = 6;
                stateTimer = 0;
                screenState = 4;
                setSoftKeys(previousLabel, nextLabel);
                playMusic(3);
                break;
            default:
                break;
        }

        if (loadStep < 108) {
            ++loadStep;
        }

    }

    static void showMessage(int index) {
        if (messageShown[index] > 0) {
            return;
        }
        messageShown[index] = 1;
        currentMessage = index;
        textScroll = 0;
        textPhase = 1;
        if (messageTypes[currentMessage] != 7) {
            screenState = 18;
        } else {
            screenState = 20;
        }
        dialogOpen = true;
        textTimer = 0;

        int lines = 3;
        for (int i = 0; i < messages[currentMessage].length(); ++i) {
            if (messages[currentMessage].charAt(i) == '\n') {
                ++lines;
            }
        }
        barHeight = lines * 7 + 4 >> 1;

        if (playerActor.animIndex == 1 || playerActor.animIndex == 5
                || playerActor.animIndex == 11) {
            playerActor.setAnim(0);
        }
        if (secondActor.animIndex == 1) {
            secondActor.setAnim(0);
        }
    }

    static void updateCamera(int targetX, int targetY) {
        int wrapW = 32768;
        int wrapH = 24576;

        while (targetX > -camX + wrapW) {
            camX -= wrapW;
        }
        while (targetX < -camX) {
            camX += wrapW;
        }
        while (targetY > -camY + wrapH) {
            camY -= wrapH;
        }
        while (targetY < -camY) {
            camY += wrapH;
        }

        camera.posX = camX;
        camera.posY = camY;
    }

    private void drawLivesHud(Graphics graphics) {
        graphics.setClip(0, 0, 132, 176);
        graphics.setColor(-5500388);
        graphics.fillRect(0, 0, 132, 176);
        graphics.setColor(-9830393);
        graphics.fillRect(0, 16 + Offset.offset + 7, 132, 32);
        Animation.get(17).draw(graphics, 0, 57, 153, 0);
        drawStyledText(graphics, "x " + lives, 71, 130 + Offset.offset + 17, (short) 4, (short) 3, Graphics.TOP | Graphics.LEFT);
    }

    private void drawSecretCode(Graphics graphics) {
        char[] chars = secretCode.toCharArray();
        if ((pressedKeys & 128) != 0) {
            screenState = 4;
            menuMode = 0;
            setSoftKeys(previousLabel, nextLabel);
            return;
        }
        if (carnageFlags[0]) {
            if (secretCode.compareTo(secretAnswer) == 0) {
                menuCursor = 1;
                maxChapter = 7;
            }

            waitUntil(1000L);
            if (rightSoftLabel != "Back") {
                setSoftKeys(previousLabel, nextLabel);
            }

            screenState = 4;
            menuMode = 0;
            return;
        }
        graphics.setColor(-5500388);
        graphics.fillRect(0, 0, 132, 176);
        ++stateTimer;
        graphics.setColor(-9830393);
        graphics.fillRect(0, 41, 132, 46);
        graphics.setClip(1, 156, 132, 20);
        drawText(graphics, "BACK", 21, 174, Graphics.BOTTOM | Graphics.LEFT);
        graphics.setClip(0, 0, 132, 176);
        graphics.setFont(smallFont);
        graphics.setColor(-214524);
        graphics.drawString("ENTER THE", 66, 45, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString("SECRET CODE:", 66, 57, Graphics.TOP | Graphics.HCENTER);
        if (pressedKeys >= 2048 && pressedKeys <= 1048576) {
            // the digit key masks start at 2048 for '0', one bit per digit
            chars[codeCursor] = '0';
            for (pressedKeys >>= 12; pressedKeys > 0; ++chars[codeCursor]) {
                pressedKeys >>= 1;
            }

            secretCode = new String(chars);
            ++codeCursor;
        }

        if (codeComplete) {
            waitUntil(1000L);
            --codeCursor;
            graphics.setColor(-9830393);
            graphics.fillRect(0, 41, 132, 46);
            String answer = secretCode.compareTo(secretAnswer) == 0 ? "CARNAGE MODE !" : "WRONG CODE !";
            graphics.setColor(-214524);
            graphics.drawString(answer, 66, 60, Graphics.TOP | Graphics.HCENTER);
            carnageFlags[0] = true;
            carnageFlags[1] = true;
            Animation.instances[19] = null;
            Animation.instances[20] = null;
            codeComplete = false;
            return;
        }

        if (codeCursor >= chars.length) {
            codeComplete = true;
        } else {
            codeComplete = false;
        }

        if ((stateTimer & 3) >= 2 && !codeComplete) {
            chars[codeCursor] = ' ';
        }

        int x0 = 39;

        for (int i = 0; i < chars.length; ++i) {
            graphics.setColor(-214524);
            graphics.drawString("" + chars[i], x0, 74, Graphics.TOP | Graphics.LEFT);
            x0 += 16;
        }
    }

    private static void drawChapterLoading(Graphics graphics) {
        graphics.setClip(0, 0, 132, 176);
        graphics.setColor(-5500388);
        graphics.fillRect(14, 38 + Offset.offset + 7, 102, 5);
        graphics.setColor(16760064);
        if (loadProgress >= 10000) {
            loadProgress = 10000;
        }

        graphics.fillRect(15, 39 + Offset.offset + 7, loadProgress / 100, 3);
        drawText(graphics, "CHAPTER " + chapter, 66, 19 + Offset.offset + 7, Graphics.TOP | Graphics.HCENTER);
        drawText(graphics, "LOADING...", 66, 29 + Offset.offset + 7, Graphics.TOP | Graphics.HCENTER);
        setSoftKeys(emptyLabel, emptyLabel);
    }

    private void drawStartIntro(Graphics graphics) {
        introShown = true;
        if (pressedKeys == 0 && stateTimer++ <= 75) {
            this.drawLivesHud(graphics);
            textColor = 4;
            drawText(graphics, messages[nextText + pageIndex], 66, 30 + Offset.offset, Graphics.TOP | Graphics.HCENTER);
            setSoftKeys(emptyLabel, emptyLabel);
        } else {
            System.gc();
            inputLock = 6;
            screenState = 0;
            setSoftKeys(emptyLabel, menuLabel);
        }
    }

    private void updateDialog(Graphics graphics) {
        Offset.offset = 30;
        if ((pressedKeys & 384) != 0) {
            scrolling = false;
            dialogOpen = false;
            inputLock = 6;
            menuCursor = 0;
            stateTimer = 0;
            screenState = 5;
            keyReleased(-6);
            keyReleased(-7);
            textPhase = 0;
            return;
        }
        if ((++textTimer > 4 && pressedKeys != 0 || textTimer > messages[currentMessage].length() << 1)
                && textScroll > 3 * barHeight / 5) {
            textPhase = 0;
        }

        if (textPhase == 0) {
            if (textScroll >= 6) {
                textScroll -= 6;
            } else {
                scrolling = false;
                dialogOpen = false;
                inputLock = 6;
                screenState = 0;
            }
        } else if (textScroll <= barHeight - 6) {
            textScroll += 6;
        } else {
            textScroll = barHeight;
        }

        if (messageTypes[currentMessage] != 7) {
            this.renderFrame(graphics);
            this.drawTextBox(graphics);
        } else {
            hudDrawn = 0;
        }
    }

    private void drawLoadingScreen(Graphics graphics) {
        this.runLoadStep();
        this.drawMenuScreen(graphics, stateTimer);
        setSoftKeys(emptyLabel, emptyLabel);
        if (loadStep > 6) {
            graphics.setClip(0, 0, 132, 176);
            graphics.setColor(-5500388);
            graphics.fillRect(9, 107 + Offset.offset + 12, 109, 5);
            graphics.setColor(16760064);
            graphics.fillRect(10, 108 + Offset.offset + 12, progress, 3);
            textColor = 4;
            drawText(graphics, "Loading...", 66, 111 + Offset.offset, Graphics.TOP | Graphics.HCENTER);
        }

        ++stateTimer;
    }

    private void drawChapterFade(Graphics graphics) {
        if (stateTimer < 15) {
            stateTimer = 15;
        }

        if (stateTimer == 15) {
            resetLevel(true);
            bigPicture = null;
            smallPicture = null;
            ++stateTimer;
        } else if (stateTimer++ < 15) {
            graphics.setClip(0, 0, 132, 176);
            graphics.setColor((stateTimer * 255 / 15) << 24);
            graphics.fillRect(0, 0, 132, 176);
        } else {
            setSoftKeys(emptyLabel, emptyLabel);
            stateTimer = 0;
            inputLock = 6;
            if (maxChapter <= chapter && maxChapter < 7) {
                ++maxChapter;
            }

            if (chapter == 8) {
                chapter = 1;
                screenState = 4;
                menuCursor = 1;
                if (carnageFlags[1]) {
                    this.unlockCarnage();
                    pressedKeys = 0;
                } else if (bonusUnlocked) {
                    menuMode = 2;
                    setSoftKeys(previousLabel, nextLabel);
                } else {
                    menuMode = 0;
                    setSoftKeys(previousLabel, nextLabel);
                }
            } else {
                ++chapter;
                screenState = 10;
                bonusUnlocked = false;
                if (chapter == 8) {
                    bonusUnlocked = true;
                }
            }

            resetWeapons();
            playMusic(3);
        }
    }

    private void drawLevelStart(Graphics graphics) {
        if (stateTimer == 0) {
            loadProgress = 0;
        }

        ++stateTimer;
        this.drawLivesHud(graphics);
        drawChapterLoading(graphics);
        if (stateTimer == 1) {
            bigPicture = null;
            smallPicture = null;

            for (int i = 0; i < 24; ++i) {
                messageShown[i] = 0;
            }

            loadProgress = 200;
        } else if (stateTimer == 2) {
            loadProgress = 400;
            lastFrameTime = System.currentTimeMillis();

            for (int j = 0; j < 6; ++j) {
                stats[j] = 0;
            }
            lastDeaths = 0;

            levelTiles = null;
            hudImage = null;
            hudDrawn = 0;
            messages = null;
            currentMessage = 0;
            levelImage = null;
            levelGraphics = null;
            loadLevel();
            loadMessages(21 + chapter - 1);
            screenState = 21;
            loadDone = false;
            setSoftKeys(emptyLabel, emptyLabel);
            System.gc();
        }
    }

    private void drawLevelReady(Graphics graphics) {
        if (!loadDone) {
            runScript(false);
            drawChapterLoading(graphics);
            setSoftKeys(emptyLabel, emptyLabel);
        } else {
            hudImage = Image.createImage(132, 50);
            saveProgress(true);
            playMusic(4);
            inputLock = 6;
            pageIndex = 0;
            stateTimer = 0;
            screenState = 9;
        }
    }

    private void drawLevelComplete(Graphics graphics) {
        showStatus = true;
        textColor = 4;
        ++stateTimer;
        graphics.setColor(-5500388);
        graphics.fillRect(0, 0, 132, 176);
        graphics.setFont(titleFont);
        drawText(graphics, nextLabel, 113, 174, Graphics.BOTTOM | Graphics.RIGHT);
        graphics.setClip(0, 0, 132, 176);
        drawOutlinedText(graphics, "WELL DONE!", 43, 47, -1, -9830393, Graphics.TOP | Graphics.HCENTER);
        graphics.setColor(-35021);
        graphics.fillRect(84, 46, 36, 83);
        if (bigPicture == null) {
            bigPicture = loadIcon(2);
        }

        if (bigPicture != null) {
            graphics.drawImage(bigPicture, 77, 54, Graphics.TOP | Graphics.LEFT);
        }

        graphics.setFont(smallFont);
        int seconds = stats[5] / 1000;
        int minutes = seconds / 60;
        int secs = seconds % 60;
        drawOutlinedText(graphics, "Debriefing:", 39, 80, -214524, -9830393, Graphics.TOP | Graphics.HCENTER);
        drawStyledText(graphics, "ENEMIES KILLED: " + stats[1], 12, 102, (short) 4, (short) 3, Graphics.TOP | Graphics.LEFT);
        drawStyledText(graphics, "BULLETS SHOT: " + stats[0], 12, 111, (short) 4, (short) 3, Graphics.TOP | Graphics.LEFT);
        drawStyledText(graphics, "TIME: " + (minutes / 10 % 10) + "" + (minutes % 10) + ":" + (secs / 10 % 10) + "" + (secs % 10), 12, 122, (short) 4, (short) 3, Graphics.TOP | Graphics.LEFT);
        setSoftKeys(emptyLabel, nextLabel);
        if ((pressedKeys & 66433) != 0 || stateTimer > 75) {
            if (chapter == 8) {
                stateTimer = 0;
                if (bonusUnlocked) {
                    screenState = 17;
                    inputLock = 6;
                } else {
                    screenState = 16;
                }
            } else {
                screenState = 3;
                stateTimer = 0;
            }
        }
    }

    private void drawEnding(Graphics graphics) {
        if (stateTimer++ == 0) {
            resetLevel(true);
            levelImage = null;
            levelGraphics = null;
            loadActorSprite(19, "/XIII");
            loadActorSprite(20, "/jones");
            playerActor.sheet = Animation.get(19);
            playerActor.setAnim(1);
            playerActor.flags &= -16777217;
            playerActor.parent = null;
            playerActor.posX = 16896;
            playerActor.posY = 43008;
            loadResourceIndex("/d");
            loadMessages(11);
        }

        graphics.setColor(-5500388);
        graphics.fillRect(0, 0, 132, 176);
        playerActor.drawPlain(graphics);
        textColor = 4;
        drawText(graphics, messages[0], 66, 72, Graphics.VCENTER | Graphics.HCENTER);
        if (pressedKeys != 0) {
            menuMode = 0;
            screenState = 6;
            loadResourceIndex("/d");
            loadMessages(10);
            chapter = 1;
            stateTimer = 0;
        }
    }

    private void updateMenuConfirm(Graphics graphics) {
        if ((pressedKeys & 128) != 0) {
            screenState = 4;
            menuMode = 0;
            setSoftKeys(previousLabel, nextLabel);
        }

        if ((pressedKeys & 256) != 0) {
            screenState = 5;
            graphics.setColor(6488064);
            graphics.fillRect(1, 168, 130, 8);
            this.drawHud(graphics);
        }
    }

    private void updateExitConfirm(Graphics graphics) {
        if ((pressedKeys & 128) != 0) {
            screenState = -1;
        }

        if ((pressedKeys & 256) != 0) {
            screenState = 5;
            graphics.setColor(6488064);
            graphics.fillRect(1, 168, 130, 8);
            this.drawHud(graphics);
        }
    }

    private void drawYesNo(Graphics graphics) {
        graphics.setColor(-1062464740);
        graphics.fillRect(1, 168, 130, 8);
        short savedColor = textColor;
        textColor = 4;
        drawText(graphics, "Yes", 15, 169, Graphics.TOP | Graphics.LEFT);
        drawText(graphics, "No", 117, 169, Graphics.TOP | Graphics.RIGHT);
        textColor = savedColor;
    }

    private void drawPauseMenu(Graphics graphics) {
        Offset.offset = 30;
        ++stateTimer;
        if (soundOn) {
            optionItems[0] = soundOptions[0];
            pauseMenuItems[1] = soundOptions[0];
        } else {
            optionItems[0] = soundOptions[1];
            pauseMenuItems[1] = soundOptions[1];
        }

        if (soundNotAvailable) {
            optionItems[0] = soundUnavailable;
            pauseMenuItems[1] = soundUnavailable;
        }

        int menuX = 21;
        int menuY = 61 + Offset.offset;
        if ((pressedKeys & 8194) != 0) {
            graphics.setClip(0, 0, 132, 176);
            graphics.setFont(smallFont);
            drawOutlinedText(graphics, pauseMenuItems[menuCursor], menuX + 20, menuY + (menuCursor - 3) * 13, -214524, 6946823, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(-214524);
            graphics.fillRect(menuX + 9, menuY + 2 + (menuCursor - 3) * 13, 4, 4);
            --menuCursor;
            if (menuCursor < 0) {
                menuCursor = 3;
            }
        } else if ((pressedKeys & 524292) != 0) {
            graphics.setClip(0, 0, 132, 176);
            graphics.setFont(smallFont);
            drawOutlinedText(graphics, pauseMenuItems[menuCursor], menuX + 20, menuY + (menuCursor - 3) * 13, -214524, 6946823, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(-214524);
            graphics.fillRect(menuX + 9, menuY + 2 + (menuCursor - 3) * 13, 4, 4);
            ++menuCursor;
            if (menuCursor > 3) {
                menuCursor = 0;
            }
        } else if ((pressedKeys & 65537) != 0) {
            keyReleased(-6);
            keyReleased(-7);
            inputLock = 5;
            if (menuCursor == 0) {
                hudDrawn = 0;
                this.drawHud(graphics);
                screenState = 0;
                setSoftKeys(emptyLabel, menuLabel);
                saveProgress(true);
            } else if (menuCursor == 1) {
                soundOn = !soundOn;
            } else if (menuCursor == 2) {
                this.drawYesNo(graphics);
                screenState = 23;
            } else if (menuCursor == 3) {
                this.drawYesNo(graphics);
                screenState = 24;
            }

            if (menuCursor != 1) {
                menuCursor = menuMode == 0 && maxChapter <= 1 ? 1 : 0;
            }

            stateTimer = 0;
            return;
        }

        if (stateTimer == 1) {
            levelDrawn = false;
            graphics.setClip(0, 0, 132, 176);
            graphics.setColor(-1062464740);
            graphics.fillRect(menuX + 1, 17 + Offset.offset, 87, 60);
            graphics.setColor(-1057963520);
            graphics.drawRect(menuX, 17 + Offset.offset, 88, 60);
            graphics.setFont(smallFont);
            graphics.setClip(0, 0, 132, 176);

            for (int i = 0; i < 4; ++i) {
                if (i != menuCursor) {
                    drawOutlinedText(graphics, pauseMenuItems[i], menuX + 20, menuY + (i - 3) * 13, -214524, 6946823, Graphics.TOP | Graphics.LEFT);
                    graphics.fillRect(menuX + 9, menuY + 2 + (i - 3) * 13, 4, 4);
                } else {
                    graphics.setColor(-1);
                    graphics.fillRect(menuX + 9, menuY + 2 + (menuCursor - 3) * 13, 4, 4);
                    graphics.setFont(smallFont);
                    graphics.setColor(-1);
                    drawOutlinedText(graphics, pauseMenuItems[menuCursor], menuX + 20, menuY + (menuCursor - 3) * 13, -1, 6946823, Graphics.TOP | Graphics.LEFT);
                }
            }

            setSoftKeys(emptyLabel, selectLabel);
        } else {
            graphics.setColor(-1);
            graphics.fillRect(menuX + 9, menuY + 2 + (menuCursor - 3) * 13, 4, 4);
            graphics.setFont(smallFont);
            graphics.setColor(-1);
            graphics.drawString(pauseMenuItems[menuCursor], menuX + 20, menuY + (menuCursor - 3) * 13, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void drawAbout(Graphics graphics) {
        int arrowBase = 140 + (17 - arrowIcon.getHeight() >> 1);
        ++stateTimer;
        if ((pressedKeys & 65541) != 0) {
            screenState = 4;
            menuMode = 0;
            stateTimer = 0;
        } else if ((pressedKeys & 32904) != 0) {
            --aboutIndex;
            if (aboutIndex < 0) {
                aboutIndex = 0;
            }

            stateTimer = 1;
        } else if ((pressedKeys & 131344) != 0) {
            ++aboutIndex;
            if (aboutIndex >= messages.length) {
                aboutIndex = messages.length - 1;
            }

            stateTimer = 1;
        }

        graphics.setColor(-5500388);
        graphics.fillRect(0, 0, 132, 176);
        graphics.setColor(6946823);
        graphics.fillRect(0, 118, 132, 17);
        int arrowY = 118 + (17 - arrowIcon.getHeight() >> 1);
        if (aboutIndex != 0) {
            graphics.setClip(1, arrowY, 9, 11);
            graphics.drawImage(arrowIcon, -68, arrowY, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(1, 156, 132, 20);
        }

        if (aboutIndex < messages.length - 1) {
            graphics.setClip(122, arrowY, 9, 11);
            graphics.drawImage(arrowIcon, 44, arrowY, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(1, 156, 132, 20);
        }

        graphics.setClip(0, 0, 132, 176);
        graphics.setColor(-214524);
        graphics.setFont(smallFont);
        graphics.drawString("ABOUT", 65, 121, Graphics.TOP | Graphics.HCENTER);
        textColor = 4;
        int versionPos = messages[aboutIndex].indexOf("%ver%");
        if (versionPos > 0) {
            messages[aboutIndex] = messages[aboutIndex].substring(0, versionPos).concat("v " + cMIDlet.instance.getAppProperty("MIDlet-Version")).concat(messages[aboutIndex].substring(versionPos + 5));
        }

        drawText(graphics, messages[aboutIndex], 66, 64, Graphics.VCENTER | Graphics.HCENTER);
        if ((blinkTimer & 6) == 0) {
            drawText(graphics, "\u00025 TO EXIT", 67, arrowBase - 12 - 24, Graphics.TOP | Graphics.HCENTER);
        }

        if (blinkTimer > 100) {
            blinkTimer = 0;
        } else {
            ++blinkTimer;
        }
    }

    private void drawHelp(Graphics graphics) {
        int arrowBase = 140 + (17 - arrowIcon.getHeight() >> 1);
        ++stateTimer;
        if ((pressedKeys & 65541) != 0) {
            screenState = 4;
            menuMode = 1;
            stateTimer = 0;
        } else if ((pressedKeys & 32904) != 0) {
            --aboutIndex;
            if (aboutIndex < 0) {
                aboutIndex = 0;
            }

            stateTimer = 1;
        } else if ((pressedKeys & 131344) != 0) {
            ++aboutIndex;
            if (aboutIndex >= messages.length) {
                aboutIndex = messages.length - 1;
            }

            stateTimer = 1;
        }

        graphics.setColor(-5500388);
        graphics.fillRect(0, 0, 132, 176);
        graphics.setColor(6946823);
        graphics.fillRect(0, 125, 132, 17);
        int arrowY = 118 + (17 - arrowIcon.getHeight() >> 1);
        if (aboutIndex != 0) {
            graphics.setClip(4, arrowY + 7, 9, 11);
            graphics.drawImage(arrowIcon, -65, arrowY + 7, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(1, 156, 132, 20);
        }

        if (aboutIndex < messages.length - 1) {
            graphics.setClip(119, arrowY + 7, 9, 11);
            graphics.drawImage(arrowIcon, 41, arrowY + 7, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(1, 156, 132, 20);
        }

        graphics.setClip(0, 0, 132, 176);
        textColor = 4;
        drawText(graphics, messages[aboutIndex], 66, 64, Graphics.VCENTER | Graphics.HCENTER);
        if ((blinkTimer & 6) == 0) {
            drawText(graphics, "\u00025 TO EXIT", 67, arrowBase - 12 + 15, Graphics.TOP | Graphics.HCENTER);
        }

        if (blinkTimer > 100) {
            blinkTimer = 0;
        } else {
            ++blinkTimer;
        }
    }

    private void drawTitleScreen(Graphics graphics) {
        switch (stateTimer) {
            case 0:
                stateTimer = 7;
            case 7:
                loadFont();
                actorFlags = 0;
                graphics.setColor(-5500388);
                graphics.fillRect(0, 0, 132, 176);
                loadMessages(7 + actorFlags);
                drawText(graphics, messages[0], 66, Offset.offset + (176 - Offset.offset) / 2 + 1, Graphics.VCENTER | Graphics.HCENTER);
                ++actorFlags;
                waitUntil(1000L);
                break;
            case 30:
                Offset.offset = 23;
                graphics.setColor(-5500388);
                graphics.fillRect(0, 0, 132, 176);
                loadMessages(7 + actorFlags);
                graphics.setFont(smallFont);

                for (int i = 0; i < 5; ++i) {
                    drawOutlinedText(graphics, messages[i], 66, 24 + i * 14 + Offset.offset, -214524, -7405568, Graphics.TOP | Graphics.HCENTER);
                }

                drawOutlinedText(graphics, messages[5].toLowerCase(), 66, 94 + Offset.offset, -214524, -7405568, Graphics.TOP | Graphics.HCENTER);
                ++actorFlags;
                break;
            default:
                break;
        }

        ++stateTimer;
        if (stateTimer == 35) {
            bigPicture = null;
            smallPicture = null;
            screenState = 1;
            setSoftKeys(emptyLabel, emptyLabel);
            stateTimer = 0;
            this.initCharacters();
            loadResourceIndex("/d");
        }
    }

    private void drawState(Graphics graphics) {
        Offset.offset = 0;
        graphics.setClip(0, 0, 132, 176);
        switch (screenState) {
            case 0:
                this.updateMainGame(graphics);
                break;
            case 1:
                this.drawLoadingScreen(graphics);
                break;
            case 3:
                chapterComplete = false;
                this.drawLevelStart(graphics);
                break;
            case 4:
                this.drawMainMenu(graphics);
                break;
            case 5:
                this.drawPauseMenu(graphics);
                break;
            case 6:
                this.drawAbout(graphics);
                break;
            case 8:
                this.drawTitleScreen(graphics);
                break;
            case 9:
                this.drawStartIntro(graphics);
                break;
            case 10:
                this.drawLevelComplete(graphics);
                break;
            case 11:
                ++stateTimer;
                if (stateTimer <= 150 && pressedKeys == 0) {
                    break;
                }

                screenState = 4;
                break;
            case 13:
                this.drawHelp(graphics);
                break;
            case 16:
                this.drawChapterFade(graphics);
                break;
            case 17:
                this.drawEnding(graphics);
                break;
            case 18:
            case 20:
                this.updateDialog(graphics);
                break;
            case 19:
                this.drawSecretCode(graphics);
                break;
            case 21:
                this.drawLevelReady(graphics);
                break;
            case 22:
                drawIntroAnim();
                break;
            case 23:
                this.updateMenuConfirm(graphics);
                break;
            case 24:
                this.updateExitConfirm(graphics);
                break;
            case 25:
                return;
            default:
                break;
        }

        if (flashTimer >= 0) {
            --flashTimer;
            setSoftKeys(emptyLabel, emptyLabel);
            int alpha = 255 * (2 - flashTimer) / 2;
            if (alpha > 255) {
                alpha = 255;
            }

            graphics.setClip(0, 0, 132, 176);
            if (screenState != 11) {
                graphics.setColor(alpha << 24 | 0xac121c);
                graphics.fillRect(0, 0, 132, 176);
            }

            if (lives >= 1) {
                introShown = false;
                drawOutlinedText(graphics, "DON'T GET", 66, 49, -1, -16777216, Graphics.TOP | Graphics.HCENTER);
                drawOutlinedText(graphics, "YOURSELF KILLED !!", 66, 64, -1, -16777216, Graphics.TOP | Graphics.HCENTER);
                textColor = 4;
                drawText(graphics, "Loading...", 66, 130, Graphics.TOP | Graphics.HCENTER);
                loadProgress = 400;
                loadDone = false;
            } else if (screenState != 9 && screenState != 11) {
                drawOutlinedText(graphics, "GAME OVER", 66, 82, -1, -16777216, Graphics.TOP | Graphics.HCENTER);
                screenState = 11;
                stateTimer = 0;
            }
        }
    }

    public static final boolean hasNearbyEnemy() {
        for (int i = 0; i < actorCount; ++i) {
            if (actors[i] != null && (actors[i].kind & 65536) != 0 && actors[i].hasCollision(0)
                    && Math.abs((actors[playerSlot].posY >> 8) - (actors[i].posY >> 8)) < 50
                    && Math.abs((actors[playerSlot].posX >> 8) - (actors[i].posX >> 8)) < 100
                    && camY >> 8 > -(actors[i].posY >> 8) && (camY >> 8) - 96 < -(actors[i].posY >> 8)
                    && camX >> 8 > -(actors[i].posX >> 8) && (camX >> 8) - 128 < -(actors[i].posX >> 8)) {
                return true;
            }
        }

        return false;
    }

    private void updateMainGame(Graphics graphics) {
        Offset.offset = 30;
        if (chapterComplete && (chapter != 5 || !hasNearbyEnemy())) {
            screenState = 16;
            stateTimer = 0;
            return;
        }
        if ((pressedKeys & 384) != 0 && flashTimer <= 0) {
            menuCursor = 0;
            stateTimer = 0;
            screenState = 5;
            keyReleased(-6);
            keyReleased(-7);
            return;
        }
        if (fadeSpeed > 0) {
            pressedKeys = 0;
        }

        updateActors();
        if (!cameraLocked) {
            playerPos[0] = activeActor.posX;
            playerPos[1] = activeActor.posY - yOffset;
            actorFlags = activeActor.flags;
        } else if (!activeActor.hasCollision(0)) {
            cameraLocked = false;
        }

        camX = -playerPos[0] + ((actorFlags & 16777216) == 0 ? 8192 : 25600);
        camY = -playerPos[1] + 20480;
        if (cameraLocked && (actorFlags & 268435456) == 0) {
            camera.posX = camX;
            camera.posY = camY;
        }

        this.renderFrame(graphics);
        if (!chapterComplete && spawnMode != 0) {
            if (spawnMode == 1) {
                this.spawnEnemy(false);
            } else if (spawnMode == 2) {
                this.spawnEnemy(true);
            } else {
                this.spawnEnemy((random.nextInt() & 1) != 0);
            }
        }

        if (activeActor.state == 17) {
            graphics.setFont(titleFont);
        }
    }

    static void updateDeath() {
        if (flashTimer <= 0) {
            ++stats[4];
            if (lastDeaths != stats[4]) {
                playMusic(5);
                lastDeaths = (short) stats[4];
                flashTimer = 2;
            }
        } else if (flashTimer == 1) {
            killTimer = 0;
            flashTimer = 0;
            messages = null;
            levelImage = null;
            levelGraphics = null;
            System.gc();
            loadResourceIndex("/l");

            while (!loadDone) {
                runScript(true);
            }

            loadResourceIndex("/l");
            loadMessages(21 + chapter - 1);
            System.gc();
            inputLock = 6;
            pageIndex = 0;
            stateTimer = 0;
            if (--lives < 0) {
                screenState = 4;
                menuMode = 0;
                setSoftKeys(previousLabel, nextLabel);
            } else {
                screenState = 9;
            }
        }
    }

    private void drawMenuScreen(Graphics screenGraphics, int stage) {
        Offset.offset = 15;
        screenGraphics.setColor(-5500388);
        screenGraphics.fillRect(0, 0, 132, 176);
        screenGraphics.setColor(6946823);
        screenGraphics.fillRect(0, 110 + Offset.offset, 132, 17);
        if (stage < 1) {
            return;
        }

        if (bigPicture == null) {
            bigPicture = loadIcon(2);
        }

        if (smallPicture == null) {
            smallPicture = loadIcon(3);
        }

        if (arrowIcon == null) {
            arrowIcon = loadIcon(0);
        }

        Animation icons = Animation.get(10);
        screenGraphics.setColor(16742195);
        if (stage >= 1) {
            screenGraphics.fillRect(90, 51 + Offset.offset, 25, 32);
            if (carnageFlags[0]) {
                Animation.get(17).currentSet = 1;
                Animation.get(18).currentSet = 1;
            } else {
                Animation.get(17).currentSet = 0;
                Animation.get(18).currentSet = 0;
            }

            Animation.get(18).draw(screenGraphics, 0, 98, 60, 32768);
            Animation.get(17).draw(screenGraphics, 0, 75, 60, 16809984);
        }

        if (stage >= 2) {
            screenGraphics.fillRect(17, 51 + Offset.offset - 3, 26, 32);
            icons.draw(screenGraphics, 6, 15, 54, 32768);
        }

        if (stage >= 3) {
            screenGraphics.fillRect(90, 20 + Offset.offset - 3, 25, 25);
            icons.draw(screenGraphics, 0, 90, 9, 32768);
        }

        if (stage >= 4 && bigPicture != null) {
            screenGraphics.fillRect(50, 12 + Offset.offset - 3, 36, 59);
            screenGraphics.drawImage(bigPicture, 44, 12 + Offset.offset - 3, Graphics.TOP | Graphics.LEFT);
        }

        if (stage >= 5 && smallPicture != null) {
            screenGraphics.drawImage(smallPicture, 5, 7 + Offset.offset - 3, Graphics.TOP | Graphics.LEFT);
            screenGraphics.setClip(31, 140 + Offset.offset + 6, 69, 11);
            screenGraphics.drawImage(arrowIcon, 31, 140 + Offset.offset + 6, Graphics.TOP | Graphics.LEFT);
            screenGraphics.setClip(0, 0, 132, 176);
        }

        if (carnageFlags[0]) {
            drawText(screenGraphics, title, 76, 4 + Offset.offset - 3, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void unlockCarnage() {
        menuMode = 4;
        if (carnageFlags[0]) {
            Animation.get(17).currentSet = 1;
            Animation.get(18).currentSet = 1;
        } else {
            Animation.get(17).currentSet = 0;
            Animation.get(18).currentSet = 0;
        }
    }

    private void drawMainMenu(Graphics graphics) {
        ++stateTimer;
        if (stateTimer == 1) {
            bigPicture = null;
            smallPicture = null;
            levelTiles = null;
            messages = null;
        }

        this.drawMenuScreen(graphics, 6);
        int arrowY = 110 + (17 - arrowIcon.getHeight() >> 1);
        graphics.setClip(4, arrowY + Offset.offset, 9, 11);
        graphics.drawImage(arrowIcon, -65, arrowY + Offset.offset, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(119, arrowY + Offset.offset, 9, 11);
        graphics.drawImage(arrowIcon, 41, arrowY + Offset.offset, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(1, 156, 132, 20);
        graphics.setClip(0, 0, 132, 176);
        graphics.setColor(-214524);
        graphics.setFont(smallFont);
        switch (menuMode) {
            case 0:
                setSoftKeys(previousLabel, nextLabel);
                graphics.drawString(mainMenuItems[menuCursor], 65, 113 + Offset.offset, Graphics.TOP | Graphics.HCENTER);
                if (stateTimer > 30 && (stateTimer & 2) == 0) {
                    drawText(graphics, "\u0002PRESS 5", 66, arrowY - 12 + Offset.offset, Graphics.TOP | Graphics.HCENTER);
                }

                if ((pressedKeys & 32904) != 0) {
                    --menuCursor;
                    if (menuCursor < 0) {
                        menuCursor = mainMenuItems.length - 1;
                    }
                    break;
                }

                if ((pressedKeys & 131344) != 0) {
                    ++menuCursor;
                    if (menuCursor >= mainMenuItems.length) {
                        menuCursor = 0;
                    }
                    break;
                }

                if ((pressedKeys & 65537) != 0) {
                    if (menuCursor == 0) {
                        if (chapter < 1 || chapter > 7) {
                            chapter = 1;
                        }

                        lives = 5;
                        stateTimer = 0;
                        screenState = 3;
                        setSoftKeys(emptyLabel, emptyLabel);
                        resetWeapons();
                        resetLevel(true);
                    } else if (menuCursor == 1) {
                        lives = 5;
                        chapter = 1;
                        if (carnageFlags[1]) {
                            this.unlockCarnage();
                            pressedKeys = 0;
                        } else {
                            menuMode = 2;
                            setSoftKeys(previousLabel, nextLabel);
                            resetWeapons();
                            resetLevel(true);
                        }
                    } else if (menuCursor == 2) {
                        stateTimer = 0;
                        secretCode = "____";
                        codeCursor = 0;
                        carnageFlags[0] = false;
                        screenState = 19;
                        setSoftKeys(backLabel, emptyLabel);
                    } else if (menuCursor == 3) {
                        menuMode = 1;
                        setSoftKeys(backLabel, nextLabel);
                        subMenuIndex = 0;
                    } else if (menuCursor == 4) {
                        aboutIndex = 0;
                        stateTimer = 0;
                        screenState = 6;
                        setSoftKeys(backLabel, emptyLabel);
                        loadResourceIndex("/d");
                        loadMessages(10);
                    } else {
                        screenState = -1;
                        setSoftKeys(emptyLabel, emptyLabel);
                    }

                    menuCursor = 0;
                    stateTimer = 0;
                }
                break;
            case 1:
                graphics.drawString(optionItems[menuCursor], 65, 113 + Offset.offset, Graphics.TOP | Graphics.HCENTER);
                if (stateTimer > 30 && (stateTimer & 2) == 0) {
                    drawText(graphics, "\u0002PRESS 5", 66, arrowY - 12 + Offset.offset, Graphics.TOP | Graphics.HCENTER);
                }

                if ((pressedKeys & 32904) != 0) {
                    --menuCursor;
                    if (menuCursor < 0) {
                        menuCursor = 2;
                    }
                    break;
                }

                if ((pressedKeys & 131344) != 0) {
                    ++menuCursor;
                    if (menuCursor > 2) {
                        menuCursor = 0;
                    }
                    break;
                }

                if ((pressedKeys & 65537) != 0) {
                    switch (menuCursor) {
                        case 0:
                            soundOn = !soundOn;
                            if (soundOn) {
                                optionItems[0] = soundOptions[0];
                                pauseMenuItems[1] = soundOptions[0];
                            } else {
                                optionItems[0] = soundOptions[1];
                                pauseMenuItems[1] = soundOptions[1];
                            }

                            if (soundNotAvailable) {
                                optionItems[0] = soundUnavailable;
                                pauseMenuItems[1] = soundUnavailable;
                            }
                            break;
                        case 1:
                            aboutIndex = 0;
                            stateTimer = 0;
                            screenState = 13;
                            loadResourceIndex("/d");
                            loadMessages(9);
                            setSoftKeys(previousLabel, nextLabel);
                            break;
                        default:
                            if (subMenuIndex == 0) {
                                menuMode = 0;
                                setSoftKeys(backLabel, nextLabel);
                                break;
                            }

                            if (subMenuIndex == 1) {
                                menuCursor = 0;
                                stateTimer = 0;
                                screenState = 5;
                            }
                            break;
                    }

                    saveProgress(true);
                    if (menuMode != 1) {
                        menuCursor = menuMode == 0 && maxChapter <= 1 ? 1 : 0;
                        aboutIndex = 0;
                    }
                    break;
                }

                if ((pressedKeys & 4) != 0) {
                    if (subMenuIndex == 1) {
                        menuCursor = 0;
                        screenState = 5;
                        break;
                    }

                    menuCursor = maxChapter <= 1 ? 1 : 0;
                    menuMode = 0;
                    setSoftKeys(previousLabel, nextLabel);
                }
                break;
            case 2:
                if (maxChapter <= 1) {
                    graphics.setColor(-5500388);
                    graphics.fillRect(0, 0, 132, 176);
                    stateTimer = 0;
                    screenState = 3;
                    loadProgress = 0;
                    break;
                }

                graphics.setColor(-214524);
                graphics.setFont(smallFont);
                if (chapter != 0) {
                    graphics.drawString("Chapter " + chapter, 65, 113 + Offset.offset, Graphics.TOP | Graphics.HCENTER);
                } else {
                    graphics.drawString("Back", 65, 113 + Offset.offset, Graphics.TOP | Graphics.HCENTER);
                }

                if ((pressedKeys & 32904) != 0) {
                    --chapter;
                    if (chapter < 0) {
                        chapter = 7;
                    }

                    if (chapter > maxChapter) {
                        chapter = maxChapter;
                    }
                    break;
                }

                if ((pressedKeys & 131344) != 0) {
                    ++chapter;
                    if (chapter > 7) {
                        chapter = 0;
                    }

                    if (chapter > maxChapter) {
                        chapter = 0;
                    }
                    break;
                }

                if ((pressedKeys & 65537) != 0) {
                    if (chapter != 0) {
                        stateTimer = 0;
                        screenState = 3;
                        setSoftKeys(emptyLabel, emptyLabel);
                        resetWeapons();
                        break;
                    }

                    screenState = 4;
                    menuMode = 0;
                    setSoftKeys(previousLabel, nextLabel);
                    break;
                }

                if ((pressedKeys & 4) != 0) {
                    menuCursor = 0;
                    stateTimer = 0;
                    if (carnageFlags[1]) {
                        this.unlockCarnage();
                        pressedKeys = 0;
                        break;
                    }

                    menuMode = 2;
                    setSoftKeys(previousLabel, nextLabel);
                }
                break;
            case 4:
                graphics.drawString(modeItems[menuCursor], 65, 113 + Offset.offset, Graphics.TOP | Graphics.HCENTER);
                if ((pressedKeys & 32904) != 0) {
                    --menuCursor;
                    if (menuCursor < 0) {
                        menuCursor = 1;
                    }
                    break;
                }

                if ((pressedKeys & 131344) != 0) {
                    ++menuCursor;
                    if (menuCursor > 1) {
                        menuCursor = 0;
                    }
                    break;
                }

                if ((pressedKeys & 65537) != 0) {
                    switch (menuCursor) {
                        case 0:
                            if (carnageFlags[1]) {
                                Animation.instances[19] = null;
                                Animation.instances[20] = null;
                            }

                            carnageFlags[0] = false;
                            Animation.get(17).currentSet = 0;
                            Animation.get(18).currentSet = 0;
                            break;
                        case 1:
                            if (carnageFlags[1]) {
                                Animation.instances[19] = null;
                                Animation.instances[20] = null;
                            }

                            carnageFlags[0] = true;
                            Animation.get(17).currentSet = 1;
                            Animation.get(18).currentSet = 1;
                            break;
                        default:
                            break;
                    }

                    menuMode = 2;
                    setSoftKeys(previousLabel, nextLabel);
                    menuCursor = 0;
                    break;
                }

                if ((pressedKeys & 4) != 0) {
                    menuMode = 2;
                    setSoftKeys(previousLabel, nextLabel);
                }
                break;
            default:
                break;
        }
    }

    private static void drawStyledText(Graphics textGraphics, String text, int x0, int y0, short colorA, short colorB, int align) {
        textColor = colorB;
        drawText(textGraphics, text, x0 - 1, y0 - 1, align);
        drawText(textGraphics, text, x0 - 1, y0, align);
        drawText(textGraphics, text, x0 - 1, y0 + 1, align);
        drawText(textGraphics, text, x0 + 1, y0 - 1, align);
        drawText(textGraphics, text, x0 + 1, y0, align);
        drawText(textGraphics, text, x0 + 1, y0 + 1, align);
        drawText(textGraphics, text, x0, y0 - 1, align);
        drawText(textGraphics, text, x0, y0 + 1, align);
        textColor = colorA;
        drawText(textGraphics, text, x0, y0, align);
    }

    private static void drawOutlinedText(Graphics graphics, String text, int x0, int y0, int color1, int color2, int align) {
        graphics.setColor(color2);
        graphics.drawString(text, x0 - 1, y0 - 1, align);
        graphics.drawString(text, x0 - 1, y0, align);
        graphics.drawString(text, x0 - 1, y0 + 1, align);
        graphics.drawString(text, x0 + 1, y0 - 1, align);
        graphics.drawString(text, x0 + 1, y0, align);
        graphics.drawString(text, x0 + 1, y0 + 1, align);
        graphics.drawString(text, x0, y0 - 1, align);
        graphics.drawString(text, x0, y0 + 1, align);
        graphics.setColor(color1);
        graphics.drawString(text, x0, y0, align);
    }

    private static void saveProgress(boolean save) {
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore("XIII", true);
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            if (save) {
                byte[] data = new byte[10];
                data[0] = (byte) chapter;
                data[1] = (byte) maxChapter;
                data[2] = soundOn ? (byte) 1 : (byte) 0;
                data[3] = carnageFlags[1] ? (byte) 1 : (byte) 0;
                if (records.hasNextElement()) {
                    store.setRecord(records.nextRecordId(), data, 0, data.length);
                } else {
                    store.addRecord(data, 0, data.length);
                }
            } else if (records.hasNextElement()) {
                byte[] data = store.getRecord(records.nextRecordId());
                chapter = data[0];
                maxChapter = data[1];
                soundOn = data[2] != 0;
                carnageFlags[1] = data[3] != 0;
            }

            records.destroy();
        } catch (Exception ex) {
        }

        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception ex) {
        }
    }

    static boolean addActor(Actor actor) {
        for (int i = 0; i < 512; ++i) {
            if (actors[i] == null) {
                actors[i] = actor;
                if (freeSlots == 0) {
                    ++actorCount;
                } else {
                    --freeSlots;
                }

                lastSlot = i;
                return true;
            }
        }

        return false;
    }

    static void removeActor(Actor actor) {
        for (int i = 0; i < 512; ++i) {
            if (actors[i] != null) {
                if (actors[i].parent == actor) {
                    removeActor(actors[i]);
                }

                if (actors[i] == actor) {
                    actors[i] = null;
                    ++freeSlots;
                }
            }
        }
    }

    private static void resetLevel(boolean releaseSheets) {
        spawnMode = 0;
        secondActive = false;
        hudDrawn = 0;
        cameraLocked = false;
        fadeAmount = 0;
        fadeSpeed = 0;
        if (chapter <= 3) {
            powerupIcon = 0;
        } else if (chapter >= 5) {
            powerupIcon = 12;
        } else {
            powerupIcon = -1;
        }

        if (releaseSheets) {
            tileSheetBytes = null;
            overlaySheetBytes = null;
            levelTiles = null;
            overlayTiles = null;
        }

        for (int i = 0; i < actorCount; ++i) {
            actors[i] = null;
        }

        actorCount = 0;
        freeSlots = 0;
        levelDrawn = false;
        timeAccrue = false;
        Animation.instances[21] = null;
    }

    private static void resetWeapons() {
        killTimer = 0;
        respawnX = -1;
        respawnY = -1;
        respawnFacing = false;
        secondActive = false;
        cameraLocked = false;
        fadeAmount = 0;
        fadeSpeed = 0;
        hudImage = null;
        if (!carnageFlags[0]) {
            if (chapter != 2 && chapter != 6) {
                for (int i = 0; i < 4; ++i) {
                    weaponUnlocked[i] = false;
                    ammo[i] = 0;
                }
            }
        } else {
            for (int i = 0; i < 4; ++i) {
                weaponUnlocked[i] = true;
                ammo[i] = 5000;
            }
        }

        weaponUnlocked[0] = true;
        ammo[0] = -1;
        weaponIndex = 0;
    }

    private static void loadLevelAssets(int sheet, int layer, int paletteSheet) {
        try {
            byte[] collisionData = readResource(10 + sheet);
            InputStream stream = random.getClass().getResourceAsStream(resourcePath);
            stream.skip(resourceOffsets[sheet] + resourceBase);
            byte[] header = new byte[8];
            stream.read(header);
            int pos = 0;
            int headerId = (header[pos++] & 255) + (short) ((header[pos++] & 255) << 8);
            int sheetW = (header[pos++] & 255) + (short) ((header[pos++] & 255) << 8);
            int sheetH = (header[pos++] & 255) + (short) ((header[pos++] & 255) << 8);
            int colorCount = (header[pos++] & 255) + ((header[pos++] & 255) << 8);
            byte[] colorBytes = new byte[colorCount * 2];
            stream.read(colorBytes);
            int colorPos = 0;
            short[] colors = new short[colorCount];

            for (int i = 0; i < colorCount; ++i) {
                colors[i] = (short) (colorBytes[colorPos++] & 255);
                colors[i] += (colorBytes[colorPos++] & 255) << 8;
                if ((colors[i] & 4095) == 3855) {
                    colors[i] = 4095;
                }
            }

            byte[] imageBytes = null;

            try {
                imageBytes = readResource(5 + sheet);
            } catch (Exception ex) {
            }

            int width = sheetWidths[sheet];
            int height = sheetHeights[sheet];
            int tiles = width / 16 * (height / 16);

            try {
                if (paletteSheet != -1) {
                    // shift the palette block of the image data to its fixed offset
                    System.arraycopy(imageBytes, paletteSourceOffsets[sheet], imageBytes, paletteDestOffset, paletteColorCounts[sheet] * 3 + 4);
                }

                tileImages[sheet] = Image.createImage(imageBytes, 0, resourceSizes[5 + sheet]);
            } catch (Exception ex) {
            }

            stream.close();
            if (layer == 0) {
                tileCollision = collisionData;
                tileSheetBytes = imageBytes;
                tileCount = tiles;
                palette = colors;
                tileWidth = width;
                tileHeight = height;
            } else {
                overlayCollision = collisionData;
                overlaySheetBytes = imageBytes;
                overlayCount = tiles;
                overlayPalette = colors;
                overlayWidth = width;
                overlayHeight = height;
            }
        } catch (Exception ex) {
        }
    }

    private static void loadLevel() {
        bigPicture = null;
        smallPicture = null;
        loadResourceIndex("/t");
        int paletteSheet = levelSheetIndex[2 + (chapter - 1 << 2)];
        if (paletteSheet != -1 && (readResource(15 + levelSheetIndex[2 + (chapter - 1 << 2)])[1] & 255) - 1 <= 0) {
            paletteSheet = -1;
        }

        loadLevelAssets(levelSheetIndex[chapter - 1 << 2], 0, paletteSheet);
        if (levelSheetIndex[1 + (chapter - 1 << 2)] != -1) {
            loadLevelAssets(levelSheetIndex[1 + (chapter - 1 << 2)], 1, paletteSheet);
        } else {
            overlaySheetBytes = null;
        }

        if (levelSheetIndex[2 + (chapter - 1 << 2)] != -1) {
            byte[] data = readResource(15 + levelSheetIndex[2 + (chapter - 1 << 2)]);
            int count = (data[1] & 255) - 1;
            for (int i = 0; i < count; ++i) {
                palette[i] = (short) (data[2 + (i << 1)] & 255 | (data[3 + (i << 1)] & 255) << 8);
            }
        }

        if (overlaySheetBytes != null && levelSheetIndex[3 + (chapter - 1 << 2)] != -1) {
            byte[] data = readResource(15 + levelSheetIndex[3 + (chapter - 1 << 2)]);
            int count = overlayPalette.length <= data.length / 2 ? overlayPalette.length : data.length / 2;
            for (int i = 0; i < count; ++i) {
                overlayPalette[i] = (short) (data[i << 1] & 255 | (data[1 + (i << 1)] & 255) << 8);
            }
        }

        loadResourceIndex("/l");
        byte[] map = readResource(chapter - 1);
        levelCols = map[0] & 255;
        levelRows = map[1] & 255;
        int size = levelCols * levelRows;
        levelTiles = new byte[size];
        System.arraycopy(map, 2, levelTiles, 0, size);
        if (overlaySheetBytes != null) {
            byte[] overlayMap = readResource(7 + chapter - 1);
            overlayTiles = new byte[size];
            System.arraycopy(overlayMap, 2, overlayTiles, 0, size);
        } else {
            overlayTiles = null;
        }
    }

    static int getTile(int tileX, int tileY) {
        if (tileX >= 0 && tileX < levelCols * 2 && tileY >= 0 && tileY < levelRows * 2) {
            if (overlayTiles != null) {
                byte overlay = overlayTiles[(tileX >> 1) + (tileY >> 1) * levelCols];
                if (overlay > -1) {
                    if (overlay > overlayCount) {
                        return 248;
                    }

                    int cx = overlay % (overlayWidth / 16) * 2 + (tileX & 1);
                    int cy = overlay / (overlayWidth / 16) * 2 + (tileY & 1);
                    byte value = overlayCollision[cx + cy * (overlayWidth / 16 * 2)];
                    if (value != 0) {
                        return 240 | value;
                    }
                }
            }

            byte tile = levelTiles[(tileX >> 1) + (tileY >> 1) * levelCols];
            if (tile <= 0) {
                return 0;
            }
            if (tile > tileCount) {
                return 8;
            }
            int cx = tile % (tileWidth / 16) * 2 + (tileX & 1);
            int cy = tile / (tileWidth / 16) * 2 + (tileY & 1);
            return tileCollision[cx + cy * (tileWidth / 16 * 2)];
        }
        return -1;
    }

    static int getTileAt(int x, int y) {
        return getTile(x >> 3, y >> 3);
    }

    private static void loadMessages(int index) {
        try {
            byte[] data = readResource(index);
            String line = "";
            String[] texts = new String[120];
            int[] types = new int[120];
            int count = 0;

            for (int i = 0; i < 120; ++i) {
                texts[i] = "";
            }

            for (int i = 0; i < data.length; ++i) {
                char ch = (char) data[i];
                if (ch != '\n') {
                    if (ch == '\r') {
                        if (line.length() == 0) {
                            ++count;
                        } else if (texts[count].length() != 0) {
                            texts[count] = texts[count].concat("\n");
                        }

                        texts[count] = texts[count].concat(line);
                        line = "";
                    } else if (ch == '#') {
                        ++i;
                        types[count] = data[i] - 48;
                    } else {
                        line = line.concat(String.valueOf(ch));
                    }
                }
            }

            messages = new String[count];
            messageTypes = new int[count];

            for (int i = 0; i < count; ++i) {
                messages[i] = texts[i];
                messageTypes[i] = types[i];
            }

            for (int i = 0; i < 32; ++i) {
                texts[i] = null;
            }
        } catch (Exception e) {
        }
    }

    static void prepareChapter() {
        inputLock = 6;
        levelImage = null;
        levelGraphics = null;
        resetLevel(false);
        scriptCommand = 0;
        spawnX = 0;
        spawnY = 0;
        scriptPos = 0;
        scriptArgs = new int[16];
        scriptParams = new int[13];
        scriptData = readResource(14 + chapter - 1);

        for (int i = 0; i < 24; ++i) {
            if (messageShown[i] == 1) {
                messageShown[i] = 0;
            }
        }

        loadDone = false;
        loadProgress = 401;
    }

    static void placePlayer() {
        if (Animation.instances[19] == null) {
            loadActorSprite(19, "/XIII");
        }

        playerActor.sheet = Animation.get(19);
        if (spawnX == 0 && spawnY == 0) {
            return;
        }

        if (scriptParams[1] == 0) {
            activeActor = playerActor;
            if (respawnX == -1 && respawnY == -1) {
                respawnX = spawnX << 8;
                respawnY = spawnY << 8;
                respawnFacing = scriptParams[0] != 0;
            } else {
                stats[2] = 0;
                stats[1] = 0;
            }
        }

        addActor(playerActor);
        playerActor.parent = camera;
        playerSlot = lastSlot;
        if (respawnX == -1 && respawnY == -1) {
            playerActor.reset(spawnX << 8, spawnY << 8, respawnFacing);
        } else {
            playerActor.reset(respawnX, respawnY, respawnFacing);
        }

        if (scriptParams[1] == 2) {
            playerActor.vars[5] = 770;
        } else {
            playerActor.vars[5] = scriptParams[1];
        }
    }

    static void placeSecondActor(boolean respawning) {
        secondActive = true;
        if (Animation.instances[20] == null) {
            loadActorSprite(20, "/jones");
        }

        secondActor.sheet = Animation.get(20);
        if (spawnX == 0 && spawnY == 0) {
            return;
        }

        if (scriptParams[1] == 0 && !respawning) {
            activeActor = secondActor;
            if (respawnX == -1 && respawnY == -1) {
                respawnX = spawnX << 8;
                respawnY = spawnY << 8;
                respawnFacing = scriptParams[0] != 0;
            }
        }

        addActor(secondActor);
        secondActor.parent = camera;
        if (respawnX == -1 && respawnY == -1 || !snapCamera || respawning) {
            secondActor.reset(spawnX << 8, spawnY << 8, respawnFacing);
        } else {
            secondActor.reset(respawnX, respawnY, respawnFacing);
        }

        if (scriptParams[1] == 2) {
            secondActor.vars[5] = 770;
        } else {
            secondActor.vars[5] = scriptParams[1];
        }
    }

    static void runScriptCommand(boolean respawning) {
        switch (scriptCommand) {
            case 0:
                placePlayer();
                return;
            case 1:
                if (Animation.instances[21] == null) {
                    loadActorSprite(21, "/SPAD");
                }

                new Actor(458754, 21, camera, spawnX, spawnY, 18, 1, scriptParams);
                break;
            case 2:
                placeSecondActor(respawning);
                break;
            case 3:
                new Actor(2293785, 14, camera, spawnX, spawnY, scriptParams[0], 1, scriptParams);
                break;
            case 5:
                new Actor(3, 12, camera, spawnX, spawnY, 0, 0, scriptParams);
                break;
            case 6:
                new Actor(6, 1, camera, spawnX, spawnY, 0, 3, scriptParams);
                break;
            case 7:
                if (Animation.instances[21] == null) {
                    loadActorSprite(21, "/SPAD");
                }

                new Actor(2555908, 21, camera, spawnX, spawnY, 30, 1, scriptParams);
                break;
            case 10:
                new Actor(1048590, -1, camera, spawnX, spawnY, 1, 0, scriptParams);
                break;
            case 11:
                if (respawning && scriptParams[2] != 0) {
                    break;
                }

                new Actor(1048596, -1, camera, spawnX, spawnY, 31, 0, scriptParams);
                break;
            case 12:
                new Actor(1048597, -1, camera, spawnX, spawnY, 31, 0, scriptParams);
                break;
            case 13:
                new Actor(1048590, -1, camera, spawnX, spawnY, 2, 0, scriptParams);
                break;
            case 20:
                new Actor(1179653, 3, camera, spawnX, spawnY, 31, 0, scriptParams);
                break;
            case 21:
                new Actor(1048584, 5, camera, spawnX, spawnY, 31, 3, scriptParams);
                break;
            case 22:
                new Actor(12, 16, camera, spawnX, spawnY, 31, 0, scriptParams);
                break;
            case 23:
                new Actor(12, 5, camera, spawnX, spawnY, 31, 0, scriptParams);
                break;
            case 40:
                new Actor(18, 7, camera, spawnX, spawnY, 31, 3, scriptParams);
                break;
            case 50:
                new Actor(1048599, 15, camera, spawnX, spawnY, 31, 0, scriptParams);
                break;
            case 100:
                nextText = scriptArgs[1] - 1;
                break;
            case 1000:
                new Actor(1048595, 4, camera, spawnX, spawnY, 31, 0, scriptParams);
                break;
            default:
                break;
        }
    }

    static void runScript(boolean respawning) {
        if (loadProgress == 400) {
            prepareChapter();
        } else {
            loadProgress = 500 + scriptPos * 10000 / scriptData.length;
            if (scriptPos < scriptData.length) {
                for (scriptI = 0; scriptI < 16; ++scriptI) {
                    scriptArgs[scriptI] = 0;
                }

                scriptCount = scriptData[scriptPos++] & 255;

                for (scriptI = 0; scriptI < scriptCount; ++scriptI) {
                    scriptArgs[scriptI] = ((scriptData[scriptPos] & 255) << 8) + (scriptData[scriptPos + 1] & 255);
                    scriptPos += 2;
                }

                scriptCommand = scriptArgs[0];
                spawnX = scriptArgs[1];
                spawnY = scriptArgs[2];

                for (scriptI = 0; scriptI < 13; ++scriptI) {
                    scriptParams[scriptI] = scriptArgs[scriptI + 3];
                }

                runScriptCommand(respawning);
            } else {
                loadDone = true;
                scriptParams = null;
                scriptData = null;
                scriptArgs = null;
                System.gc();
                playMusic(4);
                levelImage = Image.createImage(144, 112);
                levelGraphics = levelImage.getGraphics();
            }
        }
    }

    void spawnEnemy(boolean fromRight) {
        spawnCooldown -= spawnRate;
        if (spawnCooldown > 0) {
            return;
        }

        if (spawnCount >= 3) {
            if (spawnCooldown > -70) {
                return;
            }

            spawnCount = 0;
        }

        spawnCooldown = 0;

        for (int i = 0; i < actorCount; ++i) {
            Actor enemy = actors[i];
            if (enemy != null && (enemy.kind & 65536) != 0 && enemy.hasCollision(0) && enemy.timer > 0) {
                ++spawnCooldown;
            }
        }

        if (spawnCooldown >= 3) {
            return;
        }

        int variant = Math.abs(random.nextInt() % (2 + (chapter >> 1)));
        int[] params = new int[]{0, 9999, 15, 15, 1, fromRight ? 1 : 0, variant, 1, -(random.nextInt() & 1) << 1};
        if (variant > 1) {
            ++params[6];
        }

        if (chapter > 4) {
            params[6] += 2;
        }

        spawnCooldown = 70 - (spawnRate == 2 ? 0 : random.nextInt() & 31);
        ++spawnCount;
        if (Animation.instances[21] == null) {
            loadActorSprite(21, "/SPAD");
        }

        Actor enemy = new Actor(458754, 21, camera, (-camX >> 8) + (fromRight ? 132 : 0), (-camY >> 8) + 48, 18, 1, params);
        enemy.flags |= 536870912;
        enemy.vars[6] -= 3;
    }

    static void setRespawn(int x, int y, boolean facing, boolean snap) {
        respawnX = x << 8;
        respawnY = y << 8;
        respawnFacing = facing;
        snapCamera = snap;
        for (int i = 0; i < 24; ++i) {
            if (messageShown[i] == 1) {
                messageShown[i] = 2;
            }
        }
    }

    static void setSpeedCommand(int command) {
        switch (command) {
            case 604:
            case 605:
            case 606:
                spawnRate = 2;
            case 600:
            case 601:
            case 602:
            case 603:
                if (command <= 603) {
                    spawnRate = 1;
                } else {
                    command -= 3;
                }
                ++spawnRate;
                spawnMode = command - 600;
                break;
            case 620:
                int[] params = new int[]{7, 25, 0, 0};
                new Actor(22, 8, null, 112, 48, 32, 3, params);
                break;
            case 650:
                fadeSpeed = 2;
                break;
            case 651:
                fadeSpeed = -2;
                break;
            default:
                break;
        }
    }

    static void triggerOn(int command) {
        int id = command - 1000;
        for (int i = 0; i < actorCount; ++i) {
            if (actors[i] != null && (actors[i].kind & 1048576) != 0 && actors[i].pickupType == id) {
                actors[i].triggered = true;
                if (actors[i].kind == 1048596 || actors[i].kind == 1048597) {
                    actors[i].flags |= 536870912;
                }
                if (actors[i].kind == 1048581) {
                    actors[i].animIndex = 1;
                    actors[i].animChanged = 1;
                    actors[i].kind = 1179653;
                }
            }
        }
    }

    static void triggerOff(int command) {
        int id = command - 2000;
        for (int i = 0; i < actorCount; ++i) {
            if (actors[i] != null && (actors[i].kind & 1048576) != 0 && actors[i].pickupType == id) {
                actors[i].triggered = false;
                if (actors[i].kind == 1048599) {
                    playMusic(6);
                } else if (actors[i].kind == 1179653) {
                    playMusic(6);
                    actors[i].animIndex = 0;
                    actors[i].animChanged = 1;
                    actors[i].kind = 1048581;
                } else if (actors[i].kind == 1048597) {
                    cameraLocked = false;
                }
            }
        }
    }

    static void configureBoss(int command) {
        Actor boss = null;

        for (int i = 0; i < actorCount; ++i) {
            boss = actors[i];
            if (boss != null && boss.kind == 2293785) {
                break;
            }

            boss = null;
        }

        if (boss == null) {
            return;
        }

        boss.vars[0] = 0;
        boss.state = 30;
        boss.vars[1] = 0;
        boss.vars[4] = 0;
        switch (command) {
            case 500:
                boss.velX = -1536;
                boss.state = 31;
                boss.vars[5] = 35;
                return;
            case 501:
                boss.state = 32;
                boss.vars[5] = 32;
                return;
            case 502:
                boss.state = 33;
                boss.vars[5] = 33;
                return;
            case 503:
                boss.state = 35;
                return;
            case 504:
            case 505:
                boss.velX = -1536;
                boss.state = 4;
                boss.vars[5] = 35;
                boss.vars[7] = command == 504 ? 1 : 2;
                return;
            case 506:
                boss.vars[1] = -32768;
                boss.vars[4] = 16384;
                boss.state = 2;
                boss.vars[5] = 32;
                return;
            case 550:
                boss.flags &= -16777217;
                boss.vars[2] = 290816;
                boss.vars[3] = 30720;
                boss.vars[1] = -32768;
                boss.vars[4] = 16384;
                return;
            case 551:
                boss.flags &= -16777217;
                boss.vars[2] = 37120;
                boss.vars[3] = 32000;
                boss.vars[1] = -32768;
                boss.vars[4] = 16384;
                return;
            case 552:
                boss.vars[2] = 175360;
                boss.vars[3] = 4096;
                return;
            case 553:
                boss.flags &= -16777217;
                boss.vars[2] = 196608;
                boss.vars[3] = 11520;
                boss.state = 33;
                boss.vars[5] = 33;
                return;
            case 554:
                boss.vars[2] = 363520;
                boss.vars[3] = 41984;
                return;
            default:
                return;
        }
    }

    static void placeBarrierA(int command) {
        playMusic(6);
        overlayTiles[60 + 6 * levelCols] = -1;
        overlayTiles[60 + 7 * levelCols] = -1;
        overlayTiles[60 + 8 * levelCols] = -1;
        overlayTiles[60 + 9 * levelCols] = 1;
        overlayTiles[61 + 9 * levelCols] = 1;
        overlayTiles[62 + 9 * levelCols] = 1;
        levelDrawn = false;
    }

    static void placeBarrierB(int command) {
        playMusic(6);
        overlayTiles[26 + 6 * levelCols] = -1;
        overlayTiles[26 + 7 * levelCols] = -1;
        overlayTiles[26 + 8 * levelCols] = 1;
        overlayTiles[27 + 8 * levelCols] = 1;
        overlayTiles[28 + 8 * levelCols] = 1;
        levelDrawn = false;
    }

    static void placeBarrierC(int command) {
        playMusic(6);
        overlayTiles[36 + 8 * levelCols] = -1;
        overlayTiles[36 + 9 * levelCols] = -1;
        overlayTiles[36 + 10 * levelCols] = -1;
        overlayTiles[36 + 11 * levelCols] = 1;
        overlayTiles[37 + 11 * levelCols] = 1;
        overlayTiles[38 + 11 * levelCols] = 1;
        levelDrawn = false;
    }

    static void setupSecondActor(int command) {
        secondActor.posX = 126976;
        secondActor.posY = 18176;
        secondActor.state = 0;
        secondActor.vars[5] = 770;
        secondActor.flags &= -16777217;
    }

    static void markBossReady(int command) {
        for (int i = 0; i < 512; ++i) {
            Actor boss = actors[i];
            if (boss != null && boss.kind == 2555908) {
                boss.state = 4;
                return;
            }
        }
    }

    static void spawnEnemyPair(int command) {
        int[] params = new int[]{0, 9999, 10, 10, 1, 0, 1, 1, -1};
        params[5] = 1;
        params[8] = 0;
        new Actor(458754, 21, camera, 265, 71, 18, 1, params).flags |= 536870912;
        params[8] = -2;
        Actor second = new Actor(458754, 21, camera, 265, 71, 18, 1, params);
        second.flags |= 536870912;
        second.velX -= 512;
    }

    static void runScriptedEvent(int command) {
        int code = command - 3000;
        if (code >= 500 && code <= 600) {
            configureBoss(code);
        } else {
            int[] params = new int[]{0, 9999, 10, 10, 1, 0, 1, 1, -1};
            switch (code) {
                case 0:
                    placeBarrierA(code);
                    break;
                case 1:
                    placeBarrierB(code);
                    break;
                case 2:
                    placeBarrierC(code);
                    break;
                case 10:
                    setupSecondActor(code);
                    break;
                case 11:
                    playerActor.setAnim(16);
                    playerActor.state = 30;
                    break;
                case 12:
                    markBossReady(code);
                    break;
                case 14: {
                    int[] doorParams = new int[]{1, 0};
                    (new Actor(1179653, 3, camera, 486, 64, 31, 0, doorParams)).flags |= 536870912;
                    break;
                }
                case 15:
                    secondActor.vars[4] = 1;
                    secondActor.state = 11;
                    secondActor.setAnim(16);
                    break;
                case 16: {
                    int[] doorParams = new int[2];
                    doorParams[0] = 1;
                    (new Actor(1179653, 3, camera, 1126, 162, 31, 0, doorParams)).flags |= 536870912;
                    break;
                }
                case 17: {
                    int[] doorParams = new int[2];
                    doorParams[0] = 1;
                    (new Actor(1179653, 3, camera, 1006, 142, 31, 0, doorParams)).flags |= 536870912;
                    break;
                }
                case 18:
                    activeActor.contactFlags |= 1;
                    activeActor.setAnim(3);
                    break;
                case 19:
                    activeActor.contactFlags &= ~1;
                    activeActor.setAnim(0);
                    break;
                case 20: {
                    params[6] = 255;
                    Actor enemy = new Actor(458754, 21, camera, 120, 263, 18, 1, params);
                    enemy.flags |= 536870912;
                    enemy.contactFlags &= ~5;
                    break;
                }
                case 21:
                    spawnEnemyPair(code);
                    break;
                case 22:
                    params[8] = 0;
                    (new Actor(458754, 21, camera, 100, 71, 18, 1, params)).flags |= 536870912;
                    break;
                case 23:
                    powerupIcon = 6;
                    hudDrawn = 0;
                    break;
                case 900:
                    screenState = -1;
                    break;
                default:
                    break;
            }
        }
    }

    static void toggleTriggers(int command) {
        int id = command - 4000;

        for (int i = 0; i < actorCount; ++i) {
            if (actors[i] != null && actors[i].pickupType == id) {
                actors[i].animIndex = 1 - actors[i].animIndex;
            }
        }
    }

    static void selectCharacter(int command) {
        if (!secondActive && command >= 750 && command <= 800) {
            return;
        }
        playerActor.state = 0;
        secondActor.state = 0;
        // 700-749 select the player character, 750-800 the second character
        if (activeActor == playerActor && command >= 750 && command <= 800
                || activeActor == secondActor && command >= 700 && command < 750) {
            if (activeActor == playerActor) {
                activeActor = secondActor;
            } else {
                activeActor = playerActor;
            }
            updateCamera(activeActor.posX, activeActor.posY);
        }
        hudDrawn = 0;
        if (command >= 750) {
            command -= 50;
        }
        Actor other = activeActor == playerActor ? secondActor : playerActor;
        switch (command) {
            case 700:
                activeActor.vars[5] = 0;
                if (secondActive) {
                    other.vars[5] = 2049;
                }
                break;
            case 701:
                activeActor.vars[5] = 0;
                if (secondActive && other.vars[5] == 2049) {
                    other.vars[5] = 770;
                }
                break;
            case 702:
                activeActor.vars[5] = 770;
                if (secondActive) {
                    other.vars[5] = 2051;
                }
                break;
            case 703:
                activeActor.vars[5] = 770;
                if (secondActive) {
                    other.vars[5] = 2052;
                }
                break;
            case 704:
                activeActor.vars[5] = 261;
                if (secondActive) {
                    other.vars[5] = 2051;
                }
                break;
            case 705:
                activeActor.vars[5] = 261;
                if (secondActive) {
                    other.vars[5] = 2052;
                }
                break;
            case 706:
            case 726:
                activeActor.vars[5] = 0x306 | (command == 706 ? 1024 : 0);
                if (secondActive) {
                    other.vars[5] = 2049;
                }
                break;
            case 707:
            case 727:
                activeActor.vars[5] = 261;
                if (secondActive) {
                    other.vars[5] = 0x306 | (command == 707 ? 1024 : 0);
                }
                break;
            case 709:
                activeActor.contactFlags &= ~1;
                activeActor.vars[5] = 2051;
                break;
            case 710:
                activeActor.contactFlags &= ~1;
                activeActor.vars[5] = 2052;
                break;
            case 711: {
                activeActor.vars[5] = 770;
                activeActor.velY = 0;
                activeActor.velX = 0;
                if (secondActive) {
                    other.vars[5] = 770;
                }
                break;
            }
            default:
                break;
        }
    }

    static void handleEvent(int event) {
        if (event == 0) {
            return;
        }

        if (event == 500) {
            chapterComplete = true;
        } else if (event >= 600 && event < 700) {
            setSpeedCommand(event);
        } else if (event >= 1000 && event < 2000) {
            triggerOn(event);
        } else if (event >= 2000 && event < 3000) {
            triggerOff(event);
        } else if (event >= 3000 && event < 4000) {
            runScriptedEvent(event);
        } else if (event >= 4000 && event < 5000) {
            toggleTriggers(event);
        } else if (event >= 700 && event <= 800) {
            selectCharacter(event);
        }
    }

    private static void updateActors() {
        for (int i = 0; i < actorCount; ++i) {
            if (actors[i] != null) {
                actors[i].updateCollision();
                if ((actors[i].flags & 536870912) != 0 || actors[i].hasCollision(1)) {
                    actors[i].tick();
                }
            }
        }
    }

    static void drawTile(int index, int x, int y) {
        levelGraphics.setClip(x, y, 16, 16);

        try {
            if (levelTiles[index] > -1) {
                int sheetCols = tileWidth / 16;
                int offX = -(levelTiles[index] % sheetCols * 16);
                int offY = -(levelTiles[index] / sheetCols * 16);
                levelGraphics.drawImage(tileImages[levelSheetIndex[chapter - 1 << 2]], x + offX, y + offY, Graphics.TOP | Graphics.LEFT);
            } else {
                if (chapter == 1) {
                    levelGraphics.setColor(3976932);
                } else if (chapter == 7) {
                    levelGraphics.setColor(15757137);
                } else {
                    levelGraphics.setColor((palette[0] & 3840) << 12 | (palette[0] & 240) << 8 | (palette[0] & 15) << 4 | 986895);
                }

                levelGraphics.fillRect(x, y, 16, 16);
                if (chapter >= 5) {
                    if ((random.nextInt() & 7) == 0) {
                        int starX = x + 1 + Math.abs(random.nextInt() % 14);
                        int starY = y + 1 + Math.abs(random.nextInt() % 14);
                        levelGraphics.setColor(16777215);
                        levelGraphics.fillRect(starX, starY, 1, 1);
                        levelGraphics.setColor(1073741823);
                        levelGraphics.fillRect(starX - 1, starY - 1, 1, 1);
                        levelGraphics.fillRect(starX + 1, starY - 1, 1, 1);
                        levelGraphics.fillRect(starX - 1, starY + 1, 1, 1);
                        levelGraphics.fillRect(starX + 1, starY + 1, 1, 1);
                    } else {
                        int dots = (random.nextInt() & 3) - 1;

                        for (int i = 0; i < dots; ++i) {
                            levelGraphics.setColor(random.nextInt() & -67108864 | 67108863);
                            levelGraphics.fillRect(x + (random.nextInt() & 15), y + (random.nextInt() & 15), 1, 1);
                        }
                    }
                }
            }

            if (overlayTiles != null && overlayTiles[index] > -1) {
                int sheetCols = overlayWidth / 16;
                int offX = -(overlayTiles[index] % sheetCols * 16);
                int offY = -(overlayTiles[index] / sheetCols * 16);
                levelGraphics.drawImage(tileImages[levelSheetIndex[1 + (chapter - 1 << 2)]], x + offX, y + offY, Graphics.TOP | Graphics.LEFT);
            }
        } catch (Exception ex) {
        }
    }

    private static void drawMap(Graphics graphics) {
        int viewX = -(camera.posX >> 8);
        int viewY = -(camera.posY >> 8);
        tileColumn = viewX / 16;
        tileRow = viewY / 16;
        int row = tileRow;
        int y = 0;
        for (; row < levelRows && y < 112; ++row, y += 16) {
            int rowStart = row * levelCols;
            int col = tileColumn;
            int x = 0;
            for (; col < levelCols && x < 144; ++col, x += 16) {
                drawTile(col + rowStart, x, y);
            }
        }

        viewOffsetX = viewX % 16;
        viewOffsetY = viewY % 16;
        levelGraphics.setClip(0, 0, 144, 112);
        graphics.setClip(2, Offset.offset, 128, 96);
        graphics.drawImage(levelImage, 2 - viewOffsetX, Offset.offset - viewOffsetY, Graphics.TOP | Graphics.LEFT);
        lastViewX = viewX;
        lastViewY = viewY;
        levelDrawn = true;
    }

    private static void scrollMap(Graphics graphics) {
        if (deltaX != 0) {
            if (deltaX < 0) {
                if (viewOffsetX + deltaX < 0) {
                    if (tileColumn > 0) {
                        --tileColumn;
                        viewOffsetX += 16 + deltaX;
                        wrappedX = true;
                        wrapShift = 16;
                    }
                } else {
                    viewOffsetX += deltaX;
                }
            } else if (viewOffsetX + deltaX > 15) {
                if (tileColumn < levelCols - 1) {
                    ++tileColumn;
                    viewOffsetX += deltaX - 16;
                    wrappedX = true;
                    wrapShift = -16;
                }
            } else {
                viewOffsetX += deltaX;
            }
        }

        if (deltaY != 0) {
            if (deltaY < 0) {
                if (viewOffsetY + deltaY < 0) {
                    if (tileRow > 0) {
                        --tileRow;
                        viewOffsetY += 16 + deltaY;
                        wrappedY = true;
                    }
                } else {
                    viewOffsetY += deltaY;
                }
            } else if (viewOffsetY + deltaY > 15) {
                if (tileRow < levelRows - 1) {
                    ++tileRow;
                    viewOffsetY += deltaY - 16;
                    wrappedY = true;
                }
            } else {
                viewOffsetY += deltaY;
            }
        }
    }

    private static void drawScrollEdge(Graphics graphics) {
        if (wrappedX || wrappedY) {
            if (wrappedY) {
                if (deltaY > 0) {
                    for (int i = 0; i < 96; i += 16) {
                        levelGraphics.setClip(0, i, 144, 16);
                        levelGraphics.drawImage(levelImage, wrapShift, -16, Graphics.TOP | Graphics.LEFT);
                    }
                } else {
                    for (int i = 0; i < 96; i += 16) {
                        levelGraphics.setClip(0, 96 - i, 144, 16);
                        levelGraphics.drawImage(levelImage, wrapShift, 16, Graphics.TOP | Graphics.LEFT);
                    }
                }
            } else if (deltaX > 0) {
                for (int i = 0; i < 128; i += 16) {
                    levelGraphics.setClip(i, 0, 16, 112);
                    levelGraphics.drawImage(levelImage, -16, 0, Graphics.TOP | Graphics.LEFT);
                }
            } else {
                for (int i = 0; i < 128; i += 16) {
                    levelGraphics.setClip(128 - i, 0, 16, 112);
                    levelGraphics.drawImage(levelImage, 16, 0, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    private static void drawMapEdge(Graphics graphics) {
        if (wrappedX) {
            if (deltaX < 0) {
                int row = tileRow;
                for (int y = 0; y < 112 && row < levelRows; ++row, y += 16) {
                    drawTile(tileColumn + row * levelCols, 0, y);
                }
            } else if (tileColumn + 8 < levelCols) {
                int row = tileRow;
                for (int y = 0; y < 112 && row < levelRows; ++row, y += 16) {
                    drawTile(tileColumn + 8 + row * levelCols, 128, y);
                }
            }
        }

        if (wrappedY) {
            if (deltaY < 0) {
                int col = tileColumn;
                for (int x = 0; x < 144 && col < levelCols; ++col, x += 16) {
                    drawTile(col + tileRow * levelCols, x, 0);
                }
            } else if (tileRow + 6 < levelRows) {
                int col = tileColumn;
                for (int x = 0; x < 144 && col < levelCols; ++col, x += 16) {
                    drawTile(col + (tileRow + 6) * levelCols, x, 96);
                }
            }
        }

        graphics.setClip(2, Offset.offset, 128, 96);
        graphics.drawImage(levelImage, 2 - viewOffsetX, Offset.offset - viewOffsetY, Graphics.TOP | Graphics.LEFT);
        lastViewX = newViewX;
        lastViewY = newViewY;
    }

    private static void renderWorld(Graphics graphics) {
        newViewX = -(camera.posX >> 8);
        newViewY = -(camera.posY >> 8);
        deltaX = newViewX - lastViewX;
        deltaY = newViewY - lastViewY;
        if (levelDrawn && deltaX < 16 && deltaX > -16 && deltaY < 16 && deltaY > -16) {
            wrapShift = 0;
            wrappedY = false;
            wrappedX = false;
            scrollMap(graphics);
            drawScrollEdge(graphics);
            drawMapEdge(graphics);
            return;
        }
        drawMap(graphics);
    }

    private void renderFrame(Graphics screenGraphics) {
        if (screenState == 9) {
            return;
        }

        int minX = -(levelCols * 16 - 128 << 8);
        int minY = -(levelRows * 16 - 96 << 8);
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

        if (!notStarted) {
            camera.posX = (2 * camera.posX + camX) / 3;
            camera.posY = (2 * camera.posY + camY) / 3;
            if (camera.posX > 0) {
                camera.posX = 0;
            }

            if (camera.posX < minX) {
                camera.posX = minX;
            }

            if (camera.posY > 0) {
                camera.posY = 0;
            }

            if (camera.posY < minY) {
                camera.posY = minY;
            }
        }

        renderWorld(screenGraphics);
        screenGraphics.setClip(0, 30, 132, 175);
        spriteCount = 0;

        // layer 2 holds only the player actor
        for (int layer = 0; layer < 4; ++layer) {
            if (layer != 2) {
                for (int i = 0; i < actorCount; ++i) {
                    if (actors[i] != null && actors[i].layer == layer && actors[i].hasCollision(0)) {
                        actors[i].draw(screenGraphics);
                    }
                }
            } else if (actors[playerSlot] != null && actors[playerSlot].hasCollision(0)) {
                actors[playerSlot].draw(screenGraphics);
            }
        }

        spriteCount = 0;
        if (activeActor.animIndex == 16 && activeActor.state == 11) {
            int alpha = activeActor.vars[4] * 255 / 2;
            if (alpha > 255) {
                alpha = 255;
            }

            screenGraphics.setColor(alpha << 24);
            screenGraphics.fillRect(0, 0, 132, 176);
        }

        if (fadeAmount + fadeSpeed > 0) {
            if (fadeAmount + fadeSpeed < 16) {
                fadeAmount += fadeSpeed;
            }

            screenGraphics.setClip(0, 0, 132, 176);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(2, Offset.offset, 128, fadeAmount);
            screenGraphics.fillRect(2, 96 + Offset.offset - fadeAmount, 128, fadeAmount);
            showStatus = false;
        } else {
            showStatus = true;
        }

        hudDrawn = 0;
        this.drawHud(screenGraphics);
    }

    static void drawMessageIcon(Graphics graphics) {
        if (currentMessage > messageTypes.length) {
            return;
        }

        graphics.setClip(0, 0, 132, 176);
        if (messageTypes[currentMessage] == 2) {
            Animation.get(10).draw(graphics, 6, 148 - 32 * textScroll / barHeight - 8, 1, 0);
        } else if (messageTypes[currentMessage] > 2 && messageTypes[currentMessage] < 6) {
            Animation.get(11).draw(graphics, (messageTypes[currentMessage] - 3) * 6, 148 - 32 * textScroll / barHeight + 3 - 8, 1, 0);
        }
    }

    private void drawBubble(Graphics bubbleGraphics, int x, int y, int bubbleLeft, int bubbleRight, int bubbleHeight, int direction) {
        if ((direction & 1) != 0) {
            x = 132 - x;
            int swap = bubbleLeft;
            bubbleLeft = bubbleRight;
            bubbleRight = swap;
        }

        bubbleGraphics.setClip(0, 0, 128, 128);
        int boxX = x - bubbleLeft;
        int boxWidth = bubbleLeft + bubbleRight;
        if (messageTypes[currentMessage] == 7) {
            bubbleGraphics.setColor(-16777216);
            bubbleGraphics.fillRoundRect(boxX - 1 - 1 - 4, y - 1, boxWidth + 2 + 2, bubbleHeight + 2, 8, 8);
            bubbleGraphics.setColor(-1);
            bubbleGraphics.fillRoundRect(boxX - 1 - 4, y, boxWidth + 2, bubbleHeight, 8, 8);
        } else {
            int rectX = 8;
            int rectWidth = 108;
            bubbleGraphics.setColor(-16777216);
            bubbleGraphics.fillRoundRect(rectX - 1 - 1, y - 1, rectWidth + 2 + 2 + 8, bubbleHeight + 2, 8, 8);
            bubbleGraphics.setColor(-1);
            bubbleGraphics.fillRoundRect(rectX - 1, y, rectWidth + 2 + 8, bubbleHeight, 8, 8);
        }
    }

    void drawTextBox(Graphics screenGraphics) {
        String text = messages[currentMessage];
        int mirror = 0;
        int speakerLeft = 0;
        if (messageTypes[currentMessage] <= 1) {
            speakerLeft = 1;
        }

        if (speakerLeft == 0) {
            mirror = 1;
        }

        int lines = 1;
        int length = text.length();

        for (int i = 0; i < length; ++i) {
            if (text.charAt(i) == '\n') {
                ++lines;
            }
        }

        hudDrawn = 0;
        if (textScroll == 2) {
            this.drawBubble(screenGraphics, 31, 104 - 7 * lines + Offset.offset, 12, 13, -6 + 7 * lines, messageTypes[currentMessage]);
        } else if (textScroll == 3) {
            this.drawBubble(screenGraphics, 31, 96 - 7 * lines + Offset.offset, 24, 61, 7 * lines, mirror);
        } else if (textScroll > 3 && messageTypes[currentMessage] != 7) {
            this.drawBubble(screenGraphics, 31, 89 - 7 * lines + Offset.offset, 29, 83, 7 + 7 * lines, mirror);
        }

        int portraitBase = 119 - barHeight;
        screenGraphics.setClip(0, 0, 132, 176);
        if (textScroll > 3 * barHeight / 4 && messageTypes[currentMessage] != 7) {
            Animation.get(8).draw(screenGraphics, 42, speakerLeft != 0 ? 24 : 103, 1 + portraitBase + 11 + textScroll - 24, speakerLeft != 0 ? 0 : 16777216);
        }

        if (textScroll > 4 && messageTypes[currentMessage] != 7) {
            int textY = 95 - (8 + 7 * lines);
            textColor = 1;
            drawText(screenGraphics, text, 66, textY + 7 + Offset.offset, Graphics.TOP | Graphics.HCENTER);
        }

        if (messageTypes[currentMessage] == 7) {
            textColor = 1;
            int textY;
            if (lines >= 3) {
                this.drawBubble(screenGraphics, 35, 24 - 7 * lines, 29, 83, 6 + 7 * lines, mirror);
                textY = 35 - (7 + 7 * lines);
            } else if (lines == 1) {
                this.drawBubble(screenGraphics, 35, 20 - 10 * lines, 29, 83, 7 + 7 * lines, mirror);
                textY = 32 - (8 + 10 * lines);
            } else {
                this.drawBubble(screenGraphics, 35, 21 - 7 * lines, 29, 83, 6 + 7 * lines, mirror);
                textY = 33 - (8 + 7 * lines);
            }

            drawText(screenGraphics, text, 66, textY, Graphics.TOP | Graphics.HCENTER);
        }
    }

    private void drawHud(Graphics hudGraphics) {
        if (hudDrawn == 0) {
            backGraphics.setClip(0, 0, 132, 50);
            backGraphics.setColor(11277084);
            backGraphics.fillRect(0, 0, 132, 22);
            backGraphics.setColor(6488064);
            backGraphics.fillRect(0, 23, 132, 8);
            hudSprite = Animation.get(9);
            hudDrawn = 1;
            Graphics panel = hudImage.getGraphics();
            panel.setClip(0, 0, 132, 50);
            panel.setColor(11277084);
            panel.fillRect(0, 0, 132, 50);
            panel.setColor(6488064);
            panel.fillRect(0, 34, 132, 8);
            hudSprite.currentSet = 0;
            hudSprite.draw(panel, 30, 16, 30, 8192);
            hudSprite.draw(panel, 30, 65, 30, 8192);
            hudSprite.draw(panel, 36, 114, 30, 8192);
            if (showStatus) {
                hudSprite.draw(panel, 66, 104, 38, 8192);
            }

            hudSprite.draw(panel, (7 + weaponIndex) * 6, 68, 28, 8192);

            for (int i = 0; i < 5; ++i) {
                if (i >= playerActor.timer) {
                    hudSprite.currentSet = 1;
                }

                hudSprite.draw(panel, i * 6, 28, 30, 8192);
            }

            hudSprite.currentSet = 0;
            Animation.get(10).draw(panel, 0, 14, 31, 8192);
            if (weaponIndex == 0) {
                Animation.get(7).draw(panel, 78, 58, 20, 8192);
            } else {
                Animation.get(7).draw(panel, (1 + weaponIndex) * 12, 58, 20, 8192);
            }

            if (powerupIcon >= 0) {
                Animation.get(13).draw(panel, powerupIcon, 115, 17, 8192);
            }

            panel.setColor(6164498);
            panel.fillRect(104, 19, 12, 7);
            Animation.get(10).draw(panel, 12, 103, 19, 8192);
            textColor = 5;
            panel.setColor(6488064);
            panel.setClip(114, 19, 12, 7);
            panel.fillRect(114, 19, 12, 7);
            drawText(panel, "X " + lives, 115, 20, Graphics.TOP | Graphics.LEFT);
            panel.setColor(6488064);
            panel.setClip(84, 8, 16, 7);
            panel.fillRect(84, 8, 16, 7);
            panel.setClip(0, 126, 132, 50);
            if (textPhase == 1) {
                drawMessageIcon(panel);
                if (messageTypes[currentMessage] == 7) {
                    this.drawTextBox(panel);
                }
            }
        }

        hudGraphics.setClip(0, 126, 132, 50);
        hudGraphics.setColor(6488064);
        hudGraphics.fillRect(0, 126, 132, 8);
        hudGraphics.drawImage(hudImage, 0, 134, Graphics.TOP | Graphics.LEFT);
        if (textPhase != 1 || messageTypes[currentMessage] != 7) {
            textColor = 5;
            if (ammo[weaponIndex] > 99) {
                ammo[weaponIndex] = 99;
            }

            if (ammo[weaponIndex] == -1) {
                drawText(hudGraphics, "X {", 85, 143, Graphics.TOP | Graphics.LEFT);
            } else if (ammo[weaponIndex] >= 10) {
                drawText(hudGraphics, "X " + ammo[weaponIndex], 85, 143, Graphics.TOP | Graphics.LEFT);
            } else {
                drawText(hudGraphics, "X 0" + ammo[weaponIndex], 85, 143, Graphics.TOP | Graphics.LEFT);
            }

            textColor = 4;
        }
    }

    protected void keyPressed(int keyCode) {
        if (inputLock > 0) {
            return;
        }

        heldKeys = mapKeyCode(keyCode);
    }

    protected void keyRepeated(int keyCode) {
        if (inputLock > 0) {
            return;
        }

        heldKeys = mapKeyCode(keyCode);
    }

    protected synchronized void keyReleased(int keyCode) {
        if ((previousKeys & mapKeyCode(keyCode)) != 0) {
            heldKeys &= ~mapKeyCode(keyCode);
        } else {
            pendingKeys |= mapKeyCode(keyCode);
        }
    }

    private static int mapKeyCode(int keyCode) {
        switch (keyCode) {
            case -62:
                return 16;
            case -61:
                return 8;
            case -60:
                return 4;
            case -59:
                return 2;
            case -26:
                return 1;
            case -12:
                return 1024;
            case -11:
                return 512;
            case -4:
                return showStatus ? 256 : 0;
            case -1:
                return 128;
            case KEY_POUND:
                return 4194304;
            case KEY_STAR:
                return 2097152;
            case KEY_NUM0:
                return 2048;
            case KEY_NUM1:
                return 4096;
            case KEY_NUM2:
                return 8192;
            case KEY_NUM3:
                return 16384;
            case KEY_NUM4:
                return 32768;
            case KEY_NUM5:
                return 65536;
            case KEY_NUM6:
                return 131072;
            case KEY_NUM7:
                return 262144;
            case KEY_NUM8:
                return 524288;
            case KEY_NUM9:
                return 1048576;
            default:
                return 0;
        }
    }

    public void requestRepaint() {
        if (notStarted) {
            notStarted = false;
            firstRun = false;
            Display.getDisplay(cMIDlet.instance).setCurrent(this);
            this.setFullScreenMode(true);
        }

        this.repaint();
    }

    protected void hideNotify() {
        if (-1 != currentTrack && Player.STARTED == currentPlayer.getState()) {
            try {
                currentPlayer.stop();
                musicHidden = true;
            } catch (Exception ex) {
            }
        }

        hidden = true;
        if (screenState == 0) {
            menuCursor = 0;
            stateTimer = 0;
            screenState = 5;
        } else if (screenState == 5) {
            stateTimer = 0;
        }
    }

    protected void showNotify() {
        hidden = false;
        if (musicHidden) {
            musicHidden = false;
            try {
                currentPlayer.start();
            } catch (Exception ex) {
            }
        }
    }

    static void waitUntil(long delay) {
        while (System.currentTimeMillis() - lastFrameTime < delay) {
            Thread.yield();
        }
    }

    public void run() {
        splashImage = loadIcon(1);
        long lastTime = System.currentTimeMillis();
        screenState = 22;

        while (startupFrame < 53) {
            try {
                if (hidden) {
                    Thread.yield();
                } else {
                    activeGraphics = this.getGraphics();

                    try {
                        this.paintFrame(activeGraphics);
                    } catch (Exception ex) {
                        System.out.println("shit " + ex);
                    }

                    this.flushGraphics();
                    ++startupFrame;

                    do {
                        Thread.yield();
                    } while (System.currentTimeMillis() - lastTime < 200L);

                    lastTime = System.currentTimeMillis();
                }
            } catch (Exception ex) {
                ++startupFrame;
            }
        }

        splashImage = null;
        screenState = 8;
        frameTicks = 0L;
        Graphics screen = this.getGraphics();

        while (screenState != -1) {
            Thread.yield();
            if (hidden) {
                continue;
            }

            if (inputLock > 0) {
                --inputLock;
            }

            long now = System.currentTimeMillis();
            if (timeAccrue) {
                stats[5] += now - lastFrameTime;
                timeAccrue = false;
            }

            lastFrameTime = now;
            if (!notStarted) {
                this.paintFrame(backGraphics);
                backGraphics.setClip(0, 0, 132, 176);
                backGraphics.setColor(0);
                backGraphics.fillRect(0, 0, 2, 176);
                backGraphics.fillRect(130, 0, 2, 176);
                screen.drawImage(backImage, 0, 0, 0);
            }

            this.flushGraphics();
            if (screenState == 8) {
                waitUntil(50L);
            } else {
                waitUntil(71L);
            }

            ++frameTicks;
        }

        saveProgress(true);
        releaseAudio();
        cMIDlet.instance.destroyApp(true);
    }

    protected void paintFrame(Graphics graphics) {
        pressedKeys = ~previousKeys & heldKeys;
        releasedKeys = previousKeys & ~heldKeys;
        previousKeys = heldKeys;
        if (notStarted) {
            return;
        }

        this.drawState(graphics);
        synchronized (this) {
            if (pendingKeys != 0) {
                heldKeys = 0;
            }

            pendingKeys = 0;
        }
        graphics.setColor(182, 182, 170);
        graphics.setFont(smallFont);
        graphics.setClip(0, 176, 132, 16);
        graphics.fillRect(0, 176, 132, 16);
        graphics.setColor(255, 255, 255);
        graphics.drawLine(0, 176, 132, 176);
        graphics.drawString(leftSoftLabel, 2, 129, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(rightSoftLabel, 99, 129, Graphics.TOP | Graphics.LEFT);
        this.updateMusic();
    }

    private static void loadFont() {
        try {
            loadResourceIndex("/d");
            byte[] data = readResource(0);
            System.arraycopy(data, 0, fontPalette, 0, 768);
            System.arraycopy(data, 768, fontWidths, 0, 96);
            System.arraycopy(data, 864, fontHeights, 0, 96);

            for (int i = 0; i < 6; ++i) {
                byte[] imageData = readResource(1 + i);
                fontImages[i] = Image.createImage(imageData, 0, resourceSizes[1 + i]);
            }
        } catch (Exception ex) {
            System.out.println(" err init font " + ex);
        }
    }

    private static void drawText(Graphics graphics, String text, int x, int y, int anchor) {
        int width = 0;
        int height = 7;
        int penX = x;
        int penY = y;
        short savedColor = textColor;

        for (int i = 0; i < text.length(); ++i) {
            int ch = text.charAt(i) & 255;
            if (ch == 10) {
                height += 7;
            } else if (height == 7) {
                if (ch == 32) {
                    width += 3;
                } else if (ch >= 32) {
                    width += fontWidths[ch - 32] + 1;
                }
            }
        }

        if ((anchor & Graphics.RIGHT) != 0) {
            penX -= width - 1;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            penX -= width / 2;
        }

        if ((anchor & Graphics.BOTTOM) != 0) {
            penY -= height;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            penY -= height / 2;
        }

        for (int i = 0; i < text.length(); ++i) {
            int ch = text.charAt(i) & 255;
            if (ch == 32) {
                penX += 3;
            } else {
                if (ch == 10) {
                    penX = x;
                    int lineWidth = 0;
                    for (int j = i + 1; j < text.length(); ++j) {
                        int next = text.charAt(j) & 255;
                        if (next == 10) {
                            break;
                        }

                        if (next == 32) {
                            lineWidth += 3;
                        } else if (next >= 32) {
                            lineWidth += fontWidths[next - 32] + 1;
                        }
                    }

                    if ((anchor & Graphics.RIGHT) != 0) {
                        penX -= lineWidth - 1;
                    } else if ((anchor & Graphics.HCENTER) != 0) {
                        penX -= lineWidth / 2;
                    }

                    penY += 7;
                    continue;
                }

                if (ch < 32) {
                    // control characters select the font color
                    switch (ch) {
                        case 1:
                            textColor = 5;
                            break;
                        case 2:
                            textColor = 4;
                            break;
                        case 3:
                            textColor = 2;
                            break;
                        default:
                            break;
                    }
                } else {
                    ch -= 32;
                    byte glyphWidth = fontWidths[ch];
                    if (glyphWidth != 0) {
                        byte glyphHeight = fontHeights[ch];
                        if (glyphHeight != 0) {
                            graphics.setClip(penX, penY, glyphWidth, glyphHeight);
                            byte glyph = (byte) ((text.charAt(i) & 255) - 32);
                            graphics.drawImage(fontImages[textColor], penX - glyph % 16 * 8, penY - glyph / 16 * 8, Graphics.TOP | Graphics.LEFT);
                            penX += glyphWidth + 1;
                        }
                    }
                }
            }
        }

        textColor = savedColor;
    }

    void tick() {
    }

    public synchronized void updateMusic() {
        if (this.busy) {
            return;
        }

        if (-1 != pendingIndex && players[pendingIndex] != null) {
            if (-1 != playingIndex && players[playingIndex] != null && Player.STARTED == players[playingIndex].getState()) {
                return;
            }

            if (System.currentTimeMillis() - this.lastPlayTime > 300L) {
                try {
                    players[pendingIndex].realize();
                    players[pendingIndex].start();
                    playingIndex = pendingIndex;
                    pendingIndex = -1;
                } catch (Exception ex) {
                }
            }
        }
    }

    public synchronized void releaseAudio() {
    }

    private static void loadActorSprite(int index, String path) {
        loadResourceIndex(path);

        try {
            Animation.instances[index] = new Animation(index);
            Animation.instances[index].load(0, 1);
            Animation.instances[index].kind = index;
        } catch (Exception ex) {
        }
    }

    static void playMusic(int track) {
        playerStatus = "1";
        if (soundOn && track >= 0 && track < 10) {
            playerStatus = "2";

            try {
                stopMusic(track);
                if (track != currentTrack) {
                    currentPlayer = Manager.createPlayer(new ByteArrayInputStream(midiTracks[track]), "audio/midi");
                    currentPlayer.realize();
                }

                if (trackVolumeOn[track]) {
                    ((VolumeControl) currentPlayer.getControl("VolumeControl")).setLevel(70);
                }

                currentPlayer.start();
                currentTrack = track;
                playerStatus = "3";
            } catch (IOException ex) {
                playerStatus = "4";
            } catch (Exception ex) {
                playerStatus = "5";
            }
        }
    }

    public static void stopMusic(int nextTrack) {
        int playing = currentTrack;
        if (playing != -1 && playing < 10) {
            try {
                if (playing != nextTrack) {
                    currentPlayer.stop();
                    currentPlayer.deallocate();
                    currentPlayer.close();
                }
            } catch (Exception ex) {
            }
        }
    }

    static void initStars() {
        int idx = 0;

        for (int band = 0; band < 8; ++band) {
            for (int k = 0; k < 20; ++k) {
                int d = k - 10;
                if (d < 0) {
                    d = -d;
                }

                int spread = d * d;
                starPositions[idx++] = Math.abs(random.nextInt() % 50) + band * 20 + spread;
                starPositions[idx++] = Math.abs(random.nextInt() % 50) + band * 20 + spread;
            }
        }
    }

    static void drawStarfield(int bands, int shift) {
        int idx = 0;

        for (int b = 0; b < bands; ++b) {
            activeGraphics.setColor(stripeColors[b]);

            for (int row = 0; row < 20; ++row) {
                int x1 = starPositions[idx++] - shift * 10;
                int x2 = 132 - starPositions[idx++] + shift * 10;
                if (x1 < x2) {
                    activeGraphics.drawLine(x1, 78 + row, x2, 78 + row);
                }
            }
        }
    }

    static void drawIntroAnim() {
        if (startupFrame == 10) {
            activeGraphics.setColor(0);
            activeGraphics.fillRect(0, 0, 132, 176);
        }

        if (startupFrame == 10) {
            initStars();
        }

        if (startupFrame >= 11 && startupFrame <= 19) {
            activeGraphics.setColor(0);
            activeGraphics.fillRect(0, 68, 132, 40);
        }

        if (startupFrame >= 11 && startupFrame <= 14) {
            int bands = (startupFrame - 10) * 2;
            drawStarfield(bands, 2 * (9 - bands));
        }

        if (startupFrame >= 15 && startupFrame <= 18) {
            int bands = (startupFrame - 14) * 2;
            drawStarfield(bands, bands);
        }

        if (startupFrame == 19) {
            activeGraphics.drawImage(splashImage, 16, 75, 0);
        }
    }
}
