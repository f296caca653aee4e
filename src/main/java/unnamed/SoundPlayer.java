package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer
{
    /**
     * Shared by all callers; keys are sound names, one player each.
     */
    private static Hashtable players = new Hashtable();
    /**
     * Keeps insertion order so update and stopAll can walk the players.
     */
    private static Vector playerKeys = new Vector();
    private Player player;
    private long startMark = 0;

    public static void play(GameScreen canvas, String key, boolean loop)
    {
        if(!players.containsKey(key))
        {
            SoundPlayer player = new SoundPlayer();

            try
            {
                if(loop)
                {
                    player.player = Manager.createPlayer(canvas.starter.getClass().getResourceAsStream("/res/sounds/" + key + ".mid"), "audio/midi");
                    // Looped sounds are MIDI and repeat forever; one-shots are WAV.
                    player.player.setLoopCount(-1);
                }
                else
                {
                    player.player = Manager.createPlayer(canvas.starter.getClass().getResourceAsStream("/res/sounds/" + key + ".wav"), "audio/x-wav");
                }

                player.player.prefetch();
                ((VolumeControl)player.player.getControl("VolumeControl")).setLevel(80);
            }
            catch(Exception e)
            {
            }

            // A failed creation is not cached, so the next play call retries it.
            if(player.player != null)
            {
                players.put(key, player);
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
        SoundPlayer player = null;

        for(int i = 0; i < playerKeys.size(); i += 1)
        {
            try
            {
                if((player = (SoundPlayer)players.get(playerKeys.elementAt(i))).startMark < 0)
                {
                    // 400 is the Player STARTED state.
                    if(player.player.getState() == 400)
                    {
                        player.player.stop();
                    }
                }
                else if((canvas.frameTime - player.startMark) < 800)
                {
                    if(canvas.musicEnabled == true || canvas.soundEnabled == true)
                    {
                        if(player.player.getState() != 400)
                        {
                            player.player.start();
                        }
                    }
                }

                // Clears the mark every pass, so a start request is seen by one update only.
                player.startMark = 0;
            }
            catch(Exception e)
            {
            }
        }
    }

    public static void stopAll()
    {
        SoundPlayer player = null;

        for(int i = 0; i < playerKeys.size(); i += 1)
        {
            player = (SoundPlayer)players.get(playerKeys.elementAt(i));

            try
            {
                player.player.stop();
                player.player.close();
                player.player.deallocate();
            }
            catch(Exception e)
            {
            }

            player.player = null;
        }

        // Both collections are cleared together to keep keys and players in step.
        players.clear();
        playerKeys.removeAllElements();
    }
}
