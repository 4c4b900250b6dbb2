import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet holding localized string bundles and a sound table. Sound rows in rowIds run parallel to
 * cache, playerMap, buffer, heights and playerTimes, so index i of each refers to the same row. A
 * playerMap row holds [0] sound id, [1] resource number and [2] the index of the cache slot
 * holding the Player, which may belong to another row sharing the resource; -1 marks empty. buffer
 * holds a row's state: -1 unloaded, 0 playing, 1 stopped, 2 reached end, 3 paused while looping, 4
 * requested.
 */
public class HG extends MIDlet implements CommandListener, PlayerListener {

    private short nextScreen = -1;
    private short screenTicks = 0;
    public short offsetX = 0;
    public short offsetY = 0;
    public int[][] valueTable = new int[2][9];
    private short selectedIndex = -1;
    public short focusIndex = -1;
    public short lastIndex = -1;
    public short scaleX = 1;
    public short scaleY = 1;
    public long startTime = 0L;

    private static String[] screenNames = {"MAIN", "GAME", "POINTER", "Z_HG_ADDITIONAL" };

    private static byte[] modeLevels = {
        1,  1,  1,  2
    };

    private static final byte MODE_DISPOSE = 4;

    private static boolean[] bundleLoaded = new boolean[ screenNames.length ];
    private static String[][] modeStrings = new String[ screenNames.length ][];

    private static byte[] langData = null;
    private static byte langMode = 0;
    private static String defaultLang = "";
    private static String[][] langOverrides = null;
    private static String currentLang = "";

    public static int[][] rowIds = null;
    private static Object[] cache;
    public static int[][] playerMap;
    public static byte[] buffer;
    private static int[] heights;
    public static long[] playerTimes;
    private static short musicVolume = 100;
    private static short panelHeight2 = 100;

    private static final byte MODE_NONE = 0;
    private static final byte MODE_EXTERNAL = 2;


    /**
     * Picks the language by langMode and loads the screens it needs. Mode 0 returns -1 and loads
     * nothing, 1 uses defaultLang, and 2 uses the argument. Mode 3 maps the argument through
     * langOverrides and keeps the current language when no entry matches. Returns -1 on the first
     * screen that fails to load.
     */
    public static int selectLanguage(String font) {
        int curMode = 0;

        switch (langMode) {
            case MODE_NONE: {
                curMode = -1;
                break;
            }
            case 1: {
                currentLang = defaultLang;
                curMode = 0;
                break;
            }
            case MODE_EXTERNAL: {
                currentLang = font;
                curMode = 0;
                break;
            }
            case 3: {
                for (int i = 0; i < langOverrides.length; i++) {
                    if (langOverrides[i][0].compareTo(font) == 0) {
                        currentLang = langOverrides[i][1];
                        curMode = 0;
                        break;
                    }
                }
                break;
            }

        }


        if (curMode == -1) {
            return curMode;
        }

        curMode = 0;


        // Level-1 screens are always loaded. Other non-zero levels load only while their
        // bundleLoaded flag is set, and a loaded screen whose flag is cleared is dropped.
        for (int i = 0; i < screenNames.length; i++) {
            if (modeStrings[i] == null) {
                if (modeLevels[i] == 1
                        || (modeLevels[i] != 0 && bundleLoaded[i])) {
                    if (loadLanguageFile(i) == -1) {
                        curMode = -1;
                        return curMode;
                    }
                }
            } else if (modeLevels[i] != 1 && !bundleLoaded[i]) {
                modeStrings[i] = null;
            }
        }

        return curMode;
    }

    private static int loadLanguageFile(int i) {
        InputStream inputStream = null;
        byte[] data = null;
        int curMode = 0;

        try {

            if( currentLang == null) {
                currentLang = defaultLang;
            }

            // The path has the form /<lang>.<SCREEN>.lng, for example /<lang>.GAME.lng for screen
            // 1.
            StringBuffer sb = new StringBuffer();
            String str = "/";
            sb.append( str );
            sb.append( currentLang );
            sb.append(".");
            sb.append(screenNames[i]);
            sb.append(".");
            str = "lng";
            sb.append( str );
            str = sb.toString();
            inputStream = instance.getClass().getResourceAsStream(str);

            if (inputStream == null) {
                curMode = -1;
                return curMode;
            }

            // little-endian file size, counting these two header bytes
            byte[] sizeBytes = new byte[2];
            inputStream.read(sizeBytes, 0, sizeBytes.length);
            int size = (0xFF & sizeBytes[1]) << 8 | (0xFF & sizeBytes[0]);

            // Only sizes of at least the two header bytes pass.
            if ((size -= sizeBytes.length) < 0) {
                curMode = -1;
                return curMode;
            }

            data = new byte[size];

            // A short read stores an empty array. Later lookups for this screen then return empty
            // strings, and selectLanguage does not reload it.
            if (inputStream.read(data) != size) {
                modeStrings[i] = new String[0];
                curMode = -1;
                return curMode;
            }


            // Bytes 1-2 of the body hold the string count, little-endian. Byte 0 is the encoding
            // that readString uses.
            int stringCount = (0xFF & data[2]) << 8 | (0xFF & data[1]);
            // readString reads from langData, so it must be set before the loop. The finally block
            // clears it, so the buffer is not kept after loading.
            langData = data;

            modeStrings[i] = new String[stringCount];
            for (int j = 0; j < stringCount; j++) {
                modeStrings[i][j] = readString(j);
            }
        } catch (Exception exception) {
            curMode = 0;
        } finally {
            try {
                inputStream.close();
            } catch (Exception exception) {}
            langData = null;
        }
        return curMode;
    }


    private static String readString(int index) {
        String str = "";
        if (langMode == MODE_NONE) {
            return "null_3";
        }
        // Entries are two-byte little-endian offsets starting at byte 3, after the encoding byte
        // and the string count. For string 0, index becomes 1 and idx 2, so the start is read from
        // bytes 3-4 and the end from bytes 5-6.
        index++;
        // each entry holds a start offset followed by the next entry's offset as its end
        int idx = index << 1;
        if (idx >= 0 && idx < langData.length) {
            int endOffset = (0xFF & langData[idx + 4]) << 8 | (0xFF & langData[idx + 3]);
            int startOffset = (0xFF & langData[idx + 2]) << 8 | (0xFF & langData[idx + 1]);

            if (startOffset >= langData.length) {
                return str;
            }

            byte[] strData = new byte[endOffset - startOffset];
            System.arraycopy(langData, startOffset, strData, 0, strData.length);

            // Byte 0 selects the encoding: 0 takes one byte per char, 1 reads little-endian
            // two-byte units and drops a trailing odd byte, and 2 decodes modified UTF-8. Any
            // other value returns an empty string.
            switch (langData[0]) {
                case 0: {
                    for (int i = 0; i < strData.length; i++) {
                        str = str + (char)(strData[i] & 0xFF);
                    }
                    break;
                }
                case 1: {

                    StringBuffer sb = new StringBuffer(strData.length / 2);
                    for (int i = 0; i < strData.length - 1; i += 2) {
                        sb.append((char)((0xFF & strData[i + 1]) << 8 | (0xFF & strData[i])));
                    }
                    str = sb.toString().replace('\r', '\n');
                    break;
                }
                case 2: {

                    // prefix the length so the bytes can be read as modified UTF-8
                    byte[] newData = new byte[strData.length + 2];

                    // readUTF expects a big-endian length. Offsets are 16 bits, so the length
                    // fits. A decode error leaves the empty string.
                    newData[0] = (byte)(strData.length >>> 8);
                    newData[1] = (byte)strData.length;
                    System.arraycopy(strData, 0, newData, 2, strData.length);
                    try {
                        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(newData));
                        str = stream.readUTF().replace('\r', '\n');
                    } catch (Exception exception) {}
                    break;
                }

            }

            return str;
        }
        return "";
    }


    /**
     * which packs the screen in bits 16-23 and the string index in the low 16 bits. For example,
     * 0x00010005 asks for string 5 of screen 1 (GAME). Out-of-range screens or indexes give an
     * empty string.
     */
    public static String getString(int which) {
        String str = "";
        int index = which & 0xFFFF;
        int screen = which >> 16 & 0xFF;
        if (modeStrings == null || screen < 0 || screen >= modeStrings.length) {
            return str;
        }
        if (modeStrings[screen] == null) {
            // Screens at level MODE_DISPOSE load on first lookup. The recursive call runs only
            // once the load has stored an array, so it cannot repeat endlessly.
            if (modeLevels[screen] == MODE_DISPOSE) {
                loadLanguageFile(screen);

                if (modeStrings[screen] != null) {
                    str = getString(which);
                }

            }
            return str;
        }

        if (index < 0 || index >= modeStrings[screen].length || modeStrings[screen][index] == null) {
            return str;
        }
        return modeStrings[screen][index];
    }



    private static String[] fileExtensions = {".mid", ".amr", ".wav", ".mp3", ".ott", ".mmf", ".spf", ".wav" };

    private static String[] mediaTypes = {"audio/midi", "audio/amr", "audio/x-wav", "audio/mpeg", "", "audio/mmf", "", "audio/x-wav"};

    public static int recordCount = 0;
    private static AudioPlayer audioPlayer;
    private static boolean sfxEnabled = true;
    private static boolean inGame = true;
    private static boolean rewindOnPlay = true;

    static boolean isActive = true;


    private static int menuIndex2 = 0;
    private static int attemptCount = 0;
    private static boolean initialized2 = false;

    private static int currentMedia = -1;

    static boolean busy = false;

    private static long lastTick = 0L;

    static HG instance = null;


    private static void loadPlayer(int index) {
        // A failed load clears every row using the same resource and retries. The retry budget is
        // the static menuIndex2, which nothing here resets, so at most two retries happen over the
        // whole run.
        while (index >= 0) {
            int id = rowIds[index][0];
            int resId = rowIds[index][1];
            int extIndex = rowIds[index][2];

            boolean needsReload = true;
            if (playerMap[index][1] != -1) {
                needsReload = false;
            }
            if (needsReload) {
                // reuse a slot that already holds the same resource
                for (int i = 0; i < recordCount; i++) {
                    if (playerMap[i][1] == resId) {
                        needsReload = false;
                        playerMap[index][0] = id;
                        playerMap[index][1] = playerMap[i][1];
                        playerMap[index][2] = i;
                        break;
                    }
                }
            }

            if (needsReload) {

                InputStream raw = null;
                String resPath = "";

                if (resId < 10) {
                    resPath = "0";
                }
                StringBuffer sb = new StringBuffer();
                String str = "/";
                sb.append( str );
                sb.append( resPath );
                sb.append( resId );
                sb.append( fileExtensions[extIndex] );
                str = sb.toString();
                resPath = str;
                String mimeType = mediaTypes[extIndex];
                try {
                    raw = instance.getClass().getResourceAsStream(resPath);
                } catch (Exception exception) {}

                try {
                    // available() throws on a null stream, which skips createPlayer and leaves the
                    // slot null. The later steps then fail quietly and the retry path below runs.
                    raw.available();
                    cache[index] = Manager.createPlayer(raw, mimeType);
                }
                catch (Exception exception) {}

                Player player = (Player)cache[index];
                try {
                    player.realize();
                }
                catch (Exception exception) {}
                try {
                    player.prefetch();
                }
                catch (Exception exception) {}

                try {
                    player.addPlayerListener(instance);
                }
                catch (Exception exception) {}
                cache[index] = player;

                playerMap[index][0] = id;
                playerMap[index][2] = index;
                playerMap[index][1] = resId;

                try {
                    raw.close();
                }
                catch (Exception exception) {}
            }
            // This reads the owning slot, so a reused row succeeds when its owner's Player exists.
            if (cache[playerMap[index][2]] != null) {
                break;
            }
            for (int i = 0; i < recordCount; i++) {
                if (playerMap[i][1] == playerMap[index][1]) {
                    playerMap[i][2] = -1;
                    playerMap[i][1] = -1;
                    playerMap[i][0] = -1;
                }
            }
            if(++menuIndex2 <= 2) {
                continue;
            }
            break;
        }
    }


    /**
     * Starts a sound only if its priority reaches that of every playing row. In game a tie is
     * enough; otherwise it must be strictly higher.
     */
    private static void playSound(int wantId) {
        Player player = null;
        int maxPrio2 = Integer.MIN_VALUE;
        int streaming = findRecordIndex(wantId);
        if (streaming >= 0) {

            for (int i = 0; i < recordCount; i++) {
                if (buffer[i] == 0) {
                    int curPrio = rowIds[i][3];
                    if (maxPrio2 < curPrio) {
                        maxPrio2 = curPrio;
                    }
                }
            }

            boolean priorityAllow = false;
            if (streaming >= 0) {
                int wantedPrio = rowIds[streaming][3];
                if (inGame) {
                    int comparePrio = wantedPrio;
                    priorityAllow = (comparePrio >= maxPrio2);
                } else {
                    int comparePrio = wantedPrio;
                    priorityAllow = (comparePrio > maxPrio2);
                }
            }
            if (priorityAllow) {
                int keepId = wantId;
                int firstIdx;
                if ((firstIdx = findRecordIndex(wantId)) >= 0) {
                    int minPrio = rowIds[firstIdx][3];

                    int[] flags = rowIds[firstIdx];
                    boolean excludeByGroupLoop = (flags[4] >> 3 & 0x1) == 1;

                    // stop the sounds of lower priority before starting this one
                    for (int i = 0; i < recordCount; i++) {
                        boolean allowStop = false;
                        if (inGame) {
                            allowStop = (rowIds[i][3] <= minPrio);
                        } else {
                            allowStop = (rowIds[i][3] < minPrio);
                        }
                        // Only playing or requested rows can be stopped. A row that reached its
                        // end is always stopped.
                        if (buffer[i] == 0 || buffer[i] == 4) {
                            allowStop = allowStop;
                        } else {
                            allowStop = false;
                        }
                        if (buffer[i] == 2) {
                            allowStop = true;
                        }


                        if (allowStop) {

                            int pendingMediaId = playerMap[i][0];

                            flags = rowIds[i];
                            boolean entryLoops = (flags[4] >> 3 & 0x1) == 1;

                            boolean priorityAllowsStop = (flags[4] >> 4 & 0x1) == 1;



                            boolean shouldStop = false;
                            // With bit 4 set on the other row, that row stops only when both rows
                            // loop (bit 3) or neither does. Without bit 4 it always stops.
                            if (priorityAllowsStop) {
                                if (entryLoops && excludeByGroupLoop) {
                                    shouldStop = true;
                                } else if (!entryLoops && !excludeByGroupLoop) {
                                    shouldStop = true;
                                }
                            } else {
                                shouldStop = true;
                            }

                            if (shouldStop) {
                                int keepId2 = keepId;

                                int mediaIndex;
                                if ((mediaIndex = findRecordIndex(pendingMediaId)) >= 0) {
                                    // While isActive, any qualifying row stops every sound.
                                    // Otherwise only that row is marked stopped.
                                    if (isActive) {
                                        stopAllSounds();

                                    } else {

                                        buffer[mediaIndex] = 1;
                                        cancelSound(pendingMediaId);
                                    }
                                }
                            }
                        }
                    }
                }
                int playerSlot = playerMap[streaming][2];



                boolean playing = false;
                // Up to three tries. A player that is neither realized nor prefetched makes all
                // sounds stop before the next try; when sfxEnabled is false it must be prefetched.
                // Player states are 100 unrealized, 200 realized, 300 prefetched, 400 started and
                // 0 closed.
                while (!playing && attemptCount < 3) {
                    if (playerSlot < 0) {
                        loadPlayer(streaming);
                        playerSlot = playerMap[streaming][2];
                    }

                    if (playerSlot >= 0 &&
                            cache[playerSlot] != null) {
                        player = (Player)cache[playerSlot];
                        if (sfxEnabled) {
                            playing = (player.getState() == 200 || player.getState() == 300);
                        } else {

                            playing = (player.getState() == 300);
                        }
                        if (!playing) {



                            int playerId2 = 0;


                            stopAllSounds();
                        }
                    }
                    attemptCount++;
                }
                attemptCount = 0;

                if (playing) {
                    int state;
                    try {
                        if ((state = player.getState()) != 300 && state != 0) {
                            player.prefetch();
                        }
                    }
                    catch (Exception exception) {

                        return;
                    }

                    try {
                        if (rewindOnPlay) {
                            player.setMediaTime(0L);
                        }
                    }
                    catch (Exception exception) {}

                    try {
                        player.setLoopCount(1);
                        player.start();
                        buffer[streaming] = 0;
                    }
                    catch (Exception exception) {}


                    try {
                        VolumeControl vc = (VolumeControl)player.getControl("VolumeControl");

                        boolean isSfxPreset = (rowIds[streaming][4] >> 5 & 0x1) == 1;
                        if (!isSfxPreset) {
                            // 255 * 100 / 125 gives 204. VolumeControl clamps levels to 0-100, so
                            // any volume of 50 or more plays at full level.
                            vc.setLevel(0 + 255 * musicVolume / 125);
                        } else {
                            vc.setLevel(0 + 255 * panelHeight2 / 125);
                        }
                    }
                    catch (Exception exception) {}







                    return;
                }
            }
        }
    }


    /**
     * Rewinds the sound and marks the row stopped. Rows without flag bit 1 also release their
     * Player and reset playerMap and buffer to -1.
     */
    public static void stopSound(int id) {
        Player player = null;
        if (id >= 0) {
            int index = findRecordIndex(id);
            int slot = playerMap[index][2];

            if (slot >= 0) {
                player = (Player)cache[slot];

                try {
                    if (player.getState() != 0) {
                        player.stop();

                        player.setMediaTime(0L);
                    }
                }
                catch (Exception exception) {}

                buffer[index] = 1;

                if (sfxEnabled) {
                    try {
                        if (player.getState() != 0) {
                            player.deallocate();
                        }
                    }
                    catch (Exception exception) {}
                }

                int[] recordCache = rowIds[index];
                boolean isStatic = ((recordCache[4] >> 1 & 0x1) != 1);

                if (isStatic) {
                    try {
                        if (player.getState() == 300) {
                            player.deallocate();
                        }
                        if (player.getState() == 200 || player
                                .getState() == 100) {
                            player.close();
                        }
                    }
                    catch (Exception exception) {}

                    cache[index] = null;
                    playerMap[index][0] = -1;
                    playerMap[index][1] = -1;
                    playerMap[index][2] = -1;
                    buffer[index] = -1;
                }
            }
        }
    }

    /**
     * Ignored while busy, so stops done by pauseSounds do not chain to other sounds. The event
     * belongs to the playing row whose slot holds this Player.
     */
    public void playerUpdate(Player player, String event, Object eventData) {
        if (!busy) {
            int found = -1;
            for (int i = 0; i < recordCount; i++) {
                if (player == (Player)cache[i]) {
                    found = i;
                    break;
                }
            }
            int id = -1;
            int index = -1;
            for (int i = 0; i < recordCount; i++) {
                if (found == playerMap[i][2]) {
                    if (buffer[i] == 0) {
                        id = playerMap[i][0];
                        index = findRecordIndex(id);
                        break;
                    }
                }
            }
            if (index >= 0) {
                // Compared by identity. It matches when the event is the PlayerListener constant,
                // which is this same interned literal.
                if (event == "stopped") {
                    cancelSound(id);
                } else if (event == "endOfMedia") {
                    cancelSound(id);
                    buffer[index] = 2;

                    int soundIndex = index;
                    boolean fullyStopped = false;
                    // cancelSound may have cleared this row's playerMap, so mediaId can be -1. The
                    // target < 0 check below then falls back to the row's own id.
                    int mediaId = playerMap[soundIndex][0];
                    if (soundIndex >= 0) {
                        int[] recordCache = rowIds[soundIndex];
                        boolean loops = (recordCache[4] >> 3 & 0x1) == 1;

                        boolean justFinished = (buffer[soundIndex] == 2);
                        // A follow-up id in column 6 takes precedence over group looping.
                        if (rowIds[soundIndex][6] > 0) {

                            buffer[soundIndex] = 2;
                            playSoundGroup(rowIds[soundIndex][6]);
                        } else {
                            if (loops && justFinished) {


                                int target = mediaId;


                                // pick another sound of the same group to follow this one
                                if (rowIds[soundIndex][5] >= 0) {
                                    int group = rowIds[soundIndex][5];


                                    Vector list = new Vector(1, 1);

                                    for (int j = 0; j < recordCount; j++) {
                                        if (rowIds[soundIndex][5] >= 0) {
                                            int itemGroup = rowIds[j][5];
                                            if (itemGroup == group) {
                                                if (mediaId != rowIds[j][0]) {
                                                    list.addElement(new Integer(rowIds[j][0]));
                                                }
                                            }
                                        }
                                    }
                                    int size;
                                    // The list leaves out mediaId, so one pick already differs.
                                    // With fewer than two other members the same sound repeats.
                                    if ((size = list.size()) > 1) {
                                        while (target == mediaId) {
                                            target = ((Integer)list.elementAt(randomBelow(size))).intValue();

                                        }
                                    }
                                }
                                if (target < 0) {
                                    target = rowIds[soundIndex][0];
                                }


                                buffer[soundIndex] = 2;
                                playSoundGroup(target);

                                fullyStopped = true;
                            }
                        }
                    }
                }
            }
        }
    }


    public static void initSounds() {
        int rc = 0;



        // Columns: id, resource number, index into fileExtensions and mediaTypes, priority (higher
        // wins), flag bits, group (-1 for none), id to play on end (used when > 0), and a last
        // value these methods do not read. Flag bits: 0 preloads at start, 1 keeps the Player
        // after a stop, 2 streams through AudioPlayer, 3 continues with the group on end, 4 only
        // stops sounds with the same bit 3, and 5 uses the panelHeight2 volume. Flags 8 set only
        // bit 3, and 32 only bit 5.
        int[][] allRecords = {
                {0, 0, 0, 8, 8, 1, -1, 29663},
                {1, 1, 0, 8, 8, 1, -1, 66054},
                {2, 2, 0, 11, 32, 2, -1, 4177},
                {3, 3, 0, 11, 32, 2, -1, 4458},
                {4, 4, 0, 11, 32, 2, -1, 4296},
                {5, 5, 0, 11, 32, 2, -1, 5657},
                {6, 10, 1, 7, 0, -1, -1, 1027},
                {7, 11, 1, 4, 0, -1, -1, 203},
                {8, 13, 1, 5, 0, -1, -1, 187},
                {9, 14, 1, 10, 0, -1, -1, 963},
                {10, 20, 1, 9, 0, -1, -1, 2440},
                {11, 21, 1, 9, 0, -1, -1, 1295},
                {12, 22, 1, 9, 0, -1, -1, 728},
                {13, 23, 1, 9, 0, -1, -1, 1161},
                {14, 24, 1, 2, 0, -1, -1, 1161},
                {15, 25, 1, 6, 0, -1, -1, 1470},
                {16, 26, 1, 1, 0, -1, -1, 1438},
                {17, 27, 1, 3, 0, -1, -1, 821}
            };


        int[] exists = new int[allRecords.length];
        InputStream is = null;



        // keep only the records whose resource is packaged
        for (int i = 0; i < allRecords.length; i++) {
            String resPath = null;
            // Numbers below 10 get a leading zero. Resource 5 with extension 0 gives /05.mid, and
            // resource 20 with extension 1 gives /20.amr.
            if (allRecords[i][1] < 10) {
                String str = "/0";
                StringBuffer sb = new StringBuffer();
                sb.append( str );
                sb.append( allRecords[i][1]  );
                sb.append( fileExtensions[allRecords[i][2]] );
                str = sb.toString();
                resPath = str;
            } else {
                String str = "/";
                StringBuffer sb = new StringBuffer();
                sb.append( str );
                sb.append( allRecords[i][1] );
                sb.append( fileExtensions[allRecords[i][2]] );
                str = sb.toString();
                resPath = str;
            }
            if ((is = resPath.getClass().getResourceAsStream(resPath)) == null) {
                exists[i] = 0;
            } else {
                exists[i] = 1;
                rc++;
            }
        }

        rowIds = new int[rc][8];
        int idx = 0;

        for (int i = 0; i < allRecords.length; i++) {
            if (exists[i] == 1) {
                System.arraycopy(allRecords[i], 0, rowIds[idx], 0, allRecords[i].length);
                idx++;
            }
        }


        recordCount = rowIds.length;


        // The arrays are sized only on the first call. Later calls reset the existing ones, so
        // recordCount must not exceed their length.
        if (cache == null) {
            cache = new Object[recordCount];
            playerMap = new int[recordCount][4];
            buffer = new byte[recordCount];
            heights = new int[recordCount];
            playerTimes = new long[recordCount];
        }

        int i;
        for (i = 0; i < recordCount; i++) {
            playerMap[i][0] = -1;
            playerMap[i][1] = -1;
            playerMap[i][2] = -1;
            buffer[i] = -1;
            heights[i] = -1;
            playerTimes[i] = -1L;

            cache[i] = null;
        }
        System.gc();

        boolean memUsed = false;

        for (i = 0; i < recordCount; i++) {
            int[] recordCache = rowIds[i];
            boolean streamed = ((recordCache[4] >> 2 & 0x1) == 1);
            boolean isStatic = ((recordCache[4] >> 0 & 0x1) == 1);
            // Only bit-0 rows are loaded now. The rest load when first played.
            boolean loadAllowed = (isStatic && cache[i] == null);
            if (loadAllowed) {
                loadPlayer(i);
            }
            if (streamed) {
                memUsed = true;
            }
        }
        if (memUsed && audioPlayer == null) {
            audioPlayer = new AudioPlayer();
            audioPlayer.start();
        }


        initialized2 = true;
    }

    /**
     * Rows in a group (column 5 >= 0) play a random member, which may be the requested id itself.
     * Streamed rows go to AudioPlayer and the others to queueSound. A row that is not already
     * playing is marked requested (4).
     */
    public static void playSoundGroup(int id) {
        int index;
        if (id >= 0 && (index = findRecordIndex(id)) >= 0) {
            int[] recordCache = rowIds[index];
            boolean loops = ((recordCache[4] >> 3 & 0x1) == 1);
            if ((loops && !isFlagSet(1) && !isFlagSet(5)) || ((recordCache[4] >> 3 & 0x1) != 1 && (recordCache[4] >> 5 & 0x1) != 1 && !isFlagSet(2) && index != 0 && !isFlagSet(5)) || isFlagSet(0)) {
                return;
            }
            boolean streamed = ((recordCache[4] >> 2 & 0x1) == 1);

            int target = id;
            if (rowIds[index][5] >= 0) {
                Vector<Integer> list = new Vector(1, 1);

                int group = rowIds[index][5];

                for (int i = 0; i < recordCount; i++) {
                    if (rowIds[index][5] >= 0) {
                        int itemGroup = rowIds[i][5];

                        if (itemGroup == group) {
                            list.addElement(new Integer(rowIds[i][0]));
                        }
                    }
                }



                int size;
                if ((size = list.size()) > 1) {
                    target = ((Integer)list.elementAt(randomBelow(size))).intValue();
                }
            }
            if (streamed) {
                if (!AudioPlayer.isFinished) {
                    audioPlayer = new AudioPlayer();
                    audioPlayer.start();
                }
                AudioPlayer.play(target);
            } else {
                queueSound(target);
            }

            if (buffer[index] != 0) {
                buffer[index] = 4;
            }
        }
    }


    public static void cancelSound(int id) {
        if (id >= 0) {
            int index = findRecordIndex(id);
            int[] recordCache = rowIds[index];
            boolean streamed = ((recordCache[4] >> 2 & 0x1) == 1);

            if (streamed) {
                AudioPlayer.cancel(id); return;
            }
            stopSound(id);
        }
    }




    /**
     * Rows whose playerMap id is -1 are skipped by the id check in cancelSound.
     */
    public static void stopAllSounds() {
        for (int i = 0; i < recordCount; i++) {
            cancelSound(playerMap[i][0]);
        }
    }


    /**
     * While isActive, only one pending id is kept and the higher priority wins. In game a tie
     * replaces the pending sound; otherwise the earlier one stays. It plays in playPendingSound.
     * When not active, the sound plays at once.
     */
    public static void queueSound(int id) {
        if (!busy) {
            if (isActive) {
                boolean setToNew = true;
                if (currentMedia >= 0) {
                    int curRow = findRecordIndex(currentMedia);
                    int nextRow = findRecordIndex(id);
                    int curPrio = rowIds[curRow][3];
                    int nextPrio = rowIds[nextRow][3];
                    boolean takeover = false;
                    if (inGame) {
                        takeover = (nextPrio < curPrio);
                    } else {
                        takeover = (nextPrio <= curPrio);
                    }
                    if (takeover) {
                        setToNew = false;
                    }
                }
                if (setToNew) {
                    currentMedia = id;
                }
            } else {
                playSound(id);
            }
        }
    }


    public static void playPendingSound() {
        if (currentMedia >= 0) {
            playSound(currentMedia);
            currentMedia = -1;
        }
    }


    /**
     * lastTick is taken only on the first call while not busy, so repeated pauses keep the
     * earliest time.
     */
    public static void pauseSounds() {
        if (!busy) {
            lastTick = System.currentTimeMillis();
        }

        busy = true;

        for (int i = 0; i < recordCount; i++) {
            if (buffer[i] == 0 || buffer[i] == 4) {
                int soundId = playerMap[i][0];
                int[] recordData = rowIds[i];
                if ((recordData[4] >> 3 & 0x1) == 1) {
                    heights[i] = soundId;
                }
                stopSound(soundId);

                // Set after stopSound, which writes 1 or -1, so looping rows stay marked 3.
                // heights keeps their ids.
                if ((recordData[4] >> 3 & 0x1) == 1) {
                    buffer[i] = 3;
                }
            }
        }
    }

}
