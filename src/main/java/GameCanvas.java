import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements Runnable
{
  static GameCanvas instance = null;
  static String title;
  static short lastDeathCount;
  static short killBannerTimer;
  static Random random;
  static Font smallFont;
  static Font mediumFont;
  static Font bigFont;
  static Font menuFont;
  static int frameCount;
  static int stateTick;
  static int state;
  static int menuMode;
  static boolean paused;
  static boolean overlayActive;
  static int scrollX;
  static int scrollY;
  static int cameraOffset;
  static Image bgImage;
  static Actor rootActor;
  static Actor cameraTarget;
  static Actor playerOne;
  static Actor playerTwo;
  static boolean twoPlayers;
  static int chapter;
  static int maxChapter;
  static int[] stats;
  static int menuCursor;
  static int menuOrigin;
  static int helpPage;
  static int spawnBurst;
  static int spawnCooldown;
  static int spawnInterval;
  static int spawnMode;
  static int[] ammo;
  static boolean[] slotEnabled;
  static int slotIndex;
  static boolean[] codeUnlocked;
  static boolean[] lastCodeUnlocked;
  static int[] cameraPos;
  static boolean focusActive;
  static int introFrame;
  static int dialogHalfHeight;
  static int letterboxHeight;
  static int letterboxSpeed;
  static int lives;
  static int idleTicks;
  static boolean firstRun;
  static boolean menuMusicPending;
  static boolean introEnabled;
  static boolean creditsFromMenu;
  static String[] soundLabels;
  static String[] mainMenuItems;
  static String[] pauseMenuItems;
  static String[] gameMenuItems;
  static String resourcePath;
  static int resourceCount;
  static int[] resourceOffsets;
  static int resourceHeaderSize;
  static int[] resourceSizes;
  static int checkpointX;
  static int checkpointY;
  static boolean checkpointFacingLeft;
  static boolean checkpointWithPartner;
  static InputStream dataStream;
  static long timeStamp;
  static boolean[] chapterUsesSheet1;
  static boolean[] chapterUsesSheet3;
  static boolean[] chapterUsesSheet4;
  static boolean[] chapterUsesSheet5;
  static boolean[] chapterUsesSheet13;
  static boolean[] chapterUsesSheet15;
  static boolean[] chapterUsesSheet16;
  static boolean[] chapterUsesSheet17;
  static boolean[] chapterUsesSheet25;
  static boolean sectorCleared;
  static int textIndex;
  static int textTimer;
  static int[] triggerState;
  static int scriptIndex;
  static boolean scrollSaved;
  static int savedScrollX;
  static String code;
  static int codeIndex;
  static String secretCode;
  static boolean deathPending;
  private int progressBarValue;
  int barX;
  int barY;
  int barWidth;
  int barHeight;
  int barPadding;
  int barMax;
  static Actor[] actors;
  static int actorCount;
  static int freeSlots;
  static int playerSlot;
  static int lastActorSlot;
  static boolean mapValid;
  static int lastMapX;
  static int lastMapY;
  static int[] tileCount;
  static int[] tileImageWidth;
  static int[] tileImageHeight;
  static byte[][] tileCollision;
  static byte[][] tileIndices;
  static int[] tileRgbBuffer;
  static short[][] tilePaletteColors;
  static int[] chapterResourceMap;
  static Image[][] tileImages;
  static Graphics mapGraphics;
  static int mapWidth;
  static int mapHeight;
  static byte[] mapTiles;
  static byte[] overlayTiles;
  static String[] textLines;
  static int[] textModes;
  static int[] particleStart;
  static int[] particleCount;
  static int[][] particles;
  static int particleTotal;
  static int drawOffsetY;
  static Image hudImage;
  static byte hudDrawn;
  static int hudIconIndex;
  static int prevKeys;
  static int pressedKeys;
  static int releasedKeys;
  static int heldKeys;
  static int pendingKeys;
  static int inputLockTimer;
  static long frameStartTime;
  static long frameDeltaTime;
  static long lastFrameTime;
  static boolean playTimePending;
  static boolean unusedFlag;
  static Image[] fontImages;
  static final int[] fontLetterSpacing;
  static final int[] fontPadding;
  static final int[] fontBottomOffset;
  static final int[] fontHeights;
  static final int[] fontSpaceWidths;
  static final int[][] fontGlyphX;
  static int textColor;
  static String statusText;
  static Exception lastError;
  static boolean loadingFlag;
  static int loadProgress;
  static int loadStep;
  static long spareTimeA;
  static long spareTimeB;
  static boolean soundOn;
  static int currentMusic;
  private static Player[] players;
  static InputStream[] musicStreams;
  static VolumeControl[] volumeControls;
  static long spareTimeC;
  static long musicStartTime;
  static long musicDuration;
  static boolean[][] mapDirtyCells;

  public void resumeGame()
  {
    if (paused)
    {
      paused = false;
      Display.getDisplay(cMIDlet.instance).setCurrent(this);
    }
    repaint();
  }

  public void pauseGame()
  {
    paused = true;
    stopMusic();
  }

  public void shutdown()
  {
    stopMusic();
    players = null;
    musicStreams = null;
    volumeControls = null;
    resetPlayerState();
    resetLevel(true);
    releaseSpriteImages();
    System.gc();
  }

  protected void hideNotify()
  {
    if ((state != 0) && (state != 18) && (state != 20) && (state != 5) && (state != 2))
    {
      if ((state != 3) && (state != 10) && (state != 17) && (state != 4))
      {
        if (state == 6) stateTick &= -64; else if (state == 11)
          stateTick = 16;
      }
      else {
        stateTick = 0;
        hudDrawn = 0;
        menuMusicPending = false;
      }
    }
    else
    {
      overlayActive = false;
      menuCursor = 0;
      stateTick = 0;
      state = 5;
      hudDrawn = 0;
      invalidateMap();
    }
  }
  protected void showNotify() {
  }

  private static void updateSoundLabels() {
    if (soundOn)
    {
      pauseMenuItems[0] = soundLabels[0];
      gameMenuItems[1] = soundLabels[0];
    }
    else {
      pauseMenuItems[0] = soundLabels[1];
      gameMenuItems[1] = soundLabels[1];
      stopMusic();
    }
  }

  static void waitUntil(long delay)
  {
    while (System.currentTimeMillis() - frameStartTime < delay)
      Thread.yield();
  }

  GameCanvas()
  {
    Display.getDisplay(cMIDlet.instance).setCurrent(this);
    new Thread(this).start();
  }

  public void run()
  {
    if (firstRun)
    {
      setFullScreenMode(true);
      state = 8;
      instance = this;
      barX = 38;
      barY = 166;
      barWidth = 100;
      barHeight = 6;
      barPadding = 4;
      barMax = 12;
      progressBarValue = 0;
      frameCount = 0;
      lastFrameTime = System.currentTimeMillis();
      firstRun = false;
    }
    if (state != -1)
    {
      if (inputLockTimer > 0)
      {
        inputLockTimer -= 1;
      }
      frameDeltaTime = System.currentTimeMillis() - lastFrameTime;
      lastFrameTime = System.currentTimeMillis();
      if ((frameDeltaTime > 1000L) && (state != 3) && (state != 11) && (state != 10)) {
        hideNotify();
      }
      long now = System.currentTimeMillis();
      if (playTimePending)
      {
        int elapsed = (int)(now - frameStartTime);
        stats[5] += elapsed;
        playTimePending = false;
      }
      frameStartTime = now;
      if (!paused)
      {
        repaint();
        Display.getDisplay(cMIDlet.instance).callSerially(this);
      }
      if (state == 4)
      {
        waitUntil(10L);
      }
      frameCount += 1;
    }
    if (state == -1)
    {
      accessRecordStore(true);
      shutdown();
      cMIDlet.instance.destroyApp(true);
    }
  }

  protected void paint(Graphics g)
  {
    pressedKeys = (~prevKeys & heldKeys);
    releasedKeys = (prevKeys & ~heldKeys);
    prevKeys = heldKeys;

    if (paused) {
      return;
    }
    paintState(g);
    if (pendingKeys != 0)
      heldKeys = 0;
    pendingKeys = 0;
    try
    {
      Thread.sleep(10L);
    }
    catch (Exception e)
    {
    }
  }

  // Reads the offset table of a packed resource archive.
  static boolean loadArchive(String path)
  {
    resourcePath = path;
    try
    {
      InputStream in = random.getClass().getResourceAsStream(path);

      resourceCount = (in.read() & 0xFF);
      resourceCount |= (in.read() & 0xFF) << 8;

      resourceHeaderSize = (2 + 4 * resourceCount);
      resourceOffsets = new int[resourceCount];
      resourceSizes = new int[resourceCount];
      for (int i = 0; i < resourceCount; i++)
      {
        resourceOffsets[i] = (in.read() & 0xFF);
        resourceOffsets[i] |= (in.read() & 0xFF) << 8;
        resourceOffsets[i] |= (in.read() & 0xFF) << 16;
        resourceOffsets[i] |= (in.read() & 0xFF) << 24;

        if (i != 0)
        {
          resourceSizes[(i - 1)] = (resourceOffsets[i] - resourceOffsets[(i - 1)]);
        }
      }

      in.close();
      System.gc();
      return true;
    }
    catch (Exception e)
    {
    }
    return false;
  }

  static byte[] readArchiveEntry(int index)
  {
    if ((index < 0) || (index >= resourceCount)) return null;
    byte[] data = null;
    try {
      InputStream in = random.getClass().getResourceAsStream(resourcePath);
      in.skip(resourceOffsets[index] + resourceHeaderSize);
      data = new byte[resourceSizes[index]];
      new DataInputStream(in).readFully(data);
      in.close();
    }
    catch (Exception e) {
    }
    System.gc();
    return data;
  }

  private void loadStartupStep(int step)
  {
    switch (step)
    {
    case 0:
      accessRecordStore(false);
      updateSoundLabels();
      SpriteSheet.instances = new SpriteSheet[27];
      for (int i = 0; i < 27; i++)
      {
        SpriteSheet.instances[i] = new SpriteSheet(i);
      }
      break;
    case 1:
      loadSprite(24, "/xiii");
      break;
    case 2:
      loadArchive("/sa");
      try
      {
        dataStream = resourcePath.getClass().getResourceAsStream(resourcePath);
        dataStream.skip(resourceOffsets[0] + resourceHeaderSize);
      }
      catch (Exception e)
      {
      }
      break;
    case 3:
      SpriteSheet.instances[19].load(dataStream);
      SpriteSheet.instances[20].load(dataStream);
      break;
    case 4:
      SpriteSheet.instances[21].load(dataStream);
      SpriteSheet.instances[22].load(dataStream);
      break;
    case 5:
      SpriteSheet.instances[23].load(dataStream);
      try
      {
        dataStream.close();
        System.gc();
      }
      catch (Exception e)
      {
      }
      break;
    case 6:
      players = new Player[3];
      musicStreams = new InputStream[3];
      volumeControls = new VolumeControl[3];
      rootActor = new Actor();
      actors = new Actor[512];
      break;
    case 7:
      playerOne = new Actor(1, 24, rootActor, 0, 0, 0, 2);
      playerTwo = new Actor(1, 25, rootActor, 0, 0, 0, 1);
      break;
    case 8:
      cameraTarget = playerOne;
      stats = new int[6];
      ammo = new int[4];
      slotEnabled = new boolean[4];
      triggerState = new int[24];
      break;
    case 9:
      resetPlayerState();
      break;
    case 10:
      frameStartTime = System.currentTimeMillis();
      try
      {
        bgImage = Image.createImage("/b.png");
      }
      catch (Exception e)
      {
      }
      break;
    case 11:
      loadFontImage(2);
      break;
    case 12:
      introEnabled = false;
      state = 21;
      break;
    case 18:
      loadArchive("/d");
      menuCursor = maxChapter <= 1 ? 1 : 0;
      pressedKeys = 0;
      inputLockTimer = 6;
      stateTick = 0;
      state = 4;
      break;
    default:
      break;
    }
  }

  static void loadChapterStep(int step)
  {
    try
    {
      switch (step)
      {
      case 0:
        if (chapter >= 5)
        {
          loadSprite(26, "/killer");
          break;
        }
        loadSprite(26, "/spad");
        break;
      case 1:
        if (chapterUsesSheet25[chapter - 1])
        {
          loadSprite(25, "/jones");
        }
        break;
      case 2:
        loadArchive("/s");
        dataStream = resourcePath.getClass().getResourceAsStream(resourcePath);
        dataStream.skip(resourceOffsets[0] + resourceHeaderSize);
        break;
      case 3:
        SpriteSheet.instances[0].load(dataStream);
        break;
      case 4:
        if (chapterUsesSheet1[chapter - 1])
        {
          SpriteSheet.instances[1].load(dataStream);
          break;
        }
        dataStream.skip(resourceOffsets[2] - resourceOffsets[1]);
        break;
      case 5:
        SpriteSheet.instances[2].load(dataStream);
        break;
      case 6:
        if (chapterUsesSheet3[chapter - 1])
        {
          SpriteSheet.instances[3].load(dataStream);
          break;
        }
        dataStream.skip(resourceOffsets[4] - resourceOffsets[3]);
        break;
      case 7:
        if (chapterUsesSheet4[chapter - 1])
        {
          SpriteSheet.instances[4].load(dataStream);
          break;
        }
        dataStream.skip(resourceOffsets[5] - resourceOffsets[4]);
        break;
      case 8:
        if (chapterUsesSheet5[chapter - 1])
        {
          SpriteSheet.instances[5].load(dataStream);
          break;
        }
        dataStream.skip(resourceOffsets[6] - resourceOffsets[5]);
        break;
      case 9:
        SpriteSheet.instances[6].load(dataStream);
        break;
      case 10:
        SpriteSheet.instances[7].load(dataStream);
        break;
      case 11:
        SpriteSheet.instances[8].load(dataStream);
        break;
      case 12:
        SpriteSheet.instances[9].load(dataStream);
        break;
      case 13:
        SpriteSheet.instances[10].load(dataStream);
        break;
      case 14:
        SpriteSheet.instances[11].load(dataStream);
        break;
      case 15:
        SpriteSheet.instances[12].load(dataStream);
        break;
      case 16:
        if (chapterUsesSheet13[chapter - 1])
        {
          SpriteSheet.instances[13].load(dataStream);
          break;
        }
        dataStream.skip(resourceOffsets[14] - resourceOffsets[13]);
        break;
      case 17:
        SpriteSheet.instances[14].load(dataStream);
        break;
      case 18:
        if (chapterUsesSheet15[chapter - 1])
        {
          SpriteSheet.instances[15].load(dataStream);
          break;
        }
        dataStream.skip(resourceOffsets[16] - resourceOffsets[15]);
        break;
      case 19:
        if (chapterUsesSheet16[chapter - 1])
        {
          SpriteSheet.instances[16].load(dataStream);
          break;
        }
        dataStream.skip(resourceOffsets[17] - resourceOffsets[16]);
        break;
      case 20:
        if (chapterUsesSheet17[chapter - 1])
        {
          SpriteSheet.instances[17].load(dataStream);
          break;
        }
        dataStream.skip(resourceOffsets[18] - resourceOffsets[17]);
        break;
      case 21:
        SpriteSheet.instances[18].load(dataStream);
        dataStream.close();
        dataStream = null;
        System.gc();
        break;
      default:
        break;
      }
    }
    catch (Exception e)
    {
    }
  }

  static void showTextTrigger(int index)
  {
    if (triggerState[index] > 0)
    {
      return;
    }
    triggerState[index] = 1;
    textIndex = index;
    if (textModes[textIndex] != 7)
    {
      state = 18;
    }
    else
    {
      state = 20;
    }
    overlayActive = true;
    textTimer = 0;
    int lines = 1;
    for (int i = 0; i < textLines[textIndex].length(); i++)
    {
      if (textLines[textIndex].charAt(i) == '\n')
      {
        lines++;
      }
    }
    dialogHalfHeight = lines * 14 + 16 >> 1;
  }

  static void updateCamera(int targetX, int targetY)
  {
    if (focusActive)
    {
      if (!scrollSaved)
      {
        savedScrollX = scrollX;
        scrollSaved = true;
      }
      scrollX = -cameraPos[0] + ((introFrame & 0x1000000) == 0 ? 8192 : 26112);
      scrollY = -cameraPos[1] + 20480;
      if ((introFrame & 0x10000000) == 0)
      {
        rootActor.x = scrollX;
        rootActor.y = scrollY;
      }
    }
    else
    {
      if (scrollSaved)
      {
        scrollX = savedScrollX;
        scrollSaved = false;
      }
      int x = targetX + 2520;
      int y = targetY - 4726;
      int wrapX = 32768;
      int wrapY = ((chapter != 3 && chapter != 4 ? 142 : 156) * 16 << 8) / 26;
      int modX = (x + scrollX) % wrapX;
      scrollX = (modX < 0 ? wrapX + modX : modX) - x;
      int modY = (y + scrollY) % wrapY;
      scrollY = (modY < 0 ? wrapY + modY : modY) - y;
      rootActor.x = scrollX;
      rootActor.y = scrollY;
    }
  }

  private void drawChapterHeader(Graphics g)
  {
    g.setColor(-5500388);
    g.fillRect(0, 0, 176, 204);
    g.setColor(-9830393);
    g.fillRect(0, 16, 176, 41);
    SpriteSheet sheet = SpriteSheet.getInstance(24);
    if (codeUnlocked[0])
    {
      sheet.paletteIndex = 1;
    }
    sheet.draw(g, 32, 50, 140, 49152);
    g.setFont(smallFont);
    drawOutlinedString(g, new StringBuffer().append("x ").append(lives).toString(), 91, 156, -214524, -9830393, Graphics.TOP | Graphics.LEFT);
    mapValid = false;
  }

  private void drawHelpPage(Graphics g)
  {
    g.setColor(-5500388);
    g.fillRect(0, 0, 176, 204);
    g.setColor(6946823);
    g.fillRect(0, 158, 176, 22);
    drawArrows(g, 158, helpPage != 0, helpPage != textLines.length - 1);
    g.setClip(0, 0, 176, 204);
    g.setColor(-214524);
    g.setFont(menuFont);
    g.drawString(pauseMenuItems[1], 88, 160, Graphics.TOP | Graphics.HCENTER);
    int count = 0;
    String text = textLines[helpPage];
    for (String line = getLine(text, count); line != null; line = getLine(text, count))
    {
      count++;
    }
    g.setFont(smallFont);
    int y = (158 - 16 * count) / 2;
    int n = 0;
    for (String line = getLine(text, n); line != null; line = getLine(text, n))
    {
      drawOutlinedString(g, line, 88, y, -214524, -9830393, Graphics.TOP | Graphics.HCENTER);
      y += 16;
      n++;
    }
  }

  public static void nextChapter()
  {
    releaseSpriteImages();
    resetLevel(true);
    System.gc();
    if (maxChapter <= chapter && maxChapter < 7)
    {
      maxChapter++;
    }
    chapter++;
    accessRecordStore(true);
    state = 10;
    stateTick = 0;
    pressedKeys = 0;
  }

  private void paintState(Graphics g)
  {
    int boxX = 0;
    int boxY = 0;
    int boxW = 0;
    int boxH = 0;

    switch (state)
    {
    case 0:
      paintGame(g);
      break;
    case 1:
      loadStartupStep(stateTick);

      if ((state == 1) || (state == 21))
      {
        drawTitleScreen(g, stateTick);
      }

      stateTick += 1;
      break;
    case 2:
      stateTick += 1;

      switch (2)
      {
      case 1:
        boxX = 44;
        boxY = 25;
        boxW = 176 - 2 * boxX;
        boxH = 92;
        break;
      case 2:
        boxX = 28;
        boxY = 25;
        boxW = 176 - 2 * boxX;
        boxH = 75;
        break;
      default:
        break;
      }

      if (stateTick == 1)
      {
        overlayActive = true;
        drawWorld(g);
        overlayActive = false;
      }

      g.setClip(0, 0, 176, 204);

      g.setColor(-1062464740);
      g.fillRect(boxX + 1, boxY + 1, boxW, boxH);
      g.fillRect(3, 147, 30, 20);
      g.fillRect(143, 147, 30, 20);

      g.setColor(-1057963520);
      g.drawRect(boxX, boxY, boxW, boxH);
      g.drawRect(2, 146, 31, 21);
      g.drawRect(142, 146, 31, 21);

      g.setFont(smallFont);
      switch (2)
      {
      case 1:
        drawOutlinedString(g, "Voulez-vous", 88, boxY + 8 + 0, -214524, 6946823, Graphics.TOP | Graphics.HCENTER);
        drawOutlinedString(g, "arr\u00eater la", 88, boxY + 8 + 20, -214524, 6946823, Graphics.TOP | Graphics.HCENTER);
        drawOutlinedString(g, "partie en cours?", 88, boxY + 8 + 40, -214524, 6946823, Graphics.TOP | Graphics.HCENTER);
        drawOutlinedString(g, "OUI", 18, 152, -214524, 6946823, Graphics.TOP | Graphics.HCENTER);
        drawOutlinedString(g, "NON", 159, 152, -214524, 6946823, Graphics.TOP | Graphics.HCENTER);
        break;
      case 2:
        drawOutlinedString(g, "This will quit the", 88, boxY + 8 + 0, -214524, 6946823, Graphics.TOP | Graphics.HCENTER);
        drawOutlinedString(g, "current game.", 88, boxY + 8 + 20, -214524, 6946823, Graphics.TOP | Graphics.HCENTER);
        drawOutlinedString(g, "Are you sure?", 88, boxY + 8 + 40, -214524, 6946823, Graphics.TOP | Graphics.HCENTER);
        drawOutlinedString(g, "NO", 18, 148, -214524, 6946823, Graphics.TOP | Graphics.HCENTER);
        drawOutlinedString(g, "YES", 159, 148, -214524, 6946823, Graphics.TOP | Graphics.HCENTER);
        break;
      default:
        break;
      }

      if ((pressedKeys & 0x20) != 0)
      {
        stateTick = 0;
        menuCursor = 0;
        state = 5;
        SpriteSheet.markTiles(boxX - 1, boxY - 1, boxW + 2, boxH + 2);
        SpriteSheet.markTiles(1, 145, 33, 23);
        SpriteSheet.markTiles(141, 145, 33, 23);
      }
      if ((pressedKeys & 0x40) != 0)
      {
        state = 11;
        stateTick = 16;
      }

      break;
    case 3:
      stateTick += 1;
      if (stateTick == 1)
      {
        progressBarValue = 0;
        barX = 29;
        barY = 71;
        barWidth = 117;
        barHeight = 6;
        barPadding = 4;
        barMax = 26;

        drawChapterHeader(g);
        g.setFont(menuFont);
        g.setColor(-214524);
        switch (2)
        {
        case 1:
          g.drawString(new StringBuffer().append("Chapitre ").append(chapter).toString(), 88, 21, Graphics.TOP | Graphics.HCENTER);
          g.setFont(smallFont);
          drawBitmapText(g, "Chargement...", 88, 40, Graphics.TOP | Graphics.HCENTER, 0);
          break;
        case 2:
          g.drawString(new StringBuffer().append("Chapter ").append(chapter).toString(), 88, 21, Graphics.TOP | Graphics.HCENTER);
          g.setFont(smallFont);
          drawBitmapText(g, "Loading...", 88, 40, Graphics.TOP | Graphics.HCENTER, 0);
          break;
        default:
          break;
        }

        for (int i = 0; i < 24; i++) {
          triggerState[i] = 0;
        }
        sectorCleared = false;
      }
      drawProgressBar(g);
      if (stateTick == 2)
      {
        frameStartTime = System.currentTimeMillis();

        for (int i = 0; i < 6; i++) {
          stats[i] = 0;
        }
        lastDeathCount = 0;

        resetPlayerState();

        resetLevel(true);
        releaseEndSpriteImages();
        System.gc();
        hudDrawn = 0;
      }
      else if ((stateTick >= 3) && (stateTick <= 24))
      {
        loadChapterStep(stateTick - 3);
      }
      else if (stateTick == 25)
      {
        loadChapterMap();
      }
      else if (stateTick == 26)
      {
        loadText(21 + chapter - 1);
        spawnChapterActors(false);
      }
      else if (stateTick == 27)
      {
        inputLockTimer = 6;
        stateTick = 0;
        state = 9;
      }
      break;
    case 4:
      paintMainMenu(g);
      break;
    case 5:
      stateTick += 1;
      switch (2)
      {
      case 1:
        boxX = 44;
        boxY = 25;
        boxW = 176 - 2 * boxX;
        boxH = 92;
        break;
      case 2:
        boxX = 44;
        boxY = 25;
        boxW = 176 - 2 * boxX;
        boxH = 92;
        break;
      default:
        break;
      }

      if ((pressedKeys & 0x802) != 0)
      {
        menuCursor -= 1; if (menuCursor < 0) menuCursor = 3;
      }
      else if ((pressedKeys & 0x20004) != 0)
      {
        menuCursor += 1; if (menuCursor > 3) menuCursor = 0;
      }
      else if ((pressedKeys & 0x4061) != 0)
      {
        if (menuCursor == 0)
        {
          inputLockTimer = 2;
          heldKeys = 0;
          prevKeys = 0;
          pressedKeys = 0;
          state = 0;
          hudDrawn = 0;
          accessRecordStore(true);
          SpriteSheet.markTiles(boxX - 1, boxY - 1, boxW + 2, boxH + 2);
        }
        else if (menuCursor == 1)
        {
          soundOn = (!soundOn);
          updateSoundLabels();
        }
        else if (menuCursor == 2)
        {
          state = 2;
          stateTick = 0;
          SpriteSheet.markTiles(boxX - 1, boxY - 1, boxW + 2, boxH + 2);
        }
        else if (menuCursor == 3)
        {
          state = -1;
        }
        break;
      }

      if (stateTick == 1)
      {
        overlayActive = true;
        drawWorld(g);
        overlayActive = false;
      }
      g.setClip(0, 0, 176, 204);

      g.setColor(-1062464740);
      g.fillRect(boxX + 1, boxY + 1, boxW, boxH);

      g.setColor(-1057963520);
      g.drawRect(boxX, boxY, boxW, boxH);

      g.setFont(smallFont);
      for (int i = 0; i < 4; i++)
        if (i != menuCursor)
        {
          drawOutlinedString(g, gameMenuItems[i], boxX + 22, boxY + 8 + i * 20, -214524, 6946823, Graphics.TOP | Graphics.LEFT);

          g.fillRect(boxX + 7, boxY + 16 + i * 20, 4, 4);
        }
        else
        {
          g.setColor(-1);
          g.fillRect(boxX + 7, boxY + 16 + menuCursor * 20, 4, 4);

          g.setFont(smallFont);
          g.setColor(-1);
          g.drawString(gameMenuItems[menuCursor], boxX + 22, boxY + 8 + menuCursor * 20, Graphics.TOP | Graphics.LEFT);
        }

      break;
    case 6:
      if ((pressedKeys & 0x4087) != 0)
      {
        if ((stateTick & 0x3F) != 0) stateTick = stateTick + 64 & ~0x3F;
        g.setColor(-5500388);
        g.fillRect(0, 0, 176, 204);
      }

      if (stateTick / 64 >= textLines.length)
      {
        if (creditsFromMenu)
        {
          stateTick = 0;
          state = 4;
          menuMode = 0;
          menuMusicPending = false;
        }
        else {
          stateTick = 16;
          state = 11;
        }

        return;
      }

      if ((stateTick & 0x3F) == 0)
      {
        g.setColor(-5500388);
        g.fillRect(0, 0, 176, 204);
      }

      g.setFont(menuFont);
      drawCenteredText(g, textLines[(stateTick / 64 % textLines.length)], 18, -1);
      stateTick += 1;

      break;
    case 8:
      switch (stateTick) {
      case 0:
        introFrame = -1;
        try {
          bgImage = null;
          System.gc();
          bgImage = Image.createImage("/g.png");
        } catch (Exception e) {
        }
        break;
      case 20:
        bgImage = null;
        loadArchive("/d");
        introFrame = 0;
        // fall through
      case 23:
        loadText(0 + introFrame);
        introFrame += 1;
        break;
      default:
        break;
      }

      if (introFrame == -1)
      {
        g.setColor(-1);
        g.fillRect(0, 0, 176, 204);
        if (bgImage != null) {
          g.drawImage(bgImage, 41, 91, Graphics.TOP | Graphics.LEFT);
        }
      }
      else {
        g.setColor(-5500388);
        g.fillRect(0, 0, 176, 204);
        drawCenteredText(g, textLines[0], 18, -1);
      }

      stateTick += 1;
      if (stateTick == 24)
      {
        state = 1;
        stateTick = 0;
      }

      break;
    case 9:
      if ((pressedKeys == 0) && (stateTick++ <= 75))
      {
        drawChapterHeader(g);
        textColor = -16384;
        String text = textLines[scriptIndex];

        String heading = getLine(text, 0);
        g.setFont(menuFont);
        drawOutlinedString(g, heading, 88, 21, -214524, -9830393, Graphics.TOP | Graphics.HCENTER);

        int lineNo = 1;
        String line = getLine(text, lineNo);

        int y = 24;
        while (line != null)
        {
          if (lineNo == 2) g.setFont(smallFont);
          drawBitmapText(g, line, 88, y, Graphics.TOP | Graphics.HCENTER, 0);

          y += (lineNo >= 2 ? 14 : 16);
          lineNo++;
          line = getLine(text, lineNo);
        }

        if ((stateTick == 1) && (soundOn)) {
          playMusic(1);
        }
        break;
      }

      inputLockTimer = 6;
      state = 0;
      hudDrawn = 0;
      playerOne.setAnimation(0);
      break;
    case 10:
      textColor = -16384;

      stateTick += 1;
      if (stateTick == 1)
      {
        g.setColor(-5500388);
        g.fillRect(0, 0, 176, 204);

        g.setFont(bigFont);
        switch (2)
        {
        case 1:
          drawOutlinedString(g, "BIEN JOUE!", 18, 48, -1, -16777216, Graphics.TOP | Graphics.LEFT);
          break;
        case 2:
          drawOutlinedString(g, "WELL", 32, 42, -1, -16777216, Graphics.TOP | Graphics.LEFT);
          drawOutlinedString(g, "DONE!", 27, 60, -1, -16777216, Graphics.TOP | Graphics.LEFT);
          break;
        default:
          break;
        }

        loadMenuSprite(false, chapter & 0x1);
        if ((chapter & 0x1) == 0)
        {
          SpriteSheet sheet = SpriteSheet.getInstance(20);
          if (codeUnlocked[0]) sheet.paletteIndex = 2;
          sheet.draw(g, 0, 99, 31, 16384);
        }
        else {
          SpriteSheet sheet = SpriteSheet.getInstance(22);
          if (codeUnlocked[0]) sheet.paletteIndex = 2;
          sheet.draw(g, 0, 110, 26, 16384);
          SpriteSheet sheet2 = SpriteSheet.getInstance(23);
          if (codeUnlocked[0]) sheet2.paletteIndex = 2;
          sheet2.draw(g, 0, 110, 93, 16384);
        }

        g.setFont(menuFont);
        drawOutlinedString(g, "Debriefing:", 11, 93, -214524, -9830393, Graphics.TOP | Graphics.LEFT);

        g.setFont(smallFont);
        int totalSeconds = stats[5] / 1000;
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;
        switch (2)
        {
        case 1:
          drawBitmapText(g, new StringBuffer().append("SPADS Tu%s: ").append(stats[1]).toString(), 9, 119, Graphics.TOP | Graphics.LEFT, 0);
          drawBitmapText(g, new StringBuffer().append("Balles Tir%es: ").append(stats[0]).toString(), 9, 135, Graphics.TOP | Graphics.LEFT, 0);

          drawBitmapText(g, new StringBuffer().append("Temps: ").append(minutes / 10 % 10).append(minutes % 10).append(":").append(seconds / 10 % 10).append(seconds % 10).toString(), 9, 151, Graphics.TOP | Graphics.LEFT, 0);

          break;
        case 2:
          drawBitmapText(g, new StringBuffer().append("Enemies Killed: ").append(stats[1]).toString(), 9, 122, Graphics.TOP | Graphics.LEFT, 0);
          drawBitmapText(g, new StringBuffer().append("Bullets Shot: ").append(stats[0]).toString(), 9, 138, Graphics.TOP | Graphics.LEFT, 0);

          drawBitmapText(g, new StringBuffer().append("Time: ").append(minutes / 10 % 10).append(minutes % 10).append(":").append(seconds / 10 % 10).append(seconds % 10).toString(), 9, 154, Graphics.TOP | Graphics.LEFT, 0);
          break;
        default:
          break;
        }

        if (soundOn)
        {
          playMusic(0);
        }
      }
      if ((((pressedKeys & 0x40E1) != 0) && (stateTick > 20)) || (stateTick > 75))
      {
        stateTick = 0;
        if (chapter == 8)
        {
          inputLockTimer = 6;
          state = 17;
        }
        else
        {
          state = 3;
        }
      }

      break;
    case 11:
      stateTick += 1;

      if (stateTick == 17)
      {
        progressBarValue = 0;
        barX = 38;
        barY = 166;
        barWidth = 100;
        barHeight = 6;
        barPadding = 4;
        barMax = 6;

        g.setColor(-5500388);
        g.fillRect(0, 0, 176, 204);

        g.setColor(6946823);
        g.fillRect(0, 158, 176, 22);

        g.setFont(smallFont);
        switch (2)
        {
        case 1:
          drawOutlinedString(g, "Chargement...", 88, 102, -214524, -9830393, Graphics.TOP | Graphics.HCENTER);
          break;
        case 2:
          drawOutlinedString(g, "Loading...", 88, 102, -214524, -9830393, Graphics.TOP | Graphics.HCENTER);
          break;
        default:
          break;
        }
        resetLevel(true);
        releaseSpriteImages();
      }
      else if (stateTick == 18)
      {
        System.gc();
      }
      else
      {
        loadMenuSprite(true, stateTick);
      }
      drawProgressBar(g);
      if (stateTick == 23)
      {
        state = 4;
        menuMode = 0;
        menuCursor = maxChapter <= 1 ? 1 : 0;
        stateTick = 0;
        pressedKeys = 0;
        menuMusicPending = true;
      }

      break;
    case 13:
      stateTick += 1;
      if ((pressedKeys & 0x4087) != 0)
      {
        state = 4;
        menuMode = 1;
        menuMusicPending = false;
        stateTick = 0;
      }
      else if ((pressedKeys & 0x2028) != 0)
      {
        helpPage -= 1;
        if (helpPage < 0) helpPage = 0;
        stateTick = 1;
      }
      else if ((pressedKeys & 0x8050) != 0)
      {
        helpPage += 1;
        if (helpPage >= textLines.length) helpPage = textLines.length - 1;
        stateTick = 1;
      }
      drawHelpPage(g);
      break;
    case 17:
      if (stateTick++ == 0)
      {
        resetLevel(true);
        releaseSpriteImages();
        System.gc();
        loadArchive("/d");
        loadText(4);

        g.setColor(-5500388);
        g.fillRect(0, 0, 176, 204);

        g.setFont(smallFont);
        drawCenteredText(g, textLines[0], 18, -1);

        g.setFont(menuFont);
        drawOutlinedString(g, "Press any key", 40, 178, textColor, -9830393, Graphics.TOP | Graphics.LEFT);
      }

      if (pressedKeys != 0)
      {
        loadArchive("/d");
        loadText(3);
        creditsFromMenu = false;
        state = 6;
        chapter = 1;
        stateTick = 0;
      }

      break;
    case 18:
    case 20:
      if (((++textTimer > 10) && (pressedKeys != 0)) || (textTimer > textLines[textIndex].length() << 1))
      {
        overlayActive = false;
        inputLockTimer = 6;
        state = 0;
      }
      if (textTimer == 1)
      {
        int centerY = 160 - dialogHalfHeight;
        g.setColor(-1);
        if (textModes[textIndex] == 7) {
          centerY += 36;
        }
        g.setClip(0, 0, 176, 204);
        g.fillRect(0, centerY - dialogHalfHeight, 176, dialogHalfHeight + dialogHalfHeight);

        g.setColor(-16777216);
        g.drawRect(-1, centerY - 1 - dialogHalfHeight, 177, dialogHalfHeight + dialogHalfHeight + 1);
        SpriteSheet.markTiles(0, centerY - 1 - dialogHalfHeight, 177, dialogHalfHeight + dialogHalfHeight + 2);

        textColor = -16777216;
        g.setClip(0, centerY - dialogHalfHeight, 176, dialogHalfHeight + dialogHalfHeight);
        int lines = 1;
        int length = textLines[textIndex].length();
        for (int i = 0; i < length; i++)
          if (textLines[textIndex].charAt(i) == '\n') {
            lines++;
          }
        int lineY = centerY - 14 * (lines - 1) / 2;

        lineY++;
        String line = getLine(textLines[textIndex], 0);
        int n = 0;
        while (line != null)
        {
          drawBitmapText(g, line, 88, lineY, Graphics.VCENTER | Graphics.HCENTER, 1);
          line = getLine(textLines[textIndex], ++n);
          lineY += 14;
        }
        int faceLeft = 0;

        if (textModes[textIndex] <= 1 || textModes[textIndex] == 7) faceLeft = 1;
        g.setClip(0, 0, 176, 204);
        if (textModes[textIndex] == 2)
        {
          SpriteSheet.getInstance(11).draw(g, 4, 146, 202, 16384);
        }
        else if ((textModes[textIndex] > 2) && (textModes[textIndex] < 6))
        {
          SpriteSheet.getInstance(12).draw(g, textModes[textIndex] - 3 << 2, 146, 202, 16384);
        }

        if (textModes[textIndex] != 7)
        {
          SpriteSheet.getInstance(8).draw(g, 28, faceLeft != 0 ? 24 : 138, centerY + 11 + dialogHalfHeight, (faceLeft != 0 ? 0 : 16777216) | 0x4000);

          SpriteSheet.markTiles(faceLeft != 0 ? 24 : 138, centerY + 11 + dialogHalfHeight, 30, 30);
        }

        hudDrawn = 0;
      }

      break;
    case 19:
      drawCodeEntry(g);
      break;
    case 21:
      switch (2)
      {
      case 1:
        boxX = 44;
        boxY = 25;
        boxW = 176 - 2 * boxX;
        boxH = 92;
        break;
      case 2:
        boxX = 28;
        boxY = 25;
        boxW = 176 - 2 * boxX;
        boxH = 75;
        break;
      default:
        break;
      }

      g.setColor(-5500388);
      g.fillRect(0, 0, 176, 204);

      g.setClip(0, 0, 176, 204);

      g.setColor(-1062464740);
      g.fillRect(boxX + 1, boxY + 1, boxW, boxH);
      g.fillRect(3, 179, 30, 20);
      g.fillRect(143, 179, 30, 20);

      g.setColor(-1057963520);
      g.drawRect(boxX, boxY, boxW, boxH);
      g.drawRect(2, 178, 31, 21);
      g.drawRect(142, 178, 31, 21);

      g.setFont(smallFont);
      switch (2)
      {
      case 1:
        drawOutlinedString(g, "Voulez-vous", 88, boxY + 8 + 0, -214524, 6946823, Graphics.TOP | Graphics.HCENTER);
        drawOutlinedString(g, "faire jouer", 88, boxY + 8 + 20, -214524, 6946823, Graphics.TOP | Graphics.HCENTER);
        drawOutlinedString(g, "les sons?", 88, boxY + 8 + 40, -214524, 6946823, Graphics.TOP | Graphics.HCENTER);
        drawOutlinedString(g, "OUI", 18, 184, -214524, 6946823, Graphics.TOP | Graphics.HCENTER);
        drawOutlinedString(g, "NON", 159, 184, -214524, 6946823, Graphics.TOP | Graphics.HCENTER);
        break;
      case 2:
        drawOutlinedString(g, "Do you want", 88, boxY + 8 + 0, -214524, 6946823, Graphics.TOP | Graphics.HCENTER);
        drawOutlinedString(g, "to play", 88, boxY + 8 + 20, -214524, 6946823, Graphics.TOP | Graphics.HCENTER);
        drawOutlinedString(g, "sounds?", 88, boxY + 8 + 40, -214524, 6946823, Graphics.TOP | Graphics.HCENTER);
        drawOutlinedString(g, "NO", 18, 180, -214524, 6946823, Graphics.TOP | Graphics.HCENTER);
        drawOutlinedString(g, "YES", 159, 180, -214524, 6946823, Graphics.TOP | Graphics.HCENTER);
        break;
      default:
        break;
      }

      if ((pressedKeys & 0x20) != 0)
      {
        soundOn = false;
        state = 1;
      }

      if ((pressedKeys & 0x40) != 0)
      {
        soundOn = true;
        state = 1;
        if (soundOn) playMusic(0);
        menuMusicPending = false;
      }
      break;
    default:
      break;
    }

    if (killBannerTimer >= 0)
    {
      killBannerTimer -= 1;

      g.setColor(-5500388);
      g.setClip(0, 0, 176, 204);
      g.fillRect(0, 0, 176, 204);
      if (lives >= 1)
      {
        switch (2)
        {
        case 1:
          drawOutlinedString(g, "TE LAISSE PAS", 88, 85, -1, -16777216, Graphics.TOP | Graphics.HCENTER);
          drawOutlinedString(g, "ABATTRE !!", 88, 105, -1, -16777216, Graphics.TOP | Graphics.HCENTER);

          drawBitmapText(g, "Chargement...", 88, 182, Graphics.TOP | Graphics.HCENTER, 0);
          break;
        case 2:
          drawOutlinedString(g, "DON'T GET", 88, 85, -1, -16777216, Graphics.TOP | Graphics.HCENTER);
          drawOutlinedString(g, "YOURSELF KILLED !!", 88, 105, -1, -16777216, Graphics.TOP | Graphics.HCENTER);

          drawBitmapText(g, "Loading...", 88, 182, Graphics.TOP | Graphics.HCENTER, 0);
          break;
        default:
          break;
        }
      }
      else if (state != 9)
      {
        switch (2)
        {
        case 1:
          drawOutlinedString(g, "LA MANGOUSTE", 88, 85, -1, -16777216, Graphics.TOP | Graphics.HCENTER);
          drawOutlinedString(g, "T'A VAINCU.", 88, 105, -1, -16777216, Graphics.TOP | Graphics.HCENTER);
          break;
        case 2:
          drawOutlinedString(g, "GAME OVER", 88, 92, -1, -16777216, Graphics.TOP | Graphics.HCENTER);
          break;
        default:
          break;
        }
      }
    }
  }

  private void paintMainMenu(Graphics g)
  {
    stateTick += 1;
    if (stateTick == 1)
    {
      pressedKeys = 0;

      textLines = null;
      System.gc();

      g.setColor(-5500388);
      g.fillRect(0, 0, 176, 204);

      drawTitleScreen(g, 17);

      if ((menuMusicPending) &&
        (soundOn)) playMusic(0);
      menuMusicPending = false;
    }

    g.setColor(6946823);
    g.fillRect(0, 158, 176, 22);

    drawArrows(g, 158, true, true);

    g.setClip(0, 0, 176, 204);

    g.setColor(-214524);
    g.setFont(menuFont);
    switch (menuMode)
    {
    case 0:
      g.drawString(mainMenuItems[menuCursor], 88, 160, Graphics.TOP | Graphics.HCENTER);
      if (stateTick > 30) {
        if ((stateTick & 0x7) >= 4)
        {
          g.setFont(smallFont);
          switch (2)
          {
          case 1:
            drawOutlinedString(g, "Presse 5", 88, 183, -214524, -9830393, Graphics.TOP | Graphics.HCENTER);
            break;
          case 2:
            drawOutlinedString(g, "Press 5", 88, 183, -214524, -9830393, Graphics.TOP | Graphics.HCENTER);
            break;
          default:
            break;
          }

        }
        else
        {
          g.setColor(-5500388);
          g.fillRect(0, 180, 176, 24);
        }
      }

      if ((pressedKeys & 0x2028) != 0)
      {
        menuCursor -= 1; if (menuCursor < 0) menuCursor = mainMenuItems.length - 1;
      }
      else if ((pressedKeys & 0x8050) != 0)
      {
        menuCursor += 1; if (menuCursor >= mainMenuItems.length) menuCursor = 0;
      }
      else if ((pressedKeys & 0x4083) != 0)
      {
        if (menuCursor == 0)
        {
          lives = 5;
          state = 3;
        }
        else if (menuCursor == 1)
        {
          lives = 5;
          chapter = 1;
          menuMode = 2;
        }
        else if (menuCursor == 2)
        {
          menuMode = 1;
          menuOrigin = 0;
        }
        else if (menuCursor == 3)
        {
          creditsFromMenu = true;
          state = 6;
          loadArchive("/d");
          loadText(3);
        }
        else {
          state = -1;
        }
        menuCursor = 0;
        stateTick = 0;
      }

      break;
    case 1:
      updateSoundLabels();
      g.drawString(pauseMenuItems[menuCursor], 88, 160, Graphics.TOP | Graphics.HCENTER);
      if ((pressedKeys & 0x2028) != 0)
      {
        menuCursor -= 1; if (menuCursor < 0) menuCursor = 2;
      }
      else if ((pressedKeys & 0x8050) != 0)
      {
        menuCursor += 1; if (menuCursor > 2) menuCursor = 0;
      }
      else if ((pressedKeys & 0x4083) != 0)
      {
        switch (menuCursor)
        {
        case 0:
          soundOn = (!soundOn);
          updateSoundLabels();
          break;
        case 1:
          helpPage = 0;
          stateTick = 0;
          state = 13;

          loadArchive("/d");
          loadText(2);

          break;
        default:
          if (menuOrigin == 0)
          {
            menuMode = 0;
          }
          else if (menuOrigin == 1)
          {
            menuCursor = 0;
            stateTick = 0;
            state = 5;
          }
          break;
        }
        accessRecordStore(true);
        if (menuMode != 1)
        {
          menuCursor = ((menuMode == 0) && (maxChapter <= 1) ? 1 : 0);
          helpPage = 0;
        }
      }
      else if ((pressedKeys & 0x4) != 0)
      {
        if (menuOrigin == 1)
        {
          menuCursor = 0;
          state = 5;
        }
        else
        {
          menuCursor = ((maxChapter <= 1) ? 1 : 0);
          menuMode = 0;
        }
      }

      break;
    case 2:
      if (maxChapter <= 1)
      {
        g.setColor(-5500388);
        g.fillRect(0, 0, 176, 204);
        stateTick = 0;
        state = 3;
        break;
      }

      g.setColor(-214524);
      g.setFont(menuFont);
      switch (2)
      {
      case 1:
        if (chapter != 0) g.drawString(new StringBuffer().append("Chapitre ").append(chapter).toString(), 88, 160, Graphics.TOP | Graphics.HCENTER);
        else
          g.drawString("Retour", 88, 160, Graphics.TOP | Graphics.HCENTER);
        break;
      case 2:
        if (chapter != 0) g.drawString(new StringBuffer().append("Chapter ").append(chapter).toString(), 88, 160, Graphics.TOP | Graphics.HCENTER);
        else
          g.drawString("Back", 88, 160, Graphics.TOP | Graphics.HCENTER);
        break;
      default:
        break;
      }

      if ((pressedKeys & 0x2028) != 0)
      {
        chapter -= 1; if (chapter < 0) chapter = 7;
        if (chapter > maxChapter) chapter = maxChapter;
      }
      else if ((pressedKeys & 0x8050) != 0)
      {
        chapter += 1; if (chapter > 7) chapter = 0;
        if (chapter > maxChapter) chapter = 0;
      }
      else if ((pressedKeys & 0x4083) != 0)
      {
        stateTick = 0;
        if (chapter != 0)
        {
          state = 3;
        }
        else
        {
          state = 4;
          menuMode = 0;
          chapter = 1;
        }
      }
      else if ((pressedKeys & 0x4) != 0)
      {
        state = 4;
        menuMode = 0;
        chapter = 1;
      }
      break;
    default:
      break;
    }
  }

  private static void drawOutlinedString(Graphics g, String text, int x, int y, int color, int outlineColor, int anchor)
  {
    g.setColor(outlineColor);

    g.drawString(text, x - 1, y - 1, anchor);
    g.drawString(text, x - 1, y, anchor);
    g.drawString(text, x - 1, y + 1, anchor);

    g.drawString(text, x + 1, y - 1, anchor);
    g.drawString(text, x + 1, y, anchor);
    g.drawString(text, x + 1, y + 1, anchor);

    g.drawString(text, x, y - 1, anchor);
    g.drawString(text, x, y + 1, anchor);

    g.setColor(color);

    g.drawString(text, x, y, anchor);
  }

  private void paintGame(Graphics g)
  {
    if ((state != 20) && ((pressedKeys & 0x400060) != 0) && (killBannerTimer <= 0))
    {
      menuCursor = 0;
      stateTick = 0;
      state = 5;
      return;
    }

    updateActors();
    if (!focusActive)
    {
      cameraPos[0] = cameraTarget.x;
      cameraPos[1] = (cameraTarget.y - cameraOffset);

      introFrame = cameraTarget.flags;
    }
    else if (!cameraTarget.isActive(0))
    {
      focusActive = false;
    }

    updateCamera(cameraPos[0], cameraPos[1]);

    drawWorld(g);
    if (spawnMode != 0)
    {
      if (spawnMode == 1) spawnEnemy(false);
      else if (spawnMode == 2) spawnEnemy(true);
      else spawnEnemy((random.nextInt() & 0x1) != 0);
    }
    if (cameraTarget.action == 17)
    {
      g.setFont(mediumFont);
      if (deathPending)
        updateDeath();
    }
  }

  static void updateDeath()
  {
    if (killBannerTimer <= 0)
    {
      stats[4]++;
      if (lastDeathCount != stats[4])
      {
        if (soundOn)
        {
          playMusic(2);
        }
        lastDeathCount = (short) stats[4];
        killBannerTimer = 4;
      }
    }
    else if (killBannerTimer == 1)
    {
      idleTicks = 0;
      killBannerTimer = 0;
      deathPending = false;
      if (--lives < 0)
      {
        state = 11;
        stateTick = 16;
      }
      else
      {
        resetLevel(false);
        spawnChapterActors(true);
        state = 9;
        inputLockTimer = 6;
        stateTick = 0;
      }
    }
  }

  private void loadMenuSprite(boolean streaming, int index)
  {
    try
    {
      if (streaming)
      {
        if (index == 19)
        {
          loadArchive("/sa");
          dataStream = resourcePath.getClass().getResourceAsStream(resourcePath);
          dataStream.skip(resourceOffsets[0] + resourceHeaderSize);
        }
        SpriteSheet.instances[index].load(dataStream);
        if (index != 23)
        {
          return;
        }
      }
      else
      {
        loadArchive("/sa");
        dataStream = resourcePath.getClass().getResourceAsStream(resourcePath);
        if (index == 0)
        {
          dataStream.skip(resourceOffsets[1] + resourceHeaderSize);
          SpriteSheet.instances[20].load(dataStream);
        }
        else
        {
          dataStream.skip(resourceOffsets[3] + resourceHeaderSize);
          SpriteSheet.instances[22].load(dataStream);
          SpriteSheet.instances[23].load(dataStream);
        }
      }
      dataStream.close();
      dataStream = null;
      System.gc();
    }
    catch (Exception e)
    {
    }
  }

  private void drawProgressBar(Graphics g)
  {
    progressBarValue += 1;
    if (progressBarValue > barMax) progressBarValue = barMax;

    g.setColor(16763904);
    g.drawRect(barX - barPadding - 1, barY - barPadding - 1, barWidth + 2 * barPadding + 1, barHeight + 2 * barPadding + 1);

    g.fillRect(barX, barY, progressBarValue * barWidth / barMax, barHeight);
  }

  private void drawTitleScreen(Graphics g, int step)
  {
    if (step > 0 && step < 12)
    {
      g.setColor(-5500388);
      g.fillRect(0, 0, 176, 204);
      drawCenteredText(g, textLines[0], 18, -1);
    }
    if (step != 12 && step != 13)
    {
      g.setColor(-5500388);
      g.fillRect(0, 158, 176, 182);
      g.setColor(6946823);
      g.fillRect(0, 158, 176, 22);
      g.setFont(smallFont);
      if (step < 18)
      {
        drawOutlinedString(g, "\u00a9 2003 Example Games", 88, 181, -214524, -9830393, Graphics.TOP | Graphics.HCENTER);
      }
      if (step >= 0 && step <= 11)
      {
        drawProgressBar(g);
        return;
      }
      if (step == 0)
      {
        return;
      }
      SpriteSheet badObjects = SpriteSheet.getInstance(22);
      badObjects.paletteIndex = !codeUnlocked[0] ? 0 : 2;
      if (step == 12)
      {
        badObjects.paletteIndex = 1;
      }
      if (step >= 12)
      {
        badObjects.draw(g, 0, 122, 20, 16384);
      }
      SpriteSheet objects = SpriteSheet.getInstance(21);
      objects.paletteIndex = 0;
      if (step == 13)
      {
        objects.paletteIndex = 1;
      }
      if (step >= 13)
      {
        objects.draw(g, 0, 8, 87, 16384);
      }
      SpriteSheet titleSheet = SpriteSheet.getInstance(23);
      titleSheet.paletteIndex = !codeUnlocked[0] ? 0 : 2;
      if (step == 14)
      {
        titleSheet.paletteIndex = 1;
      }
      if (step >= 14)
      {
        titleSheet.draw(g, 0, 122, 87, 16384);
      }
      SpriteSheet background = SpriteSheet.getInstance(20);
      background.paletteIndex = codeUnlocked[0] ? 2 : 0;
      if (step == 15)
      {
        background.paletteIndex = 1;
      }
      if (step >= 15)
      {
        background.draw(g, 0, 49, 8, 16384);
      }
      SpriteSheet panel = SpriteSheet.getInstance(19);
      panel.paletteIndex = 0;
      if (step == 16)
      {
        panel.paletteIndex = 1;
      }
      if (step >= 16)
      {
        panel.draw(g, 0, 4, 8, 16384);
      }
      if (step > 16 && codeUnlocked[0])
      {
        drawOutlinedString(g, title, 173, 4, -214524, -9830393, Graphics.TOP | Graphics.RIGHT);
      }
      return;
    }
    g.setColor(-5500388);
    g.fillRect(0, 0, 176, 204);
  }

  private void drawArrows(Graphics g, int top, boolean left, boolean right)
  {
    try
    {
      if (bgImage == null)
      {
        bgImage = Image.createImage("/b.png");
      }
    }
    catch (Exception e)
    {
    }
    int y = top + 6;
    if (left)
    {
      g.setClip(2, y, 5, 9);
      g.drawImage(bgImage, 2, y, Graphics.TOP | Graphics.LEFT);
    }
    if (right)
    {
      g.setClip(169, y, 5, 9);
      g.drawImage(bgImage, 164, y, Graphics.TOP | Graphics.LEFT);
    }
  }

  private void drawCodeEntry(Graphics g)
  {
    char[] chars = code.toCharArray();
    if ((!codeUnlocked[0]) && (pressedKeys != 32))
    {
      g.setColor(-5500388);
      g.fillRect(0, 0, 176, 204);

      stateTick += 1;

      g.setColor(-9830393);
      g.fillRect(0, 72, 176, 75);

      g.setFont(menuFont);
      switch (2)
      {
      case 1:
        drawOutlinedString(g, "Entrez le", 88, 75, -214524, -9830393, Graphics.TOP | Graphics.HCENTER);
        drawOutlinedString(g, "code secret:", 88, 95, -214524, -9830393, Graphics.TOP | Graphics.HCENTER);

        break;
      case 2:
        drawOutlinedString(g, "Enter the", 88, 75, -214524, -9830393, Graphics.TOP | Graphics.HCENTER);
        drawOutlinedString(g, "Secret Code:", 88, 95, -214524, -9830393, Graphics.TOP | Graphics.HCENTER);
        break;
      default:
        break;
      }

      // a digit key mask is turned back into its digit
      if ((pressedKeys >= 512) && (pressedKeys <= 262144))
      {
        chars[codeIndex] = '0';
        pressedKeys >>= 10;
        while (pressedKeys > 0)
        {
          pressedKeys >>= 1;
          chars[codeIndex]++;
        }
        code = new String(chars);
        codeIndex += 1;
      }
      if (codeIndex >= chars.length)
      {
        codeIndex -= 1;
        g.setColor(-9830393);
        g.fillRect(0, 72, 176, 65);

        String result = "";
        switch (2)
        {
        case 1:
          result = code.compareTo(secretCode) == 0 ? "Mode Carnage !" : "Invalide !";
          break;
        case 2:
          result = code.compareTo(secretCode) == 0 ? "Carnage Mode !" : "Wrong Code !";
          break;
        default:
          break;
        }

        drawOutlinedString(g, result, 88, 98, -214524, -9830393, Graphics.TOP | Graphics.HCENTER);
        codeUnlocked[0] = true;

        return;
      }
      if ((stateTick & 0x3) >= 2)
      {
        chars[codeIndex] = ' ';
      }
      int x = 61;
      for (int i = 0; i < chars.length; i++)
      {
        drawOutlinedString(g, new StringBuffer().append("").append(chars[i]).toString(), x, 122, -214524, -9830393, Graphics.TOP | Graphics.LEFT);

        x += 16;
      }
    }
    else
    {
      if (code.compareTo(secretCode) != 0)
      {
        codeUnlocked[0] = false;
      }
      state = 4;
      menuMode = 0;
      menuMusicPending = false;
      stateTick = 0;

      if (codeUnlocked[0] != lastCodeUnlocked[0])
      {
        SpriteSheet.instances[24] = null;
        SpriteSheet.imageCache[24] = null;
        System.gc();
        loadSprite(24, "/xiii");
        chapter = 1;
      }
      else
      {
        waitUntil(2000L);
      }
      if (codeUnlocked[0])
        maxChapter = 7;
    }
  }

  private static void accessRecordStore(boolean save)
  {
    RecordStore store = null;
    try
    {
      store = RecordStore.openRecordStore("XIII", true);
      RecordEnumeration records = store.enumerateRecords(null, null, false);
      if (save)
      {
        byte[] data = new byte[10];
        data[0] = (byte)chapter;
        if (data[0] > 7) {
          data[0] = 7;
        }
        data[1] = (byte)maxChapter;
        data[2] = (byte)(soundOn ? 1 : 0);

        if (records.hasNextElement())
          store.setRecord(records.nextRecordId(), data, 0, data.length);
        else
          store.addRecord(data, 0, data.length);
      }
      else if (records.hasNextElement())
      {
        byte[] record = store.getRecord(records.nextRecordId());

        chapter = record[0];
        maxChapter = record[1];
        soundOn = (record[2] != 0);
        if (!soundOn) stopMusic();
      }

      records.destroy();
    } catch (Exception e) {
    }
    try {
      if (store != null)
      {
        store.closeRecordStore();
      }
    }
    catch (Exception e)
    {
    }
    System.gc();
  }

  private void drawCenteredText(Graphics g, String text, int lineHeight, int top)
  {
    String line = getLine(text, 0);
    int count = 0;
    while (line != null)
    {
      count++;
      line = getLine(text, count);
    }
    int y = 0;
    if (top < 0) y = 204 - lineHeight * count >> 1; else y = top;
    int n = 0;

    line = getLine(text, n);
    while (line != null)
    {
      drawOutlinedString(g, line, 88, y, textColor, -9830393, Graphics.TOP | Graphics.HCENTER);

      y += lineHeight;
      line = getLine(text, ++n);
    }
  }

  private static void drawWorld(Graphics g)
  {
    int minX = -(((mapWidth * 26 - 182 << 8) * 16) / 26);
    int minY = -(((mapHeight * 26 - 182 << 8) * 16) / 26);

    if (scrollX > 0) scrollX = 0;
    if (scrollX < minX) scrollX = minX;
    if (scrollY > 0) scrollY = 0;
    if (scrollY < minY) scrollY = minY;

    rootActor.x = ((2 * rootActor.x + scrollX) / 3);
    rootActor.y = ((2 * rootActor.y + scrollY) / 3);
    rootActor.y &= -512;

    if (rootActor.x > 0) rootActor.x = 0;
    if (rootActor.x < minX) rootActor.x = minX;
    if (rootActor.y > 0) rootActor.y = 0;
    if (rootActor.y < minY) rootActor.y = minY;

    drawMap(g);
    g.setClip(0, 0, 176, 172);

    drawOffsetY = 0;
    for (int layer = 0; layer < 4; layer++)
    {
      if (layer != 2)
      {
        for (int i = 0; i < actorCount; i++)
        {
          if (actors[i] == null) continue; if ((actors[i].layer != layer) || (!actors[i].isActive(0)))
            continue;
          actors[i].draw(g);
        }
      } else {
        if ((actors[playerSlot] == null) || (!actors[playerSlot].isActive(0)))
          continue;
        actors[playerSlot].draw(g);
      }
    }

    drawOffsetY = 0;

    if ((cameraTarget.state == 16) && (cameraTarget.action == 11))
    {
      g.setColor(0);
      g.setClip(0, 0, 176, 172);
      g.fillRect(0, 0, 176, 204);
    }
    if (letterboxHeight + letterboxSpeed > 0)
    {
      if (letterboxHeight + letterboxSpeed < 16) {
        letterboxHeight += letterboxSpeed;
      }
      g.setClip(0, 0, 176, 204);
      g.setColor(0);
      g.fillRect(0, 0, 176, letterboxHeight);
      SpriteSheet.markTiles(0, 0, 176, letterboxHeight);
      g.fillRect(0, 172 - letterboxHeight, 176, letterboxHeight);
      SpriteSheet.markTiles(0, 172 - letterboxHeight, 176, letterboxHeight);
    }

    drawHud(g);
  }

  private static void drawHud(Graphics g)
  {
    int offset = 5;

    if (hudDrawn == 0)
    {
      hudDrawn = 1;
      SpriteSheet icons = SpriteSheet.getInstance(9);
      icons.paletteIndex = 0;
      Graphics hud = hudImage.getGraphics();
      hud.setColor(-5500132);
      hud.fillRect(0, 0, 176, 32);

      icons.draw(hud, 0, 25, 24 + offset, 16384);
      icons.draw(hud, 0, 86, 24 + offset, 16384);
      icons.draw(hud, 4, 147, 24 + offset, 16384);

      icons.draw(hud, 24, 172, 28, 16384);

      SpriteSheet.getInstance(11).draw(hud, 0, 23, 25 + offset, 16384);
      SpriteSheet.getInstance(10).draw(hud, slotIndex << 2, 79, 14 + offset, 16384);
      icons.draw(hud, 2 + slotIndex << 2, 89, 26 + offset, 16384);

      if (hudIconIndex >= 0) SpriteSheet.getInstance(14).draw(hud, hudIconIndex, 148, 11 + offset, 16384);

      hud.setColor(6164498);
      hud.fillRect(145, 13 + offset, 13, 7);
      SpriteSheet.getInstance(11).draw(hud, 8, 137, 13 + offset, 16384);

      SpriteSheet lifeIcons = SpriteSheet.getInstance(18);
      lifeIcons.paletteIndex = 0;
      for (int i = 0; i < 5; i++)
      {
        if (i >= playerOne.health) lifeIcons.paletteIndex = 1;
        lifeIcons.draw(hud, i << 2, 37, 25 + offset, 16384);
      }

      drawDigits(hud, new StringBuffer().append("X ").append(lives).toString(), 146, 14 + offset);

      g.setClip(0, 0, 176, 204);
      g.drawImage(hudImage, 0, 172, Graphics.TOP | Graphics.LEFT);
    }

    if (ammo[slotIndex] > 99) ammo[slotIndex] = 99;
    g.setClip(0, 0, 176, 204);
    g.setColor(6164498);
    g.fillRect(103, 179 + offset, 16, 7);

    if (ammo[slotIndex] == -1) drawDigits(g, "X{", 104, 180 + offset);
    else {
      drawDigits(g, new StringBuffer().append("X ").append(ammo[slotIndex] < 10 ? "0" : "").append(ammo[slotIndex]).toString(), 104, 180 + offset);
    }

    textColor = -16384;
  }

  static boolean addActor(Actor actor)
  {
    for (int i = 0; i < 512; i++)
    {
      if (actors[i] != null) continue;
      actors[i] = actor;
      if (freeSlots == 0) actorCount += 1; else
        freeSlots -= 1;
      lastActorSlot = i;
      return true;
    }
    return false;
  }

  static void removeActor(Actor actor)
  {
    for (int i = 0; i < 512; i++) {
      if (actors[i] != null)
      {
        if (actors[i].parent == actor) removeActor(actors[i]);
        if (actors[i] == actor) { actors[i] = null; freeSlots += 1; }
      }
    }
  }

  protected void keyPressed(int keyCode)
  {
    if (inputLockTimer > 0) return;
    heldKeys = keyToMask(keyCode);
  }

  protected void keyRepeated(int keyCode)
  {
    if (inputLockTimer > 0) return;
    heldKeys = keyToMask(keyCode);
  }

  protected void keyReleased(int keyCode)
  {
    if ((prevKeys & keyToMask(keyCode)) != 0)
      heldKeys &= ~keyToMask(keyCode);
    else
      pendingKeys |= keyToMask(keyCode);
  }

  private static int keyToMask(int keyCode)
  {
    int key = keyCode < 0 ? -keyCode : keyCode;

    switch (key)
    {
    case KEY_NUM0:
      return 512;
    case KEY_NUM1:
      return 1024;
    case KEY_NUM2:
      return 2048;
    case KEY_NUM3:
      return 4096;
    case KEY_NUM4:
      return 8192;
    case KEY_NUM5:
      return 16384;
    case KEY_NUM6:
      return 32768;
    case KEY_NUM7:
      return 65536;
    case KEY_NUM8:
      return 131072;
    case KEY_NUM9:
      return 262144;
    case KEY_POUND:
      return 1048576;
    case KEY_STAR:
      return 524288;
    case 5:
      return 1;
    case 1:
      return 2;
    case 6:
      return 32;
    case 2:
      return 4;
    case 3:
      return 8;
    case 4:
      return 16;
    case 7:
      return 64;
    }

    return 0;
  }

  void spawnEnemy(boolean fromRight)
  {
    spawnCooldown -= spawnInterval;
    if (spawnCooldown > 0) return;

    if (spawnBurst >= 3)
    {
      if (spawnCooldown > -70) return;
      spawnBurst = 0;
    }

    spawnCooldown = 0;
    for (int i = 0; i < actorCount; i++)
    {
      Actor actor = actors[i];
      if ((actor == null) || ((actor.type & 0x10000) == 0) || (!actor.isActive(0)) || (actor.health <= 0))
        continue;
      spawnCooldown += 1;
    }

    if (spawnCooldown >= 3) return;

    int kind = Math.abs(random.nextInt() % (2 + (chapter >> 1)));
    Actor.params[0] = 0;
    Actor.params[1] = 9999;
    Actor.params[2] = 15;
    Actor.params[3] = 15;
    Actor.params[4] = 1;

    Actor.params[5] = (fromRight ? 1 : 0);
    Actor.params[6] = kind;
    Actor.params[7] = 1;
    Actor.params[8] = (-(random.nextInt() & 0x1) << 1);
    if (kind > 1) Actor.params[6] += 1;
    if (chapter > 4) Actor.params[6] += 2;

    spawnCooldown = (70 - (spawnInterval == 2 ? 0 : random.nextInt() & 0x1F));

    spawnBurst += 1;
    Actor enemy = new Actor(458754, 26, rootActor, (-scrollX >> 8) + (fromRight ? 107 : 0), (-scrollY >> 8) + 56, 18, 1);
    enemy.flags |= 0x20000000;
    enemy.vars[6] -= 3;
  }

  static void setCheckpoint(int x, int y, boolean facingLeft, boolean withPartner)
  {
    checkpointX = x << 8;
    checkpointY = y << 8;
    checkpointFacingLeft = facingLeft;
    checkpointWithPartner = withPartner;
    for (int i = 0; i < 24; i++)
    {
      if (triggerState[i] == 1)
      {
        triggerState[i] = 2;
      }
    }
  }

  static void runScriptEvent(int event)
  {
    if (event == 0) return;
    if (event == 500)
    {
      nextChapter();
    }
    else if ((event >= 600) && (event < 700))
    {
      switch (event)
      {
      case 600:
      case 601:
      case 602:
      case 603:
        break;
      case 604:
      case 605:
      case 606:
        spawnInterval = 2;
        break;
      case 620:
        Actor.params[0] = 7;
        Actor.params[1] = 25;
        Actor.params[2] = 0;
        Actor.params[3] = 0;
        new Actor(22, 8, null, 166, 91, 32, 3);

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
      if (event <= 603) spawnInterval = 1;
      else event -= 3;

      spawnInterval += 1;
      spawnMode = (event - 600);
    }
    else if ((event >= 1000) && (event < 2000))
    {
      int id = event - 1000;
      for (int i = 0; i < actorCount; i++)
      {
        if ((actors[i] == null) || ((actors[i].type & 0x100000) == 0) || (actors[i].triggerId != id)) continue;
        actors[i].enabled = true;
        if ((actors[i].type == 1048596) || (actors[i].type == 1048597))
        {
          actors[i].flags |= 0x20000000;
        }
        if (actors[i].type == 1048581)
        {
          actors[i].state = 1;
          actors[i].stateTimer = 1;
          actors[i].type = 1179653;
        }
      }
    }
    else if ((event >= 2000) && (event < 3000))
    {
      int id = event - 2000;
      for (int i = 0; i < actorCount; i++)
      {
        if ((actors[i] == null) || ((actors[i].type & 0x100000) == 0) || (actors[i].triggerId != id)) continue;
        actors[i].enabled = false;
        if (actors[i].type == 1048599) continue;
        if (actors[i].type == 1179653)
        {
          actors[i].state = 0;
          actors[i].stateTimer = 1;
          actors[i].type = 1048581;
        }
        else if (actors[i].type == 1048597)
        {
          focusActive = false;
        }
      }
    }
    else if ((event >= 3000) && (event < 4000))
    {
      int action = event - 3000;
      if ((action >= 500) && (action <= 600))
      {
        Actor boss = null;
        for (int i = 0; i < actorCount; i++)
        {
          boss = actors[i];
          if ((boss != null) && (boss.type == 2293785)) break;
          boss = null;
        }

        if (boss == null) return;

        boss.vars[0] = 0;
        boss.action = 0;
        boss.vars[1] = 0;
        boss.vars[4] = 0;
        switch (action)
        {
        case 500:
          boss.velY = -1536;
          boss.action = 31;
          boss.vars[5] = 35;
          return;
        case 501:
          boss.action = 32;
          boss.vars[5] = 32;
          return;
        case 502:
          boss.action = 33;
          boss.vars[5] = 33;
          return;
        case 503:
          boss.action = 35;
          return;
        case 504:
        case 505:
          boss.velY = -1536;
          boss.flags &= -16777217;
          boss.action = 4;
          boss.vars[5] = 35;
          boss.vars[7] = (action == 504 ? 1 : 2);
          return;
        case 506:
          boss.vars[1] = -32768;
          boss.vars[4] = 16384;
          boss.action = 2;
          boss.vars[5] = 32;
          return;
        case 550:
          boss.flags &= -16777217;
          boss.vars[2] = 290816;
          boss.vars[3] = 30720;
          boss.vars[1] = -32768;
          boss.vars[4] = 16384;
          boss.health = boss.maxHealth;
          return;
        case 551:
          boss.flags &= -16777217;
          boss.vars[2] = 37120;
          boss.vars[3] = 32000;
          boss.vars[1] = -32768;
          boss.vars[4] = 16384;
          boss.health = boss.maxHealth;
          return;
        case 552:
          boss.vars[2] = 175360;
          boss.vars[3] = 4096;
          boss.health = boss.maxHealth;
          return;
        case 553:
          boss.flags &= -16777217;
          boss.vars[2] = 196608;
          boss.vars[3] = 11520;
          boss.action = 33;
          boss.vars[5] = 33;
          boss.health = boss.maxHealth;
          return;
        case 554:
          boss.vars[2] = 360960;
          boss.vars[3] = 41984;
          boss.health = boss.maxHealth;
          return;
        default:
          return;
        }
      }
      switch (action)
      {
      case 0:
        if (sectorCleared) break;
        overlayTiles[60 + 6 * mapWidth] = -1;
        overlayTiles[60 + 7 * mapWidth] = -1;
        overlayTiles[60 + 8 * mapWidth] = -1;
        overlayTiles[60 + 9 * mapWidth] = 1;
        overlayTiles[61 + 9 * mapWidth] = 1;
        overlayTiles[62 + 9 * mapWidth] = 1;
        mapValid = false;

        sectorCleared = true;
        break;
      case 1:
        if (sectorCleared) break;
        overlayTiles[26 + 6 * mapWidth] = -1;
        overlayTiles[26 + 7 * mapWidth] = -1;
        overlayTiles[26 + 8 * mapWidth] = 1;
        overlayTiles[27 + 8 * mapWidth] = 1;
        overlayTiles[28 + 8 * mapWidth] = 1;
        mapValid = false;

        sectorCleared = true;
        break;
      case 2:
        if (sectorCleared) break;
        overlayTiles[36 + 8 * mapWidth] = -1;
        overlayTiles[36 + 9 * mapWidth] = -1;
        overlayTiles[36 + 10 * mapWidth] = -1;
        overlayTiles[36 + 11 * mapWidth] = 1;
        overlayTiles[37 + 11 * mapWidth] = 1;
        overlayTiles[38 + 11 * mapWidth] = 1;
        mapValid = false;

        sectorCleared = true;
        break;
      case 10:
        playerTwo.x = 126976;
        playerTwo.y = 18176;
        playerTwo.action = 0;
        playerTwo.vars[5] = 770;
        playerTwo.flags &= -16777217;
        break;
      case 11:
        playerOne.setAnimation(16);
        playerOne.action = 30;
        break;
      case 12:
        for (int i = 0; i < 512; i++)
        {
          Actor actor = actors[i];
          if ((actor != null) && (actor.type == 2555908))
          {
            actor.action = 4;
            break;
          }
        }
        break;
      case 14:
        Actor.params[0] = 1;
        Actor.params[1] = 0;
        new Actor(1179653, 3, rootActor, 486, 64, 31, 0).flags |= 0x20000000;
        break;
      case 15:
        playerTwo.vars[4] = 1;
        playerTwo.action = 11;
        playerTwo.setAnimation(16);
        break;
      case 16:
        Actor.params[0] = 1;
        Actor.params[1] = 0;
        new Actor(1179653, 3, rootActor, 1134, 178, 31, 0).flags |= 0x20000000;
        break;
      case 17:
        Actor.params[0] = 1;
        Actor.params[1] = 0;
        new Actor(1179653, 3, rootActor, 1006, 142, 31, 0).flags |= 0x20000000;
        break;
      case 18:
        cameraTarget.inputFlags |= 1;
        cameraTarget.setAnimation(3);
        break;
      case 19:
        cameraTarget.inputFlags &= -2;
        cameraTarget.setAnimation(0);
        break;
      case 20:
      {
        Actor.params[0] = 0;
        Actor.params[1] = 9999;
        Actor.params[2] = 10;
        Actor.params[3] = 10;
        Actor.params[4] = 1;

        Actor.params[5] = 0;
        Actor.params[6] = 255;
        Actor.params[7] = 1;
        Actor.params[8] = -1;
        Actor.spawnFlag = true;
        Actor enemy = new Actor(458754, 26, rootActor, 130, cameraTarget.y, 0, 1);
        enemy.flags |= 0x20000000;
        enemy.inputFlags &= -6;

        break;
      }
      case 21:
      {
        Actor.params[0] = 0;
        Actor.params[1] = 9999;
        Actor.params[2] = 10;
        Actor.params[3] = 10;
        Actor.params[4] = 1;

        Actor.params[5] = 1;
        Actor.params[6] = 1;
        Actor.params[7] = 1;

        Actor.params[8] = 0;
        new Actor(458754, 26, rootActor, 265, 71, 18, 1).flags |= 0x20000000;
        Actor.params[8] = -2;
        Actor enemy = new Actor(458754, 26, rootActor, 265, 71, 18, 1);
        enemy.flags |= 0x20000000;
        enemy.velY -= 512;
        break;
      }
      case 22:
        Actor.params[0] = 0;
        Actor.params[1] = 9999;
        Actor.params[2] = 10;
        Actor.params[3] = 10;
        Actor.params[4] = 1;

        Actor.params[5] = 0;
        Actor.params[6] = 1;
        Actor.params[7] = 1;
        Actor.params[8] = 0;
        System.out.println("Spads 22");
        new Actor(458754, 26, rootActor, 100, 71, 18, 1).flags |= 0x20000000;
        break;
      case 23:
        hudIconIndex = 4;
        hudDrawn = 0;
        break;
      case 900:
        state = -1;
        break;
      default:
        break;
      }
    }
    else if ((event >= 4000) && (event < 5000))
    {
      int id = event - 4000;
      for (int i = 0; i < actorCount; i++)
        if ((actors[i] != null) && (actors[i].triggerId == id))
          actors[i].state = (1 - actors[i].state);
    }
    else if ((event >= 700) && (event <= 800))
    {
      if ((!twoPlayers) && (event >= 750) && (event <= 800)) {
        return;
      }
      playerOne.action = 0;
      playerTwo.action = 0;

      if (((cameraTarget == playerOne) && (event >= 750) && (event <= 800)) || ((cameraTarget == playerTwo) && (event >= 700) && (event < 750)))
      {
        if (cameraTarget == playerOne) cameraTarget = playerTwo; else {
          cameraTarget = playerOne;
        }

        updateCamera(cameraTarget.x, cameraTarget.y);
      }

      hudDrawn = 0;

      if (event >= 750) event -= 50;
      Actor other = cameraTarget == playerOne ? playerTwo : playerOne;

      switch (event)
      {
      case 700:
        cameraTarget.vars[5] = 0;
        if (twoPlayers) other.vars[5] = 2049;
        break;
      case 701:
        cameraTarget.vars[5] = 0;
        if ((twoPlayers) && (other.vars[5] == 2049)) other.vars[5] = 770;
        break;
      case 702:
        cameraTarget.vars[5] = 770;
        if (twoPlayers) other.vars[5] = 2051;
        break;
      case 703:
        cameraTarget.vars[5] = 770;
        if (twoPlayers) other.vars[5] = 2052;
        break;
      case 704:
        cameraTarget.vars[5] = 261;
        if (twoPlayers) other.vars[5] = 2051;
        break;
      case 705:
        cameraTarget.vars[5] = 261;
        if (twoPlayers) other.vars[5] = 2052;
        break;
      case 706:
      case 726:
        cameraTarget.vars[5] = ((event == 706 ? 1024 : 0) | 0x306);
        if (twoPlayers) other.vars[5] = 2049;
        break;
      case 707:
      case 727:
        cameraTarget.vars[5] = 261;
        if (twoPlayers) other.vars[5] = ((event == 707 ? 1024 : 0) | 0x306);
        break;
      case 709:
        cameraTarget.inputFlags &= -2;
        cameraTarget.vars[5] = 2051;
        break;
      case 710:
        cameraTarget.inputFlags &= -2;
        cameraTarget.vars[5] = 2052;
        break;
      case 711:
        cameraTarget.vars[5] = 770;
        cameraTarget.velX = (cameraTarget.velY = 0);
        if (twoPlayers) other.vars[5] = 770;
        break;
      default:
        break;
      }
    }
  }

  private static void updateActors()
  {
    for (int i = 0; i < actorCount; i++)
    {
      if (actors[i] == null) continue;
      actors[i].update();
    }
    for (int i = 0; i < actorCount; i++)
      if ((actors[i] != null) && (((actors[i].flags & 0x20000000) != 0) || (actors[i].isActive(1))))
        actors[i].applyPhysics();
  }

  static void releaseSpriteImages()
  {
    for (int i = 0; i <= 23; i++)
      SpriteSheet.imageCache[i] = null;
  }

  static void releaseEndSpriteImages()
  {
    for (int i = 19; i <= 23; i++)
      SpriteSheet.imageCache[i] = null;
  }

  private static void resetLevel(boolean releaseData)
  {
    spawnMode = 0;
    twoPlayers = false;
    focusActive = false;
    letterboxHeight = 0;
    letterboxSpeed = 0;

    if (chapter <= 3) hudIconIndex = 0;
    else if (chapter >= 5) hudIconIndex = 8;
    else {
      hudIconIndex = -1;
    }
    if (releaseData)
    {
      tileIndices[0] = null;
      tileIndices[1] = null;
      mapTiles = null;
      overlayTiles = null;
      textLines = null;
      tileImages[0] = null;
      tileImages[1] = null;

      for (int i = 25; i <= 26; i++)
      {
        SpriteSheet.instances[i] = null;
        SpriteSheet.imageCache[i] = null;
      }
    }
    for (int i = 0; i < actorCount; i++) actors[i] = null;
    actorCount = 0;
    freeSlots = 0;
    mapValid = false;
    playTimePending = false;
    particleStart = null;
    particleCount = null;
    particles = null;
    particleTotal = 0;

    hudImage = null;
  }

  private static void resetPlayerState()
  {
    idleTicks = 0;
    checkpointX = -1;
    checkpointY = -1;
    checkpointFacingLeft = false;
    twoPlayers = false;
    focusActive = false;
    checkpointWithPartner = false;
    letterboxHeight = 0;
    letterboxSpeed = 0;

    scrollX = -2520; scrollY = 0;

    if (!codeUnlocked[0])
    {
      if ((chapter != 2) && (chapter != 6))
        for (int i = 0; i < 4; i++)
        {
          slotEnabled[i] = false;
          ammo[i] = 0;
        }
    }
    else
    {
      for (int i = 0; i < 4; i++)
      {
        slotEnabled[i] = true;
        ammo[i] = 5000;
      }
    }

    lastMapX = -176;
    lastMapY = -204;
    slotEnabled[0] = true;
    ammo[0] = -1;
    slotIndex = 0;
  }

  static void playMusic(int track)
  {
    if ((!soundOn) || (track < 0) || (track >= 3)) return;
    try
    {
      stopMusic();
      String path = new StringBuffer().append("/").append(track).append(".mid").toString();

      musicStreams[track] = "a".getClass().getResourceAsStream(path);

      players[track] = Manager.createPlayer(musicStreams[track], "audio/midi");

      players[track].realize();
      players[track].prefetch();
      volumeControls[track] = ((VolumeControl)players[track].getControl("VolumeControl"));
      volumeControls[track].setLevel(75);
      players[track].start();
      currentMusic = track;

      musicDuration = players[track].getDuration();
      musicStartTime = System.currentTimeMillis();
    }
    catch (IOException e)
    {
    }
    catch (MediaException e)
    {
    }
  }

  public static void stopMusic()
  {
    int track = currentMusic;
    if ((track == -1) || (track > 2)) return;
    try
    {
      players[track].stop();
      players[track].deallocate();
      currentMusic = -1;
      players[track].close();
      players[track] = null;
      musicStreams[track].close();
      musicStreams[track] = null;
    }
    catch (Exception e)
    {
    }
  }

  static void loadSprite(int index, String path)
  {
    SpriteSheet.instances[index] = new SpriteSheet(index);
    try
    {
      dataStream = path.getClass().getResourceAsStream(path);
      SpriteSheet.instances[index].load(dataStream);
      dataStream.close();
      dataStream = null;
    }
    catch (Exception e)
    {
    }
    System.gc();
  }

  private static void loadChapterMap()
  {
    tileImages[0] = null;
    tileImages[1] = null;

    loadArchive("/t");

    loadTileSet(chapterResourceMap[(chapter - 1 << 2)], 0);
    if (chapterResourceMap[(1 + (chapter - 1 << 2))] != -1)
      loadTileSet(chapterResourceMap[(1 + (chapter - 1 << 2))], 1);
    else {
      tileIndices[1] = null;
    }
    if (chapterResourceMap[(2 + (chapter - 1 << 2))] != -1)
    {
      byte[] palette = readArchiveEntry(10 + chapterResourceMap[(2 + (chapter - 1 << 2))]);
      int count = (palette[1] & 0xFF) - 1;
      for (int i = 0; i < count; i++)
        tilePaletteColors[0][i] = (short)((palette[(2 + (i << 1))] & 0xFF) | (palette[(3 + (i << 1))] & 0xFF) << 8);
    }
    if ((tileIndices[1] != null) && (chapterResourceMap[(3 + (chapter - 1 << 2))] != -1))
    {
      byte[] palette = readArchiveEntry(10 + chapterResourceMap[(3 + (chapter - 1 << 2))]);
      int count = (palette[1] & 0xFF) - 1;
      for (int i = 0; i < count; i++)
      {
        tilePaletteColors[1][i] = (short)((palette[(2 + (i << 1))] & 0xFF) | (palette[(3 + (i << 1))] & 0xFF) << 8);

        if ((tilePaletteColors[1][i] & 0xFFF) == 3855)
          tilePaletteColors[1][i] = 4095;
      }
    }
    buildTileImages(0);
    if (tileIndices[1] != null) {
      buildTileImages(1);
    }
    loadArchive("/l");
    byte[] level = readArchiveEntry(0 + chapter - 1);
    mapWidth = (level[0] & 0xFF);
    mapHeight = (level[1] & 0xFF);

    int size = mapWidth * mapHeight;
    mapTiles = new byte[size];
    System.arraycopy(level, 2, mapTiles, 0, size);

    if (tileImages[1] != null)
    {
      byte[] overlay = readArchiveEntry(7 + chapter - 1);

      overlayTiles = new byte[size];
      System.arraycopy(overlay, 2, overlayTiles, 0, size);
    }
    else {
      overlayTiles = null;
    }
    System.gc();
  }

  private static void loadTileSet(int entry, int layer)
  {
    try
    {
      byte[] collision = readArchiveEntry(5 + entry);
      InputStream in = random.getClass().getResourceAsStream(resourcePath);
      in.skip(resourceOffsets[(0 + entry)] + resourceHeaderSize);
      byte[] header = new byte[8];
      in.read(header);

      int pos = 0;
      int packedSize = (header[(pos++)] & 0xFF) + (short)((header[(pos++)] & 0xFF) << 8);

      int width = (header[(pos++)] & 0xFF) + (short)((header[(pos++)] & 0xFF) << 8);

      int height = (header[(pos++)] & 0xFF) + (short)((header[(pos++)] & 0xFF) << 8);

      int count = width / 26 * (height / 26);
      int colorCount = (header[(pos++)] & 0xFF) + ((header[(pos++)] & 0xFF) << 8);

      byte[] paletteBytes = new byte[colorCount * 2];
      in.read(paletteBytes);
      pos = 0;
      short[] palette = new short[colorCount];
      for (int i = 0; i < colorCount; i++)
      {
        palette[i] = (short)((paletteBytes[(pos++)] & 0xFF));
        palette[i] = (short)(palette[i] + ((paletteBytes[(pos++)] & 0xFF) << 8));

        if ((palette[i] & 0xFFF) == 3855) {
          palette[i] = 4095;
        }
      }
      byte[] pixels = new byte[count * 676];
      int out = 0;

      // run-length decoding: values above 127 repeat the next byte
      int read = 0;
      byte[] one = new byte[1];
      while (read < packedSize)
      {
        read++;
        in.read(one);
        int value = one[0] & 0xFF;
        if (value > 127)
        {
          read++;
          in.read(one);
          int fill = one[0] & 0xFF;
          while (--value >= 128)
          {
            pixels[(out++)] = (byte)fill;
          }
        } else {
          pixels[(out++)] = (byte)value;
        }
      }

      tileCollision[layer] = collision;
      tileIndices[layer] = pixels;
      tileCount[layer] = count;

      tilePaletteColors[layer] = palette;
      tileImageWidth[layer] = width;
      tileImageHeight[layer] = height;
      in.close();
    }
    catch (Exception e) {
    }
    System.gc();
  }

  private static void buildTileImages(int layer)
  {
    int tileSize = 676;

    tileImages[layer] = null;
    tileRgbBuffer = new int[tileSize];
    tileImages[layer] = new Image[tileCount[layer]];

    for (int t = 0; t < tileCount[layer]; t++)
    {
      int base = t * tileSize;
      for (int p = 0; p < tileSize; p++)
      {
        tileRgbBuffer[p] = SpriteSheet.toArgb(tilePaletteColors[layer][(tileIndices[layer][(base + p)] & 0xFF)]);
      }

      tileImages[layer][t] = Image.createRGBImage(tileRgbBuffer, 26, 26, layer == 1);
    }

    tileIndices[layer] = null;
    tileRgbBuffer = null;
    System.gc();
  }

  private static void drawMap(Graphics g)
  {
    mapGraphics = g;

    int viewX = -(rootActor.x >> 8) * 26 / 16;
    int viewY = -(rootActor.y >> 8) * 26 / 16;

    if (lastMapX != viewX) mapValid = false;
    if (lastMapY != viewY) mapValid = false;

    if (!mapValid)
    {
      invalidateMap();
      if (chapter >= 5) resetParticles();
    }
    int screenY = -(viewY % 26);
    int row = viewY / 26;
    int cellRow = 0;
    for (; (row < mapHeight) && (screenY <= 182); screenY += 26)
    {
      int screenX = -(viewX % 26);
      int rowBase = row * mapWidth;
      int col = viewX / 26;
      int cellCol = 0;
      for (; (col < mapWidth) && (screenX <= 182); screenX += 26)
      {
        if (mapDirtyCells[cellRow][cellCol])
        {
          drawTile(col + rowBase, col * 26 - viewX, row * 26 - viewY, cellRow * 8 + cellCol);

          mapDirtyCells[cellRow][cellCol] = false;
        }
        col++;
        cellCol++;
      }
      row++;
      cellRow++;
    }
    lastMapX = viewX;
    lastMapY = viewY;
  }

  static void drawTile(int index, int x, int y, int cell)
  {
    if (mapTiles[index] > -1)
    {
      mapGraphics.setClip(x, y, 26, 26);
      mapGraphics.clipRect(0, 0, 176, 172);
      mapGraphics.drawImage(tileImages[0][mapTiles[index]], x, y, Graphics.TOP | Graphics.LEFT);
    }
    else
    {
      mapGraphics.setClip(x, y, 26, 26);
      mapGraphics.clipRect(0, 0, 176, 172);
      mapGraphics.setColor((tilePaletteColors[0][0] & 0xF00) << 12 | (tilePaletteColors[0][0] & 0xF0) << 8 | (tilePaletteColors[0][0] & 0xF) << 4 | 0xFF000000);
      mapGraphics.fillRect(x, y, 26, 26);
      // later chapters scatter stars and snow over empty tiles
      if (chapter >= 5)
      {
        if (particleStart[cell] == -1)
        {
          particleStart[cell] = particleTotal;
          if ((random.nextInt() & 7) <= 1)
          {
            if (particleTotal < 256)
            {
              particles[particleTotal][3] = 0;
              particles[particleTotal][0] = x + 1 + Math.abs(random.nextInt() % 24);
              particles[particleTotal][1] = y + 1 + Math.abs(random.nextInt() % 24);
              particles[particleTotal][2] = 822083583;
              particleCount[cell] = 1;
              particleTotal++;
            }
            else
            {
              particleCount[cell] = 0;
            }
          }
          else
          {
            int wanted = (random.nextInt() & 3) - 1;
            int n;
            for (n = 0; n < wanted && particleTotal < 256; n++)
            {
              particles[particleTotal][3] = 1;
              particles[particleTotal][0] = x + (random.nextInt() & 0x19);
              particles[particleTotal][1] = y + (random.nextInt() & 0x19);
              particles[particleTotal][2] = (random.nextInt() & 0x3F) + 180;
              particleTotal++;
            }
            particleCount[cell] = n;
          }
        }
        for (int p = particleStart[cell]; p < particleStart[cell] + particleCount[cell]; p++)
        {
          int px = particles[p][0];
          int py = particles[p][1];
          if (particles[p][3] == 0)
          {
            mapGraphics.setColor(16777215);
            mapGraphics.fillRect(px, py, 1, 1);
            mapGraphics.setColor(11184810);
            mapGraphics.fillRect(px - 1, py - 1, 1, 1);
            mapGraphics.fillRect(px + 1, py - 1, 1, 1);
            mapGraphics.fillRect(px - 1, py + 1, 1, 1);
            mapGraphics.fillRect(px + 1, py + 1, 1, 1);
          }
          else
          {
            mapGraphics.setColor(particles[p][2], particles[p][2], particles[p][2]);
            mapGraphics.fillRect(px, py, 1, 1);
          }
          mapGraphics.setColor(16777215);
        }
      }
    }
    if (overlayTiles != null && overlayTiles[index] > -1)
    {
      mapGraphics.setClip(x, y, 26, 26);
      mapGraphics.clipRect(0, 0, 176, 172);
      mapGraphics.drawImage(tileImages[1][overlayTiles[index]], x, y, Graphics.TOP | Graphics.LEFT);
    }
  }

  static int getCollision(int cellX, int cellY)
  {
    if ((cellX < 0) || (cellX >= mapWidth * 2) || (cellY < 0) || (cellY >= mapHeight * 2))
    {
      return -1;
    }

    if (overlayTiles != null)
    {
      byte tile = overlayTiles[(cellX >> 1) + (cellY >> 1) * mapWidth];
      if (tile > -1)
      {
        if (tile > tileCount[1]) {
          return 248;
        }
        int cx = tile % (tileImageWidth[1] / 26) * 2 + (cellX & 0x1);
        int cy = tile / (tileImageWidth[1] / 26) * 2 + (cellY & 0x1);

        byte value = tileCollision[1][(cx + cy * (tileImageWidth[1] / 26 * 2))];
        if (value != 0) return 0xF0 | value;
      }
    }

    byte tile = mapTiles[(cellX >> 1) + (cellY >> 1) * mapWidth];

    if (tile <= 0) return 0;
    if (tile > tileCount[0]) return 8;

    int cx = tile % (tileImageWidth[0] / 26) * 2 + (cellX & 0x1);
    int cy = tile / (tileImageWidth[0] / 26) * 2 + (cellY & 0x1);
    return tileCollision[0][(cx + cy * (tileImageWidth[0] / 26 * 2))];
  }

  static int getCollisionAt(int x, int y)
  {
    return getCollision(x >> 3, y >> 3);
  }

  static void resetParticles()
  {
    particleTotal = 0;
    for (int i = 0; i < 64; i++)
    {
      particleStart[i] = -1;
      particleCount[i] = 0;
    }
  }

  private static void invalidateMap()
  {
    if (mapDirtyCells == null) {
      mapDirtyCells = new boolean[8][8];
    }

    for (int i = 0; i < 8; i++)
      for (int j = 0; j < 8; j++)
        mapDirtyCells[i][j] = true;
    mapValid = true;
  }

  // Text entries end with an empty line; '#' sets the entry's mode, '~' inserts the version.
  private static void loadText(int index) {
    try {
      byte[] data = readArchiveEntry(index);
      String line = "";
      String[] texts = new String[120];
      int[] modes = new int[120];

      int count = 0;
      for (int i = 0; i < 120; i++) {
        texts[i] = "";
      }
      for (int i = 0; i < data.length; i++) {
        char ch = (char)data[i];
        if (ch != '\n')
        {
          if (ch == '\r') {
            if (line.length() == 0) count++; else
              if (texts[count].length() != 0)
                texts[count] = new StringBuffer().append(texts[count]).append("\n").toString();
            texts[count] = new StringBuffer().append(texts[count]).append(line).toString();
            line = "";
          }
          else if (ch == '#')
          {
            i++; modes[count] = (data[i] - 48);
          } else if (ch == '~')
          {
            line = new StringBuffer().append(line).append(cMIDlet.instance.getAppProperty("MIDlet-Version")).toString();
          } else {
            line = new StringBuffer().append(line).append(ch).toString();
          }
        }
      }

      textLines = new String[count];
      textModes = new int[count];
      for (int i = 0; i < count; i++) {
        textLines[i] = texts[i];
        textModes[i] = modes[i];
      }

      for (int i = 0; i < 32; i++) {
        texts[i] = null;
      }
      System.gc();
    } catch (Exception e) {
    }
  }

  static void spawnChapterActors(boolean respawn) {
    inputLockTimer = 6;
    fontImages[0] = null;
    bgImage = null;

    int pos = 0;
    int[] values = new int[16];

    byte[] data = readArchiveEntry(14 + chapter - 1);

    for (int i = 0; i < 24; i++) {
      if (triggerState[i] == 1) {
        triggerState[i] = 0;
      }
    }
    while (pos < data.length)
    {
      for (int i = 0; i < 16; i++) {
        values[i] = 0;
      }
      int count = data[(pos++)] & 0xFF;
      for (int i = 0; i < count; i++)
      {
        values[i] = ((data[pos] & 0xFF) << 8) + (data[(pos + 1)] & 0xFF);

        pos += 2;
      }

      int kind = values[0];
      int x = values[1];
      int y = values[2];

      for (int i = 0; i < 13; i++) {
        Actor.params[i] = values[(i + 3)];
      }
      switch (kind)
      {
      case 0:
        playerOne.sprite = SpriteSheet.getInstance(24);

        if ((x == 0) && (y == 0))
          continue;
        if (Actor.params[1] == 0)
        {
          cameraTarget = playerOne;

          if ((checkpointX == -1) && (checkpointY == -1))
          {
            checkpointX = (x << 8);
            checkpointY = (y << 8);
            checkpointFacingLeft = Actor.params[0] != 0;
          }
          else
          {
            stats[2] = 0;
            stats[1] = 0;
          }
        }
        addActor(playerOne);
        playerOne.parent = rootActor;
        playerSlot = lastActorSlot;

        if ((checkpointX == -1) && (checkpointY == -1))
          playerOne.setPosition(x << 8, y << 8, checkpointFacingLeft);
        else
          playerOne.setPosition(checkpointX, checkpointY, checkpointFacingLeft);
        if (Actor.params[1] == 2) playerOne.vars[5] = 770;
        else
          playerOne.vars[5] = Actor.params[1];
        break;
      case 1:
        new Actor(458754, 26, rootActor, x, y, 18, 1);
        break;
      case 2:
        twoPlayers = true;
        playerTwo.sprite = SpriteSheet.getInstance(25);
        if ((x == 0) && (y == 0))
          continue;
        if ((Actor.params[1] == 0) && (!respawn))
        {
          cameraTarget = playerTwo;

          if ((checkpointX == -1) && (checkpointY == -1))
          {
            checkpointX = (x << 8);
            checkpointY = (y << 8);
            checkpointFacingLeft = Actor.params[0] != 0;
          }
        }

        addActor(playerTwo);
        playerTwo.parent = rootActor;

        if (((checkpointX == -1) && (checkpointY == -1)) || (!checkpointWithPartner) || (respawn))
          playerTwo.setPosition(x << 8, y << 8, checkpointFacingLeft);
        else {
          playerTwo.setPosition(checkpointX, checkpointY, checkpointFacingLeft);
        }
        if (Actor.params[1] == 2) playerTwo.vars[5] = 770;
        else
          playerTwo.vars[5] = Actor.params[1];
        break;
      case 3:
        new Actor(2293785, 15, rootActor, x, y, Actor.params[0], 1);
        break;
      case 5:
        new Actor(3, 13, rootActor, x, y, 0, 0);
        break;
      case 6:
        new Actor(6, 1, rootActor, x, y, 0, 3);
        break;
      case 7:
        new Actor(2555908, 26, rootActor, x, y, 30, 1);
        break;
      case 10:
        if ((sectorCleared) && (((chapter == 1) && (Actor.params[2] == 1050)) || ((chapter == 2) && (Actor.params[2] == 1001)))) continue;
        new Actor(1048590, -1, rootActor, x, y, 1, 0);
        break;
      case 11:
        if ((respawn) && (Actor.params[2] != 0)) continue;
        new Actor(1048596, -1, rootActor, x, y, 31, 0);
        break;
      case 12:
        new Actor(1048597, -1, rootActor, x, y, 31, 0);
        break;
      case 13:
        new Actor(1048590, -1, rootActor, x, y, 2, 0);
        break;
      case 20:
        new Actor(1179653, 3, rootActor, x, y, 31, 0);
        break;
      case 22:
        new Actor(131084, 17, rootActor, x, y, 31, 0);
        break;
      case 23:
        Actor.params[0] = 0;
        new Actor(131084, 5, rootActor, x - 2, y, 31, 0);
        break;
      case 40:
        new Actor(18, 7, rootActor, x, y, 31, 3);
        break;
      case 50:
        new Actor(1048599, 16, rootActor, x, y, 31, 0);
        break;
      case 100:
        scriptIndex = (values[1] - 1);
        break;
      case 1000:
        new Actor(1048595, 4, rootActor, x, y, 31, 0);
        break;
      default:
        break;
      }
    }
    System.gc();

    if (chapter >= 5)
    {
      particleStart = new int[64];
      particleCount = new int[64];
      particles = new int[256][4];
      resetParticles();
    }
    hudImage = Image.createImage(176, 32);
  }

  private static void loadFontImage(int index)
  {
    if (fontImages[index] != null) return;
    try
    {
      if (index == 0) fontImages[1] = null;
      if (index == 1) fontImages[0] = null;
      System.gc();
      fontImages[index] = Image.createImage(new StringBuffer().append("/f").append(index).toString());
    }
    catch (Exception e)
    {
    }
  }

  private static void drawDigits(Graphics g, String text, int x, int y)
  {
    if (fontImages[2] == null) return;

    for (int i = 0; i < text.length(); i++)
    {
      char c = text.charAt(i);
      int glyphX = -1;
      if (c == ' ') x += 3;
      else
      {
        if (('0' <= c) && (c <= '9')) glyphX = (c - '0') * 4;
        else if (c == 'X') glyphX = 40;
        else if (c == ':') glyphX = 44; else
          if (c == '{') glyphX = 48;
        g.setClip(x, y, 4 + (c == '{' ? 8 : 0), 5);

        g.drawImage(fontImages[2], x - glyphX, y, 0);

        x += 4;
      }
    }
  }

  private static void drawBitmapText(Graphics g, String text, int x, int y, int anchor, int font)
  {
    if (fontImages[font] == null) loadFontImage(font);

    int height = fontHeights[font];

    if (anchor == 0) anchor = Graphics.TOP | Graphics.LEFT;
    if ((anchor & Graphics.HCENTER) != 0) x -= textWidth(text, font) / 2;
    else if ((anchor & Graphics.RIGHT) != 0) x -= textWidth(text, font);

    if ((anchor & Graphics.BASELINE) != 0) {
      y -= fontBottomOffset[font];
    }
    else if ((anchor & Graphics.BOTTOM) != 0) y -= height;
    else if ((anchor & Graphics.VCENTER) != 0) {
      y -= height / 2;
    }
    int glyph = 0;

    for (int i = 0; i < text.length(); i++)
    {
      char c = text.charAt(i);
      if (c == ' ') x += fontSpaceWidths[font];
      else
      {
        if ((c >= '0') && (c <= '9')) glyph = c - '0';
        else if ((c >= 'A') && (c <= 'Z')) glyph = c - '7';
        else if ((c >= 'a') && (c <= 'z')) {
          glyph = c - '=';
        }
        else
        {
          switch (c)
          {
          case '?':
            glyph = 67;
            break;
          case '!':
            glyph = 64;
            break;
          case '.':
            glyph = 65;
            break;
          case '\'':
            glyph = 68;
            break;
          case '-':
            glyph = 63;
            break;
          case ',':
            glyph = 66;
            break;
          case ':':
            glyph = 62;
            break;
          case '%':
            glyph = 69;
            break;
          default:
            x += fontSpaceWidths[font];
            continue;
          }
        }
        int width = fontGlyphX[font][(glyph + 1)] - fontGlyphX[font][glyph];

        g.drawRegion(fontImages[font], fontGlyphX[font][glyph], 0, width, height, Sprite.TRANS_NONE, x, y, 0);

        x += width + fontLetterSpacing[font];
      }
    }
  }

  private static int textWidth(String text, int font)
  {
    int width = 0;

    for (int i = 0; i < text.length(); i++)
    {
      char c = text.charAt(i);
      if (c == ' ') width += fontSpaceWidths[font];
      else
      {
        byte glyph;
        if ((c >= '0') && (c <= '9')) glyph = (byte)(c - '0');
        else if ((c >= 'A') && (c <= 'Z')) glyph = (byte)(c - '7');
        else if ((c >= 'a') && (c <= 'z')) {
          glyph = (byte)(c - '=');
        }
        else
        {
          switch (c)
          {
          case '?':
            glyph = 67;
            break;
          case '!':
            glyph = 64;
            break;
          case '.':
            glyph = 65;
            break;
          case '\'':
            glyph = 68;
            break;
          case '-':
            glyph = 63;
            break;
          case ',':
            glyph = 66;
            break;
          case ':':
            glyph = 62;
            break;
          case '%':
            glyph = 69;
            break;
          default:
            width += fontSpaceWidths[font];
            continue;
          }
        }
        width += fontGlyphX[font][(glyph + 1)] - fontGlyphX[font][glyph] + fontLetterSpacing[font];
      }
    }

    return width - 1;
  }

  // Returns the given line of the text; control characters 1-3 switch the text colour.
  private static String getLine(String text, int index) {
    String line = "";

    int current = 0;
    for (int i = 0; i < text.length(); i++)
    {
      char c = text.charAt(i);

      if (c == '\n')
      {
        if (current == index) return line;
        line = "";
        current++;
      }
      else if (c < ' ')
      {
        switch (c)
        {
        case '\u0001':
          textColor = -1;
          break;
        case '\u0002':
          textColor = -13312;
          break;
        case '\u0003':
          textColor = -256;
          break;
        default:
          break;
        }
      }
      else
      {
        line = new StringBuffer().append(line).append(c).toString();
      }
    }

    if ((line != "") && (current == index)) {
      return line;
    }
    return null;
  }

  static
  {
    title = "";
    lastDeathCount = 0;
    killBannerTimer = -1;
    random = new Random();
    smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    bigFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    menuFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    stateTick = 0;
    state = 8;
    menuMode = 0;
    paused = false;
    overlayActive = false;
    chapter = 1;
    maxChapter = 1;
    spawnBurst = 0;
    spawnCooldown = 70;
    spawnInterval = 2;
    spawnMode = 0;
    codeUnlocked = new boolean[] { false };
    lastCodeUnlocked = new boolean[] { false };
    cameraPos = new int[] { 0, 0 };
    focusActive = false;
    introFrame = 0;
    dialogHalfHeight = 30;
    letterboxHeight = 0;
    letterboxSpeed = 0;
    lives = 5;
    idleTicks = 0;
    firstRun = true;
    menuMusicPending = false;
    introEnabled = true;
    creditsFromMenu = true;
    soundLabels = new String[2];
    mainMenuItems = new String[5];
    pauseMenuItems = new String[3];
    gameMenuItems = new String[4];
    switch (2)
    {
    case 1:
      soundLabels[0] = "Son Oui";
      soundLabels[1] = "Son Non";

      mainMenuItems[0] = "Continuer";
      mainMenuItems[1] = "Commencer";
      mainMenuItems[2] = "Code Secret";
      mainMenuItems[3] = "Options";
      mainMenuItems[4] = "A propos";
      mainMenuItems[5] = "Quitter";

      pauseMenuItems[1] = "Aide";
      pauseMenuItems[2] = "Retour";

      gameMenuItems[2] = "Menu";
      gameMenuItems[0] = mainMenuItems[0];

      title = "Mode Carnage";
      break;
    case 2:
      soundLabels[0] = "Sound Yes";
      soundLabels[1] = "Sound No";

      mainMenuItems[0] = "Continue";
      mainMenuItems[1] = "Start";
      mainMenuItems[2] = "Options";
      mainMenuItems[3] = "About";
      mainMenuItems[4] = "Exit";

      pauseMenuItems[1] = "Help";
      pauseMenuItems[2] = "Back";

      gameMenuItems[2] = "Menu";
      gameMenuItems[0] = "Resume";

      title = "Carnage Mode";
      break;
    default:
      break;
    }

    pauseMenuItems[0] = soundLabels[0];

    gameMenuItems[1] = soundLabels[0];
    gameMenuItems[3] = mainMenuItems[4];

    checkpointX = -1;
    checkpointY = -1;

    checkpointFacingLeft = false;
    checkpointWithPartner = false;

    timeStamp = 0L;

    chapterUsesSheet1 = new boolean[] { false, true, true, true, true,
      true, true };
    chapterUsesSheet3 = new boolean[] { true, true, true, true,
      true, true, true };
    chapterUsesSheet4 = new boolean[] { false, false, true, true,
      true, true, true };
    chapterUsesSheet5 = new boolean[] { false, false, true, true,
      true, true, true };
    chapterUsesSheet13 = new boolean[] { false, false, true, false,
      false, true, false };
    chapterUsesSheet15 = new boolean[] { true, true, false, false,
      true, true, true };
    chapterUsesSheet16 = new boolean[] { false, false, true, true,
      true, true, true };
    chapterUsesSheet17 = new boolean[] { true, true, false, false,
      false, false, false };
    chapterUsesSheet25 = new boolean[] { false, false, true, true,
      false, true, true };

    textIndex = -1;
    scriptIndex = 0;
    scrollSaved = false;

    code = "____";
    secretCode = "1984";
    deathPending = false;

    actors = null;
    actorCount = 0;
    freeSlots = 0;
    playerSlot = -1;
    lastActorSlot = -1;
    mapValid = false;
    tileCount = new int[] { 0, 0 };
    tileImageWidth = new int[] { 0, 0 };
    tileImageHeight = new int[] { 0, 0 };
    tileCollision = new byte[][] { null, null };
    tileIndices = new byte[][] { null, null };
    tilePaletteColors = new short[][] { null, null };

    chapterResourceMap = new int[] { 0, 1, 7, -1, 0, 1, 2, -1, 2, -1, 8, -1, 2, -1, 0, -1, 3, 4, 10,
      11, 3, 4, 10, 11, 3, 4, 1, 4 };

    tileImages = new Image[2][];
    mapGraphics = null;
    mapWidth = 0;
    mapHeight = 0;
    mapTiles = null;
    overlayTiles = null;
    textLines = null;

    textModes = null;

    particleStart = null;
    particleCount = null;
    particles = null;
    particleTotal = 0;
    drawOffsetY = 0;
    hudImage = null;
    hudDrawn = 0;
    hudIconIndex = 0;
    prevKeys = 0;
    pressedKeys = 0;
    releasedKeys = 0;
    heldKeys = 0;
    pendingKeys = 0;
    inputLockTimer = 0;

    frameDeltaTime = 0L;
    lastFrameTime = 0L;
    unusedFlag = false;

    fontImages = new Image[] { null, null, null };

    fontLetterSpacing = new int[] { -1, 0 };
    fontPadding = new int[] { 2, 2 };
    fontBottomOffset = new int[] { 11, 9 };
    fontHeights = new int[] { 15, 12 };
    fontSpaceWidths = new int[] { 5, 5 };
    fontGlyphX = new int[][] { { 0, 7, 12, 19, 26, 33, 40, 47, 54, 61, 68, 75, 82, 89, 96, 103, 110, 117, 124, 127, 133, 140, 146, 155,
      162, 169, 176, 183, 190, 197, 204, 211, 218, 227, 234, 241, 248, 255, 262, 269, 276, 283, 289, 296, 303, 306, 312, 319,
      322, 331, 337, 344, 351, 358, 364, 371, 377, 384, 391, 400, 407, 414, 421, 424, 428, 431, 434, 438, 445, 449, 456 },
      { 0, 6, 10, 16, 22, 28, 34, 40, 46, 52, 58, 64, 70, 76, 82, 88, 94, 100, 106, 108, 113, 119, 124, 132, 138, 144, 150, 156,
      162, 168, 174, 180, 186, 194, 200, 206, 212, 218, 224, 230, 236, 242, 247, 253, 259, 261, 266, 272, 274, 282, 287, 293,
      299, 305, 310, 316, 321, 327, 333, 341, 347, 353, 359, 361, 364, 366, 368, 371, 377, 380 } };

    textColor = -9371904;
    statusText = null;
    lastError = null;

    loadingFlag = false;
    loadProgress = 0;
    loadStep = 0;

    spareTimeA = 0L;
    spareTimeB = 0L;
    soundOn = true;
    currentMusic = -1;
    players = null;
    musicStreams = null;
    volumeControls = null;
    spareTimeC = 0L;

    musicStartTime = 0L;
    musicDuration = 0L;

    mapDirtyCells = null;
  }
}
