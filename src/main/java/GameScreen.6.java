import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable
{
  /**
   * Score thresholds, in ascending order, one per level index.
   */
  static final int[] levelScores = {0, 8000, 20000, 40000, 60000, 80000, 100000, 120000, 140000, 160000, 180000, 200000, 220000,
      240000, 260000, 280000, 300000, 350000, 400000, 450000, 500000, 550000, 600000, 650000, 700000, 750000,
      800000, 850000, 900000, 950000, 1000000};
  static Graphics graphics;
  static long lastTime;
  static boolean initialized;
  static int frameCount;
  static int tickCount;
  static long stateTime;
  static int screen;
  static int menuIndex;
  static boolean paused;
  static int gameState;
  static boolean exitRequested;
  static int bannerProgress;
  static int bannerTarget;
  static int camSmooth;
  static int accel;
  static int alpha;
  static int heading;
  static int fadeAmount;
  static SpriteSheet[] sprites;
  static SpriteSheet[] fonts;
  static SpriteSheet gaugeSprite;
  static int cameraY;
  static int cameraX;
  static int trackHeading;
  static int playerTileY;
  static int currentTime;
  static int laneOffset;
  static int lateralPos;
  static int cameraHeight;
  static int horizonY;
  static int sideFogColor;
  static int bgColorNoise;
  static int fogStart;
  static Image[][] srcImages;
  static int backColor1;
  static int backColor2;
  static int baseX2;
  static byte imageScale;
  static short[] cellWidths;
  static int baseline;
  static int[] curvature;
  static int[] nodeY;
  static byte[] nodeDir;
  static int[] objectLens;
  static int[][] objectColors;
  static byte[] objectLft;
  static byte[] paletteBytes;
  static int[] curveFlags;
  static int[] segStartX;
  static int[] segStartY;
  static int[] segStartZ;
  static int[] segVecX;
  static int[] segVecY;
  static int[] segVecZ;
  static int[] segScale;
  static int[] clipBottom;
  static int[] clipLeft;
  static int[] clipWidth;
  static short[] itemFlags;
  static short[] hitListCounts;
  static int bottomLimit;
  static int[] hitListX0;
  static int[] hitListZ0;
  static int[] hitListX1;
  static int roadColor1;
  static int roadColor2;
  static Vehicle player;
  static boolean autoPlay2;
  static int cameraShift;

  private static void drawMessage(byte[] text, int x, int y)
  {
    graphics.setColor(0);
    // Clears the top and bottom 20-pixel bands of the 128x160 screen before text is placed.
    fillArea(0, 0, 128, 20);
    fillArea(0, 140, 128, 20);
    if(text != null && screen != 43)
      drawTextLines(wrapText(text, 2, 118), 2, 64, x, y);
    drawBottomBar();
  }

  private static void drawGauges()
  {
    // Redraws only when a value changed since the last frame. alpha and accel cache the values
    // that were drawn.
    if(alpha != camSmooth || accel != bannerTarget)
    {
      // Gauge values map as value * 42 >> 12 + 8, so 0..4096 spans x 8..50. For example, 2048 maps
      // to 29.
      int c = (Math.min(accel, bannerTarget) * 42 >> 12) + 8;
      setClipRect(c, 148, 50, 8);
      gaugeSprite.paint(graphics, 6, 8, 156, 0);

      int sx = (bannerProgress * 42 >> 12) + 8 + 5;
      int scr = (bannerTarget * 42 >> 12) + 8 + 5;
      int scam = (camSmooth * 42 >> 12) + 8 + 5;
      for(int color = 0; color < 5; color++)
      {
        graphics.setColor(LevelTables.colors[0][color]);
        // Five rows, each shifted one pixel left, give the bar a slanted edge.
        graphics.drawLine(sx - color, 149 + color, 55 - color, 149 + color);
        if(bannerProgress != camSmooth)
        {
          graphics.setColor(LevelTables.colors[1][color]);
          graphics.drawLine(scam - color, 149 + color, sx - color, 149 + color);
        }
        if(bannerProgress != bannerTarget)
        {
          graphics.setColor(LevelTables.colors[2][color]);
          graphics.drawLine(scr - color, 149 + color, sx - color, 149 + color);
        }
      }

      alpha = camSmooth;
      accel = bannerTarget;
    }
  }

  private static int drawDialog(int tilesVert, int color, int msgId1, int msgId2)
  {
    // Height is 13 per line plus margins, centred in the 160-pixel screen. For example, tilesVert
    // 2 gives height 53 and top 53.
    int height = 13 * (tilesVert + 1) + 14;

    int top = (160 - height) / 2;
    graphics.setColor(color);
    fillArea(0, top, 128, height);

    int barX;
    int barY;
    int barW;
    int barH;
    if(autoPlay2)
    {
      barX = 0;
      barY = 140;
      barW = 128;
      barH = 20;
    } else
    {
      barX = 0;
      barY = 148;
      barW = 128;
      barH = 12;
    }
    fillArea(barX, barY, barW, barH);

    String s1 = null;
    String s2 = null;
    // A failed string lookup leaves that message null instead of aborting the draw.
    try
    {
      if(msgId2 >= 0)
        s2 = Strings.get(msgId2);
      if(msgId1 >= 0)
        s1 = Strings.get(msgId1);
    }
    catch(Exception ignored)
    { }
    drawBottomMessages(s1, s2, 0);
    return top;
  }

  private static void drawBottomBar()
  {
    sprites[46].paint(graphics, 6, 0, 160, 0);
  }

  private static void drawSpeedometer()
  {
    if(!paused)
      setClipRect(74, 148, 42, 12);

    gaugeSprite.paint(graphics, 7, 126, 160, 0);
    if(gameState == 4)
      gaugeSprite.paint(graphics, 8, 126, 160, 0);

    fonts[0].frame = 0;

    drawTextIndex(exitRequested ? 25 : 26, 0, 101, 154, Graphics.TOP | Graphics.LEFT);

    fonts[2].frame = 0;

    drawNumber(scaleValue(player.level), -1, 0, 2, 95, 149, Graphics.TOP | Graphics.RIGHT);
    drawString("" + Vehicle.speed, 0, 110, 148, Graphics.TOP | Graphics.RIGHT);

    // needle end point on the dial
    int sx = 108 + (Strings.sinTable[heading & 2047] * 6 >> 12);
    // Needle radius is 6 pixels around 108,157. The sine gives x and the cosine gives y.
    int sy = 157 + (Strings.sinTable[512 - heading & 2047] * 6 >> 12);

    graphics.setColor(0);
    graphics.drawLine(108, 159, sx, sy);
    graphics.drawLine(110, 157, sx, sy);
    graphics.setColor(0x921E00);
    graphics.drawLine(108, 157, sx, sy);
    graphics.drawLine(108, 158, sx, sy);
    graphics.drawLine(109, 157, sx, sy);
    graphics.drawLine(109, 158, sx, sy);
    // Records the heading that was drawn.
    fadeAmount = heading;

    setClipRect(0, 0, 128, 160);
  }

  // Projects the next 10 track segments from the camera into screen space.
  private static void updateTrackPoints() throws Exception
  {
    int a4 = 0;
    int a1 = 0;
    int a2 = 0;
    int a3 = 0;
    int idx = currentTime;
    int a6 = trackHeading;

    int a7 = nodeY[idx] - playerTileY;

    int pxcam = -lateralPos;

    int pycam = -laneOffset;

    int pzcam = -cameraX;

    // Height offset is throttle times the cosine of the slope at the player's node. If the camera
    // node differs, a fixed 1024-weight cosine term for that node is added.
    int a9 = player.throttle * Strings.sinTable[512 - (nodeY[player.node] - playerTileY) & 2047] >> 12;

    if(player.node != currentTime)
      a9 += Strings.sinTable[512 - (nodeY[currentTime] - playerTileY) & 2047] << 10 >> 12;

    int pz = pzcam - (a9 + cameraHeight);

    int x0 = baseX2 << 1;

    int px = 0;
    int j;
    for(j = 0; j < 10; j++)
    {
      itemFlags[j] = 0;
      hitListCounts[j] = 0;
      // The sine table has 2048 steps per turn. Indexing it with 512 - angle gives the cosine.
      int a_m = -Strings.sinTable[512 - a6 & 2047];
      px = Strings.sinTable[a6 & 2047] * Strings.sinTable[a7 & 2047] >> 12;

      short sin_s7 = Strings.sinTable[512 - a7 & 2047];
      curveFlags[j] = idx;
      segStartX[j] = pxcam;
      segStartY[j] = pycam;
      segStartZ[j] = pz;

      segVecX[j] = a_m;
      segVecY[j] = px;
      segVecZ[j] = sin_s7;

      int xoff = pxcam - baseX2;
      int yoff = pycam;
      int zoff = pz;
      // Each segment advances by a quarter of its 12-bit unit direction vector.
      pxcam += a_m >> 2;
      pycam += px >> 2;
      pz += sin_s7 >> 2;

      a1 = pxcam - baseX2;
      a2 = pycam;
      a3 = pz;

      hitListX1[j] = 0;
      segScale[j] = 0;

      if(a2 >= 500)
      {
        // clip the segment start to the near plane
        if(yoff < 500)
        {
          xoff = (a1 - xoff) * (500 - yoff) / (a2 - yoff) + xoff;
          zoff = (a3 - zoff) * (500 - yoff) / (a2 - yoff) + zoff;
          yoff = 500;
        }
        // Scale is 12-bit fixed point. Projected sizes are value * scale >> 12.
        int scale = (cameraY << 12) / yoff;

        int zoom1 = horizonY - (zoff * scale >> 12);

        int zoom2 = 64 + (xoff * scale >> 12);

        int zoom3 = x0 * scale >> 12;
        // The clamp to 22..518 keeps drawRoad's image index (width - 22) >> 2 within 0..124.
        if(zoom3 < 22)
        {
          zoom2 += zoom3 - 22 >> 1;
          zoom3 = 22;
        } else
        if(zoom3 > 518)
        {
          int excess = zoom3 - 518;
          // When the width is clamped at 518, the left edge moves by half the excess plus a share
          // set by lateralPos / (2 * baseX2), which keeps the road under the camera.
          zoom2 += (excess >> 1) + excess * lateralPos / (baseX2 << 1);
          zoom3 = 518;
        }

        hitListX0[j] = zoom2;
        hitListZ0[j] = zoom1;
        hitListX1[j] = zoom3;
        segScale[j] = scale;
      }

      // The track is a loop of baseline nodes, so the index wraps to 0.
      if(++idx >= baseline)
        idx = 0;

      a6 += curvature[idx];
      a7 = nodeY[idx] - playerTileY;
    }

    // Index 10 is written after the loop, so every per-segment array needs at least 11 entries. A
    // zero width marks a point as not visible, and drawRoad skips any pair touching one.
    hitListX1[j] = 0;
    segScale[j] = 0;

    if(a2 >= 500 && px > 0)
    {
      int scale = (cameraY << 12) / a2;

      int zoom1 = horizonY - (a3 * scale >> 12);

      int zoom2 = 64 + (a1 * scale >> 12);

      int zoom3 = x0 * scale >> 12;

      segStartX[j] = pxcam;
      segStartY[j] = pycam;
      segStartZ[j] = pz;
      if(zoom3 < 22)
      {
        zoom2 += zoom3 - 22 >> 1;
        zoom3 = 22;
      }

      hitListX0[j] = zoom2;
      hitListZ0[j] = zoom1;
      hitListX1[j] = zoom3;
      segScale[j] = scale;
    }
  }

  private static void drawRoad()
  {
    int curszA = 0;
    int curszC = 0;
    int curcol = 0;
    int prevA1DivN = 0;
    int prevA1ModN = 0;
    int curszL1 = 0;
    int curszR1 = 0;
    boolean roadTileInited = false;
    boolean shiftingL = false;
    boolean shiftingR = false;
    int idx = currentTime;

    bottomLimit = 140;

    int ymaxL = 140;
    int xminA = 0 - cameraShift;
    int widthA = 128;
    int xmaxA = xminA + 128;
    graphics.setColor(0xff0000);
    clipToStatusBar();

    for(int n = 0; n < 10; n++)
    {
      boolean leftDone = false;
      boolean rightDone = false;

      if(hitListX1[n] != 0 && hitListX1[n + 1] != 0)
      {
        clipBottom[n] = ymaxL;
        clipLeft[n] = xminA;
        clipWidth[n] = widthA;

        int ax0 = hitListX0[n];
        int az0 = hitListZ0[n];
        int aw0 = hitListX1[n];
        int ax = hitListX0[n + 1];
        int az = hitListZ0[n + 1];
        int aw = hitListX1[n + 1];
        int a0 = nodeDir[idx] >> 2 & 3;
        int a1 = nodeDir[idx] >> 4 & 3;

        int left0;
        int left1;
        int width0;
        int width1;

        // Bits 2-3 and 4-5 of nodeDir cut a0 and a1 parts of width / imageScale from the left and
        // right. For example, width 100, imageScale 4 and a0 = 1 give left + 25 and width 75. When
        // the cuts add up to imageScale or more, the road collapses to its centre.
        if(a0 <= 0 && a1 <= 0)
        {
          left0 = ax0;
          left1 = ax;
          width0 = aw0;
          width1 = aw;
        } else if(a0 + a1 >= imageScale)
        {
          left0 = ax0 + (aw0 >> 1);
          left1 = ax + (aw >> 1);
          width0 = 0;
          width1 = 0;
        } else
        {
          int an = aw0 / imageScale;
          int bn = aw / imageScale;
          int cut0 = an * a0;
          int cut1 = bn * a0;
          left0 = ax0 + cut0;
          width0 = aw0 - (cut0 + an * a1);
          left1 = ax + cut1;
          width1 = aw - (cut1 + bn * a1);
        }
        // A change in the cuts starts a new run, so the side flags are read again from the palette
        // byte.
        if(a0 != prevA1DivN || a1 != prevA1ModN)
          roadTileInited = false;
        prevA1DivN = a0;
        prevA1ModN = a1;

        byte cur = paletteBytes[idx];

        if(az0 >= 20 && az <= 140)
        {
          int intensity = 0;
          if(segStartY[n] > fogStart)
          {
            // Fog weight runs from 0 at fogStart to 256 at depth 10240. For example, fogStart 2048
            // and depth 6144 give 4096 * 256 / 8192 = 128.
            intensity = (segStartY[n] - fogStart << 8) / (10240 - fogStart);
          }

          // crossroad segment: fill the road out to the screen edges
          if((cur & 0xc0) == 128)
          {
            if(!roadTileInited)
            {
              shiftingL = (cur & 1) != 0;
              shiftingR = (cur & 2) != 0;
            }
            int roadCol = (idx & 1) == 0 ? roadColor1 : roadColor2;
            roadCol = blendColor(bgColorNoise, roadCol, intensity);
            graphics.setColor(roadCol);

            int ynew = bottomLimit;
            if(shiftingL)
            {
              int xa;
              int xb;
              if(left0 < left1)
              {
                xa = left0;
                xb = left1;
              } else
              {
                xa = left1;
                xb = left0;
                if(left0 > xminA)
                {
                  clipWidth[n] += clipLeft[n] - xb;
                  clipLeft[n] = xb;
                }
              }
              if(xb > xmaxA)
                xb = xmaxA;
              if(xb > xminA)
              {
                if(!roadTileInited || n == 0)
                  xa = 0 - cameraShift;
                if(xa < xminA)
                  xa = xminA;
                graphics.fillRect(xa, 20, xb - xa, ynew - 20);
                widthA += xminA - xb;
                xminA = xb;
              }
              leftDone = true;
            }

            if(shiftingR)
            {
              int xb = left0 + width0;
              int xa;
              if((xa = left1 + width1) > xb)
              {
                int tmp = xb;
                xb = xa;
                xa = tmp;
                if(tmp < xmaxA)
                  clipWidth[n] = xa - clipLeft[n];
              }
              if(xa < xminA)
                xa = xminA;
              if(xa < xmaxA)
              {
                if(!roadTileInited || n == 0)
                  xb = 128 - cameraShift;
                if(xb > xmaxA)
                  xb = xmaxA;
                graphics.fillRect(xa, 20, xb - xa, ynew - 20);
                widthA = xa - xminA;
              }
              rightDone = true;
            }

            roadTileInited = true;
          }

          xmaxA = xminA + widthA;

          // When the near end projects above the far end, nothing is filled. Only the clip bottom
          // for later segments is lowered.
          if(az0 < az)
          {
            if(az0 < ymaxL)
              ymaxL = az0 + 1;
            clipBottom[n] = ymaxL;
          } else if(az0 >= az)
          {
            int ny = az0;
            // Segments are drawn near to far. Rows at or below bottomLimit already belong to a
            // nearer segment, so drawing starts above them.
            if(az0 >= bottomLimit)
              ny = bottomLimit - 1;
            else if(ny >= 140)
              ny = 139;
            if(az < 20)
              az = 20;
            if((ny >= az) && (clipWidth[n] > 0))
            {
              int kcol = (idx & 1) == 0 ? backColor1 : backColor2;
              kcol = blendColor(sideFogColor, kcol, intensity);
              // roadside object segment
              if((cur & 0xc0) == 64)
              {
                int ikcol = cur & 0xf;
                int objcol = objectColors[ikcol][idx & 1];
                objcol = blendColor(bgColorNoise, objcol, intensity);
                int objszL = objectLens[ikcol];
                int objszL1 = segScale[n + 1];

                if(!roadTileInited)
                {
                  shiftingL = false;
                  shiftingR = false;
                  byte sb = objectLft[ikcol];
                  int sz = objszL * segScale[n] >> 12;
                  if((sb & 1) != 0)
                  {
                    curszL1 = left0 - sz;
                    shiftingL = true;
                  }
                  if((sb & 2) != 0)
                  {
                    curszR1 = left0 + width0 + sz;
                    shiftingR = true;
                  }
                  roadTileInited = true;
                }
                int sz1 = objszL * objszL1 >> 12;
                int yr = 0;
                if(shiftingL)
                {
                  int prevL = curszL1;
                  curszL1 = left1 - sz1;
                  drawSegmentLeft(prevL, curszL1, left0 + 2, left1 + 2, az0, az, xminA, kcol, objcol);
                  leftDone = true;
                  yr = Math.max(left0, left1);
                }
                if(shiftingR)
                {
                  int prevR = curszR1;
                  curszR1 = left1 + width1 + sz1;
                  drawSegmentRight(prevR, curszR1, left0 + width0 - 2, left1 + width1 - 2, az0, az, yr, xmaxA, kcol, objcol);
                  rightDone = true;
                }
              }
              if(!leftDone)
              {
                int xminL = Math.min(Math.max(left0, left1) + 2, xmaxA);
                if(xminA < xminL)
                {
                  graphics.setColor(kcol);
                  graphics.fillRect(xminA, az, xminL - xminA, az0 - az);
                }
              }
              if(!rightDone)
              {
                int xminL = Math.max(Math.min(left0 + width0, left1 + width1) - 2, xminA);
                if(xmaxA > xminL)
                {
                  graphics.setColor(kcol);
                  graphics.fillRect(xminL, az, xmaxA - xminL, az0 - az);
                }
              }
              // The row span az - az0 - 1 is at most -1 here because az0 >= az, so the divisor is
              // never zero. Left edge and width are stepped in 16.16 fixed point from the near row
              // upward.
              int dLeft = (ax - ax0 << 16) / (az - az0 - 1);
              int dW = (aw - aw0 << 16) / (az - az0 - 1);
              int a_imgleft = (ax0 << 16) + (ny - az0) * dLeft;
              int a_imgwidth = (aw0 << 16) + (ny - az0) * dW;
              if((a0 + a1) < imageScale)
              {
                // road surface, one scanline at a time
                Image[] brd = srcImages[idx & 1];
                for(; ny >= az; ny--)
                {
                  int sym = a_imgwidth >> 16;
                  // One pre-scaled road image per 4 pixels of width, starting at 22. For example,
                  // width 60 gives index (60 - 22) >> 2 = 9. Widths below 22 would give a negative
                  // index.
                  int symNo = sym - 22 >> 2;
                  int imgwidth = brd[symNo].getWidth();
                  int imgleft = (a_imgleft >> 16) - (imgwidth - sym >> 1);
                  int widthcut = cellWidths[symNo] * a0;
                  imgleft += widthcut;
                  imgwidth -= widthcut + (cellWidths[symNo] * a1);
                  // The row is cropped to this segment's clip span. widthcut moves the source x by
                  // the same amount so the texture stays aligned.
                  if(imgleft < clipLeft[n])
                  {
                    imgwidth += imgleft - clipLeft[n];
                    widthcut -= imgleft - clipLeft[n];
                    imgleft = clipLeft[n];
                  }
                  int overflow = clipLeft[n] + clipWidth[n] - (imgleft + imgwidth);
                  if(overflow < 0)
                    imgwidth += overflow;
                  if(imgwidth > 0)
                    graphics.drawRegion(brd[symNo], widthcut, 0, imgwidth, 1, 0, imgleft, ny, Graphics.TOP | Graphics.LEFT);
                  a_imgleft -= dLeft;
                  a_imgwidth -= dW;
                }
                bottomLimit = ny + 1;
              } else
                bottomLimit = az;
            }
          }
        }

        if(++idx >= baseline)
          idx = 0;

        // Bit 0x20 ends a run, so the next segment reads its side flags afresh.
        if((cur & 0x20) != 0)
          roadTileInited = false;
      } else if(++idx >= baseline)
        idx = 0;
    }

    // Slot 10 keeps the horizontal span left after the farthest segment.
    clipLeft[10] = xminA;
    clipWidth[10] = widthA;
  }
}
