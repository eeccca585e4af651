/*
 * Starts the game through GameHarness, checks that its canvas is on screen and waits until the
 * game reaches state 3 with menu screen 0. It then hides and shows the canvas and checks that the
 * game thread is replaced rather than doubled.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsShowsItsCanvasAndReachesTheMainMenu() throws Exception {
        assertNotNull(GameHarness.midlet);
        GameHarness game = new GameHarness(GameHarness.shownCanvas());
        assertEquals("Golfalot$GameCanvas", game.canvas.getClass().getName());
        assertTrue(GameHarness.shownCanvas().isShown());
        // Polls every 100 ms for at most 15 seconds, so a slow start fails on the assertion below
        // instead of hanging.
        long end = System.currentTimeMillis() + 15000;
        while (game.i("gameState") != 3 && System.currentTimeMillis() < end) {
            GameHarness.sleep(100);
        }
        assertEquals(3, game.i("gameState"));
        assertEquals(0, game.i("menuScreen"));
        // hidden and shown again, it runs one loop
        Thread first = (Thread) game.get("gameThread");
        game.call("hideNotify");
        game.call("showNotify");
        // The old thread has up to 2 seconds to end. The new gameThread must be alive, so one loop
        // runs after the hide and show.
        first.join(2000);
        assertFalse(first.isAlive());
        assertTrue(((Thread) game.get("gameThread")).isAlive());
    }
}
