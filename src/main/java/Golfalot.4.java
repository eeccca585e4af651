import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class Golfalot extends MIDlet {
    private GameCanvas canvas = new GameCanvas();

    class GameCanvas extends FullCanvas implements Runnable {

        private Image backImage;
        private int[][] players;
        private int[] sinTable;
        private int zoom;
        private int closeZoom;
        private int cameraX;
        private int cameraY;
        private int viewAngle;
        private int viewMode;
        private int ballX;
        private int ballY;
        private int power;
        private int maxPower;
        private int powerStep;
        private int swingState;
        private Font font;
        private int state;
        private int counter;
        private int windAngle;
        private int windSpeed;
        private int slopeAngle;
        private int slope;
        private int[][] scores;
        private int[] concededBy;
        private int gameMode;
        private int[] pin;
        private int[] guidePoints;
        private int roundComplete;
        private int scorePageStart;
        private int currentPlayer;
        private int currentHole;
        private int[] pars;
        private int frame;
        private short[] shortData;
        private int lastScoredHole;
        private int[] totals;

        /**
         * Draws the direction arrow and its value.
         * In camera mode (viewMode == 1) the arrow is projected using the view angle;
         * otherwise it is drawn flat.
         *
         * @param g     canvas graphics
         * @param topY  y-offset of the indicator
         */
        private void drawAimIndicator(Graphics g, int topY) {
            int[] xs = { 0, 0, 0, 0 };
            int[] ys = { 0, 0, 0, 0 };

            int[] baseXs = { -7, 6, 1, 6 };
            int[] baseYs = { 0, 5, 0, -5 };

            int angle256;
            if (zoom == closeZoom) {
                // Adding 64, a quarter of the 256-step circle, and negating turns the angle into
                // the arrow's screen direction; the mask keeps it in 0..255. Close zoom shows
                // slope, other zooms show wind.
                angle256 = -(slopeAngle + 64) & 0xFF;
            } else {
                angle256 = -(windAngle + 64) & 0xFF;
            }

            if (viewMode == 1) {
                int dir = (angle256 + viewAngle) & 0xFF;
                for (int i = 0; i < 4; i++) {
                    // sinTable[(a + 64) & 0xFF] is the cosine; products carry 16 fraction bits,
                    // removed by >> 16.
                    int rx = (-baseXs[i] * sinTable[(dir + 64) & 0xFF] + baseYs[i] * sinTable[dir]) >> 16;
                    int depth = (baseXs[i] * sinTable[dir] + baseYs[i] * sinTable[(dir + 64) & 0xFF]) >> 16;
                    // 181/256 is about 0.707, foreshortening depth as if seen at 45 degrees; the
                    // same value plus 100 is the perspective divisor.
                    int ry = (depth * 181) >> 8;
                    int perspFactor = ((depth * 181) >> 8) + 100;
                    // Points whose divisor is 10 or less keep their rotated, unprojected values,
                    // which avoids dividing by zero or near zero.
                    if (perspFactor > 10) {
                        // The arrow is centred at x 150, just left of the value drawn at x 160.
                        rx = rx * 176 / perspFactor + 148 + 2;
                        ry = 0 - ry * 176 / perspFactor + 4 + topY;
                    }
                    xs[i] = rx;
                    ys[i] = ry;
                }
            } else {
                for (int i = 0; i < 4; i++) {
                    // Adding 32768 before >> 16 rounds to the nearest pixel instead of toward
                    // negative infinity.
                    xs[i] = ((baseXs[i] * sinTable[(angle256 + 64) & 0xFF]
                            + baseYs[i] * sinTable[angle256 & 0xFF] + 32768) >> 16) + 148 + 2;
                    ys[i] = ((baseXs[i] * sinTable[angle256 & 0xFF]
                            - baseYs[i] * sinTable[(angle256 + 64) & 0xFF] + 32768) >> 16) + 4 + topY;
                }
            }

            g.setClip(0, 0, 176, 208);
            g.setFont(font);
            g.setColor(0xFFFFFF);

            // Converts a 256-step angle to degrees, e.g. slope 64 gives 90 and 32 gives 45.
            int displayVal = slope * 360 >> 8;
            if (zoom == closeZoom) {
                g.drawString("" + displayVal, 160, topY, Graphics.TOP | Graphics.LEFT);
                g.setColor(0xFE00);
            } else {
                g.drawString("" + windSpeed, 160, topY, Graphics.TOP | Graphics.LEFT);
                g.setColor(0x19FFF1);
            }

            drawPolygon(g, xs, ys, 4, 1);
        }

        /**
         * Draws the ball marker.
         * In top-down mode draws a filled circle; in camera mode draws a pole with a
         * flag, as long as the current player's first state value is 0.
         *
         * @param g  canvas graphics
         */
        private void drawBallMarker(Graphics g) {
            if (this.viewMode == 0) {
                // The subtraction happens before >> 8, since - binds tighter than shifts; zoom
                // then acts as a 16.16 scale factor.
                int px = ((ballX - this.cameraX >> 8) * this.zoom) >> 16;
                int py = ((ballY - this.cameraY >> 8) * this.zoom) >> 16;
                int size = (this.zoom * 3) >> 8;
                // The dot never shrinks below 3 pixels at low zoom.
                if (size < 3) {
                    size = 3;
                }
                g.setColor(0x000000);
                g.fillArc(px - (size >> 1), py - (size >> 1), size, size, 0, 360);
            } else if (this.players[this.currentPlayer][0] == 0) {
                int angle = this.viewAngle & 0xFF;
                int ballZ = 0;
                // Camera offsets are 16.16; >> 16 keeps whole world units.
                int worldX = this.ballX - this.cameraX >> 16;
                int worldY = this.ballY - this.cameraY >> 16;

                int rx = (-worldX * this.sinTable[(angle + 64) & 0xFF] + worldY * this.sinTable[angle]) >> 16;
                int z = ((worldX * this.sinTable[angle] + worldY * this.sinTable[(angle + 64) & 0xFF]) >> 16) + 100;
                int height = ((z * 128) >> 8) + (ballZ >> 16) - 30;

                // 221/256 is about 0.86. The > 10 test guards the divisions by zPersp and 300 /
                // (zPersp >> 2), whose divisor is then at least 2.
                int zPersp = (z * 221) >> 8;
                if (zPersp > 10) {
                    int sx = rx * 176 / zPersp + 88;
                    int sy = 208 - height * 176 / zPersp;
                    int sz = 300 / (zPersp >> 2);
                    if (sz < 0) {
                        sz = -sz;
                    }
                    g.setColor(0xFFFFFF);
                    g.fillRect(sx, sy - sz, 1, sz);
                    g.setColor(0xFF0000);
                    // Flag size follows the pole height: sz 15 gives a 6x5 flag, sz 3 gives 3x2.
                    g.fillRect(sx, sy - sz, 6 - (15 - sz >> 2), 5 - (15 - sz >> 2));
                }
            }
        }

        /**
         * Searches, alternately to either side of the pin/ball line, for the nearest
         * point where getPixel returns 1: one around the pin (guidePoints[0..1]) and
         * one around the ball (guidePoints[2..3]). A point not found within 128 steps
         * is -1. Holes with a par of 3 or less get -1 for all four values.
         */
        private void findShotBounds() {
            int colorL, colorR;
            int vx, vy, edgeVx, edgeVy;
            int direction, side, sideSign;
            int scanDist = 216;

            int[] edgeColors = { 0, 0 };

            // Only holes with a par above 3 get guide points; shorter holes get -1 for all four
            // values.
            if (this.pars[this.currentHole] > 3) {
                direction = this.terrainAt(this.pin[0], this.pin[1]);
                side = 1;
                sideSign = 1;
                // Positions are 16.16 fixed point and sinTable entries are scaled by 65536, so
                // this point lies 216 whole units from the pin; the terrainAt value is read as a
                // 256-step angle.
                vx = this.pin[0] + (this.sinTable[direction & 0xFF] * scanDist);
                vy = this.pin[1] + (this.sinTable[(direction + 64) & 0xFF] * scanDist);
                colorR = this.getPixel(vx, vy);
                // Sample offsets alternate around the starting direction: sideSign 1, 2, 3, 4
                // gives offsets -1, +1, -2, +2 steps of the 256-step circle, so the nearest match
                // on either side is found first.
                while (colorR != 1 && edgeColors[sideSign & side] != 1) {
                    int offset = sideSign >> 1;
                    if ((sideSign & side) == 1) {
                        offset = -(sideSign + 1 >> 1);
                    }
                    int dir2 = direction + offset & 0xFF;
                    vx = this.pin[0] + (this.sinTable[dir2 & 0xFF] * scanDist);
                    vy = this.pin[1] + (this.sinTable[(dir2 + 64) & 0xFF] * scanDist);
                    edgeColors[sideSign & side] = colorR;
                    colorR = this.getPixel(vx, vy);
                    sideSign++;
                    // After 128 samples, about 64 steps to each side, the search gives up and
                    // stores -1 for both coordinates.
                    if (sideSign > 128) {
                        vx = -1;
                        vy = -1;
                        break;
                    }
                }
                this.guidePoints[0] = vx;
                this.guidePoints[1] = vy;

                int rightDir = -direction & 0xFF;
                scanDist = 86;
                side = 1;
                sideSign = 1;
                edgeColors[0] = 0;
                edgeColors[1] = 0;
                // The ball search uses 86 units and subtracts, so it samples opposite the scan
                // direction.
                edgeVx = this.ballX - (this.sinTable[rightDir & 0xFF] * scanDist);
                edgeVy = this.ballY - (this.sinTable[(rightDir + 64) & 0xFF] * scanDist);
                colorL = this.getPixel(edgeVx, edgeVy);
                while (colorL != 1 && edgeColors[sideSign & side] != 1) {
                    int offset = sideSign >> 1;
                    if ((sideSign & side) == 1) {
                        offset = -(sideSign + 1 >> 1);
                    }
                    int dir2 = direction + offset & 0xFF;
                    edgeVx = this.ballX - (this.sinTable[dir2 & 0xFF] * scanDist);
                    edgeVy = this.ballY - (this.sinTable[(dir2 + 64) & 0xFF] * scanDist);
                    edgeColors[sideSign & side] = colorL;
                    colorL = this.getPixel(edgeVx, edgeVy);
                    sideSign++;
                    if (sideSign > 128) {
                        edgeVx = -1;
                        edgeVy = -1;
                        break;
                    }
                }
                this.guidePoints[2] = edgeVx;
                this.guidePoints[3] = edgeVy;
            } else {
                this.guidePoints[0] = this.guidePoints[1] = -1;
                this.guidePoints[2] = this.guidePoints[3] = -1;
            }
        }

        /**
         * Advances the swing state machine.
         * swingState=0: start the swing with the power rising.
         * swingState=1: record the power and let it fall, slowly when the current
         * player's value is 18.
         * swingState=3: stop the power.
         */
        private void advanceSwingState() {
            // Any other state, including 4, leaves every field unchanged.
            switch (this.swingState) {
                case 0:
                    this.power = 0x3C00;
                    // -1 marks that no power has been recorded yet.
                    this.maxPower = -1;
                    this.powerStep = 1;
                    this.swingState = 1;
                    break;
                case 1:
                    // The press records the current power, then the bar falls, slowly when the
                    // player entry at index 8 plus the value at index 4 is 18.
                    this.maxPower = this.power;
                    int ballTerrain = this.players[this.currentPlayer][8 + this.players[this.currentPlayer][4]];
                    if (ballTerrain == 18) {
                        this.powerStep = -1;
                    } else {
                        this.powerStep = -2400;
                    }
                    this.swingState = 3;
                    break;
                case 3:
                    this.powerStep = 0;
                    this.swingState = 4;
                    break;
            }
        }

        /**
         * Resets the swing power/animation state to idle.
         */
        private void resetSwing() {
            // power and maxPower keep their last values.
            this.powerStep = 0;
            this.swingState = 0;
        }

        /**
         * Advances the power bar each game tick.
         * @param delta  elapsed time units
         */
        private void updateSwingPower(int delta) {
            if (this.powerStep != 0) {
                this.power += this.powerStep * delta;
            }
            // Power is kept within 0x3C00..0x5400 (15360..21504). Reaching the top without a press
            // records the cap as maxPower and forces the falling state.
            if (this.power > 0x5400) {
                this.power = 0x5400;
                if (this.maxPower == -1) {
                    this.maxPower = this.power;
                }
                this.powerStep = -1;
                this.swingState = 3;
            }
            // From state 3 this stops the bar; if power is below the minimum while swingState is
            // 0, this call starts a new swing.
            if (this.power < 0x3C00) {
                this.power = 0x3C00;
                this.advanceSwingState();
            }
        }

        /**
         * Draws a rotated marker that is pushed back and followed by one chevron
         * per 1024 units of power above the minimum.
         *
         * @param g        canvas graphics
         * @param angle    256-base angle of the marker
         * @param power    power value; the minimum is 0x3C00
         * @param screenX  screen x position
         * @param screenY  screen y position
         */
        private void drawFlag(Graphics g, int angle, int power, int screenX, int screenY) {
            int[] xs = { -2, 2, -2 };
            int[] ys = { -3, 0, 3 };
            int[] xsClip = { 0, 0, 0 };
            int[] ysClip = { 0, 0, 0 };
            int[] bodyXs = { -3, -7, -7, -3 };
            int[] bodyYs = { 6, 6, -6, -6 };

            int sinA = this.sinTable[angle & 0xFF];
            int cosA = this.sinTable[(angle + 64) & 0xFF];

            int depthOffset = power - 0x3C00;

            g.setColor(0xA45022);

            for (int i = 0; i < 4; i++) {
                int x = bodyXs[i];
                int y = bodyYs[i];
                // The body is pushed back by depthOffset >> 8 pixels along the marker's direction.
                // With power held in 0x3C00..0x5400 by updateSwingPower that is 0..24 pixels, e.g.
                // power 0x4400 gives depthOffset 2048, an 8-pixel push and two chevrons.
                bodyXs[i] = ((x * sinA + y * cosA - (depthOffset >> 8) * sinA) >> 16) + screenX;
                bodyYs[i] = ((x * cosA - y * sinA - (depthOffset >> 8) * cosA) >> 16) + screenY;
            }

            // Between 257 and 1023 the test passes but no chevron is drawn, since a strand needs a
            // full 1024.
            if (depthOffset > 256) {
                int strands = depthOffset / 1024;

                // Rotated chevron in 16.16 fixed point
                for (int i = 0; i < 3; i++) {
                    int x = xs[i];
                    int y = ys[i];
                    // Chevron points stay in 16.16 so each strand's 4-pixel step along the
                    // direction is added before a single shift.
                    xs[i] = x * sinA + y * cosA + (screenX << 16);
                    ys[i] = x * cosA - y * sinA + (screenY << 16);
                }

                for (int i = 0; i < strands; i++) {
                    for (int k = 0; k < 3; k++) {
                        // The shift applies to the whole difference, as subtraction binds tighter
                        // than >>.
                        xsClip[k] = xs[k] - (i + 1) * 4 * sinA >> 16;
                        ysClip[k] = ys[k] - (i + 1) * 4 * cosA >> 16;
                    }
                    drawPolygon(g, xsClip, ysClip, 3, 0);
                }
            }

            // The body is drawn last so it sits on top of the chevrons.
            drawPolygon(g, bodyXs, bodyYs, 4, 0);
        }

        /**
         * Draws the scoreboard for holes 1-9 or 10-18.
         */
        private void drawScoreboard(Graphics g) {
            int r;
            int total = 0;
            int includeLast = 0;
            if (this.currentHole == 17 && this.roundComplete == 1) {
                includeLast = 1;
            }
            int holeX = 22;
            int parX = holeX + 44;
            int scoreX = parX + 44;
            int roundX = scoreX + 44;
            // Half the width of "0" or "00" shifts anchored numbers so their digits sit near the
            // column centre.
            int zeroW3 = this.font.stringWidth("0") / 2;
            int zeroW00 = this.font.stringWidth("00") / 2;
            g.setColor(0x45);
            g.fillRect(0, 0, 176, 208);
            g.setFont(this.font);
            int h = 16;

            // The header row appears on the front nine and always in modes 2 and 3; r then starts
            // at 1 so hole rows sit under it.
            if (this.scorePageStart != 1 && this.gameMode != 2 && this.gameMode != 3) {
                r = 0;
            } else {
                g.setColor(0xFFFFFF);
                g.drawString("Hole", holeX, 0, Graphics.TOP | Graphics.HCENTER);
                g.drawString("Par", parX, 0, Graphics.TOP | Graphics.HCENTER);
                g.drawString("Score", scoreX, 0, Graphics.TOP | Graphics.HCENTER);
                g.drawString("Round", roundX, 0, Graphics.TOP | Graphics.HCENTER);
                r = 1;
            }

            // On the back nine the front nine's result is summed first so the running column
            // carries on from hole 9.
            if (this.scorePageStart == 10) {
                for (int k = 0; k < 9; k++) {
                    if ((this.gameMode != 1) && (this.gameMode != 4)) {
                        // Same hole rule as computeScoreDiff: concededBy 0 gives the hole to the
                        // second player, 1 to the first.
                        if (((this.scores[0][k] > this.scores[1][k]) && this.concededBy[k] != 1) || this.concededBy[k] == 0) {
                            total++;
                        } else if (((this.scores[0][k] < this.scores[1][k]) && this.concededBy[k] != 0) || this.concededBy[k] == 1) {
                            total--;
                        }
                    } else {
                        total += this.scores[0][k] - this.pars[k];
                    }
                }
            }

            // Indices 0..2 hold values for the shown page and 3..5 the whole round, so h3 * 3
            // below picks the row: par, first-column figure, second-column figure. In modes 2 and
            // 3 the first-column figure counts holes won by the first player and the second-column
            // figure those won by the second.
            for (int i = 0; i < 6; i++) {
                this.totals[i] = 0;
            }

            for (int i = 0; i < 18; i++) {
                this.totals[3] += this.pars[i];
                if ((this.gameMode != 1) && (this.gameMode != 4)) {
                    if (((this.scores[0][i] > this.scores[1][i]) && this.concededBy[i] != 1) || this.concededBy[i] == 0) {
                        this.totals[5]++;
                    } else if (((this.scores[0][i] < this.scores[1][i]) && this.concededBy[i] != 0) || this.concededBy[i] == 1) {
                        this.totals[4]++;
                    }
                } else {
                    this.totals[4] += this.scores[0][i];
                }
            }

            for (int hole = this.scorePageStart; hole < this.scorePageStart + 9; hole++) {
                if ((r & 1) == 1) {
                    g.setColor(0xA5);
                } else {
                    g.setColor(0x75);
                }

                g.fillRect(0, r * h - 1, 86, h);
                if ((r & 1) == 1) {
                    g.setGrayScale(240);
                } else {
                    g.setGrayScale(224);
                }
                g.fillRect(86, r * h - 1, 176, h);
                g.setColor(0xFFFFFF);
                g.drawString("" + hole, holeX + zeroW3, r * h, Graphics.TOP | Graphics.RIGHT);
                g.drawString("" + this.pars[hole - 1], parX - zeroW3, r * h, Graphics.TOP | Graphics.LEFT);
                this.totals[0] += this.pars[hole - 1];

                // Scores show only up to the hole being played; modes 2 and 3 further limit them
                // to lastScoredHole + 1.
                if (hole <= this.currentHole + 1) {
                    if ((this.gameMode != 2) && (this.gameMode != 3)) {
                        if ((this.gameMode == 1) || (this.gameMode == 4)) {
                            this.totals[1] += this.scores[0][hole - 1];
                            int holeScoreDiff = this.scores[0][hole - 1] - this.pars[hole - 1];
                            g.setColor(0);
                            g.drawString("" + this.scores[0][hole - 1], scoreX - zeroW3, r * h, Graphics.TOP | Graphics.LEFT);
                            // The running column covers finished holes only; includeLast adds the
                            // last hole once the round is complete.
                            if (hole - 1 < this.currentHole + includeLast) {
                                total += this.scores[0][hole - 1] - this.pars[hole - 1];
                                if (total > 0) {
                                    g.setColor(0);
                                    g.drawString("+" + total, roundX - zeroW3, r * h, Graphics.TOP | Graphics.LEFT);
                                } else if (total < 0) {
                                    g.setColor(0xDD0000);
                                    g.drawString("" + total, roundX - zeroW3, r * h, Graphics.TOP | Graphics.LEFT);
                                } else {
                                    g.setColor(0xDD00);
                                    g.drawString("Par", roundX, r * h, Graphics.TOP | Graphics.HCENTER);
                                }
                            }
                        }
                    } else if (hole <= this.lastScoredHole + 1) {
                        g.setColor(0);

                        if (this.concededBy[hole - 1] == 0) {
                            g.drawString("C", scoreX - 22, r * h, Graphics.TOP | Graphics.LEFT);
                        } else {
                            g.drawString("" + this.scores[0][hole - 1], scoreX - 22, r * h, Graphics.TOP | Graphics.LEFT);
                        }

                        g.setColor(0xDD0000);

                        if (this.concededBy[hole - 1] == 1) {
                            g.drawString("C", scoreX + 22, r * h, Graphics.TOP | Graphics.RIGHT);
                        } else {
                            g.drawString("" + this.scores[1][hole - 1], scoreX + 22, r * h, Graphics.TOP | Graphics.RIGHT);
                        }

                        if (((this.scores[0][hole - 1] > this.scores[1][hole - 1]) && this.concededBy[hole - 1] != 1) || this.concededBy[hole - 1] == 0) {
                            this.totals[2]++;
                            total++;
                        } else if (((this.scores[0][hole - 1] < this.scores[1][hole - 1]) && this.concededBy[hole - 1] != 0) || this.concededBy[hole - 1] == 1) {
                            this.totals[1]++;
                            total--;
                        }

                        if (hole - 1 < (this.currentHole + includeLast)) {
                            if (total > 0) {
                                // Red, the second player's column colour, marks a lead by the
                                // second player; black marks a lead by the first.
                                g.setColor(0xDD0000);
                                g.drawString("" + total + "Up", roundX - zeroW00, r * h, Graphics.TOP | Graphics.LEFT);
                            } else if (total < 0) {
                                g.setColor(0);
                                g.drawString("" + -total + "Up", roundX - zeroW00, r * h, Graphics.TOP | Graphics.LEFT);
                            } else {
                                g.setColor(0xDD00);
                                g.drawString("AS", roundX, r * h, Graphics.TOP | Graphics.HCENTER);
                            }
                        }
                    }
                }

                r++;
            }

            int lineRows;
            if ((this.gameMode != 1) && (this.gameMode != 4)) {
                lineRows = 10;
            } else {
                for (int h3 = 0; h3 < 2; h3++) {
                    // The "Tot" row is added only on the back nine.
                    if ((h3 == 0) || ((h3 == 1) && (this.scorePageStart == 10))) {
                        if ((r & 1) == 1) {
                            g.setColor(0xA5);
                        } else {
                            g.setColor(0x75);
                        }
                        g.fillRect(0, r * h - 1, 86, h);

                        if ((r & 1) == 1) {
                            g.setGrayScale(240);
                        } else {
                            g.setGrayScale(224);
                        }
                        g.fillRect(86, r * h - 1, 176, h);
                        g.setGrayScale(255);

                        if (h3 == 1) {
                            g.drawString("Tot", holeX, r * h, Graphics.TOP | Graphics.HCENTER);
                        } else if (this.scorePageStart == 10) {
                            g.drawString("In", holeX, r * h, Graphics.TOP | Graphics.HCENTER);
                        } else {
                            g.drawString("Out", holeX, r * h, Graphics.TOP | Graphics.HCENTER);
                        }

                        g.setGrayScale(255);
                        g.drawString("" + this.totals[h3 * 3], parX - zeroW3, r * h, Graphics.TOP | Graphics.LEFT);

                        // Summary figures appear only once the page is played: the front page when
                        // currentHole is 9 or more, the back page when the round is complete.
                        if (this.scorePageStart + 8 - 1 < (this.currentHole + includeLast)) {
                            if ((this.gameMode != 2) && (this.gameMode != 3)) {
                                int w3 = this.totals[1 + h3 * 3] - this.totals[0 + h3 * 3];
                                g.setColor(0);
                                g.drawString("" + this.totals[1 + h3 * 3], scoreX - zeroW3, r * h, Graphics.TOP | Graphics.LEFT);
                                if (w3 > 0) {
                                    g.setColor(0);
                                    g.drawString("+" + w3, roundX - zeroW3, r * h, Graphics.TOP | Graphics.LEFT);
                                } else if (w3 < 0) {
                                    g.setColor(0xDD0000);
                                    g.drawString("" + w3, roundX - zeroW3, r * h, Graphics.TOP | Graphics.LEFT);
                                } else {
                                    g.setColor(0xDD00);
                                    g.drawString("Par", roundX, r * h, Graphics.TOP | Graphics.HCENTER);
                                }
                            } else {
                                g.setColor(0);
                                g.drawString("" + this.totals[1 + h3 * 3], scoreX - 22, r * h, Graphics.TOP | Graphics.LEFT);
                                g.setColor(0xDD0000);
                                g.drawString("" + this.totals[2 + h3 * 3], scoreX + 22, r * h, Graphics.TOP | Graphics.RIGHT);
                                int w = this.totals[2 + h3 * 3] - this.totals[1 + h3 * 3];
                                if (w > 0) {
                                    g.setColor(0xDD0000);
                                    g.drawString("" + w + "Up", roundX - zeroW00, r * h, Graphics.TOP | Graphics.LEFT);
                                } else if (w < 0) {
                                    g.setColor(0);
                                    g.drawString("" + -w + "Up", roundX - zeroW00, r * h, Graphics.TOP | Graphics.LEFT);
                                } else {
                                    g.setColor(0xDD00);
                                    g.drawString("AS", roundX, r * h, Graphics.TOP | Graphics.HCENTER);
                                }
                            }
                        }
                    }
                    r++;
                }
                lineRows = 11;
            }

            int y;
            if (this.scorePageStart == 1) {
                y = h - 1;
            } else {
                y = 0;
            }

            g.setColor(0xFF);

            // Lines span 10 rows of 16 pixels in modes 2 and 3 and 11 rows otherwise; on the front
            // nine they start at y 15, below the header.
            g.drawLine(44, y, 44, lineRows * h - 1);
            g.drawLine(86, y, 86, lineRows * h - 1);
            g.setGrayScale(255);
            g.drawLine(133, y, 133, lineRows * h - 1);
            g.setGrayScale(255);
            g.setFont(this.font);
            g.drawString("Next", 4, 193, Graphics.TOP | Graphics.LEFT);

            if ((this.currentHole == 17) && (this.roundComplete == 1)) {
                g.drawString("Continue", 172, 193, Graphics.TOP | Graphics.RIGHT);
            } else {
                g.drawString("Back", 172, 193, Graphics.TOP | Graphics.RIGHT);
            }
        }

        /**
         * Computes the current score differential.
         *
         * @param holeCount number of holes to include
         * @return strokes over par in modes 1 and 4; otherwise holes won by the
         *         second player minus holes won by the first
         */
        private int computeScoreDiff(int holeCount) {
            int diff = 0;

            // Holes are counted from index 0; holeCount applies as given in modes 1 and 4.
            if ((this.gameMode == 1) || (this.gameMode == 4)) {
                for (int i = 0; i < holeCount; i++) {
                    diff += this.scores[0][i] - this.pars[i];
                }
            } else {
                int limit = holeCount;
                if (this.currentHole == 17 && this.roundComplete == 1) {
                    limit = 18; // the round is over, count every hole
                }
                // Each hole counts +1 for the second player when scores[0] is higher or concededBy
                // is 0, and -1 when it is lower or concededBy is 1; halved holes add nothing.
                for (int i = 0; i < limit; i++) {
                    if (((this.scores[0][i] > this.scores[1][i]) && this.concededBy[i] != 1) || this.concededBy[i] == 0) {
                        diff++;
                    } else if (((this.scores[0][i] < this.scores[1][i]) && this.concededBy[i] != 0) || this.concededBy[i] == 1) {
                        diff--;
                    }
                }
            }

            return diff;
        }

    }
}
