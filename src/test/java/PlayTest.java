import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Random;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class PlayTest extends Host {

    @Test
    public void newGameShowsLoadingThenLevelOne() throws Exception {
        this.menu();
        List menu = (List) this.current();
        menu.setSelectedIndex(0, true);
        // Called directly, the command has set screen 13 (loading) by the time it returns; the
        // level screen 11 follows.
        this.game.commandAction(List.SELECT_COMMAND, menu);
        assertEquals(13, this.screen());
        this.waitForScreen(11);
        this.waitFor("level title", () -> !this.game.busy);
        assertTrue(this.game.showingTitle);
        assertEquals(1, this.game.levelNumber);
        assertEquals(1, this.game.tileSet);
        assertEquals(0, this.game.levelSequence[0]);
        assertEquals(3, this.game.levelSequence[2]);
        this.key(53);
        assertFalse(this.game.showingTitle);
    }

    @Test
    public void keysMoveAttackAndCollect() throws Exception {
        this.play();
        short x = this.game.actorX[0];
        // Keys 6 and 8 walk right and down by at least 8 pixels.
        this.walk(54, () -> this.game.actorX[0] >= x + 8);
        short y = this.game.actorY[0];
        this.walk(56, () -> this.game.actorY[0] >= y + 8);

        // An enemy right in front of the player, holding still, is hit by the attack.
        this.game.actorCount = 2;
        this.game.finishedActors = 0;
        this.game.actorFacingLeft[0] = false;
        // The enemy stands 10 pixels right of the player, who faces right, in the same row.
        this.game.actorX[1] = (short) (this.game.actorX[0] + 10);
        this.game.actorY[1] = this.game.actorY[0];
        this.game.actorLocked[1] = true;
        this.game.actorAiMode[1] = 6;
        this.game.actorIdleTicks[1] = 0;
        this.game.actorHealth[1] = 200;
        this.game.actorState[1] = 0;
        this.key(53);
        // One attack takes 100 health, 200 down to 100, and makes the hit enemy the target.
        this.waitFor("hit", () -> this.game.actorHealth[1] == 100);
        assertEquals(1, this.game.targetActor);

        // An item at the player's feet scores, and the tenth combo gives a life.
        this.game.actorCount = 1;
        int score = this.game.score;
        byte lives = this.game.lives;
        this.game.comboCount = 9;
        this.game.itemCount = 0;
        // addItem takes a screen x, hence the subtraction of scrollX; 30 below actorY is by the
        // feet.
        this.game.addItem(this.game.actorX[0] + 10 - this.game.scrollX, this.game.actorY[0] + 30, 2, 300);
        this.waitFor("item", () -> this.game.itemCount == 0);
        // Combo 9 plus this item makes the tenth: 10 points, one life, and the combo starts again
        // at 0.
        assertEquals(score + 10, this.game.score);
        assertEquals(lives + 1, this.game.lives);
        assertEquals(0, this.game.comboCount);
    }

    @Test
    public void kindNineCellOpensBranchAndItsEndReturns() throws Exception {
        this.play();
        this.down(46);
        // levelDefs[0][5] set to -1 marks the branch as taken, which also closes its kind 9 cell.
        this.walk(54, () -> this.game.levelDefs[0][5] == -1);
        assertTrue(this.game.randomLevel);
        assertEquals(5, this.game.randomSequence[this.game.randomSequence.length - 1]);
        // Leaving the branch returns to the main sequence one past its start level.
        this.walk(54, () -> !this.game.randomLevel && this.game.sequenceIndex == this.game.startLevel + 1);
        for (int i = 0; i < 32; i++) {
            // After the branch, no top cell of kind 9 is left to open it again.
            assertNotEquals(9, this.game.topCellKinds[i]);
        }
    }

    @Test
    public void levelEndLoadsNextLevelAndSaves() throws Exception {
        this.play();
        this.down(66);
        this.walk(54, () -> this.game.levelNumber == 2);
        byte[] save = record("ByteStorage0");
        // Byte 7 of the save holds the level file, one below the level number: level 2 saves 1.
        assertEquals(1, save[7]);
        assertEquals(2, this.game.tileSet);
    }

    @Test
    public void lastLevelEndWins() throws Exception {
        // Saved at the start of level file 5 with health 1000 and 3 lives.
        this.resume(new byte[] {0, 0, 0, 0, (byte) 0xe8, 3, 3, 5, 0, 0, 0, 0, 0});
        // 0xe8 + 3 * 256 = 1000 health; the win shows levelNumber -1, and key 5 after 30 game-over
        // ticks leads back to the menu.
        this.down(46);
        this.walk(54, () -> this.game.levelNumber == -1 && this.game.gameOverTicks >= 30);
        this.key(53);
        this.waitForScreen(4);
    }

    /** The first enemy on screen that carries stock, or 0. */
    int stockEnemy() {
        for (int actor = 1; actor < this.game.actorCount; actor++) {
            if (this.game.actorHasBonus[actor] && this.game.actorLocked[actor] && this.game.actorState[actor] != 9) {
                return actor;
            }
        }
        return 0;
    }

    /** The first stock item on the ground, or -1. */
    int stockItem() {
        for (int i = 0; i < this.game.itemCount; i++) {
            if (this.game.itemType[i] == 1) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void enemyWithStockDropsItAndThePlayerThrowsIt() throws Exception {
        // Past 26000 points one enemy in four carries stock. Level file 2, health 1000, 9 lives.
        this.resume(new byte[] {(byte) 0x91, 0x65, 0, 0, (byte) 0xe8, 3, 9, 2, 0, 0, 0, 0, 0});

        // Once an enemy with stock has come in, the player goes back to the left half, where the
        // view stays, and knocks it out.
        this.walk(54, () -> this.stockEnemy() > 0);
        // 0x91 + 0x65 * 256 = 26001 points. Feet are 12 pixels right of actorX, so this walks them
        // to x 80 or less.
        this.walk(52, () -> this.game.actorX[0] + 12 <= 80);
        int enemy = this.stockEnemy();
        assertTrue(enemy > 0);
        // Knocked out by hand, as walk does only for enemies without stock.
        this.game.actorState[enemy] = 9;
        this.game.actorStateTicks[enemy] = 0;
        this.waitFor("its stock", () -> this.stockItem() >= 0);
        // Read before pickup, to compare with what the player then holds.
        short stock = this.game.itemValue[this.stockItem()];
        assertTrue(stock > 0);

        // The player walks to the item's height, then along to it.
        for (int i = 0; i < 5 && this.stockItem() >= 0; i++) {
            int item = this.stockItem();
            // Level with the item, actorY is 24 above the item's y.
            int y = this.game.itemY[item] - 24;
            this.walk(this.game.actorY[0] < y ? 56 : 50, () -> Math.abs(this.game.actorY[0] - y) <= 4);
            // itemX is on screen; adding scrollX gives the player's coordinates.
            int x = this.game.itemX[item] + this.game.scrollX;
            this.walk(this.game.actorX[0] < x ? 54 : 52, () -> this.stockItem() < 0 || Math.abs(this.game.actorX[0] - x) <= 6);
        }
        byte held = this.game.actorStock[0];
        // Picking up adds the item's value to the stock.
        assertTrue(held >= stock);

        // Picked up with no stock, throwing is on; key 7 turns it off and on.
        assertTrue(this.game.actorHasBonus[0]);
        this.key(55);
        assertFalse(this.game.actorHasBonus[0]);
        this.key(55);
        assertTrue(this.game.actorHasBonus[0]);
        // Holding 5 with throwing on throws one stock.
        this.walk(53, () -> this.game.actorStock[0] < held);
        assertEquals(held - 1, this.game.actorStock[0]);
    }

    @Test
    public void gameOverReturnsToMenuDeletesSaveKeepsHighScore() throws Exception {
        this.play();
        // A 13-byte save, the length of the saves above, which game over must delete.
        store("ByteStorage0", new byte[13]);
        this.game.score = 500;
        this.game.lives = 0;
        this.game.actorState[0] = 9;
        this.game.actorStateTicks[0] = 0;
        // Knocked out with no lives left, lives drops below 0.
        this.waitFor("game over", () -> this.game.lives < 0 && this.game.gameOverTicks >= 30);
        this.key(53);
        this.waitForScreen(4);
        assertNull(record("ByteStorage0"));
        // The score of 500 becomes the high score: 0xf4 + 1 * 256 = 500.
        assertArrayEquals(new byte[] {(byte) 0xf4, 1, 0, 0}, record("ByteStorage1"));
    }

    @Test
    public void buildSequenceInsertsBlocksBeforeTheirTileAndMovesDefinitions() throws Exception {
        this.menu();
        DerSchuhDesManitu g = this.game;
        // Twenty seeds vary the random tile picks and counts.
        for (int seed = 0; seed < 20; seed++) {
            g.random = new Random(seed);
            g.tileCodes = new byte[] {10, 11, 12, 13};
            g.blockSpecs = new byte[][] {{1, 1, 3, 2}, {3, 0, 2, 1}};
            g.tileChoices = new byte[][] {{20, 21}, {30}};
            g.levelDefs = new byte[][] {{0, 0, 0, 0, 0, 1}, {2, 0, 0, 0, 0, 1}};
            // With first = 2 the sequence is 10, 20, 21, 11, 12, 30, 13: 1 to 3 picks from {20,
            // 21} before 11, then 12, at most two 30s, 13 last; levelDefs[1][0] moves to 4, the
            // index of 12, while levelDefs[0][0] stays 0.
            g.buildSequence();
            byte[] s = g.levelSequence;
            int first = 0;
            while (s[first + 1] != 11) {
                first++;
            }
            assertTrue(first >= 1 && first <= 3);
            assertEquals(10, s[0]);
            assertEquals(12, s[first + 2]);
            assertEquals(13, s[s.length - 1]);
            assertTrue(s.length - first - 4 <= 2);
            for (int i = 1; i <= first; i++) {
                assertTrue(s[i] == 20 || s[i] == 21);
            }
            for (int i = first + 3; i < s.length - 1; i++) {
                assertEquals(30, s[i]);
            }
            assertEquals(0, g.levelDefs[0][0]);
            assertEquals(first + 2, g.levelDefs[1][0]);
        }
    }

    /** Puts the player's feet on the given cell of the top half, at the given pixel offset. */
    void stand(int cell, int column, int row) {
        this.game.scrollX = 0;
        // Cells run 8 to a row, 16 pixels wide and 20 high, from y 70. Cell 17, column 4, row 10
        // gives x = 16 + 4 - 12 = 8 and y = 70 + 40 + 10 - 32 = 88.
        this.game.actorX[0] = (short) (cell % 8 * 16 + column - 12);
        this.game.actorY[0] = (short) (70 + cell / 8 * 20 + row - 32);
        this.game.actorState[0] = 0;
    }

    @Test
    public void cellKindsRuleMovesAndJumps() throws Exception {
        this.menu();
        DerSchuhDesManitu g = this.game;
        g.levelDefs = new byte[][] {{0, 2, 2, 2, 5, 2}};
        g.randomLevel = false;
        g.sequenceIndex = 1;

        // Blocked cells (1) undo a step to the right; holes (2) start the drop.
        g.topCellKinds[17] = 1;
        this.stand(17, 4, 10);
        // Stood at x 8, a blocked step right ends at x 4; an unblocked one leaves x as stood.
        g.applyAction(0, 3);
        assertEquals(17 % 8 * 16 + 4 - 12 - 4, g.actorX[0]);
        g.topCellKinds[17] = 2;
        this.stand(17, 4, 10);
        g.applyAction(0, 4);
        assertEquals(11, g.actorState[0]);

        // The upper part of a ramp face (4) blocks a step right; its lower part does not.
        g.topCellKinds[17] = 4;
        this.stand(17, 14, 10);
        g.applyAction(0, 3);
        // Standing at offset 14 of the ramp cell blocks (x 10 ends at 6); offset 2 does not.
        assertEquals(17 % 8 * 16 + 14 - 12 - 4, g.actorX[0]);
        this.stand(17, 2, 10);
        g.applyAction(0, 3);
        assertEquals(17 % 8 * 16 + 2 - 12, g.actorX[0]);

        // A kind 9 cell opens the branch of its row, and is closed once that branch was taken.
        g.topCellKinds[17] = 9;
        this.stand(17, 4, 10);
        g.pendingAction = 0;
        g.applyAction(0, 3);
        // pendingAction 1 asks for the branch; with levelDefs[0][5] at -1 the cell blocks like
        // kind 1.
        assertEquals(1, g.pendingAction);
        g.levelDefs[0][5] = -1;
        g.pendingAction = 0;
        g.applyAction(0, 3);
        assertEquals(0, g.pendingAction);
        assertEquals(17 % 8 * 16 + 4 - 12 - 4, g.actorX[0]);

        // A jump to the right from flat ground lands only on raised ground one row up.
        g.topCellKinds[17] = 0;
        g.topCellKinds[10] = 8;
        this.stand(17, 4, 10);
        // Cell 10 is one row up and one column right of cell 17.
        assertTrue(g.canMove(17, 0, false));
        g.topCellKinds[10] = 0;
        assertFalse(g.canMove(17, 0, false));

        // A jump down from raised ground on the bottom row has no landing.
        g.topCellKinds[25] = 8;
        this.stand(25, 4, 10);
        // Cell 25 is on the last of the four rows of 32 cells; neither value of the last argument
        // finds a landing.
        assertFalse(g.canMove(25, 0, false));
        assertFalse(g.canMove(25, 0, true));

        // With no free entry cell at either edge, no enemy comes in.
        g.difficulty = 4;
        g.spriteSetCount = 1;
        for (int i = 8; i < 32; i += 8) {
            g.topCellKinds[i] = 1;
            g.midCellKinds[i + 2] = 1;
        }
        // Run on a thread of its own so that a spawn that never finds an entry cell fails within 5
        // seconds instead of hanging the test.
        Thread spawn = new Thread(g::spawnActors);
        spawn.start();
        spawn.join(5000);
        assertFalse(spawn.isAlive());
        assertEquals(1, g.actorCount);

        // A row of the main sequence gets 4 to 7 items.
        Arrays.fill(g.topCellKinds, (byte) 0);
        g.itemCount = 0;
        // fillRow may place nothing, so it repeats until a row has items.
        while (g.itemCount == 0) {
            g.fillRow(0);
        }
        assertTrue(g.itemCount >= 4);
    }
}
