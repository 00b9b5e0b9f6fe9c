import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;


import org.junit.Test;

/** The objects of the platform levels lvl0 and lvl2, each met by the hero as in play. */
public class LevelObjectsTest {

    private static Object get(Cleanup unit, String name) throws Exception {
        return GameHarness.field(unit, name);
    }

    private static int state(Cleanup unit) throws Exception {
        return ((Integer) get(unit, "state")).intValue();
    }

    private static int velY(Cleanup unit) throws Exception {
        return ((Integer) get(unit, "velY")).intValue();
    }

    private static int[] bounds(Cleanup unit) throws Exception {
        return (int[]) get(unit, "bounds");
    }

    private static Cleanup unit(int id) {
        return GameHarness.unit(id);
    }

    private static boolean dormant(int id) {
        // Flag 0x800 marks a unit that is not awake yet.
        return (unit(id).flags & 0x800) != 0;
    }

    /**
     * Puts the hero at (x, y) pixels and has the camera jump there (the flag the game sets on a
     * level start), so that the units around are in view.
     */
    private static Cleanup place(int x, int y) throws Exception {
        GameHarness.moveHero(x, y);
        for (int i = 0; i < 3; i++) {
            // Flag 1 << 24 is set again before each of the three ticks.
            Cleanup.cameraZone.setFlag(16777216);
            GameHarness.tick(1);
        }
        return Cleanup.player;
    }

    /** lvl0: the arena zone (kind 3 mode 3, id 25) and the offset zone (mode 2, id 49). */
    @Test
    public void cameraZonesHoldAndOffsetTheView() throws Exception {
        GameHarness.startLevel(0);
        // Feet at y 251 stand on the ground that begins at world y 252.
        Cleanup hero = place(1040, 251);
        Engine.keyDown(4);
        for (int t = 0; t < 60; t++) {
            GameHarness.tick(1);
            // The camera eases in and may stop a pixel short of its target (limitStep).
            if (hero.pixelX > 1120)
                assertTrue("tick " + t + ": camera " + Cleanup.cameraX + " inside the arena x 1080..1320",
                        Cleanup.cameraX >= 1079 && Cleanup.cameraX + Config.screenWidth <= 1320);
        }
        Engine.keyUp(4);
        assertSame("the arena zone holds the camera", unit(25), Cleanup.cameraZone);
        assertTrue("hero at the arena's east side: " + hero.pixelX, hero.pixelX > 1280);
        assertTrue("camera at the arena's east edge: " + Cleanup.cameraX, Cleanup.cameraX >= 1140);

        // The zone lasts until the summoner (24) and the soldier (26) are gone.
        unit(24).destroy();
        unit(26).destroy();
        GameHarness.tick(1);
        assertNull("the arena zone removed itself", unit(25));
        GameHarness.hold(3, 3);
        GameHarness.hold(4, 6);
        assertTrue("the camera follows past the arena: " + Cleanup.cameraX, Cleanup.cameraX > 1150);

        // Mode 2: the camera keeps the hero 88 px from its left edge (58 without the zone).
        GameHarness.startLevel(0);
        hero = place(1740, 251);
        GameHarness.hold(4, 20);
        GameHarness.tick(10);
        assertSame(unit(49), Cleanup.cameraZone);
        // The easing camera trails the walking hero by a few pixels and stops when he does.
        assertTrue("hero " + hero.pixelX + ", camera " + Cleanup.cameraX,
                Math.abs(hero.pixelX - 88 - Cleanup.cameraX) <= 5);
    }

    /**
     * lvl0: the kind-4 trigger 38 runs script 1 (bonuses 39, 40, 41 300 ms apart), the kind-91 box 42
     * raises event 2, whose script 2 wakes soldier 43 and coin 44, once; leaving box 45 runs script 3
     * (bonus 46); the kind-4 trigger 47 wakes its two units without a script.
     */
    @Test
    public void triggersRunScriptsThatWakeUnits() throws Exception {
        GameHarness.startLevel(0);
        int[] ids = {39, 40, 41, 43, 44, 46};
        for (int i = 0; i < ids.length; i++)
            assertTrue(ids[i] + " dormant", dormant(ids[i]));
        // woke[i] holds the first tick, counted from 1, at which unit i woke; 0 means it never
        // did.
        int[] woke = new int[ids.length];
        place(1750, 251);
        Engine.keyDown(4);
        for (int t = 1; t <= 60; t++) {
            GameHarness.tick(1);
            for (int i = 0; i < ids.length; i++)
                if (woke[i] == 0 && (unit(ids[i]) == null || !dormant(ids[i])))
                    woke[i] = t;
        }
        Engine.keyUp(4);
        for (int i = 0; i < ids.length; i++)
            assertTrue(ids[i] + " woke", woke[i] > 0);
        assertTrue("script 1 wakes them one by one: " + woke[0] + " " + woke[1] + " " + woke[2],
                woke[0] + 4 <= woke[1] && woke[1] + 4 <= woke[2]);
        assertEquals("script 2 wakes soldier and coin together", woke[3], woke[4]);
        assertTrue("entering box 42 comes after trigger 38", woke[3] > woke[2]);
        assertNull("trigger box 42 fires once", unit(42));
        assertTrue("leaving box 45 comes after entering 42", woke[5] > woke[3]);
        assertNotNull("box 45 fires any number of times", unit(45));

        // The kind-4 trigger 47 (action 1) wakes bonus 48 and coin 56 itself (on a fresh start,
        // without the ambush soldier in the way).
        GameHarness.startLevel(0);
        assertTrue(dormant(48) && dormant(56));
        place(1962, 251);
        GameHarness.hold(4, 6);
        assertNull("trigger 47 fired", unit(47));
        // This fails only while the unit is still dormant; a unit already removed passes.
        assertFalse("bonus 48 woke", unit(48) != null && dormant(48));
        assertFalse("coin 56 woke", unit(56) != null && dormant(56));
    }

    /** lvl0: the waypoint platform 35 over the spikes; lvl2: the lift 27 (kind 41 type 1). */
    @Test
    public void platformsCarryTheHero() throws Exception {
        GameHarness.startLevel(0);
        Cleanup platform = unit(35);
        Cleanup hero = place(platform.pixelX + 2, 220);
        GameHarness.tick(4);
        int offset = hero.pixelX - platform.pixelX;
        int t = 0;
        // Stops at waypoint x 1686 or after 60 ticks.
        while (platform.pixelX < 1686 && t++ < 60) {
            GameHarness.tick(1);
            assertEquals("tick " + t + ": the hero rides at the same place", offset, hero.pixelX - platform.pixelX);
            // bounds[1] is the top edge; the hero's feet must rest on it.
            assertEquals("tick " + t + ": on its top", bounds(platform)[1], hero.pixelY);
        }
        assertEquals("the platform reached waypoint 36", 1686, platform.pixelX);
        GameHarness.tick(30);
        assertTrue("and turned back to waypoint 37", platform.pixelX < 1680);
        assertEquals("carried back", offset, hero.pixelX - platform.pixelX);
        // The hero starts a level with 5 health.
        assertEquals("never touched the spikes below", 5, Cleanup.playerHealth);

        GameHarness.startLevel(2);
        Cleanup lift = unit(27);
        hero = place(lift.pixelX, 220);
        t = 0;
        // The lift rises, so pixelY falls; capped at 80 ticks.
        while (lift.pixelY > 168 && t++ < 80)
            GameHarness.tick(1);
        assertEquals("the lift rose to waypoint 25", 168, lift.pixelY);
        assertTrue("with the hero on it: " + hero.pixelY, Math.abs(hero.pixelY - lift.pixelY) <= 1);
        assertEquals(hero.pixelX, lift.pixelX);
    }

    /**
     * A kind-27 lift (start sequence 92, state 1029; no level places one) carries the hero up;
     * the view holds still when he jumps off it, within its dead band.
     */
    @Test
    public void liftCarriesTheHeroAndTheViewHoldsOnAJump() throws Exception {
        GameHarness.startLevel(0);
        Cleanup hero = place(1000, 251);
        // A record made by hand, holding kind 27 and 92 where spawn gets them as arguments.
        short[] rec = {27, 0, 0, 0, 0, 0, 92, 0, 0, 0, 0, -1, 0, 0, 0, 0, -1, -1};
        Cleanup lift = Cleanup.spawn(rec, 27, 92, 1000, 251, 0);
        GameHarness.tick(5);
        assertSame("on the lift", lift, get(hero, "capturedBy"));
        assertEquals("carried on its top", bounds(lift)[1], hero.pixelY);
        int cameraY = Cleanup.cameraY;
        // Key 1 held for one tick is a jump.
        GameHarness.hold(1, 1);
        assertEquals("the view held", cameraY, Cleanup.cameraY);
    }

    /** lvl2: the lift 27 given flag 2 (kind 41 in 1009) is solid from below: a jump bumps it. */
    @Test
    public void flaggedLiftStopsAJumpFromBelow() throws Exception {
        GameHarness.startLevel(2);
        Cleanup lift = unit(27);
        lift.setFlag(2);
        Cleanup hero = place(1030, 251);
        // Waits until the lift is at or above y 206, at most 60 ticks.
        for (int t = 0; t < 60 && lift.pixelY > 206; t++)
            GameHarness.tick(1);
        GameHarness.moveHero(1058, 251);
        GameHarness.hold(1, 1);
        for (int t = 0; t < 10; t++) {
            GameHarness.tick(1);
            // bounds[3] is the bottom edge: the head must never pass above the lift's bottom.
            assertTrue("tick " + t + ": head " + bounds(hero)[1] + " below the lift's bottom " + bounds(lift)[3],
                    bounds(hero)[1] >= bounds(lift)[3]);
        }
    }

    /** lvl2: the key (id 98) opens gate 97 on touch. */
    @Test
    public void keyOpensItsGate() throws Exception {
        GameHarness.startLevel(2);
        Cleanup hero = place(2810, 251);
        Engine.keyDown(4);
        // Capped at 50 ticks; passing x 2920 means the gate at 2904 let the hero through.
        for (int t = 0; t < 50 && hero.pixelX <= 2920; t++)
            GameHarness.tick(1);
        Engine.keyUp(4);
        // Bit 16 of extraFlags marks the key as taken.
        assertTrue("the key was taken", (((Integer) get(hero, "extraFlags")).intValue() & 16) != 0);
        assertTrue("the key opened gate 97 at 2904: " + hero.pixelX, hero.pixelX > 2920);
    }

    /** lvl0: warp 33 fades out, puts the hero on box 34 and fades in again. */
    @Test
    public void warpFadesAndMovesTheHero() throws Exception {
        GameHarness.startLevel(0);
        Cleanup hero = place(1470, 143);
        Cleanup target = unit(34);
        Engine.keyDown(4);
        int fading = 0;
        int t = 0;
        while (hero.pixelX != target.pixelX && t++ < 40) {
            GameHarness.tick(1);
            // The camera stays frozen while the view fades.
            if (GameScreen.isCameraFrozen())
                fading++;
        }
        Engine.keyUp(4);
        assertEquals("on the warp's target", target.pixelY, hero.pixelY);
        // At least 7 frozen ticks before the hero reached the target.
        assertTrue("the view faded out first (" + fading + " ticks)", fading >= 7);
        // The warp moves the hero once fadeState reaches 1, and starts the fade-in at once.
        assertEquals(2, GameScreen.fadeState);
        // 0 is black once alpha is masked off.
        assertEquals("the view is black", 0, GameHarness.pixel(Config.centerX, 100));
        t = 0;
        // Capped at 15 ticks, about 1 s.
        while (GameScreen.fadeState != 0 && t++ < 15)
            GameHarness.tick(1);
        assertEquals("the fade ended", 0, GameScreen.fadeState);
        assertFalse("the view shows again", GameHarness.pixel(Config.centerX, 100) == 0);
        assertEquals("the hero stayed there", target.pixelX, hero.pixelX);
    }

    /** lvl0: spikes (tile type 3, columns 60-61); lvl2: flame 100 (kind 42), off 1 s then on. */
    @Test
    public void hazardsTakeHealth() throws Exception {
        GameHarness.startLevel(0);
        Cleanup hero = place(700, 251);
        // From x 700 the spikes begin at column 60, x 720: six ticks of walking fall short of
        // them.
        GameHarness.hold(4, 6);
        assertEquals("not yet on the spikes", 5, Cleanup.playerHealth);
        GameHarness.hold(4, 4);
        assertEquals("the spikes hurt", 4, Cleanup.playerHealth);

        GameHarness.startLevel(2);
        hero = place(2960, 251);
        // 10 ticks are 660 ms, inside the flame's first second off.
        GameHarness.tick(10);
        assertEquals("the flame is off first", 5, Cleanup.playerHealth);
        int t = 0;
        while (Cleanup.playerHealth == 5 && t++ < 30)
            GameHarness.tick(1);
        assertEquals("the flame, on, hurts", 4, Cleanup.playerHealth);
        assertTrue("and pushes the hero back: " + hero.pixelX, hero.pixelX < 2960);
    }

    /** lvl2: trigger 90 wakes the rising object 89 (kind 39); it hurts a hero in its way. */
    @Test
    public void risingObjectHurtsTheHero() throws Exception {
        GameHarness.startLevel(2);
        Cleanup rising = unit(89);
        place(2610, 251);
        GameHarness.tick(12);
        assertEquals("woken, it rises", 1003, state(rising));
        // 20 px below the object, in its way as it rises.
        GameHarness.moveHero(rising.pixelX, rising.pixelY + 20);
        GameHarness.tick(2);
        assertEquals("the rising object took one health", 4, Cleanup.playerHealth);
    }

    /**
     * lvl2: the kind-41 drop 35 (type 7) and the drops of spawner 55 (type 3) fall at 40 px/s
     * (the 1051 enter hook takes params[7], params[8]) and splash (1052) on the ground.
     */
    @Test
    public void dropsFallAndSplashOnTheGround() throws Exception {
        GameHarness.startLevel(2);
        Cleanup drop = unit(35);
        place(1040, 251);
        int t = 0;
        // State 1051 is falling and 1052 is the splash; capped at 60 ticks.
        while (state(drop) == 1051 && t++ < 60)
            GameHarness.tick(1);
        assertEquals("drop 35 splashed", 1052, state(drop));
        // The ground begins at world y 252.
        assertTrue("on the ground: " + drop.pixelY, drop.pixelY >= 252);

        // the hero out of the drops' column (x 1700), in the spawner hall (box 2)
        place(1760, 251);
        Cleanup spawned = null;
        for (t = 0; t < 80 && spawned == null; t++) {
            GameHarness.tick(1);
            for (Cleanup c = Cleanup.firstUnit; c != null; c = c.nextUnit)
                if (c.kind == 41 && c.params[10] == 7 && c != drop)
                    spawned = c;
        }
        assertNotNull("spawner 55 made a drop", spawned);
        int y = spawned.pixelY;
        t = 0;
        while (state(spawned) == 1051 && t++ < 120)
            GameHarness.tick(1);
        assertEquals("the spawned drop splashed", 1052, state(spawned));
        assertTrue("after falling from " + y + " to the ground: " + spawned.pixelY, spawned.pixelY >= 252);
    }

    private static boolean updated(Cleanup unit) {
        // Walks the update list; a culled unit is not on it.
        for (Cleanup c = Cleanup.firstUnit; c != null; c = c.nextUnit)
            if (c == unit)
                return true;
        return false;
    }

    /** lvl0: a unit culled far from the camera (the health pickup 55) can still be destroyed. */
    @Test
    public void destroyingACulledUnitKeepsTheOthersListed() throws Exception {
        GameHarness.startLevel(0);
        // At most 200 ticks, about 13 s.
        for (int t = 0; t < 200 && updated(unit(55)); t++)
            GameHarness.tick(1);
        assertFalse("pickup 55 culled", updated(unit(55)));
        unit(55).destroy();
        assertTrue("the hero is still updated", updated(Cleanup.player));
        // firstAgent must still be set, so the draw list was not emptied.
        assertNotNull("and drawn", Cleanup.firstAgent);
    }

    /** lvl2: an orbit (kind 52) made with no bonus in its slots [8..11] sets up and is updated. */
    @Test
    public void orbitWithoutBonusesSetsUp() throws Exception {
        GameHarness.startLevel(2);
        // An all-zero record, so slots 8..11 hold no bonus.
        Cleanup orbit = Cleanup.spawn(new short[18], 52, 0, 100, 200, 0);
        GameHarness.tick(2);
        assertTrue("listed", updated(orbit));
    }

    /** lvl2: the push block 79 (kind 57) is solid in a platform level. */
    @Test
    public void pushBlockStopsTheHero() throws Exception {
        GameHarness.startLevel(2);
        Cleanup block = unit(79);
        Cleanup hero = place(2455, 251);
        GameHarness.hold(4, 20);
        assertTrue("stopped before the block: " + hero.pixelX, hero.pixelX < bounds(block)[0]);
        // The block must still be at x 2490.
        assertEquals("the block did not move", 2490, block.pixelX);
    }

    /** lvl2: updraft 38 (kind 47), quicksand 40 (kind 48), bounce pad 12 (kind 54). */
    @Test
    public void updraftQuicksandAndBouncePadMoveTheHero() throws Exception {
        GameHarness.startLevel(2);
        Cleanup hero = place(1230, 251);
        GameHarness.hold(4, 6);
        Cleanup updraft = unit(38);
        assertSame("in the updraft", updraft, get(hero, "capturedBy"));
        assertEquals("lifted at LIFT_SPEED", Config.LIFT_SPEED, velY(hero));
        GameHarness.tick(14);
        assertTrue("risen to the updraft's top: " + hero.pixelY, hero.pixelY < 210);
        // The hero may rise no more than 24 px above the updraft's top.
        assertTrue("not beyond it: " + hero.pixelY, hero.pixelY > bounds(updraft)[1] - 24);

        hero = place(1362, 240);
        Cleanup sand = unit(40);
        int t = 0;
        while (get(hero, "capturedBy") != sand && t++ < 20)
            GameHarness.tick(1);
        assertSame("caught by the quicksand", sand, get(hero, "capturedBy"));
        GameHarness.tick(4);
        int y = hero.pixelY;
        assertEquals("sinks at SINK_SPEED", Config.SINK_SPEED, velY(hero));
        GameHarness.tick(4);
        // In 4 ticks the hero sinks by 1 to 3 px.
        assertTrue("slowly: " + y + " -> " + hero.pixelY, hero.pixelY > y && hero.pixelY <= y + 3);

        hero = place(570, 200);
        t = 0;
        // State 109 is landing on the pad; capped at 20 ticks.
        while (state(hero) != 109 && t++ < 20)
            GameHarness.tick(1);
        assertEquals("landed on the bounce pad", 109, state(hero));
        GameHarness.tick(12);
        // He was dropped from y 200; ending above 190 shows the throw.
        assertTrue("thrown up above the drop height: " + hero.pixelY, hero.pixelY < 190);
    }

    /** lvl2: hero B, following (327680/200) with the quicksand's sink flag, sinks as hero A does. */
    @Test
    public void followerWithTheSinkFlagSinks() throws Exception {
        GameHarness.startLevel(2);
        Cleanup follower = unit(2);
        assertEquals("following", 200, state(follower));
        // Flag 1 << 24 is the sink flag.
        follower.setExtraFlag(16777216);
        GameHarness.tick(1);
        assertTrue("the flag stays", follower.hasExtraFlag(16777216));
        assertEquals("sinks at SINK_SPEED", Config.SINK_SPEED, velY(follower));
    }
}
