import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit on the main menu ends the MIDlet; a JVM of its own (surefire forks per class). */
public class ExitTest {
    @Test
    public void exitEndsTheMidlet() throws Exception {
        GameHarness game = new GameHarness(true);
        game.toMenu();
        assertNotNull(MIDletBridge.getMIDletContext(GameHarness.midlet));
        for (int k = 1; k < 7; k++) {
            game.press(GameHarness.DOWN);
        }
        game.press(GameHarness.FIRE);
        assertEquals(0, game.i("gameMode"));
        assertNull(MIDletBridge.getMIDletContext(GameHarness.midlet));
    }
}
