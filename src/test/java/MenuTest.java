/*
 * Walks the main menu's screens by key presses, checking menuScreen, selectedRow and the fields
 * each screen changes. Where a change should persist, it opens another canvas on the same record
 * store. Each test starts on the main menu of a wiped store, and open moves down to a row and
 * presses FIRE.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Every menu screen of menu.bin, by keys through the game's menu frames. */
public class MenuTest {
    private static final int FIRE = GameHarness.FIRE, UP = GameHarness.UP, DOWN = GameHarness.DOWN,
            LEFT = GameHarness.LEFT, RIGHT = GameHarness.RIGHT, BACK = GameHarness.SOFT_RIGHT;
    private final GameHarness game;

    public MenuTest() throws Exception {
        game = new GameHarness(true);
        game.toMenu();
    }

    /** The main menu's rows: 1 strokeplay, 2 matchplay, 3 tour, 4 options, 5 clubs, 6 help, 7 exit. */
    private void open(int row) throws Exception {
        // Row 1 needs no DOWN, so row n takes n - 1 presses.
        for (int k = 1; k < row; k++) {
            game.press(DOWN);
        }
        game.press(FIRE);
    }

    private int screen() throws Exception {
        return game.i("menuScreen");
    }

    @Test
    public void optionsChangeAndPersistThroughTheRecordStore() throws Exception {
        open(4);
        assertEquals(2, screen());
        // RIGHT and LEFT here set bits 0x01 and 0x80 of optionFlags. A new canvas reads them back,
        // and with sound off playSound leaves currentSound at -1.
        game.press(RIGHT); // sound off
        game.press(DOWN);
        game.press(LEFT); // metres
        game.press(BACK);
        assertEquals(0, screen());
        assertEquals(0x81, game.i("optionFlags") & 0x81);
        GameHarness again = new GameHarness(false);
        assertEquals(0x81, again.i("optionFlags") & 0x81);
        again.call("playSound", 0);
        assertEquals(-1, again.i("currentSound"));
    }

    @Test
    public void theClubListKeepsFourteenAndPersists() throws Exception {
        open(5);
        assertEquals(9, screen());
        // The default bag already holds fourteen clubs, so adding the 2 wood (bit 1 of clubMask)
        // is refused. Removing the driver leaves thirteen and BACK stays on screen 9 until the 2
        // wood brings the count back to fourteen.
        game.press(DOWN);
        game.press(FIRE); // the 2 wood: refused, fourteen are chosen
        assertEquals(0, game.i("clubMask") & 2);
        game.press(UP);
        game.press(FIRE); // the driver out
        game.press(BACK); // refused with thirteen
        assertEquals(9, screen());
        game.press(DOWN);
        game.press(FIRE); // the 2 wood in
        game.press(BACK);
        assertEquals(0, screen());
        // Slots 8 to 22 of ball 1 hold the chosen clubs in ascending order, ended by -1. The
        // driver, 0, is gone and the 2 wood, 1, comes first.
        int[] expected = {1, 2, 4, 7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 18, -1};
        for (GameHarness g : new GameHarness[] {game, new GameHarness(false)}) {
            for (int k = 0; k < expected.length; k++) {
                assertEquals(expected[k], g.balls()[0][8 + k]);
            }
        }
        GameHarness again = new GameHarness(false);
        again.toMenu();
        again.press(DOWN, DOWN, DOWN, DOWN, FIRE);
        // A third canvas opens the club screen, and ticks on clubs 1 and 2 but not 0 show that the
        // list came from the store.
        assertEquals((1 << 1) | (1 << 2), again.i("clubMask") & 7); // ticks show the saved list
    }

    @Test
    public void aHelpTopicWrapsAndScrolls() throws Exception {
        open(6);
        assertEquals(15, screen());
        // Each of five topics opens screen 16 on row 0 with 3 to 30 wrapped lines. DOWN scrolls to
        // row 1, FIRE returns to the list, and topic + 1 DOWNs select the next topic.
        for (int topic = 0; topic < 5; topic++) {
            game.press(FIRE);
            assertEquals(16, screen());
            int lines = game.i("lineCount");
            assertTrue(lines > 2 && lines <= 30);
            assertEquals(0, game.i("selectedRow"));
            game.press(DOWN);
            assertEquals(1, game.i("selectedRow"));
            game.press(FIRE);
            assertEquals(15, screen());
            for (int k = 0; k <= topic; k++) {
                game.press(DOWN);
            }
        }
        game.press(BACK);
        assertEquals(0, screen());
    }

    @Test
    public void theShopRefusesWithoutTheMoneyAndBuysWithIt() throws Exception {
        // The tour row leads to the shop (screen 10), then an item (screen 11). With no money FIRE
        // stays on 11 and leaves flag 4 clear; with 120000 the item costs 100000, leaving 20000,
        // which a new canvas also reads.
        open(3);
        assertEquals(6, screen());
        game.press(DOWN);
        game.press(FIRE);
        assertEquals(10, screen());
        game.press(FIRE);
        assertEquals(11, screen());
        game.press(FIRE);
        assertEquals(11, screen());
        assertEquals(0, game.i("optionFlags") & 4);
        game.set("prizeMoney", 120000);
        game.press(FIRE);
        assertEquals(10, screen());
        assertEquals(4, game.i("optionFlags") & 4);
        assertEquals(20000, game.i("prizeMoney"));
        assertEquals(20000, new GameHarness(false).i("prizeMoney"));
    }

    @Test
    public void aContinueRowShowsOnlyForASavedGame() throws Exception {
        open(1);
        assertEquals(5, screen());
        // With nothing saved, the mode screen opens at row 2 on New game. After an in-game Exit it
        // opens at row 1 on Continue, which resumes mode 1.
        assertEquals(2, game.i("selectedRow")); // on New game: no Continue row
        game.press(FIRE);
        game.until(11, 20);
        game.press(FIRE);
        game.press(BACK); // the in-game menu
        game.press(UP);
        game.press(FIRE); // Exit saves and goes back to the main menu
        game.until(3, 10);
        assertEquals(0, screen());
        game.press(FIRE);
        assertEquals(5, screen());
        assertEquals(1, game.i("selectedRow")); // on Continue
        game.press(FIRE);
        assertEquals(1, game.i("gameMode"));
        game.until(11, 20);
        assertEquals(11, game.i("gameState"));
    }

    @Test
    public void eachNewGameRowStartsLoadingAHole() throws Exception {
        // These are the key paths to New game for modes 1 to 3. Each mode gets a freshly wiped
        // canvas, so no saved game adds a Continue row that would shift the rows.
        int[][] paths = {{FIRE, FIRE}, {DOWN, FIRE, FIRE, FIRE}, {DOWN, FIRE, DOWN, FIRE, FIRE}};
        for (int mode = 1; mode <= 3; mode++) {
            GameHarness g = new GameHarness(true);
            g.toMenu();
            g.press(paths[mode - 1]);
            // gameState is 4 right after the choice, then 11 within 20 frames with hole index 0
            // loaded.
            assertEquals(4, g.i("gameState"));
            assertEquals(mode, g.i("gameMode"));
            g.until(11, 20);
            assertEquals(11, g.i("gameState"));
            assertEquals(0, g.i("loadedHole"));
        }
    }
}
