import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * lvl0's checkpoint (kind 44, id 3, x 66) and the coin (id 4, x 78) beside it; lvl2's checkpoint
 * (id 203, x 72). Touching a checkpoint saves the game in the record store; death and a new start
 * of the MIDlet go on from it, and the level's goal leaves it behind.
 */
public class CheckpointTest {

    private static final Integer COIN = Integer.valueOf(4);

    private static int state(Cleanup unit) throws Exception {
        return GameHarness.intField(unit, "state");
    }

    private static void moveHero(int x, int y) throws Exception {
        GameHarness.moveHero(x, y);
    }

    /** The single record of the one record store, or null when there is no store. */
    private static byte[] savedRecord() throws Exception {
        // RecordStore.listRecordStores returns null when the MIDlet has no store at all.
        String[] stores = RecordStore.listRecordStores();
        if (stores == null)
            return null;
        assertEquals("one store", 1, stores.length);
        RecordStore rs = RecordStore.openRecordStore(stores[0], false);
        try {
            assertEquals("one record", 1, rs.getNumRecords());
            // Record ids start at 1, so the single record has id 1.
            return rs.getRecord(1);
        } finally {
            // Closing in finally leaves the store closed even when an assertion fails.
            rs.closeRecordStore();
        }
    }

    /**
     * Walks left from just east of the coin until the coin is picked up (it then floats away).
     * Returns the keys counted before (the coin counts one; a fresh start does not reset them).
     */
    private static int pickUpTheCoin() throws Exception {
        int keys = Cleanup.coinsTotal;
        moveHero(90, 251);
        Cleanup coin = (Cleanup) GameScreen.unitById.get(COIN);
        Engine.keyDown(3);
        // Stops on the first tick where the coin has left state 1000, after at most 10 ticks.
        for (int t = 0; t < 10 && state(coin) == 1000; t++)
            GameHarness.tick(1);
        Engine.keyUp(3);
        assertEquals("coin picked up", keys + 1, Cleanup.coinsTotal);
        return keys;
    }

    private static void touchTheCheckpoint() throws Exception {
        Engine.keyDown(3);
        // Ticks until the first store appears, at most 20 times, so it ends on the tick that
        // saved.
        for (int t = 0; t < 20 && RecordStore.listRecordStores() == null; t++)
            GameHarness.tick(1);
        Engine.keyUp(3);
    }

    /** Health to zero; the hero goes to 65536/54, and 3 s later the level restarts. */
    private static void die() throws Exception {
        Cleanup.playerHealth = 0;
        for (int t = 0; t < 30 && state(Cleanup.player) != 54; t++)
            GameHarness.tick(1);
        assertEquals("dead", 54, state(Cleanup.player));
        // Moving the end time back 3001 ms puts it just past the 3 s wait, so the next tick
        // restarts the level.
        Cleanup.levelEndTime -= 3001;
        GameHarness.tick(1);
    }

    @Test
    public void checkpointSavesAndDeathRestartsThere() throws Exception {
        GameHarness.startLevel(0);
        int keys = pickUpTheCoin();
        GameHarness.tick(12);
        assertNull("the coin floated away", GameScreen.unitById.get(COIN));
        assertNull("nothing saved yet", savedRecord());

        Cleanup.playerHealth = 3;
        touchTheCheckpoint();
        byte[] saved = savedRecord();
        assertNotNull("touching the checkpoint saved the game", saved);
        // The level and the health are read as single bytes at offsets 27 and 18 of the record.
        assertEquals("byte 27 is the level", 0, saved[27]);
        assertEquals("health saved", 3, saved[18]);

        // Walk off, then die away from the checkpoint.
        GameHarness.hold(4, 8);
        assertTrue(Cleanup.player.pixelX > 80);
        die();
        assertEquals("the same level again", 0, GameScreen.level);
        assertEquals("at the checkpoint", 66, Cleanup.player.pixelX);
        assertEquals("at the checkpoint", 251, Cleanup.player.pixelY);
        assertEquals("health from the save", 3, Cleanup.playerHealth);
        assertEquals("keys from the save", keys + 1, Cleanup.coinsTotal);
        assertNull("the coin taken before the checkpoint is gone", GameScreen.unitById.get(COIN));
        GameHarness.tick(10);
        assertEquals("and stays gone", keys + 1, Cleanup.coinsTotal);
    }

    /**
     * The used checkpoints (Cleanup.usedCheckpoints) outlive a level; a fresh start of the level forgets
     * them, so the checkpoint saves again in a new game.
     */
    @Test
    public void freshStartUsesTheCheckpointAnew() throws Exception {
        GameHarness.startLevel(0);
        // Starts east of the checkpoint at x 66, so walking left reaches it.
        moveHero(100, 251);
        touchTheCheckpoint();
        assertNotNull("first game: the checkpoint saved", savedRecord());
        GameHarness.startLevel(0);
        assertNull("the store was cleared", savedRecord());
        moveHero(100, 251);
        touchTheCheckpoint();
        assertNotNull("new game: the checkpoint saves again", savedRecord());
    }

    @Test
    public void aNewStartOfTheMidletGoesOnFromTheSavedCheckpoint() throws Exception {
        GameHarness.startLevel(2);
        moveHero(100, 251);
        touchTheCheckpoint();
        assertEquals("lvl2's checkpoint saved", 2, savedRecord()[27]);
        GameHarness.restart();
        assertEquals("the saved level", 2, GameScreen.level);
        assertEquals("at its checkpoint, not at the start (30)", 72, Cleanup.player.pixelX);
        assertEquals(251, Cleanup.player.pixelY);
    }

    @Test
    public void theGoalLeavesTheCheckpointBehind() throws Exception {
        GameHarness.startLevel(0);
        moveHero(100, 251);
        touchTheCheckpoint();
        assertNotNull(savedRecord());
        // Onto the goal (tile type 9, columns 173-175); 3 s later the next level starts.
        moveHero(2050, 251);
        Engine.keyDown(4);
        for (int t = 0; t < 40 && state(Cleanup.player) != 55; t++)
            GameHarness.tick(1);
        Engine.keyUp(4);
        assertEquals("on the goal", 55, state(Cleanup.player));
        // The same skip of the 3 s wait as in die, here after reaching the goal.
        Cleanup.levelEndTime -= 3001;
        GameHarness.tick(1);
        assertEquals("lvl1 follows", 1, GameScreen.level);
        assertEquals("its own player, not the saved hero", 1, Cleanup.player.kind);
        assertEquals("at its start", 30, Cleanup.player.pixelX);

        // A new start goes on from a save only while one exists; after the goal there is none.
        GameHarness.restart();
        assertEquals("a new start begins with lvl0", 0, GameScreen.level);
        assertEquals("at its start, not at the old checkpoint (66)", 30, Cleanup.player.pixelX);
        assertNotNull("with the coin of a fresh level", GameScreen.unitById.get(COIN));
    }
}
