/*
 * Keeps a single pack stream open and tracks its absolute position, so block reads can skip
 * forward without seeking. Text tables are read once as raw UTF-8 and decoded per id into caches
 * that clearCache empties. Sound uses one channel that remembers its last clip id; a player is
 * made per clip from WAV bytes held in memory, and stop, resume and volume reach it through that
 * remembered id. The calls need this order: openPack, then selectBlock or readBlock; loadTextPack
 * before get or getLong; setLimits, if used, then loadSounds before any play.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Static helper for resource packs, texts, sound, the cosine table and random numbers.
 *
 * Pack files "/1".."/7" (written by packs/pack.py), big-endian:
 *   u16 n = block count; n x u32 = byte length of each block; then the blocks back to back.
 * One pack is open at a time and read sequentially; selectBlock(k) skips forward, or reopens the
 * resource when k lies behind the read position. A missing pack or block throws IOException;
 * callers catch Exception (loadVehicle, loadTrack, initTables) or run inside
 * updateScreen, which throws.
 *
 * Pack contents made by packs/texts_sounds.py:
 *   /1 block 0 = sound table: u8 n, then n x u8 = block of clip k (ids 0..n-1);
 *      blocks 1..3 = metrics of fonts 0..2 (4 x s16 each, read by GameScreen.initTables);
 *      blocks 4..11 = clips 0..7, WAV (audio/x-wav).
 *   /3 block 2 = text tables (the boot calls loadTextPack(2)): the short table for get/getBytes,
 *      then the long table for getLong. A table is u16 count, then per id 0..count-1 a u16 byte
 *      length and that many UTF-8 bytes. '\n' breaks a line; a leading U+00A5 marks a credits
 *      heading. Blocks 0 and 1 are empty.
 *   /4 block 0 = splash logo, PNG.
 */
final class Strings {
    private static final int CHANNELS = 1;  // the game only ever uses channel 0

    // --- packs ---
    private static String packName;
    private static DataInputStream in;
    private static int[] blockStart;   // absolute offset of each block in the file
    private static int[] blockLength;
    /**
     * Every read helper adds to position, so it must match the bytes taken from in; selectBlock
     * relies on it to know how far to skip.
     */
    private static int position;       // absolute read position of in

    // --- texts: raw UTF-8 kept, Strings decoded on first use so clearCache can drop them ---
    private static byte[][] texts;
    private static byte[][] longTexts;
    private static String[] textCache;
    private static String[] longCache;

    // --- sound ---
    /** Per channel: 0 = not initialised (playSound does nothing), 7 = ready. */
    static int[] soundStates = new int[CHANNELS];
    private static byte[][] clips = new byte[8][];
    private static Player[] players = new Player[8];  // one player per clip id, made on demand
    private static int[] channelClip = {-1};          // clip id last started on each channel
    private static boolean[] interrupted = new boolean[CHANNELS];
    /**
     * 0..100 for each channel, read by every later playSound.
     */
    private static int[] volumes = {100};

    // --- maths ---
    /**
     * The cosine, over 2048 steps per turn; 4096 = 1.0. The road projection needs
     * it: a heading of 0 must step straight ahead in depth, and cosTable[512 - a] is then sin(a).
     */
    static short[] cosTable = new short[2048];
    private static final Random rnd = new Random();

    static {
        // Entry 0 is 4096, entry 512 a quarter turn rounds to 0, entry 1024 is -4096; adding 0.5
        // before floor rounds to the nearest integer.
        for (int i = 0; i < cosTable.length; i++) {
            // CLDC 1.1 has Math.cos and Math.floor but no Math.round
            cosTable[i] = (short) Math.floor(4096 * Math.cos(i * Math.PI / 1024) + 0.5);
        }
    }

    /**
     * All members are static, so no instance is ever made.
     */
    private Strings() {
    }

    // ===================================================================== packs

    /** Opens a pack and reads its header; a pack still open is closed first. */
    static void openPack(String name) throws IOException {
        closePack();
        packName = name;
        reopen();
        int n = in.readUnsignedShort();
        blockStart = new int[n];
        blockLength = new int[n];
        // Block data begins right after the header: with 3 blocks at 2 + 12 = 14, and each later
        // block starts where the one before it ends.
        int start = 2 + 4 * n;
        for (int i = 0; i < n; i++) {
            blockLength[i] = in.readInt();
            blockStart[i] = start;
            start += blockLength[i];
        }
        // The loop read exactly the header, so the stream now sits at the start of block 0.
        position = 2 + 4 * n;
    }

    static void closePack() {
        closeStream();
        packName = null;
        blockStart = null;
        blockLength = null;
    }

    /** Frees the stream but keeps the pack selected; the next selectBlock reopens it. */
    static void closeStream() {
        try {
            if (in != null)
                in.close();
        } catch (IOException e) {
            // nothing is left to free
        }
        in = null;
    }

    static void selectBlock(int n) throws IOException {
        // blockStart is null before openPack and after closePack, so a read without a pack header
        // fails here just as an out-of-range index does.
        if (blockStart == null || n < 0 || n >= blockStart.length)
            throw new IOException(packName + " has no block " + n);
        // the stream cannot seek backwards, so an earlier block means reading from the start
        if (in == null || position > blockStart[n])
            reopen();
        // After a reopen, position is 0 and the whole offset is skipped; otherwise only the gap
        // ahead of the current position.
        skipBytes(blockStart[n] - position);
    }

    private static void reopen() throws IOException {
        closeStream();
        // The pack name is used as the resource path as it stands, such as "/1".
        InputStream s = Strings.class.getResourceAsStream(packName);
        if (s == null)
            throw new IOException("no pack " + packName);
        in = new DataInputStream(s);
        position = 0;
    }

    /** Unsigned 0..255. */
    static int readByte() throws IOException {
        position++;
        return in.readUnsignedByte();
    }

    /** Unsigned 0..65535; callers cast to short for signed values. */
    static int readShort() throws IOException {
        position += 2;
        return in.readUnsignedShort();
    }

    static int readInt() throws IOException {
        position += 4;
        return in.readInt();
    }

    static void readBytes(byte[] b, int off, int len) throws IOException {
        // readFully returns only once all len bytes have arrived; a short stream throws
        // EOFException before position moves.
        in.readFully(b, off, len);
        position += len;
    }

    static void skipBytes(int n) throws IOException {
        while (n > 0) {
            // skip may return fewer bytes than asked, so the loop repeats until n reaches 0.
            int k = (int) in.skip(n);
            if (k <= 0) {
                // skip may stall without being at the end; a read tells the two apart
                if (in.read() < 0)
                    throw new EOFException(packName);
                // The single byte that read consumed counts as one byte skipped.
                k = 1;
            }
            n -= k;
            position += k;
        }
    }

    static byte[] readBlock(int n) throws IOException {
        selectBlock(n);
        // Sized by the block length from the pack header, so the block is read in full.
        byte[] b = new byte[blockLength[n]];
        readBytes(b, 0, b.length);
        return b;
    }

    static Image loadImage(int n) throws IOException {
        byte[] b = readBlock(n);
        // The platform decodes the image format from the bytes themselves, PNG for the splash
        // logo.
        return Image.createImage(b, 0, b.length);
    }

    /** Converts v with the given number of fractional bits to 12-bit fixed point. */
    static int unpack(int v, int bits) {
        // unpack(3, 8) = 3 << 4 = 48; unpack(3000, 16) = 3000 >> 4 = 187, the shift rounding down.
        return bits <= 12 ? v << (12 - bits) : v >> (bits - 12);
    }

    // ===================================================================== texts

    static String get(int id) {
        // Requires loadTextPack first, since textCache is null until then; each id is decoded at
        // most once until the next clearCache.
        if (textCache[id] == null)
            textCache[id] = decode(texts[id]);
        return textCache[id];
    }

    /** Long texts (descriptions, lock notices) live in their own table with their own ids. */
    static String getLong(int id) {
        if (longCache[id] == null)
            longCache[id] = decode(longTexts[id]);
        return longCache[id];
    }

    /** The UTF-8 bytes of text id; the array is shared, so callers must not change it. */
    static byte[] getBytes(int id) {
        return texts[id];
    }

    /** Loads the short and the long text table from block n of the open pack. */
    static void loadTextPack(int n) throws IOException {
        selectBlock(n);
        // The long table follows the short one directly in the same block, so the order of these
        // two reads must stay as it is.
        texts = readTable();
        longTexts = readTable();
        // Resizes the caches to the new tables, so no string decoded from an earlier table can be
        // returned.
        clearCache();
    }

    private static byte[][] readTable() throws IOException {
        byte[][] t = new byte[readShort()][];
        for (int i = 0; i < t.length; i++) {
            t[i] = new byte[readShort()];
            readBytes(t[i], 0, t[i].length);
        }
        return t;
    }

    /** Drops the decoded Strings; they are decoded again on demand. */
    static void clearCache() {
        // A table not yet loaded gives an empty cache.
        textCache = new String[texts == null ? 0 : texts.length];
        longCache = new String[longTexts == null ? 0 : longTexts.length];
    }

    private static String decode(byte[] b) {
        try {
            return new String(b, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // every CLDC device must support UTF-8
            throw new RuntimeException(e.toString());
        }
    }

    // ===================================================================== sound
    // Media failures (no audio device, unsupported format) are swallowed: the game runs silent.

    /** Marks every channel ready; playSound does nothing before this. */
    static void initSound() {
        for (int ch = 0; ch < CHANNELS; ch++)
            soundStates[ch] = 7;
    }

    /** Sizes the clip table and sets the volume of every channel. */
    static void setLimits(int clipCount, int volume) {
        // Call before loadSounds: new empty arrays replace the clip and player tables, so clips
        // loaded earlier are no longer held here.
        clips = new byte[clipCount][];
        players = new Player[clipCount];
        for (int ch = 0; ch < CHANNELS; ch++)
            volumes[ch] = volume;
    }

    /**
     * Loads clips first..last (-1 = from the first / to the last) listed in the sound table in
     * block tableBlock of the open pack, then readies the channels.
     */
    static void loadSounds(int tableBlock, int first, int last) throws IOException {
        selectBlock(tableBlock);
        // The table's first byte is its length, and clip k lives in pack block block[k].
        int[] block = new int[readByte()];
        for (int i = 0; i < block.length; i++)
            block[i] = readByte();
        if (first < 0)
            first = 0;
        if (last < 0)
            last = block.length - 1;
        // Each readBlock selects its own block, and a block behind the read position reopens the
        // pack; clips listed in ascending block order therefore read the file in one pass.
        for (int id = first; id <= last; id++)
            clips[id] = readBlock(block[id]);
        // Channels become ready only after every requested clip has loaded, so a failing read
        // leaves playSound doing nothing.
        initSound();
    }

    /**
     * Starts clip id on channel ch from the beginning; mode 0 loops. False only while the channel
     * is not initialised. A media failure counts as played (silently), because the resume screen
     * waits for true and must not hang on a phone without audio.
     */
    static boolean playSound(int id, int ch, int mode) {
        if (soundStates[ch] < 7)
            return false;
        // Stops whatever the channel was playing, then clears interrupted so a later resumeSound
        // cannot restart the old clip.
        stopSound(ch);
        interrupted[ch] = false;
        try {
            Player p = player(id);
            // Rewinds a player reused from an earlier play of the same clip.
            p.setMediaTime(0);
            // only looping sets a count: some players start playing inside setLoopCount
            if (mode == 0)
                p.setLoopCount(-1);
            applyVolume(p, volumes[ch]);
            p.start();
            // Recorded only after start succeeds; on a failure the channel keeps its previous clip
            // id.
            channelClip[ch] = id;
        } catch (Exception e) {
            // no audio: the game goes on silent
        }
        return true;
    }

    /** Creates and prefetches the player of clip id so a later playSound starts at once. */
    static void prepareSound(int id, int ch) {
        if (soundStates[ch] < 7)
            return;
        try {
            player(id);
        } catch (Exception e) {
            // played silently later
        }
    }

    static void stopSound(int ch) {
        Player p = channelPlayer(ch);
        if (p == null)
            return;
        try {
            // Only a player that was playing is marked interrupted, so resumeSound restarts what
            // was cut off and not a clip that had already ended.
            if (p.getState() == Player.STARTED) {
                p.stop();
                interrupted[ch] = true;
            }
        } catch (Exception e) {
            // a broken player counts as stopped
        }
    }

    static boolean isPlaying(int ch) {
        Player p = channelPlayer(ch);
        return p != null && p.getState() == Player.STARTED;
    }

    /** Restarts what stopSound cut off (the screen was hidden). */
    static void resumeSound(int ch) {
        Player p = channelPlayer(ch);
        if (p == null || !interrupted[ch])
            return;
        // Cleared before the restart, so a second resumeSound without another stop does nothing.
        interrupted[ch] = false;
        try {
            p.start();
        } catch (Exception e) {
            // stays silent
        }
    }

    /** vol is 0..100, applied now and to every later playSound on the channel. */
    static void setVolume(int ch, int vol) {
        volumes[ch] = vol;
        Player p = channelPlayer(ch);
        if (p != null)
            applyVolume(p, vol);
    }

    /** Closes the player of clip id; the clip data stays, so it can be played again. */
    static void unloadResource(int id) {
        if (players[id] != null) {
            // The next play of this id makes a new player from the clip bytes that are still held.
            players[id].close();
            players[id] = null;
        }
    }

    /** Forgets which clip channel ch holds, so stop/resume no longer touch it. */
    static void clearChannel(int ch) {
        channelClip[ch] = -1;
        interrupted[ch] = false;
    }

    /** Stops and closes the player channel ch holds. */
    static void unloadMedia(int ch) {
        int id = channelClip[ch];
        // A channel that never started a clip holds -1 and has no player to close.
        if (id >= 0)
            unloadResource(id);
        clearChannel(ch);
    }

    private static Player channelPlayer(int ch) {
        int id = channelClip[ch];
        return id < 0 ? null : players[id];
    }

    private static Player player(int id) throws Exception {
        if (players[id] == null) {
            // Every clip is taken as WAV and read from its bytes in memory.
            Player p = Manager.createPlayer(new ByteArrayInputStream(clips[id]), "audio/x-wav");
            // Realize and prefetch move the setup cost to the first play or to prepareSound, so
            // later plays of the clip start with little delay.
            p.realize();
            p.prefetch();
            players[id] = p;
        }
        return players[id];
    }

    private static void applyVolume(Player p, int vol) {
        VolumeControl vc = (VolumeControl) p.getControl("VolumeControl");
        // A player without a volume control plays at its default level.
        if (vc != null)
            vc.setLevel(vol);
    }

    // ===================================================================== maths

    /** Uniform in [lo, hi); lo when the range is empty. */
    static int random(int lo, int hi) {
        // random(3, 3) returns 3; random(0, 6) gives 0..5.
        return hi > lo ? lo + rnd.nextInt(hi - lo) : lo;
    }
}
