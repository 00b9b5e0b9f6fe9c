import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RegistryTest
{

    private static final int COLS = 15;
    private static final int ROWS = 20;

    /**
     * Returns a row-major grid, cell (col, r) at r * COLS + col, with 1 on the wall cells of
     * column col from fromRow to toRow inclusive and 0 everywhere else.
     */
    private static byte[] gridWithWall(int col, int fromRow, int toRow)
    {
        byte[] grid = new byte[COLS * ROWS];
        for(int r = fromRow; r <= toRow; r++)
            grid[r * COLS + col] = 1;
        return grid;
    }

    @Test
    public void pathGoesAroundAWallFromStartToGoal()
    {
        // A wall in column 5 from row 0 to row 8; start left of it, goal right of it.
        byte[] grid = gridWithWall(5, 0, 8);
        Registry registry = new Registry();
        registry.setGrid(COLS, ROWS, grid, 10, 10, 5, 8);
        registry.findPath(3, 2, 3, 7, 2);
        int n = registry.getPathLength();
        // Shortest way: down to row 9, across, and back up: 4 + 7 + 7 moves, 19 cells.
        assertEquals(19, n);
        // The follower walks from step n - 1 down to step 0.
        assertEquals(3, registry.getStepX(n - 1));
        assertEquals(2, registry.getStepY(n - 1));
        assertEquals(7, registry.getStepX(0));
        assertEquals(2, registry.getStepY(0));
        // Each step must be an open cell.
        for(int i = 0; i < n; i++)
        {
            int x = registry.getStepX(i);
            int y = registry.getStepY(i);
            assertEquals("step " + i + " is on a wall", 0, grid[y * COLS + x]);
            if(i > 0)
            {
                // A Manhattan distance of exactly 1 between consecutive steps rules out both
                // diagonal moves and skipped cells.
                int d = Math.abs(x - registry.getStepX(i - 1)) + Math.abs(y - registry.getStepY(i - 1));
                assertEquals("steps " + (i - 1) + " and " + i + " are not neighbours", 1, d);
            }
        }
    }

    @Test
    public void walledOffGoalHasNoPath()
    {
        byte[] grid = new byte[COLS * ROWS];
        // Ring of walls around cell 10,10.
        for(int dy = -1; dy <= 1; dy++)
            for(int dx = -1; dx <= 1; dx++)
                if(dx != 0 || dy != 0)
                    grid[(10 + dy) * COLS + 10 + dx] = 1;
        Registry registry = new Registry();
        registry.setGrid(COLS, ROWS, grid, 10, 10, 5, 8);
        registry.findPath(1, 1, 1, 10, 10);
        // With every neighbour walled, the goal cannot be reached, and the length reports -1.
        assertEquals(-1, registry.getPathLength());
        // The same grid still has paths elsewhere.
        registry.findPath(1, 1, 1, 4, 4);
        assertTrue(registry.getPathLength() > 0);
    }

}
