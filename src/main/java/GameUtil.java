/*
 * Static helpers shared by the game. It keeps a two-byte settings record in the record store
 * "PMMSpSetting", runs a pausable millisecond clock, draws a jagged spark, loads text lines from
 * /s.txt and reads packed .bfc data files, and supplies a 4-bit random source, 16.16 fixed-point
 * arithmetic and an integer square root. Per-level event handling runs through an instance:
 * initGame allocates the tables, addObject queues an event into one of five slots, and each
 * updateSlots call hands queued events to scheduleObject, which passes them to RaceSimulator.table
 * and rate-limits them per event type with countdown timers. Data reads need openDataFile first
 * and closeDataFile afterwards, since they all share the static dataStream.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

public class GameUtil
{

    public static boolean enabled = false;
    /**
     * Set to the instance whose initGame ran last.
     */
    private static GameUtil current;
    public static int stateIdle = 0;
    public static int stateRunning = 1;
    public static int stateOver = 2;
    /**
     * Fifty per-level flags, cleared by each initGame. flagGrid, by contrast, is four rows of
     * fifty that are allocated on the first initGame only and kept across later calls and
     * clearArrays.
     */
    public static boolean flags[];
    public static boolean flagGrid[][];
    public static int levelIndex = -1;
    /**
     * Parallel to slotObjects: -1 marks a free slot, and 0 marks an event waiting for the next
     * updateSlots.
     */
    public static int slotKeys[];
    public static GameEvent slotObjects[];
    /**
     * Parallel to timers: the event type that claimed each of the ten timer entries. A timer of -1
     * frees its entry, whatever type is left here.
     */
    public static int hashes[];
    public static int timers[];
    private static Display display;
    public static boolean vibrateOn = true;
    /**
     * -1 while the clock runs; otherwise it holds the frozen elapsed value. It starts at 0, so
     * until setElapsed or setPaused(false) is called the clock reads 0 and is stopped.
     */
    private static long tick;
    /**
     * The millisecond time at which the running clock read zero.
     */
    private static long lastActionTime;
    private static String lines[];
    public static DataInputStream dataStream = null;
    /**
     * The first unsigned short after the offset in the header entry that openDataFile last
     * matched.
     */
    public static int chunkSize;
    private static long rngSeed;

    public GameUtil()
    {
    }

    public static void setDisplay(Display display1)
    {
        display = display1;
    }

    /**
     * Does nothing when vibrateOn is off. Any exception is swallowed, including one from a display
     * that has not been set yet.
     */
    public static void vibrate(int i)
    {
        if(!vibrateOn)
            return;
        try
        {
            display.vibrate(i);
        }
        catch(Exception exception) { }
    }

    /**
     * Reads record 1. A first byte of 1 turns vibration on and any other value turns it off; the
     * second byte sets Ticker.infoShown the same way. With no record the current values are kept,
     * and store errors are swallowed.
     */
    public static void loadSettings()
    {
        RecordStore recordstore = null;
        byte abyte0[] = null;
        try
        {
            recordstore = RecordStore.openRecordStore("PMMSpSetting", true);
            try
            {
                if(recordstore != null)
                    abyte0 = recordstore.getRecord(1);
            }
            catch(Exception exception) { }
            if(abyte0 != null)
            {
                vibrateOn = false;
                if(abyte0[0] == 1)
                    vibrateOn = true;
                Ticker.infoShown = false;
                if(abyte0[1] == 1)
                    Ticker.infoShown = true;
            }
            if(recordstore != null)
                recordstore.closeRecordStore();
        }
        catch(Exception exception) { }
    }

    /**
     * Writes the same two-byte layout that loadSettings reads. When record 1 can't be read, the
     * record is added instead; in a newly created store that first record gets id 1, so later
     * loads find it.
     */
    public static void saveSettings()
    {
        RecordStore recordstore = null;
        byte abyte0[] = null;
        byte abyte1[] = null;
        try
        {
            recordstore = RecordStore.openRecordStore("PMMSpSetting", true);
            try
            {
                if(recordstore != null)
                    abyte0 = recordstore.getRecord(1);
            }
            catch(Exception exception)
            {
                abyte0 = null;
            }
            abyte1 = new byte[2];
            if(vibrateOn)
                abyte1[0] = 1;
            else
                abyte1[0] = 0;
            if(Ticker.infoShown)
                abyte1[1] = 1;
            else
                abyte1[1] = 0;
            if(abyte0 == null)
                recordstore.addRecord(abyte1, 0, abyte1.length);
            else
                recordstore.setRecord(1, abyte1, 0, abyte1.length);
            recordstore.closeRecordStore();
        }
        catch(Exception exception1) { }
    }

    /**
     * Drops the per-level tables but keeps flagGrid, so addObject and updateSlots need initGame to
     * run again before they can be used.
     */
    public void clearArrays()
    {
        flags = null;
        slotKeys = null;
        slotObjects = null;
        hashes = null;
        timers = null;
    }

    /**
     * Must run before the slot and timer methods. It makes this the current instance, builds fresh
     * tables with every slot and timer free (-1) and every flag false, and records the level
     * index.
     */
    public void initGame(int i, boolean flag)
    {
        current = this;
        if(flagGrid == null)
        {
            flagGrid = new boolean[4][];
            flagGrid[0] = new boolean[50];
            flagGrid[1] = new boolean[50];
            flagGrid[2] = new boolean[50];
            flagGrid[3] = new boolean[50];
        }
        flags = new boolean[50];
        slotKeys = new int[5];
        slotObjects = new GameEvent[5];
        hashes = new int[10];
        timers = new int[10];
        for(int k = 0; k < 10; k++)
        {
            hashes[k] = 0;
            timers[k] = -1;
        }

        for(int j = 0; j < slotKeys.length; j++)
            slotKeys[j] = -1;

        for(int l = 0; l < flags.length; l++)
            flags[l] = false;

        levelIndex = i;
        System.gc();
    }

    /**
     * Takes the first free slot. When all five slots hold pending events, the new event is
     * dropped.
     */
    public void addObject(GameEvent gameevent)
    {
        for(int i = 0; i < slotKeys.length; i++)
            if(slotKeys[i] == -1)
            {
                slotKeys[i] = 0;
                slotObjects[i] = gameevent;
                return;
            }

    }

    public void scheduleObject(GameEvent gameevent)
    {
        // An event whose type still has an active timer is ignored. Otherwise it is handled at
        // once and claims a free timer of 8 or 30 updates; with all ten busy it is handled but not
        // tracked.
        for(int i = 0; i < 10; i++)
            if(hashes[i] == gameevent.type && timers[i] > -1)
                return;

        RaceSimulator.table.onHit(gameevent);
        for(int j = 0; j < 10; j++)
            if(timers[j] == -1)
            {
                hashes[j] = gameevent.type;
                // Timers count down only in updateSlots. For an event scheduled from there, a 30
                // drops to 29 in the same update, so its type is refused on the next 30 updates
                // and accepted on the 31st; with 8 it is refused on the next 8.
                if(RaceSimulator.table.isBlocked(gameevent))
                    timers[j] = 8;
                else
                    timers[j] = 30;
                return;
            }

    }

    /**
     * Called once per update. It hands each pending slot to scheduleObject in slot order and frees
     * it, then counts every active timer down by one, so a timer at 0 becomes -1 and frees its
     * entry.
     */
    public void updateSlots()
    {
        for(int i = 0; i < slotKeys.length; i++)
            if(slotKeys[i] > -1)
            {
                scheduleObject(slotObjects[i]);
                slotKeys[i] = -1;
            }

        for(int j = 0; j < 10; j++)
            if(timers[j] > -1)
                timers[j]--;

    }

    /**
     * Restarts the running clock so that getElapsedTime returns l now; for l = 5000 it reads 5000
     * and counts on from there.
     */
    public static void setElapsed(long l)
    {
        lastActionTime = System.currentTimeMillis() - l;
        tick = -1L;
    }

    /**
     * Pausing stores the current elapsed value in tick. Resuming moves lastActionTime forward so
     * the clock continues from that value and the paused interval is not counted. Example: paused
     * at 12000 ms and resumed a minute later, the clock reads 12000 again.
     */
    public static void setPaused(boolean flag)
    {
        if(flag && tick == -1L)
            tick = getElapsedTime();
        else
        if(tick != -1L)
        {
            lastActionTime = System.currentTimeMillis() - tick;
            tick = -1L;
        }
    }

    public static long getElapsedTime()
    {
        if(tick == -1L)
            return System.currentTimeMillis() - lastActionTime;
        else
            return tick;
    }

    public static void sleep(long l)
    {
        try
        {
            Thread.sleep(l);
        }
        catch(Exception exception) { }
    }

    /**
     * Draws a jagged line from board point (i, j) toward (k, l), shifted by the canvas board
     * offset, in two passes: grey first, then a bluish tint. Each pass steps one seventh of the
     * distance per segment and adds 0 to 15 pixels of random jitter to each point, and the seventh
     * point snaps exactly to the end. i1 counts the points, so 8 draws seven segments ending on
     * (k, l). Example: (0, 0) to (70, 35) steps by (10, 5).
     */
    public static void drawSpark(int i, int j, int k, int l, int i1)
    {
        byte byte0 = 7;
        int j1 = 0;
        int k1 = 0;
        int l1 = 0;
        int i2 = (k - i) / byte0;
        int j2 = (l - j) / byte0;
        for(int k2 = 0; k2 < 2; k2++)
        {
            j1 = i + PinballCanvas.boardX;
            k1 = j + PinballCanvas.boardY;
            // Brightness from 111 to 246, drawn anew for each pass.
            l1 = 111 + 9 * nextRandom();
            if(k2 == 0)
                PinballCanvas.screenGraphics.setColor(l1, l1, l1);
            else
                PinballCanvas.screenGraphics.setColor(l1, l1, 255);
            for(int l2 = 1; l2 < i1; l2++)
            {
                int i3 = j1;
                int j3 = k1;
                j1 = (i + PinballCanvas.boardX + l2 * i2) + nextRandom();
                k1 = (j + PinballCanvas.boardY + l2 * j2) + nextRandom();
                if(l2 == byte0)
                {
                    j1 = k + PinballCanvas.boardX;
                    k1 = l + PinballCanvas.boardY;
                }
                PinballCanvas.screenGraphics.drawLine(i3, j3, j1, k1);
            }

        }

    }

    /**
     * Loads /s.txt on first use. An index outside the loaded array gives null.
     */
    public static String getLine(int i)
    {
        if(lines == null)
            loadLines();
        if(i >= 0 && i < lines.length)
            return lines[i];
        else
            return null;
    }

    public static void onIdle()
    {
    }

    public static void loadLines()
    {
        lines = readLines("/s.txt", -1);
    }

    // With a non-negative index only that line is returned, otherwise all lines.
    public static String[] readLines(String s, int i)
    {
        String as[] = new String[1];
        Vector vector = new Vector();
        // This leading empty element shifts every line up one, so in the full result the file's
        // first line sits at index 1.
        vector.addElement("");
        String s1 = "";
        char ac[] = new char[1];
        boolean flag = false;
        int j = 0;
        if(i >= 0)
            flag = true;
        try
        {
            InputStream inputstream = as.getClass().getResourceAsStream(s);
            // Skips i lines by counting newline bytes.
            while(i > 0)
                if(inputstream.read() == 10)
                    i--;

            // Each byte becomes one character, carriage returns are dropped and a newline ends a
            // line. Text after the last newline is never added. If the requested line has no
            // newline, the result is a one-element array holding only the leading empty string.
            while((j = inputstream.read()) != -1)
                if(j == 10)
                {
                    if(flag)
                    {
                        as[0] = s1;
                        inputstream.close();
                        return as;
                    }
                    vector.addElement(s1);
                    s1 = "";
                } else
                if(j != 13)
                {
                    ac[0] = (char)j;
                    s1 = s1.concat(new String(ac));
                }
            inputstream.close();
            as = new String[vector.size()];
            vector.copyInto(as);
        }
        catch(Exception exception) { }
        // After a failure, such as a missing resource, the result is still the one-element array
        // from the start, holding null.
        s1 = null;
        ac = null;
        System.gc();
        return as;
    }

    // Looks the name up in /head.bfc and leaves the stream at the start of its data.
    public static void openDataFile(String s)
    {
        try
        {
            // Header layout: an unsigned short entry count, then per entry a 16-byte zero-padded
            // name followed by 8 bytes, which are an int offset, an unsigned short kept in
            // chunkSize and an unsigned short naming the data file.
            dataStream = new DataInputStream(s.getClass().getResourceAsStream("/head.bfc"));
            byte abyte0[] = new byte[16];
            int j = dataStream.readUnsignedShort();
            for(int k = 0; k < j; k++)
            {
                dataStream.read(abyte0, 0, 16);
                int i1 = 0;
                // An entry matches only when its name equals s exactly. A zero byte at the last
                // position of s means the entry is shorter, and the loop rejects a differing byte
                // or extra bytes past s; setting i1 to 100 marks a mismatch.
                if(abyte0[s.length() - 1] == 0)
                    i1 = 100;
                for(; i1 < 16 && abyte0[i1] != 0; i1++)
                    if(i1 >= s.length() || abyte0[i1] != s.charAt(i1))
                        i1 = 100;

                if(i1 >= 100)
                {
                    dataStream.skip(8L);
                } else
                {
                    int k2 = dataStream.readInt();
                    int l2 = dataStream.readUnsignedShort();
                    chunkSize = l2;
                    int j3 = dataStream.readUnsignedShort();
                    dataStream.close();
                    dataStream = new DataInputStream(s.getClass().getResourceAsStream("/" + j3 + ".bfc"));
                    dataStream.skip(k2);
                    return;
                }
            }

            return;
        }
        catch(Exception exception)
        {
            return;
        }
    }

    /**
     * Fills j bytes at offset i and returns the same array, or null on failure; the count actually
     * read is discarded.
     */
    public static byte[] readBytes(byte abyte0[], int i, int j)
    {
        try
        {
            dataStream.read(abyte0, i, j);
            return abyte0;
        }
        catch(Exception exception)
        {
            return null;
        }
    }

    /**
     * The read methods below return -1 on any failure, such as end of data or no open stream. For
     * readU16 and readUnsignedByte that can't clash with a real value, but readShort,
     * readSignedByte and readInt can also read a genuine -1.
     */
    public static int readU16()
    {
        try
        {
            return dataStream.readUnsignedShort();
        }
        catch(Exception exception)
        {
            return -1;
        }
    }

    public static short readShort()
    {
        try
        {
            return dataStream.readShort();
        }
        catch(Exception exception)
        {
            return -1;
        }
    }

    public static int readUnsignedByte()
    {
        try
        {
            return dataStream.readUnsignedByte();
        }
        catch(Exception exception)
        {
            return -1;
        }
    }

    public static byte readSignedByte()
    {
        try
        {
            return dataStream.readByte();
        }
        catch(Exception exception)
        {
            return -1;
        }
    }

    public static int readInt()
    {
        try
        {
            return dataStream.readInt();
        }
        catch(Exception exception)
        {
            return -1;
        }
    }

    public static void closeDataFile()
    {
        try
        {
            dataStream.close();
        }
        catch(Exception exception) { }
        // Cleared even when closing fails.
        dataStream = null;
    }

    public static final void setSeed(int i)
    {
        // Only the low 48 bits take part once nextRandom masks the state.
        rngSeed = i;
    }

    // 48-bit linear congruential generator; yields the top four bits.
    public static final int nextRandom()
    {
        // Uses the same multiplier and increment as java.util.Random, without its seed scrambling.
        // The shift keeps bits 44 to 47, so results run from 0 to 15.
        rngSeed = rngSeed * 0x5deece66dL + 11L & 0xffffffffffffL;
        return (int)(rngSeed >>> 44);
    }

    /**
     * 16.16 fixed point: 3 becomes 196608.
     */
    public static final int toFixed(int i)
    {
        return i << 16;
    }

    /**
     * The product is taken in 64 bits before shifting back. Example: 1.5 (98304) times 2.0
     * (131072) gives 196608, which is 3.0.
     */
    public static final int fixedMul(int i, int j)
    {
        return (int)(((long)i * (long)j) >> 16);
    }

    /**
     * The dividend is shifted in 64 bits first, so 1.0 / 2.0 gives 32768 (0.5). A zero divisor
     * throws ArithmeticException.
     */
    public static final int fixedDiv(int i, int j)
    {
        return (int)(((long)i << 16) / (long)j);
    }

    /**
     * An arithmetic shift rounds toward minus infinity, so -1.5 (-98304) becomes -2.
     */
    public static final int fixedToInt(int i)
    {
        return i >> 16;
    }

    /**
     * Integer square root rounded down, found one decimal digit at a time. With flag set the input
     * is 16.16: only its integer part is used, and the root comes back in 16.16. Zero or negative
     * input gives 0.
     */
    public static int isqrt(int i, boolean flag)
    {
        int j = 0;
        int k = 0;
        int i1 = 0;
        int j1 = 0;
        int k1 = 0;
        int i2 = 0;
        int steps = 0;
        if(flag)
            j = i / 65536;
        else
            j = i;
        i2 = 1;
        // Leaves k at the largest power of 100 not above j; for 150 that is 100.
        for(int l = j; l > 0; l = j / i2)
        {
            k = i2;
            i2 *= 100;
        }

        i1 = 0;
        j1 = 0;
        // For each digit pair, i1 holds the leading pairs of j, and the next digit is the largest
        // whose extended root squared stays within i1. Example for 150: with k = 100, i1 = 1 gives
        // root 1; with k = 1, i1 = 150 tries 10, 11 and 12 and stops at 13 (169), giving 12.
        for(; k > 0; k /= 100)
        {
            i1 = j / k;
            k1 = 10 * j1;
            for(int j2 = k1; j2 < k1 + 10; j2++)
            {
                steps++;
                if(j2 * j2 > i1)
                    break;
                j1 = j2;
            }

        }

        if(flag)
            return j1 * 65536;
        else
            return j1;
    }

}
