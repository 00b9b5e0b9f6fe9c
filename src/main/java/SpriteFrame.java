import javax.microedition.lcdui.Graphics;

/**
 * A sprite sheet: sequences of frames, tiles (modules), collision boxes and markers.
 *
 * The art is a blank placeholder. There are no images: every frame and every module is drawn as a
 * plain filled rectangle of its size in the sheet's colour, so a player can see where each unit and
 * tile is. setPalette and setMode change that colour. Module SKY_MODULE is drawn in the sky colour.
 *
 * Data format (a list of integers, as read by Engine.parseInts from "/spr<N>"):
 *
 *   color drawMode moduleCount sequenceCount
 *   moduleCount times:    w h
 *   sequenceCount times:  frameCount
 *                         frameCount times: hold  x y w h  bx by bw bh  ax ay aw ah  marker
 *
 * color is 0xRRGGBB. drawMode is what getDrawMode returns (0: tiles are drawn with drawModule,
 * otherwise with drawModuleFlipped). Module i is a w by h tile drawn with its top-left corner at the
 * given position. Frames are numbered globally in file order; sequenceStart[s] is the global number
 * of the first frame of sequence s. For each frame:
 * - hold is how long it shows, in 66 ms units;
 * - x y w h is the frame rectangle relative to the unit's origin (offsetX and offsetY return x, y);
 * - bx by bw bh is box 0, the body box, relative to the origin;
 * - ax ay aw ah is box 1, the attack box, relative to the origin; aw = 0 means no attack box;
 * - marker is -1 for none, else a value of 0 or more.
 */
final class SpriteFrame
{

    /**
     * Bit 0x8000 is set when the sheet has collision boxes, that is when it has any frame.
     */
    int flags;
    /**
     * Global number of the first frame of each sequence.
     */
    int[] sequenceStart;

    private int color;
    private int drawMode;
    private int palette;
    private int mode;
    private int[] moduleW;
    private int[] moduleH;
    private int[] frameCounts;
    private int[] holds;
    /**
     * Frame rectangles, four ints per global frame: x, y, w, h.
     */
    private int[] rects;
    /**
     * Boxes, eight ints per global frame: body x, y, w, h, then attack x, y, w, h.
     */
    private int[] boxes;
    private int[] markers;
    /**
     * Ints per frame in the data: hold, rectangle, body box, attack box, marker.
     */
    private static final int FRAME_INTS = 14;
    /**
     * The module that GameScreen.startLevel puts in every map cell with nothing solid.
     */
    static final int SKY_MODULE = 15;
    /**
     * The sky: GameScreen.paint fills the view with it, and SKY_MODULE is drawn in it.
     */
    static final int SKY_COLOR = 0x5080C0;

    /**
     * Reads the format described in the class comment.
     */
    SpriteFrame(int[] data)
    {
        // Only the low 24 bits are kept; anything above them, such as alpha, is dropped.
        color = data[0] & 0xFFFFFF;
        drawMode = data[1];
        int moduleCount = data[2];
        int sequenceCount = data[3];
        int pos = 4;
        moduleW = new int[moduleCount];
        moduleH = new int[moduleCount];
        for(int i = 0; i < moduleCount; i++)
        {
            moduleW[i] = data[pos++];
            moduleH[i] = data[pos++];
        }
        // The first pass only counts frames, so the per-frame arrays are allocated once.
        sequenceStart = new int[sequenceCount];
        frameCounts = new int[sequenceCount];
        int total = 0;
        // This is a separate cursor, so pos still points at the first sequence for the second
        // pass.
        int scan = pos;
        for(int s = 0; s < sequenceCount; s++)
        {
            int n = data[scan++];
            sequenceStart[s] = total;
            frameCounts[s] = n;
            total += n;
            // Skips the frame data at 14 ints per frame; e.g. 3 frames skip 42 ints.
            scan += n * FRAME_INTS;
        }
        holds = new int[total];
        rects = new int[total * 4];
        boxes = new int[total * 8];
        markers = new int[total];
        int f = 0;
        for(int s = 0; s < sequenceCount; s++)
        {
            // Skips the frameCount that the first pass already read.
            pos++;
            for(int i = 0; i < frameCounts[s]; i++, f++)
            {
                holds[f] = data[pos++];
                for(int k = 0; k < 4; k++)
                    rects[f * 4 + k] = data[pos++];
                for(int k = 0; k < 8; k++)
                    boxes[f * 8 + k] = data[pos++];
                markers[f] = data[pos++];
            }
        }
        // A sheet with no frames leaves flags as it was.
        if(total > 0)
            flags |= 0x8000;
    }

    /**
     * Global frame number of frame `frame` of sequence `seq`.
     */
    private int globalFrame(int seq, int frame)
    {
        return sequenceStart[seq] + frame;
    }

    /**
     * 0 for a sequence that does not exist (the combo queue plays a packed state such as 65539).
     */
    int getFrameCount(int seq)
    {
        if(seq < 0 || seq >= frameCounts.length)
            return 0;
        return frameCounts[seq];
    }

    /**
     * Hold in 66 ms units.
     */
    int getFrameHold(int seq, int frame)
    {
        return holds[globalFrame(seq, frame)];
    }

    /**
     * The marker value of the frame (0 or more), or -1 when it has none.
     */
    int findMarker(int seq, int frame)
    {
        return markers[globalFrame(seq, frame)];
    }

    int offsetX(int globalFrame)
    {
        return rects[globalFrame * 4];
    }

    int offsetY(int globalFrame)
    {
        return rects[globalFrame * 4 + 1];
    }

    /**
     * Writes box `boxIndex` (0 body, 1 attack) of a frame into out as {x, y, w, h}, mirrored by
     * unitFlags (1 mirrors x, 2 mirrors y).
     *
     * x and y are relative to the frame's offset point, because the caller (updateBounds) adds the
     * frame offset back: it adds -offsetX when the unit is mirrored (flag 1), else offsetX, and it
     * always adds offsetY. After that addition the box is relative to the unit's origin, mirrored
     * about the origin: a box bx..bx+bw becomes -(bx+bw)..-bx.
     *
     * A box of width 0 (no attack box) gives all zeros.
     */
    void getBox(int seq, int frame, int boxIndex, int[] out, int unitFlags)
    {
        int f = globalFrame(seq, frame);
        int bx = 0;
        int by = 0;
        int bw = 0;
        int bh = 0;
        int fx = 0;
        int fy = 0;
        // A frame without this box gives all zeros, which the callers read as an empty box.
        if(boxes[f * 8 + boxIndex * 4 + 2] != 0)
        {
            int b = f * 8 + boxIndex * 4;
            bx = boxes[b];
            by = boxes[b + 1];
            bw = boxes[b + 2];
            bh = boxes[b + 3];
            fx = rects[f * 4];
            fy = rects[f * 4 + 1];
        }
        // Box relative to the origin, mirrored as the unit is.
        int x = (unitFlags & 1) != 0 ? -(bx + bw) : bx;
        int y = (unitFlags & 2) != 0 ? -(by + bh) : by;
        // Take away what the caller adds back.
        out[0] = x - ((unitFlags & 1) != 0 ? -fx : fx);
        // fy is always taken off, because the caller always adds offsetY back.
        out[1] = y - fy;
        out[2] = bw;
        out[3] = bh;
    }

    int getDrawMode()
    {
        return drawMode;
    }

    /**
     * 0 is the sheet's colour; 1 a lighter shade and 2 (or more) white, used for blinking.
     */
    void setPalette(int p)
    {
        palette = p;
    }

    /**
     * 0 is normal; any other value (the game uses -1) gives a darker alternate shade.
     */
    void setMode(int m)
    {
        mode = m;
    }

    private int currentColor()
    {
        int c = color;
        // Halves each channel. The mask keeps a bit of each channel from spilling into the top of
        // the channel below; e.g. 0x5080C0 becomes 0x284060.
        if(mode != 0)
            c = (c >> 1) & 0x7F7F7F;
        // White takes precedence over the darker mode.
        if(palette >= 2)
            return 0xFFFFFF;
        if(palette == 1)
        {
            int r = (c >> 16) & 0xFF;
            int gr = (c >> 8) & 0xFF;
            int b = c & 0xFF;
            // Each channel moves halfway to 255, rounding down; e.g. 0x80 becomes 0xBF.
            r += (0xFF - r) >> 1;
            gr += (0xFF - gr) >> 1;
            b += (0xFF - b) >> 1;
            c = (r << 16) | (gr << 8) | b;
        }
        return c;
    }

    private void fill(Graphics g, int x, int y, int w, int h, int c)
    {
        // The previous colour is restored, so the caller's own colour survives the fill.
        int old = g.getColor();
        g.setColor(c);
        g.fillRect(x, y, w, h);
        g.setColor(old);
    }

    /**
     * Draws global frame f with its origin at x, y. Flag 1 mirrors x and flag 2 mirrors y.
     */
    private void drawGlobal(Graphics g, int f, int x, int y, int drawFlags)
    {
        int fx = rects[f * 4];
        int fy = rects[f * 4 + 1];
        int fw = rects[f * 4 + 2];
        int fh = rects[f * 4 + 3];
        // With flag 1 the span fx..fx+fw is mirrored about the origin; e.g. fx -4 and fw 16 give a
        // left edge of x - 12 instead of x - 4.
        int left = (drawFlags & 1) != 0 ? x - (fx + fw) : x + fx;
        int top = (drawFlags & 2) != 0 ? y - (fy + fh) : y + fy;
        fill(g, left, top, fw, fh, currentColor());
    }

    /**
     * The last two arguments are 0 at the only call (AnimationPlayer.draw) and are not used.
     */
    void drawFrame(Graphics g, int seq, int frame, int x, int y, int drawFlags, int a, int b)
    {
        drawGlobal(g, globalFrame(seq, frame), x, y, drawFlags);
    }

    void drawFrame(Graphics g, int seq, int frame, int x, int y, int drawFlags)
    {
        drawGlobal(g, globalFrame(seq, frame), x, y, drawFlags);
    }

    /**
     * Draws a frame by its global number.
     */
    void drawFrame(Graphics g, int frameId, int x, int y, int drawFlags)
    {
        drawGlobal(g, frameId, x, y, drawFlags);
    }

    private int moduleColor(int module)
    {
        // The sky ignores palette and mode, so it never blinks or darkens.
        return module == SKY_MODULE ? SKY_COLOR : currentColor();
    }

    /**
     * Draws module `module` with its top-left corner at x, y. A flipped plain rectangle covers the
     * same cell, so the flags do not move it.
     */
    void drawModule(Graphics g, int module, int x, int y, int drawFlags)
    {
        fill(g, x, y, moduleW[module], moduleH[module], moduleColor(module));
    }

    /**
     * Like drawModule, but x, y is the opposite edge for each flip bit: the caller moves the origin
     * by one tile per bit, so the rectangle is drawn at x - w with flag 1 and y - h with flag 2.
     */
    void drawModuleFlipped(Graphics g, int module, int x, int y, int drawFlags)
    {
        int w = moduleW[module];
        int h = moduleH[module];
        // The tile keeps its size and only its corner moves; e.g. w 16 at x 100 with flag 1 fills
        // 84..99.
        if((drawFlags & 1) != 0)
            x -= w;
        if((drawFlags & 2) != 0)
            y -= h;
        fill(g, x, y, w, h, moduleColor(module));
    }

}
