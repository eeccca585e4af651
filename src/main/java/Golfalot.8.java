import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class Golfalot extends MIDlet {
  private GameCanvas canvas = new GameCanvas();
  
  class GameCanvas extends FullCanvas implements Runnable {
    private boolean ready;
    
    private int keyState;
    
    private Image clubIcons;
    private Image backImage;
    private Image ballImage;
    
    private Image golfLogo;
    private Image logoImage;
    private Image backgroundImage;
    private int[][] holeData;
    private int[] ballPos;
    
    private short[][] holeData3;
    
    private int zoom;
    private int closeZoom;
    private int aimMode;
    private int angle;
    private int viewMode;
    private int targetX;
    private int targetY;
    private int power;
    private int maxPower;
    private int elapsed;
    private int aimAngle;
    
    private boolean needsRedraw;
    
    private Font buttonFont;
    private Font labelFont;
    private int pendingAction;
    private int prevState;
    private int courseIndex;
    private int aimAngle3;
    private int[][] course;
    private int[] holeParAdjust;
    private int delayFrames;
    private int nextState;
    private int gameMode;
    
    private String[] clubLabels;
    private String[] menuLabels;
    
    private int frameTimer;
    private int menuState;
    private int aimDx;
    private int aimDy;
    private int audioLevel;
    private int pageStart;
    private int activeBall;
    private int aimIndex;
    private int currentHole2;
    private int optionFlags;
    private int frameTimer2;
    private int[] menuItems;
    private int bounceCount;
    private int cursorState;
    private int[] parTable;
    private int bestFlag;
    private int finishedMask;
    private int ballKind;
    private int checksum;
    private int courseCount;
    private int bestScore;
    private int forfeitFlag;
    private int freshGame;
    private int hitScore;
    private int ballCount;
    
    private short buffer[];
    private int frameCount;
    private int menuSize;
    private boolean painting;
    private int fileOffsets[];
    private int ballPosX;
    private int ballHeight;
    private int ballPosZ;
    private int frameCounter;
    private int ballVelocityX;
    private int ballVelocityY;
    private int ballVelocityZ;
    private int animFrame;
    private int ballAnimState;
    private int animLength;
    private int particleData[][];
    int[] clubDistances;
    
    // Runs one frame of the game's state machine and draws it.
    private void drawFrame(Graphics g) {
      painting = true;
      
      if (delayFrames == 0) {
        g.drawImage(logoImage,0,0,Graphics.TOP | Graphics.LEFT);
        
        // Both timestamps are cut to int in the same way, so the int difference stays correct even
        // when the truncated clock wraps.
        if ((int)System.currentTimeMillis()-frameTimer2 > 2000) {
          // The splash image is released and collected before the next images load, which lowers
          // peak heap use.
          logoImage = null;
          System.gc();
          
          try {
            golfLogo = Image.createImage("/golf.png");
            backgroundImage = Image.createImage("/bg.png");
          } catch(Exception e) { }
          
          frameTimer2 = (int)System.currentTimeMillis();
          delayFrames = 1;
        }
      } else if (delayFrames == 1) {
        drawBackground(g);

        g.drawImage(golfLogo,88,104,Graphics.VCENTER | Graphics.HCENTER);
        
        if ((int)System.currentTimeMillis()-frameTimer2 > 2000) {
          golfLogo = null;
          System.gc();

          loadImages();
          loadResources();
          setScreen(0);
          
          needsRedraw = true;
          
          frameTimer2 = (int)System.currentTimeMillis();
          delayFrames = 2;
        }
      } else if (delayFrames == 2) {
        delayFrames = 3;
      } else if (delayFrames == 3) {
        handleInput(keyState);
        paintMenu(g);
        // Keys are cleared after each menu frame so that a press is handled only once.
        keyState = 0;
      
      } else if (delayFrames == 4) {
        drawBackground(g);

        g.setFont(labelFont);
        g.setColor(16777215);
        g.drawString("Loading",88,104,Graphics.BOTTOM | Graphics.HCENTER);
        
        // The loading text is drawn for one frame, and only the next frame runs the slow step
        // chosen by nextState, so the text is already on screen while that step runs.
        delayFrames = nextState;
      } else if (delayFrames == 5) {
        loadGame(gameMode);
        delayFrames = 6;
      } else if (delayFrames == 6) {
        // One bit per game mode marks a game in progress. The bit is cleared when results are
        // confirmed, except in mode 4.
        hitScore |= (1 << gameMode);
        loadHole(currentHole2);
        // angle is the integer part of the fixed-point aimAngle.
        angle = (aimAngle >> 16);
        delayFrames = 11;
      } else if (delayFrames == 7) {
        saveGame(gameMode);
        
        // Resets both players' strokes and holeParAdjust for all 18 holes after the save.
        for (int i = 0; i < 18; i++) {
          course[0][i] = 0;
          course[1][i] = 0;
          holeParAdjust[i] = 2;
        }
          
        audioLevel = 0;
        gameMode = 0;
        currentHole2 = 0;
        delayFrames = 3;
        setScreen(0);
        needsRedraw = true;
        
      } else if (delayFrames == 8) {
        if (gameMode == 2 && activeBall == 1) {
          if (bestFlag == 1) {
            planShot(2);
            bestFlag = 0;
          }
        } else {
          
// Aiming

          if (menuState == 0) {
            if ((keyState & (1024 | 16)) != 0) {
              maxPower = -1;
              menuState = 1;
              frameTimer = 1;
              // prevState keeps the view so that Back, the swing and the next turn can restore it.
              prevState = viewMode;
              viewMode = 0;
              updateCamera();
              cursorState = 1;
              needsRedraw = true; 
              keyState = 0;
            }
            if ((keyState & 32) != 0) {
              menuState = 2;
              frameTimer = 0;
              menuSize = 5;
              keyState = 0;
              needsRedraw = true;
            }
            if (viewMode == 1) {
              if ((keyState & (256 | 512)) != 0) {
                if ((keyState & 256) != 0) {
                  angle += 16;
                  // Keeps angle within 0..255.
                  if (angle > 255) { angle -= 255; }
                }
                if ((keyState & 512) != 0) {
                  angle -= 16;
                  if (angle < 0) { angle += 255; }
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
            
            int leftKey = (viewMode == 1) ? 2 : 10;
            // aimAngle holds the angle in 16.16 fixed point, so 32768 is half a step and holding a
            // key for two frames turns the aim by one whole step. When viewMode is not 1, bits 8
            // and 4 also turn the aim, through the masks 10 and 5.
            if ((keyState & leftKey) != 0) { aimAngle -= 32768; }
            int rightKey = (viewMode == 1) ? 1 : 5;
            if ((keyState & rightKey) != 0) { aimAngle += 32768; }
          }
          
// Shot setup
          
          if (menuState == 1) {
            // In shot setup frameTimer selects one of three slots and wraps within 0..2.
            if ((keyState & 1) != 0) {
              keyState = 0;
              frameTimer--;
              if (frameTimer < 0) { frameTimer = 2; }
            }
            if ((keyState & 2) != 0) {
              keyState = 0;
              frameTimer++;
              if (frameTimer > 2) { frameTimer = 0; }
            }
            
            if ((keyState & (1024 | 16)) != 0) { keyState = 0; menuState = 3; }
            if ((keyState & 32) != 0) {
              keyState = 0;
              menuState = 0;
              viewMode = prevState;
              updateCamera();
              cursorState = 1;
              needsRedraw = true;
            }
                        
            if (frameTimer == 0) {
              if ((keyState & 4) != 0) { keyState = 0; prevClub(activeBall); }
              if ((keyState & 8) != 0) { keyState = 0; nextClub(activeBall); }
            } else if (frameTimer == 2) {
              if ((keyState & 4) != 0) {
                keyState = 0;
                aimIndex++;
                if (aimIndex > 8) {
                  aimIndex = 0;
                }
              }
              if ((keyState & 8) != 0) {
                keyState = 0;
                aimIndex--;
                if (aimIndex < 0) {
                  aimIndex = 8;
                }
              }
              
              // aimIndex 0..8 maps onto a 3x3 grid: 0 is the centre (0,0), 4 is (1,1) and 5 is
              // (-1,-1). The offsets move the crosshair drawn below by a quarter of the icon size.
              if (aimIndex == 7 || aimIndex == 6 || aimIndex == 5)  { aimDx = -1; }
              if (aimIndex == 1 || aimIndex == 0 || aimIndex == 8)  { aimDx = 0; }
              if (aimIndex == 4 || aimIndex == 3 || aimIndex == 2)  { aimDx = 1; }
              if (aimIndex == 4 || aimIndex == 1 || aimIndex == 7)  { aimDy = 1; }
              if (aimIndex == 3 || aimIndex == 0 || aimIndex == 6)  { aimDy = 0; }
              if (aimIndex == 2 || aimIndex == 8 || aimIndex == 5)  { aimDy = -1; }
            }
            
            // Dropping every unhandled key here keeps the same press from reaching the
            // ready-to-swing block below when menuState has just become 3.
            keyState = 0; 
          }
          
// Menu
          
          if (menuState == 2) {
            if ((keyState & 32) != 0) {
              keyState = 0;
              menuState = 0;
            }
            
            if ((keyState & 4) != 0) {
              frameTimer--;
              if (frameTimer < 0) { frameTimer = menuSize - 1; }
            }
            if ((keyState & 8) != 0) {
              frameTimer++;
              if (frameTimer > menuSize - 1) { frameTimer = 0; }
            }
            
            if ((keyState & (1024 | 16)) != 0) {
              // menuItems and menuSize are rebuilt in the drawing code further down, so this input
              // handling always reads the list built on the previous frame.
              if ((menuItems[frameTimer] == 0 || menuItems[frameTimer] == 5) && (keyState & (1024 | 16)) != 0) {
                viewMode ^= 1;
                updateCamera();
                if (viewMode == 1) { angle = aimAngle >> 16; }
                cursorState = 1;
                needsRedraw = true;
                menuState = 0;
                keyState = 0;
              }
              if ((menuItems[frameTimer] == 1 || menuItems[frameTimer] == 6) && viewMode == 0) {
                aimMode = 1 - aimMode;
                updateCamera();
                cursorState = 1;
                menuState = 0;
                needsRedraw = true;
              }
              if (menuItems[frameTimer] == 2) {
                // holeParAdjust is 0-based, so index 9 and above opens the page starting at hole
                // 10.
                if (currentHole2 > 8) {
                  pageStart = 10;
                } else {
                  pageStart = 1;
                }
                delayFrames = 12;
              }
              
              if (menuItems[frameTimer] == 3) {
                playSound(2);

                holeParAdjust[currentHole2] = activeBall;
                frameTimer2 = 40;
                delayFrames = 10;
              }
              
              // Goes through the loading screen to state 7, which saves and resets.
              if (menuItems[frameTimer] == 4) { nextState = 7; delayFrames = 4; }
            }
            
            keyState = 0;
          }
          
// Ready to swing
          
          if (menuState == 3) {
            if ((keyState & 32) != 0) { menuState = 1; keyState = 0; }
            if ((keyState & (1024 | 16)) != 0) {
              findShotBounds();

              // holeData[b][0] is the ball phase: 0 at rest, 1 while swinging, 2 in flight. Phase
              // 2 drives the animation below.
              holeData[activeBall][0] = 1;
              menuState = 4;
              keyState = 0;
            }
            if ((keyState & 10) != 0) { aimAngle -= 32768; }
            if ((keyState & 5) != 0) { aimAngle += 32768; }
          }
          
// Swing
          
          if (menuState == 4) {
            if ((keyState & (1024 | 16)) != 0) { keyState = 0; findShotBounds(); }
            if (elapsed == 4) {
              keyState = 0;
              
              // The selected club is holeData[b][8 + holeData[b][4]]. A value of 18 takes the
              // startPutt path and hides the distance label.
              if (holeData[activeBall][8 + holeData[activeBall][4]] != 18) {
                playSound(0);
                
                ballPosX = holeData[activeBall][1];
                ballHeight = 0;
                ballPosZ = holeData[activeBall][3];
                
                launchShot(holeData[activeBall][8 + holeData[activeBall][4]],aimIndex,holeData[activeBall][5]);
                animFrame = 0;
                holeData[activeBall][0] = 2;
              } else {
                playSound(4);
                
                ballPosX = holeData[activeBall][1];
                ballHeight = 0;
                ballPosZ = holeData[activeBall][3];
                
                startPutt(maxPower);
                animFrame = 0;
                holeData[activeBall][0] = 2;
              }
              
              if (viewMode != prevState) {
                viewMode = prevState;
                updateCamera();
                cursorState = 1;
                needsRedraw = true;
              }
              menuState = 5;
            }
          }
          
// Ball in motion
          
          if (menuState == 5) {

          }
        }
        
        if (holeData[activeBall][0] == 2) {
          animFrame++;
          // When the animation ends, the ball is left on the last sampled point. The index is held
          // at animLength - 1 so the particleData reads stay in range.
          if (animFrame >= animLength) {
            resetSwing();
            animFrame = animLength - 1;
            holeData[activeBall][1] = particleData[0][animFrame];
            holeData[activeBall][2] = particleData[1][animFrame];
            holeData[activeBall][3] = particleData[2][animFrame];
            
            power = 15360;
            maxPower = -1;
            holeData[activeBall][0] = 0;
            aimDy = 0;
            aimDx = 0;
            aimIndex = 0;
            
            // Every finished shot adds one stroke. Landing on terrain 7, 8 or 9 adds a second
            // stroke and moves the ball to the position stored for that terrain.
            course[activeBall][currentHole2]++;
            
            int terrain = getPixel(holeData[activeBall][1],holeData[activeBall][3]);
            if (terrain == 7 || terrain == 8 || terrain == 9) {
              playSound(5);

              updateOptions(0);
              course[activeBall][currentHole2]++;

              if (terrain == 7) {
                ballKind = 0;
                ballAnimState = 9;
                holeData[activeBall][1] = ballVelocityY;
                holeData[activeBall][3] = ballVelocityZ;
              } else if (terrain == 8) {
                ballKind = 1;
                ballAnimState = 10;
                holeData[activeBall][1] = frameCounter;
                holeData[activeBall][3] = ballVelocityX;
              } else {
                ballKind = 2;
                ballAnimState = 11;
                holeData[activeBall][1] = frameCounter;
                holeData[activeBall][3] = ballVelocityX;
              }
            }
            
            int needSound = 0;
            
            // ballAnimState 8 marks a holed ball. Any other state hands play on through state 9
            // instead of finishing the hole.
            if (ballAnimState != 8) {
              updateCamera();
              aimAngle = terrainAt(holeData[activeBall][1],holeData[activeBall][3]) << 16;
              holeData[activeBall][5] = getPixel(holeData[activeBall][1],holeData[activeBall][3]);
              chooseClub(activeBall);
              angle = (aimAngle >> 16);
              cursorState = 1;
              needsRedraw = true;
              frameTimer2= 40;
              delayFrames = 9;
            } else {
              // One bit per player; a mask of 3 means both players have holed out.
              finishedMask |= (1 << activeBall);

              if (gameMode == 1 || gameMode == 4) {
              if (course[0][currentHole2] < parTable[currentHole2]) {
                playSound(2);
              } else if (currentHole2 == 17) {
                playSound(3);
              } else {
                playSound(1);
              }
              } else {
              needSound = 1;
              }
              
              if ((gameMode == 1 || gameMode == 4) || finishedMask == 3) {
              frameTimer2 = 40;
              delayFrames = 10;
              } else {
              frameTimer2 = 40;
              delayFrames = 9;
              }
            }
            
            int leader = -1;
            if (finishedMask == 1) { leader = 0; } else if (finishedMask == 2) { leader = 1; }
            if (leader >= 0 && (gameMode == 2 || gameMode == 3)) {
            // In match play, once exactly one player has holed out with no more strokes than the
            // other, the hole is decided, because the other player needs at least one more stroke.
            // On a tie that stroke is added now, so 4 against 4 becomes 4 against 5.
            if (course[leader][currentHole2] <= course[leader ^ 1][currentHole2]) {
              if (course[leader][currentHole2] == course[leader ^ 1][currentHole2]) {
                course[leader ^ 1][currentHole2]++;
              }

                frameTimer2 = 40;
                delayFrames = 10;
            }
            }
            
            if (delayFrames == 10 && (gameMode == 2 || gameMode == 3)
                && course[0][currentHole2] != course[1][currentHole2]) {
              playSound(2);
            } else if (needSound != 0) {
              playSound(1);
            }
          } else {
            holeData[activeBall][1] = particleData[0][animFrame];
            holeData[activeBall][2] = particleData[1][animFrame];
            holeData[activeBall][3] = particleData[2][animFrame];
          }
        }
        
        drawScene(g);
        
        // In mode 2 player index 1 plays through planShot, so no button labels or counters are
        // drawn on its turns.
        if (gameMode != 2 || activeBall != 1) {
        if (menuState == 0) {
          g.setGrayScale(255);
          g.setFont(buttonFont);
          int bottomOffset = 15;
          
          g.drawString("Shot",4,208 - bottomOffset,Graphics.LEFT | Graphics.TOP);
          g.drawString("Menu",172,208 - bottomOffset,Graphics.RIGHT | Graphics.TOP);

          if (gameMode == 2 || gameMode == 3) {
          g.setColor(16777215);
          g.fillRoundRect(79,207 - bottomOffset,17,bottomOffset + 2,5,5);
            
          if (activeBall == 1) {
            g.setColor(16711680);
            g.drawString("2P",88,208 - bottomOffset,Graphics.HCENTER | Graphics.TOP);
          } else {
            g.setColor(0);
            g.drawString("1P",88,208 - bottomOffset,Graphics.HCENTER | Graphics.TOP);
          }
          
          g.setColor(16777215);
          g.fillRoundRect(59,207 - bottomOffset,17,bottomOffset + 2,5,5);
          g.setColor(0);
          g.drawString("" + course[0][currentHole2],68,208 - bottomOffset,Graphics.HCENTER | Graphics.TOP);
          
          g.setColor(16711680);
          g.fillRoundRect(99,207 - bottomOffset,17,bottomOffset + 2,5,5);
          g.setColor(16777215);
          g.drawString("" + course[1][currentHole2],108,208 - bottomOffset,Graphics.HCENTER | Graphics.TOP);
          }
          
          if (gameMode == 1 || gameMode == 4) {
            g.setColor(16777215);
            g.fillRoundRect(79,207 - bottomOffset,17,bottomOffset + 2,5,5);
            g.setColor(0);
            g.drawString("" + course[0][currentHole2],88,208 - bottomOffset,Graphics.HCENTER | Graphics.TOP);
          }
        }
        
        if (menuState == 1) {
          drawBallPath(g);
          
          ballPos[0] = holeData[activeBall][1];
          ballPos[1] = holeData[activeBall][2];
          ballPos[2] = holeData[activeBall][3];
          
          projectPoint(ballPos);
          
          int bottomOffset = 15;
          g.setGrayScale(255);
          g.setFont(buttonFont);
          
          g.setClip(0,0,176,208);
          g.drawString("Back",172,208 - bottomOffset,Graphics.RIGHT | Graphics.TOP);
          g.drawString("Shot",4,208 - bottomOffset,Graphics.LEFT | Graphics.TOP);
          
          int width = ballImage.getWidth();
          int height = ballImage.getHeight();
          
          // The three slots, each width + 2 wide, share 176 pixels with four equal gaps. A width
          // of 30 gives (176 - 96) / 4 = 20.
          int leftMargin = (176 - (width + 2) * 3) / 4;
          int topY = (208 - bottomOffset) - height - 6;
          
          int slotX = leftMargin;
          if (frameTimer == 0) { slotX = leftMargin - 2; }
          if (frameTimer == 1) { slotX = (leftMargin - 2) + (width + 2) + leftMargin + 1; }
          if (frameTimer == 2) { slotX = (leftMargin - 2) + (width + 2) + (width + 2) + leftMargin + 1 + leftMargin + 1; }
          
          g.setColor(16711680);
          g.fillRect(slotX,topY,width + 6,height + 6);
          g.setGrayScale(255);
          g.fillRect(leftMargin,topY + 2,width + 2,height + 2);
          g.fillRect(leftMargin + (width + 2) + leftMargin + 1,topY + 2,width + 2,height + 2);
          g.fillRect(leftMargin + (width + 2) + (width + 2) + leftMargin + 1 + leftMargin + 1,topY + 2,width + 2,height + 2);
          
          g.drawImage(ballImage,leftMargin + (width + 2) + (width + 2) + leftMargin + 1 + leftMargin + 1 + 1,topY + 3,Graphics.LEFT | Graphics.TOP);
          
          g.setClip(leftMargin + (width + 2) + leftMargin + 1 + 1,topY + 3,width,height);
          // backImage is a horizontal strip of frames. The clip shows one frame, chosen by
          // holeData[b][5] times width.
          g.drawImage(backImage,(leftMargin + (width + 2) + leftMargin + 1 + 1) - (holeData[activeBall][5]) * width,topY + 3,Graphics.LEFT | Graphics.TOP);
          
          int itemIndex = holeData[activeBall][8 + holeData[activeBall][4]];
          int starCount = 0;
          
          // Club values above 4, 13 and 17 pick frames 1, 2 and 3 of clubIcons, so club 15 shows
          // frame 2.
          if (itemIndex > 4) { starCount++; }
          if (itemIndex > 13) { starCount++; }
          if (itemIndex > 17) { starCount++; }
          
          g.setGrayScale(255);
          g.setClip(leftMargin + 1,topY + 3,width,height);
          g.drawImage(clubIcons,leftMargin + 1 - starCount * width,topY + 3,Graphics.LEFT | Graphics.TOP);

          g.drawString(clubLabels[itemIndex],leftMargin + 3,topY + 3 + height - 15,Graphics.LEFT | Graphics.TOP);
          g.setClip(0,0,176,208);
          
          g.setColor(15728640);
          
          if (holeData[activeBall][8 + holeData[activeBall][4]] != 18) {
            int percent = 100;
            
            if (gameMode == 4) {
              if ((optionFlags & 8) == 8) {
                percent = 110;
              } else if ((optionFlags & 4) == 4) {
                percent = 105;
              }
            }
            
            // In mode 4, option bit 8 gives 110% and otherwise bit 4 gives 105%. Bit 128 then
            // applies 91/100, so 150 becomes 165 and then 150.
            int distance = (clubDistances[holeData[activeBall][8 + holeData[activeBall][4]]] * percent) / 100;
            if ((optionFlags & 128) != 0) { distance = (distance * 91) / 100; }
            
            // Three-digit distances get a backing box sized for "888", and shorter ones a box
            // sized for "88".
            if (distance > 99) {
              g.setGrayScale(0);
              g.fillRect(ballPos[0] - 11,ballPos[1] - 5,buttonFont.stringWidth("888") + 1,15);
              
              g.setGrayScale(255);
              g.drawString("" + distance,ballPos[0] - 10,ballPos[1] - 4,Graphics.LEFT | Graphics.TOP);
            } else {
              g.setGrayScale(0);
              g.fillRect(ballPos[0] - 7,ballPos[1] - 5,buttonFont.stringWidth("88") + 1,15);
              
              g.setGrayScale(255);
              g.drawString("" + distance,ballPos[0] - 6,ballPos[1] - 4,Graphics.LEFT | Graphics.TOP);
            }
          }
          
          // This is the centre of the third slot image, which matches the x position used when
          // that slot is drawn above.
          int centerX = (leftMargin + leftMargin + leftMargin + 3) + (width + 2) + (width + 2) + (width >> 1);
          int centerY = (topY + 3) + (height >> 1);
          
          width = width >> 2;
          height = height >> 2;
          
          g.setColor(0);
          g.fillRect(centerX - aimDx * width - 4,centerY - aimDy * height - 1,8,2);
          g.fillRect(centerX - aimDx * width - 1,centerY - aimDy * height - 4,2,8);
          g.fillRect(centerX - aimDx * width - 2,centerY - aimDy * height - 2,4,4);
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
          // Unused entries stay -1. Item 1 is hidden in viewMode 1 or at close zoom, and item 3 in
          // modes 1 and 4. Values 5 and 6 are alternate labels for items 0 and 1.
          for (int i = 0; i < 5; i++) { menuItems[i] = -1; }
          
          row = 0;
          for (int i = 0; i < 5; i++) {
            if (i == 1 && (viewMode == 1 || zoom == closeZoom)) { continue; }
            if (i == 3 && gameMode == 1) { continue; }
            if (i == 3 && gameMode == 4) { continue; }
            if (viewMode == 1 && i == 0) { menuItems[row] = i + 5; }
            else if (aimMode == 1 && i == 1) { menuItems[row] = i + 5; }
            else { menuItems[row] = i; }
            
            row++;
          }
          menuSize = row;
          
          // Rows are centred as if there were always five, however many are shown.
          row = (208 - lineHeight * 5) / 2;
          for (int i = 0; i < 5; i++) {
            if (menuItems[i] < 0) { continue; }
            
            g.setColor(0);
            g.drawString(menuLabels[menuItems[i]],89,row + 1,Graphics.HCENTER | Graphics.TOP);
            // Rows are packed from 0, so frameTimer works as a row index here.
            if (frameTimer == i) {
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
          
          if (holeData[activeBall][0] == 0) {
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
      } else if (delayFrames == 9) {
        if (frameTimer2 > 0) { drawScene(g); frameTimer2--; }
        else {
          viewMode = prevState;
          ballKind = 10;
          
          if (gameMode == 2 || gameMode == 3) {
          int oldPlayer = activeBall;
          // Flips the player index between 0 and 1.
          int other = (oldPlayer + 1) & 1;
          
          // Differences are shifted right by 12 before squaring, and the squares by 10, so the
          // sums stay inside int range. A raw difference of 2^24 becomes 4096, and its square
          // shifted becomes 16384.
          int dx = (targetX - holeData[oldPlayer][1]) >> 12;
          int dz = (targetY - holeData[oldPlayer][3]) >> 12;
          int otherDx = (targetX - holeData[other][1]) >> 12;
          int otherDz = (targetY - holeData[other][3]) >> 12;
          
          // The player farther from the hole plays next; a player who has holed out always hands over.
          if ((finishedMask == 0 && (((otherDx * otherDx) >> 10) + ((otherDz * otherDz) >> 10) > ((dx * dx) >> 10) + ((dz * dz) >> 10)))
          || (finishedMask & (1 << oldPlayer)) != 0) {
            activeBall = other;
          }
          
          // bestFlag lets planShot run once per computer turn.
          if (gameMode == 2 && activeBall == 1) {
            bestFlag = 1;
          }
          }
          
          updateCamera();
          aimAngle = terrainAt(holeData[activeBall][1],holeData[activeBall][3]) << 16;
          holeData[activeBall][5] = getPixel(holeData[activeBall][1],holeData[activeBall][3]);
          chooseClub(activeBall);
          angle = (aimAngle >> 16);
          cursorState = 1;
          needsRedraw = true;
          menuState = 0;
          ballAnimState = 7;
          delayFrames = 8;
        }
      } else if (delayFrames == 10) {
        if (frameTimer2 > 0) { drawScene(g); frameTimer2--; }
        else {
          int nextHole = currentHole2 + 1;
          if (nextHole > 17) { nextHole = 17; }
          
          int diff = computeScoreDiff(nextHole);
          if (diff < 0) { diff = -diff; }
          
          // In match modes the round also ends early once currentHole2 plus the absolute
          // difference reaches 18. For example, at hole index 14 a difference of 4 gives 18 and
          // ends it.
          if (currentHole2 == 17 || ((gameMode == 2 || gameMode == 3) && currentHole2 + diff >= 18)) {
            currentHole2 = 17;
            audioLevel = 1;
            if (gameMode == 2 || gameMode == 3) {
              delayFrames = 13;
            } else {
              delayFrames = 12;
            }
          } else {
            currentHole2++;
            freshGame = 1;
            audioLevel = 0;
            angle = (aimAngle >> 16);
            saveGame(gameMode);
            nextState = 6;
            delayFrames = 4;
          }
        }
      } else if (delayFrames == 11) {
        drawHoleInfo(g);
        
        if ((keyState & (32 | 1024 | 16)) != 0) {
          keyState = 0;
          
          cursorState = 1;
          needsRedraw = true;
          delayFrames = 8;
        }
      } else if (delayFrames == 12) {
        drawScoreboard(g);
        
        if ((keyState & 32) != 0) {
          keyState = 0;

          // audioLevel is set to 1 when the round is over, so leaving the scoreboard goes on to
          // results or to the reset.
          if (audioLevel == 1) {
            if (gameMode == 2 || gameMode == 3) {
              nextState = 7;
              delayFrames = 4;
            } else {
              delayFrames = 13;
            }
          } else {
            menuState = 0;
            delayFrames = 8;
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
       } else if (delayFrames == 13) {
        drawResults(g);

        if ((keyState & (32 | 1024 | 16)) != 0) {
          keyState = 0;

          if (gameMode != 4) {
            hitScore &= ~(1 << gameMode);
          } else {
            forfeitFlag = 1;
          }

          if (gameMode == 2 || gameMode == 3) {
            delayFrames = 12;
          } else {
            // Integer division, so a checksum of 7,500,000 gives 2 points. The victory screen
            // needs mode 4, courseCount 2 and a new best.
            int points = checksum / 3000000;

            if (gameMode == 4 && courseCount == 2 && points > bestScore) {
              bestScore = points;
              delayFrames = 14;
            } else {
              nextState = 7;
              delayFrames = 4;
            }
          }
        }
      } else if (delayFrames == 14) {
        drawVictory(g);
        
        if ((keyState & (32 | 1024 | 16)) != 0) {
          keyState = 0;
          nextState = 7;
          delayFrames = 4;
        }
      }
      
      painting = false;
    }
  }
}
