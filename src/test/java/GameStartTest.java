import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameStartTest {

    /** The placeholder colours: the tile sheet (spr0), hero A's sheet (spr2) and the sky. */
    private static final int TILE = 0x806040, HERO = 0xF0D020, SKY = 0x5080C0;

    @Test
    public void levelShowsAndTheViewFollowsTheHero() throws Exception {
        GameHarness.startLevel(0);
        Cleanup p = Cleanup.player;
        // the view starts at screen y 24; the ground (row 21) begins at world y 252
        int ground = 252 - Cleanup.cameraY + 24;
        assertEquals("ground tile", TILE, GameHarness.pixel(100, ground));
        assertNotEquals("open air above the ground", TILE, GameHarness.pixel(100, ground - 1));
        assertHeroDrawn(p);

        // the platform of row 14 begins at column 14 (x 168)
        int edge = tileEdge();
        assertEquals("platform edge on screen", 168 - Cleanup.cameraX, edge);

        int x = p.pixelX;
        int camera = Cleanup.cameraX;
        // Key 4 held for 18 ticks is about 1.2 s of walking.
        GameHarness.hold(4, 18);
        assertTrue("hero walked right: " + x + " -> " + p.pixelX, p.pixelX > x + 50);
        int shift = Cleanup.cameraX - camera;
        assertTrue("camera followed: " + camera + " -> " + Cleanup.cameraX, shift > 20);
        // The tile edge must move left by exactly the camera's shift.
        assertEquals("the tiles scrolled with the camera", edge - shift, tileEdge());
        assertHeroDrawn(p);
    }

    @Test
    public void emptyCellsShowTheSkyAfterScrolling() throws Exception {
        GameHarness.startLevel(0);
        // past x 48 the view reaches column 18: the 16-tile buffer reuses the start's columns
        GameHarness.hold(4, 40);
        assertTrue("camera went right: " + Cleanup.cameraX, Cleanup.cameraX > 48);
        GameHarness.hold(3, 40);
        assertTrue("and came back: " + Cleanup.cameraX, Cleanup.cameraX < 12);
        // row 13 is empty from column 1 on; row 22 is solid
        for (int x = 12 - Cleanup.cameraX; x < Config.screenWidth; x += 6) {
            assertEquals("sky at screen x " + x, SKY, GameHarness.pixel(x, 162 - Cleanup.cameraY + 24));
            assertEquals("tile at screen x " + x, TILE, GameHarness.pixel(x, 270 - Cleanup.cameraY + 24));
        }
    }

    private static void assertHeroDrawn(Cleanup p) {
        int x = p.pixelX - Cleanup.cameraX;
        int y = p.pixelY - Cleanup.cameraY + 24;
        // Samples 4 px right of and 10 px above the hero's feet; 40 px above them must be clear of
        // his colour.
        assertEquals("hero at screen " + x + "," + y, HERO, GameHarness.pixel(x + 4, y - 10));
        assertNotEquals("nothing drawn over his head", HERO, GameHarness.pixel(x + 4, y - 40));
    }

    /** Screen x of the first left edge of a tile in the middle of row 14 (world y 174). */
    private static int tileEdge() {
        int y = 174 - Cleanup.cameraY + 24;
        for (int x = 1; x < Config.screenWidth; x++)
            if (GameHarness.pixel(x, y) == TILE && GameHarness.pixel(x - 1, y) != TILE)
                return x;
        return -1;
    }
}
