/*
 * Plays game sounds through media players kept in a thirteen-entry array indexed by sound number.
 * The constructor loads and prefetches the clips, restores a volume of 0 to 9 from the record
 * store "PMMsSettings" once per run, and applies it to every player. playSound, stopSound and
 * prefetchSound then act by index, with currentSound tracking the last one requested. Other code
 * reaches the instance through forwardEffect via PinballCanvas.soundPlayer. Clearing soundEnabled
 * makes playing, stopping, volume changes and release do nothing, and release must be the last
 * call.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public class SoundManager
{

    public static boolean soundEnabled = true;
    public boolean playing;
    public boolean soundAvailable;
    public boolean lowSound;
    /**
     * Static, so the stored volume is read once and shared by later instances; it is -1 until
     * then.
     */
    public static int savedVolume = -1;
    /**
     * Slot of the sound last requested through playSound, or -1 for none.
     */
    private int currentSound;
    public long lastPlayTime;
    private Player players[];
    /**
     * When set, the next drain request uses slot 12; playSound flips it.
     */
    public boolean useAltDrain;

    public SoundManager(boolean flag, boolean flag1, boolean flag2)
    {
        useAltDrain = true;
        lastPlayTime = 0L;
        if(!soundEnabled)
            return;
        soundAvailable = true;
        players = new Player[13];
        for(int i = 0; i < players.length; i++)
            players[i] = null;

        // Slots 3, 4, 5 and 7 are never loaded and stay null. Slot 11 reads drain8.wav, while slot
        // 12, outside the WAV range, reads drain8.mid.
        loadSound(0, "pinball-tester");
        loadSound(1, "getready");
        loadSound(2, "gameover");
        loadSound(6, "klir");
        if(!lowSound)
            loadSound(8, "slingshot");
        loadSound(9, "splat");
        if(!lowSound)
            loadSound(10, "targethit");
        loadSound(11, "drain8");
        loadSound(12, "drain8");
        currentSound = -1;
        // A missing record or failed read leaves the volume at 5; a stored value above 9 is capped
        // to 9.
        if(savedVolume == -1)
        {
            RecordStore recordstore = null;
            byte abyte0[] = null;
            try
            {
                recordstore = RecordStore.openRecordStore("PMMsSettings", true);
                if(recordstore != null)
                {
                    abyte0 = recordstore.getRecord(1);
                    savedVolume = abyte0[0];
                    if(savedVolume > 9)
                        savedVolume = 9;
                }
            }
            catch(Exception exception)
            {
                savedVolume = 5;
            }
            finally
            {
                try
                {
                    if(recordstore != null)
                        recordstore.closeRecordStore();
                }
                catch(Exception exception) { }
            }
        }
        // Applies the volume to the loaded players, then waits one second.
        setVolume(savedVolume);
        GameUtil.sleep(1000L);
    }

    public static void saveVolume()
    {
        // Writes savedVolume as a single byte. When no record can be read, the byte is added as a
        // new record (a new store's first record is id 1); otherwise record 1 is overwritten.
        byte abyte0[] = new byte[1];
        RecordStore recordstore = null;
        byte abyte1[] = null;
        abyte0[0] = (byte)savedVolume;
        try
        {
            recordstore = RecordStore.openRecordStore("PMMsSettings", true);
            try
            {
                if(recordstore != null)
                    abyte1 = recordstore.getRecord(1);
            }
            catch(Exception exception)
            {
                abyte1 = null;
            }
            if(abyte1 == null)
                recordstore.addRecord(abyte0, 0, 1);
            else
                recordstore.setRecord(1, abyte0, 0, 1);
            recordstore.closeRecordStore();
        }
        catch(Exception exception1) { }
    }

    private void loadSound(int i, String s)
    {
        try
        {
            InputStream inputstream = null;
            // Slots 5 to 11 are loaded from "/<name>.wav" and every other slot from "/<name>.mid".
            // A loop count of 1 plays each clip once.
            if(i >= 5 && i <= 11)
            {
                inputstream = getClass().getResourceAsStream("/" + s + ".wav");
                players[i] = Manager.createPlayer(inputstream, "audio/x-wav");
            } else
            {
                inputstream = getClass().getResourceAsStream("/" + s + ".mid");
                players[i] = Manager.createPlayer(inputstream, "audio/midi");
            }
            players[i].setLoopCount(1);
            players[i].realize();
            // Polls every 30 ms until REALIZED, then until PREFETCHED. On any failure
            // the player is closed and its slot left null.
            for(; players[i].getState() != Player.REALIZED; GameUtil.sleep(30L));
            players[i].prefetch();
            for(; players[i].getState() != Player.PREFETCHED; GameUtil.sleep(30L));
        }
        catch(Exception exception)
        {
            if(players[i] != null)
            {
                players[i].close();
                players[i] = null;
            }
        }
    }

    /**
     * Stops the current sound, then closes each player. The array is left null, and setVolume and
     * playSound index it without a check, so release must come last.
     */
    public void release()
    {
        if(!soundEnabled)
            return;
        if(currentSound != -1)
            stopSound(currentSound);
        if(players != null)
        {
            for(int i = 0; i < players.length; i++)
                if(players[i] != null)
                {
                    players[i].close();
                    // Waits until each player reports CLOSED.
                    for(; players[i].getState() != Player.CLOSED; GameUtil.sleep(30L));
                }

        }
        players = null;
    }

    /**
     * A negative level falls back to savedVolume. Levels 0 to 9 become 0 to 90 on each player's
     * VolumeControl (5 gives 50); savedVolume itself is not changed.
     */
    public void setVolume(int i)
    {
        if(i < 0)
            i = savedVolume;
        if(!soundEnabled)
            return;
        if(soundAvailable)
        {
            for(int j = 0; j < players.length; j++)
                if(players[j] != null)
                {
                    VolumeControl volumecontrol = (VolumeControl)players[j].getControl("VolumeControl");
                    if(volumecontrol != null)
                        volumecontrol.setLevel(i * 10);
                }

        }
    }

    /**
     * Stops a different current sound first, then prefetches slot i; errors are ignored.
     */
    public void prefetchSound(int i)
    {
        if(currentSound != -1 && i != currentSound)
            stopSound(currentSound);
        if(players != null && players[i] != null)
            try
            {
                players[i].prefetch();
            }
            catch(Exception exception) { }
    }

    /**
     * Does nothing while PinballCanvas.soundPlayer is null.
     */
    public static void forwardEffect(int i, int j, boolean flag)
    {
        if(PinballCanvas.soundPlayer != null)
            PinballCanvas.soundPlayer.playSound(i, j, flag);
    }

    public void playSound(int i, int j, boolean flag)
    {
        if(!soundEnabled)
            return;
        // Every other drain sound uses the second drain player.
        if(i == 11 && players != null && players[12] != null && useAltDrain)
        {
            i = 12;
            useAltDrain = false;
        } else
        if(i == 11)
            useAltDrain = true;
        // The 300 ms gate counts from the previous request, not from the last sound heard, and the
        // stamp updates even for a refused request: requests at 0, 200 and 400 ms play only the
        // first. For a refused drain request, the toggle above has already flipped.
        long l = System.currentTimeMillis() - lastPlayTime;
        lastPlayTime = System.currentTimeMillis();
        if(l < 300L)
            return;
        if(soundAvailable)
            try
            {
                if(players[i] != null)
                {
                    players[i].start();
                    playing = true;
                }
            }
            catch(MediaException mediaexception) { }
        // Recorded even when the player is missing or sound is unavailable.
        currentSound = i;
    }

    /**
     * Each stopSound call also resets currentSound.
     */
    public void stopAll()
    {
        for(int i = 0; i < 13; i++)
            stopSound(i);

    }

    public void stopSound(int i)
    {
        if(!soundEnabled)
            return;
        try
        {
            // Acts only once playing has been set, which playSound does on a successful start.
            if(soundAvailable && playing && players[i] != null)
            {
                players[i].stop();
                players[i].setMediaTime(0L);
                // Rewinds and waits until the player is back in PREFETCHED, ready to start
                // again. currentSound is cleared even when nothing was stopped.
                for(; players[i].getState() != Player.PREFETCHED; GameUtil.sleep(30L));
            }
        }
        catch(MediaException mediaexception) { }
        currentSound = -1;
    }
}
