/*
 * Checks Engine's fixed-point helpers and its trigonometry. Conversions round-trip, mul undoes div
 * to within one unit, and angle(dx, dy) gives a degree in 0..359 whose cos and sin, scaled by the
 * vector's length, rebuild the delta.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EngineTest
{

    @Test
    public void fixedPointRoundTripsAndMulUndoesDiv()
    {
        int[] px = {0, 1, -1, 12, -37, 30000};
        for (int i = 0; i < px.length; i++)
            assertEquals(px[i], Engine.toInt(Engine.toFixed(px[i])));
        assertEquals(Engine.toFixed(12), Engine.mul(Engine.toFixed(3), Engine.toFixed(4)));
        // velocity = div(dx, dt) then pos += mul(velocity, dt) covers dx again
        int dt = 17;
        int dx = Engine.toFixed(25);
        // Dividing by the plain 17 truncates, so multiplying back may land one unit off.
        assertTrue(Math.abs(Engine.mul(Engine.div(dx, dt), dt) - dx) <= 1);
        assertEquals(Engine.toFixed(-2), Engine.div(Engine.toFixed(-6), Engine.toFixed(3)));
    }

    @Test
    public void angleFeedsCosAndSinBackToTheDelta()
    {
        int[][] deltas = {{100, 0}, {0, 100}, {-100, 0}, {0, -100}, {30, 40}, {-70, 20}, {-5, -90}};
        for (int i = 0; i < deltas.length; i++)
        {
            int dx = deltas[i][0];
            int dy = deltas[i][1];
            int a = Engine.angle(dx, dy);
            assertTrue(a >= 0 && a < 360);
            int len = Engine.sqrt(dx * dx + dy * dy);
            // cos and sin are scaled by 256, hence the shift by 8: for (30, 40), len is 50, giving
            // about 30 and 40.
            assertTrue(Math.abs((Engine.cos(a) * len >> 8) - dx) <= 2);
            assertTrue(Math.abs((Engine.sin(a) * len >> 8) - dy) <= 2);
        }
        assertEquals(90, Engine.angle(0, 5));
        assertEquals(Engine.cos(-90), Engine.cos(270));
    }
}
