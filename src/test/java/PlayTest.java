/*
 * Plays strokeplay through the key and paint path and also calls the shot and rule methods
 * directly. It covers a full swing, holing out, finishing the round, the water and lost-ball
 * penalties, the in-game menu, scorecard pages, club rules, ball flight and the hole's radius. The
 * constructor starts each test on a wiped store with no wind and pin and tee 0. startRound then
 * starts mode 1 and presses FIRE to go from the hole screen (11) into play (8).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A strokeplay round, by keys into the canvas and frames through paint. */
public class PlayTest {
    private final GameHarness game;

    public PlayTest() throws Exception {
        game = new GameHarness(true);
        game.toMenu();
        game.set("windStrength", 0); // no wind
        game.set("pinIndex", 0);
        game.set("teeIndex", 0);
    }

    private void startRound() throws Exception {
        game.newGame(GameHarness.FIRE, GameHarness.FIRE);
        assertEquals(1, game.i("gameMode"));
        assertEquals(11, game.i("gameState"));
        game.press(GameHarness.FIRE);
        assertEquals(8, game.i("gameState"));
    }

    /**
     * Slot 6 of ball 1 holds its distance to the pin in yards; the full shot must cut it by more
     * than 200.
     */
    private int yardsToPin() throws Exception {
        return game.balls()[0][6];
    }

    @Test
    public void aFullShotMovesTheBallAndCountsAStroke() throws Exception {
        startRound();
        int before = yardsToPin();
        game.press(GameHarness.FIRE); // shot setup
        // Each FIRE steps the shot: menuState 1 is setup and 3 is ready, then swingState 1 runs
        // the meter.
        assertEquals(1, game.i("menuState"));
        game.press(GameHarness.FIRE); // ready: "Start"
        assertEquals(3, game.i("menuState"));
        game.press(GameHarness.FIRE); // the meter starts
        assertEquals(1, game.i("swingState"));
        // Frames raise power until it reaches 56320. The first stop sets swingState 3, then power
        // falls, and the second stop at or below 12500 launches the ball.
        while (game.i("power") < 56320) {
            game.frame();
        }
        game.press(GameHarness.FIRE); // power
        assertEquals(3, game.i("swingState"));
        while (game.i("power") > 12500) {
            game.frame();
        }
        game.press(GameHarness.FIRE); // accuracy: the ball flies
        // Slot 0 at 2 marks the ball in flight and sound 0 plays. Reaching state 9 counts the
        // stroke, and state 8 resets menuState to 0.
        assertEquals(2, game.balls()[0][0]);
        assertEquals(0, game.i("currentSound"));
        game.until(9, 2000);
        assertEquals(1, game.strokes()[0][0]);
        assertTrue(before - yardsToPin() > 200);
        game.until(8, 100);
        assertEquals(0, game.i("menuState"));
    }

    @Test
    public void aPuttHolesOutAndTheNextHoleLoads() throws Exception {
        startRound();
        // Six units below the pin is on the green, so club 18, the putter, is chosen. Holing out
        // plays sound 4 and sets bit 1 of holedMask for player 1, then hole index 1 loads.
        game.placeBall(game.i("targetX") >> 16, (game.i("targetY") >> 16) + 6);
        assertEquals(18, game.balls()[0][8 + game.balls()[0][4]]);
        game.swing(15360 + (11 << 8), 15360);
        assertEquals(4, game.i("currentSound"));
        game.until(10, 2000);
        assertEquals(1, game.i("holedMask"));
        assertEquals(1, game.strokes()[0][0]);
        game.until(11, 200);
        assertEquals(1, game.i("currentHole"));
        assertEquals(1, game.i("loadedHole"));
    }

    @Test
    public void theLastHoleEndsTheRoundThroughScorecardAndResults() throws Exception {
        startRound();
        // Loads the last hole, index 17, directly and holes out from one unit. State 12 marks
        // roundComplete, and SOFT_RIGHT moves to the results in state 13.
        game.set("currentHole", 17);
        game.set("freshGame", 1);
        game.call("loadHole", 17);
        game.placeBall(game.i("targetX") >> 16, (game.i("targetY") >> 16) + 1);
        game.swing(15360 + (2 << 8), 15360);
        game.until(12, 2000);
        assertEquals(1, game.i("roundComplete"));
        game.press(GameHarness.SOFT_RIGHT);
        assertEquals(13, game.i("gameState"));
        // overPar sums strokes minus par over all 18 holes, and computeScoreDiff up to currentHole
        // must return the same total.
        int overPar = 0;
        for (int h = 0; h < 18; h++) {
            overPar += game.strokes()[0][h] - game.ints("parTable")[h];
        }
        assertTrue(game.strokes()[0][17] > 0);
        assertEquals(overPar, game.call("computeScoreDiff", game.i("currentHole")));
        // Leaving the results clears strokeplay's saved bit, 2, and the live scorecard.
        game.press(GameHarness.FIRE);
        game.until(3, 10);
        assertEquals(0, game.i("menuScreen"));
        assertEquals(0, game.i("savedGames") & 2);
        assertEquals(0, game.strokes()[0][17]);
    }

    @Test
    public void waterAddsAPenaltyAndPutsTheBallBack() throws Exception {
        startRound();
        game.set("windStrength", 0);
        game.set("freshGame", 1);
        game.call("loadHole", 1); // hole 2 has a pond left of the fairway, x -86..-56
        game.placeBall(-20, 0);
        // aimAngle counts 256 steps per turn in 16.16 fixed point, so 64 is due right and 192 due
        // left.
        game.set("aimAngle", 192 << 16); // due left, straight at the pond
        int wedge = 0;
        // The wedge, club 17, is found by its place in the list and made current through slot 4.
        while (game.balls()[0][8 + wedge] != 17) {
            wedge++;
        }
        game.balls()[0][4] = wedge;
        game.swing(56320, 12032);
        game.until(9, 2000);
        // From x -20 the shot costs a stroke plus a penalty of kind 0, and the ball is put back
        // between x -60 and -20 on a pixel other than 7.
        assertEquals(0, game.i("penaltyKind"));
        assertEquals(2, game.strokes()[0][0]);
        int x = game.balls()[0][1] >> 16;
        assertTrue("put back at " + x, x > -60 && x < -20);
        assertTrue(7 != (Integer) game.call("getPixel", game.balls()[0][1], game.balls()[0][3]));
    }

    @Test
    public void offTheMapIsALostBallPlayedAgainFromTheSameSpot() throws Exception {
        startRound();
        game.placeBall(0, 150);
        game.set("aimAngle", 64 << 16); // due right, off the side of the map
        game.swing(56320, 12032);
        game.until(9, 2000);
        // penaltyKind 2, two strokes and the ball back at exactly (0, 150) show the lost ball is
        // replayed from the same spot.
        assertEquals(2, game.i("penaltyKind"));
        assertEquals(2, game.strokes()[0][0]);
        assertEquals(0, game.balls()[0][1]);
        assertEquals(150 << 16, game.balls()[0][3]);
    }

    @Test
    public void theInGameMenuTogglesViewAndZoom() throws Exception {
        startRound();
        // SOFT_RIGHT opens the in-game menu (menuState 2). Its first row toggles the view and its
        // second the zoom, whose aimMode 1 and 0 switch scale between fullZoom and baseScale.
        game.press(GameHarness.SOFT_RIGHT);
        assertEquals(2, game.i("menuState"));
        game.press(GameHarness.FIRE); // 3D view
        assertEquals(1, game.i("viewMode"));
        game.press(GameHarness.SOFT_RIGHT);
        game.press(GameHarness.FIRE); // 2D view
        assertEquals(0, game.i("viewMode"));
        game.press(GameHarness.SOFT_RIGHT);
        game.press(GameHarness.DOWN);
        game.press(GameHarness.FIRE); // zoom in
        assertEquals(1, game.i("aimMode"));
        assertEquals(game.i("fullZoom"), game.i("scale"));
        game.press(GameHarness.SOFT_RIGHT);
        game.press(GameHarness.DOWN);
        game.press(GameHarness.FIRE); // zoom out
        assertEquals(0, game.i("aimMode"));
        assertEquals(game.i("baseScale"), game.i("scale"));
    }

    @Test
    public void theScorecardsPageKeySwitchesNines() throws Exception {
        startRound();
        game.press(GameHarness.SOFT_RIGHT);
        game.press(GameHarness.DOWN);
        game.press(GameHarness.DOWN);
        game.press(GameHarness.FIRE);
        assertEquals(12, game.i("gameState"));
        // pageStart is the first hole number shown: 1 for the front nine and 10 for the back. FIRE
        // moves forward, SOFT_LEFT back, and SOFT_RIGHT returns to play.
        assertEquals(1, game.i("pageStart"));
        game.press(GameHarness.FIRE);
        assertEquals(10, game.i("pageStart"));
        game.press(GameHarness.SOFT_LEFT);
        assertEquals(1, game.i("pageStart"));
        game.press(GameHarness.SOFT_RIGHT);
        assertEquals(8, game.i("gameState"));
    }

    @Test
    public void theUsableClubsFollowTheLieAndDistance() throws Exception {
        // Each row is lie, yards, club and whether isClubUsable should allow it. For example, lie
        // 0 at 150 yards refuses clubs 0 and 18 but allows club 1.
        int[][] cases = { // lie, yards, club, usable
            {0, 150, 0, 0}, {0, 150, 1, 1}, {0, 150, 18, 0}, {0, 80, 13, 0}, {0, 80, 14, 1},
            {1, 150, 0, 1}, {1, 80, 5, 0}, {1, 80, 17, 1}, {3, 200, 8, 0}, {3, 200, 9, 1},
            {5, 150, 6, 0}, {5, 150, 7, 1}, {6, 150, 8, 0}, {6, 150, 9, 1}, {7, 150, 0, 1}};
        for (int[] c : cases) {
            assertEquals(c[0] + "/" + c[1] + "/" + c[2], c[3] == 1, game.call("isClubUsable", c[0], c[1], c[2]));
        }
        // With nearPin set, lie 2 at 10 yards allows the putter, 18, but not club 13.
        game.set("nearPin", 1);
        assertEquals(true, game.call("isClubUsable", 2, 10, 18));
        assertEquals(false, game.call("isClubUsable", 2, 10, 13));
    }

    @Test
    public void aShotFliesRollsAndComesToRest() throws Exception {
        // launchShot is called directly from (0, 100) aimed at 128, half a turn. Rows 0 and 2 of
        // flightPath track x and z, and row 1 must end at 0.
        game.set("freshGame", 1);
        game.call("loadHole", 0);
        game.set("ballPosX", 0);
        game.set("ballPosZ", 100 << 16);
        game.set("aimAngle", 128 << 16);
        game.set("maxPower", 56320);
        game.set("power", 12032);
        game.call("launchShot", 0, 0, 1);
        assertEquals(7, game.i("ballAnimState"));
        int[][] path = (int[][]) game.get("flightPath");
        int end = game.i("animLength") - 1;
        // An end z equal to the z three frames earlier shows the ball has stopped. carried is 100
        // minus the final z in whole units, so a final z of -150 gives 250.
        assertEquals(path[2][end], path[2][end - 3]);
        int carried = 100 - (path[2][end] >> 16);
        assertTrue("travelled " + carried, carried > 200 && carried < 300);
        assertEquals(0, path[1][end]);
        // an accuracy stop far above 12032 bends the ball to the same side as any early stop
        game.set("ballPosX", 0);
        game.set("ballPosZ", 100 << 16);
        // Power 50000 at the accuracy stop must bend the ball more than 50 units toward negative
        // x.
        game.set("power", 50000);
        game.call("launchShot", 0, 0, 1);
        path = (int[][]) game.get("flightPath");
        assertTrue(path[0][game.i("animLength") - 1] >> 16 < -50);
    }

    @Test
    public void theBallDropsOnlyWithinTheHoleRadius() throws Exception {
        game.set("freshGame", 1);
        game.call("loadHole", 0);
        // An offset of (1, 1) units is about 1.41 units from the pin and the ball drops; (2, 1) is
        // about 2.24 units and it doesn't, so the radius lies between the two.
        game.set("ballPosX", game.i("targetX") + (1 << 16));
        game.set("ballPosZ", game.i("targetY") + (1 << 16));
        assertTrue((Boolean) game.call("isInHole"));
        game.set("ballPosX", game.i("targetX") + (2 << 16));
        assertFalse((Boolean) game.call("isInHole"));
    }
}
