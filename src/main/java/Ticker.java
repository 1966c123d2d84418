import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Ticker {

   // Ticker text parameters.

   public static Image fontImage; // Large font image.
   public static Image smallFont; // Small font image.

   public static Image buffer;
   public static Graphics bufferGraphics;

   public static int charWidth; // Width and height of characters.
   public static int charHeight;

   public static int width;      // Screen/ticker size.
   public static int height;
   public static int bandY;      // Ticker band top edge.
   public static int bandHeight = 20; // Ticker band height.

   private static int startX;
   private static int textStartX; // Position for level information.
   private static String text;    // Text to be scrolled.
   public static int priority;    // A message only replaces one of lower priority.

   private static int mode; // Type of text scrolling (see below).
   private static int delay; // Extra delay in ticks for certain modes.

   // Five modes of text scrolling are defined here.  The default mode is
   // written to mode when the ticker text is set; then if the character
   // widths exceed the ticker bandwidth, the mode is set to 1 temporarily.

   final static int NORMAL = 0; // Just show the message.
   final static int TYPED  = 1; // Letters are typed one by one.
   final static int SCROLL = 2; // Each letter passes by from right to left.
   final static int STACK  = 3; // Letters drop from the top until all are visible.
   final static int WAVE   = 4; // The left and right halves move apart.

   private static int fallbackMode;

   // Parallel arrays store the X,Y positions of the individual text characters.

   private static int[] charX;
   private static int[] charY;

   private static int phase; // Current phase of character scrolling (see below).

   //   Ticker based on TYPED mode:

   private static int tickerX;
   private static int drawX;
   private static int tickerStep = 10;
   private static int charPos = 0;
   private static int endPhase = 0;

   //    Ticker based on SCROLL mode:

   private static int index;
   private static int remaining;

   private static short[] charIndex; // Character to font row lookup table.

   // Follows text message for level information, which is many lines of
   // text, one for each level.  This data is read in when first needed.

   private static String[] infoLines = null;  // Entire file.

   public static long deadline;   // Most recent end time.
   public static int lastScore = -1; // RaceSimulator.score when the status was last shown, else -1.
   public static int state;  // 0 = no flame, otherwise flame sequence index + 1.
   public static boolean infoShown; // Information dialog has been shown.

   // Loads the fonts and images and sets up the ticker for the given screen size.

   public static void init(int scrWidth, int scrHeight) {
      text = "";
      priority = -1;

      if (buffer == null) {
         buffer = Image.createImage(500, 14); // Large unscaled buffer image.
         bufferGraphics = buffer.getGraphics();
      }

      if (fontImage == null || smallFont == null || hermanImage == null ||
          grandpaImage == null || eddieImage == null || lilyImage == null
          || marilynImage == null) {

         // The table is indexed by character code minus 30, so codes 30 to 229 fit; unmapped codes
         // stay -1. Text must not contain codes below 30, since the lookup in typeMessage() does
         // not check for them.
         charIndex = new short[200];

         // Characters in the order of their rows in the font images.

         String charsMapped = "ABCDEFGHIJKLMNOPQRSTUVWXYZ.0123456789" +
                              "<$\u00c4\u00d6\u00dc\u00ca\u00c9'\u00c7\u00db\u00b0\u00d4" +
                              "\u00c0\u00d3\u00c1\u00cd\u00c3\u00d9\u00c8!;-,\u00cc\u00d5" +
                              ":\u00c2%\u00d1{=[]}abcdefghijklmnopqrstuvwx";

         final int numChars = charsMapped.length();

         for (short i = 0; i < 200; i++) charIndex[i] = -1;
         for (short i = 0; i < numChars; i++)
            charIndex[(charsMapped.charAt(i))-30] = i;

         fontImage = PinballCanvas.loadImage("font.pim", '\0');
         int totalWidth = fontImage.getWidth();
         // A font.pim no more than 4 pixels wide means the one image serves as both fonts, with
         // one pixel of spacing added to its width.
         if (totalWidth > 4) { // kludgy way to get two fonts efficiently
            smallFont = PinballCanvas.loadImage("smlfont.pim", '\0');
            charWidth = totalWidth;
         } else {
            smallFont = fontImage;
            charWidth = totalWidth+1;
         }
         // small font character width includes one pixel of spacing
         smallCharWidth = smallFont.getWidth()+1;
         // Each glyph is one row of a vertical strip, so the strip's height divided by the number
         // of mapped characters gives the row height. The small strip is always split into 66
         // rows.
         charHeight = fontImage.getHeight() / numChars;
         smallCharHeight = smallFont.getHeight() / 66;

         // Little characters that appear in information dialog.

         hermanImage = PinballCanvas.loadImage("c_herman.pim", '\0');
         grandpaImage = PinballCanvas.loadImage("c_grandpa.pim", '\0');
         eddieImage = PinballCanvas.loadImage("c_eddie.pim", '\0');
         lilyImage = PinballCanvas.loadImage("c_lily.pim", '\0');
         marilynImage = PinballCanvas.loadImage("c_marilyn.pim", '\0');

         // Border images used in information dialog.

         for (int i = 1; i < 5; ++i)
            borders[i-1] = PinballCanvas.loadImage("border" + i + ".pim", '\0');

         // Fire animation frames.

         fireFrames[0] = new Image[10];
         for (int i = 1; i < 11; ++i)
            fireFrames[0][i-1] = PinballCanvas.loadImage("fire" + i + ".pim", '\0');

         // This replaces the default band height of 20, leaving 3 pixels around the font's row
         // height.
         bandHeight = charHeight + 3;

         width = scrWidth;
         // The textStartX set below is where the last character of a centred 13-character field
         // sits, because drawStatus() draws right to left. With width 176 and charWidth 8 it is 96
         // + (176 - 104) / 2 = 132.
         height = scrHeight;

         /* Calculate the position for game text preferably in the center */

         textStartX = 12 * charWidth + (width - 13 * charWidth) / 2;

         // Messages may hold at most 60 characters; longer text overruns these arrays in
         // showMessage().
         charX = new int[60];
         charY = new int[60];
      }
   }

   // Sets a new message unless one of equal or higher priority is shown.

   public static void showMessage(String msg, int msgType, int mode_, int delay_,
                           int fallbackMode_) {
      // Equal priority does not replace the current message. init() sets priority to -1, so the
      // first message of any priority 0 or above is accepted.
      if (msgType <= priority) return;

      // Text wider than the screen can only be shown by the typed ticker, which scrolls through
      // the 500-pixel buffer. For example, 25 characters at 8 pixels is 200, which exceeds a width
      // of 176.
      if (mode_ != TYPED && msg.length()*charWidth > width) {
         mode_ = TYPED;
         delay_ = 0;
         fallbackMode_ = TYPED; // Can sometimes happen.
      }

      // Store message parameters.

      text = msg;
      priority = msgType;

      mode = mode_;
      delay = delay_;
      fallbackMode = fallbackMode_;

      state = 0;
      frameCounter = 0;

      tickerX = 0;
      tickerStep = 10;
      drawX = width;
      charPos = 0;
      endPhase = 0;

      drawBackdrop();

      // Compute all character positions.

      final int numChars = msg.length();

      phase = 0;
      startX = (width - numChars * charWidth) / 2;

      for (int i = 0; i < numChars; ++i) {
         if (mode_ != STACK) {
            // Non-STACK characters start past the right edge, one character width apart. STACK
            // characters start at their final X, one row above the band.
            charX[i] = width + i * charWidth;
            charY[i] = 1;
         } else {
            charX[i] = startX + i * charWidth;
            charY[i] = -charHeight;
         }
      }

      index = 0;
      // This is how far each character travels in slideChars(). It is reset again when phase 2
      // begins.
      remaining = width - startX;
   }

   // Called once in every game tick.

   public static void update() {
      // Since flame effects, if any, are handled by the ticker
      // for simplicity, if the ticker is covered by an information
      // dialog, then the director needs to be asked to do the effects.

      if (GameUtil.levelIndex == 1 && ((BatSwatStage)(RaceSimulator.table)).inIntro)
         ((BatSwatStage)(RaceSimulator.table)).paintEffects();

      // Something is waiting to be shown.  Presumably the current
      // game visuals have been painted already (to save execution time,
      // status/messages are drawn upon that).

      if (infoText != null) showDialog(false);

      final long now = GameUtil.getElapsedTime();

      if (lastScore == RaceSimulator.score && priority == -1 && now > deadline) {
         // Last ticker message has ended.

         RaceSimulator.ballInPlay = true;
         RaceSimulator.holdBall = 0;
         return;
      }

      // Ticker band: alternating dark and light lines.

      PinballCanvas.screenGraphics.setClip(0, bandY, width, bandY + bandHeight);
      // The loop steps down two rows per pass, drawing a dark and a light line, so the stripes
      // alternate from the bottom up.
      for (int i = bandHeight; --i >= 0; ) {
         PinballCanvas.screenGraphics.setColor(0, 37, 0);
         PinballCanvas.screenGraphics.drawLine(0, bandY + i, width, bandY + i);
         --i;
         PinballCanvas.screenGraphics.setColor(0, 80, 0);
         PinballCanvas.screenGraphics.drawLine(0, bandY + i, width, bandY + i);
      }

      // Bit 128 of the remaining time hides the message for half of every 256-unit cycle, which
      // makes it blink.
      if (deadline >= now) {

         // Blinking message until the deadline has passed.

         if (((deadline - now) & 128) == 128) return;

         String msg = GameUtil.getLine(118);

         final int numChars = msg.length();

         int x = (width - numChars * charWidth) / 2;
         for (int i = 0; i < numChars; ++i) {
            drawChar(x, 1, msg.charAt(i), true);
            x += charWidth;
         }

      } else if (priority > 0) {

         scrollMessage(); // Something is being shown.
         lastScore = -1;

         // state - 1 selects the flame sequence. Each frame is held for two ticks, so 10 frames
         // repeat every 20 ticks.
         if (state > 0) {
            PinballCanvas.screenGraphics.setClip(0, bandY, width, bandY+bandHeight);

            // flame effect

            PinballCanvas.screenGraphics.drawImage(fireFrames[state-1][(frameCounter >> 1)
                                             % frameCounts[state-1]],
                                 0,
                                 0,
                                 0);
         }
         frameCounter++; // for next flame image

      } else {

         // Only priorities above 0 are scrolled. Priority 0 or -1 ends up here and releases the
         // ball.
         drawStatus(); // Status info.

         // Back to normal; game is on.

         lastScore = RaceSimulator.score;
         priority = -1;
         RaceSimulator.ballInPlay = true;
         RaceSimulator.flippersEnabled = true;
         RaceSimulator.holdBall = 0;
         RaceSimulator.ballHidden = false;
      }
   }

   // Draws the ticker band backdrop at the top of the screen.

   public static void drawBackdrop() {
      PinballCanvas.screenGraphics.setClip(0, 0, width, bandHeight);
      for (int i = bandHeight; --i >= 0; ) {
         PinballCanvas.screenGraphics.setColor(0, 37, 0);
         PinballCanvas.screenGraphics.drawLine(0, i, width, i);
         --i;
         PinballCanvas.screenGraphics.setColor(0, 80, 0);
         PinballCanvas.screenGraphics.drawLine(0, i, width, i);
      }
   }

   private static void scrollMessage() {
      // In phase 1, a delay above 1000 hides the text while bit 4 of delay is set, giving a blink
      // of 4 ticks on and 4 off. TYPED mode draws through its buffer instead.
      final int len = text.length();

      // Display message: just draw each character where it was last moved.

      if ((phase != 1 || delay <= 1000 || (delay & 4) != 4) && mode != TYPED)
         for (int i = len; --i >= 0; )
            drawChar(charX[i], charY[i], text.charAt(i), true);
      int correctMode = mode;
      // Phase 2 is the exit animation, and it uses the fallback mode.
      if (phase == 2)
         correctMode = fallbackMode;

      // Skipping a message on a fresh key press.

      if ((RaceSimulator.canvas.keyState & 1) > 0
                   && (RaceSimulator.canvas.prevKeyState & 1) == 0) {
         // A fresh press means bit 1 is set now but was not set last tick. Messages cannot be
         // skipped while stage is 4.
         if (RaceSimulator.stage != 4) {

            tickerX = 0; tickerStep = 10;
            drawX = width; charPos = 0;
            endPhase = 0; phase = -1; drawBackdrop();

            priority = -1;
            state = 0; return;
         }
      }

      // Phase 1 holds the message until delay runs out. A delay above 1000 blinks until it counts
      // down to 1000, then ends at once: 1040 gives 39 held ticks, then phase 2 on the tick after
      // the jump.
      if (phase != 1) switch (correctMode) {
      case NORMAL:
         layoutChars();
         break;
      case SCROLL:
         slideChars();
         break;
      case STACK:
         dropChars();
         break;
      case WAVE:
         waveChars();
         break;
      case TYPED:
         typeMessage();
      }
      else if (delay <= 0) {
         phase = 2;
         index = 0;
         remaining = width - startX;
      }
      else if (--delay == 1000) delay = 0;
   }

   // Scrolling method: layout the entire message and show instantly.

   private static void layoutChars() {
      // As a fallback, NORMAL removes the message immediately.
      if (phase == 2) { priority = -1; return; }

      final int len = text.length();

      for (int i = 0; i < len; ++i)
         charX[i] = (width - len * charWidth) / 2 + i * charWidth;

      phase = 1;
   }

   // Scrolling method: slide characters from right to left.

   private static void slideChars() {
      // One character moves at a time, 20 pixels per tick, until it has covered remaining. It can
      // overshoot by up to 20 pixels: with remaining 136 it moves 7 steps, or 140 pixels.
      charX[index] -= 20;
      if ((remaining -= 20) < 0) {
         remaining = width - startX;
         // Phase 0 becomes 1 after every character has arrived. In phase 2 the same pass slides
         // the characters off again, and reaching phase 3 ends the message.
         if (++index >= text.length()) {
            index = 0;
            if (++phase == 3) // Message shown, move to next one.
               priority = -1;
         }
      }
   }

   // Scrolling method: spread from the middle out.

   private static void waveChars() {
      final int len = text.length();
      // Requires at least 2 characters, because charX[half - 1] is read below. WAVE never enters
      // phase 1; the message ends once the last left-half character passes x = 0.
      final int half = len / 2;

      for (int i = 0; i < half; ++i)
         charX[i] -= 3*(half - i);

      for (int i = half; i < len; ++i)
         charX[i] += 3*(len - i);

      if (charX[half-1] < 0) // Message has been shown.
         priority = -1;
   }

   // Scrolling method: type characters into the buffer and scroll it.

   private static void typeMessage() {
      charX[0] -= 2;

      // tickerStep starts at 10 and grows by 2 per tick, so a new 8-pixel slot is typed every 4
      // ticks. The first character is typed at once.
      if (tickerStep > 7) {
         bufferGraphics.setClip(tickerX, 0, 10, charHeight);
         for (int i = charHeight + 1; --i >= 0; ) {
            bufferGraphics.setColor(0, 80, 0);
            bufferGraphics.drawLine(tickerX, i, tickerX + 10, i);
            --i;
            bufferGraphics.setColor(0, 37, 0);
            bufferGraphics.drawLine(tickerX, i, tickerX + 10, i);
         }

         if (endPhase == 0) {
            char ch = text.charAt(charPos);
            short row = charIndex[ch - 30];
            if (row >= 0) {
               bufferGraphics.setClip(tickerX, 0, 8, 14);
               bufferGraphics.drawImage(fontImage, tickerX, -(charHeight * row), 0);
            }
            charPos++;
         }
         tickerStep = 0;
      }

      PinballCanvas.screenGraphics.setClip(0, 0, width, 14);
      PinballCanvas.screenGraphics.drawImage(buffer, drawX, 1, 0);
      // drawX falls as tickerX rises, so drawX + tickerX stays equal to width and each new
      // character appears at the right screen edge.
      drawX -= 2;
      tickerX += 2;
      tickerStep += 2;

      if (phase == 0 && charX[0] < startX) phase = 1;

      // After the last character, endPhase runs 2 per tick up to width + 8 so the text scrolls
      // fully off. Then the ticker state is reset for the next message.
      if (endPhase > 0) {
         if (endPhase < width + 8) endPhase += 2;
         else {
            priority = -1;
            tickerX = 0; tickerStep = 10;
            drawX = width; charPos = 0;
            endPhase = 0;
         }
      }

      if (charPos == text.length() && endPhase == 0) endPhase = 1;
   }

   // Scrolling method: drop from top of screen.

   private static void dropChars() {
      // Character i starts falling once index / 5 exceeds i, so the drop is staggered 5 ticks per
      // character at 3 pixels per tick.
      final int len = text.length();

      for (int i = 0; i < len && i < index/5; ++i)
         charY[i] += 3;

      // Leading characters that fell past y = 1 are snapped back to rest at 1. In phase 2 they
      // keep falling until the last one passes the band.
      if (phase == 0 && charY[0] >= 1) // Not more than 1 pixel outside.
         for (int i = 0; i < len && charY[i] > 1; ++i)
            charY[i] = 1;

      ++index;

      if (charY[len-1] > bandHeight) // Message has been shown.
         priority = -1;

      if (charY[len-1] >= 1 && phase == 0) phase = 1; // Dropped in, stuck.
   }

   // Shows the status line: a level-specific counter or the formatted number.

   private static void drawStatus() {
      String distance = "";
      String str;

      if (GameUtil.levelIndex == 1)
         str = RaceSimulator.batHits + " " + GameUtil.getLine(119);
      else if (GameUtil.levelIndex == 2)
         str = RaceSimulator.holesHit + " " + GameUtil.getLine(120);
      else str = formatNumber(RaceSimulator.score);

      // Reset the typed ticker if it was in use.

      if (drawX != width) {
         drawBackdrop(); tickerX = 0; tickerStep = 10;
         drawX = width; charPos = 0; endPhase = 0;
      }

      final int numChars = str.length();
      int x = textStartX;

      // Outside level 0, x is the last character's position when the string is centred.
      if (GameUtil.levelIndex != 0)
         x = width - charWidth -
             (width - numChars * charWidth) / 2;

      for (int i = numChars; --i >= 0; ) {
         drawChar(x, 1, str.charAt(i), true);
         x -= charWidth;
      }
   }

   /**
    * Switches between the small and the large bitmap font.
    * Note: the font-related variables must be initialized first
    *       (see init()), and calling it with true twice in a row
    *       has no further effect.
    */

   public static Image savedFont;
   private static int savedCharHeight;
   private static int savedCharWidth;


   public static void setSmallFont(boolean flag) {
      // Only swaps when the small font is a separate image; a second true call leaves the saved
      // values untouched.
      if (flag && smallFont != fontImage) {
         savedFont = fontImage;
         fontImage = smallFont;
         savedCharHeight = charHeight; charHeight = smallCharHeight;
         savedCharWidth = charWidth; charWidth = smallCharWidth;

      } else if (!flag && savedFont != null) {
         // false restores the values saved by a true call that swapped them; with one font
         // image nothing was saved and nothing changes.
         fontImage = savedFont;
         charHeight = savedCharHeight;
         charWidth = savedCharWidth;
      }
   }


   public static void drawString(int x, int y, String str) {
      if (fontImage == null) return;
      int len = str.length();
      // An x of -1000 centres the string horizontally.
      if (x == -1000) x = (width - len * charWidth) / 2;
      for (int i = 0; i < len; ++i)
         drawChar(x + i * charWidth , y, str.charAt(i), false);

   }

   public static void drawChar(int x, int y, char ch, boolean clip) {
      if (x > width || x + charWidth < 0) return; // out-of-bounds
      if (y + charHeight < bandY || y > bandY + bandHeight && clip) return;

      // If invalid character, don't show anything.

      if (ch < 30) return;

      int index = charIndex[ch - 30];
      // Lowercase rows are offset by 0 to 3, advancing every two frames, so the rows after a
      // letter's own row act as its animation frames.
      if (ch >= 'a' && ch <= 'z')
         index += (frameCounter >> 1) % 4; // lowercase letters animate

      if (index == -1) return;

      int miny = y;
      int maxy = y + charHeight;

      // Clip to ticker band region.

      if (clip) {
         if (miny < bandY) miny = bandY;
         if (maxy > bandY + bandHeight)
            maxy = bandY + bandHeight;
      }

         PinballCanvas.screenGraphics.setClip(x, miny, charWidth, maxy-miny);
         // The clip window exposes just the one glyph row of the vertical font strip.
         PinballCanvas.screenGraphics.drawImage(fontImage, x, y - (charHeight * index), 0);
   }

   public static String formatNumber(int num) {
      String orig = String.valueOf(num);
      String result = "";

      int start = 0, len = orig.length();
      // The first group takes the leftover digits, and later groups take 3 each: 1234567 gives
      // "1.234.567", and 0 gives "0".
      int block = len % 3;

      while (start < len) {
         if (block > 0)
            if (start+block < len)
               result = result.concat(orig.substring(start, start +
                                      block)).concat(".");
            else result = result.concat(orig.substring(start, start +
                                        block));
         start += block; block = 3;
      }

      return result;
   }

   // Special effect: level intro pattern.

   private static Image[][] fireFrames = new Image[1][];
   private static int frameCounter = 0;
   private static int frameCounts[] = { 10 };

   // Information dialog logic.

   public static boolean infoSeen[][] = new boolean[4][40];
   private static String  infoText;

   private static Image[] borders = new Image[4];

   public static Image hermanImage, grandpaImage, eddieImage, lilyImage, marilynImage;
   public static Image checkOnImage, checkOffImage;

   private static int smallCharWidth, smallCharHeight;

   public static void clearInfoSeen() {
      for (int i = 0; i < 4; ++i)
         for (int j = 0; j < infoSeen[i].length; ++j)
            infoSeen[i][j] = false;
   }

   public static void showInfo(int level) {
      // Each level's dialog is shown once per player, and the dialog is suppressed entirely once
      // the player has ticked the second option.
      if (infoShown || infoSeen[LevelManager.currentPlayer][level]) return;

      if (infoLines == null)
         infoLines = RaceSimulator.events.readLines("/info.txt", -1);

      // The first character of the line selects the portrait.

      infoText = "";
      // Line 0 of the file is skipped. The pending text is picked up by update() on the next tick.
      infoText += infoLines[level + 1];
      infoSeen[LevelManager.currentPlayer][level] = true;
   }

   public static void showDialog(boolean extraBall) {
      if (!extraBall && infoText == null) return;

      Image imageToShow = null;
      if (checkOnImage == null) checkOnImage = PinballCanvas.loadImage("checkon.pim", '\0');
      if (checkOffImage == null) checkOffImage = PinballCanvas.loadImage("checkoff.pim", '\0');

      // The dialog blocks in its own key loop until it is confirmed, with the game paused.
      GameUtil.setPaused(true);

      String title = GameUtil.getLine(91);

      if (!extraBall) {
         char character = infoText.charAt(0);
         if (character == 'I') imageToShow = hermanImage;
         if (character == 'H') { imageToShow = hermanImage; title = GameUtil.getLine(86).
                                 concat(GameUtil.getLine(92)); }
         if (character == 'G') { imageToShow = grandpaImage; title = GameUtil.getLine(87).
                                 concat(GameUtil.getLine(92)); }
         if (character == 'E') { imageToShow = eddieImage; title = GameUtil.getLine(88).
                                 concat(GameUtil.getLine(92)); }
         if (character == 'L') { imageToShow = lilyImage; title = GameUtil.getLine(89).
                                 concat(GameUtil.getLine(92)); }
         if (character == 'M') { imageToShow = marilynImage; title = GameUtil.getLine(90).
                                 concat(GameUtil.getLine(92)); }
         infoText = infoText.substring(1, infoText.length());

      } else {
         imageToShow = hermanImage;
         title = GameUtil.getLine(30).concat("" + (LevelManager.currentPlayer + 1));
         infoText = GameUtil.getLine(85);
      }

// Line-break the text into the information window line by line.

      int length = infoText.length();

      int chars = 25;
      int start = 0, pos;
      int maxLength = 12;
      String[] lines = new String[16];
      int count = 0;

      // Lines are up to 25 characters and break at the last space. start skips that space, and at
      // most 16 lines fit.
      while (start < length) {
         pos = start + chars;
         if (pos >= length) pos = length;
         else while (pos > start && infoText.charAt(pos) != ' ') --pos;
         lines[count] = infoText.substring(start, pos);
         if (lines[count].length() > maxLength) maxLength = lines[count].length();
         ++count;
         start = pos + 1;
      }

      int pixelWidth = chars * smallCharWidth;

      int borderX = (width - 4 - pixelWidth) / 2;
      int borderY = (height - 4 - ((count+4) * smallCharHeight +
                                 3 * smallCharHeight)) / 2;
      int borderHeight = 6 + ((count+4) * smallCharHeight +
                                            4 * smallCharHeight);
      int quarters;

      // The height is rounded up to whole 18-pixel border tiles. With 3 lines and a small height
      // of 8: 94 becomes 6 tiles, or 108.
      if (borderHeight % 18 > 0)
         quarters = 1 + borderHeight / 18;
      else quarters = borderHeight / 18;
      borderHeight = quarters * 18;
      int backdropHeight = borderHeight - 5;

      // Try to avoid covering the ball.

      int y;
      // When the ball falls inside the dialog, it moves below the ball if the ball is in its upper
      // half, and otherwise above it.
      if ((y = PinballCanvas.ballScreenY + 3) > borderY &&
           y < borderY + backdropHeight && !RaceSimulator.ballHidden) {
         if (y - borderY < backdropHeight / 2) {
            if (y + backdropHeight < height)
               borderY = y + (height - y - backdropHeight) / 2;
         } else if (bandHeight + backdropHeight < y)
            borderY = (y - backdropHeight - bandHeight)/2 + 8;
      }

      int i;
      int samples;
      PinballCanvas.screenGraphics.setClip(0, 0, width, height);

      // Top and bottom tiles alternate between borders 0 and 1, with the bottom row in opposite
      // phase; 1-i & 1 groups as (1-i) & 1.
      samples = 1 + pixelWidth / 18;
      for (i = 0; i < samples; ++i) {
         PinballCanvas.screenGraphics.drawImage(borders[i & 1],
                       borderX-2 - 2+i*18, borderY - 2 - 6, 0);
         PinballCanvas.screenGraphics.drawImage(borders[1-i & 1],
                       borderX - 2 - 2+i*18, borderY +1 - 2+backdropHeight, 0);
      }

      for (i = 0; i < quarters; ++i) {
         PinballCanvas.screenGraphics.drawImage(borders[2+(i & 1)],
                       borderX - 2 - 6, borderY - 2 - 2+i*18, 0);
         PinballCanvas.screenGraphics.drawImage(borders[3-(i & 1)],
                       borderX+pixelWidth + 6, borderY - 2 - 2+i*18, 0);
      }

      ++borderX; ++borderY;

      PinballCanvas.screenGraphics.setColor(0, 0, 0);
      PinballCanvas.screenGraphics.fillRect(borderX - 3, borderY - 3, pixelWidth + 1 + 6,
                            backdropHeight);

// Draw the portrait and text.

      int imageWidth = 0;
      int spacing = borderHeight - 2 - ((count+4)
                                                 * smallCharHeight + 4 *
                                                 smallCharHeight + 9);
      if (spacing < 0) y = borderY + spacing;
      else y = borderY + (spacing - 5) / 2;

      if (imageToShow != null) {
         imageWidth = imageToShow.getWidth();
         PinballCanvas.screenGraphics.drawImage(imageToShow, borderX,
                                                y + (count+4) * smallCharHeight
                                                - 2 + 5,
                                                Graphics.TOP | Graphics.LEFT);
      }

      spacing = charHeight / 3;
      borderX -= 2;

      if (extraBall) drawString(borderX+2, y + spacing - 5, title);
       else drawString(borderX+2, y + spacing, title);

      borderX -= 3;

      // The title was drawn in the large font; the body and options use the small font until it is
      // restored below.
      setSmallFont(true);
      for (i = 0; i < count; ++i)
         drawString(borderX + smallCharWidth,
                    y + (i + 4) * smallCharHeight - 4,
                    lines[i]);
       drawString(borderX + 4 * smallCharWidth + imageWidth,
                 y - 4 + (count + 4 + 2) * smallCharHeight, GameUtil.getLine(93));
      if (!extraBall)
         drawString(borderX + 4 * smallCharWidth + imageWidth,
                 y + (count + 4 + 3) * smallCharHeight, GameUtil.getLine(94));

      // Handle the option selection.

      int result = 0;
      boolean done;

      do {
         PinballCanvas.screenGraphics.setClip(0, 0, width, height);

          PinballCanvas.screenGraphics.fillRect(borderX + imageWidth + 1 + 2
                                               + 5, y - 4 +
                                               (count + 4 + 2) * smallCharHeight - 2,
                                               checkOnImage.getWidth(),
                                               checkOnImage.getHeight()*2);
          PinballCanvas.screenGraphics.drawImage(result == 0 ?
                                         checkOnImage : checkOffImage,
                                         borderX + imageWidth + 1 + 2 + 5,
                                         y - 4 +
                                         (count + 4 + 2) * smallCharHeight - 2,
                                         0);
          if (!extraBall)PinballCanvas.screenGraphics.drawImage(result == 1 ?
                                         checkOnImage : checkOffImage,
                                         borderX + imageWidth + 1 + 2 + 5,
                                         y + ((count + 4 + 2) * smallCharHeight
                                         + 1*smallCharHeight) - 2,
                                         0);

         RaceSimulator.canvas.flushGraphics();
         RaceSimulator.canvas.waitForKeys(true);
         done = false;

         // Bit 0x20 picks the first option, and 0x40 picks the second except in the extra-ball
         // dialog. Bit 1 confirms.
         if ((RaceSimulator.canvas.keyState & 0x20) > 0)
            result = 0;

         if ((RaceSimulator.canvas.keyState & 0x40) > 0)
            if (!extraBall) result = 1;

         if ((RaceSimulator.canvas.keyState & 1) > 0) done = true;

      } while (!done);

      // Choosing the second option stops all later information dialogs through showInfo().
      if (result == 1) infoShown = true;

      setSmallFont(false);
      infoText = null;

      RaceSimulator.canvas.waitForKeys(false);
      GameUtil.setPaused(false);
   }
}
