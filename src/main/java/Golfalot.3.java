import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class Golfalot extends MIDlet {

    private GameCanvas canvas = new GameCanvas();

    class GameCanvas extends FullCanvas implements Runnable {

        private boolean active;
        private Image ballShadow;
        private Image backImage;
        private int[][] holeData;
        private int[] matrixA;
        private int[] matrixB;
        private int[] matrixC;
        private int[] matrixD;
        private byte[] clearMask;
        private byte[] depthBuffer;
        // Polygon lists, indexed by mesh id.
        private short[] holeData2;
        private int[] sinTable;
        private int scale;
        private int bunkerTotal;
        private int baseScale;
        private int cameraX;
        private int cameraY;
        private int angle;
        private int viewMode;
        private int targetX;
        private int targetY;
        private int power;
        private int maxPower;
        private int powerStep;
        private int elapsed;
        private int aimAngle;
        private int frameCount;
        private int par;
        private int courseIndex;
        private int ballKind;
        private int[][] grid;
        private int gameMode;
        private int activeBall;
        private int fx;
        private int fy;
        private int lightX;
        private int lightY;
        private int optionFlags;
        private int resultIndex;
        private int bounceCount;
        private int ballLandX, ballLandY;
        private int bufferWidth;
        private int bufferHeight;
        private int level;
        private int courseCount;
        private int timer;
        private short[] buffer;
        private int selection;
        private int[] values;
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
        private int[] greenTiles;
        private int[] clubOrder;
        private int[] roughTiles;
        private int[] ballIds;
        private int[] gameIds;

        private void projectPoint(int[] result) {
            int tx = result[0];
            int ty = result[1];
            int tz = result[2];
            
            int sx;
            int sy;
            int sz;
            
            // viewMode 1 is the perspective view; any other value gives the top-down map scaled by
            // scale.
            if (viewMode == 1) {
                // 3D projection:
               
                int camYaw = angle & 0xff;

                int dx = tx - cameraX >> 8;
                int dz = tz - cameraY >> 8;

                // Rotate (dx, dz) by camYaw.
                int rx = (-dx * (sinTable[camYaw + 64 & 0xff] >> 8)
                          + dz * (sinTable[camYaw] >> 8) >> 8) * 176 >> 8;
                int depth = (dx * (sinTable[camYaw] >> 8)
                          + dz * (sinTable[camYaw + 64 & 0xff] >> 8) >> 8) + 25600;
                
                // Add in y-position.
                int ry = ((depth * 128 >> 8) + (ty >> 8) - 7680) * 176 >> 8;

                int q = depth * 221 >> 16;                
                // Points too near or behind the camera collapse to 0 rather than dividing by a
                // tiny or negative q.
                if (q > 10) {                    
                    sx = rx / q + 88;
                    sy = 208 - ry / q;                    
                    sz = 512 / q;
                } else {
                    sx = sy = sz = 0;                  
                }              
            } else {
                sx = (((tx - cameraX) >> 8) * scale) >> 16;
                sy = (((tz - cameraY) >> 8) * scale) >> 16;
                sz = 2*scale >> 8;
                // In the top-down view, height shows as a larger size.
                sz += (ty >> 16) / 5;
            }
            
            // Every projected point keeps a size of at least 3.
            if (sz < 3) sz = 3;           
            result[0] = sx;
            result[1] = sy;
            result[2] = sz;
        }
               
        private void drawMesh(int meshId, int colour, int oldScale) {
     
            short[] mesh = holeData2;                  
            // The stored offset is doubled, so it is halved to index shorts; the first short at
            // that index is the polygon count.
            int polyListDataIndex = mesh[meshId] >> 1;          
            short numPolys = mesh[polyListDataIndex];
            polyListDataIndex++;
           
            if (oldScale == 1) {
                
                // Buffer coordinates are relative to its top-left corner, half a buffer from the
                // target.
                int x = targetX - (bufferWidth >> 1) >> 8;
                int y = targetY - (bufferHeight >> 1) >> 8;
               
                for (int i = 0 ; i < numPolys ; i++) {
                
                    int lastX = mesh[polyListDataIndex + 0] - (x >> 8);
                    int lastY = mesh[polyListDataIndex + 1] - (y >> 8);
                    
                    for(int j = 1 ; j <= 99 ; j++) {
                     
                        // Each polygon is 8 shorts: start (0,1), end (2,3) and two control points
                        // (4,5) and (6,7); matrixA..D weight them for step j, giving a 100-segment
                        // curve closed by the edge to the end point below.
                        int px = (matrixA[j] * mesh[polyListDataIndex + 0]
                               + matrixB[j] * mesh[polyListDataIndex + 4]
                               + matrixC[j] * mesh[polyListDataIndex + 6]
                               + matrixD[j] * mesh[polyListDataIndex + 2] >> 8) - x >> 8;
                     
                        int py = (matrixA[j] * mesh[polyListDataIndex + 1]
                               + matrixB[j] * mesh[polyListDataIndex + 5]
                               + matrixC[j] * mesh[polyListDataIndex + 7]
                               + matrixD[j] * mesh[polyListDataIndex + 3] >> 8) - y >> 8;
                    
                        // Edges are clipped to the buffer size in whole pixels.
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
                               
                int x = 88;
                int y = 104;                
                int scale2 = scale;
              
                for (int i = 0 ; i < numPolys ; i++) {
             
                    int lastX = mesh[polyListDataIndex + 0] * scale2 >> 8;
                    lastX += x;
                    int lastY = mesh[polyListDataIndex + 1] * scale2 >> 8;
                    lastY += y;               
                  
                    for(int j = 1 ; j <= 99 ; j++) {
                     
                        int px = ((matrixA[j] * mesh[polyListDataIndex + 0]
                               + matrixB[j] * mesh[polyListDataIndex + 4]
                               + matrixC[j] * mesh[polyListDataIndex + 6]
                               + matrixD[j] * mesh[polyListDataIndex + 2] >> 16) * scale2 >> 8) + x;
                     
                        int py = ((matrixA[j] * mesh[polyListDataIndex + 1]
                               + matrixB[j] * mesh[polyListDataIndex + 5]
                               + matrixC[j] * mesh[polyListDataIndex + 7]
                               + matrixD[j] * mesh[polyListDataIndex + 3] >> 16) * scale2 >> 8) + y;
                    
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
       
        private void drawAimGuide(Graphics g, int swingPower,
                           int aimUp, int aimAngle, int x, int y) {
                           
                         
            int[] px1 = {0, 0, 0, 0};    
            int[] py1 = {0, 0, 0, 0};
            int[] px2 = {16, 24, 16};
            int[] py2 = {-4, 0, 4};
                            
                      
            int ballImageSize  = ballShadow.getHeight() >> 1;
            
            int shadowOffset = 15 * ballShadow.getHeight() / 46;
            
            g.drawImage(ballShadow,  x - ballImageSize, y - ballImageSize,
                        Graphics.TOP | Graphics.LEFT);
                        
            // 16.16 centre plus half a pixel, so the >> 16 below rounds to the nearest pixel.
            int bx = (x << 16) + 32768;
            int by = (y << 16) + 32768;
            
            ballImageSize--;
           
            g.setColor(0x800000);           
            
            int yellow = 0;
            // Meter reading to arc length: full power 65536 gives 11853824, which is 18 quads of
            // 10 table steps plus a remainder of 57344.
            int powerTmp = swingPower * 184 - 204800;
            if (powerTmp < 0) powerTmp = 0;
              
            int steps = powerTmp / 655360;
            int remainder = powerTmp - 655360 * steps;
            
            int maxAngle = -8330951;
            // Starts at table angle 40 and sweeps backwards, turning yellow past 0 and red past
            // about -127.
            int angle = 2621440;
            
            int nx = sinTable[angle >> 16 & 0xff];
            int ny = sinTable[(angle >> 16) + 64 & 0xff];
                            
            px1[0] = bx + (nx * shadowOffset) >> 16;
            py1[0] = by + (ny * shadowOffset) >> 16;
                           
            px1[1] = bx + (nx * ballImageSize) >> 16;
            py1[1] = by + (ny * ballImageSize) >> 16;
            
            // Power arc, drawn as quads between the two radii.
            for (int i = 0 ; i < steps ; i++) {
                
                // Each quad's colour is chosen from its start angle, before the step.
                if (angle <= 0 && angle > maxAngle && yellow == 0) {
                    
                    g.setColor(0xffff00);
                    yellow = 1;
                }
                
                if (angle < maxAngle && yellow == 1) {
                    
                    g.setColor(0xff0000);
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
                                        
                // The far edge becomes the next quad's near edge, with corners swapped to keep
                // their order around the quad.
                px1[0] = px1[3];                
                py1[0] = py1[3];
                px1[1] = px1[2];
                py1[1] = py1[2];                
            }
            
            if (remainder > 0) {
            
                if (angle <= 0 && angle > maxAngle && yellow == 0) {
                    
                    g.setColor(0xffff00);
                    yellow = 1;
                }
                
                if (angle < maxAngle && yellow == 1) {
                    
                    g.setColor(0xff0000);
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
            
            // Here aimAngle is the parameter, a plain table index, not the 16.16 field.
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
        
        private void updateSwing(int speed) {
          
            // In mode 4 the meter speeds up by 256 per courseCount; option flag 16 takes 256 off.
            if (gameMode == 4) {
            
                speed += courseCount *256;
             
                if ((optionFlags & 16) == 16 )
                    speed -= 256;              
            }
      
            if (powerStep > 0 && powerStep < 117964800) {              
                powerStep += speed*5*1024 >>16;               
                if (powerStep > 1800) powerStep = 1800;
            }
    
            if (powerStep != 0){              
                int change =  powerStep * 40;
                power += change * speed >> 16;
            }
          
            // At full power the first peak is recorded in maxPower (-1 means unset) and the meter
            // turns back down with a step of -2400.
            if (power > 65536) {
                power = 65536;
                if (maxPower == -1) maxPower = power;
                powerStep = -2400;                
                elapsed = 3;         
                
            }
                      
            // When the falling meter passes zero, the swing moves to its next state.
            if (power < 0){            
                power = 0;       
                advanceSwingState(); 
            }
        }   
       
        private void updateBall(int speed, int fx, int fy ) {
                    
            // Spin decays toward zero by a fixed amount per step and is clamped so it never
            // changes sign.
            if (angularSpeed > 0) {
                angularSpeed -= 133508 * speed >> 16;
                if (angularSpeed < 0)
                    angularSpeed = 0;
            } else {
                angularSpeed += 133508 * speed >> 16;
                if (angularSpeed > 0)
                    angularSpeed = 0;
            }
               
            // Velocity is polar: hazardAngle (16.16, table index in the top bits) gives the
            // heading and cameraZoom the magnitude; the entry 64 steps on is the cosine, so 256
            // entries make a full turn.
            accelX = (sinTable[(hazardAngle >> 16) & 0xff] >> 8) * (cameraZoom >> 8);
            accelZ = (sinTable[((hazardAngle >> 16) + 64) & 0xff] >> 8) * (cameraZoom >> 8);
          
            if (drawY == 0) {
                if (angularSpeed != 0)
                    hazardAngle += (angularSpeed >> 8) * ((speed >> 1) + (speed >> 2)) >> 8;

                // Wind fx, fy phases in over the first 16 steps as aimPitch counts up to its cap.
                resultIndex = (fx * aimPitch >> 12) * speed >> 8;
                bounceCount = (fy * aimPitch >> 12) * speed >> 8;
                // Gravity lowers vertical speed by 2511 per unit time.
                ballGravity -= 2511 * speed >> 8;

                ballPosX += resultIndex;                  
                ballPosZ += bounceCount;
                
            } else {            
                ballPosX += ballLandX;
                ballPosZ += ballLandY;
            }

            ballPosX += ((accelX >> 8) * speed) >> 8;
            ballHeight += ((ballGravity >> 8) * speed) >> 8;
            ballPosZ += ((accelZ >> 8) * speed) >> 8;
            aimPitch++;                      
            if (aimPitch > 16)  aimPitch = 16;
        
            int surface = getPixel(ballPosX, ballPosZ);
         
            if (drawY == 1 && lastSurface <= 2 && surface ==  7) {
                // Rolling from surface 2 or lower onto surface 7:
                // go back to the last stored position.
                ballPosX = ballVelocityY;                   
                ballHeight = 0;                                      
                ballPosZ = ballVelocityZ;
              
                accelX = 0;                   
                ballGravity = 0;
                accelZ = 0;
                
                surface = getPixel(ballPosX, ballPosZ);
            }

            // drawY 0 is the airborne phase and 1 the rolling phase; within updateBall this is the
            // only switch from air to ground.
            if (drawY == 0 && ballHeight <= 0){
             
                ballGravity = 0;
                ballHeight = 0;
                drawY = 1;                
                // On landing, ground speed is scaled by aimAngle2 * 2/5: an aimAngle2 of 65536
                // keeps 26214/65536, which is 0.4 of the speed.
                cameraZoom = (cameraZoom >> 8) * ((aimAngle2 << 1) / 5) >> 8;
                
            }

            lastSurface = surface; 
            
            // Remembers the last position off surfaces 7 and 8, so the ball can be put back there.
            if (surface != 7 && surface != 8) {          
                ballVelocityY = ballPosX;
                ballVelocityZ = ballPosZ;
            }
              	
            if (drawY == 1) {   
        
                if (surface == 2) {
                    // While rolling, only surface 2 adds the lightX, lightY drift.
                    ballLandX = (lightX >> 8) * speed >> 8;
                    ballLandY = (lightY >> 8) * speed >> 8;
                    
                }else {                
                    ballLandX = 0; 
                    ballLandY = 0;
                }
                
                // frictions is indexed by surface code, so it needs an entry for every code
                // getPixel can return, including 9.
                cameraZoom -= frictions[surface] * speed;

      
                int checkX = (accelX >> 16) * (accelX >> 16);
                int checkY = (accelZ  >> 16) * (accelZ >> 16);
            
                // Stop test: the square of each whole-unit speed component is below 5, or the
                // speed is under 6.0.
                if ((checkX < 5 && checkY < 5) ||  cameraZoom < 6 * 65536) {

                    // A slow ball within the hole radius is holed (state 8); otherwise it stops
                    // once speed falls below 0.25.
                    if (isInHole()){                      
                        cameraZoom = 0;
                        animFrame = 0;
                        ballAnimState = 8;
                        ballLandY = 0;
                        ballLandX =0 ;
                        
                    }  else if ((checkX < 0 && checkY < 0)
                                  || cameraZoom < 65536/4)  {                   
                        cameraZoom = 0;
                        accelX = 0;
                        accelZ = 0;
                        animFrame = 0;
                        // Keeps a holed state from being overwritten.
                        if (ballAnimState != 8) ballAnimState = 7;
                    }
                }

            }           
    
        }       
        
        private boolean isInHole() {
            int dx = (targetX - ballPosX) >> 16;
            int dz = (targetY - ballPosZ) >> 16;
                          
            // Holed within two whole units of the target, measured on truncated offsets.
            if ((dx  * dx + dz * dz) < 4) {
                return true;                
            }
            else return false;
        }
      
        private void resetShot() {
            resultIndex = 0;
            bounceCount = 0;
            ballLandX = 0;
            ballLandY = 0;
            
            int dt = 0;
            // Fixed step of 2621/65536, about 1/25 of a unit time, so the recorded path replays at
            // a steady rate.
            int gravity = 2621;
          
            animFrame = 0;
            ballAnimState = 5;            
            
            // Shot origin, kept for the replay.
            frameCounter = ballPosX;
            ballVelocityX = ballPosZ;
         
            ballVelocityY = ballPosX;
            ballVelocityZ = ballPosZ;
            
            lastSurface = getPixel(ballPosX, ballPosZ);           
                        
            aimPitch = 0;
            // Simulate the whole flight, recording the path.
            while (ballAnimState == 5) {
            
                // Only the first 500 steps fit in particleData; later steps still count in dt.
                if (dt < 500) {
                    
                    particleData[0][dt] = ballPosX;
                    particleData[1][dt] = ballHeight;
                    particleData[2][dt] = ballPosZ;
                }
                
                // The loop ends only when updateBall sets state 7 (stopped) or 8 (holed), so
                // friction must eventually bring the speed under those thresholds.
                updateBall(gravity, fx, fy);
                animFrame += gravity;              
                dt++;
            }
            
            // Four extra copies of the final position make playback rest on it briefly.
            for(int i = 0; i < 4; i++) {
                if (dt < 500 ) {
                    particleData[0][dt] = ballPosX;
                    particleData[1][dt] = ballHeight;
                    particleData[2][dt] = ballPosZ;                    
                }
            
                dt++;
            
            }
            
            animLength = dt;
            
            // If the active ball's stored position is on surface 6, the ball returns to the last
            // position off surfaces 7 and 8.
            if (getPixel(holeData[activeBall][1], holeData[activeBall][3]) == 6) {
                ballPosX = ballVelocityY;
                ballPosZ = ballVelocityZ;
            }
        }
       
        private int scaleForSurface(int x2, int surface) {           
                
            if (surface == 0) x2 = x2 * 218 >> 8;
            if (surface == 3) x2 = x2 * 154 >> 8;
            
            if (surface == 5) x2 >>= 1;
            if (surface == 6) x2 >>= 1;
            
            return x2;                
        }
       
        private void launchShot(int distIndex, int powerIndex, int surfaceType) {
         
            // calculate required power.
                   
            if (maxPower > 60160) {
                // Overshooting past 60160 is penalised quadratically: a reading of 65536 gives p =
                // 5376 / 30 = 179 and 56320 - 32041 = 24279; readings between 56320 and 60160 are
                // only capped.
                int p = (maxPower-60160)/30;
             
                maxPower =  56320 - p*p;
             
            } else if (maxPower > 56320) {
                maxPower = 56320;
            } 
            
                       
            // Maps the capped meter reading to a 16.16 strength: 15360 gives 0 and 56320 gives
            // (40960 << 8) / 160 = 65536, full strength.
            int swingPower = ( ( (maxPower-(15*1024) )<<8 )/(10*16)  );         
            if (surfaceType == 0) swingPower = swingPower * 218 >> 8;
            if (surfaceType == 3) swingPower = swingPower * 154 >> 8;
            if (surfaceType == 5) swingPower >>= 1;
            if (surfaceType == 6) swingPower >>= 1;
            int gravity = distanceValues[distIndex]  * swingPower;
            // 222/256 converts club distance units to world units; distanceToHole applies the
            // inverse.
            int power = (clubDistances[distIndex] * 222 >> 8)  * swingPower;
            
            if (gameMode == 4) {
           
                int changePercent = 100;
                
                if ((optionFlags & 8) == 8)
                    changePercent = 110;
                else if ((optionFlags & 4) == 4)
                    changePercent = 105;
                    
                power = (clubDistances[distIndex] * 222 * changePercent / 100 >> 8)  * swingPower;
               
            }
           
            // Initial vertical speed from v = sqrt(2 * g * h) with gravity 2511 and h from the
            // club's height value; the mask keeps the whole-unit speed within 0..255 before it is
            // shifted back to 16.16.
            int speed = (isqrt((gravity >> 8) * 2511 * 2 >> 16) & 0xff) << 16;           
            // Flight time is 2v/g; the division runs before the * 2, and the >> 8 below removes
            // the extra scaling.
            int dist = (speed << 8) / 2511*2;
            dist >>= 8;           
            // Keeps the division below from dividing by zero when the ball gets no lift.
            if (dist == 0) dist = 1;
            
            // Horizontal speed is chosen so the ball covers the club's carry distance in exactly
            // the flight time.
            int zoom = (power / dist) << 8;
           
            if (speed == 0) speed = 1;
                                               
            cameraZoom = zoom;
            ballGravity = speed;
            hazardAngle = (aimAngle >> 16) & 0xff;
            hazardAngle <<= 16;
            angularSpeed = (spinFactors[powerIndex] * 3) >>1;
           
            // Sidespin comes from how far the meter stopped from 12032; with option flag 32,
            // deviations within ±1792 are ignored and larger ones are moved that much toward zero.
            int amount = this.power - 12032;
            
            if ((optionFlags & 32) != 0) {
                if (amount <= 7 * 256  && amount >= -7 * 256)
                    amount = 0;
                else if(amount > 0)
                    amount -= 7 * 256;                 
                else if(amount < 0)
                    amount += 7 * 256;                  
            }
            
            // For example, an amount of 1000 adds 65536 to the spin rate; the total is then
            // clamped to ±934561.
            angularSpeed += (amount << 16) / (10 * 100);
            
            if (angularSpeed > 934561)
                angularSpeed = 934561;               
            if (angularSpeed < -934561)
                angularSpeed = -934561;
              
            // Fraction of speed kept on landing (see updateBall), capped at 65536, which is 1.0.
            aimAngle2 = clubPower[powerIndex]  + bonusValues[distIndex];
           
            if (aimAngle2 > 65536)
                aimAngle2 = 65536;                
            drawY = 0;          
            resetShot();
        }
        
        private void startPutt(int swingPower) {
        
            // Putts skip the flight: strength above 15360 becomes a roll speed in whole units, at
            // most 30.
            int value = (swingPower - 60 * 256) >> 8;         
            if ( value > 30) value = 30;
                    
            hazardAngle = (aimAngle >> 16) & 0xff;
            hazardAngle <<= 16;                 
            angularSpeed = 0;
            drawY = 1;           
            cameraZoom = value << 16;
            ballGravity = 0;           
            // aimAngle2 only matters at landing, which a putt starting in the rolling phase never
            // reaches.
            aimAngle2 = 1;
            resetShot();           
        }
        
        private int terrainAt(int x, int y) {
            return  arctan((targetX - x) >> 15, (targetY - y) >> 15); 
        }
       
        private int distanceToHole(int x, int y) {           
            int distx = (targetX - x) >> 16;                 
            int disty = (targetY - y) >> 16;      
           
            int dist = isqrt(distx * distx + disty * disty);
           
            // World units to club distance units, the inverse of launchShot's 222/256: 222 world
            // units give 256.
            dist = (dist << 8) / 222;
           
            return dist;                 
        }
        
        private void setPixel(int rx, int ry, int pixelValue) {     
            
            int x = (((rx >> 8) * baseScale) >> 16) +88;
            int y = (((ry >> 8) * baseScale) >> 16) +104;
                        
            if (x >= 0 && y >= 0 && x < 176 && y < 208) {
                clearMask[y * 176 + x] = (byte) pixelValue;
            }
            
        }
        
        private int getPixel(int rx, int ry) {
                  
            // The detailed buffer centred on the hole is checked first, at one cell per whole
            // world unit; bufferWidth and bufferHeight are 16.16.
            int lx = rx - (targetX - (bufferWidth >> 1)) >> 16;
            int ly = ry - (targetY - (bufferHeight >> 1)) >> 16;
           
            if (lx >= 0 && lx < (bufferWidth >> 16) && ly >= 0 && ly < (bufferHeight >> 16)) { // inside the zoomed buffer.
                return (int) depthBuffer[(ly * (bufferWidth >> 16)) + lx];                            
            }      
            
            // Falls back to the 176x208 overview map, scaled by baseScale and centred on 88, 104;
            // the same mapping setPixel uses.
            int x = (((rx >> 8) * baseScale) >> 16) + 88;
            int y = (((ry >> 8) * baseScale) >> 16) + 104;           
            
            if (x >= 0 && y >= 0 && x < 176 && y < 208) {
                return (int) clearMask[y * 176 + x];                   
            }
         
            return 9;        
        }
    
        private void chooseClub(int f) {      
      
            // Layout: [1] and [3] position, [4] chosen slot, [5] surface, [6] distance, [7] slot
            // count, [8] onward club ids ending in -1.
            int[] ball = holeData[f]; 
          
            ball[6] = distanceToHole(ball[1], ball[3]);
            
            if ((ball[5] == 2) && (isClubUsable(ball[5], ball[6], 18))) {
            
                for (int i = 0; ball[8 + i ] != -1; i++) {                   
                    if (ball[8 + i] == 18)
                        ball[4] = i;
                } 
                      
            } else {             
                int dist;
                int sofarDist = 1000;          
                ball[4] = -1;         
                int personalBest = -1;
                
                for (int i = 0; ball[8 + i] != -1; i++) {
             
                    if (isClubUsable(ball[5], ball[6], ball[8 + i])) {
                      
                        if(personalBest == -1) personalBest = i;    
                            
                        int changePercent = 100;
                      
                        if (gameMode == 4) {                        
                            if ((optionFlags & 8) == 8)
                                changePercent = 110;
                            else if ((optionFlags & 4) == 4)
                                changePercent = 105;                                
                        }
                     
                        dist = (clubDistances[ball[8 + i]] * changePercent / 100) 
                                 - ball[6];    
                       
                        // Picks the usable club whose reach exceeds the distance by the least.
                        if (dist >= 0 && dist < sofarDist) {
                            ball[4] = i;
                            sofarDist = dist;
                        }
                    }                   
                }
             
                // If no usable club reaches, takes the first usable one; stays -1 when none is
                // usable.
                if(ball[4] == -1)   
                    ball[4] = personalBest;               
            }
        }

        private boolean isClubUsable( int type, int distance, int id) {
        
            // Each id list must end with -1, or the scan runs off the array.
            if (type == 5) {
                int i = 0;
                while (ballIds[i] != -1) {
                    if (ballIds[i] == id)
                        return true;                  
                    i++;         
                }
                
                return false; 
                  
            } else if (type != 6 && type != 3) {
                
                if (type == 3 || type == 0 || bunkerTotal != 1) {
                  
                    if(distance >= 95) {                  
                        if(type != 0) {
                            int i = 0;
                            while (fairwayTiles[i] != -1) {
                                if (fairwayTiles[i] == id)
                                    return true;                            
                                i++;
                            }
                         
                            return false;
                        } else {
                            int i = 0;
                            while (greenTiles[i] != -1) {
                                if (greenTiles[i] == id)
                                    return true;                              
                                i++;                         
                            }
                          
                            return false;
                        }

                    } else {
                    
                        int i = 0;
                        while (clubOrder[i] != -1) {
                            if (clubOrder[i] == id)
                                return true;                         
                            i++;
                        }
                       
                        return false;
                    }

                } else {
                              
                    int i = 0;
                    while (roughTiles[i] != -1) {
                        if (roughTiles[i] == id)
                            return true;                        
                        i++;
                    }
                 
                    return false;  
                }
            
            } else {
                int i = 0;
                while (gameIds[i] != -1) {
                    if (gameIds[i] == id)
                        return true;                      
                    i++;
                }
               
                return false;
            }        
        }

        private void prevClub(int f) {
        
            int[] ball = holeData[f];
         
            ball[4]--;
          
            // Wraps to the last slot; the loop below never ends unless some slot holds a usable
            // club.
            if (ball[4] < 0) 
                ball[4] = ball[7] - 1;
            
            while (!isClubUsable(ball[5], ball[6], ball[8 + ball[4]])) {
            
                ball[4] --;
               
                if (ball[4] < 0)
                    ball[4] = ball[7] - 1;
            }
        }

        private void nextClub(int f) {      
      
            int[] ball = holeData[f];
           
            ball[4]++;
            if (ball[4] >= ball[7])
                ball[4] = 0;
            
            while (!isClubUsable(ball[5], ball[6], ball[8+ball[4]])) {
              
                ball[4]++;
                if (ball[4] >= ball[7])
                    ball[4] = 0;                              
            }     
        }
     
     }
    
}
