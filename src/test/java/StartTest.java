/*
 * Checks the start sequence: splash screens 1 and 2 in turn, title music, then the main menu, plus
 * skipping the splash and exiting.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest extends Host {

    @Test
    public void splashesThenMenu() throws Exception {
        this.waitForScreen(1);
        // A second later the first splash is still showing.
        Thread.sleep(1000);
        assertEquals(1, this.screen());
        this.waitForScreen(2);
        this.waitFor("title music", () -> DerSchuhDesManitu.soundPlayer.players[0] != null);
        this.waitForScreen(4);
        assertEquals("DerSchuhDesManitu", this.current().getTitle());
    }

    @Test
    public void keyReleaseOnSplashSkipsToMenu() throws Exception {
        this.waitForScreen(1);
        // A key release alone skips straight to the menu.
        this.display().keyReleased(53);
        Thread.sleep(500);
        assertEquals(4, this.screen());
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        this.menu();
        this.choose("Exit");
        // Exit ends the MIDlet, so the host no longer reports this game as current.
        this.waitFor("end", () -> MIDletBridge.getCurrentMIDlet() != this.game);
    }
}
