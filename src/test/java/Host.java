import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator without a window and with a memory record store, as the
 * README's start does, and drives it as a user would: by key events and the current screen's
 * commands.
 */
public abstract class Host {

    /** The game of the test before, which the host may still name as its current MIDlet. */
    static Object last;

    DerSchuhDesManitu game;

    @Before
    public void start() throws Exception {
        // Started from a thread of its own, so that no MIDlet context of an earlier start stays
        // attached to the test's thread.
        Thread host = new Thread(() -> Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad",
                "target/DerSchuhDesManitu.jad", "DerSchuhDesManitu"}));
        host.start();
        host.join();
        // A MIDlet other than the previous test's must be current, so the old game is never taken
        // for the new one.
        this.waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != last && MIDletBridge.getCurrentMIDlet() != null);
        this.game = (DerSchuhDesManitu) MIDletBridge.getCurrentMIDlet();
        last = this.game;
        // The game's first screen creates its Display; asked for earlier, the host may make two.
        this.waitFor("the first screen", () -> this.field("currentDisplay") != null);
    }

    /**
     * Waits out the splash screens and ends the game loop of a test's game, so that neither acts
     * while the next test's game starts.
     */
    @After
    public void stop() throws Exception {
        // Splash screens 1 and 2 move on by themselves; left running, they could act while the
        // next test's game starts.
        if (this.screen() == 1 || this.screen() == 2) {
            this.waitForScreen(4);
        }
        GameCanvas canvas = (GameCanvas) this.field("gameCanvas");
        if (canvas != null) {
            // Ends the game loop; the canvas is null when no game was started.
            canvas.running = false;
        }
    }

    /**
     * Reads a private field of the game by reflection; a wrong name fails the test with a
     * RuntimeException.
     */
    Object field(String name) {
        try {
            Field f = DerSchuhDesManitu.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(this.game);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    int screen() {
        return ((Integer) this.field("screenId")).intValue();
    }

    Displayable current() {
        return Display.getDisplay(this.game).getCurrent();
    }

    void waitFor(String what, BooleanSupplier condition) throws Exception {
        // At most 200 polls of 50 ms, about 10 seconds, before the wait fails.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        // Checked again after the loop, so a condition met during the last sleep still passes.
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out waiting for " + what);
        }
    }

    /**
     * Waits until the screen id is set and its displayable shown; the game sets the id before it
     * shows the screen, so the displayable of the screen before does not count.
     */
    void waitForScreen(int id) throws Exception {
        Object[] before = new Object[1];
        this.waitFor("screen " + id, () -> {
            Object shown = this.field("currentDisplay");
            // Remembers what is shown while the id still differs; that displayable is not accepted
            // once the id matches.
            if (this.screen() != id) {
                before[0] = shown;
                return false;
            }
            return this.current() == shown && shown != before[0];
        });
    }

    DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(this.game).getDisplayAccess();
    }

    /** Presses and releases a key on the current canvas, then lets the game take a frame. */
    void key(int code) throws Exception {
        this.display().keyPressed(code);
        Thread.sleep(200);
        this.display().keyReleased(code);
        Thread.sleep(200);
    }

    /** Waits out the splash screens for the main menu. */
    void menu() throws Exception {
        this.waitForScreen(4);
    }

    /** Invokes the current screen's command with the given label. */
    void command(String label) throws Exception {
        Displayable d = this.current();
        // MIDP gives no public way to list a screen's commands, so the emulator's declared method
        // is called by reflection.
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        for (Object c : (Vector) m.invoke(d)) {
            if (((Command) c).getLabel().equals(label)) {
                this.display().commandAction((Command) c, d);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + d.getTitle());
    }

    /** Selects the row with the given text in the current list. */
    void choose(String row) throws Exception {
        List list = (List) this.current();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(row)) {
                // An implicit List reports a choice as SELECT_COMMAND once the row is selected.
                list.setSelectedIndex(i, true);
                this.display().commandAction(List.SELECT_COMMAND, list);
                return;
            }
        }
        throw new AssertionError("no row " + row + " in " + list.getTitle());
    }

    /** Starts a new game from the menu and dismisses the level title. */
    void play() throws Exception {
        this.menu();
        this.choose("Play");
        this.waitForScreen(11);
        // levelSequence is null until the level is built, and busy stays true while it loads.
        this.waitFor("level", () -> this.game.levelSequence != null && !this.game.busy);
        // Key 5 (code 53) dismisses the level title.
        this.key(53);
    }

    /** Stores a saved game, continues it from the menu and dismisses the level title. */
    void resume(byte[] save) throws Exception {
        this.menu();
        store("ByteStorage0", save);
        this.choose("Play");
        this.waitForScreen(9);
        this.choose("Continue");
        this.waitForScreen(11);
        this.waitFor("level", () -> !this.game.busy);
        this.key(53);
    }

    /** The text of the current form. */
    String text() {
        Form form = (Form) this.current();
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < form.size(); i++) {
            text.append(((StringItem) form.get(i)).getText()).append('\n');
        }
        return text.toString();
    }

    /** Record 1 of a record store, or null when the store does not exist. */
    static byte[] record(String name) throws Exception {
        try {
            // With false, a missing store throws instead of being created; any failure, including
            // a store without record 1, gives null.
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    /** Writes a record store with one record. */
    static void store(String name, byte[] data) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, true);
        // addRecord appends, so record() reads this data back only when the store had no records
        // before.
        store.addRecord(data, 0, data.length);
        store.closeRecordStore();
    }

    /**
     * Holds a key, knocking out every enemy without stock once it has come in, until the condition
     * holds.
     */
    void walk(int key, BooleanSupplier until) throws Exception {
        this.display().keyPressed(key);
        // At most 3000 rounds of 30 ms before the key is released and the walk fails.
        for (int i = 0; i < 3000 && !until.getAsBoolean(); i++) {
            for (int actor = 1; actor < this.game.actorCount; actor++) {
                // Only enemies that have come in, are not already knocked out (state 9) and carry
                // no stock are knocked out; stock carriers are left to the test.
                if (this.game.actorLocked[actor] && this.game.actorState[actor] != 9 && !this.game.actorHasBonus[actor]) {
                    this.game.actorState[actor] = 9;
                    // Resetting the tick count runs the knock-out from its start.
                    this.game.actorStateTicks[actor] = 0;
                }
            }
            Thread.sleep(30);
        }
        this.display().keyReleased(key);
        if (!until.getAsBoolean()) {
            throw new AssertionError("walked without reaching the goal");
        }
    }

    /** Moves the player down until its feet are the given number of pixels into the play field. */
    void down(int depth) throws Exception {
        // Feet are 32 pixels below actorY and the play field starts at y 70, as stand in PlayTest
        // also assumes.
        this.walk(56, () -> this.game.actorY[0] + 32 - 70 >= depth);
    }
}
