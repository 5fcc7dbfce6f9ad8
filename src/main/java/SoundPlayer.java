/*
 * Plays bundled sounds by id, each through one MIDP media Player per config row. The constructor
 * loads preload rows. play() finds the row, stops rivals, then loads and starts the sound, either
 * inline or on a PlaybackThread. loadPlayer builds and prefetches a Player from a resource named
 * by column 1 plus a format extension. startPlayer starts it only when the last started player is
 * no longer playing. The players array, playingIndex and currentIndex are shared with
 * PlaybackThread, which locks on this object.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class SoundPlayer
{

    /**
     * Each row: id, resource name, preload flag, keep flag, format (6 midi, 7 iMelody, 10 amr),
     * loop extras, an unused column, thread flag, priority. Sounds whose priority is at most the
     * new one's are stopped first.
     */
    final byte config[][] = {
        {
            0, 0, 0, 1, 6, 0, 0, 0, 2
        }, {
            1, 1, 0, 1, 6, 0, 0, 0, 1
        }, {
            2, 2, 0, 1, 6, 0, 0, 0, 1
        }, {
            3, 3, 0, 1, 6, 0, 0, 0, 1
        }, {
            4, 4, 0, 1, 10, 0, 0, 1, 0
        }, {
            5, 5, 0, 1, 10, 0, 0, 1, 0
        }, {
            6, 6, 0, 1, 10, 0, 0, 1, 0
        }, {
            7, 7, 0, 1, 10, 0, 0, 1, 0
        }, {
            8, 8, 0, 1, 10, 0, 0, 1, 0
        }, {
            9, 9, 0, 1, 10, 0, 0, 1, 0
        }, {
            10, 10, 0, 1, 10, 0, 0, 1, 0
        }, {
            11, 11, 0, 1, 10, 0, 0, 1, 0
        }
    };
    /**
     * One slot per config row, null until loaded, after a failed load, or after a non-keep row has
     * started.
     */
    Player players[];
    /**
     * Row chosen by the latest play(); it must be set before PlaybackThread is built, because the
     * thread copies it then.
     */
    int currentIndex;
    /**
     * Row of the last player that started; it starts at 0, so before any start the check looks at
     * row 0's player.
     */
    private int playingIndex;

    public SoundPlayer()
    {
        players = new Player[config.length];
        for (int i = 0; i < config.length; i++)
            if (config[i][2] == 1)loadPlayer(i);

    }

    public void play(int index)
    {
        // With option 0 off, nothing happens, and nothing already playing is stopped.
        if (!DerSchuhDesManitu.options[0])return;
        currentIndex = indexOf(index);
        if (currentIndex < 0)return;
        // For example, row 0 has priority 2, so it stops every row. An amr row has priority 0, so
        // it stops only other priority-0 rows and leaves a playing midi row running.
        for (int i = 0; i < players.length; i++)
            if (config[i][8] <= config[currentIndex][8])stop(i);

        // Thread-flag rows load and start off the caller's thread; the other rows block the caller
        // while they load.
        if (config[currentIndex][7] == 1)new PlaybackThread(this).start(); else
        if (config[currentIndex][2] == 1)startPlayer(currentIndex); else
        {
            loadPlayer(currentIndex);
            startPlayer(currentIndex);
        }
    }

    public void stopAll()
    {
        for (int i = config.length; --i >= 0;)
            stopPlayer(i);

    }

    public void stop(int index)
    {
        // Takes a sound id, not a row index; an unknown id is ignored.
        int i = indexOf(index);
        if (i < 0)return;
        stopPlayer(i);
    }

    private void stopPlayer(int index)
    {
        // Rows with any other format code have nothing to stop.
        switch (config[index][4])
        {
        case 6: // midi
            if (players[index] != null)
            {
                Player p = players[index];
                try
                {
                    p.stop();
                    // Rewinds so the next start plays from the beginning; failures to stop are
                    // ignored.
                    p.setMediaTime(0L);
                }
                catch (Exception ex) { }
            }
            break;
        case 7: // iMelody
        case 10: // amr
            if (players[index] != null)
            {
                Player p = players[index];
                try
                {
                    p.stop();
                    p.setMediaTime(0L);
                }
                catch (Exception ex) { }
            }
            break;
        }
    }

    void loadPlayer(int index)
    {
        // An existing player is reused, so preloaded or kept rows are not created again.
        if (players[index] != null)return;
        String fileExtension = null;
        String contentType = null;
        switch (config[index][4])
        {
        case 6: // midi
            fileExtension = ".mid";
            contentType = "audio/midi";
            break;
        case 7: // iMelody
            fileExtension = ".iml";
            contentType = "audio/imelody";
            break;
        case 10: // amr
            fileExtension = ".amr";
            contentType = "audio/amr";
            break;
        }
        if (players[index] == null && fileExtension != null && contentType != null)
        {
            // The name comes from column 1, so the row with name byte 4 and format 10 opens
            // "/4.amr".
            InputStream fis = getClass().getResourceAsStream("/" + config[index][1] + fileExtension);
            try
            {
                players[index] = Manager.createPlayer(fis, contentType);
                if (players[index] != null) players[index].prefetch();
            }
            catch (Exception ex) { players[index] = null; }
        }
    }

    void startPlayer(int index)
    {
        switch (config[index][4])
        {
        case 6: // midi
            if (players[index] != null)
            {
                Player p = players[index];
                // Starts only a prefetched player, and only when the last started player is not
                // still running.
                if (p.getState() == Player.PREFETCHED && (players[playingIndex] == null || players[playingIndex].getState() != Player.STARTED))
                {
                    // A negative column 5 loops forever; otherwise the sound plays column 5 + 1
                    // times, so 0 gives a single play.
                    if (config[index][5] < 0) p.setLoopCount(-1); else p.setLoopCount(config[index][5] + 1);
                    try
                    {
                        p.start();
                        try
                        {
                            p.setMediaTime(0L);
                        }
                        catch (Exception ex) { }
                        // Recorded only when start() did not throw, so a failed start leaves the
                        // previous sound as the one that blocks later starts.
                        playingIndex = index;
                    }
                    catch (Exception ex) { }
                    // A non-keep row drops its player after one start attempt, so the next play()
                    // loads it again.
                    if (config[index][3] == 0) players[index] = null;
                }
            }
            break;
        case 7: // iMelody
        case 10: // amr
            if (players[index] != null)
            {
                Player p = players[index];
                if (p.getState() == Player.PREFETCHED && (players[playingIndex] == null || players[playingIndex].getState() != Player.STARTED))
                {
                    if (config[index][5] < 0) p.setLoopCount(-1); else p.setLoopCount(config[index][5] + 1);
                    try
                    {
                        p.start();
                        try
                        {
                            p.setMediaTime(0L);
                        }
                        catch (Exception ex) { }
                        playingIndex = index;
                    }
                    catch (Exception ex) { }
                    if (config[index][3] == 0) players[index] = null;
                }
            }
            break;
        }
    }

    private int indexOf(int id)
    {
        for (int i = 0; i < config.length; i++)
            if (config[i][0] == id)return i;

        return -1;
    }

}
