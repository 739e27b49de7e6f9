import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

public class GameCanvas2
extends GameCanvas
implements Runnable, CommandListener, GameListener {

    Downloader connection;

    // random number generator
    public Random random2;

    static final int[] charWidths = { 7 + 6, 8 + 7, 7 + 7, 7 + 7, 8 + 9, 8 + 8, 7 + 8 };

    static byte[] flags = new byte[30];
    static byte screenState;

    // resource loader
    static ResourceLoader mainLoader;
    static ResourceLoader imageLoader;

    // shared images
    Image backImage;
    Image iconImage2;
    public Image[] fieldIcons;
    static Image mapBuffer;
    static Image iconImage;

    // Tile and Map
    byte[] mapData;
    public static byte[] spriteData;
    Image[] tileImages;

    // characters
    static Unit player;
    // actors on the map
    static Vector actorList = new Vector();
    // effect list
    static Vector effectList = new Vector();

    byte collisionDepth = 2;

    int cameraX;
    int cameraY;
    String currentFile;

    // labels
    String[] labelLines;
    int[] labelIds;

    int mapCols;
    int mapHeight;
    int cellWidth;
    int cellHeight;
    int maxCols;
    int maxRows;
    static byte cacheCount;
    /**
     * The cache holds at most cacheSize file entries. Each single-element placeholder is replaced
     * in openFrames.
     */
    static byte cacheSize = 20;
    static String[] cacheKeys = new String[cacheSize];
    static Image[][] cacheImages = new Image[cacheSize][1];
    int readPos;

    String mapName = null;
    String mapFile;
    String currentLabel;
    String currentMap = new String(" ");

    int blockCounter;
    int hitCount;
    int savedColInput;
    int savedOffsetY;
    int savedTileW;
    int savedTileH;
    int savedCols;
    int savedRows;
    byte savedDir;

    int blankTile;

    static byte[] armData;
    String[] itemNames;
    String[] armValues;

    static byte[] attrTable;
    String[] itemTitles;
    String[] itemNotes;
    public static int difficulty;
    String roleId;
    String mapLabel = " ";
    String mapTitle = " ";
    int pendingX;
    int pendingY;
    int activeSlot = -1;
    static byte[] bagItems;
    static byte[] bagCounts;

    static byte gridCols = 7;
    static byte[] equipItems = new byte[gridCols];
    static byte[] bonusTable = new byte[gridCols];

    int expNeeded;
    static byte[] levels;

    IconGrid aboutPanel;

    private static int loadedBytes;
    private static Vector pendingMessages;
    public static Vector chatEntries;

    public static int gameState = 0;
    String currentResource;

    public boolean firstDraw = true;
    String lastMapName;
    long lastTime;

    public static String[] wrapText2(String s, int wr) {
        int start = 0, i, count = 0, offset = 0;
        Vector lines = new Vector();

        // The appended newline makes the final segment be emitted like any other line.
        s = s + '\n';
        int l = s.length();
        for (i = 0; i < l; i++) {
            offset += smallFont.charWidth(s.charAt(i));
            // A line breaks once its running width reaches wr. The character at that point starts
            // the next line, unless it is a newline, which is dropped.
            if (offset >= wr || s.charAt(i) == '\n') {
                lines.addElement(new String(s.substring(start, i)));
                start = i;
                if (s.charAt(i) == '\n') {
                    start++;
                }

                count++;
                offset = 0;
                continue;

            }
        }

        String[] r = new String[lines.size()];
        for (i = 0; i < r.length; i++) {
            r[i] = (String) lines.elementAt(i);
        }
        return r;
    }

    public void loadGame(boolean save) {
        SpriteTable.spriteFrames[4] = openFrames(imageLoader, "/m6.png", SpriteTable.frameWidths[4],
                SpriteTable.frameHeights[4], true, false);

        int i;
        // Initialize various resources
        requestScene("");
        // Load sprite data
        spriteData = mainLoader.loadBytes("/x.spr");
        //create player;
        player = new Unit(0, 0);
        player.side = 1;
        // Initialize experience
        expNeeded = calcExp();

        armData = mainLoader.loadBytes("/arm.g");
        // Big-endian 16-bit count from the first two bytes. The high byte is not masked, so a
        // value above 0x7FFF gives a negative count.
        int count = (armData[0] << 8) | (armData[1] & 0xFF);
        itemNames = new String[count];
        armValues = new String[count];
        loadIndex("/arm.ini", count, itemNames, armValues);

        attrTable = mainLoader.loadBytes("/sk.g");
        count = (attrTable[0] << 8) | (attrTable[1] & 0xFF);
        itemTitles = new String[count];
        itemNotes = new String[count];
        loadIndex("/sk.ini", count, itemTitles, itemNotes);

        cameraY = 0;
        cameraX = 0;

        activeSlot = -1;
        pendingY = -1;
        pendingX = -1;

        // Sized by the sk.g count. Setting levels[0] and levels[2] below needs a count of at least
        // 3.
        levels = new byte[count];
        bagItems = new byte[30];
        bagCounts = new byte[30];
        for (i = bagItems.length - 1; i >= 0; i--) {
            bagItems[i] = -1;
            bagCounts[i] = 0;
        }
        for (i = equipItems.length - 1; i >= 0; i--) {
            equipItems[i] = -1;
            bonusTable[i] = 0;
        }
        for (i = levels.length - 1; i >= 0; i--) {
            levels[i] = 0;
        }
        levels[0] = 1;
        levels[2] = 1;
        difficulty = 2;
        screenState = 13;

        repaintScreen();
        clearScene();

        if (save) {
            try {
                RecordStore recStore = RecordStore.openRecordStore("ROLE" + roleId, true);
                if (recStore.getNumRecords() <= 0) {
                    // With no saved record this returns before spellKind and backImage are set at
                    // the end of the method.
                    gameState = 3;
                    recStore.closeRecordStore();
                    return;
                }
                gameState = 5;
                pendingMessages.removeAllElements();
                currentMap = " ";
                requestScene("");
                repaintScreen();
                // The record layout must mirror saveGame field by field and in the same order,
                // since nothing in the stream marks where one field ends. Any field added to one
                // method must be added to the other at the same position.
                byte[] b = recStore.getRecord(1);
                ByteArrayInputStream bais = new ByteArrayInputStream(b);
                DataInputStream dis = new DataInputStream(bais);
                short num = dis.readShort();
                NamedValue r = null;
                for (i = 0; i < num; ++i) {
                    // chatEntries must already hold at least num entries.
                    r = (NamedValue) chatEntries.elementAt(i);
                    r.value = dis.readInt();
                }
                cameraX = dis.readShort();
                cameraY = dis.readShort();
                player.level = dis.readShort();
                player.gridX = dis.readInt();
                player.sightRange = dis.readInt();
                expNeeded = dis.readInt();
                player.curHp = dis.readInt();
                player.maxHp = dis.readInt();
                player.mana = dis.readInt();
                player.maxMana = dis.readInt();
                player.spawnX = dis.readInt();
                player.spawnY = dis.readInt();
                player.screenX = dis.readShort();
                player.screenY = dis.readShort();
                player.posY = dis.readShort();
                player.posX = dis.readShort();
                player.direction = dis.readByte();
                player.reserveMana = dis.readInt();
                player.energy = dis.readInt();
                player.dirY = dis.readShort();
                player.tileCol = dis.readShort();
                player.tileRow = dis.readShort();
                player.cellCount = dis.readShort();
                player.stepCount = dis.readShort();
                player.fireRate = dis.readShort();
                player.dirX = dis.readByte();
                // This value is replaced by the second activeSlot read further down. Both reads
                // are still needed to keep the stream aligned.
                activeSlot = dis.readByte();
                difficulty = dis.readByte();

                for (i = 0; i < levels.length; i++) {
                    levels[i] = dis.readByte();
                }
                for (i = 0; i < bagItems.length; i++) {
                    bagItems[i] = dis.readByte();
                    bagCounts[i] = dis.readByte();
                }
                refreshStats();
                for (i = 0; i < gridCols; i++) {
                    equipItems[i] = dis.readByte();
                    bonusTable[i] = dis.readByte();
                }
                // Length prefixes are single signed bytes holding the character count written by
                // saveGame. The stored strings must be single-byte characters and shorter than
                // 128.
                byte[] label = new byte[dis.readByte()];
                dis.read(label);
                currentLabel = new String(label);

                byte[] path2 = new byte[dis.readByte()];
                dis.read(path2);
                String path = new String(path2);

                // Keeps the loaded camera and player position.
                savedColInput = cameraX;
                savedOffsetY = cameraY;
                savedTileW = player.screenX;
                savedTileH = player.screenY;
                savedCols = player.posY;
                savedRows = player.posX;
                savedDir = player.direction;

                pendingX = dis.readShort();
                pendingY = dis.readShort();
                activeSlot = dis.readByte();
                byte[] bb = new byte[dis.readByte()];
                dis.read(bb);
                mapLabel = new String(bb);
                bb = new byte[dis.readByte()];
                dis.read(bb);
                mapTitle = new String(bb);

                // read "nuzhi"
                player.moveSpeed = dis.readInt();
                System.out.println("role.nuzhi=" + player.moveSpeed);
                loadedBytes = 0;

                // The map and path are queued as script lines and are not opened directly here.
                addScriptLine('M' + currentLabel);
                addScriptLine('6' + path);

                dis.close();
                bais.close();
                recStore.closeRecordStore();
                recStore = null;
            } catch (Exception e) {
            }
            gameState = 3;
        } else {
            loadScript(imageLoader, "/start.s");
            gameState = 3;
        }

        player.spellKind = difficulty;

        backImage = fieldIcons[0];

    }

    private void loadIndex(String n, int count, String[] key, String[] value) {
        String s = mainLoader.loadText(n);
        int index = 0, start = 0, i;
        int l = s.length();
        for (i = 0; i < l; i++) {
            if (s.charAt(i) == ',') {
                // The text alternates key, value, each ending in a comma. Text after the last
                // comma is ignored, and more than count pairs overflows the arrays.
                if (index % 2 == 0) {
                    key[index / 2] = new String(s.substring(start, i));
                } else if (index % 2 == 1) {
                    value[index / 2] = new String(s.substring(start, i));
                }
                index++;
                start = i + 1;
                continue;
            }

        }

    }

    public void saveGame() {
        // The record store is renamed with the level label before the data is written.
        renameRecord(roleId + " " + player.level + "级", roleId);
        try {
            NamedValue r = null;
            int i, rc;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeShort(chatEntries.size());
            for (i = 0, r = null; i < chatEntries.size(); i++) {
                r = (NamedValue) chatEntries.elementAt(i);
                dos.writeInt(r.value);
            }
            // writeShort keeps only the low 16 bits, so these fields must stay within short range
            // to load back unchanged.
            dos.writeShort(cameraX);
            dos.writeShort(cameraY);
            dos.writeShort(player.level);
            dos.writeInt(player.gridX);
            dos.writeInt(player.sightRange);
            dos.writeInt(expNeeded);
            dos.writeInt(player.curHp);
            dos.writeInt(player.maxHp);
            dos.writeInt(player.mana);
            dos.writeInt(player.maxMana);
            dos.writeInt(player.spawnX);
            dos.writeInt(player.spawnY);
            dos.writeShort(player.screenX);
            dos.writeShort(player.screenY);
            dos.writeShort(player.posY);
            dos.writeShort(player.posX);
            dos.writeByte(player.direction);
            dos.writeInt(player.reserveMana);
            dos.writeInt(player.energy);
            dos.writeShort(player.dirY);
            dos.writeShort(player.tileCol);
            dos.writeShort(player.tileRow);
            dos.writeShort(player.cellCount);
            dos.writeShort(player.stepCount);
            dos.writeShort(player.fireRate);
            dos.writeByte(player.dirX);
            dos.writeByte(activeSlot);
            dos.writeByte(difficulty);
            for (i = 0, rc = levels.length; i < rc; i++) {
                dos.writeByte(levels[i]);
            }
            // 30 matches the fixed bag size allocated in loadGame.
            for (i = 0, rc = 30; i < rc; i++) {
                dos.writeByte(bagItems[i]);
                dos.writeByte(bagCounts[i]);
            }
            for (i = 0, rc = gridCols; i < rc; i++) {
                dos.writeByte(equipItems[i]);
                dos.writeByte(bonusTable[i]);
            }
            dos.writeByte(currentLabel.length());
            dos.write(currentLabel.getBytes());
            dos.writeByte(currentFile.length());
            dos.write(currentFile.getBytes());
            dos.writeShort(pendingX);
            dos.writeShort(pendingY);
            dos.writeByte(activeSlot);
            dos.writeByte(mapLabel.length());
            dos.write(mapLabel.getBytes());
            dos.writeByte(mapTitle.length());
            dos.write(mapTitle.getBytes());

            // save nuzhi
            dos.writeInt(player.moveSpeed);

            RecordStore recStore = RecordStore.openRecordStore(
                    "ROLE" + roleId, true);

            // Only record 1 is used. It is overwritten when present and created otherwise.
            if (recStore.getNumRecords() > 0) {
                recStore.setRecord(1, baos.toByteArray(),
                        0, baos.toByteArray().length);
            } else {
                recStore.addRecord(baos.toByteArray(),
                        0, baos.toByteArray().length);
            }
            recStore.closeRecordStore();
            recStore = null;
            r = null;
            dos.close();
            baos.close();
        } catch (Exception e) {
        }
    }

    public void clearCache() {
        actorList.removeAllElements();
        // The old arrays are dropped before gc so their images can be reclaimed before the new
        // arrays are allocated.
        cacheKeys = null;
        cacheImages = null;
        System.gc();
        cacheKeys = new String[cacheSize];
        cacheImages = new Image[cacheSize][1];
        cacheCount = 0;
    }

    public Image cropImage(Image src, int x, int y, int w, int h) {
        // A new mutable MIDP image starts all white, so any part of the rectangle that src does
        // not cover also becomes transparent below.
        Image cuting = Image.createImage(w, h);
        Graphics g = cuting.getGraphics();
        g.drawImage(src, x * -1, y * -1, Graphics.LEFT | Graphics.TOP);
        g = null;
        System.gc();
        int[] buf = new int[w * h];
        int i = 0;
        cuting.getRGB(buf, 0, w, 0, 0, w, h);
        cuting = null;
        System.gc();
        // make the transparent key color fully transparent, ten pixels per pass
        for (i = 0; i < buf.length / 10 * 10; i++) {
            if (buf[i] == whiteArgb) {
                buf[i] = 0;
            }
            i++;
            if (buf[i] == whiteArgb) {
                buf[i] = 0;
            }
            i++;
            if (buf[i] == whiteArgb) {
                buf[i] = 0;
            }
            i++;
            if (buf[i] == whiteArgb) {
                buf[i] = 0;
            }
            i++;
            if (buf[i] == whiteArgb) {
                buf[i] = 0;
            }
            i++;
            if (buf[i] == whiteArgb) {
                buf[i] = 0;
            }
            i++;
            if (buf[i] == whiteArgb) {
                buf[i] = 0;
            }
            i++;
            if (buf[i] == whiteArgb) {
                buf[i] = 0;
            }
            i++;
            if (buf[i] == whiteArgb) {
                buf[i] = 0;
            }
            i++;
            if (buf[i] == whiteArgb) {
                buf[i] = 0;
            }
        }

        for (i = buf.length / 10 * 10; i < buf.length; i++) {
            if (buf[i] == whiteArgb) {
                buf[i] = 0;
            }
        }
        return Image.createRGBImage(buf, w, h, true);
    }

    public Image[] openFrames(ResourceLoader cp,
                              String fileName,
                              int w,
                              int h, boolean rotate,
                              boolean flip) {

        int i, f = -1;
        for (i = 0; i < cacheCount; i++) {
            // Entries are keyed by file name only. A later call for the same file returns the
            // first layout, whatever w, h, rotate or flip it passes.
            if (fileName.compareTo(cacheKeys[i]) == 0) {
                f = i;
                break;
            }
        }
        if (f == -1) {
            cacheKeys[cacheCount] = fileName;
            Image I = cp.loadImage(fileName);
            cacheImages[cacheCount] =
                    splitImage(I, w, h);
            if (rotate) { // add 3 images for each rotate
                int l = cacheImages[cacheCount].length;
                Image[] oi = cacheImages[cacheCount];
                // Frame layout is [0, l) unrotated, then [l, 2l) rotated 270, [2l, 3l) rotated 180
                // and [3l, 4l) rotated 90. If rotate is set, flip is ignored.
                Image[] ni = new Image[l * 4];
                for (i = 0; i < l; i++) {
                    ni[i] = oi[i];
                    ni[i + l] = Image.createImage(oi[i], 0, 0, w, h,
                            Sprite.TRANS_ROT270);
                    ni[i + l * 2] = Image.createImage(oi[i],
                            0, 0, w, h,
                            Sprite.TRANS_ROT180);
                    ni[i + l * 3] = Image.createImage(oi[i],
                            0, 0, w, h,
                            Sprite.TRANS_ROT90);
                }
                cacheImages[cacheCount] = ni;
                oi = null;
                ni = null;
            } else {
                if (flip) {
                    int l = cacheImages[cacheCount].length;
                    Image[] oi = cacheImages[cacheCount];
                    Image[] ni = new Image[l * 2];
                    for (i = 0; i < l; i++) {
                        ni[i] = oi[i];
                        ni[l + i] = Image.createImage(oi[i],
                                0, 0, w, h,
                                Sprite.TRANS_MIRROR);

                    }
                    cacheImages[cacheCount] = ni;
                    oi = null;
                    ni = null;
                }
            }
            cacheCount++;
            return cacheImages[cacheCount - 1];
        } else {
            return cacheImages[f];
        }
    }

    private boolean hasRecordStore(String roleName) {
        RecordStore recStore = null;
        try {
            // Opening with create set to true leaves an empty store behind even when the answer is
            // false.
            recStore = RecordStore.openRecordStore(roleName, true);
            if (recStore.getNumRecords() > 0) {
                recStore.closeRecordStore();
                recStore = null;
                return true;
            } else {
                recStore.closeRecordStore();
                recStore = null;
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    public int calcExp() {

        if (player.level == 0) {
            return 100;
        }
        if (player.level == 1) {
            return 400;
        }
        if (player.level == 2) {
            return 1000;
        }
        if (player.level > 2 && player.level < 7) {
            // Each threshold grows from the previous expNeeded, so levels must be reached one at a
            // time. For example, level 3 gives 1000 * 200 / 105 = 1904, and level 4 then gives
            // 1904 * 190 / 105 = 3445.
            return expNeeded * (200 - (player.level - 3) * 10) / 105;
        }
        if (player.level >= 7 && player.level <= 10) {
            return expNeeded * (170 - (player.level - 6) * 8) / 105;
        } else if (player.level >= 11 && player.level < 20) {
            return expNeeded * (150 - (player.level - 10) * 5) / 102;
        } else if (player.level >= 20 && player.level < 30) {
            return expNeeded * (130 - (player.level - 19) * 2) / 105;
        } else {
            return expNeeded * 102 / 100;
        }
    }

    public void levelUp() {
        // calcExp runs before level is incremented, so the new threshold is computed from the
        // level being left.
        expNeeded = calcExp();
        // Integer percentages round down, so small values may not grow. For example, maxHp 9 stays
        // 9 (99 / 10), while 50 becomes 55.
        player.maxHp = player.maxHp * 110 / 100;
        player.curHp = player.maxHp;
        player.maxMana = player.maxMana * 115 / 100;
        player.mana = player.maxMana;
        player.energy = player.energy * 105 / 100;
        player.reserveMana = player.energy;
        player.dirY += 5;
        player.tileCol++;
        player.level++;
        // Caps dirX at 100.
        if (player.dirX > 100) {
            player.dirX = 100;
        }
    }

    public void loadMap(String fileName) {
        System.out.println("wwwwwwwwww=" + fileName);
        screenState = 13;

        mapName = fileName;

        // The /13.pak file is never recorded as lastMapName.
        if (!mapName.equals("/13.pak")) {
            lastMapName = mapName;
        }
        // When the same file is requested again the loader is kept. screenState and lastMapName
        // are still updated above.
        if (currentMap.compareTo(fileName) == 0) {
            return;
        }

        clearTiles();
        clearCache();

        // The old loader is released before gc so that two archives are not held at once.
        mainLoader = null;
        System.gc();
        currentLabel = fileName;
        currentMap = fileName;

        mainLoader = new ResourceLoader(fileName, true);

    }

    /**
     * Get current column index from northwest of the screen
     *
     * @return current column index
     */
    public final int getColumn() {
        // Guards against division by zero before a map has set cellWidth.
        if (cellWidth <= 0) {
            return 0;
        } else {
            return (Math.abs(cameraX) / cellWidth);
        }
    }

    /**
     * Get current row index from northwest of the screen
     *
     * @return current row index
     */
    public final int getRow() {
        if (cellHeight <= 0) {
            return 0;
        } else {
            return (Math.abs(cameraY) / cellHeight);
        }
    }

    /**
     * Get visible columns on screen
     *
     * @return visible columns on screen
     */
    public final int getVisibleCols() {
        int sum = mapCols * cellWidth + cameraX;
        // When the map's far edge lines up exactly with the screen edge, no partial column shows.
        // Otherwise one extra column is needed for the partly visible tile.
        if (sum == screenWidth) {
            return maxCols;
        } else {
            return maxCols + 1;
        }

    }

    /**
     * Get visible rows on screen
     *
     * @return visible rows on screen
     */
    public final int getVisibleRows() {
        int sum = mapHeight * cellHeight + cameraY;
        if (sum == screenHeight) {
            return maxRows;
        } else {
            return maxRows + 1;
        }
    }

    public final byte getTileByte(int x, int y, int index) {
        return getTileValue(mapCols * y + x, index);
    }

    /**
     * Return the absolute value of the tile
     *
     * @param offset - offset of the tile
     * @param index  - layer of the tile
     * @return absolute value of the tile byte
     */
    public final byte getTileValue(int offset, int index) {
        // Math.abs(-128) is still -128 after the cast back to byte.
        return (byte) (Math.abs(
                mapData[offset * 2 + index + 4]));
    }

    public byte readByte() {
        byte byteOut = mapData[readPos];
        readPos++;
        return byteOut;
    }

    public void readBytes(byte[] byteIn) {
        for (int i = 0; i < byteIn.length; i++) {
            byteIn[i] = mapData[readPos];
            readPos++;
        }
    }

    public boolean openMap(String label, String path, int m) {
        gameState = 4;
        cameraY = 0;
        cameraX = 0;

        firstDraw = true;
        currentFile = currentResource;
        if (aboutPanel != null) {
            aboutPanel = null;
        }

        labelLines = null;
        // actorList is emptied here, so the player must be added after this call and not before.
        clearCache();
        clearTiles();
        blockCounter = 0;
        actorList.addElement(player);
        player.reset();
        hitCount = player.level;
        // n is in [0, m), so m must be positive.
        int n = Math.abs(random2.nextInt()) % m;
        String str = "-" + n;

        String m2 = label;

        // insert the random variant suffix after the first two characters
        m2 =
                m2.substring(0, 2) + str + m2.substring(2);

        readPos = 0;
        mapData = mainLoader.loadBytes(m2);

        // The header is four signed bytes, so each dimension is at most 127.
        mapCols = readByte();
        mapHeight = readByte();
        cellWidth = readByte();
        cellHeight = readByte();

        // Skips the per-cell layer bytes, collisionDepth (2) bytes per cell. getTileValue reads
        // them in place at offset * 2 + index + 4 after the four header bytes.
        readPos += mapCols * mapHeight * collisionDepth;

        byte labelCount = readByte();

        labelLines = new String[labelCount];
        labelIds = new int[labelCount];
        int len;
        int n2 = 0;
        String temp;
        int id = -1;

        for (int i = 0; i < labelCount; i++) {
            // Each label entry is a 16-bit big-endian id, a one-byte length, then the text bytes.
            id = readByte() << 8;
            id |= (readByte() & 0Xff);
            len = readByte();
            labelIds[n2] = id;
            temp = new String(mapData, readPos, len);
            readPos += len;
            labelLines[n2] = temp;
            id = -1;
            n2++;
        }

        blankTile = readByte();

        // cellWidth and cellHeight must already be read, because loadTiles splits the tile sheet
        // by them.
        loadTiles(path);

        // Compute the maximum number of rows/cols that will fit on the screen
        maxCols = screenWidth / cellWidth;
        maxRows = screenHeight / cellHeight;

        mapFile = path;
        // One extra column and row hold the partly visible tiles while scrolling.
        mapBuffer = Image.createImage((maxCols + 1) * cellWidth, (maxRows + 1) * cellHeight);

        iconImage = Image.createImage((maxCols + 1) * cellWidth, cellHeight);

        gameState = 3;
        return true;
    }

    /*
     * Release the effects, tile images and map buffers.
     */
    public void clearTiles() {
        effectList.removeAllElements();
        tileImages = null;
        mapBuffer = null;
        iconImage = null;
        System.gc();

    }
    /**
     * Load tile map
     *
     * @param fileName - Name of the tile map
     */

    public void loadTiles(String fileName) {

        clearTiles();
        // Load the tilemap
        tileImages = splitImage(mainLoader.loadImage(fileName), cellWidth,
                cellHeight);
        System.gc();
    }

    public int findLabel(int id) {
        int i, l = labelIds.length;
        for (i = 0; i < l; i++) {
            // Returns the first index whose id matches and whose text is non-null, or -1 if there
            // is none.
            if (id == labelIds[i]) {
                if (labelLines[i] != null) {
                    return i;
                }
            }
        }
        return -1;
    }

    public boolean isSoftKey(int keyCode) {
        boolean isSoftKey = false;

        // 53 is Canvas.KEY_NUM5.
        if ((keyCode == -22) || (keyCode == 53)
                || (keyCode == -20)) {
            isSoftKey = true;
        }
        return isSoftKey;
    }

}
