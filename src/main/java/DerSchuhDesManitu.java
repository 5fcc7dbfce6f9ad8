/*
 * Runs a side-scrolling fighting game as a MIDlet, and builds its menus, forms and alerts from the
 * packed screenTable. Commands flow through commandAction into handleCommand, which moves between
 * screens with changeScreen, switchScreen and a Vector screen stack. RecordStores hold the
 * options, the high score and a resumable save. While screen 11 is current, onTick runs updateGame
 * and paintScreen runs drawGame, and handleKey and releaseKey feed both through keyState. Actors
 * live in parallel arrays with the player at index 0, and the level sits in three 32-cell buffers
 * that advanceRows shifts as the view scrolls. loadResources and initActors must run before any
 * level is loaded.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class DerSchuhDesManitu extends MIDlet implements CommandListener, ItemCommandListener {

    /**
     * The low 10 bits of a command word name the target screen or command id. handleCommand,
     * buildScreen and the stored list words all mask with this value.
     */
    private static final int S_ID = 0x000003ff;
    /**
     * Bit 10 of a command word. handleCommand pushes the current screen and then changes to the id
     * in the low bits, so a later C_BACK command returns here.
     */
    private static final int S_BACK = 0x00000400;

    /**
     * The low 4 bits of a screenTable entry word select which element kind the pair creates. The
     * remaining bits hold text ids, list kinds and command targets, which buildScreen extracts
     * with shifts.
     */
    private static final int S_TYPE = 0x0000000f;

    /**
     * Element kinds that buildScreen compares with entry & S_TYPE. F_GAME, F_FORM and F_MENU
     * create the screen itself. The C_ and I_ kinds decorate the screen, or the item, created by
     * an earlier pair in the same pass, so table order matters.
     */
    private static final int F_GAME = 0x00000000;
    private static final int F_FORM = 0x00000001;
    private static final int F_MENU = 0x00000002;
    private static final int C_ADDCOMMAND = 0x00000003;
    private static final int C_ADDITEM = 0x00000005;
    /**
     * An alert pair creates a whole screen on its own and replaces any screen built earlier in the
     * same pass.
     */
    private static final int C_SETALERT = 0x00000006;
    private static final int I_CREATEIMAGE = 0x00000007;
    private static final int I_CREATETEXTITEM = 0x00000008;
    /**
     * Attaches to the most recently created item, so it must follow an I_CREATEIMAGE or
     * I_CREATETEXTITEM pair for the same screen.
     */
    private static final int I_ADDCOMMAND = 0x00000009;

    //Commands ID
    private static final short C_EXIT = 1;
    /**
     * Id 2 starts play. handleCommand sends it to screen 9 first when a saved game exists.
     */
    private static final short C_PLAY = 2;
    /**
     * Id 6 pops the screen stack instead of running a switch case, and it resets the remembered
     * list position of the screen being left.
     */
    private static final short C_BACK = 6;

    // Screen description table: pairs of packed words (element type and text ids, screen id and flags)
    private int[] screenTable = {49152032, 1025, 49152064, 1026, 274, 4, -16743515, 4, -16695099, 1028, -16678107, 1028,
            -16662363, 1028, -16646139, 1028, -16759963, 4, 14866, 9, -16695179, 9, -16514315, 1033, 1661009987,
            1049609, 193, 5, 65603, 1049605, 16941155, 1029, 97, 16, -16777179, 16, 97, 10, -16777179, 10, 16892947, 10,
            82707, 1049610, 16974867, 16, 148243, 1049616, 12850, 6, -16776299, 6, -16776251, 6, 65603, 1049606, 161, 7,
            65603, 1049607, 1, 8, 65603, 1049608, 0, 4107, 865, 12, -16777179, 12, 181011, 1049612, 1661076499, 12, 0,
            4109};
    /**
     * Id of the current screen. It is -1 until startApp shows screen 1. 11 is the game, and 13 is
     * the loading screen that applyScreen shows first while loading.
     */
    private int screenId;
    /**
     * Holds one packed entry per screen id, id << 8 | value, written by setState and read by
     * getState. It keeps the selected index of implicit lists between visits.
     */
    private Vector stateEntries;
    /**
     * Screen ids pushed by S_BACK commands and popped by the C_BACK command.
     */
    private Vector screenStack;
    /**
     * Entry word of the last screen-creating pair that buildScreen matched. leaveScreen reads its
     * kind bits and, for lists, the list kind in bits 4..7.
     */
    private int currentScreenRecord;
    /**
     * Language file contents after the 2-byte length header. Byte 0 is the text encoding, and
     * getText reads the offset table that follows. It stays null if loading fails, and getText
     * then returns the text null.
     */
    public static byte[] langData;
    /**
     * Set while the pause overlay of input mode 201 is open. drawGame skips the combo popup while
     * it is set.
     */
    public boolean overlayOpen;
    /**
     * The game canvas, kept across screen changes so applyScreen can resume it. saveHighScore
     * clears its flags and drops it, so the next visit to screen 11 builds a new one.
     */
    private GameCanvas gameCanvas;
    /**
     * When set, applyScreen shows loading screen 13 and starts StateUpdateThread after setting the
     * display.
     */
    boolean loading;
    /**
     * Screen requested by switchScreen. It is kept while screenId is replaced by the loading
     * screen.
     */
    int nextScreen;
    /**
     * Mode 200 lets onTick run updateGame and handleKey treat keys as game input. Mode 201 is the
     * pause overlay: keys go to the sequence check in handleKey, and drawGame shows status text 3.
     */
    private int inputMode;
    /**
     * Three option flags kept in BooleanStorage1. With index 0 off, leaveScreen stops all sound.
     * Index 1 enables vibration on a lost life, on sinking and on the pause key sequence.
     */
    public static boolean[] options;
    /**
     * Shared by all game events. play takes an effect number, such as 4 for a landed kick and 5
     * for a miss.
     */
    public static SoundPlayer soundPlayer;
    /**
     * The Displayable that applyScreen last set. commandAction ignores commands from any other
     * screen, including ones shown through showScreen.
     */
    private Displayable currentDisplay;
    /**
     * List built for an F_MENU pair, null after leaveScreen. menuIds holds one command word per
     * appended entry, index for index.
     */
    private List menuList;
    private Vector menuIds;
    /**
     * Form built for an F_FORM pair. C_ADDITEM appends text to it in preference to menuList, so
     * leaveScreen nulls it when the form is left.
     */
    private Form infoForm;
    /**
     * Cycles 0..7, one step per onTick. Values above 3 make blinking elements, such as kind 9
     * cells and status text, visible half of the time.
     */
    byte frameCounter = 0;
    /**
     * Counts up in drawGame once the game is lost or a sequence level is done, and updateGame
     * clamps it to 30. Reaching 30 enables the next level load or the high score step.
     */
    byte gameOverTicks = 0;
    /**
     * Number of the next .slv file to load. loadLevel increments it after loading, so during play
     * it is one above the current file. -1 marks that no further level file exists.
     */
    byte levelNumber = 0;
    /**
     * True when the last row of the sequence or random list is reached and the view has scrolled
     * at least 72 px into that half.
     */
    boolean atLevelEnd = false;
    /**
     * Deferred level change, run at the start of the next updateGame: 1 starts a random level, 2
     * returns to the sequence, and 3 loads the next level file.
     */
    byte pendingAction;
    /**
     * Cell index of the actor last passed to applyAction. Its row, cell / 8, decides between
     * states 10 and 12 near ledges.
     */
    byte playerCell = 0;
    /**
     * Set by handleCommand before the loading screen: true to restore the saved game, false for a
     * new one.
     */
    boolean resumeRequested;
    /**
     * Position in levelSequence of the row held by the middle buffer. The top buffer holds the row
     * before it, which sequenceRowFor relies on.
     */
    short sequenceIndex = 0;
    /**
     * Position in randomSequence, stepped once per completed scroll by advanceRows.
     */
    short randomIndex = 0;
    /**
     * True while a random side sequence from a level definition replaces levelSequence. Kind 9
     * cells switch between the two.
     */
    boolean randomLevel;
    /**
     * Bits of the currently pressed game key, set by handleKey and tested by keyHeld: 1 left, 2
     * right, 4 up, 8 down, 0x10 attack, 0x20 and 0x40 the two jumps, 0x100 pause.
     */
    int keyState = 0;
    /**
     * Set when the player lands from a jump. The next updateGame makes the player idle and
     * re-checks the landing cell with action 6.
     */
    boolean respawnRequested = false;
    Random random = new Random();
    /**
     * Raised with score in updateGame, from 2 up to 11. spawnActors uses it to choose the enemy
     * count, enemy health and the chance of throwing mode.
     */
    byte difficulty;
    /**
     * True while applyScreen constructs the game canvas. Meanwhile drawGame skips drawBlocks and
     * handleKey ignores keys.
     */
    boolean creatingScreen = false;
    /**
     * Tile set number read from the level file. loadSprites loads <tileSet>.ts.
     */
    short tileSet = 1;
    /**
     * True on ticks where drawGame scrolled the view by 8 px. onTick skips updateGame on those
     * ticks, so movement and scrolling do not overlap.
     */
    boolean scrolling = false;
    /**
     * Allows automatic scrolling. It is cleared once the player is no longer past x 88, and set
     * again when a half completes or a level starts.
     */
    boolean canScroll = true;
    /**
     * Set when the player's final drop (state 12) ran out of lives, so later ticks of the same
     * drop do not take further lives.
     */
    boolean noMoreLives = false;
    /**
     * Level banner flag. drawGame shows text 36 with the level number, and onTick skips updateGame
     * until the first key press clears the flag.
     */
    boolean showingTitle = true;
    /**
     * True from a play command until the first game tick in mode 200. isGameRunning reports false
     * while it is set.
     */
    boolean busy = true;
    /**
     * Progress through the pause-mode key sequence in handleKey, 0..4. Any wrong key returns it to
     * 0.
     */
    byte cheatStep = 0;
    /**
     * Selects one of the hint texts 40..42 for status 1. advanceRows picks a new one for each
     * half.
     */
    byte hintIndex = 0;
    /**
     * Frames the combo popup has been shown. 11 or more hides it, and showCombo resets it to 0.
     */
    byte popupTimer = 11;
    short popupX = 0;
    short popupY = 0;
    /**
     * Counts score pickups. The tenth one adds a life and resets the count to 0.
     */
    byte comboCount = 0;
    /**
     * Number of live items, 0..15. The item arrays are packed at the front.
     */
    byte itemCount;
    /**
     * Item x in buffer space: top half 0..127, middle 128..255, bottom 256..383. drawItem and
     * collectItems add scrollX to get the screen x.
     */
    short[] itemX = new short[15];
    short[] itemY = new short[15];
    /**
     * Item kind: 0 refills the player's health, 1 adds throwing stock, and 2 scores 10 and counts
     * toward the combo.
     */
    byte[] itemType = new byte[15];
    /**
     * For kind 1, the stock added on pickup. fillRow also stores 200..400 for the kinds it places.
     */
    short[] itemValue = new short[15];
    /**
     * Projectile slots, five at most, packed at the front like the item arrays. A projectile that
     * hits stops moving and is removed by moveProjectiles.
     */
    boolean[] projectileHit = new boolean[5];
    /**
     * Negative values count up before a hit projectile is removed. addProjectile stores 0, so a
     * projectile that hits goes on the next move.
     */
    byte[] projectileTimer = new byte[5];
    int projectileCount = 0;
    short[] projectileX = new short[5];
    short[] projectileY = new short[5];
    boolean[] projectileFacingLeft = new boolean[5];
    /**
     * 0 for throws from flat cells (kinds 0, 4, 6), 1 for raised cells (3, 7, 8), -1 otherwise. A
     * hit needs the target's layer to match, and only layer 0 projectiles are stopped by tiles.
     */
    byte[] projectileLayer = new byte[5];
    /**
     * Effect sprite drawn in throwing mode and for kind 1 items. drawActorSprite and drawItem set
     * its frames.
     */
    SpriteAnimation rightEffectSprite;
    SpriteAnimation leftEffectSprite;
    Image projectileRightImage;
    Image projectileLeftImage;
    Image stockIcon;
    /**
     * Image from slot 70. drawActors draws it under each actor, at an offset that depends on the
     * frame.
     */
    Image playerImage;
    Image spikeImage;
    Image trapImage;
    Image powerImage;
    /**
     * Player sprites, used both in play and for the HUD portrait at (9, 160).
     */
    SpriteAnimation rightPlayerSprite;
    SpriteAnimation leftPlayerSprite;
    /**
     * Lives left; a negative value means the game is over. The value 127 is lowered to 126 at the
     * start of each update.
     */
    byte lives = 3;
    /**
     * Best score, stored little-endian in ByteStorage1.
     */
    int highScore = 0;
    int score = 0;
    /**
     * Enemy last struck by the player's kick. Its health bar and portrait appear on the right of
     * the HUD. -1 means none.
     */
    byte targetActor = -1;
    /**
     * Enemy sprites by set, indexed with actorSprite. The left-facing copies are in
     * leftEnemySprites.
     */
    SpriteAnimation[] rightEnemySprites;
    SpriteAnimation[] leftEnemySprites;
    /**
     * Actors in use, counting the player in slot 0. spawnActors sets it, and lowers it to 1 when
     * no entry lane is free.
     */
    byte actorCount = 0;
    /**
     * Set by checkPlayerContact when an enemy strikes the player face to face. For one update, an
     * attack input can then start state 5 even during recoil.
     */
    boolean kickFlag = false;
    /**
     * Set when the player gets up from a knockdown. For 5 updates, enemies in AI mode 4 do not
     * attack.
     */
    boolean stunFlag = false;
    byte stunTicks = 0;
    /**
     * Counts enemies finished, each one once, guarded by actorScored. When it reaches actorCount -
     * 1 the view may scroll, and at the level end the next level loads.
     */
    byte finishedActors = 0;
    /**
     * Number of enemy sprite sets found. spawnActors picks actorSprite in 0..count - 1.
     */
    byte spriteSetCount = 0;
    /**
     * Parallel actor arrays of 11 slots each, created in initActors. Slot 0 is the player, and
     * sprite -1 selects the player sprites.
     */
    byte[] actorSprite;
    short[] actorHealth;
    short[] actorMaxHealth;
    /**
     * Top-left screen x of the actor's 24 x 32 frame. The foot point used for cells and hits is (x
     * + 12, y + 32).
     */
    short[] actorX;
    short[] actorY;
    /**
     * Pixel offset 0..15 of the foot point inside its cell column, set by computeCell.
     */
    byte[] actorColumn;
    /**
     * Pixel offset 0..19 of the foot point inside its cell row, set by computeCell.
     */
    byte[] actorRow;
    /**
     * Animation frame: 0 standing, 1 and 2 walking or jumping, 3 and 4 strikes, 5 while hit, down
     * or sliding, 6 lying, 7 throwing.
     */
    short[] actorFrame;
    /**
     * Ticks in the current state, capped at 16. Most timed steps compare it with values from 1 to
     * 15.
     */
    byte[] actorStateTicks;
    /**
     * Behaviour state: 0 idle, 1..4 walk left, right, up and down, 5 attack, 6 jump, 7 hit, 8
     * knocked down, 9 dying, 10 sliding down, 11 sinking, 12 dropping off screen. Each change is
     * paired with a reset of actorStateTicks.
     */
    byte[] actorState;
    boolean[] actorFacingLeft;
    boolean[] actorVisible;
    /**
     * Throwing mode: the attack throws a projectile from actorStock instead of striking.
     */
    boolean[] actorHasBonus;
    /**
     * Throws left, capped at 10 for the player. Enemies with the bonus start with 5 and drop the
     * remainder as a kind 1 item when they die.
     */
    byte[] actorStock;
    /**
     * Walk animation counter, cycling 1..4.
     */
    byte[] actorAnimTicks;
    byte[] actorLastCell;
    /**
     * Cell index at the moment a jump or fall starts. In the same tick it is overwritten with that
     * cell's kind, which selects the jump arc.
     */
    byte[] actorCell;
    /**
     * Result of canMove at the start of a jump or knockdown. It decides whether the arc changes
     * rows.
     */
    boolean[] actorCanMove;
    /**
     * True when the foot point lies in the top buffer's half (column under 8 after scroll), false
     * for the middle buffer.
     */
    boolean[] actorTopLayer;
    /**
     * Enemy behaviour mode in updateActorAi: 0 re-evaluate, 2 chase, 3 keep distance for throwing,
     * 4 attack once, 5 walk around an overhead cell, 6 back away.
     */
    byte[] actorAiMode;
    /**
     * Marks an enemy on a flanking approach, so other enemies do not flank at the same time.
     */
    boolean[] actorChasing;
    /**
     * Enemies spawn unlocked off screen, walk in, and lock once fully inside. Only locked actors
     * are clamped to the screen and get cell handling in applyAction.
     */
    boolean[] actorLocked;
    /**
     * Direction of the last knockback. Knockdown arcs and dying slides move right when it is true.
     */
    boolean[] actorPushedRight;
    boolean[] actorScored;
    /**
     * Foot line at take-off, used as the depth of a jumping actor in drawGame.
     */
    short[] actorTakeoffY;
    /**
     * Ticks spent in AI mode 6. At 30 the enemy returns to mode 0.
     */
    byte[] actorIdleTicks;
    /**
     * One 16 x 20 sprite per tile code of the current tile set. Entries 0..5 also serve as
     * overlays for cell kinds in drawBlocks.
     */
    SpriteAnimation[] blockSprites = null;
    /**
     * Three level buffers of 32 cells, each 4 rows of 8 columns. top is the left screen half, mid
     * the right half, and bottom the half about to scroll in. Codes pick tile images and kinds
     * decide collisions: 0 and 8 are free floor, 1 blocks, 2 and 10 sink, 9 switches sequences,
     * and 3 to 7 are handled case by case in applyAction.
     */
    byte[] topCellCodes = new byte[32];
    byte[] midCellCodes = new byte[32];
    byte[] topCellKinds = new byte[32];
    byte[] midCellKinds = new byte[32];
    byte[] bottomCellCodes = new byte[32];
    byte[] bottomCellKinds = new byte[32];
    /**
     * For each pixel column 0..15, the row offset that counts as crossing a ledge cell. Mirrored
     * cells index it with 15 - column.
     */
    byte[] jumpThresholds = {0, 0, 0, 0, 5, 7, 8, 9, 10, 12, 13, 14, 18, 18, 18, 18};
    /**
     * Row ids into resource /s, one per 128 px half, built by buildSequence from the level file.
     */
    byte[] levelSequence;
    /**
     * Row ids for a random side sequence. Its last entry is the definition's closing row.
     */
    byte[] randomSequence;
    /**
     * Set on each update while every enemy is finished and the level goes on. drawGame then
     * scrolls when the player moves past x 88.
     */
    boolean scrollActive = false;
    /**
     * Scroll offset added to buffer x when drawing. It starts at 0 and moves down by 8, or by the
     * player's step, while a half scrolls in.
     */
    byte scrollX = 0;
    /**
     * Fixed row ids from the level file, in order.
     */
    byte[] tileCodes;
    /**
     * One entry per block spec: the tile position it is inserted before, the min and max count,
     * and the number of choices in tileChoices.
     */
    byte[][] blockSpecs;
    byte[][] tileChoices;
    /**
     * One entry per definition: [0] tile position, rebased to a sequence position by
     * buildSequence; [1] tile set; [2] and [3] min and max random length; [4] closing row; [5]
     * option count, set to -1 once the definition is used.
     */
    byte[][] levelDefs;
    byte[][] levelOptions;
    /**
     * Sequence row the player left when a random level began. startSequenceLevel resumes there.
     */
    byte startLevel;
    Image backgroundImage;
    Image groundImage;
    Image titleImage;
    Image gameOverImage;
    /**
     * Image slots filled by loadImages. loadResources and loadSprites read fixed slot numbers from
     * it.
     */
    public Image[] spriteImages = new Image[71];
    /**
     * Per slot, whether loadImages should decode it. releaseImages sets every flag to true, and
     * slots without data are cleared.
     */
    public boolean[] spriteLoaded = new boolean[71];

    /**
     * Probes for the byte store without creating it, and closes it again at once. Any open failure
     * counts as absent.
     */
    private boolean storeExists(int id) {
        RecordStore store;
        try {
            store = RecordStore.openRecordStore("ByteStorage" + id, false);
        } catch (Exception e) {
            return false;
        }

        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }

        return true;
    }

    /**
     * Deletes the byte store with the given id if it exists, and ignores any failure.
     */
    private void deleteStore(int id) {
        if (!this.storeExists(id)) {
            return;
        }

        try {
            RecordStore store = RecordStore.openRecordStore("ByteStorage" + id, false);
            if (store.getNumRecords() == 1) {
                store.deleteRecord(1);
            }

            store.closeRecordStore();
            RecordStore.deleteRecordStore("ByteStorage" + id);
        } catch (Exception e) {
        }

    }

    /**
     * Returns record 1 of the byte store. On any failure, including a missing store, it returns a
     * one-byte array holding 0, so callers must check the length before reading more.
     */
    private byte[] readStore(int id) {
        RecordStore store = null;
        byte[] record;
        try {
            store = RecordStore.openRecordStore("ByteStorage" + id, false);
            record = store.getRecord(1);
        } catch (Exception e) {
            record = new byte[1];
            record[0] = 0;
        }

        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }

        return record;
    }

    /**
     * Writes data as record 1 of ByteStorage<id>, creating the store if needed. Returns 0 on
     * success, 1 on error and 2 when space is short.
     */
    private int writeStore(byte[] data, int id) {
        return this.writeStoreRecord(data, id, -1, false);
    }

    /**
     * An empty store gets a one-byte placeholder record, so that setRecord(1) has a target. If the
     * real write does not happen, created stays true and the new store is deleted after closing,
     * so no placeholder store is left behind.
     */
    private int writeStoreRecord(byte[] data, int id, int recordId, boolean append) {
        int result = 0;
        RecordStore store = null;
        boolean created = false;

        try {
            store = RecordStore.openRecordStore("ByteStorage" + id, true);
            if (store.getNumRecords() < 1) {
                store.addRecord(data, 0, 1);
                created = true;
            }

            // Requires twice the data length to be free; otherwise the result is 2 and nothing is
            // written.
            if (store.getSizeAvailable() < data.length * 2) {
                result = 2;
            } else {
                store.setRecord(1, data, 0, data.length);
                created = false;
            }
        } catch (Exception e) {
            if (e.getMessage() != null
                    && e.getMessage().compareTo("javax/microeditions/rms/RecordStoreNotFoundException") == 0) {
                result = 2;
            } else {
                result = 1;
            }
        }

        if (store != null) {
            try {
                store.closeRecordStore();
                if (created) {
                    this.deleteStore(id);
                }
            } catch (Exception e) {
            }
        }

        return result;
    }

    /**
     * Reads record number id of BooleanStorage<id>, where a stored 0 byte means true. A missing
     * store or record, or a short record, makes every flag true.
     */
    private boolean[] readBooleanStore(int id, int count) {
        boolean[] values = new boolean[count];

        try {
            RecordStore store = RecordStore.openRecordStore("BooleanStorage" + id, false);
            byte[] record = store.getRecord(id);

            for (int i = 0; i < count; ++i) {
                if (record[i] == 0) {
                    values[i] = true;
                }
            }

            store.closeRecordStore();
        } catch (Exception e) {
            for (int i = 0; i < count; ++i) {
                values[i] = true;
            }
        }

        return values;
    }

    /**
     * Stores the flags as bytes, true as 0 and false as 1, in record number id. It adds
     * placeholder records until one exists, and ignores errors.
     */
    private void writeBooleanStore(boolean[] values, int id) {
        byte[] data = new byte[values.length];

        for (int i = 0; i < values.length; ++i) {
            data[i] = (byte) (values[i] ? 0 : 1);
        }

        try {
            RecordStore store = RecordStore.openRecordStore("BooleanStorage" + id, true);

            while (store.getNumRecords() < 1) {
                store.addRecord(data, 0, 1);
            }

            store.setRecord(id, data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
        }

    }

    /**
     * Reads /<language>.lng. The first two bytes are a little-endian total length that includes
     * themselves. langData is set only when one read returns all the remaining bytes; otherwise it
     * keeps its old value.
     */
    private void loadLanguage(String language) {
        try {
            InputStream in = this.getClass().getResourceAsStream("/" + language + ".lng");
            byte[] header = new byte[2];
            in.read(header, 0, 2);
            // (b + 256) % 256 turns a signed byte into 0..255. Header bytes 0x10, 0x02 give 0x0210
            // = 528, so 526 data bytes are read.
            int length = ((header[1] + 256) % 256 << 8 | (header[0] + 256) % 256) - 2;
            byte[] data = new byte[length];
            if (in.read(data) == length) {
                langData = data;
            }
            in.close();
        } catch (Exception e) {
        }

    }

    /**
     * Looks up a text id in langData. Byte 0 is the encoding, and little-endian 16-bit offsets
     * follow from byte 1. Text id n spans offset entries n + 1 and n + 2, measured from the start
     * of langData.
     */
    public static String getText(int id) {
        if (langData == null) {
            return "null";
        }
        // For id 0 the offset is 2, so the start comes from bytes 3..4 and the end from bytes
        // 5..6.
        ++id;
        int offset = id * 2;
        if (offset >= 0 && offset < langData.length) {
            int end = (langData[offset + 4] + 256) % 256 << 8 | (langData[offset + 3] + 256) % 256;
            int start = (langData[offset + 2] + 256) % 256 << 8 | (langData[offset + 1] + 256) % 256;
            byte[] text = new byte[end - start];
            System.arraycopy(langData, start, text, 0, text.length);
            // Encoding 0 reads one byte per char, 1 reads little-endian UTF-16 pairs, and 2 reads
            // modified UTF-8. Any other value, or bad UTF-8, returns null. Each form turns
            // carriage returns into line feeds.
            switch (langData[0]) {
                case 0:
                    return (new String(text, 0, text.length)).replace('\r', '\n');
                case 1: {
                    StringBuffer buffer = new StringBuffer(text.length / 2);

                    for (int i = 0; i < text.length - 1; i += 2) {
                        buffer.append((char) ((text[i + 1] + 256) % 256 << 8 | (text[i] + 256) % 256));
                    }

                    return buffer.toString().replace('\r', '\n');
                }
                case 2: {
                    byte[] utf = new byte[text.length + 2];
                    // readUTF expects a big-endian 2-byte length before the bytes, so the text is
                    // copied behind such a header.
                    utf[0] = (byte) (text.length >>> 8);
                    utf[1] = (byte) text.length;
                    System.arraycopy(text, 0, utf, 2, text.length);

                    try {
                        return (new DataInputStream(new ByteArrayInputStream(utf))).readUTF().replace('\r', '\n');
                    } catch (Exception e) {
                        break;
                    }
                }
                default:
                    break;
            }

            return null;
        }
        // Ids whose offset lies outside langData give an empty string.
        return "";
    }

    protected void startApp() {
        // Only the first start shows title screen 1. A start after a pause keeps the current
        // screen.
        if (this.screenId == -1) {
            this.changeScreen(1);
        }

    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // Tells the platform the MIDlet has ended. The exit command calls it directly.
        this.notifyDestroyed();
    }

    /**
     * Ignores commands from screens that are no longer current. List selection resolves to the
     * command word stored in menuIds. Other commands carry their target in the priority field,
     * masked to 14 bits.
     */
    public void commandAction(Command command, Displayable displayable) {
        // An alert shown by showScreen, or a screen already replaced, arrives here with another
        // Displayable and is dropped.
        if (displayable != this.currentDisplay) {
            return;
        }

        if (command == List.SELECT_COMMAND) {
            if (this.menuList.getSelectedIndex() > -1) {
                // The selected entry's index picks the command word that buildScreen stored for
                // it.
                this.handleCommand(((Integer) this.menuIds.elementAt(this.menuList.getSelectedIndex())).intValue() & 0x3fff, false);
            }
        } else {
            this.handleCommand(command.getPriority() & 0x3fff, command.getCommandType() == Command.BACK);
        }

    }

    /**
     * Creates the screen for id by scanning every pair of screenTable. It applies, in table order,
     * each pair whose extra has id in its low 10 bits. Returns null when no pair creates a screen.
     */
    private Displayable buildScreen(int id) {
        Displayable screen = null;
        Item item = null;

        for (int i = 0; i < this.screenTable.length; i += 2) {
            int entry = this.screenTable[i];
            int extra = this.screenTable[i + 1];
            if (id == (extra & S_ID)) {
                switch (entry & S_TYPE) {
                    case F_GAME:
                        // GameCanvas gets entry >>> 14, and a word that joins the flag bits 10..13
                        // of extra with bits 4..13 of entry.
                        screen = new GameCanvas(this, entry >>> 14, extra & 0x3c00 | entry >> 4 & 0x3ff);
                        screen.setCommandListener(this);
                        this.currentScreenRecord = entry;
                        break;
                    case F_FORM:
                        // The form title is the text id in bits 4..13 of entry.
                        this.infoForm = new Form(getText(entry >> 4 & 0x3ff));
                        screen = this.infoForm;
                        screen.setCommandListener(this);
                        this.currentScreenRecord = entry;
                        break;
                    case F_MENU: {
                        int listType;
                        // Maps the table's list kind to List constants: 1 becomes IMPLICIT, 2
                        // becomes EXCLUSIVE, 3 becomes MULTIPLE. applyScreen and
                        // leaveScreen remember the selection only for kind 1.
                        switch (entry >> 4 & 0xf) {
                            case 1:
                                listType = List.IMPLICIT;
                                break;
                            case 2:
                                listType = List.EXCLUSIVE;
                                break;
                            case 3:
                                listType = List.MULTIPLE;
                                break;
                            default:
                                listType = 0;
                                break;
                        }

                        // Bits 8..17 of entry give the list title's text id, above the 4-bit list
                        // kind.
                        this.menuList = new List(getText(entry >> 8 & 0x3ff), listType);
                        this.menuIds = new Vector();
                        screen = this.menuList;
                        screen.setCommandListener(this);
                        this.currentScreenRecord = entry;
                        break;
                    }
                    case C_ADDCOMMAND: {
                        int commandType;
                        // The top 12 bits of extra choose the command type: 1 gives Command.BACK;
                        // anything else gives Command.SCREEN.
                        switch (extra >>> 20) {
                            case 1:
                                commandType = Command.BACK;
                                break;
                            default:
                                commandType = Command.SCREEN;
                                break;
                        }

                        // The command priority carries its target: bits 0..9 from entry bits
                        // 14..23, flags 10..13 from extra, and entry's top byte above bit 13.
                        // commandAction masks it to 14 bits. So extra flag 0x400 with target 9
                        // arrives as 0x409, and handleCommand pushes the current screen and opens
                        // screen 9.
                        screen.addCommand(new Command(getText(entry >> 4 & 0x3ff), commandType,
                                entry >>> 24 << 13 | extra & 0x3c00 | entry >> 14 & 0x3ff));
                        break;
                    }
                    case C_ADDITEM:
                        // Text goes to the form if one exists, otherwise to the list. leaveScreen
                        // nulls whichever one the previous screen used, so old ones are not
                        // filled.
                        if (this.infoForm != null) {
                            this.infoForm.append(getText(entry >> 4 & 0x3ff));
                            break;
                        }
                        if (this.menuList != null) {
                            this.menuList.append(getText(entry >> 4 & 0x3ff), null);
                            // The stored word has the same layout as a command priority: the
                            // target in bits 0..9 and the flags from extra in bits 10..13.
                            this.menuIds.addElement(new Integer(entry >> 14 & 0x3ff | extra & 0x3c00));
                        }
                        break;
                    case C_SETALERT: {
                        Alert alert = new Alert(getText(entry >> 4 & 0x3ff));
                        // The alert for screen 8 adds a line built from two characters of a fixed
                        // stamp, then the MIDlet-Version property and texts 1 and 51.
                        if (id == 8) {
                            char[] stamp = "08/03/05 13:57:21".toCharArray();
                            alert.setString("(c) 20" + stamp[6] + stamp[7] + " " + getText(entry >> 14 & 0x3ff) + "\n"
                                    + getText(1) + "\n" + this.getAppProperty("MIDlet-Version") + "\n\n" + getText(51));
                        } else {
                            alert.setString(getText(entry >> 14 & 0x3ff));
                        }

                        // The top byte of entry gives the timeout in units of 50 ms. A value of 0
                        // means Alert.FOREVER.
                        int timeout = (entry >>> 24) * 50;
                        alert.setTimeout(timeout == 0 ? Alert.FOREVER : timeout);
                        screen = alert;
                        break;
                    }
                    case I_CREATEIMAGE:
                        if (this.infoForm != null) {
                            switch (entry >> 14 & 0x3ff) {
                                default:
                                    item = new ImageItem(getText(entry >> 4 & 0x3ff), null, Item.LAYOUT_DEFAULT, getText(extra >> 14 & 0x3ff));
                                    this.infoForm.append(item);
                                    break;
                            }
                        }
                        break;
                    case I_CREATETEXTITEM:
                        if (this.infoForm != null) {
                            item = new StringItem(getText(entry >> 4 & 0x3ff), getText(extra >> 14 & 0x3ff), Item.PLAIN);
                            this.infoForm.append(item);
                        }
                        break;
                    case I_ADDCOMMAND:
                        // Item commands attach only after an item pair. Here the top bits value 2
                        // gives Command.OK, which screen commands lack.
                        if (item != null) {
                            int commandType;
                            switch (extra >>> 20) {
                                case 1:
                                    commandType = Command.BACK;
                                    break;
                                case 2:
                                    commandType = Command.OK;
                                    break;
                                default:
                                    commandType = Command.SCREEN;
                                    break;
                            }

                            item.addCommand(new Command(getText(entry >> 4 & 0x3ff), commandType,
                                    entry >>> 24 << 13 | extra & 0x3c00 | entry >> 14 & 0x3ff));
                        }
                        break;
                    default:
                        break;
                }

                // Every matching pair after an item registers this MIDlet as that item's listener
                // again.
                if (item != null) {
                    item.setItemCommandListener(this);
                }
            }
        }

        return screen;
    }

    /**
     * Shows a screen without leaving the current one. screenId, the stack and currentDisplay stay
     * unchanged, and neither leaveScreen nor applyScreen runs.
     */
    private void showScreen(int id) {
        Display.getDisplay(this).setCurrent(this.buildScreen(id));
    }

    /**
     * Item commands count only while the current screen is a Form. The check matches by class name
     * and accepts two implementation class names.
     */
    public void commandAction(Command command, Item item) {
        if (this.currentDisplay.getClass().getName().equals("javax.microedition.lcdui.Form")
                || this.currentDisplay.getClass().getName().equals("com.siemens.mp.lcdui.Form")) {
            this.handleCommand(command.getPriority() & 0x3fff, false);
        }

    }

    /**
     * Linear search of stateEntries by the id held above the low 8 bits. Returns -1 when the id is
     * absent.
     */
    private int findStateIndex(int id) {
        for (int i = 0; i < this.stateEntries.size(); ++i) {
            if (((Integer) this.stateEntries.elementAt(i)).intValue() >>> 8 == id) {
                return i;
            }
        }

        return -1;
    }

    private void setState(int id, int value) {
        // The value must fit in 0..255, or it spills into the id bits. setState(3, 2) stores
        // 0x302.
        int packed = value | id << 8;
        int index = this.findStateIndex(id);
        if (index == -1) {
            this.stateEntries.addElement(new Integer(packed));
        } else {
            this.stateEntries.setElementAt(new Integer(packed), index);
        }

    }

    /**
     * Screens never stored read as 0, the first list entry.
     */
    private int getState(int id) {
        int index = this.findStateIndex(id);
        if (index == -1) {
            return 0;
        }
        return ((Integer) this.stateEntries.elementAt(index)).intValue() & 0xff;
    }

    public void pushScreen(int id) {
        // Called for S_BACK commands before the new screen is shown.
        this.screenStack.addElement(new Integer(id));
    }

    /**
     * Requires a prior push, because Vector.lastElement throws on an empty stack.
     */
    private int popScreen() {
        int id = ((Integer) this.screenStack.lastElement()).intValue();
        this.screenStack.removeElement(this.screenStack.lastElement());
        return id;
    }

    public void changeScreen(int id) {
        // leaveScreen runs while screenId still names the old screen, so its selection and options
        // are saved under the right id.
        this.leaveScreen();
        this.screenId = id;
        this.applyScreen();
    }

    /**
     * The loading flag makes applyScreen show loading screen 13 first and start
     * StateUpdateThread. The requested id is kept in nextScreen.
     */
    public void switchScreen(int id, boolean loading) {
        this.leaveScreen();
        this.loading = loading;
        this.nextScreen = id;
        // screenId is set to the target as well, but applyScreen replaces it with 13 while
        // loading.
        this.screenId = id;
        this.applyScreen();
    }

    public void setInputMode(int mode) {
        this.resetHook();
        // Mode 200 is normal play and mode 201 the pause overlay. onTick, handleKey and
        // paintScreen all branch on it.
        this.inputMode = mode;
        this.releaseResourcesHook();
    }

    /**
     * Slot 0 is the player and slots 1..10 are enemy actors. Player defaults: no sprite set (-1),
     * health 1000, visible, locked, on the top half.
     */
    public void initActors() {
        // There are no enemies until spawnActors sets actorCount.
        this.actorCount = 0;
        this.actorSprite = new byte[11];
        this.actorSprite[0] = -1;
        this.actorHealth = new short[11];
        this.actorHealth[0] = 1000;
        this.actorMaxHealth = new short[11];
        this.actorMaxHealth[0] = 1000;
        this.actorX = new short[11];
        this.actorY = new short[11];
        this.actorColumn = new byte[11];
        this.actorRow = new byte[11];
        this.actorFrame = new short[11];
        this.actorFrame[0] = 0;
        this.actorStateTicks = new byte[11];
        this.actorStateTicks[0] = 0;
        this.actorState = new byte[11];
        this.actorState[0] = 0;
        this.actorFacingLeft = new boolean[11];
        this.actorFacingLeft[0] = false;
        this.actorVisible = new boolean[11];
        this.actorVisible[0] = true;
        this.actorHasBonus = new boolean[11];
        this.actorHasBonus[0] = false;
        this.actorStock = new byte[11];
        this.actorStock[0] = 0;
        this.actorAnimTicks = new byte[11];
        this.actorAnimTicks[0] = 0;
        this.actorLastCell = new byte[11];
        this.actorLastCell[0] = 0;
        this.actorCell = new byte[11];
        this.actorCell[0] = 0;
        this.actorCanMove = new boolean[11];
        this.actorCanMove[0] = false;
        this.actorTopLayer = new boolean[11];
        this.actorTopLayer[0] = true;
        this.actorAiMode = new byte[11];
        this.actorChasing = new boolean[11];
        this.actorLocked = new boolean[11];
        // The player starts locked, so screen clamping applies from the first update.
        this.actorLocked[0] = true;
        this.actorPushedRight = new boolean[11];
        this.actorPushedRight[0] = true;
        this.actorScored = new boolean[11];
        this.actorScored[0] = false;
        this.actorTakeoffY = new short[11];
        this.actorTakeoffY[0] = 0;
        this.actorIdleTicks = new byte[11];
        this.actorIdleTicks[0] = 0;
    }

    /**
     * Decides whether a jump from cell in the given direction has a landing place. Cells are 4
     * rows of 8 per half. ±9 and ±7 are the diagonal neighbours one row down or up. At columns 7
     * and 0 the neighbour lies in the other half's array, reached with ±1 or ±15. Returns false
     * for cells 32 and above, and for a jump down from the bottom row (cells 24..31).
     */
    public boolean canMove(int cell, int actor, boolean leftward) {
        if (cell >= 32) {
            return false;
        }
        // Refreshes actorTopLayer and the column and row offsets read below.
        this.computeCell(actor);
        if (!leftward) {
            byte type = this.cellType(actor);
            // Near the right screen edge, a rightward jump from a raised kind (3, 7 or 8) has
            // nowhere to land.
            if (this.actorX[actor] + 12 > 160 && (type == 8 || type == 3 || type == 7)) {
                return false;
            }

            // From a flat kind (0, 4 or 6), the landing cell is one row up and one column right
            // (cell - 7), and it must be raised (3, 8 or 10).
            if (this.actorTopLayer[actor] ? this.topCellKinds[cell] == 6 || this.topCellKinds[cell] == 4 || this.topCellKinds[cell] == 0 : this.midCellKinds[cell] == 6 || this.midCellKinds[cell] == 4 || this.midCellKinds[cell] == 0) {
                // An actor left of x 144 in column 7 looks into the other buffer's column 0, one
                // row up.
                if (cell % 8 == 7 && this.actorX[actor] < 144) {
                    if (this.actorTopLayer[actor]) {
                        return this.midCellKinds[cell - 15] == 3 || this.midCellKinds[cell - 15] == 8 || this.midCellKinds[cell - 15] == 10;
                    }
                    return this.topCellKinds[cell - 15] == 3 || this.topCellKinds[cell - 15] == 8 || this.topCellKinds[cell - 15] == 10;
                }

                if (this.actorTopLayer[actor]) {
                    return this.topCellKinds[cell - 7] == 3 || this.topCellKinds[cell - 7] == 8 || this.topCellKinds[cell - 7] == 10;
                }
                return this.midCellKinds[cell - 7] == 3 || this.midCellKinds[cell - 7] == 8 || this.midCellKinds[cell - 7] == 10;
            }

            // From raised kind 7 or 8 above the bottom row, the landing cell is one row down and
            // one column right (cell + 9), and it must be flat (6, 0 or 2).
            if (cell < 24 && (this.actorTopLayer[actor] ? this.topCellKinds[cell] == 7 || this.topCellKinds[cell] == 8 : this.midCellKinds[cell] == 7 || this.midCellKinds[cell] == 8)) {
                // In column 7 the down-right neighbour is the other buffer's column 0, one row
                // down (cell + 1).
                if (cell % 8 == 7 && this.actorX[actor] < 160) {
                    if (this.actorTopLayer[actor]) {
                        return this.midCellKinds[cell + 1] == 6 || this.midCellKinds[cell + 1] == 0 || this.midCellKinds[cell + 1] == 2;
                    }
                    return this.topCellKinds[cell + 1] == 6 || this.topCellKinds[cell + 1] == 0 || this.topCellKinds[cell + 1] == 2;
                }

                if (this.actorTopLayer[actor]) {
                    return this.topCellKinds[cell + 9] == 6 || this.topCellKinds[cell + 9] == 0 || this.topCellKinds[cell + 9] == 2;
                }
                return this.midCellKinds[cell + 9] == 6 || this.midCellKinds[cell + 9] == 0 || this.midCellKinds[cell + 9] == 2;
            }
        } else {
            byte type = this.cellType(actor);
            // Mirror of the rightward case: near the left edge a raised cell offers no landing.
            if (this.actorX[actor] + 12 < 16 && (type == 8 || type == 3 || type == 7)) {
                return false;
            }

            // Leftward from a flat kind, the landing cell is one row up and one column left (cell
            // - 9), and it must be raised (7, 8 or 10).
            if (this.actorTopLayer[actor] ? this.topCellKinds[cell] == 4 || this.topCellKinds[cell] == 6 || this.topCellKinds[cell] == 0 : this.midCellKinds[cell] == 4 || this.midCellKinds[cell] == 6 || this.midCellKinds[cell] == 0) {
                // In column 0 the up-left neighbour is the other buffer's column 7, one row up
                // (cell - 1).
                if (cell % 8 == 0) {
                    if (this.actorTopLayer[actor]) {
                        return this.midCellKinds[cell - 1] == 7 || this.midCellKinds[cell - 1] == 8 || this.midCellKinds[cell - 1] == 10;
                    }
                    return this.topCellKinds[cell - 1] == 7 || this.topCellKinds[cell - 1] == 8 || this.topCellKinds[cell - 1] == 10;
                }

                if (this.actorTopLayer[actor]) {
                    return this.topCellKinds[cell - 9] == 7 || this.topCellKinds[cell - 9] == 8 || this.topCellKinds[cell - 9] == 10;
                }
                return this.midCellKinds[cell - 9] == 7 || this.midCellKinds[cell - 9] == 8 || this.midCellKinds[cell - 9] == 10;
            }

            // Leftward from raised kind 3 or 8, the landing cell is one row down and one column
            // left (cell + 7), and it must be kind 4, 0 or 2.
            if (cell < 24 && (this.actorTopLayer[actor] ? this.topCellKinds[cell] == 3 || this.topCellKinds[cell] == 8 : this.midCellKinds[cell] == 3 || this.midCellKinds[cell] == 8)) {
                if (cell % 8 == 0) {
                    if (this.actorTopLayer[actor]) {
                        return false;
                    }
                    return this.topCellKinds[cell + 15] == 4 || this.topCellKinds[cell + 15] == 0 || this.topCellKinds[cell + 15] == 2;
                }

                if (this.actorTopLayer[actor]) {
                    return this.topCellKinds[cell + 7] == 4 || this.topCellKinds[cell + 7] == 0 || this.topCellKinds[cell + 7] == 2;
                }
                return this.midCellKinds[cell + 7] == 4 || this.midCellKinds[cell + 7] == 0 || this.midCellKinds[cell + 7] == 2;
            }
        }

        // Any other kind gives no row-changing jump, so the jump then stays on its row.
        return false;
    }

    /**
     * Maps the actor's foot point to a cell index and records the pixel offsets inside that cell.
     * Example: x 40, y 63 and scrollX 0 give column 52 / 16 = 3 with offset 4, and row (63 + 32 -
     * 70) / 20 = 1 with offset 5, so cell 8 + 3 = 11 in the top half.
     */
    public byte computeCell(int actor) {
        byte column = (byte) ((this.actorX[actor] + 12 - this.scrollX) / 16);
        byte rowBase = (byte) ((this.actorY[actor] + 32 - 70) / 20 * 8);
        this.actorColumn[actor] = (byte) ((this.actorX[actor] + 12 - this.scrollX) % 16);
        this.actorRow[actor] = (byte) ((this.actorY[actor] + 32 - 70) % 20);
        // Java division truncates toward zero, so feet just above y 70 still map to row 0, with a
        // negative offset that is clamped here to 0.
        if (this.actorColumn[actor] < 0) {
            this.actorColumn[actor] = 0;
        }

        if (this.actorRow[actor] < 0) {
            this.actorRow[actor] = 0;
        }

        // Row bases of 32 or more, with the foot line at y 150 or lower, are pulled back by 10.
        if (rowBase >= 32) {
            rowBase -= 10;
        }

        // Columns 8..15 belong to the middle buffer, and the flag chooses which kind array callers
        // read.
        if (column >= 8) {
            this.actorTopLayer[actor] = false;
            column -= 8;
        } else {
            this.actorTopLayer[actor] = true;
        }

        return (byte) (column + rowBase);
    }

    /**
     * Kind of the cell under the actor's feet in its buffer, or -1 when the index is outside
     * 0..31.
     */
    public byte cellType(int actor) {
        byte cell = this.computeCell(actor);
        if (cell >= 0 && cell < 32) {
            return this.actorTopLayer[actor] ? this.topCellKinds[cell] : this.midCellKinds[cell];
        }
        return -1;
    }

    /**
     * Kind one row up in the same buffer, or -1 on the top row.
     */
    byte cellAbove(int actor) {
        byte cell = this.computeCell(actor);
        if (cell - 8 < 0) {
            return -1;
        }
        return this.actorTopLayer[actor] ? this.topCellKinds[cell - 8] : this.midCellKinds[cell - 8];
    }

    /**
     * Kind one row down in the same buffer, or -1 on the bottom row.
     */
    public byte cellBelow(int actor) {
        byte cell = this.computeCell(actor);
        if (cell + 8 >= 32) {
            return -1;
        }
        return this.actorTopLayer[actor] ? this.topCellKinds[cell + 8] : this.midCellKinds[cell + 8];
    }

    /**
     * Kind one column to the left. In column 0 it reads column 7 of the same row in the other
     * buffer (cell + 7).
     */
    public byte cellLeft(int actor) {
        byte cell = this.computeCell(actor);
        if (cell % 8 == 0) {
            return this.actorTopLayer[actor] ? this.midCellKinds[cell + 7] : this.topCellKinds[cell + 7];
        }
        return this.actorTopLayer[actor] ? this.topCellKinds[cell - 1] : this.midCellKinds[cell - 1];
    }

    /**
     * Kind one column to the right. In column 7 it reads column 0 of the same row in the other
     * buffer (cell - 7).
     */
    public byte cellRight(int actor) {
        byte cell = this.computeCell(actor);
        if (cell % 8 == 7) {
            return this.actorTopLayer[actor] ? this.midCellKinds[cell - 7] : this.topCellKinds[cell - 7];
        }
        return this.actorTopLayer[actor] ? this.topCellKinds[cell + 1] : this.midCellKinds[cell + 1];
    }

    /**
     * Sequence row shown in the actor's half; the top buffer holds the row before sequenceIndex.
     */
    public byte sequenceRowFor(int actor) {
        if (this.actorTopLayer[actor]) {
            return (byte) (this.sequenceIndex - 1);
        }
        return (byte) this.sequenceIndex;
    }

    /**
     * Resolves a movement against the kind of the cell under the actor. The action names the step
     * just taken: 0 after moving up, 1 after down, 2 after left, 3 after right. The final switch
     * undoes that 4 px step when the cell blocks. Other actions, used after idling, landing,
     * knockdowns and slides, only trigger cell effects.
     */
    public void applyAction(int actor, int action) {
        this.playerCell = this.computeCell(actor);
        byte cell = this.cellType(actor);
        boolean blocked = false;
        // Unlocked enemies, and dying enemies from their fourth tick, skip all cell handling.
        if (actor > 0 && (!this.actorLocked[actor] || this.actorState[actor] == 9 && this.actorStateTicks[actor] >= 4)) {
            blocked = true;
        }

        boolean handled = true;
        int defIndex = 0;
        // Actors are kept between y 63 and, unless jumping, sinking or dropping, y 114. A clamped
        // actor skips cell handling on this call.
        if (this.actorY[actor] < 63) {
            this.actorY[actor] = 63;
            blocked = true;
        }

        short startY = this.actorY[actor];
        if (this.actorY[actor] + 32 > 146 && this.actorState[actor] != 6 && this.actorState[actor] != 11 && this.actorState[actor] != 12) {
            if (this.actorY[actor] > 114) {
                this.actorY[actor] = 114;
            }

            blocked = true;
        }

        // A slide (action 7) at the bottom edge nudges the actor 4 px off a kind 4 or 6 cell, and
        // otherwise ends the slide.
        if (action == 7 && startY >= 114) {
            cell = this.cellType(actor);
            if (cell == 4 && this.actorColumn[actor] + 12 >= 8) {
                this.actorX[actor] -= 4;
            } else if (this.actorState[actor] != 0) {
                this.actorState[actor] = 0;
                this.actorStateTicks[actor] = 0;
            }

            if (cell == 6 && this.actorColumn[actor] <= 8) {
                this.actorX[actor] += 4;
            } else if (this.actorState[actor] != 0) {
                this.actorState[actor] = 0;
                this.actorStateTicks[actor] = 0;
            }
        }

        if (!blocked) {
            switch (cell) {
                // Kind 1 falls through to the push-back switch, so it blocks in every direction.
                case 1:
                    break;
                // Sinking cells start state 11 while the foot is on screen. While the scroll
                // offset sits 2..12 px into a column, the left-edge test is skipped.
                case 2:
                case 10:
                    if (this.scrollX % 16 > -12 && this.scrollX % 16 < -2) {
                        if (this.actorX[actor] + 12 < 176 && this.actorState[actor] != 11) {
                            this.actorState[actor] = 11;
                            this.actorStateTicks[actor] = 0;
                        }
                        return;
                    }
                    if (this.actorX[actor] + 12 < 176 && this.actorX[actor] + 12 > 3 && this.actorState[actor] != 11) {
                        this.actorState[actor] = 11;
                        this.actorStateTicks[actor] = 0;
                    }
                    return;
                // Kind 3: once the row offset passes this column's threshold, a step starts a
                // slide (state 10). After an up step, a right step or action 5, the actor is
                // instead nudged down or left.
                case 3:
                    if (this.actorRow[actor] >= this.jumpThresholds[this.actorColumn[actor]]) {
                        if (action != 3 && action != 0 && action != 5) {
                            if ((this.actorX[0] != -11 && this.actorX[0] != -15 || this.cellBelow(0) != 4 || this.scrollX % 16 != -12) && this.actorState[actor] != 10) {
                                this.actorState[actor] = 10;
                                this.actorStateTicks[actor] = 0;
                            }
                            return;
                        }

                        if (this.actorRow[actor] >= 16) {
                            this.actorY[actor] += 4;
                            if (actor > 0) {
                                this.actorX[actor] -= 4;
                            }
                        }

                        if (this.actorColumn[actor] >= 12) {
                            this.actorX[actor] -= 4;
                            return;
                        }
                    }
                    return;
                // Kind 4: while the foot is above the threshold line, an up step is pushed back
                // down and a right step back left. Other steps start state 10, or state 12 on the
                // bottom row at the left edge. Enemies facing right jump off instead, and the
                // others step 4 px left.
                case 4:
                    if (this.actorRow[actor] <= this.jumpThresholds[this.actorColumn[actor]]) {
                        if (this.actorState[actor] != 8 && this.actorState[actor] != 9) {
                            switch (action) {
                                case 0:
                                    this.actorY[actor] += 4;
                                    break;
                                case 3:
                                    this.actorX[actor] -= 4;
                                    break;
                                default:
                                    if (this.actorX[0] == -11 && this.scrollX % 16 == -12) {
                                        if (this.playerCell / 8 >= 3) {
                                            if (this.actorState[actor] != 12) {
                                                this.actorState[actor] = 12;
                                                this.actorStateTicks[actor] = 0;
                                            }
                                            break;
                                        }
                                        if (this.actorState[actor] != 10) {
                                            this.actorState[actor] = 10;
                                            this.actorStateTicks[actor] = 0;
                                        }
                                        break;
                                    }
                                    if (this.actorState[actor] != 10) {
                                        this.actorState[actor] = 10;
                                        this.actorStateTicks[actor] = 0;
                                    }
                                    break;
                            }

                            if (actor > 0) {
                                if (!this.actorFacingLeft[actor]) {
                                    if (this.actorState[actor] != 6) {
                                        this.actorState[actor] = 6;
                                        this.actorStateTicks[actor] = 0;
                                    }
                                    return;
                                }

                                this.actorX[actor] -= 4;
                            }
                            return;
                        }

                        // In states 8 and 9 the actor is only pushed 4 px left.
                        this.actorX[actor] -= 4;
                        return;
                    }

                    // Below the threshold line a slide ends.
                    if (this.actorState[actor] == 10 && this.actorState[actor] != 0) {
                        this.actorState[actor] = 0;
                        this.actorStateTicks[actor] = 0;
                    }
                    return;
                // Kind 5 blocks like a wall while on screen. The exception is a down step or
                // action 4, which starts a drop: state 12 on the bottom row, state 10 above it.
                case 5:
                    if (this.actorX[actor] + 12 < 176) {
                        switch (action) {
                            case 0:
                                this.actorY[actor] += 4;
                                return;
                            case 1:
                            case 4:
                                if (this.playerCell / 8 >= 3) {
                                    if (this.actorState[actor] != 12) {
                                        this.actorState[actor] = 12;
                                        this.actorStateTicks[actor] = 0;
                                    }
                                    return;
                                }
                                if (this.actorState[actor] != 10) {
                                    this.actorState[actor] = 10;
                                    this.actorStateTicks[actor] = 0;
                                }
                                return;
                            case 2:
                                this.actorX[actor] += 4;
                                return;
                            case 3:
                                // A right step while scrolling is armed only disarms scrolling for
                                // this update, and the step stays.
                                if (this.scrollActive) {
                                    this.scrollActive = false;
                                    return;
                                }
                                this.actorX[actor] -= 4;
                                return;
                            default:
                                return;
                        }
                    }
                    return;
                // Kind 6 mirrors kind 4, with the threshold read from the other end and left and
                // right swapped.
                case 6:
                    if (this.actorRow[actor] <= this.jumpThresholds[15 - this.actorColumn[actor]]) {
                        if (this.actorState[actor] != 8 && this.actorState[actor] != 9) {
                            switch (action) {
                                case 0:
                                    this.actorY[actor] += 4;
                                    break;
                                case 2:
                                    this.actorX[actor] += 4;
                                    break;
                                default:
                                    if (this.actorState[actor] != 10) {
                                        this.actorState[actor] = 10;
                                        this.actorStateTicks[actor] = 0;
                                    }
                                    break;
                            }

                            if (actor > 0) {
                                if (this.actorFacingLeft[actor]) {
                                    if (this.actorState[actor] != 6) {
                                        this.actorState[actor] = 6;
                                        this.actorStateTicks[actor] = 0;
                                    }
                                    return;
                                }

                                this.actorX[actor] += 4;
                            }
                            return;
                        }

                        this.actorX[actor] += 4;
                        return;
                    }

                    if (this.actorState[actor] == 10 && this.actorState[actor] != 0) {
                        this.actorState[actor] = 0;
                        this.actorStateTicks[actor] = 0;
                    }
                    return;
                // Kind 7 mirrors kind 3, with the threshold read from the other end.
                case 7:
                    if (this.actorRow[actor] >= this.jumpThresholds[15 - this.actorColumn[actor]]) {
                        if (action != 2 && action != 0 && action != 5) {
                            if (this.actorState[actor] != 10) {
                                this.actorState[actor] = 10;
                                this.actorStateTicks[actor] = 0;
                            }
                            return;
                        }

                        if (this.actorRow[actor] >= 16) {
                            this.actorY[actor] += 4;
                            if (actor > 0) {
                                this.actorX[actor] += 4;
                            }
                        }

                        if (this.actorColumn[actor] <= 4) {
                            this.actorX[actor] -= 4;
                            return;
                        }
                    }
                    return;
                // Kind 9 is a switch for the player. In a random level any step returns to the
                // sequence (pendingAction 2). Otherwise a step starts the random level for this
                // row, unless that row's definition is already used, in which case the cell blocks
                // like kind 1.
                case 9:
                    if (actor == 0) {
                        switch (action) {
                            case 0:
                            case 1:
                            case 2:
                            case 3: {
                                if (this.randomLevel) {
                                    this.pendingAction = 2;
                                    break;
                                }
                                byte row = this.sequenceRowFor(0);
                                for (; defIndex < this.levelDefs.length; defIndex++) {
                                    if (row == this.levelDefs[defIndex][0] && this.levelDefs[defIndex][5] == -1) {
                                        handled = false;
                                        break;
                                    }
                                }
                                if (handled) {
                                    this.pendingAction = 1;
                                }
                                break;
                            }
                            default:
                                if (this.actorState[actor] == 10 && this.actorState[actor] != 0) {
                                    this.actorState[actor] = 0;
                                    this.actorStateTicks[actor] = 0;
                                }
                                break;
                        }
                        if (handled) {
                            return;
                        }
                    }
                    // For enemies, kind 9 only undoes the step like a wall.
                    if (actor > 0) {
                        switch (action) {
                            case 0:
                                this.actorY[actor] += 4;
                                if (actor > 0) {
                                    if (this.actorFacingLeft[actor]) {
                                        this.actorX[actor] -= 4;
                                        return;
                                    }
                                    this.actorX[actor] += 4;
                                }
                                return;
                            case 1:
                                this.actorY[actor] -= 4;
                                return;
                            case 2:
                                this.actorX[actor] += 4;
                                return;
                            case 3:
                                if (this.scrollActive) {
                                    this.scrollActive = false;
                                    return;
                                }
                                this.actorX[actor] -= 4;
                                return;
                            default:
                                return;
                        }
                    }
                    break;
                default:
                    return;
            }

            // Push-back for blocking kinds: each case reverses one 4 px step. An enemy pushed back
            // after moving up also moves 4 px along its facing.
            switch (action) {
                case 0:
                    this.actorY[actor] += 4;
                    if (actor > 0) {
                        if (this.actorFacingLeft[actor]) {
                            this.actorX[actor] -= 4;
                            break;
                        }
                        this.actorX[actor] += 4;
                    }
                    break;
                case 1:
                    this.actorY[actor] -= 4;
                    break;
                case 2:
                    this.actorX[actor] += 4;
                    break;
                case 3:
                    if (this.scrollActive) {
                        this.scrollActive = false;
                        break;
                    }
                    this.actorX[actor] -= 4;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Draws each cell of the three buffers side by side at x, x + 128 and x + 256, with scrollX
     * added, skipping columns outside -16..176. The tile image comes from the cell code; kinds
     * 2..7 and 10 then add an overlay sprite, and kind 9 adds a blinking image. Example: cell 13
     * (row 1, column 5) with scrollX -40 lands at y 90 and x 40, 168 and 296, and the last one is
     * skipped.
     */
    void drawBlocks(Graphics g) {
        byte[] codes = null;
        byte[] kinds = null;
        for (int row = 0; row < 4; ++row) {
            for (int column = 0; column < 8; ++column) {
                int cell = row * 8 + column;
                int x = column * 16 + this.scrollX;
                int y = 70 + row * 20;
                int layer = 0;
                while (layer < 3) {
                    switch (layer) {
                        case 0:
                            if (this.topCellCodes != null) {
                                codes = this.topCellCodes;
                            } else {
                                codes = null;
                            }
                            if (this.topCellKinds != null) {
                                kinds = this.topCellKinds;
                                break;
                            }
                            kinds = null;
                            break;
                        case 1:
                            if (this.midCellCodes != null) {
                                codes = this.midCellCodes;
                            } else {
                                codes = null;
                            }
                            if (this.midCellKinds != null) {
                                kinds = this.midCellKinds;
                                break;
                            }
                            kinds = null;
                            break;
                        case 2:
                            if (this.bottomCellCodes != null) {
                                codes = this.bottomCellCodes;
                            } else {
                                codes = null;
                            }
                            if (this.bottomCellKinds != null) {
                                kinds = this.bottomCellKinds;
                                break;
                            }
                            kinds = null;
                            break;
                        default:
                            break;
                    }

                    if (x >= -16 && x <= 176 && codes != null && kinds != null) {
                        if (this.blockSprites[codes[cell]] != null) {
                            this.blockSprites[codes[cell]].setOrigin(x, y);
                            this.blockSprites[codes[cell]].paint(g);
                        }

                        int overlay;
                        // Overlay number n draws blockSprites[n - 1]. The value 10 stands for the
                        // blinking image of kind 9.
                        switch (kinds[cell]) {
                            case 2:
                            case 10:
                                overlay = 1;
                                break;
                            case 3:
                                overlay = 2;
                                break;
                            case 4:
                                overlay = 3;
                                break;
                            case 5:
                                overlay = 4;
                                break;
                            case 6:
                                overlay = 5;
                                break;
                            case 7:
                                overlay = 6;
                                break;
                            case 9:
                                overlay = 10;
                                break;
                            default:
                                overlay = 0;
                                break;
                        }

                        if (overlay > 0 && overlay < 10 && this.blockSprites[overlay - 1] != null) {
                            this.blockSprites[overlay - 1].setOrigin(x, y);
                            this.blockSprites[overlay - 1].paint(g);
                        }

                        if (overlay == 10 && this.frameCounter > 3) {
                            g.drawImage(this.powerImage, x + 4, y + 2, 0);
                        }
                    }
                    layer++;
                    x += 128;
                }
            }
        }

    }

    /**
     * Scrolls the world when allowed, then draws the blocks, shadows and background. Next come
     * actors and items interleaved by foot line, then projectiles. Last is the HUD: health bars,
     * portraits, score, lives, stock, combo and status text.
     */
    void drawGame(Graphics g) {
        if (this.scrollActive) {
            // While the player is past screen x 88, the view scrolls 8 px per frame and every
            // actor and projectile shifts with it.
            if (this.actorX[0] + 12 > 88 && this.canScroll && !this.atLevelEnd) {
                this.scrolling = true;
                this.scrollX -= 8;

                for (int i = 0; i < this.actorCount; ++i) {
                    this.actorX[i] -= 8;
                }

                for (int i = 0; i < this.projectileCount; ++i) {
                    this.projectileX[i] -= 8;
                }
            } else {
                this.scrolling = false;
                this.canScroll = false;
            }

            // With automatic scrolling over, a player walking right, or early in a rightward jump,
            // at foot x 88 or more pushes the view instead of moving on screen.
            if (!this.scrolling && (this.actorState[0] == 2 || this.actorState[0] == 6 && !this.actorFacingLeft[0] && this.actorStateTicks[0] < 5) && this.actorX[0] + 12 >= 88) {
                this.popupX -= 4;
                // Walking moves the view 4 px. Jumps use the same horizontal step as the arc in
                // updateGame: 9 px from flat kinds, 6 px from raised ones, 7 px for a jump that
                // stays on its row. While scrollX is not positive, the player is moved back by the
                // same amount, so it keeps its screen x.
                if (this.actorState[0] != 6) {
                    this.actorX[0] -= 4;
                    this.scrollX -= 4;
                } else if (this.actorCanMove[0]) {
                    switch (this.actorCell[0]) {
                        case 0:
                        case 4:
                        case 6:
                            this.scrollX -= 9;
                            if (this.scrollX <= 0) {
                                this.actorX[0] -= 9;
                            }
                            break;
                        case 3:
                        case 7:
                        case 8:
                            this.scrollX -= 6;
                            if (this.scrollX <= 0) {
                                this.actorX[0] -= 6;
                            }
                            break;
                        default:
                            break;
                    }
                } else {
                    this.scrollX -= 7;
                    if (this.scrollX <= 0) {
                        this.actorX[0] -= 7;
                    }
                }

                // the byte scroll offset wraps to a positive value once a full row has passed
                if (this.scrollX > 0) {
                    this.advanceRows();
                    this.spawnActors();
                } else {
                    // While the half is still scrolling, the enemies shift by the same amount so
                    // they keep their place in the world.
                    for (int i = 1; i < this.actorCount; ++i) {
                        if (this.actorState[0] != 6) {
                            this.actorX[i] -= 4;
                        } else if (this.actorCanMove[0]) {
                            switch (this.actorCell[0]) {
                                case 0:
                                case 4:
                                case 6:
                                    this.actorX[i] -= 9;
                                    break;
                                case 3:
                                case 7:
                                case 8:
                                    this.actorX[i] -= 6;
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            this.actorX[i] -= 7;
                        }
                    }
                }
            }
        }

        if (!this.creatingScreen) {
            this.drawBlocks(g);
        }

        this.drawActors(g);
        // Index lists for a depth sort, in which lower foot lines are drawn later.
        byte[] actorOrder = new byte[this.actorCount];
        byte[] itemOrder = new byte[this.itemCount];

        for (int i = 0; i < actorOrder.length; ++i) {
            actorOrder[i] = (byte) i;
        }

        for (int i = 0; i < itemOrder.length; ++i) {
            itemOrder[i] = (byte) i;
        }

        int depth = 0;
        int otherDepth = 0;
        if (this.itemCount > 0) {
            // Bubble sort of item indices by itemY plus a per-kind depth: image width - 4 for kind
            // 0, 16 for kind 1, and image height - 4 for kind 2.
            for (int pass = 0; pass < this.itemCount; ++pass) {
                for (int j = 0; j < this.itemCount - 1; ++j) {
                    switch (this.itemType[itemOrder[j]]) {
                        case 0:
                            depth = this.spikeImage.getWidth() - 4;
                            break;
                        case 1:
                            depth = 16;
                            break;
                        case 2:
                            depth = this.trapImage.getHeight() - 4;
                            break;
                        default:
                            break;
                    }

                    switch (this.itemType[itemOrder[j + 1]]) {
                        case 0:
                            otherDepth = this.spikeImage.getWidth() - 4;
                            break;
                        case 1:
                            otherDepth = 16;
                            break;
                        case 2:
                            otherDepth = this.trapImage.getHeight() - 4;
                            break;
                        default:
                            break;
                    }

                    if (this.itemY[itemOrder[j]] + depth > this.itemY[itemOrder[j + 1]] + otherDepth) {
                        byte swap = itemOrder[j + 1];
                        itemOrder[j + 1] = itemOrder[j];
                        itemOrder[j] = swap;
                    }
                }
            }
        }

        // The same bubble sort for actors.
        if (this.actorCount > 1) {
            for (int pass = 0; pass < this.actorCount; ++pass) {
                for (int j = 0; j < this.actorCount - 1; ++j) {
                    // A jumping actor sorts by its take-off foot line (actorTakeoffY holds y+32
                    // at the start of the jump), so it does not pass in front of or behind others
                    // mid-air. Knocked-down actors (8, 9) use y+14.
                    if (this.actorState[actorOrder[j]] == 6) {
                        depth = this.actorTakeoffY[actorOrder[j]];
                    } else if (this.actorState[actorOrder[j]] != 9 && this.actorState[actorOrder[j]] != 8) {
                        depth = this.actorY[actorOrder[j]] + 32;
                    } else {
                        depth = this.actorY[actorOrder[j]] + 14;
                    }

                    int nextDepth;
                    if (this.actorState[actorOrder[j + 1]] == 6) {
                        nextDepth = this.actorTakeoffY[actorOrder[j + 1]];
                    } else if (this.actorState[actorOrder[j + 1]] != 9 && this.actorState[actorOrder[j + 1]] != 8) {
                        nextDepth = this.actorY[actorOrder[j + 1]] + 32;
                    } else {
                        nextDepth = this.actorY[actorOrder[j + 1]] + 14;
                    }

                    if (depth > nextDepth) {
                        byte swap = actorOrder[j + 1];
                        actorOrder[j + 1] = actorOrder[j];
                        actorOrder[j] = swap;
                    }
                }
            }
        }

        // Merges the two sorted lists, drawing whichever entry lies further back next; actors go
        // first on ties. Once one list is used up, -1 marks it, and the rest of the other list is
        // drawn in one go.
        int actorIndex = 0;
        int itemIndex = 0;
        g.drawImage(this.backgroundImage, 0, 0, 0);
        if (this.itemCount > 0) {
            for (int step = 0; step < this.actorCount + this.itemCount && (actorIndex != -1 || itemIndex != -1); ++step) {
                if (actorIndex == -1) {
                    for (int j = itemIndex; j < itemOrder.length; ++j) {
                        this.drawItem(g, itemOrder[j]);
                    }
                    break;
                }

                if (itemIndex == -1) {
                    for (int j = actorIndex; j < actorOrder.length; ++j) {
                        this.drawActor(g, actorOrder[j]);
                    }
                    break;
                }

                switch (this.itemType[itemOrder[itemIndex]]) {
                    case 0:
                        depth = this.spikeImage.getWidth() - 4;
                        break;
                    case 1:
                        depth = 16;
                        break;
                    case 2:
                        depth = this.trapImage.getHeight() - 4;
                        break;
                    default:
                        break;
                }

                int actorDepth;
                if (this.actorState[actorOrder[actorIndex]] == 6) {
                    actorDepth = this.actorTakeoffY[actorOrder[actorIndex]];
                } else if (this.actorState[actorOrder[actorIndex]] != 8 && this.actorState[actorOrder[actorIndex]] != 9) {
                    actorDepth = this.actorY[actorOrder[actorIndex]] + 32;
                } else {
                    actorDepth = this.actorY[actorOrder[actorIndex]] + 14;
                }

                if (actorDepth <= this.itemY[itemOrder[itemIndex]] + depth) {
                    this.drawActor(g, actorOrder[actorIndex]);
                    if (actorIndex < actorOrder.length - 1) {
                        ++actorIndex;
                    } else {
                        actorIndex = -1;
                    }
                } else {
                    this.drawItem(g, itemOrder[itemIndex]);
                    if (itemIndex < itemOrder.length - 1) {
                        ++itemIndex;
                    } else {
                        itemIndex = -1;
                    }
                }
            }
        } else {
            for (int j = 0; j < actorOrder.length; ++j) {
                this.drawActor(g, actorOrder[j]);
            }
        }

        for (int i = 0; i < this.projectileCount; ++i) {
            if (this.projectileFacingLeft[i]) {
                g.drawImage(this.projectileLeftImage, this.projectileX[i], this.projectileY[i], 0);
            } else {
                g.drawImage(this.projectileRightImage, this.projectileX[i], this.projectileY[i], 0);
            }
        }

        // HUD: the ground strip from y 150, and health bars of up to 82 px at y 200, the player's
        // at x 4 and the target's at x 90.
        g.drawImage(this.groundImage, 0, 150, 0);
        g.fillRect(4, 200, this.drawHealthBar(g, this.actorHealth[0], this.actorMaxHealth[0]), 2);
        if (this.targetActor != -1) {
            g.fillRect(90, 200, this.drawHealthBar(g, this.actorHealth[this.targetActor], this.actorMaxHealth[this.targetActor]), 2);
        }

        // Portraits: the player at (9, 160) and the target enemy at (145, 160), each with the
        // throwing overlay when in throwing mode.
        if (this.actorVisible[0]) {
            if (this.actorFacingLeft[0]) {
                this.leftPlayerSprite.setOrigin(9, 160);
                this.leftPlayerSprite.paint(g);
            } else {
                this.rightPlayerSprite.setOrigin(9, 160);
                this.rightPlayerSprite.paint(g);
            }

            if (this.actorHasBonus[0]) {
                this.drawActorSprite(g, this.actorFacingLeft[0], (short) 9, (short) 160, (byte) this.actorFrame[0], this.actorSprite[0]);
            }
        }

        if (this.targetActor > -1 && this.actorVisible[this.targetActor]) {
            if (this.actorFacingLeft[this.targetActor]) {
                this.leftEnemySprites[this.actorSprite[this.targetActor]].setOrigin(145, 160);
                this.leftEnemySprites[this.actorSprite[this.targetActor]].paint(g);
            } else {
                this.rightEnemySprites[this.actorSprite[this.targetActor]].setOrigin(145, 160);
                this.rightEnemySprites[this.actorSprite[this.targetActor]].paint(g);
            }

            if (this.actorHasBonus[this.targetActor]) {
                this.drawActorSprite(g, this.actorFacingLeft[this.targetActor], (short) 145, (short) 160, (byte) this.actorFrame[this.targetActor], this.actorSprite[this.targetActor]);
            }
        }

        // Negative lives show as 0.
        String livesText = this.lives >= 0 ? "" + this.lives : "0";
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        // Score and lives are drawn twice, first in black 1 px down and right, then in colour, to
        // form a shadow.
        g.setColor(0);
        g.drawString(this.score + "", 61, 33, 24);
        g.drawString("" + livesText, 46, 15, 20);
        g.setColor(16577282);
        g.drawString(this.score + "", 60, 32, 24);
        g.drawString("" + livesText, 45, 14, 20);
        this.drawStock(g);
        if (!this.overlayOpen) {
            this.drawCombo(g);
        }

        // Counts ticks after the game is lost, or after a sequence level ends with every enemy
        // finished. updateGame acts when the count reaches 30.
        if (this.lives < 0 || this.atLevelEnd && !this.randomLevel && this.finishedActors >= this.actorCount - 1) {
            ++this.gameOverTicks;
        }

        // The level banner hides everything else. After it, status text follows a priority: pause,
        // pending level change, then, on blinking frames, no lives left, level done or last level
        // done, and finally the scroll hint.
        if (this.showingTitle) {
            this.drawMessage(getText(36) + " " + this.levelNumber, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), g);
        } else {
            // High score text, shown once the game is over or the last level is done.
            if ((this.lives < 0 || this.levelNumber == -1) && this.score > this.highScore) {
                this.drawMessage(getText(48), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), g);
            }

            if (this.inputMode == 201) {
                this.drawStatusText(3, g);
            } else if (this.pendingAction > 0) {
                this.drawStatusText(0, g);
            } else if (this.frameCounter > 3) {
                if (this.lives < 0) {
                    this.drawStatusText(2, g);
                } else if (this.gameOverTicks > 0) {
                    if (this.levelNumber == -1) {
                        this.drawStatusText(5, g);
                    } else {
                        this.drawStatusText(6, g);
                    }
                } else if (this.scrollActive && !this.scrolling) {
                    this.drawStatusText(1, g);
                }
            }
        }

    }

    /**
     * Draws text centred on (88, 110) in a black box, with a 6 px horizontal margin, a 4 px
     * vertical margin and a coloured border. Width and height are rounded up to even values so
     * halving is exact. A text width of 63 gives 61, then 62, so the box starts at x 88 - 31 - 6 =
     * 51.
     */
    void drawMessage(String text, Font font, Graphics g) {
        g.setFont(font);
        int width = font.stringWidth(text) - 2;
        int height = font.getHeight();
        if ((width & 1) == 1) {
            ++width;
        }

        if ((height & 1) == 1) {
            ++height;
        }

        int x = 88 - width / 2 - 6;
        int y = 110 - height / 2 - 4;
        g.setColor(0);
        g.fillRect(x, y, width + 12, height + 8);
        g.setColor(16577282);
        g.drawRect(x - 1, y - 1, width + 1 + 12, height + 1 + 8);
        g.drawString(text, x + 6, y + 4, 20);
    }

    /**
     * The effect sprite frame depends on pose: pose 0 gives frame 2, pose 1 gives frame 1, pose 2
     * gives frame 3. Pose 5 gives frame 3, or frame 1 for sprite set 4. Other poses give -1 and
     * paint nothing. Offsets per sprite set place the effect on that set's hand.
     */
    void drawActorSprite(Graphics g, boolean facingLeft, short x, short y, byte pose, byte sprite) {
        int frame = -1;
        switch (pose) {
            case 0:
                frame = 2;
                break;
            case 1:
                frame = 1;
                break;
            // Pose 5 falls through to pose 2's frame for every set except set 4.
            case 5:
                if (sprite == 4) {
                    frame = 1;
                    break;
                }
            case 2:
                frame = 3;
                break;
            default:
                break;
        }

        int dx0;
        int dy0;
        int dx1;
        int dy1;
        int dx2;
        int dy2;
        int dx5;
        int dy5;
        switch (sprite) {
            case 0:
                dx0 = 3;
                dy0 = 15;
                dx1 = 7;
                dy1 = 8;
                dx2 = -2;
                dy2 = 15;
                dx5 = 2;
                dy5 = 8;
                break;
            case 1:
                dx0 = -2;
                dy0 = 10;
                dx1 = 6;
                dy1 = 9;
                dx2 = 1;
                dy2 = 12;
                dx5 = 0;
                dy5 = 9;
                break;
            case 2:
                dx0 = 5;
                dy0 = 10;
                dx1 = 3;
                dy1 = 13;
                dx2 = 5;
                dy2 = 12;
                dx5 = 0;
                dy5 = 10;
                break;
            case 3:
                dx0 = -3;
                dy0 = 11;
                dx1 = 9;
                dy1 = 11;
                dx2 = -8;
                dy2 = 10;
                dx5 = 0;
                dy5 = 8;
                break;
            case 4:
                dx0 = 3;
                dy0 = 14;
                dx1 = 8;
                dy1 = 13;
                dx2 = -1;
                dy2 = 15;
                dx5 = -3;
                dy5 = 7;
                break;
            default:
                dx0 = 3;
                dy0 = 15;
                dx1 = 7;
                dy1 = 8;
                dx2 = -3;
                dy2 = 12;
                dx5 = -7;
                dy5 = 10;
                break;
        }

        // Facing left mirrors the x offsets; the y offsets stay the same.
        if (facingLeft) {
            this.leftEffectSprite.setFrame(frame);
            switch (pose) {
                case 0:
                    this.leftEffectSprite.setOrigin(x - dx0, y + dy0);
                    break;
                case 1:
                    this.leftEffectSprite.setOrigin(x - dx1, y + dy1);
                    break;
                case 2:
                    this.leftEffectSprite.setOrigin(x - dx2, y + dy2);
                    break;
                case 5:
                    this.leftEffectSprite.setOrigin(x - dx5, y + dy5);
                    break;
                default:
                    break;
            }

            if (frame != -1) {
                this.leftEffectSprite.paint(g);
            }
        } else {
            this.rightEffectSprite.setFrame(frame);
            switch (pose) {
                case 0:
                    this.rightEffectSprite.setOrigin(x + dx0, y + dy0);
                    break;
                case 1:
                    this.rightEffectSprite.setOrigin(x + dx1, y + dy1);
                    break;
                case 2:
                    this.rightEffectSprite.setOrigin(x + dx2, y + dy2);
                    break;
                case 5:
                    this.rightEffectSprite.setOrigin(x + dx5, y + dy5);
                    break;
                default:
                    break;
            }

            if (frame != -1) {
                this.rightEffectSprite.paint(g);
            }
        }

    }

    /**
     * Draws the image from slot 70 under each actor as a shadow, offset by frame and facing from
     * the default (5, 31).
     */
    void drawActors(Graphics g) {
        for (int actor = 0; actor < this.actorCount; ++actor) {
            int dx = 5;
            int dy = 31;
            switch (this.actorFrame[actor]) {
                case 1:
                    if (this.actorFacingLeft[actor]) {
                        dx = 3;
                        break;
                    }
                    dx = 7;
                    break;
                case 2:
                    if (this.actorFacingLeft[actor]) {
                        dx = 7;
                        break;
                    }
                    dx = 3;
                    break;
                case 3:
                    if (this.actorFacingLeft[actor]) {
                        dx = 6;
                        break;
                    }
                    dx = 4;
                    break;
                case 4:
                    if (this.actorFacingLeft[actor]) {
                        dx = 9;
                        break;
                    }
                    dx = 1;
                    break;
                case 5:
                    dx = 1;
                    dy = 37;
                    break;
                case 7:
                    if (this.actorFacingLeft[actor]) {
                    }
                    dx = 6;
                    break;
                default:
                    break;
            }

            // For knocked-down and dying actors, the shadow moves over three ticks as they fall.
            if (this.actorState[actor] == 9 || this.actorState[actor] == 8) {
                switch (this.actorStateTicks[actor]) {
                    case 1:
                        dx = 1;
                        dy = 37;
                        break;
                    case 2:
                        dx = 3;
                        dy = 34;
                        break;
                    case 3:
                        dx = 5;
                        dy = 30;
                        break;
                    default:
                        break;
                }
            }

            // No shadow is drawn while sliding or sinking, on frame 6, or during a jump except on
            // frame 0.
            if (this.actorState[actor] != 10 && this.actorState[actor] != 11 && this.actorFrame[actor] != 6 && (this.actorState[actor] != 6 || this.actorFrame[actor] == 0)) {
                g.drawImage(this.playerImage, this.actorX[actor] + dx, this.actorY[actor] + dy, 0);
            }
        }

    }

    /**
     * Draws one actor at its frame and position, using its set's sprite, or the player sprite for
     * set -1. A sinking actor (state 11) uses paintClipped with ticks * 5, for example 25 on tick
     * 5. Throwing mode adds the effect sprite, except while sinking.
     */
    void drawActor(Graphics g, int actor) {
        if (this.actorVisible[actor]) {
            if (this.actorFacingLeft[actor]) {
                if (this.actorSprite[actor] == -1) {
                    this.leftPlayerSprite.setFrame(this.actorFrame[actor]);
                    this.leftPlayerSprite.setOrigin(this.actorX[actor], this.actorY[actor]);
                    if (this.actorState[actor] != 11) {
                        this.leftPlayerSprite.paint(g);
                    } else {
                        this.leftPlayerSprite.paintClipped(g, this.actorStateTicks[actor] * 5);
                    }
                } else {
                    this.leftEnemySprites[this.actorSprite[actor]].setFrame(this.actorFrame[actor]);
                    this.leftEnemySprites[this.actorSprite[actor]].setOrigin(this.actorX[actor], this.actorY[actor]);
                    if (this.actorState[actor] != 11) {
                        this.leftEnemySprites[this.actorSprite[actor]].paint(g);
                    } else {
                        this.leftEnemySprites[this.actorSprite[actor]].paintClipped(g, this.actorStateTicks[actor] * 5);
                    }
                }
            } else if (this.actorSprite[actor] == -1) {
                this.rightPlayerSprite.setFrame(this.actorFrame[actor]);
                this.rightPlayerSprite.setOrigin(this.actorX[actor], this.actorY[actor]);
                if (this.actorState[actor] != 11) {
                    this.rightPlayerSprite.paint(g);
                } else {
                    this.rightPlayerSprite.paintClipped(g, this.actorStateTicks[actor] * 5);
                }
            } else {
                this.rightEnemySprites[this.actorSprite[actor]].setFrame(this.actorFrame[actor]);
                this.rightEnemySprites[this.actorSprite[actor]].setOrigin(this.actorX[actor], this.actorY[actor]);
                if (this.actorState[actor] != 11) {
                    this.rightEnemySprites[this.actorSprite[actor]].paint(g);
                } else {
                    this.rightEnemySprites[this.actorSprite[actor]].paintClipped(g, this.actorStateTicks[actor] * 5);
                }
            }

            if (this.actorHasBonus[actor] && this.actorState[actor] != 11) {
                this.drawActorSprite(g, this.actorFacingLeft[actor], this.actorX[actor], this.actorY[actor], (byte) this.actorFrame[actor], this.actorSprite[actor]);
            }
        }

    }

    /**
     * Kinds 0 and 2 draw an image, and kind 1 draws frame 0 of the effect sprite. x is converted
     * from buffer space with scrollX.
     */
    public void drawItem(Graphics g, int item) {
        int x = this.itemX[item] + this.scrollX;
        switch (this.itemType[item]) {
            case 0:
                g.drawImage(this.spikeImage, x, this.itemY[item], 0);
                break;
            case 1:
                this.rightEffectSprite.setOrigin(x, this.itemY[item]);
                this.rightEffectSprite.setFrame(0);
                this.rightEffectSprite.paint(g);
                break;
            case 2:
                g.drawImage(this.trapImage, x, this.itemY[item], 0);
                break;
            default:
                break;
        }

    }

    /**
     * Starts the rising popup at (x, y) and counts a pickup. Every tenth pickup adds a life and
     * resets the count.
     */
    public void showCombo(int x, int y) {
        this.popupX = (short) x;
        this.popupY = (short) y;
        this.popupTimer = 0;
        ++this.comboCount;
        if (this.comboCount == 10) {
            ++this.lives;
            this.comboCount = 0;
        }

    }

    /**
     * Draws the popup for 11 frames, rising 1 px each frame, with a black shadow. A count of 0
     * means the last pickup earned a life, so text 46 replaces the count.
     */
    public void drawCombo(Graphics g) {
        if (this.popupTimer < 11) {
            g.setColor(0);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            --this.popupY;
            if (this.comboCount == 0) {
                g.drawString(getText(46), this.popupX + 1, this.popupY + 1, 20);
                g.setColor(16777215);
                g.drawString(getText(46), this.popupX, this.popupY, 20);
            } else {
                g.drawString("x " + this.comboCount, this.popupX + 1, this.popupY + 1, 20);
                g.setColor(16777215);
                g.drawString("x " + this.comboCount, this.popupX, this.popupY, 20);
            }

            ++this.popupTimer;
        }

    }

    /**
     * One icon per throw left, stacked upward 5 px apart from y 140.
     */
    public void drawStock(Graphics g) {
        if (this.actorStock[0] > 0) {
            for (int i = 0; i < this.actorStock[0]; ++i) {
                g.drawImage(this.stockIcon, 2, 140 - i * 5, 0);
            }
        }

    }

    /**
     * Maps a status code to text: 0 a pending level change (44), 1 a hint (40..42 by hintIndex), 2
     * no lives left (38), 3 pause mode (45), 5 last level done (39), 6 level done (43). Other
     * codes draw an empty string, centred at x 88 with a 1 px shadow.
     */
    public void drawStatusText(int status, Graphics g) {
        if (status != -1) {
            String text = "";
            switch (status) {
                case 0:
                    text = getText(44);
                    break;
                case 1:
                    switch (this.hintIndex) {
                        case 0:
                            text = getText(40);
                            break;
                        case 1:
                            text = getText(41);
                            break;
                        case 2:
                            text = getText(42);
                            break;
                        default:
                            break;
                    }
                    break;
                case 2:
                    text = getText(38);
                    break;
                case 3:
                    text = getText(45);
                    break;
                case 5:
                    text = getText(39);
                    break;
                case 6:
                    text = getText(43);
                    break;
                default:
                    break;
            }

            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            g.setColor(0);
            g.drawString(text, 89, 173, 17);
            g.setColor(16577282);
            g.drawString(text, 88, 172, 17);
        }
    }

    /**
     * Mixes two 0xRRGGBB colours channel by channel: percent of the first plus the remaining share
     * of the second. Example: 0x00FF00 and 0xFF0000 at 50 give 0x7F7F00, 127 from each.
     */
    int blendColor(int first, int second, int percent) {
        short r1 = (short) (first / 65536 % 256);
        short g1 = (short) (first / 256 % 256);
        short b1 = (short) (first % 256);
        short r2 = (short) (second / 65536 % 256);
        short g2 = (short) (second / 256 % 256);
        short b2 = (short) (second % 256);
        return (short) (r1 * percent / 100) * 65536 + (short) (g1 * percent / 100) * 256 + (short) (b1 * percent / 100)
                + (short) (r2 * (100 - percent) / 100) * 65536 + (short) (g2 * (100 - percent) / 100) * 256
                + (short) (b2 * (100 - percent) / 100);
    }

    /**
     * Sets the bar colour and returns the bar width. 600 of 1000 is 60 %, which gives 49 px of 82.
     * From 50 % up the colour runs from the middle colour to green; below 50 % it runs from red to
     * the middle colour.
     */
    byte drawHealthBar(Graphics g, short value, short max) {
        byte percent = (byte) (value * 100 / max);
        byte width = (byte) (percent * 82 / 100);
        if (percent >= 50) {
            g.setColor(this.blendColor(65280, 16577282, (percent - 50) * 2));
        } else {
            g.setColor(this.blendColor(16577282, 16711680, percent * 2));
        }

        return width;
    }

    /**
     * Called when a scroll of one 128 px half is complete. The buffers shift left (mid to top,
     * bottom to mid). Items and projectiles still in the dropped half are removed and the rest
     * shift by 128. Then the next sequence row is read into bottom.
     */
    public void advanceRows() {
        // Resetting scrollX to 0 matches the shift below, because the old middle half now starts
        // at screen x 0.
        this.scrollActive = false;
        this.scrollX = 0;
        this.canScroll = true;
        this.hintIndex = (byte) (Math.abs(this.random.nextInt()) % 3);
        this.removeOffscreen();

        for (int i = 0; i < 32; ++i) {
            this.topCellCodes[i] = this.midCellCodes[i];
            this.topCellKinds[i] = this.midCellKinds[i];
            this.midCellCodes[i] = this.bottomCellCodes[i];
            this.midCellKinds[i] = this.bottomCellKinds[i];
        }

        if (this.randomLevel) {
            // At the second-last index the step moves to the last index without loading a row. The
            // index test for atLevelEnd in updateGame waits for that step.
            if (this.randomIndex == this.randomSequence.length - 2) {
                ++this.randomIndex;
            }

            if (this.randomIndex < this.randomSequence.length - 2) {
                ++this.randomIndex;
                this.readRowData(this.randomSequence[this.randomIndex + 1], this.bottomCellCodes, this.bottomCellKinds);
                // The last two rows read this way get no items.
                if (this.randomIndex < this.randomSequence.length - 3) {
                    this.fillRow(2);
                }
            }
        } else {
            if (this.sequenceIndex == this.levelSequence.length - 2) {
                ++this.sequenceIndex;
            }

            if (this.sequenceIndex < this.levelSequence.length - 2) {
                ++this.sequenceIndex;
                this.readRowData(this.levelSequence[this.sequenceIndex + 1], this.bottomCellCodes, this.bottomCellKinds);
                if (this.sequenceIndex < this.levelSequence.length - 3) {
                    this.fillRow(2);
                }
            }
        }

    }

    /**
     * Switches to the side sequence of the first level definition whose start row equals the row
     * in the player's half. It loads that definition's tile set, draws a random sequence, fills
     * the three buffers from its start, spawns enemies and marks the definition used. The player
     * goes to the first free cell; with no matching definition, only that placement happens.
     */
    public void startRandomLevel() {
        this.scrollX = 0;
        this.randomLevel = true;
        this.randomIndex = 0;
        this.popupTimer = 11;
        // Remembered so that startSequenceLevel can resume at this row.
        this.startLevel = this.sequenceRowFor(0);
        int def = 0;
        this.projectileCount = 0;
        this.itemCount = 0;
        byte row = this.sequenceRowFor(0);

        while (def < this.levelDefs.length) {
            if (row != this.levelDefs[def][0]) {
                def++;
                continue;
            }
            this.blockSprites = null;

            try {
                this.loadSprites(this.levelDefs[def][1]);
            } catch (Exception e) {
            }

            this.pickRandomSequence(def);
            this.readRowData(this.randomSequence[this.randomIndex], this.topCellCodes, this.topCellKinds);
            this.fillRow(0);
            if (this.randomIndex < this.randomSequence.length - 1) {
                this.readRowData(this.randomSequence[this.randomIndex + 1], this.midCellCodes, this.midCellKinds);
                this.fillRow(1);
            }

            if (this.randomIndex < this.randomSequence.length - 2) {
                this.readRowData(this.randomSequence[this.randomIndex + 2], this.bottomCellCodes, this.bottomCellKinds);
                this.fillRow(2);
            }

            this.spawnActors();
            this.levelDefs[def][5] = -1;
            break;
        }

        this.placePlayer();
        this.canScroll = true;
    }

    /**
     * Returns from a random level to levelSequence at startLevel, reloading the level's tile set
     * and the three buffers. The player appears at the first kind 9 cell of the top buffer, and
     * every kind 9 cell there is turned into kind 1, which blocks.
     */
    public void startSequenceLevel() {
        this.scrollX = 0;
        this.randomIndex = 0;
        this.randomLevel = false;
        this.popupTimer = 11;
        this.sequenceIndex = (short) this.startLevel;
        this.blockSprites = null;
        this.projectileCount = 0;
        this.itemCount = 0;

        try {
            this.loadSprites(this.tileSet);
        } catch (Exception e) {
        }

        this.readRowData(this.levelSequence[this.sequenceIndex], this.topCellCodes, this.topCellKinds);
        this.fillRow(0);
        if (this.sequenceIndex < this.levelSequence.length - 1) {
            this.readRowData(this.levelSequence[this.sequenceIndex + 1], this.midCellCodes, this.midCellKinds);
            this.fillRow(1);
        }

        if (this.sequenceIndex < this.levelSequence.length - 2) {
            this.readRowData(this.levelSequence[this.sequenceIndex + 2], this.bottomCellCodes, this.bottomCellKinds);
            this.fillRow(2);
        }

        boolean placed = false;

        for (int i = 0; i < this.topCellKinds.length; ++i) {
            if (this.topCellKinds[i] == 9) {
                if (!placed) {
                    this.actorX[0] = (short) (16 * (i % 8));
                    this.actorY[0] = (short) (54 + 20 * (i / 8));
                    placed = true;
                }

                this.topCellKinds[i] = 1;
            }
        }

        // Afterwards sequenceIndex names the middle buffer's row, as advanceRows expects.
        ++this.sequenceIndex;
        this.spawnActors();
        this.canScroll = true;
    }

    /**
     * Checks whether the file for levelNumber exists. It is called after loadLevel has incremented
     * the number, so it asks about the following level. A null stream or a read error counts as
     * missing.
     */
    boolean levelMissing() {
        InputStream in = null;

        try {
            in = this.getClass().getResourceAsStream("/" + this.levelNumber + ".slv");
            in.read();
        } catch (Exception e) {
            return true;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }

        }

        return false;
    }

    /**
     * Level file layout: tile set byte; counts of tile codes, block specs and level definitions;
     * the tile codes; 4 bytes per block spec (tile position, min count, max count, choice count);
     * that many tile choices per spec; 6 bytes per definition; then index 5 option bytes per
     * definition. A read failure leaves the arrays partly filled.
     */
    void loadLevel() {
        // Clears the held keys and shows the player facing right for the new level.
        this.keyState = 0;
        this.actorFacingLeft[0] = false;
        this.actorVisible[0] = true;
        InputStream in = null;

        try {
            in = this.getClass().getResourceAsStream("/" + this.levelNumber + ".slv");
            // The tile set byte is read as a signed byte and names the tile set file
            // "<tileSet>.ts".
            this.tileSet = (short) ((byte) in.read());
            // The counts are unsigned bytes 0..255 from read().
            this.tileCodes = new byte[in.read()];
            this.blockSpecs = new byte[in.read()][];
            this.levelDefs = new byte[in.read()][];
            this.tileChoices = new byte[this.blockSpecs.length][];
            this.levelOptions = new byte[this.levelDefs.length][];

            for (int i = 0; i < this.tileCodes.length; ++i) {
                this.tileCodes[i] = (byte) in.read();
            }

            for (int i = 0; i < this.blockSpecs.length; ++i) {
                this.blockSpecs[i] = new byte[4];
                in.read(this.blockSpecs[i], 0, 4);
                this.tileChoices[i] = new byte[this.blockSpecs[i][3]];
            }

            for (int i = 0; i < this.tileChoices.length; ++i) {
                in.read(this.tileChoices[i], 0, this.tileChoices[i].length);
            }

            for (int i = 0; i < this.levelDefs.length; ++i) {
                this.levelDefs[i] = new byte[6];
                in.read(this.levelDefs[i], 0, 6);
            }

            for (int i = 0; i < this.levelOptions.length; ++i) {
                // Each definition's option count is also the length of its levelOptions row.
                this.levelOptions[i] = new byte[this.levelDefs[i][5]];
                in.read(this.levelOptions[i], 0, this.levelDefs[i][5]);
            }
        } catch (Exception e) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }

        }

        // With the arrays read, the sequence is built, and rows 0, 1 and 2 go into the top, middle
        // and bottom buffers. sequenceIndex then moves to 1, the middle row.
        this.sequenceIndex = 0;
        this.randomIndex = 0;
        this.gameOverTicks = 0;
        this.loadSprites(this.tileSet);
        this.buildSequence();
        // A 3-entry placeholder keeps the randomSequence length tests in updateGame valid before
        // any random level.
        this.randomSequence = new byte[3];
        this.readRowData(this.levelSequence[this.sequenceIndex], this.topCellCodes, this.topCellKinds);
        this.fillRow(0);
        if (this.sequenceIndex < this.levelSequence.length - 1) {
            this.readRowData(this.levelSequence[this.sequenceIndex + 1], this.midCellCodes, this.midCellKinds);
            this.fillRow(1);
        }

        if (this.sequenceIndex < this.levelSequence.length - 2) {
            this.readRowData(this.levelSequence[this.sequenceIndex + 2], this.bottomCellCodes, this.bottomCellKinds);
            this.fillRow(2);
        }

        ++this.sequenceIndex;
        this.spawnActors();
        this.itemCount = 0;
        this.scrollX = 0;
        this.placePlayer();
        this.actorState[0] = 0;
        // Progress is saved from the second level on, before the increment, so a resumed game
        // reloads this same level.
        if (this.levelNumber > 0) {
            this.saveGame();
        }

        // From here on levelNumber names the next file. The banner shows it as the level number, 1
        // for file 0.
        ++this.levelNumber;
        this.canScroll = true;
        this.showingTitle = true;
    }

    /**
     * Replaces all images with those of <set>.ts, and wraps slots 1 onward, up to the first empty
     * slot, as 16 x 20 tile sprites. Slot 0 is not used for tiles.
     */
    void loadSprites(int set) {
        boolean searching = true;
        int count = 1;
        this.releaseImages();
        this.loadImages(set + ".ts");

        // The count ends two past the last filled slot, or stops where the 71-slot array ends.
        while (searching) {
            try {
                if (this.spriteImages[count] == null) {
                    searching = false;
                }

                ++count;
                continue;
            } catch (Exception e) {
            }
            break;
        }

        // The array gets one entry more than the number of filled slots found, and that last entry
        // stays null.
        this.blockSprites = new SpriteAnimation[count - 1];

        try {
            for (int i = 1; i < this.blockSprites.length; ++i) {
                this.blockSprites[i - 1] = new SpriteAnimation(this.spriteImages[i], 16, 20);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Reads row number row from resource /s, where each row is 64 bytes: 32 tile codes, then 32
     * cell kinds. Row 3 skips 192 bytes. On failure the target arrays keep what they held or are
     * partly overwritten.
     */
    void readRowData(int row, byte[] codes, byte[] kinds) {
        InputStream in = null;

        try {
            in = this.getClass().getResourceAsStream("/s");
            in.skip(row * 64);
            in.read(codes, 0, 32);
            in.read(kinds, 0, 32);
        } catch (Exception e) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }

        }

    }

    /**
     * Builds levelSequence from the fixed tile list. Before tile t it inserts each block spec
     * whose position is t: a random count in [min, max] of rows picked from that spec's choices.
     * Level definitions that point at tile t are rebased to the sequence position where that tile
     * lands. Specs and definitions are consumed in order, so the file must list them by ascending
     * tile position. Example: 5 tiles and one spec at tile 2 with min 1 and max 3 give 6 to 8
     * rows.
     */
    public void buildSequence() {
        byte total = (byte) this.tileCodes.length;
        byte[] counts = new byte[this.blockSpecs.length];

        for (int i = 0; i < this.blockSpecs.length; ++i) {
            // The count falls in [min, max]: min 1 and max 3 give 0..2 + 1.
            byte count = (byte) ((byte) (Math.abs(this.random.nextInt()) % (this.blockSpecs[i][2] + 1 - this.blockSpecs[i][1])) + this.blockSpecs[i][1]);
            counts[i] = count;
            total += count;
        }

        this.levelSequence = new byte[total];
        byte position = 0;
        byte tile = 0;
        byte block = 0;
        byte def = 0;

        while (position < total) {
            if (block < this.blockSpecs.length && this.blockSpecs[block][0] == tile) {
                for (int i = 0; i < counts[block]; ++i) {
                    this.levelSequence[position] = this.tileChoices[block][Math.abs(this.random.nextInt()) % this.tileChoices[block].length];
                    position++;
                }

                block++;
                continue;
            }

            if (def < this.levelDefs.length && this.levelDefs[def][0] == tile) {
                this.levelDefs[def][0] = position;
                def++;
            }

            this.levelSequence[position] = this.tileCodes[tile];
            tile++;
            position++;
        }

    }

    /**
     * Draws a length in [def[2], def[3]], fills that many rows with random picks from the
     * definition's options, and appends def[4] as the closing row. Min 2 and max 4 give 3 to 5
     * entries.
     */
    public void pickRandomSequence(int def) {
        byte length = (byte) ((byte) (Math.abs(this.random.nextInt()) % (this.levelDefs[def][3] + 1 - this.levelDefs[def][2]) + this.levelDefs[def][2]) + 1);
        this.randomSequence = new byte[length];

        for (int i = 0; i < length - 1; ++i) {
            this.randomSequence[i] = this.levelOptions[def][Math.abs(this.random.nextInt()) % this.levelDefs[def][5]];
        }

        this.randomSequence[length - 1] = this.levelDefs[def][4];
    }

    /**
     * Runs one game tick: difficulty from score, any pending level change, and input into the
     * player's state. Then come the level-end and scroll checks and the projectiles. Finally, for
     * each actor in turn: AI, strike tests, animation, the state machine, screen clamping and
     * projectile hits.
     */
    void updateGame() {
        if (this.lives == 127) {
            --this.lives;
        }

        boolean jumpLeft = false;
        int lastDirection = 0;
        // Difficulty only rises during a game; startGame resets it to 2. A score of 1200 passes
        // the 500 and 1000 thresholds and gives 4.
        if (this.score > 500) {
            this.difficulty = 3;
        }

        if (this.score > 1000) {
            this.difficulty = 4;
        }

        if (this.score > 1800) {
            this.difficulty = 5;
        }

        if (this.score > 3000) {
            this.difficulty = 6;
        }

        if (this.score > 5500) {
            this.difficulty = 7;
        }

        if (this.score > 8000) {
            this.difficulty = 8;
        }

        if (this.score > 12000) {
            this.difficulty = 9;
        }

        if (this.score > 18000) {
            this.difficulty = 10;
        }

        if (this.score > 26000) {
            this.difficulty = 11;
        }

        // Level changes requested during the previous tick run first, before input is read.
        if (this.pendingAction > 0) {
            switch (this.pendingAction) {
                case 1:
                    this.startRandomLevel();
                    break;
                case 2:
                    this.startSequenceLevel();
                    break;
                case 3:
                    this.loadLevel();
                    break;
                default:
                    break;
            }

            this.pendingAction = 0;
        }

        int action = 0;
        // Only the first held key in this order counts. Bits 1, 2, 4 and 8 map to actions 1..4
        // (walk left, right, up, down), 0x10 to attack 5, and 0x20 and 0x40 to jump 6 to the left
        // or right.
        if (this.keyHeld(1)) {
            action = 1;
            lastDirection = 1;
        } else if (this.keyHeld(2)) {
            action = 2;
            lastDirection = 2;
        } else if (this.keyHeld(4)) {
            action = 3;
        } else if (this.keyHeld(8)) {
            action = 4;
        } else if (this.keyHeld(16)) {
            action = 5;
        } else if (this.keyHeld(32)) {
            jumpLeft = true;
            action = 6;
        } else if (this.keyHeld(64)) {
            jumpLeft = false;
            action = 6;
        } else if (this.keyHeld(128)) {
            // Bit 0x80 toggles throwing mode, turning it on only when stock is left.
            if (this.actorHasBonus[0]) {
                this.actorHasBonus[0] = false;
            } else if (this.actorStock[0] > 0) {
                this.actorHasBonus[0] = true;
            }
        } else if (this.keyHeld(256)) {
            // Bit 0x100 enters pause mode.
            this.setInputMode(201);
        }

        if (this.gameOverTicks > 30) {
            this.gameOverTicks = 30;
        }

        // Once the game is over or the last level is done, and 30 ticks have passed, a key press
        // deletes the save and records the high score, which leaves the game screen.
        if ((this.lives < 0 || this.levelNumber == -1) && this.keyState > 0 && this.gameOverTicks >= 30) {
            if (this.storeExists(0)) {
                this.deleteStore(0);
            }

            this.saveHighScore();
        }

        // stunFlag lasts 5 ticks.
        if (this.stunFlag) {
            ++this.stunTicks;
            if (this.stunTicks == 5) {
                this.stunFlag = false;
                this.stunTicks = 0;
            }
        }

        // Input sets the player's state only when the player is idle, walking, or attacking
        // without throwing mode. Jumps, hits, falls and sinking run to their end.
        if ((this.actorState[0] != 5 || !this.actorHasBonus[0]) && this.actorState[0] != 6 && this.actorState[0] != 9 && this.actorState[0] != 8 && this.actorState[0] != 7 && this.actorState[0] != 10 && this.actorState[0] != 11 && this.actorState[0] != 12) {
            if (this.actorState[0] != action) {
                this.actorState[0] = (byte) action;
                this.actorStateTicks[0] = 0;
            }

            // A new jump takes its direction from the key used.
            if (this.actorState[0] == 6) {
                this.actorFacingLeft[0] = jumpLeft;
            }
        }

        // After a landing the player becomes idle, and the landing cell is re-checked with action
        // 6, which can start a slide.
        if (this.respawnRequested) {
            if (this.actorState[0] != 0) {
                this.actorState[0] = 0;
                this.actorStateTicks[0] = 0;
            }

            this.applyAction(0, 6);
            this.respawnRequested = false;
        }

        // When an enemy struck the player face to face, an attack input starts the player's attack
        // at once, even during recoil.
        if (action == 5 && this.kickFlag && this.actorState[0] != 5) {
            this.actorState[0] = 5;
            this.actorStateTicks[0] = 0;
        }

        this.kickFlag = false;
        int tail;
        // The end index is length - 1 when randomSequence holds more than 3 entries, and length -
        // 2 otherwise. The placeholder from loadLevel has 3 entries, so sequence levels end at
        // length - 2.
        if (this.randomSequence.length > 3) {
            tail = 1;
        } else {
            tail = 2;
        }

        if (this.randomLevel) {
            // The level ends once that index is reached and the view has scrolled at least 72 px
            // into the new half (scrollX of -72 or lower).
            this.atLevelEnd = this.randomIndex == this.randomSequence.length - tail && -this.scrollX >= 72;
        } else {
            this.atLevelEnd = this.sequenceIndex == this.levelSequence.length - tail && -this.scrollX >= 72;
        }

        // Only in a sequence level, while gameOverTicks is still 0: sound 2 and levelNumber -1
        // when no next file exists, sound 1 otherwise.
        if (this.atLevelEnd && this.gameOverTicks == 0 && !this.randomLevel) {
            if (this.levelMissing()) {
                soundPlayer.play(2);
                this.levelNumber = -1;
            } else {
                soundPlayer.play(1);
            }
        }

        // Scrolling is armed once every enemy is finished, the level has not ended, and both
        // sequence indices are inside their arrays.
        this.scrollActive = !this.atLevelEnd && this.finishedActors >= this.actorCount - 1 && this.sequenceIndex <= this.levelSequence.length - 1 && this.randomIndex <= this.randomSequence.length - 1;
        // After 30 ticks at a finished sequence level with lives left, the next file loads on the
        // next tick.
        if (this.lives >= 0 && this.levelNumber != -1 && this.gameOverTicks >= 30 && !this.randomLevel && this.finishedActors >= this.actorCount - 1) {
            this.pendingAction = 3;
        }

        // Refreshes the player's half and offsets before the projectiles and the AI read them.
        this.computeCell(0);
        this.moveProjectiles();

        for (int actor = 0; actor < this.actorCount; ++actor) {
            if (actor > 0 && this.actorState[actor] != 7 && this.actorState[actor] != 8 && this.actorState[actor] != 9) {
                if (this.actorState[actor] != 6 && this.actorState[actor] != 5 && this.actorState[actor] != 12 && this.actorState[actor] != 11 && this.actorState[actor] != 10) {
                    this.updateActorAi(actor);
                }

                // The player's strike lands on tick 1 of state 5 when not in throwing mode. An
                // enemy whose foot x is within 20 px in front, and whose foot y is within 5 px,
                // goes to state 7 and becomes targetActor. Each other enemy tested plays the miss
                // sound.
                if (this.actorState[0] == 5 && this.actorStateTicks[0] == 1 && !this.actorHasBonus[0]) {
                    if (this.actorFacingLeft[0]) {
                        if (this.actorX[actor] + 12 < this.actorX[0] + 12 && this.actorX[actor] + 12 > this.actorX[0] + 12 - 20) {
                            if (this.actorY[actor] + 32 < this.actorY[0] + 32 + 5 && this.actorY[actor] + 32 > this.actorY[0] + 32 - 5) {
                                if (this.actorState[actor] != 7) {
                                    this.actorState[actor] = 7;
                                    this.actorStateTicks[actor] = 0;
                                }

                                soundPlayer.play(4);
                                this.actorPushedRight[actor] = false;
                                // nextInt() % 12 is 0 for about one value in 12, so now and then a
                                // struck enemy switches to backing away (mode 6).
                                if (this.random.nextInt() % 12 == 0) {
                                    this.actorAiMode[actor] = 6;
                                    this.actorIdleTicks[actor] = 0;
                                }

                                this.targetActor = (byte) actor;
                                this.actorStateTicks[actor] = 0;
                            } else {
                                soundPlayer.play(5);
                            }
                        } else {
                            soundPlayer.play(5);
                        }
                    } else if (this.actorX[actor] + 12 > this.actorX[0] + 12 && this.actorX[actor] + 12 < this.actorX[0] + 12 + 20) {
                        if (this.actorY[actor] + 32 < this.actorY[0] + 32 + 5 && this.actorY[actor] + 32 > this.actorY[0] + 32 - 5) {
                            if (this.actorState[actor] != 7) {
                                this.actorState[actor] = 7;
                                this.actorStateTicks[actor] = 0;
                            }

                            soundPlayer.play(4);
                            this.actorPushedRight[actor] = true;
                            if (this.random.nextInt() % 12 == 0) {
                                this.actorAiMode[actor] = 6;
                                this.actorIdleTicks[actor] = 0;
                            }

                            this.targetActor = (byte) actor;
                            this.actorStateTicks[actor] = 0;
                        } else {
                            soundPlayer.play(5);
                        }
                    } else {
                        soundPlayer.play(5);
                    }
                }
            }

            // Ticks stop at 16, above every timed step used below.
            if (this.actorStateTicks[actor] < 16) {
                ++this.actorStateTicks[actor];
            }

            // The walking states cycle frames 1, 0, 2, 0 over four ticks.
            switch (this.actorState[actor]) {
                case 1:
                case 2:
                case 3:
                case 4:
                    ++this.actorAnimTicks[actor];
                    switch (this.actorAnimTicks[actor]) {
                        case 1:
                            this.actorFrame[actor] = 1;
                            break;
                        case 2:
                            this.actorFrame[actor] = 0;
                            break;
                        case 3:
                            this.actorFrame[actor] = 2;
                            break;
                        case 4:
                            this.actorFrame[actor] = 0;
                            this.actorAnimTicks[actor] = 0;
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }

            switch (this.actorState[actor]) {
                // Idle: action 4 matches no push-back, so only the cell effects run, such as
                // starting to sink or to slide.
                case 0:
                    this.actorFrame[actor] = 0;
                    this.actorAnimTicks[actor] = 0;
                    this.actorVisible[actor] = true;
                    this.applyAction(actor, 4);
                    this.collectItems();
                    break;
                case 1:
                    // Walks 4 px left; applyAction with action 2 then undoes the step if the new
                    // cell blocks.
                    this.actorX[actor] -= 4;
                    this.applyAction(actor, 2);
                    this.collectItems();
                    if (actor == 0) {
                        this.actorFacingLeft[actor] = true;
                    }
                    break;
                case 2:
                    // While scrolling is armed and the player is past x 88, the step right is left
                    // to drawGame's scroll. This test reads the player's x for every actor.
                    if (!this.scrollActive || this.scrollActive && this.actorX[0] <= 88) {
                        this.actorX[actor] += 4;
                    }

                    this.applyAction(actor, 3);
                    this.collectItems();
                    if (actor == 0) {
                        this.actorFacingLeft[actor] = false;
                    }
                    break;
                case 3:
                    // Up and down steps work the same way, with actions 0 and 1 as their undo.
                    this.actorY[actor] -= 4;
                    this.applyAction(actor, 0);
                    this.collectItems();
                    break;
                case 4:
                    this.actorY[actor] += 4;
                    this.applyAction(actor, 1);
                    this.collectItems();
                    break;
                case 5:
                    // The attack acts on tick 1. In throwing mode it throws; otherwise it picks
                    // frame 3 or 4 at random and, for an enemy, tests contact with the player
                    // unless the player is jumping or down.
                    if (this.actorStateTicks[actor] == 1) {
                        if (this.actorHasBonus[actor]) {
                            soundPlayer.play(7);
                            this.actorFrame[actor] = 7;
                            byte cell = this.cellType(actor);
                            int layer = -1;
                            switch (cell) {
                                case 0:
                                case 4:
                                case 6:
                                    layer = 0;
                                    break;
                                case 3:
                                case 7:
                                case 8:
                                    layer = 1;
                                    break;
                                default:
                                    break;
                            }

                            // The thrown object starts beside the actor on the side it faces. Its
                            // layer (0 flat, 1 raised) must match the target's layer in
                            // checkProjectileHits to hit.
                            if (this.actorFacingLeft[actor]) {
                                this.addProjectile(this.actorX[actor] - 9, this.actorY[actor] + 10, this.actorFacingLeft[actor], layer);
                            } else {
                                this.addProjectile(this.actorX[actor] + 26, this.actorY[actor] + 10, this.actorFacingLeft[actor], layer);
                            }

                            // Running out of stock ends throwing mode.
                            --this.actorStock[actor];
                            if (this.actorStock[actor] == 0) {
                                this.actorHasBonus[actor] = false;
                            }
                        } else {
                            this.actorFrame[actor] = (short) (byte) ((this.random.nextInt() & 1) + 3);
                            if (actor > 0 && this.actorState[0] != 9 && this.actorState[0] != 8 && this.actorState[0] != 6) {
                                this.checkPlayerContact(actor);
                            }
                        }
                    }

                    if (this.actorStateTicks[actor] == 3) {
                        this.actorFrame[actor] = 0;
                    }

                    // The player's attack lasts 4 ticks, an enemy's 8.
                    if (this.actorStateTicks[0] == 4 && actor == 0 && this.actorState[0] != 0) {
                        this.actorState[0] = 0;
                        this.actorStateTicks[0] = 0;
                    }

                    if (this.actorStateTicks[actor] == 8 && this.actorState[actor] != 0) {
                        this.actorState[actor] = 0;
                        this.actorStateTicks[actor] = 0;
                    }
                    break;
                case 6:
                    // Tick 1 fixes the take-off: the foot line for depth sorting, the start cell,
                    // whether the jump can change rows (canMove), and then the start cell's kind.
                    if (this.actorStateTicks[actor] == 1) {
                        soundPlayer.play(8);
                        this.actorTakeoffY[actor] = (short) (this.actorY[actor] + 32);
                        this.actorCell[actor] = this.computeCell(actor);
                        if (actor == 0) {
                            this.actorCanMove[actor] = this.canMove(this.actorCell[actor], actor, jumpLeft);
                        }

                        if (actor > 0) {
                            this.actorCanMove[actor] = this.canMove(this.actorCell[actor], actor, this.actorFacingLeft[actor]);
                        }

                        this.actorCell[actor] = this.cellType(actor);
                    }

                    if (this.actorCanMove[actor]) {
                        // From a flat kind (0, 4 or 6) with a landing found: 9 px a tick for 3
                        // ticks, with y -12, -12, +4, a net rise of 20 px (one row up) and 27 px
                        // across.
                        if (this.actorCell[actor] == 0 || this.actorCell[actor] == 4 || this.actorCell[actor] == 6) {
                            if (this.actorFacingLeft[actor]) {
                                this.actorX[actor] -= 9;
                            } else {
                                this.actorX[actor] += 9;
                            }

                            switch (this.actorStateTicks[actor]) {
                                case 1:
                                    this.actorFrame[actor] = 1;
                                    this.actorY[actor] -= 12;
                                    break;
                                case 2:
                                    this.actorY[actor] -= 12;
                                    break;
                                case 3:
                                    this.actorFrame[actor] = 2;
                                    this.actorY[actor] += 4;
                                    if (actor > 0 && this.actorState[actor] != 0) {
                                        this.actorState[actor] = 0;
                                        this.actorStateTicks[actor] = 0;
                                    }

                                    if (actor == 0) {
                                        this.respawnRequested = true;
                                    }

                                    this.applyAction(actor, 4);
                                    break;
                                default:
                                    break;
                            }
                        }

                        // From a raised kind (3, 7 or 8) with a landing found: 6 px a tick for 4
                        // ticks, with y -6, +6, +10, +10, a net drop of 20 px (one row down) and
                        // 24 px across.
                        if (this.actorCell[actor] != 8 && this.actorCell[actor] != 3 && this.actorCell[actor] != 7) {
                            break;
                        }

                        switch (this.actorStateTicks[actor]) {
                            case 1:
                                this.actorFrame[actor] = 1;
                                if (this.actorFacingLeft[actor]) {
                                    this.actorX[actor] -= 6;
                                } else {
                                    this.actorX[actor] += 6;
                                }

                                this.actorY[actor] -= 6;
                                break;
                            case 2:
                                if (this.actorFacingLeft[actor]) {
                                    this.actorX[actor] -= 6;
                                } else {
                                    this.actorX[actor] += 6;
                                }

                                this.actorY[actor] += 6;
                                break;
                            case 3:
                                this.actorFrame[actor] = 2;
                                if (this.actorFacingLeft[actor]) {
                                    this.actorX[actor] -= 6;
                                } else {
                                    this.actorX[actor] += 6;
                                }

                                this.actorY[actor] += 10;
                                break;
                            case 4:
                                if (this.actorFacingLeft[actor]) {
                                    this.actorX[actor] -= 6;
                                } else {
                                    this.actorX[actor] += 6;
                                }

                                this.actorY[actor] += 10;
                                if (actor > 0 && this.actorState[actor] != 0) {
                                    this.actorState[actor] = 0;
                                    this.actorStateTicks[actor] = 0;
                                }

                                if (actor == 0) {
                                    this.respawnRequested = true;
                                }

                                this.applyAction(actor, 6);
                                break;
                            default:
                                break;
                        }
                        break;
                    }

                    // Without a landing on another row: 7 px a tick for 4 ticks, with y -7, -7,
                    // +7, +7, ending on the same row 28 px away.
                    if (this.actorFacingLeft[actor]) {
                        this.actorX[actor] -= 7;
                    } else {
                        this.actorX[actor] += 7;
                    }

                    switch (this.actorStateTicks[actor]) {
                        case 1:
                        case 2:
                            this.actorFrame[actor] = 1;
                            this.actorY[actor] -= 7;
                            break;
                        case 3:
                            this.actorFrame[actor] = 2;
                            this.actorY[actor] += 7;
                            break;
                        case 4:
                            this.actorY[actor] += 7;
                            if (actor > 0 && this.actorState[actor] != 0) {
                                this.actorState[actor] = 0;
                                this.actorStateTicks[actor] = 0;
                            }

                            if (actor == 0) {
                                this.respawnRequested = true;
                            }

                            this.applyAction(actor, 4);
                            break;
                        default:
                            break;
                    }
                    break;
                case 7:
                    // Hit recoil: frame 5 on tick 1, 100 health lost, a coin flip for knockdown,
                    // and death when health runs out. The actor returns to idle on tick 4, and the
                    // player may still turn with left and right.
                    if (this.actorStateTicks[actor] == 1) {
                        this.actorFrame[actor] = 5;
                    }

                    if (actor == 0) {
                        if (this.keyHeld(1)) {
                            this.actorFacingLeft[0] = true;
                        }

                        if (this.keyHeld(2)) {
                            this.actorFacingLeft[0] = false;
                        }
                    }

                    if (this.actorStateTicks[actor] == 1) {
                        this.actorHealth[actor] -= 100;
                        if ((this.random.nextInt() & 1) == 0 && this.actorState[actor] != 8) {
                            this.actorState[actor] = 8;
                            this.actorStateTicks[actor] = 0;
                        }

                        // Death (state 9) overrides the knockdown chosen just above.
                        if (this.actorHealth[actor] <= 0 && this.actorState[actor] != 9) {
                            this.actorState[actor] = 9;
                            this.actorStateTicks[actor] = 0;
                        }
                    }

                    if (this.actorStateTicks[actor] == 3) {
                        this.actorFrame[actor] = 0;
                    }

                    if (this.actorStateTicks[actor] == 4 && this.actorState[actor] != 0) {
                        this.actorState[actor] = 0;
                        this.actorStateTicks[actor] = 0;
                    }
                    break;
                case 8:
                    // Knockdown: the actor is thrown along its push direction. It changes rows
                    // only from a raised kind (3, 7 or 8) with a landing found; it then moves 6 px
                    // a tick for 4 ticks with y -6, +6, +10, +10, one row down.
                    if (this.actorStateTicks[actor] == 1) {
                        this.actorFrame[actor] = 5;
                        this.actorCell[actor] = this.computeCell(actor);
                        this.actorCanMove[actor] = this.canMove(this.actorCell[actor], actor, !this.actorPushedRight[actor]);
                        this.actorCell[actor] = this.cellType(actor);
                        if (this.actorCell[actor] != 8 && this.actorCell[actor] != 3 && this.actorCell[actor] != 7) {
                            this.actorCanMove[actor] = false;
                        }
                    }

                    if (this.actorCanMove[actor]) {
                        switch (this.actorStateTicks[actor]) {
                            case 1:
                                if (!this.actorPushedRight[actor]) {
                                    this.actorX[actor] -= 6;
                                } else if (!this.scrollActive || this.scrollActive && this.actorX[0] <= 88) {
                                    this.actorX[actor] += 6;
                                }

                                this.actorY[actor] -= 6;
                                break;
                            case 2:
                                if (!this.actorPushedRight[actor]) {
                                    this.actorX[actor] -= 6;
                                } else if (!this.scrollActive || this.scrollActive && this.actorX[0] <= 88) {
                                    this.actorX[actor] += 6;
                                }

                                this.actorY[actor] += 6;
                                break;
                            case 3:
                                if (!this.actorPushedRight[actor]) {
                                    this.actorX[actor] -= 6;
                                } else if (!this.scrollActive || this.scrollActive && this.actorX[0] <= 88) {
                                    this.actorX[actor] += 6;
                                }

                                this.actorY[actor] += 10;
                                break;
                            case 4:
                                if (!this.actorPushedRight[actor]) {
                                    this.actorX[actor] -= 6;
                                } else if (!this.scrollActive || this.scrollActive && this.actorX[0] <= 88) {
                                    this.actorX[actor] += 6;
                                }

                                this.actorY[actor] += 10;
                                break;
                            default:
                                break;
                        }
                    } else {
                        // Otherwise it slides 4 px a tick for 3 ticks with a 3 px hop.
                        if (this.actorStateTicks[actor] < 4) {
                            this.actorFrame[actor] = 5;
                            if (!this.actorPushedRight[actor]) {
                                this.actorX[actor] -= 4;
                            } else {
                                this.actorX[actor] += 4;
                            }
                        }

                        switch (this.actorStateTicks[actor]) {
                            case 1:
                                this.actorY[actor] -= 3;
                                break;
                            case 3:
                                this.actorY[actor] += 3;
                                break;
                            default:
                                break;
                        }
                    }

                    // Each tick re-checks the cell with action 5, which only applies cell effects.
                    this.applyAction(actor, 5);
                    // From tick 4 the downed player may face the last walk direction pressed.
                    if (actor == 0 && lastDirection > 0 && this.actorStateTicks[actor] >= 4) {
                        this.actorFacingLeft[0] = lastDirection == 1;
                    }

                    switch (this.actorStateTicks[actor]) {
                        case 4:
                            this.actorFrame[actor] = 6;
                            break;
                        // Tick 4 shows the lying frame. Tick 15 gets the actor up, and for the
                        // player starts the 5-tick stun that keeps enemies from attacking.
                        case 15:
                            if (actor == 0) {
                                this.stunFlag = true;
                            }

                            if (this.actorState[actor] != 0) {
                                this.actorState[actor] = 0;
                                this.actorStateTicks[actor] = 0;
                            }

                            this.applyAction(actor, 6);
                            break;
                        default:
                            break;
                    }
                    break;
                case 9:
                    // Dying, tick 1: the player loses a life, with vibration if option 1 is on. An
                    // enemy adds a tenth of its maximum health to the score (30 for 300), is
                    // counted as finished once, and drops its remaining throws as a kind 1 item.
                    if (this.actorStateTicks[actor] == 1) {
                        this.actorFrame[actor] = 5;
                        this.actorCell[actor] = this.computeCell(actor);
                        this.actorCanMove[actor] = this.canMove(this.actorCell[actor], actor, !this.actorPushedRight[actor]);
                        if (actor == 0) {
                            if (options[1]) {
                                Display.getDisplay(this).vibrate(300);
                            }

                            --this.lives;
                            if (this.lives < 0) {
                                soundPlayer.play(3);
                            }
                        }

                        if (actor > 0) {
                            this.score += (short) (this.actorMaxHealth[actor] / 10);
                            if (!this.actorScored[actor]) {
                                this.actorScored[actor] = true;
                                ++this.finishedActors;
                            }

                            if (this.actorHasBonus[actor]) {
                                this.actorHasBonus[actor] = false;
                                this.addItem(this.actorX[actor] + 12, this.actorY[actor] + 16, 1, this.actorStock[actor]);
                            }
                        }

                        // actorCell held the start cell index and now holds that cell's kind. Only
                        // raised kinds keep the flight to the lower row.
                        this.actorCell[actor] = this.actorTopLayer[actor] ? this.topCellKinds[this.actorCell[actor]] : this.midCellKinds[this.actorCell[actor]];
                        if (this.actorCell[actor] != 8 && this.actorCell[actor] != 3 && this.actorCell[actor] != 7) {
                            this.actorCanMove[actor] = false;
                        }
                    }

                    if (this.actorCanMove[actor]) {
                        switch (this.actorStateTicks[actor]) {
                            case 1:
                                if (!this.actorPushedRight[actor]) {
                                    this.actorX[actor] -= 6;
                                } else if (!this.scrollActive || this.scrollActive && this.actorX[0] <= 88) {
                                    this.actorX[actor] += 6;
                                }

                                this.actorY[actor] -= 6;
                                break;
                            case 2:
                                if (!this.actorPushedRight[actor]) {
                                    this.actorX[actor] -= 6;
                                } else if (!this.scrollActive || this.scrollActive && this.actorX[0] <= 88) {
                                    this.actorX[actor] += 6;
                                }

                                this.actorY[actor] += 6;
                                break;
                            case 3:
                                if (!this.actorPushedRight[actor]) {
                                    this.actorX[actor] -= 6;
                                } else if (!this.scrollActive || this.scrollActive && this.actorX[0] <= 88) {
                                    this.actorX[actor] += 6;
                                }

                                this.actorY[actor] += 10;
                                break;
                            case 4:
                                if (!this.actorPushedRight[actor]) {
                                    this.actorX[actor] -= 6;
                                } else if (!this.scrollActive || this.scrollActive && this.actorX[0] <= 88) {
                                    this.actorX[actor] += 6;
                                }

                                this.actorY[actor] += 10;
                                break;
                            default:
                                break;
                        }
                    } else {
                        if (this.actorStateTicks[actor] < 4) {
                            this.actorFrame[actor] = 5;
                            if (this.actorPushedRight[actor]) {
                                this.actorX[actor] += 4;
                            } else {
                                this.actorX[actor] -= 4;
                            }

                            this.applyAction(actor, 5);
                        }

                        switch (this.actorStateTicks[actor]) {
                            case 1:
                                this.actorY[actor] -= 3;
                                break;
                            case 3:
                                this.actorY[actor] += 3;
                                break;
                            default:
                                break;
                        }
                    }

                    // From tick 4 the actor blinks, visible on even ticks up to 14, and it is
                    // hidden on tick 15.
                    if (this.actorStateTicks[actor] >= 4) {
                        if (this.actorStateTicks[actor] % 2 == 0 && this.actorStateTicks[actor] < 15) {
                            this.actorVisible[actor] = true;
                        } else {
                            this.actorVisible[actor] = false;
                        }

                        this.applyAction(actor, 5);
                    }

                    switch (this.actorStateTicks[actor]) {
                        case 4:
                            this.actorFrame[actor] = 6;
                            break;
                        // On tick 15 the player reappears idle with full health if lives remain;
                        // otherwise the game-over sound plays.
                        case 15:
                            this.actorVisible[actor] = false;
                            if (actor == 0) {
                                this.actorVisible[0] = true;
                                if (this.lives >= 0) {
                                    if (this.actorState[0] != 0) {
                                        this.actorState[0] = 0;
                                        this.actorStateTicks[0] = 0;
                                    }

                                    this.applyAction(0, 4);
                                    this.actorHealth[0] = 1000;
                                } else {
                                    soundPlayer.play(3);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 10: {
                    // Slide: 7 px down per tick, checked with action 7, until the cell under the
                    // feet is free floor (0 or 8) or a sinking kind (2 or 10).
                    this.actorFrame[actor] = 5;
                    this.actorY[actor] += 7;
                    this.applyAction(actor, 7);
                    byte cell = this.cellType(actor);
                    if (cell != 0 && cell != 8 && cell != 2 && cell != 10 || this.actorState[actor] == 0) {
                        break;
                    }
                    this.actorState[actor] = 0;
                    this.actorStateTicks[actor] = 0;
                    break;
                }
                case 11:
                    // Sinking: tick 1 snaps the actor to its cell. For top cell 10 with scrollX 0
                    // this gives x 2 * 16 - 3 = 29 and y 1 * 20 + 55 = 75. The actor then sinks 5
                    // px a tick through tick 6, and the outcome is settled on tick 12.
                    this.actorFrame[actor] = 0;
                    if (this.actorStateTicks[actor] == 1) {
                        soundPlayer.play(10);
                        if (actor == 0 && options[1]) {
                            Display.getDisplay(this).vibrate(100);
                        }

                        byte cell = this.computeCell(actor);
                        if (this.actorTopLayer[actor]) {
                            this.actorX[actor] = (short) (cell % 8 * 16 + this.scrollX - 3);
                        } else {
                            this.actorX[actor] = (short) (cell % 8 * 16 + this.scrollX - 3 + 128);
                        }

                        this.actorY[actor] = (short) (cell / 8 * 20 + 70 - 20 + 5);
                    }

                    if (this.actorStateTicks[actor] <= 6) {
                        this.actorY[actor] += 5;
                    }

                    if (this.actorStateTicks[actor] == 12) {
                        boolean searching = true;
                        // An enemy that sinks is hidden and scored like a defeated one.
                        if (actor > 0) {
                            this.actorVisible[actor] = false;
                            this.actorHealth[actor] = 0;
                            this.score += (short) (this.actorMaxHealth[actor] / 10);
                            if (!this.actorScored[actor]) {
                                this.actorScored[actor] = true;
                                ++this.finishedActors;
                            }
                        }

                        // The player loses a life. If any remain, it is lifted 30 px with full
                        // health and moved to free floor, trying one row up, one row down, one
                        // column right, then one column left. Failing those, it goes to the first
                        // free cell of its buffer that is on screen.
                        if (actor == 0) {
                            --this.lives;
                            if (this.lives >= 0) {
                                this.actorY[0] -= 30;
                                this.actorHealth[0] = 1000;
                                byte above = this.cellAbove(0);
                                if (above == 0 || above == 8) {
                                    searching = false;
                                    this.actorY[0] -= 20;
                                }

                                if (searching) {
                                    byte neighbour = this.cellBelow(0);
                                    if (neighbour == 0 || neighbour == 8) {
                                        searching = false;
                                        this.actorY[0] += 20;
                                    }
                                }

                                if (searching) {
                                    byte neighbour = this.cellRight(0);
                                    if ((neighbour == 0 || neighbour == 8) && this.actorX[0] < 144) {
                                        searching = false;
                                        this.actorX[0] += 16;
                                    }
                                }

                                if (searching) {
                                    byte neighbour = this.cellLeft(0);
                                    if ((neighbour == 0 || neighbour == 8) && this.actorX[0] > 32) {
                                        searching = false;
                                        this.actorX[0] -= 16;
                                    }
                                }

                                if (searching) {
                                    byte[] kinds = this.actorTopLayer[0] ? this.topCellKinds : this.midCellKinds;

                                    for (int i = 0; i < 32; ++i) {
                                        if (this.actorTopLayer[0]) {
                                            if ((kinds[i] == 0 || kinds[i] == 8) && i % 8 * 16 + this.scrollX - 3 > 0) {
                                                this.actorX[0] = (short) (i % 8 * 16 + this.scrollX - 3);
                                                this.actorY[0] = (short) (i / 8 * 20 + 70 - 20 + 5);
                                                break;
                                            }
                                        } else if ((kinds[i] == 0 || kinds[i] == 8) && i % 8 * 16 + this.scrollX - 3 + 128 < 176) {
                                            this.actorX[0] = (short) (i % 8 * 16 - 3 + 128 + this.scrollX);
                                            this.actorY[0] = (short) (i / 8 * 20 + 70 - 20 + 5);
                                            break;
                                        }
                                    }
                                }

                                if (this.actorState[0] != 0) {
                                    this.actorState[0] = 0;
                                    this.actorStateTicks[0] = 0;
                                }
                                break;
                            }
                            soundPlayer.play(3);
                        }
                    }
                    break;
                case 12:
                    // Drop: tick 1 scores an enemy and remembers the cell one row above, and the
                    // actor then falls 10 px a tick. Below y 166 the player loses a life and
                    // returns above that cell, or the game ends; an enemy is hidden.
                    if (this.actorStateTicks[actor] == 1) {
                        soundPlayer.play(10);
                        this.actorFrame[actor] = 0;
                        this.actorCell[actor] = (byte) (this.computeCell(actor) - 8);
                        if (actor > 0) {
                            this.score += (short) (this.actorMaxHealth[actor] / 10);
                            if (!this.actorScored[actor]) {
                                this.actorScored[actor] = true;
                                ++this.finishedActors;
                            }
                        }
                    }

                    this.actorY[actor] += 10;
                    if (this.actorY[actor] > 166 && !this.noMoreLives) {
                        if (this.actorStateTicks[actor] == 1) {
                            this.actorFrame[actor] = 0;
                            this.actorCell[actor] = this.computeCell(actor);
                        }

                        if (actor == 0) {
                            --this.lives;
                            if (this.lives >= 0) {
                                this.actorHealth[0] = 1000;
                                if (this.actorTopLayer[0]) {
                                    this.actorX[actor] = (short) (this.actorCell[actor] % 8 * 16 + this.scrollX - 3);
                                } else {
                                    this.actorX[0] = (short) (this.actorCell[0] % 8 * 16 + this.scrollX - 3 + 128);
                                }

                                this.actorY[0] = (short) (this.actorCell[0] / 8 * 20 + 70 - 20 + 5);
                                if (this.actorState[0] != 0) {
                                    this.actorState[0] = 0;
                                    this.actorStateTicks[0] = 0;
                                }
                            } else {
                                this.noMoreLives = true;
                                soundPlayer.play(3);
                            }
                        }

                        if (actor > 0) {
                            this.actorVisible[actor] = false;
                        }
                    }
                    break;
                default:
                    break;
            }

            // Locked actors stay on screen, with foot x 1..175 (x -11..163) and x at most 160 at
            // the level end. Dying enemies may leave to the left.
            if (this.actorLocked[actor]) {
                if (actor > 0 && this.actorState[actor] != 9 && this.actorX[actor] + 12 <= 0) {
                    this.actorX[actor] = -11;
                }

                if (actor == 0 && this.actorX[0] + 12 <= 0) {
                    this.actorX[0] = -11;
                }

                if (this.actorX[actor] + 12 >= 176) {
                    this.actorX[actor] = 163;
                }

                if (this.atLevelEnd && this.actorX[actor] + 12 >= 172) {
                    this.actorX[actor] = 160;
                }
            }

            // Projectiles are tested against each actor after it has moved this tick.
            this.checkProjectileHits(actor);
        }
    }

    /**
     * True only when every bit of mask is held.
     */
    boolean keyHeld(int mask) {
        return (this.keyState & mask) == mask;
    }

    /**
     * Chooses an enemy's next state from its AI mode, the cells under it and the player's
     * position. An unlocked enemy only walks into view. A locked one first re-evaluates modes 0, 2
     * and 3, then lets its mode act, and finally steers around sinking or overhead cells in its
     * path.
     */
    void updateActorAi(int actor) {
        short playerX = (short) (this.actorX[0] + 12);
        short playerY = (short) (this.actorY[0] + 32);
        short ownX = (short) (this.actorX[actor] + 12);
        short ownY = (short) (this.actorY[actor] + 32);
        boolean moving = false;
        boolean sameLevel = false;
        int flank = 0;
        // Enemies left of the view walk right and those right of it walk left; once inside, they
        // stop and lock.
        if (!this.actorLocked[actor]) {
            if (this.actorX[actor] < this.actorX[0]) {
                this.actorFacingLeft[actor] = false;
            } else {
                this.actorFacingLeft[actor] = true;
            }

            if (this.actorX[actor] < 0 + this.scrollX) {
                if (this.actorState[actor] != 2) {
                    this.actorState[actor] = 2;
                    this.actorStateTicks[actor] = 0;
                }
            } else if (this.actorX[actor] + 24 > 176 + this.scrollX) {
                if (this.actorState[actor] != 1) {
                    this.actorState[actor] = 1;
                    this.actorStateTicks[actor] = 0;
                }
            } else {
                if (this.actorState[actor] != 0) {
                    this.actorState[actor] = 0;
                    this.actorStateTicks[actor] = 0;
                }

                this.actorLocked[actor] = true;
            }
            return;
        }

        byte playerCellType = this.cellType(0);
        byte ownCellType = this.cellType(actor);
        // Modes 0, 2 and 3 are re-evaluated on every call: the enemy faces the player, stands, and
        // compares levels. Flat kinds (0, 2, 4, 6) are level 0 and raised kinds (3, 7, 8, 10)
        // level 8.
        if (this.actorAiMode[actor] == 0 || this.actorAiMode[actor] == 3 || this.actorAiMode[actor] == 2) {
            if (this.actorX[actor] < this.actorX[0]) {
                this.actorFacingLeft[actor] = false;
            } else {
                this.actorFacingLeft[actor] = true;
            }

            if (this.actorState[actor] != 0) {
                this.actorState[actor] = 0;
                this.actorStateTicks[actor] = 0;
            }

            int ownLevel = -1;
            int playerLevel = -1;
            switch (ownCellType) {
                case 0:
                case 2:
                case 4:
                case 6:
                    ownLevel = 0;
                    break;
                case 3:
                case 7:
                case 8:
                case 10:
                    ownLevel = 8;
                    break;
                default:
                    break;
            }

            if (ownCellType != -1 && playerCellType != -1) {
                switch (playerCellType) {
                    case 0:
                    case 2:
                    case 4:
                    case 6:
                        playerLevel = 0;
                        break;
                    case 3:
                    case 7:
                    case 8:
                    case 10:
                        playerLevel = 8;
                        break;
                    default:
                        break;
                }

                // On the same level, an enemy in throwing mode keeps its distance (mode 3) unless
                // the player is jumping; otherwise it chases (mode 2). When either actor is
                // outside the buffers (kind -1), the mode resets to 0.
                if (ownLevel == playerLevel) {
                    sameLevel = true;
                    if (this.actorHasBonus[actor] && this.actorState[0] != 6) {
                        this.actorAiMode[actor] = 3;
                    } else {
                        this.actorAiMode[actor] = 2;
                    }
                } else {
                    this.actorAiMode[actor] = 2;
                }
            } else {
                this.actorAiMode[actor] = 0;
            }

            // On another level, the enemy jumps when its cell lets it change rows in the direction
            // it faces: kinds 3 or 6 facing left, 4 or 7 facing right.
            if (!sameLevel) {
                switch (ownCellType) {
                    case 3:
                    case 6:
                        if (this.actorFacingLeft[actor]) {
                            if (this.actorState[actor] != 6) {
                                this.actorState[actor] = 6;
                                this.actorStateTicks[actor] = 0;
                            }

                            moving = true;
                        }
                        break;
                    case 4:
                    case 7:
                        if (!this.actorFacingLeft[actor]) {
                            if (this.actorState[actor] != 6) {
                                this.actorState[actor] = 6;
                                this.actorStateTicks[actor] = 0;
                            }

                            moving = true;
                        }
                        break;
                    default:
                        break;
                }
            }

            // A sinking cell (2 or 10) directly ahead is jumped over while the foot is in the half
            // of the cell nearer to it.
            if (this.actorFacingLeft[actor]) {
                if (this.actorColumn[actor] < 8 && (this.cellLeft(actor) == 2 || this.cellLeft(actor) == 10)) {
                    if (this.actorState[actor] != 6) {
                        this.actorState[actor] = 6;
                        this.actorStateTicks[actor] = 0;
                    }

                    moving = true;
                }
            } else if (this.actorColumn[actor] > 8 && (this.cellRight(actor) == 2 || this.cellRight(actor) == 10)) {
                if (this.actorState[actor] != 6) {
                    this.actorState[actor] = 6;
                    this.actorStateTicks[actor] = 0;
                }

                moving = true;
            }
        }

        // When both the enemy and the player are within the margin of the same screen edge, the
        // enemy walks away from that edge. The margin is 15 px in throwing mode, 10 px otherwise.
        int margin = this.actorHasBonus[actor] ? 15 : 10;
        if (ownX < margin && playerX < margin) {
            if (this.actorState[actor] != 2) {
                this.actorState[actor] = 2;
                this.actorStateTicks[actor] = 0;
            }

            moving = true;
        }

        if (ownX > 176 - margin && playerX > 176 - margin) {
            if (this.actorState[actor] != 1) {
                this.actorState[actor] = 1;
                this.actorStateTicks[actor] = 0;
            }

            moving = true;
        }

        if (!moving) {
            switch (this.actorAiMode[actor]) {
                // Chase: vertical offsets within 3 px and horizontal offsets within 15 px count as
                // aligned.
                case 2: {
                    int vertical = 0;
                    int horizontal = 0;
                    if (ownY < playerY - 3) {
                        vertical = 1;
                    }

                    if (ownY > playerY + 3) {
                        vertical = 2;
                    }

                    if (ownX < playerX - 15) {
                        horizontal = 1;
                    }

                    if (ownX > playerX + 15) {
                        horizontal = 2;
                    }

                    // With the player clear of the edges and at least two enemies left, an enemy
                    // approaches on its own side when no other enemy is past the player on the far
                    // side and none is already chasing: flank 2 from the left, flank 1 from the
                    // right.
                    if (playerX > 16 && playerX < 160) {
                        if (ownX <= playerX && this.actorCount - this.finishedActors > 2) {
                            flank = 2;

                            for (int other = 1; other < this.actorCount; ++other) {
                                if (other != actor && (this.actorX[other] + 12 > playerX || this.actorChasing[other])) {
                                    flank = 0;
                                }
                            }
                        }

                        if (ownX >= playerX && this.actorCount - this.finishedActors > 2) {
                            flank = 1;

                            for (int other = 1; other < this.actorCount; ++other) {
                                if (other != actor && (this.actorX[other] + 12 < playerX || this.actorChasing[other])) {
                                    flank = 0;
                                }
                            }
                        }
                    }

                    // Direct chase: the horizontal move is set first, and a vertical one replaces
                    // it unless the player is jumping.
                    if (flank == 0) {
                        this.actorChasing[actor] = false;
                        if (horizontal == 1 && this.actorState[actor] != 2) {
                            this.actorState[actor] = 2;
                            this.actorStateTicks[actor] = 0;
                        }

                        if (horizontal == 2 && this.actorState[actor] != 1) {
                            this.actorState[actor] = 1;
                            this.actorStateTicks[actor] = 0;
                        }

                        if (this.actorState[0] != 6) {
                            if (vertical == 1 && this.actorState[actor] != 4) {
                                this.actorState[actor] = 4;
                                this.actorStateTicks[actor] = 0;
                            }

                            if (vertical == 2 && this.actorState[actor] != 3) {
                                this.actorState[actor] = 3;
                                this.actorStateTicks[actor] = 0;
                            }
                        }

                        // On cells other than kinds 3..7, an enemy closer than 10 px steps back.
                        byte here = this.cellType(actor);
                        if (here < 3 || here > 7) {
                            if (ownX < playerX) {
                                if (ownX > playerX - 10 && this.actorState[actor] != 1) {
                                    this.actorState[actor] = 1;
                                    this.actorStateTicks[actor] = 0;
                                }
                            } else if (ownX < playerX + 10 && this.actorState[actor] != 2) {
                                this.actorState[actor] = 2;
                                this.actorStateTicks[actor] = 0;
                            }
                        }

                        // When aligned, it may strike (mode 4) about one call in 5, or one in 10
                        // in throwing mode, unless the player is down. About one call in 3 it
                        // re-evaluates instead.
                        if ((vertical | horizontal) == 0) {
                            if (this.random.nextInt() % (this.actorHasBonus[actor] ? 10 : 5) == 0 && this.actorState[0] != 8 && this.actorState[0] != 9) {
                                this.actorAiMode[actor] = 4;
                            }

                            if (this.random.nextInt() % 3 == 0) {
                                this.actorAiMode[actor] = 0;
                            }
                        }
                        break;
                    }

                    // Approach: the reach is 10 px, or 0 at the bottom edge or below a blocking
                    // cell in the upper part. Within reach above the player it walks up, and
                    // within reach below it walks down; otherwise flank 2 walks right and flank 1
                    // walks left.
                    this.actorChasing[actor] = true;
                    int reach = 10;
                    if (this.actorY[actor] + 32 >= 142) {
                        reach = 0;
                    }

                    if ((this.cellAbove(actor) == 1 || this.cellAbove(actor) == 5) && this.actorRow[actor] < 10) {
                        reach = 0;
                    }

                    if (ownY > playerY - reach && ownY < playerY) {
                        if (this.actorState[actor] != 3) {
                            this.actorState[actor] = 3;
                            this.actorStateTicks[actor] = 0;
                        }
                        break;
                    }

                    if (ownY < playerY + reach && ownY > playerY) {
                        if (this.actorState[actor] != 4) {
                            this.actorState[actor] = 4;
                            this.actorStateTicks[actor] = 0;
                        }
                        break;
                    }

                    if (flank == 2) {
                        if (this.actorState[actor] != 2) {
                            this.actorState[actor] = 2;
                            this.actorStateTicks[actor] = 0;
                        }
                        break;
                    }

                    if (this.actorState[actor] != 1) {
                        this.actorState[actor] = 1;
                        this.actorStateTicks[actor] = 0;
                    }
                    break;
                }
                // Keep distance: line up vertically within 3 px, and step away when closer than 15
                // px on the same level. When aligned, throw (mode 4) about one call in 10, or
                // about one call in 3 shuffle up or down.
                case 3: {
                    int below;
                    if (ownY < playerY - 3) {
                        below = 1;
                    } else {
                        below = 0;
                    }

                    int above;
                    if (ownY > playerY + 3) {
                        above = 1;
                    } else {
                        above = 0;
                    }

                    if (below == 1 && this.actorState[actor] != 4) {
                        this.actorState[actor] = 4;
                        this.actorStateTicks[actor] = 0;
                    }

                    if (above == 1 && this.actorState[actor] != 3) {
                        this.actorState[actor] = 3;
                        this.actorStateTicks[actor] = 0;
                    }

                    if (this.actorHasBonus[actor] && sameLevel) {
                        if (ownX < playerX) {
                            if (ownX > playerX - 15 && this.actorState[actor] != 1) {
                                this.actorState[actor] = 1;
                                this.actorStateTicks[actor] = 0;
                            }
                        } else if (ownX < playerX + 15 && this.actorState[actor] != 2) {
                            this.actorState[actor] = 2;
                            this.actorStateTicks[actor] = 0;
                        }
                    }

                    if ((below | above) == 0) {
                        if (this.random.nextInt() % 10 == 0 && this.actorState[0] != 8 && this.actorState[0] != 9) {
                            this.actorAiMode[actor] = 4;
                        }

                        if (this.random.nextInt() % 3 == 0) {
                            if ((this.random.nextInt() & 1) == 0) {
                                if (this.actorState[actor] != 3) {
                                    this.actorState[actor] = 3;
                                    this.actorStateTicks[actor] = 0;
                                }
                                break;
                            }

                            if (this.actorState[actor] != 4) {
                                this.actorState[actor] = 4;
                                this.actorStateTicks[actor] = 0;
                            }
                        }
                    }
                    break;
                }
                // Attacks once unless the player's stun is active, then re-evaluates.
                case 4:
                    if (!this.stunFlag && this.actorState[actor] != 5) {
                        this.actorState[actor] = 5;
                        this.actorStateTicks[actor] = 0;
                    }

                    this.actorAiMode[actor] = 0;
                    break;
                // Walks sideways in its facing direction while a cell of kind 2, 5 or 10 is
                // overhead, turning at x 16 and 160. A clear cell overhead ends the mode.
                case 5:
                    switch (this.cellAbove(actor)) {
                        case 2:
                        case 5:
                        case 10:
                            if (this.actorFacingLeft[actor]) {
                                if (this.actorState[actor] != 1) {
                                    this.actorState[actor] = 1;
                                    this.actorStateTicks[actor] = 0;
                                }

                                if (ownX < 16) {
                                    this.actorFacingLeft[actor] = false;
                                }
                                break;
                            }

                            if (this.actorState[actor] != 2) {
                                this.actorState[actor] = 2;
                                this.actorStateTicks[actor] = 0;
                            }

                            if (ownX > 160) {
                                this.actorFacingLeft[actor] = true;
                            }
                            break;
                        default:
                            this.actorAiMode[actor] = 0;
                            break;
                    }
                    break;
                // Backs away: the enemy walks away from the player when more than 15 px apart
                // horizontally, for 30 calls.
                case 6: {
                    int horizontal = 0;
                    if (ownX < playerX - 15) {
                        horizontal = 1;
                    }

                    if (ownX > playerX + 15) {
                        horizontal = 2;
                    }

                    if (horizontal == 1 && this.actorState[actor] != 1) {
                        this.actorState[actor] = 1;
                        this.actorStateTicks[actor] = 0;
                    }

                    if (horizontal == 2 && this.actorState[actor] != 2) {
                        this.actorState[actor] = 2;
                        this.actorStateTicks[actor] = 0;
                    }

                    ++this.actorIdleTicks[actor];
                    if (this.actorIdleTicks[actor] >= 30) {
                        this.actorAiMode[actor] = 0;
                    }
                    break;
                }
                default:
                    break;
            }
        }

        // Steering on the chosen walk state. A sinking cell ahead, within 4 px of the cell edge,
        // turns the walk into a step toward the player's row. A kind 2, 5 or 10 cell overhead
        // sends the enemy sideways in mode 5. A sinking cell below, or kind 5 below on row 2,
        // sends it sideways.
        actorMove:
        switch (this.actorState[actor]) {
            case 1:
                if (this.actorColumn[actor] <= 4) {
                    switch (this.cellLeft(actor)) {
                        case 2:
                        case 10:
                            if (ownY < playerY) {
                                if (this.actorState[actor] != 4) {
                                    this.actorState[actor] = 4;
                                    this.actorStateTicks[actor] = 0;
                                }
                                break;
                            }

                            if (this.actorState[actor] != 3) {
                                this.actorState[actor] = 3;
                                this.actorStateTicks[actor] = 0;
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 2:
                if (this.actorColumn[actor] >= 12) {
                    switch (this.cellRight(actor)) {
                        case 2:
                        case 10:
                            if (ownY < playerY) {
                                if (this.actorState[actor] != 4) {
                                    this.actorState[actor] = 4;
                                    this.actorStateTicks[actor] = 0;
                                }
                                break;
                            }

                            if (this.actorState[actor] != 3) {
                                this.actorState[actor] = 3;
                                this.actorStateTicks[actor] = 0;
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 3:
                if (this.actorRow[actor] <= 4) {
                    switch (this.cellAbove(actor)) {
                        case 2:
                        case 5:
                        case 10:
                            this.actorAiMode[actor] = 5;
                            if (this.actorFacingLeft[actor]) {
                                if (this.actorState[actor] != 1) {
                                    this.actorState[actor] = 1;
                                    this.actorStateTicks[actor] = 0;
                                }
                                break;
                            }

                            if (this.actorState[actor] != 2) {
                                this.actorState[actor] = 2;
                                this.actorStateTicks[actor] = 0;
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 4:
                if (this.actorRow[actor] >= 16) {
                    switch (this.cellBelow(actor)) {
                        case 2:
                        case 10:
                            break;
                        case 5:
                            if (this.computeCell(actor) / 8 != 2) {
                                break actorMove;
                            }
                            break;
                        default:
                            break actorMove;
                    }

                    if (this.actorFacingLeft[actor]) {
                        if (this.actorState[actor] != 1) {
                            this.actorState[actor] = 1;
                            this.actorStateTicks[actor] = 0;
                        }
                        break;
                    }

                    if (this.actorState[actor] != 2) {
                        this.actorState[actor] = 2;
                        this.actorStateTicks[actor] = 0;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Removes a flat-layer projectile that runs into a raised cell (3, 7 or 8), or into kind 4
     * moving right or kind 6 moving left at a row offset at or under the threshold. The probe
     * point lies 15 px right of x for leftward throws, 7 px left for rightward ones, and 20 px
     * down. Raised projectiles pass over tiles.
     */
    public void checkProjectileTile(int projectile) {
        if (this.projectileLayer[projectile] == 0) {
            boolean onTop = true;
            int offset = this.projectileFacingLeft[projectile] ? 15 : -7;
            byte column = (byte) ((this.projectileX[projectile] + offset - this.scrollX) % 16);
            byte rowOffset = (byte) ((this.projectileY[projectile] + 20 - 70) % 20);
            byte columnIndex = (byte) ((this.projectileX[projectile] + offset - this.scrollX) / 16);
            byte rowBase = (byte) ((this.projectileY[projectile] + 20 - 70) / 20 * 8);
            if (rowBase >= 32) {
                rowBase -= 10;
            }

            if (columnIndex > 7) {
                columnIndex -= 8;
                onTop = false;
            }

            byte cell = (byte) (columnIndex + rowBase);
            if (cell > 0 && cell < 32) {
                if (onTop) {
                    switch (this.topCellKinds[cell]) {
                        case 3:
                        case 7:
                        case 8:
                            this.removeProjectile(projectile);
                            break;
                        case 4:
                            if (!this.projectileFacingLeft[projectile] && rowOffset <= this.jumpThresholds[column]) {
                                this.removeProjectile(projectile);
                            }
                            break;
                        case 6:
                            if (this.projectileFacingLeft[projectile] && rowOffset <= this.jumpThresholds[15 - column]) {
                                this.removeProjectile(projectile);
                            }
                            break;
                        default:
                            break;
                    }
                } else {
                    switch (this.midCellKinds[cell]) {
                        case 3:
                        case 7:
                        case 8:
                            this.removeProjectile(projectile);
                            break;
                        case 4:
                            if (!this.projectileFacingLeft[projectile] && rowOffset <= this.jumpThresholds[column]) {
                                this.removeProjectile(projectile);
                            }
                            break;
                        case 6:
                            if (this.projectileFacingLeft[projectile] && rowOffset <= this.jumpThresholds[15 - column]) {
                                this.removeProjectile(projectile);
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * Collects each item whose box contains the player's foot point (x + 12, y + 32), but not
     * while jumping or down. Kind 0 restores full health and scores 10. Kind 1 adds its value to
     * the stock, up to 10, and turns on throwing mode if the stock was empty. Kind 2 scores 10 and
     * shows the combo popup.
     */
    public void collectItems() {
        if (this.actorState[0] != 6 && this.actorState[0] != 9 && this.actorState[0] != 8) {
            for (int i = 0; i < this.itemCount; ++i) {
                switch (this.itemType[i]) {
                    case 0:
                        if (this.itemX[i] + this.spikeImage.getWidth() + this.scrollX >= this.actorX[0] + 12 && this.itemX[i] + this.scrollX <= this.actorX[0] + 12
                                && this.itemY[i] + this.spikeImage.getHeight() >= this.actorY[0] + 32 && this.itemY[i] <= this.actorY[0] + 32) {
                            soundPlayer.play(9);
                            this.removeItem(i);
                            this.actorHealth[0] = 1000;
                            this.score += 10;
                        }
                        break;
                    case 1:
                        if (this.itemX[i] + 24 + this.scrollX >= this.actorX[0] + 12 && this.itemX[i] + this.scrollX <= this.actorX[0] + 12 && this.itemY[i] + 16 >= this.actorY[0] + 32
                                && this.itemY[i] <= this.actorY[0] + 32) {
                            soundPlayer.play(9);
                            if (this.actorStock[0] == 0) {
                                this.actorHasBonus[0] = true;
                            }

                            this.actorStock[0] += this.itemValue[i];
                            if (this.actorStock[0] > 10) {
                                this.actorStock[0] = 10;
                            }

                            this.removeItem(i);
                        }
                        break;
                    case 2:
                        if (this.itemX[i] + this.trapImage.getWidth() + this.scrollX >= this.actorX[0] + 12 && this.itemX[i] + this.scrollX <= this.actorX[0] + 12
                                && this.itemY[i] + this.trapImage.getHeight() >= this.actorY[0] + 32 && this.itemY[i] <= this.actorY[0] + 32) {
                            soundPlayer.play(9);
                            this.showCombo(this.itemX[i] + this.scrollX, this.itemY[i]);
                            this.removeItem(i);
                            this.score += 10;
                        }
                        break;
                    default:
                        break;
                }
            }

        }
    }

    /**
     * Shifts later slots down by one. The last slot keeps a copy, which itemCount excludes.
     */
    public void removeItem(int index) {
        if (this.itemCount > 0) {
            for (int i = index; i < 14; ++i) {
                this.itemX[i] = this.itemX[i + 1];
                this.itemY[i] = this.itemY[i + 1];
                this.itemType[i] = this.itemType[i + 1];
                this.itemValue[i] = this.itemValue[i + 1];
            }

            --this.itemCount;
        }

    }

    /**
     * Appends an item; with 15 items already present, the new one is dropped.
     */
    public void addItem(int x, int y, int type, int value) {
        if (this.itemCount < 15) {
            this.itemX[this.itemCount] = (short) x;
            this.itemY[this.itemCount] = (short) y;
            this.itemType[this.itemCount] = (byte) type;
            this.itemValue[this.itemCount] = (short) value;
            ++this.itemCount;
        }

    }

    /**
     * Item and projectile x are in buffer space, where 0..127 is the top half. Entries still in
     * the dropped half are removed and the rest shift by 128.
     */
    void removeOffscreen() {
        for (int i = 0; i < this.itemCount; ++i) {
            if (this.itemX[i] < 128) {
                this.removeItem(i);
                // Stepping back re-examines the entry shifted into this slot.
                --i;
            } else {
                this.itemX[i] -= 128;
            }
        }

        for (int i = 0; i < this.projectileCount; ++i) {
            if (this.projectileX[i] < 128) {
                this.removeProjectile(i);
                --i;
            } else {
                this.projectileX[i] -= 128;
            }
        }

    }

    /**
     * Scatters 4..7 items on free cells (kinds 0 and 8) of one buffer. The buffer's x offset (0,
     * 128, 256) matches drawBlocks. The sequence level places items on only a third of calls,
     * always at the first unused free cell after the row's first free cell. Random levels always
     * place them at the first unused free cell from a random one on.
     */
    public void fillRow(int row) {
        byte[] kinds = null;
        int offset = 0;
        switch (row) {
            case 0:
                kinds = this.topCellKinds;
                break;
            case 1:
                kinds = this.midCellKinds;
                offset = 128;
                break;
            case 2:
                kinds = this.bottomCellKinds;
                offset = 256;
                break;
            default:
                break;
        }

        if (this.random.nextInt() % 3 == 0 || this.randomLevel) {
            int cell = 0;
            int freeCount = 0;
            // 4 to 7 item positions per row, each holding a used cell index or -1.
            byte[] used = new byte[Math.abs(this.random.nextInt()) % 4 + 4];

            for (int i = 0; i < used.length; ++i) {
                used[i] = -1;
            }

            for (; cell < 32; cell++) {
                if (kinds[cell] == 0 || kinds[cell] == 8) {
                    ++freeCount;
                }
            }

            for (int i = 0; i < used.length; ++i) {
                byte target;
                if (this.randomLevel) {
                    target = (byte) (Math.abs(this.random.nextInt()) % (freeCount + 1 - 1) + 1);
                } else {
                    target = 1;
                }

                freeCount = 0;

                for (int c = 0; c < 32; ++c) {
                    if (kinds[c] == 0 || kinds[c] == 8) {
                        boolean fresh = true;

                        for (int j = 0; j < used.length; ++j) {
                            if (used[j] == c) {
                                fresh = false;
                            }
                        }

                        // A cell qualifies once at least target free cells lie before it and it is
                        // not used yet; with target 1, the first free cell is skipped.
                        if (fresh && freeCount >= target) {
                            // Kind 0 about one time in 5, kind 2 otherwise. The value is 200..400,
                            // and the item y is the top of the cell's row, 70 + 20 * row.
                            this.addItem(c % 8 * 16 + offset, c / 8 * 20 + 70, this.random.nextInt() % 5 == 0 ? 0 : 2,
                                    (short) (Math.abs(this.random.nextInt()) % 201 + 200));
                            used[i] = (byte) c;
                            break;
                        }

                        ++freeCount;
                    }
                }
            }
        }

    }

    /**
     * Moves projectiles that have not hit 8 px a tick, then checks them against tiles. Projectiles
     * that hit are removed once their timer is no longer negative, and any outside x -7..176 are
     * removed.
     */
    public void moveProjectiles() {
        for (int i = 0; i < this.projectileCount; ++i) {
            if (!this.projectileHit[i]) {
                if (this.projectileFacingLeft[i]) {
                    this.projectileX[i] -= 8;
                } else {
                    this.projectileX[i] += 8;
                }
            } else {
                this.projectileY[i] += 0;
                if (this.projectileFacingLeft[i]) {
                    this.projectileX[i] += 0;
                } else {
                    this.projectileX[i] -= 0;
                }
            }
        }

        for (int i = 0; i < this.projectileCount; ++i) {
            this.checkProjectileTile(i);
            if (this.projectileHit[i]) {
                if (this.projectileTimer[i] < 0) {
                    ++this.projectileTimer[i];
                } else {
                    this.removeProjectile(i);
                    // Stepping back re-examines the entry shifted into this slot.
                    --i;
                }
            }
        }

        for (int i = 0; i < this.projectileCount; ++i) {
            if (this.projectileX[i] < -7 || this.projectileX[i] > 176) {
                this.removeProjectile(i);
                --i;
            }
        }

    }

    /**
     * Tests each projectile that has not hit against an actor that is not hit or down. The
     * projectile x must lie in actorX - 2..actorX + 19, y in actorY..actorY + 17, and its layer
     * must match the actor's cell. The player loses 200 health and recoils, or dies at 0; an enemy
     * dies at once. Throws start at x - 9 or x + 26, outside the thrower's own box.
     */
    public void checkProjectileHits(int actor) {
        for (int projectile = 0; projectile < this.projectileCount; ++projectile) {
            if (!this.projectileHit[projectile] && this.actorState[actor] != 9 && this.actorState[actor] != 8 && this.actorState[actor] != 7 && this.projectileX[projectile] < this.actorX[actor] + 24 - 5
                    && this.projectileX[projectile] + 7 - 5 > this.actorX[actor] && this.projectileY[projectile] > this.actorY[actor] && this.projectileY[projectile] < this.actorY[actor] + 32 - 15) {
                byte cell = this.cellType(actor);
                int layer = -1;
                switch (cell) {
                    case 0:
                    case 4:
                    case 6:
                        layer = 0;
                        break;
                    case 3:
                    case 7:
                    case 8:
                        layer = 1;
                        break;
                    default:
                        break;
                }

                if (this.projectileLayer[projectile] == layer) {
                    // The knockback follows the projectile's direction of travel.
                    this.actorPushedRight[actor] = !this.projectileFacingLeft[projectile];
                    soundPlayer.play(11);
                    if (actor == 0) {
                        this.actorHealth[0] -= 200;
                        if (this.actorHealth[0] <= 0) {
                            if (this.actorState[0] != 9) {
                                this.actorState[0] = 9;
                                this.actorStateTicks[0] = 0;
                            }
                        } else if (this.actorState[0] != 7) {
                            this.actorState[0] = 7;
                            this.actorStateTicks[0] = 0;
                        }
                    } else {
                        this.actorHealth[actor] = 0;
                        if (this.actorState[actor] != 9) {
                            this.actorState[actor] = 9;
                            this.actorStateTicks[actor] = 0;
                        }
                    }

                    this.projectileHit[projectile] = true;
                    // The decrement re-reads this slot, which is now marked as hit, so the loop
                    // moves on.
                    --projectile;
                }
            }
        }

    }

    /**
     * Adds a moving projectile; with 5 already in flight, the throw is lost.
     */
    public void addProjectile(int x, int y, boolean facingLeft, int layer) {
        if (this.projectileCount < 5) {
            this.projectileX[this.projectileCount] = (short) x;
            this.projectileY[this.projectileCount] = (short) y;
            this.projectileFacingLeft[this.projectileCount] = facingLeft;
            this.projectileLayer[this.projectileCount] = (byte) layer;
            this.projectileHit[this.projectileCount] = false;
            this.projectileTimer[this.projectileCount] = 0;
            ++this.projectileCount;
        }

    }

    /**
     * Shifts later projectile slots down. The last slot keeps a copy outside projectileCount.
     */
    public void removeProjectile(int index) {
        if (this.projectileCount > 0) {
            for (int i = index; i < 4; ++i) {
                this.projectileX[i] = this.projectileX[i + 1];
                this.projectileY[i] = this.projectileY[i + 1];
                this.projectileFacingLeft[i] = this.projectileFacingLeft[i + 1];
                this.projectileLayer[i] = this.projectileLayer[i + 1];
                this.projectileHit[i] = this.projectileHit[i + 1];
                this.projectileTimer[i] = this.projectileTimer[i + 1];
            }

            --this.projectileCount;
        }

    }

    /**
     * Up to 10 enemy sprite sets: right-facing images in slots 0..9 and left-facing ones in slots
     * 10..19 with the same count.
     */
    void loadSpriteSets() {
        int count = 0;
        try {
            // Counts the filled slots from 0 up to 9, stopping at the first empty one.
            for (; count < 10 && this.spriteImages[count] != null; ++count) {
            }
        } catch (Exception e) {
        }

        this.rightEnemySprites = new SpriteAnimation[count];
        this.leftEnemySprites = new SpriteAnimation[count];
        this.spriteSetCount = (byte) count;

        try {
            for (int i = 0; i < this.rightEnemySprites.length; ++i) {
                this.rightEnemySprites[i] = new SpriteAnimation(this.spriteImages[i], 24, 32);
            }

            for (int i = 10; i < this.leftEnemySprites.length + 10; ++i) {
                this.leftEnemySprites[i - 10] = new SpriteAnimation(this.spriteImages[i], 24, 32);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Spawns the enemies for a new half. Their number, health and chance of throwing mode depend
     * on difficulty, and each one walks in from a free lane at a screen edge.
     */
    public void spawnActors() {
        int bonusChance;
        switch (this.difficulty) {
            case 2:
                // actorCount includes the player: difficulty 2 gives 1 or 2 enemies, difficulty 4
                // gives 2 or 3. A bonus chance of n means about one enemy in n starts in throwing
                // mode, and 0 means none.
                this.actorCount = (byte) ((byte) (Math.abs(this.random.nextInt()) % 2 + 1) + 1);
                bonusChance = 0;
                break;
            case 3:
                this.actorCount = (byte) ((byte) (Math.abs(this.random.nextInt()) % 2 + 1) + 1);
                bonusChance = 30;
                break;
            case 4:
                this.actorCount = (byte) ((byte) (Math.abs(this.random.nextInt()) % 2 + 2) + 1);
                bonusChance = 20;
                break;
            case 5:
                this.actorCount = (byte) ((byte) (Math.abs(this.random.nextInt()) % 2 + 2) + 1);
                bonusChance = 16;
                break;
            case 6:
                this.actorCount = (byte) ((byte) (Math.abs(this.random.nextInt()) % 3 + 2) + 1);
                bonusChance = 14;
                break;
            case 7:
                this.actorCount = (byte) ((byte) (Math.abs(this.random.nextInt()) % 3 + 2) + 1);
                bonusChance = 12;
                break;
            case 8:
                this.actorCount = (byte) ((byte) (Math.abs(this.random.nextInt()) % 2 + 3) + 1);
                bonusChance = 10;
                break;
            case 9:
                this.actorCount = (byte) ((byte) (Math.abs(this.random.nextInt()) % 2 + 3) + 1);
                bonusChance = 9;
                break;
            case 10:
                this.actorCount = (byte) ((byte) (Math.abs(this.random.nextInt()) % 3 + 3) + 1);
                bonusChance = 6;
                break;
            case 11:
                this.actorCount = (byte) ((byte) (Math.abs(this.random.nextInt()) % 2 + 4) + 1);
                bonusChance = 4;
                break;
            default:
                this.actorCount = 2;
                bonusChance = 0;
                break;
        }

        this.finishedActors = 0;
        this.targetActor = -1;
        int actor = 1;

        while (actor < this.actorCount) {
            // Each enemy gets a sprite set at random.
            this.actorSprite[actor] = (byte) (Math.abs(this.random.nextInt()) % this.spriteSetCount);
            switch (this.difficulty) {
                case 2:
                    // Health is one of two values per difficulty, from 100 or 200 up to 500 or
                    // 600. actorMaxHealth keeps the starting value for the bar and the score.
                    this.actorHealth[actor] = (short) ((this.random.nextInt() & 1) == 0 ? 100 : 200);
                    break;
                case 3:
                    this.actorHealth[actor] = (short) ((this.random.nextInt() & 1) == 0 ? 200 : 300);
                    break;
                case 4:
                    this.actorHealth[actor] = (short) ((this.random.nextInt() & 1) == 0 ? 200 : 300);
                    break;
                case 5:
                    this.actorHealth[actor] = (short) ((this.random.nextInt() & 1) == 0 ? 300 : 400);
                    break;
                case 6:
                    this.actorHealth[actor] = (short) ((this.random.nextInt() & 1) == 0 ? 300 : 400);
                    break;
                case 7:
                    this.actorHealth[actor] = (short) ((this.random.nextInt() & 1) == 0 ? 300 : 400);
                    break;
                case 8:
                    this.actorHealth[actor] = (short) ((this.random.nextInt() & 1) == 0 ? 400 : 500);
                    break;
                case 9:
                    this.actorHealth[actor] = (short) ((this.random.nextInt() & 1) == 0 ? 400 : 500);
                    break;
                case 10:
                    this.actorHealth[actor] = (short) ((this.random.nextInt() & 1) == 0 ? 400 : 500);
                    break;
                case 11:
                    this.actorHealth[actor] = (short) ((this.random.nextInt() & 1) == 0 ? 500 : 600);
                    break;
                default:
                    break;
            }

            this.actorMaxHealth[actor] = this.actorHealth[actor];
            int lanes = 0;
            int bit = 0;
            int seen = 0;
            byte sides = 0;
            // Entry from the left needs free floor in column 0 of rows 1..3 of the top buffer
            // (cells 8, 16, 24). Entry from the right needs it in column 2 of rows 1..3 of the
            // middle buffer (cells 10, 18, 26).
            if (this.isEmptyCell(this.topCellKinds[8]) || this.isEmptyCell(this.topCellKinds[16]) || this.isEmptyCell(this.topCellKinds[24])) {
                sides = 1;
            }

            if (this.isEmptyCell(this.midCellKinds[10]) || this.isEmptyCell(this.midCellKinds[18]) || this.isEmptyCell(this.midCellKinds[26])) {
                sides += 2;
            }

            int fromLeft;
            switch (sides) {
                case 1:
                    fromLeft = 1;
                    break;
                case 2:
                    fromLeft = 0;
                    break;
                case 3:
                    fromLeft = (this.random.nextInt() & 1) == 0 ? 1 : 0;
                    break;
                // With no free lane on either side, no enemies spawn and actorCount drops to 1.
                default:
                    this.actorCount = 1;
                    return;
            }

            if (fromLeft != 0) {
                // Enemies entering from the left start at x -112..-72, those from the right at
                // 176..264, off screen and unlocked.
                this.actorX[actor] = (short) (Math.abs(this.random.nextInt()) % 41 - 88 - 24);
                if (this.isEmptyCell(this.topCellKinds[8])) {
                    lanes = 1;
                }

                if (this.isEmptyCell(this.topCellKinds[16])) {
                    lanes |= 2;
                }

                if (this.isEmptyCell(this.topCellKinds[24])) {
                    lanes |= 4;
                }
            } else {
                this.actorX[actor] = (short) (Math.abs(this.random.nextInt()) % 89 + 176);
                if (this.isEmptyCell(this.midCellKinds[10])) {
                    lanes = 1;
                }

                if (this.isEmptyCell(this.midCellKinds[18])) {
                    lanes |= 2;
                }

                if (this.isEmptyCell(this.midCellKinds[26])) {
                    lanes |= 4;
                }
            }

            // Counts the free lanes and picks one of them at random. The loop below walks the bits
            // to the chosen lane, and sides guarantees at least one bit, so the loop ends.
            int lane = (lanes & 1) + (lanes >> 1 & 1) + (lanes >> 2 & 1);
            if (lane > 1) {
                lane = Math.abs(this.random.nextInt()) % (lane + 1 - 1) + 1;
            }

            while (true) {
                if ((lanes >> bit & 1) == 1 && ++seen == lane) {
                    switch (bit) {
                        case 0:
                            // Lane bits 0..2 are rows 1..3. A y of 72..77 puts the foot line at
                            // 104..109, inside row 1.
                            this.actorY[actor] = (short) (70 + (short) (Math.abs(this.random.nextInt()) % 6 + 2));
                            break;
                        case 1:
                            this.actorY[actor] = (short) (90 + (short) (Math.abs(this.random.nextInt()) % 6 + 2));
                            break;
                        case 2:
                            this.actorY[actor] = (short) (110 + (short) (Math.abs(this.random.nextInt()) % 6 + 2));
                            break;
                        default:
                            break;
                    }

                    if (bonusChance == 0) {
                        this.actorHasBonus[actor] = false;
                    } else {
                        this.actorHasBonus[actor] = this.random.nextInt() % bonusChance == 0;
                    }

                    // The remaining per-actor fields are reset, so nothing carries over from an
                    // earlier enemy in this slot.
                    this.actorFrame[actor] = 0;
                    this.actorStateTicks[actor] = 0;
                    this.actorState[actor] = 0;
                    this.actorFacingLeft[actor] = (this.random.nextInt() & 1) == 0;
                    this.actorVisible[actor] = true;
                    this.actorStock[actor] = this.actorHasBonus[actor] ? (byte) 5 : (byte) 0;
                    this.actorAnimTicks[actor] = 0;
                    this.actorLastCell[actor] = 0;
                    this.actorCell[actor] = 0;
                    this.actorCanMove[actor] = false;
                    this.actorAiMode[actor] = 0;
                    this.actorChasing[actor] = false;
                    this.actorLocked[actor] = false;
                    this.actorPushedRight[actor] = true;
                    this.actorScored[actor] = false;
                    this.actorTakeoffY[actor] = 0;
                    this.actorIdleTicks[actor] = 0;
                    actor++;
                    break;
                }
                bit++;
            }
        }

    }

    /**
     * Kinds 0 and 8 are free floor, where actors and items may stand.
     */
    boolean isEmptyCell(byte kind) {
        if (kind != 0 && kind != 8) {
            return false;
        }
        return true;
    }

    void placePlayer() {
        for (int i = 8; i < 32; ++i) {
            if (this.topCellKinds[i] == 0 || this.topCellKinds[i] == 8) {
                this.actorX[0] = (short) (i % 8 * 16);
                this.actorY[0] = (short) (54 + i / 8 * 20);
                break;
            }
        }

        this.actorFrame[0] = 0;
    }

    /**
     * Enemy melee range: the player within 20 px in front and 5 px vertically. A hit while the two
     * face each other sets kickFlag, which lets the next attack input become an attack.
     */
    void checkPlayerContact(int actor) {
        if (this.actorFacingLeft[actor]) {
            if (this.actorX[0] < this.actorX[actor] && this.actorX[0] > this.actorX[actor] - 20) {
                if (this.actorY[0] < this.actorY[actor] + 5 && this.actorY[0] > this.actorY[actor] - 5) {
                    if (this.actorState[0] != 7) {
                        this.actorState[0] = 7;
                        this.actorStateTicks[0] = 0;
                    }

                    // Sound 6 plays for a hit and sound 5 for a miss.
                    soundPlayer.play(6);
                    this.actorPushedRight[0] = false;
                    if (this.actorFacingLeft[actor] != this.actorFacingLeft[0]) {
                        this.kickFlag = true;
                    }
                } else {
                    soundPlayer.play(5);
                }
            } else {
                soundPlayer.play(5);
            }
        } else if (this.actorX[0] > this.actorX[actor] && this.actorX[0] < this.actorX[actor] + 20) {
            if (this.actorY[0] < this.actorY[actor] + 5 && this.actorY[0] > this.actorY[actor] - 5) {
                if (this.actorState[0] != 7) {
                    this.actorState[0] = 7;
                    this.actorStateTicks[0] = 0;
                }

                soundPlayer.play(6);
                this.actorPushedRight[0] = true;
                if (this.actorFacingLeft[actor] != this.actorFacingLeft[0]) {
                    this.kickFlag = true;
                }
            } else {
                soundPlayer.play(5);
            }
        } else {
            soundPlayer.play(5);
        }

    }

    /**
     * Writes little-endian, low byte first, as loadGame and the high score reader expect.
     */
    void writeInt(int value, byte[] data, int offset) {
        data[offset] = (byte) (value & 0xff);
        data[offset + 1] = (byte) (value >>> 8 & 0xff);
        data[offset + 2] = (byte) (value >>> 16 & 0xff);
        data[offset + 3] = (byte) (value >>> 24 & 0xff);
    }

    /**
     * Writes little-endian, low byte first.
     */
    void writeShort(short value, byte[] data, int offset) {
        data[offset] = (byte) (value & 0xff);
        data[offset + 1] = (byte) (value >>> 8 & 0xff);
    }

    /**
     * Saves a 13-byte record in ByteStorage0: score in bytes 0..3, player health in 4..5, then
     * lives, levelNumber, combo count and stock in bytes 6..9. The rest stays zero.
     */
    void saveGame() {
        byte[] data = new byte[13];
        this.writeInt(this.score, data, 0);
        this.writeShort(this.actorHealth[0], data, 4);
        data[6] = this.lives;
        data[7] = this.levelNumber;
        data[8] = this.comboCount;
        data[9] = this.actorStock[0];
        this.writeStore(data, 0);
    }

    /**
     * Reverses saveGame. With no save, readStore returns one byte and the read of byte 3 throws,
     * which startGame catches.
     */
    void loadGame() {
        byte[] data = this.readStore(0);
        this.score = (data[3] + 256) % 256 << 24 | (data[2] + 256) % 256 << 16 | (data[1] + 256) % 256 << 8 | (data[0] + 256) % 256;
        this.actorHealth[0] = (short) ((data[5] + 256) % 256 << 8 | (data[4] + 256) % 256);
        this.lives = data[6];
        this.levelNumber = data[7];
        this.comboCount = data[8];
        this.actorStock[0] = data[9];
    }

    /**
     * Reads a big-endian 16-bit count followed by that many big-endian 16-bit values. Bytes 00 02
     * 01 00 00 40 give {256, 64}.
     */
    public short[] readShortArray(InputStream in) throws Exception {
        byte[] buffer = new byte[2];
        in.read(buffer, 0, 2);
        short count = (short) (buffer[0] << 8 & 0xff00 | buffer[1] & 0xff);
        short[] values = new short[count];

        for (int i = 0; i < count; ++i) {
            in.read(buffer, 0, 2);
            values[i] = (short) (buffer[0] << 8 & 0xff00 | buffer[1] & 0xff);
        }

        return values;
    }

    /**
     * Marks every slot as wanted and empty, so the next loadImages decodes every slot it has data
     * for.
     */
    public void releaseImages() {
        for (int i = 0; i < 71; ++i) {
            this.spriteLoaded[i] = true;
            this.spriteImages[i] = null;
        }

        System.gc();
    }

    /**
     * Reads an image bundle: a size table from readShortArray, then the image data back to back in
     * slot order. Slots that are wanted and empty are decoded, up to the highest such slot. Other
     * slots are skipped by their size and marked unwanted, as are slots with size 0 or less. A
     * missing resource decodes nothing.
     */
    public void loadImages(String path) {
        InputStream in = null;
        int last = -1;

        for (int i = 0; i < 71; ++i) {
            if (!this.spriteLoaded[i]) {
                this.spriteImages[i] = null;
            } else if (this.spriteImages[i] == null) {
                last = i;
            }
        }

        try {
            if (last < 0) {
                return;
            }

            in = this.getClass().getResourceAsStream(path);
            if (in == null) {
                return;
            }

            short[] sizes = this.readShortArray(in);

            for (int i = 0; i <= last && i < sizes.length; ++i) {
                if (this.spriteLoaded[i] && this.spriteImages[i] == null) {
                    short size = sizes[i];
                    if (size > 0) {
                        byte[] data = new byte[size];
                        in.read(data, 0, size);
                        this.spriteImages[i] = Image.createImage(data, 0, size);
                    } else {
                        this.spriteLoaded[i] = false;
                    }
                } else {
                    in.skip(sizes[i]);
                    this.spriteLoaded[i] = false;
                }
            }
        } catch (Exception e) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }

        }

    }

    /**
     * Resets per-game state, then restores the saved fields when resuming or sets new-game
     * defaults. It then loads the level and enters mode 200. The actor arrays from initActors must
     * already exist.
     */
    void startGame(boolean resume) {
        this.noMoreLives = false;
        this.sequenceIndex = 0;
        this.randomIndex = 0;
        this.randomLevel = false;
        this.difficulty = 2;
        this.pendingAction = 0;
        this.gameOverTicks = 0;
        this.atLevelEnd = false;
        if (this.actorState[0] != 0) {
            this.actorState[0] = 0;
            this.actorStateTicks[0] = 0;
        }

        this.scrollX = 0;
        this.targetActor = -1;
        this.projectileCount = 0;

        try {
            if (resume) {
                this.loadGame();
                if (this.actorStock[0] == 0) {
                    this.actorHasBonus[0] = false;
                }
            } else {
                this.actorHealth[0] = 1000;
                this.levelNumber = 0;
                this.score = 0;
                this.lives = 3;
                this.actorStock[0] = 0;
                this.actorHasBonus[0] = false;
                this.itemCount = 0;
                this.comboCount = 0;
                this.popupTimer = 11;
            }
        } catch (Exception e) {
        }

        this.loadLevel();
        this.setInputMode(200);
    }

    /**
     * Clears the game canvas's rendering and running flags and drops it, so the next game builds a
     * new one. It keeps the better score, stores it little-endian in ByteStorage1 and shows screen
     * 4.
     */
    void saveHighScore() {
        this.gameCanvas.rendering = false;
        this.gameCanvas.running = false;
        this.gameCanvas = null;
        this.blockSprites = null;
        if (this.score > this.highScore) {
            this.highScore = this.score;
        }

        byte[] data = new byte[4];
        data[0] = (byte) (this.highScore & 0xff);
        data[1] = (byte) (this.highScore >>> 8 & 0xff);
        data[2] = (byte) (this.highScore >>> 16 & 0xff);
        data[3] = (byte) (this.highScore >>> 24 & 0xff);
        this.writeStore(data, 1);
        this.changeScreen(4);
    }

    /**
     * Loads bundle /i into the image slots and binds fixed slots: 70 shadow, 20 and 21 effect
     * sprites (24 x 16), 30 and 31 player sprites (24 x 32), 50 background, 51 ground, 18 and 19
     * projectiles, 22 to 24 item and stock images, and 32 the blinking cell image. It then reads
     * the enemy sets, and initActors runs last.
     */
    void loadResources() {
        try {
            this.releaseImages();
            this.loadImages("/i");
            this.playerImage = this.spriteImages[70];
            this.rightEffectSprite = new SpriteAnimation(this.spriteImages[20], 24, 16);
            this.leftEffectSprite = new SpriteAnimation(this.spriteImages[21], 24, 16);
            this.rightPlayerSprite = new SpriteAnimation(this.spriteImages[30], 24, 32);
            this.leftPlayerSprite = new SpriteAnimation(this.spriteImages[31], 24, 32);
            this.backgroundImage = this.spriteImages[50];
            this.groundImage = this.spriteImages[51];
            this.projectileRightImage = this.spriteImages[18];
            this.projectileLeftImage = this.spriteImages[19];
            this.spikeImage = this.spriteImages[22];
            this.trapImage = this.spriteImages[23];
            this.powerImage = this.spriteImages[32];
            this.stockIcon = this.spriteImages[24];
            this.loadSpriteSets();
            this.initActors();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Loads the English texts first so that getText works, then reads the option flags, the sound
     * player and the images, and finally the high score from ByteStorage1. readStore gives a
     * single byte when nothing is stored, and the length check maps that to 0.
     */
    public DerSchuhDesManitu() {
        System.out.println("Compiled on 08/03/05 13:57:21");
        this.loadLanguage("en");
        this.screenId = -1;
        this.inputMode = 200;
        this.screenStack = new Vector();
        this.stateEntries = new Vector();
        options = this.readBooleanStore(1, 3);
        soundPlayer = new SoundPlayer();
        this.loadResources();
        // The title and game-over images come from slots 60 and 61 of the same bundle. applyScreen
        // drops them on screen 4.
        this.titleImage = this.spriteImages[60];
        this.gameOverImage = this.spriteImages[61];
        this.targetActor = -1;
        this.difficulty = 2;
        this.pendingAction = 0;
        this.projectileCount = 0;
        this.itemCount = 0;
        this.highScore = 0;
        if (this.storeExists(1)) {
            byte[] data = this.readStore(1);
            if (data.length >= 3) {
                this.highScore = (data[3] + 256) % 256 << 24 | (data[2] + 256) % 256 << 16 | (data[1] + 256) % 256 << 8 | (data[0] + 256) % 256;
            } else {
                this.highScore = 0;
            }
        }

    }

    /**
     * Loading shows loading screen 13 and starts StateUpdateThread after the display is set.
     * Screen 11 reuses the existing canvas when present, so the game continues instead of
     * restarting.
     */
    private void applyScreen() {
        Displayable displayable = null;
        Thread thread = null;
        if (this.loading) {
            thread = new StateUpdateThread(this);
            this.screenId = 13;
            displayable = this.buildScreen(this.screenId);
            ((GameCanvas) displayable).startLoop(false, true);
        } else if (this.screenId != 11) {
            displayable = this.buildScreen(this.screenId);
        }

        switch (this.screenId) {
            case 1:
                ((GameCanvas) displayable).startLoop(true, true);
                break;
            case 2:
                ((GameCanvas) displayable).startLoop(true, true);
                soundPlayer.play(0);
                break;
            case 4:
                this.titleImage = null;
                this.gameOverImage = null;
                if (this.screenStack != null) {
                    this.screenStack.removeAllElements();
                }
                break;
            case 5:
                System.gc();
                ((Form) displayable).append(" " + getText(12) + ":\n  " + this.highScore);
                break;
            case 6:
                this.menuList.setSelectedFlags(options);
                break;
            case 7:
                System.gc();
                ((Form) displayable).append(getText(11) + "\n\n" + getText(16) + ", " + getText(26) + ": \n" + getText(3) + "\n\n" + getText(18) + ", " + getText(25) + ": \n" + getText(62) + "\n\n" + getText(19) + ", " + getText(27) + ": \n" + getText(63) + "\n\n" + getText(20) + ", " + getText(23) + ": \n" + getText(64) + "\n\n" + getText(17) + ", " + getText(29) + ": \n" + getText(61) + "\n\n" + getText(22) + ": " + getText(13) + "\n\n" + getText(24) + ": " + getText(14) + "\n\n" + getText(28) + ": " + getText(5) + "\n\n" + getText(21) + ": " + getText(52) + "\n\n" + getText(35) + ": " + getText(55));
                break;
            case 8: {
                System.gc();
                char[] stamp = "08/03/05 13:57:21".toCharArray();
                ((Form) displayable).append("(c) 20" + stamp[6] + stamp[7] + "\n" + getText(59) + "\n" + getText(1) + "\n" + this.getAppProperty("MIDlet-Version") + "\n\n" + getText(51));
                break;
            }
            case 11:
                if (this.gameCanvas == null) {
                    this.creatingScreen = true;
                    this.gameCanvas = (GameCanvas) this.buildScreen(this.screenId);
                    this.gameCanvas.startLoop(true, true);
                    this.creatingScreen = false;
                } else {
                    this.overlayOpen = false;
                    this.gameCanvas.rendering = true;
                }

                this.overlayOpen = false;
                displayable = this.gameCanvas;
                break;
            case 16:
                ((Form) displayable).append(getText(8));
                break;
            default:
                break;
        }

        if (displayable != null) {
            if (displayable instanceof List && (this.currentScreenRecord >> 4 & 0xf) == 1 && ((List) displayable).size() > 0) {
                int selected = this.getState(this.screenId);
                if (selected >= ((List) displayable).size()) {
                    selected = ((List) displayable).size() - 1;
                }

                try {
                    ((List) displayable).setSelectedIndex(selected, true);
                } catch (Exception e) {
                }
            }

            Display.getDisplay(this).setCurrent(displayable);
            this.currentDisplay = displayable;
        }

        if (thread != null) {
            thread.start();
        }

    }

    private void leaveScreen() {
        switch (this.screenId) {
            case 6:
                this.menuList.getSelectedFlags(options);
                if (!options[0]) {
                    soundPlayer.stopAll();
                }

                this.writeBooleanStore(options, 1);
                break;
            default:
                break;
        }

        switch (this.currentScreenRecord & 0xf) {
            case 1:
                this.infoForm = null;
                break;
            case 2:
                if ((this.currentScreenRecord >> 4 & 0xf) == 1) {
                    this.setState(this.screenId, this.menuList.getSelectedIndex());
                }

                this.menuList = null;
                this.menuIds = null;
                break;
            default:
                break;
        }
    }

    public void handleCommand(int command, boolean isBack) {
        byte[] data = new byte[4];
        if ((command & S_BACK) != 0) {
            this.pushScreen(this.screenId);
            this.changeScreen(command & S_ID);
            return;
        }

        if ((command & 0x800) != 0) {
            this.showScreen(command & S_ID);
            return;
        }

        if ((command & S_ID) == C_BACK) {
            this.setState(this.screenId, 0);
            this.currentScreenRecord &= ~0xf0;
            this.changeScreen(this.popScreen());
            return;
        }

        switch (command & S_ID) {
            case C_EXIT:
                this.destroyApp(true);
                break;
            case C_PLAY:
                if (this.storeExists(0)) {
                    this.resumeRequested = true;
                    this.busy = true;
                    this.changeScreen(9);
                    break;
                }
                this.resumeRequested = false;
                this.busy = true;
                this.switchScreen(11, true);
                break;
            case 5:
                this.resumeRequested = true;
                this.busy = true;
                this.switchScreen(11, true);
                break;
            case 7: {
                this.highScore = 0;
                data[0] = (byte) (this.highScore & 0xff);
                data[1] = (byte) (this.highScore >>> 8 & 0xff);
                data[2] = (byte) (this.highScore >>> 16 & 0xff);
                data[3] = (byte) (this.highScore >>> 24 & 0xff);
                this.writeStore(data, 1);
                this.changeScreen(5);
                break;
            }
            case 8:
                this.saveHighScore();
                this.changeScreen(4);
                break;
            case 12:
                this.deleteStore(0);
                this.resumeRequested = false;
                this.busy = true;
                this.switchScreen(11, true);
                break;
            default:
                break;
        }
    }

    private void releaseResourcesHook() {
    }

    private void resetHook() {
    }

    public void onTick() {
        ++this.frameCounter;
        if (this.frameCounter > 7) {
            this.frameCounter = 0;
        }

        switch (this.screenId) {
            case 11:
                this.onGameFrame();
                switch (this.inputMode) {
                    case 200:
                        this.busy = false;
                        if (!this.scrolling && !this.showingTitle) {
                            this.updateGame();
                        }
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    public void handleKey(int key) {
        if (!this.creatingScreen) {
            if (key == -7) {
                this.gameCanvas.rendering = false;
                this.changeScreen(12);
                return;
            }

            switch (this.screenId) {
                case 11:
                    switch (this.inputMode) {
                        case 200:
                            this.keyState = 0;
                            if (this.showingTitle) {
                                this.showingTitle = false;
                                break;
                            }

                            switch (key) {
                                case -5:
                                case Canvas.KEY_NUM5:
                                    this.keyState |= 0x10;
                                    break;
                                case -4:
                                case Canvas.KEY_NUM6:
                                    this.keyState |= 2;
                                    break;
                                case -3:
                                case Canvas.KEY_NUM4:
                                    this.keyState |= 1;
                                    break;
                                case -2:
                                case Canvas.KEY_NUM8:
                                    this.keyState |= 8;
                                    break;
                                case -1:
                                case Canvas.KEY_NUM2:
                                    this.keyState |= 4;
                                    break;
                                case Canvas.KEY_NUM0:
                                    this.keyState |= 0x100;
                                    this.overlayOpen = true;
                                    this.setInputMode(201);
                                    break;
                                case Canvas.KEY_NUM1:
                                    this.keyState |= 0x20;
                                    break;
                                case Canvas.KEY_NUM3:
                                    this.keyState |= 0x40;
                                    break;
                                case Canvas.KEY_NUM7:
                                    if (this.actorHasBonus[0]) {
                                        this.actorHasBonus[0] = false;
                                        break;
                                    }
                                    if (this.actorStock[0] > 0) {
                                        this.actorHasBonus[0] = true;
                                    }
                                    break;
                                default:
                                    if (key > 0) {
                                        this.keyState |= 0x200;
                                    }
                                    break;
                            }
                            break;
                        case 201:
                            this.overlayOpen = true;
                            // key sequence 2, 8, 5, 5, 9 grants extra lives
                            switch (key) {
                                case Canvas.KEY_NUM2:
                                    if (this.cheatStep == 0) {
                                        ++this.cheatStep;
                                        break;
                                    }
                                    this.cheatStep = 0;
                                    break;
                                case Canvas.KEY_NUM5:
                                    if (this.cheatStep != 2 && this.cheatStep != 3) {
                                        this.cheatStep = 0;
                                        break;
                                    }
                                    ++this.cheatStep;
                                    break;
                                case Canvas.KEY_NUM8:
                                    if (this.cheatStep == 1) {
                                        ++this.cheatStep;
                                        break;
                                    }
                                    this.cheatStep = 0;
                                    break;
                                case Canvas.KEY_NUM9:
                                    if (this.cheatStep == 4) {
                                        this.cheatStep = 0;
                                        this.lives = 99;
                                        if (options[1]) {
                                            Display.getDisplay(this).vibrate(300);
                                        }
                                        soundPlayer.play(9);
                                        break;
                                    }
                                    this.cheatStep = 0;
                                    break;
                                default:
                                    this.cheatStep = 0;
                                    break;
                            }

                            if (key == Canvas.KEY_NUM0) {
                                this.overlayOpen = false;
                                this.setInputMode(200);
                                this.cheatStep = 0;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public void releaseKey(int key) {
        this.keyState = 0;
        switch (key) {
            case -5:
            case Canvas.KEY_NUM5:
                this.keyState &= ~0x10;
                break;
            case -4:
            case Canvas.KEY_NUM6:
                this.keyState &= ~2;
                break;
            case -3:
            case Canvas.KEY_NUM4:
                this.keyState &= ~1;
                break;
            case -2:
            case Canvas.KEY_NUM8:
                this.keyState &= ~8;
                break;
            case -1:
            case Canvas.KEY_NUM2:
                this.keyState &= ~4;
                break;
            case Canvas.KEY_NUM0:
                this.keyState &= ~0x100;
                break;
            case Canvas.KEY_NUM1:
                this.keyState &= ~0x20;
                break;
            case Canvas.KEY_NUM3:
                this.keyState &= ~0x40;
                break;
            case Canvas.KEY_NUM7:
                this.keyState &= ~0x80;
                break;
            default:
                if (key == 0) {
                    this.keyState &= ~0x200;
                }
                break;
        }

    }

    public void paintScreen(Graphics g) {
        switch (this.screenId) {
            case 1:
                g.setColor(16777215);
                g.fillRect(0, 0, 176, 220);
                g.drawImage(this.titleImage, 89, 110, 3);
                break;
            case 2:
                g.setColor(16777215);
                g.fillRect(0, 0, 176, 220);
                g.drawImage(this.gameOverImage, 88, 110, 3);
                break;
            case 11:
                switch (this.inputMode) {
                    case 200:
                    case 201:
                        this.drawGame(g);
                        return;
                    default:
                        return;
                }
            case 13: {
                g.setColor(16777215);
                g.fillRect(0, 0, 176, 220);
                String text = getText(53);
                g.setColor(0);
                g.drawString(text, 88 - Font.getDefaultFont().stringWidth(text) / 2, 110 - Font.getDefaultFont().getHeight() / 2, 20);
                break;
            }
            default:
                break;
        }

    }

    void onGameFrame() {
    }

    public boolean isGameRunning() {
        if (!this.busy && !this.showingTitle) {
            return true;
        }
        return false;
    }
}
