import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class Golfalot extends MIDlet {
    private GameCanvas canvas = new GameCanvas();

    public void startApp() {
        Display.getDisplay(this).setCurrent(canvas);
        canvas.startThread();
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        Display.getDisplay(this).setCurrent(null);
    }

    /**
     * All sizes assume a 176x208 screen: the back buffer and the one-byte-per-pixel clearMask (176
     * * 208 = 36608) must change together
     */
    class GameCanvas extends FullCanvas implements Runnable {
        private volatile Thread gameThread;
        private boolean ready;
        private int keyState;
        private Image ballShadow;
        private Image backBuffer;
        private Image clubIcons;
        private Image backImage;
        private Image ballImage;
        private Image golfLogo;
        private Image logoImage;
        private Image skyImage;
        private Image arrowImage;
        private Image backgroundImage;
        private Image checkImage;
        private Graphics backGraphics;
        private Image cloudImage;
        private int[][] holeData;
        private int skyColor;
        private int bunkerCount;
        private int cachedFrame;
        private int rockCount;
        private int flowerCount;
        private int fairwayColor;
        private int backColor;
        private int[] matrixA;
        private int[] matrixB;
        private int[] matrixC;
        private int[] matrixD;
        private int[] ballPos;
        private short[][] holeData3;
        private int[] rowCounts;
        private int dirtyTop;
        private int dirtyBottom;
        private byte[] clearMask;
        private byte[] depthBuffer;
        private short[] holeData2;
        private int[] sinTable;
        private byte[] atanTable;
        private int scale;
        private int bunkerTotal;
        private int baseScale;
        private int closeZoom;
        private int fullZoom;
        private int aimMode;
        private int cameraX;
        private int cameraY;
        private int screenOffsetX;
        private int angle;
        private int viewMode;
        private int targetX;
        private int targetY;
        private int power;
        private int maxPower;
        private int powerStep;
        private int elapsed;
        private int aimAngle;
        private boolean needsRedraw;
        private Font buttonFont;
        private Font labelFont;
        private byte[] menuData;
        private char[] textChars;
        private int[] menuWidths;
        private int firstItem;
        private int pendingAction;
        private int hitCount;
        private int holeCount;
        private int scrollOffset;
        private int prevState;
        private int holeIndex;
        private int courseIndex;
        private int seed;
        private int altAngle;
        private int par;
        private int aimAngle3;
        private int cameraPitch;
        private int viewAngle;
        private int pinOffset;
        private int clubMask;
        private int[][] course;
        private int[] holeParAdjust;
        private int delayFrames;
        private int nextState;
        private int gameMode;
        private int[] aimVector;
        private int[] pinPosition;
        private byte[] clubPowers;
        private int[] clubRanges;
        private String[] clubLabels;
        private String[] menuLabels;
        private int frameTimer;
        private int menuState;
        private int aimDx;
        private int aimDy;
        private int audioLevel;
        private int pageStart;
        private int activeBall;
        private int savedFlagA;
        private int savedFlagB;
        private int lightX;
        private int lightY;
        private int aimIndex;
        private int currentHole2;
        private int optionFlags;
        private int frameTimer2;
        private int[] menuItems;
        private int resultIndex;
        private int bounceCount;
        private int ballLandX;
        private int ballLandY;
        private int cursorState;
        private int bufferWidth;
        private int bufferHeight;
        private int holeLength;
        private int[] parTable;
        private int bestFlag;
        private int finishedMask;
        private int ballKind;
        private int holeShapeIndex;
        private int helpMode;
        private int checksum;
        private int lastHoleTick;
        private int courseCount;
        private int bestScore;
        private int forfeitFlag;
        private int freshGame;
        private int hitScore;
        private int ballCount;
        private int savedMask;
        private short[] buffer;
        private short[] layer1Pixels;
        private int[] layerSizes;
        private int[] layerScaled;
        private int clubChoice;
        private int clubIndex;
        private int frameCount;
        private int[] itemValues;
        private int rollTimer;
        private Random random;
        private int currentHole;
        private int menuSize;
        private boolean painting;
        private int[] holeStatus;
        private Sound[] sounds;
        private int currentSound;
        private int soundStartTime;
        private int[] soundDurations;
        private byte[] swingSound;
        private byte[] holeInSound;
        private byte[] cheerSound;
        private byte[] clapSound;
        private byte[] puttSound;
        private int[] points;
        private int[] screenPoints;
        private int[] fileOffsets;
        private short[] edgeTable;
        private int[] holeSizes;
        private int angularSpeed;
        private int hazardAngle;
        private int cameraZoom;
        private int accelX;
        private int ballGravity;
        private int accelZ;
        private int ballPosX;
        private int ballHeight;
        private int ballPosZ;
        private int drawY;
        private int frameCounter;
        private int ballVelocityX;
        private int ballVelocityY;
        private int ballVelocityZ;
        private int lastSurface;
        private int aimAngle2;
        private int aimPitch;
        private int animFrame;
        private int ballAnimState;
        private int animLength;
        private int[][] particleData;
        int[] clubDistances;
        int[] distanceValues;
        int[] bonusValues;
        private int[] spinFactors;
        private int[] clubPower;
        private int[] frictions;
        private int[] fairwayTiles;
        private int[] clubIds;
        private int[] clubOrder;
        private int[] roughTiles;
        private int[] ballIds;
        private int[] gameIds;

        /**
         * Any failure aborts the rest of the try block, so one missing image also leaves the sine
         * and atan tables unbuilt; edgeTable is allocated after the catch so it always exists
         */
        private void loadImages() {
            try {
                this.backBuffer = Image.createImage(176, 208);
                this.backGraphics = this.backBuffer.getGraphics();
                this.ballShadow = Image.createImage("/powerbg.png");
                this.clubIcons = Image.createImage("/clubs.png");
                this.backImage = Image.createImage("/lies.png");
                this.ballImage = Image.createImage("/ball.png");
                this.arrowImage = Image.createImage("/lrarrow.png");
                this.checkImage = Image.createImage("/tick.png");
                this.cloudImage = Image.createImage("/cloud.png");
                this.skyImage = Image.createImage("/view.png");
                byte[] data = readBytes("/tree.bin", 2764);
                this.buffer = decodeLayer(data, 2764, 0);
                data = readBytes("/otree.bin", 278);
                this.layer1Pixels = decodeLayer(data, 278, 1);
                data = null;
                this.sinTable = new int[256];
                data = readBytes("sintab.bin", 128);
                // Build a 256-step sine table from a stored quarter wave; the second half is negated
                int offset = 0;
                // Each half is 128 entries: 64 stored samples rising, the peak, then samples 63
                // down to 1 falling; 2 * 128 = 256
                for (int i = 0; i < 2; ++i) {
                    int index = 0;
                    for (int j = 0; j < 64; ++j) {
                        // Samples are unsigned little-endian 16-bit, so they cannot reach 1.0
                        // (65536) in 16.16 fixed point
                        int v = (data[index + 0] & 0xFF | (data[index + 1] & 0xFF) << 8);
                        if (i == 1) {
                            v = -v;
                        }
                        this.sinTable[offset++] = v;
                        index += 2;
                    }
                    // The peak goes in at index 64, and negated at 192, because it does not fit in
                    // 16 bits
                    int v2 = 65536;
                    if (i == 1) {
                        v2 = -v2;
                    }
                    this.sinTable[offset++] = v2;
                    // Mirrors around the peak: index 64 + n takes sample 64 - n, so sample 0 is
                    // not reused and the next half starts with its negation
                    index = 126;
                    for (int k = 0; k < 63; ++k) {
                        int v3 = (data[index + 0] & 0xFF | (data[index + 1] & 0xFF) << 8);
                        if (i == 1) {
                            v3 = -v3;
                        }
                        this.sinTable[offset++] = v3;
                        index -= 2;
                    }
                }
                data = null;
                this.atanTable = new byte[520];
                data = readBytes("atantab.bin", 32);
                // Eight rows of 64 fill entries 0..511; the last 8 stored bytes are copied as they
                // are into 512..519
                System.arraycopy(data, 24, this.atanTable, 512, 8);
                offset = 0;
                // Bytes 0..15 are eight signed (start, step) pairs, one per row
                for (int l = 0; l < 16; l += 2) {
                    this.fillAtanRow(data, data[l], offset, data[l + 1]);
                    offset += 64;
                }
                data = null;
            } catch (Exception ex) {
            }
            this.edgeTable = new short[5456];
        }

        /**
         * Reads every hole only to fill parTable, dropping each array before the next so one hole
         * is held at a time; word 9 is the byte offset of the info block and par is its seventh
         * word
         */
        private void loadHoleData() {
            for (int i = 0; i < 18; ++i) {
                try {
                    this.holeData2 = this.readShorts("hole" + (i + 1) + ".bin", this.holeSizes[i]);
                } catch (Exception ex) {
                }
                int offset = this.holeData2[9] >> 1;
                this.parTable[i] = this.holeData2[offset + 6];
                this.holeData2 = null;
                System.gc();
            }
        }

        /**
         * Header words are byte offsets, halved to index shorts: 0..7 segment lists, 8 a point
         * block, 9 the info block
         */
        private void loadHole(int holeIndex) {
            int newOffset = 0;
            this.holeData2 = null;
            this.screenPoints = null;
            this.fileOffsets = null;
            System.gc();
            System.gc();
            try {
                this.holeData2 = this.readShorts("hole" + (holeIndex + 1) + ".bin", this.holeSizes[holeIndex]);
            } catch (Exception ex) {
            }
            // Each entry grows from 6 shorts to 8, so a list of 10 entries needs 20 more
            for (int i = 0; i < 8; ++i) {
                int offset = this.holeData2[i] >> 1;
                newOffset += 2 * this.holeData2[offset];
            }
            short[] newData = new short[newOffset + (this.holeSizes[holeIndex] >> 1)];
            // Shorts 0..9 hold the rewritten header
            int currentOffset = 10;
            // Expand each packed segment list: 6 shorts per entry become 8, with end points made absolute
            for (int j = 0; j < 8; ++j) {
                int offset = this.holeData2[j] >> 1;
                // Stored doubled so it stays a byte offset like the file's header
                newData[j] = (short) (currentOffset << 1);
                newData[currentOffset] = this.holeData2[offset];
                short count = this.holeData2[offset++];
                ++currentOffset;
                for (int k = 0; k < count; ++k) {
                    newData[currentOffset + 0] = this.holeData2[offset + 0];
                    newData[currentOffset + 1] = this.holeData2[offset + 1];
                    newData[currentOffset + 2] = this.holeData2[offset + 2];
                    newData[currentOffset + 3] = this.holeData2[offset + 3];
                    // Shorts 4 and 5 each pack two signed byte deltas, low byte then high byte,
                    // added to the four end points; 0xFE03 gives +3 and -2
                    newData[currentOffset + 4] = (short) ((this.holeData2[offset + 4] << 24 >> 24) + this.holeData2[offset + 0]);
                    newData[currentOffset + 5] = (short) ((this.holeData2[offset + 4] << 16 >> 24) + this.holeData2[offset + 1]);
                    newData[currentOffset + 6] = (short) ((this.holeData2[offset + 5] << 24 >> 24) + this.holeData2[offset + 2]);
                    newData[currentOffset + 7] = (short) ((this.holeData2[offset + 5] << 16 >> 24) + this.holeData2[offset + 3]);
                    offset += 6;
                    currentOffset += 8;
                }
            }
            // Everything from the point block to the end is copied unchanged, so blocks 8 and 9
            // must follow all segment lists
            int offset = this.holeData2[8] >> 1;
            System.arraycopy(this.holeData2, offset, newData, currentOffset, (this.holeSizes[holeIndex] >> 1) - offset);
            newData[8] = (short) (currentOffset << 1);
            // Block 9 keeps its distance from block 8 because the span between them is copied
            // unchanged
            newData[9] = (short) ((currentOffset << 1) + (this.holeData2[9] - this.holeData2[8]));
            this.holeData2 = newData;
            // Re-read from the new layout, where the point block has moved
            offset = this.holeData2[8] >> 1;
            // Point entries are x,y pairs shifted into 16.16; courseIndex is 0..3 from the
            // constructor, selecting entries 6..9
            this.aimVector[0] = this.holeData2[offset + (6 + this.courseIndex) * 2 + 0] << 16;
            this.aimVector[1] = this.holeData2[offset + (6 + this.courseIndex) * 2 + 1] << 16;
            // Both balls start on the same point; only then is the starting ball chosen
            if (this.freshGame == 1) {
                this.holeData[0][1] = this.aimVector[0];
                this.holeData[0][3] = this.aimVector[1];
                this.holeData[1][1] = this.holeData[0][1];
                this.holeData[1][3] = this.holeData[0][3];
                // Walks back over earlier holes that were tied and still have holeParAdjust 2, its
                // initial value; the first other hole decides, choosing ball 1 when course[0]
                // exceeds course[1] there or its holeParAdjust is 0
                if (holeIndex > 0 && (this.gameMode == 2 || this.gameMode == 3)) {
                    this.activeBall = 0;
                    int i = holeIndex - 1;
                    while (i >= 0) {
                        if (this.course[0][i] == this.course[1][i] && this.holeParAdjust[i] == 2) {
                            --i;
                        } else {
                            if (this.course[0][i] > this.course[1][i] || this.holeParAdjust[i] == 0) {
                                this.activeBall = 1;
                            }
                            break;
                        }
                    }
                    if (this.activeBall == 1 && this.gameMode == 2) {
                        this.bestFlag = 1;
                    }
                } else {
                    this.activeBall = 0;
                }
            }
            // Uses the field holeIndex (0..5 from the constructor), not the parameter, to pick
            // entries 0..5
            this.targetX = this.holeData2[offset + (0 + this.holeIndex) * 2 + 0] << 16;
            this.targetY = this.holeData2[offset + (0 + this.holeIndex) * 2 + 1] << 16;
            this.holeData[0][0] = 0;
            this.holeData[1][0] = 0;
            offset = this.holeData2[8] >> 1;
            int offset2 = this.holeData2[9] >> 1;
            // Info block words in order: holeLength, landingY, aimAngle3, cameraPitch, viewAngle,
            // pinOffset, then par
            this.holeLength = this.holeData2[offset2++];
            short landingY = this.holeData2[offset2++];
            // 45056 is 176 * 256, and 256 is 1:1 scale, so this fits holeLength into the 176-pixel
            // width; 352 gives 128. A zero holeLength throws
            this.baseScale = 45056 / this.holeLength;
            this.scale = this.baseScale;
            this.closeZoom = 1298;
            // Below 274 the zoom works on 50 fewer units (273 gives 202); holeLength must exceed
            // 50 or the divisor is zero or negative
            if (this.holeLength < 274) {
                this.fullZoom = 45056 / (this.holeLength - 50);
            } else {
                this.fullZoom = 164;
            }
            // Keeps fullZoom below closeZoom; a holeLength of 84 would give 1325 and is cut to
            // 1296
            if (this.fullZoom >= this.closeZoom) {
                this.fullZoom = this.closeZoom - 2;
            }
            this.aimMode = 0;
            this.ballKind = 10;
            this.aimAngle3 = this.holeData2[offset2++];
            this.cameraPitch = this.holeData2[offset2++];
            this.viewAngle = this.holeData2[offset2++];
            this.pinOffset = this.holeData2[offset2++];
            int px = 0;
            // Covers the integer parts of bufferWidth and bufferHeight: 69 * 41 = 2829 bytes, the
            // same size the constructor allocates
            while (px < (this.bufferWidth >> 16) * (this.bufferHeight >> 16)) {
                this.depthBuffer[px] = 0;
                ++px;
            }
            // The seven meshes are drawn twice, at closeZoom with flag 1 and at baseScale with
            // flag 0 after clearMask is emptied; scale must be reset between the passes
            this.scale = this.closeZoom;
            this.drawMesh(0, 1, 1);
            this.drawMesh(1, 2, 1);
            this.drawMesh(4, 3, 1);
            this.drawMesh(6, 7, 1);
            this.drawMesh(5, 4, 1);
            this.drawMesh(3, 6, 1);
            this.drawMesh(2, 5, 1);
            this.scale = this.baseScale;
            px = 0;
            // 36608 is 176 * 208, one byte per screen pixel
            while (px < 36608) {
                this.clearMask[px] = 0;
                ++px;
            }
            this.drawMesh(0, 1, 0);
            this.drawMesh(1, 2, 0);
            this.drawMesh(4, 3, 0);
            this.drawMesh(6, 7, 0);
            this.drawMesh(5, 4, 0);
            this.drawMesh(3, 6, 0);
            this.drawMesh(2, 5, 0);
            this.setPixel(this.aimVector[0], this.aimVector[1], 1);
            this.holeData[0][5] = this.getPixel(this.holeData[0][1], this.holeData[0][3]);
            this.holeData[1][5] = this.getPixel(this.holeData[1][1], this.holeData[1][3]);
            this.aimAngle = this.terrainAt(this.holeData[this.activeBall][1], this.holeData[this.activeBall][3]) << 16;
            this.updateCamera();
            this.scale = this.baseScale;
            this.chooseClub(0);
            this.chooseClub(1);
            this.altAngle = this.seed;
            this.altAngle = this.viewAngle + this.altAngle & 255;
            this.altAngle = -(this.altAngle + 64) & 255;
            // par * 29295 >> 16 brings the 0..9 value down to 0..4 (9 gives 4); adding 64 to an
            // angle index reads the cosine
            this.savedFlagA = (this.par * 29295 >> 16) * this.sinTable[this.altAngle & 255];
            this.savedFlagB = (this.par * 29295 >> 16) * this.sinTable[this.altAngle + 64 & 255];
            this.aimAngle3 = -(this.aimAngle3 + 64) & 255;
            // The largest product is 65536 * 256 * 10 = 167772160, inside int range; after >> 8 at
            // most 655360, which is 10.0 in 16.16
            this.lightX = this.sinTable[this.cameraPitch & 255] * (this.sinTable[this.aimAngle3 & 255] >> 8) * 10 >> 8;
            this.lightY = this.sinTable[this.cameraPitch & 255] * (this.sinTable[this.aimAngle3 + 64 & 255] >> 8) * 10 >> 8;
            this.screenOffsetX = this.holeLength - (176 + (this.ballShadow.getWidth() + 8 >> 1));
            this.cursorState = 1;
            this.needsRedraw = true;
            this.finishedMask = 0;
            this.findShotBounds();
            this.clubChoice = 0;
            this.clubIndex = 0;
            // The flat layer is drawn at 1:1 and the hole scale is restored after
            this.scale = 256;
            this.cameraX = 0;
            this.cameraY = 0;
            this.currentHole = holeIndex;
            this.drawFlatLayer(null, 2, this.cachedFrame);
            this.scale = this.baseScale;
            this.menuState = 0;
            System.gc();
        }

        /**
         * Returns null if the resource is missing or a read throws; a stream that ends early
         * leaves the rest of the array zero
         */
        public byte[] readBytes(String filename, int expectedSize) {
            int bytesRead;
            byte[] bytes = null;
            try {
                // Names without a leading slash resolve against the class's package; with no
                // package declared, both forms read from the jar root
                InputStream in = this.getClass().getResourceAsStream(filename);
                bytes = new byte[expectedSize];
                int remaining = expectedSize;
                int offset = 0;
                while (remaining != 0 && (bytesRead = in.read(bytes, offset, remaining)) >= 0) {
                    offset += bytesRead;
                    remaining -= bytesRead;
                }
                in.close();
            } catch (Exception ex) {
                bytes = null;
            }
            return bytes;
        }

        /**
         * expectedSize is in bytes; returns expectedSize / 2 signed little-endian shorts, or null
         * on failure
         */
        private short[] readShorts(String filename, int expectedSize) {
            byte[] bytes = new byte[2];
            byte[] buffer = null;
            short[] shorts = null;
            try {
                InputStream in = this.getClass().getResourceAsStream(filename);
                shorts = new short[expectedSize >> 1];
                for (int j = 0; j < expectedSize >> 1; ++j) {
                    int remaining = 2;
                    int offset = 0;
                    int bytesRead;
                    while (remaining != 0 && (bytesRead = in.read(bytes, offset, remaining)) >= 0) {
                        offset += bytesRead;
                        remaining -= bytesRead;
                    }
                    shorts[j] = (short) (bytes[0] & 0xFF | (bytes[1] & 0xFF) << 8);
                }
                in.close();
            } catch (Exception ex) {
                shorts = null;
            }
            buffer = null;
            return shorts;
        }

        /**
         * Reads len / 4 little-endian ints, so 404 bytes give 101
         */
        public int[] toIntArray(byte[] src, int len) {
            int[] dest = new int[len >> 2];
            int index = 0;
            for (int i = 0; i < len >> 2; ++i) {
                dest[i] = (src[index] & 255) | ((src[index + 1] & 255) << 8) | ((src[index + 2] & 255) << 16) | ((src[index + 3] & 255) << 24);
                index += 4;
            }
            return dest;
        }

        // Fills one 64-entry row: starts at the given value and adds the step wherever the bit mask is set
        private void fillAtanRow(byte[] data, int start, int offset, int stride) {
            int value = start;
            // The mask always starts at byte 16 and is read high bit first, so all eight rows
            // share one 64-bit step pattern and differ only in start and step
            int i = 16;
            int b = 7;
            for (int j = 0; j < 64; ++j) {
                this.atanTable[j + offset] = (byte) value;
                if ((data[i] & 1 << b) != 0) {
                    value += stride;
                }
                --b;
                if (b >= 0) continue;
                ++i;
                b = 7;
            }
        }

        public GameCanvas() {
            this.aimVector = new int[]{0, 0};
            this.pinPosition = new int[]{0, 0, 0, 0};
            this.clubPowers = new byte[]{0, 3, 5};
            // Indexes into the 19-entry club arrays, ended by -1; the constructor copies all 16
            // slots into holeData
            this.clubRanges = new int[]{0, 2, 4, 7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 18, -1, -1};
            // clubLabels, clubDistances, distanceValues and bonusValues are parallel, 19 entries
            // indexed by club, and must stay the same length
            this.clubLabels = new String[]{"1", "2", "3", "4", "5", "1", "2", "3", "4", "5", "6", "7", "8", "9", "PW", "MW", "SW", "LW", "P"};
            this.menuLabels = new String[]{"3D View", "Zoom in", "Scorecard", "Concede Hole", "Exit", "2D View", "Zoom out"};
            this.pageStart = 1;
            this.layerSizes = new int[]{0, 0, 0, 0};
            this.layerScaled = new int[]{0, 0, 0, 0};
            // Byte sizes of hole1.bin to hole18.bin; loadHole copies by this length, so they must
            // match the files
            this.holeSizes = new int[]{1878, 3234, 1134, 2466, 1914, 1566, 1566, 1254, 1602, 1842, 2130, 2250, 1326, 2310, 1614, 2130, 1818, 1638};
            this.clubDistances = new int[]{260, 250, 240, 225, 210, 235, 220, 200, 190, 180, 170, 160, 145, 130, 120, 110, 95, 70, 0};
            this.distanceValues = new int[]{25, 30, 32, 34, 36, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 0};
            // 65536 is 1.0, so 32768 is 0.5
            this.bonusValues = new int[]{65536, 65536, 65536, 65536, 65536, 43909, 43909, 43909, 43909, 32768, 32768, 26214, 13107, 13107, 0, 0, -26214, -26214, 1};
            this.spinFactors = new int[]{0, 0, -267018, -400527, -267018, 267018, 400527, 267018, 0};
            this.clubPower = new int[]{0, 26214, 26214, 0, -26214, -26214, -26214, 0, 26214};
            this.frictions = new int[]{40, 10, 6, 80, 10, 80, 80, 80, 80, 80};
            // Each of these lists ends with -1
            this.fairwayTiles = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, -1};
            this.clubIds = new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, -1};
            this.clubOrder = new int[]{14, 15, 16, 17, -1};
            this.roughTiles = new int[]{14, 15, 16, 17, 18, -1};
            this.ballIds = new int[]{7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, -1};
            this.gameIds = new int[]{9, 10, 11, 12, 13, 14, 15, 16, 17, -1};
            this.menuItems = new int[5];
            this.course = new int[2][18];
            this.parTable = new int[18];
            this.holeParAdjust = new int[18];
            for (int i = 0; i < 18; ++i) {
                this.course[0][i] = 0;
                this.course[1][i] = 0;
                this.parTable[i] = 0;
                this.holeParAdjust[i] = 2;
            }
            // Needs holeSizes and parTable, so it must stay after they are set above
            this.loadHoleData();
            this.holeStatus = new int[16];
            this.points = new int[600];
            this.particleData = new int[3][500];
            this.delayFrames = 0;
            this.gameMode = 0;
            this.buttonFont = Font.getFont(32, 0, 0);
            this.labelFont = Font.getFont(32, 0, 16);
            try {
                this.swingSound = this.readBytes("swing8.wav", 2648);
                this.holeInSound = this.readBytes("inhole8.wav", 5370);
                this.cheerSound = this.readBytes("cheer8.wav", 19238);
                this.clapSound = this.readBytes("clap8.wav", 12056);
                this.puttSound = this.readBytes("putt8.wav", 334);
            } catch (Exception ex) {
            }
            this.sounds = new Sound[6];
            // Type 5 is the Nokia Sound WAV format
            this.sounds[0] = new Sound(this.swingSound, 5);
            this.sounds[1] = new Sound(this.holeInSound, 5);
            this.sounds[2] = new Sound(this.cheerSound, 5);
            this.sounds[3] = new Sound(this.clapSound, 5);
            this.sounds[4] = new Sound(this.puttSound, 5);
            this.sounds[5] = null;
            this.soundDurations = new int[6];
            // Each duration is the sound's byte size divided by 8: 2648 / 8 = 331
            this.soundDurations[0] = 331;
            this.soundDurations[1] = 671;
            this.soundDurations[2] = 2404;
            this.soundDurations[3] = 1507;
            this.soundDurations[4] = 41;
            this.soundDurations[5] = 0;
            this.currentSound = -1;
            this.holeData3 = new short[32][208];
            this.rowCounts = new int[208];
            this.clearMask = new byte[36608];
            this.bufferWidth = 4554376;
            this.bufferHeight = 2696670;
            this.depthBuffer = new byte[(this.bufferWidth + 32768 >> 16) * (this.bufferHeight + 32768 >> 16)];
            this.skyColor = 2289152;
            this.bunkerCount = 8978312;
            this.cachedFrame = 34816;
            this.rockCount = 8973824;
            this.flowerCount = 16777113;
            this.fairwayColor = 8947848;
            this.backColor = 2237183;
            this.matrixA = new int[101];
            this.matrixB = new int[101];
            this.matrixC = new int[101];
            this.matrixD = new int[101];
            // spline.bin is four 404-byte blocks of 101 ints each; the matrices are preallocated
            // so zero arrays remain if the read fails
            byte[] data = new byte[404];
            try {
                byte[] xyz = this.readBytes("spline.bin", 1616);
                System.arraycopy(xyz, 0, data, 0, 404);
                this.matrixA = this.toIntArray(data, 404);
                System.arraycopy(xyz, 404, data, 0, 404);
                this.matrixB = this.toIntArray(data, 404);
                System.arraycopy(xyz, 808, data, 0, 404);
                this.matrixC = this.toIntArray(data, 404);
                System.arraycopy(xyz, 1212, data, 0, 404);
                this.matrixD = this.toIntArray(data, 404);
                data = null;
                xyz = null;
            } catch (Exception ex) {
            }
            this.ballPos = new int[3];
            this.holeData = new int[2][24];
            // Slots 8..23 of each ball's row hold its club list and slot 7 its length
            for (int i = 0; i < 16; ++i) {
                this.holeData[0][8 + i] = this.clubRanges[i];
                this.holeData[1][8 + i] = this.clubRanges[i];
            }
            int j = 0;
            // Needs a -1 within the 16 slots; holeShapeIndex is still 0 here. Ids must be distinct
            // because bits are added, not or-ed; the ids here give a count of 14
            while (this.holeData[this.holeShapeIndex][8 + j] != -1) {
                this.clubMask += 1 << this.holeData[this.holeShapeIndex][8 + j];
                ++j;
            }
            this.holeData[0][7] = j;
            int k = 0;
            while (this.holeData[1][8 + k] != -1) {
                ++k;
            }
            this.holeData[1][7] = k;
            this.forfeitFlag = 1;
            this.loadGame(0);
            this.cameraX = 0;
            this.cameraY = 0;
            this.angle = 8;
            this.random = new Random();
            this.random.setSeed(System.currentTimeMillis() + 1534740781L);
            // Masking with 255 first keeps values non-negative before %, so par is 0..9 and
            // holeIndex 0..5
            this.seed = this.random.nextInt() & 255;
            this.par = (this.random.nextInt() & 255) % 10;
            this.holeIndex = (this.random.nextInt() & 255) % 6;
            this.courseIndex = this.random.nextInt() & 3;
            this.power = 15360;
            this.needsRedraw = true;
            this.finishedMask = 0;
            try {
                this.logoImage = Image.createImage("/logo.png");
            } catch (Exception ex) {
            }
            System.gc();
            // freshGame 1 makes the next loadHole put both balls on the start point; ready is set
            // only after everything above has run
            this.freshGame = 1;
            this.frameTimer2 = (int) System.currentTimeMillis();
            this.ready = true;
        }
    }
}
