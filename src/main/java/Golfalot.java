/*
 * Runs a golf game on a phone as a MIDlet that shows one full-screen canvas. A thread repaints the
 * canvas every 66 ms. Each paint runs drawFrame, a state machine keyed on gameState that covers
 * the splash screens, menus, loading, hole info, play, scoreboard and results. Hole shapes are
 * cubic Bezier outlines read from resource files. They are rasterised through one shared scanline
 * edge table (addEdge, rowCrossings, rowCounts, dirtyTop, dirtyBottom), either onto the back
 * buffer for display or into two byte maps that getPixel reads to find the ball's lie. A shot is
 * simulated in full up front by resetShot, which records the flight into flightPath, and later
 * frames replay it. Progress is stored in a RecordStore as one shared record plus one record per
 * mode slot.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet owns a single GameCanvas. The canvas is a field initialiser, so its constructor runs
 * when the MIDlet is instantiated, before startApp. That constructor loads hole pars, sounds,
 * spline weights and the saved game.
 */
public class Golfalot extends MIDlet {
    /**
     * The GameCanvas constructor reads resources and the record store, so this field can take
     * noticeable time to build. A failed read inside it is caught and leaves defaults.
     */
    private GameCanvas canvas = new GameCanvas();

    public void startApp() {
        // The canvas becomes current before the loop starts. startThread creates a thread only
        // when none is stored, so a second startApp call does not start a second loop.
        Display.getDisplay(this).setCurrent(canvas);
        canvas.startThread();
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        Display.getDisplay(this).setCurrent(null);
    }

    /**
     * All sizes assume a 176x208 screen: the back buffer and the one-byte-per-pixel
     * overviewTerrain (176 * 208 = 36608) must change together
     */
    class GameCanvas extends FullCanvas implements Runnable {
        /**
         * This holds the thread whose loop is current. run keeps looping only while this field
         * still holds that same thread, so clearing it or replacing it ends the old loop after its
         * current frame.
         */
        private volatile Thread gameThread;
        /**
         * This is set last in the constructor. paint ignores every call before that, so no frame
         * runs on half-built state.
         */
        private boolean ready;
        /**
         * Holds one key bit from keyPressed: 1 left, 2 right, 4 up, 8 down, 16 and 1024 confirm,
         * 32 back, 256 and 512 for keys 1 and 3. keyReleased clears it, and handlers clear it once
         * they have used the key.
         */
        private int keyState;
        private Image powerBackground;
        /**
         * The off-screen 176 x 208 image holding the rendered course. drawScene(Graphics) rebuilds
         * it only when needsRedraw is set and copies it to the screen every frame.
         */
        private Image backBuffer;
        private Image clubIcons;
        private Image lieIcons;
        private Image ballImage;
        private Image golfLogo;
        private Image logoImage;
        private Image skyImage;
        private Image arrowImage;
        private Image backgroundImage;
        private Image checkImage;
        /**
         * The Graphics of backBuffer, used by the parameterless drawScene so that the course
         * layers draw off-screen.
         */
        private Graphics backGraphics;
        private Image cloudImage;
        /**
         * Two rows, one per ball, of 24 ints each. [0] is the ball phase, [1] and [3] are x and z
         * in 16.16 world units, [2] is the height, [4] is the slot of the selected club, [5] is
         * the surface code under the ball, [6] is the yards to the pin, [7] is the club count, and
         * [8..23] are club ids ended by -1.
         */
        private int[][] players;
        /**
         * The seven layer colours, as 24-bit RGB. drawScene pairs them with the same mesh indexes
         * that loadHole uses for the surface codes. treeColor also switches the tree layer from a
         * solid fill to scattered sprites.
         */
        private int fairwayColor;
        private int greenColor;
        private int treeColor;
        private int heavyRoughColor;
        private int sandColor;
        private int greyAreaColor;
        private int waterColor;
        /**
         * Cubic Bezier weights for t = 0..100, read from spline.bin. Weight 0 applies to a
         * segment's start, 1 to its first control point, 2 to its second control point and 3 to
         * its end. The drawing code treats the weighted sum as 16.16, shifting it right by 16 for
         * whole units.
         */
        private int[] splineWeight0;
        private int[] splineWeight1;
        private int[] splineWeight2;
        private int[] splineWeight3;
        /**
         * Scratch array for projectPoint: it goes in as world x, height and z, and comes back as
         * screen x, y and a size.
         */
        private int[] projectedPoint;
        /**
         * The scanline edge table. Each of the 208 rows holds up to 32 x crossings, added by
         * addEdge and taken smallest first by popSpanX. rowCounts holds how many crossings are
         * used per row, and every fill routine sets it back to 0.
         */
        private short[][] rowCrossings;
        private int[] rowCounts;
        /**
         * dirtyTop and dirtyBottom bound the rows addEdge has touched since the last fill. Each
         * fill routine resets them to the empty range (Integer.MAX_VALUE, -1).
         */
        private int dirtyTop;
        private int dirtyBottom;
        /**
         * Surface codes for the whole hole, one byte per pixel of the 176 x 208 map drawn at
         * baseScale with world origin at (88, 104). loadHole fills it, and getPixel reads it for
         * points outside closeTerrain.
         */
        private byte[] overviewTerrain;
        /**
         * Surface codes at one byte per whole world unit for a 69 x 41 block centred on the pin.
         * getPixel prefers this map when a point falls inside it, so lies near the green are finer
         * than the overview.
         */
        private byte[] closeTerrain;
        /**
         * The current hole's shorts. Words 0..7 are byte offsets of the shape lists, word 8 of the
         * point table and word 9 of the info block. loadHole rewrites the shape lists into the
         * 8-short form that every drawing routine expects.
         */
        private short[] holeData;
        /**
         * A sine table with 256 steps per turn in 16.16, where 65536 is 1. Reading index a + 64
         * gives the cosine, which the code does throughout.
         */
        private int[] sinTable;
        /**
         * Eight 64-entry rows, one per octant chosen by arctan's sign and swap flags, followed by
         * 8 bytes at 512 that answer the |x| == |y| cases.
         */
        private byte[] atanTable;
        /**
         * The current map zoom in 8.8, where 256 is one pixel per world unit. updateCamera picks
         * it from baseScale, fullZoom and closeZoom, and the drawing code compares it with
         * closeZoom to choose detail.
         */
        private int scale;
        /**
         * updateCamera sets this to 1 when the active ball is close enough to the pin to use the
         * close zoom. isClubUsable then offers closeClubs for any lie other than 0.
         */
        private int nearPin;
        /**
         * The zoom that fits the whole hole length into the 176-pixel map width. loadHole computes
         * it, and the overview map and setPixel are drawn at it.
         */
        private int baseScale;
        /**
         * closeZoom and fullZoom are the zoom levels for play near the pin and for the zoom-in
         * menu toggle. loadHole keeps fullZoom below closeZoom.
         */
        private int closeZoom;
        private int fullZoom;
        /**
         * The zoom toggle from the in-play menu. While it is 1, updateCamera uses fullZoom and
         * drawFlatLayer samples curves at a finer step.
         */
        private int aimMode;
        /**
         * The camera position in 16.16 world units. It is the map's top-left corner in the map
         * view and the eye position in the 3D view, and updateCamera sets it.
         */
        private int cameraX;
        private int cameraY;
        /**
         * An x clamp for the camera at fullZoom, derived in loadHole from holeLength and the dial
         * width.
         */
        private int screenOffsetX;
        /**
         * The 3D camera yaw as a 0..255 table index. Keys 1 and 3 turn it by 16, and after each
         * shot it is reset to face the aim.
         */
        private int angle;
        /**
         * 0 for the top-down map, 1 for the 3D view. Shot setup forces 0 and restores the old
         * value from savedViewMode.
         */
        private int viewMode;
        /**
         * The pin position in 16.16 world units, from the point table entry chosen by pinIndex.
         */
        private int targetX;
        private int targetY;
        /**
         * The swing meter value. 15360 (0x3C00) is its rest point. The full-swing meter runs
         * 0..65536 and the putt meter 0x3C00..0x5400.
         */
        private int power;
        /**
         * The meter value captured by the first stop of the swing. It is -1 while unset, and it
         * drives the shot strength in launchShot or startPutt.
         */
        private int maxPower;
        /**
         * The per-frame meter change: positive while rising, negative while falling, 0 when
         * stopped.
         */
        private int powerStep;
        /**
         * The swing phase: 0 idle, 1 rising, 3 falling, 4 finished. drawFrame launches the shot
         * when it reaches 4.
         */
        private int swingState;
        /**
         * The shot heading, with the 0..255 table index in the upper 16 bits. Each frame a turn
         * key is held moves it by 32768, half a table step.
         */
        private int aimAngle;
        private boolean needsRedraw;
        private Font buttonFont;
        private Font labelFont;
        /**
         * The menu.bin resource. It starts with an id table that findIdOffset scans, and
         * getTableOffset resolves strings, option lists and screen definitions from it.
         */
        private byte[] menuData;
        /**
         * A shared scratch buffer for text about to be measured or drawn. Strings longer than 256
         * bytes do not fit in it.
         */
        private char[] textChars;
        private int[] menuWidths;
        /**
         * The first selectable row on the current menu screen. Rows before it are drawn as
         * headings, and cursor movement wraps back to it.
         */
        private int firstItem;
        private int pendingAction;
        /**
         * The current menu screen. setScreen changes it and resets scroll and selection from the
         * screen's definition.
         */
        private int menuScreen;
        private int maxLabelWidth;
        /**
         * The club-list scroll position on screen 9. processKeys moves it so the selected row
         * stays inside the visible window.
         */
        private int scrollOffset;
        /**
         * The view mode in use before shot setup forced the map view. It is restored on Back,
         * after the swing and at the next turn.
         */
        private int savedViewMode;
        /**
         * pinIndex chooses one of six pin positions and teeIndex one of four tees from the hole's
         * point table. Both are rolled at random for each new game.
         */
        private int pinIndex;
        private int teeIndex;
        /**
         * windDirection is a 0..255 bearing and windStrength is 0..9, or up to 9 in the tour.
         * loadHole turns them into windAngle and the windX and windY vector.
         */
        private int windDirection;
        private int windAngle;
        private int windStrength;
        /**
         * slopeAngle and slope are read from the hole's info block. loadHole rewrites slopeAngle
         * into the drift direction used for slopeX and slopeY.
         */
        private int slopeAngle;
        private int slope;
        /**
         * The hole's base bearing. It rotates the wind into hole space and scrolls the 3D sky
         * strip.
         */
        private int viewAngle;
        private int pinOffset;
        /**
         * One bit per club id for the club-selection screen. It is rebuilt from the edited bag
         * when it is 0, and converted back into the list when the screen is left.
         */
        private int clubMask;
        /**
         * Strokes per ball per hole, indexed [ball][hole]. The scoreboard, computeScoreDiff and
         * the save records all read it.
         */
        private int[][] strokes;
        /**
         * For each hole, 2 means not conceded, otherwise the ball index that conceded. Scoring
         * counts a concession as a win for the other ball whatever the strokes are.
         */
        private int[] concededBy;
        /**
         * gameState selects the branch in drawFrame. nextState is the state to enter after the
         * single Loading frame of state 4.
         */
        private int gameState;
        private int nextState;
        /**
         * 0 in the menu, 1 single-player strokeplay, 2 match where ball 1's shots are made by
         * planShot, 3 two-player match, 4 tour strokeplay. The mode number is also the save slot.
         */
        private int gameMode;
        /**
         * The tee position in 16.16 units. loadHole sets it from teeIndex, places fresh balls
         * there and starts the first guide search from it.
         */
        private int[] teePoint;
        /**
         * Two aim markers as x, y pairs in 16.16 units. A -1 x means that marker is not drawn.
         */
        private int[] guidePoints;
        /**
         * The wind added per tourLevel on a new tour round. The random part is 0..4, so the levels
         * give 0..4, 3..7 and 5..9.
         */
        private byte[] tourWindBase;
        private int[] defaultClubs;
        private String[] clubLabels;
        private String[] menuLabels;
        /**
         * The highlighted row on the current screen. It is also reused as the slot index in shot
         * setup and the row index in the in-play menu.
         */
        private int selectedRow;
        /**
         * The play sub-state: 0 aiming, 1 shot setup, 2 in-play menu, 3 ready to swing, 4
         * swinging, 5 ball in motion.
         */
        private int menuState;
        /**
         * The crosshair offsets of -1, 0 or 1 on the ball icon, derived from strikePoint in shot
         * setup.
         */
        private int strikeDx;
        private int strikeDy;
        /**
         * Set to 1 once the final hole is finished. It changes the scoreboard's totals and
         * buttons, and the tour prize is paid only while it is 1.
         */
        private int roundComplete;
        /**
         * The first hole shown on the scoreboard page, 1 or 10.
         */
        private int pageStart;
        /**
         * The ball whose turn it is, used as the row index into players and strokes.
         */
        private int activeBall;
        /**
         * The wind force in 16.16 per step, the table sine and cosine scaled by windStrength *
         * 29295 >> 16. updateBall ramps it in over the first 16 steps of a flight.
         */
        private int windX;
        private int windY;
        /**
         * The slope drift vector applied while the ball rolls on the green, surface 2.
         */
        private int slopeX;
        private int slopeY;
        /**
         * An index 0..8 into strikeSpin and strikeBounce, chosen in shot setup. planShot uses 0.
         */
        private int strikePoint;
        /**
         * The hole being played, 0-based.
         */
        private int currentHole;
        /**
         * Bit 1 turns sound off and bit 0x80 shows metres. Bits 4, 8, 16 and 32 are the four
         * purchases from screens 11..14, and bit 0x40 records that the five store records exist.
         */
        private int optionFlags;
        /**
         * A millisecond timestamp during the splash screens. In states 9 and 10 it is reused as a
         * countdown of frames.
         */
        private int frameTimer2;
        /**
         * The in-play menu's rows as indexes into menuLabels, rebuilt each frame. -1 marks an
         * unused row.
         */
        private int[] menuItems;
        /**
         * The wind offset added to the position on the current step. updateBall recomputes it each
         * airborne step.
         */
        private int windDriftX;
        private int windDriftZ;
        private int slopeDriftX;
        private int slopeDriftZ;
        /**
         * Makes drawScene(Graphics) call updateCamera once before drawing.
         */
        private int cameraDirty;
        /**
         * The close terrain buffer size in 16.16 world units, about 69.5 x 41.2. The code
         * truncates it to 69 x 41 for indexing.
         */
        private int bufferWidth;
        private int bufferHeight;
        /**
         * The hole length from the info block. It sets baseScale and fullZoom and is shown, in
         * yards or metres, on the hole info screen.
         */
        private int holeLength;
        /**
         * Par for each hole. The constructor fills it from the hole files, and it is saved with
         * the shared record.
         */
        private int[] parTable;
        /**
         * Set when the computer's ball is to play. The play state then calls planShot once and
         * clears it.
         */
        private int planPending;
        /**
         * Bit n set means ball n has holed out on this hole. The hole ends when both bits are set
         * or when a match is already decided.
         */
        private int holedMask;
        /**
         * 0 water, 1 out of bounds, 2 lost ball. Any other value, 10 being the one used, shows no
         * penalty message.
         */
        private int penaltyKind;
        /**
         * Which players row the club screen edits: 0 normally, 1 after passing through screen 8.
         */
        private int clubsPlayer;
        /**
         * Set when the menu path passes screen 4. Back or confirm on screen 9 then returns to
         * screen 8 instead of following the row's target.
         */
        private int helpMode;
        /**
         * The tour purse total. drawResults adds each round's roundPrize, and screens 11..14 spend
         * it on the purchase bits.
         */
        private int prizeMoney;
        private int roundPrize;
        /**
         * The tour level 0..2. It raises the prize unit, the handicap on the stroke total, the
         * new-round wind and the swing meter speed.
         */
        private int tourLevel;
        /**
         * The best number of majors reached, taken as prizeMoney / 3000000 at the end of a level 2
         * tour round.
         */
        private int majors;
        /**
         * 1 when the next tour start must begin a new round: strokes cleared, new wind, pin and
         * tee, then saved to slot 4.
         */
        private int newTourRound;
        /**
         * 1 when loadHole should put both balls on the tee. loadGame clears it for a hole that
         * already has strokes, so resumed positions are kept.
         */
        private int freshGame;
        /**
         * Bit n set means save slot n holds a game in progress. Bit 16 marks a tour round in
         * progress.
         */
        private int savedGames;
        /**
         * Set when the club list has just been rewritten. The next menu paint then only clears to
         * the background.
         */
        private int clearPending;
        /**
         * The clubMask value when screen 9 was entered. A different value on leaving means the bag
         * changed and must be rewritten and saved.
         */
        private int savedMask;
        /**
         * The decoded tree sprites in the 4444 ARGB short format that drawPixels takes: this one
         * for the 3D view, overviewTreePixels for the map.
         */
        private short[] treePixels;
        private short[] overviewTreePixels;
        /**
         * Sprite sizes: [0] and [1] are the widths of layers 0 and 1, [2] and [3] their heights.
         * layerScaled uses the same layout for the scaled copy.
         */
        private int[] layerSizes;
        private int[] layerScaled;
        /**
         * The number of ints used in points, two per tree.
         */
        private int pointCount;
        /**
         * 0 means the next tree-layer draw scatters points through fillPatternSpans. 1 means tree
         * layers draw sprites.
         */
        private int treesPlaced;
        /**
         * The number of wrapped help lines in itemValues. It is used as the row count of screen
         * 16.
         */
        private int lineCount;
        /**
         * Wrapped line lengths for the help screen, where -1 is a newline. The options screen
         * reuses it for its current option values.
         */
        private int[] itemValues;
        /**
         * The string index of the help text being shown. drawItem needs it to find the text bytes
         * for each line.
         */
        private int helpTopic;
        private Random random;
        private int loadedHole;
        /**
         * The row count of the in-play menu, used for wrapping the selection.
         */
        private int menuSize;
        private boolean painting;
        /**
         * Scoreboard sums. [0]..[2] are for the shown page and [3]..[5] for all 18 holes: par,
         * then strokes or holes won by ball 0, then holes won by ball 1.
         */
        private int[] totals;
        /**
         * The sounds by index: 0 swing, 1 hole, 2 cheer, 3 clap, 4 putt, and slot 5 empty.
         * currentSound and soundStartTime track the playing one against soundDurations.
         */
        private Sound[] sounds;
        private int currentSound;
        private int soundStartTime;
        /**
         * The playing time of each sound in milliseconds. playSound will not cut a sound off
         * before its time has passed.
         */
        private int[] soundDurations;
        private byte[] swingSound;
        private byte[] holeInSound;
        private byte[] cheerSound;
        private byte[] clapSound;
        private byte[] puttSound;
        /**
         * Tree positions in world units as x, z pairs from fillPatternSpans, ended by a -1 pair.
         */
        private int[] points;
        /**
         * Per-frame scratch for the 3D tree pass: screen positions of the visible trees, and a
         * depth per screen row. Both are allocated by fillPatternSpans.
         */
        private int[] screenPoints;
        private int[] rowDepths;
        /**
         * Holds the most recently scaled tree sprite for drawPixels. Both tree layers share it.
         */
        private short[] spritePixels;
        /**
         * The byte size of each hole file. readShorts reads exactly this many bytes and loadHole
         * sizes its expanded copy from them, so they must match the files.
         */
        private int[] holeSizes;
        /**
         * The spin that curves the heading while the ball is in the air. It decays toward 0 every
         * step.
         */
        private int angularSpeed;
        /**
         * The heading with the table index in the upper 16 bits. ballSpeed is the speed along it
         * in 16.16.
         */
        private int ballHeading;
        /**
         * ballSpeed gives the ground speed. ballVelocityX and ballVelocityZ are recomputed from
         * heading and speed each step, while ballVelocityY is the vertical speed.
         */
        private int ballSpeed;
        private int ballVelocityX;
        private int ballVelocityY;
        private int ballVelocityZ;
        /**
         * The simulated ball position in 16.16 world units. x and z are ground axes and height is
         * above ground.
         */
        private int ballPosX;
        private int ballHeight;
        private int ballPosZ;
        /**
         * 0 while the ball is airborne, 1 while it rolls. Putts start at 1.
         */
        private int rolling;
        /**
         * The shot's start point, where the ball returns after going out of bounds or being lost.
         */
        private int shotStartX;
        private int shotStartZ;
        /**
         * The last simulated position whose surface was neither 7 nor 8. A water landing is
         * dropped here.
         */
        private int lastDryX;
        private int lastDryZ;
        /**
         * The surface under the ball on the previous step, used for the roll-into-water check.
         */
        private int lastSurface;
        /**
         * The 16.16 fraction of ground speed to keep, times 2/5, when the ball first lands.
         */
        private int bounceFactor;
        /**
         * Counts simulation steps up to 16 so that wind takes effect gradually after launch.
         */
        private int windRamp;
        /**
         * Accumulates step during the simulation. During the replay it is the frame index into
         * flightPath.
         */
        private int animFrame;
        /**
         * 5 while simulating, 7 stopped, 8 holed, 9..11 penalty. The simulation loop in resetShot
         * runs while it is 5.
         */
        private int ballAnimState;
        /**
         * The number of replay frames for the last shot, including four frames that hold the final
         * position.
         */
        private int animLength;
        /**
         * Replay positions as [0] x, [1] height and [2] z per frame. Only the first 500 frames are
         * stored.
         */
        private int[][] flightPath;
        /**
         * Club tables indexed by club id. clubDistances are yards, clubLift feeds the launch
         * height, and clubBounce is a 16.16 landing factor.
         */
        int[] clubDistances;
        int[] clubLift;
        int[] clubBounce;
        /**
         * strikeSpin and strikeBounce are indexed by strikePoint. They add side spin and landing
         * bounce for off-centre contact.
         */
        private int[] strikeSpin;
        private int[] strikeBounce;
        /**
         * Speed lost per unit of step for each surface code 0..9 while rolling. Surface 2 loses
         * the least, 6, and several codes lose 80.
         */
        private int[] frictions;
        /**
         * Club id lists ended by -1, one for each lie and distance case in isClubUsable.
         */
        private int[] longClubs;
        private int[] roughClubs;
        private int[] shortClubs;
        private int[] closeClubs;
        private int[] treeClubs;
        private int[] heavyLieClubs;
        private final static int WHITE = 0xffffff;
        private final static int RED = 0xff0000;
        /**
         * The number of club ids the club screen can toggle, ids 0..17. Row 18 is excluded from
         * toggling.
         */
        private final static int MAX_ITEMS = 18;
        /**
         * Both the help-text screen number and the cursor type of action rows. setScreen,
         * paintMenu and handleInput test it in both senses.
         */
        private final static int MENU_HEADING = 16;

        /**
         * Any failure aborts the rest of the try block, so one missing image also leaves the sine
         * and atan tables unbuilt; spritePixels is allocated after the catch so it always exists
         */
        private void loadImages() {
            try {
                // The back buffer matches the 176 x 208 screen that every coordinate clamp in the
                // drawing code assumes.
                this.backBuffer = Image.createImage(176, 208);
                this.backGraphics = this.backBuffer.getGraphics();
                this.powerBackground = Image.createImage("/powerbg.png");
                this.clubIcons = Image.createImage("/clubs.png");
                this.lieIcons = Image.createImage("/lies.png");
                this.ballImage = Image.createImage("/ball.png");
                this.arrowImage = Image.createImage("/lrarrow.png");
                this.checkImage = Image.createImage("/tick.png");
                this.cloudImage = Image.createImage("/cloud.png");
                this.skyImage = Image.createImage("/view.png");
                // Tree files hold a little-endian width and height, a 16-entry colour table and
                // packed nibbles. decodeLayer also stores the sizes into layerSizes.
                byte[] data = readBytes("/tree.bin", 2764);
                this.treePixels = decodeLayer(data, 2764, 0);
                data = readBytes("/otree.bin", 278);
                this.overviewTreePixels = decodeLayer(data, 278, 1);
                data = null;
                // Every angle-based calculation reads sinTable and none checks for null, so this
                // block has to succeed before any hole is drawn.
                this.sinTable = new int[256];
                data = readBytes("sintab.bin", 128);
                // Build a 256-step sine table from a stored quarter wave; the second half is negated
                int offset = 0;
                // Pass 0 fills entries 0..127 and pass 1 fills 128..255 with the same shape
                // negated. offset runs on across both passes.
                for (int i = 0; i < 2; ++i) {
                    int index = 0;
                    for (int j = 0; j < 64; ++j) {
                        int v = (data[index + 0] & 0xFF | (data[index + 1] & 0xFF) << 8);
                        if (i == 1) {
                            v = -v;
                        }
                        this.sinTable[offset++] = v;
                        index += 2;
                    }
                    // The peak value 65536 does not fit in an unsigned 16-bit entry, so it is
                    // written here rather than read. Entry 64 becomes +65536 and entry 192 becomes
                    // -65536.
                    int v2 = 65536;
                    if (i == 1) {
                        v2 = -v2;
                    }
                    this.sinTable[offset++] = v2;
                    // The falling quarter mirrors the rising one. Walking back from byte 126
                    // (stored value 63) gives entries 65..127 as stored values 63 down to 1.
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
                // 520 bytes: eight 64-entry octant rows at 0..511, then the 8 diagonal answers at
                // 512..519.
                this.atanTable = new byte[520];
                data = readBytes("atantab.bin", 32);
                // Bytes 24..31 become the answers for |x| == |y|, which arctan indexes by its sign
                // flags.
                System.arraycopy(data, 24, this.atanTable, 512, 8);
                offset = 0;
                // Bytes 0..15 are eight start and step pairs, one per octant row. Every row shares
                // the bit mask in bytes 16..23, so the rows differ only in start value and step.
                for (int l = 0; l < 16; l += 2) {
                    this.fillAtanRow(data, data[l], offset, data[l + 1]);
                    offset += 64;
                }
                data = null;
            } catch (Exception ex) {
            }
            // scaleLayer writes width times height entries here, so a scaled sprite must stay
            // within 5456 pixels.
            this.spritePixels = new short[5456];
        }

        /**
         * Each file is read only for its par, then dropped, so parTable is ready for the
         * scoreboard before any hole is played.
         */
        private void loadHoleData() {
            for (int i = 0; i < 18; ++i) {
                try {
                    this.holeData = this.readShorts("hole" + (i + 1) + ".bin", this.holeSizes[i]);
                } catch (Exception ex) {
                }
                // Header words are byte offsets, so >> 1 turns them into short indexes. Par is
                // word 6 of the info block.
                int offset = this.holeData[9] >> 1;
                this.parTable[i] = this.holeData[offset + 6];
                this.holeData = null;
                // The hole data is released and collected before the next file is read, so only
                // one hole's data is held at a time.
                System.gc();
            }
        }

        /**
         * Loads hole holeIndex: expands its shapes, draws both terrain maps and resets the
         * per-hole state. Every drawing routine reads holeData, so this must run before the hole
         * is shown.
         */
        private void loadHole(int holeIndex) {
            int newOffset = 0;
            // The old hole arrays are released and collected before reading, so the collector can
            // reclaim them before the new file and its larger copy are allocated.
            this.holeData = null;
            this.screenPoints = null;
            this.rowDepths = null;
            System.gc();
            System.gc();
            try {
                this.holeData = this.readShorts("hole" + (holeIndex + 1) + ".bin", this.holeSizes[holeIndex]);
            } catch (Exception ex) {
            }
            // The first pass sizes the expanded copy. Each segment grows from 6 to 8 shorts, so
            // every list adds 2 shorts per segment.
            for (int i = 0; i < 8; ++i) {
                int offset = this.holeData[i] >> 1;
                newOffset += 2 * this.holeData[offset];
            }
            // Header, expanded lists, then the file's point and info blocks copied unchanged.
            short[] newData = new short[newOffset + (this.holeSizes[holeIndex] >> 1)];
            // Words 0..9 remain the header offset table, and the expanded lists start at word 10.
            int currentOffset = 10;
            // Expand each packed segment list: 6 shorts per entry become 8, with end points made absolute
            for (int j = 0; j < 8; ++j) {
                int offset = this.holeData[j] >> 1;
                // New list offsets are stored in bytes, the same convention the file uses and
                // every reader undoes with >> 1.
                newData[j] = (short) (currentOffset << 1);
                newData[currentOffset] = this.holeData[offset];
                short count = this.holeData[offset++];
                ++currentOffset;
                for (int k = 0; k < count; ++k) {
                    newData[currentOffset + 0] = this.holeData[offset + 0];
                    newData[currentOffset + 1] = this.holeData[offset + 1];
                    newData[currentOffset + 2] = this.holeData[offset + 2];
                    newData[currentOffset + 3] = this.holeData[offset + 3];
                    // Word 4 packs two signed bytes: the low byte is control point 1's x delta
                    // from the start, the high byte its y delta. <<24>>24 and <<16>>24 sign-extend
                    // each byte, so 0xFE05 over a start of (100, 40) gives (105, 38). Word 5 holds
                    // control point 2 relative to the end point in the same way.
                    newData[currentOffset + 4] = (short) ((this.holeData[offset + 4] << 24 >> 24) + this.holeData[offset + 0]);
                    newData[currentOffset + 5] = (short) ((this.holeData[offset + 4] << 16 >> 24) + this.holeData[offset + 1]);
                    newData[currentOffset + 6] = (short) ((this.holeData[offset + 5] << 24 >> 24) + this.holeData[offset + 2]);
                    newData[currentOffset + 7] = (short) ((this.holeData[offset + 5] << 16 >> 24) + this.holeData[offset + 3]);
                    offset += 6;
                    currentOffset += 8;
                }
            }
            // Everything from the point table to the end of the file is copied after the lists.
            // Words 8 and 9 are rebased, keeping the info block's distance from the point table.
            int offset = this.holeData[8] >> 1;
            System.arraycopy(this.holeData, offset, newData, currentOffset, (this.holeSizes[holeIndex] >> 1) - offset);
            newData[8] = (short) (currentOffset << 1);
            newData[9] = (short) ((currentOffset << 1) + (this.holeData[9] - this.holeData[8]));
            this.holeData = newData;
            offset = this.holeData[8] >> 1;
            // Point entries are x,y pairs shifted into 16.16; teeIndex is 0..3 from the
            // constructor, selecting entries 6..9
            this.teePoint[0] = this.holeData[offset + (6 + this.teeIndex) * 2 + 0] << 16;
            this.teePoint[1] = this.holeData[offset + (6 + this.teeIndex) * 2 + 1] << 16;
            // Balls go to the tee only when the hole starts fresh. A resumed hole keeps the
            // positions loadGame restored.
            if (this.freshGame == 1) {
                this.players[0][1] = this.teePoint[0];
                this.players[0][3] = this.teePoint[1];
                this.players[1][1] = this.players[0][1];
                this.players[1][3] = this.players[0][3];
                // Walks back over earlier holes that were tied and still have concededBy 2, its
                // initial value; the first other hole decides, choosing ball 1 when strokes[0]
                // exceeds strokes[1] there or its concededBy is 0
                if (holeIndex > 0 && (this.gameMode == 2 || this.gameMode == 3)) {
                    this.activeBall = 0;
                    int i = holeIndex - 1;
                    while (i >= 0) {
                        if (this.strokes[0][i] == this.strokes[1][i] && this.concededBy[i] == 2) {
                            --i;
                        } else {
                            if (this.strokes[0][i] > this.strokes[1][i] || this.concededBy[i] == 0) {
                                this.activeBall = 1;
                            }
                            break;
                        }
                    }
                    // In the computer match, if the computer's ball is to start, planPending makes
                    // the play state plan its shot on the first frame.
                    if (this.activeBall == 1 && this.gameMode == 2) {
                        this.planPending = 1;
                    }
                } else {
                    this.activeBall = 0;
                }
            }
            // pinIndex (0..5 from the constructor) picks point entries 0..5
            this.targetX = this.holeData[offset + (0 + this.pinIndex) * 2 + 0] << 16;
            this.targetY = this.holeData[offset + (0 + this.pinIndex) * 2 + 1] << 16;
            // Both balls start at rest. Phase 0 shows the aim line and accepts the Shot key.
            this.players[0][0] = 0;
            this.players[1][0] = 0;
            offset = this.holeData[8] >> 1;
            int offset2 = this.holeData[9] >> 1;
            // Info block words in order: holeLength, landingY, slopeAngle, slope, viewAngle,
            // pinOffset, then par
            this.holeLength = this.holeData[offset2++];
            short landingY = this.holeData[offset2++];
            // 45056 is 176 * 256, so the hole length fills the map width. For example holeLength
            // 352 gives baseScale 128, half a pixel per unit.
            this.baseScale = 45056 / this.holeLength;
            this.scale = this.baseScale;
            // closeZoom 1298 is about 5.07 pixels per world unit in 8.8. At this zoom
            // drawFlatLayer samples curves most finely.
            this.closeZoom = 1298;
            // Short holes zoom to show holeLength - 50 units across, and longer ones use 164. For
            // example holeLength 200 gives 45056 / 150 = 300.
            if (this.holeLength < 274) {
                this.fullZoom = 45056 / (this.holeLength - 50);
            } else {
                this.fullZoom = 164;
            }
            // fullZoom must stay below closeZoom. updateCamera, drawFlatLayer and the menus tell
            // the close view apart only by scale == closeZoom.
            if (this.fullZoom >= this.closeZoom) {
                this.fullZoom = this.closeZoom - 2;
            }
            // Each hole starts at normal zoom, with no penalty message, because 10 matches no
            // case.
            this.aimMode = 0;
            this.penaltyKind = 10;
            this.slopeAngle = this.holeData[offset2++];
            this.slope = this.holeData[offset2++];
            this.viewAngle = this.holeData[offset2++];
            this.pinOffset = this.holeData[offset2++];
            // Clearing covers only the 69 x 41 cells that fillSpanBuffer and getPixel index with
            // width bufferWidth >> 16.
            int px = 0;
            while (px < (this.bufferWidth >> 16) * (this.bufferHeight >> 16)) {
                this.closeTerrain[px] = 0;
                ++px;
            }
            // The seven meshes are drawn twice, at closeZoom with flag 1 and at baseScale with
            // flag 0 after overviewTerrain is emptied; scale must be reset between the passes
            this.scale = this.closeZoom;
            // Layers are painted in this order, each overwriting earlier ones. The codes are 0
            // where nothing is drawn, 1 fairway, 2 green, 3 sand, 7 water, 4 grey area, 6 heavy
            // rough, 5 trees, the same mesh-to-colour pairing drawScene uses.
            this.drawMesh(0, 1, 1);
            this.drawMesh(1, 2, 1);
            this.drawMesh(4, 3, 1);
            this.drawMesh(6, 7, 1);
            this.drawMesh(5, 4, 1);
            this.drawMesh(3, 6, 1);
            this.drawMesh(2, 5, 1);
            this.scale = this.baseScale;
            px = 0;
            while (px < 36608) {
                this.overviewTerrain[px] = 0;
                ++px;
            }
            this.drawMesh(0, 1, 0);
            this.drawMesh(1, 2, 0);
            this.drawMesh(4, 3, 0);
            this.drawMesh(6, 7, 0);
            this.drawMesh(5, 4, 0);
            this.drawMesh(3, 6, 0);
            this.drawMesh(2, 5, 0);
            // The tee pixel of the overview map is forced to 1, so a ball on it gets the fairway
            // clubs and friction even when the tee sits on another layer.
            this.setPixel(this.teePoint[0], this.teePoint[1], 1);
            // Each ball's lie must be in [5] before chooseClub, which reads it to choose the
            // allowed club list.
            this.players[0][5] = this.getPixel(this.players[0][1], this.players[0][3]);
            this.players[1][5] = this.getPixel(this.players[1][1], this.players[1][3]);
            // Initial aim points at the pin. terrainAt returns the 0..255 bearing, which is moved
            // into the upper 16 bits.
            this.aimAngle = this.terrainAt(this.players[this.activeBall][1], this.players[this.activeBall][3]) << 16;
            this.updateCamera();
            this.scale = this.baseScale;
            // chooseClub also fills [6] with each ball's yards to the pin, which the flag distance
            // readout uses.
            this.chooseClub(0);
            this.chooseClub(1);
            // The wind bearing is made relative to viewAngle and then passed through -(a + 64) &
            // 255, the same transform applied to slopeAngle below. drawAimIndicator undoes it.
            this.windAngle = this.windDirection;
            this.windAngle = this.viewAngle + this.windAngle & 255;
            this.windAngle = -(this.windAngle + 64) & 255;
            // windStrength * 29295 >> 16 brings the 0..9 value down to 0..4 (9 gives 4); adding 64 to an
            // angle index reads the cosine
            this.windX = (this.windStrength * 29295 >> 16) * this.sinTable[this.windAngle & 255];
            this.windY = (this.windStrength * 29295 >> 16) * this.sinTable[this.windAngle + 64 & 255];
            // The slope vector is the sine of the tilt times the direction's sine or cosine, times
            // 10, all in 16.16. updateBall applies it only while the ball rolls on surface 2.
            this.slopeAngle = -(this.slopeAngle + 64) & 255;
            this.slopeX = this.sinTable[this.slope & 255] * (this.sinTable[this.slopeAngle & 255] >> 8) * 10 >> 8;
            this.slopeY = this.sinTable[this.slope & 255] * (this.sinTable[this.slopeAngle + 64 & 255] >> 8) * 10 >> 8;
            // The camera clamp for fullZoom: hole length less the screen width and half the dial
            // width plus 8.
            this.screenOffsetX = this.holeLength - (176 + (this.powerBackground.getWidth() + 8 >> 1));
            this.cameraDirty = 1;
            this.needsRedraw = true;
            this.holedMask = 0;
            // The guide search reads getPixel, so it must run after both terrain maps are drawn.
            this.findGuidePoints();
            // Trees are scattered once per hole. With treesPlaced 0, scale 256 and the camera at
            // 0,0, drawFlatLayer collects the tree layer's spans in world units and
            // fillPatternSpans turns them into points and sets treesPlaced to 1. The null Graphics
            // is never used on that path.
            this.pointCount = 0;
            this.treesPlaced = 0;
            this.scale = 256;
            this.cameraX = 0;
            this.cameraY = 0;
            this.loadedHole = holeIndex;
            this.drawFlatLayer(null, 2, this.treeColor);
            this.scale = this.baseScale;
            this.menuState = 0;
            System.gc();
        }

        /**
         * Reads up to expectedSize bytes from the resource. It returns null when the resource is
         * missing or a read fails, because a null stream throws inside the try. If the stream ends
         * early, the remaining bytes stay zero.
         */
        public byte[] readBytes(String filename, int expectedSize) {
            int bytesRead;
            byte[] bytes = null;
            try {
                InputStream in = this.getClass().getResourceAsStream(filename);
                bytes = new byte[expectedSize];
                int remaining = expectedSize;
                int offset = 0;
                // read may return fewer bytes than asked, so the loop runs until the count is met
                // or -1 signals the end of the stream.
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
         * Reads expectedSize bytes as little-endian 16-bit values, two bytes at a time, so an odd
         * last byte is ignored. Any failure returns null.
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
                    // Low byte first: bytes 0x34 then 0x12 give 0x1234.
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
         * Turns len bytes into len / 4 little-endian ints. A trailing 1..3 bytes are ignored.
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
            int i = 16;
            int b = 7;
            for (int j = 0; j < 64; ++j) {
                this.atanTable[j + offset] = (byte) value;
                // The mask is read high bit first from byte 16 on, 64 bits for 64 entries. Bit j
                // decides whether entry j + 1 is one step beyond entry j.
                if ((data[i] & 1 << b) != 0) {
                    value += stride;
                }
                --b;
                if (b >= 0) continue;
                ++i;
                b = 7;
            }
        }

        /**
         * Sets up tables and game data, reads sounds, spline weights and the saved game, then sets
         * ready. The image, table and menu loading waits until drawFrame's splash states.
         */
        public GameCanvas() {
            this.teePoint = new int[]{0, 0};
            this.guidePoints = new int[]{0, 0, 0, 0};
            // Indexed by tourLevel 0..2. handleInput adds a random 0..4 to it for each new tour
            // round.
            this.tourWindBase = new byte[]{0, 3, 5};
            // Indexes into the 19-entry club arrays, ended by -1; the constructor copies all 16
            // slots into players
            this.defaultClubs = new int[]{0, 2, 4, 7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 18, -1, -1};
            // clubLabels, clubDistances, clubLift and clubBounce are parallel, 19 entries
            // indexed by club, and must stay the same length
            this.clubLabels = new String[]{"1", "2", "3", "4", "5", "1", "2", "3", "4", "5", "6", "7", "8", "9", "PW", "MW", "SW", "LW", "P"};
            // Indexes 0..4 are the in-play menu items. 5 and 6 replace 0 and 1 while the 3D view
            // or the zoom toggle is on, so the label names the opposite action.
            this.menuLabels = new String[]{"3D View", "Zoom in", "Scorecard", "Concede Hole", "Exit", "2D View", "Zoom out"};
            this.pageStart = 1;
            this.layerSizes = new int[]{0, 0, 0, 0};
            this.layerScaled = new int[]{0, 0, 0, 0};
            // These must match the hole files. loadHole allocates from them and copies (size >> 1)
            // - offset shorts of the point and info blocks.
            this.holeSizes = new int[]{1878, 3234, 1134, 2466, 1914, 1566, 1566, 1254, 1602, 1842, 2130, 2250, 1326, 2310, 1614, 2130, 1818, 1638};
            // Carry in yards, used for club choice, the shot line and launch. The putter, id 18,
            // is 0, and drawShotLine then draws a fixed 52-unit line.
            this.clubDistances = new int[]{260, 250, 240, 225, 210, 235, 220, 200, 190, 180, 170, 160, 145, 130, 120, 110, 95, 70, 0};
            this.clubLift = new int[]{25, 30, 32, 34, 36, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 0};
            // 16.16 landing factors added to strikeBounce and capped at 65536 in launchShot. The
            // putter's entry never takes effect, because putts never land.
            this.clubBounce = new int[]{65536, 65536, 65536, 65536, 65536, 43909, 43909, 43909, 43909, 32768, 32768, 26214, 13107, 13107, 0, 0, -26214, -26214, 1};
            // Side spin in 16.16 for each strikePoint. launchShot multiplies it by 1.5 and clamps
            // the total at ±934561.
            this.strikeSpin = new int[]{0, 0, -267018, -400527, -267018, 267018, 400527, 267018, 0};
            this.strikeBounce = new int[]{0, 26214, 26214, 0, -26214, -26214, -26214, 0, 26214};
            // Indexed by surface code. For example the green (2) loses 6 per unit of step and code
            // 0 loses 40.
            this.frictions = new int[]{40, 10, 6, 80, 10, 80, 80, 80, 80, 80};
            // These id lists end with -1. isClubUsable scans one of them per call.
            this.longClubs = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, -1};
            this.roughClubs = new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, -1};
            this.shortClubs = new int[]{14, 15, 16, 17, -1};
            this.closeClubs = new int[]{14, 15, 16, 17, 18, -1};
            this.treeClubs = new int[]{7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, -1};
            this.heavyLieClubs = new int[]{9, 10, 11, 12, 13, 14, 15, 16, 17, -1};
            this.menuItems = new int[5];
            // Everything starts as no strokes and no concession (2). loadGame and state 7 keep
            // this layout.
            this.strokes = new int[2][18];
            this.parTable = new int[18];
            this.concededBy = new int[18];
            for (int i = 0; i < 18; ++i) {
                this.strokes[0][i] = 0;
                this.strokes[1][i] = 0;
                this.parTable[i] = 0;
                this.concededBy[i] = 2;
            }
            // loadHoleData needs holeSizes and parTable, both set above.
            this.loadHoleData();
            this.totals = new int[16];
            this.points = new int[600];
            // Three rows (x, height, z) of 500 replay frames each.
            this.flightPath = new int[3][500];
            this.gameState = 0;
            this.gameMode = 0;
            this.buttonFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
            this.labelFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_LARGE);
            try {
                this.swingSound = this.readBytes("swing8.wav", 2648);
                this.holeInSound = this.readBytes("inhole8.wav", 5370);
                this.cheerSound = this.readBytes("cheer8.wav", 19238);
                this.clapSound = this.readBytes("clap8.wav", 12056);
                this.puttSound = this.readBytes("putt8.wav", 334);
            } catch (Exception ex) {
            }
            // Slot 5 stays null, so playSound(5), the call made for penalties, returns without
            // sound.
            this.sounds = new Sound[6];
            this.sounds[0] = new Sound(this.swingSound, 5);
            this.sounds[1] = new Sound(this.holeInSound, 5);
            this.sounds[2] = new Sound(this.cheerSound, 5);
            this.sounds[3] = new Sound(this.clapSound, 5);
            this.sounds[4] = new Sound(this.puttSound, 5);
            this.sounds[5] = null;
            // Milliseconds per sound in the same order as sounds. playSound will not interrupt a
            // sound before its time.
            this.soundDurations = new int[6];
            this.soundDurations[0] = 331;
            this.soundDurations[1] = 671;
            this.soundDurations[2] = 2404;
            this.soundDurations[3] = 1507;
            this.soundDurations[4] = 41;
            this.soundDurations[5] = 0;
            this.currentSound = -1;
            // Up to 32 crossings for each of the 208 screen rows. Crossings beyond 32 on a row are
            // dropped by addEdge.
            this.rowCrossings = new short[32][208];
            this.rowCounts = new int[208];
            this.overviewTerrain = new byte[36608];
            // In 16.16 these are about 69.5 and 41.2 units. The rounded array below is 70 x 41 =
            // 2870 bytes, while indexing uses the truncated 69 x 41.
            this.bufferWidth = 4554376;
            this.bufferHeight = 2696670;
            // The array uses rounded sizes, one more column than the truncated width the code
            // indexes with.
            this.closeTerrain = new byte[(this.bufferWidth + 32768 >> 16) * (this.bufferHeight + 32768 >> 16)];
            // 24-bit RGB colours for the seven layers, in the field order fairway, green, trees,
            // heavy rough, sand, grey area, water.
            this.fairwayColor = 2289152;
            this.greenColor = 8978312;
            this.treeColor = 34816;
            this.heavyRoughColor = 8973824;
            this.sandColor = 16777113;
            this.greyAreaColor = 8947848;
            this.waterColor = 2237183;
            this.splineWeight0 = new int[101];
            this.splineWeight1 = new int[101];
            this.splineWeight2 = new int[101];
            this.splineWeight3 = new int[101];
            // spline.bin is four 404-byte blocks of 101 ints each; the weight arrays are preallocated
            // so zero arrays remain if the read fails
            byte[] data = new byte[404];
            try {
                // spline.bin holds the four weight tables back to back, each 101 little-endian
                // ints for t = 0..100.
                byte[] xyz = this.readBytes("spline.bin", 1616);
                System.arraycopy(xyz, 0, data, 0, 404);
                this.splineWeight0 = this.toIntArray(data, 404);
                System.arraycopy(xyz, 404, data, 0, 404);
                this.splineWeight1 = this.toIntArray(data, 404);
                System.arraycopy(xyz, 808, data, 0, 404);
                this.splineWeight2 = this.toIntArray(data, 404);
                System.arraycopy(xyz, 1212, data, 0, 404);
                this.splineWeight3 = this.toIntArray(data, 404);
                data = null;
                xyz = null;
            } catch (Exception ex) {
            }
            this.projectedPoint = new int[3];
            this.players = new int[2][24];
            // Both bags start from the defaults in slots 8..23. loadGame may then overwrite slots
            // 8..21 with the saved lists.
            for (int i = 0; i < 16; ++i) {
                this.players[0][8 + i] = this.defaultClubs[i];
                this.players[1][8 + i] = this.defaultClubs[i];
            }
            // The saved club lists replace the defaults before clubMask is built from them
            this.newTourRound = 1;
            // With no record store loadGame returns 0 at once, so newTourRound keeps the 1 set
            // just above.
            this.loadGame(0);
            int j = 0;
            // Needs a -1 within the 16 slots; clubsPlayer is still 0 here. Ids must be distinct
            // because bits are added, not or-ed; the ids here give a count of 14
            while (this.players[this.clubsPlayer][8 + j] != -1) {
                this.clubMask += 1 << this.players[this.clubsPlayer][8 + j];
                ++j;
            }
            // The club count in [7] bounds the wrapping in prevClub and nextClub and caps the club
            // screen at 14.
            this.players[0][7] = j;
            int k = 0;
            while (this.players[1][8 + k] != -1) {
                ++k;
            }
            this.players[1][7] = k;
            this.cameraX = 0;
            this.cameraY = 0;
            // The 3D camera starts 8 table steps off zero. loadHole's caller then sets it from
            // aimAngle.
            this.angle = 8;
            this.random = new Random();
            // Seeded from the clock, so wind, pin and tee differ from run to run.
            this.random.setSeed(System.currentTimeMillis() + 1534740781L);
            // Masking with 255 first keeps values non-negative before %, so windStrength is 0..9 and
            // pinIndex 0..5
            this.windDirection = this.random.nextInt() & 255;
            this.windStrength = (this.random.nextInt() & 255) % 10;
            this.pinIndex = (this.random.nextInt() & 255) % 6;
            // & 3 gives a tee index of 0..3, matching the four tee entries loadHole reads.
            this.teeIndex = this.random.nextInt() & 3;
            // Both meters rest at 15360. launchShot's swingPower and startPutt's value are 0 at
            // this point.
            this.power = 15360;
            this.needsRedraw = true;
            this.holedMask = 0;
            try {
                this.logoImage = Image.createImage("/logo.png");
            } catch (Exception ex) {
            }
            System.gc();
            // A fresh start puts the balls on the tee unless loadGame finds strokes on the saved
            // hole.
            this.freshGame = 1;
            // The start time for the 2-second logo in state 0.
            this.frameTimer2 = (int) System.currentTimeMillis();
            this.ready = true;
        }

        /**
         * Reads shared record 1 and, for slots 1..4, record slot + 1. It returns 1 on success and
         * 0 when the store is missing or a read throws. Fields read before a failure stay changed.
         */
        private int loadGame(int slot)
               {
                   RecordStore rs = null;
                   int rv = 0;
                   try{
                      // false means a missing store throws instead of being created, so the first
                      // run simply keeps the constructor's defaults.
                      rs = RecordStore.openRecordStore("golfalot", false);
                      byte[] b = new byte[96];
                      rs.enumerateRecords(null, null, false);
                      // get 1st record, Common data
                      rs.getRecord(1, b, 0);
                      // Shared layout: byte 0 options, 1 newTourRound, 2..5 prizeMoney, 6..23
                      // pars, the club lists, then 56..58 savedGames, majors and tourLevel.
                      optionFlags = b[0] & 0xFF;
                      newTourRound = b[1] & 0xFF;
                      // The four bytes are little-endian, the same order saveGame writes.
                      prizeMoney = (b[2] & 0xFF) + (b[3] & 0xFF)*256 + (b[4] & 0xFF)*65536
                                     + (b[5] & 0xFF)*16777216;
                      for(int i = 0; i < 18; i ++)
                         parTable[i] = b[i + 0 + 6] & 0xFF;
                      for(int i = 0; i < 14; i ++)
                      {
                         // club slots 8..21 sit at bytes 24..37 for players[0] and 40..53 for
                         // players[1], the same offsets saveGame writes.
                         players[0][i + 8] = b[i + 18 + 6] & 0xFF;
                         players[1][i + 8] = b[i + 18 + 18 - 2 + 6] & 0xFF;
                      }
                      // These three bytes follow the 32 bytes of club lists.
                      savedGames = b[56] & 0xFF;
                      majors = b[56 + 1] & 0xFF;
                      tourLevel = b[56 + 2] & 0xFF;
                      // freshGame starts at 1 and is cleared below only when the restored hole
                      // already has strokes. In that case the saved ball positions are kept.
                      freshGame = 1;
                      // Do we have this slot filled
                      if(!((savedGames >> slot & 1) == 1)) slot = 0;
                      // Slots 1 and 4 use the one-player layout. Slots 2 and 3 use the two-player
                      // layout, which adds a second strokes row and concededBy.
                      if(slot == 1 || slot == 4)
                      {
                         // get save Slot
                         rs.getRecord(slot + 1, b, 0);
                         // One-player slot: bytes 0..5 are hole, ball, pin, tee, wind direction
                         // and wind strength, 6..23 strokes, and 24..31 the x and z of ball 0.
                         currentHole = b[0] & 0xFF;
                         activeBall = b[1] & 0xFF;
                         pinIndex = b[2] & 0xFF;
                         teeIndex = b[3] & 0xFF;
                         windDirection = b[4] & 0xFF;
                         windStrength = b[5] & 0xFF;
                         for(int i = 0; i < 18; i++)
                            strokes[0][i] = b[i + 6];
                         players[0][1] = 0;
                         players[0][3] = 0;
                         for(int i = 0; i < 4; i++)
                         {
                            // players[0][1] and players[0][3] are 32-bit values stored little-endian.
                            players[0][1] |= (b[i+6+18] & 0xFF) << (i*8);
                            players[0][3] |= (b[i+6+18+4] & 0xFF) << (i*8);
                         }
                         // freshGame stays 1 unless the current hole already has a strokes entry.
                         if(!(strokes[0][currentHole] == 0)) freshGame = 0;
                      }
                      else if(slot == 2 || slot == 3)
                      {
                         // get saved Slot
                         rs.getRecord(slot + 1, b, 0);
                         // Two-player slot: the same first six bytes, then 6..21 as four
                         // little-endian ints giving ball 0's x and z and ball 1's x and z.
                         currentHole = b[0] & 0xFF;
                         activeBall = b[1] & 0xFF;
                         pinIndex = b[2] & 0xFF;
                         teeIndex = b[3] & 0xFF;
                         windDirection = b[4] & 0xFF;
                         windStrength = b[5] & 0xFF;
                         players[0][1] = 0;
                         players[0][3] = 0;
                         players[1][1] = 0;
                         players[1][3] = 0;
                         for(int i = 0; i < 4; i++)
                         {
                            players[0][1] |= (b[i+6] & 0xFF) << (i*8);
                            players[0][3] |= (b[i+6+4] & 0xFF) << (i*8);
                            players[1][1] |= (b[i+6+8] & 0xFF) << (i*8);
                            players[1][3] |= (b[i+6+12] & 0xFF) << (i*8);
                         }
                         for(int i = 0; i < 18; i++)
                         {
                            strokes[0][i] = b[i + 6 + 16] & 0xFF;
                            strokes[1][i] = b[i + 6 + 16 + 18] & 0xFF;
                            // concededBy sits at bytes 76..93; this layout does not use bytes 58..75.
                            concededBy[i] = b[i + 6 + 16 + 18 + 18 + 18] & 0xFF;
                         }
                         // Either ball having strokes on the saved hole means play was under way
                         // there, so positions are kept.
                         if(!(strokes[0][currentHole] == 0)||!(strokes[1][currentHole] == 0)) freshGame = 0;
                      }
                      // Close store
                      rs.closeRecordStore();
                      rs = null;
                      System.gc();
                      // Only a path without an exception reaches this, so 1 means the shared
                      // record, and the slot record where read, came back.
                      rv = 1;
                   }catch(Exception e){}
                   return rv;
               }

        //-------------------------------------------
        //-------------------------------------------
        private void saveGame(int slot)
        {
            // Builds the shared record and, for slots 1 to 4, a slot record in the layouts
            // loadGame reads. Values are cast to byte, so each must fit in 0..255; prizeMoney and
            // players[n][1] and [3] are split into four bytes. Slot 0 writes only the shared
            // record, and exceptions are ignored.
            RecordStore rs = null;
            // Both record kinds are 96 bytes, the size loadGame reads into.
            byte b[] = new byte[96];
            byte e[] = null;
            /* Common Data */
            b[0] = (byte)optionFlags;
            b[1] = (byte)newTourRound;
            // prizeMoney is split little-endian into bytes 2..5, the order loadGame rebuilds it
            // in.
            b[2] = (byte)(prizeMoney & 0xFF);
            b[3] = (byte)(prizeMoney >> 8 & 0xFF);
            b[4] = (byte)(prizeMoney >> 16 & 0xFF);
            b[5] = (byte)(prizeMoney >> 24 & 0xFF);
            for(int i = 0; i < 18; i ++)
            {
               b[i + 0 + 6] = (byte) parTable[i];
            }
            // club lists
            for(int i = 0; i <  14; i++)
            {
               // Only the first 14 club slots are stored. Slot 22, the -1 after 14 clubs from
               // defaultClubs, is never saved or overwritten, so the list stays ended.
               b[i + 0 + 6 + 18] = (byte) players[0][8 + i];
               b[i + 0 + 6 + 18 + 16] = (byte) players[1][8 + i];
            }
            b[56 + 0]     = (byte) savedGames;
            b[56 + 1]     = (byte) majors;
            b[56 + 2]     = (byte) tourLevel;
            // The slot layouts mirror loadGame. Slots 2 and 3 hold both balls and concessions, and
            // slots 1 and 4 hold one ball.
            if(slot == 2 || slot == 3)
            {
               e = new byte[96];
               e[0] = (byte) currentHole;
               e[1] = (byte) activeBall;
               e[2] = (byte) pinIndex;
               e[3] = (byte) teeIndex;
               e[4] = (byte) windDirection;
               e[5] = (byte) windStrength;
               for(int i = 0; i <  4; i++)
               {
                  e[0 + i + 6] = (byte) (players[0][1] >> i*8 & 0xFF);
                  e[0 + i + 6 + 4] = (byte) (players[0][3] >> i*8 & 0xFF);
                  e[0 + i + 6 + 8] = (byte) (players[1][1] >> i*8 & 0xFF);
                  e[0 + i + 6 + 12] = (byte) (players[1][3] >> i*8 & 0xFF);
               }
               for(int i = 0; i < 18; i ++)
               {
                  e[i + 0 + 6 + 16] = (byte) strokes[0][i];
                  e[i + 0 + 6 + 16 + 18] = (byte) strokes[1][i];
                  e[i + 0 + 6 + 16 + 18 + 18 + 18] = (byte) concededBy[i];
               }
            }
            else if(slot == 1 || slot == 4)
            {
               e = new byte[96];
               e[0] = (byte) currentHole;
               // One-player slots store activeBall as 0.
               e[1] = (byte) 0;
               e[2] = (byte) pinIndex;
               e[3] = (byte) teeIndex;
               e[4] = (byte) windDirection;
               e[5] = (byte) windStrength;
               for(int i = 0; i < 18; i++)
                  e[i + 6] = (byte) strokes[0][i];
               for(int i = 0; i < 4; i++)
               {
                  e[0 + i + 6 + 18] = (byte) (players[0][1] >> i*8 & 0xFF);
                  e[0 + i + 6 + 18 + 4] = (byte) (players[0][3] >> i*8 & 0xFF);
               }
            }
            try {
               rs = RecordStore.openRecordStore("golfalot", true);
               // First save creates all records
               if((optionFlags & 0x40) == 0)
               {
                  // Five records are added so that ids 1..5 exist for setRecord: id 1 is shared
                  // and ids 2..5 are slots 1..4. Bit 0x40 in optionFlags marks this as done.
                  rs.addRecord(b, 0, 96);
                  rs.addRecord(b, 0, 96);
                  rs.addRecord(b, 0, 96);
                  rs.addRecord(b, 0, 96);
                  rs.addRecord(b, 0, 96);
                  optionFlags = optionFlags | 0x40;
               }
               // Common data
               rs.setRecord(1, b, 0, b.length);
               // Save slot
               if(slot != 0) rs.setRecord(slot + 1, e, 0, e.length);
               // Close store
               rs.closeRecordStore();
               rs = null;
            } catch (Exception r) {}
            // Clean up
            b = null;
            e = null;
            System.gc();
        }


        /**
         * Returns a 0..255 table bearing for the vector (x, y). It folds the vector into the first
         * octant, records what was folded in flag, and looks up the ratio of the smaller to the
         * larger value in that octant's row.
         */
        private int arctan(int x, int y)
        {
                int flag = 0;
                int ret;
                // Extract sign of Y and X.
                if (x < 0)
                {
                        // Flag bits: 0x100 for negative x, 0x80 for negative y, and later 0x40
                        // when x and y are swapped. Together they select one of eight 64-entry
                        // rows.
                        flag |= 0x100;
                        // Deal with negative x.
                        x = -x;
                  }
                if (y < 0)
                {
                           flag |= 0x80;
                        // Deal with negative y.
                        y = -y;
                }
                // If x and y are the same, and exit.
                if (x == y)
                {
                        // At this point flag >> 6 is 0, 2, 4 or 6, since the swap bit is not set
                        // yet.
                        ret = atanTable[512 + (flag >> 6)] & 0xFF;
                        return ret;
                }

                if (y < x)
                {
                        // Swapping keeps the smaller value on top, so the ratio below stays under
                        // 1.
                        flag |= 0x40;
                       int t = x; x = y; y = t;
                }
                // x/y ------> [0 ~ 1]
                if (y == 0)
                {
                        ret = atanTable[flag] & 0xFF;
                        return ret;
                }

                // (x << 6) / y is the ratio in 64ths, 0..63. For example x = 3, y = 12 with no
                // flags reads atanTable[16].
                ret = atanTable[flag + ((x << 6) / y)] & 0xFF;
                return ret;
        }


        /**
         * Integer square root by Newton's method, starting from n itself. For example 10 goes 10,
         * 5, 3 and returns 3. Zero and negative input give 0.
         */
        public int isqrt(int n)
        {
            int root;
            if(n <= 0)
                return 0;
            root = n;
            for(;;)
            {
                int prev = root;
                // Each estimate averages root with n / root. + binds tighter than >>, so the sum
                // is halved.
                root = prev + n / prev >> 1;
                // The loop stops as soon as the estimate stops shrinking; root <= 0 also ends
                // it if the sum goes negative.
                if(root >= prev || root <= 0)
                    break;
            }
            return root;
        }


        /**
         * Records where the edge from (x0, y0) to (x1, y1) crosses each scanline, for later
         * even-odd filling. maxX is the largest x kept and rows is the number of rows.
         */
        private void addEdge(int x0, int y0, int x1, int y1, int maxX, int rows)
        {
            // The endpoints are ordered so y0 is the upper row. The edge covers rows y0 up
            // to but not including y1, so where one edge ends and the next begins, the
            // shared row is counted once.
            if(y0 > y1)
            {
                int swap = y0;
                y0 = y1;
                y1 = swap;
                swap = x0;
                x0 = x1;
                x1 = swap;
            }
            // x is kept in 16.16 so that the per-row step keeps its fraction. From (0, 0) to (10,
            // 4) the step is 2.5, giving crossings 0, 2, 5, 7 on rows 0..3.
            int x = x0 << 16;
            if(y1 - y0 != 0)
            {
                // dirtyTop and dirtyBottom bound the rows touched, including rows off screen; the fill
                // routines clamp them.
                if(y0 < this.dirtyTop)
                    this.dirtyTop = y0;
                if(y1 > this.dirtyBottom)
                    this.dirtyBottom = y1;
                // A horizontal edge skips this block and adds no crossing, which keeps every row's
                // crossings paired for the even-odd fill.
                int stepX = ((x1 - x0) << 16) / (y1 - y0);
                for(int row = y0; row < y1; row++)
                {
                    // Crossings on rows outside 0..rows-1, or on a row already holding 32, are
                    // dropped, but x still advances so that later rows stay right.
                    if(row >= 0 && row < rows && rowCounts[row] < 32)
                    {
                        int crossX = x >> 16;
                        // Clamping turns off-screen parts into crossings at 0 or maxX, so spans
                        // are cut at the edges instead of lost.
                        if(crossX > maxX)
                            crossX = maxX;
                        if(crossX < 0)
                            crossX = 0;
                        rowCrossings[rowCounts[row]][row] = (short)crossX;
                        rowCounts[row]++;
                    }
                    x += stepX;
                }

            }
        }


        /**
         * Returns the smallest unused crossing x on the row and marks it used with 32767, or
         * -1 once all are used. x is clamped to 0..maxX, and maxX is 176 at every call here, so
         * 32767 never matches a real crossing. Callers call this only when the row holds at
         * least two crossings.
         */
        private int popSpanX(int row)
        {
            // A linear scan over the row's used entries. Rows hold at most 32, so the cost is
            // small.
            int minIndex = 0;
            int minX = rowCrossings[minIndex][row];
            for(int index = 1; index < rowCounts[row]; index++)
                if(rowCrossings[index][row] < minX)
                {
                    minIndex = index;
                    minX = rowCrossings[index][row];
                }

            // Used entries become 32767, so later calls skip them. When all are used the minimum
            // is 32767 and -1 is returned.
            rowCrossings[minIndex][row] = 32767;
            if(minX == 32767)
                return -1;
            else
                return minX;
        }


        /**
         * Fills every dirty row between successive pairs of crossings taken smallest first, which
         * is the even-odd rule. It then clears the row counts and the dirty range so the next
         * shape starts empty.
         */
        private void fillSpans(Graphics g, int color)
        {
            g.setColor(color);
            int top = dirtyTop;
            int bottom = dirtyBottom;
            if(top < 0)
                top = 0;
            if(bottom > 208)
                bottom = 208;
            for(int row = top; row < bottom; row++)
            {
                // A row with fewer than two crossings cannot form a span, but its count is still
                // reset below.
                if(rowCounts[row] > 1)
                    do
                    {
                        int left = popSpanX(row);
                        int right = popSpanX(row);
                        if(left == -1 || right == -1)
                            break;

                        // The width is right - left, so the right crossing's own pixel is not
                        // filled, and adjacent shapes sharing an edge do not overlap.
                        g.fillRect(left, row, right - left, 1);
                    } while(true);
                rowCounts[row] = 0;

            }
            // The empty range, so the next addEdge call's first min and max both take effect.
            this.dirtyTop = 0x7fffffff;
            this.dirtyBottom = -1;
        }


        // Writes the collected spans as value into closeTerrain (closeBuffer == 1) or overviewTerrain
        private void fillSpanBuffer(int value, int closeBuffer)
        {
            int top = this.dirtyTop;
            int bottom = this.dirtyBottom;
            if(top < 0)
                top = 0;
            int width;
            // The close map is row * 69 + x in world units. The overview map is row * 176 + x in
            // map pixels.
            if(closeBuffer == 1)
            {
                // bufferHeight and bufferWidth are 16.16 fixed point; the mask index is row * width + x
                // with that width.
                if(bottom > bufferHeight >> 16)
                    bottom = bufferHeight >> 16;
                width = bufferWidth >> 16;
            } else
            {
                if(bottom > 208)
                    bottom = 208;
                width = 176;
            }
            for(int row = top; row < bottom; row++)
            {
                if(rowCounts[row] > 1)
                    do
                    {
                        int left = popSpanX(row);
                        int right = popSpanX(row);
                        if(left == -1 || right == -1)
                            break;
                        // A span wholly outside is skipped. continue goes back to the do-while
                        // test, which is always true, so the next pair is taken.
                        if(right <= 0 || left >= width)
                            continue;
                        if(left < 0)
                            left = 0;
                        if(right > width)
                            right = width;
                        for(int x = left; x < right; x++)
                            if(closeBuffer == 1)
                                closeTerrain[row * width + x] = (byte)value;
                            else
                                overviewTerrain[row * width + x] = (byte)value;

                    } while(true);
                rowCounts[row] = 0;
            }

            if(this.dirtyTop < bufferHeight >> 16 && closeBuffer == 1)
            {
                for(int row = bufferHeight >> 16; row < 208; row++)
                    rowCounts[row] = 0;

            }
            this.dirtyTop = 0x7fffffff;
            this.dirtyBottom = -1;
        }


        /**
         * count is the vertex count, and the last vertex joins back to the first. evenOdd != 0
         * fills by even-odd pairs; evenOdd == 0 takes only the first two crossings of each row.
         */
        private void drawPolygon(Graphics g, int xs[], int ys[], int count, int evenOdd)
        {
            // Each vertex joins the next, and the last joins the first, so the outline is closed
            // and the crossings pair up.
            for(int v = 0; v < count; v++)
            {
                int nextX;
                int nextY;
                if(v == count - 1)
                {
                    nextX = xs[0];
                    nextY = ys[0];
                } else
                {
                    nextX = xs[v + 1];
                    nextY = ys[v + 1];
                }
                // All polygons here are screen-space, so edges are clipped to the 176 x 208
                // screen.
                addEdge(xs[v], ys[v], nextX, nextY, 176, 208);
            }

            int top = dirtyTop;
            int bottom = dirtyBottom;
            if(top < 0)
                top = 0;
            if(bottom > 208)
                bottom = 208;
            for(int row = top; row < bottom; row++)
            {
                // Even-odd filling handles the concave arrow shapes. The two-crossing path serves
                // convex quads and triangles.
                if(evenOdd != 0)
                    do
                    {
                        int left = popSpanX(row);
                        int right = popSpanX(row);
                        if(left == -1 || right == -1)
                            break;

                        g.fillRect(left, row, right - left, 1);
                    } while(true);
                else
                {
                    // Convex polygon: exactly two edges per scanline
                    short left = rowCrossings[0][row];
                    short right = rowCrossings[1][row];
                    if(left > right)
                    {
                        short swap = left;
                        left = right;
                        right = swap;
                    }
                    g.fillRect(left, row, right - left, 1);
                }
                rowCounts[row] = 0;
            }

            this.dirtyTop = 0x7fffffff;
            this.dirtyBottom = -1;
        }

        // Draws a shape made of cubic Bezier segments seen from above
        private void drawFlatLayer(Graphics g, int shape, int color)
        {
            // With treesPlaced 1 a highlighted shape is drawn by drawPatternShape instead.
            // With treesPlaced 0 its spans are collected here and handed to fillPatternSpans.
            if(color == treeColor && treesPlaced == 1)
            {
                drawPatternShape(g, 1);
            } else
            {
                // The list is a count, then 8 shorts per segment: start x and y, end x and y,
                // control point 1 x and y, control point 2 x and y, as loadHole laid them out.
                int ptr = holeData[shape] >> 1;
                short count = holeData[ptr];
                ptr++;
                // camX and camY are the camera in 8.8. End points subtract camX >> 8 in whole
                // units, while spline points keep the fraction, and both reach pixels after the
                // scale multiply.
                int camX = cameraX >> 8;
                int camY = cameraY >> 8;
                int scale = this.scale;
                // Sampling step along t: 15 gives 7 samples per segment, 10 gives 10 in
                // aimMode 1, and 2 gives 50 at maximum zoom.
                int step = 15;
                if(aimMode == 1)
                    step = 10;
                else if(scale == closeZoom)
                    step = 2;
                // The fill pairs crossings over every segment of the shape, so the segments
                // together must form closed outlines.
                for(int seg = 0; seg < count; seg++)
                {
                    int x0 = (holeData[ptr + 0] - (camX >> 8)) * scale >> 8;
                    int y0 = (holeData[ptr + 1] - (camY >> 8)) * scale >> 8;
                    for(int t = 1; t <= 99; t += step)
                    {
                        int x1 = ((splineWeight0[t] * holeData[ptr + 0] + splineWeight1[t] * holeData[ptr + 4] + splineWeight2[t] * holeData[ptr + 6]
                                + splineWeight3[t] * holeData[ptr + 2] >> 8) - camX) * scale >> 16;
                        int y1 = ((splineWeight0[t] * holeData[ptr + 1] + splineWeight1[t] * holeData[ptr + 5] + splineWeight2[t] * holeData[ptr + 7]
                                + splineWeight3[t] * holeData[ptr + 3] >> 8) - camY) * scale >> 16;
                        addEdge(x0, y0, x1, y1, 176, 208);
                        x0 = x1;
                        y0 = y1;
                    }
                    addEdge(x0, y0, (holeData[ptr + 2] - (camX >> 8)) * scale >> 8, (holeData[ptr + 3] - (camY >> 8)) * scale >> 8, 176, 208);
                    ptr += 8;
                }
                if(color == treeColor && treesPlaced == 0)
                    fillPatternSpans();
                else
                    fillSpans(g, color);
            }
        }

        // Draws a shape made of cubic Bezier segments in perspective, clipping at the near plane
        private void drawPerspectiveLayer(Graphics g, int shape, int color)
        {
            if(color == treeColor && treesPlaced == 1)
            {
                drawPatternShape(g, 0);
            } else
            {
                // The same segment list as drawFlatLayer, projected through the 3D camera and
                // clipped at the near plane z = 10.
                int ptr = holeData[shape] >> 1;
                short count = holeData[ptr];
                ptr++;
                // Here the camera and the spline sums (>> 16) are both in whole world units.
                int camX = cameraX >> 16;
                int camY = cameraY >> 16;
                int dir = angle & 0xff;
                for(int seg = 0; seg < count; seg++)
                {
                    int dx = holeData[ptr + 0] - camX;
                    int dy = holeData[ptr + 1] - camY;
                    int havePrev = 0;
                    int prevX = 0;
                    int prevY = 0;
                    // Rotating by the yaw gives px, the sideways distance times 176 (the screen
                    // width), in 8.8.
                    int px0 = (-dx * sinTable[dir + 64 & 0xff] + dy * sinTable[dir] >> 8) * 176 >> 8;
                    // depth is the forward distance in 8.8. Adding 25600, which is 100 << 8, puts
                    // the eye 100 units behind the camera point.
                    int depth0 = (dx * sinTable[dir] + dy * sinTable[dir + 64 & 0xff] >> 8) + 25600;
                    // py is the ground's height on screen before division: half the depth minus 30
                    // units (7680), scaled by 176.
                    int py0 = ((depth0 * 128 >> 8) - 7680) * 176 >> 8;
                    // z is the perspective divisor. Screen x is px / z + 88 and screen y is 208 -
                    // py / z.
                    int z0 = depth0 * 221 >> 16;
                    for(int t = 1; t <= 99; t += 9)
                    {
                        int bx = (splineWeight0[t] * holeData[ptr + 0] + splineWeight1[t] * holeData[ptr + 4] + splineWeight2[t] * holeData[ptr + 6]
                                + splineWeight3[t] * holeData[ptr + 2] >> 16) - camX;
                        int by = (splineWeight0[t] * holeData[ptr + 1] + splineWeight1[t] * holeData[ptr + 5] + splineWeight2[t] * holeData[ptr + 7]
                                + splineWeight3[t] * holeData[ptr + 3] >> 16) - camY;
                        int px1 = (-bx * sinTable[dir + 64 & 0xff] + by * sinTable[dir] >> 8) * 176 >> 8;
                        int depth1 = (bx * sinTable[dir] + by * sinTable[dir + 64 & 0xff] >> 8) + 25600;
                        int py1 = ((depth1 * 128 >> 8) - 7680) * 176 >> 8;
                        int z1 = depth1 * 221 >> 16;
                        // A piece crossing the near plane has its near end moved along it to z =
                        // 10, so the division stays bounded and the piece is still drawn.
                        if(z1 >= 10 && z0 < 10)
                        {
                            int dz = z1 - z0;
                            int stepX = (px1 - px0 << 16) / dz;
                            int stepY = (py1 - py0 << 16) / dz;
                            px0 = ((10 - z0) * stepX >> 16) + px0;
                            py0 = ((10 - z0) * stepY >> 16) + py0;
                            z0 = 10;
                        }
                        if(z0 >= 10 && z1 < 10)
                        {
                            int dz = z0 - z1;
                            int stepX = (px0 - px1 << 16) / dz;
                            int stepY = (py0 - py1 << 16) / dz;
                            px1 = ((10 - z1) * stepX >> 16) + px1;
                            py1 = ((10 - z1) * stepY >> 16) + py1;
                            z1 = 10;
                        }
                        if(z0 >= 10 && z1 >= 10)
                        {
                            int sx0;
                            int sy0;
                            // Consecutive visible pieces reuse the previous screen end point, so
                            // the chain has no gaps. After a fully hidden piece the start is
                            // projected again.
                            if(havePrev == 0)
                            {
                                sx0 = px0 / z0 + 88;
                                sy0 = 208 - py0 / z0;
                            } else
                            {
                                sx0 = prevX;
                                sy0 = prevY;
                            }
                            int sx1 = px1 / z1 + 88;
                            int sy1 = 208 - py1 / z1;
                            addEdge(sx0, sy0, sx1, sy1, 176, 208);
                            prevX = sx1;
                            prevY = sy1;
                            havePrev = 1;
                        } else
                        {
                            havePrev = 0;
                        }
                        // The current sample becomes the next piece's start. The last piece to the
                        // segment's end point is handled after the loop.
                        px0 = px1;
                        py0 = py1;
                        z0 = z1;
                    }
                    // Last piece up to the segment's end point
                    int ex = holeData[ptr + 2] - camX;
                    int ey = holeData[ptr + 3] - camY;
                    int px1 = (-ex * sinTable[dir + 64 & 0xff] + ey * sinTable[dir] >> 8) * 176 >> 8;
                    int depth1 = (ex * sinTable[dir] + ey * sinTable[dir + 64 & 0xff] >> 8) + 25600;
                    int py1 = ((depth1 * 128 >> 8) - 7680) * 176 >> 8;
                    int z1 = depth1 * 221 >> 16;
                    if(z1 >= 10 && z0 < 10)
                    {
                        int dz = z1 - z0;
                        int stepX = (px1 - px0 << 16) / dz;
                        int stepY = (py1 - py0 << 16) / dz;
                        px0 = ((10 - z0) * stepX >> 16) + px0;
                        py0 = ((10 - z0) * stepY >> 16) + py0;
                        z0 = 10;
                    }
                    if(z0 >= 10 && z1 < 10)
                    {
                        int dz = z0 - z1;
                        int stepX = (px0 - px1 << 16) / dz;
                        int stepY = (py0 - py1 << 16) / dz;
                        px1 = ((10 - z1) * stepX >> 16) + px1;
                        py1 = ((10 - z1) * stepY >> 16) + py1;
                        z1 = 10;
                    }
                    if(z0 >= 10 && z1 >= 10)
                    {
                        int sx0;
                        int sy0;
                        if(havePrev == 0)
                        {
                            sx0 = px0 / z0 + 88;
                            sy0 = 208 - py0 / z0;
                        } else
                        {
                            sx0 = prevX;
                            sy0 = prevY;
                        }
                        addEdge(sx0, sy0, px1 / z1 + 88, 208 - py1 / z1, 176, 208);
                    }
                    ptr += 8;
                }
                // Unlike drawFlatLayer this never scatters tree points. With treesPlaced 0 the
                // tree layer is filled solid.
                fillSpans(g, color);
            }
        }

        /**
         * Maps a 16.16 world point (x, height, z) to screen x and y plus a marker size, writing
         * the result back into the array. The 3D branch uses drawPerspectiveLayer's camera maths
         * and the map branch uses drawFlatLayer's scale and offset.
         */
        private void projectPoint(int[] result) {
            int tx = result[0];
            int ty = result[1];
            int tz = result[2];

            int sx;
            int sy;
            int sz;

            // Callers rely on this matching the current view, so markers line up with whichever
            // layers drawScene drew.
            if (viewMode == 1) {
                // 3D projection:

                int camYaw = angle & 0xff;

                // Offsets become 8.8 whole units before the rotation.
                int dx = tx - cameraX >> 8;
                int dz = tz - cameraY >> 8;

                // Rotate (dx, dz) by camYaw.
                int rx = (-dx * (sinTable[camYaw + 64 & 0xff] >> 8)
                          + dz * (sinTable[camYaw] >> 8) >> 8) * 176 >> 8;
                int depth = (dx * (sinTable[camYaw] >> 8)
                          + dz * (sinTable[camYaw + 64 & 0xff] >> 8) >> 8) + 25600;

                // Add in y-position.
                int ry = ((depth * 128 >> 8) + (ty >> 8) - 7680) * 176 >> 8;

                // As depth grows, ry / q tends to about 102, so the horizon sits near row 106.
                // Points with q at 10 or less are at or behind the near plane and collapse to (0,
                // 0).
                int q = depth * 221 >> 16;
                if (q > 10) {
                    sx = rx / q + 88;
                    sy = 208 - ry / q;
                    // The marker shrinks with distance. For example q = 64 gives 8 pixels.
                    sz = 512 / q;
                } else {
                    sx = sy = sz = 0;
                }
            } else {
                // Map position uses the same (world - camera) * scale >> 16 as the flat layers.
                sx = (((tx - cameraX) >> 8) * scale) >> 16;
                sy = (((tz - cameraY) >> 8) * scale) >> 16;
                sz = 2*scale >> 8;
                // Height grows the marker by one pixel per 5 whole units, so a ball in flight
                // looks larger on the map.
                sz += (ty >> 16) / 5;
            }

            // Markers are at least 3 pixels, including the collapsed behind-camera case, whose
            // size was 0.
            if (sz < 3) sz = 3;
            result[0] = sx;
            result[1] = sy;
            result[2] = sz;
        }


        /**
         * Rasterises one hole shape as surface code colour into a terrain map. oldScale 1 writes
         * closeTerrain in whole units around the pin, and otherwise overviewTerrain at the current
         * scale with world origin at the screen centre.
         */
        private void drawMesh(int meshId, int colour, int oldScale) {

            short[] mesh = holeData;
            int polyListDataIndex = mesh[meshId] >> 1;
            short numPolys = mesh[polyListDataIndex];
            polyListDataIndex++;

            if (oldScale == 1) {

                // x and y are the buffer's top-left corner in 8.8 world units, the pin minus half
                // the buffer, so mesh - (x >> 8) is a cell index.
                int x = targetX - (bufferWidth >> 1) >> 8;
                int y = targetY - (bufferHeight >> 1) >> 8;

                for (int i = 0 ; i < numPolys ; i++) {

                    int lastX = mesh[polyListDataIndex + 0] - (x >> 8);
                    int lastY = mesh[polyListDataIndex + 1] - (y >> 8);

                    for(int j = 1 ; j <= 99 ; j++) {

                        // Each polygon is 8 shorts: start (0,1), end (2,3) and two control points
                        // (4,5) and (6,7); splineWeight0..3 weight them for step j, giving a 100-segment
                        // curve closed by the edge to the end point below.
                        int px = (splineWeight0[j] * mesh[polyListDataIndex + 0]
                               + splineWeight1[j] * mesh[polyListDataIndex + 4]
                               + splineWeight2[j] * mesh[polyListDataIndex + 6]
                               + splineWeight3[j] * mesh[polyListDataIndex + 2] >> 8) - x >> 8;

                        int py = (splineWeight0[j] * mesh[polyListDataIndex + 1]
                               + splineWeight1[j] * mesh[polyListDataIndex + 5]
                               + splineWeight2[j] * mesh[polyListDataIndex + 7]
                               + splineWeight3[j] * mesh[polyListDataIndex + 3] >> 8) - y >> 8;

                        // Rows are limited to 41 and x to 69, the truncated close-buffer size.
                        addEdge(lastX, lastY, px, py, bufferWidth >> 16, bufferHeight >> 16);

                        lastX = px;
                        lastY = py;

                    }

                    addEdge(lastX, lastY,
                               (mesh[polyListDataIndex + 2]) - (x >> 8) ,
                               (mesh[polyListDataIndex + 3]) - (y >> 8),
                               bufferWidth >> 16,
                               bufferHeight >> 16);

                    int pointsPerPolygon = 4;
                    polyListDataIndex += 2 * pointsPerPolygon;
                }

                fillSpanBuffer(colour, oldScale);

            } else {

                // The world origin maps to (88, 104), which setPixel and getPixel assume for the
                // overview map.
                int x = 88;
                int y = 104;
                int scale2 = scale;

                for (int i = 0 ; i < numPolys ; i++) {

                    int lastX = mesh[polyListDataIndex + 0] * scale2 >> 8;
                    lastX += x;
                    int lastY = mesh[polyListDataIndex + 1] * scale2 >> 8;
                    lastY += y;

                    for(int j = 1 ; j <= 99 ; j++) {

                        int px = ((splineWeight0[j] * mesh[polyListDataIndex + 0]
                               + splineWeight1[j] * mesh[polyListDataIndex + 4]
                               + splineWeight2[j] * mesh[polyListDataIndex + 6]
                               + splineWeight3[j] * mesh[polyListDataIndex + 2] >> 16) * scale2 >> 8) + x;

                        int py = ((splineWeight0[j] * mesh[polyListDataIndex + 1]
                               + splineWeight1[j] * mesh[polyListDataIndex + 5]
                               + splineWeight2[j] * mesh[polyListDataIndex + 7]
                               + splineWeight3[j] * mesh[polyListDataIndex + 3] >> 16) * scale2 >> 8) + y;

                        addEdge(lastX, lastY, px, py, 176, 208);

                        lastX = px;
                        lastY = py;

                    }


                    addEdge(lastX, lastY,
                              (mesh[polyListDataIndex + 2] * scale2 >> 8) + x,
                              (mesh[polyListDataIndex + 3] * scale2 >> 8) + y,
                              176, 208);

                    int pointsPerPolygon = 4;
                    polyListDataIndex += 2 * pointsPerPolygon;

                }

                fillSpanBuffer(colour, oldScale);

            }

        }


        /**
         * Draws the swing dial at (x, y). It shows the powerBackground image, a ring of quads
         * swept in proportion to swingPower, an arrow rotated to aimAngle, and, when aimUp is not
         * -1, a dark mark where the captured power sits.
         */
        private void drawAimGuide(Graphics g, int swingPower,
                           int aimUp, int aimAngle, int x, int y) {


            int[] px1 = {0, 0, 0, 0};
            int[] py1 = {0, 0, 0, 0};
            int[] px2 = {16, 24, 16};
            int[] py2 = {-4, 0, 4};


            // The ring lies between two radii: half the dial image's height outside and 15/46 of
            // its height inside.
            int ballImageSize  = powerBackground.getHeight() >> 1;

            int shadowOffset = 15 * powerBackground.getHeight() / 46;

            g.drawImage(powerBackground,  x - ballImageSize, y - ballImageSize,
                        Graphics.TOP | Graphics.LEFT);

            // The centre is kept in 16.16, plus half a pixel, so the rotated corners round to the
            // nearest pixel.
            int bx = (x << 16) + 32768;
            int by = (y << 16) + 32768;

            ballImageSize--;

            g.setColor(0x800000);

            int yellow = 0;
            // Power maps to arc length at 184/65536 table steps per unit, offset so that the rest
            // value 15360 ends the arc at angle 0. For example 65536 sweeps to about -141 steps
            // from a start of +40.
            int powerTmp = swingPower * 184 - 204800;
            if (powerTmp < 0) powerTmp = 0;

            int steps = powerTmp / 655360;
            int remainder = powerTmp - 655360 * steps;

            // About -127 table steps in 16.16. The arc is dark red before angle 0, yellow from 0
            // to here, and red beyond.
            int maxAngle = -8330951;
            int angle = 2621440;

            int nx = sinTable[angle >> 16 & 0xff];
            int ny = sinTable[(angle >> 16) + 64 & 0xff];

            px1[0] = bx + (nx * shadowOffset) >> 16;
            py1[0] = by + (ny * shadowOffset) >> 16;

            px1[1] = bx + (nx * ballImageSize) >> 16;
            py1[1] = by + (ny * ballImageSize) >> 16;

            // Power arc, drawn as quads between the two radii.
            for (int i = 0 ; i < steps ; i++) {

                // The colour changes only at step boundaries, so one quad can slightly overshoot a
                // colour zone.
                if (angle <= 0 && angle > maxAngle && yellow == 0) {

                    g.setColor(0xffff00);
                    yellow = 1;
                }

                if (angle < maxAngle && yellow == 1) {

                    g.setColor(RED);
                    yellow = 0;
                }

                angle -= 655360;
                int nx2 = sinTable[angle >> 16 & 0xff];
                int ny2 = sinTable[(angle >> 16) + 64 & 0xff];

                px1[2] = bx + (nx2 * ballImageSize) >> 16;
                py1[2] = by + (ny2 * ballImageSize) >> 16;

                px1[3] = bx + (nx2* shadowOffset) >> 16;
                py1[3] = by + (ny2 * shadowOffset) >> 16;

                drawPolygon(g, px1, py1, 4, 0);

                // The next quad starts on this quad's far edge, so the ring has no gaps.
                px1[0] = px1[3];
                py1[0] = py1[3];
                px1[1] = px1[2];
                py1[1] = py1[2];
            }

            // The leftover partial step makes the arc end exactly at the power.
            if (remainder > 0) {

                if (angle <= 0 && angle > maxAngle && yellow == 0) {

                    g.setColor(0xffff00);
                    yellow = 1;
                }

                if (angle < maxAngle && yellow == 1) {

                    g.setColor(RED);
                    yellow = 0;
                }

                angle -= remainder;
                nx = sinTable[angle >> 16 & 0xff];
                ny = sinTable[(angle >> 16) + 64 & 0xff];

                px1[2] = bx + (nx * ballImageSize) >> 16;
                py1[2] = by + (ny * ballImageSize) >> 16;

                px1[3] = bx + (nx * shadowOffset) >> 16;
                py1[3] = by + (ny * shadowOffset) >> 16;

                drawPolygon(g, px1, py1, 4, 0);
            }

            // The arrow triangle (16..24 units out) is rotated by aimAngle's sine and cosine and
            // moved to the dial centre.
            nx = sinTable[aimAngle & 0xff];
            ny = sinTable[(aimAngle + 64) & 0xff];

            for (int i = 0 ; i < 3 ; i++) {
                int tx = ((px2[i] * nx) + (py2[i] * ny)) >> 16;
                int ty = ((px2[i] * ny) - (py2[i] * nx)) >> 16;
                px2[i] = x + tx;
                py2[i] = y + ty;
            }

            g.setGrayScale(0xff); //white
            drawPolygon(g, px2, py2, 3, 0); //flag


            if (aimUp != -1) {

                //pitch line.

                int pitchAngle = -(aimUp * 184);

                // -(aimUp * 184) >> 16 plus 42 puts the mark near where the arc ended for that
                // power. For example 65536 gives -142 against the arc's -141.
                int nx1 = sinTable[(pitchAngle >> 16) + 42 & 0xff];
                int ny1 = sinTable[(pitchAngle >> 16) + 42 + 64 & 0xff];

                int px = x + (nx1 * ballImageSize >> 16);
                int py = y + (ny1 * ballImageSize >> 16);

                int pz = x + (nx1 * (shadowOffset - 1) >> 16);
                int pw = y + (ny1 * (shadowOffset - 1) >> 16);

                g.setColor(0);
                g.drawLine(px, py, pz, pw);
            }

        }


        /**
         * Drives the full-swing meter once per paint. A rising powerStep grows each call, power
         * moves by powerStep * 40 * speed >> 16, the top at 65536 turns it down, and dropping
         * below 0 finishes the swing.
         */
        private void updateSwing(int speed) {

            // In mode 4 the meter speeds up by 256 per tourLevel; option flag 16 takes 256 off.
            if (gameMode == 4) {

                speed += tourLevel *256;

                if ((optionFlags & 16) == 16 )
                    speed -= 256;
            }

            // Only a rising meter accelerates, adding speed * 5 * 1024 >> 16 per call (80 at speed
            // 1024) up to 1800.
            if (powerStep > 0 && powerStep < 117964800) {
                powerStep += speed*5*1024 >>16;
                if (powerStep > 1800) powerStep = 1800;
            }

            if (powerStep != 0){
                // At speed 1024 the meter moves powerStep * 40 / 64 per frame. The 1800 cap rises
                // 1125 a frame and -2400 falls 1500.
                int change =  powerStep * 40;
                power += change * speed >> 16;
            }

            // Reaching the top without a press records 65536 as maxPower and sends the meter back
            // down in state 3.
            if (power > 65536) {
                power = 65536;
                if (maxPower == -1) maxPower = power;
                powerStep = -2400;
                swingState = 3;

            }

            // Falling past 0 clamps power and calls advanceSwingState, which moves state 3 to 4
            // and freezes the meter.
            if (power < 0){
                power = 0;
                advanceSwingState();
            }
        }



        /**
         * Advances the simulated ball by one step, a 16.16 fraction where resetShot passes 2621,
         * about 1/25. It decays spin, applies spin, gravity and wind in the air, slope drift and
         * friction on the ground, and sets ballAnimState to 8 or 7 to end the simulation.
         */
        private void updateBall(int step, int fx, int fy ) {

            // Spin moves toward zero by 133508 * step >> 16, which is 5339 per step at step 2621.
            if (angularSpeed > 0) {
                angularSpeed -= 133508 * step >> 16;
                if (angularSpeed < 0)
                    angularSpeed = 0;
            } else {
                angularSpeed += 133508 * step >> 16;
                if (angularSpeed > 0)
                    angularSpeed = 0;
            }

            // Velocity is polar: ballHeading (16.16, table index in the top bits) gives the
            // heading and ballSpeed the magnitude; the entry 64 steps on is the cosine, so 256
            // entries make a full turn.
            ballVelocityX = (sinTable[(ballHeading >> 16) & 0xff] >> 8) * (ballSpeed >> 8);
            ballVelocityZ = (sinTable[((ballHeading >> 16) + 64) & 0xff] >> 8) * (ballSpeed >> 8);

            if (rolling == 0) {
                // In the air the heading turns by spin times 0.75 step, since (step >> 1) + (step
                // >> 2) is three quarters of step. This curves the shot.
                if (angularSpeed != 0)
                    ballHeading += (angularSpeed >> 8) * ((step >> 1) + (step >> 2)) >> 8;

                // Wind fx, fy phases in over the first 16 steps as windRamp counts up to its cap.
                windDriftX = (fx * windRamp >> 12) * step >> 8;
                windDriftZ = (fy * windRamp >> 12) * step >> 8;
                // Gravity removes 2511 * step >> 8 of vertical speed, 25708 per step at step 2621.
                // launchShot uses the same 2511 to time the flight.
                ballVelocityY -= 2511 * step >> 8;

                ballPosX += windDriftX;
                ballPosZ += windDriftZ;

            } else {
                ballPosX += slopeDriftX;
                ballPosZ += slopeDriftZ;
            }

            // Velocity and step are both reduced by 8 bits before multiplying, so the product fits
            // an int.
            ballPosX += ((ballVelocityX >> 8) * step) >> 8;
            ballHeight += ((ballVelocityY >> 8) * step) >> 8;
            ballPosZ += ((ballVelocityZ >> 8) * step) >> 8;
            // Wind reaches full strength 16 steps after launch.
            windRamp++;
            if (windRamp > 16)  windRamp = 16;

            // The surface under the new position decides the water rules, the friction and the
            // holed test below.
            int surface = getPixel(ballPosX, ballPosZ);

            if (rolling == 1 && lastSurface <= 2 && surface ==  7) {
                // Rolling from surface 2 or lower onto surface 7:
                // go back to the last stored position.
                ballPosX = lastDryX;
                ballHeight = 0;
                ballPosZ = lastDryZ;

                ballVelocityX = 0;
                ballVelocityY = 0;
                ballVelocityZ = 0;

                surface = getPixel(ballPosX, ballPosZ);
            }

            // rolling 0 is the airborne phase and 1 the rolling phase; within updateBall this is the
            // only switch from air to ground.
            if (rolling == 0 && ballHeight <= 0){

                ballVelocityY = 0;
                ballHeight = 0;
                rolling = 1;
                // On landing, ground speed is scaled by bounceFactor * 2/5: a bounceFactor of 65536
                // keeps 26214/65536, which is 0.4 of the speed.
                ballSpeed = (ballSpeed >> 8) * ((bounceFactor << 1) / 5) >> 8;

            }

            // Kept for the next step's check of rolling from surface 2 or lower into water.
            lastSurface = surface;

            // Any surface other than 7 and 8 counts as dry. This is the point a water penalty
            // drops the ball at.
            if (surface != 7 && surface != 8) {
                lastDryX = ballPosX;
                lastDryZ = ballPosZ;
            }

            if (rolling == 1) {

                if (surface == 2) {
                    // While rolling, only surface 2 adds the slopeX, slopeY drift.
                    slopeDriftX = (slopeX >> 8) * step >> 8;
                    slopeDriftZ = (slopeY >> 8) * step >> 8;

                }else {
                    slopeDriftX = 0;
                    slopeDriftZ = 0;
                }

                // Friction scales with step. For example surface 2 loses 6 * 2621 = 15726 of speed
                // per step.
                ballSpeed -= frictions[surface] * step;


                // Squares of whole-unit velocities: both under 5 means nearly still, and the speed
                // test catches a slow ball whatever its heading.
                int checkX = (ballVelocityX >> 16) * (ballVelocityX >> 16);
                int checkY = (ballVelocityZ  >> 16) * (ballVelocityZ >> 16);

                if ((checkX < 5 && checkY < 5) ||  ballSpeed < 6 * 65536) {

                    // A ball counts as holed only once it has slowed, within 2 units of the pin.
                    // Ending the simulation here leaves it there.
                    if (isInHole()){
                        ballSpeed = 0;
                        animFrame = 0;
                        ballAnimState = 8;
                        slopeDriftZ = 0;
                        slopeDriftX =0 ;

                    }  else if ((checkX < 0 && checkY < 0)
                                  || ballSpeed < 65536/4)  {
                        // Otherwise the ball stops for good when ballSpeed drops below 16384, a
                        // quarter unit.
                        ballSpeed = 0;
                        ballVelocityX = 0;
                        ballVelocityZ = 0;
                        animFrame = 0;
                        // A holed result (8) is not overwritten by stopped (7).
                        if (ballAnimState != 8) ballAnimState = 7;
                    }
                }

            }

        }



        /**
         * True when the ball is within 2 whole units of the pin. Offsets are truncated before
         * squaring, so dx = 1 and dz = 1 give 2 < 4 and count as holed.
         */
        private boolean isInHole() {
            int dx = (targetX - ballPosX) >> 16;
            int dz = (targetY - ballPosZ) >> 16;

            if ((dx  * dx + dz * dz) < 4) {
                return true;
            }
            else return false;
        }


        /**
         * Plays the whole shot ahead of time. It clears the drifts, then calls updateBall with
         * step 2621 until ballAnimState leaves 5, recording positions into flightPath for
         * drawFrame to replay. animLength is the frame count.
         */
        private void resetShot() {
            windDriftX = 0;
            windDriftZ = 0;
            slopeDriftX = 0;
            slopeDriftZ = 0;

            int dt = 0;
            // 2621 is about 1/25 in 16.16. All the per-step constants in updateBall scale with it.
            int step = 2621;

            animFrame = 0;
            ballAnimState = 5;

            // The starting point is kept for out-of-bounds and lost-ball returns.
            shotStartX = ballPosX;
            shotStartZ = ballPosZ;

            lastDryX = ballPosX;
            lastDryZ = ballPosZ;

            lastSurface = getPixel(ballPosX, ballPosZ);

            // The wind ramp restarts from zero for each shot.
            windRamp = 0;
            // Simulate the whole flight, recording the path.
            while (ballAnimState == 5) {

                // Only the first 500 steps fit in flightPath; later steps still count in dt.
                if (dt < 500) {

                    flightPath[0][dt] = ballPosX;
                    flightPath[1][dt] = ballHeight;
                    flightPath[2][dt] = ballPosZ;
                }

                updateBall(step, windX, windY);
                animFrame += step;
                dt++;
            }

            // Four extra frames repeat the final position, so the replay ends with the ball
            // resting.
            for(int i = 0; i < 4; i++) {
                if (dt < 500 ) {
                    flightPath[0][dt] = ballPosX;
                    flightPath[1][dt] = ballHeight;
                    flightPath[2][dt] = ballPosZ;
                }

                dt++;

            }

            // animLength can exceed 500, while flightPath keeps only the first 500 frames.
            animLength = dt;

            // players[activeBall] still holds the pre-shot position here. From a surface 6 lie the
            // end position is moved to the last dry point, while flightPath keeps the simulated
            // end.
            if (getPixel(players[activeBall][1], players[activeBall][3]) == 6) {
                ballPosX = lastDryX;
                ballPosZ = lastDryZ;
            }
        }


        /**
         * Shortens a distance by lie: surface 0 to 218/256, sand (3) to 154/256, trees (5) and
         * heavy rough (6) to half. For example 200 from sand gives 120. launchShot applies the
         * same factors inline.
         */
        private int scaleForSurface(int x2, int surface) {

            if (surface == 0) x2 = x2 * 218 >> 8;
            if (surface == 3) x2 = x2 * 154 >> 8;

            if (surface == 5) x2 >>= 1;
            if (surface == 6) x2 >>= 1;

            return x2;
        }


        /**
         * Turns maxPower, the club, the strike point and the lie into launch values, then calls
         * resetShot. Vertical speed comes from the club's lift, ground speed spreads the carry
         * over the flight time, and spin and bounce come from the strike point.
         */
        private void launchShot(int club, int strikePoint, int surfaceType) {

            // calculate required power.

            if (maxPower > 60160) {
                // Stopping above 60160 overswings. The excess is divided by 30, squared and taken
                // off 56320, so 62560 gives p = 80 and 49920. Between 56320 and 60160 power is
                // capped at 56320.
                int p = (maxPower-60160)/30;

                maxPower =  56320 - p*p;

            } else if (maxPower > 56320) {
                maxPower = 56320;
            }


            // Maps maxPower 15360..56320 to 0..65536, where 56320 gives exactly 65536 and 35840
            // gives 32768.
            int swingPower = ( ( (maxPower-(15*1024) )<<8 )/(10*16)  );
            // These lie factors match scaleForSurface, so planShot's reach estimate agrees with
            // the real shot.
            if (surfaceType == 0) swingPower = swingPower * 218 >> 8;
            if (surfaceType == 3) swingPower = swingPower * 154 >> 8;
            if (surfaceType == 5) swingPower >>= 1;
            if (surfaceType == 6) swingPower >>= 1;
            int lift = clubLift[club]  * swingPower;
            // Carry in world units, yards * 222 >> 8, times swingPower in 16.16.
            int carry = (clubDistances[club] * 222 >> 8)  * swingPower;

            // In the tour, purchase bit 8 adds 10% carry and bit 4 adds 5%. The larger one wins,
            // not both.
            if (gameMode == 4) {

                int changePercent = 100;

                if ((optionFlags & 8) == 8)
                    changePercent = 110;
                else if ((optionFlags & 4) == 4)
                    changePercent = 105;

                carry = (clubDistances[club] * 222 * changePercent / 100 >> 8)  * swingPower;

            }

            // Vertical speed works like v = sqrt(2 g h) with g = 2511, updateBall's gravity.
            // isqrt's result is masked to 0..255 before becoming 16.16.
            int speed = (isqrt((lift >> 8) * 2511 * 2 >> 16) & 0xff) << 16;
            // The flight time is the rise-and-fall time 2v / g, in step units. It is at least 1,
            // so the division below is safe.
            int flightTime = (speed << 8) / 2511*2;
            flightTime >>= 8;
            if (flightTime == 0) flightTime = 1;

            // The ground speed spreads the carry evenly over the time in the air, so the ball
            // lands near the club's distance before rolling.
            int groundSpeed = (carry / flightTime) << 8;

            if (speed == 0) speed = 1;

            ballSpeed = groundSpeed;
            ballVelocityY = speed;
            // The heading starts as aimAngle's table index. Spin turns it during the flight.
            ballHeading = (aimAngle >> 16) & 0xff;
            ballHeading <<= 16;
            // The strike point's spin is scaled by 1.5 before the timing term is added.
            angularSpeed = (strikeSpin[strikePoint] * 3) >>1;

            // amount is how far the meter stood from 12032 when stopped the second time. For
            // example a stop at 14032 gives 2000 and adds 131072 of spin below.
            int amount = this.power - 12032;

            // Purchase bit 32 ignores the first 1792 either side of 12032, so slightly mistimed
            // stops fly straight.
            if ((optionFlags & 32) != 0) {
                if (amount <= 7 * 256  && amount >= -7 * 256)
                    amount = 0;
                else if(amount > 0)
                    amount -= 7 * 256;
                else if(amount < 0)
                    amount += 7 * 256;
            }

            // The long arithmetic keeps amount << 16 from overflowing before the division by 1000.
            angularSpeed += (int) (((long) amount << 16) / (10 * 100));

            if (angularSpeed > 934561)
                angularSpeed = 934561;
            if (angularSpeed < -934561)
                angularSpeed = -934561;

            // The bounce factor is used once, at landing, where updateBall keeps bounceFactor *
            // 2/5 of the ground speed.
            bounceFactor = strikeBounce[strikePoint]  + clubBounce[club];

            if (bounceFactor > 65536)
                bounceFactor = 65536;
            // The shot starts airborne. resetShot then simulates it from ballPosX, ballHeight and
            // ballPosZ, which the caller has set.
            rolling = 0;
            resetShot();
        }


        /**
         * Putts start rolling straight along aimAngle with no spin. The speed is (swingPower -
         * 15360) >> 8 whole units, at most 30, so 17664 gives 9.
         */
        private void startPutt(int swingPower) {

            // The putt meter's top 0x5400 gives 24, and planShot's putts can reach the 30 cap.
            int value = (swingPower - 60 * 256) >> 8;
            if ( value > 30) value = 30;

            ballHeading = (aimAngle >> 16) & 0xff;
            ballHeading <<= 16;
            angularSpeed = 0;
            rolling = 1;
            ballSpeed = value << 16;
            ballVelocityY = 0;
            // bounceFactor only matters at landing, which a putt starting in the rolling phase never
            // reaches.
            bounceFactor = 1;
            resetShot();
        }


        /**
         * The bearing from (x, y) to the pin as a 0..255 index. Offsets are taken in half units
         * (>> 15) so that arctan's ratio keeps some precision.
         */
        private int terrainAt(int x, int y) {
            return  arctan((targetX - x) >> 15, (targetY - y) >> 15);
        }


        /**
         * Yards to the pin: whole-unit offsets, isqrt of the sum of squares, then * 256 / 222.
         * Offsets of 111 and 0 give 128.
         */
        private int distanceToHole(int x, int y) {
            int distx = (targetX - x) >> 16;
            int disty = (targetY - y) >> 16;

            int dist = isqrt(distx * distx + disty * disty);

            // 222 world units equal 256 yards, the inverse of the yards * 222 >> 8 used for club
            // distances.
            dist = (dist << 8) / 222;

            return dist;
        }


        /**
         * Writes one overview-map pixel at a world point, using the same baseScale and centre as
         * drawMesh's overview pass. Points off the map are ignored.
         */
        private void setPixel(int rx, int ry, int pixelValue) {

            int x = (((rx >> 8) * baseScale) >> 16) +88;
            int y = (((ry >> 8) * baseScale) >> 16) +104;

            if (x >= 0 && y >= 0 && x < 176 && y < 208) {
                overviewTerrain[y * 176 + x] = (byte) pixelValue;
            }

        }


        /**
         * The surface code under a 16.16 world point. It reads the close map when inside it, else
         * the overview map, else returns 9. drawFrame treats 7, 8 and 9 as penalties.
         */
        private int getPixel(int rx, int ry) {

            // Whole-unit offsets from the close buffer's top-left corner, which is centred on the
            // pin.
            int lx = rx - (targetX - (bufferWidth >> 1)) >> 16;
            int ly = ry - (targetY - (bufferHeight >> 1)) >> 16;

            if (lx >= 0 && lx < (bufferWidth >> 16) && ly >= 0 && ly < (bufferHeight >> 16)) { // inside the zoomed buffer.
                return (int) closeTerrain[(ly * (bufferWidth >> 16)) + lx];
            }

            // The same mapping as setPixel, so both agree on which overview pixel a point hits.
            int x = (((rx >> 8) * baseScale) >> 16) + 88;
            int y = (((ry >> 8) * baseScale) >> 16) + 104;

            if (x >= 0 && y >= 0 && x < 176 && y < 208) {
                return (int) overviewTerrain[y * 176 + x];
            }

            // 9 is off the map. It gets the heavy friction value and a lost-ball penalty.
            return 9;
        }


        /**
         * Sets ball[6] to the yards to the pin, then picks ball[4]. On the green it takes the
         * putter's slot when putting is allowed there, otherwise the allowed club whose carry
         * exceeds the distance by the least. If no allowed club reaches, it takes the first
         * allowed club.
         */
        private void chooseClub(int f) {

            int[] ball = players[f];

            ball[6] = distanceToHole(ball[1], ball[3]);

            // Putting is allowed from the green only while nearPin is 1, because only closeClubs
            // contains id 18.
            if ((ball[5] == 2) && (isClubUsable(ball[5], ball[6], 18))) {

                // The whole list is scanned, so if id 18 appears twice the later slot is chosen.
                for (int i = 0; ball[8 + i ] != -1; i++) {
                    if (ball[8 + i] == 18)
                        ball[4] = i;
                }

            } else {
                int dist;
                int bestDistance = 1000;
                ball[4] = -1;
                int firstUsable = -1;

                for (int i = 0; ball[8 + i] != -1; i++) {

                    if (isClubUsable(ball[5], ball[6], ball[8 + i])) {

                        if(firstUsable == -1) firstUsable = i;

                        int changePercent = 100;

                        if (gameMode == 4) {
                            if ((optionFlags & 8) == 8)
                                changePercent = 110;
                            else if ((optionFlags & 4) == 4)
                                changePercent = 105;
                        }

                        dist = (clubDistances[ball[8 + i]] * changePercent / 100)
                                 - ball[6];

                        // dist >= 0 keeps only clubs that reach the pin. For example, with 150
                        // yards to go and clubs of 160 and 145, 160 is chosen (10 over).
                        if (dist >= 0 && dist < bestDistance) {
                            ball[4] = i;
                            bestDistance = dist;
                        }
                    }
                }

                // When nothing reaches, the first allowed club in bag order is used. Without any
                // allowed club ball[4] stays -1.
                if(ball[4] == -1)
                    ball[4] = firstUsable;
            }
        }

        /**
         * The lie and distance choose the allowed list. Lie 5 uses treeClubs, lies 3 and 6 use
         * heavyLieClubs. Near the pin with a lie other than 0, closeClubs is used. Otherwise 95
         * yards or more uses longClubs, or roughClubs from lie 0, and under 95 uses shortClubs.
         */
        private boolean isClubUsable( int type, int distance, int id) {

            // Each branch is a linear search of a -1-ended list for id.
            if (type == 5) {
                int i = 0;
                while (treeClubs[i] != -1) {
                    if (treeClubs[i] == id)
                        return true;
                    i++;
                }

                return false;

            } else if (type != 6 && type != 3) {

                // Lie 0, or not being near the pin, leads to the distance branches. Any other lie
                // near the pin takes closeClubs.
                if (type == 3 || type == 0 || nearPin != 1) {

                    if(distance >= 95) {
                        if(type != 0) {
                            int i = 0;
                            while (longClubs[i] != -1) {
                                if (longClubs[i] == id)
                                    return true;
                                i++;
                            }

                            return false;
                        } else {
                            int i = 0;
                            while (roughClubs[i] != -1) {
                                if (roughClubs[i] == id)
                                    return true;
                                i++;
                            }

                            return false;
                        }

                    } else {

                        int i = 0;
                        while (shortClubs[i] != -1) {
                            if (shortClubs[i] == id)
                                return true;
                            i++;
                        }

                        return false;
                    }

                } else {

                    int i = 0;
                    while (closeClubs[i] != -1) {
                        if (closeClubs[i] == id)
                            return true;
                        i++;
                    }

                    return false;
                }

            } else {
                int i = 0;
                while (heavyLieClubs[i] != -1) {
                    if (heavyLieClubs[i] == id)
                        return true;
                    i++;
                }

                return false;
            }
        }

        /**
         * Steps the selected slot back, wrapping at ball[7], until isClubUsable accepts it. It
         * needs at least one allowed slot in the bag to finish.
         */
        private void prevClub(int f) {

            int[] ball = players[f];

            ball[4]--;

            if (ball[4] < 0)
                ball[4] = ball[7] - 1;

            while (!isClubUsable(ball[5], ball[6], ball[8 + ball[4]])) {

                ball[4] --;

                if (ball[4] < 0)
                    ball[4] = ball[7] - 1;
            }
        }

        /**
         * Steps the selected slot forward, wrapping to 0, until isClubUsable accepts it. Like
         * prevClub, it needs one allowed slot to finish.
         */
        private void nextClub(int f) {

            int[] ball = players[f];

            ball[4]++;
            if (ball[4] >= ball[7])
                ball[4] = 0;

            while (!isClubUsable(ball[5], ball[6], ball[8+ball[4]])) {

                ball[4]++;
                if (ball[4] >= ball[7])
                    ball[4] = 0;
            }
        }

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

            // On the close zoom the arrow shows the green's slope, otherwise the wind. -(a + 64) &
            // 0xFF undoes loadHole's transform, giving back the stored slope angle or viewAngle +
            // windDirection.
            int angle256;
            if (scale == closeZoom) {
                angle256 = -(slopeAngle + 64) & 0xFF;
            } else {
                angle256 = -(windAngle + 64) & 0xFF;
            }

            // In the 3D view the arrow is also turned by the camera yaw and given a slight
            // perspective with depth + 100.
            if (viewMode == 1) {
                int dir = (angle256 + angle) & 0xFF;
                for (int i = 0; i < 4; i++) {
                    int rx = (-baseXs[i] * sinTable[(dir + 64) & 0xFF] + baseYs[i] * sinTable[dir]) >> 16;
                    int depth = (baseXs[i] * sinTable[dir] + baseYs[i] * sinTable[(dir + 64) & 0xFF]) >> 16;
                    int ry = (depth * 181) >> 8;
                    int perspFactor = ((depth * 181) >> 8) + 100;
                    if (perspFactor > 10) {
                        // The arrow is centred at (150, topY + 4), to the left of the number drawn
                        // at x 160.
                        rx = rx * 176 / perspFactor + 148 + 2;
                        ry = 0 - ry * 176 / perspFactor + 4 + topY;
                    }
                    xs[i] = rx;
                    ys[i] = ry;
                }
            } else {
                for (int i = 0; i < 4; i++) {
                    xs[i] = ((baseXs[i] * sinTable[(angle256 + 64) & 0xFF]
                            + baseYs[i] * sinTable[angle256 & 0xFF] + 32768) >> 16) + 148 + 2;
                    ys[i] = ((baseXs[i] * sinTable[angle256 & 0xFF]
                            - baseYs[i] * sinTable[(angle256 + 64) & 0xFF] + 32768) >> 16) + 4 + topY;
                }
            }

            g.setClip(0, 0, 176, 208);
            g.setFont(buttonFont);
            g.setColor(WHITE);

            // Converts the slope from 256ths of a turn to degrees. For example 3 gives 3 * 360 >>
            // 8 = 4.
            int displayVal = slope * 360 >> 8;
            if (scale == closeZoom) {
                g.drawString("" + displayVal, 160, topY, Graphics.TOP | Graphics.LEFT);
                g.setColor(0xFE00);
            } else {
                g.drawString("" + windStrength, 160, topY, Graphics.TOP | Graphics.LEFT);
                g.setColor(0x19FFF1);
            }

            drawPolygon(g, xs, ys, 4, 1);
        }

        /**
         * Draws the pin marker.
         * In top-down mode draws a filled circle; in camera mode draws a pole with a
         * flag, as long as the current player's first state value is 0.
         *
         * @param g  canvas graphics
         */
        private void drawPinMarker(Graphics g) {
            if (this.viewMode == 0) {
                int px = ((targetX - this.cameraX >> 8) * this.scale) >> 16;
                int py = ((targetY - this.cameraY >> 8) * this.scale) >> 16;
                // The map dot's size follows the zoom, 3 * scale / 256, with at least 3 pixels.
                int size = (this.scale * 3) >> 8;
                if (size < 3) {
                    size = 3;
                }
                g.setColor(0x000000);
                g.fillArc(px - (size >> 1), py - (size >> 1), size, size, 0, 360);
            } else if (this.players[this.activeBall][0] == 0) {
                int angle = this.angle & 0xFF;
                int ballZ = 0;
                int worldX = this.targetX - this.cameraX >> 16;
                int worldY = this.targetY - this.cameraY >> 16;

                int rx = (-worldX * this.sinTable[(angle + 64) & 0xFF] + worldY * this.sinTable[angle]) >> 16;
                // The same camera model as projectPoint but in whole units: 100 units of eye
                // distance and a ground height of z / 2 - 30.
                int z = ((worldX * this.sinTable[angle] + worldY * this.sinTable[(angle + 64) & 0xFF]) >> 16) + 100;
                int height = ((z * 128) >> 8) + (ballZ >> 16) - 30;

                int zPersp = (z * 221) >> 8;
                if (zPersp > 10) {
                    int sx = rx * 176 / zPersp + 88;
                    int sy = 208 - height * 176 / zPersp;
                    // The pole shrinks with distance. For example zPersp 100 gives 300 / 25 = 12
                    // pixels.
                    int sz = 300 / (zPersp >> 2);
                    if (sz < 0) {
                        sz = -sz;
                    }
                    g.setColor(WHITE);
                    g.fillRect(sx, sy - sz, 1, sz);
                    g.setColor(RED);
                    // The flag shrinks with the pole. At sz 12, (15 - 12) >> 2 is 0, giving 6 x 5.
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
        private void findGuidePoints() {
            int colorL, colorR;
            int vx, vy, edgeVx, edgeVy;
            int direction, side, sideSign;
            int scanDist = 216;

            int[] edgeColors = { 0, 0 };

            if (this.parTable[this.currentHole] > 3) {
                direction = this.terrainAt(this.teePoint[0], this.teePoint[1]);
                side = 1;
                sideSign = 1;
                // The first probe is 216 units from the tee toward the pin. A 16.16 sine times
                // whole units gives a 16.16 offset.
                vx = this.teePoint[0] + (this.sinTable[direction & 0xFF] * scanDist);
                vy = this.teePoint[1] + (this.sinTable[(direction + 64) & 0xFF] * scanDist);
                colorR = this.getPixel(vx, vy);
                // The bearing is tried at offsets -1, +1, -2, +2 and so on in table steps, until
                // the probe lands on surface 1.
                while (colorR != 1 && edgeColors[sideSign & side] != 1) {
                    int offset = sideSign >> 1;
                    if ((sideSign & side) == 1) {
                        offset = -(sideSign + 1 >> 1);
                    }
                    int dir2 = direction + offset & 0xFF;
                    vx = this.teePoint[0] + (this.sinTable[dir2 & 0xFF] * scanDist);
                    vy = this.teePoint[1] + (this.sinTable[(dir2 + 64) & 0xFF] * scanDist);
                    edgeColors[sideSign & side] = colorR;
                    colorR = this.getPixel(vx, vy);
                    sideSign++;
                    // The search gives up after 128 tries, 64 steps to each side, and that marker
                    // becomes -1, so it is not drawn.
                    if (sideSign > 128) {
                        vx = -1;
                        vy = -1;
                        break;
                    }
                }
                this.guidePoints[0] = vx;
                this.guidePoints[1] = vy;

                int rightDir = direction & 0xFF;
                scanDist = 86;
                side = 1;
                sideSign = 1;
                edgeColors[0] = 0;
                edgeColors[1] = 0;
                // The second probe is 86 units short of the pin, back along the tee-to-pin
                // bearing.
                edgeVx = this.targetX - (this.sinTable[rightDir & 0xFF] * scanDist);
                edgeVy = this.targetY - (this.sinTable[(rightDir + 64) & 0xFF] * scanDist);
                colorL = this.getPixel(edgeVx, edgeVy);
                while (colorL != 1 && edgeColors[sideSign & side] != 1) {
                    int offset = sideSign >> 1;
                    if ((sideSign & side) == 1) {
                        offset = -(sideSign + 1 >> 1);
                    }
                    int dir2 = direction + offset & 0xFF;
                    edgeVx = this.targetX - (this.sinTable[dir2 & 0xFF] * scanDist);
                    edgeVy = this.targetY - (this.sinTable[(dir2 + 64) & 0xFF] * scanDist);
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
            switch (this.swingState) {
                case 0:
                    // The meter restarts from its rest value, with maxPower unset so that the
                    // top-out in updateSwing can record it.
                    this.power = 0x3C00;
                    this.maxPower = -1;
                    this.powerStep = 1;
                    this.swingState = 1;
                    break;
                case 1:
                    this.maxPower = this.power;
                    int ballTerrain = this.players[this.activeBall][8 + this.players[this.activeBall][4]];
                    if (ballTerrain == 18) {
                        this.powerStep = -1;
                    } else {
                        this.powerStep = -2400;
                    }
                    this.swingState = 3;
                    break;
                // State 4 freezes the meter. drawFrame launches the shot when it sees 4.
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
            this.powerStep = 0;
            this.swingState = 0;
        }

        /**
         * Advances the power bar each game tick.
         * @param delta  elapsed time units
         */
        private void updateSwingPower(int delta) {
            // drawBallPath calls this with 96. A step of 1 then covers 0x3C00..0x5400 (6144) in 64
            // frames each way.
            if (this.powerStep != 0) {
                this.power += this.powerStep * delta;
            }
            if (this.power > 0x5400) {
                this.power = 0x5400;
                if (this.maxPower == -1) {
                    this.maxPower = this.power;
                }
                this.powerStep = -1;
                this.swingState = 3;
            }
            // Falling back to rest calls advanceSwingState, which in state 3 finishes the putt
            // swing.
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

            // depthOffset is the power above rest. It pushes the marker back and sets the number
            // of chevrons.
            int depthOffset = power - 0x3C00;

            g.setColor(0xA45022);

            for (int i = 0; i < 4; i++) {
                int x = bodyXs[i];
                int y = bodyYs[i];
                // The body rectangle is rotated by angle and moved back by depthOffset >> 8 pixels
                // along it, so more power draws it further behind the ball.
                bodyXs[i] = ((x * sinA + y * cosA - (depthOffset >> 8) * sinA) >> 16) + screenX;
                bodyYs[i] = ((x * cosA - y * sinA - (depthOffset >> 8) * cosA) >> 16) + screenY;
            }

            if (depthOffset > 256) {
                // One chevron per 1024 above rest. For example 0x4C00, 4096 over, gives 4.
                int chevrons = depthOffset / 1024;

                // Rotated chevron in 16.16 fixed point
                for (int i = 0; i < 3; i++) {
                    int x = xs[i];
                    int y = ys[i];
                    xs[i] = x * sinA + y * cosA + (screenX << 16);
                    ys[i] = x * cosA - y * sinA + (screenY << 16);
                }

                for (int i = 0; i < chevrons; i++) {
                    for (int k = 0; k < 3; k++) {
                        // Each chevron sits 4 pixels further back along the marker's direction.
                        xsClip[k] = xs[k] - (i + 1) * 4 * sinA >> 16;
                        ysClip[k] = ys[k] - (i + 1) * 4 * cosA >> 16;
                    }
                    drawPolygon(g, xsClip, ysClip, 3, 0);
                }
            }

            drawPolygon(g, bodyXs, bodyYs, 4, 0);
        }

        /**
         * Draws the scoreboard for holes 1-9 or 10-18.
         */
        private void drawScoreboard(Graphics g) {
            int r;
            int total = 0;
            int includeLast = 0;
            // After the round, the last hole also counts in the Round column and the totals.
            if (this.currentHole == 17 && this.roundComplete == 1) {
                includeLast = 1;
            }
            int holeX = 22;
            int parX = holeX + 44;
            int scoreX = parX + 44;
            int roundX = scoreX + 44;
            // Half a digit's width, used to line numbers up on the column centres.
            int zeroW3 = this.buttonFont.stringWidth("0") / 2;
            int zeroW00 = this.buttonFont.stringWidth("00") / 2;
            g.setColor(0x45);
            g.fillRect(0, 0, 176, 208);
            g.setFont(this.buttonFont);
            int h = 16;

            // The header row appears on page 1, or on both pages in match modes. r counts drawn
            // rows and sets each row's y.
            if (this.pageStart != 1 && this.gameMode != 2 && this.gameMode != 3) {
                r = 0;
            } else {
                g.setColor(WHITE);
                g.drawString("Hole", holeX, 0, Graphics.TOP | Graphics.HCENTER);
                g.drawString("Par", parX, 0, Graphics.TOP | Graphics.HCENTER);
                g.drawString("Score", scoreX, 0, Graphics.TOP | Graphics.HCENTER);
                g.drawString("Round", roundX, 0, Graphics.TOP | Graphics.HCENTER);
                r = 1;
            }

            // On page 2 the running Round total starts from holes 1..9, as strokes over par or as
            // the match tally, so the column carries on from page 1.
            if (this.pageStart == 10) {
                for (int k = 0; k < 9; k++) {
                    if ((this.gameMode != 1) && (this.gameMode != 4)) {
                        if (((this.strokes[0][k] > this.strokes[1][k]) && this.concededBy[k] != 1) || this.concededBy[k] == 0) {
                            total++;
                        } else if (((this.strokes[0][k] < this.strokes[1][k]) && this.concededBy[k] != 0) || this.concededBy[k] == 1) {
                            total--;
                        }
                    } else {
                        total += this.strokes[0][k] - this.parTable[k];
                    }
                }
            }

            // Only totals[0..5] are used. They are rebuilt on every draw.
            for (int i = 0; i < 6; i++) {
                this.totals[i] = 0;
            }

            // Whole-round sums: par, then total strokes in strokeplay or holes won by each ball in
            // a match.
            for (int i = 0; i < 18; i++) {
                this.totals[3] += this.parTable[i];
                if ((this.gameMode != 1) && (this.gameMode != 4)) {
                    if (((this.strokes[0][i] > this.strokes[1][i]) && this.concededBy[i] != 1) || this.concededBy[i] == 0) {
                        this.totals[5]++;
                    } else if (((this.strokes[0][i] < this.strokes[1][i]) && this.concededBy[i] != 0) || this.concededBy[i] == 1) {
                        this.totals[4]++;
                    }
                } else {
                    this.totals[4] += this.strokes[0][i];
                }
            }

            for (int hole = this.pageStart; hole < this.pageStart + 9; hole++) {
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
                g.setColor(WHITE);
                g.drawString("" + hole, holeX + zeroW3, r * h, Graphics.TOP | Graphics.RIGHT);
                g.drawString("" + this.parTable[hole - 1], parX - zeroW3, r * h, Graphics.TOP | Graphics.LEFT);
                this.totals[0] += this.parTable[hole - 1];

                // Scores show only up to the hole being played; modes 2 and 3 further limit them
                // to loadedHole + 1.
                if (hole <= this.currentHole + 1) {
                    if ((this.gameMode != 2) && (this.gameMode != 3)) {
                        if ((this.gameMode == 1) || (this.gameMode == 4)) {
                            this.totals[1] += this.strokes[0][hole - 1];
                            int holeScoreDiff = this.strokes[0][hole - 1] - this.parTable[hole - 1];
                            g.setColor(0);
                            g.drawString("" + this.strokes[0][hole - 1], scoreX - zeroW3, r * h, Graphics.TOP | Graphics.LEFT);
                            // Only completed holes get a Round figure. After the round, all 18 do.
                            if (hole - 1 < this.currentHole + includeLast) {
                                total += this.strokes[0][hole - 1] - this.parTable[hole - 1];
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
                    } else if (hole <= this.loadedHole + 1) {
                        g.setColor(0);

                        // C replaces the count for the ball that conceded the hole.
                        if (this.concededBy[hole - 1] == 0) {
                            g.drawString("C", scoreX - 22, r * h, Graphics.TOP | Graphics.LEFT);
                        } else {
                            g.drawString("" + this.strokes[0][hole - 1], scoreX - 22, r * h, Graphics.TOP | Graphics.LEFT);
                        }

                        g.setColor(0xDD0000);

                        if (this.concededBy[hole - 1] == 1) {
                            g.drawString("C", scoreX + 22, r * h, Graphics.TOP | Graphics.RIGHT);
                        } else {
                            g.drawString("" + this.strokes[1][hole - 1], scoreX + 22, r * h, Graphics.TOP | Graphics.RIGHT);
                        }

                        // The same win rule as computeScoreDiff: a concession decides the hole,
                        // otherwise fewer strokes wins.
                        if (((this.strokes[0][hole - 1] > this.strokes[1][hole - 1]) && this.concededBy[hole - 1] != 1) || this.concededBy[hole - 1] == 0) {
                            this.totals[2]++;
                            total++;
                        } else if (((this.strokes[0][hole - 1] < this.strokes[1][hole - 1]) && this.concededBy[hole - 1] != 0) || this.concededBy[hole - 1] == 1) {
                            this.totals[1]++;
                            total--;
                        }

                        if (hole - 1 < (this.currentHole + includeLast)) {
                            if (total > 0) {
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
            // Strokeplay adds an Out or In row, plus a Tot row on page 2. Match modes draw no
            // summary rows, so their lines stop at row 10.
            if ((this.gameMode != 1) && (this.gameMode != 4)) {
                lineRows = 10;
            } else {
                for (int h3 = 0; h3 < 2; h3++) {
                    if ((h3 == 0) || ((h3 == 1) && (this.pageStart == 10))) {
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
                        } else if (this.pageStart == 10) {
                            g.drawString("In", holeX, r * h, Graphics.TOP | Graphics.HCENTER);
                        } else {
                            g.drawString("Out", holeX, r * h, Graphics.TOP | Graphics.HCENTER);
                        }

                        g.setGrayScale(255);
                        g.drawString("" + this.totals[h3 * 3], parX - zeroW3, r * h, Graphics.TOP | Graphics.LEFT);

                        // Summary figures appear once the page is finished. For example page 1
                        // shows them when currentHole is 9 or more.
                        if (this.pageStart + 8 - 1 < (this.currentHole + includeLast)) {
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
            if (this.pageStart == 1) {
                y = h - 1;
            } else {
                y = 0;
            }

            g.setColor(0xFF);

            g.drawLine(44, y, 44, lineRows * h - 1);
            g.drawLine(86, y, 86, lineRows * h - 1);
            g.setGrayScale(255);
            g.drawLine(133, y, 133, lineRows * h - 1);
            g.setGrayScale(255);
            g.setFont(this.buttonFont);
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

            // Holes are counted from index 0.
            int limit = holeCount;
            if (this.currentHole == 17 && this.roundComplete == 1) {
                limit = 18; // the round is over, count every hole
            }
            if ((this.gameMode == 1) || (this.gameMode == 4)) {
                for (int i = 0; i < limit; i++) {
                    diff += this.strokes[0][i] - this.parTable[i];
                }
            } else {
                // Each hole counts +1 for the second player when strokes[0] is higher or concededBy
                // is 0, and -1 when it is lower or concededBy is 1; halved holes add nothing.
                for (int i = 0; i < limit; i++) {
                    if (((this.strokes[0][i] > this.strokes[1][i]) && this.concededBy[i] != 1) || this.concededBy[i] == 0) {
                        diff++;
                    } else if (((this.strokes[0][i] < this.strokes[1][i]) && this.concededBy[i] != 0) || this.concededBy[i] == 1) {
                        diff--;
                    }
                }
            }

            return diff;
        }

        /**
         * h is the label font height. The tour puts its level name on the second line.
         */
        private void drawHeader(Graphics g, int h) {
          drawBackground(g);

          g.setFont(labelFont);
          g.setColor(WHITE);
          if (gameMode == 4) {
            g.drawString("Tour Strokeplay", 88, 2, Graphics.TOP | Graphics.HCENTER);

            if (tourLevel == 0) {
              g.drawString("National Tour", 88, 1 * h + 2, Graphics.TOP | Graphics.HCENTER);
            }
            if (tourLevel == 1) {
              g.drawString("World Tour", 88, 1 * h + 2, Graphics.TOP | Graphics.HCENTER);
            }
            if (tourLevel == 2) {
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

          g.drawString("" + (currentHole + 1), 156, 2 * h + 2, Graphics.RIGHT | Graphics.TOP);
          g.drawString("" + (parTable[currentHole]), 156, 3 * h + 2, Graphics.RIGHT | Graphics.TOP);

          // Bit 0x80 shows metres: yards * 91 / 100.
          if ((optionFlags & 0x80) != 0) {
            g.drawString("" + (holeLength * 91 / 100), 156, 4 * h + 2, Graphics.RIGHT | Graphics.TOP);
          } else {
            g.drawString("" + holeLength, 156, 4 * h + 2, Graphics.RIGHT | Graphics.TOP);
          }

          // The first hole has no earlier holes, so no score line is shown.
          if (currentHole != 0) {
            // Counts holes before the current one. For example on the third hole it counts holes 1
            // and 2.
            int scoreDiff = computeScoreDiff(currentHole);

            if (gameMode == 1 || gameMode == 4) {
              g.drawString("Score ", 20, 5 * h + 3, Graphics.TOP | Graphics.LEFT);
              if (scoreDiff == 0) {
                g.setColor(WHITE);
                g.drawString("Par", 156, 5 * h + 2, Graphics.RIGHT | Graphics.TOP);
              }
              if (scoreDiff > 0) {
                g.setColor(0x000000);
                g.drawString("+" + scoreDiff, 156, 5 * h + 2, Graphics.RIGHT | Graphics.TOP);
              }
              if (scoreDiff < 0) {
                g.setColor(RED);
                g.drawString("" + scoreDiff, 156, 5 * h + 2, Graphics.RIGHT | Graphics.TOP);
              }
            }

            if (gameMode == 2 || gameMode == 3) {
              g.setColor(WHITE);

              // A positive difference means ball 1 is ahead, shown in red with its label. A
              // negative one is ball 0, shown in black.
              if (scoreDiff > 0) {
                g.setColor(RED);

                if (gameMode == 2) {
                  g.drawString("Lucy ", 20, 5 * h + 2, Graphics.TOP | Graphics.LEFT);
                } else {
                  g.drawString("Player 2", 20, 5 * h + 2, Graphics.TOP | Graphics.LEFT);
                }
              } else if (scoreDiff < 0) {
                g.setColor(0x000000);

                g.drawString("Player 1", 20, 5 * h + 2, Graphics.TOP | Graphics.LEFT);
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

          // Strokeplay shows the score only when it is not par.
          if (gameMode == 1) {
            int total = 0;
            int scoreDiff = computeScoreDiff(currentHole);

            if (scoreDiff != 0) {
              g.drawString("Score " + scoreDiff, 88, 104, Graphics.BOTTOM | Graphics.HCENTER);
            }
          } else if (gameMode == 2 || gameMode == 3) {
            int scoreDiff = computeScoreDiff(currentHole);

            if (scoreDiff == 0) {
              g.drawString("Match Drawn", 88, 2 * h + 2, Graphics.TOP | Graphics.HCENTER);
            }else {
              g.drawString("Winner", 88, 2 * h + 2, Graphics.TOP | Graphics.HCENTER);

              if (scoreDiff > 0) {
                g.setColor(RED);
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

            // Prize money is paid once: roundComplete is cleared below, so later redraws only show
            // roundPrize.
            if (roundComplete == 1) {
              roundPrize = 0;

              for (int hole = 0; hole < 18; hole++) {
                totalPar += parTable[hole];
                totalTarget += strokes[0][hole];
              }

              // baseTarget is the real stroke total. totalTarget gets the level handicap: +2 at
              // level 1 and +6 at level 2.
              int baseTarget = totalTarget;
              int unit = 250000;

              // The prize unit grows with the level: 250000, 1000000, then 3000000.
              if (tourLevel == 1) {
                unit = 1000000;
                totalTarget += 2;
              }

              if (tourLevel == 2) {
                unit = 3000000;
                totalTarget += 6;
              }

              // At or under par after the handicap, the prize is 15% of the unit plus 2% per
              // stroke under, up to 5 strokes, and 10% more when the real score is 13 or more
              // under par. One or two over pays 10%, three to five over pays 5%. For example unit
              // 250000, par 72 and 70 strokes give 37500 + 10000 = 47500.
              if (totalPar - totalTarget >= 0) {
                roundPrize += unit * 15 / 100;

                if (totalPar - totalTarget < 5) {
                  roundPrize += (totalPar - totalTarget) * (unit * 2 / 100);
                }else {
                  roundPrize += 5 * (unit * 2 / 100);
                }

                if (totalPar - baseTarget >= 13) {
                  roundPrize += unit * 10 / 100;
                }
              }else if (totalTarget - totalPar >= 3 && totalTarget - totalPar <= 5) {
                roundPrize += unit * 5 / 100;
              }else if (totalTarget - totalPar >= 1 && totalTarget - totalPar <= 2) {
                roundPrize += unit * 10 / 100;
              }

              prizeMoney += roundPrize;
              // The level-1 check runs before the level-0 check, so one round moves up at most one
              // level.
              if (tourLevel == 1 && prizeMoney > 1000000) {
                tourLevel = 2;
              }

              if (tourLevel == 0 && prizeMoney > 250000) {
                tourLevel = 1;
              }

              roundComplete = 0;
            }

            g.setColor(WHITE);
            g.drawString("Prize Money", 88, 3 * h + 2, Graphics.TOP | Graphics.HCENTER);
            g.drawString("" + roundPrize, 88, 4 * h + 2, Graphics.TOP | Graphics.HCENTER);
          }

          g.setFont(buttonFont);
          g.drawString("Continue", 4, 193, Graphics.TOP | Graphics.LEFT);
        }

        private void drawVictory(Graphics g) {
          int h = labelFont.getHeight();

          drawHeader(g, h);

          g.setColor(WHITE);
          g.drawString("Congratulations!", 88, 2 * h + 4, Graphics.TOP | Graphics.HCENTER);
          g.drawString("You've won", 88, 3 * h + 4, Graphics.TOP | Graphics.HCENTER);
          g.drawString("" + majors + " Major", 88, 4 * h + 4, Graphics.TOP | Graphics.HCENTER);
          g.drawString("Championships", 88, 5 * h + 4, Graphics.TOP | Graphics.HCENTER);
          g.setFont(buttonFont);
          g.drawString("Continue", 4, 193, Graphics.TOP | Graphics.LEFT);
        }

        /**
         * Picks the zoom and the camera origin for the active ball. The 3D view uses baseScale
         * with the camera on the ball. Otherwise closeZoom is used near the pin, fullZoom for the
         * menu or aimMode, and baseScale in all other cases.
         */
        private void updateCamera() {
          int dx = players[activeBall][1] - targetX;
          int dy = players[activeBall][3] - targetY;

          if (dx < 0) {
            dx = -dx;
          }

          if (dy < 0) {
            dy = -dy;
          }

          nearPin = 0;

          // Near means within about 30.7 units across and 20.6 units down of the pin: the close
          // buffer less 8 units of width.
          if ((dy < (bufferHeight >> 1)) && (dx < ((bufferWidth - (2 << 18)) >> 1))) {
            nearPin = 1;
          }

          if (viewMode == 1) {
            scale = baseScale;
          }else if (nearPin == 1) {
            scale = closeZoom;
          }else if (menuState == 1 || aimMode == 1) {
            scale = fullZoom;
          }else {
            scale = baseScale;
          }

          // scale divides closeZoom in drawPatternShape, so it must never be zero.
          if (scale == 0) {
            scale = 1;
          }

          if (viewMode == 0) {
              int hole_y;

              // At a zoomed scale the ball is kept half a dial width (plus 4) from the screen side
              // away from the pin, leaving the view toward the pin open.
              if (scale != baseScale) {
                  int hole_x = players[activeBall][1] >> 16;
                  hole_y = players[activeBall][3] >> 16;

                  // 45056 / scale is the screen width in world units, so the second form puts the
                  // ball near the right edge.
                  if (targetX - players[activeBall][1] > 0)
                      cameraX = (hole_x - (powerBackground.getWidth() + 8 >> 1)
                              * 256 / scale) << 16;
                  else
                      cameraX = (hole_x + (powerBackground.getWidth() + 8 >> 1)
                              * 256 / scale - 45056 / scale) << 16; // 22 << 11

                  if ((cameraX > (screenOffsetX / (fullZoom)) << 16)
                          && (scale == fullZoom)) {
                      cameraX = (screenOffsetX / (fullZoom)) << 16; // clamp at full zoom

                  }
              } else {
                  // At baseScale the whole hole is centred. 22528 and 26624 are 88 * 256 and 104 *
                  // 256, matching the overview map's centre.
                  hole_y = 0;
                  cameraX = (0 - 22528 / scale) << 16; // 22 << 10
              }
              cameraY = (hole_y - 26624 / scale) << 16; // 26 << 10
          } else {
              cameraX = players[activeBall][1];
              cameraY = players[activeBall][3];
          }
        }

        /**
         * Chooses direction and power for a shot from the active ball and plays it.
         *
         * @param spread scales the random error added to the power.
         */
        private void planShot(int spread) {
          // The wind and the slope drift are cleared while the shot is planned and restored at the
          // end.
          int savedWindX = windX;
          int savedWindY = windY;
          int savedSlopeX = slopeX;
          int savedSlopeY = slopeY;
          // Aim search offsets are taken from the starting bearing, not from the turning aim.
          int startAngle = aimAngle >> 16;
          int attempt = 1;
          int distance = distanceToHole(players[activeBall][1], players[activeBall][3]);
          int bStopPlan = 0;

          windX = 0;
          windY = 0;
          slopeX = 0;
          slopeY = 0;

          // 56320 is full power. It maps to swingPower 65536 in launchShot.
          int power2 = 56320;

          // On the green (lie 2) the computer always putts.
          if (players[activeBall][5] != 2) {
            boolean clearLine = false;
            // Reach is the club's carry in world units less 4, shortened by the lie with
            // launchShot's factors.
            int reach = scaleForSurface((clubDistances[players[activeBall][8 + players[activeBall][4]]] * 222 >> 8) - 4, players[activeBall][5]);
            int fullRange = reach;

            // When the pin is out of reach, the landing zone from reach - 6 to reach + 1 units
            // along the aim must be all fairway or green (1 or 2) for the line to count as clear.
            if (reach < distance) {
              clearLine = true;

              for (int step = reach - 6; step < (reach + 2); step++) {
                int dot = getPixel((players[activeBall][1] + sinTable[((aimAngle >> 16) & 0xff)] * step), (players[activeBall][3] + sinTable[(((aimAngle >> 16) + 64) & 0xff)] * step));
                if (dot != 1 && dot != 2) {
                  clearLine = false;
                  break;
                }
              }

              // Turn the aim alternately left and right until every sample on the
              // landing line is of type 1 or 2; after 64 tries shorten the shot,
              // and once it reaches zero move on to the next club.
              while (!clearLine) {
                if (attempt > 64) {
                  attempt = 0;
                  reach -= 5;
                  // Power is scaled back from the shorter reach, the inverse of launchShot's
                  // swingPower. reach equal to fullRange gives 56320.
                  power2 = (reach * 160 * 256) / fullRange + 15360;

                  if (reach <= 0) {
                    attempt = 0;
                    nextClub(activeBall);
                    reach = scaleForSurface((clubDistances[players[activeBall][8 + players[activeBall][4]]] * 222 >> 8) - 4, players[activeBall][5]);
                    fullRange = reach;
                    power2 = 56320;

                    // Falling through to the putter ends the search, and the shot below becomes a
                    // putt.
                    if (players[activeBall][8 + players[activeBall][4]] == 18) {
                      bStopPlan = 1;
                      break;
                    }
                  }
                }

                // The same -1, +1, -2, +2 pattern as findGuidePoints, so the aim stays close to
                // the original bearing.
                int offset = attempt >> 1;

                if ((attempt & 1) == 1) {
                  offset = -(attempt + 1 >> 1);
                }

                aimAngle = (((startAngle + offset) & 0xff) << 16);
                clearLine = true;

                for (int step = reach - 6; step < (reach + 2); step++) {
                  int tile = getPixel((players[activeBall][1] + sinTable[((aimAngle >> 16) & 0xff)] * step), (players[activeBall][3] + sinTable[(((aimAngle >> 16) + 64) & 0xff)] * step));
                  if (tile != 1 && tile != 2) {
                    clearLine = false;
                    break;
                  }
                }

                attempt++;
              }
            } else if (players[activeBall][5] == 1 && distance < 20) {
              bStopPlan = 1;
            } else {
              // In reach, power is proportional to distance; distance equal to fullRange gives 56320.
              power2 = (distance * 160 * 256) / fullRange + 15360;
            }
          } else {
            bStopPlan = 1;
          }

          if (bStopPlan == 0) {
            strikePoint = 0;

            // Random error: (nextInt & 7) - 5 gives -5..2 times spread * 256, applied to both the
            // stop power and the second stop. For example spread 2 gives -2560..1024, and the
            // second stop sets side spin in launchShot.
            if (power2 > 20480) {
              maxPower = power2 + ((random.nextInt() & 7) - 5) * (spread << 8);
              power = 15360 + ((random.nextInt() & 7) - 5) * (spread << 8);
            }else {
              maxPower = power2;
              power = 15360;
            }

            // At least 15616 is kept, so swingPower cannot go negative.
            if (maxPower < 15616) {
              maxPower = 15616;
            }
          }else {
            int power3 = 0;

            // Putt power is 61 plus the distance, 3 more under 10, and 90 past 35; distance 5 gives 69
            // << 8.
            if (distance > 35) {
              power3 = 90 << 8;
            }else {
              power3 = (distance + 61) << 8;

              if (distance < 10) {
                power3 += 3 << 8;
              }
            }
            maxPower = power3;
            power = 15360;
          }

          // The simulation starts from the ball's stored position on the ground.
          ballPosX = players[activeBall][1];
          ballHeight = 0;
          ballPosZ = players[activeBall][3];

          if (players[activeBall][8 + players[activeBall][4]] != 18) {
            playSound(0);
            launchShot(players[activeBall][8 + players[activeBall][4]], strikePoint, players[activeBall][5]);
          }else {
            playSound(4);
            startPutt(maxPower);
          }

          animFrame = 0;
          // Phase 2 makes drawFrame replay flightPath from frame 0.
          players[activeBall][0] = 2;
          viewMode = savedViewMode;
          windX = savedWindX;
          windY = savedWindY;
          slopeX = savedSlopeX;
          slopeY = savedSlopeY;
          updateCamera();
          cameraDirty = 1;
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

          for (int screen_y = 0; screen_y < 208; screen_y += repeat_y) {
            for (int screen_x = -image_x; screen_x < 176; screen_x += repeat_x) {
              g.drawImage(backgroundImage, screen_x, screen_y, Graphics.TOP | Graphics.LEFT);
            }

            image_x ^= repeat_x >> 1; // Oscillate between 0 and repeat_x >> 1
          }
        }

        /**
         * Decodes a 4-bit paletted image: width and height, a 16-colour table,
         * then two pixels per byte. The size is stored in layerSizes[layer] and
         * layerSizes[layer + 2].
         */
        private short[] decodeLayer(byte[] encodedData, int offset, int layer) {
          short[] colourTable = new short[16];
          // Width and height are little-endian 16-bit values; layerSizes keeps widths at 0 and 1 and
          // heights at 2 and 3, so layer is 0 or 1.
          layerSizes[layer] = (encodedData[0] & 0xff) | ((encodedData[1] & 0xff) << 8);
          layerSizes[layer + 2] = (encodedData[2] & 0xff) | ((encodedData[3] & 0xff) << 8);

          int decodedLen = 0;

          decodedLen = layerSizes[layer] * layerSizes[layer + 2];

          short[] decodedPixels = new short[decodedLen];

          int pos = 0;
          int idx = 0;

          // The colour table is bytes 4..35, sixteen little-endian shorts.
          for (pos = 4, idx = 0; pos < 36; pos += 2) {
            colourTable[idx] = (short)((encodedData[pos] & 0xff) | ((encodedData[pos + 1] & 0xff) << 8));
            idx++;
          }

          idx = 0;
          pos = 0;

          while (pos < (layerSizes[layer] * layerSizes[layer + 2])) {
            // Each byte holds two pixels: byte 36 + k has pixel 2k in its low nibble and 2k + 1 in
            // its high nibble.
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
        private void drawPatternShape(Graphics g, int layer) {
          // Trees are drawn with DirectGraphics.drawPixels, which takes the shared spritePixels
          // buffer in 4444 ARGB.
          DirectGraphics dg = DirectUtils.getDirectGraphics(g);

          if (layer == 0) {
            int min_y = 208;
            int max_y = 104;
            int skipCount = 0;
            int old_x = 0;
            int screenY = 0;
            int old_y = 0;
            int loop_x = 0;
            // The same yaw as the terrain layers, so the trees stay fixed on the ground.
            int angle2 = angle & 255;

            // points holds x, z pairs, so pointCount counts coordinates, two per sprite.
            for (int loop_y = 0; loop_y < pointCount; loop_y += 2) {
              int spriteWorldX = points[loop_y + 0];
              int spriteWorldZ = points[loop_y + 1];
              int dx = spriteWorldX - (cameraX >> 16);
              int prevY = screenY;
              int dz = spriteWorldZ - (cameraY >> 16);

              int screenX = (-dx * sinTable[(angle2 + 64) & 255] + dz
                 * sinTable[angle2]) >> 16;
              int viewDistance = ((dx * sinTable[angle2]
                 + dz * sinTable[(angle2 + 64) & 255]) >> 16) + 100;
              screenY = ((viewDistance * 128) >> 8) + (prevY >> 16) - 30;

              int depth = (viewDistance * 221) >> 8;

              // The same projection as drawPinMarker.
              if (depth > 10) {
                screenX = ((screenX * 176) / depth) + 88;
                screenY = 208 - ((screenY * 176) / depth);
              }

              // A tree is kept only if it is in the lower half (rows 104..207), on screen and more
              // than 30 deep. Kept entries are packed toward the front by subtracting skipCount.
              if ((screenY < 104)
                || (screenY >= 208)
                || (screenX < 0)
                || (screenX >= 176)
                || (depth <= 30)) {
                skipCount += 2;
              }else {
                screenPoints[loop_y + 0 - skipCount] = screenX;
                screenPoints[loop_y + 1 - skipCount] = screenY;

                // The last tree on each row sets that row's depth, so all trees on one row are
                // drawn at one scaled size.
                rowDepths[screenY] = depth;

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
              if (rowDepths[pass_y] != 0) {
                // The scale factor grows with depth so far trees shrink. Depth 40 gives 11264 * 40
                // / 1760 = 256, the stored size, and depth 80 halves it.
                scaleLayer((11264 * rowDepths[pass_y])
                  / (spriteHeight * 176), layer);

                int half_w = layerScaled[0] >> 1;
                // half_h is the full scaled height, so each tree stands on its point with its base
                // at the bottom centre.
                int half_h = layerScaled[2];

                for (int sprite = 0; sprite < (pointCount - skipCount); sprite += 2) {
                  if (screenPoints[sprite + 1] == pass_y) {

                    dg.drawPixels(spritePixels, true, 0,
                      layerScaled[layer], (screenPoints[sprite + 0]
                         - half_w), (screenPoints[sprite + 1]
                           - half_h), layerScaled[layer],
                      layerScaled[layer + 2], 0, 4444);
                  }
                }
              }
            }
          }else {
            // At closeZoom the factor is 256, which scaleLayer halves to 128 for layer 1, so map
            // trees are drawn at twice their stored size.
            scaleLayer(((closeZoom) / scale)
              << 8, layer);

            int half_w = (layerScaled[1] >> 1);

            int half_h = (layerScaled[3] >> 1);

            for (int sprite = 0; sprite < pointCount; sprite += 2) {
              int spriteScreenX = (((points[sprite + 0]
                - (cameraX >> 16)) * scale) >> 8);
              int spriteScreenY = (((points[sprite + 1]
                - (cameraY >> 16)) * scale) >> 8);

              spriteScreenX -= half_w;
              spriteScreenY -= half_h;

              // Trees wholly off screen are skipped.
              if ((spriteScreenX <= -layerScaled[1])
                || (spriteScreenX >= 176)
                || (spriteScreenY <= -layerScaled[3])
                || (spriteScreenY >= 208)) {
              } else {
                dg.drawPixels(spritePixels, true, 0,
                  layerScaled[layer], spriteScreenX, spriteScreenY,
                  layerScaled[layer],
                  layerScaled[layer + 2], 0, 4444);
              }
            }
          }
        }

        /**
         * Rescales sprite layer index by scaleFactor (8.8 fixed point) into
         * spritePixels; the new size goes to layerScaled.
         */
        private void scaleLayer(int scaleFactor, int index) {

          // The map layer's factor is halved and capped at 4096, which is 1/16 size.
          if (index == 1) {
            scaleFactor -= scaleFactor >> 1;
          }

          if ((index == 1) && (scaleFactor > (1 << 12))) {
            scaleFactor = (1 << 12);
          }

          // A zero or negative factor is replaced by 4096, so the divisions below never divide by
          // zero.
          if (scaleFactor <= 0) {
            scaleFactor = (1 << 12);
          }

          // New size = old size * 256 / factor. For example a 20-pixel sprite at factor 512
          // becomes 10.
          layerScaled[index] = ((layerSizes[index]) << 8)
            / scaleFactor;
          layerScaled[index + 2] = ((layerSizes[index + 2])
            << 8) / scaleFactor;

          int x = 0;
          int y = 0;

          for (int sprite_y = 0; sprite_y < layerScaled[index + 2]; sprite_y++) {
            // Nearest-neighbour sampling: the source row and column are the 8.8 accumulators
            // shifted right by 8.
            int line = (y >> 8);
            int row = line * layerSizes[index];
            int spriteRow = sprite_y * layerScaled[index];

            x = 0;

            for (int screen_x = 0; screen_x < layerScaled[index]; screen_x++) {
              int pos = x >> 8;

              if (index == 0) {
                // spritePixels is shared by both layers and holds only the last scaled sprite, with row
                // stride layerScaled[index].
                spritePixels[screen_x + spriteRow] = treePixels[pos + row];
              }else if (index == 1) {
                spritePixels[screen_x + spriteRow] = overviewTreePixels[pos + row];
              }

              x += scaleFactor;
            }

            y += scaleFactor;
          }
        }

        /**
         * Scatters sprite points pseudo-randomly over the spans of each dirty row.
         */
        private void fillPatternSpans() {
          int bottom = 0;
          // A fixed seed with the common 1103515245 and 12345 linear congruential step gives the
          // same tree layout every time a hole loads.
          long seed = 860084818L;
          int y = 0;

          if (dirtyTop < 0) {
            y = 0;
          }else {
            y = dirtyTop;
          }

          if (dirtyBottom > 208) {
            bottom = 208;
          }else {
            bottom = dirtyBottom;
          }

          for (; y < bottom; y++) {
            if ((rowCounts[y]) > 1) {
              for (;;) {
                int left = popSpanX(y);

                int right = popSpanX(y);

                if ((left == -1) || (right == -1))
                  break;

                for (int x = left; x < right; x++) {
                  // The mask keeps the seed in 32 bits, as the step expects.
                  seed = (1103515245 * seed + 12345);
                  seed &= 0xffffffffL;

                  // About one pixel in 90 gets a sprite; no point is added once pointCount reaches
                  // 599, and the two slots after the last point take the -1 terminator.
                  if ((pointCount < 599) && ((seed >> 3) % 90 == 0)) {
                    points[pointCount + 0] = x;
                    points[pointCount + 1] = y;
                    pointCount += 2;
                  }
                }
              }
            }

            rowCounts[y] = 0;
          }

          dirtyTop = 0x7FFFFFFF;
          dirtyBottom = -1;

          points[pointCount + 0] = -1;
          points[pointCount + 1] = -1;
          treesPlaced = 1;
          // Sized to the current point list; rowDepths starts all zero, one entry per screen row.
          screenPoints = new int[pointCount];
          rowDepths = new int[208];
        }

        /**
         * Wraps the text stored at offset in menuData to lines narrower than 170
         * pixels. The line lengths go to itemValues (-1 after a newline), their
         * count to lineCount.
         */
        private void wrapText(Font font, int offset) {
          // The text has a 16-bit length prefix, and lines are cut at the last space that fits in
          // 170 pixels.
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
            // The last character decides whether the final stretch still fits or must break at the
            // last space.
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

            // A newline closes the line, then adds a -1 entry that stands for the newline byte
            // itself. drawItem skips one byte for it and shows a blank row.
            if (currentChar == 10) {
              itemValues[line_count] = l - j;
              line_count++;
              itemValues[line_count] = -1;
              line_count++;
              j = l + 1;
              k = -1;
            } else {
              // textChars holds the current line from its first byte j, so charsWidth measures
              // only this line.
              textChars[l - j] = currentChar;
              if (remaining_space != 0) {
                if (k == -1) {
                  // No space to break at: cut the word where it still fits.
                  for (; font.charsWidth(textChars, 0, l - j + 1) >= 170; l--) {
                  }

                  k = l;
                }
                // The break falls after the space at k, and the line keeps that space. l is set
                // back to k, so the loop's increment resumes at the next word.
                itemValues[line_count] = k - j + 1;
                j = k + 1;
                l = k;
                line_count++;
                k = -1;
                remaining_space = 0;
              }
            }
          }
          // Whatever follows the last break becomes the final line.
          if ((w - j) > 0) {
            itemValues[line_count] = w - j;
            line_count++;
          }

          lineCount = line_count;
        }

        /**
         * Allocates the menu scratch arrays and reads menu.bin. Every later menu routine indexes
         * into it without checking.
         */
        private void loadResources() {
          menuWidths = new int[6];
          textChars = new char[256];
          itemValues = new int[100];
          try {
            menuData = readBytes("menu.bin", 2896);
          } catch (Exception ex) {
          }
        }

        // Reads a little-endian 32-bit value from the resource data.
        private int readInt(int offset) {
            return (menuData[offset] & 0xff) | ((menuData[offset + 1] & 0xff) << 8) |
                ((menuData[offset + 2] & 0xff) << 16) | ((menuData[offset + 3] & 0xff) << 24);
        }

        // The resource data starts with a count followed by (id, offset) pairs.
        private int findIdOffset(int id) {
            int count = readInt(0);
            int offset = 4;
            for (int i = 0; i < count; i++) {
                if (readInt(offset) == id) {
                    return readInt(offset + 4);
                }
                offset += 8;
            }
            return -1;
        }

        /**
         * id 0 lists strings (16-bit length, then bytes), id 1 lists option value lists, and id 2
         * lists screen definitions. Returns offset number index, or -1 when index is past the
         * count.
         */
        private int getTableOffset(int index, int id) {
            int offset = findIdOffset(id);
            if (index < readInt(offset + 0)) {
                return readInt((offset + (index << 2)) + 4);
            }
            return -1;
        }

        /**
         * Returns entry number entry of option list index, itself a string offset that paintMenu
         * draws.
         */
        private int getEntryValue(int index, int entry) {
            int offset = getTableOffset(index, 1);
            if (entry < readInt(offset + 0)) {
                return readInt((offset + (entry << 2)) + 4);
            }
            return -1;
        }

        private void setScreen(int screen) {
            menuScreen = screen;
            scrollOffset = 0;
            int baseOffset = getTableOffset(menuScreen, 2);
            // Screen 16 takes its row count from lineCount, not from the table's first byte. Rows
            // are 4-byte records from baseOffset + 5: label index, cursor type, target id, item
            // id.
            int num = screen == MENU_HEADING ? lineCount : menuData[baseOffset + 0];
            // The widest label sets the check-box offset that drawItem uses for items 29..32.
            maxLabelWidth = 0;

            for (int row = 0; row < num; row++) {
                byte dataIdx = menuData[(5 + baseOffset) + (row << 2)];
                int width = measureString(labelFont, getTableOffset(dataIdx, 0));
                if (width > maxLabelWidth) {
                    maxLabelWidth = width;
                }
            }

            // firstItem is the first row with a selectable cursor type: 1 link, 16 action, 4
            // option, or 2 on the help screen. Rows before it are headings.
            for (int row = 0; row < num; row++) {
                byte cursorType = menuData[baseOffset + 6 + (row << 2)];
                if (cursorType == 1 || cursorType == MENU_HEADING || cursorType == 4
                    || (cursorType == 2 && (screen == MENU_HEADING))) {
                    firstItem = row;
                    break;
                }
            }

            // On screens 5, 7 and 8 the first selectable row is skipped when the matching save bit
            // (2, 4 or 8) is clear, because there is no game to continue.
            if ((screen == 5 && (savedGames & 2) == 0) || (screen == 7 && (savedGames & 4) == 0)
                || (screen == 8 && (savedGames & 8) == 0)) {
                firstItem = firstItem + 1;
            }
            // The options screen starts from the saved flags: bit 1 (sound off) and bit 0x80
            // (metres).
            if (screen == 2) {
                itemValues[0] = optionFlags & 1;
                itemValues[1] = (optionFlags >> 7) & 1;
            }
            selectedRow = firstItem;
        }

        /**
         * Copies the string into textChars, stopping at a zero byte, and returns its pixel width
         * in font.
         */
        private int measureString(Font font, int offset) {
            int stringLen = (menuData[offset + 0] & 0xff) | ((menuData[offset + 1] & 0xff) << 8);
            offset = offset + 2;

            for (int i = 0; i < stringLen; i++) {
                if (menuData[offset + i] == 0) {
                    stringLen = i;
                    break;
                }
                textChars[i] = (char)(menuData[offset + i] & 0xff);
            }
            return font.charsWidth(textChars, 0, stringLen);
        }

        /**
         * Copies up to length bytes into textChars, stopping at a zero byte, and draws them.
         */
        private void drawBytes(Graphics g, byte[] data, int offset, int length, int x, int y, int anchor, boolean noMirror) {
            for (int idx = 0; idx < length; idx++) {
                if (data[offset] == 0) {
                    length = idx;
                    break;
                }
                textChars[idx] = (char)(data[offset] & 0xff);
                offset++;
            }
            if (length > 0) {
                g.drawChars(textChars, 0, length, x, y, anchor);
            }
        }

        /**
         * Draws the length-prefixed string at offset in menuData.
         */
        private void drawTextAt(Graphics g, int offset, int x, int y, int anchor, boolean noMirror) {
            int strLen = (menuData[offset + 0] & 0xff) | ((menuData[offset + 1] & 0xff) << 8);
            offset = offset + 2;
            drawBytes(g, menuData, offset, strLen, x, y, anchor, noMirror);
        }

        private void paintMenu(Graphics g) {
            // A paint with clearPending 1 only clears to the background and resets clearPending.
            // needsRedraw stays set, so the following paint draws the menu.
            if (needsRedraw && clearPending == 0) {
                int screen = menuScreen;
                int baseOffset = getTableOffset(screen, 2);
                int numItems = screen == MENU_HEADING ? lineCount : menuData[baseOffset + 0];
                int centerX = 88;
                g.setFont(labelFont);
                int selectedColor = RED;
                drawBackground(g);
                int itemHeight = labelFont.getHeight() + 1;
                int startY = 2;

                // Heading rows are drawn first, each with a black shadow one pixel down and right.
                for (int row = 0; row < firstItem; row++) {
                    g.setColor(WHITE);
                    byte itemType = menuData[(5 + baseOffset) + (row << 2)];
                    int itemId = menuData[8 + baseOffset + (row << 2)] & 0xff;
                    int drawn = 0;
                    if (itemId != 0) {
                        drawn = drawItem(g, screen, itemId, itemType, centerX, startY, false);
                    }
                    if (drawn == 0) {
                        g.setColor(0);
                        drawTextAt(g, getTableOffset(itemType, 0), centerX + 1, startY + 1, Graphics.TOP | Graphics.HCENTER, false);
                        g.setColor(WHITE);
                        drawTextAt(g, getTableOffset(itemType, 0), centerX, startY, Graphics.TOP | Graphics.HCENTER, false);
                    }
                    startY += itemHeight + 1;
                }
                int rowX = centerX;

                // With no heading rows one blank row is left. The selectable rows then start one
                // row further down still.
                if (firstItem == 0) {
                    startY = startY + (itemHeight + 1);
                }
                int currentY = startY + (itemHeight + 1);
                int i = selectedRow;

                for (int row = 0; row < numItems; row++) {
                    int currentX = centerX;
                    if (row == selectedRow) {
                        g.setColor(selectedColor);
                    } else {
                        g.setColor(WHITE);
                    }
                    byte cursorType = menuData[(6 + baseOffset) + (row << 2)];
                    byte itemType = menuData[(5 + baseOffset) + (row << 2)];
                    int itemId = menuData[(8 + baseOffset) + (row << 2)] & 0xff;
                    int endId = menuData[(7 + baseOffset) + (row << 2)] & 0xff;

                    if (cursorType == 1 || cursorType == MENU_HEADING || cursorType == 4
                        || (cursorType == 2 && (screen == MENU_HEADING))) {
                        int drawn = 0;
                        if (itemId != 0) {
                            drawn = drawItem(g, screen, itemId, itemType, centerX, currentY, row == selectedRow);
                        }
                        // drawItem returns 0 to draw the label, 2 when it drew the line itself, 3
                        // to shift the label right past a check box, 4 or 5 to use label 3 or 5,
                        // and 10 to skip the row without space.
                        if (drawn == 3) {
                            drawn = 0;
                            currentX += 5;
                        }
                        if (drawn == 4) {
                            drawn = 0;
                            itemType = 3;
                        } else if (drawn == 5) {
                            drawn = 0;
                            itemType = 5;
                        }
                        if (drawn == 0) {
                            g.setColor(0);
                            drawTextAt(g, getTableOffset(itemType, 0), currentX + 1, currentY + 1, Graphics.TOP | Graphics.HCENTER, false);

                            if (row == selectedRow) {
                                g.setColor(selectedColor);
                            } else {
                                g.setColor(WHITE);
                            }
                            drawTextAt(g, getTableOffset(itemType, 0), currentX, currentY, Graphics.TOP | Graphics.HCENTER, false);

                            // An option row takes two lines: the label, then the current value
                            // between left and right arrows.
                            if (cursorType == 4) {
                                int volOffset = getEntryValue(endId, itemValues[row]);
                                int volWidth = measureString(labelFont, volOffset) >> 1;
                                g.setColor(0);
                                drawTextAt(g, volOffset, centerX + 1, currentY + (itemHeight + 1) + 1, Graphics.TOP | Graphics.HCENTER, false);
                                g.setColor(WHITE);
                                drawTextAt(g, volOffset, centerX, currentY + (itemHeight + 1), Graphics.TOP | Graphics.HCENTER, false);
                                // arrowImage holds two 6-pixel arrows side by side. Clipping to 6
                                // pixels shows the left one, and drawing 6 pixels further left
                                // shows the right one.
                                g.setClip(centerX - volWidth - 9, (currentY + itemHeight + 1) + 2, 6, 11);
                                g.drawImage(arrowImage, centerX - volWidth - 9, (currentY + itemHeight + 1) + 2, Graphics.TOP | Graphics.LEFT);
                                g.setClip(centerX + volWidth + 2, (currentY + itemHeight + 1) + 2, 6, 11);
                                g.drawImage(arrowImage, centerX + volWidth + 2 - 6, (currentY + itemHeight + 1) + 2, Graphics.TOP | Graphics.LEFT);
                                g.setClip(0, 0, 176, 208);
                            }
                        }
                        if (drawn != 10) {
                            if (cursorType == 4) {
                                currentY = currentY + (itemHeight + 1) * 2;
                            } else {
                                currentY = currentY + (itemHeight + 1);
                            }
                        }
                    }
                }
                g.setGrayScale(255);
                g.setFont(buttonFont);

                int SCREEN_PADDING = 15;
                // This is the same condition as the purchase in processKeys, so "Buy" appears only
                // when the bit is unset and prizeMoney covers the price.
                if (screen >= 11 && screen <= 14) {
                    if ((screen == 11 && (optionFlags & 4) != 4 && prizeMoney >= 100000)
                        || (screen == 12 && (optionFlags & 8) != 8 && prizeMoney >= 350000)
                        || (screen == 13 && (optionFlags & 16) != 16 && prizeMoney >= 500000)
                        || (screen == 14 && (optionFlags & 32) != 32 && prizeMoney >= 750000)) {
                        g.drawString("Buy", 4, (208 - SCREEN_PADDING), Graphics.TOP | Graphics.LEFT);
                    }
                } else {
                    g.drawString("Select", 4, (208 - SCREEN_PADDING), Graphics.TOP | Graphics.LEFT);
                }

                // The main screen, 0, has no Back label.
                if (screen != 0) {
                    g.drawString("Back", 172, (208 - SCREEN_PADDING), Graphics.TOP | Graphics.RIGHT);
                }

                needsRedraw = false;
            } else if (clearPending == 1) {
                drawBackground(g);
                clearPending = 0;
            }
        }

        /**
         * Applies one key mask to the current screen. processKeys first handles screen-specific
         * keys and may swallow them by returning 0. Then back, confirm, option left and right, and
         * up and down are applied using the screen definition.
         */
        private void handleInput(int input) {
            int screen = menuScreen;
            int baseOffset = getTableOffset(screen, 2);
            int numItems = screen == MENU_HEADING ? lineCount : menuData[baseOffset + 0];
            // Returning 0 swallows the key, so none of the generic handling below runs.
            input = processKeys(screen, input);
            byte cursorType = menuData[(6 + baseOffset) + (selectedRow << 2)];

            if ((input & 0x20) != 0) {
                if (helpMode == 1 && screen == 9) {
                    setScreen(8);
                } else {
                    // Back follows the last row when its item id is 1, which marks it as the back
                    // link. Its target byte is the screen to show.
                    if ((menuData[(8 + baseOffset) + ((numItems - 1) << 2)] & 0xff) == 1) {
                        int itemId = menuData[(8 + baseOffset) + ((numItems - 1) << 2)] & 0xff;
                        setScreen(menuData[(7 + baseOffset) + ((numItems - 1) << 2)]);
                    }
                }
                needsRedraw = true;
            }

            // Link rows open their target screen. On screen 9 after screen 4, the target is
            // replaced by screen 8.
            if (cursorType == 1 && (input & 0x410) != 0) {
                if (helpMode == 1 && screen == 9) {
                    setScreen(8);
                } else {
                    int itemId = menuData[(8 + baseOffset) + (selectedRow << 2)] & 0xff;
                    setScreen(menuData[(7 + baseOffset) + (selectedRow << 2)]);
                }
                needsRedraw = true;
            } else if (cursorType == MENU_HEADING && (input & 0x410) != 0) {
                int actionId = menuData[(8 + baseOffset) + (selectedRow << 2)] & 0xff;
                int paused = 0;
                needsRedraw = true;

                // Action ids: 2 save and quit, 3, 6 and 8 continue modes 1, 2 and 3, 4, 7 and 9
                // start them anew, 5 the tour, and 0x21..0x25 help topics.
                if (actionId == 2) {
                    // gameMode is 0 in the menu, so only the shared record is written before the
                    // MIDlet quits.
                    saveGame(gameMode);
                    gameMode = 0;
                    Golfalot.this.notifyDestroyed();
                }
                if (actionId == 3) {
                    nextState = 5;
                    gameState = 4;
                    gameMode = 1;
                }
                if (actionId == 6) {
                    nextState = 5;
                    gameState = 4;
                    gameMode = 2;
                }
                if (actionId == 8) {
                    nextState = 5;
                    gameState = 4;
                    gameMode = 3;
                }
                // A pending forfeit clears the first 18 entries of strokes[0] and rerolls before
                // continuing. Bit 16 makes item 5 show label 5 instead of label 3.
                if (actionId == 5) {
                    // A pending new tour round clears strokes[0], rolls new conditions, marks the
                    // tour slot and saves slot 4 before play.
                    if (newTourRound != 0) {
                        for (int i = 0; i < 18; i++) {
                            strokes[0][i] = 0;
                        }
                        currentHole = 0;
                        windDirection = random.nextInt() & 0xff;
                        // Tour wind is 0..4 plus the level base.
                        windStrength = ((random.nextInt() & 0xff) % 5) + tourWindBase[tourLevel];
                        pinIndex = (random.nextInt() & 0xff) % 6;
                        teeIndex = random.nextInt() & 3;
                        newTourRound = 0;
                        // Bit 16 marks a tour round in progress, so the tour item shows its other
                        // label next time.
                        savedGames |= 16;
                        saveGame(4);
                    }
                    nextState = 5;
                    gameState = 4;
                    gameMode = 4;
                }
                // A new mode 1 game rolls fresh conditions. &= 28 clears bits 0 and 1, so state
                // 5's loadGame finds slot 1 empty and reads only shared data.
                if (actionId == 4) {
                    windDirection = random.nextInt() & 0xff;
                    windStrength = (random.nextInt() & 0xff) % 10;
                    pinIndex = (random.nextInt() & 0xff) % 6;
                    teeIndex = random.nextInt() & 3;
                    // The other modes keep their save bits. Masks 26 and 22 below clear bits 2 and
                    // 3 for modes 2 and 3 in the same way.
                    savedGames &= 28;
                    saveGame(0);
                    nextState = 5;
                    gameState = 4;
                    gameMode = 1;
                }
                if (actionId == 7) {
                    windDirection = random.nextInt() & 0xff;
                    windStrength = (random.nextInt() & 0xff) % 10;
                    pinIndex = (random.nextInt() & 0xff) % 6;
                    teeIndex = random.nextInt() & 3;
                    savedGames &= 26;
                    saveGame(0);
                    nextState = 5;
                    gameState = 4;
                    gameMode = 2;
                }
                if (actionId == 9) {
                    windDirection = random.nextInt() & 0xff;
                    windStrength = (random.nextInt() & 0xff) % 10;
                    pinIndex = (random.nextInt() & 0xff) % 6;
                    teeIndex = random.nextInt() & 3;
                    savedGames &= 22;
                    saveGame(0);
                    nextState = 5;
                    gameState = 4;
                    gameMode = 3;
                }
                // Help topic n uses string 0x3b + n. It is wrapped into itemValues and shown on
                // screen 16.
                if (actionId >= 0x21 && actionId <= 0x25) {
                    helpTopic = 0x3b + (actionId - 0x21);
                    wrapText(labelFont, getTableOffset(helpTopic, 0));
                    setScreen(MENU_HEADING);
                }
            } else if ((numItems - firstItem) > 1) {
                if (cursorType == 4) {
                    if ((input & 1) != 0) {
                        itemValues[selectedRow]--;
                        needsRedraw = true;
                    }
                    if ((input & 2) != 0) {
                        itemValues[selectedRow]++;
                        needsRedraw = true;
                    }
                    // The value wraps at both ends of the option's value count: with 3 values, -1
                    // becomes 2 and 3 becomes 0.
                    int valueCount = readInt(getTableOffset(menuData[(7 + baseOffset) + (selectedRow << 2)], 1) + 0);
                    if (itemValues[selectedRow] < 0) {
                        itemValues[selectedRow] = valueCount - 1;
                    }
                    if (itemValues[selectedRow] == valueCount) {
                        itemValues[selectedRow] = 0;
                    }
                }
                // Moving up from the first item wraps to the last row. If that row is the back
                // link (item id 1), the row before it is chosen.
                if ((input & 4) != 0) {
                    pendingAction = selectedRow;
                    selectedRow--;
                    if (selectedRow < firstItem) {
                        selectedRow = numItems - 1;
                    }
                    if ((menuData[(8 + baseOffset) + (selectedRow << 2)] & 0xff) == 1) {
                        selectedRow = numItems - 2;
                    }
                    needsRedraw = true;
                }

                // Moving down past the end, or onto the back link, wraps to firstItem.
                if ((input & 8) != 0) {
                    pendingAction = selectedRow;
                    selectedRow++;
                    if (selectedRow >= numItems) {
                        selectedRow = firstItem;
                    }
                    if ((menuData[(8 + baseOffset) + (selectedRow << 2)] & 0xff) == 1) {
                        selectedRow = firstItem;
                    }
                    needsRedraw = true;
                }
            }
        }

        /**
         * Handles the keys that depend on the screen before handleInput's generic handling. It
         * returns the key mask, or 0 when a key was used up here.
         */
        private int processKeys(int screen, int input) {
            // Leaving the options screen by confirm or back stores both option values into bits 1
            // and 0x80, and saves.
            if (screen == 2 && (input & 0x30) != 0) {
                optionFlags = (optionFlags & -2) | itemValues[0];
                optionFlags = (optionFlags & ~0x80) | (itemValues[1] << 7);
                saveGame(0);
            }
            if (screen == 9) {
                // clubMask is 0 until the bag's ticks are built. Entering screen 9 builds them
                // from the edited bag.
                if (clubMask == 0) {
                    int i = 0;
                    while (players[clubsPlayer][8 + i] != -1) {
                        clubMask += 1 << players[clubsPlayer][8 + i];
                        i++;
                    }
                    // The count is stored in slot 7 of the same row, which the checks below read.
                    players[clubsPlayer][7] = i;
                    savedMask = clubMask;
                    needsRedraw = true;
                }
                // The list cannot be left while fewer than 14 entries are selected, because the
                // key is swallowed. On leaving with changes, the list is rewritten in bit order,
                // and a -1 is written after the 14th entry. clearPending = 1 makes the next paint
                // clear to the background first.
                if ((input & 0x20) != 0) {
                    if (players[clubsPlayer][7] < 14) {
                        input = 0;
                    } else if (savedMask != clubMask) {
                        clearPending = 1;
                        int j = 0;
                        for (int i = 0; i < MAX_ITEMS; i++) {
                            if (((clubMask >> i) & 1) != 0) {
                                players[clubsPlayer][8 + j] = i;
                                j++;
                            }
                            if (j > 13) {
                                players[clubsPlayer][8 + j] = -1;
                            }
                        }
                        clubMask = 0;
                        savedMask = 0;
                        saveGame(0);
                    }
                }
                // Confirm toggles the club whose id equals the row index. A club can only be added
                // while fewer than 14 are selected. Row 18 is not a club.
                if ((input & 0x410) != 0 && selectedRow != MAX_ITEMS) {
                    if (((clubMask >> selectedRow) & 1) == 0 && players[clubsPlayer][7] < 14) {
                        players[clubsPlayer][7]++;
                        clubMask ^= 1 << selectedRow;
                    } else if (((clubMask >> selectedRow) & 1) == 1) {
                        players[clubsPlayer][7]--;
                        clubMask ^= 1 << selectedRow;
                    }
                }
                if ((input & 0xc) != 0) {
                    // The visible rows are 208 / (h + 2) - 3, for example 8 with a 16-pixel font.
                    // Scrolling keeps the selection in view and wraps at the ends.
                    int visible = (208 / (labelFont.getHeight() + 2) - 3);
                    if ((input & 4) != 0 && selectedRow <= scrollOffset) {
                        scrollOffset--;
                        if (scrollOffset < firstItem) {
                            scrollOffset = 18 - visible;
                        }
                    }
                    if ((input & 8) != 0 && selectedRow >= scrollOffset + visible) {
                        scrollOffset++;
                        if (scrollOffset > 18 - visible) {
                            scrollOffset = firstItem;
                        }
                    }
                }
            }
            // On the help screen, back or either confirm key returns to screen 15 and is used up.
            if (screen == MENU_HEADING && (input & 0x430) != 0) {
                setScreen(15);
                input = 0;
                needsRedraw = true;
            }
            // The prices and option bits here must match the "Buy" test in paintMenu. A purchase
            // deducts the price from prizeMoney, sets the bit, saves and goes to screen 10. Confirm
            // keys on these screens are always swallowed.
            if (screen >= 11 && screen <= 14 && (input & 0x410) != 0) {
                boolean updated = false;
                if (screen == 11 && (optionFlags & 4) != 4 && prizeMoney >= 100000) {
                    prizeMoney = prizeMoney - 100000;
                    optionFlags |= 4;
                    updated = true;
                }
                if (screen == 12 && (optionFlags & 8) != 8 && prizeMoney >= 350000) {
                    prizeMoney = prizeMoney - 350000;
                    optionFlags |= 8;
                    updated = true;
                }
                if (screen == 13 && (optionFlags & 16) != 16 && prizeMoney >= 500000) {
                    prizeMoney = prizeMoney - 500000;
                    optionFlags |= 16;
                    updated = true;
                }
                if (screen == 14 && (optionFlags & 32) != 32 && prizeMoney >= 750000) {
                    prizeMoney = prizeMoney - 750000;
                    optionFlags |= 32;
                    updated = true;
                }
                if (updated) {
                    saveGame(0);
                    setScreen(10);
                    needsRedraw = true;
                }
                input = 0;
            }
            // These fields record the menu path. Screen 0 resets scroll, hole shape and help mode.
            // A new bag to edit: clubMask == 0 makes screen 9 rebuild its ticks from that bag
            if (screen == 8 && clubsPlayer != 1) {
                clubsPlayer = 1;
                clubMask = 0;
            }
            // Passing through screen 4 sets helpMode. Back or confirm on screen 9 then returns to
            // screen 8.
            if (screen == 4 && helpMode != 1) {
                helpMode = 1;
            }
            if (screen == 0) {
                if (scrollOffset != 0) {
                    scrollOffset = 0;
                }
                if (clubsPlayer != 0) {
                    clubsPlayer = 0;
                    clubMask = 0;
                }
                if (helpMode != 0) {
                    helpMode = 0;
                }
            }
            return input;
        }

        /**
         * Draws extras for a row on a given screen or item and returns how paintMenu should treat
         * the row. The codes are listed where paintMenu reads them.
         */
        private int drawItem(Graphics g, int screen, int itemId, int dataIndex, int centerX, int y, boolean isSelected) {
            int fontHeight = labelFont.getHeight() + 1;
            int ret = 0;
            // Screen 6 draws label 20 and prizeMoney at a fixed fourth row, with a shadow.
            if (screen == 6) {
                int x = 88;
                int textY = 4 * fontHeight + 1;
                g.setColor(0);
                drawTextAt(g, getTableOffset(20, 0), x + 1, textY + 1, Graphics.TOP | Graphics.HCENTER, false);
                g.setColor(WHITE);
                drawTextAt(g, getTableOffset(20, 0), x, textY, Graphics.TOP | Graphics.HCENTER, false);
                textY += fontHeight + 1;
                g.setColor(0);
                g.drawString("" + prizeMoney, x + 1, textY + 1, Graphics.TOP | Graphics.HCENTER);
                g.setColor(WHITE);
                g.drawString("" + prizeMoney, x, textY, Graphics.TOP | Graphics.HCENTER);
            }
            // Club rows show a tick box. Rows outside the scroll window return 10, so they take no
            // space.
            if (screen == 9) {
                int clubIndex = itemId - 10;
                int visible = (208 / (fontHeight + 1) - 3);
                int color = 0;

                if (itemId != 1 && clubIndex <= scrollOffset + visible) {
                    g.setGrayScale(color);
                    g.fillRect(centerX - 52, y + 2, 10, 10);
                    if (((clubMask >> clubIndex) & 1) == 1) {
                        g.drawImage(checkImage, centerX - 52, y + 2, Graphics.TOP | Graphics.LEFT);
                    }
                }
                if (clubIndex > scrollOffset + visible || clubIndex < scrollOffset) {
                    ret = 10;
                }
            }
            // Item ids 38..67 are wrapped help lines, index itemId - 38. The local scrollOffset
            // here is that line index, not the field.
            if (itemId >= 38 && itemId <= 67) {
                int scrollOffset = itemId - 38;
                int textOffset = 0;
                // The text start is the sum of earlier line lengths, each -1 counting one newline
                // byte.
                for (int i = 0; i < scrollOffset; i++) {
                    if (itemValues[i] == -1) {
                        textOffset++;
                    } else {
                        textOffset = textOffset + itemValues[i];
                    }
                }
                int visible = (208 / (fontHeight + 1) - 1);

                if (itemValues[scrollOffset] != -1) {
                    // The +2 skips the 16-bit length prefix of the string selected by helpTopic.
                    int textStart = textOffset + (getTableOffset(helpTopic, 0) + 2);
                    y = y - (fontHeight + 1);

                    // On the help screen selectedRow is the top visible line. Earlier lines return
                    // 10 and are neither drawn nor spaced.
                    if (y < visible * fontHeight + 1 && scrollOffset <= selectedRow + visible
                        && scrollOffset >= selectedRow) {
                        g.setColor(0);
                        drawBytes(g, menuData, textStart, itemValues[scrollOffset], 2, y + 1, Graphics.TOP | Graphics.LEFT, false);
                        g.setColor(WHITE);
                        drawBytes(g, menuData, textStart, itemValues[scrollOffset], 1, y, Graphics.TOP | Graphics.LEFT, false);
                    }
                }
                if (scrollOffset < selectedRow) {
                    ret = 10;
                } else {
                    ret = 2;
                }
            }
            // Items 29..32 are check boxes for option bits 4, 8, 16 and 32, the four purchases.
            if (itemId >= 29 && itemId <= 32) {
                int shift = maxLabelWidth >> 1;
                if ((optionFlags & (1 << (itemId - 29 + 2))) != 0) {
                    g.drawImage(checkImage, centerX + 5 - (shift + 3), y + 2, Graphics.TOP | Graphics.RIGHT);
                } else {
                    g.setGrayScale(0);
                    g.fillRect(centerX + 5 - 10 - (shift + 3), y + 2, 10, 10);
                }
                ret = 3;
            }
            // Continue items 3, 6 and 8 are hidden without a saved game in their slot, and
            // otherwise shown with label 5.
            if (itemId == 3) {
                if ((savedGames & 2) == 0) {
                    ret = 10;
                } else {
                    ret = 5;
                }
            }
            if (itemId == 6) {
                if ((savedGames & 4) == 0) {
                    ret = 10;
                } else {
                    ret = 5;
                }
            }
            if (itemId == 8) {
                if ((savedGames & 8) == 0) {
                    ret = 10;
                } else {
                    ret = 5;
                }
            }
            if (itemId == 5) {
                if ((savedGames & 16) == 0) {
                    ret = 4;
                } else {
                    ret = 5;
                }
            }
            return ret;
        }

        // Checks the option bit but takes no action.
        private void updateOptions(int value) {
            if (((optionFlags >> 1) & 1) == 0) {
            }
        }

        /**
         * Plays sound soundId unless sound is off (bit 1) or the slot is empty. A sound still
         * within its listed duration blocks the new one. Otherwise the old sound is stopped first.
         */
        private void playSound(int soundId) {
            if ((optionFlags & 1) != 0 || sounds[soundId] == null) {
                return;
            }
            // Times are compared as int milliseconds, the same truncation used when storing
            // soundStartTime.
            if (currentSound >= 0) {
                int elapsed = (int) System.currentTimeMillis() - soundStartTime;
                if (elapsed < soundDurations[currentSound]) {
                    return;
                }
                sounds[currentSound].stop();
            }
            sounds[soundId].play(1);
            soundStartTime = (int) System.currentTimeMillis();
            currentSound = soundId;
        }

        // +-----------------------------------+

        private void drawScene() {
            // Renders the course into backBuffer. The 3D view gets sky, gradient and perspective
            // layers, the map gets a green fill and flat layers, and both get the two guide
            // markers.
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

                // Forty rows below the top band step each colour channel up by one, to fake a sky
                // gradient.
                for (int i = 0; i < 40; i++) {
                    backGraphics.setColor(red, green, blue);
                    backGraphics.fillRect(0, i + 20, 176, 1);
                    ++red; // increasing R,G,B values
                    ++green;
                    ++blue;
                }

                backGraphics.setColor(0x197D19); // green ground
                backGraphics.fillRect(0, 104 - M, 176,
                        104 + M);

                backGraphics.setClip(0, (104 - (sky_height + M)),
                        176, sky_height);

                // the sky image holds 4 strips, each covering 64 of the 256 angle steps
                int arrayIndex = ((-(angle + viewAngle)) & 0xFF) >> 6;
                // The low 6 bits pick the scroll within a strip, 176 / 64 pixels per step. The
                // next strip is drawn to the right to fill the gap.
                int image_x_angle = (((-(angle + viewAngle)) & 0xFF) & 0x3F)
                        * 176 >> 6;
                backGraphics.drawImage(skyImage, -image_x_angle, 104 - (sky_height + M)
                        + (arrayIndex * -sky_height), g.TOP | g.LEFT);
                backGraphics.drawImage(skyImage, 176 - image_x_angle, 104 - (sky_height + M)
                        + (((arrayIndex + 1) & 3) * -sky_height), g.TOP | g.LEFT);

                backGraphics.setClip(0, 0, 176, 208);
                // The same layer order as loadHole's terrain passes, so what is seen matches what
                // getPixel reports.
                drawPerspectiveLayer(g, 0, fairwayColor);
                drawPerspectiveLayer(g, 1, greenColor);
                drawPerspectiveLayer(g, 4, sandColor);
                drawPerspectiveLayer(g, 6, waterColor);
                drawPerspectiveLayer(g, 5, greyAreaColor);
                drawPerspectiveLayer(g, 3, heavyRoughColor);
                drawPerspectiveLayer(g, 2, treeColor);
            } else // top down view
            {
                backGraphics.setColor(0x197D19); // green background
                backGraphics.fillRect(0, 0, 176, 208);

                drawFlatLayer(g, 0, fairwayColor);
                drawFlatLayer(g, 1, greenColor);
                drawFlatLayer(g, 4, sandColor);
                drawFlatLayer(g, 6, waterColor);
                drawFlatLayer(g, 5, greyAreaColor);
                drawFlatLayer(g, 3, heavyRoughColor);
                drawFlatLayer(g, 2, treeColor);
            }

            // The marker near the pin is a downward triangle drawn in black and then in yellow one
            // pixel smaller.
            if (guidePoints[2] != -1)
            {
                // projectedPoint is scratch space. projectPoint overwrites it, and projectedPoint[2]
                // afterwards is used as a size.
                projectedPoint[0] = guidePoints[2];
                projectedPoint[1] = 0;
                projectedPoint[2] = guidePoints[3];

                projectPoint(projectedPoint);

                int ring_size = (projectedPoint[2] + 6);
                int[] px = {projectedPoint[0], projectedPoint[0] - (ring_size >> 1) - 1,
                        projectedPoint[0] + (ring_size >> 1) + 2};
                int[] py = {projectedPoint[1] + 1, projectedPoint[1] - (ring_size >> 1) - 1,
                        projectedPoint[1] - (ring_size >> 1) - 1};
                backGraphics.setColor(0);
                drawPolygon(backGraphics, px, py, px.length, 1);
                int[] px2 = {projectedPoint[0], projectedPoint[0] - (ring_size >> 1),
                        projectedPoint[0] + (ring_size >> 1)};
                int[] py2 = {projectedPoint[1], projectedPoint[1] - (ring_size >> 1),
                        projectedPoint[1] - (ring_size >> 1)};
                backGraphics.setColor(0xFFFF00); // yellow flag
                drawPolygon(backGraphics, px2, py2, px2.length, 1);
            }
            // The marker from the tee search is drawn the same way, in cyan.
            if (guidePoints[0] != -1) {
                projectedPoint[0] = guidePoints[0];
                projectedPoint[1] = 0;
                projectedPoint[2] = guidePoints[1];

                projectPoint(projectedPoint);

                int ring_size = (projectedPoint[2] + 6);
                int[] px = {projectedPoint[0] - (ring_size >> 1) - 1, projectedPoint[0],
                        projectedPoint[0] + (ring_size >> 1) + 2};
                int[] py = {projectedPoint[1] - (ring_size >> 1) - 1, projectedPoint[1] + 1,
                        projectedPoint[1] - (ring_size >> 1) - 1};
                backGraphics.setColor(0);
                drawPolygon(backGraphics, px, py, px.length, 1);
                int[] px2 = {projectedPoint[0] - (ring_size >> 1), projectedPoint[0],
                        projectedPoint[0] + (ring_size >> 1)};
                int[] py2 = {projectedPoint[1] - (ring_size >> 1), projectedPoint[1],
                        projectedPoint[1] - (ring_size >> 1)};
                backGraphics.setColor(0x19FFF1); // cyan flag
                drawPolygon(backGraphics, px2, py2, px2.length, 1);
            }
        }

        // +-----------------------------------+

        private void drawShotLine(Graphics g) {
            // The shot line shows the selected club's carry. Tour purchases lengthen it as they
            // lengthen the shot.
            int modify = 100;
            if (gameMode == 4)
            {
                if ((optionFlags & 8) == 8)
                {
                    modify = 110; // +10%
                } else if ((optionFlags & 4) == 4)
                {
                    modify = 105; // +5%
                }
            }

            int shotLine = (clubDistances[players[activeBall]
                            [8 + (players[activeBall][4])]]
                                * modify / 100) * 222 >> 8; // * 222 / 256

            // The putter's distance is 0, so a fixed 52-unit line is drawn instead.
            if (shotLine == 0) {
                shotLine = 52;
            }

            if (viewMode == 1) {
                int[] sxs = {-3, -2, -7, 0, 7, 2, 3, 0};
                int[] szs = {7, 31, 28, 42, 28, 31, 7, 11};
                int[] spx = {0, 0, 0, 0, 0, 0, 0, 0};
                int[] spy = {0, 0, 0, 0, 0, 0, 0, 0};
                // The 3D arrow is rotated by camera yaw minus aim. It points along the aim
                // whatever way the camera faces.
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

                    int y = (rz * 128 >> 8) + (sy >> 16) - 30;
                    int depth = (rz * 221) >> 8;
                    int py;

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

                    // The upper arrow is the shadow's outline tilted up: length scaled by 240/256,
                    // lifted by 87/256 of it.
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
                int start_x = players[activeBall][1];
                int start_y = players[activeBall][3];
                // The map line is the ball plus the aim's sine and cosine times the carry in
                // units, then moved into the camera's pixels.
                int end_x = start_x
                        + sinTable[(aimAngle >> 16) & 0xFF] * shotLine;
                int end_y = start_y + sinTable[((aimAngle >> 16) + 64) & 0xFF]
                        * shotLine;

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

            // Set bits in holedMask hide the ball. Bit 1 is ball 0, and bit 2 is ball 1.
            if ((holedMask & 1) == 0) {
                // In 3D a dark shadow is drawn at ground level under the ball before the ball at
                // its height.
                if (viewMode == 1) // show shadow
                {
                    projectedPoint[0] = players[0][1];
                    projectedPoint[1] = 0;
                    projectedPoint[2] = players[0][3];

                    projectPoint(projectedPoint);

                    ring_size = projectedPoint[2];
                    g.setGrayScale(0);
                    g.fillArc(projectedPoint[0] - (ring_size >> 1), projectedPoint[1]
                            - (ring_size >> 1), ring_size, ring_size, 0,
                            360);
                }

                projectedPoint[0] = players[0][1];
                projectedPoint[1] = players[0][2];
                projectedPoint[2] = players[0][3];

                projectPoint(projectedPoint);

                ring_size = projectedPoint[2];

                g.setGrayScale(0xFF);
                g.fillArc(projectedPoint[0] - (ring_size >> 1), projectedPoint[1] - (ring_size >> 1), ring_size, ring_size, 0, 360);
            }

            if ((holedMask & 2) == 0) {
                // The second ball shows only in modes 2 and 3, once it is active or either score
                // for currentHole is non-zero.
                if ((gameMode == 2 || gameMode == 3) && (activeBall == 1
                        || strokes[0][currentHole] != 0
                        || strokes[1][currentHole] != 0)) {
                    if (viewMode == 1) // show shadow
                    {
                        projectedPoint[0] = players[1][1];
                        projectedPoint[1] = 0;
                        projectedPoint[2] = players[1][3];

                        projectPoint(projectedPoint);

                        ring_size = projectedPoint[2];
                        g.setGrayScale(0);
                        g.fillArc(projectedPoint[0] - (ring_size >> 1),
                                projectedPoint[1] - (ring_size >> 1), ring_size,
                                ring_size, 0, 360);
                    }

                    projectedPoint[0] = players[1][1];
                    projectedPoint[1] = players[1][2];
                    projectedPoint[2] = players[1][3];

                    projectPoint(projectedPoint);

                    ring_size = projectedPoint[2];
                    g.setColor(RED);
                    g.fillArc(projectedPoint[0] - (ring_size >> 1), projectedPoint[1]
                            - (ring_size >> 1), ring_size, ring_size, 0, 360);
                }
            }
        }

        // +-----------------------------------+

        private void drawBallPath(Graphics g) {
            // The meter is drawn at the ball's screen position.
            projectedPoint[0] = players[activeBall][1];
            projectedPoint[1] = players[activeBall][2];
            projectedPoint[2] = players[activeBall][3];

            projectPoint(projectedPoint);

            // While the ball is in phase 1 the meter moves once per paint, so meter speed follows
            // the frame rate: clubs use updateSwing and the putter uses updateSwingPower.
            if (players[activeBall][8 + (players[activeBall][4])] != 18) {
                if (players[activeBall][0] == 1)
                    updateSwing(1024);

                drawAimGuide(g, power, maxPower, aimAngle >> 16, projectedPoint[0],
                        projectedPoint[1]);
            } else {
                if (players[activeBall][0] == 1)
                    updateSwingPower(96);

                drawFlag(g, aimAngle >> 16, power, projectedPoint[0], projectedPoint[1]);
            }
        }

        // +-----------------------------------+

        private void drawScene(Graphics g) {
            // The camera is recomputed only once per cameraDirty change.
            if (cameraDirty != 0) {
                updateCamera();
                cameraDirty = 0;
            }

            if (needsRedraw) {
                drawScene();
                needsRedraw = false;
            }

            g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);

            drawPinMarker(g);

            // The shot line shows only while aiming, and in mode 2 only on ball 0's turn.
            if (players[activeBall][0] == 0
                    && menuState != 1 && menuState != 5
                    && (gameMode != 2 || gameMode == 2 && activeBall == 0))
                drawShotLine(g);

            // In shot setup the ball markers are hidden, except when putting.
            if (menuState != 1 || players[activeBall][8
                        + (players[activeBall][4])] == 18) {
                drawBallMarkers(g);
            }

            int offset = 4 + 2;

            g.setColor(0x4a); // dark blue bar
            g.fillRoundRect(2, 2, 172, 19, 5, 5);
            g.setGrayScale(255);
            g.drawRoundRect(2, 2, 172, 19, 5, 5);
            g.setFont(buttonFont);
            // The flag distance is ball[6] in yards, or * 91 / 100 in metres.
            if ((optionFlags & 128) != 0) { // display flag yds/meters
                g.drawString("Flag " + String
                        .valueOf(players[activeBall][6] * 91 / 100)
                        + " m", 10, offset, g.TOP | g.LEFT);
            } else {
                g.drawString("Flag " + String
                        .valueOf(players[activeBall][6]) + " yds", 10,
                        offset, g.TOP | g.LEFT);
            }

            drawAimIndicator(g, offset);

            // Only penaltyKind 0 to 2 shows a penalty message. Any other value draws nothing.
            switch (penaltyKind) {
                case (0): // water hazard
                    g.setColor(RED);
                    g.drawString("Water Hazard", 88,
                            104, g.BOTTOM | g.HCENTER);
                    g.drawString("1 Shot Penalty", 88,
                            109, g.TOP | g.HCENTER);
                    break;

                case (1): // out of bounds
                    g.setColor(RED);
                    g.drawString("Out of Bounds", 88,
                            104, g.BOTTOM | g.HCENTER);
                    g.drawString("1 Shot Penalty", 88,
                            109, g.TOP | g.HCENTER);
                    break;

                case (2): // lost ball
                    g.setColor(RED);
                    g.drawString("Lost Ball", 88,
                            104, g.BOTTOM | g.HCENTER);
                    g.drawString("1 Shot Penalty", 88,
                            109, g.TOP | g.HCENTER);
                    break;

                default:
                    break;

            }
        }


        // Runs one frame of the game's state machine and draws it.
        private void drawFrame(Graphics g) {
          painting = true;

          // State 0 shows the first logo for 2 seconds, then loads the title and background
          // images.
          if (gameState == 0) {
            g.drawImage(logoImage,0,0,Graphics.TOP | Graphics.LEFT);

            if ((int)System.currentTimeMillis()-frameTimer2 > 2000) {
              logoImage = null;
              System.gc();

              try {
                golfLogo = Image.createImage("/golf.png");
                backgroundImage = Image.createImage("/bg.png");
              } catch(Exception e) { }

              frameTimer2 = (int)System.currentTimeMillis();
              gameState = 1;
            }
          } else if (gameState == 1) {
            // State 1 shows the title for 2 seconds, then loads images, tables and menu data and
            // opens menu screen 0.
            drawBackground(g);

            g.drawImage(golfLogo,88,104,Graphics.VCENTER | Graphics.HCENTER);

            if ((int)System.currentTimeMillis()-frameTimer2 > 2000) {
              golfLogo = null;
              System.gc();

              // loadImages builds sinTable and atanTable, which all play code needs, so the menu
              // cannot start before this.
              loadImages();
              loadResources();
              setScreen(0);

              needsRedraw = true;

              frameTimer2 = (int)System.currentTimeMillis();
              gameState = 2;
            }
          } else if (gameState == 2) {
            // One frame passes before the menu loop.
            gameState = 3;
          } else if (gameState == 3) {
            // The menu handles the key first, so the paint shows its effect. keyState is cleared
            // every frame in the menu.
            handleInput(keyState);
            paintMenu(g);
            keyState = 0;

          } else if (gameState == 4) {
            // Loading is shown for one frame. The slow work in nextState then runs on the next
            // frame with the text already visible.
            drawBackground(g);

            g.setFont(labelFont);
            g.setColor(WHITE);
            g.drawString("Loading",88,104,Graphics.BOTTOM | Graphics.HCENTER);

            // The state to run after the Loading frame.
            gameState = nextState;
          } else if (gameState == 5) {
            // Loads the slot for the chosen mode. A cleared slot bit gives shared data only.
            loadGame(gameMode);
            gameState = 6;
          } else if (gameState == 6) {
            // Marks this mode's slot as holding a game, then loads the hole and turns the 3D
            // camera to face the aim.
            savedGames |= (1 << gameMode);
            loadHole(currentHole);
            angle = (aimAngle >> 16);
            gameState = 11;
          } else if (gameState == 7) {
            // The game is saved first, then strokes and concessions are reset, so the saved slot
            // keeps the finished round's figures.
            saveGame(gameMode);

            // Resets both players' strokes and concededBy for all 18 holes after the save.
            for (int i = 0; i < 18; i++) {
              strokes[0][i] = 0;
              strokes[1][i] = 0;
              concededBy[i] = 2;
            }

            roundComplete = 0;
            gameMode = 0;
            currentHole = 0;
            gameState = 3;
            setScreen(0);
            needsRedraw = true;

          } else if (gameState == 8) {
            // On the computer's turn in mode 2 the player's input is ignored, and the shot is
            // planned once.
            if (gameMode == 2 && activeBall == 1) {
              if (planPending == 1) {
                planShot(2);
                planPending = 0;
              }
            } else {

        // Aiming

              if (menuState == 0) {
                // Confirm enters shot setup with the map view forced and saved, and maxPower
                // unset.
                if ((keyState & (1024 | 16)) != 0) {
                  maxPower = -1;
                  menuState = 1;
                  selectedRow = 1;
                  // savedViewMode keeps the view so that Back, the swing and the next turn can restore it.
                  savedViewMode = viewMode;
                  viewMode = 0;
                  updateCamera();
                  cameraDirty = 1;
                  needsRedraw = true;
                  keyState = 0;
                }
                // Back opens the in-play menu.
                if ((keyState & 32) != 0) {
                  menuState = 2;
                  selectedRow = 0;
                  menuSize = 5;
                  keyState = 0;
                  needsRedraw = true;
                }
                if (viewMode == 1) {
                  // Keys 1 and 3 turn the 3D camera by 16 table steps, and up points it back along
                  // the aim.
                  if ((keyState & (256 | 512)) != 0) {
                    if ((keyState & 256) != 0) {
                      angle += 16;
                      if (angle > 255) { angle -= 256; }
                    }
                    if ((keyState & 512) != 0) {
                      angle -= 16;
                      if (angle < 0) { angle += 256; }
                    }
                    keyState = 0;
                    needsRedraw = true;

                  }
                  if ((keyState & 4) != 0) {
                    keyState = 0;
                    angle = aimAngle >> 16;
                    needsRedraw = true;
                  }
                }

                // keyState stays set until keyReleased, so a held key turns the aim every frame.
                // In the map left and up add while right and down subtract. In 3D only left and
                // right aim.
                int leftKey = (viewMode == 1) ? 2 : 10;
                if ((keyState & leftKey) != 0) { aimAngle -= 32768; }
                int rightKey = (viewMode == 1) ? 1 : 5;
                if ((keyState & rightKey) != 0) { aimAngle += 32768; }
              }

        // Shot setup

              if (menuState == 1) {
                // In shot setup selectedRow selects one of three slots and wraps within 0..2.
                if ((keyState & 1) != 0) {
                  keyState = 0;
                  selectedRow--;
                  if (selectedRow < 0) { selectedRow = 2; }
                }
                if ((keyState & 2) != 0) {
                  keyState = 0;
                  selectedRow++;
                  if (selectedRow > 2) { selectedRow = 0; }
                }

                // Confirm moves to ready to swing.
                if ((keyState & (1024 | 16)) != 0) { keyState = 0; menuState = 3; }
                // Back returns to aiming and restores the saved view.
                if ((keyState & 32) != 0) {
                  keyState = 0;
                  menuState = 0;
                  viewMode = savedViewMode;
                  updateCamera();
                  cameraDirty = 1;
                  needsRedraw = true;
                }

                // Row 0 changes the club with up and down, and row 2 changes the strike point. Row
                // 1 shows the lie and takes no keys.
                if (selectedRow == 0) {
                  if ((keyState & 4) != 0) { keyState = 0; prevClub(activeBall); }
                  if ((keyState & 8) != 0) { keyState = 0; nextClub(activeBall); }
                } else if (selectedRow == 2) {
                  if ((keyState & 4) != 0) {
                    keyState = 0;
                    // The strike point cycles through 0..8, the index into strikeSpin and
                    // strikeBounce.
                    strikePoint++;
                    if (strikePoint > 8) {
                      strikePoint = 0;
                    }
                  }
                  if ((keyState & 8) != 0) {
                    keyState = 0;
                    strikePoint--;
                    if (strikePoint < 0) {
                      strikePoint = 8;
                    }
                  }

                  // strikePoint 0..8 maps onto a 3x3 grid: 0 is the centre (0,0), 4 is (1,1) and 5 is
                  // (-1,-1). The offsets move the crosshair drawn below by a quarter of the icon size.
                  if (strikePoint == 7 || strikePoint == 6 || strikePoint == 5)  { strikeDx = -1; }
                  if (strikePoint == 1 || strikePoint == 0 || strikePoint == 8)  { strikeDx = 0; }
                  if (strikePoint == 4 || strikePoint == 3 || strikePoint == 2)  { strikeDx = 1; }
                  if (strikePoint == 4 || strikePoint == 1 || strikePoint == 7)  { strikeDy = 1; }
                  if (strikePoint == 3 || strikePoint == 0 || strikePoint == 6)  { strikeDy = 0; }
                  if (strikePoint == 2 || strikePoint == 8 || strikePoint == 5)  { strikeDy = -1; }
                }

                // All keys are used up in shot setup, so one press moves by one.
                keyState = 0;
              }

        // Menu

              if (menuState == 2) {
                // Back closes the menu. Up and down move the selection over the menuSize rows
                // built by the draw code.
                if ((keyState & 32) != 0) {
                  keyState = 0;
                  menuState = 0;
                }

                if ((keyState & 4) != 0) {
                  selectedRow--;
                  if (selectedRow < 0) { selectedRow = menuSize - 1; }
                }
                if ((keyState & 8) != 0) {
                  selectedRow++;
                  if (selectedRow > menuSize - 1) { selectedRow = 0; }
                }

                if ((keyState & (1024 | 16)) != 0) {
                  // Items 0 and 5 switch views, and switching to 3D faces the camera along the
                  // aim.
                  if ((menuItems[selectedRow] == 0 || menuItems[selectedRow] == 5) && (keyState & (1024 | 16)) != 0) {
                    viewMode ^= 1;
                    updateCamera();
                    if (viewMode == 1) { angle = aimAngle >> 16; }
                    cameraDirty = 1;
                    needsRedraw = true;
                    menuState = 0;
                    keyState = 0;
                  }
                  // The zoom toggle only works in the map view. The 3D view omits the item.
                  if ((menuItems[selectedRow] == 1 || menuItems[selectedRow] == 6) && viewMode == 0) {
                    aimMode = 1 - aimMode;
                    updateCamera();
                    cameraDirty = 1;
                    menuState = 0;
                    needsRedraw = true;
                  }
                  if (menuItems[selectedRow] == 2) {
                    // currentHole is 0-based, so index 9 and above opens the page starting at hole
                    // 10.
                    if (currentHole > 8) {
                      pageStart = 10;
                    } else {
                      pageStart = 1;
                    }
                    gameState = 12;
                  }

                  if (menuItems[selectedRow] == 3) {
                    playSound(2);

                    // The active ball concedes. The hole ends through state 10 after a 40-frame
                    // pause.
                    concededBy[currentHole] = activeBall;
                    frameTimer2 = 40;
                    gameState = 10;
                  }

                  // Exit goes through Loading to state 7, which saves and returns to the main
                  // menu.
                  if (menuItems[selectedRow] == 4) { nextState = 7; gameState = 4; }
                }

                keyState = 0;
              }

        // Ready to swing

              if (menuState == 3) {
                // Ready: back returns to setup, confirm starts the meter, and the aim keys still
                // turn the aim, using the same masks as the map view.
                if ((keyState & 32) != 0) { menuState = 1; keyState = 0; }
                if ((keyState & (1024 | 16)) != 0) {
                  advanceSwingState();

                  // players[b][0] is the ball phase: 0 at rest, 1 while swinging, 2 in flight. Phase
                  // 2 drives the animation below.
                  players[activeBall][0] = 1;
                  menuState = 4;
                  keyState = 0;
                }
                // The keys are not cleared here, so holding a key keeps turning.
                if ((keyState & 10) != 0) { aimAngle -= 32768; }
                if ((keyState & 5) != 0) { aimAngle += 32768; }
              }

        // Swing

              if (menuState == 4) {
                // Each confirm advances the swing: the first captures maxPower, the second stops
                // the falling meter.
                if ((keyState & (1024 | 16)) != 0) { keyState = 0; advanceSwingState(); }
                if (swingState == 4) {
                  keyState = 0;

                  // The selected club is players[b][8 + players[b][4]]. A value of 18 takes the
                  // startPutt path and hides the distance label.
                  if (players[activeBall][8 + players[activeBall][4]] != 18) {
                    playSound(0);

                    ballPosX = players[activeBall][1];
                    ballHeight = 0;
                    ballPosZ = players[activeBall][3];

                    launchShot(players[activeBall][8 + players[activeBall][4]],strikePoint,players[activeBall][5]);
                    animFrame = 0;
                    players[activeBall][0] = 2;
                  } else {
                    playSound(4);

                    ballPosX = players[activeBall][1];
                    ballHeight = 0;
                    ballPosZ = players[activeBall][3];

                    startPutt(maxPower);
                    animFrame = 0;
                    players[activeBall][0] = 2;
                  }

                  if (viewMode != savedViewMode) {
                    viewMode = savedViewMode;
                    updateCamera();
                    cameraDirty = 1;
                    needsRedraw = true;
                  }
                  // State 5 takes no keys. The replay below runs from players[activeBall][0] == 2.
                  menuState = 5;
                }
              }

        // Ball in motion

              if (menuState == 5) {

              }
            }

            // The replay moves the ball to the next flightPath frame each paint. At the end the
            // shot is scored and the turn set up.
            if (players[activeBall][0] == 2) {
              animFrame++;
              // When the animation ends, the ball is left on the last sampled point. The index is held
              // at animLength - 1 so the flightPath reads stay in range.
              if (animFrame >= animLength) {
                resetSwing();
                animFrame = animLength - 1;
                players[activeBall][1] = flightPath[0][animFrame];
                players[activeBall][2] = flightPath[1][animFrame];
                players[activeBall][3] = flightPath[2][animFrame];

                power = 15360;
                maxPower = -1;
                players[activeBall][0] = 0;
                strikeDy = 0;
                strikeDx = 0;
                strikePoint = 0;

                // Every shot counts one stroke, and a penalty adds a second one.
                strokes[activeBall][currentHole]++;

                int terrain = getPixel(players[activeBall][1],players[activeBall][3]);
                // Water (7) drops the ball at the last dry point. Out of bounds (8) and off the
                // map (9) return it to the shot's start.
                if (terrain == 7 || terrain == 8 || terrain == 9) {
                  playSound(5);

                  updateOptions(0);
                  strokes[activeBall][currentHole]++;

                  // penaltyKind picks the message drawScene(Graphics) shows during the 40-frame
                  // pause.
                  if (terrain == 7) {
                    penaltyKind = 0;
                    ballAnimState = 9;
                    players[activeBall][1] = lastDryX;
                    players[activeBall][3] = lastDryZ;
                  } else if (terrain == 8) {
                    penaltyKind = 1;
                    ballAnimState = 10;
                    players[activeBall][1] = shotStartX;
                    players[activeBall][3] = shotStartZ;
                  } else {
                    penaltyKind = 2;
                    ballAnimState = 11;
                    players[activeBall][1] = shotStartX;
                    players[activeBall][3] = shotStartZ;
                  }
                }

                int needSound = 0;

                // If the ball is not holed, the next turn is prepared: lie, aim at the pin, club,
                // camera, then a 40-frame pause in state 9.
                if (ballAnimState != 8) {
                  updateCamera();
                  aimAngle = terrainAt(players[activeBall][1],players[activeBall][3]) << 16;
                  players[activeBall][5] = getPixel(players[activeBall][1],players[activeBall][3]);
                  chooseClub(activeBall);
                  angle = (aimAngle >> 16);
                  cameraDirty = 1;
                  needsRedraw = true;
                  frameTimer2= 40;
                  gameState = 9;
                } else {
                  // The holed ball is hidden. In strokeplay the hole ends at once. In a match it
                  // ends only when both are in, or when the test below decides it.
                  holedMask |= (1 << activeBall);

                  // Strokeplay sounds: cheer under par, applause on the last hole, otherwise the
                  // hole sound.
                  if (gameMode == 1 || gameMode == 4) {
                  if (strokes[0][currentHole] < parTable[currentHole]) {
                    playSound(2);
                  } else if (currentHole == 17) {
                    playSound(3);
                  } else {
                    playSound(1);
                  }
                  } else {
                  needSound = 1;
                  }

                  // The match hole ends when both balls are holed. Otherwise play passes to the
                  // other ball.
                  if ((gameMode == 1 || gameMode == 4) || holedMask == 3) {
                  frameTimer2 = 40;
                  gameState = 10;
                  } else {
                  frameTimer2 = 40;
                  gameState = 9;
                  }
                }

                // Once one ball is in, the match hole ends if the other cannot win. If the strokes
                // are equal, the ball still out is charged the stroke it would need.
                int leader = -1;
                if (holedMask == 1) { leader = 0; } else if (holedMask == 2) { leader = 1; }
                if (leader >= 0 && (gameMode == 2 || gameMode == 3)) {
                if (strokes[leader][currentHole] <= strokes[leader ^ 1][currentHole]) {
                  if (strokes[leader][currentHole] == strokes[leader ^ 1][currentHole]) {
                    strokes[leader ^ 1][currentHole]++;
                  }

                    frameTimer2 = 40;
                    gameState = 10;
                }
                }

                // A match hole with a winner gets the cheer. A halved or undecided one gets the
                // hole sound.
                if (gameState == 10 && (gameMode == 2 || gameMode == 3)
                    && strokes[0][currentHole] != strokes[1][currentHole]) {
                  playSound(2);
                } else if (needSound != 0) {
                  playSound(1);
                }
              } else {
                players[activeBall][1] = flightPath[0][animFrame];
                players[activeBall][2] = flightPath[1][animFrame];
                players[activeBall][3] = flightPath[2][animFrame];
              }
            }

            // The course is drawn after the state updates, so the frame shows this frame's ball
            // position.
            drawScene(g);

            // The control bar and panels are hidden during the computer's turn in mode 2.
            if (gameMode != 2 || activeBall != 1) {
            if (menuState == 0) {
              g.setGrayScale(255);
              g.setFont(buttonFont);
              int bottomOffset = 15;

              g.drawString("Shot",4,208 - bottomOffset,Graphics.LEFT | Graphics.TOP);
              g.drawString("Menu",172,208 - bottomOffset,Graphics.RIGHT | Graphics.TOP);

              // In a match the centre badge shows who plays, flanked by ball 0's strokes in black
              // and ball 1's in red.
              if (gameMode == 2 || gameMode == 3) {
              g.setColor(WHITE);
              g.fillRoundRect(79,207 - bottomOffset,17,bottomOffset + 2,5,5);

              if (activeBall == 1) {
                g.setColor(RED);
                g.drawString("2P",88,208 - bottomOffset,Graphics.HCENTER | Graphics.TOP);
              } else {
                g.setColor(0);
                g.drawString("1P",88,208 - bottomOffset,Graphics.HCENTER | Graphics.TOP);
              }

              g.setColor(WHITE);
              g.fillRoundRect(59,207 - bottomOffset,17,bottomOffset + 2,5,5);
              g.setColor(0);
              g.drawString("" + strokes[0][currentHole],68,208 - bottomOffset,Graphics.HCENTER | Graphics.TOP);

              g.setColor(RED);
              g.fillRoundRect(99,207 - bottomOffset,17,bottomOffset + 2,5,5);
              g.setColor(WHITE);
              g.drawString("" + strokes[1][currentHole],108,208 - bottomOffset,Graphics.HCENTER | Graphics.TOP);
              }

              // Strokeplay shows one stroke badge in the centre.
              if (gameMode == 1 || gameMode == 4) {
                g.setColor(WHITE);
                g.fillRoundRect(79,207 - bottomOffset,17,bottomOffset + 2,5,5);
                g.setColor(0);
                g.drawString("" + strokes[0][currentHole],88,208 - bottomOffset,Graphics.HCENTER | Graphics.TOP);
              }
            }

            // The setup panel has three slots: the club icon and label, the lie icon, and the ball
            // with the strike crosshair. The red frame marks selectedRow.
            if (menuState == 1) {
              drawBallPath(g);

              projectedPoint[0] = players[activeBall][1];
              projectedPoint[1] = players[activeBall][2];
              projectedPoint[2] = players[activeBall][3];

              projectPoint(projectedPoint);

              int bottomOffset = 15;
              g.setGrayScale(255);
              g.setFont(buttonFont);

              g.setClip(0,0,176,208);
              g.drawString("Back",172,208 - bottomOffset,Graphics.RIGHT | Graphics.TOP);
              g.drawString("Shot",4,208 - bottomOffset,Graphics.LEFT | Graphics.TOP);

              int width = ballImage.getWidth();
              int height = ballImage.getHeight();

              // leftMargin splits the spare width into four gaps around three slots of width + 2.
              int leftMargin = (176 - (width + 2) * 3) / 4;
              int topY = (208 - bottomOffset) - height - 6;

              int slotX = leftMargin;
              if (selectedRow == 0) { slotX = leftMargin - 2; }
              if (selectedRow == 1) { slotX = (leftMargin - 2) + (width + 2) + leftMargin + 1; }
              if (selectedRow == 2) { slotX = (leftMargin - 2) + (width + 2) + (width + 2) + leftMargin + 1 + leftMargin + 1; }

              g.setColor(RED);
              g.fillRect(slotX,topY,width + 6,height + 6);
              g.setGrayScale(255);
              g.fillRect(leftMargin,topY + 2,width + 2,height + 2);
              g.fillRect(leftMargin + (width + 2) + leftMargin + 1,topY + 2,width + 2,height + 2);
              g.fillRect(leftMargin + (width + 2) + (width + 2) + leftMargin + 1 + leftMargin + 1,topY + 2,width + 2,height + 2);

              g.drawImage(ballImage,leftMargin + (width + 2) + (width + 2) + leftMargin + 1 + leftMargin + 1 + 1,topY + 3,Graphics.LEFT | Graphics.TOP);

              g.setClip(leftMargin + (width + 2) + leftMargin + 1 + 1,topY + 3,width,height);
              // lieIcons is a horizontal strip of frames. The clip shows one frame, chosen by
              // players[b][5] times width.
              g.drawImage(lieIcons,(leftMargin + (width + 2) + leftMargin + 1 + 1) - (players[activeBall][5]) * width,topY + 3,Graphics.LEFT | Graphics.TOP);

              int itemIndex = players[activeBall][8 + players[activeBall][4]];
              int starCount = 0;

              // The club icon frame by id: 0..4 frame 0, 5..13 frame 1, 14..17 frame 2, 18 frame
              // 3.
              if (itemIndex > 4) { starCount++; }
              if (itemIndex > 13) { starCount++; }
              if (itemIndex > 17) { starCount++; }

              g.setGrayScale(255);
              g.setClip(leftMargin + 1,topY + 3,width,height);
              g.drawImage(clubIcons,leftMargin + 1 - starCount * width,topY + 3,Graphics.LEFT | Graphics.TOP);

              g.drawString(clubLabels[itemIndex],leftMargin + 3,topY + 3 + height - 15,Graphics.LEFT | Graphics.TOP);
              g.setClip(0,0,176,208);

              g.setColor(15728640);

              // The putter has no distance label. Other clubs show their carry above the ball,
              // with a wider box for three digits.
              if (players[activeBall][8 + players[activeBall][4]] != 18) {
                int percent = 100;

                if (gameMode == 4) {
                  if ((optionFlags & 8) == 8) {
                    percent = 110;
                  } else if ((optionFlags & 4) == 4) {
                    percent = 105;
                  }
                }

                int distance = (clubDistances[players[activeBall][8 + players[activeBall][4]]] * percent) / 100;
                if ((optionFlags & 128) != 0) { distance = (distance * 91) / 100; }

                if (distance > 99) {
                  g.setGrayScale(0);
                  g.fillRect(projectedPoint[0] - 11,projectedPoint[1] - 5,buttonFont.stringWidth("888") + 1,15);

                  g.setGrayScale(255);
                  g.drawString("" + distance,projectedPoint[0] - 10,projectedPoint[1] - 4,Graphics.LEFT | Graphics.TOP);
                } else {
                  g.setGrayScale(0);
                  g.fillRect(projectedPoint[0] - 7,projectedPoint[1] - 5,buttonFont.stringWidth("88") + 1,15);

                  g.setGrayScale(255);
                  g.drawString("" + distance,projectedPoint[0] - 6,projectedPoint[1] - 4,Graphics.LEFT | Graphics.TOP);
                }
              }

              // The crosshair starts at the ball icon's centre and moves a quarter of the icon per
              // strike offset.
              int centerX = (leftMargin + leftMargin + leftMargin + 3) + (width + 2) + (width + 2) + (width >> 1);
              int centerY = (topY + 3) + (height >> 1);

              width = width >> 2;
              height = height >> 2;

              g.setColor(0);
              g.fillRect(centerX - strikeDx * width - 4,centerY - strikeDy * height - 1,8,2);
              g.fillRect(centerX - strikeDx * width - 1,centerY - strikeDy * height - 4,2,8);
              g.fillRect(centerX - strikeDx * width - 2,centerY - strikeDy * height - 2,4,4);
            }

            if (menuState == 2) {
              int row = 0;

              g.setGrayScale(255);
              g.setFont(buttonFont);
              int bottomOffset = 15;
              g.drawString("Select",4,208 - bottomOffset,Graphics.LEFT | Graphics.TOP);
              g.drawString("Back",172,208 - bottomOffset,Graphics.RIGHT | Graphics.TOP);

              g.setFont(labelFont);
              int lineHeight = labelFont.getHeight();
              // The menu is rebuilt each frame. Zoom is dropped in 3D or at close zoom, Concede in
              // strokeplay, and View and Zoom switch to labels 5 and 6 when active.
              for (int i = 0; i < 5; i++) { menuItems[i] = -1; }

              row = 0;
              for (int i = 0; i < 5; i++) {
                if (i == 1 && (viewMode == 1 || scale == closeZoom)) { continue; }
                if (i == 3 && gameMode == 1) { continue; }
                if (i == 3 && gameMode == 4) { continue; }
                if (viewMode == 1 && i == 0) { menuItems[row] = i + 5; }
                else if (aimMode == 1 && i == 1) { menuItems[row] = i + 5; }
                else { menuItems[row] = i; }

                row++;
              }
              menuSize = row;

              // Five lines are centred vertically, even when fewer are shown.
              row = (208 - lineHeight * 5) / 2;
              for (int i = 0; i < 5; i++) {
                if (menuItems[i] < 0) { continue; }

                g.setColor(0);
                g.drawString(menuLabels[menuItems[i]],89,row + 1,Graphics.HCENTER | Graphics.TOP);
                // Rows are packed from 0, so selectedRow works as a row index here.
                if (selectedRow == i) {
                  g.setColor(16654368);
                } else {
                  g.setGrayScale(255);
                }
                g.drawString(menuLabels[menuItems[i]],88,row,Graphics.HCENTER | Graphics.TOP);

                row += lineHeight;
              }
            }

            if (menuState == 3) {
              drawBallPath(g);

              if (players[activeBall][0] == 0) {
                g.setGrayScale(255);
                g.setFont(buttonFont);
                int bottomOffset = 15;
                if (gameMode != 2 || activeBall != 1) {
                g.drawString("Start",4,208 - bottomOffset,Graphics.LEFT | Graphics.TOP);
                g.drawString("Back",172,208 - bottomOffset,Graphics.RIGHT | Graphics.TOP);
                }
              }
            }

            if (menuState == 4) {
              drawBallPath(g);
            }

            if (menuState == 5) {

            }
            }
          } else if (gameState == 9) {
            // State 9 shows the course for 40 frames, then sets up the next turn.
            if (frameTimer2 > 0) { drawScene(g); frameTimer2--; }
            else {
              viewMode = savedViewMode;
              penaltyKind = 10;

              if (gameMode == 2 || gameMode == 3) {
              // In a match the ball farther from the pin plays next. A ball that has holed out
              // always hands over.
              int oldPlayer = activeBall;
              int other = (oldPlayer + 1) & 1;

              // Offsets are in 1/16 units and the squares are shifted right by 10, so the sums fit
              // an int.
              int dx = (targetX - players[oldPlayer][1]) >> 12;
              int dz = (targetY - players[oldPlayer][3]) >> 12;
              int otherDx = (targetX - players[other][1]) >> 12;
              int otherDz = (targetY - players[other][3]) >> 12;

              // The player farther from the hole plays next; a player who has holed out always hands over.
              if ((holedMask == 0 && (((otherDx * otherDx) >> 10) + ((otherDz * otherDz) >> 10) > ((dx * dx) >> 10) + ((dz * dz) >> 10)))
              || (holedMask & (1 << oldPlayer)) != 0) {
                activeBall = other;
              }

              // planPending lets planShot run once per computer turn.
              if (gameMode == 2 && activeBall == 1) {
                planPending = 1;
              }
              }

              // The next turn starts aiming at the pin, with a lie, club and camera for the player
              // now to play.
              updateCamera();
              aimAngle = terrainAt(players[activeBall][1],players[activeBall][3]) << 16;
              players[activeBall][5] = getPixel(players[activeBall][1],players[activeBall][3]);
              chooseClub(activeBall);
              angle = (aimAngle >> 16);
              cameraDirty = 1;
              needsRedraw = true;
              menuState = 0;
              ballAnimState = 7;
              gameState = 8;
            }
          } else if (gameState == 10) {
            // State 10 pauses for 40 frames, then moves to the next hole or ends the round.
            if (frameTimer2 > 0) { drawScene(g); frameTimer2--; }
            else {
              // nextHole is capped at 17. computeScoreDiff then counts holes 0..currentHole.
              int nextHole = currentHole + 1;
              if (nextHole > 17) { nextHole = 17; }

              int diff = computeScoreDiff(nextHole);
              if (diff < 0) { diff = -diff; }

              // In match modes the round also ends early once currentHole plus the absolute
              // difference reaches 18. For example, at hole index 14 a difference of 4 gives 18 and
              // ends it.
              if (currentHole == 17 || ((gameMode == 2 || gameMode == 3) && currentHole + diff >= 18)) {
                currentHole = 17;
                roundComplete = 1;
                if (gameMode == 2 || gameMode == 3) {
                  gameState = 13;
                } else {
                  gameState = 12;
                }
              } else {
                currentHole++;
                freshGame = 1;
                roundComplete = 0;
                angle = (aimAngle >> 16);
                // Progress is saved before the next hole loads through Loading and state 6.
                saveGame(gameMode);
                nextState = 6;
                gameState = 4;
              }
            }
          } else if (gameState == 11) {
            drawHoleInfo(g);

            if ((keyState & (32 | 1024 | 16)) != 0) {
              keyState = 0;

              cameraDirty = 1;
              needsRedraw = true;
              gameState = 8;
            }
          } else if (gameState == 12) {
            drawScoreboard(g);

            if ((keyState & 32) != 0) {
              keyState = 0;

              // roundComplete is set to 1 when the round is over, so leaving the scoreboard goes on to
              // results or to the reset.
              if (roundComplete == 1) {
                if (gameMode == 2 || gameMode == 3) {
                  nextState = 7;
                  gameState = 4;
                } else {
                  gameState = 13;
                }
              } else {
                menuState = 0;
                gameState = 8;
              }
            }

            if ((keyState & (1024 | 16)) != 0) {
              if (pageStart == 1) {
                pageStart = 10;
              } else {
                pageStart = 1;
              }

              keyState = 0;
            }
           } else if (gameState == 13) {
            drawResults(g);

            if ((keyState & (32 | 1024 | 16)) != 0) {
              keyState = 0;

              if (gameMode != 4) {
                savedGames &= ~(1 << gameMode);
              } else {
                newTourRound = 1;
              }

              if (gameMode == 2 || gameMode == 3) {
                gameState = 12;
              } else {
                // Integer division, so prize money of 7,500,000 gives 2 points. The victory screen
                // needs mode 4, tourLevel 2 and a new best.
                int points = prizeMoney / 3000000;

                if (gameMode == 4 && tourLevel == 2 && points > majors) {
                  majors = points;
                  gameState = 14;
                } else {
                  nextState = 7;
                  gameState = 4;
                }
              }
            }
          } else if (gameState == 14) {
            drawVictory(g);

            if ((keyState & (32 | 1024 | 16)) != 0) {
              keyState = 0;
              nextState = 7;
              gameState = 4;
            }
          }

          painting = false;
        }

        public synchronized void startThread() {
            if (gameThread == null) {
                gameThread = new Thread(this);
                gameThread.start();
            }
        }

        /**
         * Clearing the field is the only stop signal; each loop runs while the volatile field still
         * holds its own thread, so a loop started again by showNotify replaces the old one.
         */
        public synchronized void stopThread() {
            gameThread = null;
        }

        public void run() {
            while (gameThread == Thread.currentThread()) {
                try {
                    // The meters, pauses and flight count frames, so frames keep about the phone's
                    // pace of 15 a second instead of as many as the host can draw
                    Thread.sleep(66);
                } catch (Exception e) {
                }
                if (!isShown()) {
                    if (gameState == 3) {
                        needsRedraw = true;
                    }
                }
                repaint();
                serviceRepaints();
            }
        }

        public void hideNotify() {
            stopThread();
        }

        public void showNotify() {
            startThread();
            if (gameState == 3) {
                needsRedraw = true;
            }
        }

        public void paint(Graphics g) {
            if (ready) {
                drawFrame(g);
            }
        }

        public void keyRepeated(int keyCode) {
        }

        public void keyReleased(int keyCode) {
            keyState = 0;
        }

        // maps raw key codes to the game's key bit flags
        public void keyPressed(int keyCode) {
            // Each press replaces keyState rather than OR-ing bits, and unlisted codes leave it
            // unchanged. -3 and KEY_NUM4 both give 1.
            if (keyCode == KEY_STAR)
                keyState = 64;
            if (keyCode == KEY_POUND)
                keyState = 128;

            if (keyCode == -3 || keyCode == KEY_NUM4)
                keyState = 1;
            if (keyCode == -4 || keyCode == KEY_NUM6)
                keyState = 2;
            if (keyCode == -1 || keyCode == KEY_NUM2)
                keyState = 4;
            if (keyCode == -2 || keyCode == KEY_NUM8)
                keyState = 8;
            if (keyCode == -6)
                keyState = 16;
            if (keyCode == -7)
                keyState = 32;

            if (keyCode == KEY_NUM1)
                keyState = 256;
            if (keyCode == KEY_NUM3)
                keyState = 512;
            if (keyCode == KEY_NUM5)
                keyState = 1024;
            if (keyCode == -5)
                keyState = 1024;
        }
    }
}
