import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;


import org.junit.Test;

/**
 * lvl3, the top-down level of stage 3: on the swap pad key 0 hands control from the kind-1 hero to
 * the kind-2 hero, who alone can grab the push block (kind 57) and push it out of the doorway.
 */
public class TopDownSwapTest {

    /**
     * Key codes passed to Engine.keyDown and Engine.keyUp.
     */
    private static final int KEY_UP = 1;
    private static final int KEY_DOWN = 2;
    private static final int KEY_LEFT = 3;
    private static final int KEY_RIGHT = 4;
    private static final int KEY_FIRE = 5;
    /** Keypad 0. */
    private static final int KEY_SWAP = 6;

    private static int field(Cleanup unit, String name) throws Exception {
        return GameHarness.intField(unit, name);
    }

    /**
     * Unit 1 is the kind-2 hero and unit 2 the kind-1 hero, as the first test asserts.
     */
    private static Cleanup heroA() {
        return GameHarness.unit(1);
    }

    private static Cleanup heroB() {
        return GameHarness.unit(2);
    }

    private static Cleanup block() {
        return GameHarness.unit(5);
    }

    /**
     * Holds the key for exactly one tick, then releases it.
     */
    private static void press(int key) {
        Engine.keyDown(key);
        GameHarness.tick(1);
        Engine.keyUp(key);
    }

    /** The collision type of the lvl3 tile under pixel (x, y), read from the level file. */
    private static int tileType(int x, int y) {
        GameScreen.beginLoading("lvl");
        int[] d = Engine.parseInts(Engine.loadData(3));
        GameScreen.endLoading();
        // Skips a 5-int header, reads the map width, skips the height and reads the count of
        // (tile, type) pairs. The tile map follows the pairs row by row.
        int p = 5;
        int w = d[p++];
        p++;
        int[] types = new int[256];
        for (int n = d[p++]; n > 0; n--, p += 2)
            types[d[p]] = d[p + 1];
        // Tiles are 12 px square. Pixel (30, 100) is row 8, column 2, so it sits at p + 8 * w + 2.
        int tile = d[p + y / 12 * w + x / 12];
        // Tile 255 is no tile and has type 0.
        return tile == 255 ? 0 : types[tile];
    }

    /** The tile type under the middle of a unit's feet (its hit box's bottom edge). */
    private static int tileUnderFeet(Cleanup unit) throws Exception {
        int[] hit = (int[]) GameHarness.field(unit, "hitBox");
        // The hit box holds left, top, right and bottom. A box of 10, 20, 22, 40 gives the point
        // (16, 40).
        return tileType((hit[0] + hit[2]) / 2, hit[3]);
    }

    /** The kind-1 hero walks down from the start onto the swap pad and stands there. */
    private static void walkOntoThePad() throws Exception {
        // The kind-1 hero, the player at the start of the level.
        Cleanup b = heroB();
        Engine.keyDown(KEY_DOWN);
        // Walks for at most 40 ticks and stops early once the feet reach type 4.
        for (int t = 0; t < 40 && tileUnderFeet(b) != 4; t++)
            GameHarness.tick(1);
        GameHarness.tick(2);
        Engine.keyUp(KEY_DOWN);
        // The stop (a short skid) ends before the hero takes new commands.
        GameHarness.tick(15);
        assertEquals("the kind-1 hero stands on the swap pad (tile type 4) at " + b.pixelX + "," + b.pixelY, 4,
                tileUnderFeet(b));
    }

    /** Key 0 on the pad: the kind-2 hero becomes the player and walks with the keys. */
    @Test
    public void keyZeroOnTheSwapPadHandsControlToTheKind2Hero() throws Exception {
        GameHarness.startLevel(3);
        assertEquals("stage 3", 3, GameScreen.stage);
        assertEquals("top-down mode", 1, GameScreen.gameMode);
        assertSame("the kind-1 hero plays", heroB(), Cleanup.player);
        assertEquals(1, heroB().kind);
        assertEquals(2, heroA().kind);

        // Off the pad key 0 does nothing.
        press(KEY_SWAP);
        GameHarness.tick(2);
        assertSame("no swap off the pad", heroB(), Cleanup.player);

        walkOntoThePad();
        assertSame("still the kind-1 hero before key 0", heroB(), Cleanup.player);
        press(KEY_SWAP);
        Cleanup a = heroA();
        assertSame("the kind-2 hero is the player", a, Cleanup.player);
        assertSame("and the unit the camera follows", a, Cleanup.cameraTarget);
        assertEquals("in the top-down group", 393216, field(a, "stateGroup"));
        assertEquals("idle", 0, field(a, "state"));

        // He takes the keys: up moves him up.
        GameHarness.tick(3);
        int x = a.pixelX;
        int y = a.pixelY;
        GameHarness.hold(KEY_UP, 5);
        GameHarness.tick(1);
        // He must move at least 10 px up, with no more than 2 px sideways drift.
        assertTrue("the kind-2 hero walked up: " + x + "," + y + " -> " + a.pixelX + "," + a.pixelY,
                y - a.pixelY >= 10 && Math.abs(a.pixelX - x) <= 2);
        assertSame("and stays the player", a, Cleanup.player);
        // The kind-1 hero no longer takes the keys: it follows the new player.
        assertEquals("the kind-1 hero follows", 524288, GameHarness.intField(Cleanup.heroB, "stateGroup"));
    }

    /**
     * After the swap the kind-2 hero walks west against the push block in the doorway, grabs it
     * with fire (393216/48, block 1003) and pushes it 30 px and more into room W, the block keeping
     * its distance to him; fire again lets go.
     */
    @Test
    public void kind2HeroGrabsThePushBlockAndPushesItOutOfTheDoorway() throws Exception {
        GameHarness.startLevel(3);
        walkOntoThePad();
        press(KEY_SWAP);
        Cleanup a = heroA();
        Cleanup block = block();
        assertSame("the kind-2 hero plays", a, Cleanup.player);
        assertEquals("the block waits", 1000, field(block, "state"));

        // Up to the doorway's row (his feet at y 99 or above, the block's body is y 84..107), then
        // west until the block stops him.
        Engine.keyDown(KEY_UP);
        // Walks up for at most 40 ticks and stops once pixelY is 100 or less.
        for (int t = 0; t < 40 && a.pixelY > 100; t++)
            GameHarness.tick(1);
        Engine.keyUp(KEY_UP);
        GameHarness.tick(5);
        GameHarness.hold(KEY_LEFT, 30);
        GameHarness.tick(10);
        int[] body = (int[]) GameHarness.field(block, "bounds");
        int[] hit = (int[]) GameHarness.field(a, "hitBox");
        assertEquals("the block has not moved", 168, block.pixelX);
        // The hero's left edge equals the block's right edge: the two touch without overlapping.
        assertEquals("the hero stands against its east side: " + hit[0] + " vs " + body[2], body[2], hit[0]);
        assertSame("touching it links it to him", block, GameHarness.field(a, "linkedUnit"));

        press(KEY_FIRE);
        assertEquals("fire grabs the block", 48, field(a, "state"));
        assertEquals(393216, field(a, "stateGroup"));
        assertEquals("the block goes with him", 1003, field(block, "state"));

        int heroStart = a.pixelX;
        int blockStart = block.pixelX;
        // The hero-to-block distance at the grab must hold within 1 px on every tick of the push.
        int gap = blockStart - heroStart;
        Engine.keyDown(KEY_LEFT);
        // Sixteen ticks must carry both the block and the hero at least 30 px.
        for (int t = 0; t < 16; t++) {
            GameHarness.tick(1);
            String what = "tick " + t + ": hero " + a.pixelX + ", block " + block.pixelX;
            assertEquals(what + ": still pushing", 48, field(a, "state"));
            assertEquals(what + ": still pushed", 1003, field(block, "state"));
            assertTrue(what + ": the block keeps its place before him", Math.abs(block.pixelX - a.pixelX - gap) <= 1);
            // A push along x must never change the block's row.
            assertEquals(what + ": on its row", 108, block.pixelY);
        }
        Engine.keyUp(KEY_LEFT);
        assertTrue("pushed 30 px or more west: " + blockStart + " -> " + block.pixelX, blockStart - block.pixelX >= 30);
        assertTrue("the hero came along: " + heroStart + " -> " + a.pixelX, heroStart - a.pixelX >= 30);

        press(KEY_FIRE);
        GameHarness.tick(2);
        assertEquals("fire again lets go", 0, field(a, "state"));
        assertEquals("the block waits again", 1000, field(block, "state"));
        int left = block.pixelX;
        // Once released, the block must not follow the hero as he walks away.
        GameHarness.hold(KEY_DOWN, 6);
        GameHarness.tick(2);
        assertEquals("the block stays where it was left", left, block.pixelX);
        assertEquals(108, block.pixelY);
    }

    /**
     * Pushed east the block stays in the hero's hands: the block clamps him to its west edge and he
     * keeps his sub-pixel place, so no gap opens between them (the west push does not take this
     * side of the clamp).
     */
    @Test
    public void kind2HeroPushesTheBlockEastAtLeast30Px() throws Exception {
        GameHarness.startLevel(3);
        walkOntoThePad();
        press(KEY_SWAP);
        Cleanup a = heroA();
        Cleanup block = block();
        // West of the doorway block, on its row; walk east until it stops him, then grab it.
        GameHarness.moveHero(130, 104);
        GameHarness.tick(3);
        GameHarness.hold(KEY_RIGHT, 20);
        GameHarness.tick(10);
        press(KEY_FIRE);
        assertEquals("fire grabs the block", 1003, field(block, "state"));

        int heroStart = a.pixelX;
        int blockStart = block.pixelX;
        Engine.keyDown(KEY_RIGHT);
        for (int t = 0; t < 16; t++) {
            GameHarness.tick(1);
            String what = "tick " + t + ": hero " + a.pixelX + ", block " + block.pixelX;
            assertEquals(what + ": still pushing", 48, field(a, "state"));
            assertEquals(what + ": still pushed", 1003, field(block, "state"));
            // The same 1 px tolerance on the gap as in the west push.
            assertTrue(what + ": the block keeps its place before him",
                    Math.abs(block.pixelX - a.pixelX - (blockStart - heroStart)) <= 1);
        }
        Engine.keyUp(KEY_RIGHT);
        assertTrue("pushed 30 px or more east: " + blockStart + " -> " + block.pixelX, block.pixelX - blockStart >= 30);
        assertTrue("the hero came along: " + heroStart + " -> " + a.pixelX, a.pixelX - heroStart >= 30);
    }

    /**
     * A warp (kind 35) in a top-down level: once the view has faded out, the kind-2 hero takes
     * control on the warp's target.
     */
    @Test
    public void warpHandsControlToTheKind2HeroOnItsTarget() throws Exception {
        GameHarness.startLevel(3);
        Cleanup b = heroB();
        Cleanup target = Cleanup.spawn(new short[11], 35, -12, 192, 204, 4);
        // Index 10 names the unit to warp to. The warp below names the target's id, and the target
        // itself names -1.
        target.params[10] = -1;
        short[] warp = new short[11];
        warp[7] = -30;
        warp[8] = 24;
        warp[9] = 30;
        warp[10] = (short) target.unitId;
        // The warp is spawned on the kind-1 hero's position, so he stands in it from the first
        // tick.
        Cleanup.spawn(warp, 35, -12, b.pixelX, b.pixelY, 4);
        // Waits at most 30 ticks for fadeState 2.
        for (int t = 0; t < 30 && GameScreen.fadeState != 2; t++)
            GameHarness.tick(1);
        assertEquals("the warp ran", 2, GameScreen.fadeState);
        Cleanup a = heroA();
        assertSame("the kind-2 hero is the player", a, Cleanup.player);
        assertEquals("on the warp's target: " + a.pixelX + "," + a.pixelY, 192, a.pixelX);
        assertEquals(204, a.pixelY);
    }
}
