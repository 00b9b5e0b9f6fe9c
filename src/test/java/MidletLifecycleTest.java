/*
 * Runs the midlet through startApp, pauseApp, startApp again and destroyApp on level 0, watching
 * the game loop through Engine.tickCount. ticksOver sleeps and returns how many ticks passed, so
 * zero means the loop was halted. Resuming must keep the same GameScreen and hero position, and
 * destroying must stop the loop and clear Cleanup.firstUnit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MidletLifecycleTest {

    /**
     * Counts ticks over wall-clock time, so "more than 2 in 400 ms" asks for at least 3 ticks.
     */
    private static int ticksOver(int ms) throws InterruptedException {
        int before = Engine.tickCount;
        Thread.sleep(ms);
        return Engine.tickCount - before;
    }

    @Test
    public void pauseResumeAndExit() throws Exception {
        GameHarness.startLevel(0);
        GameScreen game = GloftASTC.gameCanvas;
        int x = Cleanup.player.pixelX;

        GloftASTC.instance.startApp();
        assertTrue("the loop runs after startApp", ticksOver(400) > 2);
        assertTrue(GameScreen.frameTimeMs > 0);

        GloftASTC.instance.pauseApp();
        assertTrue(GameScreen.frozen);
        assertEquals("no tick while paused", 0, ticksOver(300));

        GloftASTC.instance.startApp();
        // Reference equality shows the second startApp kept the existing canvas rather than
        // building a new one.
        assertTrue("the same game goes on", GloftASTC.gameCanvas == game && ticksOver(400) > 2);
        assertEquals("the hero was not reset", x, Cleanup.player.pixelX);

        GloftASTC.instance.destroyApp(true);
        Thread.sleep(200);
        assertFalse(Engine.running);
        assertNull("every unit released", Cleanup.firstUnit);
        assertEquals("the loop stopped", 0, ticksOver(300));
    }
}
