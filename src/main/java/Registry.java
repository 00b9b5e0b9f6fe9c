/**
 * Path finder over a grid of cells (the 15 by 20 tile grid around the camera that the top-down
 * follower walks on). A cell value of 0 is free and any other value is a wall.
 *
 * findPath runs a breadth-first search over the four neighbours of each cell. The path found lists
 * the cells from the goal back to the start: step 0 is the goal and step getPathLength() - 1 is the
 * start cell. The follower (Cleanup.followPath) counts its step index down, so it walks from the
 * start to the goal.
 */
final class Registry
{

    /**
     * Most cells a path may hold, the start and goal included: the caller keeps the steps in an
     * int[60], two ints per step.
     */
    static final int MAX_STEPS = 30;

    private int cols;
    private int rows;
    private byte[] grid;
    private int pathLength = -1;
    private int[] stepX = new int[MAX_STEPS];
    private int[] stepY = new int[MAX_STEPS];
    // Search scratch, kept between calls.
    private int[] parent;
    private int[] queue;

    /**
     * Row r, column c of the grid is grid[r * cols + c]. The array is read at each findPath, not
     * copied, so later changes to it count. The other arguments (10, 10, 5 and 8 at the only call)
     * are not needed by the search and are not used.
     */
    void setGrid(int cols, int rows, byte[] grid, int a, int b, int radius, int size)
    {
        this.cols = cols;
        this.rows = rows;
        this.grid = grid;
        // Scratch only grows; a smaller grid later reuses the larger arrays. Each cell enters the
        // queue at most once, so cols * rows ints always suffice.
        if(parent == null || parent.length < cols * rows)
        {
            parent = new int[cols * rows];
            queue = new int[cols * rows];
        }
    }

    private boolean free(int col, int row)
    {
        if(col < 0 || row < 0 || col >= cols || row >= rows)
            return false;
        return grid[row * cols + col] == 0;
    }

    /**
     * Searches the shortest path from the start cell to the goal cell. The start cell itself may
     * hold a wall value (the unit stands there); every other cell of the path is free. Facing (0 up,
     * 1 down, 2 left, 3 right; 4 and 5 count as up, 6 and 7 as down) is the first direction tried
     * from each cell, so among paths of equal length the search leans that way. When there is no
     * path, or the shortest one holds more than MAX_STEPS cells, getPathLength() returns -1.
     */
    void findPath(int startCol, int startRow, int facing, int goalCol, int goalRow)
    {
        pathLength = -1;
        // A start outside the grid (the camera has moved on) goes on from the nearest cell of the
        // grid's edge, with no path when that cell is a wall; the start stays the path's last step.
        int outCol = startCol;
        int outRow = startRow;
        // Clamping moves an outside start to the nearest edge cell; e.g. column -2 on a 15-column
        // grid becomes column 0.
        startCol = Math.max(0, Math.min(cols - 1, startCol));
        startRow = Math.max(0, Math.min(rows - 1, startRow));
        boolean outside = outCol != startCol || outRow != startRow;
        if(outside && !free(startCol, startRow))
            return;
        // A wall goal is accepted only when it is the start cell itself, which gives a one-step
        // path.
        if(!free(goalCol, goalRow) && (goalCol != startCol || goalRow != startRow))
            return;
        int first;
        if(facing == 0 || facing == 4 || facing == 5)
            first = 0;
        else
        if(facing == 1 || facing == 6 || facing == 7)
            first = 1;
        else
        if(facing == 2)
            first = 2;
        else
            first = 3;
        int cells = cols * rows;
        for(int i = 0; i < cells; i++)
            parent[i] = -1;
        int start = startRow * cols + startCol;
        int goal = goalRow * cols + goalCol;
        // The start is its own parent: that marks it as seen, and both walks back stop there.
        parent[start] = start;
        int head = 0;
        int tail = 0;
        queue[tail++] = start;
        // The search stops as soon as the goal gets a parent, so cells beyond it are never
        // expanded.
        while(head < tail && parent[goal] < 0)
        {
            int cell = queue[head++];
            int col = cell % cols;
            int row = cell / cols;
            for(int k = 0; k < 4; k++)
            {
                // Directions rotate from first; e.g. first 2 tries left, right, up, then down.
                int dir = (first + k) & 3;
                int nc = col + DX[dir];
                int nr = row + DY[dir];
                if(!free(nc, nr))
                    continue;
                int next = nr * cols + nc;
                // A parent of 0 or more means already queued. The first parent a cell gets lies on
                // a shortest path.
                if(parent[next] >= 0)
                    continue;
                parent[next] = cell;
                queue[tail++] = next;
            }
        }
        if(parent[goal] < 0)
            return;
        // Walk back from the goal: step 0 is the goal, the last step is the start.
        int length = 1;
        for(int cell = goal; cell != start; cell = parent[cell])
            length++;
        if(outside)
            length++;
        // The length is checked before any step is written, so stepX and stepY are never written
        // past MAX_STEPS.
        if(length > MAX_STEPS)
            return;
        int i = 0;
        for(int cell = goal; ; cell = parent[cell])
        {
            stepX[i] = cell % cols;
            stepY[i] = cell / cols;
            i++;
            if(cell == start)
                break;
        }
        if(outside)
        {
            // Here i is length - 1, so the outside start follows the clamped edge cell.
            stepX[i] = outCol;
            stepY[i] = outRow;
        }
        pathLength = length;
    }

    /**
     * Number of steps of the last path, start and goal included, or -1 when none was found.
     */
    int getPathLength()
    {
        return pathLength;
    }

    /**
     * Column of step i (0 is the goal).
     */
    int getStepX(int i)
    {
        return stepX[i];
    }

    /**
     * Row of step i (0 is the goal).
     */
    int getStepY(int i)
    {
        return stepY[i];
    }

    // Up, down, left, right: the facing codes 0 to 3.
    private static final int[] DX = { 0, 0, -1, 1 };
    private static final int[] DY = { -1, 1, 0, 0 };

}
