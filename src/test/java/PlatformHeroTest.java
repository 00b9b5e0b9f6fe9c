import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import org.junit.Test;

/**
 * The platform hero (hero A, kind 2; its states are tbl0 row 1) played through the keys in the
 * platform levels lvl0 and lvl2. A state is written group/sub: 1 = 65536 (on the ground),
 * 2 = 131072 (in the air), 3 = 196608 (on a line), 4 = 262144 (on a ladder).
 */
public class PlatformHeroTest {

    /**
     * Each group is its number shifted left by 16, and assertState prints group >> 16. So 196608
     * shows as 3.
     */
    private static final int GROUND = 65536, AIR = 131072, LINE = 196608, LADDER = 262144;

    @Test
    public void walksTurnsAndDeceleratesAfterRelease() throws Exception {
        GameHarness.startLevel(0);
        Cleanup p = Cleanup.player;
        int x = p.pixelX;
        GameHarness.hold(4, 6);
        assertState(GROUND, 1);
        assertEquals("faces right", 0, p.flags & 1);
        assertEquals("full walking speed", Config.WALK_SPEED, get(p, "velX"));
        assertTrue("walked right", p.pixelX > x + 15);

        // let go at full speed: decelerates (13), sliding on, until it stands (0)
        x = p.pixelX;
        GameHarness.tick(1);
        assertState(GROUND, 13);
        boolean gradual = false;
        // Capped at 8 ticks. A tick that starts at speed 0 passes because it cannot slow further.
        for (int i = 0; i < 8 && get(p, "state") == 13; i++) {
            int v = get(p, "velX");
            GameHarness.tick(1);
            assertTrue("slows down: " + v + " -> " + get(p, "velX"), get(p, "velX") < v || v == 0);
            // Needs at least one tick with a speed strictly between 0 and WALK_SPEED, so stopping
            // dead in one tick fails.
            gradual |= get(p, "velX") > 0 && get(p, "velX") < Config.WALK_SPEED;
        }
        assertTrue("slows down step by step", gradual);
        assertState(GROUND, 0);
        assertEquals(0, get(p, "velX"));
        assertTrue("slid on after the release: " + x + " -> " + p.pixelX, p.pixelX > x + 3);

        x = p.pixelX;
        GameHarness.hold(3, 5);
        assertEquals("turned left (flag 1)", 1, p.flags & 1);
        assertTrue("walks left: " + x + " -> " + p.pixelX, p.pixelX < x - 5);
    }

    @Test
    public void jumpsStraightAndDiagonallyFallsOffALedgeAndLands() throws Exception {
        GameHarness.startLevel(0);
        Cleanup p = Cleanup.player;
        // the flat ground under the zip line, clear of enemies
        place(1000, 251);
        GameHarness.tick(3);

        GameHarness.hold(1, 1);
        assertState(AIR, 101);
        assertEquals("jump velocity", Config.jumpVelocity, get(p, "velY"));
        // y grows downward, so the lowest pixelY seen is the peak. Rising more than 40 px means
        // top < 211.
        int top = flyUntilStanding();
        assertTrue("rose " + (251 - top) + " px", top < 251 - 40);
        assertEquals("straight up and down", 1000, p.pixelX);
        assertEquals("landed on the ground", 251, p.pixelY);

        GameHarness.hold(9, 1);
        assertState(AIR, 101);
        assertEquals("9 faces right", 0, p.flags & 1);
        flyUntilStanding();
        assertTrue("9 jumps right: " + p.pixelX, p.pixelX > 1000 + 60);

        int x = p.pixelX;
        GameHarness.hold(7, 1);
        assertState(AIR, 101);
        assertEquals("7 faces left", 1, p.flags & 1);
        flyUntilStanding();
        assertTrue("7 jumps left: " + x + " -> " + p.pixelX, p.pixelX < x - 60);
        assertEquals(251, p.pixelY);

        // walk left off the plateau of columns 68-75 (top y 204)
        place(840, 203);
        GameHarness.tick(3);
        Engine.keyDown(3);
        // Walks until the hero leaves the ground, at most 15 ticks. The key is released at once so
        // the fall is not steered.
        for (int i = 0; i < 15 && get(p, "stateGroup") == GROUND; i++)
            GameHarness.tick(1);
        Engine.keyUp(3);
        assertState(AIR, 102);
        assertTrue("walked off the edge: " + p.pixelX, p.pixelX < 828 + 8);
        flyUntilStanding();
        assertTrue("fell and landed lower: " + p.pixelY, p.pixelY > 203 + 20);
    }

    @Test
    public void crouchesWhileDownIsHeldAndStandsUp() throws Exception {
        GameHarness.startLevel(0);
        Cleanup p = Cleanup.player;
        int top = p.bounds[1];
        Engine.keyDown(2);
        GameHarness.tick(1);
        assertState(GROUND, 23);
        GameHarness.tick(8);
        assertState(GROUND, 24);
        // bounds[1] is the box's top edge. Crouching must lower it by at least 8 px.
        assertTrue("crouched lower: top " + top + " -> " + p.bounds[1], p.bounds[1] >= top + 8);
        Engine.keyUp(2);
        GameHarness.tick(1);
        assertState(GROUND, 25);
        GameHarness.tick(4);
        assertState(GROUND, 0);
        assertEquals("stands again", top, p.bounds[1]);
    }

    /** Fire with the soldier behind him: the hero turns round to swing at it (resolveCollisions). */
    @Test
    public void attackTurnsTowardASoldierBehind() throws Exception {
        GameHarness.startLevel(0);
        Cleanup p = Cleanup.player;
        Cleanup soldier = Cleanup.findSprite(6, false);
        // the soldier (x 144) behind the hero, who faces right
        place(soldier.pixelX + 14, 251);
        GameHarness.tick(1);
        assertTrue("faces right, away from the soldier", !p.hasFlag(1) && soldier.pixelX < p.pixelX);
        GameHarness.hold(5, 1);
        assertTrue("turned to face the soldier", p.hasFlag(1));
        assertState(GROUND, 2);
    }

    @Test
    public void attackChainsTheComboOnlyWhileItHits() throws Exception {
        GameHarness.startLevel(0);
        Cleanup p = Cleanup.player;
        // nothing in reach: each swing (2, sequence 37) ends without the second step
        for (int i = 0; i < 16; i++) {
            if (i % 2 == 0)
                GameHarness.hold(5, 1);
            else
                GameHarness.tick(1);
            assertTrue("no combo without a hit", get(p, "state") != 3);
        }

        // the soldier (id 6, 30 health at difficulty 0, 10 a hit) stands at x 144
        GameHarness.startLevel(0);
        p = Cleanup.player;
        Cleanup soldier = Cleanup.findSprite(6, false);
        // 18 px left of the soldier at x 144, facing it, so every swing reaches it.
        place(126, 251);
        GameHarness.tick(1);
        int[] seen = new int[5];
        int health = get(soldier, "health");
        int hits = 0;
        int coins = Cleanup.coins;
        // Stops early once the soldier is gone. 20 rounds cap the loop.
        for (int i = 0; i < 20 && Cleanup.findSprite(6, false) != null; i++) {
            GameHarness.hold(5, 1);
            GameHarness.tick(1);
            // -1 stands for any state outside the ground group, so air states never fill seen.
            int s = get(p, "stateGroup") == GROUND ? get(p, "state") : -1;
            // Keeps only the first sequence seen for each attack state 2..4, indexed by the state
            // itself.
            if (s >= 2 && s <= 4 && seen[s] == 0) {
                seen[s] = p.animator.getSequence();
            }
            // Each drop in health counts as one hit. Three hits of 10 take 30 health to 0.
            if (get(soldier, "health") < health) {
                health = get(soldier, "health");
                hits++;
            }
        }
        assertEquals("attack 1 plays 37", 37, seen[2]);
        assertEquals("combo step 2 plays 40", 40, seen[3]);
        assertEquals("combo step 3 plays 43", 43, seen[4]);
        assertEquals("three hits", 3, hits);
        assertTrue("the soldier fell: health " + health, health <= 0);
        GameHarness.tick(20);
        assertNull("the soldier is gone", Cleanup.findSprite(6, false));
        assertEquals("its dropped coin collected", coins + 1, Cleanup.coins);
    }

    @Test
    public void climbsALadderJumpsOffAndClimbsDownTheOther() throws Exception {
        GameHarness.startLevel(0);
        Cleanup p = Cleanup.player;
        // the foot of the ladder in column 17 (x 204..215, rows 14..20)
        place(210, 251);
        GameHarness.tick(2);
        GameHarness.hold(1, 12);
        assertState(LADDER, 20);
        int y = p.pixelY;
        assertTrue("climbed up: " + y, y < 251 - 30);
        GameHarness.tick(3);
        assertState(LADDER, 20);
        assertEquals("holds still when up is let go", y, p.pixelY);
        GameHarness.hold(1, 6);
        // up to the platform's height, 9 jumps off to the right onto the platform of row 14 (top y 168)
        GameHarness.hold(9, 1);
        assertState(AIR, 101);
        flyUntilStanding();
        // A standing hero's pixelY is one above the floor's top: 168 gives 167, 204 gives 203, 252
        // gives 251.
        assertEquals("on the platform", 167, p.pixelY);

        // walking left onto the ladder top (type 4) of column 22 grabs the ladder below it
        Engine.keyDown(3);
        for (int i = 0; i < 30 && get(p, "stateGroup") != LADDER; i++)
            GameHarness.tick(1);
        Engine.keyUp(3);
        assertState(LADDER, 20);
        // Tiles are 12 px wide, so x / 12 is the column. Column 17 covers x 204..215.
        assertEquals("column 22", 22, p.pixelX / 12);
        Engine.keyDown(2);
        for (int i = 0; i < 40 && get(p, "stateGroup") == LADDER; i++)
            GameHarness.tick(1);
        Engine.keyUp(2);
        assertTrue("climbed down to the foot: " + p.pixelY, p.pixelY > 230);
        flyUntilStanding();
        assertEquals("on the ground", 251, p.pixelY);
    }

    @Test
    public void climbingUpALadderStopsWhereItEnds() throws Exception {
        GameHarness.startLevel(0);
        Cleanup p = Cleanup.player;
        // column 17: the ladder ends in row 14 with open air above
        place(210, 251);
        GameHarness.tick(2);
        GameHarness.hold(1, 50);
        assertState(LADDER, 20);
        int y = p.pixelY;
        assertTrue("climbed up: " + y, y < 251 - 30);
        assertTrue("stays on the ladder (feet at or below its top, y 168): " + y, y >= 167);
        GameHarness.hold(1, 10);
        // Ten more ticks of up must not move him past the ladder's end.
        assertEquals("stopped where it ends", y, p.pixelY);
    }

    @Test
    public void climbingUpALadderWithATopEndsOnTheFloorBeside() throws Exception {
        // column 22 (x 264..275): ladder rows 15..20 under a type-4 top in row 14, which lies
        // between floor tiles of row 14 (top y 168): column 21 on the left, column 23 on the right
        for (int side = 0; side < 2; side++) {
            GameHarness.startLevel(0);
            Cleanup p = Cleanup.player;
            // A one-tick press of left turns him, then 10 ticks let him come to a stand still
            // facing left.
            if (side == 1) {
                GameHarness.hold(3, 1);
                GameHarness.tick(10);
                assertState(GROUND, 0);
                assertEquals("faces left", 1, p.flags & 1);
            }
            place(270, 251);
            GameHarness.tick(2);
            // up climbs until the head reaches the top (262144/36), which climbs off it
            boolean climbedOff = false;
            Engine.keyDown(1);
            // Ends as soon as he is airborne. Every tick is sampled because state 36 may last only
            // a few ticks.
            for (int i = 0; i < 30 && get(p, "stateGroup") != AIR; i++) {
                GameHarness.tick(1);
                climbedOff |= get(p, "stateGroup") == LADDER && get(p, "state") == 36;
            }
            Engine.keyUp(1);
            assertTrue("climbed off the top (262144/36)", climbedOff);
            flyUntilStanding();
            assertEquals("on the floor of row 14", 167, p.pixelY);
            // Facing right lands him in column 23 and facing left in column 21, the floor tiles on
            // each side of column 22.
            assertEquals("beside the ladder top, the way he faces", side == 0 ? 23 : 21, p.pixelX / 12);
            // the climb-off has ended: he can jump again and lands on the same floor
            GameHarness.hold(1, 1);
            assertState(AIR, 101);
            flyUntilStanding();
            assertEquals(167, p.pixelY);
        }
    }

    @Test
    public void catchesTheZipLineAndSlidesDownIt() throws Exception {
        GameHarness.startLevel(0);
        Cleanup p = Cleanup.player;
        // the plateau of columns 68-75 (top y 204); zip line 22 runs from (914, 184) to (1100, 238)
        place(895, 203);
        GameHarness.tick(2);
        Engine.keyDown(4);
        for (int i = 0; i < 20 && get(p, "stateGroup") != LINE; i++)
            GameHarness.tick(1);
        Engine.keyUp(4);
        assertState(LINE, 26);
        int x = p.pixelX;
        GameHarness.tick(6);
        assertState(LINE, 26);
        assertTrue("slides right: " + x + " -> " + p.pixelX, p.pixelX > x + 25);
        // Expected line height, interpolated between the ends. At x 1007: 184 + 93 * 54 / 186 =
        // 211. Integer division truncates, so 2 px of slack are allowed.
        int lineY = 184 + (p.pixelX - 914) * (238 - 184) / (1100 - 914);
        assertTrue("hangs from the line (y " + lineY + "): " + p.pixelY, Math.abs(p.pixelY - lineY) <= 2);
        for (int i = 0; i < 40 && get(p, "stateGroup") == LINE; i++)
            GameHarness.tick(1);
        assertState(GROUND, 0);
        assertEquals("let go on the ground", 251, p.pixelY);
        assertTrue("down the line: " + p.pixelX, p.pixelX > 1000);
    }

    @Test
    public void hangsFromARopeShimmiesAndDrops() throws Exception {
        GameHarness.startLevel(2);
        Cleanup p = Cleanup.player;
        // lvl2: the ledge of row 15 (x 1968..2027, top y 180); rope 68 hangs from (2022, 170) to (2110, 170)
        place(2005, 179);
        GameHarness.tick(2);
        Engine.keyDown(4);
        for (int i = 0; i < 20 && get(p, "stateGroup") != LINE; i++)
            GameHarness.tick(1);
        assertEquals("caught the rope", LINE, get(p, "stateGroup"));
        assertEquals("hands on the rope", 170, p.pixelY);
        int x = p.pixelX;
        GameHarness.tick(3);
        // Keeping right held for 3 ticks on the rope starts the shimmy (state 1 at CRAWL_SPEED).
        // Two ticks after release he hangs still (0).
        Engine.keyUp(4);
        assertState(LINE, 1);
        assertEquals(Config.CRAWL_SPEED, get(p, "velX"));
        assertTrue("shimmies right", p.pixelX > x);
        GameHarness.tick(2);
        assertState(LINE, 0);

        GameHarness.hold(2, 1);
        assertState(AIR, 102);
        flyUntilStanding();
        assertEquals("dropped to the ground", 251, p.pixelY);
    }

    @Test
    public void pullingTheLeverOpensTheGate() throws Exception {
        GameHarness.startLevel(0);
        Cleanup p = Cleanup.player;
        Cleanup lever = Cleanup.findSprite(30, false);
        Cleanup gate = Cleanup.findSprite(29, false);
        // the upper room: lever 30 at x 1368..1404, gate 29 at x 1428..1440
        place(1400, 143);
        GameHarness.tick(2);
        GameHarness.hold(4, 20);
        // bounds[0] is the gate's left edge. He must stay short of it while it is shut.
        assertTrue("the closed gate stops the hero: " + p.pixelX, p.pixelX < gate.bounds[0]);

        place(1380, 143);
        GameHarness.tick(2);
        assertEquals("touching the lever links it", lever, p.linkedUnit);
        // one pull and no more: the lever springs back and the gate stays shut
        GameHarness.hold(5, 1);
        assertState(GROUND, 47);
        assertEquals(1004, get(lever, "state"));
        // 45 ticks let the pull finish and the lever spring back.
        GameHarness.tick(45);
        assertState(GROUND, 0);
        assertEquals("lever back", 1003, get(lever, "state"));
        assertEquals("gate shut", 1000, get(gate, "state"));

        // Repeated press-and-release pairs, at most 16, until the lever reaches 1005.
        for (int i = 0; i < 16 && get(lever, "state") != 1005; i++) {
            GameHarness.hold(5, 1);
            GameHarness.tick(1);
        }
        assertEquals("lever pulled through", 1005, get(lever, "state"));
        GameHarness.tick(20);
        assertEquals("gate open", 1006, get(gate, "state"));
        assertState(GROUND, 0);
        int bombs = Cleanup.bombs;
        GameHarness.hold(4, 25);
        // Must pass 10 px beyond the gate's right edge, bounds[2].
        assertTrue("walks through the gate: " + p.pixelX, p.pixelX > gate.bounds[2] + 10);
        assertEquals("picked up the bomb behind it", bombs + 1, Cleanup.bombs);
    }

    @Test
    public void standsOnTheCrateThatCarriesHim() throws Exception {
        GameHarness.startLevel(0);
        Cleanup p = Cleanup.player;
        Cleanup crate = Cleanup.findSprite(28, false);
        // crate 28 (kind 8, x 1338..1362, top y 228) in the arena
        place(1350, 215);
        GameHarness.tick(1);
        for (int i = 0; i < 15 && get(p, "stateGroup") != GROUND; i++)
            GameHarness.tick(1);
        assertState(GROUND, 0);
        assertEquals("on the crate", crate.bounds[1], p.pixelY);
        // Compared with equals on the raw field, not through get, because capturedBy holds a unit,
        // not a number.
        assertEquals("carried by it", crate, get0(p, "capturedBy"));
        GameHarness.hold(1, 1);
        assertState(AIR, 101);
    }


    /** lvl2: the pole 70 (kind 30, [7] 2) from (2160, 130) to 69 (2161, 236): caught in a jump, slid down. */
    @Test
    public void catchesThePoleAndSlidesDownIt() throws Exception {
        GameHarness.startLevel(2);
        Cleanup p = Cleanup.player;
        place(2130, 251);
        GameHarness.tick(3);
        GameHarness.hold(9, 1);
        for (int i = 0; i < 10 && get(p, "stateGroup") != LINE; i++)
            GameHarness.tick(1);
        assertState(LINE, 27);
        assertEquals("on the pole", 2160, p.pixelX);
        int y = p.pixelY;
        GameHarness.tick(4);
        assertState(LINE, 27);
        assertTrue("slides down: " + y + " -> " + p.pixelY, p.pixelY > y);
        flyUntilStanding();
        assertEquals("at the foot of the pole", 251, p.pixelY);
    }

    /**
     * lvl2: in the kind-4 condition-4 zone (x 108..168) key 6 has hero B throw hero A
     * (131072/100, then 101 with jumpVelocity and GRAVITY_STRONG): he rises past a plain jump's
     * 55 px through the one-way relaunch ledge above (row 17, top y 204) and lands on it.
     */
    @Test
    public void heroBRelaunchesHeroAOntoTheLedge() throws Exception {
        GameHarness.startLevel(2);
        Cleanup p = Cleanup.player;
        place(138, 251);
        GameHarness.tick(3);
        GameHarness.hold(6, 1);
        // 100 is the throw itself. The rise follows as 101.
        assertState(AIR, 100);
        int top = flyUntilStanding();
        // Reaching y 196 or higher means a rise of at least 55 px.
        assertTrue("rose " + (251 - top) + " px, no less than a plain jump", top <= 251 - 55);
        assertEquals("landed on the relaunch ledge", 203, p.pixelY);
    }
    /**
     * Ticks until the hero stands (ground, state 0), for at most 60 ticks. Fails if he never
     * passes the 131072/105 landing state. Returns the highest point reached.
     */
    private static int flyUntilStanding() throws Exception {
        Cleanup p = Cleanup.player;
        int top = p.pixelY;
        boolean landed = false;
        for (int i = 0; i < 60 && !(get(p, "stateGroup") == GROUND && get(p, "state") == 0); i++) {
            GameHarness.tick(1);
            top = Math.min(top, p.pixelY);
            landed |= get(p, "stateGroup") == AIR && get(p, "state") == 105;
        }
        assertTrue("landed through 131072/105", landed);
        assertState(GROUND, 0);
        return top;
    }

    /** Puts the hero at pixel (x, y) and has the camera jump there, as a warp does. */
    private static void place(int x, int y) throws Exception {
        GameHarness.moveHero(x, y);
        // 16777216 is 1 << 24. The OR keeps the zone's other flags.
        Cleanup.cameraZone.flags |= 16777216;
    }

    /**
     * Compares "group/sub" strings, so a failure shows both values in readable form.
     */
    private static void assertState(int group, int sub) throws Exception {
        Cleanup p = Cleanup.player;
        assertEquals("state " + (get(p, "stateGroup") >> 16) + "/" + get(p, "state"),
                (group >> 16) + "/" + sub, (get(p, "stateGroup") >> 16) + "/" + get(p, "state"));
    }

    /**
     * Unboxes any Number field to int. A field of any other type throws ClassCastException.
     */
    private static int get(Cleanup c, String name) throws Exception {
        return ((Number) get0(c, name)).intValue();
    }

    private static Object get0(Cleanup c, String name) throws Exception {
        return GameHarness.field(c, name);
    }
}
