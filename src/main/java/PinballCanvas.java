/*
 * Runs a small-screen pinball game on a GameCanvas and its own thread. run preloads images and
 * level data behind a loading bar, then shows the sound choice menu, the splash screen and the
 * main menu until a command 6 item returns. enterMode and playTransition build a table view and a
 * RaceSimulator, and updateFrame runs one frame of play: it reads keys, drives the plunger and the
 * simulation, scrolls the camera after the ball and draws the board, tiles, ball and overlays.
 * Animated parts are flat int tables of seven-int cells (draw flag, clip x, clip y, sheet x, sheet
 * y, width, height) copied from spriteSheet. Timed light patterns are timerTable rows that replay
 * runs of actionScript through setSpriteState. Key events land in pendingKeys under the class
 * lock, and pollKeys copies them into keyState and prevKeyState.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class PinballCanvas extends GameCanvas implements Runnable {
  /** Screen graphics */
  public static Graphics screenGraphics;

  /** Playfield image and scrolling */
  public Image boardImage;
  /**
   * Screen x of the board image's left edge, zero or negative when scrolled. When the board is
   * wider than the screen, updateCamera clamps it between screenWidth - boardWidth and 0;
   * otherwise it centres it.
   */
  public static int boardX;
  /**
   * Screen y of the board's top edge. updateCamera keeps it between screenHeight - boardHeight and
   * Ticker.bandHeight unless scrollLocked is set.
   */
  public static int boardY;
  /**
   * Board size in pixels, used only by updateCamera's clamps and centring.
   */
  public int boardWidth;
  public int boardHeight;
  /**
   * When true, updateCamera skips the vertical clamp; enterMode clears it.
   */
  private boolean scrollLocked = false;

  /** Ball sprite on screen */
  public Image ballImage;
  /**
   * Top-left screen position where drawFrame last drew the ball image.
   */
  public static int ballScreenX;
  public static int ballScreenY;
  /**
   * Pixel of ballImage that sits on the ball position; drawFrame subtracts it and then adds 1.
   */
  public int ballHotspotX;
  public int ballHotspotY;

  /** Offscreen buffer */
  public Graphics bufferGraphics;

  /** Animated tiles and sprites */
  public Image spriteSheet;

  /**
   * When true, loadImage keeps every image it builds, run preloads all art at start, and
   * drawLoadProgress stays silent once a mode has been entered.
   */
  public static boolean cacheImages = true;

  /** Ball and plunger state */
  private int plungerY;
  /**
   * Ball position in board pixels, set by updateCamera two pixels up and left of the scaled
   * target; used for the hidden-lane test and the overlap tests.
   */
  private int ballX;
  private int ballY;

  /** Timed event sequence being played */
  private long nextEventTime;
  /**
   * Working copy of one timerTable row while updateTimers steps it; only repeats, step index and
   * next fire time are written back.
   */
  private int eventSeqLength;
  private int eventIndex;
  private int eventBase;
  private int eventRepeats = 1;
  private int eventDelay;
  /**
   * Time read once per updateTimers pass, so every row in that pass compares against the same
   * clock.
   */
  private long eventClock;
  private int[] eventQueue;

  /**
   * Unlock flags for the command 3 menu items, indexed by the item's argument nibble. Flag 1 is
   * set when the top bat score is above 29, and flag 2 when the top main score is above 9999999.
   * Index 0 is never set here.
   */
  private boolean[] unlockFlags = new boolean[3];

  /**
   * Sixteen cells in board coordinates, in pairs per table. drawTiles rewrites their flags each
   * frame so one cell of each pair is drawn from spriteSheet straight onto the screen.
   */
  public static final int[] tiles = {
    0, 64, 370, 84, 80, 36, 21,
    0, 115, 370, 22, 54, 36, 21,
    0, 0, 150, 0, 84, 19, 37,
    0, 118, 184, 22, 54, 36, 21,
    0, 64, 362, 95, 101, 36, 21,
    0, 115, 362, 96, 54, 36, 21,
    0, 0, 150, 48, 84, 36, 23,
    0, 118, 176, 96, 54, 36, 21,
    0, 64, 256, 84, 80, 36, 21,
    0, 115, 256, 22, 54, 36, 21,
    0, 64, 249, 95, 101, 36, 21,
    0, 115, 249, 96, 54, 36, 21,
    0, 64, 302, 84, 80, 36, 21,
    0, 115, 302, 22, 54, 36, 21,
    0, 64, 295, 95, 101, 36, 21,
    0, 115, 295, 96, 54, 36, 21
  };
  /**
   * Cells drawn into the offscreen buffer by drawAnimations: flag 1 means draw once, and larger
   * values count down. Index 359 is 51 * 7 + 2, the clip y of cell 51, which updatePlunger moves.
   */
  public static int[] spriteStates = null;

  /** Pinned sprites */
  public static int[] staticSprites = null;

  /** Screen dimensions */
  public static int screenWidth;
  /**
   * Both sizes are fixed at 208 by the constructor, not read from the display.
   */
  public static int screenHeight;

  /**
   * Next fire time for each timer slot. Column 1 of timerTable picks the slot, 0 to 16 for its 17
   * rows. Slots start at 0, so a newly started row plays its first step at once.
   */
  public long[] eventTimers = new long[17];

  /**
   * Flat (objectID, state) pairs fed to setSpriteState. timerTable column 5 gives where a row's
   * run starts and column 4 its length in ints. The 17 runs follow each other with no gap: offsets
   * 0, 6, 12 and so on, up to 140 with length 22, ending at 162.
   */
  private static final int[] actionScript = {
    71, 1, 72, 1, 73, 1,
    65, 1, 66, 1, 67, 1,
    59, 1, 60, 1, 61, 1,
    53, 1, 54, 1, 55, 1,
    7, 1, 8, 1, 9, 1,
    1, 1, 2, 1, 3, 1,
    6, 1, 10, 1, 11, 1,
    0, 1, 4, 1, 5, 1,

    68, 1, 64, 1, 69, 1,
    64, 1, 62, 1, 58, 1,
    53, 1, 58, 1, 56, 1,
    52, 1, 57, 1, 52, 1,
    2, 1, 2, 0, 1, 1,
    1, 0, 0, 1, 0, 0,
    5, 1, 5, 0, 4, 1,
    4, 0, 3, 1, 3, 0,
    9, 1, 9, 0, 10, 1,
    10, 0, 11, 1, 11, 0,
    12, 1, 12, 0, 11, 1,
    11, 0, 10, 1, 10, 0,
    13, 0, 14, 0, 15, 0,
    16, 0, 13, 1, 14, 1,
    15, 1, 16, 1, 6, 1,
    6, 0,
    48, 1, 49, 1, 50, 1,
    49, 1, 48, 1, 49, 1,
    50, 1, 49, 1, 48, 1,
    49, 1, 50, 1,
  };

  /** Per timer: repeats, timer slot, index, delay, length, script offset */
  public int[] timerTable = {
    0, 0, 0, 300, 6, 0,
    0, 1, 0, 200, 6, 6,

    0, 2, 0, 70, 6, 12,
    0, 3, 0, 140, 6, 18,
    0, 4, 0, 140, 6, 24,
    0, 5, 0, 140, 6, 30,
    0, 6, 0, 10, 6, 36,
    0, 7, 0, 10, 6, 42,
    0, 8, 0, 10, 8, 48,
    0, 9, 0, 10, 8, 56,
    0, 10, 0, 10, 8, 64,
    0, 11, 0, 80, 12, 72,
    0, 12, 0, 80, 12, 84,
    0, 13, 0, 80, 24, 96,
    0, 14, 0, 80, 16, 120,
    0, 15, 0, 80, 4, 136,
    0, 16, 0, 300, 22, 140,

  };

  /**
   * True while showMainMenu runs its menu. It is passed to a SoundManager created there, and it
   * stops command 5 from playing its test effect.
   */
  public boolean isLoading;

  /**
   * Y of the first menu row, set when a menu is laid out and kept at least 56 px below the logo's
   * top.
   */
  public static int menuTop;
  /**
   * Fade counter for the menu: it rises by one per loop while fading in and falls by two while
   * fading out. Row i gets shading once the counter passes i, and text once it passes i + 9.
   */
  public int visibleItems;

  /** Fade-in gradient for menu and splash */
  public int[] shadeLevels = new int[]{0, 3, 8, 14, 20, 27, 33, 39, 0};
  /**
   * Menu background loaded with language '9', so it is cached apart from loadingBackground, which
   * uses the same file with no language.
   */
  public Image loadingImage;

  /**
   * Set to 10 by hideNotify and counted down by runMenu's loop.
   */
  public static int pauseTicks = 0;
  private int hintType;
  /**
   * Row under the menu cursor. runMenu also borrows it as a scratch text length while sizing a new
   * menu, then resets it to 0.
   */
  public int menuIndex;

  /**
   * Parallel arrays: slot i holds a cache key and its image. Slots fill in order and are never
   * freed.
   */
  private static String[] imageNames = new String[65];
  private static Image[] imageCache = new Image[65];

  /** Start screen images */
  public Image logoImage;
  public Image loadingBackground = null;

  /** Sound handling */
  public static SoundManager soundPlayer = null;

  private boolean pendingFlag = false;

  /** MIDlet state */
  public PinballMIDlet midlet = null;
  private boolean active = true;
  private int selectedMenuItem = 0;

  /**
   * Ball position from RaceSimulator converted by fixedToInt each frame, before updateCamera
   * scales it to board pixels.
   */
  public static int targetX;
  public static int targetY;

  /**
   * Simulation of the current mode; enterMode resets and replaces it.
   */
  public static RaceSimulator gameWorld = null;

  /** Loading bar */
  public int loadProgress;
  /**
   * Bar pieces, loaded the first time drawLoadProgress draws the bar.
   */
  private Image launchEndImage;
  private Image launchMidImage;
  /**
   * Number of steps that fill the bar; run sets 157 for preloading, and enterMode sets a value per
   * mode.
   */
  public int loadProgressMax;

  /**
   * Fixed-point divisors that updateCamera applies to the ball and smoothed positions to get board
   * pixels.
   */
  public int tiltX;
  public int tiltY;
  public static int spareCounter;
  public static boolean musicEnabled = true;

  /** Frame timing */
  public long frameStartTime;
  /**
   * End of the last flush during play. The splash screen reuses it as the blink timer, and
   * frameStartTime as the spark timer.
   */
  public long lastFlushTime;
  /**
   * Elapsed-time reading from the previous frame, used to spot gaps of more than two seconds.
   */
  public long lastTickTime = 0;

  /**
   * When set during a game with more than one player, the next updateFrame shows the Ticker dialog
   * once and clears it.
   */
  public boolean isDirty;
  /**
   * Level index before the last enterMode, -1 until the first one; drawLoadProgress uses it to
   * tell start-up from later mode changes.
   */
  public int previousMode = -1;

  /**
   * Key bits seen by the last pollKeys. Bit n is set when a key of keyGroups[n] is down, and 1 <<
   * 20 marks any other key.
   */
  public static int keyState = 0;
  public static int prevKeyState = 0;
  /**
   * Bits written by the key event methods; only pollKeys moves them into keyState.
   */
  public static int pendingKeys = 0;
  /**
   * Bits to drop from pendingKeys after the next poll, so those keys read as pressed for one poll
   * only.
   */
  public static int tapKeys = 0;

  /** Key codes grouped by the key bit they set */
  public static final short[][] keyGroups = {
    {KEY_NUM5, -6, -5},
    new short[] {},
    {-7},
    {KEY_NUM4, -3},
    {KEY_NUM6, -4},
    {KEY_NUM2, -1},
    {KEY_NUM8, -2}
  };

  /**
   * Starts, restarts or stops a timerTable row by writing sprite into its repeat column. Types 0
   * to 4 map to rows 11 to 15 (type 2 gives target 78, row 13); other types pick a row by
   * levelIndex. A value above 0 lets updateTimers play the row that many passes. -1 stops it and
   * switches off each object in its run.
   */
  public void setButtonState(int type, int sprite) {
    int target = -1;
    if (type >= 0 && type <= 4) {
      target = (type * 6) + 66;
    } else if (type == 5) {
      // Type 5 writes row 16's repeat column directly and skips the switch-off loop; on -1 only
      // object 48 is set to state 1.
      timerTable[96] = sprite;
      if (sprite == -1) {
        setSpriteState(48, 1);
      }
      return;
    } else if (type == 7) {
      if (GameUtil.levelIndex == 0) {
        target = 60;
      } else {
        target = 36;
      }
    } else if (type == 8) {
      if (GameUtil.levelIndex == 0) {
        target = 48;
      } else {
        target = 42;
      }
    } else if (type == 9) {
      target = 54;
    } else if (type == 6) {
      // Type 6 with -1 sets object 70 and returns before touching row 0; other values go to row 0.
      target = 0;
      if (sprite == -1) {
        setSpriteState(70, 1);
        return;
      }
    } else if (type == 11) {
      if (GameUtil.levelIndex == 0) {
        target = 18;
      } else {
        target = 24;
      }
    } else if (type == 13) {
      if (GameUtil.levelIndex == 0) {
        // On other tables type 13 keeps target at -1, so the call does nothing.
        target = 12;
      }
    } else if (type == 12) {
      if (GameUtil.levelIndex == 0) {
        target = 6;
      } else {
        target = 30;
      }
    }
    if (target != -1) {
      timerTable[target] = sprite;
    }
    if (target != -1 && sprite == -1) {
      // Stopping an entry also switches off every object its script touches. i steps by 2 over
      // (objectID, state) pairs, because the length field counts ints. A type with no entry on
      // this table stops nothing.
      for (int i = 0; i < timerTable[target + 4]; i += 2) {
        // Example: type 2 with -1 reads length 24 and offset 96 from row 13, so the objects at
        // actionScript[96], [98] and on up to [118] get state 0.
        setSpriteState(actionScript[timerTable[target + 5] + i], 0);
      }
    }
  }

  /**
   * Plays at most one step of the loaded row. Once eventClock passes nextEventTime, it schedules
   * the next step eventDelay ms later and sends the current pair to setSpriteState. Example: row 0
   * (delay 300, length 6) plays its three pairs 300 ms apart; after the third, the index wraps to
   * 0 and eventRepeats drops by one.
   */
  private void playNextEvent() {
    if (eventClock > nextEventTime) {
      nextEventTime = eventClock + eventDelay;
      setSpriteState(eventQueue[eventBase + eventIndex],
                     eventQueue[eventBase + eventIndex + 1]);
      eventIndex += 2;
      // An equality test is enough because every length in timerTable is even, so the index steps
      // onto it exactly.
      if (eventIndex == eventSeqLength) {
        eventIndex = 0;
        eventRepeats--;
      }
    }
  }

  /**
   * Stops every row by zeroing its repeat column. The step index and eventTimers slot are left as
   * they are, so a row started again continues from its stored step.
   */
  public void clearTimers() {
    for (int i = 0; i < timerTable.length; i += 6) {
      timerTable[i] = 0;
    }
  }


  /**
   * Runs each live row (repeat column above 0) through playNextEvent and stores back its repeats,
   * fire time and step index. A row whose repeats reach 0 is skipped from the next pass on.
   */
  public void updateTimers() {
    eventClock = System.currentTimeMillis();
    for (int i = 0; i < timerTable.length; i += 6) {
      if (timerTable[i] > 0) {
        eventRepeats = timerTable[i];
        nextEventTime = eventTimers[timerTable[i + 1]];
        eventIndex = timerTable[i + 2];
        eventDelay = timerTable[i + 3];
        eventSeqLength = timerTable[i + 4];
        eventBase = timerTable[i + 5];
        eventQueue = actionScript;
        playNextEvent();
        timerTable[i] = eventRepeats;
        eventTimers[timerTable[i + 1]] = nextEventTime;
        timerTable[i + 2] = eventIndex;
      }
    }
  }

  /**
   * Flags cells in spriteStates for drawAnimations, with a different mapping per table. On table
   * 0, IDs below 25 are doubled; state 1 flags the ID's cell, state 0 flags the cell after it, and
   * state 2 starts a countdown at 60. Example: ID 3 becomes 6, so state 1 sets spriteStates[42]
   * and state 0 sets spriteStates[49]. Table 2 ignores state. On table 1, IDs above 11 flag the
   * next cell for state 1 and their own cell otherwise. Any other levelIndex changes nothing.
   */
  public void setSpriteState(int objectID, int state) {


    if (GameUtil.levelIndex == 0) {
      if (objectID < 25) {
        objectID *= 2;
      }
      if (state == 1) {
        spriteStates[(objectID * 7)] = 1;
      }
      if (state == 0) {
        spriteStates[(objectID * 7) + 7] = 1;
      }
      if (state == 2) {
        spriteStates[(objectID * 7)] = 60;
      }
    }
    if (GameUtil.levelIndex == 2) {
      spriteStates[(objectID * 7)] = 1;
    }
    if (GameUtil.levelIndex == 1) {

      if (objectID > 11) {
        if (state == 1) {
          spriteStates[(objectID * 7) + 7] = 1;
        } else {
          spriteStates[(objectID * 7)] = 1;
        }

      } else {
        spriteStates[(objectID * 7)] = 1;
      }

    }
  }

  public PinballCanvas() throws IOException {
    // GameCanvas(false) keeps key events flowing to keyPressed and keyReleased, which all input
    // bits rely on.
    super(false);
    setFullScreenMode(true);
    screenWidth = 208;
    screenHeight = 208;
  }

  /**
   * Stops sound, then drops the player when free heap is below 125000 bytes and otherwise
   * reapplies the saved volume. It then runs menu 5 and returns the argument of the command 6 item
   * picked: 0 for 0x600f, 1 for 0x6106.
   */
  public int showMainMenu() {
    isLoading = true;
    if (soundPlayer != null) {
      soundPlayer.stopAll();

      if (Runtime.getRuntime().freeMemory() < 125000L) {
        disposeSoundPlayer();
      } else {
        soundPlayer.setVolume(-1);
      }
    }
    int level = runMenu(5, false);

    isLoading = false;

    return level;
  }

  public void drawMenuItems(short[] source, int xpos, boolean redraw) {
    int y = menuTop;
    if (redraw) {
      y = (screenHeight - ((Ticker.charHeight + 5) * source.length)) / 2;
      if (y < 2) {
        y = 2;
      }
    }
    for (int i = 0; i < source.length; i++) {
      int vstart = -1;
      int vend = -1;
      String msg = GameUtil.getLine(source[i] & 255);
      if (source[i] == 20749) {
        msg = msg + GameUtil.getLine(71);
      }
      if (source[i] == 20493) {
        msg = msg + GameUtil.getLine(72);
      }
      if ((source[i] == 22285) || (source[i] == 23309) ||
          (source[i] == 2574) || (source[i] == 2839)) {
        // vstart and vend are character columns of the two choices; each box is placed at xpos +
        // column * charWidth - 2.
        vstart = msg.length() + 1;
        vend = vstart + GameUtil.getLine(71).length();
        msg = msg + GameUtil.getLine(71) + GameUtil.getLine(72);
      }
      if (source[i] == 2672) {
        msg = msg + " " + SoundManager.savedVolume;
      }
      
      screenGraphics.setClip(0, 0, screenWidth, screenHeight);
      int line = 2 + y + ((Ticker.charHeight + 5) * i);
      // -1000 is passed on to Ticker.drawString unchanged and also turns off the shaded band
      // behind each row.
      if (xpos != -1000) {
        drawShadedRows(line, 0, screenWidth, visibleItems - i);
      }
      // Text appears only after the row's nine shade lines have had their turn: with visibleItems
      // at 10, only row 0 shows text.
      if (visibleItems > i + shadeLevels.length) {
        Ticker.drawString(xpos, y + ((Ticker.charHeight + 5) * i), msg);
        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
        screenGraphics.setColor(91, 209, 93);
        if ((source[i] == 22285) || (source[i] == 23309) ||
            (source[i] == 2574) || (source[i] == 2839)) {
          // Box the currently active choice of a two-way option
          if (((SoundManager.soundEnabled) &&
               ((source[i] == 22285) || (source[i] == 23309))) ||
              (((!Ticker.infoShown) && (source[i] == 2574)) ||
               ((GameUtil.vibrateOn) && (source[i] == 2839)))) {

            screenGraphics.drawRect( -2 + xpos + (vstart * Ticker.charWidth),
                             y + ((Ticker.charHeight + 5) * i) - 2,
                             3 + (GameUtil.getLine(71).length() - 1) *
                             Ticker.charWidth, Ticker.charHeight + 2);
          } else {
            screenGraphics.drawRect( -2 + xpos + (vend * Ticker.charWidth),
                             y + ((Ticker.charHeight + 5) * i) - 2,
                             3 + (GameUtil.getLine(72).length() - 1) *
                             Ticker.charWidth, Ticker.charHeight + 2);
          }

        }
      }

      // The hint is drawn in the small font below the fourth row, and the previous font is
      // restored afterwards; it is redrawn inside the loop, once per row.
      if (hintType > 0) {

        int yv = y + ((Ticker.charHeight + 5) * 4) - 2;
        boolean old = Ticker.fontImage == Ticker.smallFont;
        Ticker.setSmallFont(true);

        Ticker.drawString( -1000, yv, GameUtil.getLine(115));
        String hint = "";
        if (hintType == 1) {
          hint = GameUtil.getLine(116);
        } else {
          hint = GameUtil.getLine(117);
        }
        // Splits the hint at the first space after its middle when it is wider than nine tenths of
        // the screen. On a 208 px screen with 6 px characters, a 32-character hint (192 px) is
        // split.
        if (hint.length() * Ticker.charWidth * 10 > screenWidth * 9) {
          int s = hint.indexOf(' ', hint.length() / 2);

          Ticker.drawString( -1000, yv + (Ticker.charHeight + 5), hint.substring(0, s));
          Ticker.drawString( -1000, yv + (Ticker.charHeight + 5) * 2, hint.substring(s));
        } else {
          Ticker.drawString( -1000, yv + (Ticker.charHeight + 5), hint);
        }
        Ticker.setSmallFont(old);
      }

    }
  }


  /**
   * Draws up to nine horizontal lines from y ofs downward in the grays of shadeLevels, ending in
   * black; with avail at 0 or less, nothing is drawn. runMenu also uses it to paint over the old
   * cursor.
   */
  public void drawShadedRows(int ofs, int start, int xright, int avail) {
    for (int i = 0; (i < shadeLevels.length) && (i < avail); i++) {
      screenGraphics.setColor(shadeLevels[i], shadeLevels[i], shadeLevels[i]);
      screenGraphics.drawLine(start, ofs + i, xright, ofs + i);
    }
  }

  /** Turns a left/right press on a two-way option into a select press when it changes the option */
  public int filterInput(int keys, int rightkeys) {
    // Key bits here are 8 for left, 16 for right and 1 for select. On a two-way option, left asks
    // for the first choice and right for the second. A press toward the inactive choice becomes a
    // lone select, which runMenu runs as the toggle; a press toward the active one passes through.
    // Example: with vibration off, left on 2839 returns 1.
    if (((keys == 2839) &&
         ((((rightkeys & 8) > 0) && (!GameUtil.vibrateOn)) ||
          (((rightkeys & 16) > 0) && (GameUtil.vibrateOn)))) ||
        ((keys == 2574) &&
         ((((rightkeys & 8) > 0) && (Ticker.infoShown)) ||
          (((rightkeys & 16) > 0) && (!Ticker.infoShown)))) ||
        (((keys == 23309) || (keys == 22285)) &&
         ((((rightkeys & 8) > 0) && (!SoundManager.soundEnabled)) ||
          (((rightkeys & 16) > 0) && (SoundManager.soundEnabled))))) {
      return 1;
    }
    return rightkeys;
  }

  public int runMenu(int whichmenu, boolean checkvol) {
    // Menus 0 to 5 hold item codes. Entries 6, 7 and 9 are text pages shown by command 7, and 8 is
    // opened by 0x1862 (command 1, argument 8).
    final short[][] contents = {
      {0x2101, 0x1102, 0x1203, 0x4004, 0x1305, 0x7711, 0x6006},
        {0x2207, 0x2308, 0x2409, 0x100a},
        {0x310b, 0x320c, 0x100a},
        {0x570d, 0x0a70, 0x0a0e, 0x0b17, 0x7610, 0x1862, 0x100a},
        {0x510d, 0x500d},
        {0x600f, 0x5b0d, 0x0a70, 0x0a0e, 0x0b17, 0x6106},
        {18, 67, 0, 19, 20, 0, 21, 22},
        {24, 25, 26, 27, 28, 29, 127, 128},
        {0x1364, 0x4163}, {101, 102, 103, 104, 105, 106, 107, 108},
    };

    // Left x of the cursor column; text starts one cursor width plus 4 px to its right.
    int menuOffset = 0;
    // Set when the volume changed, so the next command saves it.
    int soundAdjusted = 0;
    // Only scrollState 1 accepts keys.
    int scrollState = 0;

    visibleItems = 0;

    // Any key change or command resets this; 5000 ms without one on menu 0 replays the short
    // splash.
    long lastActivityTime = System.currentTimeMillis();
    int animating = 0;
    // Item code under the cursor in the last pass, used to clear the unlock hint when the cursor
    // leaves a locked item.
    short oldcmd = 0;
    int prevIndex = 0;
    
    Image cursorImage = loadImage("ball.pim", '\000');
    // The menu background is not loaded for the checkvol menu at start-up.
    if ((loadingImage == null) && (!checkvol)) {
      loadingImage = loadImage("loadingimage.pim",'9');
    }
    if (logoImage == null)  {
      logoImage = loadImage("MunstersLogo.pim", '\000');
    }
    
    Ticker.init(screenWidth, screenHeight);
    GameUtil.loadLines();
    // Opening menu 0 reads the saved scores to set the unlock flags.
    if (whichmenu == 0) {
      HighScores highScores = new HighScores();
      highScores.load();
      // Same unlock tests as in showHighScores; keep both in step.
      if (highScores.batScores[0] > 29) {
        unlockFlags[1] = true;
      }
      if (highScores.mainScores[0] > 9999999) {
        unlockFlags[2] = true;
      }
      highScores = null;
    }

    screenGraphics.setClip(0, 0, screenWidth, screenHeight);

    menuIndex = 0;

    boolean redrawCursor = false;
    boolean doCommand = false;
    int old = 0;
    short[] chosen = null;

    while (true) {
      GameUtil.sleep(5);
      // Idle on an attract menu: replay the splash screen
      if ((System.currentTimeMillis() > lastActivityTime + 5000) &&
          (animating != 0)) {
        showSplashScreen(true);
        
        scrollState = 0;
        visibleItems = 0;
        lastActivityTime = System.currentTimeMillis();
      }

      // A whichmenu other than -1 means a menu change is pending. It is laid out once and set back
      // to -1, and old keeps the current menu number for commands 5 and 7.
      if (whichmenu != -1) {

        if (whichmenu < 1) {
          animating = 1;
        } else {
          animating = 0;
        }
        chosen = contents[whichmenu];
        // Example on the 208 px screen: diff is max(2, 104 - 108) = 2, plus 56 gives 58, so
        // menuTop is at least 58 whatever the row count.
        menuTop = (screenHeight - ((Ticker.charHeight + 5) * chosen.length)) /
                  2;
        int diff = (screenHeight / 2) - 108;
        if (diff < 2) {
          diff = 2;
        }
        diff += 54 + 2;

        if (menuTop < diff) {
          menuTop = diff;
        }

        int most = 0;
        for (int oi = 0; oi < chosen.length; oi++) {
          menuIndex = GameUtil.getLine(chosen[oi] & 255).length();
          if (chosen[oi] == 20749) {
            menuIndex += GameUtil.getLine(71).length();
          }
          if (chosen[oi] == 20493) {
            menuIndex += GameUtil.getLine(72).length();
          }
          if ((chosen[oi] == 23309) || (chosen[oi] == 22285) ||
              (chosen[oi] == 2574) || (chosen[oi] == 2839)) {
            menuIndex += GameUtil.getLine(71).length();
            menuIndex += GameUtil.getLine(72).length();
          }
          if (menuIndex > most) {
            most = menuIndex;
          }

        }

        // Centres the widest row plus cursor and gap; the widths of the two-way options include
        // both choice lines.
        menuOffset = (screenWidth - ((most * Ticker.charWidth) +
                                    cursorImage.getWidth() + 4)) / 2;

        old = whichmenu;
        whichmenu = -1;
        menuIndex = 0;
      }
      boolean needupdate = true;

      // hideNotify sets this after the canvas is hidden.
      if (pauseTicks > 0) {
        pauseTicks--;
        if (pauseTicks == 0) {
          needupdate = true;
        }
      }

      // 0: fading in, 1: waiting for input, 2: fading out
      switch (scrollState) {
        case 0: {
          visibleItems++;
          // Fade-in ends once every row's text is showing: for the 7 rows of menu 0, when
          // visibleItems reaches 17.
          if (visibleItems > chosen.length + shadeLevels.length) {
            scrollState = 1;
          }
        }
        break;
        case 1: {
          needupdate = false;
          redrawCursor = true;
        }
        break;
        case 2: {
          // Fades out two steps per pass; reaching 0 runs the selected command and restarts the
          // fade-in.
          visibleItems -= 2;
          if (visibleItems < 1) {
            visibleItems = 0;
            doCommand = true;
            scrollState = 0;
          }
        }
        break;
      }

      if (((oldcmd == 12555) && (chosen[menuIndex] != 12555)) ||
          ((oldcmd == 12812) && (chosen[menuIndex] != 12812))) {
        needupdate = true;
        hintType = 0;
      }

      // Locked items 0x310b and 0x320c (12555, 12812) show hint 1 or 2 and force a full redraw
      // while under the cursor.
      if ((chosen[menuIndex] == 12555) && (!unlockFlags[1])) {
        hintType = 1;
        needupdate = true;
      }
      if ((chosen[menuIndex] == 12812) && (!unlockFlags[2])) {
        hintType = 2;
        needupdate = true;
      }
      oldcmd = chosen[menuIndex];
      if (needupdate) {
        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
        screenGraphics.setColor(0, 0, 0);
        screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
        if (loadingImage != null) {
          screenGraphics.drawImage(loadingImage, screenWidth/2 - loadingImage.getWidth()/2,
        		      (screenHeight - loadingImage.getHeight()) / 2, Graphics.TOP |
        		      Graphics.LEFT);
        }
        redrawCursor = true;
        
        if (logoImage != null) {
          screenGraphics.drawImage(logoImage,
              screenWidth / 2 - (logoImage.getWidth() / 2),
              (screenHeight / 2) - 108 < 2 ? 2 : (screenHeight / 2) - 108, 0);
        } else {
          logoImage = loadImage("MunstersLogo.pim", '\000');
        }
        
        drawMenuItems(chosen, menuOffset + cursorImage.getWidth() + 4, false);
      }
      if (redrawCursor) {
        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
        // Paints shade lines over the cursor's old row, then draws the cursor at the current row
        // only once fade-in is done.
        drawShadedRows( (menuTop + ((Ticker.charHeight + 5) * (prevIndex)) - 6) + 8,
                       menuOffset, menuOffset + cursorImage.getWidth(),
                       visibleItems - selectedMenuItem);
        int yx = (menuTop + ((Ticker.charHeight + 5) * (menuIndex)) - 6) + 8;
        if (scrollState == 1) {
          screenGraphics.drawImage(cursorImage, menuOffset, yx, 0);
        }

        redrawCursor = false;
        flushGraphics();
      }

      // Both values still come from the previous poll, so this compares the last two polls.
      if (prevKeyState != keyState) {
        lastActivityTime = System.currentTimeMillis();
      }
      prevIndex = menuIndex;
      pollKeys();

      // 2672 is 0x0a70, command 0 with argument 10, the same command as the info option, so select
      // is cleared on it to keep it from toggling info. Left and right step savedVolume between 0
      // and 9, on key-down edges only.
      if (chosen[menuIndex] == 2672) {

        if ((keyState & 1) > 0) {
          keyState = 0;
        }
        
        if ((keyState & 8) > 0) {
          if ((prevKeyState & 8) == 0) {
            if (SoundManager.savedVolume > 0) {
              soundAdjusted = 1;
              SoundManager.savedVolume--;
              if (soundPlayer != null) {
                soundPlayer.setVolume(-1);
              }
              // Restarting the fade-in redraws the row with the new volume number.
              scrollState = 0;
            }
          }
        }
        if ((keyState & 16) > 0) {
          if ((prevKeyState & 16) == 0) {
            if (SoundManager.savedVolume < 9) {
              soundAdjusted = 1;
              
              SoundManager.savedVolume++;
              if (soundPlayer != null) {
                soundPlayer.setVolume(-1);
              }
              scrollState = 0;
            }
          }
        }
      }
      keyState = filterInput(chosen[menuIndex], keyState);
      // Keys act only on a change between polls and only once fade-in is done, so holding a key
      // moves the cursor one row.
      if ((prevKeyState != keyState) && (scrollState == 1)) {
        if ((keyState & 64) > 0) {
          
          if (menuIndex < chosen.length - 1) {
            menuIndex++;
            redrawCursor = true;
          }
        }
        if ((keyState & 32) > 0) {
          if (menuIndex > 0) {
            menuIndex--;
            redrawCursor = true;
          }
        }

        if ((keyState & 1) > 0) {
          if (checkvol) {
            doCommand = true;
          } else {
            // Two-way options run their toggle at once and fade in again to show the new box;
            // other items fade out first.
            if (((chosen[menuIndex] == 23309) || (chosen[menuIndex] == 22285) ||
                 (chosen[menuIndex] == 2574) || (chosen[menuIndex] == 2839))) {
              doCommand = true;

              scrollState = 0;
            } else {
              scrollState = 2;
            }
          }
        }
      }

      if (doCommand) {
        if (soundAdjusted != 0) {
          SoundManager.saveVolume();
          soundAdjusted = 0;
        }
        doCommand = false;
        // Item code: top nibble is the command, next nibble its argument
        int chunk = chosen[menuIndex] >>> 12;
        int index = (chosen[menuIndex] >>> 8) & 15;
        // Commands: 0 toggles info (argument 10) or vibration, 1 opens the menu given by the
        // argument, 2 runs loadLevel mode 0, 3 runs loadLevel mode 1 if unlocked, 4 resets or
        // shows scores, 5 sets sound, 6 returns the argument, 7 shows a text page.
        switch (chunk) {
          case 0: {
            if (index == 10) {
              Ticker.infoShown = !Ticker.infoShown;

            } else {
              GameUtil.vibrateOn = !GameUtil.vibrateOn;
            }
          }
          break;
          case 1: {
            whichmenu = index;
          }
          break;
          case 2: {

            int y = menuTop;

            // menuTop is saved across loadLevel, and the main menu is laid out again after it
            // returns.
            loadLevel(0, index);
            whichmenu = 0;
            menuTop = y;

            menuIndex = 0;
          }
          break;
          case 3: {
            int y = menuTop;

            if (unlockFlags[index]) {
              loadLevel(1, index);
            }
            menuTop = y;

            menuIndex = 0;
          }
          break;
          case 4: {
            if (index == 1) {
              HighScores highScores = new HighScores();
              highScores.resetDefaults();
              highScores.save();
              whichmenu = 3;
              // Resetting the scores also relocks both tables and lays out menu 3.
              unlockFlags[2] = unlockFlags[1] = false;
            } else {

              showHighScores(false, true, 0, 0);

            }
            menuIndex = 0;
          }
          break;
          case 5: {
            // 20749 (0x510d) always turns sound on and 20493 (0x500d) always turns it off; the
            // toggle items flip the current setting.
            if ((!SoundManager.soundEnabled && (chosen[menuIndex] != 20493)) || (chosen[menuIndex] == 20749)) {
              SoundManager.soundEnabled = true;

              if (soundPlayer == null) {
                soundPlayer = new SoundManager(true, true, isLoading);
              }
              soundPlayer.setVolume(-1);

              if ((!checkvol) && (!isLoading)) {
                SoundManager.forwardEffect(0, 1, true);
                GameUtil.sleep(1000);
              }
              if (checkvol) {
                return index;
              }

            } else {
              if (soundPlayer != null) {
                soundPlayer.stopAll();
              }
              SoundManager.soundEnabled = false;

              if (checkvol) {
                return index;
              }

            }

            // Argument >>> 1 gives the menu to show next. 0x5b0d has argument 11 and 0x570d
            // argument 7, giving menus 5 and 3, the menus they sit in, so neither switches.
            if (old != (index >>> 1)) {
              whichmenu = index >>> 1;
            }
          }
          break;
          case 6: {
            if (soundPlayer != null) {
              fadeOutVolume();
              soundPlayer.stopSound(0);
            }
            return index;
          }
          case 7: {

            // 36 is above any page's row count plus nine, so every row of the text page draws in
            // full at once.
            visibleItems = 36;
            // Argument 6 shows two pages: contents[6], then after a key, contents[9] over the
            // background and logo.
            if (index == 6) {
              boolean old1 = Ticker.fontImage == Ticker.smallFont;
              Ticker.setSmallFont(true);
              drawMenuItems(contents[6], -1000, false);
              flushGraphics();
              waitForKeys(true);
              if (loadingImage != null) {
            	  screenGraphics.drawImage(loadingImage, screenWidth/2 - loadingImage.getWidth()/2,
            			        		      (screenHeight - loadingImage.getHeight()) / 2, 0);
              }
              screenGraphics.drawImage(logoImage,
                                       screenWidth / 2 -
                                       (logoImage.getWidth() / 2),
                                       (screenHeight / 2) - 108 < 2 ? 2 : ((screenHeight /2) - 108), 0);
              drawMenuItems(contents[9], -1000, false);

              Ticker.setSmallFont(old1);

            } else {

              boolean old1 = Ticker.fontImage == Ticker.smallFont;
              Ticker.setSmallFont(true);
              drawMenuItems(contents[index], -1000, false);
              Ticker.setSmallFont(old1);
            }

            flushGraphics();
            waitForKeys(true);

            // Returns to the menu the page was opened from.
            whichmenu = old;
          }
          break;
        }
        lastActivityTime = System.currentTimeMillis();
      }

    }
  }

  /**
   * Called by the platform when the canvas leaves the screen.
   */
  public void hideNotify() {
    LevelManager.paused = true;
    pauseTicks = 10;
  }

  /** Fades the volume down step by step */
  public void fadeOutVolume() {
    // Steps from one below savedVolume down to 0, 100 ms each, so savedVolume 5 takes about 500
    // ms. soundPlayer must be non-null; both callers check it.
    for (int i = SoundManager.savedVolume; --i >= 0; ) {
      soundPlayer.setVolume(i);
      GameUtil.sleep(100);
    }

  }
  
  /**
   * Releases and forgets the player; later code creates a new one when needed.
   */
  private void disposeSoundPlayer() {
    if (soundPlayer != null) {
      soundPlayer.release();
    }
    soundPlayer = null;
  }

  /**
   * -65535 tells waitForKeyState to accept any key.
   */
  public void waitForKeys(boolean hold) {

    waitForKeyState(hold, -65535);
  }

  /** Waits for all keys to be released, then optionally for a press (or the given key state) */
  public void waitForKeyState(boolean hold, int mask) {
    // ~(256 << 12) keeps every bit except the unmapped-key bit.
    while (((keyState & ~(256 << 12))) != 0) {
      GameUtil.sleep(10);
      pollKeys();
    }
    // Clears the last reading so a caller sees no key until the next poll.
    keyState = 0;

    if (hold) {
      if (mask == -65535) {
        while (((keyState & ~(256 << 12))) == 0) {
          GameUtil.sleep(10);
          pollKeys();
        }
      } else {

        // An exact match: mask must equal the whole keyState, so another key held at the same time
        // does not count.
        while (keyState != mask) {
          GameUtil.sleep(10);
          pollKeys();
        }

      }
    }
  }

  /**
   * The cache key is the name plus the language character when that is not '\000':
   * "loadingimage.pim" with '9' is stored as "loadingimage.pim9", apart from the plain name. Names
   * ending in .pim or .ptd are rebuilt into PNG bytes by SpriteLoader; others are read from the
   * resource root, and a failed read gives null, which is cached too.
   */
  public static Image loadImage(String imageName, char language) {
    String imageName2 = imageName;
    if (cacheImages) {
      if (language != '\000') {
        imageName2 = imageName + language;
      }
      for (int i = 0; i < imageNames.length; i++) {
        if (imageNames[i] != null) {
          if (imageName2.equals(imageNames[i])) {
            return imageCache[i];
          }
        }
      }
    }
    Image img = null;
    if ((!imageName.endsWith(".pim")) &&
        (!imageName.endsWith(".ptd"))) {
      try {
        img = Image.createImage("/" + imageName);
      } catch (Exception ee) {
      }
    } else {
      SpriteLoader loader = new SpriteLoader();
      byte[] dd = loader.buildPngWithPrefix(imageName, language);
      img = Image.createImage(dd, 0, dd.length);
    }
    // Fills the first empty slot of 65; when all are used, the image is returned without caching.
    if (cacheImages) {
      for (int i = 0; i < imageNames.length; i++) {
        if (imageNames[i] == null) {
          imageNames[i] = imageName2;
          imageCache[i] = img;
          return img;
        }
      }
    }
    return img;
  }

  /**
   * With short1 false, shows three logo images one second each. It then runs the animated start
   * screen (background, occasional spark flash, logo and blinking start prompt) until any key is
   * pressed. runMenu calls it with true after idling, which skips the logos and the sound effect.
   */
  public void showSplashScreen(boolean short1) {
    screenGraphics.setClip(0, 0, screenWidth, screenHeight);
    screenGraphics.setColor(255, 255, 255);
    if (!short1) {

      String[] logos = new String[] {
          "universal.pim", "if_logo.pim", "PMlogo.pim"};

      for (int draw = 0; draw < logos.length; draw++) {
        screenGraphics.setColor(255, 255, 255);
        screenGraphics.fillRect(0, 0, screenWidth, screenHeight);

        // boardImage is borrowed for each logo, then set to null with a gc before the next one.
        boardImage = loadImage(logos[draw], '\000');

        screenGraphics.drawImage(boardImage,
                                 screenWidth / 2 -
                                 (boardImage.getWidth() / 2),
                                 screenHeight / 2 -
                                 (boardImage.getHeight() / 2), 
          Graphics.TOP |
          Graphics.LEFT);

        flushGraphics();

        boardImage = null;
        System.gc();
        GameUtil.sleep(1000);
      }
    }
    boardY = boardX = 0;
    Ticker.init(screenWidth, screenHeight);
    
    if (logoImage == null) {
      logoImage = loadImage("MunstersLogo.pim", '\000');
    }
    if (loadingBackground == null) {
      loadingBackground = loadImage("loadingimage.pim", '\000');
    }
    
    int sw = loadingBackground.getWidth();
    int sh = loadingBackground.getHeight();

    
    if (loadingImage == null) {
      loadingImage = loadImage("loadingimage.pim",'9');
    }

    if ((!short1) && (soundPlayer != null)) {
      if (SoundManager.soundEnabled) {
        SoundManager.forwardEffect(0,
                              1, true);
      }
    }
    // Waits for all keys to be released, so the key that led here does not end the screen at once.
    waitForKeys(false);
    frameStartTime = System.currentTimeMillis();
    lastFlushTime = frameStartTime;
    
    boolean sparkle = false;
    boolean needUpdate = false;
    
    int yofs = 0;
    int xofs = 0;
    yofs = (screenHeight - sh) / 2;
    xofs = screenWidth / 2 - (sw / 2);
    
    
    String startText = GameUtil.getLine(114);
    String startText2 = null;
    
    // Splits the prompt at the first space after its middle when the prompt plus two characters is
    // wider than the screen; startText2, the first half, is drawn one line above.
    if (((startText.length() + 2) * Ticker.charWidth > screenWidth)) {
    		int  fa = startText.indexOf(' ', startText.length() / 2);
        if (fa > 0) {
          startText2 = startText.substring(0, fa);
          startText = startText.substring(fa + 1);
        }
    }
    
    while (true) {
      int r = GameUtil.nextRandom();
      screenGraphics.setClip(0, 0, screenWidth, screenHeight);
      
      // The frame after a spark fills the background area white, giving a one-frame flash.
      if (sparkle) {
    	sparkle = false;
        screenGraphics.setColor(255, 255, 255);
        
         screenGraphics.fillRect(xofs, yofs, sw, sh);
      } else {

        screenGraphics.setColor(0, 0, 0);
        screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
        if (loadingBackground != null) {
          screenGraphics.drawImage(loadingBackground, xofs, yofs, 0);
        }
        
        // Occasionally flash a lightning spark over the background
        if ((r > 12) &&
            (System.currentTimeMillis() - frameStartTime > (GameUtil.nextRandom() + 1) * 400)) {
          // The spark timer restarts here, so the next spark waits again from this moment.
          frameStartTime = System.currentTimeMillis();
          GameUtil.drawSpark(xofs + (GameUtil.nextRandom() * 8), yofs,
                             xofs + (GameUtil.nextRandom() * 8),
                             yofs + (GameUtil.nextRandom() * 6), 8);
          sparkle = true;
        }
      }
      
      
      
    if (logoImage != null) {
      screenGraphics.drawImage(logoImage, (screenWidth - logoImage.getWidth()) / 2, (screenHeight / 2) - 108 < 2 ? 2 : (screenHeight / 2) - 108, 0);
    }
    
      // Blink the start prompt
      if (System.currentTimeMillis() - lastFlushTime > 900) {
        // Toggles every 900 ms, so the prompt shows for 900 ms and hides for 900 ms.
        needUpdate = !needUpdate;
        lastFlushTime = System.currentTimeMillis();
        
      }
      if (needUpdate) {
    	  
    	  // The prompt sits near the bottom of the background, or of the screen when the screen is
    	  // shorter.
    	  int voff = sh;
    	  if (screenHeight  < voff) {
    		  voff = screenHeight;
    	  }
    	  Ticker.drawString( -1000, yofs + voff - (3 * Ticker.charHeight / 2), startText);
    	  if (startText2 != null) {
    		   Ticker.drawString( -1000, yofs +   voff - (5 * Ticker.charHeight / 2), startText2);
    	  }
    	
      }

      flushGraphics();

      pollKeys();
      
      // Any bit, unmapped keys included, ends the screen.
      if (keyState != 0) {
        waitForKeys(false);

        boardImage = null;
        return;
      }
      
      GameUtil.sleep(40);
    }
  }

  /**
   * run executes on this low-priority thread rather than the event thread, so the key methods and
   * pollKeys share state through the class lock.
   */
  public void startGame(PinballMIDlet pinballmidlet) {
    midlet = pinballmidlet;
    Thread gameThread = new Thread(this);
    gameThread.setPriority(Thread.MIN_PRIORITY);
    gameThread.start();
  }

  /**
   * Order matters. The screen Graphics is fetched first because every draw call uses
   * screenGraphics, and preloading fills the cache before any menu. Menu 4 then asks about sound
   * with checkvol true. runMenu(0) returns only when a command 6 item is chosen, after which
   * settings are saved and the MIDlet is closed.
   */
  public void run() {
    screenGraphics = getGraphics();
    
    screenGraphics.setColor(0, 0, 0);
    screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
    flushGraphics();

    // Rest position of the plunger cell's y, the same 359 that updatePlunger restores.
    plungerY = 359;
    GameUtil.setSeed(0);

    loadProgressMax = 10;
     if (cacheImages) {
      SpriteLoader sprites = new SpriteLoader();
      loadProgressMax = 157;
      drawLoadProgress();

      LevelManager levels = new LevelManager();

      // Each pass loads one table's grid, tiles, flip data and rails, then steps the bar once.
      for (int i = 0; i < 3; i++) {
        levels.loadGrid(i);
             levels.loadTiles(i);
           LevelManager.cachedMaps[i] = new FlipFrame().loadFlips(i);
           levels.loadRails(i);
           drawLoadProgress();
      }
      sprites.loadImage("main.ptd");
      drawLoadProgress();
      
      sprites.loadImage("asub.ptd");
      drawLoadProgress();
      sprites.loadImage("bsub.ptd");
      drawLoadProgress();
      sprites = null;
  

      String[] preloadNames = {

          "obj.ptd",
          "checkon.pim", "checkoff.pim",
          "ball.pim", "family.pim",
           "c_herman.pim", "c_grandpa.pim", "c_eddie.pim",
          "c_lily.pim", "c_marilyn.pim",
          "font.pim",
          "smlfont.pim",
              "temp.pim"
        
      };

      for (int i = 0; i < preloadNames.length; i++) {
        loadImage(preloadNames[i], '\000');

              drawLoadProgress();

      }
      
      // Ten fire frames, then four each of bat, lightning, splat and border images, and five tube
      // frames, all kept by the cache for later loadImage calls.
      for (int i = 1; i < 11; i++) {
        loadImage("fire" + i + ".pim", '\000');
      }
      drawLoadProgress();
      for (int i = 1; i < 5; i++) {
        loadImage("bat" + (i - 1) + ".pim", '\000');
        loadImage("lightning" + i + ".pim", '\000');
        loadImage("splat" + i + ".pim", '\000');
        loadImage("border" + i + ".pim", '\000');

        drawLoadProgress();
      }
      for (int i = 0; i < 5; i++) {
          loadImage("tubeanim_" + (i + 1) + ".pim", '\000');
      }

      drawLoadProgress();
      drawLoadProgress();
      preloadNames = null;
    }

    GameUtil.loadSettings();
    SoundManager.soundEnabled = true;


    if (soundPlayer == null) {
      soundPlayer = new SoundManager(true, true, false);
    }
    soundPlayer.setVolume(-1);
    runMenu(4, true);

    showSplashScreen(false);
    runMenu(0, false);
    
    GameUtil.saveSettings();
    disposeSoundPlayer();
    
    
    GameUtil.sleep(1000);
    midlet.quit();
  }

  /**
   * Runs table level through LevelManager.runLevel for mode 0 and resumeLevel otherwise, and
   * returns when that call does. levelIndex is set to -1 first, so playTransition goes straight to
   * enterMode until a mode has been entered. Without caching, the menu images are dropped, and the
   * menu reloads them later. Afterwards a sound player is ensured and effect 0 plays before a
   * one-second pause.
   */
  private void loadLevel(int mode, int level) {
    if (!cacheImages) {
      loadingBackground = null;
      loadingImage = null;
      logoImage = null;
      System.gc();
    }
    GameUtil.levelIndex = -1;

    if (soundPlayer != null) {
      fadeOutVolume();
      soundPlayer.stopSound(0);
      if (Runtime.getRuntime().freeMemory() < 125000L) {
        disposeSoundPlayer();
      } else {
        soundPlayer.setVolume(-1);
      }
    }
    if (mode == 0) {
      LevelManager.runLevel(this, level, true);
    } else {
      LevelManager.resumeLevel(this, level, true);
    }
    if (soundPlayer == null) {
      soundPlayer = new SoundManager(true, true, false);
    }
    soundPlayer.setVolume(-1);
    SoundManager.forwardEffect(0, 1, true);

    GameUtil.sleep(1000);
  }

  /** Redraws changed sprite cells (7 ints each) into the offscreen buffer */
  private void drawAnimations() {
    // Cells with flag 1 are drawn into the buffer once and cleared. Flags above 1 count down one
    // per call. From setSpriteState's 60, the cell and its neighbour take turns: at 50 the cell
    // draws and hands 49 to the next cell, at 45 that cell draws and hands 44 back, and 40 and 35
    // do the same. The 5 handed back ends in one last draw of the first cell.
    int len = spriteStates.length;
    for (int i = 0; i < len; i += 7) {
      if (spriteStates[i] == 1) {
        int clipX = (spriteStates[i + 1]);
        int clipY = (spriteStates[i + 2]);
        int x = (clipX - spriteStates[i + 3]);
        int y = (clipY - spriteStates[i + 4]);
        int clipH = (spriteStates[i + 6]);
        bufferGraphics.setClip(clipX, clipY,
                               spriteStates[i + 5], clipH);
        bufferGraphics.drawImage(spriteSheet, x, y, 0);
        spriteStates[i] = 0;
      } else if (spriteStates[i] > 1) {
        if (spriteStates[i] == 50) {
          spriteStates[i + 7] = 49;
          spriteStates[i] = 1;
        } else if (spriteStates[i] == 45) {
          spriteStates[i - 7] = 44;
          spriteStates[i] = 1;
        } else if (spriteStates[i] == 40) {
          spriteStates[i + 7] = 39;
          spriteStates[i] = 1;
        } else if (spriteStates[i] == 35) {
          spriteStates[i - 7] = 5;
          spriteStates[i] = 1;
        }
        // A cell just handed off drops from 1 to 0 below, so it draws once.
        if (spriteStates[i] == 1) {
          int clipX = (spriteStates[i + 1]);
          int clipY = (spriteStates[i + 2]);
          int x = (clipX - spriteStates[i + 3]);
          int y = (clipY - spriteStates[i + 4]);
          int clipH = (spriteStates[i + 6]);
          bufferGraphics.setClip(clipX, clipY,
                                 spriteStates[i + 5], clipH);
          bufferGraphics.drawImage(spriteSheet, x, y, 0);
        }
        spriteStates[i]--;
        // A counting cell also skips the next cell in this pass, so a neighbour set just now is
        // first handled on the next call.
        i += 7;
      }
    }
  }

  /**
   * Picks which tile of each pair to draw from the flipper frames, then draws every flagged tile
   * on screen at the board offset and clears its flag. Only the current table's pairs get flags,
   * so tiles of other tables stay unset.
   */
  private void drawTiles() {
    int start = 1;
    if (RaceSimulator.flippers[0].frame > 9) {
      start = 0;
    }
    if (GameUtil.levelIndex == 0) {
      // Tiles come in pairs: one gets start, the other start - 1, so exactly one of each pair has
      // a drawing flag. With flippers[0].frame at 9 or below, start is 1 and the first tile is
      // drawn. Above 9, start is 0 and the second tile gets -1.
      tiles[0] = start;
      tiles[28] = start - 1;
      tiles[14] = start;
      tiles[42] = start - 1;

    } else if (GameUtil.levelIndex == 1) {
      tiles[56] = start;
      tiles[70] = start - 1;
    } else if (GameUtil.levelIndex == 2) {
      tiles[84] = start;
      tiles[98] = start - 1;
    }
    // The second counter is flippers[2] on the first table and flippers[1] on the others.
    start = 2;
    if (GameUtil.levelIndex != 0) {
      start = 1;
    }
    int other = 1;
    if (RaceSimulator.flippers[start].frame > 9) {
      other = 0;
    }
    if (GameUtil.levelIndex == 0) {
      tiles[7] = other;
      tiles[35] = other - 1;
      tiles[21] = other;
      tiles[49] = other - 1;
    } else if (GameUtil.levelIndex == 1) {
      tiles[63] = other;
      tiles[77] = other - 1;
    } else if (GameUtil.levelIndex == 2) {
      tiles[91] = other;
      tiles[105] = other - 1;
    }

    int len = tiles.length;
    for (int i = 0; i < len; i += 7) {
      if ( (tiles[i] == 1) || (tiles[i] == -1)) {
        int clipX = (boardX + tiles[i + 1]);
        int clipY = (boardY + tiles[i + 2]);
        int x = (clipX - tiles[i + 3]);
        int y = (clipY - tiles[i + 4]);
        int clipH = (tiles[i + 6]);
        // Keeps tiles out of the top text band: with a 13 px band and clipY at 3, clipH loses 10
        // and clipY becomes 13.
        if (clipY < Ticker.charHeight + 5) {
          clipH -= Ticker.charHeight + 5 - clipY;
          clipY = Ticker.charHeight + 5;

        }
        screenGraphics.setClip(clipX, clipY,
                               tiles[i + 5], clipH);
        screenGraphics.drawImage(spriteSheet, x, y, 0);
        tiles[i] = 0;
      }
    }
  }

  /** Redraws the pinned sprites that overlap the ball, so they stay on top */
  private void drawStaticSprites() {
    // Nothing is redrawn while RaceSimulator.pathRunning is set.
    if (RaceSimulator.pathRunning) {
      return;
    }
    int len = staticSprites.length;
    for (int i = 0; i < len; i += 7) {
      // Overlap test in board coordinates between the cell and a 5 by 5 box at the ball position.
      if ( (staticSprites[i + 1] + staticSprites[i + 5] > ballX) &&
          (staticSprites[i + 1] < ballX + 5) &&
          (staticSprites[i + 2] + staticSprites[i + 6] > ballY) &&
          (staticSprites[i + 2] < ballY + 5)) {
        int clipX = (staticSprites[i + 1] + boardX);
        int clipY = (staticSprites[i + 2] + boardY);
        int x = (clipX - staticSprites[i + 3]);
        int y = (clipY - staticSprites[i + 4]);
        int clipH = (staticSprites[i + 6]);
        screenGraphics.setClip(clipX, clipY,
                               staticSprites[i + 5], clipH);
        screenGraphics.drawImage(spriteSheet, x, y, 0);
      }
    }
  }

  /**
   * Paints every pinned cell into the offscreen buffer in board coordinates, ignoring the flag
   * column.
   */
  public void drawSpritesOnBuffer() {
    for (int i = 0; i < staticSprites.length; i += 7) {
      bufferGraphics.setClip(staticSprites[i + 1], staticSprites[i + 2],
                             staticSprites[i + 5], staticSprites[i + 6]);
      bufferGraphics.drawImage(spriteSheet,
                               staticSprites[i + 1] - staticSprites[i + 3],
                               staticSprites[i + 2] - staticSprites[i + 4], 0);
    }
  }

  /**
   * Builds one play frame in a fixed order: buffer animations and timers (no timers on table 2),
   * board image, tiles, ball, then the per-table overlay, so later layers cover earlier ones.
   * Screen drawing is clipped below the top text band.
   */
  private void drawFrame() {
    boolean showBall = true;

    drawAnimations();
    if (GameUtil.levelIndex != 2) {
      updateTimers();
    }

    screenGraphics.setClip(0, Ticker.charHeight + 3, screenWidth, screenHeight);

    // When the board is narrower than the screen, the strips left and right of it are filled
    // black.
    if (screenWidth > boardImage.getWidth()) {
      screenGraphics.setColor(0, 0, 0);
      if (boardX > 0) {
        screenGraphics.fillRect(0, 3, boardX, screenHeight);
      }
      int xr = boardX + (boardImage.getWidth() - 1);
      if (xr < screenWidth) {
        screenGraphics.fillRect(xr, 3, screenWidth - xr, screenHeight);
      }
    }

    screenGraphics.drawImage(boardImage, boardX, boardY, 0);
    
    drawTiles();
    
    screenGraphics.setClip(0, Ticker.charHeight + 3, screenWidth, screenHeight);
    
    // On the first table the ball is hidden while it runs inside the right-hand lane
    if (GameUtil.levelIndex == 0) {
      showBall = true;
      if (ballX > 209) {
        if (RaceSimulator.pathRunning) {
          showBall = true;
        } else {
          if ((ballY > 109) && (ballY < 216)) {
            showBall = false;
          }
        }
      }
    }
    
    if (showBall) {

      // Board position plus scroll offset, shifted so the hotspot lands on the ball.
      ballScreenX = (ballX + boardX) - ballHotspotX + 1;
      ballScreenY = (ballY + boardY) - ballHotspotY + 1;
      screenGraphics.drawImage(ballImage, ballScreenX, ballScreenY, Graphics.TOP | Graphics.LEFT);
    }
    
    
    // Pinned sprites are drawn after the ball so they cover it. Level 1's table must be the
    // BatSwatStage that createModeView builds, or the cast fails.
    if (GameUtil.levelIndex != 1) {
      drawStaticSprites();
    } else {
      screenGraphics.setClip(0, Ticker.charHeight + 3, screenWidth, screenHeight);
      ((BatSwatStage)RaceSimulator.table).paintTargets(ballX - ballImage.getWidth()/2, ballY - ballHotspotY, ballImage.getWidth(), ballImage.getHeight());
    }
    
    // The level that GameUtil.stateOver names must have an ExtraTableView table.
    if (GameUtil.levelIndex == GameUtil.stateOver) {
      screenGraphics.setClip(0, Ticker.charHeight + 3, screenWidth, screenHeight);
      ((ExtraTableView)RaceSimulator.table).drawTubeAnimations();
    }

  }

  /**
   * Draws one step of the loading bar, and returns at once when a mode has been entered with
   * caching on. The first call after loadProgress is reset clears the screen and draws two gray
   * bands and the logo, then drops the logo reference.
   */
  public void drawLoadProgress() {
    if ((previousMode != -1) && (cacheImages)) {
      return;
    }
    // Top of a 92 px layout centred on the screen: 58 on a 208 px screen.
    int y = (screenHeight - 92) / 2;
    if (loadProgress == 0) {
      screenGraphics.setColor(0, 0, 0);
      screenGraphics.setClip(0, 0, screenWidth, screenHeight);
      screenGraphics.fillRect(0, 0, screenWidth, screenHeight);

      for (int i = 0; i < 7; i++) {
        screenGraphics.setColor(3 + (i * 6), 3 + (i * 6), 3 + (i * 6));

        screenGraphics.drawLine(0, y + 44 + i, screenWidth, y + 44 + i);
        screenGraphics.drawLine(0, y + 63 + i, screenWidth, y + 63 + i);
      }
      
      if (logoImage == null) {
        logoImage = loadImage("MunstersLogo.pim", '\000');
      }
      
      screenGraphics.drawImage(logoImage, (screenWidth - logoImage.getWidth()) / 2,
          (y), 0);
      logoImage = null;
      System.gc();

      GameUtil.sleep(100);

    } else {
      screenGraphics.setColor(0, 0, 0);
      screenGraphics.setClip(0, 0, screenWidth, screenHeight);
      screenGraphics.fillRect(0, y + 54, screenWidth, 20);
    }

    loadProgress++;
    if (loadProgress > loadProgressMax) {
      loadProgress = loadProgressMax;
    }

    for (int i = 0; i < 7; i++) {
      screenGraphics.setColor(3 + (i * 6), 3 + (i * 6), 3 + (i * 6));

      screenGraphics.drawLine(0, y + 63 + i, screenWidth, y + 63 + i);
    }

    if (launchEndImage == null) {
      launchEndImage = loadImage("launchend.pim", '\000');
    }
    if (launchMidImage == null) {
      launchMidImage = loadImage("launchmid.pim", '\000');
    }

    // The end cap sits 9 px left of the filled width, and middle pieces go every 8 px to its left
    // until x reaches 0 or below. Example: width 208 at step 13 of 157 gives 17, so the end cap is
    // at 8 and one middle piece at 0.
    int progX = screenWidth * loadProgress / loadProgressMax;
    progX -= 8 + 1;
    int progY = y + 56;
    screenGraphics.drawImage(launchEndImage, progX, y + 56, 0);

    while (progX > 0) {

      progX -= 8;
      screenGraphics.drawImage(launchMidImage, progX, progY, 0);
    }
    Ticker.setSmallFont(true);
    Ticker.setSmallFont(false);
    flushGraphics();
  }

  /**
   * Converts targetX and targetY into board pixels through the tilt divisors. It then moves the
   * board half the remaining way each frame, so the smoothed position approaches the screen
   * centre. Example: boardY -100 with top 140 gives change 40 and boardY -120, then -130 and -135,
   * closing on -140.
   */
  public void updateCamera() {
    ballX = (GameUtil.fixedToInt(GameUtil.fixedDiv(GameUtil.toFixed(targetX),
        tiltX))) - 2;

    ballY = (GameUtil.fixedToInt(GameUtil.fixedDiv(GameUtil.toFixed(targetY),
        tiltY))) - 2;

   int top = (GameUtil.fixedToInt(GameUtil.fixedDiv(RaceSimulator.smoothY(),
       tiltY))) - (screenHeight / 2);
   int change = (boardY + top);

   boardY -= change / 2;

   int left = (GameUtil.fixedToInt(GameUtil.fixedDiv(RaceSimulator.smoothX(),
       tiltX))) - (screenWidth / 2);

   change = (boardX + left);

   boardX -= change / 2;

   // Wide boards are clamped so no gap shows at either side; narrower ones are centred.
   if (boardWidth > screenWidth) {
     if (boardX > 0) {
       boardX = 0;
     } else if (boardX < screenWidth - boardWidth) {
       boardX = screenWidth - boardWidth;
     }
   } else {
     boardX = (screenWidth - boardWidth) / 2;
   }

   if (!scrollLocked) {
     if (boardY > Ticker.bandHeight) {
       boardY = Ticker.bandHeight;
     } else if (boardY < screenHeight - boardHeight) {
       boardY = screenHeight - boardHeight;
     }
   }

   // A board shorter than the space below the band is centred in that space, overriding the clamp
   // above.
   if ((screenHeight - boardHeight - Ticker.bandHeight) > 0) {
     boardY = Ticker.bandHeight + ( ( (screenHeight - Ticker.bandHeight) -
                                     (boardHeight)) / 2);
   }

   // Nudge the view after a table bump
   if (RaceSimulator.nudgeDirection > 0) {

     // Applied after the clamps, so the nudge can show 5 px past an edge for that one frame.
     // nudgeDirection is consumed here.
     switch (RaceSimulator.nudgeDirection) {
       case 1: {
         boardY += 5;
       }
       break;
       case 2: {
         boardX += 5;
       }
       break;
       case 3: {
         boardX -= 5;
       }
       break;
     }
     RaceSimulator.nudgeDirection = 0;
   }
 }

 /**
  * With checkHiscore, offers the three score tables (main score, bat hits, holes hit) to player
  * playerIndex in turn. It asks for a name only where the score qualifies and passes the last name
  * entered as the default for the next. Each saved value is zeroed whether or not it qualified;
  * then the unlock flags are renewed and the scores saved. With drawScores, it shows pages from
  * page to 2, one per key press.
  */
 public void showHighScores(boolean checkHiscore, boolean drawScores, int playerIndex,
                             int page) {

   waitForKeys(false);
   HighScores scores = new HighScores();
   scores.load();

   if (checkHiscore) {
     if (playerIndex < LevelManager.playerCount) {
       int p = playerIndex;
       String nn = null;

       if (scores.isHighScore(LevelManager.savedScore[p], 0)) {
       
           nn = scores.enterName(this, screenWidth, screenHeight, 0, (p + 1), nn);
           scores.addScore(nn, LevelManager.savedScore[p], 0);

       }
       LevelManager.savedScore[p] = 0;

       if (scores.isHighScore(LevelManager.savedBatHits[p], 1)) {
         {
           
           nn = scores.enterName(this, screenWidth, screenHeight, 1, (p + 1), nn);
           scores.addScore(nn, LevelManager.savedBatHits[p], 1);

         }
       }
       LevelManager.savedBatHits[p] = 0;

       if (scores.isHighScore(LevelManager.savedHolesHit[p], 2)) {
         {
           
           scores.addScore(scores.enterName(this, screenWidth, screenHeight, 2, (p + 1), nn),
                           LevelManager.savedHolesHit[p], 2);

         }
       }
       LevelManager.savedHolesHit[p] = 0;
     }
     
     

     if (scores.batScores[0] > 29) {
       unlockFlags[1] = true;
     }
     if (scores.mainScores[0] > 9999999) {
       unlockFlags[2] = true;
     }

     scores.save();
     waitForKeys(false);
   
   }

   if (drawScores) {
     // Centres every page using the value drawTable(0, 0) returns.
     int top = (screenHeight - scores.drawTable(0, 0)) / 2;
     
     for (int i = page; i < 3; i++) {

       waitForKeys(false);
       screenGraphics.setClip(0, 0, screenWidth, screenHeight);
       screenGraphics.setColor(0, 0, 0);
       screenGraphics.fillRect(0, 0, screenWidth, screenHeight);

       scores.drawTable(i, top);
       flushGraphics();

       waitForKeys(true);

       // A given start page shows that page only
       if (page > 0) {
         i = 100;
       }
     }
   }



   scores = null;
   System.gc();
 }

 /**
  * Runs one play frame and returns 1 when bit 4 (key -7, set for one poll per press) is on, else
  * 0. Key bits: 8 left flipper, 16 right flipper, 32 nudge, 64 plunger. The plunger is handled
  * before the simulation step, and the camera follows the new ball position before drawing.
  */
 public int updateFrame() {
   frameStartTime = System.currentTimeMillis();
   // After a gap of more than 2000 ms, the elapsed time is set back to lastTickTime before it is
   // read again.
   if (GameUtil.getElapsedTime() - lastTickTime > 2000) {
     GameUtil.setElapsed(lastTickTime);
   }
   lastTickTime = GameUtil.getElapsedTime();


   pollKeys();

   boolean leftFlipper = false;
   boolean rightFlipper = false;
   boolean nudge = false;
   if ( (keyState & (8)) > 0) {
     leftFlipper = true;
   }
   
   if ( (keyState & (16)) > 0) {
     rightFlipper = true;
   }
   if ( (keyState & (32)) > 0) {
     nudge = true;
   }

   updatePlunger();

   gameWorld.update(leftFlipper, rightFlipper, nudge);

   targetX = GameUtil.fixedToInt(RaceSimulator.getScreenX());

   targetY = GameUtil.fixedToInt(RaceSimulator.getScreenY());

   updateCamera();
   drawFrame();
   Ticker.update();

   if ((LevelManager.playerCount > 1) && isDirty) {
     Ticker.showDialog(true);
     isDirty = false;
   }

   flushGraphics();
   lastFlushTime = System.currentTimeMillis();
   // Hold a frame time of at least 28 ms
   if (lastFlushTime - frameStartTime < 28) {
     // Example: a frame that took 20 ms sleeps 8 more.
     GameUtil.sleep(28 - (lastFlushTime - frameStartTime));
   }
   if ( (keyState & (4)) > 0) {
     return 1;
   }
   return 0;
 }

 /**
  * Switches modes with a box wipe. Phase 0 grows a black rectangle from the screen centre over the
  * old view; enterMode and a table reset then happen behind it. Phase 1 redraws the new view and
  * grows a clear window in the black until the screen is open. With levelIndex -1 there is no old
  * view, so enterMode runs at once.
  */
 public void playTransition(int newType, boolean weHadView) {
   int r = 0;
   int r1 = 1;
   int r2 = 1;
   // r2 is read with >> 16, so it keeps 16 fraction bits. incr adds three times the
   // height-to-width ratio per frame while r1 grows by 3, keeping the box in screen proportion.
   int incr = GameUtil.fixedDiv(screenHeight, screenWidth) * 3;
   clearTimers();

   if (GameUtil.levelIndex == -1) {
     enterMode(newType, weHadView);
     return;
   }

   int inc = 3;
   {
     // Phase 0 closes a black box over the old view, phase 1 opens it on the new one
     while (r < 2) {
       if (r == 0) {

         screenGraphics.drawImage(boardImage, boardX, boardY, 0);
         drawTiles();
         screenGraphics.setClip(0, 0, screenWidth, screenHeight);

         Ticker.drawBackdrop();

         screenGraphics.setClip(0, 0, screenWidth, screenHeight);
         screenGraphics.setColor(0, 0, 0);
         screenGraphics.fillRect(screenWidth / 2 - r1,
                                 screenHeight / 2 - (r2 >> 16), r1 * 2,
                                 (r2 >> 16) * 2);

       } else if (r == 1) {
         screenGraphics.setClip(0, 0, screenWidth, screenHeight);
         screenGraphics.drawImage(boardImage, boardX, boardY, 0);
         drawTiles();
         screenGraphics.setClip(0, 0, screenWidth, screenHeight);

         Ticker.drawBackdrop();

         screenGraphics.setColor(0, 0, 0);
         screenGraphics.setClip(0, 0, screenWidth, screenHeight);
         screenGraphics.fillRect(0, 0, screenWidth / 2 - r1, screenHeight);

         screenGraphics.fillRect(screenWidth / 2 - r1, 0, r1 * 2,
                                 screenHeight / 2 - (r2 >> 16));
         screenGraphics.fillRect(screenWidth / 2 - r1,
                                 screenHeight / 2 - (r2 >> 16) +
                                 (r2 >> 16) * 2, r1 * 2,
                                 screenHeight / 2 - (r2 >> 16));
         screenGraphics.fillRect(screenWidth / 2 - r1 +
                                 r1 * 2, 0, screenWidth / 2 - r1, screenHeight);

       }
       flushGraphics();

       if (r == 0) {
         // On a 208 px screen, r1 takes the values 1, 4, and so on up to 109, so each phase draws
         // 37 frames.
         if (r1 < screenWidth / 2 + inc) {
           r1 += inc;
           r2 += incr;
         } else {
           r = 1;
           r1 = 1;
           r2 = 1;
           enterMode(newType, weHadView);

           if (newType == 1) {

             RaceSimulator.table.reset();
           } else if (newType == 2) {
             RaceSimulator.table.reset();

           } else if (newType == 0) {
             RaceSimulator.table.reset();
           }
           targetX = GameUtil.fixedToInt(RaceSimulator.getScreenX());
           targetY = GameUtil.fixedToInt(RaceSimulator.getScreenY());
           updateCamera();
         }
       } else {
         if (r1 < screenWidth / 2 + inc) {
           r1 += inc;
           r2 += incr;
         } else {
           r = 5;
         }

       }
     }
   }
 }

 /**
  * Tears down the current view and world and builds the ones for newMode. It sets the bar length,
  * drops images and the simulation, frees the sound player if memory is short, records
  * previousMode and sets levelIndex. It then creates the table view and a new RaceSimulator,
  * starts it, steps the bar 40 times with a 20 ms pause each and clears the screen. newMode -111
  * only tears down.
  */
 public void enterMode(int newMode, boolean firstTime) {
   logoImage = null;
   if ( (newMode == 0) ){

     loadProgressMax = 60 + 3;
   }
   if (newMode == 1) {
     loadProgressMax = 40 + 3;
   
   }
   
   if (newMode == 2) {
     loadProgressMax = 42 + 3;
  
     }
   // With caching, the bar length is 6 whatever the mode; after start-up drawLoadProgress draws
   // nothing in that case.
   if (cacheImages) {
    loadProgressMax = 3 + 3;
   }

   loadProgress = 0;

   boardImage = null;
   bufferGraphics = null;

   scrollLocked = false;
   spriteSheet = null;

   ballImage = null;

   if (gameWorld != null) {
     gameWorld.reset();
   }
   gameWorld = null;

   if (newMode == -111) {
     return;
   }

   if (soundPlayer != null) {
     soundPlayer.stopAll();
     if (Runtime.getRuntime().freeMemory() < 125000L) {
       disposeSoundPlayer();
     } else {
       soundPlayer.setVolume(-1);
     }
   }

   System.gc();

   previousMode = GameUtil.levelIndex;
   GameUtil.levelIndex = newMode;
   
   createModeView();

   gameWorld = new RaceSimulator();

   Ticker.init(screenWidth, screenHeight);

   gameWorld.start(GameUtil.levelIndex, this, firstTime);

for (int i = 0; i < 40; i++) {

     drawLoadProgress();
     System.gc();
     GameUtil.sleep(20);
   }
   screenGraphics.setClip(0, 0, screenWidth, screenHeight);
   
   screenGraphics.setColor(0);
   screenGraphics.fillRect(0,0,screenWidth, screenHeight);
 }

  /**
   * The table view object is built only when RaceSimulator.table is null, with the class chosen by
   * levelIndex. drawFrame casts it to BatSwatStage on table 1 and to ExtraTableView on the table
   * named by stateOver.
   */
  private void createModeView() {
   if (RaceSimulator.table == null) {
     if (GameUtil.levelIndex == 0) {
       RaceSimulator.table = new ReelBonusScreen(GameUtil.levelIndex, this);
     } else if (GameUtil.levelIndex == 1) {
       RaceSimulator.table = new BatSwatStage(GameUtil.levelIndex, this);
     }
     else if (GameUtil.levelIndex == 2) {
       RaceSimulator.table = new ExtraTableView(GameUtil.levelIndex, this);
     }
     if (soundPlayer == null) {
       soundPlayer = new SoundManager(true, true, true);
     }
     soundPlayer.setVolume(-1);
   
   }
   drawLoadProgress();
 }
 
 /** Pulls the plunger while key bit 64 is held and fires it on release */
 public void updatePlunger() {
   // Only table 0 has a plunger. While bit 64 is held and the ball is not fired, each frame
   // repaints the plunger slot in the buffer, moves cell 51's clip y to plungerY, flags the cell
   // and adds one to plungerY. It also sets the pull to half the held frames, at most 35, so 80
   // frames give 35.
   if (GameUtil.levelIndex == 0) {
     if ((keyState & (64)) > 0) {

       if (!gameWorld.plungerFired) {
         bufferGraphics.setColor(180, 148, 73);
         bufferGraphics.setClip(209, 359, 14, 43);
         bufferGraphics.fillRect(209, 359, 14, 38);
         spriteStates[359] = plungerY;
         // On table 0, 51 is not below 25, so it is not doubled and flags spriteStates[357], the
         // cell whose clip y is index 359.
         setSpriteState(51, 1);
         plungerY++;

         gameWorld.plungerPull = (gameWorld.plungerFrames / 2);

         if (gameWorld.plungerPull > 35) {
           gameWorld.plungerPull = 35;
         }

         gameWorld.plungerFrames++;
         return;
       }
     }

     // Fires on release, in the frame where bit 64 was set in prevKeyState but not now. The
     // plunger returns to y 359, and plungerFired blocks further pulls.
     if (((keyState & (64)) == 0) &&
         ((prevKeyState & (64)) > 0)) {

       bufferGraphics.setColor(180, 148, 73);
       bufferGraphics.setClip(209, 359, 14, 43);
       bufferGraphics.fillRect(209, 359, 14, 38);
       spriteStates[359] = 359;
       plungerY = 359;
       setSpriteState(51, 1);
       plungerY++;
       gameWorld.plungerFired = true;

     }
   }

 }

 /**
  * Moves the event-thread bits into keyState and keeps the old value in prevKeyState; callers
  * detect presses and releases by comparing the two.
  */
 public static void pollKeys() {
   GameUtil.sleep(5);
   // Key events arrive on another thread; they and this snapshot hold the class's lock, so no
   // press, release or tap bit is lost between them.
   synchronized (PinballCanvas.class) {
     prevKeyState = keyState;
     keyState = pendingKeys;

     // Tap bits are removed from the pending set after one snapshot, even if the key is still
     // held.
     pendingKeys = pendingKeys & ~tapKeys;
     tapKeys = 0;
   }

 }

 /**
  * The bit index is the keyGroups row holding the code: KEY_NUM6 is in row 4 and gives 16, and -7
  * in row 2 gives 4. Codes in no row give 256 << 12, bit 20, which the wait loops ignore.
  */
 private int keyToBit(int code) {
   for (int i = 0; i < keyGroups.length; i++) {
     for (int p = 0; p < keyGroups[i].length; p++) {
       if (code == keyGroups[i][p]) {
         return (1 << i);
       }
     }
   }
   return 256 << 12;

 }

 /**
  * -6 maps to bit 1 through row 0 and is also marked as a tap, so a held -6 reads as select for
  * one poll only; -7 does the same for bit 4.
  */
 public void keyPressed(int keyCode) {
   synchronized (PinballCanvas.class) {
     pendingKeys |= keyToBit(keyCode);

     super.keyPressed(keyCode);

     // Soft keys only count once, even while held
     if (keyCode == -6) {
       tapKeys |= 1;
     }
     if (keyCode == -7) {
       tapKeys |= 4;
     }
   }
 }

 /**
  * Releasing any key of a group clears the group's bit, even if another key of that group is still
  * down.
  */
 public void keyReleased(int keyCode) {
   synchronized (PinballCanvas.class) {
     pendingKeys &= ~keyToBit(keyCode);
   }

   super.keyReleased(keyCode);

 }
}
