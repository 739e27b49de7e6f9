import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * Game screen that routes every menu selection to the next screen state and keeps the bag,
 * equipment and shop state in parallel arrays indexed by slot.
 */
public class GameCanvas2 extends GameCanvas implements Runnable, CommandListener, GameListener {
    static String serverUrl = "http://10.0.0.172:80/jhxq/RC?";
    static String backupServerUrl = "http://game.example:8080/jhxq/RC?";
    static final String[] forumMenuItems = {"江湖告示", "游戏论坛", "发表言论", "论坛精华", "网络设置"};
    static final String[] connectionModeItems = {"使用wap", "使用net"};
    /**
     * 0 sends requests to serverUrl and any other value to backupServerUrl; only the
     * connection-mode overlay sets it.
     */
    byte serverIndex;
    /**
     * Set before each download: 1 for the notice request, 3 for the message-list requests.
     */
    static byte fetchMode;
    IconGrid menuPanel2;
    int tickCount = 0;
    IconGrid bottomOverlay;
    Downloader connection;
    String currentMap2 = new String();
    String currentScript = new String();
    boolean mapSaveBlocked;
    TextField inputField;
    Command backCommand = new Command("返回", 2, 0);
    Command okCommand = new Command("确定", 4, 0);
    static final String[] musicMenuItems = {"音乐音效"};
    static final String[] roleMenuItems = {"进入游戏", "删除角色"};
    static final String[] useDropItems = {"使用", "丢弃"};
    static final String[] unequipDropItems = {"卸下", "丢弃"};
    static final String[] buyItems = {"买进", "取消"};
    static final String[] sellItems = {"卖出", "取消"};
    static final int[] codes = {32, 48, 67, 32, 49, 65, 50};
    static final int[] frameYs = {58, 42, 61, 91, 76, 97, 123};
    /**
     * Maps a shop row to an item id; a negative entry means the row sells nothing and is ignored
     * when selected.
     */
    static final byte[] slotIndexMap = {0, 1, 2, 3, 4, 5, 6, 7, 10, 13, 16, 17, 22, 26, 27, 32, -1, -1};
    /**
     * An item's position in this array is its equipment slot; types not listed here are used up
     * instead of equipped.
     */
    static final byte[] validItemTypes = {3, 1, 2, 4, 5, 6, 7};
    /**
     * Indexed by variable index minus 20, so only variables at index 20 or above have a byte here.
     */
    static byte[] flags = new byte[30];
    int currentMapId;
    public static int[] statSnapshot = new int[3];
    public static int selectedAction;
    String[][] textPages = new String[3][10];
    static final byte TAB_ITEMS = 7;
    static final byte TAB_EQUIP = 9;
    static byte screenState;
    static ResourceLoader mainLoader;
    static ResourceLoader imageLoader;
    Image banner;
    Image iconImage2;
    Image helpImage;
    Image panelImage;
    Image backgroundImage;
    static Image sharedImage;
    byte[] mapBlockFlags;
    /**
     * Element 0 is the music switch: 1 on, 0 off.
     */
    public static byte[] flags2 = new byte[4];
    static Unit player;
    String currentFile;
    int cellWidth;
    int cellHeight;
    String currentLabel;
    boolean hasSaveData;
    String roleId;
    boolean heroPlaced;
    boolean gameOver = false;
    String mapLabel = " ";
    String mapTitle = " ";
    int pendingX;
    int pendingY;
    int activeSlot = -1;
    /**
     * An id of -1 marks an empty slot; bagCounts holds the matching per-slot value and is reset to
     * 0 whenever the slot is emptied.
     */
    static byte[] bagItems;
    static byte[] bagCounts;
    /**
     * equipItems and bonusTable are parallel per equipment slot; an item moving between bag and
     * equipment carries its bagCounts value into bonusTable and back.
     */
    static byte[] equipItems = new byte[GameCanvas2.equipSlotCount];
    static byte[] bonusTable = new byte[GameCanvas2.equipSlotCount];
    public static String currentRole = "player";
    int modeValue;
    IconGrid mainMenu;
    IconGrid menuCursor;
    IconGrid menuPanel;
    IconGrid dialogBox;
    IconGrid buyMenu;
    IconGrid bagMenu;
    IconGrid equipMenu;
    IconGrid itemMenu;
    IconGrid exitMenu;
    IconGrid roleMenu;
    IconGrid helpPanel;
    IconGrid aboutPanel;
    IconGrid alertPanel;
    IconGrid settingsMenu;
    IconGrid menu;
    IconGrid gameMenu;
    public static Vector chatEntries;
    Image mapPreview;
    Image[] frameImages;
    IconGrid miniPanel;
    IconGrid extraPanel;
    long lastTickTime;
    AudioPlayer audio;
    public byte confirmAction = 0;

        // Dispatches a selection made in one of the on-screen menus.
        public void handleMenuEvent(Object source, int index, int action) {
            // Connection-mode choice: only rows 0 and 1 change serverIndex, and both return to the
            // forum menu (state 36).
            if ((IconGrid)source == this.bottomOverlay) {
                switch (this.bottomOverlay.getSelectedIndex()) {
                case 0:
                    serverIndex = 0;
                    this.bottomOverlay = null;
                    screenState = 36;
                    return;
                case 1:
                    serverIndex = 1;
                    this.bottomOverlay = null;
                    screenState = 36;
                    return;
                }
                return;
            }
            // Each forum request picks its base URL by serverIndex, then clears both menus and
            // returns to state 11 without waiting for the reply.
            if ((IconGrid)source == this.menuPanel2) {
                switch (this.menuPanel2.getSelectedIndex()) {
                case 0:
                    fetchMode = 1;
                    if (this.serverIndex == 0) {
                        // Builds the base URL followed by "c=getNotify&j=5".
                        this.connection.download(new StringBuffer().append(serverUrl).append("c=getNotify&j=").append("5").toString().trim());
                    } else {
                        this.connection.download(new StringBuffer().append(backupServerUrl).append("c=getNotify&j=").append("5").toString().trim());
                    }
                    this.menuPanel2 = null;
                    this.dialogBox = null;
                    screenState = 11;
                    return;
                case 1:
                    fetchMode = 3;
                    if (this.serverIndex == 0) {
                        this.connection.download(new StringBuffer().append(serverUrl).append("c=getMSG&j=").append("5").append("&type=0&rc=5&page=1").toString().trim());
                    } else {
                        this.connection.download(new StringBuffer().append(backupServerUrl).append("c=getMSG&j=").append("5").append("&type=0&rc=5&page=1").toString().trim());
                    }
                    this.menuPanel2 = null;
                    this.dialogBox = null;
                    screenState = 11;
                    return;
                // The post entry opens a name form instead of downloading, but it still clears the
                // menus and returns to state 11.
                case 2:
                    showNameForm();
                    this.menuPanel2 = null;
                    this.dialogBox = null;
                    screenState = 11;
                    return;
                case 3:
                    fetchMode = 3;
                    if (this.serverIndex == 0) {
                        this.connection.download(new StringBuffer().append(serverUrl).append("c=getMSG&j=").append("5").append("&type=1&rc=5&page=1").toString().trim());
                    } else {
                        this.connection.download(new StringBuffer().append(backupServerUrl).append("c=getMSG&j=").append("5").append("&type=1&rc=5&page=1").toString().trim());
                    }
                    this.menuPanel2 = null;
                    this.dialogBox = null;
                    screenState = 11;
                    return;
                case 4:
                    // An 80-pixel overlay with two rows, placed at the centre and then re-centred
                    // by the grid itself.
                    this.bottomOverlay = new IconGrid(null, this.connectionModeItems, (screenWidth - 80) / 2, (screenHeight - 80) / 2, 2, 1, 80, true, true);
                    this.bottomOverlay.centerX();
                    this.bottomOverlay.centerY();
                    screenState = 37;
                    return;
                }
                return;
            }
            // Row 0 stores 5 in the "gs" variable and every other row stores 6. The value is then
            // written to record 1 of the store "SCENE" plus roleId.
            if ((IconGrid)source == this.extraPanel) {
                NamedValue entry = new NamedValue();
                switch (this.extraPanel.getSelectedIndex()) {
                case 0:
                    entry = (NamedValue)chatEntries.elementAt(findVariable("gs"));
                    entry.value = 5;
                    {
                        int gsIndex = findVariable("gs");
                        currentMapId = entry.value;
                        // entry.value is 5 or 6 here, so this branch always runs.
                        if (currentMapId > 0) {
                            try {
                                RecordStore store = RecordStore.openRecordStore(new StringBuffer().append("SCENE").append(this.roleId).toString(), true);
                                // If record 1 does not exist, getRecord throws and the catch skips
                                // the write, but the state still moves to 11.
                                store.getRecord(1);
                                for (int idx = 20; idx < chatEntries.size(); idx = 1+ idx) {
                                }
                                // findVariable("gs") has to return 20 or more, because that index
                                // minus 20 selects the byte in flags.
                                flags[gsIndex - 20] = (byte)entry.value;
                                store.setRecord(1, flags, 1, flags.length);
                                store.closeRecordStore();
                            } catch (Exception ex) {
                            }
                        }
                        screenState = 11;
                        this.extraPanel = null;
                    }
                    break;
                default:
                    entry = (NamedValue)chatEntries.elementAt(findVariable("gs"));
                    entry.value = 6;
                    {
                        int gsIndex = findVariable("gs");
                        currentMapId = entry.value;
                        if (currentMapId > 0) {
                            try {
                                RecordStore store = RecordStore.openRecordStore(new StringBuffer().append("SCENE").append(this.roleId).toString(), true);
                                store.getRecord(1);
                                for (int idx = 20; idx < chatEntries.size(); idx = 1+ idx) {
                                }
                                flags[gsIndex - 20] = (byte)entry.value;
                                store.setRecord(1, flags, 1, flags.length);
                                store.closeRecordStore();
                            } catch (Exception ex) {
                            }
                        }
                        screenState = 11;
                        this.extraPanel = null;
                    }
                    break;
                }
                return;
            }
            // Row 0 leaves the panel open; any other row closes it.
            if ((IconGrid)source == this.miniPanel) {
                switch (this.miniPanel.getSelectedIndex()) {
                case 0:
                    return;
                }
                this.miniPanel = null;
                screenState = 11;
                return;
            }
            // Travel menu: row index plus one gives the destination s, from 1 to 14. Choosing the
            // current map does nothing.
            if ((IconGrid)source == this.aboutPanel) {
                int s = this.aboutPanel.getSelectedIndex() + 1;
                System.out.println(new StringBuffer().append("idididididid=").append(s).toString());
                if (this.currentMapId != s) {
                    Object unused = null;
                    // Before any travel, every variable named "s" (in any letter case) is reset to
                    // 0.
                    for (int idx = 0; idx < chatEntries.size(); idx = 1+ idx) {
                        NamedValue entry = (NamedValue)chatEntries.elementAt(idx);
                        if (entry.name.toLowerCase().compareTo("s") == 0) {
                            entry.value = 0;
                        }
                    }
                    System.out.println(new StringBuffer().append("id=").append(s).toString());
                    // mapBlockFlags needs an entry for each row, and the destination must be
                    // marked 1. Rows 2, 5, 8 and 11 only show a message. Row 4 loads a map with no
                    // script, and from row 6 on the map file number and the script number differ
                    // (6 loads /5.pak with /6.s).
                    if (this.mapBlockFlags[s - 1] == 1) {
                        if (s == 1) {
                            loadMap("/1.pak");
                            loadScript(mainLoader, "/1.s");
                        } else if (s == 2) {
                            showMessage("无传送阵不能到达", 2000, false);
                        } else if (s == 3) {
                            loadMap("/3.pak");
                            loadScript(mainLoader, "/3.s");
                        } else if (s == 4) {
                            loadMap("/4.pak");
                        } else if (s == 5) {
                            showMessage("无传送阵不能到达", 2000, false);
                        } else if (s == 6) {
                            loadMap("/5.pak");
                            loadScript(mainLoader, "/6.s");
                        } else if (s == 7) {
                            loadMap("/6.pak");
                            loadScript(mainLoader, "/7.s");
                        } else if (s == 8) {
                            showMessage("无传送阵不能到达", 2000, false);
                        } else if (s == 9) {
                            loadMap("/7.pak");
                            loadScript(mainLoader, "/9.s");
                        } else if (s == 10) {
                            loadMap("/8.pak");
                            loadScript(mainLoader, "/10.s");
                        } else if (s == 11) {
                            showMessage("无传送阵不能到达", 2000, false);
                        } else if (s == 12) {
                            loadMap("/10.pak");
                            loadScript(mainLoader, "/12.s");
                        } else if (s == 13) {
                            loadMap("/11.pak");
                            loadScript(mainLoader, "/13.s");
                        } else if (s == 14) {
                            loadMap("/12.pak");
                            loadScript(mainLoader, "/14.s");
                        }
                    }
                }
                return;
            }
            if ((IconGrid)source == this.menu) {
                switch (action) {
                case 0:
                    // Toggle music on or off
                    if (this.frameImages != null) {
                        // When frameImages is loaded the music uses player channel 0 and returns
                        // to state 48; otherwise it uses channel 1 and state 49.
                        if (flags2[0] == 1) {
                            this.audio.stopPlayer(0);
                            flags2[0] = 0;
                        } else {
                            this.audio.playTrack(0);
                            flags2[0] = 1;
                        }
                    } else if (flags2[0] == 1) {
                        this.audio.stopPlayer(1);
                        flags2[0] = 0;
                    } else {
                        this.audio.playTrack(1);
                        flags2[0] = 1;
                    }
                    // Runs after the flag flips so the label shows the new setting.
                    updateLabel();
                    if (this.frameImages != null) {
                        screenState = 48;
                        return;
                    }
                    screenState = 49;
                    return;
                }
                return;
            }
            if ((IconGrid)source == this.mainMenu) {
                switch (action) {
                case 0:
                    // The stat list is display-only (enabled false), while menuPanel below is the
                    // selectable attribute list used by the point-spending branch.
                    this.menuCursor = new IconGrid(null, buildStatLines(), 30, 25, 7, 1, 120, true, true);
                    this.menuCursor.setVisible(true);
                    this.menuCursor.labelColor = 16777215;
                    this.menuCursor.enabled = false;
                    this.menuCursor.drawFrame = false;
                    this.menuPanel = new IconGrid(null, buildAttrLines(), 25, 85, 4, 1, 100, true, true);
                    this.menuPanel.setVisible(true);
                    this.menuPanel.drawFrame = false;
                    screenState = 17;
                    return;
                case 1:
                    initMenus();
                    return;
                case 2:
                    this.banner = imageLoader.loadImage("/sk.png");
                    this.iconImage2 = imageLoader.loadImage("/mk.png");
                    initBars();
                    screenState = 28;
                    return;
                case 3:
                    if (this.helpImage == null) {
                        this.helpImage = imageLoader.loadImage("/help.png");
                    }
                    screenState = 39;
                    return;
                case 4:
                    // Copies three player fields for screen 40 to show.
                    statSnapshot[0] = player.gridX;
                    statSnapshot[1] = player.level;
                    statSnapshot[2] = player.sightRange;
                    screenState = 40;
                    return;
                }
                return;
            }
            if ((IconGrid)source == this.settingsMenu) {
                selectedAction = action;
                screenState = 51;
                return;
            }
            if ((IconGrid)source == this.dialogBox) {
                int idx;
                switch (action) {
                case 0:
                    this.dialogBox = null;
                    screenState = 11;
                    return;
                case 1:
                    this.menuPanel2 = new IconGrid(null, this.forumMenuItems, (screenWidth - 80) / 2, (screenHeight - 80) / 2, 5, 1, 80, true, true);
                    this.menuPanel2.centerX();
                    this.menuPanel2.centerY();
                    screenState = 36;
                    return;
                case 2:
                    if (this.helpImage == null) {
                        this.helpImage = imageLoader.loadImage("/help.png");
                    }
                    screenState = 39;
                    return;
                case 3:
                    // The music grid gets its own copy of the label array.
                    idx = this.musicMenuItems.length;
                    String[] items = new String[idx];
                    for (int idx2 = 0; idx2 < idx; idx2 = 1+ idx2) {
                        items[idx2] = this.musicMenuItems[idx2];
                    }
                    this.menu = new IconGrid(null, items, 22, 12, idx, 1, 120, true, true);
                    updateLabel();
                    this.menu.centerY();
                    this.menu.show();
                    this.menu.setVisible(true);
                    screenState = 49;
                    return;
                case 4:
                    // Some maps do not allow saving
                    if (this.currentScript.equals("/2.s") || this.currentScript.equals("/5.s") || this.currentScript.equals("/8.s") || this.currentScript.equals("/11.s") || this.currentMap2.equals("/13.pak")) {
                        this.mapSaveBlocked = true;
                    } else {
                        this.mapSaveBlocked = false;
                    }
                    if (this.mapSaveBlocked) {
                        showMessage("当前地图不能存储", 2000, false);
                        return;
                    }
                    // The message is painted before saveGame runs, so it is on screen during the
                    // save; no repaint happens in state -1.
                    showMessage("正在保存数据...", 5000, false);
                    if (screenState != -1) {
                        repaintScreen();
                    }
                    saveGame();
                    return;
                case 5:
                    clearScene();
                    return;
                default:
                    return;
                }
            }
            if ((IconGrid)source == this.helpPanel) {
                switch (action) {
                case 0:
                    this.alertPanel = new IconGrid(null, wrapText2(helpTexts[0], screenWidth - 18), -2, 5, 12, 1, screenWidth, true, true);
                    this.alertPanel.enabled = false;
                    this.alertPanel.labelColor = 16777215;
                    this.alertPanel.drawFrame = false;
                    this.alertPanel.scrolling = true;
                    screenState = 102;
                    return;
                case 1:
                    if (this.helpImage == null) {
                        this.helpImage = imageLoader.loadImage("/help.png");
                    }
                    screenState = 39;
                    return;
                case 2:
                    this.alertPanel = new IconGrid(null, wrapText2(helpTexts[1], screenWidth - 18), -2, -5, 12, 1, screenWidth, true, true);
                    this.alertPanel.enabled = false;
                    this.alertPanel.labelColor = 16777215;
                    this.alertPanel.drawFrame = false;
                    this.alertPanel.scrolling = true;
                    screenState = 102;
                    return;
                }
                return;
            }
            // player.dirY counts unspent attribute points; the branch is skipped at 0 and each
            // spend takes exactly one point.
            if ((IconGrid)source == this.menuPanel && player.dirY > 0) {
                // Spend one attribute point on the selected attribute
                switch (this.menuPanel.getSelectedIndex()) {
                case 0:
                    // Integer percent raise with truncation: 200 becomes 206, but any value below
                    // 34 gains nothing (33*103/100 = 33).
                    player.spawnX = player.spawnX * 103 / 100;
                    player.tileRow = 1+ player.tileRow;
                    break;
                case 1:
                    player.spawnY = player.spawnY * 102 / 100;
                    // dirX never goes above 100 through this path.
                    if (player.dirX < 100) {
                        player.dirX = 1+ player.dirX;
                    }
                    player.cellCount = 1+ player.cellCount;
                    break;
                case 2:
                    player.energy = player.energy * 104 / 100;
                    // maxHp is worked out from the already raised energy: energy 100 becomes 104
                    // and maxHp becomes 108.
                    player.maxHp = player.energy * 104 / 100;
                    player.stepCount = 1+ player.stepCount;
                    break;
                case 3:
                    player.maxMana = player.maxMana * 103 / 100;
                    player.fireRate = 1+ player.fireRate;
                    break;
                }
                player.dirY--;
                // Both lists are rebuilt so the new values and the remaining points show at once.
                this.menuCursor.labels = buildStatLines();
                this.menuPanel.labels = buildAttrLines();
                return;
            }
            if ((IconGrid)source == this.gameMenu) {
                switch (action) {
                case 0:
                    // Drops the menu images and asks for a collection before loading the game, to
                    // free memory first.
                    this.roleMenu = null;
                    this.backgroundImage = null;
                    this.mapPreview = null;
                    this.frameImages = null;
                    this.gameMenu = null;
                    this.sharedImage = null;
                    System.gc();
                    this.audio.stopPlayer(0);
                    loadGame(this.hasSaveData);
                    screenState = 99;
                    return;
                case 1:
                    // Deletes the chosen role's entry and returns to role selection (state 38).
                    removeEntry(this.roleId);
                    this.gameMenu = null;
                    showRoleSelect();
                    screenState = 38;
                    return;
                default:
                    return;
                }
            }
            if ((IconGrid)source == this.roleMenu) {
                // Row 0 opens the new-role form: a name of at most 6 characters with no input
                // constraint. Command types 4 and 2 are OK and BACK.
                if (this.roleMenu.getSelectedIndex() == 0) {
                    Form form = new Form("新建角色");
                    this.inputField = new TextField("输入玩家名字:", "", 6, 0);
                    form.append(this.inputField);
                    form.addCommand(this.okCommand);
                    form.addCommand(this.backCommand);
                    form.setCommandListener(this);
                    GameMidlet.display.setCurrent(form);
                    return;
                }
                currentRole = this.roleMenu.labels[this.roleMenu.getSelectedIndex()];
                // The role id is the second space-separated field of the row label; saved data is
                // looked for in the store "ROLE" plus that id.
                this.roleId = splitField(currentRole, 1, " ");
                this.hasSaveData = hasRecordStore(new StringBuffer().append("ROLE").append(this.roleId).toString());
                int idx = this.roleMenuItems.length;
                String[] items = new String[idx];
                for (int idx2 = 0; idx2 < this.roleMenuItems.length; idx2 = 1+ idx2) {
                    items[idx2] = this.roleMenuItems[idx2];
                }
                this.gameMenu = new IconGrid(null, items, 22, 12, this.roleMenuItems.length, 1, 70, true, true);
                this.gameMenu.centerY();
                this.gameMenu.show();
                this.gameMenu.setVisible(true);
                screenState = 50;
                return;
            }
            if ((IconGrid)source == this.itemMenu) {
                // -2 from the shop list moves focus to the bag; -1 from the bag moves focus to
                // equipment when heroPlaced is false, and to the shop otherwise.
                if (index == -2) {
                    this.bagMenu.show();
                    return;
                }
                if (index >= 0 && this.slotIndexMap[this.itemMenu.getSelectedIndex()] >= 0) {
                    showTradeMenu(this.slotIndexMap[this.itemMenu.getSelectedIndex()]);
                    return;
                }
                return;
            }
            if ((IconGrid)source == this.bagMenu) {
                if (index == -1) {
                    if (!this.heroPlaced) {
                        this.equipMenu.show();
                        return;
                    }
                    this.itemMenu.show();
                    return;
                }
                // Empty bag slots (-1) open no trade menu.
                if (index >= 0 && bagItems[this.bagMenu.getSelectedIndex()] >= 0) {
                    showTradeMenu(bagItems[this.bagMenu.getSelectedIndex()]);
                    return;
                }
                return;
            }
            if ((IconGrid)source == this.equipMenu) {
                if (equipItems[this.equipMenu.getSelectedIndex()] >= 0) {
                    showTradeMenu(equipItems[this.equipMenu.getSelectedIndex()]);
                    return;
                }
                return;
            }
            if ((IconGrid)source == this.exitMenu) {
                showItemDetails();
                return;
            }
            if ((IconGrid)source == this.buyMenu) {
                switch (this.buyMenu.getSelectedIndex()) {
                case 0:
                    // Array equals compares identity, so each branch matches only when the grid
                    // was built with that same static array.
                    if (this.buyMenu.labels.equals(this.useDropItems)) {
                        int idx = this.bagMenu.getSelectedIndex();
                        // A type with no equipment slot is consumed: its slot is cleared and the
                        // stats refreshed.
                        int validIndex = findValidTypeIndex((byte)segmentAt(bagItems[idx]));
                        byte usedItem = bagItems[idx];
                        if (validIndex < 0) {
                            clearSlot(idx);
                            refreshStats();
                        } else if (player.level < getLevelStat(bagItems[idx], 3, 0)) {
                            showMessage("等级未达到", 1000, false);
                        } else {
                            // Equip the item, moving any item already in that slot back into the bag
                            byte equipType = -1;
                            Image equipImage = null;
                            byte equipBonus = 0;
                            // A value above 0 marks an occupied slot, whose item, icon and value
                            // are held so they can be swapped into the bag.
                            if (equipItems[validIndex] > 0) {
                                equipType = equipItems[validIndex];
                                equipImage = this.equipMenu.images[validIndex];
                                equipBonus = bonusTable[validIndex];
                            }
                            equipItems[validIndex] = bagItems[idx];
                            this.equipMenu.images[validIndex] = this.bagMenu.images[idx];
                            bonusTable[validIndex] = bagCounts[idx];
                            // The new item's effect is added before the bag slot is overwritten,
                            // and the old item's effect is removed afterwards.
                            applyItemEffect(bagItems[idx], 1, idx);
                            if (equipType >= 0) {
                                bagItems[idx] = (byte)equipType;
                                bagCounts[idx] = (byte)equipBonus;
                                this.bagMenu.images[idx] = equipImage;
                                applyItemEffect(equipType, -1, validIndex);
                            } else {
                                bagItems[idx] = -1;
                                this.bagMenu.images[idx] = null;
                                bagCounts[idx] = 0;
                            }
                        }
                        this.buyMenu = null;
                        this.bagMenu.show();
                        // usedItem was read before the swap, so these checks test the item that
                        // was selected even though the slot now holds something else.
                        if (getLevelStat(usedItem, 0, 0) == 5) {
                            this.activeSlot = -1;
                            this.pendingY = -1;
                            this.pendingX = -1;
                            this.mapLabel = this.currentLabel;
                            this.mapTitle = this.currentFile;
                            // Both values were just set to -1, so they are always recomputed here
                            // as grid cells: screenX 100 with cellWidth 16 gives 6.
                            if (this.pendingX == -1) {
                                this.pendingX = player.screenX / this.cellWidth;
                            }
                            if (this.pendingY == -1) {
                                this.pendingY = player.screenY / this.cellHeight;
                            }
                            keyPressed(-21);
                            keyPressed(-21);
                            loadScript(imageLoader, "/start.s");
                            this.activeSlot = 1;
                        }
                        if (getLevelStat(usedItem, 0, 0) != 6) {
                            return;
                        }
                        this.gameOver = true;
                        return;
                    }
                    if (this.buyMenu.labels.equals(this.unequipDropItems)) {
                        int idx = this.equipMenu.getSelectedIndex();
                        // addItem returns a negative slot when the item cannot go in the bag; then
                        // nothing moves, but the menu still closes.
                        int slot = addItem(equipItems[idx], false);
                        if (slot >= 0) {
                            applyItemEffect(equipItems[idx], -1, idx);
                            equipItems[idx] = -1;
                            this.bagMenu.images[slot] = this.equipMenu.images[idx];
                            this.equipMenu.images[idx] = null;
                            bagCounts[slot] = bonusTable[idx];
                            bonusTable[idx] = 0;
                        }
                        this.buyMenu = null;
                        this.equipMenu.show();
                        return;
                    }
                    if (this.buyMenu.labels.equals(this.buyItems)) {
                        byte itemType = this.slotIndexMap[this.itemMenu.getSelectedIndex()];
                        // A positive confirmAction sends the purchase to state 60 before any money
                        // is checked.
                        if (this.confirmAction > 0) {
                            screenState = 60;
                            return;
                        }
                        // player.sightRange is the money checked against the price in column 2; it
                        // is only taken when addItem finds a slot.
                        if (player.sightRange >= getLevelStat(itemType, 2, 0)) {
                            int slot = addItem(itemType, false);
                            if (slot >= 0) {
                                player.sightRange -= getLevelStat(itemType, 2, 0);
                                bagCounts[slot] = 0;
                            }
                            // The bag icons are reloaded from the ids whether or not the purchase
                            // succeeded.
                            this.bagMenu.images = loadIconsByIndex(bagItems);
                            refreshStats();
                            this.buyMenu = null;
                            this.itemMenu.show();
                            return;
                        }
                        showMessage("金钱不足！", 500, false);
                        refreshStats();
                        this.buyMenu = null;
                        this.itemMenu.show();
                        return;
                    }
                    if (this.buyMenu.labels.equals(this.sellItems)) {
                        int idx = this.bagMenu.getSelectedIndex();
                        // Selling returns half of the price for this slot value, rounded down: 15
                        // returns 7.
                        player.sightRange += getLevelStat(bagItems[idx], 2, bagCounts[idx]) / 2;
                        bagItems[idx] = -1;
                        bagCounts[idx] = 0;
                        this.bagMenu.images[idx] = null;
                        refreshStats();
                        this.buyMenu = null;
                        this.bagMenu.show();
                        return;
                    }
                    return;
                case 1:
                    if (this.buyMenu.labels.equals(this.useDropItems)) {
                        bagItems[this.bagMenu.getSelectedIndex()] = -1;
                        bagCounts[this.bagMenu.getSelectedIndex()] = 0;
                        this.bagMenu.images[this.bagMenu.getSelectedIndex()] = null;
                        this.bagMenu.show();
                        refreshStats();
                    } else if (this.buyMenu.labels.equals(this.unequipDropItems)) {
                        bonusTable[this.equipMenu.getSelectedIndex()] = 0;
                        equipItems[this.equipMenu.getSelectedIndex()] = -1;
                        this.equipMenu.images[this.equipMenu.getSelectedIndex()] = null;
                        this.equipMenu.show();
                    } else if (this.buyMenu.labels.equals(this.buyItems)) {
                        this.itemMenu.show();
                    } else if (this.buyMenu.labels.equals(this.sellItems)) {
                        this.bagMenu.show();
                    }
                    this.buyMenu = null;
                    return;
                }
                return;
            }
        }

        /**
         * Returns the item type's equipment slot, or -1 when the type cannot be equipped; for
         * example type 3 gives 0 and type 1 gives 1.
         */
        private int findValidTypeIndex(int type) {
            int i = 0;
            while (i < this.validItemTypes.length) {
                if (type != this.validItemTypes[i]) {
                    i = 1+ i;
                } else {
                    return i;
                }
            }
            return -1;
        }
}
