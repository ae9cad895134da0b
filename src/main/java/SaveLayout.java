// Byte offsets in the save record. Bytes 0-245 are fixed by the save code itself (header, best
// ranks, best scores, cars); the rest follow one after another in the order the code writes them.
// loadGame accepts only a record of exactly recordSize bytes.
public class SaveLayout {
    static final int buyStatesOffset = 246;
    /**
     * Its length follows the item count, so adding an item moves every later offset and changes
     * the record size.
     */
    static final int buyStatesLength = GameData.itemCount;
    // 9 rows of 4 bytes
    static final int checkpointsOffset = buyStatesOffset + buyStatesLength;
    // 6 rows of 5 bytes
    static final int cellStatesOffset = checkpointsOffset + 9 * 4;
    // one byte per car
    static final int keyDataOffset = cellStatesOffset + 6 * 5;
    static final int keyDataLength = 10;
    // big-endian ints
    static final int scoreOffset = keyDataOffset + keyDataLength;
    /**
     * Each int takes 4 bytes: with three items, score starts at 325 and cash at 329.
     */
    static final int cashOffset = scoreOffset + 4;
    static final int totalSpentOffset = cashOffset + 4;
    static final int bonusPointsOffset = totalSpentOffset + 4;
    // a length byte, then the player name of at most 8 characters
    static final int messageOffset = bonusPointsOffset + 4;
    // the 6 bytes of saveState
    static final int saveStateOffset = messageOffset + 1 + 8;
    /**
     * With three items this comes to 246 + 3 + 36 + 30 + 10 + 16 + 9 + 6 = 356 bytes; loadGame
     * refuses a record of any other length.
     */
    static final int recordSize = saveStateOffset + 6;
}
