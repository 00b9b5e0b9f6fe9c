import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameStartTest {

    /** The placeholder colours: the tile sheet (spr0) and hero A's sheet (spr2). */
    private static final int TILE = 0x806040, HERO = 0xF0D020;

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

        int x = p.posX2;
        int camera = Cleanup.cameraX;
        GameHarness.hold(4, 18);
        assertTrue("hero walked right: " + x + " -> " + p.posX2, p.posX2 > x + 50);
        int shift = Cleanup.cameraX - camera;
        assertTrue("camera followed: " + camera + " -> " + Cleanup.cameraX, shift > 20);
        assertEquals("the tiles scrolled with the camera", edge - shift, tileEdge());
        assertHeroDrawn(p);
    }

    private static void assertHeroDrawn(Cleanup p) {
        int x = p.posX2 - Cleanup.cameraX;
        int y = p.posY2 - Cleanup.cameraY + 24;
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
