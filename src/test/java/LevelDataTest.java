/*
 * Loads each level index in turn until Engine.loadData returns null. For every record of the unit
 * table, it checks that a unit exists under its id and carries the sheet sheetOf picks. It also
 * checks that the unit sits in an entry of its state table.
 */
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;


import org.junit.Test;

public class LevelDataTest {

    private static Object field(Cleanup unit, String name) throws Exception {
        return GameHarness.field(unit, name);
    }

    /** Every record of every level becomes a unit, with its sheet and in an entry of its table. */
    @Test
    public void everyRecordBecomesAUnitWithSheetAndFirstState() throws Exception {
        GameHarness.boot();
        int levels = 0;
        for (int level = 0; levelExists(level); level++, levels++) {
            GameScreen.startLevel(level);
            for (int i = 0; i < GameScreen.unitCount; i++) {
                short[] rec = GameScreen.unitTable[i];
                String what = "level " + level + " record " + rec[1] + " kind " + rec[0];
                Cleanup unit = (Cleanup) GameScreen.unitById.get(new Integer(rec[1]));
                assertNotNull(what + " became a unit", unit);
                int sheet = GameScreen.sheetOf(rec);
                // A negative sheet index, kind 0 and kind 21 are exempt from the sheet check.
                if (sheet >= 0 && rec[0] != 0 && rec[0] != 21)
                    assertTrue(what + " has its sheet", field(unit, "spriteSheet") == GameScreen.uiSprites[sheet]
                            && GameScreen.uiSprites[sheet] != null);
                // Top-down set-up forces its state (groups 6 and 8) without a table entry.
                int group = ((Integer) field(unit, "stateGroup")).intValue() >> 16;
                if (field(unit, "stateTable") != null && group != 6 && group != 8)
                    assertTrue(what + " is in an entry of its table", ((Integer) field(unit, "stateEntry")).intValue() >= 0);
            }
        }
        // The count stops at the first missing index, so fewer than two loadable levels fails
        // here.
        assertTrue("a platform and a top-down level at least", levels >= 2);
    }

    private static boolean levelExists(int level) {
        GameScreen.beginLoading("lvl");
        // The lookup runs between beginLoading("lvl") and endLoading, and endLoading runs whether
        // or not the level was found.
        boolean found = Engine.loadData(level) != null;
        GameScreen.endLoading();
        return found;
    }
}
