/*
 * Drives match play by keys and by setting fields: the computer's own turn, which ball plays next,
 * conceding, the early end of a decided match, and each player's club list. Each test starts from
 * a wiped store on the main menu. startMatch picks the match against the computer or the
 * two-player match, zeroes the wind and presses FIRE past the hole screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Match play against the computer and between two players. */
public class MatchTest {
    private static final int FIRE = GameHarness.FIRE, DOWN = GameHarness.DOWN, BACK = GameHarness.SOFT_RIGHT;
    private final GameHarness game;

    public MatchTest() throws Exception {
        game = new GameHarness(true);
        game.toMenu();
    }

    private void startMatch(boolean twoPlayers) throws Exception {
        if (twoPlayers) {
            game.newGame(DOWN, FIRE, DOWN, FIRE, FIRE);
        } else {
            game.newGame(DOWN, FIRE, FIRE, FIRE);
        }
        assertEquals(twoPlayers ? 3 : 2, game.i("gameMode"));
        game.set("windX", 0); // no wind
        game.set("windY", 0);
        game.press(FIRE);
    }

    private double distance(int ball) throws Exception {
        // The distance is measured in fixed-point units; it is only ever compared between the two
        // balls, so the scale doesn't matter.
        return Math.hypot(game.balls()[ball][1] - game.i("targetX"), game.balls()[ball][3] - game.i("targetY"));
    }

    @Test(timeout = 60000)
    public void theComputerPlaysItsTurnByItselfAndHandsTheTurnBack() throws Exception {
        startMatch(false);
        assertEquals(0, game.i("activeBall"));
        game.swing(30000, 12032); // a short first shot
        // Waiting for state 9 and then state 8 lets the first shot fly, be counted and play resume
        // before the turn is checked.
        game.until(9, 2000);
        game.until(8, 100);
        assertEquals(1, game.i("activeBall")); // Lucy's ball, still on the tee, is farther
        game.frame(); // no key: the computer aims, picks a club and swings
        assertEquals(2, game.balls()[1][0]);
        game.until(9, 2000);
        assertEquals(1, game.strokes()[1][0]);
        game.until(8, 100);
        // After both shots player 1's ball is still the farther one, so the turn returns to it.
        assertTrue(distance(0) > distance(1));
        assertEquals(0, game.i("activeBall"));
    }

    @Test
    public void theTurnGoesToTheFartherBall() throws Exception {
        startMatch(true);
        int tx = game.i("targetX") >> 16, ty = game.i("targetY") >> 16;
        for (int near = 0; near < 2; near++) {
            // One ball sits 20 units below the pin and the other 90. Running both orders shows
            // that the farther ball is chosen, not simply the other ball.
            game.balls()[near][1] = tx << 16;
            game.balls()[near][3] = (ty + 20) << 16;
            game.balls()[1 - near][1] = tx << 16;
            game.balls()[1 - near][3] = (ty + 90) << 16;
            game.set("activeBall", near);
            // frameTimer2 at 0 lies far in the past, so any wait that state 9 times from it is
            // already over on the first frame.
            game.set("frameTimer2", 0);
            game.set("gameState", 9);
            game.frame();
            assertEquals(1 - near, game.i("activeBall"));
        }
    }

    @Test
    public void concedingGivesTheHoleAwayAndTheHonour() throws Exception {
        startMatch(true);
        // BACK opens the in-game menu and three DOWNs reach Concede Hole.
        game.press(BACK);
        game.press(DOWN);
        game.press(DOWN);
        game.press(DOWN);
        game.press(FIRE); // Concede Hole
        assertEquals(0, game.ints("concededBy")[0]);
        assertEquals(2, game.i("currentSound"));
        game.until(11, 100);
        assertEquals(1, game.i("currentHole"));
        // A positive difference here, and -10 when player 1 wins below, shows that a positive
        // value favours player 2.
        assertEquals(1, game.call("computeScoreDiff", 1));
        assertEquals(1, game.i("activeBall")); // player 2 won the hole and tees off first
    }

    @Test
    public void theMatchEndsOnceItIsDecided() throws Exception {
        startMatch(true);
        // Player 1 wins holes 1 to 9 by 3 strokes to 5 and is nine up with nine to play. On hole
        // 10 player 2 already has 2 strokes and player 1 putts from one unit, so holing out makes
        // ten up with eight left.
        for (int hole = 0; hole < 9; hole++) {
            game.strokes()[0][hole] = 3;
            game.strokes()[1][hole] = 5;
        }
        game.set("currentHole", 9);
        game.set("freshGame", 1);
        game.call("loadHole", 9);
        game.set("activeBall", 0);
        game.strokes()[1][9] = 2;
        game.placeBall(game.i("targetX") >> 16, (game.i("targetY") >> 16) + 1);
        game.swing(15360 + (2 << 8), 15360);
        game.until(13, 2000);
        assertEquals(13, game.i("gameState"));
        // The match goes to the last hole index and the results state without hole 11 being
        // played.
        assertEquals(17, game.i("currentHole"));
        assertEquals(-10, game.call("computeScoreDiff", 18)); // Player 1 is the winner
        game.press(FIRE);
        // Bit 8 is the two-player mode's saved game (1 << 3) and finishing clears it. FIRE moves
        // on to state 12, and BACK returns to the main menu.
        assertEquals(0, game.i("savedGames") & 8);
        assertEquals(12, game.i("gameState"));
        game.press(BACK);
        game.until(3, 10);
        assertEquals(0, game.i("menuScreen"));
    }

    private void keys(int... keys) throws Exception {
        game.press(keys);
        game.frame();
    }

    @Test
    public void playerTwoChoosesAndPlaysWithOwnClubs() throws Exception {
        keys(DOWN, FIRE, DOWN, FIRE, DOWN, FIRE); // matchplay, two players, player 2's clubs
        assertEquals(9, game.i("menuScreen"));
        keys(FIRE, DOWN, FIRE, BACK, BACK, BACK); // 2 wood for driver, back to the main menu
        keys(DOWN, DOWN, DOWN, DOWN, FIRE); // player 1's clubs, left unchanged
        // Bits 0 to 2 of clubMask tick the first three rows. 5 is rows 0 and 2 for player 1's
        // unchanged bag; 6 is rows 1 and 2 once player 2 has swapped club 1 in for club 0.
        assertEquals(5, game.i("clubMask") & 7);
        keys(BACK, DOWN, FIRE, DOWN, FIRE, DOWN, FIRE); // player 2's clubs again
        assertEquals(6, game.i("clubMask") & 7); // the ticks show player 2's own bag
        keys(DOWN, FIRE, DOWN, DOWN, FIRE, BACK); // 4 wood for 2 wood
        assertEquals(8, game.i("menuScreen"));
        keys(FIRE); // New game
        game.until(11, 20);
        // Player 2's list goes from 0, 2, 4, 7 to 1, 2, 4, 7 and then to 2, 3, 4, 7, kept in
        // ascending order.
        int[] one = {0, 2, 4, 7}, two = {2, 3, 4, 7};
        for (int k = 0; k < 4; k++) {
            assertEquals(one[k], game.balls()[0][8 + k]);
            assertEquals(two[k], game.balls()[1][8 + k]);
        }
    }
}
