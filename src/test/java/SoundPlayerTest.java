import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundPlayerTest extends Host {

    @Test
    public void midiPlaysThroughTheHostAndStopsOnlyForItsPriorityOrHigher() throws Exception {
        this.menu();
        SoundPlayer sound = DerSchuhDesManitu.soundPlayer;
        sound.play(1);
        assertEquals(Player.STARTED, sound.players[1].getState());
        // Playing 4 leaves 1 running; playing 2 sets 1 back to PREFETCHED and starts 2.
        sound.play(4);
        assertEquals(Player.STARTED, sound.players[1].getState());
        sound.play(2);
        assertEquals(Player.PREFETCHED, sound.players[1].getState());
        assertEquals(Player.STARTED, sound.players[2].getState());
    }

    @Test
    public void amrWithoutAHostPlayerIsSkipped() throws Exception {
        this.menu();
        SoundPlayer sound = DerSchuhDesManitu.soundPlayer;
        sound.play(4);
        Thread.sleep(500);
        assertNull(sound.players[4]);
        // Stops any sound still playing before the next test.
        sound.stopAll();
    }
}
