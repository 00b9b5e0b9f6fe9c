import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.junit.Test;

/** The top-down level lvl1 (gameMode 1): the kind-1 hero plays, the kind-2 partner follows. */
public class TopDownTest {

    private static int field(Cleanup unit, String name) throws Exception {
        return GameHarness.intField(unit, name);
    }

    private static int[] box(Cleanup unit, String name) throws Exception {
        return (int[]) GameHarness.field(unit, name);
    }

    private static void moveHero(int x, int y) throws Exception {
        GameHarness.moveHero(x, y);
    }

    private static Cleanup partner() {
        // The partner is unit id 1.
        return (Cleanup) GameScreen.unitById.get(Integer.valueOf(1));
    }

    /** The walls (tile type 2) of lvl1, read from the level file itself: [row][column]. */
    private static boolean[][] walls() {
        GameScreen.beginLoading("lvl");
        int[] d = Engine.parseInts(Engine.loadData(1));
        GameScreen.endLoading();
        // The same level layout as lvl3. Here the height is read as well, and the tile map is
        // walked row by row.
        int p = 5;
        int w = d[p++];
        int h = d[p++];
        int[] types = new int[256];
        for (int n = d[p++]; n > 0; n--, p += 2)
            types[d[p]] = d[p + 1];
        boolean[][] wall = new boolean[h][w];
        for (int r = 0; r < h; r++)
            for (int c = 0; c < w; c++, p++)
                wall[r][c] = d[p] != 255 && types[d[p]] == 2;
        return wall;
    }

    private static boolean inWall(boolean[][] wall, int x, int y) {
        // Converts a pixel to its 12 px tile. For example, (30, 100) falls in row 8, column 2.
        return wall[y / 12][x / 12];
    }

    @Test
    public void heroWalksInEightDirectionsAndStopsAtWalls() throws Exception {
        GameHarness.startLevel(1);
        Cleanup hero = Cleanup.player;
        assertEquals("top-down mode", 1, GameScreen.gameMode);
        assertEquals("the kind-1 hero plays", 1, hero.kind);
        // key, expected sign of dx, expected sign of dy
        int[][] moves = { {4, 1, 0}, {2, 0, 1}, {3, -1, 0}, {1, 0, -1}, {9, 1, -1}, {15, 1, 1}, {13, -1, 1},
                {7, -1, -1} };
        for (int i = 0; i < moves.length; i++) {
            int x = hero.pixelX;
            int y = hero.pixelY;
            GameHarness.hold(moves[i][0], 4);
            GameHarness.tick(1);
            int dx = hero.pixelX - x;
            int dy = hero.pixelY - y;
            String what = "key " + moves[i][0] + " moved by " + dx + "," + dy;
            assertEquals(what, moves[i][1], Integer.signum(dx));
            assertEquals(what, moves[i][2], Integer.signum(dy));
            // Four held ticks plus one must cover at least 10 px in total.
            assertTrue(what, Math.abs(dx) + Math.abs(dy) >= 10);
        }

        boolean[][] wall = walls();
        // Room A's west wall (column 0), then its north wall (row 2).
        int[] keys = {3, 1};
        for (int i = 0; i < keys.length; i++) {
            Engine.keyDown(keys[i]);
            // Thirty ticks bring him to the wall. The five ticks after that must not move him.
            GameHarness.tick(30);
            int x = hero.pixelX;
            int y = hero.pixelY;
            GameHarness.tick(5);
            Engine.keyUp(keys[i]);
            assertEquals("stopped at the wall (key " + keys[i] + ")", x, hero.pixelX);
            assertEquals("stopped at the wall (key " + keys[i] + ")", y, hero.pixelY);
            // The hit box may rest on the wall's edge pixel, no deeper.
            int[] hit = box(hero, "hitBox");
            // The corners are sampled 1 px inside the box, because the box may rest on the wall's
            // edge pixel.
            assertFalse("key " + keys[i] + ": hit box " + hit[0] + "," + hit[1] + " inside a wall",
                    inWall(wall, hit[0] + 1, hit[1] + 1) || inWall(wall, hit[2] - 1, hit[1] + 1));
        }
        assertTrue("west wall reached", hero.pixelX < 30);
        assertTrue("north wall reached", hero.pixelY < 50);
    }

    /**
     * The hero walks east across rooms A and B, down, and back west through the door into room A;
     * the camera runs ahead of him, so the partner drops out of the path grid on the way and has to
     * find its way back in. It never stands in a wall and is with the hero a second after he stops.
     */
    @Test
    public void partnerKeepsFollowingAcrossTheRooms() throws Exception {
        GameHarness.startLevel(1);
        boolean[][] wall = walls();
        Cleanup a = partner();
        Cleanup hero = Cleanup.player;
        // key, ticks: east along row 9, down in room B, west to the wall, up to the door, west, and
        // a second with no key.
        int[][] walk = { {4, 85}, {2, 8}, {3, 45}, {1, 10}, {3, 40}, {-1, 15} };
        int far = 0;
        for (int i = 0; i < walk.length; i++) {
            // Sampled at the start of each leg, so after the loop far is the distance when the
            // final no-key leg began.
            far = Math.abs(a.pixelX - hero.pixelX) + Math.abs(a.pixelY - hero.pixelY);
            // A key of -1 marks a leg with no key held.
            if (walk[i][0] >= 0)
                Engine.keyDown(walk[i][0]);
            for (int t = 0; t < walk[i][1]; t++) {
                GameHarness.tick(1);
                assertFalse("leg " + i + " tick " + t + ": partner at " + a.pixelX + "," + a.pixelY + " is in a wall",
                        inWall(wall, a.pixelX, a.pixelY));
            }
            if (walk[i][0] >= 0)
                Engine.keyUp(walk[i][0]);
        }
        assertTrue("the hero is back in room A: " + hero.pixelX, hero.pixelX < 60);
        int near = Math.abs(a.pixelX - hero.pixelX) + Math.abs(a.pixelY - hero.pixelY);
        assertTrue("the partner came up to the hero: " + far + " -> " + near, near < 100 && near < far);
    }

    @Test
    public void enemyChasesAndHurtsTheHero() throws Exception {
        GameHarness.startLevel(1);
        Cleanup soldier = (Cleanup) GameScreen.unitById.get(Integer.valueOf(4));
        // In the soldier's sight box (120 px round it), out of its reach, on its row.
        moveHero(80, 66);
        int start = Math.abs(soldier.pixelX - 80) + Math.abs(soldier.pixelY - 66);
        int t = 0;
        // Health starts at 5. The loop gives up after 300 ticks, the 20 s of the message.
        while (Cleanup.playerHealth == 5 && t++ < 300)
            GameHarness.tick(1);
        assertEquals("the soldier hurt the hero within 20 s", 4, Cleanup.playerHealth);
        int near = Math.abs(soldier.pixelX - Cleanup.player.pixelX) + Math.abs(soldier.pixelY - Cleanup.player.pixelY);
        // The soldier must have closed in by more than 10 px.
        assertTrue("it came closer first: " + start + " -> " + near, near < start - 10);
    }

    /** Soldier 8 (type 1) summons one kind-21 shot each time it plays its summon animation. */
    @Test
    public void summonerMakesOneShotPerSummon() throws Exception {
        GameHarness.startLevel(1);
        Cleanup summoner = GameHarness.unit(8);
        moveHero(350, 54);
        // Unit ids are collected across ticks, so a shot that lives for many ticks counts once.
        Set shots = new HashSet();
        boolean summoned = false;
        // Stops once a summon (state 1004) has been seen and the summoner is back in state 1000.
        for (int t = 0; t < 150 && !(summoned && field(summoner, "state") == 1000); t++) {
            GameHarness.tick(1);
            summoned |= field(summoner, "state") == 1004;
            for (Iterator i = GameScreen.unitById.values().iterator(); i.hasNext();) {
                Cleanup u = (Cleanup) i.next();
                if (u.kind == 21)
                    shots.add(Integer.valueOf(u.unitId));
            }
        }
        assertTrue("the summon ended", summoned && field(summoner, "state") == 1000);
        assertEquals("shots made by one summon", 1, shots.size());
    }

    /**
     * Free kind-29 flyers 30 and 70 px ahead of the dash into the goal (it starts at x 83): the
     * nearer one sets its speed, 16 * toFixed((30 + 24) / 10).
     */
    @Test
    public void goalDashSlowsForTheNearestFlyerAhead() throws Exception {
        GameHarness.startLevel(1);
        Cleanup hero = Cleanup.player;
        // Spawns flyers at x 53 and x 13, 30 and 70 px west of the dash start at 83.
        for (int x = 53; x >= 13; x -= 40)
            Cleanup.spawn(new short[] {0, 0, 0, 0, 0, 0, 0, -1, -1, -1}, 29, 104, x, 250, 0);
        moveHero(100, 290);
        // the camera at the foot of the map, where the flyers are in view
        Cleanup.setCamera(0, 156);
        Engine.keyDown(3);
        for (int t = 0; t < 20 && field(hero, "state") != 101; t++)
            GameHarness.tick(1);
        Engine.keyUp(3);
        assertEquals("dashing", 101, field(hero, "state"));
        // (30 + 24) / 10 is 5 in integer division, and toFixed(5) is 5 << 8 = 1280. Times 16 that
        // is 20480, negative because the dash runs west.
        assertEquals(-16 * (5 << 8), field(hero, "velX"));
    }

    @Test
    public void goalEndsTheLevelIntoTheNext() throws Exception {
        GameHarness.startLevel(1);
        Cleanup hero = Cleanup.player;
        // The corridor east of the goal (tile type 9, columns 1-5).
        moveHero(100, 290);
        Engine.keyDown(3);
        for (int t = 0; t < 40 && field(hero, "state") != 21; t++)
            GameHarness.tick(1);
        Engine.keyUp(3);
        assertEquals("the hero entered the goal", 21, field(hero, "state"));
        assertTrue("on the goal tiles: " + hero.pixelX, hero.pixelX < 72);
        GameHarness.tick(3);
        // Three ticks after entering the goal, the level has not changed yet.
        assertEquals("the level waits 3 s", 1, GameScreen.level);
        // Moves the end time back by just over 3 s, so the next tick sees the wait as over.
        Cleanup.levelEndTime -= 3001;
        GameHarness.tick(1);
        assertEquals("lvl2 follows", 2, GameScreen.level);
        assertEquals("a platform level", 0, GameScreen.gameMode);
        assertEquals("its kind-2 hero plays", 2, Cleanup.player.kind);
    }
}
