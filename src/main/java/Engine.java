import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Static helpers shared by every unit: fixed-point maths (8 fractional bits), trigonometry in
 * degrees scaled by 256, random numbers, key states, frame time, resources, the record store and
 * drawing on the Graphics being painted.
 */
final class Engine
{

    /**
     * Holds only static state; no instances.
     */
    private Engine()
    {
    }

    // ---- fixed point and maths ----

    static int toFixed(int px)
    {
        return px << 8;
    }

    static int toInt(int fixed)
    {
        // The arithmetic shift floors toward negative infinity, so toInt(-1) is -1, not 0.
        return fixed >> 8;
    }

    static int mul(int a, int b)
    {
        // The long product keeps two large fixed values from overflowing: 256 << 8 times 256 << 8
        // is 2^32 before the shift. mul(3 << 8, 2 << 8) = 6 << 8.
        return (int) ((long) a * b >> 8);
    }

    /**
     * Inverse of mul: mul(div(a, b), b) gives a back, up to rounding. A zero divisor gives 0: the
     * frame delta is 0 on a tick that follows resume by under 4 ms.
     */
    static int div(int a, int b)
    {
        if (b == 0)
            return 0;
        // Example: div(1 << 8, 2 << 8) = 128, which is 0.5 in fixed point.
        return (int) (((long) a << 8) / b);
    }

    static int abs(int v)
    {
        return v < 0 ? -v : v;
    }

    static int min(int a, int b)
    {
        return a < b ? a : b;
    }

    static int max(int a, int b)
    {
        return a > b ? a : b;
    }

    /**
     * Integer square root, rounded down.
     */
    static int sqrt(int v)
    {
        // A negative v gives NaN, and the cast turns NaN into 0.
        return (int) Math.sqrt(v);
    }

    /**
     * Uniform in [lo, hi).
     */
    static int random(int lo, int hi)
    {
        // hi must be greater than lo: Random.nextInt throws IllegalArgumentException for a bound
        // of 0 or less.
        return lo + rng.nextInt(hi - lo);
    }

    // ---- angles in degrees, trig results scaled by 256 ----

    /**
     * Angle span shared among the slots of a ring (kind 52).
     */
    static final int ringSpan = 180;

    static int toAngle(int deg)
    {
        // Java's % keeps the sign of the dividend: -90 % 360 is -90, so 360 is added to give 270.
        deg %= 360;
        return deg < 0 ? deg + 360 : deg;
    }

    static int sin(int deg)
    {
        return SIN[toAngle(deg)];
    }

    static int cos(int deg)
    {
        // The inner reduction keeps deg + 90 from overflowing near Integer.MAX_VALUE; the outer
        // one folds 360..449 back.
        return SIN[toAngle(toAngle(deg) + 90)];
    }

    /**
     * Direction of (dx, dy) in degrees 0..359: 0 is +x and 90 is +y (down), so that
     * cos(angle(dx, dy)) * length >> 8 is about dx. CLDC 1.1 has no atan, so the octant angle
     * uses atan(r) ~ r * (45 + 15.64 * (1 - r)) degrees for r in [0, 1] (error below 0.3).
     */
    static int angle(int dx, int dy)
    {
        // Widened to long so that negating Integer.MIN_VALUE cannot overflow.
        long ax = dx < 0 ? -(long) dx : dx;
        long ay = dy < 0 ? -(long) dy : dy;
        if (ax == 0 && ay == 0)
            return 0;
        // Dividing the smaller value by the larger keeps r in [0, 1], and the divisor is never 0
        // because both zero returned above.
        double r = ax < ay ? (double) ax / ay : (double) ay / ax;
        // Examples: r = 1 gives 45; r = 0.5 gives 0.5 * (45 + 7.82) = 26.4, rounded to 26 (exact
        // 26.57).
        int a = (int) (r * (45.0 + 15.64 * (1.0 - r)) + 0.5);
        if (ay > ax)
            a = 90 - a;
        if (dx < 0)
            a = 180 - a;
        if (dy < 0)
            a = 360 - a;
        // A straight-up vector with dx >= 0 gives 360 - 0 = 360, folded here to 0.
        return a % 360;
    }

    // ---- geometry ----

    /**
     * 1 when segment (x1,y1)-(x2,y2) and segment (x3,y3)-(x4,y4) meet, touching included, else 0.
     */
    static int segmentsCross(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4)
    {
        int d1 = side(x3, y3, x4, y4, x1, y1);
        int d2 = side(x3, y3, x4, y4, x2, y2);
        int d3 = side(x1, y1, x2, y2, x3, y3);
        int d4 = side(x1, y1, x2, y2, x4, y4);
        // Proper crossing: each segment has its two ends strictly on opposite sides of the other's
        // line.
        if (d1 * d2 < 0 && d3 * d4 < 0)
            return 1;
        // A zero side value means an end lies on the other line; it counts only if it falls within
        // that segment.
        if ((d1 == 0 && within(x3, y3, x4, y4, x1, y1)) || (d2 == 0 && within(x3, y3, x4, y4, x2, y2))
                || (d3 == 0 && within(x1, y1, x2, y2, x3, y3)) || (d4 == 0 && within(x1, y1, x2, y2, x4, y4)))
            return 1;
        return 0;
    }

    /**
     * Non-zero when the segment (x1,y1)-(x2,y2) meets the rectangle at (rx, ry) of size rw by rh.
     */
    static int lineIntersectsRect(int x1, int y1, int x2, int y2, int rx, int ry, int rw, int rh)
    {
        int rx2 = rx + rw;
        int ry2 = ry + rh;
        // An end inside the rectangle, edges included, counts even when the segment crosses no
        // edge.
        if ((x1 >= rx && x1 <= rx2 && y1 >= ry && y1 <= ry2) || (x2 >= rx && x2 <= rx2 && y2 >= ry && y2 <= ry2))
            return 1;
        // Bitwise | evaluates all four edges; each term is 0 or 1, so the result is 0 or 1.
        return segmentsCross(x1, y1, x2, y2, rx, ry, rx2, ry)
                | segmentsCross(x1, y1, x2, y2, rx, ry2, rx2, ry2)
                | segmentsCross(x1, y1, x2, y2, rx, ry, rx, ry2)
                | segmentsCross(x1, y1, x2, y2, rx2, ry, rx2, ry2);
    }

    /** Sign of the cross product (b - a) x (p - a): which side of line a-b the point p is on. */
    private static int side(int ax, int ay, int bx, int by, int px, int py)
    {
        // Long products, because coordinate differences multiplied together can exceed the int
        // range.
        long c = (long) (bx - ax) * (py - ay) - (long) (by - ay) * (px - ax);
        return c > 0 ? 1 : (c < 0 ? -1 : 0);
    }

    /** Whether p, known to be on the line a-b, lies within the segment's bounding box. */
    private static boolean within(int ax, int ay, int bx, int by, int px, int py)
    {
        return px >= min(ax, bx) && px <= max(ax, bx) && py >= min(ay, by) && py <= max(ay, by);
    }

    /**
     * Indices of v in ascending order of value; equal values keep their order.
     */
    static int[] sortIndices(int[] v)
    {
        int[] order = new int[v.length];
        for (int i = 0; i < order.length; i++)
        {
            int j = i;
            // Insertion sort: larger values shift right. The strict > stops at an equal value, so
            // the sort is stable.
            for (; j > 0 && v[order[j - 1]] > v[i]; j--)
                order[j] = order[j - 1];
            order[j] = i;
        }
        return order;
    }

    // ---- byte store (big-endian) ----

    static void writeByte(byte[] b, int off, int v)
    {
        b[off] = (byte) v;
    }

    static void writeShort(byte[] b, int off, int v)
    {
        b[off] = (byte) (v >> 8);
        b[off + 1] = (byte) v;
    }

    static void writeInt(byte[] b, int off, int v)
    {
        b[off] = (byte) (v >> 24);
        b[off + 1] = (byte) (v >> 16);
        b[off + 2] = (byte) (v >> 8);
        b[off + 3] = (byte) v;
    }

    static int readByte(byte[] b, int off)
    {
        // The byte is sign-extended: a stored 0xFF reads back as -1.
        return b[off];
    }

    static short readShort(byte[] b, int off)
    {
        // The low byte is masked so that its sign does not fill the high bits.
        return (short) (b[off] << 8 | b[off + 1] & 0xFF);
    }

    static int readInt(byte[] b, int off)
    {
        // The top byte needs no mask: shifting by 24 drops its sign-extension bits.
        return b[off] << 24 | (b[off + 1] & 0xFF) << 16 | (b[off + 2] & 0xFF) << 8 | b[off + 3] & 0xFF;
    }

    // ---- drawing ----

    /** The Graphics being painted; the screen sets it at the start of paint. */
    static Graphics graphics;

    static void setDrawColor(int rgb)
    {
        graphics.setColor(rgb);
    }

    static void fillBar(int x, int y, int w, int h)
    {
        graphics.fillRect(x, y, w, h);
    }

    static int getScreenWidth()
    {
        return Config.screenWidth;
    }

    static int getScreenHeight()
    {
        return Config.screenHeight;
    }

    /** Set by syncView; the screen resyncs the camera at once and clears it. */
    static boolean viewDirty;

    /**
     * Called after the player (and a unit it carries) was moved by more than a normal step.
     */
    static void syncView()
    {
        // GameScreen.update sees the flag in the same tick and makes the camera jump.
        viewDirty = true;
    }

    // ---- keys: 1 up, 2 down, 3 left, 4 right, 5 fire, 6..15 keypad 0..9 ----

    /** Bit k: key k is down now. */
    private static int keysDown;
    /** Bit k: key k went down since the last latchInput. */
    private static int keysHit;

    /** Level form: the key is down now. */
    static boolean isKeyDown(int key)
    {
        return (keysDown >> key & 1) != 0;
    }

    /** Edge form: the key went down since the last latchInput, even if it is up again. */
    static boolean wasKeyPressed(int key)
    {
        return (keysHit >> key & 1) != 0;
    }

    /**
     * Key events arrive on the UI thread while the loop thread latches, so the mask updates are
     * synchronized.
     */
    static synchronized void keyDown(int key)
    {
        keysDown |= 1 << key;
        // keysHit keeps a press that is released again before the tick reads it.
        keysHit |= 1 << key;
    }

    static synchronized void keyUp(int key)
    {
        keysDown &= ~(1 << key);
    }

    /** End of a tick: the presses seen so far stop counting as new. */
    static synchronized void latchInput()
    {
        keysHit = 0;
    }

    static synchronized void resetInput()
    {
        keysDown = 0;
        keysHit = 0;
    }

    // ---- time and loop ----

    /** Ticks run so far; the loop increments it. */
    static int tickCount;
    /** Milliseconds of the last tick. */
    static int elapsed;
    /** Duration given to looping states: a sentinel that no timer reaches. */
    static final int loopDuration = 0x3FFFFFFF;
    static boolean running;

    static void shutdown()
    {
        running = false;
    }

    // ---- resources ----

    /** Resource name prefix; loadData(n) reads "/" + pack + n. Set by GameScreen.beginLoading. */
    static String pack = "";

    /**
     * The whole resource "/" + pack + index, or null when it is missing or cannot be read.
     */
    static byte[] loadData(int index)
    {
        // For example, pack "lvl" and index 3 give "/lvl3".
        InputStream in = Engine.class.getResourceAsStream(new StringBuffer("/").append(pack).append(index).toString());
        if (in == null)
            return null;
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            // read returns -1 at the end; a 0 also ends the loop.
            for (int n; (n = in.read(buf)) > 0;)
                out.write(buf, 0, n);
            return out.toByteArray();
        }
        catch (IOException e)
        {
            return null;
        }
        finally
        {
            try
            {
                in.close();
            }
            catch (IOException e)
            {
            }
        }
    }

    /**
     * Reads whitespace-separated signed integers, decimal or 0x hex (32-bit, so 0xFADEBEAD is
     * negative). '#' starts a comment that runs to the end of the line.
     */
    static int[] parseInts(byte[] data)
    {
        int[] out = new int[64];
        int count = 0;
        int i = 0;
        while (i < data.length)
        {
            // Bytes are signed, so every byte of 0x80 or above is negative and is skipped as a
            // separator.
            int c = data[i];
            if (c == '#')
            {
                while (i < data.length && data[i] != '\n')
                    i++;
                continue;
            }
            if (c <= ' ')
            {
                i++;
                continue;
            }
            int start = i;
            while (i < data.length && data[i] > ' ')
                i++;
            String token = new String(data, start, i - start);
            boolean hex = token.startsWith("0x") || token.startsWith("0X");
            // Parsed as long so that hex up to 0xFFFFFFFF fits; the int cast wraps it, so
            // 0xFFFFFFFF gives -1. A token that is not a number throws NumberFormatException out
            // of this method.
            long value = Long.parseLong(hex ? token.substring(2) : token, hex ? 16 : 10);
            if (count == out.length)
            {
                int[] bigger = new int[count * 2];
                System.arraycopy(out, 0, bigger, 0, count);
                out = bigger;
            }
            out[count++] = (int) value;
        }
        int[] result = new int[count];
        System.arraycopy(out, 0, result, 0, count);
        return result;
    }

    // ---- record store ----

    /**
     * Writes data as the single record of RMS store `store`, creating the store when missing.
     * A failing store is ignored: the game goes on without the save.
     */
    static void save(String store, byte[] data)
    {
        RecordStore rs = null;
        try
        {
            // RMS gives the first record added to a store id 1, so the later setRecord(1, ...)
            // replaces that record.
            rs = RecordStore.openRecordStore(store, true);
            if (rs.getNumRecords() == 0)
                rs.addRecord(data, 0, data.length);
            else
                rs.setRecord(1, data, 0, data.length);
        }
        catch (RecordStoreException e)
        {
        }
        finally
        {
            close(rs);
        }
    }

    /**
     * Copies the store's record into data (up to the shorter length) when the store has one;
     * otherwise data is left unchanged.
     */
    static void load(String store, byte[] data)
    {
        RecordStore rs = null;
        try
        {
            // false: a missing store is not created. Its RecordStoreNotFoundException is a
            // RecordStoreException, caught below, so data stays unchanged.
            rs = RecordStore.openRecordStore(store, false);
            if (rs.getNumRecords() > 0)
            {
                byte[] record = rs.getRecord(1);
                if (record != null)
                    System.arraycopy(record, 0, data, 0, min(record.length, data.length));
            }
        }
        catch (RecordStoreException e)
        {
        }
        finally
        {
            close(rs);
        }
    }

    private static void close(RecordStore rs)
    {
        if (rs == null)
            return;
        try
        {
            rs.closeRecordStore();
        }
        catch (RecordStoreException e)
        {
        }
    }

    private static final Random rng = new Random();

    /** sin of 0..359 degrees, times 256, rounded. */
    private static final int[] SIN = new int[360];

    static
    {
        for (int d = 0; d < 360; d++)
            SIN[d] = (int) Math.floor(Math.sin(Math.toRadians(d)) * 256 + 0.5);
    }
}
