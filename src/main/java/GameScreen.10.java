import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
  /**
   * The thresholds ascend over 31 entries, in steps of 20000 up to 300000 and then 50000.
   */
  static final int[] scoreThresholds = {0, 8000, 20000, 40000, 60000, 80000, 100000, 120000, 140000, 160000, 180000, 200000, 220000,
      240000, 260000, 280000, 300000, 350000, 400000, 450000, 500000, 550000, 600000, 650000, 700000, 750000,
      800000, 850000, 900000, 950000, 1000000};
  static final int[][] dataTable;
  static final int[][] stageLayouts;
  static final int canvasWidth;
  static final int[][] levelConfig;
  static final int[][] configTable;
  static final int[] configValues;
  static boolean paused2;
  static int frameCounter2;
  static Graphics graphics;
  static long frameTime;
  static byte[] keyStates;
  static byte[] dataBuffer;
  static long elapsedMillis;
  static int frameCounter;
  static int screenState;
  static int screenId;
  static boolean drawPending;
  static boolean firstFrame;
  static boolean bufferFlag;
  static int frameDelta;
  static Graphics bufferGraphics;
  static Image[] images;
  static byte[] loadedBytes;
  static boolean dirtyPage;
  static int markerX;
  static int markerY;
  static int[] menuSelection;
  static boolean[] menuDirty;
  static int activeSlot;
  static byte[] saveState;
  static int[] groupIds;
  static int[] groupValues;
  static int[][] cellGrid;
  static byte[] rawLevel;
  static int[] attackStats;
  static int[] defenseStats;
  static byte[][] equipped;
  static byte[] colorIndex;
  static int[][] colorPalettes;
  static short[][] levelData;
  static int[][][] animInts;
  static int scrollIndex;
  static boolean exitRequested;
  static int cash;
  static int totalSpent;
  static Sprite[] sprites;
  static Sprite[] fonts;
  static int animFrame;
  static boolean reloadPending;
  static int[] statMaxTotals;
  static int scrollOffset2;
  public static boolean forceRedraw2;
  static int menuOffset;
  static final int[][] baseTable;
  static final int[] groupIndex;
  static byte[][] cellStates;
  static byte[] keyData;
  static byte[] buyStates;
  static byte[][] checkpoints;

  private static void drawStatsPage(int startIndex) throws Exception {
    int level = saveState[0];

    if (firstFrame || forceRedraw2) {
      swapToBackBuffer();

      menuOffset = 0;

      drawDetailPanel(graphics, Strings.get(168), 15, 12, 90, Strings.get(2), Strings.get(1), false, true);

      int iconFrame = levelConfig[level][4];
      sprites[48].draw(graphics, iconFrame, 30, 30, 0);
      
      short[] baseStats = levelData[saveState[0]];
      // defenseStats follows colorIndex and attackStats follows the saved equipment of the current
      // entry. Below, they serve as the current and previous figures.
      computeStats(defenseStats, colorIndex);
      computeStats(attackStats, equipped[saveState[0]]);

      int startY = 55;
      for(int stat = 0; stat < 4; ++stat) {
        fonts[0].palette = 1;
        drawTextIndex(GameData.statTextIds[stat], 0, 45, startY, 24);
        sprites[32].draw(graphics, 24, 50, startY, 0);
        
        if (screenState == 29) {
          int previous = scaleStat(baseStats[stat], 1 + stat, attackStats);
          int current = scaleStat(baseStats[stat], 1 + stat, defenseStats);
          drawStatBar(previous, current, stat, 50, startY);
          
          if (stat == 0) {
            // Speed is shown either in metric units or converted to miles
            int unitStringId = exitRequested ? 18 : 19;
            // The miles conversion truncates, so 160 becomes 160 * 1000 / 1609 = 99.
            int unitValue = exitRequested ? current : (current * 1000 / 1609);
            drawString(new StringBuffer().append(unitValue).append(" ").append(Strings.get(unitStringId)).toString(), 0, 90, startY, 20);
            if (previous != current) {
              fonts[0].palette = (previous < current) ? 3 : 4;
              // Only the number is redrawn over the same spot in palette 3 or 4, leaving the unit
              // in the default palette.
              drawString(new StringBuffer().append(unitValue).append("").toString(), 0, 90, startY, 20);
            }
          } else if (stat == 2) {
            // Stat 2 is held in tenths, so 35 is shown as 3.5.
            String tempStr = new StringBuffer().append(current / 10).append(".").append(current % 10).toString();
            drawString(new StringBuffer().append(tempStr).append(" ").append(Strings.get(stat + 19)).toString(), 0, 90, startY, 20);
            if (previous != current) {
              // The colours are reversed for stat 2 because a drop is the improvement there,
              // matching drawStatBar.
              fonts[0].palette = (previous < current) ? 4 : 3;
              drawString(tempStr, 0, 90, startY, 20);
            }
          } else {
            drawString(new StringBuffer().append(current).append(" ").append(Strings.get(stat + 19)).toString(), 0, 90, startY, 20);
            if (previous != current) {
              fonts[0].palette = (previous < current) ? 3 : 4;
              drawString(new StringBuffer().append(current).append("").toString(), 0, 90, startY, 20);
            }
          }
        }
        startY += 9;
      }

      endBackBuffer();
    }

    if ((menuDirty[activeSlot] && screenState == 30) || firstFrame) {
      swapToBackBuffer();
      int bodySprite = levelConfig[level][2];
      sprites[bodySprite].palette = colorIndex[0];
      sprites[bodySprite].draw(graphics, 0, 90, 50, 0);
      if (levelConfig[level][5] > 0) {
        int offsetY = sprites[bodySprite].offsetY(0, 0);
        int offsetX = sprites[bodySprite].offsetX(0, 0);
        sprites[8].palette = colorIndex[1];

        sprites[8].draw(graphics, levelConfig[level][5], 90 + offsetX, 50 + offsetY, 0);
      }

      endBackBuffer();
    }

    // In state 30 with a change, the strip is drawn after swapToBackBuffer. Otherwise the stored
    // back buffer is shown first and the strip is drawn over it on each call.
    if (screenState == 30 && (menuDirty[activeSlot] || firstFrame)) {
      swapToBackBuffer();
    } else {
      drawBackBuffer();
    }

    if (screenState != 30 || firstFrame || forceRedraw2) {
      int menuItemCount = groupValues.length + 1;
      int itemX = 30 + menuOffset;

      int endIndex = startIndex + 5;
      for(int index = startIndex; index < endIndex; ++index) {
        // This wraps the index into 0..menuItemCount-1, so -1 with six items gives 5. The strip
        // scrolls round past either end.
        int item = (menuItemCount + index) % menuItemCount;
        // With a negative value in column 5, item 1 is hidden, and endIndex grows so five icons
        // are still drawn.
        if (levelConfig[level][5] < 0 && item == 1) {
          ++endIndex;
        } else {
          // The last item is the extra entry counted by the +1 above and has no group value.
          if (item == menuItemCount - 1) {
            sprites[34].palette = 0;
            sprites[34].draw(graphics, 18, itemX, 111, 0);
          } else {
            int iconFrame = groupValues[item];
            // Only the selected item uses palette 0, and only while the strip is not sliding.
            sprites[34].palette = (startIndex == item && menuOffset == 0) ? 0 : 1;
            sprites[34].draw(graphics, iconFrame, itemX, 111, 0);
            if (item > 1) {
              // Blink a marker over groups that hold something new
              for(int cell = 1; cell < checkpoints[item].length; ++cell) {
                // The marker blinks 5 frames on and 5 off, and only in state 29. Cell 0 is not
                // checked.
                if (checkpoints[item][cell] == 1 && frameCounter % 10 < 5 && screenState == 29) {
                  sprites[32].draw(graphics, 27, itemX - 4, 105, 0);
                  break;
                }
              }
            }
          }

          itemX += 18;
        }
      }

      fonts[2].palette = 0;
      if (startIndex != menuItemCount - 1) {
        drawString(Strings.get(groupIds[startIndex]), 2, 8, 94, 20);
        if (startIndex != 0) {
          fonts[1].palette = 0;
          drawStringFlagged(Strings.get(cellGrid[startIndex][equipped[level][startIndex]]), 1, 8, 129, 20, false);
          if (equipped[level][startIndex] > 0) {
            // lastTextWidth is the width of the string just drawn, so the number lands right after
            // the name.
            drawStringFlagged(new StringBuffer().append(" ").append(equipped[level][startIndex]).toString(), 1, 8 + Sprite.lastTextWidth, 129, 20, false);
          }
        }
      } else {
        drawTextIndex(174, 2, 8, 94, 20);
      }
    }

    // forceRedraw2 is consumed on every call, while the dirty flag is only cleared in state 29.
    forceRedraw2 = false;
    if (screenState == 29) {
      menuDirty[activeSlot] = false;
    }
  }

  /**
   * statValue is the previous figure and level the current one, as drawStatsPage passes them. The
   * span between them is coloured by whether the change helps. For stat 2 a lower value counts as
   * better, so the colours swap. Beyond the larger value, up to 34 pixels, the bar is light grey.
   */
  private static void drawStatBar(int statValue, int level, int statIndex, int x, int y) {
    short[] levels = levelData[saveState[0]];
    // The full bar length is the base stat raised by statMaxTotals percent per raw level. Base 200
    // with 10 and 5 gives 200 * 150 / 100 = 300, so a value of 150 fills 17 of the 34 pixels.
    // maxStat must be non-zero.
    int maxStat = levels[statIndex] * (100 + statMaxTotals[statIndex + 1] * rawLevel[statIndex + 1]) / 100;
    int lowEnd;
    int highEnd;
    int barColor;
    if (statValue < level) {
      lowEnd = 34 * statValue / maxStat;
      highEnd = 34 * level / maxStat;
      barColor = (statIndex == 2) ? 16711680 : 51200;
    } else {
      lowEnd = 34 * level / maxStat;
      highEnd = 34 * statValue / maxStat;
      barColor = (statIndex == 2) ? 51200 : 16711680;
    }

    int lowX = x + lowEnd;
    int highX = x + highEnd;
    int endX = x + 34;

    // Two slanted lines give the bar its depth
    for(int row = 1; row < 3; ++row) {
      // Row 1 is shifted 2 pixels right and row 2 one pixel, which gives the slant.
      int slant = 3 - row;
      if (highX < endX) {
        graphics.setColor(15790320);
        graphics.drawLine(highX + slant, y + row, endX + slant, y + row);
      }

      if (lowEnd < highEnd) {
        graphics.setColor(barColor);
        graphics.drawLine(lowX + slant, y + row, highX + slant, y + row);
      }
    }

  }

  private static void drawUpgradeScreen() throws Exception {
    if (firstFrame) {
      // Screen 33 opens with option 4 selected.
      menuSelection[activeSlot] = (screenId == 33) ? 4 : 0;
    }

    drawLevelDetail(menuSelection[activeSlot]);
    drawCursor(false, 22, 50, true);
    drawCursor(true, 106, 50, true);
    byte group = saveState[1];
    int groupLevel = groupIndex[group];
    if (paused2) {
      drawDialog(Strings.get(3), 1, 40, 126, 90);
      short lineHeight = fonts[0].metrics[2];
      fonts[0].palette = 1;
      // The positions below depend on the height measured for the first text, so it must be
      // measured first. The entry name sits one line below it and the second text three lines
      // below.
      int textHeight = measureString(wrapText(Strings.getLong(9), 0, 121), 0, 64, 58, 17);
      measureString(wrapText(Strings.getLong(10), 0, 121), 0, 64, 58 + textHeight + lineHeight * 3, 17);
      int textY = 58 + textHeight + lineHeight;
      fonts[0].palette = 1;
      drawString(wrapText(Strings.getLong(levelConfig[groupLevel][3]), 0, 121), 0, 64, textY, 17);
    } else {
      if (handleMenuKeys(activeSlot, animInts[saveState[1]].length, 13, 14, true) && cellStates[saveState[1]][menuSelection[activeSlot]] != 0) {
        // Option 4 needs the equipped entry to match groupIndex for this group. Otherwise a dialog
        // names the required entry.
        if (saveState[0] != groupLevel && menuSelection[activeSlot] == 4) {
          paused2 = true;
          frameCounter2 = 1;
        } else {
          saveState[2] = (byte) menuSelection[activeSlot];
          pushMenu((animInts[saveState[1]][menuSelection[activeSlot]][0] == 5) ? 1 : 0);
          // Setting the cell to 2 clears the value 1 that drawVehicleScreen uses for its blinking
          // marker.
          cellStates[saveState[1]][saveState[2]] = 2;
        }
      }

      if (keyStates[19] < 0) {
        popMenu();
      }
    }

  }

  private static void drawGroupDetail() throws Exception {
    if (firstFrame || menuDirty[activeSlot]) {
      if (firstFrame) {
        // A negative saved item means none has been chosen, so the screen starts at 0.
        menuSelection[activeSlot] = (saveState[4] < 0) ? 0 : saveState[4];
      }

      swapToBackBuffer();
      sprites[45].width(0);
      sprites[45].draw(graphics, 0, 64, 58, 0);
      int itemSprite = GameData.itemInfo[menuSelection[activeSlot]][1];
      int itemX = 64 - (sprites[itemSprite].width(0) >> 1);
      sprites[itemSprite].palette = 0;
      if (buyStates[menuSelection[activeSlot]] == 0) {
        sprites[itemSprite].palette = 1;
      }

      // The item sprite is limited to the top 138 rows, then the full 128x160 area is restored.
      setClipRect(0, 0, 128, 138);
      sprites[itemSprite].draw(graphics, 0, itemX, 165, 0);
      setClipRect(0, 0, 128, 160);
      drawDetailPanel(graphics, Strings.get(167), 13, -1, 58, Strings.get(2), buyStates[menuSelection[activeSlot]] == 0 ? null : Strings.get(1), true, true);
      fonts[2].palette = 0;
      drawTextIndex(GameData.itemInfo[menuSelection[activeSlot]][0], 2, 64, 56, 17);
      fonts[0].palette = 1;
      String text;
      int textId;
      if (buyStates[menuSelection[activeSlot]] == 0) {
        textId = GameData.itemInfo[menuSelection[activeSlot]][3];
        text = wrapText(new StringBuffer().append(Strings.get(254)).append(textId).toString(), 0, 128);
        measureString(text, 0, 64, 38, 3);
      } else {
        textId = GameData.itemInfo[menuSelection[activeSlot]][2];
        text = wrapText(Strings.getLong(textId), 0, 128);
        measureString(text, 0, 64, 38, 3);
      }

      menuDirty[activeSlot] = false;
      endBackBuffer();
    }

    drawBackBuffer();
    drawCursor(false, 22, 58, true);
    drawCursor(true, 106, 58, true);
    if (handleMenuKeys(activeSlot, GameData.itemInfo.length, 13, 14, true)) {
      int item = menuSelection[activeSlot];
      // Items with buyStates 0 cannot be chosen. Choosing any other item saves and leaves the
      // screen.
      if (buyStates[item] != 0) {
        saveState[4] = (byte) item;
        buyStates[item] = 2;

        saveGame();
        popMenu();
      }
    }

    if (keyStates[19] < 0) {
      popMenu();
    }

  }

  private static void drawPurchaseScreen() throws Exception {
    // level here is the number of entries, not an index.
    int level = levelConfig.length;
    int selection = menuSelection[activeSlot];
    
    if (firstFrame || menuDirty[activeSlot] || reloadPending) {
      if (reloadPending) {
        reloadPending = false;
      }
      
      if (firstFrame) {
        menuSelection[activeSlot] = saveState[0];
        menuSelection[activeSlot + 1] = equipped[menuSelection[activeSlot]][0];
        scrollOffset2 = 0;
        selection = menuSelection[activeSlot];
      }
      
      int levelCount = colorPalettes[selection].length;
      // An entry with keyData 0 uses the palette index equal to its palette count, one past the
      // selectable colours.
      if (keyData[menuSelection[activeSlot]] != 0) {
        levelCount = menuSelection[activeSlot + 1];
      }
      
      ensureSpriteLoaded(selection, levelCount);
      swapToBackBuffer();
      sprites[45].draw(graphics, 0, 64, 65, 0);

      graphics.setColor(7893088);

      drawDetailPanel(graphics, Strings.get(164), 7, -1, 70, Strings.get(2), keyData[selection] == 0 ? null : Strings.get(1), true, true);
      
      short[] stats = levelData[menuSelection[activeSlot]];
      fonts[1].palette = 1;

      if (keyData[selection] == 0) {
        measureString(Strings.getLong(7), 1, 64, 24, 17);
        measureString(wrapText(Strings.getLong(8), 1, 128), 1, 64, 46, 17);

        // Name of the stage that unlocks this entry
        int stageName = stageLayouts[0][1];
        // This finds the first stage whose groupIndex value is one below selection, falling back
        // to stage 0's name.
        for(int lvlIndex = 0; lvlIndex < groupIndex.length; ++lvlIndex) {
          if (groupIndex[lvlIndex] + 1 == selection) {
            stageName = stageLayouts[lvlIndex][1];
            break;
          }
        }
        fonts[1].palette = 3;
        drawTextIndex(stageName, 1, 64, 36, 17);
      } else {
        int lineY = 22;
        for(int statIndex = 0; statIndex < 4; ++statIndex) {
          drawStringFlagged(new StringBuffer().append(Strings.get(LabelIds.statLabelIds[statIndex])).append(":").toString(), 1, 64, lineY, 24, false);
          short value = stats[statIndex];
          String text;
          int unitStringId;
          if (statIndex == 0) {
            unitStringId = exitRequested ? 18 : 19;
            // This scales by 153/250 = 0.612 with truncation, so 160 shows as 97. The stats page
            // uses 1000/1609 and shows 99 for the same value.
            int unitValue = exitRequested ? (int) value : (value * 153 / 250);
            text = new StringBuffer().append(unitValue).append(" ").toString();
          } else {
            if (statIndex == 2) {
              String decimal = new StringBuffer().append(value / 10).append(".").append(value % 10).toString();
              text = new StringBuffer().append(decimal).append(" ").toString();
            } else {
              text = new StringBuffer().append(value).append(" ").toString();
            }
            unitStringId = statIndex + 19;
          }

          text = new StringBuffer().append(text).append(Strings.get(unitStringId)).toString();
          drawStringFlagged(text, 1, 69, lineY, 20, false);
          lineY += 12;
        }
      }

      sprites[48].draw(graphics, levelConfig[menuSelection[activeSlot]][4], 20, 110, 0);

      // Subtraction binds tighter than the shift, so this is (128 - (8 * level - 3)) / 2. It
      // centres level markers that are 5 pixels wide with 3-pixel gaps: ten entries span 77 pixels
      // and start at 25.
      int positionLeft = 128 - (8 * level - 3) >> 1;
      for(int levelIndex = 0; levelIndex < level; ++levelIndex) {
        int markerColor = 5211028;
        // These locals hide the static markerX and markerY.
        int markerX = positionLeft;
        int markerY = 70;
        int markerSize = 5;
        // The equipped entry takes priority over the selection. Either one is drawn 7 pixels wide,
        // shifted one pixel up and left.
        if (levelIndex == saveState[0]) {
          markerColor = 16776960;
          --markerX;
          --markerY;
          markerSize += 2;
        } else if (levelIndex == selection) {
          markerColor = 5560319;
          --markerX;
          --markerY;
          markerSize += 2;
        } else if (keyData[levelIndex] == 0) {
          markerColor = 6448486;
        }

        graphics.setColor(markerColor);
        graphics.fillRect(markerX, markerY, markerSize, markerSize);
        positionLeft += 8;
      }

      menuDirty[activeSlot] = false;
      endBackBuffer();
    }

    // Slot activeSlot+1 holds the colour choice. Its dirty flag is cleared each frame so it only
    // reports a change made in this call.
    menuDirty[activeSlot + 1] = false;
    drawBackBuffer();
    drawCursor(false, 22, 70, !paused2);
    drawCursor(true, 106, 70, !paused2);
    
    int spriteX = 64 + scrollOffset2;
    int shown = menuSelection[activeSlot];
    
    int bodySprite = levelConfig[shown][2];
    int levelCount = colorPalettes[shown].length;
    if (keyData[shown] != 0) {
      levelCount = menuSelection[activeSlot + 1];
    }
    
    sprites[bodySprite].palette = levelCount;
    sprites[bodySprite].draw(graphics, 0, spriteX, 137, 0);

    fonts[2].palette = 0;
    String description = Strings.getLong(levelConfig[menuSelection[activeSlot]][3]);
    description = wrapText(description, 2, 128);

    measureString(description, 2, 64, 85, 17);
    // Slide the vehicle back to the centre after a change
    if (scrollOffset2 < 0) {
      scrollOffset2 += 16;
      if (scrollOffset2 > 0) {
        scrollOffset2 = 0;
      }
    } else if (scrollOffset2 > 0) {
      scrollOffset2 -= 16;
      if (scrollOffset2 < 0) {
        scrollOffset2 = 0;
      }
    }

    // Labels, price and swatches appear, and colour keys are read, only once the slide has
    // stopped.
    if (scrollOffset2 == 0) {
      if (keyData[menuSelection[activeSlot]] == 0) {
        fonts[2].palette = 0;
        drawString(Strings.get(224), 2, 64, 120, 17);
      } else if (keyData[menuSelection[activeSlot]] == 1) {
        if (frameCounter % 15 < 10) {
          fonts[0].palette = 1;
          drawTextIndex(295, 0, 64, 116, 17);
        }

        fonts[2].palette = 3;
        drawString(new StringBuffer().append(levelConfig[menuSelection[activeSlot]][7]).append(" $").toString(), 2, 64, 125, 17);
      } else {
        int swatchY = 90;
        for(int paletteIndex = 0; paletteIndex < colorPalettes[menuSelection[activeSlot]].length; ++paletteIndex) {
          if (paletteIndex == menuSelection[activeSlot + 1]) {
            graphics.setColor(5560319);
            graphics.fillRect(118, swatchY - 2, 10, 10);
          }

          graphics.setColor(colorPalettes[menuSelection[activeSlot]][paletteIndex]);
          graphics.fillRect(120, swatchY, 6, 6);
          swatchY += 10;
        }
      }
    }

    if (paused2) {
      int item = menuSelection[activeSlot];
      int price = levelConfig[item][7];
      String message = Strings.get(6);
      int dialogStyle = 0;
      // With too little cash the dialog switches to message 11 in style 1, and the price is not
      // drawn.
      if (cash < price) {
        message = wrapText(Strings.get(11), 1, 124);
        dialogStyle = 1;
      }

      int choice = drawDialog(message, dialogStyle, 75, 124, 65);
      if (choice == 1) {
        // keyData, cash and totalSpent change before saveGame. If saveGame throws, the exception
        // is dropped, the in-memory changes stay, and reloadPending is not set.
        try {
          keyData[item] = 2;
          cash -= price;
          totalSpent += price;
          saveGame();
          reloadPending = true;
        } catch (Exception e) {
        }
      }

      if (cash >= price) {
        fonts[1].palette = 3;
        drawStringFlagged(formatMoney(price), 1, 64, 90, 17, false);
      }
    } else {
      // An entry with keyData 0 cannot be picked. Value 1 opens the purchase dialog, and any other
      // value equips the entry with the chosen colour.
      if (handleMenuKeys(activeSlot, levelConfig.length, 13, 14, true) && keyData[menuSelection[activeSlot]] != 0) {
        if (keyData[menuSelection[activeSlot]] == 1) {
          paused2 = true;
          frameCounter2 = 1;
        } else {
          saveState[0] = (byte) menuSelection[activeSlot];
          equipped[menuSelection[activeSlot]][0] = (byte) menuSelection[activeSlot + 1];
          saveGame();
          pushMenu(0);
        }
      } else if (scrollOffset2 == 0 && keyData[menuSelection[activeSlot]] == 2 && handleMenuKeys(activeSlot + 1, colorPalettes[menuSelection[activeSlot]].length, 11, 12, true)) {
        equipped[menuSelection[activeSlot]][0] = (byte) menuSelection[activeSlot + 1];
        saveGame();
      }

      if (menuDirty[activeSlot]) {
        // A new entry slides in from 116 pixels to the right. At 16 per frame it settles after 8
        // frames (116, 100, ... 4, 0).
        scrollOffset2 = 116;
        menuSelection[activeSlot + 1] = equipped[menuSelection[activeSlot]][0];
      }

      if (menuDirty[activeSlot] || menuDirty[activeSlot + 1]) {
        // selection still holds the entry from the start of this call, so the previous sprite is
        // the one released. A new entry is loaded by the redraw block on the next call.
        releaseSprite(selection);
        if (menuDirty[activeSlot + 1]) {
          ensureSpriteLoaded(selection, menuSelection[activeSlot + 1]);
        }
      }

      if (keyStates[19] < 0) {
        releaseSprite(selection);
        popMenu();
      }

    }
  }

  private static void drawVehicleScreen() throws Exception {
    if (firstFrame || menuDirty[activeSlot + 1]) {
      if (firstFrame) {
        menuDirty[activeSlot] = true;
  
        // Screen 26 opens on the saved stage, and others open on stage 0.
        menuSelection[activeSlot] = (screenId == 26) ? saveState[1] : 0;
      }

      swapToBackBuffer();
      drawDetailPanel(graphics, Strings.get(163), 6, 12, 70, Strings.get(2), (cellStates[menuSelection[activeSlot]][0] == 0) ? null : Strings.get(1), true, true);

      sprites[32].draw(graphics, 8, 64, 20, 0);
      fonts[2].palette = 0;
      drawTextIndex(stageLayouts[menuSelection[activeSlot]][1], 2, 64, 68, 17);

      sprites[33].draw(graphics, stageLayouts[menuSelection[activeSlot]][4], 20, 104, 0);

      fonts[1].palette = 0;
      drawString(Strings.get(195), 1, 63, 85, 24);
      fonts[1].palette = 2;
      drawTextIndex(stageLayouts[menuSelection[activeSlot]][3], 1, 63, 94, 24);
      graphics.drawImage(images[menuSelection[activeSlot]], 65, 85, 0);
      if (cellStates[menuSelection[activeSlot]][0] == 0) {
        graphics.setColor(0);
        graphics.fillRect(112, 108, sprites[32].width(23) + 6, sprites[32].height(23) + 2);
        sprites[32].draw(graphics, 23, 115, 109, 0);
        fonts[0].palette = 0;
        fonts[1].palette = 0;
        drawString(new StringBuffer().append(Strings.get(254)).append(levelForScore(baseTable[menuSelection[activeSlot]][0])).toString(), 0, 64, 125, 17);
      }

      endBackBuffer();
      menuDirty[activeSlot + 1] = false;
    }

    // A new stage restarts its animation, which plays once and holds on its last frame.
    if (menuDirty[activeSlot]) {
      scrollIndex = 0;
    }

    menuDirty[activeSlot] = false;
    drawBackBuffer();
    drawCursor(false, 22, 70, true);
    drawCursor(true, 106, 70, true);

    for(int stage = 0; stage < canvasWidth; ++stage) {
      if (stage != menuSelection[activeSlot]) {
        int markX = 64 + sprites[32].offsetX(8, stage);
        int markY = 20 + sprites[32].offsetY(8, stage);
        boolean hasNew = false;

        for(int cell = 0; cell < cellStates[stage].length; ++cell) {
          if (cellStates[stage][cell] == 1) {
            hasNew = true;
            break;
          }
        }

        // Other stages show an animated marker if any cell is 1, a static one if cell 0 is
        // non-zero, and nothing otherwise.
        if (hasNew) {
          int frames = sprites[32].frameCount(2);
          sprites[32].draw(graphics, 2, animFrame % frames, markX, markY, 0);
        } else if (cellStates[stage][0] != 0) {
          sprites[32].draw(graphics, 37, markX, markY, 0);
        }
      }
    }

    int anim = 0 + menuSelection[activeSlot];
    int frames = sprites[31].frameCount(anim);
    int lockedPalette = ((cellStates[menuSelection[activeSlot]][0] == 0) ? 1 : 0);
    sprites[31].palette = lockedPalette;
    sprites[31].draw(graphics, anim, scrollIndex, 64, 20, 0);
    if (scrollIndex < frames - 1) {
      ++scrollIndex;
    }

    // A stage can only be entered when its cell 0 is non-zero.
    if (handleMenuKeys(activeSlot, stageLayouts.length, 13, 14, true) && cellStates[menuSelection[activeSlot]][0] != 0) {
      saveState[1] = (byte) menuSelection[activeSlot];
      pushMenu(0);
    }

    // These keys force a full redraw on the next call. System.gc() only asks the VM to collect.
    if (keyStates[13] < 0 || keyStates[5] < 0 || keyStates[14] < 0 || keyStates[7] < 0) {
      menuDirty[activeSlot + 1] = true;
      System.gc();
    }

    if (keyStates[19] < 0) {
      popMenu();
    }

  }
}
