/*
 * Loads holes directly through loadHole and checks what it sets up: pars, the tee and pin pixels,
 * the guide flags and the putter choice. Later tests draw every hole in both views and let the
 * computer plan a shot from every tee. load sets the pin, tee, freshGame and current-hole fields
 * before calling loadHole, as the game does.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The eighteen holes through loadHole, as the game loads them. */
public class HoleTest {
    private final GameHarness game;

    public HoleTest() throws Exception {
        game = new GameHarness(true);
        game.toMenu();
    }

    private void load(int hole, int pin, int tee) throws Exception {
        game.set("pinIndex", pin);
        game.set("teeIndex", tee);
        game.set("freshGame", 1);
        game.set("currentHole", hole);
        game.call("loadHole", hole);
    }

    @Test
    public void everyHoleLoadsForEveryPinAndTee() throws Exception {
        // Eighteen holes, six pins and four tees give 432 loads. total sums the pars, which must
        // reach 72, and onLine counts flags found exactly on the tee-pin line.
        int total = 0, onLine = 0;
        for (int hole = 0; hole < 18; hole++) {
            int par = game.ints("parTable")[hole];
            assertTrue("par " + par, par >= 3 && par <= 5);
            total += par;
            for (int pin = 0; pin < 6; pin++) {
                for (int tee = 0; tee < 4; tee++) {
                    load(hole, pin, tee);
                    String where = "hole " + (hole + 1) + " pin " + pin + " tee " + tee;
                    int[][] balls = (int[][]) game.get("players");
                    // After a load, ball 1's lie in slot 5 reads pixel 1 and the pin's pixel reads
                    // 2.
                    assertEquals(where, 1, balls[0][5]);
                    assertEquals(where, 2, game.call("getPixel", game.i("targetX"), game.i("targetY")));
                    int[] flags = game.ints("guidePoints"); // the guide flags, on par 4 and 5 only
                    assertEquals(where, par > 3, flags[0] != -1 && flags[2] != -1);
                    assertEquals(where, par == 3, flags[0] == -1 && flags[2] == -1);
                    // the ball-side flag is first sought 86 units before the pin on the tee-pin line
                    int[] sin = game.ints("sinTable"), from = game.ints("teePoint");
                    // terrainAt at the tee gives a direction in 256 steps. Masking with 255 keeps
                    // the index in range, and adding 64, a quarter turn, reads the cosine from the
                    // same sine table.
                    int d = (Integer) game.call("terrainAt", from[0], from[1]);
                    int x = game.i("targetX") - sin[d & 255] * 86;
                    int y = game.i("targetY") - sin[d + 64 & 255] * 86;
                    // The flag's exact position is asserted only when that point itself reads
                    // pixel 1; otherwise this test makes no claim about where it lands.
                    if (par > 3 && (Integer) game.call("getPixel", x, y) == 1) {
                        assertEquals(where, x, flags[2]);
                        assertEquals(where, y, flags[3]);
                        onLine++;
                    }
                    // a ball on the green a few units from the pin is given the putter
                    balls[0][1] = game.i("targetX") + (5 << 16);
                    balls[0][3] = game.i("targetY") - (3 << 16);
                    balls[0][5] = (Integer) game.call("getPixel", balls[0][1], balls[0][3]);
                    game.call("updateCamera");
                    game.call("chooseClub", 0);
                    // Slot 4 indexes the ball's club list, which starts at slot 8, so this reads
                    // the chosen club: 18, the putter.
                    assertEquals(where, 18, balls[0][8 + balls[0][4]]);
                }
            }
            // holeLength is read once per hole, after its last pin and tee.
            int length = game.i("holeLength");
            assertTrue(length > 50 && length < 1000);
        }
        assertEquals(72, total);
        assertTrue(onLine > 0);
    }

    @Test
    public void everyHoleDrawsInBothViews() throws Exception {
        // The test passes if paint runs without throwing: state 11 draws the hole screen once,
        // then state 8 draws each view with needsRedraw set.
        for (int hole = 0; hole < 18; hole++) {
            load(hole, hole % 6, hole % 4);
            game.set("gameState", 11);
            game.frame();
            game.set("gameState", 8);
            for (int view = 0; view < 2; view++) {
                game.set("viewMode", view);
                game.set("needsRedraw", true);
                game.frame();
            }
        }
    }

    /**
     * The timeout turns a shot search that never ends into a failure instead of a hang.
     */
    @Test(timeout = 60000)
    public void theComputersShotSearchEndsFromEveryTee() throws Exception {
        // gameMode 2 is the match against the computer. Ball 2 is made active and aimed along the
        // tee's terrain direction before planShot.
        game.set("gameMode", 2);
        for (int hole = 0; hole < 18; hole++) {
            for (int tee = 0; tee < 4; tee++) {
                load(hole, tee, tee);
                game.set("activeBall", 1);
                game.call("chooseClub", 1);
                game.set("aimAngle", (Integer) game.call("terrainAt", game.ints("teePoint")[0],
                        game.ints("teePoint")[1]) << 16);
                game.call("planShot", 2);
                // Slot 0 at 2 is the value a ball takes once a swing launches it.
                assertEquals(2, ((int[][]) game.get("players"))[1][0]);
            }
        }
    }
}
