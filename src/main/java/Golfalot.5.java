import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class Golfalot extends MIDlet {
  private GameCanvas canvas = new GameCanvas();

  /**
   * Game canvas.
   */
  class GameCanvas extends FullCanvas implements Runnable {

    private boolean ready;
    private Image backImage;
    /** Tile drawn behind the menu screens. */
    private Image backgroundImage;
    private int[][] holeData;
    private int[] rowCounts;
    /** Row range of the map that must be rebuilt. */
    private int dirtyTop;
    private int dirtyBottom;

    /** Lookup table for sine and cosine - used all over the place. */
    private int[] sinTable;

    /** Current zoom level and the viewing modes. */
    private int scale;
    private int bunkerTotal;
    private int baseScale;
    private int closeZoom;
    private int fullZoom;
    private int aimMode;

    /** World position of the camera and view rotation. */
    private int cameraX;
    private int cameraY;
    private int angle;
    private int viewMode;
    private int targetX;
    private int targetY;

    private int power;
    private int maxPower;

    /** Aim direction, an 8-bit angle held in the upper 16 bits. */
    private int aimAngle;
    private boolean needsRedraw;

    private Font buttonFont;
    private Font labelFont;
    /** Contents of menu.bin. */
    private byte[] menuData;

    private char[] textChars;
    private int[] menuWidths;
    private int pendingAction;
    private int prevState;
    private int courseIndex;
    private int aimAngle3;
    private int[][] course;
    private int gameMode;
    private int menuState;
    private int audioLevel;
    private int activeBall;
    private int savedFlagA;
    private int savedFlagB;
    private int lightX;
    private int lightY;
    private int aimIndex;
    /**
     * Current hole being played.
     */
    private int currentHole2;
    /** Options bitmap */
    private int optionFlags;
    private int cursorState;
    private int bufferWidth;
    private int bufferHeight;
    /**
     * This is the length of the hole.
     */
    private int holeLength;
    /**
     * A list of par for the holes.
     */
    private int[] parTable;
    private int ballKind;
    /** Total prize money won on the tour. */
    private int checksum;
    /** Prize money of the last tour event. */
    private int lastHoleTick;
    /** Tour level: 0 national, 1 world, 2 Golfalot tour. */
    private int courseCount;
    /** Number of major championships won. */
    private int bestScore;
    private short[] buffer;
    private short[] layer1Pixels;
    private int[] layerSizes;
    private int[] layerScaled;
    private int clubChoice;
    private int clubIndex;
    private int frameCount;
    /**
     * Line lengths of the wrapped menu text.
     */
    private int[] itemValues;
    private Random random;
    private int[] points;
    private int[] screenPoints;
    private int[] fileOffsets;
    private short[] edgeTable;
    private int ballPosX;
    private int ballHeight;
    private int ballPosZ;
    private int frameCounter;
    private int animFrame;
    int[] clubDistances;
    int[] bonusValues;

    private void drawHeader(Graphics g, int h) {
      drawBackground(g);

      g.setFont(labelFont);
      g.setColor(0xffffff);
      if (gameMode == 4) {
        g.drawString("Tour Strokeplay", 88, 2, Graphics.TOP | Graphics.HCENTER);

        if (courseCount == 0) {
          g.drawString("National Tour", 88, 1 * h + 2, Graphics.TOP | Graphics.HCENTER);
        }
        if (courseCount == 1) {
          g.drawString("World Tour", 88, 1 * h + 2, Graphics.TOP | Graphics.HCENTER);
        }
        if (courseCount == 2) {
          g.drawString("Golfalot Tour", 88, 1 * h + 2, Graphics.TOP | Graphics.HCENTER);
        }
      } else if (gameMode == 2 || gameMode == 3) {
        g.drawString("Matchplay", 88, 2, Graphics.TOP | Graphics.HCENTER);
      } else {
        g.drawString("Golfalot Lakes", 88, 2, Graphics.TOP | Graphics.HCENTER);
      }
    }

    /**
     * Draws the hole number, par, length and the current score.
     */
    private void drawHoleInfo(Graphics g) {
      int h = labelFont.getHeight();

      drawHeader(g, h);

      g.drawString("Hole ", 20, 2 * h + 2, Graphics.TOP | Graphics.LEFT);
      g.drawString("Par ", 20, 3 * h + 2, Graphics.TOP | Graphics.LEFT);
      g.drawString("Length ", 20, 4 * h + 2, Graphics.TOP | Graphics.LEFT);

      g.drawString("" + (currentHole2 + 1), 156, 2 * h + 2, Graphics.RIGHT | Graphics.TOP);
      g.drawString("" + (parTable[currentHole2]), 156, 3 * h + 2, Graphics.RIGHT | Graphics.TOP);

      if ((optionFlags & 0x80) != 0) {
        // With option bit 0x80 set the length is shown at 91%, so 400 shows as 364.
        g.drawString("" + (holeLength * 91 / 100), 156, 4 * h + 2, Graphics.RIGHT | Graphics.TOP);
      } else {
        g.drawString("" + holeLength, 156, 4 * h + 2, Graphics.RIGHT | Graphics.TOP);
      }

      if (currentHole2 != 0) {
        int scoreDiff = computeScoreDiff(currentHole2);

        if (gameMode == 1 || gameMode == 4) {
          g.drawString("Score ", 20, 5 * h + 3, Graphics.TOP | Graphics.LEFT);
          if (scoreDiff == 0) {
            g.setColor(0xffffff);
            g.drawString("Par", 156, 5 * h + 2, Graphics.RIGHT | Graphics.TOP);
          }
          if (scoreDiff > 0) {
            g.setColor(0x000000);
            g.drawString("+" + scoreDiff, 156, 5 * h + 2, Graphics.RIGHT | Graphics.TOP);
          }
          if (scoreDiff < 0) {
            g.setColor(0xff0000);
            g.drawString("" + scoreDiff, 156, 5 * h + 2, Graphics.RIGHT | Graphics.TOP);
          }
        }

        if (gameMode == 2 || gameMode == 3) {
          g.setColor(0xffffff);

          if (scoreDiff > 0) {
            g.setColor(0xff0000);

            if (gameMode == 2) {
              g.drawString("Lucy ", 20, 5 * h + 2, Graphics.TOP | Graphics.LEFT);
            } else {
              g.drawString("Player 2", 20, 5 * h + 2, Graphics.TOP | Graphics.LEFT);
            }
          } else if (scoreDiff < 0) {
            g.setColor(0x000000);

            g.drawString("Player 1", 20, 5 * h + 2, Graphics.TOP | Graphics.LEFT);
            // Negated so the lead is printed as a positive count before Up.
            scoreDiff = -scoreDiff;
          }

          if (scoreDiff != 0) {
            g.drawString("" + scoreDiff + "Up", 156, 5 * h + 2, Graphics.RIGHT | Graphics.TOP);
          } else {
            g.drawString("All Square", 88, 5 * h + 2, Graphics.TOP | Graphics.HCENTER);
          }
        }
      }

      g.setGrayScale(255);
      g.setFont(buttonFont);
      g.drawString("Start", 4, 193, Graphics.TOP | Graphics.LEFT);
    }

    private void drawResults(Graphics g) {
      int h = labelFont.getHeight();

      drawHeader(g, h);

      if (gameMode == 1) {
        int total = 0;
        int scoreDiff = computeScoreDiff(currentHole2);

        if (scoreDiff != 0) {
          g.drawString("Score " + scoreDiff, 88, 104, Graphics.BOTTOM | Graphics.HCENTER);
        }
      } else if (gameMode == 2 || gameMode == 3) {
        int scoreDiff = computeScoreDiff(currentHole2);

        if (scoreDiff == 0) {
          g.drawString("Match Drawn", 88, 2 * h + 2, Graphics.TOP | Graphics.HCENTER);
        }else {
          g.drawString("Winner", 88, 2 * h + 2, Graphics.TOP | Graphics.HCENTER);

          if (scoreDiff > 0) {
            g.setColor(0xff0000);
            if (gameMode == 2) {
              g.drawString("Lucy Locket", 88, 3 * h + 2, Graphics.TOP | Graphics.HCENTER);
            }else {
              g.drawString("Player 2", 88, 3 * h + 2, Graphics.TOP | Graphics.HCENTER);
            }
          }else if (scoreDiff < 0) {
            g.drawString("Player 1", 88, 3 * h + 2, Graphics.TOP | Graphics.HCENTER);
          }
        }
      } else if (gameMode == 4) {
        int totalPar = 0;
        int totalTarget = 0;

        // Prize money is paid once: audioLevel is cleared below, so later redraws only show
        // lastHoleTick.
        if (audioLevel == 1) {
          lastHoleTick = 0;

          for (int hole = 0; hole < 18; hole++) {
            totalPar += parTable[hole];
            totalTarget += course[0][hole];
          }

          int baseTarget = totalTarget;
          int unit = 250000;

          // Higher tours pay more but add 2 or 6 to the total, so the same round counts fewer
          // strokes under par.
          if (courseCount == 1) {
            unit = 1000000;
            totalTarget += 2;
          }

          if (courseCount == 2) {
            unit = 3000000;
            totalTarget += 6;
          }

          // At or under par pays 15% of the unit plus 2% per stroke under, up to 5; on the
          // national tour 3 under gives 37500 + 15000 = 52500.
          if (totalPar - totalTarget >= 0) {
            lastHoleTick += unit * 15 / 100;

            if (totalPar - totalTarget < 5) {
              lastHoleTick += (totalPar - totalTarget) * (unit * 2 / 100);
            }else {
              lastHoleTick += 5 * (unit * 2 / 100);
            }

            // This 10% bonus uses the unadjusted total, so it needs 13 under par before the tour
            // addition.
            if (totalPar - baseTarget >= 13) {
              lastHoleTick += unit * 10 / 100;
            }
          }else if (totalTarget - totalPar >= 3 && totalTarget - totalPar <= 5) {
            lastHoleTick += unit * 5 / 100;
          }else if (totalTarget - totalPar >= 1 && totalTarget - totalPar <= 2) {
            lastHoleTick += unit * 10 / 100;
          }

          checksum += lastHoleTick;
          // The World check comes first, so one event promotes at most one level.
          if (courseCount == 1 && checksum > 1000000) {
            courseCount = 2;
          }

          if (courseCount == 0 && checksum > 250000) {
            courseCount = 1;
          }

          audioLevel = 0;
        }

        g.setColor(0xffffff);
        g.drawString("Prize Money", 88, 3 * h + 2, Graphics.TOP | Graphics.HCENTER);
        g.drawString("" + lastHoleTick, 88, 4 * h + 2, Graphics.TOP | Graphics.HCENTER);
      }

      g.setFont(buttonFont);
      g.drawString("Continue", 4, 193, Graphics.TOP | Graphics.LEFT);
    }

    private void drawVictory(Graphics g) {
      int h = labelFont.getHeight();

      drawHeader(g, h);

      g.setColor(0xffffff);
      g.drawString("Congratulations!", 88, 2 * h + 4, Graphics.TOP | Graphics.HCENTER);
      g.drawString("You've won", 88, 3 * h + 4, Graphics.TOP | Graphics.HCENTER);
      g.drawString("" + bestScore + " Major", 88, 4 * h + 4, Graphics.TOP | Graphics.HCENTER);
      g.drawString("Championships", 88, 5 * h + 4, Graphics.TOP | Graphics.HCENTER);
      g.setFont(buttonFont);
      g.drawString("Continue", 4, 193, Graphics.TOP | Graphics.LEFT);
    }

    private void updateCamera() {
      int dx = holeData[activeBall][1] - targetX;
      int dy = holeData[activeBall][3] - targetY;

      if (dx < 0) {
        dx = -dx;
      }

      if (dy < 0) {
        dy = -dy;
      }

      bunkerTotal = 0;

      // Close zoom when the ball is within half the buffer height of the target and within half of
      // (bufferWidth - 2 << 18) horizontally.
      if ((dy < (bufferHeight >> 1)) && (dx < ((bufferWidth - (2 << 18)) >> 1))) {
        bunkerTotal = 1;
      }

      if (viewMode == 1) {
        scale = baseScale;
      }else if (bunkerTotal == 1) {
        scale = closeZoom;
      }else if (menuState == 1 || aimMode == 1) {
        scale = fullZoom;
      }else {
        scale = baseScale;
      }

      // scale divides closeZoom in drawSprites, so it must never be zero.
      if (scale == 0) {
        scale = 1;
      }
    }

    /**
     * Chooses direction and power for a shot from the active ball and plays it.
     *
     * @param spread scales the random error added to the power.
     */
    private void planShot(int spread) {
      // The two flags and lightX, lightY are cleared while the shot is planned and restored at the
      // end.
      int flag = savedFlagA;
      int chipping = savedFlagB;
      int state = lightX;
      int savedLightY = lightY;
      int startAngle = aimAngle >> 16;
      int attempt = 1;
      int hitCount = distanceToHole(holeData[activeBall][1], holeData[activeBall][3]);
      int bStopPlan = 0;

      savedFlagA = 0;
      savedFlagB = 0;
      lightX = 0;
      lightY = 0;

      // Shot power is 8.8 fixed point: 56320 is 220 << 8, the value for a full-range shot, and
      // 15360 (60 << 8) is the bottom of the scale.
      int power2 = 56320;

      if (holeData[activeBall][5] != 2) {
        boolean clearLine = false;
        // The club's usable range is 222/256 of its table distance less 4, then adjusted for the
        // lie; a distance of 200 gives 173 - 4 = 169 before scaleForSurface.
        int mappedCos = scaleForSurface((clubDistances[holeData[activeBall][8 + holeData[activeBall][4]]] * 222 >> 8) - 4, holeData[activeBall][5]);
        int fullRange = mappedCos;

        if (mappedCos < hitCount) {
          clearLine = true;

          // Samples the eight points from 6 short of to 1 past the landing spot along the aim
          // line; sinTable at angle + 64 gives the cosine.
          for (int step = mappedCos - 6; step < (mappedCos + 2); step++) {
            int dot = getPixel((holeData[activeBall][1] + sinTable[((aimAngle >> 16) & 0xff)] * step), (holeData[activeBall][3] + sinTable[(((aimAngle >> 16) + 64) & 0xff)] * step));
            if (dot != 1 && dot != 2) {
              clearLine = false;
              break;
            }
          }

          // Turn the aim alternately left and right until every sample on the
          // landing line is of type 1 or 2; after 64 tries shorten the shot,
          // and once it reaches zero move on to the next club.
          while (!clearLine) {
            // After 64 angles, the range shrinks by 5 and the power is rescaled to it; half the
            // full range gives 20480 + 15360 = 35840.
            if (attempt > 64) {
              attempt = 0;
              mappedCos -= 5;
              power2 = (mappedCos * 160 * 256) / fullRange + 15360;

              if (mappedCos <= 0) {
                attempt = 0;
                nextClub(activeBall);
                mappedCos = scaleForSurface((clubDistances[holeData[activeBall][8 + holeData[activeBall][4]]] * 222 >> 8) - 4, holeData[activeBall][5]);
                fullRange = mappedCos;
                power2 = 56320;

                // Club 18 ends the search, and the shot is then played with startPutt further
                // down.
                if (holeData[activeBall][8 + holeData[activeBall][4]] == 18) {
                  bStopPlan = 1;
                  break;
                }
              }
            }

            // Offsets run -1, +1, -2, +2, ... (0 after a reset), so the search fans out evenly
            // from the first aim; >> binds looser than +, so this is -((attempt + 1) >> 1).
            int offset = attempt >> 1;

            if ((attempt & 1) == 1) {
              offset = -(attempt + 1 >> 1);
            }

            // Wraps to the 256-step circle and keeps the angle in the upper 16 bits.
            aimAngle = (((startAngle + offset) & 0xff) << 16);
            clearLine = true;

            for (int step = mappedCos - 6; step < (mappedCos + 2); step++) {
              int tile = getPixel((holeData[activeBall][1] + sinTable[((aimAngle >> 16) & 0xff)] * step), (holeData[activeBall][3] + sinTable[(((aimAngle >> 16) + 64) & 0xff)] * step));
              if (tile != 1 && tile != 2) {
                clearLine = false;
                break;
              }
            }

            attempt++;
          }
        } else if (holeData[activeBall][5] == 1 && hitCount < 20) {
          bStopPlan = 1;
        } else {
          // In reach, power is proportional to distance; hitCount equal to fullRange gives 56320.
          power2 = (hitCount * 160 * 256) / fullRange + 15360;
        }
      } else {
        bStopPlan = 1;
      }

      if (bStopPlan == 0) {
        aimIndex = 0;

        // Adds (0..7 - 5) * spread whole units, i.e. -5 to +2 times spread, so the error leans
        // short; shots at 20480 or less get none.
        if (power2 > 20480) {
          maxPower = power2 + ((random.nextInt() & 7) - 5) * (spread << 8);
          power = 15360 + ((random.nextInt() & 7) - 5) * (spread << 8);
        }else {
          maxPower = power2;
          power = 15360;
        }

        // Keeps maxPower at least 61 << 8 after the random error.
        if (maxPower < 15616) {
          maxPower = 15616;
        }
      }else {
        int power3 = 0;

        // Putt power is 61 plus the distance, 3 more under 10, and 90 past 35; hitCount 5 gives 69
        // << 8.
        if (hitCount > 35) {
          power3 = 90 << 8;
        }else {
          power3 = (hitCount + 61) << 8;

          if (hitCount < 10) {
            power3 += 3 << 8;
          }
        }
        maxPower = power3;
        power = 15360;
      }

      ballPosX = holeData[activeBall][1];
      ballHeight = 0;
      ballPosZ = holeData[activeBall][3];

      if (holeData[activeBall][8 + holeData[activeBall][4]] != 18) {
        playSound(0);
        launchShot(holeData[activeBall][8 + holeData[activeBall][4]], aimIndex, holeData[activeBall][5]);
      }else {
        playSound(4);
        startPutt(maxPower);
      }

      animFrame = 0;
      holeData[activeBall][0] = 2;
      viewMode = prevState;
      savedFlagA = flag;
      savedFlagB = chipping;
      lightX = state;
      lightY = savedLightY;
      // Runs after viewMode is restored so the zoom follows the restored mode.
      updateCamera();
      cursorState = 1;
      needsRedraw = true;
    }

    /**
     * Tiles the background image over the screen, shifting every other row
     * by half a tile.
     */
    private void drawBackground(Graphics g) {
      int repeat_x = backgroundImage.getWidth(); // Width of the image
      int repeat_y = backgroundImage.getHeight(); // Height of the image

      int image_x = 0;

      // Covers the 176 x 208 screen; on odd rows the first tile starts left of the edge.
      for (int screen_y = 0; screen_y < 208; screen_y += repeat_y) {
        for (int screen_x = -image_x; screen_x < 176; screen_x += repeat_x) {
          g.drawImage(backgroundImage, screen_x, screen_y, Graphics.TOP | Graphics.LEFT);
        }

        image_x ^= repeat_x >> 1; // Oscillate between 0 and repeat_x >> 1
      }
    }

    /**
     * Decodes a 4-bit paletted image: width and height, a 16-colour table,
     * then two pixels per byte. The size is stored in layerSizes[i] and
     * layerSizes[i + 2].
     */
    private short[] decodeLayer(byte[] encodedData, int offset, int i) {
      short[] colourTable = new short[16];
      // Width and height are little-endian 16-bit values; layerSizes keeps widths at 0 and 1 and
      // heights at 2 and 3, so i is 0 or 1.
      layerSizes[i] = (encodedData[0] & 0xff) | ((encodedData[1] & 0xff) << 8);
      layerSizes[i + 2] = (encodedData[2] & 0xff) | ((encodedData[3] & 0xff) << 8);

      int decodedLen = 0;

      decodedLen = layerSizes[i] * layerSizes[i + 2];

      short[] decodedPixels = new short[decodedLen];

      int pos = 0;
      int idx = 0;

      // Bytes 4-35 hold the 16 little-endian colours, and pixel data starts at byte 36.
      for (pos = 4, idx = 0; pos < 36; pos += 2) {
        colourTable[idx] = (short)((encodedData[pos] & 0xff) | ((encodedData[pos + 1] & 0xff) << 8));
        idx++;
      }

      idx = 0;
      pos = 0;

      while (pos < (layerSizes[i] * layerSizes[i + 2])) {
        // The low nibble is the left pixel of each pair and the high nibble the right.
        int index = (encodedData[36 + idx] & 0x0f);

        decodedPixels[pos] = colourTable[index];
        decodedPixels[pos + 1] = colourTable[(encodedData[36 + idx] & 0xff) >> 4];
        pos += 2;
        idx += 1;
      }

      return decodedPixels;
    }

    /**
     * Draws the scattered sprites: layer 0 projected into the lower half of
     * the screen, layer 1 scaled onto the map view.
     */
    private void drawSprites(Graphics g, int layer) {
      DirectGraphics dg = DirectUtils.getDirectGraphics(g);

      if (layer == 0) {
        int min_y = 208;
        int max_y = 104;
        int skipCount = 0;
        int old_x = 0;
        int screenY = 0;
        int old_y = 0;
        int loop_x = 0;
        int angle2 = angle & 255;

        // points holds x, z pairs, so clubChoice counts coordinates, two per sprite.
        for (int loop_y = 0; loop_y < clubChoice; loop_y += 2) {
          int spriteWorldX = points[loop_y + 0];
          int spriteWorldZ = points[loop_y + 1];
          int dx = spriteWorldX - (cameraX >> 16);
          int prevY = screenY;
          int dz = spriteWorldZ - (cameraY >> 16);

          // Rotates the offset by the view angle: screenX runs across the view and viewDistance
          // along it, pushed 100 units ahead.
          int screenX = (-dx * sinTable[(angle2 + 64) & 255] + dz
             * sinTable[angle2]) >> 16;
          int viewDistance = ((dx * sinTable[angle2]
             + dz * sinTable[(angle2 + 64) & 255]) >> 16) + 100;
          screenY = ((viewDistance * 128) >> 8) + (prevY >> 16) - 30;

          int justsowecan = (viewDistance * 221) >> 8;

          if (justsowecan > 10) {
            // Perspective divide about the screen centre at x 88; depths of 10 or less skip it and
            // are culled below.
            screenX = ((screenX * 176) / justsowecan) + 88;
            screenY = 208 - ((screenY * 176) / justsowecan);
          }

          if ((screenY < 104)
            || (screenY >= 208)
            || (screenX < 0)
            || (screenX >= 176)
            || (justsowecan <= 30)) {
            // skipCount keeps screenPoints packed with only the visible sprites.
            skipCount += 2;
          }else {
            screenPoints[loop_y + 0 - skipCount] = screenX;
            screenPoints[loop_y + 1 - skipCount] = screenY;

            // Depth per screen row; the last sprite on a row sets the size for every sprite on it.
            fileOffsets[screenY] = justsowecan;

            if (screenY < min_y) {
              min_y = screenY;
            }

            if (screenY > max_y) {
              max_y = screenY;
            }
          }
        }

        int spriteHeight = 10;

        // Draw row by row from the top so nearer sprites cover farther ones.
        for (int pass_y = min_y; pass_y <= max_y; pass_y++) {
          if (fileOffsets[pass_y] != 0) {
            // 11264 / 1760 is 6.4 per depth unit: depth 40 gives 256, native size; depth 80 gives
            // 512, half size.
            scaleLayer((11264 * fileOffsets[pass_y])
              / (spriteHeight * 176), layer);

            int half_w = layerScaled[0] >> 1;
            // Anchored at the bottom centre: the sprite is drawn a full height above its point.
            int half_h = layerScaled[2];

            for (int sprite = 0; sprite < (clubChoice - skipCount); sprite += 2) {
              if (screenPoints[sprite + 1] == pass_y) {

                // 4444 is the 16-bit ARGB 4444 format of the decoded pixels, with alpha honoured.
                dg.drawPixels(edgeTable, true, 0,
                  layerScaled[layer], (screenPoints[sprite + 0]
                     - half_w), (screenPoints[sprite + 1]
                       - half_h), layerScaled[layer],
                  layerScaled[layer + 2], 0, 4444);
              }
            }
          }
        }
      }else {
        // closeZoom / scale truncates; with scale above closeZoom it is 0, and scaleLayer falls
        // back to 1/16 size.
        scaleLayer(((closeZoom) / scale)
          << 8, layer);

        int half_w = (layerScaled[1] >> 1);

        int half_h = (layerScaled[3] >> 1);

        for (int sprite = 0; sprite < clubChoice; sprite += 2) {
          int spriteScreenX = (((points[sprite + 0]
            - (cameraX >> 16)) * scale) >> 8);
          int spriteScreenY = (((points[sprite + 1]
            - (cameraY >> 16)) * scale) >> 8);

          spriteScreenX -= half_w;
          spriteScreenY -= half_h;

          if ((spriteScreenX <= -layerScaled[1])
            || (spriteScreenX >= 176)
            || (spriteScreenY <= -layerScaled[3])
            || (spriteScreenY >= 208)) {
          } else {
            dg.drawPixels(edgeTable, true, 0,
              layerScaled[layer], spriteScreenX, spriteScreenY,
              layerScaled[layer],
              layerScaled[layer + 2], 0, 4444);
          }
        }
      }
    }

    /**
     * Rescales sprite layer index by scaleFactor (8.8 fixed point) into
     * edgeTable; the new size goes to layerScaled.
     */
    private void scaleLayer(int scaleFactor, int index) {

      // Halving the factor draws layer 1 at twice its size (256 becomes 128), and the cap holds it
      // to at least 1/16 size.
      if (index == 1) {
        scaleFactor -= scaleFactor >> 1;
      }

      if ((index == 1) && (scaleFactor > (1 << 12))) {
        scaleFactor = (1 << 12);
      }

      // A zero or negative factor falls back to 1/16 size and avoids dividing by zero.
      if (scaleFactor <= 0) {
        scaleFactor = (1 << 12);
      }

      layerScaled[index] = ((layerSizes[index]) << 8)
        / scaleFactor;
      layerScaled[index + 2] = ((layerSizes[index + 2])
        << 8) / scaleFactor;

      int x = 0;
      int y = 0;

      // Nearest-neighbour sampling, stepping through the source by scaleFactor in 8.8 fixed point.
      for (int sprite_y = 0; sprite_y < layerScaled[index + 2]; sprite_y++) {
        int line = (y >> 8);
        int row = line * layerSizes[index];
        int spriteRow = sprite_y * layerScaled[index];

        x = 0;

        for (int screen_x = 0; screen_x < layerScaled[index]; screen_x++) {
          int pos = x >> 8;

          if (index == 0) {
            // edgeTable is shared by both layers and holds only the last scaled sprite, with row
            // stride layerScaled[index].
            edgeTable[screen_x + spriteRow] = buffer[pos + row];
          }else if (index == 1) {
            edgeTable[screen_x + spriteRow] = layer1Pixels[pos + row];
          }

          x += scaleFactor;
        }

        y += scaleFactor;
      }
    }

    /**
     * Scatters sprite points pseudo-randomly over the spans of each dirty row.
     */
    private void buildPoints() {
      int minX = 0;
      long seed = 860084818L;
      int y = 0;

      // The dirty range is clamped to screen rows 0-207.
      if (dirtyTop < 0) {
        y = 0;
      }else {
        y = dirtyTop;
      }

      if (dirtyBottom > 208) {
        minX = 208;
      }else {
        minX = dirtyBottom;
      }

      for (; y < minX; y++) {
        // Spans come from popSpanX as start and end pairs, so a row needs at least two entries.
        if ((rowCounts[y]) > 1) {
          for (;;) {
            int i1 = popSpanX(y);

            int j1 = popSpanX(y);

            // -1 from either pop ends the row.
            if ((i1 == -1) || (j1 == -1))
              break;

            for (int k1 = i1; k1 < j1; k1++) {
              // The starting seed is fixed for each call, so the same spans give the same scatter
              // on every rebuild.
              seed = (1103515245 * seed + 12345);
              seed &= 0xffffffff;
              int i = 90;

              // About one pixel in 90 gets a sprite; no point is added once clubChoice reaches
              // 599, and the two slots after the last point take the -1 terminator.
              if ((clubChoice < 599) && ((seed >> 3) % i == 0)) {
                points[clubChoice + 0] = k1;
                points[clubChoice + 1] = y;
                clubChoice += 2;
              }
            }
          }
        }

        rowCounts[y] = 0;
      }

      // Empties the dirty range so the next marked row sets both ends.
      dirtyTop = 0x7FFFFFFF;
      dirtyBottom = -1;

      points[clubChoice + 0] = -1;
      points[clubChoice + 1] = -1;
      clubIndex = 1;
      // Sized to the current point list; fileOffsets starts all zero, one entry per screen row.
      screenPoints = new int[clubChoice];
      fileOffsets = new int[208];
    }

    /**
     * Wraps the text stored at offset in menuData to lines narrower than 170
     * pixels. The line lengths go to itemValues (-1 after a newline), their
     * count to frameCount.
     */
    private void wrapText(Font font, int offset) {
      // The text is prefixed by its little-endian 16-bit length.
      int w = (menuData[offset + 0] & 0xff) | ((menuData[offset + 1] & 0xff) << 8);
      offset += 2;

      int i = 0;
      int j = 0;
      int k = -1;
      int l = 0;
      int line_count = 0;
      int remaining_space = 0;

      for (l = 0; l < w; l++) {
        char currentChar = (char)(menuData[offset + l] & 0xff);
        // Widths are measured on the chars before l; at a space, k remembers the last break that
        // still fits.
        if (l == (w - 1)) {
          i = font.charsWidth(textChars, 0, l - j);

          if (i >= 170) {
            remaining_space = 1;
          }
        }else if (currentChar == 32) {
          i = font.charsWidth(textChars, 0, l - j);

          if (i < 170) {
            k = l;
          }else {
            remaining_space = 1;
          }
        }

        // A newline ends the line and adds a -1 entry after it.
        if (currentChar == 10) {
          itemValues[line_count] = l - j;
          line_count++;
          itemValues[line_count] = -1;
          line_count++;
          j = l + 1;
          k = -1;
        } else {
          // textChars holds only the current line, at most 256 chars.
          textChars[l - j] = currentChar;
          if (remaining_space != 0) {
            if (k == -1) {
              // No space to break at: cut the word where it still fits.
              for (; font.charsWidth(textChars, 0, l - j + 1) >= 170; l--) {
              }

              k = l;
            }
            // The broken line keeps its trailing space, and l = k makes the loop resume right
            // after it.
            itemValues[line_count] = k - j + 1;
            j = k + 1;
            l = k;
            line_count++;
            k = -1;
            remaining_space = 0;
          }
        }
      }
      // Text after the last break forms the final line.
      if ((w - j) > 0) {
        itemValues[line_count] = w - j;
        line_count++;
      }

      frameCount = line_count;
    }

    private void loadResources() {
      menuWidths = new int[6];
      textChars = new char[256];
      itemValues = new int[100];
      try {
        menuData = readBytes("menu.bin", 2896);
      } catch (Exception ex) {
      }
    }

  }
}
