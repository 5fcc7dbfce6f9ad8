/*
 * Drives a running game through four flows: pausing, the exit prompt, continuing a saved game and
 * hiding the canvas. It uses keys and screen commands, then checks private fields and record
 * stores. Each step polls for the next screen id before acting on it.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class FlowTest extends Host {

    /**
     * Read via reflection; the tests expect 201 while paused and 200 while playing.
     */
    int inputMode() {
        return ((Integer) this.field("inputMode")).intValue();
    }

    @Test
    public void pauseResumesAndTheKeySequenceGivesLives() throws Exception {
        this.play();
        // Key 0 (code 48) pauses, and pressed again at the end it resumes.
        this.key(48);
        assertEquals(201, this.inputMode());
        short x = this.game.actorX[0];
        // While paused, holding key 6 for half a second must not move the player.
        this.display().keyPressed(54);
        Thread.sleep(500);
        this.display().keyReleased(54);
        assertEquals(x, this.game.actorX[0]);
        // Typed while paused, keys 2, 8, 5, 5, 9 set lives to 99.
        for (int code : new int[] {50, 56, 53, 53, 57}) {
            this.key(code);
        }
        assertEquals(99, this.game.lives);
        this.key(48);
        assertEquals(200, this.inputMode());
    }

    @Test
    public void rightSoftKeyAsksBeforeLeavingTheGame() throws Exception {
        this.play();
        this.game.score = 300;
        Object canvas = this.field("gameCanvas");
        // Code -7 is the right soft key; it opens the Exit screen (id 12) instead of leaving at
        // once.
        this.key(-7);
        this.waitForScreen(12);
        assertEquals("Exit", this.current().getTitle());
        this.command("No");
        this.waitForScreen(11);
        assertSame(canvas, this.current());
        assertEquals(300, this.game.score);
        this.key(-7);
        this.waitForScreen(12);
        this.command("Yes");
        this.waitForScreen(4);
        // The score is stored low byte first: 300 = 1 * 256 + 44.
        assertArrayEquals(new byte[] {44, 1, 0, 0}, record("ByteStorage1"));
    }

    @Test
    public void continueResumesTheSavedGameAndNewGameAsksFirst() throws Exception {
        this.menu();
        // Score 1234, health 700, 2 lives, level file 1, combo 3, stock 4.
        byte[] save = {(byte) 0xd2, 4, 0, 0, (byte) 0xbc, 2, 2, 1, 3, 4, 0, 0, 0};
        // Multi-byte values are low byte first, so 0xd2, 4 gives 4 * 256 + 210 = 1234.
        store("ByteStorage0", save);
        this.choose("Play");
        this.waitForScreen(9);
        this.choose("New game");
        this.waitForScreen(16);
        assertTrue(this.text().contains("A new game deletes the saved game."));
        this.command("No");
        this.waitForScreen(9);
        this.command("Back");
        this.waitForScreen(4);
        this.choose("Play");
        this.waitForScreen(9);
        this.choose("Continue");
        this.waitForScreen(11);
        // busy stays set while the level loads, so the fields are only read after it clears.
        this.waitFor("level", () -> !this.game.busy);
        assertEquals(2, this.game.levelNumber);
        assertEquals(2, this.game.tileSet);
        assertEquals(1234, this.game.score);
        assertEquals(700, this.game.actorHealth[0]);
        assertEquals(2, this.game.lives);
        assertEquals(3, this.game.comboCount);
        assertEquals(4, this.game.actorStock[0]);

        this.key(-7);
        this.waitForScreen(12);
        this.command("Yes");
        this.waitForScreen(4);
        this.choose("Play");
        this.waitForScreen(9);
        this.choose("New game");
        this.waitForScreen(16);
        this.command("Yes");
        this.waitForScreen(11);
        this.waitFor("level", () -> !this.game.busy);
        // Confirming a new game removes the save store, so record returns null.
        assertNull(record("ByteStorage0"));
        assertEquals(1, this.game.levelNumber);
        assertEquals(0, this.game.score);
    }

    @Test
    public void hiddenGamePausesAndPaintsAgainWhenShown() throws Exception {
        this.play();
        this.waitFor("play", () -> this.game.isGameRunning());
        GameCanvas canvas = (GameCanvas) this.current();
        // Showing another screen hides the canvas, which must then stop rendering and enter the
        // paused input mode.
        Display.getDisplay(this.game).setCurrent(new Form("Call"));
        this.waitFor("pause", () -> !canvas.rendering);
        assertEquals(201, this.inputMode());
        Display.getDisplay(this.game).setCurrent(canvas);
        this.waitFor("shown", () -> canvas.rendering);
        // Any change of this byte counter after the canvas is shown again proves that it paints
        // again.
        byte frame = this.game.frameCounter;
        this.waitFor("painting", () -> this.game.frameCounter != frame);
    }
}
