/*
 * Loads and runs a pinball table session. It reads one of three tables' images, collision
 * segments, packed lookup grid and rails from data files, then drives the frame loop for a
 * multi-player game or for one resumed table. Static fields hold game-wide state: player count,
 * per-player saved scores, lives and flags, the current mode, and per-level caches that are reused
 * when PinballCanvas.cacheImages is set. An instance holds one loaded table, and the constructor
 * registers it as RaceSimulator.table before loading assets, tiles, flippers, grid and rails in
 * that order. During play, onHit turns a collision into speed changes on RaceSimulator, runs the
 * table hooks and checks score thresholds, while setFlag mirrors each flag onto display button or
 * sprite states.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LevelManager {
  /**
   * Last entry of scoreThresholds, close to Integer.MAX_VALUE (2147483647), so it sits above every
   * doubled threshold before it.
   */
  private static final int OVERFLOW_THRESHOLD = 2147399999;
  /**
   * Bit offsets of the four bytes packed into each int by loadGrid and unpacked by getTileValue.
   */
  private static final int[] byteShifts = new int[] { 0, 8, 16, 24 };
  /**
   * Set from playerBits in runLevel and forced to 1 in resumeLevel; the player index wraps back to
   * 0 when it reaches this value.
   */
  public static int playerCount = 1;
  public static int currentPlayer = 0;
  /**
   * Level whose table is currently loaded, or -1. runLevel starts it at -1, so currentLevel 0
   * differs from it and the first loop pass loads a table.
   */
  private static int currentMode;
  /**
   * The saved per-player arrays have four slots indexed by currentPlayer; runLevel sets lives to 3
   * and everything else to 0.
   */
  public static int[] savedScore = new int[4];
  public static int[] savedBonus = new int[4];
  public static int[] savedLives = new int[4];
  public static int[] savedBatStagesWon = new int[4];
  public static int[] savedHoleTablesWon = new int[4];
  public static int[] savedBatHits = new int[4];
  public static int[] savedHolesHit = new int[4];
  public static boolean restartRequested = false;
  public static boolean paused;
  /**
   * 1 while runLevel loops, 2 while resumeLevel loops, 0 after either returns; in state 2
   * checkBonusThreshold never sets bonus flags.
   */
  public static int gameState;
  /**
   * True while restoreFlags replays saved flags, so setFlag gives main-table sprites state 1
   * instead of 2.
   */
  private boolean inSetup = true;
  public int gridOriginX;
  public int gridOriginY;
  public int nodeCount;
  public int gridWidth;
  public int gridHeight;
  /**
   * Result of loadGrid: row 0 holds the packed tile bytes and row 1 holds each grid row's starting
   * int offset.
   */
  public int[][] tileData = null;
  public GameEvent[] tiles = null;
  public int[][] railXs;
  public int[][] railYs;
  public PinballCanvas display = null;
  private boolean wasFiring = false;
  private boolean firing = false;
  public static boolean levelDone;
  public static boolean gameOver;
  public static int currentLevel = 0;
  /**
   * Per-level caches for levels 0 to 2, filled and read only when PinballCanvas.cacheImages is
   * true.
   */
  private static int[][][] cachedRailXs = new int[3][][];
  private static int[][][] cachedRailYs = new int[3][][];
  private static GameEvent[][] cachedTiles = new GameEvent[3][];
  private static int[] cachedTileCounts = new int[3];
  private static int[] cachedOriginX = new int[3];
  private static int[] cachedOriginY = new int[3];
  private static int[] cachedGridWidths = new int[3];
  private static int[] cachedGridHeights = new int[3];
  private static int[][][] cachedGrids = new int[3][][];
  /**
   * The constructor reads flipper data from here when caching is on; nothing in this class fills
   * it.
   */
  public static FlipFrame[][] cachedMaps = new FlipFrame[3][];
  /**
   * Per-player index into scoreThresholds, advanced by checkBonusThreshold and zeroed by
   * resetLives.
   */
  public static int[] bonusIndex = new int[4];
  /**
   * Each threshold doubles the previous one, starting at 2,000,000.
   */
  public static int[] scoreThresholds = new int[] { 2000000, 4000000, 8000000, 16000000, 32000000, 64000000,
      128000000, 256000000, 512000000, OVERFLOW_THRESHOLD };
  public int forceX;
  public int forceY;
  public int eventType;
  public boolean rampEntered;
  public long nextSoundTime;
  public long lastHitTime;

  /**
   * Copies the shared RaceSimulator counters into the current player's slot; -1 means no player is
   * active, so nothing is saved.
   */
  public static void saveCurrentPlayerState() {
    if (currentPlayer == -1) {
      return;
    }
    savedScore[currentPlayer] = RaceSimulator.score;
    savedBonus[currentPlayer] = RaceSimulator.bonus;
    savedLives[currentPlayer] = RaceSimulator.lives;
    savedBatStagesWon[currentPlayer] = RaceSimulator.batStagesWon;
    savedHoleTablesWon[currentPlayer] = RaceSimulator.holeTablesWon;
    // In mode 0 the table must be a ReelBonusScreen, or the cast fails.
    if (currentMode == 0) {
      ((ReelBonusScreen) RaceSimulator.table).saveState(currentPlayer);
    }
  }

  /**
   * Only a true argument restores the shared counters, but on the main table (mode 0) the table's
   * own per-player state is loaded either way.
   */
  public static void loadPlayerState(boolean isReloaded) {
    if (isReloaded) {
      RaceSimulator.score = savedScore[currentPlayer];
      RaceSimulator.bonus = savedBonus[currentPlayer];
      RaceSimulator.lives = savedLives[currentPlayer];
      RaceSimulator.batStagesWon = savedBatStagesWon[currentPlayer];
      RaceSimulator.holeTablesWon = savedHoleTablesWon[currentPlayer];
    }
    if (currentMode == 0) {
      ((ReelBonusScreen) RaceSimulator.table).loadState(currentPlayer);
    }
  }

  /**
   * Copies the live flag array into the current player's row of flagGrid so restoreFlags can
   * replay it later.
   */
  public void saveFlags() {
    for (int i = 0; i < GameUtil.flags.length; ++i) {
      GameUtil.flagGrid[currentPlayer][i] = GameUtil.flags[i];
    }
  }

  /**
   * Goes through setFlag, not a plain copy, so the display's button and sprite states follow the
   * restored values.
   */
  public void restoreFlags() {
    inSetup = true;
    for (int i = 0; i < GameUtil.flags.length; ++i) {
      setFlag(i, GameUtil.flagGrid[currentPlayer][i]);
    }
    inSetup = false;
  }

  /**
   * Clears button flags (41 and up) first, then sprite flags 0 to 40, each through setFlag so the
   * display updates.
   */
  public void clearFlags() {
    for (int i = 41; i < GameUtil.flags.length; ++i) {
      setFlag(i, false);
    }
    for (int i = 0; i < 41; ++i) {
      setFlag(i, false);
    }
  }

  /**
   * Does nothing when the flag already has the requested value, so repeated calls don't redraw.
   */
  public void setFlag(int flag, boolean enabled) {
    if (GameUtil.flags[flag] == enabled) {
      return;
    }
    GameUtil.flags[flag] = enabled;
    int targetValue = 9999;
    // Flags 41 and up drive display buttons at index flag-41, for example flag 47 sets button 6 to
    // state 1 and other enabled buttons get 9999; disabling always sends -1.
    if (flag >= 41) {
      if (enabled) {
        if (flag == 47 || flag == 46) {
          targetValue = 1;
        }
        display.setButtonState(flag - 41, targetValue);
      } else {
        display.setButtonState(flag - 41, -1);
      }
    } else if (GameUtil.levelIndex > 0 && flag == 36) {
      // flag 36 is only drawn when levelIndex is 0
    } else {
      // Sprite state is 1, or 2 on level 0 outside setup for flags below 13 or above 31.
      int stateValue = 1;
      if (GameUtil.levelIndex == 0 && !inSetup && (flag < 13 || flag > 31)) {
        stateValue = 2;
      }
      // flags above 29 map to a later range of sprite slots
      if (GameUtil.levelIndex != 2 && flag > 29) {
        // Worked mapping off level 2: flag 30 becomes sprite 72 and flag 32 becomes 74, while flag
        // 33 becomes 75 and then 74+1*2=76, so slots above 74 advance two per flag.
        flag += 42;
        if (flag > 74) {
          flag = 74 + (flag - 74) * 2;
        }
      }
      if (enabled) {
        display.setSpriteState(flag, stateValue);
      } else {
        display.setSpriteState(flag, 0);
      }
    }
  }

  /**
   * Runs a full game for playerCount players, rotating turns on the main table and switching to
   * level tables as currentLevel changes, until the pause menu asks to exit or play wraps to
   * player 0 with no lives.
   */
  public static void runLevel(PinballCanvas display, int playerBits, boolean skipIntro) {
    boolean exit = false;
    boolean reloadState = false;
    boolean justStarted = false;
    gameState = 1;
    gameOver = false;
    LevelManager.playerCount = playerBits;
    currentMode = -1;
    currentLevel = 0;
    currentPlayer = 0;
    levelDone = false;
    paused = false;
    RaceSimulator.holeStartScore = 0;
    Ticker.clearInfoSeen();
    // All four player slots are reset, whatever playerBits is.
    for (int i = 0; i < 4; ++i) {
      savedScore[i] = 0;
      savedBonus[i] = 0;
      savedLives[i] = 3;
      savedBatHits[i] = 0;
      savedHolesHit[i] = 0;
      savedBatStagesWon[i] = 0;
      savedHoleTablesWon[i] = 0;
      if (GameUtil.flagGrid != null) {
        for (int j = 0; j < GameUtil.flagGrid[i].length; ++j) {
          GameUtil.flagGrid[i][j] = false;
        }
      }
    }
    // flags may not exist yet before the first table load; display timers are cleared only when it
    // does.
    if (GameUtil.flags != null) {
      for (int i = 0; i < GameUtil.flags.length; ++i) {
        GameUtil.flags[i] = false;
      }
      display.clearTimers();
    }
    display.isDirty = true;
    while (!exit) {
      // A finished turn on the main table: save this player, show high scores if they are out of
      // lives, then move to the next player, wrapping to 0.
      if (levelDone && currentMode == 0) {
        saveCurrentPlayerState();
        if (savedLives[currentPlayer] <= 0) {
          display.showHighScores(true, true, currentPlayer, 0);
          Ticker.priority = -1;
        }
        currentPlayer++;
        if (currentPlayer >= LevelManager.playerCount) {
          currentPlayer = 0;
        }
        // reloadState makes the later step load the new player's counters; justStarted is what
        // lets loadPlayerState copy them back.
        reloadState = true;
        levelDone = false;
        justStarted = true;
        display.isDirty = true;
        // Load happens later in the loop, so lives here still belongs to the player who just
        // finished. The game ends when play wraps to player 0 and that value is 0.
        if (currentPlayer == 0 && RaceSimulator.lives == 0) {
          break;
        }
        RaceSimulator.ballInPlay = true;
      }
      int shouldPlay = 0;
      boolean forcePlay = RaceSimulator.ballInPlay;
      // Switch tables when the level changed and the ball is in play or the intro is skipped,
      // when a sub-table is done, or on a restart. Leaving a sub-table goes back to level 0 unless
      // a restart asked for the same one.
      if ((((currentLevel != currentMode && (forcePlay || skipIntro)) || (levelDone && currentMode != 0))
          || restartRequested) && !exit) {
        // Mode was a level table, so unless a restart was requested, play returns to level 0.
        if (currentMode != 0 && !restartRequested) {
          currentLevel = 0;
        }
        restartRequested = false;
        // When reloadState is already set the turn change saved the player, so saving again here
        // is skipped.
        if (!reloadState) {
          if (currentMode == 0) {
            saveCurrentPlayerState();
          }
        }
        display.playTransition(currentLevel, skipIntro);
        // currentMode is updated only after playTransition, so the transition still sees the old
        // mode.
        currentMode = currentLevel;
        levelDone = false;
        reloadState = true;
      }
      skipIntro = false;
      if (reloadState && !exit) {
        // Restores counters only after a player change, then resets the table and plays the start
        // effects.
        loadPlayerState(justStarted);
        justStarted = false;
        RaceSimulator.table.reset();
        if (PinballCanvas.soundPlayer != null) {
          PinballCanvas.soundPlayer.prefetchSound(8);
        }
        SoundManager.forwardEffect(1, 1, true);
        if (currentMode == 0) {
          RaceSimulator.ballInPlay = false;
          if (LevelManager.playerCount > 1) {
            // Ball number is 4 minus lives, so lives 3 shows ball 1 and lives 1 shows ball 3; the
            // player number is shown 1-based.
            Ticker.showMessage(
                GameUtil.getLine(30) + (currentPlayer + 1) + " " + GameUtil.getLine(31) + (4 - RaceSimulator.lives),
                9, 0, 1050, 0);
          } else {
            Ticker.showMessage(GameUtil.getLine(31) + " " + (4 - RaceSimulator.lives), 9, 0, 1050, 0);
          }
        }
        reloadState = false;
      }
      // An updateFrame result of 1 opens the pause menu on this same pass.
      if (!paused && display.updateFrame() == 1) {
        paused = true;
      }
      if (paused) {
        GameUtil.setPaused(true);
        // A menu result of 1 ends the loop; otherwise play resumes and paused is cleared.
        if (display.showMainMenu() == 1) {
          exit = true;
        }
        if (!exit) {
          paused = false;
        }
        // The sound player is created here if it is missing, then its volume is re-applied before
        // play continues.
        if (PinballCanvas.soundPlayer == null) {
          PinballCanvas.soundPlayer = new SoundManager(true, true, !exit);
        }
        PinballCanvas.soundPlayer.setVolume(-1);
        GameUtil.setPaused(false);
        Ticker.lastScore = -1;
      }
    }
    // Both exits, the menu and game over, end here and return gameState to 0.
    PinballCanvas.spareCounter = 0;
    gameState = 0;
  }

  /**
   * Plays a single table for one player until it reports levelDone or the menu exits, then shows
   * high scores only if the exit was not from the menu.
   */
  public static void resumeLevel(PinballCanvas display, int level, boolean skipIntro) {
    boolean exit = false;
    gameOver = false;
    playerCount = 1;
    currentMode = level;
    gameState = 2;
    currentPlayer = 0;
    levelDone = false;
    Ticker.clearInfoSeen();
    paused = false;
    display.playTransition(level, skipIntro);
    RaceSimulator.table.reset();
    if (PinballCanvas.soundPlayer != null) {
      PinballCanvas.soundPlayer.prefetchSound(8);
    }
    SoundManager.forwardEffect(1, 1, true);
    boolean reloadState = false;
    // Only slot 0 is reset because playerCount is forced to 1.
    savedBatHits[0] = 0;
    savedHolesHit[0] = 0;
    RaceSimulator.holesHit = 0;
    while (!exit) {
      // levelDone sets exit, but the rest of this pass still runs one more frame before the loop
      // ends.
      if (levelDone) {
        exit = true;
      }
      if (restartRequested) {
        restartRequested = false;
        display.playTransition(level, reloadState);
      }
      if (!paused && display.updateFrame() == 1) {
        paused = true;
      }
      if (paused) {
        GameUtil.setPaused(true);
        if (display.showMainMenu() == 1) {
          exit = true;
        }
        if (!exit) {
          paused = false;
        }
        // After a menu exit the sound player is left as it is; the text lines are reloaded either
        // way.
        if (!exit) {
          if (PinballCanvas.soundPlayer == null) {
            PinballCanvas.soundPlayer = new SoundManager(true, true, !exit);
          }
          PinballCanvas.soundPlayer.setVolume(-1);
        }
        GameUtil.loadLines();
        GameUtil.setPaused(false);
        Ticker.lastScore = -1;
      }
    }
    PinballCanvas.spareCounter = 0;
    // paused stays true only when the menu chose to exit, since every other menu return clears it.
    if (!paused) {
      display.showHighScores(true, true, currentPlayer, level);
    }
    gameState = 0;
  }

  /**
   * Builds the board buffer for a level: board image, logos on level 0, sprite sheet, ball, sprite
   * state tables and static sprites. It calls System.gc() between large loads to release the
   * previous image. A level outside 0 to 2 leaves the asset name empty.
   */
  public void loadLevelAssets(int level, PinballCanvas display) {
    if (display == null) {
      return;
    }
    String assetName = "";
    if (level == 0) {
      assetName = "main.ptd";
    }
    if (level == 1) {
      assetName = "asub.ptd";
    }
    if (level == 2) {
      assetName = "bsub.ptd";
    }
    GameUtil.onIdle();
    System.gc();
    SpriteLoader spritePool = new SpriteLoader();
    display.boardImage = spritePool.loadImage(assetName);
    display.bufferGraphics = display.boardImage.getGraphics();
    // The loader's image is drawn into the board buffer at its origin, then the loader's reference
    // is dropped.
    display.bufferGraphics.drawImage(spritePool.image, 0, 0, Graphics.TOP | Graphics.LEFT);
    spritePool.image = null;
    System.gc();
    Image logo = null;
    if (level == 0) {
      logo = PinballCanvas.loadImage("family.pim", '\0');
      // The logos are drawn at fixed board positions and released one at a time, so only one is
      // referenced at once.
      display.bufferGraphics.drawImage(logo, 69, 242, Graphics.TOP | Graphics.LEFT);
      logo = null;
      System.gc();
      logo = PinballCanvas.loadImage("munslogo.pim", '\0');
      display.bufferGraphics.drawImage(logo, 73, 313, Graphics.TOP | Graphics.LEFT);
      logo = null;
      System.gc();
    }
    display.spriteSheet = PinballCanvas.loadImage("obj.ptd", '\0');
    System.gc();
    display.ballImage = PinballCanvas.loadImage("ball.pim", '\0');
    // Ball hotspot is the image centre, for example a 12x12 ball gets hotspot (6, 6).
    display.ballHotspotY = display.ballImage.getHeight() / 2;
    display.ballHotspotX = display.ballImage.getWidth() / 2;
    System.gc();
    spritePool = new SpriteLoader();
    int effectTier = 0;
    PinballCanvas.spriteStates = spritePool.loadTable(level, effectTier);
    spritePool = null;
    System.gc();
    // tiles is laid out in records of 7 ints, and only the first int of each record is
    // cleared.
    for (int i = 0; i < PinballCanvas.tiles.length; i += 7) {
      PinballCanvas.tiles[i] = 0;
    }
    spritePool = new SpriteLoader();
    if (level == 0 || level == 2) {
      // Only levels 0 and 2 have static sprites, and they are baked into the board buffer.
      PinballCanvas.staticSprites = spritePool.loadTable(level, 1);
      display.drawSpritesOnBuffer();
    }
    spritePool = null;
    System.gc();
    // Board size is read after all drawing, from the final board image.
    display.boardWidth = display.boardImage.getWidth();
    display.boardHeight = display.boardImage.getHeight();
  }

  /**
   * Reads the rail point lists for a level, two rails for level 0 and one for the others, from
   * files named rail plus level plus index, such as rail01.bin for level 0 rail 1.
   */
  public void loadRails(int level) {
    if (PinballCanvas.cacheImages && cachedRailXs[level] != null) {
      railXs = cachedRailXs[level];
      railYs = cachedRailYs[level];
      return;
    }
    int[] counts = new int[] { 2, 1, 1 };
    railXs = new int[counts[level]][];
    railYs = new int[counts[level]][];
    int railType = 0;
    for (int i = 0; i < counts[level]; ++i) {
      GameUtil.openDataFile("rail" + level + "" + i + ".bin");
      int count = GameUtil.readU16();
      railXs[i] = new int[count];
      railYs[i] = new int[count];
      for (int j = 0; j < count; ++j) {
        // Each 16-bit coordinate is shifted left 16, turning pixels into the same fixed-point
        // scale the tiles use.
        railXs[i][j] = GameUtil.readShort() << 16;
        railYs[i][j] = GameUtil.readShort() << 16;
      }
      GameUtil.closeDataFile();
    }
    if (PinballCanvas.cacheImages) {
      cachedRailXs[level] = railXs;
      cachedRailYs[level] = railYs;
    }
  }

  /**
   * Reads the collision segments for a level and returns their count, which the constructor stores
   * as nodeCount. The header is a u16 count, byte origins and u16 grid size; each record is 21
   * bytes: four shorts of endpoints, three ints and a type byte.
   */
  public int loadTiles(int level) {
    if (PinballCanvas.cacheImages && cachedTiles[level] != null) {
      gridOriginX = cachedOriginX[level];
      gridOriginY = cachedOriginY[level];
      gridWidth = cachedGridWidths[level];
      gridHeight = cachedGridHeights[level];
      tiles = cachedTiles[level];
      return cachedTileCounts[level];
    }
    GameUtil.openDataFile("tcm" + level + ".bin");
    int count = GameUtil.readU16();
    gridOriginX = GameUtil.readUnsignedByte();
    gridOriginY = GameUtil.readUnsignedByte();
    gridWidth = GameUtil.readU16();
    gridHeight = GameUtil.readU16();
    tiles = new GameEvent[count];
    for (int i = 0; i < count; ++i) {
      tiles[i] = new GameEvent();
      tiles[i].x1 = GameUtil.readShort() << 16;
      tiles[i].y1 = GameUtil.readShort() << 16;
      tiles[i].x2 = GameUtil.readShort() << 16;
      tiles[i].y2 = GameUtil.readShort() << 16;
      // planeOffset and the normal are read as raw ints without the shift applied to the
      // endpoints.
      tiles[i].planeOffset = GameUtil.readInt();
      tiles[i].normalX = GameUtil.readInt();
      tiles[i].normalY = GameUtil.readInt();
      tiles[i].type = GameUtil.readUnsignedByte();
    }
    GameUtil.closeDataFile();
    if (PinballCanvas.cacheImages) {
      cachedOriginX[level] = gridOriginX;
      cachedOriginY[level] = gridOriginY;
      cachedGridWidths[level] = gridWidth;
      cachedGridHeights[level] = gridHeight;
      cachedTiles[level] = tiles;
      cachedTileCounts[level] = count;
    }
    return count;
  }

  /**
   * Reads the packed lookup grid for a level. The header's first u16 sizes the packed int array
   * and the second gives the row count; these locals shadow the gridWidth and gridHeight fields,
   * which stay unchanged.
   */
  public int[][] loadGrid(int level) {
    if (PinballCanvas.cacheImages && cachedGrids[level] != null) {
      return cachedGrids[level];
    }
    int[] mask = null;
    int[] data = null;
    GameUtil.openDataFile("tcm" + level + "_.grid");
    int gridWidth = GameUtil.readU16();
    int gridHeight = GameUtil.readU16();
    data = new int[gridWidth];
    mask = new int[gridHeight];
    int prevWidth = 0;
    int maskValue = 255;
    int idx = 0;
    int maskLength = 0;
    // each row is packed four bytes per int and terminated by 255
    for (int y = 0; y < gridHeight; ++y) {
      int width = GameUtil.readUnsignedByte();
      mask[y] = maskLength;
      for (int x = 0; x < width; ++x) {
        idx = GameUtil.readUnsignedByte();
        // Adding into the array works because new int arrays start at zero and each byte lands in
        // an empty slot.
        data[maskLength] += idx << byteShifts[prevWidth];
        if (++prevWidth == 4) {
          prevWidth = 0;
          maskLength++;
        }
      }
      data[maskLength] += maskValue << byteShifts[prevWidth];
      prevWidth = 0;
      maskLength++;
    }
    GameUtil.closeDataFile();
    int[][] result = new int[2][];
    result[0] = data;
    result[1] = mask;
    if (PinballCanvas.cacheImages) {
      cachedGrids[level] = result;
    }
    return result;
  }

  /**
   * Finds the row's first int from the offset table, then picks byte x%4 of int x/4; for example
   * x=5 reads byte 1 of the row's second int.
   */
  public int getTileValue(int y, int x) {
    int maskOffset = tileData[1][y];
    return tileData[0][maskOffset + (x / 4)] >> byteShifts[x % 4] & 255;
  }

  /**
   * Empty here; runLevel and resumeLevel call it through RaceSimulator.table at each table start.
   */
  public void reset() {
  }

  /**
   * Parks the ball at a screen position converted to fixed point, with zero speed, hidden, and not
   * in play.
   */
  public void resetPosition(int screenX, int screenY) {
    RaceSimulator.posX = GameUtil.toFixed(screenX);
    RaceSimulator.posY = GameUtil.toFixed(screenY);
    RaceSimulator.nextX = RaceSimulator.posX;
    RaceSimulator.nextY = RaceSimulator.posY;
    RaceSimulator.speedX = 0;
    RaceSimulator.speedY = 0;
    RaceSimulator.ballInPlay = false;
    RaceSimulator.gravityMode = 1;
    RaceSimulator.pathRunning = false;
    RaceSimulator.ballHidden = true;
    RaceSimulator.lastTickMillis = 0;
    Ticker.deadline = 0;
    RaceSimulator.paused = false;
  }

  /**
   * Only a true argument restores three lives and sets every player's threshold index back to the
   * first step.
   */
  public void resetLives(boolean forceReset) {
    if (forceReset) {
      RaceSimulator.lives = 3;
      bonusIndex[0] = 0;
      bonusIndex[1] = 0;
      bonusIndex[2] = 0;
      bonusIndex[3] = 0;
    }
  }

  /**
   * When the score passes the player's current threshold, the index advances; the first crossing
   * per player also sets flag 36 and shows a message. Example: score 2,000,001 at index 0 sets the
   * flag and moves the target to 4,000,000.
   */
  public void checkBonusThreshold() {
    if (RaceSimulator.score > scoreThresholds[bonusIndex[currentPlayer]] && gameState != 2) {
      if (!GameUtil.flagGrid[currentPlayer][36]) {
        setFlag(36, true);
        GameUtil.flagGrid[currentPlayer][36] = true;
        Ticker.showMessage(GameUtil.getLine(84), 9, 0, 1030, 0);
      }
      bonusIndex[currentPlayer]++;
    }
  }

  public void handleCollision(GameEvent event) {
    eventType = event.type;
    // Events 100–105 get the bumper response below. While stage is 4, no event here has any
    // effect.
    if (eventType < 100 || eventType > 105 || RaceSimulator.stage == 4) {
      if ((eventType == 4 || eventType == 5) && RaceSimulator.stage != 4) {
        GameUtil.vibrate(100);
        // score is the value checkBonusThreshold compares with the score thresholds.
        RaceSimulator.score += 130;
        RaceSimulator.bonus += 1910;
        int centerY = 0;
        // centerY is the midpoint of the segment's y range whichever endpoint is higher, and dy is
        // the ball's distance from it.
        if (event.y1 > event.y2) {
          centerY = event.y2 + (event.y1 - event.y2) / 2;
        } else {
          centerY = event.y1 + (event.y2 - event.y1) / 2;
        }
        int dy = centerY - RaceSimulator.nextY;
        if (dy < 0) {
          dy = -dy;
        }
        // The push weakens by half the vertical distance and gains a random part, and it never
        // drops below 65536. Example: dy 2,000,000 gives 1,832,160 plus the random term.
        int impulse = 2832160 - (dy >> 1) + GameUtil.toFixed(GameUtil.nextRandom());
        if (impulse < 65536) {
          impulse = 65536;
        }
        // Vertical speed is cut down first, so the push along the segment normal dominates the
        // bounce.
        RaceSimulator.speedY = GameUtil.fixedMul(RaceSimulator.speedY, 26214);
        forceX = GameUtil.fixedMul(event.normalX, impulse);
        RaceSimulator.speedX += forceX;
        forceY = GameUtil.fixedMul(event.normalY, impulse);
        RaceSimulator.speedY += forceY;
        SoundManager.forwardEffect(8, 1, false);
      } else {
        rampEntered = false;
        // Type 6 always starts path 0 off the main table; on the main table it needs horizontal
        // speed below -600000. Type 7 needs both a strong upward and a strong rightward speed.
        if (eventType == 6 && (GameUtil.levelIndex != 0 || RaceSimulator.lastSpeedX < -600000)) {
          rampEntered = true;
          RaceSimulator.startPath(0);
        }
        if (eventType == 7 && RaceSimulator.lastSpeedY < -1000000 && RaceSimulator.lastSpeedX > 800000) {
          rampEntered = true;
          RaceSimulator.startPath(1);
        }
        if (eventType == 2) {
          Ticker.deadline = 0;
        }
      }
    } else if (RaceSimulator.stage != 4) {
      // Bumper types 100 to 105 light buttons 7 to 12. Each axis halves its speed and turns it to
      // match the push's sign before the push is added, so the ball always leaves along the
      // normal.
      GameUtil.vibrate(100);
      display.setButtonState(7 + (event.type - 100), 5);
      forceX = GameUtil.fixedMul(event.normalX, GameUtil.toFixed(15 + 2 * GameUtil.nextRandom()));
      forceY = GameUtil.fixedMul(event.normalY, GameUtil.toFixed(15 + 2 * GameUtil.nextRandom()));
      RaceSimulator.speedX = RaceSimulator.speedX / 2;
      RaceSimulator.speedY = RaceSimulator.speedY / 2;
      if ((forceX > 0 && RaceSimulator.speedX < 0) || (forceX < 0 && RaceSimulator.speedX > 0)) {
        RaceSimulator.speedX = -RaceSimulator.speedX;
      }
      if ((forceY > 0 && RaceSimulator.speedY < 0) || (forceY < 0 && RaceSimulator.speedY > 0)) {
        RaceSimulator.speedY = -RaceSimulator.speedY;
      }
      RaceSimulator.speedX += forceX;
      RaceSimulator.speedY += forceY;
      SoundManager.forwardEffect(8, 1, false);
    }
  }

  public void onBounce(GameEvent event) {
  }

  /**
   * Stores the held keys, and once the clock passes nextSoundTime flashes button 11 plus
   * nextRandom()%3 and schedules the next flash 2000 plus 250 times a random step later.
   */
  public void updateInputState(boolean leftHeld, boolean rightHeld) {
    wasFiring = leftHeld;
    firing = rightHeld;
    long now = GameUtil.getElapsedTime();
    if (now > nextSoundTime) {
      display.setButtonState(11 + GameUtil.nextRandom() % 3, 2);
      nextSoundTime = now + 2000L + GameUtil.nextRandom() * 250;
    }
  }

  /**
   * Never blocks here.
   */
  public boolean isBlocked(GameEvent event) {
    return false;
  }

  /**
   * The order matters: the physics response first, then the pass hook, then the table's bounce
   * hook, and the threshold check last so any score from this hit is counted.
   */
  public void onHit(GameEvent event) {
    handleCollision(event);
    onPass(event);
    RaceSimulator.table.onBounce(event);
    checkBonusThreshold();
  }

  public void onPass(GameEvent event) {
  }

  public LevelManager() {
  }

  /**
   * Loads a level, drawing load progress after each step. The board image is cleared first unless
   * caching is on, so loadLevelAssets reloads it.
   */
  public LevelManager(int lvl, PinballCanvas display) {
    this.display = display;
    LevelManager.currentMode = lvl;
    GameUtil.setElapsed(0);
    if (!PinballCanvas.cacheImages) {
      this.display.boardImage = null;
    }
    // Registered before loading so RaceSimulator.table points at this level.
    RaceSimulator.table = this;
    this.display.drawLoadProgress();
    loadLevelAssets(lvl, this.display);
    this.display.drawLoadProgress();
    nodeCount = loadTiles(lvl);
    this.display.drawLoadProgress();
    if (PinballCanvas.cacheImages) {
      RaceSimulator.flippers = cachedMaps[lvl];
    } else {
      RaceSimulator.flippers = new FlipFrame().loadFlips(lvl);
    }
    // The old grid reference is dropped before the new grid is read.
    tileData = null;
    tileData = loadGrid(lvl);
    this.display.drawLoadProgress();
    railXs = null;
    railYs = null;
    loadRails(lvl);
    this.display.drawLoadProgress();
    // Tilt factors are the grid size divided by the board image size in fixed point; for example
    // grid width 120 over a 240-pixel board gives one half.
    this.display.tiltX = GameUtil.fixedDiv(GameUtil.toFixed(gridWidth),
        GameUtil.toFixed(this.display.boardImage.getWidth()));
    this.display.tiltY = GameUtil.fixedDiv(GameUtil.toFixed(gridHeight),
        GameUtil.toFixed(this.display.boardImage.getHeight()));
    GameUtil.loadLines();
  }
}
