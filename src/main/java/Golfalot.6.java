import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class Golfalot extends MIDlet {
    class GameCanvas extends FullCanvas implements Runnable {
        private byte[] menuData;
        private final static int WHITE = 0xffffff;
        private final static int RED = 0xff0000;
        private final static int MAX_ITEMS = 18;
        private final static int MENU_HEADING = 16;
        int[] bonusValues;
        private int hitScore;
        private int courseCount;
        private int checksum;
        private int clubMask;
        private int[] itemValues;
        private int seed;
        private int par;
        private int aimAngle3;
        private int helpMode;
        private int scale;
        private int rollTimer;
        private int forfeitFlag;
        private int gameMode;
        private char[] textChars;
        private short[] buffer;
        private int currentSound;
        private int[] clubPower;
        private boolean needsRedraw;
        private Image checkImage;
        private Random random;
        private Image arrowImage;
        private int bounceCount;
        private byte[] clubPowers;
        private int ballCount;
        private int soundStartTime;
        private int audioLevel;
        private int[] soundDurations;
        private int viewMode;
        private int holeShapeIndex;
        private Sound[] sounds;
        private int courseIndex;
        private int scrollOffset;
        private int frameTimer;
        private int nextState;
        private int holeIndex;
        private int savedMask;
        private Font labelFont;
        private int holeCount;
        private int[][] holeData;
        private int delayFrames;
        private int[][] course;
        private int[] fileOffsets;
        private Font buttonFont;
        private int optionFlags;
        private int savedGameFlags;
        private int hitCount;
        private int frameCount;
        private int firstItem;
        private int pendingAction;

        // Reads a little-endian 32-bit value from the resource data.
        private int readInt(int offset) {
            // The & 0xff masks are required because Java bytes are signed. Without them, a byte
            // such as 0x80 would sign-extend and overwrite the higher bytes. Example: bytes 34 12
            // 00 00 read as 0x1234.
            return (menuData[offset] & 0xff) | ((menuData[offset + 1] & 0xff) << 8) | 
                ((menuData[offset + 2] & 0xff) << 16) | ((menuData[offset + 3] & 0xff) << 24);
        }

        // The resource data starts with a count followed by (id, offset) pairs.
        private int findIdOffset(int id) {
            // Returns the first matching id, or -1 when none matches.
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
         * A table is a count followed by that many 4-byte offsets. Index 2 is read at offset + 12.
         * An index at or past the count gives -1.
         */
        private int getTableOffset(int index, int id) {
            int offset = findIdOffset(id);
            if (index < readInt(offset + 0)) {
                return readInt((offset + (index << 2)) + 4);
            }
            return -1;
        }

        /**
         * Reads from table 1 using the same count-then-values layout.
         */
        private int getEntryValue(int index, int entry) {
            int offset = getTableOffset(index, 1);
            if (entry < readInt(offset + 0)) {
                return readInt((offset + (entry << 2)) + 4);
            }
            return -1;
        }

        private void setScreen(int screen) {
            hitCount = screen;
            scrollOffset = 0;
            int baseOffset = getTableOffset(hitCount, 2);
            // Screen 16 takes its row count from frameCount, not from the table's first byte. Rows
            // are 4-byte records from baseOffset + 5: label index, cursor type, target id, item
            // id.
            int num = screen == MENU_HEADING ? frameCount : menuData[baseOffset + 0];
            holeCount = 0;

            for (int row = 0; row < num; row++) {
                byte dataIdx = menuData[(5 + baseOffset) + (row << 2)];
                int width = measureString(labelFont, getTableOffset(dataIdx, 0));
                if (width > holeCount) {
                    holeCount = width;
                }
            }

            // firstItem is the first selectable row. If no row qualifies, it keeps its previous
            // value.
            for (int row = 0; row < num; row++) {
                byte cursorType = menuData[baseOffset + 6 + (row << 2)];
                if (cursorType == 1 || cursorType == MENU_HEADING || cursorType == 4 
                    || (cursorType == 2 && (screen == MENU_HEADING))) {
                    firstItem = row;
                    break;
                }
            }

            // When the matching saved-game bit is clear, the first selectable row is skipped on
            // screens 5, 7 and 8.
            if ((screen == 5 && (savedGameFlags & 2) == 0) || (screen == 7 && (savedGameFlags & 4) == 0) 
                || (screen == 8 && (savedGameFlags & 8) == 0)) {
                firstItem = firstItem + 1;
            }
            // Screen 2 shows optionFlags bits 0 and 7 as option values. processKeys writes them
            // back.
            if (screen == 2) {
                itemValues[0] = optionFlags & 1;
                itemValues[1] = (optionFlags >> 7) & 1;
            }
            frameTimer = firstItem;
        }

        private int measureString(Font font, int offset) {
            // The 16-bit little-endian length prefix is cut short at the first zero byte. Each
            // byte maps directly to a char from 0 to 255.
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

        private void drawBytes(Graphics g, byte[] data, int offset, int length, int x, int y, int anchor, boolean noMirror) {
            for (int idx = 0; idx < length; idx++) {
                // A zero byte ends the text early. An empty result draws nothing.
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

        private void drawTextAt(Graphics g, int offset, int x, int y, int anchor, boolean noMirror) {
            int strLen = (menuData[offset + 0] & 0xff) | ((menuData[offset + 1] & 0xff) << 8);
            offset = offset + 2;
            drawBytes(g, menuData, offset, strLen, x, y, anchor, noMirror);
        }

        private void paintMenu(Graphics g) {
            // A paint with ballCount 1 only clears to the background and resets ballCount.
            // needsRedraw stays set, so the following paint draws the menu.
            if (needsRedraw && ballCount == 0) {
                int screen = hitCount;
                int baseOffset = getTableOffset(screen, 2);
                int numItems = screen == MENU_HEADING ? frameCount : menuData[baseOffset + 0];
                int centerX = 88;
                g.setFont(labelFont);
                int selectedColor = RED;
                drawBackground(g);
                int itemHeight = labelFont.getHeight() + 1;
                int startY = 2;

                // Rows before firstItem are headings. Each is drawn in black at +1,+1 first, then
                // in colour on top, to give a shadow.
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
                        drawTextAt(g, getTableOffset(itemType, 0), centerX + 1, startY + 1, 17, false);
                        g.setColor(WHITE);
                        drawTextAt(g, getTableOffset(itemType, 0), centerX, startY, 17, false);
                    }
                    startY += itemHeight + 1;
                }
                int rowX = centerX;

                // With no headings, one blank row is left. Selectable rows start one row lower
                // still. Example: font height 12 gives a step of 14, so startY is 16 and the first
                // item is at 30.
                if (firstItem == 0) {
                    startY = startY + (itemHeight + 1);
                }
                int currentY = startY + (itemHeight + 1);
                int i = frameTimer;

                for (int row = 0; row < numItems; row++) {
                    int currentX = centerX;
                    if (row == frameTimer) {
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
                            drawn = drawItem(g, screen, itemId, itemType, centerX, currentY, row == frameTimer);
                        }
                        // drawItem result codes: 3 indents the label 5 px for a checkbox, 4 swaps
                        // in label 3, 5 swaps in label 5, and 10 hides the row without advancing
                        // Y. Any other nonzero code means drawItem drew the row itself.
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
                            drawTextAt(g, getTableOffset(itemType, 0), currentX + 1, currentY + 1, 17, false);

                            if (row == frameTimer) {
                                g.setColor(selectedColor);
                            } else {
                                g.setColor(WHITE);
                            }
                            drawTextAt(g, getTableOffset(itemType, 0), currentX, currentY, 17, false);

                            if (cursorType == 4) {
                                int volOffset = getEntryValue(endId, itemValues[row]);
                                int volWidth = measureString(labelFont, volOffset) >> 1;
                                g.setColor(0);
                                drawTextAt(g, volOffset, centerX + 1, currentY + (itemHeight + 1) + 1, 17, false);
                                g.setColor(WHITE);
                                drawTextAt(g, volOffset, centerX, currentY + (itemHeight + 1), 17, false);
                                g.setClip(centerX - volWidth - 9, (currentY + itemHeight + 1) + 2, 6, 11);
                                g.drawImage(arrowImage, centerX - volWidth - 9, (currentY + itemHeight + 1) + 2, 0x10 | 4);
                                g.setClip(centerX + volWidth + 2, (currentY + itemHeight + 1) + 2, 6, 11);
                                // The right arrow is drawn 6 px left of its 6-px clip, so the clip
                                // shows the image's second 6-px column instead of the first.
                                g.drawImage(arrowImage, centerX + volWidth + 2 - 6, (currentY + itemHeight + 1) + 2, 0x10 | 4);
                                // The clip is reset to the full 176x208 canvas so later drawing is
                                // not cut to the last arrow.
                                g.setClip(0, 0, 176, 208);
                            }
                        }
                        // Hidden rows take no space. Value rows (type 4) use two lines: the label,
                        // then the value between arrows.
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
                // when the bit is unset and checksum covers the price.
                if (screen >= 11 && screen <= 14) {
                    if ((screen == 11 && (optionFlags & 4) != 4 && checksum >= 100000) 
                        || (screen == 12 && (optionFlags & 8) != 8 && checksum >= 350000) 
                        || (screen == 13 && (optionFlags & 16) != 16 && checksum >= 500000) 
                        || (screen == 14 && (optionFlags & 32) != 32 && checksum >= 750000)) {
                        g.drawString("Buy", 4, (208 - SCREEN_PADDING), 0x10 | 4);
                    }
                } else {
                    g.drawString("Select", 4, (208 - SCREEN_PADDING), 0x10 | 4);
                }

                if (screen != 0) {
                    g.drawString("Back", 172, (208 - SCREEN_PADDING), 0x10 | 8);
                }

                needsRedraw = false;
            } else if (ballCount == 1) {
                drawBackground(g);
                ballCount = 0;
            }
        }

        private void handleInput(int input) {
            int screen = hitCount;
            int baseOffset = getTableOffset(screen, 2);
            int numItems = screen == MENU_HEADING ? frameCount : menuData[baseOffset + 0];
            // processKeys returns 0 whenever it has already switched screens, so the screen and
            // baseOffset read above are not acted on after such a switch.
            input = processKeys(screen, input);
            byte cursorType = menuData[(6 + baseOffset) + (frameTimer << 2)];

            // Bit 0x20 follows the last row only when its item id is 1. From screen 9 in help mode
            // it returns to screen 8 instead.
            if ((input & 0x20) != 0) {
                if (helpMode == 1 && screen == 9) {
                    setScreen(8);
                } else {
                    if ((menuData[(8 + baseOffset) + ((numItems - 1) << 2)] & 0xff) == 1) {
                        int itemId = menuData[(8 + baseOffset) + ((numItems - 1) << 2)] & 0xff;
                        setScreen(menuData[(7 + baseOffset) + ((numItems - 1) << 2)]);
                    }
                }
                needsRedraw = true;
            }

            if (cursorType == 1 && (input & 0x410) != 0) {
                if (helpMode == 1 && screen == 9) {
                    setScreen(8);
                } else {
                    int itemId = menuData[(8 + baseOffset) + (frameTimer << 2)] & 0xff;
                    setScreen(menuData[(7 + baseOffset) + (frameTimer << 2)]);
                }
                needsRedraw = true;
            } else if (cursorType == MENU_HEADING && (input & 0x410) != 0) {
                int actionId = menuData[(8 + baseOffset) + (frameTimer << 2)] & 0xff;
                int paused = 0;
                needsRedraw = true;

                if (actionId == 2) {
                    saveGame(gameMode);
                    gameMode = 0;
                    Golfalot.this.notifyDestroyed();
                }
                if (actionId == 3) {
                    nextState = 5;
                    delayFrames = 4;
                    gameMode = 1;
                }
                if (actionId == 6) {
                    nextState = 5;
                    delayFrames = 4;
                    gameMode = 2;
                }
                if (actionId == 8) {
                    nextState = 5;
                    delayFrames = 4;
                    gameMode = 3;
                }
                // A pending forfeit clears the first 18 entries of course[0] and rerolls before
                // continuing. Bit 16 makes item 5 show label 5 instead of label 3.
                if (actionId == 5) {
                    if (forfeitFlag != 0) {
                        for (int i = 0; i < 18; i++) {
                            course[0][i] = 0;
                        }
                        hitScore = 0;
                        // nextInt() & 0xff is never negative, so each % gives 0 to n-1, and & 3
                        // gives 0 to 3.
                        seed = random.nextInt() & 0xff;
                        par = ((random.nextInt() & 0xff) % 5) + clubPowers[courseCount];
                        holeIndex = (random.nextInt() & 0xff) % 6;
                        courseIndex = random.nextInt() & 3;
                        forfeitFlag = 0;
                        savedGameFlags |= 16;
                        saveGame(4);
                    }
                    nextState = 5;
                    delayFrames = 4;
                    gameMode = 4;
                }
                if (actionId == 4) {
                    seed = random.nextInt() & 0xff;
                    par = (random.nextInt() & 0xff) % 10;
                    holeIndex = (random.nextInt() & 0xff) % 6;
                    courseIndex = random.nextInt() & 3;
                    // Each new-game action clears bit 0 and its own continue bit (28 clears bits 0
                    // and 1, 26 clears bits 0 and 2, 22 clears bits 0 and 3). Those are the bits
                    // that setScreen and drawItem test to show or skip the continue row.
                    savedGameFlags &= 28;
                    saveGame(0);
                    nextState = 5;
                    delayFrames = 4;
                    gameMode = 1;
                }
                if (actionId == 7) {
                    seed = random.nextInt() & 0xff;
                    par = (random.nextInt() & 0xff) % 10;
                    holeIndex = (random.nextInt() & 0xff) % 6;
                    courseIndex = random.nextInt() & 3;
                    savedGameFlags &= 26;
                    saveGame(0);
                    nextState = 5;
                    delayFrames = 4;
                    gameMode = 2;
                }
                if (actionId == 9) {
                    seed = random.nextInt() & 0xff;
                    par = (random.nextInt() & 0xff) % 10;
                    holeIndex = (random.nextInt() & 0xff) % 6;
                    courseIndex = random.nextInt() & 3;
                    savedGameFlags &= 22;
                    saveGame(0);
                    nextState = 5;
                    delayFrames = 4;
                    gameMode = 3;
                }
                // Actions 0x21 to 0x25 select text ids 0x3b to 0x3f, which are wrapped and shown
                // on screen 16.
                if (actionId >= 0x21 && actionId <= 0x25) {
                    rollTimer = 0x3b + (actionId - 0x21);
                    wrapText(labelFont, getTableOffset(rollTimer, 0));
                    setScreen(MENU_HEADING);
                }
            } else if ((numItems - firstItem) > 1) {
                if (cursorType == 4) {
                    if ((input & 1) != 0) {
                        itemValues[frameTimer]--;
                        needsRedraw = true;
                    }
                    if ((input & 2) != 0) {
                        itemValues[frameTimer]++;
                        needsRedraw = true;
                    }
                    // numItems now holds the option's value count, and the value wraps at both
                    // ends: with 3 values, -1 becomes 2 and 3 becomes 0.
                    numItems = readInt(getTableOffset(menuData[(7 + baseOffset) + (frameTimer << 2)], 1) + 0);
                    if (itemValues[frameTimer] < 0) {
                        itemValues[frameTimer] = numItems - 1;
                    }
                    if (itemValues[frameTimer] == numItems) {
                        itemValues[frameTimer] = 0;
                    }
                }
                // Moving up wraps to the last row. A row with item id 1 is passed over by moving
                // to the row above it.
                if ((input & 4) != 0) {
                    pendingAction = frameTimer;
                    frameTimer--;
                    if (frameTimer < firstItem) {
                        frameTimer = numItems - 1;
                    }
                    if ((menuData[(8 + baseOffset) + (frameTimer << 2)] & 0xff) == 1) {
                        frameTimer = numItems - 2;
                    }
                    needsRedraw = true;
                }

                // Moving down wraps to firstItem, and a row with item id 1 also sends the cursor
                // back to firstItem.
                if ((input & 8) != 0) {
                    pendingAction = frameTimer;
                    frameTimer++;
                    if (frameTimer >= numItems) {
                        frameTimer = firstItem;
                    }
                    if ((menuData[(8 + baseOffset) + (frameTimer << 2)] & 0xff) == 1) {
                        frameTimer = firstItem;
                    }
                    needsRedraw = true;
                }
            }
        }

        private int processKeys(int screen, int input) {
            if (screen == 2 && (input & 0x30) != 0) {
                optionFlags = (optionFlags & -2) | itemValues[0];
                optionFlags = (optionFlags & ~0x80) | (itemValues[1] << 7);
                saveGame(0);
            }
            if (screen == 9) {
                // On entering, clubMask is built from the -1 terminated list. savedMask keeps a
                // copy to detect changes.
                if (clubMask == 0) {
                    int i = 0;
                    while (holeData[holeShapeIndex][8 + i] != -1) {
                        clubMask += 1 << holeData[holeShapeIndex][8 + i];
                        i++;
                    }
                    // The count is stored in holeData[0], while the checks below read
                    // holeData[holeShapeIndex].
                    holeData[0][7] = i;
                    savedMask = clubMask;
                    needsRedraw = true;
                }
                // The list cannot be left while fewer than 14 entries are selected, because the
                // key is swallowed. On leaving with changes, the list is rewritten in bit order,
                // and a -1 is written after the 14th entry. ballCount = 1 makes the next paint
                // clear to the background first.
                if ((input & 0x20) != 0) {
                    if (holeData[holeShapeIndex][7] < 14) {
                        input = 0;
                    } else if (savedMask != clubMask) {
                        ballCount = 1;
                        int j = 0;
                        for (int i = 0; i < MAX_ITEMS; i++) {
                            if (((clubMask >> i) & 1) != 0) {
                                holeData[holeShapeIndex][8 + j] = i;
                                j++;
                            }
                            if (j > 13) {
                                holeData[holeShapeIndex][8 + j] = -1;
                            }
                        }
                        clubMask = 0;
                        savedMask = 0;
                        saveGame(0);
                    }
                }
                // Bits are added only while fewer than 14 are set, and removing is always allowed.
                // Row 18 never toggles.
                if ((input & 0x410) != 0 && frameTimer != 18 && frameTimer != MAX_ITEMS) {
                    if (((clubMask >> frameTimer) & 1) == 0 && holeData[holeShapeIndex][7] < 14) {
                        holeData[holeShapeIndex][7]++;
                        clubMask ^= 1 << frameTimer;
                    } else if (((clubMask >> frameTimer) & 1) == 1) {
                        holeData[holeShapeIndex][7]--;
                        clubMask ^= 1 << frameTimer;
                    }
                }
                if ((input & 0xc) != 0) {
                    // This is the number of rows in the scroll window. Example: font height 12
                    // gives 208 / 14 - 3 = 11.
                    int visible = (208 / (labelFont.getHeight() + 2) - 3);
                    if ((input & 4) != 0 && frameTimer <= scrollOffset) {
                        scrollOffset--;
                        if (scrollOffset < firstItem) {
                            scrollOffset = 18 - visible;
                        }
                    }
                    if ((input & 8) != 0 && frameTimer >= scrollOffset + visible) {
                        scrollOffset++;
                        if (scrollOffset > 18 - visible) {
                            scrollOffset = firstItem;
                        }
                    }
                }
            }
            // Any of these keys on screen 16 goes to screen 15 and is swallowed.
            if (screen == MENU_HEADING && (input & 0x430) != 0) {
                setScreen(15);
                input = 0;
                needsRedraw = true;
            }
            // The prices and option bits here must match the "Buy" test in paintMenu. A purchase
            // deducts the price from checksum, sets the bit, saves and goes to screen 10. Confirm
            // keys on these screens are always swallowed.
            if (screen >= 11 && screen <= 14 && (input & 0x410) != 0) {
                boolean updated = false;
                if (screen == 11 && (optionFlags & 4) != 4 && checksum >= 100000) {
                    checksum = checksum - 100000;
                    optionFlags |= 4;
                    updated = true;
                }
                if (screen == 12 && (optionFlags & 8) != 8 && checksum >= 350000) {
                    checksum = checksum - 350000;
                    optionFlags |= 8;
                    updated = true;
                }
                if (screen == 13 && (optionFlags & 16) != 16 && checksum >= 500000) {
                    checksum = checksum - 500000;
                    optionFlags |= 16;
                    updated = true;
                }
                if (screen == 14 && (optionFlags & 32) != 32 && checksum >= 750000) {
                    checksum = checksum - 750000;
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
            if (screen == 8 && holeShapeIndex != 1) {
                holeShapeIndex = 1;
            }
            if (screen == 4 && helpMode != 1) {
                helpMode = 1;
            }
            if (screen == 0) {
                if (scrollOffset != 0) {
                    scrollOffset = 0;
                }
                if (holeShapeIndex != 0) {
                    holeShapeIndex = 0;
                }
                if (helpMode != 0) {
                    helpMode = 0;
                }
            }
            return input;
        }

        private int drawItem(Graphics g, int screen, int itemId, int dataIndex, int centerX, int y, boolean isSelected) {
            int fontHeight = labelFont.getHeight() + 1;
            int ret = 0;
            // Screen 6 draws label 20 and checksum at a fixed fourth row, with a shadow.
            if (screen == 6) {
                int x = 88;
                int textY = 4 * fontHeight + 1;
                g.setColor(0);
                drawTextAt(g, getTableOffset(20, 0), x + 1, textY + 1, 17, false);
                g.setColor(WHITE);
                drawTextAt(g, getTableOffset(20, 0), x, textY, 17, false);
                textY += fontHeight + 1;
                g.setColor(0);
                g.drawString(new StringBuffer().append("").append(checksum).toString(), x + 1, textY + 1, 0x10 | 1);
                g.setColor(WHITE);
                g.drawString(new StringBuffer().append("").append(checksum).toString(), x, textY, 0x10 | 1);
            }
            if (screen == 9) {
                // Item ids from 10 map to clubMask bits. Rows outside the scroll window return 10.
                int clubIndex = itemId - 10;
                int visible = (208 / (fontHeight + 1) - 3);
                int color = 0;

                if (itemId != 1 && clubIndex <= scrollOffset + visible) {
                    g.setGrayScale(color);
                    g.fillRect(centerX - 52, y + 2, 10, 10);
                    if (((clubMask >> clubIndex) & 1) == 1) {
                        g.drawImage(checkImage, centerX - 52, y + 2, 0x10 | 4);
                    }
                }
                if (clubIndex > scrollOffset + visible || clubIndex < scrollOffset) {
                    ret = 10;
                }
            }
            if (itemId >= 38 && itemId <= 67) {
                int scrollOffset = itemId - 38;
                int textOffset = 0;
                for (int i = 0; i < scrollOffset; i++) {
                    if (itemValues[i] == -1) {
                        textOffset++;
                    } else {
                        textOffset = textOffset + itemValues[i];
                    }
                }
                int visible = (208 / (fontHeight + 1) - 1);

                if (itemValues[scrollOffset] != -1) {
                    // The +2 skips the 16-bit length prefix of the string selected by rollTimer.
                    int textStart = textOffset + (getTableOffset(rollTimer, 0) + 2);
                    y = y - (fontHeight + 1);

                    if (y < visible * fontHeight + 1 && scrollOffset <= frameTimer + visible 
                        && scrollOffset >= frameTimer) {
                        g.setColor(0);
                        drawBytes(g, menuData, textStart, itemValues[scrollOffset], 2, y + 1, 20, false);
                        g.setColor(WHITE);
                        drawBytes(g, menuData, textStart, itemValues[scrollOffset], 1, y, 20, false);
                    }
                }
                // Lines above the cursor return 10 so they take no vertical space. Shown lines
                // return 2 so that no label is drawn for them.
                if (scrollOffset < frameTimer) {
                    ret = 10;
                } else {
                    ret = 2;
                }
            }
            // Item ids 29 to 32 show optionFlags bits 2 to 5, which are the bits bought on screens
            // 11 to 14. Return code 3 indents the label past the box.
            if (itemId >= 29 && itemId <= 32) {
                int shift = holeCount >> 1;
                if ((optionFlags & (1 << (itemId - 29 + 2))) != 0) {
                    g.drawImage(checkImage, centerX + 5 - (shift + 3), y + 2, 0x10 | 8);
                } else {
                    g.setGrayScale(0);
                    g.fillRect(centerX + 5 - 10 - (shift + 3), y + 2, 10, 10);
                }
                ret = 3;
            }
            // Items 3, 6 and 8 are hidden until their saved-game bit is set, and show label 5 once
            // it is. Item 5 shows label 3 until bit 16 is set.
            if (itemId == 3) {
                if ((savedGameFlags & 2) == 0) {
                    ret = 10;
                } else {
                    ret = 5;
                }
            }
            if (itemId == 6) {
                if ((savedGameFlags & 4) == 0) {
                    ret = 10;
                } else {
                    ret = 5;
                }
            }
            if (itemId == 8) {
                if ((savedGameFlags & 8) == 0) {
                    ret = 10;
                } else {
                    ret = 5;
                }
            }
            if (itemId == 5) {
                if ((savedGameFlags & 16) == 0) {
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

        private void playSound(int soundId) {
            // Sound is skipped when option bit 0 is set or the slot is empty. A currentSound below
            // 0 means nothing is playing.
            if ((optionFlags & 1) != 0 || sounds[soundId] == null) {
                return;
            }
            if (currentSound >= 0) {
                // The int subtraction stays correct across overflow of the truncated millisecond
                // value, as long as the gap is under 2^31 ms.
                int elapsed = (int) System.currentTimeMillis() - soundStartTime;
                // A new request is dropped while the current sound is within its duration. It is
                // not queued.
                if (elapsed < soundDurations[currentSound]) {
                    return;
                }
                sounds[currentSound].stop();
            }
            sounds[soundId].play(1);
            soundStartTime = (int) System.currentTimeMillis();
            currentSound = soundId;
        }

    }

    private GameCanvas canvas = new GameCanvas();
}
