import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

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

    DerSchuhDesManitu game;

    @Before
    public void start() throws Exception {
        Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", "target/DerSchuhDesManitu.jad",
                "DerSchuhDesManitu"});
        this.game = (DerSchuhDesManitu) MIDletBridge.getCurrentMIDlet();
    }

    Object field(String name) throws Exception {
        Field f = DerSchuhDesManitu.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(this.game);
    }

    int screen() throws Exception {
        return ((Integer) this.field("screenId")).intValue();
    }

    Displayable current() {
        return Display.getDisplay(this.game).getCurrent();
    }

    void waitFor(String what, BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out waiting for " + what);
        }
    }

    void waitForScreen(int id) throws Exception {
        this.waitFor("screen " + id, () -> {
            try {
                return this.screen() == id && this.current() != null;
            } catch (Exception e) {
                return false;
            }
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

    /** Skips the splash screens with a key release and waits for the main menu. */
    void menu() throws Exception {
        this.waitFor("splash", () -> this.current() != null);
        this.display().keyReleased(53);
        this.waitForScreen(4);
    }

    /** Invokes the current screen's command with the given label. */
    void command(String label) throws Exception {
        Displayable d = this.current();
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
        this.waitFor("level", () -> this.game.levelSequence != null && !this.game.busy);
        this.key(53);
    }
}
