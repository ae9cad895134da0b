import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable
{
    /** Ascending score thresholds. */
    static final int[] levelScores = { 0, 8000, 20000, 40000, 60000, 80000, 100000, 120000, 140000, 160000, 180000, 200000, 220000, 240000, 260000, 280000, 300000, 350000, 400000, 450000, 500000, 550000, 600000, 650000, 700000, 750000, 800000, 850000, 900000, 950000, 1000000 };
    static final int carCount;
    static final int[][] unitTables;
    static final int[] valueTable;
    static boolean settingEnabled;
    static int frameDelta;
    static int interpolatedValue;
    static boolean dirtyPage;
    static byte[] saveState;
    static int gameState;
    static boolean pagingEnabled;
    static int[] bestTimes;
    static byte[][] cars;
    static boolean exitRequested;
    static boolean hintOn;
    static int stage;
    static int bonusPoints;
    static byte[][] bestRanks;
    static int[][] bestScores;
    static int cash;
    static int totalSpent;
    static int coins;
    static int bestScore;
    static int intensity;
    static int interpolatedValue1;
    static int comboCount;
    static int lastEvent;
    static int progressRatio;
    static int dirtyFlags;
    static int fadeLevel;
    static boolean bossActive;
    static int bannerIndex;
    static int bonusTimer;
    static int[] hudValuesA;
    static int[] counterArray;
    static boolean[] hudFlags;
    static int bonusPending;
    static int bonusTimer2;
    static int comboCount2;
    static FontSheet[] fonts;
    static int alertCount;
    static int cursorY;
    static boolean dirtyRegion;
    static int lateralPos;
    static int bossTimer;
    static int baseline;
    static boolean isActive;
    static Vehicle player;
    static boolean transitionPending;
    static Vehicle bossLevel;
    static Vehicle ambientCar;
    static Vehicle fifthWidget;
    static boolean autoPlay2;
    static int finishTimer;
    static int bonusCounter;
    static int maxDepth;
    static boolean bonusAwarded;
    static final int[] bannerStops;
    static int lastEnergy;
    static int leftTimer;
    static int rightTimer;
    public static String message;
    static byte[][] detailEnabled;
    static byte[] sKeys;
    static byte[] buyStates;
    static byte[][] purchases;
    static int score2;
    
    /** Loads high scores and options data from the device's record store.
     * @return true if a record of the expected size was found; otherwise defaults
     * are written and false is returned. */
    private static boolean loadGame() throws Exception
    {
        byte[] recordData = null;
        int i = 0, j = 0;
        boolean savedGameExists = false;
        RecordStore rs = RecordStore.openRecordStore("a4", true);
        if (rs.getNumRecords() > 0)
        {
            recordData = rs.getRecord(1); // Read in the record for previously saved high scores/options
        }
        // A record of any other length counts as no save: the tables are reset and defaults
        // written.
        if (recordData != null && recordData.length == SaveLayout.recordSize)
        {
            byte version;
            // A record of the right size with another version byte keeps every field as it is, yet
            // still reports an existing save.
            if ((version = recordData[0]) == 1)
            {
                // Bytes 0 to 5 hold the version, interpolatedValue, exitRequested, hintOn, stage
                // and dirtyPage. The byte is signed, so values above 127 come back negative.
                interpolatedValue = (int)recordData[1]; exitRequested = recordData[2] == 0 ? false : true;
                hintOn  = recordData[3] == 0 ? false : true; stage = (int)recordData[4]; dirtyPage = recordData[5] == 0 ? false : true;
                for (i = 0; i < bestRanks.length; i++)
                {
                    // Scores start at byte 36, so the rank rows must total 30 bytes (six rows of
                    // 5). The cars at 156 leave 120 bytes, which is 30 four-byte scores.
                    System.arraycopy(recordData, 6 + i * 5, bestRanks[i], 0, 5);
                }
                for (i = 0; i < bestScores.length; i++)
                {
                    for (j = 0; j < bestScores[i].length; j++)
                    {
                        // Big-endian int, row-major; & 0xFF stops sign extension. For example, row
                        // 1, column 2 with rows of 5 reads bytes 64 to 67.
                        bestScores[i][j] = (recordData[36 + ((i * bestScores[i].length + j) * 4)] & 0xFF) << 24 |
                               (recordData[36 + ((i * bestScores[i].length + j) * 4 + 1)] & 0xFF) << 16 |
                               (recordData[36 + ((i * bestScores[i].length + j) * 4 + 2)] & 0xFF) << 8 |
                               recordData[36 + ((i * bestScores[i].length + j) * 4 + 3)] & 0xFF;
                    }
                }
                for (i = 0; i < carCount; i++)
                {
                    System.arraycopy(recordData, 156 + (i * 9), cars[i], 0, 9);
                }
                System.arraycopy(recordData, SaveLayout.buyStatesOffset, buyStates, 0, SaveLayout.buyStatesLength);
                for (i = 0; i < 9; i++)
                {
                    System.arraycopy(recordData, SaveLayout.checkpointsOffset + i * 4, purchases[i], 0, 4);
                }
                for (i = 0; i < detailEnabled.length; i++)
                {
                    // Offsets use each row's own length, so all rows must be equal length.
                    System.arraycopy(recordData, SaveLayout.cellStatesOffset + i * detailEnabled[i].length, detailEnabled[i], 0, detailEnabled[i].length);
                }
                System.arraycopy(recordData, SaveLayout.keyDataOffset, sKeys, 0, SaveLayout.keyDataLength);
                score2 = (recordData[SaveLayout.scoreOffset] & 0xFF) << 24 |
                          (recordData[SaveLayout.scoreOffset + 1] & 0xFF) << 16 |
                          (recordData[SaveLayout.scoreOffset + 2] & 0xFF) << 8 |
                          recordData[SaveLayout.scoreOffset + 3] & 0xFF;
                cash = (recordData[SaveLayout.cashOffset] & 0xFF) << 24 |
                        (recordData[SaveLayout.cashOffset + 1] & 0xFF) << 16 |
                        (recordData[SaveLayout.cashOffset + 2] & 0xFF) << 8 |
                        recordData[SaveLayout.cashOffset + 3] & 0xFF;
                totalSpent = (recordData[SaveLayout.totalSpentOffset] & 0xFF) << 24 |
                              (recordData[SaveLayout.totalSpentOffset + 1] & 0xFF) << 16 |
                              (recordData[SaveLayout.totalSpentOffset + 2] & 0xFF) << 8 |
                              recordData[SaveLayout.totalSpentOffset + 3] & 0xFF;
                bonusPoints = (recordData[SaveLayout.bonusPointsOffset] & 0xFF) << 24 |
                                (recordData[SaveLayout.bonusPointsOffset + 1] & 0xFF) << 16 |
                                (recordData[SaveLayout.bonusPointsOffset + 2] & 0xFF) << 8 |
                                recordData[SaveLayout.bonusPointsOffset + 3] & 0xFF;
                byte[] temp;
                // The length prefix is one signed byte, so stored text must stay within 0 to 127
                // bytes; 0 gives an empty string.
                int strLen = (int)recordData[SaveLayout.messageOffset];
                temp = new byte[strLen];
                System.arraycopy(recordData, SaveLayout.messageOffset + 1, temp, 0, strLen);
                message = new String(temp);
                System.arraycopy(recordData, SaveLayout.saveStateOffset, saveState, 0, 6);
            }
            savedGameExists = true;
        }
        else
        {
            clearHighScores();
            saveGame();
        }
        return savedGameExists;
    }

    /** Saves high scores and settings to the record store, overwriting record 1
     * if it exists.
     * @return boolean that is true if overwriting an existing saved game state. */
    private static boolean saveGame() throws Exception
    {
        Object pauseMutex = null;
        // A fresh array is all zero, so an unset message is stored with length 0.
        byte[] bytes = new byte[SaveLayout.recordSize];
        boolean savedGameExists;
        RecordStore rs = RecordStore.openRecordStore("a4", true);
        // This layout must match loadGame field for field and offset for offset.
        bytes[0] = 1; bytes[1] = (byte)interpolatedValue; bytes[2] = exitRequested ? (byte)1 : (byte)0; bytes[4] = (byte)stage;
        bytes[3] = hintOn ? (byte)1 : (byte)0; bytes[5] = dirtyPage ? (byte)1 : (byte)0;
        for (int i = 0; i < bestRanks.length; i++)
        {
            System.arraycopy(bestRanks[i], 0, bytes, 6 + i * 5, 5);
        }
        for (int i = 0; i < bestScores.length; i++)
        { for (int j = 0; j < bestScores[i].length; j++)
        {
            bytes[36 + ((i * bestScores[i].length + j) * 4)] = (byte)(bestScores[i][j] >>> 24);
            bytes[36 + ((i * bestScores[i].length + j) * 4 + 1)] = (byte)(bestScores[i][j] >>> 16);
            bytes[36 + ((i * bestScores[i].length + j) * 4 + 2)] = (byte)(bestScores[i][j] >>> 8);
            bytes[36 + ((i * bestScores[i].length + j) * 4 + 3)] = (byte)(bestScores[i][j] & 0xFF);
        } }
        for (int i = 0; i < carCount; i++)
        {
            System.arraycopy(cars[i], 0, bytes, 156 + (i * 9), 9);
        }
        System.arraycopy(buyStates, 0, bytes, SaveLayout.buyStatesOffset, SaveLayout.buyStatesLength);
        for (int i = 0; i < 9; i++)
        {
            System.arraycopy(purchases[i], 0, bytes, SaveLayout.checkpointsOffset + i * 4, 4);
        }
        for (int i = 0; i < detailEnabled.length; i++)
        {
            System.arraycopy(detailEnabled[i], 0, bytes, SaveLayout.cellStatesOffset + i * detailEnabled[i].length, detailEnabled[i].length);
        }
        System.arraycopy(sKeys, 0, bytes, SaveLayout.keyDataOffset, SaveLayout.keyDataLength);
        bytes[SaveLayout.scoreOffset] = (byte)(score2 >>> 24); bytes[SaveLayout.scoreOffset + 1] = (byte)(score2 >>> 16);
        bytes[SaveLayout.scoreOffset + 2] = (byte)(score2 >>> 8); bytes[SaveLayout.scoreOffset + 3] = (byte)(score2 & 0xFF);
        bytes[SaveLayout.cashOffset] = (byte)(cash >>> 24); bytes[SaveLayout.cashOffset + 1] = (byte)(cash >>> 16);
        bytes[SaveLayout.cashOffset + 2] = (byte)(cash >>> 8); bytes[SaveLayout.cashOffset + 3] = (byte)(cash & 0xFF);
        bytes[SaveLayout.totalSpentOffset] = (byte)(totalSpent >>> 24); bytes[SaveLayout.totalSpentOffset + 1] = (byte)(totalSpent >>> 16);
        bytes[SaveLayout.totalSpentOffset + 2] = (byte)(totalSpent >>> 8); bytes[SaveLayout.totalSpentOffset + 3] = (byte)(totalSpent & 0xFF);
        bytes[SaveLayout.bonusPointsOffset] = (byte)(bonusPoints >>> 24); bytes[SaveLayout.bonusPointsOffset + 1] = (byte)(bonusPoints >>> 16);
        bytes[SaveLayout.bonusPointsOffset + 2] = (byte)(bonusPoints >>> 8); bytes[SaveLayout.bonusPointsOffset + 3] = (byte)(bonusPoints & 0xFF);
        if (message != null && message.length() > 0)
        {
            bytes[SaveLayout.messageOffset] = (byte)(message.length());
            System.arraycopy(message.getBytes(), 0, bytes, SaveLayout.messageOffset + 1, message.length());
        }
        System.arraycopy(saveState, 0, bytes, SaveLayout.saveStateOffset, 6);
        if (rs.getNumRecords() > 0)
        {
            rs.setRecord(1, bytes, 0, bytes.length); // Write to persistent storage.
            savedGameExists = true;
        }
        else
        {
            // The bytes were filled before this call, so the added record holds the values from
            // before the clear.
            clearHighScores();
            rs.addRecord(bytes, 0, bytes.length);
            savedGameExists = false;
        }
        return savedGameExists;
    }

    private static void clearHighScores() throws Exception
    {
        for (int i = 0; i < bestRanks.length; i++)
        {
            for (int j = 0; j < bestRanks[i].length; j++)
            {
                // -1 marks an empty slot. bestScores is walked with bestRanks' dimensions, so both
                // must have the same shape.
                bestRanks[i][j] = -1; bestScores[i][j] = -1;
            }
        }
        resetGrid();
    }

    static void initLevel()
    {
        if (!autoPlay2)
        {
            lateralPos = player.z;
            autoPlay2 = true;
            intensity = 0;
            // 14336 is 3.5 in 12-bit fixed point. The autoPlay2 flag makes this run once until it
            // is cleared elsewhere.
            finishTimer = 14336;
            Vehicle.resetSpawns();
            player.mode = 1;
            setScreen(48);
        }
    }
    
    /** Applies a reward: adds coins and intensity, then adds the banner value to the
     * score, or deducts it in mode 4 when negative is set. */
    private static void addReward(boolean negative, int bonusId, int coinVal, int iconId, 
                                    int bonusId2, int iconId2, boolean fromRightSide)
    {
        int rewVal = bannerStops[bonusId];
        coins += coinVal;
        // Gain is iconId scaled by interpolatedValue1/4096; for example, iconId 512 at 2048 adds
        // 256. The total is capped at 4096.
        intensity += (iconId * interpolatedValue1) >> 12;
        if (intensity > 4096)
            intensity = 4096;
        dirtyFlags |= 0x80000;
        if (gameState != 4 && gameState != 5 && gameState != 3 && gameState != 2)
            dirtyFlags |= 4;
        
        // Only in state 4 is a negative reward deducted; it is clamped to bestScore so the score
        // stops at zero, and bestTimes gets the same clamped amount. Elsewhere a negative reward
        // is added like any other.
        if (gameState == 4 && negative)
        {
            if (rewVal > bestScore)
                rewVal = bestScore;
            bestScore -= rewVal;
            dirtyFlags |= 0x40;
            bestTimes[bonusId2] -= rewVal;
            if (iconId2 < 0)
                return;
        }
        else
        {
            boolean hadBonus = ambientCar.active;
            if (fromRightSide)
            {
                // Right-side rewards also pile up in bonusPending; bonusTimer2 restarts at 8192
                // (2.0).
                bonusPending += rewVal;
                comboCount2++;
                bonusTimer2 = 8192;
            }
            else
            {
                // With ambientCar active, a reward not from the right side is counted twice in
                // bestScore and once more in bestTimes[13].
                if (hadBonus)
                {
                    bestScore += rewVal;
                    bestTimes[13] += rewVal;
                }
                dirtyFlags |= 0x40;
            }
            bestScore += rewVal;
            bestTimes[bonusId2] += rewVal;
            if (iconId2 < 0)
                return;
        }
        bestTimes[iconId2]++;
    } // end of addReward()
    
    /** Queues a floating value to be shown on screen. */
    static void addMessage(int id, boolean fromRightSide)
    {
        hudValuesA[bonusTimer] = id;
        counterArray[bonusTimer] = 4096;
        hudFlags[bonusTimer] = fromRightSide;
        bonusTimer++;
        // The index wraps at 1, so slot 0 is reused and a new message replaces the one showing.
        if (bonusTimer == 1) bonusTimer = 0;
    }
    
    /** Displays +X while its counter runs, rising as it counts down. */
    static void drawFloatingScore(int screenX, int screenY)
    {
        int offset;
        for (int i = 0; i < 1; i++)
        {
            if (counterArray[i] > 0)
            {
                // The text rises from 0 to 30 pixels as the counter falls from 4096; for example,
                // 2048 gives 15.
                offset = (4096 - counterArray[i]) * 30 / 4096;
                fonts[2].spacing = 0;
                String str = "+";
                str += bannerStops[hudValuesA[i]];
                drawString(str, 2, screenX, screenY - offset, 17);
                // The counter is decremented after drawing and may go below zero, which stops the
                // drawing.
                counterArray[i] -= frameDelta;
            }
        }
    } // end of drawFloatingScore()
    
    /** During gameplay events occur which may give rewards to the player, or do other
     * things.  This method handles these events. */
    static void triggerEvent(int id)
    {
        int progress = 0;
        switch (id)
        {
            case 0:
                addReward(false, 2, 2, 10, 5, 6, false); break;
            case 1:
                addReward(false, 3, 3, 20, 7, 8, false); break;
            case 2:
                addReward(true, 1, 2, 25, 13, -1, false); break;
            case 3:
                if (player.speed > 227555)
                {
                    addReward(false, 3, 3, 512, 11, 12, false);
                }
                break;
            case 4:
                addReward(false, 3, 1, 16, 9, 10, false);
                break;
            case 5:
                if (gameState == 4)
                    break;
                if (player.speed > 170666)
                {
                    // Progress runs linearly from 0 at speed 170666 to 4096 at 341333 and above;
                    // for example, speed 256000 gives 2048, banner 4+3=7, 2+4=6 coins and
                    // intensity 512+256=768. The shifted difference stays below 2^31.
                    progress = (player.speed >= 341333) ? 4096
                                    : (((player.speed - 170666) << 12)
                                    / 170667);
                    bannerIndex = 4 + ((Math.min(Math.max(progress, 0), 4096) * 6) >> 12);
                    addReward(true, bannerIndex, 2 + ((Math.min(Math.max(progress, 0), 4096) * 8) >> 12), 512 + ((Math.min(Math.max(progress, 0), 4096) * 512) >> 12), 13, -1, false);
                    bossActive = true;
                    bossTimer = 0;
                    fadeLevel = 16384;
                    setScreen(49);
                }
                break;
            case 6:
                addReward(true, 4, 2, 85, 3, 4, false); break;
            case 7:
            case 12:
                addReward(true, 3, 5, 51, 3, 4, false); 
                break;
            case 8:
            case 10:
            case 14:
                // Ids 8 and 10 pass negative true, and id 14 passes false.
                addReward((id != 14), 5, 5, 256, 3, 4, true); 
                break;
            case 11:
                addReward(true, 5, 5, 256, 3, 4, true);
                break;
            case 13:
                addReward(true, 5, 5, 256, 3, 4, true); 
                break;
            case 15:
                if (player.depth >= 2)
                    return;
                // progressRatio is the distance times 1024/100; for example, 50 gives 512. At
                // depth 2 or more the method returns before the caps and the combo update.
                progress = baseline - player.x + bonusCounter;
                progress <<= 10;
                progress /= 100;
                progressRatio = progress;
                break;
            // Case 20 falls through into case 16 after setting bonusAwarded.
            case 20:
                bonusAwarded = true;
            case 16:
                addReward(false, 8, 15, 1536, 1, 2, true); break;
            case 17:
                addReward(true, 9, 20, 2048, 1, 2, true); break;
            case 18:
                addReward(false, 9, 20, 1536, 1, 2, true); break;
            case 19:
                addReward(true, 8, 15, 768, 1, 2, true); break;
        } // end of switch(id)
        
        if (coins > 250)
            coins = 250;
        if (intensity > 4096)
            intensity = 4096;
        // While a combo is running, an event whose id is lower than the current one is dropped
        // here, so only an equal or higher id restarts the combo; ids are kept offset by 73 in
        // lastEvent.
        if (comboCount > 0 && id + 73 < lastEvent || gameState == 3 || gameState == 2)
            return; // don't do anything
        // 0x80 marks that an event replaced a combo still in progress; comboCount 16384 is 4.0 in
        // the 12-bit fixed point used throughout.
        if (comboCount > 0)
            dirtyFlags |= 0x80;
        dirtyFlags |= 1;
        lastEvent = id + 73;
        comboCount = 16384;
    } // end of triggerEvent()
    
    /** Starts a timed screen effect. */
    static void startFlash()
    {
        cursorY = 12288;
        dirtyRegion = true;
    }
    
    /** Counts hits by vehicles of kind 1 or 3 and flags a redraw. */
    private static void recordHit(Vehicle chaseCar)
    {
        if (chaseCar.kind == 3 || chaseCar.kind == 1)
        {
            alertCount++;
        }
        dirtyFlags |= 0x10;
    }
    
    /** Determine what event has just occured and trigger it. */
    static void handleCollision(Vehicle chaseCar, int trajectory)
    {
        int eventId;
        if (trajectory == 0)
        {
            if (gameState == 4)
            {
                eventId = (chaseCar.kind == 3) ? 17 : ((chaseCar.lane == 0) ? 20 : 19);
            }
            else
            {
                if (gameState == 1)
                {
                    // In state 1 the hit is counted even when the kind yields no event.
                    recordHit(chaseCar);
                }
                if (chaseCar.kind == 3)
                {
                    eventId = 17;
                }
                else
                if (chaseCar.kind == 1)
                {
                    eventId = 16;
                }
                else
                {
                    return;
                }
            }
        }
        else
        {
            if (chaseCar.kind == 2)
            {
                eventId = (gameState == 4) ? 12 : 7;
            }
            else
            if (chaseCar.kind == 1)
            {
                if (gameState == 4)
                {
                    eventId = (chaseCar.lane == 0) ? 14 : 13;
                }
                else
                {
                    if (trajectory == 3)
                    {
                        // Event 9 matches no reward case in triggerEvent, so it only touches the
                        // combo state there.
                        eventId = (player.mode > 1) ? 9 : 8;
                    }
                    else
                    {
                        eventId = 10;
                    }
                }
            }
            else
            if (chaseCar.kind == 3)
            {
                eventId = 11;
            }
            else
            {
                return;
            }
        }
        triggerEvent(eventId);
    } // end of handleCollision()
    
    /** Advances the spawn timers and spawns vehicles when they run out. */
    private static void updateTimers(int delta) throws Exception
    {
        if (gameState == 5)
        {
            byte rate = saveState[3];
            if (!bossLevel.active)
            {
                leftTimer += delta;
                if (leftTimer >= 20 << 10)
                {
                    Vehicle.spawnBoss();
                    leftTimer = 0;
                }
            }
            if (!ambientCar.active)
            {
                // The right timer advances (rate+1) times per delta; for example, rate 1 halves
                // the wait. Both timers pause while their vehicle is active and keep their count.
                rightTimer += delta * (rate + 1);
                if (rightTimer >= 40 << 10)
                {
                    Vehicle.spawnAmbient();
                    rightTimer = 0;
                }
            }
            if (player.depth >= 2)
            {
                if (!fifthWidget.active)
                {
                    transitionPending = isActive;
                }
            }
        }
        else
        if (gameState == 0 || gameState == 1)
        {
            // lastEnergy is last call's coins, lowered when coins drop, so thresholds 95 and 172
            // fire once per upward crossing. For example, 90 to 100 spawns one boss.
            if (lastEnergy > coins)
                lastEnergy = coins;
            if (coins >= 95 && lastEnergy < 95)
                Vehicle.spawnBoss();
            if (coins >= 172 && lastEnergy < 172)
                Vehicle.spawnSpecial();
            if (coins >= 210)
            {
                // Once full, the timer stays full and the spawn is retried every call until the
                // position check passes.
                if (rightTimer >= 20 << 10)
                {
                    if (player.depth < maxDepth || player.x <= baseline - 20)
                    {
                        Vehicle.spawnAmbient();
                        rightTimer = 0;
                    }
                }
                else
                {
                    rightTimer += delta;
                }
            }
            if (coins >= 250 && gameState != 2 && gameState != 3)
            {
                // An active boss holds the timer at zero, so the 40<<10 wait restarts after it
                // leaves.
                if (bossLevel.active)
                {
                    leftTimer = 0;
                }
                else
                {
                    if (leftTimer >= 40 << 10)
                    {
                        Vehicle.spawnBoss();
                        leftTimer = 0;
                    }
                    else
                    {
                        leftTimer += delta;
                    }
                }
            }
            lastEnergy = coins;
        }
    } // end of updateTimers()
    
    private static int loadLevelData(int levelID, Vehicle matrix)
    {
        int start2 = -1;
        
        // Any read failure ends the load here, leaving matrix partly filled and returning -1.
        try
        {
            GameTimerTask.open("/7");
            GameTimerTask.seek(levelID);
            matrix.reset(0, 0, 0, 0);
            start2 = GameTimerTask.readByte();
            matrix.flagB = (GameTimerTask.readByte() != 0) ? true : false;
            matrix.scale = (GameTimerTask.readShort() << 12);
            matrix.shape = GameTimerTask.unpack(GameTimerTask.readShort(), 8);
            
            int tempInt;
            for (int i = 0; i < 4; i++)
            {
                tempInt = GameTimerTask.readShort();
                // (v<<12)*10/36 scales the value by 10/36 in fixed point; for example, 72 gives
                // 81920 (20.0).
                matrix.weights[i] = (tempInt << 12) * 10 / 36;
            }
            
            int numPoints = GameTimerTask.readByte();
            // Entry 0 is always 0, followed by numPoints read values.
            matrix.thresholds = new int[numPoints + 1];
            matrix.thresholds[0] = 0;
            for (int i = 0; i < numPoints; i++)
            {
                tempInt = GameTimerTask.readShort();
                matrix.thresholds[i + 1] = (tempInt << 12) * 10 / 36;
            }
            
            matrix.stats = new short[12];
            int minO = GameTimerTask.readByte();
            // This is byte/100 in fixed point; for example, 50 gives 2048. A byte up to 255 still
            // fits a short.
            tempInt = ((minO * 10) << 12) / 1000;
            matrix.stats[0] = (short)tempInt;
            int maxO = GameTimerTask.readByte();
            tempInt = ((maxO * 10) << 12) / 1000;
            matrix.stats[1] = (short)(tempInt);
            matrix.stats[2] = (short)(GameTimerTask.readByte() * 100);
            matrix.copy = matrix.stats[2];
            matrix.stats[4] = (short)GameTimerTask.readByte();
            matrix.stats[5] = (short)GameTimerTask.readByte();
            matrix.stats[6] = (short)GameTimerTask.readByte();
            matrix.stats[7] = (short)GameTimerTask.readByte();
            matrix.stats[8] = (short)GameTimerTask.readByte();
            int tempInt2 = GameTimerTask.readByte();
            matrix.stats[9] = (short)(tempInt2 * 10);
            matrix.stats[10] = (short)GameTimerTask.readByte();
            matrix.stats[11] = (short)GameTimerTask.readByte();
            if (matrix.kind == 0)
            {
                // The patterns are shared static data, replaced by every kind-0 load.
                Vehicle.patterns = new byte[6][];
                for (int i = 0; i < 6; i++)
                {
                    int len = GameTimerTask.readByte();
                    Vehicle.patterns[i] = new byte[len * 3];
                    if (len > 0)
                        GameTimerTask.readBytes(Vehicle.patterns[i], 0, len * 3);
                }
            }
            else
            { // other kinds skip the pattern data
                // The pattern bytes must still be consumed so the slot byte after them is read
                // from the right position.
                for (int i = 0; i < 6; i++)
                {
                    int len = GameTimerTask.readByte();
                    GameTimerTask.skip(len * 3);
                }
            }
            matrix.slot = ((byte)GameTimerTask.readByte());
        }
        catch (Exception e) { }
        return start2;
    } // end of loadLevelData()
}
