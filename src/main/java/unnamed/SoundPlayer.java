/*
 * Caches one player per sound key in a static table, with a parallel Vector that keeps load order
 * for iteration. load creates and prefetches a looping MIDI or one-shot WAV player from
 * /res/sounds, or rewinds one that already exists. markStart and markStop only record a request.
 * update acts on those requests: it stops players marked -1 and starts players marked within the
 * last 800 frame-time units, then clears each mark. stopAll releases every player and empties both
 * collections.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer
{
    private static Hashtable players = new Hashtable();
    private static Vector playerKeys = new Vector();
    private Player player;
    /**
     * A mark of 0 means no request and -1 means stop; any other value is the frameTime of a start
     * request.
     */
    private long startMark = 0;

    public static void load(GameScreen canvas, String key, boolean loop)
    {
        // A key that is already cached is only rewound to time 0, so the loop flag is ignored on
        // later calls.
        if(!players.containsKey(key))
        {
            SoundPlayer sound = new SoundPlayer();

            try
            {
                if(loop)
                {
                    sound.player = Manager.createPlayer(canvas.starter.getClass().getResourceAsStream("/res/sounds/" + key + ".mid"), "audio/midi");
                    // A loop count of -1 makes the MIDI repeat until the player is stopped.
                    sound.player.setLoopCount(-1);
                }
                else
                {
                    sound.player = Manager.createPlayer(canvas.starter.getClass().getResourceAsStream("/res/sounds/" + key + ".wav"), "audio/x-wav");
                }

                // The volume is set to 80 on the 0 to 100 scale. If the control is missing, the
                // exception is swallowed and the player is still cached.
                sound.player.prefetch();
                ((VolumeControl)sound.player.getControl("VolumeControl")).setLevel(80);
            }
            catch(Exception e)
            {
            }

            // A failed creation is not cached, so the next load call retries it.
            if(sound.player != null)
            {
                players.put(key, sound);
                playerKeys.addElement(key);
            }
        }
        else
        {
            try
            {
                ((SoundPlayer)players.get(key)).player.setMediaTime(0);
            }
            catch(Exception e)
            {
            }
        }
    }

    public static void markStart(GameScreen canvas, String key)
    {
        // For an unloaded key the lookup returns null and the exception is swallowed, so the mark
        // is silently dropped.
        try
        {
            ((SoundPlayer)players.get(key)).startMark = canvas.frameTime;
        }
        catch(Exception e)
        {
        }
    }

    public static void markStop(String key)
    {
        try
        {
            ((SoundPlayer)players.get(key)).startMark = -1;
        }
        catch(Exception e)
        {
        }
    }

    public static void update(GameScreen canvas)
    {
        SoundPlayer sound = null;

        for(int i = 0; i < playerKeys.size(); i += 1)
        {
            try
            {
                if((sound = (SoundPlayer)players.get(playerKeys.elementAt(i))).startMark < 0)
                {
                    if(sound.player.getState() == Player.STARTED)
                    {
                        sound.player.stop();
                    }
                }
                else if((canvas.frameTime - sound.startMark) < 800)
                {
                    // A start needs music or sound enabled; e.g. a mark at 1000 with frameTime
                    // 1500 gives 500, which is under 800, so the player starts.
                    if(canvas.musicEnabled || canvas.soundEnabled)
                    {
                        if(sound.player.getState() != Player.STARTED)
                        {
                            sound.player.start();
                        }
                    }
                }

                // Each mark is cleared after one pass, so a start request affects only the next
                // update, and a started player keeps playing until it ends or is stopped.
                sound.startMark = 0;
            }
            catch(Exception e)
            {
            }
        }
    }

    public static void stopAll()
    {
        SoundPlayer sound = null;

        for(int i = 0; i < playerKeys.size(); i += 1)
        {
            sound = (SoundPlayer)players.get(playerKeys.elementAt(i));

            try
            {
                sound.player.stop();
                sound.player.close();
                sound.player.deallocate();
            }
            catch(Exception e)
            {
            }

            // The reference is dropped even when stop, close or deallocate throws.
            sound.player = null;
        }

        players.clear();
        playerKeys.removeAllElements();
    }
}
