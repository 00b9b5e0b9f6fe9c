import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.util.MemoryRecordStoreManager;

public class EngineTest
{

    /**
     * RecordStore asks MIDletBridge for the emulator's record store manager, and a plain JVM has
     * no emulator: install one whose only working member is an in-memory record store manager.
     */
    @BeforeClass
    public static void installRecordStores()
    {
        if (MIDletBridge.getMicroEmulator() != null)
            return;
        final RecordStoreManager stores = new MemoryRecordStoreManager();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(EngineTest.class.getClassLoader(),
                new Class[] {MicroEmulator.class}, new InvocationHandler()
                {
                    public Object invoke(Object proxy, Method m, Object[] args)
                    {
                        if (m.getName().equals("getRecordStoreManager"))
                            return stores;
                        Class<?> r = m.getReturnType();
                        return r == boolean.class ? Boolean.FALSE : r == int.class ? Integer.valueOf(0) : null;
                    }
                }));
    }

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
        assertTrue(Math.abs(Engine.mul(Engine.div(dx, dt), dt) - dx) <= 1);
        assertEquals(Engine.toFixed(-2), Engine.div(Engine.toFixed(-6), Engine.toFixed(3)));
        assertEquals(0, Engine.div(5, 0));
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
            assertTrue(Math.abs((Engine.cos(a) * len >> 8) - dx) <= 2);
            assertTrue(Math.abs((Engine.sin(a) * len >> 8) - dy) <= 2);
        }
        assertEquals(90, Engine.angle(0, 5));
        assertEquals(Engine.cos(-90), Engine.cos(270));
    }

    @Test
    public void keysHaveLevelAndEdgeForms()
    {
        Engine.resetInput();
        Engine.keyDown(1);
        assertTrue(Engine.isPressed(1));
        assertTrue(Engine.isHeld(1));
        Engine.latchInput();
        assertTrue(Engine.isPressed(1));
        assertFalse(Engine.isHeld(1));

        // A tap released before the tick ends still counts as one press.
        Engine.keyDown(5);
        Engine.keyUp(5);
        assertFalse(Engine.isPressed(5));
        assertTrue(Engine.isHeld(5));
        Engine.latchInput();
        assertFalse(Engine.isHeld(5));

        Engine.keyDown(14);
        Engine.resetInput();
        assertFalse(Engine.isPressed(1));
        assertFalse(Engine.isPressed(14));
        assertFalse(Engine.isHeld(14));
    }

    @Test
    public void saveBlobComesBackThroughTheRecordStore()
    {
        byte[] blob = new byte[843];
        Engine.writeByte(blob, 9, -1);
        Engine.writeShort(blob, 20, -2);
        Engine.writeInt(blob, 32, 0x12345678);
        Engine.save("enginetest", blob);
        byte[] loaded = new byte[843];
        Engine.startGame("enginetest", loaded);
        assertArrayEquals(blob, loaded);
        assertEquals(-1, Engine.readByte(loaded, 9));
        assertEquals(-2, Engine.readShort(loaded, 20));
        assertEquals(0x12345678, Engine.readInt(loaded, 32));

        // A second save replaces the record instead of adding one.
        Engine.writeInt(blob, 32, -86065491);
        Engine.save("enginetest", blob);
        Engine.startGame("enginetest", loaded);
        assertEquals(-86065491, Engine.readInt(loaded, 32));

        byte[] untouched = {7, 7};
        Engine.startGame("enginetest-missing", untouched);
        assertArrayEquals(new byte[] {7, 7}, untouched);
    }

    @Test
    public void parseIntsReadsDecimalHexAndComments()
    {
        byte[] text = "# header\n12 -3\t0x10 0xFADEBEAD # tail\r\n+7\n".getBytes();
        assertArrayEquals(new int[] {12, -3, 16, -86065491, 7}, Engine.parseInts(text));
        try
        {
            Engine.parseInts("1 2x".getBytes());
            throw new AssertionError("2x parsed");
        }
        catch (IllegalArgumentException expected)
        {
        }
    }
}
