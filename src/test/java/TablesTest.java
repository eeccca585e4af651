/*
 * Checks the images and lookup tables after the harness has reached the menu. Cases are traced
 * through arctan, the sine table and the spline weights applied to hole 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** The tables and images as loadImages and the constructor load them. */
public class TablesTest {
    private final GameHarness game;

    public TablesTest() throws Exception {
        game = new GameHarness(true);
        game.toMenu();
    }

    @Test
    public void loadImagesLeavesNothingUnset() throws Exception {
        for (String name : new String[] {"powerBackground", "clubIcons", "lieIcons", "ballImage",
                "arrowImage", "checkImage", "cloudImage", "skyImage", "treePixels", "overviewTreePixels",
                "sinTable", "atanTable", "backgroundImage", "menuData"}) {
            assertNotNull(name, game.get(name));
        }
    }

    @Test
    public void arctanGivesTheCompassDirections() throws Exception {
        // Each case is {first argument, second argument, angle}. The circle has 256 steps, so a
        // quarter turn is 64 and (10,0) gives 64. (3,12) falls between 0 and 32 and gives 10.
        int[][] cases = {{0, 10, 0}, {7, 7, 32}, {10, 0, 64}, {7, -7, 96}, {0, -10, 128}, {-7, -7, 160},
                {-10, 0, 192}, {-7, 7, 224}, {3, 12, 10}, {12, 3, 54}, {-3, -12, 138}};
        for (int[] c : cases) {
            assertEquals(c[0] + "," + c[1], c[2], game.call("arctan", c[0], c[1]));
        }
    }

    @Test
    public void sineTableHoldsSineAndCosine() throws Exception {
        int[] sin = game.ints("sinTable");
        assertEquals(0, sin[0]);
        // Values are 16.16 fixed point, so 65536 is 1.0. 46341 is about 65536·√2/2, the value at
        // 32, an eighth of a turn.
        assertEquals(65536, sin[64]);
        assertEquals(0, sin[128]);
        assertEquals(-65536, sin[192]);
        assertEquals(46341, sin[32]);
        // The cosine of angle 160 is read 64 steps ahead. (160+64)&255 wraps to 224.
        assertEquals(-46341, sin[(160 + 64) & 255]);
    }

    @Test
    public void bezierHalfWayLiesBetweenTheControlPoints() throws Exception {
        game.call("loadHole", 0);
        short[] hole = (short[]) game.get("holeData");
        // The spline's points start one past half of hole[0]. hole[seg] and hole[seg+2] are the
        // ends, and seg+4 and seg+6 are the inner control points.
        int seg = (hole[0] >> 1) + 1;
        int[] a = game.ints("splineWeight0"), b = game.ints("splineWeight1");
        int[] c = game.ints("splineWeight2"), d = game.ints("splineWeight3");
        for (int k = 0; k < 2; k++) {
            // At weight index 50 the weighted sum must equal the cubic Bezier at t=1/2, which is
            // (P0+3P1+3P2+P3)/8. The tolerance of 1 covers the difference in rounding between >>16
            // and /8.
            int sample = a[50] * hole[seg + k] + b[50] * hole[seg + 4 + k] + c[50] * hole[seg + 6 + k]
                    + d[50] * hole[seg + 2 + k] >> 16;
            int expected = (hole[seg + k] + 3 * hole[seg + 4 + k] + 3 * hole[seg + 6 + k] + hole[seg + 2 + k]) / 8;
            assertEquals(expected, sample, 1);
        }
        // At any sample the four weights add up to 1.0 in 16.16.
        assertEquals(65536, a[30] + b[30] + c[30] + d[30]);
    }
}
