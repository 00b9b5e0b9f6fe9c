/**
 * The per-kind state tables (despite the name, not animations). Row k is the table given to
 * setStateTable for the kinds that use table k; each row holds entries of 7 ints (packed state,
 * next packed state, animation, duration, velX, velY, option bits).
 *
 * Data format (a list of integers, as read by Engine.parseInts from "/tbl0"):
 *
 *   rowCount
 *   rowCount times:  rowIndex entryCount  then entryCount times 7 ints
 *
 * The table has max(45, highest rowIndex + 1) rows; rows not given stay null. When a row index is
 * given twice, the later row wins.
 */
final class AnimIds
{

    static int[][] sequences;

    /**
     * Replaces sequences with the tables in data. Throws IllegalArgumentException when the data is
     * too short or an index or count is negative.
     */
    static void load(int[] data)
    {
        if(data.length < 1 || data[0] < 0)
            throw new IllegalArgumentException("table data has no row count");
        int rowCount = data[0];
        // The first pass checks the layout and finds the highest row index.
        int size = MIN_ROWS;
        int pos = 1;
        for(int r = 0; r < rowCount; r++)
        {
            if(pos + 2 > data.length)
                throw new IllegalArgumentException("table data too short");
            int index = data[pos];
            int entries = data[pos + 1];
            if(index < 0 || entries < 0)
                throw new IllegalArgumentException("negative row index or entry count in table data");
            pos += 2;
            if((long)entries * ENTRY_INTS > data.length - pos)
                throw new IllegalArgumentException("table data too short");
            pos += entries * ENTRY_INTS;
            if(index + 1 > size)
                size = index + 1;
        }
        int[][] table = new int[size][];
        pos = 1;
        for(int r = 0; r < rowCount; r++)
        {
            int index = data[pos];
            int length = data[pos + 1] * ENTRY_INTS;
            pos += 2;
            int[] row = new int[length];
            System.arraycopy(data, pos, row, 0, length);
            pos += length;
            table[index] = row;
        }
        sequences = table;
    }

    /**
     * The highest row the game code uses is 44.
     */
    private static final int MIN_ROWS = 45;
    private static final int ENTRY_INTS = 7;

}
