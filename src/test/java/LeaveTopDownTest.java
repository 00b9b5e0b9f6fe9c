import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;


import org.junit.Test;

/**
 * lvl3: the ledge over the gap in room E's south wall (row 19, columns 16-18) holds a kind-4 zone
 * with condition 2 (id 7); the top-down player who walks down into it leaves top-down play
 * (GameScreen.setGameMode(0)), drops by his height into 131072/103 and falls into the platform
 * corridor below (rows 20-25, floor row 26 at y 312). On landing the kind-2 hero is the platform
 * player there; he walks west onto the goal (tile type 9, columns 1-4), and the kind-1 hero goes
 * on as his platform companion (327680).
 */
public class LeaveTopDownTest {

    private static final int KEY_DOWN = 2;
    private static final int KEY_LEFT = 3;
    private static final int KEY_SWAP = 6;
    /** The feet of a hero standing on the corridor floor (row 26, top y 312). */
    private static final int FLOOR = 311;

    private static int field(Cleanup unit, String name) throws Exception {
        return GameHarness.intField(unit, name);
    }

    /** Holds down until the player leaves top-down play, then lets go. */
    private static void walkDownIntoTheZone() throws Exception {
        Engine.keyDown(KEY_DOWN);
        // Capped at 30 ticks (about 2 s); it stops as soon as gameMode leaves 1, so down is not
        // held into platform play.
        for (int t = 0; t < 30 && GameScreen.gameMode == 1; t++)
            GameHarness.tick(1);
        Engine.keyUp(KEY_DOWN);
    }

    /** Ticks until the kind-2 hero plays on the ground (the landing). */
    private static void fallUntilLanded() throws Exception {
        // Capped at 40 ticks; landing means a kind-2 player whose stateGroup is 65536.
        for (int t = 0; t < 40 && (Cleanup.player.kind != 2 || field(Cleanup.player, "stateGroup") != 65536); t++)
            GameHarness.tick(1);
    }

    @Test
    public void heroLeavesTopDownPlayFallsAndPlaysOnAsThePlatformHero() throws Exception {
        GameHarness.startLevel(3);
        Cleanup a = GameHarness.unit(1);
        Cleanup b = GameHarness.unit(2);
        assertSame("the kind-1 hero plays top-down", b, Cleanup.player);

        // On the ledge over the gap, then down into the zone.
        GameHarness.moveHero(210, 190);
        GameHarness.tick(5);
        walkDownIntoTheZone();
        assertEquals("left top-down play", 0, GameScreen.gameMode);
        assertEquals("he drops", 131072, field(b, "stateGroup"));
        assertEquals(103, field(b, "state"));

        fallUntilLanded();
        assertSame("the kind-2 hero plays", a, Cleanup.player);
        assertSame("and the camera follows him", a, Cleanup.cameraTarget);
        assertEquals("on the ground", 65536, field(a, "stateGroup"));
        // FLOOR 311 is one pixel above the floor's top, 26 × 12 = 312.
        assertEquals("on the corridor floor", FLOOR, a.pixelY);
        // Columns 16-18 span x 192..227.
        assertTrue("below the gap: " + a.pixelX, a.pixelX >= 192 && a.pixelX <= 228);
        assertEquals("a platform unit (no flag 4)", 0, a.flags & 4);
        assertEquals("still platform play", 0, GameScreen.gameMode);
        // The kind-1 hero is the platform companion, no longer in the air.
        assertEquals("the kind-1 hero follows", 327680, field(b, "stateGroup"));
        assertEquals(FLOOR, b.pixelY);

        // He walks on west onto the goal; the companion comes along.
        GameHarness.tick(5);
        int x = a.pixelX;
        Engine.keyDown(KEY_LEFT);
        // Capped at 60 ticks; it stops on state 55, so the key is let go on the goal.
        for (int t = 0; t < 60 && field(a, "state") != 55; t++)
            GameHarness.tick(1);
        Engine.keyUp(KEY_LEFT);
        assertEquals("he walked onto the goal (65536/55): x " + x + " -> " + a.pixelX, 55, field(a, "state"));
        assertEquals(65536, field(a, "stateGroup"));
        // Goal columns 1-4 end before x 60 (5 × 12).
        assertTrue("on the goal tiles: " + a.pixelX, a.pixelX < 60);
        assertEquals(FLOOR, a.pixelY);
        GameHarness.tick(10);
        assertEquals("the companion on the floor", 327680, field(b, "stateGroup"));
        assertEquals(FLOOR, b.pixelY);
        // The companion ends at least 100 px west of where the hero started walking.
        assertTrue("the companion came along: " + b.pixelX, b.pixelX < x - 100);

        // Three seconds later the next level starts (lvl0: lvl3 is the last level).
        Cleanup.levelEndTime -= 3001;
        GameHarness.tick(1);
        assertEquals("lvl0 follows", 0, GameScreen.level);
    }

    /**
     * After the swap the kind-2 hero is already the player; he leaves the same way, and the
     * kind-1 hero, who followed him top-down (524288), goes on as the platform companion beside
     * him instead of hanging where he stood.
     */
    @Test
    public void afterTheSwapTheKind1HeroGoesOnAsTheCompanion() throws Exception {
        GameHarness.startLevel(3);
        Cleanup a = GameHarness.unit(1);
        Cleanup b = GameHarness.unit(2);
        GameHarness.hold(KEY_DOWN, 18);
        GameHarness.tick(15);
        GameHarness.hold(KEY_SWAP, 1);
        assertEquals("the kind-1 hero follows top-down", 524288, field(b, "stateGroup"));

        GameHarness.moveHero(210, 190);
        GameHarness.tick(5);
        walkDownIntoTheZone();
        fallUntilLanded();
        assertEquals("the kind-1 hero is the platform companion", 327680, field(b, "stateGroup"));
        assertEquals("beside the player on the floor", FLOOR, b.pixelY);
        // Beside means within 30 px.
        assertTrue("beside the player: " + b.pixelX + " vs " + a.pixelX, Math.abs(b.pixelX - a.pixelX) <= 30);
    }
}
