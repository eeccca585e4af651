/*
 * Covers saving and continuing through the record store: a round left through the in-game menu and
 * resumed on a second canvas, career fields written by saveGame and read back, and the tour's
 * prize and majors arithmetic. Each test starts on a canvas built on a wiped store. A second
 * GameHarness built with false shares that store, so anything it reads must have been written by
 * the first canvas.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Saving and continuing, the career values, and the tour's prize money. */
public class CareerTest {
    private static final int FIRE = GameHarness.FIRE, DOWN = GameHarness.DOWN, UP = GameHarness.UP,
            BACK = GameHarness.SOFT_RIGHT;
    private final GameHarness game;

    public CareerTest() throws Exception {
        game = new GameHarness(true);
        game.toMenu();
    }

    /**
     * The round fields are copied before Exit and compared one by one after Continue, with each
     * field name used as the assertion message.
     */
    private static final String[] ROUND = {"currentHole", "pinIndex", "teeIndex", "windDirection",
        "windStrength", "activeBall", "windX", "windY", "targetX", "targetY"};

    /** Plays into a round of the mode, exits it through the in-game menu, then continues it. */
    private void exitAndContinue(int mode, int[] menuPath, int[] continuePath) throws Exception {
        // Jumps straight to the fifth hole (index 4) with holes 1 to 4 already scored, player 1 on
        // 3, 4, 5, 6 and player 2 on 6, 5, 4, 3, so a restored card differs from an empty one on
        // every hole.
        game.newGame(menuPath);
        game.set("currentHole", 4);
        game.set("freshGame", 1);
        game.call("loadHole", 4);
        for (int hole = 0; hole < 4; hole++) {
            game.strokes()[0][hole] = 3 + hole;
            game.strokes()[1][hole] = 6 - hole;
        }
        game.strokes()[0][4] = 1;
        // Player 2's stroke and concededBy[2] take values that depend on the mode, so the later
        // checks pass only if the match data came back rather than zeros.
        game.strokes()[1][4] = mode > 1 ? 1 : 0;
        game.ints("concededBy")[2] = mode > 1 ? 1 : 2;
        // placeBall sets the lie, camera and club as a shot would, and ball 2 is moved to (7, 60)
        // whole units in 16.16 fixed point.
        game.set("gameState", 8);
        game.placeBall(5, -40);
        game.balls()[1][1] = 7 << 16;
        game.balls()[1][3] = 60 << 16;
        Object[] before = new Object[ROUND.length];
        for (int k = 0; k < ROUND.length; k++) {
            before[k] = game.get(ROUND[k]);
        }
        int[][] scores = {game.strokes()[0].clone(), game.strokes()[1].clone()};
        int[][] balls = {game.balls()[0].clone(), game.balls()[1].clone()};
        // BACK opens the in-game menu and UP reaches Exit. Afterwards the live scorecard is zero,
        // so only the saved copy can restore it.
        game.press(BACK);
        game.press(UP);
        game.press(FIRE); // Exit
        game.until(3, 10);
        assertEquals(0, game.strokes()[0][0]);
        // savedGames keeps one bit per mode, 1 << mode: 2 for strokeplay and 8 for the two-player
        // match.
        assertEquals(1 << mode, game.i("savedGames") & (1 << mode));

        GameHarness again = new GameHarness(false); // as after closing the emulator
        again.toMenu();
        again.press(continuePath);
        assertEquals(mode, again.i("gameMode"));
        again.until(11, 20);
        for (int k = 0; k < ROUND.length; k++) {
            assertEquals(ROUND[k], before[k], again.get(ROUND[k]));
        }
        assertArrayEquals(scores[0], again.strokes()[0]);
        // Only mode 3 plays two balls here, so ball 2 is compared only in that case.
        for (int b = 0; b < (mode > 1 ? 2 : 1); b++) {
            assertEquals(balls[b][1], again.balls()[b][1]);
            assertEquals(balls[b][3], again.balls()[b][3]);
        }
        if (mode > 1) {
            assertArrayEquals(scores[1], again.strokes()[1]);
            assertEquals(1, again.ints("concededBy")[2]);
        }
    }

    @Test
    public void aOnePlayerRoundContinuesWhereItWasLeft() throws Exception {
        exitAndContinue(1, new int[] {FIRE, FIRE}, new int[] {FIRE, FIRE});
    }

    @Test
    public void aTwoPlayerRoundContinuesWhereItWasLeft() throws Exception {
        exitAndContinue(3, new int[] {DOWN, FIRE, DOWN, FIRE, FIRE}, new int[] {DOWN, FIRE, DOWN, FIRE, FIRE});
    }

    @Test
    public void theCareerSurvivesANewCanvas() throws Exception {
        // These values differ from a fresh career. Bit 0x40 of optionFlags is masked out of the
        // comparison, and balls()[1][8] is the first slot of player 2's club list.
        game.set("optionFlags", 0x80 | 8 | 1);
        game.set("prizeMoney", 1234567);
        game.set("tourLevel", 1);
        game.set("majors", 2);
        game.set("newTourRound", 0);
        game.set("savedGames", 2 | 16);
        game.balls()[1][8] = 3;
        game.call("saveGame", 0);
        GameHarness again = new GameHarness(false);
        assertEquals(0x80 | 8 | 1, again.i("optionFlags") & ~0x40);
        assertEquals(1234567, again.i("prizeMoney"));
        assertEquals(1, again.i("tourLevel"));
        assertEquals(2, again.i("majors"));
        assertEquals(0, again.i("newTourRound"));
        assertEquals(2 | 16, again.i("savedGames"));
        assertEquals(3, again.balls()[1][8]);
    }

    @Test
    public void aTourRoundPaysPrizeMoneyAndMovesThePlayerUp() throws Exception {
        game.press(DOWN);
        game.press(DOWN);
        game.press(FIRE); // the tour menu
        game.press(FIRE); // New Tour
        assertEquals(4, game.i("gameMode"));
        game.until(11, 20);
        for (int hole = 0; hole < 18; hole++) {
            // Each hole is set to one under its par.
            game.strokes()[0][hole] = game.ints("parTable")[hole] - 1; // 18 under par
        }
        game.set("prizeMoney", 240000);
        game.set("currentHole", 17);
        game.set("roundComplete", 1);
        game.set("gameState", 13);
        // 62500 plus 25000 gives the 87500 asserted, and 240000 + 87500 = 327500.
        game.frame(); // the results: 25% of 250000, and 10% more for 13 under
        assertEquals(87500, game.i("roundPrize"));
        assertEquals(327500, game.i("prizeMoney"));
        assertEquals(1, game.i("tourLevel"));
        game.press(FIRE);
        game.until(3, 10);
        // newTourRound is raised once the results are left, and a new canvas reads both the prize
        // money and the tour level back from the store.
        assertEquals(1, game.i("newTourRound"));
        GameHarness again = new GameHarness(false);
        assertEquals(327500, again.i("prizeMoney"));
        assertEquals(1, again.i("tourLevel"));
    }

    @Test
    public void theVictoryScreenComesWithANewMultipleOfThreeMillion() throws Exception {
        game.set("gameMode", 4);
        game.set("tourLevel", 2);
        game.set("majors", 1);
        // 6100000 holds two whole multiples of 3000000, one more than majors = 1. So FIRE on the
        // results raises majors to 2 and moves to gameState 14.
        game.set("prizeMoney", 6100000);
        game.set("roundComplete", 0);
        game.set("gameState", 13);
        game.press(FIRE);
        assertEquals(14, game.i("gameState"));
        assertEquals(2, game.i("majors"));
    }
}
