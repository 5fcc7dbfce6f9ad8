import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundPlayerTest extends Host {

    @Test
    public void probe() throws Exception {
        this.menu();
        SoundPlayer sound = DerSchuhDesManitu.soundPlayer;
        sound.play(1);
        System.out.println("p1 " + sound.players[1] + " " + (sound.players[1] == null ? -1 : ((Player) sound.players[1]).getState()));
        sound.play(0);
        System.out.println("p1 " + ((Player) sound.players[1]).getState() + " p0 " + ((Player) sound.players[0]).getState());
        sound.play(4);
        Thread.sleep(500);
        System.out.println("p4 " + sound.players[4]);
    }
}
