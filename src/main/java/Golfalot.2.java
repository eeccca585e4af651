import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class Golfalot extends MIDlet
{
       private GameCanvas canvas = new GameCanvas();

       /**
        * All drawing and mask code here assumes a 176 by 208 pixel screen.
        */
       class GameCanvas extends FullCanvas implements Runnable
       {
              private Image backImage;
              private int course[][];
              private int highlightColor;
              // Cubic Bezier weights for start point, first control, second control and end point
              private int bezierW0[];
              private int bezierW1[];
              private int bezierW2[];
              private int bezierW3[];
              // Span edge x positions per scanline and their counts
              private short spanX[][];
              private int spanCount[];
              /**
               * amin and amax are reset to 0x7fffffff and -1 after each fill, so the first edge of
               * the next shape sets both.
               */
              private int amin;
              private int amax;
              private byte screenMask[];
              private byte viewMask[];
              private short fillVector[];
              private int sin[];
              private byte atanTan[];
              private int zoom;
              private int maxZoom;
              private int aiMode;
              private int cx;
              private int cy;
              private int angle;
              private int tank_slot;
              private int mode;
              private int sx;
              private int sy;
              private int holeIndex;
              private int cptr;
              private int parTime[][];
              private int moveTo[];
              private int shot;
              private int currentHole;
              private int settings;
              private int vpwid;
              private int vphgt;
              private int[] holeHardness;
              private int southPole;
              private int chksm;
              private int isfx;
              private int maxStroke;
              private int hbp;
              private int done;
              private int savedSlots;
              private int holeNumberStrokeSettings;
              private short[] meterCycle;
              private int clubIndex;
              private int[] sections;
              private int cntr;
              int[] holeStrokeMap;
              private int[] xTimes;


       /**
        * Reads record 1 (shared data), then record slot + 1. Returns 1 on success and 0 if
        * anything throws, for instance when the store does not exist, since it is opened without
        * create. Fields set before the exception keep their new values.
        */
       private int loadGame(int slot)
              {
	      		  RecordStore rs = null;
                  int rv = 0;
                  try{
                     rs = RecordStore.openRecordStore("golfalot", false);
                     byte[] b = new byte[96];
                     rs.enumerateRecords(null, null, false);
                     // get 1st record, Common data
                     rs.getRecord(1, b, 0);
                     settings = b[0] & 0xFF;
                     isfx = b[1] & 0xFF;
                     // Four bytes, little-endian, as saveGame writes them.
                     chksm = (int) ((b[2] & 0xFF) + (b[3] & 0xFF)*256 + (b[4] & 0xFF)*65536
                                    + (b[5] & 0xFF)*16777216);
                     for(int i = 0; i < 18; i ++)
                        holeHardness[i] = b[i + 0 + 6] & 0xFF;
                     for(int i = 0; i < 14; i ++)
                     {
                        // course rows 8..21 sit at bytes 24..37 for course[0] and 40..53 for
                        // course[1], the same offsets saveGame writes.
                        course[0][i + 8] = b[i + 18 + 6] & 0xFF;
                        course[1][i + 8] = b[i + 18 + 18 - 2 + 6] & 0xFF;
                     }
                     savedSlots = b[56] & 0xFF;
                     hbp = b[56 + 1] & 0xFF;
                     maxStroke = b[56 + 2] & 0xFF;
                     done = 1;
                     // Do we have this slot filled
                     if(!((savedSlots >> slot & 1) == 1)) slot = 0;
                     // Slots 1 and 4 use the one-player layout. Slots 2 and 3 use the two-player
                     // layout, which adds a second course row and moveTo.
                     if(slot == 1 || slot == 4)
                     {
                        // get save Slot
                        rs.getRecord(slot + 1, b, 0);
                        currentHole = b[0] & 0xFF;
                        shot = b[1] & 0xFF;
                        holeIndex = b[2] & 0xFF;
                        cptr = b[3] & 0xFF;
                        sx = b[4] & 0xFF;
                        sy = b[5] & 0xFF;
                        for(int i = 0; i < 18; i++)
                           parTime[0][i] = b[i + 6];
                        course[0][1] = 0;
                        course[0][3] = 0;
                        for(int i = 0; i < 4; i++)
                        {
                           // course[0][1] and course[0][3] are 32-bit values stored little-endian.
                           course[0][1] |= (b[i+6+18] & 0xFF) << (i*8);
                           course[0][3] |= (b[i+6+18+4] & 0xFF) << (i*8);
                        }
                        // done stays 1 unless the current hole already has a parTime entry.
                        if(!(parTime[0][currentHole] == 0)) done = 0;
                     }
                     else if(slot == 2 || slot == 3)
                     {
                        // get saved Slot
                        rs.getRecord(slot + 1, b, 0);
                        currentHole = b[0] & 0xFF;
                        shot = b[1] & 0xFF;
                        holeIndex = b[2] & 0xFF;
                        cptr = b[3] & 0xFF;
                        sx = b[4] & 0xFF;
                        sy = b[5] & 0xFF;
                        course[0][1] = 0;
                        course[0][3] = 0;
                        course[1][1] = 0;
                        course[1][3] = 0;
                        for(int i = 0; i < 4; i++)
                        {
                           course[0][1] |= (b[i+6] & 0xFF) << (i*8);
                           course[0][3] |= (b[i+6+4] & 0xFF) << (i*8);
                           course[1][1] |= (b[i+6+8] & 0xFF) << (i*8);
                           course[1][3] |= (b[i+6+12] & 0xFF) << (i*8);
                        }
                        for(int i = 0; i < 18; i++)
                        {
                           parTime[0][i] = b[i + 6 + 16] & 0xFF;
                           parTime[1][i] = b[i + 6 + 16 + 18] & 0xFF;
                           // moveTo sits at bytes 76..93; this layout does not use bytes 58..75.
                           moveTo[i] = b[i + 6 + 16 + 18 + 18 + 18] & 0xFF;
                        }
                        if(!(parTime[0][currentHole] == 0)||!(parTime[1][currentHole] == 0)) done = 0;
                     }
                     // Close store
                     rs.closeRecordStore();
                     rs = null;
                     System.gc();                  
                     rv = 1;                 
                  }catch(Exception e){}
                  return rv;
              }
              //-------------------------------------------
              //-------------------------------------------
              private void saveGame(int slot)
              {
                  // Builds the shared record and, for slots 1 to 4, a slot record in the layouts
                  // loadGame reads. Values are cast to byte, so each must fit in 0..255; chksm and
                  // course[n][1] and [3] are split into four bytes. Slot 0 writes only the shared
                  // record, and exceptions are ignored.
                  RecordStore rs = null;
                  byte b[] = new byte[96];
                  byte e[] = null;                  
                  /* Common Data */
                  b[0] = (byte)settings;
                  b[1] = (byte)isfx;
                  b[2] = (byte)(chksm & 0xFF);
                  b[3] = (byte)(chksm >> 8 & 0xFF);
                  b[4] = (byte)(chksm >> 16 & 0xFF);
                  b[5] = (byte)(chksm >> 24 & 0xFF);
                  for(int i = 0; i < 18; i ++)
                  {
                     b[i + 0 + 6] = (byte) holeHardness[i];
                  }
                  // course settings
                  for(int i = 0; i <  14; i++)
                  {
                     b[i + 0 + 6 + 18] = (byte) course[0][8 + i];
                     b[i + 0 + 6 + 18 + 16] = (byte) course[1][8 + i];
                  }
                  b[56 + 0]     = (byte) savedSlots;
                  b[56 + 1]     = (byte) hbp;
                  b[56 + 2]     = (byte) maxStroke;
                  if(slot == 2 || slot == 3)
                  {
                     e = new byte[96];
                     e[0] = (byte) currentHole;
                     e[1] = (byte) shot;
                     e[2] = (byte) holeIndex;
                     e[3] = (byte) cptr;
                     e[4] = (byte) sx;
                     e[5] = (byte) sy;
                     for(int i = 0; i <  4; i++)
                     {
                        e[0 + i + 6] = (byte) (course[0][1] >> i*8 & 0xFF);
                        e[0 + i + 6 + 4] = (byte) (course[0][3] >> i*8 & 0xFF);
                        e[0 + i + 6 + 8] = (byte) (course[1][1] >> i*8 & 0xFF);
                        e[0 + i + 6 + 12] = (byte) (course[1][3] >> i*8 & 0xFF);
                     }
                     for(int i = 0; i < 18; i ++)
                     {
                        e[i + 0 + 6 + 16] = (byte) parTime[0][i];
                        e[i + 0 + 6 + 16 + 18] = (byte) parTime[1][i];
                        e[i + 0 + 6 + 16 + 18 + 18 + 18] = (byte) moveTo[i];
                     }
                  }
                  else if(slot == 1 || slot == 4)
                  {
                     e = new byte[96];
                     e[0] = (byte) currentHole;
                     // One-player slots store shot as 0.
                     e[1] = (byte) 0;
                     e[2] = (byte) holeIndex;
                     e[3] = (byte) cptr;
                     e[4] = (byte) sx;
                     e[5] = (byte) sy;
                     for(int i = 0; i < 18; i++)
                        e[i + 6] = (byte) parTime[0][i];
                     for(int i = 0; i < 4; i++)
                     {
                        e[0 + i + 6 + 18] = (byte) (course[0][1] >> i*8 & 0xFF);
                        e[0 + i + 6 + 18 + 4] = (byte) (course[0][3] >> i*8 & 0xFF);
                     }
                  }
                  try {
                     rs = RecordStore.openRecordStore("golfalot", true);
                     // First save creates all records
                     if((settings & 0x40) == 0)
                     {
                        rs.addRecord(b, 0, 96);
                        rs.addRecord(b, 0, 96);
                        rs.addRecord(b, 0, 96);
                        rs.addRecord(b, 0, 96);
                        rs.addRecord(b, 0, 96);
                        settings = settings | 0x40;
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
               * Returns an angle 0..255 by table lookup. The sign bits 0x100 (x < 0) and 0x80 (y <
               * 0) and the swap bit 0x40 select one of eight 64-entry runs. The ratio of the
               * smaller magnitude to the larger one picks the entry.
               */
              private int arctan(int x, int y)
              {
                      int flag = 0;
                      int ret;
                      // Extract sign of Y and X.
                      if (x < 0)
                      {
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
                              // Equal magnitudes, including (0, 0), use the entries from 512. Here
                              // flag >> 6 is 0, 2, 4 or 6, because 0x40 is not yet set.
                              ret = (int)(atanTan[512 + (flag >> 6)] & (0xFF));
                              return ret;
                      }
        
                      // After the swap x <= y, so (x << 6) / y lies in 0..63, since x == y
                      // returned earlier. Example: x = 3, y = 12 gives 192 / 12 = 16.
                      if (y < x)
                      {
                              flag |= 0x40;
                             int t = x; x = y; y = t;
                      }
                      // x/y ------> [0 ~ 1]
                      if (y == 0)
                      {
                              ret = (int)(atanTan[flag] & (0xFF));
                              return ret;
                      }
        
                      ret = (int)(atanTan[flag + ((x << 6) / y)] & (0xFF));
                      return ret;
              }
              
              /**
               * Integer square root by Newton's method, rounded down; zero or negative input gives
               * 0. Example for 10: 10, 5, 3, 3, so 3 is returned.
               */
              public int isqrt(int i)
              {
                  int j;
                  if(i <= 0)
                      return 0;
                  j = i;
                  for(;;)
                  {
                      int k = j;
                      j = k + i / k >> 1;
                      // The loop stops as soon as the estimate stops shrinking; j <= 0 also ends
                      // it if the sum goes negative.
                      if(j >= k || j <= 0)
                          break;
                  }
                  return j;
              }
              
			  /**
			   * Records where the edge from (it, jt) to (kt, lt) crosses each scanline, for later
			   * even-odd filling. mt is the largest x kept and nt is the number of rows.
			   */
			  private void addEdge(int it, int jt, int kt, int lt, int mt, int nt)
              {
                  // The endpoints are ordered so jt is the upper row. The edge covers rows jt up
                  // to but not including lt, so where one edge ends and the next begins, the
                  // shared row is counted once.
                  if(jt > lt)
                  {
                      int tx = jt;
                      jt = lt;
                      lt = tx;
                      tx = it;
                      it = kt;
                      kt = tx;
                  }
                  int i1 = it << 16;
                  // Horizontal edges add no crossings.
                  if(lt - jt != 0)
                  {
                      // amin and amax bound the rows touched, including rows off screen; the fill
                      // routines clamp them.
                      if(jt < this.amin)
                          this.amin = jt;
                      if(lt > this.amax)
                          this.amax = lt;
                      // x step per row in 16.16 fixed point. Example: from (0,0) to (10,4) the
                      // step is 2.5, giving x = 0, 2, 5, 7 on rows 0 to 3.
                      int j1 = ((kt - it) << 16) / (lt - jt);
                      for(int k1 = jt; k1 < lt; k1++)
                      {
                          // Rows off screen are skipped, but x still advances. A row keeps at most
                          // 32 crossings, and further ones are dropped.
                          if(k1 >= 0 && k1 < nt && spanCount[k1] < 32)
                          {
                              int l1 = i1 >> 16;
                              if(l1 > mt)
                                  l1 = mt;
                              if(l1 < 0)
                                  l1 = 0;
                              spanX[spanCount[k1]][k1] = (short)l1;
                              spanCount[k1]++;
                          }
                          i1 += j1;
                      }
        
                  }
              }
        
              /**
               * Returns the smallest unused crossing x on row i and marks it used with 32767, or
               * -1 once all are used. x is clamped to 0..mt, and mt is 176 at every call here, so
               * 32767 never matches a real crossing. Callers call this only when the row holds at
               * least two crossings.
               */
              private int popSpanX(int i)
              {
                  int i1 = 0;
                  int j1 = spanX[i1][i];
                  for(int k1 = 1; k1 < spanCount[i]; k1++)
                      if(spanX[k1][i] < j1)
                      {
                          i1 = k1;
                          j1 = spanX[k1][i];
                      }
        
                  spanX[i1][i] = 32767;
                  if(j1 == 32767)
                      return -1;
                  else
                      return j1;
              }
        
              /**
               * Fills between crossings taken in left-to-right pairs (even-odd rule). It then
               * resets each row's count and the row bounds so the next shape starts empty. A row
               * with a single crossing draws nothing.
               */
              private void fillSpans(Graphics g, int i)
              {
                  g.setColor(i);
                  int j = amin;
                  int k = amax;
                  if(j < 0)
                      j = 0;
                  if(k > 208)
                      k = 208;
                  for(int i1 = j; i1 < k; i1++)
                  {
                      if(spanCount[i1] > 1)
                          do
                          {
                              int j1 = popSpanX(i1);
                              int k1 = popSpanX(i1);
                              if(j1 == -1 || k1 == -1)
                                  break;
        
                              g.fillRect(j1, i1, k1 - j1, 1);
                          } while(true);
                      spanCount[i1] = 0;
        
                  }
                  this.amin = 0x7fffffff;
                  this.amax = -1;
              }
        
              // Writes the collected spans as value i into the view mask (j == 1) or the screen mask
              private void fillMask(int i, int j)
              {
                  int k = this.amin;
                  int i1 = this.amax;
                  if(k < 0)
                      k = 0;
                  int j1;
                  if(j == 1)
                  {
                      // vphgt and vpwid are 16.16 fixed point; the mask index is row * width + x
                      // with that width.
                      if(i1 > vphgt >> 16)
                          i1 = vphgt >> 16;
                      j1 = vpwid >> 16;
                  } else
                  {
                      if(i1 > 208)
                          i1 = 208;
                      j1 = 176;
                  }
                  for(int k1 = k; k1 < i1; k1++)
                  {
                      if(spanCount[k1] > 1)
                          do
                          {
                              int l1 = popSpanX(k1);
                              int i2 = popSpanX(k1);
                              if(l1 == -1 || i2 == -1)
                                  break;
                              // A span lying wholly left or right of the mask is skipped, and
                              // continue moves on to the next pair.
                              if(i2 <= 0 || l1 >= j1)
                                  continue;
                              if(l1 < 0)
                                  l1 = 0;
                              if(i2 > j1)
                                  i2 = j1;
                              for(int j2 = l1; j2 < i2; j2++)
                                  if(j == 1)
                                      viewMask[k1 * j1 + j2] = (byte)i;
                                  else
                                      screenMask[k1 * j1 + j2] = (byte)i;
        
                          } while(true);
                      spanCount[k1] = 0;
                  }
        
                  // Rows from the view height to 208 may hold crossings the clamped loop did not
                  // reach. Clearing them keeps them out of the next shape.
                  if(this.amin < vphgt >> 16 && j == 1)
                  {
                      for(int l = vphgt >> 16; l < 208; l++)
                          spanCount[l] = 0;
        
                  }
                  this.amin = 0x7fffffff;
                  this.amax = -1;
              }
        
              /**
               * i is the vertex count, and the last vertex joins back to the first. j != 0 fills
               * by even-odd pairs; j == 0 takes only the first two crossings of each row.
               */
              private void fillPolygon(Graphics g, int ai[], int ai1[], int i, int j)
              {
                  for(int k = 0; k < i; k++)
                  {
                      int j1;
                      int k1;
                      if(k == i - 1)
                      {
                          j1 = ai[0];
                          k1 = ai1[0];
                      } else
                      {
                          j1 = ai[k + 1];
                          k1 = ai1[k + 1];
                      }
                      addEdge(ai[k], ai1[k], j1, k1, 176, 208);
                  }
        
                  int l = amin;
                  int i1 = amax;
                  if(l < 0)
                      l = 0;
                  if(i1 > 208)
                      i1 = 208;
                  for(int l1 = l; l1 < i1; l1++)
                  {
                      if(j != 0)
                          do
                          {
                              int k2 = popSpanX(l1);
                              int l2 = popSpanX(l1);
                              if(k2 == -1 || l2 == -1)
                                  break;
        
                              g.fillRect(k2, l1, l2 - k2, 1);
                          } while(true);
                      else
                      {
                          // Convex polygon: exactly two edges per scanline
                          short word0 = spanX[0][l1];
                          short word1 = spanX[1][l1];
                          if(word0 > word1)
                          {
                              short word2 = word0;
                              word0 = word1;
                              word1 = word2;
                          }
                          g.fillRect(word0, l1, word1 - word0, 1);
                      }
                      spanCount[l1] = 0;
                  }
        
                  this.amin = 0x7fffffff;
                  this.amax = -1;
              }

              // Draws a shape made of cubic Bezier segments seen from above
              private void drawShapeTopDown(Graphics g, int shape, int color)
              {
                  // With clubIndex 1 a highlighted shape is drawn by drawPatternShape instead.
                  // With clubIndex 0 its spans are collected here and handed to fillPatternSpans.
                  if(color == highlightColor && clubIndex == 1)
                  {
                      drawPatternShape(g, 1);
                  } else
                  {
                      // The shape entry halved is the index of its header: a segment count, then 8
                      // shorts per segment holding start x,y, end x,y, first control x,y and
                      // second control x,y.
                      int ptr = fillVector[shape] >> 1;
                      short count = fillVector[ptr];
                      ptr++;
                      int camX = cx >> 8;
                      int camY = cy >> 8;
                      int scale = this.zoom;
                      // Sampling step along t: 15 gives 7 samples per segment, 10 gives 10 in
                      // aiMode 1, and 2 gives 50 at maximum zoom.
                      int step = 15;
                      if(aiMode == 1)
                          step = 10;
                      else if(scale == maxZoom)
                          step = 2;
                      for(int seg = 0; seg < count; seg++)
                      {
                          // Control points are in whole units while camX is in 1/256 units, hence
                          // camX >> 8 here; multiplying by zoom and shifting by 8 gives pixels.
                          int x0 = (fillVector[ptr + 0] - (camX >> 8)) * scale >> 8;
                          int y0 = (fillVector[ptr + 1] - (camY >> 8)) * scale >> 8;
                          for(int t = 1; t <= 99; t += step)
                          {
                              // The weighted sum is shifted down by 8 to match camX's 1/256 units;
                              // the final >> 16 removes both that factor and the zoom factor.
                              int x1 = ((bezierW0[t] * fillVector[ptr + 0] + bezierW1[t] * fillVector[ptr + 4] + bezierW2[t] * fillVector[ptr + 6]
                                      + bezierW3[t] * fillVector[ptr + 2] >> 8) - camX) * scale >> 16;
                              int y1 = ((bezierW0[t] * fillVector[ptr + 1] + bezierW1[t] * fillVector[ptr + 5] + bezierW2[t] * fillVector[ptr + 7]
                                      + bezierW3[t] * fillVector[ptr + 3] >> 8) - camY) * scale >> 16;
                              addEdge(x0, y0, x1, y1, 176, 208);
                              x0 = x1;
                              y0 = y1;
                          }
                          // The final edge goes to the exact end point, which closes the segment.
                          addEdge(x0, y0, (fillVector[ptr + 2] - (camX >> 8)) * scale >> 8, (fillVector[ptr + 3] - (camY >> 8)) * scale >> 8, 176, 208);
                          ptr += 8;
                      }
                      if(color == highlightColor && clubIndex == 0)
                          fillPatternSpans();
                      else
                          fillSpans(g, color);
                  }
              }

              // Draws a shape made of cubic Bezier segments in perspective, clipping at the near plane
              private void drawShapePerspective(Graphics g, int shape, int color)
              {
                  // The perspective view passes 0 to drawPatternShape, where the top-down view
                  // passes 1.
                  if(color == highlightColor && clubIndex == 1)
                  {
                      drawPatternShape(g, 0);
                  } else
                  {
                      int ptr = fillVector[shape] >> 1;
                      short count = fillVector[ptr];
                      ptr++;
                      int camX = cx >> 16;
                      int camY = cy >> 16;
                      int dir = angle & 0xff;
                      for(int seg = 0; seg < count; seg++)
                      {
                          int dx = fillVector[ptr + 0] - camX;
                          int dy = fillVector[ptr + 1] - camY;
                          int havePrev = 0;
                          int prevX = 0;
                          int prevY = 0;
                          // The point relative to the camera is rotated by the view direction; sin
                          // indexed with dir + 64, wrapped to 0..255, is the second rotation term.
                          // px is the sideways offset scaled by 176/256, and depth gets 25600
                          // added before projection.
                          int px0 = (-dx * sin[dir + 64 & 0xff] + dy * sin[dir] >> 8) * 176 >> 8;
                          int depth0 = (dx * sin[dir] + dy * sin[dir + 64 & 0xff] >> 8) + 25600;
                          int py0 = ((depth0 * 128 >> 8) - 7680) * 176 >> 8;
                          // z is the projection divisor and reaches the near limit of 10 once
                          // depth0 is at least 2966. Example: a point at the camera gives depth0 =
                          // 25600, z0 = 25600 * 221 >> 16 = 86, py0 = (12800 - 7680) * 176 >> 8 =
                          // 3520, so the screen row is 208 - 3520 / 86 = 168.
                          int z0 = depth0 * 221 >> 16;
                          // t runs 1, 10, ..., 91, giving eleven samples per segment, so the
                          // weight arrays need at least 100 entries.
                          for(int t = 1; t <= 99; t += 9)
                          {
                              int bx = (bezierW0[t] * fillVector[ptr + 0] + bezierW1[t] * fillVector[ptr + 4] + bezierW2[t] * fillVector[ptr + 6]
                                      + bezierW3[t] * fillVector[ptr + 2] >> 16) - camX;
                              int by = (bezierW0[t] * fillVector[ptr + 1] + bezierW1[t] * fillVector[ptr + 5] + bezierW2[t] * fillVector[ptr + 7]
                                      + bezierW3[t] * fillVector[ptr + 3] >> 16) - camY;
                              int px1 = (-bx * sin[dir + 64 & 0xff] + by * sin[dir] >> 8) * 176 >> 8;
                              int depth1 = (bx * sin[dir] + by * sin[dir + 64 & 0xff] >> 8) + 25600;
                              int py1 = ((depth1 * 128 >> 8) - 7680) * 176 >> 8;
                              int z1 = depth1 * 221 >> 16;
                              // Near-plane clipping: when the piece crosses z = 10, the end behind
                              // it is moved along the piece to z = 10. dz is positive here, and z
                              // is at least 10 afterwards, so the later divisions by z never
                              // divide by zero.
                              if(z1 >= 10 && z0 < 10)
                              {
                                  int dz = z1 - z0;
                                  int stepX = (px1 - px0 << 16) / dz;
                                  int stepY = (py1 - py0 << 16) / dz;
                                  px0 = ((10 - z0) * stepX >> 16) + px0;
                                  py0 = ((10 - z0) * stepY >> 16) + py0;
                                  z0 = 10;
                              }
                              // At most one of the two clips runs per piece, because the first one
                              // leaves z0 at 10.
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
                                  // Reusing the previous projected end makes consecutive pieces
                                  // share exactly the same vertex. After a fully clipped piece
                                  // havePrev is 0, so the start is projected afresh.
                                  if(havePrev == 0)
                                  {
                                      // 88 centres x on the 176-pixel-wide screen; rows count
                                      // upward from the bottom edge at 208.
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
                              px0 = px1;
                              py0 = py1;
                              z0 = z1;
                          }
                          // Last piece up to the segment's end point
                          int ex = fillVector[ptr + 2] - camX;
                          int ey = fillVector[ptr + 3] - camY;
                          int px1 = (-ex * sin[dir + 64 & 0xff] + ey * sin[dir] >> 8) * 176 >> 8;
                          int depth1 = (ex * sin[dir] + ey * sin[dir + 64 & 0xff] >> 8) + 25600;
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
                      fillSpans(g, color);
                  }
              }

       }

}
