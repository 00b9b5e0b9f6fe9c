import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Enemies (soldier, throwers, spawner, projectiles) and pickups with the values the bands draw,
 * in lvl0 and lvl2.
 */
public class EnemyPickupTest {

    /**
     * Colour of a full health square. BAND is the band background, which an empty square also
     * shows.
     */
    private static final int RED = 0xE02020;
    private static final int BAND = 0x101010;

    // ---- enemies ----

    @Test
    public void soldierPatrolsNoticesAndAttacks() throws Exception {
        GameHarness.startLevel(0);
        Cleanup soldier = unit(6);

        // Left alone, it walks its patrol x 114..174 (144 -30/+30) right, back left, and turns again.
        int min = soldier.pixelX, max = soldier.pixelX;
        for (int i = 0; i < 100; i++) {
            GameHarness.tick(1);
            min = Math.min(min, soldier.pixelX);
            max = Math.max(max, soldier.pixelX);
        }
        // The checks allow 3 px either side of 114..174.
        assertTrue("patrol reached both ends of 114..174: " + min + ".." + max, min <= 117 && max >= 171);
        assertTrue("patrol stayed in 114..174: " + min + ".." + max, min >= 111 && max <= 177);
        // Ending 20 px or more right of the leftmost x shows it turned back from the left end
        // within the 100 ticks.
        assertTrue("turned at the left end: x " + soldier.pixelX, soldier.pixelX >= min + 20);
        assertEquals("unnoticed, no harm", 5, Cleanup.playerHealth);

        // The hero walks up: it notices him (alert 1002), then its attack takes one health.
        Engine.keyDown(4);
        tickUntil("soldier alerted", () -> state(soldier) == 1002, 60);
        tickUntil("soldier's attack took health", () -> Cleanup.playerHealth < 5, 60);
        Engine.keyUp(4);
        assertEquals(4, Cleanup.playerHealth);
    }

    @Test
    public void throwersSpawnerAndShotsHurt() throws Exception {
        // lvl0: the summoner (type 1) on the high ledge throws a kind-21 shot along the ledge; it
        // flies at the hero and takes one health.
        GameHarness.startLevel(0);
        moveHero(1252, 143, 1140);
        Cleanup shot = tickUntilUnit("summoner's shot", 21, -1, 60);
        int x = shot.pixelX;
        GameHarness.tick(2);
        // The shot must move at least 10 px right in two ticks.
        assertTrue("shot flies right at the hero: " + x + " -> " + shot.pixelX, shot.pixelX >= x + 10);
        tickUntil("shot hit the hero", () -> Cleanup.playerHealth < 5, 30);
        assertEquals(4, Cleanup.playerHealth);
        int shotId = shot.unitId;
        tickUntil("spent shot released", () -> unit(shotId) == null, 30);
        // Checked before the hero enters box 1, so the later spawn follows from his moving there.
        assertNull("no soldier spawned while the hero is outside box 1", spawned(6, 0));

        // The soldier spawner (kind 18 type 0) spawns a soldier at its place once the hero is in
        // box 1 (x 1800..2076).
        moveHero(1830, 251, 1772);
        Cleanup child = tickUntilUnit("spawned soldier", 6, 0, 60);
        assertEquals("spawned at the spawner", 1968, child.pixelX);
        assertTrue("a live unit", unit(child.unitId) == child);

        // lvl2: the spear thrower (type 4) on the shelf throws spears that slide left along the
        // shelf, drop off its edge and hurt the hero below.
        GameHarness.startLevel(2);
        moveHero(404, 251, 360);
        Cleanup spear = tickUntilUnit("spear", 6, 4, 40);
        int sx = spear.pixelX, sy = spear.pixelY;
        tickUntil("spear hit the hero", () -> Cleanup.playerHealth < 5, 40);
        assertEquals(4, Cleanup.playerHealth);
        assertTrue("spear slid left and fell: " + sx + "," + sy + " -> " + spear.pixelX + "," + spear.pixelY,
                spear.pixelX < sx - 30 && spear.pixelY > sy + 30);
    }

    /**
     * lvl0 record 27, "pike thrower (type 2) on the perch right of the high ledge: drops pikes on the
     * hero below every 3 s". It stands at x 1278 on the one-way perch of row 15 (columns 105-107, top
     * y 180), 36 px below the high ledge (row 12, which ends at x 1259). Its pike (kind 6 type 2,
     * 1016) is made at box 1 of sequence 79, 34 px above the thrower's feet (y 146) on the hero's side
     * (x 1268 with him to the left): inside the view with the hero on the ground (camera top y 131; kind 6
     * updates only in view, Cleanup.updateSprites), clear of the high ledge's edge, and it falls
     * through the one-way tiles of the perch onto the hero.
     */
    @Test
    public void pikeThrowerDropsPikesOnTheHeroBelow() throws Exception {
        GameHarness.startLevel(0);
        // the arena soldier (26, patrolling x 1272..1332) would reach the hero first
        unit(26).destroy();
        moveHero(1265, 251, 1207);
        Cleanup pike = tickUntilUnit("pike", 6, 2, 100);
        int x = pike.pixelX, y = pike.pixelY;
        // Kind 6 updates only in view, so the pike must be made within the camera's x range and
        // below its top.
        assertTrue("pike made in view (camera " + Cleanup.cameraX + "," + Cleanup.cameraY + "): " + x + "," + y,
                x >= Cleanup.cameraX && x <= Cleanup.cameraX + Config.screenWidth && y >= Cleanup.cameraY);
        assertTrue("pike made above the thrower, clear of the high ledge (x 1152..1259): " + x + "," + y,
                x > 1259 && y < 180);
        tickUntil("pike hit the hero", () -> Cleanup.playerHealth < 5, 30);
        assertEquals(4, Cleanup.playerHealth);
        assertTrue("pike fell from y " + y + " through the perch to the hero: y " + pike.pixelY, pike.pixelY > 200);
        // The x is unchanged from where the pike was made, so it fell straight down.
        assertEquals("straight down", x, pike.pixelX);
    }

    /**
     * lvl2: the chaser flyer 66 (kind 29, 1005) heads for its target's next waypoint while its
     * parent 63 has extra flag 1024; at waypoint 51, which ends its chain, it holds still.
     */
    @Test
    public void chaserHoldsAtTheEndOfItsChain() throws Exception {
        GameHarness.startLevel(2);
        Cleanup chaser = unit(66);
        unit(63).setExtraFlag(1024);
        // Setting params[7] to 51 makes waypoint 51 the target, which ends the chain.
        chaser.params[7] = 51;
        moveHero(1880, 251, 1822);
        GameHarness.tick(5);
        assertEquals(1005, state(chaser));
        assertEquals("held still", 1900, chaser.pixelX);
    }

    // ---- pickups and the bands ----

    @Test
    public void pickupsChangeValuesAndBandsDrawThem() throws Exception {
        GameHarness.startLevel(0);
        // bombs and keys are not reset by a level start; coins, bonuses and exits are
        int bombs = Cleanup.bombs, keys = Cleanup.coinsTotal;
        // Before any pickup: 5 health, 0 coins, and no bonuses or exits.
        assertBands(5, "0 " + bombs + " " + keys, "0 0 0");

        // coin (seq 15): coins and keys + 1
        GameHarness.hold(4, 16);
        assertEquals("coins", 1, Cleanup.coins);
        assertEquals("keys", keys + 1, Cleanup.coinsTotal);

        // health (seq 7) at full health: stays 5
        take(54, 1000, 251);
        assertEquals("health capped", 5, Cleanup.playerHealth);
        // health (seq 7) after losing three: + 1
        Cleanup.playerHealth = 2;
        take(55, 1404, 251);
        assertEquals("health + 1", 3, Cleanup.playerHealth);
        // One tick lets the bands be drawn with the new values before they are read.
        GameHarness.tick(1);
        assertBands(3, "1 " + bombs + " " + (keys + 1), "0 0 0");

        // full health (seq 12), two bombs (seq 41), the exit (seq 14) and two bonuses (kind 16)
        take(18, 570, 215);
        assertEquals("full health", 5, Cleanup.playerHealth);
        take(19, 618, 179);
        take(31, 1458, 143);
        assertEquals("bombs", bombs + 2, Cleanup.bombs);
        take(20, 560, 143);
        assertEquals("exits", 1, Cleanup.exitCount);
        moveHero(240, 167, 182);
        tickUntil("bonuses 9 and 10 collected", () -> unit(9) == null && unit(10) == null, 40);
        assertEquals("bonusCount", 2, Cleanup.bonusCount);
        assertEquals("bonusTotal", 2, Cleanup.bonusTotal);
        assertEquals("coins unchanged by the others", 1, Cleanup.coins);
        assertEquals("keys unchanged by the others", keys + 1, Cleanup.coinsTotal);
        GameHarness.tick(1);
        assertBands(5, "1 " + (bombs + 2) + " " + (keys + 1), "2 2 1");
    }

    /** lvl0: the taken exit pickup (seq 14) stays where it was while it makes its ten sparkles. */
    @Test
    public void exitPickupStaysWhileItSpawns() throws Exception {
        GameHarness.startLevel(0);
        Cleanup exit = unit(20);
        take(20, 560, 143);
        int y = exit.pixelY;
        // Runs at most 20 ticks and ends once the pickup is gone.
        for (int i = 0; i < 20 && unit(20) != null; i++) {
            GameHarness.tick(1);
            assertEquals("spawning exit pickup holds its place", y, exit.pixelY);
        }
        // counters[2] counts the sparkles made.
        assertEquals("ten sparkles made", 10, exit.counters[2]);
    }

    @Test
    public void healthAndBombPopupsComeAndGo() throws Exception {
        GameHarness.startLevel(0);
        Cleanup.playerHealth = 3;
        moveHero(1000, 251, 942);
        tickUntil("heart popup", () -> GameScreen.popup != null, 10);
        assertEquals(4, Cleanup.playerHealth);
        // Pixel 64,12 is where the heart popup shows in the top band.
        assertEquals("heart drawn in the top band", 0xFFFFFF, GameHarness.pixel(64, 12));
        tickUntil("heart popup gone", () -> GameScreen.popup == null, 30);
        // One more tick, so the screen is drawn again without the popup.
        GameHarness.tick(1);
        assertEquals("heart no longer drawn", BAND, GameHarness.pixel(64, 12));

        int bombs = Cleanup.bombs;
        moveHero(618, 179, 560);
        tickUntil("bomb taken", () -> Cleanup.bombs == bombs + 1, 10);
        for (int i = 0; i < 3; i++)
            assertNotNull("bomb popup " + i, GameScreen.popups[i]);
        assertTrue("message delay runs", GameScreen.messageDelay > 50);
        // One tick short of the delay the popups are still there; the next tick removes all three.
        GameHarness.tick(GameScreen.messageDelay - 1);
        assertNotNull("bomb popups shown until the delay ends", GameScreen.popups[0]);
        GameHarness.tick(1);
        for (int i = 0; i < 3; i++)
            assertNull("bomb popup " + i + " gone", GameScreen.popups[i]);
    }

    // ---- helpers ----

    private interface Condition {
        boolean holds() throws Exception;
    }

    private static void tickUntil(String what, Condition c, int max) throws Exception {
        // The condition is checked before each tick and once more after the last, so it gets up to
        // max ticks.
        for (int i = 0; i < max; i++) {
            if (c.holds())
                return;
            GameHarness.tick(1);
        }
        assertTrue(what + " within " + max + " ticks", c.holds());
    }

    /** Waits for a unit of kind (and params[11] type, or -1 for any) spawned at run time. */
    private static Cleanup tickUntilUnit(String what, int kind, int type, int max) throws Exception {
        // i runs up to max inclusive: max + 1 looks with max ticks between them.
        for (int i = 0; i <= max; i++) {
            Cleanup u = spawned(kind, type);
            if (u != null)
                return u;
            GameHarness.tick(1);
        }
        throw new AssertionError(what + " within " + max + " ticks");
    }

    /** A live unit of kind (and type) made at run time: its id is above the level's record ids. */
    private static Cleanup spawned(int kind, int type) {
        for (Object o : GameScreen.unitById.values()) {
            Cleanup u = (Cleanup) o;
            // Ids above 58 in lvl0, or above 203 in lvl2, belong to units made at run time. The
            // length check keeps params[11] in range.
            if (u.kind == kind && u.unitId > (GameScreen.level == 0 ? 58 : 203)
                    && (type < 0 || u.params.length > 11 && u.params[11] == type))
                return u;
        }
        return null;
    }

    private static Cleanup unit(int id) {
        return GameHarness.unit(id);
    }

    /** Moves the hero (and the camera, as if he had walked there) to the pixel position x, y. */
    private static void moveHero(int x, int y, int cameraX) throws Exception {
        GameHarness.moveHero(x, y);
        // Only the camera's x is set; its y stays as it was.
        Cleanup.setCamera(cameraX, Cleanup.cameraY);
    }

    /** Puts the hero on pickup id and waits until it is taken (1001). */
    private static void take(int id, int x, int y) throws Exception {
        // The camera's left edge is put 58 px left of the hero.
        moveHero(x, y, x - 58);
        tickUntil("pickup " + id + " taken", () -> unit(id) != null && state(unit(id)) == 1001, 12);
    }

    private static int state(Cleanup u) throws Exception {
        return intField(u, "state");
    }

    private static int intField(Cleanup u, String name) throws Exception {
        return GameHarness.intField(u, name);
    }

    /**
     * Top band: a red square per health point at x 4 + i * 10, y 8..15, and "coins bombs keys"
     * right-aligned at y 4; bottom band: "bonusCount bonusTotal exits" at x 4, y 184.
     */
    private static void assertBands(int health, String top, String bottom) {
        for (int i = 0; i < 5; i++)
            assertEquals("health square " + i, i < health ? RED : BAND, GameHarness.pixel(4 + i * 10 + 4, 12));
        assertText("top band", top, Config.screenWidth - 4, 4, Graphics.RIGHT);
        assertText("bottom band", bottom, 4, Config.screenHeight - 20, Graphics.LEFT);
    }

    /** The screen shows text as drawString draws it in white on the band colour. */
    private static void assertText(String what, String text, int x, int y, int anchor) {
        // The expected text is drawn with the same font into an image, then compared with the
        // screen pixel by pixel.
        Font font = Font.getDefaultFont();
        int w = font.stringWidth(text);
        int h = font.getHeight();
        Image expected = Image.createImage(w, h);
        Graphics g = expected.getGraphics();
        g.setColor(BAND);
        g.fillRect(0, 0, w, h);
        g.setColor(0xFFFFFF);
        g.drawString(text, 0, 0, Graphics.TOP | Graphics.LEFT);
        // A right anchor puts the text's right edge at x, so its left edge is at x - w.
        int left = anchor == Graphics.RIGHT ? x - w : x;
        int[] rgb = new int[w * h];
        expected.getRGB(rgb, 0, w, 0, 0, w, h);
        int lit = 0;
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                int want = rgb[j * w + i] & 0xFFFFFF;
                // Counting non-band pixels makes an empty rendering fail.
                if (want != BAND)
                    lit++;
                assertEquals(what + " shows \"" + text + "\" (pixel " + (left + i) + "," + (y + j) + ")", want,
                        GameHarness.pixel(left + i, y + j));
            }
        }
        assertTrue(what + ": text has pixels", lit > 0);
    }

    /**
     * lvl0: with the hero standing still at x 70, soldier 6 walks up and swings from the 60 px it
     * attacks from (Cleanup.scoreTarget), farther than the 55 px its attack box reached before.
     */
    @Test
    public void soldierHitsAStandingHeroFromItsAttackDistance() throws Exception {
        GameHarness.startLevel(0);
        Cleanup soldier = unit(6);
        GameHarness.moveHero(70, 251);
        int[] from = new int[1];
        tickUntil("the soldier's swing took health", () -> {
            // Updated on every tick in state 1003 while health is still 5, so it ends up holding
            // the distance of the swing that hit.
            if (state(soldier) == 1003 && Cleanup.playerHealth == 5)
                from[0] = soldier.pixelX - Cleanup.player.pixelX;
            return Cleanup.playerHealth < 5;
        }, 300);
        assertEquals(4, Cleanup.playerHealth);
        // The swing distance must be above 55 px and at most 60 px.
        assertTrue("swung from beyond the old 55 px: " + from[0], from[0] > 55 && from[0] <= 60);
    }

    /**
     * lvl2: the hero's hits reach kinds 34, 43, 46, 62 and 64 (tryAttack from their tick), down to
     * their defeat state; touching kinds 37, 23 and 63 (extra flag 4: one more) costs health (tryPush).
     */
    @Test
    public void hitAndContactKindsReact() throws Exception {
        // id, where the hero stands (facing right), states after each hit, the last the defeat
        int[][] hit = {{113, 206, 3001}, {108, 256, 1020, 1020, 1022}, {114, 408, 3000, 3000, 3001},
                {110, 350, 3000, 3000, 1007}, {111, 372, 3000, 3000, 1006}};
        for (int[] h : hit) {
            GameHarness.startLevel(2);
            Cleanup u = unit(h[0]);
            moveHero(h[1], 251, h[1] - 58);
            List<Integer> states = new ArrayList<Integer>();
            int hp = intField(u, "health");
            for (int i = 0; i < 200 && hp > 0; i++) {
                // each swing steps him forward: every swing starts from his place again
                if (state(Cleanup.player) == 0 && !Engine.isKeyDown(5)) {
                    moveHero(h[1], 251, h[1] - 58);
                    Engine.keyDown(5);
                } else {
                    Engine.keyUp(5);
                }
                GameHarness.tick(1);
                if (intField(u, "health") < hp) {
                    hp = intField(u, "health");
                    states.add(state(u));
                }
            }
            // Keys are cleared so none stays down into the next level start.
            Engine.resetInput();
            List<Integer> want = new ArrayList<Integer>();
            // Expected states start at h[2]; h[0] is the id and h[1] the hero's x.
            for (int i = 2; i < h.length; i++)
                want.add(h[i]);
            assertEquals("kind " + u.kind + ": state after each hit", want, states);
            assertTrue("kind " + u.kind + " defeated: " + hp, hp <= 0);
        }
        // id, where the hero stands, health it costs
        int[][] contact = {{109, 318, 1}, {81, 2200, 1}, {112, 186, 2}};
        for (int[] c : contact) {
            GameHarness.startLevel(2);
            moveHero(c[1], 251, c[1] - 58);
            tickUntil("kind " + unit(c[0]).kind + " hurt the hero", () -> Cleanup.playerHealth < 5, 10);
            // Health starts at 5, so 5 - c[2] is what remains after the contact.
            assertEquals("kind " + unit(c[0]).kind, 5 - c[2], Cleanup.playerHealth);
        }
    }

    /**
     * lvl2: spawner 53 (kind 18 type 1) makes its volley at the hero's top edge, 15 px apart; the
     * first shot flies at the hero and hits him.
     */
    @Test
    public void volleyShotHitsTheHero() throws Exception {
        GameHarness.startLevel(2);
        Cleanup hero = Cleanup.player;
        moveHero(1640, 251, 1620);
        Cleanup shot = null;
        for (int i = 0; i < 200 && shot == null; i++) {
            GameHarness.tick(1);
            for (Object o : GameScreen.unitById.values()) {
                Cleanup u = (Cleanup) o;
                // A kind-21 shot made at bounds[1], the hero's top edge, belongs to the volley;
                // the last match found is kept.
                if (u.kind == 21 && u.pixelY == hero.bounds[1])
                    shot = u;
            }
        }
        assertNotNull("a volley with a shot at the hero's top edge", shot);
        tickUntil("the shot hit the hero", () -> Cleanup.playerHealth < 5, 40);
        assertEquals(4, Cleanup.playerHealth);
        assertEquals("the first shot hit (impact)", 1002, state(shot));
    }
}
