import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class Golfalot extends MIDlet {

	private GameCanvas canvas = new GameCanvas();

	// =========================================================
	class GameCanvas extends FullCanvas implements Runnable {

		private Image ballShadow;
		private Image backBuffer;
		private Image skyImage;

		private Graphics backGraphics;
		private int[][] holeData;
		private int skyColor;
		private int bunkerCount;
		private int cachedFrame;
		private int rockCount;
		private int flowerCount;
		private int fairwayColor;
		private int backColor;
		private int[] ballPos;
		private int[] sinTable;
		private int scale;
		private int baseScale;
		private int fullZoom;
		private int cameraX;
		private int cameraY;
		private int screenOffsetX;
		private int angle;
		private int viewMode;
		private int targetX;
		private int power;
		private int maxPower;
		private int aimAngle;
		private boolean needsRedraw;
		private Font buttonFont;
		private int pendingAction;
		private int courseIndex;
		private int viewAngle;
		private int[][] course;
		private int gameMode;
		private int[] pinPosition;
		private int menuState;
		private int audioLevel;
		private int activeBall;
		private int currentHole2;
		private int optionFlags;
		private int cursorState;
		private int finishedMask;
		private int ballKind;
		private int ballCount;
		private short[] shortValues;
		private int[] fileOffsets;
		private int frameCounter;
		int[] clubDistances;

		// +-----------------------------------+

		private void updateCamera() {
			if (viewMode == 0) {
				int hole_y;

				if (scale != baseScale) {
					int hole_x = holeData[activeBall][1] >> 16;
					hole_y = holeData[activeBall][3] >> 16;

					// The ball sits (shadow width + 8) / 2 pixels in from the edge opposite the
					// target. A camera scale of 256 is one pixel per world unit.
					if (targetX - holeData[activeBall][1] > 0)
						cameraX = (hole_x - (ballShadow.getWidth() + 8 >> 1)
								* 256 / scale) << 16;
					else
						cameraX = (hole_x + (ballShadow.getWidth() + 8 >> 1)
								* 256 / scale - 45056 / scale) << 16; // 22 << 11

					if ((cameraX > (screenOffsetX / (fullZoom)) << 16)
							&& (scale == fullZoom)) {
						cameraX = (screenOffsetX / (fullZoom)) << 16; // clamp at full zoom

					}
				} else {
					hole_y = 0;
					// 22528 is 88 * 256, so x = 0 lands mid-screen. In the same way, 26624 below
					// is 104 * 256, half the 208-pixel height.
					cameraX = (0 - 22528 / scale) << 16; // 22 << 10
				}
				cameraY = (hole_y - 26624 / scale) << 16; // 26 << 10
			} else {
				// In the perspective view the camera sits on the ball in raw fixed point.
				cameraX = holeData[activeBall][1];
				cameraY = holeData[activeBall][3];
			}

		}

		// +-----------------------------------+

		private void drawScene() {
			// The sky strip and both flags are painted into the back buffer, so this only needs to
			// run when needsRedraw is set.
			int sky_height = 0;
			final int M = 4; // margin
			Graphics g = backGraphics;

			if (viewMode == 1) {
				sky_height = skyImage.getHeight() >> 2;

				backGraphics.setColor(0x80BBFF); // light blue
				backGraphics.fillRect(0, 0, 176, 100);

				int red = 88;
				int green = 147;
				int blue = 215;

				backGraphics.setColor(red, green, blue);
				backGraphics.fillRect(0, 0, 176, 20); // gradient

				// 40 rows, each one step brighter per channel, end at (127,186,254), so no channel
				// passes 255.
				for (int i = 0; i < 40; i++) {
					backGraphics.setColor(red, green, blue);
					backGraphics.fillRect(0, i + 20, 176, 1);
					++red; // increasing R,G,B values
					++green;
					++blue;
				}

				backGraphics.setColor(0x197D19); // green ground
				// This starts at 100 and is 108 tall, which ends exactly at the 208-pixel bottom
				// edge.
				backGraphics.fillRect(0, 104 - M, 176,
						104 + M);

				backGraphics.setClip(0, (104 - (sky_height + M)),
						176, sky_height);

				// the sky image holds 4 strips, each covering 64 of the 256 angle steps
				int arrayIndex = ((-(angle + viewAngle)) & 0xFF) >> 6;
				int image_x_angle = (((-(angle + viewAngle)) & 0xFF) & 0x3F)
						* 176 >> 6;
				// The image is shifted up by arrayIndex strips so the chosen strip lands inside
				// the clip band that ends at the horizon.
				backGraphics.drawImage(skyImage, -image_x_angle, 104 - (sky_height + M)
						+ (arrayIndex * -sky_height), g.TOP | g.LEFT);
				// The next strip, wrapping from 3 back to 0, fills the gap to the right of the
				// first one.
				backGraphics.drawImage(skyImage, 176 - image_x_angle, 104 - (sky_height + M)
						+ (((arrayIndex + 1) & 3) * -sky_height), g.TOP | g.LEFT);

				// The clip must be reset here, or the layers below would be cut to the sky band.
				backGraphics.setClip(0, 0, 176, 208);
				// Later layers overdraw earlier ones. The same order is kept in the top-down
				// branch.
				drawPerspectiveLayer(g, 0, skyColor);
				drawPerspectiveLayer(g, 1, bunkerCount);
				drawPerspectiveLayer(g, 4, flowerCount);
				drawPerspectiveLayer(g, 6, backColor);
				drawPerspectiveLayer(g, 5, fairwayColor);
				drawPerspectiveLayer(g, 3, rockCount);
				drawPerspectiveLayer(g, 2, cachedFrame);
			} else // top down view
			{
				backGraphics.setColor(0x197D19); // green background
				backGraphics.fillRect(0, 0, 176, 208);

				drawFlatLayer(g, 0, skyColor);
				drawFlatLayer(g, 1, bunkerCount);
				drawFlatLayer(g, 4, flowerCount);
				drawFlatLayer(g, 6, backColor);
				drawFlatLayer(g, 5, fairwayColor);
				drawFlatLayer(g, 3, rockCount);
				drawFlatLayer(g, 2, cachedFrame);
			}

			if (pinPosition[2] != -1)
			{
				// ballPos is scratch space. projectPoint overwrites it, and ballPos[2] afterwards
				// is used as a size.
				ballPos[0] = pinPosition[2];
				ballPos[1] = 0;
				ballPos[2] = pinPosition[3];

				projectPoint(ballPos);

				int ring_size = (ballPos[2] + 6);
				// A black triangle one pixel larger is drawn first, so the coloured one keeps an
				// outline. Its apex is at the projected point.
				int[] px = {ballPos[0], ballPos[0] - (ring_size >> 1) - 1,
						ballPos[0] + (ring_size >> 1) + 2};
				int[] py = {ballPos[1] + 1, ballPos[1] - (ring_size >> 1) - 1,
						ballPos[1] - (ring_size >> 1) - 1};
				backGraphics.setColor(0);
				drawPolygon(backGraphics, px, py, px.length, 1);
				int[] px2 = {ballPos[0], ballPos[0] - (ring_size >> 1),
						ballPos[0] + (ring_size >> 1)};
				int[] py2 = {ballPos[1], ballPos[1] - (ring_size >> 1),
						ballPos[1] - (ring_size >> 1)};
				backGraphics.setColor(0xFFFF00); // yellow flag
				drawPolygon(backGraphics, px2, py2, px2.length, 1);
			}
			if (pinPosition[0] != -1) {
				ballPos[0] = pinPosition[0];
				ballPos[1] = 0;
				ballPos[2] = pinPosition[1];

				projectPoint(ballPos);

				int ring_size = (ballPos[2] + 6);
				int[] px = {ballPos[0] - (ring_size >> 1) - 1, ballPos[0],
						ballPos[0] + (ring_size >> 1) + 2};
				int[] py = {ballPos[1] - (ring_size >> 1) - 1, ballPos[1] + 1,
						ballPos[1] - (ring_size >> 1) - 1};
				backGraphics.setColor(0);
				drawPolygon(backGraphics, px, py, px.length, 1);
				int[] px2 = {ballPos[0] - (ring_size >> 1), ballPos[0],
						ballPos[0] + (ring_size >> 1)};
				int[] py2 = {ballPos[1] - (ring_size >> 1), ballPos[1],
						ballPos[1] - (ring_size >> 1)};
				backGraphics.setColor(0x19FFF1); // cyan flag
				drawPolygon(backGraphics, px2, py2, px2.length, 1);
			}
		}

		// +-----------------------------------+

		private void drawShotLine(Graphics g) {
			int modify = 100;
			if (gameMode == 4)
			{
				// Bit 8 wins over bit 4. Both only apply in gameMode 4.
				if ((optionFlags & 8) == 8)
				{
					modify = 110; // +10%
				} else if ((optionFlags & 4) == 4)
				{
					modify = 105; // +5%
				}
			}

			// Entry 4 selects which slot from 8 onward holds the club index. For example, 200 *
			// 100 / 100 * 222 >> 8 = 173.
			int shotLine = (clubDistances[holeData[activeBall]
							[8 + (holeData[activeBall][4])]]
								* modify / 100) * 222 >> 8; // * 222 / 256

			// A zero club distance still draws a line of length 52.
			if (shotLine == 0) {
				shotLine = 52;
			}

			if (viewMode == 1) {
				int[] sxs = {-3, -2, -7, 0, 7, 2, 3, 0};
				int[] szs = {7, 31, 28, 42, 28, 31, 7, 11};
				int[] spx = {0, 0, 0, 0, 0, 0, 0, 0};
				int[] spy = {0, 0, 0, 0, 0, 0, 0, 0};
				// sinTable has 256 steps per turn and an amplitude of 65536. Adding 64 gives the
				// cosine.
				int r = ((angle - (aimAngle >> 16)) & 0xFF);

				// shadow of the arrow on the ground
				for (int i = 0; i < 8; i++) {
					int sx = sxs[i];
					int sy = 0;
					int sz = szs[i];

					int x = sx;
					int z = sz;

					int rx = -x * sinTable[(r + 64) & 0xFF] + z * sinTable[r & 0xFF]
							>> 16;
					int rz = (x * sinTable[r & 0xFF] + z * sinTable[(r + 64) & 0xFF]
							>> 16) + 100;

					// 128/256 and 221/256 are about sin and cos of 30 degrees, which pitches the
					// view down. The arrow is 100 units ahead and 30 below the eye.
					int y = (rz * 128 >> 8) + (sy >> 16) - 30;
					int depth = (rz * 221) >> 8;
					int py;

					// Points at depth 10 or less are pinned to the bottom row to avoid dividing by
					// zero or tiny depths.
					if (depth > 10) {
						rx = rx * 176 / depth + 88;
						py = 208 - ((y * 176) / depth);
						int scr = (((512 / depth))) >> 0;
					} else {
						py = 208;
					}
					spx[i] = rx;
					spy[i] = py;
				}

				g.setGrayScale(0);
				drawPolygon(g, spx, spy, spx.length, 1);

				// the arrow itself, tilted up
				for (int i = 0; i < 8; i++) {
					int sx = sxs[i];
					int sz = szs[i];
					int x = sx;

					// 87/256 and 240/256 are about sin and cos of 20 degrees, which tilts the
					// arrow up off its shadow.
					int sy = sz * 87 >> 8;

					sz = sz * 240 >> 8;

					int rx = -x * sinTable[(r + 64) & 0xFF] + sz * sinTable[r & 0xFF]
							>> 16;
					int z = (x * sinTable[r & 0xFF] + sz * sinTable[(r + 64) & 0xFF]
							>> 16) + 100;

					int y = (z * 128 >> 8) + (sy * 221 >> 8) - (30);

					z = ((z * 221) >> 8) - (sy * 128 >> 8);
					int py;

					if (z > 10) {
						rx = rx * 176 / z + 88;
						py = 208 - ((y * 176) / z);
						int scr = (((512 / z))) >> 0;
					} else {
						py = 208;
					}
					spx[i] = rx;
					spy[i] = py;
				}

				g.setGrayScale(0xFF);
				drawPolygon(g, spx, spy, spx.length, 1);
			} else {
				int start_x = holeData[activeBall][1];
				int start_y = holeData[activeBall][3];
				int end_x = start_x
						+ sinTable[(aimAngle >> 16) & 0xFF] * shotLine;
				int end_y = start_y + sinTable[((aimAngle >> 16) + 64) & 0xFF]
						* shotLine;

				// World 16.16 becomes pixels as (v - camera) * scale / 256 / 65536.
				start_x = ((start_x - cameraX) >> 8) * scale >> 16;
				start_y = ((start_y - cameraY) >> 8) * scale >> 16;
				end_x = ((end_x - cameraX) >> 8) * scale >> 16;
				end_y = ((end_y - cameraY) >> 8) * scale >> 16;

				g.setGrayScale(0xFF);
				g.drawLine(start_x, start_y, end_x, end_y);
			}
		}

		// +----------------------------------+

		private void drawBallMarkers(Graphics g) {
			int ring_size = 0;

			// Set bits in finishedMask hide the ball. Bit 1 is ball 0, and bit 2 is ball 1.
			if ((finishedMask & 1) == 0) {
				if (viewMode == 1) // show shadow
				{
					ballPos[0] = holeData[0][1];
					ballPos[1] = 0;
					ballPos[2] = holeData[0][3];

					projectPoint(ballPos);

					ring_size = ballPos[2];
					g.setGrayScale(0);
					g.fillArc(ballPos[0] - (ring_size >> 1), ballPos[1]
							- (ring_size >> 1), ring_size, ring_size, 0,
							360);
				}

				ballPos[0] = holeData[0][1];
				ballPos[1] = holeData[0][2];
				ballPos[2] = holeData[0][3];

				projectPoint(ballPos);

				ring_size = ballPos[2];

				g.setGrayScale(0xFF);
				g.fillArc(ballPos[0] - (ring_size >> 1), ballPos[1] - (ring_size >> 1), ring_size, ring_size, 0, 360);
			}

			if ((finishedMask & 2) == 0) {
				// The second ball shows only in modes 2 and 3, once it is active or either score
				// for currentHole2 is non-zero.
				if ((gameMode == 2 || gameMode == 3) && (activeBall == 1
						|| course[0][currentHole2] != 0
						|| course[1][currentHole2] != 0)) {
					if (viewMode == 1) // show shadow
					{
						ballPos[0] = holeData[1][1];
						ballPos[1] = 0;
						ballPos[2] = holeData[1][3];

						projectPoint(ballPos);

						ring_size = ballPos[2];
						g.setGrayScale(0);
						g.fillArc(ballPos[0] - (ring_size >> 1),
								ballPos[1] - (ring_size >> 1), ring_size,
								ring_size, 0, 360);
					}

					ballPos[0] = holeData[1][1];
					ballPos[1] = holeData[1][2];
					ballPos[2] = holeData[1][3];

					projectPoint(ballPos);

					ring_size = ballPos[2];
					g.setColor(0xFF0000);
					g.fillArc(ballPos[0] - (ring_size >> 1), ballPos[1]
							- (ring_size >> 1), ring_size, ring_size, 0, 360);
				}
			}
		}

		// +-----------------------------------+

		private void drawBallPath(Graphics g) {
			ballPos[0] = holeData[activeBall][1];
			ballPos[1] = holeData[activeBall][2];
			ballPos[2] = holeData[activeBall][3];

			projectPoint(ballPos);

			// Club value 18 swaps the aim guide for drawFlag with a different swing update.
			if (holeData[activeBall][8 + (holeData[activeBall][4])] != 18) {
				if (holeData[activeBall][0] == 1)
					updateSwing(1024);

				drawAimGuide(g, power, maxPower, aimAngle >> 16, ballPos[0],
						ballPos[1]);
			} else {
				if (holeData[activeBall][0] == 1)
					updateSwingPower(96);

				drawFlag(g, aimAngle >> 16, power, ballPos[0], ballPos[1]);
			}
		}

		// +-----------------------------------+

		private void renderFrame(Graphics g) {
			// The camera is recomputed only once per cursorState change.
			if (cursorState != 0) {
				updateCamera();
				cursorState = 0;
			}

			if (needsRedraw) {
				drawScene();
				needsRedraw = false;
			}

			// Everything after this is drawn over the copied buffer on each frame.
			g.drawImage(backBuffer, 0, 0, g.TOP | g.LEFT);

			drawBallMarker(g);

			if (holeData[activeBall][0] == 0
					&& menuState != 1 && menuState != 5
					&& (gameMode != 2 || gameMode == 2 && activeBall == 0))
				drawShotLine(g);

			if (menuState != 1 || holeData[activeBall][8
						+ (holeData[activeBall][4])] == 18) {
				drawBallMarkers(g);
			}

			int offset = 4 + 2;

			g.setColor(0x4a); // dark blue bar
			g.fillRoundRect(2, 2, 172, 19, 5, 5);
			g.setGrayScale(255);
			g.drawRoundRect(2, 2, 172, 19, 5, 5);
			g.setFont(buttonFont);
			if ((optionFlags & 128) != 0) { // display flag yds/meters
				// 1 yd is 0.9144 m, so 150 yds shows as 136 m.
				g.drawString("Flag " + String
						.valueOf(holeData[activeBall][6] * 91 / 100)
						+ " m", 10, offset, g.TOP | g.LEFT);
			} else {
				g.drawString("Flag " + String
						.valueOf(holeData[activeBall][6]) + " yds", 10,
						offset, g.TOP | g.LEFT);
			}

			drawAimIndicator(g, offset);

			// Only ballKind 0 to 2 shows a penalty message. Any other value draws nothing.
			switch (ballKind) {
				case (0): // water hazard
					g.setColor(0xFF0000);
					g.drawString("Water Hazard", 88,
							104, g.BOTTOM | g.HCENTER);
					g.drawString("1 Shot Penalty", 88,
							109, g.TOP | g.HCENTER);
					break;

				case (1): // out of bounds
					g.setColor(0xFF0000);
					g.drawString("Out of Bounds", 88,
							104, g.BOTTOM | g.HCENTER);
					g.drawString("1 Shot Penalty", 88,
							109, g.TOP | g.HCENTER);
					break;

				case (2): // lost ball
					g.setColor(0xFF0000);
					g.drawString("Lost Ball", 88,
							104, g.BOTTOM | g.HCENTER);
					g.drawString("1 Shot Penalty", 88,
							109, g.TOP | g.HCENTER);
					break;

				default:
					break;

			}
		}
	}

}
