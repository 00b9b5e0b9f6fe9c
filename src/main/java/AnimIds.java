/**
 * The per-kind state tables. Row k is the table given to transitionState for the kinds that use
 * table k; each row holds entries of 7 ints (packed state, next packed state, animation, duration,
 * velX, velY, option bits).
 *
 * Data format (a list of integers, as read by Engine.parseInts from "/tbl0" and "/tbl1", which
 * GameScreen.init joins into one list: the row counts add up):
 *
 *   rowCount
 *   rowCount times:  rowIndex entryCount  then entryCount times 7 ints
 *
 * The table has 45 rows (the highest row the game code uses is 44); rows not given stay null.
 * When a row index is given twice, the later row wins.
 */
final class AnimIds
{

    static int[][] stateTables;

    /**
     * Replaces stateTables with the tables in data.
     */
    static void load(int[] data)
    {
        // Entries start at data[1], right after the total row count.
        int rowCount = data[0];
        int[][] table = new int[ROWS][];
        int pos = 1;
        for(int r = 0; r < rowCount; r++)
        {
            int index = data[pos];
            // The file gives the entry count, so the number of ints is entries * 7; 3 entries read
            // 21 ints.
            int length = data[pos + 1] * ENTRY_INTS;
            pos += 2;
            int[] row = new int[length];
            System.arraycopy(data, pos, row, 0, length);
            pos += length;
            table[index] = row;
        }
        // The new table is published only once fully built, so data that throws part way through
        // leaves the previous tables in place.
        stateTables = table;
    }

    private static final int ROWS = 45;
    private static final int ENTRY_INTS = 7;

}
