import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Polls for requests: callers set soundIndex and loopCount, then playRequested.
 */
public final class SoundThread extends Thread
{
    public static Player[] players;    // äänisoittimet
    public static Player currentPlayer;	
    /**
     * Stays -1 until the first sound starts.
     */
    public static int currentIndex = -1;
    
    public static volatile boolean playRequested = false;
    public static int loopCount = 0;
    public static int soundIndex; //äänen indexi numero
    
    //äänien prioriteettinumero list
    public static byte[] priorities =
    {
        11, 11, 11, 7,  37, 
        37, 5,  0,  0,  0, 
        0,  0,  0,  29, 0, 
        0,  0,  0,  37
    };

    private static boolean playSound (int soundId, int loop)
    {
        if (players == null) return false;
        if (players[soundId] == null) return false;
        if (GameCanvas.volumeLevel == 0) return false;

        // If sound ID is out-of-range...
        if (soundId < 0 || soundId >= 19) return false;

        // Do we need to stop the current sound before we can play a new one?
        int oldSound = 0;
        
        // If the extra sound is already active...
        if (players[soundId].getState() == Player.STARTED)
        {
            // Only sounds 11, 7 and 6 restart when requested while already playing. For any other
            // sound, the request is ignored.
            if (soundId == 11 || soundId == 7 || soundId == 6) oldSound = 1;
            else return true;
        }
        
        // Jokaisella äänellä on prioriteettinumero.
        // Tallennetaan current ja new sound priorities in temp variables
        // Before the first sound there is no current one: it counts as priority 0, stopped.
        int oldPriority = currentIndex < 0 ? 0 : (priorities [currentIndex] & 0xf8) >> 3;
        // The priority sits in bits 3 to 7. For example, 37 gives 4, 29 gives 3, 11 gives 1 and 7
        // gives 0.
        int newPriority = (priorities [soundId] & 0xf8) >> 3;

        // Jos nykyinen ääni soi ja uuden äänen prioriteetti on pienempi, lopetetaan
        int extraState = currentPlayer == null ? Player.CLOSED : currentPlayer.getState();
        // A lower-priority request is dropped while the current sound plays. An equal or higher
        // priority replaces it.
        if (extraState == Player.STARTED && newPriority < oldPriority) return true;

        // Jos toinen ääni soi tai on esiladattu, vapautetaan se
        if (players != null && currentPlayer != null && currentIndex != soundId && oldSound == 0 && (extraState == Player.STARTED || extraState == Player.PREFETCHED))
        {
            // Vapautetaan nykyisen soittimen resurssit
            try { 
                // If releasing the other sound fails, the new sound is not started.
                currentPlayer.deallocate();
            } 
            catch (Exception e) 
            {
                return true; 
            }
        }

        if (oldSound == 0)
        {
            // Aseta äänenvoimakkuus
            try 
            {
                ((VolumeControl) players[soundId].getControl("VolumeControl")).setLevel(GameCanvas.volumeLevels[GameCanvas.volumeLevel]);
                // Aseta loop määrä
                players[soundId].setLoopCount(loop);
            } 
            catch (Exception e) {}

        } 
        else {
            // Try to stop the current sound and set its media time.
            try 
            {
                if (extraState == Player.STARTED || extraState == Player.PREFETCHED) currentPlayer.stop();
                    currentPlayer.setMediaTime(-1);
            } 
            catch (Exception e) {}
        }

        // Try to start new sound.
        try { players[soundId].start(); } catch (Exception e) { return true; }

        // Assign the new sound as the current sound.
        currentPlayer = players[soundId];
        currentIndex = soundId;

        // Sound started.
        return false;
    }


    public final void run () 
    {
        while (true) 
        {
            // Jos soittopyyntö on asetettu, soitetaan pyydetty ääni
            if (playRequested == true) 
            {
                // Nollataan soittopyyntö
                // Cleared before playing, so a request posted meanwhile is kept for the next poll.
                playRequested = false;

                playSound(soundIndex, loopCount);
            }  
            // Gives other threads a turn between polls.
            yield();
        }
    }
}
