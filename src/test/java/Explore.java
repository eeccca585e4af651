import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;
import org.junit.Test;

public class Explore {
    static java.util.List<int[]> all = new java.util.ArrayList<>();
    static void shot(String name) throws Exception {
        int[] rgb = new int[176 * 208];
        GameHarness.screen.getRGB(rgb, 0, 176, 0, 0, 176, 208);
        all.add(rgb);
        int cols = Math.min(all.size(), 5), rows = (all.size() + 4) / 5;
        BufferedImage m = new BufferedImage(cols * 180, rows * 212, BufferedImage.TYPE_INT_RGB);
        for (int k = 0; k < all.size(); k++) m.setRGB((k % 5) * 180, (k / 5) * 212, 176, 208, all.get(k), 0, 176);
        ImageIO.write(m, "png", new File("/tmp/shots/montage.png"));
        GameHarness.screen.getRGB(rgb, 0, 176, 0, 0, 176, 208);
        BufferedImage b = new BufferedImage(176, 208, BufferedImage.TYPE_INT_RGB);
        b.setRGB(0, 0, 176, 208, rgb, 0, 176);
        ImageIO.write(b, "png", new File("/tmp/shots/" + name + ".png"));
    }

    @Test
    public void explore() throws Exception {
        GameHarness g = new GameHarness(true);
        g.toMenu();
        shot("menu0");
        String script = System.getProperty("keys", "");
        int n = 0;
        for (String k : script.split(",")) {
            if (k.isEmpty()) continue;
            if (k.startsWith("f")) { g.frames(Integer.parseInt(k.substring(1))); }
            else if (k.startsWith("s")) { shot(k.substring(1)); }
            else if (k.startsWith("p")) { System.out.println("STATE delayFrames=" + g.i("delayFrames") + " menuState=" + g.i("menuState") + " screen=" + g.i("hitCount") + " hole=" + g.i("currentHole2") + " ball=" + java.util.Arrays.toString(g.ints("holeData"==null?"":"rowCounts").length>0? new int[0]:new int[0])); }
            else { g.press(Integer.parseInt(k)); }
        }
        shot("end");
    }
}
