/*
 * Checks the main menu's rows and how it keeps the chosen row, and the high score screen with its
 * confirmed reset. It also checks the stored sound and vibration options and the help and about
 * texts. Each test waits for screen ids between steps and reads record stores directly to see what
 * was written.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;

public class MenuTest extends Host {

    @Test
    public void mainMenuShowsItsRowsAndKeepsTheChosenRow() throws Exception {
        this.menu();
        List menu = (List) this.current();
        assertEquals("DerSchuhDesManitu", menu.getTitle());
        String[] rows = {"Play", "High score", "Options", "Help", "About", "Exit"};
        assertEquals(rows.length, menu.size());
        for (int i = 0; i < rows.length; i++) {
            assertEquals(rows[i], menu.getString(i));
        }
        this.choose("Help");
        this.waitForScreen(7);
        this.command("Back");
        this.waitForScreen(4);
        // Back from Help reselects row 3, the Help row, instead of the first row.
        assertEquals(3, ((List) this.current()).getSelectedIndex());
    }

    @Test
    public void highScoreShowsTheBestAndResetAsksFirst() throws Exception {
        this.menu();
        // Set directly so the screen shows a known value without playing.
        this.game.highScore = 1234;
        this.choose("High score");
        this.waitForScreen(5);
        assertEquals("High score", this.current().getTitle());
        assertTrue(this.text().contains("High score:\n  1234"));
        this.command("Reset");
        // Reset opens a confirmation form (id 10); No leaves the score alone, while Yes zeroes it
        // and writes four zero bytes.
        this.waitForScreen(10);
        assertTrue(this.text().contains("Are you sure?"));
        this.command("No");
        this.waitForScreen(5);
        assertTrue(this.text().contains("1234"));
        this.command("Reset");
        this.waitForScreen(10);
        this.command("Yes");
        this.waitForScreen(5);
        assertTrue(this.text().contains("High score:\n  0"));
        assertArrayEquals(new byte[4], record("ByteStorage1"));
    }

    @Test
    public void optionsAreStoredReadAtTheNextStartAndSoundOffIsSilent() throws Exception {
        this.menu();
        this.choose("Options");
        this.waitForScreen(6);
        List options = (List) this.current();
        assertEquals("Sound", options.getString(0));
        assertEquals("Vibration", options.getString(1));
        assertTrue(options.isSelected(0) && options.isSelected(1));
        // Unchecks Sound only; leaving with Back is what stores the options.
        options.setSelectedIndex(0, false);
        this.command("Back");
        this.waitForScreen(4);
        assertEquals(1, record("BooleanStorage1")[0]);
        assertEquals(0, record("BooleanStorage1")[1]);
        // With sound off, play leaves the player slot empty instead of filling it.
        DerSchuhDesManitu.soundPlayer.play(1);
        assertNull(DerSchuhDesManitu.soundPlayer.players[1]);

        // The next start reads the options again, in a MIDlet context of its own.
        Thread next = new Thread(() -> {
            // A fresh MIDlet context on a new thread lets the constructor run as a second start,
            // which refills the static options array from the store.
            MIDletBridge.setThreadMIDletContext(new MIDletContext());
            new DerSchuhDesManitu();
        });
        next.start();
        next.join();
        assertFalse(DerSchuhDesManitu.options[0]);
        assertTrue(DerSchuhDesManitu.options[1]);
    }

    @Test
    public void helpAndAboutShowTheirTexts() throws Exception {
        this.menu();
        this.choose("Help");
        this.waitForScreen(7);
        assertEquals("Help", this.current().getTitle());
        String help = this.text();
        // Help lines contain line breaks, so the match includes the newline.
        assertTrue(help.contains("4, Left: \nWalk left"));
        assertTrue(help.contains("7: Throwing on or off"));
        assertTrue(help.contains("Right soft key: Leave the game"));
        this.command("Back");
        this.waitForScreen(4);
        this.choose("About");
        this.waitForScreen(8);
        assertTrue(this.text().contains("\nMade by the game team\nDerSchuhDesManitu\n1.0.0\n\nThanks for playing!"));
    }
}
