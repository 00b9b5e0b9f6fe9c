import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameStartTest {

    @Test
    public void levelShowsAndHeroWalks() throws Exception {
        GameHarness.startLevel(0);
        assertNotNull(Cleanup.player);
        int x = Cleanup.player.posX2;
        GameHarness.hold(4, 20);
        assertTrue("hero walked right: " + x + " -> " + Cleanup.player.posX2, Cleanup.player.posX2 > x + 20);
    }
}
