import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Starts the MIDlet in MicroEmulator's headless device, as its users start it, then stops the
 * game loop so that a test drives GameScreen one tick at a time with its own key presses.
 */
final class GameHarness {

    private static Common emulator;
    private static Image screen;

    static void boot() throws Exception {
        if (emulator == null) {
            Headless headless = new Headless();
            // The emulator inside Headless is not exposed, so it is read by reflection to pass the
            // harness's own parameters and start the MIDlet here.
            Field f = Headless.class.getDeclaredField("emulator");
            f.setAccessible(true);
            emulator = (Common) f.get(headless);
            List params = new ArrayList();
            // Record stores are kept in memory, so each test run starts without stores from
            // earlier runs.
            params.add("--rms");
            params.add("memory");
            params.add("--usesystemclassloader");
            params.add("--quiet");
            params.add("GloftASTC");
            emulator.initParams(params, new DeviceEntry("Default device", null,
                    "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        }
        if (GloftASTC.gameCanvas == null) {
            emulator.initMIDlet(true);
            // Waits at most 200 × 20 ms = 4 s for the MIDlet to set gameCanvas; if it is still
            // null after that, the pause() below fails.
            for (int i = 0; i < 200 && GloftASTC.gameCanvas == null; i++)
                Thread.sleep(20);
            // Off-screen image of the configured screen size; every paint() draws into it and
            // pixel() reads from it.
            screen = Image.createImage(Config.screenWidth, Config.screenHeight);
        }
        // Runs on every boot, also when the canvas already existed, so no test starts with the
        // loop running.
        GloftASTC.gameCanvas.pause();
        // the loop stops; the game itself goes on tick by tick
        GameScreen.frozen = false;
    }

    /**
     * Starts the MIDlet again in the same emulator, which first closes the running one: a new run
     * (no canvas yet) with the same record store.
     */
    static void restart() throws Exception {
        // With gameCanvas null, boot() takes the initMIDlet branch again.
        GloftASTC.gameCanvas = null;
        boot();
    }

    /** Boots and starts level index afresh, with no checkpoint in the record store. */
    static void startLevel(int index) throws Exception {
        boot();
        String[] stores = RecordStore.listRecordStores();
        // listRecordStores returns null when there are no stores.
        for (int i = 0; stores != null && i < stores.length; i++)
            RecordStore.deleteRecordStore(stores[i]);
        Engine.resetInput();
        // The units' random choices repeat from run to run.
        Field rng = Engine.class.getDeclaredField("rng");
        rng.setAccessible(true);
        ((Random) rng.get(null)).setSeed(index);
        GameScreen.startLevel(index);
        // Two ticks, both painted, so the screen shows the level before the test looks.
        tick(2);
    }

    /** Runs n ticks of 66 ms, each painted as the canvas paints it. */
    static void tick(int n) {
        for (int i = 0; i < n; i++) {
            // 66 ms per tick is about 15 ticks a second.
            GameScreen.update(66);
            paint();
        }
    }

    static Graphics paint() {
        Graphics g = screen.getGraphics();
        GloftASTC.gameCanvas.paint(g);
        return g;
    }

    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Drops alpha so results compare with 0xRRGGBB constants.
        return rgb[0] & 0xFFFFFF;
    }

    /** A field of a unit, private ones too. */
    static Object field(Cleanup unit, String name) throws Exception {
        Field f = Cleanup.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(unit);
    }

    static int intField(Cleanup unit, String name) throws Exception {
        return ((Number) field(unit, name)).intValue();
    }

    static Cleanup unit(int id) {
        return (Cleanup) GameScreen.unitById.get(new Integer(id));
    }

    /** Puts the hero at pixel (x, y) through the unit's own setPosition. */
    static void moveHero(int x, int y) throws Exception {
        Method m = Cleanup.class.getDeclaredMethod("setPosition", new Class[] {int.class, int.class});
        m.setAccessible(true);
        // Positions are pixels shifted left by 8: x 210 goes in as 53760.
        m.invoke(Cleanup.player, new Object[] {new Integer(x << 8), new Integer(y << 8)});
    }

    /** Holds key for n ticks, then lets it go. */
    static void hold(int key, int n) {
        Engine.keyDown(key);
        tick(n);
        Engine.keyUp(key);
    }
}
