import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SpriteFrameTest
{

    // color drawMode moduleCount sequenceCount, one 12x12 module, then two sequences.
    // Frame fields: hold  x y w h  bx by bw bh  ax ay aw ah  marker
    private static final int[] SHEET = {
        0x3366CC, 0, 1, 2,
        12, 12,
        2,
        3, -8, -20, 16, 20, -6, -18, 12, 18, 4, -12, 10, 4, -1,
        5, -10, -22, 20, 22, -5, -20, 10, 20, 0, 0, 0, 0, 2,
        1,
        1, -4, -4, 8, 8, -4, -4, 8, 8, 0, 0, 0, 0, -1,
    };

    /**
     * Composes a box the way Cleanup.updateBounds does for a unit at x 100, y 200: getBox, then
     * the frame offset (negated in x when the unit is mirrored), then the position; [2] and [3]
     * become the right and bottom edges.
     */
    private static int[] bounds(SpriteFrame sheet, int seq, int frame, int box, int unitFlags)
    {
        // getBox fills x, y, width and height relative to the frame's origin.
        int[] out = new int[4];
        sheet.getBox(seq, frame, box, out, unitFlags);
        // The global frame index is the sequence's first frame plus the frame number. Sequence 0
        // holds two frames, so sequence 1, frame 0 is index 0 + 2 = 2.
        int index = sheet.sequenceStart[seq] + frame;
        int dx = (unitFlags & 1) != 0 ? -sheet.offsetX(index) : sheet.offsetX(index);
        out[0] += dx + 100;
        out[1] += sheet.offsetY(index) + 200;
        // The position must already be added to out[0] and out[1], so that left + width gives the
        // right edge and top + height the bottom edge. For example, 104 + 10 = 114.
        out[2] += out[0];
        out[3] += out[1];
        return out;
    }

    @Test
    public void boxesAreRelativeToTheOriginAndMirroredWithTheUnit()
    {
        SpriteFrame sheet = new SpriteFrame(SHEET);
        assertEquals(0x8000, sheet.flags & 0x8000);
        // Body -6,-18 12x18 and attack 4,-12 10x4 around the origin 100,200.
        assertArrayEquals(new int[] { 94, 182, 106, 200 }, bounds(sheet, 0, 0, 0, 0));
        assertArrayEquals(new int[] { 104, 188, 114, 192 }, bounds(sheet, 0, 0, 1, 0));
        // Unit flag 1 mirrors x about the origin: x becomes -(x + w).
        assertArrayEquals(new int[] { 94, 182, 106, 200 }, bounds(sheet, 0, 0, 0, 1));
        assertArrayEquals(new int[] { 86, 188, 96, 192 }, bounds(sheet, 0, 0, 1, 1));
        // Unit flag 2 mirrors y the same way.
        assertArrayEquals(new int[] { 86, 208, 96, 212 }, bounds(sheet, 0, 0, 1, 3));
        // A frame without an attack box gives an empty box, so no attack is active.
        int[] attack = bounds(sheet, 0, 1, 1, 1);
        // The box has zero width, so its left and right edges coincide.
        assertEquals(attack[0], attack[2]);
        // The body box of the second frame, mirrored: -5..5 stays -5..5.
        assertArrayEquals(new int[] { 95, 180, 105, 200 }, bounds(sheet, 0, 1, 0, 1));
        // Frame 0 of sequence 1 is global frame 2.
        assertArrayEquals(new int[] { 96, 196, 104, 204 }, bounds(sheet, 1, 0, 0, 1));
    }

}
